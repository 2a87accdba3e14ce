package com.renratix.mobilecounter.android.app.v2;

import android.util.Log;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * Replies of the chat requests that carry no messages. Mode 0: survey answers sent, the screen
 * closes. Mode 1: the chat was registered ("inComing"); the reply gives the chatId and, when the
 * chat has one, the exit survey ("Survey"). Mode 2: live-agent chat opened; a reply other than
 * code 1 shows its message.
 */
public class ChatRequestCallback implements RequestTaskHandler {

    private final TextRobotActivity activity;
    private final int mode;

    public ChatRequestCallback(TextRobotActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onPostExecute(Map<String, Object> response) {
        activity.progressDialog.dismiss();
        try {
            switch (mode) {
                case 0:
                    // Mode 0 closes the screen whatever the reply holds.
                    activity.finish();
                    break;
                case 1:
                    // A reply without "chatId" keeps the id already held.
                    if (response.get("chatId") != null) {
                        activity.chatId = response.get("chatId").toString();
                    }
                    if (response.containsKey("Survey")) {
                        // The whole reply is kept, not only "Survey", and it replaces any earlier
                        // survey data.
                        activity.surveyData = new HashMap(response);
                    }
                    break;
                case 2:
                    // String.valueOf turns both Integer 1 and String "1" into "1", so either
                    // counts as success. A missing code becomes "null" and counts as failure.
                    if (!"1".equals(String.valueOf(response.get("code"))) && response.get("message") != null) {
                        activity.showNoticeDialog(response.get("message").toString());
                    }
                    break;
            }
        } catch (Exception e) {
            Log.getStackTraceString(e);
        }
    }

    @Override
    public void loginTimeOut(Map<String, Object> response) {
        activity.progressDialog.dismiss();
    }
}
