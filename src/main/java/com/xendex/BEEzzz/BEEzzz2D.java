package com.xendex.BEEzzz;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameMain;
import unnamed.Graphics2;
import unnamed.HandsOnCanvas;

/**
 * The game's MIDlet: shows the start-up canvas, which hands back to prepareGame and startGame.
 */
public final class BEEzzz2D extends MIDlet {
  /**
   * Set by the constructor; MathUtil.hasVibration reads it to reach the Display.
   */
  public static BEEzzz2D instance;

  private boolean started;

  public BEEzzz2D() {
    instance = this;
  }

  protected void startApp() {
    // startApp runs again after every resume from pause, so the canvas and its thread are made
    // only on the first call.
    if (!started) {
      started = true;
      final HandsOnCanvas canvas = new HandsOnCanvas(this);
      // The start-up loop waits for the canvas to be shown: start it once the display has.
      Display.getDisplay(this).callSerially(new Runnable() {
        public void run() {
          canvas.startThread();
        }
      });
    }
  }

  protected void pauseApp() {
    Graphics2.pauseGame();
  }

  protected void destroyApp(boolean unconditional) {
    // Only the running flag is cleared here.
    Graphics2.running = false;
  }

  public void prepareGame() {
    GameMain.readAppProperties();
  }

  public void startGame() {
    Graphics2.showCanvas(this);
    // The game lays out its screens by the canvas size: start the loop once the canvas is shown.
    Display.getDisplay(this).callSerially(new Runnable() {
      public void run() {
        GameMain.startGameThread();
      }
    });
  }
}
