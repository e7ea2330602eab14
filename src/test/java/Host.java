import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts MainMIDlet in MicroEmulator's Headless host, in the test's own JVM, and sends it keys
final class Host {
    interface Condition {
        boolean holds();
    }

    static void waitFor(Condition condition) throws InterruptedException {
        // Polls every 10 ms for up to 3000 tries, about 30 seconds, before failing.
        for (int i = 0; i < 3000 && !condition.holds(); i++) {
            Thread.sleep(10);
        }
        if (!condition.holds()) {
            throw new AssertionError("timed out");
        }
    }

    static void start() throws Exception {
        // A memory record store makes every start begin empty. The system class loader lets tests
        // and midlet share the same static fields.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "MainMIDlet"});
        // Waits until the splash is over and the main menu shows.
        waitFor(() -> MainMIDlet.midlet != null && current() instanceof GameCanvas && !GameCanvas.splashing);
    }

    static Displayable current() {
        return Display.getDisplay(MainMIDlet.midlet).getCurrent();
    }

    static GameCanvas menu() {
        return (GameCanvas) current();
    }

    // the laid out lines of the menu or text page
    static String[] items(GameCanvas menu) throws Exception {
        // Read through reflection; setAccessible lifts the access check.
        Field field = GameCanvas.class.getDeclaredField("menuItems");
        field.setAccessible(true);
        return (String[]) field.get(menu);
    }

    static GameScreen game() {
        return (GameScreen) current();
    }

    // a key as the host sends it: pressed and released on the host's event thread
    static void key(int code) throws InterruptedException {
        Displayable screen = current();
        if (screen instanceof GameScreen) {
            // Only a level has waitingKey, and keys are held back until it clears.
            waitFor(() -> !((GameScreen) screen).waitingKey);
        }
        send(code);
        CountDownLatch handled = new CountDownLatch(1);
        // callSerially runs after the events already queued, so the countdown shows both press and
        // release were handled.
        Display.getDisplay(MainMIDlet.midlet).callSerially(handled::countDown);
        if (!handled.await(30, TimeUnit.SECONDS)) {
            throw new AssertionError("key " + code + " not handled");
        }
    }

    static DisplayAccess host() {
        return MIDletBridge.getMIDletAccess(MainMIDlet.midlet).getDisplayAccess();
    }

    static void send(int code) {
        host().keyPressed(code);
        host().keyReleased(code);
    }

    // moves the main menu's highlight to the item and chooses it
    static void choose(int item) throws InterruptedException {
        while (menu().menuIndex != item) {
            key('8');
        }
        key('5');
    }

    // waits until a level is open and its blinking thread runs
    static GameScreen level() throws InterruptedException {
        waitFor(() -> current() instanceof GameScreen && game().started == 1 && game().overlay != null);
        return game();
    }

    static GameScreen newGame() throws InterruptedException {
        choose(0);
        return level();
    }

    // takes every base and unit from a side and lets the next key check the level's end
    static void strip(GameScreen game, int side) {
        for (int base = 0; base < game.maxBases; base++) {
            if (game.bases[5][base] == side) {
                // 3 - side swaps 1 and 2, so the other side gets the bases.
                game.bases[5][base] = 3 - side;
            }
        }
        for (int unit = 0; unit < game.maxUnits; unit++) {
            if (game.units[8][unit] == side) {
                game.units[0][unit] = 0;
            }
        }
        game.turn = 1;
    }
}
