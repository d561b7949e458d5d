package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** with Unlock learnt, facing the chest and pressing 5 opens it and it drops its berry. */
public class ChestTest {
    @Test
    public void chestOpensAndDropsABerry() {
        Phone.newGame();
        Phone.walkTo(100, 96);
        Phone.closeDialogs();
        Phone.walkTo(196, 96);
        Phone.walkTo(196, 72);
        Phone.tap(Phone.UP);
        Phone.frames(10);
        Actor chest = GameMain.findSpriteById(10);
        assertSame(chest, GameMain.selectedActor);
        // The HUD offers Unlock (ability 8).
        assertEquals(256, Phone.get("hintActions"));
        Phone.tap(Phone.FIRE);
        boolean dropped = false;
        for (int i = 0; i < 30; i++) {
            Phone.frames(1);
            for (int k = 0; k < GameMain.actorCount; k++) {
                Actor a = GameMain.actors[k];
                dropped |= a.kind == 19 && a.id == 0 && a.byteData[0] == 3;
            }
        }
        assertTrue(dropped);
        assertEquals(2, chest.state);
        // It falls at the player's feet and is picked up.
        assertEquals(1, GameMain.itemCounts[3]);
    }
}
