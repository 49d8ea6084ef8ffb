package com.galnotro.appengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** The trial, the SMS offer, the activation key form and the expired version. */
public class LicenseTest {

    @BeforeClass
    public static void phones() throws Exception {
        Emulator.startPhones();
    }

    @Test
    public void trialOfferAndActivationKey() throws Exception {
        // Taken before the start, so the expected date matches unless the day changes during the
        // start.
        long firstStart = System.currentTimeMillis();
        final Emulator emulator = new Emulator(Emulator.freshStores("license"));
        emulator.startToMainMenu();
        emulator.fire("License");
        Calendar end = Calendar.getInstance();
        // 259200000 ms = 3 × 24 × 3600 × 1000, three days after the first start.
        end.setTime(new Date(firstStart + 259200000L));
        // The shown form is year.day.month; Calendar.MONTH counts from 0, hence the + 1.
        String date = end.get(Calendar.YEAR) + "." + end.get(Calendar.DAY_OF_MONTH) + "." + (end.get(Calendar.MONTH) + 1);
        assertEquals("License Trial.\nExpiration: " + date + "\n", Emulator.text(emulator.current()));

        // Entry 0 of the send options ends, under the emulator, in the "SMS cancelled by user"
        // screen.
        emulator.choose((ChoiceGroup) emulator.ui("sendOptions"), 0);
        assertEquals("SMS cancelled by user", Emulator.text(emulator.current()));

        emulator.toMainMenu();
        emulator.fire("License");
        emulator.choose((ChoiceGroup) emulator.ui("sendOptions"), 2);
        final Form activation = (Form) emulator.current();
        assertSame(emulator.ui("activationForm"), activation);
        // Four groups of four characters and one of three, each followed by a space: 24
        // characters.
        assertTrue(Emulator.text(activation).matches(
                "(?s).*Your order number:\n\n([0-9A-Z]{4} ){4}[0-9A-Z]{3} \n"));

        emulator.fire("OK");
        // OK with an empty key replaces the form with this warning. The key is then filled in and
        // the form shown again by hand.
        assertEquals("Please, enter an activation key.", Emulator.text(emulator.current()));
        ((TextField) emulator.ui("keyField")).setString("123456789");
        emulator.onEventThread(new Runnable() {
            public void run() {
                emulator.display().setCurrent(activation);
            }
        });
        emulator.fire("OK");
        assertEquals("Wrong Activation Key.", Emulator.text(emulator.current()));
        emulator.exit();
    }

    @Test
    public void clockSetBackShowsExpiredVersion() throws Exception {
        Emulator emulator = new Emulator(Emulator.freshStores("expired"));
        emulator.startToMainMenu();
        // The program saw this time last; the clock is now three days behind it.
        Emulator.setLicenseRecord("r", System.currentTimeMillis() + 259200000L);
        emulator.exit();

        emulator.start();
        assertTrue(Emulator.text(emulator.current()).startsWith("Expired version."));
        emulator.fire("Exit");
        assertTrue(emulator.awaitDestroyed());

        emulator.start();
        // Download asks the platform to open the page and then ends the program.
        emulator.fire("Download");
        assertTrue(emulator.awaitDestroyed());
        // platformRequests belongs to this Emulator, so index 0 is this run's first request.
        assertEquals("http://wap.linkora.example", emulator.platformRequests.get(0));
    }
}
