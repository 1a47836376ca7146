/*
 * An HttpCliException subtype carrying only a message, catchable on its own.
 */
package mobi.zalmerix.Zalmerix;

class HttpCliIOException extends HttpCliException {

	private static final long serialVersionUID = 1966076033340432215L;

	public HttpCliIOException(String message) {
		super(message);
	}

}
