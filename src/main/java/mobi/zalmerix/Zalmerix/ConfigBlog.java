/*
 * Shows and edits a blog's configuration. LoadConfigTask runs on creation, after a picture upload
 * and on return from a web page; it fills the title and description fields and loads avatar and
 * skin thumbnails with Picasso. The picture button offers camera or gallery, and the result feeds
 * UpdatePictureTask, which resizes, uploads and then reloads. Each task shows mProgress while it
 * runs, and skips all UI updates in onPostExecute once mStopped is set.
 */
package mobi.zalmerix.Zalmerix;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;

public class ConfigBlog extends SkLoggedActivity implements View.OnClickListener {

	private EditText mEdtTitle;
	private EditText mEdtDescription;
	private Button mBtnSave;
	private Button mBtnPicture;
	private View mProgress;
	private ImageView mImgAvatar;
	private ImageView mImgSkin;
	/**
	 * Set only for a gallery pick (request 508) and null for a camera shot (507), so
	 * UpdatePictureTask copies a file only when this is non-null.
	 */
	private Uri mGalleryImageUri;

    private static final String STAT_GROUP = "admin_blog";
    private static final String STAT_PAGE_MAIN = "configuration";

    public ConfigBlog()
    {
        super(true, true, STAT_GROUP, STAT_PAGE_MAIN);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config_blog);
		// Pans the window instead of resizing it when the keyboard opens, and keeps the keyboard
		// hidden on entry.
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_PAN | LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		mProgress = findViewById(R.id.prgBlogConfig);

		((TextView)findViewById(R.id.txtMainTitle)).setText(R.string.blog_config);
		Button btnHeaderRight = findViewById(R.id.btnHeaderRight);
		btnHeaderRight.setBackgroundResource(R.drawable.seeblog);
		btnHeaderRight.setOnClickListener(this);
		btnHeaderRight.setVisibility(View.VISIBLE);

		findViewById(R.id.btnHome).setOnClickListener(this);

		findViewById(R.id.btnBlogSkin).setOnClickListener(this);

		mEdtTitle = findViewById(R.id.edtBlogTitle);
		mEdtDescription = findViewById(R.id.edtBlogdescription);
		mImgAvatar = findViewById(R.id.imgBlogPicture);
		mImgAvatar.setOnClickListener(this);
		mImgSkin = findViewById(R.id.imgBlogSkin);
		mImgSkin.setOnClickListener(this);
		mBtnSave = findViewById(R.id.btnBlogConfigSave);
		mBtnSave.setOnClickListener(this);
		
		mBtnPicture = findViewById(R.id.btnBlogPicture);
		mBtnPicture.setOnClickListener(this);
				
