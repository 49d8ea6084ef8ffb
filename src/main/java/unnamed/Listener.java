package unnamed;

/** Told when an inquiry has ended and of each device it found. */
public interface Listener {
	/**
	 * Takes no arguments; the devices come through broadcastEvent.
	 */
	public void broadcastStop();
	public void broadcastEvent(SystemEvent event);
}
