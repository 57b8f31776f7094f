package com.ml.cloudeye.utils;

import com.apkfuns.logutils.LogUtils;

/**
 * Reports an error a caller has caught: it goes to the log.
 */
public class ErrorCallBackUtil {

    public static void CallBackError(String error) {
        LogUtils.e(error);
    }
}
