/*
 * Runs a peg-solitaire applet on a rows-by-cols grid. init reads layout, colours, texts and the
 * starting board from applet parameters and a pattern file, then start launches a thread whose run
 * method loads the images once and repaints every half second. Pegs move by mouse: mouseDown picks
 * the cell under the pointer, mouseDrag shifts the drawn peg, and mouseUp snaps it to the nearest
 * cell, accepts only a jump over a peg into an empty cell, then scans the board for any remaining
 * jump to decide whether the game has ended. paint draws into an offscreen image and copies it
 * out; paint, mouseDown and mouseUp are synchronized on the applet so moves and drawing don't
 * interleave.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.io.DataInputStream;
import java.net.URL;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * All game state lives in fields shared by the animation thread and the AWT event handlers.
 */
public class PegOut extends Applet implements Runnable {
Image  backgroundImage = null;

Thread animator = null;

int width, height;
int cellWidth, cellHeight;
Color bgcolor,    // Panel colors
      fgcolor,    
      bColor, fColor,    // Buttons colors
      frameColor;        // Grid frame color

static final int ROWS = 4;
static final int COLS = 4;
int rows = ROWS;
int cols = COLS;

AudioClip errorSound = null;
AudioClip moveSound = null;

String errorFile = null;
String moveFile = null;
String bgname;
String overlayName = null;

int endState = 0;   // 0 game continues, 1 game over, 2 won

String linkUrl = "";
String linkTarget = "";
String newGameText = null;
String overText = null,
       winText = null;

Image offscreenImage = null;
Graphics offscreenGraphics = null;

/**
 * Index of the button under the pointer, or -1; mouseMove sets it, paint outlines that button in
 * red, and mouseDown treats it as a press on that button.
 */
int mouseOn = -1;

Rectangle[] buttons = new Rectangle[1];
String [] buttonLabels = {"New"};

boolean showCopyright = false;

Image overlayImage = null;
/**
 * Copies of cellWidth and cellHeight set at the end of init; paint and the mouse handlers place
 * cells with these.
 */
int xScale, yScale;

int totalGridCells;
/**
 * A cell holds -1 for no peg, or a value above -1 that both marks a peg and indexes imgs;
 * readPattern and mouseUp only store 0, the one loaded image.
 */
int[][] mainBoard = null;

/**
 * Pixel position of the grid's top-left corner, from the gamepos parameter.
 */
int startX = 0, startY = 0;
int overlayX = 0, overlayY = 0;

// images
int imgCount = 0;
String imageNames[];
Image[] imgs;

// global drag data
int selectRow = -1, selectCol = -1,
    dragX = -1,  dragY = -1;

/**
 * Pointer position from the last mouseMove or mouseDrag, reset to -1 by mouseExit.
 */
int lastMouseX = -1, lastMouseY = -1;

// information
int bestRecord = 100, myRecord = 0;

int infoX = 0,
    infoY = 0;
/**
 * Countdown for the unregistered screen; while it is above 0, paint draws only that screen and
 * mouseDown only opens the registration page.
 */
int freeMinutes = 0;


MediaTracker mt = null;
/**
 * Loading messages are drawn only while this is 1.
 */
int gotAll = 1;
/**
 * Set once run has loaded the images; paint draws nothing before it, and a restarted thread skips
 * loading.
 */
boolean nextReady = false;
boolean registered = false;
boolean freeClicked = false;


//---------------------------------------------------------------------------
// Applet structure
public final void init() {
	super.init();
	// Read before the resize at the end of init, so the panel keeps the size the page gave it.
	width  = size().width;    
	height = size().height;

  // Runs before anything is drawn so that registered is settled for paint and run.
  checkRegistration();

	bgname = getParameter("bgimage");
 	if (getParameter("errorfile") != null)
 		errorFile = getParameter("errorfile");
 	if (getParameter("movefile") != null)
 		moveFile = getParameter("movefile");

  imgCount = 1; 
	imageNames = new String[imgCount];

  imageNames[0] = getParameter("peg"); 
  imgs = new Image[imgCount];

  // Colour parameters are three space-separated integers, e.g. "255 255 255"; fewer tokens throw
  // ArrayIndexOutOfBoundsException here.
  int [] rgb = parseIntList( getParameter("panelbg") );
	bgcolor = new Color(rgb[0], rgb[1], rgb[2]);

  rgb = parseIntList( getParameter("panelfg") );
	fgcolor = new Color(rgb[0], rgb[1], rgb[2]);

  rgb = parseIntList( getParameter("buttonbg") );
  bColor = new Color(rgb[0], rgb[1], rgb[2]);
  rgb = parseIntList(getParameter("buttonfg") );
  fColor = new Color(rgb[0], rgb[1], rgb[2]);	

  cellWidth  = Integer.parseInt( getParameter("gridwidth") );
	cellHeight = Integer.parseInt( getParameter("gridheight") );

  rgb = parseIntList(getParameter("framecolor") ); 
  frameColor = new Color(rgb[0], rgb[1], rgb[2]);

  int [] pos = parseIntList( getParameter("newpos") );
	// The New button is a fixed 50x20 box at the two newpos coordinates.
	buttons[0] = new Rectangle(pos[0], pos[1], 50, 20);

  pos = parseIntList( getParameter("gamepos") );
	startX = pos[0];
	startY = pos[1];
	
	pos = parseIntList( getParameter("scorepos") );
	infoX = pos[0];
	infoY = pos[1];

  // overlink holds a URL and a frame target separated by '|', e.g. "none|_self"; both tokens are
  // needed, and a URL of "none" turns off the page jump that run makes at game end.
  String[] link = splitTokens( getParameter("overlink").trim() );
  linkUrl = link[0];
  linkTarget = link[1];

	rows = Integer.parseInt( getParameter("row") );
	cols = Integer.parseInt( getParameter("col") );

  // Ceiling for the best record; readPattern lowers it to the starting peg count.
  bestRecord = rows*cols;
	
  newGameText = getParameter("NewGameText");
  buttonLabels[0] = newGameText;
	overText = getParameter("OverText");
  winText = getParameter("WinText");
	
  if (errorFile != null)
		errorSound = getAudioClip(getDocumentBase(), errorFile);
		
  if (moveFile != null) 
  	moveSound = getAudioClip(getDocumentBase(), moveFile);
		
  // The board must exist with its final size before readPattern fills it.
  mainBoard = new int[rows][cols];
  readPattern();

	// Upper bound of the linear cell searches in mouseDown and mouseUp.
	totalGridCells = rows*cols;

  xScale = cellWidth;
  yScale = cellHeight;

	setBackground(bgcolor);
	setForeground(fgcolor);
	resize(width, height);
}

//---------------------------------------------------------------------------
public final void start() {
	// One animator at a time; stop clears the field, so a later start builds a new thread.
	if (animator == null) {
		animator = new Thread(this);
		animator.start();
	}
}

//===========================================================================
public final void stop() {
	if (animator != null && animator.isAlive())
		animator.stop();
	animator = null;
}

//===========================================================================
public final void run() {
	// Image loading runs only on the first pass of the thread; restarts go straight to the
	// animation loop.
	if (!nextReady) {
    Graphics gr = getGraphics();
 		mt = new MediaTracker(this);
 		for (int di = 0; di < imgCount; di++) {
      String loadingText = "Loading \"" + imageNames[di] + "\"...";

 			if (gotAll == 1) {
 				gr.setColor(Color.white);
  			gr.fillRect(0, 0, width, height);
  			gr.setColor(Color.black);
  			gr.drawString(loadingText, 4, 29);
  		}
  		imgs[di] = getImage(getDocumentBase(), imageNames[di]);
  		// Every image goes to one tracker, so waitForAll after each addition blocks until all
  		// images added so far are loaded; interruptions are ignored.
  		mt.addImage(imgs[di], di);
  		try {
        mt.waitForAll();
  		} catch (InterruptedException e) { };
  	}

    // background image
    if (bgname.equalsIgnoreCase("none"))
      backgroundImage = null;
    else {
	 		if (gotAll == 1) {
		 		gr.setColor(Color.white);
  			gr.fillRect(0, 0, width, height);
        gr.setColor(Color.black);
        String loadingText = "Loading \"" + bgname + "\"...";
  			gr.drawString(loadingText, 4, 29);
  		}
  		backgroundImage = getImage(getDocumentBase(), bgname);
  		mt.addImage(backgroundImage, 0);
  		try {
        mt.waitForAll();
  		} catch (InterruptedException e) { };
      // An image that failed to load has no size to tile by; the panel colour is used instead.
      if (backgroundImage.getWidth(this) <= 0) backgroundImage = null;
    }

    // overlayName is only compared with null here, so the overlay is loaded only when a name is
    // present.
    if (overlayName==null) overlayImage = null;
     else {
	 		if (gotAll == 1) {
		 		gr.setColor(Color.white);
  			gr.fillRect(0, 0, width, height);
        gr.setColor(Color.black);
        String loadingText = "Loading \"" + overlayName + "\"...";
  			gr.drawString(loadingText, 4, 29);
  		}
  		overlayImage = getImage(getDocumentBase(), overlayName);
  		mt.addImage(overlayImage, 1);
  		try {
        mt.waitForAll();
  		} catch (InterruptedException e) { };
    }

    resize(width, height);
   	repaint();
  	nextReady = true;
  }
  System.gc();

  // animation loop
  Graphics gr = getGraphics();
  int freeCount = 0;
  // The loop ends once stop clears animator or another thread replaces it.
  while (Thread.currentThread() == animator)
  {
  	// With a 500 ms sleep, garbage collection is requested roughly every 1001 passes, about 500
  	// seconds.
  	if (freeCount++>1000) {
   		freeCount = 0;
   		System.gc();
 		}
 
		// Paints directly rather than through repaint, so the board refreshes twice a second.
		paint(gr);
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) { }

    // Once the game ends and a link is configured, the page is opened and endState goes back to 0,
    // so the end text lasts until this point; with "none" the end text stays.
    if ((endState>0) && (linkUrl.equalsIgnoreCase("none")==false)) {  // game ended
      try {
        URL url = new URL(getDocumentBase(), linkUrl);
        getAppletContext().showDocument(url, linkTarget);
      }    
      catch(Exception e) {
        e.printStackTrace();
      }  
      endState = 0;
    }

    if (registered==false)
    {
      Date dt = new Date();
      int m = dt.getMinutes();
      int s = dt.getSeconds();
      // Unregistered: during the first 20 seconds of every minute divisible by ten, freeMinutes
      // counts down, e.g. at second 5 it is 15, and at second 20 it is 0 and normal play shows
      // again.
      if ((m%10 == 0) && (s<=20)) {
        freeMinutes = 20 - s; 
        // Below 3 the registration page opens by itself, unless the player already clicked the
        // unregistered screen.
        if ((freeMinutes<3) && (freeClicked==false))
          try {
            URL url = new URL(getDocumentBase(), "http://www.puzzlehouse.example/cgi-bin/unregistered.cgi?p=PegOut");
            getAppletContext().showDocument(url);
          } catch(Exception e) {
            e.printStackTrace();
          }  
      } else {
        freeMinutes = 0;
      }
    }

  }
}

