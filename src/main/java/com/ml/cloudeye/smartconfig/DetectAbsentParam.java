/*
 * Holds a nested detection configuration, DetectAbsent → Device0 → Channel0 → four wire rules
 * (WireId0 to WireId3), as plain beans whose capitalised field names mirror the JSON keys they
 * carry. Each wire rule keeps its polygon twice: VerTex is the raw JSON object with numbered keys
 * such as "VerTex0" and "VerTex1", while the transient VerTexList map holds the same points as
 * VerTexBean values keyed by their number. JsontoList fills the map from VerTex, and ListtoJson
 * rebuilds VerTex from the map, so edits made to the map reach the JSON only after ListtoJson
 * runs. The four wire classes repeat the same fields and conversion code, so a change to one of
 * them has to be made in all four to keep them alike.
 */
package com.ml.cloudeye.smartconfig;

import com.apkfuns.logutils.LogUtils;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Root object; its single field wraps the whole tree under the DetectAbsent key.
 */
public class DetectAbsentParam {

    private DetectAbsentBean DetectAbsent;

    public DetectAbsentBean getDetectAbsent() {
        return DetectAbsent;
    }

    public void setDetectAbsent(DetectAbsentBean DetectAbsent) {
        this.DetectAbsent = DetectAbsent;
    }

    /**
     * Only Device0 is modelled here, so any other device key in the input has no field to land in.
     */
    public static class DetectAbsentBean {
        private Device0Bean Device0;

        public Device0Bean getDevice0() {
            return Device0;
        }

        public void setDevice0(Device0Bean Device0) {
            this.Device0 = Device0;
        }

        /**
         * Likewise only Channel0 is modelled under the device.
         */
        public static class Device0Bean {
            private Channel0Bean Channel0;

            public Channel0Bean getChannel0() {
                return Channel0;
            }

            public void setChannel0(Channel0Bean Channel0) {
                this.Channel0 = Channel0;
            }

            /**
             * Channel settings plus four wire rules of identical layout; each WireId bean converts
             * its own vertices and shares no state with the others.
             */
            public static class Channel0Bean {

                /**
                 * Being primitive, these three fields start at 0 and can never be null, so 0 and
                 * "not given" look the same.
                 */
                private int Enable;
                private int DetectIntervalMSec;
                private int Number;
                private WireId3Bean WireId3;
                private WireId2Bean WireId2;
                private WireId1Bean WireId1;
                private WireId0Bean WireId0;

                public int getEnable() {
                    return Enable;
                }

                public void setEnable(int Enable) {
                    this.Enable = Enable;
                }

                public int getDetectIntervalMSec() {
                    return DetectIntervalMSec;
                }

                public void setDetectIntervalMSec(int DetectIntervalMSec) {
                    this.DetectIntervalMSec = DetectIntervalMSec;
                }

                public int getNumber() {
                    return Number;
                }

                public void setNumber(int Number) {
                    this.Number = Number;
                }

                public WireId3Bean getWireId3() {
                    return WireId3;
                }

                public void setWireId3(WireId3Bean WireId3) {
                    this.WireId3 = WireId3;
                }

                public WireId2Bean getWireId2() {
                    return WireId2;
                }

                public void setWireId2(WireId2Bean WireId2) {
                    this.WireId2 = WireId2;
                }

                public WireId1Bean getWireId1() {
                    return WireId1;
                }

                public void setWireId1(WireId1Bean WireId1) {
                    this.WireId1 = WireId1;
                }

                public WireId0Bean getWireId0() {
                    return WireId0;
                }

                public void setWireId0(WireId0Bean WireId0) {
                    this.WireId0 = WireId0;
                }

                public static class WireId3Bean {

                    /**
                     * Boxed, unlike the other numbers in this bean, so it can be null and an unset
                     * rule type stays apart from 0.
                     */
                    private Integer RuleType;
                    private String Location;
                    private int DetectType;
                    private int LingerTime;
                    private int VertexCnt;
                    private MinAreaBean MinArea;
                    private int DetectMotion;
                    /**
                     * Kept as a raw JsonElement because the vertex keys are numbered and their
                     * count varies, so no fixed set of fields can hold them; the conversion code
                     * expects a JSON object whose values are objects with X and Y.
                     */
                    private JsonElement VerTex;

                    /**
                     * Transient, so Gson's default field-based serialization neither writes nor
                     * reads it; it stays null until JsontoList or setVerTexList runs, and
                     * ListtoJson needs it non-null.
                     */
                    private transient Map<Integer, VerTexBean> VerTexList;


