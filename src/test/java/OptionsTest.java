/*
 * Toggles Sound, Vibro and Light in the Options submenu. Each label must turn from On to Off, and
 * byte 1 + item of record 1 in ZDB must become 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void optionsToggleTheirLabelsAndTheRecordStore() throws Exception {
        Host.start();
        GameCanvas menu = Host.menu();
        Host.choose(2);
        String[] names = {"Sound", "Vibro", "Light"};
        for (int item = 0; item < 3; item++) {
            assertEquals(names[item] + " On", Host.items(menu)[item]);
            Host.choose(item);
            assertEquals(names[item] + " Off", Host.items(menu)[item]);
            assertEquals(0, RecordStore.openRecordStore("ZDB", false).getRecord(1)[1 + item]);
        }
        SaveStore.soundOn = true;
        SaveStore.vibroOn = true;
        SaveStore.lightOn = true;
        // The flags are set true first, so reading them false shows loadSettings took them from
        // the store.
        new SaveStore().loadSettings();
        assertFalse(SaveStore.soundOn || SaveStore.vibroOn || SaveStore.lightOn);
        Host.choose(3);
        assertEquals(0, menu.menuLevel);
    }
}
