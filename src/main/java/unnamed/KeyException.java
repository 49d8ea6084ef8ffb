package unnamed;

/** Raised when an activation key or order number cannot be encoded or decoded. */
public final class KeyException extends Exception {
	/**
	 * Carries a message only; no cause exception is kept.
	 */
	public KeyException(String message) {
		super(message);
	}
}
