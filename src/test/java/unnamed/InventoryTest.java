package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** the left soft key opens the inventory; its items tab lists the items held, shows item info, uses an item. */
public class InventoryTest {
    @Test
    public void itemsTabListsShowsInfoAndUses() {
        Phone.newGame();
        Phone.tap(Phone.LSK);
        assertEquals(8, (Integer) Phone.get("overlayFlags") & 8);
        Phone.tap(Phone.RIGHT);
        assertEquals(1, Phone.get("sliderValue"));
        // New-game stock: items 0, 1, 2, 5 and 7.
        assertArrayEquals(new int[] {0, 1, 2, 5, 7}, (int[]) Phone.get("itemIds"));
        Phone.tap(Phone.DOWN);
        assertEquals(1, Phone.get("itemCursor"));
        Phone.tap(Phone.LSK);
        assertEquals(Boolean.TRUE, Phone.get("itemDetailShown"));
        Phone.tap(Phone.RSK);
        assertEquals(Boolean.FALSE, Phone.get("itemDetailShown"));
        // 5 uses the protection item: 300 ticks of halved damage (one already run), and the screen closes.
        Phone.tap(Phone.FIRE);
        assertEquals(0, GameMain.itemCounts[1]);
        assertEquals(299, GameMain.player.intData[11]);
        assertEquals(13, Phone.screen());
        // With a berry (list 0, 2, 3, 5, 7), down to the end and back up to it: the window has scrolled.
        // Used up, it leaves the list and the cursor and window go back to the top.
        GameMain.itemCounts[3] = 1;
        GameMain.player.byteData[2] = 60;
        Phone.tap(Phone.LSK);
        Phone.tap(Phone.RIGHT);
        for (int i = 0; i < 4; i++) {
            Phone.tap(Phone.DOWN);
        }
        Phone.tap(Phone.UP);
        Phone.tap(Phone.UP);
        Phone.tap(Phone.FIRE);
        Phone.frames(1);
        assertArrayEquals(new int[] {0, 2, 5, 7}, (int[]) Phone.get("itemIds"));
        assertEquals(0, Phone.get("itemCursor"));
        assertEquals(70, GameMain.player.byteData[2]);
    }
}
