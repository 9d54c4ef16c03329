package com.lorvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.lorvonix.ui.ForgotPasswordActivity;
import com.lorvonix.ui.LoginActivity;
import com.lorvonix.utils.Constants;

import java.util.Map;

import org.junit.Test;

public class ForgotPasswordActivityTest extends ServerTest {

    /** Asks for the OTP of a mobile number and returns the dialog that takes it. */
    private Dialog askForOtp(ForgotPasswordActivity activity) throws Exception {
        reply(Constants.api_message, "{\"type\":\"success\"}");
        type(activity, R.id.edt_username, "9876543210");
        click(activity, R.id.txt_submit);
        Map<String, String> sms = form(next());
        assertEquals(Constants.country + "9876543210", sms.get("mobile"));
        assertEquals(prefs().getString(Constants.otp, ""), sms.get("otp"));
        assertTrue(sms.get("message").contains(sms.get("otp")));
        return dialog();
    }

    private static void answer(Dialog dialog, String otp, String password, String confirm) {
        ((EditText) dialog.findViewById(R.id.edt_otp)).setText(otp);
        ((EditText) dialog.findViewById(R.id.edt_password)).setText(password);
        ((EditText) dialog.findViewById(R.id.edt_comfirm_password)).setText(confirm);
        click(dialog.findViewById(R.id.btn_yes));
    }

    @Test
    public void resetsThePasswordWithTheTextedOtp() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.txt_forgot_pass);
        ForgotPasswordActivity activity = open(login, ForgotPasswordActivity.class);
        Dialog dialog = askForOtp(activity);

        reply(Constants.WS_forgotpassword, "{\"status\":true}");
        answer(dialog, prefs().getString(Constants.otp, ""), "newsecret1", "newsecret1");
        Map<String, String> sent = form(next());
        assertEquals("9876543210", sent.get("mobileno"));
        assertEquals("newsecret1", sent.get("password"));
        assertEquals(activity.getString(R.string.txt_password_update), toast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongInputIsRefusedBeforeAnythingIsSent() throws Exception {
        ForgotPasswordActivity activity = start(ForgotPasswordActivity.class);
        type(activity, R.id.edt_username, "987654321");
        click(activity, R.id.txt_submit);
        assertEquals(activity.getString(R.string.error_length_mobile_no), error(activity, R.id.edt_username));
        assertEquals(0, server.getRequestCount());

        Dialog dialog = askForOtp(activity);
        String otp = prefs().getString(Constants.otp, "");
        answer(dialog, otp.equals("1000") ? "1001" : "1000", "newsecret1", "newsecret1");
        assertEquals(activity.getString(R.string.error_otp), ((EditText) dialog.findViewById(R.id.edt_otp)).getError());

        answer(dialog, otp, "newsecret1", "newsecret2");
        assertEquals(activity.getString(R.string.error_pass_valid),
                ((EditText) dialog.findViewById(R.id.edt_comfirm_password)).getError());
        assertTrue(dialog.isShowing());
        assertEquals(1, server.getRequestCount());
    }
}
