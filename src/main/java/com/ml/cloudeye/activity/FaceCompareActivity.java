/*
 * Lets the user search a device's stored face-match records, either by list type and time range or
 * by a photo with a similarity threshold, then page through the matches in a grid and open replay
 * at a chosen match. Each search is a chain of asynchronous requests sent through
 * CloudEyeAPI.TranControlv4: the search reply gives a result handle, a status request is re-sent
 * every 500 ms until the device reports completion and a match count, and pages of mNum items are
 * then fetched by offset. Every sent request is stored in mRequestMap under its sequence number
 * and raises mCounter, which blocks new user actions until a reply or a timeout lowers it.
 * ResponseThread matches replies to that map and hands payloads to FaceCompareHandler on the main
 * thread, while CheckRequestThread expires unanswered entries; both threads run only between
 * onResume and onPause.
 */
package com.ml.cloudeye.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import com.ml.cloudeye.model.FaceCompare3.DataBean.FaceResultsBean;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class FaceCompareActivity extends BaseActivity implements OnClickListener {


	/**
	 * Loop condition of ResponseThread; stopResponseThread clears it to ask the thread to leave
	 * its polling loop.
	 */
	volatile boolean mResposeThreadFlag = false;

	/**
	 * Loop condition of CheckRequestThread, cleared by stopResponseThread in the same way.
	 */
	volatile boolean mCheckResponseThreadFlag = false;

	/**
	 * False while a ResponseThread runs and set true by the thread as its last step;
	 * stopResponseThread waits on it, and it starts true so stopping before any start returns at
	 * once.
	 */
	volatile boolean mResposeThreadExitFlag = true;

	/**
	 * Exit signal of CheckRequestThread, with the same start-true rule so a stop without a start
	 * does not wait.
	 */
	volatile boolean mCheckResponseThreadExitFlag = true;

	/**
	 * Non-null while a ResponseThread has been started; startResponseThread checks for null so
	 * repeated onResume calls never start a second one.
	 */
	ResponseThread mResponseThread = null;

	/**
	 * Non-null while a CheckRequestThread has been started, and cleared by stopResponseThread
	 * after the thread has exited.
	 */
	CheckRequestThread mCheckRequestThread = null;

	/**
	 * Outstanding requests keyed by the decimal string of the sequence number returned by
	 * TranControlv4; an entry leaves either when its reply arrives or when CheckRequestThread
	 * expires it, whichever comes first, so each request is settled once.
	 */
	ConcurrentHashMap<String, RequestParam> mRequestMap = new ConcurrentHashMap<String, RequestParam>();

	/**
	 * Fair lock held around every read-then-remove on mRequestMap by the main thread,
	 * ResponseThread and CheckRequestThread; the concurrent map alone would not make a get
	 * followed by a remove atomic.
	 */
	private final ReentrantLock mLock4RequestMap = new ReentrantLock(true);

	/**
	 * Guards every read and write of mCounter, which the main thread, ResponseThread and
	 * CheckRequestThread all change.
	 */
	private final ReentrantLock mLock4Counter = new ReentrantLock(true);

	/**
	 * Created during field initialisation on the main thread, so handleMessage and the posted
	 * runnables run there; worker threads send messages here instead of touching views.
	 */
	FaceCompareHandler mFaceCompareHandler = new FaceCompareHandler(this);

	/**
	 * Single Gson instance used both by the worker threads and by the main-thread handler to build
	 * requests and parse replies.
	 */
	Gson mGson = new Gson();

	// 0表示没有请求，非0表示有请求
	int mCounter = 0;

	/**
	 * Device uid from the "uid" extra; CloudEyeAPP.getUserId turns it into the connection handle
	 * before each request, and 0 from that call is treated as offline.
	 */
	String mUid = "";

	/**
	 * Channel count of the device; a value of 1 selects the *4ipc request codes, whose replies
	 * carry bare JSON instead of a Result/Data wrapper.
	 */
	int mChanNum = 0;

	// 所有通道列表
	List<Integer> mChLists = new ArrayList<>();

	// 设备返回图片列表
	List<FaceResultsBean> mImageLists = new ArrayList<FaceResultsBean>();

	/**
	 * Created on the first non-empty result page and attached to the grid; later pages only pass
	 * the new list to reflash.
	 */
	FaceImageViewAdapter mAdapter = null;

	// 句柄
	int mResultHandle = 0;

	// 图片
	byte[] mImageByte = null;
	/**
	 * Set by onActivityResult from the camera or the gallery; while null, picture search only
	 * shows a toast.
	 */
	Bitmap mImageBitmap = null;

	/**
	 * Request codes are stored as the opt of each RequestParam so a reply can be routed, and are
	 * reused as Message.what for the handler; all twelve values must stay distinct.
	 */
	final int Requst_bytype = 111;
	final int Requst_byimage = 112;
	final int Requst_status = 113;
	final int Requst_result = 114;
	final int Requst_release = 115;
	/**
	 * Used only locally: mEditTextRunnable posts it after a typed page change, and it is never
	 * sent to the device.
	 */
	final int Requst_editchange = 116;
	/**
	 * Posted by CheckRequestThread when a search-related request expires without a reply.
	 */
	final int Requst_timeout = 117;
	/**
	 * Posted by getFaceByTypeRes when a reply carries no binary data; arg1 then holds the result
	 * code from the reply header.
	 */
	final int Requst_dataMax = 118;
	final int Requst_bytype4ipc = 119;
	final int Requst_byimage4ipc = 120;
	final int Requst_status4ipc = 121;
	final int Requst_result4ipc = 122;

	/**
	 * Request codes for startActivityForResult, letting onActivityResult tell a camera capture
	 * from a gallery pick.
	 */
	final int CAMERA = 1111, PICTURE = 1112;

	/**
	 * mCurPage is 1-based with 0 meaning no page loaded yet; mCurTotalIdNum is the match count
	 * from the last completed status reply, 0 before one arrives.
	 */
	int mCurPage = 0, mCurTotalIdNum = 0;
	/**
	 * While true, the next typed page number that differs from mCurPage only clears the flag
	 * instead of scheduling a fetch; the paging buttons set it back to true.
	 */
	boolean mFirstInit = true;// 用于处理第一次加载的时候，弹出数字键盘并获取焦点的文本框会回调afterTextChanged方法

	// 控件
	EditText mPageTextView;// 当前页
	TextView mAllPageTextView;// 总共页
	ImageView mFirstImageView, mPreImageView, mNextImageView, mEndImageView; // 上一页，下一页等按钮

	RelativeLayout mTypesearchRelativeLayout, mPicsearchRelativeLayout;// 按条件检索，按图检索
	RelativeLayout mShowBarRelativeLayout, mShowListRelativeLayout, mTypeRelativeLayout,
			mPicRelativeLayout, mPushRelativeLayout, mAddPicRelativeLayout,
			mFirstRelativeLayout, mPreRelativeLayout, mNextRelativeLayout, mEndRelativeLayout,

			mImgPullRelativeLayout, mImgPushRelativeLayout;

	LinearLayout mAllLinearLayout, mTypeShowLinearLayout, mPicShowLinearLayout,
			mStimeLinearLayout, mEtimeLinearLayout, mTypeLinearLayout, mStime2LinearLayout,
			mEtime2LinearLayout;// 按设备条件检索

	TextView mStimeTextView, mEtimeTextView, mTypeTextView,
			mStime2TextView, mEtime2TextView, mTv1TextView, mTv2TextView;
	EditText mSimilarTextView;

	TextView mPushTextView;
	ImageView mImageImageView;
	ImageView mBackView;// 返回
	ProgressBar mProgressBar;
	GridView mGridView;
	FrameLayout mFrameLayout;

	PopupWindow mDateChooseWindow, mTypeChooseWindow, mImageChooseWindow;// 选择窗口

	/**
	 * Reads the device uid from the extras, looks up its channel count and fills mChLists with
	 * 1..mChanNum, e.g. 4 channels give [1, 2, 3, 4], the list every search sends as its channels.
	 * Without extras both stay empty, and init still runs.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_face_compare);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			mUid = bundle.getString("uid");
			// 获取通道数
			mChanNum = CloudEyeAPP.getDeviceDB().getDeviceRecordByUid(mUid).getChanNum();
			for (int i = 0; i < mChanNum; i++) {
				mChLists.add(i + 1);
			}
		}
		// Runs after setContentView because init looks up every view of that layout by id.
		this.init();
	}

	/**
	 * Binds the views, routes their clicks to onClick, seeds the search form with defaults and
	 * installs the grid click handler and the page-number watcher.
	 */
	public void init() {
		mBackView = (ImageView) findViewById(R.id.face_compare_back);
		mAllLinearLayout = (LinearLayout) findViewById(R.id.face_compare_ly_type);//上面layout
		mTypeShowLinearLayout = (LinearLayout) findViewById(R.id.face_compare_ly1);//条件检索
		mPicShowLinearLayout = (LinearLayout) findViewById(R.id.face_compare_ly_pic);//图片检索layout

		// 第一个Layout
		mStimeLinearLayout = (LinearLayout) findViewById(R.id.face_compare_ly_stime);//开始时间
		mEtimeLinearLayout = (LinearLayout) findViewById(R.id.face_compare_ly_etime);//结束时间
		mTypeLinearLayout = (LinearLayout) findViewById(R.id.face_compare_ly_bytype);//名单类型

		// 第二个Layout
		mStime2LinearLayout = (LinearLayout) findViewById(R.id.face_compare_ly_stime2);//相似度开始时间
		mEtime2LinearLayout = (LinearLayout) findViewById(R.id.face_compare_ly_etime2);//相似度结束时间

		// 显示标签
		mStimeTextView = (TextView) findViewById(R.id.face_compare_tv_stime);//开始时间
		mEtimeTextView = (TextView) findViewById(R.id.face_compare_tv_etime);//结束时间
		mTypeTextView = (TextView) findViewById(R.id.face_compare_tv_bytype);//名单类型
		mStime2TextView = (TextView) findViewById(R.id.face_compare_tv_stime2);//相似度开始时间
		mEtime2TextView = (TextView) findViewById(R.id.face_compare_tv_etime2);//相似度结束时间
		mSimilarTextView = (EditText) findViewById(R.id.face_compare_et_simi);//相似度

		mTv1TextView = (TextView) findViewById(R.id.face_compare_tv1);
		mTv2TextView = (TextView) findViewById(R.id.face_compare_tv2);

		// Relative
		mTypeRelativeLayout = (RelativeLayout) findViewById(R.id.face_compare_rl_type);
		mPicRelativeLayout = (RelativeLayout) findViewById(R.id.face_compare_rl_pic);
		mPushRelativeLayout = (RelativeLayout) findViewById(R.id.face_compare_rl_push);

		mTypesearchRelativeLayout = (RelativeLayout) findViewById(R.id.face_compare_rl_typesearch);
		mPicsearchRelativeLayout = (RelativeLayout) findViewById(R.id.face_compare_rl_picsearch);
		mAddPicRelativeLayout = (RelativeLayout) findViewById(R.id.face_compare_rl_addpic);

		// 控件

		mPushTextView = (TextView) findViewById(R.id.face_compare_tv_push);
		mImageImageView = (ImageView) findViewById(R.id.face_compare_image);
		mShowListRelativeLayout = (RelativeLayout) findViewById(R.id.face_compare_rl_show);
		mGridView = (GridView) findViewById(R.id.face_compare_lv);
		mFirstRelativeLayout = (RelativeLayout) findViewById(R.id.face_compare_rl_first);
		mPreRelativeLayout = (RelativeLayout) findViewById(R.id.face_compare_rl_pre);
		mNextRelativeLayout = (RelativeLayout) findViewById(R.id.face_compare_rl_next);
		mEndRelativeLayout = (RelativeLayout) findViewById(R.id.face_compare_rl_end);

		// 控件

		mPageTextView = (EditText) findViewById(R.id.face_compare_et_page);
		mAllPageTextView = (TextView) findViewById(R.id.face_compare_tv_totalpage);
		mFirstImageView = (ImageView) findViewById(R.id.face_compare_iv_head);
		mPreImageView = (ImageView) findViewById(R.id.face_compare_iv_pre);
		mNextImageView = (ImageView) findViewById(R.id.face_compare_iv_next);
		mEndImageView = (ImageView) findViewById(R.id.face_compare_iv_end);

		// The four arrow images land in the paging branch of onClick, which needs a result handle
		// before it sends anything.
		mFirstImageView.setOnClickListener(this);
		mPreImageView.setOnClickListener(this);
		mNextImageView.setOnClickListener(this);
		mEndImageView.setOnClickListener(this);

		mShowBarRelativeLayout = (RelativeLayout) findViewById(R.id.face_compare_rl_bar);
		mProgressBar = (ProgressBar) findViewById(R.id.face_compare_pb);
		mFrameLayout = (FrameLayout) findViewById(R.id.face_compare_fl);

		// 下拉显示隐藏
		mImgPullRelativeLayout = (RelativeLayout) findViewById(R.id.face_compare_imgpull);
		mImgPushRelativeLayout = (RelativeLayout) findViewById(R.id.face_compare_imgpush);

		// The pull and push handles collapse or expand the search form over the result grid.
		mImgPullRelativeLayout.setOnClickListener(this);
		mImgPushRelativeLayout.setOnClickListener(this);

		mBackView.setOnClickListener(this);
		mAllLinearLayout.setOnClickListener(this);
		mTypeShowLinearLayout.setOnClickListener(this);
		mPicShowLinearLayout.setOnClickListener(this);
		// 第一个Layout
		mStimeLinearLayout.setOnClickListener(this);
		mEtimeLinearLayout.setOnClickListener(this);
		mTypeLinearLayout.setOnClickListener(this);
		// 第二个Layout
		mStime2LinearLayout.setOnClickListener(this);
		mEtime2LinearLayout.setOnClickListener(this);

		mTypeRelativeLayout.setOnClickListener(this);
		mPicRelativeLayout.setOnClickListener(this);
		mPushRelativeLayout.setOnClickListener(this);
		mTypesearchRelativeLayout.setOnClickListener(this);
		mPicsearchRelativeLayout.setOnClickListener(this);
		mAddPicRelativeLayout.setOnClickListener(this);
		mFirstRelativeLayout.setOnClickListener(this);
		mPreRelativeLayout.setOnClickListener(this);
		mNextRelativeLayout.setOnClickListener(this);
		mEndRelativeLayout.setOnClickListener(this);

		// Both forms default to the whole current local day, from 00:00:00 to 23:59:59, with the
		// date part formatted once here.
		SimpleDateFormat sFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		mStimeTextView.setText(sFormat.format(curDate) + " 00:00:00");
		mStime2TextView.setText(sFormat.format(curDate) + " 00:00:00");
		mEtimeTextView.setText(sFormat.format(curDate) + " 23:59:59");
		mEtime2TextView.setText(sFormat.format(curDate) + " 23:59:59");// 默认开始结束时间当天
		// Default similarity threshold, sent as Similarity when searching by picture.
		mSimilarTextView.setText("60");
		// Defaults to the third entry of the type list, which onClick maps to search type 0
		// because it equals neither the white-list nor the black-list string.
		mTypeTextView.setText(getString(R.string.string_facecompare5));

		// Opens replay a configured number of seconds before the tapped match. The subtraction
		// multiplies by 1000, so the value from AppUtil.getSecondsFromDate is handled in
		// milliseconds; with a replay setting of 10, playback starts 10 seconds before the match
		// time.
		mGridView.setOnItemClickListener(new OnItemClickListener() {//列表点击事件
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tap that arrives before any result page is loaded has no match to use, so it
				// is ignored.
				if (mImageLists == null) {
					return;
				}
				if (mImageLists.size() == 0) {
					return;
				}
				// Replay seconds live in a shared config object, so they are read under its lock.
				CloudEyeAPP.mLock4LocalConfigParam.lock();
				int nReplay4Sec = CloudEyeAPP.mLocalConfigParam.getReplay4Sec();//获取回放秒数
				CloudEyeAPP.mLock4LocalConfigParam.unlock();
				LogUtils.e("=====tttt===" + mImageLists.get(position).getTime());
				long startTime4Replay = AppUtil.getSecondsFromDate(mImageLists.get(position).getTime());
				String string4StartTime = AppUtil.timeStamp2Date(startTime4Replay - nReplay4Sec * 1000, "yyyy-MM-dd HH:mm:ss");
				int chNo = 0;
				// A single-channel device always replays channel 1; otherwise the channel comes
				// from the match record.
				if (mChanNum == 1) {
					chNo = 1;
				} else {
					chNo = mImageLists.get(position).getChannel();
				}
				// 打开回放Activity
				Bundle bundle = new Bundle();
				// 标识由该Activity过去
				bundle.putBoolean("fromFaceCompare", true);
				// Keys read by ReplayActivity; the fromFaceCompare flag put just above marks where
				// the request came from.
				bundle.putString("DevUid", mUid);
				bundle.putInt("ChanNo", chNo);
				bundle.putString("StartTime", string4StartTime);
				Intent intent = new Intent(FaceCompareActivity.this, ReplayActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

		// 页码输入监听器
		mPageTextView.setSelection(mPageTextView.getText().length());// 文本输入框,光标移到最后
		// Turns typed page numbers into a delayed fetch so that typing several digits sends one
		// request.
		mPageTextView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The code writes the page label only with mCurPage; that write uses up mFirstInit.
				if (s.toString().equals(mCurPage + "")) {
					mFirstInit = false;
				}
				// Ceiling division, e.g. 23 matches with mNum 10 give 3 pages and 20 matches give
				// 2; mNum must not be 0.
				int totalpage = 0;
				if (mCurTotalIdNum % mNum == 0) {
					totalpage = mCurTotalIdNum / mNum;
				} else {
					totalpage = mCurTotalIdNum / mNum + 1;
				}
				// Empty text, 0 and the current page number are ignored silently; non-numbers and
				// numbers above the page total only show a toast.
				if (!TextUtils.isEmpty(s.toString())) {
					if (!AppUtil.isInteger(s.toString())) {
						AppUtil.showToast(getString(R.string.please_input_number));
					} else {
						if (Integer.valueOf(s.toString()) == 0) {

						} else {
							if (Integer.valueOf(s.toString()) > totalpage) {
								AppUtil.showToast(getString(R.string.face_available_page));
							} else {
								if (Integer.valueOf(s.toString()) == mCurPage) {

								} else {
									// Absorbs a change only while no page label was written yet.
									if (mFirstInit) {
										mFirstInit = false;
									} else {
										// Restarts a 2-second delay on each accepted edit, so
										// typing 1 then 2 quickly fetches page 12 once.
										if (mEditTextRunnable != null) {
											mFaceCompareHandler.removeCallbacks(mEditTextRunnable);
										}
										mFaceCompareHandler.postDelayed(mEditTextRunnable, 2000);
										// Set before the delayed fetch so that the
										// Requst_editchange branch computes its offset from this
										// page.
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

	/**
	 * Replies are only read while the screen is in front; the threads started here stop in
	 * onPause.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		this.startResponseThread();// 消息接收线程
	}

	/**
	 * Blocks until both worker threads have left their loops and then forgets all pending
	 * requests, so replies to them are dropped later.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.stopResponseThread();
	}

	/**
	 * Asks the device to free the result it holds for this screen; getFaceRelease returns without
	 * sending if another request is still pending.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mResultHandle != 0) {
			long hUserId = CloudEyeAPP.getUserId(mUid);
			this.getFaceRelease(hUserId, "frmFaceCompare", Requst_release, mResultHandle);
		}
	}

	/**
	 * Back reopens MainActivity2 if it is not already in the task, then finishes this screen and
	 * shows a loading dialog; other keys keep their default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bResult = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			//判断MainActivity2是否存在
			if (!AppUtil.isExistActivity(MainActivity2.class, this)) {
				Intent intent = new Intent(this, MainActivity2.class);
				this.startActivity(intent);
			}
			this.finish();
			ShowLoadWindowUtil.showLoadDialogPB(0.5f, this, getString(R.string.string_destroy));
		} else {
			bResult = super.onKeyDown(keyCode, event);
		}
		return bResult;
	}

	/**
	 * A camera result carries the captured picture as the "data" extra; a gallery result is a
	 * content URI that UriUtil turns into a file path before decoding. An empty path keeps the
	 * previous bitmap.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == CAMERA && resultCode == RESULT_OK && data != null) {
			mImageBitmap = (Bitmap) data.getExtras().get("data");
			mImageImageView.setImageBitmap(mImageBitmap);
		} else if (requestCode == PICTURE && resultCode == RESULT_OK && data != null) {
			String pathResult = UriUtil.getRealPathFromUri(this, data.getData());
			if (!TextUtils.isEmpty(pathResult)) {
				mImageBitmap = BitmapFactory.decodeFile(pathResult);
				mImageImageView.setImageBitmap(mImageBitmap);
			}
		}
	}

	/**
	 * Computes the page total up front for the paging branches, then refuses every click, the back
	 * button included, while any request is pending.
	 */
	@Override
	public void onClick(View v) {

		int totalpage = 0;
		if (mCurTotalIdNum % mNum == 0) {
			totalpage = mCurTotalIdNum / mNum;
		} else {
			totalpage = mCurTotalIdNum / mNum + 1;
		}

		if (!this.canDoOperation())//判断当前activity是否是操作中
		{
			String string4Tip = this.getString(R.string.please_wait_while_the_last_operation_is_being_performed);
			AppUtil.showToast(string4Tip);
			return;
		}

		// Stays 0 unless a branch fetches the connection handle; 0 from CloudEyeAPP.getUserId is
		// treated as offline.
		long hUserId = 0;
		switch (v.getId()) {
			case R.id.face_compare_back:
				Intent intent = new Intent(FaceCompareActivity.this, MainActivity2.class);
				startActivity(intent);
				FaceCompareActivity.this.finish();
				ShowLoadWindowUtil.showLoadDialogPB(0.5f, this, getString(R.string.string_destroy));
				break;
			// Switches the form to type search: its tab label is drawn red and the picture-search
			// panel is hidden.
			case R.id.face_compare_rl_type:

				mTv1TextView.setTextColor(getResources().getColor(R.color.red));
				mTv2TextView.setTextColor(getResources().getColor(R.color.bai));

				mTypeShowLinearLayout.setVisibility(View.VISIBLE);
				mPicShowLinearLayout.setVisibility(View.GONE);
				break;
			// Switches the form to picture search, the mirror image of the branch above.
			case R.id.face_compare_rl_pic:

				mTv1TextView.setTextColor(getResources().getColor(R.color.bai));
				mTv2TextView.setTextColor(getResources().getColor(R.color.red));

				mTypeShowLinearLayout.setVisibility(View.GONE);
				mPicShowLinearLayout.setVisibility(View.VISIBLE);
				break;
			// Closes the result view: the device-side result is released if a handle exists,
			// paging state returns to empty and the search form is shown again.
			case R.id.face_compare_rl_push:
				// 上拉
				if (mResultHandle != 0) {
					hUserId = CloudEyeAPP.getUserId(mUid);
					this.getFaceRelease(hUserId, "frmFaceCompare", Requst_release, mResultHandle);
				}
				mResultHandle = 0;
				mCurPage = 0;
				mCurTotalIdNum = 0;

				mPushRelativeLayout.setVisibility(View.GONE);
				mAllLinearLayout.setVisibility(View.VISIBLE);
				mFrameLayout.setVisibility(View.VISIBLE);
				mShowBarRelativeLayout.setVisibility(View.GONE);
				mShowListRelativeLayout.setVisibility(View.GONE);
				break;
			//下拉图标
			case R.id.face_compare_imgpull:
				mImgPullRelativeLayout.setVisibility(View.GONE);
				mImgPushRelativeLayout.setVisibility(View.VISIBLE);

				mAllLinearLayout.setVisibility(View.VISIBLE);
				mFrameLayout.setVisibility(View.VISIBLE);
				mShowListRelativeLayout.setVisibility(View.GONE);
				break;

			//============================条件选择

			// StartTime
			case R.id.face_compare_ly_stime:
				// A new popup is built on every tap, so the fresh window is not showing yet and
				// the first branch displays it.
				if (mDateChooseWindow != null) {
					mDateChooseWindow.dismiss();
				}
				this.initDateChooseWindow(this, mStimeTextView);//开始时间
				if (!mDateChooseWindow.isShowing()) {
					showDateChooseWindow(mBackView);
				} else {
					mDateChooseWindow.dismiss();
				}
				break;

			// EndTime
			case R.id.face_compare_ly_etime:
				if (mDateChooseWindow != null) {
					mDateChooseWindow.dismiss();
				}
				this.initDateChooseWindow(this, mEtimeTextView);//结束时间
				if (!mDateChooseWindow.isShowing()) {
					showDateChooseWindow(mBackView);
				} else {
					mDateChooseWindow.dismiss();
				}
				break;

			// 名单类型
			case R.id.face_compare_ly_bytype:
				if (mTypeChooseWindow != null) {
					mTypeChooseWindow.dismiss();
				}
				this.initTypeChooseWindow(this, mTypeTextView);
				if (!mTypeChooseWindow.isShowing()) {
					showTypeChooseWindow(mBackView);
				} else {
					mTypeChooseWindow.dismiss();
				}
				break;

			//============================点击搜索
			// 条件检索
			case R.id.face_compare_rl_typesearch:
				// Type search: the times must be non-empty and in order, and the type label maps
				// to 1 for the white list, 2 for the black list and 0 otherwise.
				String stime1 = mStimeTextView.getText().toString().trim();
				String etime1 = mEtimeTextView.getText().toString().trim();
				String type = mTypeTextView.getText().toString().trim();
				// 时间判断
				if (!TextUtils.isEmpty(stime1) && !TextUtils.isEmpty(etime1) && !TextUtils.isEmpty(type)) {

					// 将日期转成时间戳后比较
					long slong = AppUtil.getSecondsFromDate(stime1);
					long elong = AppUtil.getSecondsFromDate(etime1);
					LogUtils.e("ss====" + slong + "==e=" + elong);
					// Equal start and end times pass; only an end before the start is rejected.
					if (elong < slong) {
						AppUtil.showToast(FaceCompareActivity.this.getString(R.string.smart_string_starttime_stoptime));
					} else {
						int searchType = 0;
						if (type.equals(getString(R.string.face_white_list))) {
							searchType = 1;
						} else if (type.equals(getString(R.string.face_black_list))) {
							searchType = 2;
						}
						hUserId = CloudEyeAPP.getUserId(mUid);
						if (hUserId == 0) {
							AppUtil.showToast(FaceCompareActivity.this.getString(R.string.dev_offline_try_again_later));
						} else {
							// A new search discards the previous handle and page state; mMaxNum is
							// reset so that the automatic re-searches after result code 1 start
							// again from zero.
							mPushTextView.setText(getString(R.string.string_facecompare2)+"  "+type);
							mResultHandle = 0;
							mCurPage = 0;
							mCurTotalIdNum = 0;
							mMaxNum = 0;
							mPageTextView.setText("0");
							mAllPageTextView.setText("0");
							// Single-channel devices use the ipc codes so the handler parses their
							// replies as bare JSON.
							if (mChanNum == 1) {
								this.getFaceByType(hUserId, "frmFaceCompare", Requst_bytype4ipc, searchType, stime1, etime1);
							} else {
								this.getFaceByType(hUserId, "frmFaceCompare", Requst_bytype, searchType, stime1, etime1);
							}

							// Clears the grid at once so old matches are not shown while the new
							// search runs.
							if (mAdapter != null) {
								mImageLists.clear();
								mAdapter.reflash(mImageLists);
							}
							// Hides the form and shows the progress bar and the result area; the
							// handler hides the bar when the chain ends.
							mPushRelativeLayout.setVisibility(View.VISIBLE);
							mImgPullRelativeLayout.setVisibility(View.VISIBLE);//下拉
							mImgPushRelativeLayout.setVisibility(View.GONE);//上拉

							mAllLinearLayout.setVisibility(View.GONE);
							mFrameLayout.setVisibility(View.GONE);
							mShowBarRelativeLayout.setVisibility(View.VISIBLE);
							mShowListRelativeLayout.setVisibility(View.VISIBLE);
						}
					}
				}
				break;

			// StartTime2
			case R.id.face_compare_ly_stime2:
				if (mDateChooseWindow != null) {
					mDateChooseWindow.dismiss();
				}
				this.initDateChooseWindow(this, mStime2TextView);
				if (!mDateChooseWindow.isShowing()) {
					showDateChooseWindow(mBackView);
				} else {
					mDateChooseWindow.dismiss();
				}
				break;

			// EndTime2
			case R.id.face_compare_ly_etime2:
				if (mDateChooseWindow != null) {
					mDateChooseWindow.dismiss();
				}
				this.initDateChooseWindow(this, mEtime2TextView);
				if (!mDateChooseWindow.isShowing()) {
					showDateChooseWindow(mBackView);
				} else {
					mDateChooseWindow.dismiss();
				}
				break;

			// Add Image
			case R.id.face_compare_rl_addpic:
				// Offers camera or gallery; the chosen picture arrives later in onActivityResult.
				if (mImageChooseWindow != null) {
					mImageChooseWindow.dismiss();
				}
				this.initImageChooseWindow(this, mTypeTextView);
				if (!mImageChooseWindow.isShowing()) {
					showImageChooseWindow(mBackView);
				} else {
					mImageChooseWindow.dismiss();
				}
				break;

			//============================按图上传
			// 按图检索
			case R.id.face_compare_rl_picsearch:
				// Picture search needs an integer similarity, both times and a picked bitmap; the
				// time order is not compared here, unlike type search.
				String simi = mSimilarTextView.getText().toString().trim();
				String stime = mStime2TextView.getText().toString().trim();
				String etime = mEtime2TextView.getText().toString().trim();
				// 时间，相似度判断
				if (!TextUtils.isEmpty(simi) && !TextUtils.isEmpty(stime) && !TextUtils.isEmpty(etime)
						&& AppUtil.isInteger(simi)) {

					if (mImageBitmap == null) {
						AppUtil.showToast(getString(R.string.face_no_bitmap));
					} else {
						// The bitmap is compressed by AppUtil and Base64-encoded with NO_WRAP so
						// the JSON string carries no line breaks.
						byte[] imageBytes = AppUtil.compressByQuality(mImageBitmap, 32);// 压缩图片
						String face4String = Base64.encodeToString(imageBytes, Base64.NO_WRAP);
						LogUtils.e("======face4String==" + face4String.length());
						hUserId = CloudEyeAPP.getUserId(mUid);
						if (hUserId == 0) {
							AppUtil.showToast(FaceCompareActivity.this.getString(R.string.dev_offline_try_again_later));
						} else {
							mPushTextView.setText(getString(R.string.string_facecompare3)+"  "+getString(R.string.face_similar)+"  "+simi);
							mResultHandle = 0;
							mCurPage = 0;
							mCurTotalIdNum = 0;
							// Always sent with Requst_byimage, whatever the channel count, so its
							// reply goes through the wrapped-JSON path.
							this.getFaceByImage(hUserId, "frmFaceCompare", Requst_byimage, Integer.valueOf(simi), stime, etime, face4String);
							if (mAdapter != null) {
								mImageLists.clear();
								mAdapter.reflash(mImageLists);
							}
							mPushRelativeLayout.setVisibility(View.VISIBLE);
							mImgPullRelativeLayout.setVisibility(View.VISIBLE);//上下拉图标
							mImgPushRelativeLayout.setVisibility(View.GONE);

							mAllLinearLayout.setVisibility(View.GONE);
							mFrameLayout.setVisibility(View.GONE);
							mShowBarRelativeLayout.setVisibility(View.VISIBLE);
							mShowListRelativeLayout.setVisibility(View.VISIBLE);
						}
					}
				}
				break;

			//============================点击最上方上拉图标按钮
			case R.id.face_compare_imgpush:
				// Hides the search form again and shows the result grid.
				mImgPullRelativeLayout.setVisibility(View.VISIBLE);
				mImgPushRelativeLayout.setVisibility(View.GONE);

				mAllLinearLayout.setVisibility(View.GONE);
				mFrameLayout.setVisibility(View.GONE);
				mShowListRelativeLayout.setVisibility(View.VISIBLE);
				break;
			// Paging: nothing happens with 0 or 1 pages; otherwise the target page sets the
			// offset, e.g. page 3 with mNum 10 asks for Offset 20 and Num 10.
			case R.id.face_compare_iv_head:
			case R.id.face_compare_iv_pre:
			case R.id.face_compare_iv_next:
			case R.id.face_compare_iv_end:
				if (mResultHandle != 0) {
					hUserId = CloudEyeAPP.getUserId(mUid);
					if (hUserId == 0) {
						AppUtil.showToast(FaceCompareActivity.this.getString(R.string.dev_offline_try_again_later));
						return;
					}

					if (v.getId() == R.id.face_compare_iv_head)// 首页
					{
						// With a single page there is nothing to move to, so the tap does nothing
						// and shows no toast.
						if (totalpage == 0 || totalpage == 1) {

						} else {
							if (mCurPage == 1) {
								AppUtil.showToast(getString(R.string.face_first_page));
							} else {
								mCurPage = 1;
								// Set before the page label is updated, because that update
								// triggers the watcher.
								mFirstInit = true;
								int offset = (mCurPage - 1) * mNum;
								int num = mNum;
								mShowBarRelativeLayout.setVisibility(View.VISIBLE);
								if (mChanNum == 1) {
									this.getFaceResult(hUserId, "frmFaceCompare", Requst_result4ipc, offset, num, mResultHandle);
								} else {
									this.getFaceResult(hUserId, "frmFaceCompare", Requst_result, offset, num, mResultHandle);
								}
								// This page number equals mCurPage, so the watcher only uses up
								// mFirstInit and no second fetch starts.
								mPageTextView.setText(mCurPage + "");
							}
						}
					} else if (v.getId() == R.id.face_compare_iv_pre)// 上页
					{
						if (totalpage == 0 || totalpage == 1) {

						} else {
							if (mCurPage == 1) {
								AppUtil.showToast(getString(R.string.face_first_page));
							} else {
								mCurPage--;
								mFirstInit = true;
								int offset = (mCurPage - 1) * mNum;
								int num = mNum;
								mShowBarRelativeLayout.setVisibility(View.VISIBLE);
								if (mChanNum == 1) {
									this.getFaceResult(hUserId, "frmFaceCompare", Requst_result4ipc, offset, num, mResultHandle);
								} else {
									this.getFaceResult(hUserId, "frmFaceCompare", Requst_result, offset, num, mResultHandle);
								}
								mPageTextView.setText(mCurPage + "");
							}
						}
					} else if (v.getId() == R.id.face_compare_iv_next)// 下页
					{
						if (totalpage == 0 || totalpage == 1) {

						} else {
							// The next and last buttons stop at the total computed at the start of
							// onClick.
							if (mCurPage == totalpage) {
								AppUtil.showToast(getString(R.string.face_end_page));
							} else {
								mCurPage++;
								mFirstInit = true;
								int offset = (mCurPage - 1) * mNum;
								int num = mNum;
								mShowBarRelativeLayout.setVisibility(View.VISIBLE);
								if (mChanNum == 1) {
									this.getFaceResult(hUserId, "frmFaceCompare", Requst_result4ipc, offset, num, mResultHandle);
								} else {
									this.getFaceResult(hUserId, "frmFaceCompare", Requst_result, offset, num, mResultHandle);
								}
								mPageTextView.setText(mCurPage + "");
							}
						}
					} else if (v.getId() == R.id.face_compare_iv_end)// 尾页
					{
						if (totalpage == 0 || totalpage == 1) {

						} else {
							if (mCurPage == totalpage) {
								AppUtil.showToast(getString(R.string.face_end_page));
							} else {
								mCurPage = totalpage;
								mFirstInit = true;
								int offset = (mCurPage - 1) * mNum;
								int num = mNum;
								mShowBarRelativeLayout.setVisibility(View.VISIBLE);
								if (mChanNum == 1) {
									this.getFaceResult(hUserId, "frmFaceCompare", Requst_result4ipc, offset, num, mResultHandle);
								} else {
									this.getFaceResult(hUserId, "frmFaceCompare", Requst_result, offset, num, mResultHandle);
								}
								mPageTextView.setText(mCurPage + "");
							}
						}
					}
				}
				break;
			default:
				break;
		}
	}

	//============================启动结果接收线程和请求检测线程
	public void startResponseThread() {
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

	//============================停止结果接收线程和请求检测线程
	public void stopResponseThread() {
		LogUtils.i("stopResponseThread begin");
		//========================1.设置线程标记为false
		mResposeThreadFlag = false;
		mCheckResponseThreadFlag = false;

		//========================2.等待两个线程退出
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

		//========================3.修改标记到初始值
		mResposeThreadFlag = false;
		mCheckResponseThreadFlag = false;
		mResposeThreadExitFlag = true;
		mCheckResponseThreadExitFlag = true;

		//========================4.清空两个线程对象和请求
		mResponseThread = null;
		mCheckRequestThread = null;
		// Pending requests are dropped, so their replies are ignored once new threads run, and
		// the counter is released for them here.
		mLock4RequestMap.lock();
		mRequestMap.clear();
		mCounter = 0;
		mLock4RequestMap.unlock();
		LogUtils.i("stopResponseThread end");
	}

	//====================================函数
	// 是否可以做请求操作
	boolean canDoOperation() {
		boolean bCanDo;
		mLock4Counter.lock();
		if (mCounter == 0) {
			bCanDo = true;
		} else {
			bCanDo = false;
		}
		mLock4Counter.unlock();
		return bCanDo;
	}

	// 增加计数器
	void selfPlusCounter() {
		mLock4Counter.lock();
		mCounter++;
		mLock4Counter.unlock();
	}

	// 当前面板数据请求已结束，减少一个计数器
	void selfSubtractCounter() {
		mLock4Counter.lock();
		mCounter--;
		if (mCounter < 0) {
			mCounter = 0;
		}
		mLock4Counter.unlock();
	}

	// 获取人脸比对图片
	public boolean getFaceByType(long userId, String urldata, int requstOpt, int searchtype, String stime, String etime) {
		if (!this.canDoOperation())//当前界面是否有请求操作
		{
			return false;
		}

		// One-element array used as an out-parameter that receives the sequence number from
		// TranControlv4.
		int seqno[] = new int[1];
		TransControlV4Param param = new TransControlV4Param();
		param.setOpt(0x01000002);
		param.setUrlSize(urldata.length());
		param.setUrlData(urldata);
		BinaryDataParamV2<FaceByTypeParam.DataBean> binaryDataParam = new BinaryDataParamV2<FaceByTypeParam.DataBean>();
		binaryDataParam.setType(3);
		FaceByTypeParam.DataBean data = new FaceByTypeParam.DataBean();
		data.setSearchType(searchtype);
		data.setChannels(mChLists);
		data.setBeginDateTime(stime);
		data.setEndDateTime(etime);
		binaryDataParam.setData(data);
		String string4binary = this.mGson.toJson(binaryDataParam);
		param.setBinaryData(string4binary);
		try {
			// Size in UTF-8 bytes rather than characters, e.g. a character such as 中 counts 3.
			param.setBinarySize(string4binary.getBytes("UTF-8").length);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String string4Request = this.mGson.toJson(param);
		this.selfPlusCounter();
		LogUtils.e("==string4Request====" + string4Request);
		// Held across the send, so a reply that arrives before the entry is put waits for it.
		this.mLock4RequestMap.lock();
		// A return of 0 means the send failed; the counter is lowered again at once because no
		// reply or timeout will do it.
		if (CloudEyeAPI.TranControlv4(userId, string4Request, seqno) == 0) {
			LogUtils.e("==string4Request==111==" + CloudEyeAPI.GetLastError());
			this.mLock4RequestMap.unlock();
			this.selfSubtractCounter();
			return false;
		} else {
			// The entry is added only after a successful send, so CheckRequestThread ages only
			// requests that went out.
			RequestParam requestParam = new RequestParam();
			requestParam.setOpt(requstOpt);
			requestParam.setSeqno(seqno[0]);
			String seqno_string = String.valueOf(seqno[0]);
			this.mRequestMap.put(seqno_string, requestParam);
			this.mLock4RequestMap.unlock();
			return true;
		}
	}

	// 按图获取人脸比对图片
	public boolean getFaceByImage(long userId, String urldata, int requstOpt, int simi, String stime, String etime, String facedata) {
		if (!this.canDoOperation())//当前界面是否有请求操作
		{
			return false;
		}

		int seqno[] = new int[1];
		TransControlV4Param param = new TransControlV4Param();
		param.setOpt(0);
		param.setUrlSize(urldata.length());
		param.setUrlData(urldata);
		BinaryDataParamV2<Map<String, Object>> binaryDataParam = new BinaryDataParamV2<Map<String, Object>>();
		binaryDataParam.setType(2);
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("Channels", mChLists);
		map.put("Similarity", simi);
		map.put("BeginDateTime", stime);
		map.put("EndDateTime", etime);
		map.put("FaceData", facedata);
		binaryDataParam.setData(map);
		String string4binary = this.mGson.toJson(binaryDataParam);
		param.setBinaryData(string4binary);
		try {
			param.setBinarySize(string4binary.getBytes("UTF-8").length);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String string4Request = this.mGson.toJson(param);
		this.selfPlusCounter();
		LogUtils.e("==string4Request====" + string4Request + "====11==" + string4Request.length());
		// Held across the send, so a reply that arrives before the entry is put waits for it.
		this.mLock4RequestMap.lock();
		if (CloudEyeAPI.TranControlv4(userId, string4Request, seqno) == 0) {
			LogUtils.e("==string4Request==111==" + CloudEyeAPI.GetLastError());
			this.mLock4RequestMap.unlock();
			this.selfSubtractCounter();
			return false;
		} else {
			RequestParam requestParam = new RequestParam();
			requestParam.setOpt(requstOpt);
			requestParam.setSeqno(seqno[0]);
			String seqno_string = String.valueOf(seqno[0]);
			this.mRequestMap.put(seqno_string, requestParam);
			this.mLock4RequestMap.unlock();
			return true;
		}
	}

	// 解析响应并通知Handler处理
	public void getFaceByTypeRes(String response_string, int what) {
		Responsev24TranControl responsev24TranControl = this.mGson.fromJson(response_string, Responsev24TranControl.class);
		if (responsev24TranControl == null) {
			return;
		}
		if (responsev24TranControl.getParam() == null) {
			return;
		}
		String string4BinaryData = responsev24TranControl.getParam().getBinaryData();
		int size4BinaryData = responsev24TranControl.getParam().getDataSize();
		LogUtils.e("rrrrrr=========" + size4BinaryData + "======" + (string4BinaryData == null ? 0 : string4BinaryData.length()));
		if (!TextUtils.isEmpty(string4BinaryData) && size4BinaryData > 0) {
			// The first character is dropped and a brace added in its place, so this relies on the
			// data starting with an opening brace.
			String result_stringv2 = "{" + string4BinaryData.substring("{".length(), string4BinaryData.lastIndexOf("}")) + "}";
			Message message = this.mFaceCompareHandler.obtainMessage();
			message.what = what;
			message.obj = result_stringv2;
			this.mFaceCompareHandler.sendMessage(message);
		} else {
			Message message = this.mFaceCompareHandler.obtainMessage();
			message.what = Requst_dataMax;
			message.arg1 = responsev24TranControl.getHeader().getResult();
			this.mFaceCompareHandler.sendMessage(message);
		}
	}

	//返回设备端请求人脸结果状态
	public boolean getFaceStatus(long userId, String urldata, int requstOpt, int resultHandle) {
		if (!this.canDoOperation())//当前界面是否有请求操作
		{
			return false;
		}

		int seqno[] = new int[1];
		TransControlV4Param param = new TransControlV4Param();
		param.setOpt(0x01000002);
		param.setUrlSize(urldata.length());
		param.setUrlData(urldata);
		BinaryDataParamV2<Map<String, Object>> binaryDataParam = new BinaryDataParamV2<Map<String, Object>>();
		binaryDataParam.setType(4);
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("ResultHandle", resultHandle);
		binaryDataParam.setData(map);
		String string4binary = this.mGson.toJson(binaryDataParam);
		param.setBinaryData(string4binary);
		try {
			param.setBinarySize(string4binary.getBytes("UTF-8").length);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String string4Request = this.mGson.toJson(param);
		this.selfPlusCounter();
		LogUtils.e("==string4Request====" + string4Request);
		// Held across the send, so a reply that arrives before the entry is put waits for it.
		this.mLock4RequestMap.lock();
		if (CloudEyeAPI.TranControlv4(userId, string4Request, seqno) == 0) {
			LogUtils.e("==string4Request==111==" + CloudEyeAPI.GetLastError());
			this.mLock4RequestMap.unlock();
			this.selfSubtractCounter();
			return false;
		} else {
			RequestParam requestParam = new RequestParam();
			requestParam.setOpt(requstOpt);
			requestParam.setSeqno(seqno[0]);
			String seqno_string = String.valueOf(seqno[0]);
			this.mRequestMap.put(seqno_string, requestParam);
			this.mLock4RequestMap.unlock();
			return true;
		}
	}

	//返回设备端人脸信息
	public boolean getFaceResult(long userId, String urldata, int requstOpt, int offset, int num, int resulthandle) {
		if (!this.canDoOperation())//当前界面是否有请求操作
		{
			return false;
		}

		int seqno[] = new int[1];
		TransControlV4Param param = new TransControlV4Param();
		param.setOpt(0x01000002);
		param.setUrlSize(urldata.length());
		param.setUrlData(urldata);
		BinaryDataParamV2<Map<String, Object>> binaryDataParam = new BinaryDataParamV2<Map<String, Object>>();
		binaryDataParam.setType(5);
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("ResultHandle", resulthandle);
		map.put("Offset", offset);
		map.put("Num", num);
		binaryDataParam.setData(map);
		String string4binary = this.mGson.toJson(binaryDataParam);
		param.setBinaryData(string4binary);
		try {
			param.setBinarySize(string4binary.getBytes("UTF-8").length);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String string4Request = this.mGson.toJson(param);
		this.selfPlusCounter();
		LogUtils.e("==string4Request====" + string4Request);
		// Held across the send, so a reply that arrives before the entry is put waits for it.
		this.mLock4RequestMap.lock();
		if (CloudEyeAPI.TranControlv4(userId, string4Request, seqno) == 0) {
			LogUtils.e("==string4Request==111==" + CloudEyeAPI.GetLastError());
			this.mLock4RequestMap.unlock();
			this.selfSubtractCounter();
			return false;
		} else {
			RequestParam requestParam = new RequestParam();
			requestParam.setOpt(requstOpt);
			requestParam.setSeqno(seqno[0]);
			String seqno_string = String.valueOf(seqno[0]);
			this.mRequestMap.put(seqno_string, requestParam);
			this.mLock4RequestMap.unlock();
			return true;
		}
	}

	//释放人脸信息内存
	public boolean getFaceRelease(long userId, String urldata, int requstOpt, int resultHandle) {
		if (!this.canDoOperation())//当前界面是否有请求操作
		{
			return false;
		}

		int seqno[] = new int[1];
		TransControlV4Param param = new TransControlV4Param();
		param.setOpt(0x01000002);
		param.setUrlSize(urldata.length());
		param.setUrlData(urldata);
		BinaryDataParamV2<Map<String, Object>> binaryDataParam = new BinaryDataParamV2<Map<String, Object>>();
		binaryDataParam.setType(8);
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("ResultHandle", resultHandle);
		binaryDataParam.setData(map);
		String string4binary = this.mGson.toJson(binaryDataParam);
		param.setBinaryData(string4binary);
		try {
			param.setBinarySize(string4binary.getBytes("UTF-8").length);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String string4Request = this.mGson.toJson(param);
		this.selfPlusCounter();
		LogUtils.e("==string4Request====" + string4Request);
		// Held across the send, so a reply that arrives before the entry is put waits for it.
		this.mLock4RequestMap.lock();
		if (CloudEyeAPI.TranControlv4(userId, string4Request, seqno) == 0) {
			LogUtils.e("==string4Request==111==" + CloudEyeAPI.GetLastError());
			this.mLock4RequestMap.unlock();
			this.selfSubtractCounter();
			return false;
		} else {
			RequestParam requestParam = new RequestParam();
			requestParam.setOpt(requstOpt);
			requestParam.setSeqno(seqno[0]);
			String seqno_string = String.valueOf(seqno[0]);
			this.mRequestMap.put(seqno_string, requestParam);
			this.mLock4RequestMap.unlock();
			return true;
		}
	}

	//开始时间，结束时间选择窗口
	public void initDateChooseWindow(Context context, TextView textView) {
		LayoutInflater inflater = (LayoutInflater) CloudEyeAPP.getInstance().getSystemService(CloudEyeAPP.getInstance().LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.pup_datatime, null);
		int height = ScreenUtil.getSrceenHeightv2(context);
		int heightx = height * 1 / 3;
		mDateChooseWindow = new PopupWindow(view, LayoutParams.FILL_PARENT, heightx);
		mDateChooseWindow.setFocusable(false);
		mDateChooseWindow.setOutsideTouchable(false);
		// 设置背景
		mDateChooseWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ffffff")));

		final DatePicker datePicker = (DatePicker) view.findViewById(R.id.pup_datatime_data);
		final TimePicker timePicker = (TimePicker) view.findViewById(R.id.pup_datatime_time);
		this.resizePikcer(datePicker);
		this.resizePikcer(timePicker);

		timePicker.setIs24HourView(true);
		datePicker.setMaxDate(System.currentTimeMillis());
		Button cancelbutton = (Button) view.findViewById(R.id.pup_datatime_cancel);
		cancelbutton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDateChooseWindow.dismiss();
			}
		});
		Button confirmbutton = (Button) view.findViewById(R.id.pup_datatime_confirm);
		confirmbutton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String month = "";
				// getMonth is 0-based, so index 2 becomes "03" after adding 1 and padding.
				if (datePicker.getMonth() + 1 < 10) {
					month = "0" + (datePicker.getMonth() + 1);
				} else {
					month = "" + (datePicker.getMonth() + 1);
				}
				String dateTime = datePicker.getYear() + "-"
						+ month + "-"
						+ String.format("%02d", datePicker.getDayOfMonth())
						+ " "
						+ String.format("%02d", timePicker.getCurrentHour()) + ":"
						+ String.format("%02d", timePicker.getCurrentMinute()) + ":00";
				textView.setText(dateTime);
				mDateChooseWindow.dismiss();
			}
		});
	}

	/**
	 * The anchor view only supplies the window; the popup appears at the bottom centre of the
	 * screen.
	 */
	public void showDateChooseWindow(View rootView) {
		mDateChooseWindow.showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	// 类型窗口，类型选择(白名单，黑名单）
	public void initTypeChooseWindow(Context context, TextView textView) {
		LayoutInflater inflater = (LayoutInflater) CloudEyeAPP.getInstance().getSystemService(CloudEyeAPP.getInstance().LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.pup_sqltype, null);

		int height = ScreenUtil.getSrceenHeightv2(context);
		int heightx = height * 1 / 3;
		mTypeChooseWindow = new PopupWindow(view, LayoutParams.FILL_PARENT, heightx);
		mTypeChooseWindow.setFocusable(false);
		mTypeChooseWindow.setOutsideTouchable(false);
		// 设置背景
		mTypeChooseWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ffffff")));

		ListView listView = (ListView) view.findViewById(R.id.pup_sqltype_lv);
		final List<String> lists = new ArrayList<String>();
		lists.add(getString(R.string.face_white_list));
		lists.add(getString(R.string.face_black_list));
		lists.add(getString(R.string.string_facecompare5));
		SwitchTypeAdapter adapter = new SwitchTypeAdapter(context, lists);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 根据position处理
				textView.setText(lists.get(position));
				mTypeChooseWindow.dismiss();
			}
		});

		// 取消按钮
		Button cancelbutton = (Button) view.findViewById(R.id.pup_sqltype_cancel);
		cancelbutton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mTypeChooseWindow.dismiss();
			}

		});
	}

	public void showTypeChooseWindow(View rootView) {
		mTypeChooseWindow.showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	// 照片窗口，图片选择(本地相册,照相）
	public void initImageChooseWindow(Context context, TextView textView) {
		LayoutInflater inflater = (LayoutInflater) CloudEyeAPP.getInstance().getSystemService(CloudEyeAPP.getInstance().LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.pup_sqltype, null);

		int height = ScreenUtil.getSrceenHeightv2(context);
		int heightx = height * 1 / 3;
		mImageChooseWindow = new PopupWindow(view, LayoutParams.FILL_PARENT, heightx);
		mImageChooseWindow.setFocusable(false);
		mImageChooseWindow.setOutsideTouchable(false);
		// 设置背景
		mImageChooseWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ffffff")));

		ListView listView = (ListView) view.findViewById(R.id.pup_sqltype_lv);
		final List<String> lists = new ArrayList<String>();
		lists.add(getString(R.string.face_photo));
		lists.add(getString(R.string.scan_qr_photo));
		SwitchTypeAdapter adapter = new SwitchTypeAdapter(context, lists);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 根据position处理
				if (lists.get(position).equals(FaceCompareActivity.this.getString(R.string.face_photo))) {
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					startActivityForResult(intent, CAMERA);
					mImageChooseWindow.dismiss();
				} else {
					Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(intent, PICTURE);
					mImageChooseWindow.dismiss();
				}
			}
		});

		// 取消按钮
		Button cancelbutton = (Button) view.findViewById(R.id.pup_sqltype_cancel);
		cancelbutton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mImageChooseWindow.dismiss();
			}

		});
	}

	public void showImageChooseWindow(View rootView) {
		mImageChooseWindow.showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	//内层容器
	private List<NumberPicker> findNumberPicker(ViewGroup viewGroup) {
		List<NumberPicker> npList = new ArrayList<>();
		if (viewGroup != null) {
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				View child = viewGroup.getChildAt(i);
				if (child instanceof NumberPicker) {
					npList.add((NumberPicker) child);
				} else if (child instanceof LinearLayout) {
					List<NumberPicker> result = findNumberPicker((ViewGroup) child);
					if (result.size() > 0) {
						return result;
					}
				}
			}
		}
		return npList;
	}

	/**
	 * Gives each picker one eighth of the screen width with 10-pixel side margins, so the date and
	 * time columns fit on one row.
	 */
	private void resizeNumberPicker(NumberPicker np) {
		int width = ScreenUtil.getSrceenWidth(this) / 8;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
		params.setMargins(10, 0, 10, 0);
		np.setLayoutParams(params);
	}

	//设置平分
	private void resizePikcer(FrameLayout tp) {
		List<NumberPicker> npList = findNumberPicker(tp);
		for (NumberPicker np : npList) {
			resizeNumberPicker(np);
		}
	}

	//==============================内部类
	//结果接收线程
	public class ResponseThread implements Runnable {

		@Override
		public void run() {
			while (mResposeThreadFlag) {
				String response_string = CloudEyeAPI.GetResponse(40);
				if (response_string == null || TextUtils.isEmpty(response_string)) {
					continue;
				}
				Responsev2Param responsev2Param = null;
				try {
					responsev2Param = mGson.fromJson(response_string, Responsev2Param.class);
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (responsev2Param == null) {
					continue;
				} else//数据解析不为null
				{
					int seqno = responsev2Param.getHeader().getSeqNo();
					responsev2Param.getHeader().getResult();
					responsev2Param.getHeader().getCmd();
					String seqno_string = String.valueOf(seqno);
					mLock4RequestMap.lock();
					RequestParam requestParam = mRequestMap.get(seqno_string);
					if (requestParam == null) {
						//无效的序列号，抛弃数据
						mLock4RequestMap.unlock();
						continue;
					} else//序列号有效
					{
						// Removing the entry under the same lock as the lookup means a timeout for
						// this request cannot also fire.
						mRequestMap.remove(seqno_string);
						mLock4RequestMap.unlock();
						LogUtils.e("===response_string=====" + response_string);
						// Lowered before the reply is forwarded, so the request the handler chains
						// on it does not find the counter still raised.
						selfSubtractCounter();
						switch (requestParam.getOpt()) {
							case Requst_bytype:
							case Requst_byimage:
							case Requst_status:
							case Requst_result:
							case Requst_bytype4ipc:
							case Requst_byimage4ipc:
							case Requst_status4ipc:
							case Requst_result4ipc: {
								getFaceByTypeRes(response_string, requestParam.getOpt());
							}
							break;
						}
					}
				}
			}

			// Set only after the loop ends, which releases the wait in stopResponseThread.
			mResposeThreadExitFlag = true;
		}
	}

	//请求检测线程,解决了那些没有收到响应得请求，如果请求发出后10s没有收到响应，则控制计数器-1
	public class CheckRequestThread implements Runnable {

		@Override
		public void run() {
			while (mCheckResponseThreadFlag) {
				ConcurrentHashMap<String, RequestParam> invalid_request_map = new ConcurrentHashMap<String, RequestParam>();
				mLock4RequestMap.lock();
				for (Map.Entry<String, RequestParam> entry : mRequestMap.entrySet()) {
					String seqno_string = entry.getKey();
					RequestParam requestParam = entry.getValue();
					int curTime = requestParam.getTime();
					if (curTime > 10) {
						//将无效的请求加入队列
						invalid_request_map.put(seqno_string, requestParam);
						selfSubtractCounter();
						continue;
					} else//将当前时间+1
					{
						curTime++;
						requestParam.setTime(curTime);
						// Writes the same object back; the age has already been changed in place
						// by setTime.
						mRequestMap.replace(seqno_string, requestParam);
					}
				}
				for (Map.Entry<String, RequestParam> entry : invalid_request_map.entrySet()) {
					String seqno_string = entry.getKey();
					mRequestMap.remove(seqno_string);
				}
				mLock4RequestMap.unlock();
				// Runs outside the lock so sending messages never holds up replies; a timed-out
				// release request is dropped without a message.
				for (Map.Entry<String, RequestParam> entry : invalid_request_map.entrySet()) {
					String seqno_string = entry.getKey();
					RequestParam requestParam = entry.getValue();
					switch (requestParam.getOpt()) {
						case Requst_bytype:
						case Requst_byimage:
						case Requst_status:
						case Requst_result:
						case Requst_bytype4ipc:
						case Requst_byimage4ipc:
						case Requst_status4ipc:
						case Requst_result4ipc: {
							Message message = mFaceCompareHandler.obtainMessage();
							message.what = Requst_timeout;
							mFaceCompareHandler.sendMessage(message);

						}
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
			mCheckResponseThreadExitFlag = true;
		}

	}

	/**
	 * Runs on the main thread and moves each search through its steps: handle, then status
	 * polling, then result pages, plus retries, timeouts and typed page changes.
	 */
	private class FaceCompareHandler extends Handler {
		private final WeakReference<FaceCompareActivity> faceCompareActivity;

		public FaceCompareHandler(FaceCompareActivity activity) {
			faceCompareActivity = new WeakReference<FaceCompareActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			long hUserId;
			switch (msg.what) {
				// Wrapped reply to a search: Result 0 with Data stores the handle and starts
				// status polling under the wrapped code; anything else ends with a toast and hides
				// the progress bar.
				case Requst_bytype:
				case Requst_byimage: {
					String json = (String) msg.obj;
					LogUtils.e("ttttttttttt====" + json);
					if (!TextUtils.isEmpty(json) && AppUtil.isJSONValid(json)) {
						FaceCompare1 faceCompare1 = mGson.fromJson(json, FaceCompare1.class);
						LogUtils.e("ttttttttttt=1111===" + json);
						if (faceCompare1.getResult() == 0 && faceCompare1.getData() != null) {
							mResultHandle = faceCompare1.getData().getResultHandle();
							hUserId = CloudEyeAPP.getUserId(mUid);
							getFaceStatus(hUserId, "frmFaceCompare", Requst_status, mResultHandle);
						} else {
							AppUtil.showToast(getString(R.string.string_dev_date_none));
							mShowBarRelativeLayout.setVisibility(View.GONE);
						}
					} else {
						AppUtil.showToast(getString(R.string.string_error_json));
						mShowBarRelativeLayout.setVisibility(View.GONE);
					}
				}
				break;
				// Status reply: only Result 0 with StatusCode 0 counts as finished and gives
				// MatchNum. Every other parsed reply, including one with a non-zero Result,
				// schedules another status request after 500 ms.
				case Requst_status: {
					String json = (String) msg.obj;
					LogUtils.e("ttttttttttt====" + json);
					if (!TextUtils.isEmpty(json) && AppUtil.isJSONValid(json)) {
						FaceCompare2 faceCompare2 = mGson.fromJson(json, FaceCompare2.class);
						LogUtils.e("ttttttttttt=1111===" + json);
						if (faceCompare2.getResult() == 0 && faceCompare2.getData() != null && faceCompare2.getData().getStatusCode() == 0)//获取完成
						{
							mCurTotalIdNum = faceCompare2.getData().getMatchNum();
							if (mCurTotalIdNum == 0) {
								AppUtil.showToast(getString(R.string.string_dev_date_none));
								mShowBarRelativeLayout.setVisibility(View.GONE);
							} else {
								int totalpage;
								if (mCurTotalIdNum % mNum == 0) {
									totalpage = mCurTotalIdNum / mNum;
								} else {
									totalpage = mCurTotalIdNum / mNum + 1;
								}
								mAllPageTextView.setText(totalpage + "");
								// The first completed search shows page 1; the fetch below always
								// asks for offset 0.
								if (mCurPage == 0) {
									mCurPage = 1;
									mPageTextView.setText("1");
								} else {
									mPageTextView.setText(mCurPage + "");
								}

								hUserId = CloudEyeAPP.getUserId(mUid);
								getFaceResult(hUserId, "frmFaceCompare", Requst_result, 0, mNum, mResultHandle);
							}
						} else {
							// 未完成，延时后再次查询状态
							mFaceCompareHandler.postDelayed(
									new Runnable() {
										public void run() {
											long hUserId = CloudEyeAPP.getUserId(mUid);
											getFaceStatus(hUserId, "frmFaceCompare", Requst_status, mResultHandle);
										}
									}, 500);

						}
					} else {
						AppUtil.showToast(getString(R.string.string_error_json));
						mShowBarRelativeLayout.setVisibility(View.GONE);
					}
				}
				break;
				// Result page: Result 0 swaps in the returned list and shows it in the grid.
				// Result 1 runs the type search again with the form's current values, up to three
				// times counted by mMaxNum (values 0, 1 and 2 retry, then a toast), always using
				// the wrapped code.
				case Requst_result: {
					String json = (String) msg.obj;
					LogUtils.e("ttttttttttt====" + json);
					if (!TextUtils.isEmpty(json) && AppUtil.isJSONValid(json)) {
						FaceCompare3 faceCompare3 = mGson.fromJson(json, FaceCompare3.class);
						if (faceCompare3 != null && faceCompare3.getResult() == 0)//获取完成
						{
							if (faceCompare3.getData() != null && faceCompare3.getData().getFaceResults() != null) {
								LogUtils.e("ttttttttttt==11111111==");
								mImageLists.clear();
								mImageLists = faceCompare3.getData().getFaceResults();
								if (mImageLists != null && mImageLists.size() > 0) {
									if (mAdapter == null) {
										mAdapter = new FaceImageViewAdapter(mImageLists, FaceCompareActivity.this);
										mGridView.setAdapter(mAdapter);
									} else {
										mAdapter.reflash(mImageLists);
									}
								}
							}
						} else if (faceCompare3 != null && faceCompare3.getResult() == 1) {
							if (mMaxNum < 3) {
								String stime1 = mStimeTextView.getText().toString().trim();
								String etime1 = mEtimeTextView.getText().toString().trim();
								String type = mTypeTextView.getText().toString().trim();
								int searchType = 0;
								if (type.equals(getString(R.string.face_white_list))) {
									searchType = 1;
								} else if (type.equals(getString(R.string.face_black_list))) {
									searchType = 2;
								}
								hUserId = CloudEyeAPP.getUserId(mUid);
								if (hUserId == 0) {
									AppUtil.showToast(FaceCompareActivity.this.getString(R.string.dev_offline_try_again_later));
									break;
								} else {
									mPushTextView.setText(getString(R.string.string_facecompare2)+"  "+type);
									mResultHandle = 0;
									mCurPage = 0;
									mCurTotalIdNum = 0;
									getFaceByType(hUserId, "frmFaceCompare", Requst_bytype, searchType, stime1, etime1);
								}
							} else {
								AppUtil.showToast(getString(R.string.string_dev_date_none));
							}
							mMaxNum++;
						}
					} else {
						AppUtil.showToast(getString(R.string.string_error_json));
					}
					// Hidden whatever the outcome, including on the retry path, where the new
					// search runs without the bar.
					mShowBarRelativeLayout.setVisibility(View.GONE);
				}
				break;
				case Requst_timeout: {
					mShowBarRelativeLayout.setVisibility(View.GONE);
					AppUtil.showToast(getString(R.string.request_time_out));
				}
				break;
				// Fetch for a typed page: page 4 with mNum 10 asks for Offset 30 and Num 10.
				// Nothing is sent until a result handle exists.
				case Requst_editchange: {
					if (mResultHandle != 0) {
						hUserId = CloudEyeAPP.getUserId(mUid);
						if (hUserId == 0) {
							AppUtil.showToast(FaceCompareActivity.this.getString(R.string.dev_offline_try_again_later));
							return;
						}
						int offset = (mCurPage - 1) * mNum;
						int num = mNum;
						mShowBarRelativeLayout.setVisibility(View.VISIBLE);
						if (mChanNum == 1) {
							getFaceResult(hUserId, "frmFaceCompare", Requst_result4ipc, offset, num, mResultHandle);
						} else {
							getFaceResult(hUserId, "frmFaceCompare", Requst_result, offset, num, mResultHandle);
						}
					}
				}
				break;
				// Empty-data reply: on a single-channel device a header result of 1 re-runs the
				// ipc type search while mMaxNum is below 3; other results, or more attempts, end
				// with a toast. Multi-channel devices always end here with a different toast.
				case Requst_dataMax: {
					if (mChanNum == 1) {
						if (msg.arg1 == 1 && mMaxNum < 3) {
							String stime1 = mStimeTextView.getText().toString().trim();
							String etime1 = mEtimeTextView.getText().toString().trim();
							String type = mTypeTextView.getText().toString().trim();
							int searchType = 0;
							if (type.equals(getString(R.string.face_white_list))) {
								searchType = 1;
							} else if (type.equals(getString(R.string.face_black_list))) {
								searchType = 2;
							}
							hUserId = CloudEyeAPP.getUserId(mUid);
							if (hUserId == 0) {
								AppUtil.showToast(FaceCompareActivity.this.getString(R.string.dev_offline_try_again_later));
								break;
							} else {
								mPushTextView.setText(getString(R.string.string_facecompare2)+"  "+type);
								mResultHandle = 0;
								mCurPage = 0;
								mCurTotalIdNum = 0;
								getFaceByType(hUserId, "frmFaceCompare", Requst_bytype4ipc, searchType, stime1, etime1);
							}
						} else {
							mShowBarRelativeLayout.setVisibility(View.GONE);
							AppUtil.showToast(getString(R.string.string_dev_date_none));
						}
						mMaxNum++;
					} else {
						mShowBarRelativeLayout.setVisibility(View.GONE);
						AppUtil.showToast(getString(R.string.string_facecompare4));
					}

				}
				break;
				// Bare-JSON search reply: ResultHandle is read at the top level, and optInt gives
				// 0 when it is absent, which counts as no data.
				case Requst_bytype4ipc: {
					String json = (String) msg.obj;
					LogUtils.e("ttttttttttt====" + json);
					if (!TextUtils.isEmpty(json) && AppUtil.isJSONValid(json)) {
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(json);
							mResultHandle = jsonObject.optInt("ResultHandle");
							if (mResultHandle != 0) {
								hUserId = CloudEyeAPP.getUserId(mUid);
								getFaceStatus(hUserId, "frmFaceCompare", Requst_status4ipc, mResultHandle);
							} else {
								AppUtil.showToast(getString(R.string.string_dev_date_none));
								mShowBarRelativeLayout.setVisibility(View.GONE);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						AppUtil.showToast(getString(R.string.string_error_json));
						mShowBarRelativeLayout.setVisibility(View.GONE);
					}
				}
				break;
				// Bare-JSON status reply: optInt gives 0 when StatusCode is absent, so a reply
				// without it counts as finished; other codes schedule another poll after 500 ms.
				case Requst_status4ipc: {
					String json = (String) msg.obj;
					LogUtils.e("ttttttttttt====" + json);
					if (!TextUtils.isEmpty(json) && AppUtil.isJSONValid(json)) {
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(json);
							Integer statusCode = jsonObject.optInt("StatusCode");
							if (statusCode != null && statusCode == 0)//获取完成
							{
								mCurTotalIdNum = jsonObject.optInt("MatchNum");
								if (mCurTotalIdNum == 0) {
									AppUtil.showToast(getString(R.string.string_dev_date_none));
									mShowBarRelativeLayout.setVisibility(View.GONE);
								} else {
									int totalpage;
									if (mCurTotalIdNum % mNum == 0) {
										totalpage = mCurTotalIdNum / mNum;
									} else {
										totalpage = mCurTotalIdNum / mNum + 1;
									}
									mAllPageTextView.setText(totalpage + "");
									if (mCurPage == 0) {
										mCurPage = 1;
										mPageTextView.setText("1");
									} else {
										mPageTextView.setText(mCurPage + "");
									}

									hUserId = CloudEyeAPP.getUserId(mUid);
									getFaceResult(hUserId, "frmFaceCompare", Requst_result4ipc, 0, mNum, mResultHandle);
								}
							} else {
								// 未完成，延时后再次查询状态
								mFaceCompareHandler.postDelayed(
										new Runnable() {
											public void run() {
												long hUserId = CloudEyeAPP.getUserId(mUid);
												getFaceStatus(hUserId, "frmFaceCompare", Requst_status4ipc, mResultHandle);
											}
										}, 500);

							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						AppUtil.showToast(getString(R.string.string_error_json));
						mShowBarRelativeLayout.setVisibility(View.GONE);
					}
				}
				break;
				// Bare-JSON page reply: the payload is parsed directly as the data object that
				// holds FaceResults, with no Result code to check.
				case Requst_result4ipc: {
					String json = (String) msg.obj;
					LogUtils.e("ttttttttttt====" + json);
					if (!TextUtils.isEmpty(json) && AppUtil.isJSONValid(json)) {
						FaceCompare3.DataBean data = mGson.fromJson(json, FaceCompare3.DataBean.class);
						if (data != null && data.getFaceResults() != null)//获取完成
						{
							LogUtils.e("ttttttttttt==11111111==");
							mImageLists.clear();
							mImageLists = data.getFaceResults();
							if (mImageLists != null && mImageLists.size() > 0) {
								if (mAdapter == null) {
									mAdapter = new FaceImageViewAdapter(mImageLists, FaceCompareActivity.this);
									mGridView.setAdapter(mAdapter);
								} else {
									mAdapter.reflash(mImageLists);
								}
							}
						}
					} else {
						AppUtil.showToast(getString(R.string.string_error_json));
					}
					mShowBarRelativeLayout.setVisibility(View.GONE);
				}
				break;
			}
		}
	}

	/**
	 * Counts automatic re-searches after result code 1; reset only by a type-search tap, and
	 * checked against 3.
	 */
	int mMaxNum = 0;

	//页数处理
	int mNum = 10;

	//页码输入后延时的操作
	Runnable mEditTextRunnable = new Runnable() {
		@Override
		public void run() {
			mFaceCompareHandler.sendEmptyMessage(Requst_editchange);// 检索
		}
	};
}
