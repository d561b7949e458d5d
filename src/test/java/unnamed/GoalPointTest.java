package unnamed;

import org.junit.Test;

/** the guidance marks must not stop the game when the player stands on the goal point (the berry's spot). */
public class GoalPointTest {
    @Test
    public void standingOnTheGoalPointKeepsTheGameRunning() {
        Phone.newGame();
        Phone.walkTo(120, 150);
        Phone.closeDialogs();
        Phone.walkTo(120, 150);
        // Picks up the berry at (176, 84), the goal point of objective 1, and stands there.
        Phone.walkTo(176, 84);
        Phone.frames(3);
    }
}