/**
 * Splits on spaces and parses each token, e.g. "10 20" gives {10, 20}; a null list or a non-number
 * throws.
 */
final int[] parseIntList(String list) {
 StringTokenizer st = new StringTokenizer(list, " ");
 int[] intArray = new int[st.countTokens()];
 for(int i = 0; i < intArray.length; i++) 
    intArray[i] = Integer.parseInt(st.nextToken());
 return intArray;
}

/**
 * Splits on '|'; StringTokenizer skips empty tokens, so "a||b" gives two entries, not three.
 */
final String[] splitTokens(String list) {
 StringTokenizer st = new StringTokenizer(list, "|");
 String [] toks = new String[st.countTokens()];
 for(int i = 0; i < toks.length; i++) 
    toks[i] = st.nextToken();
 return toks;
}

/**
 * Skips the default clear-to-background and paints straight over, since paint always covers the
 * panel from the offscreen image.
 */
public final void update(Graphics g) 
{
  paint(g);
}

public final Dimension preferredSize() 
{
	return new Dimension(width, height);
}

//---------------------------------------------------------------------------
// Read the peg pattern
//---------------------------------------------------------------------------
public final void readPattern() 
{
  // Pattern file: one line per board row, each at least cols characters after trimming; '1' starts
  // with a peg, any other character is an empty cell.
  String strFileName = getParameter("pegpattern");
	strFileName = strFileName.trim();

	showStatus("Reading pattern file " + strFileName + "...");

  int count = 0;
  DataInputStream dis = null;
  try
  {
  	URL url;
 		// A name starting with "http" in any case is a full URL; anything else is relative to the
 		// document base.
 		if (strFileName.toUpperCase().startsWith("HTTP"))
  		url = new URL(strFileName);
  	else
  		url = new URL(getDocumentBase(), strFileName);

    dis = new DataInputStream(url.openStream());

    for (int i=0; i<rows; i++){
      // A missing line gives null from readLine and a short line fails in charAt; both land in the
      // catch below.
      String line = dis.readLine().trim();
      for (int j=0; j<cols; j++) 
        if (line.charAt(j) == '1') {
          // Every non-'1' cell becomes -1, so a jump may land on any such cell; there is no
          // separate off-board mark.
          mainBoard[i][j] = 0;
          count++;
        } else
          mainBoard[i][j] = -1;
    }
    dis.close();    
  } catch (Exception e) {
   	// Any read or parse failure is reported in the status bar, then the applet stops and the JVM
   	// exits.
   	showStatus("[Error]: Exception: " + e + " File = " + strFileName);
   	try { if (dis != null) dis.close(); } catch (Exception e2) { }
   	stop();     
   	System.exit(-1);
  }
  showStatus("");

  // bestRecord keeps the fewest pegs seen this session; starting at rows*cols, the first load sets
  // it to the starting count, e.g. 15, and myRecord restarts at that count.
  if (count<bestRecord) bestRecord = count;
  myRecord = count;
}

