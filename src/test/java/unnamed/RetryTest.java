package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

/** health runs out among the imps; the retry box comes up and yes reloads the library's autosave without the scripts that were waiting. */
public class RetryTest {
    @Test
    public void defeatThenRetryReloadsTheAutosave() {
        Phone.newGame();
        GameMain.random = new Random(1);
        // Entering the library saves the game there (player at the west door, 48, 96).
        DuelTest.toRoom(1, 20);
        GameMain.player.placeAt(200, 128, 1);
        GameMain.player.byteData[2] = 1;
        // Script 3000 waits 80 frames, then opens a dialogue (command 9, top panel, text 10).
        GameMain.scriptEngine.loadBank(new byte[] {11, -72, 2, 0, 80, 1, 9, 4, 0, -1, -1, -1, -1, 0, 0, 0, 0, 10,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        GameMain.scriptEngine.addTrigger(3000, null, 0);
        for (int i = 0; i < 100 && Phone.screen() == 13; i++) {
            Phone.frames(1);
        }
        assertEquals(0, GameMain.player.byteData[2]);
        assertEquals(10, GameMain.player.state);
        assertEquals(1, Phone.get("overlayFlags"));
        assertEquals(1, Phone.get("subMode"));
        Phone.tap(Phone.LSK);
        Phone.until(13);
        assertEquals(1, Phone.get("currentRoom"));
        assertEquals(48, GameMain.player.posX);
        assertEquals(96, GameMain.player.posY);
        assertEquals(125, GameMain.player.byteData[2]);
        // Defeated some 50 frames into its wait: the reloaded level does not run it.
        Phone.frames(40);
        assertEquals(13, Phone.screen());
        assertEquals(0, ((Integer) Phone.get("overlayFlags")).intValue() & 1);
    }
}
