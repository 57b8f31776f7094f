/*
 * Runs a password reset by email, checking the form locally before sending JSON posts to the
 * server and showing the outcome on screen. Each network callback reports back only by posting a
 * numbered Message to mMailResetPasswordHandler, which updates views, shows toasts or closes the
 * screen. Asking for a code starts a 90-second TimeCount that keeps the code button disabled; a
 * failed request stops it early. Typing "@" in the email field opens a domain popup, and the
 * handler appends the picked domain, using mSelectMail so the TextWatcher ignores that edit.
 */
package com.ml.cloudeye.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.ml.cloudeye.BaseActivity;
import com.ml.cloudeye.R;
import com.ml.cloudeye.application.CloudEyeAPP;
import com.ml.cloudeye.model.PhoneResult;
import com.ml.cloudeye.utils.AppUtil;
import com.ml.cloudeye.utils.Popup4PortraitUtil;
import com.ml.cloudeye.utils.ScreenUtil;
import com.ml.cloudeye.utils.SharedPreferencesUtil;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Response;

/**
 * 邮箱重置密码
 */
public class MailResetPasswordActivity extends BaseActivity implements View.OnClickListener {
    EditText mMailEditText, mYZMEditText, mPSWEditText, mRePSWEditText;
    ImageView mBackImageView;
    Button mGetYZMButton;
    RelativeLayout mNextRelativeLayout;
    /**
     * Built once in init() and reused for every code request, so calling start() again while it
     * runs simply restarts the 90-second count.
     */
    TimeCount mTimeCount;
    /**
     * Set by the handler just before it appends a chosen domain, so the TextWatcher call caused by
     * that setText resets it and skips both opening and dismissing the popup.
     */
    boolean mSelectMail = false;
    /**
     * Guards against a second reset request while one is still in flight. It is set before the
     * post and cleared in either parseNetworkResponse or onError, so exactly one of them must run
     * to unlock the button again.
     */
    boolean mResetting = false;

