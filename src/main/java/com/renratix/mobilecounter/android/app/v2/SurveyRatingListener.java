package com.renratix.mobilecounter.android.app.v2;

import android.widget.RatingBar;

import java.util.Map;

/**
 * Keeps the star count of a "Rating" survey question in the question's "answer".
 */
public class SurveyRatingListener implements RatingBar.OnRatingBarChangeListener {

    private final Map<String, Object> survey;

    public SurveyRatingListener(Map<String, Object> survey) {
        this.survey = survey;
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // The float rating is cut to whole stars and kept as a string, e.g. 3.5 becomes "3".
        // Changes made by code are kept as well as the user's.
        survey.put("answer", String.valueOf((int) rating));
    }
}
