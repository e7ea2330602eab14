import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

// Starts MainMIDlet in MicroEmulator's Headless host, in the test's own JVM, and sends it keys
final class Host {
    interface Condition {
        boolean holds();
    }

    static void waitFor(Condition condition) throws InterruptedException {
        for (int i = 0; i < 3000 && !condition.holds(); i++) {
            Thread.sleep(10);
        }
        if (!condition.holds()) {
            throw new AssertionError("timed out");
        }
    }

    static void start() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "MainMIDlet"});
        waitFor(() -> MainMIDlet.midlet != null && current() instanceof GameCanvas && !GameCanvas.splashing);
    }

    static Displayable current() {
        return Display.getDisplay(MainMIDlet.midlet).getCurrent();
    }

    static GameCanvas menu() {
        return (GameCanvas) current();
    }

    static GameScreen game() {
        return (GameScreen) current();
    }

    // a key as the host sends it: pressed, then released
    static void key(int code) throws InterruptedException {
        Displayable screen = current();
        if (screen instanceof GameScreen) {
            GameScreen game = (GameScreen) screen;
            waitFor(() -> !game.waitingKey);
            game.keyPressed(code);
            game.keyReleased(code);
        } else {
            ((GameCanvas) screen).keyPressed(code);
        }
    }

    // moves the main menu's highlight to the item and chooses it
    static void choose(int item) throws InterruptedException {
        while (menu().menuIndex != item) {
            key('8');
        }
        key('5');
    }

    static GameScreen newGame() throws InterruptedException {
        choose(0);
        waitFor(() -> current() instanceof GameScreen && game().started == 1);
        return game();
    }
}
