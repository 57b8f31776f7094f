/*
 * Screen for creating an account with an email address: the user first asks for a code to be sent
 * to the address, then submits the email, password, confirmation and code. Each request is a JSON
 * POST built from a map. The network callbacks never touch views; instead they turn the server
 * result code into a numbered Message for MailRegisterHandler, which shows toasts, restores the
 * code button or opens MailLoginActivity. A 90-second TimeCount locks the code button after each
 * code request. The email field offers domain suffixes from a popup when the text ends in "@", and
 * the privacy checkbox state is kept in shared preferences under "privacy_agree".
 */
package com.ml.cloudeye.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.apkfuns.logutils.LogUtils;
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

public class MailRegisterActivity extends BaseActivity implements View.OnClickListener {
    EditText mMailEditText; //邮箱编号
    EditText mYZMEditText; //验证码
    EditText mPSWEditText; //密码
    EditText mRePSWEditText; //确认密码
    EditText mPhoneEditText;
    TextView mIsoTextView; //国家号码
    CheckBox mPrivacyCheckBox; //勾选协议

    ImageView mBackImageView;
    Button mGetYZMButton; //获取验证码
    LinearLayout mIsoLinearLayout; //伪控件，放置国家号码
    RelativeLayout mRegistRelativeLayout; //注册
    TextView mPrivacyTextView;

    /**
     * Created in init with 90000 ms total and 1000 ms steps; started by the code request, and
     * cancelled on a failed code request or in onDestroy.
     */
    TimeCount mTimeCount; //计时器

    /**
     * Built as a field initializer while the activity is constructed, so it is bound to that
     * thread's looper and its handleMessage runs there; background callbacks post to it instead of
     * updating views directly.
     */
    MailRegisterHandler mMailRegisterHandler = new MailRegisterHandler(this);

