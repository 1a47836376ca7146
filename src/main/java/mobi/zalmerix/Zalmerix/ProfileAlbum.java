/*
 * Holds one album's id, title, cover picture id and picture count, either read from a server JSON
 * object or passed in directly, and compares two albums field by field.
 */
package mobi.zalmerix.Zalmerix;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileAlbum {
	/**
	 * Each of the four keys is required, and a missing one throws JSONException.
	 */
	public ProfileAlbum(JSONObject alb) throws JSONException {
		mId = alb.getLong("id_album");
		mTitle = alb.getString("title");
		mCoverId = alb.getLong("id_cover");
		mNbPictures = alb.getInt("nb_photos");
	}
	
	public ProfileAlbum(long id, String title, long coverId, int nbPictures) {
		mId = id;
		mTitle = title;
		mCoverId = coverId;
		mNbPictures = nbPictures;
	}
	
	public long getId() {
		return mId;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public long getCoverId() {
		return mCoverId;
	}
	
	public int getNbPictures() {
		return mNbPictures;
	}
	
	public void setNbPictures(int nb) {
		mNbPictures = nb;
	}
	
	/**
	 * This overload takes a ProfileAlbum, and two albums match only when their id, title, cover id
	 * and picture count are all equal.
	 */
	public boolean equals(ProfileAlbum o) {
		if (mId != o.getId()) {
			return false;
		}
		if (!mTitle.equals(o.getTitle())) {
			return false;
		}
		if (mCoverId != o.getCoverId()) {
			return false;
		}
		if (mNbPictures != o.getNbPictures()) {
			return false;
		}
		return true;
	}
	
	private long mId;
	private String mTitle;
	/**
	 * Profile pictures album.
	 */
	public static final long PROFILE_PICTURES_ALBUM_ID = 1;
	private long mCoverId;
	private int mNbPictures;
}
