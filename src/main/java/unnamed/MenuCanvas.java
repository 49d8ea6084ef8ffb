/*
 * Draws a scrolling list of MenuItem rows on a Canvas, tracking selectedIndex and the visible
 * window firstVisible to lastVisible, plus a proportional scroll bar. Released keys move the
 * selection and are forwarded to the outer listener as GameCommand objects. Soft keys go through a
 * CommandBar: the primary and secondary commands fire their items, and items in its menu either
 * fire or open as MenuDisplay screens pushed on ScreenStack, handled by MenuSelectListener.
 * invalidate queues loadMenu through callSerially, and loadMenu rebuilds the bar from MenuRegistry
 * for the current title and selected row.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scrolling list of MenuItem rows drawn by hand, with a soft-key command bar whose menus open as
 * separate MenuDisplay screens.
 */
public final class MenuCanvas extends Canvas
{
	/**
	 * The outer listener, set through the overridden setCommandListener; while it is null, fired
	 * commands and key events go nowhere.
	 */
	public CommandListener listener = null;
	/**
	 * Cached from getWidth and getHeight on the first paint only; -1 until then.
	 */
	private int height = -1;
	private int width = -1;
	/**
	 * The highlighted row, or -1 when the list is empty; addItem sets it to 0 when the first row
	 * arrives.
	 */
	public int selectedIndex = -1;

	/**
	 * Font metrics are computed lazily on the first paint.
	 */
	private int normalLineHeight = -1;
	private int boldLineHeight = -1;
	private int ellipsisWidth = -1;
	private Font boldFont;
	private Font normalFont;

	public static String DEFAULT_SCREEN_ID = "UNASSIGNED_SCREEN_ID";

	/**
	 * The window of rows on screen: paint recomputes lastVisible, while the key, removal and
	 * selection code move firstVisible to keep the selection inside it.
	 */
	private int firstVisible = 0;
	private int lastVisible = 0;

	public String title;
	/**
	 * Set by invalidate and cleared by a successful loadMenu; scheduleRepaint queues loadMenu only
	 * while it is true.
	 */
	private boolean dirty;
	private Runnable repaintTask;

	/**  command bar for this menu canvas. */
	private CommandBar commandBar;
	/** Sub menu that is currently loaded. */
	private MenuDisplay activeMenu;
	/**
	 * True while the top-level menu has been reopened by a back press in MenuSelectListener, so
	 * the next back press clears it instead of reopening it.
	 */
	private boolean returning;

	private int highlightColor = 0x45bfaa;

	private Vector items = null;
	private boolean showIcons = true;

