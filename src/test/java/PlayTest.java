/*
 * Plays the game through Phone by key presses and checks its fields by reflection. The phone boots
 * once for the whole class, so every test shares the one MIDlet and GameCanvas, including static
 * fields such as cameraX and levelIndex. Each test starts a new game from the title menu, with
 * choose(0) or play, and backToTitle returns to the title menu afterwards. The order is fixed: a
 * test may leave play or the pause menu open, but the next test needs state 1 before it can pick
 * its menu entry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Play jobs, each from a new game: the shop, moving, fighting, pickups and traps, pause. */
public class PlayTest
{
  /**
   * The boot and the trip past the logos, the music prompt and the cover happen once; a value a
   * test writes into a static field stays there for later tests unless the game changes it.
   */
  @BeforeClass
  public static void start() throws Exception
  {
    Phone.startAtTitle();
  }

  /**
   * JUnit runs this after a failing test too; it goes through the pause menu's quit entry to state
   * 1, where the next test's choose(0) expects to start.
   */
  @After
  public void backToTitle() throws Exception
  {
    Phone.quitToTitle();
  }

  private static Object hero()
  {
    return Phone.hero();
  }

  /**
   * Returns the game's own array, not a copy, so writes such as those in
   * weaponSlotsCycleSpendAmmunitionAndFallBack change the game directly. Column 0 holds a weapon
   * id (-111 for an empty slot) and column 1 holds its ammunition.
   */
  private static byte[][] slots()
  {
    return (byte[][])Phone.get(Phone.game, "weaponSlots");
  }

  /**
   * The shop cursor wraps over four entries: from 0, two presses of 8 reach 2; three presses of 2
   * go 2, 1, 0, 3; two presses of 8 go 3, 0, 1. The second 5 press finds no money left, and money
   * stays 0.
   */
  @Test
  public void newGameLoadsTheShopBuysAndBriefs() throws Exception
  {
    Phone.choose(0);
    Phone.waitFor("state", 2);
    Phone.waitUntil(() -> Phone.number(Phone.game, "loadStep") >= 50);
    Phone.waitFor("state", 28);
    Phone.press('8');
    Phone.press('8');
    assertEquals(2, Phone.number(Phone.game, "shopCursor"));
    Phone.press('2');
    Phone.press('2');
    Phone.press('2');
    assertEquals(3, Phone.number(Phone.game, "shopCursor"));
    Phone.press('8');
    Phone.press('8');
    assertEquals(1, Phone.number(Phone.game, "shopCursor"));
    Phone.press(Phone.LEFT_SOFT);
    assertEquals(1000, Phone.number(Phone.game, "money"));
    Phone.press('2');
    Phone.press('5');
    assertEquals(0, Phone.number(Phone.game, "money"));
    assertEquals("$0", Phone.get(Phone.game, "moneyText"));
    Phone.press('5');
    assertEquals(0, Phone.number(Phone.game, "money"));
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitFor("state", 22);
    assertEquals(2, slots()[2][0]);
    assertEquals(40, slots()[2][1]);
    assertTrue(new String((char[])Phone.get(Phone.get(Phone.game, "textScroller"), "text")).startsWith("第1关"));
    Phone.press('5');
    Phone.waitFor("state", 3);
  }

  @Test
  public void briefingThatScrollsToItsEndStartsPlayAndTheStageTimer() throws Exception
  {
    Phone.choose(0);
    Phone.waitFor("state", 28);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitFor("state", 22);
    Object text = Phone.get(Phone.game, "textScroller");
    // This puts scrollPos 9 px short of totalHeight + visibleHeight; no key is pressed after it,
    // so the briefing must reach its end and switch to play on its own.
    Phone.set(text, "scrollPos", Phone.number(text, "totalHeight") + Phone.number(text, "visibleHeight") - 9);
    Phone.waitFor("state", 3);
    // The stage timer must have started within the last two seconds, that is, at the switch into
    // play and not at the loading.
    long started = ((Long)Phone.get(Phone.game, "stageStartTime")).longValue();
    assertTrue(System.currentTimeMillis() - started < 2000);
  }

