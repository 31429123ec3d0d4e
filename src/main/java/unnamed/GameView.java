/*
 * Full-screen GameCanvas that hands out one cached Graphics clipped to 240 by 320 and reaches the
 * Display through the stored MIDlet.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public class GameView extends GameCanvas
{
  private static Graphics cachedGraphics = null;
  public static MIDlet   midlet;
  
  public GameView(MIDlet midlet) {
    super(false);
    setFullScreenMode(true);
    GameView.midlet = midlet;
  }
  
  public Graphics getGraphics() {
    // The same Graphics is returned on every call, so clip or colour changes made by one caller
    // carry over to the next.
    if (cachedGraphics == null) {
      cachedGraphics = super.getGraphics();
      cachedGraphics.setClip(0, 0, 240, 320);
    }
    return cachedGraphics;
  }
  
  public static Display getDisplay() {
    return Display.getDisplay(midlet);
  }
  
  public final void vibrate(final int durationMs) {
    getDisplay().vibrate(durationMs);
  }
}
