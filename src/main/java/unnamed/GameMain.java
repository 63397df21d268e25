/*
 * Runs the application shell around the game: a numbered startup sequence, a table-driven menu
 * system, multi-tap name entry, a ten-entry score table, stored settings and sound. On each tick,
 * update() branches on screenState: runPhase advances the startup steps, the menu branch turns key
 * flags into selection moves and menu actions, and the game branch hands control to HandsOnCanvas;
 * paint() draws the matching screen, or only the message while showingMessage is set. Menus are
 * rows of itemData and menuItems indexed by menu number; showMenu rebuilds visibility, labels,
 * selection and scrolling before currentItem changes, and runAction maps action codes from entries
 * and soft keys to screen changes. All state is static and shared; readAppProperties must run
 * before loadSettings because appInfo[0] names the record stores, and initGame (startup phase 3)
 * must run before any menu opens because it allocates parentMenus, savedIndexes and itemWidths.
 */
package unnamed;

import com.xendex.BEEzzz.BEEzzz2D;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * All members are static and the constructor is private, so the class is never instantiated; the
 * public tables itemData, menuItems, iconImages and iconFrames are indexed by menu, line and icon
 * number and must be assigned before initGame reads their lengths.
 */
public final class GameMain {

  // ── Version / app info ────────────────────────────────────────────────

  /** appInfo[0] - MIDlet name, appInfo[1] - vendor, appInfo[2] - version */
  private static String[] appInfo = new String[3];

  // ── State fields ──────────────────────────────────────────────────────

  /** Preset value read at startup (null if none) */
  static private String presetLanguage;

  /** True when sound starts on (the SOUNDDEFAULTOFF property is 0) */
  static private boolean soundEnabled;

  /** Vibration status */
  static private boolean vibrationOn;

  /** True if sound is present on the phone */
  static private boolean soundPresent;

  /** Menu settings: [0] title text, [1] type, [2] title icon, [3] left command, [4] right command */
  public static byte[][] itemData;

  /** Menu entries: [0] text, [1] icon, [2] action, [3] argument, [4] visible, [5] condition */
  public static byte[][][] menuItems;

  /** Image index for each icon */
  public static byte[] iconImages;

  /** Icon table: [0] index into iconImages, [1] frame */
  public static byte[][] iconFrames;

  /** Start of the splash timer */
  private static long stateStartTime;

  /** In milliseconds */
  private static int stateTimeout;

  /** Splash shown by the timer (-1 = none) */
  private static int pendingScreen;

  /** In milliseconds */
  private static int elapsedTime;

  /**
   * Incremented once per drawStartup call.
   */
  private static int frameCount;

  /** 0 = startup, 1 = menu, 2 = game */
  private static int screenState;

  /** Current startup step */
  private static int phase;

  /** Current menu */
  private static int currentItem = 14;

  /** Selected line of the current menu */
  private static int selectedIndex;

  /** Target offset of the list */
  private static int scrollOffset;

  /** Current offset of the list, fixed point with 10 fraction bits */
  private static int scrollPos;

  /** Parent menu of each menu */
  private static byte[] parentMenus;

  /** Remembered selection of each menu */
  private static byte[] savedIndexes;

  /** Width of each entry of the current menu */
  private static int[] itemWidths;

  /** Set when the application was paused */
  private static boolean paused;

  /**
   * Top y of the clipped list area, set by updateScroll; when the list overflows it is moved down
   * by half the space lost to rounding the area to whole rows.
   */
  private static int contentTop;

  /**
   * contentTop + contentHeight; drawTextItems stops once a line's y passes it.
   */
  private static int contentBottom;

  /**
   * Height of the list area; when the list is taller than the area it is rounded down to a whole
   * number of rows.
   */
  private static int contentHeight;

  /** Max scroll (in pixels) */
  private static int maxScroll;

  /**
   * Set by updateScroll; drawScreen draws the up arrow only when this and showIndicators are both
   * true.
   */
  private static boolean canScrollUp;

  /**
   * Set by updateScroll when the list can still move further up, which means more lines lie below.
   */
  private static boolean canScrollDown;

  /**
   * handleKeys dispatches the left soft key command only while this is set.
   */
  private static boolean leftKeyEnabled;

  /**
   * handleKeys dispatches right soft key commands only while this is set; moveSelection clears it
   * in menu 19 unless that menu was opened from menu 6.
   */
  private static boolean rightKeyEnabled;

  /** Wrapped lines of the current text menu */
  private static byte[][] pageLines;

  /**
   * Menu opened when the game countdown reaches zero, or at once by goBackScreen while the
   * countdown is still positive.
   */
  private static int returnScreen;

  /** Frames left until returnScreen is opened; negative while playing */
  private static int countdown;

  /** Top ten scores */
  private static int[][] scoreTable;

  /**
   * Row of scoreTable used by insertScore; the table built by loadScores has a single row, so only
   * 0 is valid.
   */
  private static int scoreRow;

  /**
   * Score passed to insertScore; action 19 copies it from HandsOnCanvas.chaser.score.
   */
  private static int newScore;

  /** 1: the higher score ranks first */
  private static int scoreLimit = 1;

  /** Active input mode (0 = upper case, 1 = lower case, 2 = digits) */
  private static int inputMode;

  /** Input mode chosen by the user */
  private static int savedInputMode;

  /** Current position of cursor caret */
  private static int cursorPos;

  /** Index of last character in the text */
  private static int textLength;

  /** Text of the first input line */
  private static StringBuffer primaryText = buildPaddedBuffer("", 0, 5);

  /** Text of the other input lines */
  private static StringBuffer secondaryText = buildPaddedBuffer("", 0, 5);

  /** Entered user name */
  private static String enteredName;

  /**
   * Bottom y of the menu area, below which the list is clipped; setViewHeight and
   * restoreViewHeight change it together with displayHeight.
   */
  static private int viewHeight;

  /**
   * Copy of maxHeight taken in initLayout; viewHeight is this minus the arrow row.
   */
  static private int fullHeight;

  /**
   * Lowest usable y: the smaller of Graphics2's bottom bar y and the screen height minus the
   * height of sprite 23 minus 3.
   */
  static private int maxHeight;

  /**
   * Fixed at 2 by initLayout; getHeaderBottom starts from it.
   */
  static public int topMargin;

  /**
   * Follows viewHeight; drawScreen passes it to the screen background and draws the down arrow
   * just below it.
   */
  static public int displayHeight;

  /**
   * Space kept for a scroll arrow: height of sprite 0 plus 3 pixels, reserved both above the list
   * and below viewHeight.
   */
  private static int arrowRowHeight;

  /**
   * Screen width minus 8 (4 pixels each side); used as the clip width of the list and as the width
   * beyond which a text gets a marquee.
   */
  private static int textAreaWidth;

  /** Text shown while a message is displayed */
  private static String toastMessage;

  /**
   * Header sprite drawn by drawScreen, or -1 for none; showMenu resets it, so showIcon or setIcon
   * must be called after showMenu.
   */
  private static int iconIndex;

  /**
   * Extra pixels added to the header height by getHeaderBottom; showMenu resets it to 0.
   */
  private static int iconOffset;

  /**
   * Draws the header sprite 4 pixels from the left edge instead of 4 pixels from the right edge.
   */
  private static boolean iconLeft;

  /**
   * Scrolling of texts wider than the screen, [0] title, [1] selected entry: [0] active, [1] position, [2]
   * limit, [3] start, [4] delay, [5] direction
   */
  private static final int[][] marqueeStates = { {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}};

  /** Stored settings; [0] sound volume, [1] vibration, [2] language */
  public static int[] settings;

  /** True while a message is shown instead of the screen */
  private static volatile boolean showingMessage;

  /**
   * Frames drawn since showMessage; drawMessage increments it.
   */
  private static int animFrame;

  /**
   * Time menu 18 was opened; update measures the auto-close delay from it.
   */
  private static long promptStartTime;

  /**
   * Milliseconds menu 18 has been open; update closes the menu at 9999 ms, and updateSoundPrompt
   * shows the remaining time.
   */
  private static int promptElapsedMs;

  /**
   * Prevents showMenu from restarting the music each time the main menu opens; stopSound clears
   * it.
   */
  private static boolean musicStarted;

  /**
   * Stays null until initGame calls createAudio; every sound method checks for null first, so
   * sound calls made earlier do nothing.
   */
  private static AudioPlayer audioPlayer;

  /**
   * When set, entries with visibility condition 2 are hidden (see isItemEnabled).
   */
  public static boolean hideRestrictedItems;

  /**
   * Font of wrapped text lines; wrapText replaces it with the font it wrapped with, so drawing and
   * wrapping use the same metrics.
   */
  private static Font pageFont = Graphics2.headerFont;

  /** Multi-tap input: frames left for the pending character, its index and the last digit key */
  private static int pendingFrames, charIndex, lastKey;
  /**
   * Character shown at the cursor while multi-tap is pending; 0 when nothing is pending.
   */
  private static char pendingChar;
  // Characters of each digit key
  private static char[][] keypadChars =
      {
        {'0'},
        {'1'},
        {'a', 'b', 'c', '2'},
        {'d', 'e', 'f', '3'},
        {'g', 'h', 'i', '4'},
        {'j', 'k', 'l', '5'},
        {'m', 'n', 'o', '6'},
        {'p', 'q', 'r', 's', '7'},
        {'t', 'u', 'v', '8'},
        {'w', 'x', 'y', 'z', '9'}};

  /** Current page index */
  public static int pageIndex;

  /**
   * Progress value that fills the bar completely; setProgressMax replaces the default of 64.
   */
  private static int barDivisor = 64;

  /**
   * Current progress value; drawStartup scales it against barDivisor.
   */
  private static int barFill;

  /**
   * Set when goBackScreen leaves the game and cleared when play resumes through actions 4 or 15.
   */
  public static boolean backPressed = false;

  /**
   * viewHeight as computed by initLayout, kept so restoreViewHeight can undo setViewHeight.
   */
  private static int savedViewHeight = 0;

  /**
   * Lets callers hide the scroll arrows in drawScreen without changing the scroll state.
   */
  private static boolean showIndicators = true;

  // ── Methods ───────────────────────────────────────────────────────────

  private GameMain() {}

  /**
   * Runs a new Graphics2 instance as the Runnable of its own thread.
   */
  public static void startGameThread() {
    Thread gameThread = new Thread(new Graphics2());
    gameThread.start();
  }

  /**
   * Acts only while Graphics2.running is set, so repeated calls do nothing; message 100 is shown
   * before the stores are closed and sound is stopped.
   */
  public static void exitGame() {
    if (Graphics2.running) {
      showMessage(100);
      closeStores();
      stopSound();
      Graphics2.running = false;
    }
  }

  private static void closeStores() {
    Matrix.closeStores();
  }

  /**
   * While a message is shown it replaces the whole frame and the overlay is skipped; otherwise the
   * overlay is drawn after the screen of any state, including unknown ones.
   */
  public static final void paint(Graphics g) {
    if (showingMessage) {
      drawMessage(g);
      return;
    }
    switch (screenState) {
      case 0:
        drawStartup(g);
        break;
      case 1:
        drawScreen(g, currentItem);
        break;
      case 2:
        HandsOnCanvas.renderWorld(g);
        break;
      default:
        break;
    }
    HandsOnCanvas.drawOverlay(g);
  }

