/*
 * Robolectric tests drive MailLoginActivity through its form, checkboxes, popups and buttons. They
 * check the resulting toasts, the started intents, the "cloudeye" SharedPreferences and static
 * state in CloudEyeAPP and Popup4PortraitUtil. Every test opens the screen through start(), which
 * keeps the controller so tearDown can destroy it. setUp registers one known account and empties
 * the shared login map, so each test begins from the same server and app state. Checks that depend
 * on a server reply poll with waitFor, because the reply arrives on another thread. Tests that
 * stop servers or swap static fields put them back in finally blocks.
 */
package com.ml.cloudeye.activity;

import static com.ml.cloudeye.CloudEyeTestRunner.addDevice;
import static com.ml.cloudeye.CloudEyeTestRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;

import com.google.gson.JsonArray;
import com.ml.cloudeye.CloudEyeTestRunner;
import com.ml.cloudeye.LoginActivity;
import com.ml.cloudeye.R;
import com.ml.cloudeye.activity2.MainActivity2;
import com.ml.cloudeye.application.CloudEyeAPP;
import com.ml.cloudeye.utils.AppUtil;
import com.ml.cloudeye.utils.Popup4PortraitUtil;
import com.p2p.cloudclientsdk.CloudEyeAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;

import standin.StandInServers;

@RunWith(CloudEyeTestRunner.class)
public class MailLoginActivityTest {
    private static final String B64_SECRET = "c2VjcmV0MQ=="; // "secret1"
    /**
     * Set by start() and overwritten on each restart, so tearDown only destroys the last
     * controller; stays null if a test never calls start().
     */
    private ActivityController<MailLoginActivity> controller;
    private MailLoginActivity activity;

    @Before
    public void setUp() {
        // Registers the account that the successful logins at 91 and 130 use; USERS keys are
        // "mail:" plus the address and hold the encoded password.
        StandInServers.USERS.put("mail:ann@example.com", B64_SECRET);
        // mLoginMap is static and outlives a test, so without this a previous local login would
        // inflate the size checked at 231.
        CloudEyeAPP.mLoginMap.clear();
    }

