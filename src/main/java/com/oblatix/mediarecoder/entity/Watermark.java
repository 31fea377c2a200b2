package com.oblatix.mediarecoder.entity;

import android.graphics.Bitmap;

/**
 * A bitmap stamped into each frame that goes to the video encoder, its top left corner at (x, y)
 * of the frame; fully transparent pixels leave the frame as it is.
 */
public class Watermark {
    public final Bitmap bitmap;
    public final int x;
    public final int y;

    public Watermark(Bitmap bitmap, int x, int y) {
        this.bitmap = bitmap;
        this.x = x;
        this.y = y;
    }
}