  /** Runs one step of the startup sequence */
  private static final void runPhase() {

    // Both if-chains run on the same call, so a step that advances into a number handled by the
    // second chain runs that step at once; for example, phase 7 becomes 8, and 8 then advances
    // twice to 10 in the same call, so phase 9 is never reached from here.
    if (phase == 0) {
      pendingScreen = -1;
      advancePhase();
    } else if (phase == 1) {
      loadSettings();
      MathUtil.initialize();
      advancePhase();
    } else if (phase == 2) {
      // Phase 2 only starts the loading; it does not advance itself, so another caller must move
      // on (nextPhase is the public hook for that).
      if (Matrix.getLoadState() == 0) {
        Matrix.startLoading();
      }
    } else if (phase == 3) {
      Graphics2.init();
      initGame();
      advancePhase();
    } else if (phase == 4) {
      HandsOnCanvas.initGame();
      advancePhase();
    } else if (phase == 5) {
      // Phase 5 waits for splash 0, which setProgress starts; until that happens finishTimerState
      // ignores the timeout and any key.
      checkTimer(anyKeyPressed());
    } else if (phase == 6) {
      // Language index 6 means no language has been chosen (see resetSettings), so the language
      // menu is shown; action 25 later advances the phase.
      if (settings[2] == 6) {
        showMenu(19, false);
      } else {
        advancePhase();
      }
    } else if (phase == 7) {
      advancePhase();
    }

    if (phase == 13) {
      // Phase 13 asks about sound with menu 18 only when the device has sound; its countdown text
      // must be set before showMenu reads the texts.
      if (soundPresent) {
        updateSoundPrompt();
        promptStartTime = HandsOnCanvas.currentTime();
        showMenu(18, false);
      } else {
        advancePhase();
      }
    } else if (phase == 8) {
      advancePhase();
      advancePhase();
    } else if (phase == 9) {
      return;
    } else if (phase == 10) {
      advancePhase();
    } else if (phase == 11) {
      if (pendingScreen >= 0) {
        checkTimer(anyKeyPressed());
      } else {
        // Phases 11 and 12 start their splash on the first call and wait for it on later calls;
        // pendingScreen returns to -1 when the splash ends.
        startTimer(1, 2000);
      }
    } else if (phase == 12) {
      if (pendingScreen >= 0) {
        checkTimer(anyKeyPressed());
      } else {
        startTimer(2, 10000);
      }
    } else if (phase == 14) {
      // Phase 14 is the last step and opens the main menu, which sets screenState to 1, so
      // runPhase is not called again.
      showMenu(0, false);
    }
  }

  private static final void advancePhase() {
    // Clearing keys on every step keeps the press that ended one step from also ending the next.
    Graphics2.clearKeys();
    ++phase;
  }

  /**
   * Fills parameter 4 with the on or off text (57 when the volume is nonzero, 58 when it is 0) and
   * the value Graphics2.getSeconds returns for 10999 minus the elapsed ms; at the start that is
   * getSeconds(10999).
   */
  private static final void updateSoundPrompt() {
    String timePrefix = Matrix.getText(58);
    if (settings[0] != 0) {
      timePrefix = Matrix.getText(57);
    }
    Matrix.setParameters(4, timePrefix, String.valueOf(Graphics2.getSeconds(10999 - promptElapsedMs)));
  }

  /**
   * Does nothing while a message is shown; otherwise it runs one startup step or, for menu and
   * game states, processes soft keys and timers, then game ticks, then menu keys.
   */
  public static final void update() {
    if (showingMessage) {
      return;
    }

    if (screenState == 0) {
      runPhase();
    } else {
      // tickTimers is only called when handleKeys consumed no soft key; if either reports true,
      // the rest of the tick is skipped.
      if (handleKeys() ? true : HandsOnCanvas.tickTimers()) {
        return;
      }

      if (screenState == 2) {
        // A negative countdown means normal play; a positive one counts frames down to zero and
        // then opens returnScreen. A countdown of 0 is decremented to -1 and so switches to normal
        // play.
        if (countdown < 0) {
          HandsOnCanvas.tickGame();
        } else if (--countdown == 0) {
          showMenu(returnScreen, false);
        }
      }

      // Tested after the game branch, so a switch to a menu on this tick already gets menu
      // handling.
      if (screenState == 1) {
        HandsOnCanvas.onNameTick();

        int menuType = getItemType(currentItem);

        if (menuType != 3) // other than input box
        {
          if (Graphics2.consumeUp()) {
            moveSelection(currentItem, selectedIndex - 1, -1, false);
          }

          if (Graphics2.consumeDown()) {
            moveSelection(currentItem, selectedIndex + 1, 1, false);
          }

          if (Graphics2.consumeFire()) {
            activateItem();
          }

          // Menu 18 closes by itself after 9999 ms and hands back to the startup sequence, which
          // then opens the main menu; until then the countdown text is refreshed every tick.
          if (currentItem == 18) {
            promptElapsedMs = (int) (HandsOnCanvas.currentTime() - promptStartTime);

            if (promptElapsedMs >= 9999) {
              ++phase;
              setScreen(0);
            } else {
              updateSoundPrompt();
              refreshMenu();
            }
          }

          // Menu 24 pages with the left and right keys through action 35, whose argument is the
          // page step.
          if (currentItem == 24) {
            if (Graphics2.consumeLeft()) {
              runAction(35, -1);
            }

            if (Graphics2.consumeRight()) {
              runAction(35, 1);
            }
          }
        } else {
          handleTextInput();
        }
      }
    }
  }

  /**
   * Text entry keys: the flags 1 and 4 move between input lines, 32768 switches the input mode,
   * 65536 writes '_' and commits it, 8 and 2 move the cursor, and the digit flags drive multi-tap;
   * each of the first five ends the tick after its action.
   */
  private static final void handleTextInput() {
    if (Graphics2.consumeKey(1)) {
      moveSelection(currentItem, selectedIndex - 1, -1, false);
    }

    if (Graphics2.consumeKey(4)) {
      moveSelection(currentItem, selectedIndex + 1, 1, false);
    }

    if (Graphics2.consumeKey(32768)) {
      dispatchAction(61);
      return;
    }

    if (Graphics2.consumeKey(65536)) {
      replaceCharAtCursor('_');
      moveCursor(1);
      resetCursor();
      return;
    }

    if (Graphics2.consumeKey(8)) {
      moveCursor(-1);
      return;
    }

    if (Graphics2.consumeKey(2)) {
      moveCursor(1);
      return;
    }

    // Digit key k is the flag 32 << k, so key 2 is 128 and key 9 is 16384.
    for (int keyIndex = 0; keyIndex <= 9; ++keyIndex) {
      if (Graphics2.consumeKey(32 << keyIndex)) // digit key
      {
        // Keys with several characters keep the character pending for 12 calls, counting this one;
        // keys 0 and 1 get 1, which the decrement at the end of this same call turns to 0, so they
        // are committed at once.
        pendingFrames = keypadChars[keyIndex].length > 1 ? 12 : 1;

        // Pressing the same key again cycles its characters; for key 2, presses give a, b, c, 2
        // and then a again. A different key, or any key in digit mode, first commits a pending
        // character by moving past it.
        if (keyIndex == lastKey && inputMode != 2) {
          charIndex = (charIndex + 1) % keypadChars[keyIndex].length;
        } else {
          if (pendingChar != 0) {
            moveCursor(1);
          }
          lastKey = keyIndex;
          charIndex = 0;
        }

        pendingChar = keypadChars[keyIndex][charIndex];

        if (inputMode == 0) // upper case
        {
          pendingChar = Character.toUpperCase(pendingChar);
        } else if (inputMode == 2) // digits
        {
          // Digit mode always takes the key's last character, which is the digit itself, such as
          // '7' for key 7.
          pendingChar = keypadChars[keyIndex][keypadChars[keyIndex].length - 1];
        }

        replaceCharAtCursor(pendingChar);
      }
    }

    // Accept the pending character when its time runs out

    if (--pendingFrames == 0) {
      // Committing moves the cursor past the character and clears the multi-tap state;
      // pendingFrames is then negative and keeps falling, so this branch does not fire again until
      // a key sets it.
      moveCursor(1);
      resetCursor();
    }

    // Only the left soft key command of the menu is offered during text entry.
    Graphics2.setSoftKeys(itemData[currentItem][3], -1);
  }

  /**
   * Measures the cursor x as the sum of the character widths before the cursor plus 5. If the
   * cursor cell would reach past endX, the whole text is shifted left by the excess: with 10-pixel
   * characters, cursor 3 and endX 40, the cell spans 35 to 45, so the text shifts 5 pixels.
   */
  private static final void drawTextEntry(
      Graphics g, StringBuffer text, int menuIdx, int maxChars) {
    int fontHeight = Graphics2.headerHeight + 2;
    Font midFont = Graphics2.headerFont;

    g.setFont(midFont);

    // Starts one line above the vertical centre of the list area, so the label above and the box
    // below straddle the centre.
    int startY = getListTop() + ((viewHeight - getListTop()) >> 1) - fontHeight;
    int endX = textAreaWidth - 1;
    String textStr = text.toString().trim();

    char selectedChar = text.charAt(cursorPos);

    int displayPos = 0;

    for (int i = 0; i < cursorPos; ++i) {
      displayPos += Matrix.charWidth(text.charAt(i), midFont);
    }

    int scrollOffset = 0;
    displayPos += 4;
    ++displayPos;

    // While a multi-tap character is pending (pendingFrames >= 0), the cursor is sized for that
    // character rather than the stored one.
    int charWidth =
        Matrix.charWidth(pendingFrames < 0 ? text.charAt(cursorPos) : pendingChar, midFont);

    if (displayPos + charWidth > endX) {
      scrollOffset = displayPos + charWidth - endX;
    }

    displayPos -= scrollOffset;

    // Draw selection cursor (blinking)
    if ((Graphics2.getFrameCount() & 0x7) != 0) {
      g.setColor(-16711936);

      // A space under the cursor gets a thin vertical bar; any other character gets a filled block
      // the width of the character.
      if (selectedChar == 32) {
        g.drawLine(displayPos, startY + fontHeight + 2, displayPos, startY + fontHeight * 2 - 2);
      } else {
        g.fillRect(displayPos, startY + fontHeight + 2, charWidth + 1, fontHeight - 2 * 2);
      }
    }

    drawButton(
        g,
        midFont,
        Matrix.getText(getItemCode(menuItems[menuIdx][0])),
        textStr,
        scrollOffset,
        4,
        startY,
        endX,
        fontHeight);

    // The counter shows the trimmed text length against the maximum, for example "3/5"; anchor 24
    // is TOP|RIGHT for the mode caption and 20 is TOP|LEFT for the counter.
    String infoText = textStr;

    // Draw input mode caption
    drawText(g, midFont, -10872824, Matrix.getText(133), Graphics2.screenWidth - 4, viewHeight - fontHeight, 24);

    // Draw length/maxLength
    drawText(
        g,
        midFont,
        -10872824,
        (new StringBuffer().append(String.valueOf(infoText.length())).append("/").append(String.valueOf(maxChars))).toString(),
        4,
        viewHeight - fontHeight,
        20);
  }

  private static final boolean anyKeyPressed() {
    return Graphics2.pollInput();
  }

  /**
   * Shows a splash for a given time
   *
   * @param state - the splash
   * @param timeout - a timeout in ms
   */
  private static final void startTimer(int state, int timeout) {
    // Unloads the image of the previous splash and loads the new one; for state 2, image 2 is
    // unloaded and image 3 is loaded, while state 0 unloads nothing because splashImage(-1) is -1.
    stateStartTime = HandsOnCanvas.currentTime();
    stateTimeout = timeout;

    pendingScreen = state;

    int prevIdx;

    if ((prevIdx = splashImage(pendingScreen - 1)) >= 0) {
      Matrix.unloadImage(prevIdx);
    }

    Matrix.loadImage(splashImage(pendingScreen));

    Graphics2.repaint();
  }

  /**
   * Ends the splash when its time is over
   *
   * @param anyKey ends the splash at once
   */
  private static final void checkTimer(boolean anyKey) {
    // A key press ends the splash at once; because of short-circuiting, elapsedTime is only
    // updated when no key was pressed.
    if (anyKey || (elapsedTime = (int) (HandsOnCanvas.currentTime() - stateStartTime)) > stateTimeout) {
      finishTimerState();
    }
  }

