/*
 * Follows a push token from its refresh to the server. onTokenRefresh is expected to save the
 * token in the "ah_firebase" preferences and the app's own, and to subscribe to the global topic.
 * A logged-in main menu then posts the token once only.
 */
package com.lorvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lorvonix.service.MyFirebaseInstanceIDService;
import com.lorvonix.ui.LoginActivity;
import com.lorvonix.ui.MainActivity;
import com.lorvonix.utils.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class PushRegistrationTest extends ServerTest {

    @Test
    public void aNewTokenReachesLogInAndIsSentOnceByTheMainMenu() throws Exception {
        start(LoginActivity.class);
        // The service is built directly and its callback is called by hand; idle then runs
        // whatever it posted to the main looper.
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        idle();

        String token = RuntimeEnvironment.getApplication().getSharedPreferences("ah_firebase", Context.MODE_PRIVATE)
                .getString("regId", null);
        assertNotNull(token);
        assertEquals(token, prefs().getString(Constants.u_fcmId, ""));
        assertTrue(ShadowLog.getLogsForTag("FirebaseMessaging").stream()
                .anyMatch(log -> log.msg.equals("subscribed to topic global")));

        loggedIn();
        reply(Constants.WS_Setting, SETTINGS);
        reply(Constants.WS_FCMToken, "{\"status\":true}");
        start(MainActivity.class);
        next();
        assertEquals(token, form(next()).get("fcm_id"));

        // Only a settings reply is queued for the second start. A total of three requests
        // (settings, token, settings) shows that the token was not sent again.
        reply(Constants.WS_Setting, SETTINGS);
        start(MainActivity.class);
        next();
        settle();
        assertEquals(3, server.getRequestCount());
    }
}
