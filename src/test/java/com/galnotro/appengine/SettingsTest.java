package com.galnotro.appengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.ImageItem;

import org.junit.BeforeClass;
import org.junit.Test;

/** Parameters: volume, vibrate, language and country, kept across a restart. */
public class SettingsTest {

    /**
     * The emulated phones start once for the whole class, before any test opens Bluetooth.
     */
    @BeforeClass
    public static void phones() throws Exception {
        Emulator.startPhones();
    }

    @Test
    public void backSavesAndScreensComeBackInTheNewLanguage() throws Exception {
        final Emulator emulator = new Emulator(Emulator.freshStores("settings"));
        emulator.startToMainMenu();
        // Main menu rows are 0 who is in, 1 settings, 2 statistics and 3 templates, as the French
        // row list below shows.
        emulator.select(1);
        emulator.fire("OK");
        Form settings = (Form) emulator.current();
        assertSame(emulator.ui("settingsForm"), settings);
        List<ImageItem> icons = new ArrayList<ImageItem>();
        for (int i = 0; i < settings.size(); i++) {
            if (settings.get(i) instanceof ImageItem) {
                icons.add((ImageItem) settings.get(i));
                assertNotNull(((ImageItem) settings.get(i)).getImage());
            }
        }
        // The form must hold exactly two image items, and each one must have its image loaded.
        assertEquals(2, icons.size());

        Gauge volume = (Gauge) emulator.ui("volumeGauge");
        emulator.focus(volume, 0);
        assertEquals(5, volume.getValue());
        emulator.key(Canvas.RIGHT);
        emulator.key(Canvas.RIGHT);
        // Focusing item 1 and pressing FIRE picks it. After the restart, all three groups must
        // still read index 1.
        emulator.focus((ChoiceGroup) emulator.ui("vibrateGroup"), 1);
        emulator.key(Canvas.FIRE);
        emulator.focus((ChoiceGroup) emulator.ui("languageGroup"), 1);
        emulator.key(Canvas.FIRE);
        emulator.focus((ChoiceGroup) emulator.ui("countryGroup"), 1);
        emulator.key(Canvas.FIRE);
        // Back both saves and leaves the form. Language index 1 turns the main menu rows into
        // French at once.
        emulator.fire("Back");
        List<String> french = Arrays.asList("Qui est là ?", "Paramètres", "Statistiques", "Messages-types");
        assertEquals(french, Emulator.rows(emulator.current()));
        emulator.exit();

        // The same emulator starts again, so this run reads what the first run saved.
        emulator.start();
        assertEquals(french, Emulator.rows(emulator.current()));
        // The command labels are rebuilt in the new language too, not only the menu rows.
        assertTrue(Emulator.labels(emulator.current()).containsAll(Arrays.asList("Sortir", "OK", "Licence", "A propos…")));
        emulator.select(1);
        emulator.fire("OK");
        assertEquals(7, ((Gauge) emulator.ui("volumeGauge")).getValue());
        assertEquals(1, ((ChoiceGroup) emulator.ui("vibrateGroup")).getSelectedIndex());
        assertEquals(1, ((ChoiceGroup) emulator.ui("languageGroup")).getSelectedIndex());
        assertEquals(1, ((ChoiceGroup) emulator.ui("countryGroup")).getSelectedIndex());
        // The choice strings follow the language as well: vibrate option 1 reads "Eteint".
        assertEquals("Eteint", ((ChoiceGroup) emulator.ui("vibrateGroup")).getString(1));
        emulator.exit();
    }

    @Test
    public void trialOverShowsOnlyTheLicenseForm() throws Exception {
        Emulator emulator = new Emulator(Emulator.freshStores("settings-expired"));
        emulator.startToMainMenu();
        // 4 * 86400000 ms is four days, so the licence record looks four days old on the next
        // start.
        Emulator.setLicenseRecord("y", System.currentTimeMillis() - 4 * 86400000L);
        emulator.exit();

        emulator.start();
        emulator.select(1);
        emulator.fire("OK");
        // Asking for settings shows the licence form in their place.
        assertSame(emulator.ui("licenseForm"), emulator.current());
        assertTrue(Emulator.text(emulator.current()).contains("Expired!"));
        emulator.fire("Back");
        // Back from the licence form returns to the main menu, not to settings.
        assertSame(emulator.ui("mainMenu"), emulator.current());
        emulator.exit();
    }
}
