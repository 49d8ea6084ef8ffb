package unnamed;

import java.io.IOException;

import javax.microedition.rms.RecordStoreException;

/**
 * A generic class for loading named data into Java objects.
 * <p>
 * This class is meant to be extended. There are two methods that need to be
 * overridden for this purpose. {@link #close()} clears the loader, and
 * {@link #loadRecord(String)} handles each line read by {@link #open()}.
 * 
 */
public abstract class RecordLoader implements Storage {

	/**
	 * Passed straight to StringUtils.readResource as the resource path.
	 */
	public String recordStoreName;

	/**
	 * Creates an {@code RecordLoader} for a given record store name.
	 */
	public RecordLoader(String recordStoreName) {
		this.recordStoreName = recordStoreName;
	}

	public abstract void close() throws IOException, RecordStoreException;

	/**
	 * Reads the data named by {@link #recordStoreName} and passes each of its
	 * lines to loadRecord(String).
	 */
	public final void open() throws IOException, RecordStoreException {
		String path = recordStoreName;
		// Lines are handed over in order; close is not called here, so rows from an earlier open
		// stay unless it was called.
		String data = StringUtils.readResource(path);
		String[] lines = StringUtils.splitLines(data);

		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			loadRecord(line);
		}
	}

	/**
	 * Called by {@link #open()} for each line of the data.
	 * 
	 * This method is to be implemented in the subclass.
	 */
	public abstract void loadRecord(String line);
}
