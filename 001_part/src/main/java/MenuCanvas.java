/*
 * Full-screen list menu of MenuItems, drawn in a 128x128 area with a five-row window that scrolls
 * to keep the selection visible. UP and DOWN move the selection. FIRE or the ok command passes the
 * selected item to Cubrix.menuAction, and cancel passes null. Items can be appended, inserted
 * after another item or removed.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class MenuCanvas extends Canvas implements CommandListener {
    /**
     * Ten slots, but the capacity checks allow at most nine entries.
     */
    private MenuItem entries[]=new MenuItem[10];
    private int numEntries=0, actualEntry=0;
    private Cubrix midlet;
    private Command cmOk = new Command("ok", Command.SCREEN, 1);
    private Command cmCancel = new Command("cancel", Command.SCREEN, 2);	

    public MenuCanvas(Cubrix m) {
	addCommand(cmOk);
	addCommand(cmCancel);
	setCommandListener(this);
	midlet=m;
	for (int i=0; i<10; i++) entries[i]=null;
    }

    public void commandAction(Command c, Displayable d) {
	if (c == cmOk) midlet.menuAction(entries[actualEntry]);
	if (c == cmCancel) midlet.menuAction(null);
    }

    public void addCommand(MenuItem mi) {
	if (numEntries<9) {
	    entries[numEntries]=mi;
	    numEntries++;
	}
    }

    public void addAfterCommand(MenuItem mi1, MenuItem mi2) {
	if (numEntries < 9) {
	    int i;
	    // Finds the first entry whose text equals mi2's; if none matches, nothing is inserted.
	    for (i=0; (i<numEntries) && (!mi2.equals(entries[i])); i++);
	    if (i < numEntries) {
		// With four entries and mi2 at index 1, entry 3 moves to 4 and entry 2 to 3, then mi1 goes
		// into index 2.
		for (int j=numEntries; j>i+1; j--) entries[j]=entries[j-1];
		entries[i+1]=mi1;
		numEntries++;
	    }
	}
    }

    public void removeCommand(MenuItem mi) {
	int me=-1;
	// Matches by identity; the last match wins, and an absent item leaves the list unchanged.
	for (int i=0; i<numEntries; i++) if (entries[i]==mi) me=i;
	if (me==-1) return;
	numEntries--;
	for (int i=me; i<numEntries; i++) entries[i]=entries[i+1];
    }

    protected void paint(Graphics g) {
	int i;
	int FONTH=16, VOFFSET=10, RH=12;
	g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM));
	// The box is 16 pixels per entry, capped at five rows.
	int BH=(numEntries<5) ? FONTH*numEntries : 5*FONTH;
	g.setColor(255,255,255);
	g.fillRect(0,0,128,128);
	g.setColor(0,0,0);
	g.drawRect(VOFFSET,RH,108,BH);
	// first visible entry, so that the selected one stays in the 5-line window
	int first=(numEntries>5 && actualEntry>4) ? actualEntry-4 : 0;
	for (i=first; (i<first+5) && (i<numEntries); i++) {
	    if (i==actualEntry) {
		g.setColor(0,0,0);
		g.fillRect(VOFFSET+1, RH+1+(FONTH*(i-first)), 107, FONTH);
		g.setColor(255,255,255);
		// Text baseline sits 4 pixels above the bottom of its 16-pixel row.
		g.drawString(entries[i].toString(), 64, RH+FONTH+(FONTH*(i-first))-4, Graphics.HCENTER|Graphics.BASELINE);
	    }
	    else {
		g.setColor(0,0,0);
		g.drawString(entries[i].toString(), 64, RH+FONTH+(FONTH*(i-first))-4, Graphics.HCENTER|Graphics.BASELINE);
	    }
	}
    }

    protected void keyPressed(int keyCode) {
        switch (getGameAction(keyCode)) {
        	case Canvas.UP:
    	    	    if (actualEntry>0) {
			actualEntry--;
			repaint();
		    }
        	    break;
        	case Canvas.DOWN:
    	    	    if (actualEntry<numEntries-1) {
			actualEntry++;
			repaint();
		    }
        	    break;
        	case Canvas.LEFT:
        	    break;
        	case Canvas.RIGHT:
        	    break;
        	case Canvas.FIRE:
        	    midlet.menuAction(entries[actualEntry]);
        	    break;
    	}
    }
    
    public void reset() {
	actualEntry=0;
    }
}
