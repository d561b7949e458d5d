package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * the last bolt beats the Grey Adept; his story page, then the results with the time and
 * accuracy rows; 5 goes on to level 2's intro.
 */
public class LevelResultsTest {
    @Test
    public void beatingTheAdeptEndsTheLevel() {
        Actor adept = DuelTest.adeptAppears();
        // Nearly beaten: one more hit ends him.
        adept.shortData[2] = 1;
        for (int i = 0; i < 10 && overlays() == 2; i++) {
            Phone.press(Phone.FIRE);
            Phone.frames(3);
            Phone.release(Phone.FIRE);
            for (int j = 0; j < 40 && overlays() == 2; j++) {
                Phone.frames(1);
            }
        }
        // He vanishes (16) and his script shows the story page; closing it brings the results.
        assertEquals(16, adept.state);
        assertEquals(0x100, overlays() & 0x100);
        Phone.until(14);
        // (Two presses today: StoryPageTest.)
        for (int i = 0; i < 3 && (overlays() & 0x100) != 0; i++) {
            Phone.tap(Phone.LSK);
        }
        for (int i = 0; i < 30 && (overlays() & 0x80) == 0; i++) {
            Phone.frames(1);
        }
        assertEquals(0x80, overlays() & 0x80);
        assertEquals(1, Phone.get("unlockedCount"));
        Phone.frames(10);
        // The accuracy row (label and percentage) is drawn below the time row, above y 114.
        int[] row = new int[128 * 12];
        Phone.shot.getRGB(row, 0, 128, 0, 89, 128, 12);
        int lit = 0;
        for (int i = 0; i < row.length; i++) {
            lit += (row[i] & 0xffffff) != 0 ? 1 : 0;
        }
        assertTrue(lit > 20);
        Phone.tap(53);
        assertEquals(10, Phone.screen());
        assertEquals(112, Phone.get("pagedTitleId"));
    }

    private static int overlays() {
        return ((Integer) Phone.get("overlayFlags")).intValue();
    }
}
