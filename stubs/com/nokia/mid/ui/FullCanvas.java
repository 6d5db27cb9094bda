package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API class, which no registry serves: a MIDP 2.0 canvas that turns
 * full-screen mode on when it is made, so the game gets the whole 176x208 screen.
 */
public abstract class FullCanvas extends Canvas
{
  protected FullCanvas()
  {
    setFullScreenMode(true);
  }
}
