package com.ml.cloudeye.activity;

import com.ml.cloudeye.BaseActivity;

/**
 * Replay of a device's recording: opened from a face match with extras fromFaceCompare (true),
 * DevUid, ChanNo (1-based) and StartTime (yyyy-MM-dd HH:mm:ss).
 */
public class ReplayActivity extends BaseActivity {
}
