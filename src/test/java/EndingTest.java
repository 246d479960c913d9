import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Death plays out into the ending, 5 leads to the score screen and back to the cover; so does the tenth level. */
public class EndingTest
{
  /** The right edge ends the level; 5 passes the stage result and 5 again goes on. */
  private static void reachTheEdgeAndGoOn() throws Exception
  {
    Phone.place(630, 0);
    Phone.waitFor("state", 23);
    Phone.press('5');
    Phone.waitFor("state", 27);
    // This waits out the stage result's pause before the second 5 goes on.
    Phone.waitFor("pauseFrames", 0);
    Phone.press('5');
  }

  @Test
  public void deathAndTheLastLevelLeadToTheEnding() throws Exception
  {
    Phone.startAtTitle();
    Phone.play();
    // Zero health kills the hero. State 25 plays the death out before the ending, which is state
    // 24.
    Phone.set(Phone.hero(), "hp", 0);
    Phone.waitFor("state", 25);
    assertEquals(true, Phone.get(Phone.hero(), "dead"));
    Phone.waitFor("state", 24);
    // endingIndex is 1 after a death and 0 after the tenth level.
    assertEquals(1, Phone.number(Phone.game, "endingIndex"));
    Phone.press('5');
    Phone.waitUntil(() -> Phone.current().getClass().getName().equals("ScoreCanvas"));
    assertEquals(7, Phone.number(Phone.game, "state"));
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitUntil(() -> Phone.current() == Phone.game);
    // As in Phone.toTitle, the cover takes 5 only after animFrame passes 35.
    Phone.waitUntil(() -> Phone.number(Phone.game, "animFrame") > 35);
    Phone.press('5');
    Phone.waitFor("state", 1);

    Phone.play();
    // levelIndex counts from 0, so 8 is the ninth level and the edge leads into the tenth.
    Phone.set(Phone.game.getClass(), "levelIndex", 8);
    reachTheEdgeAndGoOn();
    // the tenth area is played before the ending
    Phone.intoPlay();
    assertEquals(9, Phone.number(Phone.game.getClass(), "levelIndex"));
    // Clearing coinCount meets a flag level's goal, so the edge alone ends it.
    Phone.set(Phone.game, "coinCount", 0);
    reachTheEdgeAndGoOn();
    Phone.waitFor("state", 24);
    assertEquals(0, Phone.number(Phone.game, "endingIndex"));
  }
}
