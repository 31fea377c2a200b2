package com.oblatix.mediarecoder;

/**
 * Codes that capture and encoding report through EZMediaRecoder's error listener: audio from
 * 10000, video from 20000.
 */
public interface CaptureAndEncodeErrorConstants {
    /**
     * 麦克风打开或读取失败
     */
    int AUDIO_RECORD_FAILED = 10001;

    /**
     * AAC编码器失败
     */
    int AUDIO_ENCODER_FAILED = 10002;

    /**
     * 摄像头打开失败
     */
    int CAMERA_OPEN_FAILED = 20001;

    /**
     * H264编码器失败
     */
    int VIDEO_ENCODER_FAILED = 20002;
}
