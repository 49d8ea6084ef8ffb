package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

// Record 1 layout: [0..3] total, [4] flag, [5..8] version, [9..12] count.
public final class OptionsStore implements Storage
{
  /**
   * The store holds a single 13-byte record. All values are big-endian ints except the one-byte
   * flag at offset 4.
   */
  public final byte[] defaultRecord = { 0, 0, 0, 5, 1, 0, 0, 0, 0, 0, 0, 0, 0 };

  public final int recordSize = this.defaultRecord.length;

  public boolean freshlyCreated = false;

  public RecordStore recordStore;

  public final void close() throws RecordStoreException
  {
    this.recordStore.closeRecordStore();
  }

  public final void open() throws RecordStoreException, RecordStoreFullException, RecordStoreNotFoundException, RecordStoreNotOpenException
  {
    this.recordStore = RecordStore.openRecordStore("GALNOTRO_OPTIONS", true, 0, false);

    // Next ID 1 means the store has never had a record. Seeding record 1 here lets every getter
    // read record 1 without checking.
    if (this.recordStore.getNextRecordID() == 1) {
      this.recordStore.addRecord(this.defaultRecord, 0, this.defaultRecord.length);
      this.freshlyCreated = true;
    }
  }

  public final int getVersionNumber() throws RecordStoreException {
    byte[] data = this.recordStore.getRecord(1);
    // Only the top byte is left unmasked, so its sign supplies the sign of the int. For example,
    // bytes 0xFF,0xFF,0xFF,0xFE read as -2.
    int total = data[5] << 24 | (data[6] & 0xFF) << 16 | (data[7] & 0xFF) << 8 | data[8] & 0xFF;

    return total;
  }

  public final boolean isFlagSet() throws RecordStoreException {
    byte[] data = this.recordStore.getRecord(1);
    byte flag = data[4];
    if (flag != 0) {
      return true;
    }
    return false;
  }

  public final int getStoredTotal() throws RecordStoreException {
    byte[] data = this.recordStore.getRecord(1);
    int total = data[0] << 24 | (data[1] & 0xFF) << 16 | (data[2] & 0xFF) << 8 | data[3] & 0xFF;

    return total;
  }

  public final void save(int total, boolean flag, int stateCode, int count)
    throws RecordStoreException
  {
    byte[] data = new byte[this.recordSize];
    data[0] = (byte)(total >> 24);
    data[1] = (byte)(total >> 16);
    data[2] = (byte)(total >> 8);
    data[3] = (byte)(total >> 0);

    data[4] = (byte)(flag ? 1 : 0);

    data[5] = (byte)(stateCode >> 24);
    data[6] = (byte)(stateCode >> 16);
    data[7] = (byte)(stateCode >> 8);
    data[8] = (byte)(stateCode >> 0);

    data[9] = (byte)(count >> 24);
    data[10] = (byte)(count >> 16);
    data[11] = (byte)(count >> 8);
    data[12] = (byte)(count >> 0);

    this.recordStore.setRecord(1, data, 0, data.length);
  }

  public final int getRecordCount() throws RecordStoreException
  {
    byte[] data = this.recordStore.getRecord(1);
    // A record shorter than 10 bytes has no count field and reads as 0.
    if (data.length > 9) {
      return data[9] << 24 | (data[10] & 0xFF) << 16 | (data[11] & 0xFF) << 8 | data[12] & 0xFF;
    }
    return 0;
  }
}
