package unnamed;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Test harness: MicroEmulator's device and an in-memory record store without a window, and the game started as the MIDlet starts it. */
final class Emu {
	/**
	 * Set only after the whole setup succeeded, so a failed init is tried again on the next call;
	 * synchronized keeps two test threads from setting up twice.
	 */
	private static boolean done;
	static GameMain game;

	static synchronized void init() {
		if (done) return;
		// Must be set before any AWT class starts its toolkit, which reads this property once.
		System.setProperty("java.awt.headless", "true");
		EmulatorContext ctx = new EmulatorContext() {
			final DisplayComponent dc = new NoUiDisplayComponent();
			final InputMethod im = new J2SEInputMethod();
			final DeviceDisplay dd = new J2SEDeviceDisplay(this);
			final FontManager fm = new J2SEFontManager();
			public DisplayComponent getDisplayComponent() { return dc; }
			public InputMethod getDeviceInputMethod() { return im; }
			public DeviceDisplay getDeviceDisplay() { return dd; }
			public FontManager getDeviceFontManager() { return fm; }
			// Resources resolve against Emu's class, so names with a leading slash such as
			// "/menus.dat" come from the classpath root.
			public InputStream getResourceAsStream(String n) { return Emu.class.getResourceAsStream(n); }
			public boolean platformRequest(String url) { return false; }
		};
		// The 240 x 320 device size here must match the buffer size screen() reads; "--rms memory"
		// keeps every record only for the life of this JVM.
		new Common(ctx).initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320")),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		MIDletBridge.setCurrentMIDlet(new TestMIDlet());
		done = true;
	}

	/** A MIDlet host for tests; the game's own GameMIDlet is started through it. */
	static final class TestMIDlet extends MIDlet {
		protected void startApp() {}
		protected void pauseApp() {}
		protected void destroyApp(boolean u) {}
	}

	/** Starts the game as GameMIDlet.startApp does, on its own thread. */
	static GameMain start() throws Exception {
		init();
		GameMIDlet midlet = new GameMIDlet();
		midlet.startApp();
		// startApp returns before the game is ready; tests may read GameCore only after both the
		// instance and a first panel exist.
		waitFor(() -> GameCore.instance != null && GameCore.currentPanel != null);
		game = (GameMain) GameCore.instance;
		return game;
	}

	/** Starts the game, answers the first-run question with "no music", skips the intro and waits for the main menu. */
	static GameMain toMainMenu() throws Exception {
		start();
		waitFor(() -> GameCore.currentPanel instanceof MenuScreen);
		press(DOWN);
		press(FIRE);
		// A key sent before the prompt waits would stay queued, so pressAtPrompt first waits for
		// the game to block.
		waitFor(() -> GameCore.currentPanel instanceof LoadingScreen && GameCore.currentPanel.mode == 7);
		pressAtPrompt();
		waitFor(() -> GameCore.currentPanel instanceof MessageScreen);
		press(FIRE);
		waitFor(() -> GameCore.currentPanel != null && GameCore.currentPanel.cid == 0);
		return game;
	}

	interface Check { boolean ok() throws Exception; }

	static void waitFor(Check c) throws Exception {
		// Every wait gives up after 20 s, polling every 20 ms; the error names the current panel
		// to show where the flow stopped.
		long end = System.currentTimeMillis() + 20000;
		while (!c.ok()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out; panel " + GameCore.currentPanel);
			Thread.sleep(20);
		}
	}

	/** Presses a key (raw MicroEmulator code) and waits until the game took it. */
	static void press(int key) throws Exception {
		Field f = GameCore.class.getDeclaredField("pendingKey");
		f.setAccessible(true);
		waitFor(() -> f.getInt(null) == -2342);
		game.keyPressed(key);
		// The first wait keeps a new key from overwriting one still pending; this second one makes
		// press return only after the game took the key.
		waitFor(() -> f.getInt(null) == -2342);
		// A further 60 ms lets the handler act before the caller checks the state.
		Thread.sleep(60);
	}

	/**
	 * Digits are passed as their char codes, e.g. '5'.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;

	/** Pixels of the screen the game draws. */
	static int[] screen() throws Exception {
		Field f = GameCanvas.class.getDeclaredField("offscreenBuffer");
		f.setAccessible(true);
		Image img = (Image) f.get(GameCore.instance);
		// Must match the 240 x 320 device size set in init.
		int[] rgb = new int[240 * 320];
		img.getRGB(rgb, 0, 240, 0, 0, 240, 320);
		return rgb;
	}

	/** Presses keys, each time waiting until the game rests again: idle in its loop (no animation), in a modal dialog or waiting for a key. */
	static void keys(int... keys) throws Exception {
		Field timer = GameCore.class.getDeclaredField("timerRunning");
		timer.setAccessible(true);
		for (int k : keys) {
			press(k);
			// "run" alone is not enough, since the loop also sleeps while animating; timerRunning
			// must be false too. && binds tighter than ||.
			waitFor(() -> waitingIn(m -> m.equals("waitUntilClosed") || m.equals("pauseUntilResumed") || m.equals("run") && !timer.getBoolean(null)));
		}
	}

	/** Answers "PRESS KEY" once the game waits for it (a key before that would stay queued). */
	static void pressAtPrompt() throws Exception {
		waitFor(() -> waitingIn(m -> m.equals("pauseUntilResumed")));
		press(FIRE);
	}

	interface MethodCheck { boolean ok(String method) throws Exception; }

	/** Whether a thread sleeps or waits with the innermost game method on its stack accepted by c. */
	private static boolean waitingIn(MethodCheck c) throws Exception {
		for (StackTraceElement[] s : Thread.getAllStackTraces().values()) {
			// Only threads whose top frame is a sleep or wait count; a thread that is computing
			// never counts as resting.
			for (int i = 0; s.length > 0 && s[0].getMethodName().matches("sleep.*|wait.*") && i < s.length; i++) {
				if (s[i].getClassName().startsWith("unnamed.")) {
					if (c.ok(s[i].getMethodName())) return true;
					// Only the innermost game frame decides; an outer "run" below a modal dialog
					// must not match.
					break;
				}
			}
		}
		return false;
	}
}
