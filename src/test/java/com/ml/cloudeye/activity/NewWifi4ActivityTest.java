/*
 * Drives NewWifi4Activity under Robolectric through its Next button, then checks two things: what
 * the CloudEyeAPI device store for handle 1002 recorded, and which step the activity opened next.
 * Each test builds the activity through start, fills the form with helpers shared with
 * NewWifi1ActivityTest, clicks Next and waits for the asynchronous answer. The started activities,
 * the login map and any readOnly marker on the device entry are shared static state, so tearDown
 * resets all three after every test.
 */
package com.ml.cloudeye.activity;

import static com.ml.cloudeye.CloudEyeTestRunner.waitFor;
import static com.ml.cloudeye.activity.NewWifi1ActivityTest.STARTED;
import static com.ml.cloudeye.activity.NewWifi1ActivityTest.fill;
import static com.ml.cloudeye.activity.NewWifi1ActivityTest.wifi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ml.cloudeye.CloudEyeTestRunner;
import com.ml.cloudeye.R;
import com.ml.cloudeye.application.CloudEyeAPP;
import com.ml.cloudeye.model.DeviceLoginInfo;
import com.ml.cloudeye.utils.SharedPreferencesUtil;
import com.p2p.cloudclientsdk.CloudEyeAPI;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

@RunWith(CloudEyeTestRunner.class)
public class NewWifi4ActivityTest {
    private static final String UID = "CE1000002EFGH";
    private static final long HANDLE = 1002;

    @After
    public void tearDown() {
        // STARTED is filled by NewWifi1ActivityTest.start, and each controller is taken through
        // pause, stop and destroy so that no activity outlives its test.
        for (int i = 0; i < STARTED.size(); i++) {
            STARTED.get(i).pause().stop().destroy();
        }
        // Clearing the list matters because aPauseWhileTheDeviceAnswersLeavesNextWorking relies on
        // STARTED.get(0) being the activity of its own test.
        STARTED.clear();
        CloudEyeAPP.mLoginMap.clear();
        // This undoes the refusal set up in aRefusingDeviceAndAnOfflineDeviceGiveTheirToasts;
        // without it, the device entry for handle 1002 would keep refusing in later tests.
        CloudEyeAPI.device(HANDLE).remove("readOnly");
    }

    /**
     * With online false the UID has no entry in mLoginMap, so the activity sees the device as
     * offline. With true, the entry carries HANDLE, which is the handle the assertions later read
     * through CloudEyeAPI.device.
     */
    private NewWifi4Activity start(boolean online) {
        if (online) {
            DeviceLoginInfo info = new DeviceLoginInfo();
            info.setHandle(HANDLE);
            CloudEyeAPP.mLoginMap.put(UID, info);
        }
        // The device UID reaches the activity only through the "Uid" extra.
        return NewWifi1ActivityTest.start(NewWifi4Activity.class,
                new Intent(CloudEyeAPP.getInstance(), NewWifi4Activity.class).putExtra("Uid", UID));
    }

    @Test
    public void nextSendsTheNetworkToTheDeviceAndOpensStepFive() {
        // The WPA2-PSK-CCMP capability given here is what the AuthType 6 and the "type" extra
        // asserted below correspond to.
        wifi("HomeNet", "HomeNet", "[WPA2-PSK-CCMP]");
        NewWifi4Activity activity = start(true);
        fill(activity, "HomeNet", "homepass1");
        activity.findViewById(R.id.newwifi1_next).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        // The device keeps what it received under pages, then frmSwitchSTAPara, then ModifyAp,
        // with STACfg and IpAddrCfg as separate objects.
        JsonObject sta = CloudEyeAPI.device(HANDLE).getAsJsonObject("pages").getAsJsonObject("frmSwitchSTAPara")
                .getAsJsonObject("ModifyAp");
        // The whole JSON text is compared, so field order, the empty Mac and the numeric AuthType
        // must all match exactly.
        assertEquals("{\"Ssid\":\"HomeNet\",\"Psk\":\"homepass1\",\"Mac\":\"\",\"AuthType\":6}",
                sta.get("STACfg").toString());
        assertEquals("{\"Dhcp\":1}", sta.get("IpAddrCfg").toString());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewWifi5Activity.class.getName(), next.getComponent().getClassName());
        assertEquals(UID, next.getStringExtra("DevUid"));
        assertEquals("HomeNet", next.getStringExtra("ssid"));
        assertEquals("homepass1", next.getStringExtra("psw"));
        assertEquals(6, next.getIntExtra("type", -1));
        // The password is also remembered locally in the "wifi3" map, keyed by SSID.
        assertEquals("homepass1", SharedPreferencesUtil.getMapData("wifi3").get("HomeNet"));
    }

    @Test
    public void aRefusingDeviceAndAnOfflineDeviceGiveTheirToasts() {
        // Listing the page name under readOnly makes the device refuse writes to frmSwitchSTAPara,
        // which drives the failure toast.
        JsonArray readOnly = new JsonArray();
        readOnly.add("frmSwitchSTAPara");
        CloudEyeAPI.device(HANDLE).add("readOnly", readOnly);
        NewWifi4Activity activity = start(true);
        fill(activity, "HomeNet", "homepass1");
        activity.findViewById(R.id.newwifi1_next).performClick();
        waitFor(() -> "The device could not change its Wi-Fi".equals(ShadowToast.getTextOfLatestToast()));
        // A refused change keeps the user on this step so they can try again.
        assertFalse(activity.isFinishing());

        // With the login entry gone, the next click is treated as offline. That toast is shown
        // synchronously, so no waitFor is needed.
        CloudEyeAPP.mLoginMap.clear();
        activity.findViewById(R.id.newwifi1_next).performClick();
        assertEquals("The device is offline, please try again later", ShadowToast.getTextOfLatestToast());
        // Neither the refused click nor the offline click started another activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aPauseWhileTheDeviceAnswersLeavesNextWorking() {
        NewWifi4Activity activity = start(true);
        fill(activity, "HomeNet", "homepass1");
        activity.findViewById(R.id.newwifi1_next).performClick();
        // While the first request is still pending, the activity is paused and resumed. The second
        // click must then still reach the next step.
        STARTED.get(0).pause().resume();
        activity.findViewById(R.id.newwifi1_next).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
    }

    @Test
    public void aTypedNetworkIsSentWithItsOwnCipherType() {
        // Two networks are offered. The one typed below has only an ESS capability and no security
        // scheme.
        wifi("HomeNet", "HomeNet", "[WPA2-PSK-CCMP]", "Cafe", "[ESS]");
        NewWifi4Activity activity = start(true);
        // An open network is sent with an empty password.
        fill(activity, "Cafe", "");
        activity.findViewById(R.id.newwifi1_next).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        JsonObject sta = CloudEyeAPI.device(HANDLE).getAsJsonObject("pages").getAsJsonObject("frmSwitchSTAPara")
                .getAsJsonObject("ModifyAp").getAsJsonObject("STACfg");
        // For the open network, AuthType is 0 both in the device's STACfg and in the "type" extra
        // passed to the next step.
        assertEquals(0, sta.get("AuthType").getAsInt());
        assertEquals(0, shadowOf(activity).getNextStartedActivity().getIntExtra("type", -1));
    }
}
