package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Save from the in-battle menu, overwrite question, load from the main menu and play on; autosave. */
class SavedGameTest {

	@Test
	void savedGameLoadsFromTheMainMenuAndPlayGoesOn() throws Exception {
		Emu.toMainMenu();
		GameMain.setOption(3, false); // no animations: the computer's turn ends at once
		// The battle is set up directly instead of through the menus; the game data is for mission
		// 3, checked after loading.
		BattleCanvas.gameMode = 2;
		BattleCanvas.mission = GameMain.loadMission(1);
		BattleCanvas.gameData = GameMain.createGameData(3, (byte) 2);
		BattleCanvas.startSelectedMode();
		Emu.keys(Emu.BACK, Emu.DOWN, Emu.DOWN, Emu.FIRE); // setup: start
		Emu.waitFor(() -> GameCore.currentPanel instanceof BattleCanvas);
		Emu.keys(Emu.FIRE, Emu.FIRE, Emu.BACK, Emu.BACK); // read the message and the hint, drop the selection, unit menu
		assertEquals(4, BattleCanvas.menu.mode);
		Emu.keys(Emu.DOWN, Emu.DOWN, Emu.FIRE); // "Save game": the slot list
		assertEquals(8, BattleCanvas.menu.mode);
		Emu.keys(Emu.FIRE); // slot 1
		Emu.waitFor(() -> GameCore.currentPanel instanceof MenuScreen && GameCore.currentPanel.mode == 12);
		Emu.keys(Emu.FIRE);
		// Slot 1 is stored under "sg0": slot keys count from 0.
		assertTrue(SaveStore.exists("sg0"));
		String title = GameCore.getText(4);
		// The last field follows the round: "Z2" once the second round is saved below.
		assertEquals("C 1 M 3 Z1", title);
		Unit scout = BattleCanvas.currentPlayer.units[0];
		int tile = scout.tileIndex;

		Emu.keys(Emu.BACK, Emu.DOWN, Emu.DOWN, Emu.FIRE, Emu.FIRE); // save again in slot 1: overwrite?
		Emu.waitFor(() -> GameCore.currentPanel instanceof MenuScreen && GameCore.currentPanel.mode == 11);
		Emu.keys(Emu.DOWN, Emu.FIRE); // "No": back to the slot list
		Emu.waitFor(() -> GameCore.currentPanel instanceof BattleCanvas && BattleCanvas.menu.mode == 8);
		Emu.keys(Emu.BACK);

		// leave the battle: menu, "Quit / restart", "Quit game", then Back to the main menu
		Emu.keys(Emu.BACK, Emu.UP, Emu.UP, Emu.FIRE, Emu.FIRE);
		Emu.waitFor(() -> GameCore.currentPanel.cid == 52);
		Emu.keys(Emu.BACK);
		Emu.waitFor(() -> GameCore.currentPanel.cid == 0);
		Emu.keys(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE); // "Load game"
		Emu.waitFor(() -> GameCore.currentPanel instanceof MenuScreen && GameCore.currentPanel.mode == 9);
		MenuScreen slots = (MenuScreen) GameCore.currentPanel;
		assertEquals(title, ((String[]) slots.getItem(0))[0]);
		// Only slot 1 holds a game so far, so row 1 is disabled.
		assertTrue(slots.disabled[1]);
		// Set before loading, so the loaded game autosaves when a new round starts.
		GameMain.setOption(7, true); // autosave
		Emu.keys(Emu.FIRE);
		Emu.waitFor(() -> GameCore.currentPanel instanceof BattleCanvas);
		assertEquals(3, BattleCanvas.gameData.missionId);
		assertEquals(1, BattleCanvas.turnNumber);
		Unit loaded = BattleCanvas.currentPlayer.units[0];
		// Loading builds new units; only their position must match.
		assertNotSame(scout, loaded);
		assertEquals(tile, loaded.tileIndex);

		// "sg4" is the autosave, row 4 of the slot list.
		assertFalse(SaveStore.exists("sg4"));
		Emu.keys(Emu.BACK, Emu.BACK, Emu.FIRE); // end turn: the computer plays, then round 2 (autosaved)
		Emu.waitFor(() -> BattleCanvas.turnNumber == 2 && BattleCanvas.currentPlayer.index == 0);
		assertTrue(SaveStore.exists("sg4"));
		Emu.keys(Emu.FIRE, Emu.BACK, Emu.BACK, Emu.DOWN, Emu.DOWN, Emu.FIRE, Emu.FIRE); // message read; save in slot 1
		Emu.waitFor(() -> GameCore.currentPanel instanceof MenuScreen && GameCore.currentPanel.mode == 11);
		Emu.keys(Emu.FIRE); // overwrite: "Yes"
		Emu.waitFor(() -> GameCore.currentPanel instanceof MenuScreen && GameCore.currentPanel.mode == 12);
		assertEquals("C 1 M 3 Z2", GameCore.getText(4));

		Emu.keys(Emu.FIRE, Emu.BACK, Emu.UP, Emu.UP, Emu.FIRE, Emu.FIRE); // quit; Load game offers the autosave
		Emu.waitFor(() -> GameCore.currentPanel.cid == 52);
		Emu.keys(Emu.BACK);
		Emu.waitFor(() -> GameCore.currentPanel.cid == 0);
		Emu.keys(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE);
		Emu.waitFor(() -> GameCore.currentPanel instanceof MenuScreen && GameCore.currentPanel.mode == 9);
		slots = (MenuScreen) GameCore.currentPanel;
		assertEquals("Autosave", ((String[]) slots.getItem(4))[0]);
		// One DOWN reaches row 4 because disabled rows are skipped (see UiTest).
		Emu.keys(Emu.DOWN, Emu.FIRE); // slots 2 to 4 are empty: the cursor goes to the autosave
		Emu.waitFor(() -> GameCore.currentPanel instanceof BattleCanvas);
		assertEquals(2, BattleCanvas.turnNumber);
	}
}