//---------------------------------------------------------------------------
public final synchronized void paint(Graphics g) {
  // The first call only creates the buffer and returns; the running thread's next call draws.
  if (offscreenGraphics == null) {
  	offscreenImage = createImage(width, height);
  	offscreenGraphics = offscreenImage.getGraphics();
    return;
  }

  if (nextReady==false) return;

  // unregistered version
  if (freeMinutes>0)
  {
    offscreenGraphics.setColor(Color.blue);
  	offscreenGraphics.fillRect(0, 0, width, height);

    offscreenGraphics.setColor(Color.white);

    String[] lines = {"\"PegOut\"", "by",  "www.puzzlehouse.example", "Click to register: " + freeMinutes};
    // Text block starts 30 px above centre; with height 300 the baselines are 120, 136, 149 and
    // 169, and the last line is yellow.
    int y = height/2 - 30;
    for (int i=0; i<lines.length; i++)
    {
      if (i==0) 
        offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 14)); 
        else 
        offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 11)); 
      int x = (width - offscreenGraphics.getFontMetrics().stringWidth(lines[i])) / 2;
      offscreenGraphics.drawString(lines[i], x, y);
      if (i==0) y = y + 16;
       else if (i==2) {
           y = y + 20;
           offscreenGraphics.setColor(Color.yellow);
       }
       else y = y + 13;
    }

    // Flush and exit
    g.drawImage(offscreenImage, 0, 0, this);
    return;
  }
 
  // Backgrounds
  if (backgroundImage != null)
    for (int y = 0; y < height-1; y += backgroundImage.getHeight(this))
      for (int x = 0; x < width-1; x += backgroundImage.getWidth(this))
        offscreenGraphics.drawImage(backgroundImage, x, y, this);
  else {
    // Panel background
  	offscreenGraphics.setColor(bgcolor);
  	// With no usable background image, the panel colour fills the whole buffer.
  	offscreenGraphics.fillRect(0, 0, width, height);
  }

  // Information
  offscreenGraphics.setColor(fgcolor);
  offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 11)); 
  // Best Record sits 12 px below My Record.
  offscreenGraphics.drawString("Best Record: " + bestRecord, infoX, infoY+12);
  offscreenGraphics.drawString("My Record: " + myRecord, infoX, infoY);

  // Buttons
  offscreenGraphics.setColor(fColor);
  for (int i = 0; i < buttons.length; i++) {
    offscreenGraphics.setColor(bColor);
    offscreenGraphics.fillRoundRect(buttons[i].x, buttons[i].y, buttons[i].width, buttons[i].height, 10, 10);
    if (i == mouseOn) 
      offscreenGraphics.setColor(Color.red);
    else
      offscreenGraphics.setColor(fColor);
    offscreenGraphics.drawRoundRect(buttons[i].x, buttons[i].y, buttons[i].width, buttons[i].height, 10, 10);

    // Label centred horizontally; its baseline is 5 px below the button's vertical middle.
    int x = buttons[i].x + (buttons[i].width - offscreenGraphics.getFontMetrics().stringWidth(buttonLabels[i])) / 2;
    int y = buttons[i].y + (buttons[i].height / 2) + 5;
    offscreenGraphics.drawString(buttonLabels[i], x, y);
  }

  // overlay and grid
  if (overlayImage != null)
    offscreenGraphics.drawImage(overlayImage, overlayX, overlayY, this);

  offscreenGraphics.setColor(frameColor);
  int firstx = startX;
  int lastx  = startX + cellWidth*cols;
  int y1     = startY;
  // rows+1 horizontal and cols+1 vertical lines frame the cells; 4x4 cells of 40 px give five
  // lines each spanning 160 px.
  for (int i = 0; i <= rows; i++) {
    offscreenGraphics.drawLine(firstx, y1, lastx, y1);
    y1 += cellHeight;
  }
  firstx = startX;
  y1     = startY;
  int y2 = startY + cellHeight*rows;
  for (int i = 0; i <= cols; i++) {
    offscreenGraphics.drawLine(firstx, y1, firstx, y2);
    firstx += cellWidth;
  }

  // board
  for (int r=0; r<rows; r++)
    for (int c=0; c<cols; c++) {
      int rx = c*xScale + startX;
      int ry = r*yScale + startY;

      // Pegs are centred in their cells; the selected one is skipped here and drawn at the drag
      // position below.
      if (mainBoard[r][c]>-1)
        if ((r!=selectRow) || (c!=selectCol))
		      offscreenGraphics.drawImage(imgs[mainBoard[r][c]], rx+(xScale-imgs[mainBoard[r][c]].getWidth(this))/2, ry+(yScale-imgs[mainBoard[r][c]].getHeight(this))/2, this);
    }

  // moving peg
  if ((selectRow>-1) && (selectCol>-1))
    if (mainBoard[selectRow][selectCol]>-1)
  		offscreenGraphics.drawImage(imgs[mainBoard[selectRow][selectCol]], dragX, dragY, this);

  // End text gets a 1 px blue outline from four offset copies, then white on top.
  if (endState>0) { // game won or over
    offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 20));
    String endText = overText;
    if (endState>1) endText = winText;
    int x = (width - offscreenGraphics.getFontMetrics().stringWidth(endText)) / 2;
    int y = height/2;
    offscreenGraphics.setColor(Color.blue);
    offscreenGraphics.drawString(endText, x, y-1);
    offscreenGraphics.drawString(endText, x, y+1);
    offscreenGraphics.drawString(endText, x-1, y);
    offscreenGraphics.drawString(endText, x+1, y);
    offscreenGraphics.setColor(Color.white);
    offscreenGraphics.drawString(endText, x, y);
  }

  // The notice shows only while the pointer has moved without dragging; mouseMove sets
  // showCopyright, and drag, enter and exit clear it.
  if ((registered==false) && (showCopyright)) {
    offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 11));
    String s = "PegOut (C) puzzlehouse.example 2006";
    int x = width - offscreenGraphics.getFontMetrics().stringWidth(s) - 4;
    int y = 10;
    offscreenGraphics.setColor(Color.black);
    offscreenGraphics.drawString(s, x, y);
    offscreenGraphics.drawString(s, x, y+2);
    offscreenGraphics.drawString(s, x-1, y+1);
    offscreenGraphics.drawString(s, x+1, y+1);
    offscreenGraphics.setColor(Color.white);
    offscreenGraphics.drawString(s, x, y+1);
  }

  // Flush and exit
  g.drawImage(offscreenImage, 0, 0, this);
}

