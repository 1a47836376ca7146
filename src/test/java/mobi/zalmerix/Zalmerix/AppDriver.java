package mobi.zalmerix.Zalmerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app as Android would, against the stand-in server: Launch first, then each screen the
 * app starts. Robolectric neither runs bound services nor answers permission requests, so the
 * driver binds SkService itself and grants location as a user would.
 */
public final class AppDriver {

    private AppDriver() {
    }

    /** A fresh install, pointed at the stand-in server. */
    public static void freshInstall() throws Exception {
        StubServer.start();
        post("/_stub/init", "{}");
        App.mHttpCliAPI = null;
        App.mUser = null;
        App.mURLs = null;
        sService = null;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static SkService sService;

    /** The counters service, made the first time a logged-in screen binds it. */
    public static SkService service() {
        if (sService == null) {
            Application app = RuntimeEnvironment.getApplication();
            sService = Robolectric.setupService(SkService.class);
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, SkService.class), sService.onBind(new Intent(app, SkService.class)));
        }
        return sService;
    }

    /** Starts a screen from its intent, as Android does. */
    public static <T extends Activity> T start(Class<T> activity, Intent intent) {
        if (SkLoggedActivity.class.isAssignableFrom(activity)) {
            service();
        }
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /** Posts a JSON body to the stand-in server, for its /_stub/ controls. */
    public static void post(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(StubServer.start() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
    }

    /** Runs what the main thread has queued, such as a dialog button's click. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until the condition holds; background tasks go on meanwhile. */
    public static void idleUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** Logs in through the API, as an earlier run of the app did, then starts at Launch. */
    public static Home home(String pseudo, String password) throws Exception {
        new HttpCliAPI("test").ident(pseudo, password);
        return next(launch(), Home.class);
    }

    /** The page statistics the app has sent so far, as "chapter/page". */
    public static java.util.List<String> statistics() {
        java.util.List<String> hits = new java.util.ArrayList<>();
        for (io.piano.analytics.Event e : App.sPianoTracker.getSentEvents()) {
            hits.add(e.getData().get("page_chapter1") + "/" + e.getData().get("page"));
        }
        return hits;
    }

    /** Starts Launch as the launcher does. */
    public static Launch launch() {
        return launch(new Intent(RuntimeEnvironment.getApplication(), Launch.class));
    }

    public static Launch launch(Intent intent) {
        // Screens started earlier and not looked at are forgotten: the app starts anew.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return Robolectric.buildActivity(Launch.class, intent).setup().get();
    }

    /** Waits until the activity starts another one, then starts that one from its intent. */
    public static <T extends Activity> T next(final Activity from, Class<T> expected) throws InterruptedException {
        final Intent[] started = new Intent[1];
        idleUntil(expected.getSimpleName() + " to be started", () -> {
            started[0] = shadowOf(from).getNextStartedActivity();
            return started[0] != null;
        });
        assertNotNull(started[0].getComponent());
        assertEquals(expected.getName(), started[0].getComponent().getClassName());
        return start(expected, started[0]);
    }
}
