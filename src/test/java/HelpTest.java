import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

public class HelpTest {
    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    private static String[] items(GameCanvas menu) throws Exception {
        Field field = GameCanvas.class.getDeclaredField("menuItems");
        field.setAccessible(true);
        return (String[]) field.get(menu);
    }

    private static String page(GameCanvas menu) throws Exception {
        StringBuilder text = new StringBuilder();
        for (int line = 0; line < menu.itemCount; line++) {
            text.append(items(menu)[line]);
        }
        return text.toString();
    }

    @Test
    public void helpAndCreditsShowTheirTextAndHashSevenSetsAutoAdvance() throws Exception {
        GameCanvas menu = Host.menu();
        Host.choose(4);
        assertTrue(menu.showingPopup);
        assertTrue(page(menu).contains("(c) 2004 Sample Games"));
        Host.key('5');
        assertFalse(menu.showingPopup);

        Host.choose(3);
        String help = new SaveStore().readTextResource("HELP");
        assertEquals(help.replace("{", "").trim(), page(menu).trim());
        assertTrue(menu.itemCount > menu.visibleRows);
        Host.key('8');
        assertEquals(1, menu.scrollOffset);
        Host.key('#');
        Host.key('7');
        Host.key('5');
        assertFalse(menu.showingPopup);
        assertFalse(GameScreen.autoAdvance);
        Host.newGame();
        assertTrue(GameScreen.autoAdvance);
    }
}
