/*
 * Holds the logged-in user's identity, blog and profile details, which updateFromJSON fills from a
 * session JSON object. It also holds the external providers, which only setExternalProviders
 * fills. A few setters let screens change a title or avatar in place until the next update
 * overwrites it.
 */
package mobi.zalmerix.Zalmerix;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in user, as session.json describes it, with the external networks linked to the
 * account.
 */
public class User {
	private long mId;
	private String mUsername;
	private boolean mHasBlog;
	private String mBlogTitle;
	private String mBlogURL;
	private String mBlogAvatarURL;
	private boolean mHasProfile;
	private String mProfileURL;
	private String mProfileAvatarURL;
	private String mProfilePictureCommentsURL;
	/**
	 * Null until setExternalProviders is called; the getter returns the stored array itself.
	 */
	private Integer[] mExternalProviders;

	/**
	 * id_user and username are required; the blog and profile keys may be absent.
	 */
	public void updateFromJSON(JSONObject json) throws JSONException {
		// getLong and getString throw JSONException when the key is missing, while the opt calls
		// fall back instead.
		mId = json.getLong("id_user");
		mUsername = json.getString("username");
		mHasBlog = json.optBoolean("has_blog", false);
		mBlogTitle = json.optString("blog_title", "");
		mBlogURL = json.optString("blog_url", "");
		// Absent avatar URLs become null, unlike the other texts, which become empty strings.
		mBlogAvatarURL = json.optString("blog_avatar_url", null);
		mHasProfile = json.optBoolean("has_profile", false);
		mProfileURL = json.optString("profile_url", "");
		mProfileAvatarURL = json.optString("profile_avatar_url", null);
		mProfilePictureCommentsURL = json.optString("profile_picture_comments_url", "");
	}

	public long getId() {
		return mId;
	}

	public String getUsername() {
		return mUsername;
	}

	public boolean hasBlog() {
		return mHasBlog;
	}

	public String getBlogTitle() {
		return mBlogTitle;
	}

	/**
	 * The next updateFromJSON replaces a title set here with the server's.
	 */
	public void setBlogTitle(String title) {
		mBlogTitle = title;
	}

	public String getBlogURL() {
		return mBlogURL;
	}

	public String getBlogAvatarURL() {
		return mBlogAvatarURL;
	}

	public void setBlogAvatarURL(String url) {
		mBlogAvatarURL = url;
	}

	public boolean hasProfile() {
		return mHasProfile;
	}

	public String getProfileURL() {
		return mProfileURL;
	}

	public String getProfileAvatarURL() {
		return mProfileAvatarURL;
	}

	public void setProfileAvatarURL(String url) {
		mProfileAvatarURL = url;
	}

	/**
	 * A format that takes the album id, then the picture id.
	 */
	public String getProfilePictureCommentsURL() {
		return mProfilePictureCommentsURL;
	}

	public Integer[] getExternalProviders() {
		return mExternalProviders;
	}

	public void setExternalProviders(Integer[] providers) {
		mExternalProviders = providers;
	}
}
