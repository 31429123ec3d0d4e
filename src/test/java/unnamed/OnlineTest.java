package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.Emu.*;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/** The online menu against the stand-in game server (stubs/GameServer). */
class OnlineTest {
	static HttpServer server;

	@BeforeAll
	static void up() throws Exception {
		// Port 0 lets the system pick a free port; the tests read it back from the server address.
		server = stubs.GameServer.start(0);
		toMainMenu();
	}

	@AfterAll
	static void down() {
		server.stop(0);
	}

	/** Each test is a fresh run of the online part: the question is asked again. */
	@BeforeEach
	void freshRun() {
		OnlineMenu.rankingLoaded = false;
		// offline stays true after a failed connection (see the second test), and the question
		// would then be skipped.
		ImageLoader.offline = false;
	}

	static void useServer(int port) {
		// Set before the menu is opened; the tests point the game at different ports.
		System.setProperty("online.server", "http://127.0.0.1:" + port);
	}

	/** From the main menu to OnlineMenu (row 5). */
	static OnlineMenu openOnline() throws Exception {
		// Five DOWN presses from row 0 reach row 5.
		for (int i = 0; i < 5; i++) press(DOWN);
		press(FIRE);
		waitFor(() -> GameCore.currentPanel instanceof OnlineMenu);
		return (OnlineMenu) GameCore.currentPanel;
	}

	static boolean asksToGoOnline(OnlineMenu om) {
		return om.focusedChild instanceof MenuScreen && om.focusedChild.mode == 5;
	}

	static ConnectionScreen alert() throws Exception {
		Field f = OnlineMenu.class.getDeclaredField("alertScreen");
		f.setAccessible(true);
		return (ConnectionScreen) f.get(null);
	}

	/** A key whose handling blocks the game loop (download, modal box): sent without waiting for it. */
	static void pressAsync(int key) throws Exception {
		Field f = GameCore.class.getDeclaredField("pendingKey");
		f.setAccessible(true);
		waitFor(() -> f.getInt(null) == -2342);
		// No wait afterwards: the handler blocks the loop, so press's second wait would not return
		// until it ends.
		game.keyPressed(key);
	}

	static void type(int... keys) throws Exception {
		for (int k : keys) press(k);
	}

