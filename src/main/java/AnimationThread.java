/**
 * Drives blinking markers over the game view and draws hint text pages and an opening or closing
 * panel, all through the queued clip, image and shape calls of the shared GameScreen.
 * computeTileCounts turns the visible part of the occupancy grid into per-cell marks in
 * screenMarks, and renderFrame reads those marks each frame to draw flags or sprites in
 * alternating blink phases. The first constructor starts a worker thread whose run loop repeats
 * renderFrame and a key-aware pause while animStep is below maxSteps. The second constructor
 * starts no thread and only sets up the centred panel geometry used by animateBar. layoutText and
 * showSection pick a page of text out of a resource string and draw it glyph by glyph from a font
 * sheet.
 */
public final class AnimationThread implements Runnable
{
  private GameScreen game;
  
  int phase;
  int tick;
  
  /**
   * Flipped by every renderFrame call, so successive frames alternate between sprite phases 0 and
   * 1.
   */
  static boolean blinkOn = false;
  
  int offsetX;
  int offsetY;
  
  /**
   * The run loop continues while animStep is below maxSteps; the first constructor sets them to 7
   * and 10 and nothing in this class changes them later, so the loop ends only when other code
   * writes them.
   */
  public static int animStep = 5;
  /**
   * Number of 3 ms sleeps in one pause of run, so 100 gives roughly 300 ms between frames when no
   * key signal restarts the count.
   */
  public long frameLimit = 100L;
  
  public Thread worker;
  public static int maxSteps;
  
  int frameCount = 0;
  
  public byte mode = 0;
  
  /**
   * Left edge of the 96-pixel-wide panel, centred on the screen; only the second constructor sets
   * it, so drawProgressBar expects an instance built that way.
   */
  int originX;
  int yOffset;
  int barHeight;
  int gridSize;
  
  public AnimationThread(GameScreen game)
  {
    this.offsetX = 0;
    this.offsetY = 0;
    this.phase = 0;
    this.game = game;
    animStep = 7;
    maxSteps = 10;
    // Set before the thread starts; run clears it once a pause lasts more than seven sleeps, and
    // again when the loop ends.
    this.game.waitingKey = true;
    
    // The thread starts running run() immediately, so every field run reads must already be
    // assigned above this line.
    this.worker = new Thread(this);
    this.worker.start();
    maxSteps = 10;
    animStep = 7;
  }
  
  public AnimationThread(GameScreen game, boolean timerMode) {
    this.offsetX = 0;
    this.offsetY = 0;
    this.phase = 0;
    this.game = game;
    this.tick = 0;
    this.barHeight = 0;
    this.yOffset = 0;
    this.gridSize = 10;
    this.originX = ((this.game.screenWidth - 96) / 2);
  }
  
  /**
   * A cell gets bases[5][value - 96] + 1 when its occupancy value is at least 96 and value - 96 is
   * below maxBases, and 0 otherwise; e.g. occupancy 98 with bases[5][2] = 2 stores 3, which
   * renderFrame draws as flag type 2.
   */
  public final void computeTileCounts()
  {
    int tileType = 0;
    int tileCount = 0;
    int gridX = 0;
    int gridY = 0;
    try
    {
      for (int y = 0; y < this.game.screenRows; y++) {
        for (int x = 0; x < this.game.screenCols; x++) {
          tileCount = 0;
          tileType = 0;
          gridX = x + this.game.viewX;
          gridY = y + this.game.viewY;
          try {
            // Map coordinates outside the occupancy array throw here and leave the cell as type 0,
            // that is, unmarked.
            tileType = this.game.occupancy[gridX][gridY]; } catch (Exception ex) {}
          if ((tileType >= 96) & (tileType - 96 < this.game.maxBases)) {
            tileCount = this.game.bases[5][(tileType - 96)] + 1;
          }
          // renderFrame draws marks 1 to 3 as flags and marks of 64 or more as sprites; marks 4 to
          // 63 draw nothing.
          this.game.screenMarks[x][y] = ((byte)tileCount);
        }
      }
      return;
    }
    catch (Exception ex) {}
  }
  

