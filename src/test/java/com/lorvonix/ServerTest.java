package com.lorvonix;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvonix.ui.MainActivity;
import com.lorvonix.utils.Constants;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's tests run its screens under Robolectric against a mockwebserver at Constants.BASE_URL:
 * each path answers the replies queued for it, in order, and 404 when none is left.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

    protected static final String SETTINGS =
            "{\"status\":\"true\",\"result\":{\"help\":\"<b>How to play</b>\",\"purchase\":\"<i>Ask the admin</i>\",\"developer_info\":\"<p>Made here</p>\"}}";
    /** A reply whose body breaks off halfway, as when the connection drops. */
    protected static final String CUT = "{\"status\":true,\"cut\":\"the connection drops here\"}";
    private static final Logger serverLog = Logger.getLogger(MockWebServer.class.getName());
    protected MockWebServer server;
    private final Map<String, Queue<String>> replies = new HashMap<>();

    @Before
    public void startServer() throws Exception {
        serverLog.setLevel(Level.WARNING);
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                synchronized (replies) {
                    Queue<String> queue = replies.get(request.getRequestUrl().encodedPath());
                    String body = queue == null ? null : queue.poll();
                    if (CUT.equals(body)) {
                        return new MockResponse().setBody(body).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY);
                    }
                    return body == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(body);
                }
            }
        });
        server.start(HttpUrl.get(Constants.BASE_URL).port());
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /** Queues a reply for a Constants.WS_* URL (or any URL of the server). */
    protected void reply(String url, String json) {
        synchronized (replies) {
            String path = HttpUrl.get(url).encodedPath();
            if (!replies.containsKey(path)) {
                replies.put(path, new ArrayDeque<String>());
            }
            replies.get(path).add(json);
        }
    }

    /** Waits for the app's next request, then for its callback to end, and runs what it posted. */
    protected RecordedRequest next() throws Exception {
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        if (request == null) {
            throw new AssertionError("no request reached the server");
        }
        settle();
        return request;
    }

    /** OkHttp names a thread after the URL while it runs a call and its callback. */
    protected static void settle() throws InterruptedException {
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("OkHttp http")));
        idle();
    }

    /** The multipart form fields (or query parameters) of a request. */
    protected static Map<String, String> form(RecordedRequest request) {
        Map<String, String> fields = new HashMap<>();
        Matcher m = Pattern.compile("name=\"([^\"]+)\"\r\n(?:[^\r\n]+\r\n)*\r\n(.*?)\r\n--", Pattern.DOTALL)
                .matcher(request.getBody().readUtf8());
        while (m.find()) {
            fields.put(m.group(1), m.group(2));
        }
        HttpUrl url = request.getRequestUrl();
        for (String name : url.queryParameterNames()) {
            fields.put(name, url.queryParameter(name));
        }
        return fields;
    }

    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks as a user does; ButterKnife's debouncing needs the main looper to run after each click. */
    protected static void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    protected static void click(View view) {
        view.performClick();
        idle();
    }

    /** The shown view whose text is this, as a user finds a button with no id. */
    protected static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    protected static void clickText(Activity activity, String text) {
        click(find(activity.getWindow().getDecorView(), text));
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static CharSequence error(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getError();
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(Constants.MediaPrefs, Context.MODE_PRIVATE);
    }

    /** A logged-in user's main menu, its vibrate permission granted and its settings request answered. */
    protected MainActivity mainMenu() throws Exception {
        loggedIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.VIBRATE);
        MainActivity main = start(MainActivity.class);
        next();
        return main;
    }

    protected static void loggedIn() {
        prefs().edit().putString(Constants.Login, "Y").putString(Constants.id, "7").apply();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static <T extends Activity> T start(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    /** Opens the screen that an activity started, as Android would. */
    protected static <T extends Activity> T open(Activity from, Class<T> screen) {
        Intent intent = nextStarted(from);
        if (intent == null || !screen.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError(screen.getSimpleName() + " was not started: " + intent);
        }
        return Robolectric.buildActivity(screen, intent).setup().get();
    }
}
