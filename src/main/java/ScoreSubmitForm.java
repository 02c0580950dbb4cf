/*
 * Collects the player's name, email and country after a game and records the score either locally
 * or online. setResult() chooses the mode before the form is used. With submitted false, OK
 * inserts the score into the top-five table held in FoosBall_S1 and writes it to the record store.
 * With submitted true, OK sends the score over HTTP on a new thread and then saves it locally
 * once. loadScores() and the save methods share the static scoreStore and scoreData, which hold
 * the table as one delimited string in record 1.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ScoreSubmitForm
        extends Form
        implements CommandListener {

    Command cancelCommand;
    Command okCommand;
    FoosBall_S1 game;
    /**
     * Selects online submission over local saving when OK is pressed; set by setResult().
     */
    boolean submitted;
    /**
     * Makes submitOnline() save locally at most once after each setResult(), which clears it.
     */
    boolean saved;
    int score;
    int responseCode;
    HttpConnection connection;
    /**
     * Open only during a load or save; closeStore() closes it and sets it to null.
     */
    static RecordStore scoreStore;
    /**
     * The whole score table as delimited text, rebuilt by insertScore() and read by loadScores().
     */
    public static String scoreData;

    TextField nameField;
    TextField emailField;
    TextField countryField;

    /**
     * Builds the three entry fields, prefilled from the game's settingSlot1..3 so earlier entries
     * reappear, with lengths capped at 15, 30 and 15 characters.
     */
    public ScoreSubmitForm(FoosBall_S1 mainclass) {
        super("Submit Your Score");
        game = mainclass;
        okCommand = new Command("OK", Command.SCREEN, 1);
        cancelCommand = new Command("Cancel", Command.CANCEL, 1);
        nameField = new TextField("Your name:", "", 15, TextField.ANY);
        emailField = new TextField("Email:", "", 30, TextField.ANY);
        countryField = new TextField("Country:", "", 15, TextField.ANY);
        nameField.setString(mainclass.settingSlot1);
        emailField.setString(mainclass.settingSlot2);
        countryField.setString(mainclass.settingSlot3);
        addCommand(okCommand);
        addCommand(cancelCommand);
        append(nameField);
        append(emailField);
        append(countryField);
        setCommandListener(this);
    }

    /**
     * Arms the form for one result: stores the score, picks the mode and adds OK back, since
     * submitOnline() removes it after a successful send.
     */
    final void setResult(boolean flag, int s) {
        submitted = flag;
        score = s;
        saved = false;
        addCommand(okCommand);
    }

    /**
     * In local mode, OK needs a non-empty name and otherwise does nothing. In online mode, OK
     * appends a summary and runs submitOnline() on a new thread so the HTTP call does not block
     * the UI event thread. Both OK paths copy the fields back into the game first; Cancel returns
     * to the game screen without saving.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == okCommand && ! submitted) {
            if ((nameField.getString()).length() != 0) {
                game.settingSlot1 = nameField.getString();
                game.settingSlot2 = emailField.getString();
                game.settingSlot3 = countryField.getString();
                if(submitted) {
                	return;
                }
                saveScores();
                game.resetState();
                Display.getDisplay(game).setCurrent(game.screen);
                return;
            }
        } else {
            if (command == okCommand && submitted) {
                game.settingSlot1 = nameField.getString();
                game.settingSlot2 = emailField.getString();
                game.settingSlot3 = countryField.getString();

                append(new StringBuffer().append("Name:").append(game.settingSlot1).append("\n").append("Email: ").append(game.settingSlot2).append(
                        "\n").append("Contrystr: ").append(game.settingSlot3).append(
                                "\n").append("Score: ").append(score).append("\n").toString());

                new Thread() {
                    public void run() {
                        submitOnline();
                    }
                }.start();
                return;
            }
            if (command == cancelCommand) {
                game.resetState();
                Display.getDisplay(game).setCurrent(game.screen);
            }
        }
    }

    /**
     * Inserts score into the top five by carrying each displaced entry downward; e.g. scores 50,
     * 40, 30, 20, 10 with 35 become 50, 40, 35, 30, 20, and 10 drops out. The comparison is
     * strict, so an equal score ranks below the existing one. Returns whether the score entered
     * the table.
     */
    private boolean insertScore() {
        boolean isHighScore = false;
        int tmpScore = score;
        String tmpName = game.settingSlot1;
        // insert the new score into the sorted top five, shifting the lower entries down
        for (int i = 0; i < 5; i++) {
            if (FoosBall_S1.playerScores[i] < tmpScore) {
                isHighScore = true;
                int n1 = FoosBall_S1.playerScores[i];
                FoosBall_S1.playerScores[i] = tmpScore;
                tmpScore = n1;
                String tmpPlayerName = FoosBall_S1.playerNames[i];
                FoosBall_S1.playerNames[i] = tmpName;
                tmpName = tmpPlayerName;
            }
        }
        // Serialises the table as five name and score pairs with a distinct separator after each
        // field, followed by the three settings; the default string in writeDefaultScores()
        // follows the same layout.
        scoreData = new StringBuffer().append(FoosBall_S1.playerNames[0]).append("@").append(FoosBall_S1.playerScores[0]).append("/").append(FoosBall_S1.playerNames[1]).append(
                "*").append(FoosBall_S1.playerScores[1]).append("~").append(FoosBall_S1.playerNames[2]).append(
                        "^").append(FoosBall_S1.playerScores[2]).append("(").append(FoosBall_S1.playerNames[3]).append(")").append(FoosBall_S1.playerScores[3]).append(
                        "!").append(FoosBall_S1.playerNames[4]).append("#").append(FoosBall_S1.playerScores[4]).append(
                        "%").append(game.settingSlot1).append("&").append(game.settingSlot2).append(
                        "$").append(game.settingSlot3).append("+").toString();
        return isHighScore;
    }

    /**
     * Updates the table, encodes scoreData with writeUTF and overwrites record 1, which
     * loadScores() creates on the first run; I/O failures are turned into RecordStoreException
     * and, like record store errors, are dropped silently.
     */
    private void saveScores() {
        insertScore();
        try {
            byte[] recData = null;
            try {
                ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
                DataOutputStream dataOut = new DataOutputStream(byteArrayOut);
                dataOut.writeUTF(scoreData);
                recData = byteArrayOut.toByteArray();
                dataOut.close();
            } catch (IOException io) {
                throw new RecordStoreException();
            }
            scoreStore = RecordStore.openRecordStore("FoosBall", true);
            scoreStore.setRecord(1, recData, 0, recData.length);
            closeStore();
        } catch (RecordStoreException rse) {
            /* ignore */
        }
    }

    // percent-encodes a value for use in a URL query
    private static String encode(String value) {
        // String.valueOf turns a null into the text null, and the platform's default charset is
        // used if UTF-8 is unsupported.
        String text = String.valueOf(value);
        byte[] bytes;
        try {
            bytes = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bytes = text.getBytes();
        }
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Masking gives the unsigned byte value, so bytes above 127 are encoded correctly
            // rather than as negative numbers.
            int ch = bytes[i] & 0xff;
            if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')
                    || ch == '-' || ch == '_' || ch == '.' || ch == '*') {
                buffer.append((char) ch);
            } else {
                // OR-ing with 0x100 forces three hex digits, so dropping the first one keeps a
                // leading zero: a space, 0x20, becomes 120 and then %20.
                buffer.append('%').append(Integer.toHexString(0x100 | ch).substring(1).toUpperCase());
            }
        }
        return buffer.toString();
    }

    /**
     * Runs on the thread started by commandAction(). Spaces in the name become underscores before
     * encoding, and getResponseCode() sends the request and waits for the reply. On success the
     * form is emptied, OK is removed and the game screen is shown; any exception instead leaves
     * only a Connection Failed message. Either way the score is then saved locally.
     */
    private void submitOnline() {
        append("Please wait while retrieving online scores...");
        try {
            connection = (HttpConnection) Connector.open
                    (new StringBuffer().append("http://").append("www.scores.example/backend/scoresubmission.asp?game=").append("FoosBall&name=").append(
                            encode(game.settingSlot1.replace(' ', '_'))).
                            append("&score=").append(score).append(
                                    "&series=").append("S1").
                            append("&email=").append(encode(game.settingSlot2)).
                            append("&country=").append(encode(game.settingSlot3)).toString());

            System.out.println("yyyyyyyyyy");
            responseCode = connection.getResponseCode();
            System.out.println(new StringBuffer().append("xxxxxxxxxxxxx:").append(responseCode).toString());

            while (size() > 0) {
                delete(size() - 1);
            }
            removeCommand(okCommand);

            game.resetState();
            Display.getDisplay(game).setCurrent(game.screen);

        } catch (Exception e) {
            e.printStackTrace();
            while (size() >= 1) {
                delete(size() - 1);
            }
            append("Connection Failed\n");
        }
        if (!saved)
            saveScores();
        saved = true;
    }

    /**
     * Creates the first-run record, holding names A to E with zero scores and empty settings;
     * scoreStore must already be open, and a failure closes it.
     */
    private static void writeDefaultScores() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteArrayOutputStream);
        byte[] recData = null;
        try {
            try {
                scoreData = new StringBuffer().append("A@0/B*0~C^0(D)0!E#0").append("%&$+").toString();
                out.writeUTF(scoreData);
                recData = byteArrayOutputStream.toByteArray();
                out.close();
            } catch (IOException io) {
                System.out.println(io);
                throw new RecordStoreException();
            }
            scoreStore.addRecord(recData, 0, recData.length);
        } catch (RecordStoreException rse) {
            closeStore();
            System.out.println(rse);
        }
    }

    /**
     * Opens or creates the store, writes the defaults when it has no records and otherwise reads
     * record 1 into scoreData. An empty saved string is replaced with the defaults, and an
     * unreadable one leaves scoreData as it was. The store is then closed.
     */
    public static void loadScores() {
        try {
            scoreStore = RecordStore.openRecordStore("FoosBall", true);
            if (scoreStore.getNumRecords() == 0) {
                writeDefaultScores();
            } else {
                // not the first run: read the saved scores
                byte[] recData;
                if ((recData = scoreStore.getRecord(1)) != null) {
                    try {
                        ByteArrayInputStream bais = new ByteArrayInputStream(recData);
                        DataInputStream dis = new DataInputStream(bais);
                        scoreData = dis.readUTF();
                        dis.close();
                        if (scoreData.equals("")) {
                            scoreData = "A@0/B*0~C^0(D)0!E#0%&$+";
                        }
                    } catch (IOException io) {
                    }
                }
            }
        } catch (RecordStoreException rse) {
            System.out.println(rse);
        }
        closeStore();
    }

    /**
     * Does nothing when no store is open; setting the reference to null lets the next load or save
     * open the store afresh.
     */
    private static void closeStore() {
        if (scoreStore != null) {
            try {
                scoreStore.closeRecordStore();
            } catch (RecordStoreException rse) {
                /* ignore */
            }
            scoreStore = null;
        }
    }
}
