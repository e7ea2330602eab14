/*
 * Holds the blank canvas shown while a game or menu screen is built and started, and measures text
 * in a small plain system font. Both screen methods make this canvas current and request garbage
 * collection before they create and start the next screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas2 extends Canvas
{
  static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  
  public GameCanvas2() {}
  
  public final void paint(Graphics g) {}
  
  final void showGameScreen() {
    Display.getDisplay(MainMIDlet.midlet).setCurrent(this);
    
    System.gc();
    
    GameScreen game = new GameScreen();
    game.start();
    game = null;
  }
  
  final void showMenuScreen() {
    Display.getDisplay(MainMIDlet.midlet).setCurrent(this);
    
    System.gc();
    
    GameCanvas canvas = new GameCanvas();
    canvas.beginPlay();
    canvas = null;
  }
  

  /**
   * Adds up per-character widths, so an empty string gives 0.
   */
  public static final int textWidth(String text)
  {
    int w = 0;
    
    int length = text.length();
    for (int i = 0; i < length; i++) {
      w += font.charWidth(text.charAt(i));
    }
    return w;
  }
}
