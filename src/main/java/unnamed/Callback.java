package unnamed;

/** Told of a device's friendly name, by address. */
public interface Callback {
	/**
	 * address names the device the friendly name was read from.
	 */
	public void broadcastMessage(String address, String name);
}
