package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Select Level starts levels 2 to 4 each in its first room (level 3's is room 1), the player placed. */
public class LevelsTest {
    @Test
    public void everyLevelStartsInItsFirstRoom() {
        // Options record: no save, all four levels cleared (a level is listed once cleared), hints off.
        Phone.toMenu(new byte[] {2, 0, 2, -1, 0, 15, 0}, null);
        int[] firstRoom = {0, 1, 0};
        for (int level = 1; level <= 3; level++) {
            Phone.tap(Phone.FIRE);
            Phone.select(1);
            Phone.select(level);
            assertEquals(10, Phone.screen());
            assertEquals(level, Phone.get("selectedLevel"));
            Phone.tap(Phone.LSK);
            Phone.until(13);
            assertEquals(firstRoom[level - 1], Phone.get("currentRoom"));
            Actor player = (Actor) Phone.get("player");
            assertTrue(player.posX > 0 && player.posY > 0);
            // Pause, Quit, yes: back to the main menu.
            Phone.tap(Phone.RSK);
            Phone.select(3);
            Phone.tap(Phone.LSK);
            Phone.until(7);
        }
    }
}
