package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Handles selection and back on pushed MenuDisplay screens, keeping the canvas's active menu in
 * step with the screen stack.
 */
public final class MenuSelectListener implements CommandListener
{
	private final MenuCanvas outer;

	public MenuSelectListener(MenuCanvas m)
	{
		outer = m;
	}

	public final void commandAction(Command c, Displayable d)
	{
		CommandMenu menu = MenuCanvas.getCommandBar(outer).menu;

		try
		{
			if (c == List.SELECT_COMMAND)
			{
				// Choosing a leaf pops back to the canvas before notifying, so the handler runs
				// with the canvas current.
				GameCommand item = MenuCanvas.getActiveMenu(outer).menu.getItem(MenuCanvas.getActiveMenu(outer).getSelectedIndex());
				if (item instanceof CommandMenu)
				{
					MenuCanvas.setActiveMenu(outer, new MenuDisplay());
					MenuCanvas.getActiveMenu(outer).setCommandListener(new MenuSelectListener(outer));
					MenuCanvas.getActiveMenu(outer).showMenu((CommandMenu)item);
					ScreenStack.getInstance().pushScreen(MenuCanvas.getActiveMenu(outer));
					return;
				}
				else if (item instanceof GameCommand)
				{
					ScreenStack.getInstance().popTo(outer);
					MenuCanvas.notifyCommand(outer, item);
					MenuCanvas.setActiveMenu(outer, null);
					ScreenStack.getInstance().display.setCurrent(outer);
					return;
				}
			}
			else if (c == MenuCanvas.getActiveMenu(outer).backCommand)
			{
				// Popping to the canvas reopens the root menu once and marks returning; a second
				// back then only clears the state. Any other screen means the stack is out of
				// step, so the canvas is forced current.
				Displayable screen;
				screen = ScreenStack.getInstance().popScreen();
				if ((screen == outer) && (!MenuCanvas.isReturning(outer)))
				{
					MenuCanvas.setActiveMenu(outer, new MenuDisplay());
					MenuCanvas.getActiveMenu(outer).setCommandListener(new MenuSelectListener(outer));
					MenuCanvas.getActiveMenu(outer).showMenu((CommandMenu)menu);
					MenuCanvas.setReturning(outer, true);
					ScreenStack.getInstance().pushScreen(MenuCanvas.getActiveMenu(outer));
				}
				else if (MenuCanvas.isReturning(outer))
				{
					MenuCanvas.setActiveMenu(outer, null);
					MenuCanvas.setReturning(outer, false);
				}
				else if (screen instanceof MenuDisplay)
				{
					MenuCanvas.setActiveMenu(outer, (MenuDisplay)screen);
				}
				else
				{
					MenuCanvas.setActiveMenu(outer, null);
					ScreenStack.getInstance().display.setCurrent(outer);
					System.err.println("[ERROR] something mess up the stack");
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
