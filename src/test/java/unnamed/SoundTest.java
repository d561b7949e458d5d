package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** sound on at the start-up prompt; off and on again in Options, saved when leaving Options. */
public class SoundTest {
    @Test
    public void soundPromptAndOptionsRow() {
        Phone.boot(null, null);
        Phone.until(6);
        Phone.tap(Phone.LSK);
        Phone.until(7);
        assertEquals(3, Phone.flags());
        Phone.select(2);
        assertEquals(16, Phone.screen());
        Phone.tap(Phone.FIRE);
        assertEquals(2, Phone.flags());
        Phone.tap(Phone.FIRE);
        assertEquals(3, Phone.flags());
        // The loading screen stored flags 2 (vibration only); leaving Options stores 3.
        Phone.tap(Phone.RSK);
        assertEquals(7, Phone.screen());
        assertEquals(3, Phone.record("HPDH_OPTIONS")[2]);
    }
}
