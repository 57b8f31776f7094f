package com.ml.cloudeye.application;

import android.app.Application;

public class CloudEyeAPP extends Application {
    private static CloudEyeAPP sInstance;

    public static CloudEyeAPP getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }
}
