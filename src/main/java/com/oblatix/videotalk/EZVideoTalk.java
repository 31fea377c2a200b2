/*
 * Connects a local capture view with a native video-talk session reached through JNA. Encoded AAC
 * and H.264 frames from the view's codec listener get a millisecond timestamp relative to session
 * start and go to the native session once it signals it is ready. The same frames can also be
 * written to an MP4 muxer for local recording. Native events arrive in onMsg, which filters them
 * and mostly forwards them to the app's EZMessageCallBack through a handler on the TaskManager
 * looper. Frame callbacks take read locks while state changes take write locks: mSendLock guards
 * canPushData, and mMuxerLock guards the muxer and its track indices. start creates the native
 * handle, waits briefly for the camera, starts capture and then the stream; stop and release tear
 * these down.
 */
package com.oblatix.videotalk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import com.oblatix.mediarecoder.audio.AudioEncoder;
import com.oblatix.mediarecoder.camera.CameraListener;
import com.oblatix.mediarecoder.configuration.CameraConfiguration;
import com.oblatix.mediarecoder.configuration.VideoConfiguration;
import com.oblatix.mediarecoder.controller.EZMediaRecoder;
import com.oblatix.mediarecoder.entity.Watermark;
import com.oblatix.mediarecoder.ui.CameraLivingView;
import com.oblatix.mediarecoder.utils.LogUtil;
import com.sun.jna.Pointer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class EZVideoTalk implements JNAApi.MsgCallback, EZMediaRecoder.OnCaptureAndEncodeErrorListener {

    private static final String TAG = "EZVideoTalk";


    /**
     * Owns the looper behind mHandler; release quits it as its last step.
     */
    private TaskManager mTaskManager;
    /**
     * Tasks posted here run one at a time in posting order on the TaskManager thread, so native
     * callbacks and video pushes do not block the thread that produced them.
     */
    private Handler mHandler;

    //本地视频的音频采集 sessionId
    private volatile int mAudioSessionId = -1;

    /**
     * Capture and preview view; the only source of encoded frames and output formats, and the
     * target of camera, bitrate and sync-frame requests.
     */
    private CameraLivingView mView;

    /**
     * Last output formats reported by the encoders; startLocalVideoRecord can add a muxer track
     * only for a format that has already arrived here.
     */
    private MediaFormat mVideoMediaFormat;
    private MediaFormat mAudioMediaFormat;

    /**
     * Native session handle from ez_talk_create; 0 means no session, which setDisplay and
     * refreshWindow check before calling native code.
     */
    private long mNative = 0;
    private EZMessageCallBack mEZMessageCallBack;
    private EZLogCallback mEZLogCallback;

    /**
     * Remote video size, written on the handler thread when the first remote frame is displayed.
     */
    private int mVideoWidthRemote;
    private int mVideoHeightRemote;


    //show frame rate
    private long mLastTime = 0;
    private long mFrameCount = 0;
    private long mMaxInterval = 0;
    private long mTotalInterval = 0;
    private final boolean debugFrameTime = false;

    /**
     * Session start in microseconds, on the same clock as System.nanoTime()/1000; frame pts is
     * (presentationTimeUs - mStartedTime) / 1000, so 5_250_000 with a start of 5_000_000 gives 250
     * ms.
     */
    private volatile long mStartedTime = 0;
/*********************************************************************************************************************************************************************
 * 下面是本地视频录制相关的参数和变量
 **********************************************************************************************************************************************************************/
    private MediaMuxer mMuxer;
    //video mixed stream callback messages
    private int mVideoTrack = -1;
    /**
     * -1 means no track; frame callbacks write to the muxer only while both indices are set.
     */
    private int mAudioTrack = -1;
    /**
     * Becomes true only when the native session reports START_INPUT_DATA; start and stop reset it
     * to false under the mSendLock write lock.
     */
    private boolean canPushData = false;

    /**
     * Frame callbacks take the read locks and setup or teardown takes the write locks, so a state
     * change waits for frames already being handled.
     */
    private ReentrantReadWriteLock mMuxerLock = new ReentrantReadWriteLock();
    private ReentrantReadWriteLock mSendLock = new ReentrantReadWriteLock();



    /**
     * Used only for permission checks; when null, those checks are skipped.
     */
    private Context mContext;

    /*********
     *
     * @param view     必须的参数，显示视频流
     * @param context  外部context，主要用于检查权限
     */
    public EZVideoTalk(CameraLivingView view,Context context){
        mContext = context;
        // The view is required because every frame, format and camera event comes from it.
        if (view == null) {
            throw new RuntimeException("CameraLivingView can not be null......");
        }
        mView = view;
        // Each frame callback first pushes to the native session under the mSendLock read lock,
        // then writes to the muxer under the mMuxerLock read lock, so either path can be stopped
        // independently.
        EZMediaRecoder.OnCodecListener codecListener = new EZMediaRecoder.OnCodecListener(){

            @Override
            public void onAudioFrame(ByteBuffer buffer, MediaCodec.BufferInfo info) {

                //往流媒体里面发送AAC数据
                // 音频数据是audio_mux_element,需要在前面加ADTS头,ADTS定义参考其他资料
                try {
                    mSendLock.readLock().lock();
                    final int ADTSSize = 7;
                    // The 7-byte ADTS header goes in front of the raw AAC payload; with info.size
                    // 200 the packet is 207 bytes, header in bytes 0–6 and payload in 7–206.
                    final int outPacketSize = info.size + ADTSSize;

                    byte[] outData = new byte[outPacketSize];

                    //0-6字节，是adts头
                    buffer.position(info.offset);
                    buffer.limit(info.offset + info.size);
                    AudioEncoder.addADTStoPacket(outData, outPacketSize);
                    //7-end 是aac数据
                    buffer.get(outData, ADTSSize, info.size);

                    // Codec-config buffers and frames stamped before the session start are
                    // dropped, and nothing is sent until pushing is enabled.
                    if (canPushData && MediaCodec.BUFFER_FLAG_CODEC_CONFIG != info.flags && info.presentationTimeUs > mStartedTime) {
                        int pts = (int) ((info.presentationTimeUs - mStartedTime) / 1000);
                        // Audio is pushed directly on the encoder's callback thread, whereas video
                        // pushes are posted to mHandler.
                        NativeAPI.inputData(mNative, outData, 0, outPacketSize, MediaCodec.BUFFER_FLAG_CODEC_CONFIG, pts);
                    }
                }finally {
                    mSendLock.readLock().unlock();
                }

                try {
                    mMuxerLock.readLock().lock();
                    if (mVideoTrack != -1 && mAudioTrack != -1) {
                        // Position is reset because the get above advanced it past the payload.
                        buffer.position(info.offset);
                        buffer.limit(info.offset + info.size);

                        mMuxer.writeSampleData(mAudioTrack, buffer, info);
                    }
                }finally {
                    mMuxerLock.readLock().unlock();
                }
            }


            @Override
            public void onVideoFrame(ByteBuffer buffer, MediaCodec.BufferInfo info) {
                try {
                    mSendLock.readLock().lock();
                    // processVideoFrame copies the frame and posts any native push to mHandler, so
                    // the lock is held only for the copy and the post.
                    processVideoFrame(buffer, info);
                }finally {
                    mSendLock.readLock().unlock();
                }

                try {
                    mMuxerLock.readLock().lock();
                    if (mVideoTrack != -1 && mAudioTrack != -1) {
                        buffer.position(info.offset);
                        buffer.limit(info.offset + info.size);
                        mMuxer.writeSampleData(mVideoTrack, buffer, info);
                    }
                }finally {
                    mMuxerLock.readLock().unlock();
                }
            }


            @Override
            public void onAudioFormatChanged(MediaFormat format) {
                // Cached so startLocalVideoRecord can add the audio track later.
                mAudioMediaFormat = format;
            }


            @Override
            public void onVideoFormatChanged(MediaFormat format) {
                mVideoMediaFormat = format;
            }

            @Override
            public void onAudioPCM(byte [] data, int len) {
                // PCM and YUV callbacks only log under the read lock; nothing is sent from them.
                mSendLock.readLock().lock();
                LogUtil.i(TAG, "onAudioPCM len = " + len);
                mSendLock.readLock().unlock();
            }
            @Override
            public void onVideoYUV(byte[] data, int w, int h, int rotate, boolean isFlip) {
                mSendLock.readLock().lock();
                LogUtil.i(TAG, "onVideoYUV w = " + w + ",h = " + h + ",rotate = " + rotate + ",filp = " + isFlip);

                if (canPushData) {
                }
                mSendLock.readLock().unlock();
            }
        };

        mView.setOnCodecListener(codecListener);

        //need camera open
        mView.setCameraOpenListener(mCameraOpenListener);

        //task manager message queue
        mTaskManager = new TaskManager();
        // The handler is bound to the task manager's looper, so posted work runs on that thread
        // rather than the main thread.
        mHandler = new Handler(mTaskManager.getLooper());

        //Hardware encoder error code with callback
        EZMediaRecoder.setOnErrorListener(this);
    }


    /**
     * Forwards the code synchronously on the caller's thread while holding this object's monitor.
     */
    public synchronized void handleError(int errorCode) {
        if (mEZMessageCallBack != null) {
            mEZMessageCallBack.onResult(errorCode);
        }
    }

    /**
     * 开启视频通话
     * @return
     */
    public synchronized boolean start(final JNAApi.EZ_TALK_PARAM.ByReference param) {
        LogUtil.i(TAG, "start----EZ_TALK_PARAM is\n" + param.toJson());

        // Reasons in the 50001–59999 range are reduced by NPQ_OFFSET before the struct is copied
        // to native memory.
        if (param.m_iReason >= 50001 && param.m_iReason <= 59999) {
            param.m_iReason -= EZErrorCodeConstants.NPQ_OFFSET;
        }
        // Missing permissions are reported through onResult only; start continues regardless.
        checkVideoTalkPermissions();
        // write copies the Java-side fields, including the adjusted reason, into native memory
        // before ez_talk_create reads them.
        param.write();

        //需要先标记 canPushData 的状态
        try {
            // Pushing is disabled first so frames from an earlier session are not sent until the
            // new session reports START_INPUT_DATA.
            mSendLock.writeLock().lock();
            canPushData = false;
        }finally {
            mSendLock.writeLock().unlock();
        }

        mStartedTime = System.nanoTime() / 1000;


        // When native creation fails, false is returned before capture starts.
        mNative = JNAApi.sJNAApi.ez_talk_create(param, this);
        if (0 == mNative)
            return false;


        //wait for camera open!
        if (!mCameraOpen) {
            // Waits at most 1000 ms for onOpenSuccess; after a timeout capture is started anyway.
            synchronized (mWaitForCamera) {
                try {
                    mWaitForCamera.wait(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        long t = System.currentTimeMillis();
        startRecoding();
        t = System.currentTimeMillis() - t;
        LogUtil.i(TAG, "startRecoding = " + t);


        // The view's audio session id is handed to the native sound mode call and kept in
        // mAudioSessionId until stopNoLock resets it.
        mAudioSessionId = mView.getSessionId();
        JNAApi.sJNAApi.ez_talk_setSoundMode(mNative, 0, mAudioSessionId);
        LogUtil.i(TAG, "mAudioSessionId = " + mAudioSessionId);

        // 开始推流
        JNAApi.sJNAApi.ez_talk_start(mNative);

        // A surface given before start had no handle to attach to, so it is applied here.
        if (mSurface != null) {
            setDisplay(mSurface);
        }
        return true;
    }

    private void checkVideoTalkPermissions() {
        if (mContext == null)
            return;

        if (lackAnPermission(Manifest.permission.CAMERA)) {
            if (mEZMessageCallBack != null) {
                mEZMessageCallBack.onResult(EZErrorCodeConstants.VIDEO_CAPTURE_AUTHORIZE_FAILED);
            }
        }

        if (lackAnPermission(Manifest.permission.RECORD_AUDIO)) {
            if (mEZMessageCallBack != null) {
                mEZMessageCallBack.onResult(EZErrorCodeConstants.AUDIO_CAPTURE_AUTHORIZE_FAILED);
            }
        }
    }

    /**
     * Below API 23 permissions are granted at install time, so none is reported as missing.
     */
    private boolean lackAnPermission(String per) {
        if (Build.VERSION.SDK_INT < 23)
            return false;

        return mContext.checkSelfPermission(per) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Capture is stopped first, then the native session is stopped and destroyed; zeroing mNative
     * makes later handle checks skip native calls.
     */
    private void stopNoLock() {

        //stop SurfaceView
        mView.stop();

        if (mNative != 0) {
            //在释放SDK代码之前，把接收线程停掉：
            JNAApi.sJNAApi.ez_talk_stop(mNative);
            JNAApi.sJNAApi.ez_talk_destroy(mNative);
            mNative = 0;
        }
        mAudioSessionId = -1;
    }

    /**
     * Pushing is disabled under the write lock before teardown, so no frame callback pushes
     * against a handle being destroyed.
     */
    public synchronized void stop() {
        try {
            mSendLock.writeLock().lock();
            canPushData = false;
        } finally {
            mSendLock.writeLock().unlock();
        }
        stopNoLock();
    }

    private Surface mSurface = null;

    /**
     * Not synchronized; the surface is stored so start can apply it once a handle exists.
     */
    public void setDisplay(Surface surface) {
        mSurface = surface;
        if (mNative != 0) {
            NativeAPI.setDisplay(mNative, surface);
        }
    }

    public void refreshWindow() {
        if (mNative != 0) {
            JNAApi.sJNAApi.ez_talk_refreshWindow(mNative);
        }
    }


    /**
     * Forwards capture or encoder errors from EZMediaRecoder to the app on the reporting thread.
     */
    public void onError(int error) {
        if (mEZMessageCallBack != null) {
            mEZMessageCallBack.onResult(error);
        }
    }

    /**
     * 监控native回调函数
     *
     * @param nMsgType 消息类型
     * @param nMsgCode 消息码
     * @param pMsgData 附加信息
     * @param pUser
     * @return 返回0表示接收此消息成功。
     */
    @Override
    public int onMsg(int nMsgType, final int nMsgCode, final Pointer pMsgData, final int nMsgLen, long pUser) {

        // The checks before the switch run synchronously on the native callback thread and return
        // early, unlike the switch cases that post to mHandler.
        if (nMsgType == EZMessageType.VIDEO_TALK_EVENT_TYPE_LOG
                && nMsgCode == EZEventCodeConstants.VIDEO_TALK_EVENT_CODE.VIDEO_TALK_EVENT_CODE_BAV_LOG) {
            String rcvLog = pMsgData.getString(0);
            if (rcvLog != null && mEZLogCallback != null) {
                mEZLogCallback.onRcvLog(EZLogCallback.LOG_TYPE_NPQClient, rcvLog);
            }
            return 0;
        }

        if (nMsgType == EZMessageType.BAV_CLIENT_EVENT_NOTIFY
                && nMsgCode == EZEventCodeConstants.BAV_CLIENT_EVENT_CLIENT_TRANSFER) {
            if (mEZMessageCallBack != null) {

                // Pass-through messages are read as strings from native memory and handed to
                // onRcvLucidMsg.
                String msg = pMsgData.getString(0);
                LogUtil.i(TAG, "onMsg----收到透传消息：" + msg);
                mEZMessageCallBack.onRcvLucidMsg(msg);
            }
            return 0;
        }

        if (nMsgType == EZMessageType.VIDEO_TALK_EVENT_NOTIFY
                && nMsgCode == EZEventCodeConstants.VIDEO_TALK_EVENT_CODE.VIDEO_TALK_EVENT_STREAMDELAY) {
            if (mEZMessageCallBack != null) {
                // For stream-delay events the length argument carries the delay in milliseconds,
                // passed straight to onBadNet.
                mEZMessageCallBack.onBadNet(nMsgLen);
                LogUtil.w(TAG, "onMsg----onBadNet " + nMsgLen + "ms");
            }
            return 0;
        }

        if (nMsgType == EZMessageType.VIDEO_TALK_EVENT_NOTIFY
                && nMsgCode == EZEventCodeConstants.VIDEO_TALK_EVENT_CODE.VIDEO_TALK_EVENT_STREAM_DELAY_STATISTICS) {
            if (mEZMessageCallBack != null && pMsgData != null) {

                // Delay statistics arrive as text and are parsed into a double before reaching
                // onBadNetStatistics.
                String delayRateStr = pMsgData.getString(0);
                if (delayRateStr != null) {
                    double delayRate = Double.parseDouble(delayRateStr);
                    mEZMessageCallBack.onBadNetStatistics(delayRate);
                    LogUtil.w(TAG, "onMsg----onBadNetStatistics " + delayRate);
                }
            }

            return 0;
        }

        // Remaining events are dispatched on the code alone; the message type is not checked here.
        switch (nMsgCode) {
            case EZEventCodeConstants.BAV_CLIENT_EVENT_START_INPUT_DATA:
                LogUtil.i(TAG, "开始推流");

                // Pushing is enabled on the handler thread, then a sync frame is requested so the
                // first pushed video frame is a key frame carrying SPS/PPS.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mSendLock.writeLock().lock();
                            canPushData = true;
                        }finally {
                            mSendLock.writeLock().unlock();
                        }

                        // 请求I帧
                        mView.requestSyncFrame();
                        mView.forceDraw();
                    }
                });
                break;
            case EZEventCodeConstants.BAV_CLIENT_EVENT_CMD:
                // The command struct is read into Java fields now, so the posted task works from
                // the copied values.
                final JNAApi.SBavCmd cmd = new JNAApi.SBavCmd(pMsgData);
                cmd.read();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Encode commands retune the encoder's bitrate; force-I-frame commands
                        // request a sync frame; other command types are ignored.
                        if (cmd.m_enInfoType == EZEventCodeConstants.BAV_CMD_TYPE.BAV_CMD_ENCODE) {
                            //调整编码器参数
                            mView.setVideoBps(cmd.m_struEncode.m_iMaxBitRate);

                            LogUtil.i(TAG, "调整编码器参数 m_iMaxBitRate = " + cmd.m_struEncode.m_iMaxBitRate);

                        } else if (cmd.m_enInfoType == EZEventCodeConstants.BAV_CMD_TYPE.BAV_CMD_FORCE_I_FRAME) {
                            //强制I帧
                            LogUtil.i(TAG, "强制I帧");
                            mView.requestSyncFrame();
                        }
                    }
                });


                break;
            //创建房间
            case EZEventCodeConstants.BAV_CLIENT_EVENT_CREATE_ROOM_OK:
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mEZMessageCallBack != null) {
                            // The room id is fetched from the native status on the handler thread
                            // when the task runs.
                            int roomId = JNAApi.sJNAApi.ez_talk_getStatusParam(mNative).iRoomId;
                            mEZMessageCallBack.onRoomCreated(roomId);
                            LogUtil.i(TAG, "onMsg----创建房间成功, 获取到的RoomId是" + roomId);
                        }
                    }
                });

                break;
            //有人加入了视频通话
            case EZEventCodeConstants.BAV_CLIENT_EVENT_CLIENT_JOIN_ROOM:

                LogUtil.i(TAG, "onMsg----有客户端加入房间");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mEZMessageCallBack != null) {
                            int roomId = JNAApi.sJNAApi.ez_talk_getStatusParam(mNative).iRoomId;
                            mEZMessageCallBack.onJoinRoom(roomId);
                        }
                    }
                });

                break;

            //有人退出了视频通话
            case EZEventCodeConstants.BAV_CLIENT_EVENT_CLIENT_QUIT_ROOM:

                LogUtil.i(TAG, "onMsg----有客户端退出房间");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mEZMessageCallBack != null) {
                            int roomId = JNAApi.sJNAApi.ez_talk_getStatusParam(mNative).iRoomId;
                            mEZMessageCallBack.onQuitRoom(roomId);
                        }
                    }
                });

                break;

            // 解码后-视频分辨率
            case EZEventCodeConstants.VIDEO_TALK_EVENT_CODE.VIDEO_TALK_EVENT_DISPLAY:
                LogUtil.i(TAG, "onMsg----首帧显示");

                // The size struct is read immediately and its values are applied to the fields
                // later on the handler thread.
                final JNAApi.VIDEO_TALK_VIDEO_SIZE videoInfo = new JNAApi.VIDEO_TALK_VIDEO_SIZE(pMsgData);
                videoInfo.read();

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mVideoWidthRemote = videoInfo.width;
                        mVideoHeightRemote = videoInfo.height;

                        if (mEZMessageCallBack != null) {
                            mEZMessageCallBack.onFirstFrameDisplayed(mVideoWidthRemote, mVideoHeightRemote);
                        }

                        LogUtil.i(TAG, "首帧显示:width = " + mVideoWidthRemote + ",height = " + mVideoHeightRemote);
                    }
                });

                break;

            ///////////////////////////////////////////////////////////////////////////
            //////////////////////下面是普通错误时控制调用////////////////////////////////////
            ///////////////////////////////////////////////////////////////////////////
            //对端拒绝加入房间
            case EZErrorCodeConstants.BAV_CLIENT_EVENT_REFUSE_JOIN_ROOM:
                LogUtil.i(TAG, "onMsg----拒绝加入房间");

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mEZMessageCallBack != null) {
                            mEZMessageCallBack.onOtherRefused();
                        }
                    }
                });

                break;

            ///对端断开连接
            case EZErrorCodeConstants.BAV_CLIENT_EVENT_OTHER_DISCONNECT:
                LogUtil.i(TAG, "onMsg----对端断开连接");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mEZMessageCallBack != null) {
                            mEZMessageCallBack.onOtherHangedUp();
                        }

                        // After the app is told of the hang-up, the session is stopped on the
                        // handler thread.
                        stop();
                    }
                });
                break;
            //房间号无效
            case EZErrorCodeConstants.BAV_CLIENT_EVENT_ROOM_INVALID:
                LogUtil.i(TAG, "onMsg----房间号无效");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Here the session is stopped before the app hears the event code.
                        stop();
                        sendEventCodeToApp(nMsgCode);
                    }
                });
                break;
            case EZErrorCodeConstants.BAV_CLIENT_EVENT_NO_ONE_ANSWERED:
                LogUtil.i(TAG, "onMsg----无人接听");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mEZMessageCallBack != null) {
                            mEZMessageCallBack.onOtherNoneAnswered();
                        }
                    }
                });
                break;
            default:
                // Codes not filtered are logged and forwarded to onResult.
                if (!filteredBySDK(nMsgType, nMsgCode)) {
                    LogUtil.i(TAG, "onMsg----msg type is: " + nMsgType + ", msg code is " + nMsgCode);
                    sendEventCodeToApp(nMsgCode);
                }
                break;
        }
        return 0;
    }

    /**
     * Returns true for events handled silently. With type BAV_CLIENT_EVENT_NOTIFY only codes 7 and
     * 8 are filtered, so code 9 returns false and is forwarded. Any other type filters only the
     * stream-header code and the three listed codes.
     */
    private boolean filteredBySDK(int msgType, int msgCode){
        boolean isNeedFilter =true;
        if (msgType == EZMessageType.BAV_CLIENT_EVENT_NOTIFY) {
            switch (msgCode) {
                case 7:
                case 8:
                    break;
                default:
                    isNeedFilter = false;
                    break;
            }
        } else {
            switch (msgCode) {
                case EZEventCodeConstants.VIDEO_TALK_EVENT_CODE.VIDEO_TALK_EVENT_HEADER_COME:
                    //流头达到
                    LogUtil.i(TAG, "流头达到");
                    break;
                case 50001:
                case 50032:
                case 60032:
                    break;

                default:
                    isNeedFilter = false;
                    break;
            }
        }
        return isNeedFilter;
    }


    /**
     * Nothing is posted when no callback is set; the posted task calls the callback it reads at
     * run time.
     */
    private void sendEventCodeToApp(final int eventCode) {
        if (mEZMessageCallBack == null)
            return;

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mEZMessageCallBack.onResult(eventCode);
            }
        });
    }

    /**
     * 开始推流
     */
    public synchronized void startRecoding() {
        // Starts capture and encoding through the view; frames reach the native side only once
        // pushing is enabled.
        startRecodingNoLock();
    }

    private void startRecodingNoLock() {
        mView.start();
    }

    /**
     * 停止推流，但是不释放捕获和编码
     */
    public synchronized void stopRecoding() {
        stopRecodingNoLock();
    }

    /**
     * Tracks are reset under the write lock, so frame callbacks already waiting on the read lock
     * see -1 and skip the muxer. A failing muxer stop is caught after the muxer is released, so
     * the view is still stopped.
     */
    private synchronized void stopRecodingNoLock() {
        try {
            mMuxerLock.writeLock().lock();
            if (mMuxer != null) {
                try {
                    mMuxer.stop();
                } finally {
                    mMuxer.release();
                    mMuxer = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mAudioTrack = -1;
            mVideoTrack = -1;
            mMuxerLock.writeLock().unlock();
        }

        // The view is stopped after the muxer lock is released.
        mView.stop();
    }



    /**
     * 切换摄像头
     */
    public synchronized void switchCamera() {
        // Holds the monitor so switching does not overlap start, stop or recording changes.
        mView.switchCamera();
    }

    /**
     * 判断扬声器是否打开
     */
    public boolean isSpeakerOn() {
        // Both speaker methods delegate to the capture view.
        return mView.isSpeakerphoneOn();
    }

    /**
     * 开启扬声器
     * @param on
     */
    public void setSpeakerOn(boolean on) {
        mView.setSpeakerphoneOn(on);
    }

    /**
     * 主播静音
     * @param isMute
     */
    public void mute(boolean isMute){
        // Mutes through the native session identified by the current handle.
        JNAApi.sJNAApi.ez_talk_mute(mNative,isMute);
    }

    /**
     * 是否已经开始采集
     * @return
     */
    public boolean isStarted() {
        // Reflects the capture view's state; the recording start methods depend on it.
        return mView.isStarted();
    }

    /**
     * 推送切入后台
     */
    private void pause() {
        // Pause and resume affect only capture in the view and leave the native session untouched.
        mView.pause();
    }

    /**
     * 推流切回前台
     */
    private void resume() {
        mView.resume();
    }

    /**
     * The muxer is finalized first so no sample is written to a released muxer, then the native
     * session and view are freed, and the looper is quit last.
     */
    public synchronized void release() {
        stopRecodingNoLock();
        stopNoLock();

        mView.release();
        mTaskManager.quit();
    }

    /**
     * 设置视频编码器配置
     * @param videoConfiguration
     */
    public void setVideoConfiguration(VideoConfiguration videoConfiguration) {
        mView.setVideoConfiguration(videoConfiguration);
    }

    /**
     * 设置相机信息配置
     * @param cameraConfiguration
     */
    public void setCameraConfiguration(CameraConfiguration cameraConfiguration) {
        mView.setCameraConfiguration(cameraConfiguration);
    }

    /**
     * 设置水印信息
     * @param watermark
     */
    public void setWatermark(Watermark watermark) {
        mView.setWatermark(watermark);
    }

    /**
     * 设置日志开关
     * @param enable
     */
    public void setLogPrintEnable(boolean enable) {
        // One switch controls both Java-side logging and native log printing.
        LogUtil.setLogPrintEnable(enable);
        JNAApi.sJNAApi.ez_talk_setLogPrintEnable(enable);
    }

    public void setLogCallBack(EZLogCallback callBack) {
        mEZLogCallback = callBack;

        // The wrapper reads mEZLogCallback at each log, so it forwards to whichever callback is
        // set when a log line is produced.
        LogUtil.setLogCallback(new LogUtil.LogCallback() {
            @Override
            public void onRcvLog(String log) {
                if (mEZLogCallback != null) {
                    mEZLogCallback.onRcvLog(EZLogCallback.LOG_TYPE_SDK, log);
                }
            }
        });
    }


    /**
     * 调试使用
     *
     * @param data
     * @param offset
     * @param info
     * @return
     */
    boolean isKeyFrame(byte[] data, int offset, MediaCodec.BufferInfo info) {
        // Flags are compared by equality, so a buffer with extra flag bits falls through to the
        // byte checks. After a 4-byte start code, NAL type 5 (IDR) in the low five bits counts as
        // a key frame, e.g. 00 00 00 01 65 gives 0x65 & 0x1f = 5.
        if (info.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME) {
            return true;
        }
        if (data[offset] == 0x00
                && data[offset + 1] == 0x00
                && data[offset + 2] == 0x00
                && data[offset + 3] == 0x01
                && (data[offset + 4] & 0x1f) == 0x5) {
            return true;
        }
        if (data[offset] == 0x00
                && data[offset + 1] == 0x00
                && data[offset + 2] == 0x00
                && (data[offset + 3] & 0x1f) == 0x5) {
            return true;
        }
        return false;
    }
/*********************************************************************************************************************************************************************
 * 下面是H264 数据解析相关的参数和变量
 **********************************************************************************************************************************************************************/
    private byte[] mSPSPPS;

    //processed h264 frame
    private void processVideoFrame(ByteBuffer buffer, MediaCodec.BufferInfo info) {

        // Empty buffers are ignored.
        final int len = info.size;
        if (len <= 0)
            return;


        // The pts is computed before posting, so delay in the handler queue does not shift it.
        final int pts = (int) ((info.presentationTimeUs - mStartedTime) / 1000);
        // The payload is copied so the posted task does not read from the encoder's buffer.
        final byte[] data = new byte[len];
        buffer.position(info.offset);
        buffer.limit(info.offset + info.size);
        buffer.get(data, 0, info.size);


        // Flags are compared by equality: a config buffer replaces the stored SPS/PPS, and a key
        // frame is sent with SPS/PPS prepended.
        if (info.flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
            mSPSPPS = data;
        } else if (info.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME) {
            //拼接SPS/PPS
            if (canPushData) {

                final byte[] fullData = new byte[mSPSPPS.length + data.length];
                System.arraycopy(mSPSPPS, 0, fullData, 0, mSPSPPS.length);
                System.arraycopy(data, 0, fullData, mSPSPPS.length, data.length);

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        NativeAPI.inputData(mNative, fullData, 0, fullData.length, MediaCodec.BUFFER_FLAG_KEY_FRAME, pts);
                    }
                });
            }
        } else {
            if (canPushData) {
                byte type = 0;
                // For other frames the first non-SEI NAL is found. If it is an IDR and SPS/PPS is
                // known, bytes before it are dropped and SPS/PPS prepended. E.g. a 20-byte SEI
                // then IDR gives index 20 and a buffer of sps.length + len - 20.
                int index = findNextNalPos(data, 0);
                if (index >= 0)
                    type = (byte) (data[index + 4] & 0x1F);
                if (type == 5 && mSPSPPS!=null) {

                    final byte[] fullData = new byte[mSPSPPS.length + data.length - index];
                    System.arraycopy(mSPSPPS, 0, fullData, 0, mSPSPPS.length);
                    System.arraycopy(data, index, fullData, mSPSPPS.length, data.length -index);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            NativeAPI.inputData(mNative, fullData, 0, fullData.length, MediaCodec.BUFFER_FLAG_KEY_FRAME, pts);
                        }
                    });
                } else {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Frames without a leading IDR are sent unchanged.
                            NativeAPI.inputData(mNative, data, 0, data.length, 1, pts);
                        }
                    });
                }
            }
        }
    }

    /**
     * Scans for a 4-byte start code 00 00 00 01 from pos, skipping start codes whose NAL type is 6
     * (SEI). It returns the offset of the start code, not the NAL header, or -1 when none is
     * found.
     */
    private int findNextNalPos(byte[] buf, int pos) {
        int i = pos;
        // the NAL header byte at i + 4 must lie inside the buffer
        while(i < buf.length - 4) {
            if (buf[i] == 0 && buf[i + 1] == 0 && buf[i + 2] == 0 && buf[i + 3] == 1) {
                if ((buf[i + 4] & 0x1F) != 0x6)
                    return i;
            }
            i++;
        }
        return -1;
    }


    /**
     * Hands the app's camera listener to the view.
     */
    public void setCameraOpenListener(CameraListener cameraOpenListener) {
        mView.setCameraOpenListener(cameraOpenListener);
    }

    /**
     * Set by onOpenSuccess; start waits on mWaitForCamera only while this is false.
     */
    volatile boolean mCameraOpen = false;
    Object mWaitForCamera = new Object();
    CameraListener mCameraOpenListener = new CameraListener() {
        @Override
        public void onOpenSuccess() {
            // The flag is set before waiters are woken, so start sees it both after waking and
            // when it checks before waiting.
            mCameraOpen = true;
            synchronized (mWaitForCamera) {
                mWaitForCamera.notify();
            }
            LogUtil.i("haha", "camera onOpenSuccess");
        }

        @Override
        public void onOpenFail(int ret) {
            LogUtil.i("haha", "camera onOpenFail ret = " + ret);
        }

        @Override
        public void onCameraChange() {
            LogUtil.i("haha", "camera onCameraChange");
        }
    };

    /**
     * 截图到sd卡，如果这个路径不存在，SDK内部会创建
     * @param fileNameWithPath 存储路径，注意包含文件名，如mnt/sdcard/record.jpg
     * @return 截图是否成功
     */
    public synchronized boolean localScreenshot(String fileNameWithPath) {
        File file = new File(fileNameWithPath);
        File path = file.getParentFile();
        // A bare file name has no parent, so there is no folder to create.
        if (path != null && !path.exists()) {
            boolean bCreateResult = path.mkdirs();
            if (!bCreateResult) {
                return false;
            }
        }



        FileOutputStream out;
        // The current frame is captured from the view and written as JPEG at full quality.
        Bitmap bitmap = mView.capturePicture();
        //100是，保存时候的参数图像质量，范围是0-100
        int picQuality = 100;
        try {
            out = new FileOutputStream(file);
            // Any failure opening or writing the file returns false.
            bitmap.compress(Bitmap.CompressFormat.JPEG,picQuality, out);
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public synchronized boolean startLocalVideoRecord(String fileNameWithPath) {
        File file = new File(fileNameWithPath);
        File path = file.getParentFile();
        if (path != null && !path.exists()) {
            boolean bCreateResult = path.mkdirs();
            if (!bCreateResult) {
                return false;
            }
        }

        // When capture has not started, no muxer is created and true is still returned.
        if (isStarted()) {
            try {
                mMuxerLock.writeLock().lock();
                LogUtil.e(TAG, fileNameWithPath);
                // The muxer is built under the write lock, so frame callbacks cannot write to it
                // until tracks are added and it is started.
                mMuxer = new MediaMuxer(fileNameWithPath,
                        MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

                if (mAudioMediaFormat != null) {
                    mAudioTrack = mMuxer.addTrack(mAudioMediaFormat);
                }
                if (mVideoMediaFormat != null) {
                    mVideoTrack = mMuxer.addTrack(mVideoMediaFormat);
                }

                // When neither encoder has reported a format there is nothing to mux, so the muxer
                // is released and recording fails.
                if (mAudioTrack == -1 && mVideoTrack == -1) {
                    mMuxer.release();
                    mMuxer = null;
                    return false;
                }
                // A sync frame is requested once the muxer runs, so the first muxed video sample
                // is a key frame.
                mMuxer.start();
                //设置强制I帧
                mView.requestSyncFrame();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }finally {
                mMuxerLock.writeLock().unlock();
            }
        }
        return true;
    }

    /*********
     *
     * @return
     *
     * Local recording is automatically stopped after release!
     */
    public synchronized boolean stopLocalVideoRecord() {
        // Same teardown as stopRecodingNoLock, but a failing stop returns false and capture keeps
        // running.
        try {
            mMuxerLock.writeLock().lock();
            if (mMuxer != null) {
                try {
                    mMuxer.stop();
                } finally {
                    mMuxer.release();
                    mMuxer = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Tracks reset to -1 in all cases, so frame callbacks stop writing even if stop
            // failed.
            mAudioTrack = -1;
            mVideoTrack = -1;
            mMuxerLock.writeLock().unlock();
        }
        return true;
    }

    /**
     * Folder handling matches local recording; the native side records the remote stream to the
     * path.
     */
    public synchronized boolean startRemoteVideoRecord(String fileNameWithPath) {
        File file = new File(fileNameWithPath);
        File path = file.getParentFile();
        if (path != null && !path.exists()) {
            boolean bCreateResult = path.mkdirs();
            if (!bCreateResult) {
                return false;
            }
        }

        // When capture has not started, true is returned without asking the native side.
        if (isStarted()) {
            return JNAApi.sJNAApi.ez_talk_startRecordingRemote(mNative, fileNameWithPath);
        }
        return true;
    }

    public synchronized boolean stopRemoteVideoRecord() {
        // Delegates to the native session for the current handle.
        return JNAApi.sJNAApi.ez_talk_stopRecordingRemote(mNative);
    }

    public void setOnTalkStatusChangeListener(EZMessageCallBack mEZMessageCallBack) {
        // Sets the callback that receives results, room events and network warnings from onMsg and
        // the error paths.
        this.mEZMessageCallBack = mEZMessageCallBack;
    }

    static {
        // Runs once when the class loads: logs the version text and forces NativeAPI's class
        // initialization.
        Log.w(TAG, "**************** SDK VERSION INFO **************** \n" + getSdkVersionInfo());

        try {
            Class.forName("com.oblatix.videotalk.NativeAPI");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }


    /**
     * 设置是否使用硬解解码
     * @param isHard true-使用硬解，false-软解
     */
    public void setHardDecodForPlayer(boolean isHard){
        // The choice is passed to the native session for the current handle.
        JNAApi.sJNAApi.ez_talk_setHardDecodForPlayer(mNative,isHard);
    }


    /**
     * Returns two fixed version strings joined by a newline, for logging at class load.
     */
    public static String getSdkVersionInfo() {
        String mediarecoderVerInfo = "ver1.0.20191021_1450";
        String videoTalkVerInfo = "ver1.0.20190506_1550";
        return ("mediarecoder: " + mediarecoderVerInfo + "\n" + "videoTalk: " + videoTalkVerInfo);
    }
}
