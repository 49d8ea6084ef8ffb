/*
 * A process-wide singleton that relays device and settings calls from the tracker to the registry.
 * Its registry and tracker fields stay null until the DeviceRegistry and DeviceTracker
 * constructors assign themselves, so both must be built before the relays are used.
 */
package unnamed;

public final class AppMediator
{
  public static AppMediator instance;
  public DeviceTracker tracker;
  public DeviceRegistry registry;

  public final BluetoothDeviceInfo getSettings()
  {
    // Any failure, including a registry not yet assigned, yields null;
    // DeviceTracker.needsAttention treats null settings as having no scan threshold.
    try {
      return this.registry.getSettings();
    }
    catch (Exception e) {
    }
    return null;
  }

  public final void removeTracked(String address) {
    this.tracker.removeDevice(address);
  }

  public static synchronized AppMediator getInstance() {
    if (instance == null) {
      instance = new AppMediator();
    }
    return instance;
  }

  public final void addDevice(BtDevice device) {
    try {
      this.registry.addDevice(device);
    } catch (Exception exception) {
      // The cause is dropped; callers see only this fixed message.
      throw new RuntimeException("Mediator: insertDevice failed");
    }
  }

  public final void updateDevice(BtDevice device) {
    try {
      this.registry.updateDevice(device);
    } catch (Exception exception) {
      exception.printStackTrace();
      throw new RuntimeException("Mediator: toUpdate" + device.name);
    }
  }

  public final BtDevice findDevice(String address)
  {
    return this.registry.findDevice(address);
  }
}
