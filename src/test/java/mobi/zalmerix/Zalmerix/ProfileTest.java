/*
 * Robolectric tests, run with native graphics so that loaded bitmaps have real pixels, for the
 * blog and profile settings, albums, pictures and mood screens, each starting on Home logged in as
 * alice. The tests drive the screens through AppDriver's camera, gallery, crop and dialog helpers,
 * and they wait with idleUntil for the asynchronous work. They then check both the views and the
 * stub server's JSON state, which is read through alice() and filtered with where. Several tests
 * end by going back to Home and waiting for its pages to show the change.
 */
package mobi.zalmerix.Zalmerix;

import static mobi.zalmerix.Zalmerix.AppDriver.choose;
import static mobi.zalmerix.Zalmerix.AppDriver.dialog;
import static mobi.zalmerix.Zalmerix.AppDriver.idleUntil;
import static mobi.zalmerix.Zalmerix.AppDriver.next;
import static mobi.zalmerix.Zalmerix.AppDriver.page;
import static mobi.zalmerix.Zalmerix.AppDriver.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** JOBS 14 to 20: blog and profile settings, albums, pictures and mood. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {
    /**
     * Home after login; page(mHome, 1) holds the blog buttons and page(mHome, 2) the profile
     * buttons used here.
     */
    private Home mHome;

    @Before
    public void setUp() throws Exception {
        AppDriver.freshInstall();
        mHome = AppDriver.home("alice", "secret1");
    }

    /**
     * This also reads EditText fields, because EditText extends TextView.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * alice's server record, keyed "1".
     */
    private static JSONObject alice() throws Exception {
        return StubServer.state().getJSONObject("users").getJSONObject("1");
    }

    /**
     * Returns every row whose value under key matches value when both are compared as strings, so
     * an int 1 matches a stored 1 or "1". A row without the key makes get throw JSONException, and
     * an empty array gives an empty result. For example, where(pictures, "album", 1) collects the
     * pictures of album 1.
     */
    private static JSONArray where(JSONArray rows, String key, Object value) throws Exception {
        JSONArray found = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            if (String.valueOf(value).equals(String.valueOf(rows.getJSONObject(i).get(key)))) {
                found.put(rows.getJSONObject(i));
            }
        }
        return found;
    }

    @Test
    public void blogSettingsAreLoadedSavedWithPictureAndSkin() throws Exception {
        page(mHome, 1).findViewById(R.id.btnBlogConfig).performClick();
        // ConfigBlog is started by hand from the intent Home sent, so that this same intent can be
        // answered back to Home at the end.
        Intent opened = AppDriver.started(ConfigBlog.class);
        final ConfigBlog config = start(ConfigBlog.class, opened);
        final View root = config.getWindow().getDecorView();
        idleUntil("the blog settings", () -> "alice's blog".equals(text(root, R.id.edtBlogTitle)));
        // The skin's address is expected in the image's tag as soon as the settings show.
        assertTrue(config.findViewById(R.id.imgBlogSkin).getTag().toString().endsWith("/m/blog/skins/1.png"));
        final ImageView skin = config.findViewById(R.id.imgBlogSkin);
        // The pixel at 0,0 must have the skin's colour, which proves that the bitmap was decoded.
        // getPixel returns real values only because of the native graphics mode.
        idleUntil("the skin picture", () -> skin.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) skin.getDrawable()).getBitmap().getPixel(0, 0) == Color.rgb(200, 60, 120));

        ((EditText) config.findViewById(R.id.edtBlogTitle)).setText("Alice writes");
        ((EditText) config.findViewById(R.id.edtBlogdescription)).setText("Notes and pictures");
        config.findViewById(R.id.btnBlogConfigSave).performClick();
        // The toast confirms the save; after it, both App.mUser and the server record must hold
        // the new texts.
        idleUntil("saved", () -> config.getString(R.string.blog_config_updated).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Alice writes", App.mUser.getBlogTitle());
        assertEquals("Notes and pictures", alice().getJSONObject("blog").getString("description"));

        config.findViewById(R.id.btnBlogPicture).performClick();
        // Choice 0 is followed by a camera capture.
        choose(dialog(config, "change_picture"), 0);
        AppDriver.camera(config);
        // The settings reload once the picture is in, and give Home its address.
        idleUntil("the blog picture", () -> String.valueOf(App.mUser.getBlogAvatarURL()).endsWith(".jpg"));

        config.findViewById(R.id.btnBlogSkin).performClick();
        assertTrue(AppDriver.started(SkWebActivity.class).getDataString().endsWith("/m/blog/skins"));

        // Returning RESULT_OK for the blog settings is expected to make Home show the new picture.
        AppDriver.answer(mHome, opened, Activity.RESULT_OK, null);
        final ImageView avatar = page(mHome, 1).findViewById(R.id.imgAvatarHome);
        idleUntil("the new picture on Home", () -> avatar.getVisibility() == View.VISIBLE && avatar.getDrawable() != null);
    }

    @Test
    public void profileSettingsSaveWithAvatarBackgroundAndWebTabs() throws Exception {
        // Storage reading is granted up front so that gallery picks run without a request; further
        // down it is denied and then granted again to go through the request path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        page(mHome, 2).findViewById(R.id.btnProfileConfig).performClick();
        final ConfigProfile config = next(mHome, ConfigProfile.class);
        final View root = config.getWindow().getDecorView();
        // The profile has loaded once the birthdate shows in dd/MM/yyyy form.
        idleUntil("the profile", () -> "01/01/1990".equals(text(root, R.id.txtBirthdate)));

        ((EditText) config.findViewById(R.id.edtProfileDescription)).setText("I like the sea");
        config.findViewById(R.id.txtGender).performClick();
        choose(dialog(config, "gender"), 1);
        assertEquals(config.getString(R.string.gender_man), text(root, R.id.txtGender));
        config.findViewById(R.id.txtBirthdate).performClick();
        DatePickerDialog date = (DatePickerDialog) dialog(config, "birth_date").getDialog();
        // DatePicker months count from zero, so 4 is May: 7 May 1985 shows as 07/05/1985 and is
        // saved as "1985-05-07".
        date.updateDate(1985, 4, 7);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertEquals("07/05/1985", text(root, R.id.txtBirthdate));
        config.findViewById(R.id.btnProfileConfigSave).performClick();
        idleUntil("saved", () -> config.getString(R.string.profile_config_updated).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("I like the sea", alice().getString("description"));
        // Gender choice 1 shows gender_man and is stored as 1.
        assertEquals(1, alice().getInt("gender"));
        assertEquals("1985-05-07", alice().getString("birth_date"));

        config.findViewById(R.id.btnProfilePicture).performClick();
        choose(dialog(config, "change_picture"), 0);
        AppDriver.camera(config);
        // An avatar from the camera goes through a crop, and the image's tag is set once it is in.
        AppDriver.crop(config);
        idleUntil("the avatar", () -> config.findViewById(R.id.imgProfilePicture).getTag() != null);
        config.findViewById(R.id.btnProfilePicture).performClick();
        choose(dialog(config, "change_picture"), 1);
        AppDriver.gallery(config);
        AppDriver.crop(config);
        // Each of the two avatars becomes a picture in album 1; a JSON error during the wait
        // counts as not yet.
        idleUntil("two avatars", () -> {
            try {
                return where(StubServer.state().getJSONArray("pictures"), "album", 1).length() == 2;
            } catch (Exception e) {
                return false;
            }
        });
        assertTrue(alice().getString("avatar").endsWith(".jpg"));
        // The upload ends by clearing the picture's file, which must not hit the background's.
        AppDriver.settle();
        config.findViewById(R.id.btnProfilePicture).performClick();
        choose(dialog(config, "change_picture"), 2);
        // Choice 2 opens Albums instead of a picture source.
        AppDriver.started(Albums.class);

        config.findViewById(R.id.btnBackground).performClick();
        choose(dialog(config, "change_bg"), 0);
        // A background from the camera is uploaded without a crop.
        AppDriver.camera(config);
        idleUntil("the background", () -> {
            try {
                return alice().getString("background").endsWith(".jpg");
            } catch (Exception e) {
                return false;
            }
        });
        // optString gives "" for a missing value, so an absent position fails the test.
        assertEquals("fullscreen", alice().optString("background_position"));
        // The gallery, opened once its permission is granted, changes the background again.
        final String background = alice().getString("background");
        // Denying the permission makes the gallery choice ask for it. The test takes that request,
        // grants the permission and replays onRequestPermissionsResult with the request's code, so
        // the activity goes on to the gallery.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        config.findViewById(R.id.btnBackground).performClick();
        choose(dialog(config, "change_bg"), 1);
        ShadowActivity.PermissionsRequest asked = shadowOf(config).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        config.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        AppDriver.gallery(config);
        idleUntil("the picked background", () -> {
            try {
                return !background.equals(alice().getString("background"));
            } catch (Exception e) {
                return false;
            }
        });

        ViewPager pager = config.findViewById(R.id.pgConfig);
        String[] tabs = {"/m/profile/infos", "/m/profile/tags", "/m/profile/sites"};
        int[] menus = {R.id.menuInfo, R.id.menuTags, R.id.menuMySites};
        for (int i = 0; i < 3; i++) {
            config.findViewById(menus[i]).performClick();
            AppDriver.idle();
            assertTrue(config.findViewById(menus[i]).isSelected());
            // The tag "android:switcher:<pager id>:<position>" is the one FragmentPagerAdapter
            // gives its pages. Positions 1 to 3 hold the web tabs, and each must have loaded its
            // /m/profile path.
            Fragment tab = config.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + (i + 1));
            WebView web = tab.getView().findViewById(R.id.webview);
            assertTrue(shadowOf(web).getLastLoadedUrl().endsWith(tabs[i]));
        }

        // Back on Home, the profile page must show the new avatar.
        AppDriver.back(mHome);
        final ImageView avatar = page(mHome, 2).findViewById(R.id.imgAvatarHome);
        idleUntil("the new avatar on Home", () -> avatar.getVisibility() == View.VISIBLE && avatar.getDrawable() != null);
    }

    @Test
    public void albumsArePicturesAddedRefreshedOpenedAndDeleted() throws Exception {
        page(mHome, 2).findViewById(R.id.btnProfileAlbums).performClick();
        final Albums albums = next(mHome, Albums.class);
        final ListView list = albums.findViewById(R.id.lstAlbums);
        // alice has two albums, and the one at index 1 is "Holidays".
        idleUntil("the albums", () -> list.getAdapter().getCount() == 2);
        // getView with a null convertView builds the row without laying out the list.
        View holidays = list.getAdapter().getView(1, null, list);
        assertEquals("Holidays", text(holidays, R.id.txtAlbumTitle));

        holidays.findViewById(R.id.btnAlbumAddPicture).performClick();
        final Pictures pictures = next(albums, Pictures.class);
        // From an album's add button, Pictures opens with the "show_picture" choice; 0 leads to
        // the camera and 1 to the gallery.
        choose(dialog(pictures, "show_picture"), 0);
        AppDriver.camera(pictures);
        final GridView grid = pictures.findViewById(R.id.grdPictures);
        idleUntil("the uploaded picture", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        View title = pictures.findViewById(R.id.txtMainTitle), add = pictures.findViewById(R.id.btnHeaderRight);
        // The button's left plus its parent's left gives its position one level up, and it must
        // not start before the title's right edge.
        assertTrue("the add button leaves the title readable", add.getLeft() + ((View) add.getParent()).getLeft() >= title.getRight());
        pictures.findViewById(R.id.btnHeaderRight).performClick();
        choose(dialog(pictures, "show_picture"), 1);
        AppDriver.gallery(pictures);
        idleUntil("two pictures", () -> grid.getAdapter().getCount() == 2);
        assertEquals("2 pictures", text(pictures.getWindow().getDecorView(), R.id.txtAlbumNbPictures));

        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Intent one = AppDriver.started(PicturesPager.class);
        // A click on item 0 opens the pager at position 0.
        assertEquals(0, one.getIntExtra("position", -1));

        pictures.findViewById(R.id.btnDeleteAlbum).performClick();
        AppDriver.press(dialog(pictures, "delete_album"), DialogInterface.BUTTON_POSITIVE);
        idleUntil("the album deleted", pictures::isFinishing);
        // Confirming the deletion finishes Pictures, and no album titled "Holidays" may remain on
        // the server.
        assertEquals(0, where(StubServer.state().getJSONArray("albums"), "title", "Holidays").length());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    public void onePictureShowsItsCommentsBecomesTheAvatarAndIsDeleted() throws Exception {
        java.io.File photo = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "p.jpg");
        AppDriver.writeJpeg(photo, 0xff00aa55);
        // Two pictures from the same file are added to album 1 through the API, and the albums are
        // synced before Pictures opens; the first is kept for its id and thumbnail address.
        ProfilePicture first = App.mHttpCliAPI.addProfilePicture(1, photo.getPath(), false);
        App.mHttpCliAPI.addProfilePicture(1, photo.getPath(), false);
        Albums.syncAlbums(mHome);

        final Pictures pictures = start(Pictures.class, new Intent(mHome, Pictures.class).putExtra("id", 1L));
        final GridView grid = pictures.findViewById(R.id.grdPictures);
        idleUntil("the pictures", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        // The item at index 1 is opened, and the comments link checked below must carry first's
        // id.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        final PicturesPager pager = next(pictures, PicturesPager.class);
        idleUntil("the picture", () -> "0 comment".equals(text(pager.getWindow().getDecorView(), R.id.btnPictureComs)));
        AppDriver.idle();
        // The screen is a phone-sized 360dp mdpi screen, and the label is read after an idle so
        // that it has been laid out.
        assertEquals("on one line on a phone", 1, ((TextView) pager.findViewById(R.id.btnPictureComs)).getLineCount());

        pager.findViewById(R.id.btnPictureComs).performClick();
        assertTrue(AppDriver.started(SkWebActivity.class).getDataString()
                .endsWith("/m/users/alice/pictures/1/" + first.getId() + "/comments"));

        pager.findViewById(R.id.btnPictureAsAvatar).performClick();
        // The button turning INVISIBLE marks the end of the avatar change.
        idleUntil("the avatar", () -> pager.findViewById(R.id.btnPictureAsAvatar).getVisibility() == View.INVISIBLE);
        assertEquals(first.getThumbURL(), App.mUser.getProfileAvatarURL());
        // The server must flag that picture as "main".
        assertTrue(where(StubServer.state().getJSONArray("pictures"), "id", first.getId()).getJSONObject(0).getBoolean("main"));

        pager.findViewById(R.id.btnPictureDelete).performClick();
        AppDriver.press(dialog(pager, "confirm_delete"), DialogInterface.BUTTON_POSITIVE);
        idleUntil("deleted", pager::isFinishing);
        assertEquals(pager.getString(R.string.picture_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals(0, where(StubServer.state().getJSONArray("pictures"), "id", first.getId()).length());
    }

    @Test
    public void albumPicturesOutliveAFailedRefreshAndOneBecomesTheAvatarThroughACrop() throws Exception {
        // Album 999 is not among the phone's albums, so Pictures is expected to close.
        Pictures unknown = start(Pictures.class, new Intent(mHome, Pictures.class).putExtra("id", 999L));
        idleUntil("an album the phone does not know closed", unknown::isFinishing);

        // The Holidays id is read from the server state instead of being assumed.
        long holidays = where(StubServer.state().getJSONArray("albums"), "title", "Holidays").getJSONObject(0).getLong("id");
        java.io.File photo = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "h.jpg");
        AppDriver.writeJpeg(photo, 0xff2266aa);
        final ProfilePicture picture = App.mHttpCliAPI.addProfilePicture(holidays, photo.getPath(), false);
        Albums.syncAlbums(mHome);
        Intent album = new Intent(mHome, Pictures.class).putExtra("id", holidays);
        final GridView synced = start(Pictures.class, album).findViewById(R.id.grdPictures);
        idleUntil("the picture", () -> synced.getAdapter() != null && synced.getAdapter().getCount() == 1);

        // Offline, the album keeps its pictures; its picture is then fetched off the main thread.
        final boolean[] fetchedOnMain = new boolean[1];
        // Every list_pictures.json request fails with IOException, as if offline. For the other
        // requests, the flag records whether the picture's own address was fetched on the main
        // looper's thread, and |= keeps it true once it is seen.
        App.mHttpCliAPI.mClient = App.mHttpCliAPI.mClient.newBuilder().addInterceptor(chain -> {
            if (chain.request().url().encodedPath().endsWith("/list_pictures.json")) {
                throw new java.io.IOException("offline");
            }
            fetchedOnMain[0] |= chain.request().url().toString().equals(picture.getURL()) && android.os.Looper.getMainLooper().isCurrentThread();
            return chain.proceed(chain.request());
        }).build();
        Pictures offline = start(Pictures.class, album);
        AppDriver.settle();
        AppDriver.settle();
        GridView grid = offline.findViewById(R.id.grdPictures);
        // After the failed refresh, the grid still holds the synced picture.
        assertEquals(1, grid.getAdapter().getCount());

        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        PicturesPager pager = next(offline, PicturesPager.class);
        AppDriver.settle();
        pager.findViewById(R.id.btnPictureAsAvatar).performClick();
        // Here the avatar goes through a crop, and the main-thread flag is checked after it.
        AppDriver.crop(pager);
        assertEquals("fetched on the main thread", false, fetchedOnMain[0]);
        idleUntil("the new avatar", () -> pager.getString(R.string.pictures_set_as_avatar).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    public void moodIsShownSetSharedListedAndDeleted() throws Exception {
        final View profile = page(mHome, 2);
        // The profile page shows the current mood before it is edited.
        idleUntil("the mood", () -> "Sunny day".equals(text(profile, R.id.txtMood)));
        profile.findViewById(R.id.frlEditMood).performClick();
        final Mood mood = next(mHome, Mood.class);
        assertEquals("Sunny day", ((EditText) mood.findViewById(R.id.edtMood)).getText().toString());
        final ListView past = mood.findViewById(R.id.lstMoods);
        idleUntil("the past moods", () -> past.getAdapter().getCount() == 2);

        // The past mood at index 1 is deleted; the server check below expects it to be "Happy to
        // be here".
        past.getAdapter().getView(1, null, past).findViewById(R.id.btnMoodDelete).performClick();
        AppDriver.press(dialog(mood, "confirm_delete"), DialogInterface.BUTTON_POSITIVE);
        idleUntil("one past mood", () -> past.getAdapter().getCount() == 1);
        ViewGroup shareOn = mood.findViewById(R.id.llShareOnContainer);
        View label = ((ViewGroup) shareOn.getParent()).getChildAt(0);
        int[] labelAt = new int[2];
        int[] toggleAt = new int[2];
        label.getLocationOnScreen(labelAt);
        shareOn.getChildAt(0).getLocationOnScreen(toggleAt);
        // The first toggle's left on screen must lie past the label's right edge; the label is the
        // first child of the toggles' container's parent.
        assertTrue("the toggles leave the label uncovered", toggleAt[0] > labelAt[0] + label.getWidth());

        ((ToggleButton) shareOn.getChildAt(0)).setChecked(false);
        ((EditText) mood.findViewById(R.id.edtMood)).setText("On the train");
        mood.findViewById(R.id.btnMoodSave).performClick();
        idleUntil("the new mood", mood::isFinishing);
        JSONArray moods = where(StubServer.state().getJSONArray("moods"), "message", "On the train");
        // With the first toggle unchecked, only 2 is left in the new mood's shared_on.
        assertEquals("[2]", moods.getJSONObject(0).getJSONArray("shared_on").toString());
        assertEquals(0, where(StubServer.state().getJSONArray("moods"), "message", "Happy to be here").length());

        AppDriver.back(mHome);
        // Going back to Home must bring the new mood onto the profile page.
        idleUntil("the new mood on the profile", () -> "On the train".equals(text(profile, R.id.txtMood)));
    }

    @Test
    public void pictureTakenFromTheProfilePageGoesToTheMobileAlbum() throws Exception {
        View profile = page(mHome, 2);
        // On both rounds, a camera capture from the profile page opens Pictures on "Mon album
        // mobile". That album must exist exactly once, its id must be in the intent, and it must
        // hold n pictures after round n.
        for (int n = 1; n <= 2; n++) {
            profile.findViewById(R.id.btnProfileAddPicture).performClick();
            AppDriver.camera(mHome);
            Intent album = AppDriver.started(Pictures.class);
            JSONArray mobile = where(StubServer.state().getJSONArray("albums"), "title", "Mon album mobile");
            assertEquals("created once", 1, mobile.length());
            long id = mobile.getJSONObject(0).getLong("id");
            assertEquals(id, album.getLongExtra("id", -1));
            assertEquals(n, where(StubServer.state().getJSONArray("pictures"), "album", id).length());
        }

        // Left while a picture uploads, Home shows no upload dialog once the user is back.
        java.util.concurrent.CountDownLatch network = new java.util.concurrent.CountDownLatch(1);
        // AsyncTask.execute runs on the default serial executor, so this task, blocked on the
        // latch, holds back any AsyncTask queued after it until countDown.
        android.os.AsyncTask.execute(() -> {
            try {
                network.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        profile.findViewById(R.id.btnProfileAddPicture).performClick();
        AppDriver.camera(mHome);
        // leave returns the step that brings Home back; it runs only after settle, so the upload
        // ends while Home is away.
        Runnable comeBack = AppDriver.leave(mHome);
        network.countDown();
        AppDriver.settle();
        comeBack.run();
        // No "progress" fragment may remain on Home after it comes back.
        assertEquals(null, mHome.getSupportFragmentManager().findFragmentByTag("progress"));
    }
}
