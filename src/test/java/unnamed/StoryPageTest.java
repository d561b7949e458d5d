package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** a story page (script command 33) freezes play; one left soft key closes it and play fades back in. */
public class StoryPageTest {
    @Test
    public void oneLeftSoftKeyClosesTheStoryPage() {
        Phone.newGame();
        // The Grey Adept's last script: story page 11, then the level ends.
        GameMain.scriptEngine.addTrigger(2406, null, 0);
        Phone.frames(1);
        Phone.until(14);
        assertEquals(0x100, ((Integer) Phone.get("overlayFlags")).intValue() & 0x100);
        Phone.tap(Phone.LSK);
        assertEquals(0, ((Integer) Phone.get("overlayFlags")).intValue() & 0x100);
        Phone.until(13);
        // The HUD strip is back.
        assertEquals(2, ((Integer) Phone.get("overlayFlags")).intValue() & 2);
    }
}
