/*
 * Persists BtDevice entries in an RMS record store, one record per device, matched by the
 * Bluetooth address string. open must run before any other method. Every method serializes through
 * the shared scratch fields (address, name, recordId and so on) and the stream fields, so calls on
 * one instance overwrite each other's state. saveDevice appends a record, delete removes the first
 * record whose address matches, replaceDevice rewrites the first match in place, and loadAll
 * rebuilds every record as a device.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class DeviceStore implements Storage {
	public RecordStore store;

	public ByteArrayInputStream input;

	public ByteArrayOutputStream output;

	public byte[] data;

	public DataInputStream reader;

	public DataOutputStream writer;

	public String address;

	public int recordId;

	public int recordCount;

	public long timestamp;

	public String name;

	public int deviceClass;

	public boolean trusted;

	public int extra;

	/**
	 * Record layout is address (UTF), record id, name, class, trusted flag, timestamp, extra;
	 * delete, replaceDevice and loadAll read fields back in this exact order.
	 */
	public final void saveDevice(BtDevice device) throws Exception {

		copyFields(device);

		output = new ByteArrayOutputStream();
		writer = new DataOutputStream(output);

		// The id is taken before addRecord so that the stored id equals the id the store assigns
		// to this new record; delete and replaceDevice rely on that match.
		recordId = store.getNextRecordID();

		writer.writeUTF(address);
		writer.writeInt(recordId);
		writer.writeUTF(name);
		writer.writeInt(deviceClass);
		writer.writeBoolean(trusted);
		writer.writeLong(timestamp);
		writer.writeInt(extra);
		writer.flush();

		data = output.toByteArray();

		store.addRecord(data, 0, data.length);
	}

	public final void close() throws IOException, RecordStoreException {
		store.closeRecordStore();
	}

	public final void delete(String deviceAddress) throws Exception {

		RecordEnumeration enumeration = store.enumerateRecords(null, null,
				false);

		// iterate the enumeration and check dev records against our device

		while (enumeration.hasNextElement()) {

			data = enumeration.nextRecord();

			input = new ByteArrayInputStream(data);
			reader = new DataInputStream(input);

			address = reader.readUTF();

			// Only the first matching record is removed; if no record matches, nothing changes.
			if (address.equals(deviceAddress)) {
				// The id is read from the record body rather than the enumeration, so it must
				// equal the real record id written by saveDevice.
				recordId = reader.readInt();

				store.deleteRecord(recordId);
				break;
			}

			data = null;
			input = null;
			reader = null;
		}
		enumeration.destroy();
	}

	public final BtDevice[] loadAll() throws Exception {

		BtDevice devices[];
		int offset = 0;

		RecordEnumeration array = store.enumerateRecords(null, null, false);
		// The array is sized from the record count, and each record fills the next slot in
		// enumeration order, which is unspecified because no comparator is given.
		devices = new BtDevice[recordCount = store.getNumRecords()];

		while (array.hasNextElement()) {

			data = array.nextRecord();
			input = new ByteArrayInputStream(data);
			reader = new DataInputStream(input);

			address = reader.readUTF();
			recordId = reader.readInt();
			name = reader.readUTF();
			deviceClass = reader.readInt();
			trusted = reader.readBoolean();
			timestamp = reader.readLong();
			extra = reader.readInt();

			// create dev
			BtDevice device = new BtDevice(name, deviceClass, address, trusted,
					timestamp);
			device.extra = extra;

			// store dev
			devices[offset++] = device;

			input = null;
			reader = null;

		}
		array.destroy();
		return devices;

	}

	private void copyFields(BtDevice device) {
		name = device.name;
		deviceClass = device.getDeviceClass();
		address = device.getAddress();
		trusted = device.trusted;
		timestamp = device.timestamp;
		extra = device.extra;
	}

	public final void open() throws RecordStoreException {
		// The true flag creates the store if it does not exist yet.
		store = RecordStore.openRecordStore("GALNOTRO_Device", true);
	}

	public final void replaceDevice(BtDevice oldDevice, BtDevice newDevice) throws Exception {

		RecordEnumeration enumeration = store.enumerateRecords(null, null,
				false);

		// get our old info sorted

		copyFields(oldDevice);

		// iterate the enumeration and check dev records against old dev

		while (enumeration.hasNextElement()) {

			data = enumeration.nextRecord();

			input = new ByteArrayInputStream(data);
			reader = new DataInputStream(input);

			String recordAddress = reader.readUTF();

			// Only the address has been taken from oldDevice at this point, and it is compared
			// against each record's first field.
			if (!recordAddress.equals(address)) {
				data = null;
				input = null;
				reader = null;
				continue;
			}

			recordId = reader.readInt();

			// The record keeps its old id, while every other field, the address included, now
			// comes from newDevice.
			copyFields(newDevice);

			output = new ByteArrayOutputStream();
			writer = new DataOutputStream(output);

			writer.writeUTF(address);
			writer.writeInt(recordId);
			writer.writeUTF(name);
			writer.writeInt(deviceClass);
			writer.writeBoolean(trusted);
			writer.writeLong(timestamp);
			writer.writeInt(extra);
			writer.flush();

			data = output.toByteArray();

			// Overwrites the record in place, so its position and id in the store stay the same.
			store.setRecord(recordId, data, 0, data.length);
			break;

		}
		enumeration.destroy();
		output = null;
		writer = null;
	}
}
