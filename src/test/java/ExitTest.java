/*
 * Highlights the main menu's item 5 and fires it, then waits until the host drops the MIDlet's
 * context.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitDestroysTheMidletInTheHost() throws Exception {
        Host.start();
        while (Host.menu().menuIndex != 5) {
            Host.key('8');
        }
        Host.send('5');
        Host.waitFor(() -> MIDletBridge.getMIDletContext(MainMIDlet.midlet) == null);
    }
}
