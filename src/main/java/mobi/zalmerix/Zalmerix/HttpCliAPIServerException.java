/*
 * An HttpCliException subtype that carries only a message, so callers can catch this case on its
 * own.
 */
package mobi.zalmerix.Zalmerix;

class HttpCliAPIServerException extends HttpCliException {

	private static final long serialVersionUID = 1116074443346662215L;

	public HttpCliAPIServerException(String message) {
		super(message);
	}

}
