package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

/** Rule (Actor.takeHit): while the protection item's timer runs, an imp's bite of 5 costs the player 2. */
public class ProtectionTest {
    @Test
    public void protectionHalvesCreatureDamage() {
        Phone.newGame();
        GameMain.random = new Random(1);
        DuelTest.toRoom(1, 20);
        Actor player = GameMain.player;
        // Protection just used (item 1: 300 ticks), among the library's imps.
        player.intData[11] = 300;
        player.placeAt(200, 128, 1);
        for (int i = 0; i < 100 && player.byteData[2] == 125; i++) {
            Phone.frames(1);
        }
        assertEquals(123, player.byteData[2]);
    }
}
