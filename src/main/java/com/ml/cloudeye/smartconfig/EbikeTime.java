/*
 * Holds one alarm-handling configuration as a plain bean with a getter and setter for each field
 * and no logic. Most numeric fields are boxed Integers, so they can be null to mark a value as
 * unset, while AlarmTimeType and DetectLinkType are primitive ints that start at 0. AlarmTime is a
 * three-level nested list of integers, and Wiegand is a list with no declared element type.
 */
package com.ml.cloudeye.smartconfig;

import java.util.List;

public class EbikeTime {

    private Integer AlarmOut;
    /**
     * Primitive, so it reads as 0 unless set and is never null, unlike the boxed fields.
     */
    private int AlarmTimeType ;

    private int DetectLinkType;

    private Integer AudioNo;
    private Integer EnableAudio;
    private Integer EnableHandle;
    private Integer HandleType;
    private Integer PresetNo;
    private Integer SnapCount;
    private Integer SnapInterval;
    private Integer EnablePreset;
    /**
     * Three levels of nesting; this class gives the levels no meaning and only stores and returns
     * the same list reference.
     */
    private List<List<List<Integer>>> AlarmTime;

    /**
     * Declared as List<?>, so callers can read its elements only as Object and cannot add to it
     * through this type.
     */
    private List<?> Wiegand;

    public Integer getEnableHandle() {
        return EnableHandle;
    }

    public void setEnableHandle(Integer EnableHandle) {
        this.EnableHandle = EnableHandle;
    }

    public Integer getHandleType() {
        return HandleType;
    }

    public void setHandleType(Integer HandleType) {
        this.HandleType = HandleType;
    }

    public Integer getSnapCount() {
        return SnapCount;
    }

    public void setSnapCount(Integer SnapCount) {
        this.SnapCount = SnapCount;
    }

    public Integer getSnapInterval() {
        return SnapInterval;
    }

    public void setSnapInterval(Integer SnapInterval) {
        this.SnapInterval = SnapInterval;
    }

    public Integer getEnablePreset() {
        return EnablePreset;
    }

    public void setEnablePreset(Integer EnablePreset) {
        this.EnablePreset = EnablePreset;
    }

    public Integer getPresetNo() {
        return PresetNo;
    }

    public void setPresetNo(Integer PresetNo) {
        this.PresetNo = PresetNo;
    }

    public Integer getEnableAudio() {
        return EnableAudio;
    }

    public void setEnableAudio(Integer EnableAudio) {
        this.EnableAudio = EnableAudio;
    }

    public Integer getAudioNo() {
        return AudioNo;
    }

    public void setAudioNo(Integer AudioNo) {
        this.AudioNo = AudioNo;
    }
    public Integer getAlarmOut() {
        return AlarmOut;
    }

    public void setAlarmOut(Integer AlarmOut) {
        this.AlarmOut = AlarmOut;
    }

    /**
     * Returns the stored list itself, so changes by the caller affect this bean.
     */
    public List<List<List<Integer>>> getAlarmTime() {
        return AlarmTime;
    }

    public void setAlarmTime(List<List<List<Integer>>> AlarmTime) {
        this.AlarmTime = AlarmTime;
    }

    public List<?> getWiegand() {
        return Wiegand;
    }

    public void setWiegand(List<?> Wiegand) {
        this.Wiegand = Wiegand;
    }


    public int getDetectLinkType() {
        return DetectLinkType;
    }

    public void setDetectLinkType(int detectLinkType) {
        DetectLinkType = detectLinkType;
    }

    public int getAlarmTimeType() {
        return AlarmTimeType;
    }

    public void setAlarmTimeType(int alarmTimeType) {
        AlarmTimeType = alarmTimeType;
    }




}
