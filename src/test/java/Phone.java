import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MainMidlet in MicroEmulator in-process, headless, with its record stores in memory, and
 * plays it by keys. The MIDlet's classes come from MicroEmulator's class loader, so their fields
 * are read by reflection.
 */
public final class Phone
{
  public static final int LEFT_SOFT = -6;
  public static final int RIGHT_SOFT = -7;
  public static final int STAR = '*';
  public static final int POUND = '#';

  public static MIDlet midlet;
  public static Object game;

  /** Boots the phone and waits for MainMidlet's GameCanvas to show; resources written to target/test-classes are found too. */
  public static void start() throws Exception
  {
    // Record stores live in memory, so a save persists only within this JVM. The screen is 240 x
    // 320.
    Headless.main(new String[] { "--rms", "memory", "--resizableDevice", "240", "320", "--appclasspath", "target/classes" + java.io.File.pathSeparator + "target/test-classes", "MainMidlet" });
    midlet = MIDletBridge.getCurrentMIDlet();
    waitUntil(() -> current() != null);
    // The first displayable shown is MainMidlet's GameCanvas.
    game = current();
  }

  /** Boots the phone and plays through the logos, the music prompt (off) and the cover. */
  public static void startAtTitle() throws Exception
  {
    start();
    toTitle();
  }

  /** From the logos of a new GameCanvas to its title menu: music off, then past the cover. */
  public static void toTitle() throws Exception
  {
    set(game, "introTicks", 74);
    // introTicks 74 cuts the logos short. State 6 is the music prompt, and the right soft key
    // turns music off.
    waitFor("state", 6);
    press(RIGHT_SOFT);
    waitFor("state", 7);
    // Before animFrame passes 35, the cover ignores 5.
    waitUntil(() -> ((Integer)get(game, "animFrame")) > 35);
    press('5');
    waitFor("state", 1);
  }

  public static Displayable current()
  {
    return display().getCurrent();
  }

  public static DisplayAccess display()
  {
    return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
  }

  /** A key held for three frames of the game's 80 ms loop, then released. */
  public static void press(int key) throws Exception
  {
    // 240 ms is three frames of 80 ms.
    hold(key, 240);
  }

  /** A key held until the condition holds, then released. */
  public static void holdUntil(int key, Callable<Boolean> condition) throws Exception
  {
    display().keyPressed(key);
    try {
      waitUntil(condition);
    }
    finally {
      display().keyReleased(key);
    }
    // The 100 ms pause after release makes the next press arrive as a new key.
    Thread.sleep(100);
  }

  public static void hold(int key, int millis) throws Exception
  {
    display().keyPressed(key);
    Thread.sleep(millis);
    display().keyReleased(key);
    // The 100 ms pause after release makes the next press arrive as a new key.
    Thread.sleep(100);
  }

  /** Title menu: moves the pointer to the entry with this id and opens it. */
  public static void choose(int item) throws Exception
  {
    byte[] items = (byte[])get(game, "mainMenuItems");
    // After items.length presses without reaching the id, the pointer is taken as stuck.
    for (int i = 0; items[number(game, "mainMenuIndex")] != item; i++) {
      if (i == items.length) {
        throw new AssertionError("the pointer does not move");
      }
      press('8');
    }
    press('5');
  }

  /** New game from the title menu, through the loading, the shop and the briefing, into play. */
  public static void play() throws Exception
  {
    choose(0);
    intoPlay();
  }

  /** From the loading of a level through the shop and the briefing into play. */
  public static void intoPlay() throws Exception
  {
    waitFor("state", 28);
    press(RIGHT_SOFT);
    waitFor("state", 22);
    press('5');
    waitFor("state", 3);
    // Action 50 is standing, as place sets it.
    waitUntil(() -> ((Number)get(get(game, "hero"), "action")).intValue() == 50);
  }

  /** From play or the pause menu back to the title menu by the pause menu's quit entry. */
  public static void quitToTitle() throws Exception
  {
    if (number(game, "state") == 3) {
      press(POUND);
      waitFor("state", 5);
    }
    // Pause menu entry 2 quits.
    while (number(game, "cursorIndex") != 2) {
      press('8');
    }
    press('5');
    waitFor("state", 1);
  }

  /** Puts the hero, standing, at x on the ground of a lane (0 upper, 1 lower). */
  public static void place(int x, int lane) throws Exception
  {
    set(hero(), "lane", lane);
    set(hero(), "posY", lane == 0 ? 134 : 182);
    set(hero(), "posX", x);
    set(hero(), "action", 50);
  }

  /** The first enemy of this type (3, 4, 5, or -1 for a summoned one). */
  public static Object enemy(int type)
  {
    java.util.Vector enemies = list("enemyList");
    for (int i = 0; i < enemies.size(); i++) {
      if (number(enemies.elementAt(i), "type") == type) {
        return enemies.elementAt(i);
      }
    }
    return null;
  }

  public static java.util.Vector list(String name)
  {
    return (java.util.Vector)get(game, name);
  }

  public static Object hero()
  {
    return get(game, "hero");
  }

  public static int number(Object target, String name)
  {
    return ((Number)get(target, name)).intValue();
  }

  public static void waitFor(String field, int value) throws Exception
  {
    waitUntil(() -> number(game, field) == value);
  }

  public static void waitUntil(Callable<Boolean> condition) throws Exception
  {
    // Every wait fails after 20 s. The condition is polled every 20 ms.
    long end = System.currentTimeMillis() + 20000;
    while (!condition.call()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      Thread.sleep(20);
    }
  }

  /** A new instance of one of the MIDlet's classes, made through MicroEmulator's class loader. */
  public static Object create(String className, Class[] types, Object[] args) throws Exception
  {
    // The class must come from MicroEmulator's loader. The same name loaded here would be a
    // different class that the game's fields cannot take.
    Constructor constructor = midlet.getClass().getClassLoader().loadClass(className).getConstructor(types);
    return constructor.newInstance(args);
  }

  /** Calls one of the game's own methods, found by its name. */
  public static Object call(Object target, String name, Object... args) throws Exception
  {
    // Only this class's own methods are searched, and the first one with the name is taken
    // whatever its parameters. Arguments must match it after unboxing.
    for (java.lang.reflect.Method method : target.getClass().getDeclaredMethods()) {
      if (method.getName().equals(name)) {
        method.setAccessible(true);
        return method.invoke(target, args);
      }
    }
    throw new IllegalArgumentException(name);
  }

  public static Object get(Object target, String name)
  {
    try {
      // A Class target means a static field, read with a null receiver.
      return field(target, name).get(target instanceof Class ? null : target);
    }
    catch (IllegalAccessException ex) {
      throw new RuntimeException(ex);
    }
  }

  public static void set(Object target, String name, Object value)
  {
    try {
      Field field = field(target, name);
      // Field.set only widens, so an Integer given for a byte or short field is narrowed first.
      // For example, 127 becomes (byte) 127.
      if (field.getType() == byte.class) {
        value = Byte.valueOf(((Number)value).byteValue());
      }
      else if (field.getType() == short.class) {
        value = Short.valueOf(((Number)value).shortValue());
      }
      field.set(target instanceof Class ? null : target, value);
    }
    catch (IllegalAccessException ex) {
      throw new RuntimeException(ex);
    }
  }

  private static Field field(Object target, String name)
  {
    Class type = target instanceof Class ? (Class)target : target.getClass();
    // The search walks up the superclasses and stops at the first declaration it finds.
    for (; type != null; type = type.getSuperclass()) {
      try {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
      }
      catch (NoSuchFieldException ex) {}
    }
    throw new IllegalArgumentException(name);
  }
}
