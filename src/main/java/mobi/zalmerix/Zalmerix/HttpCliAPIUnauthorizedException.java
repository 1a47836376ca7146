/*
 * An HttpCliException subtype that carries only a message, so callers can catch this case on its
 * own.
 */
package mobi.zalmerix.Zalmerix;

class HttpCliAPIUnauthorizedException extends HttpCliException {

	private static final long serialVersionUID = 1666076045640432215L;

	public HttpCliAPIUnauthorizedException(String message) {
		super(message);
	}

}
