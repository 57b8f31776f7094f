/*
 * Presenter that links the main video screen to the CloudEyeAPI SDK. Each request is stored in a
 * map keyed by its seqno, and putRequestMap also schedules a 45-second timeout for it. A
 * background thread polls SDK responses and posts them to a handler. The handler matches each
 * response's seqNo to its pending request, dispatches on the low 16 bits of the request's opt, and
 * hands results to MessageToView. Alarm requests chain from a device-type query to an
 * arming-status query and update the shared CloudEyeAPP.mLoginMap. It also keeps a channel map
 * with per-channel selection and a split-screen mode. onResume starts polling, and onPause stops
 * it and drops pending requests.
 */
package com.ml.cloudeye.presenter;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.apkfuns.logutils.LogUtils;
import com.google.gson.Gson;
import com.ml.cloudeye.R;
import com.ml.cloudeye.activity.AboutActivity;
import com.ml.cloudeye.application.CloudEyeAPP;
import com.ml.cloudeye.model.BinaryDataParamV2;
import com.ml.cloudeye.model.ChannelInfo;
import com.ml.cloudeye.model.DeviceLoginInfo;
import com.ml.cloudeye.model.Reconnect4RealPlayParam;
import com.ml.cloudeye.model.RequestParam;
import com.ml.cloudeye.model.Responsev24TranControl;
import com.ml.cloudeye.model.Responsev2Param;
import com.ml.cloudeye.smartConfig2.BinaryDataParam;
import com.ml.cloudeye.smartconfig.TransControlV4Param;
import com.ml.cloudeye.utils.AppUtil;
import com.ml.cloudeye.utils.ErrorCallBackUtil;
import com.ml.cloudeye.utils.MainActivity2Utils;
import com.p2p.cloudclientsdk.CloudEyeAPI;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

/**
 * MainActivity提供支持页面
 */

public class MainActivityPersenter extends BaseActivityPersenter {
    private static final String TAG = "MainActivityPersenter";

    /**
     * Cleared by stopResponseThread to end the polling loop. It is volatile, so the polling thread
     * sees the change without a lock.
     */
    private volatile boolean mResposeThreadFlag;                // 是否开启Response线程标识
    /**
     * Set by the polling thread as its last act. stopResponseThread spins on it, so it must be
     * false before the thread starts.
     */
    private volatile boolean mResposeThreadExitFlag;            // response线程退出标识
    /**
     * Non-null while a polling thread is running. startResponseThread checks it so a second call
     * does not start another thread.
     */
    ResponseThread mResponseThread;

    String mCurDevName = "";     // 当前操作设备名称
    String mCurDevUid  = "";     // 当前操作设备的UID
    /**
     * Written only by setCurHandle. getCurHandle does not read it and resolves the handle from the
     * current UID instead.
     */
    long   mCurHandle = 0;       // 当前操作设备的句柄

    /**
     * Fair lock guarding mRequestMap. Each access here holds it only around the map operation, and
     * disposeResponse also cancels the timeout message while holding it.
     */
    private final ReentrantLock mLock4RequestMap = new ReentrantLock(true);

    /**
     * Pending requests keyed by the seqno the SDK assigned. An entry leaves the map when its
     * response arrives, when its timeout fires, or when the map is cleared.
     */
    HashMap<Integer, RequestParam> mRequestMap = new HashMap<Integer, RequestParam>();

    /**
     * Keyed by channel number starting at 1. Insertion order keeps iteration in ascending channel
     * order, which upDataNowShowVideoChannel uses for display order.
     */
    private LinkedHashMap<Integer,ChannelInfo> mChannelMap;         //设备可以显示通道
    /**
     * Element 0 holds the selected video's channel index, which resetChannelIsShow compares
     * against channel numbers.
     */
    private int[] mNowSelectVideoIndex;
    private List<ChannelInfo> mNowShowVideoChannel;       //当前屏幕中，要显示通道信息
    private SpliScreen mNowShowVideoNumModel;

