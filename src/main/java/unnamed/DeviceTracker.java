/*
 * Keeps the devices seen during discovery, keyed by address, and reconciles them with the registry
 * after each scan. broadcastStop is the scan-end entry: it fetches the scanner's found devices,
 * merges them into the table and expires devices not seen this round, all under the table lock,
 * then advances the tick. broadcastMessage applies a resolved name to a tracked device and adds or
 * updates it in the registry through AppMediator. Changes are reported to MainController through
 * the events field.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class DeviceTracker
  implements Listener, Callback
{
  public Hashtable trackedDevices;

  /**
   * Scan round counter; devices touched in the current round get this value through setTick, and
   * expireDevices uses it to find the ones not seen.
   */
  public long tick;

  /**
   * Refreshed from AppMediator at each broadcastStop, and null when the mediator cannot supply
   * settings.
   */
  public BluetoothDeviceInfo settings;

  private BluetoothScanner scanner;

  public AppMediator mediator;

  private void storeNewDevice(BtDevice device)
  {
    // A device seen for the first time is stamped with the current tick and time. If it is already
    // registered it takes the stored name, and it counts as detected when the stored copy was last
    // seen an hour or more ago.
    if (device == null) return;
    String address = device.getAddress();
    device.setTick(tick);
    device.lastSeen = System.currentTimeMillis();
    trackedDevices.put(address, device);
    BtDevice storedDevice = this.mediator.findDevice(address);
    if (storedDevice != null) {
      device.setName(storedDevice.name);
      this.mediator.updateDevice(device);
      this.events.deviceUpdated(device);
      if (isStale(storedDevice))
        this.events.deviceDetected(device);
    }
  }

  // True when the device was last seen an hour or more ago.
  private static boolean isStale(BtDevice device)
  {
    if (device == null) return false;
    if (System.currentTimeMillis() - device.lastSeen >= 3600000L)
    {
      return true;
    }
    return false;
  }

  private void updateIfNeeded(BtDevice device)
  {
    if (device == null) return;
    int state = device.state;
    boolean trusted = device.trusted;
    // Trusted devices in state 6 and untrusted ones in state 3 are left alone here: no tick, no
    // registry update and no presence event.
    if (((trusted) && (state == 6)) || ((!trusted) && (state == 3)))
    {
      return;
    }
    device.setTick(tick);

    this.mediator.updateDevice(device);
    this.events.presenceChanged(device);
  }

  private boolean needsAttention(BtDevice device)
  {
    if (device == null) {
      return false;
    }
    if (this.settings == null) {
      if (!device.ignored) return true;
      return false;
    }

    // broadcastMessage marks a qualifying device ignored, so it passes this check at most once
    // while that flag stays set.
    if ((!device.ignored) && (device.rank >= this.settings.lastScan))
    {
      return true;
    }
    return false;
  }

  private void mergeDevices(BtDevice[] list)
  {
    if (list == null)
      return;
    for (int i = 0; i < list.length; ++i) {
      String address = list[i].getAddress();
      if (address == null)
        continue;
      // A new address goes to storeNewDevice; for a known one the tracked object is kept, and the
      // freshly found entry only supplies its remoteDevice when the tracked one has none.
      if (!this.trackedDevices.containsKey(address)) {
        storeNewDevice(list[i]);
      } else {
        BtDevice trackedDevice = (BtDevice)this.trackedDevices.get(address);
        if (trackedDevice != null) {
          updateIfNeeded(trackedDevice);
          // Setting the tick after updateIfNeeded also marks the devices it skips as seen this
          // round, so expireDevices passes over them.
          trackedDevice.setTick(tick);
          if (trackedDevice.remoteDevice == null)
            trackedDevice.setRemoteDevice(list[i].remoteDevice);
        }
      }
    }
  }

  public DeviceTracker()
  {
    EventDispatcher.getInstance().addListener(this);
    trackedDevices = new Hashtable();
    this.events = MainController.getInstance();
    tick = 0L;

    this.mediator = AppMediator.getInstance();
    // Assigning itself here is what lets DeviceRegistry.removeDevice reach removeDevice below
    // through AppMediator.removeTracked.
    this.mediator.tracker = this;
    this.scanner = BluetoothScanner.getInstance();
  }

  public final void broadcastEvent(SystemEvent device)
  {
  }

  public final void broadcastStop()
  {
    this.settings = this.mediator.getSettings();
    BtDevice[] list = this.scanner.getFoundDevices();
    // Merge and expiry run under the table lock, so broadcastMessage and removeDevice cannot change the
    // table partway through. The tick advances only after both are done.
    synchronized (this.trackedDevices) {
      mergeDevices(list);
      expireDevices();
    }
    ++tick;
  }

  public final void broadcastMessage(String address, String newName)
  {
    BtDevice device;
    synchronized (this.trackedDevices) {
      device = (BtDevice)this.trackedDevices.get(address);
    }

    if (device == null) return;
    device.lastChecked = System.currentTimeMillis();
    // An empty name or one equal to the current name leaves the registry untouched; only
    // lastChecked is refreshed.
    if ((!newName.equals(device.name)) && (!newName.equals(""))) {
      boolean wasTrusted = device.trusted;
      device.setName(newName);
      if ((!wasTrusted) && (device.trusted)) {
        device.setTick(device.tick);
      }
      // A device not yet in the registry is added and announced as detected; otherwise the
      // registry copy is replaced.
      if (this.mediator.findDevice(address) == null) {
        this.mediator.addDevice(device);
        this.events.deviceDetected(device);
      } else {
        this.mediator.updateDevice(device);
      }

      this.events.nameChanged();
    }

    if (needsAttention(device))
      device.ignored = true;
  }

  private void expireDevices()
  {
    long currentTime = System.currentTimeMillis();

    Enumeration devices = this.trackedDevices.elements();
    while (devices.hasMoreElements()) {
      BtDevice device = (BtDevice)devices.nextElement();
      // Devices missed this round and not in state 0 get their state recomputed by refreshState; a
      // drop to state 0 takes them out of the table.
      if ((device.tick != tick) && (device.state != 0))
      {
        int prevState = device.state;
        device.refreshState();
        this.mediator.updateDevice(device);
        if ((prevState != 0) && (device.state == 0)) {
          // removeDevice takes the table lock that broadcastStop already holds on this thread,
          // which Java monitors allow.
          removeDevice(device.getAddress());
          this.events.presenceChanged(device);
        } else {
          this.events.deviceUpdated(device);
        }
      }
      // Runs for every tracked device, including those seen this round.
      expireIfIdle(currentTime, device);
    }
  }

  public final void removeDevice(String address)
  {
    if (address == null) return;
    synchronized (trackedDevices) {
      this.trackedDevices.remove(address);
    }
  }

  private static void expireIfIdle(long now, BtDevice device)
  {
    // A device is reset when it has a state but was last checked 120 s or more ago or never
    // checked, or when it has a nonzero tick and an empty name. Example: lastChecked 10,000 and
    // now 130,000 gives 10,000 + 120,000 <= 130,000, so a device in state 2 is reset.
    if (((device.state != 0) && (device.lastChecked + 120000L <= now)) || ((device.tick != 0L) && (device.name.equals(""))) || ((device.state != 0) && (device.lastChecked == 0L)))
    {
      device.reset();
    }
  }

  public MainController events;
}
