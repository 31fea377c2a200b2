/*
 * Runs the two encoders behind the capture view. start builds the H.264 encoder under mVideoLock,
 * then the AAC encoder and the AudioRecord, reporting each failure on its own while the other
 * parts go on. It then starts a thread whose recordAudio loop reads PCM and encodes it. Preview
 * frames come in through onPreviewFrame or encodeVideo, are turned from NV21 into NV12, stamped
 * with the watermark and pushed through the shared encode method, which also drains output to the
 * listener. stop tears this down in reverse: it joins the audio thread before releasing the
 * AudioRecord and codecs that thread uses.
 */
package com.oblatix.mediarecoder.controller;

import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Bundle;

import com.oblatix.mediarecoder.CaptureAndEncodeErrorConstants;
import com.oblatix.mediarecoder.audio.AudioEncoder;
import com.oblatix.mediarecoder.configuration.VideoConfiguration;
import com.oblatix.mediarecoder.entity.Watermark;
import com.oblatix.mediarecoder.utils.LogUtil;

import java.nio.ByteBuffer;

/**
 * Encodes what the view captures: H.264 from the camera's NV21 preview frames, and AAC from the
 * microphone, read on a thread of its own. Each encoder's output format reaches the listener
 * before its frames, and presentationTimeUs is System.nanoTime() / 1000 at capture.
 */
public class EZMediaRecoder {
    private static final String TAG = "EZMediaRecoder";
    private static final String VIDEO_MIME = MediaFormat.MIMETYPE_VIDEO_AVC;
    /**
     * 1024 16-bit mono samples, one AAC frame.
     */
    private static final int PCM_READ_SIZE = 2048;
    /**
     * dequeueInputBuffer waits up to 10 ms for a free input buffer; if none frees up, that frame
     * or PCM block is dropped, but the output already ready is still drained.
     */
    private static final long INPUT_TIMEOUT_US = 10000;

    /**
     * Callbacks run on the thread that produced the data: audio ones on the audio thread, video
     * ones on whichever thread calls onPreviewFrame or encodeVideo. Output buffers are released
     * right after onAudioFrame or onVideoFrame returns, so a listener must copy whatever it keeps.
     */
    public interface OnCodecListener {
        void onAudioFrame(ByteBuffer buffer, MediaCodec.BufferInfo info);

        void onVideoFrame(ByteBuffer buffer, MediaCodec.BufferInfo info);

        void onAudioFormatChanged(MediaFormat format);

        void onVideoFormatChanged(MediaFormat format);

        /**
         * Gets every block that is read, also while paused or without an audio encoder; the array
         * is reused by the next read, and only its first len bytes are valid.
         */
        void onAudioPCM(byte[] data, int len);

        void onVideoYUV(byte[] data, int w, int h, int rotate, boolean isFlip);
    }

    public interface OnCaptureAndEncodeErrorListener {
        /**
         * @param error one of CaptureAndEncodeErrorConstants
         */
        void onError(int error);
    }

    /**
     * Static, so one listener serves every instance and also the camera open failures that
     * CameraLivingView reports.
     */
    private static volatile OnCaptureAndEncodeErrorListener sErrorListener;

    public static void setOnErrorListener(OnCaptureAndEncodeErrorListener listener) {
        sErrorListener = listener;
    }

    /**
     * Called from the audio thread, the encode paths and the camera open path; the listener is
     * read once into a local so a concurrent setOnErrorListener(null) cannot slip in between the
     * check and the call.
     */
    public static void reportError(int error) {
        LogUtil.e(TAG, "capture or encode error " + error);
        OnCaptureAndEncodeErrorListener listener = sErrorListener;
        if (listener != null) {
            listener.onError(error);
        }
    }

    private volatile OnCodecListener mListener;
    /**
     * Read by the audio loop on every pass; clearing it in stop ends that loop after its current
     * read.
     */
    private volatile boolean mStarted;
    /**
     * Only encoding stops while this is set; capture, onAudioPCM and onVideoYUV go on, and the
     * encoders stay configured.
     */
    private volatile boolean mPaused;
    /**
     * mAudioCodec and mAudioRecord stay null when their part of start failed; the audio thread
     * uses them without a lock, which is why stop joins that thread before releasing them.
     */
    private MediaCodec mAudioCodec;
    private AudioRecord mAudioRecord;
    private Thread mAudioThread;

