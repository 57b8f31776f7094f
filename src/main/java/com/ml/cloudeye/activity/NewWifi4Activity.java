/*
 * Collects the Wi-Fi SSID and password that a device should join and sends them to the device
 * through CloudEyeAPI.TranControlv4. When the device reports success, it opens NewWifi5Activity
 * with the values that were sent. The search button starts a scan, and the broadcast receiver
 * turns the results into a list dialog; picking an entry posts SET_SSID to the handler, which
 * fills the SSID field and any password remembered in shared preferences. Pending requests are
 * kept in mRequestMap by sequence number; ResponseThread matches replies to them and
 * CheckRequestThread times them out, both running between onResume and onPause. mCounter lets only
 * one request be outstanding at a time.
 */
package com.ml.cloudeye.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.apkfuns.logutils.LogUtils;
import com.google.gson.Gson;
import com.ml.cloudeye.BaseActivity;
import com.ml.cloudeye.R;
import com.ml.cloudeye.application.CloudEyeAPP;
import com.ml.cloudeye.model.IP4Wifi;
import com.ml.cloudeye.model.PostBody;
import com.ml.cloudeye.model.RequestParam;
import com.ml.cloudeye.model.Responsev24TranControl;
import com.ml.cloudeye.model.Responsev2Param;
import com.ml.cloudeye.smartconfig.TransControlV4Param;
import com.ml.cloudeye.utils.AppUtil;
import com.ml.cloudeye.utils.JumpToSettingUtil;
import com.ml.cloudeye.utils.Popup4PortraitUtil;
import com.ml.cloudeye.utils.SharedPreferencesUtil;
import com.ml.cloudeye.utils.ShowLoadWindowUtil;
import com.ml.cloudeye.utils.WifiAutoConnectManager;
import com.p2p.cloudclientsdk.CloudEyeAPI;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class NewWifi4Activity extends BaseActivity implements View.OnClickListener {

    public static final int REQ_QR_CODE = 11002;
    public static final int REQ_PERM_CAMERA = 11003;

    // 设置WIFI
    // 设置设备-->WiFi SSID&WiFi密码
    public static final int SET_DEV_SSID = 111;
    // 选择WiFi SSID
    public static final int SET_SSID = 222;
    // 选择设备类型
    public static final int SET_DEV_TYPE = 333;
    // 选择加密类型
    public static final int SET_TYPE = 444;
    // 连接WiFi
    public static final int CONNECT_WIFI = 555;
    // 设置路由器
    public static final int SET_WIFI_FAILED = 666;
    // 获取设备UID
    public static final int GET_UID_FAILED = 777;
    // 设置设备DHCP/IP地址
    public static final int SET_IP_FINISH = 811;
    // 设置设备DHCP/IP地址子网掩码
    public static final int SET_MASK_FINISH = 812;
    // 设置设备DHCP/IP默认网关
    public static final int SET_GATEWAY_FINISH = 813;

    /**
     * Shared-preferences key for the map from SSID to the last password entered for it, read by
     * setPsw and written by saveMap.
     */
    public static final String SHARE_MAP = "wifi3";
    /**
     * Kept so that a new search can cancel the task started by the previous one before starting
     * another.
     */
    NewWifi4Activity.WorkAsyncTask mWorkAsyncTask = null;
    // Wifi 信息相关
    List<ScanResult> mScanResultList = new ArrayList<ScanResult>();
    /**
     * Created in initWifiState, registered in onResume and unregistered in onPause, so scan
     * results reach this screen only while it is in front.
     */
    private BroadcastReceiver mWifiSearchBroadcastReceiver;
    private IntentFilter mWifiSearchIntentFilter;

    // 配置设备Wi-Fi，显示Wifi列表
    PopupWindow mSerarchWindow = null;
    // 配置设备Wi-Fi，设置设备
    NewWifi1Handler mDevWifiConfigHandler = new NewWifi1Handler(this);
    /**
     * Rows for the search dialog, rebuilt from each scan result while a search is pending; the
     * dialog's adapter holds this same list object.
     */
    List<IP4Wifi> mIP4WifiList = new ArrayList<IP4Wifi>();
    TextView mHelpTextView;
    ImageView mBackView;
    RelativeLayout mNextRelativeLayout;
    EditText mSSIDEditText;
    EditText mPswEditText;
    ImageButton mSearchImageButton;
    ToggleButton mEyeButton;
    ImageView mWifiLine;

    /**
     * Starts checked; unchecking it asks for confirmation before the IP, mask and gateway fields
     * are shown.
     */
    CheckBox mDHCPCheckBox;
    LinearLayout mIPLayout;
    EditText mIPaddrEditText;
    EditText mMaskEditText;
    EditText mGateWayEditText;

    // 活动引用
    private static WeakReference<NewWifi4Activity> sActivityRef;
    /**
     * The Wi-Fi list dialog, replaced each time initSearchWindow2 runs.
     */
    private Dialog dialog;

    /**
     * SSID last picked from the list dialog, set in the SET_SSID case of the handler.
     */
    String mSsid = "";
    /**
     * Starts as no password and is replaced by a lookup in initWifiState, on SET_SSID and again on
     * Next.
     */
    WifiAutoConnectManager.WifiCipherType mCipherType = WifiAutoConnectManager.WifiCipherType.WIFICIPHER_NOPASS;
    // What the last Next sent to the device, passed on to the next screen when the device accepts.
    String mSentSsid = "";
    String mSentPsw = "";
    /**
     * Holds 6 or 0, as chosen from the cipher type in onClick.
     */
    int mSentType = 0;

    /**
     * The receiver builds the list dialog only when this is 2, which the search button sets.
     */
    public int mWifiListFrom = 0;
    /**
     * Volatile because WorkAsyncTask sets it on a background thread while the receiver reads and
     * clears it on the main thread. While it is true, the search button does nothing.
     */
    volatile boolean isClickFlag = false;

    /**
     * Each ...Flag field keeps its thread's loop running; each ...ExitFlag field is set by its
     * thread when the loop ends, and stopResponseThread waits on those before resetting the
     * fields.
     */
    boolean mResposeThreadFlag = false;
    boolean mCheckResponseThreadFlag = false;
    boolean mResposeThreadExitFlag = true;
    boolean mCheckResponseThreadExitFlag = true;

    /**
     * Non-null while the matching thread runs, which keeps startResponseThread from starting a
     * second copy.
     */
    ResponseThread mResponseThread = null;
    CheckRequestThread mCheckRequestThread = null;

    /**
     * Requests still waiting for a reply, keyed by sequence number as a string. The lock below
     * makes each lookup-and-remove or scan-and-remove a single step between the sending code and
     * the two threads.
     */
    ConcurrentHashMap<String, RequestParam> mRequestMap = new ConcurrentHashMap<String, RequestParam>();
    private final ReentrantLock mLock4RequestMap = new ReentrantLock(true);
    /**
     * Guards mCounter in canDoOperation, selfPlusCounter and selfSubtractCounter.
     */
    private final ReentrantLock mLock4Counter = new ReentrantLock(true);
    Gson mGson = new Gson();
    /**
     * Number of requests sent and not yet answered or timed out; canDoOperation allows a send only
     * when it is zero.
     */
    int mCounter = 0;

    /**
     * Device UID from the "Uid" extra; stays empty when the intent carries no extras, and is
     * passed on as "DevUid".
     */
    String mUid = "";

    /**
     * Handler message codes for request outcomes. Requst_result has the same value, 111, as
     * SET_DEV_SSID, so a message with that what lands in the SET_DEV_SSID case.
     */
    final int Requst_result = 111;
    final int Requst_timeout = 112;
    final int Requst_failed = 113;

    /**
     * Lets other code close this screen through the weak reference set in onCreate; does nothing
     * if no instance is alive.
     */
    public static void finishActivity() {
        if (sActivityRef != null && sActivityRef.get() != null) {
            sActivityRef.get().finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A weak reference, so this static field does not keep a finished activity in memory.
        sActivityRef = new WeakReference<>(this);
        setContentView(R.layout.activity_newwifi1);
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            mUid = bundle.getString("Uid");
        }
        // init must run first, because initWifiState writes into the SSID and password fields that
        // init looks up.
        init();
        initWifiState();
    }

    /**
     * 初始化UI组件
     */
    public void init() {
        mHelpTextView = (TextView) findViewById(R.id.newwifi1_help);

        String text = getString(R.string.string_new_wifi_help6);

        SpannableString spannable = new SpannableString(text);
        // The span only styles the whole help text red and underlined; its onClick is empty, and
        // taps are handled by this activity's onClick through the listener set on mHelpTextView.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.red));
                ds.setUnderlineText(true);
            }
        };

        spannable.setSpan(clickableSpan, 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // LinkMovementMethod lets the text view pass touches to the span.
        mHelpTextView.setMovementMethod(LinkMovementMethod.getInstance());
        mHelpTextView.setText(spannable);


        mBackView = (ImageView) findViewById(R.id.newwifi1_back);

        mNextRelativeLayout = (RelativeLayout) findViewById(R.id.newwifi1_next);
        mSSIDEditText = (EditText) findViewById(R.id.newwifi1_ssid);
        mPswEditText = (EditText) findViewById(R.id.newwifi1_psw);

        mSearchImageButton = (ImageButton) findViewById(R.id.newwifi1_search);
        mEyeButton = (ToggleButton) findViewById(R.id.newwifi1_eye);
        mWifiLine = (ImageView) findViewById(R.id.newwifi1_line);
        mDHCPCheckBox = (CheckBox) findViewById(R.id.newwifi1_dhcp);

        mIPLayout = (LinearLayout) findViewById(R.id.newwifi1_ip_ly);
        mIPaddrEditText = (EditText) findViewById(R.id.newwifi1_ip);
        mMaskEditText = (EditText) findViewById(R.id.newwifi1_mask);
        mGateWayEditText = (EditText) findViewById(R.id.newwifi1_gateway);


        mEyeButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    mPswEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());//设置EditText文本为可见的
                else {
                    mPswEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());//设置EditText文本为隐藏的
                }
                // Keeps the cursor at the end of the password after the text is switched between
                // shown and hidden.
                mPswEditText.setSelection(mPswEditText.getText().length());
            }
        });

        // Set before the listener is attached, so the confirmation dialog does not appear at
        // start-up.
        mDHCPCheckBox.setChecked(true);

        mDHCPCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mIPLayout.setVisibility(View.GONE);
                } else {
                    // Unchecking asks first. Cancel checks the box again, which fires this
                    // listener with isChecked true and hides the IP layout; confirm shows the IP
                    // fields.
                    new AlertDialog.Builder(NewWifi4Activity.this)
                            .setTitle(getString(R.string.prompt))
                            .setMessage(getString(R.string.dev_wifi_config_dhcp))
                            .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    mDHCPCheckBox.setChecked(true);
                                }
                            })
                            .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mIPLayout.setVisibility(View.VISIBLE);
                                }
                            }).show();
                }
            }
        });


        mIPaddrEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Debounce: each edit removes the pending run and restarts a one-second wait, so
                // SET_IP_FINISH is sent once, one second after the last change.
                if (null != mDelayIPRun) {
                    mDevWifiConfigHandler.removeCallbacks(mDelayIPRun);
                }
                mDevWifiConfigHandler.postDelayed(mDelayIPRun, 1000);
                LogUtils.e("ipwww==" + editable.toString());
            }
        });

        mMaskEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Same one-second debounce as the IP field, sending SET_MASK_FINISH.
                if (null != mDelayMaskRun) {
                    mDevWifiConfigHandler.removeCallbacks(mDelayMaskRun);
                }
                mDevWifiConfigHandler.postDelayed(mDelayMaskRun, 1000);
                LogUtils.e("imsssw==" + editable.toString());
            }
        });

        mBackView.setOnClickListener(this);
        mHelpTextView.setOnClickListener(this);
        mNextRelativeLayout.setOnClickListener(this);
        mSearchImageButton.setOnClickListener(this);

        // The Wi-Fi permission prompt is shown 500 ms after the views are set up, posted through
        // the handler on the main thread.
        mDevWifiConfigHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                NewWifi4Activity.this.confirmWifiPermisson();
            }
        }, 500);

    }

    /**
     * 初始化wifi状态
     */
    public void initWifiState() {
        // Of the three registered actions, only the scan-results action is acted on; Wi-Fi state
        // and signal changes arrive and are passed over.
        mWifiSearchBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) { // WiFi扫描列表结果

                    // The stored scan list is refreshed on every results broadcast, even when no
                    // search is pending.
                    mScanResultList = WifiAutoConnectManager.getScanResults();

                    // Only a search started by the button rebuilds the list and opens the dialog.
                    if (isClickFlag) {
                        mIP4WifiList.clear();
                        for (int i = 0; i < mScanResultList.size(); i++) {
                            // Entries with an empty SSID are left out of the list.
                            if (!TextUtils.isEmpty(mScanResultList.get(i).SSID)) {
                                IP4Wifi ip4Wifi = new IP4Wifi();
                                ip4Wifi.setName(mScanResultList.get(i).SSID);
                                // The score comes from the signal level with 5 as the second
                                // argument; the adapter draws an icon for scores 1 to 4 and none
                                // for 0.
                                ip4Wifi.setScore(WifiAutoConnectManager.getSignalNumsLevel(mScanResultList.get(i).level, 5));
                                mIP4WifiList.add(ip4Wifi);
                            }
                        }

                        // Only the value 2, set by the search button, opens a dialog; any other
                        // value leaves the list built but not shown.
                        switch (mWifiListFrom) {
                            case 2:
                                NewWifi4Activity.this.initSearchWindow2(NewWifi4Activity.this,
                                        mIP4WifiList,
                                        mDevWifiConfigHandler,
                                        SET_SSID,
                                        NewWifi4Activity.this.getString(R.string.dev_wifi_config_string_wifi_list));
                                break;
                        }

                        // Cleared so that later broadcasts do not reopen the dialog and the search
                        // button works again.
                        isClickFlag = false;

                    }

                }
            }
        };

        mWifiSearchIntentFilter = new IntentFilter();
        mWifiSearchIntentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        mWifiSearchIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        mWifiSearchIntentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);

        WifiManager mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // WifiAutoConnectManager is given the system WifiManager here, before getSSID and
        // getCipherType are called on it below.
        WifiAutoConnectManager.newInstance(mWifiManager);

        // Pre-fills the field with the SSID the phone is currently connected to.
        mSSIDEditText.setText(WifiAutoConnectManager.getSSID());

        // The cipher type comes from the currently connected SSID. Picking from the list resets it
        // on SET_SSID, and Next looks it up again for the SSID in the field.
        mCipherType = WifiAutoConnectManager.getCipherType(WifiAutoConnectManager.getSSID());

        // Fills the password field with any saved password for the SSID now in the field.
        setPsw();

    }


    /**
     * 提示检查WiFi权限，确认后跳转到设置页面
     */
    public void confirmWifiPermisson() {
        // Offers to open the system settings; confirm jumps there, and both buttons close the
        // prompt.
        ShowLoadWindowUtil.showMsgCS(this, 0, getString(R.string.prompt), getString(R.string.dev_wifi_config_string_check_wifi_permisson), true,
                getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ShowLoadWindowUtil.dismiss();
                    }
                }, getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        JumpToSettingUtil.gotoSetting(NewWifi4Activity.this);
                        ShowLoadWindowUtil.dismiss();
                    }
                });
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The reply and timeout threads run only while the screen is in front; onPause stops them
        // and drops pending requests.
        startResponseThread();
        this.registerReceiver(mWifiSearchBroadcastReceiver, mWifiSearchIntentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopResponseThread();
        try {
            // unregisterReceiver throws if the receiver is not registered; the catch keeps onPause
            // from failing in that case.
            this.unregisterReceiver(mWifiSearchBroadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen; the event is still passed to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.newwifi1_back:
                this.finish();
                break;

            case R.id.newwifi1_search:
                // Wifi列表
                if (!isClickFlag) {
                    // Any earlier scan task is cancelled before a new one starts.
                    if (mWorkAsyncTask != null) {
                        mWorkAsyncTask.cancel(true);
                        mWorkAsyncTask = null;
                    }
                    mIP4WifiList.clear();

                    mWorkAsyncTask = new NewWifi4Activity.WorkAsyncTask();
                    mWorkAsyncTask.execute();

                    // Setting this after execute still works, because the results broadcast is
                    // handled on the main thread, which stays in this method until it returns.
                    mWifiListFrom = 2;
                }
                break;

            case R.id.newwifi1_help:
                // The help popup is rebuilt on every tap and then shown or dismissed depending on
                // whether it is already showing.
                Popup4PortraitUtil.initShowFindWindow(this,
                        getString(R.string.string_new_wifi_help11),
                        getString(R.string.string_new_wifi_help12),
                        "", "");

                if (!Popup4PortraitUtil.mShowFind.isShowing()) {
                    Popup4PortraitUtil.showFindWindow(mBackView);
                } else {
                    Popup4PortraitUtil.mShowFind.dismiss();
                }

                break;

            case R.id.newwifi1_next:
                // The SSID is trimmed, but the password is not.
                String ssid = mSSIDEditText.getText().toString().trim();
                String psw = mPswEditText.getText().toString();

                if (TextUtils.isEmpty(ssid)) {
                    AppUtil.showToast(getString(R.string.dev_wifi_config_wifi_ssid));
                    return;
                }
                // An empty password is allowed, for an open network. A password that is not empty
                // must be at least 8 characters; it is kept as typed, spaces included.
                if (!TextUtils.isEmpty(psw)) {
                    if (psw.length() < 8) {
                        AppUtil.showToast(getString(R.string.string_new_wifi_help10));
                        return;
                    }
                }

                LogUtils.e("====mUid====" + mUid);

                // CloudEyeAPP gives the session for this device UID; 0 stops here with an offline
                // message.
                long hUserId = CloudEyeAPP.getUserId(mUid);
                if (hUserId == 0) {
                    AppUtil.showToast(getString(R.string.dev_offline_try_again_later));
                    return;
                }

                // The cipher type is looked up for the SSID in the field, which may have been typed
                // by hand.
                mCipherType = WifiAutoConnectManager.getCipherType(ssid);
                // WPA and WEP both give type 6; every other cipher type gives 0.
                int type = 0;
                if (mCipherType == WifiAutoConnectManager.WifiCipherType.WIFICIPHER_WPA) {
                    type = 6;
                } else if (mCipherType == WifiAutoConnectManager.WifiCipherType.WIFICIPHER_WEP) {
                    type = 6;
                } else {
                    type = 0;
                }

                // The password is saved for this SSID before sending, whatever the device answers.
                saveMap(ssid, psw);

                // These fields are set before setWifi runs, whatever it returns.
                mSentSsid = ssid;
                mSentPsw = psw;
                mSentType = type;
                // The return value is not checked; while another request is outstanding, setWifi
                // sends nothing and the screen shows nothing.
                setWifi(hUserId, "frmSwitchSTAPara", SET_DEV_SSID, ssid, psw, type);
                break;
        }
    }

    /**
     * Clears the password field, then copies in the saved password whose key equals the SSID field
     * text exactly. The field stays empty when there is no map or no match, and any exception is
     * only logged.
     */
    public void setPsw() {
        try {
            mPswEditText.setText("");
            if (SharedPreferencesUtil.contains(NewWifi4Activity.this, SHARE_MAP)) {
                HashMap<String, String> map = SharedPreferencesUtil.getMapData(SHARE_MAP);

                if (map != null) {
                    if (map.size() > 0) {
                        Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();

                        while (it.hasNext()) {
                            Map.Entry<String, String> entry = it.next();

                            // Compares against the field text untrimmed, while onClick saves under
                            // the trimmed SSID.
                            if (entry.getKey().equals(mSSIDEditText.getText().toString())) {
                                mPswEditText.setText(entry.getValue());
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.e("====e===" + e);
        }
    }

    /**
     * Reads the whole saved map, puts or overwrites the entry for this SSID, and writes the map
     * back; when nothing is stored yet, it writes a new one-entry map. Exceptions are only logged.
     */
    public void saveMap(String key, String psw) {
        try {
            if (SharedPreferencesUtil.contains(NewWifi4Activity.this, SHARE_MAP)) {

                HashMap<String, String> map = SharedPreferencesUtil.getMapData(SHARE_MAP);

                if (map != null) {
                    map.put(key, psw);
                }

                SharedPreferencesUtil.putHashMapData(SHARE_MAP, map);

            } else {
                HashMap<String, String> map = new HashMap<>();
                map.put(key, psw);

                SharedPreferencesUtil.putHashMapData(SHARE_MAP, map);
            }
        } catch (Exception e) {
            LogUtils.e("===e222===" + e);
        }
    }

    /**
     * 弹窗显示wifi列表
     */
    public void initSearchWindow2(Context context, final List<IP4Wifi> lists, final Handler handler, final int what, String name) {
        // Shows a full-width dialog listing the given rows; tapping a row sends that row's IP4Wifi
        // to the handler with the given what (SET_SSID from the receiver) and closes the dialog.
        dialog = new Dialog(context, R.style.LoadWindowDialogStyle);
        dialog.show();
        final WifiListAdapter mWifiListAdapter;
        View layout = LayoutInflater.from(context).inflate(R.layout.main_zhenlv_popup, null);
        dialog.setContentView(layout);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setDimAmount(0.5f);
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialogWindow.setAttributes(lp);
        TextView title = layout.findViewById(R.id.popup_aim);
        title.setText(name);
        ListView listView = layout.findViewById(R.id.main_zhenlv_lv);
        // The adapter holds the passed list itself, here mIP4WifiList, rather than a copy.
        mWifiListAdapter = new WifiListAdapter(lists, LayoutInflater.from(NewWifi4Activity.this));
        listView.setAdapter(mWifiListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The list is checked for emptiness before a row is read from it.
                if (lists.size() != 0) {
                    Message message = new Message();
                    message.obj = lists.get(position);
                    message.what = what;
                    handler.sendMessage(message);
                    dialog.dismiss();
                }
            }
        });
        // Tapping the outer layout closes the dialog without a choice.
        LinearLayout linearLayout = layout.findViewById(R.id.main_zhenlv_ly);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * 主线程处理消息事件
     */
    private class NewWifi1Handler extends Handler {
        private final WeakReference<NewWifi4Activity> devWifiConfigActivity;

        /**
         * Built while the activity's fields are set up on the main thread, so with the no-argument
         * Handler constructor its messages run on the main thread and may touch views.
         */
        public NewWifi1Handler(NewWifi4Activity activity) {
            devWifiConfigActivity = new WeakReference<NewWifi4Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SET_SSID:
                    IP4Wifi ip4Wifi = (IP4Wifi) msg.obj;
                    // The cipher type and saved password are looked up again for the chosen SSID.
                    mSsid = ip4Wifi.getName();
                    mCipherType = WifiAutoConnectManager.getCipherType(mSsid);
                    mSSIDEditText.setText(mSsid);

                    setPsw();

                    break;

                // This is only reached after the device has accepted the settings. The SSID,
                // password and auth type passed on are the ones sent, so an edit made in the
                // meantime does not change them.
                case SET_DEV_SSID:
                    // 设置成功，跳转到下一步
                    String ssid = mSentSsid;
                    String psw = mSentPsw;

                    int type = mSentType;

                    Intent intent = new Intent(NewWifi4Activity.this, NewWifi5Activity.class);

                    Bundle bundle = new Bundle();
                    bundle.putString("DevUid", mUid);
                    bundle.putString("ssid", ssid);
                    bundle.putString("psw", psw);
                    bundle.putInt("type", type);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    // Finishing here means back from the next screen does not return to this one.
                    finish();

                    break;

                // Posted by CheckRequestThread when a SET_DEV_SSID request gets no reply in time.
                case Requst_timeout:
                    AppUtil.showToast(getString(R.string.string_dev_update_timeout));
                    break;

                // Posted by setWifiRes when the device's reply carries a non-zero result.
                case Requst_failed:
                    AppUtil.showToast(getString(R.string.string_dev_update_failed));
                    break;


            }
        }
    }

    // 搜索WiFi
    private class WorkAsyncTask extends AsyncTask<Void, Void, List<ScanResult>> {
        private List<ScanResult> mScanResult = new ArrayList<ScanResult>();

        // 执行耗时操作之前都被调用，通常是用来在界面上显示进度对话框
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<ScanResult> doInBackground(Void... params) {
            // Set before the scan starts so that the receiver treats the coming results broadcast
            // as a button search.
            isClickFlag = true;
            // 扫描结果由广播接收器处理
            // A scan that does not start (Wi-Fi off) sends no results broadcast, so the flag is
            // cleared here to keep the search button working.
            if (!WifiAutoConnectManager.startStan()) {
                isClickFlag = false;
            }

            List<ScanResult> filterScanResultList = new ArrayList<ScanResult>();
            if (mScanResult != null) {
                for (ScanResult wifi : mScanResult) {
                    filterScanResultList.add(wifi);
                }
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return filterScanResultList;
        }

        @Override
        protected void onPostExecute(List<ScanResult> result) {
            super.onPostExecute(result);
        }
    }

    class WifiListAdapter extends BaseAdapter {

        private LayoutInflater mLayoutInflater;
        /**
         * -1 means no row is highlighted; setSelectItem chooses the row drawn in grey.
         */
        private int selectItem = -1;
        private List<IP4Wifi> mWifiList;

        public WifiListAdapter(List<IP4Wifi> wifiList, LayoutInflater layoutInflater) {
            mWifiList = wifiList;
            mLayoutInflater = layoutInflater;
        }

        public int getCount() {
            return mWifiList.size();
        }

        public Object getItem(int position) {
            return mWifiList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when given. A score of 0 hides the icon, 1 to 4 pick an icon by
         * strength, and any other score sets only the name.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.fragment_wifi_list_item, null);
            }
            if (position < mWifiList.size()) {
                IP4Wifi sr = mWifiList.get(position);
                convertView.setTag(sr);
                TextView textView = (TextView) convertView.findViewById(R.id.wifi_item_name);
                ImageView imageView = (ImageView) convertView.findViewById(R.id.wifi_item_iv);
                int numLevel = sr.getScore();
                if (numLevel == 0) {
                    textView.setText(sr.getName());
                    imageView.setVisibility(View.GONE);
                } else {
                    imageView.setVisibility(View.VISIBLE);
                    switch (numLevel) {
                        case 1:
                            textView.setText(sr.getName());
                            imageView.setBackgroundResource(R.mipmap.percent_5);
                            break;
                        case 2:
                            textView.setText(sr.getName());
                            imageView.setBackgroundResource(R.mipmap.percent_20);
                            break;
                        case 3:
                            textView.setText(sr.getName());
                            imageView.setBackgroundResource(R.mipmap.percent_60);
                            break;
                        case 4:
                            textView.setText(sr.getName());
                            imageView.setBackgroundResource(R.mipmap.percent_100);
                            break;
                        default:
                            textView.setText(sr.getName());
                            break;
                    }
                }
                // Reset to white first, because a recycled view may still carry the grey of a
                // previously highlighted row.
                convertView.setBackgroundColor(Color.WHITE);
                if (position == selectItem) {
                    convertView.setBackgroundColor(Color.GRAY);
                }
            }
            return convertView;
        }

        public void setSelectItem(int index) {
            this.selectItem = index;
        }

        /**
         * Replaces the list without telling the ListView; reflash does the same and then calls
         * notifyDataSetChanged.
         */
        public void setmWifiList(List<IP4Wifi> list) {
            this.mWifiList = list;
        }

        public void reflash(List<IP4Wifi> list) {
            this.mWifiList = list;
            notifyDataSetChanged();
        }

    }

    /*------------------------------------------接口调用---------------------------------------------*/

    // 启动所有线程
    public void startResponseThread() {
        // Safe to call repeatedly: each thread starts only when its field is null. The run flag is
        // set true before the thread starts, so its loop does not exit at once.
        LogUtils.i("startResponseThread begin");

        if (mResponseThread == null) {
            mResposeThreadFlag = true;
            mResposeThreadExitFlag = false;
            mResponseThread = new ResponseThread();
            new Thread(mResponseThread).start();
        }

        if (mCheckRequestThread == null) {
            mCheckResponseThreadFlag = true;
            mCheckResponseThreadExitFlag = false;
            mCheckRequestThread = new CheckRequestThread();
            new Thread(mCheckRequestThread).start();
        }

        LogUtils.i("startResponseThread end");
    }

    // 停止所有线程
    public void stopResponseThread() {
        // Clears the run flags, then blocks the calling thread in 40 ms sleeps until each thread
        // has set its exit flag, so no thread still uses the request map when it is cleared.
        LogUtils.i("stopResponseThread begin");

        mResposeThreadFlag = false;
        mCheckResponseThreadFlag = false;

        while (!mResposeThreadExitFlag) {
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        while (!mCheckResponseThreadExitFlag) {
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // 继续运行时需要将参数复位
        mResposeThreadFlag = false;
        mCheckResponseThreadFlag = false;

        mResposeThreadExitFlag = true;
        mCheckResponseThreadExitFlag = true;
        mResponseThread = null;
        mCheckRequestThread = null;

        // Requests still pending are thrown away. Their late responses are ignored by
        // ResponseThread, so the counter is released for them here.
        mLock4RequestMap.lock();
        mRequestMap.clear();
        mCounter = 0;
        mLock4RequestMap.unlock();

        LogUtils.i("stopResponseThread end");
    }

    /**
     * 检查请求是否达到并发极限
     *
     * @return
     */
    boolean canDoOperation() {
        // Returns true only when mCounter is 0, which keeps sends to one outstanding request at a
        // time.
        boolean bCanDo = false;
        mLock4Counter.lock();
        if (mCounter == 0) {
            bCanDo = true;
        }
        mLock4Counter.unlock();
        return bCanDo;
    }

    /**
     * 请求计数自增一次
     */
    void selfPlusCounter() {
        mLock4Counter.lock();
        ++mCounter;
        mLock4Counter.unlock();
    }

    /**
     * 请求计数自减一次
     */
    void selfSubtractCounter() {
        // Clamps at 0 so that decrements from replies, timeouts and the reset in
        // stopResponseThread never drive the count negative.
        mLock4Counter.lock();

        --mCounter;
        if (mCounter < 0) {
            mCounter = 0;
        }

        mLock4Counter.unlock();
    }

    /**
     * 发送通用请求接口
     *
     * @param userId      用户ID
     * @param urldata     请求的资源
     * @param requstOpt   请求的操作
     * @param ssid        WiFi SSID
     * @param psw         WiFi密码
     * @param type        加密类型
     * @return
     */
    public boolean setWifi(long userId, String urldata, int requstOpt, String ssid, String psw, int type) {
        // Returns false without sending while a request is outstanding or when TranControlv4
        // returns 0. On success, it stores a RequestParam under the returned sequence number with
        // requstOpt as its opt, for ResponseThread and CheckRequestThread to find.
        boolean bRet = false;

        if (!canDoOperation()) {
            bRet = false;
        } else {
            int[] seqno = new int[1];
            TransControlV4Param param = new TransControlV4Param();

            // 1<<24 is 16777216; adding 2 gives 16777218 as the opt value.
            int opt = 1<<24;
            opt += 2;
            param.setOpt(opt);
            // For "frmSwitchSTAPara", the URL size is 16.
            param.setUrlSize(urldata.length());
            param.setUrlData(urldata);
            PostBody body = new PostBody();
            // The JSON body carries dev, ch and type as 1, and a ModifyAp holding the station
            // config (SSID, password, empty MAC, auth type) and an IP config with dhcp 1.
            body.setDev(1);
            body.setCh(1);
            body.setType(1);
            PostBody.DataBean dataBean = new PostBody.DataBean();
            PostBody.DataBean.ModifyApBean modifyApBean = new PostBody.DataBean.ModifyApBean();
            PostBody.DataBean.ModifyApBean.STACfgBean stacfgBean = new PostBody.DataBean.ModifyApBean.STACfgBean();
            PostBody.DataBean.ModifyApBean.IpAddrCfgBean ipAddrCfgBean = new PostBody.DataBean.ModifyApBean.IpAddrCfgBean();

            stacfgBean.setSsid(ssid);
            stacfgBean.setPsk(psw);
            stacfgBean.setMac("");
            stacfgBean.setAuthType(type);
            ipAddrCfgBean.setDhcp(1);

            modifyApBean.setSTACfg(stacfgBean);
            modifyApBean.setIpAddrCfg(ipAddrCfgBean);
            dataBean.setModifyAp(modifyApBean);
            body.setData(dataBean);

            String binary = mGson.toJson(body);

            param.setBinaryData(binary);

            // The binary size counts UTF-8 bytes, not chars, so an SSID or password with non-ASCII
            // characters makes it larger than binary.length(). The URL size above uses the
            // char count instead.
            try {
                param.setBinarySize(binary.getBytes("UTF-8").length);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }


            String string4Request = mGson.toJson(param);

            // Counted before the call so that canDoOperation already sees the request, and undone
            // just below if the call fails.
            selfPlusCounter();
            LogUtils.e("==string4Request====" + "====11==" + string4Request.length());
            // seqno is an out-parameter that receives the sequence number used to match the reply.
            int iRet = CloudEyeAPI.TranControlv4(userId, string4Request, seqno);
            if (iRet == 0) {
                LogUtils.e("==string4Request==111==" + CloudEyeAPI.GetLastError());
                bRet = false;
                selfSubtractCounter();
            } else {
                RequestParam requestParam = new RequestParam();
                requestParam.setOpt(requstOpt);
                requestParam.setSeqno(seqno[0]);

                String seqno_string = String.valueOf(seqno[0]);
                mLock4RequestMap.lock();
                // The request becomes visible to the reply and timeout threads only once it is put
                // here.
                mRequestMap.put(seqno_string, requestParam);
                mLock4RequestMap.unlock();

                bRet = true;
            }
        }
        return bRet;
    }

    /**
     * 设置设备转接回调
     *
     * @param response_string
     * @param what
     */
    public void setWifiRes(String response_string, int what) {
        // Runs on ResponseThread. A header result of 0 posts what (SET_DEV_SSID here) to the
        // handler, which opens the next screen; any other result posts Requst_failed. A reply
        // without a header posts nothing.
        Responsev24TranControl response = mGson.fromJson(response_string, Responsev24TranControl.class);
        if (response == null || response.getHeader() == null) {
            return;
        }
        int result = response.getHeader().getResult();
        if (result == 0) {
            Message message = mDevWifiConfigHandler.obtainMessage();
            message.what = what;
            mDevWifiConfigHandler.sendMessage(message);
        } else {
            Message message = mDevWifiConfigHandler.obtainMessage();
            message.what = Requst_failed;
            mDevWifiConfigHandler.sendMessage(message);
        }
    }


    // 接收线程
    public class ResponseThread implements Runnable {
        @Override
        public void run() {
            String response_string = null;
            while (mResposeThreadFlag == true) {
                // Polls for a reply with 40 as the argument; empty or null replies just loop
                // again, so the run flag is checked between polls.
                response_string = CloudEyeAPI.GetResponse(40);
                if (response_string == null || TextUtils.isEmpty(response_string)) {
                    continue;
                }

                Responsev2Param responsev2Param = null;

                try {
                    // A reply that fails to parse leaves responsev2Param null and is skipped
                    // below.
                    responsev2Param = mGson.fromJson(response_string, Responsev2Param.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A response without a header cannot be matched to a request and is skipped, so
                // it does not end this thread.
                if (responsev2Param != null && responsev2Param.getHeader() != null) {
                    int seqno = responsev2Param.getHeader().getSeqNo();
                    int result = responsev2Param.getHeader().getResult();
                    int cmd = responsev2Param.getHeader().getCmd();

                    String seqno_string = String.valueOf(seqno);
                    mLock4RequestMap.lock();
                    RequestParam requestParam = mRequestMap.get(seqno_string);
                    // No entry means the request is not pending here: it already timed out, was
                    // cleared by stopResponseThread or did not come from this screen.
                    if (requestParam == null) {
                        mLock4RequestMap.unlock();
                        continue;
                    } else {
                        // Removed under the lock, so that a duplicate reply or CheckRequestThread
                        // cannot handle the same request again.
                        mRequestMap.remove(seqno_string);
                        mLock4RequestMap.unlock();
                    }
                    LogUtils.e("===response_string=====" + response_string);


                    switch (requestParam.getOpt()) {
                        case SET_DEV_SSID:
                            // 设置路由器
                            NewWifi4Activity.this.setWifiRes(response_string, requestParam.getOpt());
                            break;

                    }
                    // The counter drops only for replies matched to a pending request, freeing the
                    // next send.
                    selfSubtractCounter();

                }
            }
            mResposeThreadExitFlag = true;
        }
    }


    // 检查超时线程
    // 每个请求最多等10秒，时间单位定为秒;
    public class CheckRequestThread implements Runnable {
        /**
         * Every second, each pending request's time count goes up by one; a request whose count is
         * already above 10 is collected, removed and uncounted. Starting from 0, a count reaches
         * 11 on the eleventh pass and is removed on the twelfth, about 11 to 12 seconds after it
         * was stored.
         */
        public void run() {
            int curTime = 0;
            String seqno_string = null;
            RequestParam requestParam = null;
            while (mCheckResponseThreadFlag == true) {
                // Timed-out requests are gathered here first so that the timeout messages can be
                // sent after the lock is released.
                ConcurrentHashMap<String, RequestParam> invalid_request_map = new ConcurrentHashMap<String, RequestParam>();

                mLock4RequestMap.lock();

                Iterator<Map.Entry<String, RequestParam>> requestIt = mRequestMap.entrySet().iterator();
                while (requestIt.hasNext()) {
                    Map.Entry<String, RequestParam> entry = requestIt.next();
                    seqno_string = entry.getKey();
                    requestParam = entry.getValue();
                    curTime = requestParam.getTime();
                    if (curTime > 10) {
                        invalid_request_map.put(seqno_string, requestParam);
                        selfSubtractCounter();
                    } else {
                        requestParam.setTime(curTime + 1);
                        mRequestMap.replace(seqno_string, requestParam);
                    }
                }

                Iterator<Map.Entry<String, RequestParam>> removeIt = invalid_request_map.entrySet().iterator();
                while (removeIt.hasNext()) {
                    Map.Entry<String, RequestParam> entry = removeIt.next();
                    seqno_string = entry.getKey();
                    mRequestMap.remove(seqno_string);
                }

                mLock4RequestMap.unlock();

                // Messages are posted outside the lock, so the sending and reply threads are not
                // held up while the handler is reached.
                Iterator<Map.Entry<String, RequestParam>> timeoutIt = invalid_request_map.entrySet().iterator();
                while (timeoutIt.hasNext()) {
                    Map.Entry<String, RequestParam> entry = timeoutIt.next();
                    int opt = 0;
                    seqno_string = entry.getKey();
                    requestParam = entry.getValue();
                    opt = requestParam.getOpt();
                    switch (opt) {
                        case SET_DEV_SSID:
                            Message message = mDevWifiConfigHandler.obtainMessage();
                            message.what = Requst_timeout;
                            mDevWifiConfigHandler.sendMessage(message);
                            break;

                    }
                }
                invalid_request_map.clear();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // stopResponseThread spins until this is set. It can take up to the one-second sleep
            // in the loop to get here.
            mCheckResponseThreadExitFlag = true;
        }
    }

    /**
     * IP地址输入框延时任务
     */
    private Runnable mDelayIPRun = new Runnable() {
        @Override
        public void run() {
            mDevWifiConfigHandler.sendEmptyMessage(SET_IP_FINISH);
        }
    };

    /**
     * 子网掩码输入框延时任务
     */
    private Runnable mDelayMaskRun = new Runnable() {
        @Override
        public void run() {
            mDevWifiConfigHandler.sendEmptyMessage(SET_MASK_FINISH);
        }
    };


}
