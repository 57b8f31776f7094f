/*
 * Drives EBikeActivity under Robolectric and checks what it shows, what it starts, and the
 * frmEBikeCfg it stores on the device. Each test launches it with the Uid and ebike extras. A
 * device counts as online only after online() puts a login with HANDLE into the static
 * CloudEyeAPP.mLoginMap. Requests then go through CloudEyeAPI to the device found for HANDLE,
 * whose replies arrive on a later thread, so the tests wait for a toast or a started activity
 * before reading that device's pages back through page().
 */
package com.ml.cloudeye.smartconfig;

import static com.ml.cloudeye.CloudEyeTestRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ml.cloudeye.CloudEyeTestRunner;
import com.ml.cloudeye.R;
import com.ml.cloudeye.application.CloudEyeAPP;
import com.ml.cloudeye.model.DeviceLoginInfo;
import com.ml.cloudeye.smartConfig2.TheirtimeActivity2;
import com.ml.cloudeye.smartConfig2.ZonesettingActivity2;
import com.ml.cloudeye.utils.Popup4PortraitUtil;
import com.p2p.cloudclientsdk.CloudEyeAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(CloudEyeTestRunner.class)
public class EBikeActivityTest {
    private static final String UID = "CE1000001ABCD";
    private static final long HANDLE = 1001;
    /** frmEBikeCfg as the hub passes it: region 1 has sub-flag 0x02 (0x603), regions 2, 3 not. */
    private static final String EBIKE = "{\"Enable\":1,\"DetectIntervalMSec\":1000,\"Similarity\":5,"
            + "\"SupportPointNum\":8,\"SupportRegionNum\":3,\"DetectParam\":["
            + "{\"ObjectType\":1539,\"Scale\":50,\"CounterPoint\":[[4,0],[100,100],[600,100],[600,500]]},"
            + "{\"ObjectType\":1027,\"Scale\":40,\"CounterPoint\":[]},{\"ObjectType\":1027}]}";
    /**
     * Set by every test through start(), which tearDown depends on.
     */
    private ActivityController<EBikeActivity> controller;
    private EBikeActivity activity;

    @Before
    public void setUp() {
        // mLoginMap is static, so a login left by an earlier test would make a device meant to be
        // offline look online.
        CloudEyeAPP.mLoginMap.clear();
    }

    @After
    public void tearDown() {
        // Takes the activity through its remaining lifecycle so no screen carries over into the
        // next test.
        controller.pause().stop().destroy();
    }

    /**
     * CloudEyeAPI.TranControlv4 looks the device up by this handle, so without this entry every
     * request fails as offline.
     */
    private void online() {
        DeviceLoginInfo info = new DeviceLoginInfo();
        info.setHandle(HANDLE);
        CloudEyeAPP.mLoginMap.put(UID, info);
    }

    private EBikeActivity start() {
        return start(EBIKE);
    }

