package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/** in the library, FIRE on the locked target kills imps and, with Blast from 39 px, breaks the nest in three hits; objective 2 counts them. */
public class NestTest {
    @Test
    public void blastsBreakTheNestAndKillsCount() {
        Phone.newGame();
        GameMain.random = new Random(1);
        // Objective 1 done (objective 2, node 20, starts) and the lesson learnt (Blast, ability 3).
        GameMain.scriptEngine.addTrigger(2403, null, 0);
        DuelTest.settle(3);
        GameMain.player.intData[10] |= 8;
        DuelTest.toRoom(1, 20);
        // 39 px up and left of the nest (234, 150), facing it.
        GameMain.player.placeAt(200, 128, 1);
        Actor nest = GameMain.findSpriteById(26);
        int[] counters = (int[]) Phone.get("nodeCounters");
        for (int i = 0; i < 100 && (nest.state != 5 || counters[7] + counters[11] == 0); i++) {
            if (Phone.screen() != 13) {
                Phone.tap(Phone.LSK);
            } else if (GameMain.selectedActor != null) {
                Phone.tap(Phone.FIRE);
                Phone.frames(6);
            } else {
                Phone.frames(1);
            }
        }
        // Three Blasts: the third one breaks it.
        assertEquals(5, nest.state);
        assertEquals(3, nest.byteData[5]);
        // Counter groups (type 4, id, goal, count) for the nest 26 and the imps 27 and 28.
        assertEquals(1, counters[3]);
        assertTrue(counters[7] + counters[11] > 0);
    }
}
