/*
 * Wraps another exception and reports that exception's message as its own.
 */
package unnamed;

public final class WrappedException extends Exception {
	public Exception cause;

	public WrappedException(Exception e) {
		cause = e;
	}

	public final String getMessage() {
		return cause.getMessage();
	}
}
