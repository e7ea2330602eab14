/*
 * After the splash the menu highlights item 1. New Game then opens level 1, where both sides have
 * a base of type 102 with row 6 set to 1, and only side 1 has units.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashLeadsToTheMainMenuAndNewGameOpensLevelOne() throws Exception {
        Host.start();
        assertEquals(1, Host.menu().menuIndex);
        GameScreen game = Host.newGame();
        assertEquals(1, game.level);
        int[] hq = new int[3];
        int[] units = new int[3];
        for (int base = 0; base < game.maxBases; base++) {
            if (game.bases[0][base] == 102 && game.bases[6][base] == 1) {
                hq[game.bases[5][base]]++;
                // Such a base's cell at rows 1 and 2 holds its index plus 64 in occupancy, while a
                // unit's cell holds its index plus 1.
                assertEquals(base + 64, game.occupancy[game.bases[1][base]][game.bases[2][base]]);
            }
        }
        for (int unit = 0; unit < game.maxUnits; unit++) {
            if (game.units[0][unit] > 0) {
                units[game.units[8][unit]]++;
                assertEquals(unit + 1, game.occupancy[game.units[1][unit]][game.units[2][unit]]);
            }
        }
        assertTrue(hq[1] >= 1 && hq[2] >= 1);
        assertTrue(units[1] > 0 && units[2] == 0);
    }
}
