/*
 * Holds one picture's ids, description, thumbnail and full URLs, main flag and comment count. It
 * is built either from server JSON or, in PicturesPagerAdapter, from a storage row. Only the main
 * flag can change after construction.
 */
package mobi.zalmerix.Zalmerix;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfilePicture {
	public ProfilePicture(JSONObject pic) throws JSONException {
		// Every key except nb_comments is required, and a missing one throws JSONException.
		mId = pic.getLong("id_picture");
		mAlbumId = pic.getLong("id_album");
		mDescr = pic.getString("description");
		mThumbURL = pic.getString("thumb_url");
		mURL = pic.getString("picture_url");
		mMain = pic.getBoolean("main");
		// The comment count is optional in the JSON; without it, mNbComs stays 0.
		if (pic.has("nb_comments")) {
			mNbComs = pic.getInt("nb_comments");	
		}
	}
	
	public ProfilePicture(long id, long albumId, String descr, String thumbURL, String URL, boolean main, int nbComs) {
		mId = id;
		mAlbumId = albumId;
		mDescr = descr;
		mThumbURL = thumbURL;
		mURL = URL;
		mMain = main;
		mNbComs = nbComs;
	}
	
	public long getId() {
		return mId;
	}
	
	public long getAlbumId() {
		return mAlbumId;
	}
	
	public int getNbComs() {
		return mNbComs;
	}
	
	public String getDescr() {
		return mDescr;
	}
	
	public String getThumbURL() {
		return mThumbURL;
	}
	
	public String getURL() {
		return mURL;
	}
	
	public void setMain(boolean main) {
		mMain = main;
	}
	
	public boolean isMain() {
		return mMain;
	}
	
	/**
	 * Compares every field except the comment count, so two copies that differ only in their
	 * comment count are equal.
	 */
	public boolean equals(ProfilePicture o) {
		if (getId() != o.getId()) {
			return false;
		}
		if (getAlbumId() != o.getAlbumId()) {
			return false;
		}
		if (!getDescr().equals(o.getDescr())) {
			return false;
		}
		if (!getThumbURL().equals(o.getThumbURL())) {
			return false;
		}
		if (!getURL().equals(o.getURL())) {
			return false;
		}
		if (isMain() != o.isMain()) {
			return false;
		}
		return true;
	}
	
	private long mId;
	private long mAlbumId;
	private String mDescr;
	private String mThumbURL;
	private String mURL;
	private boolean mMain;
	private int mNbComs;
}
