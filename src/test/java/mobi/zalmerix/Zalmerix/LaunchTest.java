/*
 * Checks where Launch sends the user at start. A new install goes to Login, as does a token the
 * server rejects; a stored valid token goes to Home; an init that demands a newer version shows
 * the update dialog; and blocking init errors show a toast and close. Each failing init answer is
 * scripted by posting it to /_stub/init before the launch.
 */
package mobi.zalmerix.Zalmerix;

import static mobi.zalmerix.Zalmerix.AppDriver.idleUntil;
import static mobi.zalmerix.Zalmerix.AppDriver.launch;
import static mobi.zalmerix.Zalmerix.AppDriver.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** JOBS 1: the start, from Launch. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.freshInstall();
    }

    @Test
    public void newInstallGoesThroughInitAndTheAdToLogin() throws Exception {
        Launch launch = launch();
        next(launch, Login.class);
        // Launch finishes itself, so Back does not return to it.
        assertTrue(launch.isFinishing());
        // Init sets the country and fills App.mURLs from the server's answer.
        assertEquals("fr", App.COUNTRY);
        assertTrue(App.mURLs.containsKey("dashboard_show"));
    }

    @Test
    public void storedTokenGoesToHomeWithTheSessionUser() throws Exception {
        new HttpCliAPI("test").ident("alice", "secret1");
        next(launch(), Home.class);
        assertEquals("alice", App.mUser.getUsername());
        assertTrue(App.mHttpCliAPI.isLogged());
    }

    @Test
    public void unknownTokenIsClearedAndGoesToLogin() throws Exception {
        // A token the server does not know must be erased from the prefs on the way to Login.
        App.mPrefs.setToken("bogus");
        App.mPrefs.setTokenSecret("bogus");
        next(launch(), Login.class);
        assertFalse(App.mPrefs.hasTokenData());
    }

    @Test
    public void mandatoryUpgradeShowsTheUpdateDialog() throws Exception {
        AppDriver.post("/_stub/init", "{\"fields\": {\"min_supported_version\": 99}}");
        final Launch launch = launch();
        // The upgrade case leaves Launch open, showing the fragment tagged "update".
        idleUntil("the update dialog", () -> launch.getSupportFragmentManager().findFragmentByTag("update") != null);
    }

    @Test
    public void blockingInitErrorsShowTheirMessageAndClose() throws Exception {
        // Each row pairs an init answer with its toast: a 503 shows the server's own text, a 500
        // the generic server message, and a dropped connection the network message.
        String[][] cases = {
                {"{\"status\": 503, \"body\": \"{\\\"data\\\": {\\\"displayed_text\\\": \\\"Back at noon\\\"}}\"}", "Back at noon"},
                {"{\"status\": 500, \"body\": \"oops\"}", RuntimeEnvironment.getApplication().getString(R.string.server_unavailable)},
                {"{\"drop\": true}", RuntimeEnvironment.getApplication().getString(R.string.network_unavailable)},
        };
        for (String[] c : cases) {
            AppDriver.post("/_stub/init", c[0]);
            final Launch launch = launch();
            // Launch closes itself after the toast, so the test waits for isFinishing before
            // reading it.
            idleUntil("the error of " + c[0], launch::isFinishing);
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
        }
    }
}
