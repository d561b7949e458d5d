package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** pause, Quit: back returns to the pause menu; the left soft key says yes and the main menu loads. */
public class QuitInPlayTest {
    @Test
    public void quitFromThePauseMenuReachesTheMainMenu() {
        Phone.newGame();
        Phone.tap(Phone.RSK);
        Phone.select(3);
        assertEquals(64, Phone.get("overlayFlags"));
        Phone.tap(Phone.RSK);
        assertEquals(4, Phone.get("overlayFlags"));
        Phone.tap(Phone.UP);
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.LSK);
        assertEquals(23, Phone.screen());
        Phone.until(7);
        assertEquals(0, Phone.get("menuLevel"));
    }
}
