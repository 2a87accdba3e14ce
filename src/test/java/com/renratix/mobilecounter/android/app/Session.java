package com.renratix.mobilecounter.android.app;

import android.content.Intent;
import android.widget.EditText;

import com.renratix.mobilecounter.android.app.v3.LoginV3Activity;
import com.renratix.mobilecounter.android.app.v3.MainPageV3Activity;

import org.robolectric.Robolectric;

/** A member signs in the way the app does it: the login screen, its gates, then oauth/token. */
public final class Session {
    /**
     * The demo phone and password must match an account the server knows.
     */
    public static final String DEMO_PHONE = "0912345678";
    public static final String DEMO_PASSWORD = "demo1234";

    private Session() {
    }

    /** Opens the login screen, waits for its integrity and version checks, logs in; returns the intent of the main page. */
    public static Intent logIn(Intent loginIntent, String phone, String password) {
        LoginV3Activity login = Robolectric.buildActivity(LoginV3Activity.class, loginIntent).setup().get();
        // Clicking before the integrity flag is set would log in ahead of the checks the login
        // screen runs first.
        Screens.waitUntil("the login button", () -> login.findViewById(R.id.login_btn).isEnabled()
                && ((com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable) login.getApplication())
                        .getBooleanPreference("isPlayIntegrity", login));
        ((EditText) login.findViewById(R.id.account_editText)).setText(phone);
        ((EditText) login.findViewById(R.id.mypword_editText)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
        // A refused login starts no main page, so the wait times out after 30 s.
        return Screens.nextScreen(login, MainPageV3Activity.class);
    }

    public static Intent logInDemoMember() {
        return logIn(new Intent(), DEMO_PHONE, DEMO_PASSWORD);
    }
}
