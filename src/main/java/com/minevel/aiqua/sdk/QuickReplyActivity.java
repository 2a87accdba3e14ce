/*
 * Shows a prompt screen that asks for an e-mail address or a phone number and stores the accepted
 * value through AiquaManager. onCreate picks the mode from intent booleans and lets an optional
 * qgPayload bundle override the title, message, hint and digit count. It then attaches validation
 * for that mode. Two send buttons carry the state: the white one shows while input is invalid and
 * only raises a toast, and the black one shows when input is valid, saves the value and finishes.
 * In the unknown mode no listeners are attached.
 */
package com.minevel.aiqua.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Pattern;

import sdkcore.AiquaManager;

public class QuickReplyActivity extends Activity {
    public static final int NONE;
    public String hintText;
    /**
     * This is the required phone length. It is 10 unless qgPayload supplies qgNumDigits, and it
     * also caps the input through the LengthFilter, so typed text never exceeds it.
     */
    public int maxDigits = 10;
    public String shareType;

    static {
        NONE = 0;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Removes the notification posted under this fixed id when the screen opens.
        NotificationJobIntentService.cancelNotification(this, 281739);
        setContentView(getResourceId("activity_quick_reply", "layout"));
        final ImageButton imageButton = (ImageButton) findViewById(getResourceId("send_btn_white", "id"));
        // The black button starts hidden, so the white, rejecting button shows until the input
        // validates.
        final ImageButton imageButton2 = (ImageButton) findViewById(getResourceId("send_btn_black", "id"));
        imageButton2.setVisibility(View.INVISIBLE);
        final EditText editText = (EditText) findViewById(getResourceId("edit_text", "id"));
        Intent intent = getIntent();
        // E-mail is checked first, so an intent with both flags set is treated as an e-mail
        // request. With neither flag, shareType is unknown and hintText stays null.
        if (intent.getBooleanExtra("shareEmail", false)) {
            this.shareType = "shareEmail";
            this.hintText = "Enter your e-mail address";
        } else if (intent.getBooleanExtra("sharePhoneNumber", false)) {
            this.shareType = "sharePhoneNumber";
            this.hintText = "Enter your 10 digit phone number";
        } else {
            this.shareType = "unknown";
        }
        BaseBundle bundleExtra = getIntent().getBundleExtra("qgPayload");
        if (bundleExtra != null) {
            ((TextView) findViewById(getResourceId("title", "id"))).setText(bundleExtra.getString("title"));
            ((TextView) findViewById(getResourceId("message", "id"))).setText(bundleExtra.getString("message"));
            // A missing qgHint falls back to the default hint chosen for the mode above.
            String string = bundleExtra.getString("qgHint");
            if (string == null) {
                string = this.hintText;
            }
            this.hintText = string;
            // This is read before the phone listeners below are built, and they read maxDigits
            // when they run.
            this.maxDigits = bundleExtra.getInt("qgNumDigits", 10);
        }
        editText.setHint(this.hintText);
        if ("shareEmail".equals(this.shareType)) {
            editText.setInputType(1);
            editText.addTextChangedListener(new TextWatcher() {
                @Override // android.text.TextWatcher
                public final void afterTextChanged(Editable editable) {
                    String obj = editText.getText().toString();
                    QuickReplyActivity.this.getClass();
                    boolean z = false;
                    // Empty text counts as invalid without running the pattern.
                    if (obj != null && !"".equals(obj)) {
                        z = Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*").matcher(obj).matches();
                    }
                    // Valid input swaps in the black save button; anything else restores the white
                    // one.
                    if (z) {
                        imageButton.setVisibility(View.INVISIBLE);
                        imageButton2.setVisibility(View.VISIBLE);
                        return;
                    }
                    imageButton.setVisibility(View.VISIBLE);
                    imageButton2.setVisibility(View.INVISIBLE);
                }

                @Override // android.text.TextWatcher
                public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                @Override // android.text.TextWatcher
                public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }
            });
            final AiquaManager aiquaManager = AiquaManager.get(this);
            imageButton2.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public final void onClick(View view) {
                    // Stores the raw text under qgEmail; this button is visible only after the
                    // pattern has matched.
                    aiquaManager.put("qgEmail", editText.getText().toString());
                    QuickReplyActivity.this.finish();
                }
            });
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public final void onClick(View view) {
                    Toast.makeText(QuickReplyActivity.this, "E-Mail format is incorrect.", Toast.LENGTH_LONG).show();
                }
            });
        } else if ("sharePhoneNumber".equals(this.shareType)) {
            // Caps the input at maxDigits, so the length equality checked in the watcher below is
            // the only length that enables saving.
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(this.maxDigits)});
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override // android.view.View.OnFocusChangeListener
                public final void onFocusChange(View view, boolean z) {
                    if (z) {
                        // The soft input mode is set on focus and set again 100 ms later on the
                        // main looper.
                        QuickReplyActivity.this.getWindow().setSoftInputMode(5);
                        new Handler(QuickReplyActivity.this.getMainLooper()).postDelayed(new Runnable() {
                            @Override // java.lang.Runnable
                            public final void run() {
                                QuickReplyActivity.this.getWindow().setSoftInputMode(5);
                            }
                        }, 100L);
                    }
                }
            });
            editText.addTextChangedListener(new TextWatcher() {
                @Override // android.text.TextWatcher
                public final void afterTextChanged(Editable editable) {
                    // With maxDigits 10, nine characters keep the white button and the tenth
                    // reveals the black one.
                    if (editable.length() == QuickReplyActivity.this.maxDigits) {
                        imageButton.setVisibility(View.INVISIBLE);
                        imageButton2.setVisibility(View.VISIBLE);
                        return;
                    }
                    imageButton.setVisibility(View.VISIBLE);
                    imageButton2.setVisibility(View.INVISIBLE);
                }

                @Override // android.text.TextWatcher
                public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                @Override // android.text.TextWatcher
                public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }
            });
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override // android.widget.TextView.OnEditorActionListener
                public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                    // Only action code 4 is handled, and other actions return false. For that
                    // action the currently visible button is clicked, so the keyboard follows the
                    // same save-or-toast path as a tap.
                    if (i != 4) {
                        return false;
                    }
                    (editText.getText().length() == QuickReplyActivity.this.maxDigits ? imageButton2 : imageButton).performClick();
                    return true;
                }
            });
            final AiquaManager aiquaManager = AiquaManager.get(this);
            imageButton2.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public final void onClick(View view) {
                    // The text is parsed as a long before it is stored under qgPhoneNumber, so
                    // leading zeros are not kept: 0123 is stored as 123.
                    aiquaManager.put("qgPhoneNumber", Long.parseLong(editText.getText().toString()));
                    QuickReplyActivity.this.finish();
                }
            });
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public final void onClick(View view) {
                    // With maxDigits 10 the toast reads Number must be 10 digits long.
                    Toast.makeText(QuickReplyActivity.this, "Number must be " + QuickReplyActivity.this.maxDigits + " digits long", Toast.LENGTH_LONG).show();
                }
            });
        }
        getWindow().setBackgroundDrawableResource(17170445);
    }

    /**
     * Looks up a resource id by name and type in this app's package. Resources.getIdentifier
     * returns 0 when no such resource exists.
     */
    public final int getResourceId(String str, String str2) {
        return getResources().getIdentifier(str, str2, getPackageName());
    }
}