    private EBikeActivity start(String ebike) {
        Intent intent = new Intent().putExtra("Uid", UID).putExtra("ebike", ebike);
        // setup() takes the activity through create, start and resume, so its views are already
        // filled when start returns.
        controller = Robolectric.buildActivity(EBikeActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private CheckBox box() {
        return activity.findViewById(R.id.ebike_cb1);
    }

    /**
     * Picks a region through the same popup a user would use; the label is 1-based, so position 1
     * must come to show "2".
     */
    private void pickRegion(int position) {
        click(R.id.ebike_detect);
        // The list is read from the popup window the click has just opened.
        ListView list = Popup4PortraitUtil.mCommonListWindow2.getContentView().findViewById(R.id.pup_common_lv);
        list.performItemClick(null, position, position);
        waitFor(() -> text(R.id.ebike_detect_tv).equals("" + (position + 1)));
    }

    private void waitToast(int res) {
        String want = activity.getString(res);
        // Compares against the newest toast only, polling until it matches.
        waitFor(() -> want.equals(ShadowToast.getTextOfLatestToast()));
    }

    private JsonObject page(String url) {
        // CloudEyeAPI stores every type 1 write under pages, keyed by its UrlData, so this reads
        // exactly what the activity saved.
        return CloudEyeAPI.device(HANDLE).getAsJsonObject("pages").getAsJsonObject(url);
    }

    /** Saves and returns the frmEBikeCfg the device stored. */
    private JsonObject save() {
        // The reply comes about 100 ms after the request, so the success toast is awaited before
        // the page is read.
        click(R.id.ebike_save);
        waitToast(R.string.smart_string_opt_succeed);
        return page("frmEBikeCfg");
    }

    private int objectType(JsonObject cfg, int region) {
        return cfg.getAsJsonArray("DetectParam").get(region).getAsJsonObject().get("ObjectType").getAsInt();
    }

    @Test
    public void showsTheConfigAndSwitchingOffCoversTheSettings() {
        start();
        assertTrue(((CompoundButton) activity.findViewById(R.id.ebike_sw1)).isChecked());
        assertEquals(activity.getString(R.string.enable_describe), text(R.id.ebike_enabletv1));
        assertEquals("5", text(R.id.ebike_et1));
        assertEquals("1", text(R.id.ebike_detect_tv));
        assertTrue(box().isChecked());
        assertEquals(View.GONE, activity.findViewById(R.id.ebike_cover1).getVisibility());
        click(R.id.ebike_detect);
        View popup = Popup4PortraitUtil.mCommonListWindow2.getContentView();
        assertEquals(activity.getString(R.string.smart_string_nondetectionzone),
                ((TextView) popup.findViewById(R.id.pup_common_title)).getText().toString());
        ListView list = popup.findViewById(R.id.pup_common_lv);
        assertEquals(3, list.getCount());
        assertEquals("3", list.getItemAtPosition(2));
        // The entry checked in the list is the region currently selected, index 0.
        assertEquals(0, list.getCheckedItemPosition());
        Popup4PortraitUtil.mCommonListWindow2.dismiss();

        // Switching off shows the cover over the settings, and the cover takes clicks itself.
        click(R.id.ebike_sw1);
        assertEquals(activity.getString(R.string.close), text(R.id.ebike_enabletv1));
        View cover = activity.findViewById(R.id.ebike_cover1);
        assertEquals(View.VISIBLE, cover.getVisibility());
        assertTrue(cover.isClickable());
    }

    @Test
    public void similarityIsCappedAtTenAsTyped() {
        online();
        start();
        ((EditText) activity.findViewById(R.id.ebike_et1)).setText("25");
        assertEquals("10", text(R.id.ebike_et1));
        assertEquals(10, save().get("Similarity").getAsInt());
    }

    @Test
    public void switchingRegionsKeepsTheEditsOfEach() {
        online();
        start();
        box().setChecked(false);
        pickRegion(1);
        assertFalse(box().isChecked());
        box().setChecked(true);
        pickRegion(0);
        assertFalse(box().isChecked());
        pickRegion(1);
        assertTrue(box().isChecked());
        JsonObject cfg = save();
        assertEquals(0x403, objectType(cfg, 0));
        assertEquals(0x603, objectType(cfg, 1));
        assertEquals(0x403, objectType(cfg, 2));
    }

    @Test
    public void aRegionPastTheListedOnesSavesTheListedOnes() {
        online();
        start(EBIKE.replace("\"SupportRegionNum\":3", "\"SupportRegionNum\":4"));
        pickRegion(3);
        assertEquals(JsonParser.parseString(EBIKE).getAsJsonObject().get("DetectParam"), save().get("DetectParam"));
    }

    @Test
    public void saveSendsTheEditedConfigToTheDevice() {
        online();
        start();
        click(R.id.ebike_sw1);
        ((EditText) activity.findViewById(R.id.ebike_et1)).setText("7");
        box().setChecked(false);
        JsonObject cfg = save();
        JsonObject want = JsonParser.parseString(EBIKE).getAsJsonObject();
        want.addProperty("Enable", 0);
        want.addProperty("Similarity", 7);
        want.getAsJsonArray("DetectParam").get(0).getAsJsonObject().addProperty("ObjectType", 0x403);
        assertEquals(want, cfg);
    }

    @Test
    public void zonesOpenTheZoneScreenAndItsResultIsSaved() {
        online();
        start();
        click(R.id.ebike_zone);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ZonesettingActivity2.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1234, started.requestCode);
        assertEquals(6, started.intent.getIntExtra(SmartConfigActivity.FROM_SOME, 0));
        assertEquals(UID, started.intent.getStringExtra("Uid"));
        // the zone screen edits the shared config before it returns RESULT_OK
        EBikeActivity.mEbikeParam.getDetectParam().get(0).getCounterPoint().set(1, Arrays.asList(50, 60));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        waitToast(R.string.smart_string_opt_succeed);
        JsonObject cfg = page("frmEBikeCfg");
        assertEquals(JsonParser.parseString("[[4,0],[50,60],[600,100],[600,500]]"),
                cfg.getAsJsonArray("DetectParam").get(0).getAsJsonObject().get("CounterPoint"));
    }

    @Test
    public void timeReadsTheLinkPageAndOpensTheScheduleScreen() {
        online();
        start();
        click(R.id.ebike_time);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TheirtimeActivity2.class.getName(), started.getComponent().getClassName());
        assertEquals(UID, started.getStringExtra("Uid"));
        assertEquals(6, started.getIntExtra(SmartConfigActivity.FROM_SOME, 0));
        assertEquals(page("frmDetectLinkPara"), JsonParser.parseString(started.getStringExtra("Time_CounterWire")));
    }

