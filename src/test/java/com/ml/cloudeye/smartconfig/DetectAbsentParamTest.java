/*
 * Checks that every detection rule of a channel turns its VerTex JSON into a point map and writes
 * the edited map back. A channel with four identical rules is parsed with Gson, then each rule is
 * reached by reflection, looking methods up by name, so one loop covers WireId0 to WireId3. For
 * each rule the order is JsontoList, then edits on the map from getVerTexList, then ListtoJson,
 * then a structural comparison of getVerTex with the expected JSON.
 */
package com.ml.cloudeye.smartconfig;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.ml.cloudeye.CloudEyeTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Map;

@RunWith(CloudEyeTestRunner.class)
public class DetectAbsentParamTest {
    /**
     * Three points whose keys VerTex0 to VerTex2 come back as map keys 0 to 2: map.get(1) is (0.5,
     * 0.2) and map.get(2) is (0.5, 0.9).
     */
    private static final String VERTEX = "{\"VerTex0\":{\"X\":0.1,\"Y\":0.2},\"VerTex1\":{\"X\":0.5,\"Y\":0.2},"
            + "\"VerTex2\":{\"X\":0.5,\"Y\":0.9}}";

    /** A channel whose four rules each hold the three points of VERTEX. */
    private static Object channelWithFourRules() {
        // The same text is spliced into all four WireIds, but Gson builds a separate object for
        // each occurrence, so editing one rule's map leaves the others untouched.
        String rule = "{\"RuleType\":1,\"VertexCnt\":3,\"VerTex\":" + VERTEX + "}";
        DetectAbsentParam param = new Gson().fromJson("{\"DetectAbsent\":{\"Device0\":{\"Channel0\":{\"Enable\":1,"
                + "\"WireId0\":" + rule + ",\"WireId1\":" + rule + ",\"WireId2\":" + rule + ",\"WireId3\":" + rule
                + "}}}}", DetectAbsentParam.class);
        // Returned as Object because the tests reach the channel's members only by reflection.
        return param.getDetectAbsent().getDevice0().getChannel0();
    }

    /** Each of the four rules decodes its VerTex into the map, and the edited map goes back to VerTex. */
    @Test
    @SuppressWarnings("unchecked")
    public void eachRuleTurnsItsVertexJsonIntoTheMapAndBack() throws Exception {
        Object channel = channelWithFourRules();
        for (int i = 0; i < 4; i++) {
            // The rule getter is chosen by index: i = 2 calls getWireId2.
            Object wire = channel.getClass().getMethod("getWireId" + i).invoke(channel);
            // JsontoList must run before getVerTexList, since it is what fills the map read below.
            wire.getClass().getMethod("JsontoList").invoke(wire);
            Map<Integer, DetectAbsentParam.VerTexBean> map =
                    (Map<Integer, DetectAbsentParam.VerTexBean>) wire.getClass().getMethod("getVerTexList").invoke(wire);
            assertEquals(3, map.size());
            assertEquals(0.5, map.get(1).getX(), 0);
            assertEquals(0.9, map.get(2).getY(), 0);
            // Edits go straight into the map the rule holds, so ListtoJson sees them without any
            // setter.
            map.get(2).setY(0.7);
            DetectAbsentParam.VerTexBean added = new DetectAbsentParam.VerTexBean();
            added.setX(0.1);
            added.setY(0.7);
            map.put(3, added);
            wire.getClass().getMethod("ListtoJson").invoke(wire);
            // The only 0.9 in VERTEX is VerTex2's Y, and its only "}}" is at the very end, so the
            // expected object is VERTEX with Y = 0.7 on VerTex2 and a fourth member VerTex3 =
            // (0.1, 0.7).
            JsonElement want = JsonParser.parseString(VERTEX.replace("0.9", "0.7").replace("}}", "},"
                    + "\"VerTex3\":{\"X\":0.1,\"Y\":0.7}}"));
            // JsonElement equality is structural, so member order and formatting do not matter.
            assertEquals(want, wire.getClass().getMethod("getVerTex").invoke(wire));
        }
    }

    /** Each of the four rules writes the points left after one is removed, in order from VerTex0. */
    @Test
    @SuppressWarnings("unchecked")
    public void eachRuleWritesThePointsLeftAfterOneIsRemoved() throws Exception {
        Object channel = channelWithFourRules();
        for (int i = 0; i < 4; i++) {
            Object wire = channel.getClass().getMethod("getWireId" + i).invoke(channel);
            // The map has to be filled before a point can be removed from it.
            wire.getClass().getMethod("JsontoList").invoke(wire);
            ((Map<Integer, DetectAbsentParam.VerTexBean>) wire.getClass().getMethod("getVerTexList").invoke(wire)).remove(1);
            wire.getClass().getMethod("ListtoJson").invoke(wire);
            // With key 1 removed, the points left are written under renumbered keys: the old
            // VerTex2 (0.5, 0.9) comes out as VerTex1, with no gap.
            JsonElement want = JsonParser.parseString("{\"VerTex0\":{\"X\":0.1,\"Y\":0.2},\"VerTex1\":{\"X\":0.5,\"Y\":0.9}}");
            assertEquals(want, wire.getClass().getMethod("getVerTex").invoke(wire));
        }
    }
}
