package com.oblatix.videotalk;

import android.Manifest;
import android.app.Application;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.oblatix.mediarecoder.audio.AudioEncoder;
import com.oblatix.mediarecoder.ui.CameraLivingView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric: what a device gives the SDK. A back camera (id 0, turned 90)
 * and a front one (id 1, turned 270), a microphone paced like a real one, an H.264 encoder that
 * puts SPS, PPS and an IDR NAL before each frame's bytes, an AAC encoder that passes PCM through,
 * and the camera and microphone permissions.
 */
public final class TestHost {
    public static final byte[] SPS_PPS = {0, 0, 0, 1, 0x67, 0x42, 0, 0x1e, 0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80};
    public static final byte[] IDR = {0, 0, 0, 1, 0x65};

    private TestHost() {
    }

    public static void setUp() {
        ShadowCamera.addCameraInfo(0, cameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        ShadowCamera.addCameraInfo(1, cameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, 270));
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                sleep(sizeInBytes * 1000L / (2 * AudioEncoder.SAMPLE_RATE));
                return sizeInBytes;
            }
        });
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> {
            out.put(SPS_PPS);
            out.put(IDR);
            out.put(in);
        }));
        ShadowMediaCodec.addEncoder(AudioEncoder.MIME, new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    private static Camera.CameraInfo cameraInfo(int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        return info;
    }

    /**
     * The view's surface is created, so its camera opens.
     */
    public static void createSurface(CameraLivingView view) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    /**
     * The camera delivers an NV21 frame of one colour: luma y, chroma v and u.
     */
    public static void previewFrame(CameraLivingView view, int w, int h, int y, int v, int u) {
        byte[] frame = new byte[w * h * 3 / 2];
        Arrays.fill(frame, 0, w * h, (byte) y);
        for (int i = w * h; i < frame.length; i += 2) {
            frame[i] = (byte) v;
            frame[i + 1] = (byte) u;
        }
        view.onPreviewFrame(frame, null);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
