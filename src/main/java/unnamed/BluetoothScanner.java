/*
 * Runs a general Bluetooth device inquiry through the local discovery agent and receives the
 * agent's callbacks as its listener. startInquiry clears the found list and starts the inquiry.
 * Each deviceDiscovered wraps the remote device, adds it to the list while collecting is set, and
 * broadcasts it through the event dispatcher. inquiryCompleted clears the inquiring flag and wakes
 * a thread waiting on lock, if one was set. The found list is guarded by synchronizing on itself,
 * so getFoundDevices returns a consistent snapshot.
 */
package unnamed;

import java.io.IOException;
import java.util.Timer;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

public final class BluetoothScanner implements DiscoveryListener {

	public Vector foundDevices = new Vector();

	public DiscoveryAgent deviceDiscoveryAgent;

	public EventDispatcher hub;

	public static BluetoothScanner instance = null;

	/**
	 * Set by startInquiry and cleared by the inquiryCompleted callback, then read by
	 * cancelInquiry.
	 */
	public volatile boolean inquiring = false;

	public boolean collecting = true;

	/**
	 * When non-null, inquiryCompleted calls notify on it, so a waiting caller must assign it
	 * before the inquiry ends.
	 */
	public Object lock = null;

	public BluetoothScanner() {
		super();

		new Timer();

		hub = EventDispatcher.getInstance();

		try {
			deviceDiscoveryAgent = LocalDevice.getLocalDevice()
					.getDiscoveryAgent();

		} catch (BluetoothStateException e) {

		}
	}

	public final boolean cancelInquiry() throws IOException,
			InterruptedException {

		int i = 0;

		// Tries the cancel up to five times, 100 ms apart, and stops as soon as the agent accepts;
		// the method returns true either way.
		if (inquiring)
			while (i < 5) {
				if (deviceDiscoveryAgent.cancelInquiry(this))
					break;
				Thread.sleep(100);
				i++;
			}

		return true;
	}

	public final void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass) {

		BtDevice device = new BtDevice(remoteDevice, deviceClass);

		if (collecting)
			synchronized (foundDevices) {
				foundDevices.addElement(device);
			}

		hub.broadcastEvent(device);
	}

	public final BtDevice[] getFoundDevices() {

		BtDevice[] devices;

		synchronized (foundDevices) {

			devices = new BtDevice[foundDevices.size()];
			foundDevices.copyInto(devices);
		}
		return devices;
	}

	public static synchronized BluetoothScanner getInstance() {
		if (instance == null)
			instance = new BluetoothScanner();
		return instance;
	}

	public final void inquiryCompleted(int discType) {

		inquiring = false;

		if (lock == null)
			return;

		synchronized (lock) {
			lock.notify();
		}
	}

	public final void serviceSearchCompleted(int transID, int respCode) {
	}

	public final void servicesDiscovered(int transID,
			ServiceRecord[] records) {
	}

	public final void startInquiry() throws java.io.IOException {

		// The constructor leaves the agent null if Bluetooth was not ready, so the lookup is
		// retried here and a failure propagates as a BluetoothStateException.
		if (deviceDiscoveryAgent == null)
			deviceDiscoveryAgent = LocalDevice.getLocalDevice()
					.getDiscoveryAgent();

		inquiring = true;

		synchronized (foundDevices) {
			foundDevices.removeAllElements();
		}

		deviceDiscoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
	}
}
