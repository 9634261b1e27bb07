/*
 * Blurs bitmaps for Glide by drawing the source into a smaller ARGB_8888 bitmap, then running
 * three row-then-column box-blur passes over its pixel array. transform hands every request to the
 * static blur, without using the pool or the requested size, so the result is the source size
 * divided by sampling. equals, hashCode and updateDiskCacheKey depend only on radius and sampling,
 * so Glide treats two instances with the same pair as one transformation when caching.
 */
package com.lannevel.union.sdk.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Glide transformation that blurs: the image is scaled down by {@code sampling}, then blurred with
 * three box-blur passes of {@code radius} pixels (close to a Gaussian blur). The backdrop of the
 * mature feed cards uses it, and {@link #blur} serves the snapshot fallback.
 */
public class BlurTransformation extends BitmapTransformation {

    /**
     * Part of both hashCode and the disk cache key, so the keys of this class stay apart from
     * those of other transformations.
     */
    private static final String ID = "com.lannevel.union.sdk.ui.BlurTransformation";

    private final int radius;
    private final int sampling;

    public BlurTransformation(int radius, int sampling) {
        this.radius = radius;
        this.sampling = sampling;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        return blur(toTransform, radius, sampling);
    }

    /**
     * Returns a new, blurred and scaled-down copy of {@code source}; the source is left as it is.
     */
    public static Bitmap blur(Bitmap source, int radius, int sampling) {
        if (source == null) {
            return null;
        }
        // A sampling below 1 counts as 1. The division truncates, so a 1080x720 source with
        // sampling 4 gives 270x180, and Math.max keeps a tiny source at least 1x1.
        int s = Math.max(1, sampling);
        int width = Math.max(1, source.getWidth() / s);
        int height = Math.max(1, source.getHeight() / s);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // With the canvas scaled by 1/s, the whole source drawn at the origin fills the small
        // bitmap, and FILTER_BITMAP_FLAG smooths the downscale.
        canvas.scale(1f / s, 1f / s);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(source, 0, 0, paint);

        // A negative radius counts as 0, which returns the scaled copy without any blur.
        int r = Math.max(0, radius);
        if (r == 0) {
            return bitmap;
        }
        int[] pixels = new int[width * height];
        int[] buffer = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // Each pass blurs rows from pixels into buffer and then columns from buffer back into
        // pixels, so the finished result is in pixels.
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, buffer, width, height, r, true);
            boxBlur(buffer, pixels, width, height, r, false);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * One box-blur pass along rows ({@code horizontal}) or columns, from {@code in} into
     * {@code out}; the window is clamped at the edges.
     */
    private static void boxBlur(int[] in, int[] out, int width, int height, int r, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        // With r = 2 the window holds 5 pixels, and each channel sum is divided by 5, which keeps
        // every channel within 0 to 255.
        int window = 2 * r + 1;
        for (int line = 0; line < lines; line++) {
            int a = 0, red = 0, g = 0, b = 0;
            // Seeds the sums for position 0; clamping repeats the edge pixel, so with r = 2 pixel
            // 0 is counted three times (i = -2, -1, 0) plus pixels 1 and 2.
            for (int i = -r; i <= r; i++) {
                int p = in[index(line, clamp(i, length), width, horizontal)];
                // The unsigned shift keeps alpha from sign-extending, while the other channels are
                // masked to 8 bits.
                a += p >>> 24;
                red += (p >> 16) & 0xFF;
                g += (p >> 8) & 0xFF;
                b += p & 0xFF;
            }
            // After writing position i, the sums drop the pixel at i - r and add the one at i + r
            // + 1, both clamped, giving the window for i + 1 in constant time.
            for (int i = 0; i < length; i++) {
                out[index(line, i, width, horizontal)] =
                        ((a / window) << 24) | ((red / window) << 16) | ((g / window) << 8) | (b / window);
                int leaving = in[index(line, clamp(i - r, length), width, horizontal)];
                int entering = in[index(line, clamp(i + r + 1, length), width, horizontal)];
                a += (entering >>> 24) - (leaving >>> 24);
                red += ((entering >> 16) & 0xFF) - ((leaving >> 16) & 0xFF);
                g += ((entering >> 8) & 0xFF) - ((leaving >> 8) & 0xFF);
                b += (entering & 0xFF) - (leaving & 0xFF);
            }
        }
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }

    private static int index(int line, int i, int width, boolean horizontal) {
        // For columns, line is the x coordinate and i the row.
        return horizontal ? line * width + i : i * width + line;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlurTransformation
                && ((BlurTransformation) o).radius == radius
                && ((BlurTransformation) o).sampling == sampling;
    }

    @Override
    public int hashCode() {
        return ID.hashCode() + radius * 1000 + sampling * 10;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // Radius and sampling are in the key, so results blurred with different values are cached
        // separately on disk.
        messageDigest.update((ID + "(radius=" + radius + ", sampling=" + sampling + ")").getBytes(Charset.forName("UTF-8")));
    }
}
