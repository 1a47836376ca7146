package mobi.zalmerix.Zalmerix;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A blog article being written or edited: its text, tags, flags, location, medias (keyed by their
 * number in the post) and the networks it is shared to. Kept as JSON in the drafts table and in
 * the saved instance state.
 */
public class Article {
	/**
	 * Networks an article can be shared to: provider id to its toggle's drawable. Provider 2 is
	 * always offered, linked or not.
	 */
	public static final Map<Integer, Integer> SUPPORTED_SOCIAL_PROVIDERS;

	static {
		Map<Integer, Integer> providers = new HashMap<Integer, Integer>();
		providers.put(1, R.drawable.share_on_1);
		providers.put(2, R.drawable.share_on_2);
		SUPPORTED_SOCIAL_PROVIDERS = Collections.unmodifiableMap(providers);
	}

	private static final Pattern GEO_BBCODE = Pattern.compile("\\n?\\[geo\\][^\\[]*\\[/geo\\]");

	private long mId;
	private int mDraftId = -1;
	private String mTitle = "";
	private String mContent = "";
	private final List<String> mTags = new ArrayList<String>();
	private boolean mSecret = false;
	private boolean mOnline = true;
	private boolean mShowLocation = false;
	private double mLatitude = -1;
	private double mLongitude = -1;
	private Calendar mDate = new GregorianCalendar();
	private String mConsultURL = "";
	private final Map<Integer, Media> mMedias = Collections.synchronizedMap(new TreeMap<Integer, Media>());
	private final Map<Integer, Boolean> mShareOn = new HashMap<Integer, Boolean>();

	/**
	 * @param id the post's id on the server, -1 for an article not published yet
	 */
	public Article(long id) {
		mId = id;
	}

	public static Article getFromServerJSON(JSONObject json) throws JSONException {
		Article a = new Article(json.getLong("id_post"));
		a.mTitle = json.getString("title");
		a.mContent = json.getString("text");
		JSONArray tags = json.optJSONArray("tags");
		for (int i = 0; tags != null && i < tags.length(); i++) {
			a.mTags.add(tags.getString(i));
		}
		a.mSecret = json.optBoolean("secret", false);
		a.mOnline = json.optBoolean("online", true);
		a.mConsultURL = json.optString("post_url", "");
		return a;
	}

