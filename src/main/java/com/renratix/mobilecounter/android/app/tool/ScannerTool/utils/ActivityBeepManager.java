package com.renratix.mobilecounter.android.app.tool.ScannerTool.utils;

import android.app.Activity;
import android.media.AudioManager;

/**
 * The sound side of the scan screen. The scan screens play no beep on a decode, so all it does is
 * give the volume keys to the media stream while the scanner is open.
 */
public final class ActivityBeepManager {

    private final Activity activity;

    public ActivityBeepManager(Activity activity) {
        this.activity = activity;
        // While the scanner is open, the volume keys change the media volume instead of the
        // ringer.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    public synchronized void close() {
        // The volume keys go back to the system's default stream. Call this when the scanner
        // closes.
        activity.setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
    }
}
