package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * A row of a MenuCanvas: its text, up to three icons and the menu id of the commands it offers.
 */
public final class MenuItem {

	public String text;

	public int color = 0x000000;

	public int style = Font.STYLE_PLAIN;

	public int menuId;

	private Image[] icons;

	public MenuItem(String text, Image icon0, Image icon1, Image icon2, int menuId) {
		this.text = text;
		// There are always three slots, and a null slot is an icon not shown; i runs 0 to 2.
		this.icons = new Image[] { icon0, icon1, icon2 };
		this.menuId = menuId;
	}

	public final Image getIcon(int i) {
		return icons[i];
	}

	public final boolean isIconShown(int i) {
		return icons[i] != null;
	}
}
