/*
 * Plays queued PCM chunks on one background thread and reports start, stop and end to a callback
 * on the main thread. enqueue adds a chunk and, when no thread is running, starts one that
 * prepares a PcmPlayer at mPcmSampleRate, mono, 16-bit. That thread then takes chunks in order and
 * plays each until it meets a chunk flagged last, is interrupted, or has more than five failed
 * prepares. forceStop interrupts the thread and empties the queue. The queue and mPlayThread are
 * shared between callers and the play thread. The sample rate is read when the thread prepares its
 * player, so it must be set before the first enqueue.
 */
package com.tencent.qcloudtts.RealtimeTTS.opus;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.tencent.qcloudtts.RealtimeTTS.pcm.PcmPlayer;
import com.tencent.qcloudtts.callback.QCloudPlayerCallback;
import com.tencent.utils.TLog;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Pcm音频播放类
 */

public class QCloudTTSPlayer {
    private static final String TAG = "QCloudTTSPlayer";

    /**
     * Volatile so callers and the play thread see the same reference; null means no play thread is
     * running and the next enqueue starts one.
     */
    private volatile Thread mPlayThread;
    private Thread.UncaughtExceptionHandler mUncaughtExceptionHandler;
    /**
     * Unbounded; take() blocks the play thread while it is empty.
     */
    private BlockingQueue<PcmData> mPcmQueue = new LinkedBlockingQueue<>();
    //PCM播放进度回调监听器
    private QCloudPlayerCallback qCloudTTSPlayerCallback;
    /**
     * Stays 0 until setPcmSampleRate is called.
     */
    private int mPcmSampleRate;

    public void setUncaughtExceptionHandler(Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        this.mUncaughtExceptionHandler = uncaughtExceptionHandler;
    }

    public void setPcmSampleRate(int pcmSampleRate) {
        this.mPcmSampleRate = pcmSampleRate;
    }


