package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** talking to Tamsin opens her two-panel conversation; the left soft key pages through it ('4' back) and closes it. */
public class ConversationTest {
    @Test
    public void talkPagesThenPlayResumes() {
        Phone.newGame();
        // Above Tamsin, facing her (down), until the talk hint is up.
        GameMain.player.placeAt(168, 116, 2);
        Phone.frames(12);
        Phone.tap(Phone.FIRE);
        Phone.until(14);
        // Top panel (her line, two pages), then the bottom panel (Wren's answer).
        assertEquals(1, Phone.get("overlayFlags"));
        assertEquals(0, Phone.get("lastLayer"));
        Phone.tap(Phone.LSK);
        assertEquals(1, Phone.get("menuIndex"));
        // '4' goes back a page.
        Phone.tap(52);
        assertEquals(0, Phone.get("menuIndex"));
        Phone.tap(Phone.LSK);
        Phone.tap(Phone.LSK);
        Phone.frames(1);
        assertEquals(2, Phone.get("lastLayer"));
        Actor tamsin = GameMain.findSpriteById(7);
        assertEquals(140, tamsin.posY);
        Phone.tap(Phone.LSK);
        Phone.frames(2);
        assertEquals(13, Phone.screen());
        assertEquals(2, Phone.get("overlayFlags"));
        // The rest of her script runs: she walks off along her path.
        assertTrue(tamsin.posY < 140);
    }
}
