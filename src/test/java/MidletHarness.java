import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// runs the real MIDlet in MicroEmulator's Headless, in this JVM (one per test class), and presses its keys
public abstract class MidletHarness {

    /**
     * The first start() launches the MIDlet once per JVM. Later tests find it in whatever state
     * the last one left.
     */
    static FoosBall_S1 midlet;
    static BaseScreen screen;
    static int menuItem;

    static void start() throws Exception {
        if (midlet == null) {
            // The system class loader gives the MIDlet the tests' own classes, so the static
            // fields the tests read and set are the game's.
            Headless.main(new String[] {"--appclassloader", "system", "FoosBall_S1"});
            midlet = (FoosBall_S1) MIDletBridge.getCurrentMIDlet();
            screen = midlet.screen;
        }
    }

    // a game action (Canvas.UP, FIRE, ...) pressed and released as the phone's key for it
    static void press(int action) throws InterruptedException {
        key(screen.getKeyCode(action));
    }

    // a key pressed and released on the phone: the emulator's event thread takes both, in turn with the paints
    static void key(int code) throws InterruptedException {
        DisplayAccess keys = MIDletBridge.getMIDletAccess().getDisplayAccess();
        keys.keyPressed(code);
        keys.keyReleased(code);
        // Waits for the key to be handled, so the next line sees its effects.
        settle(keys.getDisplay());
    }

    // waits until the event thread has handled all that came before
    static void settle(Display display) throws InterruptedException {
        // callSerially runs after the events already queued, so once this empty job has run, they
        // are done.
        onEventThread(display, new Runnable() {
            public void run() {
            }
        });
    }

    // runs the job on the emulator's event thread, in turn with keys and paints; what it throws fails the test
    static void onEventThread(Display display, final Runnable job) throws InterruptedException {
        final Throwable[] thrown = new Throwable[1];
        final CountDownLatch done = new CountDownLatch(1);
        display.callSerially(new Runnable() {
            public void run() {
                try {
                    job.run();
                } catch (Throwable t) {
                    thrown[0] = t;
                }
                // Counted down even after a throw, so the wait does not run to its timeout.
                done.countDown();
            }
        });
        // After 5 seconds the test goes on even if the job has not run.
        done.await(5, TimeUnit.SECONDS);
        if (thrown[0] != null)
            throw new AssertionError(thrown[0]);
    }

    // waits for the paints of the 80 ms timer to bring the screen into the state
    static void waitFor(int state, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (screen.state != state && System.currentTimeMillis() < end)
            Thread.sleep(20);
        // Checked again, so a state reached at the deadline still passes.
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
    static void choose(int item) throws InterruptedException {
        // The menu has six items, and adding 6 keeps the count non-negative: from 4 to 1 is (1 - 4
        // + 6) % 6 = 3 DOWNs.
        for (int i = (item - menuItem + 6) % 6; i > 0; i--)
            press(Canvas.DOWN);
        // This holds only while nothing else moves the menu cursor.
        menuItem = item;
        press(Canvas.FIRE);
    }

    // from the main menu into a match: mode 0 Single Match, 1 Tournament; the first team and layout
    static void startMatch(int mode) throws InterruptedException {
        choose(0);
        if (mode == 1)
            press(Canvas.DOWN);
        // Goes through mode, team, opponent and layout with their first choices.
        for (int i = 0; i < 4; i++)
            press(Canvas.FIRE);
    }

    // the score submission screen after a game with this score, and the form that its key opens: # No, * Yes
    static ScoreSubmitForm openScoreForm(int score, int key) throws Exception {
        MatchScreen.finalScore = score;
        // Set from the test thread, finalScore first, so the screen reads it.
        screen.state = 9;
        key(key);
        final Display display = Display.getDisplay(midlet);
        waitUntil(() -> display.getCurrent() instanceof ScoreSubmitForm, 2000);
        return (ScoreSubmitForm) display.getCurrent();
    }

    // an int field that MatchScreen keeps private
    static int field(String name) throws Exception {
        Field f = MatchScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(screen);
    }

    static void waitUntil(java.util.concurrent.Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            // The condition runs at least once, and a true result before the deadline passes.
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    // one paint of the screen, on the event thread, failing the test if it throws
    static void paint() throws InterruptedException {
        onEventThread(Display.getDisplay(midlet), new Runnable() {
            public void run() {
                // An off-screen 128 × 128 image, so a paint runs without the display.
                screen.paint(Image.createImage(128, 128).getGraphics());
            }
        });
    }
}