  /**
   * Does nothing while no splash is pending, so a timeout or key press before startTimer never
   * advances the phase.
   */
  private static void finishTimerState() {
    if (pendingScreen >= 0) {
      advancePhase();

      int prevIdx;
      if ((prevIdx = splashImage(pendingScreen)) >= 0) {
        Matrix.unloadImage(prevIdx);
      }

      pendingScreen = -1;
    }
  }

  /**
   * A full reset also marks the language as unchosen (6). Both kinds of reset set the volume and
   * vibration from the application defaults and clear entries 4 to 26. Entries 3 and 27 to 33,
   * which hold the stored name, keep their values unless the array was just allocated.
   */
  private static final void resetSettings(boolean full) {

    if (settings == null) {
      settings = new int[34];
    }

    if (full) {
      settings[2] = 6;
    }

    settings[0] = soundEnabled ? 50 : 0;
    settings[1] = vibrationOn ? 1 : 0;

    for (int i = 4; i < 27; ++i) {
      settings[i] = 0;
    }

    HandsOnCanvas.resetScores();

    // Only the partial reset from action 26 pushes the new volume to the player; at startup the
    // player does not exist yet.
    if (!full) {
      syncSoundVolumeInternal();
    }
  }

  public static final int getSetting(int index) {
    return settings[index];
  }

  public static final void setSetting(int index, int value) {
    // Writes only a changed value; nothing is saved until saveSettings.
    if (value != settings[index]) {
      settings[index] = value;
    }
  }

  /** Pads the text with spaces and, for a positive offset, stores it in the settings */
  private static final StringBuffer buildPaddedBuffer(
      String src, int offset, int maxLen) {
    StringBuffer sb = new StringBuffer(maxLen);
    sb.insert(0, src);
    sb.setLength(maxLen);

    for (int i = src.length(); i < maxLen; ++i) {
      sb.setCharAt(i, ' ');
    }

    // Stores the character codes in settings[offset] up to settings[offset + maxLen - 1]; action
    // 19 uses offset 27, so the name fills entries 27 to 31. The static initializers pass 0, which
    // never touches settings while it is still null.
    if (offset > 0) {
      int end = offset + maxLen;
      int j = offset;

      while (j < end) {
        settings[j] = (sb.charAt(j - offset));
        ++j;
      }
    }

    return sb;
  }

  /**
   * Opens two stores named after the MIDlet, the name plus "_opt" and "_his"; record 0 must hold
   * exactly 34 ints, and one of another length is deleted and recreated with defaults.
   */
  private static final void loadSettings() {
    String[] parts = new String[2];
    parts[0] = (new StringBuffer().append(appInfo[0]).append("_opt")).toString();
    parts[1] = (new StringBuffer().append(appInfo[0]).append("_his")).toString();

    Matrix.openStores(parts);
    settings = Matrix.readInts(0);

    if (settings == null || Matrix.getStoreStatus() == 1) {
      resetSettings(true);
    } else if (settings.length != 34) {
      Matrix.deleteRecord(0);
      settings = null;
      resetSettings(true);
      Matrix.createRecord(0);
    }

    loadScores();
    // Entry 2 holds the language index; a preset language overrides it, and the unchosen value 6
    // loads language 0 until the language menu in phase 6 sets a real one.
    int nLastMusicGenre = settings[2];

    if (presetLanguage != null) {
      Matrix.selectLanguage(presetLanguage);
      settings[2] = Matrix.languageIndex;
    } else {
      if (nLastMusicGenre == 6) {
        nLastMusicGenre = 0;
      }

      Matrix.loadLanguage(nLastMusicGenre);
    }
  }

  /**
   * Builds a fresh table of one row of 10 zeros and fills it from record 1 unless the store status
   * is 1; if reading fails partway, the remaining slots stay 0.
   */
  private static final void loadScores() {
    scoreTable = new int[1][10];
    byte[] data = Matrix.readRecord(1, false);

    if (Matrix.getStoreStatus() != 1) {
      DataInputStream dis = Matrix.openInput(data);
      try {
        for (int i = 0; i < 1; ++i) {
          for (int j = 0; j < 10; ++j) {
            scoreTable[0][j] = dis.readInt();
          }
        }
      } catch (Exception e) {
        return;
      } finally {
        Matrix.closeInput(dis);
      }
    }
  }

  /**
   * Stops sound on every call, but only the first pause since play last resumed leaves the game;
   * setScreen(2) clears paused. goBackScreen acts only on the game screen, so a pause in a menu
   * changes nothing else.
   */
  public static final void pauseGame() {
    stopSound();
    Graphics2.clearKeys();

    if (!paused) {
      paused = true;

      if (screenState != 0) {
        if (screenState != 1 || currentItem != 18) {
          if (screenState == 2 || getItemType(currentItem) != 4) {
            goBackScreen();
          }
        }
      }
    }
  }

  /** Leaves the game screen. */
  private static void goBackScreen() {
    // A positive countdown means the game was already heading to returnScreen, so that menu opens
    // and the countdown stops; otherwise menu 5 opens.
    if (screenState == 2) {
      backPressed = true;

      int position;

      if (countdown > 0) {
        countdown = -1;
        position = returnScreen;
      } else {
        position = 5;
      }

      showMenu(position, false);
    }
  }

  /**
   * Returns the index of the first space, which is the text length before padding, capped at the
   * last index so the cursor always stays on a character: "AB   " gives 2 and "ABCDE" gives 4.
   */
  private static final int measureSelectionIndex(StringBuffer sb) {
    int size = sb.length();
    int selectedIndex = 0;

    for (int i = 0; i < size; ++i) {
      char selectedChar = sb.charAt(i);
      if (selectedChar == 32) {
        break;
      }
      ++selectedIndex;
    }

    return selectedIndex < size ? selectedIndex : size - 1;
  }

  /**
   * Clears the multi-tap state: no pending character, no pending countdown and no last key.
   */
  private static final void resetCursor() {
    pendingFrames = -1;
    pendingChar = 0;
    charIndex = -1;
    lastKey = 0;
  }

  /**
   * The first input line edits primaryText and every other line shares secondaryText.
   */
  private static final StringBuffer currentBuffer() {
    return (selectedIndex == 0) ? primaryText : secondaryText;
  }

  /**
   * Deletes at the cursor by shifting the rest left and padding with a space. On the space after
   * the text it steps back first, so "ABC  " with the cursor at 3 becomes "AB   " with the cursor
   * at 2; with the cursor on 'B' (1), the result is "AC   " with the cursor at 0.
   */
  private static final void deleteChar() {
    StringBuffer buffer = currentBuffer();

    // true only if pointing at a space after the text
    boolean deleteLeftSpace = buffer.charAt(cursorPos) == 32 && cursorPos > 0 ? true : false;

    // A pending multi-tap character is committed before deleting, stepping past it when it was
    // typed at the end of the text.
    if (pendingFrames >= 0) {
      if (cursorPos == textLength) {
        moveCursor(1);
      }

      resetCursor();
    }

    int size = buffer.length() - 1;

    if (deleteLeftSpace) {
      moveCursor(-1);
    }

    for (int i = cursorPos; i < size; ++i) {
      buffer.setCharAt(i, buffer.charAt(i + 1));
    }

    buffer.setCharAt(size, ' ');
    moveCursor(-1);

    if (deleteLeftSpace) {
      moveCursor(1);
    }
  }

  /**
   * Keeps the cursor between 0 and the end of the text (the first padding space), so it can sit on
   * at most one space after the text.
   */
  private static final void moveCursor(int delta) {
    textLength = measureSelectionIndex(currentBuffer());
    cursorPos = (Math.max(0, (Math.min(cursorPos + delta, textLength))));
  }

  /**
   * Writes into the padded buffer without changing its length, then measures the new text end.
   */
  private static final void replaceCharAtCursor(char c) {
    StringBuffer target = currentBuffer();
    target.setCharAt(cursorPos, c);
    textLength = measureSelectionIndex(target);
  }

  /**
   * Byte [1] of the menu row; in this class type 1 hides disabled entries, 2 shows wrapped text, 3
   * is text input and 5 is a score list, while pauseGame and showMenu treat type 4 specially.
   */
  private static int getItemType(int groupIndex) {
    return itemData[groupIndex][1];
  }

  /**
   * The byte -1 means no title; other bytes are read unsigned, so -2 gives text 254.
   */
  private static int getMenuTitle(int menuIdx) {
    byte code = itemData[menuIdx][0];

    if (code != -1) {
      return code & 255;
    }

    return -1;
  }

  /** Invoked from submenu screen when any element is selected */
  private static final void activateItem() {
    // In type 2 menus the selection is a text line, so the first entry's action is used; action
    // and argument bytes are read unsigned. A negative selection goes back (action 3).
    if (selectedIndex >= 0) {
      int childIndex = 0;
      int menuType;

      if ((menuType = getItemType(currentItem)) != 2 && currentItem != -1) {
        childIndex = selectedIndex;
      }

      byte[] currentItemData = menuItems[currentItem][childIndex];
      runAction(currentItemData[2] & 255, currentItemData[3] & 255);
      return;
    }
    dispatchAction(3);
  }

  /**
   * Only index 0 is toggled here, between 0 and 50. The volume is pushed to the player for any
   * index, and a sound change plays effect 33 in the options menu reached from menu 5, or restarts
   * the music elsewhere.
   */
  private static final void applySetting(int settingIndex) {
    int value = settings[settingIndex];
    boolean soundChanged = settingIndex == 0 ? true : false;

    if (settingIndex == 0) {
      settings[settingIndex] = value == 0 ? 50 : 0;
    }

    audioPlayer.setVolume(settings[0], settings[0]);

    // if sound status changed
    if (soundChanged) {
      if (currentItem == 6 && parentMenus[6] == 5) {
        playSound(33);
      } else {
        startMusic(false);
      }
    }

    refreshMenu();
  }

  private static final void updateSoundLabel() {
    // Parameter 2 shows text 58 when the volume is 0 and text 57 otherwise.
    Matrix.setParameter(2, Matrix.getText((settings[0] == 0) ? 58 : 57));
  }

  /**
   * Runs an action that needs no argument, passing -1.
   */
  public static final void dispatchAction(int action) {
    runAction(action, -1);
  }

