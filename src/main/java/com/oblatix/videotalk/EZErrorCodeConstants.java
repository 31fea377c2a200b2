/*
 * Holds integer result codes in separate bands: audio capture around 10000, video capture around
 * 20000, and codes reported by the native call client shifted by a base of 50000. Within that
 * base, connection and room failures take 50006 to 50023, reasons a call was turned down take
 * 50101 to 50106, and reasons a running call ended take 50201 to 50205. Because the class
 * implements CaptureAndEncodeErrorConstants, that interface's constants can also be reached
 * through this class name.
 */
package com.oblatix.videotalk;

import com.oblatix.mediarecoder.CaptureAndEncodeErrorConstants;

public class EZErrorCodeConstants implements CaptureAndEncodeErrorConstants {
    /**
     * 开始采集声音
     */
    public static final int AUDIO_CAPTURE = 10000;

    /**
     * 声音采集不成功或者结束
     */
    public static final int AUDIO_CAPTURE_AUTHORIZE_FAILED = 10152;
    /**
     * 开始采集视频
     */
    public static final int VIDEO_CAPTURE = 20000;

    /**
     * 视频采集不成功或者结束
     */
    public static final int VIDEO_CAPTURE_AUTHORIZE_FAILED = 20153;

    /**
     * NPQCLINET返回的错误码
     */
    static final int NPQ_OFFSET = 50000;

    /**
     * 连接服务器失败
     */
    public static final int BAV_CLIENT_EVENT_CONNECT_FAIL = NPQ_OFFSET + 6;

    /**
     * 连接关闭
     */
    public static final int BAV_CLIENT_EVENT_CONNECTION_CLOSE = NPQ_OFFSET + 7;

    /**
     * 心跳超时
     */
    public static final int BAV_CLIENT_EVENT_KEEPALIVE_TIMEOUT = NPQ_OFFSET + 8;


    /**
     * 被拒
     * 被叫已处于忙线状态或直播状态
     * 当天呼叫次数大于3次
     * 被叫设备不存在该呼叫
     */
    public static final int BAV_CLIENT_EVENT_REFUSE_JOIN_ROOM = NPQ_OFFSET + 9;

    /**
     * 对方断开
     */
    public static final int BAV_CLIENT_EVENT_OTHER_DISCONNECT = NPQ_OFFSET + 10;

    /**
     * 房间号非法
     */
    public static final int BAV_CLIENT_EVENT_ROOM_INVALID = NPQ_OFFSET + 11;

    /**
     * 超时无响应
     */
    public static final int BAV_CLIENT_EVENT_CMD_TIMEOUT = NPQ_OFFSET + 12;

    /**
     * UDP尝试超过阈值
     */
    public static final int BAV_CLIENT_EVENT_UDP_FAIL = NPQ_OFFSET + 13;

    /**
     * 连接P2P失败
     */
    public static final int BAV_CLIENT_EVENT_CONNECT_VTM_FAIL = NPQ_OFFSET + 14;

    /**
     * 联动无响应
     */
    public static final int BAV_CLIENT_EVENT_VTM_TIMEOUT = NPQ_OFFSET + 15;

    /**
     * 对端协议版本不兼容
     */
    public static final int BAV_CLIENT_EVENT_DEV_RSP_TIMEOUT = NPQ_OFFSET + 16;

    /**
     * 房间满
     */
    public static final int BAV_CLIENT_EVENT_ROOMID_FULL = NPQ_OFFSET + 17;

    /**
     * 鉴权失败
     */
    public static final int BAV_CLIENT_EVENT_AUTH_FAIL = NPQ_OFFSET + 18;

    /**
     * 房间已存在
     */
    public static final int BAV_CLIENT_EVENT_ROOM_IS_EXIST = NPQ_OFFSET + 19;

    /**
     * 设备离线
     */
    public static final int BAV_CLIENT_EVENT_DEV_OFFLINE = NPQ_OFFSET + 20;

    /**
     * 用户挂断
     */
    public static final int BAV_CLIENT_EVENT_USER_STOPS = NPQ_OFFSET + 21;

    /**
     * 设备挂断
     */
    public static final int BAV_CLIENT_EVENT_BAV_STOPS = NPQ_OFFSET + 22;

    /**
     * 被呼端未应答，呼叫超时
     */
    public static final int BAV_CLIENT_EVENT_NO_ONE_ANSWERED = NPQ_OFFSET + 23;


    /**
     * 通话停止原因
     */
    public static final int BAV_CLIENT_EVENT_STOP_REFUSE = NPQ_OFFSET + 101; // 拒绝
    /**
     * Refusal reasons are numbered from offset 101, so STOP_NOANSWER is 50000 + 102 = 50102; the
     * 100 range keeps them apart from the failures below 50100 and from the end reasons at 50200.
     */
    public static final int BAV_CLIENT_EVENT_STOP_NOANSWER = NPQ_OFFSET + 102; // 无人接听
    public static final int BAV_CLIENT_EVENT_STOP_CALLING = NPQ_OFFSET + 103; // 正在通话中
    public static final int BAV_CLIENT_EVENT_STOP_TEMPERATURE_HIGH = NPQ_OFFSET + 104; // 设备温度过高
    public static final int BAV_CLIENT_EVENT_STOP_OPEN_CAMERA_FAIL = NPQ_OFFSET + 105; // 采集视频失败
    public static final int BAV_CLIENT_EVENT_STOP_BVING = NPQ_OFFSET + 106; // 设备通话中

    /**
     * End-of-call reasons start at offset 201, giving 50201 for DISCONNECT through 50205 for
     * CALL_BREAK; a new reason needs the next unused offset in its band so that no two constants
     * share a value.
     */
    public static final int BAV_CLIENT_EVENT_STOP_DISCONNECT = NPQ_OFFSET + 201;    /* 对方断开 */
    public static final int BAV_CLIENT_EVENT_STOP_DISCONNECTINTG = NPQ_OFFSET + 202; /* 挂断 */
    public static final int BAV_CLIENT_EVENT_STOP_TEMPERATURE_HIGHING = NPQ_OFFSET + 203;  /* 温度过高，结束 */
    public static final int BAV_CLIENT_EVENT_STOP_ALARM_CLOCK_BREAK = NPQ_OFFSET + 204;    /* 闹钟到，结束 */
    public static final int BAV_CLIENT_EVENT_STOP_CALL_BREAK = NPQ_OFFSET + 205;       /* 电话呼入，结束 */

    /**
     * The private constructor prevents creating instances or subclasses outside this class, which
     * leaves only the static constants to use.
     */
    private EZErrorCodeConstants() {
    }

    /**
     * Player错误码
     */
    private static final int PLAYER_OFFSET = 60000;
}
