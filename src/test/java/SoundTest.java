/*
 * Tracks GameScreen.player. A new level plays music, a loss starts playback again after stopMusic,
 * and the menu clears it. With sound switched off in Options, neither a level nor a loss sets it.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SoundTest {
    @Test
    public void musicAndEffectsPlayOnlyWhileSoundIsOn() throws Exception {
        Host.start();
        GameScreen game = Host.newGame();
        assertNotNull(GameScreen.player);
        GameScreen.stopMusic();
        Host.strip(game, 1);
        Host.key('6');
        assertNotNull(GameScreen.player);
        Host.key('5');
        Host.waitFor(() -> Host.current() instanceof GameCanvas);
        assertNull(GameScreen.player);

        Host.choose(2);
        Host.choose(0);
        Host.choose(3);
        game = Host.newGame();
        assertNull(GameScreen.player);
        Host.strip(game, 1);
        Host.key('6');
        assertNull(GameScreen.player);
    }
}
