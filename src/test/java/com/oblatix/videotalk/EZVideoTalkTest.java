/*
 * Drives EZVideoTalk under Robolectric the way an app would, and checks the ordered lines that
 * reach one Events queue. TestHost supplies cameras, microphone, encoders and permissions, and
 * setUp installs them before the view is built. TapView adds the SDK's bitrate and key-frame
 * commands to the same queue as the talk callbacks, so tests can assert their relative order.
 * Engine messages are injected by calling onMsg directly, and flush waits for the SDK's handler to
 * drain. What would go to the peer is captured with startRemoteVideoRecord and parsed back as
 * type, pts, length and data records.
 */
package com.oblatix.videotalk;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.view.Surface;

import com.oblatix.mediarecoder.CaptureAndEncodeErrorConstants;
import com.oblatix.mediarecoder.camera.CameraListener;
import com.oblatix.mediarecoder.configuration.CameraConfiguration;
import com.oblatix.mediarecoder.configuration.VideoConfiguration;
import com.oblatix.mediarecoder.controller.EZMediaRecoder;
import com.oblatix.mediarecoder.entity.Watermark;
import com.oblatix.mediarecoder.ui.CameraLivingView;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * EZVideoTalk's jobs as an app calls them, through CameraLivingView and the engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class EZVideoTalkTest {
    /**
     * Frame size for setUp's video configuration, so one NV21 frame here is 16*8*3/2 = 192 bytes,
     * which the size checks below rely on.
     */
    private static final int W = 16;
    private static final int H = 8;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A single queue for talk callbacks and TapView's commands, so a test sees their true order;
     * printing is off.
     */
    private final Events events = new Events(false);
    private final Context app = RuntimeEnvironment.getApplication();
    private TapView view;
    private EZVideoTalk talk;

    /**
     * The view as the app gives it, also noting the codec listener and the encoder commands.
     */
    private class TapView extends CameraLivingView {
        /**
         * Kept so tests can hand encoded frames straight to the SDK through video() and audio(),
         * skipping the encoders.
         */
        EZMediaRecoder.OnCodecListener codec;

        TapView() {
            super(app);
        }

        @Override
        public void setOnCodecListener(EZMediaRecoder.OnCodecListener listener) {
            codec = listener;
            super.setOnCodecListener(listener);
        }

        @Override
        public void setVideoBps(int bps) {
            // Recorded before forwarding, so a bitrate message from the engine shows up as "bps N"
            // in the event order.
            events.add("bps " + bps);
            super.setVideoBps(bps);
        }

        @Override
        public void requestSyncFrame() {
            // Recorded as "sync", so tests see when the SDK asks the encoder for a key frame, for
            // example right after a caller starts.
            events.add("sync");
            super.requestSyncFrame();
        }
    }

    @Before
    public void setUp() {
        TestHost.setUp();
        view = new TapView();
        // Set before EZVideoTalk wraps the view, so capture runs at W x H.
        view.setVideoConfiguration(new VideoConfiguration(W, H, 15, 100000, 1));
        talk = new EZVideoTalk(view, app);
        talk.setOnTalkStatusChangeListener(events);
    }

    @After
    public void tearDown() {
        // The log callback is cleared before release, so some tests' Events queue is not called
        // during release.
        talk.setLogCallBack(null);
        talk.release();
    }

    /**
     * Role 1 with room 0 is used below for the path that creates a room (roomCreated), and role 2
     * for joining a given room (joinRoom).
     */
    private static JNAApi.EZ_TALK_PARAM.ByReference param(int role, int roomId) {
        JNAApi.EZ_TALK_PARAM.ByReference param = new JNAApi.EZ_TALK_PARAM.ByReference();
        param.m_iCltRole = role;
        param.m_iRoomId = roomId;
        return param;
    }

    /**
     * Starts as callee of room 77 with the surface created; returns the start time in us.
     */
    private long startTalk() throws Exception {
        // The surface is created first, so the camera is open before start.
        TestHost.createSurface(view);
        // Taken before start, so every pts the SDK counts from start is at most the time elapsed
        // since this value; callers use it as that bound.
        long before = System.nanoTime() / 1000;
        assertTrue(talk.start(param(2, 77)));
        assertEquals("joinRoom 77", events.next());
        flush();
        return before;
    }

    /**
     * Waits until all that the SDK's handler had queued has run.
     */
    private void flush() throws Exception {
        // An unhandled code comes back as onResult, and the handler runs messages in order, so
        // seeing "result 99" means all earlier queued work has run.
        talk.onMsg(0, 99, null, 0, 0);
        String line;
        // Lines before the marker are dropped; null means 5 s passed with nothing, so the test
        // fails instead of looping forever.
        while (!"result 99".equals(line = events.next())) {
            assertTrue("handler stalled", line != null);
        }
    }

    private static Pointer text(String s) {
        // One extra byte for the terminating NUL that setString writes.
        Memory memory = new Memory(s.length() + 1);
        memory.setString(0, s);
        return memory;
    }

    private static Pointer ints(int... values) {
        // A zeroed 264-byte buffer: values are written from offset 0 and everything after them
        // reads as 0, so a message that declares a 256-byte payload stays inside the allocation.
        Memory memory = new Memory(256 + 8);
        memory.clear();
        memory.write(0, values, 0, values.length);
        return memory;
    }

    /**
     * One frame that the loopback peer recorded.
     */
    private static final class Frame {
        /**
         * Fields in file order; type 1 is video and type 2 audio, and pts is in ms counted from
         * start.
         */
        int type;
        int pts;
        byte[] data;
    }

    /**
     * Records what the SDK sends to the peer while during runs, then parses the file; the second
     * stop must return false once no record is running.
     */
    private List<Frame> recordRemote(Runnable during) throws Exception {
        File file = new File(tmp.getRoot(), "remote/talk.bin");
        assertTrue(talk.startRemoteVideoRecord(file.getPath()));
        during.run();
        // Flushed before stopping, so frames still queued in the handler reach the file.
        flush();
        assertTrue(talk.stopRemoteVideoRecord());
        assertFalse(talk.stopRemoteVideoRecord());
        // Each record is three native-order ints (type, pts, length) followed by length data
        // bytes; parsing runs until the buffer is used up.
        ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.nativeOrder());
        List<Frame> frames = new ArrayList<>();
        while (in.hasRemaining()) {
            Frame frame = new Frame();
            frame.type = in.getInt();
            frame.pts = in.getInt();
            frame.data = new byte[in.getInt()];
            in.get(frame.data);
            frames.add(frame);
        }
        return frames;
    }

    /**
     * Returns the first frame of the given type, or null when there is none, which the mute test
     * relies on.
     */
    private static Frame first(List<Frame> frames, int type) {
        for (Frame frame : frames) {
            if (frame.type == type) {
                return frame;
            }
        }
        return null;
    }

    private static byte[] concat(byte[]... parts) {
        // Fixed 1024-byte buffer: inputs over 1024 bytes in total throw BufferOverflowException,
        // and the copy trims the result to what was written.
        ByteBuffer out = ByteBuffer.allocate(1024);
        for (byte[] part : parts) {
            out.put(part);
        }
        return Arrays.copyOf(out.array(), out.position());
    }

    @Test(expected = RuntimeException.class)
    public void constructWithoutViewThrows() {
        // The constructor throws when given no view.
        new EZVideoTalk(null, app);
    }

    @Test
    public void startPushesEncodedAudioAndVideoWithPtsFromStart() throws Exception {
        TestHost.createSurface(view);
        TestHost.previewFrame(view, W, H, 50, 60, 70);
        long before = System.nanoTime() / 1000;
        // Role 1 with room 0 creates a room; the created id is only checked to be a number of four
        // or more digits starting with 1.
        assertTrue(talk.start(param(1, 0)));
        String created = events.next();
        assertTrue(created, created.matches("roomCreated 1\\d\\d\\d+"));
        // After the room is created, the SDK asks the encoder for a key frame.
        assertEquals("sync", events.next());
        assertTrue(talk.isStarted());

        List<Frame> frames = recordRemote(() -> {
            TestHost.previewFrame(view, W, H, 50, 60, 70);
            TestHost.sleep(200);
        });
        long sinceStartMs = (System.nanoTime() / 1000 - before) / 1000;
        Frame video = first(frames, 1);
        // TestHost's H.264 encoder puts SPS, PPS and an IDR header before each frame's raw NV21
        // bytes, so the record is 16 + 5 + 192 = 213 bytes.
        byte[] head = concat(TestHost.SPS_PPS, TestHost.IDR);
        assertArrayEquals(head, Arrays.copyOf(video.data, head.length));
        assertEquals(head.length + W * H * 3 / 2, video.data.length);
        // pts is in ms from start, so it cannot exceed the time elapsed since just before start.
        assertTrue(video.pts >= 0 && video.pts <= sinceStartMs);
        Frame audio = first(frames, 2);
        // Each audio record is a 7-byte ADTS header, whose first byte is 0xFF, ahead of the 2048
        // PCM bytes that the pass-through AAC encoder returns.
        assertEquals((byte) 0xFF, audio.data[0]);
        assertEquals(7 + 2048, audio.data.length);
        assertTrue(audio.pts >= 0 && audio.pts <= sinceStartMs);
    }

    @Test
    public void startReportsMissingPermissionsAndGoesOn() throws Exception {
        // Both permissions are revoked after TestHost granted them; start still succeeds, and each
        // missing permission is reported through onResult before joinRoom.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
        TestHost.createSurface(view);
        assertTrue(talk.start(param(2, 5)));
        assertEquals("result 20153", events.next());
        assertEquals("result 10152", events.next());
        assertEquals("joinRoom 5", events.next());
    }

    @Test
    public void startReducesReasonsInNpqRangeAndFailsWhenEngineRefuses() {
        // Pairs of input reason and reason after a refused start: 50001..59999 lose 50000 (50011
        // becomes 11), while the bounds 50000 and 60000 stay unchanged.
        int[][] reasons = {{50000, 50000}, {50001, 1}, {50011, 11}, {59999, 9999}, {60000, 60000}};
        for (int[] reason : reasons) {
            JNAApi.EZ_TALK_PARAM.ByReference param = param(0, 0);
            param.m_iReason = reason[0];
            assertFalse(talk.start(param));
            assertEquals(reason[1], param.m_iReason);
        }
    }

    @Test
    public void stopEndsTalkAndCapture() throws Exception {
        startTalk();
        // A repeated stop must not throw.
        talk.stop();
        talk.stop();
        assertFalse(talk.isStarted());
        // A quit message after stop reports room 0, so stop cleared the stored room 77.
        talk.onMsg(0, 5, null, 0, 0);
        assertEquals("quitRoom 0", events.next());
    }

    @Test
    public void setDisplayBeforeAndAfterStartAndRefreshWindow() throws Exception {
        // Gives setDisplay a real Surface; the test passes if none of these calls throws,
        // including setDisplay(null).
        Surface surface = new Surface(new SurfaceTexture(0));
        talk.setDisplay(surface);
        startTalk();
        talk.setDisplay(surface);
        talk.refreshWindow();
        talk.setDisplay(null);
        surface.release();
    }

    @Test
    public void engineMessagesReachTheApp() throws Exception {
        startTalk();
        talk.onMsg(0, 5, null, 0, 0);
        assertEquals("quitRoom 77", events.next());
        // Message 1003 carries width then height as two ints in an 8-byte payload.
        talk.onMsg(0, 1003, ints(640, 480), 8, 0);
        assertEquals("firstFrame 640x480", events.next());
        talk.onMsg(1, 50009, null, 0, 0);
        assertEquals("refused", events.next());
        talk.onMsg(1, 50023, null, 0, 0);
        assertEquals("noneAnswered", events.next());
        // Text payloads are read as strings of the given length: "hello" is 5.
        talk.onMsg(0, 6, text("hello"), 5, 0);
        assertEquals("lucid hello", events.next());
        talk.onMsg(0, 1004, null, 2, 0);
        assertEquals("badNet 2", events.next());
        talk.onMsg(0, 1005, text("0.25"), 4, 0);
        assertEquals("badNetStatistics 0.25", events.next());
        // Message 2 with a 256-byte payload: second int 0 with 300000 as the fourth becomes
        // setVideoBps(300000), and second int 1 becomes requestSyncFrame.
        talk.onMsg(0, 2, ints(256, 0, 256, 300000), 256, 0);
        assertEquals("bps 300000", events.next());
        talk.onMsg(0, 2, ints(256, 1), 256, 0);
        assertEquals("sync", events.next());
        // 50012 has no callback of its own, so it goes to onResult.
        talk.onMsg(1, 50012, null, 0, 0);
        assertEquals("result 50012", events.next());
        talk.onMsg(1, 50010, null, 0, 0);
        assertEquals("hangedUp", events.next());
        // A hang-up also ends the talk; flush waits for that stop before isStarted is checked.
        flush();
        assertFalse(talk.isStarted());
    }

    @Test
    public void engineLogsGoToLogCallbackAsType1() throws Exception {
        talk.setLogCallBack(events);
        // Channel 2, code 3001 is an engine log line, so the log callback gets type 1, while the
        // SDK's own lines use type 0.
        talk.onMsg(2, 3001, text("engine line"), 11, 0);
        assertEquals("log 1 engine line", events.next());
    }

    @Test
    public void roomInvalidStopsThenReports() throws Exception {
        startTalk();
        // By the time the result line is read, the talk has already stopped.
        talk.onMsg(1, 50011, null, 0, 0);
        assertEquals("result 50011", events.next());
        assertFalse(talk.isStarted());
    }

    @Test
    public void sdkFiltersOnlyItsOwnCodes() throws Exception {
        // Channel and code pairs that produce no callback, shown by the next two lines being the
        // first ones read; the same codes on the other channel (50001 on 0, 7 on 1) reach
        // onResult.
        int[][] filtered = {{0, 7}, {0, 8}, {1, 1001}, {1, 50001}, {1, 50032}, {1, 60032}};
        for (int[] msg : filtered) {
            talk.onMsg(msg[0], msg[1], null, 0, 0);
        }
        talk.onMsg(0, 50001, null, 0, 0);
        assertEquals("result 50001", events.next());
        talk.onMsg(1, 7, null, 0, 0);
        assertEquals("result 7", events.next());
    }

    @Test
    public void videoNalScanPutsSpsPpsBeforeIdrAndCountsPtsFromStart() throws Exception {
        long before = startTalk();
        byte[] spsPps = TestHost.SPS_PPS;
        byte[] sei = {0, 0, 0, 1, 6, 5, 1, 9};
        byte[] idr = {0, 0, 0, 1, 0x65, 1, 2, 3};
        byte[] p = {0, 0, 0, 1, 0x41, 4, 5};
        List<Frame> frames = recordRemote(() -> {
            // The codec-config buffer is held and put before each IDR, an SEI in front of an IDR
            // is dropped, and pts count from start: the first frame lands near 10 000 ms.
            video(spsPps, MediaCodec.BUFFER_FLAG_CODEC_CONFIG, before);
            video(concat(sei, idr), 0, before + 10_000_000);
            video(p, 0, before + 10_040_000);
            video(idr, MediaCodec.BUFFER_FLAG_KEY_FRAME, before + 10_080_000);
            // Audio stamped before start is dropped; its 3 bytes plus a 7-byte header would make
            // the 10-byte record that the loop below rejects.
            audio(new byte[]{1, 2, 3}, before - 1);
        });
        List<Frame> video = new ArrayList<>();
        for (Frame frame : frames) {
            assertFalse("audio from before start sent", frame.data.length == 10);
            if (frame.type == 1) {
                video.add(frame);
            }
        }
        assertEquals(3, video.size());
        assertArrayEquals(concat(spsPps, idr), video.get(0).data);
        assertArrayEquals(p, video.get(1).data);
        assertArrayEquals(concat(spsPps, idr), video.get(2).data);
        long late = (System.nanoTime() / 1000 - before) / 1000;
        // The first pts lies at most late ms below 10 000, the gap being how long start took after
        // before; frames 40 000 us apart differ by 40 in pts.
        assertTrue(video.get(0).pts <= 10_000 && video.get(0).pts >= 10_000 - late);
        assertEquals(40, video.get(1).pts - video.get(0).pts);
    }

    /**
     * Hands encoded bytes to the SDK's codec listener as if the encoder produced them, with pts in
     * us.
     */
    private void video(byte[] data, int flags, long ptsUs) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, data.length, ptsUs, flags);
        view.codec.onVideoFrame(ByteBuffer.wrap(data), info);
    }

    private void audio(byte[] data, long ptsUs) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, data.length, ptsUs, 0);
        view.codec.onAudioFrame(ByteBuffer.wrap(data), info);
    }

    @Test
    public void startAndStopRecodingDriveCapture() {
        // Without start, these calls drive capture alone, and isStarted follows them.
        talk.startRecoding();
        assertTrue(talk.isStarted());
        talk.stopRecoding();
        assertFalse(talk.isStarted());
    }

    @Test
    public void switchCameraOpensFrontCamera() {
        TestHost.createSurface(view);
        talk.switchCamera();
        // Switching from the default back camera opens id 1, TestHost's front camera.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void speakerOnAndOff() {
        talk.setSpeakerOn(true);
        assertTrue(talk.isSpeakerOn());
        talk.setSpeakerOn(false);
        assertFalse(talk.isSpeakerOn());
    }

    @Test
    public void muteKeepsAudioFromThePeer() throws Exception {
        startTalk();
        talk.mute(true);
        // While muted, no audio record reaches the peer; after unmuting, audio flows again.
        List<Frame> frames = recordRemote(() -> TestHost.sleep(200));
        assertNull(first(frames, 2));
        talk.mute(false);
        frames = recordRemote(() -> TestHost.sleep(200));
        assertTrue(first(frames, 2) != null);
    }

    @Test
    public void configurationsAndWatermarkTakeEffect() throws Exception {
        Bitmap mark = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        mark.eraseColor(Color.WHITE);
        // The size and camera are set before start, so the sent frame must be 32x16 and the opened
        // camera id 1.
        talk.setVideoConfiguration(new VideoConfiguration(32, 16, 15, 100000, 1));
        talk.setCameraConfiguration(new CameraConfiguration(Camera.CameraInfo.CAMERA_FACING_FRONT));
        talk.setWatermark(new Watermark(mark, 0, 0));
        startTalk();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        Frame video = first(recordRemote(() -> TestHost.previewFrame(view, 32, 16, 50, 60, 70)), 1);
        int y = TestHost.SPS_PPS.length + TestHost.IDR.length;
        assertEquals(y + 32 * 16 * 3 / 2, video.data.length);
        // The white 2x2 mark at 0,0 turns the first luma byte into 235, video-range white, while
        // the third byte, outside the mark, keeps the frame's 50.
        assertEquals((byte) 235, video.data[y]);
        assertEquals(50, video.data[y + 2]);
    }

    @Test
    public void logCallbackGetsSdkLinesAsType0() throws Exception {
        // Even with printing off, the callback gets the SDK's lines with type 0, starting with the
        // camera opening on surface creation.
        talk.setLogPrintEnable(false);
        talk.setLogCallBack(events);
        TestHost.createSurface(view);
        assertEquals("log 0 I/haha: camera onOpenSuccess", events.next());
    }

    @Test
    public void localScreenshotWritesJpeg() throws Exception {
        TestHost.createSurface(view);
        // A frame must arrive first; the screenshot call creates the missing shots directory, and
        // only the JPEG start marker FF D8 is checked.
        TestHost.previewFrame(view, W, H, 81, 240, 90);
        File file = new File(tmp.getRoot(), "shots/shot.jpg");
        assertTrue(talk.localScreenshot(file.getPath()));
        byte[] jpeg = Files.readAllBytes(file.toPath());
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }

    @Test
    public void localVideoRecordHoldsLocalAudioAndVideo() throws Exception {
        startTalk();
        TestHost.previewFrame(view, W, H, 50, 60, 70);
        TestHost.sleep(200);
        // A directory path is refused.
        assertFalse(talk.startLocalVideoRecord(tmp.getRoot().getPath()));
        File file = new File(tmp.getRoot(), "local/talk.mp4");
        assertTrue(talk.startLocalVideoRecord(file.getPath()));
        TestHost.previewFrame(view, W, H, 50, 60, 70);
        TestHost.sleep(200);
        assertTrue(talk.stopLocalVideoRecord());
        byte[] mp4 = Files.readAllBytes(file.toPath());
        // The file must exceed one 192-byte frame plus one 2048-byte audio block.
        assertTrue(mp4.length > W * H * 3 / 2 + 2048);
    }

    @Test
    public void hardDecodeAndVersion() throws Exception {
        startTalk();
        talk.setHardDecodForPlayer(true);
        assertTrue(EZVideoTalk.getSdkVersionInfo().contains("videoTalk: ver1.0.20190506_1550"));
    }

    @Test
    public void captureFailuresReachOnResult() throws Exception {
        // With no camera info registered, opening fails, and the capture error reaches the talk's
        // onResult.
        ShadowCamera.clearCameraInfo();
        TestHost.createSurface(view);
        assertEquals("result " + CaptureAndEncodeErrorConstants.CAMERA_OPEN_FAILED, events.next());
    }

    @Test
    public void appCameraOpenListenerIsCalled() throws Exception {
        final Events camera = new Events(false);
        talk.setCameraOpenListener(new CameraListener() {
            @Override
            public void onOpenSuccess() {
                camera.add("open");
            }

            @Override
            public void onOpenFail(int error) {
                camera.add("fail");
            }

            @Override
            public void onCameraChange() {
                camera.add("change");
            }
        });
        TestHost.createSurface(view);
        // Two opens, at surface creation and after the switch, then the change notice.
        talk.switchCamera();
        assertEquals("open", camera.next());
        assertEquals("open", camera.next());
        assertEquals("change", camera.next());
    }

    @Test
    public void releaseStopsEverything() throws Exception {
        startTalk();
        // Release also stops the view's capture.
        talk.release();
        assertFalse(talk.isStarted());
        assertFalse(view.isStarted());
    }
}
