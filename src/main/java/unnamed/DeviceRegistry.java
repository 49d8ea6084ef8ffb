/*
 * Owns the in-memory table of known Bluetooth devices, keyed by address, and the record-store
 * components behind it: device store, name index, options, status tracker, image cache and the
 * Notifier. Construction opens every component in array order, loads saved devices into the table
 * and then registers the registry with AppMediator. Device changes go to the store first and then
 * to the table under its own lock. Option getters turn store errors into fallback values such as
 * false, 0 or -1.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;

public final class DeviceRegistry
{
  /**
   * Maps address strings to BtDevice; every access after construction is synchronized on the table
   * itself.
   */
  public Hashtable devices;

  public DeviceStore deviceDb;

  public NameIndex nameIndex;

  public OptionsStore optionsStore;

  public StatusTracker statusTracker;

  public ImageCache imageCache;

  /**
   * The array order is both the open order in the constructor and the close order in closeAll.
   */
  public Storage[] components;

  public final boolean isFirstStart()
  {
    return optionsStore.freshlyCreated;
  }

  /**
   * The first exception propagates out of the loop, so the components after the failing one are
   * not closed.
   */
  public final void closeAll() throws Exception
  {
    int counter = 0;
    while (counter < components.length)
    {
      this.components[counter].close();
      ++counter;
    }
  }

  public final void addName(String name) throws Exception
  {
    nameIndex.add(name);
  }

  public final String[] getNames() throws Exception
  {
    return nameIndex.getNames();
  }

  public final int getNameCount() throws Exception
  {
    return nameIndex.getCount();
  }

  /**
   * Null in either argument makes this a no-op, so the index never sees a null.
   */
  public final void replaceName(String oldName, String newName) throws Exception
  {
    if (oldName == null || newName == null) return;

    nameIndex.replace(oldName, newName);
  }

  public final void removeName(String name) throws Exception
  {
    if (name == null) return;

    nameIndex.remove(name);
  }

  public final BluetoothDeviceInfo getSettings() throws Exception
  {
    return statusTracker.getInfo();
  }

  public DeviceRegistry()
  {
    new Startup();
    devices = new Hashtable();

    deviceDb = new DeviceStore();
    nameIndex = new NameIndex();

    optionsStore = new OptionsStore();

    statusTracker = new StatusTracker();

    new IconTable();
    imageCache = new ImageCache();

    components = new Storage[] { deviceDb, nameIndex, optionsStore, statusTracker, imageCache, Notifier.getInstance() };
    // A failure while opening or loading is only printed: components after the failing one stay
    // unopened and the table may be empty or partly filled, but the registry is still registered
    // with AppMediator below.
    try {
      int counter = 0;
      while (counter < components.length) {
        components[counter].open();
        ++counter;
      }
      loadFromStore();
    }
    catch (Exception exception) {
      exception.printStackTrace();
    }
    AppMediator mediator = AppMediator.getInstance();
    mediator.registry = this;
  }

  public final void addDevice(BtDevice device)
  {
    if (device == null) return;
    // The store write comes first and its failure is only printed, so the device still enters the
    // table even if it was not persisted.
    try
    {
      deviceDb.saveDevice(device);
    } catch (Exception exception) {
      exception.printStackTrace();
    }
    synchronized (devices) {
      devices.put(device.getAddress(), device);
    }
  }

  public final boolean isVibrateOn()
  {
    try {
      return optionsStore.isVibrateOn();
    } catch (RecordStoreException exception) {
    }
    return false;
  }

  public final int getVolume()
  {
    try
    {
      return optionsStore.getVolume();
    } catch (RecordStoreException exception) {
    }
    return 0;
  }

  public final BtDevice findDevice(String address)
  {
    if (address == null) return null;
    BtDevice device = null;
    synchronized (devices) {
      device = (BtDevice)devices.get(address);
    }

    return device;
  }

  public final BtDevice[] getAllDevices()
  {
    BtDevice[] deviceList = null;
    synchronized (devices) {
      // The array is sized and filled under the same lock, so its length matches the enumeration;
      // sorting then runs on this private array after the lock is released.
      deviceList = new BtDevice[devices.size()];
      Enumeration deviceEnum = devices.elements();
      int counter = 0;
      while (deviceEnum.hasMoreElements()) {
        deviceList[counter] = ((BtDevice)deviceEnum.nextElement());
        ++counter;
      }
    }
    return sortByRank(deviceList);
  }

  public final void saveOptions(int volume, boolean vibrate, int language, int country)
  {
    try {
      // Store errors are swallowed, so a failed save leaves the previous options in place with no
      // signal to the caller.
      optionsStore.save(volume, vibrate, language, country);
    }
    catch (RecordStoreException exception) {
    }
  }

  public final void removeDevice(String address) throws Exception
  {
    if (address == null) return;
    // The stored record is deleted and the tracker forgets the address before the table is
    // touched; an exception from the delete stops the method with the table unchanged.
    deviceDb.delete(address);
    BtDevice device = null;
    AppMediator.getInstance().removeTracked(address);
    synchronized (devices) {
      device = (BtDevice)devices.get(address);
      // removeFromStore takes the table lock again, which the same thread may do, and puts the
      // device back, but the remove below still takes it out.
      if ((device != null) && (device.isTrusted())) {
        removeFromStore(device);
      }

      devices.remove(address);
    }
  }

  public final void updateDevice(BtDevice device) throws Exception
  {
    if (device == null) return;

    deviceDb.replaceDevice(device, device);
    synchronized (devices) {
      String address = device.getAddress();
      BtDevice oldDevice = (BtDevice)devices.get(address);
      devices.remove(address);

      // When a trusted device is replaced by an untrusted copy, the old slot number is carried
      // over.
      if ((!device.isTrusted()) && (oldDevice != null) && (oldDevice.isTrusted())) {
        device.slot = oldDevice.slot;
      }
      devices.put(address, device);
    }
  }

  public final Image getImage(String key)
  {
    return imageCache.getImage(key);
  }

  private void loadFromStore() throws Exception
  {
    BtDevice[] deviceList = loadDevices();
    if (deviceList == null) return;
    for (int i = 0; i < deviceList.length; ++i) {
      devices.put(deviceList[i].getAddress(), deviceList[i]);
    }
  }

  private BtDevice[] loadDevices() throws Exception {
    return deviceDb.loadAll();
  }

  /**
   * Frees the status-tracker slot the device held and sets its slot to 0, then re-inserts it under
   * its address so the table holds this very object.
   */
  private void removeFromStore(BtDevice device) throws Exception {
    if (device == null) return;
    int ref = device.slot;
    statusTracker.releaseSlot(ref);
    device.slot = 0;
    synchronized (devices) {
      devices.remove(device.getAddress());
      devices.put(device.getAddress(), device);
    }
  }

  public final int getLanguage()
  {
    // A store error yields -1 here and in getCountry, unlike the 0 or false the other option
    // getters fall back to.
    try {
      return optionsStore.getLanguage();
    }
    catch (RecordStoreException exception) {
    }
    return -1;
  }

  public final int getCountry()
  {
    try {
      return optionsStore.getCountry();
    }
    catch (RecordStoreException exception) {
    }
    return -1;
  }

  /**
   * Selection sort in place, highest getScore first. Example with scores 2, 5, 3: pass 0 swaps 5
   * to the front giving 5, 2, 3; pass 1 swaps 3 forward giving 5, 3, 2. Equal scores keep no
   * guaranteed order, and null, empty or one-element arrays are returned as they are.
   */
  private static BtDevice[] sortByRank(BtDevice[] list)
  {
    if ((list == null) || (list.length == 0) || (list.length == 1)) return list;
    int i;
    for (i = 0; i < list.length; ++i) {
      int maxIndex = i;
      int j = i + 1;
      while (j < list.length) {
        if (list[j].getScore() > list[maxIndex].getScore())
          maxIndex = j;
        ++j;
      }
      BtDevice tmp = list[maxIndex];
      list[maxIndex] = list[i];
      list[i] = tmp;
    }
    return list;
  }
}
