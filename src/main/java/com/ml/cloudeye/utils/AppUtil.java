package com.ml.cloudeye.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.ml.cloudeye.R;
import com.ml.cloudeye.application.CloudEyeAPP;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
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

    /**
     * Milliseconds since the epoch of a local "yyyy-MM-dd HH:mm:ss" time (unpadded fields such as
     * "2024-3-7 9:5:00" are read too); 0 when the text is no such time.
     */
    public static long getSecondsFromDate(String date) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date).getTime();
        } catch (ParseException | NullPointerException e) {
            return 0;
        }
    }

    /** The local time of a millisecond timestamp, in the given SimpleDateFormat pattern. */
    public static String timeStamp2Date(long millis, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(millis));
    }

    /** Whether an activity of this class is in one of the app's running tasks. */
    public static boolean isExistActivity(Class<?> activity, Context context) {
        ComponentName name = new ComponentName(context, activity);
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningTaskInfo task : manager.getRunningTasks(10)) {
            if (name.equals(task.baseActivity) || name.equals(task.topActivity)) {
                return true;
            }
        }
        return false;
    }

    /** The bitmap as JPEG of the given quality (0-100). */
    public static byte[] compressByQuality(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }
}
