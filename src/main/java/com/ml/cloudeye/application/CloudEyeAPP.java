package com.ml.cloudeye.application;

import android.app.Application;
import android.os.Environment;

import com.google.gson.Gson;
import com.ml.cloudeye.db.CloudEyeDB;
import com.ml.cloudeye.model.DeviceLoginInfo;
import com.ml.cloudeye.model.LocalConfigParam;
import com.ml.cloudeye.model.WindowParam;
import com.ml.cloudeye.utils.FileUtils;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class CloudEyeAPP extends Application {
    private static CloudEyeAPP sInstance;
    private static CloudEyeDB sDB;

    public static Gson gson = new Gson();
    /** 1 = mail login, 2 = local (P2P) login, 3 = LAN direct login. */
    public static int mLoginModel;
    /** Login state of each device, by uid. */
    public static ConcurrentHashMap<String, DeviceLoginInfo> mLoginMap = new ConcurrentHashMap<>();
    /** The play windows of the split screen. */
    public static WindowParam[] mWindowParams = new WindowParam[16];
    public static boolean mDownDeviceFlag;
    public static boolean mCloudClientInitFlag;
    public static boolean mVideoRecordInitFlag;
    /** Root of the storage the P2P SDK keeps its files under. */
    public static String mRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
    public static int mSplitScreenNum;
    /** The uid of the device the main screen works on. */
    public static String mDevCurUid;
    /** The local settings (replay lead of a face match), read under their lock. */
    public static LocalConfigParam mLocalConfigParam = new LocalConfigParam();
    public static ReentrantLock mLock4LocalConfigParam = new ReentrantLock();

    static {
        for (int index = 0; index < mWindowParams.length; index++) {
            mWindowParams[index] = new WindowParam();
        }
    }

    public static CloudEyeAPP getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        sDB = new CloudEyeDB(this);
    }

    /** The connection handle of a logged-in device; 0 when it is offline. */
    public static long getUserId(String uid) {
        DeviceLoginInfo info = uid == null ? null : mLoginMap.get(uid);
        return info == null ? 0 : info.getHandle();
    }

    public static int getSplitScreenNum() {
        return mSplitScreenNum;
    }

    public static CloudEyeDB getDeviceDB() {
        return sDB;
    }

    public static CloudEyeDB getAlarmDataDB() {
        return getDeviceDB();
    }

    public static CloudEyeDB getServerAddr4DevDB() {
        return getDeviceDB();
    }

    public static CloudEyeDB getAlarmRuleDB() {
        return getDeviceDB();
    }

    /** Drops the login of every device. */
    public static void logout4Devices() {
        mLoginMap.clear();
    }

    /** Deletes the recorded files of the file manager. */
    public static void cleanFileRecords() {
        File[] files = new File(FileUtils.getFileStoragePathFileManage()).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
