package com.ml.cloudeye.smartConfig2;

import com.ml.cloudeye.BaseActivity;

/**
 * The detection zone editor of the smart functions. It is opened for a result: RESULT_OK means
 * the zones were edited.
 */
public class ZonesettingActivity2 extends BaseActivity {
}
