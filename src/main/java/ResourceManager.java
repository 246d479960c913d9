/*
 * Keeps a registry of image paths keyed by a hash of each file's base name, reads sprite files
 * that refer to images by that hash, and loads only the images some loaded sprite referenced.
 * Calls must run in order: every addImagePath first, then loadSprite for each sprite, then
 * loadImages, after which getImage returns images and updateSprites steps the sprites. paths,
 * hashes, images and needed share one index per registered path.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ResourceManager
{
  private static Vector paths = new Vector();
  private static Vector hashes = new Vector();
  public static Vector images = new Vector();
  private static boolean[] needed;
  private static int count = 0;
  private static ResourceManager instance = new ResourceManager();
  public static Vector sprites = new Vector();
  
  private ResourceManager() {}
  
  public static void addImagePath(String path)
  {
    paths.addElement(path);
    // The base name lies between the last '/' and the last '.', so "/img/hero.png" gives "hero"; a
    // path with no '.' after its last '/' makes substring throw.
    String name = path.substring(path.lastIndexOf('/') + 1, path.lastIndexOf('.'));
    
    Integer hash = new Integer(hashName(name));
    hashes.addElement(hash);
    images.addElement(null);
    count++;
    // Reallocating resets every flag to false, so marks set by loadSprite before a later
    // addImagePath are lost.
    needed = new boolean[count];
  }
  
  public static Image getImage(String path)
  {
    // An unregistered path gives index -1 and elementAt throws; a registered one returns null
    // until loadImages has loaded it.
    int index = paths.indexOf(path);
    return (Image)images.elementAt(index);
  }
  
  public static Actor loadSprite(String path)
  {
    try
    {
      InputStream stream = instance.getClass().getResourceAsStream(path);
      // skip the 9-byte header
      readFully(stream, new byte[512], 0, 9);
      short width = readShort(stream);
      short height = readShort(stream);
      short xOffset = readShort(stream);
      short yOffset = readShort(stream);
      
      int imageCount = readShort(stream);
      byte[][] imageRefs = new byte[imageCount][2];
      for (int i = 0; i < imageCount; i++)
      {
        imageRefs[i] = new byte[2];
        readFully(stream, imageRefs[i], 0, 1);
        // Each entry is one byte kept in slot 0, then a 4-byte base-name hash; an unknown hash
        // gives index -1, so needed[-1] throws and the method returns null.
        Integer hash = new Integer(readInt(stream));
        
        int index = hashes.indexOf(hash);
        needed[index] = true;
        imageRefs[i][1] = ((byte)index);
      }
      // Actor receives the stream positioned after the image table, before it is closed here.
      Actor actor = new Actor(imageRefs, stream, width, height, xOffset, yOffset);
      
      stream.close();
      sprites.addElement(actor);
      
      return actor;
    }
    catch (Exception ex)
    {
      System.out.println("555555555~~~~bad");
      System.out.println(ex);
    }
    return null;
  }
  
  public static void loadImages()
  {
    for (int i = 0; i < count; i++) {
      // Only paths marked by loadSprite are loaded; a failed load leaves that slot null.
      if (needed[i]) {
        try
        {
          images.setElementAt(Image.createImage((String)paths.elementAt(i)), i);
        }
        catch (Exception ex)
        {
          System.out.println("mei tu pian a !!!");
        }
      }
    }
  }
  
  public static void updateSprites()
  {
    for (int i = 0; i < sprites.size(); i++) {
      ((Actor)sprites.elementAt(i)).update();
    }
  }
  
  private static int hashName(String name)
  {
    int hash = 0;
    for (int i = 0; i < name.length(); i++) {
      // Each step multiplies by 33 and adds the character, wrapping on int overflow: "ab" gives
      // 97, then 97*33+98 = 3299.
      hash = (hash << 5) + hash + (name.charAt(i) & 0xFFFF);
    }
    return hash;
  }
  
  public static short readShort(InputStream stream)
  {
    byte[] bytes = new byte[2];
    try
    {
      readFully(stream, bytes, 0, 2);
    }
    catch (Exception ex) {}
    // Low byte first: bytes {0x34, 0x12} give 0x1234.
    return (short)((bytes[1] << 8 & 0xFF00) + (bytes[0] & 0xFF));
  }
  
  private static int readInt(InputStream stream)
  {
    byte[] bytes = new byte[4];
    try
    {
      readFully(stream, bytes, 0, 4);
    }
    catch (Exception ex) {}
    return (bytes[3] << 24 & 0xFF000000) + (bytes[2] << 16 & 0xFF0000) + (bytes[1] << 8 & 0xFF00) + (bytes[0] & 0xFF);
  }
  
  public static void readFully(InputStream stream, byte[] buffer, int offset, int length)
    throws Exception
  {
    int total = 0;
    int read = 0;
    do
    {
      read = stream.read(buffer, offset + total, length - total);
      total += read;
    } while ((read != -1) && (total < length));
  }
}
