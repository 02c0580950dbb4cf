import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

// the global top scores from the scores server that ScoreSubmitForm posts to
public final class ScoreService {

    static final int ROWS = 10;

    // the top ten rows of {name, score}, empty rows null; null when the server cannot be reached
    public static String[][] fetchScores() {
        HttpConnection connection = null;
        try {
            connection = (HttpConnection) Connector.open("http://www.scores.example/backend/topscores.asp?game=FoosBall&series=S1");
            // Any status but 200 gives null, the same as a network failure.
            if (connection.getResponseCode() != HttpConnection.HTTP_OK)
                return null;
            InputStream in = connection.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int b = in.read(); b != -1; b = in.read())
                out.write(b);
            in.close();
            // The whole body is buffered before decoding, so no UTF-8 character is split.
            return parseScores(new String(out.toByteArray(), "UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
            // Only IOException is caught here.
            return null;
        } finally {
            try {
                // The connection is closed on every path, the early return too. A failing close
                // cannot change the result.
                if (connection != null)
                    connection.close();
            } catch (IOException e) {
                /* ignore */
            }
        }
    }

    // the reply holds a line a score, highest first: the name, a tab, the score
    static String[][] parseScores(String reply) {
        // Always ten rows of two, so callers can index freely. Rows left unfilled stay null.
        String[][] rows = new String[ROWS][2];
        int row = 0;
        for (int start = 0; row < ROWS && start < reply.length(); ) {
            int end = reply.indexOf('\n', start);
            if (end < 0)
                end = reply.length();
            int tab = reply.indexOf('\t', start);
            // A line with no tab is skipped without using a row. Only the score is trimmed, so a
            // trailing carriage return leaves it alone.
            if (tab >= 0 && tab < end) {
                rows[row][0] = reply.substring(start, tab);
                rows[row++][1] = reply.substring(tab + 1, end).trim();
            }
            start = end + 1;
        }
        return rows;
    }
}
