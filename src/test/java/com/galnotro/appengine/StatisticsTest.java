package com.galnotro.appengine;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/** Statistics: detections and sends counted, kept across a restart, and reset. */
public class StatisticsTest {

    @BeforeClass
    public static void phones() throws Exception {
        Emulator.startPhones();
    }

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
        emulator.select(3);
        emulator.fire("OK");
        emulator.fire("New Message");
        final TextBox box = (TextBox) emulator.current();
        emulator.onEventThread(new Runnable() {
            public void run() {
                box.setString("Hello");
            }
        });
        emulator.fire("OK");
        emulator.toMainMenu();
        emulator.openDevices();
        Emulator.await("both phones present", new Callable<Boolean>() {
            public Boolean call() {
                return emulator.listedState("Alice phone") == 3 && emulator.listedState("Bob phone") == 6;
            }
        });
        emulator.selectDevice("Alice phone");
        emulator.fire("Send message");
        emulator.fire("Send");
        Emulator.await("the message sent", new Callable<Boolean>() {
            public Boolean call() {
                return ((Alert) emulator.ui("sendingAlert")).getString().equals("Sending Successful");
            }
        });
        Emulator.await("the result to time out", new Callable<Boolean>() {
            public Boolean call() {
                return !(emulator.current() instanceof Alert);
            }
        });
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
