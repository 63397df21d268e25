/*
 * Runs a flower-collecting game from static state on a MIDP Canvas, and as an instance it shows a
 * start-up splash. The constructor unpacks packedData with SHA-1 and RC4 into guardStrings and a
 * splash image. run then repaints at a 64 ms pace until 2048 ms of frames are counted, bumps
 * bootState and hands control to the midlet. Outside callers drive the game: initGame builds the
 * scene, board and chaser, loadLevel lays out the world and calls resetGame, tickGame reads input
 * and runs updateFrame each tick, and renderWorld draws the world and HUD. Flowers live in a grid,
 * and collecting them builds four-step combos that pay score and energy; high scores and menu
 * state go through GameMain settings.
 */
package unnamed;

import com.xendex.BEEzzz.BEEzzz2D;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Only the splash path uses instance fields. Every game method is static and works on the static
 * fields below, so a single game state exists whatever the number of canvas objects.
 */
public final class HandsOnCanvas extends Canvas implements Runnable {
    /**
     * The player's chaser. collectFlower credits score, combos and bonusLevel only when the chaser
     * passed in is this object.
     */
    static TargetChaser chaser;
    /**
     * Camera top-left corner in fixed point with 10 fraction bits. followChaser moves it toward
     * cameraTargetX and cameraTargetY, and renderWorld drops the fraction bits to get viewX and
     * viewY.
     */
    private static int cameraX;
    private static int cameraY;
    /**
     * The camera position followChaser aims for: the followed point minus half a screen, plus a
     * clamped look-ahead.
     */
    private static int cameraTargetX;
    private static int cameraTargetY;
    /**
     * Pixel top-left of the drawn view after renderWorld clamps it to viewBounds.
     * setHorizontalRange and setVerticalRange build every on-screen test from viewX and viewY, so
     * those tests use the view of the last paint.
     */
    private static int viewX;
    private static int viewY;
    /**
     * Pixel limits for the view. renderWorld treats indices 0 and 1 as the lowest x and y, and
     * indices 2 and 3 as the right and bottom edges.
     */
    private static final int[] viewBounds;
    /**
     * World limits in fixed point, inset by loadLevel. initGrid copies index 0 into worldMinX, 2
     * into worldMaxX, 1 into worldMinY and 3 into worldMaxY.
     */
    public static final int[] worldBounds;
    /**
     * Half the screen size in pixels, set by updateViewport. It centres the camera and places
     * messages.
     */
    private static int halfW;
    private static int halfH;
    private static Scene scene;
    private static Board board;
    /**
     * Text id of the sliding message. messageFrames is how long it has left; renderWorld counts it
     * down one per paint and draws the text while the count stays above zero.
     */
    private static int messageId;
    private static int messageFrames;
    /**
     * messageY eases toward messageTargetY by a quarter of the gap per paint. Moving the target
     * above the screen makes the text slide out.
     */
    private static int messageTargetY;
    private static int messageY;
    /**
     * Counts game ticks since resetGame. tickGame adds one each tick it handles input.
     */
    private static int idleFrames;
    /**
     * While true, tickGame returns before reading input, and isGameRunning reports false.
     * beginGame clears it once menuDelay runs out, and resetGame sets it again.
     */
    private static boolean menuActive;
    /**
     * Row of table 54 that loadLevel takes from column 1 of table 55 at previousLevel.
     */
    private static int levelIndex;
    /**
     * previousLevel is the level that loadLevel last built. currentLevel is the menu choice, set
     * through setLevel.
     */
    private static int previousLevel;
    private static int currentLevel;
    /**
     * Column 0 of table 54 for the loaded level, used as the row of table 53.
     */
    public static int levelId;
    /**
     * The score the HUD shows. It counts toward chaser.score in updateDisplayedScore.
     */
    private static int displayedScore;
    /**
     * Values for the seven HUD number rows of table 28. Only index 3, the score, is written here.
     */
    private static final int[] scoreTargets;
    /**
     * The last value turned into digits for each HUD row. resetGame sets each entry to -1 so that
     * every row is rewritten on the next paint.
     */
    private static final int[] lastScores;
    /**
     * Digits of all seven HUD rows, laid out one after another; row i starts after the digit
     * counts of rows 0 to i-1.
     */
    private static final int[] digitBuffer;
    /**
     * OR of the column 2 bits of table 28 for each HUD row whose value changed. markDirty(65535)
     * sets the low 16 bits at once.
     */
    private static int dirtyFlags;
    private static boolean transitionDone;
    private static boolean painted;
    /**
     * menuDelay counts ticks down to beginGame; -1 means no countdown is running. afterDelay
     * counts ticks down to saveScoreIfNeeded once a round ends.
     */
    private static int menuDelay;
    private static int afterDelay;
    /**
     * Energy values are fixed point with 1024 as full. energy is the real value, shownEnergy
     * follows it for the bar and ends the round once it is below zero, and maxEnergy caps energy.
     */
    private static int shownEnergy;
    private static int energy;
    private static int maxEnergy;
    private static int startEnergy;
    /**
     * Keeps the part of the per-tick drain below 1024 so that fractions of a unit carry over to
     * the next tick.
     */
    private static int tickAccum;
    /**
     * 0 to 1024. Each collected flower adds 2, and updateSpeed turns it into extra drain, up to
     * four more units a tick at 1024.
     */
    private static int bonusLevel;
    /**
     * streakCount counts combo matches below level 6 and perfectCount counts those at level 6. The
     * result screen shows both, and zero for both steers saveScoreIfNeeded to menu 8.
     */
    private static int streakCount;
    private static int perfectCount;
    /**
     * Slots filled by recordStats, with zero marking an empty slot.
     */
    public static int[] playTimes;
    /**
     * Two result-screen flyers of five ints each: x, y, x speed and y speed in fixed point, then
     * frames of life left.
     */
    private static int[] flyerState;
    private static String[] scoreNames;
    /**
     * The high-score place won by the last round, or -1. Command 69 stores the entered name at
     * this place.
     */
    private static int newScoreRank;
    /**
     * Frame of the last renderWorld. A gap of more than one frame sets redrawMask to -1.
     */
    private static int lastPaintFrame;
    /**
     * Moved by 50 per tick for each left or right input tickGame handles.
     */
    private static int steerOffset;
    private static int blinkThreshold;
    private static boolean blinkOn;
    /**
     * Sprite 16 width plus one pixel. It is the step between HUD and score-pop digits, and
     * digitHeight is the same for height.
     */
    private static int digitStep;
    private static int digitHeight;
    /**
     * Four combo slots. slotValues holds the flower type in each, slotPos is its vertical offset
     * from 0 to slotHeight - 3, and slotSpeed is the 4-pixel step applied to slotPos in each
     * drawSlots call.
     */
    private static int[] slotValues;
    private static int[] slotPos;
    private static int[] slotSpeed;
    /**
     * Bits 0 to 3 mark slots for redraw; -1 marks everything.
     */
    private static int redrawMask;
    private static int slotWidth;
    private static int slotHeight;
    private static int slotStartX;
    private static int slotY;
    /**
     * 200 particles of four ints: x, y, frame (or -1 for a free entry) and frame step (1 rising,
     * -1 falling).
     */
    private static int[] particles;
    private static int particleFrames;
    /**
     * particleAcc gathers particleSpeed * 20 per frame and spawns one slot-row particle for each
     * 1024 it passes. particleOffset pushes every particle down while a burst ends, and
     * particleState is its step per frame.
     */
    private static int particleAcc;
    private static int particleSpeed;
    private static int particleOffset;
    private static int particleState;
    private static boolean particlesBursting;
    private static boolean particlesDone;
    /**
     * Number floating up after a combo or special catch. popValue 0 hides it, popTimer holds it in
     * place, popY and popVel drive the rise, and popHighlight, popGold and popBonus pick the extra
     * sprites.
     */
    private static int popValue;
    private static int popTimer;
    private static int popY;
    private static int popVel;
    private static int popHighlight;
    private static boolean popGold;
    private static boolean popBonus;
    /**
     * Characters for name entry: underscore at index 0, then letters, then digits, 37 in all.
     * nameIdx holds an index into it for each of the three name characters, and nameBytes holds
     * the characters themselves.
     */
    private static byte[] alphabet;
    private static byte[] nameBytes;
    private static byte[] nameIdx;
    /**
     * Name-entry column, moved by editName and drawn as a blinking box by drawMenuText.
     */
    private static int nameCursor;
    /**
     * Set when initScoreTable finds no default name text. onMenuItem then reruns the table set-up
     * for menus 0, 2 and 3.
     */
    private static boolean scoreDirty;
    private static boolean helpShown;
    /**
     * Milliseconds left on menus 17 and 25. tickTimers takes 50 off per call.
     */
    private static int timeoutTimer;
    private static int bonusTimer;
    /**
     * One seven-int record per flower: type (or -2 for the special flower), grid column, grid row,
     * x and y offset inside the cell in fixed point, state (1 once collected) and animation frame.
     * The first flowerCount records are live.
     */
    private static int[][] flowerRecords;
    /**
     * Record index for each grid cell, or -1 for an empty cell. removeFlower keeps it in step with
     * flowerRecords.
     */
    private static short[][] flowerGrid;
    /**
     * Per-type copy of table 59: column 0 sprite, column 1 weight threshold for pickFlowerType,
     * column 2 score row of table 58, column 3 arrow frame.
     */
    private static int[][] flowerTiles;
    private static int flowerTypes;
    private static int flowerCols;
    /**
     * For each flower type, the record index of the closest uncollected flower, or -1, as found by
     * updateNearest. bestDist holds the matching distance from distSq.
     */
    private static int[] nearestFlower;
    private static long[] bestDist;
    /**
     * Grid cell size in fixed point. It starts at 153600, 150 px, and initGrid widens it so that
     * the world divides into whole cells.
     */
    private static int gridCellW;
    private static int gridCellH;
    private static int worldMinX;
    private static int worldMaxX;
    private static int worldMinY;
    private static int worldMaxY;
    private static int gridW;
    private static int gridH;
    private static int maxFlowers;
    /**
     * Number of live flower records; addFlower appends and removeFlower swaps the last record
     * down.
     */
    private static short flowerCount;
    /**
     * How many flower types, counting down from the highest index, findNearestFlower and
     * pickFlowerType consider. It is 2 until initGrid sets it to the type count.
     */
    private static int maxCandidates;
    /**
     * Set by the static block and loadLevel. initGrid then rebuilds every grid array from
     * worldBounds and clears it, and updateNearest does nothing while it is set.
     */
    private static boolean needsInit;
    private static Vec2 viewXRange;
    private static Vec2 viewYRange;
    /**
     * Flower types collected in the current combo, up to four. comboTable is a copy of the first
     * four columns of table 60.
     */
    private static int[] comboSeq;
    private static int[][] comboTable;
    private static int comboTableRows;
    /**
     * One bit per table 60 row completed since the last resetCombo.
     */
    private static int comboMask;
    private static int comboLength;
    private static int matchedCombo;
    private static boolean comboDone;
    /**
     * 0 to 6. Each full match raises it by one and breakCombo sets it back to 0; it multiplies the
     * combo points and shortens comboWindow.
     */
    private static int comboLevel;
    /**
     * Ticks left before a combo in progress breaks. comboTimerMax is the value it started from,
     * used for slot scaling, and comboWindow is the length the next step restarts it with.
     */
    private static int comboTimer;
    private static int comboTimerMax;
    private static int comboWindow;
    /**
     * Five obstacle tiles of seven ints: sprite, column, row, x and y offset, frame, and animation
     * row of table 63. Tile cells are 204800, 200 px, wide and high, not the flower cell size.
     */
    private static int[][] tiles;
    /**
     * Tile index per 200 px cell, or -1 for an empty cell.
     */
    private static short[][] tileGrid;
    /**
     * Drives the special flower. While it is inactive, blinkTimer counts up to blinkFrame, the
     * delay before it appears; while it is active, blinkTimer ends it once it passes blinkLimit.
     */
    private static int blinkTimer;
    private static int blinkLimit;
    private static int specialFrame;
    private static int blinkFrame;
    private static int specialTile;
    /**
     * Record index of the special flower, or -1. addFlower and removeFlower keep it current as
     * records move.
     */
    private static short lastFlowerIdx;
    private static boolean specialActive;
    private static boolean specialDone;
    private static boolean specialVisible;
    private static int specialDuration;
    private static int specialMinDelay;
    private static int specialMaxDelay;
    /**
     * Up to 32 pending tutorials, each a pair of tutorial id and ticks still to wait.
     */
    private static int[][] tutorialQueue;
    private static int tutorialCount;
    /**
     * Flowers the player has collected. enoughFlowers compares it with 15.
     */
    private static int flowersCollected;
    private static boolean helpPending;
    /**
     * Twenty strings built by loadResources and then passed through decodeText by paint. The guard
     * checks hash them.
     */
    private static String[] guardStrings;
    /**
     * Packed start-up data. loadResources swaps it for the unwrapped bytes and then drops it.
     */
    private static byte[] packedData;
    /**
     * Guard strings decoded so far; paint decodes one per call until all 20 are done.
     */
    private int paintAttempts = 0;
    /**
     * Pace of the splash loop. Each shown frame adds 64 to elapsedMs, and run stops at 2048, after
     * 32 such frames.
     */
    private int frameDelayMs;
    private long maxElapsed;
    /**
     * Also subtracted from every guard hash, so the guard checks depend on the value run leaves
     * here.
     */
    private static long elapsedMs;
    private static MIDlet midlet;
    private Image startImage;
    /**
     * Required first byte of packed data.
     */
    private byte magicByte = 2;
    /**
     * RC4 state array and its two indices. rc4Crypt continues from them, so successive calls form
     * one key stream.
     */
    private final byte[] rc4State = new byte[256];
    private int rc4I;
    private int rc4J;
    /**
     * SHA-1 chaining values. hashedBytes counts processed bits, 512 per block, and blockPos is the
     * fill level of block.
     */
    private int h0;
    private int h1;
    private int h2;
    private int h3;
    private int h4;
    private long hashedBytes;
    private int blockPos;
    private byte[] block;
    private int[] schedule;
    /**
     * 0 during the splash. run raises it to 1 when the splash loop ends, after which currentTime
     * returns real time and paint draws nothing.
     */
    private static int bootState;
    /**
     * Bytes shown by paint as the splash text.
     */
    private static byte[] bannerText;
    private static int spareGuardAlpha = -1963774347;
    private static long spareGuardBeta = -363066675;
    /**
     * specialGuard, flowerGuard, tileAnimGuard, statsGuard, resetGuard, menuGuard, tileGuard and
     * scoreGuard are each compared with hashString of one guardStrings entry minus elapsedMs. The
     * method using a guard skips its work, or returns 0 or false, when they differ.
     */
    private static int specialGuard = 870599816;
    private static long flowerGuard = 1541274461;
    private static int spareGuardGamma = -1401427720;
    private static long spareGuardDelta = -503225551;
    private static int tileAnimGuard = 19526;
    private static long spareGuardEpsilon = -1179669372;
    private static int statsGuard = 1943667727;
    private static long spareGuardZeta = 1788359640;
    private static int spareGuardEta = -1867857405;
    private static long spareGuardTheta = 466702471;
    private static int spareGuardIota = -1421986790;
    private static long resetGuard = 19526;
    private static int spareGuardKappa = 1090563440;
    private static long menuGuard = 466702471;
    private static int spareGuardLambda = -787971450;
    private static long tileGuard = 55009361;
    private static int spareGuardMu = -126577053;
    private static long scoreGuard = -270387959;

