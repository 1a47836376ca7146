/*
 * Tests the relations screen reached from Home's friends button, against the users and follows
 * held by the stub server. Helpers open the screen and switch its ViewPager to a page. They wait
 * until that page's fragment list shows a given number of rows, then read names from the adapter's
 * JSON items and build row views straight from the adapter. Actions are clicked on these rows, and
 * their results are checked both on screen and in the server's follows and blacklist arrays. Those
 * arrays hold pairs of user ids, with alice 1, bob 2, dave 4, erin 5 and frank 6 as the assertions
 * use them.
 */
package mobi.zalmerix.Zalmerix;

import static mobi.zalmerix.Zalmerix.AppDriver.choose;
import static mobi.zalmerix.Zalmerix.AppDriver.dialog;
import static mobi.zalmerix.Zalmerix.AppDriver.idleUntil;
import static mobi.zalmerix.Zalmerix.AppDriver.next;
import static mobi.zalmerix.Zalmerix.AppDriver.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** JOBS 21 and 22: relations and friend suggestions, from Home's friends button. */
@RunWith(RobolectricTestRunner.class)
public class RelationsTest {

    /**
     * Runs before every test, so each one starts from the same fresh install.
     */
    @Before
    public void setUp() throws Exception {
        AppDriver.freshInstall();
    }

    /**
     * The friends button is on page 1 of Home; after the click, next builds the activity that was
     * started as the relations screen.
     */
    private static RelationsActivity relations(Home home) throws Exception {
        page(home, 1).findViewById(R.id.btnFriends).performClick();
        return next(home, RelationsActivity.class);
    }

