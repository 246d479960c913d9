import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it creates the one GameCanvas and shows it. GameCanvas.run calls
 * destroyApp and notifyDestroyed when the title menu's Exit ends its loop.
 */
public final class MainMidlet extends MIDlet
{
  private GameCanvas canvas;

  protected void startApp()
  {
    // startApp runs again after every pause, so the first canvas and its game state are kept.
    if (canvas == null) {
      canvas = new GameCanvas(this);
    }
    Display.getDisplay(this).setCurrent(canvas);
  }

  protected void pauseApp() {}

  public void destroyApp(boolean unconditional) {}
}
