package app.invoice.util;

import android.graphics.Bitmap;

/**
 * Any pixel whose int is not exactly 0 counts as content, so a transparent pixel with colour bits
 * set is kept.
 */
public abstract class BitmapTrimmer {
    // Crops away the fully transparent border around the bitmap's content.
    public static final Bitmap trimBorders(Bitmap source) {
        int lastX = source.getWidth();
        int lastY = source.getHeight();
        int[] pixels = new int[source.getWidth() * source.getHeight()];
        source.getPixels(pixels, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());

        // leftmost column holding a non-transparent pixel
        int firstX = 0;
        findFirstX:
        for (int x = 0; x < source.getWidth(); x++) {
            for (int y = 0; y < source.getHeight(); y++) {
                if (pixels[source.getWidth() * y + x] != 0) {
                    firstX = x;
                    break findFirstX;
                }
            }
        }

        // topmost row holding a non-transparent pixel
        int firstY = 0;
        findFirstY:
        for (int y = 0; y < source.getHeight(); y++) {
            // Columns left of firstX are known to be empty, so the row search starts at firstX.
            for (int x = firstX; x < source.getWidth(); x++) {
                if (pixels[source.getWidth() * y + x] != 0) {
                    firstY = y;
                    break findFirstY;
                }
            }
        }

        // end (exclusive) of the rightmost column holding a non-transparent pixel
        findLastX:
        for (int x = source.getWidth() - 1; x >= firstX; x--) {
            // Rows above firstY are known to be empty.
            for (int y = source.getHeight() - 1; y >= firstY; y--) {
                if (pixels[source.getWidth() * y + x] != 0) {
                    lastX = x + 1;
                    break findLastX;
                }
            }
        }

        // end (exclusive) of the bottom row holding a non-transparent pixel
        findLastY:
        for (int y = source.getHeight() - 1; y >= firstY; y--) {
            for (int x = source.getWidth() - 1; x >= firstX; x--) {
                if (pixels[source.getWidth() * y + x] != 0) {
                    lastY = y + 1;
                    break findLastY;
                }
            }
        }

        // A fully transparent bitmap keeps the full bounds and comes back uncropped. Example: a
        // 100x50 bitmap with content in columns 10-19 and rows 5-9 crops to x=10, y=5, 10x5.
        return Bitmap.createBitmap(source, firstX, firstY, lastX - firstX, lastY - firstY);
    }
}
