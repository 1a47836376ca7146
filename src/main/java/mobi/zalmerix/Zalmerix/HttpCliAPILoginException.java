/*
 * An HttpCliException subtype that carries only a message, so callers can catch this case on its
 * own.
 */
package mobi.zalmerix.Zalmerix;

class HttpCliAPILoginException extends HttpCliException {

	private static final long serialVersionUID = 1266076033340432215L;

	public HttpCliAPILoginException(String message) {
		super(message);
	}

}
