package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** the back key pauses play (the actors stop) and resumes it; a phone interruption comes back paused. */
public class PauseTest {
    @Test
    public void pauseStopsPlayAndInterruptionResumesPaused() {
        Phone.newGame();
        Phone.canvas.keyPressed(Phone.DOWN);
        Phone.frames(2);
        Phone.tap(Phone.RSK);
        assertEquals(14, Phone.screen());
        assertEquals(4, Phone.get("overlayFlags"));
        // Still walking down while paused: nothing moves.
        int y = GameMain.player.posY;
        Phone.frames(5);
        assertEquals(y, GameMain.player.posY);
        Phone.tap(Phone.RSK);
        assertEquals(13, Phone.screen());
        assertEquals(2, Phone.get("overlayFlags"));
        Phone.frames(2);
        assertTrue(GameMain.player.posY > y);
        Phone.canvas.keyReleased(Phone.DOWN);
        // A call comes in: the game stands still, and comes back in the pause menu.
        Phone.canvas.hideNotify();
        assertEquals(25, Phone.screen());
        Phone.frames(3);
        Phone.canvas.showNotify();
        assertEquals(14, Phone.screen());
        assertEquals(4, Phone.get("overlayFlags"));
    }
}
