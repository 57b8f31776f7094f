/*
 * Wraps an Android AudioTrack in streaming mode for 16-bit PCM. prepare sizes the track to the
 * platform's minimum buffer and checks that it initialized. play writes the data in pieces no
 * larger than that buffer and starts playback after each accepted write, and release pauses,
 * flushes and frees the track. mIsPlayStarted gates all three: play does nothing before prepare, a
 * second prepare is ignored, and release acts only once per prepare.
 */
package com.tencent.qcloudtts.RealtimeTTS.pcm;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

/**
 * PCM音频播放器
 */
public class PcmPlayer {
    private static final String TAG = "PcmPlayer";

    private static final int DEFAULT_STREAM_TYPE = AudioManager.STREAM_MUSIC;
    private static final int DEFAULT_SAMPLE_RATE = 16000;
    /**
     * These defaults apply only to the no-argument prepare(); QCloudTTSPlayer passes its own rate
     * and a mono channel.
     */
    private static final int DEFAULT_CHANNEL_CONFIG = AudioFormat.CHANNEL_OUT_STEREO;
    private static final int DEFAULT_AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    private static final int DEFAULT_PLAY_MODE = AudioTrack.MODE_STREAM;

    private int mBufferSizeInBytes;
    private int mBufferSizeInShorts;
    private AudioTrack mAudioTrack;
    /**
     * Volatile so a release from another thread stops the write loop in play before its next
     * piece.
     */
    private volatile boolean mIsPlayStarted = false;

    public static class AudioTrackException extends Exception {
        AudioTrackException(String message) {
            super(message);
        }

        AudioTrackException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public void prepare() throws AudioTrackException {
        prepare(DEFAULT_STREAM_TYPE, DEFAULT_SAMPLE_RATE, DEFAULT_CHANNEL_CONFIG, DEFAULT_AUDIO_FORMAT);
    }

    /**
     * 准备播放器
     *
     * @param streamType
     * @param sampleRateInHz
     * @param channelConfig
     * @param audioFormat
     * @throws AudioTrackException
     */
    public void prepare(int streamType, int sampleRateInHz, int channelConfig, int audioFormat) throws AudioTrackException {
        // A second prepare keeps the existing track instead of building another one.
        if (mIsPlayStarted) {
            Log.w(TAG, "Player already started !");
            return;
        }
        // getMinBufferSize returns a negative error code instead of throwing on unsupported
        // parameters, so both codes are checked before the size is used.
        mBufferSizeInBytes = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
        if (mBufferSizeInBytes == AudioTrack.ERROR_BAD_VALUE) {
            throw new AudioTrackException("AudioTrack.getMinBufferSize fail, AudioTrack.ERROR_BAD_VALUE");
        }
        if (mBufferSizeInBytes == AudioTrack.ERROR) {
            throw new AudioTrackException("AudioTrack.getMinBufferSize fail, AudioTrack.ERROR");
        }
        // For example, 1280 bytes gives 640 shorts, which caps each write from a short array.
        mBufferSizeInShorts = mBufferSizeInBytes / 2; // because 1 short == 2 bytes
        Log.i(TAG, "getMinBufferSize = " + mBufferSizeInBytes + " bytes !");
        Log.i(TAG, "getMinBufferSize = " + mBufferSizeInShorts + " shorts !");
        try {
            mAudioTrack = new AudioTrack(streamType, sampleRateInHz, channelConfig, audioFormat, mBufferSizeInBytes, DEFAULT_PLAY_MODE);
        } catch (IllegalArgumentException e) {
            throw new AudioTrackException("new AudioTrack() fail", e);
        }
        // The constructor can return a track that failed to initialize without throwing; it is
        // released here and mIsPlayStarted stays false.
        if (mAudioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
            mAudioTrack.release();
            throw new AudioTrackException("AudioTrack initialize fail !, mAudioTrack.getState() == AudioTrack.STATE_UNINITIALIZED");
        }
        mIsPlayStarted = true;
        Log.i(TAG, "prepare audio player success !");
    }

