package com.ml.cloudeye.model;

/**
 * Address of a device found by the LAN search.
 */
public class IP4Dev {
    private String RemoteIP;
    private int DirectPort;

    public String getRemoteIP() {
        return RemoteIP;
    }

    public int getDirectPort() {
        return DirectPort;
    }
}
