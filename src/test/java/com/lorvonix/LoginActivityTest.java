package com.lorvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import com.lorvonix.ui.LoginActivity;
import com.lorvonix.ui.MainActivity;
import com.lorvonix.utils.Constants;

import java.util.Map;

import org.junit.Test;

public class LoginActivityTest extends ServerTest {

    @Test
    public void logsInAndOpensTheMainMenu() throws Exception {
        LoginActivity activity = start(LoginActivity.class);
        ((EditText) activity.findViewById(R.id.edt_username)).setText("player1");
        ((EditText) activity.findViewById(R.id.edt_password)).setText("secret123");
        reply(Constants.WS_Setting, "{\"status\":\"true\",\"result\":{\"help\":\"h\",\"purchase\":\"p\",\"developer_info\":\"d\"}}");
        reply(Constants.WS_applogin, "{\"status\":true,\"result\":{\"id\":\"7\",\"username\":\"player1\",\"mobileno\":\"9876543210\"}}");
        click(activity, R.id.txt_login);

        next();
        Map<String, String> login = form(next());
        assertEquals("player1", login.get("username"));
        assertEquals("secret123", login.get("password"));
        assertEquals("7", prefs().getString(Constants.id, ""));
        assertEquals("Y", prefs().getString(Constants.Login, ""));
        assertEquals("h", prefs().getString(Constants.help, ""));
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }
}
