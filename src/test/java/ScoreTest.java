/*
 * Drives the game's high-score screen end to end through the Phone helper, against a ScoreServer
 * on a free loopback port whose address is put in the score.server property before the game
 * starts. The tests run in name order and share the static scores handle and the server's
 * in-memory tables: t1 stores Ann42 with 500, t2 uploads that entry, t3 adds Bo with 900 by
 * calling the server directly, and t4 stops the server so uploads and charts must fail. Running
 * one test alone or in another order breaks these assumptions.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** High scores: name entry, upload and the online chart against the stand-in server, then without it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScoreTest
{
  /**
   * Started once for the class and stopped only in t4, so t1 to t3 share one store of passwords
   * and best scores.
   */
  static ScoreServer server;
  /**
   * The ScoreCanvas under test; t1, t3 and t4 reassign it to the screen they reach, while t2
   * relies on the one t1 left.
   */
  static Object scores;

  @BeforeClass
  public static void start() throws Exception
  {
    // Port 0 asks the system for any free port, which port() then reports for the URL.
    server = new ScoreServer(0);
    System.setProperty("score.server", "http://127.0.0.1:" + server.port());
    Phone.startAtTitle();
  }

  /**
   * Modes the tests rely on: 1 right after a beating game, 0 for the stored table, 4 for the
   * online chart or its failure text.
   */
  private static int mode()
  {
    return Phone.number(scores, "mode");
  }

  private static void waitForMode(int mode) throws Exception
  {
    // Waits on the canvas's own mode, since the mode changes while the same ScoreCanvas stays
    // current.
    Phone.waitUntil(() -> mode() == mode);
  }

  private static boolean alert()
  {
    // Matched by class-name suffix; refused names show up as an Alert before the form comes back.
    return Phone.current().getClass().getName().endsWith("Alert");
  }

  private static void command(String name, String text) throws Exception
  {
    // Fills the form's first item before firing the named command, so the command sees the new
    // text.
    Form form = (Form)Phone.get(scores, "nameForm");
    ((TextField)form.get(0)).setString(text);
    // as the emulator does when a soft key picks the form's command
    Phone.display().commandAction((Command)Phone.get(scores, name), form);
  }

  @Test
  public void t1_aBeatingScoreAfterAGameTakesANameIntoTheStoredTable() throws Exception
  {
    Phone.play();
    // The score is set before hp drops to 0, so 500 is the score the finished game carries into
    // the ScoreCanvas.
    Phone.set(Phone.game, "scoreValue", 500);
    Phone.set(Phone.hero(), "hp", 0);
    Phone.waitFor("state", 24);
    Phone.press('5');
    Phone.waitUntil(() -> Phone.current().getClass().getName().equals("ScoreCanvas"));
    scores = Phone.current();
    // Mode 1 is where pressing 5 opens the name form.
    waitForMode(1);

    Phone.press('5');
    Phone.waitUntil(() -> Phone.current() instanceof Form);
    // Both "a b" and the empty string are refused with an Alert and the form returns, leaving
    // playerName at its default YourName.
    command("okCommand", "a b");
    Phone.waitUntil(ScoreTest::alert);
    Phone.waitUntil(() -> Phone.current() instanceof Form);
    command("okCommand", "");
    Phone.waitUntil(ScoreTest::alert);
    assertEquals("YourName", Phone.get(scores, "playerName"));
    // Cancel goes back to the canvas without taking Ann42, even though the field holds it.
    command("cancelCommand", "Ann42");
    Phone.waitUntil(() -> Phone.current() == scores);
    assertEquals("YourName", Phone.get(scores, "playerName"));
    Phone.press('5');
    Phone.waitUntil(() -> Phone.current() instanceof Form);
    command("okCommand", "Ann42");
    Phone.waitUntil(() -> Phone.current() == scores);
    assertEquals("Ann42", Phone.get(scores, "playerName"));
    // The left soft key from mode 1 shows the table in mode 0 with Ann42 first.
    Phone.press(Phone.LEFT_SOFT);
    waitForMode(0);
    assertEquals("Ann42", ((String[])Phone.get(scores, "names"))[0]);

    // a new ScoreCanvas, as at the next start, reads the stored table; a score of 0 beats none
    Object table = Phone.create("ScoreCanvas", new Class[] { Display.class, Displayable.class },
      new Object[] { Display.getDisplay(Phone.midlet), Phone.game });
    assertEquals("Ann42", ((String[])Phone.get(table, "names"))[0]);
    assertEquals("500", ((String[])Phone.get(table, "scores"))[0]);
    // The second row still holds the placeholder "empty", so only one real entry was stored.
    assertEquals("empty", ((String[])Phone.get(table, "names"))[1]);
    assertEquals("Ann42", Phone.get(table, "playerName"));
  }

  @Test
  public void t2_uploadSignsUpSendsAndShowsTheChartWithTheRank() throws Exception
  {
    // Pressing 5 on the table uploads; lines holds the chart as separate rank, name and score
    // cells, and index 5 holds the rank text for rank 1.
    Phone.press('5');
    waitForMode(4);
    assertEquals(true, Phone.get(scores, "online"));
    String[] lines = (String[])Phone.get(scores, "lines");
    // Ann42 is the only stored score, so it ranks 1.
    assertEquals("1 Ann42 500", lines[0] + " " + lines[1] + " " + lines[2]);
    assertEquals("\u7b2c 1", lines[5]);
    Phone.press('5');
    waitForMode(0);
    // The right soft key leaves for the game in state 7, where 5 is pressed only after animFrame
    // passes 35 to reach state 1.
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitUntil(() -> Phone.current() == Phone.game);
    assertEquals(7, Phone.number(Phone.game, "state"));
    Phone.waitUntil(() -> Phone.number(Phone.game, "animFrame") > 35);
    Phone.press('5');
    Phone.waitFor("state", 1);
  }

  @Test
  public void t3_titleMenuShowsTheTableThenTheChartOfFewerThanTopEntries() throws Exception
  {
    // Posts straight to answer, bypassing HTTP; signup comes first because recvGS.aspx answers 0
    // for an unknown password, and gameId 104 must match the game's own id for both players to
    // share one chart.
    java.util.Map<String, String> form = new java.util.HashMap<String, String>();
    form.put("gameId", "104");
    form.put("userName", "Bo");
    form.put("userPass", "x");
    server.answer("signup.aspx", form);
    form.put("userScore", "900");
    server.answer("recvGS.aspx", form);

    // Title menu entry 101 opens the ScoreCanvas in mode 0.
    Phone.choose(101);
    Phone.waitUntil(() -> Phone.current().getClass().getName().equals("ScoreCanvas"));
    scores = Phone.current();
    assertEquals(0, mode());
    Phone.press(Phone.LEFT_SOFT);
    waitForMode(4);
    String[] lines = (String[])Phone.get(scores, "lines");
    // Bo's 900 sorts ahead of Ann42's 500, and each row is a rank, name and score cell.
    assertEquals("1 Bo 900 2 Ann42 500", String.join(" ", java.util.Arrays.copyOf(lines, 6)));
    assertEquals(1, Phone.number(scores, "displayCount"));
    Phone.press(Phone.LEFT_SOFT);
    waitForMode(0);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitUntil(() -> Phone.current() == Phone.game);
  }

  @Test
  public void t4_withoutTheServerUploadAndChartReportTheFailure() throws Exception
  {
    // With the server down, loadStage 26 and a direct startSubmit(104, 0) reach the score screen
    // without playing; mode 4 then shows online false and the failure text in lines[0].
    server.stop();
    Phone.call(Phone.game, "loadStage", 26);
    scores = Phone.get(Phone.game, "scoreCanvas");
    Phone.call(scores, "startSubmit", 104, 0);
    Phone.waitUntil(() -> Phone.current() == scores);
    Phone.press('5');
    waitForMode(4);
    assertEquals(false, Phone.get(scores, "online"));
    assertEquals("\u7f51\u7edc\u8fde\u63a5\u5931\u8d25", ((String[])Phone.get(scores, "lines"))[0]);
    Phone.press('5');
    waitForMode(0);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitUntil(() -> Phone.current() == Phone.game);

    // The title-menu path to the chart must fail the same way.
    Phone.choose(101);
    Phone.waitUntil(() -> Phone.current() != Phone.game);
    scores = Phone.current();
    Phone.press('5');
    waitForMode(4);
    assertEquals(false, Phone.get(scores, "online"));
    Phone.press('5');
    waitForMode(0);
  }
}
