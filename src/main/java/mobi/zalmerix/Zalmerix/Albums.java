/*
 * Lists the user's albums from the local Storage tables after syncing them with the API, and opens
 * an album's pictures when a row or its add button is tapped. Each service bind runs
 * LoadAlbumsTask, which calls syncAlbums off the main thread and then hands a fresh Storage cursor
 * to AlbumsAdapter. Rows carry the album id in two places: the adapter's row id, for a row tap,
 * and the add button's tag, for a button tap. Both lead to openPictures.
 */
package mobi.zalmerix.Zalmerix;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The user's photo albums, mirrored from the API into Storage. A tap opens the album's pictures;
 * each row's button opens them to add a picture.
 */
public class Albums extends SkLoggedActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private ListView mList;
	private View mProgress;
	private AlbumsAdapter mAdapter;

	/**
	 * Passes true for withStat and withBanner, and files this screen's stats under group
	 * "profils_admin", page "albums".
	 */
	public Albums() {
		super(true, true, "profils_admin", "albums");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.albums);

		((TextView) findViewById(R.id.txtMainTitle)).setText(R.string.profile_albums);
		findViewById(R.id.btnHome).setOnClickListener(this);
		mProgress = findViewById(R.id.prgAlbums);
		mList = findViewById(R.id.lstAlbums);
		mList.setOnItemClickListener(this);
		mAdapter = new AlbumsAdapter(this);
		mList.setAdapter(mAdapter);
	}

	/**
	 * The list is read again on each bind, so it is up to date on return from an album.
	 */
	@Override
	protected void onSkServiceConnected() {
		super.onSkServiceConnected();
		new LoadAlbumsTask().execute();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnHome:
			setResult(RESULT_GO_HOME);
			finish();
			break;
		case R.id.btnAlbumAddPicture:
			// The tag is the boxed Long that bindView set, so the cast matches.
			openPictures((Long) v.getTag(), true);
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// CursorAdapter takes the row id from the cursor's "_id" column, so id is the album id.
		openPictures(id, false);
	}

	private void openPictures(long albumId, boolean addPicture) {
		Intent intent = new Intent(this, Pictures.class);
		intent.putExtra("id", albumId);
		if (addPicture) {
			intent.putExtra("add_picture", true);
		}
		// Code 801 is the request code for the Pictures screen's result.
		startActivityForResult(intent, 801);
	}

	/**
	 * Mirrors the API's album list into Storage: new albums are inserted, changed ones updated and
	 * those the API no longer lists deleted. Blocking, so it runs in background tasks.
	 */
	public static void syncAlbums(Context context) {
		Storage storage = Storage.getInstance(context, App.mUser.getId());
		// Collects every id the API lists, so the second pass can find local albums that are no
		// longer there.
		List<Long> ids = new ArrayList<Long>();
		try {
			JSONArray jsonAlbums = App.mHttpCliAPI.getAlbums();
			for (int i = 0; i < jsonAlbums.length(); i++) {
				ProfileAlbum album = new ProfileAlbum(jsonAlbums.getJSONObject(i));
				ids.add(album.getId());
				ProfileAlbum tmp = storage.getAlbum(album.getId());
				if (tmp == null)
					storage.insertAlbum(album);
				else if (!tmp.equals(album))
					storage.updateAlbum(album);
			}
		} catch (HttpCliException e) {
			e.printStackTrace();
			// On an HTTP or JSON failure it returns before the delete pass, so local albums are
			// kept rather than wiped.
			return;
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		Cursor cr = storage.getAlbums();
		// Ids are gathered first and deleted only after the cursor is closed, so rows are not
		// removed while the cursor walks them. Example: the API lists 3 and 5 and Storage holds 3,
		// 5 and 7, so gone is [7].
		List<Long> gone = new ArrayList<Long>();
		while (cr.moveToNext()) {
			long id = cr.getLong(cr.getColumnIndex("_id"));
			if (!ids.contains(id))
				gone.add(id);
		}
		cr.close();
		for (long id : gone) {
			storage.deleteAlbum(id);
		}
	}

	/**
	 * Syncs, then reads the albums from Storage.
	 */
	private class LoadAlbumsTask extends AsyncTask<Void, Void, Cursor> {
		@Override
		protected void onPreExecute() {
			mProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected Cursor doInBackground(Void... params) {
			syncAlbums(getApplicationContext());
			return Storage.getInstance(getApplicationContext(), App.mUser.getId()).getAlbums();
		}

		@Override
		protected void onPostExecute(Cursor result) {
			if (mStopped) {
				// The adapter never receives this cursor, so it is closed here.
				result.close();
				return;
			}
			mProgress.setVisibility(View.INVISIBLE);
			// changeCursor also closes the previous cursor.
			mAdapter.changeCursor(result);
		}
	}

	private class AlbumsAdapter extends CursorAdapter {

		AlbumsAdapter(Context context) {
			// It starts with no cursor and no auto-requery, so the list stays empty until the
			// first load finishes.
			super(context, null, false);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(R.layout.album, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			long id = cursor.getLong(cursor.getColumnIndex("_id"));
			// Values below 2 use the zero-or-one string: 1 shows that text, while 5 uses
			// x_pictures.
			int nbPictures = cursor.getInt(cursor.getColumnIndex(Storage.DbOpenHelper.ALBUM_PIC_COUNT));
			((TextView) view.findViewById(R.id.txtAlbumTitle)).setText(cursor.getString(cursor.getColumnIndex(Storage.DbOpenHelper.ALBUM_TITLE)));
			((TextView) view.findViewById(R.id.txtAlbumNbPictures)).setText(String.format(
					getString(nbPictures < 2 ? R.string.zero_or_one_picture : R.string.x_pictures), nbPictures));

			ImageView cover = view.findViewById(R.id.imgAlbumMain);
			// Rows are recycled, so the grey placeholder replaces the previous row's cover before
			// any load starts.
			cover.setImageResource(R.drawable.grey);
			ProfilePicture picture = Storage.getInstance(context, App.mUser.getId())
					.getPicture(cursor.getLong(cursor.getColumnIndex(Storage.DbOpenHelper.ALBUM_COVER_ID)));
			// With no cover picture or an empty thumb URL, the grey placeholder stays.
			if (picture != null && picture.getThumbURL().length() > 0) {
				Picasso.get().load(picture.getThumbURL()).into(cover);
			}

			View add = view.findViewById(R.id.btnAlbumAddPicture);
			// onClick reads this tag to learn which album's button was tapped.
			add.setTag(id);
			add.setOnClickListener(Albums.this);
		}
	}
}
