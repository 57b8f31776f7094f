package com.ml.cloudeye.activity2;

import android.os.Bundle;
import android.os.Message;

import com.ml.cloudeye.BaseActivity;
import com.ml.cloudeye.presenter.MainActivityPersenter;
import com.ml.cloudeye.presenter.PersenterToView;
import com.ml.cloudeye.utils.AppUtil;

/**
 * The main screen, opened after a login. It is the view of MainActivityPersenter.
 */
public class MainActivity2 extends BaseActivity implements PersenterToView {
    private MainActivityPersenter mPersenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPersenter = new MainActivityPersenter();
        mPersenter.attachView(this);
        mPersenter.onCreat();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPersenter.onResume();
    }

    @Override
    protected void onPause() {
        mPersenter.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mPersenter.onDestory();
        super.onDestroy();
    }

    /** Shows what a presenter message asks of this screen; the others are left unhandled. */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1296:
                AppUtil.showToast((String) msg.obj);
                return true;
            default:
                return false;
        }
    }
}
