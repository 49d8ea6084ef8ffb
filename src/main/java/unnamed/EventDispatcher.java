/*
 * Singleton that fans each notification out to the registered listeners, calling only those that
 * implement the interface the notification belongs to. Listeners are called in the order they were
 * added, on the caller's thread, and a listener implementing several interfaces receives each
 * matching kind.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * {@code EventDispatcher} is a singleton that forwards notifications to every
 * registered listener that implements the matching interface. Task results
 * come from the task scheduler.
 * 
 * @see TaskScheduler
 * @see BackgroundTask
 * 
 */
public final class EventDispatcher implements Listener, Callback,TaskErrorListener {
	public static EventDispatcher instance;

	/**
	 * Holds any object; entries that implement none of the three interfaces are kept but never
	 * called.
	 */
	public Vector listeners = new Vector();

	public static synchronized EventDispatcher getInstance() {
		if (instance == null) {
			instance = new EventDispatcher();
		}
		return instance;
	}

	public final void broadcastStop() {
		Enumeration e = listeners.elements();
		
		while (e.hasMoreElements()) {
			Object l = e.nextElement();
			if (l instanceof Listener) {
				((Listener) l).broadcastStop();
			}
		}
	}

	public final void broadcastEvent(SystemEvent event) {
		Enumeration e = listeners.elements();
		while (e.hasMoreElements()) {
			Object l = e.nextElement();
			if (l instanceof Listener) {
				((Listener) l).broadcastEvent(event);
			}
		}
	}
	public final void broadcastMessage(String address, String name) {
		Enumeration e = listeners.elements();
		while (e.hasMoreElements()) {
			Object l = e.nextElement();
			if (l instanceof Callback) {
				((Callback) l).broadcastMessage(address, name);
			}
		}
	}
	/**
	 * TaskScheduler calls this after each task it runs, with e null when the task finished without
	 * error.
	 */
	public final void onError(BackgroundTask task,
            WrappedException e){
		Enumeration listenerEnum = listeners.elements();
		while (listenerEnum.hasMoreElements()) {
			Object l = listenerEnum.nextElement();
			if (l instanceof TaskErrorListener) {
				((TaskErrorListener) l).onError(task, e);
			}
		}
}
	public final void addListener(Object l) {
		listeners.addElement(l);
	}

}
