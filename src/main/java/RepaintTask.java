import java.util.TimerTask;

// the game's clock: every run repaints the screen, and each paint moves the splash and the match timers on
public final class RepaintTask extends TimerTask {

    private BaseScreen screen;

    public RepaintTask(BaseScreen screen) {
        this.screen = screen;
    }

    public final void run() {
        // This only asks for a paint, so the timers move at the paint rate.
        screen.repaint();
    }
}
