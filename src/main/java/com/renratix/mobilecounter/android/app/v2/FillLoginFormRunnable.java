/*
 * Puts fixed values into the login screen's account and password fields, hides the account field's
 * end icon and dismisses the text progress dialog, so it must run on the UI thread.
 */
package com.renratix.mobilecounter.android.app.v2;

class FillLoginFormRunnable implements Runnable {
    private final LoginV2Activity activity;

    public FillLoginFormRunnable(LoginV2Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.account_editText.setText("0900000000");
        activity.mypword_editText.setText("PASSWORD_PLACEHOLDER");
        activity.til_account.setEndIconVisible(false);
        activity.progress_dialog_text.dismiss();
    }
}
