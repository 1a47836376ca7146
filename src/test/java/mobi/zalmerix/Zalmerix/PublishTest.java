/*
 * Robolectric test that opens the article editor from Home's blog page as alice and builds one
 * article. The article gets a title and text, autocompleted tags, camera and gallery pictures, a
 * video from VideoSearch, a cancelled location lookup and then a fixed one, and the secret toggle.
 * The test then fills the media limit and publishes. The result is checked against the newest post
 * in the stub server's state, which lastPost finds, and against the last share record and the
 * local drafts count.
 */
package mobi.zalmerix.Zalmerix;

import static mobi.zalmerix.Zalmerix.AppDriver.idleUntil;
import static mobi.zalmerix.Zalmerix.AppDriver.page;
import static mobi.zalmerix.Zalmerix.AppDriver.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ToggleButton;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** JOBS 9 and 12: writing and publishing an article, with the video search. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PublishTest {
    private PublishArticle mEditor;

    @Before
    public void setUp() throws Exception {
        AppDriver.freshInstall();
        Home home = AppDriver.home("alice", "secret1");
        page(home, 1).findViewById(R.id.btnBlogWrite).performClick();
        mEditor = AppDriver.next(home, PublishArticle.class);
    }

    private int medias() {
        // The grid adapter's count is the test's measure of the media attached so far.
        return ((GridView) mEditor.findViewById(R.id.articleMediasContainer)).getAdapter().getCount();
    }

    /**
     * expected is the total media count after this picture, not the number added.
     */
    private void addCameraPicture(final int expected) throws Exception {
        mEditor.findViewById(R.id.addMediaCamera).performClick();
        AppDriver.camera(mEditor);
        idleUntil(expected + " medias", () -> medias() == expected);
    }

    /**
     * The newest post has the highest numeric key; keys are compared as ints, so "10" beats "9".
     * With no posts, last stays null and getJSONObject fails.
     */
    private static JSONObject lastPost() throws Exception {
        JSONObject posts = StubServer.state().getJSONObject("posts");
        String last = null;
        for (java.util.Iterator<String> it = posts.keys(); it.hasNext(); ) {
            String id = it.next();
            if (last == null || Integer.parseInt(id) > Integer.parseInt(last)) {
                last = id;
            }
        }
        return posts.getJSONObject(last);
    }

    @Test
    public void articleWithTagsPicturesVideoAndLocationIsPublishedAndShared() throws Exception {
        mEditor.findViewById(R.id.btnArticleText).performClick();
        ((EditText) mEditor.findViewById(R.id.edtArticleTitle)).setText("At the beach");
        ((EditText) mEditor.findViewById(R.id.edtArticleContent)).setText("Waves all day.");

        final AutoCompleteTextView tags = mEditor.findViewById(R.id.edtArticleTags);
        tags.setText("sum");
        // Typing "sum" must offer exactly one suggestion, "summer".
        idleUntil("the tag suggestions", () -> tags.getAdapter() != null && tags.getAdapter().getCount() == 1
                && "summer".equals(tags.getAdapter().getItem(0)));
        // A trailing comma ends each tag, which gives the two tags checked after publishing.
        tags.setText("summer,");
        tags.setText("beach,");

        addCameraPicture(1);
        mEditor.findViewById(R.id.addMediaGallery).performClick();
        AppDriver.gallery(mEditor);
        idleUntil("2 medias", () -> medias() == 2);

        mEditor.findViewById(R.id.addMediaVideo).performClick();
        // The video button starts VideoSearch; the test starts it itself from that intent and
        // later hands its result back.
        Intent search = AppDriver.requested(mEditor, null);
        final VideoSearch videos = start(VideoSearch.class, search);
        ((EditText) videos.findViewById(R.id.edtSearchVideo)).setText("nothing like this");
        videos.findViewById(R.id.btnSearchVideo).performClick();
        idleUntil("no result", () -> videos.getString(R.string.no_result).equals(ShadowToast.getTextOfLatestToast()));
        // The keyboard's action key searches too.
        EditText query = videos.findViewById(R.id.edtSearchVideo);
        query.setText("big WAVES");
        // Masking imeOptions with IME_MASK_ACTION gives the action id that the keyboard would
        // send, so this runs the same search as the button.
        query.onEditorAction(query.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        final ListView list = videos.findViewById(R.id.lstSearchVideo);
        idleUntil("two videos", () -> list.getAdapter().getCount() == 2);
        list.performItemClick(null, 0, 0);
        // Choice 1 in the item's dialog adds the video and finishes VideoSearch, whose result
        // intent is then delivered to the editor.
        AppDriver.choose(AppDriver.dialog(videos, "dialog"), 1);
        assertTrue(videos.isFinishing());
        shadowOf(mEditor).receiveResult(search, shadowOf(videos).getResultCode(), shadowOf(videos).getResultIntent());
        idleUntil("3 medias", () -> medias() == 3);

        // A lookup cancelled before its fix stops listening.
        LocationManager lm = (LocationManager) mEditor.getSystemService(Context.LOCATION_SERVICE);
        mEditor.findViewById(R.id.tglArticleLocation).performClick();
        AppDriver.press(AppDriver.dialog(mEditor, "location_progress"), DialogInterface.BUTTON_NEGATIVE);
        // The negative button of the progress dialog cancels the lookup and must leave no location
        // listener registered.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());

        // A western longitude keeps its location.
        mEditor.findViewById(R.id.tglArticleLocation).performClick();
        Location brest = new Location(LocationManager.GPS_PROVIDER);
        brest.setLatitude(48.39);
        // The negative longitude must reach the post unchanged, in the location array and in the
        // geo tag written with six decimals.
        brest.setLongitude(-4.49);
        shadowOf(lm).simulateLocation(brest);
        AppDriver.idle();
        mEditor.findViewById(R.id.tglArticleSecret).performClick();

        // Pictures 4 to 8 bring the total to 8 with the first two pictures and the video; the next
        // camera press only shows the limit toast, so the limit is 8 items.
        for (int n = 4; n <= 8; n++) {
            addCameraPicture(n);
        }
        mEditor.findViewById(R.id.addMediaCamera).performClick();
        assertEquals(mEditor.getString(R.string.max_media_items_reached), ShadowToast.getTextOfLatestToast());

        mEditor.findViewById(R.id.btnArticlePublish).performClick();
        // Publishing opens the new post's page, whose address ends with the post id.
        Intent page = AppDriver.started(SkWebActivity.class);

        JSONObject post = lastPost();
        assertTrue(page.getDataString().endsWith("/posts/" + post.getInt("id")));
        assertEquals("At the beach", post.getString("title"));
        // The tags array ["summer","beach"] is turned into "[summer, beach]" by dropping the
        // quotes and spacing the commas.
        assertEquals("[summer, beach]", post.getJSONArray("tags").toString().replace("\"", "").replace(",", ", "));
        assertTrue(post.getBoolean("secret"));
        assertEquals(-4.49, post.getJSONArray("location").getDouble(1), 0.0001);
        String text = post.getString("text");
        for (int n = 1; n <= 8; n++) {
            // The text must hold a [media n] marker for each of the 8 items.
            assertTrue(text, text.contains("[media " + n + "]"));
        }
        assertTrue(text, text.endsWith("Waves all day.\n[geo]48.390000,-4.490000[/geo]"));
        JSONObject medias = post.getJSONObject("medias");
        assertEquals("image", medias.getJSONObject("1").getString("media_type"));
        // Item 3 is the video, since it was added third.
        assertEquals("video", medias.getJSONObject("3").getString("media_type"));
        assertEquals(8, medias.length());
        // The last share record must list external providers 1 and 2.
        assertEquals("[1,2]", StubServer.state().getJSONArray("shares")
                .getJSONObject(StubServer.state().getJSONArray("shares").length() - 1).getJSONArray("external_providers").toString());
        // Storage for user 1 must hold no draft after publishing.
        assertFalse("a published article is no draft", Storage.getInstance(mEditor, 1).getDraftsCount() > 0);
    }
}
