package unnamed;

import java.util.Vector;

/**
 * A ranking list (kind 0 campaign, 1 mission, 2 online), best first, at most ten entries.
 * Stored as text in GameCore.texts[1 + kind]: one "name:score:level" line per entry.
 */
public final class Panel {

	public byte kind;
	public RankingEntry[] entries = new RankingEntry[0];

	/** Reads the list from its text; false if the text is not a list. */
	public final boolean init(byte kind, String data) {
		this.kind = kind;
		Vector found = new Vector();
		int start = 0;
		try {
			// A null text gives an empty list. Empty lines are skipped.
			while (data != null && start < data.length()) {
				int end = data.indexOf('\n', start);
				if (end < 0) {
					end = data.length();
				}
				String line = data.substring(start, end);
				start = end + 1;
				if (line.length() == 0) {
					continue;
				}
				// A line without two ':' makes substring or parseInt throw, and then the whole
				// text is rejected while entries stays unchanged. A ':' in a name breaks the line.
				int nameEnd = line.indexOf(':');
				int scoreEnd = line.indexOf(':', nameEnd + 1);
				RankingEntry entry = new RankingEntry();
				entry.name = line.substring(0, nameEnd);
				entry.score = Integer.parseInt(line.substring(nameEnd + 1, scoreEnd));
				entry.level = (byte) Integer.parseInt(line.substring(scoreEnd + 1));
				found.addElement(entry);
			}
		} catch (RuntimeException e) {
			return false;
		}
		// Only the first ten lines are kept, in stored order. Nothing is re-sorted here.
		entries = new RankingEntry[Math.min(10, found.size())];
		for (int i = 0; i < entries.length; i++) {
			entries[i] = (RankingEntry) found.elementAt(i);
		}
		return true;
	}

	/** Inserts the entry if it reaches the list; its position, or -1. */
	public final int insert(RankingEntry entry) {
		int pos = 0;
		// >= places a new entry after equal scores, so an older entry wins a tie.
		while (pos < entries.length && entries[pos].score >= entry.score) {
			pos++;
		}
		// pos 10 means a full list in which every score is at least as high.
		if (pos >= 10) {
			return -1;
		}
		// On a full list the last entry drops out. E.g. 10 entries and pos 3: entries 3..8 move to
		// 4..9, and entry 9 is lost.
		RankingEntry[] list = new RankingEntry[Math.min(10, entries.length + 1)];
		System.arraycopy(entries, 0, list, 0, pos);
		list[pos] = entry;
		System.arraycopy(entries, pos, list, pos + 1, list.length - pos - 1);
		entries = list;
		return pos;
	}

	public final RankingEntry getEntry(int idx) {
		return entries[idx];
	}

	/** Writes the list back into GameCore.texts and saves the settings record. */
	public final void save() {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < entries.length; i++) {
			// Same "name:score:level" lines that init() parses.
			text.append(i > 0 ? "\n" : "").append(entries[i].name).append(':')
					.append(entries[i].score).append(':').append(entries[i].level);
		}
		GameCore.texts[1 + kind] = text.toString();
		GameMain.saveAll(null);
	}

	/** The best score of the list (sent with the online ranking request). */
	public final int getScore() {
		return entries.length > 0 ? entries[0].score : 0;
	}
}
