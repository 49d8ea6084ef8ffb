package unnamed;

/**
 * Notifies listeners after every task run, whether it succeeded or failed.
 */
public interface TaskErrorListener {
	/**
	 * Called after a task has run.
	 * 
	 * @param task
	 *            The task that ran.
	 * @param e
	 *            The error raised by the task, or {@code null} if there was none.
	 */
	public void onError(BackgroundTask task,
            WrappedException e);

    
}
