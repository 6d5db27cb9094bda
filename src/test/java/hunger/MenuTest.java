/*
 * Drives the main menu with key presses and checks the game's fields. screenState 1 is the menu,
 * 64 the difficulty menu, 8 the continue menu, 512 the room, and 9 to 12 the screens of entries 1
 * to 4. start empties the record store, while restart keeps it.
 */
package hunger;

import static hunger.Phone.FIRE;
import static hunger.Phone.LEFT;
import static hunger.Phone.RIGHT;
import static hunger.Phone.STAR;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class MenuTest
{
  @Test
  public void startShowsTheMainMenuFromTheStringTable() throws Exception
  {
    Phone phone = Phone.start();
    assertArrayEquals(new String[] {"Начать", "Рекорды", "Правила", "Об игре", "Выход"},
        (String[])phone.get("activeMenuItems"));
    assertEquals(0, phone.i("menuCursor"));
  }

  @Test
  public void mainMenuEntriesOpenTheirScreensAndStarReturnsToTheEntry() throws Exception
  {
    Phone phone = Phone.start();
    // The cursor does not wrap: LEFT at entry 0 stays there, and the last RIGHT at entry 4 stays
    // at 4.
    phone.press(LEFT);
    assertEquals(0, phone.i("menuCursor"));
    int[] screens = {9, 10, 11, 12};
    for(int entry = 1; entry <= 4; entry++)
    {
      phone.press(RIGHT);
      assertEquals(entry, phone.i("menuCursor"));
      phone.press(FIRE);
      assertEquals(screens[entry - 1], phone.i("screenState"));
      phone.press(STAR);
      assertEquals(1, phone.i("screenState"));
      assertEquals(entry, phone.i("menuCursor"));
    }
    phone.press(RIGHT);
    assertEquals(4, phone.i("menuCursor"));
  }

  @Test
  public void aResumeAfterAPauseGoesOnWithTheSameRun() throws Exception
  {
    Phone phone = Phone.start();
    phone.newRun(1);
    MIDletAccess access = MIDletBridge.getMIDletAccess(phone.midlet);
    // pauseApp followed by startApp must keep the same game object and run, so RIGHT still moves
    // selectedItem and difficulty stays 2 from newRun(1).
    access.pauseApp();
    access.startApp();
    assertSame(phone.game, Phone.field(phone.midlet.getClass(), "game").get(phone.midlet));
    phone.press(RIGHT);
    assertEquals(1, phone.i("selectedItem"));
    assertEquals(2, phone.i("difficulty"));
  }

  @Test
  public void exitMenuNoReturnsAndYesSavesTheRecordsAndEnds() throws Exception
  {
    Phone phone = Phone.start();
    phone.newRun(1);
    phone.press(STAR, STAR);
    // Four RIGHTs reach Exit. On its screen, RIGHT then FIRE picks the second choice and returns
    // to the menu, while FIRE on the first choice saves and ends.
    phone.press(RIGHT, RIGHT, RIGHT, RIGHT, FIRE);
    assertEquals(12, phone.i("screenState"));
    phone.press(RIGHT, FIRE);
    assertEquals(1, phone.i("screenState"));
    assertEquals(4, phone.i("menuCursor"));
    phone.press(FIRE, FIRE);
    phone.ended();
    assertFalse(phone.flag("running"));
    // Record 1 holds an int, then the continue flag, then two ints that are skipped, then an int
    // equal to 2, the value difficulty holds after newRun(1).
    DataInputStream record = new DataInputStream(new ByteArrayInputStream(
        MIDletBridge.getRecordStoreManager().openRecordStore("hunger", false).getRecord(1)));
    assertEquals(1, record.readInt());
    assertTrue("a run to continue", record.readBoolean());
    record.readInt();
    record.readInt();
    assertEquals(2, record.readInt());
  }

  @Test
  public void startGoesToTheDifficultyMenuOrToTheContinueMenu() throws Exception
  {
    Phone phone = Phone.start();
    phone.press(FIRE);
    assertEquals(64, phone.i("screenState"));
    phone.press(RIGHT, RIGHT, RIGHT, FIRE);
    phone.until("subState", 1);
    assertEquals(512, phone.i("screenState"));
    assertEquals(3, phone.i("difficulty"));
    assertEquals(1, phone.i("day"));
    // Once a run exists, STAR from the room opens the continue menu. STAR there and FIRE on Start
    // open it again, and its second entry leads to the difficulty menu.
    phone.press(STAR);
    assertEquals(8, phone.i("screenState"));
    phone.press(STAR, FIRE);
    assertEquals(8, phone.i("screenState"));
    phone.press(RIGHT, FIRE);
    assertEquals(64, phone.i("screenState"));
  }

  @Test
  public void continueResumesTheSavedRunAfterARestart() throws Exception
  {
    Phone phone = Phone.start();
    phone.newRun(2);
    phone.press(RIGHT, RIGHT, FIRE, FIRE);
    phone.until(() -> phone.i("pendingMode") != 0, "the day is planned");
    int pendingMode = phone.i("pendingMode");
    int stage = phone.i("stage");
    phone.press(STAR, STAR);
    phone.press(RIGHT, RIGHT, RIGHT, RIGHT, FIRE, FIRE);
    phone.ended();

    // restart keeps the store, so Start offers the continue menu, and its first entry reopens the
    // saved run. That gives character 3 from selectedItem 2, difficulty 3 from newRun(2), and the
    // same planned game and stage.
    Phone again = Phone.restart();
    again.press(FIRE);
    assertEquals(8, again.i("screenState"));
    again.press(FIRE);
    again.until("subState", 3);
    assertEquals(512, again.i("screenState"));
    assertEquals(3, again.i("chosenCharacter"));
    assertEquals(3, again.i("difficulty"));
    assertEquals(pendingMode, again.i("pendingMode"));
    assertEquals(stage, again.i("stage"));
  }
}