    /**
     * Preview frames, forceDraw, the encoder settings and stop take the video encoder under this
     * lock, one at a time.
     */
    private final Object mVideoLock = new Object();
    private MediaCodec mVideoCodec;
    /**
     * The size the video encoder was configured with; encodeVideo drops frames of any other size,
     * since the chroma offsets and watermark clipping are computed from these.
     */
    private int mVideoWidth;
    private int mVideoHeight;
    private Watermark mWatermark;
    /**
     * ARGB copy of the watermark bitmap, row by row with the bitmap's width per row, taken once in
     * setWatermark.
     */
    private int[] mWatermarkPixels;

    public void setOnCodecListener(OnCodecListener listener) {
        mListener = listener;
    }

    /**
     * Synchronized with stop, and a second call while started does nothing. mStarted becomes true
     * even when some parts failed, so stop still cleans up whatever was built; with no AudioRecord
     * there is no audio thread, and with no audio codec the thread only delivers PCM.
     */
    public synchronized void start(VideoConfiguration config) {
        if (mStarted) {
            return;
        }
        // Taken so that a preview frame arriving on another thread cannot see the codec half set
        // up.
        synchronized (mVideoLock) {
            MediaCodec codec = null;
            try {
                MediaFormat format = MediaFormat.createVideoFormat(VIDEO_MIME, config.width, config.height);
                // COLOR_FormatYUV420SemiPlanar is a Y plane followed by interleaved U,V pairs
                // (NV12), which is why encodeVideo swaps the NV21 chroma bytes.
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
                format.setInteger(MediaFormat.KEY_BIT_RATE, config.bps);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, config.fps);
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, config.ifi);
                codec = MediaCodec.createEncoderByType(VIDEO_MIME);
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                codec.start();
                // Stored only after start() returns, so a codec that failed to configure or start
                // is released and leaves the field null.
                mVideoCodec = codec;
                mVideoWidth = config.width;
                mVideoHeight = config.height;
            } catch (Exception e) {
                fail(codec, CaptureAndEncodeErrorConstants.VIDEO_ENCODER_FAILED, e);
            }
        }

        MediaCodec audioCodec = null;
        try {
            audioCodec = AudioEncoder.create();
            audioCodec.start();
            mAudioCodec = audioCodec;
        } catch (Exception e) {
            fail(audioCodec, CaptureAndEncodeErrorConstants.AUDIO_ENCODER_FAILED, e);
        }

        AudioRecord record = null;
        try {
            int channel = AudioFormat.CHANNEL_IN_MONO;
            int encoding = AudioFormat.ENCODING_PCM_16BIT;
            // At least four reads' worth (8192 bytes) or the device minimum, whichever is larger;
            // a negative error code from getMinBufferSize also ends up as 8192.
            int size = Math.max(AudioRecord.getMinBufferSize(AudioEncoder.SAMPLE_RATE, channel, encoding),
                    PCM_READ_SIZE * 4);
            record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, AudioEncoder.SAMPLE_RATE,
                    channel, encoding, size);
            record.startRecording();
            mAudioRecord = record;
        } catch (Exception e) {
            // The constructor may succeed and startRecording fail, so the half-built recorder is
            // released here; there is no codec to hand to fail.
            if (record != null) {
                record.release();
            }
            fail(null, CaptureAndEncodeErrorConstants.AUDIO_RECORD_FAILED, e);
        }

        // Cleared so that a pause left over from an earlier session does not drop every frame;
        // mStarted is set before the thread starts so its loop does not exit at once.
        mPaused = false;
        mStarted = true;
        if (mAudioRecord != null) {
            mAudioThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    recordAudio();
                }
            }, "EZMediaRecoderAudio");
            mAudioThread.start();
        }
    }

    /**
     * Logs the exception, releases the codec if one was created and reports the code; codec is
     * null when creation itself threw.
     */
    private static void fail(MediaCodec codec, int error, Exception e) {
        LogUtil.e(TAG, e.toString());
        releaseCodec(codec);
        reportError(error);
    }

    /**
     * stop throws IllegalStateException on a codec that was never started; the exception is caught
     * so that release still runs.
     */
    private static void releaseCodec(MediaCodec codec) {
        if (codec == null) {
            return;
        }
        try {
            codec.stop();
        } catch (IllegalStateException e) {
            LogUtil.w(TAG, e.toString());
        }
        codec.release();
    }

    /**
     * Blocking loop on the audio thread. Each read of up to 2048 bytes is 1024 mono 16-bit
     * samples, about 23.2 ms at 44100 Hz. A negative read result reports AUDIO_RECORD_FAILED and
     * ends the thread, while mStarted stays true until stop.
     */
    private void recordAudio() {
        byte[] pcm = new byte[PCM_READ_SIZE];
        while (mStarted) {
            int len = mAudioRecord.read(pcm, 0, pcm.length);
            if (len < 0) {
                reportError(CaptureAndEncodeErrorConstants.AUDIO_RECORD_FAILED);
                return;
            }
            // Stamped after the read returns, so the time marks the end of the captured block
            // rather than its start.
            long ptsUs = System.nanoTime() / 1000;
            OnCodecListener listener = mListener;
            if (listener != null) {
                listener.onAudioPCM(pcm, len);
            }
            // mAudioCodec is null when its encoder failed in start; the PCM has still reached the
            // listener above.
            if (!mPaused && mAudioCodec != null) {
                encode(mAudioCodec, pcm, len, ptsUs, false);
            }
        }
    }

    /**
     * Hands the frame to onVideoYUV and, while started, to the video encoder.
     */
    public void onPreviewFrame(byte[] nv21, int w, int h, int rotate, boolean isFlip) {
        // Taken before the listener call, so time spent in onVideoYUV does not shift the stamp.
        long ptsUs = System.nanoTime() / 1000;
        OnCodecListener listener = mListener;
        if (listener != null) {
            listener.onVideoYUV(nv21, w, h, rotate, isFlip);
        }
        encodeVideo(nv21, w, h, ptsUs);
    }

    /**
     * Encodes an NV21 frame as NV12 with the watermark stamped in. A frame of another size than
     * the encoder's (a configuration changed since the camera opened) is skipped.
     */
    public void encodeVideo(byte[] nv21, int w, int h, long ptsUs) {
        synchronized (mVideoLock) {
            // Frames after stop, while paused, or with a size other than the encoder's are dropped
            // here, under the lock so that stop cannot release the codec mid-frame.
            if (mVideoCodec == null || mPaused || w != mVideoWidth || h != mVideoHeight) {
                return;
            }
            // For 16x8, ySize is 128 and nv12 is 192 bytes, and the loop swaps the 32 chroma pairs
            // at 128..191 from V,U to U,V. A new array each time leaves the caller's NV21 buffer
            // untouched, and CameraLivingView reuses that buffer in forceDraw and capturePicture.
            int ySize = w * h;
            byte[] nv12 = new byte[ySize * 3 / 2];
            System.arraycopy(nv21, 0, nv12, 0, ySize);
            for (int i = ySize; i < nv12.length; i += 2) {
                nv12[i] = nv21[i + 1];
                nv12[i + 1] = nv21[i];
            }
            // Stamped after the conversion, so stampWatermark writes U before V.
            stampWatermark(nv12);
            encode(mVideoCodec, nv12, nv12.length, ptsUs, true);
        }
    }

    /**
     * Overwrites each frame pixel that lies under a watermark pixel with non-zero alpha, without
     * blending, using integer BT.601 RGB to limited-range YUV. White (255,255,255) gives Y =
     * ((220*255+128)>>8)+16 = 235 and U = V = 128. Pixels that fall off the frame are skipped one
     * by one, so a watermark partly outside the frame is clipped.
     */
    private void stampWatermark(byte[] nv12) {
        if (mWatermark == null) {
            return;
        }
        int bw = mWatermark.bitmap.getWidth();
        int bh = mWatermark.bitmap.getHeight();
        for (int row = 0; row < bh; row++) {
            int y = mWatermark.y + row;
            for (int col = 0; col < bw; col++) {
                int x = mWatermark.x + col;
                int argb = mWatermarkPixels[row * bw + col];
                if (y < 0 || y >= mVideoHeight || x < 0 || x >= mVideoWidth || Color.alpha(argb) == 0) {
                    continue;
                }
                int r = Color.red(argb);
                int g = Color.green(argb);
                int b = Color.blue(argb);
                nv12[y * mVideoWidth + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // One U,V pair covers a 2x2 block, so it is written only from the pixel at even x
                // and even y; at 16x8, the pixel (4,2) lands at 128 + 1*16 + 4 = 148.
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int uv = mVideoWidth * mVideoHeight + (y / 2) * mVideoWidth + x;
                    nv12[uv] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    nv12[uv + 1] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
    }

    /**
     * Queues one input buffer, then hands on all the output that the codec has ready.
     */
    private void encode(MediaCodec codec, byte[] data, int len, long ptsUs, boolean video) {
        // Used by the audio thread and, under mVideoLock, by the video path, each with its own
        // codec. Output is polled with timeout 0 until INFO_TRY_AGAIN_LATER, and other negative
        // codes are passed over. A format change that arrives with no listener set is not reported
        // later. Output buffers are released even without a listener, so the codec keeps having
        // room.
        try {
            int index = codec.dequeueInputBuffer(INPUT_TIMEOUT_US);
            if (index >= 0) {
                ByteBuffer input = codec.getInputBuffer(index);
                input.clear();
                input.put(data, 0, len);
                codec.queueInputBuffer(index, 0, len, ptsUs, 0);
            }
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while ((index = codec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
                OnCodecListener listener = mListener;
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED && listener != null) {
                    MediaFormat format = codec.getOutputFormat();
                    if (video) {
                        listener.onVideoFormatChanged(format);
                    } else {
                        listener.onAudioFormatChanged(format);
                    }
                } else if (index >= 0) {
                    if (listener != null) {
                        ByteBuffer output = codec.getOutputBuffer(index);
                        if (video) {
                            listener.onVideoFrame(output, info);
                        } else {
                            listener.onAudioFrame(output, info);
                        }
                    }
                    codec.releaseOutputBuffer(index, false);
                }
            }
        } catch (IllegalStateException e) {
            LogUtil.e(TAG, e.toString());
            // Only IllegalStateException becomes an error code; the data is lost and later calls
            // try again.
            reportError(video ? CaptureAndEncodeErrorConstants.VIDEO_ENCODER_FAILED
                    : CaptureAndEncodeErrorConstants.AUDIO_ENCODER_FAILED);
        }
    }

    /**
     * Joins the audio thread before its codec is released. Calling it again does nothing.
     */
    public synchronized void stop() {
        // Order matters. Clearing mStarted and joining the thread guarantee that recordAudio no
        // longer uses mAudioRecord or mAudioCodec. The video codec is released under mVideoLock,
        // so an encodeVideo in progress finishes first and the next call sees null.
        if (!mStarted) {
            return;
        }
        mStarted = false;
        if (mAudioThread != null) {
            try {
                mAudioThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mAudioThread = null;
        }
        if (mAudioRecord != null) {
            mAudioRecord.stop();
            mAudioRecord.release();
            mAudioRecord = null;
        }
        releaseCodec(mAudioCodec);
        mAudioCodec = null;
        synchronized (mVideoLock) {
            releaseCodec(mVideoCodec);
            mVideoCodec = null;
        }
    }

    public void pause() {
        // Only the encode calls check this; the audio thread keeps reading and the listener keeps
        // getting raw data.
        mPaused = true;
    }

    public void resume() {
        mPaused = false;
    }

    public boolean isStarted() {
        return mStarted;
    }

    /**
     * The AudioRecord's session id, -1 while none records.
     */
    public int getSessionId() {
        // Read once, so a concurrent stop cannot null the field between the check and the call.
        AudioRecord record = mAudioRecord;
        return record != null ? record.getAudioSessionId() : -1;
    }

    public void requestSyncFrame() {
        // Asks the running encoder for a key frame; does nothing when no video encoder is running.
        setVideoParameter(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
    }

    public void setVideoBps(int bps) {
        // Changes the running encoder's bit rate; a later start uses VideoConfiguration.bps again.
        setVideoParameter(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bps);
    }

    private void setVideoParameter(String key, int value) {
        // Under the lock, so stop cannot release the codec between the null check and
        // setParameters.
        synchronized (mVideoLock) {
            if (mVideoCodec != null) {
                Bundle params = new Bundle();
                params.putInt(key, value);
                mVideoCodec.setParameters(params);
            }
        }
    }

    public void setWatermark(Watermark watermark) {
        // Pixels are copied once here, so later changes to the bitmap are not seen until it is set
        // again; null turns stamping off. The lock keeps a frame from seeing the new watermark
        // with the old pixel array. It may be set before start.
        synchronized (mVideoLock) {
            mWatermark = watermark;
            if (watermark != null) {
                int w = watermark.bitmap.getWidth();
                int h = watermark.bitmap.getHeight();
                mWatermarkPixels = new int[w * h];
                watermark.bitmap.getPixels(mWatermarkPixels, 0, w, 0, 0, w, h);
            }
        }
    }
}
