import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends GameCanvas implements Runnable, CommandListener {	
	
	// byte sizes of the image resources d0, d1 and d2
	private static final int imageSizes[] = { 8655, 149, 212 };
	
	private static int pressedKeys = 0;
	private static int releasedKeys = 0;
	private static int heldKeys = 0;
	private static int prevHeldKeys = 0;
	private static int pendingReleases = 0;
	
	private static int inputLockTicks = 0;

	
	// --- scene management ---
	private static int sceneIndex = 0; // scene number
	private static int stepInScene = 0; // step/sub-scene
	boolean paused = false; // flag if paused
	static boolean repaintRequested = false; // flag if repaint is needed
	
	protected final void hideNotify() {
		pauseGame();
	}
	
	protected final void showNotify() {
		resumeGame();
	}
	
	public final void resumeGame() {
		// un-paused the game
		if(this.paused) {
			this.paused = false;
			repaintRequested = true;
		}
		// resume sound playing
		if(SoundPlayer.isEnabled() && sceneIndex >= 1) {
			SoundPlayer.resume();
		}
		
		openGamePauseMenu();
	}
	public final void pauseGame() {
		// game is already paused
		if(this.paused) return;
		
		// pause sound playing
		SoundPlayer.pause();
		
		this.paused = true;
		
		redrawGame();
	}
	public final void clearRepaintFlag() {
		repaintRequested = false;
	}
	
	// maps a device key code to the internal key bitmask
	private int keyCodeToMask(int keyCode) {
		switch(keyCode) {
			// Both -11 and -7 map to 0x20, the back/cancel bit tested by the scenes.
			case -11:
				return 0x20;
			case -10:
				return 0x40;
			case -7:
				return 0x20;
			case -6:
				return 0x10;
			case -5:
				return 0x80;
			case -4:
				return 0x8;
			case -3:
				return 0x4;
			case -2:
				return 0x2;
			case -1:
				return 0x1;
			case Canvas.KEY_POUND:
				return 0x80000;
			case Canvas.KEY_STAR:
				return 0x40000;
			case Canvas.KEY_NUM0:
				return 0x20000;
			case Canvas.KEY_NUM1:
				return 0x100;
			case Canvas.KEY_NUM2:
				return 0x200;
			case Canvas.KEY_NUM3:
				return 0x400;
			case Canvas.KEY_NUM4:
				return 0x800;
			case Canvas.KEY_NUM5:
				return 0x1000;
			case Canvas.KEY_NUM6:
				return 0x2000;
			case Canvas.KEY_NUM7:
				return 0x4000;
			case Canvas.KEY_NUM8:
				return 0x8000;
			case Canvas.KEY_NUM9:
				return 0x10000;
			default:
				return 0;
		}
	}
	
	
	
	
	/**
	 * Keys pressed.
	 */
	protected final void keyPressed(int keyCode) {
		// While inputLockTicks counts down, presses are ignored, but releases are still processed.
		if(inputLockTicks > 0) return;
		// get key as bitmask
		heldKeys = keyCodeToMask(keyCode);
		// soft key pressed again while still held: reset state
		
		if((heldKeys & (0x30 & prevHeldKeys)) != 0) {
			pressedKeys = 0;
			prevHeldKeys = 0;
		}
	}
	
	protected final void keyRepeated(int keyCode) {
		if(inputLockTicks > 0) return;
		// get key as bitmask
		heldKeys = keyCodeToMask(keyCode);
	}
	
	/**
	 * Keys released.
	 */
	protected final void keyReleased(int keyCode) {
		// check if previously held
		if((prevHeldKeys & keyCodeToMask(keyCode)) != 0) {
			heldKeys &= ~keyCodeToMask(keyCode);
			return;
		}
		// add to buffer
		pendingReleases |= keyCodeToMask(keyCode);
	}
	
	/**
	 * Main scene loop.
	 */
	public final void run() {
		
		long updateTime, sleepTime, lastTime;
		
		// init engine
		sceneIndex = 0;
		stepInScene = 0;
		
	    // Frame time is measured from the start of the previous iteration, so paused ticks also
	    // feed into it.
	    lastTime = System.currentTimeMillis();
	    while(sceneIndex != -1) {
	    	// decrease key response delay
	    	if(inputLockTicks > 0) {
	    		inputLockTicks--;
	    	}
	    	
	    	// calc updateTime
	    	updateTime = System.currentTimeMillis() - lastTime;
	    	
	    	lastTime = System.currentTimeMillis();

	    	// game loop paused
	    	if (paused) {
	    		// skip update and lower CPU usage
	    		Thread.yield();
	    	} else {
	    		// update scene
	    		repaintRequested = false; 
	    		// Key edges are computed once per tick: by paint() when a repaint runs, otherwise
	    		// in the branch below. Moving the edge code into both places would consume each
	    		// press twice.
	    		updateScene((int)updateTime);
	    		
	    		// render frame
	    		if(repaintRequested) {
	    			repaintRequested = false;
	    			repaint(); 
	    			serviceRepaints();
				}
	    		// clear input and update timers
	    		else {
					// process input	
					pressedKeys = heldKeys & ~prevHeldKeys;
					releasedKeys = prevHeldKeys & ~heldKeys;
					prevHeldKeys = heldKeys;
					
					// A key released before any frame saw it stays in heldKeys for exactly one
					// edge pass, so a quick tap still reaches pressedKeys once before being
					// cleared here.
					if(pendingReleases != 0) heldKeys  = 0;
					
					pendingReleases = 0;
	    		}	    		
    		
	    		// yield to other threads
	    		Thread.yield();
	    		
		    	// throttle the frame
			    try {
			    	// Each tick is held to 75 ms: it sleeps for what is left of them.
			    	if ((sleepTime = 75 - (System.currentTimeMillis() - lastTime)) > 0) {
						Thread.sleep(sleepTime);
					}
			    }
			    catch (Exception ignored) { }
		    }
	    }
	    
	    // clean up and exit		
   		saveState();
   		// destroy midlet
   		Thread.yield();
   		GMidlet.midlet.destroyApp(true);
	}
	
	/** Splits text into lines that fit into the given width */
	public static final String[] wrapText(String text, int maxWidth, int style) {
		if(text == null) {
			return null;
		}
		// Initial capacity is an estimate of the line count from the width of '0'; the Vector
		// grows by 10 beyond it.
		Vector lines = new Vector(text.length() / (maxWidth / BitmapFont.charWidth('0', style)), 10);
		int lineWidth = 0, lineStart = 0, breakPos = 0, pos = 0;
		char chars[] = text.toCharArray();
		byte widths[] = new byte[chars.length];
		// character width cache, indexed by high and low byte
		byte widthCache[][] = new byte[256][];
		for(int i = 0; i < chars.length; i++) {
			char ch = chars[i];
			// The cache is two-level: 256 rows keyed by the high byte, each 256 entries keyed by
			// the low byte, allocated only for rows that occur.
			int high = ch >> 8;
			int low = ch & 0xff;
			byte row[] = widthCache[high];
			if(row == null) {
				widthCache[high] = row = new byte[256];
			}
			// A zero entry means "not measured yet", so a character whose real width is 0 is
			// measured again on each occurrence.
			if(row[low] == 0) {
				row[low] = (byte) BitmapFont.charWidth(ch, style);
			}
			widths[i] = row[low];
		}
		while(pos < chars.length) {
			char ch = chars[pos];
			if(ch == '\n') {
				lines.addElement(new String(chars, lineStart, pos - lineStart));
				pos++;
				breakPos = pos;
				lineStart = pos;
				lineWidth = 0;
				continue;
			}
			if(ch == ' ') {
				breakPos = pos;
			}
			// A line is broken once its width reaches maxWidth, not only when it exceeds it.
			if((lineWidth += widths[pos]) >= maxWidth) {
				if(breakPos != lineStart) {
					// break at the last space
					lines.addElement(new String(chars, lineStart, breakPos - lineStart));
					// Breaking at a space drops that space; the next line starts just after it.
					breakPos = lineStart = breakPos + 1;
				} else {
					// keep punctuation on the current line
					if(pos + 1 < chars.length) {
						// With no space to break at, a closing punctuation mark is kept on the
						// overfull line rather than starting the next one, so such a line can
						// exceed maxWidth.
						if(chars[pos] == '.' || chars[pos] == ',' || chars[pos] == '!' || chars[pos] == '?'
								|| chars[pos] == ')' || chars[pos] == ';' || chars[pos] == ':') {
							pos++;
							continue;
						}
					}
					lines.addElement(new String(chars, lineStart, pos - lineStart));
					lineStart = pos;
					breakPos = pos;
				}
				// measure the carried-over part
				lineWidth = 0;
				// The carried-over text runs from lineStart up to and including pos, so its width
				// is re-summed before scanning continues.
				for(int i = lineStart; i <= pos; i++) {
					lineWidth += widths[i];
				}
				pos++;
				continue;
			}
			pos++;
		}
		// Text ending in '\n' adds no trailing empty line, since lineStart then equals the length.
		if(lineStart < text.length()) {
			lines.addElement(new String(chars, lineStart, chars.length - lineStart));
		}
		String result[] = new String[lines.size()];
		for(int i = 0; i < result.length; i++) {
			result[i] = (String) lines.elementAt(i);
		}
		lines.removeAllElements();
		return result;
	}
	
	public final void paint(Graphics g) {
		// process input
		pressedKeys = heldKeys & ~prevHeldKeys;
		releasedKeys = prevHeldKeys & ~heldKeys;
		prevHeldKeys = heldKeys;
		
		if(g != null) {
			g.setClip(0, 0, 240, 320);
			g.clipRect(0, 0, 240, 320);
			if(!paused) {
				drawScene(g);
				drawLabels(g);
			}
		}
		
		if(pendingReleases != 0) heldKeys = 0;
		
		pendingReleases = 0;
		
		// A full collection runs after every painted frame.
		Runtime.getRuntime().gc();
	}
	
	private static String leftText = null,
		rightText = null;
	
	/**
	 * Field order and sizes must match writeState exactly. The record starts with the sound flag
	 * read by loadState before this.
	 */
	private static void readState(DataInputStream stream) throws IOException {
		
		difficulty = stream.readByte();
		levelLimit = stream.readByte();
		currentLevel = stream.readByte();
		
		for(int i = 0; i < highScores.length; i++) {
			highScores[i] = stream.readInt();
		}
		
		hasSavedGame = stream.readBoolean();
		
		if(hasSavedGame) {
			savedVariant = stream.readByte();
			savedLevel = stream.readByte();
			moveCount = stream.readInt();
			score = stream.readInt();
			savedMode = stream.readByte();
			
			boardRows = stream.readInt();
			boardColumns = stream.readInt();
			
			// A non-positive size keeps the previous boardCells, and then no cell bytes are read.
			if(boardRows > 0 && boardColumns > 0) {
				boardCells = new byte[boardRows][boardColumns];				
			}
			if(boardCells != null) {
				// Cells are stored column by column; the array is indexed [row][column] like the grid.
				for(int c = 0; c < boardColumns; c++ ) {
					for(int r = 0; r < boardRows; r++) {
						boardCells[r][c] = stream.readByte();
					}
				}
			}
		}
		
	}
	
	/**
	 * Board cells are written only when boardCells exists. The reader expects
	 * boardRows*boardColumns bytes whenever both sizes are positive.
	 */
	private static void writeState(DataOutputStream stream) throws IOException {
		
		stream.writeByte(difficulty);
		stream.writeByte(levelLimit);
		stream.writeByte(currentLevel);
		
		for(int i = 0; i < highScores.length; i++) {
			stream.writeInt(highScores[i]);
		}
		
		stream.writeBoolean(hasSavedGame);
		
		if(hasSavedGame) {
			stream.writeByte(savedVariant);
			stream.writeByte(savedLevel);
			stream.writeInt(moveCount);
			stream.writeInt(score);
			stream.writeByte(savedMode);
			
			stream.writeInt(boardRows);
			stream.writeInt(boardColumns);
			
			if(boardCells != null) {
				for(int c = 0; c < boardColumns; c++ ) {
					for(int r = 0; r < boardRows; r++) {
						stream.writeByte(boardCells[r][c]);
					}
				}				
			}
		}
	}

	public static final void setLabels(String left, String right) {
		leftText = left;
		rightText = right;
		rebuildLabels();
		repaintRequested = true;
	}	
	
	public static final void rebuildLabels() {
		if(leftLabel != null) {
			leftLabel.reset();
			leftLabel = null;
		}
		if(rightLabel != null) {
			rightLabel.reset();
			rightLabel = null;
		}
			
		if(leftText != null) {
			leftLabel = new BitmapFont(leftText, 2);
		}
		if(rightText != null) {
			rightLabel = new BitmapFont(rightText, 2);
		}
	}
	
	public final void drawLabels(Graphics g) {
		
		// draw text
		g.setClip(0, 320 - footerHeight, 240, footerHeight);
		if(leftText != null && leftLabel != null) {
			leftLabel.draw(g, 1, 319, Graphics.BOTTOM | Graphics.LEFT);
		} 
		if(rightText != null && rightLabel != null) {
			rightLabel.draw(g, 239, 319, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}
	
	
	public static final void saveState() {
		
		System.out.println("saveParams");

		ByteArrayOutputStream baos = new ByteArrayOutputStream();	
		DataOutputStream dos = new DataOutputStream(baos);
			
		byte b[];
		
		RecordStore store = null;
		
		try {
			// The sound flag leads the record, ahead of the fields from writeState.
			dos.writeBoolean(SoundPlayer.isEnabled());
			
			writeState(dos);	
			
			b = baos.toByteArray();
			
			dos.close();
			
			// remove old
			try { RecordStore.deleteRecordStore("appname4"); } catch(Exception e) {}
			// store record
			store = RecordStore.openRecordStore("appname4", true);
			if(store != null) {
				if(store.getNumRecords() > 0)
					store.setRecord(1, b, 0, b.length);
				else
					store.addRecord(b, 0, b.length);
				store.closeRecordStore();
			}
		}

		catch(Exception e) {
			System.out.println(new StringBuffer().append("E:").append("saveParams").append(e.getMessage()).toString());
			if(store != null) try { store.closeRecordStore(); } catch(Exception ignored) {}
		}
	}

	private static void loadState() {
		
		System.out.println("loadParams");
		
		RecordStore store;
		
		DataInputStream dis;
				
		try {

			// open persistent storage
			store = RecordStore.openRecordStore("appname4", true);
			
			// no saved data
			if(store.getNumRecords() <= 0) {
				
				store.closeRecordStore();
			}
			// read from Store
			else {
				
				dis = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			
				// close storage file
				store.closeRecordStore();
			
				// read sound flags
				if(dis.readBoolean())
					SoundPlayer.enable();
				else
					SoundPlayer.disable();
			
				// restore state
				readState(dis);
			
				// free streams
				dis.close();	
			}
			
			// This writes the record back right away, creating it on first run with the default
			// values.
			saveState();
			
		} catch(Exception e) {
			System.out.println(new StringBuffer().append("E:").append("loadParams").append(e.getMessage()).toString());
		}		
	}
	
	public static final boolean loadResource(byte buf[], String src) {
		return loadResourceAt(buf, src, 0);
	}
	
	public static final boolean loadResourceAt(byte buf[], String src, int location) {
		try
		{
			// get stream
			InputStream is = src.getClass().getResourceAsStream(new StringBuffer().append("/").append(src).toString());
			// move location
			while(location > 0) {
				// skip() may skip fewer bytes than asked, so it repeats until the offset is
				// reached.
				location -= is.skip(location);
			}
			// read bytes to buf
			int read = 0, i = 0;
			// Reads continue until end of stream or until the buffer is full; a resource longer
			// than buf is truncated.
			while( (read = is.read(buf, i, (buf.length - i) )) > 0 ) {
				i += read;
			}
			// close stream
			is.close();
			return true;
		}
		catch(Exception e)
		{
			return false;
		}		
	}
	
	private static byte[] imageData;
	private static int loadedImageIndex = -1;
	
	public static final Image loadImage(int width, int height, int index) {
		// Only one resource buffer is cached. Asking for another index discards and reloads it,
		// and imageSizes[index] must be at least the resource length.
		if(loadedImageIndex != index) {
			// release mem
			imageData = null;
			// alloc
			imageData = new byte[imageSizes[index]];
			// load data
			loadResource(imageData, "d" + index);
			// mark flag
			loadedImageIndex = index;
		}		
		
		try {		
			// Image.createImage(byte[], int, int) treats the two ints as offset and length into
			// the cached buffer. For example, loadImage(2361, 129, 0) decodes 129 bytes starting
			// at byte 2361 of resource "d0", so one resource holds several images.
			return Image.createImage(imageData, width, height);
		} catch (Exception e) {
			System.out.println("E loadImage2: " + width + "|" + height);
			return null;
		} 		
	}
	
	public static final void releaseImage() {
		imageData = null;
		loadedImageIndex = -1;
	}
	
	public static final Image loadImageFile(String src) {
		try
		{
			// load image resource
			return Image.createImage("/" + src);
		}
		catch(Exception e)
		{
			System.out.println(new StringBuffer().append("ERR loadImage:").append(src).append("|").append(e.getMessage()).toString());
			return null;
		}		
	}
	
	// --- main canvas parameters ---

	public static final int footerHeight = BitmapFont.heightForStyle(2) + 1;

	public static final int lineHeight = BitmapFont.heightForStyle(1);

	public static final int titleFontHeight = BitmapFont.heightForStyle(0);

    public String[] textLines = null;
    public BitmapFont[] lineLabels = null;
    public BitmapFont selectedLabel = null;
    public BitmapFont titleLabel = null;
    // UI elements
    public static int contentTop = 6 + titleFontHeight + 7;
    public static int headerTop = 3 + titleFontHeight + 7;
    public static int contentHeight = 320 - (contentTop + 3 + 16);
    // Number of visible items
    public static int itemsPerPage = (304 / (lineHeight + 3));
    // Number of rows on text boxes
    public static int rowsPerPage = (contentHeight / (lineHeight + 3));
        
    MainCanvas()
	{
		super(false);
		
		// full screen canvas
		setFullScreenMode(true);
	
		// engine is running
		paused = false;
				
		// setup menu
		initMenu();
	}
	
	public final void commandAction(Command c, Displayable d) {
	}

	/**************************************************************************/
	/* MAIN MENU *********************************************************** */
	/**************************************************************************/
    static BitmapFont menuItems[] = null;
    
    // Indices for main menu items (StringTable indices)
    static final int menuIds[] = new int[]{29, 7, 10, 8, 9, 36, 28};
    
    // Selected item
    static int selectedMenuIndex = -1, 
    // Selected option
    selectedOptionIndex = 0,    
    // Page number
    pageIndex = 0, pageCount = 0;
    
    /** Initialize main menu */
    private final void initMenu() {
    	// setup sub scene index
    	stepInScene = 0;
    	// Always draw at least one entry
    	if(rowsPerPage < 1) rowsPerPage = 1;
    	
    	menuItems = new BitmapFont[menuIds.length];
    	for(int i = 0; i < menuItems.length; i++) {
			menuItems[i] = new BitmapFont(StringTable.strings[menuIds[i]], 1);
    	}
    }
    
	/**************************************************************************/

    // --- boot splash ---
    static Image scrollArrowImage = null, backgroundImage = null;
    static BitmapFont leftLabel, rightLabel;
    
    static Image splashImage = null;
    static int sceneTimer = 0;
    private static int splashTimer = 0, splashFrameCount = 0;

    // === options menu ===
    static BitmapFont optionItems[] = new BitmapFont[] { null, null, null, };
    
	/**************************************************************************/
	/* GAME PREFERENCES **************************************************** */
	/**************************************************************************/
    
    static boolean hasSavedGame = false;
    
    public static byte boardCells[][] = null;
    public static int boardRows = 0, boardColumns = 0;
    public static byte levelLimit = 0, currentLevel = 0, difficulty = 0, savedLevel = 0, savedVariant = 0;
    public static int score = 0, moveCount = 0;
    public static byte savedMode = 0;
    
    // high score table
    public static int[] highScores = new int[]{25000, 20000, 15000, 10000, 8000, 5000, 3000, 2000, 1000, 500};
    

	/**************************************************************************/
	/* MAIN GAME *********************************************************** */
	/**************************************************************************/

    static GameBoard game = null;
    public static int minMenuIndex = 0;
    
    /** Update custom scene logic */
    private final void updateScene(int deltaTime) {
    	
    	repaintRequested = false;
    	
    	switch(sceneIndex) {
    		/* SCENE 0 */
    		// boot splash
    		case 0:
    			if(stepInScene == 0) {
    				// load splash
    				splashImage = loadImage(150, 2211, 0);
					
					// initialize timer (1 second, at least 3 frames)
					splashTimer = 1000;
					
					// repaint
					repaintRequested = true;
					
					// proceed to next step
					stepInScene++;
				}				
				else {
					
					splashTimer -= deltaTime;

					// The splash advances only after more than three update ticks and once its
					// 1000 ms have elapsed, whichever is later.
					if(++splashFrameCount > 3) {
						if(splashTimer <= 0) {
						
							sceneTimer = 0;
							
							// proceed to next scene
							stepInScene = 0;
							sceneIndex++;
							
							return;
						}
					}					
					
					// repaint
					repaintRequested = true;
				} 
				break;
    		/* SCENE 1 */
    		// initializing
    		case 1:
    			if(stepInScene == 0) {
    				// release splash
					splashImage = null;
					splashImage = loadImageFile("0"); 
					
					// preload parameters
					loadState();
    				
    				// initialize sound engine
    				SoundPlayer.init();
    				
    				// repaint
					repaintRequested = true;  
					
					// proceed to next step	
					stepInScene++;
				}
    			else if(stepInScene == 1) {
	    			// load background and scroll buttons
	    			backgroundImage = loadImage(2361, 129, 0);
					scrollArrowImage = loadImage(0, 150, 0);
	   		
					// init board
					GameBoard.loadThemeImages();
					
	   		 		// release image pool
	   		 		releaseImage();
					
					// start music
					SoundPlayer.play(0);
					
	   		 		// repaint request
	   		 		repaintRequested = true;
	   		 		
					// proceed to next step
					stepInScene++;
	   		 	} else {
	    			sceneTimer += deltaTime;
	    			
	    			// After 3 seconds the prompt text is shown, and any key then leaves the
	    			// splash.
	    			if(sceneTimer > 3000) {
	    				// force repaint
	    				repaintRequested = true;
	
	    				// user pushed a key
	    				if(pressedKeys != 0) {
	    					
	    					sceneTimer = 0;	    	   		 		
	    					
		    				// proceed to next scene
		    	    		sceneIndex++;
		    	    		stepInScene = 0;	    	   		 		
	    				
		    				repaintRequested = true;
		    				sceneTimer = 0;
		    				
		    				// collect all garbage
			    	    	System.gc();
			    			
			    			// load main menu selection
			    			if(hasSavedGame) {
			    				selectedMenuIndex = 0;
			    			} else {
			    				selectedMenuIndex = 1;
			    			}	
	    				}
	    			}
	    		}
    			break;
    		/* SCENE 2 */
    		// main menu
    		case 2:
    			updateMenu(deltaTime);
    			break;
    		/* SCENE 3 */
    		case 3:
    			updateNewGamePrompt(deltaTime);
    			break;
    		case 4:
    			updateGameStart(deltaTime);
    			break;
    		/* SCENE 5 */
    		// main game loop
    		case 5:
    			updateGame(deltaTime);
    			break;
    		/* SCENE 6 */
    		// settings
    		case 6:
    			updateOptions(deltaTime);
    			break;
    		/* SCENE 7 */
    		// help
    		case 7:
    			updateHelp(deltaTime);
    			break;
    		/* SCENE 8 */
    		// info
    		case 8:
    			updateAbout(deltaTime);
    			break;
    		/* SCENE 9 */
    		// high score table
    		case 9:
    			updateHighScores(deltaTime);
    			break;
    		/* SCENE 10 */
    		// exit prompt
    		case 10:
    			updateQuitPrompt(deltaTime);
    			break;
    	}
    } 
    
	// draw custom scene (must not contain engine events)
	private final void drawScene(Graphics g) {
		switch(sceneIndex) {
			/* SCENE 0 */
    		// boot splash
			case 0:
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, 240, 320);
				if(splashImage != null) {
					g.drawImage(splashImage, 120, 160,
							Graphics.HCENTER | Graphics.VCENTER);
				}
				break;
			/* SCENE 1 */
    		// custom splash
			case 1:
				drawSplash(g);
				break;
			/* SCENE 2 */
    		// main menu
			case 2:
				drawMenu(g);
				break;
			/* SCENE 3 */
			case 3:
				drawNewGamePrompt(g);
				break;
			case 5:
				drawGameBoard(g);
				break;
			/* SCENE 6 */
    		// settings
			case 6:	
				drawOptions(g);
				break;
			/* SCENE 7 */
    		// help
			case 7:
				drawTextList(g);
				break;
			/* SCENE 8 */
    		// info
			case 8:
				drawInfo(g);
				break;
			/* SCENE 9 */
			case 9:
				drawScoreTable(g);
				break;
			/* SCENE 10 */
			case 10:
				drawLines(g);
				break;
		}
		
		// draw button-labels
		drawLabels(g);
	}
	
	public final void drawSplash(Graphics g) {
		// draw logo
		if(splashImage != null) {
			g.drawImage(splashImage, 120, 160,
					Graphics.HCENTER | Graphics.VCENTER);
		}
		// draw text
		if(sceneTimer > 3000) {
			BitmapFont label = new BitmapFont(StringTable.strings[0], 2);

			label.draw(g, 120, 318, Graphics.BOTTOM | Graphics.HCENTER);
			
			// free current string
			label.reset();
		}		
	}
	
	/**
	 * highScores is kept in descending order. Returns the rank index the value was inserted at, or
	 * -1 if it is below the last entry.
	 */
	public static final int recordScore(int value) {
		
		if(value < highScores[highScores.length - 1]) {
			return -1;
		}
		int ix = highScores.length - 1;
		while(ix > 0) {
			// Equal scores stop the shift, so a new score goes below existing equal ones. A value
			// equal to the last entry replaces it.
			if(highScores[ix - 1] < value) {
				highScores[ix] = highScores[ix - 1];
			} else {
				break;
			}
			ix--;
		}
		highScores[ix] = value;
		return ix;
	}
	
	public static final void returnToMenu(boolean discardGame) {
		hasSavedGame = !discardGame;
		
		boardCells = null;
		
		// discard the game
		if(game == null || !hasSavedGame) {
			if(game != null) {
				game.releaseResources();
			}
			game = null;

			boardRows = 0;
			boardColumns = 0;
			savedVariant = 0;
			savedLevel = 0;
			moveCount = 0;
			savedMode = 0;
			
		} 
		// save last game
		else {
			boardRows = GameBoard.rowCount;
			boardColumns = GameBoard.colCount;
			savedMode = game.previousState;
			
			boardCells = new byte[boardRows][boardColumns];
			int col = 0, row = 0;
			while(col < boardColumns)
			{
				row = 0;
				while(row < boardRows) {
					
					// Empty cells are stored as -1.
					if(game.grid[row][col] != null)
						boardCells[row][col] = game.grid[row][col].type;
					else 
						boardCells[row][col] = -1;
					
					row++;
				}
				col++;
			}
			
			savedVariant = game.variant;
			savedLevel = game.level;
			moveCount = game.remaining;
			
			score = game.score;
		}
		
		// set default menu index
		selectedMenuIndex = hasSavedGame ? 0 : 1;
		
		// show main menu
		sceneIndex = 2;
		stepInScene = 0;
		
		
		repaintRequested = true;
	}
	
	final void updateMenu(int deltaTime) {
	       if(stepInScene == 0) {
	    		
	    		// get minimum selection index
	    		minMenuIndex = hasSavedGame ? 0 : 1;
	    		
	    		// check and adjust selected index
	    		if(selectedMenuIndex < minMenuIndex) selectedMenuIndex = minMenuIndex;
	    		
				// setup page count
				pageIndex = 0; // start with first page
				pageCount = 0; // reset page count
				// if there are more items than lines
				if(menuItems.length > itemsPerPage) {
					// Page count is rounded up: for example 7 items at 5 per page give 2 pages.
					pageCount = menuItems.length / itemsPerPage;
					// add one page to accommodate for the remaining items
					if(menuItems.length % itemsPerPage != 0) pageCount++;
					// set start page
					pageIndex = selectedMenuIndex / itemsPerPage;
				}
				
				// create selected sub option
				setSelectedLabel(StringTable.strings[menuIds[selectedMenuIndex]]);
				
				// draw instructions
				setLabels(StringTable.strings[3], null);
				
				// repaint flag
				repaintRequested = true;
	    		
	    		// next step
	    		stepInScene++;
	    	}
	    	else {
	    		// select item
	    		if((pressedKeys & 0x1090) != 0) {
	    			// switch scene
	    			stepInScene = 0;
	    			// Menu position maps to scene 4 + index. Index 1 goes to scene 5, or to scene
	    			// 3 first when a saved game would be overwritten.
	    			sceneIndex = 4 + selectedMenuIndex;
	    			if(sceneIndex == 5 && hasSavedGame) sceneIndex = 3;
	    			
	    			repaintRequested = true;
	    			return;
	    			
	    		} else if((pressedKeys & 0x8203) != 0) {
	    			
	    			// get direction
	    			if((pressedKeys & 0x8002) != 0) {
	    				// change selection
	    				selectedMenuIndex++;
	    				// check bounds
	    				if(selectedMenuIndex >= menuItems.length)
	    					selectedMenuIndex = minMenuIndex;
	    				
	    			} else {
	    				// change selection
	    				selectedMenuIndex--;
	    				// check bounds
	    				if(selectedMenuIndex < minMenuIndex)
	    					selectedMenuIndex = menuItems.length - 1;
	    			}

	    			setSelectedLabel(StringTable.strings[menuIds[selectedMenuIndex]]);
	    			
	    			// update page index
	    			pageIndex = selectedMenuIndex / itemsPerPage;
	    			
	    			// repaint flag
	    			repaintRequested = true;
	    			return;
	    		}
	    	}
	    }
    
    final void updateGameStart(int deltaTime) {
    	if(stepInScene != 0) {
    		// go to game start
    		stepInScene = 0;
			sceneIndex = 5;
    		return;
    	}
    	// init new game
    	if(game == null) {
    		game = new GameBoard(savedLevel, savedVariant, score);
        // load prev state
    	} else {
        	boardCells = null;
        }
        
    	// start the game
    	game.redrawAll = true;
    	game.resetCursor();
    	
    	// draw labels
    	if(game.state != 5) {
			setLabels(null, StringTable.strings[35]);
    	} else {
			setLabels(StringTable.strings[3], null);
			
    		// reset cursor
    		GameBoard.menuSelection = 0;
    	}
		
		// proceed to next step
		stepInScene++;
    }
        
    final void updateHelp(int deltaTime) {
    	if(stepInScene != 0) {
	           	// got to main menu
	           	if((pressedKeys & 0x20) != 0) {
	           		// go back to main menu
	           		repaintRequested = true;
	           		stepInScene = 0;
	           		sceneIndex = 2;
	   				
	   				// free resources
	   				clearTextLines();
	           	}        		
	    		
	           	// flip page backward
	           	if((pressedKeys & 0x201) != 0) {
	    			if(pageIndex > 0) pageIndex--;
	    			repaintRequested = true;
	    		}
	           	
	           	// flip page forward
	    		if((pressedKeys & 0x8002) != 0) {
	    			if(pageIndex < pageCount - 1) pageIndex++;
	    			repaintRequested = true;
	    			return;
	    		}

	    	} else {
	    		// set text
	    		int titleId = 0;
	    		
	    		if(sceneIndex == 7) {
	    			textLines = wrapText(StringTable.strings[14], 238, 1);
					titleId = 8;
	    		// info screen
	    		} else if(sceneIndex == 8) {
		    		textLines = wrapText(StringTable.strings[15], 238, 1);
		    		// Reads textLines[1], so the info text must wrap to at least two lines.
		    		if (textLines != null && textLines[1] != null) {
		    			textLines[1] = new StringBuffer().append(textLines[1]).append(GMidlet.separator).toString();
		    		}
		    		
	    			// set label
					titleId = 9;
	    		}
    			
	    		// setup title	
	   			setTitle(titleId);

    			// free previous data
	    		if(lineLabels != null) {
	           		for(int i = 0; i < lineLabels.length; i++) {
	           		 	if(lineLabels[i] != null) lineLabels[i].reset();
	           		 	lineLabels[i] = null;
	           		}
	        		lineLabels = null;
	    		}
    			
    			// extract text lines into BitmapFonts
        		lineLabels = new BitmapFont[textLines.length];
        		for(int i = 0; i < lineLabels.length; i++) {
        			lineLabels[i] = new BitmapFont(textLines[i], 1);
        		}
        		
    			// calc page count
    			pageCount = lineLabels.length / rowsPerPage;
    			// Page count rounded up so a partial last page is included.
    			if(lineLabels.length % rowsPerPage != 0) pageCount++;
    			
    			// reset to start
    			pageIndex = 0;
    			
    			// control help
				setLabels(null, StringTable.strings[4]);
										
	    		// end set up
	    		repaintRequested = true;
	    		stepInScene++;
	    	}	    	
    }
        
    final void updateOptions(int deltaTime) {
    	if(stepInScene != 0) {
    		// check input values
    		if((pressedKeys & 0x1090) != 0) {
	    		switch(selectedOptionIndex) {
	    			case 0:
	    				// Level wraps from levelLimit back to 0; it is shown as one-based.
	    				if(currentLevel < levelLimit) currentLevel++;
	    				else currentLevel = 0;		
		    			// level select
		    			optionItems[0] = null;
		    			optionItems[0] = new BitmapFont(new StringBuffer().append(StringTable.strings[19]).append(": ").append(currentLevel + 1).toString(), 1);
		    			break;
	    			case 1:
		    			// change sound value
		    			if(SoundPlayer.isEnabled()) {
		    				SoundPlayer.disable();
		    			} else {
		    				SoundPlayer.enable();
		    			}
		    			// update sound toggle label
		    			optionItems[1] = null;
		    			if(SoundPlayer.isEnabled()) {
		    				optionItems[1] = new BitmapFont(StringTable.strings[11], 1);
		    			} else {
		    				optionItems[1] = new BitmapFont(StringTable.strings[12], 1);
		    			}
			    			break;
	    			case 2:
	    				if(difficulty == 0) {
	    					difficulty = 1;
	    				} else {
	    					difficulty = 0;
	    				}
	    				
	    				// difficulty
		    			optionItems[2] = new BitmapFont(new StringBuffer().append(StringTable.strings[32]).append(" ")
		    					.append(StringTable.strings[difficulty == 0 ? 31 : 30]).toString(), 1);
	    				break;    				
	    		}
	    		
		   	    // set proper selection label
		   	    setSelectedLabel(optionItems[selectedOptionIndex].toString());
		   	    
		   	    repaintRequested = true;
    		}
    		
    		// user wants to return to main menu
   			if((pressedKeys & 0x20) != 0) {
            	// got to main menu
           		repaintRequested = true;
           		stepInScene = 0;
           		sceneIndex = 2;
            }
            
            // choose selected
    		if((pressedKeys & 0x201) != 0) {
    			if(selectedOptionIndex > 0) {
    				selectedOptionIndex--;
    			} else {
    				selectedOptionIndex = optionItems.length - 1;
    			}
    			repaintRequested = true;
    			
	    		setSelectedLabel(optionItems[selectedOptionIndex].toString());
    		}
    		
    		if((pressedKeys & 0x8002) != 0) {
    			if(selectedOptionIndex < optionItems.length - 1) {
    				selectedOptionIndex++;
    			} else {
    			    selectedOptionIndex = 0;
    			}
    			repaintRequested = true;
    			
	    		setSelectedLabel(optionItems[selectedOptionIndex].toString());
	    		return;
    		}
    	} else {
    			// initialize options menu
    			// init level labels
    			optionItems[0] = null;
    			optionItems[0] = new BitmapFont(new StringBuffer().append(StringTable.strings[19]).append(": ").append(currentLevel + 1).toString(), 1);
    			
    			// Sound enabled
				if(SoundPlayer.isEnabled()) {
					optionItems[1] = new BitmapFont(StringTable.strings[11], 1);
				} else {
					optionItems[1] = new BitmapFont(StringTable.strings[12], 1);
				}
				
				if(difficulty == 0) {
	    			optionItems[2] = new BitmapFont(new StringBuffer().append(StringTable.strings[32]).append(" ")
	    					.append(StringTable.strings[31]).toString(), 1);
				} else {
	    			optionItems[2] = new BitmapFont(new StringBuffer().append(StringTable.strings[32]).append(" ")
	    					.append(StringTable.strings[30]).toString(), 1);
				}
    			
    	   	    // set proper selection label
    			selectedOptionIndex = 0;
	    		setSelectedLabel(optionItems[selectedOptionIndex].toString());
    			
    			// setup titles
	    		setTitle(10);
	    		setLabels(StringTable.strings[37], 
	    				StringTable.strings[4]);
	    		
				repaintRequested = true;
	    		stepInScene++;
    	}
    }
    
    final void updateHighScores(int deltaTime) {
    	if(stepInScene != 0) {
           	// got to main menu
           	if((pressedKeys & 0x20) != 0) {
        		clearTextLines();
        		
           		// go back to main menu
           		repaintRequested = true;
           		stepInScene = 0;
           		sceneIndex = 2;
           	} else if((pressedKeys & 0x201) != 0) {
           		if(pageIndex > 0) pageIndex--;
           		repaintRequested = true;
           	} else if((pressedKeys & 0x8002) != 0) {
            	if(pageIndex < pageCount - 1) pageIndex++;
            	repaintRequested = true;
            }
    	} else {
        	// initialize
    		clearTextLines();
    		// Two labels per entry: even slots hold the rank, odd slots the score. The top three
    		// use style 0.
    		lineLabels = new BitmapFont[highScores.length * 2];
    		for(int i = 0; i < highScores.length; i++)	{
    			final int textStyle = (i >= 3 ? 1 : 0);
    			
    			lineLabels[i * 2] = new BitmapFont(new StringBuffer().append(i + 1).toString(), textStyle);
    			
    			lineLabels[(i * 2) + 1] = new BitmapFont(new StringBuffer().append(highScores[i]).toString(), textStyle);
    		}
			
    		// caption
    		setTitle(38);
    		
    		// reset page index
    		pageIndex = 0;
    		// calculate page count
    		pageCount = 0;
    		// pageCount stays 0 when all scores fit, which hides the scroll arrows.
    		if(highScores.length > rowsPerPage) {
    			pageCount = highScores.length / rowsPerPage;
    			if(highScores.length % rowsPerPage != 0) pageCount++;
    		}
    		
    		// return label
    		setLabels(null, StringTable.strings[4]);
    		// proceed
    		repaintRequested = true;    			
    		stepInScene++;
    	}    	
    }
    
    final void updateAbout(int deltaTime) {
    	updateHelp(deltaTime);
    }
    
    final void updateQuitPrompt(int deltaTime) {
    	if(stepInScene != 0) {
    		// confirm: quit the application
            if ((pressedKeys & 0x10) != 0) {   
        		clearTextLines();
            	stepInScene = 0;       		
	            // cleaning
    			GameBoard.unloadThemeImages();
    			SoundPlayer.pause();
    			SoundPlayer.stop();
    			// terminate scene loop
                sceneIndex = -1;
                repaintRequested = true;
            } 
            
            // cancel: go back to main menu
            if ((pressedKeys & 0x20) != 0) {
            	clearTextLines();
	           	repaintRequested = true;
	           	stepInScene = 0;
	           	sceneIndex = 2;
	   			return;
            }
    	} else {
    		textLines = wrapText(StringTable.strings[13], 238, 1);
    		
    		// Labels are built only if none remain from an earlier screen.
    		if(lineLabels == null) {
    			lineLabels = new BitmapFont[textLines.length];
                for(int i = 0; i < textLines.length; i++) {
        			lineLabels[i] = new BitmapFont(textLines[i], 1);
        		}
    		}
    		
    		setTitle(28);
    		
    		setLabels(StringTable.strings[5] , StringTable.strings[6]);
    		
    		repaintRequested = true;    			
    		stepInScene++;
    	}
    }
    
    /** Frees and removes text format data */
    final void clearTextLines() {
		if(lineLabels != null) {
			for(int i = 0; i < lineLabels.length; i++) {
				if(lineLabels[i] != null) {
					lineLabels[i].reset();
				}
			}
		}
		textLines = null;
		lineLabels = null;
  	}
    
    	/**************************************************************************/
    	/* MENU *****************************************************************/
    	/**************************************************************************/
    
    	final void drawMenu(Graphics g) {
    		// check resources
    		if(stepInScene == 0) {
    			return;
    		}
    		
    		// draw canvas background
    		drawBackground(g, false);

    		// row spacing
    		int rowStep = 304 / Math.min(hasSavedGame ? menuItems.length : menuItems.length - 1, itemsPerPage);
    		// vertical offset
    	    int y = rowStep / 2;
    	    // first and last indices
    		int first = 0, last = 0;
    		
    		// all data fits on a single page?
    		if(menuItems.length < itemsPerPage) {
    			
    			first = hasSavedGame ? 0 : 1;
    			last = menuItems.length;
    			
    		} else {
    			// get current page limits
    			first = pageIndex * itemsPerPage;
    			if(first == 0 && !hasSavedGame) first = 1;
    			
    			last = (1 + pageIndex) * itemsPerPage;
    			// page exceeding size?
    			if(last > menuItems.length) 
    				last = menuItems.length;
    		}
    		
    		// draw current menu page
    		for(int i = first; i < last; i++) {
    			// selected label
    			if(i == selectedMenuIndex && selectedLabel != null) {
    				
    				// cursor gap
    				int w = 4;
    				
    				// draw label
    				selectedLabel.draw(g, 120 - selectedLabel.getWidth() / 2,
    						y, Graphics.TOP | Graphics.LEFT);    

    				// draw arrows
    				if(GameBoard.themeImagesB[0] != null) {
	    				g.drawImage(GameBoard.themeImagesB[i % 4], 120 - (selectedLabel.getWidth() / 2) - w, y,
	    						Graphics.TOP | Graphics.RIGHT);
	    				
	    				g.drawImage(GameBoard.themeImagesB[i % 4], 120 + (selectedLabel.getWidth() / 2) + w, y,
	    						Graphics.TOP | Graphics.LEFT);    					
    				}
	    			    				
    			} else {
    				// normal label	    			
	    			menuItems[i].draw(g, 120 - menuItems[i].getWidth() / 2,
		    					y, Graphics.TOP | Graphics.LEFT);
	    		}
	    	    // next row
	    		y += rowStep;
	    	}
	    		    		
	        // page count arrows
	        if(menuItems.length >= itemsPerPage) {
	        	drawScrollArrows(g);        		
	        }	        
	}
    
    final void drawTextList(Graphics g) {
    	// valid member?
        if(lineLabels != null) {
            
            // skip until scene layout is set up
        	if(stepInScene != 0) {
            
        	// draw canvas background
    		drawBackground(g, true);
        	// first and last indices
    		int first = pageIndex * rowsPerPage;
    	    // vertical offset
    	    int y = contentTop + 3;
    	    int last = lineLabels.length;
    		if(last > ((1 + pageIndex) * rowsPerPage))
    			last = (1 + pageIndex) * rowsPerPage;
    		
    		// draw current text page
    		while(first < last) {
    			// text line position
    		    if(lineLabels[first] != null) {
	    		    lineLabels[first].draw(g, 120 - lineLabels[first].getWidth() / 2, 
					    	y, Graphics.TOP | Graphics.LEFT);
	    			// do next line
	    		    y += 3 + lineLabels[first].getHeight();
    		    }	    		    
	    		// next line
    			first++;
    		}
            
        	}
        }
        
        // draw arrows
        drawScrollArrows(g);
    }
    
    final void drawOptions(Graphics g) {
    	if(optionItems != null) {
    		if(stepInScene != 0) {
    			int yOffset = 0, 
    			y, 
    			spacing, 
    			itemCount = optionItems.length;
    			// setup offsets
    			spacing = (320 - contentTop - footerHeight - lineHeight * itemCount) / (itemCount + 1); 
    			y = spacing + contentTop;
    			
    			// draw image back buffer
    			drawBackground(g, true);
    			
    			// for each label
    			for(int i = 0; i < optionItems.length; i++) {
    				
    				if(optionItems[i] != null) {
    					
	    				if(i == selectedOptionIndex && selectedLabel != null) {
	        				// cursor gap
	        				int w = 4;
	
	        				// paint label
	        				selectedLabel.draw(g, 120 - selectedLabel.getWidth() / 2,
	        						y, Graphics.TOP | Graphics.LEFT);
	        				
	        				// draw arrows
	        				if(GameBoard.themeImagesB[0] != null) {
		        				g.drawImage(GameBoard.themeImagesB[i % 4], 120 - (selectedLabel.getWidth() / 2) - w, y,
		        						Graphics.TOP | Graphics.RIGHT);
		        				
		        				g.drawImage(GameBoard.themeImagesB[i % 4], 120 + (selectedLabel.getWidth() / 2) + w, y,
		        						Graphics.TOP | Graphics.LEFT);
	        				}
	    				} else {
	    					// draw label
    						optionItems[i].draw(g, 120 - optionItems[i].getWidth() / 2,
        		    		        	y, 
        		    		        	Graphics.TOP | Graphics.LEFT); 
	    				}	    				
	    				
		    		    // move to next row
	    				y += (spacing + optionItems[i].getHeight());
    				}
    			}
    		}
    	}
    }
    
    final void drawScoreTable(Graphics g) {
    	// valid member?
        if(lineLabels != null) {
            
            // skip until scene layout is set up
        	if(stepInScene != 0) {
            
        	// draw canvas background
    		drawBackground(g, true);
        	// first index
    		int first = pageIndex * rowsPerPage;
    	    // vertical offset
    	    int y = contentTop + 3;
    		// draw current text page
    	    int count = 0;
    		while(first < highScores.length) {
	    		// rank
	    	    lineLabels[first * 2].draw(g, 
	    	    		2, 
				    	y, Graphics.TOP | Graphics.LEFT);
	    	    
	    	    // draw high score
    		    lineLabels[(first * 2) + 1].draw(g, 
    		    		238, 
		    	    		y, Graphics.TOP | Graphics.RIGHT);
    		    
	    		// do next line
	    		y += lineHeight + 3;
	    		
	    		count++;
	    		
	    		// end showing
	    		if(count >= rowsPerPage) break;
	    		
	    		// next line
    			first++;
    		}
    		if(highScores.length > rowsPerPage) {
    			drawScrollArrows(g);
    		}
    			
        	}
        }
    }
    
    final void drawInfo(Graphics g) {
    	// info uses the text page layout
    	drawTextList(g);
    }

    final void drawLines(Graphics g) {
    	if(lineLabels != null) {
    		if(stepInScene != 0) {
    			int y;
    			// draw image back buffer
    			drawBackground(g, true);
    			// calculate viewer start position
    			y = contentTop + ((320 - contentTop - footerHeight - 
    					(lineHeight + 3) * lineLabels.length) / 2);
        		for(int i = 0; i < lineLabels.length; i++) {
        			// draw labels centered
    		        if(lineLabels[i] != null) {
	    		        lineLabels[i].draw(g, 120 - lineLabels[i].getWidth() / 2, 
					        	y, Graphics.TOP | Graphics.LEFT);
	    				// do next line
	    			    y += lineHeight + 3;
    		        }
        		}    			
    		}
    	}
    }
    
    final void drawScrollArrows(Graphics g) {
    	if(scrollArrowImage != null && pageCount > 1) {
    		// first page: lower half only
    		if(pageIndex == 0) {
    			g.setClip(114, 303 + 8, 12, 8);
    		}
    		// last page: upper half only
    		else if(pageIndex == pageCount - 1) {
    			g.setClip(114, 303, 12, 8);
    		}    		
    		// both arrows
    		else {
        		g.setClip(114, 303, 12, 8 + 8);
    		}
    		// draw scroll arrow
    		g.drawImage(scrollArrowImage, 114, 303, Graphics.TOP | Graphics.LEFT);
    	}    	
    }
    
    final void drawBackground(Graphics g, boolean drawTitle) {
    	g.setClip(0, 0, 240, 320);
    	
    	// tile background image
    	if(backgroundImage != null) {
	    	final int w = backgroundImage.getWidth(), h = backgroundImage.getHeight();
	    	int x, y;
	    	
	    	y = 0;
	    	// The image tiles the 240x320 screen from the top-left corner.
	    	while(y < 320) {
	    		x = 0;
	    		while(x < 240) {
	    			g.drawImage(backgroundImage, x, y, Graphics.TOP | Graphics.LEFT);
	    			x += w;
	    		}
	    		y += h;
	    	}
    	}

		// draw title
		if(drawTitle) {
			if(titleLabel != null) {
				titleLabel.draw(g, 120 - titleLabel.getWidth() / 2, 6, Graphics.TOP | Graphics.LEFT);	
			}
			
			// draw top border
			g.setColor(0xFFFFFF);
			g.fillRect(0, 6 + titleFontHeight + 3, 240, 1);
		}
	}
    
    final void setTitle(int id) {
		if(titleLabel == null) {
			titleLabel = new BitmapFont(StringTable.strings[id], 0);
		} else {
			titleLabel.init(StringTable.strings[id], 0);
		}    	
    }
    
    final void setSelectedLabel(String title) {
		if(selectedLabel == null) {
			selectedLabel = new BitmapFont(title, 0);
		} else {
			selectedLabel.init(title, 0);
		}    	
    }
        
    final void updateNewGamePrompt(int deltaTime) {
	    // initialize scene
	    if(stepInScene == 0) {
    		clearTextLines();
			textLines = wrapText(StringTable.strings[39], 238, 1);
			if(lineLabels == null) {
				lineLabels = new BitmapFont[textLines.length];
				for(int i = 0; i < textLines.length; i++) {
					lineLabels[i] = new BitmapFont(textLines[i], 1);
        		}
			}
    		
    		// setup labels and title
    		setTitle(7);
    		setLabels(StringTable.strings[5], StringTable.strings[6]);
    		
    		// show 
    		stepInScene++;
    		repaintRequested = true;
	    } else {
		        // return to main menu
	           	if((pressedKeys & 0x20) != 0) {
	           		clearTextLines();
	           		stepInScene = 0;
	           		sceneIndex = 2;
	           		repaintRequested = true;
	           		return;
	           	}
	           	// start a new game
	           	if((pressedKeys & 0x10) != 0) {
	           		clearTextLines();
	           		// free current game
			    	if(game != null) {
			    		game.releaseResources();
			    		game = null;
			    	}
			    	stepInScene = 0;
			       	sceneIndex = 5;
			    	return;
	           	}
	    }
    }
    
    /**************************************************************************/
	/* MAIN PUZZLE GAME LOGIC ********************************************** */
	/**************************************************************************/
	    
    final void updateGame(int deltaTime) {
    	
	    // An existing game is reused; a new one is built from the option values only when none
	    // exists.
	    if(stepInScene == 0) {
	    	if(game == null) {
		    	// bootstrap game
	    		boardCells = null;
				game = new GameBoard(currentLevel, difficulty, -1);
	    	}
	    	
			setLabels(null, StringTable.strings[35]);
			
	    	// proceed
    		stepInScene++;
    		
    		repaintRequested = true;
    		
    		return;
    	}
	    
	    // update game logic and animation
	    repaintRequested = true;
	    game.update(deltaTime, heldKeys, pressedKeys, releasedKeys);
    }
    
    final void drawNewGamePrompt(Graphics g) {
    	// Nothing is drawn until the scene has set itself up in its first step.
    	if(stepInScene > 0) {
    		drawLines(g);
    	}
    }
    
    /**************************************************************************/
    
    final void drawGameBoard(Graphics g) {
    	if(stepInScene != 0) {
        	if(game != null)
        		game.paint(g);    		
    	}
	}
    
    private final void openGamePauseMenu() {
    	// pause game if required
    	if(sceneIndex == 5 && game != null) {
    		game.openPauseMenu();
    	}
    }
    
    private final void redrawGame() {
    	// redraw game if required
    	if(sceneIndex == 5 && game != null) {
    		game.requestRedraw();
    	}
    }
}