  @Test
  public void heroWalksTurnsJumpsClimbsAndIsStopped() throws Exception
  {
    Phone.play();
    assertEquals(25, Phone.number(hero(), "posX"));
    // From x 25, two seconds of walking right end at 120 against the stack at 128; cameraX 40 is
    // 120 - 80.
    Phone.hold('6', 2000);
    // the stack of blocks at x 128 stops the hero; the camera keeps it 80 px from the left edge
    assertEquals(120, Phone.number(hero(), "posX"));
    assertEquals(40, Phone.number(Phone.game.getClass(), "cameraX"));
    // Beside the stack, 2 climbs it; later, at x 72 with no block, 2 and 8 instead change lanes,
    // from posY 134 to 182 and back.
    Phone.press('2');
    Phone.waitFor("state", 3);
    Phone.hold('6', 800);
    // Action 50 is what Phone.place sets for a standing hero; waiting for it lets the climb or the
    // lane change finish before posX and posY are read.
    Phone.waitUntil(() -> Phone.number(hero(), "action") == 50);
    assertTrue(Phone.number(hero(), "posX") > 144);
    assertEquals(134, Phone.number(hero(), "posY"));

    Phone.press('4');
    assertEquals(1, Phone.number(hero(), "dir"));
    int x = Phone.number(hero(), "posX");
    // The first press of 4 only turns the hero to dir 1; holding the key is what moves it left.
    Phone.holdUntil('4', () -> Phone.number(hero(), "posX") < x);

    // the wall at x 160 in the lower lane stops the hero too
    Phone.place(115, 1);
    Phone.holdUntil('6', () -> Phone.number(hero(), "posX") == 150);
    // A further 300 ms of holding 6 must leave posX at 150, so the wall really blocks the hero
    // rather than only slowing it.
    Phone.hold('6', 300);
    assertEquals(150, Phone.number(hero(), "posX"));

    Phone.place(72, 0);
    Phone.press('8');
    Phone.waitUntil(() -> Phone.number(hero(), "action") == 50);
    assertEquals(1, Phone.number(hero(), "lane"));
    assertEquals(182, Phone.number(hero(), "posY"));
    Phone.press('2');
    Phone.waitUntil(() -> Phone.number(hero(), "action") == 50);
    assertEquals(0, Phone.number(hero(), "lane"));
    assertEquals(134, Phone.number(hero(), "posY"));
  }

  @Test
  public void shotsBreakBlocksWhoseStackSettlesAndDrops() throws Exception
  {
    Phone.play();
    Phone.hold('6', 2000);
    Phone.press('1');
    assertEquals(1, Phone.number(hero(), "weapon"));
    Vector blocks = Phone.list("blockList");
    int count = blocks.size();
    // After the press of 1 the hero uses weapon 1; fire is held until exactly two blocks are gone,
    // and none is left at x 128, so both blocks were in that stack.
    Phone.holdUntil('5', () -> blocks.size() == count - 2);
    for (int i = 0; i < blocks.size(); i++) {
      assertTrue(Phone.number(blocks.elementAt(i), "posX") != 128);
    }
    assertEquals(6, Phone.number(Phone.game, "scoreValue"));
    // the weapon drop of the lower block falls onto the ground and is taken
    Phone.holdUntil('6', () -> Phone.number(Phone.game, "weaponSlot") == 2);
    assertTrue(slots()[2][0] >= 2 && slots()[2][0] <= 4);
  }

  @Test
  public void stackSettlesWhenItsLowerBlockBreaks() throws Exception
  {
    Phone.play();
    Vector blocks = Phone.list("blockList");
    Object cap = blocks.elementAt(0);
    Object lower = blocks.elementAt(1);
    assertEquals(96, Phone.number(cap, "posY"));
    assertFalse((Boolean)Phone.get(cap, "bottom"));
    // With hp 0 the game removes the lower block; the cap then falls 16 px, from 96 to 112, and
    // becomes a bottom block of type 0.
    Phone.set(lower, "hp", 0);
    Phone.waitUntil(() -> !blocks.contains(lower));
    assertEquals(112, Phone.number(cap, "posY"));
    assertTrue((Boolean)Phone.get(cap, "bottom"));
    assertEquals(0, Phone.number(cap, "blockType"));
  }

  @Test
  public void meleeAndBarrelDamageEnemiesThatDieWithScore() throws Exception
  {
    Phone.play();
    Vector enemies = Phone.list("enemyList");
    Object soldier = Phone.enemy(3);
    Object target = soldier;
    Phone.place(300, 0);
    Phone.set(soldier, "posX", 320);
    // The hero at 300 and the soldier 20 px to its right; one press of 5 must bring the soldier's
    // hp to 30.
    Phone.press('5');
    Phone.waitUntil(() -> Phone.number(target, "hp") == 30);

    // the barrel at x 192 hits whoever stands beside it in its lane
    Phone.set(soldier, "posX", 200);
    Object barrel = Phone.list("blockList").elementAt(2);
    assertEquals(10, Phone.number(barrel, "kind"));
    Phone.set(barrel, "hp", 0);
    Phone.waitUntil(() -> !enemies.contains(target));
    assertEquals(0, Phone.number(Phone.game, "enemyCountA"));
    assertEquals(1, ((int[])Phone.get(Phone.game, "stats"))[3]);
    // 8 for the soldier and 10 for a kill with weapon 0
    assertEquals(18, Phone.number(Phone.game, "scoreValue"));
  }

