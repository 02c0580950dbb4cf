import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NumberRenderer {

    // draws value with the ten digit images from x to the right, gap pixels between the digits
    public static void drawNumber(Graphics g, Image[] digits, int x, int y, int gap, int value) {
        String text = String.valueOf(value);
        for (int i = 0; i < text.length(); i++) {
            // Only digit characters fit the index, so value must not be negative. digits holds the
            // images for 0 to 9 in order.
            Image digit = digits[text.charAt(i) - '0'];
            g.drawImage(digit, x, y, Graphics.TOP | Graphics.LEFT);
            x += digit.getWidth() + gap;
        }
    }
}
