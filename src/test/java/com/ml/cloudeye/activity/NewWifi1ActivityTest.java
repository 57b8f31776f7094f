/*
 * Robolectric tests for NewWifi1Activity, the step that collects the Wi-Fi name and password for a
 * device. They cover filling the form from the current connection and saved passwords, the scan
 * dialog, the password eye, the help popup, the DHCP dialog, the checks on next with the cipher
 * type passed on, and the spoken hint. The helpers wifi() and savedPasswords() set up the shadow
 * WifiManager and the "wifi3" preference map before start() launches the screen. start() records
 * every controller in STARTED so tearDown can destroy them all. tearDown also resets the static
 * signal level that one test changes.
 */
package com.ml.cloudeye.activity;

import static com.ml.cloudeye.CloudEyeTestRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ml.cloudeye.CloudEyeTestRunner;
import com.ml.cloudeye.LoginActivity;
import com.ml.cloudeye.R;
import com.ml.cloudeye.application.CloudEyeAPP;
import com.ml.cloudeye.utils.Popup4PortraitUtil;
import com.ml.cloudeye.utils.SharedPreferencesUtil;
import com.tencent.qcloudtts.RealtimeTTS.opus.ShadowPcmAudioTrack;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import standin.VoiceServer;

@RunWith(CloudEyeTestRunner.class)
public class NewWifi1ActivityTest {
    /**
     * Holds the controller of every screen started through start(); emptied after each test.
     */
    static final List<ActivityController<?>> STARTED = new ArrayList<>();

    @After
    public void tearDown() {
        for (ActivityController<?> controller : STARTED) {
            controller.pause().stop().destroy();
        }
        STARTED.clear();
        // The signal percentage is static in ShadowWifiManager, so the 0.5f set by the scan test
        // would otherwise carry into later tests.
        ShadowWifiManager.setSignalLevelInPercent(1f);
    }

    /** The phone is connected to connected (null: none) and sees the networks given as SSID, capabilities pairs. */
    static void wifi(String connected, String... networks) {
        WifiManager manager = (WifiManager) CloudEyeAPP.getInstance().getSystemService(Context.WIFI_SERVICE);
        // With null the connection info is left as it was; only the scan list is replaced.
        if (connected != null) {
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setSSID(connected);
            shadowOf(manager).setConnectionInfo(info);
        }
        List<ScanResult> results = new ArrayList<>();
        // Arguments come in pairs, SSID then capabilities: ("Office", "[WPA2-PSK-CCMP]") gives one
        // result. An odd count throws at networks[i + 1]. Every result gets the same level, -60.
        for (int i = 0; i < networks.length; i += 2) {
            ScanResult result = new ScanResult();
            result.SSID = networks[i];
            result.capabilities = networks[i + 1];
            result.level = -60;
            results.add(result);
        }
        shadowOf(manager).setScanResults(results);
    }

    /**
     * Pairs again, SSID then password; a repeated SSID keeps its last password. The map is stored
     * under "wifi3", the key the activity reads.
     */
    static void savedPasswords(String... pairs) {
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        SharedPreferencesUtil.putHashMapData("wifi3", map);
    }

    /**
     * The screen runs through resume and stays alive until tearDown.
     */
    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        STARTED.add(controller);
        return controller.get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void fill(Activity activity, String ssid, String psw) {
        ((EditText) activity.findViewById(R.id.newwifi1_ssid)).setText(ssid);
        ((EditText) activity.findViewById(R.id.newwifi1_psw)).setText(psw);
    }

    private NewWifi1Activity start() {
        return start(NewWifi1Activity.class, null);
    }

