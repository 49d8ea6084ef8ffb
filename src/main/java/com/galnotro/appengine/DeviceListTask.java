package com.galnotro.appengine;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import unnamed.BtDevice;

public final class DeviceListTask implements Runnable {
    private final MainUI owner;

    public DeviceListTask(MainUI aMainUI) {
        this.owner = aMainUI;
    }

    /**
     * Stops at the first null entry and skips devices without a name. The command code is 11 or 15
     * for unpaired devices and 17 or 16 for paired ones, the lower code for state 0. The device
     * array then holds the listed devices alone, so a row's index is its device's index.
     */
    private void rebuildList() {
        owner.deviceMenu.clearItems();
        Vector listed = new Vector();
        int i = 0;

        String text;

        // The loop stops at the first null entry, so devices after a null leave the array when it
        // is replaced below.
        for (i = 0; (i < owner.devices.length) && (owner.devices[i] != null); i++) {
            if ((text = owner.devices[i].displayName) == null) {
                continue;
            }

            if (text.equals("")) {
                continue;
            }
            int state = owner.devices[i].state;
            boolean paired = owner.devices[i].trusted;
            Image image = owner.iconForState(paired, state);
            Image main = owner.iconFor(owner.devices[i]);
            int cmd = 0;

            if (paired) {
                cmd = (state == 0) ? 17 : 16;
            } else {
                cmd = (state == 0) ? 11 : 15;
            }

            owner.deviceMenu.addItemWithIcons(text, main, null, image, cmd);
            listed.addElement(owner.devices[i]);

            // Repaints after each row, so rows appear while the list is still being filled.
            owner.deviceMenu.repaint();
        }
        // Row i and devices[i] must stay aligned, because run reads devices at
        // deviceMenu.selectedIndex.
        owner.devices = new BtDevice[listed.size()];
        listed.copyInto(owner.devices);
    }

    /**
     * Remembers the highlighted device by address, reloads the array and selects that address
     * again. loading skips the lookup on the first run.
     */
    public final void run() {
        String devAddr = "";

        // The lock is the old array; the field is replaced inside the block.
        synchronized (owner.devices) {
            // Get the selected device address
            if ((!owner.loading) && (owner.deviceMenu.getItemCount() > 0) && (owner.devices != null)) {
                // Indexes devices with the row index, which holds only while rebuildList keeps
                // rows and array aligned.
                int i = owner.deviceMenu.selectedIndex;
                devAddr = owner.devices[i].getAddress();
            }

            owner.devices = owner.registry.getAllDevices();

            if (owner.devices == null) {
                owner.devices = new BtDevice[0];
                owner.deviceMenu.clearItems();

                // This return skips clearing loading, so the next run still skips the address
                // lookup.
                return;
            }

            rebuildList();

            // devAddr stays "" when nothing was highlighted or loading was set.
            owner.selectDeviceByAddress(devAddr);
        }

        owner.loading = false;
    }
}
