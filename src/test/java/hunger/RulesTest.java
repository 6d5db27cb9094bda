/*
 * Calls the game's helpers directly through its class loader: the string table loader, text
 * wrapping and width, the digit split for score and time, insertion into the score table, and
 * stepping back through screens.
 */
package hunger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.Test;
import org.microemu.app.classloader.MIDletClassLoader;

public class RulesTest
{
  @Test
  public void loadResourceParsesBothEncodingsAndRefusesBadFiles() throws Exception
  {
    Phone phone = Phone.start();
    File dir = Files.createTempDirectory("strings").toFile();
    // Each line is [id]text. CRLF and LF both end a line, [[ gives a single [, and loadResource
    // returns the number of entries it read.
    Files.write(new File(dir, "a.txt").toPath(), "[1]Да\r\n[2]а[[б\n[3]в\n".getBytes("windows-1251"));
    Files.write(new File(dir, "u.txt").toPath(), "[7]Щи\n[8]x".getBytes("UTF-16LE"));
    Files.write(new File(dir, "bad.txt").toPath(), "[x]a".getBytes("windows-1251"));
    ((MIDletClassLoader)phone.game.getClass().getClassLoader()).addURL(dir.toURI().toURL());
    Method load = phone.type("hunger.Font").getMethod("loadResource", String.class, String.class);

    assertEquals(3, load.invoke(null, "/a.txt", "windows-1251"));
    assertEquals("Да", phone.string(1));
    assertEquals("а[б", phone.string(2));
    assertEquals("в", phone.string(3));
    // A second load replaces the table: ids 7 and 8 are read even without a final newline, and id
    // 1 is gone.
    assertEquals(2, load.invoke(null, "/u.txt", "UTF-16LE"));
    assertEquals("Щи", phone.string(7));
    assertEquals("x", phone.string(8));
    assertNull(phone.string(1));
    // A non-numeric id and a missing file both end in an IOException, which reflection wraps in
    // InvocationTargetException.
    for(String path : new String[] {"/bad.txt", "/none.txt"})
    {
      try
      {
        load.invoke(null, path, "windows-1251");
        throw new AssertionError(path + " was loaded");
      }
      catch(InvocationTargetException e)
      {
        assertTrue(e.getCause() instanceof IOException);
      }
    }
  }

  @Test
  public void wrapTextBreaksAtSpacesAndNewlinesAndStringWidthCountsGaps() throws Exception
  {
    Phone phone = Phone.start();
    Method wrap = phone.type("hunger.Font").getMethod("wrapText", String.class, int.class);
    // every glyph of the placeholder font is 6 pixels wide, 7 with its gap
    assertArrayEquals(new String[] {"аб", "вг"}, (String[])wrap.invoke(null, "аб вг", 30));
    assertArrayEquals(new String[] {"аб вг"}, (String[])wrap.invoke(null, "аб вг", 35));
    // A newline breaks the text even with room to spare, a word wider than the limit stays whole,
    // and empty text gives null.
    assertArrayEquals(new String[] {"а", "б"}, (String[])wrap.invoke(null, "а\nб", 100));
    assertArrayEquals(new String[] {"абвгд"}, (String[])wrap.invoke(null, "абвгд", 10));
    assertNull(wrap.invoke(null, "", 10));
    Object font = phone.get("spriteSheet");
    Method width = font.getClass().getMethod("stringWidth", String.class);
    assertEquals(13, width.invoke(font, "аб"));
    assertEquals(-1, width.invoke(font, ""));
  }

  @Test
  public void setDigitsSplitsScoreAndTime() throws Exception
  {
    Phone phone = Phone.start();
    Class[] ints = {int.class, int.class};
    // Score digits are filled from the left, with -1 in unused places. Time is m:ss of whole
    // seconds, so 125000 ms gives 2:05 and 59999 ms gives 0:59, and a negative score shows as 0.
    phone.call("setDigits", ints, new Object[] {Integer.valueOf(42), Integer.valueOf(125000)});
    assertArrayEquals(new int[] {4, 2, -1}, (int[])phone.get("scoreDigits"));
    assertArrayEquals(new int[] {2, 0, 5}, (int[])phone.get("timeDigits"));
    phone.call("setDigits", ints, new Object[] {Integer.valueOf(157), Integer.valueOf(59999)});
    assertArrayEquals(new int[] {1, 5, 7}, (int[])phone.get("scoreDigits"));
    assertArrayEquals(new int[] {0, 5, 9}, (int[])phone.get("timeDigits"));
    phone.call("setDigits", ints, new Object[] {Integer.valueOf(-5), Integer.valueOf(0)});
    assertArrayEquals(new int[] {0, -1, -1}, (int[])phone.get("scoreDigits"));
  }

  @Test
  public void scoreTableStaysInOrderAndATieKeepsTheOlderEntry() throws Exception
  {
    Phone phone = Phone.start();
    // These are the game's own arrays, so the writes set the table to 100 down to 10.
    int[] scores = (int[])phone.get("highScores");
    String[] names = (String[])phone.get("highScoreNames");
    for(int i = 0; i < 10; i++)
    {
      scores[i] = 100 - 10 * i;
      names[i] = "old" + i;
    }
    // 75 lands at index 3 and pushes 10 out. 50 ties old5 and goes after it, and 5 is below the
    // last score, 30, so it is dropped. The names are string 63 for character 1 and string 64 for
    // character 2.
    insert(phone, 75, 1);
    insert(phone, 50, 2);
    insert(phone, 5, 3);
    assertArrayEquals(new int[] {100, 90, 80, 75, 70, 60, 50, 50, 40, 30}, scores);
    assertEquals(phone.string(63), names[3]);
    assertEquals("old5", names[6]);
    assertEquals(phone.string(64), names[7]);
    assertEquals("old7", names[9]);
  }

  private static void insert(Phone phone, int score, int character) throws Exception
  {
    phone.set("currentScore", Integer.valueOf(score));
    phone.set("chosenCharacter", Integer.valueOf(character));
    phone.call("insertHighScore", new Class[0], new Object[0]);
  }

  @Test
  public void goBackStepsUpOneScreenLevelWithTheCursorOnTheEntryLeft() throws Exception
  {
    Phone phone = Phone.start();
    // Screen 11 goes back to the menu with the cursor on entry 3. The difficulty menu goes to
    // entry 0, or to the continue menu when a run can be continued. The continue menu goes to the
    // main menu, and the main menu stays where it is.
    assertEquals(1, back(phone, 11, false));
    assertEquals(3, phone.i("menuCursor"));
    assertEquals(1, back(phone, 64, false));
    assertEquals(0, phone.i("menuCursor"));
    assertEquals(8, back(phone, 64, true));
    assertEquals(1, back(phone, 8, true));
    assertEquals(1, back(phone, 1, true));
  }

  private static int back(Phone phone, int screen, boolean continueAvailable) throws Exception
  {
    phone.set("continueAvailable", Boolean.valueOf(continueAvailable));
    phone.set("screenState", Integer.valueOf(screen));
    phone.call("goBack", new Class[0], new Object[0]);
    return phone.i("screenState");
  }
}
