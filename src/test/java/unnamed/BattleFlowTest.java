package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.Emu.*;

import java.lang.reflect.Field;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * A battle by keys: a two-player game (hot seat) on "Valley" (12 tiles wide), a scout each (moves 5, MG range 1-2,
 * returns fire), animations on. Player 1 starts on tile 173, player 2 on tile 17; the sea in row 7 has a bridge on 91.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BattleFlowTest {

	static Unit p1, p2;

	/** Story tabs, SETUP, Units, a scout, back, Start: as each player does it. */
	static void buyAScoutAndStart() throws Exception {
		// The keys below only land on the story tabs (cid 13), so they wait until that panel is
		// current.
		waitFor(() -> GameCore.currentPanel.cid == 13);
		press(BACK);
		press(DOWN);
		press(FIRE);
		press(RIGHT);
		press(BACK);
		press(DOWN);
		press(DOWN);
		press(FIRE);
	}

	@BeforeAll
	static void startHotSeat() throws Exception {
		toMainMenu();
		press(FIRE); // Two players
		waitFor(() -> GameCore.currentPanel.cid == 25);
		press(FIRE); // "Valley duel"
		buyAScoutAndStart();
		// After the first player's Start, setup passes to player index 1 before the battle begins.
		assertEquals(1, BattleCanvas.currentPlayer.index, "player 2 sets up next");
		buyAScoutAndStart();
		// Phase 3 is the running battle; both conditions must hold before p1 and p2 are read.
		waitFor(() -> BattleCanvas.phase == 3 && GameCore.currentPanel == BattleCanvas.getInstance());
		p1 = BattleCanvas.currentPlayer.units[0];
		p2 = BattleCanvas.getOpponent(BattleCanvas.currentPlayer).units[0];
	}

	/**
	 * Reads GameCore's private static flag, which is true while an animation timer runs.
	 */
	static boolean animating() throws Exception {
		Field f = GameCore.class.getDeclaredField("timerRunning");
		f.setAccessible(true);
		return f.getBoolean(null);
	}

	/** Moves the cursor by keys, selects the tile and waits until the unit has driven there. */
	static void moveTo(Unit u, int tile, int... keys) throws Exception {
		for (int k : keys) press(k);
		assertEquals(tile, TileMap.cursorTile);
		press(FIRE);
		// Waiting only for the tile could send the next key while the drive animation still runs.
		waitFor(() -> u.tileIndex == tile && !animating());
	}

	/** Fire on the own unit opens the battle menu (/menus.dat 4); its first row ends the turn. */
	static void endTurn(int next) throws Exception {
		press(FIRE);
		assertSame(BattleCanvas.menu, BattleCanvas.getInstance().focusedChild);
		assertEquals(4, BattleCanvas.menu.mode);
		press(FIRE);
		waitFor(() -> BattleCanvas.currentPlayer.index == next && !animating());
	}

	@Test
	@Order(1)
	void turnStartsWithTheUnitSelectedItMovesWhereTheCursorPointsAndTheTurnPassesBothWays() throws Exception {
		assertEquals(0, BattleCanvas.currentPlayer.index);
		assertEquals(173, p1.tileIndex);
		assertSame(p1, TileMap.selectedUnit);
		assertEquals(173, TileMap.cursorTile);
		AttackScreen info = BattleCanvas.overlay;
		assertTrue(info.isFlagSet(0));
		int[] px = screen();
		int white = 0;
		// Scans rows 2-37 of the 240-pixel-wide screen, from the panel's x offset (slot 0, 2) for
		// 150 pixels, counting pure white pixels with alpha masked off.
		for (int y = 2; y < 38; y++)
			for (int x = Math.max(0, info.getSlotValue(0, 2)) + 2; x < info.getSlotValue(0, 2) + 150; x++)
				if ((px[y * 240 + x] & 0xffffff) == 0xffffff) white++;
		assertTrue(white > 10, "the info panel shows the unit's values");

		// 173 - 5 * 12 = 113.
		moveTo(p1, 113, UP, UP, UP, UP, UP); // five road tiles north
		assertSame(p1, TileMap.selectedUnit);
		endTurn(1);
		waitFor(() -> TileMap.selectedUnit == p2 && TileMap.cursorTile == 17); // player 2's turn starts on his unit

		// 17 + 3 * 12 = 53, +1 = 54, +12 = 66.
		moveTo(p2, 66, DOWN, DOWN, DOWN, RIGHT, DOWN);
		endTurn(0);
		assertEquals(2, BattleCanvas.turnNumber);
		assertEquals(113, p1.tileIndex);
	}

	@Test
	@Order(2)
	void attackFiresOnlyTheWeaponsChosenInTheWeaponMenuAndDrawsCounterFire() throws Exception {
		// 113 - 12 = 101, +2 = 103, -24 = 79; 79 is row 6 column 7 and 66 is row 5 column 6, two
		// steps apart, inside MG range 1-2.
		moveTo(p1, 79, UP, RIGHT, RIGHT, UP, UP); // over the bridge, two tiles from the enemy on 66
		waitFor(() -> TileMap.cursorTile == 66); // the cursor points at the enemy in reach
		press(FIRE);
		WeaponMenu weapons = AttackScreen.panel;
		assertTrue(weapons.isFlagSet(0));
		assertEquals(3, weapons.getItemCount()); // Fire!, SPECIAL, MG
		Weapon mg = p1.weapons[0];
		assertTrue(mg.ready, "a weapon in range is chosen");
		press(DOWN); // SPECIAL is not possible: the MG row
		assertEquals(2, weapons.selectedIndex);
		press(FIRE);
		assertFalse(mg.ready);
		press(UP);
		// With no weapon ready, Fire! keeps the battle canvas and deals no damage.
		press(FIRE); // Fire! without a weapon does nothing
		assertSame(BattleCanvas.getInstance(), GameCore.currentPanel);
		assertEquals(30, p2.getHp());
		press(DOWN);
		press(FIRE);
		assertTrue(mg.ready);
		press(UP);
		press(FIRE);
		waitFor(() -> GameCore.currentPanel instanceof BattleScreen);

		// a key skips the battle animation to the statistics, which wait for another key
		Field lock = GameCore.class.getDeclaredField("waitLock");
		lock.setAccessible(true);
		// The first key skips the animation; the statistics then hold waitLock until the second
		// key releases it.
		game.keyPressed(FIRE);
		waitFor(() -> lock.get(null) != null);
		game.keyPressed(FIRE);
		waitFor(() -> lock.get(null) == null && GameCore.currentPanel == BattleCanvas.getInstance());
		assertTrue(p2.getHp() < 30, "the MG hit");
		assertTrue(p1.getHp() < 30, "the enemy's MG returned fire");
		// An attack does not end the turn.
		assertEquals(0, BattleCanvas.currentPlayer.index);
	}
}
