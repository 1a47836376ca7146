/*
 * Builds the profile page of the home pager and keeps it up to date: the user's name, avatar and
 * mood, and a help overlay shown or hidden by a stored preference. All of the page's buttons send
 * their clicks to one onClick, which opens web pages or screens, or starts the camera. Request
 * code 504 (albums, config) and 507 (camera) lead back into onActivityResult, which refreshes the
 * avatar or starts an upload. The mood comes from LoadMoodTask, started on every resume, which
 * writes mMood and calls onMoodLoaded. The upload task reads the mImageCaptureUri that the camera
 * click stored, and on success opens the album it used.
 */
package mobi.zalmerix.Zalmerix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeProfileFragment extends SkFragment implements View.OnClickListener {

	/**
	 * Set when the camera is launched in onClick and read by UploadPictureTask; set to null on a
	 * cancelled capture and after a handled upload result.
	 */
	private Uri mImageCaptureUri;
	/**
	 * Taken from getActivity() in onCreateView; every later use assumes the host is a Home.
	 */
	private Home mActivity;
	private View mProfileView;
	/**
	 * The mood frame, which also opens the mood editor when tapped; onMoodLoaded writes into its
	 * txtMood and prgMood children.
	 */
	private FrameLayout mMoodView;
	/**
	 * Null until the first load finishes; after that it holds the server text or the loading-error
	 * string, and it is passed to the mood editor as the "mood" extra.
	 */
	private String mMood;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Without a logged-in user the page can't be built, so the app is restarted and no view is
		// returned.
		if (App.mUser == null) {
			restartApp();
			return null;
		}

		mActivity = (Home) getActivity();

		mProfileView = inflater.inflate(R.layout.home_profile, container, false);
		final ImageView imgStar = mProfileView.findViewById(R.id.backgroundStar);
		if (imgStar != null) {
			imgStar.getLayoutParams().width = ((Home)getActivity()).getStarWidth();
			imgStar.getLayoutParams().height = ((Home)getActivity()).getStarHeight();
		}

		// The overlay is either still an uninflated ViewStub or already inflated; in both cases
		// the "didac_profile_shown" preference decides, so it appears until the user has dismissed
		// it once.
		if (mProfileView.findViewById(R.id.didacProfileViewStub) != null || mProfileView.findViewById(R.id.didacProfile) != null) {
			if (App.mPrefs.getBoolean("didac_profile_shown", false))
				hideDidacProfile();
			else 
				showDidacProfile();
			
			// This button reopens the overlay at any time without changing the preference.
			mProfileView.findViewById(R.id.btnDidacProfile).setOnClickListener(this);
		}

		// Marks this page as position 2 in the pager dots.
		mActivity.setDotsPosition((ViewGroup) mProfileView.findViewById(R.id.llPagerPosition), 2);

		((TextView) mProfileView.findViewById(R.id.txtMainTitle)).setText(R.string.title_my_profile);
		mProfileView.findViewById(R.id.btnPlus).setOnClickListener(this);

		ViewGroup homeBtnContainer = mProfileView.findViewById(R.id.homeBtnContainer);

		// A user without a profile gets only a centred create button, because the container's
		// default children are removed first.
		if (!App.mUser.hasProfile()) {
			homeBtnContainer.removeAllViews();
			Button btnCreateProfile = (Button) inflater.inflate(R.layout.btn_create, null);
			btnCreateProfile.setId(R.id.btn_create_profile);
			btnCreateProfile.setText(R.string.create_profile);
			btnCreateProfile.setOnClickListener(this);
			homeBtnContainer.addView(btnCreateProfile, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		} else {
			// With a profile, every child of the container sends its clicks here; ids that onClick
			// doesn't list go on to the activity.
			for (int i = 0; i < homeBtnContainer.getChildCount(); ++i) {
				View backgroundView = homeBtnContainer.getChildAt(i);
				backgroundView.setOnClickListener(this);
			}
			mProfileView.findViewById(R.id.btnRight).setOnClickListener(this);
			mProfileView.findViewById(R.id.btnLeft).setOnClickListener(this);
		}

		((TextView) mProfileView.findViewById(R.id.txtPseudoHome)).setText(App.mUser.getUsername());

		// Called here and again in onResume, so the avatar is current after returning from albums
		// or config.
		displayProfileAvatar();

		mProfileView.findViewById(R.id.imgAvatarHome).setTag("profile");
		mProfileView.findViewById(R.id.imgAvatarHome).setOnClickListener(this);

		((SkActivity)getActivity()).setWidthToDeviceWidth(mProfileView.findViewById(R.id.llMoodBox));
		((SkActivity)getActivity()).setWidthToDeviceWidth(mProfileView.findViewById(R.id.flCircleBackground), true);

		final FrameLayout frameEditMood = mProfileView.findViewById(R.id.frlEditMood);
		frameEditMood.setTag("profile");
		frameEditMood.setOnClickListener(this);
		mMoodView = frameEditMood;
		// mMood outlives the view, so when the view is rebuilt this fills the box at once; on the
		// first creation it is still null and nothing changes.
		onMoodLoaded();

		mActivity.setHeaderViews(mProfileView);

		return mProfileView;
	}

	@Override
	public View getLayout() {
		return mProfileView;
	}


	@Override
	public void onResume() {
		super.onResume();
		// A new mood load starts on every resume and is added to mTasks, which the base class
		// holds.
		mTasks.add(new LoadMoodTask(mActivity, this).execute());
		displayProfileAvatar();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btnProfileView:
			mActivity.startWebActivity(App.mUser.getProfileURL());
			break;

		case R.id.btnProfileStats:
			mActivity.startWebActivity(mActivity.getWebViewURL("profiles_stats_show"));
			break;

		case R.id.btnProfileAlbums:
			startActivityForResult(new Intent(mActivity, Albums.class), 504);
			break;

		case R.id.btnProfileConfig:
			startActivityForResult(new Intent(mActivity, ConfigProfile.class), 504);
			break;

		case R.id.btnProfileSearch:
			mActivity.startWebActivity(mActivity.getWebViewURL("profiles_search_show"));
			break;

		case R.id.btnProfileAddPicture:
			// The returned Uri is kept so that the upload started by result 507 can find the
			// captured file.
			mImageCaptureUri = mActivity.launchCamera(507, this);
			break;

		case R.id.frlEditMood:
			Intent intentMood = new Intent(mActivity, Mood.class);
			intentMood.putExtra("mood", mMood);
			startActivity(intentMood);
			break;

		case R.id.btn_create_profile:
			mActivity.startWebActivity(mActivity.getWebViewURL("profiles_create_show"));
			break;

		case R.id.btnDidacProfile:
			showDidacProfile();
			break;

		// Tapping the overlay hides it and saves the preference, so pages built later start with
		// it hidden.
		case R.id.didacProfile:
			hideDidacProfile();
			App.mPrefs.set("didac_profile_shown", true);
			break;

		default:
			mActivity.onClick(v);
			break;
		}
	}

	/**
	 * Both the mood text and the view must exist; otherwise nothing happens and the spinner stays
	 * until a later call.
	 */
	private void onMoodLoaded() {
		if (mMood != null && mMoodView != null) {
			((TextView)mMoodView.findViewById(R.id.txtMood)).setText(mMood);
			((ProgressBar) mMoodView.findViewById(R.id.prgMood)).setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Static, so it holds only the activity and fragment references passed in. Off the main thread
	 * it returns the "message" field of getMood's JSON. On an HttpCliException or JSONException it
	 * returns the loading-error string instead, so the box still leaves its spinner state.
	 */
	private static class LoadMoodTask extends AsyncTask<Void, Integer, String> {
		private SkActivity mActivity;
		private HomeProfileFragment mFragment;

		public LoadMoodTask(SkActivity activity, HomeProfileFragment fragment) {
			mActivity = activity;
			mFragment = fragment;
		}

		@Override
		protected String doInBackground(Void... params) {

			try {
				JSONObject json = App.mHttpCliAPI.getMood();
				return json.getString("message");
			} catch (HttpCliException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return mActivity.getString(R.string.loading_error);
		}

		@Override
		protected void onPostExecute(String result) {
			// If the fragment is detached or the activity is stopped, the result is dropped and
			// mMood keeps its old value.
			if (mActivity != null && !mFragment.isDetached() && !mActivity.mStopped) {
				mFragment.mMood = result;
				mFragment.onMoodLoaded();
			}
		}
	}

	/**
	 * The first call inflates the stub, which puts the didacProfile view in its place, then sizes
	 * it, sets the asset font on six labels and makes the overlay dismissible by a tap. Later
	 * calls find no stub and only make it visible again.
	 */
	private void showDidacProfile() {
		if (mProfileView != null) {
			if (mProfileView.findViewById(R.id.didacProfileViewStub) != null) {
				((ViewStub) mProfileView.findViewById(R.id.didacProfileViewStub)).setVisibility(View.VISIBLE);
				((SkActivity)getActivity()).setWidthToDeviceWidth(mProfileView.findViewById(R.id.didacProfileContainer));

				final Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/mvboli.ttf");
				((TextView) mProfileView.findViewById(R.id.txtDidacAlertes)).setTypeface(font);
				((TextView) mProfileView.findViewById(R.id.txtDidacMenu)).setTypeface(font);
				((TextView) mProfileView.findViewById(R.id.txtDidacAmis)).setTypeface(font);
				((TextView) mProfileView.findViewById(R.id.txtDidacMessages)).setTypeface(font);
				((TextView) mProfileView.findViewById(R.id.txtDidacProfilGauche)).setTypeface(font);
				((TextView) mProfileView.findViewById(R.id.txtDidacProfilDroite)).setTypeface(font);

				mProfileView.findViewById(R.id.didacProfile).setOnClickListener(this);
			} else if (mProfileView.findViewById(R.id.didacProfile) != null) {
				mProfileView.findViewById(R.id.didacProfile).setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Acts only when the overlay exists and is visible; INVISIBLE keeps the space it takes in the
	 * layout.
	 */
	private void hideDidacProfile() {
		if (mProfileView != null && mProfileView.findViewById(R.id.didacProfile) != null && mProfileView.findViewById(R.id.didacProfile).getVisibility() == View.VISIBLE) {
			mProfileView.findViewById(R.id.didacProfile).setVisibility(View.INVISIBLE);
		}
	}

	private void displayProfileAvatar() {
		if (mProfileView == null)
			return;

		final View prgAvatar = mProfileView.findViewById(R.id.prgAvatarHome);
		final ImageView imgAvatar = mProfileView.findViewById(R.id.imgAvatarHome);

		// Both a null URL and the literal text "false" mean there is no avatar, and both the image
		// and its spinner are hidden.
		if (App.mUser.getProfileAvatarURL() == null || App.mUser.getProfileAvatarURL().equals("false")) {
			prgAvatar.setVisibility(View.INVISIBLE);
			imgAvatar.setVisibility(View.INVISIBLE);
		} else {
			prgAvatar.setVisibility(View.VISIBLE);
			imgAvatar.setVisibility(View.VISIBLE);
			// The image view stays visible whether the load succeeds or fails; both callbacks only
			// hide the spinner.
			Picasso.get().load(App.mUser.getProfileAvatarURL()).into(imgAvatar, new Callback() {

				@Override
				public void onSuccess() {
					prgAvatar.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onError(Exception e) {
					prgAvatar.setVisibility(View.INVISIBLE);
				}
				
			});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		// 504 comes back from albums or config, either of which may change the avatar.
		case 504:
			if (mProfileView != null)
				displayProfileAvatar();
			break;
			
		case 507:
			
			// A cancelled capture clears the Uri, so the task below uploads nothing and returns
			// null; that still dismisses its dialog and, if the page is shown, shows the
			// server-unavailable toast.
			if (resultCode == Activity.RESULT_CANCELED)
				mImageCaptureUri = null;

			new UploadPictureTask().execute();

			break;

		default:
			mActivity.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	/**
	 * Inner class, so it reads and writes the fragment's mImageCaptureUri and mActivity. It shows
	 * a progress dialog, then in the background resizes the captured image, adds it to the
	 * gallery, syncs albums, finds or creates the mobile album and uploads. Any exception in those
	 * steps leaves the result null.
	 */
	private class UploadPictureTask extends AsyncTask<Void, Void, ProfilePicture> {

		@SuppressWarnings("deprecation")
		private SkProgressDialog mProgressDialog;
		private long mAlbumId;

		@SuppressWarnings("deprecation")
		@Override
		protected void onPreExecute() {
			
			mProgressDialog = SkProgressDialog.newInstance(getString(R.string.picture_upload_progress), "", null, false);
			mActivity.showDialog(mProgressDialog, "progress");
		}

		@Override
		protected ProfilePicture doInBackground(Void... params) {

			ProfilePicture picture = null;

			if (mImageCaptureUri != null && mImageCaptureUri.getPath() != null) {
				try {
					// The same max-width resource limits both the width and the height.
					Util.resize(mActivity, mImageCaptureUri, getResources().getInteger(R.integer.pictures_max_width_px), getResources().getInteger(R.integer.pictures_max_width_px));
					mActivity.galleryAddPic(mImageCaptureUri);
					Albums.syncAlbums(mActivity);
					Storage storage = Storage.getInstance(mActivity, App.mUser.getId());
					mAlbumId = storage.getMobileAlbumId();
					// -1 means no mobile album is stored yet; one is created on the server and
					// saved locally so that later uploads find its id.
					if (mAlbumId == -1) {
						try {
							mAlbumId = App.mHttpCliAPI.addAlbum("Mon album mobile");
							storage.insertAlbum(new ProfileAlbum(mAlbumId, "Mon album mobile", 0, 0));
						} catch (JSONException e) {
							e.printStackTrace();
							// If album creation fails with a JSONException, the upload goes on
							// with album id 1.
							mAlbumId = 1;
						}
					}
					// The album id stays in mAlbumId so that onPostExecute can open that album.
					picture = App.mHttpCliAPI.addProfilePicture(mAlbumId, mImageCaptureUri.getPath(), false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return picture;
		}

		@Override
		protected void onPostExecute(ProfilePicture result) {
			// The dialog goes in any case; the result is dropped once the activity is stopped or
			// the fragment is detached.
			if (mProgressDialog.isAdded())
				mProgressDialog.dismissAllowingStateLoss();
			if (mActivity != null && !mActivity.mStopped && !isDetached()) {
				
				mImageCaptureUri = null;

				// On success, Pictures opens for the album with request code 802; onActivityResult
				// has no case for it, so its result goes to the activity.
				if (result != null) {
					Intent intent = new Intent(mActivity, Pictures.class);
					intent.putExtra("id", mAlbumId);
					startActivityForResult(intent, 802);
				} else {
					Toast.makeText(mActivity, R.string.server_unavailable, Toast.LENGTH_LONG).show();
				}
			}
		}

	}
}
