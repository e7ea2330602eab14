/*
 * Opens the in-game menu with '#' three times. Fire on the first item resumes. Fire one item down
 * switches hints off and stores 0 at byte 5 of record 1 in ZDB. Fire two items down quits after
 * bytes 8 and 9 are set to 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class InGameMenuTest {
    private static byte stored(int index) throws Exception {
        return RecordStore.openRecordStore("ZDB", false).getRecord(1)[index];
    }

    @Test
    public void menuResumesTogglesHintsAndExitSavesAndQuits() throws Exception {
        Host.start();
        GameScreen game = Host.newGame();
        Host.key('#');
        assertTrue(game.menuOpen);
        Host.key('5');
        assertFalse(game.menuOpen);

        Host.key('#');
        Host.key('8');
        Host.key('5');
        assertFalse(SaveStore.hintsOn);
        assertEquals(0, stored(5));
        Host.key('#');
        assertFalse(game.menuOpen);

        Host.key('#');
        Host.key('8');
        Host.key('8');
        // Sent without Host.key's wait on the event thread; the test waits for the MIDlet context
        // to go instead.
        Host.send('5');
        Host.waitFor(() -> MIDletBridge.getMIDletContext(MainMIDlet.midlet) == null);
        assertEquals(1, stored(8));
        assertEquals(1, stored(9));
    }
}
