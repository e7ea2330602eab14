import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class OptionsTest {
    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    private static String[] items(GameCanvas menu) throws Exception {
        Field field = GameCanvas.class.getDeclaredField("menuItems");
        field.setAccessible(true);
        return (String[]) field.get(menu);
    }

    @Test
    public void optionsToggleTheirLabelsAndTheRecordStore() throws Exception {
        GameCanvas menu = Host.menu();
        Host.choose(2);
        String[] names = {"Sound", "Vibro", "Light"};
        for (int item = 0; item < 3; item++) {
            assertEquals(names[item] + " On", items(menu)[item]);
            Host.choose(item);
            assertEquals(names[item] + " Off", items(menu)[item]);
            assertEquals(0, RecordStore.openRecordStore("ZDB", false).getRecord(1)[1 + item]);
        }
        SaveStore.musicOn = true;
        SaveStore.sfxOn = true;
        SaveStore.vibrateOn = true;
        new SaveStore().loadSettings();
        assertFalse(SaveStore.musicOn || SaveStore.sfxOn || SaveStore.vibrateOn);
        Host.choose(3);
        assertEquals(0, menu.menuLevel);
    }
}