    @Test
    public void linkReadsBothPagesAndOpensTheLinkScreen() {
        online();
        start();
        click(R.id.ebike_link);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(LinkConfigActivity4.class.getName(), started.getComponent().getClassName());
        assertEquals(UID, started.getStringExtra("Uid"));
        assertEquals(6, started.getIntExtra(SmartConfigActivity.FROM_SOME, 0));
        assertEquals(page("frmDetectLinkPara"), JsonParser.parseString(started.getStringExtra("link")));
        assertEquals(page("frmAudioAlarmCfg"), JsonParser.parseString(started.getStringExtra("link_sound")));
    }

    @Test
    public void anOfflineDeviceGetsTheOfflineToastForEachRequest() {
        start();
        String offline = activity.getString(R.string.dev_offline_try_again_later);
        for (int id : new int[]{R.id.ebike_save, R.id.ebike_time, R.id.ebike_link}) {
            // Clearing the toasts lets each click's toast be checked on its own.
            ShadowToast.reset();
            click(id);
            assertEquals(offline, ShadowToast.getTextOfLatestToast());
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aSaveWorksAfterAnOfflineSave() {
        start();
        click(R.id.ebike_save);
        assertEquals(activity.getString(R.string.dev_offline_try_again_later), ShadowToast.getTextOfLatestToast());
        online();
        ((EditText) activity.findViewById(R.id.ebike_et1)).setText("3");
        assertEquals(3, save().get("Similarity").getAsInt());
    }

    @Test
    public void aPauseWhileTheDeviceAnswersLeavesRequestsWorking() {
        online();
        start();
        click(R.id.ebike_time);
        controller.pause().resume();
        ShadowToast.reset();
        click(R.id.ebike_time);
        waitFor(() -> shadowOf(activity).getNextStartedActivity() != null);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSaveTheDeviceRefusesToastsTheFailure() {
        online();
        start();
        JsonArray readOnly = new JsonArray();
        readOnly.add("frmEBikeCfg");
        CloudEyeAPI.device(HANDLE).add("readOnly", readOnly);
        try {
            click(R.id.ebike_save);
            waitToast(R.string.smart_string_opt_failed);
        } finally {
            // The device JSON is loaded once and shared by every test, so the readOnly list is
            // removed even if the wait fails.
            CloudEyeAPI.device(HANDLE).remove("readOnly");
        }
    }
}
