/*
 * Runs the game's title screen: a canvas that paints one of four views chosen by whatToShow (title
 * image, a ten-row high score table read from the "HighScore" record store, a letter grid for
 * entering a name, or a logo) and sends its menu items to the Cubrix midlet. showHighScore and
 * showLogo remove the Menu command and pass a delay to midlet.paintAgain; paint puts the command
 * back the next time it draws the title. nameInput draws the grid once into an offscreen image,
 * and keyPressed moves a cursor over it. Choosing ok hands control to midlet.setHighName, and the
 * typed name is available through getText.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

class TitleCanvas extends MyCanvas 
{
	
	private Cubrix midlet;
	private Image title = null;
	private Image highScore = null;
	private Image logo = null;
	private MenuItem cmExit, cmHighScore, cmStart, cmStart10, cmStaff, cmInstructions;
	/**
	 * whatToShow picks the view for the next paint. currentlyShowing records what paint last drew,
	 * and keyPressed reacts only while it is 2.
	 */
	private int whatToShow, currentlyShowing;
	private Image screen = null;
	private Image bsImg = null;
	private Image okImg = null;
	int hSpace=14;
	int vSpace=16;
	int vStart=60;
	int x,y;
	/**
	 * These are the last column and last row indices of the letter grid, set by nextCharPos while
	 * nameInput lays out the grid.
	 */
	int xLimit, yLimit;
	String inputWord="";
	int inputWordMaxLength=7;
	/**
	 * Marks that the Menu command was removed, so paint can restore it once the title is shown
	 * again.
	 */
	private boolean menuRemoved=false;
	
	public TitleCanvas(Cubrix cubrix) 
	{
		super(cubrix);
		midlet = cubrix;
		super.menu=new MenuCanvas(midlet);
		cmExit = new MenuItem("exit");
		cmHighScore = new MenuItem("highscore");
		cmStart = new MenuItem("start");
		cmStart10 = new MenuItem("start 10");
		cmStaff = new MenuItem("credits");
		cmInstructions = new MenuItem("instructions");
		
		super.menu.addCommand(cmStart);
		// "start 10" is listed only if a "Level10" record store already exists.
		if(level10Solved()) super.menu.addCommand(cmStart10);
		super.menu.addCommand(cmHighScore);
		super.menu.addCommand(cmInstructions);
		super.menu.addCommand(cmStaff);
		super.menu.addCommand(cmExit);
		
		screen=Image.createImage(getWidth(), getHeight());
		
		try 
		{
			highScore=Image.createImage("/highscore.png");
			title=Image.createImage("/title.png");
			okImg=Image.createImage("/ok.png");
			bsImg=Image.createImage("/bs.png");
		}
		catch (java.io.IOException ex)
		{
			System.out.println("Unable to locate or read image file(s)");
		}
		
		whatToShow=0;
	}
	
	public void addLevel10Solved()
	{
		// The item is inserted only while no "Level10" store exists. If the store exists, the
		// constructor has already listed it, so this check avoids a duplicate.
		if(!level10Solved()) super.menu.addAfterCommand(cmStart10, cmStart);
	}
	
	protected void paint(Graphics g) 
	{
		g.setColor(0xFFFFFF);
		g.fillRect(0,0,getWidth(),getHeight());
		switch(whatToShow)
		{
			case 0:
				g.drawImage(title,getWidth()/2,getHeight()/2,Graphics.HCENTER | Graphics.VCENTER );
				currentlyShowing=0;
				if(menuRemoved)
				{
					addCommand(super.cmMenu);
					menuRemoved=false;
				}
				break;
				
			case 1:
				g.drawImage(highScore,getWidth()/2,getHeight()/2,Graphics.HCENTER | Graphics.VCENTER );
				showHighScore(g);
				// The table stays through any repaint until paintAgain's timer shows the title.
				currentlyShowing=1;
				break;
				
			case 2:
				g.drawImage(screen,0,0,Graphics.TOP | Graphics.LEFT );
				g.setColor(0x0000ff);
				// Draws the cursor box around grid cell (x, y), using the same spacing as the
				// letters drawn in nameInput.
				g.drawRect(3+x*hSpace,vStart+y*vSpace-8,10,12);
				g.setColor(0x000000);
				g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
				g.drawString(inputWord,5,23,Graphics.TOP | Graphics.LEFT);
				currentlyShowing=2;
				break;
				
			case 3:
				g.setColor(0xFFFFFF);
				g.fillRect(0,0,getWidth(),getHeight());
				// The logo is drawn once and then released, and whatToShow returns to 0 so the
				// next repaint shows the title.
				g.drawImage(logo,getWidth()/2,getHeight()/2,Graphics.HCENTER | Graphics.VCENTER );
				logo=null;
				whatToShow=0;
				currentlyShowing=3;
				break;
				
		}
	}
	
	public String getText()
	{
		return inputWord;
	}
	
	public void nameInput()
	{
		removeCommand(super.cmMenu);
		menuRemoved=true;
		Graphics g=screen.getGraphics();
		char letter='A';
		x=0;
		y=0;
		g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
		// Places A to Z row by row, with nextCharPos wrapping to a new row. On a 128-pixel-wide
		// screen the wrap happens at x=9, giving nine columns (xLimit 8).
		for(int i=0;i<26;i++)
		{
			g.drawString(""+letter,8+x*hSpace,vStart+y*vSpace,Graphics.HCENTER | Graphics.BASELINE);
			letter++;
			nextCharPos( ); 
		}
		// Backspace sits in cell 26 and ok in cell 27, the indices that getChoosenLetter maps to
		// "<-" and "ok".
		g.drawImage(bsImg,8+x*hSpace,vStart+y*vSpace+3,Graphics.HCENTER | Graphics.BOTTOM);
		nextCharPos( ); 
		g.drawImage(okImg,8+x*hSpace,vStart+y*vSpace+3,Graphics.HCENTER | Graphics.BOTTOM);
		// A frame height of vSpace*(y+1) covers every row laid out, including the ok row.
		g.drawRect(2,vStart-vSpace+5,getWidth()-4,vSpace*y+vSpace);
		g.drawRect(2,20,getWidth()-4,12);
		g.drawString("Enter your name:",63,45,Graphics.HCENTER | Graphics.BASELINE);
		// Puts the cursor back on A before input starts.
		x=0;
		y=0;
		whatToShow=2;
		inputWord="";
		repaint();
	}
	
	private void showHighScore(Graphics g)
	{
		int vs=20;
		String text=loadHighScore();
		g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
		g.setColor(0x000000);
		// The text must hold ten 18-character records. In each record the first 4 characters are
		// the score, trimmed and right-aligned, and the other 14 are the name; row i uses [i*18,
		// i*18+4) and [i*18+4, i*18+18).
		for(int i=0;i<10;i++)
		{
			g.drawString((new Integer(i+1)).toString()+". ",17,vs+i*9,Graphics.TOP | Graphics.LEFT);
			g.drawString(text.substring(i*18+4,i*18+18),37,vs+i*9,Graphics.TOP | Graphics.LEFT);
			g.drawString(text.substring(i*18,i*18+4).trim(),getWidth()-17,vs+i*9,Graphics.TOP | Graphics.RIGHT);
		}
	}
	
	private String loadHighScore()
	{
		byte[] buffer=new byte[18];
		String s="";
		RecordStore rs=null;
		int i=0;
		try 
		{ rs=RecordStore.openRecordStore("HighScore", true); }
		catch(Exception e) { System.err.println(e.toString()+"  (1)"); }
		
		try
		{
			// Records 1 to 10 are joined in order. An exception stops the loop, and the text read
			// so far is returned.
			for(i=1;i<11;i++)
			{
				int numBytes = rs.getRecord(i, buffer, 0);
				String s0 = new String(buffer,0,numBytes);
				s=s+s0;
			}
		}
		catch(Exception e) { System.err.println(e.toString()+"  (2) i="+i); }
		
		try
		{ rs.closeRecordStore(); }	 catch(Exception e) { System.err.println(e.toString()+"  (3)"); }
		
		rs = null;
		return s;
	}
	
	
	protected void keyPressed(int keyCode)
	{
		if(currentlyShowing!=2) return;
		
		switch(keyCode)
		{
			case Canvas.KEY_NUM2: //UP
				if(y>0) y--;
				break;
			case Canvas.KEY_NUM8: //DOWN
				if(y<yLimit) y++;
				// Undoes the move when it would pass cell 27. With nine columns, pressing DOWN
				// from cell 19 (x=1, y=2) would reach 28, so y goes back to 2.
				if(x+(xLimit+1)*y>27) y--;
				break;
			case Canvas.KEY_NUM4: //LEFT
				previousCursorPos( ); 
				break;
			case Canvas.KEY_NUM6: //RIGHT
				nextCursorPos( ); 
				break;		
			case Canvas.KEY_NUM5:
				process(getChoosenLetter( ) );
				break;
		}
		repaint();
	}	
	
	public void commandAction(Command c, Displayable d) 
	{	
		if(c== super.cmMenu)
		{
			super.init=true;
			midlet.startMenu(this);
		}
	}
	
	public void menuAction(MenuItem i)
	{
		if( i == cmExit ) 
		{
			midlet.exitMIDlet();
		}

		else if( i == cmStart )
		{
			midlet.startGame(1);
		}

		else if( i == cmStart10 )
		{
			midlet.startGame(10);
		}

		else if( i == cmInstructions )
		{
			midlet.showInfo(1);
		}

		else if( i == cmStaff )
		{
			midlet.showInfo(0);
		}

		else if( i == cmHighScore )
		{
			showHighScore( ); 
		}
	}
	
	public void showHighScore()
	{
		whatToShow=1;
		removeCommand(super.cmMenu);
		menuRemoved=true;
		midlet.showTitleCanvas();
		repaint();
		midlet.paintAgain(5000);
	}

	public void showLogo()
	{
		whatToShow=3;
		removeCommand(super.cmMenu);
		menuRemoved=true;
		try { logo=Image.createImage("/logo.png"); }
		catch (java.io.IOException ex) { System.out.println("Unable to locate or read image file(s)"); }
		repaint();
		midlet.paintAgain(3000);
	}
	
	public void showTitle()
	{
		whatToShow=0;
		repaint();
	}
	
	private void process( String l)
	{
		if(l.equals("<-"))
		{
			if(inputWord.length()>0) inputWord=inputWord.substring(0,inputWord.length()-1);
		}
		else if(l.equals("ok"))
		{
			// Setting -1 makes keyPressed ignore keys until paint runs again.
			currentlyShowing=-1;
			midlet.setHighName();
		}
		else
		{
			// Letters are appended up to inputWordMaxLength, which is 7; further letters are
			// dropped.
			if(inputWord.length()<inputWordMaxLength) inputWord+=l;
		}
	}
	
	private void nextCharPos( ) 
	{
		x++;
		// Wraps when the next cell would not fit, and records the previous column as xLimit and
		// the new row as yLimit.
		if( (x*hSpace ) > getWidth( )-hSpace )
		{
			xLimit=x-1;
			x=0;
			y++;
			yLimit=y;
		}
	}
	
	private void nextCursorPos( )
	{
		// RIGHT stops at cell 27. From the last column it wraps to the next row, or stays at
		// xLimit on the last row.
		if(x+(xLimit+1)*y>26) return;
		x++;
		if(x>xLimit)
		{
			x=0;
			if(y<yLimit) y++;
			else x=xLimit;
		}
	}
	
	private void previousCursorPos( )
	{
		// LEFT wraps to the last column of the previous row, and at cell 0 it stays put.
		x--;
		if(x<0)
		{
			x=0;
			if(y>0)
			{
				y--;
				x=xLimit;
			}
		}
	}

	private String getChoosenLetter( )
	{
		String s="";
		// The cell index is row times columns plus column. With nine columns, y=1 and x=2 give 11,
		// which maps to 'L' (11+65). Indices 26 and 27 map to the backspace and ok cells.
		char choosenLetter=(char)(y*(xLimit+1)+x);
		if(choosenLetter>25)
		{
			switch(choosenLetter)
			{
				case 26:
					s="<-"; break;
				case 27:
					s="ok"; break;
			}
		}
		else s=""+(char)(choosenLetter+65);
		return s;
		
	}

	private boolean level10Solved() 
	{
		boolean found=true;
		RecordStore rs=null;
		// With createIfNecessary set to false, the call throws when the store is missing, so found
		// becomes false. A store that exists is closed again at once.
		try 
		{ rs=RecordStore.openRecordStore("Level10", false); }
		catch(Exception e) { found=false; }
		
		if(found)
			try 
			{ rs.closeRecordStore(); }
			catch(Exception e) { System.err.println(e.toString()+"Error closing RecordSet"); }
		
		return found;
	}
	
}
