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
   * Fields must be read in the same order writeInfo wrote them: title, int, url, description.
   */
  public final InfoRecord readInfo(int id) throws RecordStoreException, IOException
  {
    byte[] data = this.recordStore.getRecord(id);

    DataInputStream ds;
    String title = (ds = new DataInputStream(new ByteArrayInputStream(data))).readUTF();
    int size = ds.readInt();
    String url = ds.readUTF();
    String description = ds.readUTF();
    return new InfoRecord(title, size, url, description);
  }

  public final void open() throws RecordStoreException, RecordStoreFullException, RecordStoreNotFoundException {
    this.recordStore = RecordStore.openRecordStore("Galnotro_Infos", true, 0, false);
  }

  /**
   * writeUTF throws on null strings and on strings over 65535 encoded bytes. Returns the new
   * record ID.
   */
  public final int writeInfo(InfoRecord _info) throws IOException, RecordStoreException {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(os);
    dos.writeUTF(_info.key);
    dos.writeInt(_info.code);
    dos.writeUTF(_info.value);
    dos.writeUTF(_info.detail);
    dos.flush();
    byte[] record = os.toByteArray();

    return this.recordStore.addRecord(record, 0, record.length);
  }
}
