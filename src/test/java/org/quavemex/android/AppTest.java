/*
 * Shared base for the app's Robolectric tests. It starts one ApiServer for the JVM on a free port,
 * publishes its base URL as the api.base system property, and resets the server's data before
 * every test. The helpers let a test launch activities, drive their views by id and wait on
 * conditions while the main looper is run by hand, because HTTP replies arrive on other threads
 * and reach the UI only once posted messages are processed. Some waits consume queued state, such
 * as the next started intent, so each is meant for one expected event.
 */
package org.quavemex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.quavemex.android.activity.MainActivity;
import org.quavemex.android.fragment.FragmentHome;
import org.quavemex.android.utils.Constants;
import org.quavemex.android.utils.UtilApps;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

import apistub.ApiServer;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the API stand-in, started once on this machine and reset
 * before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Static so the server outlives a single test; ComplaintTest replaces it after stopping it.
     */
    protected static ApiServer server;

    @Before
    public void startServer() throws Exception {
        // Started only by the first test; later tests reuse it.
        if (server == null) {
            // Port 0 lets the system choose a free port.
            server = ApiServer.start(0);
            // The assertion below fails if the app's URLs do not start with this server's base.
            System.setProperty("api.base", server.base());
        }
        // Resetting before each test keeps data changed by one test from reaching the next.
        server.reset();
        assertTrue(Constants.URL_LOGIN.startsWith(server.base()));
    }

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Logs the user in on the stand-in and caches the profile, as ActivityLogin does. */
    protected void login(String username) throws Exception {
        // Any token string works once the server maps it to the user; demo gets "t-demo".
        String token = "t-" + username;
        server.tokens.put(token, username);
        // The token must be saved before the profile fetch, since http sends the saved token as a
        // Bearer header.
        UtilApps.saveToken(app(), token);
        UtilApps.saveJsonProfile(app(), http("user/profile"));
    }

    /**
     * GETs a path under the server's base with the saved token and returns the body decoded as
     * UTF-8; HttpURLConnection throws on an error status instead of returning the error body.
     */
    protected String http(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.base() + path).openConnection();
        c.setRequestProperty("Authorization", "Bearer " + UtilApps.getToken(app()));
        InputStream in = c.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads one byte at a time until read returns -1 at end of stream.
        for (int b; (b = in.read()) >= 0; ) out.write(b);
        return out.toString("UTF-8");
    }

    /**
     * Linear search for the first object whose key, read as a string, equals the value's text, so
     * a number matches a string field; returns null when none match.
     */
    protected static JSONObject find(JSONArray array, String key, Object value) throws Exception {
        for (int i = 0; i < array.length(); i++)
            if (String.valueOf(value).equals(array.getJSONObject(i).optString(key))) return array.getJSONObject(i);
        return null;
    }

    protected <T extends Activity> T launch(Class<T> cls, Intent intent) {
        // A null intent launches the class plainly; otherwise setClass re-targets the given
        // intent, keeping its extras, and setup() runs the activity to resumed.
        return Robolectric.buildActivity(cls, intent == null ? new Intent(app(), cls) : intent.setClass(app(), cls)).setup().get();
    }

    /** Runs the main looper until the condition holds, while replies arrive from other threads. */
    protected void await(Callable<Boolean> condition) throws Exception {
        // Polls every 10 ms for up to 10 seconds: the sleep lets other threads work, and idleFor
        // runs posted messages and timers due within the next 10 ms.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.call()) return;
        }
        // At the deadline the test fails instead of going on with the condition false.
        fail("timed out");
    }

    /** Waits until the stand-in has answered n requests and their replies were handled. */
    protected void awaitRequests(final int n) throws Exception {
        await(() -> server.requests.size() >= n);
        // The count rises when the server handles a request, which can be before the app has its
        // reply; the pause and idle let that reply be processed.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected Intent nextStarted() {
        // Removes the intent from Robolectric's queue, so the next call returns the following one
        // or null.
        return shadowOf(app()).getNextStartedActivity();
    }

    protected Intent awaitStarted() throws Exception {
        // A one-element array lets the lambda keep the intent it removed, which would otherwise be
        // lost.
        final Intent[] next = new Intent[1];
        await(() -> (next[0] = nextStarted()) != null);
        return next[0];
    }

    protected String awaitDialog() throws Exception {
        // A ProgressDialog is also an AlertDialog, so it is skipped in favour of the message
        // dialog that follows it.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    protected static void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static ListView findList(View view) {
        // Depth-first search returning the first ListView found, or null.
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    protected static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not its superclasses.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    protected static ListView listIn(MainActivity main) {
        // MainActivity holds FragmentHome in R.id.content, and that fragment's child fragment in
        // R.id.frame holds the list.
        FragmentHome home = (FragmentHome) main.getSupportFragmentManager().findFragmentById(R.id.content);
        return (ListView) home.getChildFragmentManager().findFragmentById(R.id.frame).getView().findViewById(R.id.listview);
    }

    /** Pulls the list down: SwipeRefreshLayout hands the gesture to its listener. */
    protected static void refresh(ListView list) throws Exception {
        // The list's direct parent must be the SwipeRefreshLayout, or the cast fails.
        SwipeRefreshLayout layout = (SwipeRefreshLayout) list.getParent();
        ((SwipeRefreshLayout.OnRefreshListener) field(layout, "mListener")).onRefresh();
    }

    /** Keeps scrolling to the end, as a reader of the list would, until the condition holds. */
    protected void scrollUntil(ListView list, Callable<Boolean> condition) throws Exception {
        await(() -> {
            // Selecting the last item each round scrolls to the end, which can start loading the
            // next page.
            list.setSelection(list.getCount() - 1);
            return condition.call();
        });
    }

    protected static View root(Activity activity) {
        // The decor view holds all of the activity's content, so findViewById on it reaches any
        // view by id.
        return activity.getWindow().getDecorView();
    }
}
