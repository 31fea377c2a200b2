/*
 * Robolectric tests that drive CameraLivingView end to end. The test class is itself the codec,
 * camera and error listener; it turns each callback into a string on a queue, and each test checks
 * those strings in order. Video, camera and error callbacks go to events. Audio callbacks come
 * from the audio thread at their own pace, so they go to audio and cannot interleave with the
 * video order being checked.
 */
package com.oblatix.mediarecoder;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.oblatix.mediarecoder.audio.AudioEncoder;
import com.oblatix.mediarecoder.camera.CameraListener;
import com.oblatix.mediarecoder.configuration.VideoConfiguration;
import com.oblatix.mediarecoder.controller.EZMediaRecoder;
import com.oblatix.mediarecoder.entity.Watermark;
import com.oblatix.mediarecoder.ui.CameraLivingView;
import com.oblatix.videotalk.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The capture package's jobs through CameraLivingView, as EZVideoTalk uses it.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraLivingViewTest implements EZMediaRecoder.OnCodecListener, CameraListener,
        EZMediaRecoder.OnCaptureAndEncodeErrorListener {
    /**
     * A tiny frame: 128 Y bytes followed by 64 chroma bytes.
     */
    private static final int W = 16;
    private static final int H = 8;

    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> audio = new LinkedBlockingQueue<>();
    private byte[] videoFrame;
    private long videoPtsUs;
    private CameraLivingView view;

    @Before
    public void setUp() {
        TestHost.setUp();
        view = new CameraLivingView(RuntimeEnvironment.getApplication());
        view.setVideoConfiguration(new VideoConfiguration(W, H, 15, 100000, 1));
        view.setOnCodecListener(this);
        view.setCameraOpenListener(this);
        EZMediaRecoder.setOnErrorListener(this);
    }

    /**
     * Returns null after 5 s, so a missing callback fails as a mismatch instead of hanging.
     */
    private static String next(BlockingQueue<String> queue) throws InterruptedException {
        return queue.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void capturesAndEncodesWithCaptureStamps() throws Exception {
        TestHost.createSurface(view);
        assertEquals("open", next(events));
        // -1 because no AudioRecord exists before start.
        assertEquals(-1, view.getSessionId());
        long started = System.nanoTime() / 1000;
        view.start();
        assertTrue(view.isStarted());

        long before = System.nanoTime() / 1000;
        TestHost.previewFrame(view, W, H, 50, 60, 70);
        long after = System.nanoTime() / 1000;
        assertEquals("yuv 16x8 90 false", next(events));
        assertEquals("video format " + W, next(events));
        assertEquals("video frame", next(events));
        // The stamp is taken in onPreviewFrame, so it must fall between the two times taken around
        // the frame.
        assertTrue(videoPtsUs >= before && videoPtsUs <= after);
        // NV21 (V, U) goes to the encoder as NV12 (U, V).
        assertEquals(70, videoFrame[TestHost.SPS_PPS.length + TestHost.IDR.length + W * H]);

        // One read of PCM_READ_SIZE bytes.
        assertEquals("pcm 2048", next(audio));
        assertEquals("audio format " + AudioEncoder.SAMPLE_RATE, next(audio));
        String frame = next(audio);
        long ptsUs = Long.parseLong(frame.substring("audio frame ".length()));
        // Audio stamps are taken after each read, so the first one is later than the time taken
        // before start.
        assertTrue(ptsUs > started && ptsUs <= System.nanoTime() / 1000);

        // The second stop must do nothing; the restart builds a new encoder, so its format is
        // reported again.
        view.stop();
        view.stop();
        assertFalse(view.isStarted());
        audio.clear();
        view.start();
        TestHost.previewFrame(view, W, H, 50, 60, 70);
        assertEquals("yuv 16x8 90 false", next(events));
        assertEquals("video format " + W, next(events));
        assertEquals("video frame", next(events));
        // A second release must do nothing.
        view.release();
        view.release();
    }

    @Test
    public void switchCameraReopensWithOtherFacing() throws Exception {
        TestHost.createSurface(view);
        assertEquals("open", next(events));
        // Back to front: the reopen fires onOpenSuccess before onCameraChange.
        view.switchCamera();
        assertEquals("open", next(events));
        assertEquals("change", next(events));
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        TestHost.previewFrame(view, W, H, 50, 60, 70);
        // The front camera's info gives rotation 270 and flip true.
        assertEquals("yuv 16x8 270 true", next(events));
        view.release();
    }

    @Test
    public void capturePictureGivesLatestFrame() {
        TestHost.createSurface(view);
        // null before any preview frame.
        assertNull(view.capturePicture());
        // BT.601 red: Y 81, U 90, V 240.
        TestHost.previewFrame(view, W, H, 81, 240, 90);
        Bitmap picture = view.capturePicture();
        assertEquals(W, picture.getWidth());
        int pixel = picture.getPixel(3, 3);
        // Converting the sample red gives 255, 0, 0; the tolerances allow for rounding.
        assertTrue(Color.red(pixel) > 250 && Color.green(pixel) < 5 && Color.blue(pixel) < 5);
        view.release();
    }

    @Test
    public void watermarkIsStampedIntoEncodedFrame() throws Exception {
        // A 2x2 white mark placed at (4,2) with its pixel (1,1) transparent, laid over a frame
        // whose Y is 50.
        Bitmap mark = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        mark.eraseColor(Color.WHITE);
        mark.setPixel(1, 1, Color.TRANSPARENT);
        view.setWatermark(new Watermark(mark, 4, 2));
        TestHost.createSurface(view);
        view.start();
        TestHost.previewFrame(view, W, H, 50, 128, 128);
        // Skips the yuv and format events to reach the encoded frame.
        while (!"video frame".equals(next(events))) {
        }
        // The encoded bytes hold the NV12 frame after SPS_PPS and IDR, so its Y plane starts here.
        int y = TestHost.SPS_PPS.length + TestHost.IDR.length;
        // (3,2) is left of the mark and stays 50; (4,2) and (4,3) are white, so Y is 235; (5,3)
        // falls on the transparent pixel and stays 50.
        assertEquals(50, videoFrame[y + 2 * W + 3]);
        assertEquals((byte) 235, videoFrame[y + 2 * W + 4]);
        assertEquals((byte) 235, videoFrame[y + 3 * W + 4]);
        assertEquals(50, videoFrame[y + 3 * W + 5]);
        view.release();
    }

    @Test
    public void cameraFailureIsReportedWithItsCode() throws Exception {
        // With no cameras listed, the search opens none, so onOpenFail comes before onError.
        ShadowCamera.clearCameraInfo();
        TestHost.createSurface(view);
        assertEquals("fail " + CaptureAndEncodeErrorConstants.CAMERA_OPEN_FAILED, next(events));
        assertEquals("error " + CaptureAndEncodeErrorConstants.CAMERA_OPEN_FAILED, next(events));
    }

    @Test
    public void adtsHeaderFor44100HzMonoAacLc() {
        // For 207 bytes: byte 2 is ((2-1)<<6) + (4<<2) + 0 = 0x50, byte 3 is (1<<6) + (207>>11) =
        // 0x40, byte 4 is 207>>3 = 25 = 0x19, and byte 5 is ((207&7)<<5) + 0x1F = 0xFF.
        byte[] packet = new byte[207];
        AudioEncoder.addADTStoPacket(packet, 207);
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xF1, 0x50, 0x40, 0x19, (byte) 0xFF, (byte) 0xFC},
                java.util.Arrays.copyOf(packet, 7));
    }

    @Override
    public void onAudioFrame(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        audio.add("audio frame " + info.presentationTimeUs);
    }

    @Override
    public void onVideoFrame(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        // Copied during the callback because the encoder takes the buffer back right after the
        // callback returns.
        videoFrame = new byte[info.size];
        buffer.get(videoFrame);
        videoPtsUs = info.presentationTimeUs;
        events.add("video frame");
    }

    @Override
    public void onAudioFormatChanged(MediaFormat format) {
        audio.add("audio format " + format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
    }

    @Override
    public void onVideoFormatChanged(MediaFormat format) {
        events.add("video format " + format.getInteger(MediaFormat.KEY_WIDTH));
    }

    @Override
    public void onAudioPCM(byte[] data, int len) {
        audio.add("pcm " + len);
    }

    @Override
    public void onVideoYUV(byte[] data, int w, int h, int rotate, boolean isFlip) {
        events.add("yuv " + w + "x" + h + " " + rotate + " " + isFlip);
    }

    @Override
    public void onOpenSuccess() {
        events.add("open");
    }

    @Override
    public void onOpenFail(int error) {
        events.add("fail " + error);
    }

    @Override
    public void onCameraChange() {
        events.add("change");
    }

    @Override
    public void onError(int error) {
        events.add("error " + error);
    }
}
