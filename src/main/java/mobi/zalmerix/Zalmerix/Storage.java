/*
 * Keeps one process-wide handle to a per-user SQLite database and wraps the reads and writes made
 * on it: drafts, cached photo albums and pictures, profile shortcuts and a blacklist of user ids.
 * Callers reach the object through getInstance, which reopens the helper whenever the requested
 * user differs from the open one, so later calls work on that user's file. Methods either return a
 * Cursor that the caller must close, or read one row into a model object and close the cursor
 * themselves. The nested helper names the tables and columns, builds the schema for a new file and
 * adds tables step by step when an older file is upgraded.
 */
package mobi.zalmerix.Zalmerix;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Storage {

    /**
     * Holder idiom: the JVM initializes this nested class, and so creates the single Storage, once
     * and only on first access from getInstance, without explicit locking.
     */
    private static class SingletonHolder {
        private final static Storage instance = new Storage();
    }

    private DbOpenHelper mDb;
    /**
     * Id of the user whose database mDb points at; getInstance compares it to decide whether to
     * reopen. Before the first open it is 0, but isOpen is then false, so a reopen still happens.
     */
    private long mUserId;

    /**
     * Title that getMobileAlbumId matches exactly to find the mobile album; SQLite compares text
     * case-sensitively by default, so a different spelling or case finds nothing.
     */
    public final static String ALBUM_MOBILE_TITLE = "Mon album mobile";

    private Storage() { }

    public static Storage getInstance(Context context, long userId) {
        Storage instance = SingletonHolder.instance;
        // Locking on the shared instance makes the check and the reopen one step, so two threads
        // asking for different users cannot interleave between isOpen and open.
        synchronized (instance) {
            // Reopens when nothing is open yet or another user is asked for, e.g. after opening
            // for 42, a call with 7 switches to the file for 7, while a repeat call with 42 reuses
            // the current helper.
            if (!instance.isOpen() || userId != instance.mUserId) {
                instance.open(context, userId);
            }
            return instance;
        }
    }

    /**
     * Each user has a separate database file, e.g. userId 42 opens "zalmerix42". The helper it
     * replaces is not closed here.
     */
    public void open(Context context, long userId) {
        mUserId = userId;
        mDb = new DbOpenHelper(context, userId);
    }

    public SQLiteDatabase getWDb() {
        // SQLiteOpenHelper opens the file on the first call, running onCreate or onUpgrade if
        // needed; later calls return the cached handle.
        return mDb.getWritableDatabase();
    }

    public SQLiteDatabase getRDb() {
        return mDb.getWritableDatabase();
    }

    public void close() {
        // Needs open to have run first, since mDb is used without a null check.
        mDb.close();
    }

    public void finalize() throws Throwable {
        // The null check covers an instance that was never opened.
        if (mDb != null) close();
        super.finalize();
    }

    public boolean isOpen() {
        // getRDb opens the database on demand, so this check can itself create or upgrade the
        // file.
        return mDb != null && getRDb().isOpen();
    }

    // drafts
    public void removeDraft(int id) {
        // Deleting an id with no row is a no-op.
        getWDb().delete(DbOpenHelper.TABLE_DRAFTS, DbOpenHelper.DRAFT_ID + "=?", new String[] {String.valueOf(id)});
    }

    public Cursor getDrafts() {
        // An empty selection returns all rows, newest date first. The caller owns the cursor and
        // must close it; the JSON body is left out here and only getDraft fetches it.
        return getRDb().query(DbOpenHelper.TABLE_DRAFTS, new String[] {DbOpenHelper.DRAFT_ID, DbOpenHelper.DRAFT_TITLE,
                DbOpenHelper.DRAFT_DATE}, "", null, null, null, DbOpenHelper.DRAFT_DATE + " DESC");
    }

    public int getDraftsCount() {
        // COUNT(*) yields one row even on an empty table; the isAfterLast branch only guards a
        // cursor with no row and then returns 0.
        Cursor cursor = getRDb().rawQuery("SELECT COUNT(*) FROM " + DbOpenHelper.TABLE_DRAFTS, null);

        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            int count = cursor.getInt(0);
            cursor.close();
            return count;
        }
        cursor.close();
        return 0;
    }

    public Cursor getDraft(long id) {
        // Returns the cursor unpositioned, with at most one row since _id is the primary key; the
        // caller moves to it and closes it.
        return getRDb().query(DbOpenHelper.TABLE_DRAFTS, new String[] {DbOpenHelper.DRAFT_ID, DbOpenHelper.DRAFT_TITLE,
                DbOpenHelper.DRAFT_DATE, DbOpenHelper.DRAFT_JSON_CONTENT}, DbOpenHelper.DRAFT_ID + "=?", new String[] {String.valueOf(id)}, null, null, null);
    }

    public int insertDraft(String title, long date, String json) {
        ContentValues values = new ContentValues();
        values.put(DbOpenHelper.DRAFT_TITLE, title);
        values.put(DbOpenHelper.DRAFT_DATE, date);
        values.put(DbOpenHelper.DRAFT_JSON_CONTENT, json);
        // insert returns the new row id, or -1 when the insert fails, e.g. a null title against
        // the NOT NULL column; the cast to int would truncate ids above Integer.MAX_VALUE.
        return (int) getWDb().insert(DbOpenHelper.TABLE_DRAFTS, null, values);
    }

    public void updateDraft(int id, String title, long date, String json) {
        ContentValues values = new ContentValues();
        values.put(DbOpenHelper.DRAFT_TITLE, title);
        values.put(DbOpenHelper.DRAFT_DATE, date);
        values.put(DbOpenHelper.DRAFT_JSON_CONTENT, json);
        // Replaces title, date and content together; an id with no row updates nothing and raises
        // no error.
        getWDb().update(DbOpenHelper.TABLE_DRAFTS, values, DbOpenHelper.DRAFT_ID + "=?", new String[]{String.valueOf(id)});
    }

    // photos albums
    public void insertAlbum(ProfileAlbum album) {
        ContentValues values = new ContentValues();
        // The model's id is stored as the primary key, so ids come from the caller rather than
        // SQLite; inserting an id that already exists makes insert return -1 and leaves the old
        // row as it was.
        values.put(DbOpenHelper.ALBUM_ID, album.getId());
        values.put(DbOpenHelper.ALBUM_TITLE, album.getTitle());
        values.put(DbOpenHelper.ALBUM_COVER_ID, album.getCoverId());
        values.put(DbOpenHelper.ALBUM_PIC_COUNT, album.getNbPictures());
        getWDb().insert(DbOpenHelper.TABLE_ALBUM, null, values);
    }

    public void insertPicture(ProfilePicture picture) {
        ContentValues values = new ContentValues();
        values.put(DbOpenHelper.PICTURE_ID, picture.getId());
        values.put(DbOpenHelper.PICTURE_ALBUM_ID, picture.getAlbumId());
        values.put(DbOpenHelper.PICTURE_DESCR, picture.getDescr());
        values.put(DbOpenHelper.PICTURE_THUMB_URL, picture.getThumbURL());
        values.put(DbOpenHelper.PICTURE_URL, picture.getURL());
        // A boolean put is bound as 1 or 0, which getPicture turns back into a boolean by
        // comparing with 1.
        values.put(DbOpenHelper.PICTURE_IS_MAIN, picture.isMain());
        values.put(DbOpenHelper.PICTURE_NB_COMMENTS, picture.getNbComs());
        // As with albums, a picture id that already exists makes this insert fail and the return
        // value is ignored.
        getWDb().insert(DbOpenHelper.TABLE_PICTURE, null, values);
    }

    public void updateAlbum(ProfileAlbum album) {
        // Every column but the id is overwritten from the model; the id only selects the row.
        ContentValues values = new ContentValues();
        values.put(DbOpenHelper.ALBUM_TITLE, album.getTitle());
        values.put(DbOpenHelper.ALBUM_COVER_ID, album.getCoverId());
        values.put(DbOpenHelper.ALBUM_PIC_COUNT, album.getNbPictures());
        getWDb().update(DbOpenHelper.TABLE_ALBUM, values, DbOpenHelper.ALBUM_ID + "=?", new String[] {String.valueOf(album.getId())});
    }

    public void updatePicture(ProfilePicture picture) {
        ContentValues values = new ContentValues();
        // Writing album_id here can move a picture to another album; neither album's nb_pictures
        // changes until updateAlbumPicturesCount runs.
        values.put(DbOpenHelper.PICTURE_ALBUM_ID, picture.getAlbumId());
        values.put(DbOpenHelper.PICTURE_DESCR, picture.getDescr());
        values.put(DbOpenHelper.PICTURE_THUMB_URL, picture.getThumbURL());
        values.put(DbOpenHelper.PICTURE_URL, picture.getURL());
        values.put(DbOpenHelper.PICTURE_IS_MAIN, picture.isMain());
        values.put(DbOpenHelper.PICTURE_NB_COMMENTS, picture.getNbComs());
        getWDb().update(DbOpenHelper.TABLE_PICTURE, values, DbOpenHelper.PICTURE_ID + "=?", new String[] {String.valueOf(picture.getId())});
    }

    public ProfileAlbum getAlbum(long id) {
        Cursor cursor = getRDb().query(DbOpenHelper.TABLE_ALBUM,
                new String[] {DbOpenHelper.ALBUM_ID, DbOpenHelper.ALBUM_TITLE, DbOpenHelper.ALBUM_COVER_ID,
                        DbOpenHelper.ALBUM_PIC_COUNT}, DbOpenHelper.ALBUM_ID + "=?", new String[] {String.valueOf(id)}, null, null, null);
        ProfileAlbum album = null;
        // No matching row leaves album null. Columns are looked up by name, so the order of the
        // projection does not matter.
        if (cursor.moveToFirst()) {
            album = (new ProfileAlbum(
                    cursor.getLong(cursor.getColumnIndex(DbOpenHelper.ALBUM_ID)),
                    cursor.getString(cursor.getColumnIndex(DbOpenHelper.ALBUM_TITLE)),
                    cursor.getLong(cursor.getColumnIndex(DbOpenHelper.ALBUM_COVER_ID)),
                    cursor.getInt(cursor.getColumnIndex(DbOpenHelper.ALBUM_PIC_COUNT))
            ));
        }
        cursor.close();
        return album;
    }

    public void deleteAlbum(long id) {
        // Removes the album and then every picture whose album_id matches, as two separate
        // statements outside a transaction.
        getWDb().delete(DbOpenHelper.TABLE_ALBUM, DbOpenHelper.ALBUM_ID + "=?", new String[] {String.valueOf(id)});
        getWDb().delete(DbOpenHelper.TABLE_PICTURE, DbOpenHelper.PICTURE_ALBUM_ID + "=?", new String[] {String.valueOf(id)});
    }

    public void deletePicture(long id) {
        // The album's stored picture count is not touched here; updateAlbumPicturesCount
        // recomputes it.
        getWDb().delete(DbOpenHelper.TABLE_PICTURE, DbOpenHelper.PICTURE_ID + "=?", new String[] {String.valueOf(id)});
    }

    public ProfilePicture getPicture(long id) {
        Cursor cursor = getRDb().query(DbOpenHelper.TABLE_PICTURE,
                new String[] {DbOpenHelper.PICTURE_ID, DbOpenHelper.PICTURE_ALBUM_ID, DbOpenHelper.PICTURE_DESCR,
                        DbOpenHelper.PICTURE_THUMB_URL, DbOpenHelper.PICTURE_URL, DbOpenHelper.PICTURE_IS_MAIN, DbOpenHelper.PICTURE_NB_COMMENTS},
                DbOpenHelper.PICTURE_ID + "=?", new String[] {String.valueOf(id)}, null, null, null);
        ProfilePicture picture = null;
        if (cursor.moveToFirst()) {
            // is_main holds 1 or 0 as written by insertPicture, so comparing with 1 restores the
            // boolean.
            picture = (new ProfilePicture(
                    cursor.getLong(cursor.getColumnIndex(DbOpenHelper.PICTURE_ID)),
                    cursor.getLong(cursor.getColumnIndex(DbOpenHelper.PICTURE_ALBUM_ID)),
                    cursor.getString(cursor.getColumnIndex(DbOpenHelper.PICTURE_DESCR)),
                    cursor.getString(cursor.getColumnIndex(DbOpenHelper.PICTURE_THUMB_URL)),
                    cursor.getString(cursor.getColumnIndex(DbOpenHelper.PICTURE_URL)),
                    cursor.getInt(cursor.getColumnIndex(DbOpenHelper.PICTURE_IS_MAIN)) == 1,
                    cursor.getInt(cursor.getColumnIndex(DbOpenHelper.PICTURE_NB_COMMENTS))
            ));
        }
        cursor.close();
        return picture;
    }

    public Cursor getAlbums() {
        // All albums in no defined order; the caller closes the cursor.
        return getRDb().query(DbOpenHelper.TABLE_ALBUM, new String[] {DbOpenHelper.ALBUM_ID, DbOpenHelper.ALBUM_TITLE,
                DbOpenHelper.ALBUM_COVER_ID, DbOpenHelper.ALBUM_PIC_COUNT}, "", null, null, null, null);
    }

    // shortcuts
    public Cursor getShortcuts() {
        // AUTOINCREMENT ids only grow, so ordering by id descending lists the most recently added
        // shortcut first.
        return getRDb().query(DbOpenHelper.TABLE_SHORTCUTS, new String[] {DbOpenHelper.SHORTCUT_ID,
                DbOpenHelper.SHORTCUT_USERNAME, DbOpenHelper.SHORTCUT_URL, DbOpenHelper.SHORTCUT_PICTURE_URL},
                "", null, null, null, DbOpenHelper.SHORTCUT_ID + " DESC");
    }

    public void insertShortcut(Shortcut shortcut) {
        // No id is written: SQLite assigns the next AUTOINCREMENT value and any id on the model is
        // ignored.
        ContentValues values = new ContentValues();
        values.put(DbOpenHelper.SHORTCUT_USERNAME, shortcut.getPseudo());
        values.put(DbOpenHelper.SHORTCUT_PICTURE_URL, shortcut.getAvatarURL());
        values.put(DbOpenHelper.SHORTCUT_URL, shortcut.getURL());
        getWDb().insert(DbOpenHelper.TABLE_SHORTCUTS, null, values);
    }

    public void updateShortcut(Shortcut shortcut) {
        ContentValues values = new ContentValues();
        values.put(DbOpenHelper.SHORTCUT_USERNAME, shortcut.getPseudo());
        values.put(DbOpenHelper.SHORTCUT_PICTURE_URL, shortcut.getAvatarURL());
        values.put(DbOpenHelper.SHORTCUT_URL, shortcut.getURL());
        // Matches the row by the model's id; an id not in the table updates nothing.
        getWDb().update(DbOpenHelper.TABLE_SHORTCUTS, values, DbOpenHelper.SHORTCUT_ID + "=?", new String[] {String.valueOf(shortcut.getId())});
    }

    public int getShortcutsCount() {
        // Same pattern as getDraftsCount: one COUNT row, with 0 returned if the cursor somehow has
        // none.
        Cursor cursor = getRDb().rawQuery("SELECT COUNT(*) FROM " + DbOpenHelper.TABLE_SHORTCUTS, null);

        int count = 0;
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    public Shortcut getShortcutByURL(String url) {
        // Uses the url index; if several rows share the url, the first row SQLite returns is used.
        // String.valueOf turns a null url into the text "null", so a null argument only matches
        // that literal.
        Cursor cursor = getRDb().query(DbOpenHelper.TABLE_SHORTCUTS, new String[] {DbOpenHelper.SHORTCUT_ID,
                DbOpenHelper.SHORTCUT_USERNAME, DbOpenHelper.SHORTCUT_PICTURE_URL, DbOpenHelper.SHORTCUT_URL},
                DbOpenHelper.SHORTCUT_URL + "=?", new String[] {String.valueOf(url)}, null, null, null);

        Shortcut shortcut = null;
        if (cursor.moveToFirst()) {
            shortcut = new Shortcut(
                    cursor.getInt(cursor.getColumnIndex(DbOpenHelper.SHORTCUT_ID)),
                    cursor.getString(cursor.getColumnIndex(DbOpenHelper.SHORTCUT_USERNAME)),
                    cursor.getString(cursor.getColumnIndex(DbOpenHelper.SHORTCUT_PICTURE_URL)),
                    cursor.getString(cursor.getColumnIndex(DbOpenHelper.SHORTCUT_URL))
            );
        }
        cursor.close();
        return shortcut;
    }

    public void deleteShortcut(int id) {
        getWDb().delete(DbOpenHelper.TABLE_SHORTCUTS, DbOpenHelper.SHORTCUT_ID + "=?", new String[] {String.valueOf(id)});
    }

    /**
     * Inner helper whose constants name the tables and columns used above; its file name is the
     * base name with the user id appended, and DATABASE_VERSION decides between onCreate and
     * onUpgrade.
     */
    public class DbOpenHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "zalmerix";
        /**
         * Raising this makes SQLiteOpenHelper call onUpgrade with the file's old version, so a
         * matching step has to be added there.
         */
        private static final int DATABASE_VERSION = 6;
        public static final String TABLE_DRAFTS = "drafts";
        public static final String DRAFT_ID = "_id";
        public static final String DRAFT_TITLE = "title";
        public static final String DRAFT_DATE = "date";
        public static final String DRAFT_JSON_CONTENT = "json_content";
        public static final String TABLE_BLACKLIST = "blacklist";
        public static final String BLACKLIST_ID = "_id";
        public static final String BLACKLIST_NAME = "name";
        public static final String TABLE_ALBUM = "album";
        public static final String ALBUM_ID = "_id";
        public static final String ALBUM_TITLE = "title";
        public static final String ALBUM_COVER_ID = "cover_id";
        public static final String ALBUM_PIC_COUNT = "nb_pictures";
        public static final String TABLE_PICTURE = "picture";
        public static final String PICTURE_ID = "_id";
        public static final String PICTURE_ALBUM_ID = "album_id";
        public static final String PICTURE_DESCR = "description";
        public static final String PICTURE_THUMB_URL = "thumb_url";
        public static final String PICTURE_URL = "url";
        public static final String PICTURE_IS_MAIN = "is_main";
        public static final String PICTURE_NB_COMMENTS = "nb_coms";
        public static final String TABLE_SHORTCUTS = "shortcut";
        public static final String SHORTCUT_ID = "_id";
        public static final String SHORTCUT_USERNAME = "pseudo";
        public static final String SHORTCUT_PICTURE_URL = "picture_url";
        public static final String SHORTCUT_URL = "url";

        public DbOpenHelper(Context context, long userId) {
            super(context, DATABASE_NAME + String.valueOf(userId), null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Builds the whole current schema for a new file, which never goes through onUpgrade;
            // any table added in onUpgrade must also be created here.
            db.execSQL("CREATE TABLE " + TABLE_DRAFTS + " (" + DRAFT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + DRAFT_TITLE + " TEXT NOT NULL, "
                    + DRAFT_DATE + " INTEGER NOT NULL, "
                    + DRAFT_JSON_CONTENT + " TEXT NOT NULL);"
            );
            // Index on date backs the date-ordered draft list.
            db.execSQL("CREATE INDEX date_IDX ON " + TABLE_DRAFTS + "(" + DRAFT_DATE + ")");
            createBlacklistTable(db);
            createAlbumTable(db);
            createPictureTable(db);
            createShortcutTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Steps are cumulative, each applying to every older version: e.g. a version 2 file
            // gets the blacklist, album, picture and shortcut tables, a version 4 file gets album,
            // picture and shortcut, a version 5 file only shortcut.
            if (oldVersion < 3)
                createBlacklistTable(db);
            if (oldVersion < 5) {
                // These drop and recreate the album and picture tables, so rows cached in a file
                // below version 5 are lost on upgrade.
                createAlbumTable(db);
                createPictureTable(db);
            }
            if (oldVersion < 6) {
                createShortcutTable(db);
            }
        }

        private void createBlacklistTable(SQLiteDatabase db) {
            // No DROP runs first, so calling this on a file that already has the table throws.
            db.execSQL("CREATE TABLE " + TABLE_BLACKLIST + "   ("
                    + BLACKLIST_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + BLACKLIST_NAME + " TEXT NOT NULL"
                    + ");");
        }

        private void createShortcutTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_SHORTCUTS + "   ("
                    + SHORTCUT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + SHORTCUT_USERNAME + " TEXT NOT NULL, "
                    + SHORTCUT_PICTURE_URL + " TEXT NOT NULL, "
                    + SHORTCUT_URL + " TEXT NOT NULL"
                    + "); ");
            // Index backs the url lookup in getShortcutByURL.
            db.execSQL("CREATE INDEX url_IDX ON " + TABLE_SHORTCUTS + "(" + SHORTCUT_URL + ")");
        }

        private void createAlbumTable(SQLiteDatabase db) {
            // Dropping first lets onUpgrade call this on a file that may already hold an album
            // table.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_ALBUM);
            // Plain INTEGER PRIMARY KEY without AUTOINCREMENT, because insertAlbum supplies the
            // ids.
            db.execSQL("CREATE TABLE " + TABLE_ALBUM + "   ("
                    + ALBUM_ID + " INTEGER PRIMARY KEY, "
                    + ALBUM_TITLE + " TEXT NOT NULL, "
                    + ALBUM_COVER_ID + " INTEGER NOT NULL, "
                    + ALBUM_PIC_COUNT + " INTEGER NOT NULL "
                    + ");");
        }

        private void createPictureTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_PICTURE);
            db.execSQL("CREATE TABLE " + TABLE_PICTURE + "   ("
                    + PICTURE_ID + " INTEGER PRIMARY KEY, "
                    + PICTURE_ALBUM_ID + " INTEGER NOT NULL, "
                    + PICTURE_DESCR + " TEXT NOT NULL, "
                    + PICTURE_THUMB_URL + " TEXT NOT NULL, "
                    + PICTURE_URL + " TEXT NOT NULL, "
                    + PICTURE_NB_COMMENTS + " INTEGER NOT NULL, "
                    + PICTURE_IS_MAIN + " INTEGER NOT NULL "
                    + ");");
            // Index on album_id serves getPictures, deleteAlbum, the main-picture reset and
            // updateAlbumPicturesCount, which all filter on it.
            db.execSQL("CREATE INDEX album_id_IDX ON " + TABLE_PICTURE + "(" + PICTURE_ALBUM_ID + ")");
        }
    }

    // blacklist
    public boolean isBlacklisted(long userId) {
        // The user id is stored as the row's primary key, so lookup is by _id and at most one row
        // matches.
        Cursor cursor = getRDb().query(DbOpenHelper.TABLE_BLACKLIST, new String[] {DbOpenHelper.BLACKLIST_ID},
                DbOpenHelper.BLACKLIST_ID + "=?", new String[] {String.valueOf(userId)}, null, null, null);
        // A fresh cursor reports after-last only when it has no rows, so any match gives true
        // without moving the cursor.
        boolean blacklisted = !cursor.isAfterLast();
        cursor.close();
        return blacklisted;
    }

    public void addToBlacklist(long userId) {
        ContentValues values = new ContentValues();
        // The user id becomes the primary key, so adding the same id twice makes insert return -1
        // and keeps a single row.
        values.put(DbOpenHelper.BLACKLIST_ID, userId);
        values.put(DbOpenHelper.BLACKLIST_NAME, "");
        getWDb().insert(DbOpenHelper.TABLE_BLACKLIST, null, values);
    }

    public void removeFromBlacklist(long userId) {
        getWDb().delete(DbOpenHelper.TABLE_BLACKLIST, DbOpenHelper.BLACKLIST_ID + "=?", new String[] {String.valueOf(userId)});
    }

    // photos albums
    public long getMobileAlbumId() {
        // The mobile album is found by its exact title rather than by id.
        Cursor cursor = getRDb().query(DbOpenHelper.TABLE_ALBUM,
                new String[] {DbOpenHelper.ALBUM_ID, DbOpenHelper.ALBUM_PIC_COUNT}, DbOpenHelper.ALBUM_TITLE + "=?", new String[]{ALBUM_MOBILE_TITLE}, null, null, null);

        // -1 means no album with that title is stored; with several such albums the first row
        // returned wins.
        long albumId = -1;
        if (cursor.moveToFirst())
            albumId = cursor.getLong(cursor.getColumnIndex(DbOpenHelper.ALBUM_ID));
        cursor.close();
        return albumId;
    }

    public Cursor getPictures(long albumId) {
        // Pictures of one album, highest id first; an album with no pictures gives an empty
        // cursor, and the caller closes it.
        return getRDb().query(DbOpenHelper.TABLE_PICTURE, new String[] {DbOpenHelper.PICTURE_ID, DbOpenHelper.PICTURE_ALBUM_ID,
                DbOpenHelper.PICTURE_DESCR, DbOpenHelper.PICTURE_THUMB_URL, DbOpenHelper.PICTURE_URL, DbOpenHelper.PICTURE_IS_MAIN,
                DbOpenHelper.PICTURE_NB_COMMENTS}, DbOpenHelper.PICTURE_ALBUM_ID + "=?",
                new String[] {String.valueOf(albumId)}, null, null, DbOpenHelper.PICTURE_ID + " DESC");
    }

    /**
     * Clears the main flag on the rows of the picture's album first, then sets it on pictureId. The order
     * matters: the picture must be set last so it is the one left as main.
     */
    public void setPictureAsMain(long pictureId) {
        ContentValues values = new ContentValues();
        values.put(DbOpenHelper.PICTURE_IS_MAIN, 0);
        // The subquery resolves the picture's album, so one statement clears is_main across that
        // whole album, the target included; for an unknown picture id the subquery is NULL and
        // nothing is cleared.
        getWDb().update(DbOpenHelper.TABLE_PICTURE, values, DbOpenHelper.PICTURE_ALBUM_ID + "=(SELECT " + DbOpenHelper.PICTURE_ALBUM_ID
                + " FROM " + DbOpenHelper.TABLE_PICTURE + " WHERE " + DbOpenHelper.PICTURE_ID + "=?)", new String[]{String.valueOf(pictureId)});

        values = new ContentValues();
        values.put(DbOpenHelper.PICTURE_IS_MAIN, 1);
        getWDb().update(DbOpenHelper.TABLE_PICTURE, values, DbOpenHelper.PICTURE_ID + "=?", new String[]{String.valueOf(pictureId)});
    }

    public int updateAlbumPicturesCount(long albumId) {
        int nbPictures = 0;
        // Counts the pictures actually stored for the album, e.g. 3 rows with album_id 12 gives 3,
        // which is then written into the album's nb_pictures.
        Cursor cursor = getRDb().rawQuery("SELECT COUNT(*) FROM " + DbOpenHelper.TABLE_PICTURE + " WHERE " + DbOpenHelper.PICTURE_ALBUM_ID + "=?", new String[] {String.valueOf(albumId)});
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            nbPictures = cursor.getInt(0);
        }
        cursor.close();

        ContentValues values = new ContentValues();
        values.put(DbOpenHelper.ALBUM_PIC_COUNT, nbPictures);
        // If no album row has this id the update changes nothing, yet the count is still returned.
        getWDb().update(DbOpenHelper.TABLE_ALBUM, values, DbOpenHelper.ALBUM_ID + "=?", new String[]{String.valueOf(albumId)});
        return nbPictures;
    }
}