//---------------------------------------------------------------------------
// Mouse interaction
//---------------------------------------------------------------------------
public final synchronized boolean mouseDown(Event evt, int x, int y) {
  // On the unregistered screen a click opens the registration page in a new window; freeClicked
  // stops run from opening it again.
  if (freeMinutes>0) {
    try {
      URL url = new URL(getDocumentBase(), "http://www.puzzlehouse.example/cgi-bin/unregistered.cgi?p=PegOut");
      getAppletContext().showDocument(url, "_blank");

    } catch(Exception e) {
      e.printStackTrace();
    }  
    freeClicked = true;
    return true;
  }
  // perform button click(s)
  int row = 0;
  int col = 0;
  selectRow = -1;
  selectCol = -1;

  // Finds the cell under the pointer by scanning every cell; after the game has ended the scan is
  // skipped, so nothing can be picked up.
  for (int i = 0; (i<totalGridCells) && (endState==0); i++) {

    col = i%cols;
    row = i/cols;

    int rx = col*xScale + startX;
    int ry = row*yScale + startY;
    if ((x>=rx) && (x < rx+xScale) && (y>=ry) && (y < ry+yScale)) {
    	// Found a click on a grid cell
    	selectRow = row;
    	selectCol = col;

      // Drag starts at the cell's top-left, which mouseDrag then shifts and mouseUp uses to find
      // the drop cell.
      dragX = rx;
      dragY = ry;

      break;
    }
  }

  //--- Check for button actions ---
  if (mouseOn > -1) {
    myRecord = 0;
    endState = 0;
    readPattern();
  } 

  repaint();
  return true;
}

