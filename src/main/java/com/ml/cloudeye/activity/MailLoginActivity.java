/*
 * Runs the email login screen. It validates the email and password, posts them as JSON to a login
 * service, and on success saves the credentials and opens the main screen, first wiping local
 * device data when a different account logs in. It also offers two routes that skip the account:
 * reopening saved devices from the device database, or a LAN search whose results arrive through
 * SearchDevCallBack. Network callbacks and search results do not touch views; they post numbered
 * messages to MailLoginHandler, where all UI and storage follow-up happens. The remember-password
 * and auto-login checkboxes are mirrored into shared preferences under "rem_psw" and "self_login".
 */
package com.ml.cloudeye.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.apkfuns.logutils.LogUtils;
import com.google.gson.Gson;
import com.ml.cloudeye.BaseActivity;
import com.ml.cloudeye.LoginActivity;
import com.ml.cloudeye.R;
import com.ml.cloudeye.activity2.MainActivity2;
import com.ml.cloudeye.application.CloudEyeAPP;
import com.ml.cloudeye.model.DeviceLoginInfo;
import com.ml.cloudeye.model.DeviceRecord;
import com.ml.cloudeye.model.IP4Dev;
import com.ml.cloudeye.model.PhoneResult;
import com.ml.cloudeye.utils.AppUtil;
import com.ml.cloudeye.utils.ConstUtil;
import com.ml.cloudeye.utils.NetworkUtil;
import com.ml.cloudeye.utils.Popup4PortraitUtil;
import com.ml.cloudeye.utils.ScreenUtil;
import com.ml.cloudeye.utils.SharedPreferencesUtil;
import com.ml.cloudeye.utils.ShowLoadWindowUtil;
import com.p2p.cloudclientsdk.CloudEyeAPI;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Response;

/**
 * Registered as the click listener for every tappable view in init, so onClick dispatches on the
 * view id.
 */
public class MailLoginActivity extends BaseActivity implements View.OnClickListener {
    EditText mUserEditText;
    EditText mPasswordEditText;
    TextView mIsoTextView;
    TextView mResetPwdTextView;
    TextView mRegistTextView;
    TextView mUserTextView;
    LinearLayout mIsoLinearLayout;
    CheckBox mRemPswCheckBox;
    CheckBox mSelfLoginCheckBox;
    RelativeLayout mLoginRelativeLayout;
    RelativeLayout mP2PLoginRelativeLayout;

    TextView mLocalTextView;
    TextView mDirectTextView;

    RadioButton mMailRadioButton;
    RadioButton mPhoneRadioButton;

    /**
     * Set by message 880 just before a suffix is inserted, so the text watcher ignores that one
     * change instead of treating it as typing and reopening the suffix popup.
     */
    boolean mSelectMail = false;
    /**
     * Blocks a second login request while one is pending; it is set before the POST and cleared in
     * both response paths.
     */
    boolean mLoginMail = false;

    /**
     * Created during field initialisation on the main thread, so it runs there and every UI change
     * requested through it happens on that thread.
     */
    MailLoginHandler mMailLoginHandler = new MailLoginHandler(this);

    /**
     * UIDs accepted by AppUtil.filtrateDev during the current LAN search, in arrival order; it
     * feeds the search popup and the 3-second "no device" check.
     */
    List<String> mDevLists = new ArrayList<>();

    /**
     * Device network info parsed from each search callback, keyed by UID; message 806 reads the IP
     * and port from it. It is concurrent so the callback can write while the handler reads.
     */
    ConcurrentHashMap<String, IP4Dev> mIP4UidMap = new ConcurrentHashMap<>();

    Gson mGson = new Gson();

    /**
     * Only created when the activity starts without intent extras, so it may be null in onDestroy.
     */
    Runnable mShowPrivacyRunnable;

