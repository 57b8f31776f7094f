/*
 * Builds MainActivity2 with two devices in CloudEyeAPP.mLoginMap, takes its presenter by
 * reflection, and wraps the view so every message reaching the screen is copied into toView before
 * the screen handles it. Tests drive the presenter through getAlarmV2, through arming sent with
 * CloudEyeAPI.TranControlv4 and registered with putRequestMap, and through raw replies posted to
 * mResponesHandler. They then check toView, toasts, mLoginMap and the device's JSON pages, which
 * CloudEyeAPI keeps per handle. Channel selection and split-screen mode are also covered, with
 * mSplitScreenNum set to 3 so the screen starts in NINE_SCREEN.
 */
package com.ml.cloudeye.presenter;

import static com.ml.cloudeye.CloudEyeTestRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ml.cloudeye.CloudEyeTestRunner;
import com.ml.cloudeye.activity.AboutActivity;
import com.ml.cloudeye.activity2.MainActivity2;
import com.ml.cloudeye.application.CloudEyeAPP;
import com.ml.cloudeye.model.ChannelInfo;
import com.ml.cloudeye.model.DeviceLoginInfo;
import com.ml.cloudeye.model.Reconnect4RealPlayParam;
import com.ml.cloudeye.model.RequestParam;
import com.ml.cloudeye.presenter.MainActivityPersenter.SpliScreen;
import com.ml.cloudeye.smartconfig.TransControlV4Param;
import com.p2p.cloudclientsdk.CloudEyeAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(CloudEyeTestRunner.class)
public class MainActivityPersenterTest {
    private static final String GUARD = "CE1000001ABCD";   // handle 1001, an ipc_guard
    private static final String IPC = "CE1000002EFGH";     // handle 1002, another type
    private ActivityController<MainActivity2> controller;
    private MainActivityPersenter presenter;
    /**
     * Messages are stored as copies made with Message.obtain(msg), because the originals can be
     * recycled once they have been handled.
     */
    private final List<Message> toView = new ArrayList<>();