    public enum SpliScreen{
        ONE_SCREEN,FOUR_SCREEN,NINE_SCREEN,SIXTEEN_SCREEN,
    }

    /**
     * Starts with an empty channel map, index {1,1} and one-screen mode. onCreat later fills 128
     * channels and replaces the mode from CloudEyeAPP.mSplitScreenNum.
     */
    public MainActivityPersenter(){
        mChannelMap = new LinkedHashMap<>();
        mNowShowVideoChannel = new ArrayList<>(16);
        mNowSelectVideoIndex = new int[]{1,1};
        mNowShowVideoNumModel = SpliScreen.ONE_SCREEN;
    }
    /**
     * 请求队列线程发送的消息
     */
    Handler mRequestHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The message's what carries the request seqno, so the kind is in arg1. 256 marks a
            // timeout posted by putRequestMap 45 seconds earlier. The entry is removed under the
            // lock first, so a late response for the same seqno finds nothing and is dropped.
            switch (msg.arg1) {
                case 256: {
                    mLock4RequestMap.lock();
                    RequestParam requestParam = mRequestMap.remove(msg.what);
                    mLock4RequestMap.unlock();
                    requestTimeoutDispose(requestParam);
                }
                default:
                    break;
            }
        }
    };

    Handler mResponesHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 458782 is the code the polling thread uses, so response parsing runs on this
            // handler's thread rather than the polling thread.
            switch (msg.what){
                case 458782: {
                    disposeResponse((String) msg.obj); // 处理应答消息
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Returned by getMainActivityHandler so code elsewhere can post download progress, with what
     * 29 and an Integer percentage in obj.
     */
    Handler mMainActivityHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what){
                // Download progress: the notification is updated only when progress rises, and
                // mPreProgress keeps the highest progress shown.
                case 29:
                    int nowNum = (Integer) msg.obj;
                    if (nowNum > AboutActivity.mPreProgress) {
                        AboutActivity.mBuilder.setProgress(100, nowNum, false);
                        AboutActivity.mNotification = AboutActivity.mBuilder.build();
                        AboutActivity.mNotificationManager.notify(0, AboutActivity.mNotification);
                        AboutActivity.mPreProgress = nowNum;
                    }
                    break;
            }
        }
    };

    /**
     * ReponseThread线程，接收请求的返回消息。
     */
    public class ResponseThread implements Runnable{
        public ResponseThread() {
            super();
        }
        /**
         * GetResponse(40) is called in a loop and null or empty results are skipped. The flag is
         * rechecked after each call returns, so a stop takes effect only then.
         */
        public void run() {
            while(mResposeThreadFlag){
                String response_string = CloudEyeAPI.GetResponse(40);
                if(response_string != null && !TextUtils.isEmpty(response_string)){
                    mResponesHandler.sendMessage(Message.obtain(null, 458782, response_string));
                }
            }
            // Tells stopResponseThread that the loop has ended and it may proceed.
            mResposeThreadExitFlag = true;
        }
    }


    /**
     * disposeResponse
     * 处理返回的消息
     * @param: response_string
     */
    private void disposeResponse(String response_string){
        if(!TextUtils.isEmpty(response_string)){
            Gson gson = new Gson();
            Responsev2Param responsev2Param = gson.fromJson(response_string,Responsev2Param.class);
            // All three fields come from the common header. seqno links the response to the entry
            // stored by putRequestMap or getAlarmV2.
            int seqno = responsev2Param.getHeader().getSeqNo();
            int result = responsev2Param.getHeader().getResult();
            int cmd = responsev2Param.getHeader().getCmd();
            mLock4RequestMap.lock();
            RequestParam requestParam = mRequestMap.get(seqno);
            // A response with no pending entry is dropped: it has already timed out, was cleared,
            // or was never registered.
            if(requestParam == null){
                mLock4RequestMap.unlock();
                return;
            }
                // Removing the entry and cancelling its timeout message while holding the lock
                // means the timeout handler cannot also process this request.
                mRequestMap.remove(seqno);
                mRequestHandler.removeMessages(seqno);
                mLock4RequestMap.unlock();
                LogUtils.e("===response_string====" + requestParam.getOpt() + "====" + (requestParam.getOpt() & 0xFFFF));
                // The low 16 bits of opt select the request type and the high 16 bits carry the
                // connection type, so opt 0x00020001 dispatches as case 1. Cases 1 and 2 forward
                // the result in arg1 and the request in obj whatever the result. The other cases
                // check for result 0 and an expected cmd.
                switch (requestParam.getOpt() & 0xFFFF) {
                    case 2:// 断开连接
                        MessageToView(Message.obtain(null, 2, result, 0, requestParam));
                        break;
                    case 1:
                        MessageToView(Message.obtain(null, 1, result, 0, requestParam));
                        break;

                    case 21:
                        LogUtils.i("OnGetColorRes Result[" + result + ":" + cmd + "]===rr==" + response_string);
                        if (result == 0 && cmd == 40979) {

                            MessageToView(Message.obtain(null, 21, 0, 0, response_string));
                        }
                        break;
                    case 22:
                        LogUtils.i("OnSetColorRes Result[" + result + ":" + cmd + "]===rr==" + response_string);
                        if (result == 0 && cmd == 40979) {
                            Message message = new Message();
                            message.what = 802;
                            MessageToView(message);
                        }
                        break;

                    case 36:
                        LogUtils.i("OnLightRes Result[" + result + ":" + cmd + "]===rr==" + response_string);
                        if (result == 0 && cmd == 40985) {
                            MessageToView(Message.obtain(null, 36, 0, 0, response_string));
                        } else {
                            Message message = new Message();
                            message.what = 1285;
                            MessageToView(message);
                        }
                        break;

                    case 39:
                        LogUtils.i("OnLightRes2 Result[" + result + ":" + cmd + "]===rr==" + response_string);
                        if (result == 0 && cmd == 40985) {
                            MessageToView(Message.obtain(null, 39, 0, 0, response_string));
                        } else {
                            Message message = new Message();
                            message.what = 1285;
                            MessageToView(message);
                        }
                        break;

                    case 37:
                        LogUtils.i("OnSetlight Result[" + result + ":" + cmd + "]===rr==" + response_string);
                        if (result == 0 && cmd == 40985) {
                            Message message = new Message();
                            message.what = 1283;
                            MessageToView(message);
                        } else {
                            Message message = new Message();
                            message.what = 1284;
                            MessageToView(message);
                        }
                        break;
                    // Alarm requests from getAlarmV2 store the bare type 42 to 45, so the unmasked
                    // opt passed here still matches the switch in getAlarmRes.
                    case 42:
                        getAlarmRes(response_string, requestParam.getOpt(), requestParam.getUid());
                        break;
                    case 43:
                        getAlarmRes(response_string, requestParam.getOpt(), requestParam.getUid());
                        break;
                    case 44:
                        getAlarmRes(response_string, requestParam.getOpt(), requestParam.getUid());
                        break;
                    case 45:
                        getAlarmRes(response_string, requestParam.getOpt(), requestParam.getUid());
                        break;
                }
        }
    }

    /**
     * getAlarmRes
     * 返回的数据
     * @param: res(后台返回的数据)
     * @param: reqestopt(请求类型)
     * @param: uid(设备UID)
     */
    public void getAlarmRes(String res,int reqestopt,String uid){

        // Acts only when the reply's param holds a non-empty BinaryData string and a positive
        // DataSize. For types 42 and 43 that string is parsed as JSON. Any parsing exception is
        // caught and logged, so a malformed reply changes no state.
        Gson gson = new Gson();
        Responsev24TranControl responsev24TranControl = gson.fromJson(res,Responsev24TranControl.class);
        if(responsev24TranControl!=null&&responsev24TranControl.getParam()!=null){
            final String string4BinaryData = responsev24TranControl.getParam().getBinaryData();
            int size4BinaryData = responsev24TranControl.getParam().getDataSize();
            LogUtils.e("rrrrrr=========" + res+"======"+(string4BinaryData == null ? 0 : string4BinaryData.length()));
            if(!TextUtils.isEmpty(string4BinaryData)&&size4BinaryData>0){
                try {
                    LogUtils.e("rrrrrr=========" + string4BinaryData);
                    switch (reqestopt){
                        case 42:
                            JSONObject json = new JSONObject(string4BinaryData);
                            String type = json.optString("DeviceTypeString");
                            LogUtils.e("rrrrrr=========" + type);

                            // A device reporting DeviceTypeString "ipc_guard" is marked as
                            // alarm-capable, and its arming state is then requested as type 43
                            // with the same uid. Any other type leaves the login info untouched.
                            if(!TextUtils.isEmpty(type)&&type.equals("ipc_guard")){
                                // mLoginMap is shared through CloudEyeAPP, so every read and write
                                // here synchronizes on the map itself.
                                synchronized(CloudEyeAPP.mLoginMap) {
                                    DeviceLoginInfo deviceLoginInfo = CloudEyeAPP.mLoginMap.get(uid);
                                    deviceLoginInfo.setmSupportAlarm(1);
                                    CloudEyeAPP.mLoginMap.replace(uid, deviceLoginInfo);
                                    //获取当前设备布防状态
                                    getAlarmV2(deviceLoginInfo.getHandle(), "frmGetAlarmInfo", 43, uid);
                                }
                            }
                            break;
                        case 43:
                            json = new JSONObject(string4BinaryData);
                            int arming_status = json.optInt("arming_status");
                            LogUtils.e("arming_status=========" + arming_status);
                            // arming_status 1 maps to alarm type 1. Any other value maps to 2,
                            // including a missing key, which optInt reads as 0. These are the same
                            // values cases 44 and 45 store on success.
                            int alarmType =  arming_status== 1? 1: 2;
                            synchronized(CloudEyeAPP.mLoginMap) {
                                DeviceLoginInfo deviceLoginInfo = CloudEyeAPP.mLoginMap.get(uid);
                                deviceLoginInfo.setAlarmType(alarmType);
                                CloudEyeAPP.mLoginMap.replace(uid,deviceLoginInfo);
                            }
                            // 458779 tells the view to refresh after the stored alarm type
                            // changed.
                            MessageToView(Message.obtain(null, 458779));
                            break;

                        case 44:
                            // On success, case 44 stores alarm type 1. In both outcomes the view
                            // gets message 1296 with a text to show; on failure the stored type is
                            // left as it was.
                            if(responsev24TranControl.getHeader().getResult() == 0) {
                                synchronized(CloudEyeAPP.mLoginMap) {
                                    DeviceLoginInfo deviceLoginInfo = CloudEyeAPP.mLoginMap.get(uid);
                                    deviceLoginInfo.setAlarmType(1);
                                    CloudEyeAPP.mLoginMap.replace(uid,deviceLoginInfo);
                                }
                                MessageToView(Message.obtain(null, 1296, CloudEyeAPP.getInstance().getString(R.string.string_new_alarmon1)));
                            }else{
                                MessageToView(Message.obtain(null, 1296, CloudEyeAPP.getInstance().getString(R.string.string_new_alarmon2)));
                            }
                            break;
                        case 45:
                            // Mirrors case 44 but stores alarm type 2 on success.
                            if(responsev24TranControl.getHeader().getResult() == 0){
                                synchronized(CloudEyeAPP.mLoginMap) {
                                    DeviceLoginInfo deviceLoginInfo = CloudEyeAPP.mLoginMap.get(uid);
                                    deviceLoginInfo.setAlarmType(2);
                                    CloudEyeAPP.mLoginMap.replace(uid,deviceLoginInfo);
                                }
                                MessageToView(Message.obtain(null, 1296, CloudEyeAPP.getInstance().getString(R.string.string_new_alarmon3)));
                            }
                            else{
                                MessageToView(Message.obtain(null, 1296, CloudEyeAPP.getInstance().getString(R.string.string_new_alarmon4)));
                            }
                            break;
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * getAlarmV2
     * 请求数据
     * @param: userId(设备句柄)
     * @param: urldata(请求地址)
     * @param: requstOpt(请求类型)
     * @param: uid(设备UID)
     */
    public int getAlarmV2(long userId,String urldata,int requstOpt,String uid){
        // Single-element array used as an out parameter: TranControlv4 writes the assigned seqno
        // into element 0.
        int[] seqno = new int[1];

        TransControlV4Param param = new TransControlV4Param();
        Gson gson = new Gson();

        param.setOpt(0x01000002);
        // The URL size is the Java char count, while the binary size below is the UTF-8 byte
        // count.
        param.setUrlSize(urldata.length());
        param.setUrlData(urldata);

        BinaryDataParam binaryDataParam = new BinaryDataParam ();
        binaryDataParam.setType(0);
        binaryDataParam.setCh(1);

        // The binary payload is JSON of the form {"Type":0,"Dev":1,"Ch":1,"Data":{...}}, with Data
        // serialized from a newly constructed BinaryDataParamV2.
        Map mBinary = new HashMap();
        mBinary.put("Type",0);
        mBinary.put("Dev",1);
        mBinary.put("Ch",1);
        mBinary.put("Data",new BinaryDataParamV2());

        String string4binary = gson.toJson(mBinary);
        param.setBinaryData(string4binary);
        try {
            // Counts encoded bytes, so any non-ASCII text is measured by its UTF-8 length rather
            // than its char count.
            param.setBinarySize(string4binary.getBytes("UTF-8").length);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String string4Request = gson.toJson(param);
        LogUtils.e("==string4Request====" + string4Request);
        // A zero return from TranControlv4 means the send failed: -1 is returned and nothing is
        // registered. On success the request is stored under its seqno without a timeout message.
        // It stays pending until a response or a clear removes it.
        if(CloudEyeAPI.TranControlv4(userId, string4Request, seqno) == 0) {
            LogUtils.e("==string4Request==111==" + CloudEyeAPI.GetLastError());
            return -1;
        }else{
            RequestParam requestParam = new RequestParam();
            requestParam.setOpt(requstOpt);
            requestParam.setSeqno(seqno[0]);
            requestParam.setUid(uid);
            mLock4RequestMap.lock();
            mRequestMap.put(seqno[0], requestParam);
            mLock4RequestMap.unlock();
            return 0;
        }
    }

    public Handler getMainActivityHandler(){
        return mMainActivityHandler;
    }

    /**
     * requestTimeoutDispose
     * // 请求超时处理
     * @param: requestParam
     */
    private void requestTimeoutDispose(RequestParam requestParam){
        // Null arrives when a response already removed the entry or the map was cleared.
        if(requestParam != null){
            switch (requestParam.getOpt() & 0xFFFF) {
                case 1:
                    LogUtils.e(AppUtil.getTopStackInfo() + "RealPlay Request[" + requestParam.getChannel() + ":" +
                            requestParam.getStreamType() + "] Timeout");
                    // Only real-play requests whose high 16 bits equal 2 send message 25, which
                    // asks the view to reconnect with the same channel, stream type, audio flag
                    // and device. For example, 0x00020001 reconnects while 0x00010001 only logs.
                    int iConnType = (requestParam.getOpt()>>16) & 0xFFFF;
                    if (iConnType == 2) {
                        Reconnect4RealPlayParam reconnect4RealPlayParam = new Reconnect4RealPlayParam();
                        reconnect4RealPlayParam.setChannel(requestParam.getChannel());
                        reconnect4RealPlayParam.setStreamType(requestParam.getStreamType());
                        reconnect4RealPlayParam.setAudioFlag(requestParam.getAudioFlag());
                        reconnect4RealPlayParam.setDevUid(requestParam.getUid());
                        MessageToView(Message.obtain(null, 25, reconnect4RealPlayParam));
                    }

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 清空请求队列
     */
    public void clearRequest(){
        // Drops every pending timeout message, so none fires for a cleared entry.
        mRequestHandler.removeCallbacksAndMessages(null);  // 清空所有的消息
        mRequestMap.clear();
    }

    public String getCurDevName(){
        return mCurDevName;
    }

    public void setCurDevName(String curDevName) {
        mCurDevName = curDevName;
    }

    public String getCurDevUid() {
        return mCurDevUid;
    }

    public void setCurDevUid(String curDevUid) {
        // Also published to CloudEyeAPP.mDevCurUid so other code sees the same current device.
        CloudEyeAPP.mDevCurUid = curDevUid;
        mCurDevUid = curDevUid;
    }

    public long getCurHandle(){
        // Looked up again on each call from the current UID.
        return CloudEyeAPP.getUserId(getCurDevUid());
    }

    public void setCurHandle(long curHandle) {
        // Resolves the handle from the current UID through CloudEyeAPP.getUserId.
        mCurHandle =  CloudEyeAPP.getUserId(getCurDevUid());
    }

    public void putRequestMap(int seqno, RequestParam requestParam){
        if(requestParam != null) {
            mLock4RequestMap.lock();
            mRequestMap.put(seqno, requestParam);
            mLock4RequestMap.unlock();
            // Schedules the 45-second timeout. what is the seqno, so disposeResponse can cancel it
            // with removeMessages(seqno), and arg1 256 marks it as a timeout.
            mRequestHandler.sendMessageDelayed(Message.obtain(null, seqno, 256, 0), 45000L);
        }
    }

    //=====================================开启response线程=============================================
    /**
     * 开启ReponeThread
     */
    public void startResponseThread(){
        // Does nothing if a thread is already running. The flags are reset before the start so
        // stopResponseThread waits on this thread.
        if(mResponseThread == null){
            mResposeThreadFlag = true;
            mResposeThreadExitFlag = false;
            mResponseThread = new ResponseThread();
            new Thread(mResponseThread).start();
        }
    }

    /**
     * 停止ReponeThread
     */
    public void stopResponseThread(){
        LogUtils.i("stopResponseThread begin");
        mResposeThreadFlag = false;
        // Blocks the caller in 40 ms sleeps until the polling loop exits, which can take up to one
        // GetResponse call.
        while(!mResposeThreadExitFlag){
            try {
                Thread.sleep(40);          // 等待Response线程退出
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        mResposeThreadFlag = false;
        mResposeThreadExitFlag = true;
        mResponseThread = null;

        // Once the thread is gone no response can remove entries, so the map and all timeout
        // messages are dropped together.
        mLock4RequestMap.lock();
        mRequestMap.clear();                  // 清空请求队列
        mLock4RequestMap.unlock();
        mRequestHandler.removeCallbacksAndMessages(null);
        LogUtils.i("stopResponseThread end");
    }

    public void clearChannelInfoList(){
        if(getmChannelMap() != null) {
            getmChannelMap().clear();
        }
    }

    /**
     * Builds chanNum channels numbered from 1. The first selectNum of them are selected; for example,
     * chanNum 4 and selectNum 2 selects channels 1 and 2.
     */
    public void initChannelInfo(int chanNum,int selectNum){

        if(getmChannelMap() != null) {
            getmChannelMap().clear();
        }else{
            mChannelMap = new LinkedHashMap<>();
        }

        for(int j = 0;j < chanNum;j++){
            ChannelInfo channelInfo = new ChannelInfo();
            channelInfo.setChannel(j+1);
            if(j < selectNum){
                channelInfo.setSelect(true);
            }else {
                channelInfo.setSelect(false);
            }
            mChannelMap.put(j+1,channelInfo);
        }
    }

    /**
     * Same as initChannelInfo(chanNum, 0): all chanNum channels start unselected.
     */
    public void initChannelInfo(int chanNum){

        if(getmChannelMap() != null){
            getmChannelMap().clear();
        }else{
            mChannelMap = new LinkedHashMap<>();
        }

        for(int j = 0;j < chanNum;j++){
            ChannelInfo channelInfo = new ChannelInfo();
            channelInfo.setChannel(j+1);
            channelInfo.setSelect(false);
            mChannelMap.put(j+1,channelInfo);
        }
    }

    public void initRefashChannelInfo(int chanNum,int i) {
        // Rebuilds only when the count changes and keeps the selection of channels that still
        // exist. For example, 4 channels with 2 and 4 selected rebuilt to 3 leave only channel 2
        // selected, since channel 4 is no longer in the map.
        if (chanNum != mChannelMap.size()) {
            HashMap<Integer, ChannelInfo> selectedChannelMap = new HashMap<>();
            if (mChannelMap != null) {
                Iterator<Map.Entry<Integer, ChannelInfo>> channelInfoSet = mChannelMap.entrySet().iterator();
                while (channelInfoSet.hasNext()) {

                    Map.Entry<Integer, ChannelInfo> entry = channelInfoSet.next();
                    ChannelInfo chInfo = entry.getValue();
                    if (chInfo.isSelect()) {
                        selectedChannelMap.put(entry.getKey(), entry.getValue());
                    }
                }
            }

            // Clears and refills the map with every channel unselected, so the saved selection
            // must be gathered first.
            initChannelInfo(chanNum);

            if(selectedChannelMap.size()>0){
                Iterator<Map.Entry<Integer, ChannelInfo>> channelInfoSet = selectedChannelMap.entrySet().iterator();
                while (channelInfoSet.hasNext()) {
                    Map.Entry<Integer, ChannelInfo> entry = channelInfoSet.next();
                    ChannelInfo chInfo = mChannelMap.get(entry.getKey());
                    if (chInfo != null) {
                        chInfo.setSelect(true);
                    }
                }
            }
        }
    }

    /**
     * Only clears the flags; the shown list changes only when upDataNowShowVideoChannel rebuilds
     * it.
     */
    public void setSelectFalseChannelInfo(){
        if(getmChannelMap() != null) {
            Iterator<Map.Entry<Integer,ChannelInfo>> channelInfoSet = mChannelMap.entrySet().iterator();
            while (channelInfoSet.hasNext()){
                Map.Entry<Integer, ChannelInfo>  entry = channelInfoSet.next();
                ChannelInfo chInfo = entry.getValue();
                chInfo.setSelect(false);
            }
        }
    }

    public LinkedHashMap<Integer, ChannelInfo> getmChannelMap() {
        return mChannelMap;
    }

    public SpliScreen getmNowShowVideoNumModel() {
        return mNowShowVideoNumModel;
    }

    public void setmNowShowVideoNumModel(SpliScreen nowShowVideoNumModel) {
        this.mNowShowVideoNumModel = nowShowVideoNumModel;

        // The converted value goes into CloudEyeAPP.mSplitScreenNum, which initSplitScreenNum
        // reads back on the next onCreat.
        CloudEyeAPP.mSplitScreenNum=MainActivity2Utils.enumSpliScreenToRanksInt(nowShowVideoNumModel);
    }

    public List<ChannelInfo> getmNowShowVideoChannel() {
        return mNowShowVideoChannel;
    }

    /**
     * Rebuilds the shown list in place from the selected channels, in ascending channel order. The
     * same list object is returned, so earlier references see the update.
     */
    public List<ChannelInfo> upDataNowShowVideoChannel(){
        mNowShowVideoChannel.clear();
        for (Map.Entry<Integer, ChannelInfo> entry : mChannelMap.entrySet()) {
            ChannelInfo info = entry.getValue();
            if(info.isSelect()){
                mNowShowVideoChannel.add(info);
            }
        }
        return mNowShowVideoChannel;
    }

    public int[] getNowSelectVideoIndex() {
        return mNowSelectVideoIndex;
    }

    public void setNowSelectVideoIndex(int[] nowSelectVideoIndex) {
        // Must run before the field is replaced, since it compares the old element 0 with the new
        // one.
        resetChannelIsShow(mNowSelectVideoIndex[0],nowSelectVideoIndex[0]);

        this.mNowSelectVideoIndex = nowSelectVideoIndex;
    }

    public void setNowSelectVideoIndex(int index) {
        // Writes only element 0 of the current array and leaves the channel selection unchanged.
        mNowSelectVideoIndex[0] = index;
    }

    /**
     * Moves the selection from the old channel to the new one when the old is on screen and the
     * new is not. An index of 1024 or more is never looked up as a channel. If the old index is
     * such a value and the new channel is off screen, the new channel is simply added. Example:
     * shown [1,2], old 1, new 3 leaves [2,3]; new 2 changes nothing.
     */
    private void resetChannelIsShow(int oldSelectVideoIndex, int newSelectVideoIndex) {
        boolean oldIsShow = false;
        boolean newIsShow = false;
        try {
            for (ChannelInfo entry : mNowShowVideoChannel) {
                if (entry.getChannel() == oldSelectVideoIndex) {
                    oldIsShow = true;
                }
                if (entry.getChannel() == newSelectVideoIndex) {
                    newIsShow = true;
                }
            }
            if ((oldSelectVideoIndex < 1024) && (newSelectVideoIndex < 1024)) {
                if (oldIsShow) {
                    if (!newIsShow) {
                        ChannelInfo channelInfo = mChannelMap.get(oldSelectVideoIndex);
                        if(channelInfo != null)
                            channelInfo.setSelect(false);

                        ChannelInfo newChannelInfo = mChannelMap.get(newSelectVideoIndex);
                        if(newChannelInfo != null)
                            newChannelInfo.setSelect(true);

                        upDataNowShowVideoChannel();
                        return;
                    }
                }
            } else if ((oldSelectVideoIndex >= 1024) && (newSelectVideoIndex < 1024) && !newIsShow) {
                ChannelInfo channelInfo = mChannelMap.get(newSelectVideoIndex);
                if(channelInfo != null)
                    channelInfo.setSelect(true);
                upDataNowShowVideoChannel();
            }
        }catch (Exception e) {
            // Exceptions are reported through ErrorCallBackUtil instead of propagating to the
            // caller.
            ErrorCallBackUtil.CallBackError(TAG+":resetChannelIsShow Exception ::"+e.getMessage());
        }
    }

    @Override
    public void onCreat() {
        // Starts with 128 unselected channels, which initRefashChannelInfo can later resize to
        // another count.
        initChannelInfo(128);
        initSplitScreenNum();
    }

    private void initSplitScreenNum(){
        // 1, 3 and 4 map to one, nine and sixteen screens. Any other value, including 0 or 2,
        // gives four screens.
        final int num = CloudEyeAPP.mSplitScreenNum;
        if(num == 1){
            mNowShowVideoNumModel = SpliScreen.ONE_SCREEN;
        }else if(num == 3){
            mNowShowVideoNumModel = SpliScreen.NINE_SCREEN;
        }else if(num == 4){
            mNowShowVideoNumModel = SpliScreen.SIXTEEN_SCREEN;
        }else{
            mNowShowVideoNumModel = SpliScreen.FOUR_SCREEN;
        }
    }

    @Override
    public void onResume() {
        startResponseThread();
    }

    @Override
    public void onPause() {
        // The thread is stopped before the request map is cleared, so no response is dispatched
        // while the map is being emptied.
        stopResponseThread();
        clearRequest();
    }

    @Override
    public void onDestory() {
        // Only pending requests are cleared here; the polling thread is stopped in onPause.
        clearRequest();
    }

}
