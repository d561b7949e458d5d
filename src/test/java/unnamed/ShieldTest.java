package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/** among the library's imps the quick strip offers the shield; '*' raises it, and for 40 ticks leaping imps bounce off. */
public class ShieldTest {
    @Test
    public void shieldKeepsTheImpsOff() {
        Phone.newGame();
        GameMain.random = new Random(1);
        DuelTest.toRoom(1, 20);
        GameMain.player.placeAt(200, 128, 1);
        Actor player = GameMain.player;
        Actor imp = GameMain.findSpriteById(27);
        for (int i = 0; i < 30 && !Phone.get("menuState").equals(2); i++) {
            Phone.frames(1);
        }
        assertEquals(1, Phone.get("menuChoice"));
        Phone.tap(42);
        // The glow follows the player.
        assertEquals(5, GameMain.findSpriteById(player.intData[9]).kind);
        boolean bounced = false;
        for (int i = 0; i < 38; i++) {
            Phone.frames(1);
            bounced |= imp.state == 6;
        }
        assertTrue(player.isShieldUp());
        assertTrue(bounced);
        assertEquals(125, player.byteData[2]);
    }
}
