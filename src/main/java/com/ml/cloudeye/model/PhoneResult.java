package com.ml.cloudeye.model;

/**
 * Reply of the account server: {"resultcode":N}, 0 for success.
 */
public class PhoneResult {
    private Integer resultcode;

    public Integer getResultcode() {
        return resultcode;
    }
}
