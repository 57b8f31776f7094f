package com.ml.cloudeye;

/**
 * Device login screen: opened with the LAN device picked in the search (extras ip, port, uid,
 * devname), without extras to add a device, or with FromMain from the Wi-Fi set-up.
 */
public class LoginActivity extends BaseActivity {
}
