package com.galnotro.appengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.Test;

import phones.NearbyPhones;

/** Devices are kept in the device store across restarts, and Delete and Delete all remove them. */
public class DevicesTest {

    @BeforeClass
    public static void phones() throws Exception {
        Emulator.startPhones();
    }

    @Test
    public void keptAcrossRestartsUntilDeleted() throws Exception {
        // A store folder of its own, emptied, so no device from an earlier run is listed.
        final Emulator emulator = new Emulator(Emulator.freshStores("devices"));
        emulator.startToMainMenu();
        emulator.openDevices();
        // Both phones must be listed before the exit so that both are in the device store when it
        // closes.
        emulator.awaitPhonesPresent();
        emulator.exit();
        // With both phones stopped, the rows after the restart can come only from the store, where
        // each stands at state 0.
        NearbyPhones.stop("Alice phone");
        // The phone started as ")Bob phone" is listed as "Bob phone".
        NearbyPhones.stop(")Bob phone");

        emulator.start();
        emulator.openDevices();
        // Compared as sets: the order of the stored rows is not part of the check.
        assertEquals(new HashSet<String>(Arrays.asList("Bob phone", "Alice phone")),
                new HashSet<String>(Emulator.rows(emulator.current())));
        assertTrue(emulator.listedState("Bob phone") == 0 && emulator.listedState("Alice phone") == 0);
        emulator.selectDevice("Alice phone");
        emulator.fire("Delete");
        assertEquals(Collections.singletonList("Bob phone"), Emulator.rows(emulator.current()));
        emulator.exit();

        // A restart shows that the single Delete was written to the store, not only to the list.
        emulator.start();
        emulator.openDevices();
        assertEquals(Collections.singletonList("Bob phone"), Emulator.rows(emulator.current()));
        emulator.fire("Delete all");
        assertEquals(Collections.emptyList(), Emulator.rows(emulator.current()));
        emulator.exit();

        emulator.start();
        emulator.openDevices();
        assertEquals(Collections.emptyList(), Emulator.rows(emulator.current()));
        emulator.exit();
    }
}
