package hunger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator headless, as the phone runs it: the emulator's MIDlet class
 * loader loads it from target/classes, the phone's key codes reach the canvas's keyPressed, and
 * the game is reached by reflection because it lives in that other class loader.
 */
final class Phone
{
  static final int KEY_1 = 49, UP = 50, KEY_3 = 51, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56,
      STAR = 42;

  /** The dance moves 0 to 5 and the keys that make them. */
  static final int[] MOVE_KEYS = {KEY_1, UP, KEY_3, LEFT, FIRE, RIGHT};

  /** The games 1 to 5 by the prefix of their fields, such as gasLoaded and gasTimeLimits. */
  static final String[] GAMES = {"gas", "apple", "dance", "barman", "pizza"};

  /** The game started last; its record store is closed before the next start empties it. */
  private static Phone last;

  final MIDlet midlet;

  final Object game;

  private Phone(MIDlet midlet, Object game)
  {
    this.midlet = midlet;
    this.game = game;
  }

  /** Starts the game with an empty record store. */
  static Phone start() throws Exception
  {
    if(last != null)
    {
      try
      {
        ((RecordStore)last.type("hunger.Sprites").getField("recordStore").get(null)).closeRecordStore();
        MIDletBridge.getRecordStoreManager().deleteRecordStore("hunger");
      }
      catch(Exception e)
      {
        // there was no store yet
      }
    }
    return restart();
  }

