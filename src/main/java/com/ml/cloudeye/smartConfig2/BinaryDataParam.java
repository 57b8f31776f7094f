package com.ml.cloudeye.smartConfig2;

/**
 * Body of a device page request for one channel: {"Type":T,"Dev":..,"Ch":..,"Data":{..}},
 * Type 0 reads and 1 writes.
 */
public class BinaryDataParam {
    private Integer Type;
    private Integer Dev;
    private Integer Ch;
    private Object Data;

    public void setType(int type) {
        Type = type;
    }

    public void setCh(int ch) {
        Ch = ch;
    }

    public void setData(Object data) {
        Data = data;
    }
}
