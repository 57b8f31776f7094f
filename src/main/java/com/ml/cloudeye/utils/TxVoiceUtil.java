/*
 * Speaks a text without blocking the caller: the constructor starts a named thread that posts the
 * text to the speech service, checks the reply, and passes each returned packet through an Opus
 * decoder into a PCM player. Nothing is returned to the caller, and every failure ends only in the
 * log.
 */
package com.ml.cloudeye.utils;

import android.util.Pair;

import com.apkfuns.logutils.LogUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.qcloudtts.RealtimeTTS.opus.QCloudOpusDecoder;
import com.tencent.qcloudtts.RealtimeTTS.opus.QCloudTTSPlayer;
import com.tencent.qcloudtts.callback.QCloudPlayerCallback;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Speaks a text: the constructor returns at once, and a background thread asks the
 * text-to-speech service for the text and plays the voice it sends.
 * <p>
 * Protocol: POST {@link #TTS_URL} with {"Text":..,"SampleRate":16000,"Codec":"opus"}; the reply
 * is {"Result":0,"Packets":[..]}, each packet the Base64 of one Opus packet of 16 kHz mono
 * voice, in order (Result not 0: the text could not be spoken).
 */
public class TxVoiceUtil {
    public static final String TTS_URL = "http://tts.voice-service.example:8002/v1/tts";
    private static final int SAMPLE_RATE = 16000;
    /**
     * One client serves every call: a connect that takes over 10 seconds, or a reply that stalls
     * for over 30, fails the request.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();

    /**
     * Calls are not queued: each instance runs on its own thread, so two texts are fetched at the
     * same time.
     */
    public TxVoiceUtil(final String text) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    speak(text);
                } catch (Exception e) {
                    LogUtils.e("TxVoiceUtil: " + e);
                }
            }
        }, "TxVoiceUtil").start();
    }

    private void speak(String text) throws Exception {
        JsonObject request = new JsonObject();
        request.addProperty("Text", text);
        request.addProperty("SampleRate", SAMPLE_RATE);
        request.addProperty("Codec", "opus");
        Request call = new Request.Builder().url(TTS_URL)
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), request.toString()))
                .build();
        JsonObject reply;
        // try-with-resources closes the response once the body has been read into a string.
        try (Response response = CLIENT.newCall(call).execute()) {
            reply = JsonParser.parseString(response.body().string()).getAsJsonObject();
        }
        if (reply.get("Result").getAsInt() != 0) {
            LogUtils.e("TxVoiceUtil: the service could not speak the text, result " + reply.get("Result"));
            return;
        }
        JsonArray packets = reply.getAsJsonArray("Packets");
        // An empty packet list means there is nothing to play, so no decoder or player is created.
        if (packets.size() == 0) {
            return;
        }
        QCloudOpusDecoder decoder = new QCloudOpusDecoder();
        // The decoder has to be configured before the first decodeTTSData call.
        decoder.config();
        QCloudTTSPlayer player = new QCloudTTSPlayer();
        // The player's rate matches the rate asked of the service, so the voice plays at its true
        // speed and pitch.
        player.setPcmSampleRate(SAMPLE_RATE);
        player.setqCloudTTSPlayerCallback(new QCloudPlayerCallback() {
            @Override
            public void onTTSPlayStart() {
                LogUtils.i("TxVoiceUtil: speaking");
            }

            @Override
            public void onTTSPlayStop() {
                LogUtils.e("TxVoiceUtil: playback stopped");
            }

            @Override
            public void onTTSPlayEnd() {
                LogUtils.i("TxVoiceUtil: spoken");
            }
        });
        for (int i = 0; i < packets.size(); i++) {
            Pair<Integer, short[]> pcm = decoder.decodeTTSData(0, packets.get(i).getAsString().getBytes("US-ASCII"));
            // Only the final packet is flagged as the last one; for three packets that is index 2.
            player.enqueue(new QCloudTTSPlayer.PcmData(pcm.second, i == packets.size() - 1));
        }
    }
}