    @Before
    public void setUp() {
        // The map is static, so it is cleared to leave exactly the two devices below.
        CloudEyeAPP.mLoginMap.clear();
        login(GUARD, 1001);
        login(IPC, 1002);
        // A stored split number of 3 is read as NINE_SCREEN, as the channel test asserts;
        // SIXTEEN_SCREEN is stored as 4.
        CloudEyeAPP.mSplitScreenNum = 3;
        // Toasts are cleared so that checks on the latest toast only see this test's toasts.
        ShadowToast.reset();
        controller = Robolectric.buildActivity(MainActivity2.class,
                new Intent(CloudEyeAPP.getInstance(), MainActivity2.class)).setup();
        // The presenter is read from the activity's mPersenter field so the test drives the same
        // instance the screen uses.
        presenter = ReflectionHelpers.getField(controller.get(), "mPersenter");
        // Records what reaches the view, then lets the screen handle it.
        presenter.attachView(msg -> {
            toView.add(Message.obtain(msg));
            return controller.get().handleMessage(msg);
        });
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private static void login(String uid, long handle) {
        DeviceLoginInfo info = new DeviceLoginInfo();
        info.setHandle(handle);
        CloudEyeAPP.mLoginMap.put(uid, info);
    }

    /**
     * Returns the first recorded message with that what, or null if none has reached the view yet.
     */
    private Message got(int what) {
        for (Message msg : toView) {
            if (msg.what == what) {
                return msg;
            }
        }
        return null;
    }

    private static JsonObject pages(long handle) {
        return CloudEyeAPI.device(handle).getAsJsonObject("pages");
    }

    /** Sends an arm (44) or disarm (45) to the device as the main screen does, and registers it. */
    private void setArming(int opt, int status) {
        // These parameters repeat how the main screen sends an arming change: UrlSize 15 is the
        // length of "frmGetAlarmInfo" and BinarySize is the body's length.
        TransControlV4Param param = new TransControlV4Param();
        String body = "{\"Type\":1,\"Dev\":1,\"Ch\":1,\"Data\":{\"arming_status\":" + status + "}}";
        param.setOpt(16777218);
        param.setUrlData("frmGetAlarmInfo");
        param.setUrlSize(15);
        param.setBinaryData(body);
        param.setBinarySize(body.length());
        // TranControlv4 writes the sequence number of the sent request into seqno[0].
        int[] seqno = new int[1];
        assertEquals(1, CloudEyeAPI.TranControlv4(1001, new Gson().toJson(param), seqno));
        RequestParam request = new RequestParam();
        request.setOpt(opt);
        request.setUid(GUARD);
        // Registering opt 44 or 45 under that sequence number lets the presenter match the
        // device's reply to an arm or a disarm.
        presenter.putRequestMap(seqno[0], request);
    }

    /** Feeds a device reply to the presenter's response path, for a request registered under seqno. */
    private void reply(int seqno, int opt, String reply) {
        // The request is registered first so that the reply's SeqNo finds it. Idling the main
        // looper then handles the posted reply before the method returns.
        RequestParam request = new RequestParam();
        request.setOpt(opt);
        request.setUid(GUARD);
        presenter.putRequestMap(seqno, request);
        presenter.mResponesHandler.sendMessage(Message.obtain(null, 458782, reply));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void guardDeviceIsMarkedAlarmCapableAndItsArmingStateRead() {
        // getAlarmV2 returns 0 when it sends. For the guard device, the reply marks it
        // alarm-capable with alarm type 1 and passes message 458779 to the view.
        assertEquals(0, presenter.getAlarmV2(1001, "frmGetDeviceInfo", 42, GUARD));
        waitFor(() -> got(458779) != null);
        DeviceLoginInfo info = CloudEyeAPP.mLoginMap.get(GUARD);
        assertEquals(1, info.getmSupportAlarm());
        assertEquals(1, info.getAlarmType());
    }

    @Test
    public void armAndDisarmRepliesChangeTheStateAndShowToasts() {
        // A disarm with status 0 sets the alarm type to 2 and stores an arming_status of 0 on the
        // device. An arm with status 1 sets both back to 1.
        setArming(45, 0);
        waitFor(() -> "Disarmed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, CloudEyeAPP.mLoginMap.get(GUARD).getAlarmType());
        assertEquals(0, pages(1001).getAsJsonObject("frmGetAlarmInfo").get("arming_status").getAsInt());

        setArming(44, 1);
        waitFor(() -> "Armed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, CloudEyeAPP.mLoginMap.get(GUARD).getAlarmType());
        assertEquals(1, pages(1001).getAsJsonObject("frmGetAlarmInfo").get("arming_status").getAsInt());
    }

    @Test
    public void unansweredRealPlayAsksTheViewToReconnectAfter45s() {
        // Only the request with opt 0x00020001 carries the play parameters. The request with opt
        // 0x00010001 is registered to show that it triggers nothing.
        RequestParam play = new RequestParam();
        play.setOpt(0x00020001);
        play.setChannel(3);
        play.setStreamType(1);
        play.setAudioFlag(1);
        play.setUid(GUARD);
        presenter.putRequestMap(7001, play);
        RequestParam otherConnection = new RequestParam();
        otherConnection.setOpt(0x00010001);
        presenter.putRequestMap(7002, otherConnection);

        // At 44 s there is no message 25 yet; one second later exactly one message has reached the
        // view, and it carries a Reconnect4RealPlayParam copied from the play request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(44));
        assertNull(got(25));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, toView.size());
        Reconnect4RealPlayParam again = (Reconnect4RealPlayParam) got(25).obj;
        assertEquals(3, again.getChannel());
        assertEquals(1, again.getStreamType());
        assertEquals(1, again.getAudioFlag());
        assertEquals(GUARD, again.getDevUid());
    }

    @Test
    public void channelsAreSelectedAndMovedAndTheSplitModeStored() {
        // The presenter holds 128 channels. The shown list is rebuilt from those marked selected,
        // here channels 2 and 5.
        assertEquals(SpliScreen.NINE_SCREEN, presenter.getmNowShowVideoNumModel());
        assertEquals(128, presenter.getmChannelMap().size());
        presenter.getmChannelMap().get(2).setSelect(true);
        presenter.getmChannelMap().get(5).setSelect(true);
        assertEquals(2, presenter.upDataNowShowVideoChannel().size());

        // Choosing 2 and then 7 puts 7 in 2's place: channel 2 is unselected, the shown list
        // becomes [5, 7], and the current index becomes 7.
        presenter.setNowSelectVideoIndex(new int[]{2, 0});
        presenter.setNowSelectVideoIndex(new int[]{7, 0});
        List<ChannelInfo> shown = presenter.getmNowShowVideoChannel();
        assertEquals(2, shown.size());
        assertEquals(5, shown.get(0).getChannel());
        assertEquals(7, shown.get(1).getChannel());
        assertFalse(presenter.getmChannelMap().get(2).isSelect());
        assertEquals(7, presenter.getNowSelectVideoIndex()[0]);

        presenter.setmNowShowVideoNumModel(SpliScreen.SIXTEEN_SCREEN);
        // Setting the mode also stores its number in CloudEyeAPP.mSplitScreenNum.
        assertEquals(4, CloudEyeAPP.mSplitScreenNum);
    }

    @Test
    public void downloadProgressOnlyRaisesTheNotification() {
        ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).setup();
        // Progress arrives as 12, 57, 31 and 45, yet the notification shows 57, so a lower later
        // value never lowers the bar.
        for (int progress : new int[]{12, 57, 31, 45}) {
            presenter.getMainActivityHandler().sendMessage(Message.obtain(null, 29, progress));
        }
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) CloudEyeAPP.getInstance()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification(0);
        assertEquals(57, shown.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals("Downloading update", shown.extras.getString(Notification.EXTRA_TITLE));
        about.pause().stop().destroy();
    }

    @Test
    public void anotherDeviceTypeAsksNothingMore() {
        // A device other than the guard gets no further handling: the request map empties, alarm
        // support stays 0 and nothing reaches the view.
        assertEquals(0, presenter.getAlarmV2(1002, "frmGetDeviceInfo", 42, IPC));
        // A follow-up request (43) would be registered while the reply to 42 is handled.
        waitFor(() -> presenter.mRequestMap.isEmpty());
        assertEquals(0, CloudEyeAPP.mLoginMap.get(IPC).getmSupportAlarm());
        assertTrue(toView.isEmpty());
    }

    @Test
    public void missingArmingStatusMeansDisarmed() {
        // The alarm page is swapped for an empty object and restored in the finally block, so the
        // shared device entry is unchanged for later tests.
        JsonObject kept = pages(1001).getAsJsonObject("frmGetAlarmInfo");
        pages(1001).add("frmGetAlarmInfo", new JsonObject());
        try {
            presenter.getAlarmV2(1001, "frmGetAlarmInfo", 43, GUARD);
            waitFor(() -> got(458779) != null);
            // With no arming_status in the reply, the device is treated as disarmed and given
            // alarm type 2.
            assertEquals(2, CloudEyeAPP.mLoginMap.get(GUARD).getAlarmType());
        } finally {
            pages(1001).add("frmGetAlarmInfo", kept);
        }
    }

    @Test
    public void aDeviceRefusingArmAndDisarmKeepsTheStateAndSaysSo() {
        JsonArray readOnly = new JsonArray();
        readOnly.add("frmGetAlarmInfo");
        // A readOnly entry naming frmGetAlarmInfo makes the device refuse both changes. It is
        // removed in the finally block, as the entry is shared.
        CloudEyeAPI.device(1001).add("readOnly", readOnly);
        try {
            CloudEyeAPP.mLoginMap.get(GUARD).setAlarmType(1);
            setArming(45, 0);
            waitFor(() -> "Disarming failed".equals(ShadowToast.getTextOfLatestToast()));
            setArming(44, 1);
            waitFor(() -> "Arming failed".equals(ShadowToast.getTextOfLatestToast()));
            // Both refusals leave the alarm type at the 1 it was given before.
            assertEquals(1, CloudEyeAPP.mLoginMap.get(GUARD).getAlarmType());
        } finally {
            CloudEyeAPI.device(1001).remove("readOnly");
        }
    }

    @Test
    public void replyWithoutBinaryDataDoesNotCrash() {
        // A reply with a DataSize of 0 and no binary data reaches nothing on the view and leaves
        // the alarm type at 0.
        reply(8003, 44, "{\"Header\":{\"SeqNo\":8003,\"Result\":0,\"Cmd\":40985},\"Param\":{\"DataSize\":0}}");
        assertTrue(toView.isEmpty());
        assertEquals(0, CloudEyeAPP.mLoginMap.get(GUARD).getAlarmType());
    }

    @Test
    public void splitRankRoundTrips() {
        // Each mode is stored and then read back by onCreat, which must yield the same mode for
        // every SpliScreen value.
        for (SpliScreen mode : SpliScreen.values()) {
            presenter.setmNowShowVideoNumModel(mode);
            presenter.onCreat();
            assertEquals(mode, presenter.getmNowShowVideoNumModel());
        }
    }

    @Test
    public void oldIndexFrom1024OnlyAddsTheNewChannel() {
        presenter.getmChannelMap().get(1).setSelect(true);
        presenter.upDataNowShowVideoChannel();
        // After an index of 1024, choosing channel 9 adds it beside the already selected channel 1
        // instead of replacing it, giving two shown channels.
        presenter.setNowSelectVideoIndex(1024);
        presenter.setNowSelectVideoIndex(new int[]{9, 0});
        assertTrue(presenter.getmChannelMap().get(1).isSelect());
        assertTrue(presenter.getmChannelMap().get(9).isSelect());
        assertEquals(2, presenter.getmNowShowVideoChannel().size());
    }
}