    static {
        // Filled by loadResources from the unwrapped data, four bytes per entry.
        guardStrings = new String[20];
        // Header byte, key material, encrypted payload and trailing checksum, in the layout
        // unwrapData checks.
        packedData = new byte[]{
                2, 61, -108, -64, 111, -99, 94, 105, 46, -111, -110, 21, -12, 9, 5, 78,
                -47, 30, -40, 123, 74, 78, -94, -78, -27, -120, 32, -121, 12, 102, -21, -30,
                79, -111, 122, -1, -82, -118, -66, -27, -97, -61, -58, -80, 4, -127, -94, 73,
                17, -116, -114, 22, -80, 67, -64, -36, -67, -27, -3, 65, -37, 27, -102, -31,
                -50, 76, 86, 89, -102, -66, 35, -61, -18, 17, -128, -11, 86, 80, 1, 51,
                44, 50, 114, -14, 37, 92, -81, 28, 126, 53, 123, -66, 122, -124, -44, 105,
                -27, -55, -73, 53, -92, -30, 113, 85, -46, 111, -117, -113, 88, 119, -98, -35,
                113, 118, -78, -81, 120, -83, -61, -56, 20, -104, -77, -80, 44, 33, -96, -87,
                35, -18, 28, 87, -16, 14, -110, 122, 62, 47, -8, 28, 3, -55, 75, 25,
                -69, 28, -4, 113, -63, -81, -58, -30, 43, 117, 72, 100, -17, 81, -103, -21,
                2, -32, -124, -49, -122, -68, 65, 57, 54, 54, 4, -71, 42, -32, 94, -71,
                65, 58, -60, -122, 86, 102, 123, 85, -93, 42, -74, -10, 93, -42, 7, -49,
                -71, -119, 44, 65, 102, 22, -43, 26, -28, -48, 62, 114, -77, -28, -114, 95,
                104, 82, -93, -112, 5, -68, 11, 34, 5, 4, -36, 18, 62, 36, 1, -103,
                -91, -75, -4, 16, -86, -97, -127, 35, 4, 118, 122, -19, -43, -2, -50, -63,
                74, -70, -47, -47, 108, -72, 70, -70, 89, -73, -95, -90, -2, 74, -49, 5,
                44, 60, 103, 84, 118, 3, -80, -74, 41, 40, 77, 72, 21, -3, 103, 10,
                -18, -59, -7, 2, -23, 1, -51, -26, 83, -99, -9, 11, -98, -8, -106, 37,
                115, -80, 37, -86, 122, 127, -109, 25, -94, -22, 46, -95, -8, -79, -121, -17,
                26, 111, -35, -127, -76, 83, 113, -76, -60, 121, 27, 106, -53, 77, -86, -43,
                -115, 100, -77, 74, -87, -55, -84, -49, -104, 49, -44, -32, -25, 12, -97, 83,
                -128, -117, 91, -66, 26, -6, -54, 29, 120, -35, 54, -25, 124, 68, 20, 127,
                -70, 99, -18, -59, 107, 13, -21, 36, -90, 16, -87, 18, 40, -37, 107, -61,
                76, 86, -58, 33, -22, 91, -75, 117, 94, -120, -76, -2, -59, -128, 19, 77,
                -56, -87, -112, 70, -83, -55, 107, -100, -116, 17, 88, 29, 33, 110, 94, -75,
                -30, -107, -104, -49, -26, 65, -47, 5, -51, 53, 5, 55, -108, -28, 14, 6,
                -116, 99, 33, -101, -91, 103, -54, -50, -124, -128, 80, -92, 111, 97, 59, -103,
                -43, 74, 126, 106, 62, -40, -40, -105, -16, -35, -40, -87, 127, -94, 47, 60,
                119, -1, -20, -5, 88, 59, -30, 28, 40, 74, -119, -57, -43, -97, 49, -91,
                97, 11, 31, 57, -79, -34, 30, -76, 77, -126, 65, -96, 29, -12, -27, -92,
                111, -9, -36, 127, -42, 42, 66, 77, 96, 87, -42, 97, 23, -57, -58, -85,
                -58, 76, 9, 46, 12, 12, 122, 76, -101, 77, -31, -85, -104, 1, -35, 117,
                85, 88, -118, -116, 63, -124, 11, -58, -80, 60, -8, 85, 76, -45, 67, -101,
                -34, -29, 16, -3, -86, -29, 120, 36, 19, -88, 39, 127, -17, 64, -70, 66,
                45, 30, 32, -48, -60, -65, 107, -125, 56, 56, -24, 0, -112, 119, 31, -70,
                89, -4, -30, 83, 13, 87, -18, -117, 99, -105, -11, 108, -125, -99, -9, -15,
                -110, 16, -118, 5, -91, 19, -13, -10, 88, -57, 23, 96, 95, -25, 57, 104,
                -114, 120, -15, -27, -33, 81, -40, -128, 72, -90, -54, -116, -124, 49, -21, -43,
                -111, 105, -25, -55, -61, 57, 109, 6, 111, 116, -118, 15, -77, -32, -113, 100,
                -88, -91, 0, -27, -34, -27, -63, 8, 44, 117, -28, -32, 49, -105, -42, 79,
                -75, 79, 48, -123, -86, -72, 102, 105, 49, 10, 22, 117, -48, -82, -49, -9,
                123, 34, -25, -29, 68, 90, 34, -72, 49, -68, -123, 5, 36, -74, 120, 35,
                55, 109, 33, 2, 14, -42, 1, 36, 88, -38, -93, -40, 63, -29, 18, -75,
                -36, -50, -81, 95, -60, -54, 82, 104, 0, 56, 92, 12, -5, 96, 58, 23,
                -89, 11, -76, 52, 112, 61, 46, -13, 10, 54, -114, 3, -73, 91, -2, -40,
                11, 23, 58, -119, 11, -38, 102, 19, -97, -3, -106, 40, -99, -78, -87, 83,
                -26, -73, -2, 54, -33, -93, -43, 93, 45, 98, 127, -6, 115, 119, 67, -53,
                27, -86, 100, 88, 57, -46, 34, 93, -88, -76, 67, -70, 91, 30, -22, 30,
                127, 94, 107, -84, -3, 0, -115, 38, -113, -34, -19, -56, 1, 118, 67, 74,
                -36, -18, 50, 9, 49, 26, 7, -30, 47, 74, 50, 71, -57, -97, -75, -123,
                48, -32, -3, -28, 96, -24, -68, -92, 124, 82, -104, 114, -120, -37, -124, -50,
                47, 43, -8, -15, -123, 46, 69, 30, -89, 74, 58, -121, 125, -19, -106, 126,
                34, -29, 99, 36, -72, -63, 121, 41, -3, 52, 93, -20, 33, -46, 79, -112,
                -56, 102, 0, 72, -121, -4, -92, -18, -31, 113, 125, 105, 26, 30, 9, 40,
                -92, 111, -118, -76, -8, -116, 119, 29, 110, 7, 24, -12, -113, -30, 99, 22,
                -119, -97, -117, 48, -97, -24, -24, -92, -60, -40, 37, 12, -76, 2, -60, -28,
                95, 10, 8, -60, 16, 72, -109, 121, -47, -2, 62, -26, -79, -89, 40, 20,
                -28, -77, 76, 66, -89, -84, -16, -76, -3, -76, -87, -24, -74, -125, 99, 78,
                57, -115, -25, -127, 106, 70, 5, 113, 112, 58, 10, 81, 69, 70, 96, -63,
                79, 80, -79, -38, -128, 54, -26, 123, 97, -116, -21, -77, 8, 84, 36, -95,
                -70, 31, 26, 2, 10, 119, 35, 27, 72, 24, 73, -78, -87, 92, 35, 37,
                -58, 4, 17, -53, -117, -59, 23, 57, 95, -101, 117, 123, 55, 55, -81, -124,
                -80, -73, -23, -14, 110, 15, 48, -51, -101, -19, 60, 103, -105, 0, 93, -93,
                -65, 74, 84, -106, -31, -62, 11, -47, -9, -35, -112, -95, -99, -109, -8, -71,
                116, 106, 121, 0, -89, 31, 45, -113, 65, -44, 22, 67, -81, -113, -11, -81,
                -25, 90, -75, 97, -16, -66, 111, -77, -91, 89, -14, -81, -43, -30, -76, 69,
                69, -128, -16, 79, 10, -59, 3, 33, -33, 67, -72, 67, -90, 84, 37, 42,
                80, 50, 99, 54, -43, -54, -6, 111, 86, 127, 90, -73, 100, 53, -13, 75,
                -110, -64, -38, 115, 104, 22, -39, -115, 33, 110, 100, -26, -37, -86, -40, 96,
                123, 52, -88, 96, -32, 0, -93, 1, -60, -88, -51, -77, -72, -68, 123, 56,
                15, -87, 40, -72
        };
        // No start-up phase has finished yet, so currentTime returns 0.
        bootState = 0;
        bannerText = new byte[]{112, 111, 114, 116, 97, 108, 46, 101, 120, 97, 109, 112, 108, 101};
        // Both rectangles start empty until loadLevel sets them.
        viewBounds = new int[4];
        worldBounds = new int[4];
        // The game starts in menu state until beginGame.
        menuActive = true;
        // Seven HUD rows, matching the seven rows updateDisplayedScore reads from table 28.
        scoreTargets = new int[7];
        lastScores = new int[7];
        // Room for the digits of all seven HUD rows.
        digitBuffer = new int[19];
        // 1024 is 1.0 in the fixed point with 10 fraction bits that maxEnergy, energy and
        // shownEnergy use.
        maxEnergy = 1024;
        startEnergy = maxEnergy;
        int[] palette = {-15722315, -6540825, -4359416, -4904704, -5373977};
        // shownEnergy below this, about a fifth of 1024, makes the status bar blink.
        blinkThreshold = 204;
        // Name entry cycles through these 37 characters.
        alphabet = "_ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".getBytes();
        nameBytes = new byte[3];
        nameIdx = new byte[3];
        // 153600 is 150 px in fixed point, the starting flower cell size before initGrid adjusts
        // it.
        gridCellW = 153600;
        gridCellH = gridCellW;
        // Until initGrid runs, pickFlowerType and findNearestFlower consider only the two highest
        // types.
        maxCandidates = 2;
        needsInit = true;
        // The special flower is drawn unless its blink hides it.
        specialVisible = true;
    }

    private HandsOnCanvas() {}

    /**
     * Clears the menu selection, then opens text dialog 13 with text i as a tutorial hint.
     */
    private static void openMenu(int i) {
        GameMain.setSelectedIndex(0);
        GameMain.showTextDialog(13, i, 22, -1, false);
    }

    /**
     * Board ground height at a world point. Callers treat it as pixels and subtract it from the
     * halved screen y.
     */
    public static final int tileAt(int i, int i2) {
        return board.tileAt(i, i2);
    }

    /** The ground height at a world point, in fixed point. */
    public static final int groundHeight(int i, int i2) {
        return tileAt(i, i2) << 10;
    }

    /**
     * True once beginGame has cleared menuActive, and again false after resetGame sets it.
     */
    private static boolean isGameRunning() {
        if (!menuActive) {
            return true;
        }
        return false;
    }

    /**
     * Moves the camera to keep the chaser near the centre while looking ahead. The look-ahead is
     * the difference between the previous point and the target point, in the same halved-y space.
     * With z false the camera snaps to the target, as resetGame needs after a reset; with z true
     * it eases toward it.
     */
    private static final void followChaser(TargetChaser targetChaser, boolean z) {
        // Half the screen in fixed point, and a quarter of that as the largest look-ahead on each
        // axis.
        int i = halfW << 10;
        int i2 = halfH << 10;
        int i3 = i >> 2;
        int i4 = i2 >> 2;
        int i5 = targetChaser.lastX;
        // Previous point: x as is, y halved and raised by the ground height, matching how the
        // world is drawn.
        int i6 = (targetChaser.lastY >> 1) - targetChaser.getLastGroundHeight();
        int i7;
        int i8;
        if (targetChaser.chasing) {
            i7 = targetChaser.targetX;
            i8 = targetChaser.targetY >> 1;
        } else {
            int i9 = targetChaser.posX;
            int i10 = (targetChaser.posY >> 1) - targetChaser.getGroundHeight();
            i7 = i9 - (targetChaser.velocity.x << 1);
            i8 = i10 + targetChaser.velocity.y;
        }
        // Look ahead along the direction of movement
        int i11 = (i7 - i5 << 10) / 146 << 2;
        // (dy << 10) / 146 << 2 is about 28 times the step. For example, a 1 px step, 1024, gives
        // 7181 << 2 = 28724, about 28 px, and on a 176 px screen the 22528 clamp below cuts it to
        // 22 px.
        int i12 = (i8 - i6 << 10) / 146 << 2;
        cameraTargetX = i7 - i;
        cameraTargetY = i8 - i2;
        int clampInt = Graphics2.clampInt(i11, -i3, i3);
        int clampInt2 = Graphics2.clampInt(i12, -i4, i4);
        cameraTargetX += clampInt;
        cameraTargetY += clampInt2;
        // Gap between where the camera is and where it should be.
        int i13 = cameraTargetX - cameraX;
        int i14 = cameraTargetY - cameraY;
        if (z) {
            // Easing covers 146/1024, about 14 percent, of the gap per tick. For example, a 10 px
            // gap, 10240, moves the camera 1460, about 1.4 px.
            cameraX += i13 * 146 >> 10;
            cameraY += i14 * 146 >> 10;
        } else {
            cameraX += i13;
            cameraY += i14;
        }
    }

    /**
     * Paints one frame: clamps the view, draws the scene, then world objects under a translation
     * by the view origin, then the message, HUD and optional overlays in screen space.
     */
    public static final void renderWorld(Graphics graphics) {
        // A skipped frame leaves the HUD area stale, so every slot is marked for redraw.
        if (Graphics2.getFrameCount() - lastPaintFrame > 1) {
            redrawMask = -1;
        }
        lastPaintFrame = Graphics2.getFrameCount();
        int screenWidth = Graphics2.getScreenWidth();
        int screenHeight = Graphics2.getScreenHeight();
        graphics.setClip(0, 0, screenWidth, screenHeight);
        viewX = cameraX >> 10;
        viewY = cameraY >> 10;
        // Clamps the left and top edges first and then the right and bottom edges, so a world
        // narrower than the screen ends up aligned to its right or bottom bound.
        if (viewX < viewBounds[0]) {
            viewX = viewBounds[0];
        }
        if (viewX + screenWidth > viewBounds[2]) {
            viewX = viewBounds[2] - screenWidth;
        }
        if (viewY < viewBounds[1]) {
            viewY = viewBounds[1];
        }
        if (viewY + screenHeight > viewBounds[3]) {
            viewY = viewBounds[3] - screenHeight;
        }
        scene.setOffset(viewX, viewY);
        scene.draw(graphics);
        // Chaser shadow, flowers, tiles and the marker are drawn in world pixels; the translation
        // is undone before the HUD.
        graphics.translate(-viewX, -viewY);
        chaser.draw();
        drawFlowerField(graphics);
        drawTargetMarker();
        // chaser.render runs only when Matrix.isInView accepts the scene with the current view
        // rectangle.
        if (Matrix.isInView(scene, viewX, viewY, Graphics2.getScreenWidth(), Graphics2.getScreenHeight())) {
            chaser.render();
        }
        graphics.translate(viewX, viewY);
        // Messages last messageFrames paints. startMessage sets 60, so the text slides in toward a
        // quarter screen down and leaves over the last 30.
        if (--messageFrames > 0) {
            int i = messageTargetY - messageY >> 2;
            messageY += i;
            // Once 30 or fewer paints remain, the target moves two font heights above the top, so
            // the text slides back out.
            if (messageFrames <= 30 && messageTargetY > 0) {
                messageTargetY = -Graphics2.smallFontHeight << 1;
            }
            // Text is drawn twice: offset by one pixel in the first colour as a shadow, then at
            // its place in the second colour. Anchor 17 is TOP | HCENTER.
            GameMain.drawText(graphics, Graphics2.smallFont, -16777216, Matrix.getText(messageId), halfW + 1, messageY + 1, 17);
            GameMain.drawText(graphics, Graphics2.smallFont, -6226166, Matrix.getText(messageId), halfW, messageY, 17);
        }
        graphics.setClip(0, 0, Graphics2.getScreenWidth(), Graphics2.getScreenHeight());
        drawHud(graphics, chaser);
        // Graphics2 toggle 8 overlays the chaser position in whole pixels on a filled bar at the
        // top left.
        if (Graphics2.isToggleOn(8)) {
            int fixedToInt = chaser.posX >> 10;
            int fixedToInt2 = chaser.posY >> 10;
            String stringBuffer = new StringBuffer().append(fixedToInt).append(", ").append(fixedToInt2).toString();
            int drawStringWidth = Matrix.stringWidth(stringBuffer, Graphics2.smallFont) + 2;
            graphics.setFont(Graphics2.smallFont);
            graphics.setColor(0);
            graphics.fillRect(0, 0, drawStringWidth, Graphics2.smallFontHeight);
            graphics.setColor(-1);
            graphics.drawString(stringBuffer, 1, 0, 0);
        }
        // Toggle 3 overlays a fixed label in the same top-left bar.
        if (Graphics2.isToggleOn(3)) {
            graphics.setFont(Graphics2.smallFont);
            graphics.setColor(0);
            graphics.fillRect(0, 0, Matrix.stringWidth("Hands-On_20071017", Graphics2.smallFont) + 2, Graphics2.smallFontHeight);
            graphics.setColor(-1);
            graphics.drawString("Hands-On_20071017", 1, 0, 0);
        }
        // Lets tickGame clear transitionDone once a frame has been painted.
        painted = true;
    }

    /**
     * Bits accumulate until something clears dirtyFlags; nothing here clears them.
     */
    private static final void markDirty(int i) {
        dirtyFlags |= i;
    }

    /**
     * Every fixed-point value here carries 10 fraction bits, so shifting by this converts between
     * fixed point and pixels.
     */
    private static int shiftBits() {
        return 10;
    }

    public static int scaleDown(int i) {
        return i >> shiftBits();
    }

    /**
     * Sets vec2 to the horizontal pixel span of the current view, from viewX to viewX plus screen
     * width. insideBounds and findTileAt test against these spans.
     */
    private static void setHorizontalRange(Vec2 vec2) {
        vec2.x = 0;
        vec2.x = viewX;
        vec2.y = vec2.x + Graphics2.getScreenWidth();
    }

    private static void setVerticalRange(Vec2 vec2) {
        vec2.x = 0;
        vec2.x = viewY;
        vec2.y = vec2.x + Graphics2.getScreenHeight();
    }

    /**
     * Converts a fixed-point world y to a screen pixel y: half of it in pixels, minus the height
     * i2.
     */
    private static int screenYAt(int i, int i2) {
        return (scaleDown(i) >> 1) - i2;
    }

    /**
     * Screen pixel y of a world point: half its y in pixels, raised by the ground height there.
     * For example, y 204800 (200 px) over ground 5 gives 100 - 5 = 95.
     */
    public static int centerScreenY(int i, int i2) {
        int tileAt = tileAt(i, i2);
        return (scaleDown(i2) >> 1) - tileAt;
    }

    private static boolean drawTileAt(Graphics graphics, int i, int i2, int i3, int i4) {
        return drawSpriteClipped(graphics, i, i2, i3, i4, 0, 0);
    }

    /**
     * Frames past the sprite's last are held at the last frame, so animation counters may run
     * over. The sprite is drawn only if drawFlowerIfVisible finds it in the view.
     */
    private static boolean drawSpriteClipped(Graphics graphics, int i, int i2, int i3, int i4, int i5, int i6) {
        int spriteFrames = Graphics2.getSpriteFrames(i) - 1;
        if (i2 > spriteFrames) {
            i2 = spriteFrames;
        }
        return drawFlowerIfVisible(i, scaleDown(i3), centerScreenY(i3, i4), i5, i6, i2);
    }

    /**
     * Open-interval overlap: a span ending exactly at the view start, or starting at its end, does
     * not count. For example, span 10 to 20 against view 20 to 196 gives false.
     */
    private static boolean overlapsRange(int i, int i2, Vec2 vec2) {
        if (i < vec2.y && i2 > vec2.x) {
            return true;
        }
        return false;
    }

    /**
     * Both axes must overlap the ranges last set from viewX and viewY.
     */
    private static boolean insideBounds(int i, int i2, int i3, int i4) {
        if (overlapsRange(i, i2, viewXRange) && overlapsRange(i3, i4, viewYRange)) {
            return true;
        }
        return false;
    }

    /**
     * The test box is centred at i2 + i4, spans the sprite width, and runs from i3 + i5 down by
     * the sprite height. The sprite itself is drawn at i2, i3 without the offsets.
     */
    private static boolean drawFlowerIfVisible(int i, int i2, int i3, int i4, int i5, int i6) {
        int i7 = i2 + i4;
        int i8 = i3 + i5;
        int spriteWidth = Graphics2.getSpriteWidth(i);
        if (insideBounds(i7 - (spriteWidth >> 1), i7 + (spriteWidth >> 1), i8, i8 + Graphics2.getSpriteHeight(i))) {
            Graphics2.drawSpriteFrame(i, i2, i3, i6);
            return true;
        }
        return false;
    }

    // Draws an arrow on the screen edge towards each off-screen nearest flower.
    private static final void drawFlowerPointers(Graphics graphics) {
        // Both vectors come from Vec2Pool and are released in reverse order at the end.
        Vec2 obtain = Vec2Pool.obtain();
        Vec2 obtain2 = Vec2Pool.obtain();
        // Arrows stay inside a 5 px margin. The screen centre is kept in fixed point as the point
        // the arrow aims from.
        int i = viewX + 5;
        int i2 = viewY + 5;
        int i3 = viewX + Graphics2.getScreenWidth() - 5;
        int i4 = viewY + Graphics2.getScreenHeight() - 5;
        int i5 = viewX + (Graphics2.getScreenWidth() >> 1) << 10;
        int i6 = viewY + (Graphics2.getScreenHeight() >> 1) << 10;
        int i7 = i << 10;
        int i8 = i2 << 10;
        int i9 = i3 << 10;
        int i10 = i4 << 10;
        // One arrow per flower type, for its nearest flower only.
        for (int i11 = 0; i11 < flowerTypes; i11++) {
            int flowerIndex;
            if ((flowerIndex = nearestFlowerAt(i11)) != -1) {
                obtain.set(flowerWorldX(flowerIndex), flowerWorldY(flowerIndex));
                int screenX = scaleDown(obtain.x);
                int screenY = centerScreenY(obtain.x, obtain.y);
                // Only flowers whose screen position lies outside the inset screen get an arrow.
                if (screenX < i || screenX > i3 || screenY < i2 || screenY > i4) {
                    obtain.set(screenX << 10, screenY << 10);
                    obtain2.set(i5, i6);
                    // obtain2 points from the flower to the screen centre.
                    obtain2.subtract(obtain);
                    // On an axis beyond 600000, about 586 px, the vector is halved and the point
                    // is rebuilt from the center. Beyond 1000000, about 976 px, no arrow is drawn.
                    if (Math.abs(obtain2.x) > 600000 || Math.abs(obtain2.y) > 600000) {
                        obtain2.scale(512);
                        obtain.set(i5, i6);
                        obtain.subtract(obtain2);
                    }
                    // The four edge checks move the point along obtain2 toward the centre. The
                    // share moved is the gap to the edge over the gap to the centre, in 1024ths,
                    // and a zero gap is skipped to avoid dividing by zero. Bits 1, 2, 8 and 4
                    // record which edges were crossed.
                    if (Math.abs(obtain2.x) < 1000000 && Math.abs(obtain2.y) < 1000000) {
                        int i12 = 0;
                        // For example, with the edge at 10 px, the point at -90 px and the centre
                        // at 100 px, the share is 100 / 190 of 1024, about 538.
                        if (obtain.x < i7) {
                            int i13 = i7 - obtain.x;
                            int i14;
                            if ((i14 = i5 - obtain.x) != 0) {
                                obtain.addScaled(obtain2, (i13 << 10) / i14);
                                i12 = 1;
                            }
                        }
                        if (obtain.y < i8) {
                            int i13 = i8 - obtain.y;
                            int i14;
                            if ((i14 = i6 - obtain.y) != 0) {
                                obtain.addScaled(obtain2, (i13 << 10) / i14);
                                i12 |= 8;
                            }
                        }
                        if (obtain.x > i9) {
                            int i13 = obtain.x - i9;
                            int i14;
                            if ((i14 = obtain.x - i5) != 0) {
                                obtain.addScaled(obtain2, (i13 << 10) / i14);
                                i12 |= 2;
                            }
                        }
                        if (obtain.y > i10) {
                            int i13 = obtain.y - i10;
                            int i14;
                            if ((i14 = obtain.y - i6) != 0) {
                                obtain.addScaled(obtain2, (i13 << 10) / i14);
                                i12 |= 4;
                            }
                        }
                        // After the moves, rounding can leave the point off the edge, so each
                        // crossed edge snaps its coordinate exactly onto the margin.
                        if ((i12 & 1) > 0) {
                            obtain.x = i7;
                        }
                        if ((i12 & 2) > 0) {
                            obtain.x = i9;
                        }
                        if ((i12 & 8) > 0) {
                            obtain.y = i8;
                        }
                        if ((i12 & 4) > 0) {
                            obtain.y = i10;
                        }
                        int i13 = obtain.x >> 10;
                        int i14 = obtain.y >> 10;
                        // Converts back to screen pixels and draws frame 18 with the arrow frame
                        // from column 3 of table 59 for this type.
                        Graphics2.drawFrame(graphics, 18, i13 - viewX, i14 - viewY, Matrix.cell(59, i11, 3));
                    }
                }
            }
        }
        Vec2Pool.release(obtain2);
        Vec2Pool.release(obtain);
    }

