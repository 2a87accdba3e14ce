/*
 * Turns the exit survey's questions into an answer list when submit is pressed, then closes the
 * dialog and hands the list to TextRobotActivity.submitSurveyAnswers. Each question map supplies
 * its "id" and, in its nested "ord" map, its "type". Open-ended answers are read from the text box
 * whose tag is that id. Rating answers come from the "answer" key that SurveyRatingListener
 * writes. The question panel must still hold the tagged boxes when the button is clicked.
 */
package com.renratix.mobilecounter.android.app.v2;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Submit button of the exit survey (mode 0): collects one answer per question ("OpenEnded": the
 * text box tagged with the question id; "Rating": the kept star count), closes the dialog and
 * sends the answers.
 */
public class SurveySubmitListener implements View.OnClickListener {

    private final TextRobotActivity activity;
    private final Dialog dialog;
    private final ArrayList<Map<String, Object>> surveyList;
    private final LinearLayout questionPanel;
    private final int mode;

    public SurveySubmitListener(TextRobotActivity activity, Dialog dialog, ArrayList<Map<String, Object>> surveyList,
                                LinearLayout questionPanel, int mode) {
        this.activity = activity;
        this.dialog = dialog;
        this.surveyList = surveyList;
        this.questionPanel = questionPanel;
        this.mode = mode;
    }

    @Override
    public void onClick(View v) {
        ArrayList<Map<String, Object>> answers = new ArrayList<>();
        for (Map<String, Object> survey : surveyList) {
            // Every question must carry an "ord" map with a "type"; without one this line throws
            // before the dialog is dismissed.
            String type = ((Map) survey.get("ord")).get("type").toString();
            Object answer = null;
            if ("OpenEnded".equals(type)) {
                // findViewWithTag matches by equals, so the box must have been tagged with an
                // equal id object; if no EditText matches, the answer stays null.
                View input = questionPanel.findViewWithTag(survey.get("id"));
                if (input instanceof EditText) {
                    answer = ((EditText) input).getText().toString();
                }
            } else if ("Rating".equals(type)) {
                // Stays null until the user has moved the rating bar, because SurveyRatingListener
                // only writes on a change.
                answer = survey.get("answer");
            } else {
                // Questions of any other type get no entry in the answer list at all.
                continue;
            }
            HashMap<String, Object> item = new HashMap<>();
            item.put("id", survey.get("id"));
            // A missing answer is sent as an empty string, so each kept question has an entry;
            // e.g. an untouched rating gives id plus "".
            item.put("answer", answer == null ? "" : answer);
            answers.add(item);
        }
        dialog.dismiss();
        TextRobotActivity.submitSurveyAnswers(activity, answers);
    }
}
