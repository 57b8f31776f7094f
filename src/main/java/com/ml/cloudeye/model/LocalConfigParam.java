package com.ml.cloudeye.model;

/**
 * The app's local settings: how many seconds replay starts before a face match (10 by default).
 */
public class LocalConfigParam {
    private int Replay4Sec = 10;

    public int getReplay4Sec() {
        return Replay4Sec;
    }
}