public final boolean mouseDrag(Event evt, int x, int y) {

  // move the peg
  // record last move
  // Moves by the change since the last position recorded by mouseMove or a previous drag.
  int dx = x - lastMouseX;
  int dy = y - lastMouseY;

  dragX += dx;
  dragY += dy;

  lastMouseX = x;
  lastMouseY = y;

  // Dragging hides the notice until the next plain mouse move.
  showCopyright = false;
  repaint();
  return true;
}

/**
 * Checks the eight directions from (r, c) for a peg in the next cell and an empty cell two away,
 * bounds first; e.g. pegs at (0,0) and (0,1) with (0,2) empty return true on the first test.
 */
private boolean hasPossibleJump(int r, int c)
{
 
  if (c+2<cols)
    if ((mainBoard[r][c+1]>-1) && (mainBoard[r][c+2]==-1) )   // (r, c+2)
      return true;

  if ((c+2<cols) && (r-2>=0))
    if ((mainBoard[r-1][c+1]>-1) && (mainBoard[r-2][c+2]==-1) )   // (r-2, c+2)
      return true;

  if (r-2>=0)
    if ((mainBoard[r-1][c]>-1) && (mainBoard[r-2][c]==-1) )    // (r-2, c)
     return true;

  if ((c-2>=0) && (r-2>=0)) 
    if ((mainBoard[r-1][c-1]>-1) && (mainBoard[r-2][c-2]==-1) )    // (r-2, c-2)
     return true;

  if (c-2>=0)
    if ((mainBoard[r][c-1]>-1) && (mainBoard[r][c-2]==-1) )    // (r, c-2)
     return true;

  if ((c-2>=0) && (r+2<rows))
    if ((mainBoard[r+1][c-1]>-1) && (mainBoard[r+2][c-2]==-1) )   // (r+2, c-2)
      return true;

  if (r+2<rows)
    if ((mainBoard[r+1][c]>-1) && (mainBoard[r+2][c]==-1) )    // (r+2, c)
      return true;

  if ((r+2<rows) && (c+2<cols))
    if ((mainBoard[r+1][c+1]>-1) && (mainBoard[r+2][c+2]==-1) )   // (r+2, c+2)
      return true;

  return false;
}

