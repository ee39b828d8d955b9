/*
 * Repeating game tick: advances play and repaints, but only while the game canvas reports ready.
 */
import java.util.TimerTask;

class PlayTimer extends TimerTask {
    private GameCanvas gameCanvas;

    public PlayTimer(GameCanvas c) {
	gameCanvas=c;
    }

    public final void run() {
	if (gameCanvas.ready) {
	    gameCanvas.doGamePlay();
	    gameCanvas.repaint();
	}
    }
}
