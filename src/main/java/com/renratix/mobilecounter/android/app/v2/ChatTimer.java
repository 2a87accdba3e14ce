package com.renratix.mobilecounter.android.app.v2;

import android.os.CountDownTimer;

/**
 * Idle timer of the chat screen: when it runs out without a new message, the chat is closed and
 * the close reply is shown to the user (mode 0 is the only one).
 */
public class ChatTimer extends CountDownTimer {

    private final TextRobotActivity activity;
    private final int mode;

    public ChatTimer(TextRobotActivity activity, long millisInFuture, int mode) {
        // Ticks once a second, but onTick does nothing, so only onFinish has an effect.
        super(millisInFuture, 1000);
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
        // No close request goes out once the screen is finishing.
        if (activity.isFinishing()) {
            return;
        }
        // true marks this as an idle-timer close.
        activity.closeChat(true);
    }
}
