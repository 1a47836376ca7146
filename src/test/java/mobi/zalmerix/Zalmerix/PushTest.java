/*
 * Drives the app's push handling end to end under Robolectric, with server effects read back from
 * StubServer.state(). The push helper feeds a data map to the messaging service, finds the posted
 * notification by its text and returns the intent it would fire. The test then hands that intent
 * to AppDriver.launch to follow the app from Launch to Home and on to the target screen. The
 * registered token and the click records are polled with idleUntil until they appear.
 */
package mobi.zalmerix.Zalmerix;

import static mobi.zalmerix.Zalmerix.AppDriver.idleUntil;
import static mobi.zalmerix.Zalmerix.AppDriver.launch;
import static mobi.zalmerix.Zalmerix.AppDriver.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** JOBS 7: push registration, notifications and their targets. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Runs before every test, so each one starts from the same fresh install.
     */
    @Before
    public void setUp() throws Exception {
        AppDriver.freshInstall();
    }

    /** A push as Firebase hands it to the app; gives the notification's intent. */
    private static Intent push(String alert, String url, String type, String id) {
        // Only the keys that are given go in the map: a null url, type or id leaves its key out,
        // which the plain push at the end relies on.
        Map<String, String> data = new HashMap<>();
        data.put("alert", alert);
        if (url != null) data.put("url", url);
        if (type != null) data.put("type", type);
        if (id != null) data.put("id", id);
        // Robolectric.setupService creates the service and runs its onCreate, so onMessageReceived
        // runs on a service set up as in the app.
        Robolectric.setupService(FCMListenerService.class).onMessageReceived(new RemoteMessage(data));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Several pushes in one test can leave several notifications, so the one wanted is picked
        // by matching its content text to the alert.
        for (Notification shown : shadowOf(manager).getAllNotifications()) {
            // The content text is a CharSequence that may not be a String, so String.valueOf turns
            // it into one before equals can match it.
            if (alert.equals(String.valueOf(shadowOf(shown).getContentText()))) {
                // The saved intent is the one the notification's PendingIntent would start when
                // tapped; callers check its target class and extras.
                return shadowOf(shown.contentIntent).getSavedIntent();
            }
        }
        // Failing here means the service posted nothing with that text, so the fault lies in the
        // push handling, not in the later screens.
        throw new AssertionError("no notification says " + alert);
    }

    private static JSONArray clicks() throws Exception {
        return StubServer.state().getJSONArray("push_clicks");
    }

    @Test
    public void homeRegistersTheDeviceToken() throws Exception {
        AppDriver.home("alice", "secret1");
        // User 1 is alice; the test polls until she has exactly one push token on the server, and
        // a missing key throws, which counts as not yet.
        idleUntil("the push token", () -> {
            try {
                return StubServer.state().getJSONObject("users").getJSONObject("1").getJSONArray("push_tokens").length() == 1;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void openedNotificationsAreTrackedAndLandOnTheirTarget() throws Exception {
        // Signs alice in through HttpCliAPI directly, with no screens.
        new HttpCliAPI("test").ident("alice", "secret1");
        // Firebase finds the app's messaging service by its manifest entry.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The service must resolve from the manifest's MESSAGING_EVENT filter; without it, real
        // pushes would not reach FCMListenerService, even though this test calls the service
        // directly.
        assertEquals(FCMListenerService.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveService(event, 0).serviceInfo.name);

        // A push with a url and an id but no type: its notification must open Launch, which leads
        // through Home to a web page for that url.
        Intent campaign = push("Winter sale", "/m/promo/winter", null, "42");
        assertEquals(Launch.class.getName(), campaign.getComponent().getClassName());
        Home home = next(launch(campaign), Home.class);
        idleUntil("the campaign's page", () -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals("a push start opens no promo", SkWebActivity.class.getName(),
                shadowOf(home).peekNextStartedActivity().getComponent().getClassName());
        SkWebActivity page = next(home, SkWebActivity.class);
        // The relative url is joined to WEB_BASE_URI, so "/m/promo/winter" opens on the stub
        // server.
        assertEquals(HttpCliAPI.WEB_BASE_URI + "/m/promo/winter", page.getIntent().getDataString());
        // The click is recorded with the push id as a JSON number, so the text holds "push_id":42
        // even though the push sent the string "42".
        idleUntil("the campaign click", () -> {
            try {
                return clicks().toString().contains("\"push_id\":42");
            } catch (Exception e) {
                return false;
            }
        });

        // A follow push carries a type and no id; its intent must then hold no pushId extra, and
        // its click is expected under push_type_id 8.
        Intent follow = push("erin follows you", "friends/www.zalmerix.mobi/friends", String.valueOf(Home.PUSH_TYPE_FOLLOW), null);
        assertFalse(follow.hasExtra("pushId"));
        next(launch(follow), Home.class);
        // A follow push opens the relations screen asking for the followers side.
        assertTrue(AppDriver.started(RelationsActivity.class).getBooleanExtra("show_followed_by", false));
        idleUntil("the follow click", () -> {
            try {
                return clicks().toString().contains("\"push_type_id\":8");
            } catch (Exception e) {
                return false;
            }
        });

        // Type 3 uses the same friends url but must not ask for followers; the default of true
        // makes a missing extra fail as well, so the extra must be present and false.
        next(launch(push("bob is your friend", "friends/www.zalmerix.mobi/friends", "3", null)), Home.class);
        assertFalse(AppDriver.started(RelationsActivity.class).getBooleanExtra("show_followed_by", true));

        next(launch(push("New comment", "blog/www.zalmerix.mobi/m/blog/comments", "5", null)), Home.class);
        // The expected address shows the url's leading "blog/" segment dropped and the rest opened
        // over https.
        assertEquals("https://www.zalmerix.mobi/m/blog/comments", AppDriver.started(SkWebActivity.class).getDataString());

        // A push with only an alert still posts a notification, but its intent must carry no
        // startURL.
        Intent plain = push("Hello", null, null, null);
        assertFalse(plain.hasExtra("startURL"));
    }
}
