package com.ml.cloudeye.model;

/**
 * Body of a device page request: {"Type":T,"Data":{..}}, Type 0 reads and 1 writes.
 */
public class BinaryDataParamV2<T> {
    private Integer Type;
    private T Data;

    public void setType(int type) {
        Type = type;
    }

    public void setData(T data) {
        Data = data;
    }
}
