package com.ml.cloudeye.model;

/**
 * A channel of the current device, and whether it is selected to be shown.
 */
public class ChannelInfo {
    private int channel;
    private boolean select;

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
