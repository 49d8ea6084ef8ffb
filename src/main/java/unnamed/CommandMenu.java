package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

/**
 * A menu of commands; its items are GameCommands, and a CommandMenu item is a submenu.
 */
public final class CommandMenu extends GameCommand {

	public String backLabel;

	private Vector items = new Vector();

	public CommandMenu(String label, String backLabel, int commandType) {
		super(label, commandType, 1);
		this.backLabel = backLabel;
	}

	public final void addItem(GameCommand item) {
		items.addElement(item);
	}

	public final GameCommand getItem(int i) {
		return (GameCommand) items.elementAt(i);
	}

	/** The command put on the canvas for item i: the item itself. */
	public final Command getCommand(int i) {
		// An item is itself a Command, so findCommand can match it by identity.
		return getItem(i);
	}

	public final int size() {
		return items.size();
	}

	/** The item behind a command on the canvas, or null. */
	public final GameCommand findCommand(Command command) {
		for (int i = 0; i < size(); i++) {
			// Identity, not equals: only the very object put on the canvas matches.
			if (getCommand(i) == command) {
				return getItem(i);
			}
		}
		return null;
	}

	/** True when the other menu holds the same commands as this one. */
	public final boolean contains(CommandMenu other) {
		// Each item of other needs some match here, and repeats are not counted: other [a, a]
		// matches this [a, b].
		if ((other == null) || (other.size() != size())) {
			return false;
		}
		for (int i = 0; i < other.size(); i++) {
			boolean found = false;
			for (int j = 0; (j < size()) && !found; j++) {
				found = getItem(j).isSameAs(other.getItem(i));
			}
			if (!found) {
				return false;
			}
		}
		return true;
	}
}
