package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Battle rules and data model: one battle against the computer on "Valley" (map 1, 12 tiles wide),
 * animations off. Numbers come from /op.conf and /tile.conf: Tank hp 60 def 3 Cannon 14 + MG 6;
 * Scout hp 30 def 1 moves 5 MG 6, special 4 (cost 5); Artillery hp 40 def 1 Rockets 20 range 2-5, no return fire.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BattleRulesTest {

	@BeforeAll
	static void startBattle() throws Exception {
		Emu.toMainMenu();
		// Option 3 off turns animations off, so attacks and moves resolve without timers.
		GameMain.setOption(3, false);
		BattleCanvas.gameMode = 1;
		BattleCanvas.gameData = GameMain.createGameData(2, (byte) 1);
		BattleCanvas.gameData.setupPlayer1 = new int[] {400, 2, 1, 3}; // Tank, Scout, Artillery instead of shopping
		BattleCanvas.startSelectedMode();
		Emu.press(Emu.BACK); // story tabs: SETUP
		Emu.press(Emu.DOWN);
		Emu.press(Emu.DOWN);
		Emu.press(Emu.FIRE); // "start"
		Emu.waitFor(() -> BattleCanvas.phase == 3 && GameCore.currentPanel == BattleCanvas.getInstance());
		assertEquals(0, BattleCanvas.currentPlayer.index);
	}

	/**
	 * Slots follow setupPlayer1: 0 tank, 1 scout, 2 artillery.
	 */
	static Unit mine(int slot) { return BattleCanvas.currentPlayer.units[slot]; }

	static Unit foe(int slot) { return BattleCanvas.getOpponent(BattleCanvas.currentPlayer).units[slot]; }

	/** Puts units on tiles (as the script's unit moves do) and starts a fresh turn of player 1. */
	static void arrange(Object... unitsAndTiles) {
		for (int i = 0; i < unitsAndTiles.length; i += 2) {
			TileMap.moveUnit((Unit) unitsAndTiles[i], (Integer) unitsAndTiles[i + 1], false);
		}
		// prepareTurn restores full moves, so every test starts with the scout's 5 moves whatever
		// earlier tests spent.
		BattleCanvas.currentPlayer.prepareTurn(BattleCanvas.map);
		BattleCanvas.refreshPlayers();
	}

	/** Selects the weapons that reach the target, as WeaponMenu does. */
	static void aim(Unit u, Unit target) {
		for (Weapon w : u.weapons) {
			if (w != null) w.ready = w.canHit(TileMap.distance(u.tileIndex, target.tileIndex), false);
		}
	}

	/** Runs a program call on its own thread and presses a key whenever it waits for one (battle statistics). */
	static void call(Runnable r) throws Exception {
		// A non-null waitLock means the program is blocked on a key; one FIRE is sent per 50 ms
		// poll until the thread ends.
		Field lock = GameCore.class.getDeclaredField("waitLock");
		lock.setAccessible(true);
		Throwable[] err = new Throwable[1];
		Thread t = new Thread(() -> { try { r.run(); } catch (Throwable e) { err[0] = e; } });
		t.start();
		while (t.isAlive()) {
			if (lock.get(null) != null) Emu.game.keyPressed(Emu.FIRE);
			t.join(50);
		}
		// An exception in the worker thread would otherwise be lost and the test would pass.
		if (err[0] != null) throw new AssertionError(err[0]);
	}

	static byte[] serializeGame() throws Exception {
		Method m = BattleCanvas.class.getDeclaredMethod("serializeGame");
		m.setAccessible(true);
		return (byte[]) m.invoke(null);
	}

	@Test
	@Order(1)
	void unitMovesAlongFoundPathWithinItsMovesAroundEnemiesAndStopsAtAHiddenOne() throws Exception {
		Unit scout = mine(1), enemy = foe(2);
		arrange(scout, 160, enemy, 148); // the enemy stands right north of the scout
		// 160 is row 13 column 4; the enemy on 148 blocks the straight way, so the path detours,
		// e.g. 160, 161, 149, 137, 136.
		int[] path = TileMap.findPath(scout, 136); // two tiles north: straight on would be 2 moves
		assertEquals(160, path[0]);
		assertEquals(136, path[path.length - 1]);
		for (int i = 1; i < path.length; i++) {
			assertEquals(1, TileMap.distance(path[i - 1], path[i]));
			assertNotEquals(148, path[i], "path through the enemy");
		}
		assertFalse(scout.canMoveTo(148), "onto the enemy");
		// 99 is row 8 column 3: 5 rows and 1 column away, 6 moves with only 5 available.
		assertFalse(scout.canMoveTo(99), "6 moves away");
		assertNull(TileMap.findPath(scout, 99));

		BattleCanvas.startMove(scout, 136, false);
		assertEquals(136, scout.tileIndex);
		assertSame(scout, TileMap.units[136]);
		assertNull(TileMap.units[160]);
		assertEquals(1, scout.movesLeft, "the detour costs 4 of 5 moves");

		// a hidden enemy does not block the path, but the move ends in front of it and reveals it
		arrange(enemy, 112);
		enemy.statusEffect = 2; // hidden (specials 6, 16)
		BattleCanvas.refreshPlayers();
		// From 136 the way north is 124, 112, 100; the hidden enemy on 112 stops the scout on 124.
		BattleCanvas.startMove(scout, 100, false);
		assertEquals(124, scout.tileIndex);
		assertFalse(enemy.hasStatus(8), "revealed");
		assertEquals(112, enemy.tileIndex);
		assertEquals(0, scout.movesLeft, "ambush ends the move");
	}

	@Test
	@Order(2)
	void attackDealsDamageAfterDefenceAndTerrainDrawsCounterFireAwardsExperienceAndRemovesTheWreck() throws Exception {
		Unit tank = mine(0), artillery = mine(2), scout = foe(2);
		arrange(scout, 134, tank, 135, artillery, 136); // scout in a forest (terrain defence 2), the others on plains
		aim(tank, scout);
		call(() -> BattleCanvas.resolveAttack(tank, scout));
		// 14 + 6 = 20, minus scout defence 1 and forest 2 gives 17 damage: 30 - 17 = 13 hp.
		assertEquals(30 - (14 + 6 - 1 - 2), scout.hp);
		assertEquals(60 - (6 - 3), tank.hp, "the scout's MG fires back");
		assertEquals(1, tank.experience);
		assertEquals(0, scout.experience);
		assertEquals(1, tank.acted);

		aim(artillery, scout);
		// 136 to 134 is distance 2, inside Rockets range 2-5; 20 damage on 13 hp destroys the
		// scout, and artillery draws no return fire.
		call(() -> BattleCanvas.resolveAttack(artillery, scout));
		assertEquals(0, scout.hp);
		assertNull(TileMap.units[134], "the wreck is removed");
		assertEquals(-1, scout.tileIndex);
		assertEquals(40, artillery.hp);
		assertEquals(1 + 2, artillery.experience, "attack and kill");
		assertEquals(3, BattleCanvas.phase, "the computer still has two tanks");
	}

	@Test
	@Order(3)
	void specialNeedsEnoughExperienceAndHitsTheEnemiesAroundTheUser() throws Exception {
		Unit scout = mine(1), tank = mine(0), near = foe(0), far = foe(1);
		// near stands 2 tiles east of the scout on 126, far 3 tiles east on 127, and the own tank
		// is adjacent on 123.
		arrange(scout, 124, tank, 123, near, 126, far, 127);
		Field timer = GameCore.class.getDeclaredField("timerRunning");
		timer.setAccessible(true);
		TileMap.setCursor(scout.tileIndex);
		TileMap.selectedUnit = scout;
		scout.setExperience(4);
		Emu.press(42); // '*'
		assertEquals(60, near.hp, "refused with 4 of 5 experience");
		assertEquals(4, scout.experience);
		assertEquals(0, scout.specialUsed);

		scout.setExperience(5);
		Field targets = BattleCanvas.class.getDeclaredField("effectTargets");
		targets.setAccessible(true);
		// A 12-entry array is shorter than this map; the special has to work regardless.
		targets.set(null, new boolean[12]); // as left by an earlier battle on a map of fewer tiles
		Emu.press(42);
		assertEquals(60 - 25, near.hp, "25 damage, armour ignored");
		assertEquals(60, far.hp, "3 tiles away");
		// The tank keeps the 57 hp from the earlier fight, so the special does not hit own units.
		assertEquals(57, tank.hp, "own unit next to it");
		assertEquals(0, scout.experience);
		assertEquals(1, scout.specialUsed);
		assertFalse(scout.hasState(11), "once a turn");
		// Lets the effect animation finish so the next test does not start while the timer runs.
		Emu.waitFor(() -> !timer.getBoolean(null));
	}

	@Test
	@Order(4)
	void radarGivesTheNearestOfTwelveDirectionsClockwiseFromNorth() {
		// 94 is row 7 column 10, 135 row 11 column 3, 109 row 9 column 1; directions count
		// clockwise from north in 12 steps, so 3 is east.
		int from = 100; // column 4, row 8
		assertEquals(3, TileMap.directionBetween(from, 94), "6 east, 1 north: east");
		assertEquals(7, TileMap.directionBetween(from, 135), "1 west, 3 south: south-south-west");
		assertEquals(8, TileMap.directionBetween(from, 109), "3 west, 1 south: west-south-west");
	}

	@Test
	@Order(5)
	void savedBattleLoadsBackWithTheSameUnitsHpPositionsAndTurn() throws Exception {
		byte[] saved = serializeGame();
		String before = summary();
		assertTrue(before.contains("2:57:123:1"), before); // the damaged tank moved and gained experience
		// Leaving the battle first makes loadGame rebuild the whole state instead of patching the
		// running one.
		GameMain.showScreen(0, null); // main menu, then load
		// Run through call because loading may block on a key.
		call(() -> BattleCanvas.loadGame(saved));
		assertEquals(3, BattleCanvas.phase);
		assertSame(BattleCanvas.getInstance(), GameCore.currentPanel);
		assertEquals(before, summary());
		for (int p = 0; p < 2; p++) {
			for (Unit u : (p == 0 ? BattleCanvas.currentPlayer : BattleCanvas.getOpponent(BattleCanvas.currentPlayer)).units) {
				// Every unit still on the map must be the one TileMap.units holds at its tile;
				// destroyed units have tile -1 and are skipped.
				if (u != null && u.tileIndex >= 0) assertSame(u, TileMap.units[u.tileIndex]);
			}
		}
		// Byte-for-byte equal output shows that loading lost or added nothing that saving writes.
		assertArrayEquals(saved, serializeGame(), "saving again gives the same game");
	}

	/** Turn, current player, and per unit: type id, hp, tile, experience, moves left, weapons' reload. */
	static String summary() {
		StringBuilder s = new StringBuilder("turn " + BattleCanvas.turnNumber + " player " + BattleCanvas.currentPlayer.index);
		for (Player p : new Player[] {BattleCanvas.currentPlayer, BattleCanvas.getOpponent(BattleCanvas.currentPlayer)}) {
			for (Unit u : p.units) {
				s.append(" | ").append(u == null ? "-" : u.id + ":" + u.hp + ":" + u.tileIndex + ":" + u.experience + ":" + u.movesLeft);
				for (Weapon w : u == null ? new Weapon[0] : u.weapons) s.append(w == null ? ",-" : "," + w.id + "/" + w.cooldown);
			}
		}
		return s.toString();
	}
}
