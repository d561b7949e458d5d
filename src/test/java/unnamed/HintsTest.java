package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** hints off in Options row 2, saved in the last byte of the options record, off on the next start. */
public class HintsTest {
    @Test
    public void hintsOffIsKept() {
        Phone.toMenu(null, null);
        Phone.select(2);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        assertEquals(Boolean.FALSE, Phone.get("inputEnabled"));
        Phone.tap(Phone.RSK);
        byte[] record = Phone.record("HPDH_OPTIONS");
        assertEquals(0, record[record.length - 1]);
        Phone.relaunch();
        assertEquals(Boolean.FALSE, Phone.get("inputEnabled"));
    }
}
