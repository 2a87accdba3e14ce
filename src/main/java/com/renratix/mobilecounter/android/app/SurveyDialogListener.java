package com.renratix.mobilecounter.android.app;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import java.util.ArrayList;
import java.util.Map;

/**
 * Decline button of the chat exit survey (mode 2): closes the survey without answers and leaves
 * the chat screen.
 */
public class SurveyDialogListener implements View.OnClickListener {

    private final Activity activity;
    private final Dialog dialog;
    private final ArrayList<Map<String, Object>> surveyList;
    private final int mode;

    public SurveyDialogListener(Activity activity, Dialog dialog, ArrayList<Map<String, Object>> surveyList, int mode) {
        this.activity = activity;
        this.dialog = dialog;
        this.surveyList = surveyList;
        this.mode = mode;
    }

    @Override
    public void onClick(View v) {
        // Dismissing before finish keeps the dialog from leaking the window of the finishing
        // activity.
        dialog.dismiss();
        activity.finish();
    }
}
