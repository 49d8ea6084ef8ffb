package unnamed;

import java.io.IOException;

import javax.microedition.rms.RecordStoreException;

/**
 * A generic class for loading named data into Java objects.
 * <p>
 * This class is meant to be extended. There are two methods that need to be
 * overridden for this purpose. {@link #prepare()} prepares the loader, and
 * {@link #loadRecord(String)} handles each line read by {@link #load()}.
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

	public abstract void prepare() throws IOException, RecordStoreException;

	/**
	 * Reads the data named by {@link #recordStoreName} and passes each of its
	 * lines to loadRecord(String).
	 */
	public final void load() throws IOException, RecordStoreException {
		String path = recordStoreName;
		// Lines are handed over in order; prepare is not called here, so callers must call it
		// first.
		String data = StringUtils.readResource(path);
		String[] lines = StringUtils.splitLines(data);

		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			loadRecord(line);
		}
	}

	/**
	 * Called by {@link #load()} for each line of the data.
	 * 
	 * This method is to be implemented in the subclass.
	 */
	public abstract void loadRecord(String line);
}