  /** Runs a menu action with its argument. */
  private static void runAction(int action, int arg) {
    // Actions named by menu entries, soft keys and internal calls; codes not listed in the switch
    // and not handled in the default branch go to HandsOnCanvas.dispatchCommand.
    switch (action) {
      case 0:
        return;
      case 1:
        activateItem();
        return;
      case 2:
        dispatchAction(3);
        return;
      // A parent of -2 (the byte form of 254, used by showTextDialog) means there is no menu to
      // return to, so the game resumes through action 4.
      case 3: // back to the parent menu
        if (parentMenus[currentItem] != -2) {
          showMenu(parentMenus[currentItem], false);
          return;
        }
        dispatchAction(4);
        return;
      case 4:
        backPressed = false;
        setScreen(2);
        HandsOnCanvas.tickTutorial();
        return;
      case 5:
        showMenu(arg, true);
        return;
      case 6:
        showMenu(arg, false);
        return;
      case 7:
        Graphics2.setSoftKeys(-1, -1);
        HandsOnCanvas.loadLevel(true);
        setScreen(2);
        HandsOnCanvas.tickTutorial();
        return;
      case 13:
        HandsOnCanvas.resetGame(true);
        setScreen(2);
        return;
      case 15:
        runAction(6, 0);
        backPressed = false;
        return;
      case 16:
        exitGame();
        return;
      case 26:
        showMessage(101);
        Matrix.clearStores();
        resetSettings(false);
        loadScores();
        hideMessageAndRefresh();
        dispatchAction(3);
        return;
      case 28:
        {
          // Toggles a 0/1 setting in place; it is not saved until saveSettings.
          int current = settings[arg];
          settings[arg] = current == 0 ? 1 : 0;
          refreshMenu();
          return;
        }
      case 34:
        activateEntry(24);
        return;
      case 35:
        // Steps the page and wraps at both ends: with 3 pages, page 2 plus 1 gives page 0 and page
        // 0 minus 1 gives page 2; onMenuChange sets -1 and steps +1 to open page 0.
        pageIndex += arg;

        if (pageIndex < 0) {
          pageIndex = Matrix.getPageCount() - 1;
        }

        if (pageIndex >= Matrix.getPageCount()) {
          pageIndex = 0;
        }

        Matrix.setText(139, Matrix.getPageText(pageIndex));
        showPageNumber();
        refreshMenu();
        return;
      case 49:
        advancePhase();
        setScreen(0);
        return;
      default:
        // Language choice: loads and saves the language and relabels the menus; during startup
        // (phase below 14) it moves to the next step and runs it at once, and otherwise it returns
        // to the parent menu.
        if (action == 25) {
          Matrix.loadLanguage(arg);
          showMessage(99);
          settings[2] = Matrix.languageIndex;
          saveSettings();
          initMenuLabels();
          hideMessageAndRefresh();

          if (phase >= 14) {
            dispatchAction(3);
            return;
          }
          ++phase;
          setScreen(0);
          update();
          return;
        }
        // Only the first input line switches modes, toggling between upper case (0) and lower case
        // (1); the caption is text 134 plus the mode.
        if (action == 61) // switch input mode
        {
          if (selectedIndex == 0) {
            savedInputMode = savedInputMode == 0 ? 1 : 0;
            Matrix.setText(133, Matrix.getText(134 + savedInputMode));
            inputMode = savedInputMode;
            resetCursor();
          }
          return;
        }
        // Saves the typed name into settings 27 to 31, then inserts the score, which writes the
        // score record only if the score ranks.
        if (action == 19) {
          enteredName = primaryText.toString();
          buildPaddedBuffer(enteredName, 27, 5);
          saveSettings();
          newScore = HandsOnCanvas.chaser.score;
          insertScore();
          showMenu(0, false);
          return;
        }
        if (action == 20) {
          deleteChar();
          return;
        }
        if (action == 27) {
          applySetting(arg);
          return;
        }
        // Answers to the sound prompt: 47 turns sound on at 50 unless a volume is already set, and
        // 48 turns it off; both save and open the main menu.
        if (action == 47) {
          if (settings[0] == 0) {
            settings[0] = 50;
          }

          showMenu(0, false);
          saveSettings();
          return;
        }
        if (action == 48) {
          settings[0] = 0;
          showMenu(0, false);
          saveSettings();
          return;
        }
        HandsOnCanvas.dispatchCommand(action, arg);
        return;
    }
  }

  /**
   * Sets the right soft key command of the menu to 7 while playing and to 1 otherwise. If its last
   * line shows text 20, that line's action becomes 4 (resume the game) or 3 (go back), and then
   * the menu opens as a child.
   */
  private static final void activateEntry(int menuIdx) {
    int itemType = 1;

    if (screenState == 2) {
      itemType = 7;
    }

    itemData[menuIdx][4] = ((byte) (itemType));

    int lineIdx = getEntryCount(menuIdx) - 1; // last menu line

    if (getEntryText(menuIdx, lineIdx) == 20) {
      itemType = 3;
      if (screenState == 2) {
        itemType = 4;
      }
      menuItems[menuIdx][lineIdx][2] = ((byte) (itemType));
    }

    showMenu(menuIdx, true);
  }

  /**
   * Rebuilds the current menu and puts the selection back on the same line unless that line no
   * longer exists or became hidden; text and score menus always restore it.
   */
  public static final void refreshMenu() {
    if (screenState == 1) {
      int lineIdx = selectedIndex;
      showMenu(currentItem, false);

      boolean refresh = true;

      if (getItemType(currentItem) != 2
          && getItemType(currentItem) != 5) {
        if (lineIdx >= menuItems[currentItem].length
            || menuItems[currentItem][lineIdx][4] == 0) {
          refresh = false;
        }

      }

      if (refresh) {
        moveSelection(currentItem, lineIdx, 0, false);
      }
    }
  }

  /**
   * Splash screens 0, 1 and 2 use images 1, 2 and 3; any other code gives -1, which callers treat
   * as no image.
   */
  private static final int splashImage(int code) {
    switch (code) {
      case 0:
        return 1;
      case 1:
        return 2;
      case 2:
        return 3;
      default:
        return -1;
    }
  }

  private static final void drawStartup(Graphics g) {
    // The background colour changes from phase 12 on.
    g.setColor(phase < 12 ? -1 : -8060881);
    g.fillRect(0, 0, Graphics2.screenWidth, Graphics2.screenHeight);

    int code;

    if (pendingScreen >= 0
        && pendingScreen <= 2
        && Matrix.isImageLoaded(code = splashImage(pendingScreen))) {
      Graphics2.drawSpriteAt(code, Graphics2.screenWidth >> 1, Graphics2.screenHeight >> 1, 3);
    }

    boolean isTimerState = false;

    if ((phase == 11 || phase == 12) && !showingMessage) {
      isTimerState = true;
    }

    // The progress bar geometry is a set of screen fractions in 1/1024 units. For a 240x320
    // screen: x0 = 23, width 191 rounded to 190, inner width 187 rounded to 186, so the inner bar
    // starts 2 pixels in; height 5 becomes 4 and inner height 6 is cut to 2, so the inner bar
    // starts 1 pixel down at y0 + 1 = 313.
    if (phase >= 2 && phase <= 5 && !isTimerState) {
      int x1 = (Graphics2.screenWidth * 819) >> 10;
      int y1 = (Graphics2.screenHeight * 16) >> 10;
      int x0 = (Graphics2.screenWidth * 102) >> 10;
      int y0 = (Graphics2.screenHeight * 1000) >> 10;
      int x2 = (Graphics2.screenWidth * 798) >> 10;
      int y2 = (Graphics2.screenHeight * 20) >> 10;

      // round odd sizes down to even
      if ((x1 & 1) != 0) {
        x1--;
      }

      if ((y1 & 1) != 0) {
        y1--;
      }

      if ((x2 & 1) != 0) {
        x2--;
      }

      if ((y2 & 1) != 0) {
        y2--;
      }

      if (x1 - x2 < 2) {
        x2 = x1 - 2;
      }

      if (y1 - y2 < 2) {
        y2 = y1 - 2;
      }

      if (y1 < 4) {
        y1 = 4;
        y2 = 2;
      }

      int x = x0 + ((x1 - x2) >> 1);
      int y = y0 + ((y1 - y2) >> 1);

      // The fill width works out to x2 * barFill / barDivisor via 10-bit fixed point: 186 * 1024 /
      // 64 = 2976, and 2976 * 32 >> 10 = 93 pixels at half progress.
      int progBarW = ((x2 << 10) / barDivisor);
      int fillBarW = (progBarW * barFill) >> 10;

      g.setColor(-4144960);
      g.fillRect(x0, y0, x1, y1);

      g.setColor(-864252);
      g.fillRect(x, y, fillBarW, y2);

    } else if (isTimerState) {

      // During splashes 1 and 2, text 128 is drawn centred near the bottom using the small font.
      int y = Graphics2.getScreenHeight() - Graphics2.smallFont.getHeight() - 5;
      y += 2;

      g.setFont(Graphics2.smallFont);
      drawLabel(g, Matrix.getText(128), Graphics2.getScreenWidth() >> 1, y, 17);
    }

    ++frameCount;
  }

  private static void drawLabel(Graphics g, String s, int x, int y, int align) {
    MathUtil.drawOutlinedText(g, s, x, y, align, -91354, 0);
  }

  /** put back the original view height */
  public static final void restoreViewHeight() {
    // Undoes setViewHeight using the value saved by initLayout.
    viewHeight = savedViewHeight;
    displayHeight = viewHeight;
  }

  public static final void setViewHeight(int inHeight) {
    viewHeight = inHeight;
    displayHeight = viewHeight;
  }

  private static final void initLayout() {
    // The heights must be computed in this order: maxHeight first, then fullHeight and viewHeight,
    // which subtract the arrow row; savedViewHeight keeps the result for restoreViewHeight.
    arrowRowHeight = Graphics2.getSpriteHeight(0) + 3;
    topMargin = 2;
    maxHeight = Graphics2.getBottomBarY();
    maxHeight = Math.min(maxHeight, Graphics2.screenHeight - Matrix.spriteHeight(23) - 2 - 1);
    fullHeight = maxHeight;
    viewHeight = fullHeight - arrowRowHeight;
    displayHeight = viewHeight;
    savedViewHeight = viewHeight;
    textAreaWidth = Graphics2.screenWidth - 8;
  }

  /**
   * Runs once in startup phase 3 after Graphics2.init: lays out the screen and allocates the
   * per-menu arrays with menu 0's parent set to 16. It drops option entries that cannot apply
   * (language with a preset, sound without sound), gives menu 22 ten lines that copy its first
   * line, and creates the audio player.
   */
  private static final void initGame() {
    initLayout();

    parentMenus = new byte[itemData.length];
    setParentMenu(0, 16);
    savedIndexes = new byte[itemData.length];
    itemWidths = new int[24];

    if (presetLanguage != null) {
      removeEntry(6, 56);
    }

    if (!soundPresent) {
      removeEntry(6, 1);
      removeEntry(6, 2);
    }

    initMenuLabels();

    byte[] defMenuLine = menuItems[22][0];
    byte[][] modLine = new byte[10][6];

    for (int i = 0; i < 10; ++i) {
      System.arraycopy(defMenuLine, 0, modLine[i], 0, 6);
    }

    menuItems[22] = modLine;
    createAudio();
  }

  /** Fills the text parameters shown on the screens. */
  private static final void initMenuLabels() {
    // Parameter 0 gets the MIDlet name and version; list 14 gets texts 126 and 127, in swapped
    // order when the soft keys are swapped.
    Matrix.setParameters(0, appInfo[0], appInfo[2]);

    boolean name = Graphics2.swapSoftKeys;
    String onLabel = Matrix.getText(name ? 126 : 127);
    String offLabel = Matrix.getText(name ? 127 : 126);

    Matrix.setParameterList(14, new String[]{onLabel, offLabel});
    HandsOnCanvas.resetToMenu();
  }

  /** Removes the first menu entry with the given text code. */
  private static final void removeEntry(int parentIndex, int itemCode) {
    // Builds a shorter array without the first line whose text code matches; nothing changes when
    // no line matches.
    byte[][] group = menuItems[parentIndex];
    int groupSize = group.length;
    int selectedItemIndex = -1;

    for (int i = 0; i < groupSize; ++i) {
      if (getItemCode(group[i]) == itemCode) {
        selectedItemIndex = i;
        break;
      }
    }

    if (selectedItemIndex >= 0) {
      byte[][] newGroup = new byte[groupSize - 1][];
      int insertIndex = 0;

      for (int i = 0; i < groupSize; ++i) {
        if (i != selectedItemIndex) {
          newGroup[insertIndex++] = group[i];
        }
      }

      menuItems[parentIndex] = newGroup;
    }
  }

  private static final void createAudio() {
    // Until this runs, audioPlayer is null and every sound call is ignored.
    audioPlayer = new AudioPlayer();
  }

  /** Begins to play the music */
  private static void startMusic(boolean secondTrack) {
    // Sound 32 plays looped whatever the setting, with the volume taken from settings[0].
    startSound(32, true, secondTrack);
    musicStarted = true;
  }

