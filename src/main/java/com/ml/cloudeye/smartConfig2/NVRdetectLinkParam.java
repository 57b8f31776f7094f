package com.ml.cloudeye.smartConfig2;

/**
 * The device page frmDetectLinkPara (alarm linkage and schedule of a detection function).
 */
public class NVRdetectLinkParam {

    /** The read query: which detection function (DetectLinkType) and which schedule (AlarmTimeType). */
    public static class DataBean {
        private int DetectLinkType;
        private int AlarmTimeType;

        public void setDetectLinkType(int DetectLinkType) {
            this.DetectLinkType = DetectLinkType;
        }

        public void setAlarmTimeType(int AlarmTimeType) {
            this.AlarmTimeType = AlarmTimeType;
        }
    }
}
