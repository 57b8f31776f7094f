/*
 * Searches a device's face-comparison records by time range and list type, shows the matches ten
 * per page in a grid and opens replay at a tapped match. Each device call is JSON sent through
 * CloudEyeAPI.TranControlv4 and filed in mRequestMap by sequence number; ResponseThread pairs
 * polled replies with those entries and hands the payloads to FaceCompareHandler on the main
 * thread. There each stage sends the next: search, then status polls every 500 ms until done, then
 * one page of results. mCounter admits a new request or click only while none is outstanding,
 * CheckRequestThread expires unanswered entries, and both threads run only between onResume and
 * onPause.
 */
package com.ml.cloudeye.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.apkfuns.logutils.LogUtils;
import com.google.gson.Gson;
import com.ml.cloudeye.BaseActivity;
import com.ml.cloudeye.R;
import com.ml.cloudeye.activity2.MainActivity2;
import com.ml.cloudeye.adapter.FaceImageViewAdapter;
import com.ml.cloudeye.adapter.SwitchTypeAdapter;
import com.ml.cloudeye.application.CloudEyeAPP;
import com.ml.cloudeye.model.BinaryDataParamV2;
import com.ml.cloudeye.model.FaceByTypeParam;
import com.ml.cloudeye.model.FaceCompare1;
import com.ml.cloudeye.model.FaceCompare2;
import com.ml.cloudeye.model.FaceCompare3;
import com.ml.cloudeye.model.RequestParam;
import com.ml.cloudeye.model.Responsev24TranControl;
import com.ml.cloudeye.model.Responsev2Param;
import com.ml.cloudeye.smartconfig.TransControlV4Param;
import com.ml.cloudeye.utils.AppUtil;
import com.ml.cloudeye.utils.ScreenUtil;
import com.ml.cloudeye.utils.ShowLoadWindowUtil;
import com.ml.cloudeye.zxing.view.UriUtil;
import com.p2p.cloudclientsdk.CloudEyeAPI;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class FaceCompareActivity2 extends BaseActivity implements View.OnClickListener{

    ImageView mBackView;
    /**
     * Requests awaiting a reply, keyed by the decimal string of the sequence number TranControlv4
     * assigned. Each value carries the opcode that decides which handler stage the reply reaches,
     * and the tick count CheckRequestThread ages.
     */
    ConcurrentHashMap<String, RequestParam> mRequestMap     = new ConcurrentHashMap<>();
    /**
     * Guards mRequestMap together with the send-then-insert step in the request methods, and lets
     * CheckRequestThread age and remove entries without racing a reply lookup in ResponseThread.
     */
    private final ReentrantLock             mLock4RequestMap= new ReentrantLock(true);//公平锁
    private final ReentrantLock             mLock4Counter   = new ReentrantLock(true);//公平锁

    /**
     * Built while the activity object is constructed, so it posts to the main thread's looper;
     * both worker threads reach the UI only through it.
     */
    FaceCompareHandler mFaceCompareHandler = new FaceCompareHandler(this);
    Gson mGson = new Gson();
    /**
     * Number of requests sent but not yet answered or expired. Every request method raises it
     * before sending; ResponseThread, CheckRequestThread and a failed send lower it;
     * canDoOperation treats any non-zero value as busy.
     */
    int mCounter = 0;

    TextView mStimeTextView;
    TextView mEtimeTextView;
    TextView mTypeTextView;
    RelativeLayout mTypesearchRelativeLayout;
    LinearLayout mShowListRelativeLayout;
    EditText mPageTextView;
    TextView mAllPageTextView;
    GridView mGridView;
    LinearLayout mStimeLinearLayout;
    LinearLayout mEtimeLinearLayout;
    LinearLayout mTypeLinearLayout;
    LinearLayout mTypeShowLinearLayout;
    ImageView mFirstImageView;
    ImageView mPreImageView;
    ImageView mNextImageView;
    ImageView mEndImageView;
    RelativeLayout mShowBarRelativeLayout;
    /**
     * Device id from the launching intent; it looks up the channel count and, before each request,
     * the live user id through CloudEyeAPP.getUserId.
     */
    String mUid = "";
    int mChanNum = 0;
    /**
     * One-based channel numbers sent in search requests, e.g. a four-channel device gives [1, 2,
     * 3, 4]; empty when the intent carries no extras.
     */
    List<Integer> mChLists = new ArrayList<>();
    ProgressBar mProgressBar;
    PopupWindow mDateChooseWindow;
    PopupWindow mTypeChooseWindow;
    PopupWindow mImageChooseWindow;
    RelativeLayout mImgPullRelativeLayout;
    RelativeLayout mImgPushRelativeLayout;
    FrameLayout mFrameLayout;
    /**
     * Matches currently shown in the grid; the result handler swaps in each new page list, and the
     * grid tap reads time and channel from it by position.
     */
    List<FaceCompare3.DataBean.FaceResultsBean> mImageLists = new ArrayList<>();
    FaceImageViewAdapter mAdapter = null;
    /**
     * Device-side handle for the current search, taken from the search reply and passed to status,
     * result and release requests; 0 means none is held, and the paging buttons and the debounced
     * page jump then do nothing.
     */
    int mResultHandle = 0;
    byte[] mImageByte = null;
    Bitmap mImageBitmap = null;

    /**
     * Opcodes filed with each request and reused as Handler message codes for the matching reply,
     * so every value here must stay distinct, including timeout, editchange and dataMax, which
     * only ever travel as messages.
     */
    final int Requst_bytype = 111;
    final int Requst_byimage = 112;
    final int Requst_status = 113;
    final int Requst_result = 114;
    final int Requst_release = 115;
    final int Requst_editchange = 116;
    final int Requst_timeout = 117;
    final int Requst_dataMax = 118;

    /**
     * Variants used when the device has exactly one channel; their replies are read as flat JSON
     * instead of the Result/Data wrapper of the multi-channel replies.
     */
    final int Requst_bytype4ipc = 119;
    final int Requst_byimage4ipc = 120;
    final int Requst_status4ipc = 121;
    final int Requst_result4ipc = 122;

    /**
     * Request codes given to startActivityForResult by the photo-source popup and matched again in
     * onActivityResult.
     */
    final int CAMERA = 1111;
    final int PICTURE = 1112;

    /**
     * One-based page shown in the grid; 0 means no page has been loaded since the last search.
     */
    int mCurPage = 0;
    /**
     * Total match count from the status reply; page counts derive from it as ceil(n / 10), so 23
     * matches give 3 pages.
     */
    int mCurTotalIdNum = 0;
    LinearLayout face_compare_lv_noData;
    TextView face_compare_lv_noDataMsg;
    TextView face_compare_lv_noDataBack;

    /**
     * Raised by the paging buttons just before they write the page label; the TextWatcher lowers
     * it again without fetching.
     */
    boolean mFirstInit = true;
    /**
     * Counts automatic search restarts after the device answers with result 1; at 3 the handler
     * stops retrying and shows the no-data view. Only the search button resets it.
     */
    int mMaxNum = 0;
    /**
     * Records fetched per page. Offsets and page counts elsewhere use the literal 10, so paging
     * lines up only while this stays 10.
     */
    int mNum = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_compare2);
        Intent intent = getIntent();
        // Without extras mUid stays empty and mChanNum stays 0, so searches go out on the
        // multi-channel opcodes with an empty channel list.
        Bundle budle = intent.getExtras();
        if(budle != null){
            mUid = budle.getString("uid");
            // Channel count from the stored device record; a value of 1 switches every request and
            // reply to the *4ipc opcodes.
            mChanNum = CloudEyeAPP.getDeviceDB().getDeviceRecordByUid(mUid).getChanNum();
            for(int i = 0; i < mChanNum; i++){
                mChLists.add(i + 1);
            }
        }

        // Views are bound only after the uid and channel list are known.
        init();
    }

    /**
     * Binds views and listeners, presets the search range to the current day and installs the grid
     * tap and page-field handlers; called once from onCreate after the layout is set.
     */
    public void init(){
        mBackView = (ImageView) findViewById(R.id.face_compare_back);
        mTypeShowLinearLayout = (LinearLayout) findViewById(R.id.face_compare_ly1);
        mStimeLinearLayout = (LinearLayout) findViewById(R.id.face_compare_ly_stime);
        mEtimeLinearLayout = (LinearLayout) findViewById(R.id.face_compare_ly_etime);
        mTypeLinearLayout = (LinearLayout) findViewById(R.id.face_compare_ly_bytype);
        mStimeTextView = (TextView) findViewById(R.id.face_compare_tv_stime);
        mEtimeTextView = (TextView) findViewById(R.id.face_compare_tv_etime);
        mTypeTextView  = (TextView) findViewById(R.id.face_compare_tv_bytype);
        mTypesearchRelativeLayout = (RelativeLayout) findViewById(R.id.face_compare_rl_typesearch);
        mShowListRelativeLayout = (LinearLayout) findViewById(R.id.face_compare_rl_show);
        mGridView = (GridView) findViewById(R.id.face_compare_lv);
        mPageTextView = (EditText) findViewById(R.id.face_compare_et_page);
        mAllPageTextView = (TextView) findViewById(R.id.face_compare_tv_totalpage);
        mFirstImageView = (ImageView) findViewById(R.id.face_compare_iv_head);
        mPreImageView = (ImageView) findViewById(R.id.face_compare_iv_pre);
        mNextImageView = (ImageView) findViewById(R.id.face_compare_iv_next);
        mEndImageView = (ImageView) findViewById(R.id.face_compare_iv_end);
        mFirstImageView.setOnClickListener(this);
        mPreImageView.setOnClickListener(this);
        mNextImageView.setOnClickListener(this);
        mEndImageView.setOnClickListener(this);
        mShowBarRelativeLayout = (RelativeLayout) findViewById(R.id.face_compare_rl_bar);
        mProgressBar = (ProgressBar) findViewById(R.id.face_compare_pb);
        mFrameLayout = (FrameLayout) findViewById(R.id.face_compare_fl);
        mImgPullRelativeLayout = (RelativeLayout) findViewById(R.id.face_compare_imgpull);
        mImgPushRelativeLayout = (RelativeLayout) findViewById(R.id.face_compare_imgpush);
        mImgPullRelativeLayout.setOnClickListener(this);
        mImgPushRelativeLayout.setOnClickListener(this);

        mBackView.setOnClickListener(this);
        mTypeShowLinearLayout.setOnClickListener(this);
        mStimeLinearLayout.setOnClickListener(this);
        mEtimeLinearLayout.setOnClickListener(this);
        mTypeLinearLayout.setOnClickListener(this);
        mTypesearchRelativeLayout.setOnClickListener(this);

        face_compare_lv_noData = (LinearLayout) findViewById(R.id.face_compare_lv_noData);
        face_compare_lv_noDataMsg = (TextView) findViewById(R.id.face_compare_lv_noDataMsg);
        face_compare_lv_noDataBack = (TextView) findViewById(R.id.face_compare_lv_noDataBack);
        face_compare_lv_noDataBack.setOnClickListener(this);


        // Default range runs from 00:00:00 to 23:59:59 of the current local date, in the same text
        // form the search click parses back.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date d = new Date(System.currentTimeMillis());
        String time = format.format(d);
        mStimeTextView.setText(time + " 00:00:00");
        mEtimeTextView.setText(time + " 23:59:59");
        // The default type label is neither the white-list nor the black-list label, so it
        // searches with searchType 0.
        mTypeTextView.setText(getString(R.string.string_facecompare5));

        // Tapping a match opens ReplayActivity on the match's channel, starting a configured lead
        // time before the match.
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps while the list is empty are ignored.
                if(mImageLists == null || mImageLists.size() == 0){
                    return;
                }
                // The replay lead time is shared application config, read under its own lock.
                CloudEyeAPP.mLock4LocalConfigParam.lock();
                int playtime = CloudEyeAPP.mLocalConfigParam.getReplay4Sec();
                CloudEyeAPP.mLock4LocalConfigParam.unlock();

                LogUtils.e("=====tttt===" + mImageLists.get(position).getTime());
                // The start is the match time shifted back by playtime * 1000 in the units
                // getSecondsFromDate returns, e.g. playtime 10 subtracts 10000, then formatted as
                // yyyy-MM-dd HH:mm:ss for ReplayActivity.
                long timeStamp = AppUtil.getSecondsFromDate(mImageLists.get(position).getTime());
                String StartTime = AppUtil.timeStamp2Date((timeStamp  - playtime * 1000), "yyyy-MM-dd HH:mm:ss");
                int chNum = 1;
                // Single-channel devices replay channel 1; others use the channel the match
                // reports.
                if(mChanNum == 1){
                    chNum = 1;
                }else{
                    chNum = mImageLists.get(position).getChannel();
                }
                Bundle fromBundle = new Bundle();
                fromBundle.putBoolean("fromFaceCompare", true);
                fromBundle.putString("DevUid", mUid);
                fromBundle.putInt("ChanNo", chNum);
                fromBundle.putString("StartTime", StartTime);
                Intent intent = new Intent(FaceCompareActivity2.this, ReplayActivity.class);
                intent.putExtras(fromBundle);
                startActivity(intent);
            }
        });

        // Puts the cursor after the current page text.
        mPageTextView.setSelection(mPageTextView.getText().length());
        mPageTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The code writes the page label only with mCurPage; that write uses up mFirstInit.
                if (s.toString().equals("" + mCurPage)) {
                    mFirstInit = false;
                }
                // Same ceil-by-10 page count as onClick, e.g. 20 matches give 2 pages and 21 give
                // 3.
                int totalpage = 0;
                if((mCurTotalIdNum % 10) == 0){
                    totalpage = mCurTotalIdNum / 10;
                }else{
                    totalpage = (mCurTotalIdNum / 10 ) + 1;
                }
                // Empty text and 0 are ignored silently; non-numbers and pages above the total
                // only show a toast, so none of them fetch.
                if (!TextUtils.isEmpty(s.toString())) {
                    if(!AppUtil.isInteger(s.toString())){
                        AppUtil.showToast(getString(R.string.please_input_number));
                    }else {
                        if (Integer.valueOf(s.toString()) == 0){
                        } else {

                            if (Integer.valueOf(s.toString()) > totalpage) {
                                AppUtil.showToast(getString(R.string.face_available_page));
                            } else {
                                if (Integer.valueOf(s.toString()) != mCurPage) {
                                    // mFirstInit swallows a change only while no page label was
                                    // written yet; the label write uses it up.
                                    if(mFirstInit) {
                                        mFirstInit = false;
                                    }else{
                                        // Each accepted edit restarts a 2 second wait, so typing 1
                                        // then 2 quickly fetches page 12 once, when
                                        // mEditTextRunnable fires.
                                        if(mEditTextRunnable != null) {
                                            mFaceCompareHandler.removeCallbacks(mEditTextRunnable);
                                        }
                                        mFaceCompareHandler.postDelayed(mEditTextRunnable, 2000);
                                        // mCurPage moves right away, so Requst_editchange computes
                                        // its offset from the latest typed value.
                                        mCurPage = Integer.valueOf(s.toString());
                                    }
                                }
                            }
                        }

                    }
                }

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the reply and timeout threads whenever the screen comes to the front;
        // startResponseThread skips a thread whose reference is still set.
        startResponseThread();
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Blocks until both worker threads have left their loops, then forgets pending requests.
        stopResponseThread();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Asks the device to free the search handle if one is held; stopResponseThread has already
        // reset mCounter, so canDoOperation lets this request out.
        if(mResultHandle != 0) {
            long userid = CloudEyeAPP.getUserId(mUid);
            getFaceRelease(userid, "frmFaceCompare", Requst_release, mResultHandle);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            // Back first collapses the result panel when it is open, like the back arrow and the
            // pull handle; only a second press leaves the screen.
            if(mShowListRelativeLayout.getVisibility() == View.VISIBLE) {
                mShowListRelativeLayout.setVisibility(View.GONE);
                ShowLoadWindowUtil.viewLoadAnimation(mShowListRelativeLayout, R.anim.element_to_bottom);//隐藏动画效果
                mShowBarRelativeLayout.setVisibility(View.GONE);
                mImgPullRelativeLayout.setVisibility(View.GONE);
                ShowLoadWindowUtil.viewLoadAnimation(mImgPullRelativeLayout, R.anim.element_alpha_1_to_0);//隐藏动画效果
                face_compare_lv_noData.setVisibility(View.GONE);
            }else {
                // Opens MainActivity2 only when it is not already in the task, then finishes this
                // screen.
                if (!AppUtil.isExistActivity(MainActivity2.class, FaceCompareActivity2.this)) {
                    Intent intent = new Intent(FaceCompareActivity2.this, MainActivity2.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.left_to_right, R.anim.left_to_right_exit);
                }
                finish();
                ShowLoadWindowUtil.showLoadDialogPB(0.5f, FaceCompareActivity2.this, getString(R.string.string_destroy));
            }
            // super.onKeyDown is skipped for back, so the default back handling does not also run.
            return false;
        }else{
            return super.onKeyDown(keyCode,event);
        }
    }

    /**
     * Stores the picked face image in mImageBitmap: the camera returns a small bitmap in the data
     * extra, while a gallery pick is resolved to a file path and decoded. A cancelled pick or an
     * empty path leaves the previous bitmap.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CAMERA && resultCode == RESULT_OK && data != null) {
            Bundle bundle = data.getExtras();
            //获取相机返回的数据，并转换为图片格式
            mImageBitmap = (Bitmap) bundle.get("data");
        } else if(requestCode == PICTURE && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();
            String filePath = UriUtil.getRealPathFromUri(FaceCompareActivity2.this, uri);
            if (!TextUtils.isEmpty(filePath)) {
                mImageBitmap = BitmapFactory.decodeFile(filePath);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Page count from the last status reply, ceil(mCurTotalIdNum / 10), e.g. 35 matches give 4
        // pages.
        int totalpage = 0;
        if((mCurTotalIdNum % 10) == 0){
            totalpage = mCurTotalIdNum / 10;
        }else{
            totalpage = (mCurTotalIdNum / 10 ) + 1;
        }
        // Every click, back arrow and popups included, is refused while a request is outstanding.
        if(!canDoOperation()) {
            AppUtil.showToast(getString(R.string.please_wait_while_the_last_operation_is_being_performed));
            return;
        }
        switch (v.getId()){
            case R.id.face_compare_back:
                // With the result panel open the back arrow only collapses it; otherwise it opens
                // MainActivity2 and finishes.
                if(mShowListRelativeLayout.getVisibility() == View.VISIBLE){
                    mShowListRelativeLayout.setVisibility(View.GONE);
                    ShowLoadWindowUtil.viewLoadAnimation(mShowListRelativeLayout,R.anim.element_to_bottom);//隐藏动画效果
                    mShowBarRelativeLayout.setVisibility(View.GONE);
                    mImgPullRelativeLayout.setVisibility(View.GONE);
                    ShowLoadWindowUtil.viewLoadAnimation(mImgPullRelativeLayout,R.anim.element_alpha_1_to_0);//隐藏动画效果
                    face_compare_lv_noData.setVisibility(View.GONE);
                }else {
                    Intent intent = new Intent(FaceCompareActivity2.this, MainActivity2.class);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(R.anim.left_to_right, R.anim.left_to_right_exit);
                    ShowLoadWindowUtil.showLoadDialogPB(0.5f, FaceCompareActivity2.this, getString(R.string.string_destroy));
                }
                break;
            case R.id.face_compare_imgpull:
                mShowListRelativeLayout.setVisibility(View.GONE);
                ShowLoadWindowUtil.viewLoadAnimation(mShowListRelativeLayout,R.anim.element_to_bottom);//隐藏动画效果
                mShowBarRelativeLayout.setVisibility(View.GONE);
                mImgPullRelativeLayout.setVisibility(View.GONE);
                ShowLoadWindowUtil.viewLoadAnimation(mImgPullRelativeLayout,R.anim.element_alpha_1_to_0);//隐藏动画效果
                face_compare_lv_noData.setVisibility(View.GONE);
                break;
            case R.id.face_compare_ly_stime:
                // A fresh popup is built for each click and bound to the text view it will fill;
                // any earlier one is dismissed first.
                if(mDateChooseWindow != null){
                    mDateChooseWindow.dismiss();
                }
                initDateChooseWindow(this, mStimeTextView);
                if(!mDateChooseWindow.isShowing()){
                    showDateChooseWindow(mBackView);
                }else{
                    mDateChooseWindow.dismiss();
                }
                break;
            case R.id.face_compare_ly_etime:
                if(mDateChooseWindow != null){
                    mDateChooseWindow.dismiss();
                }
                initDateChooseWindow(this, mEtimeTextView);
                if(!mDateChooseWindow.isShowing()){
                    showDateChooseWindow(mBackView);
                }else{
                    mDateChooseWindow.dismiss();
                }
                break;
            case R.id.face_compare_ly_bytype:
                if(mTypeChooseWindow != null){
                    mTypeChooseWindow.dismiss();
                }
                initTypeChooseWindow(this, mTypeTextView);
                if(!mTypeChooseWindow.isShowing()){
                    showTypeChooseWindow(mBackView);
                }else{
                    mTypeChooseWindow.dismiss();
                }
                break;
            case R.id.face_compare_rl_typesearch:
                // The time text is read back in the yyyy-MM-dd HH:mm:ss form that the defaults and
                // the date popup write.
                String stime = mStimeTextView.getText().toString().trim();
                String etime = mEtimeTextView.getText().toString().trim();
                String sType = mTypeTextView.getText().toString().trim();
                if(TextUtils.isEmpty(stime) || TextUtils.isEmpty(etime) || TextUtils.isEmpty(sType)){
                    break;
                }
                long ss = AppUtil.getSecondsFromDate(stime);
                long ee = AppUtil.getSecondsFromDate(etime);
                LogUtils.e("ss====" + ss + "==e=" + ee);
                // An end before the start is rejected; equal times pass.
                if(ee < ss){
                    AppUtil.showToast(getString(R.string.smart_string_starttime_stoptime));
                    break;
                }
                // searchType comes from comparing label text: the white-list label gives 1, the
                // black-list label 2, anything else, the default label included, 0.
                int searchType = 0;
                if(sType.equals(getString(R.string.face_white_list))){
                    searchType = 1;
                }else if(sType.equals(getString(R.string.face_black_list))){
                    searchType = 2;
                }
                long userid = CloudEyeAPP.getUserId(mUid);
                // A user id of 0 means the device session is not up, so nothing is sent.
                if(userid == 0){
                    AppUtil.showToast(getString(R.string.dev_offline_try_again_later));
                    break;
                }
                // Drops the previous handle and paging state before the new search, and resets the
                // retry count; the old handle is not released here.
                mResultHandle = 0;
                mCurPage = 0;
                mCurTotalIdNum = 0;
                mMaxNum = 0;
                // Writing 0 matches mCurPage, so the TextWatcher consumes it without fetching.
                mPageTextView.setText("0");
                mAllPageTextView.setText("0");
                // Single-channel devices get the *4ipc opcode, which routes the reply to the
                // flat-JSON handler cases.
                if(mChanNum == 1){
                    getFaceByType(userid, "frmFaceCompare", Requst_bytype4ipc, searchType, stime, etime);//通过类型检索底库
                }else {
                    getFaceByType(userid, "frmFaceCompare", Requst_bytype, searchType, stime, etime);//通过类型检索底库
                }
                // Empties the grid so stale matches do not show while the new search runs; before
                // the first page arrives mAdapter is still null and there is nothing to clear.
                if(mAdapter != null){
                    mImageLists.clear();
                    mAdapter.reflash(mImageLists);
                }
                // The panel and progress bar open whether or not getFaceByType managed to send.
                mShowListRelativeLayout.setVisibility(View.VISIBLE);
                ShowLoadWindowUtil.viewLoadAnimation(mShowListRelativeLayout,R.anim.element_from_bottom);//显示动画效果
                mShowBarRelativeLayout.setVisibility(View.VISIBLE);
                mImgPullRelativeLayout.setVisibility(View.VISIBLE);
                ShowLoadWindowUtil.viewLoadAnimation(mImgPullRelativeLayout,R.anim.element_alpha_0_to_1);//显示动画效果
                break;
            // Reopens the panel without a new search, showing the no-data view when the current
            // list is empty.
            case R.id.face_compare_imgpush:
                mShowListRelativeLayout.setVisibility(View.VISIBLE);
                ShowLoadWindowUtil.viewLoadAnimation(mShowListRelativeLayout,R.anim.element_from_bottom);//显示动画效果
                mImgPullRelativeLayout.setVisibility(View.VISIBLE);
                ShowLoadWindowUtil.viewLoadAnimation(mImgPullRelativeLayout,R.anim.element_alpha_0_to_1);//显示动画效果
                if(mImageLists == null || mImageLists.size() == 0){
                    face_compare_lv_noData.setVisibility(View.VISIBLE);
                }else{
                    face_compare_lv_noData.setVisibility(View.GONE);
                }
                break;
            // First-page button: does nothing without a held handle or with at most one page;
            // otherwise fetches offset 0.
            case R.id.face_compare_iv_head:
                if(mResultHandle == 0){
                    break;
                }
                long userid3 = CloudEyeAPP.getUserId(mUid);
                if(userid3 == 0){
                    AppUtil.showToast(getString(R.string.dev_offline_try_again_later));
                    break;
                }
                if(totalpage == 0 || totalpage == 1) {
                }else{
                    if(mCurPage == 1){
                        AppUtil.showToast(getString(R.string.face_first_page));
                    }else{
                        mCurPage = 1;
                        // Raised so the label write below is treated as programmatic and is not
                        // debounced into a second fetch.
                        mFirstInit = true;
                        int offset = 0;
                        int num = mNum;
                        mShowBarRelativeLayout.setVisibility(View.VISIBLE);
                        if(mChanNum == 1){
                            getFaceResult(userid3, "frmFaceCompare", Requst_result4ipc, offset, num, mResultHandle);//下载文件
                        }else{
                            getFaceResult(userid3, "frmFaceCompare", Requst_result, offset, num, mResultHandle);//下载文件
                        }
                        mPageTextView.setText("" + mCurPage);
                    }
                }
                break;
            case R.id.face_compare_iv_pre:
                if(mResultHandle == 0){
                    break;
                }
                long userid4 = CloudEyeAPP.getUserId(mUid);
                if(userid4 == 0){
                    AppUtil.showToast(getString(R.string.dev_offline_try_again_later));
                    break;
                }
                if(totalpage == 0 || totalpage == 1) {
                }else{
                    if(mCurPage == 1){
                        AppUtil.showToast(getString(R.string.face_first_page));
                    }else{
                        mCurPage--;
                        mFirstInit = true;
                        // Offset of the new page, e.g. going back from page 3 to 2 asks for
                        // records starting at 10.
                        int offset = (mCurPage - 1) * 10;
                        int num = mNum;
                        mShowBarRelativeLayout.setVisibility(View.VISIBLE);
                        if(mChanNum == 1){
                            getFaceResult(userid4, "frmFaceCompare", Requst_result4ipc, offset, num, mResultHandle);//下载文件
                        }else{
                            getFaceResult(userid4, "frmFaceCompare", Requst_result, offset, num, mResultHandle);//下载文件
                        }
                        mPageTextView.setText("" + mCurPage);
                    }
                }
                break;
            case R.id.face_compare_iv_next:
                if(mResultHandle == 0){
                    break;
                }
                long userid5 = CloudEyeAPP.getUserId(mUid);
                if(userid5 == 0){
                    AppUtil.showToast(getString(R.string.dev_offline_try_again_later));
                    break;
                }
                if(totalpage == 0 || totalpage == 1) {
                }else {
                    if(mCurPage == totalpage){
                        AppUtil.showToast(getString(R.string.face_end_page));
                    }else{
                        mCurPage++;
                        mFirstInit = true;
                        // e.g. moving from page 2 to 3 gives offset 20, with mNum records
                        // requested.
                        int offset = (mCurPage - 1) * 10;
                        int num = mNum;
                        mShowBarRelativeLayout.setVisibility(View.VISIBLE);
                        if(mChanNum == 1){
                            getFaceResult(userid5, "frmFaceCompare", Requst_result4ipc, offset, num, mResultHandle);//下载文件
                        }else{
                            getFaceResult(userid5, "frmFaceCompare", Requst_result, offset, num, mResultHandle);//下载文件
                        }
                        mPageTextView.setText("" + mCurPage);
                    }
                }
                break;
            case R.id.face_compare_iv_end:
                if(mResultHandle == 0){
                    break;
                }
                long userid6 = CloudEyeAPP.getUserId(mUid);
                if(userid6 == 0){
                    AppUtil.showToast(getString(R.string.dev_offline_try_again_later));
                    break;
                }
                if(totalpage == 0 || totalpage == 1) {
                }else {
                    if(mCurPage == totalpage){
                        AppUtil.showToast(getString(R.string.face_end_page));
                    }else{
                        // Jumps to the last page, e.g. 23 matches give page 3 at offset 20, whose
                        // request covers the last 3 matches.
                        mCurPage = totalpage;
                        mFirstInit = true;
                        int offset = (mCurPage - 1) * 10;
                        int num = mNum;
                        mShowBarRelativeLayout.setVisibility(View.VISIBLE);
                        if(mChanNum == 1){
                            getFaceResult(userid6, "frmFaceCompare", Requst_result4ipc, offset, num, mResultHandle);//下载文件
                        }else{
                            getFaceResult(userid6, "frmFaceCompare", Requst_result, offset, num, mResultHandle);//下载文件
                        }
                        mPageTextView.setText("" + mCurPage);
                    }
                }
                break;
            // The back link in the no-data view collapses the panel the same way the pull handle
            // does.
            case R.id.face_compare_lv_noDataBack:
                mShowListRelativeLayout.setVisibility(View.GONE);
                ShowLoadWindowUtil.viewLoadAnimation(mShowListRelativeLayout,R.anim.element_to_bottom);//隐藏动画效果
                mShowBarRelativeLayout.setVisibility(View.GONE);
                mImgPullRelativeLayout.setVisibility(View.GONE);
                ShowLoadWindowUtil.viewLoadAnimation(mImgPullRelativeLayout,R.anim.element_alpha_1_to_0);//隐藏动画效果
                face_compare_lv_noData.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Each thread is created only when its reference is null, and its exit flag is lowered before
     * start so stopResponseThread waits for that thread to finish.
     */
    public void  startResponseThread(){
        LogUtils.i("startResponseThread begin");
        if(mResponseThread == null) {
            mResposeThreadFlag = true;
            mResposeThreadExitFlag = false;
            mResponseThread = new ResponseThread();
            new Thread(mResponseThread).start();
        }

        if(mCheckRequestThread == null) {
            mCheckResponseThreadFlag = true;
            mCheckResponseThreadExitFlag = false;
            mCheckRequestThread = new CheckRequestThread();
            new Thread(mCheckRequestThread).start();
        }
        LogUtils.i("startResponseThread end");
    }

    /**
     * Runs on the main thread: lowers both run flags, then sleeps in 40 ms steps until each loop
     * has set its exit flag, so a pause can wait about one pass of CheckRequestThread's one-second
     * sleep.
     */
    public void  stopResponseThread(){
        LogUtils.i("stopResponseThread begin");
        mResposeThreadFlag      = false;
        mCheckResponseThreadFlag= false;

        while(false == mResposeThreadExitFlag) {
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        while(false == mCheckResponseThreadExitFlag){
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Leaves flags and references as they were before start, so the next onResume creates new
        // threads.
        mResposeThreadFlag      = false;
        mCheckResponseThreadFlag= false;

        mResposeThreadExitFlag  = true;
        mCheckResponseThreadExitFlag= true;

        mResponseThread         = null;
        mCheckRequestThread     = null;

        // Pending requests are forgotten here. Their responses, if they arrive after onResume,
        // find no entry and are ignored, so the counter is released for them here.
        mLock4RequestMap.lock();
        mRequestMap.clear();
        mCounter = 0;
        mLock4RequestMap.unlock();
        LogUtils.i("stopResponseThread end");
    }
    /**
     * True only when no request is outstanding; clicks and every request method check it first.
     */
    boolean canDoOperation(){
        boolean bCanDo = false;
        mLock4Counter.lock();
        if(0 == mCounter){
            bCanDo = true;
        }
        mLock4Counter.unlock();
        return bCanDo;
    }

    /**
     * Called by each request method just before it sends.
     */
    void selfPlusCounter(){
        mLock4Counter.lock();
        mCounter++;
        mLock4Counter.unlock();
    }

    /**
     * Never drops below 0, because a negative count would fail canDoOperation's zero test and
     * block all later requests.
     */
    void selfSubtractCounter(){
        mLock4Counter.lock();
        mCounter--;
        if(mCounter < 0){
            mCounter = 0;
        }
        mLock4Counter.unlock();
    }

    //回应线程
    volatile boolean                                                mResposeThreadFlag  = false;
    /**
     * volatile because the main thread writes the run flags the worker loops read, and the loops
     * write the exit flags the main thread waits on.
     */
    volatile boolean                                                mCheckResponseThreadFlag= false;
    volatile boolean                                                mResposeThreadExitFlag = true;
    volatile boolean                                                mCheckResponseThreadExitFlag = true;
    /**
     * Non-null while a thread started by startResponseThread may still be running.
     */
    ResponseThread                                                  mResponseThread = null;
    CheckRequestThread                                              mCheckRequestThread = null;

    /**
     * Reply loop: takes each response, pairs it with its pending request by sequence number and
     * forwards the payload under the request's opcode.
     */
    public class ResponseThread implements Runnable{
        @Override
        public void run() {

            while(mResposeThreadFlag){
                // Polls with argument 40 and loops again on an empty answer, which is also how it
                // notices mResposeThreadFlag going false.
                String response_string = CloudEyeAPI.GetResponse(40);
                if(null == response_string || TextUtils.isEmpty(response_string)){
                    continue;
                }
                Responsev2Param responsev2 = null;
                try{
                    // Unparseable text is skipped.
                    responsev2 = mGson.fromJson(response_string, Responsev2Param.class);
                }catch (Exception e){
                    e.printStackTrace();
                }
                if(null == responsev2){
                    continue;
                }
                int seqno       = responsev2.getHeader().getSeqNo();
                int result      = responsev2.getHeader().getResult();
                int cmd         = responsev2.getHeader().getCmd();
                String seqno_string = String.valueOf(seqno);

                mLock4RequestMap.lock();
                // A reply with no pending entry, because it expired or was cleared by
                // stopResponseThread, is dropped without touching the counter.
                RequestParam requestParam = mRequestMap.get(seqno_string);
                if(null == requestParam){
                    mLock4RequestMap.unlock();
                    continue;
                }
                else {
                    // Removing the entry here keeps CheckRequestThread from also reporting it as
                    // timed out.
                    mRequestMap.remove(seqno_string);
                }
                mLock4RequestMap.unlock();
                LogUtils.e("===response_string=====" + response_string);
                //计数器--
                // Lowered before the reply is forwarded, so the request the handler chains on it
                // does not find the counter still raised.
                selfSubtractCounter();

                // Requst_release is not listed, so a release reply only lowers the counter.
                switch (requestParam.getOpt())
                {
                    case Requst_bytype://通过类型检索底库
                    case Requst_byimage://通过图片检索底库
                    case Requst_status://获取检索状态
                    case Requst_result://下载文件
                    case Requst_bytype4ipc://通过类型检索底库
                    case Requst_byimage4ipc://通过图片检索底库
                    case Requst_status4ipc://获取检索状态
                    case Requst_result4ipc://下载文件
                        getFaceByTypeRes(response_string,requestParam.getOpt());
                        break;
                }
            }
            // Tells stopResponseThread this loop has finished.
            mResposeThreadExitFlag = true;
        }
    }

    // 请求回应表，检查是否有超时请求
    public class CheckRequestThread implements Runnable{
        @Override
        public void run() {

            // Once a second: ages every pending request, expires those past the limit, then
            // notifies the handler for each one outside the lock.
            while(mCheckResponseThreadFlag){
                ConcurrentHashMap<String, RequestParam> invalid_request_map = new ConcurrentHashMap<>(); //本地缓存超时请求
                //检查请求是否超时
                mLock4RequestMap.lock();
                for (Map.Entry<String, RequestParam> entry : mRequestMap.entrySet()) {
                    String      seqno_string    = entry.getKey();
                    RequestParam requestParam   = entry.getValue();
                    // The count grows by 1 on each pass, about once a second, and the first pass
                    // that finds it above 10 expires the request.
                    int curTime = requestParam.getTime();
                    if(curTime > 10) { //请求已超时 10秒
                        //移动到无效请求map
                        invalid_request_map.put(seqno_string, requestParam);
                        //请求减一
                        selfSubtractCounter();
                        // Expiry lowers the counter just as a reply would, so clicks and requests
                        // are admitted again.
                        continue;
                    }
                    requestParam.setTime(curTime + 1);
                    //时间+1
                    mRequestMap.replace(seqno_string, requestParam);
                }
                //删除超时
                for (Map.Entry<String, RequestParam> entry : invalid_request_map.entrySet()) {
                    // Expired entries leave the map before the lock is released, so a late reply
                    // for them finds nothing and is dropped.
                    String seqno_string = entry.getKey();
                    mRequestMap.remove(seqno_string);
                }
                // Handler messages are sent after unlocking.
                mLock4RequestMap.unlock();

                //请求超时处理
                for (Map.Entry<String, RequestParam> entry : invalid_request_map.entrySet()) {
                    String key = entry.getKey();
                    RequestParam requestParam = entry.getValue();
                    // Each expired search, status or result request posts one Requst_timeout;
                    // expired release requests post nothing.
                    switch (requestParam.getOpt())
                    {
                        case Requst_bytype://通过类型检索底库
                        case Requst_byimage://通过图片检索底库
                        case Requst_status://获取检索状态
                        case Requst_result://下载文件
                        case Requst_bytype4ipc://通过类型检索底库
                        case Requst_byimage4ipc://通过图片检索底库
                        case Requst_status4ipc://获取检索状态
                        case Requst_result4ipc://下载文件

                        {
                            Message message = mFaceCompareHandler.obtainMessage();
                            message.what = Requst_timeout;
                            mFaceCompareHandler.sendMessage(message);
                            break;
                        }
                    }
                }

                //缓存区
                invalid_request_map.clear();
                //每秒检查一次
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Tells stopResponseThread this loop has finished.
            mCheckResponseThreadExitFlag = true;
        }
    }

    /**
     * Debounced page jump from the page field; runs on the handler 2 seconds after the last
     * accepted edit.
     */
    Runnable mEditTextRunnable = new Runnable() {
        @Override
        public void run() {
                mFaceCompareHandler.sendEmptyMessage(Requst_editchange);
        }
    };


    /**
     * Starts a search by list type over the channel list. Returns false without sending when
     * another request is outstanding or the send fails; on success the reply later reaches the
     * handler as requstOpt.
     */
    public boolean getFaceByType(long userid, String urldata, int requstOpt, int searchType, String sTime, String eTime)  {

        if(!canDoOperation()){
            return false;
        }
        //1. 填充请求结构体
        int seqno[] = new int[1];

        TransControlV4Param param = new TransControlV4Param();
        // Same opt value as the status, result and release requests; getFaceByImage sends 0.
        int opt = 0x01000002;
        param.setOpt(opt);
        // UrlSize is the character count of urldata, e.g. 14 for frmFaceCompare.
        param.setUrlSize(urldata.length());
        param.setUrlData(urldata);

        BinaryDataParamV2 binaryDataParam = new BinaryDataParamV2();
        // Payload type 3 carries the searchType, channel list and time range.
        binaryDataParam.setType(3);
        FaceByTypeParam.DataBean data = new FaceByTypeParam.DataBean();
        data.setSearchType(searchType);
        data.setChannels(mChLists);
        data.setBeginDateTime(sTime);
        data.setEndDateTime(eTime);
        binaryDataParam.setData(data);

        String string4binary = mGson.toJson(binaryDataParam);
        param.setBinaryData(string4binary);
        int binarysize = 0;
        try {
            // BinarySize counts UTF-8 bytes, not chars, so each 3-byte character in the JSON adds
            // 3.
            binarysize = string4binary.getBytes("UTF-8").length;
            param.setBinarySize(binarysize);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String string4Request = mGson.toJson(param);
        // Counted before the send, so a concurrent canDoOperation already sees the request as
        // outstanding.
        selfPlusCounter();
        LogUtils.e("==string4Request====" + string4Request);
        //2. 发送请求命令
        // Held across the send, so a reply that arrives before the entry is put waits for it.
        mLock4RequestMap.lock();
        // TranControlv4 returns 0 on failure, in which case the counter is lowered again and
        // nothing is filed; on success it writes the assigned sequence number into seqno[0].
        if(0 == CloudEyeAPI.TranControlv4(userid, string4Request, seqno)){
            LogUtils.e("==string4Request==111==" +CloudEyeAPI.GetLastError());
            mLock4RequestMap.unlock();
            selfSubtractCounter();
            return false;
        }

        //3. 缓存请求
        RequestParam requestParam = new RequestParam();
        requestParam.setOpt(requstOpt);
        requestParam.setSeqno(seqno[0]);
        String seqno_string = String.valueOf(seqno[0]);
        // Filed under the sequence number; requstOpt decides which handler case the reply reaches.
        mRequestMap.put(seqno_string, requestParam);
        mLock4RequestMap.unlock();
        return true;
    }

    /**
     * Same flow as getFaceByType, but with opt 0 and an image payload.
     */
    public boolean getFaceByImage(long userid, String urldata, int requstOpt, int similarity, String sTime, String eTime, String byteData)  {

        if(!canDoOperation()){
            return false;
        }
        //1. 填充请求结构体
        int seqno[] = new int[1];

        TransControlV4Param param = new TransControlV4Param();
        int opt = 0;
        param.setOpt(opt);
        param.setUrlSize(urldata.length());
        param.setUrlData(urldata);

        BinaryDataParamV2 binaryDataParam = new BinaryDataParamV2();
        // Payload type 2 carries the channels, the similarity value, the time range and the face
        // image as the byteData string.
        binaryDataParam.setType(2);
        Map<String, Object> data = new HashMap<>();
        data.put("Channels", mChLists);
        data.put("Similarity",similarity);
        data.put("BeginDateTime", sTime);
        data.put("EndDateTime", eTime);
        data.put("FaceData", byteData);
        binaryDataParam.setData(data);

        String string4binary = mGson.toJson(binaryDataParam);
        param.setBinaryData(string4binary);
        int binarysize = 0;
        try {
            binarysize = string4binary.getBytes("UTF-8").length;
            param.setBinarySize(binarysize);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String string4Request = mGson.toJson(param);
        selfPlusCounter();
        LogUtils.e("==string4Request====" + string4Request+"====11=="+string4Request.length());
        //2. 发送请求命令
        // Held across the send, so a reply that arrives before the entry is put waits for it.
        mLock4RequestMap.lock();
        if(0 == CloudEyeAPI.TranControlv4(userid, string4Request, seqno)){
            LogUtils.e("==string4Request==111==" +CloudEyeAPI.GetLastError());
            mLock4RequestMap.unlock();
            selfSubtractCounter();
            return false;
        }

        //3. 缓存请求
        RequestParam requestParam = new RequestParam();
        requestParam.setOpt(requstOpt);
        requestParam.setSeqno(seqno[0]);
        String seqno_string = String.valueOf(seqno[0]);
        mRequestMap.put(seqno_string, requestParam);
        mLock4RequestMap.unlock();
        return true;
    }

    /**
     * Runs on ResponseThread: extracts the device payload from a reply and posts it to the handler
     * with the originating opcode as message code.
     */
    public void getFaceByTypeRes(String response_string, int what){
        Responsev24TranControl responsev24TranControl = mGson.fromJson(response_string, Responsev24TranControl.class);
        // A reply without a param block is dropped with no message.
        if(null == responsev24TranControl || null == responsev24TranControl.getParam()){
            return;
        }
        String string4BinaryData = responsev24TranControl.getParam().getBinaryData();
        int size4BinaryData = responsev24TranControl.getParam().getDataSize();
        LogUtils.e("rrrrrr=========" + size4BinaryData +"======" + (string4BinaryData == null ? 0 : string4BinaryData.length()));
        // No payload becomes Requst_dataMax, carrying the header result in arg1; the handler
        // restarts single-channel searches when that result is 1.
        if(TextUtils.isEmpty(string4BinaryData) || size4BinaryData <= 0){
            Message message = mFaceCompareHandler.obtainMessage();
            message.what = Requst_dataMax;
            message.arg1 = responsev24TranControl.getHeader().getResult();
            mFaceCompareHandler.sendMessage(message);
            return;
        }
        // Only the first DataSize bytes, counted in UTF-8 as the device counts them, are
        // forwarded. Anything after them is dropped.
        string4BinaryData = new String(string4BinaryData.getBytes(StandardCharsets.UTF_8), 0, size4BinaryData, StandardCharsets.UTF_8);
        Message message = mFaceCompareHandler.obtainMessage();
        // The request's opcode as message code routes the payload to the handler case for that
        // stage.
        message.what = what;
        message.obj = string4BinaryData;
        mFaceCompareHandler.sendMessage(message);
    }

    /**
     * Asks whether the search behind resulthandle has finished; same busy check, counting and
     * filing as getFaceByType, with payload type 4.
     */
    public boolean getFaceStatus(long userid, String urldata, int requstOpt, int resulthandle)  {

        if(!canDoOperation()){
            return false;
        }
        //1. 填充请求结构体
        int seqno[] = new int[1];

        TransControlV4Param param = new TransControlV4Param();
        int opt = 0x01000002;
        param.setOpt(opt);
        param.setUrlSize(urldata.length());
        param.setUrlData(urldata);

        BinaryDataParamV2 binaryDataParam = new BinaryDataParamV2();
        binaryDataParam.setType(4);
        Map<String, Object> data = new HashMap<>();
        data.put("ResultHandle", resulthandle);
        binaryDataParam.setData(data);

        String string4binary = mGson.toJson(binaryDataParam);
        param.setBinaryData(string4binary);
        int binarysize = 0;
        try {
            binarysize = string4binary.getBytes("UTF-8").length;
            param.setBinarySize(binarysize);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String string4Request = mGson.toJson(param);
        selfPlusCounter();
        LogUtils.e("==string4Request====" + string4Request);
        //2. 发送请求命令
        // Held across the send, so a reply that arrives before the entry is put waits for it.
        mLock4RequestMap.lock();
        if(0 == CloudEyeAPI.TranControlv4(userid, string4Request, seqno)){
            LogUtils.e("==string4Request==111==" +CloudEyeAPI.GetLastError());
            mLock4RequestMap.unlock();
            selfSubtractCounter();
            return false;
        }

        //3. 缓存请求
        RequestParam requestParam = new RequestParam();
        requestParam.setOpt(requstOpt);
        requestParam.setSeqno(seqno[0]);
        String seqno_string = String.valueOf(seqno[0]);
        mRequestMap.put(seqno_string, requestParam);
        mLock4RequestMap.unlock();
        return true;
    }

    /**
     * Fetches num matches starting at offset from a finished search, payload type 5; offset 20
     * with num 10 covers matches 21 to 30 in one-based counting.
     */
    public boolean getFaceResult(long userid, String urldata, int requstOpt, int offset, int num, int resulthandle)  {

        if(!canDoOperation()){
            return false;
        }
        //1. 填充请求结构体
        int seqno[] = new int[1];

        TransControlV4Param param = new TransControlV4Param();
        int opt = 0x01000002;
        param.setOpt(opt);
        param.setUrlSize(urldata.length());
        param.setUrlData(urldata);

        BinaryDataParamV2 binaryDataParam = new BinaryDataParamV2();
        binaryDataParam.setType(5);
        Map<String, Object> data = new HashMap<>();
        data.put("ResultHandle", resulthandle);
        data.put("Offset", offset);
        data.put("Num", num);
        binaryDataParam.setData(data);

        String string4binary = mGson.toJson(binaryDataParam);
        param.setBinaryData(string4binary);
        int binarysize = 0;
        try {
            binarysize = string4binary.getBytes("UTF-8").length;
            param.setBinarySize(binarysize);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String string4Request = mGson.toJson(param);
        selfPlusCounter();
        LogUtils.e("==string4Request====" + string4Request);
        //2. 发送请求命令
        // Held across the send, so a reply that arrives before the entry is put waits for it.
        mLock4RequestMap.lock();
        if(0 == CloudEyeAPI.TranControlv4(userid, string4Request, seqno)){
            LogUtils.e("==string4Request==111==" +CloudEyeAPI.GetLastError());
            mLock4RequestMap.unlock();
            selfSubtractCounter();
            return false;
        }

        //3. 缓存请求
        RequestParam requestParam = new RequestParam();
        requestParam.setOpt(requstOpt);
        requestParam.setSeqno(seqno[0]);
        String seqno_string = String.valueOf(seqno[0]);
        mRequestMap.put(seqno_string, requestParam);
        mLock4RequestMap.unlock();
        return true;
    }

    /**
     * Frees the device-side search handle, payload type 8; the reply is filed under
     * Requst_release, which ResponseThread only counts down.
     */
    public boolean getFaceRelease(long userid, String urldata, int requstOpt, int resulthandle)  {

        if(!canDoOperation()){
            return false;
        }
        //1. 填充请求结构体
        int seqno[] = new int[1];

        TransControlV4Param param = new TransControlV4Param();
        int opt = 0x01000002;
        param.setOpt(opt);
        param.setUrlSize(urldata.length());
        param.setUrlData(urldata);

        BinaryDataParamV2 binaryDataParam = new BinaryDataParamV2();
        binaryDataParam.setType(8);
        Map<String, Object> data = new HashMap<>();
        data.put("ResultHandle", resulthandle);
        binaryDataParam.setData(data);

        String string4binary = mGson.toJson(binaryDataParam);
        param.setBinaryData(string4binary);
        int binarysize = 0;
        try {
            binarysize = string4binary.getBytes("UTF-8").length;
            param.setBinarySize(binarysize);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String string4Request = mGson.toJson(param);
        selfPlusCounter();
        LogUtils.e("==string4Request====" + string4Request);
        //2. 发送请求命令
        // Held across the send, so a reply that arrives before the entry is put waits for it.
        mLock4RequestMap.lock();
        if(0 == CloudEyeAPI.TranControlv4(userid, string4Request, seqno)){
            LogUtils.e("==string4Request==111==" +CloudEyeAPI.GetLastError());
            mLock4RequestMap.unlock();
            selfSubtractCounter();
            return false;
        }

        //3. 缓存请求
        RequestParam requestParam = new RequestParam();
        requestParam.setOpt(requstOpt);
        requestParam.setSeqno(seqno[0]);
        String seqno_string = String.valueOf(seqno[0]);
        mRequestMap.put(seqno_string, requestParam);
        mLock4RequestMap.unlock();
        return true;
    }

    /**
     * Main-thread stage chain: each case reads one reply payload, updates the paging state and
     * sends the next request.
     */
    private class FaceCompareHandler extends Handler {
        private final WeakReference<FaceCompareActivity2> faceCompareActivity;
        public FaceCompareHandler(FaceCompareActivity2 activity){
            faceCompareActivity = new WeakReference<FaceCompareActivity2>(activity);
        }

        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            long userid = 0;
            switch (msg.what){
                case Requst_bytype:
                case Requst_byimage:
                {

                    // Search reply: empty or invalid JSON hides the progress bar and stops the
                    // chain.
                    String payload = (String) msg.obj;
                    LogUtils.e("ttttttttttt====" + payload);
                    if (TextUtils.isEmpty(payload) || (!AppUtil.isJSONValid(payload))) {
                        AppUtil.showToast(getString(R.string.string_error_json));
                        mShowBarRelativeLayout.setVisibility(View.GONE);
                        break;
                    }
                    FaceCompare1 faceCompare1 = null;
                    faceCompare1 = mGson.fromJson(payload, FaceCompare1.class);
                    LogUtils.e("ttttttttttt=1111===" + payload);
                    // Result 0 with data stores the handle and starts status polling.
                    if (faceCompare1.getResult() == 0) {
                        if(faceCompare1.getData() != null){
                            mResultHandle = faceCompare1.getData().getResultHandle();
                            userid = CloudEyeAPP.getUserId(mUid);
                            getFaceStatus(userid, "frmFaceCompare", Requst_status, mResultHandle);//获取检索状态
                        }
                    }
                    break;
                }

                case Requst_status:
                {
                    String payload = (String) msg.obj;
                    LogUtils.e("ttttttttttt====" + payload);
                    if (TextUtils.isEmpty(payload) || (!AppUtil.isJSONValid(payload))) {
                        AppUtil.showToast(getString(R.string.string_error_json));
                        mShowBarRelativeLayout.setVisibility(View.GONE);
                        break;
                    }
                    FaceCompare2 faceCompare2 = null;
                    faceCompare2 = mGson.fromJson(payload, FaceCompare2.class);
                    LogUtils.e("ttttttttttt=1111===" + payload);
                    // Status code 0 means the device has finished matching; any other code, or a
                    // missing result or data, polls again after 500 ms.
                    if (faceCompare2.getResult() == 0 && faceCompare2.getData() != null &&
                            faceCompare2.getData().getStatusCode() == 0) {
                        mCurTotalIdNum = faceCompare2.getData().getMatchNum();
                        // Zero matches end the chain with the no-data view.
                        if(mCurTotalIdNum == 0){
                            AppUtil.showToast(getString(R.string.string_dev_date_none));
                            mShowBarRelativeLayout.setVisibility(View.GONE);
                            face_compare_lv_noData.setVisibility(View.VISIBLE);
                            break;
                        }
                        // e.g. MatchNum 23 shows 3 pages.
                        int totalpage = 0;
                        if((mCurTotalIdNum % 10) == 0){
                            totalpage = mCurTotalIdNum / 10;
                        }else{
                            totalpage = (mCurTotalIdNum / 10 ) + 1;
                        }
                        mAllPageTextView.setText("" + (totalpage));

                        // mCurPage is set before the label, so the TextWatcher sees a match and
                        // schedules no fetch.
                        if(mCurPage == 0) {
                            mCurPage = 1;
                            mPageTextView.setText("1");
                        }else{
                            mPageTextView.setText("" + (mCurPage));
                        }
                        userid = CloudEyeAPP.getUserId(mUid);
                        // Asks for offset 0, so the grid starts on the first page.
                        getFaceResult(userid, "frmFaceCompare", Requst_result, 0, mNum, mResultHandle);//下载文件

                    }else{
                        // The retry runs later on the main thread and sends only if no other
                        // request is outstanding by then.
                        mFaceCompareHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                long userid = CloudEyeAPP.getUserId(mUid);
                                getFaceStatus(userid, "frmFaceCompare", Requst_status, mResultHandle);//获取检索状态
                            }
                        },500);
                    }
                    break;
                }

                case Requst_status4ipc:
                {
                    String payload = (String) msg.obj;
                    LogUtils.e("ttttttttttt====" + payload);
                    if (TextUtils.isEmpty(payload) || (!AppUtil.isJSONValid(payload))) {
                        AppUtil.showToast(getString(R.string.string_error_json));
                        mShowBarRelativeLayout.setVisibility(View.GONE);
                        break;
                    }
                    try {
                        JSONObject json = new JSONObject(payload);
                        // optInt returns 0 for a missing key, so a reply without StatusCode counts
                        // as finished and one without MatchNum as empty.
                        Integer statusCode = json.optInt("StatusCode");
                        if (statusCode != null && statusCode == 0) {
                            mCurTotalIdNum = json.optInt("MatchNum");
                            // Zero matches end here with the no-data view and no toast.
                            if(mCurTotalIdNum == 0){
                                mShowBarRelativeLayout.setVisibility(View.GONE);
                                face_compare_lv_noData.setVisibility(View.VISIBLE);
                                break;
                            }
                            int totalpage = 0;
                            if((mCurTotalIdNum % 10) == 0){
                                totalpage = mCurTotalIdNum / 10;
                            }else{
                                totalpage = (mCurTotalIdNum / 10 ) + 1;
                            }
                            mAllPageTextView.setText("" + (totalpage));

                            if(mCurPage == 0) {
                                mCurPage = 1;
                                mPageTextView.setText("1");
                            }else{
                                mPageTextView.setText("" + (mCurPage));
                            }
                            userid = CloudEyeAPP.getUserId(mUid);
                            getFaceResult(userid, "frmFaceCompare", Requst_result4ipc, 0, mNum, mResultHandle);//下载文件

                        }else{
                            mFaceCompareHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    long userid = CloudEyeAPP.getUserId(mUid);
                                    getFaceStatus(userid, "frmFaceCompare", Requst_status4ipc, mResultHandle);//获取检索状态
                                }
                            },500);
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }

                    break;
                }

                case Requst_result:
                {
                    String payload = (String) msg.obj;
                    LogUtils.e("ttttttttttt====" + payload);
                    if(TextUtils.isEmpty(payload) || (!AppUtil.isJSONValid(payload))){
                        AppUtil.showToast(getString(R.string.string_error_json));
                        mShowBarRelativeLayout.setVisibility(View.GONE);
                        break;
                    }
                    FaceCompare3 faceCompare3 = null;
                    faceCompare3 = mGson.fromJson(payload, FaceCompare3.class);
                    // Result 0 replaces the shown list with this page; the adapter is created on
                    // the first non-empty page and refreshed afterwards.
                    if (null != faceCompare3 && faceCompare3.getResult() == 0) {
                        if(faceCompare3.getData() != null && faceCompare3.getData().getFaceResults() != null){
                            LogUtils.e("ttttttttttt==11111111==");
                            mImageLists.clear();
                            mImageLists = faceCompare3.getData().getFaceResults();
                            // An empty page leaves the adapter untouched.
                            if(mImageLists != null && mImageLists.size() > 0){
                                if(mAdapter == null){
                                    mAdapter = new FaceImageViewAdapter(mImageLists, FaceCompareActivity2.this);
                                    mGridView.setAdapter(mAdapter);
                                }else{
                                    mAdapter.reflash(mImageLists);
                                }
                            }
                        }
                    }else if (null != faceCompare3 && faceCompare3.getResult() == 1) {
                        // Result 1 restarts the whole search from the current fields, up to three
                        // times in a row: with mMaxNum 0, 1 and 2 it retries, and the fourth
                        // result 1 shows the no-data view.
                        if(mMaxNum < 3) {
                            String stime = mStimeTextView.getText().toString().trim();
                            String etime = mEtimeTextView.getText().toString().trim();
                            String sType = mTypeTextView.getText().toString().trim();
                            int searchType = 0;
                            if (sType.equals(getString(R.string.face_white_list))) {
                                searchType = 1;
                            } else if (sType.equals(getString(R.string.face_black_list))) {
                                searchType = 2;
                            }
                            userid = CloudEyeAPP.getUserId(mUid);
                            if (userid == 0) {
                                AppUtil.showToast(getString(R.string.dev_offline_try_again_later));
                                break;
                            }
                            mResultHandle = 0;
                            mCurPage = 0;
                            mCurTotalIdNum = 0;
                            // Uses the multi-channel opcode; this case is reached only through
                            // multi-channel result requests.
                            getFaceByType(userid, "frmFaceCompare", Requst_bytype, searchType, stime, etime);//通过类型检索底库
                        }else{
                            mShowBarRelativeLayout.setVisibility(View.GONE);
                            AppUtil.showToast(getString(R.string.string_dev_date_none));
                            face_compare_lv_noData.setVisibility(View.VISIBLE);
                        }
                        mMaxNum++;
                    }
                    // The bar is hidden after every handled result reply, including when a retry
                    // was just sent.
                    mShowBarRelativeLayout.setVisibility(View.GONE);
                    break;
                }

                case Requst_result4ipc:
                {
                    String payload = (String) msg.obj;
                    LogUtils.e("ttttttttttt====" + payload);
                    if(TextUtils.isEmpty(payload) || (!AppUtil.isJSONValid(payload))){
                        AppUtil.showToast(getString(R.string.string_error_json));
                        mShowBarRelativeLayout.setVisibility(View.GONE);
                        break;
                    }
                    FaceCompare3.DataBean data = null;
                    // Single-channel result replies are the data object itself, with no Result
                    // field.
                    data = mGson.fromJson(payload, FaceCompare3.DataBean.class);
                    if (null != data && data.getFaceResults() != null) {
                            LogUtils.e("ttttttttttt==11111111==");
                            mImageLists.clear();
                            mImageLists = data.getFaceResults();
                            if(mImageLists != null && mImageLists.size() > 0){
                                if(mAdapter == null){
                                    mAdapter = new FaceImageViewAdapter(mImageLists, FaceCompareActivity2.this);
                                    mGridView.setAdapter(mAdapter);
                                }else{
                                    mAdapter.reflash(mImageLists);
                                }
                            }
                    }
                    mShowBarRelativeLayout.setVisibility(View.GONE);
                    break;
                }

                case Requst_bytype4ipc:
                {
                    String payload = (String) msg.obj;
                    LogUtils.e("ttttttttttt====" + payload);
                    if (TextUtils.isEmpty(payload) || (!AppUtil.isJSONValid(payload))) {
                        AppUtil.showToast(getString(R.string.string_error_json));
                        mShowBarRelativeLayout.setVisibility(View.GONE);
                        break;
                    }
                    try{
                    JSONObject json = new JSONObject(payload);
                    // optInt gives 0 when ResultHandle is absent, which is shown as no matches.
                    mResultHandle = json.optInt("ResultHandle");
                    if (mResultHandle != 0) {
                        userid = CloudEyeAPP.getUserId(mUid);
                        getFaceStatus(userid, "frmFaceCompare", Requst_status4ipc, mResultHandle);//获取检索状态
                    }else{
                        mShowBarRelativeLayout.setVisibility(View.GONE);
                        face_compare_lv_noData.setVisibility(View.VISIBLE);
                    }
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    break;
                }
                case Requst_dataMax:
                {
                // Empty payloads: single-channel devices retry the search on header result 1 under
                // the same three-try limit as Requst_result; multi-channel devices stop with a
                // message.
                if(mChanNum == 1) {
                    if(msg.arg1 == 1 && mMaxNum < 3) {
                        String stime = mStimeTextView.getText().toString().trim();
                        String etime = mEtimeTextView.getText().toString().trim();
                        String sType = mTypeTextView.getText().toString().trim();
                        int searchType = 0;
                        if (sType.equals(getString(R.string.face_white_list))) {
                            searchType = 1;
                        } else if (sType.equals(getString(R.string.face_black_list))) {
                            searchType = 2;
                        }
                        userid = CloudEyeAPP.getUserId(mUid);
                        if (userid == 0) {
                            AppUtil.showToast(getString(R.string.dev_offline_try_again_later));
                            break;
                        }
                        mResultHandle = 0;
                        mCurPage = 0;
                        mCurTotalIdNum = 0;
                        getFaceByType(userid, "frmFaceCompare", Requst_bytype4ipc, searchType, stime, etime);//通过类型检索底库
                    }else{
                        mShowBarRelativeLayout.setVisibility(View.GONE);
                        AppUtil.showToast(getString(R.string.string_dev_date_none));
                        face_compare_lv_noData.setVisibility(View.VISIBLE);
                    }
                    mMaxNum++;
                }else{
                    mShowBarRelativeLayout.setVisibility(View.GONE);
                    AppUtil.showToast(getString(R.string.string_facecompare4));
                }
                    break;
                }
                // Posted once per expired request; hides the bar and tells the user, leaving the
                // paging state as it was.
                case Requst_timeout:{
                    mShowBarRelativeLayout.setVisibility(View.GONE);
                    AppUtil.showToast(getString(R.string.request_time_out));
                    break;
                }

                // Fires from the debounced page field; the offset follows the typed page, e.g.
                // page 4 gives offset 30.
                case Requst_editchange:{
                    if(mResultHandle == 0){
                        break;
                    }
                    long userid4 = CloudEyeAPP.getUserId(mUid);
                    if(userid4 == 0){
                        AppUtil.showToast(getString(R.string.dev_offline_try_again_later));
                        break;
                    }
                    int offset = (mCurPage - 1) * 10;
                    int num = mNum;
                    mShowBarRelativeLayout.setVisibility(View.VISIBLE);
                    if(mChanNum == 1){
                        getFaceResult(userid4, "frmFaceCompare", Requst_result4ipc, offset, num, mResultHandle);//下载文件
                    }else{
                        getFaceResult(userid4, "frmFaceCompare", Requst_result, offset, num, mResultHandle);//下载文件
                    }
                    break;
                }
            }
        }

    }

    /**
     * Builds the date-time popup that writes its choice into textView; the caller shows it with
     * showDateChooseWindow.
     */
    public void initDateChooseWindow(Context context, TextView textView){

        CloudEyeAPP application  = CloudEyeAPP.getInstance();
        LayoutInflater inflater = (LayoutInflater) application.getSystemService(
                CloudEyeAPP.getInstance().LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.pup_datatime, null);

        // One third of the screen height at full width, e.g. 1920 px high gives 640.
        int pheight = ScreenUtil.getSrceenHeightv2(context)* 1/3;
        mDateChooseWindow = new PopupWindow(view, LinearLayout.LayoutParams.MATCH_PARENT, pheight);
        mDateChooseWindow.setFocusable(true);
        mDateChooseWindow.setOutsideTouchable(false);
        mDateChooseWindow.setAnimationStyle(R.style.anim_in_out);

        DatePicker datePicker = (DatePicker) view.findViewById(R.id.pup_datatime_data);
        TimePicker timePicker = (TimePicker) view.findViewById(R.id.pup_datatime_time);
        resizePikcer(datePicker);
        resizePikcer(timePicker);
        // 24-hour mode keeps getCurrentHour in 0 to 23, matching the HH field written below.
        timePicker.setIs24HourView(true);
        // Dates after the present cannot be picked.
        datePicker.setMaxDate(System.currentTimeMillis());
        Button cancelbutton = (Button) view.findViewById(R.id.pup_datatime_cancel);
        cancelbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mDateChooseWindow.dismiss();
            }
        });

        Button confirmbutton = (Button) view.findViewById(R.id.pup_datatime_confirm);
        confirmbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String tempmonth = "";
                // DatePicker months start at 0. Every field is zero-padded, so March 7 at 9:05
                // becomes "-03-07 09:05:00", and seconds are always 00.
                int month = datePicker.getMonth()+1;
                if(month < 10){
                    tempmonth = "0" + month;
                }else{
                    tempmonth = "" + month;
                }
                String dateTime = datePicker.getYear() + "-"
                        + (tempmonth) + "-"
                        + String.format("%02d", datePicker.getDayOfMonth()) + " "
                        + String.format("%02d", timePicker.getCurrentHour()) + ":"
                        + String.format("%02d", timePicker.getCurrentMinute()) + ":"
                        + "00";
                // The written text is the form the search click parses back with
                // getSecondsFromDate.
                textView.setText(dateTime);
                mDateChooseWindow.dismiss();
            }
        });
    }

    public void showDateChooseWindow(View view){
        // Anchored to the bottom centre of the window that holds view.
        mDateChooseWindow.showAtLocation(view,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Builds the list-type popup; the tapped label text itself is written to textView and later
     * mapped to searchType by string comparison, so those label strings are the only link between
     * popup and search.
     */
    public void initTypeChooseWindow(Context context, TextView textView){

        CloudEyeAPP application  = CloudEyeAPP.getInstance();
        LayoutInflater inflater = (LayoutInflater) application.getSystemService(
                CloudEyeAPP.getInstance().LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.pup_sqltype, null);

        int pheight = ScreenUtil.getSrceenHeightv2(context)* 1/3;
        mTypeChooseWindow = new PopupWindow(view, LinearLayout.LayoutParams.MATCH_PARENT, pheight);
        mTypeChooseWindow.setFocusable(true);
        mTypeChooseWindow.setOutsideTouchable(false);
        mTypeChooseWindow.setAnimationStyle(R.style.anim_in_out);

        ListView listView = (ListView) view.findViewById(R.id.pup_sqltype_lv);
        List<String> lists = new ArrayList<>();
        lists.add(getString(R.string.face_white_list));
        lists.add(getString(R.string.face_black_list));
        // Any label other than the first two maps to searchType 0.
        lists.add(getString(R.string.string_facecompare5));
        SwitchTypeAdapter adapter = new SwitchTypeAdapter(context, lists);//设置listview适配器
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                textView.setText(lists.get(position));
                mTypeChooseWindow.dismiss();
            }
        });

        Button cancelbutton = (Button) view.findViewById(R.id.pup_sqltype_cancel);
        cancelbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mTypeChooseWindow.dismiss();
            }
        });
    }

    public void showTypeChooseWindow(View view){
        mTypeChooseWindow.showAtLocation(view,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Builds the photo-source popup: the face-photo entry opens the camera, the other entry the
     * gallery, and onActivityResult receives the image under CAMERA or PICTURE. Unlike the other
     * popups it is not focusable and has a white background.
     */
    public void initImageChooseWindow(Context context, TextView textView){

        CloudEyeAPP application  = CloudEyeAPP.getInstance();
        LayoutInflater inflater = (LayoutInflater) application.getSystemService(
                CloudEyeAPP.getInstance().LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.pup_sqltype, null);

        int pheight = ScreenUtil.getSrceenHeightv2(context)* 1/3;
        mImageChooseWindow = new PopupWindow(view, LinearLayout.LayoutParams.MATCH_PARENT, pheight);
        mImageChooseWindow.setFocusable(false);
        mImageChooseWindow.setOutsideTouchable(false);
        mImageChooseWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ffffff")));

        ListView listView = (ListView) view.findViewById(R.id.pup_sqltype_lv);
        List<String> lists = new ArrayList<>();
        lists.add(getString(R.string.face_photo));
        lists.add(getString(R.string.scan_qr_photo));
        SwitchTypeAdapter adapter = new SwitchTypeAdapter(context, lists);//设置listview适配器
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The choice is made by comparing the tapped label text with the face-photo
                // string.
                if(lists.get(position).equals(getString(R.string.face_photo))){
                    Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivityForResult(camera, CAMERA);
                    mImageChooseWindow.dismiss();
                }else{
                    Intent picture = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(picture, PICTURE);
                    mImageChooseWindow.dismiss();
                }
            }
        });

        Button cancelbutton = (Button) view.findViewById(R.id.pup_sqltype_cancel);
        cancelbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mImageChooseWindow.dismiss();
            }
        });
    }

    public void showImageChooseWindow(View view){
        mImageChooseWindow.showAtLocation(view,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * 找出控件中所有的 numberPicker
     */
    private List<NumberPicker> findNumberPicker(ViewGroup viewGroup){
        // Depth-first over LinearLayout children only: direct NumberPicker children are collected,
        // but the first nested LinearLayout that yields any picker ends the search and its list
        // replaces what was collected at this level.
        List<NumberPicker> npList = new ArrayList<>();
        if(null!=viewGroup){
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                if(child instanceof  NumberPicker){
                    npList.add((NumberPicker) child);
                }else if(child instanceof LinearLayout){
                    List<NumberPicker> result = findNumberPicker((ViewGroup)child);
                    if(result.size()>0){
                        return result;
                    }
                }
            }
        }

        return npList;
    }

    /**
     *调整 numberPicker 大小
     */
    private void resizeNumberPicker(NumberPicker np){
        // Each picker gets one eighth of the screen width plus 10 px side margins, e.g. 1080 px
        // wide gives 135 px per picker.
        int pickerWidth = ScreenUtil.getSrceenWidth(this) / 8;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(pickerWidth,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(10, 0, 10, 0);
        np.setLayoutParams(params);
    }
    /**
     * 调整日期/时间选择器的大小
     */
    private void resizePikcer(FrameLayout tp){
        // Applies resizeNumberPicker to every picker findNumberPicker returns for tp; an empty
        // list leaves tp unchanged.
        List<NumberPicker> npList = findNumberPicker(tp);
        for(NumberPicker np:npList){
            resizeNumberPicker(np);
        }
    }

}
