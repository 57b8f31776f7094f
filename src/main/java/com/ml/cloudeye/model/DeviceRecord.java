/*
 * A fixed copy of one device row, built by CloudEyeDB.query; without setters, a change needs a
 * database write and a fresh read.
 */
package com.ml.cloudeye.model;

/**
 * A device stored in the device database.
 */
public class DeviceRecord {
    private String uid;
    private String devName;
    private String userName;
    private String password;
    private int devState;
    private int chanNum;

    /**
     * Parameter order matches the column order of CloudEyeDB's projection; swapping two String
     * arguments would compile yet mix the values.
     */
    public DeviceRecord(String uid, String devName, String userName, String password, int devState, int chanNum) {
        this.uid = uid;
        this.devName = devName;
        this.userName = userName;
        this.password = password;
        this.devState = devState;
        this.chanNum = chanNum;
    }

    public String getUid() {
        return uid;
    }

    public String getDevName() {
        return devName;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public int getDevState() {
        return devState;
    }

    public int getChanNum() {
        return chanNum;
    }
}
