import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {


	Runtime runtime = Runtime.getRuntime();
	
	/**
	 *Canvas width
	 */ 
	int canvasWidth;
	
	/**
	 *Canvas height
	 */ 
	int canvasHeight;
	
	/**
	 *Backgound offset on the X axis
	 */ 
	int offsetX;
	
	/**
	 *Backgound offset on the Y axis
	 */ 
	int offsetY;
	
	/**
	 *Game loaded indicator
	 */ 
	boolean loaded;

	/**
	 *Sound On-Off status
	 */ 
	boolean soundOn;

	/**
	 *Vibration On-Off status
	 */ 
	boolean vibroOn;
	
	/**
	 *Light On-Off status
	 */ 
	boolean lightOn;

	/**
	 *Show top bar indicator
	 */ 
	byte showTopBar;
				
	/**
	 *Menu initialization indicator
	 */ 

	boolean needsInit;
	
	/**
	 *Highest level reached
	 */ 
	int maxLevel;
		
	/**
	 *Level
	 */ 
	int level; 

	/**
	 *Previous menu selected item
	 */ 
	int prevIndex;
	 
	/**
	 *Main menu internal buffer
	 */ 
	Graphics bufferGraphics;

	/**
	 *Main canvas image buffer
	 */ 
	Image bufferImage;	

	/**
	 *Background image for the main menu
	 */ 
	Image menuBackground;	

	/**
	 *Menu index
	 */ 
	int menuIndex;

	/**
	 *Menu type
	 */ 
	int menuLevel;

	/**
	 *Last selected menu item
	 */ 
	int lastSelection;

	/**
	 *Maximum menu index
	 */ 
	int maxIndex;


	/**
	 *Press FIRE prompt indicator
	 */ 
	static boolean showPressFire = false;
	
	/**
	 *game in progress indicator
	 */ 
	static boolean inGame; 

	/**
	 *game loading indicator
	 */ 
	boolean loading = true;

	/**
	 *game font
	 */ 
	Font font;
	
	/**
	 *game font character width
	 */ 
	int charWidth;
	
	/**
	 *game font line Height
	 */ 
	int lineHeight;

	/**
	 * splash screen
	 */ 
	static boolean splashing = true;

	/**
	 *text buffer size
	 */ 
	int bufferSize;

	/**
	 *text buffer
	 */ 
	byte[] textBuffer;

	/**
	 *Row buffers
	 */ 
	byte[][] rowBuffers;
	
	/**
	 *clear background indicator for text
	 */ 
	boolean needsClear;
	
	/**
	 *maximum text menu items
	 */ 
	int maxItems;

	/**
	 *Array containing the menu items
	 */ 
	private String[] menuItems;
	
	/**
	 *number of laid out text lines
	 */ 
	int itemCount;

	/**
	 *menu items scroll percent
	 */ 
	int scrollPercent;

	
	/**
	 *text to be drawn
	 */ 
	private String pageData;

	/**
	 *menu title
	 */ 
	private String currentTitle;
	
	/**
	 * array of different menu titles 
	 */
	private String[] pageTitles;

	/**
	 * index of the shown text page
	 */
	byte pageIndex;		
	
	/**
	 * text reload indicator
	 */
	boolean needsReload;
	
	/**
	 * text page shown indicator
	 */
	boolean showingPopup;

	/**
	 * indicator for 7 pressed after the hash button
	 */
	boolean autoAdvance;

	/**
	 * hash button pressed indicator
	 */
	boolean hashHeld;

        /**
         * Last handled key code
         */
        int lastKey;

	/**
	 *Text column text offset
	 */ 
	byte marginX;

	/**
	 *Text line text offset
	 */ 
	byte topMargin;

	/**
	 *Number of visible text lines
	 */ 
	int visibleRows;

	/**
	 *Text scrolling offset
	 */ 
	byte scrollOffset;


	/**
	 *current text line
	 */ 
	String currentItem;

	/**
	 *splash screen thread
	 */ 
	Thread animThread;
	
	/**
	 * text columns
	 */ 
	int columns;
	
	



	/**
	 * constructor for canvas custom object.
	 */
	public GameCanvas() {

		
		// The width is read before full screen mode is set, and the height is fixed at 204.
		canvasWidth = getWidth();

		/* target canvas height */
		canvasHeight = 204;				

		/* default settings */
		offsetX = offsetY = 0;
		
		loaded = false;
		soundOn = vibroOn = lightOn = true;
		
		showTopBar = 1;

		needsInit = true;

		maxLevel = 7;
		level = maxLevel;
		prevIndex = -1;
		
		/* helptext buffer allocation */
		bufferSize = 512;	// size for help/credits
		textBuffer = new byte[bufferSize + 2];
		rowBuffers = new byte[4][16];
		needsClear = true;

		maxItems = 100;
		menuItems = new String[maxItems + 2];
		
		menuIndex = 1;
		menuLevel = 0;
		lastSelection = -1;		
	
		maxIndex = 6;
		
		/* game buffer initialization */
		bufferImage = Image.createImage(canvasWidth, canvasHeight);
		bufferGraphics = bufferImage.getGraphics();  		
		font = GameCanvas2.font;
		
	    charWidth = 6;
		lineHeight = 10;
		columns = canvasWidth / charWidth - 1;		
		marginX = 0;
		topMargin = 1;
		visibleRows = 10;
		scrollOffset = 0;
		itemCount = 1;
		scrollPercent = 100;
		currentItem = "k";
		currentTitle = "";
		pageTitles = new String[] { "HELP", "CREDITS" };
		pageIndex = 0;
		needsReload = true;
		showingPopup = false;
		autoAdvance = false;
		hashHeld = false;		
		lastKey = 0;
		
		// Set Full Screen Mode.
		setFullScreenMode(true);
		
		/* game buffer initialization */
		bufferImage = Image.createImage(canvasWidth, canvasHeight);
		bufferGraphics = bufferImage.getGraphics();  		
		bufferGraphics.setFont(GameCanvas2.font);
		

		// The thread is created here but only started by beginPlay.
		animThread = new Thread(this);		

	}

	/**
	 * Draws the loading screen, saves the settings and frees menu memory.
	 */
	private final void loadGame() {

		// This must run before the buffers are nulled below, because it draws into bufferGraphics.
		// Settings are saved before anything is freed.
		drawLoadingScreen("LOADING . . .", false);
		
		loading = true;

		// save game settings	
		saveSettings();

		// free menu memory
		bufferImage = null;
		bufferGraphics = null;
		menuBackground = null;

		runtime = null;
		pageData = null;
		currentTitle = null;
		currentItem = null;
		pageTitles = null;
		menuItems = null;
		textBuffer = null;
		rowBuffers = null;
		font = null;


		System.gc();
		
		
		// This is set last. keyPressed checks it after handleKey returns, and it then leaves the
		// menu for GameCanvas2.
		loaded = true;
	}

	/**
	 * Load settings from RMS
	 */
	private final void loadSettings() {
		// loadSettings fills the static fields of SaveStore, which are then copied here.
		new SaveStore().loadSettings();
		maxLevel = SaveStore.maxLevel;
		soundOn = SaveStore.soundOn;
		vibroOn = SaveStore.vibroOn;
		lightOn = SaveStore.lightOn;
		level = SaveStore.level;

	}

	/**
	 * Save Settings to RMS
	 */
	private final void saveSettings() {
		// Settings pass to SaveStore through its static fields, which must be set before
		// saveSettings writes them.
		SaveStore store = new SaveStore();
		SaveStore.maxLevel = maxLevel;

		SaveStore.soundOn = soundOn;
		SaveStore.vibroOn = vibroOn;
		SaveStore.lightOn = lightOn;
		SaveStore.level = level;

		store.saveSettings();
	}

        /**
         * key event handler.
         */
	protected final void keyPressed(int keyCode) {
            // Keys are ignored during the splash and while loading is true. beginPlay clears
            // loading, and loadGame sets it again.
            if (!splashing && !loading) {
                handleKey(keyCode);
                repaint();
                serviceRepaints(); 

                if (loaded) {
                    inGame = false;

                    // This carries the hash-then-7 sequence from the text page over into the game
                    // screen.
                    if (autoAdvance) {
                        GameScreen.autoAdvance = true;
                    }

                    // Enter the game.
                    new GameCanvas2().showGameScreen();
                }
            }
        }

        /**
	* Draws a text page (help or credits).
	*/
	private final void showTextPage(Graphics g, int keyCode) {
		
		
		/* scroll keys and the select key */
				
		switch (keyCode) {
			// Fire or select on a text page acts as back and closes it.
			case Canvas.KEY_NUM5 :	
				keyCode = SaveStore.keyBack;
				break;
		
			case Canvas.KEY_NUM2:
				if (scrollOffset > 0)
					scrollOffset--;
				break;
				
			case Canvas.KEY_NUM8 :
				// Scrolling down stops once the last line is visible (scrollPercent reaches 100).
				if (scrollPercent < 100)
					scrollOffset++;				

				break;
		}
			
		if (keyCode == SaveStore.keyBack) {
				// This returns without drawing. closePopup sets needsInit, so the next paint
				// redraws the menu through showMenu.
				closePopup();
				return;
		}
		
		switch (keyCode) {				
			
			case Canvas.KEY_POUND :
				hashHeld = true;
				break;
			case Canvas.KEY_NUM7 :
				if (hashHeld)
					autoAdvance = true;
				break;
			// Any key other than '#' or '7' breaks the sequence, including the scroll keys and the
			// initial call with key code 0.
			default :
				hashHeld = false;
				autoAdvance = false;
		}		

		// The credits page is laid out and drawn 42 px narrower on screens wider than 101 px. Both
		// exit paths below restore the full width, because the menu and the scrollbar read
		// canvasWidth too.
		if(pageIndex == 1 && canvasWidth > 101 )canvasWidth = getWidth() - 42;

			if (needsClear) {
				g.setColor(255, 255, 255);
				g.setClip(0, 0, canvasWidth, canvasHeight);
				g.fillRect(0, 0, canvasWidth, canvasHeight);
				needsClear = false;
			}

			
			currentTitle = pageTitles[pageIndex];		
				
			if (needsReload) {
				SaveStore store = new SaveStore();			
				// The page title doubles as the name of the text resource.
				pageData = store.readTextResource(currentTitle);

				if (pageData == null) {
					canvasWidth = getWidth(); // reset canvas width
					return;
				}

				/* layout the text */
				layoutText(pageData, columns, marginX, topMargin);
				needsReload = false;	
			}
	
			/* show the text */
			drawList(g, showTopBar, currentTitle, charWidth, lineHeight,
					 marginX, topMargin);
			canvasWidth = getWidth(); // reset canvas width
				
	}

	/**
	 * builds a menu. The first 6 items belong to the main menu, the rest to the settings menu
	 */ 
	private final byte buildMenuItems(int menuID) {
		int count = 6;
		int offset = 0;
		int lenInit = 6;
		
		String[] labels = { "New Game", "Continue", "Options", "Help", "Credits", "Exit", "Sound Off", "Vibro Off", "Light Off", "Back", "Sound On", "Vibro On", "Light On" };
			
		
		// Menu 2 copies labels 6 to 9 and returns 4. Any other ID gets the six main menu labels.
		switch (menuID) {
		case 2:
			offset = 6;
			count = 10;
			lenInit = 4;
			break;	
		}
		
		// When an option is on, its "Off" label is replaced by the matching "On" label, so the
		// item shows the current state.
		if(soundOn) labels[6] = labels[10];
		if(vibroOn) labels[7] = labels[11];
		if(lightOn) labels[8] = labels[12];

		/* copy the selected labels into the menu items */
		int j = 0;
		for (int i = offset; i < count; i++) {
			menuItems[j] = labels[i];
			j++;
		}
		
		
		return (byte) lenInit;
	}

	/**
	 * Draws a loading screen
	 * @param message string to draw
	 * @param forcedMode currently adds nothing to the level line
	 */
	private final void drawLoadingScreen(String message, boolean forcedMode) {

		bufferGraphics.setClip(0, 0, canvasWidth, canvasHeight);

		// Paint the background
		bufferGraphics.setColor(0, 0, 0);

		bufferGraphics.fillRect(0, 0, canvasWidth, canvasHeight);

		bufferGraphics.setColor(0, 250, 0);
		
		

		repaint();
		serviceRepaints();
		// Load the splash screen image.
		try {
			Image image = Image.createImage("/s.png");
			
			bufferGraphics.drawImage(image, SaveStore.logoX, SaveStore.logoY, 20);
		} catch (Exception e) {
		}
		
		int x = 2, y = 2;
		String k = "";
		if (forcedMode)
			k = "";
		
		for (int i = 0; i < 2; i++)	{

			if (i == 1) {
				message = "Level " + String.valueOf(level) + k;
				y = GameCanvas2.font.getHeight() + 1 + 1;
				
				x = 2;
			}

			drawText(message, x, y, false);
		}
		repaint();
		serviceRepaints();		
	}

	/**
	 * Draws the main menu.
	 */
	final void showMenu() {

		needsInit = false;
		loadSettings();
		handleKey(0);			
	}
	
	/**
	 * Draws the background.
	 */
	private final void drawBackground() {

		bufferGraphics.setClip(0, 0, canvasWidth, canvasHeight);
		
		/* Background color */
		bufferGraphics.setColor(0x99, 0x99, 0x66);
		
		bufferGraphics.fillRect(0, 0, canvasWidth, canvasHeight);

		offsetX = offsetY = 0;
		
		System.gc();
		try {
			if (menuBackground == null) {
				System.gc();
				repaint();
				serviceRepaints();

					// load the background only when enough memory is free
					if(runtime.freeMemory() > 109900)
						menuBackground = Image.createImage("/mn.png");			
					}
					
					bufferGraphics.drawImage(menuBackground, offsetX, offsetY, 20);
			} catch (Exception e) {
			

			}
	}

	/**
	 * Handles a key in the menus and redraws the menu.
	 * @param e key code
	 */
	final void handleKey(int e) {
		lastKey = e;
		
		int j;

		// Disable keyPressed when splashing.
		if (splashing)
			return;

		// Map the navigation keys onto the numeric keys.
		if (e == SaveStore.keyUp)
			e = Canvas.KEY_NUM2;

		if (e == SaveStore.keyDown)
			e = Canvas.KEY_NUM8;

		if (e == SaveStore.keyLeft)
			e = Canvas.KEY_NUM4;

		if (e == SaveStore.keyRight)
			e = Canvas.KEY_NUM6;

		if (e == SaveStore.keyFire || e == SaveStore.keySelect)
			e = Canvas.KEY_NUM5;
				
		if (showingPopup) {
			showTextPage(bufferGraphics, e);
			return; 
		}

		if (showPressFire) {
			
			drawLoadingScreen("Press FIRE", true);

			// While the prompt is up, every key except fire is swallowed. Fire goes on to act on
			// the menu.
			if (e != Canvas.KEY_NUM5)
				return;

		}

			// The item count for the current menu must be known before the up and down keys can
			// wrap menuIndex.
			int l = buildMenuItems( menuLevel);
			j = l - 1;
			maxIndex = j;

			// Check for keys
			if (e == SaveStore.keyBack) {
				switch (menuLevel) {
				case 0:
					MainMIDlet.shutdown();
					break;

				// Back in the settings menu acts like selecting its "Back" item (index 3).
				case 2:
					menuIndex = 3;
					e = Canvas.KEY_NUM5;						

					break;							
	
				}
			}

			switch (e) {
	
			case Canvas.KEY_NUM2 :
				menuIndex--;
				
				if (menuIndex < 0)
					menuIndex = j;

				break;

			case Canvas.KEY_NUM5 :
				switch (menuLevel) {
					case 0 :						
						switch (menuIndex) {
							// handle NEW GAME
							case 0 : {								
								startNewGame();		
							}
							break;
							
							case 1 :
								// Continue only works with progress to resume: a level above 1 or
								// a nonzero saved state.
								if (level > 1 || SaveStore.saveState != 0) {
									SaveStore.saveState = 1;
									loadGame();	
									
								}
							break;
							
	
	
							case 2 :
								menuLevel = 2;
								// Entering settings preselects "Back".
								menuIndex = 3;							
								break;	
	
							// handle HELP 
							case 3 :
								pageIndex = 0;
								openPage();
								showTextPage(bufferGraphics, 0);
								// Help and credits draw their own page, so the menu redraw below
								// is skipped.
								return;
	
							// handle CREDITS
							case 4 :
								pageIndex = 1;
								openPage();
								showTextPage(bufferGraphics, 0);
								return;
	
							// handle EXIT				

							case 5 :	
								MainMIDlet.shutdown();
							break;
							
	
						}
						break;
	
					// SETTINGS MENU	

					case 2 :
						switch (menuIndex) {
	
							// Toggle sound ON-OFF
							case 0 :
								soundOn = !soundOn;
								lastSelection = -1;
								saveSettings();
								break;
	
							// Toggle vibration ON-OFF					
							case 1 :
								vibroOn = !vibroOn;						
								lastSelection = -1;
								saveSettings();
								break;
							// Toggle light ON-OFF
							case 2 :
								lightOn = !lightOn;	
								lastSelection = -1;
								saveSettings();

								break;
	
							// Go Back to MAIN MENU							
							case 3 :
								menuLevel = 0;
								menuIndex = 1;
								break;
	
						}
					break;

				}
				break;

			case Canvas.KEY_NUM8 :
				menuIndex++;

				if (menuIndex > j)
					menuIndex = 0;

				break;
		
			}
	

		
			/* external loading started */
			if (loaded) return;
	
		drawBackground();

		/* determine string length based on menu level */
		int len = buildMenuItems(menuLevel);
		j = len - 1;
		maxIndex = j;

		if (menuIndex < 0)	menuIndex = j;			
		if (menuIndex > j)	menuIndex = 0;	
	

		int dx = font.getHeight();

		int  menuX = offsetX + 27; // menu X coordinate
		int menuY = (offsetY + 30) - (dx/2); //menu Y coordinate

		int textSpacing = 22; // distance between consecutive menu items
		
		// Menu Items
		for (int i = 0; i <= j; i++) {
			
				
			bufferGraphics.setColor(0, 0, 0);	
			// A black copy drawn 1 and 2 px to the right gives each label a shadow.
			bufferGraphics.drawString(menuItems[i] , menuX + 1, menuY + (textSpacing * i), 20);	
			bufferGraphics.drawString(menuItems[i] , menuX + 2, menuY + (textSpacing * i), 20);								
						
				bufferGraphics.setColor(0xff, 0xff, 0xff);				

				// highlight the selected item
				if ( i == menuIndex)	bufferGraphics.setColor(0xff, 0x00, 0x00);

				// "Continue" is greyed when selected if there is nothing to resume.
				if (i == 1 && i == menuIndex && (level == 1 && SaveStore.saveState == 0))
						bufferGraphics.setColor(100, 100, 100); //continue button

				bufferGraphics.drawString(menuItems[i], menuX, menuY + (textSpacing * i), 20);
		}	
		
	}		

	/**
	 * start new game at level 1
	 */
	private final void startNewGame() {
		
		level = 1;
		maxLevel = 1;
		SaveStore.saveState = 0;
			
		// These reset values must be in place before loadGame, which saves them as the settings.
		SaveStore.savedLevel = 0;
						
		loadGame();
	}

	/**
	 * Canvas paint method
	 * @param g the graphics object
	 */
	public void paint(Graphics g) {
		
		// A closed text page sets needsInit, so the menu is rebuilt here on the next repaint.
		if (needsInit)
			showMenu();

		
		// After loadGame, bufferImage is null. The catch keeps paint from failing.
		try {
			g.setClip(0, 0, canvasWidth, canvasHeight);
			g.drawImage(bufferImage, 0, 0, 20);

		} catch (Exception e) {

		}

	}

	
	/**
	 * Draws the laid out text lines with a scrollbar
	 * @param g the graphics object
	 * @param showTopBar whether to draw the title bar and exit button
	 * @param title the page title
	 * @param charWidth character width
	 * @param lineHeight line height
	 * @param marginX horizontal text offset
	 * @param topMargin vertical text offset
	 */
	private final void drawList(Graphics g, byte showTopBar, String title,
			int charWidth, int lineHeight, byte marginX, byte topMargin) {
		
		int  j, y, x, barLen, emptyLen, clipX, clipY, clipW, viewItems, b, thumbPct;
	
		String exitText = "exit";
		Graphics screen = g;
		
		int tbHeight = font.getHeight() ;
		
		int h = font.getHeight();  
		
		screen.setFont(font);
		
		j = y = x = barLen = emptyLen = clipX = clipY = clipW = viewItems = b = thumbPct = 0;

		y = topMargin * lineHeight;

		if (showTopBar != 0) {

			try {
				screen.setClip(0, 0, canvasWidth, canvasHeight);

				// Paint the background
				screen.setColor(0x99, 0x99, 0x66);
				screen.fillRect(0, 0, canvasWidth, canvasHeight);

				// draw top bar
				screen.setColor(0x00, 0x00, 0x00);
				screen.fillRect(0, 0, canvasWidth, tbHeight);
				screen.setColor(0xff, 0xff, 0xff);			
				screen.drawString(title, 4, 1, 0);

				/* EXIT BUTTON generation */
				screen.setColor(0x00, 0x00, 0x00);

				/* determine exitButton width based on string length */
				clipW = GameCanvas2.textWidth(exitText);

				clipX = canvasWidth - (clipW + 3);
				clipY = canvasHeight - tbHeight;

				screen.fillRect(clipX, clipY, clipW + 3, tbHeight);

				screen.setColor(0xff, 0xff, 0xff);				

				// draw exit button
				screen.drawString(exitText, canvasWidth - (clipW + 1), canvasHeight
						- tbHeight + 1 , 0);
			} catch (Exception e) {

			}
		}
		x = marginX;
		y = topMargin * lineHeight;

		j = scrollOffset;
		int len = 0, emptyB;
		
		while ((j < scrollOffset + visibleRows) & (j < itemCount)) {
		
			// draw the current text line
			currentItem = menuItems[j];
			
			try {
				g.drawString(currentItem, x * charWidth + 1, y + 9
						- (h / 2), 20);				

			} catch (Exception e) {
			}
			y += lineHeight;

			len++;
			emptyB = len - scrollOffset;
			
			if (emptyB < visibleRows)
				viewItems++;				
			j++;

		}
	
		/* scrollbar thumb size */
		thumbPct = ((visibleRows * 100) / itemCount);
		if (thumbPct > 100) thumbPct = 100;
		
		barLen = (canvasHeight - 30 - 1) * thumbPct / 100;
		emptyLen = canvasHeight - 30 - 1 - barLen;

		// set scrollPercent
		if (itemCount > visibleRows)
			scrollPercent = (scrollOffset * 100)
					/ (itemCount - visibleRows);
		else
			scrollPercent = 100;

		/* validate range */
		if (scrollPercent < 0)
			scrollPercent = 0;
		if (scrollPercent > 100)
			scrollPercent = 100;
		b = (emptyLen * scrollPercent) / 100;
		
		screen.setClip(0, 0, canvasWidth, canvasHeight);
		
		/* draw scrollbar outline */
		screen.setColor(0x00, 0x00, 0x00);

		/* scrollbar x offset */
		x = canvasWidth - 5; 

		/* scrollbar y offset & height */
		y = 15;
		// The track starts below the top bar and ends above the exit button, 15 px from each edge.
		screen.drawRect(x, y, 3, canvasHeight - (30));
		
		/* draw scrollbar thumb */
		screen.fillRect(x, y + 1 + b, 3, barLen);
		
	}

	 /**
         * Draws a text in the canvas
         * @param text the text to draw
         * @param offsetX text horizontal offset
         * @param offsetY text vertical offset
         * @param centeredFlag text center option
         */
        private final void drawText(String text, int offsetX, int offsetY, boolean centeredFlag) {

		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		
		// This replaces the game font on bufferGraphics with the small system font.
		bufferGraphics.setFont(font);
		int i, x, rowX, len;
		rowX = x = 0;

		len = text.length();
		
		if (centeredFlag) {
			for (i = 0; i < len; i++)
				rowX += font.charWidth(text.substring(i, i + 1).charAt(0));
			// When centred, offsetX is ignored and x comes from the summed width of each
			// character.
			x = (canvasWidth - rowX) / 2;
		
		} else
			x = offsetX;
		
		bufferGraphics.drawString(text, x, offsetY, 20);
	}

	/**
	 * opens a text page
	 */
	private final void openPage() {
	
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);

		charWidth = 6;
		lineHeight = 10;
		columns = canvasWidth / charWidth - 1;

		// some default properties
		marginX = 0;
		topMargin = 1;
		visibleRows = 10;

		// scroll properties
		scrollOffset = 0;
		itemCount = 1;
		scrollPercent = 100;

		currentItem = "k";

		// top bar effect is active
		showTopBar = 1;

		needsReload = true;
		// From now on, handleKey sends every key to showTextPage. needsReload makes the first call
		// lay out the text.
		showingPopup = true;		
		
	}

	/**
	 * closes a text page
	 */
	private final void closePopup() {

			menuIndex = 1;
			menuLevel = 0;
			lastSelection = -1;
						
			needsInit = true;
			showingPopup = false;
			// The next page opened clears the screen to white once before drawing.
			needsClear = true;	
			
	}

	/**
	 * Shows the splash screens, then opens the menu.
	 */
	public final void run()  {
		try {
			if (splashing) {
				
				
				bufferGraphics.setClip(0, 0, canvasWidth, canvasHeight);
				
						
						repaint();
						serviceRepaints();

						Image image = Image.createImage("/lz.png");
						// The -32 offsets centre a 64 x 64 image.
						bufferGraphics.drawImage(image, (canvasWidth / 2) - 32,
						(canvasHeight / 2) - 32, 20);
						
						drawText("\u00A9 2004  Sample Games", 7, canvasHeight - 25, true);				
	
						repaint();
						serviceRepaints();
	
						Thread.sleep(2000);
									
						/* second screen */
						bufferGraphics.fillRect(0, 0, canvasWidth, canvasHeight);			
								
						
							bufferGraphics.drawImage(Image.createImage("/s.png"), SaveStore.logoX,
							SaveStore.logoY, 20);	
							
												
						repaint();
						serviceRepaints();
	
						Thread.sleep(3000);
						// The menu is only drawn by this call. keyPressed passes it through now
						// that splashing is false and beginPlay has cleared loading. If an
						// exception skips this, splashing stays true and every key is ignored.
						splashing = false;
						
						keyPressed(0);
					}			
			
		} catch (Exception e) {

		}

	}
	
	/**
	 * Text layout routine.
	 * @param text string to process
	 * @param columns number of text columns of the first row
	 * @param marginX horizontal text offset
	 * @param topMargin vertical text offset
	 */
	private final void layoutText(String text, int columns, byte marginX,
			byte topMargin) {
		
		int i, lastRow, currentRow, currentColumn, currentWidth, rowWidth, firstRow, length, rowLimit;		

		lastRow = -1;
		// The columns argument only sets where the first row may break. From here on, columns is
		// recomputed from canvasWidth.
		i = columns; 
		byte j = 0;
		int q = 0;
		int lineStart = 0;
		int len = text.length();

		// Line height and character width come from the real font, which replaces the values set
		// in openPage. For example, a 13 px font gives lineHeight 14, so visibleRows = 204 / 14 -
		// 1 - 1 = 12.
		lineHeight = 1 + font.getHeight();
		charWidth = font.charWidth('W');
		
		visibleRows = (canvasHeight / lineHeight) - topMargin - 1;		

		columns = canvasWidth / charWidth - marginX - 1;
		rowLimit = columns;
		length = 0;
		rowWidth = charWidth * columns;
		currentColumn = marginX;
		currentRow = topMargin * lineHeight;
		firstRow = currentRow;
		itemCount = 0;		

		for (int currentChar = 0; currentChar < len; currentChar++) {

			// get the visible item count
			if ((j >= scrollOffset) & (j - scrollOffset < visibleRows))
				q++;

			// perform a new line break
			if (++currentColumn >= i) {
				currentColumn = 0;
				currentRow += lineHeight;
				i = rowLimit;
				
				// When the row ended on a '{', length is -1, so the substring drops the '{' and it
				// never shows on screen. Every other break character stays at the end of the row
				// it closes.
				currentItem = text.substring(lineStart, currentChar + 1 + length);
				menuItems[j] = currentItem;
				length = 0;
				j++;
				itemCount++;
				lineStart = currentChar + 1;
				// set the visible item count
				if (j - scrollOffset < visibleRows)
					q++;
				// j is a byte, and this cap of 100 keeps it below 128. menuItems has maxItems + 2
				// slots, so index j never overruns.
				if(itemCount >= maxItems)
				break;
			}

			// at the start of a row, find where it has to end
			if (lastRow != currentRow) {

				lastRow = currentRow;
				i = rowLimit;
			
				currentWidth = 0;

				// This scans ahead from the next character, adding up pixel widths ('{' counts as
				// zero). It keeps the last space or punctuation mark that still fits in rowWidth
				// as the row's end, so words are not split. '\r' ends the scan and '{' forces a
				// break at its own position.
				for (int p = (currentChar + 1); p < len; p++) {
					
					String ch = text.substring(p,p+1);
					int widthOfChar = font.charWidth(ch.charAt(0));
					
						char kk = ch.charAt(0);
						
						if(kk != '{') currentWidth += widthOfChar;		
						
						// break after spaces and punctuation that still fit in the row
						if (((kk == 0x20)||(kk == '\r')||(kk == '!')||(kk == ')')|| (kk == '?')||(kk == '.')||(kk == ',')||(kk== ':')||(kk== ';'))&& (currentWidth < rowWidth)) {
													
							i = p - currentChar;
							
							// The first row counts from marginX instead of 0, so it gets one extra
							// column to end at the same character.
							if(currentRow == firstRow) i += 1;
						}
						
						if (kk == '\r') // text limit
							break;
						
						if (kk == '{') {
							// line break
							i = p - currentChar;
							
							length = -1;
							if(currentRow == firstRow) i += 1;
							break;
						}
					
					if (currentWidth > rowWidth)
						break;

				}
				
			}

		}
		
		int thumbPct = (visibleRows * 100) / j;
		if (thumbPct > 100) thumbPct = 100;		

		// set locals to indicate the item count
		if (j > visibleRows)
			scrollPercent = (scrollOffset * 100) / (j - visibleRows);
		else
			scrollPercent = 100;

		if (scrollPercent < 0)
			scrollPercent = 0;
		if (scrollPercent > 100)
			scrollPercent = 100;
		
	}

        /**
         * Shows the canvas and starts the splash screen thread
         */
        final void beginPlay() {
		// showMenu loads the settings here. Its handleKey(0) draws nothing while splashing is
		// still true.
		Display.getDisplay(MainMIDlet.midlet).setCurrent(this);
  
		if (needsInit)
			showMenu();
		repaint();
		serviceRepaints();
		
		loading = false;
		// Thread.start throws IllegalThreadStateException on a second call, so this method runs
		// once per canvas.
		animThread.start();
	}

}
