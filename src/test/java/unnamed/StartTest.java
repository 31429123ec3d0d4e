package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

/** The game starts as the MIDlet starts it. */
class StartTest {

	@Test
	void firstRunAsksForSoundThenShowsMainMenuAndASecondStartDoesNot() throws Exception {
		Emu.init();
		// The store starts empty in each JVM; any test that saved "af" earlier in the same JVM
		// makes this check fail.
		assertFalse(SaveStore.exists("af"));
		Emu.start();
		Emu.waitFor(() -> GameCore.currentPanel instanceof MenuScreen);
		assertEquals(17, GameCore.currentPanel.mode);
		Emu.press(Emu.DOWN); // "no"
		Emu.press(Emu.FIRE);
		Emu.waitFor(() -> GameCore.currentPanel instanceof LoadingScreen && GameCore.currentPanel.mode == 7);
		Emu.pressAtPrompt(); // PRESS KEY
		Emu.waitFor(() -> GameCore.currentPanel instanceof MessageScreen); // the intro story (option 4)
		Emu.press(Emu.FIRE);
		Emu.waitFor(() -> GameCore.currentPanel != null && GameCore.currentPanel.cid == 0);
		assertTrue(SaveStore.exists("af"));
		assertFalse(GameCore.getFlag(1), "music stays off after 'no'");

		// stop the first game's loop, then start again on the saved record
		Field stopped = GameCore.class.getDeclaredField("stopped");
		stopped.setAccessible(true);
		stopped.setBoolean(null, true);
		// Gives the old loop time to end; clearing currentPanel makes start's wait see only the
		// new game.
		Thread.sleep(300);
		GameCore.currentPanel = null;
		// The second start asks no sound question and goes straight to loading.
		Emu.start();
		Emu.waitFor(() -> GameCore.currentPanel instanceof LoadingScreen && GameCore.currentPanel.mode == 7);
		Emu.pressAtPrompt();
		Emu.waitFor(() -> GameCore.currentPanel instanceof MessageScreen);
		Emu.press(Emu.FIRE);
		Emu.waitFor(() -> GameCore.currentPanel != null && GameCore.currentPanel.cid == 0);
	}
}
