package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/** the library's crate releases creatures (kind 33) when opened; they leap at the player and hurt her. */
public class CrateTest {
    @Test
    public void openedCrateReleasesLeapingCreatures() {
        Phone.newGame();
        GameMain.random = new Random(1);
        // Oswin's lesson first: Unlock (as in ChestTest).
        Phone.walkTo(100, 96);
        Phone.closeDialogs();
        DuelTest.toRoom(1, 20);
        // The nest and its imps are out of the way: no fight before the crate opens.
        for (int id = 26; id <= 28; id++) {
            GameMain.removeSprite(GameMain.findSpriteById(id));
        }
        // Above the crate (96, 160), facing down.
        Phone.walkTo(96, 136);
        Phone.tap(Phone.DOWN);
        Phone.frames(10);
        Actor crate = GameMain.findSpriteById(29);
        assertEquals(crate, GameMain.selectedActor);
        Phone.tap(Phone.FIRE);
        int health = GameMain.player.byteData[2];
        Actor creature = null;
        int startX = 0, startY = 0;
        for (int i = 0; i < 200 && GameMain.player.byteData[2] == health; i++) {
            Phone.frames(1);
            for (int k = 0; creature == null && k < GameMain.actorCount; k++) {
                if (GameMain.actors[k].kind == 33) {
                    creature = GameMain.actors[k];
                    startX = creature.posX;
                    startY = creature.posY;
                }
            }
        }
        assertEquals(2, crate.state);
        assertTrue(creature != null);
        assertTrue(creature.posX != startX || creature.posY != startY);
        assertTrue(GameMain.player.byteData[2] < health);
    }
}
