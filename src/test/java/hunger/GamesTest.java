/*
 * Plays each of the five games through Phone. play opens a fresh easy run past the game's intro,
 * and the test then drives keys and the game clock. finish forces the clock to zero with a chosen
 * score and returns resultState from the room's result speech, where begin can start another game.
 */
package hunger;

import static hunger.Phone.DOWN;
import static hunger.Phone.FIRE;
import static hunger.Phone.UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Each game starts after its intro, takes a key, and ends with result 1 below half the target,
 * 2 from half up, 3 at the target or above.
 */
public class GamesTest
{
  /** Plays three more days of the game, one a result band each. */
  private static void resultsFollowTheScore(Phone phone, int gameMode) throws Exception
  {
    // The field names come from the game's prefix, so game 3 reads danceTimeLeft and danceScore.
    String clock = Phone.GAMES[gameMode - 1] + "TimeLeft";
    String score = Phone.GAMES[gameMode - 1] + "Score";
    int target = phone.i("targetValue");
    // With a target of 30 the three scores are 14, 15 and 30, which give results 1, 2 and 3.
    assertEquals(1, phone.finish(clock, score, target / 2 - 1));
    phone.begin(gameMode);
    assertEquals(2, phone.finish(clock, score, target / 2));
    phone.begin(gameMode);
    assertEquals(3, phone.finish(clock, score, target));
  }

  @Test
  public void gas() throws Exception
  {
    Phone phone = Phone.play(1);
    phone.press(UP);
    phone.tickUntil(() -> ((boolean[])phone.get("playerAtStop"))[0], "the walk to the top lane");
    assertTrue("the player stands at the top lane", ((boolean[])phone.get("playerAtStop"))[0]);
    assertEquals(3, phone.finish("gasTimeLeft", "gasScore", phone.i("targetValue")));
  }

  @Test
  public void apple() throws Exception
  {
    Phone phone = Phone.play(2);
    // The FIRE that begin presses to close the intro already moves the stage to 1, and each later
    // FIRE moves it one stage on.
    assertEquals("the fire that closes the intro starts aiming", 1, phone.i("appleStage"));
    phone.tick(200);
    phone.press(FIRE);
    assertEquals(2, phone.i("appleStage"));
    phone.tick(200);
    phone.press(FIRE);
    assertEquals(3, phone.i("appleStage"));
    phone.tickUntil("appleStage", 0);
    assertEquals(1, phone.finish("appleTimeLeft", "appleScore", phone.i("targetValue") / 2 - 1));
  }

  @Test
  public void aThrowAimedFromJustBehindTheSwingStartLands() throws Exception
  {
    Phone phone = Phone.play(2);
    phone.tick(200);
    // aimAngle is set to -300 and FIRE is pressed inside one frame, so the next update sees both
    // together. The test then only needs the throw to end and the clock to run on.
    phone.between(() -> {
      phone.set("aimAngle", Integer.valueOf(-300));
      return phone.call("keyPressed", new Class[] {int.class}, new Object[] {Integer.valueOf(FIRE)});
    });
    phone.until("appleStage", 2);
    phone.press(FIRE);
    phone.tickUntil("appleStage", 0);
    int clock = phone.i("appleTimeLeft");
    phone.tickUntil(() -> phone.i("appleTimeLeft") < clock, "the clock running on");
  }

  @Test
  public void danceRepeatsTheShownMovesAndEachBandGivesItsResult() throws Exception
  {
    Phone phone = Phone.play(3);
    // danceIdx counts down. Each pass presses the key for danceSeq at the current index and waits
    // for the index to drop, so the moves are entered from the last one down to index 1.
    phone.tickUntil("danceState", 4);
    int[] moves = (int[])phone.get("danceSeq");
    while(phone.i("danceIdx") > 0)
    {
      int index = phone.i("danceIdx");
      phone.press(Phone.MOVE_KEYS[moves[index]]);
      phone.until("danceIdx", index - 1);
    }
    phone.tickUntil("danceState", 6);
    assertEquals(phone.i("danceGain"), phone.i("danceScore"));
    resultsFollowTheScore(phone, 3);
  }

  @Test
  public void barmanWalksPoursAndEachBandGivesItsResult() throws Exception
  {
    Phone phone = Phone.play(4);
    // barmanStop 1 and then barmanDir 0 mark that the walk has ended, so the FIRE that follows
    // starts the pour.
    phone.press(DOWN);
    phone.tickUntil("barmanStop", 1);
    phone.tickUntil("barmanDir", 0);
    phone.press(FIRE);
    assertTrue(phone.flag("barmanPouring"));
    resultsFollowTheScore(phone, 4);
  }

  @Test
  public void pizzaWalksWhileAKeyIsHeldAndEachBandGivesItsResult() throws Exception
  {
    Phone phone = Phone.play(5);
    phone.tickUntil("pizzaState", 2);
    // The clone keeps the start position, because get returns the game's own array, which the walk
    // keeps changing.
    int[] start = ((int[])phone.get("pizzaPlayerPos")).clone();
    phone.hold(DOWN, 400);
    int[] now = (int[])phone.get("pizzaPlayerPos");
    assertTrue("walked right", now[0] > start[0]);
    assertTrue("walked down", now[1] > start[1]);
    resultsFollowTheScore(phone, 5);
  }
}
