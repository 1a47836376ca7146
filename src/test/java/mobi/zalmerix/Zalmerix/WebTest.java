/*
 * Tests the web-based screens with alice signed in at Home before each test. Web pages are started
 * straight from an ACTION_VIEW intent on WEB_BASE_URI. The WebView's clients are then driven by
 * hand through Robolectric's shadow: link calls shouldOverrideUrlLoading as a tapped link would,
 * and title calls onReceivedTitle, whose text carries tags between % markers. Results are read
 * from toasts, the shadow WebView's last loaded URL, started activities, result codes and Storage.
 */
package mobi.zalmerix.Zalmerix;

import static mobi.zalmerix.Zalmerix.AppDriver.dialog;
import static mobi.zalmerix.Zalmerix.AppDriver.idleUntil;
import static mobi.zalmerix.Zalmerix.AppDriver.next;
import static mobi.zalmerix.Zalmerix.AppDriver.page;
import static mobi.zalmerix.Zalmerix.AppDriver.start;
import static mobi.zalmerix.Zalmerix.AppDriver.statistics;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** JOBS 23 to 25: shortcuts, the search screen and the web activity with its zalmerix: bridge. */
@RunWith(RobolectricTestRunner.class)
public class WebTest {
    /**
     * Home of alice, made in setUp; tests open screens from it or go back to it.
     */
    private Home mHome;

    @Before
    public void setUp() throws Exception {
        AppDriver.freshInstall();
        mHome = AppDriver.home("alice", "secret1");
    }

