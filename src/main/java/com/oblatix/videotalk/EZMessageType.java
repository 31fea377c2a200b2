/*
 * Lists message type numbers; BAV_CLIENT_EVENT_NOTIFY and VIDEO_TALK_EVENT_NOTIFY are both 0, so
 * the number alone cannot tell them apart.
 */
package com.oblatix.videotalk;

public class EZMessageType {
    private EZMessageType() {
    }

    /**
     * 创建并设置房间后的消息
     */
    public static final int BAV_CLIENT_EVENT_NOTIFY = 0;

    /**
     * 当收到BAV出错消息时
     */
    public static final int BAV_CLIENT_EVENT_ERROR = 1;

    /**
     * 视频通话日志消息
     */
    public static final int VIDEO_TALK_EVENT_TYPE_LOG = 2;

    /**
     * 创建并设置房间后的消息
     */
    public static final int VIDEO_TALK_EVENT_NOTIFY = 0;

}
