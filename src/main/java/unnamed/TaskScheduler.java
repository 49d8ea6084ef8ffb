/*
 * Runs background tasks one at a time on a single worker thread, highest priority first. schedule
 * hands each task to enqueue, which files it in one of four queues by its priority value (10, 5, 3
 * or 0). The worker loop takes the first startable task from the highest non-empty queue, runs
 * perform and reports the outcome through EventDispatcher.onError. Tasks that implement
 * Schedulable go to a deferred list after running and return to a queue once isDue says so.
 */
package unnamed;

import java.util.Vector;

public final class TaskScheduler {
	public static TaskScheduler instance = null;

	/**
	 * Read by the worker at the top of each loop pass; volatile so the false set by shutdown is
	 * seen by that thread.
	 */
	public volatile boolean running = true;

	public Worker worker;

	/**
	 * Thread that runs the queued tasks, highest priority queue first.
	 */
	final class Worker extends Thread {

		public Vector deferredTasks = new Vector();

		public Vector urgentTasks = new Vector();

		public Vector highTasks = new Vector();

		public Vector normalTasks = new Vector();

		public Vector lowTasks = new Vector();

		public volatile BackgroundTask currentTask = null;

		public final void cancelCurrent() {
			try {
				if (currentTask != null) {
					currentTask.cancel();
				}
			} catch (WrappedException e) {
			}
		}

		public final void cancelSendingTasks() {

			System.err.println("cancelSendingTask");
			try {

				if ((currentTask != null)
						&& (currentTask instanceof FileSendingTask)) {
					currentTask.cancel();
				}

				System.err.println("Removing sending tasks from queue");

				// A throwaway FileSendingTask is built only to read the priority such tasks have,
				// which picks the one queue to clean; the other queues are not searched.
				FileSendingTask sender = new FileSendingTask(null);

				switch (sender.priority) {
				case 3:
					removeSendingTasks(normalTasks);
					break;
				case 0:
					removeSendingTasks(lowTasks);
					break;
				case 5:
					removeSendingTasks(highTasks);
					break;
				case 10:
					removeSendingTasks(urgentTasks);
					break;
				default:
				}

			} catch (Exception ex) {
			}
		}

		public final void clearQueues() {
			synchronized (urgentTasks) {
				urgentTasks.removeAllElements();
			}
			synchronized (highTasks) {
				highTasks.removeAllElements();
			}
			synchronized (normalTasks) {
				normalTasks.removeAllElements();
			}
			synchronized (lowTasks) {
				lowTasks.removeAllElements();
			}
			synchronized (deferredTasks) {
				deferredTasks.removeAllElements();
			}
		}

		private void requeueCurrent() {
			((Schedulable) currentTask).execute();
			deferredTasks.addElement(currentTask);
		}

		private BackgroundTask pollReady(Vector queue) {
			for (int i = 0; i < queue.size(); i++) {
				BackgroundTask task = (BackgroundTask) queue
						.elementAt(i);
				// canStart takes no task, so when it returns true the first task in the queue is
				// taken, and when it returns false none is.
				if (BackgroundTask.canStart()) {
					queue.removeElementAt(i);
					return task;
				}
			}
			return null;
		}

		private BackgroundTask nextTask() {
			BackgroundTask next = null;
			// The isEmpty checks skip locking empty queues; each lock is held only while that
			// queue is polled.
			if (!urgentTasks.isEmpty()) {
				synchronized (urgentTasks) {
					next = pollReady(urgentTasks);
				}
			}
			if (!highTasks.isEmpty() && next == null) {
				synchronized (highTasks) {
					next = pollReady(highTasks);
				}
			}
			if (!normalTasks.isEmpty() && next == null) {
				synchronized (normalTasks) {
					next = pollReady(normalTasks);
				}
			}
			if (!lowTasks.isEmpty() && next == null) {
				synchronized (lowTasks) {
					next = pollReady(lowTasks);
				}
			}
			return next;
		}

