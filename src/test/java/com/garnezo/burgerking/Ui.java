package com.garnezo.burgerking;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.garnezo.burgerking.activities.LoginActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import replacement.WebService;

/** Test helpers: the replacement web service, the paused main looper, and what a screen shows. */
public final class Ui {

    /** The requests the app has given its Volley queue and that are not answered yet. */
    private static final Set<Request<?>> unanswered = ConcurrentHashMap.newKeySet();
    /**
     * The queue the listener below is on, so a queue that outlives a test gets that listener only
     * once.
     */
    private static RequestQueue watched;

    private Ui() {
    }

    /** Starts the replacement web service (once per JVM) with its seed data. */
    public static void freshService() {
        // Start does nothing after the first call; the reset puts the seed data back for every
        // test.
        WebService.start();
        WebService.reset();
        RequestQueue queue = ApiClient.getInstance().getRequestQueue(RuntimeEnvironment.getApplication());
        // A new queue gets the listener; the old one keeps its own but no longer matters.
        if (queue != watched) {
            watched = queue;
            queue.addRequestEventListener((request, event) -> {
                if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                    unanswered.add(request);
                } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                    unanswered.remove(request);
                }
            });
        }
        // Requests left from an earlier test would never finish here and would keep the set from
        // emptying.
        unanswered.clear();
    }

    /** Waits until the app's requests are answered, with those that the answers send. */
    public static void waitForReplies() {
        // A request sent from an answer is queued before the answer's request finishes, so the set
        // only empties once no request is pending.
        waitUntil("the replies", unanswered::isEmpty);
    }

    /**
     * Logs in as a user does: the login screen, its fields and its button. Returns the session
     * token the app stored. Seed users: ana/secreto1, beto/secreto2, carla/secreto3.
     */
    public static String logIn(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.editText_user)).setText(user);
        ((TextView) login.findViewById(R.id.editText_password)).setText(password);
        login.findViewById(R.id.Button_login).performClick();
        // "blank" is only the fallback; a token stored before the click already satisfies this.
        waitUntil("the login", () -> !"blank".equals(pref("token", "blank")));
        // The main screen it restarts is the caller's to build: no started screen is left over.
        shadowOf(login).clearNextStartedActivities();
        return pref("token", "blank");
    }

    /**
     * A call straight to the replacement service (with the app's secret key), for data another
     * device or another job makes, and to check what the service stored.
     */
    public static JSONObject post(String call, JSONObject body) throws Exception {
        // The caller's body gains the key as well.
        body.put("secret_key", RuntimeEnvironment.getApplication().getString(R.string.apy_key_ws));
        URL url = new URL(RuntimeEnvironment.getApplication().getString(R.string.URL_WS) + call);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        // Writing a body makes this a POST.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // An error status makes this throw instead of returning a reply.
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** An address of the user saved as the address screens save it (usuario/direcciones/crear). */
    public static void saveAddress(String token, String name) {
        try {
            JSONObject reply = post("usuario/direcciones/crear", new JSONObject().put("token", token).put("nombre", name)
                    .put("direccion", "5a avenida 10-20").put("id_departamento", "1").put("id_municipio", "101")
                    .put("observaciones", ""));
            // Any code but "1" fails the test with the whole reply.
            if (!"1".equals(reply.getString("codigo_respuesta"))) {
                throw new AssertionError(reply.toString());
            }
        } catch (Exception e) {
            // AssertionError is an Error, not an Exception, so the one thrown above passes this
            // catch unwrapped.
            throw new AssertionError(e);
        }
    }

    /** A default SharedPreferences value, as the app reads it. */
    public static String pref(String key, String fallback) {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString(key, fallback);
    }

    /** Opens the main screen's drawer, as a swipe or the toolbar button does. */
    public static void openDrawer(MainActivity main) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // Opening posts work to the main looper; this lets it run before the caller reads the
        // drawer.
        run(200);
    }

    /** The screen the intent opens, after checking that it is the expected one. */
    public static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // The intent must name its component; an implicit one ends in a NullPointerException here.
        if (!screen.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + screen.getName() + " but " + intent);
        }
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The text of the screen's view with this id. */
    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Runs the main looper until the condition holds: Volley and the image loaders answer on their
     * own threads and post the result to the main looper. The looper's clock moves on with the
     * real one, so delayed posts (Volley's image batches, the screens' timers) run too.
     */
    public static void waitUntil(String what, BooleanSupplier condition) {
        // Twenty seconds of real time, whatever the looper's clock shows.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Runs what is due on the paused looper after moving its clock by 20 ms, then checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Real time for the request threads to answer and post to the looper.
            sleep(20);
        }
    }

    /** Lets the app run for a while (answers arriving, delayed posts due) without a condition. */
    public static void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Zero or a negative duration runs nothing.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            sleep(20);
        }
    }

    /** Every visible text under the view, one per line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // A view that is not VISIBLE hides its whole subtree, children included.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, so no blank lines appear.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** The first visible view under root whose text equals the given one, or null. */
    public static TextView withText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Whole-text match, not a substring; the search is depth-first in child order.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = withText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag stays set for the caller.
            Thread.currentThread().interrupt();
        }
    }
}
