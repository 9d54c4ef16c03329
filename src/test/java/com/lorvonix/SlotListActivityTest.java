/*
 * Runs the same checks against HistoryActivity and FutureSlotActivity, which share one paged list.
 * Each start fetches the coin balance and then the first page. Scrolling to the last row asks for
 * the next page, starting at the offset given in the previous reply's "end". The paired URLS and
 * SCREENS arrays let one loop run each case on both screens. A page that fails, cannot be parsed
 * or cannot be sent is expected to be asked for again, with the same start, on the next scroll.
 */
package com.lorvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;

import com.lorvonix.ui.FutureSlotActivity;
import com.lorvonix.ui.HistoryActivity;
import com.lorvonix.ui.LiveStockActivity;
import com.lorvonix.ui.MainActivity;
import com.lorvonix.utils.Constants;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The playing history and the future slots: the same paged list on activity_history. */
public class SlotListActivityTest extends ServerTest {

    /**
     * Index i of URLS belongs to index i of SCREENS; the loops rely on that pairing.
     */
    private static final String[] URLS = {Constants.WS_getHistory, Constants.WS_getFutureSlot};
    private static final Class<? extends Activity>[] SCREENS = new Class[] {HistoryActivity.class, FutureSlotActivity.class};
    private static final String COINS = "{\"status\":\"true\",\"result\":{\"totalcoin\":\"95\"}}";

    /** A page of count rows, the first starting at 10:00 AM, with the next start as "end". */
    private static String page(int count, int end) {
        // Row i gets starttime "10:0i AM", using i % 10 so the time keeps its form past nine rows,
        // and bidamount 10 + i. With count 2, the second row reads 10:01 AM and bids 11, as the
        // history test expects.
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < count; i++) {
            rows.append(i == 0 ? "" : ",").append("{\"starttime\":\"10:0").append(i % 10).append(" AM\",\"endtime\":\"10:15 AM\",")
                    .append("\"type\":\"buy\",\"bidamount\":\"").append(10 + i).append("\",\"min_bid_amount\":\"10\",\"max_bid_amount\":\"50\"}");
        }
        // The "end" value is what the next page request is expected to send as start. For example,
        // page(10, 10) is followed by a request with start=10.
        return "{\"status\":\"true\",\"result\":[" + rows + "],\"end\":\"" + end + "\"}";
    }

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.recyclerview);
    }

    /**
     * Moving to row 0 and then back to row 9 makes each call a new scroll to the end, even when
     * the previous call left the list there.
     */
    private static void scrollToTheEnd(Activity activity) {
        list(activity).scrollToPosition(0);
        idle();
        list(activity).scrollToPosition(9);
        idle();
    }

    @Test
    public void historyShowsTheBalanceAndTheUsersBids() throws Exception {
        MainActivity main = mainMenu();
        reply(Constants.WS_getCoin, COINS);
        reply(Constants.WS_getHistory, page(2, 0));
        clickText(main, "Playing History");
        HistoryActivity activity = open(main, HistoryActivity.class);
        // The coin request comes first; the second request is the history page, which carries the
        // user id.
        next();
        assertEquals("7", form(next()).get("user_id"));

        assertEquals("95", text(activity, R.id.txt_available_coin));
        assertEquals(2, list(activity).getAdapter().getItemCount());
        assertNotNull(find(activity.getWindow().getDecorView(), "10:01 AM - 10:15 AM"));
        assertNotNull(find(activity.getWindow().getDecorView(), "11 coin bid on buy"));
    }

    @Test
    public void futureSlotsOpenFromTheLiveSlotWithTheBalanceAndTheComingSlots() throws Exception {
        // FutureSlotActivity is opened from the live slot's right icon. The live screen makes two
        // requests on start, and any request with no reply left gets a 404.
        loggedIn();
        reply(Constants.WS_getCoin, COINS);
        LiveStockActivity live = start(LiveStockActivity.class);
        next();
        next();
        reply(Constants.WS_getCoin, COINS);
        reply(Constants.WS_getFutureSlot, page(1, 0));
        click(live, R.id.img_right_icon);
        FutureSlotActivity activity = open(live, FutureSlotActivity.class);
        next();
        // The first page is requested from offset 0.
        assertEquals("0", form(next()).get("start"));

        assertEquals("95", text(activity, R.id.txt_available_coin));
        assertNotNull(find(activity.getWindow().getDecorView(), "10:00 AM - 10:15 AM"));
        assertNotNull(find(activity.getWindow().getDecorView(), "Min 10, max 50 coin"));
    }

    @Test
    public void scrollingToTheEndAppendsTheNextPage() throws Exception {
        loggedIn();
        for (int i = 0; i < 2; i++) {
            reply(Constants.WS_getCoin, COINS);
            reply(URLS[i], page(10, 10));
            reply(URLS[i], page(3, 0));
            Activity activity = start(SCREENS[i]);
            next();
            next();
            assertEquals(10, list(activity).getAdapter().getItemCount());

            // Reaching row 9, the last of the first ten, requests the next page from start 10. Its
            // 3 rows bring the count to 13.
            list(activity).scrollToPosition(9);
            idle();
            assertEquals("10", form(next()).get("start"));
            assertEquals(13, list(activity).getAdapter().getItemCount());
        }
    }

    @Test
    public void aPageThatFailsOrCannotGoIsAskedForAgainOnTheNextScroll() throws Exception {
        loggedIn();
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        for (int i = 0; i < 2; i++) {
            reply(Constants.WS_getCoin, COINS);
            reply(URLS[i], page(10, 10));
            Activity activity = start(SCREENS[i]);
            next();
            next();
            // With no active network, the screen is expected to toast no_internet and send
            // nothing, yet the same page must still be requested on a later scroll.
            shadowOf(network).setActiveNetworkInfo(null);
            scrollToTheEnd(activity);
            assertEquals(activity.getString(R.string.no_internet), toast());
            shadowOf(network).setActiveNetworkInfo(online);
            // Every reply is a failure until the last: a false status, a body that is not JSON,
            // and null, where nothing is queued so the server answers 404. Each retry must again
            // send start 10, and only the final page(3, 0) adds rows.
            for (String reply : new String[] {"{\"status\":\"false\"}", "not json", null, page(3, 0)}) {
                if (reply != null) {
                    reply(URLS[i], reply);
                }
                scrollToTheEnd(activity);
                assertEquals("10", form(next()).get("start"));
            }
            assertEquals(13, list(activity).getAdapter().getItemCount());
        }
    }

    @Test
    public void anEmptyFirstPageShowsNoData() throws Exception {
        loggedIn();
        for (int i = 0; i < 2; i++) {
            reply(Constants.WS_getCoin, COINS);
            // A false status on the first page is expected to show txt_no_data and hide the list.
            reply(URLS[i], "{\"status\":\"false\"}");
            Activity activity = start(SCREENS[i]);
            next();
            next();
            assertTrue(activity.findViewById(R.id.txt_no_data).isShown());
            assertFalse(list(activity).isShown());
        }
    }
}
