/*
 * Stand-in for the TTS SDK's logger: hands on to android.util.Log.
 */
package com.tencent.utils;

import android.util.Log;

public class TLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }
}
