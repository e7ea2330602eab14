/*
 * Runs a turn-based tile strategy battle on a full-screen MIDP Canvas. It builds a seeded random
 * map with bases, roads and obstacles, moves and fights units for two sides, and draws everything
 * through an off-screen buffer. Game state lives in cached fields and in per-slot tables,
 * units[row][slot] and bases[row][slot]. The occupancy grid codes what stands on each cell: a unit
 * slot + 1 below 64, a base footprint at 64-95, a flag cell from 96, negative values for wrecks
 * and route marks, and 127 for blocking terrain. redrawArea paints terrain, bases and units into
 * the buffer, queue* calls record short commands that paint replays, and keys run keyPressed →
 * handleKey → processKey while run() on its own thread places obstacles and then drives key
 * auto-repeat; heavier jobs go to MapView, EnemyPlanner and AnimationThread objects built per call
 * after ensureMemory makes room.
 */
import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class GameScreen extends Canvas implements Runnable {
    /**
     * Set while keyPressed handles a key; the repeat loop in run() queues no repeat while it is
     * true.
     */
    boolean keyBusy;
    int screenHeight;
    int screenWidth;
    int gapX;
    int gapY;
    int gapTilesX;
    int gapTilesY;
    /**
     * Slot of the unit under attack, taken from attackTarget with any +96 offset removed;
     * measureGap, placeWreck and attack all read it.
     */
    int targetIndex;
    /**
     * Scratch results of measureGap: tile-space top-left corners, half sizes in pixels (8 per
     * tile) and pixel centres of attacker and defender. animateShot reads them to place the shell.
     */
    int attackerLeft;
    int attackerTop;
    int attackerHalfW;
    int defenderHalfW;
    int attackerHalfH;
    int defenderHalfH;
    int attackerCenterX;
    int defenderCenterX;
    int attackerCenterY;
    int defenderCenterY;
    int defenderLeft;
    int defenderTop;
    /**
     * 0 cursor on an empty cell, 1 on a unit, 2 a player unit is selected, 3 selected and over a
     * unit or flag cell. drawCursor also uses it as the column of the cursor frame in image 1.
     */
    int cursorMode;
    /**
     * Last values written by a queue* call; paint reads the draw queue itself, not these fields.
     */
    short queuedA;
    short queuedB;
    short queuedC;
    short queuedD;
    /**
     * Chosen per level in createLevel; picks the default ground tile and which terrain sheet
     * redrawArea draws first.
     */
    boolean altTerrain;
    /**
     * When true, assignEnemyTargets gives enemies direct orders (plain slot numbers) instead of
     * notes (+96) and overrides existing orders. processKey clears it before each enemy phase and
     * again while turn is below 3.
     */
    boolean aggressiveAi;
    int lineCurX;
    int lineCurY;
    int lineError;
    boolean running;
    /**
     * Counter fed to hashRandom by nextRandom; createLevel resets it to 0, so together with the
     * level number it fixes the generated layout.
     */
    int randomSeed;
    int menuIndex;
    boolean menuOpen;
    boolean resumedGame;
    Image effectsImage;
    /**
     * Three-tile sliding window used by smoothTile; smoothRoads resets it at the start of every
     * row and column.
     */
    byte previousTile;
    byte currentTile;
    byte nextTile;
    /**
     * Set by findPath so that the first animateMove call repaints the unit's old cells once before
     * it starts sliding.
     */
    boolean unitRedrawPending;
    /**
     * Extra bytes ensureMemory requests on top of every amount it is asked for.
     */
    long memoryReserve;
    boolean showStats;
    /**
     * Percent bonuses that applyBonus adds to enemy units as they are built; createLevel sets
     * power, health and crit to (level - 5) * 2.
     */
    int bonusPower;
    int bonusHealth;
    int extraBonus;
    int bonusCrit;
    int defaultLimit;
    int lineDx;
    int lineDy;
    boolean spareFlag;
    boolean extraFlag;
    boolean reserveFlag;
    boolean gameOver;
    int enemyStrength;
    Image savedTiles;
    int baseTile;
    boolean firstHintShown;
    int flagX;
    int flagY;
    Image markerImage;
    int idleEnemyCount;
    int freeX;
    int freeY;
    int argX;
    int argY;
    int argW;
    int argH;
    int cmdType;
    int cmdX;
    int cmdY;
    int cmdAnchor;
    int textX;
    int textY;
    int textAnchor;
    boolean notReady;
    String queuedText;
    /**
     * Static, so it outlives one screen: only the first MapView job of the class asks ensureMemory
     * for mapMemoryFirst, later ones for the smaller mapMemory. firstPlanner and firstOverlay work
     * the same way.
     */
    static boolean firstMapLogic;
    int mapMemoryFirst;
    int mapMemory;
    static boolean firstPlanner;
    int plannerMemoryFirst;
    int plannerMemory;
    static boolean firstOverlay;
    int overlayMemoryFirst;
    int overlayMemory;
    /**
     * mapLogic and planner exist only during one wrapper call and are set back to null before
     * System.gc(); overlay is kept from startOverlay until stopOverlay.
     */
    MapView mapLogic;
    EnemyPlanner planner;
    AnimationThread overlay;
    /**
     * When set, initLevel pauses and a lost level still moves on to the next one.
     */
    static boolean autoAdvance = false;
    Image baseImage;
    boolean aiBusy;
    /**
     * 77-byte table from resource "hd": 4 bytes per entry (offset high, low, length high, low);
     * image entries start at byte 0 and sound entries at byte 40.
     */
    byte[] imageIndex;
    boolean hintVisible;
    /**
     * Page of the open hint; fire steps it until it passes hintPageCount.
     */
    int hintPage;
    int hintPageCount;
    /**
     * While true, hintIndex returns a hint even when already seen, so a multi-page hint can be
     * drawn again page by page.
     */
    boolean hintReplay;
    int defaultStep;
    int maxBases;
    /**
     * Victory is checked only when above 0 and enemies retarget in moveSide only when above 1; it
     * is saved with the game.
     */
    int turn;
    int borderX;
    int borderY;
    int newBaseWidth;
    int newBaseHeight;
    int baseWidth;
    int baseHeight;
    int baseExtra;
    int baseProgress;
    int baseBuildTime;
    int baseProduct;
    int baseSide;
    int baseLimit;
    int baseType;
    int baseX;
    int baseY;
    /**
     * While set, keyPressed only records keyWaited for keys other than the menu key.
     */
    boolean waitingKey;
    boolean inputDisabled;
    boolean paintDisabled;
    int stepCounter;
    int stepX;
    int stepY;
    /**
     * Key being handled or held: a real key code while held, 126 after release, 127 for the
     * synthetic first key; run() repeats only values below 126.
     */
    int keyCode;
    /**
     * kills[side - 1][type / 32]: broken or destroyed units per side, index 0 for types below 32
     * and 1 for types 32 and up; drawScore prints it.
     */
    int[][] kills;
    /**
     * Number of 16-pixel slots in the 48x16 savedTiles image that drawFlag uses to keep the tile
     * under a flag.
     */
    byte maxSavedTiles = 3;
    int level;
    int maxLevel;
    int levelCount;
    boolean lightOn;
    int fileBufferSize;
    Image terrainImage;
    Image terrainImageAlt;
    /**
     * Picks which terrain sheet drawTerrainTile draws in the current pass: false image 11, true
     * image 12.
     */
    boolean tileFlip;
    /**
     * Graphics of buffer; every map redraw paints into it, and queue command 10 copies the buffer
     * to the screen.
     */
    Graphics bufferGraphics;
    int screenCols;
    int screenRows;
    byte[] sounds;
    int lineStep;
    int pathLength;
    int pathIndex;
    int pathStartX;
    int pathEndX;
    int pathStartY;
    int pathEndY;
    boolean needsInit;
    boolean forceMove;
    /**
     * Tile type per cell, 0 for plain ground; both map grids carry one spare column and row past
     * mapMaxX and mapMaxY.
     */
    byte[][] terrain;
    /**
     * Five rows by slot: row 0 is the command (0 clip, -2 colour, -4 rect, -6 line, -8 filled
     * rect, -10 text, -12 font, positive an image id) and rows 1-4 its arguments; paint replays
     * slots 0 to drawQueueSize - 1.
     */
    short[][] drawQueue;
    int drawQueueSize;
    int drawQueueIndex;
    int drawQueueCapacity;
    /**
     * hintSeen[0] per unit spec and hintSeen[1] per base product spec: whether that hint has been
     * shown.
     */
    boolean[][] hintSeen;
    /**
     * Per base slot: rows 0 type (0 empty), 1-2 anchor cell, 3-4 signed size, 5 side, 6 product
     * type, 7 build time, 8 progress, 9-10 flag cell, 11 scan counter from redrawArea, 22-24 drawn
     * flag pixel position and frame.
     */
    int[][] bases;
    /**
     * Holds the last resource read by loadFile; every call overwrites it.
     */
    byte[] fileBuffer;
    /**
     * Screen-cell marks that drawBase writes for flag parts, as 64 + base slot.
     */
    byte[][] screenMarks;
    int maxPathLength;
    /**
     * Cells of the current route in order; planPath reads the route length MapView reports from
     * entry maxPathLength.
     */
    byte[] pathX;
    byte[] pathY;
    /**
     * Per unit slot: rows 0 type (0 empty), 1-2 anchor cell (bottom-right of the footprint), 3-4
     * target cell, 5 move points, 6-7 signed size, 8 side (0 none, 1 player, 2 enemy), 9 facing,
     * 10 attack target, 11 max move points, 12 health, 13 shot cost, 14 range, 15 power, 16 hit
     * chance, 17 morale, 18 scan counter, 19 path blocked, 21 nearest enemy; rows 20 and 26 are
     * read in the enemy phase.
     */
    int[][] units;
    /**
     * One column per unit type from "tp": rows 0 type, 1-2 signed size, 3 max move points, 4
     * health, 5 shot cost, 6 range, 7 power, 8 hit chance, 9 morale.
     */
    byte[][] unitSpecs;
    /**
     * Save image: byte 8 flags a saved game, byte 9 holds its level, and bases, units, kills and
     * turn follow from byte 10.
     */
    byte[] saveData;
    /**
     * What stands on each cell: 0 empty, 1-63 unit slot + 1, 64-95 base footprint (64 + slot), 96
     * and up a flag cell (96 + slot), 127 blocking terrain, -10 and -11 route marks, -15 to -17
     * wrecks. Values below 1 count as free for movement.
     */
    byte[][] occupancy;
    /**
     * Largest queue length paint has seen.
     */
    int drawQueuePeak;
    Image menuImage;
    Image flagsImage;
    boolean mapToggle;
    GameCanvas2 menu;
    boolean panelShown;
    boolean animating;
    int bonusPoints;
    /**
     * Occupancy code at the route's end cell, set by findPath for reachesGoal.
     */
    int goalCell;
    /**
     * Off-screen image the map is drawn into; it is 16x16 until initLevel replaces it with a
     * screen-sized one.
     */
    Image buffer;
    /**
     * Base part frames from "sh": rows 0-1 source position in the base image, rows 2-3 part size.
     */
    private byte[][] partFrames;
    int partsPerBase;
    int baseKinds;
    /**
     * From "h": partsPerBase parts per base kind; row 0 frame + 1 (0 means no part), rows 1-2
     * pixel offset from the base's top-left.
     */
    private byte[][] baseLayout;
    /**
     * From "obg_hex": one column per obstacle kind, rows 0-1 width and height, then its tile types
     * row by row; run() drops it after placing obstacles.
     */
    private byte[][] obstacles;
    /**
     * Per frame column: rows 0 body source x, 2-3 body size, 4-5 turret source offset, 6-7 turret
     * size, 8-9 turret offset inside the body; drawSprite indexes it with type - 32 + facing.
     */
    private short[][] tankFrames;
    /**
     * From "lv_hex": source x and y per tile type, column = type - 1; a source y of 48 or more
     * lies in the second terrain sheet.
     */
    private byte[][] terrainFrames;
    int scrollX;
    int scrollY;
    boolean frameToggle;
    boolean overlayBusy;
    private Random random;
    /**
     * Slots of savedTiles filled since redrawView reset the count; restoredTileCount counts queued
     * restores.
     */
    byte savedTileCount;
    byte restoredTileCount;
    boolean dirty;
    /**
     * Cell of the previous smoothTile call, which is where currentTile sits in the window.
     */
    byte lastTileX;
    byte lastTileY;
    byte tileCount;
    int spareCount;
    int spareTotal;
    int speed;
    int unitLimit;
    int maxUnits;
    /**
     * Signed footprint size of the current unit in tiles; the code uses the absolute value for
     * sizes, while drawUnit's pixel formula and drawSprite's -1 test expect the negative form the
     * specs store.
     */
    int unitWidth;
    int unitHeight;
    int attackPower;
    int health;
    int morale;
    int pathBlocked;
    int maxMovePoints;
    int currentUnit;
    int critChance;
    int unitSide;
    int attackRange;
    int attackCost;
    int movePoints;
    int unitType;
    /**
     * -1 none; 0 to maxUnits - 1 is a direct order the unit steers toward; 96 + slot is a noted
     * enemy it fires at when in range but does not steer toward.
     */
    int attackTarget;
    int unitDirection;
    int unitX;
    int targetX;
    int unitY;
    int targetY;
    int specCount;
    /**
     * Countdown in 60 ms ticks for the repeat loop in run(): repeatDelay before the first repeat,
     * fastDelay between later ones.
     */
    byte keyDelay;
    byte repeatDelay;
    byte fastDelay;
    byte[] imagePack;
    /**
     * Shared by all instances; playMidi replaces it and stopMusic closes it.
     */
    static Player player;
    int markX;
    int markY;
    boolean shotMissed;
    int turretW;
    int turretH;
    int turretX;
    int turretY;
    boolean keyWaited;
    /**
     * 1 while animateMove runs.
     */
    byte moving;
    /**
     * Makes the next flushArea copy the whole view; redrawArea sets it and flushArea clears it.
     */
    boolean fullRedraw;
    boolean introRunning;
    Image panelImage;
    /**
     * Clip of the last clip command in the queue; paint applies it before every later command.
     */
    int clipX;
    int clipY;
    int clipW;
    int clipH;
    int clipEndX;
    int clipEndY;
    int flagDrawX;
    int flagDrawY;
    int drawBaseW;
    int drawBaseH;
    int baseIndex;
    int drawBaseSide;
    int drawBaseType;
    int drawBaseX;
    int drawBaseY;
    int spriteDrawn;
    /**
     * Signed size of the sprite being drawn; -1 by -1 selects the single-tile drawing in
     * drawSprite, anything else the body-and-turret drawing.
     */
    int spriteSizeX;
    int spriteSizeY;
    int spriteUnit;
    int spriteSide;
    int spriteKind;
    int spriteFrame;
    int spriteTileX;
    int spriteTileY;
    int maxX;
    int maxY;
    boolean soundOn;
    int spriteW;
    int spriteH;
    int spriteType;
    int tick;
    int spriteX;
    int spriteY;
    int delta;
    /**
     * 0 until the first processKey pass has marked bases and units and drawn the first view.
     */
    byte started;
    byte introDone;
    boolean hintsReady;
    /**
     * run() spins until createLevel clears it.
     */
    boolean waitForStart;
    Image busyIcon;
    Image unitImageAlt;
    Thread thread;
    private int tankFrameRows;
    int tankFrameCols;
    int spriteOffset;
    int spriteGroup;
    boolean pathPreviewed;
    boolean previewPath;
    int tankW;
    int tankH;
    int tankIndex;
    int tankX;
    int tankY;
    Image unitImage;
    SaveStore resources;
    int pageCols;
    int pageRows;
    Runtime runtime;
    boolean vibroOn;
    /**
     * Overview map mode: cursor keys move a whole page and drawMap draws through MapView.
     */
    boolean mapMode;
    boolean clipVisible;
    int minLevel;
    int difficulty;
    /**
     * Cursor cell on the map; lastCursorX and lastCursorY hold where it was last drawn.
     */
    int cursorX;
    int lastCursorX;
    int selectedX;
    /**
     * Tile columns drawn, enough to cover the screen width; viewCols is the part counted as on
     * screen when scrolling.
     */
    int drawCols;
    int viewCols;
    int lineX;
    int mapMaxX;
    int drawTileX;
    /**
     * Map cell shown at the screen's top-left.
     */
    int viewX;
    /**
     * View origin last drawn; setting it to -10 forces processKey to redraw the view on its next
     * pass.
     */
    int lastViewX;
    int cursorY;
    int lastCursorY;
    int selectedY;
    int drawRows;
    int viewRows;
    int lineY;
    int mapMaxY;
    int drawTileY;
    int viewY;
    int lastViewY;
    int hudX;
    int hudY;

    static {
        // Each helper class starts with its larger first-use memory budget.
        firstOverlay = true;
        firstPlanner = true;
        firstMapLogic = true;
    }

    public GameScreen() {
        altTerrain = false;
        tileFlip = false;
        resumedGame = false;
        aggressiveAi = false;
        inputDisabled = true;
        paintDisabled = true;
        waitingKey = false;
        keyWaited = false;
        overlayBusy = false;
        panelShown = false;
        saveData = new byte[511];
        memoryReserve = 0L;
        notReady = true;
        overlayMemoryFirst = 40000;
        overlayMemory = 10000;
        plannerMemoryFirst = 100000;
        plannerMemory = 27000;
        mapMemoryFirst = 40000;
        mapMemory = 10000;
        unitRedrawPending = false;
        fullRedraw = false;
        pathPreviewed = false;
        gameOver = false;
        menuOpen = false;
        menuIndex = 0;
        minLevel = 1;
        difficulty = 2;
        kills = new int[3][3];
        needsInit = true;
        level = 1;
        soundOn = true;
        vibroOn = true;
        lightOn = true;
        maxLevel = 1;
        levelCount = 100;
        hintVisible = false;
        hintReplay = false;
        hintPage = 0;
        hintPageCount = 0;
        aiBusy = false;
        // Only the width comes from the canvas; the height is fixed at 204 pixels whatever the
        // device reports.
        screenWidth = getWidth();
        screenHeight = 204;
        keyBusy = false;
        maxX = screenWidth - 1;
        maxY = screenHeight - 1;
        clipVisible = true;
        mapMaxX = 31;
        mapMaxY = 31;
        maxUnits = 24;
        unitLimit = 10;
        maxBases = 10;
        specCount = 5;
        maxPathLength = 120;
        drawQueueCapacity = 16;
        drawQueueSize = 0;
        drawQueueIndex = 0;
        drawQueuePeak = 1;
        scrollX = 0;
        scrollY = 0;
        partsPerBase = 16;
        baseKinds = 7;
        fileBufferSize = SaveStore.bufferSize;
        // Two spare bytes past the resource page size.
        fileBuffer = new byte[fileBufferSize + 2];
        screenCols = 1 + screenWidth / 16;
        screenRows = 1 + screenHeight / 16;
        hintsReady = false;
        firstHintShown = false;
        hintSeen = new boolean[2][specCount + 2];
        // Sized for the default 32 by 32 map plus a spare row and column; createLevel allocates
        // both grids again for the level's size.
        occupancy = new byte[mapMaxX + 2][mapMaxY + 2];
        baseTile = 0;
        terrain = new byte[mapMaxX + 2][mapMaxY + 2];
        screenMarks = new byte[screenCols + 1][screenRows + 1];
        drawQueue = new short[5][drawQueueCapacity + 2];
        pathX = new byte[maxPathLength + 2];
        pathY = new byte[maxPathLength + 2];
        // 27 data rows per unit slot, with two spare slots.
        units = new int[27][maxUnits + 2];
        unitSpecs = new byte[11][specCount + 2];
        bases = new int[25][maxBases + 2];
        partFrames = new byte[5][38];
        tankFrameRows = 10;
        tankFrameCols = 17;
        // One row and one column more than tankFrameRows and tankFrameCols.
        tankFrames = new short[tankFrameRows + 1][tankFrameCols + 1];
        baseLayout = new byte[3][partsPerBase * baseKinds];
        terrainFrames = new byte[2][48];
        obstacles = new byte[18][28];
        mapMode = false;
        previewPath = false;
        forceMove = false;
        frameToggle = true;
        dirty = false;
        showStats = false;
        extraFlag = true;
        reserveFlag = true;
        spareFlag = true;
        shotMissed = true;
        mapToggle = true;
        animating = true;
        started = 0;
        introDone = 0;
        stepX = 0;
        stepY = 0;
        stepCounter = 0;
        borderX = 3;
        borderY = 3;
        extraBonus = 0;
        bonusHealth = 0;
        bonusPower = 0;
        bonusCrit = 0;
        defaultLimit = 10;
        speed = 1;
        defaultStep = 1;
        spareCount = 0;
        spareTotal = 0;
        spriteX = 0;
        spriteY = 0;
        spriteW = -1;
        spriteH = -1;
        tick = 0;
        spriteType = 0;
        turn = 0;
        currentUnit = 0;
        unitType = 0;
        unitX = 1;
        unitY = 0;
        targetX = 14;
        targetY = 15;
        movePoints = 5;
        unitWidth = -1;
        unitHeight = -1;
        unitSide = 1;
        unitDirection = 0;
        attackTarget = -1;
        maxMovePoints = 0;
        health = 0;
        attackCost = 0;
        attackRange = 0;
        attackPower = 0;
        critChance = 0;
        morale = 0;
        pathBlocked = 0;
        targetIndex = 0;
        spriteUnit = 0;
        spriteKind = 0;
        spriteTileX = 0;
        spriteTileY = 0;
        spriteSizeX = -1;
        spriteSizeY = -1;
        spriteSide = 1;
        spriteFrame = 0;
        tankX = 0;
        tankY = 0;
        tankW = 0;
        tankH = 0;
        tankIndex = 0;
        spriteOffset = 0;
        spriteGroup = 0;
        turretX = 0;
        turretY = 0;
        turretW = 0;
        turretH = 0;
        attackerLeft = 0;
        attackerTop = 0;
        defenderLeft = 0;
        defenderTop = 0;
        attackerHalfW = 0;
        attackerHalfH = 0;
        defenderHalfW = 0;
        defenderHalfH = 0;
        gapX = 0;
        gapY = 0;
        gapTilesX = 0;
        gapTilesY = 0;
        enemyStrength = 0;
        idleEnemyCount = 0;
        moving = 0;
        baseLimit = 5;
        baseExtra = 0;
        baseType = 0;
        baseX = 0;
        baseY = 0;
        baseSide = 0;
        baseProduct = 20;
        baseBuildTime = 0;
        baseProgress = 0;
        flagX = 0;
        flagY = 0;
        baseIndex = 0;
        drawBaseType = 0;
        drawBaseX = 0;
        drawBaseY = 0;
        drawBaseW = -1;
        drawBaseH = -1;
        drawBaseSide = 0;
        flagDrawX = 0;
        flagDrawY = 0;
        spriteDrawn = 0;
        freeX = 0;
        freeY = 0;
        baseWidth = 0;
        baseHeight = 0;
        newBaseWidth = 0;
        newBaseHeight = 0;
        viewX = 1;
        viewY = 1;
        lastViewX = -10;
        lastViewY = -10;
        // Provisional values; createLevel recomputes view and draw sizes from the screen.
        viewCols = screenWidth / 16;
        viewRows = screenWidth / 16;
        drawCols = viewCols;
        drawRows = viewRows;
        cursorX = 16;
        cursorY = 3;
        lastCursorX = cursorX;
        lastCursorY = cursorY;
        cursorMode = 0;
        pathStartX = 0;
        pathStartY = 0;
        pathEndX = 0;
        pathEndY = 0;
        goalCell = 0;
        lineX = 1;
        lineY = 1;
        lineError = 0;
        lineStep = 0;
        pathLength = 0;
        pathIndex = 0;
        lineCurX = 0;
        lineCurY = 0;
        lineDx = 0;
        lineDy = 0;
        hudX = 0;
        hudY = 0;
        markX = 0;
        markY = 0;
        bonusPoints = 0;
        drawTileX = viewX;
        drawTileY = viewY;
        selectedX = 0;
        selectedY = 0;
        keyCode = 0;
        argX = 0;
        argY = 0;
        argW = 128;
        argH = 128;
        clipX = argX;
        clipY = argY;
        clipW = argW;
        clipH = argH;
        cmdType = 0;
        cmdX = 0;
        cmdY = 0;
        cmdAnchor = 20;
        queuedText = "";
        textX = 0;
        textY = 0;
        textAnchor = 0;
        pageCols = viewCols;
        pageRows = viewRows;
        random = new Random();
        effectsImage = null;
        busyIcon = null;
        baseImage = null;
        markerImage = null;
        unitImage = null;
        unitImageAlt = null;
        terrainImage = null;
        terrainImageAlt = null;
        menuImage = null;
        panelImage = null;
        flagsImage = null;
        runtime = Runtime.getRuntime();
        introRunning = true;
        waitForStart = true;
        running = true;
        // Repeat timing in 60 ms ticks: 12 ticks (720 ms) before a held key first repeats, 2 ticks
        // (120 ms) between later repeats.
        repeatDelay = 12;
        fastDelay = 2;
        keyDelay = repeatDelay;
        savedTileCount = 0;
        restoredTileCount = 0;
        randomSeed = 0;
        previousTile = 0;
        currentTile = 0;
        nextTile = 0;
        lastTileX = 0;
        lastTileY = 0;
        tileCount = 0;
        setFullScreenMode(true);
        // A 16x16 placeholder buffer, replaced by a screen-sized one in initLevel.
        buffer = Image.createImage(16, 16);
        bufferGraphics = buffer.getGraphics();
        notReady = true;
        System.gc();
        needsInit = true;
        started = 0;
        introDone = 0;
        // Created here and started by start(); a Java thread can be started only once.
        thread = new Thread(this);
    }

    /**
     * Grows the queue by 16 slots, keeping the first oldCapacity entries of all five rows through
     * a temporary copy. queue* calls run it once drawQueueSize reaches capacity, so a free slot is
     * always ready for the next command. Example: at capacity 16 the 16th command grows it to 32
     * with slots 0-15 kept.
     */
    final void growDrawQueue() {
        int oldCapacity = this.drawQueueCapacity;
        short[][] copy = new short[5][this.drawQueueCapacity + 2];
        for (int i = 0; i < oldCapacity; i++) {
            for (int k = 0; k < 5; k++) {
                copy[k][i] = drawQueue[k][i];
            }
        }
        this.drawQueueCapacity += 16;
        drawQueue = new short[5][this.drawQueueCapacity + 2];
        for (int i = 0; i < oldCapacity; i++) {
            for (int k = 0; k < 5; k++) {
                drawQueue[k][i] = copy[k][i];
            }
        }
    }

    /**
     * Reads a byte as 0-255: -1 gives 255, 100 stays 100.
     */
    final int unsigned(byte value) {
        int result = value;
        if (value < 0) {
            result = 256 + value;
        }
        return result;
    }

    /**
     * True when attackTarget names a unit slot (plain or +96), both units belong to a side, the
     * sides differ, and the edge-to-edge gap from measureGap, in whole tiles, is within
     * attackRange. It reads the current unit's cached position and size, which lets canAttackFrom
     * test other cells by swapping unitX and unitY.
     */
    private final boolean inRange() {
        boolean result = false;
        if ((attackTarget >= 0) & (attackTarget < maxUnits) || (attackTarget >= 96) & (attackTarget - 96 < maxUnits)) {
            targetIndex = attackTarget;
            if (attackTarget >= 96) {
                targetIndex = attackTarget - 96;
            }
            if ((units[8][currentUnit] != 0) & (units[8][targetIndex] != 0)
                    && units[8][currentUnit] != units[8][targetIndex]) {
                measureGap();
                if ((attackRange >= gapTilesX) & (attackRange >= gapTilesY)) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Tests inRange as if the current unit stood at (x, y), then restores its real position;
     * findPath uses it to end a route where firing becomes possible.
     */
    public final boolean canAttackFrom(int x, int y) {
        int savedX = this.unitX;
        int savedY = this.unitY;
        this.unitX = x;
        this.unitY = y;
        boolean result = inRange();
        this.unitX = savedX;
        this.unitY = savedY;
        return result;
    }

    /**
     * Fires at attackTarget until move points run out or the target breaks or dies; nothing
     * happens unless the target is a sided enemy in range and one shot's cost is left. Each shot
     * costs attackCost and hits when a 0-99 roll is at most critChance, taking attackPower off
     * both health and morale. Example: 10 move points at cost 4 give two shots and leave 2 points.
     */
    final void attack() {
        if ((attackTarget >= 0) & (attackTarget < maxUnits) || (attackTarget >= 96) & (attackTarget - 96 < maxUnits)) {
            targetIndex = attackTarget;
            if (attackTarget >= 96) {
                targetIndex = attackTarget - 96;
            }
            if ((units[8][currentUnit] != 0) & (units[8][targetIndex] != 0)
                    && units[8][currentUnit] != units[8][targetIndex]) {
                measureGap();
                if ((attackRange >= gapTilesX) & (attackRange >= gapTilesY) && attackCost <= movePoints) {
                    // Turns the attacker toward the target and redraws its cells so the new facing
                    // shows before the shells fly.
                    unitDirection = directionTo(unitX, unitY, units[1][targetIndex], units[2][targetIndex]);
                    units[9][currentUnit] = unitDirection;
                    redrawArea(unitX - (Math.abs(unitWidth) - 1), unitY - (Math.abs(unitHeight) - 1),
                            Math.abs(unitWidth), Math.abs(unitHeight));
                    // Works on local copies and writes health and morale back once the volley
                    // ends.
                    int targetHealth = units[12][targetIndex];
                    int targetMorale = units[17][targetIndex];
                    while (attackCost <= movePoints) {
                        movePoints -= attackCost;
                        shotMissed = true;
                        if (Math.abs(random.nextInt() % 100) <= critChance) {
                            shotMissed = false;
                            targetHealth -= attackPower;
                            targetMorale -= attackPower;
                        }
                        // animate only when either side is on screen
                        if ((unitX >= viewX) & (unitX < viewX + drawCols) & (unitY >= viewY) & (unitY < viewY + drawRows)
                                || (units[1][targetIndex] >= viewX) & (units[1][targetIndex] < viewX + drawCols)
                                & (units[2][targetIndex] >= viewY) & (units[2][targetIndex] < viewY + drawRows)) {
                            animateShot();
                        }
                        // A target without a direct order notes the attacker as attacker + 96, so
                        // it can fire back without leaving its route.
                        if (units[10][targetIndex] < 0 || units[10][targetIndex] >= 96) {
                            units[10][targetIndex] = currentUnit + 96;
                        }
                        // Stops the volley once the target breaks or dies; the remaining points
                        // stay with the attacker.
                        if (targetMorale <= 0 || targetHealth <= 0) {
                            break;
                        }
                    }
                    // Keeps the stored move points from going below zero.
                    if (movePoints < 0) {
                        movePoints = 0;
                    }
                    units[5][currentUnit] = movePoints;
                    units[12][targetIndex] = targetHealth;
                    units[17][targetIndex] = targetMorale;
                    // A broken target counts as a kill and drops to side 0: it stays on the map,
                    // but no side can target or attack it any more. Index errors in the kill table
                    // are ignored.
                    if (targetMorale <= 0) {
                        try {
                            kills[units[8][targetIndex] - 1][units[0][targetIndex] / 32]++;
                        } catch (Exception e) {}
                        units[8][targetIndex] = 0;
                    }
                    // A destroyed target: a short sleep if it was a player unit (with vibration
                    // on), the explosion sound, its footprint cleared, a wreck left at its anchor
                    // cell, and its slot freed by setting type 0.
                    if (targetHealth <= 0) {
                        if (units[8][targetIndex] == 1) {
                            pause();
                        }
                        playSound(0);
                        // clearFootprint and placeWreck read the current unit size fields, so the
                        // target's size is put there first and the attacker's is restored
                        // afterwards.
                        unitWidth = units[6][targetIndex];
                        unitHeight = units[7][targetIndex];
                        clearFootprint(units[1][targetIndex], units[2][targetIndex]);
                        placeWreck();
                        redrawUnit(targetIndex);
                        // Counted here only if it did not break first, so one unit never counts
                        // twice.
                        if (targetMorale > 0) {
                            try {
                                kills[units[8][targetIndex] - 1][units[0][targetIndex] / 32]++;
                            } catch (Exception e) {}
                        }
                        units[0][targetIndex] = 0;
                        unitWidth = units[6][currentUnit];
                        unitHeight = units[7][currentUnit];
                        repaint();
                        serviceRepaints();
                        // Units with a direct order on the dead unit stop where they stand (target
                        // cell = own cell), and every order or note naming it is cleared.
                        for (int n = 0; n < maxUnits; n++) {
                            if (units[10][n] == targetIndex) {
                                units[3][n] = units[1][n];
                                units[4][n] = units[2][n];
                            }
                            if (units[10][n] == targetIndex || units[10][n] - 96 == targetIndex) {
                                units[10][n] = -1;
                            }
                        }
                        return;
                    }
                    return;
                }
            }
        }
    }

    /**
     * Flies a shell sprite from the attacker's centre to the defender's along stepLine, in pixels
     * relative to the view; sound 2 plays for types above 1, sound 1 otherwise.
     */
    private final void animateShot() {
        int sound = 1;
        if (unitType > 1) {
            sound = 2;
        }
        playSound(sound);
        // Centre minus 8 is the top-left of a 16-pixel square around the centre.
        int startX = Math.abs(attackerCenterX - 8) - viewX * 16;
        int startY = Math.abs(attackerCenterY - 8) - viewY * 16;
        int endX = Math.abs(defenderCenterX - 8) - viewX * 16;
        int endY = Math.abs(defenderCenterY - 8) - viewY * 16;
        // A miss lands beside the target: scatter 3 ends one tile past the right or bottom edge of
        // a one-tile defender, -1 one tile before its left or top edge. Example: defender left 10,
        // half width 8: 160 + 24 - 8 = 176, or 160 - 8 - 8 = 144.
        if (shotMissed) {
            int scatterX = 3;
            int scatterY = 3;
            if (50 > Math.abs(random.nextInt() % 100)) {
                scatterX = -1;
            }
            if (50 > Math.abs(random.nextInt() % 100)) {
                scatterY = -1;
            }
            endX = Math.abs(defenderLeft * 16 + defenderHalfW * scatterX - 8) - viewX * 16;
            endY = Math.abs(defenderTop * 16 + defenderHalfH * scatterY - 8) - viewY * 16;
        }
        int shellW = 7;
        int shellH = 5;
        int srcX = 75;
        int srcY = 22;
        // Types 32 and up fire the larger 9x7 shell frame.
        if (unitType >= 32) {
            shellW = 9;
            shellH = 7;
            srcY = 15;
        }
        int insetX = (16 - shellW) / 2;
        int insetY = (16 - shellH) / 2;
        lineX = startX;
        lineY = startY;
        animating = true;
        lineStep = 0;
        // Each step first restores the 2x2 cells under the shell from the buffer; the shell is
        // queued and shown only on every other step and only while inside the drawn area, which
        // halves the frame count.
        while (lineX != endX || lineY != endY) {
            stepLine(startX, startY, endX, endY);
            if (frameToggle & lineX > -16 & lineX < drawCols * 16 & lineY > -16 & lineY < drawRows * 16) {
                for (int delay = 30000; delay > 30000; delay--) {}
            }
            flushArea(lineX / 16 + viewX, lineY / 16 + viewY, 2, 2);
            if (frameToggle & lineX > -16 & lineX < drawCols * 16 & lineY > -16 & lineY < drawRows * 16) {
                queueClip(lineX + insetX, lineY + insetY, shellW, shellH);
                queueImage(1, lineX + insetX - srcX, lineY + insetY - srcY, 20);
                repaint();
                serviceRepaints();
                frameToggle = false;
                continue;
            }
            frameToggle = true;
        }
        // The final flush removes the last shell image.
        flushArea(lineX / 16 + viewX, lineY / 16 + viewY, 2, 2);
        repaint();
        serviceRepaints();
    }

    /**
     * For each live unit with a side, stores in row 21 the slot of the closest live unit of
     * another side by the distance() estimate. Ties keep the lower slot, units 127 or more away
     * are never chosen, and row 21 keeps its old value when nobody is found.
     */
    final void findNearestEnemies() {
        for (int unit = 0; unit < maxUnits; unit++) {
            if ((units[0][unit] > 0) & (units[8][unit] != 0)) {
                int nearest = -1;
                int bestDistance = 127;
                for (int other = 0; other < maxUnits; other++) {
                    if ((units[0][other] > 0) & (units[8][other] != 0) & (units[8][other] != units[8][unit])) {
                        int dist = distance(Math.abs(units[1][unit] - units[1][other]),
                                Math.abs(units[2][unit] - units[2][other]));
                        if (dist < bestDistance) {
                            bestDistance = dist;
                            nearest = other;
                        }
                    }
                }
                if (nearest >= 0) {
                    units[21][unit] = nearest;
                }
            }
        }
    }

    /**
     * Gives each live enemy unit its nearest opponent: as a note (+96) when it has no direct
     * order, or with aggressiveAi as a direct order even over an existing one. Row 21 must hold a
     * valid slot, which it only does once findNearestEnemies has found someone.
     */
    final void assignEnemyTargets() {
        findNearestEnemies();
        for (int unit = 0; unit < maxUnits; unit++) {
            if ((units[0][unit] > 0) & (units[8][unit] == 2)
                    && (units[10][unit] < 0 || units[10][unit] >= 96 || aggressiveAi)
                    && (units[21][unit] >= 0) & (units[21][unit] < maxUnits)) {
                units[10][unit] = units[21][unit] + 96;
                if (aggressiveAi) {
                    units[10][unit] = units[21][unit];
                }
            }
        }
    }

    /**
     * Player units without a direct order get their nearest enemy as a note (+96), so they fire at
     * it when in range but are never moved toward it.
     */
    final void assignPlayerTargets() {
        findNearestEnemies();
        for (int unit = 0; unit < maxUnits; unit++) {
            if ((units[0][unit] > 0) & (units[8][unit] == 1) && (units[10][unit] < 0 || units[10][unit] >= 96)
                    && (units[21][unit] >= 0) & (units[21][unit] < maxUnits)) {
                units[10][unit] = units[21][unit] + 96;
            }
        }
    }

    /**
     * Same nearest search as findNearestEnemies, but for one unit and written straight into row 10
     * as a note; a unit with a direct order is left alone.
     */
    private final void pickTarget(int unit) {
        if ((units[0][unit] > 0) & (units[8][unit] != 0) && (units[10][unit] < 0 || units[10][unit] >= 96)) {
            int nearest = -1;
            int bestDistance = 127;
            for (int other = 0; other < maxUnits; other++) {
                if ((units[0][other] > 0) & (units[8][other] != 0) & (units[8][other] != units[8][unit])) {
                    int dist = distance(Math.abs(units[1][unit] - units[1][other]),
                            Math.abs(units[2][unit] - units[2][other]));
                    if (dist < bestDistance) {
                        bestDistance = dist;
                        nearest = other;
                    }
                }
            }
            if (nearest >= 0) {
                units[10][unit] = nearest + 96;
            }
            return;
        }
    }

    /**
     * Advances the seed by one per call, so the sequence repeats for the same level and starting
     * seed; values are 0-100.
     */
    final byte nextRandom() {
        randomSeed++;
        return hashRandom(randomSeed, 1);
    }

    /**
     * Example: 5 with size -3 gives 6, the anchor of a 3-tile footprint centred on 5 (cells 4-6).
     */
    final int offsetBy(int value, int size) {
        return value + Math.abs(size) / 2;
    }

    /**
     * At game over every cached image is dropped; otherwise only enough is dropped to free about
     * 97000 bytes.
     */
    private final void freeImages() {
        if (gameOver) {
            unitImage = null;
            baseImage = null;
            unitImageAlt = null;
            terrainImage = null;
            terrainImageAlt = null;
            menuImage = null;
            panelImage = null;
            flagsImage = null;
            markerImage = null;
            effectsImage = null;
            System.gc();
        } else {
            ensureMemory(97000L);
        }
    }

    // drops cached images one group at a time until enough memory is free
    private void ensureMemory(long needed) {
        // At most nine rounds, of which only the first seven drop anything: terrain sheets first,
        // sound data and busy icon last. drawImage reloads a dropped image on its next use.
        byte step = 0;
        System.gc();
        while ((runtime.freeMemory() <= needed + memoryReserve) & (step < 9)) {
            step++;
            switch (step) {
                case 1:
                    terrainImage = null;
                    terrainImageAlt = null;
                    break;
                case 2:
                    baseImage = null;
                    break;
                case 3:
                    unitImageAlt = null;
                    break;
                case 4:
                    unitImage = null;
                    break;
                case 5:
                    menuImage = null;
                    panelImage = null;
                    flagsImage = null;
                    break;
                case 6:
                    markerImage = null;
                    effectsImage = null;
                    savedTiles = null;
                    break;
                case 7:
                    busyIcon = null;
                    sounds = null;
                    break;
                default:
                    break;
            }
            System.gc();
        }
    }

    /**
     * Draws the four labels 18 pixels apart from (x + dx, y + dy); the selected one is white
     * unless noHighlight, and item 1 reads "Hint-Off" when hints are off. The colour set after
     * each item is replaced by the next item's choice.
     */
    public final void drawMenuItems(Graphics graphics, int x, int y, boolean hintsOn, int selected, short red,
            short green, short blue, int dx, int dy, boolean noHighlight) {
        String[] labels = {"Resume", "Hint-On", "Menu", "Exit", "Hint-Off"};
        for (int item = 0; item < 4; item++) {
            if (!noHighlight && selected == item) {
                graphics.setColor(255, 255, 255);
            } else {
                graphics.setColor(red, green, blue);
            }
            String label = labels[item];
            if (!hintsOn && item == 1) {
                label = labels[4];
            }
            graphics.drawString(label, x + dx, y + dy, 20);
            y += 18;
            graphics.setColor(0, 255, 0);
        }
    }

    /**
     * With stats shown for a player unit it also queues the health bar and the unit panel (command
     * 7); the cursor itself is a 16x16 frame of image 1.
     */
    final void drawCursor(boolean withStats) {
        if (withStats & unitSide == 1 & showStats) {
            drawUnitHealth(currentUnit);
            if (panelShown) {
                queueClip(0, 0, screenWidth, screenHeight);
            }
            queueImage(7, 1, currentUnit, unitType);
        }
        queueClip((cursorX - viewX) * 16, (cursorY - viewY) * 16, 16, 16);
        queueImage(1, (cursorX - viewX - cursorMode) * 16, (cursorY - viewY) * 16, 20);
    }

    final void refreshCursor() {
        flushArea(cursorX, cursorY, 1, 1);
    }

    /**
     * Writes a tile type and marks the cell blocked (127) for types above 21 except 25, 35 and 36,
     * and for 11, 12, 17 and 18. Occupancy is never cleared here, and indexes outside the grid are
     * ignored.
     */
    final void setTerrain(int x, int y, int type) {
        try {
            terrain[x][y] = (byte) type;
            boolean blocking = type > 21;
            switch (type) {
                case 11:
                    blocking = true;
                    break;
                case 12:
                    blocking = true;
                    break;
                case 17:
                    blocking = true;
                    break;
                case 18:
                    blocking = true;
                    break;
                case 25:
                    blocking = false;
                    break;
                case 35:
                    blocking = false;
                    break;
                case 36:
                    blocking = false;
                    break;
                default:
                    break;
            }
            if (blocking) {
                occupancy[x][y] = 127;
            }
        } catch (Exception e) {}
    }

    /**
     * Measures between footprint edges: the centre distance minus both half sizes on each axis,
     * combined by distance() and cut to whole tiles. Example: one-tile units at (5,5) and (8,8)
     * have centres 88 and 136, a gap of 48 - 16 = 32 on each axis, distance(32, 32) = 44, so 2
     * tiles.
     */
    private final void measureGap() {
        attackerLeft = unitX - (Math.abs(unitWidth) - 1);
        attackerTop = unitY - (Math.abs(unitHeight) - 1);
        defenderLeft = units[1][targetIndex] - (Math.abs(units[6][targetIndex]) - 1);
        defenderTop = units[2][targetIndex] - (Math.abs(units[7][targetIndex]) - 1);
        attackerHalfW = Math.abs(unitWidth) * 8;
        attackerHalfH = Math.abs(unitHeight) * 8;
        defenderHalfW = Math.abs(units[6][targetIndex]) * 8;
        defenderHalfH = Math.abs(units[7][targetIndex]) * 8;
        attackerCenterX = attackerLeft * 16 + attackerHalfW;
        attackerCenterY = attackerTop * 16 + attackerHalfH;
        defenderCenterX = defenderLeft * 16 + defenderHalfW;
        defenderCenterY = defenderTop * 16 + defenderHalfH;
        gapX = Math.abs(defenderCenterX - attackerCenterX) - (attackerHalfW + defenderHalfW);
        gapY = Math.abs(defenderCenterY - attackerCenterY) - (attackerHalfH + defenderHalfH);
        gapX = distance(gapX, gapY);
        gapY = gapX;
        gapTilesX = gapX / 16;
        gapTilesY = gapY / 16;
    }

    /**
     * Returns 0 for cells outside the array.
     */
    final byte terrainAt(int x, int y) {
        byte result = 0;
        try {
            result = terrain[x][y];
        } catch (Exception e) {}
        return result;
    }

    /**
     * Wreck code from the footprint's average side: 2 or 3 tiles give -17 (large), others -16, and
     * type 2 always -16. Only the anchor cell gets it, after clearFootprint has emptied the rest;
     * the caller must have put the target's size into unitWidth and unitHeight.
     */
    private final void placeWreck() {
        int size = (Math.abs(unitWidth) + Math.abs(unitHeight)) / 2;
        int wreck = -16;
        switch (size) {
            case 2:
                wreck = -17;
                break;
            case 3:
                wreck = -17;
                break;
            default:
                break;
        }
        switch (units[0][targetIndex]) {
            case 2:
                wreck = -16;
                break;
            default:
                break;
        }
        occupancy[units[1][targetIndex]][units[2][targetIndex]] = (byte) wreck;
    }

    /**
     * Redraws a unit's footprint from its stored anchor and size; redrawCurrentUnit does the same
     * from the cached fields.
     */
    public final void redrawUnit(int unit) {
        int width = Math.abs(units[6][unit]);
        int height = Math.abs(units[7][unit]);
        redrawArea(units[1][unit] - (width - 1), units[2][unit] - (height - 1), width, height);
    }

    public final void redrawCurrentUnit() {
        int width = Math.abs(unitWidth);
        int height = Math.abs(unitHeight);
        redrawArea(unitX - (width - 1), unitY - (height - 1), width, height);
    }

    /**
     * Runs smoothTile along every row, then along every column, resetting the three-tile window
     * and its counter at the start of each line.
     */
    final void smoothRoads() {
        for (byte y = 0; y <= mapMaxY; y++) {
            nextTile = 0;
            currentTile = nextTile;
            previousTile = nextTile;
            tileCount = nextTile;
            for (byte x = 0; x <= mapMaxX; x++) {
                smoothTile(x, y, true);
            }
        }
        for (byte x = 0; x <= mapMaxX; x++) {
            nextTile = 0;
            currentTile = nextTile;
            previousTile = nextTile;
            tileCount = nextTile;
            for (byte y = 0; y <= mapMaxY; y++) {
                smoothTile(x, y, false);
            }
        }
    }

    /**
     * Lays one cross-section of road: a centre tile (5) with an edge tile on each side. A non-zero
     * third argument (the road's x step) puts the edges above and below as types 2 and 3, zero
     * puts them left and right as 1 and 4. A cell already holding another tile becomes a centre
     * tile, which joins crossing roads; the result says whether any of the three cells lay on the
     * map.
     */
    final boolean layRoadSegment(int x, int y, int vertical) {
        int dx = 0;
        int dy = 0;
        int sideX = 0;
        int sideY = 0;
        int centerType = 5;
        int type = 5;
        int leftType;
        int rightType;
        if (vertical != 0) {
            sideY = 1;
            leftType = 2;
            rightType = 3;
        } else {
            sideX = 1;
            leftType = 1;
            rightType = 4;
        }
        boolean onMap = false;
        for (int k = 0; k < 3; k++) {
            switch (k) {
                case 0:
                    dx = -sideX;
                    dy = -sideY;
                    type = leftType;
                    break;
                case 1:
                    dx = 0;
                    dy = 0;
                    type = centerType;
                    break;
                case 2:
                    dx = sideX;
                    dy = sideY;
                    type = rightType;
                    break;
                default:
                    break;
            }
            int cellX = x + dx;
            int cellY = y + dy;
            byte existing = terrainAt(cellX, cellY);
            if ((existing > 0) & (existing != type)) {
                type = 5;
            }
            setTerrain(cellX, cellY, type);
            boolean inside = (cellX >= 0) & (cellX <= mapMaxX) & (cellY >= 0) & (cellY <= mapMaxY);
            onMap = onMap || inside;
        }
        return onMap;
    }

    /**
     * Each road starts on a map edge, runs straight for a random length, then may turn by swapping
     * its x and y steps and perhaps reversing them, up to four times; it ends when a segment lies
     * wholly off the map. On 32x32, area 1024 gives 2-4 roads and halfSpan 32 gives segments of
     * 8-24 cells.
     */
    final void generateRoads() {
        int maxTurns = 4;
        int area = (mapMaxX + 1) * (mapMaxY + 1);
        int halfSpan = (mapMaxX + mapMaxY + 2) / 2;
        int roadCount = area / 512 + area / 512 * nextRandom() / 100;
        for (int road = 0; road < roadCount; road++) {
            int turnsLeft = maxTurns;
            int x = mapMaxX * nextRandom() / 100;
            int y = mapMaxY * nextRandom() / 100;
            boolean horizontal = nextRandom() < 50;
            boolean reversed = nextRandom() < 50;
            int dx = 0;
            int dy = 0;
            if (horizontal) {
                x = 0;
                dx = 1;
                if (reversed) {
                    x = mapMaxX;
                    dx = -1;
                }
            } else {
                y = 0;
                dy = 1;
                if (reversed) {
                    y = mapMaxY;
                    dy = -1;
                }
            }
            int segmentLength = halfSpan / 4 + halfSpan / 2 * nextRandom() / 100;
            int steps = 0;
            boolean onMap = true;
            while (onMap) {
                onMap = layRoadSegment(x, y, dx);
                x += dx;
                y += dy;
                if ((++steps >= segmentLength) & (turnsLeft > 0)) {
                    turnsLeft--;
                    // On a turn the road steps back so the bend starts from the last laid cell.
                    x -= dx;
                    y -= dy;
                    steps = 0;
                    int swap = dx;
                    dx = dy;
                    dy = swap;
                    if (nextRandom() < 50) {
                        dx = -dx;
                        dy = -dy;
                    }
                }
            }
        }
    }

    /**
     * Image command: row 0 holds the image id and rows 1-3 x, y and anchor; row 4 keeps whatever
     * it held, since image commands do not read it.
     */
    final void queueImage(int image, int x, int y, int anchor) {
        queuedA = (short) image;
        queuedB = (short) x;
        queuedC = (short) y;
        queuedD = (short) anchor;
        drawQueue[0][drawQueueSize] = queuedA;
        drawQueue[1][drawQueueSize] = queuedB;
        drawQueue[2][drawQueueSize] = queuedC;
        drawQueue[3][drawQueueSize] = queuedD;
        drawQueueSize++;
        if (drawQueueSize >= drawQueueCapacity) {
            growDrawQueue();
        }
    }

    public final void drawToBuffer(int image, int x, int y, int anchor) {
        drawImage(bufferGraphics, image, x, y, anchor);
    }

    /**
     * Draws a packed image by id, loading it on first use after ensureMemory has made room; ids 1,
     * 3, 11, 12, 17, 18, 33 and 64 map to pack entries and other ids draw nothing. Any exception
     * is swallowed and the draw skipped.
     */
    public final void drawImage(Graphics graphics, int image, int x, int y, int anchor) {
        try {
            switch (image) {
                case 1:
                    if (effectsImage == null) {
                        ensureMemory(8000L);
                        effectsImage = loadImage(0);
                    }
                    graphics.drawImage(effectsImage, x, y, anchor);
                    break;
                case 3:
                    if (markerImage == null) {
                        ensureMemory(7000L);
                        markerImage = loadImage(1);
                    }
                    graphics.drawImage(markerImage, x, y, anchor);
                    break;
                case 11:
                    if (terrainImage == null) {
                        ensureMemory(37000L);
                        terrainImage = loadImage(3);
                    }
                    graphics.drawImage(terrainImage, x, y, anchor);
                    break;
                case 12:
                    if (terrainImageAlt == null) {
                        ensureMemory(37000L);
                        terrainImageAlt = loadImage(4);
                    }
                    graphics.drawImage(terrainImageAlt, x, y, anchor);
                    break;
                case 17:
                    if (baseImage == null) {
                        ensureMemory(23000L);
                        baseImage = loadImage(2);
                    }
                    graphics.drawImage(baseImage, x, y, anchor);
                    break;
                case 18:
                    if (this.flagsImage == null) {
                        ensureMemory(8000L);
                        this.flagsImage = loadImage(5);
                    }
                    graphics.drawImage(this.flagsImage, x, y, anchor);
                    break;
                case 33:
                    if (unitImage == null) {
                        ensureMemory(25000L);
                        unitImage = loadImage(9);
                    }
                    graphics.drawImage(unitImage, x, y, anchor);
                    break;
                case 64:
                    if (unitImageAlt == null) {
                        ensureMemory(23000L);
                        unitImageAlt = loadImage(8);
                    }
                    graphics.drawImage(unitImageAlt, x, y, anchor);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {}
    }

    /**
     * The bar spans the unit's footprint width above its top edge; x and y are the anchor tile's
     * pixel position, so the width minus 16 is taken back off. Example: a 2-tile unit at x 64
     * gives barX 48, and at 50% fills (31 * 50) / 100 = 15 pixels. It is queued only when a corner
     * lies on screen.
     */
    private final void drawHealthBar(int percent, int x, int y, int width, int height) {
        int barWidth = Math.abs(width);
        int barHeight = Math.abs(height);
        int barX = x - (barWidth - 16);
        int barY = y - (barHeight - 16);
        int fill = (barWidth - 1) * percent / 100;
        if ((barX >= 0) & (barX <= screenWidth) & (barY >= 0) & (barY <= screenHeight)
                || (barX + barWidth >= 0) & (barX + barWidth <= screenWidth) & (barY + 3 >= 0) & (barY + 3 <= screenHeight)) {
            queueClip(barX, barY, barWidth + 1, 3);
            queueColor(0, 0, 0);
            queueRect(barX, barY, barWidth, 2);
            queueColor(255, 0, 0);
            queueLine(barX + 1, barY + 1, barX + fill, barY + 1);
        }
    }

    /**
     * Line command (-6): rows 1-4 hold both end points.
     */
    private final void queueLine(int x1, int y1, int x2, int y2) {
        queuedA = (short) x1;
        queuedB = (short) y1;
        queuedC = (short) x2;
        queuedD = (short) y2;
        drawQueue[0][drawQueueSize] = -6;
        drawQueue[1][drawQueueSize] = queuedA;
        drawQueue[2][drawQueueSize] = queuedB;
        drawQueue[3][drawQueueSize] = queuedC;
        drawQueue[4][drawQueueSize] = queuedD;
        drawQueueSize++;
        if (drawQueueSize >= drawQueueCapacity) {
            growDrawQueue();
        }
    }

    /**
     * Outline rectangle command (-4): rows 1-4 hold x, y, width and height.
     */
    final void queueRect(int x, int y, int width, int height) {
        queuedA = (short) x;
        queuedB = (short) y;
        queuedC = (short) width;
        queuedD = (short) height;
        drawQueue[0][drawQueueSize] = -4;
        drawQueue[1][drawQueueSize] = queuedA;
        drawQueue[2][drawQueueSize] = queuedB;
        drawQueue[3][drawQueueSize] = queuedC;
        drawQueue[4][drawQueueSize] = queuedD;
        drawQueueSize++;
        if (drawQueueSize >= drawQueueCapacity) {
            growDrawQueue();
        }
    }

    /**
     * Slides the window one cell and, once two earlier cells are in it, rewrites the middle tile
     * (at lastTileX, lastTileY) from its neighbours. Rows shape the ends of edge types 2 and 3,
     * columns those of 1 and 4, choosing another end piece when the far neighbour is a road centre
     * (5); a single cell between two equal centre or edge tiles takes their type. A line's last
     * cell only enters as the next tile, so this pass never rewrites it.
     */
    final void smoothTile(byte x, byte y, boolean horizontal) {
        byte tile = terrain[x][y];
        previousTile = currentTile;
        currentTile = nextTile;
        nextTile = tile;
        // tileCount above 1 means previous, current and next all hold cells of this line.
        if (tileCount > 1) {
            if ((previousTile == 5) & (nextTile == previousTile)) {
                currentTile = previousTile;
                terrain[this.lastTileX][this.lastTileY] = currentTile;
            }
            if (horizontal) {
                if ((previousTile == 2) & (currentTile != 2)) {
                    if (nextTile != 5) {
                        currentTile = 10;
                    } else {
                        currentTile = 14;
                    }
                    terrain[this.lastTileX][this.lastTileY] = currentTile;
                }
                if ((previousTile == 3) & (currentTile != 3)) {
                    if (nextTile != 5) {
                        currentTile = 16;
                    } else {
                        currentTile = 8;
                    }
                    terrain[this.lastTileX][this.lastTileY] = currentTile;
                }
                if ((nextTile == 2) & (currentTile != 2)) {
                    if (previousTile != 5) {
                        currentTile = 9;
                    } else {
                        currentTile = 13;
                    }
                    terrain[this.lastTileX][this.lastTileY] = currentTile;
                }
                if ((nextTile == 3) & (currentTile != 3)) {
                    if (previousTile != 5) {
                        currentTile = 15;
                    } else {
                        currentTile = 7;
                    }
                    terrain[this.lastTileX][this.lastTileY] = currentTile;
                }
                if ((previousTile == 2 || previousTile == 3) & (nextTile == previousTile)) {
                    currentTile = previousTile;
                    terrain[this.lastTileX][this.lastTileY] = currentTile;
                }
            } else {
                if ((previousTile == 1) & (currentTile != 1)) {
                    if (nextTile != 5) {
                        currentTile = 15;
                    } else {
                        currentTile = 14;
                    }
                    terrain[this.lastTileX][this.lastTileY] = currentTile;
                }
                if ((previousTile == 4) & (currentTile != 4)) {
                    if (nextTile != 5) {
                        currentTile = 16;
                    } else {
                        currentTile = 13;
                    }
                    terrain[this.lastTileX][this.lastTileY] = currentTile;
                }
                if ((nextTile == 1) & (currentTile != 1)) {
                    if (previousTile != 5) {
                        currentTile = 9;
                    } else {
                        currentTile = 8;
                    }
                    terrain[this.lastTileX][this.lastTileY] = currentTile;
                }
                if ((nextTile == 4) & (currentTile != 4)) {
                    if (previousTile != 5) {
                        currentTile = 10;
                    } else {
                        currentTile = 7;
                    }
                    terrain[this.lastTileX][this.lastTileY] = currentTile;
                }
                if ((previousTile == 1 || previousTile == 4) & (nextTile == previousTile)) {
                    currentTile = previousTile;
                    terrain[this.lastTileX][this.lastTileY] = currentTile;
                }
            }
        }
        // The window lags one cell behind, so this position is where the next call's currentTile
        // lies.
        tileCount++;
        this.lastTileX = x;
        this.lastTileY = y;
    }

    /**
     * Raises a stat by percent only when the producing base is the enemy's (baseSide 2) and caps
     * it at 127, the largest value a saved byte holds. Example: health 40 with 10% gives 44; with
     * -8% (level 1) it gives 40 - 3 = 37.
     */
    private final int applyBonus(int value, int percent) {
        int result = value;
        int bonus = value * percent / 100;
        if (baseSide == 2) {
            result = value + bonus;
        }
        if (result > 127) {
            result = 127;
        }
        return result;
    }

    /**
     * Sets AnimationThread's static counters so its loop ends, waits up to 333000 loop turns for
     * overlayBusy to clear, then drops the object; handleKey calls it before each key and
     * startOverlay makes a new one after.
     */
    private final void stopOverlay() {
        AnimationThread.animStep = 127;
        AnimationThread.maxSteps = 10;
        for (int i = 333000; overlayBusy & i > 0; i--) {}
        overlay = null;
        System.gc();
    }

    /**
     * Replaces the screen with a black page, a green frame, the centred title and the score table,
     * then sets gameOver so the next fire or menu key leaves for the menu.
     */
    private final void showResult(String text) {
        bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
        bufferGraphics.setColor(0, 0, 0);
        bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
        bufferGraphics.setColor(0, 250, 0);
        bufferGraphics.drawRect(1, 1, screenWidth - 3, screenHeight - 3);
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        bufferGraphics.setFont(font);
        int length = text.length();
        int textWidth = 0;
        for (int i = 0; i < length; i++) {
            // Title width is summed per character so the text can be centred.
            textWidth += font.charWidth(text.substring(i, i + 1).charAt(0));
        }
        bufferGraphics.drawString(text, (screenWidth - textWidth) / 2, 3, 20);
        drawScore();
        queueImage(10, 0, 0, 20);
        repaint();
        serviceRepaints();
        gameOver = true;
    }

    /**
     * Ends the level: input and painting stop, running = false ends the repeat loop in run(),
     * settings are saved, every table and image is released and a GameCanvas2 menu takes over. The
     * fields stay null afterwards, so this screen cannot carry on.
     */
    private final void exitToMenu() {
        inputDisabled = true;
        paintDisabled = true;
        running = false;
        // With keyDelay 0 the repeat loop checks running again without sleeping first.
        keyDelay = 0;
        stopMusic();
        saveSettings();
        notReady = true;
        gameOver = true;
        freeImages();
        markerImage = null;
        busyIcon = null;
        runtime = null;
        random = null;
        menuImage = null;
        flagsImage = null;
        panelImage = null;
        buffer = null;
        bufferGraphics = null;
        savedTiles = null;
        kills = null;
        saveData = null;
        fileBuffer = null;
        hintSeen = null;
        occupancy = null;
        terrain = null;
        screenMarks = null;
        drawQueue = null;
        pathX = null;
        pathY = null;
        units = null;
        unitSpecs = null;
        bases = null;
        drawQueue = null;
        baseLayout = null;
        tankFrames = null;
        partFrames = null;
        terrainFrames = null;
        obstacles = null;
        sounds = null;
        imagePack = null;
        imageIndex = null;
        runtime = null;
        mapLogic = null;
        planner = null;
        overlay = null;
        resources = null;
        thread = null;
        System.gc();
        menu = new GameCanvas2();
        menu.showMenuScreen();
        menu = null;
    }

    /**
     * Filled rectangle command (-8): rows 1-4 hold x, y, width and height.
     */
    final void queueFillRect(int x, int y, int width, int height) {
        queuedA = (short) x;
        queuedB = (short) y;
        queuedC = (short) width;
        queuedD = (short) height;
        drawQueue[0][drawQueueSize] = -8;
        drawQueue[1][drawQueueSize] = queuedA;
        drawQueue[2][drawQueueSize] = queuedB;
        drawQueue[3][drawQueueSize] = queuedC;
        drawQueue[4][drawQueueSize] = queuedD;
        drawQueueSize++;
        if (drawQueueSize >= drawQueueCapacity) {
            growDrawQueue();
        }
    }

    /**
     * Empties the footprint anchored at (right, bottom) using the current unitWidth and
     * unitHeight; each row stops at its first off-map cell.
     */
    public final void clearFootprint(int right, int bottom) {
        int width = Math.abs(unitWidth);
        int height = Math.abs(unitHeight);
        for (int y = bottom; y > bottom - height; y--) {
            for (int x = right; x > right - width && (x >= 0 && x <= mapMaxX && y >= 0 && y <= mapMaxY); x--) {
                occupancy[x][y] = 0;
            }
        }
    }

    /**
     * Sums unitStrength over enemy units whose row 20 is 0 and that stand idle as isIdleEnemy
     * defines it; their number is left in idleEnemyCount.
     */
    final int countIdleEnemyStrength() {
        enemyStrength = 0;
        idleEnemyCount = 0;
        for (int unit = 0; unit < maxUnits; unit++) {
            if ((units[0][unit] > 0) & (units[8][unit] == 2) && units[20][unit] == 0 & isIdleEnemy(unit)) {
                enemyStrength += unitStrength(unit);
                idleEnemyCount++;
            }
        }
        return enemyStrength;
    }

    /**
     * Writes currentUnit + 1 into every on-map cell of the current unit's footprint; markUnits
     * calls it for all units after each change.
     */
    private final void markFootprint(int right, int bottom) {
        int width = Math.abs(unitWidth);
        int height = Math.abs(unitHeight);
        for (int y = bottom; y > bottom - height; y--) {
            for (int x = right; x > right - width && (x >= 0 && x <= mapMaxX && y >= 0 && y <= mapMaxY); x--) {
                occupancy[x][y] = (byte) (currentUnit + 1);
            }
        }
    }

    /**
     * True when the footprint anchored at (right, bottom) covers the target cell or a cell whose
     * code equals goalCell. The goalCell < 96 + maxBases test keeps blocking terrain (127) from
     * counting, and a goalCell of 0 or less gives false at once.
     */
    final boolean reachesGoal(int right, int bottom) {
        boolean reaches = false;
        int width = Math.abs(unitWidth);
        int height = Math.abs(unitHeight);
        int y = bottom;
        if (goalCell > 0) {
            for (; y > bottom - height; y--) {
                for (int x = right; x > right - width; x--) {
                    if ((x >= 0) & (x <= mapMaxX) & (y >= 0) & (y <= mapMaxY)
                            && (occupancy[x][y] == goalCell) & (goalCell < 96 + maxBases)) {
                        reaches = true;
                    }
                    if ((x == targetX) & (y == targetY)) {
                        reaches = true;
                    }
                }
            }
            return reaches;
        }
        return reaches;
    }

    /**
     * The whole footprint must lie on the map and every cell must hold a value below 1, so wrecks
     * and route marks do not block.
     */
    final boolean isFree(int right, int bottom) {
        boolean free = true;
        int width = Math.abs(unitWidth);
        int height = Math.abs(unitHeight);
        for (int y = bottom; y > bottom - height; y--) {
            for (int x = right; x > right - width; x--) {
                if (x < 0 || x > mapMaxX || y < 0 || y > mapMaxY) {
                    free = false;
                    break;
                }
                free &= occupancy[x][y] < 1;
            }
        }
        return free;
    }

    // searches rings of growing radius around the spot for a free place
    private final void findFreeSpot(int x, int y) {
        // Centres the search one column left and two rows below the given cell and scans each
        // growing square row by row, taking the first cell where the current unit's footprint
        // fits. If nothing fits within a quarter of the map's width plus height (16 on 32x32),
        // freeX and freeY keep the input, which produceUnits reads as failure.
        this.freeX = x;
        this.freeY = y;
        int radius = 0;
        int centerX = x - 1;
        int centerY = y + 2;
        boolean found = false;
        int maxRadius = (mapMaxX + mapMaxY + 2) / 4;
        while ((radius < maxRadius) & !found) {
            radius++;
            int left = centerX - radius;
            if (left < 0) {
                left = 0;
            }
            int top = centerY - radius;
            if (top < 0) {
                top = 0;
            }
            int right = centerX + radius;
            if (right > mapMaxX) {
                right = mapMaxX;
            }
            int bottom = centerY + radius;
            if (bottom > mapMaxY) {
                bottom = mapMaxY;
            }
            for (int cellY = top; cellY <= bottom; cellY++) {
                for (int cellX = left; cellX <= right; cellX++) {
                    if (isFree(cellX, cellY) && (Math.abs(cellX - centerX) <= radius)
                            & (Math.abs(cellY - centerY) <= radius) & !found) {
                        found = true;
                        this.freeX = cellX;
                        this.freeY = cellY;
                        break;
                    }
                    if (found) {
                        break;
                    }
                }
                if (found) {
                    break;
                }
            }
            if (found) {
                return;
            }
        }
    }

    /**
     * Same pattern as the other helper wrappers: reserve memory (the larger amount on the class's
     * first use), build the helper, run one call, drop it and collect.
     */
    private final void drawMap() {
        int memory = this.mapMemory;
        if (firstMapLogic) {
            memory = mapMemoryFirst;
            firstMapLogic = false;
        }
        ensureMemory(memory);
        mapLogic = new MapView(this);
        mapLogic.drawView(viewX, viewY);
        mapLogic = null;
        System.gc();
    }

    /**
     * Entry point: resets the level counters, shows this canvas, builds the level through
     * ensureInit, enables input and painting, then starts the thread made in the constructor.
     */
    final void start() {
        notReady = true;
        needsInit = true;
        started = 0;
        introDone = 0;
        turn = 0;
        level = 1;
        maxLevel = 1;
        keyBusy = false;
        Display.getDisplay(MainMIDlet.midlet).setCurrent(this);
        if (needsInit) {
            ensureInit();
        }
        inputDisabled = false;
        paintDisabled = false;
        thread.start();
    }

    /**
     * Moves one enemy unit found through its map cell: it steers toward a direct-order target,
     * walks its route, attacks and updates the map. Unlike moveSide it does not refill move
     * points, so it spends what the unit has left this turn.
     */
    final void moveEnemy(int unit) {
        selectUnitAt(units[1][unit], units[2][unit]);
        if ((currentUnit >= 0) & (currentUnit < maxUnits) && units[8][currentUnit] == 2) {
            if ((attackTarget >= 0) & (attackTarget < 64) & (attackTarget < maxUnits)) {
                targetX = units[1][attackTarget];
                targetY = units[2][attackTarget];
            }
            if (movePoints <= 0) {
                return;
            }
            // A unit already on its target cell with no order is left alone.
            if ((unitX == targetX) & (unitY == targetY) & (attackTarget < 0)) {
                return;
            }
            forceMove = false;
            previewPath = false;
            storeUnit();
            if (unitX != targetX || unitY != targetY) {
                findPath(unitX, unitY, targetX, targetY);
            }
            forceMove = false;
            previewPath = false;
            storeUnitAs(currentUnit);
            cursorMode = 0;
            markFootprint(unitX, unitY);
            pickTarget(currentUnit);
            attack();
            runMapCheck();
            runMapUpdate();
            redrawCurrentUnit();
        }
    }

    /**
     * Writes rows 0-10 of a base slot from the fields; width and height come from newBaseWidth and
     * newBaseHeight, the values createBase works with.
     */
    final void storeBase(int slot) {
        int[] values = {baseType, baseX, baseY, newBaseWidth, newBaseHeight, baseSide, baseProduct, baseBuildTime,
                baseProgress, flagX, flagY};
        for (int k = 0; k < values.length; k++) {
            bases[k][slot] = values[k];
        }
    }

    /**
     * Asks MapView for a route around obstacles; it fills pathX and pathY and leaves the length in
     * pathX[maxPathLength].
     */
    private final void planPath() {
        int memory = this.mapMemory;
        if (firstMapLogic) {
            memory = mapMemoryFirst;
            firstMapLogic = false;
        }
        ensureMemory(memory);
        mapLogic = new MapView(this);
        mapLogic.computePath();
        pathLength = pathX[maxPathLength];
        mapLogic = null;
        System.gc();
    }

    // places the two headquarters and the other bases mirrored across the map
    final void placeBases() {
        // Starts with the player headquarters: type 102, side 1, 3 by 3 tiles stored as -3.
        baseType = 102;
        baseProduct = 1;
        newBaseWidth = -3;
        newBaseHeight = -3;
        baseSide = 1;
        baseBuildTime = 1;
        baseProgress = 0;
        int slot = 0;
        // The map is split into 10-cell blocks and bases sit at block centres (block * 10 + 5); a
        // 32-wide map has 3 blocks with middle block 1.
        int blocksX = (mapMaxX + 1) / 10;
        int blocksY = (mapMaxY + 1) / 10;
        int perimeter = (blocksX + blocksY) * 2 - 4;
        int midX = blocksX / 2;
        int midY = blocksY / 2;
        int edgeX = 0;
        int edgeY = 0;
        int lastX = blocksX - 1;
        int lastY = blocksY - 1;
        // The headquarters go on a random edge block, and mirroring through the middle block gives
        // the enemy's: mid + (mid - block), so block 0 on a 3-block map mirrors to 2.
        if (nextRandom() < 50) {
            edgeX = 1;
        } else {
            edgeY = 1;
        }
        int blockX = edgeX * lastX * nextRandom() / 100;
        int blockY = edgeY * lastY * nextRandom() / 100;
        if (blockX == 0 && nextRandom() < 30) {
            blockX = lastX;
        }
        if (blockY == 0 && nextRandom() < 30) {
            blockY = lastY;
        }
        // The cursor starts two cells right of the headquarters' centre with the view centred on
        // it, held at 0 or more.
        cursorX = blockX * 10 + 5;
        cursorY = blockY * 10 + 5;
        viewX = cursorX - viewCols / 2;
        viewY = cursorY - viewRows / 2;
        if (viewX < 0) {
            viewX = 0;
        }
        if (viewY < 0) {
            viewY = 0;
        }
        cursorX += 2;
        createBase(blockX, blockY, slot);
        slot++;
        int mirrorX = midX + (midX - blockX);
        int mirrorY = midY + (midY - blockY);
        baseSide = 2;
        createBase(mirrorX, mirrorY, slot);
        slot++;
        // All further bases are neutral (side 0).
        baseSide = 0;
        int direction = 1;
        if (nextRandom() < 50) {
            direction = -1;
        }
        baseType = 101;
        baseProduct = 33;
        baseBuildTime = 3;
        // Three pairs normally, four on maps with a perimeter above 11 blocks from level 5 on,
        // with a coin flip; the fourth repeats the third pair's type.
        int pairs = 3;
        if ((perimeter > 11) & (level > 4) && nextRandom() < 50) {
            pairs = 4;
        }
        for (int k = 0; k < pairs; k++) {
            switch (k) {
                case 1:
                    baseType = 105;
                    baseProduct = 2;
                    newBaseWidth = -4;
                    if (level == 1) {
                        baseType = 102;
                        baseProduct--;
                        newBaseWidth++;
                        baseBuildTime = 1;
                    }
                    break;
                case 2:
                    // Levels 1 and 2 stop after two neutral pairs.
                    if (level < 3) {
                        return;
                    }
                    baseType = 106;
                    baseProduct = 32;
                    baseBuildTime = 3;
                    newBaseWidth++;
                    if (level < 5) {
                        baseType = 103;
                    }
                    break;
                default:
                    break;
            }
            // Each pair's first base sits one block from the last mirrored base, stepping along
            // the map edge that base sits on in the randomly chosen direction and clamped to the
            // grid; its mirror gives the second.
            int shiftX = 0;
            int shiftY = 0;
            if (mirrorX == 0 || mirrorX == lastX) {
                shiftY = 1;
            }
            if (mirrorY == 0 || mirrorY == lastY) {
                shiftX = 1;
            }
            if (mirrorX < midX) {
                shiftY *= -1;
            }
            if (mirrorY > midY) {
                shiftX *= -1;
            }
            int nearX = mirrorX + direction * shiftX;
            int nearY = mirrorY + direction * shiftY;
            if (nearX < 0) {
                nearX = 0;
            }
            if (nearX > lastX) {
                nearX = lastX;
            }
            if (nearY < 0) {
                nearY = 0;
            }
            if (nearY > lastY) {
                nearY = lastY;
            }
            createBase(nearX, nearY, slot);
            slot++;
            mirrorX = midX + (midX - nearX);
            mirrorY = midY + (midY - nearY);
            createBase(mirrorX, mirrorY, slot);
            slot++;
        }
    }

    /**
     * Up to 15 planning passes; the loop ends at the first pass for which EnemyPlanner.plan
     * returns false, and after each true pass every live enemy unit with row 26 set is moved.
     */
    private final void runEnemyPlanner() {
        for (int pass = 0; pass < 15 && planEnemyMoves(pass); pass++) {
            for (int unit = 0; unit < maxUnits; unit++) {
                if (units[0][unit] > 0 && units[8][unit] == 2 && units[26][unit] != 0) {
                    moveEnemy(unit);
                }
            }
        }
    }

    private final boolean planEnemyMoves(int pass) {
        int memory = this.plannerMemory;
        if (firstPlanner) {
            memory = plannerMemoryFirst;
            firstPlanner = false;
        }
        ensureMemory(memory);
        planner = new EnemyPlanner(this);
        boolean result = planner.plan(pass);
        planner = null;
        System.gc();
        return result;
    }

    /**
     * For each base of the side whose product matches, adds one to progress. A base other than
     * type 101 that has reached its build time puts one unit into the first empty slot below
     * unitLimit and pays the build time out of progress. If the type has no spec or no free spot
     * fits it, nothing is built and progress is kept.
     */
    private final void produceUnits(int side) {
        // product types are visited as 32, then 2 and 1
        for (int product = 32; product > 0; product--) {
            if (product == 31) {
                product = 2;
            }
            for (int base = 0; base < maxBases; base++) {
                if ((bases[0][base] > 0) & (bases[5][base] == side) & (bases[6][base] == product)) {
                    baseType = bases[0][base];
                    baseX = bases[1][base];
                    baseY = bases[2][base];
                    baseWidth = bases[3][base];
                    baseHeight = bases[4][base];
                    baseSide = bases[5][base];
                    baseProduct = bases[6][base];
                    baseBuildTime = bases[7][base];
                    baseProgress = bases[8][base];
                    unitType = baseProduct;
                    baseProgress++;
                    bases[8][base] = baseProgress;
                    if ((baseProgress >= baseBuildTime) & (baseType != 101)) {
                        int limit = this.unitLimit;
                        if (limit > maxUnits) {
                            limit = maxUnits;
                        }
                        for (int slot = 0; slot < limit; slot++) {
                            if (units[0][slot] < 1) {
                                unitWidth = -1;
                                unitHeight = -1;
                                // loadSpec must run before findFreeSpot, since it sets the
                                // footprint size that isFree tests.
                                loadSpec();
                                if (maxMovePoints < 0) {
                                    break;
                                }
                                findFreeSpot(baseX, baseY);
                                if ((freeX == baseX) & (freeY == baseY)) {
                                    break;
                                }
                                baseProgress -= baseBuildTime;
                                bases[8][base] = baseProgress;
                                unitType = baseProduct;
                                unitX = freeX;
                                unitY = freeY;
                                targetX = freeX;
                                targetY = freeY;
                                movePoints = maxMovePoints;
                                unitSide = baseSide;
                                // New units face direction 3 (down), have no target, and take
                                // their own cell as target cell.
                                unitDirection = 3;
                                attackTarget = -1;
                                // Enemy stats change by the level bonus; baseSide still holds this
                                // base's side.
                                health = applyBonus(health, bonusHealth);
                                attackPower = applyBonus(attackPower, bonusPower);
                                critChance = applyBonus(critChance, bonusCrit);
                                morale = applyBonus(morale, bonusHealth);
                                pathBlocked = 0;
                                storeUnitAs(slot);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Turn step for one side: each live unit regains full move points, heads for its direct-order
     * target if any, walks, is marked on the map, and fires at its target. From turn 2 on, enemy
     * units lacking a direct order first pick their nearest opponent as a note.
     */
    private final void moveSide(int side) {
        for (int unit = 0; unit < maxUnits; unit++) {
            if ((units[0][unit] > 0) & (units[8][unit] == side)) {
                loadUnit(unit);
                movePoints = maxMovePoints;
                storeUnitAs(unit);
                if ((attackTarget >= 0) & (attackTarget < 64) & (attackTarget < maxUnits)) {
                    targetX = units[1][attackTarget];
                    targetY = units[2][attackTarget];
                }
                if (!((unitX == targetX) & (unitY == targetY) & (attackTarget < 0))) {
                    previewPath = false;
                    if (unitX != targetX || unitY != targetY) {
                        findPath(unitX, unitY, targetX, targetY);
                    }
                    storeUnitAs(unit);
                    markFootprint(unitX, unitY);
                    if ((unitSide == 2) & (turn > 1)) {
                        pickTarget(currentUnit);
                    }
                    attack();
                    runMapCheck();
                    runMapUpdate();
                    redrawCurrentUnit();
                }
            }
        }
    }

    /**
     * Puts every base into the occupancy grid: its flag cell as 96 + slot (only when both flag
     * coordinates are above 0), then its footprint as 64 + slot. The signed size sets the walk
     * direction, so a width of -3 from x 6 marks 6, 5 and 4.
     */
    private final void markBases() {
        for (int base = 0; base < maxBases; base++) {
            if (bases[0][base] > 0) {
                baseType = bases[0][base];
                this.baseX = bases[1][base];
                this.baseY = bases[2][base];
                baseWidth = bases[3][base];
                baseHeight = bases[4][base];
                flagX = bases[9][base];
                flagY = bases[10][base];
                if ((flagX > 0) & (flagY > 0)) {
                    occupancy[flagX][flagY] = (byte) (base + 96);
                }
                int stepX = -1;
                int stepY = -1;
                if (baseWidth > 0) {
                    stepX = 1;
                }
                if (baseHeight > 0) {
                    stepY = 1;
                }
                for (int cellY = this.baseY; cellY != this.baseY + baseHeight; cellY += stepY) {
                    for (int cellX = this.baseX; cellX != this.baseX + baseWidth; cellX += stepX) {
                        occupancy[cellX][cellY] = (byte) (base + 64);
                    }
                }
            }
        }
    }

    /**
     * Draws the kill table into the buffer: enemy (side 2) in the left column, player in the
     * right, each with a row for types below 32 and one for larger types, showing that group's
     * icons and then its kill count. Row height grows with screen height: 16 + (204 - 65) / 4 = 50
     * pixels at the fixed height.
     */
    private final void drawScore() {
        int cellW = 16;
        int rowH = 16;
        int left = 1 + (screenWidth / 2 - 45) / 2;
        if (screenHeight > 65) {
            rowH += (screenHeight - 65) / 4;
        }
        int top = rowH;
        int rightColumn = screenWidth / 2 + left;
        int x = left;
        int y = top;
        for (int side = 2; side >= 1; side--) {
            for (int group = 1; group <= 33; group += 31) {
                for (int spec = 0; spec < specCount; spec++) {
                    byte type = unitSpecs[0][spec];
                    if ((type >= group) & (type < 32 * group)) {
                        int frame = 3;
                        if (type >= 32) {
                            frame = 0;
                        }
                        drawUnitIcon(type, x, y, side, frame, false);
                        x += cellW;
                        // A large type takes two cells and ends the row.
                        if (type >= 32) {
                            x += cellW;
                            break;
                        }
                    }
                }
                bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
                bufferGraphics.drawString(String.valueOf(kills[side - 1][group / 32]), x, y + 3 + group / 32 * 8, 20);
                x = left;
                y += rowH;
            }
            x = rightColumn;
            left = rightColumn;
            y = top;
        }
    }

    /**
     * Moves pos one step of |step| toward the middle of 0..size unless it is already within a
     * quarter of size of it. Example: pos 5, size 31, step -3: offset 11 is not below 8, so the
     * result is 8.
     */
    final int nudgeToCenter(int pos, int size, int step) {
        int offset = centerOffset(pos, size);
        if (Math.abs(offset) < (size + 1) / 4) {
            offset = 0;
        }
        if (offset != 0) {
            if (offset < 0) {
                offset = -1;
            } else {
                offset = 1;
            }
        }
        return pos + offset * Math.abs(step);
    }

    /**
     * Signed distance from pos to (size + 1) / 2; pos 5 in a 31-cell span gives 11.
     */
    final int centerOffset(int pos, int size) {
        return (size + 1) / 2 - pos;
    }

    /**
     * Called on the event thread; keyBusy keeps the repeat loop from queueing a repeat while this
     * key is handled.
     */
    protected final void keyPressed(int code) {
        if (inputDisabled) {
            return;
        }
        keyBusy = true;
        if (waitingKey & code != SaveStore.keyMenu) {
            keyWaited = true;
            keyBusy = false;
            return;
        }
        this.keyCode = code;
        handleKey();
        keyBusy = false;
    }

    /**
     * 126 tells the repeat loop that no key is held.
     */
    protected final void keyReleased(int code) {
        keyCode = 126;
    }

    /**
     * End turn (0), menu and # are never auto-repeated, so holding them acts once.
     */
    protected final void repeatKey(int code) {
        if ((code != Canvas.KEY_NUM0) & (code != SaveStore.keyMenu) & (code != Canvas.KEY_POUND)) {
            keyPressed(code);
        }
    }

    /**
     * Stops the overlay animation, handles the key, shows the queued result at once and restarts
     * the overlay.
     */
    final void handleKey() {
        stopOverlay();
        processKey();
        repaint();
        serviceRepaints();
        startOverlay();
    }

    public final void processKey() {
        // Keys are ignored until run() has placed the obstacles.
        if (introRunning) {
            return;
        }
        // Configured keys are mapped onto keypad digits so one switch handles both; # becomes the
        // menu key, and the menu key in map mode or with a unit selected becomes # (back).
        if (keyCode == SaveStore.keyUp) {
            keyCode = Canvas.KEY_NUM2;
        }
        if (keyCode == SaveStore.keyDown) {
            keyCode = Canvas.KEY_NUM8;
        }
        if (keyCode == SaveStore.keyLeft) {
            keyCode = Canvas.KEY_NUM4;
        }
        if (keyCode == SaveStore.keyRight) {
            keyCode = Canvas.KEY_NUM6;
        }
        if (keyCode == SaveStore.keyFire || keyCode == SaveStore.keySelect) {
            keyCode = Canvas.KEY_NUM5;
        }
        if (keyCode == Canvas.KEY_POUND) {
            keyCode = SaveStore.keyMenu;
        }
        if (keyCode == SaveStore.keyMenu && (mapMode || cursorMode > 1)) {
            keyCode = Canvas.KEY_POUND;
        }
        // After a result screen only fire or the menu key does anything, and both leave for the
        // menu.
        if (gameOver) {
            if (keyCode != Canvas.KEY_NUM5 && keyCode != SaveStore.keyMenu) {
                return;
            }
            exitToMenu();
            return;
        }
        // The menu key toggles the pause menu; closing it redraws the map.
        if (keyCode == SaveStore.keyMenu) {
            menuOpen = !menuOpen;
            if (!menuOpen) {
                redrawView();
                return;
            }
        }
        // While the menu is open, 2 and 8 move the selection, wrapping over 0-3, and 5 picks it:
        // resume, toggle hints, save and show INTERRUPTED, or save and shut down.
        if (menuOpen) {
            hintVisible = false;
            switch (keyCode) {
                case Canvas.KEY_NUM2:
                    menuIndex--;
                    if (menuIndex < 0) {
                        menuIndex = 3;
                    }
                    break;
                case Canvas.KEY_NUM5:
                    switch (menuIndex) {
                        case 0:
                            menuOpen = false;
                            redrawView();
                            return;
                        case 1:
                            SaveStore.hintsOn = !SaveStore.hintsOn;
                            saveSettings();
                            drawMenu(bufferGraphics, menuIndex);
                            queueClip(0, 0, screenWidth, screenHeight);
                            queueImage(10, 0, 0, 20);
                            return;
                        case 2:
                            saveGame();
                            GameCanvas.showPressFire = false;
                            showResult("INTERRUPTED");
                            return;
                        case 3:
                            saveGame();
                            MainMIDlet.shutdown();
                            drawMenu(bufferGraphics, menuIndex);
                            queueClip(0, 0, screenWidth, screenHeight);
                            queueImage(10, 0, 0, 20);
                            return;
                        default:
                            drawMenu(bufferGraphics, menuIndex);
                            queueClip(0, 0, screenWidth, screenHeight);
                            queueImage(10, 0, 0, 20);
                            return;
                    }
                case Canvas.KEY_NUM8:
                    menuIndex++;
                    if (menuIndex > 3) {
                        menuIndex = 0;
                    }
                    break;
                default:
                    break;
            }
            drawMenu(bufferGraphics, menuIndex);
            queueClip(0, 0, screenWidth, screenHeight);
            queueImage(10, 0, 0, 20);
            return;
        }
        // While a hint shows only fire counts: it turns the page, or after the last page closes
        // the hint.
        if (hintVisible) {
            if (keyCode != Canvas.KEY_NUM5) {
                return;
            }
            drawStatusBar(false);
            hintPage++;
            if (hintPage <= hintPageCount) {
                hintReplay = true;
                showHint();
                hintReplay = false;
                return;
            }
            hintPage = 0;
            hintPageCount = 0;
            hintReplay = false;
            if (!hintsReady) {
                hintsReady = true;
            }
            return;
        }
        // Any key hides the unit panel.
        if (panelShown) {
            panelShown = false;
            flushView();
        }
        pageCols = viewCols;
        pageRows = viewRows;
        stepX = 1;
        stepY = 1;
        // In map mode cursor keys move a whole page, and the cursor is put at the view's centre
        // first.
        if (mapMode) {
            stepX = pageCols;
            stepY = pageRows;
            cursorX = viewX + viewCols / 2;
            cursorY = viewY + viewRows / 2;
        }
        // Cell under the cursor before it moves; fire reads it.
        byte cell = occupancy[cursorX][cursorY];
        switch (keyCode) {
            // #: leaves map mode, or drops the selection by taking mode 2 or 3 back to 0 or 1.
            case Canvas.KEY_POUND:
                if (mapMode) {
                    mapMode = false;
                    redrawView();
                }
                if ((cursorMode >= 2) & !mapMode) {
                    cursorMode -= 2;
                    forceMove = false;
                    showStats = false;
                    redrawView();
                }
                break;
            // *: the first press enters map mode; in map mode each press flips mapToggle and
            // leaves when it becomes true.
            case Canvas.KEY_STAR:
                if (!mapMode) {
                    mapMode = true;
                    break;
                }
                mapToggle = !mapToggle;
                if (mapToggle) {
                    mapMode = false;
                    redrawView();
                }
                break;
            case Canvas.KEY_NUM0:
                // In map mode 0 only flips mapToggle.
                if (mapMode) {
                    mapToggle = !mapToggle;
                }
                if (cursorMode < 2 && !mapMode) {
                    // end of turn: enemy side moves, then the player's units
                    aiBusy = true;
                    // The busy icon is shown before the long enemy phase starts, since paint draws
                    // it while aiBusy is set.
                    repaint();
                    serviceRepaints();
                    forceMove = false;
                    previewPath = false;
                    clearPreview();
                    // Enemy phase: build, target, move, then the planner moves chosen units; the
                    // player phase then builds, notes targets and moves. markUnits after each step
                    // refreshes the occupancy grid for the next.
                    produceUnits(2);
                    markUnits();
                    aggressiveAi = false;
                    assignEnemyTargets();
                    moveSide(2);
                    markUnits();
                    runEnemyPlanner();
                    if (turn < 3) {
                        aggressiveAi = false;
                    }
                    if (aggressiveAi) {
                        assignEnemyTargets();
                    }
                    produceUnits(1);
                    markUnits();
                    assignPlayerTargets();
                    moveSide(1);
                    markUnits();
                    clearPreview();
                    aiBusy = false;
                    // Forces a full redraw on the next view check.
                    lastViewX = -10;
                }
                break;
            // Diagonal keys 1, 3, 7 and 9 combine the x and y moves; the view scrolls just enough
            // to keep the cursor inside it.
            case Canvas.KEY_NUM1:
                stepCounter = 0;
                while (stepCounter < stepX) {
                    if (cursorX > 0) {
                        cursorX--;
                        if (cursorX < viewX) {
                            viewX = cursorX;
                        }
                    }
                    stepCounter++;
                }
                stepCounter = 0;
                while (stepCounter < stepY) {
                    if (cursorY > 0) {
                        cursorY--;
                        if (cursorY < viewY) {
                            viewY = cursorY;
                        }
                    }
                    stepCounter++;
                }
                break;
            case Canvas.KEY_NUM2:
                stepCounter = 0;
                while (stepCounter < stepY) {
                    if (cursorY > 0) {
                        cursorY--;
                        if (cursorY < viewY) {
                            viewY = cursorY;
                        }
                    }
                    stepCounter++;
                }
                break;
            case Canvas.KEY_NUM3:
                stepCounter = 0;
                while (stepCounter < stepX) {
                    if (cursorX < mapMaxX) {
                        cursorX++;
                        if (cursorX >= viewX + viewCols) {
                            viewX = cursorX - viewCols + 1;
                        }
                    }
                    stepCounter++;
                }
                stepCounter = 0;
                while (stepCounter < stepY) {
                    if (cursorY > 0) {
                        cursorY--;
                        if (cursorY < viewY) {
                            viewY = cursorY;
                        }
                    }
                    stepCounter++;
                }
                break;
            case Canvas.KEY_NUM4:
                stepCounter = 0;
                while (stepCounter < stepX) {
                    if (cursorX > 0) {
                        cursorX--;
                        if (cursorX < viewX) {
                            viewX = cursorX;
                        }
                    }
                    stepCounter++;
                }
                break;
            // Fire with nothing selected: a player unit under the cursor becomes selected (mode
            // 2), its stats show, and its route to the current target is previewed with route
            // marks.
            case Canvas.KEY_NUM5:
                if ((cursorMode < 2) & !mapMode) {
                    if ((cell > 0) & (cell < 64)) {
                        currentUnit = selectUnitAt(cursorX, cursorY);
                        if ((currentUnit >= 0) & (currentUnit < maxUnits) && units[8][currentUnit] == 1) {
                            cursorMode = 2;
                            panelShown = true;
                            // A preview before or after this key forces a full redraw, so the
                            // marks appear or vanish.
                            boolean wasPreviewed = this.pathPreviewed;
                            clearPreview();
                            previewPath = true;
                            if ((attackTarget >= 0) & (attackTarget < maxUnits) && units[0][attackTarget] > 0) {
                                targetX = units[1][attackTarget];
                                targetY = units[2][attackTarget];
                            }
                            storeUnit();
                            if (unitX != targetX || unitY != targetY) {
                                findPath(unitX, unitY, targetX, targetY);
                                markFootprint(unitX, unitY);
                                redrawCurrentUnit();
                            }
                            if (this.pathPreviewed || wasPreviewed) {
                                lastViewX = -10;
                            }
                            previewPath = false;
                            forceMove = false;
                            showStats = true;
                        }
                    }
                    break;
                }
                // Fire with a unit selected: the cursor cell becomes the order. A base footprint
                // cell is refused; another unit's cell sets a direct order on it (never on
                // itself); otherwise the unit moves to the cell. forceMove lets a player unit mark
                // the part of the route it cannot finish this turn.
                if ((cursorMode >= 2) & !mapMode) {
                    previewPath = false;
                    clearPreview();
                    showStats = false;
                    if (cell >= 64 && cell < 96) {
                        break;
                    }
                    targetX = cursorX;
                    targetY = cursorY;
                    attackTarget = -1;
                    if (cell > 0) {
                        if (cell - 1 < maxUnits) {
                            attackTarget = cell - 1;
                            targetX = units[1][cell - 1];
                            targetY = units[2][cell - 1];
                        }
                        if (cell >= 64 || cell - 1 == currentUnit) {
                            attackTarget = -1;
                        }
                    }
                    forceMove = true;
                    previewPath = false;
                    storeUnit();
                    findPath(unitX, unitY, targetX, targetY);
                    forceMove = false;
                    previewPath = false;
                    storeUnitAs(currentUnit);
                    cursorMode = 0;
                    markFootprint(unitX, unitY);
                    attack();
                    runMapCheck();
                    runMapUpdate();
                    redrawCurrentUnit();
                    lastViewX = -10;
                    break;
                }
                if (mapMode) {
                    mapMode = false;
                    redrawView();
                }
                break;
            case Canvas.KEY_NUM6:
                stepCounter = 0;
                while (stepCounter < stepX) {
                    if (cursorX < mapMaxX) {
                        cursorX++;
                        if (cursorX >= viewX + viewCols) {
                            viewX = cursorX - viewCols + 1;
                        }
                    }
                    stepCounter++;
                }
                break;
            case Canvas.KEY_NUM7:
                stepCounter = 0;
                while (stepCounter < stepX) {
                    if (cursorX > 0) {
                        cursorX--;
                        if (cursorX < viewX) {
                            viewX = cursorX;
                        }
                    }
                    stepCounter++;
                }
                stepCounter = 0;
                while (stepCounter < stepY) {
                    if (cursorY < mapMaxY) {
                        cursorY++;
                        if (cursorY >= viewY + viewRows) {
                            viewY = cursorY - viewRows + 1;
                        }
                    }
                    stepCounter++;
                }
                break;
            case Canvas.KEY_NUM8:
                stepCounter = 0;
                while (stepCounter < stepY) {
                    if (cursorY < mapMaxY) {
                        cursorY++;
                        if (cursorY >= viewY + viewRows) {
                            viewY = cursorY - viewRows + 1;
                        }
                    }
                    stepCounter++;
                }
                break;
            case Canvas.KEY_NUM9:
                stepCounter = 0;
                while (stepCounter < stepX) {
                    if (cursorX < mapMaxX) {
                        cursorX++;
                        if (cursorX >= viewX + viewCols) {
                            viewX = cursorX - viewCols + 1;
                        }
                    }
                    stepCounter++;
                }
                stepCounter = 0;
                while (stepCounter < stepY) {
                    if (cursorY < mapMaxY) {
                        cursorY++;
                        if (cursorY >= viewY + viewRows) {
                            viewY = cursorY - viewRows + 1;
                        }
                    }
                    stepCounter++;
                }
                break;
            default:
                break;
        }
        // A changed view refreshes the panel data, redraws the map and may show a hint.
        if (viewX != lastViewX || viewY != lastViewY) {
            drawPanel();
            lastViewX = viewX;
            lastViewY = viewY;
            lastCursorX = cursorX;
            lastCursorY = cursorY;
            if (!mapMode) {
                redrawView();
                showHint();
            }
        }
        // The cursor mode follows the cell now under the cursor: 1 over a unit, and with a
        // selection 3 over a unit or a flag cell (96-121).
        byte newCell = occupancy[cursorX][cursorY];
        if ((cursorMode == 0 || cursorMode == 1) && !mapMode) {
            cursorMode = 0;
            if ((newCell > 0) & (newCell < 64)) {
                cursorMode = 1;
            }
        }
        if (!mapMode && (cursorMode == 2 || cursorMode == 3)) {
            cursorMode = 2;
            if ((newCell > 0) & (newCell < 64)) {
                cursorMode = 3;
            }
            if ((newCell >= 96) & (newCell < 122)) {
                cursorMode = 3;
            }
        }
        // A moved cursor restores the old cell from the buffer and draws the cursor at the new
        // one.
        if (cursorX != lastCursorX || cursorY != lastCursorY) {
            if (!mapMode) {
                flushArea(lastCursorX, lastCursorY, 1, 1);
            }
            lastCursorX = cursorX;
            lastCursorY = cursorY;
            refreshCursor();
            if (!mapMode) {
                showHint();
            }
        }
        // First pass (the synthetic key queued by run()): marks bases and units and, for a new
        // game, builds two rounds of player units and level / 2 rounds of enemy units before
        // drawing the view.
        if (started == 0) {
            markBases();
            markUnits();
            drawPanel();
            if (!resumedGame) {
                for (int i = 0; i < 2; i++) {
                    produceUnits(1);
                    markUnits();
                }
                for (int i = 0; i < level / 2; i++) {
                    produceUnits(2);
                    markUnits();
                }
            }
            redrawView();
            started = 1;
        }
        if (!mapMode & !hintVisible) {
            refreshCursor();
        }
        if (mapMode) {
            drawMap();
        }
        // Victory is checked only once a turn has been played.
        if (turn > 0) {
            checkVictory();
        }
        if (fullRedraw) {
            flushView();
        }
    }

    final void applyOptions() {
        if (lightOn) {}
    }

    /**
     * Reads a named resource through SaveStore and copies its first fileBufferSize bytes into
     * fileBuffer, creating the buffer again if exitToMenu dropped it.
     */
    private final void loadFile(String name) {
        ensureMemory(20000L);
        if (fileBuffer == null) {
            fileBuffer = new byte[fileBufferSize + 2];
        }
        resources = new SaveStore();
        resources.readResource(name);
        for (int i = 0; i < fileBufferSize; i++) {
            fileBuffer[i] = resources.pageBuffer[i];
        }
        resources = null;
        System.gc();
    }

    /**
     * Loads the 77-byte index once; later calls keep the loaded table.
     */
    final void loadImageIndex() {
        if (imageIndex == null) {
            int size = 77;
            imageIndex = new byte[size];
            loadFile("hd");
            for (int i = 0; i < size; i++) {
                imageIndex[i] = fileBuffer[i];
            }
            return;
        }
    }

    /**
     * Reads the image pack once, then cuts one image out of it using the index entry at index * 4.
     * Example: offset bytes 1 and 44 give 256 + 44 = 300.
     */
    final Image loadImage(int index) {
        if (imagePack == null) {
            ensureMemory(20000L);
            resources = new SaveStore();
            imagePack = resources.readPackData();
        }
        loadImageIndex();
        int pos = index * 4;
        byte offsetHigh = imageIndex[pos];
        pos++;
        byte offsetLow = imageIndex[pos];
        pos++;
        int offset = toWord(offsetHigh, offsetLow);
        byte lengthHigh = imageIndex[pos];
        pos++;
        int length = toWord(lengthHigh, imageIndex[pos]);
        return Image.createImage(imagePack, offset, length);
    }

    /**
     * Copies the maximum level, sound, vibration, light and current level from SaveStore's stored
     * settings into the fields.
     */
    private final void loadSettings() {
        ensureMemory(20000L);
        System.gc();
        this.resources = new SaveStore();
        this.resources.loadSettings();
        maxLevel = SaveStore.maxLevel;
        soundOn = SaveStore.soundOn;
        vibroOn = SaveStore.vibroOn;
        lightOn = SaveStore.lightOn;
        level = SaveStore.level;
        this.resources = null;
        System.gc();
    }

    /**
     * Restores a saved game only when it was saved on this level. Base positions and sizes and
     * most unit stats are not in the save: createLevel regenerates the same layout from the
     * level's seed, and each live unit's missing rows are refilled from its spec while the saved
     * health and morale are kept.
     */
    final void loadSavedGame() {
        freeImages();
        resources = new SaveStore(this);
        resources.exportToGame();
        // Byte 8 marks a saved game and byte 9 holds its level.
        if (saveData[9] == level && saveData[8] != 0) {
            resumedGame = true;
            // 3 bytes per base (type, side, progress) from byte 10, then 11 bytes per unit, 9 kill
            // counts and the turn; with 10 bases and 24 units the turn sits at byte 313.
            int pos = 10;
            for (int base = 0; base < maxBases; base++) {
                bases[0][base] = saveData[pos];
                pos++;
                bases[5][base] = saveData[pos];
                pos++;
                bases[8][base] = saveData[pos];
                pos++;
            }
            for (int unit = 0; unit < maxUnits; unit++) {
                // rows 6-7, 11 and 13-16 are not saved
                for (int row = 0; row < 18; row++) {
                    if (row == 6) {
                        row = 8;
                    }
                    if (row == 11) {
                        row = 12;
                    }
                    if (row == 13) {
                        row = 17;
                    }
                    units[row][unit] = saveData[pos];
                    pos++;
                }
            }
            for (int group = 0; group < 3; group++) {
                for (int side = 0; side < 3; side++) {
                    kills[side][group] = saveData[pos];
                    pos++;
                }
            }
            turn = saveData[pos];
            pos++;
            for (int unit = 0; unit < maxUnits; unit++) {
                if (units[0][unit] > 0) {
                    // loadSpec refills the rows the save lacks; health and morale are then put
                    // back from the save.
                    loadUnit(unit);
                    loadSpec();
                    health = units[12][unit];
                    morale = units[17][unit];
                    storeUnitAs(unit);
                }
            }
            return;
        }
    }

    /**
     * Draws the loading page into the buffer: black fill, logo image, "LOADING . . ." and the
     * level number on the line below.
     */
    private final void drawLoadingScreen() {
        bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
        bufferGraphics.setColor(0, 0, 0);
        bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
        bufferGraphics.setColor(0, 250, 0);
        String text = "LOADING . . .";
        try {
            bufferGraphics.drawImage(Image.createImage("/s.png"), SaveStore.logoX, SaveStore.logoY, 20);
        } catch (Exception e) {}
        int x = 2;
        int y = 2;
        bufferGraphics.setFont(GameCanvas2.font);
        for (int line = 0; line < 2; line++) {
            if (line == 1) {
                text = "Level " + String.valueOf(level);
                x = 2;
                y = GameCanvas2.font.getHeight() + 1 + 1;
            }
            bufferGraphics.drawString(text, x, y, 20);
        }
    }

    /**
     * Builds the level, then the screen-sized buffer; notReady stays true until both exist, and
     * paint replays nothing until then.
     */
    private final void initLevel() {
        screenCols = drawCols;
        screenRows = drawRows;
        loadSettings();
        applyOptions();
        if (autoAdvance) {
            pause();
        }
        createLevel();
        buffer = Image.createImage(screenWidth, screenHeight);
        bufferGraphics = buffer.getGraphics();
        notReady = false;
        screenCols = drawCols;
        screenRows = drawRows;
    }

    /**
     * Resets the seed, sizes the view and map, loads the data tables, places bases, roads and
     * saved state, and marks which hints count as seen.
     */
    private final void createLevel() {
        randomSeed = 0;
        resumedGame = false;
        // viewCols counts whole tiles on screen and drawCols adds a partial one when needed, which
        // counts as in view when at most 2 pixels of it are cut. Example for the fixed height 204:
        // 12 whole rows, 13 drawn, and viewRows stays 12 since 13 * 16 - 2 = 206 exceeds 204.
        viewCols = screenWidth / 16;
        viewRows = screenHeight / 16;
        drawCols = viewCols;
        drawRows = viewRows;
        if (drawCols * 16 < screenWidth) {
            drawCols++;
        }
        if (drawRows * 16 < screenHeight) {
            drawRows++;
        }
        if (drawCols > viewCols && drawCols * 16 - 2 <= screenWidth) {
            viewCols = drawCols;
        }
        if (drawRows > viewRows && drawRows * 16 - 2 <= screenHeight) {
            viewRows = drawRows;
        }
        playMusic();
        // Enemy bonus in percent: -8 at level 1, 0 at level 5, +10 at level 10.
        int bonus = (this.level - 5) * 2;
        bonusHealth = bonus;
        bonusCrit = bonus;
        bonusPower = bonus;
        unitLimit = maxUnits;
        baseTile = 0;
        mapMaxX = 31;
        mapMaxY = 31;
        // From level 3 the map may grow to 52 columns or rows, with chances rising 10 points a
        // level. Example level 3: a first roll below 50 widens it; a second roll below 40 makes it
        // tall instead, which is turned back to wide before level 7 or on a coin flip.
        if (this.level > 2) {
            byte roll = nextRandom();
            altTerrain = roll < 40;
            if (roll < this.level * 10 + 20) {
                mapMaxX = 51;
            }
            if (nextRandom() < this.level * 10 + 10) {
                mapMaxY = 51;
                mapMaxX = 31;
                if (this.level < 7 || nextRandom() < 50) {
                    mapMaxY = 31;
                    mapMaxX = 51;
                }
            }
        }
        // Steps the seed back two, so the layout draws that follow reuse seeds; on levels 1 and 2,
        // with no size rolls, the next draw uses seed -1.
        randomSeed -= 2;
        occupancy = new byte[mapMaxX + 2][mapMaxY + 2];
        terrain = new byte[mapMaxX + 2][mapMaxY + 2];
        for (int y = 0; y <= mapMaxY + 1; y++) {
            for (int x = 0; x <= mapMaxX + 1; x++) {
                terrain[x][y] = 0;
                occupancy[x][y] = 0;
            }
        }
        // Unit frame table; after reading, row 4 of the eight columns and two row-0 entries are
        // overwritten with fixed values.
        loadFile("tnk");
        int pos = 0;
        for (int col = 0; col < 8; col++) {
            for (int row = 0; row < 10; row++) {
                tankFrames[row][col] = fileBuffer[pos];
                pos++;
                if (pos >= fileBufferSize) {
                    break;
                }
            }
            tankFrames[4][col] = 203;
            if (pos >= fileBufferSize) {
                break;
            }
        }
        tankFrames[0][6] = 150;
        tankFrames[0][7] = 177;
        // Each table is read column by column from its resource and reading stops when
        // fileBufferSize bytes have been used.
        loadFile("sh");
        pos = 0;
        for (int col = 0; col < 37; col++) {
            for (int row = 0; row < 4; row++) {
                partFrames[row][col] = fileBuffer[pos];
                pos++;
                if (pos >= fileBufferSize) {
                    break;
                }
            }
            if (pos >= fileBufferSize) {
                break;
            }
        }
        loadFile("h");
        pos = 0;
        for (int col = 0; col < partsPerBase * baseKinds; col++) {
            for (int row = 0; row < 3; row++) {
                baseLayout[row][col] = fileBuffer[pos];
                pos++;
                if (pos >= fileBufferSize) {
                    break;
                }
            }
            if (pos >= fileBufferSize) {
                break;
            }
        }
        // Clears rows 0-17 of every unit slot; rows 18 and up keep earlier values.
        for (int unit = 0; unit < maxUnits; unit++) {
            for (int row = 0; row < 18; row++) {
                units[row][unit] = 0;
            }
        }
        loadFile("tp");
        pos = 0;
        for (int col = 0; col < specCount; col++) {
            for (int row = 0; row < 10; row++) {
                unitSpecs[row][col] = fileBuffer[pos];
                pos++;
                if (pos >= fileBufferSize) {
                    break;
                }
            }
            if (pos >= fileBufferSize) {
                break;
            }
        }
        loadFile("lv_hex");
        pos = 0;
        for (int col = 0; col < 48; col++) {
            for (int row = 0; row < 2; row++) {
                terrainFrames[row][col] = fileBuffer[pos];
                pos++;
                if (pos >= fileBufferSize) {
                    break;
                }
            }
            if (pos >= fileBufferSize) {
                break;
            }
        }
        loadFile("obg_hex");
        pos = 0;
        for (int col = 0; col < 27; col++) {
            for (int row = 0; row < 18; row++) {
                obstacles[row][col] = fileBuffer[pos];
                pos++;
                if (pos >= fileBufferSize) {
                    break;
                }
            }
            if (pos >= fileBufferSize) {
                break;
            }
        }
        // Clears rows 0-10 of every base slot before new bases are placed.
        for (int base = 0; base < maxBases; base++) {
            for (int row = 0; row < 11; row++) {
                bases[row][base] = 0;
            }
        }
        placeBases();
        markBases();
        generateRoads();
        smoothRoads();
        waitForStart = false;
        // The save is applied after the layout exists, since it carries base types and sides but
        // not positions; level is put back afterwards so the load cannot change it.
        int currentLevel = this.level;
        loadSavedGame();
        this.level = currentLevel;
        // From level 2, or in a resumed game, the intro hints count as shown, and so does every
        // unit hint except type 32 on levels 2 and 3 of a new game.
        if (this.level > 1 || resumedGame) {
            hintsReady = true;
            firstHintShown = true;
            for (int spec = 0; spec < specCount; spec++) {
                if (unitSpecs[0][spec] != 32 || this.level > 3 || resumedGame) {
                    hintSeen[0][spec] = true;
                    hintSeen[1][spec] = true;
                }
            }
            return;
        }
    }

    /**
     * Copies a unit slot into the cached fields and makes it current; storeUnit writes them back.
     * Rows 18, 20 and up are not cached.
     */
    final void loadUnit(int unit) {
        currentUnit = unit;
        unitType = units[0][unit];
        unitX = units[1][unit];
        unitY = units[2][unit];
        targetX = units[3][unit];
        targetY = units[4][unit];
        movePoints = units[5][unit];
        unitWidth = units[6][unit];
        unitHeight = units[7][unit];
        unitSide = units[8][unit];
        unitDirection = units[9][unit];
        attackTarget = units[10][unit];
        maxMovePoints = units[11][unit];
        health = units[12][unit];
        attackCost = units[13][unit];
        attackRange = units[14][unit];
        attackPower = units[15][unit];
        critChance = units[16][unit];
        morale = units[17][unit];
        pathBlocked = units[19][unit];
    }

    /**
     * An enemy unit with no direct order standing on its own target cell.
     */
    final boolean isIdleEnemy(int unit) {
        boolean idle = false;
        if ((unit >= 0) & (unit < maxUnits) && (units[0][unit] > 0) & (units[8][unit] == 2)
                && (units[10][unit] < 0 || units[10][unit] >= 96) && units[1][unit] == units[3][unit]
                && units[2][unit] == units[4][unit]) {
            idle = true;
        }
        return idle;
    }

    /**
     * Same wrapper pattern as drawMap, here around AnimationThread.computeTileCounts for the new
     * view.
     */
    private final void drawPanel() {
        int memory = this.overlayMemory;
        if (firstOverlay) {
            memory = overlayMemoryFirst;
            firstOverlay = false;
        }
        ensureMemory(memory);
        overlay = new AnimationThread(this, true);
        overlay.computeTileCounts();
        overlay = null;
        System.gc();
    }

    /**
     * The panel is 29 pixels wide, at the right edge unless the cursor is in the right half of the
     * drawn area, then at the left; its parts are cut from panelImage by clipping. The green bar
     * is 16 * movePoints / maxMovePoints pixels, types below 2 get no rank icons, and any
     * exception skips the rest.
     */
    public final void drawUnitPanel(Graphics graphics, int mode, int type) {
        if (!panelShown) {
            return;
        }
        int rank = 0;
        if (type >= 2) {
            rank = 1;
        }
        if (type >= 32) {
            rank = 2;
        }
        try {
            if (panelImage == null) {
                ensureMemory(10000L);
                panelImage = loadImage(6);
            }
            int panelX = screenWidth - 29;
            if (cursorX >= viewX + drawCols / 2) {
                panelX = 0;
            }
            int iconY = 5;
            graphics.setClip(panelX, 0, 29, 25);
            graphics.drawImage(panelImage, panelX, 0, 20);
            graphics.setClip(panelX + 1, 25, 28, 17);
            graphics.drawImage(panelImage, panelX - 28, 11, 20);
            graphics.setClip(panelX + 1, 41, 28, 16);
            graphics.drawImage(panelImage, panelX - 28, 42, 20);
            int barWidth = 16 * movePoints / maxMovePoints;
            graphics.setColor(0, 240, 0);
            graphics.fillRect(panelX + 7, 49, barWidth, 2);
            switch (rank) {
                case 0:
                    return;
                case 2:
                    iconY = -11;
                    break;
                default:
                    break;
            }
            graphics.setClip(panelX + 5, 5, 20, 16);
            graphics.drawImage(panelImage, panelX - 52, iconY, 20);
            graphics.setClip(panelX + 6, 30, 18, 7);
            graphics.drawImage(panelImage, panelX - 5, 5, 20);
        } catch (Exception e) {}
    }

    // one step of a Bresenham-style line walk from the start to the end point
    final void stepLine(int startX, int startY, int endX, int endY) {
        // The first call (lineStep 0) returns the start point itself; each later call moves one
        // cell toward the end, diagonally when the error term allows, and callers reset lineStep
        // to 0 before a new line. Example (0,0) to (4,2): (0,0), (1,0), (2,1), (3,1), (4,2).
        if (lineStep == 0) {
            lineDx = Math.abs(endX - startX);
            lineDy = Math.abs(endY - startY);
            this.lineCurX = startX;
            this.lineCurY = startY;
        }
        int dirX = 0;
        int dirY = 0;
        if (endX == this.lineCurX) {
            dirX = 0;
        }
        if (endX > this.lineCurX) {
            dirX = 1;
        }
        if (endX < this.lineCurX) {
            dirX = -1;
        }
        if (endY == this.lineCurY) {
            dirY = 0;
        }
        if (endY > this.lineCurY) {
            dirY = 1;
        }
        if (endY < this.lineCurY) {
            dirY = -1;
        }
        if (lineStep == 0) {
            if (lineDx >= lineDy) {
                lineError = lineDx;
            } else {
                lineError = lineDy;
            }
        }
        // lineError swings around the minor delta; hitting it exactly takes a diagonal step and
        // resets it to the major delta.
        if (lineStep != 0) {
            if (lineDx >= lineDy) {
                int balance = lineError - lineDy;
                if (balance == 0) {
                    this.lineCurX += dirX;
                    this.lineCurY += dirY;
                    lineError = lineDx;
                }
                if (balance > 0) {
                    this.lineCurX += dirX;
                    lineError -= lineDy;
                    if ((lineError < lineDy) & (this.lineCurY != endY)) {
                        this.lineCurY += dirY;
                        lineError += lineDx;
                    }
                }
                if (balance < 0) {
                    this.lineCurY += dirY;
                    lineError += lineDx;
                    if ((lineError > lineDy) & (this.lineCurX != endX)) {
                        this.lineCurX += dirX;
                        lineError -= lineDy;
                    }
                }
            } else {
                int balance = lineError - lineDx;
                if (balance == 0) {
                    this.lineCurY += dirY;
                    this.lineCurX += dirX;
                    lineError = lineDy;
                }
                if (balance > 0) {
                    this.lineCurY += dirY;
                    lineError -= lineDx;
                    if ((lineError < lineDx) & (this.lineCurX != endX)) {
                        this.lineCurX += dirX;
                        lineError += lineDy;
                    }
                }
                if (balance < 0) {
                    this.lineCurX += dirX;
                    lineError += lineDy;
                    if ((lineError > lineDx) & (this.lineCurY != endY)) {
                        this.lineCurY += dirY;
                        lineError -= lineDx;
                    }
                }
            }
        }
        lineX = this.lineCurX;
        lineY = this.lineCurY;
        lineStep++;
    }

    /**
     * 0 left, 1 right, 2 up, 3 down, 4 up-left, 5 up-right, 6 down-left, 7 down-right; equal
     * points give 0. The value serves as facing and as sprite frame.
     */
    private final byte directionTo(int fromX, int fromY, int toX, int toY) {
        int direction = 0;
        if (fromY == toY && fromX < toX) {
            direction = 1;
        }
        if (fromY == toY && fromX > toX) {
            direction = 0;
        }
        if (fromX == toX && fromY < toY) {
            direction = 3;
        }
        if (fromX == toX && fromY > toY) {
            direction = 2;
        }
        if (fromX > toX && fromY > toY) {
            direction = 4;
        }
        if (fromX < toX && fromY > toY) {
            direction = 5;
        }
        if (fromX > toX && fromY < toY) {
            direction = 6;
        }
        if (fromX < toX && fromY < toY) {
            direction = 7;
        }
        return (byte) direction;
    }

    /**
     * Slides the current unit one tile in 16 one-pixel steps between view-relative cells, drawing
     * on every other step, and returns the direction for the unit's facing.
     */
    private final int animateMove(int fromX, int fromY, int toX, int toY) {
        if (unitRedrawPending) {
            redrawUnit(currentUnit);
            unitRedrawPending = false;
        }
        moving = 1;
        int tilesW = Math.abs(unitWidth);
        int tilesH = Math.abs(unitHeight);
        int extraW = tilesW - 1;
        int extraH = tilesH - 1;
        int pixelW = tilesW * 16;
        int pixelH = tilesH * 16;
        // Shifted back by (size - 1) tiles because the anchor is the footprint's bottom-right
        // cell.
        int shiftX = extraW * 16;
        int shiftY = extraH * 16;
        byte direction = directionTo(fromX, fromY, toX, toY);
        int px = fromX * 16;
        int py = fromY * 16;
        animating = true;
        for (int step = 0; step < 16; step++) {
            if (frameToggle) {
                for (int delay = 30000; delay > 30000; delay--) {}
            }
            if (frameToggle) {
                flushView();
            }
            switch (direction) {
                case 0:
                    px--;
                    drawMovingUnit(px - shiftX, py - shiftY, pixelW, pixelH, direction);
                    break;
                case 1:
                    px++;
                    drawMovingUnit(px - shiftX, py - shiftY, pixelW, pixelH, direction);
                    break;
                case 2:
                    py--;
                    drawMovingUnit(px - shiftX, py - shiftY, pixelW, pixelH, direction);
                    break;
                case 3:
                    py++;
                    drawMovingUnit(px - shiftX, py - shiftY, pixelW, pixelH, direction);
                    break;
                case 4:
                    px--;
                    py--;
                    drawMovingUnit(px - shiftX, py - shiftY, pixelW, pixelH, direction);
                    break;
                case 5:
                    px++;
                    py--;
                    drawMovingUnit(px - shiftX, py - shiftY, pixelW, pixelH, direction);
                    break;
                case 6:
                    px--;
                    py++;
                    drawMovingUnit(px - shiftX, py - shiftY, pixelW, pixelH, direction);
                    break;
                case 7:
                    px++;
                    py++;
                    drawMovingUnit(px - shiftX, py - shiftY, pixelW, pixelH, direction);
                    break;
                default:
                    break;
            }
            if (frameToggle) {
                drawCursor(false);
                repaint();
                serviceRepaints();
                frameToggle = false;
            } else {
                frameToggle = true;
            }
        }
        // The last frame is drawn at the destination with frameToggle set, so it always shows.
        frameToggle = true;
        flushView();
        drawMovingUnit(px - shiftX, py - shiftY, pixelW, pixelH, direction);
        byte result = direction;
        moving = 0;
        return result;
    }

    /**
     * Three passes: random kinds of all 27; then twice as many from a run of 8 kinds starting at
     * 2, 10 or 18 by the roll (or all 27 when the roll is 10 or less); then area / 10 of kinds
     * 0-1. On 32x32 the base is 9, so the first pass places 4-13 obstacles and the last 102. Each
     * placement queues a progress bar frame.
     */
    final void placeObstacles() {
        int area = (mapMaxX + 1) * (mapMaxY + 1);
        int base = area / 110;
        int count = base / 2 + base * nextRandom() / 100;
        int kinds = 27;
        byte roll = nextRandom();
        boolean hasSpecial = roll > 10;
        for (int pass = 0; pass < 3; pass++) {
            int firstKind = 0;
            if (pass == 1) {
                count *= 2;
                if (hasSpecial) {
                    kinds = 8;
                    firstKind = 2 + 8 * (roll / 34);
                }
            }
            if (pass == 2) {
                kinds = 2;
                count = area / 10;
            }
            for (int k = 0; k < count; k++) {
                byte kindRoll = nextRandom();
                byte xRoll = nextRandom();
                byte yRoll = nextRandom();
                placeObstacle(firstKind + kinds * kindRoll / 100, mapMaxX * xRoll / 100, mapMaxY * yRoll / 100);
                queueClip(0, 0, screenWidth, screenHeight);
                queueColor(31, 227, 49);
                queueRect(8, screenHeight - 44, screenWidth - 20, 8);
                queueFillRect(10, screenHeight - 42, (pass * count + k) * (screenWidth - 22) / (count * 3), 5);
                repaint();
                serviceRepaints();
            }
        }
    }

    /**
     * Moves the current unit toward (toX, toY), or with previewPath only marks the way: it tries
     * the straight stepLine route first, falls back to MapView when that route is blocked, too
     * long or leaves the map, then walks it, paying move points per cell and stopping where it can
     * fire, where the way is blocked, or where points run out.
     */
    private final void findPath(int fromX, int fromY, int toX, int toY) {
        this.pathEndX = toX;
        this.pathEndY = toY;
        pathLength = 0;
        pathIndex = 0;
        int attempts = 0;
        this.lineX = -1;
        this.lineY = -1;
        lineStep = 0;
        // Already at the end, or already in range of the target: nothing to walk.
        if ((fromX == this.pathEndX) & (fromY == this.pathEndY)) {
            this.lineX = this.pathEndX;
            this.lineY = this.pathEndY;
            pathBlocked = 0;
            return;
        }
        if (inRange()) {
            this.lineX = fromX;
            this.lineY = fromY;
            pathBlocked = 0;
            return;
        }
        // The unit's own cells are cleared so they do not block its route; the callers mark it
        // again afterwards.
        clearFootprint(fromX, fromY);
        goalCell = occupancy[this.pathEndX][this.pathEndY];
        this.lineX = fromX;
        this.lineY = fromY;
        lineStep = 0;
        while (this.lineX != this.pathEndX || this.lineY != this.pathEndY) {
            stepLine(fromX, fromY, this.pathEndX, this.pathEndY);
            pathX[pathLength] = (byte) this.lineX;
            pathY[pathLength] = (byte) this.lineY;
            pathLength++;
            if (pathLength >= maxPathLength) {
                break;
            }
        }
        // Checks the straight line: it stops at the first cell off the map or not free (k steps
        // back to the last good cell) or where firing is possible; the cell after the last good
        // one reaching the goal also counts as success.
        boolean straightOk = true;
        int k;
        for (k = 0; k < pathLength; k++) {
            if (pathX[k] < 0 || pathX[k] > mapMaxX || pathY[k] < 0 || pathY[k] > mapMaxY) {
                straightOk = false;
                break;
            }
            if (!isFree(pathX[k], pathY[k])) {
                k--;
                straightOk = false;
                break;
            }
            if (canAttackFrom(pathX[k], pathY[k])) {
                straightOk = true;
                break;
            }
        }
        if (reachesGoal(pathX[k + 1], pathY[k + 1])) {
            straightOk = true;
        }
        // Routes filling nearly the whole buffer go to the planner too.
        if (pathLength + 3 >= maxPathLength) {
            straightOk = false;
        }
        if (attempts >= 27) {
            straightOk = false;
        }
        if (!straightOk) {
            planPath();
        }
        // Same check on the planner's route; a route still bad leaves only its first step to try,
        // with pathBlocked set.
        boolean pathOk = true;
        int n;
        for (n = 0; n < pathLength; n++) {
            if (pathX[n] < 0 || pathX[n] > mapMaxX || pathY[n] < 0 || pathY[n] > mapMaxY) {
                pathOk = false;
                break;
            }
            if (!isFree(pathX[n], pathY[n])) {
                n--;
                pathOk = false;
                break;
            }
            if (canAttackFrom(pathX[n], pathY[n])) {
                pathOk = true;
                break;
            }
        }
        if (reachesGoal(pathX[n + 1], pathY[n + 1])) {
            pathOk = true;
        }
        if (pathLength + 3 >= maxPathLength) {
            pathOk = false;
        }
        pathBlocked = 0;
        if (!pathOk) {
            pathBlocked = 1;
            pathLength = 1;
        }
        unitRedrawPending = true;
        int step = 0;
        while (step < pathLength) {
            // A blocked cell ends the walk one cell short; if the blocker is the goal itself, the
            // unit stops chasing by taking its own cell as target.
            if (!isFree(pathX[step], pathY[step])) {
                if (reachesGoal(pathX[step], pathY[step]) & !previewPath) {
                    targetX = unitX;
                    targetY = unitY;
                }
                if (!previewPath && step > 0) {
                    unitX = pathX[step - 1];
                    unitY = pathY[step - 1];
                }
                break;
            }
            if (!previewPath) {
                unitX = pathX[step];
                unitY = pathY[step];
            }
            // Preview marks the cell -10 instead of moving there.
            if (previewPath) {
                occupancy[pathX[step]][pathY[step]] = -10;
                pathPreviewed = true;
            }
            if (step > 0) {
                int prevCol = pathX[step - 1] - viewX;
                int prevRow = pathY[step - 1] - viewY;
                int col = pathX[step] - viewX;
                int row = pathY[step] - viewY;
                if (!previewPath) {
                    // animate only steps that touch the visible area
                    if (!((prevCol >= 0) & (prevCol < drawCols) & (prevRow >= 0) & (prevRow < drawRows))
                            && !((col >= 0) & (col < drawCols) & (row >= 0) & (row < drawRows))) {
                        unitDirection = directionTo(prevCol, prevRow, col, row);
                    } else {
                        unitDirection = animateMove(prevCol, prevRow, col, row);
                    }
                }
            }
            if (!previewPath) {
                // Cost 5 per cell, 3 on terrain 1-18, plus half that again on a diagonal step.
                // Example: a diagonal step onto type 5 costs 3 + 1 = 4, onto plain ground 5 + 2 =
                // 7. On the straight line, entry 0 is the start cell and is charged too.
                int cost = 5;
                byte ground = terrain[pathX[step]][pathY[step]];
                if ((ground > 0) & (ground < 19)) {
                    cost = 1 + cost / 2;
                }
                movePoints -= cost;
                if (step > 0 && (pathX[step - 1] != pathX[step]) & (pathY[step - 1] != pathY[step])) {
                    movePoints -= cost / 2;
                }
            }
            // Out of points before a firing spot: enemy units stop here, while a player unit under
            // forceMove switches to preview so the rest of its route is marked.
            if (!canAttackFrom(pathX[step], pathY[step])) {
                if (!previewPath && movePoints <= 0) {
                    if (!((unitSide == 1) & forceMove)) {
                        return;
                    }
                    previewPath = true;
                    int col = pathX[step] - viewX;
                    int row = pathY[step] - viewY;
                    if ((col >= 0) & (col < drawCols) & (row >= 0) & (row < drawRows)) {}
                }
                step++;
                continue;
            }
            // At a firing spot a unit with a direct order (below 96) stops by making this cell its
            // target.
            if ((attackTarget < 96) & !previewPath) {
                targetX = unitX;
                targetY = unitY;
            }
            break;
        }
    }

    /**
     * Returns 0-100 from level, seed and factor: mixes them into a byte, XORs in every k up to
     * |seed + factor|, then takes the byte's absolute value. Values 101-128 are spread to 3-102 by
     * 11 * (v - 100) / 3 and capped at 100; 103 gives 11. The loop grows with the seed, so later
     * draws take longer.
     */
    final byte hashRandom(int seed, int factor) {
        int salt = 1365;
        int hash = (byte) ((level ^ salt) * level + (seed ^ salt) * factor + (factor ^ salt) * seed);
        int range = Math.abs(seed + factor);
        for (int k = 0; k <= range; k++) {
            hash ^= k ^ salt;
        }
        int value = Math.abs((byte) hash);
        if (value > 100) {
            value = 11 * (value - 100) / 3;
        }
        int result = Math.abs(value);
        if (result > 100) {
            result = 100;
        }
        return (byte) result;
    }

    /**
     * Nothing is drawn while paintDisabled; once the level is ready and not over, the draw queue
     * is replayed onto the screen and emptied.
     */
    public final void paint(Graphics graphics) {
        if (paintDisabled) {
            return;
        }
        if (hintVisible || gameOver) {
            // During a hint or result screen a small 11x7 piece of image 1 is drawn in the
            // bottom-left corner.
            graphics.setClip(0, screenHeight - 7, 11, 7);
            drawImage(graphics, 1, -50, screenHeight - 7 - 18, 20);
        }
        if (!notReady && !gameOver) {
            if (drawQueueSize > drawQueuePeak) {
                drawQueuePeak = drawQueueSize;
            }
            drawQueueIndex = 0;
            while (drawQueueSize > drawQueueIndex) {
                cmdType = drawQueue[0][drawQueueIndex];
                cmdX = drawQueue[1][drawQueueIndex];
                cmdY = drawQueue[2][drawQueueIndex];
                cmdAnchor = drawQueue[3][drawQueueIndex];
                argX = cmdX;
                argY = cmdY;
                argW = cmdAnchor;
                argH = drawQueue[4][drawQueueIndex];
                // A clip command also sets clipVisible; while it is false, commands up to the next
                // clip are skipped.
                if (cmdType == 0) {
                    clipVisible = !(clipEndX < 0 || argX > maxX || clipEndY < 0 || argY > maxY);
                    clipX = argX;
                    clipY = argY;
                    clipW = argW;
                    clipH = argH;
                }
                graphics.setClip(clipX, clipY, clipW, clipH);
                if (clipVisible) {
                    try {
                        switch (cmdType) {
                            case -12:
                                graphics.setFont(Font.getFont(argX, argY, argW));
                                break;
                            case -10:
                                graphics.drawString(queuedText, textX, textY, textAnchor);
                                break;
                            case -8:
                                graphics.fillRect(argX, argY, argW, argH);
                                break;
                            case -6:
                                graphics.drawLine(argX, argY, argW, argH);
                                break;
                            case -4:
                                graphics.drawRect(argX, argY, argW, argH);
                                break;
                            case -2:
                                graphics.setColor(argX, argY, argW);
                                break;
                            case 5:
                                graphics.drawImage(savedTiles, cmdX, cmdY, cmdAnchor);
                                break;
                            case 7:
                                drawUnitPanel(graphics, cmdX, cmdAnchor);
                                break;
                            case 10:
                                graphics.drawImage(buffer, cmdX, cmdY, cmdAnchor);
                                break;
                            default:
                                break;
                        }
                        // Image ids then go through drawImage; 5, 7 and 10 match none of its
                        // cases, so only the switch above draws them.
                        if (cmdType > 0) {
                            drawImage(graphics, cmdType, cmdX, cmdY, cmdAnchor);
                        }
                    } catch (Exception e) {}
                }
                drawQueueIndex++;
            }
            drawQueueSize = 0;
            try {
                // The busy icon shows at the top-right during the enemy phase.
                if (aiBusy) {
                    if (busyIcon == null) {
                        ensureMemory(4000L);
                        busyIcon = loadImage(7);
                    }
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(busyIcon, screenWidth - 18, 0, 20);
                }
                if (hintVisible || gameOver) {
                    graphics.setClip(0, screenHeight - 7, 11, 7);
                    graphics.drawImage(effectsImage, -50, screenHeight - 7 - 18, 20);
                }
            } catch (Exception e) {}
            return;
        }
    }

    // approximate distance: diagonal steps weigh 7/5 of straight ones
    final int distance(int dx, int dy) {
        // Equals longer + 2 * shorter / 5, truncated. Example: 10 and 5 give (35 + 25) / 5 = 12.
        int longer = dx;
        int shorter = dy;
        if (dy > dx) {
            longer = dy;
            shorter = dx;
        }
        return (shorter * 7 + (longer - shorter) * 5) / 5;
    }

    /**
     * Places a base at block (blockX, blockY) in the given slot using the current base fields. The
     * flag is nudged toward the map centre by the base size and, if it would stay on the block
     * centre, goes to the anchor + 1 on both axes. Example: centre 5, width -3: anchor 6,
     * footprint 4-6, flag at 8.
     */
    final void createBase(int blockX, int blockY, int slot) {
        int centerX = blockX * 10 + 5;
        int centerY = blockY * 10 + 5;
        baseX = offsetBy(centerX, newBaseWidth);
        baseY = offsetBy(centerY, newBaseHeight);
        flagX = nudgeToCenter(centerX, mapMaxX, newBaseWidth);
        flagY = nudgeToCenter(centerY, mapMaxY, newBaseHeight);
        if ((flagX == centerX) & (flagY == centerY)) {
            flagX = baseX + 1;
            flagY = baseY + 1;
        }
        storeBase(slot);
    }

    /**
     * Repaints the given map cells into the buffer in layers, then queues the buffer copy.
     */
    final void redrawArea(int left, int top, int width, int height) {
        // fullRedraw makes the final flushArea copy the whole view; the repaint first empties the
        // commands already queued.
        fullRedraw = true;
        repaint();
        serviceRepaints();
        boolean offScreen = true;
        int base = this.baseTile;
        // The first scan numbers the cells in row order and stores, for each unit and base, the
        // number of its last cell in this area. Later layers draw a sprite only at that cell, so a
        // multi-cell sprite is drawn once, over the terrain of all its cells.
        int cellCounter = 0;
        tileFlip = altTerrain;
        int bottom = top + height;
        int right = left + width;
        this.drawTileY = top;
        while (this.drawTileY < bottom) {
            this.drawTileX = left;
            while (this.drawTileX < right) {
                cellCounter++;
                if ((this.drawTileX >= viewX) & (this.drawTileX < viewX + drawCols) & (this.drawTileY >= viewY)
                        & (this.drawTileY < viewY + drawRows)) {
                    offScreen = false;
                }
                byte cell = occupancy[this.drawTileX][this.drawTileY];
                if ((cell > 0) & (cell < 64)) {
                    spriteUnit = cell - 1;
                    if ((spriteUnit >= 0) & (spriteUnit < maxUnits)) {
                        units[18][spriteUnit] = cellCounter;
                    }
                }
                if ((cell >= 64) & (cell < 96)) {
                    baseIndex = cell - 64;
                    if ((baseIndex >= 0) & (baseIndex < maxBases)) {
                        bases[11][baseIndex] = cellCounter;
                    }
                }
                this.drawTileX++;
            }
            this.drawTileY++;
        }
        // Nothing is drawn when no cell of the area is in view.
        if (offScreen) {
            return;
        }
        this.drawTileY = top;
        while (this.drawTileY < bottom) {
            this.drawTileX = left;
            while (this.drawTileX < right) {
                if (this.drawTileX >= viewX && this.drawTileX < viewX + drawCols && this.drawTileY >= viewY
                        && this.drawTileY < viewY + drawRows) {
                    // Ground pass: the base tile (default ground when 0) under every cell, then
                    // each cell's own tile. The next pass repeats with the other terrain sheet,
                    // since drawTerrainTile only draws tiles of the current sheet.
                    if (base >= 0) {
                        drawTerrainTile(this.baseTile, this.drawTileX - viewX, this.drawTileY - viewY);
                    }
                    byte ground = terrain[this.drawTileX][this.drawTileY];
                    if ((ground >= 0) & (ground != base)) {
                        drawTerrainTile(ground, this.drawTileX - viewX, this.drawTileY - viewY);
                    }
                }
                this.drawTileX++;
            }
            this.drawTileY++;
        }
        tileFlip = !tileFlip;
        this.drawTileY = top;
        while (this.drawTileY < bottom) {
            this.drawTileX = left;
            while (this.drawTileX < right) {
                if (this.drawTileX >= viewX && this.drawTileX < viewX + drawCols && this.drawTileY >= viewY
                        && this.drawTileY < viewY + drawRows) {
                    byte ground = terrain[this.drawTileX][this.drawTileY];
                    if ((ground >= 0) & (ground != base)) {
                        drawTerrainTile(ground, this.drawTileX - viewX, this.drawTileY - viewY);
                    }
                }
                this.drawTileX++;
            }
            this.drawTileY++;
        }
        int baseCounter = 0;
        this.drawTileY = top;
        while (this.drawTileY < bottom) {
            this.drawTileX = left;
            while (this.drawTileX < right) {
                baseCounter++;
                if (this.drawTileX >= viewX && this.drawTileX < viewX + drawCols && this.drawTileY >= viewY
                        && this.drawTileY < viewY + drawRows) {
                    bufferGraphics.setClip((this.drawTileX - viewX) * 16, (this.drawTileY - viewY) * 16, 16, 16);
                    byte cell = occupancy[this.drawTileX][this.drawTileY];
                    // Wrecks (-17 large, -16 medium, -15 small) and route marks are cut from image
                    // 1 and centred in their cell.
                    if ((cell >= -17) & (cell <= -15)) {
                        int px = (this.drawTileX - viewX) * 16;
                        int py = (this.drawTileY - viewY) * 16;
                        int wreckW = 3;
                        int wreckH = 3;
                        int srcX = 80;
                        int srcY = 5;
                        switch (cell) {
                            case -17:
                                wreckW = 16;
                                wreckH = 16;
                                srcX = 64;
                                srcY = 0;
                                break;
                            case -16:
                                wreckW = 5;
                                wreckH = 5;
                                srcX = 80;
                                srcY = 0;
                                break;
                            default:
                                break;
                        }
                        int wreckX = px + (16 - wreckW) / 2;
                        int wreckY = py + (16 - wreckH) / 2;
                        bufferGraphics.setClip(wreckX, wreckY, wreckW, wreckH);
                        drawToBuffer(1, wreckX - srcX, wreckY - srcY, 20);
                    }
                    if (cell == -10 || cell == -11) {
                        int markerX = (this.drawTileX - viewX) * 16 + 6;
                        int markerY = (this.drawTileY - viewY) * 16 + 6;
                        bufferGraphics.setClip(markerX, markerY, 3, 3);
                        drawToBuffer(1, markerX - 72, markerY - 16, 20);
                    }
                    // A base is drawn whole from its scan cell; a flag cell (96 and up) draws the
                    // flag and saves the tile under it for later restores.
                    if ((cell >= 64) & (cell < 96)) {
                        baseIndex = cell - 64;
                        if ((baseIndex >= 0) & (baseIndex < maxBases) && bases[11][baseIndex] == baseCounter) {
                            drawBaseType = bases[0][baseIndex];
                            drawBaseX = bases[1][baseIndex];
                            drawBaseY = bases[2][baseIndex];
                            drawBaseW = bases[3][baseIndex];
                            drawBaseH = bases[4][baseIndex];
                            drawBaseSide = bases[5][baseIndex];
                            spriteX = (drawBaseX - viewX + drawBaseW + 1) * 16;
                            spriteY = (drawBaseY - viewY + drawBaseH + 1) * 16;
                            spriteW = Math.abs(drawBaseW) * 16;
                            spriteH = Math.abs(drawBaseH) * 16;
                            spriteType = drawBaseType;
                            drawBase();
                        }
                    }
                    if (cell >= 96) {
                        baseIndex = cell - 96;
                        if ((baseIndex >= 0) & (baseIndex < maxBases)) {
                            flagDrawX = bases[9][baseIndex];
                            flagDrawY = bases[10][baseIndex];
                            drawBaseSide = bases[5][baseIndex];
                            spriteX = flagDrawX - viewX;
                            spriteY = flagDrawY - viewY;
                            drawFlag(drawBaseSide, 1, spriteX, spriteY, false);
                        }
                    }
                }
                this.drawTileX++;
            }
            this.drawTileY++;
        }
        // Units are drawn last, over everything else.
        int unitCounter = 0;
        this.drawTileY = top;
        while (this.drawTileY < bottom) {
            this.drawTileX = left;
            while (this.drawTileX < right) {
                unitCounter++;
                if (this.drawTileX >= viewX && this.drawTileX < viewX + drawCols && this.drawTileY >= viewY
                        && this.drawTileY < viewY + drawRows) {
                    byte cell = occupancy[this.drawTileX][this.drawTileY];
                    if ((cell > 0) & (cell < 64)) {
                        spriteUnit = cell - 1;
                        if ((spriteUnit >= 0) & (spriteUnit < maxUnits) && units[18][spriteUnit] == unitCounter) {
                            drawUnit(spriteUnit, true, false);
                        }
                    }
                }
                this.drawTileX++;
            }
            this.drawTileY++;
        }
        flushArea(left, top, width, height);
    }

    /**
     * Full view redraw; it also empties the saved flag tile slots.
     */
    final void redrawView() {
        savedTileCount = 0;
        redrawArea(viewX, viewY, drawCols, drawRows);
    }

    final void flushView() {
        flushArea(viewX, viewY, drawCols, drawRows);
    }

    /**
     * Queues a copy of the buffer for the given cells, widened to the whole view while fullRedraw
     * or aiBusy is set, then the cursor on top.
     */
    final void flushArea(int left, int top, int width, int height) {
        if (fullRedraw || aiBusy) {
            left = viewX;
            top = viewY;
            width = drawCols;
            height = drawRows;
        }
        fullRedraw = false;
        queueClip((left - viewX) * 16, (top - viewY) * 16, width * 16, height * 16);
        queueImage(10, 0, 0, 20);
        drawCursor(true);
    }

    /**
     * A side with no bases and no units has lost; neutral bases (side 0) count for neither. A win
     * raises level and maxLevel, and passing levelCount gives the final result with the save state
     * cleared.
     */
    private final void checkVictory() {
        byte playerBases = 0;
        byte enemyBases = 0;
        byte playerUnits = 0;
        byte enemyUnits = 0;
        for (int base = 0; base < maxBases; base++) {
            if (bases[0][base] > 0) {
                if (bases[5][base] == 1) {
                    playerBases++;
                }
                if (bases[5][base] == 2) {
                    enemyBases++;
                }
            }
        }
        for (int unit = 0; unit < maxUnits; unit++) {
            if (units[0][unit] > 0) {
                if (units[8][unit] == 1) {
                    playerUnits++;
                }
                if (units[8][unit] == 2) {
                    enemyUnits++;
                }
            }
        }
        if ((playerBases == 0) & (playerUnits == 0)) {
            GameCanvas.showPressFire = false;
            if (autoAdvance) {
                maxLevel++;
                level++;
                GameCanvas.showPressFire = true;
            }
            playSound(6);
            showResult("YOU LOST");
        }
        if ((enemyBases == 0) & (enemyUnits == 0)) {
            GameCanvas.showPressFire = true;
            playSound(5);
            level++;
            if (level > maxLevel) {
                maxLevel = level;
            }
            if (maxLevel > levelCount) {
                GameCanvas.showPressFire = false;
                maxLevel = levelCount;
                level = maxLevel;
                SaveStore.saveState = 0;
                showResult("FULL WIN!");
            } else {
                showResult("YOU WIN");
            }
        }
    }

    /**
     * Health bar for a live player unit: health as a percent of its spec's full health, capped at
     * 100.
     */
    private final void drawUnitHealth(int unit) {
        if ((unit >= 0) & (unit < maxUnits)) {}
        if ((units[0][unit] > 0) & (units[8][unit] == 1)) {
            int spec;
            for (spec = 0; spec < specCount && units[0][unit] != unitSpecs[0][spec]; spec++) {}
            if (units[0][unit] == unitSpecs[0][spec]) {
                int percent = units[12][unit] * 100 / unitSpecs[4][spec];
                if (percent > 100) {
                    percent = 100;
                }
                drawHealthBar(percent, (units[1][unit] - viewX) * 16, (units[2][unit] - viewY) * 16 - 2,
                        units[6][unit] * 16, units[7][unit] * 16);
            }
            return;
        }
    }

    /**
     * Without restore it copies the 16x16 buffer tile under the flag into the next savedTiles slot
     * and draws the flag frame into the buffer. With restore it queues the saved tile and a flag
     * frame for the screen, up to maxSavedTiles. Flag frames are 12 pixels apart: x by 2 - side, y
     * by frame.
     */
    final void drawFlag(int side, int frame, int tileX, int tileY, boolean restore) {
        int slotX = savedTileCount * 16;
        int restoreX = restoredTileCount * 16;
        int px = tileX * 16;
        int py = tileY * 16;
        int flagW = 12;
        int flagH = 12;
        int srcX = (2 - side) * flagW;
        int srcY = frame * flagH;
        int flagLeft = px + (16 - flagW) / 2;
        int flagTop = py + (16 - flagH) / 2;
        if (restore) {
            queueClip(flagLeft, flagTop, flagW, flagH);
            if ((savedTiles != null) & (restoredTileCount < maxSavedTiles)) {
                queueImage(5, px - restoreX, py, 20);
                queueImage(18, flagLeft - srcX, flagTop - srcY, 20);
            }
            restoredTileCount++;
        } else {
            try {
                if (savedTiles == null) {
                    savedTiles = Image.createImage(48, 16);
                }
                Graphics graphics = savedTiles.getGraphics();
                graphics.setClip(slotX, 0, 16, 16);
                graphics.drawImage(buffer, slotX - px, -py, 20);
            } catch (Exception e) {}
            savedTileCount++;
            bufferGraphics.setClip(flagLeft, flagTop, flagW, flagH);
            drawToBuffer(18, flagLeft - srcX, flagTop - srcY, 20);
        }
    }

    /**
     * Draws the 16 parts of base kind spriteType - 101 into the buffer from spriteX, spriteY.
     * Frame ranges 8-10, 11-13, 14-16 and 19-21 are coloured variants chosen by the base's side
     * (0, 1, 2); flag parts also record their pixel position and frame in bases rows 22-24 and
     * mark their screen cell.
     */
    private final void drawBase() {
        int kind = spriteType - 101;
        for (int part = 0; part < partsPerBase; part++) {
            int index = kind * partsPerBase + part;
            int frame = baseLayout[0][index] - 1;
            boolean isFlag = false;
            if (frame >= 0) {
                if ((frame >= 8) & (frame <= 10)) {
                    frame = 8 + drawBaseSide;
                    isFlag = true;
                }
                if ((frame >= 11) & (frame <= 13)) {
                    frame = 11 + drawBaseSide;
                }
                if ((frame >= 14) & (frame <= 16)) {
                    frame = 14 + drawBaseSide;
                }
                if ((frame >= 19) & (frame <= 21)) {
                    frame = 19 + drawBaseSide;
                    isFlag = true;
                }
                byte partW = partFrames[2][frame];
                byte partH = partFrames[3][frame];
                int x = spriteX + baseLayout[1][index];
                int y = spriteY + baseLayout[2][index];
                if (isFlag) {
                    try {
                        screenMarks[x / 16][y / 16] = (byte) (baseIndex + 64);
                    } catch (Exception e) {}
                    bases[22][baseIndex] = x;
                    bases[23][baseIndex] = y;
                    bases[24][baseIndex] = frame;
                }
                bufferGraphics.setClip(x, y, partW, partH);
                drawToBuffer(17, x - partFrames[0][frame], y - partFrames[1][frame], 20);
                if (isFlag) {
                    int flagSrcY = 33;
                    if (frame >= 19) {
                        flagSrcY = 24;
                    }
                    drawToBuffer(18, x - drawBaseSide * 6, y - flagSrcY, 20);
                }
            }
        }
    }

    public final void drawMenu(Graphics graphics, int selected) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        try {
            if (menuImage == null) {
                ensureMemory(26000L);
                menuImage = Image.createImage("/mc.png");
            }
            graphics.drawImage(menuImage, screenWidth / 2 - 46, screenHeight / 2 - 45, 20);
        } catch (Exception e) {}
        int red = 0;
        int green = 0;
        int blue = 0;
        // The text block sits at (screen centre - 35, centre - 47) plus a 12-pixel inset.
        int left = screenWidth / 2 - 35;
        int top = screenHeight / 2 - 47;
        int startX = 12;
        int x = startX;
        int rowY = 12;
        int y = rowY;
        boolean noHighlight = true;
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // dark outline drawn at nine offsets around the text
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                drawMenuItems(graphics, x, y, SaveStore.hintsOn, selected, (short) red, (short) green, (short) blue,
                        left, top, noHighlight);
                x++;
                y = rowY;
            }
            x = startX;
            rowY++;
            y = rowY;
        }
        // The coloured pass sits at the middle of the outline offsets, one pixel in from both
        // edges, with the selection highlighted.
        drawMenuItems(graphics, x + 1, y - 2, SaveStore.hintsOn, selected, (short) 0, (short) 255, (short) 0, left,
                top, false);
    }

    /**
     * Draws one tile type at screen cell (col, row) into the buffer, 0 meaning the level's default
     * ground. A source y of 48 and up belongs to sheet 12 (minus 48) and lower to sheet 11, and
     * the tile is drawn only when its sheet matches tileFlip.
     */
    final void drawTerrainTile(int tile, int col, int row) {
        int px = col * 16;
        int py = row * 16;
        int defaultTile = 6;
        if (altTerrain) {
            defaultTile = 45;
        }
        bufferGraphics.setClip(px, py, 16, 16);
        if (tile == 0) {
            tile = defaultTile;
        }
        byte image = 11;
        byte srcX = terrainFrames[0][tile - 1];
        int srcY = terrainFrames[1][tile - 1];
        if (!(!tileFlip & srcY >= 48) && !(tileFlip & srcY < 48)) {
            if (tileFlip) {
                srcY -= 48;
                image++;
            }
            try {
                drawToBuffer(image, px - srcX, py - srcY, 20);
            } catch (Exception e) {}
            return;
        }
    }

    /**
     * Looks up the type's spec for its size and draws its icon into the buffer or the queue; a
     * type with no spec draws nothing.
     */
    private final void drawUnitIcon(int type, int x, int y, int side, int frame, boolean queued) {
        int spec;
        for (spec = 0; spec < specCount && unitSpecs[0][spec] != type; spec++) {}
        if (unitSpecs[0][spec] != type) {
            return;
        }
        int sizeW = Math.abs(unitSpecs[1][spec]);
        int sizeH = Math.abs(unitSpecs[2][spec]);
        int pixelW = sizeW * 16;
        int pixelH = sizeH * 16;
        this.spriteX = x;
        this.spriteY = y;
        spriteW = pixelW;
        spriteH = pixelH;
        this.spriteType = type;
        spriteKind = type;
        this.spriteFrame = frame;
        spriteSizeX = unitSpecs[1][spec];
        spriteSizeY = unitSpecs[2][spec];
        this.spriteSide = side;
        drawSprite(queued);
    }

    /**
     * Single-tile units (-1 by -1) come from image 33, column by frame and row by side and type;
     * others come from image 64 with body and turret frames from tankFrames, the turret drawn only
     * for sides above 0 and shifted 8 pixels per side. spriteType - spriteGroup + 32 works out to
     * 33 in the first branch and 64 in the second, whatever the type.
     */
    private final void drawSprite(boolean queued) {
        if ((spriteSizeX == -1) & (spriteSizeY == -1)) {
            if (queued) {
                queueClip(spriteX, spriteY, spriteW, spriteH);
            } else {
                bufferGraphics.setClip(spriteX, spriteY, spriteW, spriteH);
            }
            spriteDrawn = 1;
            spriteGroup = spriteType - 1;
            spriteOffset = spriteGroup * 32;
            if (queued) {
                queueImage(spriteType - spriteGroup + 32, spriteX - spriteFrame * spriteW,
                        spriteY - (2 - spriteSide) * spriteH - spriteOffset, 20);
            } else {
                drawToBuffer(spriteType - spriteGroup + 32, spriteX - spriteFrame * spriteW,
                        spriteY - (2 - spriteSide) * spriteH - spriteOffset, 20);
            }
        } else {
            tankIndex = spriteType - 32 + spriteFrame;
            tankW = tankFrames[2][tankIndex];
            tankH = tankFrames[3][tankIndex];
            tankX = (spriteW - tankW) / 2 + spriteX;
            tankY = (spriteH - tankH) / 2 + spriteY;
            if (queued) {
                queueClip(tankX, tankY, tankW, tankH);
            } else {
                bufferGraphics.setClip(tankX, tankY, tankW, tankH);
            }
            spriteDrawn = 1;
            spriteGroup = spriteType - 32;
            spriteOffset = spriteGroup * 27;
            if (queued) {
                queueImage(spriteType - spriteGroup + 32, tankX - tankFrames[0][tankIndex], tankY - spriteOffset, 20);
            } else {
                drawToBuffer(spriteType - spriteGroup + 32, tankX - tankFrames[0][tankIndex], tankY - spriteOffset, 20);
            }
            if (spriteSide > 0) {
                turretW = tankFrames[6][tankIndex];
                turretH = tankFrames[7][tankIndex];
                turretX = tankX + tankFrames[8][tankIndex];
                turretY = tankY + tankFrames[9][tankIndex];
                if (queued) {
                    queueClip(turretX, turretY, turretW, turretH);
                    queueImage(spriteType + 32, turretX - tankFrames[4][tankIndex] - (spriteSide - 1) * 8,
                            turretY - tankFrames[5][tankIndex], 20);
                } else {
                    bufferGraphics.setClip(turretX, turretY, turretW, turretH);
                    drawToBuffer(spriteType + 32, turretX - tankFrames[4][tankIndex] - (spriteSide - 1) * 8,
                            turretY - tankFrames[5][tankIndex], 20);
                }
            }
        }
    }

    /**
     * Queues the current unit at pixel (x, y), but only on frames where frameToggle is set.
     */
    private final void drawMovingUnit(int x, int y, int width, int height, int frame) {
        if (frameToggle) {
            this.spriteX = x;
            this.spriteY = y;
            spriteW = width;
            spriteH = height;
            spriteType = unitType;
            spriteKind = unitType;
            this.spriteFrame = frame;
            spriteSizeX = unitWidth;
            spriteSizeY = unitHeight;
            spriteUnit = currentUnit;
            spriteSide = unitSide;
            drawSprite(true);
        }
    }

    /**
     * Big-endian unsigned 16-bit value: bytes 1 and -1 give 256 + 255 = 511.
     */
    final int toWord(byte high, byte low) {
        return 256 * unsigned(high) + unsigned(low);
    }

    /**
     * Sets the sprite fields from a unit slot; with negative sizes, (tile - view + size + 1) * 16
     * is the footprint's top-left pixel. Example: a 2-wide unit anchored at view column 5 gives (5
     * - 2 + 1) * 16 = 64.
     */
    private final void drawUnit(int unit, boolean toBuffer, boolean queued) {
        this.spriteUnit = unit;
        spriteKind = units[0][this.spriteUnit];
        spriteTileX = units[1][this.spriteUnit];
        spriteTileY = units[2][this.spriteUnit];
        spriteSizeX = units[6][this.spriteUnit];
        spriteSizeY = units[7][this.spriteUnit];
        spriteSide = units[8][this.spriteUnit];
        spriteFrame = units[9][this.spriteUnit];
        spriteX = (spriteTileX - viewX + spriteSizeX + 1) * 16;
        spriteY = (spriteTileY - viewY + spriteSizeY + 1) * 16;
        spriteW = Math.abs(spriteSizeX) * 16;
        spriteH = Math.abs(spriteSizeY) * 16;
        spriteType = spriteKind;
        if (toBuffer) {
            drawSprite(false);
        }
        if (queued) {
            drawSprite(true);
        }
    }

    /**
     * Background thread: waits for createLevel, shows the loading page, places obstacles with a
     * progress bar, queues the first key, starts the overlay, then loops on auto-repeat until
     * exitToMenu clears running.
     */
    public final void run() {
        // Spins without sleeping until waitForStart is cleared.
        while (waitForStart) {}
        drawLoadingScreen();
        queueClip(0, 0, screenWidth, screenHeight);
        queueImage(10, 0, 0, 20);
        placeObstacles();
        obstacles = null;
        introRunning = false;
        if (introDone == 0) {
            introDone = 1;
            // on the host's event thread too, never beside a key press
            Display.getDisplay(MainMIDlet.midlet).callSerially(new Runnable() {
                public final void run() {
                    keyCode = 127;
                    handleKey();
                }
            });
        }
        startOverlay();
        // key auto-repeat loop
        while (running) {
            // Sleeps keyDelay ticks of 60 ms: up to 720 ms before a held key first repeats, 120 ms
            // between repeats.
            while (keyDelay > 0) {
                try {
                    Thread.sleep(60L);
                } catch (Exception e) {}
                keyDelay--;
            }
            if ((keyCode < 126) & !keyBusy) {
                keyDelay = fastDelay;
                // the repeat runs on the host's event thread, so that it never runs beside a key press
                Display.getDisplay(MainMIDlet.midlet).callSerially(new Runnable() {
                    public final void run() {
                        if (keyCode < 126) {
                            repeatKey(keyCode);
                        }
                    }
                });
            } else {
                keyDelay = repeatDelay;
            }
        }
    }

    /**
     * Writes the save image in the layout loadSavedGame reads and hands it to SaveStore. Values
     * are stored as single signed bytes, so anything outside -128..127 wraps.
     */
    final void saveGame() {
        freeImages();
        saveData[8] = 1;
        saveData[9] = (byte) level;
        int pos = 10;
        for (int base = 0; base < maxBases; base++) {
            saveData[pos] = (byte) bases[0][base];
            pos++;
            saveData[pos] = (byte) bases[5][base];
            pos++;
            saveData[pos] = (byte) bases[8][base];
            pos++;
        }
        // Same row skipping as loadSavedGame: rows 0-5, 8-10, 12 and 17, eleven bytes per unit.
        for (int unit = 0; unit < maxUnits; unit++) {
            for (int row = 0; row < 18; row++) {
                if (row == 6) {
                    row = 8;
                }
                if (row == 11) {
                    row = 12;
                }
                if (row == 13) {
                    row = 17;
                }
                saveData[pos] = (byte) units[row][unit];
                pos++;
            }
        }
        for (int group = 0; group < 3; group++) {
            for (int side = 0; side < 3; side++) {
                saveData[pos] = (byte) kills[side][group];
                pos++;
            }
        }
        saveData[pos] = (byte) turn;
        pos++;
        SaveStore.savedLevel = level;
        SaveStore.saveState = 1;
        resources = new SaveStore(this);
        resources.importFromGame();
    }

    /**
     * Copies the options and levels into SaveStore's fields and stores them.
     */
    private final void saveSettings() {
        ensureMemory(20000L);
        this.resources = new SaveStore();
        SaveStore.maxLevel = maxLevel;
        SaveStore.soundOn = soundOn;
        SaveStore.vibroOn = vibroOn;
        SaveStore.lightOn = lightOn;
        SaveStore.level = level;
        this.resources.saveSettings();
        this.resources = null;
        System.gc();
    }

    /**
     * Clip command (0); paint keeps it for all following commands until the next clip.
     */
    final void queueClip(int x, int y, int width, int height) {
        queuedA = (short) x;
        queuedB = (short) y;
        queuedC = (short) width;
        queuedD = (short) height;
        drawQueue[0][drawQueueSize] = 0;
        drawQueue[1][drawQueueSize] = queuedA;
        drawQueue[2][drawQueueSize] = queuedB;
        drawQueue[3][drawQueueSize] = queuedC;
        drawQueue[4][drawQueueSize] = queuedD;
        drawQueueSize++;
        if (drawQueueSize >= drawQueueCapacity) {
            growDrawQueue();
        }
    }

    /**
     * Colour command (-2): red, green and blue in rows 1-3.
     */
    final void queueColor(int red, int green, int blue) {
        queuedA = (short) red;
        queuedB = (short) green;
        queuedC = (short) blue;
        drawQueue[0][drawQueueSize] = -2;
        drawQueue[1][drawQueueSize] = queuedA;
        drawQueue[2][drawQueueSize] = queuedB;
        drawQueue[3][drawQueueSize] = queuedC;
        drawQueueSize++;
        if (drawQueueSize >= drawQueueCapacity) {
            growDrawQueue();
        }
    }

    /**
     * Tries up to 17 spots, first (x, y) and then random ones, for a place where the whole
     * obstacle rectangle has no terrain and no occupant, then copies the kind's tile types row by
     * row from row 2 of its column. Tiles go through setTerrain, so blocking types also block
     * movement; an exception ends the attempt.
     */
    final void placeObstacle(int kind, int x, int y) {
        try {
            byte width = obstacles[0][kind];
            byte height = obstacles[1][kind];
            int pos = 2;
            byte attempts = 17;
            while (attempts > 0) {
                if (isAreaFree(x, y, width, height)) {
                    for (int cellY = y; cellY < y + height; cellY++) {
                        for (int cellX = x; cellX < x + width; cellX++) {
                            setTerrain(cellX, cellY, obstacles[pos][kind]);
                            pos++;
                        }
                    }
                    attempts = 0;
                    continue;
                }
                x = mapMaxX * nextRandom() / 100;
                y = mapMaxY * nextRandom() / 100;
                attempts--;
            }
            return;
        } catch (Exception e) {}
    }

    /**
     * Same wrapper pattern as drawMap, here around AnimationThread.animateBar.
     */
    private final void drawStatusBar(boolean flag) {
        int memory = this.overlayMemory;
        if (firstOverlay) {
            memory = overlayMemoryFirst;
            firstOverlay = false;
        }
        ensureMemory(memory);
        overlay = new AnimationThread(this, true);
        overlay.animateBar(flag);
        overlay = null;
        System.gc();
    }

    /**
     * Rough strength: the lower of health and morale plus shots per turn times expected damage,
     * over 5, plus max move points per footprint tile over 8. Example: 20 move points, 1x1, health
     * 40, morale 30, cost 5, power 10, hit 60: 20 / 1 / 8 = 2 plus (30 + 4 * 6) / 5 = 10, so 12.
     */
    final int unitStrength(int unit) {
        int strength = 0;
        if ((unit >= 0) & (unit < maxUnits) && units[0][unit] > 0) {
            int hp = units[12][unit];
            if (hp > units[17][unit]) {
                hp = units[17][unit];
            }
            int shots = units[11][unit] / units[13][unit];
            int power = units[15][unit] * units[16][unit] / 100;
            strength = units[11][unit] / (Math.abs(units[6][unit]) * Math.abs(units[7][unit])) / 8
                    + (hp + shots * power) / 5;
        }
        return strength;
    }

    /**
     * Stops any current tune and plays the MIDI bytes through a new Player; failures are silent.
     */
    public static void playMidi(byte[] data) {
        stopMusic();
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
            player.realize();
            player.prefetch();
            player.start();
        } catch (Exception e) {}
    }

    /**
     * Loads the 2181-byte sound bank once, then plays the slice given by the index entry at byte
     * 40 + 4 * index.
     */
    final void playSound(int index) {
        if (!soundOn) {
            return;
        }
        if (sounds == null) {
            int size = 2181;
            sounds = new byte[size];
            loadFile("snd");
            for (int i = 0; i < size; i++) {
                sounds[i] = fileBuffer[i];
            }
        }
        loadImageIndex();
        int pos = 40 + index * 4;
        byte offsetHigh = imageIndex[pos];
        pos++;
        byte offsetLow = imageIndex[pos];
        pos++;
        int offset = toWord(offsetHigh, offsetLow);
        byte lengthHigh = imageIndex[pos];
        pos++;
        int length = toWord(lengthHigh, imageIndex[pos]);
        playMidi(slice(sounds, offset, length));
    }

    /**
     * Shows the hint for the cell under the cursor when hints are on, the game has begun and
     * hintIndex finds one: it loads the hint text, draws the status bar and lets AnimationThread
     * show that section. Once hints are ready, empty or negative cells give no hint.
     */
    final void showHint() {
        if (!SaveStore.hintsOn) {
            return;
        }
        int mode = 0;
        mode++;
        if (started == 0) {
            return;
        }
        if (occupancy[cursorX][cursorY] <= 0 & hintsReady) {
            return;
        }
        int hint = -1;
        if (mode == 1) {
            hint = hintIndex();
        }
        if (hint >= 0) {
            String text = "";
            if (mode == 1) {
                ensureMemory(27000L);
                System.gc();
                resources = new SaveStore();
                text = resources.readTextResource("q_hlp");
                resources = null;
                System.gc();
            }
            drawStatusBar(true);
            if (mode == 1) {
                int memory = this.overlayMemory;
                if (firstOverlay) {
                    memory = overlayMemoryFirst;
                    firstOverlay = false;
                }
                ensureMemory(memory + 10000);
                overlay = new AnimationThread(this, true);
                overlay.showSection(text, hint);
                overlay = null;
                System.gc();
            }
        }
    }

    /**
     * 96 until hints are ready; then 0 for a flag cell on level 1 (first time only unless
     * replaying), spec + 1 for a unit's type and spec + 64 for a base's product, each only once
     * unless replaying; -1 when none applies.
     */
    public final int hintIndex() {
        if (!hintsReady) {
            return 96;
        }
        int hint = -1;
        byte cell = occupancy[cursorX][cursorY];
        int unit = cell - 1;
        int base = cell - 64;
        if (!(firstHintShown && !hintReplay) & (level == 1) && (cell >= 96) & (cell - 96 < maxBases)) {
            hint = 0;
            firstHintShown = true;
        }
        if ((unit >= 0) & (unit < maxUnits) && units[0][unit] > 0) {
            int spec = specIndex(units[0][unit]);
            if (spec >= 0 && (!hintSeen[0][spec] || hintReplay)) {
                hint = spec + 1;
                hintSeen[0][spec] = true;
            }
        }
        if ((base >= 0) & (base < maxBases) && bases[0][base] > 0) {
            int spec = specIndex(bases[6][base]);
            if (spec >= 0 && (!hintSeen[1][spec] || hintReplay)) {
                hint = spec + 64;
                hintSeen[1][spec] = true;
            }
        }
        return hint;
    }

    /**
     * Last spec column whose type matches, or -1.
     */
    private final int specIndex(int type) {
        int index = -1;
        for (int spec = 0; spec < specCount; spec++) {
            if (unitSpecs[0][spec] == type) {
                index = spec;
            }
        }
        return index;
    }

    /**
     * Copies 4348 bytes of the "mu" resource and plays them.
     */
    public final void playMusic() {
        if (!soundOn) {
            return;
        }
        loadFile("mu");
        int size = 4348;
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = fileBuffer[i];
        }
        playMidi(data);
    }

    /**
     * Does nothing when no tune is loaded; errors while stopping are ignored.
     */
    public static final void stopMusic() {
        try {
            if (player != null) {
                player.stop();
                player.close();
                player = null;
            }
        } catch (Exception e) {}
    }

    /**
     * Starts a fresh AnimationThread only when no other screen (hint, result, map, menu, loading)
     * is showing; its static counters are set around the construction.
     */
    private final void startOverlay() {
        if (!notReady && !hintVisible && !gameOver && !mapMode && !menuOpen && !paintDisabled && !introRunning) {
            int memory = this.overlayMemory;
            if (firstOverlay) {
                memory = overlayMemoryFirst;
                firstOverlay = false;
            }
            ensureMemory(memory);
            AnimationThread.animStep = 7;
            this.overlay = new AnimationThread(this);
            AnimationThread.maxSteps = 100;
            return;
        }
    }

    /**
     * Runs initLevel once; needsInit is cleared first.
     */
    private final void ensureInit() {
        if (needsInit) {
            needsInit = false;
            initLevel();
        }
    }

    /**
     * Removes route marks (-10, -11) from the whole map.
     */
    private final void clearPreview() {
        pathPreviewed = false;
        for (int y = 0; y <= mapMaxY; y++) {
            for (int x = 0; x <= mapMaxX; x++) {
                if (occupancy[x][y] == -10 || occupancy[x][y] == -11) {
                    occupancy[x][y] = 0;
                }
            }
        }
    }

    /**
     * Loads the unit standing on (x, y) and returns its slot, or -1 when the cell holds no unit
     * code; other codes fall outside 0..maxUnits - 1 after subtracting 1.
     */
    private final int selectUnitAt(int x, int y) {
        int selected = -1;
        int unit = occupancy[x][y] - 1;
        if ((unit >= 0) & (unit < maxUnits)) {
            selected = unit;
            loadUnit(unit);
        }
        return selected;
    }

    /**
     * Rewrites every live unit into occupancy; loadUnit makes each one current in turn, so the
     * cached fields end on the last live unit.
     */
    private final void markUnits() {
        for (int unit = 0; unit < maxUnits; unit++) {
            if (units[0][unit] > 0) {
                loadUnit(unit);
                markFootprint(unitX, unitY);
            }
        }
    }

    /**
     * Fills size and stats for unitType from its spec column; maxMovePoints stays -1 when the type
     * has no spec.
     */
    private final void loadSpec() {
        maxMovePoints = -1;
        int spec = 0;
        while (spec < specCount) {
            if (unitType != unitSpecs[0][spec]) {
                spec++;
                continue;
            }
            unitWidth = unitSpecs[1][spec];
            unitHeight = unitSpecs[2][spec];
            maxMovePoints = unitSpecs[3][spec];
            health = unitSpecs[4][spec];
            attackCost = unitSpecs[5][spec];
            attackRange = unitSpecs[6][spec];
            attackPower = unitSpecs[7][spec];
            critChance = unitSpecs[8][spec];
            morale = unitSpecs[9][spec];
            break;
        }
    }

    final void storeUnitAs(int unit) {
        currentUnit = unit;
        storeUnit();
    }

    /**
     * True when the rectangle from (x, y) rightward and downward has no terrain and no occupant;
     * cells outside the arrays throw, are caught, and so do not count against it.
     */
    final boolean isAreaFree(int x, int y, int width, int height) {
        boolean free = true;
        for (int cellY = y; cellY < y + height; cellY++) {
            for (int cellX = x; cellX < x + width; cellX++) {
                try {
                    free = free & terrain[cellX][cellY] <= 0 & occupancy[cellX][cellY] <= 0;
                } catch (Exception e) {}
            }
        }
        return free;
    }

    /**
     * Sleeps 110 ms when the vibration option is on.
     */
    final void pause() {
        if (vibroOn) {
            try {
                Thread.sleep(110L);
            } catch (Exception e) {}
        }
    }

    /**
     * Copies length bytes starting at offset; if the source ends early, the rest stays zero.
     */
    final byte[] slice(byte[] data, int offset, int length) {
        byte[] result = new byte[length];
        try {
            for (int i = 0; i < length; i++) {
                result[i] = data[i + offset];
            }
            return result;
        } catch (Exception e) {}
        return result;
    }

    /**
     * Same wrapper pattern as drawMap, here around MapView.updateOwnership.
     */
    private final void runMapUpdate() {
        int memory = this.mapMemory;
        if (firstMapLogic) {
            memory = mapMemoryFirst;
            firstMapLogic = false;
        }
        ensureMemory(memory);
        mapLogic = new MapView(this);
        mapLogic.updateOwnership();
        mapLogic = null;
        System.gc();
    }

    /**
     * Same wrapper pattern as drawMap, here around MapView.claimTile.
     */
    private final void runMapCheck() {
        int memory = this.mapMemory;
        if (firstMapLogic) {
            memory = mapMemoryFirst;
            firstMapLogic = false;
        }
        ensureMemory(memory);
        mapLogic = new MapView(this);
        mapLogic.claimTile();
        mapLogic = null;
        System.gc();
    }

    /**
     * Writes the cached fields into the current slot, the reverse of loadUnit.
     */
    private final void storeUnit() {
        units[0][currentUnit] = unitType;
        units[1][currentUnit] = unitX;
        units[2][currentUnit] = unitY;
        units[3][currentUnit] = targetX;
        units[4][currentUnit] = targetY;
        units[5][currentUnit] = movePoints;
        units[6][currentUnit] = unitWidth;
        units[7][currentUnit] = unitHeight;
        units[8][currentUnit] = unitSide;
        units[9][currentUnit] = unitDirection;
        units[10][currentUnit] = attackTarget;
        units[11][currentUnit] = maxMovePoints;
        units[12][currentUnit] = health;
        units[13][currentUnit] = attackCost;
        units[14][currentUnit] = attackRange;
        units[15][currentUnit] = attackPower;
        units[16][currentUnit] = critChance;
        units[17][currentUnit] = morale;
        units[19][currentUnit] = pathBlocked;
    }
}
