/*
 * Checks the main menu for a logged-in user. On start it fetches the settings and stores the help,
 * purchase and developer pages, posts a saved push token, and asks for the vibrate permission. Its
 * menu entries open HTMLActivity with the saved pages, and Logout asks for confirmation in a
 * dialog before clearing the session. Requests are awaited in order: settings, then token.
 */
package com.lorvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.TextView;

import com.lorvonix.ui.HTMLActivity;
import com.lorvonix.ui.LoginActivity;
import com.lorvonix.ui.MainActivity;
import com.lorvonix.utils.Constants;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class MainActivityTest extends ServerTest {

    @Test
    public void startUpSavesTheSettingsSendsThePushIdAndAsksToVibrate() throws Exception {
        loggedIn();
        // With a token saved and no u_fcmId_staus flag, start-up is expected to post the token to
        // WS_FCMToken and then set that flag to "Y".
        prefs().edit().putString(Constants.u_fcmId, "token-1").apply();
        reply(Constants.WS_Setting, SETTINGS);
        reply(Constants.WS_FCMToken, "{\"status\":true}");
        MainActivity activity = start(MainActivity.class);

        next();
        assertEquals("<b>How to play</b>", prefs().getString(Constants.help, ""));
        assertEquals("<i>Ask the admin</i>", prefs().getString(Constants.purchase, ""));
        assertEquals("<p>Made here</p>", prefs().getString(Constants.developer_info, ""));
        Map<String, String> fcm = form(next());
        assertEquals("7", fcm.get("user_id"));
        assertEquals("token-1", fcm.get("fcm_id"));
        assertEquals("android", fcm.get("device_type"));
        assertEquals("Y", prefs().getString(Constants.u_fcmId_staus, ""));
        // Robolectric records permission requests instead of showing a prompt, so the last request
        // is read from the activity's shadow.
        assertEquals(Arrays.asList(Manifest.permission.VIBRATE),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void helpPurchaseAndDeveloperInfoShowTheSavedPages() throws Exception {
        loggedIn();
        reply(Constants.WS_Setting, SETTINGS);
        MainActivity activity = start(MainActivity.class);
        next();

        // Each row pairs the menu text with the text of the matching SETTINGS HTML. The page is
        // expected to show that HTML rendered, so the tags are gone and only surrounding
        // whitespace is trimmed.
        String[][] pages = {{"Help", "How to play"}, {"Purchase", "Ask the admin"}, {"Developer Info", "Made here"}};
        for (String[] page : pages) {
            clickText(activity, page[0]);
            HTMLActivity html = open(activity, HTMLActivity.class);
            assertEquals(page[0], text(html, R.id.txt_toolbar_title));
            assertEquals(page[1], text(html, R.id.txt_message).trim());
        }
    }

    @Test
    public void logOutClearsTheUserAndOpensLogIn() {
        loggedIn();
        // Both the token and its flag are set, so the test can check that logout clears them as
        // well as setting Login to "N".
        prefs().edit().putString(Constants.u_fcmId, "token-1").putString(Constants.u_fcmId_staus, "Y").apply();
        MainActivity activity = start(MainActivity.class);

        clickText(activity, "Logout");
        assertEquals(activity.getString(R.string.txt_are_you_sure_logout), ((TextView) dialog().findViewById(R.id.txt_que)).getText().toString());
        click(dialog().findViewById(R.id.btn_yes));
        assertEquals("N", prefs().getString(Constants.Login, ""));
        assertEquals("", prefs().getString(Constants.u_fcmId, ""));
        assertEquals("", prefs().getString(Constants.u_fcmId_staus, ""));
        assertEquals(LoginActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
