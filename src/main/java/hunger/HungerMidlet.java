package hunger;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/** The MIDlet class with the entry point. Handles MIDlet lifecycle. */
public class HungerMidlet extends MIDlet {

  /** The game itself. */
  private Sprites game;

  /**
   * Singleton instance of the game's MIDlet, set in the constructor.
   */
  private static HungerMidlet instance;

  public HungerMidlet() {
    // The instance is stored here, so getInstance returns null until the application manager has
    // constructed the MIDlet.
    instance = this;
  }

  protected final void startApp() throws MIDletStateChangeException {
    // initialize localization

    try {
      // A failed load is only printed and the game still starts; the string table is then empty or
      // partly filled, and getString returns null for missing ids.
      Font.loadResource("/hunger.txt", "windows-1251");
    }
    catch (Exception e) {
      System.out.println(e.toString());
    }

    // create and init game instance; a resume after pauseApp keeps the running one
    if (game == null) {
      game = new Sprites();
      game.init();
      game.start();
    }

    // show canvas
    Display.getDisplay(this).setCurrent(game);
  }

  protected final void pauseApp() {
  }

  protected final synchronized void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    // request a garbage collection and give it some time before exiting
    System.gc();

    try {
      // An interruption only cuts the wait short; notifyDestroyed still runs.
      Thread.sleep(200);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }

    // tell the application manager that the MIDlet has been destroyed
    notifyDestroyed();
  }

  public static final HungerMidlet getInstance()
  {
    return instance;
  }
}
