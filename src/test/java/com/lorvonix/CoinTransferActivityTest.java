/*
 * Drives the coin transfer screen against the test server. Each test lets the balance request go
 * by, looks up a user by mobile number, and then checks the transfer form, the confirm dialog and
 * what the server is sent. The cases are a full transfer with a balance refresh, an amount over
 * the balance, a reply cut off halfway, and a number with no user.
 */
package com.lorvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.lorvonix.ui.CoinTransferActivity;
import com.lorvonix.ui.MainActivity;
import com.lorvonix.utils.Constants;

import java.util.Map;

import org.junit.Test;

public class CoinTransferActivityTest extends ServerTest {

    private static String coins(String total) {
        // Builds a getCoin reply whose status and totalcoin are both strings, not a boolean and a
        // number.
        return "{\"status\":\"true\",\"result\":{\"totalcoin\":\"" + total + "\"}}";
    }

    /** Finds the user of a mobile number on a transfer screen that shows a balance of 100. */
    private CoinTransferActivity findUser(CoinTransferActivity activity, String reply) throws Exception {
        // Takes the balance fetch the screen sends when it opens, before the lookup reply is set.
        next();
        reply(Constants.WS_getUsernameByMobile, reply);
        type(activity, R.id.edt_mobile, "9123456789");
        click(activity, R.id.img_next);
        // The lookup must carry the number exactly as typed, in the mobileno field.
        assertEquals("9123456789", form(next()).get("mobileno"));
        return activity;
    }

    @Test
    public void transfersCoinsToTheUserOfAMobileNumberAndRefreshesTheBalance() throws Exception {
        MainActivity main = mainMenu();
        reply(Constants.WS_getCoin, coins("100"));
        clickText(main, "Coin Transfer");
        CoinTransferActivity activity = findUser(open(main, CoinTransferActivity.class),
                "{\"status\":true,\"result\":{\"username\":\"friend1\"}}");
        assertEquals("100", text(activity, R.id.txt_available_coin));
        assertEquals("friend1", text(activity, R.id.edt_username));

        type(activity, R.id.edt_coin_transfer, "30");
        click(activity, R.id.txt_submit);
        reply(Constants.WS_transfercoin, "{\"status\":true}");
        reply(Constants.WS_getCoin, coins("70"));
        // Both replies are set before confirming, because confirming sends the transfer and, once
        // it succeeds, a new balance request.
        click(dialog().findViewById(R.id.btn_yes));
        Map<String, String> sent = form(next());
        assertEquals("7", sent.get("user_id"));
        assertEquals("friend1", sent.get("username"));
        assertEquals("30", sent.get("amount"));
        // This second request is the balance refresh; its reply of 70 (100 minus 30) must reach
        // both the screen and the stored totalcoin.
        next();
        assertEquals("70", text(activity, R.id.txt_available_coin));
        assertEquals("70", prefs().getString(Constants.totalcoin, ""));
        assertEquals(View.GONE, activity.findViewById(R.id.edt_coin_transfer).getVisibility());
    }

    @Test
    public void anAmountAboveTheBalanceIsRefused() throws Exception {
        loggedIn();
        reply(Constants.WS_getCoin, coins("100"));
        CoinTransferActivity activity = findUser(start(CoinTransferActivity.class),
                "{\"status\":true,\"result\":{\"username\":\"friend1\"}}");
        type(activity, R.id.edt_coin_transfer, "101");
        click(activity, R.id.txt_submit);
        assertEquals("Your available coin is 100", error(activity, R.id.edt_coin_transfer));
        // An amount with a thousands comma is refused with the same balance message, and neither
        // amount opens the confirm dialog.
        type(activity, R.id.edt_coin_transfer, "1,000");
        click(activity, R.id.txt_submit);
        assertEquals("Your available coin is 100", error(activity, R.id.edt_coin_transfer));
        assertFalse(dialog().isShowing());
    }

    @Test
    public void aReplyCutOffHalfwayEndsTheWait() throws Exception {
        loggedIn();
        reply(Constants.WS_getCoin, coins("100"));
        // The lookup reply is cut off, so the wait dialog must close and the no_internet toast
        // must appear.
        CoinTransferActivity activity = findUser(start(CoinTransferActivity.class), CUT);
        assertFalse(dialog().isShowing());
        assertEquals(activity.getString(R.string.no_internet), toast());
    }

    @Test
    public void anUnknownMobileNumberFindsNoUser() throws Exception {
        loggedIn();
        reply(Constants.WS_getCoin, coins("100"));
        CoinTransferActivity activity = findUser(start(CoinTransferActivity.class),
                "{\"status\":false,\"msg\":\"No user with this mobile number\"}");
        // A false status shows the reply's msg text. The username stays empty, submit stays
        // hidden, and the mobile field stays on screen for another try.
        assertEquals("No user with this mobile number", toast());
        assertEquals("", text(activity, R.id.edt_username));
        assertFalse(activity.findViewById(R.id.txt_submit).isShown());
        assertTrue(activity.findViewById(R.id.edt_mobile).isShown());
    }
}