    /**
     * Created as a field initializer, so the no-argument Handler constructor binds it to the
     * Looper of the thread that builds the activity, normally the main thread where the views may
     * be touched.
     */
    MailResetPasswordHandler mMailResetPasswordHandler = new MailResetPasswordHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mail_resetpsw);
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown so no onTick or onFinish runs against this activity's button after
        // it has been destroyed.
        mTimeCount.cancel();
        super.onDestroy();
    }

    /**
     * Must run after setContentView, because every findViewById here looks up views in
     * activity_mail_resetpsw.
     */
    public void init() {
        mMailEditText = (EditText) findViewById(R.id.mail_modifypsw_mail);
        mYZMEditText = (EditText) findViewById(R.id.mail_modifypsw_yzm);
        mPSWEditText = (EditText) findViewById(R.id.mail_modifypsw_psw);
        mRePSWEditText = (EditText) findViewById(R.id.mail_modifypsw_qrpsw);
        mBackImageView = (ImageView) findViewById(R.id.mail_modifypsw_back);
        mGetYZMButton = (Button) findViewById(R.id.mail_modifypsw_getyzm);
        mNextRelativeLayout = (RelativeLayout) findViewById(R.id.mail_modifypsw_next);
        mBackImageView.setOnClickListener(this);
        mGetYZMButton.setOnClickListener(this);
        mNextRelativeLayout.setOnClickListener(this);
        // 90000 ms total with a tick each 1000 ms, which shows about 90 seconds on the code
        // button.
        mTimeCount = new TimeCount(90000, 1000);

        mMailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The flag only absorbs one text change, so a domain pick skips the popup logic
                // once and normal typing resumes after it.
                if (mSelectMail) {
                    mSelectMail = false;
                } else {
                    // Only text ending in "@" opens the list. "abc@" shows the popup, or dismisses
                    // it if it is already open, while any other text such as "abc@q" closes an
                    // open popup.
                    if (s.toString().endsWith("@")) {
                        List<String> list4Mail = new ArrayList<String>();
                        String[] string4Mail = getResources().getStringArray(R.array.mail);
                        if (string4Mail != null) {
                            for (int index = 0; index < string4Mail.length; index++) {
                                list4Mail.add(string4Mail[index]);
                            }
                        }
                        // The popup is half the screen wide and a fifth as tall; on a 1080×1920
                        // screen that is 540×384 pixels.
                        int width = ScreenUtil.getSrceenWidth(MailResetPasswordActivity.this) / 2;
                        int height = ScreenUtil.getSrceenHeight(MailResetPasswordActivity.this) / 5;
                        // The handler and the value 880 are passed together with the domain list;
                        // the handler's 880 case is the one that appends a "mail" string from the
                        // message data.
                        Popup4PortraitUtil.initMailWindow(MailResetPasswordActivity.this, mMailResetPasswordHandler,
                                list4Mail, width, height, "mail", 880);
                        if (!Popup4PortraitUtil.mMailWindow.isShowing()) {
                            Popup4PortraitUtil.showMailWindow(mMailEditText);
                        } else {
                            Popup4PortraitUtil.mMailWindow.dismiss();
                        }
                    } else {
                        // The null check is needed because the popup window only exists after the
                        // first "@" has been typed.
                        if (Popup4PortraitUtil.mMailWindow != null) {
                            Popup4PortraitUtil.mMailWindow.dismiss();
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * 倒计时
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // CountDownTimer calls onTick right after start() as well, so the button is locked
            // from the moment a code is requested. With 89000 ms left, integer division shows "89"
            // followed by the time suffix.
            mGetYZMButton.setClickable(false);
            mGetYZMButton.setText((millisUntilFinished / 1000) + getString(R.string.mail_string_time));
        }

        @Override
        public void onFinish() {
            // Restores the normal label and makes the button usable again once the full interval
            // has passed.
            mGetYZMButton.setClickable(true);
            mGetYZMButton.setText(getString(R.string.mail_string_get_yzm));
        }
    }

    @Override
    public void onClick(View v) {
        // One map per click, filled only by whichever branch sends a request.
        Map<String, String> map = new HashMap<String, String>();
        switch (v.getId()) {
            case R.id.mail_modifypsw_back:
                finish();
                break;
            case R.id.mail_modifypsw_next://重置密码
                // Checks run in a fixed order and stop at the first failure with its own toast:
                // email present, email contains "@", both passwords present, passwords equal, code
                // present, then length. Only then does the in-flight guard run.
                if (TextUtils.isEmpty(mMailEditText.getText().toString())) {
                    AppUtil.showToast(getString(R.string.mail_string_mail_cannot_null));
                    return;
                }
                if (!mMailEditText.getText().toString().contains("@")) {
                    AppUtil.showToast(getString(R.string.mail_upload_failed));
                    return;
                }
                if (TextUtils.isEmpty(mPSWEditText.getText().toString())) {
                    AppUtil.showToast(getString(R.string.mail_string_psw_cannot_null));
                    return;
                }
                if (TextUtils.isEmpty(mRePSWEditText.getText().toString())) {
                    AppUtil.showToast(getString(R.string.mail_string_psw_cannot_null));
                    return;
                }
                if (!mPSWEditText.getText().toString().equals(mRePSWEditText.getText().toString())) {
                    AppUtil.showToast(getString(R.string.mail_string_psw_unlike));
                    return;
                }
                if (TextUtils.isEmpty(mYZMEditText.getText().toString())) {
                    AppUtil.showToast(getString(R.string.mail_string_yzm_cannot_null));
                    return;
                }
                // Length is measured in chars: a 5-char password is rejected, and 6 through 16
                // pass, so 16 is accepted and 17 rejected.
                if (mPSWEditText.getText().toString().length() < 6 || mPSWEditText.getText().toString().length() > 16) {
                    AppUtil.showToast(getString(R.string.mail_string_psw_in_6_to_16));
                    return;
                }
                if (mResetting) {
                    AppUtil.showToast(getString(R.string.please_wait_while_the_last_operation_is_being_performed));
                    return;
                }
                mResetting = true;

                map.clear();
                map.put("vendor", "1");
                map.put("email", mMailEditText.getText().toString());
                // The password is sent through AppUtil.Base64Encode, while the email and code are
                // sent as typed.
                map.put("password", AppUtil.Base64Encode(mPSWEditText.getText().toString()));
                map.put("verificationcode", mYZMEditText.getText().toString());
                OkHttpUtils
                        .postString()
                        .url("http://m1.server.example:8000/resetpwd_member_email.php")
                        .mediaType(MediaType.parse("application/json; charset=utf-8"))
                        .content(new Gson().toJson(map))
                        .build()
                        .connTimeOut(30 * 1000)
                        .execute(new Callback() {
                            @Override
                            public Object parseNetworkResponse(Response response, int id) throws Exception {
                                // Cleared before the body is parsed, so a new attempt is allowed
                                // even if parsing throws.
                                mResetting = false;
                                String json = response.body().string();
                                PhoneResult result = CloudEyeAPP.gson.fromJson(json, PhoneResult.class);
                                // A resultcode of 0 posts 134 (success). Any other non-null code
                                // posts 108 carrying that code in arg1 for the toast. A missing
                                // resultcode posts nothing, so the user sees no reply.
                                if (result.getResultcode() != null) {
                                    if (result.getResultcode() == 0) {
                                        Message message = new Message();
                                        message.what = 134;
                                        mMailResetPasswordHandler.sendMessage(message);
                                    } else {
                                        Message message = new Message();
                                        message.what = 108;
                                        message.arg1 = result.getResultcode();
                                        mMailResetPasswordHandler.sendMessage(message);
                                    }
                                }
                                // Returning null leaves onResponse with nothing to do; all results
                                // reach the UI through the handler instead.
                                return null;
                            }

                            @Override
                            public void onError(Call call, Exception e, int id) {
                                mResetting = false;
                                Message message = new Message();
                                message.what = 108;
                                // A failed reset request reports code 135 through the generic 108
                                // toast path, which leaves the countdown timer untouched.
                                message.arg1 = 135;
                                mMailResetPasswordHandler.sendMessage(message);
                            }

                            @Override
                            public void onResponse(Object response, int id) {
                            }
                        });
                break;
            case R.id.mail_modifypsw_getyzm://发送验证码
                if (TextUtils.isEmpty(mMailEditText.getText().toString())) {
                    AppUtil.showToast(getString(R.string.mail_string_mail_cannot_null));
                    return;
                }
                if (!mMailEditText.getText().toString().contains("@")) {
                    AppUtil.showToast(getString(R.string.mail_upload_failed));
                    return;
                }
                // The countdown starts before the request is sent, so the button is locked even if
                // the request later fails.
                mTimeCount.start();
                String language = "";
                // Any system language containing "zh" asks the server for a Chinese email; every
                // other language falls back to English.
                if (AppUtil.getSysLanguage().contains("zh")) {//获取系统语言环境
                    language = "CN";//简体中文
                } else {
                    language = "EN";//English
                }

                map.clear();
                map.put("vendor", "1");
                map.put("email", mMailEditText.getText().toString());
                map.put("language", language);
                OkHttpUtils
                        .postString()
                        .url("http://m1.server.example:8000/resetpwd_security_code_email.php")
                        .mediaType(MediaType.parse("application/json; charset=utf-8"))
                        .content(new Gson().toJson(map))
                        .build()
                        .connTimeOut(30 * 1000)
                        .execute(new Callback() {
                            @Override
                            public Object parseNetworkResponse(Response response, int id) throws Exception {
                                String json = response.body().string();
                                PhoneResult result = CloudEyeAPP.gson.fromJson(json, PhoneResult.class);
                                // Same handling of the result as the reset call, but success posts
                                // 131, which only shows a confirmation toast and keeps the
                                // countdown running.
                                if (result.getResultcode() != null) {
                                    if (result.getResultcode() == 0) {
                                        Message message = new Message();
                                        message.what = 131;
                                        mMailResetPasswordHandler.sendMessage(message);
                                    } else {
                                        Message message = new Message();
                                        message.what = 108;
                                        message.arg1 = result.getResultcode();
                                        mMailResetPasswordHandler.sendMessage(message);
                                    }
                                }
                                return null;
                            }

                            @Override
                            public void onError(Call call, Exception e, int id) {
                                Message message = new Message();
                                // Using 135 as both what and arg1 routes a failed code request to
                                // the case that shows the toast and also unlocks the button.
                                message.what = 135;
                                message.arg1 = 135;
                                mMailResetPasswordHandler.sendMessage(message);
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

    private class MailResetPasswordHandler extends Handler {
        private final WeakReference<MailResetPasswordActivity> mailModifyPswActivity;

        public MailResetPasswordHandler(MailResetPasswordActivity activity) {
            mailModifyPswActivity = new WeakReference<MailResetPasswordActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Every case runs on the handler's Looper thread, so it can safely touch the views the
            // background callbacks may not.
            switch (msg.what) {
                case 108:
                    AppUtil.phoneResultToast(msg.arg1);
                    break;
                case 880:
                    mSelectMail = true;
                    String mail = msg.getData().getString("mail");
                    // The picked domain is appended to what is already typed, so "abc@" plus a
                    // chosen domain becomes the full address, and the cursor is then moved to the
                    // end.
                    mMailEditText.setText(mMailEditText.getText().toString() + mail);
                    mMailEditText.setSelection(mMailEditText.getText().length());
                    break;
                case 131:
                    AppUtil.showToast(getString(R.string.mail_string_get_yzm) + getString(R.string.mail_succeed));
                    break;
                case 134:
                    // On success the new password, read from the field as typed, is stored under
                    // the "password" key before the screen closes.
                    SharedPreferencesUtil.put(CloudEyeAPP.getInstance(), "password", mPSWEditText.getText().toString());
                    AppUtil.showToast(getString(R.string.mail_string_modify_psw) + getString(R.string.mail_succeed));
                    finish();
                    break;
                case 135:
                    AppUtil.phoneResultToast(msg.arg1);
                    // stop the countdown so its next tick doesn't disable the button again
                    mTimeCount.cancel();
                    mGetYZMButton.setClickable(true);
                    mGetYZMButton.setText(getString(R.string.mail_string_get_yzm));
                    break;
                default:
                    break;
            }
        }
    }
}
