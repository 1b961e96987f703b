/*
 * Decodes an image file at reduced resolution: a bounds-only pass reads its size,
 * calculateInSampleSize turns that and the requested size into a power-of-two factor, and a second
 * pass decodes with it.
 */
package app.invoice.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public abstract class BitmapSampler {
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        // Example: 4000x3000 with 1000x1000 requested halves to 2000x1500; the loop doubles 1 to
        // 2, then 1500/2 = 750 < 1000 stops it, so 2 is returned.
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            // largest power of two that keeps both sides at least the requested size
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmap(String pathName, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With this flag decodeFile fills only outWidth and outHeight, which the factor
        // calculation needs before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options);
        options.inSampleSize = BitmapSampler.calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(pathName, options);
    }
}
