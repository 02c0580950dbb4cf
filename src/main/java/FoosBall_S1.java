/*
 * Starts the game: the constructor creates the MatchScreen canvas, loads saved score data and
 * parses it into the static top-five name and score tables that the top-score screen draws.
 * startApp then puts the canvas on the display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDletStateChangeException;

public class FoosBall_S1 extends javax.microedition.midlet.MIDlet {
    public BaseScreen screen;

	//Player Settings Array - variables in slot1 variable in the form
	//Player1@Score1/Player2*Score2~Player3^Score3(Player4)Score4!Player5#Score5%
	public String settingSlot1 = "", settingSlot2 = "", settingSlot3 = "";
	 public FoosBall_S1()
    {
        screen = new MatchScreen(this);
      
		ScoreSubmitForm.loadScores();
		loadSettings(ScoreSubmitForm.scoreData);
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException
    {
        // Only an unconditional request ends the application.
        if (unconditional)
            notifyDestroyed();
    }

    protected void pauseApp() {}

    public final void resetState()
    {
        screen.state = BaseScreen.STATE_MENU;
    }

    protected void startApp() throws MIDletStateChangeException
    {
        Display.getDisplay(this).setCurrent(screen);
    }
	//Player Settings Array - variables in slot1 variable in the form
       public static String playerNames[]  = { "A", "B", "C", "D", "E"};
	   public static int playerScores[]   = { 0, 0, 0, 0, 0};
	
	/**
	 * Each name and score is cut between the first occurrences of its delimiters, so
	 * "Ann@40/Bob*30~Cy^20(Di)10!Ed#5%" gives Ann 40, Bob 30, Cy 20, Di 10, Ed 5. A missing
	 * delimiter, a bad number or null input throws; the exception is caught, entries parsed
	 * earlier keep their new values and the rest keep their previous ones.
	 */
	static void loadSettings(String temp)
	{
	 System.out.println("temp " + temp);
		try
		{
			//now parse the data to form slot variables
			//Load Player Name and Score
			playerNames[0]  = temp.substring(0, temp.indexOf('@'));
			playerScores[0] = Integer.parseInt(temp.substring(temp.indexOf('@') + 1, temp.indexOf('/')));
			playerNames[1]  = temp.substring(temp.indexOf('/') + 1, temp.indexOf('*'));
			playerScores[1] = Integer.parseInt(temp.substring(temp.indexOf('*') + 1, temp.indexOf('~')));
			playerNames[2]  = temp.substring(temp.indexOf('~') + 1, temp.indexOf('^'));
			playerScores[2] = Integer.parseInt(temp.substring(temp.indexOf('^') + 1, temp.indexOf('(')));
			
			playerNames[3]  = temp.substring(temp.indexOf('(') + 1, temp.indexOf(')'));
			playerScores[3] = Integer.parseInt(temp.substring(temp.indexOf(')') + 1, temp.indexOf('!')));
			playerNames[4]  = temp.substring(temp.indexOf('!') + 1, temp.indexOf('#'));
			playerScores[4] = Integer.parseInt(temp.substring(temp.indexOf('#') + 1, temp.indexOf('%')));
		   
		}
		catch(Exception exception)
		{
			 exception.printStackTrace();
			 System.out.println("Here is an exception in reading Game settings" + exception);
		}
	}


	


}
