package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** vibration off in Options row 1, saved, and still off on the next start. */
public class VibrationTest {
    @Test
    public void vibrationOffIsKept() {
        Phone.toMenu(null, null);
        Phone.select(2);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        assertEquals(0, Phone.flags() & 2);
        Phone.tap(Phone.RSK);
        assertEquals(0, Phone.record("HPDH_OPTIONS")[2]);
        Phone.relaunch();
        assertEquals(0, Phone.flags() & 2);
    }
}
