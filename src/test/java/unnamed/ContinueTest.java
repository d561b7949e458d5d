package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** the game saved on entering room 1, quit to the menu, Continue: room, items, spells and objective come back. */
public class ContinueTest {
    @Test
    public void continueRestoresTheSavedGame() {
        Phone.newGame();
        Phone.gatherBerries();
        Phone.walkTo(205, 96);
        Phone.walkTo(235, 96);
        Phone.until(13);
        // Progress after the autosave is lost: use the protection item (inventory, items tab, second row).
        Phone.tap(Phone.LSK);
        Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        assertEquals(0, GameMain.itemCounts[1]);
        // Pause, Quit (fourth item), yes; then Play, Continue.
        Phone.tap(Phone.RSK);
        Phone.select(3);
        Phone.tap(Phone.LSK);
        Phone.until(7);
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.FIRE);
        Phone.until(13);
        assertEquals(1, Phone.get("currentRoom"));
        assertEquals(48, GameMain.player.posX);
        assertEquals(96, GameMain.player.posY);
        assertArrayEquals(new byte[] {1, 1, 2, 2, 0, 1, 0, 1}, GameMain.itemCounts);
        // Unlock and Blast from Oswin's lesson; objective 2 (node 20, text 1).
        assertEquals(0xff9, GameMain.player.intData[10]);
        assertEquals(20, Phone.get("currentNode"));
        assertEquals(1, ((short[]) Phone.get("choiceValues"))[1]);
    }
}