	public MenuCanvas(boolean showIconsInit, String titleInit)
	{
		super();
		activeMenu = null;
		dirty = true;
		title = null;
		returning = false;
		repaintTask = null;
		commandBar = CommandHandlerFactory.create(this);
		showIcons = showIconsInit;

		items = new Vector();

		title = titleInit;
		repaintTask =
			new Runnable()
			{
				public final void run()
				{
					loadMenu();
				}
			};

		// Installed through super so the soft keys stay bound here even after callers replace the
		// outer listener. Primary and secondary commands fire their items. A command found in the
		// bar's menu either opens a nested MenuDisplay or fires. Anything else fires unchanged
		// only when the bar has no menu.
		super.setCommandListener
		(
			new CommandListener()
			{
				public final void commandAction(Command command, Displayable d)
				{
					Command leftCommand = commandBar.primaryCommand;
					Command leftTarget = commandBar.primaryItem;
					Command rightCommand = commandBar.secondaryCommand;
					Command rightTarget = commandBar.secondaryItem;
					CommandMenu menu = commandBar.menu;
					try
					{
						if (command == leftCommand)
						{
							notifyCommand(MenuCanvas.this, leftTarget);
							return;
						}
						else if (command == rightCommand)
						{
							notifyCommand(MenuCanvas.this, rightTarget);
							return;
						}
						else if (menu != null)
						{
							GameCommand item;
							item = menu.findCommand(command);
							if (item instanceof CommandMenu)
							{
								activeMenu = new MenuDisplay();
								activeMenu.setCommandListener(new MenuSelectListener(MenuCanvas.this));
								activeMenu.showMenu((CommandMenu)item);
								ScreenStack.getInstance().pushScreen(activeMenu);
								return;
							}
							else if (item instanceof GameCommand)
							{
								notifyCommand(MenuCanvas.this, item);
								return;
							}
						}

						// Reached with a menu present only when findCommand returned null; such
						// commands are dropped.
						if (menu == null)
						{
							notifyCommand(MenuCanvas.this, command);
						}
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
		);
	}

	public MenuCanvas()
	{
		this(false, DEFAULT_SCREEN_ID);
	}

	/**
	 * These static accessors give MenuSelectListener access to the private command bar, active
	 * menu and returning flag.
	 */
	public static CommandBar getCommandBar(MenuCanvas m)
	{
		return m.commandBar;
	}

	public static void notifyCommand(MenuCanvas m, Command c)
	{
		m.fireCommand(c);
	}

	public static MenuDisplay getActiveMenu(MenuCanvas m)
	{
		return m.activeMenu;
	}

	public static MenuDisplay setActiveMenu(MenuCanvas m, MenuDisplay a)
	{
		m.activeMenu = a;
		return a;
	}

	public static boolean isReturning(MenuCanvas m)
	{
		return m.returning;
	}

	public static boolean setReturning(MenuCanvas m, boolean v)
	{
		m.returning = v;
		return v;
	}

	private void setCommandMenu(GameCommand command)
	{
		commandBar.setMenu(command);
	}

	private void setLeftCommand(GameCommand command)
	{
		commandBar.setPrimaryItem(command);
	}

	private void setRightCommand(GameCommand command)
	{
		commandBar.setSecondaryItem(command);
	}

	/**
	 * @param item
	 * @return index at which the item was added
	 */
	public final synchronized int addItem(MenuItem item)
	{
		int result;
		result = items.size();
		// The first row added becomes the selection, so a list that was empty starts at index 0.
		if (items.size() == 0)
		{
			selectedIndex = 0;
		}
		items.addElement(item);
		repaint();
		return result;
	}

	public final synchronized int addItemWithIcons(String text, Image icon0, Image icon1, Image icon2, int style)
	{
		return addItem(new MenuItem(text, icon0, icon1, icon2, style));
	}

	/**
	 * Removing the last row while it is selected, or a row before the selected last row, moves the
	 * selection up and scrolls so it stays visible. Removing another earlier row leaves
	 * selectedIndex unchanged, so it then points at the next row.
	 */
	public final synchronized void removeItem(int index)
	{
		items.removeElementAt(index);
		// The window is adjusted only in this branch; removing an earlier row while a later row is
		// selected shifts rows without touching firstVisible.
		if ((index == selectedIndex) || (selectedIndex > (items.size() - 1)))
		{
			if (items.size() == 0)
			{
				selectedIndex = -1;
				firstVisible = 0;
				lastVisible = 0;
			}
			else if (selectedIndex > (items.size() - 1))
			{
				selectedIndex = items.size() - 1;
				if (selectedIndex < firstVisible)
				{
					firstVisible = selectedIndex;
				}
				else if (selectedIndex > lastVisible)
				{
					// visibleItems is the window span minus one: with firstVisible 1 and
					// lastVisible 4 it is 3, so a selection of 6 moves firstVisible to 3.
					int visibleItems = lastVisible - firstVisible;
					firstVisible = Math.max(selectedIndex - visibleItems, 0);
				}
			}
			// invalidate makes loadMenu rebuild the command bar for the new selection; other
			// removals only repaint.
			invalidate();
		}
		repaint();
	}

	public final synchronized void clearItems()
	{
		items.removeAllElements();
		firstVisible = 0;
		lastVisible = 0;
		selectedIndex = -1;
		invalidate();
		repaint();
	}

	private void fireCommand(Command c)
	{
		if (listener != null)
		{
			listener.commandAction(c, this);
		}
	}

	private MenuItem getItem(int index)
	{
		// Indexes past the end give null; a negative index still reaches Vector.elementAt, which
		// throws.
		if (index >= (items.size()))
		{
			return null;
		}
		return (MenuItem)items.elementAt(index);
	}

	/**
	 *
	 * @param index : index of the item
	 * @return : null if no item at the given index is found, the item's text otherwise
	 */
	public final String getItemText(int index)
	{
		if (index >= items.size())
		{
			return null;
		}
		return ((MenuItem)items.elementAt(index)).text;
	}

	public final void hideNotify()
	{
	}

	private void invalidate()
	{
		// Marks the command bar stale and queues its rebuild; callers request the list repaint
		// separately.
		dirty = true;
		scheduleRepaint();
	}

	public final void keyReleased(int keyCode)
	{
		if (getGameAction(keyCode) == Canvas.UP)
		{
			if (selectedIndex > 0)
			{
				selectedIndex--;
				// Moving up scrolls only when the selection reaches the top of the window, and the
				// next paint corrects lastVisible.
				if (selectedIndex <= firstVisible)
				{
					firstVisible = selectedIndex;
				}
				repaint();
				invalidate();
			}
		}
		else if (getGameAction(keyCode) == Canvas.DOWN)
		{
			if (selectedIndex < (items.size() - 1))
			{
				selectedIndex = selectedIndex + 1;
				// Moving down past lastVisible keeps the window span: with firstVisible 0 and
				// lastVisible 4, selecting 5 sets firstVisible to 1.
				if (selectedIndex > lastVisible)
				{
					int visibleItems = lastVisible - firstVisible;
					firstVisible = selectedIndex - visibleItems;
				}
				repaint();
				invalidate();
			}
		}

		// Every UP, DOWN, LEFT, RIGHT and GAME_A to GAME_D release is forwarded as a GameCommand
		// carrying the game action, after any selection change above.
		if ((listener != null) && ((getGameAction(keyCode) == Canvas.UP) || (getGameAction(keyCode) == Canvas.DOWN) ||
		        (getGameAction(keyCode) == Canvas.LEFT) || (getGameAction(keyCode) == Canvas.RIGHT) ||
		        (getGameAction(keyCode) == Canvas.GAME_A) || (getGameAction(keyCode) == Canvas.GAME_B) || (getGameAction(keyCode) == Canvas.GAME_C) ||
		        (getGameAction(keyCode) == Canvas.GAME_D)))
		{
			GameCommand gc = new GameCommand(GameCommand.actionName, Command.SCREEN, GameCommand.defaultPriority, getGameAction(keyCode));
			listener.commandAction(gc, this);
		}
		else if (listener != null)
		{
			getGameAction(keyCode);
		}

		super.keyReleased(keyCode);
	}

	public final synchronized void paint(Graphics g)
	{
		// The first paint caches the size and fonts; the size is not read again afterwards.
		if (normalFont == null)
		{
			width = getWidth();
			height = getHeight();
			normalFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
			normalLineHeight = normalFont.getHeight();
			boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
			boldLineHeight = boldFont.getHeight();
			ellipsisWidth = normalFont.stringWidth("...");
            // Line heights are never below 15 pixels, even for small fonts.
            if(normalLineHeight<15)
                normalLineHeight = 15;
            if(boldLineHeight<15)
                boldLineHeight = 15;
		}

		g.setColor(0xffffff);
		g.fillRect(0, 0, width, height);

		int y = 0;
		int offsetX = 0;
		// Rows are drawn downward from firstVisible, and y advances by each row's own plain or
		// bold line height.
		for (int i = firstVisible; i < items.size(); i++)
		{
			MenuItem item = (MenuItem)items.elementAt(i);
            // Text starts at x 17, or at x 1 when icons are enabled but this row has no first
            // icon.
            offsetX = 17;
			if (showIcons && (item.getIcon(0) == null))
			{
				offsetX = 1;
			}

            int lineheight = 0;
            if(item.style==Font.STYLE_PLAIN)
            {
                g.setFont(normalFont);
                lineheight = normalLineHeight;
            }
            else
            {
                g.setFont(boldFont);
                lineheight = boldLineHeight;
            }


			int colwidth = 0;
			String s = null;
			if (item.text != null)
			{
				// Text width is the canvas width less 4, less 13 per shown icon; the first icon's
				// 13 is also taken when showIcons is false. Example: width 176 with two shown
				// icons gives 172 - 26 = 146.
				colwidth = width-4;
				if ((item.getIcon(0) != null) && item.isIconShown(0) || !showIcons)
				{
					colwidth = colwidth-13;
				}
				if ((item.getIcon(1) != null) && item.isIconShown(1))
				{
					colwidth = colwidth-13;
				}
				if ((item.getIcon(2) != null) && item.isIconShown(2))
				{
					colwidth = colwidth-13;
				}
				s = truncateText(item.text, colwidth, g.getFont());
			}

			if ((selectedIndex != -1) && (i == selectedIndex))
			{
				g.setColor(0);
				// The highlight is a dark box offset by 1 pixel under a colored box, and it is
				// always normalLineHeight tall, even on bold rows.
				g.fillRect(1, y+1, width-4, normalLineHeight);
				g.setColor(highlightColor);
				g.fillRect(0, y, width-4, normalLineHeight);
			}
			g.setColor(item.color);
			// A row with null text draws nothing and does not advance y.
			if (s != null)
			{
                y += lineheight;
				if ((item.getIcon(0) != null) && item.isIconShown(0))
				{
					g.drawImage(item.getIcon(0), 0, y-2, Graphics.BOTTOM | Graphics.LEFT);
				}
				if ((item.getIcon(1) != null) && item.isIconShown(1))
				{
					// Icons 1 and 2 sit at x width-30 and width-17, anchored at their bottom 2
					// pixels above y.
					g.drawImage(item.getIcon(1), width-4-26, y-2, Graphics.BOTTOM | Graphics.LEFT);
				}
				if ((item.getIcon(2) != null) && item.isIconShown(2))
				{
					g.drawImage(item.getIcon(2), width-4-13, y-2, Graphics.BOTTOM | Graphics.LEFT);
				}


				g.drawString(s, offsetX, y-1, Graphics.BOTTOM | Graphics.LEFT);
			}

			// Drawing stops once another row would pass the bottom; lastVisible records the last
			// row reached, which the scrolling code relies on.
			if ((y + normalLineHeight) > height)
			{
				lastVisible = i;
				break;
			}
			lastVisible = i;
		}

		// Display Scroll bar if necessary
		if (items.size() > 0)
		{
			int scrollLeft = 0;
			int scrollX = width - 3;
			g.setColor(0xffffff);
			g.fillRect(scrollX-1, 0, 4, height);
			g.setColor(0x89AAAD);
			g.fillRect(scrollX, 0, 3, height);
			// The thumb position is proportional to the selection: height 200, 10 rows and
			// selection 4 give y 80 and a thumb height of max(20, 12) = 20.
			int scrollY = (height * selectedIndex) / items.size();
			int scrollHeight = Math.max(height / items.size(), 12);
			g.setColor(0xffffff);
			g.fillRect(scrollX, scrollY-1, 3, scrollHeight+2);
			g.setColor(0x648Abf);
			g.fillRect(scrollX, scrollY, 3, scrollHeight);
		}
	}

	public final void loadMenu()
	{
		Command leftCommand = commandBar.primaryItem;
		Command rightCommand = commandBar.secondaryItem;
		CommandMenu menu = commandBar.menu;
		try
		{
			MenuRegistry manager = MenuRegistry.getInstance();

			int menuId;
			// With no selection, menu id 14 is used; otherwise the selected row's menuId picks the
			// registry entry for this screen's title.
			if (selectedIndex == -1)
			{
				menuId = 14;
			}
			else
			{
				MenuItem item = getItem(selectedIndex);
				menuId = item.menuId;
			}

			GameCommand[] items = manager.getItems(title, menuId);
			if (items == null)
			{
				// A null result leaves the bar unchanged and dirty still set.
				return;
			}
			// The labels come from manager.current as it stands after the getItems call.
			MenuDefinition lastDefinition = manager.current;
			CommandMenu definedMenu = new CommandMenu(lastDefinition.label, lastDefinition.backLabel, Command.SCREEN);
			for (int i = 0; i < items.length; i++)
			{
				definedMenu.addItem(items[i]);
			}
			// The bar's menu is replaced only when CommandMenu.contains reports that the new menu
			// does not hold the existing one.
			if (!definedMenu.contains(menu))
			{
				setCommandMenu(definedMenu);
			}

			// Ids 103 and 102 fetch the primary and secondary soft-key items; each is replaced
			// only when isSameAs reports a different command.
			GameCommand leftItem = manager.getItem(title, 103);
			if ((leftItem != null) && (!leftItem.isSameAs(leftCommand)))
			{
				setLeftCommand(leftItem);
			}
			GameCommand rightItem = manager.getItem(title, 102);
			if ((rightItem != null) && (!rightItem.isSameAs(rightCommand)))
			{
				setRightCommand(rightItem);
			}
			// dirty is cleared only when the whole rebuild gets this far; an exception leaves it
			// set, so the next scheduleRepaint queues loadMenu again.
			dirty = false;

			manager.cacheBuffer(items);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Overrides Canvas.setCommandListener, so callers register the outer listener while the
	 * internal one stays on the canvas.
	 */
	public final void setCommandListener(CommandListener c)
	{
		listener = c;
	}

	public final void setSelected(int i, boolean selected)
	{
		// Indexes past the end are ignored; passing false only repaints and leaves the selection
		// as it is.
		if (i >= items.size())
		{
			return;
		}
		if (selected)
		{
			selectedIndex = i;
			if (selectedIndex < firstVisible)
			{
				firstVisible = selectedIndex;
			}
			else if (selectedIndex > lastVisible)
			{
				int visibleItems = lastVisible - firstVisible;
				firstVisible = Math.max(selectedIndex - visibleItems, 0);
			}
			invalidate();
		}
		repaint();
	}

	public final void showNotify()
	{
		// Becoming visible queues loadMenu only if the bar is still stale.
		scheduleRepaint();
	}

	public final int getItemCount()
	{
		return items.size();
	}

	/**
	 * Truncate the given string to fit within the maximum width. If the
	 * string needs to be truncated, an ellipsis is added.
	 */
	private final String truncateText(String text, int maxWidth, Font f)
	{
		// Example: maxWidth 100, ellipsisWidth 15 and 7-pixel characters. Characters are kept
		// while the running width plus the next one stays under 85, so 12 characters (84 pixels)
		// are kept and "..." is appended.
		if (f.substringWidth(text, 0, text.length()) < maxWidth)
		{
			return text;
		}
		int length = text.length();
		int w = 0;
		int i = 0;
		StringBuffer buf = new StringBuffer(length);
		while (i < length)
		{
			char ch = text.charAt(i);
			int chWidth = f.charWidth(ch);
			if (w + chWidth >= maxWidth - ellipsisWidth)
			{
				buf.append("...");
				break;
			}
			else
			{
				buf.append(ch);
				w += chWidth;
				i++;
			}
		}
		return buf.toString();
	}

	private void scheduleRepaint()
	{
		if (dirty)
		{
			// callSerially runs loadMenu after pending repaints, outside the calling method.
			ScreenStack.getInstance().display.callSerially(repaintTask);
		}
	}

}
