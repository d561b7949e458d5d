package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** launch, logos, loading, title, sound prompt, main menu. */
public class LaunchTest {
    @Test
    public void launchReachesTheMainMenu() {
        Phone.boot(null, null);
        Phone.until(3);
        // The loading screen has stored the options record.
        assertNotNull(Phone.record("HPDH_OPTIONS"));
        // Select ends the title long before its timer.
        Phone.tap(Phone.FIRE);
        assertEquals(6, Phone.screen());
        Phone.tap(Phone.RSK);
        Phone.until(7);
        assertEquals("0 1 2 5 3 6 23 7", Phone.path.toString());
    }
}
