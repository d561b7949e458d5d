package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/** locked on the Grey Adept, '0' cycles the special spell; FIRE held and let go casts a bolt that hits him; his hits flash the room, not the strip. */
public class DuelTest {
    @Test
    public void chargedCastHitsTheAdept() {
        Actor adept = adeptAppears();
        assertEquals(adept, GameMain.selectedActor);
        assertEquals(1, GameMain.currentMode);
        // Specials 0 and 1 learned: '0' steps 0 -> 1 -> 0, skipping the unlearned 2.
        GameMain.weaponMask |= 2;
        Phone.tap(48);
        assertEquals(1, GameMain.selectedWeapon);
        Phone.tap(48);
        assertEquals(0, GameMain.selectedWeapon);
        // Charge for 4 frames and let go (a half-charge bolt); his own bolts may cut a charge short.
        boolean stripRed = false;
        for (int i = 0; i < 10 && adept.shortData[2] == 40; i++) {
            Phone.press(Phone.FIRE);
            Phone.frames(3);
            Phone.release(Phone.FIRE);
            Phone.frames(12);
            // The red hit flash tints the room only: the status strip below y 108 takes no red.
            int[] strip = new int[128 * 20];
            Phone.shot.getRGB(strip, 0, 128, 0, 108, 128, 20);
            for (int j = 0; j < strip.length; j++) {
                int red = strip[j] >> 16 & 0xff;
                stripRed |= red > (strip[j] >> 8 & 0xff) + 64 && red > (strip[j] & 0xff) + 64;
            }
        }
        assertTrue(adept.shortData[2] < 40);
        // One of the player's bolts hit; the adept's bolts that hit the player do not count.
        assertEquals(1, GameMain.shotsHit);
        assertTrue(GameMain.player.byteData[2] < 125);
        assertFalse(stripRed);
    }

    /**
     * In the vault (room 2) with objective 3 done: its imps gone, the Grey Adept appears (his
     * script 2405) and the player, at the south door, locks on to him. Random numbers seeded.
     */
    static Actor adeptAppears() {
        Phone.newGame();
        GameMain.random = new Random(1);
        toRoom(2, 30);
        GameMain.removeSprite(GameMain.findSpriteById(33));
        GameMain.removeSprite(GameMain.findSpriteById(34));
        GameMain.scriptEngine.addTrigger(2405, null, 0);
        settle(40);
        return GameMain.findSpriteById(35);
    }

    /** Takes a level-1 door (script 2011): to room, the player at spawn point spawn. */
    static void toRoom(int room, int spawn) {
        GameMain.scriptEngine.addTrigger(2011, new int[] {room, spawn, spawn + 1, spawn + 1}, 4);
        Phone.frames(1);
        Phone.until(13);
    }

    /** Runs n frames, closing each dialogue or story page with the left soft key. */
    static void settle(int n) {
        while (n-- > 0) {
            if ((((Integer) Phone.get("overlayFlags")).intValue() & 0x101) != 0) {
                Phone.tap(Phone.LSK);
            } else {
                Phone.frames(1);
            }
        }
    }
}
