/*
 * Draws the result screen in one pass: a dark background with a picture, then a green-framed panel
 * with kills, losses, bonus fields and rounds, the score in green, and a key prompt. All values
 * come from the RankingEntry given at construction.
 */
package unnamed;

/** The result of a battle or a campaign; any key sends 100. */
public final class ResultsScreen extends UiComponent {

	private final RankingEntry entry;

	public ResultsScreen(Listener listener, RankingEntry entry) {
		super(24);
		addListener(listener);
		this.entry = entry;
		setEvent(0, new int[] { 666 });
	}

	public final boolean drawPart(int x, int y, int pass) {
		// Only pass 0 draws; every other pass reports true without drawing.
		if (pass != 0) {
			return true;
		}
		drawFrame(1, 0x191919, 0, 0, 240, 320);
		drawImageOnScreen(ImageLoader.loadImage("/interface/winnerBG.png", false, false), 0, 0, 20);
		drawFrame(1, 0x191919, 0, 141, 240, 178);
		drawFrame(3, 0x42b442, 2, 143, 235, 174);
		drawImageOnScreen(ImageLoader.loadImage("/renderedType/gewonnen.png"), 120, 161, 3);
		String[] names = { "UNITS KILLED", "UNITS LOST", "Bonus fields", "Rounds" };
		int[] values = { entry.kills, entry.losses, entry.bonusFields, entry.rounds };
		for (int i = 0; i < 4; i++) {
			// Rows sit 18 pixels apart from y 183. In Graphics terms, anchor 20 is TOP|LEFT and 24
			// is TOP|RIGHT, so labels start at x 7 and values end at x 230.
			drawStringOnScreen(names[i], 7, 183 + i * 18, 20, 0xffffff);
			drawStringOnScreen(Integer.toString(values[i]), 230, 183 + i * 18, 24, 0xffffff);
		}
		drawStringOnScreen("Points", 7, 268, 20, 0x42b442);
		drawStringOnScreen(Integer.toString(entry.score), 230, 268, 24, 0x42b442);
		setDrawColor(0x525252);
		drawLine(3, 295, 236, 295);
		drawFrame(1, 0x343434, 3, 296, 233, 20);
		drawStringOnScreen("Press a key!", 119, 299, 17, 0xffffff);
		return true;
	}
}
