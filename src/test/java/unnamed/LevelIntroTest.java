package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** New Game with no save opens the level-1 intro; its pages turn, and the left soft key loads the first room. */
public class LevelIntroTest {
    @Test
    public void introPagesThenRoomLoading() {
        Phone.toMenu(null, null);
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.FIRE);
        assertEquals(10, Phone.screen());
        assertTrue((Integer) Phone.get("pageCount") > 0);
        Phone.tap(Phone.RIGHT);
        assertEquals(1, Phone.get("pageIndex"));
        Phone.tap(Phone.LEFT);
        assertEquals(0, Phone.get("pageIndex"));
        Phone.tap(Phone.LSK);
        assertEquals(11, Phone.screen());
    }
}