  /**
   * Splits srcText into at most 10 pages of at most 9 lines (60/7+1) of at most 16 glyphs
   * (90/6+1), then draws page hintPage centred on screen. A glyph sits in charGrid at column col
   * and row line + 11 * page; rowCount[line][page] holds a line's glyph count and lineCount[page]
   * the index of the page's last line.
   */
  public final void layoutText(String srcText)
  {
    byte spriteW = 6;
    byte spriteH = 7;
    int index = this.game.hintPage;
    this.offsetX = 0;
    this.offsetY = 0;
    this.phase = 0;
    int cursorX = 0;
    int cursorY = 0;
    int colSpacing = 0;
    int rowSpacing = 0;
    byte maxTextLen = 90;
    byte maxLines = 60;
    byte maxRows = 10;
    int maxCols = maxTextLen / spriteW + 1;
    int maxRowsPerLine = maxLines / spriteH + 1;
    
    byte[][] charGrid = new byte[maxCols + 2][(maxRowsPerLine + 2) * (maxRows + 2)];
    byte[][] rowCount = new byte[maxRowsPerLine + 2][maxRows + 2];
    byte[] lineCount = new byte[maxRows + 2];
    byte lineTotal = 0;
    
    int currentChar = 0;
    
    // During parsing this counts pages; while drawing it is reused as the glyph count of one line.
    int charsPerRow = 0;
    int col = 0;
    int line = 0;
    
    // '{' ends a line, '}' ends a page; lower-case letters are drawn as upper-case
    int textLength = srcText.length();
    for (int i = 0; i < textLength; i++)
    {
      currentChar = srcText.substring(i, i + 1).charAt(0);
      
      if ((currentChar != 123) & (currentChar != 125)) {
        if ((currentChar >= 97) & (currentChar <= 122)) {
          currentChar -= 32;
        }
        // Stored as the character code minus 32, so a space becomes glyph 0 of the font sheet.
        charGrid[col][line + (maxRowsPerLine + 2) * charsPerRow] = (byte)(currentChar - 32);
        col++;
      }
      // A full line forces a line break after its 16th glyph, so long text wraps without an
      // explicit '{'.
      if (col >= maxCols) currentChar = 123;
      if (currentChar == 123)
      {
        rowCount[line][charsPerRow] = ((byte)col);
        col = 0;
        line++;
      }
      // In the same way, reaching a ninth line forces a page break.
      if (line >= maxRowsPerLine) currentChar = 125;
      if (currentChar == 125)
      {
        rowCount[line][charsPerRow] = ((byte)col);
        lineCount[charsPerRow] = ((byte)line);
        col = 0;
        line = 0;
        charsPerRow++;
      }
      

      // Parsing stops after 10 pages and any remaining text is dropped.
      if (charsPerRow >= maxRows) { break;
      }
    }
    rowCount[line][charsPerRow] = ((byte)col);
    lineCount[charsPerRow] = ((byte)line);
    

    if ((col != 0) | (line != 0)) {
      charsPerRow++;
    }
    
    // Holds the index of the last page rather than the page count.
    this.game.hintPageCount = (charsPerRow - 1);
    

    lineTotal = 0;
    int charValue = 0;
    
    int xOffset = 0;
    int yOffset = 0;
    int colPos = 0;
    int cellX = 0;
    int cellY = 0;
    
    lineTotal = lineCount[index];
    

    // Centres the block vertically: with last line index 3 it starts 3*7/2 = 10 pixels above
    // mid-screen, then moves up another 3 (7/2 in integer arithmetic).
    cursorY = this.game.screenHeight / 2 - lineTotal * spriteH / 2;
    

    cursorY -= spriteH / 2;
    
    colSpacing = rowSpacing = 5;
    
    // lineCount holds the last line index, so the loop bound is inclusive.
    for (line = 0; line <= lineTotal; line++)
    {
      charsPerRow = rowCount[line][index];
      
      // Each line is centred on its own; a line of 5 glyphs starts 15 pixels left of mid-screen.
      colPos = cursorX = this.game.screenWidth / 2 - charsPerRow * spriteW / 2;
      
      for (col = 0; col < charsPerRow; col++)
      {
        xOffset = colPos + col * spriteW;
        yOffset = cursorY + line * spriteH;
        
        charValue = charGrid[col][(line + (maxRowsPerLine + 2) * index)];
        
        // The font sheet holds 8 glyphs per row in 5-pixel cells: glyph 33 ('A') is in row 4,
        // column 1, so the sheet is shifted 5 left and 20 up under a 5x5 clip.
        cellX = charValue / 8;
        cellY = charValue - cellX * 8;
        
        this.game.queueClip(xOffset, yOffset, colSpacing, rowSpacing);
        

        this.game.queueImage(3, xOffset - cellY * colSpacing, yOffset - cellX * rowSpacing, 20);
      }
    }
  }
  
