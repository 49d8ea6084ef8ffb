package unnamed;

import com.galnotro.appengine.MainUI;

/**
 * Lazily created singleton that registers itself with the EventDispatcher and turns navigation
 * requests into MainUI modes.
 */
public final class MainController implements Listener, Callback, TaskErrorListener
{
	/**
	 * Must be assigned before any show or navigate call; the constructor leaves it null.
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
		mainUi.setMode(5, null);
	}


	public final void broadcastStop()
	{
	}


	public final void broadcastEvent(SystemEvent value0)
	{
	}


	public final void broadcastMessage(String value0, String value1)
	{
	}

	public final void showItem(BtDevice value0)
	{
		mainUi.setMode(8, value0);
	}

	public final void showSecondary(BtDevice value0)
	{
		mainUi.setMode(7, value0);
	}

	public final void showSettings()
	{
		mainUi.setMode(6, null);
	}

	public final void showEditor(BtDevice value0)
	{
		mainUi.setMode(4, value0);
	}

	/**
	 * Passes a raw mode number with no device; the named show methods use modes 4 to 8.
	 */
	public final void navigate(int value0)
	{
		mainUi.setMode(value0, null);
	}

	public final void onError(BackgroundTask value0, WrappedException value1)
	{
	}
}