		new LoadConfigTask().execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Both RESULT_OK and RESULT_WEBVIEW_CLOSED count as success. Any other result drops
		// mImageCaptureUri and falls through to the superclass.
		if (resultCode == RESULT_OK || resultCode == RESULT_WEBVIEW_CLOSED) {

            // Returning from a web page only refreshes the displayed configuration.
            if (requestCode == REQUEST_WEB_ACTIVITY)
            {
                new LoadConfigTask().execute();
                return;
            }

			// 507 and 508 are the request codes given to launchCamera and launchPhoneGallery in
			// onClick.
			if (requestCode == 507) {
				mGalleryImageUri = null;
				new UpdatePictureTask().execute();
				return;
			} else if (requestCode == 508) {
				// The gallery result carries the picked image's content URI, which
				// UpdatePictureTask opens through the content resolver.
				mGalleryImageUri = data.getData();
				new UpdatePictureTask().execute();
				return;
			}

		} else {
			mImageCaptureUri = null;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBlogConfigSave:
			new SaveConfigTask().execute();
			break;
		case R.id.btnBlogPicture:


			// Index 0 is camera and index 1 is gallery; onItemClick below relies on this order.
			CharSequence[] items = { getString(R.string.camera), getString(R.string.phone_gallery) };

			showDialog(SkListDialog.newInstance(getString(R.string.picture), items,

			new SkListDialog.AlertPositiveListener() {

				public void onItemClick(int index) {
					switch (index) {
					case 0:
						launchCamera(507);
						break;

					case 1:
						launchPhoneGallery(508);
						break;
					}

				}
			}), "change_picture");
			break;
		case R.id.btnHeaderRight:
			startWebActivity(App.mUser.getBlogURL());
			break;
		case R.id.btnHome:
			// RESULT_GO_HOME tells the caller that Home was pressed.
			setResult(RESULT_GO_HOME);
			finish();
			break;
		case R.id.btnBlogSkin:
            startWebActivity(getWebViewURL("blogs_layout_show"));
			break;
		case R.id.imgBlogPicture:
			// The tag holds a full-size image URL set by LoadConfigTask, so a tap before the load
			// finishes shows nothing.
			if (v.getTag() != null)
			{
				showDialog(SkImageDialog.newInstance((String)v.getTag()), "blog_picture");
			}
			break;
        case R.id.imgBlogSkin:
            if (v.getTag() != null)
            {
                showDialog(SkImageDialog.newInstance((String)v.getTag()), "blog_skin");
            }
            break;
		}
	}

	/**
	 * Sends the edited title and description to the server and disables the save button until the
	 * reply arrives, so the request is not sent twice.
	 */
	private class SaveConfigTask extends AsyncTask<Void, Void, Boolean> {

		String mTitle;
		String mDescription;

		@Override
		protected void onPreExecute() {
			mProgress.setVisibility(View.VISIBLE);
			mBtnSave.setEnabled(false);
			// Reads the fields here on the UI thread, because doInBackground must not touch views.
			mTitle = mEdtTitle.getText().toString();
			mDescription = mEdtDescription.getText().toString();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// An HttpCliException becomes false, which onPostExecute shows as a
				// server-unavailable toast.
				return App.mHttpCliAPI.saveBlogConfig(mTitle, mDescription);
			} catch (HttpCliException e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {

			// When stopped, the progress view stays visible and the save button stays disabled.
			if (mStopped)
				return;

			mProgress.setVisibility(View.INVISIBLE);
			mBtnSave.setEnabled(true);

			if (result) {
				// Keeps the cached user's blog title in step with the saved one.
				App.mUser.setBlogTitle(mEdtTitle.getText().toString());
				Toast.makeText(ConfigBlog.this, R.string.blog_config_updated, Toast.LENGTH_SHORT).show();
			} else {
                Toast.makeText(ConfigBlog.this, R.string.server_unavailable, Toast.LENGTH_LONG).show();
            }
		}

	}

	private class UpdatePictureTask extends AsyncTask<Void, Void, Boolean> {
	
		@Override
		protected void onPreExecute() {
			mProgress.setVisibility(View.VISIBLE);
			mBtnPicture.setEnabled(false);
		}
		
		@Override
		protected Boolean doInBackground(Void... arg0) {
			try {
				//copy galery photo to mImageCaptureUri
				if (mGalleryImageUri != null)
				{
					InputStream inputGalleryStream = null;
			    	inputGalleryStream = getContentResolver().openInputStream(mGalleryImageUri);
			    	// Writes the gallery image to the file at mImageCaptureUri, so the resize and
			    	// upload steps below handle both sources the same way.
			    	Util.copyfile(inputGalleryStream,mImageCaptureUri.getPath());	
				}
				
		    	// Both limits use pictures_max_width_px, so the image is bounded by the same value
		    	// in width and in height.
		    	Util.resize(ConfigBlog.this, mImageCaptureUri, getResources().getInteger(R.integer.pictures_max_width_px), getResources().getInteger(R.integer.pictures_max_width_px));		    	
		    	galleryAddPic(mImageCaptureUri);
				
				return App.mHttpCliAPI.updateBlogPicture(mImageCaptureUri.getPath());
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			
			if (mStopped)
				return;
			
			mProgress.setVisibility(View.INVISIBLE);
			mBtnPicture.setEnabled(true);
			
			if (result) {
				// Reloads the configuration so the new avatar is shown.
				new LoadConfigTask().execute();
			} else {
				Toast.makeText(ConfigBlog.this, R.string.server_unavailable, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Fetches the blog configuration as JSON and fills the form, the avatar and the skin preview.
	 * It closes the activity when nothing comes back.
	 */
	private class LoadConfigTask extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected void onPreExecute() {
			mProgress.setVisibility(View.VISIBLE);			
		}
		
		@Override
		protected JSONObject doInBackground(Void... arg0) {
			try {
				return App.mHttpCliAPI.getBlogConfig();
			} catch (HttpCliException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			
			if (mStopped)
				return;
			
			mProgress.setVisibility(View.INVISIBLE);
			// A null result (a failed request) or no logged-in user shows a toast and finishes the
			// activity.
			if (result != null && App.mUser != null) {
				//load config
				try {

					// Clearing and then appending leaves the cursor after the loaded text.
					mEdtTitle.setText("");
					mEdtTitle.append(result.getString("title"));
					mEdtDescription.setText("");
					mEdtDescription.append(result.getString("description"));

                    //load avatar
					App.mUser.setBlogAvatarURL(result.getString("avatar_url"));

					// An empty avatar_url or the literal "false" means there is no avatar, so only
					// the avatar spinner is hidden.
					if (result.getString("avatar_url").length() > 0 && !result.getString("avatar_url").equals("false"))
					{
						Util.log("avatar_url", result.getString("avatar_url"));
						mImgAvatar.setTag("avatar_big_url");

						final View prgAvatar = findViewById(R.id.prgAvatar);
						prgAvatar.setVisibility(View.VISIBLE);
						Picasso.get().load(result.getString("avatar_url")).into(mImgAvatar, new Callback() {

							@Override
							public void onSuccess() {
								prgAvatar.setVisibility(View.INVISIBLE);
							}

							@Override
							public void onError(Exception e) {
								prgAvatar.setVisibility(View.INVISIBLE);
							}
						});

						// This full-size URL is what a tap on the avatar opens in SkImageDialog.
						mImgAvatar.setTag(result.getString("avatar_big_url"));
					}
					else
						findViewById(R.id.prgAvatar).setVisibility(View.INVISIBLE);
						
					
                    // Load Skin
					final View prgSkin = findViewById(R.id.prgSkin);
					// The web-view URL is a format string with one integer placeholder; for
					// example, id_skin 12 is put into that slot to form the thumbnail URL.
					String skinURL = String.format(getWebViewURL("blog_skin_thumb"),result.getInt("id_skin"));
					mImgSkin.setTag(skinURL);
					prgSkin.setVisibility(View.VISIBLE);
					Picasso.get().load(skinURL).into(mImgSkin, new Callback() {

						@Override
						public void onSuccess() {
							prgSkin.setVisibility(View.INVISIBLE);
						}

						@Override
						public void onError(Exception e) {
							prgSkin.setVisibility(View.INVISIBLE);
						}
					});

                    String skinBigURL = String.format(getWebViewURL("blog_skin_thumb"),result.getInt("id_skin"));
                    mImgSkin.setTag(skinBigURL);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else {
				Toast.makeText(ConfigBlog.this, R.string.server_unavailable, Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}
}
