package com.renratix.mobilecounter.android.app.v2;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;

import java.util.Map;

/**
 * Reply of the chat close request (mode 0). When the close came from the idle timer (flag true),
 * the server's message is shown; a close from the exit survey shows nothing.
 */
public class ChatCloseCallback implements RequestTaskHandler {

    private final TextRobotActivity activity;
    private final boolean callBackFlag;
    private final int mode;

    public ChatCloseCallback(TextRobotActivity activity, boolean callBackFlag, int mode) {
        this.activity = activity;
        this.callBackFlag = callBackFlag;
        this.mode = mode;
    }

    @Override
    public void onPostExecute(Map<String, Object> response) {
        // The progress dialog closes on every reply first, so it never stays up when no message
        // follows.
        activity.progressDialog.dismiss();
        // A message shows only for an idle-timer close, and not once the screen is finishing, when
        // there is no window left to show a dialog on.
        if (callBackFlag && !activity.isFinishing() && response.get("message") != null) {
            activity.showNoticeDialog(response.get("message").toString());
        }
    }

    @Override
    public void loginTimeOut(Map<String, Object> response) {
        activity.progressDialog.dismiss();
    }
}