    /**
     * Posted 5 seconds after each search start so the search ends by itself.
     */
    Runnable mStopSearchRunnable = new Runnable() {
        @Override
        public void run() {
            CloudEyeAPI.StopSearch();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mail_login);
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, for example after the phone login screen opened
        // from here.
        mMailRadioButton.setChecked(true);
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
        // Ends any running search and drops pending runnables so they do not fire after the
        // activity is gone.
        CloudEyeAPI.StopSearch();
        if (mStopSearchRunnable != null)
            mMailLoginHandler.removeCallbacks(mStopSearchRunnable);
        if (mShowPrivacyRunnable != null)
            mMailLoginHandler.removeCallbacks(mShowPrivacyRunnable);
        if (ShowLoadWindowUtil.dialog != null){
            ShowLoadWindowUtil.dismiss();
        }
        super.onDestroy();
    }

    public void init() {
        mUserEditText = findViewById(R.id.mail_login_user);
        mPasswordEditText = findViewById(R.id.mail_login_psw);
        mIsoTextView = findViewById(R.id.mail_login_iso);
        mRegistTextView = findViewById(R.id.mail_login_rgs);
        mResetPwdTextView = findViewById(R.id.mail_login_modifypsw);
        mUserTextView = findViewById(R.id.mail_login_txtuser);
        mLocalTextView = findViewById(R.id.mail_login_local);
        mDirectTextView = findViewById(R.id.mail_login_direct);
        mIsoLinearLayout = findViewById(R.id.mail_login_country);
        mLoginRelativeLayout = findViewById(R.id.mail_login_login);
        mP2PLoginRelativeLayout = findViewById(R.id.mail_login_local_rl);

        mMailRadioButton = findViewById(R.id.mail_login_mail);
        mPhoneRadioButton = findViewById(R.id.mail_login_phone);

        mRegistTextView.setOnClickListener(this);
        mResetPwdTextView.setOnClickListener(this);
        mIsoLinearLayout.setOnClickListener(this);
        mLoginRelativeLayout.setOnClickListener(this);

        mLocalTextView.setOnClickListener(this);
        mDirectTextView.setOnClickListener(this);
        mP2PLoginRelativeLayout.setOnClickListener(this);
        mPhoneRadioButton.setOnClickListener(this);

        mRemPswCheckBox = findViewById(R.id.mail_login_rempsw);
        mSelfLoginCheckBox = findViewById(R.id.mail_login_zidong);
        // While auto-login is checked, unchecking remember-password is undone by setChecked(true).
        // That call re-enters this listener with the first branch taken, so nothing is written
        // here; the auto-login listener has already stored "1".
        mRemPswCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mSelfLoginCheckBox.isChecked()) {
                    mRemPswCheckBox.setChecked(true);
                } else {
                    if (isChecked) {
                        SharedPreferencesUtil.put(CloudEyeAPP.getInstance(), "rem_psw", "1");
                    } else {
                        SharedPreferencesUtil.put(CloudEyeAPP.getInstance(), "rem_psw", "0");
                    }
                }
            }
        });

        // Auto-login forces remember-password on and locks it. Turning auto-login off unlocks it
        // and writes "0" for both keys.
        mSelfLoginCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mRemPswCheckBox.setChecked(true);
                    mRemPswCheckBox.setClickable(false);
                    SharedPreferencesUtil.put(CloudEyeAPP.getInstance(), "self_login", "1");
                    SharedPreferencesUtil.put(CloudEyeAPP.getInstance(), "rem_psw", "1");
                } else {
                    mRemPswCheckBox.setClickable(true);
                    SharedPreferencesUtil.put(CloudEyeAPP.getInstance(), "self_login", "0");
                    SharedPreferencesUtil.put(CloudEyeAPP.getInstance(), "rem_psw", "0");
                }
            }
        });

        // Read once before the boxes are set, because setting the boxes below fires the listeners
        // above, which rewrite these same keys. A missing key reads as "" and counts as off, the
        // same as "0".
        String rempswflag = (String) SharedPreferencesUtil.get(CloudEyeAPP.getInstance(), "rem_psw", "");
        String selfloginflag = (String) SharedPreferencesUtil.get(CloudEyeAPP.getInstance(), "self_login", "");

        if (TextUtils.isEmpty(rempswflag) || rempswflag.equals("0")) {
            mRemPswCheckBox.setChecked(false);
        } else {
            mRemPswCheckBox.setChecked(true);
        }

        if (TextUtils.isEmpty(selfloginflag) || selfloginflag.equals("0")) {
            mRemPswCheckBox.setClickable(true);
            mSelfLoginCheckBox.setChecked(false);
        } else {
            mRemPswCheckBox.setChecked(true);
            mRemPswCheckBox.setClickable(false);
            mSelfLoginCheckBox.setChecked(true);
        }

        // Typing text that ends with "@" opens a popup of suffixes from R.array.mail, sized to
        // half the screen width and a fifth of its height. Any other text closes the popup.
        mUserEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mSelectMail) {
                    mSelectMail = false;
                } else {
                    if (s.toString().endsWith("@")) {
                        List<String> list4Mail = new ArrayList<>();
                        String[] string4Mail = getResources().getStringArray(R.array.mail);
                        if (string4Mail != null) {
                            for (int index = 0; index < string4Mail.length; index++) {
                                list4Mail.add(string4Mail[index]);
                            }
                        }
                        // Example: on a 1080 by 1920 screen the popup is 540 by 384 pixels.
                        int width = ScreenUtil.getSrceenWidth(MailLoginActivity.this) / 2;
                        int height = ScreenUtil.getSrceenHeight(MailLoginActivity.this) / 5;
                        // The handler and code 880 are passed in, matching the handler case that
                        // appends the picked suffix.
                        Popup4PortraitUtil.initMailWindow(MailLoginActivity.this, mMailLoginHandler, list4Mail, width,
                                height, "mail", 880);
                        // If the popup is already showing, it is closed instead, so the popup
                        // toggles.
                        if (!Popup4PortraitUtil.mMailWindow.isShowing()) {
                            Popup4PortraitUtil.showMailWindow(mUserEditText);
                        } else {
                            Popup4PortraitUtil.mMailWindow.dismiss();
                        }
                    } else {
                        if (Popup4PortraitUtil.mMailWindow != null)
                            Popup4PortraitUtil.mMailWindow.dismiss();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Extras supplied by the starting intent take priority for the email and password, and the
        // privacy popup is then not scheduled. Otherwise the saved email is filled in, and the
        // saved password only when rem_psw was "1".
        Bundle bundle = this.getIntent().getExtras();
        if (null != bundle) {
            mUserEditText.setText(bundle.getString("email"));
            mPasswordEditText.setText(bundle.getString("password"));
        } else {
            mUserEditText.setText((String) SharedPreferencesUtil.get(CloudEyeAPP.getInstance(), "email", ""));
            // rempswflag cannot be null here because its default is "".
            if (rempswflag.equals("1")) {
                mPasswordEditText.setText((String) SharedPreferencesUtil.get(CloudEyeAPP.getInstance(), "password", ""));
            }
            // Shows the privacy popup, anchored to mDirectTextView, only while "privacy_show" is
            // still empty. It is posted with a delay, so it runs after onCreate has returned.
            mShowPrivacyRunnable = new Runnable() {
                @Override
                public void run() {
                    String privacyagreeflag = (String) SharedPreferencesUtil.get(CloudEyeAPP.getInstance(),
                            "privacy_show", "");
                    if (TextUtils.isEmpty(privacyagreeflag)) {
                        Popup4PortraitUtil.initShowPrivacyWindow2(MailLoginActivity.this);
                        if (!Popup4PortraitUtil.mShowPrivacy2.isShowing()) {
                            Popup4PortraitUtil.showPrivacyWindow2(mDirectTextView);
                        } else {
                            Popup4PortraitUtil.mShowPrivacy2.dismiss();
                        }
                    }
                }
            };
            mMailLoginHandler.postDelayed(mShowPrivacyRunnable, 1000);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the email login case fills this map.
        Map<String, String> map = new HashMap();
        switch (v.getId()) {
            case R.id.mail_login_phone:
                startActivity(new Intent(MailLoginActivity.this, PhoneLoginActivity.class));
                break;
            case R.id.mail_login_rgs://注册
                Intent intentR = new Intent(MailLoginActivity.this, MailRegisterActivity.class);
                startActivity(intentR);
                break;
            case R.id.mail_login_modifypsw:
                Intent intent = new Intent(MailLoginActivity.this, MailResetPasswordActivity.class);
                startActivity(intent);
                break;
            case R.id.mail_login_login: // 点击登录
                // Each login route records its own mode value (1, 2 or 3) in the shared
                // CloudEyeAPP.mLoginModel before it proceeds.
                CloudEyeAPP.mLoginModel = 1;
                map.clear();
                // Checks run in this order: empty password, empty email, missing "@", pending
                // request. Example: email "abc" with any password shows mail_upload_failed and
                // sends nothing.
                if (TextUtils.isEmpty(mPasswordEditText.getText().toString())) {
                    AppUtil.showToast(getString(R.string.mail_string_psw_cannot_null));
                    break;
                }

                if (TextUtils.isEmpty(mUserEditText.getText().toString())) {
                    AppUtil.showToast(getString(R.string.mail_string_mail_cannot_null));
                    break;
                }
                if (!mUserEditText.getText().toString().contains("@")) {
                    AppUtil.showToast(getString(R.string.mail_upload_failed));
                    break;
                }
                if (mLoginMail) {
                    AppUtil.showToast(getString(R.string.please_wait_while_the_last_operation_is_being_performed));
                    break;
                }
                // Set before the request so a quick second tap is rejected by the check above.
                mLoginMail = true;
                // Body sent: {"vendor":"1","email":<as typed>,"password":<Base64 of the typed
                // password>}; unlike the saved copy, the email is not trimmed here.
                map.put("vendor", "1");
                map.put("email", mUserEditText.getText().toString());
                map.put("password", AppUtil.Base64Encode(mPasswordEditText.getText().toString()));
                String url = "http://m1.cloud-service.example:8000/login_member_email.php";
                // The dialog is dismissed by message 108, or in onDestroy after a successful login
                // finishes the activity.
                ShowLoadWindowUtil.showLoadDialogPB(0.5f, MailLoginActivity.this,
                        getString(R.string.string_request_login));
                // The connect timeout is 30 seconds.
                OkHttpUtils.postString().url(url).mediaType(MediaType.parse("application/json; charset=utf-8"))
                        .content(new Gson().toJson(map)).build().connTimeOut(30000)
                        .execute(new Callback() {
                            @Override
                            public Object parseNetworkResponse(Response response, int id) throws Exception {
                                mLoginMail = false;
                                String json = response.body().string();
                                PhoneResult result = CloudEyeAPP.gson.fromJson(json, PhoneResult.class);
                                LogUtils.e("==json==" + json);
                                if (result.getResultcode() != null) {
                                    if (result.getResultcode() == 0) {
                                        Message message = new Message();
                                        message.what = 133;
                                        mMailLoginHandler.sendMessage(message);
                                    } else {
                                        Message message = new Message();
                                        message.what = 108;
                                        message.arg1 = result.getResultcode();
                                        mMailLoginHandler.sendMessage(message);
                                    }
                                }
                                return null;
                            }

                            @Override
                            public void onError(Call call, Exception e, int id) {
                                // A transport failure is reported through the same 108 path, with
                                // 135 in arg1 as the code for AppUtil.phoneResultToast.
                                mLoginMail = false;
                                Message message = new Message();
                                message.what = 108;
                                message.arg1 = 135;
                                mMailLoginHandler.sendMessage(message);
                            }

                            @Override
                            public void onResponse(Object response, int id) {

                            }
                        });
                break;
            case R.id.mail_login_local_rl://点击P2P登录
                CloudEyeAPP.mLoginModel = 2;
                localLogin();
                break;
            case R.id.mail_login_direct://点击局域网登录
                CloudEyeAPP.mLoginModel = 3;
                directLogin();
                break;
        }
    }

    /**
     * Fills the shared login map from saved device records without contacting the server. It then
     * opens MainActivity2 when at least one device exists, or LoginActivity when none do, and
     * finishes this screen.
     */
    public void localLogin() {
        CloudEyeAPP.getSplitScreenNum();
        try {
            // A failed state refresh is printed and ignored, so saved devices still load.
            CloudEyeAPP.getDeviceDB().updateDeviceRecordState();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ArrayList<DeviceRecord> deviceRecordList = CloudEyeAPP.getDeviceDB().getDeviceRecords();
        int count = deviceRecordList.size();
        if (count != 0) {
            // Locks the shared map while filling it, so code elsewhere that synchronizes on it
            // sees either none or all of the entries.
            synchronized (CloudEyeAPP.mLoginMap) {
                for (int index = 0; index < count; index++) {
                    // Every entry starts offline with handle 0, type 255 and counters at zero;
                    // only state, name, user name and password come from the record.
                    DeviceLoginInfo devLoginInfo = new DeviceLoginInfo();
                    devLoginInfo.setHandle(0);
                    devLoginInfo.setState(deviceRecordList.get(index).getDevState());
                    devLoginInfo.setDevname(deviceRecordList.get(index).getDevName());
                    devLoginInfo.setUsername(deviceRecordList.get(index).getUserName());
                    devLoginInfo.setPassword(deviceRecordList.get(index).getPassword());
                    devLoginInfo.setNatType(0);
                    devLoginInfo.setDevType(255);
                    devLoginInfo.setAlarmInNum(0);
                    devLoginInfo.setDiskNum(0);
                    devLoginInfo.setTryCount(0);
                    devLoginInfo.setOnline(false);
                    devLoginInfo.setErrorCode(0);
                    devLoginInfo.setVersion(0);
                    devLoginInfo.setBuildDate(0);

                    devLoginInfo.setUpgrade(0);
                    // Keyed by UID, so a repeated UID overwrites the earlier entry.
                    CloudEyeAPP.mLoginMap.put(deviceRecordList.get(index).getUid(), devLoginInfo);
                }
            }
        }
        if (count != 0) {
            Intent indexIntent = new Intent(MailLoginActivity.this, MainActivity2.class);
            startActivity(indexIntent);
            finish();
        } else {
            Intent indexIntent = new Intent(MailLoginActivity.this, LoginActivity.class);
            startActivity(indexIntent);
            finish();
        }
    }

    /**
     * Works only on Wi-Fi. It clears the previous results, restarts the SDK search with this
     * activity as the callback target, and schedules a stop at 5 seconds and an empty-result toast
     * at 3 seconds.
     */
    public void directLogin() {
        if (NetworkUtil.getNetWorkState(this) != NetworkUtil.NETWORK_WIFI) {
            AppUtil.showToast(getString(R.string.mail_string_open_wifi));
        } else {
            mDevLists.clear();
            mIP4UidMap.clear();
            CloudEyeAPI.StopSearch();
            CloudEyeAPI.StartSearch(ConstUtil.SEARCH_PORT, this);
            // Removing the pending stop first means repeated taps end the search 5 seconds after
            // the latest tap, not the first.
            if (mStopSearchRunnable != null)
                mMailLoginHandler.removeCallbacks(mStopSearchRunnable);
            mMailLoginHandler.postDelayed(mStopSearchRunnable, 5000);
            mMailLoginHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mDevLists.size() == 0) {
                        AppUtil.showToast(getString(R.string.mail_string_no_dev));
                    }
                }
            }, 3000);
        }
    }

    /**
     * Called by the search started in directLogin. The UID bytes become a string using the
     * platform default charset. The buffer is parsed as JSON into IP4Dev and stored by UID, and
     * message 805 hands the UID to the main thread.
     */
    public void SearchDevCallBack(byte[] byDevUid, byte[] byBuf, int nBufSize, Object lpUser) {
        String uid = new String(byDevUid);
        Message message = new Message();
        message.obj = uid;
        message.what = 805;
        mMailLoginHandler.sendMessage(message);
        mIP4UidMap.put(uid, mGson.fromJson(new String(byBuf), IP4Dev.class));
        LogUtils.i("call SearchDevCallBack UID=" + uid + " BufSize=" + new String(byBuf));
    }

    /**
     * Handles the message codes posted in this class: 108 failure toast, 133 login success, 805
     * device found, 806 device chosen, 880 mail suffix picked.
     */
    private class MailLoginHandler extends Handler {
        private final WeakReference<MailLoginActivity> mailLoginActivity;

        public MailLoginHandler(MailLoginActivity activity) {
            mailLoginActivity = new WeakReference<MailLoginActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 108:
                    ShowLoadWindowUtil.dismiss();
                    // arg1 holds the server resultcode, or 135 for a transport failure.
                    AppUtil.phoneResultToast(msg.arg1);
                    break;
                case 133: // 登录成功
                    CloudEyeAPP.getSplitScreenNum();
                    try {
                        CloudEyeAPP.getDeviceDB().updateDeviceRecordState();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    AppUtil.showToast(getString(R.string.mail_string_login) + getString(R.string.mail_succeed));
                    String savedEmail = (String) SharedPreferencesUtil.get(CloudEyeAPP.getInstance(), "email", "");
                    if (mUserEditText.getText().toString().trim().equals(savedEmail) || TextUtils.isEmpty(savedEmail)) {
                        LogUtils.e("not delete=");
                    } else {
                        // Also clears the checkbox flags, so both boxes read as off on the next
                        // start.
                        SharedPreferencesUtil.remove(CloudEyeAPP.getInstance(), "isocode");
                        SharedPreferencesUtil.remove(CloudEyeAPP.getInstance(), "phone");
                        SharedPreferencesUtil.remove(CloudEyeAPP.getInstance(), "email");
                        SharedPreferencesUtil.remove(CloudEyeAPP.getInstance(), "password");
                        SharedPreferencesUtil.remove(CloudEyeAPP.getInstance(), "rem_psw");
                        SharedPreferencesUtil.remove(CloudEyeAPP.getInstance(), "self_login");
                        CloudEyeAPP.cleanFileRecords();
                        AppUtil.deletefileV3("/preopenchannel.dat");
                        // The device list is read before rows are deleted, so each UID's rows can
                        // be removed from the device, server-address and alarm-rule stores.
                        ArrayList<DeviceRecord> deviceRecordList = CloudEyeAPP.getDeviceDB().getDeviceRecords();
                        CloudEyeAPP.getAlarmDataDB().delAlarmRecords();
                        if (deviceRecordList != null && deviceRecordList.size() > 0) {
                            for (int i = 0; i < deviceRecordList.size(); i++) {
                                CloudEyeAPP.getDeviceDB().delDeviceRecord(deviceRecordList.get(i).getUid());
                                CloudEyeAPP.getServerAddr4DevDB()
                                        .delServerAddr4Dev(deviceRecordList.get(i).getUid());
                                CloudEyeAPP.getAlarmRuleDB().delAlarmRuleRecord(deviceRecordList.get(i).getUid());
                            }
                        }
                        // After logging out devices, every playback window is reset to channel
                        // 0xffff, stream type 0 and audio off.
                        CloudEyeAPP.logout4Devices();
                        for (int index = 0; index < CloudEyeAPP.mWindowParams.length; index++) {
                            CloudEyeAPP.mWindowParams[index].setChannel(0xffff);
                            CloudEyeAPP.mWindowParams[index].setStreamType(0);
                            CloudEyeAPP.mWindowParams[index].setPlayAudio(false);
                            CloudEyeAPP.mWindowParams[index].setPlayAudio(false);
                        }
                        CloudEyeAPP.mDownDeviceFlag = false;
                    }
                    // The trimmed email and password are saved after every successful login,
                    // whatever the remember setting.
                    SharedPreferencesUtil.put(CloudEyeAPP.getInstance(), "email",
                            mUserEditText.getText().toString().trim());
                    SharedPreferencesUtil.put(CloudEyeAPP.getInstance(), "password",
                            mPasswordEditText.getText().toString().trim());
                    Intent indexIntent = new Intent(MailLoginActivity.this, MainActivity2.class);
                    startActivity(indexIntent);
                    finish();
                    break;
                case 805:
                    // Only UIDs that AppUtil.filtrateDev accepts are listed. The popup is rebuilt
                    // with the whole list on each new device, so it always shows everything found
                    // so far.
                    if (AppUtil.filtrateDev((String) msg.obj)) {
                        mDevLists.add((String) msg.obj);
                        if (Popup4PortraitUtil.mSerarchWindow != null)
                            Popup4PortraitUtil.mSerarchWindow.dismiss();
                        Popup4PortraitUtil.mSerarchWindow = null;
                        Popup4PortraitUtil.initSearchWindow(MailLoginActivity.this, mDevLists, mMailLoginHandler);
                        if (!Popup4PortraitUtil.mSerarchWindow.isShowing()) {
                            Popup4PortraitUtil.showSearchWindow(mUserTextView);
                        } else {
                            Popup4PortraitUtil.mSerarchWindow.dismiss();
                        }
                    }
                    break;
                // msg.obj is used as a key into mIP4UidMap, so it must be a UID already reported
                // by SearchDevCallBack. The search stops, all saved devices are deleted, and
                // LoginActivity opens with the device's IP, port, UID and a generated name.
                case 806:
                    CloudEyeAPI.StopSearch();

                    ArrayList<DeviceRecord> deviceRecordList = CloudEyeAPP.getDeviceDB().getDeviceRecords();
                    CloudEyeAPP.getAlarmDataDB().delAlarmRecords();
                    if (deviceRecordList != null && deviceRecordList.size() > 0) {
                        for (int i = 0; i < deviceRecordList.size(); i++) {
                            CloudEyeAPP.getDeviceDB().delDeviceRecord(deviceRecordList.get(i).getUid());
                            CloudEyeAPP.getServerAddr4DevDB().delServerAddr4Dev(deviceRecordList.get(i).getUid());
                            CloudEyeAPP.getAlarmRuleDB().delAlarmRuleRecord(deviceRecordList.get(i).getUid());
                        }
                    }
                    // Picks the first free name from the record count plus one. Example: with no
                    // records left it tries "DeviceName1", then "DeviceName2" if the first is
                    // taken.
                    int count = CloudEyeAPP.getDeviceDB().getDeviceRecordCount() + 1;
                    String devname = "DeviceName" + count;
                    while (CloudEyeAPP.getDeviceDB().checkDevReocrdByName(devname)) {
                        count++;
                        devname = "DeviceName" + count;
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("ip", mIP4UidMap.get((String) msg.obj).getRemoteIP());
                    bundle.putString("port", "" + mIP4UidMap.get((String) msg.obj).getDirectPort());
                    bundle.putString("uid", (String) msg.obj);
                    bundle.putString("devname",devname);
                    Intent intentL = new Intent(MailLoginActivity.this, LoginActivity.class);
                    intentL.putExtras(bundle);
                    MailLoginActivity.this.startActivity(intentL);
                    MailLoginActivity.this.finish();
                    break;
                // mSelectMail is raised first so the text watcher skips this edit. The picked
                // suffix is appended to the trimmed text, and the cursor moves to the end.
                case 880:
                    mSelectMail = true;
                    String mail = msg.getData().getString("mail");
                    mUserEditText.setText(mUserEditText.getText().toString().trim() + mail);
                    mUserEditText.setSelection(mUserEditText.getText().length());
                    break;
            }
        }
    }
}
