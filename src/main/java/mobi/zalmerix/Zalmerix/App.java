package mobi.zalmerix.Zalmerix;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.lanrovo.cmp.manager.ConsentManager;
import com.soltebex.util.MNGPreference;
import com.squareup.picasso.Picasso;

import io.piano.analytics.PianoAnalytics;

import java.util.HashMap;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

/**
 * The application: the state every screen shares. HttpCliAPI.init and session fill the URL map,
 * the country, the ads flag and the user.
 */
public class App extends Application implements ConsentManager.ConsentManagerListener {

	public static HttpCliAPI mHttpCliAPI;
	public static Prefs mPrefs;
	public static User mUser;
	public static HashMap<String, String> mURLs;

	public static String USER_AGENT = "";
	public static String VERSION = "1.0";
	public static int VERSION_CODE = 1;
	public static String COUNTRY = "";
	public static boolean sExternalsAds = false;
	public static PianoAnalytics sPianoTracker;

	/**
	 * Posted on the EventBus when the user changes the consent, so web pages reload with it.
	 */
	public static class ConsentUpdatedEvent {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mPrefs = new Prefs(this);

		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			VERSION = info.versionName;
			VERSION_CODE = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		USER_AGENT = String.format(Locale.US, "%s/%s (Android %s; %s)", getString(R.string.app_name), VERSION,
				Build.VERSION.RELEASE, Build.MODEL);
		COUNTRY = Locale.getDefault().getCountry();

		sPianoTracker = new PianoAnalytics();

		try {
			Picasso.setSingletonInstance(new Picasso.Builder(this).build());
		} catch (IllegalStateException e) {
			// already set by an earlier instance of the application in this process
		}
	}

	/**
	 * Targeting preferences sent with each ad request.
	 */
	public static MNGPreference getMNGPreferences(Context context) {
		return new MNGPreference();
	}

	/**
	 * Outside ads are shown only when init says they are enabled.
	 */
	public boolean adsDisabled() {
		return !sExternalsAds;
	}

	@Override
	public void onConsentUpdated() {
		EventBus.getDefault().post(new ConsentUpdatedEvent());
	}
}
