package unnamed;

/**
 * One inquiry: finds the nearby devices, hands them to the listeners and queues a name lookup for
 * each. It is queued again after each run, so scanning goes on while the program runs.
 */
public final class InquiryTask extends BackgroundTask implements Schedulable {

	/** Pause between the end of one inquiry and the start of the next. */
	public static final long PAUSE = 2000L;

	public BluetoothScanner scanner = BluetoothScanner.getInstance();

	public Object lock = new Object();

	private long due;

	public final void perform() throws WrappedException {
		try {
			synchronized (lock) {
				// The lock is handed over and the inquiry started while it is held, so a wakeup on
				// it cannot come before wait begins.
				scanner.lock = lock;
				scanner.startInquiry();
				// The loop makes a wakeup before inquiring clears wait again.
				while (scanner.inquiring) {
					lock.wait();
				}
			}
			// Listeners hear the stop before any name lookup is queued.
			EventDispatcher.getInstance().broadcastStop();
			BtDevice[] found = scanner.getFoundDevices();
			for (int i = 0; i < found.length; i++) {
				// One lookup per device each run, so a device found again is looked up again.
				TaskScheduler.getInstance().schedule(new DiscoveryTask(found[i]));
			}
		} catch (Exception e) {
			throw new WrappedException(e);
		}
	}

	/** Cancelling the inquiry lets a queued send cut in. */
	public final void cancel() throws WrappedException {
		try {
			scanner.cancelInquiry();
		} catch (Exception e) {
			throw new WrappedException(e);
		}
	}

	public final boolean isCancellable() {
		return true;
	}

	public final boolean isDue(long now) {
		return now >= due;
	}

	public final void execute() {
		due = System.currentTimeMillis() + PAUSE;
	}
}