    /**
     * Marks the chased flower, or else the nearest one including the special flower, with a sprite
     * raised by a sixth of its height. An index of -1 would make flowerScreenPos throw.
     */
    private static final void drawTargetMarker() {
        TargetChaser targetChaser = chaser;
        int index = targetChaser.chasing ? targetChaser.targetIndex : findNearestFlower(chaser.posX, chaser.posY, true);
        Vec2 vec2 = Vec2.point;
        flowerScreenPos(index, vec2);
        Graphics2.drawSpriteFrame(26, vec2.x, vec2.y - Graphics2.getSpriteHeight(26) / 6, 0);
    }

    /**
     * Status bar: sprite 29 is clipped to energy / 1024 of its width, and sprite 28 on top of
     * it to shownEnergy / 1024. For example, an 80 px bar at 512 shows 40 px.
     */
    private static final void drawStatus(Graphics graphics) {
        // Frame sprite 27 is centred 8 px above the bottom; the bars sit 2 px higher.
        int spriteWidth = Graphics2.getSpriteWidth(27);
        int screenHeight = Graphics2.getScreenHeight();
        screenHeight -= 8;
        Graphics2.drawSpriteFrame(27, Graphics2.getScreenWidth() - spriteWidth >> 1, screenHeight, 0);
        int spriteWidth2 = Graphics2.getSpriteWidth(28);
        int spriteHeight = Graphics2.getSpriteHeight(28);
        int i = spriteWidth2;
        int i2 = Graphics2.getScreenHeight() - 8 - 2;
        // Width of the energy part: for example, a 60 px bar at energy 768 shows 45 px.
        int i3 = i * energy >> 10;
        int i4 = Graphics2.getScreenWidth() - i >> 1;
        Graphics2.pushClip(graphics);
        Graphics2.setClipRect(graphics, i4, i2 - spriteHeight, i3, spriteHeight);
        Graphics2.drawSpriteFrame(29, i4, i2, 0);
        Graphics2.popCurrentClip();
        int frameCount = Graphics2.getFrameCount();
        // Below blinkThreshold the bar toggles every 4th frame, and below half of it (102) every
        // 2nd frame, so it flashes faster as energy runs out. At or above the threshold it stays
        // lit.
        if (shownEnergy < blinkThreshold) {
            if (frameCount % (shownEnergy < blinkThreshold >> 1 ? 2 : 4) == 0) {
                blinkOn = !blinkOn;
            }
        } else {
            blinkOn = true;
        }
        if (blinkOn) {
            int i5 = i * shownEnergy >> 10;
            Graphics2.pushClip(graphics);
            Graphics2.setClipRect(graphics, i4, i2 - spriteHeight, i5, spriteHeight);
            Graphics2.drawSpriteFrame(28, i4, i2, 0);
            Graphics2.popCurrentClip();
        }
    }

    /**
     * Draws only HUD row 3 of table 28, the score, centred on the screen. Column 4 gives the digit
     * count, column 1 the y, and column 3 where its digits start in digitBuffer.
     */
    private static final void drawHudNumbers() {
        int rowCount = Matrix.rowCount(28);
        for (int i = 0; i < rowCount; i++) {
            if (i == 3) {
                int cell = Matrix.cell(28, i, 4);
                // Row width is digitStep times the digit count; half of what remains on the screen
                // gives the start x.
                int screenWidth = i == 3 ? Graphics2.getScreenWidth() - digitStep * cell >> 1 : Matrix.cell(28, i, 0);
                int cell2 = Matrix.cell(28, i, 1);
                int cell3 = Matrix.cell(28, i, 3);
                for (int i2 = 0; i2 < cell; i2++) {
                    Graphics2.drawSpriteFrame(16, screenWidth, cell2, digitBuffer[cell3++]);
                    screenWidth += digitStep;
                }
            }
        }
    }

    /**
     * Must run after sprites are available, since digit and slot sizes come from sprite
     * dimensions.
     */
    private static final void initHud() {
        digitStep = Graphics2.getSpriteWidth(16) + 1;
        digitHeight = Graphics2.getSpriteHeight(16) + 1;
        initSlots();
        initParticles();
        flyerState = new int[10];
        scoreNames = new String[3];
    }

    /**
     * Negative speed lowers slotPos by 4 each drawSlots call down to 0; positive raises it toward
     * slotHeight - 3.
     */
    private static final void slotSpeedDown(int i) {
        slotSpeed[i] = -4;
    }

    private static final void slotSpeedUp(int i) {
        slotSpeed[i] = 4;
    }

    /**
     * Sends every slot back toward slotHeight - 3 when a combo is cleared.
     */
    private static final void raiseAllSlots() {
        for (int i = 0; i < 4; i++) {
            slotSpeedUp(i);
        }
    }

    /**
     * Does nothing until initSlots has created the arrays, because resetGame may run before
     * initHud.
     */
    private static final void resetSlots() {
        if (slotValues != null) {
            for (int i = 0; i < 4; i++) {
                slotValues[i] = 0;
                slotPos[i] = slotHeight - 3;
                slotSpeed[i] = 4;
                redrawMask |= 1 << i;
            }
        }
    }

    private static final void initSlots() {
        slotWidth = Graphics2.getSpriteWidth(14);
        slotHeight = Graphics2.getSpriteHeight(14);
        // Centres four slot widths on the screen: for example, 176 px wide with 20 px slots gives
        // 48.
        slotStartX = Graphics2.getScreenWidth() - 4 * slotWidth >> 1;
        slotY = Graphics2.getScreenHeight() - 8 - 15;
        slotValues = new int[4];
        slotPos = new int[4];
        slotSpeed = new int[4];
        resetSlots();
    }

    /**
     * Pulls each slot's offset from rest by comboTimer / comboTimerMax. For example, at 150 of 300
     * a slot at 0 with rest 17 moves to 8. breakCombo calls this before zeroing comboTimer.
     */
    private static final void scaleSlots() {
        int i = (comboTimer << 10) / comboTimerMax;
        for (int i2 = 0; i2 < 4; i2++) {
            int i3 = slotHeight - 3;
            slotPos[i2] = ((slotPos[i2] - i3) * i >> 10) + i3;
        }
    }

    /**
     * Advances each slot by its speed, clamped to 0 to slotHeight - 3, then draws it inside a clip
     * one slot high above slotY.
     */
    private static final void drawSlots(Graphics graphics) {
        for (int i = 0; i < 4; i++) {
            slotPos[i] += slotSpeed[i];
            slotPos[i] = Graphics2.clampInt(slotPos[i], 0, slotHeight - 3);
        }
        int i2 = slotStartX;
        int i3 = slotY;
        int i4 = 1024;
        // While a combo is timing, drawn offsets shrink toward rest by comboTimer / comboTimerMax.
        // With no timer the full offset is drawn (1024 is 1.0).
        if (comboTimer > 0) {
            i4 = (comboTimer << 10) / comboTimerMax;
        }
        Graphics2.pushClip(graphics);
        Graphics2.setClipRect(graphics, 0, i3 - slotHeight, Graphics2.getScreenWidth(), slotHeight);
        graphics.setColor(2179650);
        for (int i5 = 0; i5 < 4; i5++) {
            int i6 = slotHeight - 3;
            // Same shrink as scaleSlots applied only to the drawn position, with the frame for the
            // slot's flower type from column 3 of table 59.
            Graphics2.drawSpriteFrame(14, i2, i3 + (((slotPos[i5] - i6) * i4 >> 10) + i6), Matrix.cell(59, slotValues[i5], 3));
            i2 += slotWidth;
        }
        Graphics2.popCurrentClip();
    }

    private static final void initParticles() {
        // Keeps the same 800-int array across resets, and marks all 200 particles free by setting
        // their frame to -1.
        if (particles == null) {
            particles = new int[800];
        }
        for (int i = 0; i < 200; i++) {
            particles[i * 4 + 2] = -1;
        }
        particleFrames = Graphics2.getSpriteFrames(15);
        particleAcc = 0;
        particleSpeed = 0;
        particleOffset = 0;
        particleState = 0;
        particlesBursting = false;
        particlesDone = false;
    }

    /**
     * Starts the downward slide of burst particles only when no slide is running; particleState 2
     * is its speed in pixels per frame.
     */
    private static final void startBurst() {
        if (particleState == 0) {
            particleOffset = 0;
            particleState = 2;
        }
    }

    private static final void spawnFlowerParticle(int i, int i2, int i3, int i4) {
        int freeParticleSlot;
        if ((freeParticleSlot = freeParticleSlot()) != -1) {
            setParticle(freeParticleSlot, i, i2, i3, i4);
        }
    }

    /**
     * Spawns one particle over the combo slots in use, 4 px beyond each end, between 4 px above
     * the slot tops and 4 px below slotY.
     */
    private static final void spawnParticleRow() {
        int freeParticleSlot;
        if ((freeParticleSlot = freeParticleSlot()) != -1) {
            int i = slotY - slotHeight - 4;
            int i2 = slotY + 4;
            setParticle(freeParticleSlot, slotStartX - 4, slotStartX + comboLength() * slotWidth + 4, i, i2);
        }
    }

    /**
     * Returns the array offset of the first free particle, a multiple of 4, not its index. It
     * returns -1 when all 200 are busy or while a finished burst is still fading.
     */
    private static final int freeParticleSlot() {
        if (particlesDone) {
            return -1;
        }
        int i = 0;
        for (int i2 = 0; i2 < 200; i2++) {
            if (particles[i + 2] == -1) {
                return i;
            }
            i += 4;
        }
        return -1;
    }

    private static final void setParticle(int i, int i2, int i3, int i4, int i5) {
        // Particles start at frame 0 with step 1; updateParticles turns the step negative at the
        // last frame.
        particles[i + 0] = Graphics2.randomRange(i2, i3);
        particles[i + 1] = Graphics2.randomRange(i4, i5);
        particles[i + 2] = 0;
        particles[i + 3] = 1;
    }

    /**
     * During a burst it spawns three particles per frame and slides them down by particleState
     * until the offset passes slotHeight. Otherwise, combos of two or three steps spawn at a rate
     * set by particleSpeed. It then draws and ages every particle.
     */
    private static final void updateParticles() {
        if (particlesBursting) {
            for (int i = 0; i < 3; i++) {
                spawnParticleRow();
            }
            particleOffset += particleState;
            if (particleOffset > slotHeight) {
                particleOffset = slotHeight;
                particleState = 0;
                particlesBursting = false;
                particlesDone = true;
            }
        } else if (comboLength() > 1 && comboLength() < 4) {
            particleAcc += particleSpeed * 20;
            while (particleAcc > 1024) {
                particleAcc -= 1024;
                spawnParticleRow();
            }
        }
        if (particles == null) {
            return;
        }
        int i = 0;
        int i2 = 0;
        for (int i3 = 0; i3 < 200; i3++) {
            if (particles[i + 2] != -1) {
                i2++;
                Graphics2.drawSpriteFrame(15, particles[i + 0], particles[i + 1] + particleOffset, particles[i + 2]);
                // A particle climbs to its last frame, then runs back down, and frees itself when
                // its frame drops to -1. It lives for about twice the sprite's frame count.
                particles[i + 2] += particles[i + 3];
                if (particles[i + 2] >= particleFrames) {
                    particles[i + 2] = particleFrames - 1;
                    particles[i + 3] = -1;
                }
            }
            i += 4;
        }
        // Once the burst is over and every particle has faded, spawning and the offset are reset.
        if (particlesDone && i2 == 0) {
            particlesDone = false;
            particleOffset = 0;
            particleState = 0;
        }
    }

    private static final void resetScorePop() {
        popValue = 0;
        popTimer = 0;
        popY = 0;
        popVel = 0;
        popHighlight = 0;
        popGold = false;
        popBonus = false;
    }

    /**
     * Pops above the combo slots: 20 ticks of hold, or 40 at combo level 6, before rising. The
     * bonus, highlight and gold looks come from the combo state at this moment.
     */
    private static final void startScorePop(int i) {
        popValue = i;
        popTimer = 20;
        if (comboLevel == 6) {
            popTimer += 20;
        }
        // Starts one digit height above the slot row, matching the layout in initSlots.
        popY = Graphics2.getScreenHeight() - 8 - 15 - slotHeight - 3 - digitHeight;
        popVel = 0;
        popBonus = comboLength() == 4;
        popHighlight = comboLevel;
        popGold = comboLevel == 6;
    }

    /**
     * Counts down the hold, starting the particle burst when it ends, then accelerates the number
     * upward until it reaches the score row y in table 28. It draws the number right-aligned
     * around the screen centre each call.
     */
    private static final void updateScorePop() {
        if (popValue != 0) {
            if (popTimer > 0) {
                popTimer--;
                if (popTimer == 0) {
                    startBurst();
                }
            } else {
                // Speed grows by 2 each tick, so the number rises 2, 4, 6 and so on pixels per
                // tick.
                popVel += 2;
                popY -= popVel;
                if (popY <= Matrix.cell(28, 3, 1)) {
                    popValue = 0;
                    return;
                }
            }
            int i = popBonus ? Graphics2.getSpriteWidth(23) + 2 : 0;
            int i2 = popValue;
            int i4 = 1;
            int i5 = 10;
            // Counts digits: for example, 20000 needs 5 and 9 needs 1, while 0 draws no pop at
            // all, since popValue 0 hides it.
            while (i5 - 1 < i2) {
                i5 *= 10;
                i4++;
            }
            // A bonus pop above level 1 keeps two extra digit cells for frame 10 and the level
            // digit, or for sprite 17 on gold frames.
            if (popBonus && popHighlight > 1) {
                i4 += 2;
            }
            // Start x puts the right end of the number and bonus sprite around the screen centre.
            int screenWidth = Graphics2.getScreenWidth() + i4 * digitStep + i >> 1;
            if (popBonus && popHighlight > 1) {
                // A gold pop alternates every 8 frames between sprite 17 and the level digits.
                if (popGold && (Graphics2.getFrameCount() >> 3 & 1) != 0) {
                    Graphics2.drawSpriteFrame(17, screenWidth - 2 * digitStep + (2 * digitStep - Graphics2.getSpriteWidth(17) >> 1), popY + (digitHeight - Graphics2.getSpriteHeight(17) >> 1), 0);
                    screenWidth -= 2 * digitStep;
                } else {
                    int i6 = screenWidth - digitStep;
                    Graphics2.drawSpriteFrame(16, i6, popY, popHighlight);
                    screenWidth = i6 - digitStep;
                    Graphics2.drawSpriteFrame(16, screenWidth, popY, 10);
                }
                i4 -= 2;
            }
            int i7 = popValue;
            // Digits are drawn right to left, lowest first.
            for (int i8 = 0; i8 < i4; i8++) {
                screenWidth -= digitStep;
                int i9 = i7 % 10;
                i7 /= 10;
                Graphics2.drawSpriteFrame(16, screenWidth, popY, i9);
            }
            if (popBonus) {
                int spriteWidth = screenWidth - (Graphics2.getSpriteWidth(23) + 2);
                Graphics2.drawSpriteFrame(popGold ? 24 : 23, spriteWidth, popY - (Graphics2.getSpriteHeight(23) - digitHeight >> 1), 0);
                // While the pop is in the lower half of the screen, every HUD part is marked for
                // redraw.
                if (popY > Graphics2.getScreenHeight() >> 1) {
                    redrawMask = -1;
                }
            }
        }
    }

    /**
     * For a combo of one to three steps, lists every table 60 row whose first steps match the
     * sequence so far. Each row is drawn as four small arrows, stacking upward from just above the
     * slots.
     */
    private static final void drawComboHint(Graphics graphics) {
        if (comboLength() > 0 && comboLength() < 4) {
            int spriteWidth = Graphics2.getSpriteWidth(18) + 1;
            int spriteHeight = Graphics2.getSpriteHeight(18) + 1;
            int i2 = slotY - slotHeight - 2;
            // Scans a fixed 19 rows of table 60.
            for (int i3 = 0; i3 < 19; i3++) {
                boolean z = true;
                for (int i4 = 0; i4 < comboLength(); i4++) {
                    if (Matrix.cell(60, i3, i4) != comboStep(i4)) {
                        z = false;
                        break;
                    }
                }
                if (z) {
                    int i5 = slotStartX;
                    for (int i6 = 0; i6 < 4; i6++) {
                        Graphics2.drawFrame(graphics, 18, i5, i2, Matrix.cell(59, Matrix.cell(60, i3, i6), 3));
                        i5 += spriteWidth;
                    }
                    i2 -= spriteHeight;
                }
            }
        }
    }

    private static final void drawBottomHint() {
        int spriteWidth = Graphics2.getSpriteWidth(3);
        int spriteHeight = Graphics2.getSpriteHeight(3);
        Graphics2.drawSpriteFrame(3, Graphics2.getScreenWidth() - spriteWidth, Graphics2.getScreenHeight() - spriteHeight, 0);
    }

    /**
     * Order matters: the bar and slots go first, particles over the slots, then score digits, the
     * pop, hints, and finally the edge arrows on top.
     */
    private static final void drawHud(Graphics graphics, TargetChaser targetChaser) {
        drawStatus(graphics);
        drawSlots(graphics);
        updateParticles();
        updateDisplayedScore(chaser);
        drawHudNumbers();
        updateScorePop();
        drawComboHint(graphics);
        drawBottomHint();
        drawFlowerPointers(graphics);
    }

    /**
     * Leaves menu state, plays reward row 0 and shows message 103.
     */
    private static final void beginGame() {
        menuActive = false;
        applyRewards(0);
        startMessage(103);
    }

    /**
     * Only menu item 1 is the name-entry screen handled here.
     */
    public static final void onNameTick() {
        if (GameMain.getCurrentItem() == 1) {
            editName();
        }
    }

