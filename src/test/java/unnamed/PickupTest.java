package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** J25: walking onto the potion picks it up: it goes, its count goes up and a "+ 1" label rises. */
public class PickupTest {
    @Test
    public void walkingOntoThePotionTakesIt() {
        Phone.newGame();
        Phone.walkTo(40, 150);
        assertNull(GameMain.findSpriteById(13));
        assertEquals(2, GameMain.itemCounts[0]);
        int labels = 0;
        for (int k = 0; k < GameMain.actorCount; k++) {
            labels += GameMain.actors[k].kind == 13 ? 1 : 0;
        }
        assertEquals(1, labels);
    }
}
