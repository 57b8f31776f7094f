/*
 * Stand-in for the P2P client SDK (a plain stand-in: no device is rebuilt). It serves a set of
 * stand-in devices read from stubs/devices.json (or the file named by -Dcloudeye.devices):
 * each device has a uid, an IP, a direct port and a channel count.
 */
package com.p2p.cloudclientsdk;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

public class CloudEyeAPI {
    private static JsonArray sDevices;
    private static volatile boolean sSearching;
    private static int sLastError;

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
