package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

/**
 * A submenu shown as its own screen: one entry per item of the menu, and a back command.
 */
public final class MenuDisplay extends List {

	public CommandMenu menu;

	public Command backCommand;

	public MenuDisplay() {
		super("", List.IMPLICIT);
	}

	public final void showMenu(CommandMenu menu) {
		this.menu = menu;
		setTitle(menu.getLabel());
		deleteAll();
		for (int i = 0; i < menu.size(); i++) {
			// Row i is item i of menu, so a selected index reads back as menu.getItem(index).
			append(menu.getItem(i).getLabel(), null);
		}
		backCommand = new Command(menu.backLabel, Command.BACK, 1);
		addCommand(backCommand);
	}
}
