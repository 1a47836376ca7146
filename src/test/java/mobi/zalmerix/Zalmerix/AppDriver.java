package mobi.zalmerix.Zalmerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import io.piano.analytics.Event;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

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
        post("/_stub/reset", "{}");
        App.mHttpCliAPI = null;
        App.mUser = null;
        App.mURLs = null;
        sService = null;
        sControllers.clear();
        // A fresh install is a fresh process: no push token is known yet, and no user's
        // database is open.
        Field token = FCMPush.class.getDeclaredField("token");
        token.setAccessible(true);
        token.set(FCMPush.getInstance(), null);
        Field user = Storage.class.getDeclaredField("mUserId");
        user.setAccessible(true);
        user.set(Storage.getInstance(RuntimeEnvironment.getApplication(), 0), Long.MIN_VALUE);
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
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        sControllers.put(controller.get(), controller);
        return controller.get();
    }

    private static final Map<Activity, ActivityController<?>> sControllers = new HashMap<>();

    /**
     * Gives the activity the answer to its request as Android does: it was stopped while the
     * other app ran, starts again, gets the result, then resumes.
     */
    public static void answer(Activity activity, Intent request, int resultCode, Intent data) {
        ActivityController<?> controller = sControllers.get(activity);
        controller.pause().stop();
        controller.restart();
        if (request != null) {
            shadowOf(activity).receiveResult(request, resultCode, data);
        }
        controller.resume();
        idle();
    }

    /** The user comes back to the activity from a screen it started. */
    public static void back(Activity activity) {
        answer(activity, null, 0, null);
    }

    /** The user goes to another app: Android stops the activity until the user comes back. */
    public static Runnable leave(Activity activity) {
        ActivityController<?> controller = sControllers.get(activity);
        controller.pause().stop();
        return () -> {
            controller.restart().resume();
            idle();
        };
    }

    /** Android makes the activity anew, as when the phone turns, and gives the new one. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T recreate(T activity) {
        ActivityController<T> controller = (ActivityController<T>) sControllers.remove(activity);
        controller.recreate();
        sControllers.put(controller.get(), controller);
        idle();
        return controller.get();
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

    /**
     * Runs the main thread until the condition holds; background tasks go on meanwhile, and the
     * main thread's clock goes on with the real one.
     */
    public static void idleUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** Waits until the background tasks started so far have ended and shown their results. */
    public static void settle() throws InterruptedException {
        final boolean[] done = new boolean[1];
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                return null;
            }

            @Override
            protected void onPostExecute(Void none) {
                done[0] = true;
            }
        }.execute();
        idleUntil("the background tasks", () -> done[0]);
    }

    /** Logs in through the API, as an earlier run of the app did, then starts at Launch. */
    public static Home home(String pseudo, String password) throws Exception {
        new HttpCliAPI("test").ident(pseudo, password);
        return next(launch(), Home.class);
    }

    /** The page statistics the app has sent so far, as "chapter/page". */
    public static List<String> statistics() {
        List<String> hits = new ArrayList<>();
        for (Event e : App.sPianoTracker.getSentEvents()) {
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
        return start(Launch.class, intent);
    }

    /**
     * Waits until the app starts a screen of that class, and gives its intent. Screens of other
     * classes started meanwhile are passed over.
     */
    public static Intent started(Class<?> expected) throws InterruptedException {
        final Intent[] started = new Intent[1];
        final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        idleUntil(expected.getSimpleName() + " to be started", () -> {
            for (Intent i = app.getNextStartedActivity(); i != null; i = app.getNextStartedActivity()) {
                if (i.getComponent() != null && expected.getName().equals(i.getComponent().getClassName())) {
                    started[0] = i;
                    return true;
                }
            }
            return false;
        });
        return started[0];
    }

    /** Waits until the app starts a screen of that class, then starts it from its intent. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) throws InterruptedException {
        return start(expected, started(expected));
    }

    /** A page of Home, once its fragment has its views. */
    public static View page(Home home, final int position) throws InterruptedException {
        ViewPager pager = home.findViewById(R.id.pgrHome);
        pager.setCurrentItem(position);
        final HomePagerAdapter adapter = (HomePagerAdapter) pager.getAdapter();
        idleUntil("page " + position, () -> adapter.hasFragment(position) && adapter.getFragment(position).getLayout() != null);
        return adapter.getFragment(position).getLayout();
    }

    /** Answers the camera the activity started as the camera would: a JPEG photo in its output file. */
    public static void camera(Activity activity) throws Exception {
        Intent intent = requested(activity, MediaStore.ACTION_IMAGE_CAPTURE);
        Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeJpeg(new File(output.getPath()), Color.rgb(0, 120, 200));
        answer(activity, intent, Activity.RESULT_OK, null);
    }

    /** Answers the gallery the activity started: a picture picked among the phone's. */
    public static void gallery(Activity activity) throws Exception {
        Intent intent = requested(activity, Intent.ACTION_GET_CONTENT);
        File picked = new File(activity.getCacheDir(), "picked-" + System.nanoTime() + ".jpg");
        writeJpeg(picked, Color.rgb(220, 90, 40));
        answer(activity, intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    }

    /** Answers the crop screen the activity started: the picture is left as it is, cropped. */
    public static void crop(Activity activity) throws Exception {
        answer(activity, requested(activity, "com.android.camera.action.CROP"), Activity.RESULT_OK, null);
    }

    /** The next intent the activity starts for a result, which must have that action (any when null). */
    public static Intent requested(Activity activity, String action) throws InterruptedException {
        final Intent[] intent = new Intent[1];
        idleUntil("a request for " + action, () -> {
            ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
            intent[0] = request == null ? null : request.intent;
            return intent[0] != null && (action == null || action.equals(intent[0].getAction()));
        });
        return intent[0];
    }

    /** A 1600 x 1200 photo, larger than the app keeps. */
    public static void writeJpeg(File file, int colour) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
    }

    /** The dialog fragment shown under that tag, once it is there. */
    public static DialogFragment dialog(FragmentActivity activity, String tag) throws InterruptedException {
        final DialogFragment[] dialog = new DialogFragment[1];
        idleUntil("the dialog " + tag, () ->
                (dialog[0] = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)) != null);
        return dialog[0];
    }

    /** Presses a button of an alert dialog fragment. */
    public static void press(DialogFragment dialog, int which) {
        ((AlertDialog) dialog.getDialog()).getButton(which).performClick();
        idle();
    }

    /** Taps an entry of a list dialog fragment. */
    public static void choose(DialogFragment dialog, int position) {
        ListView list = ((AlertDialog) dialog.getDialog()).getListView();
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
    }
}
