package com.oblatix.videotalk;

/**
 * Callbacks for one talk session. onBadNet gives a state (0 none, 1 stutter, 2 packet loss), while
 * onBadNetStatistics gives the loss rate itself.
 */
public interface EZMessageCallBack {
    /**
     * 创建房间回调
     *
     * @param roomId VideoTalkID
     */
    void onRoomCreated(int roomId);

    /**
     * 进入房间回调
     *
     * @param roomId VideoTalkID
     */
    void onJoinRoom(int roomId);

    /**
     * 退出房间回调
     *
     * @param roomId VideoTalkID
     */
    void onQuitRoom(int roomId);
    /**
     * 图像预览成功回调
     *
     * @param width  预览画面width
     * @param height 预览画面height
     */
    void onFirstFrameDisplayed(int width, int height);

    /**
     * 对方挂断回调
     */
    void onOtherHangedUp();

    /**
     * 对方拒绝回调
     */
    void onOtherRefused();

    /**
     * 对方无应答回调
     */
    void onOtherNoneAnswered();

    /**
     * 收到透传数据的回调
     *
     * @param data 数据
     */
    void onRcvLucidMsg(String data);


    /**
     * 网络状况差
     * 0  	无
     * 1		卡顿
     * 2		丢包
     *
     * @param badType 当前状态码
     */
    void onBadNet(int badType);

    /**
     * 丢包回调函数
     *
     * @param lossRate 当前丢包率
     */
    void onBadNetStatistics(double lossRate);

    /**
     * 通话错误/停止回调
     *
     * @param iErrorCode 状态码
     */
    void onResult(int iErrorCode);
}
