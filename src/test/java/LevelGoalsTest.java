import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Flag levels need every flag tile before the edge counts; edge levels need the edge alone. */
public class LevelGoalsTest
{
  @Test
  public void eachLevelEndsOnlyWithItsGoalMet() throws Exception
  {
    Phone.startAtTitle();
    Phone.play();
    Class type = Phone.game.getClass();
    Phone.set(type, "levelIndex", 1);
    Phone.place(630, 0);
    // 400 ms is about five frames of the 80 ms loop, and the state still being 3 shows the edge
    // was ignored.
    Thread.sleep(400);
    assertEquals(3, Phone.number(Phone.game, "state"));
    assertFalse((Boolean)Phone.get(Phone.game, "alertShown"));
    // With coinCount 0 every flag counts as raised, and the edge then ends the level.
    Phone.set(Phone.game, "coinCount", 0);
    Phone.waitFor("state", 23);
    assertEquals(2000, Phone.number(Phone.game, "money"));

    // the type-3 enemy still stands, but level 5 only asks for the edge
    Phone.set(Phone.game, "alertShown", false);
    // levelIndex 4 is level 5.
    Phone.set(type, "levelIndex", 4);
    Phone.place(300, 0);
    // The previous level ended in state 23, so play is set back directly.
    Phone.set(Phone.game, "state", 3);
    Thread.sleep(400);
    assertEquals(3, Phone.number(Phone.game, "state"));
    Phone.place(630, 0);
    Phone.waitFor("state", 23);
    assertFalse((Boolean)Phone.get(Phone.game, "alertShown"));
    // This is the second finished level, so 3000 is 1000 more than 2000.
    assertEquals(3000, Phone.number(Phone.game, "money"));
  }
}
