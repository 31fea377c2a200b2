/*
 * Callbacks that CameraLivingView makes when a camera opens, fails to open, or switches facing.
 */
package com.oblatix.mediarecoder.camera;

public interface CameraListener {
    void onOpenSuccess();

    /**
     * @param error CaptureAndEncodeErrorConstants.CAMERA_OPEN_FAILED
     */
    void onOpenFail(int error);

    /**
     * 切换摄像头完成
     */
    void onCameraChange();
}
