/*
 * Stand-in for the native Opus codec wrapper: hands on to the pure-Java Concentus decoder.
 * The decoder state lives inside the object, as QCloudOpusDecoder uses it.
 */
package com.gauss.opus.encode;

import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusException;

public class Opus {
    private OpusDecoder mDecoder;

    public long createDecoder(int sampleRate, int channels) {
        try {
            mDecoder = new OpusDecoder(sampleRate, channels);
            return 1;
        } catch (OpusException e) {
            mDecoder = null;
            return 0;
        }
    }

    /** Returns the samples per channel decoded into out, or -1 on any failure. */
    public int decode(byte[] in, int inLen, short[] out, int frameSize) {
        if (mDecoder == null) {
            return -1;
        }
        try {
            return mDecoder.decode(in, 0, inLen, out, 0, frameSize, false);
        } catch (OpusException | RuntimeException e) {
            return -1;
        }
    }
}
