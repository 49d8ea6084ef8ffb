package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The statistics: detections, messages (type 0) and vCards (type 1) sent out of those tried, and
 * the activity time since the figures were started or reset. They are read at open and written
 * at close.
 */
public final class Notifier implements Storage {

	/**
	 * Created on the first getInstance call; getInstance returns the same object after that.
	 */
	public static Notifier instance;

	public RecordStore store;

	public long startTime;

	public int detectedCount;

	public int messageSent;

	public int messageTotal;

	public int vcfSent;

	public int vcfTotal;

	public static synchronized Notifier getInstance() {
		if (instance == null) {
			instance = new Notifier();
		}
		return instance;
	}

	public final void open() throws RecordStoreException, IOException {
		store = RecordStore.openRecordStore("GALNOTRO_Stats", true);
		// A new store starts the figures now; nothing is written until close.
		if (store.getNumRecords() == 0) {
			reset();
			return;
		}
		// Fields are read in the order close writes them; changing one order breaks the other.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		startTime = in.readLong();
		detectedCount = in.readInt();
		messageSent = in.readInt();
		messageTotal = in.readInt();
		vcfSent = in.readInt();
		vcfTotal = in.readInt();
	}

	public final void close() throws RecordStoreException, IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The layout is one long and five ints: 8 + 5 × 4 = 28 bytes.
		out.writeLong(startTime);
		out.writeInt(detectedCount);
		out.writeInt(messageSent);
		out.writeInt(messageTotal);
		out.writeInt(vcfSent);
		out.writeInt(vcfTotal);
		byte[] data = bytes.toByteArray();
		if (store.getNumRecords() == 0) {
			store.addRecord(data, 0, data.length);
		} else {
			store.setRecord(1, data, 0, data.length);
		}
		// Writing and closing go together, so figures changed after close are kept only if open
		// and close run again.
		store.closeRecordStore();
	}

	/** When the figures were started or reset, in milliseconds since the epoch. */
	public final long getStartTime() {
		return startTime;
	}

	/** Counts one detection. */
	public final synchronized void update() {
		detectedCount++;
	}

	public final synchronized void reset() {
		// startTime restarts as well, so activity time counts from the reset.
		startTime = System.currentTimeMillis();
		detectedCount = 0;
		messageSent = 0;
		messageTotal = 0;
		vcfSent = 0;
		vcfTotal = 0;
	}

	public final synchronized void beginSendType0() {
		// Counts a try; endSendType0 counts a success, so messageSent stays at or below
		// messageTotal while each end follows a begin.
		messageTotal++;
	}

	public final synchronized void endSendType0() {
		messageSent++;
	}

	public final synchronized void beginSendType1() {
		vcfTotal++;
	}

	public final synchronized void endSendType1() {
		vcfSent++;
	}

	/** Types 2 and 3 have no figures of their own. */
	public final void beginSendType2() {
	}

	public final void endSendType2() {
	}

	public final void beginSendType3() {
	}

	public final void endSendType3() {
	}
}
