import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A picture cut from one sheet: each row of `frames` is the {x, y} origin of a width x height
 * cell (unsigned bytes). Blocks, pickups and projectiles are Sprites.
 */
public final class Sprite
{
  public int posX;
  public int posY;
  public int width;
  public int height;
  public byte lane;
  public byte dir;
  public byte kind;
  public int hp;
  public byte damage;
  public short range;
  public byte step;
  public byte owner;
  public byte state;
  public int blockType;
  public boolean bottom;

  private Image image;
  private byte[][] frames;
  private int frame;

  public Sprite(Image image, int width, int height, byte[][] frames)
  {
    setFrames(image, width, height, frames);
  }

  public void setFrames(Image image, int width, int height, byte[][] frames)
  {
    this.image = image;
    this.width = width;
    this.height = height;
    this.frames = frames;
    // frame is reset so that an index into the old table cannot run past a shorter new one.
    frame = 0;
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
   * Steps to the next cell, after the last back to the first.
   */
  public void update()
  {
    // frames must hold at least one row, because the modulo divides by its length.
    frame = (frame + 1) % frames.length;
  }

  /**
   * Draws the first cell at the world position less the camera, 16 px down like the tile map.
   */
  public void paint(Graphics g)
  {
    draw(g, 0);
  }

  /**
   * Draws the current cell, as update steps it.
   */
  public void paintAnimated(Graphics g)
  {
    draw(g, frame);
  }

  private void draw(Graphics g, int index)
  {
    int x = posX - GameCanvas.cameraX;
    int y = posY - GameCanvas.cameraY + 16;
    // The clip limits drawing to one cell and is still set on g afterwards.
    g.setClip(x, y, width, height);
    // The & 0xFF makes the bytes unsigned, so origins reach 255. For example, a stored -56 means x
    // 200.
    g.drawImage(image, x - (frames[index][0] & 0xFF), y - (frames[index][1] & 0xFF), Graphics.TOP | Graphics.LEFT);
  }
}
