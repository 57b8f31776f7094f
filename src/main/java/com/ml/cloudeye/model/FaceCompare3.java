package com.ml.cloudeye.model;

import java.util.List;

/**
 * A device's reply to a face-search result page:
 * {"Result":0,"Data":{"FaceResults":[{"Time":"2024-03-07 10:15:30","Channel":2}]}}.
 */
public class FaceCompare3 {
    private int Result;
    private DataBean Data;

    public int getResult() {
        return Result;
    }

    public DataBean getData() {
        return Data;
    }

    public static class DataBean {
        private List<FaceResultsBean> FaceResults;

        public List<FaceResultsBean> getFaceResults() {
            return FaceResults;
        }

        /** One face match: when (yyyy-MM-dd HH:mm:ss) and on which channel (1-based) it was seen. */
        public static class FaceResultsBean {
            private String Time;
            private int Channel;

            public String getTime() {
                return Time;
            }

            public int getChannel() {
                return Channel;
            }
        }
    }
}
