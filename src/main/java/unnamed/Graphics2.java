/*
 * Runs a MIDP game's frame loop and serves as its shared toolkit for input, drawing and integer
 * math, all through static state. The run loop calls frameStep, which latches keys, runs
 * GameMain.update once per painted frame, forces a synchronous repaint and sleeps to hold about 50
 * ms per step. render takes the paint Graphics, calls GameMain.paint, then overlays soft-key
 * labels, an optional frame-rate readout and a timed message. Key events enter through handleKey
 * and releaseKey as bit flags, which latchKeys snapshots into keysDown for the held and consume
 * queries. Sprite helpers read a metrics table that init rewrites in place, and the clip stack
 * must be pushed and popped in pairs around frame drawing.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.xendex.BEEzzz.BEEzzz2D;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class Graphics2
implements Runnable {
    /**
     * The run loop keeps stepping while this is true; volatile so a write from another thread is
     * seen by the loop thread.
     */
    public static volatile boolean running;
    private static int frameCount;
    /**
     * Milliseconds of shown-canvas time, summed by updatePlayTime from paint-to-paint gaps under
     * 800 ms.
     */
    private static long playTime;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Set by the first setSize call that changes the size; from then on applySize ignores every
     * call, so later size reports cannot override it.
     */
    private static boolean sizeLocked;
    /**
     * Flags of keys released since the last latch; latchKeys removes them from keyState only after
     * taking its snapshot, so a key pressed and released within one frame is still seen as down
     * for that frame.
     */
    private static int releasedKeys;
    /**
     * Live pressed-key flags: digit, pound and star flags from keyCodeToFlag, otherwise
     * game-action flags 1 to 16 from actionToFlag.
     */
    private static int keyState;
    /**
     * Per-frame snapshot read by every held query; the consume methods clear keyState instead, so
     * their effect shows from the next latch.
     */
    private static int keysDown;
    private static Canvas canvas;
    private static Graphics graphics;
    private static DirectGraphics directGraphics;
    /**
     * Font constants: 64 is FACE_PROPORTIONAL, style 1 is bold and 0 plain, size 0 is medium and 8
     * small.
     */
    public static final Font titleFont = Font.getFont(64, 1, 0);
    public static final Font headerFont = Font.getFont(64, 1, 0);
    public static final Font smallFont = Font.getFont(64, 0, 8);

    static {
        // measured once; the result is not kept
        Matrix.fontHeight(titleFont);
    }

    public static final int headerHeight = Matrix.fontHeight(headerFont);
    public static final int smallFontHeight = Matrix.fontHeight(smallFont);
    /**
     * Holds bit 131072 or 262144, set by handleKey for key codes -6 and -7 (swapSoftKeys picks
     * which bit each one sets); read and cleared by takeSoftKeyFlags.
     */
    private static int softKeyFlags;
    /**
     * Rows are indexed by leftSoftKey and rightSoftKey; in each row, column 2 holds a sprite id,
     * or a negative value meaning the label is the text id Matrix.rowValue reads from the row.
     */
    public static byte[][] commandTable;
    /**
     * Row indices into commandTable; -1 leaves that side of the bottom bar empty.
     */
    private static int leftSoftKey = -1;
    private static int rightSoftKey = -1;
    public static Font currentFont = smallFont;
    public static boolean softKeysHidden;
    public static boolean swapSoftKeys;
    /**
     * Up to 8 saved clip rectangles, with clipDepth as the top index (-1 when empty); each push
     * needs a matching pop, and nesting deeper than 8 throws ArrayIndexOutOfBoundsException.
     */
    private static final int[][] clipStack = new int[8][4];
    private static int clipDepth = -1;
    /**
     * Scratch buffers shared by every clip call, so their contents hold only until the next call.
     */
    private static final int[] clipScratch = new int[4];
    private static final int[] clipTemp = new int[4];
    /**
     * Time spent on the last update and repaint, measured from the end of the previous sleep.
     */
    public static long frameTimeMillis;
    private static long lastFpsSample;
    private static long lastPaintTime;
    /**
     * Counts frames down to the next frame-rate sample; it is reset to 16 whenever it reaches
     * zero.
     */
    private static int fpsCountdown = 16;
    private static String fpsText;
    /**
     * Overlay text drawn for messageTimer more painted frames; showMessage sets the timer to 30.
     */
    private static String messageText;
    private static int messageTimer;
    /**
     * One bit per option row of table 31, flipped by toggleOption; bit 5 turns on the frame-rate
     * readout.
     */
    private static int toggleMask;
    // after this key sequence, the next key toggles an option from table 31
    private static final int[] cheatSequence = new int[]{65536, 128, 32, 32};
    /**
     * Number of cheatSequence entries matched so far; the flags in that sequence are the ones
     * keyCodeToFlag gives for pound, 2, 0 and 0. When this equals the sequence length, the next
     * key selects an option.
     */
    private static int cheatIndex;
    private static long now;
    private static long lastTick;
    private static long sleepMillis;
    /**
     * Seed table for fixedSqrt, loaded by init or, failing that, on the first square-root call.
     */
    private static byte[] sqrtTable;
    private static boolean updatedThisFrame;
    public static final Random random = new Random();

    /**
     * Applies the size only when it differs from the current one, then locks it; after the lock,
     * applySize does nothing, so only the first differing call ever takes effect.
     */
    public static final void setSize(int newWidth, int newHeight) {
        if (newWidth != screenWidth || newHeight != screenHeight) {
            Graphics2.applySize(newWidth, newHeight);
            sizeLocked = true;
        }
    }

    public static final void applySize(int width, int height) {
        if (!sizeLocked) {
            screenWidth = width;
            screenHeight = height;
        }
    }

    /**
     * Until this runs, repaint does nothing, and actionToFlag's game-action lookup fails into its
     * catch and yields 0.
     */
    public static final void showCanvas(MIDlet midlet) {
        canvas = new GameCanvas();
        Display.getDisplay(midlet).setCurrent(canvas);
    }

    /**
     * Must run before drawFrame and the slot size getters, because they read columns 2 to 4 of
     * table 50 in the form precomputeSprites writes.
     */
    public static final void init() {
        Graphics2.precomputeSprites();
        sqrtTable = Matrix.loadTable(0);
    }

    /**
     * Synchronized with releaseKey so that a release cannot fall between the snapshot and the
     * clearing of released flags.
     */
    private static final synchronized void latchKeys() {
        keysDown = keyState;
        keyState &= ~releasedKeys;
        releasedKeys = 0;
    }

    public static final void clearKeys() {
        softKeyFlags = 0;
        releasedKeys = 0;
        keyState = 0;
        keysDown = 0;
    }

    /**
     * Returns the pending soft-key bits and clears them, so each press is reported once.
     */
    public static final int takeSoftKeyFlags() {
        int flags = softKeyFlags;
        softKeyFlags = 0;
        return flags;
    }

    /**
     * Top of a strip one font line plus 2 pixels tall at the bottom of the screen; for example, a
     * height of 320 and a font height of 16 give 302.
     */
    public static final int getBottomBarY() {
        return screenHeight - (2 + Matrix.fontHeight(currentFont));
    }

    /**
     * Stores the Graphics for all the draw helpers, and holds its monitor for the whole frame.
     */
    public static final void render(Graphics graphics) {
        Graphics2.graphics = graphics;
        synchronized (graphics) {
            Graphics2.renderFrame();
        }
    }

    private static final void renderFrame() {
        // Fetched again each frame, because the Graphics passed to render can differ from one
        // paint to the next.
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        // Resets the clip to the full screen, so a clip left over from a previous frame cannot
        // hide this one.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        try {
            GameMain.paint(graphics);
        }
        catch (Throwable throwable) {
            // errors in one frame are ignored
        }
        if (!softKeysHidden) {
            Graphics2.drawSoftKeys();
        }
        long timeNow = System.currentTimeMillis();
        if (Graphics2.isToggleOn(5)) {
            --fpsCountdown;
            if (fpsCountdown == 0) {
                int divisor;
                fpsCountdown = 16;
                // Milliseconds taken by the last 16 frames, so shifting right by 4 gives the
                // average milliseconds per frame.
                int elapsed = (int)(timeNow - lastFpsSample);
                lastFpsSample = timeNow;
                // frames per second over the last 16 frames, rounded
                if ((divisor = elapsed >> 4) > 0) {
                    // For example, 800 ms over 16 frames gives a divisor of 50; 1024000/50 =
                    // 20480, and adding 512 then shifting right by 10 rounds that to 20.
                    fpsText = Integer.toString(1024000 / divisor + 512 >> 10);
                }
            }
            if (fpsText != null) {
                // -1 gives white, because setColor uses only the low 24 bits; anchor 20 is
                // TOP|LEFT.
                graphics.setColor(-1);
                graphics.setFont(smallFont);
                graphics.drawString(fpsText, 2, 20, 20);
            }
        }
        Graphics2.updatePlayTime(timeNow);
        if (messageTimer > 0) {
            // Draws a black band from 2 pixels above the screen's middle to 2 pixels below the
            // text, then centred text; anchor 17 is HCENTER|TOP.
            graphics.setColor(0xFF000000);
            graphics.fillRect(0, (screenHeight >> 1) - 2, screenWidth, smallFontHeight + 4);
            graphics.setColor(-1);
            graphics.setFont(smallFont);
            graphics.drawString(messageText, screenWidth >> 1, screenHeight >> 1, 17);
            --messageTimer;
        }
        ++frameCount;
        // Clearing this lets frameStep run update again on its next pass.
        updatedThisFrame = false;
    }

    /**
     * Adds a gap only while the canvas is shown and the gap is under 800 ms, but always moves the
     * baseline. For example, paints at 1000 and 1050 add 50; a 2000 ms gap adds nothing and
     * restarts counting from its end. Math.abs keeps a clock step backwards from subtracting.
     */
    private static final void updatePlayTime(long cts) {
        if (canvas.isShown()) {
            long elapsed;
            if ((elapsed = Math.abs(cts - lastPaintTime)) < 800) {
                playTime += elapsed;
            }
            lastPaintTime = cts;
        }
    }

    private static void drawSoftKeys() {
        graphics.setFont(currentFont);
        if (leftSoftKey != -1) {
            int sprite;
            // A negative column 2 means the label is drawn as outlined text; otherwise it is drawn
            // as a sprite anchored BOTTOM|LEFT (36), or BOTTOM|RIGHT (40) on the right side.
            if ((sprite = commandTable[leftSoftKey][2]) < 0) {
                int textId = Matrix.rowValue(commandTable[leftSoftKey], 0);
                HandsOnCanvas.drawOutlinedText(graphics, 3, screenHeight - 1 + 2, Matrix.getText(textId), true);
            } else {
                Graphics2.drawTile(sprite, 3, screenHeight - 1, true, 36);
            }
        }
        if (rightSoftKey != -1) {
            int sprite;
            if ((sprite = commandTable[rightSoftKey][2]) < 0) {
                int itemId = Matrix.rowValue(commandTable[rightSoftKey], 0);
                HandsOnCanvas.drawOutlinedText(graphics, screenWidth - 3, screenHeight - 1 + 2, Matrix.getText(itemId), false);
                return;
            }
            Graphics2.drawTile(sprite, screenWidth - 3, screenHeight - 1, true, 40);
        }
    }

    public static final boolean isToggleOn(int n) {
        if ((toggleMask & 1 << n) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Repaints at once and yields the thread after setting the text and its 30-frame lifetime.
     */
    private static void showMessage(String message) {
        messageText = message;
        messageTimer = 30;
        Graphics2.repaint();
        Thread.yield();
    }

    public static final long getPlayTime() {
        return playTime;
    }

    /**
     * Game logic runs once per painted frame: updatedThisFrame is set true here and cleared only at
     * the end of renderFrame, so if no paint happens (canvas hidden) update is not run again until
     * one does.
     */
    private static void frameStep() {
        if (!updatedThisFrame) {
            try {
                Graphics2.latchKeys();
                GameMain.update();
            }
            catch (Throwable throwable) {
                // errors in one frame are ignored
            }
            updatedThisFrame = true;
        }
        if (updatedThisFrame) {
            Graphics2.repaint();
        }
        now = System.currentTimeMillis();
        // lastTick is set after the previous sleep, so this measures only the time spent on update
        // and repaint.
        frameTimeMillis = Math.abs(now - lastTick);
        // Aims at 50 ms per step: 30 ms of work sleeps 20, while 60 ms of work sleeps the 2 ms
        // floor.
        sleepMillis = Graphics2.clampLong(50L - frameTimeMillis, 2L, 50L);
        try {
            Thread.sleep(sleepMillis);
        }
        catch (InterruptedException e) {}
        lastTick = System.currentTimeMillis();
    }

    /**
     * serviceRepaints blocks until the pending paint has run, so the frame is drawn before this
     * returns.
     */
    public static final void repaint() {
        if (canvas != null) {
            canvas.repaint();
            canvas.serviceRepaints();
        }
    }

    /**
     * Folds time elapsed since the last paint into playTime outside a paint, using the same 800 ms
     * gap rule.
     */
    public static final void touchTime() {
        Graphics2.updatePlayTime(System.currentTimeMillis());
    }

    public static final void handleKey(int keyCode) {
        int flag = Graphics2.actionToFlag(keyCode);
        // The cheat sequence is tracked only while GameMain.getScreenState() is nonzero.
        if (GameMain.getScreenState() != 0) {
            if (cheatIndex == cheatSequence.length) {
                // The armed key selects the first of the 9 rows in table 31 whose column 0 equals
                // its flag; a key that matches no row just disarms the sequence.
                for (int i = 0; i < 9; ++i) {
                    if (flag != Matrix.cell(31, i, 0)) continue;
                    Graphics2.toggleOption(i);
                    break;
                }
                cheatIndex = 0;
            }
            // After an armed key, cheatIndex is 0 at this point, so that same key is also checked
            // against the first sequence entry.
            cheatIndex = cheatSequence[cheatIndex] == flag ? ++cheatIndex : 0;
        }
        // Digit, pound, star and game-action keys stop here; only keys with flag 0 reach the
        // soft-key checks.
        if (flag != 0) {
            keyState |= flag;
            return;
        }
        if (keyCode == -6) {
            // swapSoftKeys exchanges which bit codes -6 and -7 set, to match the swapped labels
            // set by setSoftKeys.
            softKeyFlags |= swapSoftKeys ? 262144 : 131072;
        }
        if (keyCode != -7) {
            return;
        }
        softKeyFlags |= swapSoftKeys ? 131072 : 262144;
    }

    /**
     * A set bit is cleared with label text 58; an unset option with a nonzero column 2 runs that
     * action through GameMain.dispatchAction and shows no message; otherwise the bit is set with
     * label text 57.
     */
    private static void toggleOption(int option) {
        int action;
        int label = -1;
        int bit = 1 << option;
        if ((toggleMask & bit) != 0) {
            toggleMask &= bit ^ 0xFFFFFFFF;
            label = 58;
        } else if ((action = Matrix.cell(31, option, 2)) != 0) {
            GameMain.dispatchAction(action);
        } else {
            toggleMask |= bit;
            label = 57;
        }
        int nameId = Matrix.cell(31, option, 1);
        // The message, made of the option's name and the label, appears only when column 1 is not
        // -1 and a label was chosen; the menu is refreshed in that case only.
        if (nameId != -1 && label != -1) {
            Graphics2.showMessage(new StringBuffer().append(Matrix.getText(nameId)).append(" ").append(Matrix.getText(label)).toString());
            GameMain.refreshMenu();
        }
    }

    /**
     * Release only marks the flags; the bits stay in keyState until the next latchKeys, which lets
     * brief presses survive one frame.
     */
    public static final synchronized void releaseKey(int keyCode) {
        releasedKeys |= Graphics2.actionToFlag(keyCode);
    }

    private static boolean hasHeldKeys() {
        if (keyState != 0) {
            return true;
        }
        return false;
    }

    /**
     * An any-key check: it returns true when any flag is pressed (and then clears all key state)
     * or when a soft-key flag is pending (which takeSoftKeyFlags clears).
     */
    public static final boolean pollInput() {
        if (Graphics2.hasHeldKeys()) {
            Graphics2.clearKeys();
            return true;
        }
        if (Graphics2.takeSoftKeyFlags() != 0) {
            return true;
        }
        return false;
    }

    private static boolean isHeld(int flag) {
        if ((keysDown & flag) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Each direction accepts its game-action bit or its digit bit: 129 is UP or 2, 2050 RIGHT or
     * 6, 8196 DOWN or 8, 520 LEFT or 4, and 1040 FIRE or 5.
     */
    public static final boolean isUpHeld() {
        if ((129 & keysDown) != 0) {
            return true;
        }
        return false;
    }

    public static final boolean isRightHeld() {
        if ((2050 & keysDown) != 0) {
            return true;
        }
        return false;
    }

    public static final boolean isDownHeld() {
        if ((8196 & keysDown) != 0) {
            return true;
        }
        return false;
    }

    public static final boolean isLeftHeld() {
        if ((520 & keysDown) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Diagonals come only from digit keys: 64 is 1, 256 is 3, 4096 is 7 and 16384 is 9.
     */
    public static final boolean isUpLeftHeld() {
        if ((64 & keysDown) != 0) {
            return true;
        }
        return false;
    }

    public static final boolean isUpRightHeld() {
        if ((256 & keysDown) != 0) {
            return true;
        }
        return false;
    }

    public static final boolean isDownLeftHeld() {
        if ((4096 & keysDown) != 0) {
            return true;
        }
        return false;
    }

    public static final boolean isDownRightHeld() {
        if ((16384 & keysDown) != 0) {
            return true;
        }
        return false;
    }

    public static final boolean isFireHeld() {
        if ((1040 & keysDown) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Tests keysDown but clears keyState, so a second call in the same frame still returns true,
     * while later frames do not see the key until handleKey sets it again.
     */
    public static final boolean consumeKey(int flag) {
        if (Graphics2.isHeld(flag)) {
            keyState &= flag ^ 0xFFFFFFFF;
            return true;
        }
        return false;
    }

    /**
     * Clears both bits of the direction group, so neither the arrow nor the digit reports it at
     * the next latch.
     */
    public static final boolean consumeUp() {
        if (Graphics2.isUpHeld()) {
            keyState &= 129 ^ 0xFFFFFFFF;
            return true;
        }
        return false;
    }

    public static final boolean consumeDown() {
        if (Graphics2.isDownHeld()) {
            keyState &= 8196 ^ 0xFFFFFFFF;
            return true;
        }
        return false;
    }

    public static final boolean consumeLeft() {
        if (Graphics2.isLeftHeld()) {
            keyState &= 520 ^ 0xFFFFFFFF;
            return true;
        }
        return false;
    }

    public static final boolean consumeRight() {
        if (Graphics2.isRightHeld()) {
            keyState &= 2050 ^ 0xFFFFFFFF;
            return true;
        }
        return false;
    }

    public static final boolean consumeFire() {
        if (Graphics2.isFireHeld()) {
            keyState &= 1040 ^ 0xFFFFFFFF;
            return true;
        }
        return false;
    }

    /**
     * Digits 0 to 9 map to 32 shifted left by the digit, so KEY_NUM3 gives 256 and KEY_NUM9 gives
     * 16384; star gives 32768, pound 65536, and any other code 0.
     */
    private static final int keyCodeToFlag(int n) {
        switch (n) {
            case Canvas.KEY_NUM0: {
                return 32;
            }
            case Canvas.KEY_NUM1: {
                return 64;
            }
            case Canvas.KEY_NUM2: {
                return 128;
            }
            case Canvas.KEY_NUM3: {
                return 256;
            }
            case Canvas.KEY_NUM4: {
                return 512;
            }
            case Canvas.KEY_NUM5: {
                return 1024;
            }
            case Canvas.KEY_NUM6: {
                return 2048;
            }
            case Canvas.KEY_NUM7: {
                return 4096;
            }
            case Canvas.KEY_NUM8: {
                return 8192;
            }
            case Canvas.KEY_NUM9: {
                return 16384;
            }
            case Canvas.KEY_POUND: {
                return 65536;
            }
            case Canvas.KEY_STAR: {
                return 32768;
            }
        }
        return 0;
    }

    private static final int actionToFlag(int n) {
        int t;
        if ((t = Graphics2.keyCodeToFlag(n)) != 0) {
            return t;
        }
        // Codes -6 and -7 get no flag, so that handleKey treats them as soft keys.
        if (n == -6 || n == -7) {
            return 0;
        }
        int action = 0;
        // Any exception from getGameAction, including a canvas that is not yet created, leaves
        // action at 0 and so gives flag 0.
        try {
            action = canvas.getGameAction(n);
        }
        catch (Exception e) {
        }
        switch (action) {
            case Canvas.UP: {
                return 1;
            }
            case Canvas.DOWN: {
                return 4;
            }
            case Canvas.RIGHT: {
                return 2;
            }
            case Canvas.FIRE: {
                return 16;
            }
            case Canvas.LEFT: {
                return 8;
            }
        }
        return 0;
    }

    public static final void pauseGame() {
        try {
            GameMain.pauseGame();
        }
        catch (Exception e) {
        }
    }

    public final void run() {
        running = true;
        // Starts both timing baselines and the play-time count from the same moment before the
        // first step.
        long timerBase = HandsOnCanvas.currentTime();
        lastTick = timerBase;
        lastPaintTime = timerBase;
        playTime = 0;
        while (running) {
            Graphics2.frameStep();
        }
        // Reached only after running turns false; the loop thread then asks the platform to end
        // the MIDlet.
        BEEzzz2D.instance.notifyDestroyed();
    }

    /**
     * The arguments are row indices into commandTable (-1 for none); when swapSoftKeys is set,
     * they are placed on opposite sides.
     */
    public static final void setSoftKeys(int leftSpriteId, int rightSpriteId) {
        boolean swapped;
        leftSoftKey = (swapped = swapSoftKeys) ? rightSpriteId : leftSpriteId;
        rightSoftKey = swapped ? leftSpriteId : rightSpriteId;
    }

    public static final void drawSpriteAt(int tag, int x, int y, int opts) {
        Graphics2.drawSpriteWith(graphics, tag, x, y, opts);
    }

    private static void drawTile(int n, int x, int y, boolean left, int opts) {
        Graphics2.drawSpriteWith(graphics, n, x, y, opts);
    }

    /**
     * Type 1 sprites are images drawn with the anchor as given. Type 3 sprites are 4444 ARGB pixel
     * arrays, which take no anchor, so the anchor bits are applied by hand: 8 (RIGHT) and 1
     * (HCENTER) shift x left by the full or half width, 0x20 (BOTTOM) and 2 (VCENTER) shift y up.
     * For example, width 20 with anchor 40 at x = 100 draws from x = 80. Other types draw nothing.
     */
    private static void drawSpriteWith(Graphics context, int tag, int x, int y, int opts) {
        int type;
        if ((type = Matrix.spriteType(tag)) == 1) {
            context.drawImage(Matrix.spriteImage(tag), x, y, opts);
            return;
        }
        if (type == 3) {
            short[] pixels = Matrix.spritePixels(tag);
            int w = Matrix.spriteWidth(tag);
            int height = Matrix.spriteHeight(tag);
            if ((opts & 8) != 0) {
                x -= w;
            }
            if ((opts & 0x20) != 0) {
                y -= height;
            }
            if ((opts & 1) != 0) {
                x -= w >> 1;
            }
            if ((opts & 2) != 0) {
                y -= height >> 1;
            }
            directGraphics.drawPixels(pixels, true, 0, w, x, y, w, height, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            return;
        }
    }

    public static final void drawSpriteFrame(int n, int x, int y, int frame) {
        Graphics2.drawFrame(graphics, n, x, y, frame);
    }

    private static void precomputeSprites() {
        // Rewrites table 50 in place: for each of the 30 rows of 5 bytes with a sprite id of 0 or
        // more, columns 2 and 3 become pixel origins and column 4 becomes the frame height.
        byte[] metrics = Matrix.loadTable(50);
        int row = 0;
        while (row < 30) {
            int idx = row * 5;
            int sprite;
            if ((sprite = metrics[idx + 0]) >= 0) {
                int widthCode = metrics[idx + 2];
                int heightCode = metrics[idx + 3];
                int pieces = metrics[idx + 1];
                int width = Matrix.spriteWidth(sprite);
                int height = Matrix.spriteHeight(sprite);
                // For example, a 32x96 sprite with 3 pieces has a frame height of 32; x code -2
                // gives 16 and -3 gives 32, while y code -2 gives 16 and -5 gives 32; any other
                // code is kept as a pixel value.
                int frameHeight = height / pieces;
                int x = widthCode == -2 ? width >> 1 : (widthCode == -3 ? width : widthCode);
                int y = heightCode == -2 ? frameHeight >> 1 : (heightCode == -5 ? frameHeight : heightCode);
                // The byte casts hold only values from -128 to 127, so sizes above 127 come back
                // negative when read.
                metrics[idx + 4] = (byte)frameHeight;
                metrics[idx + 2] = (byte)x;
                metrics[idx + 3] = (byte)y;
            }
            ++row;
        }
    }

    public static final void drawFrame(Graphics g, int slot, int x, int y, int frame) {
        byte[] metrics = Matrix.loadTable(50);
        int base = slot * 5;
        // The origin is subtracted from x and y, so the origin point of the frame lands on the
        // given position.
        int sprite = metrics[base + 0];
        int originX = metrics[base + 2];
        int originY = metrics[base + 3];
        int frameHeight = metrics[base + 4];
        int width = Matrix.spriteWidth(sprite);
        int posX = x - originX;
        int posY = y - originY;
        if (Matrix.spriteType(sprite) == 3) {
            // Pixel sprites start reading at row frame * frameHeight of the strip; for example,
            // frame 2 with frameHeight 32 and width 20 gives offset 1280.
            directGraphics.drawPixels(Matrix.spritePixels(sprite), true, frame * frameHeight * width, width, posX, posY, width, frameHeight, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        } else if (g != graphics) {
            Graphics2.pushClip(g);
            g.clipRect(posX, posY, width, frameHeight);
            // With frame 2 and frameHeight 32, the strip is drawn 64 pixels higher, so its rows 64
            // to 95 fill the clipped area.
            Graphics2.drawSpriteWith(g, sprite, posX, posY - frame * frameHeight, 20);
            Graphics2.popClip(g);
        } else {
            Graphics2.pushCurrentClip();
            // clipToRect intersects the clip with the entry pushCurrentClip just
            // stored, and the draw is skipped when that intersection is empty.
            if (Graphics2.clipToRect(posX, posY, width, frameHeight)) {
                Graphics2.drawSpriteAt(sprite, posX, posY - frame * frameHeight, 20);
            }
            Graphics2.popCurrentClip();
        }
    }

    /**
     * These slot getters read table 50, so the height is the per-frame height and meaningful only
     * after init.
     */
    public static final int getSpriteWidth(int slot) {
        return Matrix.spriteWidth(Matrix.cell(50, slot, 0));
    }

    public static final int getSpriteHeight(int slot) {
        return Matrix.cell(50, slot, 4);
    }

    public static final int getSpriteFrames(int slot) {
        return Matrix.cell(50, slot, 1);
    }

    /**
     * Copies the highest set bit into every lower bit, then counts the bits: 40 (binary 101000)
     * becomes 63, which has 6 bits, so the result is 5. Zero gives -1, and any negative input
     * gives 31.
     */
    public static final int log2Floor(int n) {
        int value = n;
        value |= value >> 1;
        value |= value >> 2;
        value |= value >> 4;
        value |= value >> 8;
        return Graphics2.bitCount(value |= value >> 16) - 1;
    }

    public static final int clampInt(int n, int lo, int hi) {
        if (n < lo) {
            return lo;
        }
        if (n > hi) {
            return hi;
        }
        return n;
    }

    private static long clampLong(long n, long lo, long hi) {
        if (n < lo) {
            return lo;
        }
        if (n > hi) {
            return hi;
        }
        return n;
    }

    /**
     * Seconds field (0 to 59) of a millisecond count; for example, 125000 gives 5000 after %
     * 60000, and then 5.
     */
    public static final int getSeconds(int ms) {
        return ms % 60000 / 1000;
    }

    /**
     * Fixed-point product with 10 fraction bits, widened to long so the product cannot overflow;
     * for example, 2048 (2.0) times 1536 (1.5) gives 3072 (3.0).
     */
    public static final int mulShift10(int a, int b) {
        return (int)((long)a * (long)b >> 10);
    }

    // integer square root from a seed table, refined by Newton steps and scaled by 32
    private static final int fixedSqrt(int n) {
        int result = -1;
        // Loads the table on demand when init has not run yet.
        if (sqrtTable == null) {
            sqrtTable = Matrix.loadTable(0);
        }
        // Each range shifts n so that the table index stays between 64 and 255, and the matching
        // shift scales the seed back up to the size of the root.
        if (n >= 65536) {
            if (n >= 16777216) {
                int shift;
                int seed;
                if (n >= 268435456) {
                    if (n >= 0x40000000) {
                        seed = sqrtTable[n >> 24] & 0xFF;
                        shift = 8;
                    } else {
                        seed = sqrtTable[n >> 22] & 0xFF;
                        shift = 7;
                    }
                } else if (n >= 67108864) {
                    seed = sqrtTable[n >> 20] & 0xFF;
                    shift = 6;
                } else {
                    seed = sqrtTable[n >> 18] & 0xFF;
                    shift = 5;
                }
                int value = seed << shift;
                // Two Newton steps are used for n of 2^24 and above, and one step below that; a
                // single decrement then corrects an overshoot of one.
                value = value + 1 + n / value >> 1;
                value = value + 1 + n / value >> 1;
                if (value * value > n) {
                    --value;
                }
                result = value;
            } else {
                int shift;
                int seed;
                if (n >= 1048576) {
                    if (n >= 4194304) {
                        seed = sqrtTable[n >> 16] & 0xFF;
                        shift = 4;
                    } else {
                        seed = sqrtTable[n >> 14] & 0xFF;
                        shift = 3;
                    }
                } else if (n >= 262144) {
                    seed = sqrtTable[n >> 12] & 0xFF;
                    shift = 2;
                } else {
                    seed = sqrtTable[n >> 10] & 0xFF;
                    shift = 1;
                }
                int value = seed << shift;
                value = value + 1 + n / value >> 1;
                if (value * value > n) {
                    --value;
                }
                result = value;
            }
        } else if (n >= 256) {
            int seed;
            int value;
            if (n >= 4096) {
                if (n >= 16384) {
                    seed = sqrtTable[n >> 8] & 0xFF;
                } else {
                    seed = (sqrtTable[n >> 6] & 0xFF) >> 1;
                }
            } else if (n >= 1024) {
                seed = (sqrtTable[n >> 4] & 0xFF) >> 2;
            } else {
                seed = (sqrtTable[n >> 2] & 0xFF) >> 3;
            }
            // For n from 256 to 65535, the seed is already near the root, so only a +1 trial and
            // one decrement are used.
            if ((value = seed + 1) * value > n) {
                --value;
            }
            result = value;
        } else if (n >= 0) {
            result = (sqrtTable[n] & 0xFF) >> 4;
        }
        // The root is scaled by 32; a negative n keeps result at -1 and so returns -32.
        return result << 5;
    }

    /**
     * Parallel bit count over 2-, 4-, 8-, 16- and 32-bit fields; masking with 0x3F keeps the
     * total, which is at most 32.
     */
    private static int bitCount(int n) {
        int value = n - (n >>> 1 & 0x55555555);
        value = (value >>> 2 & 0x33333333) + (value & 0x33333333);
        value = (value >>> 4) + value & 0xF0F0F0F;
        value += value >>> 8;
        value += value >>> 16;
        return value & 0x3F;
    }

    public static final int fastSqrt(int n) {
        return Graphics2.fixedSqrt(n);
    }

    /**
     * Angles use 1024 units per turn, and table 49 holds the quarter wave for indices 0 to 256;
     * the other quarters are mirrored or negated. For example, 300 reads entry 212, 600 returns
     * the negated entry 88, and -256 masks to 768 and returns the negated entry 256.
     */
    public static final int sineLookup(int angle) {
        int mirrored;
        int theta = angle & 1023;
        int index = theta >= 0 ? theta : theta + 1024;
        if (index <= 256) {
            mirrored = Matrix.cell(49, index, 0);
            return mirrored;
        }
        if (index <= 512) {
            return Matrix.cell(49, 512 - index, 0);
        }
        if (index <= 768) {
            return -Matrix.cell(49, index - 512, 0);
        }
        return -Matrix.cell(49, 1024 - index, 0);
    }

    /**
     * Adds a quarter turn of 256 units.
     */
    public static final int cosLookup(int angle) {
        return Graphics2.sineLookup(angle + 256);
    }

    /**
     * The result lies from min to max - 1; for example, min 3 and max 7 take the absolute value
     * mod 4 and return 3 to 6.
     */
    public static final int randomRange(int min, int max) {
        if (max == min) {
            return min;
        }
        int value = random.nextInt();
        if (value < 0) {
            value = -value;
        }
        return min + value % (max - min);
    }

    public static final Graphics getGraphics() {
        return graphics;
    }

    public static final int getFrameCount() {
        return frameCount;
    }

    public static final int getScreenWidth() {
        return screenWidth;
    }

    public static final int getScreenHeight() {
        return screenHeight;
    }

    private static final void pushCurrentClip() {
        Graphics2.pushClip(graphics);
    }

    /**
     * Saves the context's current clip on top of the stack; each call must be matched by a
     * popClip.
     */
    public static final void pushClip(Graphics context) {
        Matrix.setRect(clipStack[++clipDepth], context.getClipX(), context.getClipY(), context.getClipWidth(), context.getClipHeight());
    }

    public static final boolean clipToRect(int x, int y, int w, int h) {
        return Graphics2.clipToRectOn(graphics, x, y, w, h);
    }

    /**
     * Intersects the top stack entry with the rectangle, sets the result as the clip and reports
     * whether anything is left; a push must come first, because the top entry is read without a
     * depth check.
     */
    public static final boolean clipToRectOn(Graphics context, int x, int y, int w, int h) {
        int[] current = clipStack[clipDepth];
        Matrix.copyClip(clipScratch, current);
        Graphics2.computeClip(clipScratch, x, y, w, h);
        Graphics2.applyClip(context, clipScratch);
        if (!Matrix.isEmptyRect(clipScratch)) {
            return true;
        }
        return false;
    }

    /**
     * Same as clipToRectOn, but the bounds array is intersected directly, in the corner form
     * applyClip reads.
     */
    public static final boolean clipToArray(Graphics context, int[] bounds) {
        int[] current = clipStack[clipDepth];
        Matrix.copyClip(clipScratch, current);
        Matrix.intersectClip(clipScratch, bounds);
        Graphics2.applyClip(context, clipScratch);
        if (!Matrix.isEmptyRect(clipScratch)) {
            return true;
        }
        return false;
    }

    public static final void popCurrentClip() {
        Graphics2.popClip(graphics);
    }

    /**
     * Restores the saved clip and drops it from the stack, undoing any clip set since the push.
     */
    public static final void popClip(Graphics context) {
        Graphics2.applyClip(context, clipStack[clipDepth--]);
    }

    private static void computeClip(int[] clip, int rx, int ry, int rw, int rh) {
        int[] delta = clipTemp;
        Matrix.setRect(clipTemp, rx, ry, rw, rh);
        Matrix.intersectClip(clip, delta);
    }

    /**
     * Reads the bounds as two corners (x1, y1, x2, y2) and converts them to a width and height for
     * setClip.
     */
    private static void applyClip(Graphics context, int[] bounds) {
        int x1 = bounds[0];
        int y1 = bounds[1];
        Graphics2.setClipRect(context, x1, y1, bounds[2] - x1, bounds[3] - y1);
    }

    public static final void setClipRect(Graphics context, int x, int y, int w, int h) {
        context.setClip(x, y, w, h);
    }

    /**
     * These text helpers use the Graphics stored by render, so they need a paint to have happened
     * first.
     */
    public static final int charWidth(char c) {
        return Matrix.charWidth(c, graphics.getFont());
    }

    public static final int stringWidth(String s) {
        return Matrix.stringWidth(s, graphics.getFont());
    }

    public static final int fontHeight() {
        return graphics.getFont().getHeight();
    }

    public static final void drawText(String text, int x, int y, int anchor) {
        graphics.drawString(text, x, y, anchor);
    }
}
