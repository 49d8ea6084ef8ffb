/*
 * A named group holding two separate lists, value entries and menu definitions, each filled
 * through its own addEntry overload.
 */
package unnamed;

import java.util.Vector;

public final class MenuGroup {

	public String name, description;

	private Vector entries;

	private Vector definitions;

	/**
	 * The third argument is never read.
	 */
	public MenuGroup(String name, String description, int unused) {

		definitions = null;
		entries = null;

		this.name = name;
		this.description = description;

		definitions = new Vector();

		entries = new Vector();
	}

	public final void addEntry(LabeledValue entry) {
		entries.addElement(entry);
	}

	public final void addEntry(MenuDefinition definition) {
		definitions.addElement(definition);
	}

	/**
	 * A linear scan that returns the first entry whose value equals id, or null when none does.
	 */
	public final LabeledValue findEntry(int id) {

		int i = 0;
		LabeledValue value = null;

		while (i < entries.size()) {

			value = (LabeledValue) entries.elementAt(i);

			if (value.value == id)
				return value;
			i++;
		}

		return null;
	}

	/**
	 * Returns a copy, so callers can change the array without changing the definition list.
	 */
	public final MenuDefinition[] getDefinitions() {

		MenuDefinition copy[] = new MenuDefinition[definitions.size()];

		definitions.copyInto(copy);

		return copy;
	}
}
