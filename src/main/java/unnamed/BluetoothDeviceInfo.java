package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.LocalDevice;

/**
 * Snapshot of information about the local Bluetooth device and the templates
 * associated with it.
 */
public final class BluetoothDeviceInfo
{
	public String address;
	public String friendlyName;

	/* collection of Templates */
	public Vector entries = new Vector();

	public long lastUpdate;
	public long lastScan;

	/**
	 * Loads the friendly name and address of the local Bluetooth device (the
	 * address formatted as colon-separated pairs), reads its device class and
	 * adds a fixed set of templates to the entries.
	 *
	 * @throws BluetoothStateException If the local Bluetooth device cannot be
	 *                                 accessed.
	 */
	public final void loadLocalInfo( ) throws BluetoothStateException
	{
		// The three LocalDevice calls each fetch the same local device; any of them may throw
		// BluetoothStateException, leaving this object partly filled.
		friendlyName = LocalDevice.getLocalDevice().getFriendlyName();
		String addr =  LocalDevice.getLocalDevice().getBluetoothAddress();
		addr = addr.toUpperCase();

        StringBuffer sb = new StringBuffer();
        char[] nums = addr.toCharArray();
        // A colon goes before every even index after the first, so "0123456789AB" becomes
        // "01:23:45:67:89:AB"; an odd-length address ends in a single character.
        for( int n = 0; n < nums.length; n++){
        	if( n != 0 && n % 2 == 0 ){
        		sb.append(':');
        	}
        	sb.append( nums[n] );
        }
		address = sb.toString();

		DeviceClass dc = LocalDevice.getLocalDevice().getDeviceClass();
		// The device class values are read and then discarded; nothing from them is stored.
		dc.getMajorDeviceClass();
		dc.getMinorDeviceClass();
		dc.getServiceClasses();

		Template svc;
		InfoRecord ir;

		// Each call appends these four templates again, so calling twice leaves duplicates in
		// entries.
		svc = new Template("A01");
		ir = new InfoRecord("02", 0, "Jean-Luc", "NA");
		svc.addItem(ir);
		ir = new InfoRecord("03", 0, "Dupont", "NA");
		svc.addItem(ir);
		entries.addElement(svc);

		svc = new Template("A03");
		ir = new InfoRecord("02", 23, "", "NA");
		svc.addItem(ir);
		entries.addElement(svc);

		svc = new Template("A06");
		ir = new InfoRecord("01", 0, "+33100000000", "NA");
		svc.addItem(ir);
		entries.addElement(svc);

		svc = new Template("A09");
		ir = new InfoRecord("03", 0, "01", "NA");
		svc.addItem(ir);
		ir = new InfoRecord("04", 0, "49", "NA");
		svc.addItem(ir);
		entries.addElement(svc);
    }

	/**
	 * Adds a Template to the entries of this device.
	 *
	 * @param entry The new Template to save.
	 */
	public final void addEntry(Template entry){
		entries.addElement(entry);
	}

	/**
	 * Returns an enumeration of all current {@link Template Templates}
	 * associated with this device.
	 *
	 * @return An {@link java.util.Enumeration Enumeration} of all of this device's
	 *         {@link Template} objects.
	 */
	public final Enumeration getEntries(){
		// The enumeration is live over the Vector, so additions made while iterating can show
		// through.
		return entries.elements();
	}

	/**
	 *  Returns the number of {@link Template Template} objects associated with
	 *  this device. May be 0.
	 *
	 * @return The number of Templates known for this device.
	 */

	public final int getEntryCount(){
		return entries.size();
	}

	/**
	 * Provides a formatted version of all of the information known about this device.
	 *
	 * @return A string describing the device and including all known information
	 *         about its Templates.
	 */
	public final String toString()
	{
		StringBuffer b = new StringBuffer();
		b.append(address);
		b.append(' ');
		b.append(friendlyName);
		b.append(":\n");

		// Each template is printed on its own line after a header of the form "address name:".
		for( int i=0; i<entries.size(); i++)
		{
			Template idsp = (Template)entries.elementAt(i);
			b.append(idsp.toString());
			b.append('\n');
		}
		return b.toString();
	}
}
