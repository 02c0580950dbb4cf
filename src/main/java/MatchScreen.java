/*
 * Runs the foosball game's screens, from mode and team choice through the layout pick, the match
 * and the result, by switching the inherited state field in its key handlers and drawing the
 * matching screen in its draw methods. The match itself runs on a separate thread over the shared
 * resources object. This class starts that thread, passes it key actions, reads ball, rod, score
 * and clock values from it, and calls its wake method when each goal, golden goal or time-over
 * banner ends. Menu and match images are loaded lazily on first draw and released by prepareGame
 * and freeGameImages. A tournament plays five rounds against teams drawn without repeat from
 * qf_team, while a single match draws one random opponent from that list.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MatchScreen extends BaseScreen {
	/**
	 * Read on each match frame in drawGameField; when true, goalTimer is reused for the result
	 * animation and the screen switches to the result state. It is static, so every instance
	 * shares it, and this class only reads it.
	 */
	public static boolean matchEnded = false;
	/**
	 * Forced on by star or soft key -6 and toggled by pound or soft key -7; while true,
	 * drawGameField draws only the pause box and no countdown advances.
	 */
	public static boolean paused = false;
	/**
	 * Score handed to the submit state, computed as score * 100 + round * round * 200; for
	 * example, score 3 in round 2 gives 300 + 800 = 1100.
	 */
	public static int finalScore = 0;
	/**
	 * Tournament stage from 0 to 4, shown by drawPrepare as round 1, round 2, quarter-final,
	 * semi-final and final; it grows after each match the AI does not win, and passing 4 ends the
	 * tournament.
	 */
	public static int round = 0;
	/**
	 * Indices into teams that form the opponent pool: a single match draws one at random, and a
	 * tournament draws them one by one without repeats through pickOpponent.
	 */
	public static int[] qf_team = { 6, 0, 1, 7, 8, 12 };
	/**
	 * Tournament opponents not yet played; null makes the next pickOpponent call build it from
	 * qf_team, and each later call removes the team it picks.
	 */
	private int[] remainingTeams;
	/**
	 * Each entry is a team name plus its level as a string from 1 to 4; the parsed level indexes
	 * the level badges as level - 1 and is built into the figure image file names.
	 */
	private String[][] teams = { { "argentina", "4" },
			{ "brazil", "3" }, { "bulgaria", "2" }, { "chile", "1" },
			{ "china", "2" }, { "czech_republic", "2" }, { "england", "2" },
			{ "france", "4" }, { "germany", "1" }, { "greece", "3" },
			{ "indonesia", "1" }, { "india", "4" }, { "italy", "4" },
			{ "malaysia", "1" }, { "mexico", "1" }, { "nigeria", "3" },
			{ "philipines", "3" }, { "portugal", "2" }, { "russia", "4" },
			{ "saudi_arabia", "1" }, { "slovenia", "4" },
			{ "south_africa", "1" }, { "spain", "2" }, { "thailand", "3" },
			{ "turkey", "2" }, { "usa", "2" } };
	// cursor position in the menus
	private int counter;
	/**
	 * True for a single match, false for a tournament; decides the heading, the opponent choice
	 * and when the score is submitted.
	 */
	private boolean singleMatch;
	private int playerTeam;
	/**
	 * Level 1 to 4 of the player's team, used to load its figure images and its badge.
	 */
	private int playerLevel;
	private int opponentTeam;
	/**
	 * Always different from playerLevel once chosen, because both opponent paths retry a random
	 * level on a clash, so the two sides load different figure images.
	 */
	private int opponentLevel;
	public Image dotImage;
	public Image[] levelImages;
	public Image[] digitImages;
	public Image[] formationImages;
	private Image mask;
	private Image rodImage;
	private Image fieldImage;
	private Image ballImage;
	private Image scoreBackground;
	private Image[] starImages;
	private Image[] goalImages;
	private Image[] topScoreImages;
	private Image[] scoreImages;
	private Image[] homePlayerImages;
	private Image[] awayPlayerImages;
	/**
	 * Set by loadMenuImages and cleared by prepareGame, so drawBackground reloads menu images only
	 * after they were released.
	 */
	private boolean menuLoaded;
	/**
	 * Set by loadGameImages and cleared by freeGameImages; drawGameField and drawFieldSetup load
	 * the match images whenever it is false.
	 */
	private boolean gameLoaded;
	/**
	 * Frame countdown for the goal banner and score panel during play, started at 80, then reused
	 * as the 65-frame result countdown in drawSubmitResult.
	 */
	private int goalTimer;
	/**
	 * Banner countdowns for golden goal and time over, each started at 40 frames when the matching
	 * one-shot flag is seen.
	 */
	private int goldenGoalTimer;
	private int timeOverTimer;

	/**
	 * Thread that runs resources as its Runnable; startGameThread waits for the previous one to
	 * end before creating the next.
	 */
	private Thread gameThread;
	private FieldView fieldView;
	/**
	 * Index of the first team shown in the seven-row list; it stays within 0 to teams.length - 7,
	 * which is 19 for the 26 teams.
	 */
	private int scrollOffset;
	private Image selectedFontImage;

	public MatchScreen(FoosBall_S1 midlet) {
		super(midlet);

		fieldView = new FieldView(128, 128);
		fieldView.setSize(128, 160);
	}

	/**
	 * Star or soft key -6 pauses, releases the match images and opens the pause state; pound or
	 * soft key -7 toggles the pause in place; the four directions and fire are passed to resources
	 * as held actions, which keyReleased clears.
	 */
	public final void handleGameKey(int keyCode) {
		// -6 and -7 are the soft keys
		if (keyCode == KEY_STAR || keyCode == -6) {
			paused = true;
			// gameLoaded is false afterwards, so drawGameField reloads the images when the match
			// screen is drawn again.
			freeGameImages();
			state = STATE_GAMEPAUSED;
		} else if (keyCode == KEY_POUND || keyCode == -7)
			paused = !paused;
		else if (keyCode == UP || keyCode == DOWN || keyCode == FIRE
				|| keyCode == LEFT || keyCode == RIGHT)
			resources.setAction(keyCode);
	}

	// releases the action held by the key
	public final void keyReleased(int id) {
		// id is converted with getGameAction first, matching the action constants that
		// handleGameKey passes to setAction.
		resources.clearAction(getGameAction(id));

	}

	/**
	 * Draws one match frame: loads the match images if needed, turns the one-shot flags from
	 * resources into countdowns, draws field, ball, rods and clock, overlays any running banner,
	 * and moves to the result state once matchEnded is set. Each countdown ticks once per call, so
	 * lengths are in frames.
	 */
	public final void drawGameField(Graphics g) {
		if (!gameLoaded)
			loadGameImages();

		// While paused only the box is drawn over the last frame, and neither the flags nor the
		// countdowns are touched.
		if (paused) {
			g.setColor(0, 0, 0);
			g.fillRect(5, 44, 118, 20);
			g.setColor(255, 255, 255);
			g.drawString("- PAUSE -", 64, 46, Graphics.HCENTER | Graphics.TOP);
			return;
		}

		// Each flag is consumed by flipping it from true to false, so its countdown starts once
		// per event.
		if (resources.goalScored) {
			resources.goalScored = !resources.goalScored;
			goalTimer = 80;
		}

		if (resources.goldenGoal) {
			resources.goldenGoal = !resources.goldenGoal;
			goldenGoalTimer = 40;
		}

		if (resources.timeOver) {
			resources.timeOver = !resources.timeOver;
			timeOverTimer = 40;
		}

		// Subtracting half the width and height centers the ball image on ballPos, ballDepth.
		fieldView.put(ballImage, resources.ballPos - (ballImage.getWidth() >> 1),
				resources.ballDepth - (ballImage.getHeight() >> 1));
		fieldView.paint(g);
		drawFieldAndGoals(g);
		drawBallRodsAndClock(g);

		// The goal countdown draws frames 80 down to 2: above 48 the GOAL banner shows, from 48 to
		// 35 the score panel slides in, from 34 to 15 it rests, and below 15 it slides out. The
		// ball is hidden while the countdown is nonzero.
		if (goalTimer > 0) {
			if (goalTimer > 48) {
				g.setColor(0);
				g.fillRect(20, 64 - g.getTranslateY() - 5, 88, 15);
				BitmapFont.drawString(g, "GOAL", 64, 64 - g.getTranslateY(), fontImage);
			} else {
				// Panel left edge is 128 - (49 - goalTimer) * 3, moving 3 pixels per frame: 125 at
				// 48 and 86 at 35; names sit 20 and digits 27 pixels right of that edge.
				if (goalTimer > 34) {
					// score panel slides in
					g.drawImage(scoreBackground,
							128 - (49 - goalTimer) * 3, 59 - g.getTranslateY(),
							Graphics.LEFT | Graphics.BOTTOM);
					g.drawImage(scoreBackground,
							128 - (49 - goalTimer) * 3, 69 - g.getTranslateY(),
							Graphics.LEFT | Graphics.TOP);
					BitmapFont.drawString(g,
							teams[opponentTeam][0],
							128 - (49 - goalTimer) * 3 + 20,
							44 - scoreBackground.getHeight() - g.getTranslateY(),
							fontImage);
					BitmapFont.drawString(g,
							teams[playerTeam][0],
							128 - (49 - goalTimer) * 3 + 20,
							72 + scoreBackground.getHeight() - g.getTranslateY(),
							fontImage);
					// The opponent's goals fill the upper half of the panel and the player's the
					// lower half, as the AI rods are at the top of the field.
					NumberRenderer.drawNumber(g, topScoreImages,
							128 - (49 - goalTimer) * 3 + 27, 30 - g.getTranslateY(),
							1, resources.aiGoals);
					NumberRenderer.drawNumber(g, scoreImages,
							128 - (49 - goalTimer) * 3 + 27, 76 - g.getTranslateY(),
							1, resources.playerGoals);
				} else {
					// The resting panel is right-anchored at 128, and the text positions 106 and
					// 113 equal where the slide-in left them at 35 (86 + 20 and 86 + 27).
					if (goalTimer > 14) {
						// score panel rests at the right edge
						g.drawImage(scoreBackground, 128, 59 - g.getTranslateY(),
								Graphics.BOTTOM | Graphics.RIGHT);
						g.drawImage(scoreBackground, 128, 69 - g.getTranslateY(),
								Graphics.TOP | Graphics.RIGHT);
						BitmapFont.drawString(g,
								teams[opponentTeam][0],
								106,
								44 - scoreBackground.getHeight() - g.getTranslateY(),
								fontImage);
						BitmapFont.drawString(g,
								teams[playerTeam][0],
								106,
								72 + scoreBackground.getHeight() - g.getTranslateY(),
								fontImage);
						NumberRenderer.drawNumber(g, topScoreImages, 113, 30 - g.getTranslateY(),
								1, resources.aiGoals);
						NumberRenderer.drawNumber(g, scoreImages, 113, 76 - g.getTranslateY(),
								1, resources.playerGoals);
					} else {
						// score panel slides out
						g.drawImage(
								scoreBackground,
								128 - goalTimer * 3, 59 - g.getTranslateY(),
								Graphics.LEFT | Graphics.BOTTOM);
						// Slide-out mirrors the slide-in: the left edge 128 - goalTimer * 3 is 86
						// at 14 and 122 at 2, the last drawn frame.
						g.drawImage(scoreBackground,
								128 - goalTimer * 3, 69 - g.getTranslateY(),
								Graphics.LEFT | Graphics.TOP);
						BitmapFont.drawString(g,
								teams[opponentTeam][0],
								128 - goalTimer * 3 + 20,
								44 - scoreBackground.getHeight() - g.getTranslateY(),
								fontImage);
						BitmapFont.drawString(g,
								teams[playerTeam][0],
								128 - goalTimer * 3 + 20,
								72 + scoreBackground.getHeight() - g.getTranslateY(),
								fontImage);
						NumberRenderer.drawNumber(g, topScoreImages,
								128 - goalTimer * 3 + 27, 30 - g.getTranslateY(),
								1, resources.aiGoals);
						NumberRenderer.drawNumber(g, scoreImages,
								128 - goalTimer * 3 + 27, 76 - g.getTranslateY(),
								1, resources.playerGoals);
					}
				}
			}
			goalTimer--;
		}

		// Checked after the decrement: when the countdown reaches 1 it is zeroed and
		// resources.wake() is called, so frame 1 is never drawn.
		if (goalTimer == 1) {
			goalTimer = 0;
			resources.wake();
		}

		if (goldenGoalTimer > 0) {
			g.setColor(0);
			g.fillRect(20, 64 - g.getTranslateY() - 5, 88, 15);
			BitmapFont.drawString(g, "GOLDEN GOAL", 64,
					64 - g.getTranslateY(), fontImage);
			goldenGoalTimer--;

		}

		// Same ending as the goal countdown: started at 40, drawn for 39 frames, then wake().
		if (goldenGoalTimer == 1) {
			goldenGoalTimer = 0;
			resources.wake();
		}

		if (timeOverTimer > 0) {
			g.setColor(0);
			g.fillRect(20, 64 - g.getTranslateY() - 5, 88, 15);
			BitmapFont.drawString(g, "TIME OVER", 64, 64 - g.getTranslateY(),
					fontImage);
			timeOverTimer--;
		}

		if (timeOverTimer == 1) {
			timeOverTimer = 0;
			resources.wake();
		}

		if (matchEnded) {
			// Starts the 65-frame countdown that drawSubmitResult uses for its banner and panel.
			goalTimer = 65;
			state = STATE_SUBMIT_RESULT;
		}
	}

	/**
	 * Draws items centered, 13 pixels apart from y 20, with item n in the headerImage font and the
	 * rest in scoreHeaderImage; an n outside the list highlights nothing.
	 */
	public final void drawOptions(Graphics g, String[] items, int n) {
		for (int i = 0; i < items.length; i++)
			if (i == n)
				BitmapFont.drawMenuString(g, items[i], 64, 20 + i * 13,
						headerImage);
			else
				BitmapFont.drawMenuString(g, items[i], 64, 20 + i * 13,
						scoreHeaderImage);

	}

	/**
	 * Loads every image used by the match and layout screens. Figure file names come from the
	 * levels: playerLevel 2 gives 204, 205, 206 and opponentLevel 3 gives 301, 302, 303; index 0
	 * is also the figure drawn on resting rods.
	 */
	private void loadGameImages() {
		homePlayerImages = new Image[3];
		awayPlayerImages = new Image[3];
		goalImages = new Image[2];
		scoreImages = new Image[10];
		starImages = new Image[3];
		formationImages = new Image[3];
		digitImages = new Image[10];

		try {
			dotImage = Image.createImage("/graphics/nos/dot.png");
			mask = Image.createImage("/graphics/mask.png");
			fontImage = Image.createImage("/text/nstext.png");
			scoreBackground = Image.createImage("/graphics/scorebg.png");
			ballImage = Image.createImage("/graphics/ball.png");
			fieldImage = Image.createImage("/graphics/gamebg.png");
			rodImage = Image.createImage("/graphics/rod.png");
			for (int i = 0; i < 3; i++) {
				formationImages[i] = Image.createImage("/graphics/f" + i
						+ ".png");
				homePlayerImages[i] = Image.createImage("/graphics/"
						+ playerLevel + "0" + (i + 4) + ".png");
				awayPlayerImages[i] = Image.createImage("/graphics/"
						+ opponentLevel + "0" + (i + 1) + ".png");
				starImages[i] = Image.createImage("/graphics/star"
						+ (i + 1) + ".png");
			}
			for (int i = 0; i < 10; i++) {
				digitImages[i] = Image.createImage("/graphics/nos/" + i
						+ ".png");
				scoreImages[i] = Image.createImage("/graphics/1/" + i
						+ ".png");
			}
			// Upper and lower score rows share one digit set.
			topScoreImages = scoreImages;
			for (int i = 0; i < 2; i++)
				goalImages[i] = Image.createImage("/graphics/goal" + i
						+ ".png");
		} catch (IOException e) {
			e.printStackTrace();
		}

		gameLoaded = true;
	}

	/**
	 * Drops the match image references, including fontImage which the menu screens also draw with,
	 * and clears gameLoaded so the next match draw reloads them.
	 */
	private void freeGameImages() {
		digitImages = null;
		formationImages = null;
		starImages = null;
		topScoreImages = null;
		scoreImages = null;
		goalImages = null;
		awayPlayerImages = null;
		homePlayerImages = null;
		rodImage = null;
		fieldImage = null;
		ballImage = null;
		scoreBackground = null;

		fontImage = null;
		mask = null;
		dotImage = null;

		gameLoaded = false;
	}

	/**
	 * Loads the menu backdrop, the menu fonts, the text font and the four level badges, named 107,
	 * 207, 307 and 407 for levels 1 to 4; load failures are handled as in loadGameImages.
	 */
	private void loadMenuImages() {
		levelImages = new Image[4];

		try {

			menuImage = Image.createImage("/graphics/menu.png");
			headerImage = Image.createImage("/text/sMenu.png");
			selectedFontImage = Image.createImage("/text/stext.png");

			scoreHeaderImage = Image.createImage("/text/nsMenu.png");
			fontImage = Image.createImage("/text/nstext.png");

			logoImage = Image.createImage("/graphics/joystick.png");
			for (int i = 0; i < 4; i++) {
				levelImages[i] = Image.createImage("/graphics/" + (i + 1)
						+ "07.png");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		menuLoaded = true;
	}

	/**
	 * Releases the menu images and clears menuLoaded so drawBackground loads them again; it also
	 * drops scoreImages and topScoreImages without touching gameLoaded.
	 */
	public final void prepareGame() {
		levelImages = null;
		scoreImages = null;
		topScoreImages = null;

		logoImage = null;

		fontImage = null;
		scoreHeaderImage = null;
		selectedFontImage = null;
		headerImage = null;
		menuImage = null;

		menuLoaded = false;
	}

	public final void drawFrame(Graphics g) {
		drawBackground(g);
	}

	/**
	 * Every menu screen draws through here, which is where the menu images are loaded lazily.
	 */
	public final void drawBackground(Graphics g) {
		if (!menuLoaded)
			loadMenuImages();

		g.drawImage(menuImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	public final void stopMatch() {
		// stopping the game thread
		resources.stop();
	}

	/**
	 * Starts a new match loop on the shared resources object. The wait spins without sleeping
	 * until the old thread exits, so the old loop must already be ending, as after stopMatch;
	 * reset runs before start so the new thread begins from fresh match values.
	 */
	private void startGameThread() {
		goalTimer = 0;
		// waits for the previous game thread to finish
		if (gameThread != null) {
			while (gameThread.isAlive()) {
			}
			gameThread = null;
		}

		gameThread = new Thread(resources);

		resources.reset();
		gameThread.start();
	}

	/**
	 * Goals sit just outside the rod area: the top one ends at y 10 and the bottom one starts at y
	 * 150.
	 */
	private void drawFieldAndGoals(Graphics g) {
		g.drawImage(fieldImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawImage(
				goalImages[0],
				64, 10,
				Graphics.BOTTOM | Graphics.HCENTER);
		g.drawImage(
				goalImages[1],
				64, 150,
				Graphics.TOP | Graphics.HCENTER);

	}

	/**
	 * Rods are 20 pixels apart from y 9, so rod k sits at 9 + 20k; rods 0, 1, 3 and 5 belong to
	 * the AI and rods 2, 4, 6 and 7 to the player. Figures on a rod are spread at (1 + i) * 128 /
	 * (n + 1) plus the rod offset, e.g. 32, 64 and 96 for three figures.
	 */
	private void drawBallRodsAndClock(Graphics g) {
		// draw ball
		if (goalTimer == 0) {
			g.drawImage(ballImage, resources.ballPos, resources.ballDepth,
					Graphics.HCENTER | Graphics.VCENTER);
			// draw stars around the ball on a hit
			if (resources.hitFlag) {
				resources.hitFlag = !resources.hitFlag;
				// nextInt() can be negative, so each star offset lies between -19 and 19 around
				// the ball.
				for (int i = 0; i < 3; i++)
					g.drawImage(starImages[i], resources.ballPos
							+ resources.random.nextInt() % 20, resources.ballDepth
							+ resources.random.nextInt() % 20, Graphics.HCENTER
							| Graphics.VCENTER);
			}
		}
		// rods
		for (int i = 0; i < 8; i++) {
			g.drawImage(rodImage, 0, 9 + i * 20, Graphics.LEFT
					| Graphics.VCENTER);
		}

		// While hitTimer is nonzero the struck figure, given by hitPosition as figure index and
		// rod, is drawn with a hit frame; the pre-decrement walks frames hitTimer - 1 down to 0,
		// so hitTimer may be at most 3. Player rods 2, 4, 6, 7 use rowCountsB[0..3]; AI rods 5, 3,
		// 1, 0 use rowCounts[0..3].
		if (resources.hitTimer != 0) {
			if (resources.hitPosition[1] == 2) {
				g.drawImage(homePlayerImages[--resources.hitTimer],
						resources.playerRod + (1 + resources.hitPosition[0]) * 128
								/ (resources.rowCountsB[0] + 1), 9 + resources.hitPosition[1]
								* 20, Graphics.HCENTER | Graphics.VCENTER);
			} else if (resources.hitPosition[1] == 4) {
				g.drawImage(homePlayerImages[--resources.hitTimer],
						resources.playerRod + (1 + resources.hitPosition[0]) * 128
								/ (resources.rowCountsB[1] + 1), 9 + resources.hitPosition[1]
								* 20, Graphics.HCENTER | Graphics.VCENTER);
			} else if (resources.hitPosition[1] == 6) {
				g.drawImage(homePlayerImages[--resources.hitTimer],
						resources.playerRod + (1 + resources.hitPosition[0]) * 128
								/ (resources.rowCountsB[2] + 1), 9 + resources.hitPosition[1]
								* 20, Graphics.HCENTER | Graphics.VCENTER);
			} else if (resources.hitPosition[1] == 7) {
				g.drawImage(homePlayerImages[--resources.hitTimer],
						resources.playerRod + (1 + resources.hitPosition[0]) * 128
								/ (resources.rowCountsB[3] + 1), 9 + resources.hitPosition[1]
								* 20, Graphics.HCENTER | Graphics.VCENTER);
			}

			else if (resources.hitPosition[1] == 0) {
				g.drawImage(awayPlayerImages[--resources.hitTimer],
						resources.aiRod + (1 + resources.hitPosition[0]) * 128
								/ (resources.rowCounts[3] + 1), 9 + resources.hitPosition[1]
								* 20, Graphics.HCENTER | Graphics.VCENTER);
			} else if (resources.hitPosition[1] == 1) {
				g.drawImage(awayPlayerImages[--resources.hitTimer],
						resources.aiRod + (1 + resources.hitPosition[0]) * 128
								/ (resources.rowCounts[2] + 1), 9 + resources.hitPosition[1]
								* 20, Graphics.HCENTER | Graphics.VCENTER);
			} else if (resources.hitPosition[1] == 3) {
				g.drawImage(awayPlayerImages[--resources.hitTimer],
						resources.aiRod + (1 + resources.hitPosition[0]) * 128
								/ (resources.rowCounts[1] + 1), 9 + resources.hitPosition[1]
								* 20, Graphics.HCENTER | Graphics.VCENTER);
			} else if (resources.hitPosition[1] == 5) {
				g.drawImage(awayPlayerImages[--resources.hitTimer],
						resources.aiRod + (1 + resources.hitPosition[0]) * 128
								/ (resources.rowCounts[0] + 1), 9 + resources.hitPosition[1]
								* 20, Graphics.HCENTER | Graphics.VCENTER);
			}
			// When the animation ends the hit position is set to -1, so the row loops below draw
			// that figure normally again.
			if (resources.hitTimer == 0)
				resources.hitPosition[0] = resources.hitPosition[1] = -1;
		}
		// player rows
		for (int j = 0; j < resources.rowCountsB.length; j++) {

			for (int i = 0; i < resources.rowCountsB[j]; i++) {
				// Rows 0 to 2 lie at y 49, 89 and 129 (rods 2, 4, 6) and skip only the animated
				// figure, matched by (rod >> 1) - 1 == row; row 3 is rod 7 at y 149 and is skipped
				// entirely while it holds the hit.
				if (j < 3) {
					if (resources.hitPosition[1] == 2 || resources.hitPosition[1] == 4
							|| resources.hitPosition[1] == 6) {
						if (i != resources.hitPosition[0]
								|| ((resources.hitPosition[1] >> 1) - 1) != j)
							g.drawImage(homePlayerImages[0], resources.playerRod
									+ (1 + i) * 128 / (resources.rowCountsB[j] + 1),
									49 + 40 * j, Graphics.HCENTER | Graphics.VCENTER);
					} else
						g.drawImage(homePlayerImages[0], resources.playerRod
								+ (1 + i) * 128 / (resources.rowCountsB[j] + 1), 49
								+ 40 * j, Graphics.HCENTER | Graphics.VCENTER);

				} else {
					if (resources.hitPosition[1] != 7)
						g.drawImage(homePlayerImages[0], resources.playerRod
								+ (1 + i) * 128 / (resources.rowCountsB[j] + 1), 69
								+ 40 * (j - 1), Graphics.HCENTER | Graphics.VCENTER);
				}
			}
		}
		// ai rows
		for (int j = 0; j < resources.rowCounts.length; j++) {

			for (int i = 0; i < resources.rowCounts[j]; i++) {
				// Rows 0 to 2 lie at y 109, 69 and 29 (rods 5, 3, 1), so the hit row is matched by
				// rod >> 1 == 2 - row; row 3 is rod 0 at y 9 and is hidden entirely while it holds
				// the hit.
				if (j < 3) {
					if (resources.hitPosition[1] == 1 || resources.hitPosition[1] == 3
							|| resources.hitPosition[1] == 5) {

						if (i != resources.hitPosition[0]
								|| (resources.hitPosition[1] >> 1) != 2 - j)
							g.drawImage(awayPlayerImages[0], resources.aiRod
									+ (1 + i) * 128 / (resources.rowCounts[j] + 1),
									29 + 40 * (2 - j), Graphics.HCENTER
											| Graphics.VCENTER);
					} else
						g.drawImage(awayPlayerImages[0], resources.aiRod + (1 + i)
								* 128 / (resources.rowCounts[j] + 1), 29 + 40
								* (2 - j), Graphics.HCENTER | Graphics.VCENTER);

				} else {

					if (resources.hitPosition[1] != 0)
						g.drawImage(awayPlayerImages[0], resources.aiRod + (1 + i)
								* 128 / (resources.rowCounts[j] + 1), 9,
								Graphics.HCENTER | Graphics.VCENTER);
				}
			}
		}
		// Shows elapsed as two digits, a dot and two more digits taken from its 10000s, 1000s,
		// 100s and 10s places, e.g. 45678 shows 45.67; from 90000 on the clock stays at 90.00.
		if (resources.elapsed < 90000L) {
			g.drawImage(digitImages[(int) resources.elapsed / 10000],
					114 - digitImages[0].getWidth() * 4, 2 - g.getTranslateY(),
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(digitImages[(int) resources.elapsed % 10000 / 1000],
					115 - digitImages[0].getWidth() * 3, 2 - g.getTranslateY(),
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(digitImages[(int) resources.elapsed % 1000 / 100],
					117 - digitImages[0].getWidth(), 2 - g.getTranslateY(),
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(digitImages[(int) resources.elapsed % 100 / 10],
					118, 2 - g.getTranslateY(),
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(dotImage, 116 - digitImages[0].getWidth() * 2,
					2 - g.getTranslateY(), Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawImage(digitImages[9], 114 - digitImages[0].getWidth() * 4,
					2 - g.getTranslateY(), Graphics.TOP | Graphics.LEFT);
			g.drawImage(digitImages[0], 115 - digitImages[0].getWidth() * 3,
					2 - g.getTranslateY(), Graphics.TOP | Graphics.LEFT);
			g.drawImage(digitImages[0], 117 - digitImages[0].getWidth() * 1,
					2 - g.getTranslateY(), Graphics.TOP | Graphics.LEFT);
			g.drawImage(digitImages[0], 118,
					2 - g.getTranslateY(), Graphics.TOP | Graphics.LEFT);
			g.drawImage(dotImage, 116 - digitImages[0].getWidth() * 2,
					2 - g.getTranslateY(), Graphics.TOP | Graphics.LEFT);
		}

	}

	/**
	 * Draws the result over the dimmed field using the countdown set to 65 when the match ended:
	 * above 35 a won or lost banner, from 35 to 21 the score panel slides in, then it rests; at 0
	 * the point summary is added if the run is over.
	 */
	protected final void drawSubmitResult(Graphics g) {
		g.drawImage(fieldImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		// 256 mask tiles of 8 by 10 pixels cover the 128 by 160 screen as a 16 by 16 grid.
		for (int i = 0; i < 256; i++) {
			g.drawImage(mask, 8 * (i % 16), 10 * (i / 16), Graphics.TOP
					| Graphics.LEFT);
		}

		if (goalTimer > 35) {
			// Only a strict lead shows YOU WON; equal goals show YOU LOST.
			if (resources.aiGoals < resources.playerGoals) {
				g.setColor(0);
				g.fillRect(20, 64 - g.getTranslateY() - 5, 88, 15);
				BitmapFont.drawString(g, "YOU WON",
						64, 64
								- g.getTranslateY(), fontImage);
			} else {
				g.setColor(0);
				g.fillRect(20, 64 - g.getTranslateY() - 5, 88, 15);
				BitmapFont.drawString(g, "YOU LOST",
						64, 64
								- g.getTranslateY(), fontImage);

			}
		} else {
			if (goalTimer > 20) {

				// Left edge 128 - (34 - goalTimer) * 3 moves from 131 at 35, just off screen, to
				// 89 at 21.
				g.drawImage(scoreBackground, 128 - (34 - goalTimer) * 3,
						59 - g.getTranslateY(), Graphics.LEFT | Graphics.BOTTOM);
				g.drawImage(scoreBackground, 128 - (34 - goalTimer) * 3,
						69 - g.getTranslateY(), Graphics.LEFT | Graphics.TOP);
				BitmapFont.drawString(g, teams[opponentTeam][0],
						128 - (34 - goalTimer) * 3 + 20, 44
								- (scoreBackground.getHeight()) - g.getTranslateY(),
						fontImage);
				BitmapFont.drawString(g, teams[playerTeam][0],
						128 - (34 - goalTimer) * 3 + 20, 72
								+ (scoreBackground.getHeight()) - g.getTranslateY(),
						fontImage);

				NumberRenderer.drawNumber(g, topScoreImages, 128 - (34 - goalTimer) * 3 + 27, 30
						- g.getTranslateY(), 1,
						resources.aiGoals);
				NumberRenderer.drawNumber(g, scoreImages, 128 - (34 - goalTimer) * 3 + 27, 76
						- g.getTranslateY(), 1,
						resources.playerGoals);
			} else {
				// score panel rests at the right edge
				g.drawImage(scoreBackground, 128, 59 - g.getTranslateY(),
						Graphics.BOTTOM | Graphics.RIGHT);
				g.drawImage(scoreBackground, 128, 69 - g.getTranslateY(),
						Graphics.TOP | Graphics.RIGHT);
				BitmapFont.drawString(g, teams[opponentTeam][0],
						106, 44 - scoreBackground.getHeight() - g.getTranslateY(),
						fontImage);
				BitmapFont.drawString(g, teams[playerTeam][0], 106, 72
						+ scoreBackground.getHeight() - g.getTranslateY(), fontImage);

				NumberRenderer.drawNumber(g, topScoreImages, 113, 30 - g.getTranslateY(), 1,
						resources.aiGoals);
				NumberRenderer.drawNumber(g, scoreImages, 113, 76 - g.getTranslateY(), 1,
						resources.playerGoals);
			}
		}
		// The summary appears for a single match, when the AI won, or past round 4, and uses the
		// same formula as finalScore.
		if (goalTimer == 0 && (round > 4 || resources.aiGoals > resources.playerGoals || singleMatch)) {
			g.setColor(0);
			g.fillRect(5, 44, 55, 50);
			BitmapFont.drawString(g, "Goals:" + 100 * resources.score, 30, 49 - g.getTranslateY(),
					fontImage);
			BitmapFont.drawString(g, "Bonus:" + round * round * 200, 30, 64 - g.getTranslateY(),
					fontImage);
			BitmapFont.drawString(g, "Total:" + (resources.score * 100 + round * round * 200), 30,
					79 - g.getTranslateY(), fontImage);
		}
		// Stops at 0, so the final layout stays until handleSubmitKey acts.
		if (goalTimer > 0) {
			goalTimer--;

		}
	}

	// scrolling list of the available teams
	public final void drawTeamList(Graphics g) {
		drawBackground(g);
		BitmapFont.drawMenuString(g, "Choose Your Team", 64, 10,
				headerImage);
		for (int i = 0; i < 7; i++) {
			// counter is an absolute team index; counter - scrollOffset is its row in the
			// seven-row window.
			if (i == counter - scrollOffset)
				BitmapFont.drawMenuString(g, teams[scrollOffset + i][0], 64, 20 + i * 13, headerImage);
			else
				BitmapFont.drawMenuString(g, teams[scrollOffset + i][0], 64, 20 + i * 13,
						scoreHeaderImage);

		}
		// The two glyphs mark more teams above or below the window.
		if (scrollOffset != 0)
			BitmapFont.drawString(g, "{", 64, 113, fontImage);
		if (scrollOffset != teams.length - 7)
			BitmapFont.drawString(g, "}", 64, 118, fontImage);

	}

	// leaves the running match
	protected final void saveGameAndExit() {
		stopMatch();
		// Leaving a tournament submits the score earned so far; leaving a single match returns to
		// the menu without a score.
		if (singleMatch == false) {
			finalScore = resources.score * 100 + round * round	* 200;
			state = STATE_SCORESUBMIT;
		} else {
			state = STATE_MENU;
		}
	}

	// keys on the team select screen
	protected final void handleTeamListKey(int action) {
		// DOWN stops at the last team and scrolls once the cursor passes the bottom row; UP does
		// the same at the top.
		if (action == DOWN) {
			if (counter < teams.length - 1)
				counter++;
			if (counter > scrollOffset + 6)
				scrollOffset++;
		} else {
			if (action == UP) {
				if (counter > 0) {
					counter--;
				}
				if (counter < scrollOffset) {
					scrollOffset--;
				}
			} else if (action == FIRE) {
				// Both are reset so the list opens at the top next time and the layout screen's
				// cursor starts on its first choice.
				scrollOffset = 0;
				playerTeam = counter;
				counter = 0;
				state = STATE_PREPAREGAME;
				playerLevel = Integer.parseInt(teams[playerTeam][1]);
				if (singleMatch) {
					// nextInt() & 0x7FFFFFFF clears the sign bit so the modulo gives a valid
					// index; the draw repeats if it hits the player's own team.
					do {
						// select opponent randomly
						opponentTeam = qf_team[(resources.random.nextInt() & 0x7FFFFFFF)
								% qf_team.length];
					} while (opponentTeam == playerTeam);

					// opponent level must differ from the player's
					if (Integer.parseInt(teams[opponentTeam][1]) != playerLevel)
						opponentLevel = Integer
								.parseInt(teams[opponentTeam][1]);
					else {
						// (nextInt() & 3) + 1 gives 1 to 4, retried until it differs from
						// playerLevel; a level-2 player against a level-2 team gets 1, 3 or 4.
						do {
							opponentLevel = (resources.random.nextInt() & 3) + 1;
						} while (opponentLevel == playerLevel);
					}
				} else
					pickOpponent();
			}
		}
	}

	// keys on the layout select screen
	protected final void handleFieldSetupKey(int i) {
		// counter, 0 or 1 from moveCursor, picks the player's rod layout from FoosBallLoop.layouts
		// before the thread starts, then is reset for later menus.
		if (i == FIRE) {
			splashTicks = 0;
			resources.rowCountsB = FoosBallLoop.layouts[counter];
			startGameThread();
			state = STATE_MATCH;
			counter = 0;

		} else {
			moveCursor(i);
		}
	}

	// keys on the game mode screen
	protected final void handleModeKey(int i) {
		// counter 0 is Single Match and 1 Tournament; a new tournament clears remainingTeams so
		// pickOpponent rebuilds the pool, and round and score restart at 0.
		if (i == FIRE) {
			splashTicks = 0;
			if (counter == 0)
				singleMatch = true;
			else {
				singleMatch = false;
				remainingTeams = null;
			}
			round = 0;
			resources.score = 0;

			counter = 0;
			state = STATE_TEAMLIST;
		} else {
			moveCursor(i);
		}
	}

	/**
	 * Toggles counter between 0 and 1: DOWN or UP from 0 falls through to counter++, while DOWN or
	 * UP from 1 decrements; any other key changes nothing. From 0, DOWN gives 1 and DOWN again
	 * gives 0.
	 */
	private void moveCursor(int i) {
		if (i == DOWN) {
			if (counter != 0) {
				counter--;
				return;
			}
		} else if (i == UP) {
			if (counter == 1) {
				counter--;
				return;
			}
		} else {
			return;
		}

		counter++;
	}

	// drawing the layout select screen
	protected final void drawFieldSetup(Graphics g) {
		// The layout screen draws with match images (mask, field, formation pictures), so it loads
		// that set rather than the menu set.
		if (!gameLoaded)
			loadGameImages();

		g.drawImage(fieldImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		for (int i = 0; i < 256; i++) {
			g.drawImage(mask, 8 * (i % 16), 10 * (i / 16), Graphics.TOP
					| Graphics.LEFT);
		}

		BitmapFont.drawString(g, "Choose Your Layout", 64, 10,
				fontImage);
		g.setColor(0);
		g.fillRect(39, 33, 10, 5);
		g.fillRect(89, 33, 10, 5);
		g.fillRect(39, 75, 10, 5);
		g.fillRect(89, 75, 10, 5);
		g.drawImage(formationImages[1], 64, 27,
				Graphics.TOP | Graphics.HCENTER);
		g.drawImage(formationImages[2], 64, 69,
				Graphics.TOP | Graphics.HCENTER);

		g.drawImage(formationImages[2], 32, 27,
				Graphics.TOP | Graphics.RIGHT);
		g.drawImage(formationImages[1], 32, 69,
				Graphics.TOP | Graphics.RIGHT);

		g.drawImage(formationImages[0], 96, 27,
				Graphics.TOP | Graphics.LEFT);
		g.drawImage(formationImages[0], 96, 69,
				Graphics.TOP | Graphics.LEFT);

		// The selection frame is 30 pixels high at y 22 for counter 0 and at y 64 for counter 1,
		// around each row of three formation pictures.
		g.drawRect(0, 2 + 20 + counter * 42, 127, 30);
	}

	// game mode menu
	protected final void drawModeSelection(Graphics g) {
		drawBackground(g);
		g.setColor(0xffffff);

		g.fillRect(20, 39, 88, 15);
		g.fillRect(20, 64, 88, 15);
		BitmapFont.drawMenuString(g, "Single Match", 64, 43,
				headerImage);
		BitmapFont.drawMenuString(g, "Tournament", 64, 68,
				headerImage);

		g.setColor(0x7f7f7f);
		// Only the box at counter gets a red outline; the two boxes are 25 pixels apart.
		for (int i = 0; i < 2; i++) {
			if (i == counter)
				g.setColor(0xff0000);
			else
				g.setColor(0x7f7f7f);

			g.drawRect(18, 37 + i * 25, 91, 18);
		}
	}

	// setup match
	protected final void drawPrepare(Graphics g) {
		drawBackground(g);
		// round 0 to 4 picks the heading; a single match is always headed as the final.
		if (singleMatch == false) {
			switch (round) {
			case 0:
				BitmapFont.drawString(g, "ROUND 1", 64, 10,
						fontImage);
				break;
			case 1:
				BitmapFont.drawString(g, "ROUND 2", 64, 10,
						fontImage);
				break;
			case 2:
				BitmapFont.drawString(g, "QUARTER-FINAL", 64, 10,
						fontImage);
				break;
			case 3:
				BitmapFont.drawString(g, "SEMI-FINAL", 64, 10,
						fontImage);
				break;
			case 4:
				BitmapFont.drawString(g, "FINAL", 64, 10,
						fontImage);
				break;
			}
		} else
			BitmapFont.drawString(g, "FINAL", 64, 10, fontImage);
		BitmapFont.drawString(g, teams[playerTeam][0].toUpperCase(), 39, 40,
				fontImage);
		BitmapFont.drawString(g, "VS", 64, 68,
				fontImage);
		BitmapFont.drawString(g, teams[opponentTeam][0].toUpperCase(), 39,
				90, fontImage);
		// Levels start at 1, so level - 1 indexes the four badges.
		g.drawImage(levelImages[playerLevel - 1], 59, 23,
				Graphics.TOP | Graphics.LEFT);
		g.drawImage(levelImages[opponentLevel - 1], 59, 73,
				Graphics.TOP | Graphics.LEFT);
	}

	// opponent calculation
	private void pickOpponent() {
		// Later rounds: each remaining team is taken with chance 1 / (teams not yet passed), so
		// the last is certain and all have equal odds; with three left that is 1/3, then 1/2, then
		// 1. Every other team is copied into the array one shorter.
		if (remainingTeams != null) {
			int[] qf_team_new = new int[remainingTeams.length - 1];
			boolean shouldStop = false;
			int count = 0;
			for (int i = 0; i < remainingTeams.length; i++) {
				if (!shouldStop && (resources.random.nextInt() & 0x7FFFFFFF)
						% (remainingTeams.length - i) == 0) {
					opponentTeam = remainingTeams[i];
					shouldStop = !shouldStop;
					continue;
				}

				qf_team_new[count++] = remainingTeams[i];

				if (count == qf_team_new.length && shouldStop)
					break;
			}
			remainingTeams = qf_team_new;
		} else {
			// First round: builds a pool of four from qf_team without the player's team, taking
			// the opponent with chance 1 / (5 - count) along the way; if four were kept with no
			// pick, the next candidate becomes the opponent. The loop ends once a pick is made and
			// four are kept.
			remainingTeams = new int[4];
			boolean shouldStop = false;
			int count = 0;
			for (int i = 0; i < qf_team.length; i++) {
				if (qf_team[i] != playerTeam) {
					if (!shouldStop) {
						if (count == remainingTeams.length) {
							opponentTeam = qf_team[i];
							break;
						}
						if ((resources.random.nextInt() & 0x7FFFFFFF)
								% (remainingTeams.length + 1 - count) == 0) {
							opponentTeam = qf_team[i];
							shouldStop = !shouldStop;
							continue;
						}
					}
					remainingTeams[count++] = qf_team[i];
				}

				if (count == remainingTeams.length && shouldStop)
					break;
			}
		}
		// opponent level must differ from the player's
		if (Integer.parseInt(teams[opponentTeam][1]) != playerLevel)
			opponentLevel = Integer.parseInt(teams[opponentTeam][1]);
		else {
			do {
				opponentLevel = (resources.random.nextInt() & 3) + 1;
			} while (opponentLevel == playerLevel);
		}

	}

	// keys on the match result screen
	protected final void handleSubmitKey(int action) {
		// FIRE leaves the result screen: a single match or an AI win submits finalScore at once;
		// otherwise round advances, and after the final (round 5) the score is submitted with the
		// full bonus, e.g. score 8 gives 800 + 5000 = 5800; before that the next opponent is
		// drawn.
		if (action == FIRE) {
			freeGameImages();
			if (singleMatch) {
				finalScore = resources.score * 100 + round * round * 200;

				state = STATE_SCORESUBMIT;
			}
			else {
				if (resources.aiGoals > resources.playerGoals) {
					finalScore = resources.score * 100 + round * round * 200;
					state = STATE_SCORESUBMIT;
				} else {
					round++;
					if (round > 4) {
						finalScore = resources.score * 100 + round * round * 200;
						state = STATE_SCORESUBMIT;
						return;
					}
					pickOpponent();
					state = STATE_PREPAREGAME;
					// Cleared so the next match does not start with a leftover result countdown.
					goalTimer = 0;
				}
			}
		}
	}
}