  /**
   * Returns the first block whose posX equals x, or null; both callers pass the x of a crate in
   * the first level.
   */
  private static Object blockAt(int x)
  {
    Vector blocks = Phone.list("blockList");
    for (int i = 0; i < blocks.size(); i++) {
      if (Phone.number(blocks.elementAt(i), "posX") == x) {
        return blocks.elementAt(i);
      }
    }
    return null;
  }

  @Test
  public void pickupsHealArmAndRaiseFlagsAndSpikesHurt() throws Exception
  {
    Phone.play();
    Vector pickups = Phone.list("fxList");
    // the crate at x 224 drops flag pickup A; its flag post stands at x 256
    Phone.set(blockAt(224), "hp", 0);
    // Waits for the single pickup to reach state 50 before the hero steps onto it, so that taking
    // it is tested rather than its fall.
    Phone.waitUntil(() -> pickups.size() == 1 && Phone.number(pickups.elementAt(0), "state") == 50);
    assertEquals(2, Phone.number(pickups.elementAt(0), "kind"));
    Phone.place(230, 0);
    Phone.waitUntil(() -> pickups.isEmpty());
    assertEquals(2, slots()[3][0]);
    assertEquals(2, Phone.number(Phone.game, "coinCount"));
    Phone.place(264, 0);
    // Holding 8 at the post at x 264 spends the flag: coinCount drops from 2 to 1, slot 3 empties
    // to -111, and the tile map no longer reports that flag.
    Phone.holdUntil('8', () -> Phone.number(Phone.game, "coinCount") == 1);
    assertEquals(-111, slots()[3][0]);
    assertFalse((Boolean)Phone.call(Phone.get(Phone.game, "tileMap"), "testFlag", 8, 16, 11));

    // a heal drop restores health, a weapon drop fills slot 2 and arms it
    Phone.set(hero(), "hp", 50);
    // The last argument picks the drop: 0 heals, here from hp 50 up to 127, and 1 gives a weapon
    // that fills slot 2.
    Phone.call(Phone.game, "spawnEffect", 260, 100, (byte)0, (byte)0);
    Phone.waitUntil(() -> Phone.number(hero(), "hp") == 127);
    Phone.call(Phone.game, "spawnEffect", 260, 100, (byte)0, (byte)1);
    Phone.waitUntil(() -> Phone.number(Phone.game, "weaponSlot") == 2);
    assertEquals(slots()[2][0], Phone.number(hero(), "weapon"));

    // the spikes in the lower lane at x 96 cost health and slow the hero until it leaves them
    Phone.place(100, 1);
    Phone.waitUntil(() -> Phone.number(hero(), "hp") < 127);
    assertEquals(2, Phone.number(hero(), "speed"));
    Phone.place(130, 1);
    Phone.waitUntil(() -> Phone.number(hero(), "speed") == 5);
  }

  @Test
  public void weaponSlotsCycleSpendAmmunitionAndFallBack() throws Exception
  {
    Phone.play();
    slots()[2][0] = 3;
    slots()[2][1] = 2;
    // Slot 2 now holds weapon 3 with 2 shots. Each press of 1 moves to the next slot, wrapping
    // from 2 back to 0; slot 0's weapon gives speed 7 and the others speed 5.
    int[] cycle = { 1, 2, 0, 1 };
    int[] speed = { 5, 5, 7, 5 };
    for (int i = 0; i < cycle.length; i++) {
      Phone.press('1');
      assertEquals(cycle[i], Phone.number(Phone.game, "weaponSlot"));
      assertEquals(slots()[cycle[i]][0], Phone.number(hero(), "weapon"));
      assertEquals(speed[i], Phone.number(hero(), "speed"));
    }
    Phone.press('1');
    // two rockets empty slot 2; the hero falls back to the pistol and the cycle skips the slot
    Phone.holdUntil('5', () -> slots()[2][0] == -111);
    assertEquals(1, Phone.number(Phone.game, "weaponSlot"));
    assertEquals(1, Phone.number(hero(), "weapon"));
    // With slot 2 empty, two presses go 1, 0, 1 instead of 1, 2, 0, so the empty slot is skipped.
    Phone.press('1');
    Phone.press('1');
    assertEquals(1, Phone.number(Phone.game, "weaponSlot"));

    // the timer weapon only while its charge lasts
    Phone.press(Phone.STAR);
    assertEquals(1, Phone.number(hero(), "weapon"));
    // The first star press leaves weapon 1; after timerValue is set to 1 the star gives weapon 5,
    // and firing spends that charge back to 0, which returns the hero to weapon 1.
    Phone.set(Phone.game, "timerValue", 1);
    Phone.press(Phone.STAR);
    assertEquals(5, Phone.number(hero(), "weapon"));
    Phone.holdUntil('5', () -> Phone.number(Phone.game, "timerValue") == 0);
    assertEquals(1, Phone.number(hero(), "weapon"));
  }

