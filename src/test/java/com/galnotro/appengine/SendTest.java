package com.galnotro.appengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.bluetooth.LocalDevice;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import phones.NearbyPhones;

/** Sending a template, a vCard and the app card over OBEX to a phone nearby, and cancelling. */
public class SendTest {

    /**
     * Placeholders for the remote phone's name, the local name and the user's first and last name.
     */
    private static final String TEMPLATE = "Hi /rmtbtname from /mybtname, /my1stname /mylastname";

    /**
     * Shared by all tests in the class. JUnit fixes no test order, so each test starts with
     * toPhone and counts only what arrives after its own start.
     */
    private static Emulator emulator;

    private static String filled;

    @BeforeClass
    public static void startWithATemplate() throws Exception {
        Emulator.startPhones();
        // The local name comes from BlueCove's in-process stack, as the program reads it.
        filled = "Hi Alice phone from " + LocalDevice.getLocalDevice().getFriendlyName() + ", Jean-Luc Dupont";
        emulator = new Emulator(Emulator.freshStores("send"));
        emulator.startToMainMenu();
        // The only template, so the message menu lists one row.
        emulator.newTemplate(TEMPLATE);
    }

    @AfterClass
    public static void exit() throws Exception {
        emulator.exit();
    }

    /** Opens Who's in? and highlights the phone once it is present. */
    private static void toPhone(final String name, final int present) throws Exception {
        emulator.toMainMenu();
        emulator.openDevices();
        Emulator.await(name + " present", new Callable<Boolean>() {
            public Boolean call() {
                return emulator.listedState(name) == present;
            }
        });
        emulator.selectDevice(name);
    }

    private static List<String> receivedSince(int count) {
        List<String> received = NearbyPhones.received();
        // A view from count on. The received list only grows across tests, so each test notes its
        // size first.
        return received.subList(count, received.size());
    }

    @Test
    public void templateIsFilledAndSent() throws Exception {
        int before = NearbyPhones.received().size();
        toPhone("Alice phone", 3);
        emulator.fire("Send message");
        assertSame(emulator.ui("messageMenu"), emulator.current());
        assertEquals(Collections.singletonList(filled), Emulator.rows(emulator.current()));
        emulator.fire("Send");
        assertEquals("Sending Successful", emulator.awaitSendResult());
        assertEquals(Collections.singletonList("[Alice phone] received Message by Linkora.txt: " + filled),
                receivedSince(before));
    }

    @Test
    public void vCardsAreSent() throws Exception {
        int before = NearbyPhones.received().size();
        toPhone("Alice phone", 3);
        emulator.fire("Message .vcf");
        emulator.fire("Send");
        assertEquals("Sending Successful", emulator.awaitSendResult());
        toPhone("Alice phone", 3);
        emulator.fire("Send Blinko");
        assertEquals("Sending Successful", emulator.awaitSendResult());
        assertEquals(java.util.Arrays.asList(
                "[Alice phone] received A_blinko.vcf: BEGIN:VCARD\r\nVERSION:2.1\r\nN:" + filled + "\r\nEND:VCARD\r\n",
                "[Alice phone] received blinko.vcf: BEGIN:VCARD\r\nVERSION:2.1\r\nN:Download Blinko!\r\n"
                        + "URL:http://wap.blinko.example\r\nEND:VCARD\r\n"),
                receivedSince(before));
    }

    /** The send task, once the worker has taken it up. */
    private static Object sendTask() throws Exception {
        final Object worker = emulator.worker();
        final Object[] task = new Object[1];
        Emulator.await("the send to start", new Callable<Boolean>() {
            public Boolean call() {
                task[0] = Emulator.field(worker, "currentTask");
                // Compared by class name, since the class comes from the MIDlet's class loader.
                return task[0] != null && task[0].getClass().getName().equals("unnamed.FileSendingTask");
            }
        });
        return task[0];
    }

    @Test
    public void phoneThatLeftGetsNothingAndScanningGoesOn() throws Exception {
        int before = NearbyPhones.received().size();
        toPhone("Bob phone", 6);
        // Stopped after the row is highlighted, so the phone leaves between the choice and the
        // send.
        NearbyPhones.stop(")Bob phone");
        emulator.fire("Send message");
        emulator.fire("Send");
        assertEquals("Sending Failed", emulator.awaitSendResult());
        assertTrue(receivedSince(before).isEmpty());
        // Started again and awaited, so tests run later still find Bob phone present.
        NearbyPhones.start(")Bob phone");
        toPhone("Bob phone", 6);
    }

    /** A phone named only ")" is not listed; the rows below it still lead to their own phones. */
    @Test
    public void messageReachesTheHighlightedPhoneBelowAnUnlistedOne() throws Exception {
        NearbyPhones.start(")");
        try {
            int before = NearbyPhones.received().size();
            Emulator.await("the phone without a name present", new Callable<Boolean>() {
                public Boolean call() {
                    // Looked for in the registry, since a phone with an empty display name has no
                    // row. State 6 means it is fully present there.
                    for (Object device : ((java.util.Hashtable<?, ?>) Emulator.field(emulator.ui("registry"), "devices")).values()) {
                        if ("".equals(Emulator.field(device, "displayName"))
                                && ((Integer) Emulator.field(device, "state")).intValue() == 6) {
                            return true;
                        }
                    }
                    return false;
                }
            });
            // Alice phone's row lies below the unlisted phone in the registry but must still lead
            // to Alice phone.
            toPhone("Alice phone", 3);
            emulator.fire("Send message");
            emulator.fire("Send");
            assertEquals("Sending Successful", emulator.awaitSendResult());
            assertEquals(Collections.singletonList("[Alice phone] received Message by Linkora.txt: " + filled),
                    receivedSince(before));
        } finally {
            // Stopped even on failure, so later tests do not see an extra phone.
            NearbyPhones.stop(")");
        }
    }

    @Test
    public void cancelDuringSending() throws Exception {
        int before = NearbyPhones.received().size();
        toPhone("Alice phone", 3);
        emulator.fire("Send message");
        emulator.fire("Send");
        // Cancel must reach a send the worker is running, not one still queued.
        sendTask();
        emulator.fire("Cancel");
        assertEquals("Sending Cancelled", emulator.awaitSendResult());
        assertTrue(receivedSince(before).isEmpty());
    }
}
