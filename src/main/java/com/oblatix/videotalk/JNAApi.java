/*
 * Binds Java to the native ezwatch talk library through JNA. The interface methods map by name
 * onto exported C functions, and the nested Structure classes mirror C structs field for field.
 * ez_talk_create takes a filled EZ_TALK_PARAM and a MsgCallback and returns a long handle. Every
 * other ez_talk_ method except ez_talk_setLogPrintEnable takes that handle as its first argument.
 * Native events arrive through MsgCallback.onMsg, and BAV_CLIENT_EVENT_TYPE lists the event codes.
 */
package com.oblatix.videotalk;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public interface JNAApi extends Library {
    /**
     * The library loads once, when the interface is first initialized. If ezwatch cannot be found,
     * that initialization fails and none of the methods below can be called.
     */
    JNAApi sJNAApi = Native.loadLibrary("ezwatch", JNAApi.class);

    /**
     * These lengths exclude the terminator, and each byte array in EZ_TALK_PARAM is one byte
     * longer. For example, STREAM_DEV_SERIAL_LEN 32 gives 33 bytes: 32 characters plus a zero
     * byte.
     */
    int STREAM_TOKEN_LEN = 512;
    int STREAM_DEV_SERIAL_LEN = 32;
    int CLIENT_STREAM_SVR_ADDR_LEN = 64;
    int CLIENT_STREAM_EXTENSION_LEN = 512;
    int FILE_PATH = 128;

    /**
     * Because the struct is passed ByReference, JNA writes its fields to native memory before the
     * call. The Java long carries the handle as a 64-bit native value.
     */
    long ez_talk_create(EZ_TALK_PARAM.ByReference param, MsgCallback callback);

    void ez_talk_destroy(long handle);

    int ez_talk_start(long handle);

    void ez_talk_stop(long handle);

    void ez_talk_setLogPrintEnable(boolean enable);

    /**
     * The struct comes back ByValue, so JNA copies iRoomId out of the returned value, and editing
     * the Java copy changes nothing on the native side.
     */
    EZ_TALK_STATUS_PARAM.ByValue ez_talk_getStatusParam(long handle);

    void ez_talk_setSoundMode(long handle, int mode, int volume);

    /**
     * JNA passes the String as a temporary zero-terminated native string that lives only for this
     * call. By default JNA maps a boolean to a 32-bit native int.
     */
    boolean ez_talk_startRecordingRemote(long handle, String szFileLocal);

    boolean ez_talk_stopRecordingRemote(long handle);

    void ez_talk_setDisplayRegion(long handle, int width, int height, int xOffset, int yOffset);

    void ez_talk_setHardDecodForPlayer(long handle, boolean bUseHardDecode);

    void ez_talk_mute(long handle, boolean bMute);

    void ez_talk_refreshWindow(long handle);


    /**
     * JNA holds no strong reference to a callback handed to native code. The caller must keep this
     * object reachable for as long as the handle can deliver messages, or native calls may reach a
     * collected object.
     */
    interface MsgCallback extends Callback {
        int onMsg(int msgType, int subType, Pointer pData, int len, long userData);
    }

    /**
     * Event codes are plain int constants running from 0 to 6.
     */
    class BAV_CLIENT_EVENT_TYPE {
        /**
         * 空闲状态
         */
        public static final int BAV_CLIENT_EVENT_IDLE = 0;

        /**
         * 视频双向开始输入数据
         */
        public static final int BAV_CLIENT_EVENT_START_INPUT_DATA = 1;

        /**
         * 连接服务器失败
         */
        public static final int BAV_CLIENT_EVENT_CONNECT_FAIL = 2;

        /**
         * 连接关闭
         */
        public static final int BAV_CLIENT_EVENT_CONNECTION_CLOSE = 3;

        /**
         * 心跳超时
         */
        public static final int BAV_CLIENT_EVENT_KEEPALIVE_TIMEOUT = 4;

        /**
         * 被拒
         * 被叫已处于忙线状态
         * 当天呼叫次数大于3次
         * 被叫设备不存在该呼叫
         */
        public static final int BAV_CLIENT_EVENT_REFUSE_JOIN_ROOM = 5;

        /**
         * 对方断开
         */
        public static final int BAV_CLIENT_EVENT_OTHER_DISCONNECT = 6;

    }


    class VIDEO_TALK_VIDEO_SIZE extends Structure {
        /**
         * This constructor wraps existing native memory at p instead of allocating new memory. The
         * fields stay unset until read() copies them from that memory.
         */
        public VIDEO_TALK_VIDEO_SIZE(Pointer p) {
            super(p);
        }

        /**
         * Names must match the public fields and follow the C struct order, because JNA lays
         * fields out in this order. A wrong order swaps width and height.
         */
        protected List<String> getFieldOrder() {
            return Arrays.asList(
                    "width", "height");
        }

        public int width;
        public int height;
    }

    class EZ_TALK_STATUS_PARAM extends Structure {
        protected List<String> getFieldOrder() {
            return Arrays.asList("iRoomId");
        }

        public int iRoomId;

        /**
         * ByReference passes a pointer to the struct, and ByValue passes or returns its contents.
         * Both are marker subclasses with no members of their own.
         */
        public static class ByReference extends EZ_TALK_STATUS_PARAM implements Structure.ByReference {

        }

        public static class ByValue extends EZ_TALK_STATUS_PARAM implements Structure.ByValue {

        }
    }

    /**
     * The layout is 13 ints (52 bytes) followed by six inline char arrays totalling
     * 33+33+513+65+513+129 = 1286 bytes. The Java array lengths fix the native sizes, so changing
     * a length constant changes the layout.
     */
    class EZ_TALK_PARAM extends Structure {
        public EZ_TALK_PARAM() {
            super();
        }

        protected List<String> getFieldOrder() {
            // The list must name every field in native order. JNA rejects a list that does not
            // match the declared public fields.
            return Arrays.asList(
                    "m_iCltRole", "m_szIsNpq", "m_iCltType", "m_iOtherCltType", "m_iAuthType",
                    "m_iStsPort", "m_iReason", "m_iRoomId", "m_iMaxBitrate", "m_iMinBitrate",
                    "m_iType", "m_iVideo", "m_iAudio",
                    "m_szSelfId","m_szOterId","m_szAuthToken","m_szStsAddr",
                    "m_szExtensionParas","m_szFilePath");
        }

        public int m_iCltRole;                                                    /* 客户端角色，主叫：1；被叫：2  */
        public int m_szIsNpq;                                                    /* 标志位，是否对接NPQos */
        public int m_iCltType;                                                    /* 客户端类型，手机：1；平板：2；pc：4 */
        public int m_iOtherCltType;                                                /* 对端类型，设备:1；手机：2；平板：3；pc：5 */
        public int m_iAuthType;                                                    /* 用户使用的EZToken类型, YCP_EZTOKEN:1、VISTOR_EZTOKEN:3 */
        public int m_iStsPort;                                                    /* sts端口号 */
        public int m_iReason;                                                    /* 拒绝原因 */
        public int m_iRoomId;                                                    /* 房间号 */
        public int m_iMaxBitrate;                                                /* 最大码率，音频下忽略此参数 */
        public int m_iMinBitrate;                                                /* 最小码率，音频下忽略此参数 */
        public int m_iType;                                                        /* 方向类型，SINGLE_WAY_IN:0; SINGLE_WAY_OUT:1; */
        public int m_iVideo;                                                    /* 上行分辨率，音频下忽略此参数 */
        public int m_iAudio;                                                    /* 是否打开音频 */

        /**
         * Text goes in as bytes and must end with a zero byte inside the array. A value that fills
         * all 33 bytes leaves no terminator.
         */
        public byte m_szSelfId[] = new byte[STREAM_DEV_SERIAL_LEN + 1];            /* 自身设备序列号 */
        public byte m_szOterId[] = new byte[STREAM_DEV_SERIAL_LEN + 1];            /* 对端设备序列号 */
        public byte m_szAuthToken[] = new byte[STREAM_TOKEN_LEN + 1];/* 鉴权串 */
        public byte m_szStsAddr[] = new byte[CLIENT_STREAM_SVR_ADDR_LEN + 1];    /* STS IP地址 */
        public byte m_szExtensionParas[] = new byte[CLIENT_STREAM_EXTENSION_LEN + 1];
        public byte m_szFilePath[] = new byte[FILE_PATH + 1];

        /**
         * Native.toString decodes each array up to its terminating zero byte.
         */
        public String toJson() {
            // Numeric fields are written bare, and each byte array is written as a quoted string.
            return "{\n" +
                    "\"m_iCltRole\": " + m_iCltRole + ",\n" +
                    "\"m_szIsNpq\": " + m_szIsNpq + ",\n" +
                    "\"m_iCltType\": " + m_iCltType + ",\n" +
                    "\"m_iOtherCltType\": " + m_iOtherCltType + ",\n" +
                    "\"m_iAuthType\": " + m_iAuthType + ",\n" +
                    "\"m_iStsPort\": " + m_iStsPort + ",\n" +
                    "\"m_iReason\": " + m_iReason + ",\n" +
                    "\"m_iRoomId\": " + m_iRoomId + ",\n" +
                    "\"m_iMaxBitrate\": " + m_iMaxBitrate + ",\n" +
                    "\"m_iMinBitrate\": " + m_iMinBitrate + ",\n" +
                    "\"m_iType\": " + m_iType + ",\n" +
                    "\"m_iVideo\": " + m_iVideo + ",\n" +
                    "\"m_iAudio\": " + m_iAudio + ",\n" +
                    "\"m_szSelfId\": \"" + Native.toString(m_szSelfId) + "\",\n" +
                    "\"m_szOterId\": \"" + Native.toString(m_szOterId) + "\",\n" +
                    "\"m_szAuthToken\": \"" + Native.toString(m_szAuthToken) + "\",\n" +
                    "\"m_szStsAddr\": \"" + Native.toString(m_szStsAddr) + "\",\n" +
                    "\"m_szExtensionParas\": \"" + Native.toString(m_szExtensionParas) + "\",\n" +
                    "\"m_szFilePath\": \"" + Native.toString(m_szFilePath) + "\"\n" +
                    "}";
        }

        public static class ByReference extends EZ_TALK_PARAM implements Structure.ByReference {

        }

        public static class ByValue extends EZ_TALK_PARAM implements Structure.ByValue {

        }
    }

    /**
     * m_struEncode is embedded inline, not as a pointer, so the struct occupies 4 + 4 + 256 = 264
     * bytes. After wrapping native memory with the Pointer constructor, call read() to fill the
     * nested fields as well.
     */
    class SBavCmd extends Structure {
        protected List<String> getFieldOrder() {
            return Arrays.asList(
                    "m_iVersion", "m_enInfoType", "m_struEncode");
        }

        public SBavCmd(Pointer p) {
            super(p);
        }

        public int m_iVersion;                         /* 长度 */
        public int m_enInfoType;                /* BAV_CMD_ENCODE or BAV_CMD_FORCE_I_FRAME */
        public SBavEcodeParam m_struEncode;        /* 编码参数 */
    }

    /**
     * Three ints plus the 244-byte m_szRes give 12 + 244 = 256 bytes, which is the size that
     * SBavCmd embeds.
     */
    class SBavEcodeParam extends Structure {
        protected List<String> getFieldOrder() {
            return Arrays.asList(
                    "m_iVersion", "m_iMaxBitRate", "m_iResolution", "m_szRes");
        }

        public int m_iVersion;      /* 长度 */

        public int m_iMaxBitRate;   /* 码率 */
        public int m_iResolution;   /* 分辨率 */
        public byte m_szRes[] = new byte[244];

    }

}
