package com.ml.cloudeye.model;

/**
 * A reply to TranControlv4: the envelope and its payload,
 * "Param":{"BinaryData":"<JSON text>","DataSize":<UTF-8 bytes>}.
 */
public class Responsev24TranControl extends Responsev2Param {
    private ParamBean Param;

    public ParamBean getParam() {
        return Param;
    }

    public static class ParamBean {
        private String BinaryData;
        private int DataSize;

        public String getBinaryData() {
            return BinaryData;
        }

        public int getDataSize() {
            return DataSize;
        }
    }
}
