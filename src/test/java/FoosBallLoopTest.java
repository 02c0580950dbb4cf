import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

// the rules of a match: which side a goal counts to, the end at time over, golden goal
public class FoosBallLoopTest {

    FoosBallLoop loop;

    @Before
    public void setUp() {
        loop = new FoosBallLoop();
        loop.rowCountsB = FoosBallLoop.layouts[0];
        loop.reset();
        // The ball is in line with the goal mouth and not moving sideways, so depth alone decides
        // a goal.
        loop.ballPos = 64;
        loop.ballVelocity = 0;
    }

    // one step of the game thread, in a thread of its own as it may wait for the screen's banners
    Thread update() throws Exception {
        // updateGame is private.
        final Method step = FoosBallLoop.class.getDeclaredMethod("updateGame");
        step.setAccessible(true);
        Thread t = new Thread() {
            public void run() {
                try {
                    step.invoke(loop);
                } catch (Exception e) {
                    // A failure here does not fail the test by itself. Only the asserts after join
                    // show its effects.
                    throw new RuntimeException(e);
                }
            }
        };
        loop.lastTime = System.currentTimeMillis();
        t.start();
        return t;
    }

    // lets the step past the banner that it waits for
    void wake(Thread t) throws InterruptedException {
        // Loops until the step is in an untimed wait, so the wake comes after the wait. It never
        // returns if the step shows no banner.
        while (t.getState() != Thread.State.WAITING)
            Thread.sleep(5);
        loop.wake();
    }

    void ballAt(int depth, int speed) {
        loop.ballDepth = depth;
        loop.paddleSpeed = speed;
    }

    @Test
    public void aGoalAtTheTopIsThePlayersAndAtTheBottomTheOpponents() throws Exception {
        // Depth 6 moving by -5 crosses the top goal line in this step.
        ballAt(6, -5);
        Thread t = update();
        wake(t);
        t.join();
        assertTrue(loop.goalScored);
        assertEquals(1, loop.playerGoals);
        assertEquals(0, loop.aiGoals);
        assertEquals(80, loop.ballDepth);    // served again from the centre

        ballAt(152, 5);
        t = update();
        wake(t);
        t.join();
        assertEquals(1, loop.aiGoals);

        loop.ballPos = 30;                   // beside the goal mouth the ball bounces back
        ballAt(152, 5);
        // A bounce shows no banner, so no wake is needed.
        update().join();
        assertEquals(1, loop.aiGoals);
        assertEquals(-5, loop.paddleSpeed);
    }

    @Test
    public void timeOverWithALeadEndsTheMatchAndAddsThePlayersGoalsToTheScore() throws Exception {
        ballAt(80, 5);
        loop.playerGoals = 2;
        loop.elapsed = 90000;
        Thread t = update();
        wake(t);                             // TIME OVER
        t.join();
        assertTrue(MatchScreen.matchEnded);
        assertEquals(2, loop.score);
    }

    @Test
    public void aTieAtTimeOverGoesToGoldenGoalAndTheNextGoalEndsIt() throws Exception {
        ballAt(80, 5);
        loop.elapsed = 90000;
        Thread t = update();
        wake(t);                             // TIME OVER
        // Until goldenGoal is set, the step may still be in its first wait, and a wake sent now
        // would be spent on it.
        while (!loop.goldenGoal)
            Thread.sleep(5);
        wake(t);                             // GOLDEN GOAL
        t.join();
        assertFalse(MatchScreen.matchEnded);
        assertTrue(loop.goldenGoalPlaying);

        ballAt(152, 5);
        t = update();
        wake(t);                             // GOAL
        t.join();
        assertTrue(MatchScreen.matchEnded);
        // The golden goal went to the AI and the player scored none.
        assertEquals(0, loop.score);
    }
}
