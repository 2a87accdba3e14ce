/*
 * Decides, from the response of the maintenance announcement request, whether to show an
 * announcement before opening a menu page. A response with code 1 and non-empty data shows a
 * dialog built from data's content. Any other code, empty data or an exception while reading the
 * response goes straight to the activity's openMenuPage. Type "L" gets a two-button dialog whose
 * confirm button opens data's link through LinkDialogOkListener. Every other type gets a
 * one-button dialog that may open the page through DialogDismissNavigateListener, and both
 * listeners reach the activity and menuIndex fields through package access.
 */
package com.renratix.mobilecounter.android.app.v3;

import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renratix.mobilecounter.R;

import java.util.Map;

import com.renratix.mobilecounter.android.app.tool.HttpsConnection.RequestTaskHandler;

public class AnnouncementCallback implements RequestTaskHandler {
    final MainMenuV3Activity activity; // Member variable to hold the reference
    /**
     * The 1-based menu number (1 to 8) from the activity; openMenuPage subtracts 1 itself.
     */
    final int menuIndex;

    public AnnouncementCallback(MainMenuV3Activity activity, int menuIndex) {
        this.activity = activity; // Pass the constructor to set the field
        this.menuIndex = menuIndex;
    }

    @Override
    public void onPostExecute(Map result) {
        try {
            // Unboxing throws if "code" is missing or not an Integer, and the catch below then
            // opens the page.
            if ((int) result.get("code") == 1) {
                // An empty string means there is no announcement; a missing "data" key throws here
                // and also falls to the catch.
                if (!result.get("data").toString().equals("")) {
                    Map data  = (Map) result.get("data");
                    String interrupt = data.get("interrupt").toString();
                    String type = data.get("type").toString();
                    String content = data.get("content").toString();

                    if ("L".equals(type)) {
                        String submitName = data.get("submitName").toString();
                        String link = data.get("link").toString();

                        final AlertDialog dialog =
                                new AlertDialog.Builder(this.activity, R.style.errorDialog_v2).create();
                        // Not cancelable, so back presses and outside taps leave it open. It is
                        // shown before setContentView so AlertDialog's own content setup runs
                        // first and the custom view then replaces it.
                        dialog.setCancelable(false);
                        dialog.show();

                        final View view = this.activity.getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
                        dialog.getWindow().setContentView(view);

                        TextView msg_textView = view.findViewById(R.id.msg_textView);
                        msg_textView.setText(content);

                        LinearLayout ok_btn = view.findViewById(R.id.ok_btn);
                        LinearLayout close_btn = view.findViewById(R.id.close_btn);

                        TextView close_textView = view.findViewById(R.id.close_textView);
                        TextView ok_textView = view.findViewById(R.id.ok_textView);
                        ok_textView.setText(submitName);
                        close_textView.setText(this.activity.getResources().getString(R.string.dialog_btn_cancel));

                        close_btn.setVisibility(View.VISIBLE);

                        ok_btn.setOnClickListener(
                            new LinkDialogOkListener(
                                this,
                                dialog,
                                interrupt,
                                link
                            )
                        );
                        // Cancel only dismisses, so the user stays on the menu and gets neither
                        // the link nor the page.
                        close_btn.setOnClickListener(new DialogDismissListener(this, dialog));

                        dialog.getWindow().getDecorView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    } else {
                        final AlertDialog dialog =
                            new AlertDialog.Builder(this.activity, R.style.errorDialog_v2).create();
                        dialog.setCancelable(false);
                        dialog.show();

                        final View view = this.activity.getLayoutInflater().inflate(R.layout.layout_new_error_dialog_v3, null);
                        dialog.getWindow().setContentView(view);

                        TextView msg_textView = view.findViewById(R.id.msg_textView);
                        msg_textView.setText(content);

                        LinearLayout ok_btn = view.findViewById(R.id.ok_btn);

                        // Dismisses, then opens the page unless interrupt is "Y".
                        ok_btn.setOnClickListener(new DialogDismissNavigateListener(this, dialog, interrupt));

                        dialog.getWindow().getDecorView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    }
                } else {
                    this.activity.openMenuPage(this.menuIndex);
                }
            } else {
                this.activity.openMenuPage(this.menuIndex);
            }
        } catch (Exception e) {
            Log.getStackTraceString(e);
            // Any failure in reading the response still lets the user reach the page.
            this.activity.openMenuPage(this.menuIndex);
        }
    }

    @Override
    public void loginTimeOut(Map errorResult) {
    }
}
