package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * once objective 1 opens it, the east exit fades into room 1 with the player at its arrival point;
 * going back and forth brings the library back as it was left.
 */
public class RoomExitTest {
    @Test
    public void eastExitLeadsToTheLibrary() {
        Phone.newGame();
        Phone.gatherBerries();
        Phone.walkTo(205, 96);
        Phone.walkTo(235, 96);
        Phone.until(13);
        assertEquals(1, Phone.get("currentRoom"));
        assertEquals(" 26 11 26 13", Phone.path.substring(Phone.path.length() - 12));
        // Spawn point 20 of room 1: (48, 96), facing right.
        assertEquals(48, GameMain.player.posX);
        assertEquals(96, GameMain.player.posY);
        assertEquals(1, GameMain.player.byteData[0]);
        // A room comes back as it was left: the creature (kind 32) the player woke is not asleep (state 3).
        Actor imp = GameMain.findSpriteById(27);
        GameMain.player.placeAt(200, 120, 1);
        for (int i = 0; i < 10 && imp.state == 3; i++) {
            Phone.frames(1);
        }
        assertTrue(imp.state != 3);
        DuelTest.toRoom(0, 2);
        DuelTest.toRoom(1, 20);
        assertTrue(GameMain.findSpriteById(27).state != 3);
    }
}
