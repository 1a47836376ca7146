/*
 * Checks how HttpCliAPI turns failed or odd server answers into results: each kind of init failure
 * must map to its own HttpCliException subclass, and form bodies must be parsed with their empty
 * values kept. initFails scripts the next init answer by posting it to /_stub/init, runs init and
 * returns the exception thrown. If init succeeds, initFails ends the test with fail.
 */
package mobi.zalmerix.Zalmerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The client's error paths, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class HttpCliAPITest {
    private HttpCliAPI mApi;

    @Before
    public void setUp() throws Exception {
        AppDriver.freshInstall();
        mApi = new HttpCliAPI("test");
    }

    private HttpCliException initFails(String answer) throws Exception {
        AppDriver.post("/_stub/init", answer);
        try {
            mApi.init(RuntimeEnvironment.getApplication());
        } catch (HttpCliException e) {
            return e;
        }
        fail("init passed with " + answer);
        return null;
    }

    @Test
    public void formAnswersKeepEmptyValues() {
        // "a=1&b=&c" keeps b with an empty value and drops c, which has no equals sign; the
        // TreeMap sorts the keys so the printed map is stable.
        assertEquals("{a=1, b=}", new java.util.TreeMap<>(new HttpCliResponse(200, "a=1&b=&c").getBodyParamsMap()).toString());
    }

    @Test
    public void eachFailureBecomesItsException() throws Exception {
        // A 503 whose body carries data.displayed_text becomes a maintenance exception with that
        // text as its message.
        HttpCliException e = initFails("{\"status\": 503, \"body\": \"{\\\"data\\\": {\\\"displayed_text\\\": \\\"Back at noon\\\"}}\"}");
        assertEquals(HttpCliAPIMaintenanceException.class, e.getClass());
        assertEquals("Back at noon", e.getMessage());

        e = initFails("{\"status\": 500, \"body\": \"oops\"}");
        assertEquals(HttpCliAPIServerException.class, e.getClass());
        // A 500 gives a server exception whose message is the status followed by the body.
        assertEquals("500 oops", e.getMessage());

        e = initFails("{\"status\": 401, \"body\": \"who are you\"}");
        assertEquals(HttpCliAPIUnauthorizedException.class, e.getClass());

        // A minimum supported version above the app's own gives the upgrade-needed exception.
        e = initFails("{\"fields\": {\"min_supported_version\": 99}}");
        assertEquals(HttpCliAPIUpgradeNeededException.class, e.getClass());

        // A dropped connection gives the IO exception rather than a status-based one.
        e = initFails("{\"drop\": true}");
        assertEquals(HttpCliIOException.class, e.getClass());

        try {
            // This client never identified, so a signed call is refused as unauthorized.
            mApi.getCounters();
            fail("a call without a token passed");
        } catch (HttpCliAPIUnauthorizedException expected) {
            // the token names the user on every signed call
        }
    }
}