  @Test
  public void pauseMenuResumesSwitchesMusicAndOpensWhenHidden() throws Exception
  {
    Phone.play();
    Phone.press(Phone.POUND);
    Phone.waitFor("state", 5);
    boolean music = (Boolean)Phone.get(Phone.game, "musicOn");
    Phone.press('8');
    Phone.press('5');
    assertEquals(!music, Phone.get(Phone.game, "musicOn"));
    Phone.press('2');
    Phone.press('5');
    Phone.waitFor("state", 3);
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitFor("state", 5);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitFor("state", 3);

    Display display = Display.getDisplay(Phone.midlet);
    // Showing another screen hides the canvas; the static paused flag turns on and the pause menu
    // opens. After the 5 press, paused is off again but the state is still 5, which leaves the
    // menu open for backToTitle.
    display.setCurrent(new Form("call"));
    Phone.waitUntil(() -> (Boolean)Phone.get(Phone.game.getClass(), "paused"));
    Phone.waitFor("state", 5);
    display.setCurrent((Displayable)Phone.game);
    Phone.waitUntil(() -> Phone.current() == Phone.game);
    Phone.press('5');
    assertFalse((Boolean)Phone.get(Phone.game.getClass(), "paused"));
    assertEquals(5, Phone.number(Phone.game, "state"));
  }

  /**
   * A shot counts as the enemy's when its owner is 1.
   */
  private static boolean shotByEnemy()
  {
    Vector shots = Phone.list("projectileList");
    for (int i = 0; i < shots.size(); i++) {
      if (Phone.number(shots.elementAt(i), "owner") == 1) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void enemiesPatrolSpotTheHeroFireAndSummon() throws Exception
  {
    Phone.play();
    Object soldier = Phone.enemy(3);
    Object target = soldier;
    // enemies act only near the camera
    Phone.set(Phone.game.getClass(), "cameraX", 200);
    int x = Phone.number(soldier, "posX");
    Phone.waitUntil(() -> Phone.number(target, "posX") != x);

    // the hero stands still to its left, kept alive while the soldier fights
    Phone.place(Phone.number(soldier, "posX") - 60, 0);
    Phone.waitUntil(() -> Phone.number(target, "action") == 52);
    // The hero's hp is reset to 127 on each poll, so it stays alive while the soldier shoots and
    // then summons.
    Phone.waitUntil(() -> { Phone.set(hero(), "hp", 127); return shotByEnemy(); });
    Phone.waitUntil(() -> { Phone.set(hero(), "hp", 127); return Phone.number(Phone.game, "summonCount") > 0; });
    assertTrue(Phone.enemy(-1) != null);

    // a summoner 9 px from the hero, facing either way, rolls a summon between the two
    Phone.set(hero(), "hp", 127);
    // Pausing stops the game loop, so the direct calls below do not compete with it for the random
    // generator or the enemy list.
    Phone.press(Phone.POUND);
    Phone.waitFor("state", 5);
    int heroX = Phone.number(hero(), "posX");
    Random random = (Random)Phone.get(Phone.game.getClass(), "random");
    // Resetting the seed to 1 before each call gives both calls the same rolls; what differs is
    // only the side and direction, and the new enemies must appear at heroX + 9 and heroX - 9.
    random.setSeed(1);
    Phone.call(Phone.game, "spawnEnemyShot", heroX + 9, (byte)1, (byte)0);
    random.setSeed(1);
    Phone.call(Phone.game, "spawnEnemyShot", heroX - 9, (byte)2, (byte)0);
    Vector enemies = Phone.list("enemyList");
    assertEquals(heroX + 9, Phone.number(enemies.elementAt(enemies.size() - 2), "posX"));
    assertEquals(heroX - 9, Phone.number(enemies.lastElement(), "posX"));
  }
}