public final synchronized boolean mouseUp(Event evt, int x, int y) {
  int cellX = 0,       
  	  cellY = 0,
      squaredDistance = 0;

  int midRow = -1, midCol = -1;
  // fix peg position
  if ((selectRow>-1) && (selectCol>-1)) {
    // find the grid cell closest to the dragged peg
    int xMid = dragX + xScale/2;
    // Centre of the dragged peg, taking dragX/dragY as its top-left.
    int yMid = dragY + yScale/2;

    int dist;

    int fromIndex = selectRow*cols+selectCol,
        nearestIndex = fromIndex;

    dist = xScale*xScale + yScale*yScale;

    // Nearest-centre search. dist starts at one cell diagonal squared (40x40 cells give 3200), so
    // a drop farther than that from every centre leaves nearestIndex at fromIndex and counts as an
    // invalid move.
    for (int i=0; i<totalGridCells; i++) {
        cellX = startX + (i%cols)*xScale + xScale/2;
        cellY = startY + (i/cols)*yScale + yScale/2;
        squaredDistance = (xMid - cellX)*(xMid - cellX) + (yMid - cellY)*(yMid - cellY);
        if (squaredDistance<dist) {
          dist = squaredDistance;
          nearestIndex = i;
        }
      }

    if (fromIndex!=nearestIndex)  { // dropped on another cell
      int r = nearestIndex/cols,
          c = nearestIndex%cols,
          rdist = Math.abs(selectRow - r),
          cdist = Math.abs(selectCol - c);

      // The drop must be two cells away in row or column and empty; e.g. (2,0) to (0,2) gives
      // rdist 2, cdist 2 and middle (1,1).
      if (((rdist==2) || (cdist==2)) && (mainBoard[r][c]==-1)) {
        // ...test mid peg
        midRow = (selectRow + r)/2;
        midCol = (selectCol + c)/2;
        // Rejects knight-like drops: (0,0) to (2,1) has rdist 2, cdist 1, so it is neither
        // straight nor exactly diagonal.
        if (((cdist==0) || (rdist==0) || (cdist==rdist)) && (mainBoard[midRow][midCol]>-1)) {
          // full move
          if (moveSound != null) moveSound.play();
          // The moved peg leaves its cell, lands at the target, and the jumped peg is removed.
          mainBoard[selectRow][selectCol] = -1;
          mainBoard[r][c] = 0;
          mainBoard[midRow][midCol] = -1;

          // myRecord counts pegs left, so each jump lowers it by one.
          myRecord--;
          if (myRecord<bestRecord) bestRecord = myRecord;

          int validMove = 0;

          // Stops at the first peg with a jump; break leaves the inner loop and validMove ends the
          // outer one.
          for (int r2=0; (r2<rows) && (validMove==0); r2++)
            for (int c2=0; c2<cols; c2++)
              if (mainBoard[r2][c2]>-1)
                if (hasPossibleJump(r2, c2)) {
                  validMove = 1;
                  break;
                }

          if (validMove==0) {
            // After the update above, myRecord equals bestRecord only when this game matched or
            // beat the session's fewest pegs; e.g. first game ends with 3 (win), next ends with 5
            // (over).
            if (myRecord==bestRecord)
              endState = 2; // won
            else
              endState = 1; // game over
          }
          
        } else {
          // invalid move
          if (errorSound != null) errorSound.play();
        }
      } else {
        // invalid move
        if (errorSound != null) errorSound.play();
      }
    } else {
      // invalid move
      if (errorSound != null) errorSound.play();
    }

    // finish moving peg
    selectRow = -1;
    // With no selection, paint draws every peg back in its cell.
    selectCol = -1;
  }

  repaint();
  return true;
}

