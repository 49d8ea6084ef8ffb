package unnamed;

/**
 * Looks up the friendly name of one found device and hands it on by address. When the device
 * does not answer, the task fails and the scheduler queues it again.
 */
public final class DiscoveryTask extends BackgroundTask implements Schedulable {

	/** Wait before a failed lookup is tried again. */
	public static final long RETRY = 5000L;

	public BtDevice device;

	private long due;

	public DiscoveryTask(BtDevice device) {
		this.device = device;
		setPriority(3);
	}

	public final void perform() throws WrappedException {
		try {
			// true asks the device itself instead of a cached name, so this call blocks on the
			// radio.
			String name = device.remoteDevice.getFriendlyName(true);
			EventDispatcher.getInstance().broadcastMessage(device.getAddress(), name);
		} catch (Exception e) {
			throw new WrappedException(e);
		}
	}

	public final boolean isDue(long now) {
		return now >= due;
	}

	public final void execute() {
		// Example: a run at time t makes isDue false until t plus 5000 ms.
		due = System.currentTimeMillis() + RETRY;
	}
}
