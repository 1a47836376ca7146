package mobi.zalmerix.Zalmerix;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Base of the screens that need a logged-in user. While started it is bound to SkService, which
 * brings the counters; onSkServiceConnected runs on every bind. Pages opened with
 * "allow_not_logged" run before login, without the service.
 */
public abstract class SkLoggedActivity extends SkAdActivity {

	/** Request code of the crop screen; it answers RESULT_OK or 105. */
	public static final int REQUEST_CROP = 506;

	protected SkService mService;
	protected Uri mImageCaptureUri;
	private boolean mBound;

	private final ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			mService = ((SkService.SkBinder) binder).getService();
			mService.setActivity(SkLoggedActivity.this);
			onSkServiceConnected();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	};

	public SkLoggedActivity(boolean withStat, boolean withBanner, String statGroup, String statPage) {
		super(withStat, withBanner, statGroup, statPage);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (isFinishing() || getIntent().hasExtra("allow_not_logged")) {
			return;
		}
		// Without a session the user logs in again through Launch.
		if (App.mUser == null) {
			Intent intent = new Intent(this, Launch.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return;
		}
		mBound = bindService(new Intent(this, SkService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		if (mBound) {
			if (mService != null) {
				mService.setActivity(null);
			}
			unbindService(mConnection);
			mBound = false;
		}
		super.onStop();
	}

	/**
	 * The counters service while bound, else null.
	 */
	public SkService getService() {
		return mService;
	}

	/**
	 * Runs each time the service is bound, with mService set.
	 */
	protected void onSkServiceConnected() {
		Util.log(getClass().getSimpleName(), "service connected");
	}

	/**
	 * A page that changed what the counters count asks for them again.
	 */
	@Override
	public void onWebViewDoRefreshCounters() {
		if (mService != null) {
			mService.startCountersTimer();
		}
	}

	// counters from SkService; screens that show them override these

	public void onUnreadMessage() {
	}

	public void onUnreadBlogComment() {
	}

	public void onUnreadAlerts() {
	}

	public void onUnseenRelations() {
	}

	public void onUnseenFriends() {
	}

	public void onUnseenFollowings() {
	}

	public void onUnseenFollowedBy() {
	}

	/**
	 * Shows a counter badge: hidden at 0, "+99" from 100 on.
	 */
	protected void setCounterViewValue(TextView view, int value) {
		if (view == null) {
			return;
		}
		if (value > 0) {
			view.setText(value >= 100 ? "+99" : String.valueOf(value));
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Marks selectedId as the selected entry of a sub-menu, and the other entries as not selected.
	 */
	protected void setSubMenuSelected(int[] menuItems, int selectedId) {
		for (int id : menuItems) {
			View item = findViewById(id);
			if (item != null) {
				item.setSelected(id == selectedId);
			}
		}
	}

	// pictures

	/**
	 * A new file in the app's pictures folder, named after the time down to the millisecond.
	 */
	public Uri newPictureUri() {
		File pictureFolder = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (!pictureFolder.exists())
			pictureFolder.mkdirs();
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy-HmmssSSS", Locale.getDefault());
		return Uri.fromFile(new File(pictureFolder, dateFormat.format(new Date(System.currentTimeMillis())) + ".jpg"));
	}

	protected void setPictureFilename() {
		mImageCaptureUri = newPictureUri();
	}

	public Uri launchCamera(int requestCode) {
		return launchCamera(requestCode, null);
	}

	/**
	 * The camera writes its picture to the file mImageCaptureUri names; the result goes to the
	 * fragment when one is given.
	 */
	public Uri launchCamera(int requestCode, Fragment fragment) {
		setPictureFilename();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
		startForResult(intent, requestCode, fragment);
		return mImageCaptureUri;
	}

	/**
	 * The picked picture comes back as the result's data; mImageCaptureUri names the file it is
	 * copied to.
	 */
	public void launchPhoneGallery(int requestCode) {
		setPictureFilename();
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, requestCode);
	}

	public void launchCrop(Uri uri, int width, int height) {
		launchCrop(uri, width, height, null);
	}

	/**
	 * Crops the picture at uri to a width x height square, in place; the result comes back under
	 * REQUEST_CROP.
	 */
	public void launchCrop(Uri uri, int width, int height, Fragment fragment) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", width);
		intent.putExtra("outputY", height);
		intent.putExtra("scale", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		startForResult(intent, REQUEST_CROP, fragment);
	}

	private void startForResult(Intent intent, int requestCode, Fragment fragment) {
		if (fragment != null) {
			fragment.startActivityForResult(intent, requestCode);
		} else {
			startActivityForResult(intent, requestCode);
		}
	}

	/**
	 * Lets the gallery list the new picture.
	 */
	public void galleryAddPic(Uri uri) {
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
	}
}
