import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

/** The goal, the right edge, the save, the next level, and Continue from a new GameCanvas. */
public class LevelEndTest
{
  @Test
  public void goalThenEdgeEndsTheLevelSavesAndContinueResumesIt() throws Exception
  {
    Phone.startAtTitle();
    Phone.play();
    // Moving the type-3 enemy next to the barrel and killing it meets the goal and sets
    // alertShown. Play goes on in state 3 until the edge.
    Phone.set(Phone.enemy(3), "posX", 200);
    Phone.set(Phone.enemy(3), "hp", 0);
    Phone.waitUntil(() -> (Boolean)Phone.get(Phone.game, "alertShown"));
    assertEquals(3, Phone.number(Phone.game, "state"));
    Phone.place(630, 0);
    Phone.waitFor("state", 23);
    // Each finished level adds 1000 to the starting 1000.
    assertEquals(2000, Phone.number(Phone.game, "money"));

    Phone.press('5');
    Phone.waitFor("state", 27);
    assertEquals(1, Phone.number(Phone.game.getClass(), "levelIndex"));
    int score = Phone.number(Phone.game, "scoreValue");
    // 8 comes from the type-3 enemy, as in PlayTest, and the level end adds at least 100 more.
    assertTrue(score >= 8 + 100);
    Phone.waitFor("pauseFrames", 0);
    Phone.press('5');
    // State 2 loads the next level and 28 is its shop. The save is read back below.
    Phone.waitFor("state", 2);
    Phone.waitFor("state", 28);

    // a new GameCanvas, as at the next start, reads the save and continues from level 2
    Object game = Phone.create("GameCanvas", new Class[] { Phone.midlet.getClass() }, new Object[] { Phone.midlet });
    // savedLevel uses the same 0-based count as levelIndex, so 1 is level 2.
    assertEquals(1, Phone.number(game, "savedLevel"));
    assertEquals(score, Phone.number(game, "savedScore"));
    assertEquals(2000, Phone.number(game, "money"));
    Phone.game = game;
    Display.getDisplay(Phone.midlet).setCurrent((Displayable)game);
    Phone.waitUntil(() -> Phone.current() == game);
    // hiding the first canvas paused the game; 5 resumes
    Phone.press('5');
    Phone.toTitle();
    // Title entry 1 continues from the save.
    Phone.choose(1);
    Phone.waitFor("state", 28);
    assertEquals(1, Phone.number(game.getClass(), "levelIndex"));
    assertEquals(score, Phone.number(game, "scoreValue"));
  }
}
