package mobi.zalmerix.Zalmerix;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Wrapper for shared preferences.
 * Useful to avoid the use of SharedPreferences.Editor.
 */
public class Prefs {
	/**
	 * The file name is fixed; changing it loses the stored token, login and settings.
	 */
	public Prefs(Context c) {
		mPrefs = c.getSharedPreferences("SKYROCKCOM_PREFS_api.zalmerix.mobi", Context.MODE_PRIVATE);
	}
	
	/**
	 * Get the wrapped SharedPreferences object.
	 * @return the shared preferences
	 */
	public SharedPreferences getPrefs() {
		return mPrefs;
	}
	
	public boolean hasTokenData() {
		// Token data counts only when both keys are present.
		return mPrefs.contains("oauth_token") && mPrefs.contains("oauth_token_secret");
	}
	
	public void clearTokenData() {
		// Each key is committed on its own. If only one is removed, hasTokenData is already false.
		mPrefs.edit().remove("oauth_token").commit();
		mPrefs.edit().remove("oauth_token_secret").commit();
	}
	
	public String getToken() {
		// Returns "" when absent; use hasTokenData to tell the cases apart.
		return mPrefs.getString("oauth_token", "");
	}
	
	public String getTokenSecret() {
		return mPrefs.getString("oauth_token_secret", "");
	}
	
	public void setToken(String t) {
		Util.log("Prefs", "oauth_token set");
		mPrefs.edit().putString("oauth_token", t).commit();
	}
	
	public void setTokenSecret(String s) {
		Util.log("Prefs", "oauth_token_secret set");
		mPrefs.edit().putString("oauth_token_secret", s).commit();
	}
	
	/**
	 * Get the e-mail address or username entered by the user.
	 * @return the user's login or empty string if not previously entered
	 */
	public String getLogin() {
		return mPrefs.getString("login", "");
	}
	
	/**
	 * Save the user's e-mail address or username.
	 * @param login the user's login
	 */
	public void setLogin(String login) {
		mPrefs.edit().putString("login", login).commit();
	}
	
	public long getLastLocationUpdate() {
		// 0 until setLastLocationUpdate stores the current time in milliseconds.
		return mPrefs.getLong("location_update_ts", 0);
	}
	
	public void setLastLocationUpdate() {
		mPrefs.edit().putLong("location_update_ts", System.currentTimeMillis()).commit();
	}
	
	/**
	 * Check whether the user has answered the accept sending location question.
	 * @return true if the user already clicked on Yes or No buttons
	 */
	public boolean answeredAcceptSendingLocation() {
		// Tests presence, so "answered No" differs from "never asked", which the false default of
		// acceptSendingLocation cannot show.
		return mPrefs.contains("accept_sending_location");
	}
	
	/**
	 * Whether the user allowed sending its location to the server.
	 * @return true if the user allowed sending its location and never opted out 
	 */
	public boolean acceptSendingLocation() {
		return mPrefs.getBoolean("accept_sending_location", false);
	}
	
	public void setAcceptSendingLocation(boolean b) {
		mPrefs.edit().putBoolean("accept_sending_location", b).commit();
	}
	
	/**
	 * Whether the user wants to choose profile location automatically.
	 * @return true if the location is chosen automatically
	 */
	public boolean isGeolocAuto() {
		return mPrefs.getBoolean("geoloc_auto", false);
	}
	
	public void setGeolocAuto(boolean b) {
		mPrefs.edit().putBoolean("geoloc_auto", b).commit();
	}
	
	public void set(String key, int val) {
		mPrefs.edit().putInt(key, val).commit();
	}
	
	public void set(String key, String val) {
		mPrefs.edit().putString(key, val).commit();
	}
	
	public void set(String key, long val) {
		mPrefs.edit().putLong(key, val).commit();
	}
	
	public void set(String key, boolean val) {
		mPrefs.edit().putBoolean(key, val).commit();
	}
	
	public boolean getBoolean(String key, boolean defVal) {
		return mPrefs.getBoolean(key, defVal);
	}
	
	/**
	 * Returns -1 when absent, so a stored -1 cannot be told apart.
	 */
	public long getLong(String key) {
		return mPrefs.getLong(key, -1L);
	}
	public int getInt(String key) {
		return mPrefs.getInt(key, -1);
	}
	
	public int getInt(String key, int defVal) {
		return mPrefs.getInt(key, defVal);
	}
	
	public String getString(String key) {
		return mPrefs.getString(key, "");
	}
	
	public boolean contains(String key) {
		return mPrefs.contains(key);
	}
	
	public boolean remove(String key) {
		return mPrefs.edit().remove(key).commit();
	}
	
	/**
	 * Get the old SharedPreferences.
	 * @param c current context
	 * @return the old Settings preferences
	 */
	private static SharedPreferences oldPrefs(Context c) {
		// A separate file from mPrefs, read only for the old login and password.
		return c.getSharedPreferences("Settings", Context.MODE_PRIVATE);
	}
	
	public static boolean hasOldCredentials(Context c) {
		return oldPrefs(c).contains("login");
	}
	
	/**
	 * Get the e-mail address or username from the old save file.
	 * @param c current context
	 * @return the user's login
	 */
	public static String getOldLogin(Context c) {
		return oldPrefs(c).getString("login", "");
	}
	
	/**
	 * Get the password from the old save file.
	 * @param c current context
	 * @return the user's password
	 */
	public static String getOldPassword(Context c) {
		return oldPrefs(c).getString("password", "");
	}
	
	public static void clearOldCredentials(Context c) {
		// hasOldCredentials checks only "login", so this key decides whether old credentials still
		// count.
		oldPrefs(c).edit().remove("login").commit();
		oldPrefs(c).edit().remove("password").commit();
	}
	
	/**
	 * Remove the minor preferences.
	 */
	public void resetMinorPrefs() {
		// The token and login keys are kept. Removing "accept_sending_location" makes
		// answeredAcceptSendingLocation false again.
		mPrefs.edit().remove(FOREGROUND_USAGE_TIMER)
				.remove("show_dialog_vote_for")
				.remove("didac_blog_shown")
				.remove("didac_profile_shown")
				.remove("geoloc_auto")
				.remove("accept_sending_location")
				.remove("location_update_ts")
				.remove("friend_suggestions_visited")
				.remove("show_dialog_friend_suggestions")
				// last friends loaded timestamp
				.remove(App.mUser.getUsername() + "friends_loaded_ts")
		.commit();
		if (App.mURLs.containsKey("popup_promo")) {
			// The key must be built the same way as when it was stored. It is removed only while
			// the "popup_promo" URL is still known.
			String key = "popup_promo_" + Util.md5(HttpCliAPI.WEB_BASE_URI + App.mURLs.get("popup_promo"));
			mPrefs.edit().remove(key).commit();
		}
	}
	
	/** Shared preferences wrapped in this instance. */
	private SharedPreferences mPrefs;
	
	public static final String FOREGROUND_USAGE_TIMER = "foreground_usage_timer";
	public static final String LAST_FOREGROUND_USAGE_TS = "last_foreground_usage_ts";
	
	public static final String CONSENT_LOGGED_TO_SERVER = "consent_logged_to_server_v2";
	public static final String LAST_ADS_CONSENT_GIVEN_VERSION_CODE = "last_ads_consent_given_version_code";
}
