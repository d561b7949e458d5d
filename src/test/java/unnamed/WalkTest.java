package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** held arrow keys walk the player 4 px a frame, facing the way it goes; walls stop it. */
public class WalkTest {
    @Test
    public void walksAndStopsAtTheWestWall() {
        Phone.newGame();
        Actor p = GameMain.player;
        Phone.canvas.keyPressed(Phone.RIGHT);
        Phone.frames(5);
        Phone.release(Phone.RIGHT);
        assertEquals(68, p.posX);
        assertEquals(96, p.posY);
        assertEquals(1, p.byteData[0]);
        Phone.canvas.keyPressed(Phone.LEFT);
        Phone.frames(20);
        Phone.release(Phone.LEFT);
        // The west wall ends at x 24; the player's box reaches 3 px to the left.
        assertEquals(28, p.posX);
        assertEquals(96, p.posY);
        assertEquals(3, p.byteData[0]);
    }
}
