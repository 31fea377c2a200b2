/*
 * Defines package-private event and command numbers: states and room events numbered 0 to 6, talk
 * events counted up from 1000 with a separate log code of 3001, and two command kinds.
 */
package com.oblatix.videotalk;

public class EZEventCodeConstants {
    /**
     * 空闲状态
     */
    static final int BAV_CLIENT_EVENT_IDLE = 0;

    /**
     * 视频双向开始输入数据
     */
    static final int BAV_CLIENT_EVENT_START_INPUT_DATA = 1;

    /**
     * 提供外部命令接口
     */
    static final int BAV_CLIENT_EVENT_CMD = 2;

    /**
     * 房间创建成功
     */
    static final int BAV_CLIENT_EVENT_CREATE_ROOM_OK = 3;

    /**
     * 客户端加入房间
     */
    static final int BAV_CLIENT_EVENT_CLIENT_JOIN_ROOM = 4;

    /**
     * 客户端退出房间
     */
    static final int BAV_CLIENT_EVENT_CLIENT_QUIT_ROOM = 5;

    /**
     * 网络质量传输
     */
    static final int BAV_CLIENT_EVENT_CLIENT_TRANSFER = 6;


    /**
     * Each talk event is the base plus a step, so HEADER_COME is 1001 and STREAM_DELAY_STATISTICS
     * is 1005; the log code 3001 lies outside that run.
     */
    static final class VIDEO_TALK_EVENT_CODE {

        static final int VIDEO_TALK_EVENT_BASE = 1000;

        static final int VIDEO_TALK_EVENT_HEADER_COME = VIDEO_TALK_EVENT_BASE + 1;

        static final int VIDEO_TALK_EVENT_DATA_COME = VIDEO_TALK_EVENT_BASE + 2;

        static final int VIDEO_TALK_EVENT_DISPLAY = VIDEO_TALK_EVENT_BASE + 3;

        static final int VIDEO_TALK_EVENT_STREAMDELAY = VIDEO_TALK_EVENT_BASE + 4;

        static final int VIDEO_TALK_EVENT_STREAM_DELAY_STATISTICS = VIDEO_TALK_EVENT_BASE + 5;

        static final int VIDEO_TALK_EVENT_CODE_BAV_LOG = 3001;

    }

    /**
     * The values 0 and 1 are the ones the m_enInfoType field of JNAApi.SBavCmd is documented to
     * hold.
     */
    static final class BAV_CMD_TYPE {


        /**
         * 视频双向命令,码率设置命令，数据为SBavEcodeParam结构体的地址
         */
        static final int BAV_CMD_ENCODE = 0;


        /**
         * 视频双向命令,强制I帧命令，数据为NULL
         */
        static final int BAV_CMD_FORCE_I_FRAME = 1;

    }


}
