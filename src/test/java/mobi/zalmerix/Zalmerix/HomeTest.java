/*
 * Checks the Home screen: its four-page pager with counters, the newsfeed drawer and ad banner,
 * its layout on a small phone, the options menu, the promo and vote dialogs, and the statistics it
 * logs. Each test signs in through AppDriver.home after a fresh install. It then acts on page
 * views fetched with AppDriver.page or on menu items through Robolectric's activity shadow.
 * Outcomes are read from views, from the intents Home starts, from App.mPrefs and from
 * StubServer.state(), with idleUntil covering work that ends after the click.
 */
package mobi.zalmerix.Zalmerix;

import static mobi.zalmerix.Zalmerix.AppDriver.idleUntil;
import static mobi.zalmerix.Zalmerix.AppDriver.launch;
import static mobi.zalmerix.Zalmerix.AppDriver.next;
import static mobi.zalmerix.Zalmerix.AppDriver.page;
import static mobi.zalmerix.Zalmerix.AppDriver.statistics;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** JOBS 4, 5, 6 and 26 to 28: Home, its menu and dialogs, statistics, ads and consent. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.freshInstall();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void fourPagesWithCountersNewsfeedStatisticsAndBanner() throws Exception {
        Home home = AppDriver.home("alice", "secret1");
        // The pages run in this order, 0 to 3: edito, my blog, my profile, shortcuts.
        int[] titles = {R.string.title_edito, R.string.title_my_blog, R.string.title_my_profile, R.string.title_shortcuts};
        for (int i = 0; i < 4; i++) {
            assertEquals(home.getString(titles[i]), text(page(home, i), R.id.txtMainTitle));
        }
        // Each page logs its own statistics tag; containsAll passes whatever the order and
        // whatever other tags were logged.
        assertTrue(statistics().containsAll(java.util.Arrays.asList(
                "Home/Edito_home", "Home/Home_blog", "Home/Home_profil", "Home/Shortcuts")));

        final View blog = page(home, 1);
        // The counters fill in after a server call, so the test polls until both show their
        // numbers.
        idleUntil("the counters", () -> "3".equals(text(blog, R.id.txtUnreadMessages))
                && "2".equals(text(blog, R.id.txtUnreadBlogComs)));
        assertEquals(View.VISIBLE, blog.findViewById(R.id.txtUnreadMessages).getVisibility());
        // A counter with nothing to show is INVISIBLE rather than GONE, so it keeps its place in
        // the layout.
        assertEquals(View.INVISIBLE, blog.findViewById(R.id.txtUnreadFriendRequests).getVisibility());
        ImageView newsfeed = blog.findViewById(R.id.btnNewsfeed);
        // The newsfeed icon is checked by the drawable resource it was created from, activite_on.
        assertEquals(R.drawable.activite_on, shadowOf(newsfeed.getDrawable()).getCreatedFromResId());

        FrameLayout frame = blog.findViewById(R.id.frameNewsfeed);
        // The feed's web view is the frame's first child and has loaded the /m/newsfeed page.
        WebView feed = (WebView) frame.getChildAt(0);
        assertTrue(shadowOf(feed).getLastLoadedUrl().endsWith("/m/newsfeed"));
        ((SlidingDrawer) frame.getParent()).open();
        // Opening the sliding drawer hides the page title and logs the dashboard statistics tag.
        assertEquals(View.INVISIBLE, blog.findViewById(R.id.txtMainTitle).getVisibility());
        assertTrue(statistics().contains("Account/tableau_de_bord"));

        FrameLayout banner = home.findViewById(R.id.bottomBannerContainer);
        // The banner is added after an asynchronous load, so the test waits until the container
        // has a child.
        idleUntil("the banner", () -> banner.getChildCount() > 0);
        assertEquals("Ad", ((TextView) banner.getChildAt(0)).getText().toString());
        // Each return loads a banner in place of the last one.
        AppDriver.leave(home).run();
        AppDriver.leave(home).run();
        // After two returns there is still exactly one child, because each new banner takes the
        // place of the previous one.
        assertEquals(1, banner.getChildCount());
    }

    /** On a 360 x 640 dp phone, each page's header, buttons and web view show on the screen, above the banner. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    public void pagesFitAPhoneScreen() throws Exception {
        Home home = AppDriver.home("alice", "secret1");
        // The pager's top and height set the lower edge every view must stay above, leaving room
        // for the banner under it.
        ViewPager pager = home.findViewById(R.id.pgrHome);
        int[] pagerAt = new int[2];
        pager.getLocationOnScreen(pagerAt);
        int width = home.getResources().getDisplayMetrics().widthPixels;
        int[] content = {R.id.wwEdito, R.id.btnBlogComs, R.id.btnProfileAddPicture, R.id.shortcutsContainer};
        for (int i = 0; i < 4; i++) {
            // Each page is shown without animation and must be laid out before its views are
            // measured.
            pager.setCurrentItem(i, false);
            final View page = page(home, i);
            idleUntil("page " + i + " laid out", page::isLaidOut);
            for (int id : new int[] {R.id.btnLeft, R.id.txtMainTitle, R.id.btnRight, R.id.btnFriends,
                    R.id.btnMessages, R.id.txtUnreadMessages, R.id.btnPlus, content[i]}) {
                View v = page.findViewById(id);
                // Passing true asks for an immediate scroll, so a view below the fold inside a
                // scrolling parent is brought into view before its position is read.
                v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
                int[] at = new int[2];
                v.getLocationOnScreen(at);
                // At mdpi one dp is one pixel, so the screen is 360 px wide, and a view whose left
                // edge is at 300 must be at most 60 px wide to pass.
                assertTrue(home.getResources().getResourceEntryName(id) + " on page " + i, at[0] >= 0
                        && at[0] + v.getWidth() <= width && at[1] + v.getHeight() <= pagerAt[1] + pager.getHeight());
            }
        }
    }

    /** A user with no blog and no profile gets a create button in the middle of each page. */
    @Test
    public void createButtonsAreCentredAndOpenTheirWebPages() throws Exception {
        // This account has no blog and no profile, so pages 1 and 2 show create buttons.
        Home home = AppDriver.home("dave", "secret4");
        ViewPager pager = home.findViewById(R.id.pgrHome);
        int middle = home.getResources().getDisplayMetrics().widthPixels / 2;
        int[] pages = {1, 2};
        int[] buttons = {R.id.btn_create_blog, R.id.btn_create_profile};
        String[] pagePaths = {"/m/blog/create", "/m/profile/create"};
        for (int i = 0; i < 2; i++) {
            pager.setCurrentItem(pages[i], false);
            final View page = page(home, pages[i]);
            idleUntil("page " + pages[i] + " laid out", page::isLaidOut);
            View create = page.findViewById(buttons[i]);
            int[] at = new int[2];
            create.getLocationOnScreen(at);
            // The button's centre may be off the screen's middle by up to 1 px; a 101 px button
            // starting at 130 gives 130 + 101 / 2 = 180 with integer division.
            assertEquals(middle, at[0] + create.getWidth() / 2, 1);
            create.performClick();
            assertTrue(AppDriver.started(SkWebActivity.class).getDataString().endsWith(pagePaths[i]));
        }
    }

    @Test
    public void adsAreLeftOutWhenInitDisablesThem() throws Exception {
        // The next init answer turns external ads off before Home starts.
        AppDriver.post("/_stub/init", "{\"fields\": {\"ext_ads\": {\"enabled\": false}}}");
        Home home = AppDriver.home("alice", "secret1");
        assertTrue(home.getApp().adsDisabled());
        // Building page 2 gives Home the chance to add a banner, which must still not appear.
        page(home, 2);
        assertEquals(0, ((FrameLayout) home.findViewById(R.id.bottomBannerContainer)).getChildCount());
    }

    @Test
    public void promoShowsOnceUntilTheEditoLongPressResetsIt() throws Exception {
        Home home = AppDriver.home("alice", "secret1");
        // The first start opens the welcome promo.
        Intent promo = AppDriver.started(SkPromoActivity.class);
        assertTrue(promo.getData().toString().endsWith("/m/promo/welcome"));

        Home again = next(launch(), Home.class);
        idleUntil("the second home", () -> App.mUser != null);
        // A second launch starts no activity, so the promo is shown once only.
        assertNull(shadowOf(again).getNextStartedActivity());

        // A long press on the edito title shows the version toast and resets the promo, so the
        // third launch shows it again.
        page(again, 0).findViewById(R.id.txtMainTitle).performLongClick();
        assertEquals("Zalmerix 1.0 r1", ShadowToast.getTextOfLatestToast());
        next(launch(), Home.class);
        AppDriver.started(SkPromoActivity.class);
    }

    @Test
    public void voteForDialogComesEverySeventhStart() throws Exception {
        // With the start counter at 6, this start is the seventh and brings up the "vote_for"
        // dialog.
        App.mPrefs.set("show_dialog_vote_for", 6);
        Home home = AppDriver.home("alice", "secret1");
        final DialogFragment[] vote = new DialogFragment[1];
        idleUntil("the vote-for dialog", () ->
                (vote[0] = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("vote_for")) != null);
        AlertDialog dialog = (AlertDialog) vote[0].getDialog();
        // The neutral answer removes the counter, so counting starts again from nothing.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppDriver.idle();
        assertFalse("later asks again in 7 starts", App.mPrefs.contains("show_dialog_vote_for"));

        App.mPrefs.set("show_dialog_vote_for", 6);
        Home second = next(launch(), Home.class);
        idleUntil("the vote-for dialog", () ->
                (vote[0] = (DialogFragment) second.getSupportFragmentManager().findFragmentByTag("vote_for")) != null);
        ((AlertDialog) vote[0].getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertEquals(-1, App.mPrefs.getInt("show_dialog_vote_for"));
        Intent store = shadowOf(second).getNextStartedActivity();
        // Other activities, such as the promo, may have been started first, so the loop skips to
        // the first ACTION_VIEW intent.
        while (store != null && !Intent.ACTION_VIEW.equals(store.getAction())) {
            store = shadowOf(second).getNextStartedActivity();
        }
        assertEquals(second.getString(R.string.app_self_url), store.getDataString());
    }

    @Test
    public void menuOpensItsPagesReopensConsentAndDisconnects() throws Exception {
        Home home = AppDriver.home("alice", "secret1");
        View edito = page(home, 0);
        // The promo intent is taken off the queue first, so each started call below sees the
        // menu's intent.
        AppDriver.started(SkPromoActivity.class);

        int[] items = {R.id.menuMoreApps, R.id.menuMyAccount, R.id.menuNotifSettings};
        String[] paths = {"/m/apps", "/m/account", "/m/account/push"};
        for (int i = 0; i < items.length; i++) {
            shadowOf(home).clickMenuItem(items[i]);
            assertTrue(AppDriver.started(SkWebActivity.class).getDataString().endsWith(paths[i]));
        }

        shadowOf(home).clickMenuItem(R.id.menuMyNetworks);
        Intent networks = AppDriver.started(SkWebActivity.class);
        assertTrue(networks.getDataString().endsWith("/m/account/networks"));
        // The providers are emptied locally, so the list of two can only come from reloading after
        // the networks page returns RESULT_OK.
        App.mUser.setExternalProviders(new Integer[0]);
        shadowOf(home).receiveResult(networks, Activity.RESULT_OK, null);
        idleUntil("the providers", () -> App.mUser.getExternalProviders().length == 2);
        assertArrayEquals(new Integer[] {1, 2}, App.mUser.getExternalProviders());

        // The consent string is read before and after; managing ads must change it and reload the
        // edito web view exactly once.
        String consent = PreferenceManager.getDefaultSharedPreferences(home).getString("IABTCF_TCString", "");
        WebView editoView = edito.findViewById(R.id.wwEdito);
        int reloads = shadowOf(editoView).getReloadInvocations();
        shadowOf(home).clickMenuItem(R.id.menuManageAds);
        assertNotEquals(consent, PreferenceManager.getDefaultSharedPreferences(home).getString("IABTCF_TCString", ""));
        assertEquals(reloads + 1, shadowOf(editoView).getReloadInvocations());

        shadowOf(home).clickMenuItem(R.id.menuDisconnect);
        final DialogFragment[] confirm = new DialogFragment[1];
        idleUntil("the confirmation", () ->
                (confirm[0] = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("confirm_disconnect")) != null);
        ((AlertDialog) confirm[0].getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the disconnect goes back to Launch, clears the stored token and empties the
        // push tokens that the server holds for this user under id 1.
        next(home, Launch.class);
        assertFalse(App.mPrefs.hasTokenData());
        JSONArray tokens = StubServer.state().getJSONObject("users").getJSONObject("1").getJSONArray("push_tokens");
        assertEquals(0, tokens.length());
    }
}
