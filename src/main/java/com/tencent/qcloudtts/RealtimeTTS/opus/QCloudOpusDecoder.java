/*
 * Turns Base64-encoded audio segments into 16-bit PCM samples through an Opus decoder set up for
 * 16000 Hz, one channel. config() creates the decoder and is meant to run before decodeTTSData.
 * Each segment is Base64-decoded, decoded into a 2880-sample scratch array, and trimmed to the
 * sample count the codec reports.
 */
package com.tencent.qcloudtts.RealtimeTTS.opus;

import android.util.Base64;
import android.util.Pair;

import com.gauss.opus.encode.Opus;
import com.tencent.utils.TLog;

/**
 * 实时语音解码
 */

public class QCloudOpusDecoder {
    private static final String TAG = QCloudOpusDecoder.class.getSimpleName();
    /**
     * Handle returned by createDecoder; it stays 0 until config() runs.
     */
    private long mCodecReference = 0;
    private Opus mOpusCodec;

    public QCloudOpusDecoder() {
        mOpusCodec = new Opus();
    }

    /**
     * 配置外部参数
     */
    public void config() {
        mCodecReference = mOpusCodec.createDecoder(16000, 1);
        TLog.d(TAG, "pcmSampleRate: 16000,opusChannels: 1, opusBitRate16000");
    }

    /**
     * 解码音频片
     *
     * @param voice_segment_size
     * @param voice_segment
     * @return
     */
    public Pair<Integer, short[]> decodeTTSData(int voice_segment_size, byte[] voice_segment) {
        // A null segment gives null. Otherwise the samples are paired with the tag 1, and those
        // samples are themselves null when the segment is empty or the codec yields nothing.
        Pair<Integer, short[]> data = null;
        if (voice_segment != null) {
            //单体解码，调用此函数进行解码
            short[] decodeVoice = decodeOneByOne(mCodecReference, voice_segment);
            data = new Pair(1, decodeVoice);
        }
        return data;
    }


    /**
     * Joins two sample arrays into a new array, old samples first, so lengths 3 and 2 give 5. A
     * null side is skipped, and two nulls give null.
     */
    private short[] appendShorts(short[] desBytes, short[] newBytes) {
        short[] tempAssembleVoice = null;
        if (newBytes == null) {
            if (desBytes != null) {
                tempAssembleVoice = desBytes.clone();
            }
        } else {
            if (desBytes == null) {
                tempAssembleVoice = newBytes.clone();
            } else {
                tempAssembleVoice = new short[desBytes.length + newBytes.length];
                System.arraycopy(desBytes, 0, tempAssembleVoice, 0, desBytes.length);
                System.arraycopy(newBytes, 0, tempAssembleVoice, desBytes.length, newBytes.length);
                tempAssembleVoice = tempAssembleVoice.clone();
            }
        }
        return tempAssembleVoice;
    }


    /**
     * 单体解码
     *
     * @param codec
     * @param data
     * @return
     */
    private short[] decodeOneByOne(long codec, byte[] data) {
        short[] decodeData = null;
        if (data != null && data.length != 0) {
            byte[] voiceData = Base64.decode(data, Base64.DEFAULT);
            int length = voiceData.length;
            // One decode call can fill at most 2880 samples; only the first retSize are kept.
            short[] samples = new short[2880];
            //音频帧解码
            int retSize = mOpusCodec.decode(voiceData, length, samples, samples.length);
            // A zero or negative result leaves decodeData null rather than an empty array.
            if (retSize > 0) {
                short[] realSamples = new short[retSize];
                System.arraycopy(samples, 0, realSamples, 0, retSize);
                decodeData = appendShorts(decodeData, realSamples);
            }
        }
        return decodeData;
    }
}
