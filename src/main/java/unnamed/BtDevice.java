package unnamed;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.RemoteDevice;

/**
 * A nearby or remembered device. state is its presence: full (6 when trusted, 3 otherwise) when
 * seen in the last refresh, one step lower for each refresh that missed it, gone at 0. A friendly
 * name starting with ")" marks a trusted device; displayName is the name without it.
 */
public final class BtDevice implements SystemEvent {

	public RemoteDevice remoteDevice;

	public DeviceClass deviceClass;

	private String address;

	public String name = "";

	public String displayName = "";

	public boolean trusted;

	public int state;

	public long tick;

	public int slot;

	public int extra;

	public long timestamp;

	public long lastSeen;

	public long lastChecked;

	public int rank;

	public boolean ignored;

	public BtDevice(RemoteDevice remoteDevice, DeviceClass deviceClass) {
		this.remoteDevice = remoteDevice;
		this.deviceClass = deviceClass;
		// A null remoteDevice throws here; the address never changes afterwards.
		this.address = remoteDevice.getBluetoothAddress();
		this.timestamp = System.currentTimeMillis();
	}

	/**
	 * For a remembered device: remoteDevice stays null until setRemoteDevice is called.
	 */
	public BtDevice(String name, int deviceClass, String address, boolean trusted, long timestamp) {
		this.deviceClass = new DeviceClass(deviceClass);
		this.address = address;
		setName(name);
		// setName has already set trusted from the name; this argument overrides it.
		this.trusted = trusted;
		this.timestamp = timestamp;
		this.lastSeen = timestamp;
	}

	public final String getAddress() {
		return address;
	}

	/** The class of device record, as kept in the device store. */
	public final int getDeviceClass() {
		// ORs the three masked fields back into one int, the form the int DeviceClass constructor
		// takes.
		return deviceClass.getServiceClasses() | deviceClass.getMajorDeviceClass() | deviceClass.getMinorDeviceClass();
	}

	public final void setName(String name) {
		this.name = name;
		// A null name throws. Example: ")Phone" gives trusted true and displayName "Phone".
		trusted = name.startsWith(")");
		displayName = trusted ? name.substring(1) : name;
	}

	public final boolean isTrusted() {
		return trusted;
	}

	/** Marks the device seen in the given refresh, at full presence. */
	public final void setTick(long tick) {
		this.tick = tick;
		// Example: a trusted device starts at 6 and outlasts six missed refreshes; others outlast
		// three.
		state = trusted ? 6 : 3;
	}

	/** One step less present, for a refresh that missed the device. */
	public final void refreshState() {
		// Never goes below 0, however many refreshes miss the device.
		if (state > 0) {
			state--;
		}
	}

	/** Gone until it is seen again. */
	public final void reset() {
		state = 0;
	}

	/** The list shows the most present devices first. */
	public final int getScore() {
		return state;
	}

	public final void setRemoteDevice(RemoteDevice remoteDevice) {
		this.remoteDevice = remoteDevice;
	}
}
