package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Help shows a text that pages down, and back returns to the menu. */
public class HelpTest {
    @Test
    public void helpPagesAndBacksOut() {
        Phone.toMenu(null, null);
        Phone.select(3);
        assertEquals(20, Phone.screen());
        assertEquals(1, Phone.get("listFirst"));
        Phone.tap(Phone.DOWN);
        assertTrue((Integer) Phone.get("listFirst") > 1);
        Phone.tap(Phone.UP);
        assertEquals(1, Phone.get("listFirst"));
        Phone.tap(Phone.RSK);
        assertEquals(7, Phone.screen());
    }
}
