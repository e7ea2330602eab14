import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

// Starts MainMIDlet in MicroEmulator's Headless host, in the test's own JVM
final class Host {
    static void start() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "MainMIDlet"});
        for (int i = 0; i < 500 && MainMIDlet.midlet == null; i++) {
            Thread.sleep(10);
        }
    }

    static Displayable current() {
        return Display.getDisplay(MainMIDlet.midlet).getCurrent();
    }
}
