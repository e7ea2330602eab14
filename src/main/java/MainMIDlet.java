/*
 * Application entry point that keeps static references to itself and the shared canvas, and opens
 * the menu screen each time the platform starts or resumes it.
 */
import javax.microedition.midlet.MIDlet;

public final class MainMIDlet extends MIDlet
{
  static GameCanvas2 canvas;
  static MainMIDlet appInstance;
  static MainMIDlet midlet;
  
  public MainMIDlet()
  {
    appInstance = this;
    midlet = this;
    canvas = new GameCanvas2();
  }
  
  public void startApp()
  {
    canvas.showMenuScreen();
  }
  
  public void pauseApp() {}
  
  public void destroyApp(boolean unconditional)
  {
    notifyDestroyed();
  }
  
  public static void shutdown()
  {
    appInstance.destroyApp(true);
    appInstance.notifyDestroyed();
    appInstance = null;
  }
}
