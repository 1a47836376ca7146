/*
 * Base activity shared by the app's screens. On creation it opens the preferences, sets the window
 * mode and syncs the shared HTTP client's cookies. It tracks paused and stopped state and, when
 * asked to, sends a page-display analytics event on each resume. Exit, disconnect, restart and
 * go-home results from a child activity are set as this activity's own result before it finishes,
 * so one code unwinds a whole chain of SkActivity screens. Web pages open in SkWebActivity through
 * the startWebActivity overloads, and onStart sends the user back to Launch whenever the shared
 * URL table is gone.
 */
package mobi.zalmerix.Zalmerix;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import io.piano.analytics.Event;

import java.util.HashMap;
import java.util.Map;

public abstract class SkActivity extends FragmentActivity implements SkWebViewListener {

	
	/**
	 * Request code used by the one- and two-argument startWebActivity. It has the same value as
	 * RESULT_EXIT, but onActivityResult only compares result codes, never request codes.
	 */
	protected static final int REQUEST_WEB_ACTIVITY = 101;
	/**
	 * Statistics keys given at construction and sent by onResume through sendStatHit when
	 * mSendStatHit is true.
	 */
	private final String mStatPage;
	protected final String mStatGroup;
	/**
	 * Set in onPause and cleared in onResume; mStopped does the same with onStop and onStart.
	 */
	protected boolean mPaused;
	protected boolean mStopped;
	protected Handler mHandler = new Handler();
	/**
	 * onActivityResult relays codes 101 to 104 to the parent. RESULT_WEBVIEW_CLOSED (105) is not
	 * relayed and falls to the default branch.
	 */
	protected static final int RESULT_EXIT = 101;
    protected static final int RESULT_DISCONNECTED = 102;
    protected static final int RESULT_RESTART_APP = 103;
    public static final int RESULT_GO_HOME = 104;
	public static final int RESULT_WEBVIEW_CLOSED = 105;
	
	/**
	 * Null until onCreate runs.
	 */
	protected SharedPreferences mPrefs;
	private final boolean mSendStatHit;
	private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

