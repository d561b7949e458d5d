package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** entering a room writes the save record (version 2, the room's id) and marks level 1 as saved. */
public class AutosaveTest {
    @Test
    public void roomEntryWritesTheSave() {
        Phone.newGame();
        assertEquals(0, Phone.record("HPDH_SAVE")[1]);
        Phone.gatherBerries();
        Phone.walkTo(205, 96);
        Phone.walkTo(235, 96);
        Phone.until(13);
        byte[] save = Phone.record("HPDH_SAVE");
        assertEquals(2, save[0]);
        assertEquals(1, save[1]);
        // The options record's saved level: level 1 (index 0), so the menu offers Continue.
        assertEquals(0, Phone.record("HPDH_OPTIONS")[3]);
    }
}
