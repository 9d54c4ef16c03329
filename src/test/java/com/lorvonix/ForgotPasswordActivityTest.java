/*
 * Tests password reset in two server steps. First the typed mobile number goes to api_message to
 * text an OTP; on success a dialog takes the OTP and the new password twice, and these go to
 * WS_forgotpassword. The cases are a full reset reached from the login screen, local checks that
 * send nothing, an OTP refused by the server, and replies cut off in either step.
 */
package com.lorvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.lorvonix.ui.ForgotPasswordActivity;
import com.lorvonix.ui.LoginActivity;
import com.lorvonix.utils.Constants;

import java.util.Map;

import org.junit.Test;

public class ForgotPasswordActivityTest extends ServerTest {

    /** Asks the server to text an OTP to a mobile number, sent as typed, and returns the dialog that takes it. */
    private Dialog askForOtp(ForgotPasswordActivity activity, String mobile) throws Exception {
        reply(Constants.api_message, "{\"type\":\"success\"}");
        type(activity, R.id.edt_username, mobile);
        click(activity, R.id.txt_submit);
        // The OTP request carries only the mobile field, which is Constants.country with the
        // number appended.
        Map<String, String> sms = form(next());
        assertEquals(Constants.country + mobile, sms.get("mobile"));
        assertEquals(1, sms.size());
        return dialog();
    }

    private static void answer(Dialog dialog, String otp, String password, String confirm) {
        ((EditText) dialog.findViewById(R.id.edt_otp)).setText(otp);
        ((EditText) dialog.findViewById(R.id.edt_password)).setText(password);
        ((EditText) dialog.findViewById(R.id.edt_comfirm_password)).setText(confirm);
        // Yes sends the reset only when the dialog's own checks pass.
        click(dialog.findViewById(R.id.btn_yes));
    }

    @Test
    public void resetsThePasswordWithTheTextedOtp() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.txt_forgot_pass);
        ForgotPasswordActivity activity = open(login, ForgotPasswordActivity.class);
        Dialog dialog = askForOtp(activity, "9876543210");

        reply(Constants.WS_forgotpassword, "{\"status\":true}");
        answer(dialog, "4321", "newsecret1", "newsecret1");
        Map<String, String> sent = form(next());
        // Unlike the OTP request, the reset sends the number without the country prefix.
        assertEquals("9876543210", sent.get("mobileno"));
        assertEquals("4321", sent.get("otp"));
        assertEquals("newsecret1", sent.get("password"));
        assertEquals(activity.getString(R.string.txt_password_update), toast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongInputIsRefusedAndAWrongOtpByTheServer() throws Exception {
        ForgotPasswordActivity activity = start(ForgotPasswordActivity.class);
        // Nine digits fail the ten-character check before anything is sent, so the server's
        // request count stays 0.
        type(activity, R.id.edt_username, "987654321");
        click(activity, R.id.txt_submit);
        assertEquals(activity.getString(R.string.error_length_mobile_no), error(activity, R.id.edt_username));
        assertEquals(0, server.getRequestCount());

        // Ten characters, counting the plus sign, pass the length check and are sent as typed
        // after the country prefix.
        Dialog dialog = askForOtp(activity, "+919876543");
        answer(dialog, "4321", "newsecret1", "newsecret2");
        assertEquals(activity.getString(R.string.error_pass_valid),
                ((EditText) dialog.findViewById(R.id.edt_comfirm_password)).getError());
        assertTrue(dialog.isShowing());
        // Still 1: the dialog caught the mismatched passwords, so only the OTP request reached the
        // server.
        assertEquals(1, server.getRequestCount());

        // A false status shows the text under the mes key, and the screen stays open for another
        // try.
        reply(Constants.WS_forgotpassword, "{\"status\":false,\"mes\":\"Wrong OTP\"}");
        answer(dialog, "4321", "newsecret1", "newsecret1");
        next();
        assertEquals("Wrong OTP", toast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aReplyCutOffHalfwayEndsTheWait() throws Exception {
        ForgotPasswordActivity activity = start(ForgotPasswordActivity.class);
        // A cut-off OTP reply must not open the dialog. A later working OTP request leads on to
        // the reset step, and that step's cut-off reply closes the dialog with the no_internet
        // toast.
        reply(Constants.api_message, CUT);
        type(activity, R.id.edt_username, "9876543210");
        click(activity, R.id.txt_submit);
        next();
        assertFalse(dialog().isShowing());

        Dialog otp = askForOtp(activity, "9876543210");
        reply(Constants.WS_forgotpassword, CUT);
        answer(otp, "4321", "newsecret1", "newsecret1");
        next();
        assertFalse(dialog().isShowing());
        assertEquals(activity.getString(R.string.no_internet), toast());
    }
}
