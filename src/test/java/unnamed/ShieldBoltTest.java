package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Rule (Actor.takeHit): while the shield is up, the Grey Adept's bolts reach the player but do no damage. */
public class ShieldBoltTest {
    @Test
    public void shieldStopsBoltDamage() {
        DuelTest.adeptAppears();
        for (int i = 0; i < 30 && !Phone.get("menuState").equals(2); i++) {
            Phone.frames(1);
        }
        Phone.tap(42);
        // Two of his bolts land in these 38 ticks (without the shield: 115, then 105).
        Phone.frames(38);
        assertEquals(125, GameMain.player.byteData[2]);
    }
}
