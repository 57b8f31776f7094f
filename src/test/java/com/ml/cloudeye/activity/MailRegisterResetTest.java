/*
 * Robolectric tests for MailRegisterActivity and MailResetPasswordActivity. They cover the order
 * of the local checks, the code request with its countdown, and the records that StandInServers
 * keeps. The code the server issues is read back from StandInServers.CODES under "reg:mail:" or
 * "reset:mail:" plus the address, so a test can type the right code or a wrong one. The static
 * helpers type, click and toast shorten the view lookups; any id passed to type must be an
 * EditText or the cast fails.
 */
package com.ml.cloudeye.activity;

import static com.ml.cloudeye.CloudEyeTestRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.ml.cloudeye.CloudEyeTestRunner;
import com.ml.cloudeye.R;
import com.ml.cloudeye.application.CloudEyeAPP;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServers;

@RunWith(CloudEyeTestRunner.class)
public class MailRegisterResetTest {

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Text of the most recent toast in this test; it is compared after each click to see which
     * check stopped it.
     */
    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void registerWithTheMailedCodeThenBackToLogin() {
        MailRegisterActivity activity = Robolectric.buildActivity(MailRegisterActivity.class).setup().get();
        ((CheckBox) activity.findViewById(R.id.mail_rgs_checkbox)).setChecked(true);
        type(activity, R.id.mail_rgs_mail, "bob@example.com");
        click(activity, R.id.mail_rgs_getyzm);
        // The reply arrives later; once the code is sent, the button shows a countdown starting at
        // "90 s".
        waitFor(() -> "Get code succeeded".equals(toast()));
        assertEquals("90 s", ((Button) activity.findViewById(R.id.mail_rgs_getyzm)).getText().toString());

        type(activity, R.id.mail_rgs_psw, "secret22");
        type(activity, R.id.mail_rgs_qrpsw, "secret22");
        // Picks a code that is surely not the one issued: "111111" if the issued code is "000000",
        // otherwise "000000".
        type(activity, R.id.mail_rgs_yzm, "000000".equals(StandInServers.CODES.get("reg:mail:bob@example.com"))
                ? "111111" : "000000");
        click(activity, R.id.mail_rgs_rgs);
        waitFor(() -> "Wrong security code".equals(toast()));

        // The code the server issued for this address, read back from CODES.
        type(activity, R.id.mail_rgs_yzm, StandInServers.CODES.get("reg:mail:bob@example.com"));
        click(activity, R.id.mail_rgs_rgs);
        // A successful registration finishes the screen after the reply, so the test waits for
        // that.
        waitFor(activity::isFinishing);
        assertEquals("Registration succeeded", toast());
        // USERS keeps the password in encoded form, not the typed text.
        assertEquals("c2VjcmV0MjI=", StandInServers.USERS.get("mail:bob@example.com"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MailLoginActivity.class.getName(), next.getComponent().getClassName());
        // Registration hands the new address and password to the login screen as the extras
        // "email" and "password".
        assertEquals("bob@example.com", next.getStringExtra("email"));
        assertEquals("secret22", next.getStringExtra("password"));

        // A fresh screen for the same address: the account now exists, so the code request is
        // refused.
        MailRegisterActivity again = Robolectric.buildActivity(MailRegisterActivity.class).setup().get();
        type(again, R.id.mail_rgs_mail, "bob@example.com");
        click(again, R.id.mail_rgs_getyzm);
        waitFor(() -> "The account is already registered".equals(toast()));
    }

    @Test
    public void registerChecksRunInTheCodesOrder() {
        MailRegisterActivity activity = Robolectric.buildActivity(MailRegisterActivity.class).setup().get();
        // Each click stops at the first rule not met; the steps fix one rule at a time: agreement,
        // empty email, email format, empty password, empty confirmation, mismatch, empty code,
        // length.
        click(activity, R.id.mail_rgs_rgs);
        assertEquals("Please agree to the Privacy Policy first", toast());
        ((CheckBox) activity.findViewById(R.id.mail_rgs_checkbox)).setChecked(true);
        // Checking the box also stores privacy_agree = "1".
        assertEquals("1", CloudEyeAPP.getInstance().getSharedPreferences("cloudeye", Context.MODE_PRIVATE)
                .getString("privacy_agree", ""));
        click(activity, R.id.mail_rgs_rgs);
        assertEquals("Email cannot be empty", toast());
        type(activity, R.id.mail_rgs_mail, "bob");
        click(activity, R.id.mail_rgs_rgs);
        assertEquals("Please enter a valid email address", toast());
        type(activity, R.id.mail_rgs_mail, "bob@example.com");
        click(activity, R.id.mail_rgs_rgs);
        assertEquals("Password cannot be empty", toast());
        type(activity, R.id.mail_rgs_psw, "abc");
        // The next expected toast has the same text as the last one, so clearing it proves a new
        // toast was shown.
        ShadowToast.reset();
        click(activity, R.id.mail_rgs_rgs);
        // An empty confirmation field gives the same empty-password message.
        assertEquals("Password cannot be empty", toast());
        type(activity, R.id.mail_rgs_qrpsw, "abd");
        click(activity, R.id.mail_rgs_rgs);
        assertEquals("The passwords do not match", toast());
        type(activity, R.id.mail_rgs_qrpsw, "abc");
        click(activity, R.id.mail_rgs_rgs);
        assertEquals("Security code cannot be empty", toast());
        type(activity, R.id.mail_rgs_yzm, "123456");
        click(activity, R.id.mail_rgs_rgs);
        // "abc" has 3 characters; the 6 to 16 rule is checked only after every other rule passes.
        assertEquals("The password must be 6 to 16 characters", toast());
    }

    @Test
    public void resetWithTheMailedCodeSavesTheNewPassword() {
        // Creates the account whose password is reset, holding an encoded old password.
        StandInServers.USERS.put("mail:cy@example.com", "b2xkcGFzcw==");
        MailResetPasswordActivity activity = Robolectric.buildActivity(MailResetPasswordActivity.class).setup().get();
        // An empty address is refused before any request is sent.
        click(activity, R.id.mail_modifypsw_getyzm);
        assertEquals("Email cannot be empty", toast());
        type(activity, R.id.mail_modifypsw_mail, "cy@example.com");
        click(activity, R.id.mail_modifypsw_getyzm);
        waitFor(() -> "Get code succeeded".equals(toast()));

        type(activity, R.id.mail_modifypsw_psw, "newpass1");
        type(activity, R.id.mail_modifypsw_qrpsw, "newpass1");
        type(activity, R.id.mail_modifypsw_yzm, StandInServers.CODES.get("reset:mail:cy@example.com"));
        click(activity, R.id.mail_modifypsw_next);
        // The reset finishes the screen after the reply, so the test waits for that first.
        waitFor(activity::isFinishing);
        assertEquals("Password reset succeeded", toast());
        // The server now holds the new password, the app stores it as plain text under "password",
        // and the used code is gone from CODES.
        assertEquals("bmV3cGFzczE=", StandInServers.USERS.get("mail:cy@example.com"));
        assertEquals("newpass1", CloudEyeAPP.getInstance().getSharedPreferences("cloudeye", Context.MODE_PRIVATE)
                .getString("password", ""));
        assertNull(StandInServers.CODES.get("reset:mail:cy@example.com"));
    }

    @Test
    public void codeRequestForUnknownAccountAndServerDown() throws Exception {
        MailResetPasswordActivity activity = Robolectric.buildActivity(MailResetPasswordActivity.class).setup().get();
        type(activity, R.id.mail_modifypsw_mail, "nobody@example.com");
        click(activity, R.id.mail_modifypsw_getyzm);
        // A code request for an address with no account is refused by the server.
        waitFor(() -> "The account does not exist".equals(toast()));

        // Stopping the account server makes the request fail; the finally restarts the servers
        // even if the wait fails.
        StandInServers.stopAccounts();
        try {
            click(activity, R.id.mail_modifypsw_getyzm);
            waitFor(() -> "Network request failed, please try again".equals(toast()));
        } finally {
            StandInServers.start();
        }
        Button getCode = activity.findViewById(R.id.mail_modifypsw_getyzm);
        // After the failure the button shows "Get code" again rather than a countdown.
        assertEquals("Get code", getCode.getText().toString());
        assertFalse(activity.isFinishing());
    }
}
