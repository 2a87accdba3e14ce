package com.renratix.mobilecounter.android.app.v2;

import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * Link in the chat notice text: type 0 opens the privacy policy, type 1 the service description.
 */
public class PolicyLinkSpan extends ClickableSpan {

    private final TextRobotActivity activity;
    private final int type;

    public PolicyLinkSpan(TextRobotActivity activity, int type) {
        this.activity = activity;
        this.type = type;
    }

    @Override
    public void onClick(View widget) {
        // Type 0 picks privacyUrl. Every other value, not only 1, picks serviceUrl.
        String url = type == 0 ? activity.privacyUrl : activity.serviceUrl;
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
