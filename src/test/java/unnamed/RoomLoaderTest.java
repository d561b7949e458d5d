package unnamed;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** Rule: the room loader turns wall rectangles into 6-px cells; an edge remainder above 3 rounds up. */
public class RoomLoaderTest {
    @Test
    public void wallRectanglesRoundToCells() {
        Phone.toMenu(null, null);
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.LSK);
        // Room 0 loads: its map, then (two frames on) the objects of test entry 997.
        Phone.set("roomObjectResource", new Integer(997));
        Phone.frames(3);
        byte[] cells = new byte[40 * 32];
        for (int i = 0; i < 3; i++) {
            cells[2 * 40 + 1 + i] = 1;
            cells[3 * 40 + 1 + i] = 1;
        }
        cells[30 * 40] = cells[30 * 40 + 1] = cells[31 * 40] = cells[31 * 40 + 1] = 2;
        assertArrayEquals(cells, (byte[]) Phone.get("collisionMap"));
    }
}
