/*
 * Tests the phone-number login, registration and password-reset screens, plus the permission check
 * that starts the SDK. Account data lives in StandInServers: USERS is keyed "phone:" plus the ISO
 * code plus the number, and CODES holds verification codes keyed by purpose. Tests pick a country
 * through a real CountryPageActivity, type into fields and click. They then read the latest toast,
 * the "cloudeye" shared preferences and the server maps. Server-down tests call stopAccounts and
 * restart the servers in a finally block, so a failed assertion cannot leave later tests without
 * them.
 */
package com.ml.cloudeye.activity;

import static com.ml.cloudeye.CloudEyeTestRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ml.cloudeye.CloudEyeTestRunner;
import com.ml.cloudeye.R;
import com.ml.cloudeye.activity2.MainActivity2;
import com.ml.cloudeye.application.CloudEyeAPP;
import com.ml.cloudeye.country.CountryPageActivity;
import com.ml.cloudeye.utils.Popup4PortraitUtil;
import com.tbruyelle.rxpermissions.RxPermissions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.StandInServers;

@RunWith(CloudEyeTestRunner.class)
public class PhoneAccountTest {
    /**
     * These are the permissions the login screen asks for. The array is granted in one test and
     * used as the answer list in another.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_NOTIFICATION_POLICY,
            Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION};

    @Before
    public void setUp() {
        // Both SDK flags are static on CloudEyeAPP, so they are cleared before each test to
        // observe whether this test's login screen sets them.
        CloudEyeAPP.mCloudClientInitFlag = false;
        CloudEyeAPP.mVideoRecordInitFlag = false;
    }

    private static SharedPreferences prefs() {
        // This is the same preferences file the app writes its remembered login and privacy answer
        // to.
        return CloudEyeAPP.getInstance().getSharedPreferences("cloudeye", Context.MODE_PRIVATE);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Picks a country in CountryPageActivity and hands the result back, as the host does. */
    private static void pickCountry(Activity activity, int countryId, int position) {
        // Clicking the country field starts CountryPageActivity for a result. The captured intent
        // is then used to build that page for real.
        activity.findViewById(countryId).performClick();
        Intent request = shadowOf(activity).getNextStartedActivity();
        CountryPageActivity page = Robolectric.buildActivity(CountryPageActivity.class, request).setup().get();
        // The country list is read as the first child of the page's content view.
        ListView list = (ListView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(null, position, position);
        assertTrue(page.isFinishing());
        // The page's result code and intent are fed back to the calling activity, as the framework
        // would on return. Position 1 yields "United States +1" and the US code; position 3 yields
        // the DE code used in the register test.
        shadowOf(activity).receiveResult(request, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
    }

    @Test
    public void grantedPermissionsStartTheSdkOnce() {
        // All permissions are granted before the activity is built, so startup finds nothing to
        // request and goes straight to starting the SDK.
        shadowOf(CloudEyeAPP.getInstance()).grantPermissions(PERMISSIONS);
        Robolectric.buildActivity(PhoneLoginActivity.class).setup();
        assertTrue(CloudEyeAPP.mCloudClientInitFlag);
        assertTrue(CloudEyeAPP.mVideoRecordInitFlag);
    }

    @Test
    public void deniedPermissionsToastAndLeaveTheSdk() {
        PhoneLoginActivity activity = Robolectric.buildActivity(PhoneLoginActivity.class).setup().get();
        // RxPermissions requests through a headless fragment tagged "RxPermissions", so its result
        // callback can be invoked directly.
        RxPermissions.RequestFragment fragment = (RxPermissions.RequestFragment) activity.getFragmentManager()
                .findFragmentByTag("RxPermissions");
        // A new int array is all zeros, which equals PERMISSION_GRANTED, so only the first
        // permission is denied. One denial is enough to produce the toast and keep the SDK
        // stopped.
        int[] results = new int[PERMISSIONS.length];
        results[0] = PackageManager.PERMISSION_DENIED;
        fragment.onRequestPermissionsResult(42, PERMISSIONS, results);
        assertEquals("Please grant the permissions to use the app", toast());
        assertFalse(CloudEyeAPP.mCloudClientInitFlag);
    }

    @Test
    public void phoneLoginWithPickedCountry() {
        // The key uses the US code, which matches the country picked at position 1 below.
        StandInServers.USERS.put("phone:US2125550100", "cGhvbmVwdzE="); // "phonepw1"
        PhoneLoginActivity activity = Robolectric.buildActivity(PhoneLoginActivity.class).setup().get();
        // The main looper is advanced 50 ms so the privacy popup is showing before it is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertTrue(Popup4PortraitUtil.mShowPrivacy.isShowing());
        Popup4PortraitUtil.mShowPrivacy.getContentView().findViewById(R.id.pup_privacy_agree).performClick();

        pickCountry(activity, R.id.phone_login_country, 1);
        assertEquals("United States +1", ((TextView) activity.findViewById(R.id.phone_login_iso)).getText().toString());
        type(activity, R.id.phone_login_phone, "2125550100");
        type(activity, R.id.phone_login_psw, "phonepw1");
        activity.findViewById(R.id.phone_login_login).performClick();
        // Agreeing in the popup is not enough; login is refused until the mail_rgs_checkbox box is
        // also checked.
        assertEquals("Please agree to the Privacy Policy first", toast());
        ((CheckBox) activity.findViewById(R.id.mail_rgs_checkbox)).setChecked(true);
        activity.findViewById(R.id.phone_login_login).performClick();
        // The login answer arrives asynchronously, so the test waits for the activity to finish
        // before reading the toast.
        waitFor(activity::isFinishing);
        assertEquals("Login succeeded", toast());
        assertEquals(MainActivity2.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // After a successful login, the ISO code and phone number are remembered, but no
        // "password" key is written.
        assertEquals("US", prefs().getString("isocode", ""));
        assertEquals("2125550100", prefs().getString("phone", ""));
        assertFalse(prefs().contains("password"));
    }

    @Test
    public void phoneLoginChecksAndWrongPassword() {
        StandInServers.USERS.put("phone:CN13800138000", "cGhvbmVwdzE=");
        // Unlike phoneLoginWithPickedCountry, this test stores privacy_agree as "1" up front
        // instead of agreeing through the popup.
        prefs().edit().putString("privacy_agree", "1").commit();
        PhoneLoginActivity activity = Robolectric.buildActivity(PhoneLoginActivity.class).setup().get();
        // The empty-phone and empty-password checks run locally and in that order, one toast per
        // click. Only the wrong-password answer needs waiting for.
        activity.findViewById(R.id.phone_login_login).performClick();
        assertEquals("Phone number cannot be empty", toast());
        type(activity, R.id.phone_login_phone, "13800138000");
        activity.findViewById(R.id.phone_login_login).performClick();
        assertEquals("Password cannot be empty", toast());
        type(activity, R.id.phone_login_psw, "nope");
        activity.findViewById(R.id.phone_login_login).performClick();
        waitFor(() -> "Wrong password".equals(toast()));
    }

    @Test
    public void phoneLoginWithTheServerDownSaysSo() throws Exception {
        prefs().edit().putString("privacy_agree", "1").commit();
        PhoneLoginActivity activity = Robolectric.buildActivity(PhoneLoginActivity.class).setup().get();
        type(activity, R.id.phone_login_phone, "13800138000");
        type(activity, R.id.phone_login_psw, "phonepw1");
        // The account service is stopped only after the form is filled. The finally block restarts
        // it even if the wait times out.
        StandInServers.stopAccounts();
        try {
            activity.findViewById(R.id.phone_login_login).performClick();
            waitFor(() -> "Network request failed, please try again".equals(toast()));
        } finally {
            StandInServers.start();
        }
        // A failed request leaves the login screen open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void phoneRegisterThenReset() {
        PhoneUserRegisterActivity register = Robolectric.buildActivity(PhoneUserRegisterActivity.class).setup().get();
        pickCountry(register, R.id.phone_rgs_country, 3);
        type(register, R.id.phone_rgs_phone, "1701234567");
        register.findViewById(R.id.phone_rgs_getyzm).performClick();
        // A successful code request stores the code in CODES under "reg:phone:DE1701234567", which
        // is read back below as if the user had received it.
        waitFor(() -> "Get code succeeded".equals(toast()));
        type(register, R.id.phone_rgs_psw, "abc");
        type(register, R.id.phone_rgs_qrpsw, "abc");
        type(register, R.id.phone_rgs_yzm, StandInServers.CODES.get("reg:phone:DE1701234567"));
        register.findViewById(R.id.phone_rgs_rgs).performClick();
        // "abc" is refused locally by the 6-to-16 character rule before anything is sent.
        assertEquals("The password must be 6 to 16 characters", toast());
        type(register, R.id.phone_rgs_psw, "first123");
        type(register, R.id.phone_rgs_qrpsw, "first123");
        register.findViewById(R.id.phone_rgs_rgs).performClick();
        waitFor(register::isFinishing);
        assertEquals("Registration succeeded", toast());
        // The account's stored value is checked here so that the reset below can be seen to
        // replace it.
        assertEquals("Zmlyc3QxMjM=", StandInServers.USERS.get("phone:DE1701234567"));

        PhoneResetPasswordActivity reset = Robolectric.buildActivity(PhoneResetPasswordActivity.class).setup().get();
        pickCountry(reset, R.id.phone_modifypsw_country, 3);
        type(reset, R.id.phone_modifypsw_phone, "1701234567");
        reset.findViewById(R.id.phone_modifypsw_getyzm).performClick();
        // The reset flow is awaited by the appearance of its code under the "reset:" key rather
        // than by a toast.
        waitFor(() -> StandInServers.CODES.containsKey("reset:phone:DE1701234567"));
        type(reset, R.id.phone_modifypsw_psw, "second12");
        type(reset, R.id.phone_modifypsw_qrpsw, "second13");
        reset.findViewById(R.id.phone_modifypsw_next).performClick();
        // The confirmation mismatch is caught locally, even before a code has been typed.
        assertEquals("The passwords do not match", toast());
        type(reset, R.id.phone_modifypsw_qrpsw, "second12");
        type(reset, R.id.phone_modifypsw_yzm, StandInServers.CODES.get("reset:phone:DE1701234567"));
        reset.findViewById(R.id.phone_modifypsw_next).performClick();
        waitFor(reset::isFinishing);
        assertEquals("Password reset succeeded", toast());
        // The reset replaced the value stored under the same account key.
        assertEquals("c2Vjb25kMTI=", StandInServers.USERS.get("phone:DE1701234567"));
    }

    @Test
    public void phoneRegisterWithTheServerDownSaysSo() throws Exception {
        PhoneUserRegisterActivity register = Robolectric.buildActivity(PhoneUserRegisterActivity.class).setup().get();
        type(register, R.id.phone_rgs_phone, "1701234567");
        StandInServers.stopAccounts();
        try {
            register.findViewById(R.id.phone_rgs_getyzm).performClick();
            waitFor(() -> "Network request failed, please try again".equals(toast()));
            // After a failed code request the button reads "Get code" again, so the user can retry
            // at once.
            assertEquals("Get code", ((Button) register.findViewById(R.id.phone_rgs_getyzm)).getText().toString());
            type(register, R.id.phone_rgs_psw, "first123");
            type(register, R.id.phone_rgs_qrpsw, "first123");
            type(register, R.id.phone_rgs_yzm, "123456");
            // The latest toast text already equals the expected failure, so the test waits for the
            // shown-toast count to grow. This proves the register click produced a toast of its
            // own.
            int shown = ShadowToast.shownToastCount();
            register.findViewById(R.id.phone_rgs_rgs).performClick();
            waitFor(() -> ShadowToast.shownToastCount() > shown);
        } finally {
            StandInServers.start();
        }
        // The new toast is again the network failure, and the screen stays open.
        assertEquals("Network request failed, please try again", toast());
        assertFalse(register.isFinishing());
    }

    @Test
    public void phoneResetWithTheServerDownSaysSo() throws Exception {
        PhoneResetPasswordActivity reset = Robolectric.buildActivity(PhoneResetPasswordActivity.class).setup().get();
        type(reset, R.id.phone_modifypsw_phone, "1701234567");
        StandInServers.stopAccounts();
        try {
            reset.findViewById(R.id.phone_modifypsw_getyzm).performClick();
            waitFor(() -> "Network request failed, please try again".equals(toast()));
            // The reset screen likewise resets its code button after a failed request.
            assertEquals("Get code", ((Button) reset.findViewById(R.id.phone_modifypsw_getyzm)).getText().toString());
            type(reset, R.id.phone_modifypsw_psw, "second12");
            type(reset, R.id.phone_modifypsw_qrpsw, "second12");
            type(reset, R.id.phone_modifypsw_yzm, "123456");
            int shown = ShadowToast.shownToastCount();
            reset.findViewById(R.id.phone_modifypsw_next).performClick();
            // As in the register test, a count of shown toasts is used because the latest text
            // would already match.
            waitFor(() -> ShadowToast.shownToastCount() > shown);
        } finally {
            StandInServers.start();
        }
        assertEquals("Network request failed, please try again", toast());
        assertFalse(reset.isFinishing());
    }
}