    /**
     * One game tick. Pending tutorials run first, then the end-of-round countdown, then the start
     * countdown; with the game running it reads input, drains energy and updates the world.
     * Returning early in the countdowns means no input or movement happens then.
     */
    public static final void tickGame() {
        tickTutorial();
        // afterDelay is -1 when idle. endRound sets it to 30, and the score is saved on the
        // tick it reaches 0.
        if (afterDelay >= 0) {
            if (afterDelay == 0) {
                saveScoreIfNeeded();
            }
            afterDelay--;
            return;
        }
        // transitionDone is cleared only after renderWorld has painted at least once.
        if (transitionDone && painted) {
            transitionDone = false;
        }
        // menuDelay counts down each tick, and beginGame runs on the tick it reaches 0.
        if (menuDelay >= 0) {
            if (menuDelay == 0) {
                beginGame();
            }
            menuDelay--;
        }
        if (menuActive) {
            return;
        }
        // Toggles 4 and 7 end the round instead of playing it; toggle 1 ends it with a score of
        // 150000.
        if (!Graphics2.isToggleOn(4) && !Graphics2.isToggleOn(7)) {
            if (Graphics2.isToggleOn(1)) {
                chaser.score = 150000;
                endRound();
                return;
            }
            idleFrames++;
            TargetChaser targetChaser = chaser;
            int i = 0;
            int i2 = 0;
            // Fire held makes the chaser active.
            targetChaser.setActive(Graphics2.isFireHeld());
            boolean z = false;
            // i2 is 1 for up and -1 for down, i is -1 for left and 1 for right. A held diagonal,
            // checked last, overrides both.
            if (Graphics2.isUpHeld()) {
                z = true;
                i2 = 1;
            } else if (Graphics2.isDownHeld()) {
                z = true;
                i2 = -1;
            }
            if (Graphics2.isLeftHeld()) {
                z = true;
                steerOffset -= 50;
                i = -1;
            } else if (Graphics2.isRightHeld()) {
                z = true;
                steerOffset += 50;
                i = 1;
            }
            if (Graphics2.isUpRightHeld()) {
                z = true;
                steerOffset += 50;
                i2 = 1;
                i = 1;
            }
            if (Graphics2.isUpLeftHeld()) {
                z = true;
                steerOffset -= 50;
                i2 = 1;
                i = -1;
            }
            if (Graphics2.isDownRightHeld()) {
                z = true;
                steerOffset += 50;
                i2 = -1;
                i = 1;
            }
            if (Graphics2.isDownLeftHeld()) {
                z = true;
                steerOffset -= 50;
                i2 = -1;
                i = -1;
            }
            // Any held direction costs extra energy in updateSpeed before the chaser moves.
            updateSpeed(z);
            targetChaser.moveBy(i, i2);
            updateFrame();
            // The round ends once shownEnergy falls below zero.
            if (shownEnergy < 0) {
                endRound();
            }
            return;
        }
        endRound();
    }

    /**
     * Lowers energy by 1 to 5 per frame as bonusLevel goes from 0 to 1024, plus 2 while a
     * direction is held. tickAccum keeps the remainder below 1024. For example, bonusLevel 256
     * adds 2048 and lowers the target by 2.
     */
    private static final void updateSpeed(boolean z) {
        tickAccum += 1024 + (4096 * bonusLevel >> 10);
        if (tickAccum >= 1024) {
            energy -= tickAccum >> 10;
            if (z) {
                energy -= 2;
            }
            // Keeps only the fraction below 1024; whole units have already been taken from energy.
            tickAccum &= 0x3ff;
        }
        // Toggle 2 keeps energy full every tick.
        if (Graphics2.isToggleOn(2)) {
            energy = 1024;
        }
    }

    /**
     * Order matters: the chaser moves and is clamped before flowers refresh, so nearest-flower
     * data and camera follow this tick's position.
     */
    private static final void updateFrame() {
        // Set by drawOverlay after 15 flowers; it opens menu 25 on each tick while set.
        if (helpPending) {
            GameMain.showMenu(25, false);
        }
        chaser.update();
        chaser.clampToBounds();
        chaser.updateTransform();
        updateFlowers(chaser);
        updateSpecial();
        tickCombo();
        followChaser(chaser, true);
    }

    private static final void endRound() {
        // The round ends after a 30-tick pause in which tickGame does nothing but count down.
        afterDelay = 30;
        startMessage(104);
    }

    private static final void saveScoreIfNeeded() {
        // Skips saving when scoreGuard does not match hashString of guardStrings[19] minus
        // elapsedMs.
        if (scoreGuard != hashString(guardStrings[19]) - elapsedMs) {
            return;
        }
        submitScore();
        // Menu 8 when the round had no streak, no perfect combo, and all five tutorials are done;
        // menu 4, the results, otherwise.
        GameMain.showMenu(streakCount == 0 && perfectCount == 0 && allTutorialsDone() ? 8 : 4, false);
    }

    /**
     * Counts the shown score up and rebuilds the digits of each HUD row whose value changed.
     */
    private static final void updateDisplayedScore(TargetChaser targetChaser) {
        // Climbs by an eighth of the gap, at least 1, per paint, for example 800 behind gives
        // +100. It waits while a score pop is on screen.
        if (displayedScore < targetChaser.score && popValue == 0) {
            int step = MathUtil.atLeast(1, targetChaser.score - displayedScore >> 3);
            displayedScore += step;
        }
        scoreTargets[3] = displayedScore;
        int i = 0;
        for (int i2 = 0; i2 < 7; i2++) {
            int cell = Matrix.cell(28, i2, 4);
            int i3 = scoreTargets[i2];
            if (i3 != lastScores[i2]) {
                lastScores[i2] = i3;
                markDirty(Matrix.cell(28, i2, 2));
                int cell2 = Matrix.cell(28, i2, 5);
                // Caps the value at column 5 of table 28 and writes column 4 digits from the top
                // place down. For example, cap 99999 starts at place 10000, so 1234 becomes 0, 1,
                // 2, 3, 4.
                int i4 = i3 < cell2 ? i3 : cell2;
                int i5 = (cell2 + 1) / 10;
                int i6 = i;
                for (int i7 = 0; i7 < cell; i7++) {
                    int i8 = i4 / i5;
                    i4 -= i8 * i5;
                    i5 /= 10;
                    digitBuffer[i6++] = i8;
                }
            }
            // Rows follow each other in digitBuffer whether or not they changed, so offsets stay
            // fixed.
            i += cell;
        }
    }

    /**
     * Order matters: the scene must exist before the board is set as layer 0, and initHud needs
     * the sprite sizes.
     */
    public static final void initGame() {
        Vec2Pool.reset();
        MathUtil.initialize();
        initScene();
        board = new Board();
        scene.setLayer(0, board);
        chaser = new TargetChaser();
        initHud();
    }

    /**
     * Scene viewport covers the whole screen.
     */
    private static void updateViewport() {
        if (scene != null) {
            scene.setViewport(0, 0, Graphics2.getScreenWidth(), Graphics2.getScreenHeight());
        }
        halfW = Graphics2.getScreenWidth() >> 1;
        halfH = Graphics2.getScreenHeight() >> 1;
    }

    /**
     * Builds the level from tables 55, 54 and 53, then resets the game on it. z brackets the work
     * with loading message 99.
     */
    public static final void loadLevel(boolean z) {
        if (z) {
            GameMain.showMessage(99);
        }
        previousLevel = currentLevel;
        levelIndex = Matrix.cell(55, previousLevel, 1);
        levelId = Matrix.cell(54, levelIndex, 0);
        int cell = Matrix.cell(54, levelIndex, 1);
        int cell2 = Matrix.cell(54, levelIndex, 3);
        int cell3 = Matrix.cell(53, levelId, 0);
        board.clear();
        // The board and Matrix random generator share one seed from table 54, so a level is built
        // the same way each time.
        board.setSeed(cell);
        Matrix.seedRandom(cell);
        board.setRange(cell2, cell3);
        board.build();
        int i = board.worldTop;
        int i2 = board.worldHeight;
        // The world width in fixed point.
        int i3 = board.getPaddedWidth() - 32 << 10;
        Matrix.setRect(worldBounds, 0, i, i3, i2);
        int i4 = board.viewTop;
        int i5 = board.viewBottom;
        // View limits in pixels; the world width is shifted back from fixed point.
        Matrix.setRect(viewBounds, 0, i4, i3 >> shiftBits(), i5 - i4);
        System.gc();
        Thread.yield();
        // Insets the playfield 20000 (about 19.5 px) at the sides and 40000 (about 39 px) at top
        // and bottom, so flowers and the chaser stay off the borders.
        worldBounds[0] += 20000;
        worldBounds[2] -= 20000;
        worldBounds[1] += 40000;
        worldBounds[3] -= 40000;
        // initGrid reads worldBounds only while needsInit is set: each level builds its own
        // flower and tile grids from the 150 px cell.
        gridCellW = 153600;
        gridCellH = gridCellW;
        needsInit = true;
        resetGame(false);
        if (z) {
            GameMain.hideMessage();
        }
    }

    /**
     * Shows text i for 60 paints, aiming a quarter of the screen down and starting two font
     * heights above the top.
     */
    private static final void startMessage(int i) {
        messageId = i;
        messageFrames = 30;
        messageTargetY = halfH - (halfH >> 1);
        messageFrames <<= 1;
        messageY = -Graphics2.smallFontHeight << 1;
    }

    /**
     * Returns the loaded level to its start state. resetFlowers runs first because it calls
     * initGrid, which needs worldBounds from loadLevel.
     */
    public static final void resetGame(boolean z) {
        if (z) {
            GameMain.showMessage(99);
        }
        menuDelay = 0;
        afterDelay = -1;
        menuActive = true;
        messageFrames = -1;
        resetFlowers();
        chaser.reset();
        chaser.stop();
        // Snaps the camera to the reset chaser with no easing.
        followChaser(chaser, false);
        scene.reset();
        idleFrames = 0;
        painted = false;
        // -1 differs from any shown value, so every HUD row is rebuilt on the next paint.
        for (int i = 0; i < lastScores.length; i++) {
            lastScores[i] = -1;
        }
        markDirty(65535);
        if (z) {
            GameMain.hideMessage();
        }
        resetCombo();
        initSpecial();
        clearTutorial();
        // Starts at full energy with the base combo window of 300 ticks.
        startEnergy = maxEnergy;
        shownEnergy = startEnergy;
        energy = startEnergy;
        bonusLevel = 0;
        tickAccum = 0;
        resetSlots();
        initParticles();
        resetScorePop();
        displayedScore = 0;
        comboLevel = 0;
        comboTimer = 0;
        comboTimerMax = 300;
        comboWindow = 300;
        streakCount = 0;
        perfectCount = 0;
    }

    /**
     * Ignores z and marks all 16 HUD bits dirty.
     */
    public static final void clearDirty(boolean z) {
        markDirty(65535);
    }

    public static final void resetScores() {
        initScoreTable();
    }

    /**
     * Handles menu commands. Cases that break pass their action number to GameMain.dispatchAction,
     * and the others handle everything themselves and return.
     */
    public static final void dispatchCommand(int i, int i2) {
        int i3;
        switch (i) {
            // Command 9 first restores the level choice to the loaded level, then falls into case
            // 8.
            case 9:
                if (currentLevel != previousLevel) {
                    setLevel(previousLevel);
                }
            case 8:
                i3 = 7;
                break;
            // Commands 17 and 18 go to menu 25 when MathUtil.isMusicOn is true.
            case 17:
                if (MathUtil.isMusicOn()) {
                    GameMain.showMenu(25, false);
                    return;
                }
                i3 = 16;
                break;
            case 18:
                if (MathUtil.isMusicOn()) {
                    GameMain.showMenu(25, false);
                    return;
                }
                GameMain.showMenu(17, false);
                return;
            case 44:
                setLevel(i2);
                i3 = 7;
                break;
            case 63:
                setLevel(0);
                i3 = 7;
                break;
            case 64:
                i3 = 4;
                break;
            case 65:
                // When all tutorials are done, setting 5 is cleared so hints show again; otherwise
                // it is set to -1 so they stop. The label is updated and saved.
                GameMain.setSetting(5, allTutorialsDone() ? 0 : -1);
                showHintsLabel();
                GameMain.refreshMenu();
                GameMain.saveSettings();
                return;
            case 66:
                GameMain.setSetting(5, 0);
                showHintsLabel();
                GameMain.saveSettings();
                GameMain.showMenu(4, false);
                return;
            case 67:
                GameMain.showMenu(4, false);
                return;
            case 68:
                GameMain.showMenu(17, false);
                return;
            case 69:
                // Saves the entered name at the new high-score place and remembers that place in
                // setting 6, so the next entry starts from this name.
                GameMain.setSetting(17 + newScoreRank, packName(Matrix.getText(12)));
                GameMain.setSetting(6, newScoreRank);
                GameMain.saveSettings();
                GameMain.showMenu(3, false);
                return;
            default:
                return;
        }
        GameMain.dispatchAction(i3);
    }

    /**
     * Right and left move the cursor; up and down cycle the letter under it. The name
     * text is rebuilt only when something changed.
     */
    private static final void editName() {
        boolean z = false;
        if (Graphics2.consumeRight()) {
            nameCursor++;
            z = true;
        } else if (Graphics2.consumeLeft()) {
            nameCursor--;
            z = true;
        }
        nameCursor = MathUtil.clampValue(nameCursor, 0, 3);
        if (Graphics2.consumeUp()) {
            nameIdx[nameCursor] = (byte) (nameIdx[nameCursor] + 1);
            z = true;
        } else if (Graphics2.consumeDown()) {
            nameIdx[nameCursor] = (byte) (nameIdx[nameCursor] - 1);
            z = true;
        }
        // Keeps the letter index in the range MathUtil.clampValue allows for the alphabet length.
        nameIdx[nameCursor] = (byte) MathUtil.clampValue(nameIdx[nameCursor], 0, alphabet.length);
        // The name text and menu are rebuilt only when a key changed something.
        if (z) {
            for (int i = 0; i < 3; i++) {
                nameBytes[i] = alphabet[nameIdx[i]];
            }
            Matrix.setText(12, new String(nameBytes));
            GameMain.refreshMenu();
        }
    }

    /**
     * Packs the first three bytes into one int, first byte lowest. For example, "ABC" gives 65 +
     * (66 << 8) + (67 << 16) = 4407873. A string shorter than three bytes throws.
     */
    private static final int packName(String str) {
        if (str == null) {
            return 0;
        }
        byte[] bytes = str.getBytes();
        int i = 0;
        for (int i2 = 0; i2 < 3; i2++) {
            i |= (bytes[i2] & 255) << (i2 << 3);
        }
        return i;
    }

    /**
     * Settings 7 to 16 hold the ten default scores, 105000 down to 15000 in steps of 10000.
     * Settings 17 to 26 hold packed names, and setting 6 is the last entry's place, -1 for none.
     */
    private static void initScoreTable() {
        GameMain.setSetting(7, 105000);
        GameMain.setSetting(8, 95000);
        GameMain.setSetting(9, 85000);
        GameMain.setSetting(10, 75000);
        GameMain.setSetting(11, 65000);
        GameMain.setSetting(12, 55000);
        GameMain.setSetting(13, 45000);
        GameMain.setSetting(14, 35000);
        GameMain.setSetting(15, 25000);
        GameMain.setSetting(16, 15000);
        GameMain.setSetting(6, -1);
        // Names come from texts 107 to 116 when they exist. Otherwise scoreDirty makes onMenuItem
        // run this again later.
        if (Matrix.getText(107) != null) {
            for (int i = 0; i < 10; i++) {
                GameMain.setSetting(17 + i, packName(Matrix.getText(107 + i)));
            }
            return;
        }
        scoreDirty = true;
    }

    /**
     * Inverse of packName: the low byte becomes the first character.
     */
    private static final String unpackName(int i) {
        for (int i2 = 0; i2 < 3; i2++) {
            nameBytes[i2] = (byte) ((i >> (i2 << 3)) & 255);
        }
        return new String(nameBytes);
    }

    /**
     * Unpacks a name and also finds each character's index in alphabet for editing. A character
     * not in alphabet leaves its index unchanged.
     */
    private static final void unpackNameInto(int i) {
        for (int i2 = 0; i2 < 3; i2++) {
            byte b = (byte) ((i >> (i2 << 3)) & 255);
            nameBytes[i2] = b;
            boolean z = false;
            for (int i3 = 0; i3 < alphabet.length && !z; i3++) {
                if (alphabet[i3] == b) {
                    nameIdx[i2] = (byte) i3;
                    z = true;
                }
            }
        }
    }

    /**
     * Inserts the round's score. When it places, it prepares name entry starting from the last
     * name entered, or from index 1 for each character when there is none.
     */
    private static void submitScore() {
        int i;
        if ((i = GameMain.getSetting(6)) != -1) {
            unpackNameInto(GameMain.getSetting(17 + i));
        }
        newScoreRank = insertScore(chaser.score);
        if (newScoreRank != -1) {
            nameCursor = 0;
            if (i == -1) {
                for (int i2 = 0; i2 < 3; i2++) {
                    nameIdx[i2] = 1;
                    nameBytes[i2] = alphabet[nameIdx[i2]];
                }
            }
            Matrix.setText(12, new String(nameBytes));
            // Entry argument 1 of item 4 is set for a placed score and 0 otherwise.
            GameMain.setEntryArg(4, 0, 1);
            return;
        }
        GameMain.setEntryArg(4, 0, 0);
    }

    /**
     * Finds the first place whose score is strictly lower, shifts that place and the ones below it
     * down one (dropping the tenth), and writes the score there. For example, 90000 in the default
     * table takes place 2. A tie goes below the existing entry. The name at the new place is left
     * for command 69.
     */
    private static int insertScore(int i) {
        for (int i2 = 0; i2 < 10; i2++) {
            if (i > GameMain.getSetting(7 + i2)) {
                for (int i3 = 9; i3 >= i2 + 1; i3--) {
                    GameMain.setSetting(7 + i3, GameMain.getSetting(7 + i3 - 1));
                    GameMain.setSetting(17 + i3, GameMain.getSetting(17 + i3 - 1));
                }
                GameMain.setSetting(7 + i2, i);
                return i2;
            }
        }
        return -1;
    }

    private static final void showScores() {
        int cell = Matrix.cell(29, 0, 0);
        int i = chaser.score;
        // Takes the last of the first 15 rows of table 29 whose threshold in column 1 the score
        // exceeds, and row 0 when none does.
        for (int i2 = 0; i2 < 15; i2++) {
            if (i > Matrix.cell(29, i2, 1)) {
                cell = Matrix.cell(29, i2, 0);
            }
        }
        scoreNames[0] = Matrix.getText(cell);
        scoreNames[1] = Matrix.getText(88);
        scoreNames[2] = new StringBuffer().append("").append(chaser.score).toString();
        // A placed score swaps text 88 for text 105 in the results.
        if (newScoreRank != -1) {
            scoreNames[1] = Matrix.getText(105);
        }
        Matrix.setParameterList(11, scoreNames);
        GameMain.setViewHeight(Graphics2.getScreenHeight() - Matrix.rowCount(4) - Graphics2.headerHeight);
        GameMain.showIcon(-1);
    }

    private static final void showAppInfo() {
        Matrix.setParameterList(10, new String[]{GameMain.getAppInfo(0), GameMain.getAppInfo(1), GameMain.getAppInfo(2)});
    }

    private static final void showInstructions(boolean z) {
        // Builds the help text once, unless z forces a rebuild.
        if (helpShown && !z) {
            return;
        }
        helpShown = true;
        if (MathUtil.isMusicOn()) {
            Matrix.setParameters(9, Matrix.getText(90), "");
            return;
        }
        if (MathUtil.hasSave()) {
            Matrix.setText(8, Matrix.getText(-1));
            Matrix.setParameters(9, Matrix.getText(90), Matrix.getText(8));
            return;
        }
        Matrix.setParameter(9, Matrix.getText(90));
    }

    private static final void showAbout() {
        Matrix.setParameters(6, GameMain.getAppInfo(0), Matrix.getText(83));
    }

    private static final void showHintsLabel() {
        Matrix.setText(13, Matrix.getText(allTutorialsDone() ? 58 : 57));
    }

