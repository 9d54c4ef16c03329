/*
 * Tests the live bidding screen for one slot. The balance and slot replies are set before the
 * screen starts, and both requests are taken afterwards. Each slot() reply leaves one minute, so
 * idling the main looper for two minutes runs any countdown to its end. The cases cover a buy bid
 * through to the spin page, bid steps within the minimum, maximum and balance, an empty balance,
 * leaving early, an existing bid, and no live slot.
 */
package com.lorvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.lorvonix.ui.LiveStockActivity;
import com.lorvonix.ui.MainActivity;
import com.lorvonix.ui.WebPageSpinActivity;
import com.lorvonix.utils.Constants;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LiveStockActivityTest extends ServerTest {

    /** A slot of 10:00 to 10:15 AM seen at 10:14:00, with the user's bid, if any. */
    private static String slot(String min, String max, String isBid, String buy, String sell) {
        // is_bid, buy and sell describe an earlier bid, so is_bid 1 with sell 40 is a 40-coin sell
        // bid; every value is sent as a string.
        return "{\"status\":true,\"result\":{\"slot_id\":\"s42\",\"min_bid_amount\":\"" + min + "\",\"max_bid_amount\":\"" + max
                + "\",\"is_bid\":\"" + isBid + "\",\"buy\":\"" + buy + "\",\"sell\":\"" + sell
                + "\",\"starttime\":\"10:00 AM\",\"endtime\":\"10:15 AM\",\"current_time\":\"10:14:00\"}}";
    }

    private LiveStockActivity open(String coins, String slot) throws Exception {
        loggedIn();
        reply(Constants.WS_getCoin, "{\"status\":\"true\",\"result\":{\"totalcoin\":\"" + coins + "\"}}");
        reply(Constants.WS_getSlot, slot);
        LiveStockActivity activity = start(LiveStockActivity.class);
        // Takes the two requests the screen sends on start, for the balance and the slot.
        next();
        next();
        return activity;
    }

    private static void countdownEnds() {
        // Two minutes of looper time pass the one minute left in every slot() reply.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
    }

    @Test
    public void bidsOnTheLiveSlotAndOpensTheSpinPageWhenItEnds() throws Exception {
        MainActivity main = mainMenu();
        reply(Constants.WS_getCoin, "{\"status\":\"true\",\"result\":{\"totalcoin\":\"100\"}}");
        reply(Constants.WS_getSlot, slot("10", "50", "0", "0", "0"));
        clickText(main, "Play");
        LiveStockActivity activity = open(main, LiveStockActivity.class);
        assertEquals("7", form(next()).get("user_id"));
        next();
        assertEquals("100", text(activity, R.id.txt_available_coin));
        // From 10:14:00 to 10:15 is about a minute, so depending on tick timing the timer reads
        // 00:01 or 00:00 in its minutes field.
        assertTrue(text(activity, R.id.txt_timer).matches("00:0[01]:\\d\\d"));

        click(activity, R.id.img_buy_bg);
        click(activity, R.id.img_increse);
        // The bid starts at the minimum of 10, and each increase adds 10, so one click gives 20.
        assertEquals("20", text(activity, R.id.txt_buy_amount));
        click(activity, R.id.txt_submit);
        reply(Constants.WS_BidOnSlot, "{\"status\":true}");
        // The BidOnSlot reply is set before yes is clicked, because yes sends the bid at once.
        click(dialog().findViewById(R.id.btn_yes));
        Map<String, String> bid = form(next());
        assertEquals("7", bid.get("user_id"));
        assertEquals("20", bid.get("bidamount"));
        assertEquals("buy", bid.get("type"));
        assertEquals("s42", bid.get("slot_id"));
        // A successful bid shows its text and hides the buttons, just as a bid loaded with the
        // slot does.
        assertEquals("20 coin bid on buy", text(activity, R.id.txt_bid_already));
        assertEquals(View.GONE, activity.findViewById(R.id.linear_buttons).getVisibility());

        countdownEnds();
        assertEquals("Complete", text(activity, R.id.txt_timer));
        // When the countdown ends after a bid, the spin page opens for this slot and user.
        WebPageSpinActivity spin = open(activity, WebPageSpinActivity.class);
        assertEquals(Constants.WS_spin + "slot_id=s42&user_id=7",
                shadowOf((WebView) spin.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void theBidStepsByTheMinimumWithinTheMaximumAndTheBalance() throws Exception {
        LiveStockActivity activity = open("100", slot("10", "30", "0", "0", "0"));
        click(activity, R.id.txt_submit);
        assertEquals("Select any one of buy or sell", toast());
        assertFalse(dialog().isShowing());

        click(activity, R.id.img_sell_bg);
        // Starting from 10: a decrease is refused at the minimum, two increases reach 30, a third
        // is refused at the maximum, and one decrease then leaves 20.
        click(activity, R.id.img_decrese);
        assertEquals("Minimum bid coin is 10", toast());
        assertEquals("10", text(activity, R.id.txt_sell_amount));
        click(activity, R.id.img_increse);
        click(activity, R.id.img_increse_bg);
        click(activity, R.id.img_increse);
        assertEquals("Maximum bid coin is 30", toast());
        assertEquals("30", text(activity, R.id.txt_sell_amount));
        click(activity, R.id.img_decrese_bg);
        assertEquals("20", text(activity, R.id.txt_bid));

        // Reset puts the bid back to the minimum and clears the chosen side's amount.
        click(activity, R.id.txt_reset);
        assertEquals("10", text(activity, R.id.txt_bid));
        assertEquals("", text(activity, R.id.txt_sell_amount));

        countdownEnds();
        // With no bid placed, the end of the countdown starts no activity.
        assertNull(nextStarted(activity));
    }

    @Test
    public void theBalanceCapsTheBidAndAnEmptyBalanceBlocksEveryButton() throws Exception {
        LiveStockActivity activity = open("25", slot("10", "50", "0", "0", "0"));
        click(activity, R.id.img_buy_bg);
        // A second step would reach 30, which is above the balance of 25, so the amount is capped
        // at 25 and a toast is shown.
        click(activity, R.id.img_increse);
        click(activity, R.id.img_increse);
        assertEquals("Your available coin is 25", toast());
        assertEquals("25", text(activity, R.id.txt_buy_amount));

        activity = open("0", slot("10", "50", "0", "0", "0"));
        // With a balance of 0, each of these buttons shows error_coin_zero, the bid stays at 10,
        // and no confirm dialog opens.
        int[] buttons = {R.id.img_buy_bg, R.id.img_increse, R.id.txt_reset, R.id.img_submit_bg};
        for (int button : buttons) {
            click(activity, button);
            assertEquals(activity.getString(R.string.error_coin_zero), toast());
        }
        assertEquals("10", text(activity, R.id.txt_bid));
        assertFalse(dialog().isShowing());
    }

    @Test
    public void leavingByTheBackArrowStopsTheCountdown() throws Exception {
        loggedIn();
        reply(Constants.WS_getCoin, "{\"status\":\"true\",\"result\":{\"totalcoin\":\"100\"}}");
        reply(Constants.WS_getSlot, slot("10", "50", "1", "20", "0"));
        // Built through a controller so that the test itself drives pause, stop and destroy after
        // the back arrow finishes the screen.
        ActivityController<LiveStockActivity> screen = Robolectric.buildActivity(LiveStockActivity.class).setup();
        next();
        next();
        click(screen.get(), R.id.img_back);
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        countdownEnds();
        // Nothing starts once the countdown's time has passed, so leaving stopped the countdown
        // even though a bid exists.
        assertNull(nextStarted(screen.get()));
    }

    @Test
    public void anExistingBidLocksTheScreen() throws Exception {
        // An existing 40-coin sell bid locks the screen: the bid text shows, the buttons are gone,
        // and neither side can be chosen.
        LiveStockActivity activity = open("100", slot("10", "50", "1", "0", "40"));
        assertEquals("40 coin bid on sell", text(activity, R.id.txt_bid_already));
        assertEquals("40", text(activity, R.id.txt_sell_amount));
        assertEquals(View.GONE, activity.findViewById(R.id.linear_buttons).getVisibility());
        assertFalse(activity.findViewById(R.id.img_buy_bg).isEnabled());
        assertFalse(activity.findViewById(R.id.img_sell_bg).isEnabled());
    }

    @Test
    public void noSlotNowShowsNoData() throws Exception {
        // A false status with no result shows the no-data view and hides lin_no_slot.
        LiveStockActivity activity = open("100", "{\"status\":false}");
        assertTrue(activity.findViewById(R.id.txt_no_data).isShown());
        assertFalse(activity.findViewById(R.id.lin_no_slot).isShown());
    }
}
