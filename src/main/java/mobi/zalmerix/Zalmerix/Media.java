/*
 * Media holds one picture or video entry: its id, local path, thumbnail URL, original URL,
 * position within a post and type. An instance starts with ID_NEW, empty strings, TYPE_EMPTY and
 * number -1, and is then filled from a JSON object by updateFromJSON. toJSON writes the same keys
 * back, and getUniqID picks a key string from the path, the thumbnail or the type.
 */
package mobi.zalmerix.Zalmerix;

import org.json.JSONException;
import org.json.JSONObject;

public class Media {

    /**
     * TYPE_EMPTY is the state after construction; toJSON writes no media_type for it, so reading
     * that output back with updateFromJSON throws JSONException at media_type.
     */
    public final static int TYPE_EMPTY = -1;
    public final static int TYPE_PICTURE = 1;
    public final static int TYPE_VIDEO = 2;
    public final static int TYPE_OTHER = 3;

    public final static long      ID_NEW = -1;
    public final static String WIDGET_THUMB_URL = "https://static.zalmerix.mobi/img/icons/widget_100.png";
    private long             mId;                    // id de l'image ou vidéo
    private String           mLocalPath;             // chemin local de l'image
    private String           mThumbURL;              // URL http de la miniature
    private String           mURL;                   // URL originale
    private int mNumberInPost;                    // identifiant de la miniature pour les posts en contenant plusieurs
    private int              mType;                  // type de média

    // constructeurs
    public Media() {
    	// Delegating with ID_NEW gives a default media the id -1 and empty strings rather than
    	// nulls, which getUniqID relies on when it calls mLocalPath.length().
    	this(ID_NEW);
    }

    public Media(long id) {
        mId = id;
        mLocalPath = "";
        mThumbURL = "";
        mURL = "";
        mType = TYPE_EMPTY;
        mNumberInPost = -1;
    }

    public static Media getFromJSON(JSONObject json) throws JSONException {
        Media m = new Media();
        m.updateFromJSON(json);
        return m;
    }

    /**
     * id_media, media_number, media_thumb, media_url and media_type are required, and a missing
     * one throws JSONException after the earlier fields have already changed; media_local is
     * optional and keeps the previous path when absent.
     */
    public void updateFromJSON(JSONObject json) throws JSONException {
        mId = json.getLong("id_media");
        setNumberInPost(json.getInt("media_number"));
        setThumbURL(json.getString("media_thumb"));
        setURL(json.getString("media_url"));
        if (json.has("media_local"))
        	setLocalPath(json.getString("media_local"));
        // Only the exact lowercase "image" or "video" match; for example "Image" or "audio"
        // becomes TYPE_OTHER.
        if (json.getString("media_type").equals("image"))
            setType(Media.TYPE_PICTURE);
        else if (json.getString("media_type").equals("video"))
            setType(Media.TYPE_VIDEO);
        else
            setType(Media.TYPE_OTHER);
    }

    public JSONObject toJSON() {
        JSONObject json  = new JSONObject();
        // A JSONException is caught and printed, so the object built so far is still returned.
        try {
            json.put("id_media", getId());
            json.put("media_number", getNumberInPost());
            json.put("media_thumb", getThumbURL());
            json.put("media_url", getURL());
            json.put("media_local", getLocalPath());
            switch(getType()) {
                case Media.TYPE_PICTURE:
                    json.put("media_type", "image");
                    break;
                case Media.TYPE_VIDEO:
                    json.put("media_type", "video");
                    break;
                case Media.TYPE_OTHER:
                    json.put("media_type", "other");
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
    
    public long getId() {
        return mId;
    }

    /**
     * The int is widened to long; ids beyond the int range arrive only through the constructor or
     * updateFromJSON.
     */
    public void setId(int id) {
        mId = id;
    }

    public String getLocalPath() {
        return mLocalPath;
    }

    public void setLocalPath(String localPath) {
        mLocalPath = localPath;
    }

    public String getThumbURL() {
        return mThumbURL;
    }

    public void setThumbURL(String thumbURL) {
        mThumbURL = thumbURL;
    }

    public String getURL() {
        return mURL;
    }

    public void setURL(String url) {
        mURL = url;
    }

    public int getNumberInPost() {
        return mNumberInPost;
    }

    public void setNumberInPost(int number) {
        mNumberInPost = number;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public String getUniqID() {
        // Priority is the local path, then the thumbnail URL, then fixed markers. An empty or
        // null thumbnail leads to the markers.
        if (mLocalPath.length() > 0)
            return mLocalPath;
        if (mThumbURL != null && mThumbURL.length() > 0)
            return mThumbURL;
        // For example, empty path and thumbnail give "play" for a video and "404" for a picture or
        // TYPE_EMPTY.
        if (mType == Media.TYPE_VIDEO)
            return "play";
        return "404";
    }

}
