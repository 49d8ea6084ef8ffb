/*
 * Handles commands from a MenuDisplay sub-menu opened by a MenuCanvas, reaching the canvas's
 * private state through its static accessors. Selecting a nested CommandMenu pushes another
 * MenuDisplay with a new listener. Selecting a plain command returns to the canvas and fires it.
 * The back command pops one screen and updates the active menu and the returning flag.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class MenuSelectListener implements CommandListener
{
	private final MenuCanvas canvas;

	public MenuSelectListener(MenuCanvas m)
	{
		canvas = m;
	}

	public final void commandAction(Command c, Displayable d)
	{
		CommandMenu menu = MenuCanvas.getCommandBar(canvas).menu;

		try
		{
			if (c == List.SELECT_COMMAND)
			{
				GameCommand item = MenuCanvas.getActiveMenu(canvas).menu.getItem(MenuCanvas.getActiveMenu(canvas).getSelectedIndex());
				if (item instanceof CommandMenu)
				{
					MenuCanvas.setActiveMenu(canvas, new MenuDisplay());
					MenuCanvas.getActiveMenu(canvas).setCommandListener(new MenuSelectListener(canvas));
					MenuCanvas.getActiveMenu(canvas).showMenu((CommandMenu)item);
					ScreenStack.getInstance().pushScreen(MenuCanvas.getActiveMenu(canvas));
					return;
				}
				else if (item instanceof GameCommand)
				{
					// The stack is unwound to the canvas before the command fires and the canvas
					// is shown again.
					ScreenStack.getInstance().popTo(canvas);
					MenuCanvas.notifyCommand(canvas, item);
					MenuCanvas.setActiveMenu(canvas, null);
					ScreenStack.getInstance().display.setCurrent(canvas);
					return;
				}
			}
			else if (c == MenuCanvas.getActiveMenu(canvas).backCommand)
			{
				Displayable screen = ScreenStack.getInstance().popScreen();
				// Popping onto the canvas with no return in progress reopens the top-level bar
				// menu and sets returning, so the next back press takes the branch that clears it.
				if ((screen == canvas) && (!MenuCanvas.isReturning(canvas)))
				{
					MenuCanvas.setActiveMenu(canvas, new MenuDisplay());
					MenuCanvas.getActiveMenu(canvas).setCommandListener(new MenuSelectListener(canvas));
					MenuCanvas.getActiveMenu(canvas).showMenu(menu);
					MenuCanvas.setReturning(canvas, true);
					ScreenStack.getInstance().pushScreen(MenuCanvas.getActiveMenu(canvas));
				}
				else if (MenuCanvas.isReturning(canvas))
				{
					MenuCanvas.setActiveMenu(canvas, null);
					MenuCanvas.setReturning(canvas, false);
				}
				else if (screen instanceof MenuDisplay)
				{
					MenuCanvas.setActiveMenu(canvas, (MenuDisplay)screen);
				}
				else
				{
					MenuCanvas.setActiveMenu(canvas, null);
					ScreenStack.getInstance().display.setCurrent(canvas);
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
