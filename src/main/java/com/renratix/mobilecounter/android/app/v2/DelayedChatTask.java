package com.renratix.mobilecounter.android.app.v2;

/**
 * Runs once after the chat screen has loaded (mode 0): moves the list to the last row, so the
 * history loaded meanwhile ends at the newest message.
 */
public class DelayedChatTask implements Runnable {

    private final TextRobotActivity activity;
    private final int mode;

    public DelayedChatTask(TextRobotActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void run() {
        // This returns when the screen is finishing or no row has arrived yet. On an empty list
        // the index would be -1.
        if (activity.isFinishing() || activity.messages.isEmpty()) {
            return;
        }
        activity.scrollToMessage(activity.messages.size() - 1);
    }
}
