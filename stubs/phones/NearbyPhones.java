/*
 * STAND-IN, NOT THE REAL THING: this program stands in for real nearby Bluetooth phones and the
 * radio between them, which this machine lacks. The "phones" are BlueCove emulator stacks
 * (bluecove-emu) and the "radio" is BlueCove's emulated one; nothing here touches real Bluetooth.
 *
 * Each phone is discoverable (GIAC), answers friendly-name requests and runs an OBEX Object Push
 * service (UUID 0x1105) that prints every PUT as "[<phone>] received <name>: <content>".
 *
 * Standalone: java -cp $CP stubs/phones/NearbyPhones.java
 *   starts the emulator RMI server (port 8090, or -Dbluecove.emu.rmiRegistryPort) and two phones;
 *   other JVMs join with -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost.
 * In-process (JUnit): NearbyPhones.start("Alice phone") before the app touches Bluetooth;
 *   the app's JVM needs -Dbluecove.stack=emulator.
 */
package phones;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;
import com.intel.bluetooth.emu.DeviceManagerServiceImpl;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.obex.HeaderSet;
import javax.obex.Operation;
import javax.obex.ResponseCodes;
import javax.obex.ServerRequestHandler;
import javax.obex.SessionNotifier;

public class NearbyPhones {

    private static final long FIRST_ADDRESS = 0x0B1000001001L;
    private static final List<String> RECEIVED = new ArrayList<String>();
    private static final Map<String, Long> ADDRESSES = new HashMap<String, Long>();
    private static final Map<String, Object> STACKS = new HashMap<String, Object>();

    public static void main(String[] args) throws Exception {
        com.intel.bluetooth.rmi.Server.start(System.getProperty("bluecove.emu.rmiRegistryPort"));
        start("Alice phone", ")Bob phone");
        Thread.sleep(Long.MAX_VALUE);
    }

    /** Starts one phone per name, each on its own thread-local emulator stack in this JVM. */
    public static synchronized void start(String... names) throws Exception {
        // Once any thread uses a thread-local stack, threads without one need a default stack:
        // make the caller's (the app's) stack the default, keeping it if already initialised.
        BlueCoveImpl.useThreadLocalBluetoothStack();
        try {
            BlueCoveImpl.setConfigProperty("bluecove.emu.rmiRegistryPort", "0"); // in-process radio
        } catch (IllegalArgumentException alreadyInitialised) {
            // the app's stack is already running; leave it as it is
        }
        Object appStack = BlueCoveImpl.getCurrentThreadBluetoothStackID();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(appStack);
        for (String name : names) {
            if (!ADDRESSES.containsKey(name)) {
                ADDRESSES.put(name, FIRST_ADDRESS + ADDRESSES.size());
            }
            String address = String.format("%012X", ADDRESSES.get(name));
            setEmulatorProperty(address + ".deviceName", name); // the emulator's friendly name
            STACKS.put(name, startPhone(name, address));
            System.out.println("[" + name + "] up as " + address + ", OBEX push ready");
        }
    }

    /** Makes a phone go away: shuts its stack down (push service closed, device released). */
    public static synchronized void stop(String name) {
        Object own = BlueCoveImpl.getCurrentThreadBluetoothStackID();
        BlueCoveImpl.setThreadBluetoothStackID(STACKS.remove(name));
        BlueCoveImpl.shutdownThreadBluetoothStack();
        BlueCoveImpl.setThreadBluetoothStackID(own);
    }

    /** Lines "[phone] received name: content", oldest first. */
    public static List<String> received() {
        synchronized (RECEIVED) {
            return new ArrayList<String>(RECEIVED);
        }
    }

    /** Emulated inquiry length in seconds (default 11; 0 means 0.5 s) for stacks started later. */
    public static void setInquiryDuration(int seconds) throws Exception {
        setEmulatorProperty("deviceInquiryDuration", String.valueOf(seconds));
    }

    private static Object startPhone(final String name, final String address) throws Exception {
        final BlockingQueue<Object> ready = new ArrayBlockingQueue<Object>(1);
        Thread thread = new Thread("NearbyPhone " + name) {
            public void run() {
                try {
                    EmulatorTestsHelper.useThreadLocalEmulator(null, address);
                    LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
                    SessionNotifier notifier = (SessionNotifier) Connector.open(
                            "btgoep://localhost:" + new UUID(0x1105) + ";name=OPP");
                    ready.add(BlueCoveImpl.getCurrentThreadBluetoothStackID());
                    while (true) {
                        notifier.acceptAndOpen(new ServerRequestHandler() {
                            public int onPut(Operation op) {
                                return receive(name, op);
                            }
                        });
                    }
                } catch (Exception e) {
                    ready.offer(e); // failed to start, or stop() closed the notifier
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
        Object stack = ready.take();
        if (stack instanceof Exception) {
            throw (Exception) stack;
        }
        return stack;
    }

    private static int receive(String phone, Operation op) {
        try {
            String name = (String) op.getReceivedHeaders().getHeader(HeaderSet.NAME);
            InputStream in = op.openInputStream();
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            for (int n; (n = in.read(buffer)) > 0; ) {
                content.write(buffer, 0, n);
            }
            in.close();
            String line = "[" + phone + "] received " + name + ": " + content.toString("UTF-8");
            synchronized (RECEIVED) {
                RECEIVED.add(line);
            }
            System.out.println(line);
            return ResponseCodes.OBEX_HTTP_OK;
        } catch (Exception e) {
            return ResponseCodes.OBEX_HTTP_INTERNAL_ERROR;
        }
    }

    @SuppressWarnings("unchecked")
    private static void setEmulatorProperty(String key, String value) throws Exception {
        Field field = DeviceManagerServiceImpl.class.getDeclaredField("configuration");
        field.setAccessible(true);
        Object config = field.get(null);
        Field map = config.getClass().getDeclaredField("propertiesMap");
        map.setAccessible(true);
        ((Map<String, String>) map.get(config)).put(key, value);
        Method copy = config.getClass().getDeclaredMethod("copyPertiesToFields");
        copy.setAccessible(true);
        copy.invoke(config);
    }
}
