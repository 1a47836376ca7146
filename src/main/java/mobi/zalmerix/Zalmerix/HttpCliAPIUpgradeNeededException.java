/*
 * An HttpCliException subtype that carries only a message, so callers can catch this case on its
 * own.
 */
package mobi.zalmerix.Zalmerix;

class HttpCliAPIUpgradeNeededException extends HttpCliException {

	private static final long serialVersionUID = -9189856204115522663L;

	public HttpCliAPIUpgradeNeededException(String message) {
		super(message);
	}

}
