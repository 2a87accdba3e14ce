package com.renratix.mobilecounter.android.app.v2;

import android.util.Log;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Replies that add rows to the conversation. Mode 0: the chat history ("chatRecord") of the last
 * chat; its "data" rows are added as history rows ("talking"). Mode 1: the robot's answer to a
 * question ("qaAnswerApp"), added as one reply row. The list then scrolls to its last row.
 */
public class ChatReplyCallback implements RequestTaskHandler {

    private final TextRobotActivity activity;
    // mode 0: the id of the last chat; mode 1: the event type of the question.
    private final String key;
    private final int mode;

    public ChatReplyCallback(TextRobotActivity activity, String key, int mode) {
        this.activity = activity;
        this.key = key;
        this.mode = mode;
    }

    @Override
    public void onPostExecute(Map<String, Object> response) {
        activity.progressDialog.dismiss();
        try {
            if (mode == 0) {
                // If "data" is missing or not a list, mode 0 adds nothing, and the return also
                // skips the list refresh and the scroll.
                if (!(response.get("data") instanceof List)) {
                    return;
                }
                for (Object row : (List) response.get("data")) {
                    // Each row is copied before "talking" and "type" are set, so the maps inside
                    // the reply stay unchanged.
                    HashMap<String, Object> message = new HashMap<>((Map<String, Object>) row);
                    message.put("talking", key);
                    addMessage(message);
                }
            } else {
                // Mode 1 adds the whole reply as one row, copied into a new map.
                addMessage(new HashMap<>(response));
            }
            activity.messageAdapter.notifyDataSetChanged();
            // The scroll is skipped on an empty list, where size() - 1 would be -1.
            if (!activity.messages.isEmpty()) {
                activity.scrollToMessage(activity.messages.size() - 1);
            }
        } catch (Exception e) {
            Log.getStackTraceString(e);
        }
    }

    /**
     * The list adapter picks the row layout by "type"; a row without one is a reply row.
     */
    private void addMessage(HashMap<String, Object> message) {
        if (message.get("type") == null) {
            message.put("type", "Robot");
        }
        activity.messages.add(message);
    }

    @Override
    public void loginTimeOut(Map<String, Object> response) {
        activity.progressDialog.dismiss();
    }
}
