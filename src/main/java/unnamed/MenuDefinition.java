package unnamed;

/**
 * Represents the definition of a menu item. Such items let the user invoke an
 * action or display a submenu. This class is used to construct menu trees.
 * 
 */
public final class MenuDefinition {

	/**
	 * Creates a new menu item definition.
	 * 
	 * @param id
	 *            The unique identifier for the item.
	 * 
	 * @param targetId
	 *            The identifier of the menu group the item is shown in.
	 * 
	 * @param nothiddennull
	 *            Not stored.
	 * 
	 * @param type
	 *            The action type, often represented by a {@code TX_xxx}
	 *            constant.
	 * 
	 * @param label
	 *            The text label displayed on screen to represent the menu item.
	 * 
	 * @param parentId
	 *            The id of the parent menu, or {@code null} for a root item.
	 * 
	 * @param isForm
	 *            Whether the item is a menu.
	 * 
	 * @param parentsLabel
	 *            The label of the back command.
	 */
	private MenuDefinition(String id, String targetId, String nothiddennull,
			int type, String label, String parentId, boolean isForm, String parentsLabel) {
		// nothiddennull is accepted but never stored.
		this.id = id;
		this.targetId = targetId;
		this.label = label;
		this.isMenu = isForm;
		this.type = type;
		this.backLabel = parentsLabel;
		this.parentId = parentId;
	}

	public MenuDefinition(String id, String targetId, String nothiddennull,
			int type, String label) {
		// Builds a leaf item with no parent and no back label.
		this(id, targetId, nothiddennull, type, label, null, false, null);
	}
	
	private MenuDefinition(String id, String targetId, String label,
			String parentidNull, boolean isForm, String parentsLabel) {
		this.id = id;
		this.targetId = targetId;
		this.label = label;
		this.isMenu = isForm;
		// This form always sets type to 14, the same value getItems treats as skipping bindings.
		this.type = 14;
		this.backLabel = parentsLabel;
		this.parentId = parentidNull;
	}
	/**
	 * Root item of the given kind: parentId stays null.
	 */
	public MenuDefinition(String id, String targetId, String label,
			boolean isForm, String parentsLabel) {
		this(id, targetId, label, null, isForm, parentsLabel);
	}
	/**
	 * A non-menu root item with type 14 and no back label.
	 */
	public MenuDefinition(String id, String targetId, String label ) {
		this(id, targetId, label, null, false, null);
	}

	/**
	 * Identifiant unique, utilisé pour rattacher les éléments à leur menu
	 * parent.
	 */
	public String id;

	/**
	 * Nom du groupe de menus dans lequel l'élément est affiché.
	 */
	public String targetId;

	/**
	 * Nom du menu si c'est un menu, label sinon.
	 */
	public String label;

	/**
	 * True si le label correspond à celui d'un menu.
	 */
	public boolean isMenu;

	/**
	 * Entier comme défini dans la spécification (TX_FORM, TX_STATIC, etc.)
	 */
	public int type;

	/**
	 * Label du retour ("BACK" ou "Menu"), normalement le label du parent.
	 */
	public String backLabel;

	/**
	 * Identifiant (id) du parent. {@code null} si l'élément n'a pas de parent
	 * (i.e., est racine).
	 */
	public String parentId;
}
