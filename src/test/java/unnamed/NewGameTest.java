package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** New Game over a save asks first (screen 8), then opens the level-1 intro with the new-game items. */
public class NewGameTest {
    @Test
    public void newGameOverASaveReachesTheLevelOneIntro() {
        // Options record: version 2, handle 0, flags 2, saved level 0, no cleared level, hints on.
        Phone.toMenu(new byte[] {2, 0, 2, 0, 0, 0, 1}, null);
        Phone.tap(Phone.FIRE);
        // The play list starts on Continue when there is a save.
        Phone.select(1);
        assertEquals(8, Phone.screen());
        Phone.tap(Phone.LSK);
        assertEquals(10, Phone.screen());
        assertEquals(-1, Phone.get("savedLevel"));
        assertEquals(0, Phone.get("selectedLevel"));
        // The intro is level 1's: title 111.
        assertEquals(111, Phone.get("pagedTitleId"));
        assertArrayEquals(new byte[] {1, 1, 2, 0, 0, 1, 0, 1}, (byte[]) Phone.get("itemCounts"));
    }
}
