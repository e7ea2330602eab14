/*
 * Checks Continue from the main menu. On an empty record store it leaves the menu up with nothing
 * loaded. After one ended turn and leaving through the in-game menu, it opens a new GameScreen
 * with the same turn and the same first nine unit rows.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ContinueTest {
    /**
     * Clones each of the first nine unit rows, so the snapshot keeps the values from before
     * leaving even if the game's arrays change afterwards.
     */
    private static int[][] units(GameScreen game) {
        int[][] copy = new int[9][];
        for (int row = 0; row < 9; row++) {
            copy[row] = game.units[row].clone();
        }
        return copy;
    }

    @Test
    public void continueIsRefusedOnAFreshStoreAndResumesAGameLeftThroughTheMenu() throws Exception {
        Host.start();
        GameCanvas menu = Host.menu();
        Host.choose(1);
        assertSame(menu, Host.current());
        assertFalse(menu.loaded);

        GameScreen game = Host.newGame();
        Host.key('0');
        int turn = game.turn;
        int[][] units = units(game);
        Host.key('#');
        assertTrue(game.menuOpen);
        Host.key('8');
        Host.key('8');
        Host.key('5');
        assertTrue(game.gameOver);
        Host.key('5');
        Host.waitFor(() -> Host.current() instanceof GameCanvas);

        Host.choose(1);
        GameScreen resumed = Host.level();
        assertNotSame(game, resumed);
        assertTrue(resumed.resumedGame);
        // The turn must have moved off zero, so the resumed turn shows saved state rather than a
        // fresh level's.
        assertEquals(1, turn);
        assertEquals(turn, resumed.turn);
        assertArrayEquals(units, units(resumed));
    }
}