    public static final void onMenuItem(int i) {
        // The menu hook does nothing unless menuGuard matches hashString of guardStrings[15] minus
        // elapsedMs.
        if (menuGuard != hashString(guardStrings[15]) - elapsedMs) {
            return;
        }
        GameMain.restoreViewHeight();
        GameMain.setIcon(27, true);
        boolean z = i != 17;
        GameMain.setShowIndicators(z);
        int i2;
        switch (i) {
            case 0:
            case 2:
            case 3:
                // Menus 0, 2 and 3 finish a pending score-table set-up and save it.
                if (scoreDirty) {
                    scoreDirty = false;
                    initScoreTable();
                    GameMain.saveSettings();
                    return;
                }
                return;
            // Menus 8 and 20 shorten the view by seven eighths of sprite 22's height, then fall
            // into case 1 and clear the icon.
            case 8:
            case 20:
                GameMain.setViewHeight(Graphics2.getScreenHeight() - Graphics2.getSpriteHeight(22) * 7 / 8);
            case 1:
                i2 = -1;
                break;
            case 4:
                showScores();
                return;
            case 6:
                showHintsLabel();
                return;
            case 9:
                showInstructions(false);
                return;
            case 14:
                showAppInfo();
                return;
            // Title menu 17 stops sound and arms a 5000 ms timeout, or 2000 when
            // MathUtil.isMusicOn is true.
            case 17:
                GameMain.stopSound();
                timeoutTimer = 5000;
                if (MathUtil.isMusicOn()) {
                    GameMain.setItemData(17, 3, (byte) -1);
                    GameMain.setItemData(17, 4, (byte) -1);
                    timeoutTimer = 2000;
                } else if (MathUtil.hasVibration()) {
                    GameMain.setItemData(17, 3, (byte) 15);
                }
                i2 = -1;
                break;
            // Menu 25 arms its own 5000 ms timeout for tickTimers.
            case 25:
                bonusTimer = 5000;
                showAbout();
                return;
            case 26:
                showAbout();
                return;
            default:
                return;
        }
        GameMain.showIcon(i2);
    }

    private static final void setLevel(int i) {
        currentLevel = i;
    }

    /**
     * Decides whether menu entry i is shown. Entries not listed are always shown.
     */
    public static final boolean checkAvailability(int i) {
        switch (i) {
            case 11:
                return isGameRunning();
            case 13:
                if (MathUtil.isMusicOn()) {
                    return false;
                }
                return MathUtil.hasSave();
            case 14:
                if (MathUtil.isMusicOn()) {
                    // Entry 14 also calls MathUtil.resetSave before asking MathUtil.hasSave.
                    MathUtil.resetSave();
                    return MathUtil.hasSave();
                }
                return false;
            case 15:
                return MathUtil.isMusicOn();
            case 16:
                if (!MathUtil.isMusicOn()) {
                    return true;
                }
                return false;
            case 17:
                if (!GameMain.backPressed) {
                    return true;
                }
                return false;
            case 18:
                return MathUtil.levelExists(0);
            case 19:
                return MathUtil.levelExists(1);
            case 20:
                return MathUtil.levelExists(2);
            case 21:
                return MathUtil.levelExists(3);
            case 22:
                return MathUtil.levelExists(4);
            case 23:
                return MathUtil.levelExists(5);
            default:
                return true;
        }
    }

    public static final void resetToMenu() {
        MathUtil.verify("P3TG0TJ0H");
        showInstructions(true);
    }

    public static final void drawMenuText(Graphics graphics, Font font, int i, String str, int i2, int i3, int i4) {
        // Compares references, so only the exact string object held as text 12, the name being
        // entered, is drawn cell by cell.
        if (str == Matrix.getText(12)) {
            graphics.setFont(font);
            int i5 = i2;
            int i6 = i3 + 2;
            // Fixed cell width: the width of 'O' plus 3, rounded down to even. For example, 7 px
            // gives 10.
            int charWidth = (Graphics2.charWidth('O') + 3) & ~1;
            // Starts one cell left of i2, so the middle of the three characters lands on i2.
            int i7 = i5 - ((charWidth * 2) >> 1);
            for (int i8 = 0; i8 < 3; i8++) {
                // The cursor box blinks every 4 frames behind the selected character.
                if (i8 == nameCursor && ((Graphics2.getFrameCount() >> 2) & 1) != 0) {
                    graphics.setColor(-3402);
                    graphics.fillRect(i7 - (charWidth >> 1), i6 - 2, charWidth, Graphics2.fontHeight());
                }
                graphics.setColor(i);
                graphics.drawChar(str.charAt(i8), i7, i6, i4);
                i7 += charWidth;
            }
            return;
        }
        GameMain.drawText(graphics, font, i, str, i2, i3, i4);
    }

    public static final void drawScoreList(Graphics graphics, int i) {
        int i2 = i;
        Font font = Graphics2.headerFont;
        for (int i3 = 0; i3 < 10; i3++) {
            // The place just won is highlighted only on menu 3.
            int i4 = GameMain.getCurrentItem() == 3 && i3 == newScoreRank ? -3407872 : -10872824;
            GameMain.drawText(graphics, font, i4, unpackName(GameMain.getSetting(17 + i3)), 8, i2, 20);
            GameMain.drawText(graphics, font, i4, new StringBuffer().append("").append(GameMain.getSetting(7 + i3)).toString(), Graphics2.getScreenWidth() - 4, i2, 24);
            i2 += Graphics2.headerHeight;
        }
    }

    /**
     * Picks a row text colour. On menu 17 it is unchanged. The -3402 selection colour also fills a
     * full-width bar behind the row. A row with i3 of -1 always gets -3407872.
     */
    public static final int pickColor(Graphics graphics, int i, int i2, int i3) {
        if (GameMain.getCurrentItem() == 17) {
            return i;
        }
        if (i == -3402) {
            graphics.setColor(i);
            graphics.fillRect(0, i2, Graphics2.getScreenWidth(), Graphics2.headerHeight);
            if (i3 == -1) {
                return -3407872;
            }
            return -10872824;
        }
        if (i3 == -1) {
            return -3407872;
        }
        return i;
    }

    /**
     * Draws a white panel framed with sprite 20: frames 4 and 5 tile the top and bottom edges, 6
     * and 7 the left and right edges, and 0 to 3 are the corners. Sprite 21 is placed under the
     * panel.
     */
    private static final void drawPanel(Graphics graphics, int i, int i2, int i3, int i4) {
        int spriteWidth = Graphics2.getSpriteWidth(20);
        int spriteHeight = Graphics2.getSpriteHeight(20);
        graphics.setColor(-1);
        graphics.fillRect(i + spriteWidth, i2 + spriteHeight, i3 - i - spriteWidth, i4 - i2 - spriteHeight);
        int i5 = i2;
        for (int i6 = i + spriteWidth; i6 < i3 - spriteWidth; i6 += spriteWidth) {
            Graphics2.drawSpriteFrame(20, i6, i5, 4);
        }
        Graphics2.drawSpriteFrame(20, i3 - spriteWidth, i5, 4);
        int i7 = i4;
        for (int i8 = i + spriteWidth; i8 < i3 - spriteWidth; i8 += spriteWidth) {
            Graphics2.drawSpriteFrame(20, i8, i7, 5);
        }
        Graphics2.drawSpriteFrame(20, i3 - spriteWidth, i7, 5);
        int i9 = i;
        int i10;
        // Side pieces step down one sprite height at a time; a final piece is drawn flush with the
        // bottom corner so that no gap is left.
        for (int i11 = i2; (i10 = i11 + spriteHeight) < i4 - spriteHeight; i11 = i10) {
            Graphics2.drawSpriteFrame(20, i9, i10, 6);
        }
        Graphics2.drawSpriteFrame(20, i9, i4 - spriteHeight, 6);
        int i12 = i3;
        int i13;
        for (int i14 = i2; (i13 = i14 + spriteHeight) < i4 - spriteHeight; i14 = i13) {
            Graphics2.drawSpriteFrame(20, i12, i13, 7);
        }
        Graphics2.drawSpriteFrame(20, i12, i4 - spriteHeight, 7);
        Graphics2.drawSpriteFrame(20, i, i2, 0);
        Graphics2.drawSpriteFrame(20, i3, i2, 1);
        Graphics2.drawSpriteFrame(20, i, i4, 2);
        Graphics2.drawSpriteFrame(20, i3, i4, 3);
        Graphics2.drawSpriteFrame(21, Graphics2.getScreenWidth() / 3, i4 + spriteHeight - 2, 0);
    }

    private static final void drawBackground(int i, int i2) {
        Graphics graphics = Graphics2.getGraphics();
        int spriteWidth = Graphics2.getSpriteWidth(19);
        int spriteHeight = Graphics2.getSpriteHeight(19);
        // Offsets cycle through one tile size and start one tile off screen, so the pattern
        // scrolls 1 px every 2 frames without a gap at the edges.
        int frameCount = (Graphics2.getFrameCount() >> 1) % spriteWidth - spriteWidth;
        int frameCount2 = -((Graphics2.getFrameCount() >> 1) % spriteHeight) - spriteHeight;
        int i3 = frameCount;
        for (int i4 = frameCount2; i4 < Graphics2.getScreenHeight(); i4 += spriteHeight) {
            for (; i3 < Graphics2.getScreenWidth(); i3 += spriteWidth) {
                Graphics2.drawSpriteFrame(19, i3, i4, 1);
            }
            i3 = frameCount;
        }
        int spriteWidth2 = Graphics2.getSpriteWidth(20);
        Graphics2.getSpriteHeight(20);
        // Panel spans from the header to one font height below i2, inset i on the left and by a
        // frame width on the right.
        drawPanel(graphics, i, GameMain.getHeaderBottom(), Graphics2.getScreenWidth() - i - spriteWidth2, i2 + Graphics2.fontHeight());
        Graphics2.drawSpriteFrame(22, Graphics2.getScreenWidth(), Graphics2.getScreenHeight() + 8, 0);
    }

    private static final void drawTitleScreen() {
        Graphics graphics = Graphics2.getGraphics();
        graphics.setColor(-1);
        graphics.fillRect(0, 0, Graphics2.getScreenWidth(), Graphics2.getScreenHeight());
        Graphics2.drawSpriteAt(1, Graphics2.getScreenWidth() >> 1, Graphics2.getScreenHeight() >> 1, 3);
        graphics.setColor(0);
        graphics.setFont(Graphics2.smallFont);
        Graphics2.drawText(Matrix.getText(86), Graphics2.getScreenWidth() >> 1, 0, 17);
        int i = Graphics2.smallFontHeight + 1;
        Graphics2.drawText(Matrix.getText(87), Graphics2.getScreenWidth() >> 1, i, 17);
    }

    private static final void drawResultScreen(int i) {
        Graphics graphics = Graphics2.getGraphics();
        graphics.setColor(0);
        graphics.fillRect(0, 0, Graphics2.getScreenWidth(), Graphics2.getScreenHeight());
        Graphics2.drawSpriteAt(4, Graphics2.getScreenWidth() >> 1, Graphics2.getScreenHeight() - 2, 33);
        int rowCount = Matrix.rowCount(4);
        int spriteWidth = Graphics2.getSpriteWidth(20);
        int spriteHeight = Graphics2.getSpriteHeight(20);
        drawPanel(graphics, i, GameMain.getHeaderBottom(), Graphics2.getScreenWidth() - i - spriteWidth, Graphics2.getScreenHeight() - rowCount - spriteHeight - 4);
        int colCount = Matrix.colCount(4);
        int rowCount2 = Matrix.rowCount(4);
        int spriteWidth2 = Graphics2.getSpriteWidth(23);
        int spriteHeight2 = Graphics2.getSpriteHeight(23);
        // Perfect and streak counts are drawn next to their sprites, one row above the other, near
        // the bottom.
        int i2 = colCount / 20;
        int i3 = Graphics2.getScreenHeight() - 2 - rowCount2 * 3 / 4 - (spriteHeight2 >> 1);
        int i4 = i3;
        Graphics2.drawSpriteFrame(24, i2, i4, 0);
        graphics.setColor(-1);
        int i5 = i2 + spriteWidth2 * 5 / 4;
        Graphics2.drawText(new StringBuffer().append("x").append(perfectCount).toString(), i5, i4 + (spriteHeight2 >> 1), 20);
        int i6 = colCount / 20;
        int i7 = i3 + spriteHeight2 + 2;
        Graphics2.drawSpriteFrame(23, i6, i7, 0);
        int i8 = i6 + spriteWidth2 * 5 / 4;
        Graphics2.drawText(new StringBuffer().append("x").append(streakCount).toString(), i8, i7 + (spriteHeight2 >> 1), 20);
        // Two sprites fly up from the corner, each with position, velocity and life in five slots
        for (int i9 = 0; i9 < 2; i9++) {
            int i10 = i9 * 5;
            // A flyer whose life has run out restarts near the bottom-right corner with a random
            // drift, an upward speed of 1 to 2 px a frame and 20 to 30 frames of life.
            if (flyerState[i10 + 4] <= 0) {
                flyerState[i10 + 0] = Graphics2.getScreenWidth() - 2 - 36 << 10;
                flyerState[i10 + 1] = Graphics2.getScreenHeight() - 2 - 35 << 10;
                flyerState[i10 + 2] = Graphics2.randomRange(-512, 512);
                flyerState[i10 + 3] = Graphics2.randomRange(-2048, -1024);
                flyerState[i10 + 4] = Graphics2.randomRange(20, 30);
            } else {
                flyerState[i10 + 0] += flyerState[i10 + 2];
                flyerState[i10 + 1] += flyerState[i10 + 3];
                flyerState[i10 + 4] = flyerState[i10 + 4] - 1;
            }
            Graphics2.drawSpriteFrame(25, flyerState[i10 + 0] >> 10, flyerState[i10 + 1] >> 10, 0);
        }
    }

    private static final void drawDefaultBackground() {
        Graphics graphics = Graphics2.getGraphics();
        int headerOffset = GameMain.getHeaderBottom();
        graphics.setColor(-9830358);
        graphics.fillRect(0, 0, Graphics2.getScreenWidth(), headerOffset);
        int spriteWidth = Graphics2.getSpriteWidth(19);
        int spriteHeight = Graphics2.getSpriteHeight(19);
        int i = 0;
        int i2 = headerOffset;
        int i3 = 0;
        while (i2 < Graphics2.getScreenHeight()) {
            for (; i < Graphics2.getScreenWidth(); i += spriteWidth) {
                Graphics2.drawSpriteFrame(19, i, i2, i3);
            }
            i = 0;
            i2 += spriteHeight;
            // The first tile row under the header uses frame 0 and every later row frame 1.
            i3 = 1;
        }
    }

