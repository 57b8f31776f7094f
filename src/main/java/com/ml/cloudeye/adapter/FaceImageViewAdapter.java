/*
 * Fills a grid from a list of face-search matches, one cell each showing its time and its channel
 * through a string resource. The list can be swapped with reflash, which redraws the grid; a null
 * list shows as no cells.
 */
package com.ml.cloudeye.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ml.cloudeye.R;
import com.ml.cloudeye.model.FaceCompare3.DataBean.FaceResultsBean;

import java.util.List;

/**
 * Grid cells of the face matches of one result page: when and on which channel each was seen.
 */
public class FaceImageViewAdapter extends BaseAdapter {
    /**
     * Not final so reflash can replace it; null counts as zero rows.
     */
    private List<FaceResultsBean> mList;
    private final Context mContext;

    public FaceImageViewAdapter(List<FaceResultsBean> list, Context context) {
        mList = list;
        mContext = context;
    }

    /** Shows this list from now on. */
    public void reflash(List<FaceResultsBean> list) {
        mList = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list gives 0, so the grid shows nothing instead of failing.
        return mList == null ? 0 : mList.size();
    }

    @Override
    public FaceResultsBean getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are the row positions, so the same id can name a different match after the list is
        // swapped.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell from the grid is reused and a new one is inflated only otherwise;
        // attachToRoot false leaves adding the view to the grid.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_face_image, parent, false);
        }
        FaceResultsBean bean = getItem(position);
        ((TextView) convertView.findViewById(R.id.item_face_time)).setText(bean.getTime());
        ((TextView) convertView.findViewById(R.id.item_face_channel))
                .setText(mContext.getString(R.string.face_channel, bean.getChannel()));
        return convertView;
    }
}
