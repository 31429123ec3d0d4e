/*
 * Shows a ranking list as a menu whose title follows rankings.kind: 0 is campaign, 1 is mission,
 * any other value is online. A non-null new entry is inserted into the panel. If it gets a
 * position, a name-entry dialog with id 51 opens and takes every key until event 14200 names the
 * entry, saves the rankings and closes the dialog.
 */
package unnamed;

public final class RankingScreen extends  Menu {
	private Dialog nameDialog;
	private final Panel rankings;
	private int newEntryIndex = -1;

	public RankingScreen(Panel rankings, Host parent, /*@NullOk*/ RankingEntry newEntry) {
		super(50, parent, 58);
		this.text = rankings.kind == 0 ? "Campaign ranking": (rankings.kind == 1 ? "Mission ranking": "Online ranking");
		this.rankings = rankings;
		addChild(new KeyHintBar(1, null, "Back"));
		if (newEntry != null)
			this.newEntryIndex = rankings.insert(newEntry);
		if (newEntryIndex > -1) {
			nameDialog = GameMain.createTextEntry(51, this, 3, 9);
			nameDialog.text = "New high score!";
			nameDialog.label.label = "Enter your name:";
			nameDialog.caption.label = "Name";
			nameDialog.button.setText("Done");
			addChild(nameDialog);
		}
		setItems(rankings.entries);
	}

	public final boolean paintSlot(int x, int y, int part, int rowIndex) {
		if (part == 0) {
			final RankingEntry rankEntry = (RankingEntry) getItem(rowIndex);
			// Rank is rowIndex+1, so row 0 shows "1." before the name, detail and green score.
			drawStringWithColor(graphics, new StringBuffer().append(rowIndex+1).append(".").toString(), 
					30, y, 24, 0xffffff);
			drawStringWithColor(graphics, rankEntry.name,  32, y, 20,
					0xffffff);
			drawStringWithColor(graphics, rankEntry.getDetail(),  200, y, 24,
					0xffffff);
			drawStringWithColor(graphics, Integer.toString(rankEntry.score), 233, y, 24,
					0x42b442);
			return true;
		}
		return super.paintSlot(x, y, part, rowIndex);
	}

	public final boolean handleEvent(UiComponent source, int command, Object data) {
		switch (source.cid) {
			case 51:
				switch (command) {
					case 14200:
						// newEntryIndex still points at the entry inserted by the constructor, and
						// data carries the typed name.
						rankings.getEntry(newEntryIndex).name = (String) data;
						rankings.save();
						removeChild(nameDialog);
						// Nulling the dialog ends key capture in handleKey.
						nameDialog = null;
						invalidate();
						return true;
					case 14201:
						// 14201 keeps the dialog open and only swaps its prompt.
						nameDialog.label.label = "The name is too short!";
						nameDialog.invalidate();
						return true;
					case 14202:
						return true;
					case 142403:
						return true;
				}
		}
		return super.handleEvent(source, command, data);
	}

	public final boolean handleKey(int raw, int key) {
		if (nameDialog != null) {
			nameDialog.handleKey(raw, key);
			return true;
		}
		return super.handleKey(raw, key);
	}
}
