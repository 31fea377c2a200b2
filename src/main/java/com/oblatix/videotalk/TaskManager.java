/*
 * Owns one background HandlerThread, started on construction; getLooper hands its looper to
 * handlers, and quit stops the thread only while it is still alive.
 */
package com.oblatix.videotalk;

import android.os.HandlerThread;
import android.os.Looper;

public class TaskManager {

    HandlerThread mHandlerThread;

    TaskManager() {
        mHandlerThread = new HandlerThread("EZVideoTalkHandler");
        mHandlerThread.start();
    }

    public Looper getLooper() {
        return mHandlerThread.getLooper();
    }

    public synchronized void quit() {
        if (mHandlerThread.isAlive()) {
            mHandlerThread.quit();
        }
    }

}
