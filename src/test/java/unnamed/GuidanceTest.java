package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** standing still, arrow marks lead to the goal: the first berry, then (objective 1 done) the east door. */
public class GuidanceTest {
    @Test
    public void marksLeadToTheBerryThenToTheDoor() {
        Phone.newGame();
        assertMarksToward(176, 84);
        Phone.gatherBerries();
        // Goal 2 is in room 1: the way leads through the east exit, aimed at its middle.
        assertMarksToward(225, 96);
    }

    /** Within a 30-frame cycle marks appear 15, 30, 45 and 60 px from the player on the line to (x, y). */
    private static void assertMarksToward(int x, int y) {
        // Marks toward an earlier goal fade first.
        Phone.frames(12);
        Actor p = GameMain.player;
        int dx = x - p.posX;
        int dy = y - p.posY;
        int seen = 0;
        for (int i = 0; i < 30; i++) {
            Phone.frames(1);
            for (int k = 0; k < GameMain.actorCount; k++) {
                Actor m = GameMain.actors[k];
                if (m.kind == 5 && (m.flags & 0x1800) == 0x1800) {
                    int mx = m.posX - p.posX;
                    int my = m.posY - p.posY;
                    assertTrue("mark off the line", Math.abs(mx * dy - my * dx) <= 2 * Math.max(Math.abs(dx), Math.abs(dy)));
                    assertTrue("mark behind the player", mx * dx + my * dy > 0);
                    seen |= 1 << (int) Math.round(Math.sqrt(mx * mx + my * my) / 15);
                }
            }
        }
        assertEquals(0x1e, seen);
    }
}
