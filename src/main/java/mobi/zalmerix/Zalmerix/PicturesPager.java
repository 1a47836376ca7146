/*
 * Shows every picture of one album in a swipeable full-screen pager, starting from the picture
 * whose id comes in the launching intent. Once the service connects, LoadListTask looks that
 * picture up in local storage, queries the pictures of its album as a cursor and hands the cursor
 * to a PicturesPagerAdapter. onPageSelected then keeps mPicture and mPosition on the visible page
 * and updates the comments and avatar buttons. The button handlers start background tasks that
 * delete the picture, mark it as the main profile picture, or download, crop and upload it as a
 * new main picture, and each task skips its UI work once mStopped is set.
 */
package mobi.zalmerix.Zalmerix;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import java.io.File;

import org.json.JSONException;

/**
 * Profile pictures activity: full size pictures pager with back, delete, comments and set as avatar buttons.
 */
public class PicturesPager extends SkLoggedActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
	public PicturesPager() {
		super(true, false, STAT_GROUP, STAT_PAGE);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initLayout();
		// This is the page shown once the list loads, and it defaults to the first page when the
		// intent has no position extra.
		mPosition = getIntent().getIntExtra("position", 0);
	}
	
	/**
	 * Runs again on configuration changes, so the view fields are replaced by fresh views each
	 * time and the pager starts without an adapter.
	 */
	private void initLayout() {
		setContentView(R.layout.pictures_pager);
		
		mProgress = findViewById(R.id.prgPicture);
		mPager = findViewById(R.id.pager);
		mPager.setOnPageChangeListener(this);
		findViewById(R.id.btnPictureBack).setOnClickListener(this);
		findViewById(R.id.btnPictureDelete).setOnClickListener(this);
		findViewById(R.id.btnPictureComs).setOnClickListener(this);
		findViewById(R.id.btnPictureAsAvatar).setOnClickListener(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Without an id extra the activity shows a toast and closes; otherwise mId is the picture
		// that LoadListTask looks up.
		if (getIntent().hasExtra("id")) {
			mId = getIntent().getLongExtra("id", 0);
		} else {
			Toast.makeText(this, "no picture id", Toast.LENGTH_SHORT).show();
	        finish();
		}
	}
	
	@Override
	protected void onSkServiceConnected() {
		super.onSkServiceConnected();
		// Each service connection starts a fresh load of the album list.
		new LoadListTask().execute();
	}
	
	@Override
	protected void onDestroy() {
		// The adapter owns the cursor from LoadListTask, so it is closed here; mAdapter is null if
		// no list has loaded yet.
		if (mAdapter != null)
			mAdapter.closeCursor();
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration conf) {
		super.onConfigurationChanged(conf);
		// The rebuilt layout has a new pager with no adapter, so the list is loaded again and the
		// page at mPosition is restored.
		initLayout();
		new LoadListTask().execute();
	}
	
	/**
	 * @see ViewPager.OnPageChangeListener#onPageSelected(int)
	 */
	@Override
	public void onPageSelected(int position) {
		// Maps the page to a picture id through the adapter's cursor and reloads that picture from
		// storage, so mPicture follows the visible page; if storage has no such row, the buttons
		// keep their previous state.
		long l = mAdapter.getItemId(position);
		mPosition = position;
		mPicture = Storage.getInstance(getApplicationContext(), App.mUser.getId()).getPicture(l);
		if (mPicture == null) {
			return;
		}
		TextView coms = findViewById(R.id.btnPictureComs);
		// Counts above one use the plural string, and 0 and 1 both use the singular one: 3 gives
		// x_coms with 3, and 0 gives one_com with 0.
		if (mPicture.getNbComs() > 1) {
			coms.setText(String.format(getString(R.string.x_coms), mPicture.getNbComs()));
		} else {
			coms.setText(String.format(getString(R.string.one_com), mPicture.getNbComs()));
		}
		// The avatar button is hidden only for the picture that is already main in the profile
		// album (id 1); a main picture from any other album still shows it.
		findViewById(R.id.btnPictureAsAvatar).setVisibility((mPicture.isMain() && mPicture.getAlbumId() == ProfileAlbum.PROFILE_PICTURES_ALBUM_ID) ? View.INVISIBLE : View.VISIBLE);
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
		/* unused */
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		/* unused */
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btnPictureBack:
			finish();
			break;
		case R.id.btnPictureAsAvatar:
			// set as avatar button
			if (mPicture == null) {
				// no picture selected
				break;
			}
			if (mPicture.getAlbumId() == ProfileAlbum.PROFILE_PICTURES_ALBUM_ID) {
				// already in the profile pictures album: just set it as main
				new SetAsAvatarTask().execute();
			} else {
				// new main avatar: download the picture and crop it before uploading
				setPictureFilename();
				// DownloadPictureTask saves to the path of mImageCaptureUri and, on success, opens
				// the crop screen on that file; the crop result then comes back through
				// onActivityResult.
				new DownloadPictureTask().execute(mPicture.getURL());
			}
			break;
		case R.id.btnPictureComs:
			// display comments
			if (mPicture == null) {
				break;
			}
			// The comments URL is a format string filled with the album id, then the picture id,
			// in that order.
			startWebActivity(String.format(App.mUser.getProfilePictureCommentsURL(), mPicture.getAlbumId(), mPicture.getId()));
			break;
		case R.id.btnPictureDelete:
			// confirm before deleting the picture
			showDialog(SkChoiceAlertDialog.newInstance(getString(R.string.delete_picture), getString(R.string.delete), getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Runs only when the user confirms, and deletes whatever mPicture is at the
					// moment of the tap.
					new DeletePictureTask().execute(mPicture);
				}
			}, null, "", null, true), "confirm_delete");
			break;
		}
	}
	
	/**
	 * Runs the storage lookups off the main thread and returns the album cursor, or null when mId
	 * is not in storage.
	 */
	private class LoadListTask extends AsyncTask<Void, Void, Cursor> {
		@Override
		protected Cursor doInBackground(Void... params) {
			Storage s = Storage.getInstance(getApplicationContext(), App.mUser.getId());
			mPicture = s.getPicture(mId);
			if (mPicture == null) {
				// picture not found
				return null;
			}
			// The cursor covers every picture of the same album, so the user can swipe to the
			// neighbouring pictures.
			return s.getPictures(mPicture.getAlbumId());
		}
		
		@Override
		protected void onPostExecute(Cursor result) {
			if (result == null) {
				// With no picture there is nothing to show, so the activity closes.
				finish();
				return;
			}
			if (mStopped) {
				// The activity stopped in the meantime, so this cursor would never reach an
				// adapter and is closed here instead.
				result.close();
				return;
			}
			mProgress.setVisibility(View.INVISIBLE);
			// From here on the adapter reads this cursor, and the one it replaces is released.
			PicturesPagerAdapter old = mAdapter;
			mAdapter = new PicturesPagerAdapter(PicturesPager.this, result, mPager);
			mPager.setAdapter(mAdapter);
			if (old != null)
				old.closeCursor();
			// reset animation
			mPager.setAnimation(null);
			// Jumps without animation to the saved page, then calls onPageSelected itself so that
			// mPicture and the buttons match that page at once.
			mPager.setCurrentItem(mPosition, false);
			onPageSelected(mPosition);
		}
	}
	
	/**
	 * Deletes the picture on the server first and removes the local row only when the server
	 * reports success; any failure or caught exception returns false.
	 */
	private class DeletePictureTask extends AsyncTask<ProfilePicture, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			mProgress.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected Boolean doInBackground(ProfilePicture... args) {
			try {
				if (App.mHttpCliAPI.deletePicture(args[0].getId(), args[0].getAlbumId())) {
					Storage s = Storage.getInstance(getApplicationContext(), App.mUser.getId());
					s.deletePicture(args[0].getId());
					return true;
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (HttpCliException e) {
				e.printStackTrace();
			}
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if (mStopped) {
				return;
			}
			mProgress.setVisibility(View.INVISIBLE);
			if (result) {
				// picture deleted result code
				setResult(Pictures.RESULT_ALBUM_CHANGED);
				Toast.makeText(PicturesPager.this, R.string.picture_deleted, Toast.LENGTH_SHORT).show();
				finish();
			} else {
				// The activity stays open on failure, so the user can try again.
				Toast.makeText(PicturesPager.this, R.string.server_unavailable, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Marks mPicture as main and sends it to the server; on success the change is copied into
	 * storage and the user's avatar URL is set to the picture's thumbnail.
	 */
	private class SetAsAvatarTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			mProgress.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected Boolean doInBackground(Void... args) {
			// The flag is set on the object before it is passed to updateProfilePicture, and it
			// stays set even when the call fails.
			mPicture.setMain(true);
			try {
				if (App.mHttpCliAPI.updateProfilePicture(mPicture)) {
					Storage s = Storage.getInstance(getApplicationContext(), App.mUser.getId());
					s.setPictureAsMain(mPicture.getId());
					App.mUser.setProfileAvatarURL(mPicture.getThumbURL());
					return true;
				}
			} catch (HttpCliException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if (mStopped) {
				return;
			}
			// refresh displayed picture
			mProgress.setVisibility(View.INVISIBLE);
			// The list is reloaded whatever the result, so the pager and the avatar button reflect
			// storage.
			new LoadListTask().execute();
		}
	}
	
	/**
	 * Downloads the picture into mImageCaptureUri off the main thread, then crops it.
	 */
	private class DownloadPictureTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			mProgress.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected Boolean doInBackground(String... url) {
			try {
				App.mHttpCliAPI.getToFile(url[0], new File(mImageCaptureUri.getPath()));
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if (mStopped) {
				return;
			}
			mProgress.setVisibility(View.INVISIBLE);
			if (result) {
				// The crop gets pictures_max_width_px for both of its size arguments.
				launchCrop(mImageCaptureUri, getResources().getInteger(R.integer.pictures_max_width_px), getResources().getInteger(R.integer.pictures_max_width_px));
			}
		}
	}
	
	/**
	 * Uploads the cropped file at mImageCaptureUri as a new main profile picture; a null result
	 * means the upload failed.
	 */
	private class UpdatePictureTask extends AsyncTask<Void, Void, ProfilePicture> {
		@Override
		protected void onPreExecute() {
			mProgress.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected ProfilePicture doInBackground(Void... args) {
			try {
				return App.mHttpCliAPI.addProfileMainPicture(mImageCaptureUri.getPath());
			} catch (HttpCliException e) {
				e.printStackTrace();
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(ProfilePicture newPic) {
			if (mStopped) {
				return;
			}
			// The uri is cleared once the upload ends, whatever the outcome.
			mImageCaptureUri = null;
			mProgress.setVisibility(View.INVISIBLE);
			if (newPic != null) {
				App.mUser.setProfileAvatarURL(newPic.getThumbURL());
				Toast.makeText(PicturesPager.this, R.string.pictures_set_as_avatar, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(PicturesPager.this, R.string.server_unavailable, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * A result other than OK or 105 drops the capture uri. An accepted REQUEST_CROP result starts
	 * the upload and is not passed to the superclass, while every other case is.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 105: crop result code
		if (resultCode != RESULT_OK && resultCode != 105) {
			mImageCaptureUri = null;
		} else if (requestCode == REQUEST_CROP) {
			// cropped
			new UpdatePictureTask().execute();
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private PicturesPagerAdapter mAdapter;
	private ViewPager mPager;
	/**
	 * This is the picture on the current page, or the mId picture right after LoadListTask runs,
	 * and it is null when storage has no row for it.
	 */
	private ProfilePicture mPicture;
	private View mProgress;
	/**
	 * Read only by LoadListTask to find the starting picture and its album.
	 */
	private long mId;
	// position of the current picture in the list
	private int mPosition;
	/**
	 * Stats group and page names passed to the superclass constructor.
	 */
	private static final String STAT_GROUP = "profils_admin";
	private static final String STAT_PAGE = "photo";
}
