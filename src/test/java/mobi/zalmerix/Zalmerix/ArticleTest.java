/*
 * Drives the post editor under Robolectric in three ways: opening an existing post from a link in
 * its web page, saving and managing drafts, and receiving content shared by another app. Each test
 * builds its state either through HttpCliAPI calls or through clicks. It follows the activities
 * each step starts with AppDriver.next and waits for background work with idleUntil. Results are
 * checked on screen and, for publishing, in StubServer.state(). The small helpers read the media
 * grid and text views so that each assertion fits on one line.
 */
package mobi.zalmerix.Zalmerix;

import static mobi.zalmerix.Zalmerix.AppDriver.idleUntil;
import static mobi.zalmerix.Zalmerix.AppDriver.launch;
import static mobi.zalmerix.Zalmerix.AppDriver.next;
import static mobi.zalmerix.Zalmerix.AppDriver.page;
import static mobi.zalmerix.Zalmerix.AppDriver.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** JOBS 8, 10, 11 and 13: sharing into the app, editing a post, drafts and the articles page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArticleTest {

    @Before
    public void setUp() throws Exception {
        // Every test begins from AppDriver.freshInstall, so its counts and lists do not depend on
        // what an earlier test saved.
        AppDriver.freshInstall();
    }

    private static GridView medias(PublishArticle editor) {
        return editor.findViewById(R.id.articleMediasContainer);
    }

    /** The medias shown; the grid is out of the screen while the article is empty. */
    private static int mediaCount(PublishArticle editor) {
        GridView grid = medias(editor);
        // A null grid counts as zero, so the idleUntil polls below can call this before the post
        // has loaded without throwing.
        return grid == null ? 0 : grid.getAdapter().getCount();
    }

    private static String text(android.app.Activity activity, int id) {
        // The view must exist and be a TextView; EditText qualifies because it extends TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void editArticleLinkLoadsThePostAndSavesItsChanges() throws Exception {
        AppDriver.home("alice", "secret1");
        Article article = new Article(-1);
        article.setTitle("Old title");
        article.setContent("Hello");
        // The post is created through the API and its id is read from the "id_post" field of the
        // answer, so the link below can name it.
        long id = App.mHttpCliAPI.newPost(article, true).getLong("id_post");
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        AppDriver.writeJpeg(photo, 0xff336699);
        Media picture = new Media();
        picture.setType(Media.TYPE_PICTURE);
        picture.setLocalPath(photo.getPath());
        // The post gets two medias, a local JPEG picture and then a video URL, so that one can be
        // removed later and one kept.
        App.mHttpCliAPI.newPostMedia(id, picture, 1024);
        Media video = new Media();
        video.setURL("https://www.youtube.com/watch?v=vid00000002");
        App.mHttpCliAPI.newPostMedia(id, video, 1024);
        article.setId(id);
        // The content holds a marker for each media, the second before the first, so the editor
        // must show two grid cells once the post loads.
        article.setContent("[media 2]\n[media 1]\nHello");
        App.mHttpCliAPI.updatePost(article);

        SkWebActivity postPage = start(SkWebActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(HttpCliAPI.WEB_BASE_URI + "/m/blogs/alice/posts/" + id)));
        WebView view = postPage.findViewById(R.id.adWebView);
        // The post arrives after the editor is laid out, as over a phone's network.
        CountDownLatch network = new CountDownLatch(1);
        AsyncTask.execute(() -> {
            try {
                network.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // The edit link is handed to the page's WebViewClient as if the user had tapped it inside
        // the web page.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "zalmerix:edit_article/" + id);
        final PublishArticle editor = next(postPage, PublishArticle.class);
        // The latch is released only after the editor exists, so the post's data reaches a screen
        // that is already laid out.
        network.countDown();
        idleUntil("the post", () -> mediaCount(editor) == 2);
        AppDriver.settle();
        // A post opened for editing puts Cancel in the header's right button.
        assertEquals("the editor cancels", editor.getString(R.string.cancel), text(editor, R.id.txtHeaderRight));
        assertEquals("Old title", text(editor, R.id.edtArticleTitle));

        ((EditText) editor.findViewById(R.id.edtArticleTitle)).setText("New title");
        // Building the second grid cell and clicking it opens the "action" dialog, and option 1
        // removes that media: the grid drops to one cell and the "[media 2]" line leaves the
        // content.
        medias(editor).getAdapter().getView(1, null, medias(editor)).performClick();
        AppDriver.choose(AppDriver.dialog(editor, "action"), 1);
        assertEquals(1, medias(editor).getAdapter().getCount());
        assertEquals("[media 1]\nHello", text(editor, R.id.edtArticleContent));

        // Publishing returns to a web page, and the server's copy must then carry the new title
        // and text with only one media left.
        editor.findViewById(R.id.btnArticlePublish).performClick();
        AppDriver.started(SkWebActivity.class);
        JSONObject post = StubServer.state().getJSONObject("posts").getJSONObject(String.valueOf(id));
        assertEquals("New title", post.getString("title"));
        assertEquals("[media 1]\nHello", post.getString("text"));
        assertEquals(1, post.getJSONObject("medias").length());

        // A post the server cannot give leaves its error, not the loading dialog, on screen.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "zalmerix:edit_article/999999");
        final PublishArticle missing = next(postPage, PublishArticle.class);
        AppDriver.dialog(missing, "error");
        assertNull(missing.getSupportFragmentManager().findFragmentByTag("article_loading"));
    }

    @Test
    public void draftsAreSavedListedReopenedAndDeleted() throws Exception {
        Home home = AppDriver.home("alice", "secret1");
        // Page 1 is the blog page, and its write button opens the editor.
        page(home, 1).findViewById(R.id.btnBlogWrite).performClick();
        PublishArticle editor = next(home, PublishArticle.class);
        editor.findViewById(R.id.btnArticleText).performClick();
        for (String title : new String[] {"First draft", "Second draft"}) {
            ((EditText) editor.findViewById(R.id.edtArticleTitle)).setText(title);
            ((EditText) editor.findViewById(R.id.edtArticleContent)).setText("Some words");
            // Each save shows the draft_saved toast, and the same editor is reused for the second
            // draft.
            editor.findViewById(R.id.btnArticleSubmitDraft).performClick();
            assertEquals(editor.getString(R.string.draft_saved), ShadowToast.getTextOfLatestToast());
            // The short pause keeps the two drafts from sharing a save time, so "newest first" in
            // the list is certain.
            Thread.sleep(5);
        }
        // Saving a draft leads from the editor to the Drafts list.
        final Drafts drafts = next(editor, Drafts.class);
        page(home, 1).findViewById(R.id.btnBlogWrite).performClick();
        final PublishArticle newEditor = next(home, PublishArticle.class);
        // A fresh editor shows the number of stored drafts in its header, here 2.
        idleUntil("the drafts count", () -> "2".equals(text(newEditor, R.id.txtHeaderRightNb)));

        final ListView list = drafts.findViewById(R.id.listDrafts);
        idleUntil("two drafts", () -> list.getAdapter().getCount() == 2);
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("Second draft", ((TextView) newest.findViewById(R.id.txtDraftTitle)).getText().toString());
        // The date reads as two digits, a slash, two digits, a slash and four digits, then hours
        // and minutes with a colon.
        assertTrue(((TextView) newest.findViewById(R.id.txtDraftDate)).getText().toString().matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d"));

        newest.findViewById(R.id.llDraftSummary).performClick();
        PublishArticle reopened = next(drafts, PublishArticle.class);
        idleUntil("the draft", () -> "Second draft".equals(text(reopened, R.id.edtArticleTitle)));

        // Row 1 is the older "First draft"; deleting it needs the confirm_delete dialog's positive
        // button.
        list.getAdapter().getView(1, null, list).findViewById(R.id.btnDraftDelete).performClick();
        AppDriver.press(AppDriver.dialog(drafts, "confirm_delete"), DialogInterface.BUTTON_POSITIVE);
        idleUntil("one draft", () -> list.getAdapter().getCount() == 1);

        page(home, 1).findViewById(R.id.btnBlogArticles).performClick();
        // started only returns the intent, so the test launches SkWebArticles itself from it.
        Intent articlesIntent = AppDriver.started(SkWebArticles.class);
        assertTrue(articlesIntent.getDataString().endsWith("/m/blog/articles"));
        final SkWebArticles articles = start(SkWebArticles.class, articlesIntent);
        // After the deletion the articles page counts 1 draft, and its header button leads to
        // Drafts.
        idleUntil("the drafts button", () -> "1".equals(text(articles, R.id.txtHeaderRightNb)));
        assertEquals(articles.getString(R.string.article_drafts_title), text(articles, R.id.txtHeaderRight));
        articles.findViewById(R.id.txtHeaderRight).performClick();
        AppDriver.started(Drafts.class);
    }

    /** Shares to the app as another app does, and gives the editor it opens. */
    private PublishArticle share(Intent send) throws Exception {
        // The intent goes to Launch with ACTION_SEND, as a share from another app would; Launch
        // passes through Home, and Home opens the editor.
        send.setAction(Intent.ACTION_SEND);
        send.setClass(RuntimeEnvironment.getApplication(), Launch.class);
        Home home = next(launch(send), Home.class);
        return next(home, PublishArticle.class);
    }

    @Test
    public void textLinkVideoAndPictureSharedOpenTheEditor() throws Exception {
        // Signing in through the API stores a token, so each launch below reaches Home instead of
        // Login.
        new HttpCliAPI("test").ident("alice", "secret1");

        // Plain text goes straight into the content field.
        PublishArticle editor = share(new Intent().putExtra(Intent.EXTRA_TEXT, "Just a thought"));
        assertEquals("Just a thought", text(editor, R.id.edtArticleContent));

        // A web URL becomes a TYPE_OTHER media that uses the widget thumbnail.
        editor = share(new Intent().putExtra(Intent.EXTRA_TEXT, "https://example.org/page"));
        Media link = (Media) medias(editor).getAdapter().getItem(0);
        assertEquals(Media.TYPE_OTHER, link.getType());
        assertEquals("https://example.org/page", link.getURL());
        assertEquals(Media.WIDGET_THUMB_URL, link.getThumbURL());

        // A YouTube URL becomes a TYPE_VIDEO media, and the share's subject fills the title.
        editor = share(new Intent().putExtra(Intent.EXTRA_TEXT, "https://www.youtube.com/watch?v=vid00000003")
                .putExtra(Intent.EXTRA_SUBJECT, "Big waves at night"));
        Media video = (Media) medias(editor).getAdapter().getItem(0);
        assertEquals(Media.TYPE_VIDEO, video.getType());
        assertEquals("https://www.youtube.com/watch?v=vid00000003", video.getURL());
        assertEquals("Big waves at night", text(editor, R.id.edtArticleTitle));
        // The same video URL without a subject is still typed as a video.
        editor = share(new Intent().putExtra(Intent.EXTRA_TEXT, "https://www.youtube.com/watch?v=vid00000003"));
        assertEquals(Media.TYPE_VIDEO, ((Media) medias(editor).getAdapter().getItem(0)).getType());

        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared.jpg");
        AppDriver.writeJpeg(picture, 0xff993366);
        // A file shared as EXTRA_STREAM is read after the editor opens, so the test waits for the
        // picture cell to appear.
        final PublishArticle withPicture = share(new Intent().putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture)));
        idleUntil("the shared picture", () -> mediaCount(withPicture) == 1);
        assertEquals(Media.TYPE_PICTURE, ((Media) medias(withPicture).getAdapter().getItem(0)).getType());
    }
}
