/*
 * Shows a menu's commands, a primary OK command and an optional BACK command directly on the
 * canvas. setMenu and setPrimaryItem both remove the primary command and all menu commands, then
 * add them back with the primary first.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public final class ListCommandHandler extends CommandBar {
	public ListCommandHandler(MenuCanvas canvas) {
		super(canvas);
	}

	public final void setMenu(GameCommand menuInstance) {
		// Only a CommandMenu is accepted; anything else throws before the canvas is touched.
		if (!(menuInstance instanceof CommandMenu))
			throw new IllegalArgumentException("menuInstance is not instanceof Menu");

		canvas.removeCommand(primaryCommand);

		if (menu != null) {
			for (int i = 0; i < menu.size(); i++) {
				Command cmd = menu.getCommand(i);
				canvas.removeCommand(cmd);
			}
		}

		menu = (CommandMenu) menuInstance;

		canvas.addCommand(primaryCommand);

		for (int i = 0; i < menu.size(); i++) {
			Command cmd = menu.getCommand(i);
			canvas.addCommand(cmd);
		}
	}

	public final void setPrimaryItem(GameCommand item) {
		canvas.removeCommand(primaryCommand);

		if (menu != null) {
			for (int i = 0; i < menu.size(); i++) {
				Command cmd = menu.getCommand(i);
				canvas.removeCommand(cmd);
			}
		}

		primaryItem = item;

		// With no item, the primary falls back to the shared default command, so a primary command
		// is always on the canvas.
		if (primaryItem != null) {
			primaryCommand = new Command(primaryItem.getLabel(), Command.OK, 1);
		} else {
			primaryCommand = CommandBar.DEFAULT_COMMAND;
		}

		canvas.addCommand(primaryCommand);

		if (menu != null) {
			for (int i = 0; i < menu.size(); i++) {
				Command cmd = menu.getCommand(i);
				canvas.addCommand(cmd);
			}
		}
	}

	public final void setSecondaryItem(GameCommand item) {
		canvas.removeCommand(secondaryCommand);

		secondaryItem = item;

		// Passing null removes the back command without adding a replacement.
		if (secondaryItem != null) {
			secondaryCommand = new Command(secondaryItem.getLabel(), Command.BACK, 1);
			canvas.addCommand(secondaryCommand);
		} else {
			secondaryCommand = null;
		}
	}
}
