/*
 * Runs a 128x128 canvas as a state machine: the state field picks which screen paint draws and how
 * keyPressed reacts, and menu actions and key handlers move it between splash, intro, menu,
 * instructions, score tables, pause and match screens. A timer task created in the constructor
 * fires every 80 ms, and each splash paint counts splashTicks down until the intro appears.
 * Subclasses supply the match and its setup screens through the abstract draw and key hooks. A
 * background thread fills the global score table that drawScoreTable reads, so scores is shared
 * between that thread and painting.
 */
import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class BaseScreen extends Canvas
{

        /**
         * A single form reused for both answers of the submit-score prompt; only the flag passed
         * to setResult differs.
         */
        private ScoreSubmitForm scoreForm;
        protected FoosBallLoop resources;
        protected TextRenderer buffer;
        /**
         * Page or scroll index shared by the instructions, about and global scorecard screens;
         * FIRE on those screens resets it to 0 so the next screen starts at its top.
         */
        protected int selection;
        protected FoosBall_S1 midlet;
        /**
         * Counts down by one on each splash paint; starting at 20 it also sets the progress bar
         * width.
         */
        protected int splashTicks;
        /**
         * Holds one of the STATE_ constants at the end of the class and is read by both paint and
         * keyPressed.
         */
        protected int state;
        /**
         * Order must match the case numbers in activatePauseOption.
         */
        private String pauseItems[]  = { "Save Game And Exit", "Continue", "Main Menu", "Exit"};
        /**
         * Order must match the case numbers 0 to 5 in activateMainOption.
         */
        private String mainItems[]   = { "Start Game", "Instructions", "Top Score", "Global Scorecard", "About Zentrix", "Exit"};
        protected Image menuImage;
        protected Image headerImage;
        protected Image scoreHeaderImage;
        protected Image fontImage;
        protected Image logoImage;
        private Image loadingImage;
        private Image introImage;
        private int mainSelection;
        private int pauseSelection;
        /**
         * Rows of name and score written by the fetch thread; null means the fetch has not
         * finished, and drawScoreTable shows message instead.
         */
        private String scores[][];
        private String message;

    public BaseScreen(FoosBall_S1 game)
    {
        midlet = game;
        Timer timer = new Timer();
        // First run after 80 ms, then every 80 ms on the timer's own thread.
        timer.schedule(new RepaintTask(this), 80L, 80L);
        splashTicks = 20;
        resources = new FoosBallLoop();
        scoreForm = new ScoreSubmitForm(midlet);
        buffer = new TextRenderer(128, 128);
        // If loading.png fails, intro.png is never attempted and both images stay null; drawSplash
        // and drawIntro skip null images instead of failing.
        try
        {
            loadingImage = Image.createImage("/graphics/loading.png");
			introImage = Image.createImage("/graphics/intro.png");
        }
        catch (IOException ioexception)
        {
            ioexception.printStackTrace();
        }
        state = STATE_SPLASH_SCREEN;  //initial state set to splash screen
    }

    public void keyReleased(int i)
    {
        // Releases are passed on as game actions, so the key's direction or fire meaning is
        // cleared.
        resources.clearAction(getGameAction(i));
    }

    public void keyPressed(int i)
    {
        int j = getGameAction(i);
        // During a match, direction and fire keys are passed as game actions and any other key as
        // its raw code, so handleGameKey receives two kinds of value.
        if(state == STATE_MATCH)
        {
            if(j == FIRE || j == UP || j == LEFT || j == RIGHT || j == DOWN)
            {
                handleGameKey(j);
                return;
            } else
            {
                handleGameKey(i);
                return;
            }
        }
        // Keys with no direction or fire meaning count only on the two prompt screens below; in
        // every other state they are ignored.
        if(j != LEFT && j != UP && j != RIGHT && j != DOWN && j != FIRE)
        {
            // -7 and -6 are the soft keys
            switch(state)
            {
            default:
                break;

            case STATE_SCORESUBMIT:
                // # or soft key -7 opens the form with false, and * or soft key -6 opens it with
                // true; both pass the same static final score.
                if(i == KEY_POUND || i == -7)
                {
                    scoreForm.setResult(false, MatchScreen.finalScore);
                    Display.getDisplay(midlet).setCurrent(scoreForm);
                } else
                if(i == KEY_STAR || i == -6)
                {
                    scoreForm.setResult(true, MatchScreen.finalScore);
                    Display.getDisplay(midlet).setCurrent(scoreForm);
                }
                break;
                case STATE_ONLINENOTICE_SCREEN:
                if(i == KEY_POUND || i == -7)
                {
                    state = STATE_MENU;
                } else
				if(i == KEY_STAR || i == -6)
				{
					// scores is cleared before the thread starts, so drawScoreTable shows this
					// message until the fetch assigns the array; the fetch runs off the key-event
					// thread and does not block input.
					message = "Please wait while retrieving online scores...";
					state = STATE_GLOBAL_SCORECARD;
					scores = null;
					new Thread()
					{
						public void run()
						{
							scores = ScoreService.fetchScores();
						}
					}.start();
				}
                break;
            }
            return;
        }
        switch(state)
        {
        case STATE_INTRO_SCREEN:
            if(j == FIRE)
            {
                state = STATE_MENU;
                // The intro image is released because nothing in this class returns to the intro
                // state.
                introImage = null;
                return;
            }
            break;

        case STATE_INSTRUCTIONS_SCREEN:
			// Instructions have two pages, so UP and DOWN keep selection at 0 or 1.
			if(j == FIRE)
			{
				state = STATE_MENU;
				splashTicks = 0;
				selection = 0;
				return;
			}
			if(j == UP)
			{
				if(selection > 0) selection -=1;
				return;
			}
			if (j == DOWN)
			{
				if(selection < 1) selection +=1;
				return;
			}
            break;

        case STATE_MENU:
            if(j == DOWN)
            {
                // Wraps around: with six items, DOWN from 5 gives 6 % 6 = 0.
                mainSelection = ++mainSelection % mainItems.length;
                return;
            }
            if(j == UP)
            {
                if(mainSelection > 0)
                    mainSelection--;
                else
                    mainSelection = mainItems.length - 1;
                return;
            }
            if(j == FIRE)
            {
                activateMainOption();
                return;
            }
            break;

        case STATE_GAMEPAUSED:
            if(j == DOWN)
            {
                // Same wrap with four items: DOWN from 3 returns to 0, UP from 0 goes to 3.
                pauseSelection = ++pauseSelection % pauseItems.length;
                return;
            }
            if(j == UP)
            {
                if(pauseSelection > 0)
                    pauseSelection--;
                else
                    pauseSelection = pauseItems.length - 1;
                return;
            }
            if(j == FIRE)
            {
                activatePauseOption();
                return;
            }
            break;

        case STATE_TEAMLIST:
			// These states hand every key to a subclass hook and never fall through to the shared
			// handling.
			handleTeamListKey(j);
			return;        

		case STATE_PREPAREGAME:
			if(j == FIRE)
			{
				// The match is prepared before the state changes, so the field setup screen draws
				// prepared data.
				prepareGame(); //show field setup at this point
				state = STATE_FIELDSETUP;
			}
			break;
        case STATE_FIELDSETUP:
			handleFieldSetupKey(j);
			return;
        
		case STATE_MODESELECTION:
			 handleModeKey(j);
			return;
			
        case STATE_SCORECARD:
			if(j == FIRE)
			{
				state = STATE_MENU;
				return;
			}
			break;

        case STATE_ABOUT_SCREEN:
			if(j == FIRE)
			{
				state = STATE_MENU;
				selection = 0;
				return;
			}
			if(j == UP)
			{
				if(selection > 0) selection -=1;
				return;
			}
			if (j == DOWN)
			{
				if(selection < 1) selection +=1;
				return;
			}
			break;

        case STATE_SUBMIT_RESULT:
             handleSubmitKey(j);
             return;
		case STATE_GLOBAL_SCORECARD:
            scrollScores(j);
            return;
        }
    }

    /**
     * FIRE leaves for the menu; UP and DOWN keep selection from 0 to 5, the top row of a five-row
     * window into scores.
     */
    protected final void scrollScores(int j)
    {
        if(j == FIRE)
        {
            state = STATE_MENU;
            selection = 0;
            return;
        }
        if(j == UP)
        {
            if(selection > 0) selection -=1;
            return;
        }
        if(j == DOWN)
        {
            if(selection < 5) selection +=1;
            return;
        }
    }

    public void paint(Graphics g1)
    {
        // Every screen is drawn within the fixed 128x128 area.
        g1.setClip(0, 0, 128, 128);
        switch(state)
        {
        case STATE_MENU:
        case STATE_GAMEPAUSED:
            drawBackground(g1);
            drawMenu(g1, state);
            return;

        case STATE_MODESELECTION:
			drawModeSelection(g1);
			return;

        case STATE_MATCH:
            drawGameField(g1);
            return;

        case STATE_TEAMLIST:
			drawTeamList(g1);
        	return;
        case STATE_FIELDSETUP:
			drawFieldSetup(g1);
        	return;
        case STATE_PREPAREGAME:
			drawPrepare(g1);
        	return;

        case STATE_ONLINENOTICE_SCREEN:
            drawOnlineNotice(g1);
            return;

        case STATE_INTRO_SCREEN:
            drawIntro(g1);
            return;

        case STATE_INSTRUCTIONS_SCREEN:
            drawInstructions(g1);
            return;

        case STATE_SPLASH_SCREEN:
            // The countdown happens here, not in a timer, so the splash lasts twenty paints
            // however often they come.
            splashTicks--;
            drawSplash(g1);
            return;

        case STATE_SUBMIT_RESULT:
            drawSubmitResult(g1);
            return;

		case STATE_ABOUT_SCREEN:
			drawAbout(g1);
			return;


        case STATE_SCORECARD:
            drawTopScores(g1);
            return;

        case STATE_SCORESUBMIT:
            drawSubmitScore(g1);
            return;

        case STATE_GLOBAL_SCORECARD:
            drawScoreTable(g1);
            break;
        }
    }

    private void drawOnlineNotice(Graphics g)
    {
        drawFrame(g);
        TextRenderer.drawTitle(g, "Global Scorecard", 64, 20, headerImage);
        buffer.setText("", "Retrieval of Global Scorecard will depend on carrier networks and handset compatibility", 20);
        buffer.drawText(g, 20, 10, 10, headerImage, fontImage);
        TextRenderer.drawLabel(g, "Continue(*)", 40, 118, fontImage);
        TextRenderer.drawLabel(g, "Back(#)", 96, 118, fontImage);
    }

    /**
     * While scores is null only message is drawn; otherwise rows selection to selection+4 are
     * shown, so with selection at its maximum of 5 the rows read are 5 to 9.
     */
    protected final void drawScoreTable(Graphics g)
    {
        drawFrame(g);
        if(scores != null)
        {
            g.setColor(0xffffff);
            g.fillRect(10, 30, 108, 78);
            g.setColor(0);
            g.fillRect(12, 32, 104, 74);
            g.setColor(0xffffff);
            // Row i is written at y = 50 + 12*i, from 50 for i = 0 to 98 for i = 4, with its
            // divider 4 pixels above at 46 + 12*i.
            for(int i = 0; i < 5; i++)
            {
                TextRenderer.drawLabel(g, String.valueOf(selection + i + 1), 23, 50 + 12 * i, fontImage);
                if(scores[selection + i][1] != null)
                    TextRenderer.drawLabel(g, scores[selection + i][1], 91, 50 + 12 * i, fontImage);
                if(scores[selection + i][1] != null)
                    TextRenderer.drawLabel(g, scores[selection + i][0], 55, 50 + 12 * i, fontImage);
                g.drawLine(14, 46 + 12 * i, 113, 46 + 12 * i);
            }

            TextRenderer.drawLabel(g, "Name", 50, 37, fontImage);
            TextRenderer.drawLabel(g, "Score", 91, 37, fontImage);
            TextRenderer.drawLabel(g, "No", 23, 37, fontImage);
            TextRenderer.drawTitle(g, "Global Score Card", 64, 20, scoreHeaderImage);
            // '}' appears while selection can still move down and '{' while it can move up,
            // matching the 0 to 5 range in scrollScores.
            if(selection != 5)
                TextRenderer.drawLabel(g, "}", 64, 116, fontImage);
            if(selection != 0)
                TextRenderer.drawLabel(g, "{", 64, 111, fontImage);
        } else
        {
            buffer.setText("", message, 25);
            buffer.drawText(g, 20, 10, 15, null, fontImage);
        }
    }

    private void drawSubmitScore(Graphics g)
    {
        drawFrame(g);
        TextRenderer.drawTitle(g, "submit score", 64, 20, headerImage);
        buffer.setText("", "Submit your score to compete with gamers all round the globe. (This feature will depend on carrier networks and handset compatibility.)", 20);
        buffer.drawText(g, 10, 10, 10, headerImage, fontImage);
        TextRenderer.drawLabel(g, "Yes(*)", 30, 118, fontImage);
        TextRenderer.drawLabel(g, "No(#)", 102, 118, fontImage);
    }

    protected void drawTeamList(Graphics g)
    {
        drawFrame(g);
        buffer.setText("", "", 25);
        buffer.drawText(g, 0, 15, 13, menuImage, fontImage);
    }

    private void activatePauseOption()
    {
        // Case numbers follow the order of pauseItems.
        switch(pauseSelection)
        {
        case 0:
            saveGameAndExit();
            break;

        case 1:
            // Continue prepares the match again, flips the static paused flag on MatchScreen and
            // returns to the match state.
            prepareGame();
            MatchScreen.paused = !MatchScreen.paused;
            state = STATE_MATCH;
            break;

        case 2:
            // The match is stopped before returning to the menu.
            stopMatch();
            state = STATE_MENU;
            break;

        case 3:
            try
            {
                // In FoosBall_S1, destroyApp(true) calls notifyDestroyed; a
                // MIDletStateChangeException is only printed.
                midlet.destroyApp(true);
            }
            catch(MIDletStateChangeException midletstatechangeexception)
            {
                midletstatechangeexception.printStackTrace();
            }
            break;
        }
    }

    private void activateMainOption()
    {
        // Case numbers follow the order of mainItems; Start Game moves to mode selection, not
        // straight into a match.
        switch(mainSelection)
        {
        case 0:
			state = STATE_MODESELECTION;  //make selection
            break;

		case 1:
			state = STATE_INSTRUCTIONS_SCREEN;
			break;
		case 2:
			state = STATE_SCORECARD;
			break;
        case 3:
            state = STATE_ONLINENOTICE_SCREEN;
            break;

        case 4:
        	state = STATE_ABOUT_SCREEN;
            break;

        case 5:
            try
            {
                midlet.destroyApp(true);
            }
            catch(MIDletStateChangeException midletstatechangeexception)
            {
                midletstatechangeexception.printStackTrace();
            }
            break;
        }
    }

    protected final void drawAbout(Graphics g)
    {
        drawFrame(g);
        g.drawImage(logoImage, 64, 123, Graphics.BOTTOM | Graphics.HCENTER);
        TextRenderer.drawTitle(g, "about zentrix", 64, 20, headerImage);
        // Two pages chosen by UP and DOWN in keyPressed, each with an arrow pointing to the other
        // page.
        if(selection == 0)
        {
            TextRenderer.drawLabel(g, "}", 64, 110, fontImage);
            buffer.setText("", "Did you know that pufferfish is a fatal delicacy? Now experience the same heart pounding but yet deliciously", 20);
        } else
        if(selection == 1)
        {
            TextRenderer.drawLabel(g, "{", 64, 104, fontImage);
            buffer.setText("", " prepared menu of games @ www.zentrix.example. What r u waiting for? Get Hooked!", 20);
        }
        buffer.drawText(g, 20, 10, 10, headerImage, fontImage);
    }

    protected final void drawInstructions(Graphics g)
    {
        drawFrame(g);
        g.drawImage(logoImage, 64, 118, Graphics.TOP | Graphics.HCENTER);
        TextRenderer.drawTitle(g, "instructions", 64, 20, headerImage);
        // Same two-page scheme as drawAbout, with the text divided between the pages.
        if(selection == 0)
        {
            TextRenderer.drawLabel(g, "}", 64, 112, fontImage);
            buffer.setText("", "Select the team that you want to represent and then select your field layout. Use 4 & 6 to move your players left and right to ", 20);
        } else
        if(selection == 1)
        {
            TextRenderer.drawLabel(g, "{", 64, 106, fontImage);
            buffer.setText("", "connect with the ball. Defeat the opposing team to move on to the next round and become the Foosball Master.", 20);
        }
        buffer.drawText(g, 10, 10, 10, headerImage, fontImage);
    }

    private void drawTopScores(Graphics graphics)
    {
        drawFrame(graphics);
        graphics.drawImage(logoImage, 64, 118, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(0xffffff);
        graphics.fillRect(10, 30, 108, 78);
        graphics.setColor(0);
        graphics.fillRect(12, 32, 104, 74);
        graphics.setColor(0xffffff);
        // Reads the static top-five arrays on FoosBall_S1, which loadSettings fills at startup.
        for(int i = 0; i < 5; i++)
        {
            TextRenderer.drawLabel(graphics, String.valueOf(i + 1), 23, 50 + 12 * i, fontImage);
            TextRenderer.drawLabel(graphics, String.valueOf(FoosBall_S1.playerScores[i]), 91, 50 + 12 * i, fontImage);
            TextRenderer.drawLabel(graphics, FoosBall_S1.playerNames[i], 55, 50 + 12 * i, fontImage);
            graphics.drawLine(14, 46 + 12 * i, 113, 46 + 12 * i);
        }

        TextRenderer.drawLabel(graphics, "Name", 50, 37, fontImage);
        TextRenderer.drawLabel(graphics, "Score", 91, 37, fontImage);
        TextRenderer.drawLabel(graphics, "Top 5", 23, 37, fontImage);
        TextRenderer.drawTitle(graphics, "TOP Score", 64, 20, scoreHeaderImage);
    }

    private void drawMenu(Graphics graphics, int i)
    {
        drawBackground(graphics);
        String as[];
        int j;
        // paint calls this only for the menu and pause states, so any other value means the pause
        // list.
        if(i == STATE_MENU)
        {
            as = mainItems;
            j = mainSelection;
        } else
        {
            as = pauseItems;
            j = pauseSelection;
        }
        drawOptions(graphics, as, j);
    }

    private void drawSplash(Graphics graphics)
    {
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, 128, 128);
        if(loadingImage != null)
            graphics.drawImage(loadingImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
        graphics.setColor(0, 0, 0);
        graphics.drawRect(13, 117, 101, 9);
        graphics.setColor(255, 0, 0);
        // Bar width is 5 * (20 - splashTicks): after the first paint splashTicks is 19 and the
        // width is 5; at 0 the width is 100, which fills the 101-wide outline drawn from x 13.
        graphics.fillRect(14, 118, 5 * (20 - splashTicks), 8);
        if(splashTicks == 0)
        {
            // The loading image is released once the splash ends because the splash is not shown
            // again.
            state = STATE_INTRO_SCREEN;
            loadingImage = null;
        }
    }

    private void drawIntro(Graphics g)
    {
        if(introImage != null)
            g.drawImage(introImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Abstract hooks that paint and keyPressed call for the match, setup, submit and background
     * drawing.
     */
    protected abstract void drawGameField(Graphics graphics);

    protected abstract void handleGameKey(int i);

    protected abstract void prepareGame();

    protected abstract void stopMatch();

    protected abstract void drawBackground(Graphics graphics);

    protected abstract void drawSubmitResult(Graphics graphics);

    protected abstract void drawFrame(Graphics graphics);

    protected abstract void drawOptions(Graphics graphics, String as[], int selection);

	protected abstract void handleTeamListKey(int j);	
	protected abstract void handleFieldSetupKey(int j);	
	protected abstract void handleModeKey(int j);	
	protected abstract void drawFieldSetup(Graphics graphics);
	protected abstract void drawModeSelection(Graphics graphics);
	protected abstract void drawPrepare(Graphics graphics);
	protected abstract void handleSubmitKey(int j);	
    protected abstract void saveGameAndExit();

   /**
    * Values only have to be distinct, since they are compared in switches; the package-visible
    * ones are also set from outside, as resetState does.
    */
   static final int STATE_MENU = 0;
   static final int STATE_TEAMLIST = 3;
   private static final int STATE_INTRO_SCREEN = 7;
   private static final int STATE_SPLASH_SCREEN = 8;
   static final int STATE_SCORESUBMIT = 9;
   static final int STATE_MATCH = 11;
   static final int STATE_GAMEPAUSED = 12;
   private static final int STATE_MODESELECTION = 21;
   static final int STATE_PREPAREGAME = 22;
   private static final int STATE_FIELDSETUP = 23;
   private static final int STATE_INSTRUCTIONS_SCREEN = 101;
   private static final int STATE_SCORECARD = 103;
   private static final int STATE_ONLINENOTICE_SCREEN = 104;
   private static final int STATE_ABOUT_SCREEN = 105;
   static final int STATE_SUBMIT_RESULT = 109;
   private static final int STATE_GLOBAL_SCORECARD = 111;
}