    /**
     * Called at a 50 ms step. It fires action 16 when menu 17 times out and action 68 when menu 25
     * does, returning true on those ticks. 5000 ms lasts 100 calls.
     */
    public static final boolean tickTimers() {
        switch (GameMain.getCurrentItem()) {
            case 17:
                timeoutTimer -= 50;
                if (timeoutTimer < 0) {
                    GameMain.dispatchAction(16);
                    return true;
                }
                break;
            case 25:
                bonusTimer -= 50;
                if (bonusTimer < 0) {
                    GameMain.dispatchAction(68);
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Chooses a background by menu id: results for 4, scrolling panel for 8 and 20, the title for
     * 17, tiled rows otherwise.
     */
    public static final void drawScreenBackground(int i, int i2, int i3, int i4) {
        switch (i) {
            case 4:
                drawResultScreen(i3);
                return;
            case 8:
            case 20:
                drawBackground(i3, i4);
                return;
            case 17:
                drawTitleScreen();
                return;
            default:
                drawDefaultBackground();
                return;
        }
    }

    /**
     * Returns column 0 of table 37 for row i, or 0 when flowerGuard does not match.
     */
    private static int lookupSetting(int i) {
        if (flowerGuard != hashString(guardStrings[3]) - elapsedMs) {
            return 0;
        }
        return Matrix.cell(37, i, 0);
    }

    /**
     * Clears every slot only when resetGuard matches.
     */
    private static void resetStats() {
        if (resetGuard != hashString(guardStrings[13]) - elapsedMs) {
            return;
        }
        for (int i = 0; i < playTimes.length; i++) {
            playTimes[i] = 0;
        }
    }

    private static void initStats() {
        playTimes = new int[5];
        resetStats();
    }

    /**
     * Stores the value in the first empty (zero) slot unless some slot already holds it.
     */
    private static void recordStat(AudioPlayer statsSink, int i) {
        int lookupSetting = lookupSetting(i);
        int i2 = -1;
        for (int i3 = 0; i3 < playTimes.length; i3++) {
            if (playTimes[i3] == 0 && i2 == -1) {
                i2 = i3;
            }
            if (playTimes[i3] == lookupSetting) {
                return;
            }
        }
        playTimes[i2] = lookupSetting;
    }

    /**
     * Records rows 0 to 3 of table 37. This runs only when statsGuard matches, and it creates the
     * slots on first use. statsSink is passed along but not read.
     */
    public static final void recordStats(AudioPlayer statsSink) {
        if (statsGuard != hashString(guardStrings[8]) - elapsedMs) {
            return;
        }
        if (playTimes == null) {
            initStats();
        }
        recordStat(statsSink, 0);
        recordStat(statsSink, 1);
        recordStat(statsSink, 2);
        recordStat(statsSink, 3);
    }

    private static void initScene() {
        if (scene == null) {
            scene = createScene();
        }
        updateViewport();
    }

    private static final Scene createScene() {
        return new Scene();
    }

    /**
     * Runs once after each needsInit: sizes the flower grid from worldBounds and allocates its
     * records. It then builds the tile grid, seeds RandomSource with a fixed value so layouts
     * repeat, and loads combos and tutorials.
     */
    private static void initGrid() {
        if (needsInit) {
            viewXRange = new Vec2(0, 0);
            viewYRange = new Vec2(0, 0);
            flowerTypes = Matrix.rowCount(59);
            maxCandidates = flowerTypes;
            flowerCols = Matrix.colCount(59);
            worldMinX = worldBounds[0];
            worldMaxX = worldBounds[2];
            worldMinY = worldBounds[1];
            worldMaxY = worldBounds[3];
            // Whole cells fitting the world, then the cell size widened so the cells cover it
            // exactly. For example, 1600 px (1638400) with 150 px cells gives 10 columns of
            // 163840.
            gridW = (worldMaxX - worldMinX) / gridCellW;
            gridH = (worldMaxY - worldMinY) / gridCellH;
            gridCellW = (worldMaxX - worldMinX) / gridW;
            gridCellH = (worldMaxY - worldMinY) / gridH;
            // Flowers fill 591/1024, about 58 percent, of the cells. For example, 80 cells give 46
            // flowers. Two spare records are allocated beyond that.
            maxFlowers = 591 * gridW * gridH >> 10;
            flowerRecords = new int[maxFlowers + 2][];
            for (int i = 0; i < maxFlowers + 2; i++) {
                flowerRecords[i] = new int[7];
            }
            flowerGrid = new short[gridW][];
            for (int i2 = 0; i2 < gridW; i2++) {
                flowerGrid[i2] = new short[gridH];
            }
            flowerTiles = new int[flowerTypes][];
            for (int i3 = 0; i3 < flowerTypes; i3++) {
                flowerTiles[i3] = new int[flowerCols];
            }
            nearestFlower = new int[flowerTypes];
            bestDist = new long[flowerTypes];
            initTileGrid();
            RandomSource.seed(31384454);
            initCombos();
            initTutorial();
            needsInit = false;
        }
    }

    /**
     * Empties the grid, reloads the per-type data from table 59 and fills the field to maxFlowers.
     * Passing no chaser skips the on-screen and nearest-flower rules, so the start layout can
     * place flowers anywhere free.
     */
    private static void resetFlowers() {
        initGrid();
        flowerCount = 0;
        for (int i = 0; i < gridH; i++) {
            for (int i2 = 0; i2 < gridW; i2++) {
                flowerGrid[i2][i] = -1;
            }
        }
        for (int i3 = 0; i3 < flowerTypes; i3++) {
            for (int i4 = 0; i4 < flowerCols; i4++) {
                flowerTiles[i3][i4] = Matrix.cell(59, i3, i4);
            }
        }
        for (int i5 = 0; i5 < maxFlowers; i5++) {
            spawnFlower(null);
        }
    }

    private static int countActiveFlowers() {
        int i = 0;
        for (int i2 = 0; i2 < flowerCount; i2++) {
            if (!isCollected(flowerRecords[i2])) {
                i++;
            }
        }
        return i;
    }

    /**
     * Changes the type of a tenth of the active flowers, chosen at random and skipping special and
     * collected ones, to type 0, then refreshes the nearest flowers.
     */
    private static void pruneFlowers() {
        int i = countActiveFlowers() / 10;
        while (i > 0) {
            int nextInt = RandomSource.nextInt(0, flowerCount);
            if (flowerRecords[nextInt][0] == -2 || isCollected(flowerRecords[nextInt])) {
                continue;
            }
            flowerRecords[nextInt][0] = 0;
            i--;
        }
        updateNearest(chaser);
    }

    /**
     * A flower may go in a free cell at least 200 px (204800) from any tile. With a chaser it must
     * also be off screen and no closer than the current nearest flower of its type.
     */
    private static boolean isValidPlacement(Vec2 vec2, Vec2 vec22, TargetChaser targetChaser, int i) {
        int worldX = gridToWorldX(vec2.x, vec22.x);
        int worldY = gridToWorldY(vec2.y, vec22.y);
        if (!isCellFree(vec2.x, vec2.y)) {
            return false;
        }
        if (hasTileWithin(worldX, worldY, 204800)) {
            return false;
        }
        if (targetChaser == null) {
            return true;
        }
        int posX = targetChaser.posX;
        int posY = targetChaser.posY;
        if (isOnScreen(worldX, worldY)) {
            return false;
        }
        if (isCloserThanNearest(worldX, worldY, posX, posY, i)) {
            return false;
        }
        return true;
    }

    /**
     * Draws 100 minus RandomSource.nextInt(0, 100) and takes the first type whose column 1
     * threshold is at least that. Once maxCandidates equals the type count, the loop repeats until
     * some type matches. It falls back to type 0.
     */
    private static int pickFlowerType() {
        int i = -1;
        while (flowerTypes - i > maxCandidates) {
            // A draw is compared against cumulative thresholds, so a type's share is the gap
            // between its threshold and the previous one.
            int nextInt = 100 - RandomSource.nextInt(0, 100);
            for (int i2 = 0; i2 < flowerTypes; i2++) {
                if (nextInt <= flowerTiles[i2][1]) {
                    i = i2;
                    break;
                }
            }
        }
        if (i == -1) {
            return 0;
        }
        return i;
    }

    private static void spawnFlower(TargetChaser targetChaser) {
        spawnFlowerAt(targetChaser, pickFlowerType());
    }

    /**
     * Picks a random matching cell, counting matches in column-major order, with the count drawn
     * from 1 up to the cell count minus i minus 2. If fewer cells match, the last match is used; it
     * returns false when none matches.
     */
    private static boolean findGridCell(Vec2 vec2, int i, short[][] sArr, int i2, int i3, int i4) {
        try {
            int i5 = (i3 * i4) - i;
            int i6 = 0;
            int nextInt = RandomSource.nextInt(1, Math.max(2, i5 - 1));
            int i7 = -1;
            int i8 = -1;
            for (int i9 = 0; i9 < i3; i9++) {
                for (int i10 = 0; i10 < i4; i10++) {
                    if (sArr[i9][i10] == i2) {
                        i7 = i9;
                        i8 = i10;
                        if (++i6 == nextInt) {
                            vec2.set(i9, i10);
                            return true;
                        }
                    }
                }
            }
            if (i7 == -1 || i8 == -1) {
                return false;
            }
            vec2.set(i7, i8);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Random offset inside a cell in fixed point: 30 px (30720) from the left and right, 70 px
     * (71680) from the bottom, and 30 px from the top only on row 0.
     */
    private static void randomCell(Vec2 vec2, Vec2 vec22) {
        int i = gridCellW - 30720;
        int i2 = 0;
        int i3 = gridCellH - 71680;
        if (vec22.y == 0) {
            i2 = 30720;
        }
        vec2.set(RandomSource.nextInt(30720, i), RandomSource.nextInt(i2, i3));
    }

    /**
     * Makes up to 20 attempts, each picking a free cell and a fresh offset. If every attempt
     * fails, no flower is added.
     */
    private static void spawnFlowerAt(TargetChaser targetChaser, int i) {
        Vec2 vec2 = Vec2.point;
        vec2.set(0, 0);
        Vec2 vec22 = Vec2.offset;
        vec22.set(0, 0);
        for (int i2 = 0; i2 < 20; i2++) {
            if (findGridCell(vec2, flowerCount, flowerGrid, -1, gridW, gridH)) {
                randomCell(vec22, vec2);
                if (isValidPlacement(vec2, vec22, targetChaser, i)) {
                    addFlower(i, vec2.x, vec2.y, vec22.x, vec22.y);
                    return;
                }
            }
        }
    }

    private static void addFlower(int i, int i2, int i3, int i4, int i5) {
        // Type -2 is the special flower; its record index is remembered for later lookups.
        if (i == -2) {
            lastFlowerIdx = flowerCount;
        }
        flowerGrid[i2][i3] = flowerCount;
        int[] iArr = flowerRecords[flowerCount];
        iArr[0] = i;
        iArr[1] = i2;
        iArr[2] = i3;
        iArr[3] = i4;
        iArr[4] = i5;
        iArr[5] = 0;
        // Starting frames are seeded from twice the column, clamped or wrapped by rollRange, so
        // neighbouring flowers animate out of step.
        iArr[6] = rollRange(iArr[5], i2 + i2);
        flowerCount++;
    }

    // Removes a flower by moving the last record into its slot.
    private static void removeFlower(short s) {
        int[] iArr = flowerRecords[s];
        int i = iArr[1];
        int i2 = iArr[2];
        // Removing a cell that is already empty does nothing, so a second call for the same record
        // is ignored.
        if (flowerGrid[i][i2] != -1) {
            flowerGrid[i][i2] = -1;
            if (isSpecialFlower(s)) {
                lastFlowerIdx = -1;
            }
            // The last record moves into the freed slot, its grid cell and special index are
            // updated, and the removed array is parked past the end for reuse.
            if (s != flowerCount - 1) {
                int[] iArr2 = flowerRecords[flowerCount - 1];
                flowerRecords[s] = iArr2;
                flowerGrid[iArr2[1]][iArr2[2]] = s;
                flowerRecords[flowerCount - 1] = iArr;
                if (iArr2[0] == -2) {
                    lastFlowerIdx = s;
                }
            }
            flowerCount--;
        }
    }

    private static boolean isCellFree(int i, int i2) {
        if (flowerGrid[i][i2] == -1) {
            return true;
        }
        return false;
    }

    private static boolean hasTileWithin(int i, int i2, int i3) {
        if (findTileNear(i, i2, (long) i3) != -1) {
            return true;
        }
        return false;
    }

    /**
     * The special type -2 and types with no nearest flower never count as closer.
     */
    private static boolean isCloserThanNearest(int i, int i2, int i3, int i4, int i5) {
        long distSq = distSq(i, i2, i3, i4, false);
        if (i5 == -2) {
            return false;
        }
        if (nearestFlower[i5] == -1) {
            return false;
        }
        if (distSq < flowerDistance(flowerRecords[nearestFlower[i5]], i3, i4, false)) {
            return true;
        }
        return false;
    }

    /**
     * Squared distance in fixed point with 10 fraction bits. For example, 10 px apart (10240)
     * gives 102400, that is 100 square pixels. z halves the y gap before squaring.
     */
    private static long distSq(int i, int i2, int i3, int i4, boolean z) {
        long j = i - i3;
        long j2 = j * j;
        long j3 = i2 - i4;
        if (z) {
            j3 >>= 1;
        }
        return j2 + j3 * j3 >> 10;
    }

    private static long flowerDistance(int[] iArr, int i, int i2, boolean z) {
        return distSq(flowerX(iArr), flowerY(iArr), i, i2, z);
    }

    private static void updateFlowers(TargetChaser targetChaser) {
        // Refills the field up to maxFlowers each tick before finding the nearest flowers.
        int i = maxFlowers - flowerCount;
        for (int i2 = 0; i2 < i; i2++) {
            spawnFlower(targetChaser);
        }
        updateNearest(targetChaser);
        int i3;
        // shownEnergy rises toward energy by 10 per frame but drops to it at once. For
        // example, 500 moving toward 600 becomes 510, while toward 400 it becomes 400.
        if (Math.abs(shownEnergy - energy) >= 10) {
            if (shownEnergy < energy) {
                i3 = shownEnergy + 10;
            } else {
                if (shownEnergy <= energy) {
                    return;
                }
                i3 = energy;
            }
        } else {
            i3 = energy;
        }
        shownEnergy = i3;
    }

    /**
     * Recomputes the closest uncollected flower of each type to the chaser, or to its target while
     * chasing, and removes collected flowers once they are off screen.
     */
    private static void updateNearest(TargetChaser targetChaser) {
        try {
            // Grid arrays may not exist yet.
            if (needsInit) {
                return;
            }
            for (int i = 0; i < flowerTypes; i++) {
                nearestFlower[i] = -1;
                bestDist[i] = Integer.MAX_VALUE;
            }
            int i2;
            int i3;
            if (targetChaser.chasing) {
                i2 = targetChaser.targetX;
                i3 = targetChaser.targetY;
            } else {
                i2 = targetChaser.posX;
                i3 = targetChaser.posY;
            }
            for (short s = 0; s < flowerCount; s = (short) (s + 1)) {
                int[] iArr = flowerRecords[s];
                // A collected flower stays drawn until it leaves the screen. When a flower is
                // removed, the record swapped into its slot is checked on the next pass.
                if (isCollected(iArr)) {
                    updateFlower(s);
                } else {
                    long flowerDistance;
                    // The special flower has no type slot and is skipped here.
                    if (iArr[0] != -2 && (flowerDistance = flowerDistance(iArr, i2, i3, false)) < bestDist[iArr[0]]) {
                        nearestFlower[iArr[0]] = s;
                        bestDist[iArr[0]] = flowerDistance;
                    }
                }
            }
        } catch (Exception e) {
            return;
        }
    }

    private static boolean isCollected(int[] iArr) {
        if (iArr[5] == 1) {
            return true;
        }
        return false;
    }

    private static void updateFlower(short s) {
        if (!isFlowerOnScreen(s)) {
            removeFlower(s);
        }
    }

    private static int nearestFlowerAt(int i) {
        return nearestFlower[i];
    }

    /**
     * Returns the closest of the nearest flowers of the last maxCandidates types. When z is true,
     * the special flower wins if it is active, not yet caught, and closer still. It returns -1
     * when none is found, and any failure is rethrown as IllegalArgumentException.
     */
    private static int findNearestFlower(int i, int i2, boolean z) {
        try {
            long j = Long.MAX_VALUE;
            int i5 = -1;
            for (int i6 = 0; i6 < maxCandidates; i6++) {
                int i7 = flowerTypes - i6 - 1;
                if (nearestFlower[i7] != -1) {
                    int i8 = nearestFlower[i7];
                    long distance = flowerDistance(flowerRecords[i8], i, i2, false);
                    if (flowerRecords[i8][0] != -1 && distance < j) {
                        i5 = nearestFlower[i7];
                        j = distance;
                    }
                }
            }
            if (z && specialActive && !specialDone && distSq(flowerWorldX(lastFlowerIdx), flowerWorldY(lastFlowerIdx), i, i2, false) < j) {
                i5 = lastFlowerIdx;
            }
            return i5;
        } catch (Exception e) {
            throw new IllegalArgumentException("Game: flowerQueryClosestOnOrOffScreen: bad closest flower found.");
        }
    }

    /**
     * Returns the nearest flower, including the special one, when its screen position lies within
     * the view widened by 43 px at the sides and 19 px at top and bottom, else -1. It returns 0
     * when resetGuard does not match.
     */
    public static int pickTargetFlower(int i, int i2) {
        if (resetGuard != hashString(guardStrings[13]) - elapsedMs) {
            return 0;
        }
        int findNearestFlower = findNearestFlower(i, i2, true);
        int i4 = viewX + 5 - 48;
        int i5 = viewY + 5 - 24;
        int screenWidth = viewX + Graphics2.getScreenWidth() - 5 + 48;
        int screenHeight = viewY + Graphics2.getScreenHeight() - 5 + 24;
        Vec2 vec2 = Vec2.point;
        flowerScreenPos(findNearestFlower, vec2);
        if (vec2.x <= screenWidth && vec2.x >= i4 && vec2.y <= screenHeight && vec2.y >= i5) {
            return findNearestFlower;
        }
        return -1;
    }

    private static boolean isSpecialFlower(int i) {
        if (flowerRecords[i][0] == -2) {
            return true;
        }
        return false;
    }

    public static void collectFlower(int i, TargetChaser targetChaser) {
        // Catching the special flower has its own reward path and adds no combo step.
        if (isSpecialFlower(i)) {
            specialCaught();
            return;
        }
        int[] iArr = flowerRecords[i];
        if (targetChaser == chaser) {
            flowersCollected++;
            addFlowerScore(iArr);
            onFlowerCollected(iArr);
            setFlowerState(i, 1);
            // Each catch adds 2 to bonusLevel, so it takes 512 catches to reach the 1024 cap.
            if (bonusLevel < 1024) {
                bonusLevel += 2;
                if (bonusLevel > 1024) {
                    bonusLevel = 1024;
                }
            }
        }
    }

    /**
     * Next flower frame from table 62 row i: column 0 low, column 1 high, column 2 mode. Mode 0
     * clamps to the high frame plus one, mode 1 wraps, and any other mode gives 0.
     */
    private static int rollRange(int i, int i2) {
        int cell = Matrix.cell(62, i, 0);
        int cell2 = Matrix.cell(62, i, 1);
        int cell3 = Matrix.cell(62, i, 2);
        int i3 = 0;
        switch (cell3) {
            case 0:
                i3 = MathUtil.clampValue(i2, cell, cell2 + 1);
                break;
            case 1:
                i3 = MathUtil.wrapValue(i2, cell, cell2);
                break;
            default:
                return i3;
        }
        return i3;
    }

    private static void setFlowerState(int i, int i2) {
        flowerRecords[i][5] = i2;
    }

    private static void flowerScreenPos(int i, Vec2 vec2) {
        worldToScreen(flowerWorldX(i), flowerWorldY(i), vec2);
    }

    /**
     * Fixed-point world point to screen pixels: x as is, y halved and raised by the ground height.
     */
    private static void worldToScreen(int i, int i2, Vec2 vec2) {
        int scaleDown = i >> 10;
        int scaleDown2 = i2 >> 10;
        int tileAt = tileAt(i, i2);
        vec2.x = scaleDown;
        vec2.y = (scaleDown2 >> 1) - tileAt;
    }

    private static int flowerX(int[] iArr) {
        return gridToWorldX(iArr[1], iArr[3]);
    }

    /**
     * Cell origin plus offset. Cells start at worldMinX, so the inset from loadLevel is kept.
     */
    private static int gridToWorldX(int i, int i2) {
        return worldMinX + i2 + i * gridCellW;
    }

    private static int flowerY(int[] iArr) {
        return gridToWorldY(iArr[2], iArr[4]);
    }

    private static int gridToWorldY(int i, int i2) {
        return worldMinY + i2 + i * gridCellH;
    }

    /**
     * Draws only the flowers in grid cells that overlap the view, then the tiles. It does nothing
     * unless flowerGuard matches.
     */
    private static void drawFlowerField(Graphics graphics) {
        if (flowerGuard != hashString(guardStrings[3]) - elapsedMs) {
            return;
        }
        // The view ranges are updated first, since every visibility test below reads them.
        setHorizontalRange(viewXRange);
        setVerticalRange(viewYRange);
        Vec2 vec2 = Vec2.scan;
        setHorizontalRange(vec2);
        vec2.x <<= shiftBits();
        vec2.y <<= shiftBits();
        // Screen x in fixed point over cell width gives the first visible column; +1 covers the
        // partly visible last one. Columns are clamped to the grid.
        int i = (vec2.x - worldMinX) / gridCellW;
        int i2 = (vec2.y - worldMinX) / gridCellW + 1;
        int clampInt = Graphics2.clampInt(i, 0, gridW);
        int clampInt2 = Graphics2.clampInt(i2, 0, gridW);
        setVerticalRange(vec2);
        // Screen y is half the world y, so rows scale by one more bit
        vec2.x <<= 11;
        vec2.y <<= 11;
        int i3 = (vec2.x - worldMinY) / gridCellH;
        int i4 = (vec2.y - worldMinY) / gridCellH + 1;
        int clampInt3 = Graphics2.clampInt(i3, 0, gridH);
        int clampInt4 = Graphics2.clampInt(i4, 0, gridH);
        for (int i7 = clampInt; i7 < clampInt2; i7++) {
            for (int i8 = clampInt3; i8 < clampInt4; i8++) {
                short s = flowerGrid[i7][i8];
                if (s != -1) {
                    int[] iArr = flowerRecords[s];
                    int flowerX = flowerX(iArr);
                    int flowerY = flowerY(iArr);
                    if (iArr[0] != -2) {
                        // A flower's frame advances every 4th frame, staggered by record index,
                        // and only while it is drawn.
                        if (drawTileAt(graphics, flowerTiles[iArr[0]][0], iArr[6], flowerX, flowerY) && (Graphics2.getFrameCount() + s) % 4 == 0) {
                            iArr[6] = rollRange(iArr[5], iArr[6] + 1);
                        }
                    } else if (specialActive && specialVisible) {
                        drawTileAt(graphics, specialTile, specialFrame, flowerX, flowerY);
                    }
                }
            }
        }
        // Tiles are drawn after flowers, so they appear on top.
        drawTiles(graphics);
    }

    /**
     * The 6 px vertical shift only moves the visibility test.
     */
    private static void drawTiles(Graphics graphics) {
        for (int i = 0; i < 5; i++) {
            int[] iArr = tiles[i];
            int tileX = tileX(iArr);
            int tileY = tileY(iArr);
            if (drawSpriteClipped(graphics, iArr[0], iArr[5], tileX, tileY, 0, 6) && (Graphics2.getFrameCount() + i) % 4 == 0) {
                iArr[5] = stepTile(iArr[6], iArr[5] + 1);
            }
        }
    }

    public static int flowerWorldX(int i) {
        return flowerX(flowerRecords[i]);
    }

    public static int flowerWorldY(int i) {
        return flowerY(flowerRecords[i]);
    }

    private static void addFlowerScore(int[] iArr) {
        int cell = Matrix.cell(59, iArr[0], 2);
        awardScore(cell, Matrix.cell(58, cell, 0));
    }

    /**
     * True when the flower's position passes the findTileAt on-screen test.
     */
    private static boolean isFlowerOnScreen(int i) {
        int flowerWorldX = flowerWorldX(i);
        int flowerWorldY = flowerWorldY(i);
        if (i == -2) {
            if (findTileAt(flowerWorldX, flowerWorldY) != Integer.MIN_VALUE) {
                return true;
            }
            return false;
        }
        if (findTileAt(flowerWorldX, flowerWorldY) != Integer.MIN_VALUE) {
            return true;
        }
        return false;
    }

    /**
     * Reports false without testing when tileGuard does not match.
     */
    private static boolean isOnScreen(int i, int i2) {
        if (tileGuard != hashString(guardStrings[17]) - elapsedMs) {
            return false;
        }
        if (findTileAt(i, i2) != Integer.MIN_VALUE) {
            return true;
        }
        return false;
    }

    // Returns the ground height at a world position when it is on screen, else Integer.MIN_VALUE.
    private static int findTileAt(int i, int i2) {
        int spriteWidth = Graphics2.getSpriteWidth(8);
        int screenX = scaleDown(i);
        // Horizontal test span is one and a half sprite 8 widths plus 1 px to the right of the
        // point; the vertical span is one sprite 8 height plus 1 px below its screen y.
        int i3 = screenX + spriteWidth + (spriteWidth >> 1) + 1;
        Vec2 vec2 = Vec2.range;
        setHorizontalRange(vec2);
        if (screenX <= vec2.y && i3 >= vec2.x) {
            int spriteHeight = Graphics2.getSpriteHeight(8);
            int tileAt = tileAt(i, i2);
            int screenY = screenYAt(i2, tileAt);
            int i4 = screenY + spriteHeight + 1;
            setVerticalRange(vec2);
            if (screenY <= vec2.y && i4 >= vec2.x) {
                return tileAt;
            }
            return Integer.MIN_VALUE;
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Copies the first four columns of each table 60 row, one combo sequence per row.
     */
    private static void initCombos() {
        comboTableRows = Matrix.rowCount(60);
        comboSeq = new int[4];
        comboTable = new int[comboTableRows][];
        for (int i = 0; i < comboTableRows; i++) {
            comboTable[i] = new int[4];
            for (int i2 = 0; i2 < 4; i2++) {
                comboTable[i][i2] = Matrix.cell(60, i, i2);
            }
        }
    }

    private static void resetCombo() {
        comboLength = 0;
        comboDone = false;
        matchedCombo = -1;
        comboMask = 0;
    }

    /**
     * Unlike resetCombo, it keeps comboMask and sends the slots back.
     */
    private static void clearCombo() {
        comboLength = 0;
        matchedCombo = -1;
        comboDone = false;
        raiseAllSlots();
    }

    /**
     * A combo in progress breaks when its timer runs out.
     */
    private static void tickCombo() {
        if (comboLength() > 0 && comboTimer > 0) {
            comboTimer--;
            if (comboTimer <= 0) {
                breakCombo();
            }
        }
    }

    private static void setComboTimer(int i) {
        comboTimer = i;
        comboTimerMax = i;
    }

    /**
     * Adds a collected type as the next step, drops its slot into view, and finds the matching
     * combo row. It restarts the timer with the current window. It assumes fewer than four steps,
     * which onFlowerCollected ensures.
     */
    private static void pushComboStep(int[] iArr) {
        comboSeq[comboLength] = iArr[0];
        slotValues[comboLength] = iArr[0];
        redrawMask |= 1 << comboLength;
        slotSpeedDown(comboLength);
        comboLength++;
        // The first step of any combo queues tutorial 2 after 5 ticks.
        if (comboLength == 1) {
            queueTutorial(2, 5);
        }
        matchCombo();
        setComboTimer(comboWindow);
    }

    /**
     * Adds a flower to the combo. A sequence matching no row is broken and restarted from this
     * flower. A full four-step match pays out, and any other step plays reward row 1.
     */
    private static void onFlowerCollected(int[] iArr) {
        // A completed combo is cleared before the next flower starts a new one.
        if (comboLength == 4) {
            clearCombo();
        }
        pushComboStep(iArr);
        if (matchedCombo == -1) {
            breakCombo();
            pushComboStep(iArr);
        } else if (comboFull()) {
            onComboMatch();
        } else {
            applyRewards(1);
        }
        // Particle rate follows the current match; see comboBonus.
        particleSpeed = comboBonus();
    }

    private static boolean comboFull() {
        if (!comboDone && comboLength == 4) {
            return true;
        }
        return false;
    }

    /**
     * Pays a full match, raises comboLevel up to 6 and shortens the window for the next combo.
     */
    private static void onComboMatch() {
        if (!isTutorialDone(3)) {
            queueTutorial(3, 5);
        }
        applyRewards(2);
        if (matchedCombo != -1) {
            comboMask |= 1 << matchedCombo;
        }
        comboDone = true;
        // Level is raised before applyCombo, so the first match pays 1 times the base points and
        // later ones more.
        comboLevel++;
        if (comboLevel > 6) {
            comboLevel = 6;
        }
        applyCombo();
        // The combo window shrinks from 300 to 80 frames as the level rises
        int i = (comboLevel << 10) / 6;
        comboWindow = i * 80 + (1024 - i) * 300 >> 10;
        setComboTimer(comboWindow);
        // A match at level 6 counts as perfect, any other as a streak.
        if (comboLevel == 6) {
            perfectCount++;
            return;
        }
        streakCount++;
    }

    /**
     * Drops the level and resets the window to 300, then clears the sequence. scaleSlots runs
     * while comboTimer still holds the old value.
     */
    private static void breakCombo() {
        applyRewards(3);
        comboLevel = 0;
        scaleSlots();
        comboTimer = 0;
        comboWindow = 300;
        clearCombo();
    }

    /**
     * Energy effect from table 58 row i column 1, with i2 points.
     */
    private static void awardScore(int i, int i2) {
        applyScore(Matrix.cell(58, i, 1), i2);
    }

    /**
     * i is a percentage. Above 100 it multiplies maxEnergy, capped at 1024. Below 100 it adds that
     * share of maxEnergy to energy, capped at maxEnergy; for example, 50 adds 512. Exactly 100
     * refills energy to maxEnergy.
     */
    private static void applyScore(int i, int i2) {
        chaser.score += i2;
        if (i > 100) {
            int i3 = (i << 10) / 100;
            maxEnergy = maxEnergy * i3 >> 10;
            if (maxEnergy > 1024) {
                maxEnergy = 1024;
            }
            return;
        }
        if (i != 100) {
            int i3 = (i << 10) / 100;
            energy += maxEnergy * i3 >> 10;
            if (energy <= maxEnergy) {
                return;
            }
        }
        energy = maxEnergy;
    }

    /**
     * Looks up the matched row's reward row in column 4 of table 60. It adds base points times
     * comboLevel, shows the base points in the pop and starts a particle burst. When table 58
     * column 2 is positive, a tenth of the flowers are retyped first. For example, base 1000 at
     * level 3 adds 3000.
     */
    private static void applyCombo() {
        if (matchedCombo == -1) {
            return;
        }
        int cell = Matrix.cell(60, matchedCombo, 4);
        int cell2 = Matrix.cell(58, cell, 0);
        if (Matrix.cell(58, cell, 2) > 0) {
            pruneFlowers();
        }
        awardScore(cell, cell2 * comboLevel);
        startScorePop(cell2);
        particlesBursting = true;
    }

    /**
     * Finds the last row of table 60 whose first comboLength entries equal the sequence; with no
     * steps nothing matches.
     */
    private static void matchCombo() {
        matchedCombo = -1;
        for (int i = 0; i < comboTableRows; i++) {
            boolean z = false;
            for (int i2 = 0; i2 < comboLength; i2++) {
                if (comboSeq[i2] != comboTable[i][i2]) {
                    z = false;
                    break;
                }
                z = true;
            }
            if (z) {
                matchedCombo = i;
            }
        }
    }

    private static int comboStep(int i) {
        return comboSeq[i];
    }

    private static int comboLength() {
        return comboLength;
    }

    /**
     * Particle rate: 25 per step past the first, times table 60 column 5, over 10. For example,
     * three steps with 8 give 75 * 8 / 10 = 60.
     */
    private static int comboBonus() {
        if (matchedCombo != -1 && comboLength != 0) {
            int cell = Matrix.cell(60, matchedCombo, 5);
            int i = comboLength * 25;
            if (comboLength == 1) {
                i = 0;
            }
            return i * cell / 10;
        }
        return 0;
    }

    /**
     * Places the five obstacle tiles at preset cells, read as column then row, scaled to the grid,
     * using a fixed random seed so their offsets repeat.
     */
    private static void initTiles() {
        int[][] iArr = new int[5][2];
        iArr[0][0] = 2;
        iArr[0][1] = 2;
        iArr[1][0] = 1;
        iArr[1][1] = 9;
        iArr[2][0] = 7;
        iArr[2][1] = 4;
        iArr[3][0] = 7;
        iArr[3][1] = 9;
        iArr[4][0] = 4;
        iArr[4][1] = 15;
        RandomSource.seed(3138471);
        int gridCols = gridCols();
        int gridRows = gridRows();
        for (int i = 0; i < gridCols; i++) {
            for (int i2 = 0; i2 < gridRows; i2++) {
                tileGrid[i][i2] = -1;
            }
        }
        Vec2 vec2 = Vec2.point;
        for (short s = 0; s < 5; s = (short) (s + 1)) {
            // Each preset is divided by 9 / gridCols or 19 / gridRows in integer arithmetic, then
            // clamped to between 1 and the count minus 2.
            iArr[s][0] /= 9 / gridCols;
            iArr[s][0] = Graphics2.clampInt(iArr[s][0], 1, gridCols - 2);
            iArr[s][1] /= 19 / gridRows;
            iArr[s][1] = Graphics2.clampInt(iArr[s][1], 1, gridRows - 2);
            vec2.set(iArr[s][0], iArr[s][1]);
            placeTile(s, vec2);
        }
    }

    /**
     * Tile grid cells are 200 px, so its size differs from the flower grid.
     */
    private static void initTileGrid() {
        tiles = new int[5][];
        for (int i = 0; i < 5; i++) {
            tiles[i] = new int[7];
        }
        int gridCols = gridCols();
        int gridRows = gridRows();
        tileGrid = new short[gridCols][];
        for (int i2 = 0; i2 < gridCols; i2++) {
            tileGrid[i2] = new short[gridRows];
        }
        initTiles();
    }

    /**
     * With a preset cell it keeps that cell and re-rolls only the offset until canPlaceTile
     * accepts it. With null it searches tileGrid for free cells and retries a new one after each
     * rejection.
     */
    private static void placeTile(short s, Vec2 vec2) {
        int gridCols = gridCols();
        int gridRows = gridRows();
        boolean z = false;
        if (vec2 == null) {
            vec2 = Vec2.point;
            findGridCell(vec2, s, tileGrid, -1, gridCols, gridRows);
        } else {
            z = true;
        }
        Vec2 vec22 = Vec2.offset;
        while (true) {
            randomCell(vec22, vec2);
            if (canPlaceTile(vec2, gridCols, gridRows)) {
                break;
            }
            if (!z) {
                findGridCell(vec2, s, tileGrid, -1, gridCols, gridRows);
            }
        }
        setTile(10, vec2.x, vec2.y, vec22.x, vec22.y, s);
    }

    /**
     * Starts the tile on animation row 0 with its frame seeded from twice the column.
     */
    private static void setTile(int i, int i2, int i3, int i4, int i5, short s) {
        tileGrid[i2][i3] = s;
        int[] iArr = tiles[s];
        iArr[0] = i;
        iArr[1] = i2;
        iArr[2] = i3;
        iArr[3] = i4;
        iArr[4] = i5;
        iArr[6] = 0;
        iArr[5] = stepTile(iArr[6], i2 + i2);
    }

    /**
     * Rejects row 0, column i, row i2 and cells already holding a tile.
     */
    private static boolean canPlaceTile(Vec2 vec2, int i, int i2) {
        if (vec2.y != 0 && vec2.x != i && vec2.y != 0 && vec2.y != i2) {
            if (tileGrid[vec2.x][vec2.y] == -1) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Counts whole 200 px cells across the world. gridRows does the same for its height.
     */
    private static int gridCols() {
        return (worldMaxX - worldMinX) / 204800;
    }

    private static int gridRows() {
        return (worldMaxY - worldMinY) / 204800;
    }

    /**
     * Stretches the shorter axis by the whole ratio of the radii and tests against a circle with
     * the longer radius. For example, radii 28 and 16 give ratio 1, so the test is a 28 px circle.
     */
    private static boolean insideEllipse(int i, int i2, int i3, int i4, int i5, int i6) {
        Vec2 vec2 = Vec2.offset;
        vec2.set(i - i3, i2 - i4);
        if (i5 > i6) {
            int i7 = i5 / i6;
            vec2.y *= i7;
            if (vec2.x * vec2.x + vec2.y * vec2.y < i5 * i5) {
                return true;
            }
        } else {
            int i7 = i6 / i5;
            vec2.x *= i7;
            if (vec2.x * vec2.x + vec2.y * vec2.y < i6 * i6) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks for a tile within 300 px (307200). Inside the catch area around the tile's drawn
     * center, the chaser steps back and bounces off by its offset from that center, and the tile
     * switches to animation row 1.
     */
    public static boolean bounceOffTile(TargetChaser targetChaser) {
        int findTileNear;
        if ((findTileNear = findTileNear(targetChaser.posX, targetChaser.posY, 307200L)) != -1) {
            int[] iArr = tiles[findTileNear];
            int screenX = scaleDown(targetChaser.posX);
            int screenY = centerScreenY(targetChaser.posX, targetChaser.posY);
            Vec2 vec2 = Vec2.center;
            tileCenter(iArr, vec2);
            if (insideEllipse(screenX, screenY, vec2.x, vec2.y, 28, 16)) {
                targetChaser.stepBack();
                Vec2 vec22 = Vec2.range;
                vec22.set(screenX - vec2.x, screenY - vec2.y);
                targetChaser.bounceOff(vec22);
                iArr[6] = 1;
                iArr[5] = lookupTile(iArr[6]);
                return true;
            }
        }
        return false;
    }

    /**
     * Searches the cells within the radius plus one cell around the point and returns the closest
     * tile inside the radius, or -1. For example, 307200 covers two cells each way. The limit is
     * compared in the same squared fixed-point form as distSqWithOffset.
     */
    private static int findTileNear(int i, int i2, long j) {
        int worldToTileX = worldToTileX(i);
        int worldToTileY = worldToTileY(i2);
        int i3 = (int) (j / 204800L + 1L);
        int gridCols = gridCols();
        int gridRows = gridRows();
        int clampInt = Graphics2.clampInt(worldToTileX - i3, 0, gridCols);
        int clampInt2 = Graphics2.clampInt(worldToTileX + i3, 0, gridCols);
        int clampInt3 = Graphics2.clampInt(worldToTileY - i3, 0, gridRows);
        int clampInt4 = Graphics2.clampInt(worldToTileY + i3, 0, gridRows);
        short s = -1;
        long j2 = j * j >> 10;
        for (int i4 = clampInt; i4 < clampInt2; i4++) {
            for (int i5 = clampInt3; i5 < clampInt4; i5++) {
                short s2;
                long distance;
                if ((s2 = tileGrid[i4][i5]) != -1 && (distance = tileDistSq(tiles[s2], i, i2)) < j2) {
                    s = s2;
                    j2 = distance;
                }
            }
        }
        return s;
    }

    private static int tileX(int[] iArr) {
        return tileGridToWorldX(iArr[1], iArr[3]);
    }

    private static int tileGridToWorldX(int i, int i2) {
        return worldMinX + i2 + i * 204800;
    }

    private static int tileY(int[] iArr) {
        return tileGridToWorldY(iArr[2], iArr[4]);
    }

    private static int tileGridToWorldY(int i, int i2) {
        return worldMinY + i2 + i * 204800;
    }

    private static int worldToTileX(int i) {
        return (i - worldMinX) / 204800;
    }

    private static int worldToTileY(int i) {
        return (i - worldMinY) / 204800;
    }

    private static long tileDistSq(int[] iArr, int i, int i2) {
        return distSqWithOffset(tileX(iArr), tileY(iArr), i, i2);
    }

    /**
     * Like distSq but the y gap counts double.
     */
    private static long distSqWithOffset(int i, int i2, int i3, int i4) {
        long j = i - i3;
        long j3 = (long) (i2 - i4) << 1;
        return j * j + j3 * j3 >> 10;
    }

    /**
     * Returns frame column 0 of table 63 row i, or 0 when tileAnimGuard does not match.
     */
    private static int lookupTile(int i) {
        if (tileAnimGuard != hashString(guardStrings[6]) - elapsedMs) {
            return 0;
        }
        return Matrix.cell(63, i, 0);
    }

    /**
     * Same as rollRange but on table 63, and mode 0 stops one frame below the upper frame.
     */
    private static int stepTile(int i, int i2) {
        int cell = Matrix.cell(63, i, 0);
        int cell2 = Matrix.cell(63, i, 1);
        int cell3 = Matrix.cell(63, i, 2);
        int i3 = 0;
        switch (cell3) {
            case 0:
                i3 = MathUtil.clampValue(i2, cell, cell2);
                break;
            case 1:
                i3 = MathUtil.wrapValue(i2, cell, cell2);
                break;
            default:
                return i3;
        }
        return i3;
    }

    /**
     * Moves the anchor to the tile's drawn centre, 3 px left and 13 px down.
     */
    private static void tileCenter(int[] iArr, Vec2 vec2) {
        worldToScreen(tileX(iArr), tileY(iArr), vec2);
        vec2.x -= 3;
        vec2.y += 13;
    }

    /**
     * The special flower uses sprite 11, first appears after 100 to 200 ticks, and blinks for the
     * last 40 ticks of its stay.
     */
    private static void initSpecial() {
        specialTile = 11;
        specialMinDelay = 100;
        specialMaxDelay = 200;
        specialDuration = 40;
        resetSpecial();
    }

    private static void resetSpecial() {
        blinkTimer = 0;
        specialFrame = 0;
        blinkLimit = 0;
        specialActive = false;
        specialDone = false;
        // Random delay before the next special flower.
        blinkFrame = RandomSource.nextInt(specialMinDelay, specialMaxDelay);
        specialVisible = true;
    }

    /**
     * Spawns the special flower off screen near the chaser's nearest flowers and sets how long it
     * may stay, 300 to 400 ticks.
     */
    private static void activateSpecial() {
        spawnFlowerAt(chaser, -2);
        specialActive = true;
        blinkLimit = RandomSource.nextInt(300, 400);
        blinkTimer = 0;
        blinkFrame = 0;
        specialDone = false;
    }

    /** A special flower that times out uncaught leaves the field. */
    private static void rearmSpecial() {
        if (!specialDone) {
            removeFlower(lastFlowerIdx);
        }
        resetSpecial();
    }

    /**
     * Jumps the timer to the start of the blink phase, so a caught special stops blinking once the
     * timer passes blinkLimit.
     */
    private static void computeBlink() {
        blinkTimer = blinkLimit - specialDuration;
    }

    /**
     * Rewards the catch: 25 particles over the screen, 20000 points with energy refilled to
     * maxEnergy, and a 20000 pop. The running combo is broken and the flower removed.
     */
    private static void specialCaught() {
        Vec2 vec2 = Vec2.offset;
        flowerScreenPos((int) lastFlowerIdx, vec2);
        int screenWidth = Graphics2.getScreenWidth();
        int screenHeight = Graphics2.getScreenHeight();
        for (int i = 0; i < 25; i++) {
            spawnFlowerParticle(0, screenWidth, 0, screenHeight);
        }
        applyScore(100, 20000);
        specialDone = true;
        breakCombo();
        removeFlower(lastFlowerIdx);
        startScorePop(20000);
        computeBlink();
    }

    /**
     * Runs the special flower each tick, doing nothing unless specialGuard matches. Inactive, it
     * counts toward blinkFrame and then appears. Active, it animates, blinks near the end, and is
     * rearmed once blinkTimer passes blinkLimit. blinkTimer advances only while inactive or after
     * a catch.
     */
    private static void updateSpecial() {
        if (specialGuard != hashString(guardStrings[2]) - elapsedMs) {
            return;
        }
        if (specialActive) {
            int frameCount = Graphics2.getFrameCount();
            // In the blink phase the flower toggles visibility every 4th frame.
            if (blinkTimer >= blinkLimit - specialDuration && frameCount % 4 == 0) {
                specialVisible = !specialVisible;
            }
            // Animation steps every 4th frame, held in the range MathUtil.clampValue gives for 0
            // and 3.
            if (frameCount % 4 == 0) {
                specialFrame = MathUtil.clampValue(specialFrame + 1, 0, 3);
            }
            if (blinkTimer > blinkLimit) {
                rearmSpecial();
            }
            if (specialDone) {
                blinkTimer++;
                return;
            }
        } else {
            if (blinkTimer > blinkFrame) {
                activateSpecial();
            }
            blinkTimer++;
        }
    }

    /**
     * Room for 32 pending hints.
     */
    private static final void initTutorial() {
        tutorialQueue = new int[32][2];
        clearTutorial();
    }

    private static final void clearTutorial() {
        tutorialCount = 0;
    }

    /**
     * True when flags 0 to 4 of setting 5 are all set.
     */
    private static boolean allTutorialsDone() {
        for (int i = 0; i < 5; i++) {
            if (!isTutorialDone(i)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isTutorialDone(int i) {
        return GameMain.isFlagSet(5, i);
    }

    /**
     * Shows tutorial i from table 61 and marks it done, saving settings once all five are done. An
     * id above 32 or any failure calls MathUtil.abort and throws.
     */
    private static final void showTutorialText(int i) {
        try {
            if (i > 32) {
                MathUtil.abort();
                throw new IllegalArgumentException();
            }
            openMenu(Matrix.cell(61, i, 0));
            GameMain.setFlag(5, i);
            if (allTutorialsDone()) {
                GameMain.saveSettings();
            }
            return;
        } catch (Exception e) {
            MathUtil.abort();
            throw new IllegalArgumentException();
        }
    }

    /**
     * Shows tutorials 0 and then 1 one after another, and 4 once 3 is done. It then counts down
     * queued hints and shows each that is due, unless it is already done.
     */
    public static final void tickTutorial() {
        try {
            if (!isTutorialDone(0)) {
                showTutorialText(0);
            } else if (isTutorialDone(0) && !isTutorialDone(1)) {
                showTutorialText(1);
            } else if (isTutorialDone(3) && !isTutorialDone(4)) {
                showTutorialText(4);
            }
            for (int i = 0; i < tutorialCount; i++) {
                if (tutorialQueue[i][1] <= 0) {
                    int i2;
                    if (!isTutorialDone(i2 = tutorialQueue[i][0])) {
                        showTutorialText(i2);
                    }
                    // Swap-removal moves the last entry into this slot, and the loop goes on past
                    // it, so the moved entry is handled on the next tick.
                    removeTutorial(i);
                } else {
                    tutorialQueue[i][1]--;
                }
            }
            return;
        } catch (Exception e) {
            MathUtil.abort();
            throw new IllegalArgumentException();
        }
    }

    /**
     * Queues tutorial i to show after i2 ticks; more than 32 pending entries abort.
     */
    private static void queueTutorial(int i, int i2) {
        try {
            tutorialQueue[tutorialCount][0] = i;
            tutorialQueue[tutorialCount][1] = i2;
            tutorialCount++;
            return;
        } catch (Exception e) {
            MathUtil.abort();
            throw new IllegalArgumentException();
        }
    }

    /**
     * Copies the last entry over entry i, then shortens the queue.
     */
    private static final void removeTutorial(int i) {
        try {
            if (tutorialCount > 1) {
                tutorialQueue[i][0] = tutorialQueue[tutorialCount - 1][0];
                tutorialQueue[i][1] = tutorialQueue[tutorialCount - 1][1];
            }
            tutorialCount--;
            return;
        } catch (Exception e) {
            MathUtil.abort();
            throw new IllegalArgumentException();
        }
    }

    /**
     * Plays table 37 row i: column 0 is a sound id (-1 for none) and column 1 a value for counter
     * 36 (0 for none). Rows 0 to 3 are used for start, combo step, full combo and break.
     */
    private static void applyRewards(int i) {
        int cell = Matrix.cell(37, i, 0);
        int cell2 = Matrix.cell(37, i, 1);
        if (cell != -1) {
            GameMain.playSound(cell);
        }
        if (cell2 != 0) {
            Matrix.setCounter(36, cell2);
        }
    }

    /**
     * Fifteen catches are enough for drawOverlay to queue the help menu.
     */
    private static boolean enoughFlowers() {
        if (flowersCollected >= 15) {
            return true;
        }
        return false;
    }

    private static void drawBlinkText(Graphics graphics) {
        if (GameMain.getCurrentItem() == 17) {
            return;
        }
        // The text shows for 9 of every 20 frames, drawn at four offsets in the first colour and
        // then once in the centre.
        if (Graphics2.getFrameCount() % 20 > 10) {
            graphics.setFont(Graphics2.smallFont);
            graphics.setColor(-16777216);
            graphics.drawString(Matrix.getText(81), 0, 0, 20);
            graphics.drawString(Matrix.getText(81), 2, 0, 20);
            graphics.drawString(Matrix.getText(81), 0, 2, 20);
            graphics.drawString(Matrix.getText(81), 2, 2, 20);
            graphics.setColor(-256);
            graphics.drawString(Matrix.getText(81), 1, 1, 20);
        }
    }

    private static void drawHint(Graphics graphics) {
        drawBlinkText(graphics);
    }

    /**
     * Overlay text appears only when MathUtil.isMusicOn is true. On screen state 2 it asks for the
     * help menu once 15 flowers are caught, otherwise it blinks text 81.
     */
    public static void drawOverlay(Graphics graphics) {
        if (!MathUtil.isMusicOn()) {
            return;
        }
        if (GameMain.getScreenState() == 2) {
            if (enoughFlowers()) {
                helpPending = true;
                return;
            }
            drawBlinkText(graphics);
            return;
        }
        drawHint(graphics);
    }

    /**
     * Anchor 36 is BOTTOM | LEFT and 40 BOTTOM | RIGHT. Menu 4 outlines the text. Menus 8 and 20
     * with right-anchored text put a rounded box behind it, and all other cases draw plain text.
     */
    public static final void drawOutlinedText(Graphics graphics, int i, int i2, String str, boolean z) {
        if (GameMain.getCurrentItem() == 4) {
            graphics.setColor(-3402);
            graphics.drawString(str, i + 1, i2, z ? 36 : 40);
            graphics.drawString(str, i - 1, i2, z ? 36 : 40);
            graphics.drawString(str, i, i2 + 1, z ? 36 : 40);
            graphics.drawString(str, i, i2 - 1, z ? 36 : 40);
            graphics.setColor(-16777216);
            graphics.drawString(str, i, i2, z ? 36 : 40);
            return;
        }
        if (GameMain.getCurrentItem() != 8 && GameMain.getCurrentItem() != 20 || z) {
            graphics.setColor(-16777216);
            graphics.drawString(str, i, i2, z ? 36 : 40);
            return;
        }
        graphics.setColor(-3402);
        graphics.fillRoundRect(i - 1 - Graphics2.stringWidth(str), i2 - Graphics2.fontHeight(), Graphics2.stringWidth(str) + 1, Graphics2.fontHeight(), 3, 3);
        graphics.setColor(-16777216);
        graphics.drawString(str, i, i2, z ? 36 : 40);
    }

    /**
     * RC4 key schedule: starts from the identity permutation and swaps each entry with one picked
     * by a running sum of the state and key bytes, with the key repeated as needed.
     */
    private void initRc4(byte[] bArr) {
        for (int i = 0; i < 256; i++) {
            rc4State[i] = (byte) i;
        }
        int i2 = 0;
        for (int i3 = 0; i3 < 256; i3++) {
            i2 = i2 + rc4State[i3] + bArr[i3 % bArr.length] & 0xff;
            byte b = rc4State[i3];
            rc4State[i3] = rc4State[i2];
            rc4State[i2] = b;
        }
        rc4I = 0;
        rc4J = 0;
    }

    /**
     * Walks the bytes from last to first, multiplying by 147 and XOR-ing each byte, starting from
     * 147. For example, "A" gives 147 * 147 ^ 65 = 21544.
     */
    private static final int hashString(String str) {
        byte[] bytes = str.getBytes();
        int i = 147;
        try {
            int length = bytes.length;
            while (length > 0) {
                length--;
                i = i * 147 ^ bytes[length];
            }
            return i;
        } catch (Exception e) {
            return i;
        }
    }

    /**
     * Returns 0 during the splash, real time after it.
     */
    public static long currentTime() {
        if (bootState >= 1) {
            return System.currentTimeMillis();
        }
        return 0L;
    }

    /**
     * Subtracts 1 from each character and XORs it with its position. For example, "bc" becomes
     * "ac".
     */
    private String decodeText(String str) {
        char[] cArr = new char[str.length()];
        str.getChars(0, str.length(), cArr, 0);
        int c = 0;
        for (int i = 0; i < cArr.length; i++) {
            cArr[i] = (char) (cArr[i] - 1 ^ c++);
        }
        return new String(cArr);
    }

    /**
     * RC4 stream: XORs i3 bytes from bArr at i into bArr2 at i2, so the same call encrypts or
     * decrypts. The indices are saved, so a later call continues the same stream.
     */
    private void rc4Crypt(byte[] bArr, int i, byte[] bArr2, int i2, int i3) {
        int i4 = rc4I;
        int i5 = rc4J;
        for (int i6 = 0; i6 < i3; i6++) {
            i4 = i4 + 1 & 0xff;
            i5 = i5 + rc4State[i4] & 0xff;
            byte b = rc4State[i4];
            rc4State[i4] = rc4State[i5];
            rc4State[i5] = b;
            bArr2[i2 + i6] = (byte) (bArr[i + i6] ^ rc4State[rc4State[i4] + rc4State[i5] & 0xff]);
        }
        rc4I = i4;
        rc4J = i5;
    }

    /**
     * Loads the standard SHA-1 start values and new buffers; it must run before each new digest,
     * since sha1Output drops the buffers.
     */
    private final void resetSha() {
        h0 = 1732584193;
        h1 = -271733879;
        h2 = -1732584194;
        h3 = 271733878;
        h4 = 0;
        hashedBytes = 0L;
        blockPos = 0;
        h4 = -1009589776;
        block = new byte[64];
        schedule = new int[80];
    }

    /**
     * Writes the int as four bytes, highest first.
     */
    private static void writeIntBE(byte[] bArr, int i, int i2) {
        bArr[i] = (byte) (i2 >>> 24);
        bArr[i + 1] = (byte) (i2 >>> 16);
        bArr[i + 2] = (byte) (i2 >>> 8);
        bArr[i + 3] = (byte) i2;
    }

    /**
     * One SHA-1 compression of 64 bytes: expands 16 big-endian words to 80, runs four 20-round
     * stages, and adds the result into h0 to h4.
     */
    private void sha1Block(byte[] bArr, int i) {
        int[] iArr = schedule;
        for (int i2 = 0; i2 < 16; i2++) {
            iArr[i2] = bArr[i] << 24 | (bArr[i + 1] & 0xff) << 16 | (bArr[i + 2] & 0xff) << 8 | bArr[i + 3] & 0xff;
            i += 4;
        }
        // Each new word is the XOR of four earlier ones rotated left by 1.
        for (int i3 = 16; i3 < 80; i3++) {
            int i4 = iArr[i3 - 3] ^ iArr[i3 - 8] ^ iArr[i3 - 14] ^ iArr[i3 - 16];
            iArr[i3] = i4 << 1 | i4 >>> 31;
        }
        int a = h0;
        int b = h1;
        int c = h2;
        int d = h3;
        int e = h4;
        int i5;
        for (i5 = 0; i5 < 20; i5++) {
            int t = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + iArr[i5] + 1518500249;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = t;
        }
        for (; i5 < 40; i5++) {
            int t = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + iArr[i5] + 1859775393;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = t;
        }
        for (; i5 < 60; i5++) {
            int t = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + iArr[i5] - 1894007588;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = t;
        }
        for (; i5 < 80; i5++) {
            int t = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + iArr[i5] - 899497514;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = t;
        }
        h0 += a;
        h1 += b;
        h2 += c;
        h3 += d;
        h4 += e;
        // Counts bits: 512 per 64-byte block.
        hashedBytes += 512L;
    }

    /**
     * Finishes the digest once and writes h0 to h4 big-endian at bArr[i]. Later calls skip the
     * padding, because block is null, and just write the same values.
     */
    private final void sha1Output(byte[] bArr, int i) {
        byte[] bArr2 = block;
        if (bArr2 != null) {
            int pos = blockPos;
            // Message length in bits includes the bytes still buffered.
            long bits = hashedBytes + (pos << 3);
            bArr2[pos++] = (byte) -128;
            // The 0x80 marker and the 8-byte length must fit; when the marker lands past byte 56,
            // a zero-filled extra block is processed first. For example, 60 buffered bytes need
            // one.
            if (pos > 56) {
                while (pos < 64) {
                    bArr2[pos++] = (byte) 0;
                }
                sha1Block(bArr2, 0);
                pos = 0;
            }
            while (pos < 56) {
                bArr2[pos++] = (byte) 0;
            }
            // The 64-bit bit count goes big-endian into the last 8 bytes.
            writeIntBE(bArr2, 56, (int) (bits >> 32));
            writeIntBE(bArr2, 60, (int) bits);
            sha1Block(bArr2, 0);
            block = null;
            schedule = null;
        }
        writeIntBE(bArr, i, h0);
        writeIntBE(bArr, i + 4, h1);
        writeIntBE(bArr, i + 8, h2);
        writeIntBE(bArr, i + 12, h3);
        writeIntBE(bArr, i + 16, h4);
    }

    private final byte[] sha1Digest() {
        byte[] bArr = new byte[20];
        sha1Output(bArr, 0);
        return bArr;
    }

    /**
     * Adds bytes to the digest: first tops up a partly filled block, then hashes whole 64-byte
     * runs straight from the input, and buffers the rest.
     */
    private final void sha1Update(byte[] bArr, int i, int i2) {
        if (blockPos > 0) {
            int i3 = 64 - blockPos;
            if (i2 >= i3) {
                System.arraycopy(bArr, i, block, blockPos, i3);
                sha1Block(block, 0);
                blockPos = 0;
                i += i3;
                i2 -= i3;
            }
        }
        for (; i2 >= 64; i2 -= 64) {
            sha1Block(bArr, i);
            i += 64;
        }
        System.arraycopy(bArr, i, block, blockPos, i2);
        blockPos += i2;
    }

    private void bumpBoot() {
        bootState++;
    }

    /**
     * Reads four bytes as a big-endian int.
     */
    private static int readIntBE(byte[] bArr, int i) {
        return (bArr[i] & 0xff) << 24 | (bArr[i + 1] & 0xff) << 16 | (bArr[i + 2] & 0xff) << 8 | bArr[i + 3] & 0xff;
    }

    // Decrypts the packed start-up data and verifies its SHA-1 checksum.
    private byte[] unwrapData(byte[] bArr, byte[] bArr2) {
        int length = bArr2.length;
        // Needs at least 36 bytes: 8 header bytes, 8 decrypted header bytes and a 20-byte
        // checksum, plus the required first byte.
        if (length >= 36 && bArr2[0] == magicByte) {
            resetSha();
            // RC4 key is the SHA-1 of header bytes 1 to 7 followed by the 16-byte key bArr.
            sha1Update(bArr2, 1, 7);
            sha1Update(bArr, 0, bArr.length);
            initRc4(sha1Digest());
            byte[] bArr3 = new byte[length - 8];
            // Everything after the 8 header bytes is decrypted.
            rc4Crypt(bArr2, 8, bArr3, 0, length - 8);
            resetSha();
            // Checksum covers the 8 header bytes and the decrypted bytes before the last 20, which
            // must equal that SHA-1.
            sha1Update(bArr2, 0, 8);
            sha1Update(bArr3, 0, length - 28);
            byte[] digest = sha1Digest();
            for (int i = 0; i < 20; i++) {
                if (digest[i] != bArr3[length - 28 + i]) {
                    throw new IllegalArgumentException();
                }
            }
            // Decrypted header: the first int is the output size, and the second must be -1. The
            // payload starts 8 bytes in and is length - 36 bytes long.
            int readIntBE = readIntBE(bArr3, 0);
            int readIntBE2 = readIntBE(bArr3, 4);
            byte[] bArr4 = new byte[readIntBE];
            if (readIntBE2 == -1) {
                System.arraycopy(bArr3, 8, bArr4, 0, length - 36);
                return bArr4;
            }
            throw new IllegalArgumentException();
        }
        throw new IllegalArgumentException();
    }

    /**
     * Builds a 16-byte key from two decoded 8-character strings and unwraps packedData with it. It
     * returns null on any failure.
     */
    private byte[] buildKey() {
        try {
            byte[] bArr = new byte[16];
            System.arraycopy(decodeText("2d4c66?c").getBytes(), 0, bArr, 0, 8);
            System.arraycopy(decodeText("f8b8hba8").getBytes(), 0, bArr, 8, 8);
            return unwrapData(bArr, packedData);
        } catch (Exception e) {
            return null;
        }
    }

    private void loadResources() {
        try {
            packedData = buildKey();
            int i = 0;
            // Each guard string is the decimal text of one big-endian int, taken from the first 80
            // unwrapped bytes.
            for (int i2 = 0; i2 < guardStrings.length; i2++) {
                guardStrings[i2] = new StringBuffer().append("")
                        .append((packedData[i] & 0xff) << 24 | (packedData[i + 1] & 0xff) << 16 | (packedData[i + 2] & 0xff) << 8
                        | packedData[i + 3] & 0xff).toString();
                i += 4;
            }
            // The rest of the unwrapped data, from byte 80, is the splash image.
            startImage = Image.createImage(packedData, 80, packedData.length - 80);
            packedData = null;
            // A missing image or any failure while unpacking destroys the midlet.
            if (startImage == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception e) {
            packedData = null;
            midlet.notifyDestroyed();
        }
    }

    /**
     * Draws the text four times in black, shifted 1 px up, left, right and down, then in white at
     * its place; anchor 20 is TOP | LEFT.
     */
    private static final void drawShadowText(Graphics graphics, String str, int i, int i2) {
        graphics.setColor(0);
        graphics.drawString(str, i, i2 - 1, 20);
        graphics.drawString(str, i - 1, i2, 20);
        graphics.drawString(str, i + 1, i2, 20);
        graphics.drawString(str, i, i2 + 1, 20);
        graphics.setColor(16777215);
        graphics.drawString(str, i, i2, 20);
    }

    /**
     * Hands over to the game through the midlet's prepareGame and then startGame.
     */
    public void closeEngine() {
        ((BEEzzz2D) midlet).prepareGame();
        ((BEEzzz2D) midlet).startGame();
    }

    private void tickFrame() {
    }

    /**
     * Unpacks the splash data before showing the canvas, so the first paint can draw the image.
     */
    public HandsOnCanvas(MIDlet mIDlet) {
        frameDelayMs = 64;
        maxElapsed = 2048L;
        elapsedMs = 0L;
        midlet = mIDlet;
        loadResources();
        Display.getDisplay(midlet).setCurrent(this);
    }

    public void run() {
        // Each shown frame counts 64 ms whatever time it took, so the loop ends after 32 shown
        // frames; while the canvas is hidden nothing is counted.
        while (elapsedMs < maxElapsed) {
            if (isShown()) {
                long currentTimeMillis = System.currentTimeMillis();
                tickFrame();
                repaint();
                serviceRepaints();
                int currentTimeMillis2 = (int) (System.currentTimeMillis() - currentTimeMillis);
                // Sleeps out the rest of the 64 ms step. For example, a 20 ms frame sleeps 44 ms.
                if (currentTimeMillis2 < frameDelayMs) {
                    try {
                        Thread.sleep(frameDelayMs - currentTimeMillis2);
                    } catch (Exception e) {
                    }
                    elapsedMs += (long) frameDelayMs;
                    continue;
                }
                elapsedMs += (long) frameDelayMs;
            }
        }
        // bootState reaches 1 only after the splash, before the hand-over; failures in closeEngine
        // are ignored.
        bumpBoot();
        try {
            closeEngine();
        } catch (Exception e2) {
        }
    }

    public void startThread() {
        new Thread(this).start();
    }

    public void paint(Graphics graphics) {
        // During the splash each paint decodes one more guard string, up to all 20, then draws the
        // image centred on black with the banner text. Once bootState reaches 1, paint draws
        // nothing.
        if (bootState < 1) {
            if (paintAttempts < 20) {
                guardStrings[paintAttempts] = decodeText(guardStrings[paintAttempts]);
                paintAttempts++;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.setColor(16777215);
            if (startImage != null) {
                graphics.drawImage(startImage, getWidth() / 2, getHeight() / 2, 3);
            }
            drawShadowText(graphics, new String(bannerText), 2, 2);
            return;
        }
    }
}