	/**
	 * The draft with that id, or an empty article when it is gone or unreadable.
	 */
	public static Article getFromStorage(Storage storage, int draftId) {
		Article a = new Article(-1);
		Cursor c = storage.getDraft(draftId);
		try {
			if (c.moveToFirst()) {
				a.updateFromJSON(c.getString(c.getColumnIndex(Storage.DbOpenHelper.DRAFT_JSON_CONTENT)));
				a.mDraftId = draftId;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			c.close();
		}
		return a;
	}

	/**
	 * Inserts the article as a new draft, or updates the draft it was read from.
	 */
	public void saveToStorage(Storage storage) {
		String json;
		try {
			json = toJSON().toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		if (mDraftId == -1) {
			mDraftId = storage.insertDraft(mTitle, mDate.getTimeInMillis(), json);
		} else {
			storage.updateDraft(mDraftId, mTitle, mDate.getTimeInMillis(), json);
		}
	}

	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", mId);
		json.put("draft_id", mDraftId);
		json.put("title", mTitle);
		json.put("content", mContent);
		json.put("tags", new JSONArray(mTags));
		json.put("secret", mSecret);
		json.put("online", mOnline);
		json.put("show_location", mShowLocation);
		json.put("latitude", mLatitude);
		json.put("longitude", mLongitude);
		json.put("date", mDate.getTimeInMillis());
		json.put("consult_url", mConsultURL);
		JSONArray medias = new JSONArray();
		synchronized (mMedias) {
			for (Media m : mMedias.values()) {
				medias.put(m.toJSON());
			}
		}
		json.put("medias", medias);
		JSONObject shareOn = new JSONObject();
		for (Map.Entry<Integer, Boolean> e : mShareOn.entrySet()) {
			shareOn.put(String.valueOf(e.getKey()), e.getValue());
		}
		json.put("share_on", shareOn);
		return json;
	}

	/**
	 * Reads back what toJSON wrote.
	 */
	public void updateFromJSON(String s) throws JSONException {
		JSONObject json = new JSONObject(s);
		mId = json.getLong("id");
		mDraftId = json.getInt("draft_id");
		mTitle = json.getString("title");
		mContent = json.getString("content");
		mTags.clear();
		JSONArray tags = json.getJSONArray("tags");
		for (int i = 0; i < tags.length(); i++) {
			mTags.add(tags.getString(i));
		}
		mSecret = json.getBoolean("secret");
		mOnline = json.getBoolean("online");
		mShowLocation = json.getBoolean("show_location");
		mLatitude = json.getDouble("latitude");
		mLongitude = json.getDouble("longitude");
		mDate.setTimeInMillis(json.getLong("date"));
		mConsultURL = json.getString("consult_url");
		mMedias.clear();
		JSONArray medias = json.getJSONArray("medias");
		for (int i = 0; i < medias.length(); i++) {
			Media m = Media.getFromJSON(medias.getJSONObject(i));
			mMedias.put(m.getNumberInPost(), m);
		}
		mShareOn.clear();
		JSONObject shareOn = json.getJSONObject("share_on");
		for (Iterator<String> it = shareOn.keys(); it.hasNext(); ) {
			String key = it.next();
			mShareOn.put(Integer.valueOf(key), shareOn.getBoolean(key));
		}
	}

	/**
	 * True while nothing has been written, tagged or added.
	 */
	public boolean isEmpty() {
		return mTitle.trim().length() == 0 && mContent.trim().length() == 0 && mTags.isEmpty() && mMedias.isEmpty();
	}

	// medias

	public Map<Integer, Media> getMedias() {
		return mMedias;
	}

	/**
	 * Gives the media the number after the highest one in the post, starting at 1.
	 */
	public void addNewMedia(Media m) {
		synchronized (mMedias) {
			int number = 1;
			for (int key : mMedias.keySet()) {
				number = Math.max(number, key + 1);
			}
			m.setNumberInPost(number);
			mMedias.put(number, m);
		}
	}

	public void addMedia(int number, Media m) {
		mMedias.put(number, m);
	}

	public void removeMedia(int number) {
		mMedias.remove(number);
	}

	/**
	 * The code that shows media number in a text, such as "[image 2 C]" or "[media 2]", with the
	 * line break after it.
	 */
	public static Pattern mediaBBCode(int number) {
		return Pattern.compile(String.format(Locale.US, "\\[(image|media)[\\s_-]*%d[\\s_-]*(G|D|C)*[\\s_-]*([^\\]]*)\\][\n]?", number));
	}

	/**
	 * Puts the media's code at the start of the text, unless the text already shows that media.
	 */
	public void addMediaBBCode(int number) {
		if (!mediaBBCode(number).matcher(mContent).find()) {
			mContent = String.format(Locale.US, "[media %d]\n", number) + mContent;
		}
	}

	/**
	 * Puts the article's position at the end of the text, in place of an earlier one.
	 */
	public void addGeoBBCode() {
		mContent = GEO_BBCODE.matcher(mContent).replaceAll("")
				+ String.format(Locale.US, "\n[geo]%f,%f[/geo]", mLatitude, mLongitude);
	}

	// tags

	public List<String> getTags() {
		return mTags;
	}

	public boolean hasTag(String tag) {
		return mTags.contains(tag);
	}

	public void addTag(String tag) {
		mTags.add(tag);
	}

	public void removeTag(String tag) {
		mTags.remove(tag);
	}

	// sharing

	public Map<Integer, Boolean> getShareOn() {
		return mShareOn;
	}

	public void setShareOn(int provider, boolean enabled) {
		mShareOn.put(provider, enabled);
	}

	public ArrayList<Integer> getEnabledShareOn() {
		ArrayList<Integer> enabled = new ArrayList<Integer>();
		for (Map.Entry<Integer, Boolean> e : mShareOn.entrySet()) {
			if (e.getValue()) {
				enabled.add(e.getKey());
			}
		}
		Collections.sort(enabled);
		return enabled;
	}

	// fields

	public long getId() {
		return mId;
	}

	public void setId(long id) {
		mId = id;
	}

	public int getDraftId() {
		return mDraftId;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getContent() {
		return mContent;
	}

	public void setContent(String content) {
		mContent = content;
	}

	public boolean getSecret() {
		return mSecret;
	}

	public void setSecret(boolean secret) {
		mSecret = secret;
	}

	public boolean getOnline() {
		return mOnline;
	}

	public void setOnline(boolean online) {
		mOnline = online;
	}

	public boolean getShowLocation() {
		return mShowLocation;
	}

	public void setShowLocation(boolean showLocation) {
		mShowLocation = showLocation;
	}

	public void setLocation(double latitude, double longitude) {
		mLatitude = latitude;
		mLongitude = longitude;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public void setDate(Calendar date) {
		mDate = date;
	}

	public String getConsultURL() {
		return mConsultURL;
	}

	public void setConsultURL(String url) {
		mConsultURL = url;
	}
}
