/*
 * Bit tests and arithmetic on device class codes; for example, major 0x200 plus minor 0x0C is
 * 0x20C, which shifted right by two gives 0x83.
 */
package unnamed;

import javax.bluetooth.DeviceClass;

/**
 * Extensions to BT DeviceClass class
 * @see javax.bluetooth.DeviceClass
 */
public final class DeviceClassUtils {

	public static boolean isFlagSet(int classCode) {
		if ((classCode & 0x80) == 0)
			return false;
		return true;
	}

	public static int getCombinedClass(DeviceClass deviceClass) {
		return (deviceClass.getMajorDeviceClass() + deviceClass.getMinorDeviceClass()) >> 2;
	}

}
