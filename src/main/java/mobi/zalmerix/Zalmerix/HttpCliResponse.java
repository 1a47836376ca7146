package mobi.zalmerix.Zalmerix;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CLasse qui représente une réponse HTTP
 */
public class HttpCliResponse {

    private int    mCode;      // Code de réponse HTTP 
    private String mBody;      // Contenu de la réponse HTTP

    /**
     * Constructeur
     * 
     * @param code Code HTTP de la réponse
     * @param body Contenu de la réponse
     */
	public HttpCliResponse(int code, String body) {
            this.mCode = code;
            this.mBody = body;
	}

	/**
	 * Accesseur du body
	 * 
	 * @return String contenu de la réponse HTTP
	 */
    public String getBody() {
        return mBody;
    }

    /**
     * Accesseur du code HTTP
     * 
     * @return int code HTTP de la réponse
     */
    public int getCode() {
        return mCode;
    }
    
    /**
     * Le contenu de la réponse HTTP sous forme d'un tableau associatif de String
     * 
     * @return HashMap<String, String>
     */
    public HashMap<String, String> getBodyParamsMap() {
    	// Pairs without '=' are skipped, and a repeated key keeps its last value: "a=1&b&a=2"
    	// gives {a=2}. Only the text between the first and second '=' becomes the value, and
    	// "a=" gives an empty value.
    	String[] params = mBody.split("&");
    	HashMap<String, String> map=new HashMap<String, String>();
    	for (String param : params) {	    	
    		if (param.contains("="))
    			map.put(param.split("=", -1)[0], param.split("=", -1)[1]);
    	}
    	return map;
    }

    /**
     * Le contenu de la réponse HTTP sous forme d'un objet JSON
     * 
     * @return JSONObject
     */
	public JSONObject getJSON() {
		JSONObject json;
		try {
			// A body that does not parse yields an empty object, so a parse failure never reaches
			// the caller as null.
			json = new JSONObject(new String(mBody.getBytes(), "UTF-8"));
		} catch (JSONException e) {
			e.printStackTrace();
			json = new JSONObject();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			json = new JSONObject();
		}
		return json;
	}
	
    /**
     * Le contenu de la réponse HTTP sous forme d'un tableau JSON
     * 
     * @return JSONArray
     */
	public JSONArray getJSONArray() {
		JSONArray jsonTab;
		try {
			// Same rule as getJSON: content that does not parse gives an empty array.
			jsonTab = new JSONArray(new String(mBody.getBytes(), "UTF-8"));
		} catch (JSONException e) {
			e.printStackTrace();
			jsonTab = new JSONArray();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			jsonTab = new JSONArray();
		}
		return jsonTab;
	}
}
