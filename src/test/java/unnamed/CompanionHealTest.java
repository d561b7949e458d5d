package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** J27: a following companion under half health is healed with a potion: the potion count drops, her bar refills. */
public class CompanionHealTest {
    @Test
    public void potionHealsTamsin() {
        Actor tamsin = FollowerTest.talkToTamsin();
        Phone.walkTo(200, 150);
        Phone.frames(30);
        // Hurt, as a fight would leave her: 30 of 80.
        tamsin.shortData[6] = 30;
        int dx = tamsin.posX - GameMain.player.posX;
        int dy = tamsin.posY - GameMain.player.posY;
        Phone.tap(Math.abs(dx) > Math.abs(dy) ? dx > 0 ? Phone.RIGHT : Phone.LEFT : dy > 0 ? Phone.DOWN : Phone.UP);
        Phone.frames(10);
        assertSame(tamsin, GameMain.bonusActor);
        // The HUD offers Heal (ability 10).
        assertEquals(1024, Phone.get("selectedBit"));
        Phone.tap(Phone.FIRE);
        assertEquals(0, GameMain.itemCounts[0]);
        assertEquals(tamsin.shortData[9], tamsin.shortData[6]);
    }
}