    private SkWebActivity webPage(String path) {
        // Starts SkWebActivity directly, as a view intent for a path under the web base, without
        // passing through Home.
        return start(SkWebActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(HttpCliAPI.WEB_BASE_URI + path)));
    }

    private static boolean link(SkWebActivity page, String url) {
        WebView view = page.findViewById(R.id.adWebView);
        // Returns the client's answer: true when the app handles the link itself instead of
        // letting the WebView load it.
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    private static void title(SkWebActivity page, String title) {
        WebView view = page.findViewById(R.id.adWebView);
        // Feeds a title as the WebView would report it, so title tags are handled without loading
        // any page.
        shadowOf(view).getWebChromeClient().onReceivedTitle(view, title);
    }

    @Test
    public void shortcutFromAPageIsListedOpenedAndDeleted() throws Exception {
        final SkWebActivity bob = webPage("/m/users/bob");
        // The text before the first %shortcut% becomes the header, as checked below; the tagged
        // part, name|avatar url, makes the add button show.
        title(bob, "bob%shortcut%bob|" + HttpCliAPI.WEB_BASE_URI + "/files/avatars/2.png%shortcut%");
        assertEquals("bob", ((TextView) bob.findViewById(R.id.txtMainTitle)).getText().toString());
        View add = bob.findViewById(R.id.btnHeaderRight);
        assertEquals(View.VISIBLE, add.getVisibility());
        add.performClick();
        idleUntil("the shortcut", () -> bob.getString(R.string.shortcut_added, "bob").equals(ShadowToast.getTextOfLatestToast()));
        // A second tap finds bob already saved and only shows a warning.
        add.performClick();
        assertEquals(bob.getString(R.string.already_in_shortcuts), ShadowToast.getTextOfLatestToast());
        // The page, opened again over http, is known as a shortcut.
        final SkWebActivity again = webPage("/m/users/bob");
        title(again, "bob%shortcut%bob|" + HttpCliAPI.WEB_BASE_URI + "/files/avatars/2.png%shortcut%");
        AppDriver.settle();
        // Resets the toasts so the warning checked next can only come from this page's tap.
        ShadowToast.reset();
        again.findViewById(R.id.btnHeaderRight).performClick();
        assertEquals(bob.getString(R.string.already_in_shortcuts), ShadowToast.getTextOfLatestToast());

        AppDriver.back(mHome);
        // Back at Home, page 3 holds the shortcuts grid; the test waits until it has exactly one
        // tile.
        final View shortcuts = page(mHome, 3);
        final GridView grid = shortcuts.findViewById(R.id.grdShortcuts);
        idleUntil("the shortcut tile", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        View tile = grid.getAdapter().getView(0, null, grid);
        assertEquals("bob", ((TextView) tile.findViewById(R.id.txtShortcut)).getText().toString());
        // Tapping the tile opens bob's page in the web activity.
        grid.performItemClick(tile, 0, 0);
        assertTrue(AppDriver.started(SkWebActivity.class).getDataString().endsWith("/m/users/bob"));

        // A long press asks to delete; confirming empties Storage for user 1, and the page shows
        // its help view.
        grid.getOnItemLongClickListener().onItemLongClick(grid, tile, 0, 0);
        AppDriver.press(dialog(mHome, "confirm_delete"), DialogInterface.BUTTON_POSITIVE);
        idleUntil("no shortcut", () -> shortcuts.findViewById(R.id.shortcutHelp).getVisibility() == View.VISIBLE);
        assertEquals(0, Storage.getInstance(mHome, 1).getShortcutsCount());
    }

    @Test
    public void searchTabsLoadTheirPagesWithTheQuery() throws Exception {
        mHome.findViewById(R.id.btnSearchHome).performClick();
        Search search = next(mHome, Search.class);
        WebView web = search.findViewById(R.id.webviewSearch);
        // Tabs and pages are paired by index: the query " sea view " is trimmed and its space sent
        // as +, giving q=sea+view on each kind's path.
        int[] tabs = {R.id.menuPseudo, R.id.menuArticle, R.id.menuPicture};
        String[] pages = {"/m/search/people?q=sea+view", "/m/search/articles?q=sea+view", "/m/search/pictures?q=sea+view"};
        // From one search tab to another, the keyboard stays up.
        search.findViewById(R.id.menuPseudo).performClick();
        search.findViewById(R.id.menuArticle).performClick();
        assertTrue(shadowOf(search.getSystemService(InputMethodManager.class)).isSoftInputVisible());
        for (int i = 0; i < tabs.length; i++) {
            search.findViewById(tabs[i]).performClick();
            // The clicked tab becomes the selected one.
            assertTrue(search.findViewById(tabs[i]).isSelected());
            ((EditText) search.findViewById(R.id.edtSearch)).setText(" sea view ");
            search.findViewById(R.id.btnSearch).performClick();
            assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().endsWith(pages[i]));
        }
        // The keyboard's action key searches too.
        EditText query = search.findViewById(R.id.edtSearch);
        query.setText("waves");
        // Sends the action from the field's own imeOptions, masked to the action bits, as the
        // keyboard's key would; the last tab used, pictures, stays in effect.
        query.onEditorAction(query.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/m/search/pictures?q=waves"));
        // The profile tab loads its own search page, with no query.
        search.findViewById(R.id.menuProfile).performClick();
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/m/profile/search"));
    }

    @Test
    public void bridgeLinksTitleTagsAndLinksReachTheirHandlers() throws Exception {
        SkWebActivity page = webPage("/m/messages");
        // The app handles zalmerix:sent itself: it toasts that the message was sent and closes the
        // page.
        assertTrue(link(page, "zalmerix:sent"));
        assertEquals(page.getString(R.string.message_sent), ShadowToast.getTextOfLatestToast());
        assertTrue(page.isFinishing());

        // Each closing link pairs with a result code by index; each link needs a fresh page, since
        // the last one is already finishing.
        String[] links = {"zalmerix:close", "zalmerix:close_webview", "zalmerix:refresh_session"};
        int[] results = {SkActivity.RESULT_DISCONNECTED, SkActivity.RESULT_WEBVIEW_CLOSED, SkActivity.RESULT_RESTART_APP};
        for (int i = 0; i < links.length; i++) {
            page = webPage("/m/messages");
            link(page, links[i]);
            assertTrue(page.isFinishing());
            assertEquals(results[i], shadowOf(page).getResultCode());
        }

        page = webPage("/m/blogs/alice/posts/7");
        // The number after the slash reaches PublishArticle as a long extra; the -1 default makes
        // a missing extra fail.
        link(page, "zalmerix:edit_article/7");
        assertEquals(7L, AppDriver.started(PublishArticle.class).getLongExtra("article_id", -1));
        // Opening Albums is the only check made for add_profile_picture.
        link(page, "zalmerix:add_profile_picture");
        AppDriver.started(Albums.class);

        final SkWebActivity stats = webPage("/m/blog/stats");
        // One title carries several tags: refresh_counters, and estat with blog and stats_page,
        // which statistics() reports as "blog/stats_page"; the text before the first tag is the
        // header.
        title(stats, "My stats%refresh_counters%%estat%blog%estat%stats_page");
        assertTrue(statistics().contains("blog/stats_page"));
        assertEquals("My stats", ((TextView) stats.findViewById(R.id.txtMainTitle)).getText().toString());

        WebView view = stats.findViewById(R.id.adWebView);
        link(stats, "https://www.zalmerix.mobi/m/blog/comments");
        assertEquals("https://www.zalmerix.mobi/m/blog/comments", shadowOf(view).getLastLoadedUrl());
        link(stats, HttpCliAPI.WEB_BASE_URI + "/m/blog/comments");
        assertEquals(HttpCliAPI.WEB_BASE_URI + "/m/blog/comments", shadowOf(view).getLastLoadedUrl());
        link(stats, "https://example.org/elsewhere");
        Intent browser = shadowOf(stats).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/elsewhere", browser.getDataString());
    }
}
