package com.galnotro.appengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The start, the main menu, its screens, About and Exit. */
public class MainMenuTest {

    @BeforeClass
    public static void phones() throws Exception {
        Emulator.startPhones();
    }

    @Test
    public void firstStartAsksCountryThenShowsMainMenu() throws Exception {
        Emulator emulator = new Emulator(Emulator.freshStores("first-start"));
        emulator.start();
        assertSame(emulator.ui("countryForm"), emulator.current());
        // Any country leads on to the main menu; entry 1 is used here and entry 0 in
        // startToMainMenu.
        emulator.choose((ChoiceGroup) emulator.ui("countryChoice"), 1);

        Displayable menu = emulator.current();
        assertSame(emulator.ui("mainMenu"), menu);
        assertEquals(Arrays.asList("Who's in?", "Parameters", "Statistics", "Template Messages"),
                Emulator.rows(menu));
        // Each row in the canvas's "items" Vector must have an icon at index 0.
        for (Object row : (java.util.Vector<?>) Emulator.field(menu, "items")) {
            assertNotNull(Emulator.call(row, "getIcon", Integer.valueOf(0)));
        }
        assertTrue(Emulator.labels(menu).containsAll(Arrays.asList("OK", "Exit", "License", "About")));
        // Exit must stay BACK-typed: Emulator.exit finds it by that type.
        for (Command command : Emulator.commands(menu)) {
            if (command.getLabel().equals("OK")) {
                assertEquals(Command.OK, command.getCommandType());
            } else if (command.getLabel().equals("Exit")) {
                assertEquals(Command.BACK, command.getCommandType());
            }
        }
        emulator.exit();
    }

    @Test
    public void eachLineOpensItsScreenAndBackReturns() throws Exception {
        Emulator emulator = new Emulator(Emulator.freshStores("main-menu"));
        emulator.startToMainMenu();
        // In row order of the main menu.
        String[] screens = { "deviceMenu", "settingsForm", "logMenu", "messageMenu" };
        for (int row = 0; row < screens.length; row++) {
            emulator.select(row);
            emulator.fire("OK");
            // The screen's field name is the message shown if the check fails.
            assertSame(screens[row], emulator.ui(screens[row]), emulator.current());
            emulator.fire("Back");
            assertSame(emulator.ui("mainMenu"), emulator.current());
        }

        emulator.fire("About");
        assertTrue(Emulator.text(emulator.current()).contains("Version 1.0.0"));
        emulator.fire("Back");
        assertSame(emulator.ui("mainMenu"), emulator.current());
        emulator.exit();
    }

    @Test
    public void resumeClosesTheEarlierPlayerAndKeepsOneDiscovery() throws Exception {
        Emulator emulator = new Emulator(Emulator.freshStores("resume"));
        emulator.startToMainMenu();
        emulator.exit();
        // Exit and start again, so the pause and resume below happen in a restarted program.
        emulator.start();
        Player first = (Player) Emulator.field(emulator.ui("soundPlayer"), "player");
        // Pause then start, as a phone does on resume. The player of the earlier startApp must be
        // closed; null when none was made.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        assertSame(emulator.ui("mainMenu"), emulator.current());
        if (first != null) {
            assertEquals(Player.CLOSED, first.getState());
        }
        Object worker = emulator.worker();
        String[] places = { "deferredTasks", "urgentTasks", "highTasks", "normalTasks", "lowTasks" };
        int most = 0;
        for (int look = 0; look < 50; look++) {
            // An IdentityHashMap counts a task that is both running and queued only once, and
            // tasks whose equals would merge them stay apart.
            Map<Object, Object> inquiries = new IdentityHashMap<Object, Object>();
            inquiries.put(Emulator.field(worker, "currentTask"), null);
            for (String place : places) {
                // toArray copies each queue, since the worker thread changes it while this reads.
                for (Object task : ((Vector<?>) Emulator.field(worker, place)).toArray()) {
                    inquiries.put(task, null);
                }
            }
            int count = 0;
            for (Object task : inquiries.keySet()) {
                if ((task != null) && task.getClass().getName().equals("unnamed.InquiryTask")) {
                    count++;
                }
            }
            most = Math.max(most, count);
            Thread.sleep(100);
        }
        // 50 looks 100 ms apart, about 5 s. The most seen must be exactly one: none means
        // discovery stopped, two means the resume added a second.
        assertEquals("inquiry tasks", 1, most);
        emulator.exit();
    }
}
