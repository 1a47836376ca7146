/*
 * The checked base that every other exception here extends, so one catch covers all of them.
 */
package mobi.zalmerix.Zalmerix;

class HttpCliException extends Exception {

	private static final long serialVersionUID = 1266076033340432232L;

	public HttpCliException(String message) {
		super(message);
	}
}
