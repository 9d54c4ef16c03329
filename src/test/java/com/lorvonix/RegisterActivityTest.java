/*
 * Checks the registration screen reached from the login screen's register link. A valid form posts
 * username, mobile number and password to WS_register, then a success toast shows and the screen
 * finishes. A refusal shows the server's message and keeps the screen open. Form checks are
 * expected to stop every request.
 */
package com.lorvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorvonix.ui.LoginActivity;
import com.lorvonix.ui.RegisterActivity;
import com.lorvonix.utils.Constants;

import java.util.Map;

import org.junit.Test;

public class RegisterActivityTest extends ServerTest {

    /**
     * Starts from LoginActivity so RegisterActivity receives the intent the app builds; open
     * throws if a different screen was started.
     */
    private RegisterActivity openFromLogIn() {
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.txt_register);
        return open(login, RegisterActivity.class);
    }

    /**
     * Fills all four fields and submits, so each call replaces every value and can change just one
     * from a valid set.
     */
    private static void fill(RegisterActivity activity, String username, String mobile, String password, String confirm) {
        type(activity, R.id.edt_username, username);
        type(activity, R.id.edt_mobile, mobile);
        type(activity, R.id.edt_password, password);
        type(activity, R.id.edt_comfirm_password, confirm);
        click(activity, R.id.txt_submit);
    }

    @Test
    public void registersANewAccountAndGoesBackToLogIn() throws Exception {
        RegisterActivity activity = openFromLogIn();
        // Only one reply is queued because registering is expected to make a single request,
        // unlike login, which fetches settings first.
        reply(Constants.WS_register, "{\"status\":true}");
        fill(activity, "newplayer", "9876543210", "secret123", "secret123");

        Map<String, String> sent = form(next());
        assertEquals("newplayer", sent.get("username"));
        assertEquals("9876543210", sent.get("mobileno"));
        assertEquals("secret123", sent.get("password"));
        assertEquals(activity.getString(R.string.txt_account_created), toast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRefusedAccountShowsTheServersMessage() throws Exception {
        RegisterActivity activity = openFromLogIn();
        reply(Constants.WS_register, "{\"status\":false,\"message\":\"Username already taken\"}");
        fill(activity, "newplayer", "9876543210", "secret123", "secret123");

        next();
        assertEquals("Username already taken", toast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void formRulesStopTheRegistration() {
        RegisterActivity activity = openFromLogIn();
        // Each fill breaks one rule: all fields empty, a 4-character username, a 9-digit mobile, a
        // 7-character password, then a confirmation that differs only in its last character.
        fill(activity, "", "", "", "");
        assertEquals(activity.getString(R.string.error_field_required), error(activity, R.id.edt_username));

        fill(activity, "abcd", "9876543210", "secret123", "secret123");
        assertEquals(activity.getString(R.string.error_lengh_username), error(activity, R.id.edt_username));

        fill(activity, "newplayer", "987654321", "secret123", "secret123");
        assertEquals(activity.getString(R.string.error_length_mobile_no), error(activity, R.id.edt_mobile));

        fill(activity, "newplayer", "9876543210", "secret1", "secret1");
        assertEquals(activity.getString(R.string.error_lengh_password), error(activity, R.id.edt_password));

        fill(activity, "newplayer", "9876543210", "secret123", "secret124");
        assertEquals(activity.getString(R.string.error_pass_valid), error(activity, R.id.edt_comfirm_password));
        // Nothing was queued, and zero requests shows that every failed rule kept the form from
        // being sent.
        assertEquals(0, server.getRequestCount());
    }
}
