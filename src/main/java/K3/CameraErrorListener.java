package K3;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * OK of the camera error dialog: closes the scanner (the number tells the buttons apart).
 */
public class CameraErrorListener implements DialogInterface.OnClickListener {
    private final int which;
    private final Activity activity;

    public CameraErrorListener(int which, Activity activity) {
        this.which = which;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int button) {
        // The scanner cannot go on without the camera, so OK ends the activity whatever button
        // value comes in.
        activity.finish();
    }
}
