/*
 * Builds the app's popup windows and keeps each one in a static field, so one call builds a window
 * and a later call shows it. Each init method replaces the window in its field, and each show
 * method uses that field, throwing a NullPointerException if its init has not run. The list popups
 * send a pick to the caller's Handler as a Message and then close themselves. The privacy popups
 * record the user's agreement in preferences.
 */
package com.ml.cloudeye.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ml.cloudeye.R;
import com.ml.cloudeye.application.CloudEyeAPP;

import java.util.List;

/**
 * The popup windows of the portrait screens.
 */
public class Popup4PortraitUtil {
    /**
     * Shared by every screen: each field holds the last window its init method built, together
     * with that call's context.
     */
    public static PopupWindow mMailWindow;
    public static PopupWindow mSerarchWindow;
    public static PopupWindow mShowPrivacy;
    public static PopupWindow mShowPrivacy2;
    public static PopupWindow mCommonListWindow2;
    public static PopupWindow mShowFind;

    /**
     * A list of mail suffixes; a pick is sent as message what with the item under key. A list
     * still showing is left in place, so that the caller's toggle closes it.
     */
    public static void initMailWindow(Context context, final Handler handler, final List<String> items, int width,
                                      int height, final String key, final int what) {
        // Only a window that is still showing is kept; a closed one is rebuilt with the new items,
        // width and height.
        if (mMailWindow != null && mMailWindow.isShowing()) {
            return;
        }
        mMailWindow = listWindow(context, items, width, height, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                sendItem(handler, what, key, items.get(position));
                // The field is read at click time, and it still holds this window, because init
                // cannot replace a list while it is showing.
                mMailWindow.dismiss();
            }
        });
    }

    public static void showMailWindow(View anchor) {
        mMailWindow.showAsDropDown(anchor);
    }

    /**
     * Shows a list under a title in the middle of the screen, currentText checked (current is its
     * number); a pick is sent as message what with the item under key.
     */
    public static void initCommonListWindow2(Context context, final Handler handler, final List<String> items,
                                             int width, int height, final String key, final int what,
                                             int current, int titleRes, String currentText) {
        // A new window is built and shown on every call, and it replaces the field even if an
        // earlier window is still open.
        View view = LayoutInflater.from(context).inflate(R.layout.pup_common_list, null);
        ((TextView) view.findViewById(R.id.pup_common_title)).setText(titleRes);
        ListView listView = view.findViewById(R.id.pup_common_lv);
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice, items));
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The checked row is found by its text, not by current. For items Off, Low, High with
        // currentText High, row 2 is checked.
        listView.setItemChecked(items.indexOf(currentText), true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                sendItem(handler, what, key, items.get(position));
                mCommonListWindow2.dismiss();
            }
        });
        // The focusable flag lets this window take key and touch input ahead of the activity
        // behind it.
        mCommonListWindow2 = new PopupWindow(view, width, height, true);
        mCommonListWindow2.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.bai)));
        // The context must be an Activity, because its decor view anchors the centred window.
        mCommonListWindow2.showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    /** Sends a picked item as message what, with the item under key. */
    private static void sendItem(Handler handler, int what, String key, String item) {
        // Message.obtain takes a message from the shared pool with handler as its target. The
        // receiver reads the item with getData().getString(key) on the handler's own thread.
        Message message = Message.obtain(handler, what);
        Bundle bundle = new Bundle();
        bundle.putString(key, item);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    /** The uids a LAN search found; a pick is sent as message 806 with the uid. */
    public static void initSearchWindow(Context context, final List<String> uids, final Handler handler) {
        mSerarchWindow = listWindow(context, uids, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Unlike the other lists, the uid is sent in msg.obj rather than in a
                        // Bundle, so the handler's 806 case must read obj.
                        handler.sendMessage(Message.obtain(handler, 806, uids.get(position)));
                        mSerarchWindow.dismiss();
                    }
                });
    }

    public static void showSearchWindow(View anchor) {
        mSerarchWindow.showAsDropDown(anchor);
    }

    /** The privacy text of the phone login. */
    public static void initShowPrivacyWindow(Context context) {
        // The phone login and the mail screens each keep their own window, so building or showing
        // one leaves the other alone.
        mShowPrivacy = privacyWindow(context);
    }

    public static void showPrivacyWindow(View anchor) {
        mShowPrivacy.showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }

    /** The privacy text of the mail screens. */
    public static void initShowPrivacyWindow2(Context context) {
        mShowPrivacy2 = privacyWindow(context);
    }

    public static void showPrivacyWindow2(View anchor) {
        mShowPrivacy2.showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }

    /** Help texts, one paragraph per text that is not empty; a tap outside closes it. */
    public static void initShowFindWindow(Context context, String... texts) {
        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        // 16 dp converted to pixels: at density 2.0 that is 32 px around the text and 16 px below
        // each paragraph.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        for (String text : texts) {
            // Empty texts are skipped, so a caller can pass a fixed set of slots; none of the
            // texts may be null.
            if (!text.isEmpty()) {
                TextView textView = new TextView(context);
                textView.setText(text);
                textView.setPadding(0, 0, 0, padding / 2);
                view.addView(textView);
            }
        }
        mShowFind = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mShowFind.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.bai)));
        mShowFind.setOutsideTouchable(true);
    }

    public static void showFindWindow(View anchor) {
        mShowFind.showAsDropDown(anchor);
    }

    /**
     * Builds the base for the mail and search lists: one-line rows in list order, with the
     * caller's click listener.
     */
    private static PopupWindow listWindow(Context context, List<String> items, int width, int height,
                                          AdapterView.OnItemClickListener listener) {
        View view = LayoutInflater.from(context).inflate(R.layout.pup_list, null);
        ListView listView = view.findViewById(R.id.pup_list_lv);
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, items));
        listView.setOnItemClickListener(listener);
        // This window is not focusable, unlike the centred popups, so the screen underneath keeps
        // its input.
        PopupWindow window = new PopupWindow(view, width, height);
        window.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.bai)));
        // Together with the background drawable, this makes a tap outside the list close it.
        window.setOutsideTouchable(true);
        return window;
    }

    /** Agreeing stores privacy_show, so the text is not shown again on start. */
    private static PopupWindow privacyWindow(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.pup_privacy, null);
        // Full screen width, as tall as its content, and focusable.
        final PopupWindow window = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.bai)));
        view.findViewById(R.id.pup_privacy_agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The application context makes the write independent of the screen that showed
                // the window, and the value is stored as the text 1.
                SharedPreferencesUtil.put(CloudEyeAPP.getInstance(), "privacy_show", "1");
                window.dismiss();
            }
        });
        return window;
    }
}
