package com.galnotro.appengine;

import java.io.File;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.FileRecordStoreManager;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.ui.DisplayableUI;

import phones.NearbyPhones;

/**
 * Starts the MIDlet as MicroEmulator's headless device does, in this JVM: each start loads the
 * program afresh through MicroEmulator's MIDlet class loader, with the attributes of the jad and
 * record stores kept in a folder, so a second start is a restart. The stand-in phones of stubs/
 * share BlueCove's in-process radio.
 */
public final class Emulator {

    /**
     * Started once a JVM by startPhones; ")Bob phone" is listed by the program as "Bob phone".
     */
    public static final String[] PHONES = { "Alice phone", ")Bob phone" };

    private static boolean phonesUp;

    public final List<String> platformRequests = new CopyOnWriteArrayList<String>();

    private final File rms;

    /**
     * A new latch for every start, so awaitDestroyed waits for the end of this run and not for one
     * already counted down.
     */
    private CountDownLatch destroyed;

    /**
     * Built by the first start only; later starts reuse it, with the same params and record store
     * folder, which makes them restarts.
     */
    private Common common;

    public Emulator(File rms) {
        this.rms = rms;
    }

    /** Both stand-in phones, started once a JVM, before the program touches Bluetooth. */
    public static synchronized void startPhones() throws Exception {
        if (!phonesUp) {
            NearbyPhones.setInquiryDuration(1);
            NearbyPhones.start(PHONES);
            phonesUp = true;
        }
    }

    public MIDlet start() throws Exception {
        // Set before initMIDlet, since notifyDestroyed counts it down and the first start would
        // otherwise find it null.
        destroyed = new CountDownLatch(1);
        if (common == null) {
            init();
        }
        common.initMIDlet(true);
        // The first screen is set through the event thread; draining lets the caller see it.
        drain();
        return MIDletBridge.getCurrentMIDlet();
    }

    private void init() {
        common = new Common(new Context()) {
            public void notifyDestroyed(MIDletContext context) {
                super.notifyDestroyed(context);
                // Counted down after super, so a waiter resumes only once MicroEmulator has
                // handled the end.
                destroyed.countDown();
            }
        };
        common.setRecordStoreManager(new FileRecordStoreManager() {
            // Every store goes to the folder given to the constructor. freshStores does not create
            // that folder, so it is made here on first use.
            protected File getSuiteFolder() {
                rms.mkdirs();
                return rms;
            }
        });
        List<String> params = new ArrayList<String>();
        params.add(MainUI.class.getName());
        params.add("--propertiesjad");
        params.add(new File("src/main/jad/blinko.jad").getAbsolutePath());
        common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
    }

    public MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    public DisplayAccess access() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public Display display() {
        return access().getDisplay();
    }

    public Displayable current() {
        // Drained first, so setCurrent calls still queued on the event thread are reflected.
        drain();
        return display().getCurrent();
    }

    /** A field of the running MainUI. */
    public Object ui(String name) {
        return field(midlet(), name);
    }

