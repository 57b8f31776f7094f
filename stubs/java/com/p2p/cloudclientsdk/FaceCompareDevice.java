/*
 * Stand-in of a device's face-record page "frmFaceCompare", part of the plain stand-in device of
 * CloudEyeAPI (no device is rebuilt). The device keeps its face records in its state as the array
 * "faces", each {"Time":"yyyy-MM-dd HH:mm:ss","Channel":n,"ListType":1 white|2 black,
 * "Similarity":0-100}, and logs every request body it gets in "faceRequests". A search by list
 * type (BinaryData Type 3) or by picture (2) keeps the records on the request's Channels, of its
 * SearchType (0 all) or at least its Similarity, between BeginDateTime and EndDateTime, under a
 * new result handle ("faceResults"); status (4) says "searching" once, then done with MatchNum;
 * 5 gives Num matches from Offset; 8 frees the handle. An unknown handle or a bad request is a
 * device error (Result 1, no payload). Payloads are wrapped {"Result":0,"Data":{..}} on
 * multi-channel devices and bare on one-channel devices.
 */
package com.p2p.cloudclientsdk;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;

final class FaceCompareDevice {
    static final String URL = "frmFaceCompare";

    private FaceCompareDevice() {
    }

    /** The reply of the device to one request body {"Type":..,"Data":{..}} (device locked). */
    static String answer(JsonObject device, int seqno, JsonObject body) {
        array(device, "faceRequests").add(body);
        if (!device.has("faceResults")) {
            device.add("faceResults", new JsonObject());
        }
        JsonObject results = device.getAsJsonObject("faceResults");
        JsonObject payload = new JsonObject();
        try {
            int type = body.get("Type").getAsInt();
            JsonObject data = body.getAsJsonObject("Data");
            if (type == 2 || type == 3) {
                int handle = device.has("faceHandle") ? device.get("faceHandle").getAsInt() + 1 : 1;
                device.addProperty("faceHandle", handle);
                JsonObject result = new JsonObject();
                result.add("Faces", search(array(device, "faces"), type, data));
                result.addProperty("Polls", 0);
                results.add(String.valueOf(handle), result);
                payload.addProperty("ResultHandle", handle);
            } else {
                String handle = data.get("ResultHandle").getAsString();
                JsonObject result = results.getAsJsonObject(handle);
                JsonArray faces = result.getAsJsonArray("Faces");
                if (type == 4) {
                    int polls = result.get("Polls").getAsInt();
                    result.addProperty("Polls", polls + 1);
                    payload.addProperty("StatusCode", polls == 0 ? 1 : 0);
                    if (polls > 0) {
                        payload.addProperty("MatchNum", faces.size());
                    }
                } else if (type == 5) {
                    JsonArray page = new JsonArray();
                    int end = Math.min(faces.size(), data.get("Offset").getAsInt() + data.get("Num").getAsInt());
                    for (int index = data.get("Offset").getAsInt(); index < end; index++) {
                        page.add(faces.get(index));
                    }
                    payload.add("FaceResults", page);
                } else if (type == 8) {
                    results.remove(handle);
                } else {
                    throw new IllegalArgumentException("Type " + type);
                }
            }
        } catch (RuntimeException | ParseException e) {
            JsonObject error = JsonParser.parseString(CloudEyeAPI.reply(seqno, 1, "")).getAsJsonObject();
            error.getAsJsonObject("Param").remove("BinaryData");
            return error.toString();
        }
        if (device.get("chanNum").getAsInt() != 1) {
            JsonObject wrapped = new JsonObject();
            wrapped.addProperty("Result", 0);
            wrapped.add("Data", payload);
            payload = wrapped;
        }
        return CloudEyeAPI.reply(seqno, 0, payload.toString());
    }

    private static JsonArray search(JsonArray faces, int type, JsonObject data) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long begin = format.parse(data.get("BeginDateTime").getAsString()).getTime();
        long end = format.parse(data.get("EndDateTime").getAsString()).getTime();
        JsonArray matches = new JsonArray();
        for (JsonElement element : faces) {
            JsonObject face = element.getAsJsonObject();
            long time = format.parse(face.get("Time").getAsString()).getTime();
            boolean kept = type == 3
                    ? data.get("SearchType").getAsInt() == 0
                            || data.get("SearchType").getAsInt() == face.get("ListType").getAsInt()
                    : face.get("Similarity").getAsInt() >= data.get("Similarity").getAsInt();
            if (kept && time >= begin && time <= end && data.getAsJsonArray("Channels").contains(face.get("Channel"))) {
                matches.add(face);
            }
        }
        return matches;
    }

    private static JsonArray array(JsonObject device, String name) {
        if (!device.has(name)) {
            device.add(name, new JsonArray());
        }
        return device.getAsJsonArray(name);
    }
}
