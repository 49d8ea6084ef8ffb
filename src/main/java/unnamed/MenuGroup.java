package unnamed;

import java.util.Vector;

public final class MenuGroup {

	public String name, description;

	private Vector entries;

	private Vector listeners;

	/**
	 * The third argument is not used.
	 */
	public MenuGroup(String arg0, String arg1, int arg2) {

		listeners = null;
		entries = null;

		name = arg0;
		description = arg1;

		listeners = new Vector();

		entries = new Vector();
	}

	public final void addEntry(LabeledValue arg0) {
		entries.addElement(arg0);
	}

	public final void addEntry(MenuDefinition arg0) {
		listeners.addElement(arg0);
	}

	/**
	 * Returns the first entry whose value matches, or null when none does.
	 */
	public final LabeledValue findEntry(int arg0) {

		int i = 0;
		LabeledValue value = null;

		while (i < entries.size()) {

			value = (LabeledValue) entries.elementAt(i);

			if (value.value == arg0)
				return value;
			i++;
		}

		return null;
	}

	/**
	 * Returns a copy, so callers can change the array without changing the listener list.
	 */
	public final MenuDefinition[] getListeners() {

		MenuDefinition definitions[] = new MenuDefinition[listeners.size()];

		listeners.copyInto(definitions);

		return definitions;
	}
}
