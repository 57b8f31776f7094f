/*
 * Runs the phone-number login screen and sends the country code, phone number and Base64-encoded
 * password as JSON to the account service. onCreate runs init, which wires the views, restores the
 * privacy checkbox from shared preferences, may pop up the privacy notice, and asks for runtime
 * permissions before initialising the two SDKs once each. onClick validates the form and posts the
 * login. The HTTP callback turns the result code into a message for PhoneLoginHandler, which on
 * success saves the login details, opens MainActivity2 and closes this screen. The country picker
 * returns through onActivityResult and replaces mISOCode, which the login request reads.
 */
package com.ml.cloudeye.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ml.cloudeye.BaseActivity;
import com.ml.cloudeye.R;
import com.ml.cloudeye.activity2.MainActivity2;
import com.ml.cloudeye.application.CloudEyeAPP;
import com.ml.cloudeye.country.CountryPageActivity;
import com.ml.cloudeye.model.PhoneResult;
import com.ml.cloudeye.utils.AppUtil;
import com.ml.cloudeye.utils.Popup4PortraitUtil;
import com.ml.cloudeye.utils.SharedPreferencesUtil;
import com.p2p.cloudclientsdk.CloudEyeAPI;
import com.p2p.cloudclientsdk.VideoRecordAPI;
import com.tbruyelle.rxpermissions.RxPermissions;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Response;

import rx.functions.Action1;

public class PhoneLoginActivity extends BaseActivity implements View.OnClickListener{

    LinearLayout mISOLayout;
    RelativeLayout mLoginLayout;
    TextView mISOTextView;
    TextView mPhoneTextView;
    TextView mPassWordTextView;
    TextView mRegistTextView;
    TextView mModifyPSWTextView;

    /**
     * ISO country code sent as "isocode"; it starts as "CN" and is replaced only when
     * CountryPageActivity returns a result for request 11004.
     */
    String mISOCode = "CN";

    Gson mGson = new Gson();
    /**
     * Created while the activity is instantiated on the main thread, so the no-argument Handler
     * constructor binds it to the main looper; the network callbacks send their messages here to
     * get back onto that thread.
     */
    PhoneLoginHandler mPhoneLoginHandler = new PhoneLoginHandler(this);

