package unnamed;

import android.content.Context;

/**
 * Text sizes that follow the system font size only up to a limit, for labels in fixed-size boxes
 * (application numbers, dialog buttons, point counters).
 */
public class DisplayUtil {

    /** Largest system font scale the scaled labels follow. */
    public static final float MAX_FONT_SCALE = 1.3f;

    /**
     * The sp value to pass to setTextSize so that the label grows with the user's font scale up
     * to MAX_FONT_SCALE and no further. For example, 16 at font scale 2.0 gives 10.4, which shows
     * as 16 x 1.3 = 20.8 sp; at font scale 1.15 it stays 16.
     */
    public static float scaleTextSize(Context context, float sp) {
        // The scale is read from the current configuration on each call, so a result computed
        // earlier is not updated after the user changes the font size.
        float fontScale = context.getResources().getConfiguration().fontScale;
        if (fontScale > MAX_FONT_SCALE) {
            // Dividing by fontScale cancels the system scaling, and multiplying by MAX_FONT_SCALE
            // applies the cap instead. At exactly 1.3 both branches give the same size.
            return sp * MAX_FONT_SCALE / fontScale;
        }
        return sp;
    }
}
