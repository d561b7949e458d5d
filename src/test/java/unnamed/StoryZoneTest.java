package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** walking across the band in the hall starts Oswin's talk once; walking in again starts nothing. */
public class StoryZoneTest {
    @Test
    public void storyZoneRunsOnce() {
        Phone.newGame();
        Phone.walkTo(110, 96);
        assertEquals(14, Phone.screen());
        assertEquals(1, (Integer) Phone.get("overlayFlags") & 1);
        Phone.closeDialogs();
        // The lesson taught Unlock (bit 8) and Blast (bit 3).
        assertEquals(0xff9, GameMain.player.intData[10]);
        Phone.walkTo(60, 96);
        Phone.walkTo(110, 96);
        assertEquals(13, Phone.screen());
        assertEquals(108, GameMain.player.posX);
    }
}