  /** Plays sound <code>index</code> if sound is on. */
  public static final void playSound(int index) {
    // Effects are skipped entirely when the volume setting is 0.
    if (getSetting(0) != 0) {
      startSound(index, false, false);
    }
  }

  private static final void startSound(int index, boolean loop, boolean emulated) {
    if (audioPlayer != null) {
      // The stored volume is applied before every play; a negative index only applies the volume.
      syncSoundVolumeInternal();

      if (index >= 0) {
        audioPlayer.play(index, loop, emulated);
      }
    }
  }

  /** Disable any sound */
  public static final void stopSound() {
    // Any exception from stopping is ignored, and musicStarted is cleared either way.
    try {
      if (audioPlayer != null) {
        audioPlayer.stop();
      }
    } catch (Exception e) {
    }

    musicStarted = false;
  }

  /** Update music and effects volume */
  private static final void syncSoundVolumeInternal() {
    if (audioPlayer != null) {
      audioPlayer.setVolume(settings[0], settings[0]);
    }
  }

  /**
   * Determines the position of a given score in the table
   *
   * @return position or -1
   */
  private static int findScoreRank(int relation, int value, int valueThreshold) {
    // Multiplying by valueThreshold orders the table, and with scoreLimit 1 higher is better. The
    // first empty (0) slot or the first slot not above the value wins, so ties rank above older
    // scores: table [900, 500, 0, ...] and value 600 give rank 1; a full table of larger scores
    // gives -1.
    int rank = -1;
    int valueLimit = value * valueThreshold;

    for (int i = 0; i < 10; ++i) {
      int row = scoreTable[relation][i] * valueThreshold;

      if (row == 0 || row <= valueLimit) {
        rank = i;
        break;
      }
    }
    return rank;
  }

  /**
   * Inserts a new score into the table
   *
   * @return position in the table or -1
   */
  private static int insertScore() {
    // Shifts entries down from index 8, so the old tenth score drops out: for rank 1, entries 1 to
    // 8 move to 2 to 9 and the new value goes into 1. The record is written only when the score
    // ranks.
    int row = scoreRow;
    int value = newScore;
    int rank = findScoreRank(row, value, scoreLimit);
    int[] insertInto = scoreTable[row];

    if (rank >= 0) {
      for (int i = 8; i >= rank; --i) {
        insertInto[i + 1] = insertInto[i];
      }

      insertInto[rank] = value;

      saveScoresToStorage();
    }

    return rank;
  }

  /**
   * Fills the whole screen and draws the message in the small font at the bottom left.
   */
  private static final void drawMessage(Graphics g) {
    g.setColor(-8060881);
    g.fillRect(0, 0, Graphics2.screenWidth, Graphics2.screenHeight);

    ++animFrame;

    if (toastMessage != null) {
      drawText(g, Graphics2.smallFont, -3402, toastMessage, 5, Graphics2.screenHeight - Graphics2.smallFontHeight - 5, 20);
    }
  }

  /**
   * Draws the background, the screen background from HandsOnCanvas, the header sprite, the title
   * (fixed or marquee), the clipped list for the menu type and then the scroll arrows.
   */
  private static final void drawScreen(Graphics g, int groupIdx) {
    g.setColor(-8060881);
    g.fillRect(0, 0, Graphics2.screenWidth, Graphics2.screenHeight);

    int menuType = getItemType(groupIdx);
    byte[] data = itemData[groupIdx];
    byte[][] lines;

    if ((lines = getMenuLines(groupIdx)) == null) {
      return;
    }

    int count = lines.length;
    HandsOnCanvas.drawScreenBackground(groupIdx, selectedIndex, 4, displayHeight - 4);

    if (iconIndex >= 0) {
      int iconY = getHeaderBottom() - Matrix.spriteHeight(iconIndex) - 4;
      int iconX = iconLeft ? 4 : Graphics2.screenWidth - Matrix.spriteWidth(iconIndex) - 4;
      g.drawImage(Matrix.spriteImage(iconIndex), iconX, iconY, 20);
    }

    g.setColor(-214012);
    g.setColor(-750588);

    int titleCode = getMenuTitle(groupIdx);
    int titleX = 2;
    byte titleIcon;

    if ((titleIcon = data[2]) > 0) {
      titleX = 2 + (Matrix.spriteWidth(titleIcon) + 1);
      drawIcon(titleIcon, 2, 2);
    }

    if (titleCode != -1) {
      if (marqueeStates[0][0] != 0) {
        titleX = Graphics2.screenWidth - stepMarquee(marqueeStates[0]);
      }
      drawText(g, Graphics2.titleFont, -91354, Matrix.getText(titleCode), titleX, 2, 20);
    }

    if (count > 0) {
      // With animate set, updateScroll moves scrollPos one step towards its target on every frame
      // drawn.
      updateScroll(currentItem, true, false);
      // scrollPos is fixed point, round to pixels
      int startY = (scrollPos + 512 >> 10) + contentTop;

      Graphics2.pushClip(g);
      Graphics2.setClipRect(g, 4, contentTop, textAreaWidth, contentHeight);

      switch (menuType) {
        case 3:
          drawTextEntry(g, primaryText, 23, 5);
          break;
        default:
          if (menuType == 5) {
            HandsOnCanvas.drawScoreList(g, startY);
            break;
          }
          // A first line with an icon (byte [1] not negative) selects the icon layout for the
          // whole menu.
          if (lines[0][1] >= 0) {
            drawIconItems(g, groupIdx, lines, count, startY);
            break;
          }
          drawTextItems(g, menuType, lines, count, startY);
          break;
      }

      Graphics2.popClip(g);

      // The up arrow is drawn just under the header and the down arrow just below displayHeight.
      if (showIndicators && canScrollUp) {
        Graphics2.drawSpriteFrame(0, Graphics2.screenWidth >> 1, getHeaderBottom() + 2, 0);
      }

      if (showIndicators && canScrollDown) {
        Graphics2.drawSpriteFrame(0, Graphics2.screenWidth >> 1, displayHeight + 2, 1);
      }
    }
  }

  private static final void scrollToSelection(int itemHeight) {
    // Puts the selected line at the top and clamps the offset to [-maxScroll, 0]: index 7, height
    // 20 and maxScroll 100 give -140, clamped to -100.
    scrollOffset = -selectedIndex * itemHeight;

    if (scrollOffset < -maxScroll) {
      scrollOffset = -maxScroll;
    }

    if (scrollOffset > 0) {
      scrollOffset = 0;
    }
  }

  /** Computes the list area and moves the list towards the selected line. */
  private static final void updateScroll(int menuIdx, boolean animate, boolean toSelection) {
    // A list that fits is centred (area 200, list 120 gives offset 40). Otherwise the area shrinks
    // to whole rows (200 / 24 gives 8 rows, 192 pixels, moved down 4), and the offset keeps the
    // selection visible, with one row of margin when more than 2 rows show. scrollPos then moves
    // towards the target in fixed point with 10 fraction bits.
    canScrollUp = false;
    canScrollDown = false;

    int menuType = getItemType(menuIdx);
    byte[][] lines;

    if ((lines = getMenuLines(menuIdx)) == null) {
      return;
    }

    int count = lines.length;

    if (menuIdx == -1) {
      count = 5 * pageLines.length;
    }

    int available = viewHeight - getListTop();
    int total = getMenuHeight(menuIdx);
    contentTop = getListTop();
    contentHeight = viewHeight - contentTop;

    if (available >= total) {
      scrollOffset = available - total >> 1;
      scrollPos = scrollOffset << 10;
      maxScroll = total - contentHeight;
    } else {
      int itemHeight = getItemHeight(lines[0]);
      int oldHeight = contentHeight;
      int visible;
      contentHeight = (visible = contentHeight / itemHeight) * itemHeight;
      contentTop += (oldHeight - contentHeight) / 2;
      maxScroll = total - contentHeight;

      // Menus with selectable lines follow the selection; text and score menus limit selectedIndex
      // so that the last page is full and scroll it to the top.
      if (menuType != 2 && menuType != 5) {
        if (toSelection) {
          scrollToSelection(itemHeight);
        }

        int top = -scrollOffset;
        int first = top / itemHeight;
        int last = first + visible;

        if (visible > 2) {
          if (selectedIndex <= first) {
            top -= itemHeight;
          }

          if (selectedIndex >= last - 1) {
            top += itemHeight;
          }
        } else {
          if (selectedIndex < first) {
            top -= itemHeight;
          }

          if (selectedIndex > last - 1) {
            top += itemHeight;
          }
        }

        if (top > maxScroll) {
          top = maxScroll;
        }

        if (top < 0) {
          top = 0;
        }

        scrollOffset = -top;
      } else {
        if (selectedIndex > count - visible) {
          selectedIndex = count - visible;
        }

        scrollToSelection(itemHeight);
      }

      // Each animated step covers a quarter of the remaining distance, so a 48-pixel move goes 12,
      // 9, 6 and so on; once the gap is 3 units (3/1024 px) or less it is closed exactly.
      if (animate) {
        int step = (scrollOffset << 10) - scrollPos;

        if (step < -3 || step > 3) {
          step = step / 4;
        }

        scrollPos = scrollPos + step;
      } else {
        scrollPos = scrollOffset << 10;
      }

      canScrollUp = scrollOffset < 0;

      // The up arrow is hidden when every line above the selection is hidden, since scrolling
      // could not show anything.
      if (selectedIndex > 0) {
        boolean allHidden = true;

        for (int i = 0; i < selectedIndex; i++) {
          allHidden = allHidden && lines[i][4] == 0;
        }

        if (allHidden) {
          canScrollUp = false;
        }
      }

      canScrollDown = scrollOffset > -maxScroll;
    }

    contentBottom = contentTop + contentHeight;
  }

  /**
   * Type 1 skips hidden lines without advancing y; other types show disabled lines grey, and text
   * pages draw centred through HandsOnCanvas. Lines at or above y 0 are not drawn but still
   * advance, and drawing stops once y passes contentBottom.
   */
  private static final void drawTextItems(Graphics g, int menuType, byte[][] lines, int count, int startY) {
    int centerX = Graphics2.screenWidth >> 1;
    int y = startY;
    Font font;
    int height = (font = menuType != 2 ? Graphics2.headerFont : pageFont).getHeight();
    int[] marquee = marqueeStates[1];

    for (int index = 0; index < count; index++) {
      byte[] line;
      boolean enabled = (line = lines[index])[4] != 0;

      if (menuType != 1 || enabled) {
        int code;

        if (y > 0 && (code = getItemCode(line)) != -1) {
          int baseColor = index == selectedIndex && menuType != 2 && menuType != 5 ? -3402 : -10872824;
          int color = enabled ? baseColor : -5987164;

          if (menuType != 2) {
            int x;
            int textColor;
            String text;

            if (index == selectedIndex && marquee[0] != 0) {
              x = Graphics2.screenWidth - stepMarquee(marquee);
              textColor = HandsOnCanvas.pickColor(g, color, y, code);
              text = Matrix.getText(code);
            } else {
              // The label stored by measureItems is centred; only a selected line with an active
              // marquee draws the full text.
              x = centerX - (Matrix.stringWidth(Matrix.getItemLabel(index), font) >> 1);
              textColor = HandsOnCanvas.pickColor(g, color, y, code);
              text = Matrix.getItemLabel(index);
            }

            drawText(g, font, textColor, text, x, y, 20);
          } else {
            HandsOnCanvas.drawMenuText(g, pageFont, color, Matrix.getLineText(code), centerX, y, 17);
          }
        }

        y += height;
      }

      if (y > contentBottom) {
        return;
      }
    }
  }

