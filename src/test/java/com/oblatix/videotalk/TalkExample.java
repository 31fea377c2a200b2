/*
 * Runs one call as caller from start to release, printing each step's result and every callback
 * line, and finally the sizes of the screenshot, the local recording and the remote recording.
 * TestHost.setUp supplies the device first, and createSurface opens the camera before start.
 * previewFrame feeds frames, and sleep lets the audio and encoding threads run. The files go into
 * talk-example under the system temp directory.
 */
package com.oblatix.videotalk;

import android.content.Context;

import com.oblatix.mediarecoder.configuration.VideoConfiguration;
import com.oblatix.mediarecoder.ui.CameraLivingView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The library's example: `mvn test -Dtest=TalkExample`. TestHost plays the device; the rest is
 * what an app does to talk, as caller, against the engine stand-in in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class TalkExample {
    @Test
    public void talk() throws Exception {
        TestHost.setUp();
        Context context = RuntimeEnvironment.getApplication();
        File dir = new File(System.getProperty("java.io.tmpdir"), "talk-example");

        CameraLivingView view = new CameraLivingView(context);
        view.setVideoConfiguration(new VideoConfiguration(320, 240, 15, 400000, 1));
        EZVideoTalk talk = new EZVideoTalk(view, context);
        talk.setOnTalkStatusChangeListener(new Events(true));
        TestHost.createSurface(view);
        TestHost.previewFrame(view, 320, 240, 120, 128, 128);

        JNAApi.EZ_TALK_PARAM.ByReference param = new JNAApi.EZ_TALK_PARAM.ByReference();
        // Role 1 with the room left at its default starts as caller, creating a room.
        param.m_iCltRole = 1;
        System.out.println("start: " + talk.start(param));
        // Gives capture time to produce frames before the screenshot and the recordings start.
        TestHost.sleep(200);
        File shot = new File(dir, "shot.jpg");
        File local = new File(dir, "local.mp4");
        File remote = new File(dir, "remote.bin");
        System.out.println("screenshot: " + talk.localScreenshot(shot.getPath()));
        System.out.println("local record: " + talk.startLocalVideoRecord(local.getPath()));
        System.out.println("remote record: " + talk.startRemoteVideoRecord(remote.getPath()));
        for (int i = 0; i < 10; i++) {
            // Luma changes with each frame so the ten frames differ, and 66 ms between them is
            // about the configured 15 fps.
            TestHost.previewFrame(view, 320, 240, 120 + i, 128, 128);
            TestHost.sleep(66);
        }
        talk.stopLocalVideoRecord();
        talk.stopRemoteVideoRecord();
        talk.stop();
        talk.release();
        for (File file : new File[]{shot, local, remote}) {
            System.out.println(file + ": " + file.length() + " bytes");
        }
    }
}