    /**
     * Set by the handler right before it appends a chosen domain, so the text watcher skips
     * exactly that one change instead of reacting to its own edit.
     */
    boolean mSelectMail = false;
    /**
     * True while a registration request is in flight; it blocks a second submit until that
     * request's parse or error callback clears it.
     */
    boolean mRegistering = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mail_regist);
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
        // Stops the countdown so no later tick or finish callback writes to the button of a
        // destroyed screen.
        mTimeCount.cancel();
        super.onDestroy();
    }

    /**
     * Looks up the views, wires the click listener, creates the timer and sets up the email
     * watcher, the privacy link and the checkbox; onCreate calls it right after setContentView, so
     * the layout is already inflated.
     */
    public void init() {
        mMailEditText = (EditText) findViewById(R.id.mail_rgs_mail);
        mYZMEditText = (EditText) findViewById(R.id.mail_rgs_yzm);
        mPSWEditText = (EditText) findViewById(R.id.mail_rgs_psw);
        mRePSWEditText = (EditText) findViewById(R.id.mail_rgs_qrpsw);
        mPhoneEditText = (EditText) findViewById(R.id.mail_rgs_phone);
        mIsoTextView = (TextView) findViewById(R.id.mail_rgs_iso);

        mBackImageView = (ImageView) findViewById(R.id.mail_rgs_back);
        mGetYZMButton = (Button) findViewById(R.id.mail_rgs_getyzm);
        mIsoLinearLayout = (LinearLayout) findViewById(R.id.mail_rgs_country);
        mRegistRelativeLayout = (RelativeLayout) findViewById(R.id.mail_rgs_rgs);

        mBackImageView.setOnClickListener(this);
        mGetYZMButton.setOnClickListener(this);
        mIsoLinearLayout.setOnClickListener(this);
        mRegistRelativeLayout.setOnClickListener(this);

        // 90 seconds in total, with one onTick per second.
        mTimeCount = new TimeCount(90000, 1000);

        mMailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A change caused by picking a domain from the popup is consumed here and resets
                // the flag, so that edit neither reopens nor dismisses the popup.
                if (mSelectMail) {
                    mSelectMail = false;
                } else {
                    // Only a trailing "@" opens the suffix list; for example, typing "abc@" shows
                    // it, while the next keystroke giving "abc@q" falls to the else branch and
                    // closes any open popup.
                    if (s.toString().endsWith("@")) {
                        List<String> list4Mail = new ArrayList<>();
                        // The choices come from the R.array.mail resource; a null array leaves the
                        // list empty.
                        String[] string4Mail = getResources().getStringArray(R.array.mail);
                        if (string4Mail != null) {
                            for (int index = 0; index < string4Mail.length; index++) {
                                list4Mail.add(string4Mail[index]);
                            }
                        }

                        // The popup is half the screen width and a fifth of its height; the
                        // handler and the code 880 are passed along, matching the handler case
                        // that appends the chosen suffix.
                        int width = ScreenUtil.getSrceenWidth(MailRegisterActivity.this) / 2;
                        int height = ScreenUtil.getSrceenHeight(MailRegisterActivity.this) / 5;
                        Popup4PortraitUtil.initMailWindow(MailRegisterActivity.this, mMailRegisterHandler, list4Mail, width, height, "mail", 880);

                        // Toggles: a trailing "@" while the popup is already up closes it rather
                        // than showing it again.
                        if (!Popup4PortraitUtil.mMailWindow.isShowing()) {
                            Popup4PortraitUtil.showMailWindow(mMailEditText);
                        } else {
                            Popup4PortraitUtil.mMailWindow.dismiss();
                        }
                    } else {
                        // The null check covers the case where no "@" has been typed yet, so the
                        // window may never have been created.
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

        mPrivacyTextView = (TextView) findViewById(R.id.mail_rgs_privacy);
        String agreeText = getString(R.string.mail_login_agree);
        String privacyText = getString(R.string.mail_login_privacy);
        // The visible text is the agreement sentence, one space, then the privacy label.
        SpannableString spannable = new SpannableString(agreeText + " " + privacyText);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Popup4PortraitUtil.initShowPrivacyWindow2(MailRegisterActivity.this);

                if (!Popup4PortraitUtil.mShowPrivacy2.isShowing()) {
                    Popup4PortraitUtil.showPrivacyWindow2(mPrivacyTextView);
                } else {
                    Popup4PortraitUtil.mShowPrivacy2.dismiss();
                }
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.lan));
                ds.setUnderlineText(false);       // 去下滑线
            }
        };

        // The span starts at agreeText.length(), so it covers the space and the privacy label;
        // with a 5-character agree text, the link runs from index 5 to the end.
        spannable.setSpan(clickableSpan, agreeText.length(), spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // LinkMovementMethod is what lets the ClickableSpan receive taps; the transparent
        // highlight below hides the tap background.
        mPrivacyTextView.setMovementMethod(LinkMovementMethod.getInstance());
        mPrivacyTextView.setText(spannable);
        mPrivacyTextView.setHighlightColor(getResources().getColor(android.R.color.transparent));

        mPrivacyCheckBox = (CheckBox) findViewById(R.id.mail_rgs_checkbox);
        // Registered before the stored state is restored, so restoring a checked state writes "1"
        // back through this listener.
        mPrivacyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SharedPreferencesUtil.put(CloudEyeAPP.getInstance(), "privacy_agree", "1");
                } else {
                    SharedPreferencesUtil.put(CloudEyeAPP.getInstance(), "privacy_agree", "0");
                }
            }
        });

        // Empty or "0" means not agreed; any other stored value checks the box, which the listener
        // then rewrites as "1".
        String privacyagreeflag = (String) SharedPreferencesUtil.get(CloudEyeAPP.getInstance(), "privacy_agree", "");
        if (TextUtils.isEmpty(privacyagreeflag) || privacyagreeflag.equals("0")) {
            mPrivacyCheckBox.setChecked(false);
        } else {
            mPrivacyCheckBox.setChecked(true);
        }
    }

    /**
     * A fresh map is created for each click and cleared before each request body is filled.
     */
    @Override
    public void onClick(View v) {
        String language;
        Map<String, String> map = new HashMap<>();
        switch (v.getId()) {
            case R.id.mail_rgs_back:
                Intent intent = new Intent(this,MailLoginActivity.class);
                startActivity(intent);
                finish();
                break;

            case R.id.mail_rgs_getyzm:
                // The code request needs a non-empty address containing "@"; no other format check
                // is made here.
                if (TextUtils.isEmpty(mMailEditText.getText().toString())) {
                    AppUtil.showToast(getString(R.string.mail_string_mail_cannot_null));
                } else if (!mMailEditText.getText().toString().contains("@")) {
                    AppUtil.showToast(getString(R.string.mail_upload_failed));
                } else {
                    // The countdown starts as the request is sent, before any reply arrives, so
                    // the button is locked while the request is pending.
                    mTimeCount.start();

                    // The system language decides the mail language: anything containing "zh",
                    // such as "zh_CN", sends "CN", and everything else sends "EN".
                    if (AppUtil.getSysLanguage().contains("zh")) {
                        language = "CN";
                    } else {
                        language = "EN";
                    }
                    map.clear();
                    map.put("vendor", "1");
                    map.put("email", mMailEditText.getText().toString());
                    map.put("language", language);
                    OkHttpUtils
                            .postString()
                            .url("http://m1.server.example:8000/register_security_code_email.php")
                            .mediaType(MediaType.parse("application/json; charset=utf-8"))
                            .content(new Gson().toJson(map))
                            .build()
                            .connTimeOut(30000)
                            .execute(new Callback() {
                                @Override
                                public Object parseNetworkResponse(Response response, int id) throws Exception {
                                    String json = response.body().string();
                                    PhoneResult phoneResult = CloudEyeAPP.gson.fromJson(json, PhoneResult.class);
                                    if (phoneResult.getResultcode() != null) {
                                        if (phoneResult.getResultcode() == 0) {
                                            Message message = new Message();
                                            message.what = 131;
                                            mMailRegisterHandler.sendMessage(message);
                                        } else {
                                            Message message = new Message();
                                            message.what = 108;
                                            message.arg1 = phoneResult.getResultcode();
                                            mMailRegisterHandler.sendMessage(message);
                                        }
                                    }
                                    return null;
                                }

                                @Override
                                public void onError(Call call, Exception e, int id) {
                                    Message message = new Message();
                                    message.what = 135;
                                    message.arg1 = 135;
                                    mMailRegisterHandler.sendMessage(message);
                                }

                                @Override
                                public void onResponse(Object response, int id) {

                                }
                            });
                }
                break;

            case R.id.mail_rgs_rgs:
                // Checks run in this order and stop at the first failure, so only one toast shows;
                // a 5-character password that matches its confirmation and has a code still fails
                // the final 6-to-16 length test.
                if (!mPrivacyCheckBox.isChecked()) {
                    AppUtil.showToast(getString(R.string.mail_login_please_agree_privacy));
                } else if (TextUtils.isEmpty(mMailEditText.getText().toString())) {
                    AppUtil.showToast(getString(R.string.mail_string_mail_cannot_null));
                } else if (!mMailEditText.getText().toString().contains("@")) {
                    AppUtil.showToast(getString(R.string.mail_upload_failed));
                } else if (TextUtils.isEmpty(mPSWEditText.getText().toString())) {
                    AppUtil.showToast(getString(R.string.mail_string_psw_cannot_null));
                } else if (TextUtils.isEmpty(mRePSWEditText.getText().toString())) {
                    AppUtil.showToast(getString(R.string.mail_string_psw_cannot_null));
                } else if (!mPSWEditText.getText().toString().equals(mRePSWEditText.getText().toString())) {
                    AppUtil.showToast(getString(R.string.mail_string_psw_unlike));
                } else if (TextUtils.isEmpty(mYZMEditText.getText().toString())) {
                    AppUtil.showToast(getString(R.string.mail_string_yzm_cannot_null));
                } else if (mPSWEditText.getText().toString().length() < 6 || mPSWEditText.getText().toString().length() > 16) {
                    AppUtil.showToast(getString(R.string.mail_string_psw_in_6_to_16));
                } else {
                    // Only one registration request runs at a time; a tap during one only shows
                    // the wait toast.
                    if (mRegistering) {
                        AppUtil.showToast(getString(R.string.please_wait_while_the_last_operation_is_being_performed));
                    } else {
                        mRegistering = true;
                        map.clear();
                        map.put("vendor", "1");
                        map.put("email", mMailEditText.getText().toString());
                        // The password is sent through AppUtil.Base64Encode, while the email and
                        // code go as typed.
                        map.put("password", AppUtil.Base64Encode(mPSWEditText.getText().toString()));
                        map.put("verificationcode", mYZMEditText.getText().toString());
                        OkHttpUtils
                                .postString()
                                .url("http://m1.server.example:8000/register_member_email.php")
                                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                                .content(new Gson().toJson(map))
                                .build()
                                .connTimeOut(30000)
                                .execute(new Callback() {
                                    @Override
                                    public Object parseNetworkResponse(Response response, int id) throws Exception {
                                        // Cleared before parsing, so the flag is released whatever
                                        // code the server returns.
                                        mRegistering = false;
                                        String json = response.body().string();
                                        PhoneResult phoneResult = CloudEyeAPP.gson.fromJson(json, PhoneResult.class);
                                        LogUtils.e("===json=" + json);
                                        if (phoneResult.getResultcode() != null) {
                                            // Code 0 posts 132, which opens the login screen;
                                            // other codes post 108 with the code for
                                            // AppUtil.phoneResultToast.
                                            if (phoneResult.getResultcode() == 0) {
                                                Message message = new Message();
                                                message.what = 132;
                                                mMailRegisterHandler.sendMessage(message);
                                            } else {
                                                Message message = new Message();
                                                message.what = 108;
                                                message.arg1 = phoneResult.getResultcode();
                                                mMailRegisterHandler.sendMessage(message);
                                            }
                                        }
                                        return null;
                                    }

                                    @Override
                                    public void onError(Call call, Exception e, int id) {
                                        // Failures post 108 with arg1 135, so the same error toast
                                        // appears as for the code request, but the countdown
                                        // button is left alone.
                                        mRegistering = false;
                                        Message message = new Message();
                                        message.what = 108;
                                        message.arg1 = 135;
                                        mMailRegisterHandler.sendMessage(message);
                                    }

                                    @Override
                                    public void onResponse(Object response, int id) {

                                    }
                                });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Drives the code button during the lock: each tick disables it and shows the seconds left,
     * and finish re-enables it with its normal label.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {//计时完毕时触发
            mGetYZMButton.setClickable(true);
            mGetYZMButton.setText(getString(R.string.mail_string_get_yzm));
        }

        @Override
        public void onTick(long millisUntilFinished){//计时过程显示
            mGetYZMButton.setClickable(false);
            // Shows whole seconds by integer division; for example, 45300 ms left shows 45
            // followed by the time suffix string.
            mGetYZMButton.setText(millisUntilFinished / 1000 + getString(R.string.mail_string_time));
        }
    }

    /**
     * Receives the numbered messages from the popup and the network callbacks: 880 appends a
     * chosen domain, 108 and 135 show a result toast, and 131 and 132 report success.
     */
    private class MailRegisterHandler extends Handler {
        private final WeakReference<MailRegisterActivity> mailRegistActivity;

        public MailRegisterHandler(MailRegisterActivity activity) {
            mailRegistActivity = new WeakReference<MailRegisterActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 880:
                    // Raised before setText so the watcher ignores the append.
                    mSelectMail = true;
                    String mail = msg.getData().getString("mail");
                    // The suffix picked from the message bundle key "mail" is appended to what is
                    // typed, and the cursor is then moved to the end.
                    mMailEditText.setText(mMailEditText.getText().toString() + mail);
                    mMailEditText.setSelection(mMailEditText.getText().length());
                    break;
                case 108:
                    AppUtil.phoneResultToast(msg.arg1);
                    break;

                case 135:
                    AppUtil.phoneResultToast(msg.arg1);
                    // stop the countdown so it does not overwrite the restored button
                    mTimeCount.cancel();
                    mGetYZMButton.setClickable(true);
                    mGetYZMButton.setText(getString(R.string.mail_string_get_yzm));
                    break;

                case 131:
                    AppUtil.showToast(getString(R.string.mail_string_get_yzm) + getString(R.string.mail_succeed));
                    break;

                // Passes the email and the typed password, not its Base64 form, as extras "email"
                // and "password" to the login screen, then closes this one.
                case 132:
                    AppUtil.showToast(getString(R.string.mail_string_regist) + getString(R.string.mail_succeed));
                    Intent intent = new Intent(MailRegisterActivity.this, MailLoginActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("email", mMailEditText.getText().toString());
                    bundle.putString("password", mPSWEditText.getText().toString());
                    intent.putExtras(bundle);
                    startActivity(intent);

                    finish();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(this, MailLoginActivity.class);
            startActivity(intent);
            finish();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
