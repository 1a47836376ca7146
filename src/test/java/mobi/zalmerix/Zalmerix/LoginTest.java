/*
 * Robolectric tests that reach the Login screen from Launch and check what each way of logging in
 * leaves in App's user and prefs and in the stub server's JSON state. setUp runs
 * AppDriver.freshInstall and follows launch to Login before each test. submit fills both fields
 * and clicks OK. errorShown waits for the "error" dialog, removes it and returns its message.
 * openWebLink follows a button into SkWebActivity, closes the page through a bridge link, feeds
 * its result back to Login and returns any "info" dialog that follows. Tests that relaunch use
 * their own local Login in place of mLogin.
 */
package mobi.zalmerix.Zalmerix;

import static mobi.zalmerix.Zalmerix.AppDriver.idleUntil;
import static mobi.zalmerix.Zalmerix.AppDriver.launch;
import static mobi.zalmerix.Zalmerix.AppDriver.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** JOBS 2 and 3: logging in, from Launch, and Login's web links. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * The Login that setUp reaches through Launch; the tests that relaunch work on their own
     * instance instead.
     */
    private Login mLogin;

    @Before
    public void setUp() throws Exception {
        // Runs before launch, so the path to Login starts from the fresh-install state.
        AppDriver.freshInstall();
        mLogin = next(launch(), Login.class);
    }

    /**
     * Login is asynchronous, so callers wait afterwards with next or errorShown.
     */
    private void submit(String pseudo, String password) {
        ((EditText) mLogin.findViewById(R.id.edtLogin)).setText(pseudo);
        ((EditText) mLogin.findViewById(R.id.edtPassword)).setText(password);
        mLogin.findViewById(R.id.btnLoginOK).performClick();
    }

    private String errorShown() throws Exception {
        // A one-element array lets the lambda, which can only capture effectively final locals,
        // hand the found fragment back.
        final Fragment[] dialog = new Fragment[1];
        idleUntil("the error dialog", () -> (dialog[0] = mLogin.getSupportFragmentManager().findFragmentByTag("error")) != null);
        // Removing the dialog at once with commitNow means the next failure's "error" dialog is
        // the one found, not this one.
        mLogin.getSupportFragmentManager().beginTransaction().remove(dialog[0]).commitNow();
        // The message is read from the fragment's arguments, not from its rendered view.
        return dialog[0].getArguments().getString("message");
    }

    @Test
    public void goodPasswordReachesHomeAndSendsTheStoredConsent() throws Exception {
        // Read before logging in so it can be compared with what the server received; the ""
        // default makes a missing consent fail the check below.
        String consent = PreferenceManager.getDefaultSharedPreferences(mLogin).getString("IABTCF_TCString", "");
        assertFalse("the consent screen stored a consent", consent.isEmpty());

        submit("alice", "secret1");
        next(mLogin, Home.class);
        assertEquals(1, App.mUser.getId());
        assertTrue(App.mPrefs.hasTokenData());
        assertEquals("alice", App.mPrefs.getLogin());
        // The server's record for alice is keyed "1", the same id asserted for App.mUser.
        JSONObject alice = StubServer.state().getJSONObject("users").getJSONObject("1");
        assertEquals(consent, alice.getString("consent"));
    }

    @Test
    public void eachFailureShowsItsMessage() throws Exception {
        // A password of one space is expected to give the same message as a wrong password.
        submit("alice", " ");
        assertEquals(mLogin.getString(R.string.bad_login_password), errorShown());
        submit("alice", "wrong");
        assertEquals(mLogin.getString(R.string.bad_login_password), errorShown());
        assertEquals("the password is cleared", "", ((EditText) mLogin.findViewById(R.id.edtPassword)).getText().toString());
        // carol's account is expected to need confirmation, and after all three failures no token
        // may be kept.
        submit("carol", "secret3");
        assertEquals(mLogin.getString(R.string.account_need_confirmation), errorShown());
        assertFalse(App.mPrefs.hasTokenData());
    }

    @Test
    public void oldStoredCredentialsLogInOnce() throws Exception {
        // Stores a login and password in the "Settings" preferences; Launch is expected to log in
        // with them without a submit, and afterwards hasOldCredentials must report false so they
        // are used only once.
        RuntimeEnvironment.getApplication().getSharedPreferences("Settings", Context.MODE_PRIVATE).edit()
                .putString("login", "bob").putString("password", "secret2").commit();
        Login login = next(launch(), Login.class);
        next(login, Home.class);
        assertEquals("bob", App.mUser.getUsername());
        assertFalse(Prefs.hasOldCredentials(login));
    }

    /** The page a link opens, and the result it gives back to Login. */
    private Fragment openWebLink(int button, String path, String bridgeLink) throws Exception {
        mLogin.findViewById(button).performClick();
        // The click starts the page with startActivity; the test takes the intent Robolectric
        // recorded and starts SkWebActivity from it by hand.
        Intent intent = shadowOf(mLogin).getNextStartedActivity();
        assertTrue(intent.getDataString().endsWith(path));
        // The false default makes a missing "allow_not_logged" flag fail the test.
        assertTrue(intent.getBooleanExtra("allow_not_logged", false));
        SkWebActivity page = AppDriver.start(SkWebActivity.class, intent);
        WebView webView = page.findViewById(R.id.adWebView);
        // The bridge link is fed to the page's WebViewClient, which is expected to finish the
        // page; its result code is then handed to Login as a returning activity result.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, bridgeLink);
        assertTrue(page.isFinishing());
        shadowOf(mLogin).receiveResult(intent, shadowOf(page).getResultCode(), null);
        AppDriver.idle();
        // Returns null when Login showed no "info" dialog, which the tour link relies on.
        return mLogin.getSupportFragmentManager().findFragmentByTag("info");
    }

    @Test
    public void webLinksOpenTheirPagesAndTheirResultsShowTheInfo() throws Exception {
        assertTrue(AppDriver.statistics().contains("Account/Login"));
        Fragment info = openWebLink(R.id.btnRegister, "/m/account/create", "zalmerix:close");
        assertEquals(mLogin.getString(R.string.account_need_confirmation), info.getArguments().getString("message"));
        // Removed now so the next link's "info" dialog is the one found.
        mLogin.getSupportFragmentManager().beginTransaction().remove(info).commitNow();

        info = openWebLink(R.id.btnPasswordReminder, "/m/account/password", "zalmerix:close");
        assertEquals(mLogin.getString(R.string.password_reminder_sent), info.getArguments().getString("message"));
        mLogin.getSupportFragmentManager().beginTransaction().remove(info).commitNow();

        assertNull("the tour's result is ignored", openWebLink(R.id.btnDiscover, "/m/tour", "zalmerix:close"));
        assertFalse(mLogin.isFinishing());
    }

    @Test
    public void enterLogsInOnceWithoutTheOldTokenAndHandsTheStartOnOnce() throws Exception {
        // The session refuses the stored token, which Launch loaded before Login shows.
        App.mPrefs.setToken("bogus");
        App.mPrefs.setTokenSecret("bogus");
        // Relaunched with a startURL so the test can check that Home gets it only after the first
        // login.
        Login login = next(launch(new Intent(mLogin, Launch.class).putExtra("startURL", "/m/news")), Login.class);
        final List<String> initiates = new ArrayList<>();
        // The interceptor records the Authorization header of every /oauth/initiate request and
        // then lets the request proceed unchanged. This counts the logins and shows whether the
        // refused token was sent.
        App.mHttpCliAPI.mClient = App.mHttpCliAPI.mClient.newBuilder().addInterceptor(chain -> {
            if (chain.request().url().encodedPath().endsWith("/oauth/initiate")) {
                initiates.add(chain.request().header("Authorization"));
            }
            return chain.proceed(chain.request());
        }).build();
        // Two rounds: each presses Enter in the password field, waits for Home and answers it with
        // RESULT_CANCELED to come back to Login.
        for (int n = 0; n < 2; n++) {
            ((EditText) login.findViewById(R.id.edtLogin)).setText("alice");
            EditText password = login.findViewById(R.id.edtPassword);
            password.setText("secret1");
            // Both key down and key up are dispatched; the count of two initiates proves that one
            // press logs in once, not twice.
            password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
            Intent home = AppDriver.started(Home.class);
            AppDriver.settle();
            // Only the first Home carries "/m/news"; the second gets null, so the start URL is
            // handed on once.
            assertEquals(n == 0 ? "/m/news" : null, home.getStringExtra("startURL"));
            AppDriver.answer(login, home, Activity.RESULT_CANCELED, null);
        }
        assertEquals("one login for each Enter", 2, initiates.size());
        // The first login sends no oauth_token, so the refused stored token was dropped.
        assertFalse(initiates.get(0).contains("oauth_token"));
    }

    @Test
    public void backLeaves() {
        // Back is sent straight to onKeyDown, and Login is expected to finish.
        mLogin.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(mLogin.isFinishing());
    }
}
