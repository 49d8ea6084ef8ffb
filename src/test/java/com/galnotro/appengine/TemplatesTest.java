package com.galnotro.appengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/** Template messages: new, kept across a restart, changed and deleted (the phones stay). */
public class TemplatesTest {

    @BeforeClass
    public static void phones() throws Exception {
        Emulator.startPhones();
    }

    /**
     * Row 3 of the main menu is the template list.
     */
    private static void openTemplates(Emulator emulator) {
        emulator.select(3);
        emulator.fire("OK");
        assertSame(emulator.ui("messageMenu"), emulator.current());
    }

    @Test
    public void newChangeAndDelete() throws Exception {
        Emulator emulator = new Emulator(Emulator.freshStores("templates"));
        emulator.startToMainMenu();
        openTemplates(emulator);
        emulator.fire("New Message");
        assertSame(emulator.ui("messageBox"), emulator.current());
        // The list shows the text as typed; "/rmtbtname" is not replaced.
        emulator.type("Hi /rmtbtname");
        // After typing, the list is current again, so New Message can be fired straight away. New
        // entries are added at the end, in the order written.
        emulator.fire("New Message");
        emulator.type("See you");
        assertEquals(Arrays.asList("Hi /rmtbtname", "See you"), Emulator.rows(emulator.current()));
        emulator.exit();

        emulator.start();
        emulator.openDevices();
        emulator.awaitPhonesPresent();
        emulator.selectDevice("Bob phone");
        emulator.toMainMenu();
        openTemplates(emulator);
        assertEquals(Arrays.asList("Hi /rmtbtname", "See you"), Emulator.rows(emulator.current()));
        emulator.select(1);
        emulator.fire("Change");
        assertSame(emulator.ui("editBox"), emulator.current());
        // Change opens the edit box already filled with the selected row's text.
        assertEquals("See you", ((TextBox) emulator.current()).getString());
        emulator.type("See you soon");
        // The changed text stays at the same index.
        assertEquals(Arrays.asList("Hi /rmtbtname", "See you soon"), Emulator.rows(emulator.current()));

        emulator.select(0);
        emulator.fire("Delete");
        assertEquals(Collections.singletonList("See you soon"), Emulator.rows(emulator.current()));
        // The registry still holds both phones after a template is deleted.
        assertEquals(2, ((Hashtable<?, ?>) Emulator.field(emulator.ui("registry"), "devices")).size());
        emulator.toMainMenu();
        emulator.openDevices();
        // Compared as a set, so the order of the device list is not checked here.
        assertEquals(new HashSet<String>(Arrays.asList("Alice phone", "Bob phone")),
                new HashSet<String>(Emulator.rows(emulator.current())));
        emulator.exit();

        emulator.start();
        openTemplates(emulator);
        // The delete and the change both survive a restart.
        assertEquals(Collections.singletonList("See you soon"), Emulator.rows(emulator.current()));
        emulator.exit();
    }
}
