/*
 * Edits a device's e-bike detection settings, which arrive as JSON in the launching intent, and
 * exchanges requests with the device through CloudEyeAPI. Each outgoing request (saving settings,
 * or reading the schedule, linkage or sound-alarm settings) is sent with TranControlv4 and
 * recorded in mRequestMap under its sequence number, together with a local opt tag. ResponseThread
 * polls for replies, matches each one to its pending entry, and forwards the payload through
 * EbikeHandler to the UI thread, where the opt tag decides between a toast and the next screen.
 * CheckRequestThread expires entries that get no reply. Both threads run only between onResume and
 * onPause, and mCanDoFlag stops the buttons from starting a new action while one is pending.
 */
package com.ml.cloudeye.smartconfig;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.apkfuns.logutils.LogUtils;
import com.google.gson.Gson;
import com.ml.cloudeye.BaseActivity;
import com.ml.cloudeye.R;
import com.ml.cloudeye.application.CloudEyeAPP;
import com.ml.cloudeye.model.BinaryDataParamV2;
import com.ml.cloudeye.model.EbikeParam;
import com.ml.cloudeye.model.RequestParam;
import com.ml.cloudeye.model.Responsev24TranControl;
import com.ml.cloudeye.model.Responsev2Param;
import com.ml.cloudeye.smartConfig2.BinaryDataParam;
import com.ml.cloudeye.smartConfig2.NVRdetectLinkParam;
import com.ml.cloudeye.smartConfig2.TheirtimeActivity2;
import com.ml.cloudeye.smartConfig2.ZonesettingActivity2;
import com.ml.cloudeye.utils.AppUtil;
import com.ml.cloudeye.utils.Popup4PortraitUtil;
import com.ml.cloudeye.utils.ScreenUtil;
import com.ml.cloudeye.views.SwitchButton;
import com.p2p.cloudclientsdk.CloudEyeAPI;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class EBikeActivity extends BaseActivity implements View.OnClickListener {
    ImageView mBackView;
    TextView mSaveTextView;
    TextView mIsenableTextView;
    SwitchButton mEnableSwitch;

    LinearLayout mTimeLayout;
    LinearLayout mZoneLayout;
    LinearLayout mLinkLayout;

    LinearLayout mDetectLayout;
    TextView mDetectTextView;


    EditText mTargetthanEditText;

    LinearLayout mTargetLayout;
    View mCover1Layout;
    CheckBox mCheckBox1;
    CheckBox mCheckBox2;

    /**
     * Created when the activity is constructed, so it binds to the looper of the main thread;
     * replies parsed on ResponseThread reach the views only through this handler.
     */
    EbikeHandler mEbikeHandler = new EbikeHandler(this);
    /**
     * Static so that the static getPointMap and getScaleMap can read it without an instance; it
     * therefore also outlives this activity, and saveView edits its detect list in place.
     */
    public static EbikeParam mEbikeParam = null;

    /**
     * Bundle key under which the chosen region number is read from the data of an MSG_SET_DETECT
     * message.
     */
    String SET_DETECT = "set_detect";
    String SET_TARGET = "set_target";


    /**
     * Message codes share one namespace with the opt tags (10, 62, 1111, 1116), because
     * OnGetSmartTimeRes uses the opt tag as message.what; any new code must not collide with an
     * opt tag.
     */
    final int MSG_SET_DETECT = 111;
    final int MSG_SET_TARGET = 112;


    String mUid = "";


    String mLinkData = "";


    /**
     * The two *Flag fields ask the threads to keep looping, and the *ExitFlag fields are set by
     * each thread once it leaves its loop; stopResponseThread clears the first pair and then waits
     * on the second.
     */
    volatile boolean mResposeThreadFlag = false;
    volatile boolean mCheckResponseThreadFlag = false;
    volatile boolean mResposeThreadExitFlag = true;
    volatile boolean mCheckResponseThreadExitFlag = true;
    ResponseThread mResponseThread = null;
    CheckRequestThread mCheckRequestThread = null;
    /**
     * Pending requests keyed by the decimal string of the device sequence number, which is how
     * ResponseThread matches a reply to its opt tag.
     */
    ConcurrentHashMap<String/*seqno*/, RequestParam> mRequestMap = new ConcurrentHashMap<>();
    /**
     * Fair lock around compound map operations, so that a reply cannot be matched while
     * CheckRequestThread is ageing or removing the same entry.
     */
    private final ReentrantLock mLock4RequestMap = new ReentrantLock(true);

    Gson gson = new Gson();


    final int MSG_SAVE_SUCCEED = 201;
    final int MSG_SAVE_FAILED = 202;


    /**
     * True while a user action waits on the device; both threads and the send failure paths reset
     * it.
     */
    boolean mCanDoFlag = false;


    int mMaxRegionNum = 0;

    /**
     * Holds the region numbers "1" to "N" as strings, where N is mMaxRegionNum; it is the list
     * offered by the region picker popup.
     */
    List<String> mRegionNumList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = null;
        Intent intent = getIntent();
        if (intent != null) {
            bundle = intent.getExtras();
        }

        if (bundle != null) {
            mUid = bundle.getString("Uid");
            String string4Ebike = bundle.getString("ebike");
            LogUtils.e("======string4Ebike===" + string4Ebike);
            // mEbikeParam is replaced only when the extra is valid JSON; otherwise the static
            // keeps whatever value an earlier instance left in it.
            if (!TextUtils.isEmpty(string4Ebike) && AppUtil.isJSONValid(string4Ebike))
                mEbikeParam = gson.fromJson(string4Ebike, EbikeParam.class);
        }
        // The layout must be set before init, because init looks up every view by id.
        setContentView(R.layout.activity_ebike);
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The threads start here and stop in onPause, so replies that arrive while the screen is
        // hidden are not consumed by this activity.
        startResponseThread();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Blocks the UI thread until both worker loops have exited; this takes at most roughly one
        // sleep interval of CheckRequestThread.
        stopResponseThread();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    public void init() {
        mBackView = (ImageView) findViewById(R.id.ebike_back);
        mSaveTextView = (TextView) findViewById(R.id.ebike_save);
        mIsenableTextView = (TextView) findViewById(R.id.ebike_enabletv1);
        mEnableSwitch = (SwitchButton) findViewById(R.id.ebike_sw1);

        mTimeLayout = (LinearLayout) findViewById(R.id.ebike_time);
        mZoneLayout = (LinearLayout) findViewById(R.id.ebike_zone);
        mLinkLayout = (LinearLayout) findViewById(R.id.ebike_link);
        mDetectLayout = (LinearLayout) findViewById(R.id.ebike_detect);
        mDetectTextView = (TextView) findViewById(R.id.ebike_detect_tv);

        mTargetthanEditText = (EditText) findViewById(R.id.ebike_et1);

        mTargetLayout = (LinearLayout) findViewById(R.id.ebike_targettype);
        mCover1Layout = findViewById(R.id.ebike_cover1);
        mCheckBox1 = (CheckBox) findViewById(R.id.ebike_cb1);
        mCheckBox2 = (CheckBox) findViewById(R.id.ebike_cb2);

        mBackView.setOnClickListener(this);
        mSaveTextView.setOnClickListener(this);
        mTimeLayout.setOnClickListener(this);
        mZoneLayout.setOnClickListener(this);
        mLinkLayout.setOnClickListener(this);
        mDetectLayout.setOnClickListener(this);
        mTargetLayout.setOnClickListener(this);

        mTargetthanEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Non-integer text is left as typed, and save treats it as 0. A value above 10 is
                // clamped.
                if (!TextUtils.isEmpty(s.toString()) && AppUtil.isInteger(s.toString())) {
                    if (Integer.valueOf(s.toString()) > 10)
                        mTargetthanEditText.setText("10");
                }
            }
        });

        mEnableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mIsenableTextView.setText(EBikeActivity.this.getString(R.string.enable_describe));
                    // When enabled, the cover view is hidden so the settings underneath can be
                    // reached again.
                    mCover1Layout.setVisibility(View.GONE);
                } else {
                    mIsenableTextView.setText(EBikeActivity.this.getString(R.string.close));
                    mCover1Layout.setVisibility(View.VISIBLE);
                    // On Android, setOnClickListener makes a view clickable even when the listener
                    // is null, so the visible cover absorbs taps meant for the disabled controls
                    // under it.
                    mCover1Layout.setOnClickListener(null);
                }
            }
        });


        if (mEbikeParam != null) {
            if (mEbikeParam.getEnable() != null) {
                // The enable value is taken as on only when it equals 1; any other non-null value
                // shows the disabled state.
                if (mEbikeParam.getEnable() == 1) {
                    mEnableSwitch.setChecked(true);
                    mIsenableTextView.setText(getString(R.string.enable_describe));
                    mCover1Layout.setVisibility(View.GONE);
                } else {
                    mEnableSwitch.setChecked(false);
                    mIsenableTextView.setText(getString(R.string.close));
                    mCover1Layout.setVisibility(View.VISIBLE);
                    mCover1Layout.setOnClickListener(null);
                }
            }
            if (mEbikeParam.getSimilarity() != null)
                mTargetthanEditText.setText(mEbikeParam.getSimilarity() + "");

            // Without a supported region count, the list stays empty and the region picker has
            // nothing to offer.
            if (mEbikeParam.getSupportRegionNum() != null) {
                mMaxRegionNum = mEbikeParam.getSupportRegionNum();
            }
            for (int i = 0; i < mMaxRegionNum; i++) {
                mRegionNumList.add(i + 1 + "");
            }


            // The screen always opens showing region 1.
            setView1(1);

        }

    }

    /**
     * Shows the sub-type flag of region detect (1-based) in mCheckBox1. For example, with
     * objectType 0x0601 the second byte is 0x06, bit 1 is set, and the box is checked; with 0x0401
     * it is cleared.
     */
    public void setView1(int detect) {

        if (mEbikeParam != null && mEbikeParam.getDetectParam() != null) {
            List<EbikeParam.DetectParamBean> lists = mEbikeParam.getDetectParam();
            if (lists != null && lists.size() != 0 && detect - 1 < lists.size()) {
                for (int i = 0; i < lists.size(); i++) {
                    // Each pass reads the same entry at detect - 1, so the loop count does not
                    // change the result.
                    int objecttype = lists.get(detect - 1).getObjectType();
                    int subObjectype = (objecttype >> 8);
                    int checkBit = ((subObjectype >> 1) & 0x01);
                    if (checkBit == 0x01) {
                        mCheckBox1.setChecked(true);
                    } else {
                        mCheckBox1.setChecked(false);
                    }
                }
            }
        }

    }

    /**
     * Builds, for each region with at least two contour points, a closed list of points scaled to
     * fractions of a 704 by 576 grid, keyed by the 1-based region index. For example, (352, 288)
     * becomes (0.5, 0.5).
     */
    public static Map<Integer, List<PointParam>> getPointMap() {
        Map<Integer, List<PointParam>> map = new HashMap<>();
        if (mEbikeParam != null && mEbikeParam.getDetectParam() != null) {
            List<EbikeParam.DetectParamBean> lists = mEbikeParam.getDetectParam();
            if (lists != null && lists.size() != 0) {
                for (int i = 0; i < lists.size(); i++) {
                    List<List<Integer>> ponitlist = lists.get(i).getCounterPoint();
                    if (ponitlist != null && ponitlist.size() > 1) {
                        List<PointParam> templists = new ArrayList<>();
                        // Point 0 is skipped, and the points from index 1 onward form the outline.
                        for (int k = 1; k < ponitlist.size(); k++) {
                            PointParam pointParam = new PointParam(ponitlist.get(k).get(0) / 704.0f, ponitlist.get(k).get(1) / 576.0f);
                            templists.add(pointParam);
                        }
                        // Point 1 is appended again at the end, so the outline closes on its first
                        // drawn point.
                        PointParam pointParam = new PointParam(ponitlist.get(1).get(0) / 704.0f, ponitlist.get(1).get(1) / 576.0f);
                        templists.add(pointParam);
                        map.put(i + 1, templists);
                    }
                }
            }
            LogUtils.e("===map=====" + new Gson().toJson(map));
        }
        return map;
    }

    /**
     * Maps each 1-based region index to its scale value; a region whose scale is null gets no
     * entry rather than a default.
     */
    public static Map<Integer, Integer> getScaleMap() {
        Map<Integer, Integer> map = new HashMap<>();
        if (mEbikeParam != null && mEbikeParam.getDetectParam() != null) {
            List<EbikeParam.DetectParamBean> lists = mEbikeParam.getDetectParam();
            if (lists != null && lists.size() != 0) {
                for (int i = 0; i < lists.size(); i++) {
                    if (lists.get(i).getScale() != null)
                        map.put(i + 1, lists.get(i).getScale());
                }
            }
        }
        return map;
    }

    /**
     * Writes mCheckBox1 back into the objectType of region detecttype (1-based), so the checkbox
     * state is stored per region before the shown region changes or the settings are sent.
     */
    public void saveView(int detecttype) {
        if (mEbikeParam != null && mEbikeParam.getDetectParam() != null && detecttype - 1 < mEbikeParam.getDetectParam().size()) {
            EbikeParam.DetectParamBean detectParamBean = mEbikeParam.getDetectParam().get(detecttype - 1);
            // Low byte keeps the main object type, the next byte holds the sub type flags
            int mainObjectype = (detectParamBean.getObjectType() & 0xFF);
            // Sub type 4 is always set, and bit 0x02 is added only when the box is checked.
            int subObjectype = 4;
            if (mCheckBox1.isChecked())
                subObjectype = subObjectype | 0x02;
            // Shift binds tighter than OR, so the sub type lands in the second byte. For example,
            // main 0x01 with the box checked gives 0x01 | 0x06 << 8 = 0x0601. Any bits above the
            // second byte of the old value are dropped.
            int resObjectype = mainObjectype | subObjectype << 8;
            detectParamBean.setObjectType(resObjectype);
        }

    }


    /**
     * Builds a fresh EbikeParam from the switch, the similarity field and the stored settings,
     * then sends it with opt tag 62, whose reply produces the success or failure toast.
     */
    public void save() {
        long hUserId = CloudEyeAPP.getUserId(mUid);
        if (hUserId == 0) {
            AppUtil.showToast(getString(R.string.dev_offline_try_again_later));
            mCanDoFlag = false;
            return;
        }
        if (mEbikeParam != null) {
            EbikeParam ebikeParam;
            String simi = mTargetthanEditText.getText().toString().trim();
            int similay  = 0;
            if (!TextUtils.isEmpty(simi) &&AppUtil.isInteger(simi)) {
                similay = Integer.valueOf(simi);
            }
            // Values above 10 are refused with a toast before anything is sent.
            if(similay >10){
                AppUtil.showToast(getString(R.string.string_ebike4));
                return;
            }

            // Unedited fields are copied from mEbikeParam, so the device receives its own interval
            // and support counts back unchanged.
            ebikeParam = new EbikeParam();
            ebikeParam.setEnable(mEnableSwitch.isChecked() ? 1 : 0);
            ebikeParam.setDetectIntervalMSec(mEbikeParam.getDetectIntervalMSec());
            ebikeParam.setSimilarity(similay);
            ebikeParam.setSupportPointNum(mEbikeParam.getSupportPointNum());
            ebikeParam.setSupportRegionNum(mEbikeParam.getSupportRegionNum());
            // Shares the same list object, so the objectType changes made by saveView are included
            // in what is sent.
            ebikeParam.setDetectParam(mEbikeParam.getDetectParam());
            String data = gson.toJson(ebikeParam);
            LogUtils.e("==data==" + data);
            setEbike(hUserId, "frmEBikeCfg", 62, ebikeParam);
        }

    }


    @Override
    public void onClick(View v) {
        // The popup width is a third of the screen width; the height computed on the next line is
        // not used by any case below.
        int width = ScreenUtil.getSrceenWidth(this) / 3;
        int height = ScreenUtil.getSrceenHeightv2(this) / 3;
        long hUserId;
        switch (v.getId()) {
            case R.id.ebike_back:
                finish();
                break;
            case R.id.ebike_save:
                // mCanDoFlag allows one device request at a time. It is cleared when sending fails,
                // when the matching reply arrives, and when the request times out or is dropped on
                // pause.
                if (mCanDoFlag) {
                    AppUtil.showToast(getString(R.string.please_wait_while_the_last_operation_is_being_performed));
                    return;
                }
                mCanDoFlag = true;
                // The region shown in mDetectTextView is written back first, so a checkbox change
                // made just before pressing save is sent too.
                saveView(Integer.valueOf(mDetectTextView.getText().toString()));
                save();
                break;

            case R.id.ebike_time:
                if (mCanDoFlag) {
                    AppUtil.showToast(getString(R.string.please_wait_while_the_last_operation_is_being_performed));
                    return;
                }
                mCanDoFlag = true;
                hUserId = CloudEyeAPP.getUserId(mUid);
                if (hUserId == 0) {
                    AppUtil.showToast(getString(R.string.dev_offline_try_again_later));
                    mCanDoFlag = false;
                    return;
                }
                // Opt tag 1116 makes the reply open the schedule screen with the returned data.
                getNVRLink(hUserId, "frmDetectLinkPara", 1, 1116);

                break;
            case R.id.ebike_zone:
                // The zone editor is opened for a result; on RESULT_OK, onActivityResult saves the
                // whole configuration straight away.
                Intent intent = new Intent(this, ZonesettingActivity2.class);
                Bundle bundle = new Bundle();
                bundle.putInt(SmartConfigActivity.FROM_SOME, 6);
                bundle.putString("Uid", mUid);
                intent.putExtras(bundle);
                startActivityForResult(intent, 1234);

                break;
            case R.id.ebike_link:

                if (mCanDoFlag) {
                    AppUtil.showToast(getString(R.string.please_wait_while_the_last_operation_is_being_performed));
                    return;
                }
                mCanDoFlag = true;
                hUserId = CloudEyeAPP.getUserId(mUid);
                if (hUserId == 0) {
                    AppUtil.showToast(getString(R.string.dev_offline_try_again_later));
                    mCanDoFlag = false;
                    return;
                }
                // Opt tag 10 starts a two-step read: its reply stores the linkage data and
                // triggers a sound-alarm read tagged 1111, whose reply opens the linkage screen.
                getNVRLink(hUserId, "frmDetectLinkPara", 1, 10);
                break;
            case R.id.ebike_detect:
                // The current region's checkbox state is stored before the picker may switch to
                // another region; the choice comes back as MSG_SET_DETECT.
                saveView(Integer.valueOf(mDetectTextView.getText().toString()));
                Popup4PortraitUtil.initCommonListWindow2(this, mEbikeHandler, mRegionNumList, width, ViewGroup.LayoutParams.WRAP_CONTENT,
                        SET_DETECT, MSG_SET_DETECT, Integer.valueOf(mDetectTextView.getText().toString()), R.string.smart_string_nondetectionzone,mDetectTextView.getText().toString());
                break;
            default:
                break;
        }
    }

    // Start response Thread
    public void startResponseThread() {
        LogUtils.i("startResponseThread begin");
        // Each thread is created only when its reference is null, so repeated calls do not start a
        // second copy; stopResponseThread nulls both references.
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

    public void stopResponseThread() {
        LogUtils.i("stopResponseThread begin");
        // Set the flag to stop the response thread normally
        mResposeThreadFlag = false;
        mCheckResponseThreadFlag = false;

        // Busy-waits in 40 ms steps until each thread sets its exit flag. This relies on the loops
        // checking their run flags between iterations.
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
        // Reset the thread state to its initial values
        mResposeThreadFlag = false;
        mCheckResponseThreadFlag = false;
        mResposeThreadExitFlag = true;
        mCheckResponseThreadExitFlag = true;
        mResponseThread = null;
        mCheckRequestThread = null;

        // Pending requests are discarded, so replies that arrive after a pause are ignored once
        // polling resumes, and the busy flag is released for them here.
        mLock4RequestMap.lock();
        mRequestMap.clear();
        mCanDoFlag = false;
        mLock4RequestMap.unlock();
        LogUtils.i("stopResponseThread end");

    }

    /**
     * Ages every pending request once per second. An entry is dropped once its counter passes 45,
     * so a request with no reply is forgotten, and the busy flag released, after about 46 seconds.
     */
    public class CheckRequestThread implements Runnable {

        @Override
        public void run() {
            while (mCheckResponseThreadFlag) {
                // Expired keys are gathered first and removed afterwards, outside the iteration
                // over the entries.
                ConcurrentHashMap<String, RequestParam> invalid_request_map = new ConcurrentHashMap<>();
                mLock4RequestMap.lock();
                for (Map.Entry<String, RequestParam> entry : mRequestMap.entrySet()) {
                    String seqno_string = entry.getKey();
                    RequestParam requestParam = entry.getValue();
                    int curTime = requestParam.getTime();
                    // The timeout is considered invalid
                    if (curTime > 45) {
                        invalid_request_map.put(seqno_string, requestParam);
                        // Releasing the busy flag on timeout lets the user try again after a
                        // request that got no answer.
                        mCanDoFlag = false;
                        continue;
                    }
                    // Each pass adds one to the counter; with a pass every second, the counter
                    // roughly counts the seconds the request has waited.
                    requestParam.setTime(curTime + 1);
                    mRequestMap.replace(seqno_string, requestParam);
                }


                for (Map.Entry<String, RequestParam> entry : invalid_request_map.entrySet()) {
                    String seqno_string = entry.getKey();
                    mRequestMap.remove(seqno_string);
                }
                mLock4RequestMap.unlock();

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            mCheckResponseThreadExitFlag = true;
        }
    }


    public class ResponseThread implements Runnable {

        @Override
        public void run() {
            while (mResposeThreadFlag) {
                // Polls the SDK for the next reply string, passing 40; an empty or null result
                // just starts the next pass.
                String response_string = CloudEyeAPI.GetResponse(40);
                if (response_string != null && !TextUtils.isEmpty(response_string)) {
                    // Parsing response JSON string
                    Responsev2Param responsev2Param = gson.fromJson(response_string, Responsev2Param.class);
                    int seqno = responsev2Param.getHeader().getSeqNo();
                    int result = responsev2Param.getHeader().getResult();
                    int cmd = responsev2Param.getHeader().getCmd();
                    String seqno_string = String.valueOf(seqno);
                    mLock4RequestMap.lock();
                    RequestParam requestParam = mRequestMap.get(seqno_string);
                    // Replies without a pending entry are ignored; this covers replies that come
                    // after a timeout or after the map was cleared on pause.
                    if (requestParam == null) {
                        // No record found in the request map
                        mLock4RequestMap.unlock();
                        continue;
                    }
                    // The entry is removed before the lock is released, so CheckRequestThread
                    // cannot also expire it and each reply is handled once.
                    mRequestMap.remove(seqno_string);
                    mLock4RequestMap.unlock();

                    LogUtils.e(AppUtil.getTopStackInfo() + " Result[" + result + ":" + cmd + response_string + "]");

                    //保存提示
                    switch (requestParam.getOpt()) {
                        // Only the save request (opt 62) produces a toast; a reply counts as
                        // success only when result is 0 and cmd is 0xa019.
                        case 62:
                            if (result == 0 && cmd == 0xa019)
                                mEbikeHandler.sendEmptyMessage(MSG_SAVE_SUCCEED);
                            else
                                mEbikeHandler.sendEmptyMessage(MSG_SAVE_FAILED);
                            break;
                    }

                    //更新数据
                    if (result == 0 && cmd == 0xa019) {
                        OnGetSmartTimeRes(response_string, requestParam.getOpt());
                    }

                    // Cleared after the handler message has been queued, so the next action can
                    // start once this reply is dispatched.
                    mCanDoFlag = false;
                }
            }
            mResposeThreadExitFlag = true;
        }
    }


    /**
     * Asks the device for its detection linkage settings, and records the request under the
     * sequence number that TranControlv4 writes into seqno[0]. The tag requstOpt is not sent; it
     * only decides what happens when the reply arrives.
     */
    public boolean getNVRLink(long userId, String urldata, int ch, int requstOpt) {
        int[] seqno = new int[1];
        TransControlV4Param param = new TransControlV4Param();
        NVRdetectLinkParam.DataBean data = new NVRdetectLinkParam.DataBean();
        // Linkage type 21 and alarm time type 1 are fixed by this request; the channel comes from
        // ch.
        data.setDetectLinkType(21);
        data.setAlarmTimeType(1);
        int opt = 0x01000002;
        param.setOpt(opt);

        // The URL size is the char count of urldata, which matches its byte count for the ASCII
        // names passed in this file.
        param.setUrlSize(urldata.length());
        param.setUrlData(urldata);
        BinaryDataParam binaryDataParam = new BinaryDataParam();
        binaryDataParam.setCh(ch);
        binaryDataParam.setType(0);
        binaryDataParam.setData(data);
        String string4binary = gson.toJson(binaryDataParam);
        param.setBinaryData(string4binary);
        try {
            // The binary size is the UTF-8 byte count of the JSON, so it stays correct if the JSON
            // has non-ASCII text.
            param.setBinarySize(string4binary.getBytes("UTF-8").length);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String string4Request = gson.toJson(param);
        LogUtils.e("==string4Request====" + string4Request);

        boolean res = false;
        // A return value of 0 means the send failed: the last SDK error is logged, the busy flag
        // is cleared, no entry is recorded, and the method returns false.
        if (CloudEyeAPI.TranControlv4(userId, string4Request, seqno) == 0) {
            LogUtils.e("==string4Request==111==" + CloudEyeAPI.GetLastError());
            mCanDoFlag = false;
        } else {
            // Saving request information
            RequestParam requestParam = new RequestParam();
            requestParam.setOpt(requstOpt);
            requestParam.setSeqno(seqno[0]);
            String seqno_string = String.valueOf(seqno[0]);
            mLock4RequestMap.lock();
            mRequestMap.put(seqno_string, requestParam);

            mLock4RequestMap.unlock();
            res = true;
        }
        return res;
    }


    /**
     * Requests the sound-alarm settings with an empty BinaryDataParamV2 payload; the handler calls
     * it with tag 1111 once the linkage reply is stored.
     */
    public boolean getNVRAudioAlarm(long userId, String urldata, int ch, int requstOpt) {
        int[] seqno = new int[1];
        TransControlV4Param param = new TransControlV4Param();
        int opt = 0x01000002;
        param.setOpt(opt);

        param.setUrlSize(urldata.length());
        param.setUrlData(urldata);
        BinaryDataParam binaryDataParam = new BinaryDataParam();
        binaryDataParam.setCh(ch);
        binaryDataParam.setType(0);
        binaryDataParam.setData(new BinaryDataParamV2());
        String string4binary = gson.toJson(binaryDataParam);
        param.setBinaryData(string4binary);
        // Here the binary size is the char count of the JSON, not its UTF-8 byte count.
        param.setBinarySize(string4binary.length());
        String string4Request = gson.toJson(param);
        LogUtils.e("==string4Request====" + string4Request);

        boolean res = false;
        if (CloudEyeAPI.TranControlv4(userId, string4Request, seqno) == 0) {
            LogUtils.e("==string4Request==111==" + CloudEyeAPI.GetLastError());
            mCanDoFlag = false;
        } else {
            RequestParam requestParam = new RequestParam();
            requestParam.setOpt(requstOpt);
            requestParam.setSeqno(seqno[0]);
            String seqno_string = String.valueOf(seqno[0]);
            mLock4RequestMap.lock();
            mRequestMap.put(seqno_string, requestParam);

            mLock4RequestMap.unlock();
            res = true;
        }
        return res;
    }

    /**
     * Takes the binary data string from a successful reply and posts it to the handler with code
     * what; malformed or missing data posts 2222, which no handler case matches.
     */
    public void OnGetSmartTimeRes(String response_string, int what) {
        Responsev24TranControl responsev24TranControl = gson.fromJson(response_string, Responsev24TranControl.class);
        if (responsev24TranControl != null && responsev24TranControl.getParam() != null) {
            String string4BinaryData = responsev24TranControl.getParam().getBinaryData();
            int size4BinaryData = responsev24TranControl.getParam().getDataSize();

            try {
                // A null data string is treated as zero bytes, so the size check below fails
                // without throwing.
                byte[] byte4UTF8 = string4BinaryData == null ? new byte[0] : string4BinaryData.getBytes("UTF-8");
                // Data is forwarded only when DataSize is positive and does not exceed its UTF-8
                // length. For example, a 7-byte JSON string passes with DataSize 7 and is rejected
                // with 0 or 8.
                if (string4BinaryData != null && size4BinaryData > 0 && size4BinaryData <= byte4UTF8.length) {
                    Message message = mEbikeHandler.obtainMessage();
                    message.what = what;
                    message.obj = string4BinaryData;
                    mEbikeHandler.sendMessage(message);
                } else {
                    mEbikeHandler.sendEmptyMessage(2222);

                }
                LogUtils.e("=======size4BinaryData=====" + size4BinaryData + "===sss==" + byte4UTF8.length);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            mEbikeHandler.sendEmptyMessage(2222);
        }
    }

    /**
     * Sends the full e-bike settings with channel 1 and type 1, where the read requests use type
     * 0; the reply is tagged requstOpt, which save sets to 62.
     */
    public boolean setEbike(long userId, String urldata, int requstOpt, EbikeParam data) {
        int[] seqno = new int[1];
        TransControlV4Param param = new TransControlV4Param();

        int opt = 0x01000002;
        param.setOpt(opt);

        param.setUrlSize(urldata.length());
        param.setUrlData(urldata);
        BinaryDataParam binaryDataParam = new BinaryDataParam();
        binaryDataParam.setCh(1);
        binaryDataParam.setType(1);
        binaryDataParam.setData(data);
        String string4binary = gson.toJson(binaryDataParam);
        param.setBinaryData(string4binary);
        param.setBinarySize(string4binary.length());
        String string4Request = gson.toJson(param);
        LogUtils.e("==string4Request====" + string4Request);


        boolean res = false;
        if (CloudEyeAPI.TranControlv4(userId, string4Request, seqno) == 0) {
            LogUtils.e("==string4Request==111==" + CloudEyeAPI.GetLastError());
            mCanDoFlag = false;
        } else {
            // Saving request information
            RequestParam requestParam = new RequestParam();
            requestParam.setOpt(requstOpt);
            requestParam.setSeqno(seqno[0]);
            String seqno_string = String.valueOf(seqno[0]);
            mLock4RequestMap.lock();
            mRequestMap.put(seqno_string, requestParam);

            mLock4RequestMap.unlock();
            res = true;
        }
        return res;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1234 && resultCode == RESULT_OK) {
            save();
        }
    }

    /**
     * Runs on the main thread; every case that touches views or starts activities relies on this,
     * because the messages come from ResponseThread.
     */
    public class EbikeHandler extends Handler {
        public final WeakReference<EBikeActivity> ebikeActivity;

        public EbikeHandler(EBikeActivity activity) {
            ebikeActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            long hUserId;
            switch (msg.what) {
                // Shows the picked region and loads its checkbox state; the region number is
                // parsed from the same string that was shown.
                case MSG_SET_DETECT:
                    Bundle bundle = msg.getData();
                    mDetectTextView.setText(bundle.getString(SET_DETECT));
                    int type = Integer.parseInt(bundle.getString(SET_DETECT));
                    setView1(type);
                    break;
                // Keeps the linkage JSON until the sound-alarm reply arrives, then asks for that
                // data. If the device has gone offline, the chain stops here with only a toast.
                case 10:
                    mLinkData = msg.obj.toString();
                    hUserId = CloudEyeAPP.getUserId(mUid);
                    if (hUserId == 0) {
                        AppUtil.showToast(getString(R.string.dev_offline_try_again_later));
                        return;
                    }
                    getNVRAudioAlarm(hUserId, "frmAudioAlarmCfg", 1, 1111);
                    break;
                // Opens the linkage screen with both replies: the stored linkage data and this
                // sound-alarm data.
                case 1111:
                    LogUtils.e("====" + msg.obj.toString());
                    Intent intent4Link = new Intent(EBikeActivity.this, LinkConfigActivity4.class);
                    Bundle bundle4Link = new Bundle();
                    bundle4Link.putString("Uid", mUid);
                    bundle4Link.putString("link", mLinkData);
                    bundle4Link.putString("link_sound", msg.obj.toString());
                    bundle4Link.putInt(SmartConfigActivity.FROM_SOME, 6);
                    intent4Link.putExtras(bundle4Link);
                    startActivity(intent4Link);
                    break;
                // Opens the schedule screen with the data from the 1116 read.
                case 1116:

                    Intent intent = new Intent(EBikeActivity.this, TheirtimeActivity2.class);
                    Bundle bundle4Time = new Bundle();
                    bundle4Time.putString("Uid", mUid);
                    bundle4Time.putString("Time_CounterWire", msg.obj.toString());
                    bundle4Time.putInt(SmartConfigActivity.FROM_SOME, 6);
                    intent.putExtras(bundle4Time);
                    startActivity(intent);
                    LogUtils.e("====" + msg.obj.toString());
                    break;

                // Only the reply to opt tag 62 produces these two codes.
                case MSG_SAVE_SUCCEED:
                    AppUtil.showToast(getString(R.string.smart_string_opt_succeed));
                    break;
                case MSG_SAVE_FAILED:
                    AppUtil.showToast(getString(R.string.smart_string_opt_failed));
                    break;


                default:
                    break;
            }
        }
    }
}