/**
 * Maps each base-36 character of the uppercased source through an offset taken from the matching
 * key character, cycling through the key; characters outside 0-9 and A-Z produce nothing, so the
 * result can be shorter than the source.
 */
private String transformWithKey(String srcStr, String keyStr) {
  String dstStr = "";
  int kcounter = 0,
      dkeyValue = 0,
      numKey = 0;
  char dch, ch, kch;

  int keyLen = keyStr.length();
  String s = srcStr.toUpperCase();
  String k = keyStr.toUpperCase();

  for (int i=0; i<s.length(); i++) {

    kch = k.charAt(kcounter);
    if ((kch>=48) && (kch<=57)) dkeyValue = kch - 48;
     else if ((kch>=65) && (kch<=90)) dkeyValue = kch - (65-10);

    ch = s.charAt(i);

    numKey = 48;
    for (int j=0; j<36; j++) {
      dch = (char) (numKey + ((j+dkeyValue)%36));
      if (dch>57) dch = (char) (65 +((j+dkeyValue)%36) - 10);
      if (ch==dch) {
        if (j<10) dstStr = dstStr + j; else {
          ch = (char) (65 +(j-10));
          dstStr = dstStr + ch;
        }
        break;
      }
    }

    kcounter++;
    kcounter = kcounter % keyLen;
  }
  return dstStr;
}

