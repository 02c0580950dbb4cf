import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// the text box of the text screens: a title and word-wrapped lines below the frame's title row
public final class TextRenderer {

    private int width;
    private int height;
    private String title;
    private Vector lines = new Vector();

    public TextRenderer(int width, int height) {
        this.width = width;
        this.height = height;
    }

    // wraps text at the spaces into lines of at most lineLength characters
    public final void setText(String title, String text, int lineLength) {
        this.title = title;
        lines.removeAllElements();
        String line = "";
        int start = 0;
        while (start < text.length()) {
            // Splits at single spaces only. Two spaces in a row give an empty word that adds a
            // space.
            int end = text.indexOf(' ', start);
            if (end < 0)
                end = text.length();
            String word = text.substring(start, end);
            // A word longer than lineLength is not cut but goes on a line of its own. With 10,
            // "one two three" gives "one two" and "three".
            if (line.length() > 0 && line.length() + 1 + word.length() > lineLength) {
                lines.addElement(line);
                line = word;
            } else {
                line = line.length() > 0 ? line + " " + word : word;
            }
            start = end + 1;
        }
        // Empty text gives no lines.
        if (line.length() > 0)
            lines.addElement(line);
    }

    // the title centred at top + 20, the lines from left one lineHeight apart below it, as many as the box holds
    public final void drawText(Graphics g, int top, int left, int lineHeight, Image titleFont, Image textFont) {
        int y = 20 + top;
        // title must not be null. An empty title leaves its row to the lines.
        if (title.length() > 0) {
            drawTitle(g, title, width / 2, y, titleFont);
            y += lineHeight;
        }
        int w = BitmapFont.glyphWidth(textFont);
        for (int i = 0; i < lines.size() && y + lineHeight <= height; i++, y += lineHeight) {
            String line = (String) lines.elementAt(i);
            // drawString centres, so half the line's width is added to start it at left: 12
            // characters of 6 pixels give left + 36.
            drawLabel(g, line, left + line.length() * w / 2, y, textFont);
        }
    }

    public static void drawTitle(Graphics g, String text, int x, int y, Image font) {
        BitmapFont.drawString(g, text, x, y, font);
    }

    public static void drawLabel(Graphics g, String text, int x, int y, Image font) {
        BitmapFont.drawString(g, text, x, y, font);
    }
}
