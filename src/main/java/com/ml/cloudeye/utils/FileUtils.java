/*
 * Builds the storage directory paths the app uses for each kind of data, creates each directory if
 * it is missing, and returns the path with a trailing slash. Every getter follows the same rule:
 * on Android Q or later with mounted external storage it uses the app-specific external files
 * directory, and in all other cases a folder named by LOCAL_FILE_ADDRESS at the root of external
 * storage. Alongside these are small file helpers. saveFileV5 overwrites a file with a byte array,
 * getFileV5 reads a whole file back, and creatFile and getTestFile create or look up single files.
 * All of them report errors by printing a stack trace or returning null.
 */
package com.ml.cloudeye.utils;

import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.ml.cloudeye.application.CloudEyeAPP;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

    /**
     * This field is public and not final, so every legacy-branch path reads its current value, and
     * changing it redirects every path built after that.
     */
    public static String LOCAL_FILE_ADDRESS = "cloudeye";

    /**
     * Only MEDIA_MOUNTED counts, so storage that is mounted read-only or absent returns false.
     */
    public static boolean isHasSdcard() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

    }

    /**
     * For example, on Q or later with mounted storage this gives the app external files root plus
     * "/", and otherwise the external storage root plus "/cloudeye/".
     */
    public static String getFileStoragePath() {
        String APK_dir;
        if (isHasSdcard()) {
            // From Android Q, scoped storage limits direct access to the shared storage root,
            // while the app-specific directory needs no storage permission.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                APK_dir = CloudEyeAPP.getInstance().getExternalFilesDir("").getAbsolutePath() + "/";
            } else {
                APK_dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + LOCAL_FILE_ADDRESS + "/";
            }
        } else {
            // With no mounted storage, the path is the same one as the pre-Q branch, still under
            // external storage.
            APK_dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + LOCAL_FILE_ADDRESS + "/";
        }
        File destDir = new File(APK_dir);
        // The exists check makes repeated calls harmless. The mkdirs result is not checked, so the
        // same path is returned whether or not creation succeeded, and callers only find out when
        // they write.
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        return APK_dir;
    }

    public static String getFileStoragePathUserImage() {
        String APK_dir;
        if (isHasSdcard()) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                APK_dir = CloudEyeAPP.getInstance().getExternalFilesDir("").getAbsolutePath() + "/userImage/";
            } else {
                APK_dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + LOCAL_FILE_ADDRESS + "/userImage/";
            }
        } else {
            APK_dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + LOCAL_FILE_ADDRESS + "/userImage/";
        }
        File destDir = new File(APK_dir);
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        return APK_dir;
    }

    /**
     * A null or empty uid becomes "", so the path ends in "//" and File resolves it to the base
     * directory, while uid "42" gives a path ending in "/42/".
     */
    public static String getFileStoragePathUid(String uid) {
        if (TextUtils.isEmpty(uid)) {
            uid = "";
        }
        String APK_dir;
        if (isHasSdcard()) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                APK_dir = CloudEyeAPP.getInstance().getExternalFilesDir("").getAbsolutePath() + "/" + uid + "/";
            } else {
                APK_dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + LOCAL_FILE_ADDRESS + "/" + uid + "/";
            }
        } else {
            APK_dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + LOCAL_FILE_ADDRESS + "/" + uid + "/";
        }

        File destDir = new File(APK_dir);
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        return APK_dir;
    }

    public static String getFileStoragePathCover() {
        String APK_dir;
        if (isHasSdcard()) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                APK_dir = CloudEyeAPP.getInstance().getExternalFilesDir("").getAbsolutePath() + "/Cover/";
            } else {
                APK_dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + LOCAL_FILE_ADDRESS + "/Cover/";
            }
        } else {
            APK_dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + LOCAL_FILE_ADDRESS + "/Cover/";
        }
        File destDir = new File(APK_dir);
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        return APK_dir;
    }

    public static String getFileStoragePathAlarm() {
        String APK_dir;
        if (isHasSdcard()) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                APK_dir = CloudEyeAPP.getInstance().getExternalFilesDir("").getAbsolutePath() + "/alarm/";
            } else {
                APK_dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + LOCAL_FILE_ADDRESS + "/alarm/";
            }
        } else {
            APK_dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + LOCAL_FILE_ADDRESS + "/alarm/";
        }
        File destDir = new File(APK_dir);
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        return APK_dir;
    }

    public static String getFileStoragePathTemp() {
        String APK_dir;
        if (isHasSdcard()) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The subfolder name is passed to getExternalFilesDir, which creates the temp
                // directory itself, so only "/" is appended; both branches end in temp/.
                APK_dir = CloudEyeAPP.getInstance().getExternalFilesDir("temp").getAbsolutePath() + "/";
            } else {
                APK_dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + LOCAL_FILE_ADDRESS + "/temp/";
            }
        } else {
            APK_dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + LOCAL_FILE_ADDRESS + "/temp/";
        }
        File destDir = new File(APK_dir);
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        return APK_dir;
    }

    public static String getFileStoragePathFileManage() {
        String APK_dir;
        if (isHasSdcard()) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                APK_dir = CloudEyeAPP.getInstance().getExternalFilesDir("").getAbsolutePath() + "/filemanager/";
            } else {
                APK_dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + LOCAL_FILE_ADDRESS + "/filemanager/";
            }
        } else {
            APK_dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + LOCAL_FILE_ADDRESS + "/filemanager/";
        }
        File destDir = new File(APK_dir);
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        return APK_dir;
    }

    //获取SD卡下的指定文件
    public static File getTestFile() {
        File file = null;
        StringBuilder filePath = new StringBuilder();
        filePath.append(Environment.getExternalStorageDirectory().getAbsolutePath()).append("/aa/aa.txt"); //文件绝对路径
        file = new File(filePath.toString());
        if (!file.exists())//判断文件是否存在
            file = null;
        return file;
    }

    /**
     * 读取文件
     */
    public static void readFile() {
        // If getTestFile returns null, FileInputStream throws, and the catch below only prints the
        // stack trace.
        File f = FileUtils.getTestFile();
        //读取格式
        String encoding = "UTF-8";
        try {
            byte[] buf = new byte[1024];
            FileInputStream mFileInputStream = new FileInputStream(f);
            // A single read fills at most 1024 bytes, so only the first chunk of a longer file is
            // decoded as UTF-8.
            try (BufferedInputStream bs = new BufferedInputStream(mFileInputStream)) {
                bs.read(buf);
            }
            new String(buf, encoding);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param filePath ex:Environment.getExternalStorageDirectory().getPath() + "/aa/aa.txt"
     */
    public static File creatFile(String filePath) throws IOException {
        // createNewFile leaves an existing file untouched. Parent directories are not created, so
        // a missing parent makes it throw an IOException to the caller.
        File mFile = new File(filePath);
        if (!mFile.exists())
            mFile.createNewFile();
        return mFile;
    }


    public static String getFileLogcat() {
        String APK_dir;
        if (isHasSdcard()) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // As in getFileStoragePathTemp, getExternalFilesDir("log") creates the log folder
                // itself on Q or later.
                APK_dir = CloudEyeAPP.getInstance().getExternalFilesDir("log").getAbsolutePath() + "/";
            } else {
                APK_dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + LOCAL_FILE_ADDRESS + "/log/";
            }
        } else {
            APK_dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + LOCAL_FILE_ADDRESS + "/log/";
        }
        File destDir = new File(APK_dir);
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        return APK_dir;
    }

    public static String getFileStoragePathCruise() {
        String APK_dir;
        if (isHasSdcard()) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The Cruise folder follows the same pattern as temp and log, with the folder name
                // passed to getExternalFilesDir.
                APK_dir = CloudEyeAPP.getInstance().getExternalFilesDir("Cruise").getAbsolutePath() + "/";
            } else {
                APK_dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + LOCAL_FILE_ADDRESS + "/Cruise/";
            }
        } else {
            APK_dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + LOCAL_FILE_ADDRESS + "/Cruise/";
        }
        File destDir = new File(APK_dir);
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        return APK_dir;
    }


    public static String getFileStoragePath4Direct() {
        String APK_dir;
        if (isHasSdcard()) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                APK_dir = CloudEyeAPP.getInstance().getExternalFilesDir("").getAbsolutePath() + "/Direct/";
            } else {
                APK_dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + LOCAL_FILE_ADDRESS + "/Direct/";
            }
        } else {
            APK_dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + LOCAL_FILE_ADDRESS + "/Direct/";
        }
        File destDir = new File(APK_dir);
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        return APK_dir;
    }


    /**
     * 将数据写入文件，已存在的文件会被覆盖
     */
    public static void saveFileV5(byte[] data, String fileName) {
        // Errors are printed, not thrown, so a caller cannot tell whether the write happened.
        try {
            File file = new File(fileName);
            // Any existing file is deleted and created again empty before the new bytes are
            // written, so nothing of the old content remains.
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 读取文件全部内容，失败时返回 null
     */
    public static byte[] getFileV5(File file) {
        // Reads in 1024-byte chunks until read returns -1; a 2500-byte file takes reads of 1024,
        // 1024 and 452. An empty file gives an empty array, not null.
        byte[] buffer = null;
        try {
            try (FileInputStream fis = new FileInputStream(file)) {
                byte[] b = new byte[1024];
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                int n;
                while ((n = fis.read(b)) != -1) {
                    bos.write(b, 0, n);
                }
                buffer = bos.toByteArray();
                bos.close();
            }
        } catch (Exception e) {
            // Resetting to null on any exception, including a missing file or a null argument,
            // means partial data is never returned.
            buffer = null;
            e.printStackTrace();
        }
        return buffer;
    }

}
