/*
 * Runs a foosball match on its own thread: run() applies the player's held key every pass through
 * moveRod() and, once more than 80 ms have passed, advances the simulation in updateGame(). The
 * ball moves sideways by ballVelocity within 9..118 and along the table depth by paddleSpeed
 * within 4..153. Reaching a depth end inside the goal mouth scores, and rods tested at depths 9,
 * 29 and so on up to 149 deflect the ball. Other threads learn of match events through the
 * goalScored, timeOver and goldenGoal flags, while this thread blocks in wait() until wake() is
 * called on the same instance. reset() must run before run(), since it allocates hitPosition,
 * picks rowCounts and serves the first ball.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;

public final class FoosBallLoop
        implements Runnable {

    /**
     * Time of the last simulation step; updateGame() adds the time since it to elapsed, so it must
     * be refreshed after every pass that did a step check.
     */
    public long lastTime;
    /**
     * Two possible figure layouts for the AI rods; updateGame() reads index 2 for the rod at depth
     * 29, index 1 for depth 69 and index 0 for depth 109.
     */
    public final static int layouts[][] = {{4, 3, 2, 1}, {3, 4, 2, 1}};
    /**
     * References one row of layouts directly, chosen by reset(), so writing into it would also
     * change layouts.
     */
    public int rowCounts[];
    /**
     * Figure counts of the player's rods at depths 49, 89 and 129, as indexes 0..2; they must be
     * set before play reaches those rods, since updateGame() divides by each count plus one.
     */
    public int rowCountsB[];
    /**
     * Sideways offset shared by every AI rod, stepped toward the ball on each simulation step.
     */
    public int aiRod;
    /**
     * Sideways step of the ball per simulation step; its sign flips at the side walls, and a hit
     * sets it to the ball's offset from the striking figure.
     */
    public int ballVelocity;
    /**
     * Unpaused match time in milliseconds; reaching 90000 starts the time-over handling.
     */
    public long elapsed;
    public int aiGoals;
    public int playerGoals;
    public boolean goalScored;
    public int[] hitPosition;   // [0]: figure on the rod, [1]: rod that hit the ball
    public int hitTimer;
    /**
     * Ball position between the end lines, kept in 4..153; reaching the low end inside the goal
     * mouth counts for the player.
     */
    public int ballDepth;
    /**
     * Sideways ball position, kept in 9..118, with 64 at the centre of the goal mouth.
     */
    public int ballPos;
    public boolean timeOverShown;
    /**
     * Raised when the clock runs out; the loop thread then waits in wait() until wake() is called.
     */
    public boolean timeOver;
    /**
     * Raised when time runs out with equal goals; the thread waits for wake() before serving the
     * deciding ball.
     */
    public boolean goldenGoal;
    public boolean hitFlag;
    /**
     * True once the deciding ball is in play; a goal then falls through to the time check, which
     * ends the match, instead of serving again.
     */
    public boolean goldenGoalPlaying;
    /**
     * Player goals added at the end of each decided match.
     */
    public int score;
    /**
     * Sideways offset of the player's rods, changed in steps of 4 by moveRod().
     */
    public int playerRod;
    /**
     * Key code currently held, compared with Canvas.LEFT and Canvas.RIGHT; 0 means no key.
     */
    private int pendingAction;
    /**
     * The ball's step along the depth axis: +5 after an AI hit, -5 after a player hit, negated
     * when the ball meets an end line outside the goal mouth.
     */
    public int paddleSpeed;
    public Random random;

    public FoosBallLoop() {
        random = new Random();
    }

    /**
     * Loops until MatchScreen.matchEnded is set: the rod moves about every 50 ms, but a simulation
     * step runs only once more than 80 ms have passed since lastTime, so roughly on every second
     * pass.
     */
    public final void run() {
        lastTime = System.currentTimeMillis();
        while (!MatchScreen.matchEnded) {
            try {
                moveRod();
                Thread.sleep(50L);
            } catch (InterruptedException interruptedexception) {
                interruptedexception.printStackTrace();
            }
            if (System.currentTimeMillis() - lastTime > 80L) {
                if (!MatchScreen.paused) {
                    updateGame();
                }
                // lastTime is refreshed even while MatchScreen.paused holds, so time spent paused
                // is never added to elapsed.
                lastTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Moves the ball, handles walls and goals, tests the two rods nearest the ball's depth for a
     * hit, moves the AI rods and then checks the clock. After a goal, at time over and at the
     * golden goal it blocks in wait() on this object, so the step only finishes after another
     * thread calls wake().
     */
    private void updateGame() {
        elapsed += System.currentTimeMillis() - lastTime;
        // The move is applied only if the result lies strictly between 8 and 119; otherwise the
        // ball stays put for this step and its direction flips, e.g. ballPos 116 with velocity 4
        // turns to -4.
        if (ballPos + ballVelocity > 8 && ballPos + ballVelocity < 119) {
            ballPos += ballVelocity;
        } else {
            ballVelocity *= -1;
        }
        // The same rule applies along the depth within 4..153; at an end line the ball either
        // scores, when ballPos is within 46..82, or bounces back.
        if (ballDepth + paddleSpeed > 3 && ballDepth + paddleSpeed < 154) {
            ballDepth += paddleSpeed;
        } else if (Math.abs(64 - ballPos) < 19) {
            // the ball reached an end line inside the goal mouth
            if (ballDepth + paddleSpeed <= 5) {
                playerGoals++;
            } else {
                aiGoals++;
            }
            // Announces the goal, then blocks until wake(); the monitor is this object, so wake()
            // must be called on this same instance.
            goalScored = true;
            synchronized (this) {
                try {
                    this.wait();
                } catch (InterruptedException interruptedexception) {
                    interruptedexception.printStackTrace();
                }
            }

            // In normal play a goal restarts from the centre and skips the rest of the step;
            // during the golden goal the step continues so the time check below ends the match.
            if (!goldenGoalPlaying) {
                serve();
                return;
            }
        } else {
            paddleSpeed *= -1;
        }

        // check the rods around the ball's depth for a hit, then move the AI rods towards the ball
        switch ((ballDepth - 9) / 20) {
            case 0:
                // AI keeper: a single figure at aiRod + 64. A hit needs the ball within 4 of depth
                // 9 and within 6 of the figure, testing both ball edges at ±2. The new sideways
                // velocity is the ball's offset from the figure, so a ball 3 to the right leaves
                // with 3, plus -1, 0 or 1 from random.nextInt() % 2.
                if ((Math.abs(ballDepth + 2 - 9) < 4 || Math.abs(ballDepth - 2 - 9) < 4) && 
                        (Math.abs(ballPos + 2 - aiRod - 64) < 6
                        || Math.abs(ballPos - 2 - aiRod - 64) < 6)) {
                    // A positive depth step sends the ball toward the high end after any AI hit.
                    paddleSpeed = 5;
                    ballVelocity = ballPos - aiRod - 64;
                    ballVelocity += random.nextInt() % 2;
                    hitPosition[0] = 0;
                    hitPosition[1] = 0;
                    hitTimer = 3;
                    hitFlag = true;
                }
                if (Math.abs(ballDepth + 2 - 9 - 20) < 4 || Math.abs(ballDepth - 2 - 9 - 20) < 4) {
                    // Figure i of a rod with n figures sits at the rod offset + 128/(n+1) +
                    // i*128/(n+1); for n = 2 that is 42 and 84 before aiRod is added. The loop
                    // continues after a hit, so if two figures overlap the ball, the later one
                    // decides.
                    for (int i = 0; i < rowCounts[2]; i++) {
                        if (Math.abs(ballPos + 2 - aiRod - 128 / (rowCounts[2] + 1) - i * 128 / (rowCounts[2] + 1)) < 6 ||
                                Math.abs(ballPos - 2 - aiRod - 128 / (rowCounts[2] + 1) - i * 128 / (rowCounts[2] + 1)) < 6) {
                            paddleSpeed = 5;
                            ballVelocity = ballPos - aiRod - 128 / (rowCounts[2] + 1) - i * 128 / (rowCounts[2] + 1);
                            ballVelocity += random.nextInt() % 2;
                            hitPosition[0] = i;
                            hitPosition[1] = 1;
                            hitTimer = 3;
                            hitFlag = true;
                        }
                    }
                }
                // Keeper tracking steps toward the ball by 2 + round/2, e.g. by 3 in round 3; the
                // ±15 limit is tested before the step, so the rod can end slightly beyond it, e.g.
                // 14 + 3 = 17.
                if (ballPos - aiRod - 64 < 0) {
                    if (aiRod > -15) {
                        aiRod = aiRod - 2 - (MatchScreen.round >> 1);
                    }
                } else {
                    if (aiRod < 15) {
                        aiRod = aiRod + 2 + (MatchScreen.round >> 1);
                    }
                }


                break;

            case 1: {
                // Depth 29 is also tested in case 0, but here only the ball centre is compared
                // with each figure, without the ±2 edges.
                if ((Math.abs(ballDepth + 2 - 9 - 20) < 4 || Math.abs(ballDepth - 2 - 9 - 20) < 4)) {
                    for (int i = 0; i < rowCounts[2]; i++) {
                        if (Math.abs(ballPos - aiRod - 128 / (rowCounts[2] + 1) - i * 128 / (rowCounts[2] + 1)) < 6) {
                            paddleSpeed = 5;
                            ballVelocity = ballPos - aiRod - 128 / (rowCounts[2] + 1) - i * 128 / (rowCounts[2] + 1);
                            ballVelocity += random.nextInt() % 2;
                            hitPosition[0] = i;
                            hitPosition[1] = 1;
                            hitTimer = 3;
                            hitFlag = true;
                        }
                    }
                }

                // Player hits measure from playerRod and set the depth step to -5, sending the
                // ball back toward the low end.
                if ((Math.abs(ballDepth + 2 - 9 - 40) < 4 || Math.abs(ballDepth - 2 - 9 - 40) < 4)) {
                    for (int i = 0; i < rowCountsB[0]; i++) {

                        if (Math.abs((ballPos + 2) - playerRod - 128 / (rowCountsB[0] + 1) * (1 + i)) < 6
                                || Math.abs((ballPos - 2) - playerRod - 128 / (rowCountsB[0] + 1) * (1 + i)) < 6) {
                            paddleSpeed = -5;
                            ballVelocity = (ballPos - playerRod - 128 / (rowCountsB[0] + 1) * (1 + i));
                            ballVelocity += random.nextInt() % 2;
                            hitPosition[0] = i;
                            hitPosition[1] = 2;
                            hitTimer = 3;
                            hitFlag = true;
                        }
                    }
                }
                // AI rod tracking: index is the figure whose 128/n-wide band holds the ball, and
                // the rod moves until that figure's slot, (index + 1) * 128/(n+1), lines up with
                // it; e.g. n = 2, aiRod 0 and ballPos 100 give index 1 and slot 85, so the rod
                // steps right.
                int index = (ballPos - aiRod) * rowCounts[2] / 128;
                if (ballPos - aiRod - (index + 1) * 128 / (rowCounts[2] + 1) < 0) {
                    if (aiRod > -15) {
                        aiRod = aiRod - 2 - (MatchScreen.round >> 1);
                    }
                } else if (aiRod < 15) {
                    aiRod = aiRod + 2 + (MatchScreen.round >> 1);
                }
                break;
            }
            case 2: {
                if (Math.abs(ballDepth + 2 - 9 - 40) < 4 || Math.abs(ballDepth - 2 - 9 - 40) < 4) {
                    for (int i = 0; i < rowCountsB[0]; i++) {
                        if (Math.abs(ballPos + 2 - playerRod - 128 / (rowCountsB[0] + 1) - i * 128 / (rowCountsB[0] + 1)) < 6
                                || Math.abs(ballPos - 2 - playerRod - 128 / (rowCountsB[0] + 1) - i * 128 / (rowCountsB[0] + 1)) < 6) {
                            paddleSpeed = -5;
                            ballVelocity =
                                    (ballPos - playerRod - 128 / (rowCountsB[0] + 1) - i * 128 / (rowCountsB[0] + 1));
                            ballVelocity += random.nextInt() % 2;
                            hitPosition[0] = i;
                            hitPosition[1] = 2;
                            hitTimer = 3;
                            hitFlag = true;
                        }
                    }
                }
                if (Math.abs(ballDepth + 2 - 9 - 60) < 4 || Math.abs(ballDepth - 2 - 9 - 60) < 4) {
                    for (int i = 0; i < rowCounts[1]; i++) {
                        if (Math.abs(ballPos + 2 - aiRod - 128 / (rowCounts[1] + 1) - i * 128 / (rowCounts[1] + 1)) < 6 ||
                                Math.abs(ballPos - 2 - aiRod - 128 / (rowCounts[1] + 1) - i * 128 / (rowCounts[1] + 1)) < 6) {
                            paddleSpeed = 5;
                            ballVelocity = ballPos - aiRod - 128 / (rowCounts[1] + 1) - i * 128 / (rowCounts[1] + 1);
                            ballVelocity += random.nextInt() % 2;
                            hitPosition[0] = i;
                            hitPosition[1] = 3;
                            hitTimer = 3;
                            hitFlag = true;
                        }
                    }
                }
                int index = (ballPos - aiRod) * rowCounts[2] / 128;
                if (ballPos - aiRod - (index + 1) * 128 / (rowCounts[2] + 1) < 0) {
                    if (aiRod > -15) {
                        aiRod = aiRod - 2 - (MatchScreen.round >> 1);
                    }
                } else {
                    if (aiRod < 15) {
                        aiRod = aiRod + 2 + (MatchScreen.round >> 1);
                    }
                }
                break;
            }
            case 3: {
                if (Math.abs(ballDepth + 2 - 9 - 60) < 4 || Math.abs(ballDepth - 2 - 9 - 60) < 4) {
                    for (int i = 0; i < rowCounts[1]; i++) {
                        if (Math.abs(ballPos - aiRod - 128 / (rowCounts[1] + 1) - i * 128 / (rowCounts[1] + 1)) < 6) {
                            paddleSpeed = 5;
                            ballVelocity = ballPos - aiRod - 128 / (rowCounts[1] + 1) - i * 128 / (rowCounts[1] + 1);
                            ballVelocity += random.nextInt() % 2;
                            hitPosition[0] = i;
                            hitPosition[1] = 3;
                            hitTimer = 3;
                            hitFlag = true;
                        }
                    }
                }
                if (Math.abs(ballDepth + 2 - 9 - 80) < 4 || Math.abs(ballDepth - 2 - 9 - 80) < 4) {
                    for (int i = 0; i < rowCountsB[1]; i++) {
                        if (Math.abs((ballPos + 2) - playerRod - 128 / (rowCountsB[1] + 1) - i * 128 / (rowCountsB[1] + 1)) < 6
                                || Math.abs((ballPos - 2) - playerRod - 128 / (rowCountsB[1] + 1) - i * 128 / (rowCountsB[1] + 1)) < 6) {
                            paddleSpeed = -5;
                            ballVelocity =
                                    ballPos - playerRod - 128 / (rowCountsB[1] + 1) - i * 128 / (rowCountsB[1] + 1);
                            ballVelocity += random.nextInt() % 2;
                            hitPosition[0] = i;
                            hitPosition[1] = 4;
                            hitTimer = 3;
                            hitFlag = true;
                        }
                    }
                }

                // The same tracking against rowCounts[1]: e.g. n = 4, aiRod 0 and ballPos 40 give
                // index 1 and slot 51, so the rod steps left.
                int aiCount = (ballPos - aiRod) * rowCounts[1] / 128;
                if (ballPos - aiRod - (aiCount + 1) * 128 / (rowCounts[1] + 1) < 0) {
                    if (aiRod > -15) {
                        aiRod = aiRod - 2 - (MatchScreen.round >> 1);
                    }
                } else {
                    if (aiRod < 15) {
                        aiRod = aiRod + 2 + (MatchScreen.round >> 1);
                    }
                }
                break;
            }
            case 4: {
                if (Math.abs(ballDepth + 2 - 9 - 80) < 4 || Math.abs(ballDepth - 2 - 9 - 80) < 4) {
                    for (int i = 0; i < rowCountsB[1]; i++) {
                        if (Math.abs(ballPos + 2 - playerRod - 128 / (rowCountsB[1] + 1) - i * 128 / (rowCountsB[1] + 1)) < 6
                                || Math.abs(ballPos - 2 - playerRod - 128 / (rowCountsB[1] + 1) - i * 128 / (rowCountsB[1] + 1)) < 6) {
                            paddleSpeed = -5;
                            ballVelocity = 
                                    ballPos - playerRod - 128 / (rowCountsB[1] + 1) - i * 128 / (rowCountsB[1] + 1);
                            ballVelocity += random.nextInt() % 2;
                            hitPosition[0] = i;
                            hitPosition[1] = 4;
                            hitTimer = 3;
                            hitFlag = true;
                        }
                    }
                }
                if (Math.abs(ballDepth + 2 - 9 - 100) < 4 || Math.abs(ballDepth - 2 - 9 - 100) < 4) {
                    for (int i = 0; i < rowCounts[0]; i++) {
                        if (Math.abs(ballPos + 2 - aiRod - 128 / (rowCounts[0] + 1) - i * 128 / (rowCounts[0] + 1)) < 6
                                || Math.abs(ballPos - 2 - aiRod - 128 / (rowCounts[0] + 1) - i * 128 / (rowCounts[0] + 1)) < 6) {
                            paddleSpeed = 5;
                            ballVelocity = 
                                    ballPos - aiRod - 128 / (rowCounts[0] + 1) - i * 128 / (rowCounts[0] + 1);
                            ballVelocity += random.nextInt() % 2;
                            hitPosition[0] = i;
                            hitPosition[1] = 5;
                            hitTimer = 3;
                            hitFlag = true;
                        }
                    }
                }
                int aiCount = (ballPos - aiRod) * rowCounts[1] / 128;
                if (ballPos - aiRod - (aiCount + 1) * 128 / (rowCounts[1] + 1) < 0) {
                    if (aiRod > -15) {
                        aiRod = aiRod - 2 - (MatchScreen.round >> 1);
                    }
                } else {
                    if (aiRod < 15) {
                        aiRod = aiRod + 2 + (MatchScreen.round >> 1);
                    }
                }
                break;
            }
            case 5: {
                if (Math.abs(ballDepth + 2 - 9 - 100) < 4 || Math.abs(ballDepth - 2 - 9 - 100) < 4) {
                    for (int i = 0; i < rowCounts[0]; i++) {
                        if (Math.abs(ballPos + 2 - aiRod - 128 / (rowCounts[0] + 1) - i * 128 / (rowCounts[0] + 1)) < 6
                                || Math.abs(ballPos - 2 - aiRod - 128 / (rowCounts[0] + 1) - i * 128 / (rowCounts[0] + 1)) < 6) {
                            paddleSpeed = 5;
                            ballVelocity = 
                                    ballPos - aiRod - 128 / (rowCounts[0] + 1) - i * 128 / (rowCounts[0] + 1);
                            ballVelocity += random.nextInt() % 2;
                            hitPosition[0] = i;
                            hitPosition[1] = 5;
                            hitTimer = 3;
                            hitFlag = true;
                        }
                    }
                }
                if (Math.abs(ballDepth + 2 - 9 - 120) < 4 || Math.abs(ballDepth - 2 - 9 - 120) < 4) {
                    for (int i = 0; i < rowCountsB[2]; i++) {
                        if (Math.abs(ballPos + 2 - playerRod - 128 / (rowCountsB[2] + 1) - i * 128 / (rowCountsB[2] + 1)) < 6
                                || Math.abs(ballPos - 2 - playerRod
                                - 128 / (rowCountsB[2] + 1) - i * 128 / (rowCountsB[2] + 1))
                                < 6) {
                            paddleSpeed = -5;
                            ballVelocity = 
                                    ballPos - playerRod - 128 / (rowCountsB[2] + 1) - i * 128 / (rowCountsB[2] + 1);
                            ballVelocity += random.nextInt() % 2;
                            hitPosition[0] = i;
                            hitPosition[1] = 6;
                            hitTimer = 3;
                            hitFlag = true;
                        }
                    }
                }
                int aiCount = (ballPos - aiRod) * rowCounts[0] / 128;
                if (ballPos - aiRod - (aiCount + 1) * 128 / (rowCounts[0] + 1) < 0) {
                    if (aiRod > -15) {
                        aiRod = aiRod - 2 - (MatchScreen.round >> 1);
                    }
                } else {
                    if (aiRod < 15) {
                        aiRod = aiRod + 2 + (MatchScreen.round >> 1);
                    }
                }
                break;
            }
            case 6: {
                if (Math.abs(ballDepth + 2 - 9 - 120) < 4 || Math.abs(ballDepth - 2 - 9 - 120) < 4) {
                    for (int i = 0; i < rowCountsB[2]; i++) {
                        if (Math.abs(ballPos + 2 - playerRod - 128 / (rowCountsB[2] + 1) - i * 128 / (rowCountsB[2] + 1)) < 6
                                || Math.abs(ballPos - 2 - playerRod
                                - 128 / (rowCountsB[2] + 1) - i * 128 / (rowCountsB[2] + 1))
                                < 6) {
                            paddleSpeed = -5;
                            ballVelocity = 
                                    ballPos - playerRod - 128 / (rowCountsB[2] + 1) - i * 128 / (rowCountsB[2] + 1);
                            ballVelocity += random.nextInt() % 2;
                            hitPosition[0] = i;
                            hitPosition[1] = 6;
                            hitTimer = 3;
                            hitFlag = true;
                        }
                    }
                }
                // The player's keeper at depth 149 uses an inclusive tolerance of 4 rather than
                // the strict limit used elsewhere; within this case's depths of 129..148 that
                // admits depths 143..148.
                if (Math.abs(ballDepth + 2 - 9 - 140) <= 4 || Math.abs(ballDepth - 2 - 9 - 140) <= 4) {
                    if (Math.abs(ballPos + 2 - playerRod - 64) < 6
                            || Math.abs(ballPos - 2 - playerRod - 64) < 6) {
                        paddleSpeed = -5;
                        ballVelocity = ballPos - playerRod - 64;
                        ballVelocity += random.nextInt() % 2;
                        hitPosition[0] = 0;
                        hitPosition[1] = 7;
                        hitTimer = 3;
                        hitFlag = true;
                    }
                }
                int oppCount = (ballPos - aiRod) * rowCounts[0] / 128;
                if (ballPos - aiRod - (oppCount + 1) * 128 / (rowCounts[0] + 1) < 0) {
                    if (aiRod > -15) {
                        aiRod = aiRod - 2 - (MatchScreen.round >> 1);
                    }
                } else {
                    if (aiRod < 15) {
                        aiRod = aiRod + 2 + (MatchScreen.round >> 1);
                    }
                }
                break;
            }
        }
        // Once 90000 ms of unpaused play have passed, time over is announced once; then a decided
        // score ends the match, and a draw starts a single golden goal.
        if (!(elapsed < 90000L)) {
            if (!timeOverShown) {
                timeOver = true;
                // Blocks until wake() while time over is shown; timeOverShown then stops this from
                // repeating on later steps.
                synchronized (this) {
                    try {
                        this.wait();
                    } catch (InterruptedException interruptedexception) {
                        interruptedexception.printStackTrace();
                    }
                }
                timeOverShown = true;
            }
            // Unequal goals end the match and add the player's goals to score; after a golden goal
            // this branch is reached in the same step as the goal.
            if (aiGoals != playerGoals) {
                MatchScreen.matchEnded = true;
                score += playerGoals;
            } else {
                // A draw waits for wake(), then serves the deciding ball; from then on any goal
                // leads to the branch above.
                if (!goldenGoalPlaying) {
                    goldenGoal = true;
                    synchronized (this) {
                        try {
                            this.wait();
                        } catch (InterruptedException interruptedexception) {
                            interruptedexception.printStackTrace();
                        }
                    }
                    serve();
                    goldenGoalPlaying = true;
                    return;
                }
            }
        }
    }

    /**
     * Releases this thread from any of the three wait() calls in updateGame(); a notify sent while
     * no thread is waiting has no effect and is not remembered.
     */
    public final void wake() {
        synchronized (this) {
            notify();
        }
    }

    /**
     * Clears the held key only if it is the one being released, so releasing an older key does not
     * cancel a newer one.
     */
    public final void clearAction(int i) {
        if (pendingAction == i) {
            pendingAction = 0;
        }
    }

    /**
     * Ends the match from another thread; clearing MatchScreen.paused and waking the loop lets a
     * blocked updateGame() finish, after which run() sees matchEnded and exits.
     */
    public final void stop() {
        MatchScreen.matchEnded = true;
        MatchScreen.paused = false;
        wake();
    }

    /**
     * Records the key now held; moveRod() applies it on every pass of run() until clearAction() is
     * called with the same key.
     */
    public final void setAction(int i) {
        pendingAction = i;
    }

    /**
     * Prepares a new match and must run before run(): clears goals, rods, clock and flags, sets
     * hitPosition to -1/-1 for no hit, picks one of the two layouts with random.nextInt() & 1, and
     * serves. score is not cleared, so it accumulates over matches.
     */
    public final void reset() {
        lastTime = System.currentTimeMillis();
        MatchScreen.matchEnded = false;
        elapsed = 0L;
        hitPosition = new int[2];
        hitPosition[0] = -1;
        hitPosition[1] = -1;
        hitTimer = 0;
        aiGoals = 0;
        playerGoals = 0;
        aiRod = 0;
        playerRod = 0;
        timeOverShown = false;
        timeOver = false;
        goldenGoal = false;
        goldenGoalPlaying = false;
        hitFlag = false;
        goalScored = false;
        rowCounts = layouts[random.nextInt() & 1];
        serve();
    }

    /**
     * Restarts play from the table centre, ballPos 64 and depth 80, with a random depth direction
     * of ±5 and a sideways step drawn evenly from 0, ±2, ±4, ±6 and ±8; masking with 0x7fffffff
     * makes the value non-negative, so % 9 yields 0..8.
     */
    private void serve() {
        ballPos = 64;
        ballDepth = 80;
        paddleSpeed = (random.nextInt() & 1) == 1 ? 5 : -5;
        switch ((random.nextInt() & 0x7fffffff) % 9) {
            case 0:
                ballVelocity = 0;
                break;
            case 1:
                ballVelocity = 2;
                break;
            case 2:
                ballVelocity = -2;
                break;
            case 3:
                ballVelocity = 4;
                break;
            case 4:
                ballVelocity = -4;
                break;
            case 5:
                ballVelocity = 6;
                break;
            case 6:
                ballVelocity = -6;
                break;
            case 7:
                ballVelocity = 8;
                break;
            case 8:
                ballVelocity = -8;
                break;
        }
    }

    /**
     * Moves the player's rods by 4 per call while LEFT or RIGHT is held; starting from the reset
     * value 0, the offset reaches at most ±16, since the limit is tested before the step.
     */
    private void moveRod() {
        if (pendingAction == Canvas.LEFT) {
            if (playerRod > -15) {
                playerRod = playerRod - 4;
            }
        } else if (pendingAction == Canvas.RIGHT) {
            if (playerRod < 15) {
                playerRod = playerRod + 4;
            }
        }
    }
}
