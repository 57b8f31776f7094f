package com.ml.cloudeye.presenter;

import android.os.Message;

/**
 * Base of a screen's presenter: the screen attaches itself as the view, forwards its lifecycle,
 * and gets the presenter's messages through MessageToView.
 */
public abstract class BaseActivityPersenter {
    private PersenterToView mView;

    public void attachView(PersenterToView view) {
        mView = view;
    }

    /** Hands the message straight to the attached view (the messages have no target). */
    protected void MessageToView(Message msg) {
        if (mView != null) {
            mView.handleMessage(msg);
        }
    }

    public abstract void onCreat();

    public abstract void onResume();

    public abstract void onPause();

    public abstract void onDestory();
}
