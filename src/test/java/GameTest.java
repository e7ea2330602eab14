/*
 * Starts the host once for the class and opens a fresh level before each test. It drives the level
 * with host keys and checks the map, cursor, unit moves and fire, turn ending, flag capture, map
 * overview and hints by reading the GameScreen's arrays. Helpers move the cursor by keys or write
 * a unit's position and occupancy directly, so tests can set up positions without playing to them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The game's jobs on the level that New Game opens; level 1's map is the same at every start
public class GameTest {
    private GameScreen game;

    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    @Before
    public void newLevel() throws Exception {
        if (Host.current() instanceof GameScreen) {
            new GameCanvas2().showMenuScreen();
            Host.waitFor(() -> Host.current() instanceof GameCanvas);
        }
        SaveStore.hintsOn = false;
        game = Host.newGame();
    }

    // moves the cursor with the digit keys, diagonals first
    private void cursorTo(int x, int y) throws Exception {
        String keys = "123456789";
        // Each step moves one cell on every axis that still differs, so diagonals run until one
        // axis matches. The index reads a 3x3 key pad: dx=1, dy=0 gives (0+1)*3+1+1=5, the '6'
        // key. The case dx=dy=0 never reaches this line because the loop has ended by then.
        while (game.cursorX != x || game.cursorY != y) {
            int dx = Integer.signum(x - game.cursorX);
            int dy = Integer.signum(y - game.cursorY);
            Host.key(keys.charAt((dy + 1) * 3 + dx + 1));
        }
    }

    private void place(int unit, int x, int y) {
        // Clears the old cell before writing the new position. Occupancy holds the unit index plus
        // one, so unit 0 shows as 1 and a cleared cell is 0.
        game.occupancy[game.units[1][unit]][game.units[2][unit]] = 0;
        game.units[1][unit] = x;
        game.units[2][unit] = y;
        game.units[3][unit] = x;
        game.units[4][unit] = y;
        game.occupancy[x][y] = (byte) (unit + 1);
    }

    private int count(int side) {
        int count = 0;
        for (int unit = 0; unit < game.maxUnits; unit++) {
            if (game.units[0][unit] > 0 && game.units[8][unit] == side) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void levelHoldsBasesRoadsBlockingObstaclesAndUnits() {
        assertEquals(31, game.mapMaxX);
        int[] sides = new int[3];
        for (int base = 0; base < game.maxBases; base++) {
            if (game.bases[0][base] > 0) {
                sides[game.bases[5][base]]++;
                // Each base's flag cell holds the base index plus 96 in occupancy, so base 3 shows
                // as 99.
                assertEquals(base + 96, game.occupancy[game.bases[9][base]][game.bases[10][base]]);
            }
        }
        assertTrue(sides[0] > 0 && sides[1] == 1 && sides[2] == 1);
        int roads = 0;
        int obstacles = 0;
        for (int x = 0; x <= game.mapMaxX; x++) {
            for (int y = 0; y <= game.mapMaxY; y++) {
                int kind = game.terrain[x][y];
                if (kind >= 1 && kind <= 16 && kind != 6 && kind != 11 && kind != 12) {
                    roads++;
                }
                if (kind > 21 && kind != 25 && kind != 35 && kind != 36) {
                    obstacles++;
                    // Every cell of these kinds must be blocked with 127 in occupancy.
                    assertEquals(127, game.occupancy[x][y]);
                }
            }
        }
        assertTrue(roads > 0 && obstacles > 0);
        assertTrue(count(1) > 0 && count(2) == 0);
    }

    @Test
    public void cursorKeysMoveTheCursorAndScrollTheView() throws Exception {
        int x = game.cursorX;
        int y = game.cursorY;
        // Each row is a key and the expected change in x and y; '2' lowers y and '8' raises it.
        int[][] moves = {{'6', 1, 0}, {'2', 0, -1}, {'4', -1, 0}, {'8', 0, 1}, {'1', -1, -1}, {'3', 1, -1},
                {'7', -1, 1}, {'9', 1, 1}, {SaveStore.keyRight, 1, 0}, {SaveStore.keyDown, 0, 1},
                {SaveStore.keyLeft, -1, 0}, {SaveStore.keyUp, 0, -1}};
        for (int[] move : moves) {
            Host.key(move[0]);
            x += move[1];
            y += move[2];
            assertEquals(x, game.cursorX);
            assertEquals(y, game.cursorY);
        }
        int viewX = game.viewX;
        // Pushing the cursor one column left of the view must scroll the view by exactly one
        // column.
        cursorTo(viewX - 1, y);
        assertEquals(viewX - 1, game.viewX);

        // a held key repeats, but never while the host's event thread handles something else
        Host.waitFor(() -> !game.waitingKey);
        int row = game.cursorY;
        // Only a press is sent, so the key stays held until the release below. The wait needs more
        // than one row of movement, which proves at least one repeat happened.
        Host.host().keyPressed('8');
        Host.waitFor(() -> game.cursorY > row + 1 && !game.keyBusy);
        int[] moved = new int[1];
        CountDownLatch busy = new CountDownLatch(1);
        // Occupies the event thread for 600 ms and measures how far the cursor moved meanwhile.
        // The latch holds the test until that measurement is done.
        Display.getDisplay(MainMIDlet.midlet).callSerially(() -> {
            int held = game.cursorY;
            try {
                Thread.sleep(600);
            } catch (InterruptedException e) {}
            moved[0] = game.cursorY - held;
            busy.countDown();
        });
        busy.await();
        Host.host().keyReleased('8');
        assertEquals(0, moved[0]);
    }

    @Test
    public void fiveSelectsAUnitThenMovesItAroundAnObstacleAndFiresAtAnEnemyInRange() throws Exception {
        Host.key('0');
        // Puts terrain kind 22 at (13,7), between unit 0 at (14,7) and the target (12,7), so the
        // move has to go around it.
        game.setTerrain(13, 7, 22);
        cursorTo(14, 7);
        Host.key('5');
        assertTrue(game.cursorMode >= 2);
        assertEquals(0, game.currentUnit);
        cursorTo(12, 7);
        Host.key('5');
        assertEquals(12, game.units[1][0]);
        assertEquals(7, game.units[2][0]);
        assertEquals(1, game.occupancy[12][7]);

        place(2, 17, 7);
        game.units[16][1] = 100;
        cursorTo(15, 7);
        Host.key('5');
        Host.key('#');
        assertTrue(game.cursorMode < 2);
        Host.key('5');
        cursorTo(17, 7);
        Host.key('5');
        assertEquals(15, game.units[1][1]);
        assertEquals(0, game.units[5][1]);
        // After the shot, unit 2's row 12 is expected at 19 - 3 * 6 = 1. Unit 1 stays at x 15 with
        // row 5 at 0.
        assertEquals(19 - 3 * 6, game.units[12][2]);
        assertEquals(1 + 96, game.units[10][2]);
    }

    @Test
    public void zeroEndsTheTurnAndTheEnemyProducesAndGoesForAFlag() throws Exception {
        Host.key('0');
        assertEquals(1, game.turn);
        assertEquals(1, count(2));
        assertEquals(3, count(1));
        assertEquals(1, game.units[20][2]);
        int x = game.units[1][2];
        int y = game.units[2][2];
        Host.key('0');
        // x * 100 + y packs both coordinates into one value. This is unambiguous because
        // coordinates stay below 100 (mapMaxX is 31).
        assertNotEquals(x * 100 + y, game.units[1][2] * 100 + game.units[2][2]);
        assertTrue(game.distance(Math.abs(22 - game.units[1][2]), Math.abs(22 - game.units[2][2]))
                < game.distance(22 - x, y - 22));
    }

    @Test
    public void unitsAroundAFlagTakeItsBaseAndALoneSoldierTakesOverAnAbandonedUnit() throws Exception {
        place(0, 9, 10);
        cursorTo(9, 10);
        Host.key('5');
        cursorTo(9, 9);
        Host.key('5');
        assertEquals(1, game.bases[5][3]);

        place(1, 11, 9);
        // Unit 1 gets side 0 and row 17 set to 0. The move beside it is then expected to hand it
        // to side 1 and clear unit 0.
        game.units[8][1] = 0;
        game.units[17][1] = 0;
        cursorTo(9, 9);
        Host.key('5');
        cursorTo(10, 9);
        Host.key('5');
        assertEquals(1, game.units[8][1]);
        assertEquals(0, game.units[0][0]);
    }

    @Test
    public void starShowsTheMapOverviewZeroZoomsItAndItCloses() throws Exception {
        Host.key('*');
        assertTrue(game.mapMode);
        // In map mode '0' only changes mapToggle; turn stays 0, so it did not end the turn.
        Host.key('0');
        assertFalse(game.mapToggle);
        assertEquals(0, game.turn);
        Host.key('*');
        assertFalse(game.mapMode);
        Host.key('*');
        Host.key('5');
        assertFalse(game.mapMode);
        Host.key('*');
        Host.key('#');
        assertFalse(game.mapMode);
        assertFalse(game.menuOpen);
    }

    @Test
    public void hintsOpenPageAndCloseAndFlagsBlinkWhileTheGameWaits() throws Exception {
        SaveStore.hintsOn = true;
        // With hints on, the first key opens a one-page hint, and it takes two fire presses to
        // close it.
        Host.key('8');
        assertTrue(game.hintVisible);
        assertEquals(1, game.hintPageCount);
        Host.key('5');
        assertTrue(game.hintVisible);
        Host.key('5');
        assertFalse(game.hintVisible);
        cursorTo(16, 8);
        assertFalse(game.hintVisible);
        Host.key('4');
        assertTrue(game.hintVisible);
        assertTrue(game.firstHintShown);
        Host.key('5');
        Host.key('5');
        assertFalse(game.hintVisible);

        SaveStore.hintsOn = false;
        Host.key('2');
        // '2' moves the cursor from (15,8) onto unit 1 at (15,7), which holds 2 in occupancy.
        assertEquals(2, game.occupancy[15][7]);
        assertFalse(game.hintVisible);
        assertFalse(game.hintSeen[0][0]);

        // screenMarks is indexed relative to the view origin.
        assertEquals(2, game.screenMarks[15 - game.viewX][8 - game.viewY]);
        boolean blink = AnimationThread.blinkOn;
        // Passes once the animation thread flips blinkOn.
        Host.waitFor(() -> AnimationThread.blinkOn != blink);
    }
}
