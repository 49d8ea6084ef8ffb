/*
 * Stores Template objects in the "Galnotro_InfoBlocks" record store. Each record holds the UTF
 * uid, the item count and one int per item, each int naming a record in itemStore. writeTemplate
 * stores the items first and then the template record and returns its id; readTemplate rebuilds a
 * template from the same layout, and deleteTemplate removes the items before the template record.
 * open must be called before any template access and close afterwards. getInfo loads the local
 * Bluetooth device info once and keeps it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.bluetooth.BluetoothStateException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The Template store. 
 * 
 * This class serializes Templates to/from storage, and gives the local device's info. A trusted
 * device's slot is the record of its Template here; slot 0 holds none.
 */
public final class StatusTracker implements Storage {
    public InfoStore itemStore;
    public RecordStore store;

    
    public BluetoothDeviceInfo info;

    public StatusTracker() {
        itemStore = new InfoStore();
    }

    /**
     * The local device's address, friendly name and templates, read once.
     */
    public final synchronized BluetoothDeviceInfo getInfo() throws BluetoothStateException {
        // info is assigned only after loadLocalInfo returns, so a failed load is tried again on
        // the next call.
        if (info == null) {
            BluetoothDeviceInfo local = new BluetoothDeviceInfo();
            local.loadLocalInfo();
            info = local;
        }
        return info;
    }

    public final void releaseSlot(int slot) throws IOException, RecordStoreException {
        // Slot 0 holds no template, so releasing it deletes nothing.
        if (slot != 0) {
            deleteTemplate(slot);
        }
    }
    
    public final void close()
        throws RecordStoreException {
            // store is closed before itemStore; if closing it throws, itemStore stays open.
            store.closeRecordStore();
        itemStore.close();
    }


    /**
     * Reads the template record only to find its item ids, deletes each item, and then deletes the
     * record. If an item deletion throws, the template record remains.
     */
    public final void deleteTemplate(final int recordIndex)
        throws IOException, RecordStoreException {
            byte[] record = store.getRecord(recordIndex);

            DataInputStream inputStream = new DataInputStream(
                    new ByteArrayInputStream(record));

            inputStream.readUTF(); // skip UID

            final int numItems = inputStream.readInt();
            for(int i=0; i<numItems; i++) {
                final int itemIndex = inputStream.readInt();

                itemStore.deleteRecord(itemIndex);
            }

            store.deleteRecord(recordIndex);

        }


    public final void open()
        throws RecordStoreException {
            store = RecordStore.openRecordStore("Galnotro_InfoBlocks", true,
                    RecordStore.AUTHMODE_PRIVATE, false);
        itemStore.open();
    }



    public final Template readTemplate(final int index)
        throws RecordStoreException, IOException {
            byte[] record = store.getRecord(index);

            DataInputStream inputStream = new DataInputStream(
                    new ByteArrayInputStream(record));

            // Fields must be read in the order writeTemplate wrote them: the uid, the count, then
            // the item ids.
            String uid = inputStream.readUTF();

            final int numItems = inputStream.readInt();
            Template newTemplate = new Template(uid);
            for(int i=0; i<numItems; i++) {
                final int itemIndex = inputStream.readInt();

                newTemplate.addItem(itemStore.readInfo(itemIndex));
            }

            return newTemplate;
        }



    public final int writeTemplate(final Template newTemplate)
        throws IOException, RecordStoreException {
            ByteArrayOutputStream baoStream = new ByteArrayOutputStream();

            DataOutputStream outputStream = new DataOutputStream(baoStream);

            outputStream.writeUTF(newTemplate.uid); 

            // The count is written before the items, so it must equal the number of elements in
            // the enumeration, or readTemplate will read the wrong number of ids.
            outputStream.writeInt(newTemplate.getItemCount());
            Enumeration items = newTemplate.getItems();

            while (items.hasMoreElements()) {
                InfoRecord curItemRecord = (InfoRecord)items.nextElement();

                int infoRecordID = itemStore.writeInfo(curItemRecord);

                // write out the found index
                outputStream.writeInt(infoRecordID);
            }

            outputStream.flush();
            byte[] byteArray = baoStream.toByteArray();

            // add a record to the centralized storage
            return store.addRecord(byteArray, 0, byteArray.length);
        }
}
