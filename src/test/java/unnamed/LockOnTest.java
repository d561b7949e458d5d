package unnamed;

import static org.junit.Assert.assertSame;

import org.junit.Test;

/** facing two items within reach locks onto the nearer; '#' steps to the farther, then back. */
public class LockOnTest {
    @Test
    public void lockOnAndSwitchWithPound() {
        Phone.newGame();
        // Between the potion (40, 150) and a berry (120, 150), nearer the potion; then face down.
        Phone.walkTo(78, 142);
        Phone.tap(Phone.DOWN);
        // The target is looked for every tenth frame.
        Phone.frames(10);
        assertSame(GameMain.findSpriteById(13), GameMain.selectedActor);
        Phone.tap('#');
        assertSame(GameMain.findSpriteById(12), GameMain.selectedActor);
        Phone.tap('#');
        assertSame(GameMain.findSpriteById(13), GameMain.selectedActor);
    }
}
