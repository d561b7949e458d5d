package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J17: once objective 1 opens it, the east exit fades into room 1 with the player at its arrival point. */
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
    }
}