  /** Starts the game, or starts it again in the same emulator, keeping its records. */
  static Phone restart() throws Exception
  {
    System.setProperty("java.awt.headless", "true");
    MIDlet old = MIDletBridge.getCurrentMIDlet();
    if(MIDletBridge.getMicroEmulator() == null)
    {
      Headless.main(new String[] {"--rms", "memory", "--classpath", "target/classes", "hunger.HungerMidlet"});
    }
    else
    {
      ((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
    }
    long end = System.currentTimeMillis() + 20000;
    while(System.currentTimeMillis() < end)
    {
      MIDlet m = MIDletBridge.getCurrentMIDlet();
      if(m != old && m != null && m.getClass().getName().equals("hunger.HungerMidlet"))
      {
        Object g = field(m.getClass(), "game").get(m);
        if(g != null)
        {
          Phone phone = new Phone(m, g);
          if(phone.is("screenState", 1) && phone.flag("menuLoaded"))
          {
            last = phone;
            return phone;
          }
        }
      }
      Thread.sleep(10);
    }
    throw new AssertionError("the main menu did not show");
  }

  static Field field(Class c, String name) throws Exception
  {
    Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  Object get(String name) throws Exception
  {
    return field(game.getClass(), name).get(game);
  }

  int i(String name) throws Exception
  {
    return ((Number)get(name)).intValue();
  }

  boolean flag(String name) throws Exception
  {
    return ((Boolean)get(name)).booleanValue();
  }

  boolean is(String name, int value) throws Exception
  {
    return i(name) == value;
  }

  void set(String name, Object value) throws Exception
  {
    field(game.getClass(), name).set(game, value);
  }

  Object call(String name, Class[] types, Object[] args) throws Exception
  {
    Method m = game.getClass().getDeclaredMethod(name, types);
    m.setAccessible(true);
    return m.invoke(game, args);
  }

  /** A class of the game's own loader, such as hunger.Font. */
  Class type(String name) throws Exception
  {
    return game.getClass().getClassLoader().loadClass(name);
  }

  String string(int id) throws Exception
  {
    return (String)type("hunger.Font").getMethod("getString", int.class).invoke(null, id);
  }

  /** Presses and releases keys on the game's canvas, each once the game has taken the one before. */
  void press(int... keyCodes) throws Exception
  {
    for(int i = 0; i < keyCodes.length; i++)
    {
      down(keyCodes[i]);
      until("keyState", 0);
      up(keyCodes[i]);
    }
  }

  /** Holds a key down while the game clock runs ms ahead; the pizza game walks while it is held. */
  void hold(int keyCode, int ms) throws Exception
  {
    down(keyCode);
    tick(ms);
    up(keyCode);
  }

  private void down(int keyCode) throws Exception
  {
    between(() -> call("keyPressed", new Class[] {int.class}, new Object[] {Integer.valueOf(keyCode)}));
  }

  private void up(int keyCode) throws Exception
  {
    call("keyReleased", new Class[] {int.class}, new Object[] {Integer.valueOf(keyCode)});
  }

  /**
   * Runs the change while the game thread waits for a frame to be painted, so the next update sees
   * it whole: that wait ends only under the game's lock, which is held here.
   */
  void between(Callable<?> change) throws Exception
  {
    while(true)
    {
      synchronized(game)
      {
        if(flag("frameReady"))
        {
          change.call();
          return;
        }
      }
      Thread.sleep(1);
    }
  }

  /** Waits until the game's thread has ended and handed the phone back to the emulator. */
  void ended() throws Exception
  {
    Thread thread = (Thread)get("gameThread");
    thread.join(10000);
    if(thread.isAlive() || MIDletBridge.getCurrentMIDlet() == midlet)
    {
      throw new AssertionError("the game did not end");
    }
  }

  void until(String name, int value) throws Exception
  {
    until(() -> is(name, value), name + " = " + value);
  }

  void until(Callable<Boolean> done, String what) throws Exception
  {
    long end = System.currentTimeMillis() + 10000;
    while(!done.call())
    {
      if(System.currentTimeMillis() > end)
      {
        throw new AssertionError("never came: " + what);
      }
      Thread.sleep(2);
    }
  }

  /** Runs the game clock ms ahead in 40 ms steps, as a phone's frames would. */
  void tick(int ms) throws Exception
  {
    Field time = type("hunger.Sprites").getField("gameTime");
    for(int n = 0; n < ms; n += 40)
    {
      time.setLong(null, time.getLong(null) + 40);
      Thread.sleep(1);
    }
  }

  /** Runs the game clock in 40 ms steps until name is value. */
  void tickUntil(String name, int value) throws Exception
  {
    tickUntil(() -> is(name, value), name + " = " + value);
  }

  void tickUntil(Callable<Boolean> done, String what) throws Exception
  {
    for(int n = 0; n < 20000 && !done.call(); n++)
    {
      tick(40);
    }
    until(done, what);
  }

  /** From the main menu: Start, then a difficulty, into the room's character choice. */
  void newRun(int difficultyCursor) throws Exception
  {
    press(FIRE);
    until("screenState", 64);
    for(int i = 0; i < difficultyCursor; i++)
    {
      press(RIGHT);
    }
    press(FIRE);
    until("subState", 1);
  }

  /**
   * From the character choice or a result speech, into the intro of the given game (1 to 5): only
   * that game is left unlocked before the day is planned.
   */
  void enter(int gameMode) throws Exception
  {
    boolean[] unlocked = (boolean[])get("unlockedFlags");
    for(int i = 0; i < 5; i++)
    {
      unlocked[i] = i == gameMode - 1;
    }
    press(FIRE);
    if(i("subState") == 2)
    {
      press(FIRE);
    }
    until("subState", 3);
    until("pendingMode", gameMode);
    press(FIRE, FIRE);
    until("gameMode", gameMode);
    String loaded = GAMES[gameMode - 1] + "Loaded";
    until(() -> flag(loaded) && (gameMode != 5 || !flag("firstFrame")) && is("resultState", -1), "the intro of game " + gameMode);
  }

  /** A new run on the easy level, in the given game after its intro. */
  static Phone play(int gameMode) throws Exception
  {
    Phone phone = start();
    phone.newRun(0);
    phone.begin(gameMode);
    return phone;
  }

  /** From the character choice or a result speech, starts the given game after its intro. */
  void begin(int gameMode) throws Exception
  {
    enter(gameMode);
    press(FIRE);
    Assert.assertEquals(0, i("resultState"));
  }

  /** Ends a game's clock with the given score and waits for its result back in the room. */
  int finish(String clock, String score, int value) throws Exception
  {
    between(() -> {
      set(score, Integer.valueOf(value));
      set(clock, Integer.valueOf(0));
      return null;
    });
    tickUntil("gameMode", 0);
    until("subState", 5);
    return i("resultState");
  }
}
