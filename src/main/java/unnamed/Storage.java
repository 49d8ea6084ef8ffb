package unnamed;

/**
 * A component that DeviceRegistry opens at start and closes on exit.
 */
public interface Storage {
	/**
	 * Opens or creates the backing store; implementations may throw any exception.
	 */
	public void open() throws Exception;
	public void close() throws Exception;
}
