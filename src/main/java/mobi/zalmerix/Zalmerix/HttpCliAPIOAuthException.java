/*
 * An HttpCliException subtype that carries only a message, so callers can catch this case on its
 * own.
 */
package mobi.zalmerix.Zalmerix;

class HttpCliAPIOAuthException extends HttpCliException {

	private static final long serialVersionUID = 1118076045640432215L;

	public HttpCliAPIOAuthException(String message) {
		super(message);
	}

}
