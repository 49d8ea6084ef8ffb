package unnamed;

import com.galnotro.appengine.MainUI;

/**
 * Lazily created singleton that registers itself with the EventDispatcher and turns tracker and
 * send events into MainUI event codes.
 */
public final class MainController implements Listener, Callback, TaskErrorListener
{
	/**
	 * Must be assigned before any call that passes an event on; the constructor leaves it null.
	 */
	public MainUI mainUi;
	public static MainController instance = null;

	public MainController()
	{
		EventDispatcher.getInstance().addListener(this);
		mainUi = null;
	}

	public static synchronized MainController getInstance()
	{
		if (instance == null)
		{
			instance = new MainController();
		}
		return instance;
	}


	public final void showMainMenu()
	{
		mainUi.onEvent(5, null);
	}


	public final void broadcastStop()
	{
	}


	public final void broadcastEvent(SystemEvent event)
	{
	}


	public final void broadcastMessage(String address, String name)
	{
	}

	public final void presenceChanged(BtDevice device)
	{
		mainUi.onEvent(8, device);
	}

	public final void deviceUpdated(BtDevice device)
	{
		mainUi.onEvent(7, device);
	}

	public final void nameChanged()
	{
		mainUi.onEvent(6, null);
	}

	public final void deviceDetected(BtDevice device)
	{
		mainUi.onEvent(4, device);
	}

	/**
	 * Passes a raw event code with no device; the named methods above use codes 4 to 8.
	 */
	public final void report(int code)
	{
		mainUi.onEvent(code, null);
	}

	public final void onError(BackgroundTask task, WrappedException e)
	{
	}
}
