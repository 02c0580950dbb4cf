/*
 * Runs the MIDlet's online score paths against a separate HTTP server process started from
 * stubs/ScoresServer.java, to which the JVM's http.proxyHost and http.proxyPort send the MIDlet's
 * connections. Tests a and b submit a score and then read it back on the Global Scorecard; test c
 * swaps the server for a socket that accepts and never answers, and checks that submitting and
 * fetching still free the key handling within two seconds. The last test calls parseScores on its
 * own.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.StringItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// online score submission and the Global Scorecard against the scores server's stand-in, reached through the proxy settings as the README starts it
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineScoresTest extends MidletHarness {

    static Process server;

    @BeforeClass
    public static void setUp() throws Exception {
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        // Port 0 picks a free port; it is closed so the child process can bind it.
        free.close();
        // Runs the source file with this JVM's own launcher, its output and errors into
        // target/stub.log.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScoresServer.java", "" + port)
                .redirectOutput(new File("target/stub.log")).redirectErrorStream(true).start();
        // Tries to connect every 100 ms and rethrows after about 300 failed tries, some 30 s.
        for (int i = 0; ; i++) {
            try {
                new Socket("127.0.0.1", port).close();
                break;
            } catch (java.io.IOException notYet) {
                if (i > 300)
                    throw notYet;
                Thread.sleep(100);
            }
        }
        // Set before start; test c changes the port later and relies on it being read again for
        // each connection.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "" + port);
        start();
        toMenu();
    }

    @AfterClass
    public static void tearDown() {
        server.destroy();
    }

    // the score submission screen after a game, Yes(*), the form filled in, OK
    static ScoreSubmitForm submitOnline(int score) throws Exception {
        ScoreSubmitForm form = openScoreForm(score, Canvas.KEY_STAR);
        form.nameField.setString("Ann Lee");
        form.emailField.setString("ann@example.org");
        form.countryField.setString("UK");
        ok(form);
        return form;
    }

    // OK on the form, on the event thread as the phone gives it
    static void ok(final ScoreSubmitForm form) throws InterruptedException {
        // The form's handling then runs in turn with keys and paints, and whatever it throws fails
        // the test.
        onEventThread(Display.getDisplay(midlet), () -> form.commandAction(form.okCommand, form));
    }

    // Global Scorecard, Continue(*): how long the key held the phone
    static long scorecard() throws Exception {
        choose(3);
        assertEquals(104, screen.state);
        long pressed = System.currentTimeMillis();
        key(Canvas.KEY_STAR);
        // The elapsed time is what test c bounds: with a server that never answers, the key must
        // still be handled in under two seconds.
        assertEquals(111, screen.state);
        return System.currentTimeMillis() - pressed;
    }

    // what the Global Scorecard fetched
    static String[][] scores() throws Exception {
        // BaseScreen keeps the fetched rows private; the field is null while nothing has been
        // fetched.
        Field scores = BaseScreen.class.getDeclaredField("scores");
        scores.setAccessible(true);
        return (String[][]) scores.get(screen);
    }

    @Test
    public void a_aSubmittedScoreReachesTheServerAndTheGameReturnsToItsMenu() throws Exception {
        submitOnline(700);
        waitUntil(() -> Display.getDisplay(midlet).getCurrent() == screen, 5000);
        assertEquals(BaseScreen.STATE_MENU, screen.state);
    }

    @Test
    public void b_theGlobalScorecardListsTheSubmittedScoresAndScrollsItsTenRows() throws Exception {
        choose(3);
        // # on the scorecard's question goes back to the menu without fetching.
        key(Canvas.KEY_POUND);
        assertEquals(BaseScreen.STATE_MENU, screen.state);

        scorecard();
        waitUntil(() -> scores() != null, 5000);
        String[][] rows = scores();
        // The name typed as Ann Lee comes back as Ann_Lee, and only this one row is filled.
        assertArrayEquals(new String[] {"Ann_Lee", "700"}, rows[0]);
        assertNull(rows[1][0]);
        for (int i = 0; i < 7; i++) {
            press(Canvas.DOWN);
            paint();
        }
        // Seven DOWNs stop selection at 5, the last scroll position of the ten rows.
        assertEquals(5, screen.selection);
        press(Canvas.FIRE);
        assertEquals(BaseScreen.STATE_MENU, screen.state);
    }

    @Test
    public void c_aServerThatDoesNotAnswerHoldsNoKeyTheFailedScoreIsSavedOnceAndTheScorecardKeepsItsMessage() throws Exception {
        server.destroy();
        // Waiting for the process to exit means nothing answers on the old port any more.
        server.waitFor();
        System.arraycopy(new int[] {500, 400, 200, 100, 0}, 0, FoosBall_S1.playerScores, 0, 5);
        ServerSocket silent = new ServerSocket(0); // takes the request and never answers
        System.setProperty("http.proxyPort", "" + silent.getLocalPort());
        long pressed = System.currentTimeMillis();
        final ScoreSubmitForm form = submitOnline(300);
        long held = System.currentTimeMillis() - pressed;
        silent.close();
        // Submitting must return within two seconds, and the failed online score is still entered
        // into the local top five, third.
        assertTrue(held < 2000);
        waitUntil(() -> FoosBall_S1.playerScores[2] == 300, 5000);
        assertSame(form, Display.getDisplay(midlet).getCurrent());
        // The form's last item is the failure message.
        final Object failed = form.get(form.size() - 1);
        assertEquals("Connection Failed\n", ((StringItem) failed).getText());
        ok(form);                            // again, the server still away
        // The form is being emptied and refilled off this thread, so a get can meet an index that
        // has just gone.
        waitUntil(() -> {
            try {
                return form.size() == 1 && form.get(0) != failed;
            } catch (IndexOutOfBoundsException emptying) {
                return false;
            }
        }, 5000);
        assertEquals("Connection Failed\n", ((StringItem) form.get(0)).getText());
        // A second failed OK leaves one new message and saves 300 no second time: the top five is
        // unchanged.
        assertArrayEquals(new int[] {500, 400, 300, 200, 100}, FoosBall_S1.playerScores);
        form.commandAction(form.cancelCommand, form);

        silent = new ServerSocket(0);
        System.setProperty("http.proxyPort", "" + silent.getLocalPort());
        held = scorecard();
        String[][] shown = scores();
        silent.close();
        assertTrue(held < 2000);
        // Within the same two seconds the scorecard shows its wait message, and the rows fetched
        // in test b are not kept.
        assertNull(shown);                   // the wait message, not the scores fetched before
        paint();
        press(Canvas.FIRE);
        assertEquals(BaseScreen.STATE_MENU, screen.state);
    }

    @Test
    public void theReplyGivesTenRowsHighestFirstEmptyRowsNull() {
        StringBuffer reply = new StringBuffer();
        // Twelve lines from P12 at 1200 down to P1 at 100; only the first ten, P12 to P3, are
        // kept.
        for (int i = 12; i > 0; i--)
            reply.append("P").append(i).append('\t').append(i * 100).append('\n');
        String[][] rows = ScoreService.parseScores(reply.toString());
        assertEquals(10, rows.length);
        assertArrayEquals(new String[] {"P12", "1200"}, rows[0]);
        assertArrayEquals(new String[] {"P3", "300"}, rows[9]);

        // A last line without a newline is still read, and the rows after the second stay null.
        rows = ScoreService.parseScores("Ann_Lee\t700\nBo\t50");
        assertEquals(10, rows.length);
        assertArrayEquals(new String[] {"Bo", "50"}, rows[1]);
        assertNull(rows[2][1]);

        // An empty reply still gives ten rows, all null.
        rows = ScoreService.parseScores("");
        assertEquals(10, rows.length);
        assertNull(rows[0][0]);
    }
}
