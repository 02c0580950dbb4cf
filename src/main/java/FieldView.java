import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// the window of the screen over the larger field: it follows the image put in it, clamped to the field
public final class FieldView {

    private int viewWidth;
    private int viewHeight;
    private int fieldWidth;
    private int fieldHeight;
    private Image image;
    private int imageX;
    private int imageY;

    public FieldView(int width, int height) {
        // Until setSize is called, field and view are the same size, so paint keeps the origin at
        // 0.
        viewWidth = fieldWidth = width;
        viewHeight = fieldHeight = height;
    }

    public final void setSize(int width, int height) {
        fieldWidth = width;
        fieldHeight = height;
    }

    public final void put(Image img, int x, int y) {
        image = img;
        imageX = x;
        imageY = y;
    }

    // moves g's origin so that field coordinates draw inside the window
    public final void paint(Graphics g) {
        // The image centre minus half the view, kept inside the field: field 256, view 128, image
        // at 200 and 16 wide gives 144, clamped to 128. put must come first.
        int left = Math.max(0, Math.min(fieldWidth - viewWidth, imageX + image.getWidth() / 2 - viewWidth / 2));
        int top = Math.max(0, Math.min(fieldHeight - viewHeight, imageY + image.getHeight() / 2 - viewHeight / 2));
        // Subtracting the current translation makes the move absolute.
        g.translate(-left - g.getTranslateX(), -top - g.getTranslateY());
    }
}
