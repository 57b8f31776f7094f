package com.ml.cloudeye.model;

/**
 * A real-play request that timed out and is to be made again: channel, stream, audio and device.
 */
public class Reconnect4RealPlayParam {
    private int channel;
    private int streamType;
    private int audioFlag;
    private String devUid;

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public int getStreamType() {
        return streamType;
    }

    public void setStreamType(int streamType) {
        this.streamType = streamType;
    }

    public int getAudioFlag() {
        return audioFlag;
    }

    public void setAudioFlag(int audioFlag) {
        this.audioFlag = audioFlag;
    }

    public String getDevUid() {
        return devUid;
    }

    public void setDevUid(String devUid) {
        this.devUid = devUid;
    }
}