                    public Integer getRuleType() {
                        return RuleType;
                    }

                    public void setRuleType(Integer RuleType) {
                        this.RuleType = RuleType;
                    }

                    public String getLocation() {
                        return Location;
                    }

                    public void setLocation(String Location) {
                        this.Location = Location;
                    }

                    public int getDetectType() {
                        return DetectType;
                    }

                    public void setDetectType(int DetectType) {
                        this.DetectType = DetectType;
                    }

                    public int getLingerTime() {
                        return LingerTime;
                    }

                    public void setLingerTime(int LingerTime) {
                        this.LingerTime = LingerTime;
                    }

                    public int getVertexCnt() {
                        return VertexCnt;
                    }

                    public void setVertexCnt(int VertexCnt) {
                        this.VertexCnt = VertexCnt;
                    }

                    public MinAreaBean getMinArea() {
                        return MinArea;
                    }

                    public void setMinArea(MinAreaBean MinArea) {
                        this.MinArea = MinArea;
                    }

                    public int getDetectMotion() {
                        return DetectMotion;
                    }

                    public void setDetectMotion(int DetectMotion) {
                        this.DetectMotion = DetectMotion;
                    }

                    public JsonElement getVerTex() {
                        return VerTex;
                    }

                    public void setVerTex(JsonElement VerTex) {
                        this.VerTex = VerTex;
                    }


                    /**
                     * Returns the live map, not a copy, so changes made through it are what
                     * ListtoJson later writes out.
                     */
                    public Map<Integer, VerTexBean> getVerTexList() {
                        return VerTexList;
                    }

                    public void setVerTexList(Map<Integer, VerTexBean> verTexList) {
                        VerTexList = verTexList;
                    }


                    /**
                     * Rebuilds VerTexList from VerTex. The map is replaced with a new one first,
                     * so afterwards it is non-null, and it is empty when VerTex is null or not a
                     * JSON object. For example {"VerTex2":{"X":0.5,"Y":0.25}} gives one entry, 2 →
                     * (0.5, 0.25).
                     */
                    public void JsontoList() {

                        VerTexList = new HashMap<>();

                        JsonObject temp = null;
                        if (this.getVerTex() != null && this.getVerTex().isJsonObject()) {
                            temp = this.getVerTex().getAsJsonObject();
                        }
                        if (temp != null) {

                            try {
                                // Gson's tree is turned into text and re-parsed with org.json,
                                // which is what lets the loop walk the keys and call getDouble.
                                JSONObject json = new JSONObject(temp.toString());
                                Iterator its;
                                for (its = json.keys(); its.hasNext(); ) {
                                    String key = (String) its.next();
                                    // A value that is not an object, or that lacks a numeric X or
                                    // Y, throws JSONException; the catch below then ends the loop
                                    // and keeps the points already added.
                                    JSONObject value = json.getJSONObject(key);
                                    VerTexBean verTexBean = new VerTexBean();
                                    verTexBean.setX(value.getDouble("X"));
                                    verTexBean.setY(value.getDouble("Y"));
                                    // Takes the text after "VerTex" as the index: "VerTex12"
                                    // splits into "" and "12", giving 12. A key without "VerTex"
                                    // or with a non-numeric suffix throws an unchecked exception
                                    // that is not caught here.
                                    int index = Integer.parseInt(key.split("VerTex")[1]);
                                    // Keyed by the parsed number, not by position, so gaps such as
                                    // 0, 1 and 5 are kept; "VerTex1" and "VerTex01" both parse to
                                    // 1, and whichever comes later replaces the other.
                                    VerTexList.put(index, verTexBean);
                                    LogUtils.e("=value===" + index + "====" + value);
                                }

                            } catch (JSONException e) {
                                // Parse errors are only printed, so the caller gets no signal and
                                // sees whatever part of the map was filled.
                                e.printStackTrace();
                            }
                        }

                    }

                    /**
                     * Writes VerTexList back into VerTex as "VerTex0" up to "VerTex<size-1>",
                     * replacing whatever VerTex held before. The map must not be null, so call
                     * JsontoList or setVerTexList first. The points are taken in key order and
                     * numbered from 0, so a map with keys 1, 2 and 4 gives VerTex0 to VerTex2.
                     */
                    public void ListtoJson() {

                        JsonObject temp = new JsonObject();
                        // Copying into a TreeMap sorts by key whatever map type was set, since the
                        // HashMap built by JsontoList has no ordering.
                        Iterator<VerTexBean> points = new TreeMap<>(VerTexList).values().iterator();
                        for (int i = 0; i < VerTexList.size(); i++) {
                            VerTexBean verTexBean = points.next();
                            // Gson writes the bean's fields under the names X and Y, the same keys
                            // JsontoList reads, so a round trip keeps the coordinates.
                            temp.add("VerTex" + i, new JsonParser().parse(new Gson().toJson(verTexBean)).getAsJsonObject());
                        }

                        // VertexCnt is not touched, so it keeps its old value even when the number
                        // of points written differs.
                        this.setVerTex(temp);

                        LogUtils.e("===temp=" + temp.toString());

                    }

                }


