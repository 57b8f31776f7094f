package com.ml.cloudeye.model;

/**
 * A device's reply to a face-search status request:
 * {"Result":0,"Data":{"StatusCode":0,"MatchNum":23}}, StatusCode 0 when the search is done.
 */
public class FaceCompare2 {
    private int Result;
    private DataBean Data;

    public int getResult() {
        return Result;
    }

    public DataBean getData() {
        return Data;
    }

    public static class DataBean {
        private int StatusCode;
        private int MatchNum;

        public int getStatusCode() {
            return StatusCode;
        }

        public int getMatchNum() {
            return MatchNum;
        }
    }
}
