package unnamed;

/**
 * STAND-IN, not the real thing: the premium SMS that buys a month of licence goes to a billing
 * service this machine cannot reach. This stand-in sends nothing and answers unpaid, so the
 * licence screen shows its "SMS cancelled by user" alert and the licence check stays in force.
 * Only a test's own call may set paid.
 */
public final class SmsSender {

	/** What trySend answers; false means unpaid. */
	public static boolean paid = false;

	/**
	 * Would send the offer's SMS for the country (0 UK, 1 France); answers whether it was paid.
	 */
	public final boolean trySend(int countryIndex) {
		return paid;
	}
}
