/*
 * Runs a falling-cube puzzle on a 5-by-7 grid. Each call to doGamePlay advances a state machine
 * held in fallState: the cube falls and lands, matches are marked, animated and cleared, a new
 * bottom row is pushed in, a level ends or the game ends. Cell contents live in pfRaster, and
 * playField is an off-screen image updated alongside every grid change; paint copies that image to
 * the screen with the falling cube, level, remaining count and score. Key presses only set fields
 * such as deltaX, rotPos, drop or initPause, which the next tick applies. initGame must run before
 * the first tick or paint, since it creates the grid, the random source and the level settings.
 */
import java.io.IOException;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

class GameCanvas extends MyCanvas {

  boolean cursorKeys= false;
  private Cubrix midlet;
  private Image[] cube = null;
  private Image markSet = null;
  private Image gameScreen = null;
  private Image playField = null;
  private Image numbers = null;
  private Image shutter = null;
  private MenuItem cmMainMenu;
  private MenuItem cmPause;
  private Random random;  
  /**
   * Scratch image the size of the field, used as a snapshot whenever the field picture is shifted
   * onto itself.
   */
  private Image tmpPf;
  private Graphics tmpG;
  private int actualCube;
  private int rotPos = 0;
  private int xPos;
  private int yPos;
  private int formerFallState;
  private int fallStateBeforeMenu;
  private int speed;
  /**
   * Ticks left in the current state: the falling cube steps down when it reaches zero, and states
   * 9 and 13 use it as a timer.
   */
  private int countDown;
  /**
   * Indexed [column 0-4][row 0-6][slot]: slot 0 holds the cube number or -1 for empty, slot 1 the
   * rotation 0-3, and slot 2 the mark bits.
   */
  private int[][][] pfRaster;
  public boolean ready= true;
  private boolean drop = false;
  private int xMark = 0;
  private int yMark = 0;
  private int clrPhase = 0;
  private int clrCount;
  private int scoreAdder;
  /**
   * Point multiplier: 1 for the matches made by a landing, raised by one each time cleared cubes
   * let the field settle into new matches.
   */
  private int chainReaction;
  private int level;
  private int levelJump;
  private int score;
  private int cubesToGo;
  private int range;
  private int offset;
  private int deltaX;
  /**
   * Landings left until hoverLine pushes a row in from below; reloaded from column 5 of
   * levelConfig.
   */
  private int nextHover;
  /**
   * Cubes below 24 drawn since the last one-colour cube; getNextCube refuses one-colour cubes
   * until this exceeds 3.
   */
  private int lastOneColorBrick;
  private int cubeNum = 27;
  private int pfX = 10;		//x position of playfield
  private int pfY = 25;		//y position of playfield
  private int cubeSize = 13;	//size of a cube in pixels
  private int pfWidth = 65;
  private int pfHeight = 91;
  private int levelLength = 30;
  private boolean paused = false;
  private boolean pausedForMenu = false;
  private boolean initPause = false;
  
  //colors of the four sides of each cube, -1 means no color
  static int[][] cubeColors = {  {2,4,2,4},{1,0,1,0},{8,6,8,6},{7,5,7,5},{5,2,5,0},
			     {4,1,4,3},{7,5,7,3},{8,2,1,2},{0,2,0,4},{3,0,3,2},
		    	     {0,2,3,6},{5,7,0,3},{7,0,6,5},{8,1,4,2},{1,2,3,7},
			     {0,8,4,5},{8,0,6,-1},{7,-1,2,3},{1,4,-1,5},{0,-1,2,1},
		             {-1,2,-1,4},{0,-1,6,-1},{-1,4,-1,5},{1,-1,8,-1},{5,-1,-1,-1},
			     {0,-1,-1,-1},{1,-1,-1,-1} };

  //speed, cubesToGo, lines to fill, cube offset, cube range, hover interval
  static int[][] levelConfig = { {0},{20,20, 0,0,10,500}, {20,30, 0,0,12,500},
				       {19,40, 1,0,14,500}, {19,40, 1,4,12,500}, 
				       {18,45, 2,4,10,500}, {18,50, 2,6,12,500},
				       {17,50, 3,6,12,500}, {17,55, 4,8,10,500} ,{16,55, 4,10,10,500},
				       {16,60, 4,12,10,500}, {15,60, 3,13,10,25}, {15,60, 3,14,10,25},
				       {14,70, 3,12,14,24}, {14,75, 3,16,8,24},  {13,75, 2,15,10,24},
				       {13,80, 2,16,10,24}, {12,80, 2,12,14,17}, {12,90, 1,10,17,13},
				       {11,90, 1, 5,22,12}, {12,100, 0,0,27,10}
  };    

