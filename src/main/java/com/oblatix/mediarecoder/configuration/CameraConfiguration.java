package com.oblatix.mediarecoder.configuration;

/**
 * Which camera to open, taken at the next camera open.
 */
public class CameraConfiguration {
    /**
     * android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK or CAMERA_FACING_FRONT
     */
    public final int facing;

    public CameraConfiguration(int facing) {
        this.facing = facing;
    }
}
