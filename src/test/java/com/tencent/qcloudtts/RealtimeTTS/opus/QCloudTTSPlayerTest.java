/*
 * Tests QCloudOpusDecoder and the QCloudTTSPlayer play thread. Base64 Opus packets are decoded to
 * PCM, and the PCM is queued as PcmData segments; a segment marked true ends the sentence. The
 * play thread writes the samples to an AudioTrack, where ShadowPcmAudioTrack records them in
 * WRITTEN. The callbacks are appended to events, and the tests idle the main looper before
 * checking events.
 */
package com.tencent.qcloudtts.RealtimeTTS.opus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;
import android.util.Pair;

import com.tencent.qcloudtts.callback.QCloudPlayerCallback;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;

import com.ml.cloudeye.CloudEyeTestRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(CloudEyeTestRunner.class)
@Config(shadows = ShadowPcmAudioTrack.class)
public class QCloudTTSPlayerTest {
    /**
     * Filled by the callbacks and read only after the main looper has been idled.
     */
    private final List<String> events = new ArrayList<>();
    private QCloudTTSPlayer player;

    @Before
    public void setUp() {
        // WRITTEN is static and shared, so it must start each test empty.
        ShadowPcmAudioTrack.WRITTEN.clear();
        player = new QCloudTTSPlayer();
        player.setPcmSampleRate(16000);
        player.setqCloudTTSPlayerCallback(new QCloudPlayerCallback() {
            public void onTTSPlayStart() { events.add("start"); }
            public void onTTSPlayStop() { events.add("stop"); }
            public void onTTSPlayEnd() { events.add("end"); }
        });
    }

    @After
    public void tearDown() {
        // Stops any play thread a test left running so it cannot write into the next test's
        // WRITTEN.
        player.forceStop(false);
    }

    /** A 20 ms packet of a 440 Hz tone, Base64 as the TTS service sends it. */
    static byte[] opusPacket(int frame) throws Exception {
        OpusEncoder encoder = new OpusEncoder(16000, 1, OpusApplication.OPUS_APPLICATION_VOIP);
        short[] pcm = new short[frame];
        for (int i = 0; i < frame; i++) {
            // Amplitude 8000 stays well within the 16-bit range of -32768 to 32767.
            pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
        }
        // A 1500-byte buffer bounds the encoded packet; encode returns the length used, and only
        // those bytes are kept.
        byte[] out = new byte[1500];
        int len = encoder.encode(pcm, 0, frame, out, 0, out.length);
        byte[] packet = new byte[len];
        System.arraycopy(out, 0, packet, 0, len);
        // NO_WRAP keeps the Base64 on one line, with no line breaks added.
        return Base64.encode(packet, Base64.NO_WRAP);
    }

    private void joinPlayThread(Thread t) throws InterruptedException {
        // The 5-second bound stops a stuck thread from hanging the test; idling afterwards
        // delivers the callbacks the thread posted.
        t.join(5000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void decodedPacketsPlayInOrderThenEnd() throws Exception {
        QCloudOpusDecoder decoder = new QCloudOpusDecoder();
        decoder.config();
        Pair<Integer, short[]> first = decoder.decodeTTSData(0, opusPacket(320));
        Pair<Integer, short[]> second = decoder.decodeTTSData(0, opusPacket(640));
        // Each decode gives as many samples as were encoded: 320 and 640.
        assertEquals(320, first.second.length);
        assertEquals(640, second.second.length);

        player.enqueue(new QCloudTTSPlayer.PcmData(first.second, false));
        // The play thread exists once the first segment is queued, so it is read here, before the
        // second segment can end it.
        Thread t = ReflectionHelpers.getField(player, "mPlayThread");
        player.enqueue(new QCloudTTSPlayer.PcmData(second.second, true));
        joinPlayThread(t);

        short[] played = new short[ShadowPcmAudioTrack.WRITTEN.size()];
        for (int i = 0; i < played.length; i++) {
            played[i] = ShadowPcmAudioTrack.WRITTEN.get(i);
        }
        // Both segments must come out back to back, 320 + 640 = 960 samples, in the order they
        // were queued.
        short[] expected = new short[960];
        System.arraycopy(first.second, 0, expected, 0, 320);
        System.arraycopy(second.second, 0, expected, 320, 640);
        assertArrayEquals(expected, played);
        assertEquals("[start, end]", events.toString());
    }

    @Test
    public void aSentenceAfterAFinishedOnePlaysToo() throws Exception {
        // A sentence queued after one has ended must start playing again, giving a second start
        // and end pair.
        player.enqueue(new QCloudTTSPlayer.PcmData(new short[]{1, 2}, true));
        waitForEvents(2);
        player.enqueue(new QCloudTTSPlayer.PcmData(new short[]{3, 4}, true));
        waitForEvents(4);
        assertEquals("[1, 2, 3, 4]", ShadowPcmAudioTrack.WRITTEN.toString());
        assertEquals("[start, end, start, end]", events.toString());
    }

    private void waitForEvents(int count) throws InterruptedException {
        // Polls for at most 500 × 10 ms = 5 seconds, idling the main looper each time so the
        // callbacks are delivered.
        for (int i = 0; i < 500 && events.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void forceStopReportsStopAndNoEnd() throws Exception {
        player.enqueue(new QCloudTTSPlayer.PcmData(new short[]{1, 2, 3}, false));
        Thread t = ReflectionHelpers.getField(player, "mPlayThread");
        // Waits until all three samples are written, so the stop comes while the sentence is still
        // open; its segment is not marked last, so no end is reported.
        while (ShadowPcmAudioTrack.WRITTEN.size() < 3) {
            Thread.sleep(10);
        }
        player.forceStop(true);
        t.join(5000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[start, stop]", events.toString());
    }

    @Test
    public void emptyAndNullSegments() {
        QCloudOpusDecoder decoder = new QCloudOpusDecoder();
        decoder.config();
        // A null packet gives no result at all, while an empty one gives a pair with first 1 and
        // no samples.
        assertNull(decoder.decodeTTSData(0, null));
        Pair<Integer, short[]> empty = decoder.decodeTTSData(0, new byte[0]);
        assertEquals(Integer.valueOf(1), empty.first);
        assertNull(empty.second);
    }

    @Test
    public void decodeBeforeConfigGivesNoSamples() throws Exception {
        // Without config() the decoder produces no samples, even for a valid packet.
        assertNull(new QCloudOpusDecoder().decodeTTSData(0, opusPacket(320)).second);
    }
}