	@Test
	void goingOnlineLoadsRankingAndNewsAndRedeemsBoosterCode() throws Exception {
		useServer(server.getAddress().getPort());
		GameCore.texts[1] = "alien:2000:3"; // best campaign score, sent with the ranking request
		OnlineMenu om = openOnline();
		assertTrue(asksToGoOnline(om));
		press(FIRE); // yes: rankings, news and the extras of each entry are downloaded
		assertEquals("Press key.", alert().statusText);
		// Builds panel 2 as the game would, from the downloaded ranking.
		Panel online = GameMain.createPanel((byte) 2);
		// On failure the message shows texts[3].
		assertEquals(4, online.entries.length, GameCore.texts[3]);
		assertEquals(2000, online.entries[0].score);
		assertEquals("Tom", online.entries[1].name);
		press(FIRE);
		assertEquals(3, om.menu.getItemCount());
		assertEquals("Welcome", ((DataSpec) om.menu.getItem(0)).title);

		press(LEFT);
		press(LEFT);
		assertEquals("Server online", om.header.text);
		press(FIRE);
		waitFor(() -> GameCore.currentPanel.cid == 30);
		GameMenu article = (GameMenu) GameCore.currentPanel;
		assertEquals("Server online", article.header.text);
		assertTrue(article.header.body.startsWith("The online rankings are open."));
		assertEquals("2008-06-01", article.footer.body);
		press(BACK);
		waitFor(() -> GameCore.currentPanel == om);

		// the booster pack entry asks for its code; a wrong one is refused
		press(RIGHT);
		assertEquals("Booster pack", om.header.text);
		// Before a code is redeemed, object (2, 4) does not exist.
		assertNull(ObjectProvider.get((byte) 2, 4));
		press(FIRE);
		waitFor(() -> GameCore.currentPanel instanceof Dialog);
		type('1', '2', '3', '4', '5', '6'); // "1ADGJM"
		press(FIRE);
		assertEquals("The code you entered is not valid.", alert().statusText);
		assertNull(ObjectProvider.get((byte) 2, 4));
		press(FIRE); // the list is shown anew, from its first entry
		press(LEFT);
		assertEquals("Booster pack", om.header.text);

		// TANK42 by multi-tap: T=8, A=2, N=66, K=55, 4=4444, 2=2222
		press(FIRE);
		waitFor(() -> GameCore.currentPanel instanceof Dialog);
		type('8', '2', '6', '6', '5', '5', '4', '4', '4', '4', '2', '2', '2', '2');
		// Redeeming downloads the pack, then shows a modal box that blocks the loop.
		pressAsync(FIRE);
		waitFor(() -> GameCore.currentPanel instanceof MenuScreen && GameCore.currentPanel.mode == 8);
		game.keyPressed(FIRE); // "now available" box
		waitFor(() -> GameCore.currentPanel.cid == 30);
		assertEquals("Booster pack", ((GameMenu) GameCore.currentPanel).header.text);
		assertEquals("Raider", ((Item) ObjectProvider.get((byte) 2, 4)).label);
		assertEquals("Laser", ((Item) ObjectProvider.get((byte) 3, 4)).label);
		assertEquals(0, ((DataSpec) ObjectProvider.get((byte) 5, 2)).kind);
		assertNotNull(ImageLoader.loadImage("/Units/4_0.png"));
		press(BACK);
		waitFor(() -> GameCore.currentPanel == om);
		press(BACK);
		waitFor(() -> GameCore.currentPanel.cid == 0);

		// the pack's mission is offered against the computer, and its shop sells the Raider
		type(DOWN, FIRE, DOWN, FIRE);
		waitFor(() -> GameCore.currentPanel.cid == 13);
		assertEquals(5, BattleCanvas.gameData.missionId);
		type(BACK, DOWN, FIRE, RIGHT);
		assertEquals("Raider", BattleCanvas.currentPlayer.units[0].label);
	}

	@Test
	void noServerShowsConnectionErrorAndBackCancelsADownload() throws Exception {
		int closed;
		// Binding a port and closing the socket leaves a port with nothing listening, so the
		// connection is refused.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		useServer(closed);
		assertTrue(asksToGoOnline(openOnline()));
		press(FIRE);
		assertEquals("Connection error.", alert().statusText);
		press(FIRE);
		press(BACK);
		waitFor(() -> GameCore.currentPanel.cid == 0);
		// The failed connection leaves the game offline, so the question is skipped.
		assertFalse(asksToGoOnline(openOnline()), "offline: not asked again");
		press(BACK);
		waitFor(() -> GameCore.currentPanel.cid == 0);

		// a server that never answers: Back while the game waits cancels the download
		ImageLoader.offline = false;
		try (ServerSocket mute = new ServerSocket(0)) {
			// The socket accepts but never answers; the timeout bounds accept so a game that never
			// connects fails instead of hanging.
			mute.setSoTimeout(20000);
			useServer(mute.getLocalPort());
			openOnline();
			pressAsync(FIRE);
			// Held open until the check; closing it earlier would end the download with an error
			// instead of leaving it waiting.
			try (Socket held = mute.accept()) {
				waitFor(() -> "Getting data...".equals(alert().statusText));
				// Raw keyPressed: the loop is blocked in the download, so press's waits would not
				// return.
				game.keyPressed(BACK);
				assertEquals("Download canceled.", alert().statusText);
			}
		}
		press(FIRE);
		OnlineMenu om = (OnlineMenu) GameCore.currentPanel; // Back did not leave the menu
		assertFalse(java.util.Arrays.asList(om.children).contains(alert()));
		// A canceled download also leaves the game offline.
		assertTrue(ImageLoader.offline);
		press(BACK);
		waitFor(() -> GameCore.currentPanel.cid == 0);
	}
}