  /** Advances a marquee and returns its position in pixels */
  private static final int stepMarquee(int[] marquee) {
    // Returns the position from before this call; after the initial delay, each call moves 1.5
    // pixels (1536/1024) and reverses at the limits. With screen 176, x 4 and a 200-pixel text,
    // the text starts at x 8 and slides left to x -30 before turning back.
    int pos;
    int result = (pos = marquee[1]) >> 10;

    // The delay counter keeps falling after it passes zero, so the pause only happens at the
    // start.
    if (--marquee[4] < 0) {
      int limit = marquee[2];
      int start = marquee[3];
      int next = pos + 1536 * marquee[5];
      marquee[1] = next;

      if (next >= limit || next < start) {
        marquee[5] *= -1;
      }
    }

    return result;
  }

  private static final boolean isItemVisible(int menuIdx, byte[][] lines, int index) {
    // Only type 1 menus hide disabled lines; in other types a disabled line is still shown and
    // counted.
    boolean enabled = lines[index][4] != 0;

    if (getItemType(menuIdx) == 1 && !enabled) {
      return false;
    }

    return true;
  }

  private static final int lastVisibleItem(int menuIdx, byte[][] lines) {
    // Returns -1 when no line is visible.
    int last = -1;

    for (int i = 0; i < lines.length; i++) {
      if (isItemVisible(menuIdx, lines, i)) {
        last = i;
      }
    }

    return last;
  }

  private static final int firstVisibleItem(int menuIdx, byte[][] lines) {
    // A menu with no visible line is an error here, so callers must keep at least one line
    // visible.
    for (int i = 0; i < lines.length; i++) {
      if (isItemVisible(menuIdx, lines, i)) {
        return i;
      }
    }

    throw new IllegalArgumentException("Menu: getFirstVisibleItem: No visible menu item found");
  }

  /**
   * Icon rows share the size of the first line's icon. The text column is centred on the widest
   * label but kept at least iconWidth + 8 from the left, each icon is drawn 4 pixels left of it,
   * and y advances only for visible rows until it passes the clip bottom.
   */
  private static final void drawIconItems(Graphics g, int menuIdx, byte[][] lines, int count, int startY) {
    int y = startY;
    int rowHeight;
    int textShift = (rowHeight = getItemHeight(lines[0])) - Graphics2.headerHeight >> 1;
    int menuType = getItemType(menuIdx);
    int image;
    int iconWidth = Graphics2.getSpriteWidth(image = getIconImage(lines[0][1]));
    int iconHeight = Graphics2.getSpriteHeight(image);
    int iconShift = 0;

    if (iconHeight < rowHeight) {
      iconShift = rowHeight - iconHeight >> 1;
    }

    int textWidth = getMaxItemWidth(menuType, lines) - iconWidth - 4;
    int x = Graphics2.screenWidth - textWidth >> 1;
    int minX = iconWidth + 8;

    if (x < minX) {
      x = minX;
    }

    int[] marquee = marqueeStates[1];
    boolean visible = true;

    for (int index = 0; index < count; index++) {
      if (y > 0) {
        byte[] line;
        int code = getItemCode(line = lines[index]);
        boolean enabled = lines[index][4] != 0;

        if (visible = isItemVisible(menuIdx, lines, index)) {
          byte icon;

          if ((icon = line[1]) >= 0) {
            drawIcon(icon, x - 4, y + iconShift);
          }

          int baseColor = index == selectedIndex ? -3402 : -10872824;
          int color = enabled ? baseColor : -5987164;
          int textX = x;
          String text;

          if (index == selectedIndex && marquee[0] != 0) {
            textX = Graphics2.screenWidth - stepMarquee(marquee);
            text = Matrix.getText(code);
          } else {
            text = Matrix.getItemLabel(index);
          }

          drawText(g, Graphics2.headerFont, color, text, textX, y + textShift, 20);
        }
      }

      if (y > g.getClipY() + g.getClipHeight()) {
        return;
      }

      if (visible) {
        y += rowHeight;
      }
    }
  }

  private static final void setItemCode(byte[] line, int code) {
    // Stores only the low 8 bits; getItemCode reads the byte back unsigned, and 255 reads as -1
    // (no text).
    line[0] = (byte) code;
  }

  private static int getEntryAction(int menuIdx, int lineIdx) {
    return menuItems[menuIdx][lineIdx][2];
  }

  private static int getEntryCount(int menuIdx) {
    return menuItems[menuIdx].length;
  }

  private static int getEntryArg(int menuIdx, int lineIdx) {
    return menuItems[menuIdx][lineIdx][3];
  }

  public static final void setEntryArg(int menuIdx, int lineIdx, int value) {
    // Stores the low 8 bits of the value as the argument byte [3].
    menuItems[menuIdx][lineIdx][3] = (byte) value;
  }

  private static final int getItemCode(byte[] line) {
    // -1 means no text; other bytes read unsigned, so codes 0 to 254 are possible.
    byte code;

    if ((code = line[0]) != -1) {
      return code & 0xff;
    }

    return -1;
  }

  private static int getEntryText(int menuIdx, int lineIdx) {
    byte code;

    if ((code = menuItems[menuIdx][lineIdx][0]) != -1) {
      return code & 0xff;
    }

    return -1;
  }

  private static void setParentMenu(int menuIdx, int value) {
    parentMenus[menuIdx] = (byte) value;
  }

  public static final int getCurrentItem() {
    return currentItem;
  }

  /**
   * iconFrames[icon][0] selects an entry of iconImages, which holds the sprite index; [1] is the
   * frame drawn by drawIcon.
   */
  private static final int getIconImage(int icon) {
    return iconImages[iconFrames[icon][0]];
  }

  private static final void drawIcon(int icon, int x, int y) {
    Graphics2.drawSpriteFrame(iconImages[iconFrames[icon][0]], x, y, iconFrames[icon][1]);
  }

  /**
   * A row with an icon is as tall as the icon, but no shorter than the header font when it also
   * has text; a row without an icon is one header line.
   */
  private static final int getItemHeight(byte[] line) {
    int code = getItemCode(line);
    int height;
    byte icon;

    if ((icon = line[1]) >= 0) {
      height = Graphics2.getSpriteHeight(getIconImage(icon));

      if (code != -1) {
        height = Math.max(Graphics2.headerHeight, height);
      }
    } else {
      height = Graphics2.headerHeight;
    }

    return height;
  }

  /**
   * Text menus (type 2) use the wrapped pageLines, which stay null until wrapText runs.
   */
  private static final byte[][] getMenuLines(int menuIdx) {
    if (getItemType(menuIdx) != 2) {
      return menuItems[menuIdx];
    }

    return pageLines;
  }

  /**
   * Type 1 counts only visible lines; a missing or empty menu still reserves one header line.
   */
  private static final int getMenuHeight(int menuIdx) {
    byte[][] lines;

    if ((lines = getMenuLines(menuIdx)) != null && lines.length > 0) {
      if (getItemType(menuIdx) != 1) {
        if (menuIdx == -1) {
          return getItemHeight(lines[0]) * (5 + pageLines.length);
        }

        return getItemHeight(lines[0]) * lines.length;
      }

      int length = lines.length;
      int itemHeight = getItemHeight(lines[0]);
      int total = 0;

      for (int i = 0; i < length; i++) {
        if (lines[i][4] != 0) {
          total += itemHeight;
        }
      }

      return total;
    }

    return Graphics2.headerHeight;
  }

  /**
   * Leaves room for the up arrow row between the header and the list.
   */
  private static final int getListTop() {
    return getHeaderBottom() + arrowRowHeight;
  }

  /**
   * The header is topMargin plus iconOffset, plus the sprite height and 4 pixels when a header
   * sprite is set: 2 with no sprite, 36 with a 30-pixel sprite.
   */
  public static final int getHeaderBottom() {
    int bottom = topMargin + iconOffset;

    if (iconIndex >= 0) {
      bottom += Matrix.spriteHeight(iconIndex);
      bottom += 4;
    }

    return bottom;
  }

  /**
   * Hidden lines of type 1 menus and lines without text are not measured.
   */
  private static final int getMaxItemWidth(int menuType, byte[][] lines) {
    int max = 0;
    int length = lines.length;

    for (int i = 0; i < length; i++) {
      int code;
      int width;

      if ((menuType != 1 || lines[i][4] != 0)
          && (code = getItemCode(lines[i])) != -1
          && (width = Matrix.textWidth(code, Graphics2.headerFont)) > max) {
        max = width;
      }
    }

    return max;
  }

  /** Prepares the entry labels of a menu and stores their widths. */
  private static final void measureItems(int menuIdx) {
    // Each width starts at 4 pixels, plus the first line's icon width when the menu has icons. The
    // rest of textAreaWidth is passed with the text to setItemLabel, and the full text width is
    // stored for updateItemMarquee; hidden type 1 lines keep width 4.
    byte[][] lines;
    int length = (lines = menuItems[menuIdx]).length;
    int menuType = getItemType(menuIdx);

    for (int i = 0; i < length; i++) {
      byte[] line = lines[i];
      int width = 4;

      if (menuType != 1 || line[4] != 0) {
        byte icon;

        if ((icon = lines[0][1]) >= 0) {
          width = Graphics2.getSpriteWidth(getIconImage(icon)) + 4;
        }

        String label;
        Matrix.setItemLabel(label = Matrix.getText(getItemCode(line)), i, textAreaWidth - width, Graphics2.headerFont);
        width += Matrix.stringWidth(label, Graphics2.headerFont);
      }

      itemWidths[i] = width;
    }
  }

  /**
   * In menus the flag 131072 uses the left command slot, 262144 the right one, and 524288 the
   * right one too, except that text menus whose right command byte is negative use the left. The
   * command's action is read from Graphics2.commandTable. In the game, 262144 and 524288 leave
   * play. Any other state returns false even though the flags were taken.
   */
  private static final boolean handleKeys() {
    int key;

    if ((key = Graphics2.takeSoftKeyFlags()) != 0) {
      switch (screenState) {
        case 1:
          {
            int slot = -1;

            if (key == 131072 && leftKeyEnabled) {
              slot = 3;
            }

            if (key == 262144 && rightKeyEnabled) {
              slot = 4;
            }

            if (key == 524288 && rightKeyEnabled) {
              slot = 4;

              if (getItemType(currentItem) == 2 && itemData[currentItem][4] < 0) {
                slot = 3;
              }
            }

            byte command;

            if (slot != -1 && (command = itemData[currentItem][slot]) >= 0) {
              dispatchAction(Graphics2.commandTable[command][3]);
            }

            break;
          }
        case 2:
          if (key != 262144 && key != 524288) {
            break;
          }

          goBackScreen();
          break;
        default:
          return false;
      }

      return true;
    }

    return false;
  }

  /**
   * Entering the game stops the music. After a pause it records stats with message 99 shown,
   * resets the pause menu selection (savedIndexes[5]) and enables both soft keys; leaving the game
   * for a menu also stops sound and deactivates the game.
   */
  private static final void setScreen(int state) {
    Graphics2.clearKeys();

    if (state == 2) {
      stopSound();

      if (audioPlayer != null && paused) {
        showMessage(99);
        HandsOnCanvas.recordStats(audioPlayer);
        hideMessage();
      }

      paused = false;
      savedIndexes[5] = 0;
      leftKeyEnabled = true;
      rightKeyEnabled = true;
      setGameActive(true);
    } else if (state == 1) {
      if (screenState == 2) {
        stopSound();
        setGameActive(false);
      }
    } else if (state == 0) {
      Graphics2.setSoftKeys(-1, -1);
    }

    // Soft keys are hidden in the game and during startup, and shown in menus.
    Graphics2.softKeysHidden = state == 2 || state == 0;
    screenState = state;
  }

  private static final void setGameActive(boolean active) {
    HandsOnCanvas.clearDirty(active);
  }