  /**
   * Mark-slot bits: the four side bits record which neighbours a cube matches, and MARKED flags it
   * for removal; drawMarks relies on top, right, bottom, left being 1, 2, 4, 8.
   */
  static int TOPMARK 	= 1;
  static int RIGHTMARK 	= 2;
  static int BOTTOMMARK = 4;
  static int LEFTMARK 	= 8;
  static int MARKED 	= 16;
  static int PAUSED 	= 10;

  /**
   * Loads /cube0.png to /cube26.png, each a strip of rotation frames, plus the screen, mark, digit
   * and shutter images; an IOException stops loading at that file and leaves the rest null.
   */
  public GameCanvas(Cubrix midlet) {
    super(midlet);
    this.midlet= midlet;
    menu= new MenuCanvas(midlet);
    cmMainMenu = new MenuItem("main menu");
    cmPause = new MenuItem("pause (0)");
    menu.addCommand(cmPause);
    menu.addCommand(cmMainMenu);
    
    cube= new Image[cubeNum];
    tmpPf = Image.createImage(pfWidth,pfHeight);
    tmpG = tmpPf.getGraphics();
    int ix=0;
    try {
      String imageName;
      while (ix < cubeNum) {
  	imageName= "/cube"+(new Integer(ix)).toString()+".png";
  	cube[ix]= Image.createImage(imageName);
  	ix++;
      }
      gameScreen= Image.createImage("/gamescreen.png");
      markSet= Image.createImage("/marking.png");  
      numbers= Image.createImage("/numbers.png");
      shutter= Image.createImage("/shutter.png");
    } catch (IOException ex) {
       System.out.println("Unable to locate or read image file(s)");
    }
  }
  
  /**
   * Resets all game state for the start level; settings are read through getLevel, so levels past
   * 20 reuse row 20, and starting on level 10 gives 1000 points.
   */
  public void initGame(int level) {
    fallState= 0;
    this.level= level;
    formerFallState= -1;
    fallStateBeforeMenu= -1;
    // Must exist before initPlayField, whose fillLines draws cubes from it.
    random= new Random((new Date()).getTime());
    speed= levelConfig[getLevel()][0];
    cubesToGo= levelConfig[getLevel()][1];  
    offset= levelConfig[getLevel()][3];  
    range= levelConfig[getLevel()][4];
    nextHover= levelConfig[getLevel()][5];
    countDown= speed;
    initPlayField();
    actualCube= getNextCube();
    xPos= 2;
    yPos= 0;
    deltaX= 0;
    if (level==10) {
      score= 1000;
    } else 
      score= 0;
    lastOneColorBrick=0;
    init= true;
    paused= false;
    pausedForMenu= false; 
    ready= true;
    repaint(); 
  }

