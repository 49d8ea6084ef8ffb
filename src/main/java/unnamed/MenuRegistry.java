package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;

public final class MenuRegistry {

	private Hashtable bindingsByKey = null;
	private Hashtable bindingsByName;

	
	/**
	 * Hashtable des éléments de menu déjà construits, indexés par leur
	 * MenuDefinition.
	 */
	private Hashtable itemCache = null;	
	
	/** current menu definition */
	public MenuDefinition current = null;

	/**
	 * Buffer used to create the commands array.
	 */
	private GameCommand[] buffer;
	private GameCommand[][] levels;
	/**
	 * Capacity of the command buffer.
	 */
	private static int maxDepth = 50;

	/** Hashtable des MenuGroup. */
	private Hashtable groupsByName = null;

	/** singleton */
	private static MenuRegistry instance;

	/** Le root est défini statiquement. */
	private static MenuDefinition rootDefinition = new MenuDefinition("", "ROOT", "Menu",
			true, "Back");

	private MenuRegistry() {
		groupsByName = new Hashtable();
		bindingsByKey = new Hashtable();
		itemCache = new Hashtable();
		current = rootDefinition;
		buffer = new GameCommand[maxDepth];
		levels = new GameCommand[maxDepth+1][];
		bindingsByName = new Hashtable();
	}

	/**
	 * Adds a binding to the registry.
	 * 
	 * @param binding
	 *            The binding to add.
	 */
	public final void addBinding(LineDef binding) {
		// A binding's key is its key string followed by its type, so a later binding with the same
		// pair replaces the earlier one in bindingsByKey.
		Object key = bindingKeyOf(binding);
		bindingsByKey.put(key, binding);

		Vector v;

		// Bindings that share a name pile up in one Vector; adding the same binding twice stores
		// it twice.
		v = (Vector) bindingsByName.get(binding.key);
		if (v == null) {
			v = new Vector();
		}
		v.addElement(binding);
		bindingsByName.remove(binding.key);
		bindingsByName.put(binding.key,v);
	}

	/**
	 * Adds a menu group to the registry, keyed by its name.
	 * 
	 * @param group
	 *            The group to add.
	 */
	public final void addGroup(MenuGroup group) {
		groupsByName.put(group.name, group);
	}

	/**
	 * Returns the {@link GameCommand} corresponding to a definition, building
	 * it on first use. A menu definition gets a {@link CommandMenu} holding
	 * the commands of its child definitions. Built items are cached in
	 * {@link #itemCache}.
	 */
	private GameCommand buildItem(MenuDefinition current,
			MenuDefinition[] definitions) {
		if (current.isMenu) {
			String id = current.id;

			// Items are cached by MenuDefinition identity, so a definition maps to one built
			// object, and later changes to the definition are not reflected.
			CommandMenu item =  (CommandMenu) itemCache.get(current);
			if (item == null) {
				item = new CommandMenu(current.label, current.backLabel, Command.SCREEN);
				for (int i = 0; i < definitions.length; i++) {
					MenuDefinition el = definitions[i];
					// Children are chosen by parentId matching this menu's id; a child that
					// reaches back to its own parent would recurse forever.
					if ((el.parentId == null) || !(el.parentId.equals(id))) {
						continue;
					}
					GameCommand elCmd = buildItem(el,definitions);
					item.addItem(elCmd);
				}
				itemCache.put(current,item);
			} 
			return item;
			
		} else {
			GameCommand item = (GameCommand) itemCache
					.get(current);
			if (item == null) {
				item = new GameCommand(current.label,
						Command.SCREEN, GameCommand.defaultPriority);
				itemCache.put(current,item);
			}
			return item;
		}
	}

	/**
	 * Cache the buffer for reuse by its length. Must note that this function
	 * call makes the buffer shared, which means it can't be touched anymore...
	 */
	public final void cacheBuffer(GameCommand[] bf){
		// Only arrays shorter than levels, at most maxDepth, are cached; one per length, and a
		// later call replaces an earlier array.
		if (bf.length < levels.length) {
			levels[bf.length] = bf;
		}
	}
	/** Returns the cached array of the given size, or a new one. */
	private GameCommand[] getBuffer(int size){
		// A cached array is returned shared, so the result of getItems may be overwritten by a
		// later call that asks for the same length.
		if(levels[size] == null){
			return new GameCommand[size];
		}else{
			return levels[size];
		}
	}
	
