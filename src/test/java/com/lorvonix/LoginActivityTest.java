/*
 * Drives the login screen against the mock server that ServerTest sets up. Each test queues
 * replies with reply, acts through type and click, then waits on each request with next before it
 * checks preferences, toasts and the next started activity. A successful login is expected to
 * fetch the settings first and post the login form second, so replies for both paths are queued
 * before the click. Field checks are expected to block every request, and server.getRequestCount
 * confirms that.
 */
package com.lorvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.lorvonix.ui.LoginActivity;
import com.lorvonix.ui.MainActivity;
import com.lorvonix.utils.Constants;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LoginActivityTest extends ServerTest {

    @Test
    public void theLauncherOpensTheLogInScreen() {
        // The launch intent is resolved from the package's manifest, so this proves LoginActivity
        // is the launcher entry instead of starting it directly.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
        assertEquals("Login", text(activity, R.id.txt_toolbar_title));
        assertTrue(activity.findViewById(R.id.edt_username).isShown());
        assertTrue(activity.findViewById(R.id.edt_password).isShown());
    }

    @Test
    public void aLoggedInUserGoesStraightToTheMainMenu() {
        // loggedIn stores Login "Y" and id "7". The screen is expected to treat that as a session,
        // start MainActivity and finish itself.
        loggedIn();
        LoginActivity activity = start(LoginActivity.class);
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logsInAndOpensTheMainMenu() throws Exception {
        LoginActivity activity = start(LoginActivity.class);
        type(activity, R.id.edt_username, "player1");
        type(activity, R.id.edt_password, "secret123");
        reply(Constants.WS_Setting, SETTINGS);
        reply(Constants.WS_applogin, "{\"status\":true,\"result\":{\"id\":\"7\",\"username\":\"player1\",\"mobileno\":\"9876543210\"}}");
        click(activity, R.id.txt_login);

        // The first request is the settings fetch and is only awaited; the second one carries the
        // login form fields.
        next();
        Map<String, String> login = form(next());
        assertEquals("player1", login.get("username"));
        assertEquals("secret123", login.get("password"));
        // The id and phone come from the login result JSON. The password is expected not to be
        // stored, and help comes from the SETTINGS reply.
        assertEquals("Y", prefs().getString(Constants.Login, ""));
        assertEquals("7", prefs().getString(Constants.id, ""));
        assertEquals("9876543210", prefs().getString(Constants.phone, ""));
        assertEquals("", prefs().getString(Constants.password, ""));
        assertEquals("<b>How to play</b>", prefs().getString(Constants.help, ""));
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void fieldRulesStopTheLogIn() {
        LoginActivity activity = start(LoginActivity.class);
        // Each click breaks one rule in turn: an empty username, then a 4-character username, then
        // a 5-character username that passes while the empty password fails, then a 7-character
        // password that is still refused.
        String required = activity.getString(R.string.error_field_required);

        click(activity, R.id.txt_login);
        assertEquals(required, error(activity, R.id.edt_username));

        type(activity, R.id.edt_username, "abcd");
        click(activity, R.id.txt_login);
        assertEquals(activity.getString(R.string.error_lengh_username), error(activity, R.id.edt_username));

        type(activity, R.id.edt_username, "abcde");
        click(activity, R.id.txt_login);
        assertNull(error(activity, R.id.edt_username));
        assertEquals(required, error(activity, R.id.edt_password));

        type(activity, R.id.edt_password, "1234567");
        click(activity, R.id.txt_login);
        assertEquals(activity.getString(R.string.error_lengh_password), error(activity, R.id.edt_password));
        // No reply was queued, so any request would have been counted here; zero shows that
        // validation stopped every click before the network.
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void aRefusedLogInShowsTheServersMessage() throws Exception {
        LoginActivity activity = start(LoginActivity.class);
        type(activity, R.id.edt_username, "player1");
        type(activity, R.id.edt_password, "wrongpass");
        reply(Constants.WS_Setting, SETTINGS);
        reply(Constants.WS_applogin, "{\"status\":false,\"message\":\"Wrong username or password\"}");
        click(activity, R.id.txt_login);

        // Both the settings and the login requests must be awaited so that the refused reply's
        // callback has run before the toast is read.
        next();
        next();
        assertEquals("Wrong username or password", toast());
        // Login was never set, so the default empty string comes back.
        assertEquals("", prefs().getString(Constants.Login, ""));
        assertNull(nextStarted(activity));
    }
}
