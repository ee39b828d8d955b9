/*
 * Runs the game's MIDlet and moves the display between a title canvas, a game canvas, each
 * canvas's menu and an info form. actualCanvas records which canvas a menu or info action returns
 * to. A single java.util.Timer drives either a repeating PlayTimer during play or a one-shot
 * DelayedRepaintTimer on the title, and each new schedule cancels the previous timer. High scores
 * live in a ten-record RecordStore named "HighScore", seeded by checkHigh at construction. Each
 * record is a four-character right-aligned score followed by a padded name, which getHighPosition
 * parses and insertHigh shifts and writes.
 */
import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Cubrix extends MIDlet implements CommandListener {
    
    public Display display;

    private TitleCanvas titleCanvas;
    private GameCanvas gameCanvas;
    /**
     * Canvas that menuAction hands selections to and shows again afterwards; it is null while the
     * info form is up.
     */
    private MyCanvas actualCanvas;
    /**
     * Shared by play ticks and delayed title repaints, so scheduling either one cancels the other.
     */
    private Timer timer;
    private PlayTimer playTimer;
    private DelayedRepaintTimer repaintTimer;
    private Form fmMain;
    private StringItem siInfo;
    private String info;
    private Command cmOk;
    /**
     * Score held from getHighName until setHighName stores it with the entered name.
     */
    private int score;

    // game currently running
    private boolean running = false;
    
    // Info mode
    private boolean infoMode;    

    public Cubrix () {
	display = Display.getDisplay (this);
	titleCanvas = new TitleCanvas(this);
	gameCanvas = new GameCanvas(this);
        // Seeds the store before any getHighPosition or insertHigh call reads records 1 to 10.
        checkHigh();
        infoMode = false;
    }

    public void startApp () {
	// running is set by startGame and cleared when the play timer is cancelled, so a resume after
	// pause returns straight to the game.
	if (running) { 
	    actualCanvas=gameCanvas;
	    display.setCurrent(actualCanvas);
	}
	else {
	    titleCanvas.showLogo();
	    display.setCurrent(titleCanvas);
	}
    }

    public void pauseApp () {
	// Flags init on both canvases, the same flag MyCanvas.showNotify sets when a canvas becomes
	// visible.
	titleCanvas.init=true;
	gameCanvas.init=true;
    }

    public void destroyApp (boolean unconditional) {
    }

    public void exitMIDlet () {
        destroyApp(true);
        notifyDestroyed();
    }

    public void showInfo (int n) {
        infoMode = true;
        switch (n) {
            case 0:
                info = "www.gamestudio.example";
                break;
            case 1:
                info = "Coloured Cubes are falling down. Remove all cubes to finish a level.\n";
                info += "How? Place the cubes so that matching colors get close to each other. 3 (or ";
                info += "more) matching cubes will be removed from the field.\n\n";
                info += "Cube-move controls :\n\n";
                info += "4 = left\n";
                info += "6 = right\n";
                info += "8 = pull down\n";
                info += "5 = rotate\n\n";
                info += "With various cube-combinations you can remove more than 3 stones at once.";
                info += "Just play around and find it out!";
                break;
        }
        // A new form and ok command are built on every call; commandAction matches cmOk by
        // identity.
        siInfo = new StringItem ("",info);
        cmOk = new Command("ok", Command.SCREEN, 1);
        fmMain = new Form("info");
        fmMain.addCommand(cmOk);
        fmMain.append(siInfo);
        fmMain.setCommandListener(this);
        display.setCurrent(fmMain);
        // Null makes menuAction return early, so the info form stays on screen.
        actualCanvas = null;
    }

    public void menuAction (MenuItem ni) {
	// The selection goes to the canvas that opened the menu, as recorded by startMenu.
	if (ni != null) actualCanvas.menuAction(ni); // Selektion durchführen
	// The action above may have opened the info form and cleared actualCanvas.
	if (actualCanvas == null) return;
	if (actualCanvas == gameCanvas) gameCanvas.continueGameFromMenu(); // Weiter nach Menu im Spiel
	else { // Menu nicht im Spiel
    	    // Cancel (null item) or leaving info sends the title canvas back to its title screen.
    	    if (infoMode || ni == null) titleCanvas.showTitle(); // Info beenden bzw. Zurück vom Menu im Titel
	}
	display.setCurrent(actualCanvas);
	actualCanvas.repaint();
    }

    public void switchToTitle () {
        if (timer != null) {
            timer.cancel();
            running = false;
        }
        titleCanvas.showTitle();
        actualCanvas=titleCanvas;
    }

    public void showTitleCanvas () {
	actualCanvas=titleCanvas;
	display.setCurrent(titleCanvas);
    }
    
    public void startGame (int startLevel) {
	actualCanvas=gameCanvas;
	gameCanvas.initGame(startLevel);
	// A cancelled Timer cannot take new tasks, so a fresh Timer is created each time.
	if (timer != null) timer.cancel();
	timer=new Timer();
	playTimer = new PlayTimer(gameCanvas);
	// First tick runs at once, then one tick every 100 ms.
	timer.schedule(playTimer, 0, 100);
	running=true;
    }
    
    public void paintAgain (long m) {
	if (timer != null) timer.cancel();
	timer=new Timer();
	repaintTimer = new DelayedRepaintTimer(titleCanvas);
	// Runs once after m milliseconds and stops any play timer still running.
	timer.schedule(repaintTimer, m);
    }
    
    public void startMenu (MyCanvas caller) {
	actualCanvas=caller;
	display.setCurrent(caller.menu);
	caller.menu.reset();
    }

    public void addLevel10Solved() {
	titleCanvas.addLevel10Solved();
    }

    public void getHighName(int score) {
        this.score = score;
        timer.cancel();
        running = false;
        // The new TitleCanvas replaces the one from the constructor, so later title calls use it.
        titleCanvas = new TitleCanvas(this);
        titleCanvas.nameInput();
        display.setCurrent(titleCanvas);
    }

    /**
     * Relies on getHighName having stored score first.
     */
    public void setHighName() {
	String name = titleCanvas.getText();
        insertHigh(score,name);
        titleCanvas.showHighScore();
    }

    public void commandAction(Command c, Displayable d) {
        if (c == cmOk) {
            fmMain.removeCommand(cmOk);
            info = "";
            fmMain = null;
            siInfo = null;
            cmOk = null;
            infoMode = false;
            // switchToTitle resets title state and actualCanvas; showTitleCanvas then makes it
            // current.
            switchToTitle();
            showTitleCanvas();
        }
    }

//----------------------- High-score functions ----------------------------------

    public void insertHigh(int newscore,String name) {
        RecordStore rs = null;
        byte[] abData = new byte[22];
        String spaces="              ";
        // Rank 1 to 10 that the score earns, or 11 when it beats no stored score.
        int highpos = getHighPosition(newscore);
        try {
            rs=RecordStore.openRecordStore("HighScore",true);
        } catch (Exception e) {
           System.err.println(e.toString()+"  (1)");
        }
        try {
            if (highpos < 11) {
                        // Shifts records highpos..9 down one place and drops record 10; for
                        // highpos 3, record 9 goes to 10, then 8 to 9, down to 3 to 4.
                        for(int i=9;i>=highpos;--i) {
                                int sz=rs.getRecord(i,abData,0);
                                rs.setRecord(i+1,abData,0,sz);
                        }
                        String s=new Integer(newscore).toString();
                        // Left-pads scores under four digits, so 990 becomes " 990".
                        if(s.length() < 4) {s=spaces.substring(0,4-s.length())+s;}
                        // Pads names shorter than 13 characters to 14, giving an 18-byte record;
                        // longer names are written unpadded.
                        if(name.length() < 13) {name+=spaces.substring(0,14-name.length());}
                        s=s+name;
                        abData=s.getBytes();
                        rs.setRecord(highpos,abData,0,abData.length);
            }
        }catch (Exception e) {
            System.err.println(e.toString()+"  (1)");
        }
        try {
            rs.closeRecordStore();
        } catch (Exception e) {
           System.err.println(e.toString()+"  (3)");
        }
       abData = null;
    }

    public int getHighPosition(int newscore) {
        RecordStore rs = null;
        byte[] abData = new byte[18];
        int sz,i=0;
        int highpos = 11;
        String s="";

        try {
            rs=RecordStore.openRecordStore("HighScore",true);
        } catch (Exception e) {
            System.err.println(e.toString()+"  (0)");
        }
        try {
            // Scans from rank 10 up to 1, so highpos ends at the best rank beaten; 2000 against
            // the seeded table beats 1900 at rank 5 and everything below it, giving 5.
            for(i=10;i>0;--i) {
            sz=rs.getRecord(i,abData,0);
            s=new String(abData,0,sz);
            // Only a strictly higher score beats a stored one, so ties rank below the existing
            // entry.
            if (newscore > Integer.parseInt(s.substring(0,4).trim()))   {highpos = i;}
            }
        }catch (Exception e) {
            // Any error ends the scan, and highpos keeps the best rank found so far.
            System.err.println(e.toString()+"  (1) i="+i+" s=\""+s+"\"");
        }
        try {
            rs.closeRecordStore();
        } catch (Exception e) {
           System.err.println(e.toString()+"  (2)");
        }
       abData = null;
       return highpos;
    }

    private void checkHigh() {
        RecordStore rs = null;
        byte[] abData = new byte[18];
        boolean bExist=false;
        String highscores[]=new String[10];
        // Seed rows use the same layout as insertHigh: four-character score, then name padded to
        // 18 characters.
        highscores[0]="3500ALPHA         ";
        highscores[1]="3000STUDIO        ";
        highscores[2]="2800BERNARD       ";
        highscores[3]="2300GEORGE        ";
        highscores[4]="1900ANNA          ";
        highscores[5]="1550STUDIO        ";
        highscores[6]=" 990BERNARD       ";
        highscores[7]=" 808GEORGE        ";
        highscores[8]=" 633BERNARD       ";
        highscores[9]="  77STUDIO        ";
        try {
            // Opening without create throws when the store is missing; bExist is then set to
            // trigger seeding.
            rs=RecordStore.openRecordStore("HighScore",false);
        } catch (Exception e) {
           bExist=true;
        } 
        if (bExist){
            try {
                rs=RecordStore.openRecordStore("HighScore",true);
            } catch (Exception e) {
               System.out.println("Fehler beim Anlegen von Recordset");
            }
            // In a newly created store, the ten added records get IDs 1 to 10, matching the ranks
            // used elsewhere.
            for(int i=1;i<11;++i) {
                abData = highscores[i-1].getBytes();
                try {
                    rs.addRecord(abData,0,abData.length);
                } catch (Exception e) {
                    System.out.println("Fehler beim Einf\u00fcgen von Record["+i+"]");
                }
            }
        }
        try {
            rs.closeRecordStore();
        } catch (Exception e) {
           System.err.println(e.toString()+"  (3)");
        }
       abData = null;
    }
}
