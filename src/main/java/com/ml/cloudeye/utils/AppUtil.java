package com.ml.cloudeye.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.ml.cloudeye.R;
import com.ml.cloudeye.application.CloudEyeAPP;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Locale;

public class AppUtil {

    public static void showToast(String text) {
        Toast.makeText(CloudEyeAPP.getInstance(), text, Toast.LENGTH_SHORT).show();
    }

    /** Shows what an account server code (or the client's own 135, network failure) means. */
    public static void phoneResultToast(int code) {
        int text;
        switch (code) {
            case 1:
                text = R.string.result_user_not_exist;
                break;
            case 2:
                text = R.string.result_psw_wrong;
                break;
            case 3:
                text = R.string.result_yzm_wrong;
                break;
            case 4:
                text = R.string.result_user_exist;
                break;
            case 5:
                text = R.string.result_bad_request;
                break;
            case 135:
                text = R.string.result_network_failed;
                break;
            default:
                showToast(CloudEyeAPP.getInstance().getString(R.string.result_failed) + code);
                return;
        }
        showToast(CloudEyeAPP.getInstance().getString(text));
    }

    public static String Base64Encode(String text) {
        return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
    }

    /** Whether the text is a whole number (a phone number is one too). */
    public static boolean isInteger(String text) {
        return text != null && text.matches("[-+]?\\d+");
    }

    public static String getSysLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /** Deletes a file under the app's storage root. */
    public static boolean deletefileV3(String relativePath) {
        return new File(FileUtils.getFileStoragePath() + relativePath).delete();
    }

    /** Accepts the uids a LAN search may list: letters and digits. */
    public static boolean filtrateDev(String uid) {
        return !TextUtils.isEmpty(uid) && uid.matches("[A-Za-z0-9]+");
    }

    public static boolean isJSONValid(String text) {
        try {
            new JSONObject(text);
            return true;
        } catch (JSONException | NullPointerException e) {
            return false;
        }
    }

    /** "Class.method(line): " of the caller, as a log prefix. */
    public static String getTopStackInfo() {
        StackTraceElement caller = Thread.currentThread().getStackTrace()[3];
        String className = caller.getClassName();
        return className.substring(className.lastIndexOf('.') + 1) + "." + caller.getMethodName()
                + "(" + caller.getLineNumber() + "): ";
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
