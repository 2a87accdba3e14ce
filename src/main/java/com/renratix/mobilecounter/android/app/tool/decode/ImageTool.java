package com.renratix.mobilecounter.android.app.tool.decode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Bitmap and unit helpers for the upload and notice screens: dp/px conversion, decoding a photo
 * file scaled to the size of its preview, rotating by the EXIF angle the caller read, and the
 * Base64 text the apply/feedback APIs take for image1..image5.
 */
public class ImageTool {

    /**
     * dp to px, rounded to nearest. For example, 10 dp at density 3.0 gives 30 px.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 and casting to int rounds half up for positive values, e.g. 3 dp at density
        // 1.5 = 4.5 gives 5 px.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * px to dp, rounded to nearest. For example, 1080 px at density 3.0 gives 360 dp.
     */
    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * Decodes the image file at path so that it fits within reqWidth by reqHeight, keeping its
     * aspect ratio. The file is first sampled down by a power of two (so a 4000x3000 photo is
     * never held at full size), then scaled to fit if it is still larger. Returns null when the
     * file is missing or is not an image, which the callers' size check (0 KB) reports as a
     * failed decode.
     */
    public static Bitmap getBitmapByViewSize(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only the size is read and no pixels are allocated. A size
        // that is not positive means the file could not be decoded.
        BitmapFactory.decodeFile(path, options);
        int width = options.outWidth;
        int height = options.outHeight;
        if (width <= 0 || height <= 0) {
            return null;
        }

        int inSampleSize = 1;
        // Halve while both sides stay at least the requested size.
        while ((width / (inSampleSize * 2)) >= reqWidth && (height / (inSampleSize * 2)) >= reqHeight) {
            inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }

        // Taking the smaller ratio keeps the aspect ratio, e.g. 1000x750 into 800x800 gives 0.8
        // and 800x600. A ratio of 1 or more leaves the bitmap unscaled, never enlarged.
        float ratio = Math.min((float) reqWidth / bitmap.getWidth(), (float) reqHeight / bitmap.getHeight());
        if (ratio < 1f) {
            // Math.max keeps both sides at least 1 px for very thin images.
            int dstWidth = Math.max(1, Math.round(bitmap.getWidth() * ratio));
            int dstHeight = Math.max(1, Math.round(bitmap.getHeight() * ratio));
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, dstWidth, dstHeight, true);
            // createScaledBitmap can return the same object when the size is unchanged. Recycling
            // it then would recycle the bitmap being returned.
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            bitmap = scaled;
        }
        return bitmap;
    }

    /**
     * Returns a copy of the bitmap turned clockwise by degrees (90, 180 or 270 from the EXIF
     * orientation); width and height swap for 90 and 270.
     */
    public static Bitmap rotateImage(Bitmap source, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Returns a new bitmap. The source is not recycled here, so its caller still owns it.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * The bitmap as JPEG (quality 90, the same encoding the KB size checks measure) in Base64
     * without line breaks. A null bitmap gives null.
     */
    public static String encodeTobase64(Bitmap image) {
        if (image == null) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 90, baos);
        byte[] bytes = baos.toByteArray();
        // NO_WRAP keeps the text on one line.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * Decodes Base64 image text (as made by encodeTobase64) back into a bitmap; null when the text
     * is not an image.
     */
    public static Bitmap decodeBase64(String input) {
        // DEFAULT accepts text with or without line breaks. Text with bad Base64 padding throws
        // IllegalArgumentException.
        byte[] decodedBytes = Base64.decode(input, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }
}
