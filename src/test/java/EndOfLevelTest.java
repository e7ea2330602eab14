/*
 * Drives both level endings with Host.strip. Losing every base and unit leaves level 1 with no
 * press-fire prompt. Stripping the enemy instead sets level 2 and the prompt, and a fire on the
 * menu afterwards opens a level reporting 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndOfLevelTest {
    @Test
    public void losingEverythingLosesAndTakingEverythingWinsAndFireStartsLevelTwo() throws Exception {
        Host.start();
        GameScreen game = Host.newGame();
        Host.strip(game, 1);
        // Any key lets the game check the ending that strip arranged.
        Host.key('6');
        assertTrue(game.gameOver);
        assertFalse(GameCanvas.showPressFire);
        assertEquals(1, game.level);
        Host.key('5');
        Host.waitFor(() -> Host.current() instanceof GameCanvas);

        game = Host.newGame();
        Host.strip(game, 2);
        Host.key('6');
        assertTrue(game.gameOver);
        assertTrue(GameCanvas.showPressFire);
        assertEquals(2, game.level);
        Host.key('5');
        Host.waitFor(() -> Host.current() instanceof GameCanvas);
        Host.key('5');
        assertEquals(2, Host.level().level);
    }
}
