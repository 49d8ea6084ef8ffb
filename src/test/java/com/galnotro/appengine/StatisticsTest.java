package com.galnotro.appengine;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;


import org.junit.BeforeClass;
import org.junit.Test;

/** Statistics: detections and sends counted, kept across a restart, and reset. */
public class StatisticsTest {

    @BeforeClass
    public static void phones() throws Exception {
        Emulator.startPhones();
    }

    /**
     * Opens statistics from the main menu (row 2) and returns every row, the activity time in row
     * 0 included.
     */
    private static java.util.List<String> statistics(Emulator emulator) {
        emulator.toMainMenu();
        emulator.select(2);
        emulator.fire("OK");
        return Emulator.rows(emulator.current());
    }

    @Test
    public void countsSurviveRestartAndReset() throws Exception {
        final Emulator emulator = new Emulator(Emulator.freshStores("statistics"));
        emulator.startToMainMenu();
        emulator.newTemplate("Hello");
        emulator.openDevices();
        emulator.awaitPhonesPresent();
        emulator.selectDevice("Alice phone");
        emulator.fire("Send message");
        emulator.fire("Send");
        // The counts are read only after the send has reported success.
        assertEquals("Sending Successful", emulator.awaitSendResult());
        // Only rows 1 to 3 are compared; row 0 holds the activity time.
        assertEquals(Arrays.asList("Detected: 2", "Send message: 1/1", "Send message .vcf: 0/0"),
                statistics(emulator).subList(1, 4));
        emulator.exit();

        emulator.start();
        assertEquals(Arrays.asList("Detected: 2", "Send message: 1/1", "Send message .vcf: 0/0"),
                statistics(emulator).subList(1, 4));
        emulator.fire("Reset");
        assertEquals(Arrays.asList("Activity: 0h0", "Detected: 0", "Send message: 0/0", "Send message .vcf: 0/0"),
                Emulator.rows(emulator.current()));
        emulator.exit();

        emulator.start();
        assertEquals("Send message: 0/0", statistics(emulator).get(2));
        emulator.exit();
    }
}
