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
  
  public static void addImagePath(String paramString)
  {
    paths.addElement(paramString);
    String str = paramString.substring(paramString.lastIndexOf('/') + 1, paramString.lastIndexOf('.'));
    
    Integer localInteger = new Integer(hashName(str));
    hashes.addElement(localInteger);
    images.addElement(null);
    count++;
    needed = new boolean[count];
  }
  
  public static Image getImage(String paramString)
  {
    int i = paths.indexOf(paramString);
    return (Image)images.elementAt(i);
  }
  
  public static Actor loadSprite(String paramString)
  {
    try
    {
      InputStream localInputStream = instance.getClass().getResourceAsStream(paramString);
      // skip the 9-byte header
      readFully(localInputStream, new byte[512], 0, 9);
      short width = readShort(localInputStream);
      short height = readShort(localInputStream);
      short xOffset = readShort(localInputStream);
      short yOffset = readShort(localInputStream);
      
      int n = readShort(localInputStream);
      byte[][] imageRefs = new byte[n][2];
      for (int m = 0; m < n; m++)
      {
        imageRefs[m] = new byte[2];
        readFully(localInputStream, imageRefs[m], 0, 1);
        Integer localInteger = new Integer(readInt(localInputStream));
        
        int k = hashes.indexOf(localInteger);
        needed[k] = true;
        imageRefs[m][1] = ((byte)k);
      }
      Actor cSprite = new Actor(imageRefs, localInputStream, width, height, xOffset, yOffset);
      
      localInputStream.close();
      sprites.addElement(cSprite);
      
      return cSprite;
    }
    catch (Exception localException)
    {
      System.out.println("555555555~~~~bad");
      System.out.println(localException);
    }
    return null;
  }
  
  public static void loadImages()
  {
    for (int i = 0; i < count; i++) {
      if (needed[i]) {
        try
        {
          images.setElementAt(Image.createImage((String)paths.elementAt(i)), i);
        }
        catch (Exception localException)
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
  
  private static int hashName(String paramString)
  {
    int i = 0;
    for (int j = 0; j < paramString.length(); j++) {
      i = (i << 5) + i + (paramString.charAt(j) & 0xFFFF);
    }
    return i;
  }
  
  public static short readShort(InputStream paramInputStream)
  {
    byte[] arrayOfByte = new byte[2];
    try
    {
      readFully(paramInputStream, arrayOfByte, 0, 2);
    }
    catch (Exception localException) {}
    return (short)(((short)arrayOfByte[1] << 8 & 0xFF00) + ((short)arrayOfByte[0] & 0xFF));
  }
  
  private static int readInt(InputStream paramInputStream)
  {
    byte[] arrayOfByte = new byte[4];
    try
    {
      readFully(paramInputStream, arrayOfByte, 0, 4);
    }
    catch (Exception localException) {}
    return (arrayOfByte[3] << 24 & 0xFF000000) + (arrayOfByte[2] << 16 & 0xFF0000) + (arrayOfByte[1] << 8 & 0xFF00) + (arrayOfByte[0] & 0xFF);
  }
  
  public static void readFully(InputStream paramInputStream, byte[] paramArrayOfByte, int paramInt1, int paramInt2)
    throws Exception
  {
    int i = 0;
    int j = 0;
    do
    {
      j = paramInputStream.read(paramArrayOfByte, paramInt1 + i, paramInt2 - i);
      i += j;
    } while ((j != -1) && (i < paramInt2));
  }
}
