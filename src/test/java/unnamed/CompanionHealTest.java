package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/**
 * in level 3's moon hall the Shade Adept, linked to Captain Rusk by his script, hurts Rusk;
 * once the adept is beaten, locked on to Rusk, 5 with a potion heals him: the potion count drops,
 * his bar refills.
 */
public class CompanionHealTest {
    @Test
    public void potionHealsRuskAfterTheDuel() {
        Actor rusk = duelWithRusk(false);
        // The HUD offers Heal (ability 10).
        assertEquals(1024, Phone.get("hintActions"));
        Phone.tap(Phone.FIRE);
        assertEquals(0, GameMain.itemCounts[0]);
        assertEquals(rusk.shortData[9], rusk.shortData[6]);
    }

    /**
     * Level 3 from Select Level: Rusk freed (2704) and following into the moon hall, its imps and
     * nest gone and the adept's script 2705 sent. The player waits, letting the adept's bolts hurt
     * Rusk below half (or knock him down), then beats the adept and, to Rusk's right, turns to
     * him, whose name the strip shows. Random numbers seeded. Returns Rusk.
     */
    static Actor duelWithRusk(boolean down) {
        Phone.toMenu(new byte[] {2, 0, 2, -1, 0, 15, 0}, null);
        Phone.tap(Phone.FIRE);
        Phone.select(1);
        Phone.select(2);
        Phone.tap(Phone.LSK);
        Phone.until(13);
        GameMain.random = new Random(1);
        GameMain.scriptEngine.addTrigger(2704, null, 0);
        DuelTest.settle(40);
        Phone.closeDialogs();
        Phone.walkTo(96, 110);
        Phone.frames(30);
        Phone.closeDialogs();
        DuelTest.toRoom(0, 20);
        GameMain.removeSprite(GameMain.findSpriteById(23));
        GameMain.removeSprite(GameMain.findSpriteById(24));
        GameMain.removeSprite(GameMain.findSpriteById(25));
        GameMain.scriptEngine.addTrigger(2705, null, 0);
        Actor rusk = GameMain.findSpriteById(7);
        Actor adept = GameMain.findSpriteById(27);
        for (int i = 0; i < 900 && (down ? rusk.state != 5 : rusk.shortData[6] >= rusk.shortData[9] >> 1); i++) {
            DuelTest.settle(1);
        }
        assertTrue(rusk.shortData[6] < rusk.shortData[9] >> 1);
        for (int i = 0; i < 40 && adept.state != 16; i++) {
            Phone.press(Phone.FIRE);
            Phone.frames(3);
            Phone.release(Phone.FIRE);
            Phone.frames(12);
            DuelTest.settle(1);
        }
        DuelTest.settle(40);
        assertNull(GameMain.findSpriteById(27));
        Phone.walkTo(rusk.posX + 28, rusk.posY);
        Phone.tap(Phone.LEFT);
        Phone.frames(10);
        assertSame(rusk, GameMain.selectedActor);
        // The strip names him as his dialogues do.
        Prompt name = (Prompt) Phone.get("hintText");
        assertEquals("Captain Rusk", new String(name.chars, 0, name.count));
        return rusk;
    }
}
