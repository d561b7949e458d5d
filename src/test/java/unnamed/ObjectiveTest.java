package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** each berry counts toward objective 1; with both, it completes: objective 2 starts and the east exit opens. */
public class ObjectiveTest {
    @Test
    public void twoBerriesCompleteObjectiveOne() {
        Phone.newGame();
        Actor door = GameMain.findSpriteById(8);
        assertEquals(8, door.flags & 8);
        Phone.walkTo(120, 150);
        Phone.closeDialogs();
        Phone.walkTo(120, 150);
        // The counter banner (layer 9) shows 1 of 2.
        assertEquals(512, (Integer) Phone.get("overlayFlags") & 512);
        assertEquals(1, ((int[]) Phone.get("nodeCounters"))[3]);
        Phone.walkTo(176, 80);
        assertEquals(10, Phone.get("currentNode"));
        Phone.frames(12);
        assertEquals(20, Phone.get("currentNode"));
        assertEquals(1, ((short[]) Phone.get("choiceValues"))[1]);
        assertEquals(0, door.flags & 8);
    }
}
