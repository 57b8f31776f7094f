package com.ml.cloudeye.activity;

import com.ml.cloudeye.BaseActivity;

/**
 * Step 2 of adding a device over Wi-Fi: opened by NewWifi1Activity with extras ssid, psw and
 * type (6 WPA/WEP, 0 open).
 */
public class NewWifi2Activity extends BaseActivity {
}
