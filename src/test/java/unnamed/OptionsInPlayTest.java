package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** pause, Options: FIRE turns the sound on; back stores the options record and returns to the pause menu. */
public class OptionsInPlayTest {
    @Test
    public void soundOnFromThePauseMenuIsSaved() {
        Phone.newGame();
        Phone.tap(Phone.RSK);
        Phone.select(1);
        assertEquals(32, Phone.get("overlayFlags"));
        Phone.tap(Phone.FIRE);
        assertEquals(3, Phone.flags());
        Phone.tap(Phone.RSK);
        assertEquals(4, Phone.get("overlayFlags"));
        assertEquals(3, Phone.record("HPDH_OPTIONS")[2]);
    }
}