	// constructeur (clé pour le tracker de statistiques)
	public SkActivity(boolean sendStatHit, String statGroup, String statPage) {
		super();
		this.mStatGroup = statGroup;
		this.mStatPage = statPage;
		this.mSendStatHit = sendStatHit;
	}	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Preferences are opened first so that subclass code running after super.onCreate can use
		// mPrefs.
		mPrefs = getSharedPreferences("SKYROCKCOM_PREFS_api.zalmerix.mobi", MODE_PRIVATE);
		// A window feature must be requested before any content view is set, which is why this
		// runs here, before a subclass sets its layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setFullScreenOrNot();
		// The client is built lazily and shared through App, so only the first activity to be
		// created builds it; every activity then syncs its cookies with it.
		if (App.mHttpCliAPI == null) {
			App.mHttpCliAPI = new HttpCliAPI(App.USER_AGENT);
		}
		App.mHttpCliAPI.syncCookies(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mPaused = false;
		if (mSendStatHit) {
			sendStatHit(mStatGroup, mStatPage);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		mPaused = true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		mStopped = false;
		// App.mURLs being null sends every screen except Launch to Launch, and the screen finishes
		// itself. CLEAR_TOP drops the screens above an existing Launch. Excluding Launch keeps it
		// from restarting itself over and over.
		if ((App.mURLs == null) && !this.getClass().equals(Launch.class)) {
			// On redémarre l'appli
			Intent intent = new Intent(this, Launch.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		mStopped = true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setFullScreenOrNot();
	}

	/**
	 * Called from onCreate and onConfigurationChanged, so rotating the device switches the mode.
	 * Each branch sets one flag and clears the other, so the two flags are never both set.
	 */
	public void setFullScreenOrNot() {

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		if (this.getClass().equals(Launch.class) || (dm.densityDpi == DisplayMetrics.DENSITY_LOW)
				|| (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
			// layout fullscreen pour écran basse densité, écran splash, ou mode paysage
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		} else {
			// sinon on n'est PAS en fullscreen
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	//
	// Gestion des URLS du webservice
	//
	protected String getWebViewURL(String key) {
		// App.mURLs must be non-null here. Stored values are paths appended to the web host: a
		// key mapped to "/foo" gives the host followed by "/foo". An unknown key gives the host
		// root.
		if (App.mURLs.containsKey(key))
			return HttpCliAPI.WEB_BASE_URI + App.mURLs.get(key);
		else
			return HttpCliAPI.WEB_BASE_URI;
	}

	// surcharge de la méthode pour récupérer le resultCode
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Example: a child finishes with RESULT_GO_HOME. This activity sets RESULT_GO_HOME and
		// finishes, and its own parent receives the same code in turn. Any other code goes to the
		// default handling.
		switch (resultCode) {
		case SkActivity.RESULT_EXIT:
			setResult(SkActivity.RESULT_EXIT);
			finish();
			break;
		case SkActivity.RESULT_DISCONNECTED:
			setResult(SkActivity.RESULT_DISCONNECTED);
			finish();
			break;
        case SkActivity.RESULT_RESTART_APP:
            setResult(SkActivity.RESULT_RESTART_APP);
            finish();
            break;
        case SkActivity.RESULT_GO_HOME:
            setResult(SkActivity.RESULT_GO_HOME);
            finish();
            break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	/*
	 * Implémentation de l'interface SkWebViewListener
	 */
	@Override
	public void onTitleReceived(String title) {
	}

	/**
	 * Finishing with RESULT_DISCONNECTED makes each SkActivity parent pass that code on in
	 * onActivityResult.
	 */
	public void onWebViewSessionClosed() { // le webservice indique qu'il va
											// fermer la session
		setResult(RESULT_DISCONNECTED);
		finish();
	}

	public void onWebViewInternalLink(WebView view, String url) { // le
																	// webservice
																	// demande de
																	// charger
																	// une page
																	// en
																	// interne
	}

	protected void startWebActivity(String url) {
		startWebActivity(url, null);
	}	
	/**
	 * The extras in b are copied into the intent only when b is non-null. The result comes back
	 * with REQUEST_WEB_ACTIVITY.
	 */
	protected void startWebActivity(String url, Bundle b) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url), this, SkWebActivity.class);
		if(b!=null) intent.putExtras(b);
		this.startActivityForResult(intent, REQUEST_WEB_ACTIVITY);
	}

	/**
	 * extras must be non-null, since the flag is written into it.
	 */
	protected void startWebActivity(String url, boolean openBrowserForExternalsUrl, int requestCode, Bundle extras) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url), this, SkWebActivity.class);
		extras.putBoolean("openBrowserForExternalsUrl", openBrowserForExternalsUrl);
		intent.putExtras(extras);
		this.startActivityForResult(intent, requestCode);
	}
	protected void startWebActivity(String url, int requestCode, boolean withoutJeton) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url), this, SkWebActivity.class);
		// The extra is added only when true, so a reader that defaults to false sees the same
		// value either way.
		if (withoutJeton) {
			intent.putExtra("allow_not_logged", true);
		}
		this.startActivityForResult(intent, requestCode);
	}
	protected void startWebActivity(String uri, int requestCode) {
		startWebActivity(uri, requestCode, false);
	}

	@Override
	public void onWebViewMessageSent() { // on peut recharger tous les accueils
											// !
	}

	@Override
	public void onWebViewDoRefreshCounters() { // on peut recharger les
												// shortcuts
	}

	/**
	 * RESULT_RESTART_APP is passed up the same way through each parent's onActivityResult.
	 */
	public void onWebViewRefreshSession() { // le webservice indique le token a
											// refresher
		setResult(RESULT_RESTART_APP);
		finish();
	}

	public void onShortcutData(String key, String value) {
	}

	public void onStatsTagsReceived(String statGroup, String statPage) {
	}

	public void onWebViewReturnToNative() {
	}


	/**
	 * Nothing is sent or logged while App.sPianoTracker is null. Example: sendStatHit("home",
	 * "feed") sends a page.display event with page=feed and page_chapter1=home.
	 */
	public void sendStatHit(String chapter1, String pageName) {
		if (App.sPianoTracker != null) {
			Map<String,Object> eventData = new HashMap<>();
			eventData.put("page", pageName);
			eventData.put("page_chapter1", chapter1);

			Event pageDisplay = new Event("page.display", eventData);
			App.sPianoTracker.sendEvent(pageDisplay);

			String src = "ATInternet Piano";
			String msg = "page.display: page="+pageName+", chapter1="+chapter1;
			Util.log(src,msg);
		}
	}


    protected void showDialog(Fragment dialog, String tag) {
        // commitAllowingStateLoss lets the dialog be added even after state was saved, but the
        // dialog may then be lost on restore.
        if (isFinishing()) return;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(dialog, tag);
        ft.commitAllowingStateLoss();
    }


    protected void setWidthToDeviceWidth(View view) {
        setWidthToDeviceWidth(view, false);
    }
    /**
     * Width, and height too when squareView is true, become the display width in pixels. For
     * example, a display 1080 px wide gives a 1080×1080 view. A null view is ignored, but the
     * view's layout params must already exist.
     */
    protected void setWidthToDeviceWidth(View view, boolean squareView) {
        if (view == null)
            return;
        Display display = getWindowManager().getDefaultDisplay();
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = display.getWidth();
        if (squareView)
            params.height = display.getWidth();
        view.setLayoutParams(params);
    }

    /**
     * Only fine location is checked; coarse permission alone still counts as forbidden.
     */
    protected boolean isGeolocForbidden() {
        return (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Location counts as disabled only when both the network and GPS providers are off.
     */
    protected boolean isGeolocDisabled() {
        LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        return !(lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || lm.isProviderEnabled(LocationManager.GPS_PROVIDER));
    }

    /**
     * Request code that comes back in onRequestPermissionsResult after requestGeolocPermission.
     */
    public final static int PERMISSION_REQUEST_LOCATION = 1;
    protected void requestGeolocPermission() {
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, PERMISSION_REQUEST_LOCATION);
    }

    /**
     * The cast requires the application class to be App.
     */
    public App getApp() {
        return (App)getApplication();
    }
	
}
