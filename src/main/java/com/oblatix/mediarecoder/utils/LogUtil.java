/*
 * Static logging: each call goes to logcat through android.util.Log unless printing is turned off,
 * and also to the registered callback. Both settings apply to the whole process.
 */
package com.oblatix.mediarecoder.utils;

import android.util.Log;

/**
 * Logs to logcat while printing is enabled, and hands every line to the log callback.
 */
public class LogUtil {

    public interface LogCallback {
        void onRcvLog(String log);
    }

    private static volatile boolean sPrintEnable = true;
    private static volatile LogCallback sLogCallback;

    public static void setLogPrintEnable(boolean enable) {
        sPrintEnable = enable;
    }

    public static void setLogCallback(LogCallback callback) {
        sLogCallback = callback;
    }

    public static void i(String tag, String msg) {
        log(Log.INFO, "I", tag, msg);
    }

    public static void w(String tag, String msg) {
        log(Log.WARN, "W", tag, msg);
    }

    public static void e(String tag, String msg) {
        log(Log.ERROR, "E", tag, msg);
    }

    /**
     * The callback gets every line even with printing off, as "level/tag: msg", for example
     * "E/EZMediaRecoder: capture or encode error 20001".
     */
    private static void log(int priority, String level, String tag, String msg) {
        if (sPrintEnable) {
            Log.println(priority, tag, msg);
        }
        LogCallback callback = sLogCallback;
        if (callback != null) {
            callback.onRcvLog(level + "/" + tag + ": " + msg);
        }
    }
}
