package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a Canvas that takes the
 * whole screen. The soft keys reach keyPressed as -6 (left) and -7 (right). As on Nokia phones,
 * the 2, 4, 6, 8 and 5 keys report the UP, LEFT, RIGHT, DOWN and FIRE game actions, which
 * MicroEmulator's devices do not map.
 */
public abstract class FullCanvas extends Canvas
{
  protected FullCanvas()
  {
    setFullScreenMode(true);
  }

  public int getGameAction(int keyCode)
  {
    switch (keyCode) {
    case KEY_NUM2:
      return UP;
    case KEY_NUM4:
      return LEFT;
    case KEY_NUM6:
      return RIGHT;
    case KEY_NUM8:
      return DOWN;
    case KEY_NUM5:
      return FIRE;
    default:
      return super.getGameAction(keyCode);
    }
  }
}
