/*
 * Runs a side-scrolling two-lane shooter on a full-screen MIDP canvas, taking the player from
 * logos and menus through shop, briefing, play, results and ending. A single thread in run ticks
 * every 80 ms. Each tick, updateState acts on the latest key code in pendingKey for the current
 * screen, updateGameState advances the simulation or the timed screens, and repaintCanvas paints
 * the screen chosen by the byte state. Stage data loads one step per frame through loadStage(3)
 * and loadStep. Per-stage content lives in shared Vectors of enemies, projectiles, blocks, pickups
 * and effects, which resetGame empties. Level, score and money are kept in record 1 of the "Save"
 * record store; the constructor reads them and saveProgress writes them.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends FullCanvas
  implements Runnable
{
  /**
   * Per-frame (dx, dy) moves for projectile 6, the arcing shot of weapon 5. Its step field starts
   * at -1 and goes up by one each frame before it is used, so the shot moves by rows 0, 1, 2 and 3
   * and then repeats the last row. It rises 30, 10, 8 and 5 px while moving 8, 8, 5 and 7 px
   * forward, then drops 15 px per frame until its y passes 320 and it is removed.
   */
  public static final byte[][] jumpOffsets = { { 8, -30 }, { 8, -10 }, { 5, -8 }, { 7, -5 }, { 7, 15 } };
  /**
   * Size of the text area, used to lay out and place paged text; the static block sets it.
   */
  public static int screenWidth;
  public static int screenHeight;
  public static int textOffsetX;
  public static int textOffsetY;
  public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  /**
   * Holds the paged text for the help, list-entry and briefing screens. scrollLine is the 1-based
   * page on show and scrollMax the last page; the paging handlers keep scrollLine between them.
   */
  public PagedText textScroller = new PagedText(font.getHeight(), 0);
  public int scrollLine;
  public int scrollMax;
  /**
   * Chooses the heading frame that drawTextScreen draws: 1 is set on entering the list screen
   * (state 4), 2 on entering help (state 20).
   */
  public int subState;
  /**
   * Level given to the player's VolumeControl when the music is loaded.
   */
  public int volume = 70;
  private Player player;
  public MainMidlet midlet;
  /**
   * False until the constructor has loaded the logos and set state 0; paint draws nothing before
   * that.
   */
  public boolean ready = false;
  /**
   * Keeps the run loop going. The title menu's exit item clears it, after which run destroys the
   * midlet.
   */
  public boolean running;
  /**
   * Screen code: 0 logos, 1 title menu, 2 stage loading, 3 play, 4 list of text entries, 5 pause
   * menu, 6 music prompt, 7 cover, 20 help text, 21 list entry text, 22 briefing, 23 stage clear,
   * 24 ending, 25 death fade, 27 stage result, 28 shop. updateState, updateGameState and paint
   * each switch on it.
   */
  public byte state;
  /**
   * Action code of the last key press from keyCodeToAction, or -1 for none. Menu handlers set it
   * back to -1 after acting, so a press counts once; keyReleased also clears it.
   */
  public short pendingKey;
  /**
   * Wall-clock start and length of the current tick; run uses them to sleep out the rest of the 80
   * ms frame.
   */
  public long frameStart;
  public long frameTime;
  /**
   * Stage map. Its flag tests decide ground, walls, spawn points, pickup cells and the cells the
   * hero travels along vertically, and its active layer's size bounds the camera and the hero.
   */
  public TileMap tileMap;
  /**
   * Created once from its sprite file in load step 40 and reused for every later stage;
   * initHeroState resets its fields per stage.
   */
  public Actor hero;
  /**
   * Templates copied for each spawned enemy: enemyA for type 3, enemyB for type 4, enemyC for
   * summoned type -1 and enemyD for type 5. The result screen also draws them directly.
   */
  public Actor enemyA;
  public Actor enemyB;
  public Actor enemyC;
  public Actor enemyD;
  /**
   * Template that spawnActorEffect copies for hit, explosion and muzzle animations.
   */
  public Actor effectActor;
  /**
   * World-to-screen offset of the play area. updateCamera keeps cameraX between 0 and the active
   * layer's width minus viewportWidth.
   */
  public static int cameraX;
  public static int cameraY;
  /**
   * Size of the play view in pixels: the clip for the tile map and the range used to skip drawing
   * off-screen blocks and enemies.
   */
  public int viewportWidth = 240;
  public int viewportHeight = 320;
  /**
   * Pixels still to travel in the vertical move of action 0: positive is upward, negative
   * downward, always built in steps of 16.
   */
  public int slideDistance;
  /**
   * Camera pan still pending after the hero turns round. updateCamera drains it 8 px per frame,
   * and while it is nonzero the left and right keys only turn the hero.
   */
  public int scrollDelta;
  /**
   * Pixels climbed in the current jump rise; the rise ends once this reaches 35.
   */
  public byte moveTimer;
  /**
   * Frame tables from loadSheet, one row per frame as {x, y, width, height} within an image.
   * drawSprite and the Sprite constructors read the columns in that order.
   */
  public short[][] shotFrames;
  public short[][] shotAltFrames;
  public short[][] hudFrames;
  public short[][] itemFrames;
  public short[][] digitFrames;
  public short[][] blockFrames;
  public short[][] scoreFrames;
  public short[][] menuFrames;
  public short[][] endFrames;
  /**
   * Images drawn through the frame tables. spriteImage, paotaImage and heroHitImage come from
   * ResourceManager in load step 50; the others are loaded from resource files.
   */
  public Image spriteImage;
  public Image itemImage;
  public Image ziImage;
  public Image paotaImage;
  public Image gearImage;
  /**
   * Four logo pictures: 0 to 2 are shown in turn in state 0, and 3 is drawn over picture 1.
   */
  public Image[] logoImages = new Image[4];
  public Image menuImage;
  public Image endImage;
  public Image endWordsImage;
  public Image serverMenuImage;
  public Image heroHitImage;
  /**
   * Per-stage content, emptied by resetGame: enemyList holds Actors, projectileList and blockList
   * hold Sprites, effectList holds one-shot Actor animations, and fxList holds falling pickups as
   * Sprites.
   */
  public Vector enemyList;
  public Vector projectileList;
  public Vector effectList;
  public Vector blockList;
  public Vector fxList;
  /**
   * Weapon rows of {weapon id, ammo}. Rows 0 and 1 always hold weapons 0 and 1 with ammo -100,
   * which is never counted down or drawn. Row 2 holds a shop or pickup weapon whose ammo
   * updateHeroAction counts down; -111 in column 0 marks it empty. Rows 3 and 4 only flag the two
   * key items: 2 and 3 when held, -111 when not.
   */
  public byte[][] weaponSlots = new byte[5][2];
  /**
   * Row of weaponSlots in use. Key 1 cycles it over rows 0 and 1, or over 0 to 2 while row 2 holds
   * a weapon.
   */
  public byte weaponSlot;
  /**
   * Live type 3 enemies; mode-2 objectives are met when this is zero.
   */
  public byte enemyCountA;
  /**
   * Pickup flags (11 and 12) still unused in the stage; mode-4 objectives are met when this is
   * zero.
   */
  public byte coinCount;
  /**
   * Pickup action state: [0] progress from 0 to 100 in steps of 5, [1] and [2] the hero position
   * where it began, [3] the key item, 2 or 3.
   */
  public int[] specialState = new int[4];
  /**
   * Positions in mainMenuItems and levelMenuItems; both wrap at each end.
   */
  public byte mainMenuIndex;
  public byte levelMenuIndex;
  /**
   * Pause menu row, 0 to 2, wrapping.
   */
  public int cursorIndex;
  /**
   * Stage number 0 to 9. saveProgress raises it to 10 after the last stage, and handleEndDelay
   * reads that value to show the ending.
   */
  public static byte levelIndex;
  /**
   * Logo picture on show in state 0: 0 first, then 1 and 2.
   */
  public byte introFrame;
  /**
   * Caption row of the ending: 0 after the last stage, 1 after death.
   */
  public byte endingIndex;
  /**
   * 0 while the +2 speed of slot 0 is applied, -1 otherwise. It is checked so the bonus is added
   * or removed only once per switch.
   */
  public byte speedBoostFlag = -1;
  /**
   * Summoned enemies still alive; a new summon needs fewer than 3.
   */
  public byte summonCount = 0;
  /**
   * Current stage-loading step, 0 to 90 in tens.
   */
  public byte loadStep;
  public RecordStore saveStore;
  /**
   * Level to continue from. -1 means no save, which makes continue do nothing and changes its menu
   * frame.
   */
  public byte savedLevel = -1;
  /**
   * Frames since start; blink timing takes it modulo 3 or 5.
   */
  public long frameCounter;
  /**
   * Shared blink phase, toggled by the HUD, the title menu and the result screen.
   */
  public boolean blinkOn;
  /**
   * Frames spent in state 25 before the ending.
   */
  public byte fadeTimer;
  /**
   * Set once the level objective is met; the HUD blinks its marker while it is set.
   */
  public boolean alertShown;
  public Image scoreMenuImage;
  public Image watchImage;
  public ScoreCanvas scoreCanvas;
  /**
   * Id passed to the score screen for viewing and submitting.
   */
  public int gameId = 104;
  public int savedScore;
  public int scoreValue;
  /**
   * Clock time when play started; updateTimeBonus turns the difference into seconds.
   */
  public long stageStartTime;
  /**
   * Stage statistics: [0] seconds taken, [1] type 0/1 blocks broken, [2] type -1 and type 4 kills,
   * [3] type 3 kills, [4] type 5 kills, [5] kills made with weapon 0.
   */
  public int[] stats = new int[6];
  /**
   * Frames before the result screen accepts a key; 30 frames is 2.4 s at 80 ms a frame.
   */
  public int pauseFrames;
  /**
   * Music choice. Menus toggle it and setMusicPlaying applies it.
   */
  private boolean musicOn = false;
  /**
   * Shop choice kept for initWeaponSlots: purchaseMade says an item 0 to 2 was bought, and
   * purchaseIndex says which.
   */
  private boolean purchaseMade = false;
  /**
   * Weapon 5 charges: each shop item 3 bought adds two, and each weapon 5 shot spends one.
   */
  private int timerValue = 0;
  /**
   * Frames spent in state 0; it drives the logo sequence.
   */
  private int introTicks = 0;
  /**
   * Shop row, 0 to 3, wrapping.
   */
  private int shopCursor = 0;
  private int purchaseIndex = 0;
  /**
   * Eight cover pictures for drawCover. They are loaded on demand and released when a new game
   * starts.
   */
  private Image[] menuImages;
  /**
   * Money for the shop. Stage clears add 1000, and it is saved with progress.
   */
  private int money = 1000;
  /**
   * Prices of the four shop rows, by shopCursor.
   */
  private int[] itemPrices = { 1000, 1200, 1000, 1000 };
  private String moneyText = "$:1000";
  /**
   * Cover animation frame; drawCover counts it up on each paint.
   */
  private int animFrame = 0;
  /**
   * Slide offset of the cover's second picture, 0 to 240.
   */
  private int slideX = 0;
  /**
   * Set when the canvas is hidden; only key code 32 clears it.
   */
  public static boolean paused;
  public static final Random random;
  /**
   * Title menu item ids in display order. handleTitleMenu and drawTitleMenu switch on the ids, not
   * the positions, so the items can be reordered here.
   */
  public byte[] mainMenuItems;
  /**
   * List screen item ids; each one opens a text section in handleCreditsScreen.
   */
  public byte[] levelMenuItems;

  // Integrity values compared against Guard.keys; on a mismatch each method does nothing.
  public static int guard0 = 18711;
  public static int guard1 = 29726;
  public static int guard2 = 51941;
  public static int guard3 = 61485;
  public static int guard4 = 16429;
  public static int guard5 = 26184;
  public static int guard6 = 59980;
  public static int guard7 = 38417;

  static {
    screenWidth = 240;
    screenHeight = 277;
    // Centres the text area horizontally, which gives 0 here because both widths are 240.
    // textOffsetY is (307 - 277) / 2 + 9 = 24.
    textOffsetX = (240 - screenWidth) / 2;
    textOffsetY = (307 - screenHeight) / 2 + 9;
    paused = false;
    // Seeded from the clock, so enemy behaviour and drops differ between runs.
    random = new Random(System.currentTimeMillis());
  }

  /**
   * Builds a MIDI player from /music.mid; setLoopCount(-1) repeats it until stopped. I/O and media
   * failures are swallowed. If creation failed, player stays null and setMusicPlaying tries the
   * load again later.
   */
  private void loadMusic() {
    if (guard7 != Guard.keys[7]) {
      return;
    }
    try {
      player = Manager.createPlayer(getClass().getResourceAsStream("/music.mid"), "audio/midi");
      player.realize();
      player.prefetch();
      ((VolumeControl)player.getControl("VolumeControl")).setLevel(volume);
      player.setLoopCount(-1);
    }
    catch (IOException ex) {}
    catch (MediaException ex)
    {
    }
  }

  /**
   * Starts or stops the music. With no player yet it tries to load one and, only if that produced
   * a player, calls itself once more, so the recursion is at most one level deep.
   */
  private void setMusicPlaying(boolean on) {
    if (guard2 != Guard.keys[2]) {
      return;
    }
    if (player != null) {
      try {
        if (on) {
          player.getState();
          player.start();
        }
        else {
          stopMusic();
        }
      } catch (MediaException ex) {
      }
    }
    else {
      loadMusic();
      if (player != null) {
        setMusicPlaying(on);
      }
    }
  }

  /**
   * Stops playback only when the player is in the STARTED state, so calling it while stopped or
   * before loading does nothing.
   */
  private void stopMusic() {
    if (guard7 != Guard.keys[7]) {
      return;
    }
    if (player != null)
      if (player.getState() == Player.STARTED)
        try {
          player.stop();
        } catch (MediaException ex) {
          ex.printStackTrace();
        }
  }

  /**
   * Sets up audio, the content lists and the saved game, then starts the frame thread. ready is
   * set before the thread starts, so the first paint can already draw the logo.
   */
  public GameCanvas(MainMidlet midlet)
  {
    mainMenuItems = new byte[] { 0, 1, 2, 101, 3, 4, 5 };
    levelMenuItems = new byte[] { 5, 6, 7, 8, 102 };
    loadMusic();
    this.midlet = midlet;
    tileMap = new TileMap();
    enemyList = new Vector(); projectileList = new Vector();
    effectList = new Vector(); blockList = new Vector();
    fxList = new Vector();

    try {
      saveStore = RecordStore.openRecordStore("Save", true);
      // Record 1 holds a level byte, a score int and a money int, in the order saveProgress writes
      // them. With an empty store the defaults stay (no save, 1000 money), and read errors are
      // ignored.
      if (saveStore.getNumRecords() != 0)
      {
        byte[] data = saveStore.getRecord(1);
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        savedLevel = dis.readByte();
        savedScore = dis.readInt();

        money = dis.readInt();
        moneyText = "$" + money;
      }
    } catch (RecordStoreException ex) {
    }
    catch (IOException ex) {
    }
    System.gc();

    // Stage 0 only loads the logo images; state 0 then shows them while updateGameState counts
    // introTicks.
    loadStage(0);
    state = 0;

    ready = true;

    running = true;
    // The game thread runs run() until running is cleared.
    new Thread(this).start();
  }

  /**
   * Empties all per-stage lists and counters between stages and screens, but keeps loaded images,
   * frame tables and the actor templates. ResourceManager.sprites is cleared too, which is why
   * load step 40 registers the templates again on later stages.
   */
  private void resetGame()
  {
    if (guard1 != Guard.keys[1]) {
      return;
    }
    endWordsImage = null;
    endImage = null;

    ResourceManager.sprites.removeAllElements();
    enemyList.removeAllElements();
    projectileList.removeAllElements();
    effectList.removeAllElements();
    blockList.removeAllElements();
    fxList.removeAllElements();
    // Frees the map data; load step 20 loads the next map.
    tileMap.release();

    summonCount = 0;
    coinCount = 0;
    enemyCountA = 0;
    weaponSlot = 0;

    moveTimer = 0;
    scrollDelta = 0;
    slideDistance = 0;
    cameraY = 0;
    cameraX = 0;

    alertShown = false;

    speedBoostFlag = -1;

    for (int i = 0; i < weaponSlots.length; ++i) {
      for (int j = 0; j < weaponSlots[i].length; ++j) {
        weaponSlots[i][j] = 0;
      }
    }

    for (int i = 0; i < specialState.length; ++i) {
      specialState[i] = 0;
    }

    // Dropping scoreCanvas means loadStage(26) builds a new one each time it is needed.
    scoreCanvas = null;

    for (int i = 0; i < stats.length; ++i) {
      stats[i] = 0;
    }

    // Discards any key pressed before the reset.
    pendingKey = -1;

    System.gc();
  }

  /**
   * Loads resources for a screen, keyed by code: 0 logos, 1 title menu, 2 images for the loading
   * screen, 3 one stage-loading step, 24 ending, 26 score screen. Codes 1, 24 and 26, and step 0
   * of code 3, call resetGame first. Other codes do nothing.
   */
  private void loadStage(int stage)
  {
    if (guard0 != Guard.keys[0]) {
      return;
    }
    switch (stage)
    {
    case 0:
      try
      {
        for (int i = 0; i < logoImages.length; ++i)
          logoImages[i] = Image.createImage("/logo_" + (i + 1) + ".png");
      }
      catch (IOException ex)
      {
      }
      break;
    case 1:
      // The logo pictures are not needed after the intro, so they are released before the menu
      // images load.
      if (logoImages != null)
      {
        logoImages = null;
        System.gc();
      }

      resetGame();
      try
      {
        // Menu images are loaded only once and kept for later returns to the title.
        if (menuImage == null)
        {
          menuImage = Image.createImage("/menu.png");
          scoreMenuImage = Image.createImage("/scoreMenu.png");
          serverMenuImage = Image.createImage("/serverMenu.png");
        }
      }
      catch (IOException ex)
      {
      }

      menuFrames = loadSheet("/7.sid");

      mainMenuIndex = 0;

      break;
    // Loads the gear image that drawLoading draws and the item image, unless they are already
    // present.
    case 2:
      try
      {
        if (gearImage == null)
          gearImage = Image.createImage("/jiguan.png");

        if (itemImage == null)
          itemImage = Image.createImage("/daoju.png");
      }
      catch (IOException ex)
      {
      }
      break;
    // Called once per frame while state is 2. Each call runs the step named by loadStep and then
    // adds 10, so a stage takes ten frames (steps 0 to 90, with 80 only advancing). The order
    // matters: the frame tables (10) and the map (20) must exist before blocks and enemies are
    // built from the map (60), the hero (40) before initHeroState (70), and gearImage is set at 50
    // before buildBlocks uses it.
    case 3:
      if (menuImage != null)
      {
        menuImages = null;
        System.gc();
      }

      switch (loadStep)
      {
      case 0:
        resetGame();

        break;
      case 10:
        // Frame tables survive resetGame, so they are read only for the first stage.
        if (shotFrames == null)
        {
          shotFrames = loadSheet("/3.sid");
          shotAltFrames = loadSheet("/4.sid");

          hudFrames = loadSheet("/0.sid");
          itemFrames = loadSheet("/1.sid");
          digitFrames = loadSheet("/2.sid");
          blockFrames = loadSheet("/5.sid");

          scoreFrames = loadSheet("/6.sid");
        }

        break;
      case 20:
        // levelIndex 0 to 9 picks map file /1.m10 to /10.m10; any other value leaves the map
        // unloaded.
        switch (levelIndex)
        {
        case 0:
          tileMap.load("/1.m10", 17, 3, 1);
          break;
        case 1:
          tileMap.load("/2.m10", 17, 3, 1);
          break;
        case 2:
          tileMap.load("/3.m10", 17, 3, 1);
          break;
        case 3:
          tileMap.load("/4.m10", 17, 3, 1);
          break;
        case 4:
          tileMap.load("/5.m10", 17, 3, 1);
          break;
        case 5:
          tileMap.load("/6.m10", 17, 3, 1);
          break;
        case 6:
          tileMap.load("/7.m10", 17, 3, 1);
          break;
        case 7:
          tileMap.load("/8.m10", 17, 3, 1);
          break;
        case 8:
          tileMap.load("/9.m10", 17, 3, 1);
          break;
        case 9:
          tileMap.load("/10.m10", 17, 3, 1);
          break;
        default:
          break;
        }
        break;
      case 30:
        // Lays out the briefing for the coming stage: the /word.txt section keyed by the 1-based
        // level number as a string, 20 px narrower than the text area, shown from page 1 in state
        // 22.
        textScroller.release();

        textScroller.loadSection("/word.txt", 5, Integer.toString(levelIndex + 1));

        textScroller.layout(font, 4, screenWidth - 20, screenHeight);

        scrollLine = 1;

        break;
      case 40:
        // The first stage registers five image paths and loads the hero, the enemy templates and
        // the effect actor from their sprite files. Later stages add the same objects back,
        // because resetGame emptied ResourceManager.sprites.
        if (hero == null)
        {
          ResourceManager.addImagePath("/zhujiao_jl.png");
          ResourceManager.addImagePath("/zhujiao_jl1.png");
          ResourceManager.addImagePath("/zhujiao_jl_1.png");
          ResourceManager.addImagePath("/zhujiao_jl1_1.png");

          ResourceManager.addImagePath("/paota.png");

          hero = ResourceManager.loadSprite("/zhujiao.sfb");
          enemyA = ResourceManager.loadSprite("/di_1.sfb");
          enemyB = ResourceManager.loadSprite("/di_2.sfb");
          enemyC = ResourceManager.loadSprite("/di_3.sfb");
          enemyD = ResourceManager.loadSprite("/paota_fix.sfb");
          effectActor = ResourceManager.loadSprite("/effect.sfb");

          ResourceManager.loadImages();
        } else {
          ResourceManager.sprites.addElement(hero);
          ResourceManager.sprites.addElement(enemyA);
          ResourceManager.sprites.addElement(enemyB);
          ResourceManager.sprites.addElement(enemyC);
          ResourceManager.sprites.addElement(enemyD);
          ResourceManager.sprites.addElement(effectActor);
        }

        System.gc();

        break;
      case 50:
        // Fetches the ResourceManager images and the small images once. gearImage is replaced here
        // by tile map image 2, and blocks are drawn from that.
        if (spriteImage == null)
        {
          gearImage = tileMap.getImage(2);
          spriteImage = ResourceManager.getImage("/zhujiao_jl.png");

          paotaImage = ResourceManager.getImage("/paota.png");
          heroHitImage = ResourceManager.getImage("/zhujiao_jl_1.png");
          try
          {
            itemImage = Image.createImage("/daoju.png");
            ziImage = Image.createImage("/zi.png");
            watchImage = Image.createImage("/watch.png");
          }
          catch (IOException ex)
          {
          }
        }

        System.gc();

        break;
      // Blocks and enemies are built by scanning the map loaded at step 20.
      case 60:
        spawnEnemies();
        buildBlocks();

        System.gc();

        break;
      // Places the hero and counts the pickup flags that mode-4 levels must clear.
      case 70:
        initHeroState();

        countCoins();

        System.gc();

        break;
      case 90:
        // Loading done. Go to the shop; initWeaponSlots runs when the player leaves it.
        state = 28;

        // Resetting here and returning skips the increment below, so the next stage load starts
        // again at step 0.
        loadStep = 0;

        return;
      default:
        break;
      }

      // Moves on to the next step. drawLoading shows loadStep as a bar out of 100.
      loadStep += 10;
      break;
    // Assets for the ending screen; endFrames is read once and kept.
    case 24:
      resetGame();
      try {
        endImage = Image.createImage("/end.png");
        endWordsImage = Image.createImage("/endWords.png");
      }
      catch (IOException ex)
      {
      }

      if (endFrames == null)
        endFrames = loadSheet("/8.sid");

      break;
    case 26:
      resetGame();

      // A new ScoreCanvas is made each time, and callers use it right after this returns.
      scoreCanvas = new ScoreCanvas(Display.getDisplay(midlet), this);

      break;
    default:
      break;
    }
  }

  /**
   * Fills the slots for a new stage. Row 0 gets weapon 0 and row 1 weapon 1, both with ammo -100;
   * rows 3 and 4 start empty (-111). Row 2 comes from the shop: item 0 gives weapon 2 with 40
   * shots, item 1 weapon 3 with 7, item 2 weapon 4 with 60. purchaseMade stays set after this, so
   * later stages get the same weapon at the start until a weapon pickup clears it.
   */
  private void initWeaponSlots()
  {
    if (guard7 != Guard.keys[7]) {
      return;
    }
    weaponSlots[0][0] = 0; weaponSlots[0][1] = -100;
    weaponSlots[1][0] = 1; weaponSlots[1][1] = -100;

    weaponSlots[4][0] = weaponSlots[3][0] = -111;

    if (purchaseMade)
    {
      switch (purchaseIndex)
      {
      case 0:
        weaponSlots[2][0] = 2; weaponSlots[2][1] = 40; break;
      case 1:
        weaponSlots[2][0] = 3; weaponSlots[2][1] = 7; break;
      case 2:
        weaponSlots[2][0] = 4; weaponSlots[2][1] = 60;
      }
    }
    else
    {
      weaponSlots[2][0] = -111; weaponSlots[2][1] = -100;
    }
  }

  /**
   * Resets the hero for a new stage. It starts at (25, -60), above the map, in action 49, so
   * updateHero drops it 10 px per frame until it lands and stands idle. hp 127 matches the maximum
   * of the HUD bar, dir 2 faces right, and the weapon comes from slot 0. This must run after load
   * step 40 has created the hero.
   */
  private void initHeroState() {
    if (guard4 != Guard.keys[4]) {
      return;
    }
    hero.hp = 127;

    hero.speed = 5;
    hero.setPosition(25, -60);

    hero.lane = 0;
    hero.dir = 2;

    weaponSlot = 0;
    hero.weapon = weaponSlots[weaponSlot][0];

    hero.action = 49;
    hero.mode = 1;

    hero.jumpSpeed = 10;

    hero.dead = false;

    setHeroAction(hero.dir, hero.weapon, hero.action);
  }

  /**
   * Adds a summoned enemy (type -1) copied from enemyC at xPos. It starts at y -60 in the falling
   * action 49, so it drops onto the ground of its lane. Its patrol 50 and wait 30 are the values
   * setActorSpeed and setActorDelay restore for type -1.
   */
  private void spawnEnemy(int xPos, byte lane, byte dir)
  {
    if (guard6 != Guard.keys[6]) {
      return;
    }
    Actor enemy = enemyC.copy();
    enemy.hp = 30;

    enemy.type = -1;
    enemy.patrol = 50; enemy.waitTime = 30; enemy.sightRange = 100; enemy.speed = 2;

    enemy.posX = xPos;
    enemy.posY = -60;

    enemy.lane = lane;
    enemy.action = 49;
    enemy.dir = dir;

    enemy.mode = 1;

    setActorAction(enemy.type, dir, enemy.action, enemy);

    enemyList.addElement(enemy);
  }

  /**
   * Counts, over every cell of the active layer, how many of flags 11 and 12 are set; a cell with
   * both counts twice. Each completed pickup action in updateHero lowers the count by one, and
   * checkLevelComplete mode 4 succeeds at zero.
   */
  private void countCoins() {
    if (guard5 != Guard.keys[5]) {
      return;
    }
    coinCount = 0;
    for (int i = 0; i < tileMap.getRows(tileMap.activeLayer); ++i) {
      for (int j = 0; j < tileMap.getCols(tileMap.activeLayer); ++j) {
        for (int pos = 11; pos <= 12; ++pos) {
          if (tileMap.testFlag(i, j, pos)) {
            ++coinCount;
          }
        }
      }
    }
  }

  /**
   * Builds destructible stacks from the map. For each cell flagged for lane 0 or 1, it looks
   * upward. A run of cells with any of bits 6 to 9 of the cell value set becomes a stack of a type
   * 0 top over type 1 blocks with hp 30. Otherwise a run of flag-10 cells becomes a stack of a
   * type 2 top over type 3 blocks, with kind 10 and hp 20.
   */
  private void buildBlocks()
  {
    if (guard6 != Guard.keys[6]) {
      return;
    }
    // Single-frame sequences built from the {x, y} of block frame rows 2, 1, 5 and 4; the Sprite
    // constructors take the size from columns 2 and 3.
    byte[][] base2 = { {
        (byte)blockFrames[2][0],
        (byte)blockFrames[2][1]
       } };
    byte[][] base1 = { {
        (byte)blockFrames[1][0],
        (byte)blockFrames[1][1]
       } };
    byte[][] coinBase = { {
        (byte)blockFrames[5][0],
        (byte)blockFrames[5][1]
       } };
    byte[][] coinEmpty = { {
        (byte)blockFrames[4][0],
        (byte)blockFrames[4][1]
       } };

    for (int row = 0; row < tileMap.getRows(tileMap.activeLayer); ++row) {
      for (int col = 0; col < tileMap.getCols(tileMap.activeLayer); ++col) {
        for (int pos = 0; pos <= 1; ++pos) {
          if (tileMap.testFlag(row, col, pos)) {
            int height;
            Sprite block;
            if ((tileMap.getCell(row - 1, col) & 960) != 0) {
              // Counts the run upward: height is one more than the number of marked cells above
              // the base cell. Example: a base at row 10 with rows 9 and 8 marked gives height 3.
              // Then k = 3 puts a type 0 block at row 8, and k = 2 puts a type 1 block at row 9,
              // flagged bottom because it rests on the base cell.
              for (height = 1; (tileMap.getCell(row - height, col) & 960) != 0; ++height);
              for (int k = height; k > 1; --k) {
                if (k == height) {
                  block = new Sprite(gearImage, blockFrames[2][2], blockFrames[2][3], base2);
                  block.blockType = 0;
                }
                else {
                  block = new Sprite(gearImage, blockFrames[1][2], blockFrames[1][3], base1);
                  block.blockType = 1;
                }
                // The first of flags 6 to 9 set on the block's own cell becomes its kind, which
                // decides what updateBlocks drops when the block breaks. With none set, kind is
                // not assigned here.
                for (int kind = 6; kind <= 9; ++kind)
                  if (tileMap.testFlag(row - k + 1, col, kind)) {
                    block.kind = (byte)kind;
                    break;
                  }
                block.hp = 30;
                block.setPosition(col * 16, (row - k + 1) * 16);
                block.lane = (byte)pos;
                if (k == 2) {
                  block.bottom = true;
                }
                blockList.addElement(block);
              }
              // A cell that starts a type 0/1 stack is not also checked for a flag-10 stack.
              continue;
            }
            if (tileMap.testFlag(row - 1, col, 10)) {
              for (height = 1; tileMap.testFlag(row - height, col, 10); ++height);
              for (int k = height; k > 1; --k) {
                if (k == height) {
                  block = new Sprite(gearImage, blockFrames[5][2], blockFrames[5][3], coinBase);
                  block.blockType = 2;
                }
                else {
                  block = new Sprite(gearImage, blockFrames[4][2], blockFrames[4][3], coinEmpty);
                  block.blockType = 3;
                }

                block.kind = 10;
                block.hp = 20;
                block.setPosition(col * 16, (row - k + 1) * 16);
                block.lane = (byte)pos;
                if (k == 2) {
                  block.bottom = true;
                }
                blockList.addElement(block);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Creates an enemy for each of flags 3, 4 and 5 set on a map cell. Flag 3 gives type 3 from
   * enemyA (hp 80, patrol 100, sight 120, speed 3), flag 4 gives type 4 from enemyB (hp 50), and
   * flag 5 gives type 5 from enemyD (hp 127, speed 0). enemyCountA counts the type 3 enemies,
   * which mode-2 levels require killed.
   */
  private void spawnEnemies()
  {
    if (guard1 != Guard.keys[1]) {
      return;
    }
    enemyCountA = 0;
    for (int row = 0; row < tileMap.getRows(tileMap.activeLayer); ++row) {
      for (int col = 0; col < tileMap.getCols(tileMap.activeLayer); ++col) {
        for (int i = 3; i <= 5; ++i) {
          if (tileMap.testFlag(row, col, i)) {
            Actor enemy = null;
            switch (i) {
            case 3:

              ++enemyCountA;

              enemy = enemyA.copy();
              enemy.hp = 80;

              enemy.type = 3;
              enemy.patrol = 100; enemy.waitTime = 10; enemy.sightRange = 120; enemy.speed = 3;

              break;
            case 4:
              enemy = enemyB.copy();
              enemy.hp = 50;

              enemy.type = 4;
              enemy.patrol = 50; enemy.waitTime = 30; enemy.sightRange = 100; enemy.speed = 2;

              break;
            case 5:
              enemy = enemyD.copy();
              enemy.hp = 127;

              enemy.type = 5;
              enemy.patrol = -1; enemy.waitTime = 40; enemy.sightRange = 127; enemy.speed = 0;

              // Type 5 picks its first firing pattern at random: variant 0 fires single shots and
              // variant 1 fires bursts, as updateEnemies runs them.
              if (randomInt(0, 99) < 50)
                enemy.variant = 0;
              else {
                enemy.variant = 1;
              }

              break;
            default:
              return;
            }

            // Puts the enemy's foot point 8 px into the cell and 6 px below its top edge; action
            // 49 then lets it settle on the ground.
            enemy.posX = col * tileMap.getCellWidth(tileMap.activeLayer) + 8;
            enemy.posY = row * tileMap.getCellHeight(tileMap.activeLayer) + 5 + 1;

            // Lane follows the cell's lane flag: 0 if flag 0 is set, otherwise 1.
            if (tileMap.testFlag(row, col, 0))
              enemy.lane = 0;
            else {
              enemy.lane = 1;
            }

            enemy.action = 49;

            // Facing is random, 50/50 between left (1) and right (2).
            if (randomInt(0, 99) < 50)
              enemy.dir = 1;
            else {
              enemy.dir = 2;
            }
            enemyList.addElement(enemy);
          }
        }
      }
    }
  }

  /**
   * Fills the bar background, then a filled part proportional to value. The width goes through a
   * whole percentage first, value * 100 / maxValue, then is scaled to w. With hp 64 of 127 and w
   * 50: 6400 / 127 = 50 %, and 50 * 50 / 100 = 25 px. Values above maxValue draw a full bar, and
   * negative values draw only the background. The clip is left set to the bar.
   */
  public static void drawHealthBar(Graphics g, int emptyColor, int fillColor, int x, int y, int w, int h, int maxValue, int value)
  {
    if (guard2 != Guard.keys[2]) {
      return;
    }
    g.setClip(x, y, w, h);

    g.setColor(emptyColor);
    g.fillRect(x, y, w, h);

    if (value >= 0)
    {
      if (value > maxValue) {
        value = maxValue;
      }

      int fillWidth = value * 100 / maxValue * w / 100;

      g.setColor(fillColor);
      g.fillRect(x, y, fillWidth, h);
    }
  }

  /**
   * Draws the status strip: health bar, current weapon icon, key-item icons, the blinking
   * objective marker, score and weapon 5 charges on the bottom row, and the ammo count. paint
   * calls it with the origin 8 px below the screen top (112 down, then 104 up). So the strip fills
   * y 8 to 24, and the score row at y 302 lands at 310.
   */
  private void drawHud(Graphics g) {
    if (guard3 != Guard.keys[3]) {
      return;
    }
    g.setColor(0);
    g.setClip(0, 0, 240, 16);
    g.fillRect(0, 0, 240, 16);

    drawSprite(g, itemImage, 1, 0, hudFrames[7], Graphics.TOP | Graphics.LEFT);
    drawHealthBar(g, 16777215, 15748096, 15, 4, 50, 8, 127, hero.hp);

    // Weapons 0 to 3 have frame rows; weapons 4 and 5 are drawn by clipping a fixed region of
    // spriteImage.
    switch (hero.weapon) {
    case 0:
      drawSprite(g, spriteImage, 70, 3, itemFrames[0], Graphics.TOP | Graphics.LEFT);
      break;
    case 1:
      drawSprite(g, spriteImage, 70, 3, itemFrames[1], Graphics.TOP | Graphics.LEFT);
      break;
    case 2:
      drawSprite(g, itemImage, 70, 3, hudFrames[2], Graphics.TOP | Graphics.LEFT);
      break;
    case 3:
      drawSprite(g, spriteImage, 70, 3, itemFrames[2], Graphics.TOP | Graphics.LEFT);
      break;
    case 4:
      g.setClip(70, 0, 24, 20);
      g.drawImage(spriteImage, 70 - spriteImage.getWidth() + 23, -72, Graphics.TOP | Graphics.LEFT);
      break;
    case 5:
      g.setClip(70, 0, 13, 15);
      g.drawImage(spriteImage, 70 - spriteImage.getWidth() + 35, -74, 0);
    }

    // A shared icon appears when either key item is held, followed by one mark for each item held.
    if ((weaponSlots[3][0] == 2) || (weaponSlots[4][0] == 3)) {
      drawSprite(g, spriteImage, 130, 5, itemFrames[3], Graphics.TOP | Graphics.LEFT);
    }
    if (weaponSlots[3][0] == 2) {
      drawSprite(g, ziImage, 150, 5, scoreFrames[0], Graphics.TOP | Graphics.LEFT);
    }
    if (weaponSlots[4][0] == 3) {
      drawSprite(g, ziImage, 157, 5, scoreFrames[1], Graphics.TOP | Graphics.LEFT);
    }

    // Once the objective is met, two frames blink near the right edge, toggling every third frame.
    if (alertShown) {
      if (frameCounter % 3L == 0L) {
        blinkOn = (!blinkOn);
      }
      if (blinkOn) {
        drawSprite(g, itemImage, 235 - hudFrames[9][2] / 2, 140, hudFrames[10], Graphics.HCENTER | Graphics.VCENTER);
        drawSprite(g, itemImage, 235 - hudFrames[9][2] - 2 - hudFrames[10][2] / 2, 140, hudFrames[9], Graphics.HCENTER | Graphics.VCENTER);
      }
    }

    drawNumberWithIcons(g, 105, 302, scoreValue);

    g.setClip(210, 296, 12, 15);
    g.drawImage(spriteImage, 244, 349, Graphics.BOTTOM | Graphics.RIGHT);

    drawNumberWithIcons(g, 219, 302, timerValue);

    // Weapon 5 shows its remaining charges; any other weapon shows its ammo unless that is -100.
    // Digits start at x 108 and step 8 px.
    int startX = 100;
    if (hero.weapon == 5) {
      g.setClip(100, 5, getWidth(), getHeight());
      drawNumberWithIcons(g, 100, 5, timerValue);
    } else if (weaponSlots[weaponSlot][1] != -100) {
      byte[] digits = intToDigits(weaponSlots[weaponSlot][1]);
      for (int i = 0; i < digits.length; ++i) {
        if (digits[i] != -1) {
          startX += 8;
          drawSprite(g, ziImage, startX, 5, digitFrames[digits[i]], Graphics.TOP | Graphics.LEFT);
        }
      }
    }
  }

  /**
   * Draws the pause menu of state 5 over a still view of the stage: map, sprites and HUD, then a
   * panel of three rows 20 px apart. handleMainMenu treats the rows as resume, music on/off and
   * return to title, and the triangle marks the row given by cursorIndex. The -104 translate is
   * undone at the end, so paint's origin is left unchanged.
   */
  private void drawGameScene(Graphics g) {
    if (guard2 != Guard.keys[2]) {
      return;
    }
    drawTileMap(g, 0, 16);
    drawSprites(g);
    g.translate(0, -104);
    drawHud(g);
    g.setClip(0, 0, getWidth(), getHeight());
    g.setColor(0);
    g.fillRect(0, 106, 240, 70);
    g.setColor(255, 0, 0);
    g.fillTriangle(60, 117 + cursorIndex * 20, 60,
      125 + cursorIndex * 20, 64, 121 + cursorIndex * 20);

    drawSprite(g, menuImage, 120, 120, menuFrames[1], Graphics.HCENTER | Graphics.VCENTER);
    g.setClip(91, 134, 57, 15);
    // Two strips of menuImage show the music setting, and the clip limits the draw to a 57 x 15
    // window.
    if (musicOn)
      g.drawImage(menuImage, 91, -52, 0);
    else {
      g.drawImage(menuImage, 91, -67, 0);
    }

    drawSprite(g, menuImage, 120, 161, menuFrames[10], Graphics.HCENTER | Graphics.VCENTER);

    g.translate(0, 104);
  }

  /**
   * Paints every map layer into a viewport at screen position (col, row). It clips to the
   * viewport, shifts the origin so world x cameraX lands at col, paints, then undoes the
   * translation and restores the saved clip, leaving the Graphics as it found it.
   */
  private void drawTileMap(Graphics g, int col, int row)
  {
    if (guard0 != Guard.keys[0]) {
      return;
    }
    int origClipX = g.getClipX(); int origClipY = g.getClipY();
    int origClipW = g.getClipWidth(); int origClipH = g.getClipHeight();

    g.setClip(col, row, viewportWidth, viewportHeight);
    g.translate(col - cameraX, row - cameraY);

    for (int i = 0; i < tileMap.layers; ++i) {
      tileMap.paintLayer(g, i);
    }
    g.translate(-(col - cameraX), -(row - cameraY));
    g.setClip(origClipX, origClipY, origClipW, origClipH);
  }

  /**
   * Draws the world back to front: visible blocks (with a base piece under each bottom block),
   * falling pickups, lane 0 enemies, the hero, lane 1 enemies, one-shot effects and then
   * projectiles. Lane 1 enemies therefore cover the hero, and projectiles of kind 0 (the weapon 0
   * strike) are never drawn. Blocks and enemies outside the camera's x range, give or take a small
   * margin, are skipped.
   */
  private void drawSprites(Graphics g) {
    if (guard7 != Guard.keys[7]) {
      return;
    }
    for (int i = 0; i < blockList.size(); ++i) {
      Sprite block = (Sprite)blockList.elementAt(i);
      if (block.posX + 16 >= cameraX && block.posX <= cameraX +
        viewportWidth) {
        block.paint(g);
        if (block.bottom)
          if ((block.blockType == 1) || (block.blockType == 0))
            drawSprite(g, gearImage, block.posX - cameraX, block.posY - cameraY + 16 + block.height, blockFrames[0], Graphics.TOP | Graphics.LEFT);
          else if ((block.blockType == 3) || (block.blockType == 2)) {
            drawSprite(g, gearImage, block.posX - cameraX, block.posY - cameraY + 16 + block.height, blockFrames[3], Graphics.TOP | Graphics.LEFT);
          }
      }
    }

    for (int i = 0; i < fxList.size(); ++i) {
      ((Sprite)fxList.elementAt(i)).paint(g);
    }

    for (int i = 0; i < enemyList.size(); ++i) {
      if (((((Actor)enemyList.elementAt(i)).posX + 10 >= cameraX) && (((Actor)enemyList.elementAt(i)).posX -
        10 <= cameraX + viewportWidth) && (((Actor)enemyList.elementAt(i)).lane == 0))) {
        ((Actor)enemyList.elementAt(i)).paint(g, hudFrames, itemImage);
      }
    }

    hero.paint(g, hudFrames, itemImage);

    for (int i = 0; i < enemyList.size(); ++i) {
      if (((((Actor)enemyList.elementAt(i)).posX + 10 >= cameraX) && (((Actor)enemyList.elementAt(i)).posX -
        10 <= cameraX + viewportWidth) && (((Actor)enemyList.elementAt(i)).lane == 1))) {
        ((Actor)enemyList.elementAt(i)).paint(g, hudFrames, itemImage);
      }
    }

    for (int i = 0; i < effectList.size(); ++i) {
      ((Actor)effectList.elementAt(i)).paint(g, null, null);
    }

    for (int i = 0; i < projectileList.size(); ++i)
      if (((Sprite)projectileList.elementAt(i)).kind != 0)
        ((Sprite)projectileList.elementAt(i)).paintAnimated(g);
  }

  /**
   * Places the camera directly, with no clamp. Only the left and right key handling calls it, and
   * updateCamera clamps on the next frame.
   */
  private static void setCameraX(int x)
  {
    if (guard3 != Guard.keys[3]) {
      return;
    }
    cameraX = x;
  }

  private static void moveCamera(int dx) {
    if (guard0 != Guard.keys[0]) {
      return;
    }
    cameraX += dx;
  }

  /**
   * Pans the camera 8 px per frame toward any pending scrollDelta, then clamps it to the range 0
   * to map width minus viewportWidth. Example: a scrollDelta of -80 moves the camera left over ten
   * frames. A camera below 0 is set to 0 and the method returns.
   */
  private void updateCamera()
  {
    if (guard7 != Guard.keys[7]) {
      return;
    }
    if (scrollDelta > 0) {
      moveCamera(8); scrollDelta -= 8;
      if (scrollDelta < 0) scrollDelta = 0;
    }
    else if (scrollDelta < 0) {
      moveCamera(-8); scrollDelta += 8;
      if (scrollDelta > 0) { scrollDelta = 0; }
    }
    if (cameraX < 0) { cameraX = 0; return; } if (cameraX > tileMap.getSize(tileMap.activeLayer) - viewportWidth)
      cameraX = tileMap.getSize(tileMap.activeLayer) - viewportWidth;
  }

  /**
   * Creates a projectile Sprite for projectileId and adds it to projectileList; an unknown id adds
   * nothing. owner 0 marks hero shots and 1 enemy shots. damage is dealt per hit, range is the
   * distance left in pixels, and step is the pixels moved per frame. Id 6 instead uses step as its
   * index into jumpOffsets, starting at -1.
   */
  private void spawnProjectile(byte owner, byte lane, byte projectileId, byte direction, int x, int y)
  {
    if (guard3 != Guard.keys[3]) {
      return;
    }
    byte[][] shot2seq = { {
        (byte)shotFrames[2][0],
        (byte)shotFrames[2][1]
       } };
    byte[][] shot0Seq = { { (byte)shotFrames[0][0], (byte)shotFrames[0][1] },
      { (byte)shotFrames[1][0], (byte)shotFrames[1][1] } };
    byte[][] shot3Seq = { {
        (byte)shotFrames[3][0],
        (byte)shotFrames[3][1]
       } };
    byte[][] shotAlt0 = { {
        (byte)shotAltFrames[0][0],
        (byte)shotAltFrames[0][1]
       } };
    byte[][] shotAlt1 = { {
        (byte)shotAltFrames[1][0],
        (byte)shotAltFrames[1][1]
       } };
    // Fixed two-frame sequence into heroHitImage, used by id 3 when fired leftward.
    byte[][] hitSeq = { { 4, 77 }, { 19, 77 } };

    Sprite projectile = null;
    switch (projectileId) {
    case 0:
      // The hero's weapon 0 strike: a 28 x 7 box with no range, so updateProjectiles drops it on
      // its first update.
      projectile = new Sprite(spriteImage, 28, 7, shot2seq);

      projectile.damage = 50;

      break;
    case 1:
      projectile = new Sprite(spriteImage, shotFrames[2][2], shotFrames[2][3], shot2seq);
      projectile.damage = 8;
      projectile.range = 70;
      projectile.step = 5;

      break;
    case 2:
      projectile = new Sprite(spriteImage, shotFrames[2][2], shotFrames[2][3], shot2seq);
      projectile.damage = 14;
      projectile.range = 120;
      projectile.step = 7;

      break;
    case 3:
      // Id 3 uses a different image when fired leftward (direction 1).
      if (direction == 2)
        projectile = new Sprite(spriteImage, shotFrames[0][2], shotFrames[0][3], shot0Seq);
      else {
        projectile = new Sprite(heroHitImage, shotFrames[0][2], shotFrames[0][3], hitSeq);
      }
      projectile.damage = 70;
      projectile.range = 120;
      projectile.step = 5;

      break;
    case 4:
      projectile = new Sprite(spriteImage, shotFrames[2][2], shotFrames[2][3], shot2seq);
      projectile.damage = 11;
      projectile.range = 90;
      projectile.step = 9;

      break;
    case 6:
      if (direction == 2)
        projectile = new Sprite(spriteImage, shotFrames[0][2], shotFrames[0][3], shot0Seq);
      else {
        projectile = new Sprite(spriteImage, shotFrames[0][2], shotFrames[0][3], shot0Seq);
      }
      projectile.damage = 50;
      projectile.range = 115;
      projectile.step = -1;

      break;
    // Ids 50 to 54 are enemy shots: 50 from type 3, 51 from type 4, 52 from summoned type -1, and
    // 53 and 54 from the two firing patterns of type 5.
    case 50:
      projectile = new Sprite(spriteImage, shotFrames[3][2], shotFrames[3][3], shot3Seq);
      projectile.damage = 20;
      projectile.range = 70;
      projectile.step = 6;

      break;
    case 51:
      projectile = new Sprite(spriteImage, shotFrames[3][2], shotFrames[3][3], shot3Seq);
      projectile.damage = 10;
      projectile.range = 60;
      projectile.step = 5;

      break;
    case 52:
      projectile = new Sprite(spriteImage, shotFrames[3][2], shotFrames[3][3], shot3Seq);
      projectile.damage = 10;
      projectile.range = 50;
      projectile.step = 5;

      break;
    case 53:
      projectile = new Sprite(paotaImage, shotAltFrames[0][2], shotAltFrames[0][3], shotAlt0);
      projectile.damage = 50;
      projectile.range = 70;
      projectile.step = 5;

      break;
    case 54:
      projectile = new Sprite(paotaImage, shotAltFrames[1][2], shotAltFrames[1][3], shotAlt1);
      projectile.damage = 20;
      projectile.range = 70;
      projectile.step = 4;

      break;
    default:
      break;
    }

    if (projectile != null) {
      projectile.owner = owner;

      projectile.lane = lane;
      projectile.kind = projectileId;
      projectile.dir = direction;

      projectile.setPosition(x, y);

      projectileList.addElement(projectile);
    }
  }

  /**
   * Drops a pickup into fxList 20 px above the given point; it falls in state 49 until
   * updateEffects lands it. effectId becomes kind, which checkPickups reads: 0 restores health, 1
   * grants a random weapon, 2 and 3 are the key items. Kind 100 is drawn from spriteImage and has
   * no pickup case. Any other id adds nothing.
   */
  private void spawnEffect(int xPos, int yPos, byte lane, byte effectId)
  {
    if (guard7 != Guard.keys[7]) {
      return;
    }
    byte[][] base0 = { {
        (byte)hudFrames[3][0],
        (byte)hudFrames[3][1]
       } };
    byte[][] base1 = { {
        (byte)hudFrames[4][0],
        (byte)hudFrames[4][1]
       } };
    byte[][] base2 = { {
        (byte)hudFrames[5][0],
        (byte)hudFrames[5][1]
       } };
    byte[][] base3 = { {
        (byte)hudFrames[6][0],
        (byte)hudFrames[6][1]
       } };
    byte[][] base4 = { {
        (byte)itemFrames[3][0],
        (byte)itemFrames[3][1]
       } };

    Sprite fxSprite = null;
    switch (effectId) {
    case 0:
      fxSprite = new Sprite(itemImage, hudFrames[3][2], hudFrames[3][3], base0);
      break;
    case 1:
      fxSprite = new Sprite(itemImage, hudFrames[4][2], hudFrames[4][3], base1);
      break;
    case 2:
      fxSprite = new Sprite(itemImage, hudFrames[5][2], hudFrames[5][3], base2);
      break;
    case 3:
      fxSprite = new Sprite(itemImage, hudFrames[6][2], hudFrames[6][3], base3);
      break;
    case 100:
      fxSprite = new Sprite(spriteImage, itemFrames[3][2], itemFrames[3][3], base4);
    }

    if (fxSprite != null) {
      fxSprite.setPosition(xPos, yPos - 20);
      fxSprite.lane = lane;
      fxSprite.kind = effectId;
      fxSprite.state = 49;
      fxList.addElement(fxSprite);
    }
  }

  /**
   * Plays a one-shot animation at a point. It copies an actor, stores the code in its type and
   * picks the animation through setActorAnimation; removeDeadEffects drops it once its finished
   * flag is set.
   */
  private void spawnActorEffect(Actor source, int xPos, int yPos, byte animState)
  {
    if (guard3 != Guard.keys[3]) {
      return;
    }
    Actor effect = source.copy();
    effect.type = animState;
    setActorAnimation(animState, effect);
    effect.setPosition(xPos, yPos);
    effectList.addElement(effect);
  }

  /**
   * Removes finished effects. A removal at i shifts the next effect into i, which the loop then
   * passes over, so that one is checked on the next frame.
   */
  private void removeDeadEffects() {
    if (guard2 != Guard.keys[2]) {
      return;
    }
    for (int i = 0; i < effectList.size(); ++i)
      if (((Actor)effectList.elementAt(i)).finished)
        effectList.removeElementAt(i);
  }

  /**
   * Breaks at most one block per frame. The first block in blockList with hp at or below zero is
   * resolved (stack repair, score, drop or explosion) and removed, and the method returns. Other
   * broken blocks wait for later frames, which also spreads a chain of explosions over several
   * frames.
   */
  private void updateBlocks()
  {
    if (guard7 != Guard.keys[7]) {
      return;
    }
    // Frame sequences used when the block below a broken top block becomes the new top.
    byte[][] base2 = { {
        (byte)blockFrames[2][0],
        (byte)blockFrames[2][1]
       } };
    byte[][] coinBase = { {
        (byte)blockFrames[5][0],
        (byte)blockFrames[5][1]
       } };

    for (int i = 0; i < blockList.size(); ++i) {
      Sprite block = (Sprite)blockList.elementAt(i);
      if (block.hp <= 0) {
        switch (block.blockType)
        {
        // Breaking a type 0 top that is not the bottom block turns the block 16 px below it, in
        // the same lane and column, into the new top.
        case 0:
          if (!block.bottom) {
            for (int j = 0; j < blockList.size(); ++j) {
              Sprite upper = (Sprite)blockList.elementAt(j);
              if ((block.lane == upper.lane) && (upper.posY == block.posY + 16) &&
                (upper.posX == block.posX)) {
                upper.setFrames(gearImage, blockFrames[2][2], blockFrames[2][3], base2);
                upper.blockType = 0;
                break;
              }
            }
          }
          // Breaking a type 0 or type 1 block counts in stats[1] and scores 3.
          ++stats[1]; scoreValue += 3;
          break;
        case 1:
          {
            // Breaking a type 1 block: the blocks above it, found 16, 32, ... px higher in the
            // same column and lane, each move down 16 px until the type 0 top has moved. The loop
            // ends only when it moves that top, which buildBlocks places on every stack. The block
            // directly above takes over bottom if the broken block had it.
            boolean searching = true;
            int stackLevel = 1;
            while (searching) {
              for (int k = 0; k < blockList.size(); ++k) {
                Sprite other = (Sprite)blockList.elementAt(k);
                if ((other.lane == block.lane) &&
                  (other.posX == block.posX) &&
                  (other.posY == block.posY - 16 * stackLevel))
                {
                  if (other.blockType == 0) {
                    other.move(0, 16); searching = false;
                  }
                  else if (other.blockType == 1) {
                    other.move(0, 16);
                  }
                  if ((stackLevel == 1) && block.bottom) {
                    other.bottom = true;
                  }
                  break;
                }
              }
              stackLevel++;
            }

            ++stats[1]; scoreValue += 3;
            break;
          }
        // Types 2 and 3 repeat the same repair with the type 2 top, and give no score.
        case 2:
          if (!block.bottom) {
            for (int j = 0; j < blockList.size(); ++j) {
              Sprite coinUpper = (Sprite)blockList.elementAt(j);
              if ((block.lane == coinUpper.lane) && (coinUpper.posY == block.posY + 16) &&
                (coinUpper.posX == block.posX)) {
                coinUpper.setFrames(gearImage, blockFrames[5][2], blockFrames[5][3], coinBase);
                coinUpper.blockType = 2;
                break;
              }
            }
          }
          break;
        case 3:
          {
            boolean searching = true;
            int stackLevel = 1;
            while (searching) {
              for (int k = 0; k < blockList.size(); ++k) {
                Sprite stackBlock = (Sprite)blockList.elementAt(k);
                if ((stackBlock.lane == block.lane) &&
                  (stackBlock.posX == block.posX) &&
                  (stackBlock.posY == block.posY - 16 * stackLevel))
                {
                  if (stackBlock.blockType == 2) {
                    stackBlock.move(0, 16); searching = false;
                  }
                  else if (stackBlock.blockType == 3) {
                    stackBlock.move(0, 16);
                  }
                  if ((stackLevel == 1) && block.bottom) {
                    stackBlock.bottom = true;
                  }
                  break;
                }
              }
              stackLevel++;
            }
            break;
          }
        default:
          break;
        }

        // The broken block's kind decides the drop: kind 6 gives a health pickup with a 20 %
        // chance (0 to 19 out of 0 to 99), 7 a weapon pickup, 8 and 9 the two key items, and kind
        // 10 blows up.
        switch (block.kind)
        {
        case 6:
          if (randomInt(0, 99) <= 19) {
            spawnEffect(block.posX, block.posY, block.lane, (byte)0);
          }
          break;
        case 7:
          spawnEffect(block.posX, block.posY, block.lane, (byte)1);
          break;
        case 8:
          spawnEffect(block.posX, block.posY, block.lane, (byte)2);
          break;
        case 9:
          spawnEffect(block.posX, block.posY, block.lane, (byte)3);
          break;
        // Kind 10 deals 70 to every enemy and block of its lane inside a box from 20 px left to 40
        // px right of its x and 20 px above to 20 px below its y. Blocks brought to zero break on
        // later frames, so neighbouring kind 10 blocks set each other off.
        case 10:
          for (int j = 0; j < enemyList.size(); ++j) {
            Actor enemy = (Actor)enemyList.elementAt(j);
            if ((rectOverlap(block.posX - 20, block.posX + 40, block.posY -
              20, block.posY + 20, enemy.posX - 10, enemy.posX + 10, enemy.posY - 30,
              enemy.posY)) &&
              (block.lane == enemy.lane)) {
              enemy.hp -= 70;
              System.out.println("敌人去血点油桶");
            }
          }

          for (int j = 0; j < blockList.size(); ++j) {
            Sprite target = (Sprite)blockList.elementAt(j);
            if ((rectOverlap(block.posX - 20, block.posX + 40, block.posY -
              20, block.posY + 20, target.posX, target.posX + 16,
              target.posY, target.posY + 16)) &&
              (target.lane == block.lane)) {
              target.hp -= 70;
            }
          }

          spawnActorEffect(effectActor, block.posX + block.width / 2, block.posY + block.height, (byte)2);
          break;
        default:
          break;
        }

        // The method returns right after this removal, so the shifted indexes never reach this
        // loop.
        blockList.removeElementAt(i);
        return;
      }
    }
  }

  /**
   * Spends one shot after weapons 2 to 5 fire. For weapon 5 it takes a charge from timerValue and
   * returns to the slot's weapon at zero. Otherwise it lowers row 2's ammo; at zero, row 2 is
   * emptied and the hero switches to slot 1. Example: weapon 2 bought in the shop fires 40 times
   * before the switch.
   */
  private void updateHeroAction() {
    if (guard2 != Guard.keys[2]) {
      return;
    }
    if (hero.weapon == 5) {
      --timerValue;
      if (timerValue == 0)
        hero.weapon = weaponSlots[weaponSlot][0];
    }
    else {
      weaponSlots[2][1]--;

      if (weaponSlots[2][1] == 0) {
        weaponSlots[2][0] = -111;
        weaponSlot = 1;
        hero.weapon = weaponSlots[1][0];
      }
    }
  }

  /**
   * Moves every projectile one frame and resolves hits. Hero shots (owner 0) test the enemies of
   * their lane, then their leading edge against walls and blocks. Enemy shots (owner 1) test the
   * hero, then walls only, so blocks do not stop them. A projectile that hits deals its damage,
   * starts a hit effect and is removed; otherwise it advances by step, spends range, and is
   * removed once range is at or below zero.
   */
  private void updateProjectiles()
  {
    if (guard6 != Guard.keys[6]) {
      return;
    }
    // When a hit removes the projectile at i, continue moves on without stepping back, so the
    // projectile shifted into i waits until the next frame.
    projectiles: for (int i = 0; i < projectileList.size(); ++i) {
      Sprite projectile = (Sprite)projectileList.elementAt(i);
      // Fields are read once up front. Moves are written to the list element, so these locals keep
      // the position from the start of the frame.
      byte ownerFlag = ((Sprite)projectileList.elementAt(i)).owner;
      byte projectileId = ((Sprite)projectileList.elementAt(i)).kind;
      short remainingDistance = ((Sprite)projectileList.elementAt(i)).range;
      byte laneIndex = ((Sprite)projectileList.elementAt(i)).lane;
      byte damage = ((Sprite)projectileList.elementAt(i)).damage;
      byte dir = ((Sprite)projectileList.elementAt(i)).dir;
      int projectileX = ((Sprite)projectileList.elementAt(i)).posX;
      int projectileY = ((Sprite)projectileList.elementAt(i)).posY;
      byte stepCount = ((Sprite)projectileList.elementAt(i)).step;

      switch (ownerFlag)
      {
      case 0:
        for (int z = 0; z < enemyList.size(); ++z)
        {
          Actor target = (Actor)enemyList.elementAt(z);
          // Enemy hit box: 10 px either side of posX, and from 30 px above posY down to posY.
          if (rectOverlap(projectileX, projectileX + projectile.width, projectileY, projectileY +
            projectile.height, target.posX - 10, target.posX + 10, target.posY - 30, target.posY) &&
            (laneIndex == target.lane)) {
            // Ids 3 and 6 are area shots. They damage every enemy and block of the lane inside a
            // box from 20 px left to 40 px right and 20 px above to 20 px below the shot. Other
            // shots damage only the enemy they hit.
            if ((projectileId == 3) || (projectileId == 6))
            {
              for (int j = 0; j < enemyList.size(); ++j) {
                Actor tgtEnemy = (Actor)enemyList.elementAt(j);
                if ((rectOverlap(projectileX - 20, projectileX + 40,
                  projectileY - 20, projectileY +
                  20, tgtEnemy.posX - 10, tgtEnemy.posX + 10,
                  tgtEnemy.posY - 30, tgtEnemy.posY)) &&
                  (laneIndex == tgtEnemy.lane)) {
                  tgtEnemy.hp -= damage;
                  System.out.println("敌人去血点1");
                }
              }
              for (int j = 0; j < blockList.size(); ++j) {
                Sprite tgtBlock = (Sprite)blockList.elementAt(j);
                if ((rectOverlap(projectileX - 20, projectileX + 40,
                  projectileY - 20, projectileY +
                  20, tgtBlock.posX, tgtBlock.posX + 16,
                  tgtBlock.posY, tgtBlock.posY + 16)) &&
                  (tgtBlock.lane == laneIndex))
                  tgtBlock.hp -= damage;
              }
            }
            else {
              target.hp -= damage;
              System.out.println("敌人去血点2");
            }

            // The hit effect's position depends on travel direction: a rightward shot offsets it
            // by the shot frame's width. Shots striking a type 5 enemy use effect 1.
            switch (dir)
            {
            case 1:
              switch (projectileId)
              {
              case 1:
              case 2:
              case 4:
                if (target.type == 5)
                  spawnActorEffect(effectActor, projectileX, projectileY + shotFrames[2][3], (byte)1);
                else {
                  spawnActorEffect(effectActor, projectileX, projectileY + shotFrames[2][3], (byte)3);
                }
                break;
              case 3:
              case 6:
                spawnActorEffect(effectActor, projectileX, projectileY + shotFrames[0][3], (byte)2);
                break;
              default:
                break;
              }
              break;
            case 2:
              switch (projectileId)
              {
              case 1:
              case 2:
              case 4:
                if (target.type == 5)
                  spawnActorEffect(effectActor, projectileX + shotFrames[2][2], projectileY + shotFrames[2][3], (byte)1);
                else {
                  spawnActorEffect(effectActor, projectileX + shotFrames[2][2], projectileY + shotFrames[2][3], (byte)4);
                }
                break;
              case 3:
              case 6:
                spawnActorEffect(effectActor, projectileX + shotFrames[0][2], projectileY + shotFrames[0][3], (byte)2);
                break;
              default:
                break;
              }
              break;
            default:
              break;
            }
            projectileList.removeElementAt(i);

            continue projectiles;
          }
        }
        // dir 1 travels left and tests the shot's left edge; dir 2 tests its right edge.
        switch (dir) {
        case 1:
          if (!tileMap.testFlagAtPixel(projectileX, projectileY, laneIndex) &&
            !collidesWithBlock(projectileX, projectileX + projectile.width, projectileY, projectileY + projectile.height, laneIndex)) {
            switch (projectileId) {
            // Id 0 is removed on its first update if no wall or block is hit, after one chance to
            // strike an enemy above.
            case 0:
              projectileList.removeElementAt(i);

              break;
            default:
              if (remainingDistance <= 0) {
                projectileList.removeElementAt(i);

                break;
              }
              // The arcing shot follows jumpOffsets. Once its y passes 320 its range is set to 0,
              // so the next frame removes it.
              if (projectileId == 6)
              {
                int stepIndex = stepCount + 1;
                if (stepIndex == jumpOffsets.length) {
                  stepIndex = (byte)(jumpOffsets.length - 1);
                }
                ((Sprite)projectileList.elementAt(i)).step = ((byte)stepIndex);

                ((Sprite)projectileList.elementAt(i)).posX -= jumpOffsets[stepIndex][0];
                ((Sprite)projectileList.elementAt(i)).posY += jumpOffsets[stepIndex][1];
                if (((Sprite)projectileList.elementAt(i)).posY > 320)
                  ((Sprite)projectileList.elementAt(i)).range = 0;
                break;
              }
              ((Sprite)projectileList.elementAt(i)).posX -= stepCount;

              ((Sprite)projectileList.elementAt(i)).range -= stepCount;
              break;
            }
            break;
          }
          // On striking a wall or block, plain shots damage the first block they overlap, and area
          // shots damage the whole box, as on an enemy hit.
          if ((projectileId != 3) && (projectileId != 6))
          {
            for (int j = 0; j < blockList.size(); ++j) {
              Sprite tgtBlock = (Sprite)blockList.elementAt(j);
              if ((tgtBlock.lane == laneIndex) &&
                (rectOverlap(projectileX, projectileX + projectile.width,
                projectileY, projectileY + projectile.height,
                tgtBlock.posX, tgtBlock.posX + 16,
                tgtBlock.posY, tgtBlock.posY + 16)))
              {
                tgtBlock.hp -= damage;
                break;
              }
            }
          }
          else
          {
            for (int j = 0; j < enemyList.size(); ++j) {
              Actor tgtEnemy = (Actor)enemyList.elementAt(j);
              if ((rectOverlap(projectileX - 20, projectileX + 40,
                projectileY - 20, projectileY +
                20, tgtEnemy.posX - 10, tgtEnemy.posX + 10,
                tgtEnemy.posY - 30, tgtEnemy.posY)) &&
                (laneIndex == tgtEnemy.lane)) {
                tgtEnemy.hp -= damage;
                System.out.println("敌人去血点3");
              }
            }
            for (int j = 0; j < blockList.size(); ++j) {
              Sprite tgtBlock = (Sprite)blockList.elementAt(j);
              if ((rectOverlap(projectileX - 20, projectileX + 40,
                projectileY - 20, projectileY +
                20, tgtBlock.posX, tgtBlock.posX + 16,
                tgtBlock.posY, tgtBlock.posY + 16)) &&
                (tgtBlock.lane == laneIndex))
                tgtBlock.hp -= damage;
            }
          }
          switch (projectileId) {
          case 1:
          case 2:
          case 4:
            spawnActorEffect(effectActor, projectileX, projectileY + shotFrames[2][3], (byte)1);
            break;
          case 3:
          case 6:
            spawnActorEffect(effectActor, projectileX, projectileY + shotFrames[0][3], (byte)2);
            break;
          default:
            break;
          }
          // Removes the shot after a wall or block strike.
          projectileList.removeElementAt(i);
          break;
        case 2:
          if (!tileMap.testFlagAtPixel(projectileX +
            projectile.width, projectileY, laneIndex) &&
            !collidesWithBlock(projectileX, projectileX + projectile.width, projectileY, projectileY + projectile.height, laneIndex)) {
            switch (projectileId) {
            case 0:
              projectileList.removeElementAt(i);

              break;
            default:
              if (remainingDistance <= 0) {
                projectileList.removeElementAt(i);

                break;
              }
              if (projectileId == 6)
              {
                int stepIndex = stepCount + 1;
                if (stepIndex == jumpOffsets.length) {
                  stepIndex = (byte)(jumpOffsets.length - 1);
                }
                ((Sprite)projectileList.elementAt(i)).step = ((byte)stepIndex);

                ((Sprite)projectileList.elementAt(i)).posX += jumpOffsets[stepIndex][0];
                ((Sprite)projectileList.elementAt(i)).posY += jumpOffsets[stepIndex][1];
                if (((Sprite)projectileList.elementAt(i)).posY > 320)
                  ((Sprite)projectileList.elementAt(i)).range = 0;
                break;
              }
              ((Sprite)projectileList.elementAt(i)).posX += stepCount;

              ((Sprite)projectileList.elementAt(i)).range -= stepCount;
              break;
            }
            break;
          }
          if ((projectileId != 3) && (projectileId != 6))
          {
            for (int j = 0; j < blockList.size(); ++j) {
              Sprite tgtBlock = (Sprite)blockList.elementAt(j);
              if ((tgtBlock.lane == laneIndex) &&
                (rectOverlap(projectileX, projectileX + projectile.width,
                projectileY, projectileY + projectile.height,
                tgtBlock.posX, tgtBlock.posX + 16,
                tgtBlock.posY, tgtBlock.posY + 16)))
              {
                tgtBlock.hp -= damage;
                break;
              }
            }
          }
          else
          {
            for (int j = 0; j < enemyList.size(); ++j) {
              Actor tgtEnemy = (Actor)enemyList.elementAt(j);
              if ((rectOverlap(projectileX - 20, projectileX + 40,
                projectileY - 20, projectileY +
                20, tgtEnemy.posX - 10, tgtEnemy.posX + 10,
                tgtEnemy.posY - 30, tgtEnemy.posY)) &&
                (laneIndex == tgtEnemy.lane)) {
                tgtEnemy.hp -= damage;
                System.out.println("敌人去血点4");
              }
            }
            for (int j = 0; j < blockList.size(); ++j) {
              Sprite tgtBlock = (Sprite)blockList.elementAt(j);
              if ((rectOverlap(projectileX - 20, projectileX + 40,
                projectileY - 20, projectileY +
                20, tgtBlock.posX, tgtBlock.posX + 16,
                tgtBlock.posY, tgtBlock.posY + 16)) &&
                (tgtBlock.lane == laneIndex))
                tgtBlock.hp -= damage;
            }
          }
          switch (projectileId) {
          case 1:
          case 2:
          case 4:
            spawnActorEffect(effectActor, projectileX + shotFrames[2][2], projectileY + shotFrames[2][3], (byte)1);
            break;
          case 3:
          case 6:
            spawnActorEffect(effectActor, projectileX + shotFrames[0][2], projectileY +
              shotFrames[0][3], (byte)2);
            break;
          default:
            break;
          }
          projectileList.removeElementAt(i);
          break;
        default:
          break;
        }
        break;
      case 1:
        // Enemy shots use the same hit box against the hero and pass through a dead hero.
        if ((rectOverlap(projectileX, projectileX + projectile.width, projectileY, projectileY +
          projectile.height, hero.posX - 10, hero.posX + 10, hero.posY - 30, hero.posY) &&
          (laneIndex == hero.lane) && (!hero.dead))) {
          hero.hp -= damage;
          switch (dir)
          {
          case 1:
            switch (projectileId)
            {
            case 50:
            case 51:
            case 52:
            case 53:
              spawnActorEffect(effectActor, projectileX, projectileY + shotFrames[3][3], (byte)3);
              break;
            case 54:
              spawnActorEffect(effectActor, projectileX - 5, projectileY + shotFrames[3][3] + 20, (byte)2);
              break;
            default:
              break;
            }
            break;
          case 2:
            switch (projectileId)
            {
            case 50:
            case 51:
            case 52:
            case 53:
              spawnActorEffect(effectActor, projectileX + shotFrames[3][2], projectileY + shotFrames[3][3], (byte)4);
              break;
            case 54:
              spawnActorEffect(effectActor, projectileX + 20, projectileY + shotFrames[3][3] + 20, (byte)2);
              break;
            default:
              break;
            }
            break;
          default:
            break;
          }
          projectileList.removeElementAt(i);
          continue projectiles;
        }
        // Enemy shots stop at walls but pass through blocks. The rightward test uses the width of
        // shot frame 2 as the leading edge.
        switch (dir) {
        case 1:
          if (tileMap.testFlagAtPixel(projectileX, projectileY, laneIndex)) {
            projectileList.removeElementAt(i);
          }
          else if (remainingDistance <= 0) {
            projectileList.removeElementAt(i);
          }
          else {
            ((Sprite)projectileList.elementAt(i)).posX -= stepCount;

            ((Sprite)projectileList.elementAt(i)).range -= stepCount;
          }
          break;
        case 2:
          if (tileMap.testFlagAtPixel(projectileX +
            shotFrames[2][2], projectileY, laneIndex)) {
            projectileList.removeElementAt(i);
          }
          else if (remainingDistance <= 0) {
            projectileList.removeElementAt(i);
          } else {
            ((Sprite)projectileList.elementAt(i)).posX += stepCount;

            ((Sprite)projectileList.elementAt(i)).range -= stepCount;
          }
          break;
        default:
          break;
        }
        break;
      default:
        break;
      }
      // update runs on the projectile taken from this slot at the start of the loop, even if it
      // was removed this frame.
      projectile.update();
    }
  }

  /**
   * Restores an enemy's patrol distance by type when a walk ends. For type 5 the value is -1,
   * which makes its walks end at once.
   */
  private static void setActorSpeed(Actor enemy, byte type) {
    if (guard3 != Guard.keys[3]) {
      return;
    }
    switch (type) {
    case 3:
      enemy.patrol = 100;

      break;
    case 4:
      enemy.patrol = 50;

      break;
    case 5:
      enemy.patrol = -1;

      break;
    case -1:
      enemy.patrol = 50;
    }
  }

  /**
   * Restores, by type, the number of idle frames before an enemy turns and walks again.
   */
  private static void setActorDelay(Actor enemy, byte type) {
    if (guard7 != Guard.keys[7]) {
      return;
    }
    switch (type) {
    case 3:
      enemy.waitTime = 10;

      break;
    case 4:
      enemy.waitTime = 30;

      break;
    case 5:
      enemy.waitTime = 40;

      break;
    case -1:
      enemy.waitTime = 30;

      break;
    }
  }

  /**
   * Drops each falling pickup 10 px per frame until ground is found 5 px above its bottom edge,
   * then sets state 50 and stops moving it. When a full 10 px step would reach ground, it moves
   * only to the next 16 px row. Example: a bottom at y 42 tests 37, which is 5 into its row, so it
   * moves 11 to 53 and tests row start 48 on the next frame.
   */
  private void updateEffects()
  {
    if (guard6 != Guard.keys[6]) {
      return;
    }
    for (int i = 0; i < fxList.size(); ++i) {
      Sprite fx = (Sprite)fxList.elementAt(i);
      byte state = ((Sprite)fxList.elementAt(i)).state;
      int x = ((Sprite)fxList.elementAt(i)).posX;
      int y = ((Sprite)fxList.elementAt(i)).posY +
        fx.height;
      byte lane = ((Sprite)fxList.elementAt(i)).lane;

      switch (state) {
      case 49:
        if (!tileMap.testFlagAtPixel(x, y - 5, lane)) {
          fx.state = 49;

          if (!tileMap.testFlagAtPixel(x, y - 5 + 10, lane))
            fx.move(0, 10);
          else {
            fx.move(0, 16 - (y - 5) % 16);
          }
        }
        else
        {
          fx.state = 50;
        }
        break;
      default:
        break;
      }
    }
  }

  /**
   * Runs each enemy's state machine for one frame, but only for enemies within 120 px of the view
   * on either side. Action 49 falls to the ground and then idles (50); 50 counts waitTime down,
   * then turns and walks; 51 walks while there is ground ahead and patrol lasts; 52 attacks while
   * isPathBlocked reports the hero in sight. A dead enemy is scored, may drop a pickup and is
   * removed, and then the method returns, so at most one enemy dies per frame and the rest of the
   * list waits a frame.
   */
  private void updateEnemies()
  {
    if (guard0 != Guard.keys[0]) {
      return;
    }
    for (int i = 0; i < enemyList.size(); ++i) {
      Actor enemy = (Actor)enemyList.elementAt(i);
      // Fields are read once; the cases below branch on these values, not on changes made during
      // this frame.
      byte animState = ((Actor)enemyList.elementAt(i)).type;
      byte stateFlag = ((Actor)enemyList.elementAt(i)).action;
      byte orientation = ((Actor)enemyList.elementAt(i)).dir;
      int centerX = ((Actor)enemyList.elementAt(i)).posX;
      int centerY = ((Actor)enemyList.elementAt(i)).posY;
      byte layerIndex = ((Actor)enemyList.elementAt(i)).lane;
      byte sightRange = ((Actor)enemyList.elementAt(i)).sightRange;
      byte moveStep = ((Actor)enemyList.elementAt(i)).speed;
      byte currentHp = ((Actor)enemyList.elementAt(i)).hp;
      byte shotTimer = ((Actor)enemyList.elementAt(i)).cooldown;
      if ((centerX >= cameraX - 120) &&
        (centerX <= cameraX + viewportWidth + 120)) {
        switch (stateFlag) {
        case 49:
          if (!tileMap.testFlagAtPixel(centerX, centerY - 5, layerIndex) &&
            !collidesWithBlock(centerX - 7, centerX + 7, centerY - 5, centerY - 5, layerIndex))
          {
            enemy.action = 49;

            if (!tileMap.testFlagAtPixel(centerX, centerY - 5 + 10, layerIndex) &&
              !collidesWithBlock(centerX - 7, centerX + 7, centerY - 5 + 10, centerY - 5 + 10, layerIndex)) {
              enemy.move(0, 10);
              break;
            }
            // Landing snaps so that posY - 5 sits 1 px into the next 16 px row. From posY 30, 25
            // is 9 into its row, so the enemy moves 8 to 38, where 33 is 1 past row start 32.
            enemy.move(0, 16 - (centerY - 5) % 16 + 1);
            break;
          }
          enemy.action = 50;
          enemy.mode = 0;

          setActorAction(animState, orientation, stateFlag, enemy);

          break;
        default:
          switch (animState)
          {
          case -1:
          case 3:
          case 4:
          case 5:
            // On death, each type adds to its own counter and score, and the death effect is
            // picked by facing.
            if (currentHp <= 0) {
              switch (animState) {
              case -1:
                --summonCount;
                if (orientation == 1) spawnActorEffect(enemyC, centerX, centerY, (byte)54); else {
                  spawnActorEffect(enemyC, centerX, centerY, (byte)55);
                }
                ++stats[2]; scoreValue += 5;
                break;
              case 3:
                --enemyCountA;
                if (orientation == 1) spawnActorEffect(enemyA, centerX, centerY, (byte)50); else {
                  spawnActorEffect(enemyA, centerX, centerY, (byte)51);
                }
                ++stats[3]; scoreValue += 8;
                break;
              case 4:
                if (orientation == 1) spawnActorEffect(enemyB, centerX, centerY, (byte)52); else {
                  spawnActorEffect(enemyB, centerX, centerY, (byte)53);
                }
                ++stats[2]; scoreValue += 5;
                break;
              case 5:
                spawnActorEffect(effectActor, centerX, centerY, (byte)2);
                ++stats[4]; scoreValue += 15;
                break;
              default:
                break;
              }

              // A kill made while the hero holds weapon 0 adds another 10 and counts in stats[5].
              if (hero.weapon == 0) {
                ++stats[5]; scoreValue += 10;
              }

              // The drop chance is 20 % while slot 0 is in use and 5 % otherwise; either way the
              // drop is a health or weapon pickup with equal odds.
              if (weaponSlot == 0) {
                if (randomInt(0, 99) < 20) {
                  if (randomInt(0, 99) < 50)
                    spawnEffect(centerX - 10, centerY - 30, layerIndex, (byte)0);
                  else
                    spawnEffect(centerX - 10, centerY - 30, layerIndex, (byte)1);
                }
              }
              else if (randomInt(0, 99) < 5) {
                if (randomInt(0, 99) < 50)
                  spawnEffect(centerX - 10, centerY - 30, layerIndex, (byte)0);
                else {
                  spawnEffect(centerX - 10, centerY - 30, layerIndex, (byte)1);
                }
              }

              enemyList.removeElementAt(i);

              return;
            }

            switch (stateFlag)
            {
            case 50:
              // With the hero in sight and alive, the enemy switches to attacking.
              if (isPathBlocked(centerX, centerY, orientation, layerIndex, sightRange) &&
                (!hero.dead)) {
                enemy.action = 52;
                continue;
              }
              // Counts down idle frames. At zero the wait is restored, and the enemy turns round
              // and starts walking.
              enemy.waitTime--;
              setActorAction(animState, orientation, stateFlag, enemy);
              if (enemy.waitTime == 0) {
                setActorDelay(enemy, animState);
                enemy.action = 51;

                if (orientation == 1) {
                  enemy.dir = 2;
                  continue;
                }
                enemy.dir = 1;
              }
              continue;
            case 51:
              if (isPathBlocked(centerX, centerY, orientation, layerIndex, sightRange) &&
                (!hero.dead)) {
                enemy.action = 52;
                continue;
              }
              switch (orientation) {
              case 1:
                // Walks left only when there is no wall at head height 10 px ahead, there is
                // ground (tile or block) under the next step, and no block is at head height.
                // Otherwise, or when patrol runs out, it goes idle with patrol restored. Type 5
                // has speed 0 and patrol -1, so its walk ends at once and it only turns at each
                // idle timeout.
                if (!tileMap.testFlagAtPixel(centerX - 10, centerY - 10, layerIndex) &&
                  (tileMap.testFlagAtPixel(centerX - moveStep * 2, centerY, layerIndex) ||
                  collidesWithBlock(centerX - 10 - moveStep, centerX + 10 - moveStep, centerY - 5, centerY - 5, layerIndex)) &&
                  !collidesWithBlock(centerX - 10, centerX - 10, centerY - 20, centerY - 10, layerIndex)) {
                  enemy.move(-moveStep, 0);

                  setActorAction(animState, orientation, stateFlag, enemy);
                  enemy.patrol -= moveStep;
                  if (enemy.patrol < 0) {
                    setActorSpeed(enemy, animState);
                    enemy.action = 50;
                  }
                  continue;
                }
                setActorSpeed(enemy, animState);
                enemy.action = 50;
                continue;
              case 2:
                if (!tileMap.testFlagAtPixel(centerX + 10, centerY - 10, layerIndex) &&
                  (tileMap.testFlagAtPixel(centerX + moveStep * 2, centerY, layerIndex) ||
                  collidesWithBlock(centerX - 10 + moveStep, centerX + 10 + moveStep, centerY - 5, centerY - 5, layerIndex)) &&
                  !collidesWithBlock(centerX + 10, centerX + 10, centerY - 20, centerY - 10, layerIndex)) {
                  enemy.move(moveStep, 0);

                  setActorAction(animState, orientation, stateFlag, enemy);
                  enemy.patrol -= moveStep;
                  if (enemy.patrol < 0) {
                    setActorSpeed(enemy, animState);
                    enemy.action = 50;
                  }
                  continue;
                }
                setActorSpeed(enemy, animState);
                enemy.action = 50;
                continue;
              default:
                continue;
              }
            case 52:
              // A dead hero sends attackers back to walking.
              if (hero.dead) {
                enemy.action = 51;
                enemy.mode = 0;
                setActorAction(animState, orientation, enemy.action, enemy);
                enemy.frame = 0;
                if (animState == 5) {
                  setActorDelay(enemy, animState);
                }
                continue;
              }
              // Leaves the attack when the hero is out of sight ahead: it walks on if the hero is
              // not behind either, or else turns round. A type 5 enemy leaves only while its
              // cooldown is above zero, so a shot or burst under way at or below zero is finished
              // even after the hero leaves sight.
              if (!isPathBlocked(centerX, centerY, orientation, layerIndex, sightRange) && animState != 5 ||
                !isPathBlocked(centerX, centerY, orientation, layerIndex, sightRange) && animState == 5 && shotTimer > 0)
              {
                if (!isPathBlocked(centerX, centerY, oppositeDirection(orientation), layerIndex, sightRange) && !hero.dead) {
                  enemy.action = 51;
                  enemy.mode = 0;
                  setActorAction(animState, orientation, enemy.action, enemy);
                  enemy.frame = 0;
                  if (animState == 5) {
                    setActorDelay(enemy, animState);
                  }
                  continue;
                }
                enemy.dir = oppositeDirection(orientation);
                continue;
              }
              setActorAction(animState, orientation, stateFlag, enemy);
              switch (animState)
              {
              case -1:
                // Firing for types -1, 3 and 4: while cooldown is above zero the attack animation
                // is held at frame 0 and cooldown counts down. Once it reaches zero, the shot
                // fires when the animation reaches frame 1 and cooldown is reset: 10 for -1, 5 for
                // 3, 20 for 4.
                if (shotTimer > 0) {
                  setActorAction(animState, orientation, stateFlag, enemy);
                  enemy.frame = 0;
                  enemy.cooldown--;
                  continue;
                }
                if (enemy.frame == 1) {
                  switch (orientation) {
                  case 1:
                    spawnProjectile((byte)1, layerIndex, (byte)52, (byte)1, centerX - 18 - shotFrames[3][2], centerY - 23 + 2);
                    break;
                  case 2:
                    spawnProjectile((byte)1, layerIndex, (byte)52, (byte)2, centerX + 18, centerY - 23 + 2);
                    break;
                  default:
                    break;
                  }

                  enemy.cooldown = 10;
                }
                continue;
              case 3:
                // Types 3 and 4 can summon. While mode is 2 they hold a pose for summonTimer
                // frames. Otherwise, with a 2 % (type 3) or 1 % (type 4) chance per frame and
                // fewer than 3 summoned enemies alive, spawnEnemyShot adds one and the 50-frame
                // pose starts.
                if (enemy.mode == 2) {
                  setActorAction(animState, orientation, 50, enemy);
                  if (--enemy.summonTimer <= 0) {
                    enemy.mode = 0;
                  }
                  continue;
                }
                if ((randomInt(0, 99) < 2) && (summonCount < 3) && (enemy.mode == 0))
                {
                  spawnEnemyShot(centerX, orientation, layerIndex);

                  ++summonCount;
                  enemy.summonTimer = 50;
                  enemy.mode = 2;
                  continue;
                }
                if (shotTimer > 0) {
                  setActorAction(animState, orientation, stateFlag, enemy);
                  enemy.frame = 0;
                  enemy.cooldown--;
                  continue;
                }
                if (enemy.frame == 1) {
                  switch (orientation) {
                  case 1:
                    spawnProjectile((byte)1, layerIndex, (byte)50, (byte)1, centerX - 18 - shotFrames[3][2], centerY - 23);
                    break;
                  case 2:
                    spawnProjectile((byte)1, layerIndex, (byte)50, (byte)2, centerX + 18, centerY - 23);
                    break;
                  default:
                    break;
                  }

                  enemy.cooldown = 5;
                }
                continue;
              case 4:
                if (enemy.mode == 2) {
                  setActorAction(animState, orientation, 99, enemy);
                  if (--enemy.summonTimer <= 0) {
                    enemy.mode = 0;
                  }
                  continue;
                }
                if ((randomInt(0, 99) < 1) && (summonCount < 3) && (enemy.mode == 0))
                {
                  spawnEnemyShot(centerX, orientation, layerIndex);

                  ++summonCount;
                  enemy.summonTimer = 50;
                  enemy.mode = 2;
                  continue;
                }
                if (shotTimer > 0) {
                  setActorAction(animState, orientation, stateFlag, enemy);
                  enemy.frame = 0;
                  enemy.cooldown--;
                  continue;
                }
                if (enemy.frame == 1) {
                  switch (orientation) {
                  case 1:
                    spawnProjectile((byte)1, layerIndex, (byte)51, (byte)1, centerX - 18 - shotFrames[3][2], centerY - 23);
                    break;
                  case 2:
                    spawnProjectile((byte)1, layerIndex, (byte)51, (byte)2, centerX + 18, centerY - 23);
                    break;
                  default:
                    break;
                  }

                  enemy.cooldown = 20;
                }
                continue;
              case 5:
                // Type 5 variant 0: after its cooldown it fires one shot of id 53, with a muzzle
                // effect, on animation frame 3. On frame 4 it picks the next pattern: variant 0
                // with cooldown 30 for 74 of 100 draws, otherwise variant 1 with cooldown 40.
                switch (enemy.variant) {
                case 0:
                  if (shotTimer > 0) {
                    setActorAction(animState, orientation, 50, enemy);
                    enemy.cooldown--;
                    continue;
                  }
                  if (enemy.frame == 3) {
                    switch (orientation) {
                    case 1:
                      spawnProjectile((byte)1, layerIndex, (byte)53, (byte)1, centerX - 18 - shotAltFrames[0][2], centerY - 23);
                      spawnActorEffect(enemyD, centerX - 18, centerY - 23, (byte)100);
                      break;
                    case 2:
                      spawnProjectile((byte)1, layerIndex, (byte)53, (byte)2, centerX + 18, centerY - 23);
                      spawnActorEffect(enemyD, centerX + 18, centerY - 23, (byte)100);
                      break;
                    default:
                      break;
                    }
                  }
                  if (enemy.frame == 4) {
                    if (randomInt(0, 99) < 74) {
                      enemy.variant = 0;
                      enemy.cooldown = 30;
                      continue;
                    }
                    enemy.variant = 1;
                    enemy.cooldown = 40;
                  }
                  continue;
                // Variant 1 burst: after the wait, cooldown keeps counting down from 0 to -99, and
                // a shot of id 54 fires whenever it is a multiple of 4 (0, -4, ..., -96). That is
                // 25 shots over 100 frames. At -100 the next pattern is picked as for variant 0.
                case 1:
                  if (shotTimer > 0) {
                    setActorAction(animState, orientation, 50, enemy);
                    enemy.frame = 2;
                    enemy.cooldown--;
                    continue;
                  }
                  enemy.frame = 3;
                  if (shotTimer <= 0 && shotTimer > -100) {
                    if (shotTimer % 4 == 0) {
                      switch (orientation) {
                      case 1:
                        spawnProjectile((byte)1, layerIndex, (byte)54, (byte)1, centerX - 18 - shotAltFrames[1][2], centerY - 23 - 2);
                        break;
                      case 2:
                        spawnProjectile((byte)1, layerIndex, (byte)54, (byte)2, centerX + 18, centerY - 23 - 2);
                        break;
                      default:
                        break;
                      }
                    }
                    enemy.cooldown--;
                    continue;
                  }
                  if (randomInt(0, 99) < 74) {
                    enemy.variant = 0;
                    enemy.cooldown = 30;
                    continue;
                  }
                  enemy.variant = 1;
                  enemy.cooldown = 40;
                  continue;
                default:
                  continue;
                }
              default:
                continue;
              }
            default:
              continue;
            }
          default:
            continue;
          }
        }
      }
    }
  }

  /**
   * Spawns a summoned enemy near the hero, not a shot. For a summoner facing left (dir 1), draws 0
   * to 2 (30 %) place it 10 to 50 px left of the hero facing right, 3 to 6 (40 %) between the hero
   * and the summoner facing left, and 7 to 9 (30 %) up to 50 px right of the summoner facing left.
   * Facing right mirrors this with 40 %, 30 % and 30 %. Math.min and Math.max keep the middle
   * range's low end at or below its high end.
   */
  private void spawnEnemyShot(int xPos, byte dir, byte lane)
  {
    if (guard6 != Guard.keys[6]) {
      return;
    }
    int type = randomInt(0, 9);
    switch (dir) {
    case 1:
      if (type < 3)
        spawnEnemy(randomInt(hero.posX - 50, hero.posX - 10), lane, (byte)2);
      else if (type < 7)
        spawnEnemy(randomInt(Math.min(hero.posX + 10, xPos), xPos), lane, (byte)1);
      else {
        spawnEnemy(randomInt(xPos, xPos + 50), lane, (byte)1);
      }
      break;
    case 2:
      if (type < 4)
        spawnEnemy(randomInt(hero.posX + 10, hero.posX + 50), lane, (byte)1);
      else if (type < 7)
        spawnEnemy(randomInt(xPos, Math.max(xPos, hero.posX - 10)), lane, (byte)2);
      else
        spawnEnemy(randomInt(xPos - 50, xPos), lane, (byte)2);
    }
  }

  /**
   * Advances the hero's current action by one frame: 0 vertical travel, 1 jump rise, 2 fall after
   * a jump, 3 landing, 4 pickup in progress, 49 initial drop, 52 firing. Cases that end with break
   * fall through to setHeroAction, so the animation matches the new action. Cases that return
   * leave the animation the input handler set.
   */
  private void updateHero()
  {
    if (guard6 != Guard.keys[6]) {
      return;
    }
    switch (hero.action) {
    case 0:
      // Vertical travel moves hero.speed px per frame toward the remaining slideDistance, with the
      // last step shortened. Example: 32 px at speed 5 takes seven frames (5 px six times, then
      // 2), after which the hero stands idle.
      if (slideDistance > 0) {
        if (slideDistance > hero.speed)
          hero.move(0, -hero.speed);
        else {
          hero.move(0, -slideDistance);
        }
        slideDistance -= hero.speed;
        if (slideDistance < 0) slideDistance = 0;
      }
      else if (slideDistance < 0) {
        if (-slideDistance > hero.speed)
          hero.move(0, hero.speed);
        else {
          hero.move(0, -slideDistance);
        }
        slideDistance += hero.speed;
        if (slideDistance > 0) slideDistance = 0;
      }
      if (slideDistance == 0) {
        hero.action = 50;
      }
      return;
    case 1:
      // Rises while moveTimer is under 35, slowing by 1 px per frame down to a minimum of 4. From
      // jumpSpeed 10 the steps are 10, 9, 8, 7 and 6, a 40 px rise over five frames; then the fall
      // starts.
      if (moveTimer < 35) {
        hero.move(0, -hero.jumpSpeed);

        moveTimer += hero.jumpSpeed;
        if (hero.jumpSpeed > 4) {
          hero.jumpSpeed -= 1;
        }
        return;
      }
      moveTimer = 0;
      hero.action = 2;
      return;
    case 2:
      // Falls with jumpSpeed growing by 1 up to 10 px per frame. When the next step would reach
      // ground it snaps to 1 px past the next 16 px row, and once ground is found it lands (action
      // 3).
      if (!tileMap.testFlagAtPixel(hero.posX, hero.posY - 5, hero.lane) &&
        !collidesWithBlock(hero.posX - 7, hero.posX + 7, hero.posY - 5,
        hero.posY - 5, hero.lane)) {
        hero.action = 2;
        if (!tileMap.testFlagAtPixel(hero.posX, hero.posY - 5 + hero.jumpSpeed, hero.lane) &&
          !collidesWithBlock(hero.posX - 7, hero.posX + 7, hero.posY - 5 + hero.jumpSpeed,
          hero.posY - 5 + hero.jumpSpeed, hero.lane)) {
          hero.move(0, hero.jumpSpeed);
          if (hero.jumpSpeed < 10)
            hero.jumpSpeed += 1;
          return;
        }
        hero.move(0, 16 - (hero.posY - 5) % 16 + 1);
        return;
      }
      hero.action = 3;
      break;
    case 3:
      // Landing lasts until the landing animation reaches frame 2.
      if (hero.frame == 2) {
        hero.action = 50;
      }
      return;
    case 4:
      // Pickup action: progress grows by 5 per frame while the down key stays held, so it
      // completes after 20 frames. On completion the map flag is cleared, the key item is used up,
      // coinCount drops for mode-4 levels and a marker is shown. handlePlayerInput cancels the
      // action when the key is released.
      if (specialState[0] >= 100) {
        --coinCount;
        spawnEffect(specialState[1], specialState[2] - 20, hero.lane, (byte)100);

        // Pickup flag 2 or 3 belongs to flag tile 11 or 12.
        tileMap.clearFlagAtPixel(specialState[1], specialState[2], specialState[3] + 9);
        if (specialState[3] == 2) {
          weaponSlots[3][0] = -111;
        }
        else if (specialState[3] == 3) {
          weaponSlots[4][0] = -111;
        }
        hero.mode = 0;
        hero.action = 50;
        return;
      }
      hero.mode = 10;
      specialState[0] += 5;
      hero.progress = (byte)specialState[0];
      return;
    case 49:
      // Initial drop of 10 px per frame with the same 16 px snap; on landing the hero stands idle
      // with mode 0.
      if (!tileMap.testFlagAtPixel(hero.posX, hero.posY - 5, hero.lane) &&
        !collidesWithBlock(hero.posX - 7, hero.posX + 7, hero.posY - 5,
        hero.posY - 5, hero.lane)) {
        hero.action = 49;
        if (!tileMap.testFlagAtPixel(hero.posX, hero.posY - 5 + 10, hero.lane) &&
          !collidesWithBlock(hero.posX - 7, hero.posX + 7, hero.posY - 5 + 10,
          hero.posY - 5 + 10, hero.lane)) {
          hero.move(0, 10);
          return;
        }
        hero.move(0, 16 - (hero.posY - 5) % 16 + 1);
        return;
      }
      hero.action = 50;
      hero.mode = 0;
      break;
    case 52:
      switch (hero.weapon) {
      // Weapon 0 strikes once, on animation frame 3, and then returns to idle.
      case 0:
        if (hero.frame == 3) {
          switch (hero.dir) {
          case 1:
            spawnProjectile((byte)0, hero.lane, (byte)0, (byte)1, hero.posX - 18 - 7, hero.posY - 23);
            break;
          case 2:
            spawnProjectile((byte)0, hero.lane, (byte)0, (byte)2, hero.posX - 18 + 7 + 5, hero.posY - 23);
            break;
          default:
            break;
          }
          hero.action = 50;
        }
        break;
      // The other weapons hold the firing animation at frame 0 while cooldown counts down. Then
      // they fire on frame 1 (weapons 1 and 3) or on frames 1 and 3 (weapons 2, 4 and 5).
      // Cooldowns after a shot are 5 for weapon 1, 3 for 2, 12 for 3, and 2 for 4 and 5.
      case 1:
        if (hero.cooldown > 0) {
          setHeroAction(hero.dir, hero.weapon, hero.action);
          hero.frame = 0;
          hero.cooldown--;
          break;
        }
        if (hero.frame == 1) {
          switch (hero.dir) {
          case 1:
            spawnProjectile((byte)0, hero.lane, (byte)1, (byte)1, hero.posX - 18 - shotFrames[2][2], hero.posY - 23);
            break;
          case 2:
            spawnProjectile((byte)0, hero.lane, (byte)1, (byte)2, hero.posX + 18, hero.posY - 23);
            break;
          default:
            break;
          }
          hero.cooldown = 5;
        }
        break;
      case 2:
        if (hero.cooldown > 0) {
          setHeroAction(hero.dir, hero.weapon, hero.action);
          hero.frame = 0;
          hero.cooldown--;
          break;
        }
        if (hero.frame != 3 && hero.frame != 1) {
          break;
        }
        switch (hero.dir) {
        case 1:
          spawnProjectile((byte)0, hero.lane, (byte)2, (byte)1, hero.posX - 18 - shotFrames[2][2], hero.posY - 23 + 3);
          break;
        case 2:
          spawnProjectile((byte)0, hero.lane, (byte)2, (byte)2, hero.posX + 18, hero.posY - 23 + 3);
          break;
        default:
          break;
        }
        // Spends ammo. It may switch the weapon, and the setHeroAction call at the end reflects
        // that.
        updateHeroAction();
        hero.cooldown = 3;
        break;
      case 3:
        if (hero.cooldown > 0) {
          setHeroAction(hero.dir, hero.weapon, hero.action);
          hero.frame = 0;
          hero.cooldown--;
          break;
        }
        if (hero.frame == 1) {
          switch (hero.dir) {
          case 1:
            spawnProjectile((byte)0, hero.lane, (byte)3, (byte)1, hero.posX - 18 - shotFrames[0][2], hero.posY - 23 + 2);
            break;
          case 2:
            spawnProjectile((byte)0, hero.lane, (byte)3, (byte)2, hero.posX + 18, hero.posY - 23 + 2);
            break;
          default:
            break;
          }
          updateHeroAction();
          hero.cooldown = 12;
        }
        break;
      case 4:
        if (hero.cooldown > 0) {
          setHeroAction(hero.dir, hero.weapon, hero.action);
          hero.frame = 0;
          hero.cooldown--;
          break;
        }
        if (hero.frame != 3 && hero.frame != 1) {
          break;
        }
        switch (hero.dir) {
        case 1:
          spawnProjectile((byte)0, hero.lane, (byte)4, (byte)1, hero.posX - 18 - shotFrames[2][2], hero.posY - 23 + 3);
          break;
        case 2:
          spawnProjectile((byte)0, hero.lane, (byte)4, (byte)2, hero.posX + 18, hero.posY - 23 + 3);
          break;
        default:
          break;
        }
        updateHeroAction();
        hero.cooldown = 2;
        break;
      case 5:
        if (hero.cooldown > 0) {
          setHeroAction(hero.dir, hero.weapon, hero.action);
          hero.frame = 0;
          hero.cooldown--;
          break;
        }
        if (hero.frame != 3 && hero.frame != 1) {
          break;
        }
        switch (hero.dir) {
        case 1:
          // The arcing shot starts nearer the hero than the other shots: 20 px further right when
          // facing left, 27 px further left when facing right.
          spawnProjectile((byte)0, hero.lane, (byte)6, (byte)1, hero.posX - 18 - shotFrames[2][2] + 20, hero.posY - 23 + 3);
          break;
        case 2:
          spawnProjectile((byte)0, hero.lane, (byte)6, (byte)2, hero.posX + 18 - 27, hero.posY - 23 + 3);
          break;
        default:
          break;
        }
        updateHeroAction();
        hero.cooldown = 2;
        break;
      default:
        break;
      }
      break;
    default:
      return;
    }
    setHeroAction(hero.dir, hero.weapon, hero.action);
  }

  /**
   * Advances the timed and simulated states each frame, after input has been handled: logo timing
   * (0), stage loading (2), play (3), end of briefing (22), death fade (25) and the result-screen
   * delay (27).
   */
  private void updateGameState()
  {
    if (guard1 != Guard.keys[1]) {
      return;
    }
    switch (state) {
    case 0:
      // Logos change at ticks 25 and 50. At 75 the menu assets load and the music prompt (state 6)
      // appears. At 80 ms a tick, that is 2, 4 and 6 seconds.
      ++introTicks;
      switch (introTicks) {
      case 25:
        introFrame = 1;
        return;
      case 50:
        introFrame = 2;
        return;
      case 75:
        loadStage(1);
        state = 6;
        break;
      default:
        break;
      }
      return;
    case 1:
      return;
    case 2:
      // One loading step per frame, until step 90 moves to the shop.
      loadStage(3);
      return;
    case 3:
      // Order within a play frame: camera, blocks, pickups, hero, projectiles, enemies, effect
      // cleanup. Blocks broken by the previous frame's shots are resolved before anything moves.
      updateCamera();
      updateBlocks();
      updateEffects();
      updateHero();
      updateProjectiles();
      updateEnemies();
      removeDeadEffects();
      // Death is handled only when the hero is not rising or falling from a jump, so the fall ends
      // first. The death animation plays once, and state 25 lets the world run on for 30 frames.
      if (hero.hp <= 0 && hero.action != 2 && hero.action != 1) {
        switch (hero.dir) {
        case 1:
          hero.setAnimation(56, Actor.PLAY_ONCE, 1);
          break;
        case 2:
          hero.setAnimation(55, Actor.PLAY_ONCE, 1);
          break;
        default:
          break;
        }
        hero.dead = true;
        fadeTimer = 0;
        state = 25;
        return;
      }

      // Each level has its own objective: mode 2 needs every type 3 enemy killed, mode 4 every
      // pickup flag used, mode 1 the right edge reached. Levels 4, 5 and 8 only need the edge. For
      // the others, awardReward runs every frame once the objective holds, and finishes the stage
      // only when the hero also reaches the edge. Finishing adds 1000 money and shows state 23.
      switch (levelIndex) {
      case 0:
        if (checkLevelComplete((byte)2)) {
          awardReward();
          return;
        }
        break;
      case 1:
        if (checkLevelComplete((byte)4)) {
          awardReward();
          return;
        }
        break;
      case 2:
        if (checkLevelComplete((byte)4)) {
          awardReward();
          return;
        }
        break;
      case 3:
        if (checkLevelComplete((byte)2)) {
          awardReward();
          return;
        }
        break;
      case 4:
      case 5:
        if (checkLevelComplete((byte)1)) {
          state = 23; money += 1000;
          moneyText = "$" + money;
          return;
        }
        break;
      case 6:
        if (checkLevelComplete((byte)2)) {
          awardReward();
          return;
        }
        break;
      case 7:
        if (checkLevelComplete((byte)4)) {
          awardReward();
          return;
        }
        break;
      case 8:
        if (checkLevelComplete((byte)1)) {
          state = 23; money += 1000;
          moneyText = "$" + money;
          return;
        }
        break;
      case 9:
        if (checkLevelComplete((byte)4)) {
          awardReward();
          return;
        }
        break;
      default:
        return;
      }
      break;
    case 22:
      // The briefing moves on to play by itself once the text has run to its end, and starts the
      // stage clock.
      if (textScroller.atEnd()) {
        textScroller.release();
        state = 3;
        stageStartTime = System.currentTimeMillis();
        return;
      }
      break;
    case 25:
      updateBlocks();
      updateEffects();
      updateProjectiles();

      updateEnemies();
      removeDeadEffects();

      ResourceManager.updateSprites();

      // After 30 frames (2.4 s) the ending screen is shown with endingIndex 1.
      if (++fadeTimer >= 30) {
        loadStage(24);
        endingIndex = 1;
        state = 24;
      }
      break;
    case 27:
      // pauseFrames blocks input on the result screen until it runs out.
      if (pauseFrames > 0) {
        --pauseFrames;
        return;
      }
      break;
    default:
      break;
    }
  }

  /**
   * Marks the objective as met, which makes the HUD blink its marker. If the hero is also within
   * 16 px of the map's right end, it completes the stage and adds 1000 money.
   */
  private void awardReward()
  {
    if (guard2 != Guard.keys[2]) {
      return;
    }
    alertShown = true;

    if (checkLevelComplete((byte)1)) {
      state = 23;

      money += 1000;
      moneyText = "$" + money;
    }
  }

  /**
   * Moves left by speed but never past x 10: at x 13 with speed 5 the hero moves 3.
   */
  private void moveHeroLeft()
  {
    if (guard2 != Guard.keys[2]) {
      return;
    }
    if (hero.posX > hero.speed + 10)
      hero.move(-hero.speed, 0);
    else if (hero.posX > 10)
      hero.move(-(hero.posX - 10), 0);
  }

  /**
   * Mirror of moveHeroLeft: stops 10 px from the right end of the map.
   */
  private void moveHeroRight()
  {
    if (guard2 != Guard.keys[2]) {
      return;
    }
    if (hero.posX < tileMap.getSize(tileMap.activeLayer) - 10 - hero.speed)
      hero.move(hero.speed, 0);
    else if (hero.posX < tileMap.getSize(tileMap.activeLayer) - 10)
      hero.move(tileMap.getSize(tileMap.activeLayer) - 10 - hero.posX, 0);
  }

  /**
   * Boxes are given as (left, right, top, bottom), first a and then b. The comparisons are strict,
   * so boxes that only touch at an edge do not overlap. Returns false when the guard check fails.
   */
  private static boolean rectOverlap(int ax1, int ax2, int ay1, int ay2, int bx1, int bx2, int by1, int by2)
  {
    if (guard2 != Guard.keys[2]) {
      return false;
    }
    return (ay2 > by1) && (ay1 < by2) && (ax2 > bx1) && (ax1 < bx2);
  }

  /**
   * Collects at most one pickup per frame: the first one of kind 0 to 3 whose box meets the hero's
   * (7 px either side, up to 25 px above the feet). Kind 0 restores full health, and kinds 2 and 3
   * mark weapon rows 3 and 4 as held.
   */
  private void checkPickups() {
    if (guard4 != Guard.keys[4]) {
      return;
    }
    for (int i = 0; i < fxList.size(); ++i) {
      Sprite pickup = (Sprite)fxList.elementAt(i);
      if (rectOverlap(hero.posX - 7, hero.posX + 7, hero.posY - 25, hero.posY, pickup.posX, pickup.posX + pickup.width, pickup.posY, pickup.posY + pickup.height))
      {
        switch (pickup.kind) {
        case 0:
          hero.hp = 127;
          System.out.println("加血点");
          fxList.removeElementAt(i);

          return;

        case 1:
          // A weapon pickup puts a random weapon in row 2: draws 0 and 4 to 6 give weapon 2 with
          // 40 shots, 1 to 3 weapon 4 with 60, and 7 to 9 weapon 3 with 7. It clears purchaseMade
          // so later stages start without the shop weapon, selects row 2, and takes back the slot
          // 0 speed bonus.
          purchaseMade = false;

          switch (randomInt(0, 9)) {
          case 0:
          case 4:
          case 5:
          case 6:
            weaponSlots[2][0] = 2; weaponSlots[2][1] = 40; break;
          case 1:
          case 2:
          case 3:
            weaponSlots[2][0] = 4; weaponSlots[2][1] = 60; break;
          case 7:
          case 8:
          case 9:
            weaponSlots[2][0] = 3; weaponSlots[2][1] = 7;
          }
          weaponSlot = 2;
          hero.weapon = weaponSlots[2][0];

          if (speedBoostFlag == 0) {
            hero.speed -= 2;
            speedBoostFlag = -1;
          }
          fxList.removeElementAt(i);

          return;

        case 2:
          weaponSlots[3][0] = 2;
          fxList.removeElementAt(i);

          return;

        case 3:
          weaponSlots[4][0] = 3;
          fxList.removeElementAt(i);

          return;
        default:
          break;
        }
      }
    }
  }

  /**
   * Input for the pause menu (state 5). Up and down move cursorIndex over three rows with
   * wraparound. Select acts on the row: 0 resumes play, 1 only toggles musicOn (the player is not
   * touched until play resumes), and 2 loads the title menu. Key code 8192 also resumes.
   */
  private void handleMainMenu()
  {
    if (guard1 != Guard.keys[1]) {
      return;
    }
    switch (pendingKey) {
    case 4:
      if (--cursorIndex < 0)
        cursorIndex = 2;
      break;
    case 32:
    case 4096:
      switch (cursorIndex) {
      case 0:
        state = 3;
        setMusicPlaying(musicOn);
        pendingKey = -1;
        return;
      case 1:
        musicOn = !musicOn;
        pendingKey = -1;
        return;
      case 2:
        // Returning to the title resets the stage, and starts the cover at animFrame 19 with
        // slideX 240, so drawCover shows its late frames without the slide-in.
        loadStage(1);
        setMusicPlaying(musicOn);

        state = 1;

        animFrame = 19;
        slideX = 240;
        if (menuImages == null) {
          menuImages = new Image[8];
          try {
            menuImages[0] = Image.createImage("/1.png");
            menuImages[1] = Image.createImage("/2.png");
            menuImages[2] = Image.createImage("/3.png");

            menuImages[3] = Image.createImage("/4.png");
            menuImages[4] = Image.createImage("/5.png");
            menuImages[5] = Image.createImage("/6.png");
            menuImages[6] = Image.createImage("/7.png");
            menuImages[7] = Image.createImage("/8.png");
          }
          catch (IOException iOException)
          {
            iOException.printStackTrace();
          }
        }
        pendingKey = -1;
        return;
      default:
        pendingKey = -1;
        return;
      }
    case 256:
      if (++cursorIndex == 3) {
        cursorIndex = 0;
      }
      break;
    case 8192:
      state = 3;
      setMusicPlaying(musicOn);
      break;
    default:
      break;
    }
    pendingKey = -1;
  }

  /**
   * Input for the list screen (state 4). Selecting an entry loads its section of /word.txt (ids 5,
   * 6, 7, 8 and 102 load sections 6, 7, 8, 2 and 9), lays it out over the full text area, and
   * shows it in state 21 from page 1. Key code 8192 goes back to the title.
   */
  private void handleCreditsScreen()
  {
    if (guard6 != Guard.keys[6]) {
      return;
    }
    switch (pendingKey) {
    case 4:
      if (--levelMenuIndex < 0)
        levelMenuIndex = (byte)(levelMenuItems.length - 1);
      break;
    case 32:
    case 4096:
      switch (levelMenuItems[levelMenuIndex]) {
      case 5:
        textScroller.load("/word.txt", 6);
        textScroller.layout(font, 1, screenWidth, screenHeight);
        scrollLine = 1;
        scrollMax = textScroller.pageCount;
        state = 21;
        break;
      case 6:
        textScroller.load("/word.txt", 7);
        textScroller.layout(font, 1, screenWidth, screenHeight);
        scrollLine = 1;
        scrollMax = textScroller.pageCount;
        state = 21;
        break;
      case 7:
        textScroller.load("/word.txt", 8);
        textScroller.layout(font, 1, screenWidth, screenHeight);
        scrollLine = 1;
        scrollMax = textScroller.pageCount;
        state = 21;
        break;
      case 8:
        textScroller.load("/word.txt", 2);
        textScroller.layout(font, 1, screenWidth, screenHeight);
        scrollLine = 1;
        scrollMax = textScroller.pageCount;
        state = 21;
        break;
      case 102:
        textScroller.load("/word.txt", 9);
        textScroller.layout(font, 1, screenWidth, screenHeight);
        scrollLine = 1;
        scrollMax = textScroller.pageCount;
        state = 21;
        break;
      default:
        break;
      }
      break;
    case 256:
      if (++levelMenuIndex == levelMenuItems.length) {
        levelMenuIndex = 0;
      }
      break;
    case 8192:
      state = 1;
      break;
    default:
      break;
    }
    pendingKey = -1;
  }

  /**
   * Pages the text of state 21 between 1 and scrollMax. Key code 8192 frees the text and goes back
   * to the list (state 4).
   */
  private void handleLevelMenu()
  {
    if (guard3 != Guard.keys[3]) {
      return;
    }
    switch (pendingKey)
    {
    case 4:
      scrollLine = scrollLine - 1 > 0 ? scrollLine - 1 : 1;
      break;
    case 256:
      scrollLine = scrollLine + 1 > scrollMax ? scrollMax : scrollLine + 1;
      break;
    case 8192:
      textScroller.release();

      state = 4;

      break;
    default:
      break;
    }
    pendingKey = -1;
  }

  /**
   * The same paging for help (state 20), returning to the title instead.
   */
  private void handleHelpScreen()
  {
    if (guard4 != Guard.keys[4]) {
      return;
    }
    switch (pendingKey)
    {
    case 4:
      scrollLine = scrollLine - 1 > 0 ? scrollLine - 1 : 1;
      break;
    case 256:
      scrollLine = scrollLine + 1 > scrollMax ? scrollMax : scrollLine + 1;
      break;
    case 8192:
      textScroller.release();

      state = 1;

      break;
    default:
      break;
    }
    pendingKey = -1;
  }

  /**
   * Input for the title menu. Up and down step through mainMenuItems with wraparound, and select
   * acts on the item's id, not its position.
   */
  private void handleTitleMenu()
  {
    if (guard3 != Guard.keys[3]) {
      return;
    }
    switch (pendingKey) {
    case 4:
      if (--mainMenuIndex < 0)
        mainMenuIndex = (byte)(mainMenuItems.length - 1);
      break;
    case 32:
    case 4096:
      switch (mainMenuItems[mainMenuIndex]) {
      // New game: level 0, score 0, no weapon 5 charges and money reset to 1000. State 2 then
      // loads the stage from loadStep 0.
      case 0:
        animFrame = 0;
        slideX = 0;

        menuImages = null;
        loadStep = 0;
        loadStage(2);
        levelIndex = 0;
        state = 2;

        money = 1000;
        moneyText = "$" + money;

        scoreValue = 0;

        timerValue = 0;

        break;
      case 1:
        // Continue does nothing without a save. Otherwise it restores the saved level and score;
        // money keeps its current value, which the constructor read from the save.
        if (savedLevel != -1) {
          loadStage(2);
          levelIndex = savedLevel;
          state = 2;

          scoreValue = savedScore;
        }
        break;
      case 2:
        musicOn = (!musicOn);
        setMusicPlaying(musicOn);

        break;
      case 3:
        levelMenuIndex = 0;

        state = 4;
        subState = 1;

        break;
      case 4:
        textScroller.load("/word.txt", 1);
        textScroller.layout(font, 1, screenWidth, screenHeight);

        scrollLine = 1;

        scrollMax = textScroller.pageCount;

        state = 20;
        subState = 2;

        break;
      case 5:
        // Ends the run loop; run then destroys the midlet.
        running = false;
        break;
      case 101:
        // Builds the score screen and opens its view for this gameId.
        loadStage(26);
        scoreCanvas.startView(gameId);

        break;
      default:
        break;
      }
      break;
    case 256:
      if (++mainMenuIndex == mainMenuItems.length) {
        mainMenuIndex = 0;
      }
      break;
    default:
      break;
    }
    pendingKey = -1;
  }

  /**
   * Select skips the rest of the briefing: the text is freed, play begins and the stage clock
   * starts.
   */
  private void startGameTimer() {
    if (guard3 != Guard.keys[3]) {
      return;
    }
    switch (pendingKey) {
    case 32:
    case 4096:
      textScroller.release();
      state = 3;

      stageStartTime = System.currentTimeMillis();

      break;
    default:
      break;
    }
    pendingKey = -1;
  }

  /**
   * Adds a time bonus to the score and records the seconds in stats[0]. Up to 180 s the bonus is
   * 100 plus 5 for each full 10 s under 180: 95 s gives 100 + 8 * 5 = 140. Beyond that it is 100
   * minus 1 for each full 10 s over: 300 s gives 88. A total below zero becomes 0.
   */
  private void updateTimeBonus()
  {
    if (guard5 != Guard.keys[5]) {
      return;
    }
    long endTime = System.currentTimeMillis();
    long elapsed = endTime - stageStartTime;
    elapsed /= 1000L;

    stats[0] = (int)elapsed;
    if (elapsed <= 180L)
      scoreValue = (int)(scoreValue + ((180L - elapsed) / 10L * 5L + 100L));
    else {
      scoreValue = (int)(scoreValue + (-((elapsed - 180L) / 10L * 1L) + 100L));
    }

    if (scoreValue <= 0)
    {
      scoreValue = 0;
    }
  }

  /**
   * Stage clear screen. levelIndex is advanced before saving, so the save resumes at the next
   * level. Passing the last index, 9, skips the save and leads to the ending.
   */
  private void saveProgress()
  {
    if (guard5 != Guard.keys[5]) {
      return;
    }
    switch (pendingKey)
    {
    case 32:
    case 4096:
      if (++levelIndex == 10) {
        updateTimeBonus();
        pauseFrames = 30;

        state = 27;
        return;
      }
      // The score is saved after the time bonus, in the layout the constructor reads: level byte,
      // score int, money int.
      updateTimeBonus();
      savedScore = scoreValue;
      savedLevel = levelIndex;
      try {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeByte(savedLevel);
        dos.writeInt(scoreValue);
        dos.writeInt(money);
        byte[] rec = baos.toByteArray();
        // The first save adds record 1, and later saves overwrite it. Store errors are ignored,
        // and the in-memory values stay set.
        if (saveStore.getNumRecords() == 0)
          saveStore.addRecord(rec, 0, rec.length);
        else
          saveStore.setRecord(1, rec, 0, rec.length);
      } catch (RecordStoreException ex) {
      }
      catch (IOException ex) {
      }
      // The result screen follows, with input held off for 30 frames.
      pauseFrames = 30;
      state = 27;
      break;
    default:
      break;
    }
  }

  /**
   * While the hero's feet are on a flag-13 cell it loses 5 hp per frame. Stepping on from mode 0
   * lowers speed by 3 (5 becomes 2), and mode 3 marks the slowdown, which is undone on the first
   * frame off the cell.
   */
  private void checkSpikeTrap()
  {
    if (guard2 != Guard.keys[2]) {
      return;
    }
    if (tileMap.testFlagAtPixel(hero.posX, hero.posY, 13)) {
      if (hero.mode == 0)
        hero.speed -= 3;
      hero.mode = 3;
      hero.hp -= 5;
      System.out.println("主角去血点1,进入陷阱");
    }
    else if (hero.mode == 3) {
      hero.speed += 3;
      hero.mode = 0;
    }
  }

  /**
   * Play-state input, run every frame. Movement keys are not cleared after use, so holding left or
   * right walks every frame until keyReleased sets pendingKey to -1; weapon switching and the star
   * key clear it, so they act once per press. Pickups, traps and sprite animation are updated
   * afterwards, whatever the key.
   */
  private void handlePlayerInput()
  {
    if (guard5 != Guard.keys[5]) {
      return;
    }
    switch (pendingKey) {
    // No key: a pickup in progress is cancelled and its progress cleared, firing stops while a
    // cooldown is pending, and the idle animation is restored.
    case -1:
      if (hero.action == 4) {
        for (int i = 0; i < specialState.length; i++) {
          specialState[i] = 0;
        }
        hero.mode = 0;
        hero.progress = 0;
        hero.action = 50;
        setHeroAction(hero.dir, hero.weapon, 50);
      }
      if (hero.action == 52 && hero.cooldown > 0) {
        hero.action = 50;
      }
      if (hero.action == 50) {
        setHeroAction(hero.dir, hero.weapon, 50);
      }
      break;
    case 2:
      // Key 1 with weapon 5 active puts back the slot's weapon instead of cycling.
      if (hero.weapon == 5) {
        hero.weapon = weaponSlots[weaponSlot][0];
        pendingKey = -1;
        return;
      }
      // Cycles over slots 0 and 1, or 0 to 2 while row 2 holds a weapon. Slot 0 gives +2 speed,
      // and speedBoostFlag tracks it so the bonus is added and removed only once.
      if (weaponSlots[2][0] == -111) {
        weaponSlot = ((byte)((weaponSlot + 1) % 2));
      } else {
        weaponSlot = ((byte)((weaponSlot + 1) % 3));
      }
      if ((weaponSlot == 0) && (speedBoostFlag != 0)) {
        hero.speed += 2;
        speedBoostFlag = 0;
      } else if ((weaponSlot != 0) && (speedBoostFlag == 0)) {
        hero.speed -= 2;
        speedBoostFlag = -1;
      }
      hero.weapon = weaponSlots[weaponSlot][0];
      pendingKey = -1;
      break;
    case 4:
      // Up: with no flag-2 cell 16 px above the feet, it starts a jump from idle. Otherwise the
      // hero moves to lane 0, and slideDistance adds 16 for each flag-2 cell stacked above, which
      // updateHero then travels.
      if (!tileMap.testFlagAtPixel(hero.posX, hero.posY - 16, 2)) {
        if (hero.action == 50) {
          hero.action = 1;

          hero.jumpSpeed = 10;

          setHeroAction(hero.dir, hero.weapon, hero.action);
        }
        break;
      }
      if (hero.action != 0) {
        hero.lane = 0;
        hero.action = 0;
        setHeroAction(hero.dir, hero.weapon, 51);

        for (int checkY = hero.posY - 16; tileMap.testFlagAtPixel(hero.posX, checkY, 2); checkY -= 16) {
          slideDistance += 16;
        }
      }
      break;
    case 16:
      // Left while already facing left with no pan pending: the hero walks if there is no wall or
      // block at head height 10 px ahead and it is not travelling vertically, landing or firing. A
      // step from idle that leaves no ground below starts a fall. The camera then keeps the hero
      // 160 px from the view's left edge, with 160 px of view ahead.
      if ((scrollDelta == 0) && (hero.dir == 1))
      {
        if (!tileMap.testFlagAtPixel(hero.posX - 10, hero.posY - 10, hero.lane) &&
          !collidesWithBlock(hero.posX - 10, hero.posX - 10, hero.posY - 20, hero.posY - 10, hero.lane) &&
          (hero.action != 0) && (hero.action != 3) && (hero.action != 52)) {
          if (hero.action == 50)
          {
            setHeroAction(hero.dir, hero.weapon, 51);
            moveHeroLeft();
            if (!tileMap.testFlagAtPixel(hero.posX, hero.posY - 5, hero.lane) &&
              !collidesWithBlock(hero.posX - 7, hero.posX + 7, hero.posY - 5, hero.posY - 5, hero.lane)) {
              hero.action = 2;
              setHeroAction(hero.dir, hero.weapon, hero.action);
            }
          }
          else {
            moveHeroLeft();
          }
        }
        if ((hero.posX <= tileMap.getSize(tileMap.activeLayer) - 80) && (hero.posX >= 160)) {
          setCameraX(hero.posX - 160);
        }
        break;
      }
      // Left while facing right only turns the hero: scrollDelta is set so updateCamera pans to
      // the 160 px framing. Example: a hero at 400 with the camera at 320 pans by 400 - 160 - 320
      // = -80, ten frames of 8 px.
      if (hero.dir == 2) {
        if ((hero.posX <= tileMap.getSize(tileMap.activeLayer) - 80) &&
          (hero.posX >= 160))
          scrollDelta = (hero.posX - 160 - cameraX);
        else if (hero.posX < 160) {
          scrollDelta = -cameraX;
        }
        hero.dir = 1;
        if ((hero.action != 3) && (hero.action != 1) && (hero.action != 2) &&
          (hero.action != 49)) {
          hero.action = 50;
          setHeroAction(hero.dir, hero.weapon, 50);
        }
      }
      break;
    case 32:
      // Firing starts only from idle, with cooldown cleared so the first shot can come at once.
      if (hero.action == 50) {
        hero.cooldown = 0;
        hero.action = 52;
      }
      break;
    case 64:
      // Mirror of the left key: when facing right, the camera keeps the hero 80 px from the left
      // edge, with 160 px of view ahead.
      if ((scrollDelta == 0) && (hero.dir == 2))
      {
        if (!tileMap.testFlagAtPixel(hero.posX + 10, hero.posY - 10, hero.lane) &&
          !collidesWithBlock(hero.posX + 10, hero.posX + 10, hero.posY - 20, hero.posY - 10, hero.lane) &&
          (hero.action != 0) && (hero.action != 3) && (hero.action != 52)) {
          if (hero.action == 50)
          {
            setHeroAction(hero.dir, hero.weapon, 51);
            moveHeroRight();
            if (!tileMap.testFlagAtPixel(hero.posX, hero.posY - 5, hero.lane) &&
              !collidesWithBlock(hero.posX - 7, hero.posX + 7, hero.posY - 5, hero.posY - 5, hero.lane)) {
              hero.action = 2;
              setHeroAction(hero.dir, hero.weapon, hero.action);
            }
          }
          else {
            moveHeroRight();
          }
        }
        if ((hero.posX >= 80) && (hero.posX <= tileMap.getSize(tileMap.activeLayer) - 160)) {
          setCameraX(hero.posX - 80);
        }
        break;
      }
      if (hero.dir == 1) {
        if ((hero.posX >= 80) && (hero.posX <=
          tileMap.getSize(tileMap.activeLayer) - 160))
          scrollDelta = (hero.posX - 80 - cameraX);
        else if (hero.posX > tileMap.getSize(tileMap.activeLayer) -
          160) {
          scrollDelta = (tileMap.getSize(tileMap.activeLayer) - 240 - cameraX);
        }

        hero.dir = 2;
        if ((hero.action != 3) && (hero.action != 1) && (hero.action != 2) &&
          (hero.action != 49)) {
          hero.action = 50;
          setHeroAction(hero.dir, hero.weapon, 50);
        }
      }
      break;
    case 256:
      // Down on a flag-11 or flag-12 cell while holding the matching key item (row 3 or 4) starts
      // the pickup action and records where it began. Otherwise, down from idle with flag-2 cells
      // below moves the hero to lane 1 and sets a negative slideDistance, 16 per cell.
      if (tileMap.testFlagAtPixel(hero.posX, hero.posY, 11) && (weaponSlots[3][0] != -111) && (hero.action != 4))
      {
        specialState[0] = 0;
        specialState[1] = hero.posX;
        specialState[2] = hero.posY;
        specialState[3] = 2;
        hero.action = 4;
        setHeroAction(hero.dir, hero.weapon, hero.action);
        break;
      }
      if (tileMap.testFlagAtPixel(hero.posX, hero.posY, 12) && (weaponSlots[4][0] != -111) && (hero.action != 4))
      {
        specialState[0] = 0;
        specialState[1] = hero.posX;
        specialState[2] = hero.posY;
        specialState[3] = 3;
        hero.action = 4;
        setHeroAction(hero.dir, hero.weapon, hero.action);
        break;
      }
      if (tileMap.testFlagAtPixel(hero.posX, hero.posY + 16, 2) &&
        (hero.action == 50)) {
        hero.lane = 1;
        hero.action = 0;
        setHeroAction(hero.dir, hero.weapon, 51);

        for (int checkY = hero.posY + 16; tileMap.testFlagAtPixel(hero.posX, checkY, 2); checkY += 16) {
          slideDistance -= 16;
        }
      }
      break;
    case 1024:
      // Star toggles weapon 5 while charges remain; with no charges it does nothing.
      if (timerValue != 0) {
        if (hero.weapon != 5) {
          hero.weapon = 5;
          pendingKey = -1;
          break;
        }
        if (hero.weapon == 5) {
          hero.weapon = weaponSlots[weaponSlot][0];
        }
      }
      pendingKey = -1;
      break;
    case 2048:
    // Key codes 2048 and 4096 open the pause menu and stop the music.
    case 4096:
      cursorIndex = 0;
      state = 5;
      stopMusic();
      pendingKey = -1;
      break;
    default:
      break;
    }

    checkPickups();
    checkSpikeTrap();
    ResourceManager.updateSprites();
  }

  /**
   * Input for the ending screen: select builds the score screen and submits the score (clamped at
   * 0) for gameId, then loads the title assets and shows the cover (state 7).
   */
  private void showResultScreen()
  {
    if (guard5 != Guard.keys[5]) {
      return;
    }
    switch (pendingKey)
    {
    case 32:
    case 4096:
      loadStage(26);

      if (scoreValue <= 0)
      {
        scoreValue = 0;
      }
      scoreCanvas.startSubmit(gameId, scoreValue);

      loadStage(1);
      state = 7;
      break;
    default:
      break;
    }
    pendingKey = -1;
  }

  /**
   * Result-screen input, accepted only after pauseFrames has run out. After the last stage
   * (levelIndex 10), select leads to the ending with endingIndex 0; otherwise it loads the next
   * stage. Sprites keep animating for the result display in the meantime.
   */
  private void handleEndDelay()
  {
    if (guard0 != Guard.keys[0]) {
      return;
    }
    if (pauseFrames <= 0) {
      switch (pendingKey)
      {
      case 32:
      case 4096:
        if (levelIndex == 10) {
          loadStage(24);

          endingIndex = 0;
          state = 24;
          break;
        }
        loadStage(2);
        state = 2;
        break;
      default:
        break;
      }
    }
    ResourceManager.updateSprites();

    pendingKey = -1;
  }

  /**
   * Input dispatcher: runs the handler for the current state. While paused, only key code 32
   * matters: it unpauses and restarts the music unless the pause menu (state 5) is showing.
   */
  private void updateState() {
    if (guard6 != Guard.keys[6]) {
      return;
    }
    if (paused) {
      if (pendingKey == 32) {
        if (state != 5)
          setMusicPlaying(musicOn);

        paused = false;

        pendingKey = -1;
      }
      return;
    }

    switch (state) {
    case 1:
      handleTitleMenu();
      return;
    case 3:
      // During vertical travel keys are dropped, though pickups, traps and sprites still update.
      if (slideDistance != 0) {
        pendingKey = -1;
      }
      handlePlayerInput();
      return;
    case 4:
      handleCreditsScreen();
      return;
    case 5:
      handleMainMenu();
      return;
    case 6:
      handleSoundPrompt();
      return;
    case 7:
      handleIntroScreen();
      break;
    case 20:
      handleHelpScreen();
      return;
    case 21:
      handleLevelMenu();
      return;
    case 22:
      startGameTimer();
      return;
    case 23:
      saveProgress();
      return;
    case 24:
      showResultScreen();
      return;
    case 27:
      handleEndDelay();
      return;
    case 28:
      handleShopInput();
      return;
    default:
      break;
    }
  }

  /**
   * Key code 4096 turns the music on and 8192 keeps it off; either one shows the cover (state 7).
   * Other keys are dropped.
   */
  private void handleSoundPrompt()
  {
    if (guard3 != Guard.keys[3]) {
      return;
    }
    if (pendingKey == 4096) {
      musicOn = true;
      setMusicPlaying(musicOn);
      state = 7;
    } else if (pendingKey == 8192) {
      setMusicPlaying(false);
      state = 7;
    }
    pendingKey = -1;
  }

  /**
   * Shop (state 28). Prices are in itemPrices. Items 0..2 set the slot 2 weapon at stage start.
   * Item 3 adds 2 to the weapon 5 timer and empties slot 2. Leaving goes to the briefing and
   * fills the weapon slots.
   */
  private void handleShopInput()
  {
    if (guard0 != Guard.keys[0]) {
      return;
    }
    switch (pendingKey) {
    case 4:
      shopCursor = --shopCursor < 0 ? 3 : shopCursor;
      break;
    case 32:
    case 4096:
      // A purchase needs enough money. Buying a second item from rows 0 to 2 replaces the earlier
      // choice, because purchaseIndex holds only one item.
      if (money >= itemPrices[shopCursor]) {
        money -= itemPrices[shopCursor];
        moneyText = "$" + money;
        switch (shopCursor)
        {
        case 3:
          // Item 3 buys two weapon 5 charges.
          timerValue += 2;
          weaponSlots[2][0] = -111; weaponSlots[2][1] = -100;
          break;
        default:
          purchaseIndex = shopCursor;
          purchaseMade = true;
          break;
        }
      }

      break;
    case 256:
      shopCursor = ++shopCursor > 3 ? 0 : shopCursor;
      break;
    case 8192:
      // Leaving the shop shows the briefing. The weapon slots are filled now, after any purchase.
      state = 22;

      initWeaponSlots();

      break;
    default:
      break;
    }
    pendingKey = -1;
  }

  /**
   * Cover screen input: loads the cover images if needed, and once drawCover has counted more than
   * 35 frames, any key goes to the title menu. Keys pressed before that are dropped.
   */
  private void handleIntroScreen()
  {
    if (guard1 != Guard.keys[1]) {
      return;
    }
    if (menuImages == null) {
      menuImages = new Image[8];
      try {
        menuImages[0] = Image.createImage("/1.png");
        menuImages[1] = Image.createImage("/2.png");
        menuImages[2] = Image.createImage("/3.png");

        menuImages[3] = Image.createImage("/4.png");
        menuImages[4] = Image.createImage("/5.png");
        menuImages[5] = Image.createImage("/6.png");
        menuImages[6] = Image.createImage("/7.png");
        menuImages[7] = Image.createImage("/8.png");
      }
      catch (IOException iOException)
      {
        iOException.printStackTrace();
      }
    }

    if ((animFrame > 35) && (pendingKey != -1)) {
      state = 1;
    }
    pendingKey = -1;
  }

  /**
   * Tests one objective: mode 1 the hero within 16 px of the map's right end, mode 2 no type 3
   * enemies left, mode 4 no pickup flags left. Any other mode, or a failed guard check, gives
   * false.
   */
  private boolean checkLevelComplete(byte checkMode) {
    if (guard6 != Guard.keys[6]) {
      return false;
    }
    switch (checkMode) {
    case 1:
      if (hero.posX >= tileMap.getSize(tileMap.activeLayer) - 16)
        return true;
      break;
    case 2:
      if (enemyCountA == 0) return true;
      break;
    case 4:
      if (coinCount == 0) return true;
      break;
    default:
      break;
    }

    return false;
  }

  /**
   * Maps an effect code to a one-shot animation of the copied actor. Codes 1 to 4 are the hit and
   * explosion effects of effectActor, 50 to 55 the death animations of enemyA, enemyB and enemyC
   * by facing, and 100 the type 5 muzzle effect. Unlisted codes leave the copy's animation as it
   * was.
   */
  private static void setActorAnimation(int animCode, Actor actor)
  {
    if (guard4 != Guard.keys[4]) {
      return;
    }
    switch (animCode) {
    case 1:
      actor.setAnimation(0, Actor.PLAY_EFFECT, 1); break;
    case 2:
      actor.setAnimation(1, Actor.PLAY_EFFECT, 1); break;
    case 3:
      actor.setAnimation(3, Actor.PLAY_EFFECT, 1); break;
    case 4:
      actor.setAnimation(2, Actor.PLAY_EFFECT, 1); break;
    case 50:
      actor.setAnimation(7, Actor.PLAY_EFFECT, 1); break;
    case 51:
      actor.setAnimation(6, Actor.PLAY_EFFECT, 1); break;
    case 52:
      actor.setAnimation(20, Actor.PLAY_EFFECT, 1); break;
    case 53:
      actor.setAnimation(19, Actor.PLAY_EFFECT, 1); break;
    case 54:
      actor.setAnimation(18, Actor.PLAY_EFFECT, 1); break;
    case 55:
      actor.setAnimation(17, Actor.PLAY_EFFECT, 1); break;
    case 56:
      actor.setAnimation(56, Actor.PLAY_EFFECT, 1); break;
    case 57:
      actor.setAnimation(55, Actor.PLAY_EFFECT, 1); break;
    case 100:
      actor.setAnimation(0, Actor.PLAY_EFFECT, 1); break;
    default:
      break;
    }
  }

  /**
   * Chooses an enemy's looping animation by type, facing and action: 50 idle, 51 walk, 52 attack,
   * and 99 the type 4 summon pose. Type 5 uses one animation per facing and restarts it at frame 0
   * except when attacking, so its firing frames keep counting. Combinations not listed leave the
   * animation unchanged.
   */
  private static void setActorAction(int animId, int dir, int state, Actor actor)
  {
    if (guard5 != Guard.keys[5]) {
      return;
    }
    switch (animId) {
    case -1:
      switch (dir) {
      case 1:
        switch (state) {
        case 49:
        case 50:
          actor.setAnimation(1, Actor.PLAY_LOOP, -1); break;
        case 51:
          actor.setAnimation(3, Actor.PLAY_LOOP, -1); break;
        case 52:
          actor.setAnimation(5, Actor.PLAY_LOOP, -1);
        }

        break;
      case 2:
        switch (state) {
        case 49:
        case 50:
          actor.setAnimation(0, Actor.PLAY_LOOP, -1); break;
        case 51:
          actor.setAnimation(2, Actor.PLAY_LOOP, -1); break;
        case 52:
          actor.setAnimation(4, Actor.PLAY_LOOP, -1);
        }
      }

      break;
    case 3:
      switch (dir) {
      case 1:
        switch (state) {
        case 50:
          actor.setAnimation(2, Actor.PLAY_LOOP, -1); break;
        case 51:
          actor.setAnimation(5, Actor.PLAY_LOOP, -1); break;
        case 52:
          actor.setAnimation(3, Actor.PLAY_LOOP, -1);
        }
        break;
      case 2:
        switch (state) {
        case 50:
          actor.setAnimation(0, Actor.PLAY_LOOP, -1); break;
        case 51:
          actor.setAnimation(4, Actor.PLAY_LOOP, -1); break;
        case 52:
          actor.setAnimation(1, Actor.PLAY_LOOP, -1);
        }
      }

      break;
    case 4:
      switch (dir) {
      case 1:
        switch (state) {
        case 50:
          actor.setAnimation(5, Actor.PLAY_LOOP, -1); break;
        case 51:
          actor.setAnimation(3, Actor.PLAY_LOOP, -1); break;
        case 52:
          actor.setAnimation(7, Actor.PLAY_LOOP, -1); break;
        case 99:
          actor.setAnimation(1, Actor.PLAY_LOOP, -1);
        }

        break;
      case 2:
        switch (state) {
        case 50:
          actor.setAnimation(4, Actor.PLAY_LOOP, -1); break;
        case 51:
          actor.setAnimation(2, Actor.PLAY_LOOP, -1); break;
        case 52:
          actor.setAnimation(6, Actor.PLAY_LOOP, -1); break;
        case 99:
          actor.setAnimation(0, Actor.PLAY_LOOP, -1);
        }
      }

      break;
    case 5:
      switch (dir) {
      case 1:
        switch (state) {
        case 50:
          actor.setAnimation(1, Actor.PLAY_LOOP, -1);
          actor.frame = 0; break;
        case 52:
          actor.setAnimation(1, Actor.PLAY_LOOP, -1); break;
        default:
          actor.setAnimation(1, Actor.PLAY_LOOP, -1);
          actor.frame = 0;
        }
        break;
      case 2:
        switch (state) {
        case 50:
          actor.setAnimation(4, Actor.PLAY_LOOP, -1);
          actor.frame = 0; break;
        case 52:
          actor.setAnimation(4, Actor.PLAY_LOOP, -1); break;
        default:
          actor.setAnimation(4, Actor.PLAY_LOOP, -1);
          actor.frame = 0;
        }
      }

      break;
    default:
      break;
    }
  }

  /**
   * Chooses the hero animation by facing, weapon and action. For weapons 0 to 3 the index is a
   * base plus the weapon number. Facing right (2) the bases are idle 0, walk 8, fire 16, jump 24,
   * landing 28 and fall 32. Facing left (1), idle, walk and fire add 4 to those bases, and jump,
   * landing and fall add 12. Weapons 4 and 5 have their own animations, with one shared by jump,
   * fall and landing, and action 4 always uses 48.
   */
  private void setHeroAction(int direction, int weapon, int action)
  {
    if (guard2 != Guard.keys[2]) {
      return;
    }
    switch (direction)
    {
    case 1:
      switch (weapon)
      {
      case 0:
        switch (action) {
        case 50:
        case 49:
          hero.setAnimation(4, Actor.PLAY_LOOP, -1); break;
        case 51:
          hero.setAnimation(12, Actor.PLAY_LOOP, -1); break;
        case 52:
          hero.setAnimation(20, Actor.PLAY_LOOP, -1); break;
        case 1:
          hero.setAnimation(36, Actor.PLAY_ONCE, 1); break;
        case 2:
          hero.setAnimation(44, Actor.PLAY_ONCE, -1); break;
        case 3:
          hero.setAnimation(40, Actor.PLAY_ONCE, 1); break;
        case 4:
          hero.setAnimation(48, Actor.PLAY_LOOP, -1);
        }

        break;
      case 1:
        switch (action) {
        case 50:
        case 49:
          hero.setAnimation(5, Actor.PLAY_LOOP, -1); break;
        case 51:
          hero.setAnimation(13, Actor.PLAY_LOOP, -1); break;
        case 52:
          hero.setAnimation(21, Actor.PLAY_LOOP, -1); break;
        case 1:
          hero.setAnimation(37, Actor.PLAY_ONCE, 1); break;
        case 2:
          hero.setAnimation(45, Actor.PLAY_ONCE, -1); break;
        case 3:
          hero.setAnimation(41, Actor.PLAY_ONCE, 1); break;
        case 4:
          hero.setAnimation(48, Actor.PLAY_LOOP, -1);
        }

        break;
      case 2:
        switch (action) {
        case 50:
        case 49:
          hero.setAnimation(6, Actor.PLAY_LOOP, -1); break;
        case 51:
          hero.setAnimation(14, Actor.PLAY_LOOP, -1); break;
        case 52:
          hero.setAnimation(22, Actor.PLAY_LOOP, -1); break;
        case 1:
          hero.setAnimation(38, Actor.PLAY_ONCE, 1); break;
        case 2:
          hero.setAnimation(46, Actor.PLAY_ONCE, -1); break;
        case 3:
          hero.setAnimation(42, Actor.PLAY_ONCE, 1); break;
        case 4:
          hero.setAnimation(48, Actor.PLAY_LOOP, -1);
        }

        break;
      case 3:
        switch (action) {
        case 50:
        case 49:
          hero.setAnimation(7, Actor.PLAY_LOOP, -1); break;
        case 51:
          hero.setAnimation(15, Actor.PLAY_LOOP, -1); break;
        case 52:
          hero.setAnimation(23, Actor.PLAY_LOOP, -1); break;
        case 1:
          hero.setAnimation(39, Actor.PLAY_ONCE, 1); break;
        case 2:
          hero.setAnimation(47, Actor.PLAY_ONCE, -1); break;
        case 3:
          hero.setAnimation(43, Actor.PLAY_ONCE, 1); break;
        case 4:
          hero.setAnimation(48, Actor.PLAY_LOOP, -1);
        }

        break;
      case 4:
        switch (action) {
        case 50:
        case 49:
          hero.setAnimation(66, Actor.PLAY_LOOP, -1); break;
        case 51:
          hero.setAnimation(60, Actor.PLAY_LOOP, -1); break;
        case 52:
          hero.setAnimation(64, Actor.PLAY_LOOP, -1); break;
        case 1:
          hero.setAnimation(71, Actor.PLAY_ONCE, 1); break;
        case 2:
          hero.setAnimation(71, Actor.PLAY_ONCE, -1); break;
        case 3:
          hero.setAnimation(71, Actor.PLAY_ONCE, 1); break;
        case 4:
          hero.setAnimation(48, Actor.PLAY_LOOP, -1);
        }

        break;
      case 5:
        switch (action) {
        case 50:
        case 49:
          hero.setAnimation(68, Actor.PLAY_LOOP, -1); break;
        case 51:
          hero.setAnimation(75, Actor.PLAY_LOOP, -1); break;
        case 52:
          hero.setAnimation(63, Actor.PLAY_LOOP, -1); break;
        case 1:
          hero.setAnimation(73, Actor.PLAY_ONCE, 1); break;
        case 2:
          hero.setAnimation(73, Actor.PLAY_ONCE, -1); break;
        case 3:
          hero.setAnimation(73, Actor.PLAY_ONCE, 1); break;
        case 4:
          hero.setAnimation(48, Actor.PLAY_LOOP, -1);
        }
      }

      break;
    case 2:
      switch (weapon)
      {
      case 0:
        switch (action) {
        case 50:
        case 49:
          hero.setAnimation(0, Actor.PLAY_LOOP, -1); break;
        case 51:
          hero.setAnimation(8, Actor.PLAY_LOOP, -1); break;
        case 52:
          hero.setAnimation(16, Actor.PLAY_LOOP, -1); break;
        case 1:
          hero.setAnimation(24, Actor.PLAY_ONCE, 1); break;
        case 2:
          hero.setAnimation(32, Actor.PLAY_ONCE, -1); break;
        case 3:
          hero.setAnimation(28, Actor.PLAY_ONCE, 1); break;
        case 4:
          hero.setAnimation(48, Actor.PLAY_LOOP, -1);
        }

        break;
      case 1:
        switch (action) {
        case 50:
        case 49:
          hero.setAnimation(1, Actor.PLAY_LOOP, -1); break;
        case 51:
          hero.setAnimation(9, Actor.PLAY_LOOP, -1); break;
        case 52:
          hero.setAnimation(17, Actor.PLAY_LOOP, -1); break;
        case 1:
          hero.setAnimation(25, Actor.PLAY_ONCE, 1); break;
        case 2:
          hero.setAnimation(33, Actor.PLAY_ONCE, -1); break;
        case 3:
          hero.setAnimation(29, Actor.PLAY_ONCE, 1); break;
        case 4:
          hero.setAnimation(48, Actor.PLAY_LOOP, -1);
        }

        break;
      case 2:
        switch (action) {
        case 50:
        case 49:
          hero.setAnimation(2, Actor.PLAY_LOOP, -1); break;
        case 51:
          hero.setAnimation(10, Actor.PLAY_LOOP, -1); break;
        case 52:
          hero.setAnimation(18, Actor.PLAY_LOOP, -1); break;
        case 1:
          hero.setAnimation(26, Actor.PLAY_ONCE, 1); break;
        case 2:
          hero.setAnimation(34, Actor.PLAY_ONCE, -1); break;
        case 3:
          hero.setAnimation(30, Actor.PLAY_ONCE, 1); break;
        case 4:
          hero.setAnimation(48, Actor.PLAY_LOOP, -1);
        }

        break;
      case 3:
        switch (action) {
        case 50:
        case 49:
          hero.setAnimation(3, Actor.PLAY_LOOP, -1); break;
        case 51:
          hero.setAnimation(11, Actor.PLAY_LOOP, -1); break;
        case 52:
          hero.setAnimation(19, Actor.PLAY_LOOP, -1); break;
        case 1:
          hero.setAnimation(27, Actor.PLAY_ONCE, 1); break;
        case 2:
          hero.setAnimation(35, Actor.PLAY_ONCE, -1); break;
        case 3:
          hero.setAnimation(31, Actor.PLAY_ONCE, 1); break;
        case 4:
          hero.setAnimation(48, Actor.PLAY_LOOP, -1);
        }

        break;
      case 4:
        switch (action) {
        case 50:
        case 49:
          hero.setAnimation(65, Actor.PLAY_LOOP, -1); break;
        case 51:
          hero.setAnimation(59, Actor.PLAY_LOOP, -1); break;
        case 52:
          hero.setAnimation(61, Actor.PLAY_LOOP, -1); break;
        case 1:
          hero.setAnimation(69, Actor.PLAY_ONCE, 1); break;
        case 2:
          hero.setAnimation(69, Actor.PLAY_ONCE, -1); break;
        case 3:
          hero.setAnimation(69, Actor.PLAY_ONCE, 1); break;
        case 4:
          hero.setAnimation(48, Actor.PLAY_LOOP, -1);
        }

        break;
      case 5:
        switch (action) {
        case 50:
        case 49:
          hero.setAnimation(67, Actor.PLAY_LOOP, -1); break;
        case 51:
          hero.setAnimation(74, Actor.PLAY_LOOP, -1); break;
        case 52:
          hero.setAnimation(62, Actor.PLAY_LOOP, -1); break;
        case 1:
          hero.setAnimation(72, Actor.PLAY_ONCE, 1); break;
        case 2:
          hero.setAnimation(72, Actor.PLAY_ONCE, -1); break;
        case 3:
          hero.setAnimation(72, Actor.PLAY_ONCE, -1); break;
        case 4:
          hero.setAnimation(48, Actor.PLAY_LOOP, -1);
        }
      }
    }
  }

  /**
   * Turns a key code into the action code the handlers switch on. Key codes -7 and -6 give 8192
   * and 4096. Digits 0 to 9 give the powers of two 1 to 512, star gives 1024 and pound 2048. The
   * UP, LEFT, FIRE, RIGHT and DOWN game actions share the codes of keys 2, 4, 5, 6 and 8. Unknown
   * keys give -1, the no-key value, and a failed guard check gives 0.
   */
  private short keyCodeToAction(int keyCode)
  {
    if (guard5 != Guard.keys[5]) {
      return 0;
    }
    int originalKey = keyCode;
    switch (keyCode) {
    case -7:
      return 8192;
    case -6:
      return 4096;
    }

    // The two soft key codes are matched first; getGameAction is needed only for the direction and
    // fire tests below.
    keyCode = getGameAction(keyCode);

    if (originalKey == KEY_NUM0)
      return 1;
    if (originalKey == KEY_NUM1)
      return 2;
    if ((originalKey == KEY_NUM2) || (keyCode == UP))
      return 4;
    if (originalKey == KEY_NUM3)
      return 8;
    if ((originalKey == KEY_NUM4) || (keyCode == LEFT))
      return 16;
    if ((originalKey == KEY_NUM5) || (keyCode == FIRE))
      return 32;
    if ((originalKey == KEY_NUM6) || (keyCode == RIGHT))
      return 64;
    if (originalKey == KEY_NUM7)
      return 128;
    if ((originalKey == KEY_NUM8) || (keyCode == DOWN))
      return 256;
    if (originalKey == KEY_NUM9)
      return 512;
    if (originalKey == KEY_STAR)
      return 1024;
    if (originalKey == KEY_POUND)
      return 2048;
    if (originalKey == 1) {
      return 1;
    }

    return -1;
  }

  /**
   * Fixed-rate loop: input, then simulation, then a synchronous repaint, padded with sleep to 80
   * ms per frame (12.5 frames a second). A frame that takes 30 ms sleeps 50; one that takes over
   * 80 ms does not sleep. When running is cleared, the midlet is destroyed and notifyDestroyed is
   * called.
   */
  public final void run() {
    if (guard7 != Guard.keys[7]) {
      return;
    }
    while (running) {
      frameStart = System.currentTimeMillis();
      frameCounter += 1L;
      updateState();
      updateGameState();
      repaintCanvas();
      frameTime = System.currentTimeMillis() - frameStart;
      if (frameTime < 80L) {
        try {
          Thread.sleep(80L - frameTime);
        } catch (InterruptedException ex) {}
      }
    }
    midlet.destroyApp(true);
    midlet.notifyDestroyed();
  }

  /**
   * Loading screen: a gear frame, a label, and a bar showing loadStep out of 100. The bar reaches
   * 90 before step 90 switches to the shop.
   */
  private void drawLoading(Graphics g) {
    if (guard3 != Guard.keys[3]) {
      return;
    }
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
    drawSpriteFrame(g, gearImage, 97, 128, 0, 0, 45, 32, Graphics.TOP | Graphics.LEFT);
    g.setColor(65280);
    g.setClip(0, 0, 240, 320);
    g.drawString("载入中", 120, 188, Graphics.TOP | Graphics.HCENTER);
    drawHealthBar(g, 16777215, 65280, 92, 178, 55, 5, 100, loadStep);
  }

  /**
   * Shows only the selected title item over the cover, with up and down arrows that shift 3 px as
   * blinkOn toggles every 5 frames. Continue shows a different frame when there is no save.
   */
  private void drawTitleMenu(Graphics g) {
    if (guard3 != Guard.keys[3]) {
      return;
    }
    clearScreen(g, 0);
    drawCover(g);
    switch (mainMenuItems[mainMenuIndex]) {
    case 0:
      drawSprite(g, menuImage, 120, 240, menuFrames[0], Graphics.HCENTER | Graphics.VCENTER);
      break;
    case 1:
      if (savedLevel == -1) {
        drawSprite(g, menuImage, 120, 240, menuFrames[11], Graphics.HCENTER | Graphics.VCENTER);
        break;
      }
      drawSprite(g, menuImage, 120, 240, menuFrames[1], Graphics.HCENTER | Graphics.VCENTER);
      break;
    case 2:
      if (musicOn) {
        g.setClip(92, 234, 57, 15);
        g.drawImage(menuImage, 92, 48, 0);
        break;
      }
      g.setClip(92, 234, 57, 15);
      g.drawImage(menuImage, 92, 33, 0);
      break;
    case 3:
      drawSprite(g, menuImage, 120, 240, menuFrames[2], Graphics.HCENTER | Graphics.VCENTER);
      break;
    case 4:
      drawSprite(g, menuImage, 120, 240, menuFrames[3], Graphics.HCENTER | Graphics.VCENTER);
      break;
    case 5:
      drawSprite(g, menuImage, 120, 240, menuFrames[5], Graphics.HCENTER | Graphics.VCENTER);
      break;
    case 101:
      drawSpriteFrame(g, scoreMenuImage, 120, 240, 0, 0, scoreMenuImage.getWidth(), scoreMenuImage.getHeight(), Graphics.HCENTER | Graphics.VCENTER);
      break;
    default:
      break;
    }
    g.setClip(0, 0, 240, 320);
    if (frameCounter % 5L == 0L) {
      blinkOn = !blinkOn;
    }
    g.setColor(16733440);
    if (blinkOn) {
      g.fillTriangle(120, 217, 115, 227, 125, 227);
      g.fillTriangle(115, 253, 125, 253, 120, 263);
      return;
    }
    g.fillTriangle(120, 220, 115, 230, 125, 230);
    g.fillTriangle(115, 250, 125, 250, 120, 260);
  }

  /**
   * Shows the logo picked by introFrame on white; picture 3 is laid over picture 1 at the
   * top-left.
   */
  private void drawLogo(Graphics g) {
    if (guard5 != Guard.keys[5]) {
      return;
    }
    g.setColor(16777215);
    g.fillRect(0, 0, 240, 320);
    drawSpriteFrame(g, logoImages[introFrame], 120, 160, 0, 0, logoImages[introFrame].getWidth(), logoImages[introFrame].getHeight(), Graphics.HCENTER | Graphics.VCENTER);
    if (introFrame == 1) {
      drawSpriteFrame(g, logoImages[3], 0, 0, 0, 0, logoImages[3].getWidth(), logoImages[3].getHeight(), Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * Text page screen for help and list entries: the heading chosen by subState, then the current
   * page at the text offsets.
   */
  private void drawTextScreen(Graphics g) {
    if (guard5 != Guard.keys[5]) {
      return;
    }
    clearScreen(g, 0);
    switch (subState) {
    case 1:
      drawSprite(g, menuImage, 120, menuFrames[2][3] / 2, menuFrames[2], Graphics.HCENTER | Graphics.VCENTER);
      break;
    case 2:
      drawSprite(g, menuImage, 120, menuFrames[2][3] / 2, menuFrames[3], Graphics.HCENTER | Graphics.VCENTER);
      break;
    default:
      break;
    }
    g.setClip(0, 0, 240, 320);
    g.setColor(65280);
    textScroller.render(g, scrollLine, textOffsetX, textOffsetY, 3);
    g.setClip(0, 0, 240, 320);
    g.drawString("返回", 235, 315, Graphics.BOTTOM | Graphics.RIGHT);
  }

  /**
   * Briefing screen: the current page, drawn 10 px further right than on the other text screens.
   */
  private void drawStageText(Graphics g) {
    if (guard1 != Guard.keys[1]) {
      return;
    }
    g.setClip(0, 0, 240, 320);
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
    g.setColor(65280);
    textScroller.render(g, scrollLine, textOffsetX + 10, textOffsetY, 4);
  }

  /**
   * Centres the list vertically: the total height is the number of items times the frame height,
   * plus 5 px gaps, and each item is centred on its row. The arrow sits left of the items, on the
   * row of levelMenuIndex.
   */
  private void drawMoreMenu(Graphics g) {
    if (guard4 != Guard.keys[4]) {
      return;
    }
    g.setClip(0, 0, 240, 320);
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
    int top;
    int itemY = top = (320 - (levelMenuItems.length * menuFrames[0][3] + (levelMenuItems.length - 1) * 5)) / 2;
    drawSprite(g, menuImage, 120, menuFrames[2][3] / 2, menuFrames[2], Graphics.HCENTER | Graphics.VCENTER);
    for (int i = 0; i < levelMenuItems.length; i++) {
      switch (levelMenuItems[i]) {
      case 5:
        drawSprite(g, menuImage, 120, itemY, menuFrames[6], Graphics.HCENTER | Graphics.VCENTER);
        break;
      case 6:
        drawSprite(g, menuImage, 120, itemY, menuFrames[7], Graphics.HCENTER | Graphics.VCENTER);
        break;
      case 7:
        drawSprite(g, menuImage, 120, itemY, menuFrames[8], Graphics.HCENTER | Graphics.VCENTER);
        break;
      case 8:
        drawSprite(g, menuImage, 120, itemY, menuFrames[4], Graphics.HCENTER | Graphics.VCENTER);
        break;
      case 102:
        drawSpriteFrame(g, serverMenuImage, 120, itemY, 0, 0, serverMenuImage.getWidth(), serverMenuImage.getHeight(), Graphics.HCENTER | Graphics.VCENTER);
        break;
      default:
        break;
      }
      itemY += menuFrames[0][3] + 5;
    }
    int arrowX = 120 - menuFrames[0][2] / 2 - 5;
    int arrowY = top + levelMenuIndex * (menuFrames[0][3] + 5);
    g.setClip(0, 0, 240, 320);
    g.setColor(16733440);
    g.fillTriangle(arrowX, arrowY, arrowX - 5, arrowY - 5, arrowX - 5, arrowY + 5);
    g.setClip(0, 0, getWidth(), 320);
    g.setColor(64627);
    g.drawString("确定", 5, 315, Graphics.BOTTOM | Graphics.LEFT);
    g.drawString("返回", 235, 315, Graphics.BOTTOM | Graphics.RIGHT);
    g.setColor(0);
  }

  /**
   * Stage-clear screen: the map and HUD frozen as in play, with a banner across the middle.
   */
  private void drawMissionComplete(Graphics g) {
    if (guard2 != Guard.keys[2]) {
      return;
    }
    drawTileMap(g, 0, 16);
    g.translate(0, -104);
    drawHud(g);
    g.setClip(0, 0, 240, 320);
    g.setColor(0);
    g.fillRect(0, 140, 240, 30);
    g.setColor(65280);
    g.drawString("任务完成", 120, 160, Graphics.BASELINE | Graphics.HCENTER);
    g.translate(0, 104);
  }

  /**
   * endingIndex picks the caption row, which is centred 10 px above the picture.
   */
  private void drawEnding(Graphics g) {
    if (guard1 != Guard.keys[1]) {
      return;
    }
    clearScreen(g, 0);
    drawSpriteFrame(g, endImage, 120, 175, 0, 0, endImage.getWidth(), endImage.getHeight(), Graphics.HCENTER | Graphics.VCENTER);
    drawSprite(g, endWordsImage, 120, 175 - endImage.getHeight() / 2 - 10 - endFrames[0][3] / 2, endFrames[endingIndex], Graphics.HCENTER | Graphics.VCENTER);
  }

  private static void clearScreen(Graphics g, int color) {
    if (guard1 != Guard.keys[1]) {
      return;
    }
    g.setClip(0, 0, 240, 320);
    g.setColor(color);
    g.fillRect(0, 0, 240, 320);
  }

  /**
   * Draws a prefix mark, then the number starting 8 px to its right.
   */
  private void drawCountWithPrefix(Graphics g, int x, int y, int value) {
    if (guard0 != Guard.keys[0]) {
      return;
    }
    drawSprite(g, ziImage, x, y, scoreFrames[2], Graphics.TOP | Graphics.LEFT);
    drawNumberWithIcons(g, x, y, value);
  }

  /**
   * Draws value as digit frames, the first 8 px right of x and each next one 8 px further on,
   * skipping the -1 padding from intToDigits.
   */
  private void drawNumberWithIcons(Graphics g, int x, int y, int value) {
    if (guard2 != Guard.keys[2]) {
      return;
    }
    byte[] digits = intToDigits(value);
    for (int i = 0; i < digits.length; i++) {
      if (digits[i] != -1) {
        x += 8;
        drawSprite(g, ziImage, x, y, digitFrames[digits[i]], Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  /**
   * Result screen: time taken, blocks broken and kills per enemy type, each beside a still of the
   * matching actor posed through setActorAction, then the total score. The blinking arrow appears
   * once pauseFrames has run out and input is accepted.
   */
  private void drawStageResult(Graphics g) {
    if (guard6 != Guard.keys[6]) {
      return;
    }
    clearScreen(g, 6031637);
    g.translate(25, 81);
    drawSpriteFrame(g, watchImage, 10, 20, 0, 0, watchImage.getWidth(), watchImage.getHeight(), Graphics.TOP | Graphics.LEFT);
    drawNumberWithIcons(g, 10 + watchImage.getWidth() + 10, 27, stats[0]);
    drawSprite(g, ziImage, 60, 27, scoreFrames[3], Graphics.TOP | Graphics.LEFT);
    drawSprite(g, gearImage, 125, 20, blockFrames[2], Graphics.TOP | Graphics.LEFT);
    drawSprite(g, gearImage, 125, 20 + blockFrames[2][3], blockFrames[0], Graphics.TOP | Graphics.LEFT);
    drawCountWithPrefix(g, 125 + blockFrames[2][2] + 10, 27, stats[1]);
    setActorAction(4, 2, 50, enemyB);
    setActorAction(-1, 2, 51, enemyC);
    enemyB.paintAt(15, 90, g);
    enemyC.paintAt(35, 90, g);
    drawCountWithPrefix(g, 55, 72, stats[2]);
    setActorAction(3, 2, 52, enemyA);
    enemyA.paintAt(135, 90, g);
    drawCountWithPrefix(g, 160, 72, stats[3]);
    setActorAction(5, 2, 52, enemyD);
    enemyD.paintAt(21, 147, g);
    drawCountWithPrefix(g, 47, 122, stats[4]);
    setHeroAction(2, 0, 52);
    hero.paintAt(135, 145, g);
    drawCountWithPrefix(g, 160, 127, stats[5]);
    g.translate(-25, -81);
    drawNumberWithIcons(g, 105, 300, scoreValue);
    g.setClip(0, 0, 240, 320);
    if (pauseFrames <= 0) {
      if (frameCounter % 5L == 0L) {
        blinkOn = !blinkOn;
      }
      if (blinkOn) {
        g.setColor(16733440);
        g.fillTriangle(7, 318, 2, 313, 12, 313);
      }
    }
  }

  /**
   * Draws the screen for the current state; while paused, a text prompt on black replaces
   * everything. States 3, 25, 5 and 23 first shift the origin 112 px down, and their drawers undo
   * parts of that shift to place the sky, map and HUD.
   */
  public final void paint(Graphics g) {
    if (guard2 != Guard.keys[2]) {
      return;
    }
    g.setFont(font);
    if (!ready) {
      return;
    }
    if (paused) {
      g.setColor(0);
      g.setClip(0, 0, 240, 320);
      g.fillRect(0, 0, 240, 320);
      g.setColor(0, 255, 0);
      g.drawString("按5键返回游戏", 120, 160, Graphics.TOP | Graphics.HCENTER);
      return;
    }
    if (state == 3 || state == 25 || state == 5 || state == 23) {
      g.translate(0, 112);
    }
    switch (state) {
    case 0:
      drawLogo(g);
      return;
    case 1:
      drawTitleMenu(g);
      return;
    case 2:
      drawLoading(g);
      return;
    case 3:
    case 25:
      g.setClip(0, 0, 240, 320);
      clearScreen(g, 0);
      // Level 9 draws the map once more, 96 px higher; drawSky draws no gradient for it.
      if (levelIndex == 9) {
        g.translate(0, -96);
        drawTileMap(g, 0, 16);
        g.translate(0, 96);
      }
      g.translate(0, -112);
      drawSky(g);
      g.translate(0, 112);
      drawTileMap(g, 0, 16);
      drawSprites(g);
      g.translate(0, -104);
      drawHud(g);
      g.translate(0, 104);
      return;
    case 4:
      drawMoreMenu(g);
      return;
    case 5:
      g.translate(0, -112);
      drawSky(g);
      g.translate(0, 112);
      drawGameScene(g);
      return;
    case 6:
      drawSoundPrompt(g);
      return;
    case 7:
      drawCover(g);
      break;
    case 20:
    case 21:
      drawTextScreen(g);
      return;
    case 22:
      drawStageText(g);
      return;
    case 23:
      drawMissionComplete(g);
      return;
    case 24:
      drawEnding(g);
      return;
    case 27:
      drawStageResult(g);
      return;
    case 28:
      drawShop(g);
      return;
    default:
      break;
    }
  }

  /**
   * Draws a 100-line gradient upward from y 129, brightening by 1 every 4 lines (every 2 for
   * levels 3 and 4), with its own colour set for each group of levels. The check after each line
   * keeps the components under 256. Level 9 and unknown levels draw nothing.
   */
  private static void drawSky(Graphics g) {
    if (guard1 != Guard.keys[1]) {
      return;
    }
    g.setClip(0, 0, 240, 320);
    int shade = 0;
    switch (levelIndex) {
    case 0:
    case 1:
    case 2:
      for (int line = 0; line < 100; line++) {
        g.setColor(140 + shade, 39 + 2 * shade, 229 + shade);
        g.fillRect(0, 129 - line, 240, 1);
        if (line % 4 == 3) {
          shade++;
        }
        shade = 229 + shade > 254 ? 25 : shade;
      }
      return;
    case 3:
    case 4:
      for (int line = 0; line < 100; line++) {
        g.setColor(171 + shade, 175 + shade, 158 + shade);
        g.fillRect(0, 129 - line, 240, 1);
        if (line % 2 == 1) {
          shade++;
        }
        shade = 175 + shade > 255 ? 80 : shade;
      }
      return;
    case 5:
    case 6:
    case 7:
    case 8:
      for (int line = 0; line < 100; line++) {
        g.setColor(146 + shade, 201 + shade, 228 + shade);
        g.fillRect(0, 129 - line, 240, 1);
        if (line % 4 == 1) {
          shade++;
        }
        shade = 228 + shade > 255 ? 27 : shade;
      }
      break;
    default:
      break;
    }
  }

  /**
   * Centres the question by the width of its text without the final mark.
   */
  private void drawSoundPrompt(Graphics g) {
    if (guard7 != Guard.keys[7]) {
      return;
    }
    clearScreen(g, 0);
    g.setColor(253, 229, 189);
    g.drawString("是否开启音乐?",
      120 - font.stringWidth("是否开启音乐") / 2, 160, 0);
    g.drawString("确定", 5, 315, Graphics.BOTTOM | Graphics.LEFT);
    g.drawString("取消", 235, 315, Graphics.BOTTOM | Graphics.RIGHT);
  }

  /**
   * Shop screen: four item rows 54 px apart, matching shopCursor, each price drawn in one colour
   * when affordable and another when not. The price labels are literal text, so they must change
   * along with itemPrices.
   */
  private void drawShop(Graphics g) {
    if (guard4 != Guard.keys[4]) {
      return;
    }
    clearScreen(g, 0);
    g.setColor(65280);
    g.drawString("商店", 120, 40, Graphics.BOTTOM | Graphics.HCENTER);
    drawSprite(g, itemImage, 57, 70, hudFrames[2], Graphics.TOP | Graphics.LEFT);
    drawSprite(g, spriteImage, 57, 122, itemFrames[2], Graphics.TOP | Graphics.LEFT);
    g.setClip(57, 173, 24, 20);
    g.drawImage(spriteImage, 64 - spriteImage.getWidth() + 23 - 7, 101, Graphics.TOP | Graphics.LEFT);
    g.setClip(57, 224, 13, 15);
    g.drawImage(spriteImage, 64 - spriteImage.getWidth() + 35 - 7, 152, Graphics.TOP | Graphics.LEFT);
    g.setClip(0, 0, 240, 320);
    g.setColor(16711680);
    g.fillTriangle(31, 69 + shopCursor * 54, 31, 76 + shopCursor * 54, 34, 73 + shopCursor * 54);
    for (int i = 0; i < 4; i++) {
      switch (i) {
      case 0:
        if (money >= itemPrices[0]) {
          g.setColor(65280);
        } else {
          g.setColor(16711680);
        }
        g.drawString("$1000", 150, 61, 0);
        break;
      case 1:
        if (money >= itemPrices[1]) {
          g.setColor(65280);
        } else {
          g.setColor(16711680);
        }
        g.drawString("$1200", 150, 116, 0);
        break;
      case 2:
        if (money >= itemPrices[2]) {
          g.setColor(65280);
        } else {
          g.setColor(16711680);
        }
        g.drawString("$1000", 150, 171, 0);
        break;
      case 3:
        if (money >= itemPrices[3]) {
          g.setColor(65280);
        } else {
          g.setColor(16711680);
        }
        g.drawString("$1000", 150, 226, 0);
        break;
      default:
        break;
      }
    }
    g.setClip(0, 0, 240, 320);
    g.drawString("购买", 2, 318, Graphics.BOTTOM | Graphics.LEFT);
    g.drawString("开始", 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
    g.drawString(moneyText, 120, 318, Graphics.BOTTOM | Graphics.HCENTER);
  }

  /**
   * Cover animation, advanced once per paint: animFrame counts frames, and slideX slides the
   * second picture in from the right by 40 px a frame. Pieces appear as animFrame passes 9, 10,
   * 12, 14, 17 and 20. From frame 20 a prompt shows, hidden one frame in nine, except on the title
   * menu.
   */
  private void drawCover(Graphics g) {
    if (guard3 != Guard.keys[3]) {
      return;
    }
    if (menuImages != null) {
      g.drawImage(menuImages[0], 0, 0, 0);
      g.drawImage(menuImages[2], 240 - slideX, 92, 0);
      animFrame++;
      if (animFrame > 9) {
        if (animFrame > 17) {
          if (animFrame != 17 && animFrame != 19) {
            g.drawImage(menuImages[3], 120, menuImages[7].getHeight() + 2, Graphics.TOP | Graphics.HCENTER);
            g.drawImage(menuImages[7], 120, 0, Graphics.TOP | Graphics.HCENTER);
          } else {
            g.drawImage(menuImages[4], 120, menuImages[7].getHeight(), Graphics.TOP | Graphics.HCENTER);
          }
          if (animFrame >= 20) {
            g.drawImage(menuImages[5], 240, menuImages[7].getHeight() + menuImages[3].getHeight(), Graphics.TOP | Graphics.RIGHT);
            g.drawImage(menuImages[6], 120, 320, Graphics.BOTTOM | Graphics.HCENTER);
            if (animFrame % 9 != 2 && state != 1) {
              g.setColor(255, 0, 0);
              g.drawString("按任意键继续", 120,
                320 - menuImages[6].getHeight() - 58, Graphics.BOTTOM | Graphics.HCENTER);
            }
          }
        }
        g.drawImage(menuImages[1], 9, 4, Graphics.TOP | Graphics.LEFT);
        if (animFrame > 10) {
          g.drawImage(menuImages[1], 204, 80, Graphics.TOP | Graphics.RIGHT);
        }
        if (animFrame > 12) {
          g.drawImage(menuImages[1], 40, 300, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (animFrame > 14) {
          g.drawImage(menuImages[1], 211, 311, Graphics.BOTTOM | Graphics.RIGHT);
        }
      }
      slideX += 40;
      slideX = slideX > 240 ? 240 : slideX;
    }
  }

  /**
   * serviceRepaints blocks until the pending paint has run, so each frame's drawing finishes
   * before the next update changes the state.
   */
  private void repaintCanvas() {
    if (guard5 != Guard.keys[5]) {
      return;
    }
    repaint();
    serviceRepaints();
  }

  /**
   * Only the latest press is kept; a press during a frame replaces any key not yet handled.
   */
  public final void keyPressed(int keyCode)
  {
    if (guard4 != Guard.keys[4]) {
      return;
    }
    this.pendingKey = keyCodeToAction(keyCode);
  }

  /**
   * Releasing any key clears it, which stops walking and cancels a pickup in progress.
   */
  public final void keyReleased(int keyCode) {
    if (guard7 != Guard.keys[7]) {
      return;
    }
    this.pendingKey = -1;
  }

  /**
   * Restarts the music when the canvas comes back on a menu or text screen and the game is not
   * paused; play screens wait for the unpause key.
   */
  public final void showNotify() {
    if (guard4 != Guard.keys[4]) {
      return;
    }
    if (((state == 1) || (state == 4) || (state == 20) || (state == 21)) &&
      (!paused)) {
      setMusicPlaying(musicOn);

      this.pendingKey = -1;
    }
  }

  /**
   * Pauses when the canvas is hidden: the music stops, paused is set, and play (state 3) switches
   * to the pause menu.
   */
  public final void hideNotify() {
    if (guard2 != Guard.keys[2]) {
      return;
    }
    this.pendingKey = -1;
    stopMusic();
    paused = true;

    if (state == 3)
      state = 5;
  }

  /**
   * Integer from low to high inclusive: >>> 1 clears the sign bit, so % gives 0 to high - low.
   * randomInt(0, 99) < 20 is a 20 % chance. Returns 0 when the guard check fails.
   */
  private static int randomInt(int low, int high)
  {
    if (guard5 != Guard.keys[5]) {
      return 0;
    }
    return (random.nextInt() >>> 1) % (high - low + 1) + low;
  }

  /**
   * Reads a frame table: a count byte, then for each frame one skipped byte and four values read
   * by TileMap.readShort into {x, y, width, height}. Errors are swallowed. The result is null if
   * the table was never allocated, or partly filled if reading stopped later.
   */
  private short[][] loadSheet(String resourcePath)
  {
    if (guard2 != Guard.keys[2]) {
      return null;
    }
    short[][] sheet = null;
    try {
      DataInputStream in = new DataInputStream(getClass().getResourceAsStream(resourcePath));
      byte count = in.readByte();
      sheet = new short[count][4];
      for (int i = 0; i < count; ++i) {
        in.readByte();
        for (int j = 0; j < 4; ++j)
          sheet[i][j] = TileMap.readShort(in);
      }
      in.close();
      return sheet;
    }
    catch (Exception exception)
    {
    }

    return sheet;
  }

  /**
   * Swaps 1 and 2; any other value gives 1.
   */
  private static byte oppositeDirection(byte dir)
  {
    if (guard4 != Guard.keys[4]) {
      return 0;
    }
    return (byte)(dir == 1 ? 2 : 1);
  }

  /**
   * Returns true when the hero is in sight: same lane, on the facing side, and reached by a probe
   * before any wall or block. The probe steps 16 px at a time from 25 px above the origin. A probe
   * counts only once it has passed the hero's x and lies within 30 px above his feet.
   */
  private boolean isPathBlocked(int originX, int originY, byte direction, byte lane, byte maxTiles)
  {
    if (guard2 != Guard.keys[2]) {
      return false;
    }
    if (lane != hero.lane) return false;

    switch (direction) {
    case 1:
      if (hero.posX > originX) return false; break;
    case 2:
      if (hero.posX < originX) return false;
    }
    // The probe count is maxTiles / 16. Sight 100 gives 6 probes at 0 to 80 px, so the hero is
    // seen only when under 80 px away. Sight 120 and 127 give 7 probes, so under 96 px.
    int steps = maxTiles / 16;
    int probeX = originX;
    int probeY = originY - 25;
    for (int i = 0; i < steps; ++i) {
      if ((tileMap.testFlagAtPixel(probeX, probeY, lane)) ||
        (collidesWithBlock(probeX, probeX + 10, probeY, probeY, lane)))
      {
        return false;
      }
      switch (direction) {
      case 1:
        if ((probeX < hero.posX) && (probeY < hero.posY) &&
          (probeY > hero.posY - 30)) {
          return true;
        }
        probeX -= 16;

        break;
      case 2:
        if ((probeX > hero.posX) && (probeY < hero.posY) &&
          (probeY > hero.posY - 30)) {
          return true;
        }
        probeX += 16;
      }
    }
    return false;
  }

  /**
   * Splits a number into decimal digits, left-aligned in a 32-slot array padded with -1: 305 gives
   * {3, 0, 5, -1, ...}. Returns null when the guard check fails.
   */
  private static byte[] intToDigits(int number)
  {
    if (guard7 != Guard.keys[7]) {
      return null;
    }
    char[] chars = new Integer(number).toString().toCharArray();
    byte[] digits = new byte[32];
    for (int i = 0; i < digits.length; ++i) {
      digits[i] = -1;
    }
    for (int i = 0; i < chars.length; ++i) {
      digits[i] = (byte)(chars[i] - '0');
    }
    return digits;
  }

  /**
   * True if the box meets any 16 x 16 block of the given lane.
   */
  private boolean collidesWithBlock(int left, int right, int top, int bottom, byte lane) {
    if (guard2 != Guard.keys[2]) {
      return false;
    }
    for (int i = 0; i < blockList.size(); ++i) {
      Sprite block = (Sprite)blockList.elementAt(i);
      if ((block.lane == lane) &&
        (rectOverlap(left, right, top, bottom, block.posX, block.posX + 16, block.posY, block.posY + 16)))
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Draws the w x h sub-image at (frameX, frameY). Anchor HCENTER | VCENTER centres it on the
   * destination and TOP | LEFT places its top-left there. Any other anchor draws nothing.
   */
  private static void drawSpriteFrame(Graphics g, Image image, int destX, int destY, int frameX, int frameY, int w, int h, int anchor)
  {
    if (guard7 != Guard.keys[7]) {
      return;
    }
    switch (anchor) {
    case Graphics.HCENTER | Graphics.VCENTER:
      g.setClip(destX - w / 2, destY - h / 2, w, h);
      g.drawImage(image, destX - w / 2 - frameX, destY - h / 2 - frameY, Graphics.TOP | Graphics.LEFT);

      break;
    case Graphics.TOP | Graphics.LEFT:
      g.setClip(destX, destY, w, h);
      g.drawImage(image, destX - frameX, destY - frameY, anchor);
    }
  }

  /**
   * Unpacks a frame row {x, y, width, height} into a drawSpriteFrame call.
   */
  private static void drawSprite(Graphics g, Image image, int destX, int destY, short[] frameRect, int anchor) {
    if (guard3 != Guard.keys[3]) {
      return;
    }
    drawSpriteFrame(g, image, destX, destY, frameRect[0], frameRect[1], frameRect[2], frameRect[3], anchor);
  }
}
