package com.ml.cloudeye.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.ml.cloudeye.R;

public class ShowLoadWindowUtil {
    public static Dialog dialog;

    /** Shows a modal loading dialog with a message over a background dimmed by dimAmount. */
    public static void showLoadDialogPB(float dimAmount, Context context, String message) {
        dismiss();
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_load, null);
        ((TextView) view.findViewById(R.id.dialog_load_msg)).setText(message);
        dialog = new Dialog(context, R.style.LoadWindowDialogStyle);
        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setDimAmount(dimAmount);
        dialog.show();
    }

    /**
     * Shows a message with a left and a right button (kind 0: a plain message, the only kind the
     * screens use); each button runs its listener, which closes the dialog with dismiss().
     */
    public static void showMsgCS(Context context, int kind, String title, String message, boolean cancelable,
                                 String leftText, View.OnClickListener left,
                                 String rightText, View.OnClickListener right) {
        dismiss();
        AlertDialog msgDialog = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setCancelable(cancelable).setNegativeButton(leftText, null).setPositiveButton(rightText, null)
                .show();
        msgDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(left);
        msgDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(right);
        dialog = msgDialog;
    }

    public static void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    /** Plays a view animation resource on the view. */
    public static void viewLoadAnimation(View view, int animRes) {
        view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), animRes));
    }
}
