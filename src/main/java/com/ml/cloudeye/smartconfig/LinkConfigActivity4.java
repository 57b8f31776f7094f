package com.ml.cloudeye.smartconfig;

import com.ml.cloudeye.BaseActivity;

/**
 * The alarm linkage editor of the smart functions (extras link: the frmDetectLinkPara JSON,
 * link_sound: the frmAudioAlarmCfg JSON).
 */
public class LinkConfigActivity4 extends BaseActivity {
}