                /**
                 * Same fields and vertex conversion as WireId3Bean, kept as a separate type for
                 * the third wire rule slot.
                 */
                public static class WireId2Bean {

                    private Integer RuleType;
                    private String Location;
                    private int DetectType;
                    private int LingerTime;
                    private int VertexCnt;
                    private MinAreaBean MinArea;
                    private int DetectMotion;
                    private JsonElement VerTex;
                    private transient Map<Integer, VerTexBean> VerTexList;


                    public Integer getRuleType() {
                        return RuleType;
                    }

                    public void setRuleType(Integer RuleType) {
                        this.RuleType = RuleType;
                    }

                    public String getLocation() {
                        return Location;
                    }

                    public void setLocation(String Location) {
                        this.Location = Location;
                    }

                    public int getDetectType() {
                        return DetectType;
                    }

                    public void setDetectType(int DetectType) {
                        this.DetectType = DetectType;
                    }

                    public int getLingerTime() {
                        return LingerTime;
                    }

                    public void setLingerTime(int LingerTime) {
                        this.LingerTime = LingerTime;
                    }

                    public int getVertexCnt() {
                        return VertexCnt;
                    }

                    public void setVertexCnt(int VertexCnt) {
                        this.VertexCnt = VertexCnt;
                    }

                    public MinAreaBean getMinArea() {
                        return MinArea;
                    }

                    public void setMinArea(MinAreaBean MinArea) {
                        this.MinArea = MinArea;
                    }

                    public int getDetectMotion() {
                        return DetectMotion;
                    }

                    public void setDetectMotion(int DetectMotion) {
                        this.DetectMotion = DetectMotion;
                    }

                    public JsonElement getVerTex() {
                        return VerTex;
                    }

                    public void setVerTex(JsonElement VerTex) {
                        this.VerTex = VerTex;
                    }

                    public Map<Integer, VerTexBean> getVerTexList() {
                        return VerTexList;
                    }

                    public void setVerTexList(Map<Integer, VerTexBean> verTexList) {
                        VerTexList = verTexList;
                    }

