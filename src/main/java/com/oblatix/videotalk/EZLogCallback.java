package com.oblatix.videotalk;

/**
 * 回调日志信息
 */
public interface EZLogCallback {
    public final static int LOG_TYPE_SDK = 0;
    /**
     * 内部LOG LOG日志分为 VideoRoom 日志和 NPQos 日志
     **/
    public final static int LOG_TYPE_NPQClient = 1;

    /**
     * type is LOG_TYPE_SDK or LOG_TYPE_NPQClient.
     */
    void onRcvLog(int type, String msg);
}
