package K3;

import android.view.View;
import android.widget.LinearLayout;

/**
 * Posted to the scan frame of the v4 scanner for the invoice types: once laid out, the frame
 * takes the weight of the barcode frame (the number tells the two invoice screens apart).
 */
public class ImageAnimator implements Runnable {
    private final View view;
    private final int which;

    public ImageAnimator(View view, int which) {
        this.view = view;
        this.which = which;
    }

    @Override
    public void run() {
        // The frame's parent must be a LinearLayout, since weight belongs only to LinearLayout
        // params.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        // Weight 100 gives this frame the same share of the free space as the barcode frame.
        layoutParams.weight = 100f;
        view.setLayoutParams(layoutParams);
    }
}
