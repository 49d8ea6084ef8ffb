package unnamed;

import javax.microedition.lcdui.Command;

/**
 * The soft keys and command menu of a MenuCanvas: a primary (OK) command, a secondary (BACK)
 * command and the commands of the current menu.
 */
public abstract class CommandBar {

	/** Holds the OK slot while no primary item is set. */
	public static final Command DEFAULT_COMMAND = new Command("OK", Command.OK, 1);

	public MenuCanvas canvas;

	public CommandMenu menu;

	/**
	 * Starts as the shared DEFAULT_COMMAND rather than null.
	 */
	public Command primaryCommand = DEFAULT_COMMAND;

	/** Not on the canvas until an item is set; a command, since the host does not remove null. */
	public Command secondaryCommand = new Command("", Command.BACK, 1);

	/**
	 * Null until setPrimaryItem is called, so the OK key may have no item behind it.
	 */
	public GameCommand primaryItem;

	public GameCommand secondaryItem;

	public CommandBar(MenuCanvas canvas) {
		this.canvas = canvas;
	}

	public abstract void setMenu(GameCommand menu);

	public abstract void setPrimaryItem(GameCommand item);

	public abstract void setSecondaryItem(GameCommand item);
}
