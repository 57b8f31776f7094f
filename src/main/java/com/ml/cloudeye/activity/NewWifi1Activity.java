/*
 * Runs the first screen of a Wi-Fi setup flow. It collects an SSID and password, and optionally
 * shows static IP fields, then passes ssid, psw and a numeric type to NewWifi2Activity. The search
 * button starts WorkAsyncTask, which sets isClickFlag and starts a scan. The broadcast receiver,
 * registered only between onResume and onPause, turns the next scan-results broadcast into IP4Wifi
 * rows and shows them in a dialog. Tapping a row sends SET_SSID to NewWifi1Handler, which fills
 * the SSID field and calls setPsw. setPsw restores a password that saveMap stored in shared
 * preferences under that SSID.
 */
package com.ml.cloudeye.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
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
import com.ml.cloudeye.BaseActivity;
import com.ml.cloudeye.LoginActivity;
import com.ml.cloudeye.R;
import com.ml.cloudeye.model.IP4Wifi;
import com.ml.cloudeye.utils.AppUtil;
import com.ml.cloudeye.utils.JumpToSettingUtil;
import com.ml.cloudeye.utils.Popup4PortraitUtil;
import com.ml.cloudeye.utils.SharedPreferencesUtil;
import com.ml.cloudeye.utils.ShowLoadWindowUtil;
import com.ml.cloudeye.utils.TxVoiceUtil;
import com.ml.cloudeye.utils.WifiAutoConnectManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles its own clicks through onClick. The inner handler, receiver, adapter and scan task all
 * read and write the activity's fields directly, and they all run on the main thread except
 * WorkAsyncTask.doInBackground.
 */
