/*
 * Common canvas type behind actualCanvas, with a "menu" command. Choosing that command only raises
 * the init and initMenu flags for the concrete canvas to act on, and is ignored while fallState is
 * 9. showNotify sets init and requests a repaint each time the canvas is shown. paint, menuAction
 * and setName are empty defaults.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

class MyCanvas extends Canvas implements CommandListener {
    public MenuCanvas menu;
    private Cubrix midlet;
    public Command cmMenu;
    public boolean  init;
    public boolean  initMenu = false;
    public int fallState = 0;

    public MyCanvas (Cubrix m) {
		midlet = m;
		cmMenu = new Command("menu", Command.SCREEN, 1);
		addCommand(cmMenu);
		setCommandListener(this);
    }

    protected void paint (Graphics g) {
    }

    protected void showNotify() {
	init=true;
	repaint();
    }

    public void menuAction (MenuItem ni) {
    }

    public void setName (String s) {
    }

    public void commandAction (Command c,Displayable d) {
		if (fallState == 9) return;
		if (c == cmMenu) {
			init = true;
			initMenu = true;
		}
    }
}
