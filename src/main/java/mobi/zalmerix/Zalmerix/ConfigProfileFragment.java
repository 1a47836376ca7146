/*
 * Lets a logged-in user edit their profile. When the view is created, it loads the description,
 * gender, birth date and avatar in one task and the background image in another, both from
 * App.mHttpCliAPI. The Save button sends the description, gender and birth date back. An avatar
 * change goes from camera or gallery to a crop through the host SkLoggedActivity and then to
 * UpdatePictureTask; a background change skips the crop and goes to UpdateBackgroundTask, which
 * resizes the file first. Both flows share mImageCaptureUri, which holds the target file from
 * launching a picker until its result is handled and is cleared once an upload finishes.
 */
package mobi.zalmerix.Zalmerix;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigProfileFragment extends Fragment implements View.OnClickListener {
	/**
	 * Request codes for the background flow; the avatar flow uses the bare codes 507, 508 and 504
	 * and SkLoggedActivity.REQUEST_CROP instead.
	 */
	public static final int REQUEST_PHONE_CAMERA_FOR_BACKGROUND = 500;
	public static final int REQUEST_PHONE_GALLERY_FOR_BACKGROUND = 600;
	public static final int DIALOG_CHANGE_PICTURE = 1;
	public static final int DIALOG_CHANGE_BACKGROUND = 2;
	/**
	 * Request code for the storage permission prompt; onRequestPermissionsResult matches on it to
	 * reopen the gallery.
	 */
	private static final int PERMISSION_REQUEST_READ_EXTERNAL_STORAGE = 1325;
	/**
	 * Gallery request code kept while the permission prompt is open, so the grant can reopen the
	 * avatar or background flow that asked.
	 */
	private int mGalleryRequest;
	private TextView mTxtGender, mTxtBirthdate;
	private EditText mEdtPresentation;
	private Button mBtnPicture, mBtnSave;
	private View mProgress;
	private Uri mImageCaptureUri;
	private ImageView mImgAvatar, mImgBackground;
	private View mPrgAvatar, mPrgBackground;
	/**
	 * Holds one of the keys of mTypesGender (0, 1 or 2), set either from the loaded profile or
	 * from the gender dialog.
	 */
	private int mGender;
	/**
	 * Date as "YYYY-MM-DD", for example "1990-03-07", as loaded from the profile or set by the
	 * date picker; it is sent unchanged on save.
	 */
	private String mBirthDate;
	/**
	 * Maps the gender codes used by the server to string resources; its keys are the only values
	 * the dialog can assign to mGender.
	 */
	private static final HashMap<Integer, Integer> mTypesGender = new HashMap<Integer, Integer>();

	static {
		mTypesGender.put(0, R.string.gender_undefined);
		mTypesGender.put(1, R.string.gender_man);
		mTypesGender.put(2, R.string.gender_woman);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.config_profile_fragment, container, false);

		mProgress = v.findViewById(R.id.prg);
		
		mEdtPresentation = v.findViewById(R.id.edtProfileDescription);
		mBtnPicture = v.findViewById(R.id.btnProfilePicture);
		mBtnPicture.setOnClickListener(this);
		mBtnSave = v.findViewById(R.id.btnProfileConfigSave);
		v.findViewById(R.id.btnBackground).setOnClickListener(this);
		mImgAvatar = v.findViewById(R.id.imgProfilePicture);
		mImgAvatar.setOnClickListener(this);
		mPrgAvatar = v.findViewById(R.id.prgAvatar);

		mImgBackground = v.findViewById(R.id.imgBackground);
		mPrgBackground = v.findViewById(R.id.prgBackground);

		mBtnSave.setOnClickListener(this);
		mTxtGender = v.findViewById(R.id.txtGender);
		mTxtGender.setOnClickListener(this);
		mTxtBirthdate = v.findViewById(R.id.txtBirthdate);
		mTxtBirthdate.setOnClickListener(this);

		// The two loads run independently; LoadBackgroundTask shows only mPrgBackground, not the
		// page-wide mProgress.
		new LoadConfigTask().execute();
		new LoadBackgroundTask().execute();
		
		return v;
	}
	
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btnBackground:
			showChangeBackgroundDialog();
			break;
		case R.id.btnProfilePicture:
			showChangePictureDialog();
			break;
		case R.id.btnProfileConfigSave:
			new SaveConfigTask().execute();
			break;
		case R.id.txtGender:
			showGenderDialog();
			break;
		case R.id.txtBirthdate:
			// The picker opens only once a full 10-character YYYY-MM-DD date has been loaded,
			// because the picker is seeded with mBirthDate.
			if (mBirthDate == null || mBirthDate.length() != 10)
				break;
			SkDatePickerDialog dialog = SkDatePickerDialog.newInstance(getString(R.string.birthdate),
					mBirthDate,
					new DatePickerDialog.OnDateSetListener() {
						public void onDateSet(DatePicker view, int year, int month, int day) {
							// DatePicker months start at zero, so 1990, 2, 7 gives "1990-03-07",
							// which setBirthDate then shows as 07/03/1990.
							mBirthDate = String.format("%04d-%02d-%02d", year, month + 1, day);
							setBirthDate();
						}
					});
			((SkLoggedActivity) getActivity()).showDialog(dialog, "birth_date");
			break;
		case R.id.imgProfilePicture:
			// The tag holds the full-size picture URL set by LoadConfigTask or UpdatePictureTask;
			// without it there is nothing to open.
			if (v.getTag() != null) {
				SkImageDialog ipd = SkImageDialog.newInstance((String) v.getTag());
				((SkLoggedActivity) getActivity()).showDialog(ipd, "avatar");
			}
			break;
		// This listener is attached only by LoadBackgroundTask, right after it stores the picture
		// URL in the tag.
		case R.id.imgBackground:
			SkImageDialog ipd = SkImageDialog.newInstance((String) v.getTag());
			((SkLoggedActivity) getActivity()).showDialog(ipd, "background");
			break;
		}
	}

	private void showChangePictureDialog() {
		CharSequence[] items = {getString(R.string.camera), getString(R.string.phone_gallery), getString(R.string.profile_albums)};
		SkListDialog dialog = SkListDialog.newInstance(getString(R.string.picture), items, new SkListDialog.AlertPositiveListener() {
			public void onItemClick(int which) {
				switch (which) {
				case 0:
					// launchCamera returns the URI the photo is written to; it is kept so the 507
					// result can crop that file.
					mImageCaptureUri = ((SkLoggedActivity) getActivity()).launchCamera(507, ConfigProfileFragment.this);
					break;
				case 1:
					launchPhoneGallery(508);
					break;
				case 2:
					// Returning from Albums with 504 only reloads the profile so that any change
					// shows up.
					startActivityForResult(new Intent(getActivity(), Albums.class), 504);
					break;
				}
			}
		});
		((SkLoggedActivity) getActivity()).showDialog(dialog, "change_picture"); 
	}
	
	private void showChangeBackgroundDialog() {
		CharSequence[] items = {getString(R.string.camera), getString(R.string.phone_gallery)};
		SkListDialog dialog = SkListDialog.newInstance(getString(R.string.picture), items, new SkListDialog.AlertPositiveListener() {
			public void onItemClick(int which) {
				switch (which) {
				case 0:
					// The returned URI is kept so the result for this code can upload the photo
					// directly.
					mImageCaptureUri = ((SkLoggedActivity) getActivity()).launchCamera(REQUEST_PHONE_CAMERA_FOR_BACKGROUND, ConfigProfileFragment.this);
					break;
				case 1:
					launchPhoneGallery(REQUEST_PHONE_GALLERY_FOR_BACKGROUND);
					break;
				}
			}
		});
		((SkLoggedActivity) getActivity()).showDialog(dialog, "change_bg"); 
	}
    
    protected void launchPhoneGallery(int result) {
    	// Without read permission, the request code is stored and a prompt is shown;
    	// onRequestPermissionsResult calls back here once the permission is granted.
    	if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
    		// A new target file is made before the picker opens, so the background result has a
    		// path to copy into.
    		setPictureFilename();
    		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
    		intent.setType("image/*");
    		startActivityForResult(intent, result);
    	} else {
    		mGalleryRequest = result;
    		requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_READ_EXTERNAL_STORAGE);
    	}
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	// A denied or cancelled prompt (an empty grantResults) does nothing, so the picker simply
    	// does not open.
    	if (requestCode == PERMISSION_REQUEST_READ_EXTERNAL_STORAGE && grantResults.length > 0) {
    		if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    			// After a grant, the gallery reopens with the code of the flow that asked.
    			launchPhoneGallery(mGalleryRequest);
    		}
    	}
    }
	
	/**
	 * Points mImageCaptureUri at a new file from the host activity; both gallery flows copy the
	 * picked image there because the uploads take a file path.
	 */
	protected void setPictureFilename() {
		mImageCaptureUri = ((SkLoggedActivity) getActivity()).newPictureUri();
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Util.log("ConfigProfileFragment", String.format("onActivityResult %d %d", requestCode, resultCode));
    	// 504 is checked before the result code, so returning from Albums reloads the profile even
    	// when it was cancelled.
    	if (requestCode == 504) {
    		new LoadConfigTask().execute();
    		return;
    	} else if (resultCode != Activity.RESULT_OK && resultCode != 105) {
			mImageCaptureUri = null;
			super.onActivityResult(requestCode, resultCode, data);
			return;
		} else if (requestCode == REQUEST_PHONE_CAMERA_FOR_BACKGROUND) {
    		new UpdateBackgroundTask().execute();
    		return;
    	} else if (requestCode == REQUEST_PHONE_GALLERY_FOR_BACKGROUND) {
    		// The picked content is copied into the file prepared by launchPhoneGallery; if that
    		// URI is gone, the result is ignored.
    		if (mImageCaptureUri != null) {
				try {
					Util.copyfile(getActivity().getContentResolver().openInputStream(data.getData()), mImageCaptureUri.getPath());
					new UpdateBackgroundTask().execute();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
    		}
    		return;
    	}
    	
    	switch(requestCode) {
		// Avatar from the camera: the photo at mImageCaptureUri is cropped with
		// pictures_max_width_px as both width and height, and the crop result is handled under
		// REQUEST_CROP below.
		case 507:
			((SkLoggedActivity) getActivity()).launchCrop(mImageCaptureUri,
					getResources().getInteger(R.integer.pictures_max_width_px),
					getResources().getInteger(R.integer.pictures_max_width_px), this);
			break;
		case SkLoggedActivity.REQUEST_CROP:
			// The cropped file is uploaded only while a target file is still pending.
			if (mImageCaptureUri != null) {
				new UpdatePictureTask().execute((Void[]) null);
			}
			break;
		case 508:
			try {
				// Avatar from the gallery: a new target file is made here, the picked image is
				// copied into it, and it is cropped the same way as a camera photo.
				setPictureFilename();
				Util.copyfile(getActivity().getContentResolver().openInputStream(data.getData()), mImageCaptureUri.getPath());
				((SkLoggedActivity) getActivity()).launchCrop(mImageCaptureUri,
						getResources().getInteger(R.integer.pictures_max_width_px),
						getResources().getInteger(R.integer.pictures_max_width_px), this);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
    }

	private void showGenderDialog() {
		// Keys and values are read in two separate loops; they stay paired by index because both
		// views of one HashMap iterate in the same order, so item "which" maps back to
		// genders[which].
		final int[] genders = new int[mTypesGender.size()];
		int i = 0;
		for (int index : mTypesGender.keySet()) {
			genders[i] = index;
			i++;
		}
		
		i = 0;
		final CharSequence[] typesGenderDesc = new CharSequence[mTypesGender.size()];
		for (int strId : mTypesGender.values()) {
			typesGenderDesc[i] = getString(strId);
			i++;
		}
		
        SkListDialog dialog = SkListDialog.newInstance(getString(R.string.i_am), typesGenderDesc,
        		new SkListDialog.AlertPositiveListener() {
        			public void onItemClick(int which) {
        				mGender = genders[which];
        				mTxtGender.setText(typesGenderDesc[which]);
        			}
        		});
        ((SkLoggedActivity) getActivity()).showDialog(dialog, "gender");
	}
	
	private void setBirthDate() {
		// Turns "1990-03-07" into "07/03/1990"; a string of any other shape leaves the label
		// unchanged.
		String[] YYYYMMDD = mBirthDate.split("-");
		if (YYYYMMDD.length == 3) {
			mTxtBirthdate.setText(String.format("%s/%s/%s", YYYYMMDD[2], YYYYMMDD[1], YYYYMMDD[0]));
		}
	}
	
	/* Ispis profilne slike 
	 * @param URL Image URL */
	private void displayAvatar(String URL) {
		// An empty URL or the literal "false" means there is no avatar, so no spinner is shown and
		// nothing is loaded.
		if (URL.length() > 0 && !URL.equals("false")) {
			mPrgAvatar.setVisibility(View.VISIBLE);
			// The avatar spinner is hidden whether the thumbnail loads or fails.
			Picasso.get().load(URL).into(mImgAvatar, new Callback() {

				@Override
				public void onSuccess() {
					mPrgAvatar.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onError(Exception e) {
					mPrgAvatar.setVisibility(View.INVISIBLE);
				}
			});
		}
	}

	/** Delavano nalaganje podatkov profila */
	private class LoadConfigTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Filled on the background thread and read only in onPostExecute, after a successful
		 * fetch.
		 */
		private JSONObject mJProfile;
		
		protected void onPreExecute() {
			mProgress.setVisibility(View.VISIBLE);
		}
		
		protected Boolean doInBackground(Void... param) {
			try {
				mJProfile = App.mHttpCliAPI.getProfile();
			} catch (HttpCliException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		protected void onPostExecute(Boolean result) {
			// Returns early when the fragment has no activity or the activity's mStopped flag is
			// set, so views are not touched after leaving.
			if (getActivity() == null || ((SkLoggedActivity) getActivity()).mStopped)
				return;
			mProgress.setVisibility(View.INVISIBLE);
			
			if (result) {
				try {
					mEdtPresentation.setText("");
					mEdtPresentation.append(mJProfile.getString("description"));
					mBirthDate = mJProfile.getString("birth_date");
					setBirthDate();
					// A gender code outside mTypesGender keeps the previous mGender and label.
					if (mTypesGender.containsKey(mJProfile.getInt("gender"))) {
						mGender = mJProfile.getInt("gender");
						mTxtGender.setText(getString(mTypesGender.get(mJProfile.getInt("gender"))));
					}
					// The tag gets the full picture for the viewer, while only the thumbnail is
					// drawn.
					if (mJProfile.has("avatar")) {
						mImgAvatar.setTag(mJProfile.getJSONObject("avatar").getString("picture_url"));
						displayAvatar(mJProfile.getJSONObject("avatar").getString("thumb_url"));
					} else
						mPrgAvatar.setVisibility(View.INVISIBLE);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// A failed load closes the whole activity after the toast.
				Toast.makeText(getActivity(), R.string.server_unavailable, Toast.LENGTH_LONG).show();
				getActivity().finish();
			}
		}
	}
	
	/** Delavec, ki nalaga ozadje profila */
	private class LoadBackgroundTask extends AsyncTask <Void, Void, Boolean> {
		private JSONObject mJBackgroundInfo;
		
		protected Boolean doInBackground(Void... params) {
			try {
				mJBackgroundInfo = App.mHttpCliAPI.getProfileBackground();
				return true;
			} catch (HttpCliException e) {
				e.printStackTrace();
			}
			return false;
		}

		protected void onPostExecute(Boolean result) {
			if (getActivity() == null || ((SkLoggedActivity) getActivity()).mStopped)
				return;
			if (result) {
				try {
					mImgBackground.setTag(mJBackgroundInfo.getString("picture_url"));
					mImgBackground.setOnClickListener(ConfigProfileFragment.this);
					// An empty thumb_url skips the image load, but the tap listener above is still
					// attached.
					if (!TextUtils.isEmpty(mJBackgroundInfo.getString("thumb_url"))) {
						mPrgBackground.setVisibility(View.VISIBLE);
						Picasso.get()
								.load(mJBackgroundInfo.getString("thumb_url"))
								.into(mImgBackground, new Callback() {

									@Override
									public void onSuccess() {
										mPrgBackground.setVisibility(View.INVISIBLE);
									}

									@Override
									public void onError(Exception e) {
										mPrgBackground.setVisibility(View.INVISIBLE);
									}
								});
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/** Delavec, ki shranjuje podatke o profilu */
	private class SaveConfigTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * The text is taken on the UI thread in onPreExecute so that doInBackground does not read
		 * the view.
		 */
		private String mPresentation;

		protected void onPreExecute() {
			mProgress.setVisibility(View.VISIBLE);
			// Save stays disabled until the result arrives, so saves cannot overlap.
			mBtnSave.setEnabled(false);
			
			mPresentation = mEdtPresentation.getText().toString();
		}
		
		protected Boolean doInBackground(Void... param) {
			try {
				// Gender and birth date are read from the fragment fields at send time, including
				// any unsaved dialog choices.
				return App.mHttpCliAPI.saveProfile(mPresentation, mGender, mBirthDate);
			} catch (HttpCliException e) {
				e.printStackTrace();
				return false;
			}
		}

		protected void onPostExecute(Boolean result) {
			if (getActivity() == null || ((SkLoggedActivity) getActivity()).mStopped)
				return;
			mProgress.setVisibility(View.INVISIBLE);
			mBtnSave.setEnabled(true);
			if (result)
				Toast.makeText(getActivity(), R.string.profile_config_updated, Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(getActivity(), R.string.server_unavailable, Toast.LENGTH_LONG).show();
		}
	}
	
	/** Delavec, ki pošilja sliko profila na Zalmerix */
	private class UpdatePictureTask extends AsyncTask<Void, Void, ProfilePicture> {
		protected void onPreExecute() {
			mProgress.setVisibility(View.VISIBLE);
			mBtnPicture.setEnabled(false);
		}

		protected ProfilePicture doInBackground(Void... params) {
			ProfilePicture profilePicture = null;
			try {
				// After a successful upload, the session call runs with the device uid.
				profilePicture = App.mHttpCliAPI.addProfileMainPicture(mImageCaptureUri.getPath());
				if (profilePicture != null) {
					App.mHttpCliAPI.session(Util.getDeviceUid(getActivity()), true);
				}
			} catch (HttpCliException e) {
				e.printStackTrace();
			}
			return profilePicture;			
		}
		
		protected void onPostExecute(ProfilePicture result) {
			if (getActivity() == null || ((SkLoggedActivity) getActivity()).mStopped)
				return;
			// The pending file is released whether or not the upload succeeded.
			mImageCaptureUri = null;
			mProgress.setVisibility(View.INVISIBLE);
			mBtnPicture.setEnabled(true);
			if (result != null) {
				mImgAvatar.setTag(result.getURL());
				displayAvatar(result.getThumbURL());
			} else
				Toast.makeText(getActivity(), R.string.server_unavailable, Toast.LENGTH_LONG).show();
		}
	}

	/** Delavec, ki pošilja ozadje profila na Zalmerix */
	private class UpdateBackgroundTask extends AsyncTask<Void, Void, Boolean> {
		protected void onPreExecute() {
			mProgress.setVisibility(View.VISIBLE);
			mBtnPicture.setEnabled(false);
		}

		protected Boolean doInBackground(Void... params) {
			try {
				// The file is resized to pictures_max_width_px on both sides before its path is
				// uploaded; any exception, including one from a missing URI, gives false.
				Util.resize(getActivity(), mImageCaptureUri,
						getResources().getInteger(R.integer.pictures_max_width_px),
						getResources().getInteger(R.integer.pictures_max_width_px));
				return App.mHttpCliAPI.setProfileBackground(mImageCaptureUri.getPath());			
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
		
		protected void onPostExecute(Boolean result) {
			if (getActivity() == null || ((SkLoggedActivity) getActivity()).mStopped)
				return;
			mImageCaptureUri = null;
			mProgress.setVisibility(View.INVISIBLE);
			mBtnPicture.setEnabled(true);
			// Success reloads the background so the new thumbnail and full URL are fetched.
			if (result)
				new LoadBackgroundTask().execute();
			else
				Toast.makeText(getActivity(), R.string.server_unavailable, Toast.LENGTH_LONG).show();
		}
	}

}
