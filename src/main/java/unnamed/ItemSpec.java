package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import lieblinx.armoredforces.Browseable;

/** A campaign (kind 0): missions played in order. Its closing story is long text 3 (ObjectProvider.getText). */
public final class ItemSpec implements Serializable, Browseable {
	/** 1.. (0 = no campaign in a saved game) */
	public byte id;
	public String label;
	public String description;
	/** image of the closing story */
	public byte storyId;
	/** Loadout ids of the missions, in order */
	public byte[] levels;

	public final byte getId() { return id; }

	public final byte getKind() { return 0; }

	/** @return true when l is the last mission, so the closing story follows */
	public final boolean isLastMission(Loadout l) {
		// Without missions no mission counts as the last one.
		return levels.length > 0 && levels[levels.length - 1] == l.missionId;
	}

	/** @return id of the mission after the given one, -1 if none */
	public final byte nextMissionId(byte loadoutId) {
		// A missing id gives index -1 + 1 = 0, so -1 comes back; so does the last mission. Levels
		// {3, 5, 7}: after 5 comes 7, after 7 -1.
		int i = ArrayUtil.indexOf(loadoutId, levels) + 1;
		return i > 0 && i < levels.length ? levels[i] : -1;
	}

	/** @return index of mission l in the campaign */
	public final int missionIndex(Loadout l) {
		return ArrayUtil.indexOf(l.missionId, levels);
	}

	/** @return the campaign total: the sum of the best scores of its missions */
	public final RankingEntry getResults() {
		RankingEntry r = new RankingEntry();
		// Scores are taken from the row of the campaign id; without a row the total is 0.
		int[] best = id < GameMain.bestScores.length ? GameMain.bestScores[id] : null;
		for (int i = 0; best != null && i < best.length; i++) {
			r.score += best[i];
		}
		// level carries the id of the last mission, 0 for an empty campaign.
		r.level = levels.length > 0 ? levels[levels.length - 1] : 0;
		r.name = GameCore.getText(0);
		return r;
	}

	public final String getInfo(int k) {
		switch (k) {
			case 0: case 1: return label;
			case 2: return description;
			default: return null;
		}
	}

	public final int[] getFrameIndices() { return null; }

	public final void read(ByteArrayInputStream in) throws IOException {
		// The field order must match write().
		id = (byte) StreamUtil.readInt(in);
		label = StreamUtil.readString(in);
		description = StreamUtil.readString(in);
		storyId = (byte) StreamUtil.readInt(in);
		levels = StreamUtil.readBytes(in);
	}

	public final void write(ByteArrayOutputStream out) throws IOException {
		StreamUtil.writeInt(out, id);
		StreamUtil.writeString(out, label);
		StreamUtil.writeString(out, description);
		StreamUtil.writeInt(out, storyId);
		StreamUtil.writeBytes(out, levels);
	}
}
