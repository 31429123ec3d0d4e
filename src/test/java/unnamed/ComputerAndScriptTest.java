package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The computer player and mission scripts, animations off so fights resolve at once. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ComputerAndScriptTest {

	/**
	 * Reads a private static field of GameCore by name.
	 */
	static Object core(String name) throws Exception {
		Field f = GameCore.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	/** Sends a key the game may work on for long (a computer turn); answers every fight that waits for a key. */
	static void sendAndSettle(int key, Emu.Check done) throws Exception {
		Emu.game.keyPressed(key);
		while (true) {
			// Returns only when no fight waits for a key, pendingKey is back at -2342 and done
			// holds; otherwise it answers the waiting fight.
			Emu.waitFor(() -> core("waitLock") != null || (Integer) core("pendingKey") == -2342 && done.ok());
			Object lock = core("waitLock");
			if (lock == null) return;
			Emu.game.keyPressed(Emu.FIRE);
			// Waits for the lock to change so the same wait is not answered twice.
			Emu.waitFor(() -> core("waitLock") != lock);
		}
	}

	/** Ends the player's turn by the unit menu and waits until the player has the next round. */
	static void endTurn() throws Exception {
		Emu.keys(Emu.BACK, Emu.BACK); // drop the selection, unit menu
		int round = BattleCanvas.turnNumber;
		// The round number must rise and player 0 must be current again, so the computer's whole
		// turn is over.
		sendAndSettle(Emu.FIRE, () -> BattleCanvas.turnNumber > round && BattleCanvas.currentPlayer.index == 0);
	}

	/** Setup menu, "start". */
	static void start() throws Exception {
		Emu.waitFor(() -> GameCore.currentPanel.cid == 203);
		Emu.keys(Emu.DOWN, Emu.DOWN, Emu.FIRE);
		Emu.waitFor(() -> BattleCanvas.phase == 3 && GameCore.currentPanel instanceof BattleCanvas);
	}

	/**
	 * Only units with state 2, those standing on the map, count; 99 means none.
	 */
	static int nearest(Player p, Unit to) {
		int d = 99;
		for (Unit u : p.units) {
			if (u != null && u.hasState(2)) d = Math.min(d, TileMap.distance(u.tileIndex, to.tileIndex));
		}
		return d;
	}

	@Test
	@Order(1)
	void computerComesCloserAttacksAndHandsTheTurnBack() throws Exception {
		Emu.toMainMenu();
		GameMain.setOption(3, false); // animations off
		Emu.keys(Emu.DOWN, Emu.FIRE, Emu.FIRE); // "Against the computer", "Valley battle"
		Emu.waitFor(() -> GameCore.currentPanel.cid == 13);
		Emu.keys(Emu.BACK, Emu.DOWN, Emu.FIRE); // setup menu, units
		assertTrue(GameCore.currentPanel instanceof UnitListScreen);
		Emu.keys(Emu.RIGHT, Emu.RIGHT, Emu.BACK); // a tank in the first slot
		start();

		Player me = BattleCanvas.currentPlayer;
		Player cpu = BattleCanvas.getOpponent(me);
		assertEquals(0, me.index);
		assertEquals(2, cpu.type);
		Unit tank = me.units[0];
		int hp = tank.hp;
		int far = nearest(cpu, tank);
		// At most 8 rounds for the computer to reach and damage the tank.
		for (int t = 0; tank.hp == hp; t++) {
			assertTrue(t < 8, "the computer never attacked");
			endTurn();
			assertSame(me, BattleCanvas.currentPlayer);
			assertEquals(3, BattleCanvas.phase);
		}
		assertTrue(nearest(cpu, tank) < far, "the computer moved toward the player's unit");
		assertTrue(tank.hasState(8), "the player's unit can act in the turn the computer handed back");
		assertSame(BattleCanvas.getInstance(), GameCore.currentPanel);
	}

	@Test
	@Order(2)
	void missionScriptShowsMessagesBringsReinforcementsAndEndsTheBattleInTheZone() throws Exception {
		// The test can run alone, without the first one having started the game.
		if (Emu.game == null) Emu.toMainMenu();
		GameMain.setOption(3, false);
		// the campaign's first mission, chosen as the campaign menus choose it
		BattleCanvas.gameMode = 2;
		BattleCanvas.mission = GameMain.loadMission(1);
		BattleCanvas.gameData = GameMain.createGameData(BattleCanvas.mission.levels[0], (byte) 2);
		BattleCanvas.startSelectedMode();
		Emu.waitFor(() -> GameCore.currentPanel.cid == 13);
		Emu.keys(Emu.BACK);
		start();

		// first turn: flag 1 set, a character message with a portrait, then the hint (Hints on)
		HeaderButton msg = BattleCanvas.charMessage;
		Emu.waitFor(() -> msg.isFlagSet(0));
		assertEquals("Commander, reach the exit in the north with any unit!", msg.body);
		assertNotNull(msg.background);
		assertSame(msg, GameCore.currentPanel.focusedChild);
		assertTrue(BattleCanvas.flags[1]);
		Emu.keys(Emu.FIRE);
		assertFalse(msg.isFlagSet(0), "a key closes the message");
		assertTrue(BattleCanvas.textMessage.body.startsWith("Hint: the exit"));
		assertTrue(BattleCanvas.textMessage.isFlagSet(0));
		Emu.keys(Emu.FIRE);

		// Hints off, the mission restarted: the portrait message shows, the hint does not
		GameMain.setOption(0, false);
		// Option 0 off takes effect only for the restarted mission; the running one keeps its
		// hint.
		Emu.keys(Emu.BACK, Emu.BACK, Emu.UP, Emu.UP, Emu.FIRE, Emu.DOWN, Emu.DOWN, Emu.FIRE); // menu, "Quit / restart", "Restart"
		Emu.waitFor(() -> GameCore.currentPanel.cid == 13);
		Emu.keys(Emu.BACK);
		start();
		Emu.waitFor(() -> msg.isFlagSet(0));
		Emu.keys(Emu.FIRE);
		assertFalse(BattleCanvas.textMessage.isFlagSet(0), "Hints off hides the hint");
		// Hints back on so later tests find the default.
		GameMain.setOption(0, true);

		// round 2: a reinforcement for the computer and its message
		Player me = BattleCanvas.currentPlayer;
		Player cpu = BattleCanvas.getOpponent(me);
		assertNull(cpu.getUnit(3));
		endTurn();
		Unit fresh = cpu.getUnit(3);
		assertNotNull(fresh, "unit 3 joined the computer");
		assertTrue(fresh.hasState(2), "and stands on the map");
		assertTrue(TileMap.distance(fresh.tileIndex, 43) <= 1, "on tile 43 or next to it");
		assertSame(fresh, TileMap.units[fresh.tileIndex]);
		assertTrue(msg.isFlagSet(0));
		assertEquals("Enemy reinforcements have landed in the north!", msg.body);
		Emu.keys(Emu.FIRE);

		// a unit of the player moves into zone 0: the script ends the battle, player 1 wins
		Unit scout = me.getUnit(1);
		// 31 - 12 = 19, one step north into the exit zone.
		TileMap.moveUnit(scout, 31, false); // put it just south of the exit
		BattleCanvas.refreshPlayers();
		assertTrue(scout.canMoveTo(19));
		// The result screen blocks on a key, so the move runs on its own thread while this one
		// answers.
		new Thread(() -> BattleCanvas.startMove(scout, 19, false)).start(); // as the key handler does
		Emu.waitFor(() -> core("waitLock") != null); // result screen, "Press a key!"
		Emu.game.keyPressed(Emu.FIRE);
		Emu.waitFor(() -> GameCore.currentPanel instanceof ResultsScreen);
		assertEquals(19, scout.tileIndex);
	}
}
