/*
 * Walks the menu's exit path: confirm screen 9, goodbye screen 22, then destruction.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Exit, confirm, goodbye page, then the MIDlet is destroyed. */
public class ExitTest {
    @Test
    public void exitDestroysTheMidlet() {
        Phone.toMenu(null, null);
        Phone.tap(Phone.UP);
        Phone.tap(Phone.FIRE);
        assertEquals(9, Phone.screen());
        Phone.tap(Phone.FIRE);
        assertEquals(22, Phone.screen());
        // The MIDlet survives the confirm and is destroyed only when the goodbye page is
        // dismissed.
        assertFalse(Phone.destroyed);
        Phone.tap(Phone.FIRE);
        assertTrue(Phone.destroyed);
    }
}
