/*
 * Declares two JNI entry points: inputData pushes a byte range with flags and a timestamp into a
 * handle, and setDisplay binds an Android Surface to a handle. The static initializer loads the
 * native libraries once, in a fixed order, when the class is first initialized.
 */
package com.oblatix.videotalk;

import android.view.Surface;

public final class NativeAPI {

    /**
     * The JVM binds this method to a matching JNI symbol in one of the libraries loaded below.
     */
    public static native void inputData(long handle, byte[] data, int offset, int length, int flags, long pts);

    public static native int setDisplay(long handle, Surface surface);

    static {
        // Libraries load in the listed order. One failed load skips all the loads after it and
        // only prints the error, so native methods left unbound then throw UnsatisfiedLinkError
        // when called.
        try {
            System.loadLibrary("MediaVEncode");
            System.loadLibrary("MediaPostProc");
            System.loadLibrary("MediaVDecode");
            System.loadLibrary("MediaMuxer");
            System.loadLibrary("MediaExtractor");
            System.loadLibrary("MediaACodec");
            System.loadLibrary("MediaAssistant");
            System.loadLibrary("FormatConversion");
            System.loadLibrary("jnidispatch");
            System.loadLibrary("SystemTransform");
            System.loadLibrary("NPQos");
            System.loadLibrary("BavClient");
            System.loadLibrary("PlayCtrl");
            System.loadLibrary("hpr");
            System.loadLibrary("opensslwrap");
            System.loadLibrary("ezwatch");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }
}
