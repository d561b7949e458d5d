package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/**
 * walking onto the potion picks it up: it goes, its count goes up and a "+ 1" label rises;
 * the label at the view's top edge still leaves the rest of the frame drawn.
 */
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
        // A label whose panel reaches above the view's top edge does not cut the frame short.
        for (int k = 0; k < GameMain.actorCount; k++) {
            if (GameMain.actors[k].kind == 13) {
                GameMain.actors[k].posY = GameMain.offsetY + 3;
            }
        }
        // The status strip below the map, drawn after the labels, is marked and asked for again.
        Graphics g = Phone.shot.getGraphics();
        g.setColor(0xff00ff);
        g.fillRect(0, 108, 128, 20);
        Phone.set("hudDirty", Boolean.TRUE);
        Phone.frames(1);
        int[] strip = new int[128 * 20];
        Phone.shot.getRGB(strip, 0, 128, 0, 108, 128, 20);
        int marked = 0;
        for (int i = 0; i < strip.length; i++) {
            marked += (strip[i] & 0xffffff) == 0xff00ff ? 1 : 0;
        }
        assertEquals(0, marked);
    }
}
