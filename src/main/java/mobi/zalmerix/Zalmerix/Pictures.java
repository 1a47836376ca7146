/*
 * Shows one album's pictures in a grid and lets the user add a picture from the camera or gallery,
 * open a picture in a pager, or delete the album. onCreate wires the views and keeps the launch
 * intent, and onResume reads the album id from it, finishing when there is none. When the service
 * connects, LoadListTask reads the album and its pictures from local storage and builds the
 * adapter. It then chains RefreshListTask, which syncs with the API, prunes local rows and swaps
 * the adapter's cursor. Background tasks write mAlbum, which onPostExecute and the delete button
 * read later on the UI thread.
 */
package mobi.zalmerix.Zalmerix;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Pictures extends SkLoggedActivity implements View.OnClickListener, AdapterView.OnItemClickListener
{
	private static final String STAT_GROUP = "profils_admin";
	private static final String STAT_PAGE = "photos";
	/**
	 * Result code read from PicturesPager; on it the adapter is dropped, so the null check in
	 * onSkServiceConnected loads the list again.
	 */
	public static final int RESULT_ALBUM_CHANGED = 101;
	/**
	 * Request code for the pager; the camera and gallery use the literals 507 and 508, which
	 * onActivityResult matches.
	 */
	private static final int REQUEST_VIEW_PICTURE = 901;
	
	/**
	 * Album id taken from the "id" extra in onResume, used by every storage and API call here.
	 */
	private long mId;
	private View mProgress;
	private GridView mGrid;
	private ProfileAlbum mAlbum;
	private PicturesAdapter mAdapter;
	/**
	 * Kept so onResume can strip "add_picture" after its first use and not reopen the chooser on
	 * each resume.
	 */
	private Intent mOnCreateIntent;
	/**
	 * Content uri chosen in the gallery; UploadPictureTask copies it into mImageCaptureUri's path,
	 * then clears it.
	 */
	private Uri mGalleryImageUri;
	
	public Pictures()
	{
		super(true, true, STAT_GROUP, STAT_PAGE);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.pictures_list);
		
		// setup top bar
		((TextView) this.findViewById(R.id.txtMainTitle)).setText(R.string.my_pictures);
		this.findViewById(R.id.btnHome).setOnClickListener(this);
		this.findViewById(R.id.btnDeleteAlbum).setOnClickListener(this);
		Button btnHeaderRight = findViewById(R.id.btnHeaderRight);
		// Header add button is fixed at 48x37 dp and centred in its frame.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Util.dpToPx(this, 48), Util.dpToPx(this, 37));
		params.gravity = android.view.Gravity.CENTER;
		btnHeaderRight.setLayoutParams(params);
		btnHeaderRight.setBackgroundResource(R.drawable.add_picture_header);
		btnHeaderRight.setOnClickListener(this);
		btnHeaderRight.setVisibility(View.VISIBLE);
		
		// setup pictures grid
		mGrid = findViewById(R.id.grdPictures);
		mGrid.setOnItemClickListener(this);
		
		// other components
		mProgress = findViewById(R.id.prgPictures);
		mOnCreateIntent = this.getIntent();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();

		// an album id is required
		if (mOnCreateIntent.hasExtra("id"))
		{
			mId = mOnCreateIntent.getLongExtra("id", 0);
			
			// if launched to add a picture, launch the pop up
			if (mOnCreateIntent.hasExtra("add_picture"))
			{
				// Removing the extra before showing the dialog makes the launch request one-shot.
				mOnCreateIntent.removeExtra("add_picture");
				showPictureDialog();
			}
		}
		else
		{
			Toast.makeText(this, "no album id", Toast.LENGTH_SHORT).show();
			this.finish();
		}
	}
	
	@Override
	protected void onSkServiceConnected()
	{
		super.onSkServiceConnected();
		
		// load local pictures list
		if (mAdapter == null)
			new LoadListTask().execute();
		
		// upload new picture if any
		if (mImageCaptureUri != null)
			new UploadPictureTask().execute();
	}
	
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btnHome:
				this.setResult(RESULT_GO_HOME);
				this.finish();
				break;
			case R.id.btnHeaderRight:
				showPictureDialog();
				break;
			case R.id.btnDeleteAlbum:
				showDialog(SkChoiceAlertDialog.newInstance(getString(R.string.delete_album),
						getString(R.string.delete), getString(R.string.cancel),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								// Deletes the album loaded by the list tasks, by its id.
								new DeleteAlbumTask().execute(mAlbum.getId());
							}
						}, null, "",
						null, true), "delete_album");
				break;
		}
	}
	
	private void showPictureDialog()
	{
		// Item order matches the switch below: 0 opens the camera (507), 1 the gallery (508).
		CharSequence[] items = new CharSequence[2];
		items[0] = getString(R.string.camera);
		items[1] = getString(R.string.phone_gallery);
		
		showDialog(
				SkListDialog.newInstance(getString(R.string.picture),
				items, new SkListDialog.AlertPositiveListener()
				{
					@Override
					public void onItemClick(int which)
					{
						switch (which)
						{
							case 0:
								launchCamera(507);
								break;
							case 1:
								launchPhoneGallery(508);
								break;
						}
					}
				}), "show_picture");
	}
	
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		// The tag is set by PicturesAdapter.setView; views without it are ignored.
		if (v.getTag(R.integer.tag_id) == null)
			return;
		
		long pictureId = (Long) v.getTag(R.integer.tag_id);
		Intent intent = new Intent(this, PicturesPager.class);
		intent.putExtra("id", pictureId);
		// Position lets the pager open at the tapped picture.
		intent.putExtra("position", position);
		this.startActivityForResult(intent, REQUEST_VIEW_PICTURE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 507:
				// camera (-1 ok, 0 if cancel)
				if (resultCode == 0)
					// reset image capture uri
					mImageCaptureUri = null;
				
				break;
			case 508:
				// gallery (-1 ok & 0 image uri, 0 if cancel)
				if (resultCode == 0)
					// reset image capture uri
					mImageCaptureUri = null;
				else
					mGalleryImageUri = data.getData(); // resize done in async
														// task
				break;
			case REQUEST_VIEW_PICTURE:
				// force reloading pictures list when coming back from picture pager; the old
				// adapter's cursor is closed first
				if (resultCode == RESULT_ALBUM_CHANGED && mAdapter != null) {
					mAdapter.changeCursor(null);
					mAdapter = null;
				}
				break;
			default:
				// Codes not handled here go to the superclass.
				super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Refresh list of pictures with local and distant data in background
	 */
	private class RefreshListTask extends AsyncTask<Void, Void, Cursor>
	{
		@Override
		protected void onPreExecute()
		{
			mProgress.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected Cursor doInBackground(Void... param)
		{
			JSONArray jsonPictures;
			Storage storage = Storage.getInstance(getApplicationContext(), App.mUser.getId());
			
			// synchronize albums
			Albums.syncAlbums(Pictures.this);
			
			// load album data from local storage
			mAlbum = storage.getAlbum(mId);
			if (mAlbum == null)
				return null;
			
			// load album pictures from api and sync local pictures
			List<Long> ids = new ArrayList<Long>();
			try
			{
				jsonPictures = App.mHttpCliAPI.getPictures(mId);
				// Each remote picture is inserted when absent locally, or updated when it differs
				// by equals.
				for (int i = 0; i < jsonPictures.length(); i++)
				{
					ProfilePicture picture = new ProfilePicture(jsonPictures.getJSONObject(i));
					ids.add(picture.getId());
					
					ProfilePicture tmp = storage.getPicture(picture.getId());
					if (tmp == null)
						storage.insertPicture(picture);
					else if (!tmp.equals(picture))
						storage.updatePicture(picture);
				}
			}
			catch (HttpCliException e)
			{
				e.printStackTrace();
				// Without the whole remote list, no local picture is known to be gone.
				ids = null;
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				ids = null;
			}
			
			// remove local pictures that are not part of api list
			Cursor cr = storage.getPictures(mId);
			cr.moveToFirst();
			long id;
			while (!cr.isAfterLast())
			{
				id = cr.getLong(cr.getColumnIndex("_id"));
				if (ids != null && !ids.contains(id))
					storage.deletePicture(id);
				cr.moveToNext();
			}
			// Closed before the fresh query below, which reflects the inserts and deletions.
			cr.close();
			
			// update album pictures count
			int nbPictures = storage.updateAlbumPicturesCount(mId);
			
			// update visual info
			mAlbum.setNbPictures(nbPictures);
			
			// A new cursor; the adapter takes it over in onPostExecute.
			return storage.getPictures(mId);
		}
		
		@Override
		protected void onPostExecute(Cursor cr)
		{
			// album not found locally
			if (cr == null)
				return;
			
			// When the activity is stopped no adapter takes the cursor, so it is closed here.
			if (mStopped)
			{
				cr.close();
				return;
			}
			
			if (mAlbum.getCoverId() > 0)
			{
				// The cover lookup runs on the UI thread, after the sync may have changed the
				// cover's row.
				Storage storage = Storage.getInstance(getApplicationContext(), App.mUser.getId());
				ProfilePicture tmp = storage.getPicture(mAlbum.getCoverId());
				if (tmp != null && tmp.getThumbURL() != null)
				{
					String url = tmp.getThumbURL();
					Picasso.get().load(url).into(
							(ImageView) findViewById(R.id.imgAlbumMain));
				}
			}
			
			String str;
			// Example: 0 or 1 pictures use zero_or_one_picture, 3 uses x_pictures.
			if (mAlbum.getNbPictures() < 2)
				str = String.format(getString(R.string.zero_or_one_picture), mAlbum.getNbPictures());
			else
				str = String.format(getString(R.string.x_pictures), mAlbum.getNbPictures());
			((TextView) findViewById(R.id.txtAlbumNbPictures)).setText(str);
			
			mProgress.setVisibility(View.INVISIBLE);
			// changeCursor closes the previous cursor, so the one from LoadListTask is released
			// here.
			mAdapter.changeCursor(cr);
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Load list of pictures from local storage in background
	 */
	private class LoadListTask extends AsyncTask<Void, Void, Cursor>
	{
		/**
		 * Set in the background and read in onPostExecute; stays null when there is no cover or
		 * its row is missing.
		 */
		private String mCoverURL;
		
		@Override
		protected Cursor doInBackground(Void... param)
		{
			ProfilePicture tmp;
			Storage storage = Storage.getInstance(getApplicationContext(), App.mUser.getId());
			
			// Only local storage is read here, so the grid shows quickly before the remote sync.
			mAlbum = storage.getAlbum(mId);
			// An album missing from local storage yields null and closes the screen.
			if (mAlbum == null)
				return null;
			
			if (mAlbum.getCoverId() > 0)
			{
				tmp = storage.getPicture(mAlbum.getCoverId());
				if (tmp != null)
					mCoverURL = tmp.getThumbURL();
			}
			
			return storage.getPictures(mId);
		}
		
		@Override
		protected void onPostExecute(Cursor cr)
		{
			if (cr == null)
			{
				// An album missing from local storage closes the screen.
				finish();
				return;
			}
			if (mStopped)
			{
				cr.close();
				return;
			}
			
			mProgress.setVisibility(View.INVISIBLE);
			
			((TextView) findViewById(R.id.txtAlbumTitle)).setText(mAlbum.getTitle());
			
			String str;
			if (mAlbum.getNbPictures() < 2)
				str = String.format(getString(R.string.zero_or_one_picture), mAlbum.getNbPictures());
			else
				str = String.format(getString(R.string.x_pictures), mAlbum.getNbPictures());
			
			((TextView) findViewById(R.id.txtAlbumNbPictures)).setText(str);
			
			if (mCoverURL != null)
				Picasso.get().load(mCoverURL).into(
						(ImageView) findViewById(R.id.imgAlbumMain));
			
			// Album id 1 never shows the delete button.
			if (mAlbum.getId() == 1)
				findViewById(R.id.btnDeleteAlbum).setVisibility(View.INVISIBLE);
			
			// The only place the adapter is built; RefreshListTask then updates it in place
			// through changeCursor.
			mAdapter = new PicturesAdapter(Pictures.this, cr, mHandler);
			mGrid.setAdapter(mAdapter);
			
			// load list
			new RefreshListTask().execute();
		}
	}
	
	/**
	 * Uploads picture in background
	 */
	private class UploadPictureTask extends AsyncTask<Void, Void, ProfilePicture>
	{
		/**
		 * Shadows the activity's progress view inside this task; it holds the upload dialog.
		 */
		SkProgressDialog mProgress;
		
		@Override
		protected void onPreExecute()
		{
			mProgress = SkProgressDialog.newInstance(getString(R.string.picture_upload_progress), "", null, false);
			showDialog(mProgress, "progress");
		}
		
		@Override
		protected ProfilePicture doInBackground(Void... param)
		{
			// Without a capture uri with a path nothing is uploaded and null is returned.
			if (mImageCaptureUri != null && mImageCaptureUri.getPath() != null)
			{
				try
				{
					// A gallery pick is copied into the capture file so both sources share the
					// resize and upload steps.
					if (mGalleryImageUri != null)
					{
						Util.copyfile(getContentResolver().openInputStream(mGalleryImageUri), mImageCaptureUri.getPath());
						mGalleryImageUri = null;
					}
					
					// resize picture before uploading it
					Util.resize(Pictures.this, mImageCaptureUri,
							getResources().getInteger(R.integer.pictures_max_width_px),
							getResources().getInteger(R.integer.pictures_max_width_px));
					
					// to show the picture in the gallery
					galleryAddPic(mImageCaptureUri);
					
					return App.mHttpCliAPI.addProfilePicture(mAlbum.getId(), mImageCaptureUri.getPath(), false);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(final ProfilePicture profilePicture)
		{
			if (mStopped)
				return;
			
			// The dialog is dismissed and the result handled 1200 ms later, through mHandler.
			mHandler.postDelayed(new Runnable()
			{
				
				@Override
				public void run()
				{
					mProgress.dismiss();
					// Clearing the uri keeps the next service connection from uploading the same
					// file.
					mImageCaptureUri = null;
					
					if (profilePicture != null)
						// reload pictures list without recreating adapter
						new RefreshListTask().execute();
					else
						Toast.makeText(Pictures.this, R.string.server_unavailable, Toast.LENGTH_LONG).show();
					
				}
			}, 1200);
		}
	}
	
	private class DeleteAlbumTask extends AsyncTask<Long, Void, Boolean>
	{
		@Override
		protected void onPreExecute()
		{
			mProgress.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected Boolean doInBackground(Long... param)
		{
			// delete album through api, then locally
			try
			{
				// The local album is deleted only when the API reports success; false or an
				// exception returns false.
				if (App.mHttpCliAPI.deleteAlbum(param[0]))
				{
					Storage.getInstance(Pictures.this.getApplicationContext(), App.mUser.getId()).deleteAlbum(param[0]);
					return true;
				}
			}
			catch (HttpCliException e)
			{
				e.printStackTrace();
			}
			
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
			if (mStopped)
				return;
			
			mProgress.setVisibility(View.INVISIBLE);
			
			// On success the screen closes.
			if (result)
				Pictures.this.finish();
			else
				Toast.makeText(Pictures.this, R.string.server_unavailable, Toast.LENGTH_SHORT).show();
		}
	}
}
