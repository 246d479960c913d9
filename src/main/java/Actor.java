import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated character built by ResourceManager.loadSprite from a .sfb file. After the header
 * that ResourceManager reads, the stream holds, as little-endian shorts unless noted:
 * the frame count, then per frame one byte (an index into imageRefs) and the x, y of a
 * width x height cell in that image; the animation count, then per animation its length and
 * that many frame indices. A frame is drawn with its top-left at the position plus
 * (xOffset, yOffset).
 */
public final class Actor
{
  /**
   * Only PLAY_LOOP and PLAY_EFFECT are tested by update; any other mode, PLAY_ONCE included, stops
   * on the last frame.
   */
  public static final int PLAY_LOOP = 0;
  public static final int PLAY_ONCE = 1;
  /**
   * Plays once, then sets `finished` so that GameCanvas.removeDeadEffects drops the actor.
   */
  public static final int PLAY_EFFECT = 2;

  public int posX;
  public int posY;
  public byte hp;
  public byte speed;
  public byte lane;
  /**
   * 1 left, 2 right.
   */
  public byte dir;
  public byte weapon;
  public byte action;
  public int mode;
  public byte type;
  public int patrol;
  public int waitTime;
  public byte sightRange;
  public byte cooldown;
  public int summonTimer;
  public int variant;
  public byte progress;
  public int jumpSpeed;
  public int frame;
  public boolean dead;
  public boolean finished;

  private byte[][] imageRefs;
  private short[][] frames;
  private short[][] animations;
  private int width;
  private int height;
  private int xOffset;
  private int yOffset;
  /**
   * A value of -1 means no animation yet, so update and paintAt do nothing until setAnimation
   * picks one.
   */
  private int animation = -1;
  private int playMode;

  public Actor(byte[][] imageRefs, InputStream in, int width, int height, int xOffset, int yOffset)
  {
    // the frames come before the animations in the stream
    this(imageRefs, readFrames(in), readAnimations(in), width, height, xOffset, yOffset);
  }

  private static short[][] readFrames(InputStream in)
  {
    // The count short comes first. Each row is {imageRefs index, cell x, cell y}.
    short[][] frames = new short[ResourceManager.readShort(in)][3];
    byte[] ref = new byte[1];
    for (int i = 0; i < frames.length; i++) {
      try {
        ResourceManager.readFully(in, ref, 0, 1);
      }
      catch (Exception ex) {}
      // The byte is kept signed, so a ref above 127 is stored as a negative number.
      frames[i][0] = ref[0];
      frames[i][1] = ResourceManager.readShort(in);
      frames[i][2] = ResourceManager.readShort(in);
    }
    return frames;
  }

  private static short[][] readAnimations(InputStream in)
  {
    // Each row is sized from its own length short, so animations may differ in length.
    short[][] animations = new short[ResourceManager.readShort(in)][];
    for (int i = 0; i < animations.length; i++) {
      animations[i] = new short[ResourceManager.readShort(in)];
      for (int j = 0; j < animations[i].length; j++) {
        animations[i][j] = ResourceManager.readShort(in);
      }
    }
    return animations;
  }

  /**
   * A new actor with the same frames and its own state. It joins ResourceManager.sprites so that
   * updateSprites animates it too.
   */
  public Actor copy()
  {
    // The copy holds the same arrays as this actor, so a change to frames or animations shows in
    // both.
    Actor actor = new Actor(imageRefs, frames, animations, width, height, xOffset, yOffset);
    ResourceManager.sprites.addElement(actor);
    return actor;
  }

  private Actor(byte[][] imageRefs, short[][] frames, short[][] animations, int width, int height, int xOffset, int yOffset)
  {
    this.imageRefs = imageRefs;
    this.frames = frames;
    this.animations = animations;
    this.width = width;
    this.height = height;
    this.xOffset = xOffset;
    this.yOffset = yOffset;
  }

  public void setPosition(int x, int y)
  {
    posX = x;
    posY = y;
  }

  public void move(int dx, int dy)
  {
    posX += dx;
    posY += dy;
  }

  /**
   * Setting the current animation again keeps its frame running; another one starts at frame 0.
   * The count is the callers' loop count; the play mode alone decides how an animation ends.
   */
  public void setAnimation(int index, int mode, int count)
  {
    if (index != animation) {
      animation = index;
      frame = 0;
      finished = false;
    }
    // The mode is set even when the index is unchanged, so a running animation can switch between
    // looping and playing once.
    playMode = mode;
  }

  /**
   * One animation step: PLAY_LOOP starts again after the last frame, PLAY_ONCE holds it and
   * PLAY_EFFECT holds it and sets `finished`.
   */
  public void update()
  {
    if (animation < 0) {
      return;
    }
    // For a 4-frame animation, frame goes 0, 1, 2, 3. At 3, PLAY_LOOP returns to 0 and the other
    // modes stay on 3.
    if (frame + 1 < animations[animation].length) {
      frame++;
    }
    else if (playMode == PLAY_LOOP) {
      frame = 0;
    }
    else if (playMode == PLAY_EFFECT) {
      // This stays true until setAnimation is given a different index.
      finished = true;
    }
  }

  /**
   * Draws the current frame at the world position less the camera, 16 px down like the tile map.
   * While the hero collects a flag (mode 10) its progress shows as a bar over it.
   */
  public void paint(Graphics g, short[][] hudFrames, Image itemImage)
  {
    paintAt(posX - GameCanvas.cameraX, posY - GameCanvas.cameraY + 16, g);
    if (mode == 10 && hudFrames != null) {
      // 16777215 is 0xFFFFFF and 65280 is 0x00FF00. The 20 px bar starts 10 px left of posX and 8
      // px above the frame's top edge.
      GameCanvas.drawHealthBar(g, 16777215, 65280, posX - GameCanvas.cameraX - 10, posY - GameCanvas.cameraY + 16 + yOffset - 8, 20, 4, 100, progress);
    }
  }

  /**
   * Draws the current frame for an actor standing at the screen point (x, y).
   */
  public void paintAt(int x, int y, Graphics g)
  {
    if (animation < 0) {
      return;
    }
    // cell[0] picks the imageRefs row, and element 1 of that row is the index into
    // ResourceManager.images.
    short[] cell = frames[animations[animation][frame]];
    Image image = (Image)ResourceManager.images.elementAt(imageRefs[cell[0]][1]);
    // For example, with the cell at x 40, xOffset -12 and screen x 100, the clip starts at 88 and
    // the sheet is drawn at 48, so its column 40 lands at 88. The clip is still set on g after the
    // call.
    g.setClip(x + xOffset, y + yOffset, width, height);
    g.drawImage(image, x + xOffset - cell[1], y + yOffset - cell[2], Graphics.TOP | Graphics.LEFT);
  }
}
