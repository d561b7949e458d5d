package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** with level 1 cleared, Select Level shows in the play list and replays level 1. */
public class LevelSelectTest {
    @Test
    public void clearedLevelCanBeReplayed() {
        // Options record: no save, cleared-level mask 1.
        Phone.toMenu(new byte[] {2, 0, 2, -1, 0, 1, 1}, null);
        Phone.tap(Phone.FIRE);
        Phone.select(1);
        assertEquals(2, Phone.get("menuLevel"));
        Phone.tap(Phone.FIRE);
        assertEquals(10, Phone.screen());
        assertEquals(0, Phone.get("selectedLevel"));
        // Replay mode: progress is not written to the save.
        assertEquals(1, Phone.get("modeFlag"));
    }
}