                    /**
                     * Fills the map from VerTex in the same way as WireId3Bean; text order does
                     * not matter, so {"VerTex1":…,"VerTex0":…} still yields keys 0 and 1.
                     */
                    public void JsontoList() {

                        VerTexList = new HashMap<>();

                        JsonObject temp = null;
                        // Guards the null and non-object cases, such as a JSON array, leaving the
                        // fresh empty map in place.
                        if (this.getVerTex() != null && this.getVerTex().isJsonObject()) {
                            temp = this.getVerTex().getAsJsonObject();
                        }
                        if (temp != null) {

                            try {
                                JSONObject json = new JSONObject(temp.toString());
                                Iterator its;
                                for (its = json.keys(); its.hasNext(); ) {
                                    String key = (String) its.next();
                                    JSONObject value = json.getJSONObject(key);
                                    VerTexBean verTexBean = new VerTexBean();
                                    verTexBean.setX(value.getDouble("X"));
                                    verTexBean.setY(value.getDouble("Y"));
                                    int index = Integer.parseInt(key.split("VerTex")[1]);
                                    VerTexList.put(index, verTexBean);
                                    LogUtils.e("=value===" + index + "====" + value);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    }

                    /**
                     * Renumbers on write: a map {3: a, 7: b} becomes {"VerTex0": a, "VerTex1": b},
                     * so a later JsontoList returns keys 0 and 1, not 3 and 7.
                     */
                    public void ListtoJson() {

                        JsonObject temp = new JsonObject();
                        Iterator<VerTexBean> points = new TreeMap<>(VerTexList).values().iterator();
                        // The loop bound is the original map's size, which equals the TreeMap
                        // copy's size, so next() is called exactly once per point.
                        for (int i = 0; i < VerTexList.size(); i++) {
                            VerTexBean verTexBean = points.next();
                            temp.add("VerTex" + i, new JsonParser().parse(new Gson().toJson(verTexBean)).getAsJsonObject());
                        }

                        this.setVerTex(temp);

                        LogUtils.e("===temp=" + temp.toString());

                    }


                }

                /**
                 * Same fields and vertex conversion as WireId3Bean, used for the second wire rule
                 * slot.
                 */
                public static class WireId1Bean {

                    private Integer RuleType;
                    private String Location;
                    private int DetectType;
                    private int LingerTime;
                    private int VertexCnt;
                    private MinAreaBean MinArea;
                    private int DetectMotion;
                    private JsonElement VerTex;

                    /**
                     * Not part of the JSON; rebuilt by JsontoList each time it runs.
                     */
                    private transient Map<Integer, VerTexBean> VerTexList;


                    public Integer getRuleType() {
                        return RuleType;
                    }

                    public void setRuleType(Integer RuleType) {
                        this.RuleType = RuleType;
                    }

                    public String getLocation() {
                        return Location;
                    }

                    public void setLocation(String Location) {
                        this.Location = Location;
                    }

                    public int getDetectType() {
                        return DetectType;
                    }

                    public void setDetectType(int DetectType) {
                        this.DetectType = DetectType;
                    }

                    public int getLingerTime() {
                        return LingerTime;
                    }

                    public void setLingerTime(int LingerTime) {
                        this.LingerTime = LingerTime;
                    }

                    public int getVertexCnt() {
                        return VertexCnt;
                    }

                    public void setVertexCnt(int VertexCnt) {
                        this.VertexCnt = VertexCnt;
                    }

                    public MinAreaBean getMinArea() {
                        return MinArea;
                    }

                    public void setMinArea(MinAreaBean MinArea) {
                        this.MinArea = MinArea;
                    }

                    public int getDetectMotion() {
                        return DetectMotion;
                    }

                    public void setDetectMotion(int DetectMotion) {
                        this.DetectMotion = DetectMotion;
                    }

                    public JsonElement getVerTex() {
                        return VerTex;
                    }

                    public void setVerTex(JsonElement VerTex) {
                        this.VerTex = VerTex;
                    }


                    public Map<Integer, VerTexBean> getVerTexList() {
                        return VerTexList;
                    }

                    public void setVerTexList(Map<Integer, VerTexBean> verTexList) {
                        VerTexList = verTexList;
                    }


                    /**
                     * An empty VerTex object {} leaves an empty map, the same result as a null
                     * VerTex.
                     */
                    public void JsontoList() {

                        VerTexList = new HashMap<>();

                        JsonObject temp = null;
                        if (this.getVerTex() != null && this.getVerTex().isJsonObject()) {
                            temp = this.getVerTex().getAsJsonObject();
                        }
                        if (temp != null) {

                            try {
                                JSONObject json = new JSONObject(temp.toString());
                                Iterator its;
                                for (its = json.keys(); its.hasNext(); ) {
                                    String key = (String) its.next();
                                    JSONObject value = json.getJSONObject(key);
                                    VerTexBean verTexBean = new VerTexBean();
                                    verTexBean.setX(value.getDouble("X"));
                                    verTexBean.setY(value.getDouble("Y"));
                                    int index = Integer.parseInt(key.split("VerTex")[1]);
                                    VerTexList.put(index, verTexBean);
                                    // Logs every parsed point with its index at error level.
                                    LogUtils.e("=value===" + index + "====" + value);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    }

                    /**
                     * An empty map yields {} and still replaces whatever VerTex held.
                     */
                    public void ListtoJson() {

                        JsonObject temp = new JsonObject();
                        Iterator<VerTexBean> points = new TreeMap<>(VerTexList).values().iterator();
                        for (int i = 0; i < VerTexList.size(); i++) {
                            VerTexBean verTexBean = points.next();
                            // Each point is serialized to text and parsed back so it can be added
                            // as a JsonObject to the Gson tree.
                            temp.add("VerTex" + i, new JsonParser().parse(new Gson().toJson(verTexBean)).getAsJsonObject());
                        }

                        this.setVerTex(temp);

                        LogUtils.e("===temp=" + temp.toString());

                    }


                }

                /**
                 * Same content as the other wire beans with its fields declared in a different
                 * order; the conversion code is identical.
                 */
                public static class WireId0Bean {

                    private Integer RuleType;
                    private String Location;
                    private int DetectType;
                    private int DetectMotion;
                    private int LingerTime;
                    private int VertexCnt;
                    private JsonElement VerTex;
                    private MinAreaBean MinArea;
                    /**
                     * Holds the parsed points between JsontoList and ListtoJson; nothing here
                     * keeps it in step with VerTex automatically.
                     */
                    private transient Map<Integer, VerTexBean> VerTexList;


                    public Integer getRuleType() {
                        return RuleType;
                    }

                    public void setRuleType(Integer RuleType) {
                        this.RuleType = RuleType;
                    }

                    public String getLocation() {
                        return Location;
                    }

                    public void setLocation(String Location) {
                        this.Location = Location;
                    }

                    public int getDetectType() {
                        return DetectType;
                    }

                    public void setDetectType(int DetectType) {
                        this.DetectType = DetectType;
                    }

                    public int getDetectMotion() {
                        return DetectMotion;
                    }

                    public void setDetectMotion(int DetectMotion) {
                        this.DetectMotion = DetectMotion;
                    }

                    public int getLingerTime() {
                        return LingerTime;
                    }

                    public void setLingerTime(int LingerTime) {
                        this.LingerTime = LingerTime;
                    }

                    public int getVertexCnt() {
                        return VertexCnt;
                    }

                    public void setVertexCnt(int VertexCnt) {
                        this.VertexCnt = VertexCnt;
                    }

                    public JsonElement getVerTex() {
                        return VerTex;
                    }

                    public void setVerTex(JsonElement VerTex) {
                        this.VerTex = VerTex;
                    }

                    public MinAreaBean getMinArea() {
                        return MinArea;
                    }

                    public void setMinArea(MinAreaBean MinArea) {
                        this.MinArea = MinArea;
                    }


                    public Map<Integer, VerTexBean> getVerTexList() {
                        return VerTexList;
                    }

                    public void setVerTexList(Map<Integer, VerTexBean> verTexList) {
                        VerTexList = verTexList;
                    }

                    /**
                     * Call after VerTex is populated and before reading getVerTexList; calling it
                     * again discards any edits made to the previous map.
                     */
                    public void JsontoList() {


                        VerTexList = new HashMap<>();

                        JsonObject temp = null;
                        if (this.getVerTex() != null && this.getVerTex().isJsonObject()) {
                            temp = this.getVerTex().getAsJsonObject();
                        }
                        if (temp != null) {

                            try {
                                JSONObject json = new JSONObject(temp.toString());
                                Iterator its;
                                for (its = json.keys(); its.hasNext(); ) {
                                    String key = (String) its.next();
                                    JSONObject value = json.getJSONObject(key);
                                    VerTexBean verTexBean = new VerTexBean();
                                    verTexBean.setX(value.getDouble("X"));
                                    verTexBean.setY(value.getDouble("Y"));
                                    // For key "VerTex0" the split gives "" and "0", so the point
                                    // is stored under 0.
                                    int index = Integer.parseInt(key.split("VerTex")[1]);
                                    VerTexList.put(index, verTexBean);
                                    LogUtils.e("=value===" + index + "====" + value);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    }

                    /**
                     * Call after editing the map and before the bean is serialized, otherwise the
                     * old VerTex object is what gets written.
                     */
                    public void ListtoJson() {
                        JsonObject temp = new JsonObject();
                        Iterator<VerTexBean> points = new TreeMap<>(VerTexList).values().iterator();
                        for (int i = 0; i < VerTexList.size(); i++) {
                            VerTexBean verTexBean = points.next();
                            // Field names X and Y become the JSON keys, matching what JsontoList
                            // reads on the way back.
                            temp.add("VerTex" + i, new JsonParser().parse(new Gson().toJson(verTexBean)).getAsJsonObject());
                        }

                        this.setVerTex(temp);

                        LogUtils.e("===temp=" + temp.toString());

                    }

                }
            }
        }
    }

    /**
     * Shared by all four wire beans; it stores two ints and applies no check between Area and
     * TotalArea.
     */
    public static class MinAreaBean {

        private int Area;
        private int TotalArea;

        public int getArea() {
            return Area;
        }

        public void setArea(int Area) {
            this.Area = Area;
        }

        public int getTotalArea() {
            return TotalArea;
        }

        public void setTotalArea(int TotalArea) {
            this.TotalArea = TotalArea;
        }
    }

    /**
     * One polygon point. Its field names must stay X and Y, because Gson uses them as the JSON
     * keys and JsontoList reads exactly those keys.
     */
    public static class VerTexBean {
        private double X;
        private double Y;

        public double getX() {
            return X;
        }

        public void setX(double x) {
            X = x;
        }

        public double getY() {
            return Y;
        }

        public void setY(double y) {
            Y = y;
        }


    }
}
