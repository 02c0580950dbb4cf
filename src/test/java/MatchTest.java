/*
 * Plays matches through the real MIDlet: choosing the team, the layout and the opponent, the game
 * thread moving rods and scoring, the tournament's rounds, saving a top-five score and the pause
 * menu. The tests run in name order and share one MIDlet, its screen and its FoosBallLoop, so each
 * starts where the one before stopped, and those that end inside a tournament or match call
 * midlet.resetState. MatchScreen's private ints are read through field, while match state is
 * written straight into the loop's fields with MatchScreen.paused set around the change.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

// set up a match, play it, the tournament's rounds, saving a score, pause
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchTest extends MidletHarness {

    static FoosBallLoop loop;

    @BeforeClass
    public static void setUp() throws Exception {
        start();
        toMenu();
        // The screen's own FoosBallLoop, the one the game thread runs, so writing its fields
        // changes the match being played.
        loop = screen.resources;
    }

    @Test
    public void a_franceInATournamentMeetsTheOtherFourQuarterFinalistsEachOnce() throws Exception {
        choose(0);
        press(Canvas.DOWN);
        press(Canvas.FIRE);                  // Tournament
        for (int i = 0; i < 7; i++)
            press(Canvas.DOWN);              // France, qf_team[3]
        loop.random = new java.util.Random(1); // draws none of the first three teams
        // From team 0, seven DOWNs move to team 7, France; the seeded Random makes the draw the
        // same on every run.
        press(Canvas.FIRE);
        assertEquals(22, screen.state);
        Field f = MatchScreen.class.getDeclaredField("remainingTeams");
        f.setAccessible(true);
        Set<Integer> met = new HashSet<Integer>();
        met.add(field("opponentTeam"));
        for (int team : (int[]) f.get(screen))
            met.add(team);
        assertEquals(new HashSet<Integer>(Arrays.asList(6, 0, 1, 8, 12)), met);
        // The next test expects choose(0) to reach state 21 again, not to land inside this
        // tournament.
        midlet.resetState();
    }

    @Test
    public void a_setUpTakesTheTeamTheLayoutAndAQuarterFinalOpponent() throws Exception {
        choose(0);
        assertEquals(21, screen.state);
        press(Canvas.DOWN);
        press(Canvas.FIRE);                  // Tournament
        assertEquals(3, screen.state);
        for (int i = 0; i < 30; i++)
            press(Canvas.DOWN);
        assertEquals(25, field("counter"));
        // Thirty DOWNs leave counter at 25, so the team list stops there rather than wrapping,
        // scrolled to 19.
        assertEquals(19, field("scrollOffset"));
        paint();
        press(Canvas.FIRE);
        assertEquals(22, screen.state);
        assertEquals(25, field("playerTeam"));
        int opponent = field("opponentTeam");
        assertTrue(opponent == 6 || opponent == 0 || opponent == 1 || opponent == 7 || opponent == 8 || opponent == 12);
        assertNotEquals(field("playerLevel"), field("opponentLevel"));
        paint();
        press(Canvas.FIRE);
        assertEquals(23, screen.state);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        assertEquals(11, screen.state);
        // DOWN then FIRE in the layout chooser picks layout 1, and the loop now uses that same
        // array as rowCountsB.
        assertSame(FoosBallLoop.layouts[1], loop.rowCountsB);
    }

    @Test
    public void b_playMovesTheRodsScoresAndEndsAtTimeOver() throws Exception {
        int left = screen.getKeyCode(Canvas.LEFT);
        DisplayAccess keys = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // Only pressed, so the rod keeps moving until playerRod reaches -16 and the key is
        // released.
        keys.keyPressed(left);               // held
        waitUntil(() -> loop.playerRod == -16, 2000);
        keys.keyReleased(left);
        final Set<Integer> aiRods = new HashSet<Integer>();
        // add is true only for a value not yet seen, so this passes once the AI rod has been at
        // three different positions with no key held.
        waitUntil(() -> aiRods.add(loop.aiRod) && aiRods.size() > 2, 3000);

        MatchScreen.paused = true;           // the ball into the AI's goal, at the top
        // The 200 ms sleep lets the game thread reach the pause before the ball fields are
        // written; position 64 at depth 6 moving -5 is the setup that FoosBallLoopTest scores as a
        // player goal.
        Thread.sleep(200);
        loop.ballPos = 64;
        loop.ballVelocity = 0;
        loop.ballDepth = 6;
        loop.paddleSpeed = -5;
        MatchScreen.paused = false;
        waitUntil(() -> loop.playerGoals == 1, 2000);
        assertEquals(0, loop.aiGoals);
        waitUntil(() -> loop.ballDepth > 40, 10000); // served again after the GOAL banner

        loop.elapsed = 89990;
        waitFor(109, 10000);
        // 89990 is 10 ms short of the 90000 that ends a match in FoosBallLoopTest; with the lead
        // at 1 to 0, time over ends the match and score becomes the player's one goal.
        assertEquals(1, loop.score);
        paint();
    }

    @Test
    public void c_winningARoundMeetsANewOpponentUntilTheFinalALossEndsIt() throws Exception {
        Set<Integer> opponents = new HashSet<Integer>();
        opponents.add(field("opponentTeam"));
        for (int round = 1; round <= 4; round++) {
            // prepareGame and state 109 recreate the end of a won match each round; FIRE must then
            // reach state 22 with round raised by one and an opponent not met before.
            screen.prepareGame();            // as on the way into the match
            screen.state = 109;
            press(Canvas.FIRE);
            assertEquals(22, screen.state);
            assertEquals(round, MatchScreen.round);
            assertTrue(opponents.add(field("opponentTeam")));
            paint();
        }
        screen.prepareGame();
        screen.state = 109;
        press(Canvas.FIRE);                  // the final won
        assertEquals(9, screen.state);
        // The fifth win leads to state 9 with a final score of 100 + 5 * 5 * 200 = 5100.
        assertEquals(100 + 5 * 5 * 200, MatchScreen.finalScore);

        MatchScreen.round = 2;
        loop.aiGoals = 2;
        screen.state = 109;
        press(Canvas.FIRE);                  // a loss
        assertEquals(9, screen.state);
        // A loss in round 2 with the AI on two goals gives 100 + 2 * 2 * 200 = 900.
        assertEquals(100 + 2 * 2 * 200, MatchScreen.finalScore);
    }

    @Test
    public void d_aScoreThatBeatsOneEntersTheTopFiveAndIsSaved() throws Exception {
        int[] scores = {500, 400, 300, 200, 100};
        // With the top five at 500 down to 100, a score of 350 enters third and pushes 100 out.
        System.arraycopy(scores, 0, FoosBall_S1.playerScores, 0, 5);
        ScoreSubmitForm form = openScoreForm(350, Canvas.KEY_POUND);
        final Display display = Display.getDisplay(midlet);
        form.nameField.setString("");
        form.commandAction(form.okCommand, form);
        Thread.sleep(100);
        assertSame(form, display.getCurrent());
        // An empty name keeps the form on screen and leaves the scores as they were, third still
        // 300.
        assertEquals(300, FoosBall_S1.playerScores[2]);

        form.nameField.setString("Ann");
        form.commandAction(form.okCommand, form);
        waitUntil(() -> display.getCurrent() == screen, 2000);
        assertEquals(BaseScreen.STATE_MENU, screen.state);
        // The saved string is pinned exactly: Ann with 350 third and 100 no longer present.
        assertEquals("A@500/B*400~Ann^350(C)300!D#200%Ann&$+", ScoreSubmitForm.scoreData);

        FoosBall_S1.playerNames[2] = "?";
        ScoreSubmitForm.loadScores();
        FoosBall_S1.loadSettings(ScoreSubmitForm.scoreData);
        // The overwritten name comes back only if the new entry reached the record store and reads
        // back in.
        assertEquals("Ann", FoosBall_S1.playerNames[2]);
        assertEquals(350, FoosBall_S1.playerScores[2]);
    }

    @Test
    public void d_singleMatchAfterATournamentStartsAtRoundZeroAndItsLossIsScored() throws Exception {
        startMatch(0);
        // This test sorts after d_aScore; after test c's tournament a single match must still
        // start at round 0 with a score of 0.
        assertEquals(11, screen.state);
        assertEquals(0, MatchScreen.round);
        assertEquals(0, loop.score);
        MatchScreen.paused = true;
        Thread.sleep(200);
        loop.aiGoals = 1;                    // the AI leads at time over
        loop.playerGoals = 0;
        loop.elapsed = 89990;
        MatchScreen.paused = false;
        waitFor(109, 10000);
        press(Canvas.FIRE);
        assertEquals(9, screen.state);
        // A single match lost 0 to 1 at time over ends with a final score of 0.
        assertEquals(0, MatchScreen.finalScore);
        midlet.resetState();
    }

    @Test
    public void e_pauseMenuItemsDoWhatTheySay() throws Exception {
        startMatch(0);
        assertEquals(11, screen.state);
        // # pauses and a second # resumes; * opens the pause menu, state 12.
        key(Canvas.KEY_POUND);
        assertTrue(MatchScreen.paused);
        key(Canvas.KEY_POUND);
        assertTrue(!MatchScreen.paused);
        key(Canvas.KEY_STAR);
        assertEquals(12, screen.state);
        // The presses here rely on the pause menu keeping its cursor where the last choice left
        // it: DOWN to Continue at 1, UP back to Save Game And Exit at 0, FIRE on 0 again, two
        // DOWNs to Main Menu at 2, one more to Exit at 3.
        press(Canvas.DOWN);
        press(Canvas.FIRE);                  // Continue
        assertEquals(11, screen.state);
        assertTrue(!MatchScreen.paused);
        paint();
        key(Canvas.KEY_STAR);
        press(Canvas.UP);
        press(Canvas.FIRE);                  // Save Game And Exit, in a single match
        assertEquals(BaseScreen.STATE_MENU, screen.state);
        assertTrue(MatchScreen.matchEnded);

        startMatch(1);
        key(Canvas.KEY_STAR);
        press(Canvas.FIRE);                  // Save Game And Exit, in a tournament
        // The same item returns to the main menu after a single match but goes to state 9 after a
        // tournament match.
        assertEquals(9, screen.state);
        midlet.resetState();

        startMatch(1);
        key(Canvas.KEY_STAR);
        press(Canvas.DOWN);
        press(Canvas.DOWN);
        press(Canvas.FIRE);                  // Main Menu
        assertEquals(BaseScreen.STATE_MENU, screen.state);
        startMatch(0);
        key(Canvas.KEY_STAR);
        press(Canvas.DOWN);
        press(Canvas.FIRE);                  // Exit
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
