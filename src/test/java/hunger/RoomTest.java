/*
 * Checks the room between games: the character choice and its confirm step, the day briefing built
 * from each game's tables, the leave box, and how day end and game over change the day, the score
 * and the score table.
 */
package hunger;

import static hunger.Phone.FIRE;
import static hunger.Phone.LEFT;
import static hunger.Phone.RIGHT;
import static hunger.Phone.STAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RoomTest
{
  @Test
  public void characterChoiceWrapsIsConfirmedAndTheBriefingFollowsTheTables() throws Exception
  {
    Phone phone = Phone.start();
    phone.newRun(1);
    // There are 13 items, 0 to 12, and the choice wraps at both ends.
    phone.press(LEFT);
    assertEquals(12, phone.i("selectedItem"));
    phone.press(RIGHT);
    assertEquals(0, phone.i("selectedItem"));
    // RIGHT then FIRE on item 1 opens the confirm step. RIGHT and FIRE there go back with the item
    // kept, and two FIREs confirm it as chosenCharacter 2, one above the item.
    phone.press(RIGHT, FIRE);
    assertEquals(2, phone.i("subState"));
    phone.press(RIGHT, FIRE);
    assertEquals(1, phone.i("subState"));
    assertEquals(1, phone.i("selectedItem"));
    phone.press(FIRE, FIRE);
    phone.until("subState", 3);
    assertEquals(2, phone.i("chosenCharacter"));
    phone.until(() -> phone.i("pendingMode") != 0, "the day is planned");

    int mode = phone.i("pendingMode");
    int stage = phone.i("stage");
    String game = Phone.GAMES[mode - 1];
    // Row 1 of each table belongs to the difficulty that newRun(1) chose, and the column is the
    // stage minus 1.
    int seconds = ((int[][])phone.get(game + "TimeLimits"))[1][stage - 1];
    int target = ((int[][])phone.get(game + "TargetScores"))[1][stage - 1];
    // The seconds become m:ss, so 65 gives 1:05.
    String time = seconds / 60 + ":" + seconds % 60 / 10 + seconds % 10;
    assertEquals(phone.string(80 + mode) + time + phone.string(86) + target, phone.get("messageText"));
    assertEquals(target, phone.i("targetValue"));
  }

  @Test
  public void leaveBoxLeavesWithResultOneOrResumes() throws Exception
  {
    Phone phone = Phone.play(1);
    phone.press(STAR);
    assertTrue(phone.flag("showingPopup"));
    // RIGHT and FIRE close the box and the game goes on. FIRE on the first choice leaves with
    // result 1 even though gasScore is 5, and the day still advances.
    phone.press(RIGHT, FIRE);
    assertFalse(phone.flag("showingPopup"));
    assertEquals(1, phone.i("gameMode"));
    phone.press(STAR);
    phone.set("gasScore", Integer.valueOf(5));
    phone.press(FIRE);
    phone.until("subState", 5);
    assertEquals(0, phone.i("gameMode"));
    assertEquals(512, phone.i("screenState"));
    assertEquals(1, phone.i("resultState"));
    assertEquals(2, phone.i("day"));
    assertEquals(0, phone.i("currentScore"));
    phone.begin(5);
    phone.finish("pizzaTimeLeft", "pizzaScore", 0);
    // Finishing the next game with 0 keeps currentScore at 0, so the 5 of the game that was left
    // is never added.
    assertEquals("the left game's points are not added later", 0, phone.i("currentScore"));
    phone.press(STAR);
    assertEquals(3, phone.i("subState"));
  }

  @Test
  public void dayEndAddsTheScoreAndGameOverPutsItInTheScoreTable() throws Exception
  {
    Phone phone = Phone.play(1);
    phone.finish("gasTimeLeft", "gasScore", 12);
    assertEquals(2, phone.i("day"));
    assertEquals(12, phone.i("currentScore"));

    // From day 5 the apple day is the last one: 12 + 20 gives 32, and two FIREs pass game over
    // into the score table.
    phone.set("day", Integer.valueOf(5));
    phone.begin(2);
    phone.finish("appleTimeLeft", "appleScore", 20);
    assertEquals(6, phone.i("day"));
    assertEquals(32, phone.i("currentScore"));
    phone.press(FIRE);
    assertEquals(6, phone.i("subState"));
    phone.press(FIRE);
    assertEquals(9, phone.i("screenState"));
    assertEquals(32, ((int[])phone.get("highScores"))[0]);
    assertEquals(phone.string(63), ((String[])phone.get("highScoreNames"))[0]);
    assertFalse(phone.flag("continueAvailable"));
  }
}
