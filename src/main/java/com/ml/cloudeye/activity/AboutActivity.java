/*
 * Prepares, on each creation of this screen, the shared notification manager and builder that
 * download progress is shown with, and keeps them in static fields so other classes can reach
 * them.
 */
package com.ml.cloudeye.activity;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Bundle;

import com.ml.cloudeye.BaseActivity;
import com.ml.cloudeye.R;

/**
 * The about screen. It sets up the download notification whose progress the main screen's
 * presenter raises (message 29).
 */
public class AboutActivity extends BaseActivity {
    private static final String CHANNEL_DOWNLOAD = "download";

    public static int mPreProgress;
    public static Notification.Builder mBuilder;
    public static Notification mNotification;
    public static NotificationManager mNotificationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // From Android 8.0 (API 26) a notification must name a channel, so a low-importance
        // channel is made first and the builder is bound to it; older releases take the plain
        // builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_DOWNLOAD,
                    getString(R.string.about_download), NotificationManager.IMPORTANCE_LOW));
            mBuilder = new Notification.Builder(this, CHANNEL_DOWNLOAD);
        } else {
            mBuilder = new Notification.Builder(this);
        }
        // The stock download icon and a title are set once here, so users of mBuilder only need to
        // add progress and build.
        mBuilder.setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(getString(R.string.about_download));
        // mPreProgress restarts at 0 whenever this screen is created, even while an earlier value
        // is still stored.
        mPreProgress = 0;
    }
}
