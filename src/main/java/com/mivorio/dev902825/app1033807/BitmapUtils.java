/*
 * Reads a stream fully into memory, decodes only its bounds to pick a power-of-two sample size,
 * then decodes the same bytes again at that size. The static width and height bounds are kept for
 * callers to read back, and isSizeSet tells whether both have been set.
 */
package com.mivorio.dev902825.app1033807;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes bitmaps no larger than needed. The bounds start unset (0) and BitmapLoader sets them
 * from the device once.
 */
public final class BitmapUtils {
    /**
     * Package-private so code in this package can set them; 0 means unset.
     */
    static int maxWidth;
    static int maxHeight;

    private BitmapUtils() {
    }

    public static boolean isSizeSet() {
        return maxWidth > 0 && maxHeight > 0;
    }

    public static int getMaxWidth() {
        return maxWidth;
    }

    public static int getMaxHeight() {
        return maxHeight;
    }

    /**
     * The largest power of two that keeps both sides at least as large as asked; 1 when either
     * bound is 0 or the image is already small enough. A 4000x3000 image asked for 1000x1000 gives
     * 2 (2000x1500), not 4 (1000x750).
     */
    static int calculateSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int sampleSize = 1;
        if (reqWidth > 0 && reqHeight > 0) {
            // Integer division rounds down, e.g. a 1999x1999 image asked for 1000x1000 stays at 1
            // because 1999/2 is 999, which is less than 1000.
            while (width / (sampleSize * 2) >= reqWidth && height / (sampleSize * 2) >= reqHeight) {
                sampleSize *= 2;
            }
        }
        return sampleSize;
    }

    /**
     * Returns null for data that is not an image.
     */
    public static Bitmap decodeSampledBitmap(InputStream stream, int reqWidth, int reqHeight) throws IOException {
        // Buffered whole because the data is decoded twice, once for bounds and once for pixels,
        // and a stream can't in general be rewound.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = stream.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        byte[] data = bytes.toByteArray();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled; for data that is
        // not an image they are -1, which keeps the sample size at 1.
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        // Like the bounds pass, this decode returns null for data that is not an image.
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
}
