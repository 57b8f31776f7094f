/*
 * Holds what is known about one device's connection: its handle, credentials, device details and
 * alarm state. Most fields can only be written here; the handle, alarm support and armed state are
 * the only ones read back. CloudEyeAPP.getUserId reads the handle and returns 0 when no entry
 * exists.
 */
package com.ml.cloudeye.model;

/**
 * Login state of one device, kept in CloudEyeAPP.mLoginMap under its uid.
 */
public class DeviceLoginInfo {
    /**
     * Its default 0 reads the same in getUserId as having no entry at all.
     */
    private long handle;
    private int state;
    private String devname;
    private String username;
    private String password;
    private int natType;
    private int devType;
    private int alarmInNum;
    private int diskNum;
    private int tryCount;
    private boolean online;
    private int errorCode;
    private long version;
    private long buildDate;
    private int upgrade;
    /** 1 when the device can be armed (an "ipc_guard"). */
    private int mSupportAlarm;
    /** 1 = armed, 2 = disarmed. */
    private int alarmType;

    public long getHandle() {
        return handle;
    }

    public void setHandle(long handle) {
        this.handle = handle;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setDevname(String devname) {
        this.devname = devname;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setNatType(int natType) {
        this.natType = natType;
    }

    public void setDevType(int devType) {
        this.devType = devType;
    }

    public void setAlarmInNum(int alarmInNum) {
        this.alarmInNum = alarmInNum;
    }

    public void setDiskNum(int diskNum) {
        this.diskNum = diskNum;
    }

    public void setTryCount(int tryCount) {
        this.tryCount = tryCount;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public void setBuildDate(long buildDate) {
        this.buildDate = buildDate;
    }

    public void setUpgrade(int upgrade) {
        this.upgrade = upgrade;
    }

    /**
     * The accessors keep the field's m prefix, hence the name getmSupportAlarm.
     */
    public int getmSupportAlarm() {
        return mSupportAlarm;
    }

    public void setmSupportAlarm(int mSupportAlarm) {
        this.mSupportAlarm = mSupportAlarm;
    }

    /**
     * Besides 1 and 2, the default 0 means no state has been set yet.
     */
    public int getAlarmType() {
        return alarmType;
    }

    public void setAlarmType(int alarmType) {
        this.alarmType = alarmType;
    }
}
