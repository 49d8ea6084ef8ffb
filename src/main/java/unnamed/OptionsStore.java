/*
 * Keeps the user's volume, vibrate, language and country options in record 1 of a private record
 * store. open creates the store and, when it is empty, writes the default record and sets
 * freshlyCreated. The getters re-read the record on every call and decode their own fields, and
 * save rewrites the whole record.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

// Record 1 layout: [0..3] volume, [4] vibrate, [5..8] language, [9..12] country.
public final class OptionsStore implements Storage
{
  /**
   * The store holds a single 13-byte record. All values are big-endian ints except the one-byte
   * vibrate flag at offset 4.
   */
  public final byte[] defaultRecord = { 0, 0, 0, 5, 1, 0, 0, 0, 0, 0, 0, 0, 0 };

  /**
   * save allocates this many bytes, so changing the default record's length changes the layout it
   * writes.
   */
  public final int recordSize = this.defaultRecord.length;

  public boolean freshlyCreated = false;

  public RecordStore recordStore;

  public final void close() throws RecordStoreException
  {
    this.recordStore.closeRecordStore();
  }

  public final void open() throws RecordStoreException, RecordStoreFullException, RecordStoreNotFoundException, RecordStoreNotOpenException
  {
    this.recordStore = RecordStore.openRecordStore("GALNOTRO_OPTIONS", true, RecordStore.AUTHMODE_PRIVATE, false);

    // getNextRecordID is 1 only when no record has ever been added, so the default is written once
    // and becomes record 1.
    if (this.recordStore.getNextRecordID() == 1) {
      this.recordStore.addRecord(this.defaultRecord, 0, this.defaultRecord.length);
      this.freshlyCreated = true;
    }
  }

  public final int getLanguage() throws RecordStoreException {
    byte[] data = this.recordStore.getRecord(1);
    // The top byte is not masked, so its sign becomes the sign of the result; the other three are
    // masked to stay unsigned. Example: bytes 0, 0, 1, 2 decode to 256 + 2 = 258.
    int language = data[5] << 24 | (data[6] & 0xFF) << 16 | (data[7] & 0xFF) << 8 | data[8] & 0xFF;

    return language;
  }

  public final boolean isVibrateOn() throws RecordStoreException {
    byte[] data = this.recordStore.getRecord(1);
    byte flag = data[4];
    if (flag != 0) {
      return true;
    }
    return false;
  }

  public final int getVolume() throws RecordStoreException {
    byte[] data = this.recordStore.getRecord(1);
    // With the default record this reads bytes 0, 0, 0, 5 and returns 5.
    int volume = data[0] << 24 | (data[1] & 0xFF) << 16 | (data[2] & 0xFF) << 8 | data[3] & 0xFF;

    return volume;
  }

  public final void save(int volume, boolean vibrate, int language, int country)
    throws RecordStoreException
  {
    byte[] data = new byte[this.recordSize];
    // Each int is split high byte first, matching the getters' shifts; volume 258 is written as 0,
    // 0, 1, 2.
    data[0] = (byte)(volume >> 24);
    data[1] = (byte)(volume >> 16);
    data[2] = (byte)(volume >> 8);
    data[3] = (byte)(volume >> 0);

    data[4] = (byte)(vibrate ? 1 : 0);

    data[5] = (byte)(language >> 24);
    data[6] = (byte)(language >> 16);
    data[7] = (byte)(language >> 8);
    data[8] = (byte)(language >> 0);

    data[9] = (byte)(country >> 24);
    data[10] = (byte)(country >> 16);
    data[11] = (byte)(country >> 8);
    data[12] = (byte)(country >> 0);

    // setRecord replaces record 1 whole, so all four options must be passed even when only one
    // changes.
    this.recordStore.setRecord(1, data, 0, data.length);
  }

  public final int getCountry() throws RecordStoreException
  {
    byte[] data = this.recordStore.getRecord(1);
    // A record shorter than 10 bytes has no country field and reads as 0.
    if (data.length > 9) {
      return data[9] << 24 | (data[10] & 0xFF) << 16 | (data[11] & 0xFF) << 8 | data[12] & 0xFF;
    }
    return 0;
  }
}