  /**
   * The background is drawn only while init is set, so later repaints redraw just the field, the
   * level, the cube count and the score over it; when paused, the field is covered in white with a
   * message instead.
   */
  protected void paint( Graphics g ) {
    if (init) {
      g.drawImage(gameScreen,0,0,Graphics.TOP | Graphics.LEFT);
      init=false;
    }
    if (paused){
      g.setColor(255,255,255);
      g.fillRect(pfX,pfY,playField.getWidth(),playField.getHeight());
      g.setClip(0,0,getWidth(),getHeight());
      g.setColor(255,255,255);
      g.fillRect(27,53,34,10);
      g.setColor(0,0,0);
      g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
      g.drawString("paused",44,45,Graphics.HCENTER | Graphics.BASELINE ); 
      g.drawString("press 0 to",44,60,Graphics.HCENTER | Graphics.BASELINE );   
      g.drawString("continue",44,72,Graphics.HCENTER | Graphics.BASELINE );    
    } else 
      g.drawImage(playField,pfX,pfY,Graphics.TOP | Graphics.LEFT);
    //cleanup level indicator
    g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM));
    g.setColor(255,255,255);
    g.fillRect(92,101,25,15);
    g.setColor(0,0,0);
    g.drawString((new Integer(level)).toString(),107,111,Graphics.HCENTER | Graphics.BASELINE );
    //cleanup cube number indicator
    g.setColor(255,255,255);
    g.fillRect(93,33,25,15);
    //cube number indikator
    g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
    g.setColor(0,0,0);
    if (cubesToGo>-1)  
      g.drawString((new Integer(cubesToGo)).toString(),107,41,Graphics.HCENTER | Graphics.BASELINE );
    else
      g.drawString("---",107,41,Graphics.HCENTER | Graphics.BASELINE );    
    drawScore(g,94,70,score);
    switch(fallState) {
      case 0: 
        {int xc= xPos*cubeSize+pfX;
        int yc= yPos*cubeSize+pfY;
        // Clipping to one cell and shifting the strip left by rotPos cells shows the frame for the
        // current rotation; for example, rotPos 2 draws the strip 26 pixels left of the cell.
        g.setClip(xc,yc,cubeSize,cubeSize);
        if (!paused) 
          g.drawImage(cube[actualCube],xc-rotPos*cubeSize,yc,Graphics.TOP | Graphics.LEFT);
        }break;
      case 9:
        g.setClip(0,0,getWidth(),getHeight());
        g.setColor(255,255,255);
        g.fillRect(15,53,60,10);
        g.setColor(0,0,0);
        g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
        g.drawString("GAME OVER",43,60,Graphics.HCENTER | Graphics.BASELINE );       
      break;
      default: 
    }  
  }
  
  /**
   * Pauses when the canvas leaves the screen, unless it is already paused or left for the menu.
   */
  protected void hideNotify () {
    if (!pausedForMenu && !paused)
      togglePause();
  }

  /**
   * Nothing moves while paused or in the menu, but pending menu and pause requests are still
   * applied at the end. States: 0 falling, 1 find matches, 2-4 draw marks, 5-6 score and wipe
   * marked cubes, 9 game over, 12-13 level finished.
   */
  public synchronized void doGamePlay() {
    if (!paused && !pausedForMenu )
    switch (fallState) {
      case 0: //the player moves the falling cube
        countDown--;
        // A sideways move from keyPressed is applied once, only into an empty cell within columns
        // 0-4 of the same row, then cleared.
        if ((deltaX==1 && xPos < 4 && pfRaster[xPos+deltaX][yPos][0]==-1) ||
  	 (deltaX==-1 && xPos > 0 && pfRaster[xPos+deltaX][yPos][0]==-1)) 
  	xPos= xPos + deltaX;
        deltaX= 0;
        if (countDown < 1) {
  	if (wayDownIsFree()) {
  	  yPos++;
  	  countDown= speed;
  	} else {
  	  // Landing writes the cube into grid and image, starts a match round with chainReaction 1,
  	  // and sets the spawn cell (2,0) for state 1 to test.
  	  putCubeInPlayField();
  	  rotPos= 0;
  	  clrCount= 0;
  	  chainReaction=1;
          fallState= 1;
          xPos= 2;
          yPos= 0;
          nextHover--;
  	  if (drop) {
  	    speed= levelConfig[getLevel()][0];
  	    drop= false;
  	  }
  	  deltaX= 0;
  	  // State 1 leaves this count untouched, so the next cube waits six ticks longer than usual
  	  // before its first step down.
  	  countDown= speed+6;
  	 }//endof //endif wayIsfree  
        }
      break;
      case 1:
        // The turn ends once no match is found, which is also where a chain stops after
        // clearMarkedCubes.
        if (checkPfRaster()) {
          scoreAdder = 1;
          fallState= 2;
        } else {//end of marking/clearing
          ready= false;
          // xPos and yPos are the spawn cell (2,0) here; a cube there ends the game.
          if (pfRaster[xPos][yPos][0]==-1) {
  	// Once the cube quota is used up, state 12 starts closing rows from row 0.
  	if (cubesToGo<=0 && levelConfig[getLevel()][1]>=0 ) {
  	  yMark=0;
  	  fallState=12;
  	} else {
            fallState= 0;
            actualCube= getNextCube();
            // When the landing count runs out, a row is pushed in; if row 0 is occupied the push
            // overflows and the game ends, and if the cells under the spawn point are filled the
            // push is retried after three more landings.
            if (nextHover<=0) {
  	    nextHover= levelConfig[getLevel()][5];
    	    if (!rowIsClear(0)) {
  	      fallState= 9;
  	      countDown= 30;
  	      hoverLine();
  	      ready= true;
  	      break;
  	    } else if (clearForHover()) { 
  	      hoverLine();
  	    } else
  	      nextHover=3;
            }
            xPos= 2;
            yPos= 0; 
  	}	
          } else {//start position is blocked
  	  fallState= 9;
  	  countDown= 30;
          }
          // Sets every mark slot to 0, so the next checkPfRaster starts with no marks.
          clearUnusedMarks(); 
          ready= true;
          
        }
      break;
      case 2:
        xMark=0;
        yMark=0;
        fallState= 3;
      break;
      case 3: 
        {boolean markFound= false;
        while (markFound==false) {
          markFound= drawMarks(xMark,yMark);
          if (markFound==false) 
            if (xMark < 4)
  	  xMark++;
  	else {
  	  xMark=0;
  	  yMark++;
  	  if (yMark > 6) //end of raster
  	    markFound=true;  
  	}
        }//end of while []
        if (yMark > 6) {
          fallState= 5;
          xMark=0;
          yMark=0;
        } else
          fallState=4;
        }
      break;
      // Idle tick, so marks appear one every two ticks.
      case 4: 
        fallState= 3;
      break;
      case 5: 
        {boolean lastMark=false;
        while (lastMark==false) {
          // drawMarks has cleared every side bit by now, so a nonzero slot holds only MARKED and
          // marks the next cube to wipe.
          lastMark= pfRaster[xMark][yMark][2]!=0;
          if (lastMark==false)
  	if (xMark < 4)
  	  xMark++;
  	else {
  	  xMark= 0;
  	  yMark++;
  	  if (yMark > 6) //end of raster 
  	    lastMark= true; 
  	}
        }//end of while []
        if (yMark > 6) {
          // No marked cube is left: the marked cubes are removed, the columns drop, and matching
          // runs again with a higher multiplier.
          clearMarkedCubes();
          fallState= 1;
          chainReaction++;
        } else {
          fallState= 6;
          clrPhase= 0;
          // Points are counted per cube as it is picked for wiping.
          increaseScore();
        }
        }
      break;
      case 6: 
        // Each tick draws two white frames, one pixel further in each; after four ticks clrPhase
        // is 8, above cubeSize/2 = 6, and the scan moves on.
        clearMarkedCube(xMark,yMark,clrPhase);
        clrPhase++;
        clearMarkedCube(xMark,yMark,clrPhase);
        clrPhase++;
        if (clrPhase>cubeSize/2) {
          fallState= 5;
          xMark++;
          if (xMark > 4) {
 	    xMark= 0;
 	    yMark++;
  	    // The wiped cube was the last cell (4,6), so the clearing is finished here instead of in
  	    // state 5.
  	    if (yMark > 6) { //last mark
              clearMarkedCubes();
              fallState= 1;
              chainReaction++;
            }
          }
        }
      break;
      case 9: //game over
        countDown--;
        // When the 30-tick countdown reaches 20, a game past level 10 is recorded and the high
        // score is checked; at 0 the title returns.
        if (countDown ==20) {
  	if (level>10) {
  	  ready= false;
          midlet.addLevel10Solved();
          storeLevel10Solved();
  	  ready= true;
  	}	
  	handleHighScore();
        }
        if (countDown <= 0) {
  	midlet.switchToTitle();
          midlet.showTitleCanvas();
        }
      break;
      case 12:
        // Shutters close empty rows from the top, one per tick, each worth 3 points per capped
        // level, stopping at the first occupied row or after row 6.
        if (yMark < 7 && rowIsClear(yMark)) {
          paintShutter(yMark);
  	score= score + (3*getLevel());
          yMark++;
        } else {
          countDown= 15;
          fallState= 13;
        }
      break;
      case 13:
        countDown--;
        // After 16 idle ticks the next level starts with its own settings and a new field; the
        // score carries over.
        if (countDown < 0) {
          level++;
          speed= levelConfig[getLevel()][0];  
          cubesToGo= levelConfig[getLevel()][1];
          countDown= speed;
          offset= levelConfig[getLevel()][3];
          range= levelConfig[getLevel()][4];
          nextHover= levelConfig[getLevel()][5];
          initPlayField();
          xPos= 2; 
          yPos= 0;
          countDown= speed;
          fallState= 0;
        }
      break;
    }
    // Menu and pause requests take effect only here, after the tick's state work.
    if (initMenu) {
      initMenu= false;
      init= true;
      pausedForMenu= true;
      midlet.startMenu(this);
    }
    if (initPause) {
      initPause= false;
      paused= true;
    }
  }

  /**
   * Row 6 is the bottom, so a cube there cannot move; otherwise the cell below must be empty.
   */
  private boolean wayDownIsFree() {
    if (yPos>5)
      return false;
    else if (pfRaster[xPos][yPos+1][0]!=-1)
      return false;
    return true;
  }

  /**
   * Stamps the cube at (xPos,yPos) with rotation rotPos into image and grid; callers set those
   * fields first.
   */
  private synchronized void putCubeInPlayField() {
    Graphics g= playField.getGraphics();   
    int xc= xPos*cubeSize;
    int yc= yPos*cubeSize;
    g.setClip(xc,yc,cubeSize,cubeSize);
    g.drawImage(cube[actualCube],xc-rotPos*cubeSize,yc,Graphics.TOP | Graphics.LEFT);
    pfRaster[xPos][yPos][0]= actualCube; //0- actual cube
    pfRaster[xPos][yPos][1]= rotPos;     //1- cubes its rotation
  }

  private void paintShutter(int zeile) {
    Graphics g= playField.getGraphics();   
    int yc= zeile*cubeSize;
    g.drawImage(shutter,0,yc,Graphics.TOP | Graphics.LEFT);
  }
  
  /**
   * Ignored during game over. Keys 8, 5, 4 and 6 act only while a cube falls: 8 drops it at speed
   * 1 until landing, 5 turns it a quarter, and 4 and 6 request a move. Key 0 toggles pause.
   */
  protected void keyPressed(int keyCode) {
    if (fallState==9)
      return; //game over
    if (fallState==0) 
      switch (keyCode) {
        case KEY_NUM8 : drop= true; speed= 1; countDown= 1; break;
        case KEY_NUM5 : rotPos= (rotPos + 1) % 4;  break;
        case KEY_NUM4 : deltaX = -1; break;
        case KEY_NUM6 : deltaX = 1; break;
      }
    if (keyCode==KEY_NUM0)
      togglePause();
  }

  /**
   * Unpausing is immediate, while pausing only sets initPause, which doGamePlay applies at the end
   * of its tick; a finished game cannot be paused.
   */
  private void togglePause() {
    if (paused) {
      cmPause.setText("pause (0)");
      paused= false;
    }else if (fallState!=9) {
      initPause=true;
      cmPause.setText("continue");
    }
  }
  
  /**
   * Leaving for the title while paused resets the pause item's label.
   */
  public void menuAction(MenuItem item) {
    if (item == cmMainMenu) {
      midlet.switchToTitle();
      if (paused)
        cmPause.setText("pause (0)");   
    } else if (item==cmPause)
      togglePause();
  }
  
  public void continueGameFromMenu() {
    pausedForMenu = false;
    init=true;
  }

  /**
   * Draws numbers from offset to offset+range-1 until one is accepted: below 24 always, 24 and
   * above only after at least four lower ones. On level 1, offset 0 and range 10 give 0 to 9.
   */
  private int getNextCube() {   
  // one color cubes (24 and above) only come after more than 3 other cubes
    boolean nextCube=false;
    int nextNum=0;
    while (nextCube == false) {
      nextNum=Math.abs(random.nextInt()) % range + offset; 
      if (nextNum<24) {
        lastOneColorBrick++;
        nextCube= true;
      } else {
        if (lastOneColorBrick >3) {
          nextCube=true;
          lastOneColorBrick=0;
        }
      }
    }
    return nextNum;
  }

  /**
   * The 65-by-91 image is 5 by 7 cells of 13 pixels; bottom rows are then prefilled as set in
   * column 2 of levelConfig.
   */
  private void initPlayField() {
    playField= Image.createImage(pfWidth,pfHeight);
    pfRaster= new int[5][7][3]; //0-type,1-rotataion, 2-mark (painted,unpainted)
    int ix=0;
    int iy=0;
    while (ix<5) {
      iy=0;
      while(iy<7) {
        pfRaster[ix][iy][0]=-1;
        pfRaster[ix][iy][2]=0;
        iy++;
      }
      ix++;
    }
    if (levelConfig[getLevel()][2] > 0) //level starts with filled lines
      fillLines(levelConfig[getLevel()][2]); //we just fill in lines
  }

  private boolean rowIsClear(int line) {
    int ix=0;
    while (ix<5) {
      if (pfRaster[ix][line][0] != -1)
        return false;
      ix++;
    }
    return true;
  }

  /**
   * After a push these cells become (1,0), the spawn cell (2,0), (3,0) and (2,1), so all four must
   * be empty.
   */
  private boolean clearForHover() {
    if (pfRaster[1][1][0] != -1)
      return false;
    else if (pfRaster[2][1][0] != -1)
      return false;
    else if (pfRaster[3][1][0] != -1)
      return false;
    else if (pfRaster[2][2][0] != -1)
      return false;
    return true;
  }

  /**
   * The four side helpers read cubeColors as top 0, right 1, bottom 2, left 3, shifted by
   * rotation: with rot 1, top reads 3, right 0, bottom 1 and left 2, so each step turns the
   * colours one side clockwise. An empty cell gives -1, which never matches.
   */
  private int leftColor(int cube, int rot) {
    if (cube > -1)
      return cubeColors[cube][(7-rot)%4];
    else 
      return -1;
  }
  
  private int rightColor(int cube, int rot) {
    if (cube > -1)
      return cubeColors[cube][(5-rot)%4];
    else 
      return -1;
  }
  
  private int topColor(int cube, int rot) {
    if (cube > -1)
      return cubeColors[cube][(4-rot)%4];
    else 
      return -1;
  }
  
  private int bottomColor(int cube,int rot) {
    if (cube > -1)
      return cubeColors[cube][(6-rot)%4];
    else 
      return -1;
  }
  
  /**
   * A cube is marked only when at least two sides match; each matching neighbour then gets the
   * facing bit and MARKED even with one match. For example, matching left and top gives
   * LEFTMARK|TOPMARK|MARKED, with RIGHTMARK|MARKED on the left neighbour and BOTTOMMARK|MARKED on
   * the top one.
   */
  private boolean checkPfRaster() {
    int xx =0;
    int yy = 0;
    boolean markFound =false;
    while (yy < 7) {
      xx= 0;
      while (xx <5) {
        int nachbarn=0;
        int cube=pfRaster[xx][yy][0];
       	int rot= pfRaster[xx][yy][1];
        int myMark= 0;
       	if (cube!=-1) {
                //left side
                if (xx>0) {
            	int col= leftColor(cube,rot);
            	if ((col!=-1) && (col==rightColor(pfRaster[xx-1][yy][0],pfRaster[xx-1][yy][1]))) {
              	  nachbarn++;
          	  myMark = myMark | LEFTMARK | MARKED;  
            	}	
          	}    
          	//right side
          	if (xx <4) {
            	int col= rightColor(cube,rot);  
            	if ((col!=-1) && (col==leftColor(pfRaster[xx+1][yy][0],pfRaster[xx+1][yy][1]))) {
              	  nachbarn++;
          	  myMark = myMark | RIGHTMARK | MARKED;
            	}
          	}        
          	//top side
          	if (yy>0) {
            	int col= topColor(cube,rot);
            	if ((col!=-1) && (col==bottomColor(pfRaster[xx][yy-1][0],pfRaster[xx][yy-1][1]))) {
              	  nachbarn++;
          	  myMark = myMark | TOPMARK | MARKED;
            	}
          	}  
          	//bottom side
          	if (yy <6) {
            	int col= bottomColor(cube,rot);
            	if ((col!=-1) && (col==topColor(pfRaster[xx][yy+1][0],pfRaster[xx][yy+1][1]))) {
              	  nachbarn++;
          	  myMark = myMark | BOTTOMMARK | MARKED;
            	}
          	}  
          	if (nachbarn > 1) {
            	  markFound=true;
            	  pfRaster[xx][yy][2]= pfRaster[xx][yy][2] | myMark;
            	  if ((myMark & LEFTMARK)==LEFTMARK)
          	    pfRaster[xx-1][yy][2]= pfRaster[xx-1][yy][2] | RIGHTMARK | MARKED;
        	  if ((myMark & TOPMARK)==TOPMARK)
          	    pfRaster[xx][yy-1][2]= pfRaster[xx][yy-1][2] | BOTTOMMARK | MARKED;
        	  if ((myMark & RIGHTMARK)==RIGHTMARK)
          	    pfRaster[xx+1][yy][2]= pfRaster[xx+1][yy][2] | LEFTMARK | MARKED;
        	  if ((myMark & BOTTOMMARK)==BOTTOMMARK)
          	    pfRaster[xx][yy+1][2]= pfRaster[xx][yy+1][2] | TOPMARK | MARKED;
          	}
        }//we got a brick
        xx++;
      }
      yy++;
    }
    return markFound;
  }

  /**
   * Fills lines*5 cells from the bottom left, left to right and then upward, choosing a cube and
   * rotation whose bottom and left sides do not match the cubes below and to the left; up to four
   * rotations are tried before a new cube is drawn.
   */
  private void fillLines(int lines) {
    int anzahl= lines * 5;
    boolean nextCube= false;
    xPos=0;
    yPos=6;
    int ix=0;
    while (ix <anzahl) {
      nextCube= false;
      while (nextCube==false) { 
        actualCube= getNextCube();
        rotPos= 0;
        while (nextCube==false && rotPos<4) {
          nextCube= true;
          if (yPos < 6) {
   	    int farbe=bottomColor( actualCube,rotPos );
   	    if (farbe != -1 && farbe == topColor(pfRaster[xPos][yPos+1][0],pfRaster[xPos][yPos+1][1] ))
   	      nextCube= false;
          }
          if (xPos > 0) {
   	    int farbe=leftColor( actualCube,rotPos );
   	    if (farbe != -1  && farbe == rightColor(pfRaster[xPos-1][yPos][0],pfRaster[xPos-1][yPos][1] ))
   	      nextCube= false;
	  }
          if (nextCube == false) 
            rotPos++;
        } 
      }
      putCubeInPlayField();
       xPos++;
       if (xPos > 4) {
         xPos= 0;
         yPos--;      
       }
      ix++;
    }
  }

  /**
   * Moves image (via tmpPf) and grid up one row, overwriting row 0, then fills row 6 with cubes
   * whose top and left sides do not match; one-colour cubes skip further turns. actualCube is
   * restored, but xPos, yPos and rotPos stay changed.
   */
  private void hoverLine() {
    int tmpCube= actualCube;
    tmpG.drawImage(playField,0,-cubeSize,Graphics.TOP | Graphics.LEFT);
    Graphics g= playField.getGraphics();
    g.drawImage(tmpPf,0,0,Graphics.TOP | Graphics.LEFT);
    int zeile=1;
    while (zeile <7) {
      int spalte=0;
      while (spalte < 5) {
        pfRaster[spalte][zeile-1][0]= pfRaster[spalte][zeile][0];
        pfRaster[spalte][zeile-1][1]= pfRaster[spalte][zeile][1];
        spalte++;
      }
      zeile++;
    }
    xPos=0;
    yPos=6;
    int ix=0;
    while (ix < 5) {
      boolean nextCube= false;
      while (nextCube==false) {
        actualCube= getNextCube();
        rotPos= 0;
        while (nextCube==false && rotPos<4) {
          nextCube= true;
            int farbe= topColor(actualCube,rotPos);
   	    if (farbe != -1 && farbe == bottomColor(pfRaster[xPos][yPos-1][0],pfRaster[xPos][yPos-1][1]) )
   	      nextCube= false;
          if (xPos > 0) {
   	    int color= leftColor( actualCube,rotPos );
   	    if (color!=-1 && color == rightColor(pfRaster[xPos-1][yPos][0],pfRaster[xPos-1][yPos][1] ))
   	      nextCube= false;
	  }
          if (nextCube == false) {
            if (actualCube > 23) //one color cube, rotating does not help
              rotPos = 4;
            else
              rotPos++;
          }
        } 
      }
      putCubeInPlayField();
      xPos++;
      ix++;
    }
    actualCube= tmpCube;
  }
  
  /**
   * Draws at most one mark per call: the lowest side bit in order top, right, bottom, left, plus
   * the facing mark on the neighbour. It clears both bits but keeps MARKED; 27, 23, 30 and 29 are
   * 31 without BOTTOMMARK, LEFTMARK, TOPMARK and RIGHTMARK.
   */
  private boolean drawMarks(int xm, int ym) {
    Graphics g= playField.getGraphics();
    boolean markDone = false;
    int mark = pfRaster[xm][ym][2];
    if (mark==0)
      return markDone;
    int val = 1;
    int markNum = 0;
    while (markNum < 4 && markDone==false) {
      if ((mark & val)==val){ 
        drawMark(g,xm,ym,markNum);
        markDone= true;
        mark= mark & (31-val);
        pfRaster[xm][ym][2]= mark;
        switch (markNum) {
  	case 0: 
  	  drawMark(g,xm,ym-1,2);
          pfRaster[xm][ym-1][2]= pfRaster[xm][ym-1][2] & 27;   
  	break;
  	case 1:
  	  drawMark(g,xm+1,ym,3);
          pfRaster[xm+1][ym][2]= pfRaster[xm+1][ym][2] & 23; 
  	break;
  	case 2: 
  	  drawMark(g,xm,ym+1,0);
  	  pfRaster[xm][ym+1][2]= pfRaster[xm][ym+1][2] & 30;
  	break;
  	case 3: 
  	  drawMark(g,xm-1,ym,1);
  	  pfRaster[xm-1][ym][2]= pfRaster[xm-1][ym][2] & 29;
  	break;
        }
      }
      val= val * 2;
      markNum++;
    }//end of while []
    return markDone;
  }
  
  /**
   * markSet holds one 13-pixel frame per direction, 0 top to 3 left, and the clip shows only the
   * frame for richtung.
   */
  private void drawMark(Graphics g, int xm, int ym, int richtung) {
    int xc= xm*cubeSize;
    int yc= ym*cubeSize;
    g.setClip(xc,yc,cubeSize,cubeSize);
    g.drawImage(markSet,xc-richtung*cubeSize,yc,Graphics.LEFT | Graphics.TOP);
  }

  /**
   * The first three cubes since landing add scoreAdder each; from the fourth on it doubles, up to
   * 64, and the total is multiplied by chainReaction. For example, five cubes in the first round
   * give 1+1+1+2+4 = 9; clrCount carries across chain rounds.
   */
  private void increaseScore() {
    clrCount++;
    if (clrCount > 3 && scoreAdder < 64)     
      scoreAdder= scoreAdder * 2; 
    score= score+ (scoreAdder * chainReaction);
    if (cubesToGo >0)
      cubesToGo--;
  }

  /**
   * Draws a white outline phase pixels in from the cell edge, wiping the cube from the rim inward.
   */
  private void clearMarkedCube(int xm, int ym, int phase) {
    int xc= xm * cubeSize;
    int yc= ym * cubeSize;
    Graphics g= playField.getGraphics();
    g.setColor(255,255,255);
    g.drawRect(xc+phase,yc+phase,cubeSize-2*phase-1,cubeSize-2*phase-1);
  }
 
  /**
   * Per column, finds the first run of marked cells from the top, moves everything above it down
   * by the run length in the image (from the tmpPf snapshot), and blanks the top cells. A run that
   * ends above an unmarked cell triggers a fresh snapshot and rescan, so later runs go in turn.
   * For example, with rows 3-4 marked, rows 0-2 move to 2-4.
   */
  private void clearMarkedCubes() {
    tmpG.drawImage(playField,0,0,Graphics.TOP | Graphics.LEFT);
    Graphics g= playField.getGraphics();
    int xm=0;
    int ym=0;
    boolean nextrow = true;
    while (xm < 5) {nextrow=true;
      boolean markedRow=false;
      while (nextrow) {
        if (markedRow) {
          tmpG.drawImage(playField,0,0,Graphics.TOP | Graphics.LEFT);
        }  
        int ymStart= -1;
        int markedCount=0;
        ym=0;
        nextrow = false;
        while (ym <7 && nextrow ==false) {
          if ((pfRaster[xm][ym][2] & MARKED) == MARKED) {//marked??
            if (ymStart==-1) 
              ymStart= ym;
            markedCount +=1;
          } else if (ymStart != -1){ //kein markierter Brick
            nextrow=true;
          } 
          ym++;
        }
        if (ymStart != -1) {
          markedRow=true;
          int xc= xm * cubeSize;
          int yc= markedCount * cubeSize;
          g.setClip(xc,0,cubeSize,(ymStart+markedCount)*cubeSize);
          g.drawImage(tmpPf,0,yc,Graphics.TOP | Graphics.LEFT);
          g.setClip(0,0,playField.getWidth(),playField.getHeight());
          g.setColor(255,255,255);
          g.fillRect(xc,0,cubeSize,markedCount*cubeSize);
        } else 
          nextrow = false; 
        // The grid shift mirrors the image shift: each row from the run's end upward takes the row
        // markedCount above, and the top markedCount rows become empty and unmarked.
        ym= ymStart + markedCount -1;
        while (ym >=0) {
          if ((ym-markedCount) >=0)
            {//copy up above
            pfRaster[xm][ym][0]= pfRaster[xm][ym - markedCount][0];
            pfRaster[xm][ym][1]= pfRaster[xm][ym - markedCount][1];
  	    pfRaster[xm][ym][2]= pfRaster[xm][ym - markedCount][2];
            }
          else {     
            pfRaster[xm][ym][0]= -1;  
            pfRaster[xm][ym][2]= 0;
          }
          ym--;
        }
      }//end of while nextrow
      xm++;
    }
  }
  
  private void clearUnusedMarks() {
    int spalte=0;
    int zeile=0;
    while (spalte <5) {
      zeile=0;
      while (zeile < 7) {
  	pfRaster[spalte][zeile][2]=0;
  	zeile++;
      }
      spalte++;
    }
  }

  /**
   * Asks for a name only for a positive score when getHighPosition returns below 11.
   */
  public void handleHighScore() {
    if (midlet.getHighPosition(score) < 11 && score > 0) {
      midlet.getHighName(score);
    }
  }
 
  /**
   * Right-aligns the score in four 6-pixel slots, with digit d at x = 5*d in the strip. For
   * example, 57 gives zStart 2, so the 5 sits at xs+12 with the strip shifted left by 25.
   */
  private void drawScore( Graphics g,int xs,int ys,int score) {
    String ds= (new Integer(score)).toString();
    byte[] digits= ds.getBytes();
    int zStart= 4 - digits.length;
    int zPos;
    int imgX;
    int ix=0;
    while (ix < digits.length) {
      //shift the digit strip so the wanted digit lies in the clip
      imgX= xs - (digits[ix]-48)*5;
      zPos= (ix+zStart) * 6;
      g.setClip(xs+zPos,ys,5,8);
      g.drawImage(numbers,imgX+ zPos,ys,Graphics.TOP | Graphics.LEFT);
      ix++;
    } 
  }

  /**
   * Caps the index at 20, the last row of levelConfig, so later levels replay its settings.
   */
  private int getLevel() {
    if (level < 20)
      return level;
    else 
      return 20;
  } 
  
  /**
   * Opens the Level10 record store, creating it if absent, and closes it without writing records;
   * errors are only printed.
   */
  private void storeLevel10Solved() {
    RecordStore rs= null;
    try {
      rs= RecordStore.openRecordStore("Level10", true);
    } catch (Exception ex) {
      System.out.println("Fehler beim Anlegen von Recordset");
    }
   
    if (rs != null) {
      try {
        rs.closeRecordStore();
      } catch (Exception ex) {
        System.err.println(ex.toString() +"  (3)");
      }
      
    }
    rs= null;
  }
}