    TextView mPrivacyTextView;
    CheckBox mPrivacyCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_phone_login);

        // Called from onCreate on the UI thread, runOnUiThread runs init at once, so all views and
        // listeners are set before onCreate returns.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                init();
            }
        });
    }

    public void init(){
        // The runnable reads mPrivacyTextView, which is assigned further down; posting it with a
        // 50 ms delay makes it run only after init has finished on this thread. The notice pops up
        // while "privacy_show" is empty or "0"; if a popup is already showing, it is dismissed
        // instead.
        mPhoneLoginHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String privacyagreeflag = (String) SharedPreferencesUtil.get(CloudEyeAPP.getInstance(), "privacy_show", "");
                if (TextUtils.isEmpty(privacyagreeflag) || privacyagreeflag.equals("0")) {
                    Popup4PortraitUtil.initShowPrivacyWindow(PhoneLoginActivity.this);
                    if (!Popup4PortraitUtil.mShowPrivacy.isShowing()) {
                        Popup4PortraitUtil.showPrivacyWindow(mPrivacyTextView);
                    } else {
                        Popup4PortraitUtil.mShowPrivacy.dismiss();
                    }
                }
            }
        }, 50);

        mPrivacyTextView = (TextView) findViewById(R.id.mail_rgs_privacy);
        String agreeText = getString(R.string.mail_login_agree);
        String privacyText = getString(R.string.mail_login_privacy);
        // The clickable span runs from agreeText.length() to the end, covering the joining space
        // and the privacy text: with a 5-character agree text and a 7-character privacy text the
        // string is 13 long and the span is [5, 13).
        SpannableString spannable = new SpannableString(agreeText + " "+ privacyText);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Tapping the link toggles the same privacy popup as the delayed startup check.
                Popup4PortraitUtil.initShowPrivacyWindow(PhoneLoginActivity.this);
                if (!Popup4PortraitUtil.mShowPrivacy.isShowing()) {
                    Popup4PortraitUtil.showPrivacyWindow(mPrivacyTextView);
                } else {
                    Popup4PortraitUtil.mShowPrivacy.dismiss();
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Draws the link in the lan colour with no underline; the transparent highlight
                // set below hides the press highlight.
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.lan));
                ds.setUnderlineText(false);
            }
        };
        spannable.setSpan(clickableSpan, agreeText.length(), spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // LinkMovementMethod is what lets the ClickableSpan receive taps.
        mPrivacyTextView.setMovementMethod(LinkMovementMethod.getInstance());
        mPrivacyTextView.setText(spannable);
        mPrivacyTextView.setTextColor(getResources().getColor(R.color.hei_m));
        mPrivacyTextView.setHighlightColor(getResources().getColor(android.R.color.transparent));

        mPrivacyCheckBox = (CheckBox) findViewById(R.id.mail_rgs_checkbox);
        // Persists the choice as "privacy_agree" "1" or "0"; the login branch refuses to send
        // while the box is unchecked.
        mPrivacyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SharedPreferencesUtil.put(CloudEyeAPP.getInstance(), "privacy_agree", "1");
                } else {
                    SharedPreferencesUtil.put(CloudEyeAPP.getInstance(), "privacy_agree", "0");
                }
            }
        });

        // Any stored value other than empty or "0" counts as agreed. The listener is attached
        // first, so restoring a checked box fires it and writes "1" back again.
        String privacyagreeflag = (String) SharedPreferencesUtil.get(CloudEyeAPP.getInstance(), "privacy_agree", "");
        if (!TextUtils.isEmpty(privacyagreeflag) && !privacyagreeflag.equals("0")) {
            mPrivacyCheckBox.setChecked(true);
        } else {
            mPrivacyCheckBox.setChecked(false);
        }

        mISOLayout = (LinearLayout)findViewById(R.id.phone_login_country);
        mISOTextView = (TextView)findViewById(R.id.phone_login_iso);
        mPhoneTextView = (TextView)findViewById(R.id.phone_login_phone);
        mPassWordTextView = (TextView)findViewById(R.id.phone_login_psw);
        mRegistTextView = (TextView)findViewById(R.id.phone_login_rgs);
        mModifyPSWTextView = (TextView)findViewById(R.id.phone_login_modifypsw);
        mLoginLayout = (RelativeLayout)findViewById(R.id.phone_login_login);

        mISOLayout.setOnClickListener(this);
        mRegistTextView.setOnClickListener(this);
        mModifyPSWTextView.setOnClickListener(this);
        mLoginLayout.setOnClickListener(this);

        //请求权限
        RxPermissions.getInstance(this)
                .request(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
                        , Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_NOTIFICATION_POLICY, Manifest.permission.CAMERA
                        , Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean granted) {
                        // granted is true only when every requested permission is allowed; the
                        // SDKs are set up only then, and a denial just shows a toast.
                        if (granted) {
                            // The application-wide flags keep each SDK from being initialised
                            // twice; a flag is set only on that SDK's success value (1 for
                            // CloudEyeAPI, 0 for VideoRecordAPI), so a failed init is tried again
                            // the next time init runs.
                            if(!CloudEyeAPP.mCloudClientInitFlag) {
                                if (CloudEyeAPI.Init(16, CloudEyeAPP.mRoot + "/cloudeye") == 1) {
                                    CloudEyeAPP.mCloudClientInitFlag = true;
                                }
                            }
                            if(!CloudEyeAPP.mVideoRecordInitFlag) {
                                if (VideoRecordAPI.Init(CloudEyeAPP.mRoot, CloudEyeAPP.mRoot + "/cloudeye/filemanager/") == 0) {
                                    CloudEyeAPP.mVideoRecordInitFlag = true;
                                }
                            }
                        } else {
                            AppUtil.showToast(getString(R.string.please_open_permission_for_use));
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // One map per click; only the login branch fills it, as the JSON request body.
        Map map = new HashMap();
        switch (v.getId()){
            case R.id.phone_login_country:
                Intent countryIntent = new Intent(this, CountryPageActivity.class);
                // Request code 11004 is matched in onActivityResult to pick up the chosen country.
                startActivityForResult(countryIntent, 11004);
                break;
            case R.id.phone_login_rgs:
                Intent registerIntent = new Intent(this, PhoneUserRegisterActivity.class);
                startActivity(registerIntent);
                break;
            case R.id.phone_login_modifypsw:
                Intent resetIntent = new Intent(this, PhoneResetPasswordActivity.class);
                startActivity(resetIntent);
                break;
            case R.id.phone_login_login:
                // Checks run in order and the first failure ends the click with break: empty phone
                // (toast), phone that is not all digits (no message), empty password (toast),
                // empty country code (no message), privacy not agreed (toast).
                if (TextUtils.isEmpty(mPhoneTextView.getText().toString())){
                    AppUtil.showToast(getString(R.string.phone_string_phone_cannot_null));
                    break;
                }
                if (!AppUtil.isInteger(mPhoneTextView.getText().toString())){
                    break;
                }
                if (TextUtils.isEmpty(mPassWordTextView.getText().toString())){
                    AppUtil.showToast(getString(R.string.phone_string_psw_cannot_null));
                    break;
                }
                if (TextUtils.isEmpty(mISOCode)){
                    break;
                }
                if (!mPrivacyCheckBox.isChecked()) {
                    AppUtil.showToast(getString(R.string.mail_login_please_agree_privacy));
                    break;
                }

                // Removes this saved file before each login request is sent, whatever the
                // request's outcome.
                AppUtil.deletefileV3("/preopenchannel.dat");

                map.clear();
                // The body becomes a JSON object such as
                // {"isocode":"CN","phone":"12345","password":"<Base64 of the typed
                // password>","vendor":"1"}, with keys in HashMap order.
                map.put("isocode", mISOCode);
                map.put("phone", mPhoneTextView.getText().toString());
                map.put("password", AppUtil.Base64Encode(mPassWordTextView.getText().toString()));
                map.put("vendor", "1");
                OkHttpUtils
                        .postString()
                        .url("http://api.account-service.example:8000/login_user.php")
                        .mediaType(MediaType.parse("application/json; charset=utf-8"))
                        .content(new Gson().toJson(map))
                        .build()
                        .execute(new Callback() {
                            @Override
                            public Object parseNetworkResponse(Response response, int id) throws Exception {
                                // A resultcode of 0 sends 133 (success) and any other code sends
                                // 108 with that code in arg1. A missing resultcode sends nothing,
                                // so the screen gives no feedback; returning null leaves
                                // onResponse with nothing to do.
                                String json = response.body().string();
                                PhoneResult result = mGson.fromJson(json, PhoneResult.class);
                                if (result.getResultcode() != null){
                                    if (result.getResultcode() == 0){
                                        Message message = new Message();
                                        message.what = 133;
                                        mPhoneLoginHandler.sendMessage(message);
                                    }else {
                                        Message message = new Message();
                                        message.what = 108;
                                        message.arg1 = result.getResultcode();
                                        mPhoneLoginHandler.sendMessage(message);
                                    }
                                }
                                return null;
                            }

                            @Override
                            public void onError(Call call, Exception e, int id) {
                                // Transport failures reuse the 108 path with 135 in arg1, so
                                // AppUtil.phoneResultToast shows the message for that code.
                                Message message = new Message();
                                message.what = 108;
                                message.arg1 = 135;
                                mPhoneLoginHandler.sendMessage(message);
                            }

                            @Override
                            public void onResponse(Object response, int id) {

                            }
                        });
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the country picker's successful return is handled; the extras supply "country" for
        // display and "isocode" for the next request, and a null isocode makes the login stop at
        // the empty-code check.
        if (requestCode == 11004 && resultCode == RESULT_OK){
            Bundle bundle = data.getExtras();
            String country = bundle.getString("country");
            mISOCode = bundle.getString("isocode");
            mISOTextView.setText(country);
        }
    }

    /**
     * Receives login results on the main thread: 133 completes the login, 108 shows the toast for
     * the code in arg1, and any other what value is ignored.
     */
    private class PhoneLoginHandler extends Handler {

        private final WeakReference<PhoneLoginActivity> phoneLoginActivity;

        public PhoneLoginHandler(PhoneLoginActivity activity) {
            phoneLoginActivity = new WeakReference<PhoneLoginActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 133:
                    // The fields are read again at this moment, so their current text is what gets
                    // saved. The password is stored as typed, not Base64, and only when "rem_psw"
                    // is "1"; finish removes the login screen after MainActivity2 has been
                    // started.
                    AppUtil.showToast(getString(R.string.phone_string_login)+getString(R.string.phone_succeed));
                    Intent intent = new Intent(PhoneLoginActivity.this, MainActivity2.class);
                    startActivity(intent);

                    SharedPreferencesUtil.put(CloudEyeAPP.getInstance(), "isocode", mISOCode);
                    SharedPreferencesUtil.put(CloudEyeAPP.getInstance(), "phone", mPhoneTextView.getText().toString());
                    if ("1".equals(SharedPreferencesUtil.get(CloudEyeAPP.getInstance(), "rem_psw", ""))) {
                        SharedPreferencesUtil.put(CloudEyeAPP.getInstance(), "password", mPassWordTextView.getText().toString());
                    }

                    finish();
                    break;

                case 108:
                    AppUtil.phoneResultToast(msg.arg1);
                    break;

            }
        }
    }

}
