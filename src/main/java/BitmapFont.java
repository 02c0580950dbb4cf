import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// text drawn glyph by glyph from a font strip: one row of equal cells in the order of CHARSET
public final class BitmapFont {

    static final String CHARSET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789:-()*#.,?!&@_{}";

    static int glyphWidth(Image font) {
        // A 770-pixel strip over the 77 characters gives 10-pixel cells. Leftover pixels at the
        // right are never drawn.
        return font.getWidth() / CHARSET.length();
    }

    // draws text centred on x, its top at y; a character outside the strip (a space) only moves on
    public static void drawString(Graphics g, String text, int x, int y, Image font) {
        int w = glyphWidth(font);
        // Skipped characters still count, so a space takes a cell: five 10-pixel characters start
        // 25 left of x.
        x -= text.length() * w / 2;
        for (int i = 0; i < text.length(); i++, x += w) {
            int k = CHARSET.indexOf(text.charAt(i));
            if (k >= 0)
                g.drawRegion(font, k * w, 0, w, font.getHeight(), 0, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static void drawMenuString(Graphics g, String text, int x, int y, Image font) {
        drawString(g, text, x, y, font);
    }
}
