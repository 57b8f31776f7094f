/*
 * Checks where FileUtils puts alarm, temp, per-device and cover folders, with and without mounted
 * external storage, and that saveFileV5 and getFileV5 write and read bytes back. The helpers
 * create the folders they return.
 */
package com.ml.cloudeye.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.ml.cloudeye.CloudEyeTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(CloudEyeTestRunner.class)
public class FileUtilsTest {

    @Test
    public void legacyPathsWithoutMountedStorage() {
        // Without the mounted state, every path is root + /cloudeye/<name>/, e.g.
        // getFileStoragePathUid("dev1") gives root + /cloudeye/dev1/.
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        assertEquals(root + "/cloudeye/alarm/", FileUtils.getFileStoragePathAlarm());
        assertEquals(root + "/cloudeye/temp/", FileUtils.getFileStoragePathTemp());
        assertEquals(root + "/cloudeye/dev1/", FileUtils.getFileStoragePathUid("dev1"));
        assertTrue(new File(FileUtils.getFileStoragePathAlarm()).isDirectory());
    }

    @Test
    public void appFilesPathsWhenMounted() {
        // Once storage is mounted, the paths come from the app's own external files folder
        // instead, which in Robolectric has external-files in its path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String temp = FileUtils.getFileStoragePathTemp();
        assertTrue(temp, temp.endsWith("/temp/"));
        assertTrue(temp.contains("external-files"));
        assertTrue(new File(temp).isDirectory());
        assertTrue(FileUtils.getFileStoragePathCover().endsWith("/Cover/"));
    }

    @Test
    public void saveAndReadBack() {
        File file = new File(FileUtils.getFileStoragePathTemp(), "x.bin");
        // The 2500 bytes run through every byte value more than once, negatives included, so a
        // byte lost or altered in the round trip shows up.
        byte[] data = new byte[2500];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        FileUtils.saveFileV5(data, file.getAbsolutePath());
        assertArrayEquals(data, FileUtils.getFileV5(file));
        // Overwriting with a single byte must read back as that byte alone, so a save replaces the
        // old content instead of leaving its tail.
        FileUtils.saveFileV5(new byte[]{7}, file.getAbsolutePath());
        assertArrayEquals(new byte[]{7}, FileUtils.getFileV5(file));
        // A file that does not exist reads back as null rather than throwing.
        assertNull(FileUtils.getFileV5(new File(file.getParent(), "missing")));
    }
}
