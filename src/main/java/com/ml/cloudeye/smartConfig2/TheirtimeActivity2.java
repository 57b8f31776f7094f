package com.ml.cloudeye.smartConfig2;

import com.ml.cloudeye.BaseActivity;

/**
 * The alarm schedule editor of the smart functions (extra Time_CounterWire: the
 * frmDetectLinkPara JSON).
 */
public class TheirtimeActivity2 extends BaseActivity {
}