public class NewWifi1Activity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newwifi1);
        // init must run first, because initWifiState writes to mSSIDEditText and calls setPsw,
        // which reads mPswEditText; both views are only bound inside init.
        init();
        initWifiState();
    }

    /**
     * View references bound by findViewById in init; they are null until init has run.
     */
    ImageView mBackView;
    TextView mHelpTextView;
    RelativeLayout mNextRelativeLayout;
    EditText mSSIDEditText;
    EditText mPswEditText;
    ImageButton mSearchImageButton;
    ToggleButton mEyeButton;
    ImageView mWifiLine;
    CheckBox mDHCPCheckBox;
    LinearLayout mIPLayout;
    EditText mIPaddrEditText;
    EditText mMaskEditText;
    EditText mGateWayEditText;

    public void init() {
        mHelpTextView = findViewById(R.id.newwifi1_help);
        String textStr = getString(R.string.string_new_wifi_help6);
        SpannableString spannableString = new SpannableString(textStr);
        // The span's onClick is empty; the span only draws the whole help string red and
        // underlined. The popup toggle is done by the TextView's own click listener, which routes
        // to onClick.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.red));
                ds.setUnderlineText(true);
            }

            @Override
            public void onClick(View view) {
            }
        };
        // Start 0 and end length make the span cover every character of the help string.
        spannableString.setSpan(clickableSpan, 0, spannableString.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Without LinkMovementMethod a TextView does not pass touches to its ClickableSpans.
        mHelpTextView.setMovementMethod(LinkMovementMethod.getInstance());
        mHelpTextView.setText(spannableString);

        mBackView = findViewById(R.id.newwifi1_back);
        mNextRelativeLayout = findViewById(R.id.newwifi1_next);
        mSSIDEditText = findViewById(R.id.newwifi1_ssid);
        mPswEditText = findViewById(R.id.newwifi1_psw);
        mSearchImageButton = findViewById(R.id.newwifi1_search);
        mEyeButton = findViewById(R.id.newwifi1_eye);
        mWifiLine = findViewById(R.id.newwifi1_line);
        mDHCPCheckBox = findViewById(R.id.newwifi1_dhcp);
        mIPLayout = findViewById(R.id.newwifi1_ip_ly);
        mIPaddrEditText = findViewById(R.id.newwifi1_ip);
        mMaskEditText = findViewById(R.id.newwifi1_mask);
        mGateWayEditText = findViewById(R.id.newwifi1_gateway);

        mEyeButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked shows the password as plain text; unchecked masks it again.
                if (isChecked) {
                    mPswEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    mPswEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // Puts the cursor back at the end of the text after the transformation method is
                // swapped.
                mPswEditText.setSelection(mPswEditText.getText().length());
            }
        });

        // Checked before the listener is attached, so this initial state change does not open the
        // confirmation dialog.
        mDHCPCheckBox.setChecked(true);
        mDHCPCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mIPLayout.setVisibility(View.GONE);
                } else {
                    // Unchecking DHCP only shows the static IP fields after confirmation. Cancel
                    // re-checks the box, which fires this listener again with isChecked true and
                    // hides the fields.
                    new AlertDialog.Builder(NewWifi1Activity.this)
                            .setTitle(getString(R.string.prompt))
                            .setMessage(getString(R.string.dev_wifi_config_dhcp))
                            .setNegativeButton(getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int id) {
                                            dialog.dismiss();
                                            mDHCPCheckBox.setChecked(true);
                                        }
                                    })
                            .setPositiveButton(getString(R.string.confirm),
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            // Confirm only reveals the static IP fields; the
                                            // checkbox stays unchecked.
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
            public void afterTextChanged(Editable s) {
                if (mDelayIPRun != null) {
                    mDevWifiConfigHandler.removeCallbacks(mDelayIPRun);
                }
                mDevWifiConfigHandler.postDelayed(mDelayIPRun, 1000);
                LogUtils.e("ipwww==" + s.toString());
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
            public void afterTextChanged(Editable s) {
                // Same 1000 ms debounce as the IP field; SET_MASK_FINISH is sent once mask typing
                // pauses.
                if (mDelayMaskRun != null) {
                    mDevWifiConfigHandler.removeCallbacks(mDelayMaskRun);
                }
                mDevWifiConfigHandler.postDelayed(mDelayMaskRun, 1000);
                LogUtils.e("imsssw==" + s.toString());
            }
        });

        mBackView.setOnClickListener(this);
        mHelpTextView.setOnClickListener(this);
        mNextRelativeLayout.setOnClickListener(this);
        mSearchImageButton.setOnClickListener(this);
        // Both tasks are posted with the same 500 ms delay, so on the main looper they run in
        // posting order: first the spoken help text, then the permission prompt.
        mDevWifiConfigHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new TxVoiceUtil(getString(R.string.string_new_wifi_help1));
            }
        }, 500);
        mDevWifiConfigHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                confirmWifiPermisson();
            }
        }, 500);
    }

    /**
     * The current scan task; a new search cancels it and replaces it.
     */
    WorkAsyncTask mWorkAsyncTask = null;
    /**
     * The latest list from WifiAutoConnectManager.getScanResults, replaced on every scan-results
     * broadcast, whether or not the user asked for a search.
     */
    List<ScanResult> mScanResultList = new ArrayList<ScanResult>();
    /**
     * Popup built by initSearchWindow and shown by showSearchWindow; it stays null until
     * initSearchWindow has run.
     */
    PopupWindow mSerarchWindow = null;
    /**
     * Created while the activity is constructed on the main thread, so its messages and posted
     * runnables run on the main looper. That is why handleMessage and the delayed runnables can
     * touch views.
     */
    NewWifi1Handler mDevWifiConfigHandler = new NewWifi1Handler(this);

    /**
     * Main-thread handler for messages from the list dialog and the debounced text watchers. Only
     * SET_SSID is acted on; every other code, including SET_IP_FINISH and SET_MASK_FINISH, reaches
     * default.
     */
    private class NewWifi1Handler extends Handler {
        private final WeakReference<NewWifi1Activity> devWifiConfigActivity;

        public NewWifi1Handler(NewWifi1Activity activity) {
            devWifiConfigActivity = new WeakReference<NewWifi1Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

                case SET_SSID:
                    // msg.obj is the IP4Wifi row the user tapped, as sent by the list's item click
                    // listener.
                    IP4Wifi ip4Wifi = (IP4Wifi) msg.obj;
                    mSsid = ip4Wifi.getName();
                    mCipherType = WifiAutoConnectManager.getCipherType(mSsid);
                    // The field is filled before setPsw because setPsw matches stored SSIDs
                    // against the field's text.
                    mSSIDEditText.setText(mSsid);
                    setPsw();
                    break;

                default:
                    break;
            }
        }
    }
    /**
     * Rows shown in the scan dialog, rebuilt on each handled broadcast. The same list object is
     * handed to the adapter and to the dialog's item click listener.
     */
    List<IP4Wifi> mIP4WifiList = new ArrayList<IP4Wifi>();

    /**
     * The SSID last picked from the scan list.
     */
    String mSsid = "";
    private BroadcastReceiver mWifiSearchBroadcastReceiver;
    private IntentFilter mWifiSearchIntentFilter;
    /**
     * Starts as no password. It is refreshed from the connected network in initWifiState, on
     * SET_SSID, and again in onClick just before moving on.
     */
    WifiAutoConnectManager.WifiCipherType mCipherType = WifiAutoConnectManager.WifiCipherType.WIFICIPHER_NOPASS;

    public void initWifiState() {
        mWifiSearchBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // WIFI_STATE_CHANGED and RSSI_CHANGED also reach this receiver, but only scan
                // results are acted on.
                if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                    mScanResultList = WifiAutoConnectManager.getScanResults();
                    // Rows are rebuilt only for a user-started search; scans not started from the
                    // search button only refresh mScanResultList.
                    if (isClickFlag) {
                        mIP4WifiList.clear();
                        for (int i = 0; i < mScanResultList.size(); i++) {
                            // Entries with an empty SSID get no row. A scan with three networks,
                            // one of them with a blank SSID, gives two rows.
                            if (!TextUtils.isEmpty(mScanResultList.get(i).SSID)) {
                                IP4Wifi mIP4Wifi = new IP4Wifi();
                                mIP4Wifi.setName(mScanResultList.get(i).SSID);
                                // The signal level goes through getSignalNumsLevel with 5 as the
                                // second argument, and the result is stored as the row's score.
                                // The adapter then picks an icon from that score.
                                mIP4Wifi.setScore(WifiAutoConnectManager.getSignalNumsLevel(mScanResultList.get(i).level, 5));
                                mIP4WifiList.add(mIP4Wifi);
                            }
                        }
                        // mWifiListFrom is set to 2 by the search button; any other value builds
                        // the rows but shows nothing.
                        switch (mWifiListFrom) {
                            case 2:
                                initSearchWindow2(NewWifi1Activity.this,
                                        mIP4WifiList, mDevWifiConfigHandler,
                                        SET_SSID, getString(R.string.dev_wifi_config_string_wifi_list));
                                break;
                            default:
                                break;
                        }
                        // Clearing the flag makes later broadcasts skip the list and lets the
                        // search button start a new scan.
                        isClickFlag = false;
                    }
                }
            }
        };

        // Built once here and used by every registerReceiver call in onResume.
        mWifiSearchIntentFilter = new IntentFilter();
        mWifiSearchIntentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        mWifiSearchIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        mWifiSearchIntentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The system WifiManager is handed to WifiAutoConnectManager before its static lookups for
        // the connected SSID and cipher type are called below.
        WifiAutoConnectManager.newInstance(wifiManager);
        // Pre-fills the field with the SSID from WifiAutoConnectManager. setPsw then restores any
        // password saved for it.
        mSSIDEditText.setText(WifiAutoConnectManager.getSSID());
        mCipherType = WifiAutoConnectManager.getCipherType(WifiAutoConnectManager.getSSID());
        setPsw();
    }

    /**
     * Shows a cancel/confirm prompt about Wi-Fi permission. Confirm opens the app's settings
     * through JumpToSettingUtil and then closes the prompt; cancel only closes it.
     */
    public void confirmWifiPermisson() {
        ShowLoadWindowUtil.showMsgCS(this, 0, getString(R.string.prompt),
                getString(R.string.dev_wifi_config_string_check_wifi_permisson), true,
                getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ShowLoadWindowUtil.dismiss();
                    }
                }, getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        JumpToSettingUtil.gotoSetting(NewWifi1Activity.this);
                        ShowLoadWindowUtil.dismiss();
                    }
                });
    }

    /**
     * Written on the AsyncTask background thread and read on the main thread by the receiver and
     * the search button. volatile makes each write visible across those threads.
     */
    volatile boolean isClickFlag = false;

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver only listens while the screen is resumed; scan results that arrive while
        // paused are not seen.
        registerReceiver(mWifiSearchBroadcastReceiver, mWifiSearchIntentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the exception is caught and logged so onPause carries on.
        try {
            unregisterReceiver(mWifiSearchBroadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key takes the same route as the on-screen back arrow: LoginActivity
        // with FromMain true, this screen finished, and a left-to-right slide.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent mintent = new Intent(NewWifi1Activity.this, LoginActivity.class);
            Bundle mbundle = new Bundle();
            mbundle.putBoolean("FromMain", true);
            mintent.putExtras(mbundle);
            startActivity(mintent);
            finish();
            overridePendingTransition(R.anim.left_to_right, R.anim.left_to_right_exit);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.newwifi1_back:
                // Returns to LoginActivity with the FromMain flag and finishes this screen so it
                // leaves the back stack.
                Intent backIntent = new Intent(NewWifi1Activity.this, LoginActivity.class);
                Bundle backBundle = new Bundle();
                backBundle.putBoolean("FromMain", true);
                backIntent.putExtras(backBundle);
                startActivity(backIntent);
                finish();
                overridePendingTransition(R.anim.left_to_right, R.anim.left_to_right_exit);
                break;
            case R.id.newwifi1_search:
                // isClickFlag stays true from when the scan task starts until a results broadcast
                // is handled or the scan fails to start, so repeated taps during a scan start
                // nothing new.
                if (!isClickFlag) {
                    if (mWorkAsyncTask != null) {
                        mWorkAsyncTask.cancel(true);
                        mWorkAsyncTask = null;
                    }
                    mIP4WifiList.clear();
                    mWorkAsyncTask = new WorkAsyncTask();
                    mWorkAsyncTask.execute();
                    mWifiListFrom = 2;
                }
                break;
            case R.id.newwifi1_help:
                // The help popup is set up again on every tap. The tap then shows it under the
                // back arrow if it is hidden, or dismisses it if it is showing.
                Popup4PortraitUtil.initShowFindWindow(NewWifi1Activity.this,
                        getString(R.string.string_new_wifi_help11),
                        getString(R.string.string_new_wifi_help12), "", "");
                if (!Popup4PortraitUtil.mShowFind.isShowing()) {
                    Popup4PortraitUtil.showFindWindow(mBackView);
                } else {
                    Popup4PortraitUtil.mShowFind.dismiss();
                }
                break;
            case R.id.newwifi1_next:
                // The SSID is trimmed, but the password is read exactly as typed.
                String ssid = mSSIDEditText.getText().toString().trim();
                String psw = mPswEditText.getText().toString();
                if (TextUtils.isEmpty(ssid)) {
                    AppUtil.showToast(getString(R.string.dev_wifi_config_wifi_ssid));
                    return;
                }
                // An empty password is allowed for open networks. Any non-empty password must be
                // at least 8 characters; it is kept as typed, spaces included.
                if (!TextUtils.isEmpty(psw) && psw.length() < 8) {
                    AppUtil.showToast(getString(R.string.string_new_wifi_help10));
                    return;
                }
                // The cipher type is looked up for the SSID in the field, which may have been typed
                // by hand. Both WPA and WEP map to 6. Any other cipher type, including no password,
                // sends 0.
                mCipherType = WifiAutoConnectManager.getCipherType(ssid);
                int type = 0;
                if (mCipherType == WifiAutoConnectManager.WifiCipherType.WIFICIPHER_WPA) {
                    type = 6;
                } else if (mCipherType == WifiAutoConnectManager.WifiCipherType.WIFICIPHER_WEP) {
                    type = 6;
                }

                // Stores the password under the trimmed SSID before leaving, so a later visit can
                // restore it through setPsw.
                saveMap(ssid, psw);
                Intent mintent = new Intent(NewWifi1Activity.this, NewWifi2Activity.class);
                Bundle mbundle = new Bundle();
                mbundle.putString("ssid", ssid);
                mbundle.putString("psw", psw);
                mbundle.putInt("type", type);
                mintent.putExtras(mbundle);
                startActivity(mintent);
                // Finishing removes this screen from the back stack once NewWifi2Activity has been
                // started.
                finish();
                break;

            default:
                break;
        }
    }

    /**
     * Shared-preferences key under which the SSID-to-password map is stored.
     */
    public static final String SHARE_MAP = "wifi3";
    /**
     * Selects which list UI the receiver uses for scan results. 2 means the dialog from
     * initSearchWindow2; it starts at 0 and is set to 2 by the search button.
     */
    public int mWifiListFrom = 0;
    /**
     * Message code sent by the list's item click listener and handled by NewWifi1Handler.
     */
    public static final int SET_SSID = 222;

    /**
     * 初始化wifi列表窗口
     */
    public void initSearchWindow(Context mContext, final List<IP4Wifi> lists,
                                 final Handler handler, int what, String title) {
        // Builds a full-width popup list. It is focusable and touchable outside, and has a solid
        // background; the title row closes it. A tapped row is sent to handler as a Message with
        // the given what code and the IP4Wifi as obj, and then the popup is dismissed.
        // showSearchWindow must be called afterwards to display it.
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        View cont = inflater.inflate(R.layout.login_search, null);
        mSerarchWindow = new PopupWindow(cont, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        mSerarchWindow.setFocusable(true);
        mSerarchWindow.setOutsideTouchable(true);
        mSerarchWindow.setBackgroundDrawable(new ColorDrawable(Color
                .parseColor("#f1f3fc")));
        TextView textView = (TextView) cont.findViewById(R.id.login_search_name);
        textView.setText(title);
        LinearLayout ll = (LinearLayout) cont.findViewById(R.id.login_search);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSerarchWindow.dismiss();
            }
        });
        ListView deviceList = (ListView) cont.findViewById(R.id.login_search_lv);
        WifiListAdapter mWifiListAdapter = new WifiListAdapter(lists,
                LayoutInflater.from(NewWifi1Activity.this));
        deviceList.setAdapter(mWifiListAdapter);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Message mMessage = new Message();
                mMessage.obj = lists.get(position);
                mMessage.what = what;
                handler.sendMessage(mMessage);
                mSerarchWindow.dismiss();
            }
        });
    }

    public void showSearchWindow(View v) {
        // Shows the popup below v. initSearchWindow must have run first, because mSerarchWindow is
        // null until then.
        mSerarchWindow.showAsDropDown(v);
    }

    /**
     * Further message codes; NewWifi1Handler acts on neither of them.
     */
    public static final int SET_DEV_SSID = 111;
    public static final int CONNECT_WIFI = 555;

    public void setPsw() {

        try {
            // The field is cleared first, so an SSID with no saved password shows an empty field
            // instead of the previous network's password.
            mPswEditText.setText("");
            if (SharedPreferencesUtil.contains(NewWifi1Activity.this,
                    SHARE_MAP)) {
                HashMap<String, String> map = SharedPreferencesUtil
                        .getMapData(SHARE_MAP);
                if (map != null
                        && map.size() > 0) {
                    for (Map.Entry<String, String> entry : map
                            .entrySet()) {
                        // Keys are compared with the field text exactly, without trimming. Map
                        // keys are unique, so at most one entry matches.
                        if (entry.getKey().equals(
                                mSSIDEditText.getText().toString())) {
                            mPswEditText.setText(entry.getValue());
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while reading the map is only logged, and the password field stays
            // empty.
            LogUtils.e("====e===" + e);
        }
    }

    /**
     * 保存SSID + Psw
     */
    public void saveMap(String ssid, String psw) {
        try {
            // Reads the whole stored map, puts this SSID into it and writes the map back. Saving
            // the same SSID twice replaces its old password. The first save creates a new
            // one-entry map.
            if (SharedPreferencesUtil.contains(NewWifi1Activity.this,
                    SHARE_MAP)) {
                HashMap<String, String> map = SharedPreferencesUtil
                        .getMapData(SHARE_MAP);
                if (map != null) {
                    map.put(ssid, psw);
                }
                SharedPreferencesUtil.putHashMapData(SHARE_MAP, map);
            } else {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put(ssid, psw);
                SharedPreferencesUtil.putHashMapData(SHARE_MAP, map);
            }
        } catch (Exception e) {
            // A failure here is only logged, and the password is not remembered for next time.
            LogUtils.e("===e222===" + e);
        }
    }

    /**
     * The scan-list dialog; each call to initSearchWindow2 replaces it.
     */
    private Dialog dialog;

    /**
     * 初始化wifi列表对话框
     */
    public void initSearchWindow2(Context mContext, final List<IP4Wifi> lists,
                                  final Handler handler, int what, String title) {
        // The dialog is shown before its content and window attributes are set. The width is then
        // changed to MATCH_PARENT, and the background is dimmed to half.
        dialog = new Dialog(mContext, R.style.LoadWindowDialogStyle);
        dialog.show();
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View layout = inflater.inflate(R.layout.main_zhenlv_popup, null);
        dialog.setContentView(layout);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setDimAmount(0.5f);
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialogWindow.setAttributes(lp);

        TextView textView = (TextView) layout.findViewById(R.id.popup_aim);
        textView.setText(title);

        ListView deviceList = (ListView) layout.findViewById(R.id.main_zhenlv_lv);
        WifiListAdapter mWifiListAdapter = new WifiListAdapter(lists,
                LayoutInflater.from(NewWifi1Activity.this));
        deviceList.setAdapter(mWifiListAdapter);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // With an empty list there is no row to read, so taps send nothing and the dialog
                // stays open.
                if (!(lists.size() == 0)) {
                    Message mMessage = new Message();
                    mMessage.obj = lists.get(position);
                    mMessage.what = what;
                    handler.sendMessage(mMessage);
                    dialog.dismiss();
                }
            }
        });
        // This layout acts as a close area: tapping it dismisses the dialog without sending a
        // message.
        LinearLayout ll = (LinearLayout) layout.findViewById(R.id.main_zhenlv_ly);

        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });
    }

    /**
     * wifi列表Adapter
     */
    class WifiListAdapter extends BaseAdapter {
        /**
         * -1 means no row is highlighted; setSelectItem chooses which position is drawn grey.
         */
        private int selectItem = -1;
        private List<IP4Wifi> mWifiList;
        private LayoutInflater mLayoutInflater;

        public WifiListAdapter(List<IP4Wifi> wifiList,
                               LayoutInflater layoutInflater) {
            // Keeps a reference to the caller's list rather than a copy; from the receiver, this
            // is mIP4WifiList itself.
            this.mWifiList = wifiList;
            this.mLayoutInflater = layoutInflater;
        }

        @Override
        public int getCount() {
            return mWifiList.size();
        }

        @Override
        public Object getItem(int position) {
            return mWifiList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup group) {
            // Recycled row views are reused, and a new one is inflated only when there is none to
            // reuse.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(
                        R.layout.fragment_wifi_list_item, null);
            }
            if (position < mWifiList.size()) {
                IP4Wifi sr = mWifiList.get(position);
                convertView.setTag(sr);
                TextView textView = (TextView) convertView
                        .findViewById(R.id.wifi_item_name);
                ImageView imageView = (ImageView) convertView
                        .findViewById(R.id.wifi_item_iv);
                // Score 0 hides the signal icon. Scores 1 to 4 pick the 5, 20, 60 and 100 percent
                // icons. Any other score shows the name with the icon visible and its background
                // left as it was.
                int num_level = sr.getScore();
                if (num_level == 0) {
                    textView.setText(sr.getName());
                    imageView.setVisibility(View.GONE);
                } else {
                    imageView.setVisibility(View.VISIBLE);
                    switch (num_level) {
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
                // Every bound row is reset to white first, so a recycled row that was highlighted
                // loses its grey.
                convertView.setBackgroundColor(Color.WHITE);
                if (position == selectItem) {
                    convertView.setBackgroundColor(Color.GRAY);
                }
            }
            return convertView;
        }

        public void setSelectItem(int selectItem) {
            this.selectItem = selectItem;
        }

        public void setmWifiList(List<IP4Wifi> mWifiList) {
            this.mWifiList = mWifiList;
        }

        /**
         * Replaces the backing list and asks the list view to redraw from it.
         */
        public void reflash(List<IP4Wifi> wifiList) {
            this.mWifiList = wifiList;
            notifyDataSetChanged();
        }

    }

    /**
     * 搜索wifi网络
     */
    private class WorkAsyncTask extends AsyncTask<Void, Void, List<ScanResult>> {
        private List<ScanResult> mScanResult = new ArrayList<ScanResult>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<ScanResult> doInBackground(Void... params) {
            // Set before the scan starts, so the broadcast for this scan finds the flag true and
            // builds the list.
            isClickFlag = true;
            boolean result = WifiAutoConnectManager.startStan();
            // A scan that does not start (Wi-Fi off) sends no results broadcast, so the flag is
            // cleared here to keep the search button working.
            if (!result) {
                isClickFlag = false;
            }

            List<ScanResult> tScanResultList = new ArrayList<ScanResult>();
            if (mScanResult != null) {
                for (ScanResult mWifi : mScanResult) {
                    tScanResultList.add(mWifi);
                }
            }
            try {
                // Pauses the background thread for 100 ms before returning; an interrupt is only
                // logged.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return tScanResultList;
        }

        @Override
        protected void onPostExecute(List<ScanResult> result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Posted by the IP field's watcher; it sends SET_IP_FINISH once typing has paused for 1000 ms.
     */
    private Runnable mDelayIPRun = new Runnable() {
        @Override
        public void run() {
            mDevWifiConfigHandler.sendEmptyMessage(SET_IP_FINISH);
        }
    };
    public static final int SET_IP_FINISH = 811;
    /**
     * The mask field's counterpart of mDelayIPRun; it sends SET_MASK_FINISH after the 1000 ms
     * pause.
     */
    private Runnable mDelayMaskRun = new Runnable() {
        @Override
        public void run() {
            mDevWifiConfigHandler.sendEmptyMessage(SET_MASK_FINISH);
        }
    };
    /**
     * Further message and request codes. None of them is handled by NewWifi1Handler, which acts
     * only on SET_SSID.
     */
    public static final int GET_UID_FAILED = 777;
    public static final int SET_TYPE = 444;
    public static final int SET_DEV_TYPE = 333;
    public static final int REQ_QR_CODE = 11002;
    public static final int REQ_PERM_CAMERA = 11003;
    public static final int SET_WIFI_FAILED = 666;
    public static final int SET_MASK_FINISH = 812;
    public static final int SET_GATEWAY_FINISH = 813;
}
