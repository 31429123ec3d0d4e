package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The UI framework: question dialogs, lists, the name entry, message boxes and ranking lists, as the game joins them. */
class UiTest {

	@BeforeAll
	static void start() throws Exception {
		Emu.toMainMenu();
	}

	/** Runs the box modally on its own thread, as the game's handlers do, and waits until it is shown. */
	static FutureTask<Object> modal(UiComponent box) throws Exception {
		// runModal blocks until the box closes, so it runs off the test thread.
		FutureTask<Object> f = new FutureTask<>(box::runModal);
		new Thread(f).start();
		Emu.waitFor(() -> GameCore.currentPanel == box);
		return f;
	}

	static Object result(FutureTask<Object> f) throws Exception {
		Object r = f.get(10, TimeUnit.SECONDS);
		// The closed box returns to the main menu, where the next test expects to begin.
		Emu.waitFor(() -> GameCore.currentPanel.cid == 0);
		return r;
	}

	@Test
	void questionReturnsTheChosenOptionAndMinusOneOnBack() throws Exception {
		MenuScreen q = GameMain.createMenu(1, 10, null);
		FutureTask<Object> r = modal(q);
		assertEquals("Rankings", q.text);
		assertEquals("Missions", q.getItem(1));
		Emu.press(Emu.DOWN);
		Emu.press(Emu.FIRE);
		assertEquals(1, result(r));

		r = modal(GameMain.createMenu(0, 17, null));
		Emu.press(Emu.BACK);
		assertEquals(-1, result(r));
	}

	@Test
	void listSkipsDisabledRowsAndActivatesOnlyEnabledOnes() throws Exception {
		// the load-game list: only slot 2 holds a game
		SaveStore.save(GameMain.slotKey(2), new byte[] { 1 });
		MenuScreen slots = GameMain.createMenu(1, 9, null);
		slots.setItems(GameMain.createSlotNames(4));
		for (int i = 0; i < 4; i++)
			slots.setItemEnabled(i, GameMain.isSlotSaved(i));
		FutureTask<Object> r = modal(slots);
		Emu.press(Emu.FIRE); // row 0 is empty: nothing happens
		assertFalse(r.isDone());
		Emu.press(Emu.DOWN);
		assertEquals(2, slots.selectedIndex);
		Emu.press(Emu.DOWN); // no other row can be chosen
		assertEquals(2, slots.selectedIndex);
		Emu.press(Emu.UP);
		assertEquals(2, slots.selectedIndex);
		Emu.press(Emu.FIRE);
		assertEquals(2, result(r));
	}

	static RankingEntry entry(int score) {
		RankingEntry e = new RankingEntry();
		e.score = score;
		e.level = 1;
		return e;
	}

	static Dialog nameDialog(UiComponent screen) {
		for (UiComponent c : screen.children)
			if (c instanceof Dialog) return (Dialog) c;
		return null;
	}

	@Test
	void nameEntryRefusesAShortNameThenHandsOverTheTypedOne() throws Exception {
		// Two entries: a score of 70 ranks between 100 and 50.
		GameCore.texts[2] = "a:100:1\nb:50:1";
		RankingScreen s = new RankingScreen(GameMain.createPanel((byte) 1), Emu.game, entry(70));
		GameCore.switchPanel(s, null, true);
		Dialog d = nameDialog(s);
		// One tap of 2 gives "A"; a one-letter name is refused.
		Emu.press('2'); // "A"
		Emu.press(Emu.FIRE);
		assertEquals("The name is too short!", d.label.label);
		assertSame(d, nameDialog(s));
		for (int k : new int[] { '6', '6', '8' }) // "N" by two taps, "T"
			Emu.press(k);
		Emu.press(Emu.FIRE);
		assertNull(nameDialog(s));
		// The list stays sorted by score, with the new entry at rank 1.
		assertEquals("a:100:1\nANT:70:1\nb:50:1", GameCore.texts[2]);
		assertTrue(new String(SaveStore.read("af")).contains("ANT:70:1"), "saved in the settings record");
		Emu.press(Emu.BACK);
		Emu.waitFor(() -> GameCore.currentPanel.cid == 0);
	}

	@Test
	void rankingInsertsAtItsRankRefusesALowScoreAndSurvivesSaveAndParse() throws Exception {
		StringBuilder ten = new StringBuilder();
		for (int i = 0; i < 10; i++)
			ten.append(i > 0 ? "\n" : "").append((char) ('a' + i)).append(':').append(100 - 10 * i).append(":2");
		GameCore.texts[2] = ten.toString();
		RankingScreen low = new RankingScreen(GameMain.createPanel((byte) 1), Emu.game, entry(10));
		assertNull(nameDialog(low), "a score equal to the last one does not qualify");
		assertEquals(10, low.getItemCount());

		Panel p = GameMain.createPanel((byte) 1);
		RankingEntry e = entry(75);
		e.name = "NEW";
		// 75 ranks after 100, 90 and 80, at index 3.
		assertEquals(3, p.insert(e));
		p.save();
		Panel q = GameMain.createPanel((byte) 1);
		assertEquals(10, q.entries.length);
		assertEquals("NEW", q.getEntry(3).name);
		assertEquals(75, q.getEntry(3).score);
		// The level comes from the entry (1), not from the list's 2.
		assertEquals(1, q.getEntry(3).level);
		assertEquals("d", q.getEntry(4).name);
		// Ten are kept: j (10) drops out, and i (20) is now last.
		assertEquals(20, q.getEntry(9).score, "the last one dropped out");
	}

	@Test
	void longMessagePagesThenReportsRead() throws Exception {
		// built as BattleCanvas builds its text message
		HeaderButton m = new HeaderButton(9);
		m.loadSlotsById(22);
		m.capacity = m.defaultCapacity;
		m.loadSlotsById(8);
		m.setEvent(1, new int[] { 666 });
		int[] read = { 0 };
		// read counts the id 300 events, sent when the message is reported read.
		m.addListener((src, id, data) -> id == 300 && ++read[0] > 0);
		StringBuilder text = new StringBuilder("first");
		for (int i = 1; i <= 3 * m.capacity; i++)
			text.append("\nline ").append(i);
		m.setText(text.toString());
		m.setFlag(0, true);
		GameCore.switchPanel(m, null, true);
		for (int page = 1; page <= 3; page++) {
			Emu.press(Emu.FIRE);
			assertEquals(page * m.capacity, -m.getParam(0, 1), "first line shown");
			assertEquals(0, read[0]);
		}
		// The fourth FIRE, on the last page, reports the message read.
		Emu.press(Emu.FIRE);
		assertEquals(1, read[0]);
		// Returns to the main menu for the next test.
		GameMain.showScreen(0, null);
	}
}
