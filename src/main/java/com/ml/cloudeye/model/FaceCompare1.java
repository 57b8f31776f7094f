/*
 * The fields take the exact JSON key names, capital first, so renaming one stops it being filled
 * from the reply.
 */
package com.ml.cloudeye.model;

/**
 * A device's reply to a face-record search: {"Result":0,"Data":{"ResultHandle":7}}.
 */
public class FaceCompare1 {
    private int Result;
    private DataBean Data;

    public int getResult() {
        return Result;
    }

    public DataBean getData() {
        return Data;
    }

    public static class DataBean {
        private int ResultHandle;

        public int getResultHandle() {
            return ResultHandle;
        }
    }
}
