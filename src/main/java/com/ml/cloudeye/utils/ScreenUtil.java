/*
 * Reads the display size in pixels, either as the app's resources see it or for the whole physical
 * display.
 */
package com.ml.cloudeye.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class ScreenUtil {

    /**
     * The resource metrics follow the current orientation, so width and height swap when the
     * device turns.
     */
    public static int getSrceenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getSrceenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** Height of the whole display, system bars included. */
    public static int getSrceenHeightv2(Context context) {
        // getRealMetrics fills the metrics object passed in, so it must be created first.
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
        return metrics.heightPixels;
    }
}
