/*
 * Drives the phone password-reset screen in two requests: the code button sends the country code
 * and phone number to ask for a verification code, and the confirm button sends them again with
 * the new Base64-encoded password and the typed code. Each HTTP callback turns the server result
 * code into a message for PhoneResetPasswordHandler, which shows a toast, closes the screen after
 * a successful reset, and stops TimeCount after a transport failure of the code request. TimeCount
 * locks the code button for 60 seconds after each code request. init must run before any click or
 * onDestroy, since it creates the timer.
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

public class PhoneResetPasswordActivity extends BaseActivity implements View.OnClickListener{

    LinearLayout mISOLayout;
    ImageView mBackImageView;
    TextView mISOTextView;
    TextView mPhoneTextView;
    TextView mPassWordTextView;
    TextView mPassWordV2TextView;
    TextView mVercodeTextView;
    Button mVercodeButton;
    RelativeLayout mConfirmLayout;

    /**
     * Sent as "isocode" with both requests; it defaults to "CN" until the picker returns a result
     * for request 11006.
     */
    String mISOCode = "CN";

    /**
     * Created in init; onDestroy cancels it so no tick touches the button after the activity is
     * gone.
     */
    TimeCount mTimeCount;
    Gson mGson = new Gson();
    /**
     * Built with the activity on the main thread, so messages sent from the HTTP callbacks are
     * handled on that thread.
     */
    PhoneResetPasswordHandler mPhoneResetPasswordHandler = new PhoneResetPasswordHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_phone_modifypsw);

        // runOnUiThread called from the UI thread runs init immediately, so mTimeCount exists
        // before onDestroy could cancel it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                init();
            }
        });
    }

    public void init(){
        mISOLayout = (LinearLayout)findViewById(R.id.phone_modifypsw_country);
        mBackImageView = (ImageView)findViewById(R.id.phone_modifypsw_back);
        mISOTextView = (TextView)findViewById(R.id.phone_modifypsw_iso);
        mPhoneTextView = (TextView)findViewById(R.id.phone_modifypsw_phone);
        mPassWordTextView = (TextView)findViewById(R.id.phone_modifypsw_psw);
        mPassWordV2TextView = (TextView)findViewById(R.id.phone_modifypsw_qrpsw);
        mVercodeTextView = (TextView)findViewById(R.id.phone_modifypsw_yzm);
        mVercodeButton = (Button)findViewById(R.id.phone_modifypsw_getyzm);
        mConfirmLayout = (RelativeLayout)findViewById(R.id.phone_modifypsw_next);

        mISOLayout.setOnClickListener(this);
        mBackImageView.setOnClickListener(this);
        mVercodeButton.setOnClickListener(this);
        mConfirmLayout.setOnClickListener(this);

        // 60000 ms in total with a tick every 1000 ms, so the button shows roughly sixty countdown
        // updates.
        mTimeCount = new TimeCount(60000, 1000);
    }

    @Override
    protected void onDestroy() {
        mTimeCount.cancel();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        Map map = new HashMap();
        switch (v.getId()){
            case R.id.phone_modifypsw_country:
                Intent intent = new Intent(this, CountryPageActivity.class);
                startActivityForResult(intent, 11006);
                break;
            case R.id.phone_modifypsw_back:
                finish();
                break;
            case R.id.phone_modifypsw_getyzm:
                // The code request needs only a non-empty, all-digit phone and a country code; the
                // password and code fields are not checked here.
                if (TextUtils.isEmpty(mPhoneTextView.getText().toString())){
                    AppUtil.showToast(getString(R.string.phone_string_phone_cannot_null));
                    break;
                }
                if (!AppUtil.isInteger(mPhoneTextView.getText().toString())){
                    break;
                }
                if (TextUtils.isEmpty(mISOCode)){
                    break;
                }
                // The countdown starts before the request is sent, so the button stays locked
                // while the request is in flight; only the transport-error message 135 releases it
                // early.
                mTimeCount.start();
                map.clear();
                map.put("isocode", mISOCode);
                map.put("phone", mPhoneTextView.getText().toString());
                map.put("vendor", "1");
                OkHttpUtils
                        .postString()
                        .url("http://api.account-service.example:8000/resetpassword_mobile.php")
                        .mediaType(MediaType.parse("application/json; charset=utf-8"))
                        .content(new Gson().toJson(map))
                        .build()
                        .execute(new Callback() {
                            @Override
                            public Object parseNetworkResponse(Response response, int id) throws Exception {
                                // A resultcode of 0 sends 131 (code sent), and any other code
                                // sends 108 with that code in arg1; a missing resultcode sends
                                // nothing.
                                String json = response.body().string();
                                PhoneResult result = mGson.fromJson(json, PhoneResult.class);
                                if (result.getResultcode() != null){
                                    if (result.getResultcode() == 0){
                                        Message message = new Message();
                                        message.what = 131;
                                        mPhoneResetPasswordHandler.sendMessage(message);
                                    }else {
                                        Message message = new Message();
                                        message.what = 108;
                                        message.arg1 = result.getResultcode();
                                        mPhoneResetPasswordHandler.sendMessage(message);
                                    }
                                }
                                return null;
                            }

                            @Override
                            public void onError(Call call, Exception e, int id) {
                                // This path uses what = 135 rather than 108, so the handler also
                                // stops the countdown; arg1 still carries 135 for the toast.
                                Message message = new Message();
                                message.what = 135;
                                message.arg1 = 135;
                                mPhoneResetPasswordHandler.sendMessage(message);
                            }

                            @Override
                            public void onResponse(Object response, int id) {

                            }
                        });
                break;
            case R.id.phone_modifypsw_next:
                // Checks run in order and the first failure ends the click: both password fields
                // filled, the two equal, phone non-empty and all digits, code non-empty, country
                // code set, then the length rule.
                if (TextUtils.isEmpty(mPassWordTextView.getText().toString())){
                    AppUtil.showToast(getString(R.string.phone_string_psw_cannot_null));
                    break;
                }
                if (TextUtils.isEmpty(mPassWordV2TextView.getText().toString())){
                    AppUtil.showToast(getString(R.string.phone_string_psw_cannot_null));
                    break;
                }
                if (!mPassWordTextView.getText().toString().equals(mPassWordV2TextView.getText().toString())){
                    AppUtil.showToast(getString(R.string.phone_string_psw_unlike));
                    break;
                }
                if (TextUtils.isEmpty(mPhoneTextView.getText().toString())){
                    AppUtil.showToast(getString(R.string.phone_string_phone_cannot_null));
                    break;
                }
                if (!AppUtil.isInteger(mPhoneTextView.getText().toString())){
                    break;
                }
                if (TextUtils.isEmpty(mVercodeTextView.getText().toString())){
                    AppUtil.showToast(getString(R.string.phone_string_yzm_cannot_null));
                    break;
                }
                if (TextUtils.isEmpty(mISOCode)){
                    break;
                }
                // Length is checked on the first password field, inclusive at both ends: 5
                // characters are refused, 6 and 16 pass, 17 are refused.
                if (mPassWordTextView.getText().toString().length()<6
                        || mPassWordTextView.getText().toString().length()>16){
                    AppUtil.showToast(getString(R.string.phone_string_psw_in_6_to_16));
                    break;
                }
                map.clear();
                map.put("isocode", mISOCode);
                map.put("phone", mPhoneTextView.getText().toString());
                // The new password goes out Base64-encoded with the typed verification code; the
                // confirmation field is only compared locally.
                map.put("password", AppUtil.Base64Encode(mPassWordTextView.getText().toString()));
                map.put("verificationcode", mVercodeTextView.getText().toString());
                map.put("vendor", "1");
                OkHttpUtils
                        .postString()
                        .url("http://api.account-service.example:8000/reset_user.php")
                        .mediaType(MediaType.parse("application/json; charset=utf-8"))
                        .content(new Gson().toJson(map))
                        .build()
                        .execute(new Callback() {
                            @Override
                            public Object parseNetworkResponse(Response response, int id) throws Exception {
                                // A resultcode of 0 sends 134, which closes the screen; other
                                // codes send 108 with that code in arg1, and a missing resultcode
                                // sends nothing.
                                String json = response.body().string();
                                PhoneResult result = mGson.fromJson(json, PhoneResult.class);
                                if (result.getResultcode() != null){
                                    if (result.getResultcode() == 0){
                                        Message message = new Message();
                                        message.what = 134;
                                        mPhoneResetPasswordHandler.sendMessage(message);
                                    }else {
                                        Message message = new Message();
                                        message.what = 108;
                                        message.arg1 = result.getResultcode();
                                        mPhoneResetPasswordHandler.sendMessage(message);
                                    }
                                }
                                return null;
                            }

                            @Override
                            public void onError(Call call, Exception e, int id) {
                                // A transport failure of the reset shows the toast for 135 through
                                // the 108 path and leaves the screen open.
                                Message message = new Message();
                                message.what = 108;
                                message.arg1 = 135;
                                mPhoneResetPasswordHandler.sendMessage(message);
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
        // Only a successful return for request 11006 is applied; a null isocode afterwards makes
        // both buttons stop at their empty-code check.
        if (requestCode == 11006 && resultCode == RESULT_OK){
            Bundle bundle = data.getExtras();
            String country = bundle.getString("country");
            mISOCode = bundle.getString("isocode");
            mISOTextView.setText(country);
        }
    }

    /**
     * Holds the code button's locked state from start until finish or cancel.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval){
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Each tick keeps the button unclickable and shows whole seconds left: 42500 ms
            // remaining shows 42 followed by the phone_string_time text.
            mVercodeButton.setClickable(false);
            mVercodeButton.setText(millisUntilFinished/1000 + getString(R.string.phone_string_time));
        }

        @Override
        public void onFinish() {
            // Runs when the timer ends and also when the handler calls it after cancel; it
            // restores the clickable button and its original label.
            mVercodeButton.setClickable(true);
            mVercodeButton.setText(getString(R.string.phone_string_get_yzm));
        }
    }

    /**
     * Handles request results on the main thread: 131 toasts that the code was sent, 134 toasts
     * and closes the screen, 108 toasts the code in arg1, and 135 also resets the code button.
     */
    private class PhoneResetPasswordHandler extends Handler {

        private final WeakReference<PhoneResetPasswordActivity> phoneModifyPswActivity;

        public PhoneResetPasswordHandler(PhoneResetPasswordActivity activity) {
            phoneModifyPswActivity = new WeakReference<PhoneResetPasswordActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 131:
                    AppUtil.showToast(getString(R.string.phone_string_get_yzm)+getString(R.string.phone_succeed));
                    break;

                case 134:
                    AppUtil.showToast(getString(R.string.phone_string_modify_psw)+getString(R.string.phone_succeed));
                    finish();
                    break;

                case 108:
                    AppUtil.phoneResultToast(msg.arg1);
                    break;

                case 135:
                    AppUtil.phoneResultToast(msg.arg1);
                    // stop the countdown and give the button back as its end does
                    mTimeCount.cancel();
                    mTimeCount.onFinish();
                    break;

                default:
                    break;
            }
        }
    }
}
