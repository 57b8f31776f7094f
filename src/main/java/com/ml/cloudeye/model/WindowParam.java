package com.ml.cloudeye.model;

/**
 * What one play window of the split screen shows.
 */
public class WindowParam {
    private int channel = 0xffff;
    private int streamType;
    private boolean playAudio;

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public void setStreamType(int streamType) {
        this.streamType = streamType;
    }

    public void setPlayAudio(boolean playAudio) {
        this.playAudio = playAudio;
    }
}
