/*
 * One-shot task that puts the title canvas back on its title screen and repaints it.
 */
import java.util.TimerTask;

class DelayedRepaintTimer extends TimerTask {
    private MyCanvas canvas;

    public DelayedRepaintTimer(MyCanvas c) {
	canvas=c;
    }

    public final void run() {
	((TitleCanvas) canvas).showTitle();
	canvas.repaint();
    }
}
