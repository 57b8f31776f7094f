/*
 * Replacement of the text-to-speech service TxVoiceUtil calls (port 8002), run in-process by the
 * tests and the start; compiled for those only, not into the app. POST /v1/tts with
 * {"Text":..,"SampleRate":16000,"Codec":"opus"} synthesizes the text with FreeTTS's "kevin16"
 * voice (16 kHz mono) and answers {"Result":0,"Packets":[..]}: the voice cut into 20 ms frames,
 * each Opus-encoded with Concentus and given as Base64. Result 1: empty text, 2: another sample
 * rate or codec.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.speech.freetts.Voice;
import com.sun.speech.freetts.audio.NullAudioPlayer;
import com.sun.speech.freetts.en.us.cmu_us_kal.KevinVoiceDirectory;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sound.sampled.AudioFormat;

public class VoiceServer {
    private static final int RATE = 16000;
    private static final int FRAME = RATE / 50;
    /** Samples sent for each text spoken (whole frames, the last one padded with silence). */
    public static final Map<String, Integer> SPOKEN = new ConcurrentHashMap<>();

    private static HttpServer sServer;
    private static Voice sVoice;
    private static final ByteArrayOutputStream sPcm = new ByteArrayOutputStream();
    private static boolean sBigEndian = true;

    public static synchronized void start() throws IOException {
        if (sServer == null) {
            sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8002), 0);
            sServer.createContext("/v1/tts", VoiceServer::tts);
            sServer.start();
        }
    }

    private static void tts(HttpExchange exchange) throws IOException {
        JsonObject body = StandInServers.body(exchange);
        String text = StandInServers.field(body, "Text");
        JsonObject reply = new JsonObject();
        if (text.trim().isEmpty()) {
            reply.addProperty("Result", 1);
        } else if (!String.valueOf(RATE).equals(StandInServers.field(body, "SampleRate"))
                || !"opus".equals(StandInServers.field(body, "Codec"))) {
            reply.addProperty("Result", 2);
        } else {
            short[] pcm = synthesize(text);
            JsonArray packets = new JsonArray();
            try {
                OpusEncoder encoder = new OpusEncoder(RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP);
                byte[] packet = new byte[1500];
                for (int start = 0; start < pcm.length; start += FRAME) {
                    short[] frame = new short[FRAME];
                    System.arraycopy(pcm, start, frame, 0, Math.min(FRAME, pcm.length - start));
                    int length = encoder.encode(frame, 0, FRAME, packet, 0, packet.length);
                    packets.add(Base64.getEncoder().encodeToString(Arrays.copyOf(packet, length)));
                }
            } catch (Exception e) {
                throw new IOException(e);
            }
            reply.addProperty("Result", 0);
            reply.add("Packets", packets);
            SPOKEN.put(text, packets.size() * FRAME);
        }
        StandInServers.reply(exchange, 200, reply.toString());
    }

    /** The text as 16 kHz mono 16-bit samples. */
    private static synchronized short[] synthesize(String text) {
        if (sVoice == null) {
            for (Voice voice : new KevinVoiceDirectory().getVoices()) {
                if (voice.getName().equals("kevin16")) {
                    sVoice = voice;
                }
            }
            sVoice.allocate();
            sVoice.setAudioPlayer(new NullAudioPlayer() {
                @Override
                public void setAudioFormat(AudioFormat format) {
                    sBigEndian = format.isBigEndian();
                }

                @Override
                public boolean write(byte[] bytes, int offset, int size) {
                    sPcm.write(bytes, offset, size);
                    return true;
                }

                @Override
                public boolean write(byte[] bytes) {
                    return write(bytes, 0, bytes.length);
                }
            });
        }
        sPcm.reset();
        sVoice.speak(text);
        byte[] bytes = sPcm.toByteArray();
        short[] pcm = new short[bytes.length / 2];
        for (int i = 0; i < pcm.length; i++) {
            int high = sBigEndian ? bytes[2 * i] : bytes[2 * i + 1];
            int low = (sBigEndian ? bytes[2 * i + 1] : bytes[2 * i]) & 0xff;
            pcm[i] = (short) ((high << 8) | low);
        }
        return pcm;
    }
}
