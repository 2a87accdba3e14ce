/*
 * Runs the app's start-up end to end under Robolectric against a local stub server on port 18080.
 * The splash screen hands over to the login screen, Session.logIn signs in the demo member, and
 * the main page built from the returned intent then loads that member's data. The server is
 * started before and stopped after each test, and Screens.prepareDevice runs before any activity
 * is built.
 */
package com.renratix.mobilecounter.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.InputType;
import android.view.LayoutInflater;
import android.widget.EditText;

import java.util.Map;

import com.renratix.mobilecounter.android.app.tool.GlobalVariable.ExtendedDataHolder;
import com.renratix.mobilecounter.android.app.tool.GlobalVariable.GlobalVariable;
import com.renratix.mobilecounter.android.app.v2.SplashActivity;
import com.renratix.mobilecounter.android.app.v3.LoginV3Activity;
import com.renratix.mobilecounter.android.app.v3.MainPageV3Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/** The start: SplashActivity opens the login, which passes its gates against the server; a member logs in to the main page. */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(18080);
        Screens.prepareDevice();
    }

    @After
    public void stopServer() {
        // The port is fixed, so it must be released here before the next test's startServer binds
        // it again.
        server.stop();
    }

    @Test
    public void splashLeadsThroughTheLoginToTheMainPage() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // The input type is checked on a freshly inflated login layout, not on a running activity,
        // and must be exactly the text class combined with the password variation.
        EditText password = LayoutInflater.from(splash.get()).inflate(R.layout.activity_login_v3, null).findViewById(R.id.mypword_editText);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
        // The intent the splash starts is handed on to the login, so whatever extras it carries
        // reach that screen.
        Intent login = Screens.nextScreen(splash.get(), LoginV3Activity.class);

        Intent main = Session.logIn(login, Session.DEMO_PHONE, Session.DEMO_PASSWORD);
        assertEquals("login", main.getStringExtra("type"));
        GlobalVariable app = (GlobalVariable) splash.get().getApplication();
        // A successful login must leave a non-empty access token in the app's preferences.
        assertTrue(app.getStringPreference("access_token", app).length() > 0);

        ActivityController<MainPageV3Activity> mainPage = Robolectric.buildActivity(MainPageV3Activity.class, main).setup();
        ExtendedDataHolder store = ExtendedDataHolder.getInstance(mainPage.get());
        // memberData is read only after the holder has it.
        Screens.waitUntil("the member's data", () -> store.hasExtra("memberData"));
        Map<?, ?> member = (Map<?, ?>) store.getExtra("memberData", mainPage.get());
        assertEquals("王小明", member.get("username"));
    }
}
