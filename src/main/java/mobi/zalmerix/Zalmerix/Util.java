package mobi.zalmerix.Zalmerix;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.widget.GridView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.UUID;

/**
 * Helpers shared by the screens.
 */
public class Util {

	public static void log(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static int dpToPx(Context context, int dp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
	}

	/**
	 * Lower-case hexadecimal MD5 of the UTF-8 bytes, 32 characters.
	 */
	public static String md5(String s) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] hash = digest.digest(s.getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, hash));
		} catch (NoSuchAlgorithmException | IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The device's Android id, or, where the device has none, an id made once per install.
	 */
	public static String getDeviceUid(Context context) {
		String uid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (uid != null && uid.length() > 0) {
			return uid;
		}
		SharedPreferences prefs = context.getSharedPreferences("device", Context.MODE_PRIVATE);
		synchronized (Util.class) {
			uid = prefs.getString("device_uid", null);
			if (uid == null) {
				uid = UUID.randomUUID().toString();
				prefs.edit().putString("device_uid", uid).commit();
			}
		}
		return uid;
	}

	/**
	 * Blocking, so it runs off the main thread. Null when ad tracking is limited or the id can't be
	 * read.
	 */
	public static String getAdvertisingId(Context context) {
		try {
			AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
			if (info.isLimitAdTrackingEnabled()) {
				return null;
			}
			return info.getId();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Scales the JPEG file behind uri down, in place, to fit maxWidth x maxHeight, keeping its
	 * proportions. A picture that already fits is left as it is.
	 */
	public static void resize(Context context, Uri uri, int maxWidth, int maxHeight) throws IOException {
		String path = uri.getPath();
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
			throw new IOException("Not a picture: " + path);
		}
		if (bounds.outWidth <= maxWidth && bounds.outHeight <= maxHeight) {
			return;
		}
		float ratio = Math.min((float) maxWidth / bounds.outWidth, (float) maxHeight / bounds.outHeight);
		Bitmap source = BitmapFactory.decodeFile(path);
		Bitmap scaled = Bitmap.createScaledBitmap(source, Math.max(1, Math.round(bounds.outWidth * ratio)),
				Math.max(1, Math.round(bounds.outHeight * ratio)), true);
		OutputStream out = new FileOutputStream(path);
		try {
			scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} finally {
			out.close();
		}
	}

	/**
	 * Copies the stream into the file at path, then closes the stream.
	 */
	public static void copyfile(InputStream in, String path) throws IOException {
		OutputStream out = new FileOutputStream(path);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} finally {
			out.close();
			in.close();
		}
	}

	/**
	 * A timestamp in milliseconds as the device's short date and time.
	 */
	public static String formatDateTime(long timestamp) {
		Date date = new Date(timestamp);
		return DateFormat.format("dd/MM/yyyy HH:mm", date).toString();
	}

	/**
	 * Height in pixels a grid of square cells needs to show count items without scrolling: as many
	 * columns of columnWidthDp plus spacingDp as the screen width, less paddingDp on each side,
	 * holds.
	 */
	public static int getGridViewRealHeight(Context context, GridView grid, int count, int paddingDp, int columnWidthDp, int spacingDp) {
		int width = context.getResources().getDisplayMetrics().widthPixels - 2 * dpToPx(context, paddingDp);
		int cell = dpToPx(context, columnWidthDp + spacingDp);
		int columns = Math.max(1, width / cell);
		int rows = (count + columns - 1) / columns;
		return rows * cell;
	}
}
