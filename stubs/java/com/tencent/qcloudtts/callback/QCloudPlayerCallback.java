/*
 * Stand-in for the TTS SDK's player callback: the three events QCloudTTSPlayer posts.
 */
package com.tencent.qcloudtts.callback;

public interface QCloudPlayerCallback {
    void onTTSPlayStart();

    void onTTSPlayStop();

    void onTTSPlayEnd();
}
