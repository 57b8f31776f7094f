package com.ml.cloudeye.activity;

import com.ml.cloudeye.BaseActivity;

/**
 * Follows a device's Wi-Fi change: opened by NewWifi4Activity, after the device took the new
 * network, with extras DevUid, ssid, psw and type (6 WPA/WEP, 0 open).
 */
public class NewWifi5Activity extends BaseActivity {
}