  /**
   * Menu 20 is a shared dialog: texts 146 and 147 hold its title and body, its command bytes are
   * overwritten, and so is the action of its single line.
   */
  private static final void setupDialog(String title, String text, int leftCommand, int rightCommand, int action) {
    Matrix.setText(146, title);
    Matrix.setText(147, text);
    itemData[20][3] = (byte) leftCommand;
    itemData[20][4] = (byte) rightCommand;
    menuItems[20][0][2] = (byte) action;
  }

  private static final void showDialog(
      String title, String text, int leftCommand, int rightCommand, int parent, int action) {
    setupDialog(title, text, leftCommand, rightCommand, action);
    openWithParent(20, parent);
  }

  private static final void showDialogReturnToMenu(
      String title, String text, int leftCommand, int rightCommand, int parent) {
    showDialog(title, text, leftCommand, rightCommand, parent, 3);
  }

  /**
   * Parent 254 is stored as the byte -2, so going back from the dialog resumes the game. With
   * returnToMenu the line runs action 3 (back); otherwise action 0, which does nothing.
   */
  public static final void showTextDialog(int titleCode, int textCode, int leftCommand, int rightCommand, boolean returnToMenu) {
    if (returnToMenu) {
      showDialogReturnToMenu(Matrix.getText(titleCode), Matrix.getText(textCode), leftCommand, rightCommand, 254);
      return;
    }

    showDialog(Matrix.getText(titleCode), Matrix.getText(textCode), leftCommand, rightCommand, 254, 0);
  }

  private static void openWithParent(int menuIdx, int parent) {
    // The parent is set after showMenu, so it replaces whatever showMenu recorded.
    showMenu(menuIdx, false);
    setParentMenu(menuIdx, parent);
  }

  /** Opens a menu; a sub menu remembers the current one as its parent */
  public static final void showMenu(int menuIdx, boolean asChild) {
    // Saves the selection of the menu being left (a child keeps its position; otherwise 0 unless
    // the same menu reopens, and type 4 menus always reset), records the parent and runs the
    // change hooks while currentItem is still the old menu. It then wraps text for type 2,
    // measures, selects, places the list without animation, and only then updates currentItem.
    Graphics2.clearKeys();
    iconIndex = -1;
    iconOffset = 0;
    iconLeft = false;

    if (asChild) {
      if (getItemType(currentItem) != 2) {
        savedIndexes[currentItem] = (byte) selectedIndex;
      }

      if (menuIdx != currentItem) {
        setParentMenu(menuIdx, currentItem);
      }
    } else {
      byte index = (byte) (currentItem != menuIdx ? 0 : selectedIndex);

      if (itemData[currentItem][1] == 4) {
        index = 0;
      }

      savedIndexes[currentItem] = index;
    }

    // Leaving menu 16 puts the main menu selection back at its first line.
    if (currentItem == 16) {
      savedIndexes[0] = 0;
    }

    // A new menu, or arriving from another state, lets moveSelection wrap past the end when
    // looking for a visible line.
    boolean changed = menuIdx != currentItem || screenState != 1;
    onMenuChange(currentItem, menuIdx);

    if (screenState != 1) {
      setScreen(1);
    }

    boolean isMainMenu = menuIdx == 0;
    pageLines = (byte[][]) null;
    Matrix.allocateDynamicTexts(0);
    int menuType;

    if ((menuType = getItemType(menuIdx)) == 2 || menuIdx == -1) {
      // Wrapping the texts of menus 9 and 11 to 14 shows message 99 while it runs.
      boolean showWait = menuIdx == 9 || menuIdx == 11 || menuIdx == 12 || menuIdx == 13 || menuIdx == 14;
      // One 'X' width is kept free at the right of the text area.
      wrapText(menuIdx, Graphics2.headerFont, textAreaWidth - Matrix.charWidth('X', Graphics2.headerFont), showWait);
    }

    measureItems(menuIdx);
    moveSelection(menuIdx, savedIndexes[menuIdx], 1, changed);
    updateScroll(menuIdx, false, false);
    updateTitleMarquee(menuIdx);
    currentItem = menuIdx;

    if (isMainMenu && !musicStarted) {
      startMusic(false);
    }
  }

  public static final void showIcon(int icon) {
    setIcon(icon, false);
  }

  public static final void setIcon(int icon, boolean left) {
    iconIndex = icon;
    iconLeft = left;
  }

  /**
   * Before a menu opens: the language menu preselects the current language unless none is set or
   * it is preset, menu 24 starts at page 0, leaving menu 6 for its parent saves the settings, and
   * the sound label is refreshed for menu 6. The visibility of every line is then recomputed.
   */
  private static final void onMenuChange(int fromMenu, int toMenu) {
    if (presetLanguage == null && toMenu == 19 && Matrix.languageIndex != 6) {
      savedIndexes[19] = (byte) Matrix.languageIndex;
    }

    if (toMenu == 24 && toMenu != fromMenu) {
      pageIndex = -1;
      runAction(35, 1);
    }

    if (fromMenu == 6 && toMenu == parentMenus[6]) {
      saveSettings();
    }

    if (soundPresent && toMenu == 6) {
      updateSoundLabel();
    }

    updateVisibility(toMenu);
    HandsOnCanvas.onMenuItem(toMenu);
  }

  private static void updateVisibility(int menuIdx) {
    byte[][] lines;
    int length = (lines = menuItems[menuIdx]).length;

    for (int i = 0; i < length; i++) {
      byte[] line;
      // Byte [5] is the line's condition and byte [3] its argument read unsigned; the result goes
      // into byte [4], which drawing and selection treat as visible.
      boolean visible = isItemEnabled((line = lines[i])[5], line[3] & 0xff);
      line[4] = (byte) (visible ? 1 : 0);
    }
  }

  private static final void showPageNumber() {
    // Page numbers are shown from 1, for example "2" and "5" for pageIndex 1 of 5.
    Matrix.setParameters(17, String.valueOf(pageIndex + 1), String.valueOf(Matrix.getPageCount()));
  }

  private static final void commitRecord(int record) {
    Matrix.saveRecord(record);
  }

  /**
   * Writes all 34 ints to record 0 and commits it.
   */
  public static final void saveSettings() {
    Matrix.writeInts(0, settings);
    commitRecord(0);
  }

  private static final void saveScoresToStorage() {
    // Serializes the 10 scores as 40 bytes into record 1; on failure nothing is written, and the
    // stream is closed in finally either way.
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(stream);

    try {
      for (int i = 0; i < 1; i++) {
        for (int j = 0; j < 10; j++) {
          out.writeInt(scoreTable[0][j]);
        }
      }

      out.close();
      Matrix.writeRecord(1, stream.toByteArray());
      commitRecord(1);
    } catch (Exception e) {
      return;
    } finally {
      Matrix.closeOutput(out);
    }
  }

  /**
   * Conditions -1 and 0 always show; 2 shows only when restricted items are allowed and menu 6 was
   * opened from menu 0; 3 shows once the top score is nonzero. Other codes are decided by
   * HandsOnCanvas.
   */
  private static boolean isItemEnabled(int condition, int arg) {
    switch (condition) {
      case -1:
      case 0:
        return true;
      case 2:
        if (!hideRestrictedItems && parentMenus[6] == 0) {
          return true;
        }
        return false;
      case 3:
        if (scoreTable[0][0] != 0) {
          return true;
        }
        return false;
      default:
        return HandsOnCanvas.checkAvailability(condition);
    }
  }

  public static final void setSelectedIndex(int index) {
    selectedIndex = index;
  }

  /**
   * In the language menu, lines with action 25 and argument 0 to 4 copy a fixed pair of texts into
   * texts 3 and 21, so these follow the highlighted entry. It returns false for other menus,
   * actions or arguments.
   */
  private static final boolean updateLanguageText(int menuIdx, int lineIdx) {
    if (menuIdx == 19 && getEntryAction(menuIdx, lineIdx) == 25) {
      switch (getEntryArg(menuIdx, lineIdx)) {
        case 0:
          Matrix.setText(3, Matrix.getText(39));
          Matrix.setText(21, Matrix.getText(22));
          return true;
        case 1:
          Matrix.setText(3, Matrix.getText(40));
          Matrix.setText(21, Matrix.getText(23));
          return true;
        case 2:
          Matrix.setText(3, Matrix.getText(42));
          Matrix.setText(21, Matrix.getText(25));
          return true;
        case 3:
          Matrix.setText(3, Matrix.getText(41));
          Matrix.setText(21, Matrix.getText(24));
          return true;
        case 4:
          Matrix.setText(3, Matrix.getText(43));
          Matrix.setText(21, Matrix.getText(26));
          return true;
        default:
          break;
      }
    }

    return false;
  }

  /** Selects a line, skipping hidden lines in the given direction */
  private static final void moveSelection(int menuIdx, int line, int step, boolean wrapAround) {
    // Out-of-range lines wrap for selectable menus (down past the last visible line goes to the
    // first one, up past the first goes to the last) and are clamped for text and score menus.
    // Hidden lines are then skipped in the step direction, and when wrapping is not allowed and
    // the search runs out, the previous selection is kept.
    byte[][] lines = menuItems[menuIdx];
    int fallback = -1;

    if (!wrapAround) {
      fallback = selectedIndex;
    }

    int menuType;

    if ((menuType = getItemType(menuIdx)) == 2) {
      lines = pageLines;
    }

    int last;
    int extra;

    if (menuIdx == -1) {
      last = 5;
      extra = pageLines.length;
    } else {
      last = lastVisibleItem(menuIdx, lines);
      extra = 1;
    }

    int end = last + extra;
    int first = firstVisibleItem(menuIdx, lines);
    boolean wrapped = menuType != 2 && menuType != 5 && (line < first || line >= end);

    if (wrapped) {
      if (line < first) {
        line = end - 1;
      }

      if (line >= end) {
        line = first;
      }
    } else {
      if (line < first) {
        line = first;
      }

      if (line >= end) {
        line = end - 1;
      }
    }

    if (menuType != 2 && menuIdx != -1 && line >= first) {
      while (lines[line][4] == 0) {
        // A step of 0 (refresh) searches downwards.
        if (step == 0) {
          step = 1;
        }

        line += step;

        if (line < first) {
          if (!wrapAround) {
            line = fallback;
            break;
          }

          line = first;
          step = -step;
        }

        if (line < end) {
          continue;
        }

        if (wrapAround) {
          line = first;
          step = -step;
          continue;
        }

        line = fallback;
        break;
      }
    }

    selectedIndex = line;

    // The list jumps straight to the selection after a wrap or a menu change; plain moves are
    // animated by drawScreen.
    if (wrapped || wrapAround) {
      updateScroll(menuIdx, false, true);
    }

    leftKeyEnabled = true;
    rightKeyEnabled = true;

    // In the language menu the right soft key is disabled unless the menu was opened from menu 6;
    // at startup there is nothing to go back to.
    if (menuIdx == 19 && parentMenus[menuIdx] != 6) {
      rightKeyEnabled = false;
    }

    byte[] data = itemData[menuIdx];
    byte leftCommand = leftKeyEnabled ? data[3] : (byte) -1;
    byte rightCommand = rightKeyEnabled ? data[4] : (byte) -1;
    updateLanguageText(menuIdx, selectedIndex);
    Graphics2.setSoftKeys(leftCommand, rightCommand);
    updateItemMarquee(menuIdx);

    // The first input line uses the letter mode chosen by the user and other lines use digits; the
    // cursor starts at the beginning.
    if (menuType == 3) {
      inputMode = selectedIndex == 0 ? savedInputMode : 2;
      Matrix.setText(133, Matrix.getText(134 + inputMode));
      resetCursor();
      cursorPos = 0;
      textLength = measureSelectionIndex(currentBuffer());
    }
  }

