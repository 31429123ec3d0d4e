/*
 * Runs the game's main loop on its own thread and routes timer ticks, keys and lifecycle events to
 * the single current UiComponent. run polls about every 50 ms. When a timer set by setTimer is
 * due, it calls currentPanel.onTick and redraws, and it stops the timer with event 101 once onTick
 * returns false. A key stored by keyPressed is dispatched to the panel, or, while the timer runs,
 * dropped or used to stop the timer with event 102. The constructor stores itself in instance,
 * which render and the other static methods draw through.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameCore extends GameView implements Runnable, Listener
{
	  public static Font            font;
	  public static int             state;
	  public static UiComponent  currentPanel     = null;
	  public static int[]           pixelBuffer;
	  private static long           previousTime = 1L;
	  private static long           currentTime   = 1L;
	  // -2342 means "no key pending"
	  private static int            pendingKey    = -2342;
	  
	  private static volatile boolean stopped;
	  private static int            frameRate = 1;
	  private static int            tickCount;
	  private static long           tickInterval;
	  private static long           nextTickTime;
	  private static int            actionMode  = 1;
	  public static GameCore     instance
	    ;
	  public static int             keyMode   = 1;
	  public static int             progressPercent;
	  public static String          pendingMessage;
	  public static Listener     transitionHandler;
	  public static Random          random;
	  private static Object         waitLock  = null;
	  /**
	   * Letters and digit for each phone key, indexed by the digit 0 to 9.
	   */
	  public static final char[][]  multiTapChars = { { '0' }, { '1' }, { 'A', 'B', 'C', '2' }, { 'D', 'E', 'F', '3' }, { 'G', 'H', 'I', '4' }, { 'J', 'K', 'L', '5' }, { 'M', 'N', 'O', '6' }, { 'P', 'Q', 'R', 'S', '7' }, { 'T', 'U', 'V', '8' }, { 'W', 'X', 'Y', 'Z', '9' } };
	  
	  public GameCore(MIDlet midlet)
	  {
	    super(midlet);
	    instance = this;
	    state = -1;
	    random = new Random();
	    pixelBuffer = new int[76800];
	  }

	  public abstract boolean checkReady();

	  /**
	   * Lifecycle actions: 1 marks the game paused as state 2, 2 resumes it as state 1, 3 clears
	   * save flag -1 and destroys the MIDlet; any other action returns false.
	   */
	  public boolean handleEvent(final UiComponent panel, final int action, final Object param) {
	    switch (action) {
	      case 1:
	        state = 2;
	        return true;

	      case 2:
	        state = 1;
	        return true;

	      case 3:

	        state = 3;
	        SaveStore.setFlag(-1, false);
	        midlet.notifyDestroyed();
	        return true;
	    }
	    return false;
	  }
	  
	  public abstract void paintScene(Graphics g, int scene);
	  
	  /**
	   * A key pressed while pauseUntilResumed waits only wakes that wait. In mode 1 only the first
	   * key is kept until run consumes it; mode 2 dispatches at once on the calling thread and
	   * swallows errors; any other mode, such as 0 set by showMessage, drops the key.
	   */
	  public final void keyPressed(final int key) {
	    if (waitLock != null) {
	      synchronized (waitLock) { waitLock.notifyAll(); }
	      return;
	    }
	    switch (keyMode) {
	      case 1:
	        if (pendingKey == -2342) pendingKey = key;
	        return;
	      case 2:
	        try { dispatchKey(key, findKeyMapping(key)); return; } catch (Exception ex) {}
	    }
	  }
	  
	  public final void run() {
	    state = 0;
	    getDisplay().setCurrent(instance);
	    // Called once before the loop starts; its result is not used here.
	    checkReady();
	    stopped = false;
	    try {
	      while (!stopped) {
	        previousTime = currentTime;
	        currentTime = System.currentTimeMillis();
	        // currentTime is read before the sleep, so ticks land on steps of about 50 ms and an
	        // interval shorter than that cannot be met.
	        try { Thread.sleep(50L); } catch (InterruptedException ex) {}
	        if (timerRunning && currentTime >= nextTickTime) {
	          // The assignment keeps the timer running only while onTick returns true.
	          if (timerRunning = currentPanel.onTick(tickCount++)) {
	            render(false);
	          } else {
	            currentPanel.dispatchEvent(101, null);
	          }
	          nextTickTime = currentTime + tickInterval;
	        }
	        if (pendingKey != -2342) {
	          if (timerRunning) {
	            // actionMode 0 discards keys during the timer; 1 lets any key stop the timer and
	            // sends event 102.
	            switch (actionMode) {
	              case 0:
	                pendingKey = -2342;
	                break;
	              case 1:
	                timerRunning = false;
	                currentPanel.dispatchEvent(102, null);
	                break;
	            }
	          } else if ((currentPanel != null)) {
	            dispatchKey(pendingKey, findKeyMapping(pendingKey));
	          }
	          pendingKey = -2342;
	        }
	      }
	    } catch (Exception ex) {
	      // An exception ends the loop; either way the method finishes with action 3, which
	      // destroys the MIDlet.
	      handleError(-1, ex);
	    }
	    handleEvent(null, 3, null);
	  }
	  
	  private static boolean timerRunning = false;
	  public static int    keyMappings[][];
	  
	  // returns the first entry of the matching mapping row, or -4223 when none matches
	  private static final int findKeyMapping(final int key) {
	    if (keyMappings != null) {
	      for (int i = 0; i < keyMappings.length; i++) {
	        if (ArrayUtil.indexOf(key, keyMappings[i], 1, keyMappings[i].length) > -1) {
	          return keyMappings[i][0];
	        }
	      }
	    }
	    return -4223;
	  }
	  
	  /**
	   * Makes next the root current panel, optionally redraws it at once, then clears the previous
	   * panel's children.
	   */
	  public static final void switchPanel(final UiComponent next, final UiComponent previous, final boolean repaint) {
	    setCurrentPanel(next);
	    if (repaint) {
	      next.invalidate();
	      render(false);
	    }
	    if (previous != null) {
	      previous.clearChildren();
	    }
	  }
	  
	  public static final void setCurrentPanel(final UiComponent panel) {
	    panel.parent = null;
	    currentPanel = panel;
	  }
	  
	  public static GameCore getCore()
	  {
	    return instance;
	  }
	  
	  public static void setTimer(final int fps, final int mode) {
	    frameRate = fps;
	    actionMode = mode;
	    // Example: fps 10 gives a 100 ms interval; fps must be positive. tickCount restarts at 0
	    // for the new timer.
	    tickInterval = 1000 / frameRate;
	    tickCount = 0;
	    timerRunning = true;
	  }
	  
	  public static final void showMessage(final String message) {
	    // Mode 0 ignores keys while the message shows; showDialog instead sets mode 1 and forces a
	    // full redraw.
	    keyMode = 0;
	    pendingKey = -2342;
	    changeScene(message, progressPercent);
	  }
	  
	  public static final void showDialog(final String message) {
	    changeScene(message, progressPercent);
	    pendingKey = -2342;
	    keyMode = 1;
	    render(true);
	  }
	  
	  /**
	   * Without a transitionHandler the scene is painted directly as scene 0; otherwise the
	   * handler gets action 5 and the panel is fully redrawn.
	   */
	  public static final void changeScene(final String text, final int percent) {
	    progressPercent = percent;
	    pendingMessage = text;
	    if (transitionHandler == null) {
	      instance.paintScene(instance.getGraphics(), 0);
	    } else {
	      transitionHandler.handleEvent(null, 5, null);
	      render(true);
	    }
	  }
	  
	  public static final void render(final boolean full) {
	    synchronized (instance) {
	      UiComponent.graphics = instance.getGraphics();
	      if (currentPanel == null) {
	        UiComponent.graphics.setColor(0);
	        UiComponent.graphics.fillRect(0, 0, 240, 320);
	      } else {
	        try {
	          if (full) currentPanel.invalidate();
	          // Exceptions from panel drawing are swallowed here so they never reach the caller;
	          // flushGraphics then runs outside the lock.
	          currentPanel.renderSelf();
	        } catch (Exception ex) {}
	      }
	    }
	    instance.flushGraphics();
	  }
	  
	  /**
	   * Returns the old mode so a caller can restore it later; any pending key is dropped.
	   */
	  public static int setKeyMode(final int newMode) {
	    final int old = keyMode;
	    keyMode = newMode;
	    pendingKey = -2342;
	    return old;
	  }
	  
	  public static void dispatchKey(final int rawKey, final int mappedKey) {
	    if (currentPanel != null) {
	      currentPanel.handleKey(rawKey, mappedKey);
	      render(false);
	    }
	  }
	  
	  public void showNotify() {
	    if (state == 2) handleEvent(null, 2, null);
	  }
	  
	  public void hideNotify() {
	    handleEvent(null, 1, null);
	  }
	  
	  public static BitmapFont  bitmapFont;
	  
	  public static final boolean getFlag(final int flagIndex) {
	    return flags[flagIndex];
	  }
	  
	  public static final String getText(final int textIndex) {
	    return texts[textIndex];
	  }
	  
	  /**
	   * Maps the character codes of '0' through '9' to 0..9 and any other code to -1.
	   */
	  public static final int digitValue(final int chrCode) {
	    switch (chrCode) {
	      case 48: return 0;
	      case 49: return 1;
	      case 50: return 2;
	      case 51: return 3;
	      case 52: return 4;
	      case 53: return 5;
	      case 54: return 6;
	      case 55: return 7;
	      case 56: return 8;
	      case 57: return 9;
	    }
	    return -1;
	  }
	  
	  public static final void handleError(final int fatal, final Exception ex) {
	    if (ex != null) ex.printStackTrace();
	    stopped = true;
	  }
	  
	  /**
	   * Gives a value from min to max-1, e.g. (0, 3) with nextInt 7 yields (7+1)%3 = 2; when min
	   * >= max it returns min.
	   */
	  public static int randomRange(final int min, final int max) {
	    if (min >= max) return min;
	    return ((Math.abs(random.nextInt()) + 1) % (max - min)) + min;
	  }
	  
	  public static boolean[] flags;
	  public static String[]  texts;
	  public static String[]  labels;
	  
	  public final String getLabel(final int labelIndex) {
	    return labels[labelIndex];
	  }
	  
	  /**
	   * Blocks the calling thread until keyPressed notifies the lock. The lock is published inside
	   * its own synchronized block, so keyPressed cannot notify before wait has released it. A
	   * call made while another wait is active returns at once.
	   */
	  public static final void pauseUntilResumed() {
	    if (waitLock == null) {
	      final Object lock = new Object();
	      synchronized (lock) { waitLock = lock; try { lock.wait(); } catch (Exception ex) {} }
	      waitLock = null;
	    }
	  }
	  
	  public static void flushCanvas() {
	    instance.flushGraphics();
	  }
	}
