package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.microedition.media.Player;

import org.junit.jupiter.api.Test;

/** Options toggled in the settings take effect and are back after a restart. */
class SettingsTest {

	static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	@Test
	void musicOffStopsTheSongAndTheOptionsSurviveARestart() throws Exception {
		Emu.toMainMenu(); // answered "no music"
		assertFalse(AudioManager.musicEnabled);
		Emu.keys(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE); // "Settings"
		assertTrue(GameCore.currentPanel instanceof SettingsMenu);
		Emu.keys(Emu.DOWN, Emu.FIRE); // "Music" on
		assertTrue(GameCore.flags[1]);
		assertTrue(AudioManager.musicEnabled);

		// a song playing (this JVM has no MIDI line, so the song is a stand-in player)
		boolean[] closed = new boolean[1];
		// Installed after music is turned on and before it is turned off, so turning it off meets
		// a started player.
		field(AudioManager.class, "player").set(null, Proxy.newProxyInstance(Player.class.getClassLoader(),
				new Class<?>[] { Player.class }, (p, m, a) -> {
					if (m.getName().equals("close")) closed[0] = true;
					// Every other method answers null; a method with a primitive result other than
					// getState would throw on that.
					return m.getName().equals("getState") ? Player.STARTED : null;
				}));
		Emu.keys(Emu.FIRE); // "Music" off
		assertFalse(AudioManager.musicEnabled);
		assertTrue(closed[0], "the song was stopped");
		assertNull(field(AudioManager.class, "player").get(null));

		Emu.keys(Emu.FIRE, Emu.DOWN, Emu.FIRE); // music on again, "Animations" off
		assertTrue(GameCore.flags[1]);
		assertFalse(GameCore.flags[3]);
		Emu.keys(Emu.BACK);
		Emu.waitFor(() -> GameCore.currentPanel.cid == 0);

		// "Exit" saves the settings; the game ends, then starts again from the "af" record
		Emu.press(Emu.UP);
		Emu.game.keyPressed(Emu.FIRE);
		Emu.waitFor(() -> GameCore.state != 1); // 3 (ended), then 2 as the display hides it
		// pendingKey is reset to -2342 because press waits for that value, so the first key of the
		// new run would otherwise wait forever.
		field(GameCore.class, "stopped").setBoolean(null, true);
		field(GameCore.class, "pendingKey").setInt(null, -2342);
		// 300 ms for the old loop to notice stopped and end before a new game starts.
		Thread.sleep(300);
		// Cleared so start's wait sees only the new run's panel.
		GameCore.currentPanel = null;
		// Options reset in memory, so the checks below pass only if the values come back from the
		// "af" record.
		GameMain.flags = new boolean[8];
		AudioManager.musicEnabled = false;
		Emu.start();
		Emu.waitFor(() -> GameCore.currentPanel instanceof LoadingScreen && GameCore.currentPanel.mode == 7);
		assertTrue(GameCore.flags[1]);
		assertTrue(AudioManager.musicEnabled);
		assertFalse(GameCore.flags[3]);
		assertTrue(GameCore.flags[0], "untouched options keep their value");
	}
}
