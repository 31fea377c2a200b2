/*
 * A SurfaceView that runs the camera for EZMediaRecoder. Creating the surface opens the camera
 * with its preview at the video size, every preview frame is passed on with the camera's
 * orientation and a front-facing flag, and destroying the surface or calling release closes the
 * camera. Encoding starts and stops separately through start and stop, so the camera can preview
 * without encoding, and frames reach the encoders only while both are on. The configurations are
 * read at the next camera open or start, and the latest frame is kept for forceDraw and
 * capturePicture.
 */
package com.oblatix.mediarecoder.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.oblatix.mediarecoder.CaptureAndEncodeErrorConstants;
import com.oblatix.mediarecoder.camera.CameraListener;
import com.oblatix.mediarecoder.configuration.CameraConfiguration;
import com.oblatix.mediarecoder.configuration.VideoConfiguration;
import com.oblatix.mediarecoder.controller.EZMediaRecoder;
import com.oblatix.mediarecoder.entity.Watermark;
import com.oblatix.mediarecoder.utils.LogUtil;

/**
 * Shows the camera preview and hands its NV21 frames, and the microphone, to EZMediaRecoder. The
 * camera opens when the surface is created and closes when it is destroyed or the view released.
 */
public class CameraLivingView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = "CameraLivingView";

    private final EZMediaRecoder mRecoder = new EZMediaRecoder();
    private final AudioManager mAudioManager;
    /**
     * Default: 640x480, 15 fps, 800 kbps, a key frame every 2 s.
     */
    private VideoConfiguration mVideoConfiguration = new VideoConfiguration(640, 480, 15, 800 * 1000, 2);
    private CameraConfiguration mCameraConfiguration =
            new CameraConfiguration(Camera.CameraInfo.CAMERA_FACING_BACK);
    private CameraListener mCameraListener;

    private Camera mCamera;
    /**
     * Filled during the search in openCamera; because the loop stops right after a match, it holds
     * the opened camera's info, which onPreviewFrame reads for rotation and flip.
     */
    private final Camera.CameraInfo mCameraInfo = new Camera.CameraInfo();
    /**
     * Volatile because onPreviewFrame, forceDraw and capturePicture read these outside the lock
     * that openCamera and closeCamera hold.
     */
    private volatile int mFrameWidth;
    private volatile int mFrameHeight;
    /**
     * The camera's own callback array, kept without a copy.
     */
    private volatile byte[] mLastFrame;

    public CameraLivingView(Context context) {
        this(context, null);
    }

    public CameraLivingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        closeCamera();
    }

    /**
     * Opens the first camera with the configured facing, its preview at the video size.
     */
    private synchronized void openCamera() {
        // Closes any open camera first, so switchCamera can call this to reopen; the lock is
        // reentrant.
        closeCamera();
        Camera camera = null;
        try {
            // With a back camera at id 0 and a front one at id 1, asking for the front camera
            // checks 0, then opens 1 and stops.
            for (int id = 0; id < Camera.getNumberOfCameras() && camera == null; id++) {
                Camera.getCameraInfo(id, mCameraInfo);
                if (mCameraInfo.facing == mCameraConfiguration.facing) {
                    camera = Camera.open(id);
                }
            }
            if (camera != null) {
                Camera.Parameters parameters = camera.getParameters();
                parameters.setPreviewFormat(ImageFormat.NV21);
                // The preview opens at the encoder's size so frames pass encodeVideo's size check;
                // if the camera rejects the parameters, the exception lands in the catch and
                // counts as an open failure.
                parameters.setPreviewSize(mVideoConfiguration.width, mVideoConfiguration.height);
                camera.setParameters(parameters);
                camera.setPreviewDisplay(getHolder());
                camera.setPreviewCallback(this);
                camera.startPreview();
                mFrameWidth = mVideoConfiguration.width;
                mFrameHeight = mVideoConfiguration.height;
                // Set last, so any failure above leaves mCamera null with the camera released.
                mCamera = camera;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "open camera failed: " + e);
            if (camera != null) {
                camera.release();
            }
        }
        if (mCamera != null) {
            if (mCameraListener != null) {
                mCameraListener.onOpenSuccess();
            }
            return;
        }
        // The camera listener hears first, then the static error listener; finding no camera with
        // the facing is also a failure.
        if (mCameraListener != null) {
            mCameraListener.onOpenFail(CaptureAndEncodeErrorConstants.CAMERA_OPEN_FAILED);
        }
        EZMediaRecoder.reportError(CaptureAndEncodeErrorConstants.CAMERA_OPEN_FAILED);
    }

    private synchronized void closeCamera() {
        if (mCamera != null) {
            // The callback is cleared before stopping, so no frame arrives for a released camera;
            // mLastFrame is cleared so forceDraw and capturePicture do not reuse the old camera's
            // frame.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
            mLastFrame = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        mLastFrame = data;
        // The rotation is the sensor's mounting angle, not adjusted for the display; the flip flag
        // is true for a front camera.
        mRecoder.onPreviewFrame(data, mFrameWidth, mFrameHeight, mCameraInfo.orientation,
                mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    /**
     * Encodes the latest preview frame again now, stamped with the present time.
     */
    public void forceDraw() {
        // Goes through encodeVideo, so it does nothing when encoding is not started, when paused,
        // or when the configured size has changed since the camera opened.
        byte[] frame = mLastFrame;
        if (frame != null) {
            mRecoder.encodeVideo(frame, mFrameWidth, mFrameHeight, System.nanoTime() / 1000);
        }
    }

    /**
     * The latest preview frame as a bitmap, null before the first.
     */
    public Bitmap capturePicture() {
        // Converts NV21 with integer BT.601, where each chroma pair serves a 2x2 block with V
        // before U. For Y 81, V 240, U 90: y = 298*65 = 19370, R = (19370+409*112+128)>>8 = 255, G
        // = (19370+3800-23296+128)>>8 = 0, and B = (19370-19608+128)>>8 = -1, clamped to 0, giving
        // pure red.
        byte[] frame = mLastFrame;
        if (frame == null) {
            return null;
        }
        int w = mFrameWidth;
        int h = mFrameHeight;
        int[] pixels = new int[w * h];
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                int y = 298 * ((frame[j * w + i] & 0xFF) - 16);
                int vu = w * h + (j / 2) * w + (i & ~1);
                int v = (frame[vu] & 0xFF) - 128;
                int u = (frame[vu + 1] & 0xFF) - 128;
                pixels[j * w + i] = Color.rgb(clamp((y + 409 * v + 128) >> 8),
                        clamp((y - 100 * u - 208 * v + 128) >> 8), clamp((y + 516 * u + 128) >> 8));
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int c) {
        return c < 0 ? 0 : Math.min(c, 255);
    }

    /**
     * Opens the camera of the other facing, if one is open, then reports onCameraChange.
     */
    public synchronized void switchCamera() {
        mCameraConfiguration = new CameraConfiguration(
                mCameraConfiguration.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                        ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT);
        if (mCamera != null) {
            openCamera();
            if (mCamera != null && mCameraListener != null) {
                mCameraListener.onCameraChange();
            }
        }
    }

    public void setOnCodecListener(EZMediaRecoder.OnCodecListener listener) {
        mRecoder.setOnCodecListener(listener);
    }

    public void setCameraOpenListener(CameraListener listener) {
        mCameraListener = listener;
    }

    /**
     * Starts encoding whether or not a camera is open; frames reach the encoders only while one
     * is.
     */
    public void start() {
        mRecoder.start(mVideoConfiguration);
    }

    public void stop() {
        mRecoder.stop();
    }

    public void pause() {
        mRecoder.pause();
    }

    public void resume() {
        mRecoder.resume();
    }

    /**
     * Both calls do nothing the second time, so release can be called again.
     */
    public void release() {
        mRecoder.stop();
        closeCamera();
    }

    public boolean isStarted() {
        return mRecoder.isStarted();
    }

    public int getSessionId() {
        return mRecoder.getSessionId();
    }

    public void requestSyncFrame() {
        mRecoder.requestSyncFrame();
    }

    public void setVideoBps(int bps) {
        mRecoder.setVideoBps(bps);
    }

    public void setWatermark(Watermark watermark) {
        mRecoder.setWatermark(watermark);
    }

    /**
     * A process-wide AudioManager setting, not tied to this view.
     */
    public boolean isSpeakerphoneOn() {
        return mAudioManager.isSpeakerphoneOn();
    }

    public void setSpeakerphoneOn(boolean on) {
        mAudioManager.setSpeakerphoneOn(on);
    }

    /**
     * Taken at the next camera open and the next start. If the size changes between the two, the
     * encoder's size no longer matches the frames, and every frame is then dropped.
     */
    public void setVideoConfiguration(VideoConfiguration configuration) {
        mVideoConfiguration = configuration;
    }

    public void setCameraConfiguration(CameraConfiguration configuration) {
        mCameraConfiguration = configuration;
    }
}
