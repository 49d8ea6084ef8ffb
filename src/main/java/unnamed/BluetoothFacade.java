/*
 * Discovery and file sends are wrapped as tasks and handed to the shared TaskScheduler singleton,
 * which also handles cancelling and shutdown. The static helpers query the local Bluetooth adapter
 * directly and turn its failures into false or an empty name.
 */
package unnamed;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;

public final class BluetoothFacade
{
  public final void startDiscovery() {
    TaskScheduler scheduler = this.service;
    InquiryTask task = new InquiryTask();
    scheduler.schedule(task);
  }

  public final void sendFile(BtDevice device, String content) {
    if (device == null) return;
    RemoteDevice remote = device.remoteDevice;
    // File type 0 selects the type-0 pair of begin and end notifications in
    // FileSendingTask.perform.
    FileSendingTask task = new FileSendingTask(remote, content, "Message by Linkora.txt", 0);

    this.service.schedule(task);
  }

  public final void sendFileAs(BtDevice device, String fileName, String content) {
    if (device == null) return;
    RemoteDevice remote = device.remoteDevice;
    // A null or empty fileName is replaced with a default by the FileSendingTask constructor.
    FileSendingTask task = new FileSendingTask(remote, content, fileName, 0);

    this.service.schedule(task);
  }

  public final void cancelSending() {
    this.service.cancelSending();
  }

  public static boolean isAvailable()
  {
    try
    {
      // Only the exception matters: getLocalDevice throws BluetoothStateException when the
      // Bluetooth system cannot be initialised, so reaching the next line means it is usable.
      LocalDevice.getLocalDevice();
      return true;
    } catch (BluetoothStateException e) {
    }
    return false;
  }

  public TaskScheduler service = TaskScheduler.getInstance();

  public static String getLocalName()
  {
    try {
      return LocalDevice.getLocalDevice().getFriendlyName();
    }
    catch (Exception e) {
    }
    return "";
  }

  public final void stop() {
    this.service.shutdown();
  }

  public BluetoothFacade()
  {
    // The instance is not stored here; its constructor registers it with the EventDispatcher and
    // as AppMediator's tracker, which keeps it reachable.
    new DeviceTracker();
  }
}
