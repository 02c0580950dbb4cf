import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// runs the real MIDlet in MicroEmulator's Headless, in this JVM (one per test class), and presses its keys
public abstract class MidletHarness {

    static FoosBall_S1 midlet;
    static BaseScreen screen;
    static int menuItem;

    static void start() throws Exception {
        if (midlet == null) {
            Headless.main(new String[] {"--appclassloader", "system", "FoosBall_S1"});
            midlet = (FoosBall_S1) MIDletBridge.getCurrentMIDlet();
            screen = midlet.screen;
        }
    }

    // a game action (Canvas.UP, FIRE, ...) pressed and released as the phone's key for it
    static void press(int action) {
        key(screen.getKeyCode(action));
    }

    static void key(int code) {
        screen.keyPressed(code);
        screen.keyReleased(code);
    }

    // waits for the paints of the 80 ms timer to bring the screen into the state
    static void waitFor(int state, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (screen.state != state && System.currentTimeMillis() < end)
            Thread.sleep(20);
        if (screen.state != state)
            throw new AssertionError("state " + screen.state + ", not " + state);
    }

    // from the splash to the main menu
    static void toMenu() throws InterruptedException {
        waitFor(7, 5000);
        press(Canvas.FIRE);
        waitFor(BaseScreen.STATE_MENU, 1000);
    }

    // the main menu's item, counted from its first, reached with DOWN from the last one chosen
    static void choose(int item) {
        for (int i = (item - menuItem + 6) % 6; i > 0; i--)
            press(Canvas.DOWN);
        menuItem = item;
        press(Canvas.FIRE);
    }

    // one paint of the screen, in this thread so that what it throws fails the test
    static void paint() {
        screen.paint(Image.createImage(128, 128).getGraphics());
    }
}