/**
 * Walks from the end, summing base-36 digit values (0-9, then A=10 to Z=35) of up to numChars
 * letters and digits and skipping other characters; e.g. "A.B1" with 2 gives 1+11 = 12.
 */
private int sumCharValues(String srcStr, int numChars) {
  int cnt = 0;
  int sum = 0;
  int i = srcStr.length() -1;
  for (int j=i; j>=0; j--) 
   {
    if ((srcStr.charAt(j)>=65) && (srcStr.charAt(j)<=90)) {
      sum = sum + (srcStr.charAt(j) - 65 + 10);
      cnt++;
    } else
    if ((srcStr.charAt(j)>=48) && (srcStr.charAt(j)<=57)) {
      sum = sum + (srcStr.charAt(j) - 48);
      cnt++;
    }
    if (cnt>=numChars) break;
   }

  return sum;
}

/**
 * Sets registered from the regcode parameter and the uppercased host of the document base.
 */
private void checkRegistration() 
{
  String lic = "";
  String proginfo = "";
  int n = 0;
  int regCode_stime = 0;
  int regCode_ltime = 0;
  int regCode_ssize = 0;
  int regCode_lsize = 0;
  int serialno = 0;
  int reg = 0;

  // read the license from the HTML page
  lic = getParameter("regcode").trim();

  // get server info
  proginfo = getDocumentBase().getHost().toUpperCase();

  // check for a wildcard serial (registers everything)
  String regCode = "";
  if ((regCode.length()>5) && (regCode.compareTo(lic) == 0)) {
    registered = true;
  }  else  {
    // sum the values of the last 12 alphanumeric characters of the server address
    n = sumCharValues(proginfo, 12);

    // check domain
    if (n == 230) {
        registered = true;
    }  else {
      // validate the registration code

      if (lic.length() == 20) {
        // The transformed code is split into fixed-width numeric fields; a shorter or non-numeric
        // result throws here, and nothing in this method catches it.
        regCode = transformWithKey(lic, "PegOut");
        lic = regCode;

        regCode_ssize = 0;
        regCode_stime = new Integer(regCode.substring(0, 2)).intValue();
        serialno = new Integer(regCode.substring(2, 5)).intValue();
        reg = new Integer(regCode.substring(5, 7)).intValue();
        regCode_ltime = new Integer(regCode.substring(7, 10)).intValue();
        regCode_lsize = new Integer(regCode.substring(10, 16)).intValue();
        reg = new Integer(regCode.substring(16, 20)).intValue();

        if (proginfo.length() > 0)
          regCode_ssize = sumCharValues(proginfo, regCode_stime);
        else reg = 4444;

        if (483== regCode_ltime) {
          if (reg == ((regCode_ltime * regCode_ssize + 4444) % 10000))
            registered = true;
        }
      }
    }
  }

  System.out.println("proginfo: " + proginfo + " " + lic);
}

//---------------------------------------------------------------------------

public final boolean mouseExit(Event evt, int x, int y) {
  // -1 marks that no pointer position is known until the next move.
  lastMouseX = -1;
  lastMouseY = -1;
  showCopyright = false;
  if (registered==false)
    showStatus("PegOut (C) puzzlehouse.example 2006");
   else
    showStatus("");
  repaint();
  return true;
}

public final boolean mouseEnter(Event evt, int x, int y) {
  // When unregistered, the status bar carries the notice while the pointer is over the applet.
  showCopyright = false;
  if (registered==false)
    showStatus("PegOut (C) puzzlehouse.example 2006");
   else
    showStatus("");
  repaint();
  return true;
}

public final boolean mouseMove(Event evt, int x, int y) {
  // Keep track of last mouse position
  lastMouseX = x;
  lastMouseY = y;

  // perform mouse detection
  mouseOn = -1;
  for (int i = 0; i < buttons.length; i++) {
    if (buttons[i].inside(x, y)) {
      mouseOn = i;
      break;
    }
  }

  // A plain move brings back the notice that paint draws for unregistered copies.
  showCopyright = true;
  repaint();
  return true;
}

}