  /**
   * Draws one blink phase for each marked cell and, only if any cell was marked, redraws the
   * cursor and forces a synchronous repaint. Marks 64 and up name a base whose bases[22], [23] and
   * [24] entries give the sprite's x, y and frame.
   */
  public final void renderFrame()
  {
    int type = 0;
    
    blinkOn = !blinkOn;
    
    this.game.restoredTileCount = 0;
    
    boolean dirty = false;
    
    for (int y = 0; y < this.game.screenRows; y++) {
      for (int x = 0; x < this.game.screenCols; x++)
      {
        // Returns as soon as keyBusy is set, even part way through the grid, and then skips the
        // repaint below.
        if (this.game.keyBusy) return;
        byte cellType = this.game.screenMarks[x][y];
        
        if (cellType > 0)
        {
          dirty = true;
          
          if (cellType < 4)
          {
            type = cellType - 1;
            this.game.drawFlag(type, blinkOn ? 1 : 0, x, y, true);
          }
          
          if (cellType >= 64)
          {
            type = cellType - 64;
            if (type < this.game.maxBases) {
              drawSprite(
                this.game.bases[22][type], this.game.bases[23][type], this.game.bases[24][type], blinkOn ? 1 : 0);
            }
          }
        }
      }
    }
    

    if (dirty)
    {
      this.game.drawCursor(true);
      this.game.repaint();
      this.game.serviceRepaints();
    }
  }
  

  /**
   * Picks a cell of image 18 by clipping a window at (x, y) and shifting the sheet. Frames 8 to 18
   * are 7x7 cells in the row 33 pixels up, frames 19 and up are 7x9 cells 24 pixels up, and frames
   * below 8 use cell 0; cells are 6 pixels apart and blink phase 1 skips three cells. E.g. frame
   * 10 with blink 1 gives sx = 18 + 12 = 30.
   */
  final void drawSprite(int x, int y, int frame, int blink)
  {
    int type = 0;
    int shiftY = 33;
    byte w = 7;byte h = 7;
    
    if (frame >= 8) type = frame - 8;
    if (frame >= 19) {
      h = 9;
      type = frame - 19;
      shiftY = 24;
    }
    
    int sx = blink * 3 * (w - 1) + type * (w - 1);
    
    this.game.queueClip(x, y, w, h);
    this.game.queueImage(18, x - sx, y - shiftY, 20);
  }
  


