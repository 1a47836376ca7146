/*
 * Reads its message as JSON and returns data.displayed_text from getMessage. If parsing fails, the
 * error is printed and getMessage returns null, because this override hides the raw text kept by
 * the superclass.
 */
package mobi.zalmerix.Zalmerix;

import org.json.JSONException;
import org.json.JSONObject;

class HttpCliAPIMaintenanceException extends HttpCliException {

	private static final long serialVersionUID = -8189856204115522664L;
	private String mMessage;

	public HttpCliAPIMaintenanceException(String message) {
		super(message);
		try {
			JSONObject error = new JSONObject(message);
			mMessage = error.getJSONObject("data").getString("displayed_text");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getMessage() {
		return mMessage;
	}
}
