package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Rule (GameMain screen 13): objective 2 (node 20, goal 13) waits for all three of nest 26 and
 * imps 27, 28; ten ticks after the last one the node ends and its script opens the north door.
 */
public class ObjectiveCountdownTest {
    @Test
    public void nodeEndsTenTicksAfterItsLastCounter() {
        Phone.newGame();
        GameMain.scriptEngine.addTrigger(2403, null, 0);
        DuelTest.settle(3);
        DuelTest.toRoom(1, 20);
        // The events a broken nest and killed imps raise.
        GameMain.handleEvent(3, 26, 40);
        GameMain.handleEvent(3, 27, 32);
        Phone.frames(15);
        assertEquals(20, Phone.get("currentNode"));
        GameMain.handleEvent(3, 28, 32);
        Phone.frames(10);
        assertEquals(20, Phone.get("currentNode"));
        Phone.frames(1);
        assertEquals(-1, Phone.get("currentNode"));
        Phone.frames(1);
        // Script 2404: the north exit is enabled (flag 8 off) and objective 3 (node 30) starts.
        assertEquals(30, Phone.get("currentNode"));
        assertEquals(0, GameMain.findSpriteById(25).flags & 8);
    }
}
