/*
 * Opens Credits and Help from the main menu and checks the text laid out in the menu's item array.
 * It then scrolls the long help page and checks that '#' then '7' on it sets
 * GameScreen.autoAdvance, but only once a new level opens.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest {
    private static String page(GameCanvas menu) throws Exception {
        StringBuilder text = new StringBuilder();
        for (int line = 0; line < menu.itemCount; line++) {
            text.append(Host.items(menu)[line]);
        }
        return text.toString();
    }

    @Test
    public void helpAndCreditsShowTheirTextAndHashSevenSetsAutoAdvance() throws Exception {
        Host.start();
        GameCanvas menu = Host.menu();
        Host.choose(4);
        assertTrue(menu.showingPopup);
        assertTrue(page(menu).contains("(c) 2004 Sample Games"));
        Host.key('5');
        assertFalse(menu.showingPopup);

        Host.choose(3);
        String help = new SaveStore().readTextResource("HELP");
        // The page must equal the HELP resource with every '{' removed, compared after trimming
        // both ends.
        assertEquals(help.replace("{", "").trim(), page(menu).trim());
        assertTrue(menu.itemCount > menu.visibleRows);
        Host.key('8');
        // The help has more lines than visible rows, so '8' scrolls by one line instead of
        // stopping.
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
