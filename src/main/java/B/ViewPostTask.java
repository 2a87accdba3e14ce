package B;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;

/**
 * Posted to the scan frame of the v4 scanner in landscape: once laid out, the frame is narrowed to
 * 250dp (the number and the flag tell the posted tasks apart).
 */
public class ViewPostTask implements Runnable {
    private final Activity activity;
    private final View view;
    private final int which;
    private final boolean flag;

    public ViewPostTask(Activity activity, View view, int which, boolean flag) {
        this.activity = activity;
        this.view = view;
        this.which = which;
        this.flag = flag;
    }

    @Override
    public void run() {
        // The cast works only while the frame's parent is a LinearLayout. Running after layout
        // means the frame already holds its layout params.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        // dpToPx turns 250dp into pixels for this screen's density, so the width looks the same on
        // every screen.
        layoutParams.width = ((GlobalVariable) activity.getApplicationContext()).dpToPx(activity, 250f);
        view.setLayoutParams(layoutParams);
    }
}
