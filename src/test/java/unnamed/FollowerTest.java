package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** facing Tamsin and pressing 5 starts her talk; she then walks her path and follows the player. */
public class FollowerTest {
    @Test
    public void tamsinTalksThenFollows() {
        Actor tamsin = FollowerTest.talkToTamsin();
        Phone.walkTo(200, 150);
        Phone.frames(30);
        int dx = tamsin.posX - GameMain.player.posX;
        int dy = tamsin.posY - GameMain.player.posY;
        assertTrue("she stays behind", dx * dx + dy * dy < 56 * 56);
        // Out of her sight round the bookshelf (x 120-167, y 24-47): a marker where she last saw the
        // player, and one more where the marker last saw the player, 27 px straight left of it.
        tamsin.posX = 172;
        tamsin.posY = 30;
        GameMain.player.placeAt(172, 60, 3);
        // She acts only once the view has followed the player to her.
        Phone.frames(12);
        GameMain.player.placeAt(145, 60, 3);
        Phone.frames(2);
        GameMain.player.placeAt(110, 36, 3);
        Phone.frames(1);
        Actor tail = GameMain.findSpriteById(tamsin.shortData[13]);
        assertEquals(145, tail.posX);
        assertEquals(60, tail.posY);
    }

    /** From a new game: past Oswin's lesson, talk to Tamsin and wait until she follows; returns her. */
    static Actor talkToTamsin() {
        Phone.newGame();
        Phone.walkTo(100, 96);
        Phone.closeDialogs();
        Phone.walkTo(168, 116);
        Phone.tap(Phone.DOWN);
        // The target is looked for every tenth frame.
        Phone.frames(10);
        Actor tamsin = GameMain.findSpriteById(7);
        assertSame(tamsin, GameMain.selectedActor);
        // The HUD offers Talk (ability 9).
        assertEquals(512, Phone.get("hintActions"));
        Phone.tap(Phone.FIRE);
        Phone.frames(1);
        assertEquals(1, (Integer) Phone.get("overlayFlags") & 1);
        for (int i = 0; i < 100 && (tamsin.shortData[5] & 16) == 0; i++) {
            Phone.closeDialogs();
            Phone.frames(1);
        }
        assertEquals(16, tamsin.shortData[5] & 16);
        return tamsin;
    }
}