    /** The list of a page, once it shows that many rows (some, when rows is negative). */
    private static ListView list(RelationsActivity relations, final int position, final int rows) throws Exception {
        final ViewPager pager = relations.findViewById(R.id.pgRelations);
        // With smoothScroll false the pager switches at once, with no animation to wait through.
        pager.setCurrentItem(position, false);
        // A one-slot array lets the lambda, which can only capture effectively final locals, hand
        // the found list back out.
        final ListView[] list = new ListView[1];
        idleUntil(rows + " rows on page " + position, () -> {
            // Finds the page's fragment by its pager tag, built from the pager id and the
            // position.
            Fragment f = relations.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + position);
            // Before the page is created, the fragment or its view can be null; that counts as not
            // ready, and the loop keeps idling.
            list[0] = f == null || f.getView() == null ? null : (ListView) f.getView().findViewById(R.id.lstRelations);
            // A negative rows waits for any named row; otherwise the named count must match
            // exactly, so with 20 wanted a trailing loading row is not counted.
            return list[0] != null && (rows < 0 ? users(list[0]).size() > 0 : users(list[0]).size() == rows);
        });
        return list[0];
    }

    /** The rows' user names; a loading row has none. */
    private static java.util.List<String> users(ListView list) {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            try {
                // Items that are not JSON objects, or that have no username, throw and are
                // skipped, so the result lists only users in adapter order.
                names.add(((JSONObject) list.getAdapter().getItem(i)).getString("username"));
            } catch (Exception loadingRow) {
                // the row that shows the next page is loading
            }
        }
        return names;
    }

    private static ListView onPageList(View pageView) {
        // Searches from the page view's parent, which also holds the list.
        return ((View) pageView.getParent()).findViewById(R.id.lstRelations);
    }

    /** A view of the page that holds the list. */
    private static View onPage(ListView list, int id) {
        // The list sits two levels below the page layout that holds the search box, filters and
        // count, so those views are found from the list's grandparent.
        return ((View) list.getParent().getParent()).findViewById(id);
    }

    private static View row(ListView list, int position) {
        // Builds a fresh row view with no recycled view, so rows that are not laid out on screen
        // can still be checked and clicked.
        return list.getAdapter().getView(position, null, list);
    }

    private static View row(ListView list, String user) {
        // Positions from users match adapter positions only while no unnamed row comes before the
        // user; an unknown name gives -1.
        return row(list, users(list).indexOf(user));
    }

    private static JSONArray state(String key) throws Exception {
        return StubServer.state().getJSONArray(key);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void relationsArePagedSearchedMarkedSeenAndManaged() throws Exception {
        HttpCliAPI dave = new HttpCliAPI("test");
        dave.ident("dave", "secret4");
        // dave follows alice, user 1, before she signs in, so she starts with one unseen follower.
        dave.relationFollow(1, false);
        Home home = AppDriver.home("alice", "secret1");
        final View blog = page(home, 1);
        // Home's unread count shows the new follower as "1".
        idleUntil("the new follower", () -> "1".equals(((TextView) blog.findViewById(R.id.txtUnreadFriendRequests)).getText().toString()));

        RelationsActivity relations = relations(home);
        // Pages by position are 0 friends, 1 followers, 2 followings and 3 suggestions; bob is
        // alice's only friend at first.
        ListView friends = list(relations, 0, 1);
        assertEquals("[bob]", users(friends).toString());

        ListView followers = list(relations, 1, 3);
        assertEquals("[bob, dave, erin]", users(followers).toString());
        // Row 1 is dave, the new follower, marked by vNew; erin's mark is INVISIBLE, so it is
        // hidden but keeps its space.
        assertEquals(View.VISIBLE, row(followers, 1).findViewById(R.id.vNew).getVisibility());
        assertEquals(View.INVISIBLE, row(followers, 2).findViewById(R.id.vNew).getVisibility());
        // A follower that alice already follows offers Unfollow; one she does not follow offers
        // Follow.
        assertEquals(relations.getString(R.string.unfollow), ((TextView) row(followers, "bob").findViewById(R.id.btnAction)).getText());
        assertEquals(relations.getString(R.string.follow), ((TextView) row(followers, "dave").findViewById(R.id.btnAction)).getText());
        final TextView menu = relations.findViewById(R.id.txtMenuFollowedBy);
        // The followers tab shows the number of unseen followers in brackets.
        assertEquals("Followers (1)", menu.getText().toString());

        ListView followings = list(relations, 2, 2);
        // Once the followers page has been shown, the tab drops its count and the client's
        // unseen_followed_by counter is zero.
        idleUntil("followers seen", () -> menu.getText().toString().equals(relations.getString(R.string.relation_followed_by)));
        assertEquals(0, App.mHttpCliAPI.getCounters().getInt("unseen_followed_by"));

        // Follows dave from his follower row; the server must then hold the pair [1,4], alice
        // following dave.
        row(followers, 1).findViewById(R.id.btnAction).performClick();
        idleUntil("dave followed", () -> {
            try {
                return state("follows").toString().contains("[1,4]");
            } catch (Exception e) {
                return false;
            }
        });

        // Following dave reloads the followings.
        followings = list(relations, 2, 3);
        // The followings list now has three names, dave included; frank is unfollowed, and the
        // test waits until [1,6] is gone from follows.
        row(followings, "frank").findViewById(R.id.btnUnfollow).performClick();
        idleUntil("frank unfollowed", () -> {
            try {
                return !state("follows").toString().contains("[1,6]");
            } catch (Exception e) {
                return false;
            }
        });

        // Following dave back made him a friend.
        relations.finish();
        // A new relations screen loads its friends again; now that dave and alice follow each
        // other, it shows two friends.
        final RelationsActivity again = relations(home);
        friends = list(again, 0, 2);
        row(friends, "bob").findViewById(R.id.btnWrite).performClick();
        // Write opens the web message form for bob's id, 2.
        assertTrue(AppDriver.started(SkWebActivity.class).getDataString().endsWith("/m/messages/write?id_user=2"));
        row(friends, "bob").findViewById(R.id.btnManage).performClick();
        // Item 1 of the manage dialog adds bob as a shortcut; Storage for user 1 then holds one
        // shortcut.
        choose(dialog(again, "dialog"), 1);
        idleUntil("the shortcut", () -> again.getString(R.string.shortcut_added, "bob").equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, Storage.getInstance(again, 1).getShortcutsCount());
        // A name is shown as it is, even one with a percent sign.
        again.addShortcut("50%off", "https://example.test/50%off", "");
        // The expected toast text is written out in full, so the name must reach it unchanged,
        // percent sign included.
        idleUntil("the second shortcut", () -> "50%off added to your shortcuts.".equals(ShadowToast.getTextOfLatestToast()));

        // The Online filter reloads the friends list with only those online, which leaves only bob
        // in the server's data.
        onPage(friends, R.id.txtOnline).performClick();
        friends = list(again, 0, 1);
        assertEquals("only bob is online", "[bob]", users(friends).toString());
        onPage(friends, R.id.txtAll).performClick();
        AppDriver.settle();
        // The exact list is checked after all pending work settles, so a list loaded twice would
        // show duplicate names and fail.
        assertEquals("All loads the list once", "[bob, dave]", users(friends).toString());
        for (int i = 0; i < friends.getChildCount(); i++) {
            // The Config gives a 360dp-wide mdpi screen and native graphics so text is really
            // measured; each laid-out row's name must fit one line.
            assertEquals("a name on one line on a phone", 1, ((TextView) friends.getChildAt(i).findViewById(R.id.txtRelation)).getLineCount());
        }
        row(friends, "bob").findViewById(R.id.btnManage).performClick();
        // Item 2 of the manage dialog blocks bob: the server lists [1,2] in blacklist and drops
        // bob's follow of alice, [2,1].
        choose(dialog(again, "dialog"), 2);
        idleUntil("blocked", () -> again.getString(R.string.blocked).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(state("blacklist").toString().contains("[1,2]"));
        assertFalse(state("follows").toString().contains("[2,1]"));

        EditText search = (EditText) onPage(friends, R.id.edtSearchFriend);
        search.requestFocus();
        search.setText("DAV");
        // "DAV" finds dave, so the search ignores case; the list is looked up again from the
        // search box instead of reusing the old reference.
        idleUntil("dave found", () -> "[dave]".equals(users(onPageList(search)).toString()));
    }

    @Test
    public void followersComeByPagesOfTwenty() throws Exception {
        RelationsActivity relations = relations(AppDriver.home("frank", "secret6"));
        // frank has 24 followers, but the first page holds 20 named rows; the count text still
        // shows the full total.
        ListView followers = list(relations, 1, 20);
        assertEquals("24 followers", ((TextView) onPage(followers, R.id.txtNbRelations)).getText().toString());
        // Selecting the last adapter item, the loading row, asks for the next page; the test then
        // waits until all 24 are named.
        followers.setSelection(followers.getAdapter().getCount() - 1);
        list(relations, 1, 24);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void suggestionsAreFollowedAndRemoved() throws Exception {
        RelationsActivity relations = relations(AppDriver.home("alice", "secret1"));
        relations.findViewById(R.id.menuRelationMore).performClick();
        // menuRelationMore opens the suggestions page, and its label must fit one line at phone
        // width.
        assertEquals("a tab on one line on a phone", 1, ((TextView) relations.findViewById(R.id.menuRelationMore)).getLineCount());
        // Everyone alice does not follow yet: three users and frank's 23 fans.
        ListView suggestions = list(relations, 3, 26);
        assertEquals("[carol, dave, erin]", users(suggestions).subList(0, 3).toString());
        // Following erin from the suggestions removes her, so the list goes from 26 to 25, and the
        // server records [1,5].
        row(suggestions, "erin").findViewById(R.id.btnFollow).performClick();
        suggestions = list(relations, 3, 25);
        assertTrue(state("follows").toString().contains("[1,5]"));
        // Deleting carol drops her too, from 25 to 24, leaving dave first.
        row(suggestions, "carol").findViewById(R.id.btnDeleteSuggestion).performClick();
        list(relations, 3, 24);
        assertEquals("dave", users(suggestions).get(0));

        // Made anew, as when the phone turns, the page still follows a suggestion.
        relations = AppDriver.recreate(relations);
        // On the recreated screen, a row from the freshly loaded list must still follow its user,
        // here dave, [1,4].
        row(list(relations, 3, 24), "dave").findViewById(R.id.btnFollow).performClick();
        AppDriver.settle();
        assertTrue(state("follows").toString().contains("[1,4]"));
    }
}
