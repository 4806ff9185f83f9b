/*
 * Two bitmap helpers: choosing a power-of-two sample size for a downscaled decode, and writing a
 * bitmap to a file.
 */
package me.pqpo.cardmanger.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

    /**
     * The largest power of two that, as inSampleSize, still decodes the picture in options (read
     * with inJustDecodeBounds) at least reqWidth wide and reqHeight high.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // Doubles while the next step still meets both minimums. Example: a 4000x3000 picture with
        // a request of 1000x700. 2 gives 2000x1500 and 4 gives 1000x750, but 8 gives 500 wide,
        // below 1000, so the result is 4.
        while (options.outWidth / (inSampleSize * 2) >= reqWidth
                && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * True when the bitmap was written to the file.
     */
    public static boolean saveBitmap(File file, Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        // The stream closes either way. An IOException from opening or closing turns into false.
        try (FileOutputStream out = new FileOutputStream(file)) {
            // compress itself returns false when it cannot encode or write.
            return bitmap.compress(format, quality, out);
        } catch (IOException e) {
            return false;
        }
    }
}