		private void promoteDueTasks() {
			long now = System.currentTimeMillis();
			// Snapshots and empties the deferred list, then puts back each task that is not yet
			// due; due tasks go through enqueue into their priority queue.
			Schedulable[] deferred = new Schedulable[deferredTasks
					.size()];
			deferredTasks.copyInto(deferred);
			deferredTasks.removeAllElements();
			for (int i = 0; i < deferred.length; i++) {
				if (deferred[i].isDue(now)) {
					enqueue((BackgroundTask) deferred[i]);
				} else {
					deferredTasks.addElement(deferred[i]);
				}
			}
		}

		private void removeSendingTasks(Vector tasks) {
			synchronized (tasks) {
				for (int i = 0; i < tasks.size(); i++) {
					Object o = tasks.elementAt(i);
					if (o instanceof FileSendingTask) {
						tasks.removeElementAt(i);
						// Steps back so the element that shifted into slot i after the removal is
						// checked as well.
						i--;
					}
				}
			}
		}

		public final void run() {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}

			while (TaskScheduler.this.running) {
				boolean succeeded = true;
				if (!deferredTasks.isEmpty()) {
					promoteDueTasks();
				}
				try {
					currentTask = nextTask();
					if (currentTask == null) {
						// Nothing is ready, so the loop polls again after 200 ms; shutdown's
						// interrupt ends this sleep early, and the loop then sees running false.
						Thread.sleep(200);
					} else {
						if (currentTask instanceof InquiryTask)
							System.err.println("\n"+
									"===========================Inquiry ==================");
						currentTask.perform();
						EventDispatcher.getInstance().onError(currentTask, null);
					}

				} catch (WrappedException e) {
					succeeded = false;
					EventDispatcher.getInstance().onError(currentTask,
							e);
				} catch (RuntimeException e) {
					// A task that fails unchecked is reported like one that fails checked, and the
					// worker goes on.
					succeeded = false;
					EventDispatcher.getInstance().onError(currentTask,
							new WrappedException(e));
				} catch (InterruptedException ie) {
					// interrupted while waiting; ignored
				} catch (OutOfMemoryError error) {
					// succeeded stays true here, so a DiscoveryTask that runs out of memory is not
					// put back in the deferred list.
					System.err
							.println("hi out of memory in task sheduler !!!");
				} finally {
					// re-enqueue the task, except a DiscoveryTask that ran without error
					if (!((currentTask != null)
							&& (currentTask instanceof DiscoveryTask)
							&& (succeeded))
							&& (currentTask != null)
							&& (currentTask instanceof Schedulable)) {
						requeueCurrent();
					}
				}

			}
		}

		public final void enqueue(BackgroundTask task) {
			switch (task.priority) {
			case 3:
				synchronized (normalTasks) {
					normalTasks.addElement(task);
				}
				break;
			case 0:
				synchronized (lowTasks) {
					lowTasks.addElement(task);
				}
				break;
			case 5:
				synchronized (highTasks) {
					highTasks.addElement(task);
				}
				break;
			case 10:
				synchronized (urgentTasks) {
					urgentTasks.addElement(task);
					// An urgent task also cancels whatever task is running.
					cancelCurrent();
				}
				break;
			// Any other priority value matches no case, so the task is never queued.
			default:
			}
			if (task instanceof FileSendingTask) {
				// A new file send cancels the running task if it is cancellable, whatever the new
				// task's priority.
				if ((currentTask != null) && (currentTask.isCancellable())) {
					try {
						currentTask.cancel();
					} catch (WrappedException ex) {
					}
				}
			}
		}
	}

	public TaskScheduler() {
		worker = new Worker();
		worker.start();
	}

	public final void cancelSending() {
		worker.cancelSendingTasks();
	}

	public static synchronized TaskScheduler getInstance() {
		if (instance == null) {
			instance = new TaskScheduler();
		}
		return instance;
	}

	public final void schedule(BackgroundTask task) {
		worker.enqueue(task);
	}

	public final void shutdown() {

		// Order matters: clearing running first lets the loop exit, the interrupt wakes a sleeping
		// worker, and join blocks until any task still in perform returns; only then is the last
		// task cancelled.
		running = false;
		worker.clearQueues();
		worker.interrupt();
		System.out.println("Waiting for it to die");
		try {
			worker.join();
		} catch (InterruptedException e) {
		}
		System.out.println("is it alive?: " + worker.isAlive());
		worker.cancelCurrent();

	}
}
