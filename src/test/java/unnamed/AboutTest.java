package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** About shows its text with the MIDlet version, and back returns to the menu. */
public class AboutTest {
    @Test
    public void aboutShowsTheVersion() {
        Phone.toMenu(null, null);
        Phone.select(4);
        assertEquals(24, Phone.screen());
        Prompt text = (Prompt) Phone.get("listBuffer");
        assertTrue(new String(text.chars, 0, text.count).endsWith("1.0.0"));
        Phone.tap(Phone.RSK);
        assertEquals(7, Phone.screen());
    }
}
