package com.oblatix.mediarecoder.audio;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;

/**
 * AAC-LC encoder for the microphone's PCM, at a fixed sample rate and channel count.
 */
public class AudioEncoder {
    public static final String MIME = MediaFormat.MIMETYPE_AUDIO_AAC;
    /**
     * 44100 Hz is the one rate that every Android device records.
     */
    public static final int SAMPLE_RATE = 44100;
    public static final int CHANNEL_COUNT = 1;
    public static final int BIT_RATE = 64000;
    /**
     * The index of SAMPLE_RATE in ADTS's sampling frequency table.
     */
    private static final int ADTS_FREQ_INDEX = 4;

    /**
     * A configured AAC encoder, not yet started.
     */
    public static MediaCodec create() throws IOException {
        MediaFormat format = MediaFormat.createAudioFormat(MIME, SAMPLE_RATE, CHANNEL_COUNT);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        MediaCodec codec = MediaCodec.createEncoderByType(MIME);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        return codec;
    }

    /**
     * Writes the 7-byte ADTS header (no CRC) into packet[0..6]; packetLen counts the header too.
     */
    public static void addADTStoPacket(byte[] packet, int packetLen) {
        int profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
        packet[0] = (byte) 0xFF;
        packet[1] = (byte) 0xF1;
        packet[2] = (byte) (((profile - 1) << 6) + (ADTS_FREQ_INDEX << 2) + (CHANNEL_COUNT >> 2));
        packet[3] = (byte) (((CHANNEL_COUNT & 3) << 6) + (packetLen >> 11));
        packet[4] = (byte) ((packetLen & 0x7FF) >> 3);
        packet[5] = (byte) (((packetLen & 7) << 5) + 0x1F);
        packet[6] = (byte) 0xFC;
    }
}
