package com.ml.cloudeye.smartconfig;

/**
 * A request handed to CloudEyeAPI.TranControlv4: the device page (UrlData) and the request
 * body as JSON text (BinaryData, BinarySize its UTF-8 bytes).
 */
public class TransControlV4Param {
    private int Opt;
    private int UrlSize;
    private String UrlData;
    private int BinarySize;
    private String BinaryData;

    public void setOpt(int opt) {
        Opt = opt;
    }

    public void setUrlSize(int urlSize) {
        UrlSize = urlSize;
    }

    public void setUrlData(String urlData) {
        UrlData = urlData;
    }

    public void setBinarySize(int binarySize) {
        BinarySize = binarySize;
    }

    public void setBinaryData(String binaryData) {
        BinaryData = binaryData;
    }
}
