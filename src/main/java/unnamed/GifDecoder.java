/*
 * Declares a GIF decoder that returns frames one at a time as Bitmaps, exposes its source
 * ByteBuffer and accepts a default Bitmap config. Its nested BitmapProvider hands out and takes
 * back the bitmaps and the byte and int arrays that decoding uses.
 */
package unnamed;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public interface GifDecoder {

    Bitmap getNextFrame();

    void c();

    int a();

    void clear();

    void setDefaultBitmapConfig(Bitmap.Config config);

    int d();

    int e();

    interface BitmapProvider {

        Bitmap obtain(int width, int height, Bitmap.Config config);

        void release(Bitmap bitmap);

        byte[] obtainByteArray(int size);

        void release(byte[] bytes);

        int[] obtainIntArray(int size);

        void release(int[] array);

    }

    int f();

    ByteBuffer getData();

    void h();

}
