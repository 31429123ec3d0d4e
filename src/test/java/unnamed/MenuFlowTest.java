/*
 * Drives the main menu and the screens it opens purely by emulated key presses, checking the
 * current panel after each step. One game is started before all tests and shared by them, and
 * JUnit runs them in the given order, so each test begins where the previous one left off. The
 * first two tests end on the main menu (cid 0), so the next can count rows from its top; the third
 * ends inside a running battle. Rows are reached by counting DOWN presses, so changing a list's
 * order breaks these tests.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.Emu.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The main menu (/menus.dat row 0) and the screens it joins, driven by keys. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MenuFlowTest {

	@BeforeAll
	static void start() throws Exception {
		// Runs once for the class; no test resets the game, so later tests depend on earlier ones
		// leaving the main menu.
		toMainMenu();
	}

	static UiComponent panel() { return GameCore.currentPanel; }

	/** Chooses a row of the current list (rows start at the top). */
	static void row(int n) throws Exception {
		// The DOWN presses are relative to the highlighted row, so this picks row n only when the
		// list opens on its first row.
		for (int i = 0; i < n; i++) press(DOWN);
		press(FIRE);
	}

	static void backToMainMenu() throws Exception {
		press(BACK);
		// Waiting for cid 0 keeps the next row() from pressing keys into the screen that is
		// closing.
		waitFor(() -> panel().cid == 0);
	}

	@Test
	@Order(1)
	void mainMenuReachesSettingsHelpAboutRankingsAndOnlineAndBackReturns() throws Exception {
		row(4);
		assertTrue(panel() instanceof SettingsMenu);
		backToMainMenu();

		row(7);
		TabBar help = (TabBar) panel();
		assertEquals(21, help.cid);
		press(RIGHT);
		assertEquals(1, help.selectedIndex, "Right shows the glossary");
		backToMainMenu();

		row(8);
		assertEquals(1, panel().cid);
		assertEquals("Credits", panel().text);
		backToMainMenu();

		String[] titles = { "Campaign ranking", "Mission ranking", "Online ranking" };
		// Backing out after each ranking returns to the main menu, so the rankings chooser (mode
		// 10) is reopened every time; kind is both the chooser row and the index into titles.
		for (int kind = 0; kind < 3; kind++) {
			row(6);
			waitFor(() -> panel() instanceof MenuScreen && panel().mode == 10);
			row(kind);
			waitFor(() -> panel() instanceof RankingScreen);
			assertEquals(titles[kind], panel().text);
			backToMainMenu();
		}

		row(5); // Back on the "go online?" question closes it and stays offline
		OnlineMenu online = (OnlineMenu) panel();
		assertTrue(online.focusedChild instanceof MenuScreen && online.focusedChild.mode == 5);
		press(BACK);
		assertNull(online.focusedChild);
		assertSame(online, panel());
		backToMainMenu();
		row(5); // asked again; "No" shows the news list offline
		online = (OnlineMenu) panel();
		assertEquals(5, online.focusedChild.mode);
		// Row 1 of the mode-5 question answers No: the question closes, but the online panel stays
		// current with its offline header.
		row(1);
		assertNull(online.focusedChild);
		assertFalse(OnlineMenu.rankingLoaded);
		assertEquals("Welcome", online.header.text);
		backToMainMenu();
	}

	@Test
	@Order(2)
	void setupRefusesNoUnitsSellsUnitsAndWeaponsForCredits() throws Exception {
		row(1);
		press(FIRE); // "Valley battle"
		waitFor(() -> panel().cid == 13);
		press(BACK); // SETUP
		assertEquals(203, panel().cid);
		row(2); // Start without units: dialog 18
		waitFor(() -> panel() instanceof MenuScreen && panel().mode == 18);
		press(FIRE);
		waitFor(() -> panel().cid == 203);
		// Phase 3 is the running battle, so the refused start must not reach it.
		assertNotEquals(3, BattleCanvas.phase);

		Player me = BattleCanvas.currentPlayer;
		press(UP); // from Start to Units
		press(FIRE);
		UnitListScreen shop = (UnitListScreen) panel();
		assertEquals(400, me.credits);
		press(BACK); // leaving the shop without units: dialog 18 again
		waitFor(() -> panel() instanceof MenuScreen && panel().mode == 18);
		press(FIRE);
		waitFor(() -> panel() == shop);
		press(RIGHT);
		press(RIGHT);
		Unit tank = me.units[0];
		assertEquals("Tank", tank.label);
		assertEquals(400 - 120, me.credits);

		press(FIRE); // its weapons
		assertTrue(panel() instanceof UnitDetailScreen);
		assertEquals("Cannon", tank.weapons[0].label);
		press(RIGHT);
		assertEquals("Rockets", tank.weapons[0].label);
		// From 400 credits, the tank costs 120, leaving 280; swapping the Cannon for Rockets gives
		// 280 + 50 - 80 = 250.
		assertEquals(280 + 50 - 80, me.credits);
		press(FIRE); // weapon details
		assertEquals(33, panel().cid);
		press(BACK);
		assertTrue(panel() instanceof UnitDetailScreen);
		press(DOWN);
		press(RIGHT); // MG -> Cannon: 3 + 2 slots of 4
		assertEquals("Cannon", tank.weapons[1].label);
		press(BACK);
		assertTrue(panel() instanceof UnitDetailScreen, "an over-fitted unit is refused");
		// Left turns the second weapon back one choice, so the slots fit again and Back is
		// accepted.
		press(LEFT);
		press(BACK);
		assertSame(shop, panel());
		press(BACK);
		assertEquals(203, panel().cid);
		assertSame(tank, me.units[0]);
		// Leaving the shop with a unit bought keeps the purchase rather than cancelling it.
		assertFalse(shop.cancelled);

		row(3); // Back: choose another game
		waitFor(() -> panel().cid == 54);
		backToMainMenu();
	}

	@Test
	@Order(3)
	void againstTheComputerGoesFromSelectionThroughSetupToTheBattle() throws Exception {
		row(1);
		GameMenu choice = (GameMenu) panel();
		assertEquals(54, choice.cid);
		assertEquals(1, choice.menu.getItemCount());
		assertEquals("Valley battle", choice.header.text);
		press(FIRE);
		waitFor(() -> panel().cid == 13);
		// Against the computer sets game mode 1, and its only game loads mission id 2.
		assertEquals(1, BattleCanvas.gameMode);
		assertEquals(2, BattleCanvas.gameData.missionId);
		TabBar tabs = (TabBar) panel();
		assertEquals(15, tabs.tabs[0].cid); // story
		press(RIGHT);
		assertEquals(1, tabs.selectedIndex); // mission
		press(BACK);
		OptionsBase setup = (OptionsBase) panel();
		// The setup panel has four rows: row 1 opens Units, row 2 is Start and row 3 is Back, as
		// the previous test used them.
		assertEquals(6, setup.mode);
		assertEquals(4, setup.getItemCount());
		row(1);
		press(RIGHT); // a scout
		press(BACK);
		row(2); // Start
		waitFor(() -> BattleCanvas.phase == 3 && panel() == BattleCanvas.getInstance());
		Player me = BattleCanvas.currentPlayer;
		assertEquals(0, me.index);
		assertEquals(2, BattleCanvas.getOpponent(me).type);
		assertEquals(173, me.units[0].tileIndex, "the scout stands on the first start tile");
	}
}
