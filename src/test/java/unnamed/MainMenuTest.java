package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** the main-menu cursor wraps, the play list hides Continue and Select level, back leads to the exit confirm. */
public class MainMenuTest {
    @Test
    public void cursorWrapsSkipsHiddenEntriesAndBacksOut() {
        Phone.toMenu(null, null);
        Phone.tap(Phone.UP);
        assertEquals(5, cursor(0));
        Phone.tap(Phone.DOWN);
        assertEquals(0, cursor(0));
        Phone.tap(Phone.FIRE);
        assertEquals(1, Phone.get("menuLevel"));
        // No save, no cleared level: New Game is the only entry of the play list.
        assertEquals(1, cursor(1));
        Phone.tap(Phone.DOWN);
        assertEquals(1, cursor(1));
        Phone.tap(Phone.UP);
        assertEquals(1, cursor(1));
        Phone.tap(Phone.RSK);
        assertEquals(0, Phone.get("menuLevel"));
        Phone.tap(Phone.RSK);
        assertEquals(9, Phone.screen());
        Phone.tap(Phone.RSK);
        assertEquals(7, Phone.screen());
    }

    private static int cursor(int list) {
        return ((int[]) Phone.get("actionTarget"))[list];
    }
}
