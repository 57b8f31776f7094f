/*
 * Registers an account by phone number in two network steps. The verification-code button posts
 * the country code and phone number, and the register area posts the phone, Base64-encoded
 * password and received code, both as JSON through OkHttpUtils. Each parse callback decodes the
 * body into PhoneResult and posts a Message to mPhoneUserRegisterHandler, which shows toasts and
 * finishes the screen after a successful registration. A 60-second TimeCount locks the code button
 * while waiting, and the handler releases it early when the code request fails. The country code
 * starts as "CN" and is replaced by whatever CountryPageActivity returns.
 */
package com.ml.cloudeye.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ml.cloudeye.BaseActivity;
import com.ml.cloudeye.R;
import com.ml.cloudeye.country.CountryPageActivity;
import com.ml.cloudeye.model.PhoneResult;
import com.ml.cloudeye.utils.AppUtil;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Response;

public class PhoneUserRegisterActivity extends BaseActivity implements View.OnClickListener {
    LinearLayout mISOLayout;
    ImageView mBackImageView;
    TextView mISOTextView, mPhoneTextView, mPassWordTextView, mPassWordV2TextView, mVercodeTextView;
    Button mVercodeButton;
    RelativeLayout mRegistLayout;

    /**
     * Sent with both requests. onActivityResult overwrites it with the picker's "isocode" extra,
     * and Bundle.getString gives null if that extra is absent, which the register checks then
     * treat as empty.
     */
    String mISOCode = "CN";
    /**
     * Built in init, so onDestroy's cancel relies on init having run during onCreate.
     */
    TimeCount mTimeCount;
    /**
     * Shared by both response parsers; the request bodies are serialized with fresh Gson instances
     * instead.
     */
    Gson mGson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_register);
        // onCreate already runs on the UI thread, so runOnUiThread executes init immediately and
        // the views are bound before onCreate returns.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                init();
            }
        });
    }

    public void init() {
        mISOLayout = (LinearLayout) findViewById(R.id.phone_rgs_country);
        mBackImageView = (ImageView) findViewById(R.id.phone_rgs_back);
        mISOTextView = (TextView) findViewById(R.id.phone_rgs_iso);
        mPhoneTextView = (TextView) findViewById(R.id.phone_rgs_phone);
        mPassWordTextView = (TextView) findViewById(R.id.phone_rgs_psw);
        mPassWordV2TextView = (TextView) findViewById(R.id.phone_rgs_qrpsw);
        mVercodeTextView = (TextView) findViewById(R.id.phone_rgs_yzm);
        mVercodeButton = (Button) findViewById(R.id.phone_rgs_getyzm);
        mRegistLayout = (RelativeLayout) findViewById(R.id.phone_rgs_rgs);

        mISOLayout.setOnClickListener(this);
        mBackImageView.setOnClickListener(this);
        mVercodeButton.setOnClickListener(this);
        mRegistLayout.setOnClickListener(this);
        // 60000 ms in total with a tick every 1000 ms; it is started only by the verification-code
        // branch of onClick.
        mTimeCount = new TimeCount(60000, 1000);
    }

    @Override
    protected void onDestroy() {
        mTimeCount.cancel();
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // One map per click, filled by whichever request branch runs; each branch clears it before
        // adding its own keys.
        Map<String, String> map = new HashMap<String, String>();
        switch (view.getId()) {
            case R.id.phone_rgs_back:
                finish();
                break;
            case R.id.phone_rgs_country:
                Intent intent = new Intent(this, CountryPageActivity.class);
                // This request code must match the check in onActivityResult, or the chosen
                // country is ignored.
                startActivityForResult(intent, 11005);
                break;
            case R.id.phone_rgs_getyzm:
                if (TextUtils.isEmpty(mPhoneTextView.getText().toString())) {
                    AppUtil.showToast(getString(R.string.phone_string_phone_cannot_null));
                    break;
                } else if (!AppUtil.isInteger(mPhoneTextView.getText().toString())) {
                    // A phone that AppUtil.isInteger rejects ends the click silently, with no
                    // toast.
                    break;
                }
                // The countdown starts before the request is sent, so the button is locked at
                // once. If the request fails, the message_yzm_error case in the handler cancels it
                // and restores the button.
                mTimeCount.start();
                map.clear();
                map.put("isocode", mISOCode);
                map.put("phone", mPhoneTextView.getText().toString());
                // Both requests send vendor as the fixed string "1".
                map.put("vendor", "1");

                // All outcomes reach the UI as Messages to the handler rather than through
                // onResponse, so toasts and view changes run on the handler's thread.
                OkHttpUtils.postString().url("http://m2.camera-service.example:8000/register_mobile.php").mediaType(MediaType.parse("application/json; charset=utf-8")).content(new Gson().toJson(map)).build().execute(new Callback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Message msg = new Message();
                        msg.what = message_yzm_error;
                        // arg1 is the same 135 that is used as message_yzm_error, and the handler
                        // passes it to AppUtil.phoneResultToast.
                        msg.arg1 = 135;
                        mPhoneUserRegisterHandler.sendMessage(msg);
                    }

                    @Override
                    public void onResponse(Object response, int id) {
                    }

                    @Override
                    public Object parseNetworkResponse(Response response, int id) throws Exception {
                        // The body is read once as a string. If the parsed resultcode is null, no
                        // message is posted at all and the user sees no feedback.
                        String json = response.body().string();
                        PhoneResult phoneResult = mGson.fromJson(json, PhoneResult.class);
                        if (null != phoneResult.getResultcode()) {
                            // A resultcode of 0 counts as success. Any other value travels as arg1
                            // to phoneResultToast; for example, a code of 3 produces the toast
                            // chosen for 3.
                            if (phoneResult.getResultcode() == 0) {
                                Message msg = new Message();
                                msg.what = message_yzm_success;
                                mPhoneUserRegisterHandler.sendMessage(msg);
                            } else {
                                Message msg = new Message();
                                msg.what = message_result_error;
                                msg.arg1 = phoneResult.getResultcode();
                                mPhoneUserRegisterHandler.sendMessage(msg);
                            }
                        }
                        // The return value is unused because onResponse is empty.
                        return null;
                    }
                });
                break;
            case R.id.phone_rgs_rgs:
                // Checks run in this order and stop at the first failure with at most one toast:
                // phone empty, phone non-numeric, either password empty, passwords differ, code
                // empty, country code empty, and password length outside 6 to 16.
                if (TextUtils.isEmpty(mPhoneTextView.getText().toString())) {
                    AppUtil.showToast(getString(R.string.phone_string_phone_cannot_null));
                    break;
                } else if (!AppUtil.isInteger(mPhoneTextView.getText().toString())) {
                    break;
                }

                if (TextUtils.isEmpty(mPassWordTextView.getText().toString())) {
                    AppUtil.showToast(getString(R.string.phone_string_psw_cannot_null));
                    break;
                }
                if (TextUtils.isEmpty(mPassWordV2TextView.getText().toString())) {
                    AppUtil.showToast(getString(R.string.phone_string_psw_cannot_null));
                    break;
                }
                if (!mPassWordTextView.getText().toString().equals(mPassWordV2TextView.getText().toString())) {
                    AppUtil.showToast(getString(R.string.phone_string_psw_unlike));
                    break;
                }
                if (TextUtils.isEmpty(mVercodeTextView.getText().toString())) {
                    AppUtil.showToast(getString(R.string.phone_string_yzm_cannot_null));
                    break;
                }
                // This stops with no toast. It happens when the picker returned no "isocode" or an
                // empty one.
                if (TextUtils.isEmpty(mISOCode)) {
                    break;
                }
                // The bounds are inclusive: lengths 6 and 16 pass, while 5 and 17 fail. Only the
                // first field is measured, which is enough because it already equals the second at
                // this point.
                if (mPassWordTextView.getText().toString().length() < 6 || mPassWordTextView.getText().toString().length() > 16) {
                    AppUtil.showToast(getString(R.string.phone_string_psw_in_6_to_16));
                    break;
                }
                map.clear();
                map.put("isocode", mISOCode);
                map.put("phone", mPhoneTextView.getText().toString());
                // The password is passed through AppUtil.Base64Encode, so the server receives the
                // encoded form, not the typed text.
                map.put("password", AppUtil.Base64Encode(mPassWordTextView.getText().toString()));
                map.put("verificationcode", mVercodeTextView.getText().toString());
                map.put("vendor", "1");

                OkHttpUtils.postString().url("http://m2.camera-service.example:8000/register_user.php").mediaType(MediaType.parse("application/json; charset=utf-8")).content(new Gson().toJson(map)).build().execute(new Callback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Message msg = new Message();
                        msg.what = message_result_error;
                        // A failed registration request is reported through message_result_error
                        // with 135. This shows a toast but leaves the countdown alone, unlike the
                        // code-request failure.
                        msg.arg1 = 135;
                        mPhoneUserRegisterHandler.sendMessage(msg);
                    }

                    @Override
                    public void onResponse(Object response, int id) {
                    }

                    @Override
                    public Object parseNetworkResponse(Response response, int id) throws Exception {
                        String json = response.body().string();
                        PhoneResult phoneResult = mGson.fromJson(json, PhoneResult.class);
                        if (null != phoneResult.getResultcode()) {
                            if (phoneResult.getResultcode() == 0) {
                                Message msg = new Message();
                                // On success the handler shows a toast and then closes this
                                // screen.
                                msg.what = message_regist_success;
                                mPhoneUserRegisterHandler.sendMessage(msg);
                            } else {
                                Message msg = new Message();
                                msg.what = message_result_error;
                                msg.arg1 = phoneResult.getResultcode();
                                mPhoneUserRegisterHandler.sendMessage(msg);
                            }
                        }
                        return null;
                    }
                });
                break;
        }
    }

    /**
     * Controls the verification-code button's label and clickability for one countdown; starting
     * it again restarts the 60 seconds.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            mVercodeButton.setClickable(false);//设置不能点击
            // The label shows whole seconds left followed by the unit string; for example, 45500
            // ms left gives 45500 / 1000 = 45.
            mVercodeButton.setText(millisUntilFinished / 1000 + getString(R.string.phone_string_time));
        }

        @Override
        public void onFinish() {
            // Also called directly by the handler right after cancel, to restore the button before
            // the 60 seconds are up.
            mVercodeButton.setClickable(true);
            mVercodeButton.setText(getString(R.string.phone_string_get_yzm));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the country picker's result is handled. If the result code is anything other than
        // RESULT_OK, the previous country and code are kept.
        if (requestCode == 11005) {
            if (resultCode == RESULT_OK) {
                // The "country" extra is only displayed, while "isocode" is what later requests
                // send.
                Bundle bundle = data.getExtras();
                String country = bundle.getString("country");
                mISOCode = bundle.getString("isocode");
                mISOTextView.setText(country);
            }
        }
    }

    /**
     * Created as a field while the activity is being constructed on the main thread, so it is
     * bound to the main looper. It keeps the activity only through a weak reference.
     */
    PhoneUserRegisterHandler mPhoneUserRegisterHandler = new PhoneUserRegisterHandler(this);
    /**
     * These are the Message.what values for the four outcomes; 135 is also reused as arg1 in both
     * onError callbacks.
     */
    private final static int message_yzm_success = 131;
    private final static int message_result_error = 108;
    private final static int message_regist_success = 132;
    private final static int message_yzm_error = 135;

    private class PhoneUserRegisterHandler extends Handler {
        private final WeakReference<PhoneUserRegisterActivity> phoneRegistActivity;

        public PhoneUserRegisterHandler(PhoneUserRegisterActivity phoneUserRegisterActivity) {
            phoneRegistActivity = new WeakReference<>(phoneUserRegisterActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Dispatches on msg.what. Any value not listed here is ignored.
            super.handleMessage(msg);
            switch (msg.what) {
                case message_yzm_success:
                    // The toast text is the "get code" label followed by the success word.
                    AppUtil.showToast(getString(R.string.phone_string_get_yzm) + getString(R.string.phone_succeed));
                    break;
                case message_result_error:
                    // Maps either a server resultcode or the 135 from a failed registration
                    // request to a toast through AppUtil.
                    AppUtil.phoneResultToast(msg.arg1);
                    break;
                case message_yzm_error:
                    AppUtil.phoneResultToast(msg.arg1);
                    // stop the countdown and give the button back as its end does
                    mTimeCount.cancel();
                    mTimeCount.onFinish();
                    break;
                case message_regist_success:
                    AppUtil.showToast(getString(R.string.phone_string_regist) + getString(R.string.phone_succeed));
                    // Ends the screen after a successful registration, which returns the user to
                    // the previous activity.
                    finish();
                    break;
            }
        }
    }
}
