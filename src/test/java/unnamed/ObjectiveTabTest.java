package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** the inventory opens on the objective tab, which shows level 1's first objective; back closes it. */
public class ObjectiveTabTest {
    @Test
    public void objectiveTabShowsTheObjective() {
        Phone.newGame();
        Phone.tap(Phone.LSK);
        assertEquals(14, Phone.screen());
        assertEquals(8, (Integer) Phone.get("overlayFlags") & 8);
        assertEquals(0, Phone.get("sliderValue"));
        short[] objective = (short[]) Phone.get("choiceValues");
        assertEquals(1, objective[0]);
        Prompt text = TextRenderer.getString(objective[1], null);
        assertTrue(new String(text.chars, 0, text.count).startsWith("Gather two berries"));
        Phone.tap(Phone.RSK);
        assertEquals(13, Phone.screen());
    }
}
