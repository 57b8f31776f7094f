package com.ml.cloudeye.model;

import java.util.List;

/**
 * Gson model of the device page frmEBikeCfg (e-bike detection). The field names are the JSON
 * keys; boxed fields stay null when absent and are then left out on output.
 */
public class EbikeParam {
    private Integer Enable;
    private Integer DetectIntervalMSec;
    private Integer Similarity;
    private Integer SupportPointNum;
    private Integer SupportRegionNum;
    private List<DetectParamBean> DetectParam;

    public Integer getEnable() {
        return Enable;
    }

    public void setEnable(Integer Enable) {
        this.Enable = Enable;
    }

    public Integer getDetectIntervalMSec() {
        return DetectIntervalMSec;
    }

    public void setDetectIntervalMSec(Integer DetectIntervalMSec) {
        this.DetectIntervalMSec = DetectIntervalMSec;
    }

    public Integer getSimilarity() {
        return Similarity;
    }

    public void setSimilarity(Integer Similarity) {
        this.Similarity = Similarity;
    }

    public Integer getSupportPointNum() {
        return SupportPointNum;
    }

    public void setSupportPointNum(Integer SupportPointNum) {
        this.SupportPointNum = SupportPointNum;
    }

    public Integer getSupportRegionNum() {
        return SupportRegionNum;
    }

    public void setSupportRegionNum(Integer SupportRegionNum) {
        this.SupportRegionNum = SupportRegionNum;
    }

    public List<DetectParamBean> getDetectParam() {
        return DetectParam;
    }

    public void setDetectParam(List<DetectParamBean> DetectParam) {
        this.DetectParam = DetectParam;
    }

    /**
     * One detection region: ObjectType (low byte the main type, next byte the sub-type flags),
     * its outline as [x,y] pairs in 704x576 units, and its scale.
     */
    public static class DetectParamBean {
        private int ObjectType;
        private List<List<Integer>> CounterPoint;
        private Integer Scale;

        public int getObjectType() {
            return ObjectType;
        }

        public void setObjectType(int ObjectType) {
            this.ObjectType = ObjectType;
        }

        public List<List<Integer>> getCounterPoint() {
            return CounterPoint;
        }

        public Integer getScale() {
            return Scale;
        }
    }
}
