package com.galnotro.appengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

import phones.NearbyPhones;

/** Who's in?: the phones nearby, their presence fading when they leave, and a known one's return. */
public class WhoIsInTest {

    @BeforeClass
    public static void phones() throws Exception {
        Emulator.startPhones();
    }

    @Test
    public void phonesAppearFadeAndComeBack() throws Exception {
        final Emulator emulator = new Emulator(Emulator.freshStores("who"));
        emulator.startToMainMenu();
        emulator.openDevices();
        emulator.awaitPhonesPresent();
        // The order is checked as well: Bob phone is listed before Alice phone.
        assertEquals(Arrays.asList("Bob phone", "Alice phone"), Emulator.rows(emulator.current()));
        for (Object row : (java.util.Vector<?>) Emulator.field(emulator.current(), "items")) {
            // Every row must give an icon for state 0 and for state 2.
            assertNotNull(Emulator.call(row, "getIcon", Integer.valueOf(0)));
            assertNotNull(Emulator.call(row, "getIcon", Integer.valueOf(2)));
        }
        emulator.selectDevice("Alice phone");
        assertTrue(Emulator.labels(emulator.current()).containsAll(Arrays.asList(
                "Send message", "Message .vcf", "Delete", "Delete all", "Send Blinko")));
        final Object notifier = emulator.ui("notifier");
        // Both phones were counted once each.
        assertEquals(2, ((Integer) Emulator.field(notifier, "detectedCount")).intValue());

        NearbyPhones.stop("Alice phone");
        final Set<Integer> seen = new HashSet<Integer>();
        Emulator.await("Alice gone", new Callable<Boolean>() {
            public Boolean call() {
                seen.add(Integer.valueOf(emulator.listedState("Alice phone")));
                return emulator.listedState("Alice phone") == 0;
            }
        });
        assertTrue("fades before it is gone: " + seen, seen.contains(Integer.valueOf(2)) || seen.contains(Integer.valueOf(1)));
        emulator.selectDevice("Alice phone");
        assertTrue(Emulator.labels(emulator.current()).containsAll(Arrays.asList("Delete", "Delete all")));
        // Once a phone is gone, only the delete commands are offered, not Send message.
        assertFalse(Emulator.labels(emulator.current()).contains("Send message"));

        // An hour goes by before Alice comes back.
        Object alice = emulator.listed("Alice phone");
        // 7200000 ms is two hours before now. Coming back after that gap must count as a new
        // detection, so detectedCount goes from 2 to 3.
        Emulator.set(alice, "lastSeen", Long.valueOf(System.currentTimeMillis() - 7200000L));
        NearbyPhones.start("Alice phone");
        Emulator.await("Alice back and counted", new Callable<Boolean>() {
            public Boolean call() {
                // State 3 is a present, untrusted phone, as in BtDeviceTest.
                return emulator.listedState("Alice phone") == 3
                        && ((Integer) Emulator.field(notifier, "detectedCount")).intValue() == 3;
            }
        });
        emulator.exit();
    }
}
