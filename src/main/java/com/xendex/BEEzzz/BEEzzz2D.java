package com.xendex.BEEzzz;

import javax.microedition.midlet.MIDlet;

import unnamed.GameMain;
import unnamed.Graphics2;
import unnamed.HandsOnCanvas;

/**
 * The game's MIDlet: shows the start-up canvas, which hands back to prepareGame and startGame.
 */
public final class BEEzzz2D extends MIDlet {
  public static BEEzzz2D instance;

  private boolean started;

  public BEEzzz2D() {
    instance = this;
  }

  protected void startApp() {
    if (!started) {
      started = true;
      new HandsOnCanvas(this).startThread();
    }
  }

  protected void pauseApp() {
    Graphics2.releaseResources();
  }

  protected void destroyApp(boolean unconditional) {
    Graphics2.running = false;
  }

  public void prepareGame() {
    GameMain.readAppProperties();
  }

  public void startGame() {
    Graphics2.showCanvas(this);
    GameMain.startGameThread();
  }
}
