package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The template messages, in the order added. Record 1 holds their count and then each text.
 */
public final class NameIndex implements Storage {

	public RecordStore store;

	public Vector names = new Vector();

	public final void open() throws RecordStoreException, IOException {
		store = RecordStore.openRecordStore("GALNOTRO_Names", true);
		names.removeAllElements();
		// An empty store means no templates; the first save creates record 1.
		if (store.getNumRecords() == 0) {
			return;
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		// A count of 0 or less reads no texts.
		for (int count = in.readInt(); count > 0; count--) {
			names.addElement(in.readUTF());
		}
	}

	public final void close() throws RecordStoreException {
		store.closeRecordStore();
	}

	public final synchronized void add(String name) throws RecordStoreException, IOException {
		names.addElement(name);
		save();
	}

	/** Returns null when there are none. */
	public final synchronized String[] getNames() {
		if (names.isEmpty()) {
			return null;
		}
		String[] result = new String[names.size()];
		names.copyInto(result);
		return result;
	}

	/**
	 * Not synchronized; it reads only the size.
	 */
	public final int getCount() {
		return names.size();
	}

	/** Replaces the first text equal to oldName with newName. */
	public final synchronized void replace(String oldName, String newName) throws RecordStoreException, IOException {
		// Matches by equals, so only the first of equal texts changes.
		int index = names.indexOf(oldName);
		if (index < 0) {
			return;
		}
		names.setElementAt(newName, index);
		save();
	}

	/** Removes the first text equal to name. */
	public final synchronized void remove(String name) throws RecordStoreException, IOException {
		if (names.removeElement(name)) {
			save();
		}
	}

	private void save() throws RecordStoreException, IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(names.size());
		for (int i = 0; i < names.size(); i++) {
			// A text whose encoding passes 65535 bytes makes writeUTF throw; the vector keeps the
			// change while record 1 keeps the old list.
			out.writeUTF((String) names.elementAt(i));
		}
		byte[] data = bytes.toByteArray();
		// In a new store the first added record gets id 1, which later saves overwrite.
		if (store.getNumRecords() == 0) {
			store.addRecord(data, 0, data.length);
		} else {
			store.setRecord(1, data, 0, data.length);
		}
	}
}