    @After
    public void tearDown() {
        // Tests that restart the screen destroy the earlier controllers themselves before calling
        // start() again.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Opens the same preference file the activity writes, so assertions see exactly what it saved.
     */
    private SharedPreferences prefs() {
        return CloudEyeAPP.getInstance().getSharedPreferences("cloudeye", Context.MODE_PRIVATE);
    }

    private MailLoginActivity start() {
        // setup() runs create, start, resume and makes the window visible, so the views can be
        // found and clicked.
        controller = Robolectric.buildActivity(MailLoginActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /**
     * Local checks run inside the click, so their toast can be read at once; server answers come
     * later and need waitFor.
     */
    private void login(String email, String password) {
        ((EditText) activity.findViewById(R.id.mail_login_user)).setText(email);
        ((EditText) activity.findViewById(R.id.mail_login_psw)).setText(password);
        activity.findViewById(R.id.mail_login_login).performClick();
    }

    private Intent nextActivity() {
        // Robolectric removes the intent it returns, so a second call for the same launch gives
        // null.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void mailLoginOpensMainScreenAndSavesAccount() {
        start();
        login("ann@example.com", "secret1");
        // The activity only finishes once the server has answered, so the test polls for that
        // before reading toast and prefs.
        waitFor(() -> activity.isFinishing());
        assertEquals("Login succeeded", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity2.class.getName(), nextActivity().getComponent().getClassName());
        // The login saves both the address and the typed plain password.
        assertEquals("ann@example.com", prefs().getString("email", ""));
        assertEquals("secret1", prefs().getString("password", ""));
    }

    @Test
    public void anotherAccountWipesTheOldOnesData() {
        // commit() writes synchronously, so the old account's keys are stored before the activity
        // reads them in start().
        prefs().edit().putString("email", "old@example.com").putString("phone", "123")
                .putString("rem_psw", "1").commit();
        start();
        // A stored device record; logging in as another account must leave the device table empty
        // (count 0 at 110).
        addDevice("CE1000001ABCD", 4);
        login("ann@example.com", "secret1");
        waitFor(() -> activity.isFinishing());
        assertFalse(prefs().contains("phone"));
        assertFalse(prefs().contains("rem_psw"));
        assertEquals("ann@example.com", prefs().getString("email", ""));
        assertEquals(0, CloudEyeAPP.getDeviceDB().getDeviceRecordCount());
    }

    @Test
    public void checksRunInOrderAndServerCodesReachTheToast() throws IOException {
        start();
        // Both fields are empty but the password message wins, showing that the password is
        // checked before the email.
        login("", "");
        assertEquals("Password cannot be empty", ShadowToast.getTextOfLatestToast());
        login("", "secret1");
        assertEquals("Email cannot be empty", ShadowToast.getTextOfLatestToast());
        // Without an "@" the address fails the format check; no request is sent.
        login("ann.example.com", "secret1");
        assertEquals("Please enter a valid email address", ShadowToast.getTextOfLatestToast());

        // The server answers with codes that phoneResultToast turns into these texts, as the next
        // test checks code by code.
        login("ann@example.com", "wrong!!");
        waitFor(() -> "Wrong password".equals(ShadowToast.getTextOfLatestToast()));
        login("nobody@example.com", "secret1");
        waitFor(() -> "The account does not exist".equals(ShadowToast.getTextOfLatestToast()));

        // With the account server stopped the request fails outright; the finally restarts the
        // servers so later tests still have them if an assertion fails.
        StandInServers.stopAccounts();
        try {
            login("ann@example.com", "secret1");
            waitFor(() -> "Network request failed, please try again".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            StandInServers.start();
        }
        // None of the failed attempts may close the login screen.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void phoneResultToastNamesEveryCode() {
        String[] expected = {"The account does not exist", "Wrong password", "Wrong security code",
                "The account is already registered", "The request is incomplete"};
        // Codes 1 to 5 map to expected[code - 1]; for example code 3 reads expected[2], "Wrong
        // security code".
        for (int code = 1; code <= 5; code++) {
            AppUtil.phoneResultToast(code);
            assertEquals(expected[code - 1], ShadowToast.getTextOfLatestToast());
        }
        // Code 135 has its own text, while an unlisted code such as 77 gets the generic message
        // with the number appended.
        AppUtil.phoneResultToast(135);
        assertEquals("Network request failed, please try again", ShadowToast.getTextOfLatestToast());
        AppUtil.phoneResultToast(77);
        assertEquals("Request failed, code 77", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rememberedAccountFillsTheFormOnNextStart() {
        start();
        CheckBox remember = activity.findViewById(R.id.mail_login_rempsw);
        CheckBox auto = activity.findViewById(R.id.mail_login_zidong);
        // Checking auto-login also checks remember-password, and both flags are stored as "1".
        auto.setChecked(true);
        assertTrue(remember.isChecked());
        assertEquals("1", prefs().getString("self_login", ""));
        assertEquals("1", prefs().getString("rem_psw", ""));
        // Writes the credentials a real login would have saved, so the restart can fill the form
        // from them.
        prefs().edit().putString("email", "ann@example.com").putString("password", "secret1").commit();
        controller.pause().stop().destroy();

        start();
        assertTrue(((CheckBox) activity.findViewById(R.id.mail_login_zidong)).isChecked());
        assertEquals("ann@example.com", ((EditText) activity.findViewById(R.id.mail_login_user)).getText().toString());
        assertEquals("secret1", ((EditText) activity.findViewById(R.id.mail_login_psw)).getText().toString());

        ((CheckBox) activity.findViewById(R.id.mail_login_zidong)).setChecked(false);
        controller.pause().stop().destroy();
        start();
        assertFalse(((CheckBox) activity.findViewById(R.id.mail_login_rempsw)).isChecked());
        assertEquals("", ((EditText) activity.findViewById(R.id.mail_login_psw)).getText().toString());
    }

    @Test
    public void typingAtOffersMailSuffixes() {
        start();
        EditText user = activity.findViewById(R.id.mail_login_user);
        user.setText("ann@");
        assertTrue(Popup4PortraitUtil.mMailWindow.isShowing());
        ListView list = Popup4PortraitUtil.mMailWindow.getContentView().findViewById(R.id.pup_list_lv);
        list.performItemClick(null, 0, 0);
        // Runs work posted by the item click before the field and window are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ann@gmail.com", user.getText().toString());
        assertFalse(Popup4PortraitUtil.mMailWindow.isShowing());

        // A second "@" closes the list it opened.
        user.setText("ivo@");
        // Keeps the window that opened, because the static field may be replaced; both the kept
        // window and the current one must be closed.
        PopupWindow shown = Popup4PortraitUtil.mMailWindow;
        assertTrue(shown.isShowing());
        user.setText("ivo@@");
        assertFalse(shown.isShowing());
        assertFalse(Popup4PortraitUtil.mMailWindow.isShowing());
    }

    @Test
    public void phoneChoiceOpensPhoneLoginAndMailIsChosenOnReturn() {
        start();
        RadioButton phone = activity.findViewById(R.id.mail_login_phone);
        // The phone choice starts PhoneLoginActivity but keeps this screen; after pause and resume
        // the mail choice is selected again.
        phone.performClick();
        assertEquals(PhoneLoginActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertFalse(activity.isFinishing());
        controller.pause().resume();
        assertTrue(((RadioButton) activity.findViewById(R.id.mail_login_mail)).isChecked());
        assertFalse(phone.isChecked());
    }

    @Test
    public void privacyShowsOnFirstStartUntilAgreed() {
        start();
        // The privacy popup appears after a delay, so 1000 ms of main-looper time is run first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(Popup4PortraitUtil.mShowPrivacy2.isShowing());
        // Agreeing stores privacy_show = "1" and closes the popup.
        Popup4PortraitUtil.mShowPrivacy2.getContentView().findViewById(R.id.pup_privacy_agree).performClick();
        assertEquals("1", prefs().getString("privacy_show", ""));
        assertFalse(Popup4PortraitUtil.mShowPrivacy2.isShowing());
        controller.pause().stop().destroy();

        // Clearing the static field lets assertNull at 222 prove that the second start created no
        // popup, instead of finding the old one.
        Popup4PortraitUtil.mShowPrivacy2 = null;
        start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertNull(Popup4PortraitUtil.mShowPrivacy2);
    }

    @Test
    public void localLoginWithRecordsFillsLoginMap() {
        start();
        // Two stored device records; the local login must put one entry per record into mLoginMap,
        // keyed by UID.
        addDevice("CE1000001ABCD", 4);
        addDevice("CE1000002EFGH", 1);
        activity.findViewById(R.id.mail_login_local_rl).performClick();
        assertEquals(2, CloudEyeAPP.mLoginMap.size());
        assertEquals(0, CloudEyeAPP.mLoginMap.get("CE1000002EFGH").getHandle());
        assertEquals(MainActivity2.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void localLoginWithoutRecordsOpensDeviceLogin() {
        start();
        // With no stored records the local entry opens the device login screen instead of the main
        // screen.
        activity.findViewById(R.id.mail_login_local_rl).performClick();
        assertEquals(LoginActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    /**
     * Sets the active network to a connected Wi-Fi or mobile connection, which the LAN search
     * checks before it searches.
     */
    private void setWifi(boolean wifi) {
        ConnectivityManager cm = (ConnectivityManager) CloudEyeAPP.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true,
                NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    @Test
    public void lanSearchListsDevicesAndOpensDeviceLogin() {
        setWifi(true);
        start();
        activity.findViewById(R.id.mail_login_direct).performClick();
        // The search reply arrives asynchronously, so the test waits until the search popup exists
        // and its list holds both devices.
        waitFor(() -> Popup4PortraitUtil.mSerarchWindow != null && ((ListView) Popup4PortraitUtil.mSerarchWindow
                .getContentView().findViewById(R.id.pup_list_lv)).getAdapter().getCount() == 2);
        ListView list = Popup4PortraitUtil.mSerarchWindow.getContentView().findViewById(R.id.pup_list_lv);
        assertEquals("CE1000002EFGH", list.getAdapter().getItem(1));
        // Picking row 1 opens LoginActivity with that device's ip, port, uid and devname taken
        // from the search reply.
        list.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = nextActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("127.0.0.1", intent.getStringExtra("ip"));
        assertEquals("34568", intent.getStringExtra("port"));
        assertEquals("CE1000002EFGH", intent.getStringExtra("uid"));
        assertEquals("DeviceName1", intent.getStringExtra("devname"));
    }

    @Test
    public void lanSearchNeedsWifiAndReportsNoDevice() {
        setWifi(false);
        start();
        activity.findViewById(R.id.mail_login_direct).performClick();
        // On a mobile connection the search stops with a toast and does not search.
        assertEquals("Please turn on Wi-Fi first", ShadowToast.getTextOfLatestToast());

        setWifi(true);
        // Saves the device list that CloudEyeAPI returns, then replaces the private static
        // sDevices with an empty array so the search finds nothing; finally restores it for later
        // tests.
        JsonArray devices = CloudEyeAPI.devices();
        ReflectionHelpers.setStaticField(CloudEyeAPI.class, "sDevices", new JsonArray());
        try {
            activity.findViewById(R.id.mail_login_direct).performClick();
            // Runs 3 s of main-looper time so the search's posted callbacks finish before the
            // toast is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
            assertEquals("No device found", ShadowToast.getTextOfLatestToast());
        } finally {
            ReflectionHelpers.setStaticField(CloudEyeAPI.class, "sDevices", devices);
        }
    }
}
