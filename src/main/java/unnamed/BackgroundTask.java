package unnamed;

/**
 * A unit of work run by the TaskScheduler worker. The priority picks the queue: 0 low, 3 normal,
 * 5 high, 10 urgent.
 */
public abstract class BackgroundTask {

	/**
	 * Defaults to 0, the low queue, until setPriority is called.
	 */
	public int priority = 0;

	public final void setPriority(int priority) {
		this.priority = priority;
	}

	public abstract void perform() throws WrappedException;

	public void cancel() throws WrappedException {
	}

	/**
	 * By default a task runs to its end, and cancel does nothing.
	 */
	public boolean isCancellable() {
		return false;
	}

	/** Tasks wait for nothing before they start. */
	public static boolean canStart() {
		return true;
	}
}
