/*
 * Holds a menu line's key, caption, subtitle and type, up to three image names, and a growing list
 * of MenuDefinition actions that getActions returns as a fresh array.
 */
package unnamed;

import java.util.Vector;

public final class LineDef
{
	public String caption;
	public String subtitle;
	public int type;
	private String[] images;
	public String key;
	private Vector actions;

	public LineDef(String keyInit, String subtitleInit, int type, String titleInit, String imageName1, String imageName2, String imageName3)
	{
		this.actions = new Vector();
		this.key = keyInit;
		this.subtitle = subtitleInit;
		this.type = type;
		this.caption = titleInit;
		images = new String[3];
		images[0] = imageName1;
		images[1] = imageName2;
		images[2] = imageName3;
	}

	public LineDef(String keyInit, String subtitleInit, int type, String titleInit)
	{
		// Leaves all three image slots null.
		this(keyInit, subtitleInit, type, titleInit, null, null, null);
	}

	public final void addAction(MenuDefinition item)
	{
		actions.addElement(item);
	}

	public final String getImage(int imageIndex)
	{
		// Image indexes are 1-based: 1 to 3 map to slots 0 to 2, and any other value throws
		// instead of reading the array.
		if ((imageIndex<1) || (imageIndex>3))
		{
			throw new IllegalArgumentException("LineDef: fetching invalid image reference");
		}
		return images[imageIndex-1];
	}

	public final MenuDefinition[] getActions()
	{
		MenuDefinition[] ret = new MenuDefinition[actions.size()];
		actions.copyInto(ret);

		return ret;
	}
}
