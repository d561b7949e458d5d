package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Options, Reset Game, yes: the save store goes, the options record shows no save, Continue is hidden. */
public class ResetGameTest {
    @Test
    public void resetDeletesTheSave() {
        Phone.toMenu(new byte[] {2, 0, 2, 0, 0, 1, 1}, new byte[] {2});
        Phone.select(2);
        // Up from the first row wraps to Reset Game, shown while there is a save.
        Phone.tap(Phone.UP);
        Phone.tap(Phone.FIRE);
        assertEquals(18, Phone.screen());
        Phone.tap(Phone.LSK);
        assertEquals(16, Phone.screen());
        assertNull(Phone.record("HPDH_SAVE"));
        byte[] options = Phone.record("HPDH_OPTIONS");
        assertEquals(-1, options[3]);
        assertEquals(0, options[5]);
        // Back in the menu, up to Play: its list now starts on New Game.
        Phone.tap(Phone.RSK);
        Phone.tap(Phone.UP);
        Phone.tap(Phone.UP);
        Phone.tap(Phone.FIRE);
        assertEquals(1, ((int[]) Phone.get("actionTarget"))[1]);
    }
}