    /**
     * 结束播放
     */
    public void release() {
        // Clearing the flag first makes a running play loop stop before its next write.
        if (mIsPlayStarted) {
            mIsPlayStarted = false;
            // Pending audio is flushed only from a playing track; a track in any other state goes
            // straight to release.
            if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                try {
                    mAudioTrack.pause();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                mAudioTrack.flush();
            }
            mAudioTrack.release();
            Log.i(TAG, "Stop audio player success !");
        }
    }

    /**
     * 播放数据
     *
     * @param audio
     * @throws AudioTrackException
     */
    public void play(byte[] audio) throws AudioTrackException {
        // A call before prepare is logged and ignored instead of thrown.
        if (!mIsPlayStarted) {
            Log.e(TAG, "Player not started !");
            return;
        }
        int hasWritten = 0;
        int audioLength = audio.length;
        // Each write is capped at one buffer: 3000 bytes with a 1280-byte buffer goes as 1280,
        // 1280 and 440 when every write is fully accepted. hasWritten advances by the count the
        // track returns, which may be smaller than requested.
        do {
            if (mIsPlayStarted) {
                int remaining = audioLength - hasWritten;
                if (remaining > mBufferSizeInBytes) {
                    remaining = mBufferSizeInBytes;
                }
                int result = mAudioTrack.write(audio, hasWritten, remaining);
                if (result < 0) { // error
                    if (result == AudioTrack.ERROR) {
                        throw new AudioTrackException("AudioTrack.ERROR");
                    } else if (result == AudioTrack.ERROR_BAD_VALUE) {
                        throw new AudioTrackException("AudioTrack.ERROR_BAD_VALUE");
                    } else if (result == AudioTrack.ERROR_INVALID_OPERATION) {
                        throw new AudioTrackException("AudioTrack.ERROR_INVALID_OPERATION");
                    } else {
                        throw new AudioTrackException("Unknown AudioTrack write Error Code: " + result);
                    }
                } else if (result > 0) { // write success
                    // play() follows every accepted write, so output begins as soon as the first
                    // data reaches the track.
                    mAudioTrack.play();
                }
                hasWritten += result;
            } else {
                // release() cleared the flag, so any data not yet written is dropped.
                break; // player stopped, "release()" will be called
            }
        } while (hasWritten != audioLength);
    }

    /**
     * Same loop as the byte version, counted in shorts and capped by mBufferSizeInShorts; an empty
     * array still makes one write of length 0.
     */
    public void play(short[] audio) throws AudioTrackException {
        if (!mIsPlayStarted) {
            Log.e(TAG, "Player not started !");
            return;
        }
        int hasWritten = 0;
        int audioLength = audio.length;
        do {
            if (mIsPlayStarted) {
                int remaining = audioLength - hasWritten;
                if (remaining > mBufferSizeInShorts) {
                    remaining = mBufferSizeInShorts;
                }
                int result = mAudioTrack.write(audio, hasWritten, remaining);
                if (result < 0) { // error
                    if (result == AudioTrack.ERROR) {
                        throw new AudioTrackException("AudioTrack.ERROR");
                    } else if (result == AudioTrack.ERROR_BAD_VALUE) {
                        throw new AudioTrackException("AudioTrack.ERROR_BAD_VALUE");
                    } else if (result == AudioTrack.ERROR_INVALID_OPERATION) {
                        throw new AudioTrackException("AudioTrack.ERROR_INVALID_OPERATION");
                    } else {
                        throw new AudioTrackException("Unknown AudioTrack write Error Code: " + result);
                    }
                } else if (result > 0) { // write success
                    mAudioTrack.play();
                }
                hasWritten += result;
            } else {
                break; // player stopped, "release()" will be called
            }
        } while (hasWritten != audioLength);
    }
}
