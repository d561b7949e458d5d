package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** at low health the quick strip offers the potion; '*' drinks it: health back to 125, one potion fewer. */
public class PotionTest {
    @Test
    public void quickStripPotionHeals() {
        Phone.newGame();
        GameMain.player.byteData[2] = 30;
        Phone.frames(6);
        assertEquals(0, Phone.get("menuChoice"));
        assertEquals(2, Phone.get("menuState"));
        Phone.tap(42);
        assertEquals(125, GameMain.player.byteData[2]);
        assertEquals(0, GameMain.itemCounts[0]);
        // Used up: the strip slides away.
        assertEquals(4, Phone.get("menuState"));
    }
}
