package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The presence and trust rules the tracker and the list rest on. */
public class BtDeviceTest {

    @Test
    public void presenceFadesOneStepPerMissedRefresh() {
        BtDevice phone = new BtDevice("Alice", 0x5A020C, "0B1000001001", false, 0L);
        // setTick sets both the tick and the full presence state, 3 for a phone that is not
        // trusted.
        phone.setTick(4L);
        assertEquals(3, phone.state);
        assertEquals(4L, phone.tick);
        phone.refreshState();
        phone.refreshState();
        phone.refreshState();
        phone.refreshState();
        // Each refresh drops the state by one step, going 3, 2, 1, 0, 0; the state never goes
        // below 0.
        assertEquals(0, phone.state);
        phone.setTick(5L);
        // Reset clears the state to 0 even right after a new tick.
        phone.reset();
        assertEquals(0, phone.state);
    }

    @Test
    public void leadingParenthesisMarksATrustedDevice() {
        BtDevice phone = new BtDevice("Bob", 0x5A020C, "0B1000001002", false, 1000L);
        assertFalse(phone.isTrusted());
        // A leading ")" marks the name as trusted, and displayName leaves the ")" out.
        phone.setName(")Bob");
        assertTrue(phone.isTrusted());
        assertEquals("Bob", phone.displayName);
        phone.setTick(1L);
        // A trusted phone's full state is 6, against 3 for one that is not trusted.
        assertEquals(6, phone.state);
        // A trusted phone outscores one that is not trusted.
        assertTrue(phone.getScore() > new BtDevice("Alice", 0, "0B1000001001", false, 0L).getScore());
        phone.setName("Bob");
        // Renaming without the ")" takes the trust away again.
        assertFalse(phone.isTrusted());
    }
}
