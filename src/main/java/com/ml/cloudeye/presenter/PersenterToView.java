/*
 * Lets the presenter pass Android Message objects to the view for handling.
 */
package com.ml.cloudeye.presenter;

import android.os.Message;

/**
 * 提供的View层接口
 */

public interface PersenterToView {

    boolean handleMessage(Message msg);
}
