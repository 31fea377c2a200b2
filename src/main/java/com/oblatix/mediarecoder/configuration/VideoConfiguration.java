package com.oblatix.mediarecoder.configuration;

/**
 * H.264 encoder settings; the camera preview is opened at the same size. Taken at the next camera
 * open or encoder start.
 */
public class VideoConfiguration {
    public final int width;
    public final int height;
    public final int fps;
    /**
     * bits per second
     */
    public final int bps;
    /**
     * seconds between I frames
     */
    public final int ifi;

    public VideoConfiguration(int width, int height, int fps, int bps, int ifi) {
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.bps = bps;
        this.ifi = ifi;
    }
}
