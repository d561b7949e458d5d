package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Rusk knocked down in the Shade Adept's duel is locked on to after it; 5 with a Revive Herb gets him up. */
public class CompanionReviveTest {
    @Test
    public void reviveHerbGetsRuskUp() {
        Actor rusk = CompanionHealTest.duelWithRusk(true);
        // The HUD offers Revive (ability 11).
        assertEquals(2048, Phone.get("hintActions"));
        Phone.tap(Phone.FIRE);
        assertEquals(1, GameMain.itemCounts[2]);
        Phone.frames(50);
        assertEquals(rusk.shortData[9], rusk.shortData[6]);
        assertEquals(11, rusk.state);
    }
}