    /** Waits until the event thread has run what was queued before. */
    public void drain() {
        // Two rounds: a runnable run in the first round may queue more work, and the second marker
        // waits behind it. No rounds once no MIDlet has a display. Each wait gives up silently
        // after 5 s.
        for (int i = 0; (i < 2) && (access() != null); i++) {
            final CountDownLatch done = new CountDownLatch(1);
            display().callSerially(new Runnable() {
                public void run() {
                    done.countDown();
                }
            });
            try {
                done.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void onEventThread(final Runnable task) {
        // Drained after queueing, so the task's effects are visible when this returns.
        display().callSerially(task);
        drain();
    }

    public static List<Command> commands(Displayable screen) {
        List<Command> commands = new ArrayList<Command>();
        // MIDP gives no getter for a screen's commands, so they are read from the private "ui" of
        // MicroEmulator's Displayable.
        for (Object command : ((DisplayableUI) field(screen, "ui")).getCommandsUI()) {
            commands.add(((CommandUI) command).getCommand());
        }
        return commands;
    }

    public static List<String> labels(Displayable screen) {
        List<String> labels = new ArrayList<String>();
        for (Command command : commands(screen)) {
            labels.add(command.getLabel());
        }
        return labels;
    }

    /** Presses the command of that label on the current screen, as its soft key would. */
    public void fire(String label) {
        final Displayable screen = current();
        for (final Command command : commands(screen)) {
            // Exact, case-sensitive match; the first command with that label is fired.
            if (command.getLabel().equals(label)) {
                onEventThread(new Runnable() {
                    public void run() {
                        access().commandAction(command, screen);
                    }
                });
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen + ": " + labels(screen));
    }

    /** Moves the highlight of the current canvas to that row with the down and up keys. */
    public void select(int row) {
        final Canvas canvas = (Canvas) current();
        // Only a row the keys can reach ends this loop; one key per round, reread after each.
        while (selected(canvas) != row) {
            key(selected(canvas) < row ? Canvas.DOWN : Canvas.UP);
        }
    }

    /** Presses and releases the key of that game action (Canvas.DOWN, FIRE, ...). */
    public void key(int gameAction) {
        // Key codes are taken from the main menu canvas, whichever canvas is current.
        final int key = ((Canvas) ui("mainMenu")).getKeyCode(gameAction);
        onEventThread(new Runnable() {
            public void run() {
                // Press and release run in one event-thread task, with no event between them.
                access().keyPressed(key);
                access().keyReleased(key);
            }
        });
    }

    /** Moves the current form's focus down to that item, and in a choice to that entry. */
    public void focus(Item item, int entry) {
        Form form = (Form) current();
        // At most 20 Down presses. A focusItemIndex below 0 means no item has focus. The entry
        // counts only for a ChoiceGroup.
        for (int presses = 0; presses < 20; presses++) {
            int focused = ((Integer) field(form, "focusItemIndex")).intValue();
            if ((focused >= 0) && (form.get(focused) == item)
                    && (!(item instanceof ChoiceGroup) || ((Integer) field(item, "highlightedItemIndex")).intValue() == entry)) {
                return;
            }
            key(Canvas.DOWN);
        }
        throw new AssertionError("the Down key does not reach " + item);
    }

    /** Chooses entry index of a choice on the current form, as the user's selection would. */
    public void choose(final ChoiceGroup choice, final int index) {
        final Form form = (Form) current();
        onEventThread(new Runnable() {
            public void run() {
                // A programmatic setSelectedIndex does not notify the ItemStateListener, so Form's
                // private fireItemStateListener is called as a user's selection would.
                choice.setSelectedIndex(index, true);
                try {
                    Method fire = Form.class.getDeclaredMethod("fireItemStateListener", Item.class);
                    fire.setAccessible(true);
                    fire.invoke(form, choice);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /** The named static field of one of the program's own classes, as this start loaded it. */
    public Object programStatic(String className, String name) throws Exception {
        // Loaded through the running MIDlet's class loader: each start has its own copy of the
        // program's classes and their statics.
        return field(null, midlet().getClass().getClassLoader().loadClass(className), name);
    }

    /** The program's task scheduler thread. */
    public Object worker() throws Exception {
        return field(programStatic("unnamed.TaskScheduler", "instance"), "worker");
    }

    /** Rewrites a time in the licence store: "r" the time last seen, "y" the trial start. */
    public static void setLicenseRecord(String name, long time) throws Exception {
        // Opened with create false, so the program must have made the store on an earlier start.
        RecordStore store = RecordStore.openRecordStore("GalnotroKS", false);
        RecordEnumeration records = store.enumerateRecords(null, null, false);
        while (records.hasNextElement()) {
            int id = records.nextRecordId();
            // Every record whose text starts with name is rewritten as "name:time", e.g. "r:"
            // followed by the millisecond time.
            if (new String(store.getRecord(id)).startsWith(name)) {
                byte[] record = (name + ":" + time).getBytes();
                store.setRecord(id, record, 0, record.length);
            }
        }
        store.closeRecordStore();
    }

    /** An empty record store folder for one test class. */
    public static File freshStores(String name) {
        File dir = new File("target/rms/" + name);
        // Only files are deleted. listFiles gives null when the folder does not exist yet, and
        // then nothing is done.
        File[] files = dir.listFiles();
        for (int i = 0; (files != null) && (i < files.length); i++) {
            files[i].delete();
        }
        return dir;
    }

    public static int selected(Canvas canvas) {
        return ((Integer) field(canvas, "selectedIndex")).intValue();
    }

    /** The rows of a MenuCanvas. */
    public static List<String> rows(Displayable canvas) {
        List<String> rows = new ArrayList<String>();
        // Called by name through reflection: the canvas class comes from the MIDlet's class loader
        // and cannot be cast to here.
        int count = ((Integer) call(canvas, "getItemCount")).intValue();
        for (int i = 0; i < count; i++) {
            rows.add((String) call(canvas, "getItemText", Integer.valueOf(i)));
        }
        return rows;
    }

    /** The text of a Form's string items, or an Alert's text. */
    public static String text(Displayable screen) {
        if (screen instanceof Alert) {
            return ((Alert) screen).getString();
        }
        StringBuilder text = new StringBuilder();
        // Any screen other than an Alert must be a Form. StringItem texts are joined with no
        // separator, and other items are skipped.
        Form form = (Form) screen;
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            if (item instanceof StringItem) {
                text.append(((StringItem) item).getText());
            }
        }
        return text.toString();
    }

    public boolean awaitDestroyed() throws InterruptedException {
        return destroyed.await(20, TimeUnit.SECONDS);
    }

    /** Starts the program and, on a first start, chooses the first country. */
    public void startToMainMenu() throws Exception {
        start();
        // The country form appears only on a first start, with empty stores.
        if (current() == ui("countryForm")) {
            choose((ChoiceGroup) ui("countryChoice"), 0);
        }
    }

    /** Types the text into the current text box and presses OK. */
    public void type(final String text) {
        final TextBox box = (TextBox) current();
        onEventThread(new Runnable() {
            public void run() {
                // The text is set on the event thread; OK is then fired through fire, which
                // drains.
                box.setString(text);
            }
        });
        fire("OK");
    }

    /** Adds a template message from the main menu, and goes back there. */
    public void newTemplate(String text) {
        // Row 3 is Template Messages.
        select(3);
        fire("OK");
        fire("New Message");
        type(text);
        toMainMenu();
    }

    /** Waits until both stand-in phones are listed at full presence. */
    public void awaitPhonesPresent() throws Exception {
        await("both phones present", new Callable<Boolean>() {
            public Boolean call() {
                return listedState("Alice phone") == 3 && listedState("Bob phone") == 6;
            }
        });
    }

    /** Waits for the end of a send and for its result alert to time out; returns the result. */
    public String awaitSendResult() throws Exception {
        final Alert alert = (Alert) ui("sendingAlert");
        Emulator.await("the sending result", new Callable<Boolean>() {
            public Boolean call() {
                // The alert reads "Sending…" until the result is in. The same Alert object is
                // kept, so its final text is read after it times out.
                return !alert.getString().startsWith("Sending…");
            }
        });
        Emulator.await("the result to time out", new Callable<Boolean>() {
            public Boolean call() {
                // Back on the device menu means the result alert has timed out.
                return current() == ui("deviceMenu");
            }
        });
        return alert.getString();
    }

    /** Opens Who's in? from the main menu. */
    public void openDevices() {
        // Row 0 is Who's in?.
        select(0);
        fire("OK");
    }

    /** The presence of the listed device of that name, or -1 when it is not listed. */
    public int listedState(String name) {
        Object device = listed(name);
        // -1 is never a listed state, so it marks a name that is not listed.
        return (device == null) ? -1 : ((Integer) field(device, "state")).intValue();
    }

    /** The listed device of that name, or null. */
    public Object listed(String name) {
        // The array may hold null slots; devices are matched by displayName, not by row.
        Object[] devices = (Object[]) ui("devices");
        for (int i = 0; i < devices.length; i++) {
            if ((devices[i] != null) && name.equals(field(devices[i], "displayName"))) {
                return devices[i];
            }
        }
        return null;
    }

    /** Highlights that device's row on the device list. */
    public void selectDevice(String name) {
        // The first row with exactly that text.
        int row = rows(current()).indexOf(name);
        if (row < 0) {
            throw new AssertionError(name + " is not listed: " + rows(current()));
        }
        select(row);
    }

    /** Goes back to the main menu with the Back commands; an alert is put aside. */
    public void toMainMenu() {
        // An alert is replaced with the main menu at once rather than waiting for its timeout;
        // other screens are left with the program's own backCommand.
        while (current() != ui("mainMenu")) {
            if (current() instanceof Alert) {
                onEventThread(new Runnable() {
                    public void run() {
                        display().setCurrent((Displayable) ui("mainMenu"));
                    }
                });
            } else {
                fire(((Command) ui("backCommand")).getLabel());
            }
        }
    }

    /** Ends the program with the main menu's Exit soft key, so the stores close as on a phone. */
    public void exit() throws Exception {
        toMainMenu();
        // The main menu's BACK-typed command is Exit, as MainMenuTest checks.
        for (Command command : commands(current())) {
            if (command.getCommandType() == Command.BACK) {
                fire(command.getLabel());
                break;
            }
        }
        // An AssertionError after 20 s without notifyDestroyed.
        if (!awaitDestroyed()) {
            throw new AssertionError("the program did not end");
        }
    }

    /** Polls until the condition holds, for up to 60 s. */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        // Polled every 100 ms; exceptions thrown by the condition pass straight to the caller.
        long end = System.currentTimeMillis() + 60000L;
        while (!condition.call().booleanValue()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }

    public static Object field(Object owner, String name) {
        return field(owner, owner.getClass(), name);
    }

    private static Object field(Object owner, Class<?> start, String name) {
        // Walks up the superclasses, so private fields of a parent are found. A field declared
        // lower hides one of the same name higher up. A null owner reads a static field.
        for (Class<?> type = start; type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("no field " + name + " in " + start);
    }

    public static void set(Object owner, String name, Object value) throws Exception {
        // Same lookup as field, starting from the owner's class; an IllegalAccessException is
        // passed on.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                field.set(owner, value);
                return;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name + " in " + owner.getClass());
    }

    public static Object call(Object owner, String name, Object... args) {
        // Public methods only, matched by name and argument count. The first match is taken, so
        // overloads with equal counts cannot be chosen between.
        for (Method method : owner.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                try {
                    // A method handle: Method.invoke, after some calls, makes an accessor class
                    // that the MIDlet's class loader refuses.
                    return MethodHandles.publicLookup().unreflect(method).bindTo(owner).invokeWithArguments(args);
                } catch (Throwable e) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new AssertionError("no method " + name + " in " + owner.getClass());
    }

    /** MicroEmulator's headless device, recording what the program asks the platform to open. */
    private final class Context implements EmulatorContext {
        private final DisplayComponent displayComponent = new NoUiDisplayComponent();
        private final InputMethod inputMethod = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fontManager = new J2SEFontManager();

        public DisplayComponent getDisplayComponent() {
            return displayComponent;
        }

        public InputMethod getDeviceInputMethod() {
            return inputMethod;
        }

        public DeviceDisplay getDeviceDisplay() {
            return deviceDisplay;
        }

        public FontManager getDeviceFontManager() {
            return fontManager;
        }

        public InputStream getResourceAsStream(String name) {
            // Resolved against the current MIDlet's class, so through the class loader of this
            // start.
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }

        public boolean platformRequest(String url) {
            // Recorded for the tests. Returning false tells the MIDlet it need not exit for the
            // request to be handled.
            platformRequests.add(url);
            return false;
        }
    }
}
