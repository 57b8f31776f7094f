package com.ml.cloudeye.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Rows of a choice list: one text each, in order.
 */
public class SwitchTypeAdapter extends ArrayAdapter<String> {

    public SwitchTypeAdapter(Context context, List<String> list) {
        super(context, android.R.layout.simple_list_item_1, list);
    }
}
