package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** End of battle and the campaign: a battle of the campaign lost, then won; score, name, next mission, unlock. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EndOfBattleTest {

	/** The attacker destroys every unit of the defender's side through the program's own fight (animations off). */
	static void destroyAll(Unit attacker, Player side) throws Exception {
		Field lock = GameCore.class.getDeclaredField("waitLock");
		lock.setAccessible(true);
		// resolveAttack can block on the game's key prompts, so it runs on its own thread while
		// this one answers them.
		Thread t = new Thread(() -> {
			for (Unit u : side.units) {
				// Skips empty slots and units for which hasState(2) is false.
				if (u == null || !u.hasState(2)) continue;
				// Set before every attack, so each one fires a ready weapon at 999.
				attacker.weapons[0].firepower = 999;
				attacker.weapons[0].ready = true;
				BattleCanvas.resolveAttack(attacker, u);
			}
		});
		t.start();
		while (t.isAlive() && GameCore.keyMode != 2) { // until done or a question is shown
			if (lock.get(null) != null) Emu.game.keyPressed(Emu.FIRE); // battle statistics, result picture: "Press a key!"
			// Polls every 50 ms, so a prompt is answered soon after it appears.
			t.join(50);
		}
		Emu.keys();
	}

	static void startMission() throws Exception {
		Emu.waitFor(() -> GameCore.currentPanel.cid == 13);
		Emu.keys(Emu.BACK, Emu.DOWN, Emu.DOWN, Emu.FIRE); // setup: start
		assertTrue(GameCore.currentPanel instanceof BattleCanvas);
	}

	@Test
	@Order(1)
	void lostThenWonMissionRecordsTheScoreTakesANameOpensTheNextMissionAndUnlocksIt() throws Exception {
		Emu.toMainMenu();
		// Animations off (option 3), so the fights end without animating.
		GameMain.setOption(3, false);
		Emu.keys(Emu.DOWN, Emu.DOWN, Emu.FIRE, Emu.FIRE, Emu.FIRE); // campaign, "Campaign", its first mission
		startMission();
		Emu.keys(Emu.FIRE); // the script's first message read
		Player me = BattleCanvas.currentPlayer, foe = BattleCanvas.getOpponent(me);

		// lost: the defeat question, "Retry" starts the mission again
		destroyAll(foe.units[1], me);
		Emu.waitFor(() -> GameCore.currentPanel instanceof MenuScreen && GameCore.currentPanel.mode == 4);
		Emu.keys(Emu.FIRE);
		// The lost battle leaves the first mission's best score at 0.
		assertEquals(0, GameMain.bestScores[1][0]);
		// Retry restarts the same mission, id 3.
		assertEquals(3, BattleCanvas.gameData.missionId);
		startMission();
		Emu.keys(Emu.FIRE);

		// won: results, best score, a new high score asks for the name
		me = BattleCanvas.currentPlayer;
		destroyAll(me.units[0], BattleCanvas.getOpponent(me));
		assertTrue(GameCore.currentPanel instanceof ResultsScreen);
		int best = GameMain.bestScores[1][0];
		assertTrue(best >= 195, "2 kills in round 1: " + best);
		Emu.keys(Emu.FIRE);
		assertTrue(GameCore.currentPanel instanceof RankingScreen);
		// Multi-tap, one tap each: 5 gives J, 2 gives A, 8 gives T.
		Emu.keys('5', '2', '8', Emu.FIRE); // "JAT", done
		RankingScreen ranking = (RankingScreen) GameCore.currentPanel;
		assertEquals("JAT", ((RankingEntry) ranking.getItem(0)).name);
		// The ranking text holds name:score:level lines; the third field here is 3.
		assertTrue(GameCore.getText(2).contains("JAT:" + best + ":3"));

		// Back: the mission end menu says the mission is open for single play; "Next mission"
		Emu.keys(Emu.BACK);
		Emu.waitFor(() -> GameCore.currentPanel instanceof MenuScreen && GameCore.currentPanel.mode == 7);
		assertTrue(((MenuScreen) GameCore.currentPanel).header.body.contains("enabled for single-player"));
		Emu.keys(Emu.DOWN, Emu.FIRE);
		Emu.waitFor(() -> GameCore.currentPanel.cid == 13);
		// "Next mission" moves from id 3 to id 4.
		assertEquals(4, BattleCanvas.gameData.missionId);

		// setup "Back": the campaign's missions, both open now; then the single missions list has "Landing"
		Emu.keys(Emu.BACK, Emu.UP, Emu.FIRE);
		Emu.waitFor(() -> GameCore.currentPanel.cid == 52);
		assertFalse(((GameMenu) GameCore.currentPanel).menu.disabled[1]);
		Emu.keys(Emu.BACK, Emu.DOWN, Emu.FIRE);
		Emu.waitFor(() -> GameCore.currentPanel.cid == 54);
		Object[] offered = ((GameMenu) GameCore.currentPanel).menu.items;
		assertTrue(Arrays.stream(offered).anyMatch(o -> ((Loadout) o).missionId == 3));
		// The name also reaches the stored "af" record, not only memory.
		assertTrue(new String(SaveStore.read("af")).contains("JAT"));
	}

	@Test
	@Order(2)
	void lastMissionWonTellsTheClosingStoryAndTheCampaignTotalGoesToTheCampaignRanking() throws Exception {
		// Starts where test 1 ended, at the mission setup; @Order keeps this sequence.
		Emu.keys(Emu.BACK, Emu.DOWN, Emu.DOWN, Emu.FIRE, Emu.FIRE, Emu.DOWN, Emu.FIRE); // campaign, its second mission
		Emu.waitFor(() -> GameCore.currentPanel.cid == 13);
		Emu.keys(Emu.BACK, Emu.DOWN, Emu.FIRE, Emu.RIGHT, Emu.RIGHT, Emu.BACK); // setup, units: a tank
		Emu.keys(Emu.DOWN, Emu.DOWN, Emu.FIRE); // start
		Player me = BattleCanvas.currentPlayer;
		destroyAll(me.units[0], BattleCanvas.getOpponent(me));
		int best = GameMain.bestScores[1][1];
		assertTrue(best > 0);
		// One tap each: 3 gives D, 4 gives G, 5 gives J.
		Emu.keys(Emu.FIRE, '3', '4', '5', Emu.FIRE); // mission ranking: "DGJ"
		assertTrue(GameCore.getText(2).contains("DGJ:" + best + ":4"));
		// press, not keys: keys would wait for the game to rest, while the closing story keeps
		// scrolling.
		Emu.press(Emu.BACK);
		Emu.waitFor(() -> GameCore.currentPanel instanceof MessageScreen); // the closing story, scrolling
		Emu.keys(Emu.FIRE);
		assertTrue(GameCore.currentPanel instanceof ResultsScreen, "the campaign total");
		Emu.keys(Emu.FIRE, '2', '4', '6', Emu.FIRE); // campaign ranking: "AGM"
		assertEquals("Campaign ranking", GameCore.currentPanel.text);
		// The campaign total is the sum of both missions' best scores.
		assertEquals("AGM:" + (GameMain.bestScores[1][0] + best) + ":4", GameCore.getText(1));
		Emu.keys(Emu.BACK);
		Emu.waitFor(() -> GameCore.currentPanel instanceof MenuScreen && GameCore.currentPanel.mode == 7);
		// Row 1 is "Next mission", chosen with one DOWN in test 1.
		assertTrue(((MenuScreen) GameCore.currentPanel).disabled[1], "no next mission");
	}
}
