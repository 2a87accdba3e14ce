package unnamed;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves a result screen as a picture in the gallery: the whole scrolled content is drawn, put on
 * a white background and stored as a JPEG under Pictures.
 */
public class ScreenshotUtil {

    /**
     * Draws the view into a bitmap. For a ScrollView (any ViewGroup with a child) the first child
     * is drawn at its full height, so the parts scrolled out of sight are in the picture too.
     */
    public static Bitmap captureView(View view) {
        View target = view;
        // Only the first child is drawn; other children of the group are left out of the picture.
        if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0) {
            target = ((ViewGroup) view).getChildAt(0);
        }
        // A view not yet laid out has size 0, which createBitmap rejects, so at least 1 pixel is
        // used.
        int width = Math.max(1, target.getWidth());
        int height = Math.max(1, target.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        target.draw(canvas);
        return bitmap;
    }

    /**
     * Puts the capture on a white background. Transparent areas (views without a background)
     * would otherwise turn black in the JPEG.
     */
    public static Bitmap processImage(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // White is painted first, then the capture over it, so transparent pixels end up white.
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, 0, 0, null);
        return result;
    }

    /**
     * Stores the bitmap as a JPEG in the shared Pictures collection, named with the current time.
     * Nothing is stored when the bitmap is null or the gallery refuses the entry.
     */
    public static void saveImage(Bitmap bitmap, Activity activity) {
        if (bitmap == null) {
            return;
        }
        ContentResolver resolver = activity.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "ehab_" + System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
            // The pending flag hides the entry from other apps until it is cleared after writing.
            values.put(MediaStore.Images.Media.IS_PENDING, 1);
        }
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            return;
        }
        OutputStream out = null;
        try {
            out = resolver.openOutputStream(uri);
            if (out != null) {
                // Quality 100 is the least lossy JPEG setting.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
        // Runs whether or not writing succeeded, so the entry never stays pending.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.clear();
            values.put(MediaStore.Images.Media.IS_PENDING, 0);
            resolver.update(uri, values, null, null);
        }
    }
}
