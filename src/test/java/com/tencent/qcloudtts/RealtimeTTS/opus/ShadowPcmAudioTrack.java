/*
 * Replaces the AudioTrack short-write path so the samples a player writes can be checked after it
 * plays.
 */
package com.tencent.qcloudtts.RealtimeTTS.opus;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Records the 16-bit samples written to any AudioTrack; the stock shadow writes none. */
@Implements(AudioTrack.class)
public class ShadowPcmAudioTrack extends ShadowAudioTrack {
    /**
     * Synchronized because the play thread adds samples while the test thread reads them.
     */
    public static final List<Short> WRITTEN = Collections.synchronizedList(new ArrayList<Short>());

    @Implementation
    protected int native_write_short(short[] data, int off, int size, int format, boolean blocking) {
        // Copies only data[off] up to data[off + size - 1], and returns size so the caller sees
        // every sample as written.
        for (int i = off; i < off + size; i++) {
            WRITTEN.add(data[i]);
        }
        return size;
    }
}
