// Stand-in for the marketing SDK's in-app close button drawable (the SDK is not served by any
// registry): the button image scaled to the close button size.
package s1;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class CloseButtonDrawable extends BitmapDrawable {

    public CloseButtonDrawable(Context context, Bitmap bitmap, int size, boolean highlighted) {
        super(context.getResources(), Bitmap.createScaledBitmap(bitmap, size, size, true));
        setBounds(0, 0, size, size);
    }
}
