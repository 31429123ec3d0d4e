package unnamed;

/** One line of a ranking list, or the result of a battle. */
public final class RankingEntry {
	public String name;
	public int score;
	/** id of the mission (Loadout) */
	public byte level;
	public int kills, losses, bonusFields, rounds;

	/** @return short text beside the name */
	public final String getDetail() {
		return level > 0 ? "L" + level : "";
	}
}