  /**
   * Each pass draws a frame only while the map, hint and menu are all closed, then pauses in 3 ms
   * sleeps for up to frameLimit sleeps. A keyWaited signal is consumed and restarts the pause, and
   * keyBusy ends it early. Exceptions inside a pass are swallowed and the loop continues.
   */
  public final void run()
  {
    this.game.overlayBusy = true;
    while (animStep < maxSteps) {
      try
      {
        if (!this.game.mapMode & !this.game.hintVisible & !this.game.menuOpen)
        {
          renderFrame();
        }
        
        if (!this.game.keyBusy) {
          this.frameCount = 0;
          while ((this.frameCount < this.frameLimit) & (!this.game.keyBusy))
          {
            Thread.sleep(3L);
            if (this.game.keyWaited) {
              this.game.keyWaited = false;
              this.frameCount = 0;
            }
            if (this.frameCount > 7)
            {
              this.game.waitingKey = false;
            }
            this.frameCount += 1;
          }
        }
        this.game.applyOptions();
      }
      catch (Exception ex) {}
    }
    


    // Both flags are cleared on exit, so the game no longer sees the overlay as active.
    this.game.waitingKey = false;
    this.game.overlayBusy = false;
    System.gc();
  }
  
  /**
   * Panel height is step * 6 and it is centred vertically; e.g. step 10 gives 60 pixels starting
   * 30 above mid-screen, under a clip one pixel taller than the bar.
   */
  public final void drawProgressBar(int step)
  {
    this.barHeight = (6 * step);
    this.yOffset = (this.game.screenHeight / 2 - this.barHeight / 2);
    
    this.game.queueClip(this.originX, this.yOffset, 96, this.barHeight + 1);
    this.game.queueColor(255, 255, 255);
    this.game.queueFillRect(this.originX, this.yOffset, 96, this.barHeight);
    this.game.queueColor(0, 0, 0);
    this.game.queueRect(this.originX, this.yOffset, 95, this.barHeight);
  }
  
  /**
   * Opening grows the panel through steps 0 to 10, repainting synchronously at each step, and then
   * sets hintVisible; closing shrinks it from 10 to 0 and ends with one more flush and repaint
   * while hintVisible is false.
   */
  final void animateBar(boolean showProgress) {
    int step = 0;
    int steps = 10;
    
    if (showProgress)
    {
      for (step = 0; step <= steps; step++) {
        drawProgressBar(step);
        this.game.repaint();
        this.game.serviceRepaints();
      }
      this.game.hintVisible = true;

    }
    else
    {

      for (step = steps; step >= 0; step--)
      {
        this.game.flushView();
        drawProgressBar(step);
        this.game.repaint();
        this.game.serviceRepaints();
      }
      
      this.game.hintVisible = false;
      this.game.flushView();
      this.game.repaint();
      this.game.serviceRepaints();
      this.game.hintVisible = false;
    }
  }
  
  // Sections are separated by '='; a '^' restarts the section count at 64 or 96
  public final void showSection(String srcText, int section) {
    char currentChar = 0;
    int textLength = srcText.length();
    int sectionStart = 0;
    int sectionEnd = 0;
    int numSections = 0;
    
    // Section n is the text after the n-th '=' up to the next '=', and section 0 is the text
    // before the first '='; e.g. in "=a=b=c", section 2 is "b", ended when the third '=' raises
    // the count to 3. After a '^' the count restarts at 64, so section 64 is the text right after
    // that '^'.
    for (int i = 0; i < textLength; i++)
    {
      currentChar = srcText.substring(i, i + 1).charAt(0);
      

      if (currentChar == '=') {
        if (++numSections == section) sectionStart = i + 1;
        if ((sectionEnd <= 0) && (numSections > section)) { 
          sectionEnd = i; break;
        }
      }
      if (currentChar == '^') {
        if (numSections >= 64) { numSections = 96;
        }
        else {
          numSections = 64;
        }
        sectionStart = i + 1;
      }
    }
    
    // A section with no '=' after it leaves sectionEnd at 0, so the last section of a string is
    // not laid out.
    if ((sectionStart >= 0) & (sectionEnd > 0) & (sectionStart < sectionEnd)) {
      layoutText(srcText.substring(sectionStart, sectionEnd));
    }
  }
}
