/*
 * Builds a bare GameScreen by hand and runs EnemyPlanner passes on it. It checks that an idle
 * enemy unit gets a flag as its target and that a second pass finds nothing left to do.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemyPlannerTest {
    private static void unit(GameScreen game, int unit, int side, int x, int y) {
        // Rows 1 and 2 and rows 3 and 4 all get the position, and row 8 gets the side; the other
        // rows take fixed values.
        int[] values = {1, x, y, x, y, 10, -1, -1, side, 0, -1, 10, 10, 5, 1, 5, 50, 10};
        for (int row = 0; row < values.length; row++) {
            game.units[row][unit] = values[row];
        }
    }

    private static void base(GameScreen game, int base, int type, int side, int flagX, int flagY) {
        game.bases[0][base] = type;
        game.bases[5][base] = side;
        game.bases[9][base] = flagX;
        game.bases[10][base] = flagY;
    }

    @Test
    public void sendsIdleEnemiesAtTheNearestFlagTheEnemyDoesNotHold() throws Exception {
        Host.start();
        GameScreen game = new GameScreen();
        unit(game, 0, 2, 5, 5);
        unit(game, 1, 1, 25, 25);
        base(game, 0, 102, 2, 6, 6);
        base(game, 1, 101, 0, 9, 9);
        base(game, 2, 102, 1, 25, 20);

        // From (5,5) the side-2 unit skips base 0, which side 2 holds. Of the rest, base 1's flag
        // at (9,9) is nearer than base 2's at (25,20), so rows 3 and 4 become 9.
        assertTrue(new EnemyPlanner(game).plan(0));
        assertEquals(1, game.turn);
        assertEquals(9, game.units[3][0]);
        assertEquals(9, game.units[4][0]);
        assertEquals(1, game.units[26][0]);
        assertEquals(0, game.units[26][1]);

        // the unit has its job: no idle enemy is left in the next pass
        assertFalse(new EnemyPlanner(game).plan(1));
        assertEquals(0, game.units[26][0]);
        assertEquals(1, game.turn);
    }
}