    /**
     * An enqueue with no thread running starts one playback thread that drains the queue until a
     * last-one item, interruption or too many prepare failures.
     */
    public void enqueue(final PcmData pcmData) {
        mPcmQueue.add(pcmData);
        if (mPlayThread == null) {
            mPlayThread = new Thread(new Runnable() {
                // Used only by the play thread: preparePlayerIfNeeded creates it and releasePlayer
                // sets it back to null.
                PcmPlayer mPlayer;
                @Override
                public void run() {
                    TLog.d(TAG, getThreadLogPrefix() + "start");
                    // Counts prepare failures over the whole run; it is not reset after a
                    // successful prepare.
                    int playerPrepareFailCount = 0;
                    int playCount = 0;
                    long start = System.currentTimeMillis();
                    // 此处需要给外部返回开始播放的回调
                    onPlayStart();
                    while (!Thread.currentThread().isInterrupted()) {
                        boolean isPlayerReady = preparePlayerIfNeeded();
                        if (!isPlayerReady) {
                            releasePlayer();
                            // The sixth failed prepare ends the thread with an exception, which
                            // goes to mUncaughtExceptionHandler when one was set; onPlayEnd is not
                            // posted.
                            if (++playerPrepareFailCount > 5) {
                                onPlayStop();
                                releasePlayer();
                                throw new RuntimeException("prepare player fail too many times, abort.");
                            }
                            TLog.w(TAG, getThreadLogPrefix() + "prepare player fail, retry.");
                            continue;
                        }
                        PcmData pcmData;
                        try {
                            pcmData = mPcmQueue.take();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            TLog.d(TAG, getThreadLogPrefix() + "force stop");
                            // take() cleared the flag: set it again so no end is reported below.
                            Thread.currentThread().interrupt();
                            break;
                        }
                        if (pcmData == null) {
                            TLog.w(TAG, getThreadLogPrefix() + "mPcmQueue.take() == null, nothing to play");
                            continue;
                        }
                        try {
                            short[] pcm = pcmData.getPcm();
                            if (pcm != null) {
                                mPlayer.play(pcm);
                                TLog.d(TAG, getThreadLogPrefix() + "play #" + (playCount) + "");
                            } else {
                                TLog.d(TAG, getThreadLogPrefix() + "play #" + (playCount) + " fail, pcm == null !!");
                            }
                            // The last chunk is still played before the loop exits, and its pcm
                            // may be null.
                            if (pcmData.isLastOne()) {
                                TLog.d(TAG, getThreadLogPrefix() + "finish all task, will stop");
                                // Cleared so that the next enqueue starts a new thread.
                                if (mPlayThread == Thread.currentThread()) {
                                    mPlayThread = null;
                                }
                                break;
                            }
                            playCount++;
                        } catch (PcmPlayer.AudioTrackException e) {
                            onPlayStop();
                            e.printStackTrace();
                            releasePlayer();
                        }
                    }
                    // End is reported only when the loop leaves through a last chunk. An
                    // interrupt, as sent by forceStop, leaves the flag set and so suppresses it.
                    if (qCloudTTSPlayerCallback != null && !Thread.currentThread().isInterrupted()) {
                        // 此处需要给外部返回播放器播放完毕回调
                        onPlayEnd();
                    }
                    releasePlayer();
                    long time = System.currentTimeMillis() - start;
                    TLog.d(TAG, getThreadLogPrefix() + "stop, ran " + time + " ms");
                }

                // Builds and prepares a player only when none exists. A failed prepare releases
                // it, leaving mPlayer null so the loop counts a failure.
                boolean preparePlayerIfNeeded() {
                    if (mPlayer == null) {
                        mPlayer = new PcmPlayer();
                        try {
                            mPlayer.prepare(AudioManager.STREAM_MUSIC, mPcmSampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                        } catch (PcmPlayer.AudioTrackException e) {
                            e.printStackTrace();
                            releasePlayer();
                        }
                    }
                    return mPlayer != null;
                }

                void releasePlayer() {
                    if (mPlayer != null) {
                        mPlayer.release();
                        mPlayer = null;
                    }
                }
            });
            // 4 is one below Thread.NORM_PRIORITY, which is 5.
            mPlayThread.setPriority(4);
            mPlayThread.setName(TAG + ".mPlayThread");
            if (mUncaughtExceptionHandler != null) {
                mPlayThread.setUncaughtExceptionHandler(mUncaughtExceptionHandler);
            }
            mPlayThread.start();
        }
    }


    /**
     * Builds a prefix such as "QCloudTTSPlayer.mPlayThread#42: " from the current thread's name
     * and id.
     */
    private static String getThreadLogPrefix() {
        final Thread currentThread = Thread.currentThread();
        return currentThread.getName() + "#" + currentThread.getId() + ": ";
    }


    /**
     * Interrupts a running thread and detaches it so the next enqueue starts a new one. onPlayStop
     * is posted only when shouldNotify is true and a thread was running. The queue is cleared in
     * every case, dropping pending chunks.
     */
    public void forceStop(boolean shouldNotify) {
        if (mPlayThread != null && !mPlayThread.isInterrupted()) {
            mPlayThread.interrupt();
            mPlayThread = null;
            if (shouldNotify) {
                onPlayStop();
            }
        }
        mPcmQueue.clear();
    }

    /**
     * 设置播放器播放进度回调
     *
     * @param qCloudTTSPlayerCallback 播放进度回调监听器
     */
    public void setqCloudTTSPlayerCallback(QCloudPlayerCallback qCloudTTSPlayerCallback) {
        this.qCloudTTSPlayerCallback = qCloudTTSPlayerCallback;
    }

    /**
     * Each notifier posts to the main looper, so the listener runs on the main thread after the
     * play thread has moved on; a null callback posts nothing.
     */
    private void onPlayStart() {
        if (qCloudTTSPlayerCallback != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    qCloudTTSPlayerCallback.onTTSPlayStart();
                }
            });
        }
    }

    private void onPlayStop() {
        if (qCloudTTSPlayerCallback != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    qCloudTTSPlayerCallback.onTTSPlayStop();
                }
            });
        }
    }

    private void onPlayEnd() {
        if (qCloudTTSPlayerCallback != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    qCloudTTSPlayerCallback.onTTSPlayEnd();
                }
            });
        }
    }

    /**
     * One chunk of 16-bit samples plus a flag that tells the play thread to finish after playing
     * it.
     */
    public static class PcmData {
        private final short[] mPcm;
        private final boolean mIsLastOne;

        public PcmData(short[] pcm, boolean isLastOne) {
            mPcm = pcm;
            mIsLastOne = isLastOne;
        }

        short[] getPcm() {
            return mPcm;
        }

        boolean isLastOne() {
            return mIsLastOne;
        }
    }
}