    /**
     * Clicks next and returns the launched intent, or null when a check stopped the click.
     */
    private Intent nextAfterNext(Activity activity) {
        activity.findViewById(R.id.newwifi1_next).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void formFillsFromTheConnectionAndItsSavedPassword() {
        // Connected to HomeNet, which is also in the scan list and has a saved password, so both
        // fields are filled.
        wifi("HomeNet", "HomeNet", "[WPA2-PSK-CCMP][ESS]");
        savedPasswords("HomeNet", "homepass1", "Other", "otherpass");
        NewWifi1Activity activity = start();
        assertEquals("HomeNet", text(activity, R.id.newwifi1_ssid));
        assertEquals("homepass1", text(activity, R.id.newwifi1_psw));
    }

    @Test
    public void scanListsNetworksWithBarsAndThePickFillsTheForm() {
        // The middle network has an empty SSID; the list holds 2 rows, so it is left out. At a
        // signal of 0.5 the Office row shows the percent_20 icon.
        wifi("HomeNet", "HomeNet", "[WPA2-PSK-CCMP]", "", "[ESS]", "Office", "[WPA2-PSK-CCMP]");
        savedPasswords("Office", "office123");
        ShadowWifiManager.setSignalLevelInPercent(0.5f);
        NewWifi1Activity activity = start();
        activity.findViewById(R.id.newwifi1_search).performClick();
        // The scan runs in the background, so the test waits for its dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Wi-Fi list", ((TextView) dialog.findViewById(R.id.popup_aim)).getText().toString());
        ListView list = dialog.findViewById(R.id.main_zhenlv_lv);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Office", ((TextView) row.findViewById(R.id.wifi_item_name)).getText().toString());
        assertEquals(R.mipmap.percent_20,
                shadowOf(((ImageView) row.findViewById(R.id.wifi_item_iv)).getBackground()).getCreatedFromResId());

        // Picking Office closes the dialog and fills its saved password.
        list.performItemClick(row, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals("Office", text(activity, R.id.newwifi1_ssid));
        assertEquals("office123", text(activity, R.id.newwifi1_psw));
    }

    @Test
    public void passwordEyeHelpPopupAndDhcpDialog() {
        NewWifi1Activity activity = start();
        EditText psw = activity.findViewById(R.id.newwifi1_psw);
        // Each click of the eye switches between showing and hiding the password.
        activity.findViewById(R.id.newwifi1_eye).performClick();
        assertTrue(psw.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        activity.findViewById(R.id.newwifi1_eye).performClick();
        assertTrue(psw.getTransformationMethod() instanceof PasswordTransformationMethod);

        // The help button opens mShowFind, whose first child shows the help text.
        activity.findViewById(R.id.newwifi1_help).performClick();
        assertTrue(Popup4PortraitUtil.mShowFind.isShowing());
        assertEquals(activity.getString(R.string.string_new_wifi_help11),
                ((TextView) ((ViewGroup) Popup4PortraitUtil.mShowFind.getContentView()).getChildAt(0)).getText().toString());

        CheckBox dhcp = activity.findViewById(R.id.newwifi1_dhcp);
        View ipLayout = activity.findViewById(R.id.newwifi1_ip_ly);
        // Clicking the DHCP box opens a dialog; the positive button shows the IP fields, the next
        // click hides them without a dialog, and the negative button leaves the box checked and
        // the fields hidden.
        dhcp.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, ipLayout.getVisibility());
        dhcp.performClick();
        assertEquals(View.GONE, ipLayout.getVisibility());
        dhcp.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dhcp.isChecked());
        assertEquals(View.GONE, ipLayout.getVisibility());
    }

    @Test
    public void nextSavesThePasswordAndOpensStepTwoAndBackOpensLogin() {
        wifi("HomeNet", "HomeNet", "[WPA2-PSK-CCMP]");
        NewWifi1Activity activity = start();
        // The SSID is trimmed but the password keeps its trailing space, in the extra and in the
        // saved map.
        fill(activity, " HomeNet ", "newpass12 ");
        Intent next = nextAfterNext(activity);
        assertEquals(NewWifi2Activity.class.getName(), next.getComponent().getClassName());
        assertEquals("HomeNet", next.getStringExtra("ssid"));
        assertEquals("newpass12 ", next.getStringExtra("psw"));
        // The WPA2 network gives type 6; the form also closes, and the password is saved under the
        // trimmed SSID.
        assertEquals(6, next.getIntExtra("type", -1));
        assertTrue(activity.isFinishing());
        assertEquals(Collections.singletonMap("HomeNet", "newpass12 "), SharedPreferencesUtil.getMapData("wifi3"));

        activity = start();
        // Back opens LoginActivity with FromMain set and finishes this step.
        activity.findViewById(R.id.newwifi1_back).performClick();
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("FromMain", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(shadows = ShadowPcmAudioTrack.class)
    public void theSpokenHintReachesTheAudioTrack() {
        // WRITTEN is static, so it is cleared to count only this test's samples.
        ShadowPcmAudioTrack.WRITTEN.clear();
        NewWifi1Activity activity = start();
        String hint = activity.getString(R.string.string_new_wifi_help1);
        // Runs the delayed speech request, then waits until the track has received as many samples
        // as VoiceServer counted for the hint.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor(() -> VoiceServer.SPOKEN.containsKey(hint)
                && ShadowPcmAudioTrack.WRITTEN.size() == VoiceServer.SPOKEN.get(hint));
        // More than 16000 samples, of which over 1000 exceed amplitude 1000, so the audio written
        // is not silence.
        assertTrue(VoiceServer.SPOKEN.get(hint) > 16000);
        int loud = 0;
        for (short sample : new ArrayList<>(ShadowPcmAudioTrack.WRITTEN)) {
            loud += Math.abs(sample) > 1000 ? 1 : 0;
        }
        assertTrue(loud > 1000);
    }

    @Test
    public void nextNeedsAnSsidAndAPasswordOfEightOrNone() {
        NewWifi1Activity activity = start();
        // A name of only spaces counts as empty.
        fill(activity, "  ", "password1");
        assertNull(nextAfterNext(activity));
        assertEquals("Please enter the Wi-Fi name", ShadowToast.getTextOfLatestToast());
        // " 12345 " is 7 characters with its spaces, under the 8 required.
        fill(activity, "HomeNet", " 12345 ");
        assertNull(nextAfterNext(activity));
        assertEquals("The Wi-Fi password must be at least 8 characters", ShadowToast.getTextOfLatestToast());
        // An empty password passes and is sent as "".
        fill(activity, "HomeNet", "");
        assertEquals("", nextAfterNext(activity).getStringExtra("psw"));
    }

    @Test
    public void wpaAndWepGiveTypeSixAndOpenGivesZero() {
        // Each case sees the same three networks while connected to a different one; WPA and WEP
        // give type 6, open gives 0. network[0] names the failing case in the message.
        String[][] cases = {{"Wpa", "[WPA-PSK-TKIP]", "6"}, {"Wep", "[WEP][ESS]", "6"}, {"Open", "[ESS]", "0"}};
        for (String[] network : cases) {
            wifi(network[0], "Wpa", "[WPA-PSK-TKIP]", "Wep", "[WEP][ESS]", "Open", "[ESS]");
            NewWifi1Activity activity = start();
            fill(activity, network[0], "password1");
            assertEquals(network[0], Integer.parseInt(network[2]), nextAfterNext(activity).getIntExtra("type", -1));
        }
    }

    @Test
    public void aTypedNetworkGetsItsOwnCipherType() {
        // The typed Cafe network is open while the connection is WPA2; type 0 shows the type comes
        // from the typed SSID's scan entry.
        wifi("HomeNet", "HomeNet", "[WPA2-PSK-CCMP]", "Cafe", "[ESS]");
        NewWifi1Activity activity = start();
        fill(activity, "Cafe", "");
        assertEquals(0, nextAfterNext(activity).getIntExtra("type", -1));
    }

    @Test
    public void aSearchWithWifiOffLeavesTheSearchButtonWorking() {
        WifiManager manager = (WifiManager) CloudEyeAPP.getInstance().getSystemService(Context.WIFI_SERVICE);
        // With the scan failing, the test keeps the task it started, because a later click may
        // replace the field, and waits for it to finish.
        shadowOf(manager).setStartScanSucceeds(false);
        NewWifi1Activity activity = start();
        activity.findViewById(R.id.newwifi1_search).performClick();
        AsyncTask<?, ?, ?> scan = activity.mWorkAsyncTask;
        waitFor(() -> scan.getStatus() == AsyncTask.Status.FINISHED);

        shadowOf(manager).setStartScanSucceeds(true);
        // Once scanning works, a second click must still open the dialog, so the failed scan left
        // the button usable.
        wifi(null, "HomeNet", "[WPA2-PSK-CCMP]");
        activity.findViewById(R.id.newwifi1_search).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
    }
}