  private static final void updateTitleMarquee(int menuIdx) {
    int code;

    // Title text starts at x 2, or after the title icon plus 1 pixel.
    if ((code = getMenuTitle(menuIdx)) != -1) {
      int x = 2;
      byte icon;

      if ((icon = itemData[menuIdx][2]) >= 0) {
        x = 2 + (Matrix.spriteWidth(icon) + 1);
      }

      int width = Matrix.textWidth(code, Graphics2.titleFont);
      initMarquee(marqueeStates[0], width, x);
      return;
    }

    marqueeStates[0][0] = 0;
  }

  private static final void updateItemMarquee(int menuIdx) {
    int menuType;

    // The item marquee uses the width measureItems stored for the selected line, starting after
    // the first line's icon when the menu has icons; text and score menus have none.
    if ((menuType = getItemType(menuIdx)) != 2 && menuType != 5) {
      int x = 4;
      byte icon;

      if ((icon = menuItems[menuIdx][0][1]) >= 0) {
        x = 4 + Graphics2.getSpriteWidth(getIconImage(icon));
      }

      initMarquee(marqueeStates[1], itemWidths[selectedIndex], x);
      return;
    }

    marqueeStates[1][0] = 0;
  }

  /** Starts scrolling a text that is wider than the text area */
  private static final void initMarquee(int[] marquee, int width, int x) {
    // Texts no wider than textAreaWidth stay still. Otherwise the position runs between
    // (screenWidth - 4 - x) << 10 and (width + 10 - x) << 10, starting at the first bound, moving
    // forward after a 20-call delay.
    marquee[0] = 0;

    if (width > textAreaWidth) {
      marquee[0] = 1;
      marquee[2] = width + 2 + 8 - x << 10;
      marquee[3] = Graphics2.screenWidth - 4 - x << 10;
      marquee[4] = 20;
      marquee[1] = marquee[3];
      marquee[5] = 1;
    }
  }

  public static final void showMessage(int textCode) {
    // While the flag is set, update does nothing and paint draws only the message; the game is
    // deactivated and the soft keys hidden. After the repaint request the thread sleeps 50 ms, and
    // any exception from the sleep is ignored.
    showingMessage = true;
    toastMessage = Matrix.getText(textCode);
    Graphics2.setSoftKeys(-1, -1);
    Graphics2.softKeysHidden = true;
    animFrame = 0;

    if (screenState == 2) {
      setGameActive(false);
    }

    Graphics2.repaint();

    try {
      Thread.sleep(50L);
      return;
    } catch (Exception e) {
      return;
    }
  }

  private static final void hideMessageAndRefresh() {
    // Unlike hideMessage, this also rebuilds the current menu when not in the game, so changed
    // texts appear at once.
    showingMessage = false;
    Graphics2.clearKeys();
    Graphics2.softKeysHidden = screenState == 2;

    if (screenState == 2) {
      setGameActive(true);
      return;
    }

    refreshMenu();
  }

  public static final void hideMessage() {
    // Restores the soft key visibility for the current state and reactivates the game if it was
    // running.
    showingMessage = false;
    Graphics2.softKeysHidden = screenState == 2;
    Graphics2.clearKeys();

    if (screenState == 2) {
      setGameActive(true);
    }
  }

  /**
   * Finds where the line starting at pos ends
   *
   * @return start of the next line or -1 at the end of the text
   */
  private static final int findLineBreak(int pos, String text, Font font, int maxWidth) {
    // Grows the line word by word while it fits and returns the index after the break. With
    // 10-pixel characters and width 30, "ab cd" from 0 returns 3 ("ab"); from 3 it returns 5
    // ("cd"); from 5 it returns -1. A first word wider than the limit is cut character by
    // character, and '\n' always ends the line.
    int end = pos;
    int length = text.length();

    if (pos >= length) {
      return -1;
    }

    int lineStart = pos;

    while (true) {
      if (end < length) {
        if (text.charAt(end) > ' ') {
          end++;
          continue;
        }

        // A space followed by '!', '?', ':' or '»', or a space directly after '«', is passed over
        // so the mark stays with its word.
        if (end < length - 1) {
          char next;

          // keep punctuation and closing quotes with the previous word
          if ((next = text.charAt(end + 1)) == '!' || next == '?' || next == ':' || next == '\u00bb') {
            end += 2;
            continue;
          }

          if (end > 0 && text.charAt(end - 1) == '\u00ab') {
            end++;
            continue;
          }
        }
      }

      int width = Matrix.substringWidth(text, lineStart, end - lineStart, font);

      if (pos == lineStart && width > maxWidth) {
        do {
          end--;
        } while (Matrix.substringWidth(text, lineStart, end - lineStart, font) >= maxWidth);

        pos = end;
        break;
      }

      if (width <= maxWidth) {
        pos = end;
      }

      if (width > maxWidth || end >= length || text.charAt(end) == '\n') {
        break;
      }

      end++;
    }

    if (pos < length) {
      pos++;
    }

    return pos;
  }

  /** Splits the texts of a menu into lines that fit the given width */
  private static final void wrapText(int menuIdx, Font font, int width, boolean showWait) {
    // Each entry's text becomes trimmed lines. An empty line is kept only after a non-empty one,
    // so runs collapse, and a blank line separates entries. Trailing blanks are dropped, and each
    // row copies the first entry's bytes with its text code replaced by the index of a dynamic
    // text.
    if (showWait) {
      showMessage(99);
    }

    System.gc();
    pageFont = font;
    Vector vector = new Vector(10, 2);
    byte[][] lines;
    int length = (lines = menuItems[menuIdx]).length;
    int lastLength = 0;

    for (int i = 0; i < length; i++) {
      String text = Matrix.getText(getItemCode(lines[i]));
      int next;

      for (int pos = 0; pos >= 0 && (next = findLineBreak(pos, text, font, width)) >= 0; pos = next) {
        String part;
        int partLength;

        if ((partLength = (part = text.substring(pos, next).trim()).length()) > 0 || lastLength > 0) {
          vector.addElement(part);
        }

        lastLength = partLength;
      }

      if (lastLength > 0) {
        vector.addElement("");
        lastLength = 0;
      }
    }

    byte[] template;
    int rowLength = (template = menuItems[menuIdx][0]).length;
    int size;

    // drop empty lines at the end
    for (int i = (size = vector.size()) - 1; i >= 0; i--) {
      if (((String) vector.elementAt(i)).length() > 0) {
        size = i + 1;
        break;
      }
    }

    byte[][] rows = new byte[size][rowLength];
    Matrix.allocateDynamicTexts(size);

    for (int i = 0; i < size; i++) {
      byte[] row = rows[i];
      System.arraycopy(template, 0, row, 0, rowLength);
      setItemCode(row, Matrix.addDynamicText((String) vector.elementAt(i)));
    }

    pageLines = rows;

    if (showWait) {
      hideMessage();
    }
  }

  public static final void setProgressMax(int max) {
    // Sets the value that fills the bar and redraws.
    barDivisor = max;
    Graphics2.repaint();
  }

  public static final void setProgress(int value) {
    barFill = value;

    // Once more images are loaded than the index of splash 0's image and no splash is pending,
    // splash 0 is shown for 2000 ms; phase 5 waits for it.
    if (Matrix.getLoadedCount() > splashImage(0) && pendingScreen < 0) {
      startTimer(0, 2000);
    }

    if ((value & 0x1f) == 0) {
      Graphics2.repaint();
    }

    Graphics2.repaint();
  }

  public static final void nextPhase() {
    advancePhase();
  }

  public static final void readAppProperties() {
    // Appending a missing (null) property gives the text "null". These must be read before
    // loadSettings, which names the stores after appInfo[0].
    appInfo[0] = new StringBuffer().append(getAppProperty("MIDlet-Name")).append("").toString();
    appInfo[1] = new StringBuffer().append(getAppProperty("MIDlet-Vendor")).append("").toString();
    appInfo[2] = new StringBuffer().append(getAppProperty("MIDlet-Version")).append("").toString();

    int index;
    presetLanguage = (index = MathUtil.getPresetIndex()) != -1 ? MathUtil.presets[index] : null;

    int width = Graphics2.screenWidth;
    int height = Graphics2.screenHeight;
    // Without SOUNDDEFAULTOFF the default is 1, so sound starts off; without SOUNDNOTPRESENT sound
    // counts as present; the forced screen sizes default to the real ones.
    soundEnabled = getIntProperty("SOUNDDEFAULTOFF", 1) == 0;
    soundPresent = getIntProperty("SOUNDNOTPRESENT", 0) == 0;
    Graphics2.setSize(getIntProperty("FORCEDSCREENWIDTH", width), getIntProperty("FORCEDSCREENHEIGHT", height));
    Graphics2.swapSoftKeys = getIntProperty("SOFTKEYSWAP", 0) != 0;
  }

  public static final String getAppProperty(String key) {
    String appProperty;

    // Returns the trimmed property, or null when it is not set.
    if ((appProperty = BEEzzz2D.instance.getAppProperty(key)) != null) {
      appProperty = appProperty.trim();
    }

    return appProperty;
  }

  /** Reads a number or Y/N property */
  private static int getIntProperty(String key, int defaultValue) {
    // Numbers parse as is; "Y" gives 1 and "N" gives 0; any other text, like "yes", and a missing
    // property give the default.
    String value = getAppProperty(key);
    int result = defaultValue;

    if (value != null) {
      try {
        result = Integer.parseInt(value);
      } catch (NumberFormatException e) {
        if (value.equals("Y")) {
          result = 1;
        } else {
          if (!value.equals("N")) {
            return result;
          }

          result = 0;
        }
      }
    }

    return result;
  }

  public static final void setFlag(int index, int bit) {
    // Bits from 32 up move to lower indexes: bit 40 of index 10 is bit 8 of index 9.
    while (bit >= 32) {
      bit -= 32;
      index--;
    }

    // Goes through setSetting, so the flag is not stored until saveSettings.
    setSetting(index, getSetting(index) | 1 << bit);
  }

  public static final boolean isFlagSet(int index, int bit) {
    while (bit >= 32) {
      bit -= 32;
      index--;
    }

    if ((getSetting(index) & 1 << bit) != 0) {
      return true;
    }

    return false;
  }

  public static int getScreenState() {
    return screenState;
  }

  public static void setShowIndicators(boolean show) {
    showIndicators = show;
  }

  public static String getAppInfo(int index) {
    // Indexes 0 to 2 give the name, vendor and version; anything from 3 up gives null.
    if (index < 3) {
      return appInfo[index];
    }

    return null;
  }

  public static void setItemData(int menuIdx, int field, byte value) {
    itemData[menuIdx][field] = value;
  }

  public static final void drawText(
      Graphics g, Font font, int color, String text, int x, int y, int align) {
    // The text is drawn 2 pixels below the given y; the anchor is a standard Graphics anchor, such
    // as 20 for TOP|LEFT.
    g.setFont(font);
    y += 2;
    g.setColor(color);
    g.drawString(text, x, y, align);
  }

  /**
   * Draws a label with a text box below it
   *
   * @param scroll - horizontal shift of the text inside the box
   */
  private static final void drawButton(
      Graphics g,
      Font font,
      String label,
      String text,
      int scroll,
      int x,
      int y,
      int width,
      int height) {

    // Draw label above the box
    drawText(g, font, -10872824, label, x, y, 20);

    // The box sits right under the label and has the same height; the text is drawn 2 pixels in,
    // moved left by scroll and clipped to the box.
    int boxY = y + height;
    // Draw the box
    g.setColor(-10872824);
    g.drawRect(x, boxY, width, height);

    // Draw text inside the box
    Graphics2.pushClip(g);
    Graphics2.setClipRect(g, x, boxY, width, height);
    g.setColor(-10872824);
    g.drawString(text, x + 2 - scroll, boxY + 1, 20);

    // Restore old clipping
    Graphics2.popClip(g);
  }
}