	/**
	 * Get the list of items designated by the specified hook.
	 * 
	 * @return The Items that correspond to the current hook, {@code null} if
	 *         there is no group of that name
	 */
	public final synchronized GameCommand[] getItems(String key, int scope) {

		// j counts commands collected in buffer; more than maxDepth (50) roots throw
		// ArrayIndexOutOfBoundsException.
		int j = 0;

		MenuGroup group = (MenuGroup) groupsByName.get(key);
		if (group == null) {
			return null;
		}

		MenuDefinition[] definitions = group.getDefinitions();
		if (definitions == null) {
			// A group with no definitions gives an empty array, unlike an unknown group, which gives
			// null.
			return new GameCommand[0];
		}
		for (int i = 0; i < definitions.length; i++) {
			MenuDefinition current = definitions[i];
			if (!current.targetId.equals(key)) {
				continue;
			}
			/* Items with a parent are built inside their parent menu. */
			if(current.parentId != null){
				continue;
			}
			GameCommand child = buildItem(
					current, definitions);
			buffer[j] = child;
			j++;
		}

		// Scope 14 skips bindings and returns only the group's own root items.
		if (scope != 14) {
			Object hookKey = makeKey(key, scope);
			LineDef binding = (LineDef) bindingsByKey.get(hookKey);

			if (binding != null) {
				MenuDefinition[] actions = binding.getActions();
				for (int i = 0; i < actions.length; i++) {
					MenuDefinition current = actions[i];
					// Only binding actions whose type equals the scope are added.
					if (current.type != scope) {
						continue;
					}
					if(current.parentId != null){
						continue;
					}
					GameCommand child = buildItem(
							current, actions
							);
					buffer[j] = child;
					j++;
				}
			}
		}
		GameCommand[] commands = getBuffer(j);
		
		// Copies the j collected commands into an array of exactly j elements.
		System.arraycopy(buffer, 0, commands, 0, j); // j is position now
		return commands;
	}

	/**
	 * Finds a single item in a group.
	 * 
	 * @param key
	 *            The hook to match.
	 * @param scope
	 *            The hook's scope.
	 * 
	 * @return A new item for the entry found, or {@code null}.
	 */
	public final GameCommand getItem(String key, int scope) {
		MenuGroup group = (MenuGroup) groupsByName.get(key);
		if (group == null) {
			return null;
		}

		LabeledValue entry = group.findEntry(scope);
		if (entry == null) {
			return null;
		}

		return new GameCommand(entry.label, Command.SCREEN,
				GameCommand.defaultPriority);
	}

	/**
	 * get singleton
	 * @return  the instance of the class
	 */
	public static MenuRegistry getInstance() {
		if (instance == null) {
			instance = new MenuRegistry();
		}
		return instance;
	}

	/**
	 * Creates a key from a name and a scope.
	 * 
	 * @param name
	 *            The name of the entity.
	 * @param scope
	 *            The scope of the key.
	 * 
	 * @return A newly created key consisting of the name and scope.
	 */
	private static Object makeKey(String name, int scope) {
		// The separator keeps "a" with 12 ("a:12") apart from "a1" with 2 ("a1:2").
		return name + ':' + scope;
	}

	/**
	 * Creates a key from a {@link LineDef}.
	 * 
	 * @param binding
	 *            The binding.
	 * 
	 * @return The newly created key.
	 */
	private Object bindingKeyOf(LineDef binding) {
		return makeKey(binding.key, binding.type);
	}

	/**
	 * get the bindings registered under the given key
	 * 
	 * @return The bindings that correspond to the key, or {@code null} if
	 *         there are none
	 */
	public final LineDef[] getBindings(String key) {
		Vector v = (Vector) bindingsByName.get(key);

		if (v == null) {
			return null;
		}
		if (v.isEmpty()) {
			return null;
		} else {
			LineDef[] bindings = new LineDef[v.size()];
			v.copyInto(bindings);
			return bindings;
		}
	}

	/**
	 * Returns a {@link MenuGroup} from its name.
	 * 
	 * @param name
	 *            The name of the group.
	 * 
	 * @return The group corresponding to the specified name.
	 */
	public final MenuGroup getGroup(String name) {
		return (MenuGroup) groupsByName.get(name);
	}

	/**
	 * Removes a binding from the registry.
	 * 
	 * @param binding
	 *            The binding to remove.
	 */
	public final void removeBinding(LineDef binding) {
		Object key = bindingKeyOf(binding);
		bindingsByKey.remove(key);
		
		Vector v;
		v = (Vector) bindingsByName.get(binding.key);
		if(v == null){
			return;
		}
		LineDef obj;
		for (int i = 0; i < v.size(); i++) {
			obj = (LineDef)v.elementAt(i);
			// Only the first binding with an equal subtitle is removed; the Vector is stored back
			// even when it becomes empty, and getBindings then reports null.
			if (obj.subtitle.equals(binding.subtitle)) {
				v.removeElementAt(i);
				break;
			}
		}
		bindingsByName.remove(binding.key);
		bindingsByName.put(binding.key,v);
	}

	/**
	 * Removes a group from the registry.
	 * 
	 * @param name
	 *            The name of the group to remove.
	 */
	public final void removeGroup(String name) {
		groupsByName.remove(name);
	}

	/**
	 * Clears the whole registry.
	 */
	public final void clear() {
		// Clearing itemCache makes later calls rebuild commands; cached buffers in levels are
		// kept.
		bindingsByKey.clear();
		itemCache.clear();
		groupsByName.clear();
		bindingsByName.clear();
	}
}
