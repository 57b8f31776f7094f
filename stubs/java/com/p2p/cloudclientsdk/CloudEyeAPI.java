/*
 * Stand-in for the P2P client SDK (a plain stand-in: no device is rebuilt). It serves a set of
 * stand-in devices read from stubs/devices.json (or the file named by -Dcloudeye.devices):
 * each device has a uid, an IP, a direct port, a channel count, the connection handle it is
 * logged in with, and its state as JSON per page. TranControlv4 passes a request to the device
 * with that handle: BinaryData Type 0 reads the page named by UrlData, 1 writes the Data it was
 * sent into it, unless the device lists the page under readOnly (then Result 1 with the page
 * as it stands, {} when it has none); the face-record page is served by FaceCompareDevice.
 * The reply reaches GetResponse shortly after the call has returned.
 */
package com.p2p.cloudclientsdk;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class CloudEyeAPI {
    private static JsonArray sDevices;
    private static volatile boolean sSearching;
    private static int sLastError;
    /** Cmd of every TranControlv4 reply. */
    public static final int CMD_TRAN_CONTROL = 0xA019;
    public static final int ERROR_NO_DEVICE = -2;

    private static final LinkedBlockingQueue<String> sReplies = new LinkedBlockingQueue<>();
    private static final AtomicInteger sSeqNo = new AtomicInteger();
    private static final ScheduledExecutorService sDevice = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "CloudEyeAPI.device");
                    thread.setDaemon(true);
                    return thread;
                }
            });

    /** The stand-in device set, read once from the data file. */
    public static synchronized JsonArray devices() {
        if (sDevices == null) {
            String path = System.getProperty("cloudeye.devices", "stubs/devices.json");
            try (Reader reader = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
                sDevices = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("devices");
            } catch (Exception e) {
                sDevices = new JsonArray();
            }
        }
        return sDevices;
    }

    /** The stand-in device logged in with this handle, or null. */
    public static JsonObject device(long handle) {
        for (JsonElement element : devices()) {
            JsonObject device = element.getAsJsonObject();
            if (device.has("handle") && device.get("handle").getAsLong() == handle) {
                return device;
            }
        }
        return null;
    }

    /** Sends a request to the device: 0 when there is no such device, else 1 with its seqno. */
    public static int TranControlv4(long handle, String request, int[] seqno) {
        JsonObject device = handle == 0 ? null : device(handle);
        if (device == null) {
            sLastError = ERROR_NO_DEVICE;
            return 0;
        }
        seqno[0] = sSeqNo.incrementAndGet();
        final String reply = answer(device, seqno[0], JsonParser.parseString(request).getAsJsonObject());
        sDevice.schedule(new Runnable() {
            @Override
            public void run() {
                sReplies.add(reply);
            }
        }, 100, TimeUnit.MILLISECONDS);
        return 1;
    }

    /** The next reply, or null when none arrives within timeout milliseconds. */
    public static String GetResponse(int timeout) {
        try {
            return sReplies.poll(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    private static String answer(JsonObject device, int seqno, JsonObject request) {
        String url = request.get("UrlData").getAsString();
        JsonObject body = JsonParser.parseString(request.get("BinaryData").getAsString()).getAsJsonObject();
        int type = body.has("Type") ? body.get("Type").getAsInt() : 0;
        synchronized (device) {
            if (!device.has("pages")) {
                device.add("pages", new JsonObject());
            }
            JsonObject pages = device.getAsJsonObject("pages");
            if (FaceCompareDevice.URL.equals(url)) {
                return FaceCompareDevice.answer(device, seqno, body);
            }
            if (type == 1 && device.has("readOnly")
                    && device.getAsJsonArray("readOnly").contains(new JsonPrimitive(url))) {
                JsonElement current = pages.get(url);
                return reply(seqno, 1, current == null ? "{}" : current.toString());
            }
            if (type == 1) {
                JsonElement data = body.has("Data") ? body.get("Data") : new JsonObject();
                pages.add(url, data);
                return reply(seqno, 0, data.toString());
            }
            JsonElement page = pages.get(url);
            return page == null ? reply(seqno, 1, "") : reply(seqno, 0, page.toString());
        }
    }

    /** The reply envelope: Header, and Param with the payload and its UTF-8 byte count. */
    static String reply(int seqno, int result, String binaryData) {
        JsonObject header = new JsonObject();
        header.addProperty("SeqNo", seqno);
        header.addProperty("Result", result);
        header.addProperty("Cmd", CMD_TRAN_CONTROL);
        JsonObject param = new JsonObject();
        param.addProperty("BinaryData", binaryData);
        param.addProperty("DataSize", binaryData.getBytes(StandardCharsets.UTF_8).length);
        JsonObject reply = new JsonObject();
        reply.add("Header", header);
        reply.add("Param", param);
        return reply.toString();
    }

    public static int Init(int maxDevices, String root) {
        return 1;
    }

    public static int GetLastError() {
        return sLastError;
    }

    /** Answers once for each stand-in device, from a background thread, until StopSearch. */
    public static int StartSearch(int port, final Object target) {
        sSearching = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Method callback = target.getClass().getMethod("SearchDevCallBack",
                            byte[].class, byte[].class, int.class, Object.class);
                    for (JsonElement element : devices()) {
                        JsonObject device = element.getAsJsonObject();
                        JsonObject ip4Dev = new JsonObject();
                        ip4Dev.addProperty("RemoteIP", device.get("ip").getAsString());
                        ip4Dev.addProperty("DirectPort", device.get("port").getAsInt());
                        byte[] buf = ip4Dev.toString().getBytes(StandardCharsets.UTF_8);
                        if (!sSearching) {
                            return;
                        }
                        callback.invoke(target, device.get("uid").getAsString().getBytes(StandardCharsets.UTF_8),
                                buf, buf.length, null);
                    }
                } catch (Exception e) {
                    sLastError = -1;
                }
            }
        }, "CloudEyeAPI.search").start();
        return 0;
    }

    public static int StopSearch() {
        sSearching = false;
        return 0;
    }
}
