package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules that walking, targets and shots rest on, in level 1's hall (240 x 192 px, 6-px cells): the west wall
 * covers x 0-23, the bookshelf x 120-167 y 24-47, the stone post x 54-65 y 48-59.
 */
public class CollisionRulesTest {
    @BeforeClass
    public static void hall() {
        Phone.newGame();
    }

    @Test
    public void tilesLinesAndActorHits() {
        assertTrue(GameMain.isTileBlocked(23, 96));
        assertFalse(GameMain.isTileBlocked(24, 96));
        assertTrue(GameMain.isTileBlocked(100, 192));
        assertFalse(GameMain.isPathBlocked(48, 96, 200, 96));
        assertTrue(GameMain.isPathBlocked(100, 36, 190, 36));
        assertTrue(GameMain.isPathBlocked(150, 70, 130, 30));
        assertTrue(GameMain.isPathBlocked(48, 96, 250, 96));
        // Oswin's box is (136, 68) +- 6.
        assertTrue(GameMain.findHit(100, 80, 170, 60, 3));
        assertSame(GameMain.findSpriteById(6), GameMain.actors[(Integer) Phone.get("hitIndex")]);
        assertFalse(GameMain.findHit(100, 50, 170, 50, 3));
        // The closed chest (id 10) at (196, 48), its box x 186-206 y 36-48, stands in a path.
        assertTrue(GameMain.isPathBlocked(180, 42, 212, 42));
    }

    @Test
    public void removingAnActorClearsEveryTargetOnIt() {
        // The last actor in the list takes the removed actor's slot and is checked too.
        Actor last = GameMain.actors[GameMain.actorCount - 1];
        last.target = GameMain.findSpriteById(12);
        GameMain.removeSprite(last.target);
        assertNull(last.target);
    }

    @Test
    public void farShotsTurnToEitherSide() {
        // randomBit picks the side a deflected shot turns to.
        for (int i = 0; i < 64; i++) {
            int bit = GameMain.randomBit();
            assertTrue(bit == 0 || bit == 1);
        }
    }

    @Test
    public void movesStopAtWallsAndSlideRoundCorners() {
        assertMove(60, 120, 64, 120, 64, 120);
        assertMove(28, 96, 24, 96, 28, 96);
        assertMove(28, 96, 24, 98, 28, 98);
        // Up into the post near its left or right edge: 2 px toward the nearer corner.
        assertMove(56, 64, 56, 60, 54, 64);
        assertMove(64, 64, 64, 60, 66, 64);
    }

    @Test
    public void pushingIntoAFlatWallDoesNotSlide() {
        assertMove(70, 28, 70, 24, 70, 28);
    }

    /** resolveMove in whole pixels (it takes 6 fraction bits). */
    private static void assertMove(int x, int y, int toX, int toY, int endX, int endY) {
        GameMain.resolveMove(x << 6, y << 6, toX << 6, toY << 6);
        assertEquals(endX + "," + endY, ((Integer) Phone.get("hitX") >> 6) + "," + ((Integer) Phone.get("hitY") >> 6));
    }
}
