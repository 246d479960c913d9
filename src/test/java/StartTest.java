/*
 * Runs the game from launch through the intro, state 6 (where the left soft key leaves musicOn
 * true), state 7 and the title menu at state 1, then quits. Seven DOWN presses show mainMenuIndex
 * wrapping from 6 back to 0, and UP from 0 lands on 6.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest
{
  @Test
  public void logosMusicPromptCoverTitleMenuAndExit() throws Exception
  {
    Phone.start();
    assertEquals("GameCanvas", Phone.game.getClass().getName());
    assertEquals(240, ((javax.microedition.lcdui.Canvas)Phone.game).getWidth());
    assertEquals(320, ((javax.microedition.lcdui.Canvas)Phone.game).getHeight());
    assertEquals(0, Phone.number(Phone.game, "state"));
    Phone.waitFor("introFrame", 1);
    Phone.waitFor("state", 6);
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitFor("state", 7);
    assertTrue((Boolean)Phone.get(Phone.game, "musicOn"));
    Phone.waitUntil(() -> Phone.number(Phone.game, "animFrame") > 35);
    Phone.press('0');
    Phone.waitFor("state", 1);

    for (int i = 1; i <= 7; i++) {
      Phone.press('8');
      assertEquals(i % 7, Phone.number(Phone.game, "mainMenuIndex"));
    }
    Phone.press('2');
    assertEquals(6, Phone.number(Phone.game, "mainMenuIndex"));
    // Selecting index 6 with 5 ends the MIDlet, so the test waits for the current MIDlet to change
    // and then checks running is false.
    Phone.display().keyPressed('5');
    Phone.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
    assertEquals(false, Phone.get(Phone.game, "running"));
  }
}
