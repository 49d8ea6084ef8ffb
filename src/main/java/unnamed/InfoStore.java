/*
 * Persists InfoRecord entries, each a key, an int code, a value and a detail, as one record apiece
 * in a private record store that open creates if absent. writeInfo serializes with
 * DataOutputStream and returns the new record ID, which readInfo and deleteRecord take.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class InfoStore implements Storage
{
  public RecordStore recordStore;

  public final void close() throws RecordStoreException {
    this.recordStore.closeRecordStore();
  }

  public final void deleteRecord(int id) throws RecordStoreException {
    this.recordStore.deleteRecord(id);
  }

  /**
   * Fields must be read in the same order writeInfo wrote them: key, code, value, detail.
   */
  public final InfoRecord readInfo(int id) throws RecordStoreException, IOException
  {
    byte[] data = this.recordStore.getRecord(id);

    DataInputStream ds = new DataInputStream(new ByteArrayInputStream(data));
    String key = ds.readUTF();
    int code = ds.readInt();
    String value = ds.readUTF();
    String detail = ds.readUTF();
    return new InfoRecord(key, code, value, detail);
  }

  public final void open() throws RecordStoreException, RecordStoreFullException, RecordStoreNotFoundException {
    // open must run before any other method, since recordStore is null until then.
    this.recordStore = RecordStore.openRecordStore("Galnotro_Infos", true, RecordStore.AUTHMODE_PRIVATE, false);
  }

  public final int writeInfo(InfoRecord info) throws IOException, RecordStoreException {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(os);
    // writeUTF throws on a null string or on one over 65535 encoded bytes, so every text field
    // must meet both limits.
    dos.writeUTF(info.key);
    dos.writeInt(info.code);
    dos.writeUTF(info.value);
    dos.writeUTF(info.detail);
    dos.flush();
    byte[] record = os.toByteArray();

    return this.recordStore.addRecord(record, 0, record.length);
  }
}
