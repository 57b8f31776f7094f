package com.ml.cloudeye.activity2;

import com.ml.cloudeye.BaseActivity;

/**
 * The main screen, opened after a login.
 */
public class MainActivity2 extends BaseActivity {
}
