package unnamed;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

/**
 * Finds the OBEX Object Push service (UUID 0x1105) of a remote device.
 */
public final class ObexClient implements DiscoveryListener {

	public static final UUID OBEX_OBJECT_PUSH = new UUID(0x1105);

	public DiscoveryAgent agent;

	public String url = "";

	public int transactionId = -1;

	public static ObexClient create() {
		return new ObexClient();
	}

	/**
	 * Returns the connection URL of the device's push service, or "" when it has none or the
	 * search was cancelled.
	 */
	public final synchronized String exchange(RemoteDevice device) throws Exception {
		url = "";
		agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
		// A null attribute set asks only for the default attributes, which include the protocol
		// list the URL is built from.
		transactionId = agent.searchServices(null, new UUID[] { OBEX_OBJECT_PUSH }, device, this);
		// wait releases the lock, so serviceSearchCompleted can enter and set -1.
		while (transactionId != -1) {
			wait();
		}
		return url;
	}

	public final void cancel() {
		// Copied once, so the check and the cancel use the same id while the callback may reset
		// the field.
		int id = transactionId;
		if ((agent != null) && (id != -1)) {
			agent.cancelServiceSearch(id);
		}
	}

	public final void servicesDiscovered(int transID, ServiceRecord[] records) {
		// Only the first record found is used; later ones leave url alone.
		if ((records.length > 0) && url.equals("")) {
			// Asks for no authentication or encryption; false means master role is not required.
			url = records[0].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
		}
	}

	public final synchronized void serviceSearchCompleted(int transID, int respCode) {
		// Any response code ends the wait; url stays "" if no record came.
		transactionId = -1;
		notifyAll();
	}

	public final void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
	}

	public final void inquiryCompleted(int discType) {
	}
}
