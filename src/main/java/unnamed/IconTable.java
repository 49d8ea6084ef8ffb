/*
 * Collects rows from the icons CSV path given to RecordLoader. loadRecord splits each record on
 * semicolons, skips token 0, and appends tokens 1 to 4 to rows as a four-element Object array.
 * close empties rows.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

/** Rows loaded from the icons database. */
public final class IconTable extends RecordLoader
{
	public Vector rows = new Vector();

	public IconTable()
	{
		super("/resources/databases/icons.csv");
	}

	public final void close()
	throws IOException, RecordStoreException
	{
		rows.removeAllElements();
	}

	public final void loadRecord(String record)
	{
		final Object[] row;

		row = new Object[4];
		final String[] tokens;

		tokens = StringUtils.splitSemicolon(record);
		// A record with fewer than five tokens throws here, and no row is added.
		row[0] = tokens[1];
		row[1] = tokens[2];
		row[2] = tokens[3];
		row[3] = tokens[4];
		rows.addElement(row);
	}
}
