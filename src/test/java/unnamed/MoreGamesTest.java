package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** More Games pages forward and back, and back returns to the menu. */
public class MoreGamesTest {
    @Test
    public void moreGamesPagesAndBacksOut() {
        Phone.toMenu(null, null);
        Phone.select(1);
        assertEquals(19, Phone.screen());
        Phone.tap(Phone.RIGHT);
        assertEquals(1, Phone.get(Phone.get("currentMenu"), "page"));
        Phone.tap(Phone.LEFT);
        assertEquals(0, Phone.get(Phone.get("currentMenu"), "page"));
        Phone.tap(Phone.RSK);
        assertEquals(7, Phone.screen());
    }
}
