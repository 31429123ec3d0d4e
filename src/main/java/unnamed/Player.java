package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * One side of a battle: its units, its shop budget, what it sees, and the computer player.
 * type 1 = human, 2 = computer.
 */
public final class Player {
	public byte index;
	public byte type;
	public byte faction;
	public String name;
	public int credits;
	public boolean ready;
	public boolean modified;
	public Unit[] units;
	public int[] shopWeapons;
	/** per tile: seen by this player */
	public boolean[] marked;

	public Player() {
	}

	public Player(byte index, byte type, String name) {
		this.index = index;
		this.type = type;
		this.name = name;
	}

	/**
	 * @param slots number of unit slots
	 * @param setup {startCredits, presetUnitTypeId...}, -1 = empty slot
	 */
	public final void createUnits(int slots, int[] setup) {
		units = new Unit[slots];
		// setup[0] is the budget; an empty setup gives 0 credits and empty slots.
		credits = setup.length > 0 ? setup[0] : 0;
		// setup[i] fills slot i-1, and i becomes the script number. Presets beyond slots are
		// ignored.
		for (int i = 1; i < setup.length && i <= slots; i++) {
			if (setup[i] >= 0) {
				Unit u = GameMain.getUnitSpec((byte) setup[i]);
				u.available = false;
				u.number = i;
				u.setOwner(this);
				units[i - 1] = u;
			}
		}
	}

	/** @return the unit with that script number, or null */
	public final Unit getUnit(int number) {
		for (int i = 0; i < units.length; i++) {
			if (units[i] != null && units[i].number == number) {
				return units[i];
			}
		}
		return null;
	}

	/** @return the first unit in the given state, or null */
	public final Unit findUnit(int state) {
		for (int i = 0; i < units.length; i++) {
			if (units[i] != null && units[i].hasState(state)) {
				return units[i];
			}
		}
		return null;
	}

	public final int countUnits(int state) {
		int n = 0;
		for (int i = 0; i < units.length; i++) {
			if (units[i] != null && units[i].hasState(state)) {
				n++;
			}
		}
		return n;
	}

	public final boolean owns(Unit u) {
		return u != null && u.owner == this;
	}

	public final int indexOf(Unit u) {
		for (int i = 0; i < units.length; i++) {
			if (units[i] == u) {
				return i;
			}
		}
		return -1;
	}

	/** Empties the slot; the other slots keep their indices. */
	public final void removeUnit(int slot) {
		// -1 from indexOf (unit not found) is ignored.
		if (slot >= 0) {
			units[slot] = null;
		}
	}

	/**
	 * Appends a unit to this player.
	 * @param fresh a new unit (script reinforcement) rather than one taken over from the other player
	 */
	public final void addUnit(Unit u, boolean fresh, int number) {
		// Grows by one instead of reusing an empty slot, so the indices of the other units stay
		// valid.
		Unit[] grown = new Unit[units.length + 1];
		System.arraycopy(units, 0, grown, 0, units.length);
		grown[units.length] = u;
		units = grown;
		u.setOwner(this);
		u.number = number;
		// A unit taken over keeps its turn state. A fresh one starts as at a turn start, with its
		// stats computed.
		if (fresh) {
			u.resetTurn();
			u.updateStats();
			u.setAnimated(GameCore.getFlag(3));
		}
	}

	public final void applyModifier(int stat, int value, boolean relative) {
		for (int i = 0; i < units.length; i++) {
			if (units[i] != null) {
				units[i].modifyStat(stat, value, relative);
			}
		}
	}

	/** @return turn music: 3 player 1, 4 player 2, 5 computer */
	public final int getMusicId() {
		// index 0 gives 3 and index 1 gives 4. A computer player always gets 5.
		return type == 2 ? 5 : 3 + index;
	}

	/**
	 * Rebuilds what this player sees (marked) from the sight of its units on the map,
	 * then the movement data of its units.
	 */
	public final void updateVisibility(TileMap map, Player enemy) {
		int n = TileMap.tileCount;
		// The array is reused while the tile count is the same, so it must be cleared.
		if (marked == null || marked.length != n) {
			marked = new boolean[n];
		} else {
			for (int t = 0; t < n; t++) {
				marked[t] = false;
			}
		}
		for (int i = 0; i < units.length; i++) {
			Unit u = units[i];
			// Only units alive on the map give sight.
			if (u != null && u.hasState(2)) {
				if (u.reachCounts == null || u.reachCounts.length != n) {
					u.reachCounts = new int[n];
				}
				TileMap.markReachable(this, u);
			}
		}
		refreshMoves(map, -1);
	}

	/**
	 * Recomputes entry costs, distances and reachable tiles.
	 * @param unit slot of the unit, -1 = all units on the map
	 */
	public final void refreshMoves(TileMap map, int unit) {
		int n = TileMap.tileCount;
		for (int i = 0; i < units.length; i++) {
			Unit u = units[i];
			if (u != null && (unit < 0 || unit == i) && u.hasState(2)) {
				if (u.entryCost == null || u.entryCost.length != n) {
					u.entryCost = new int[n];
				}
				if (u.remainingMoves == null || u.remainingMoves.length != n) {
					u.remainingMoves = new int[n];
				}
				for (int t = 0; t < n; t++) {
					// Costs come from the unit's movement class. The two computations below run
					// after them for the same unit.
					u.entryCost[t] = TileMap.movementCost(u.movementType, t);
				}
				TileMap.computeDistances(u);
				TileMap.computeRemainingMoves(u);
			}
		}
	}

	/**
	 * Start of this player's turn: ends the specials of the last turn, counts down disabled turns and reloads,
	 * resets moves and claims the tiles the units stand on.
	 */
	public final void prepareTurn(TileMap map) {
		Player enemy = BattleCanvas.getOpponent(this);
		for (int i = 0; i < units.length; i++) {
			Unit u = units[i];
			if (u == null) {
				continue;
			}
			// Length 1: the unit's own stance to restore. Length 2: {enemy slot, value}, restored
			// into that enemy's controlMode after special 18, else into its defense.
			int[] s = u.savedState;
			if (s != null && s.length == 1) {
				u.stance = s[0];
			} else if (s != null && s.length == 2 && s[0] >= 0 && s[0] < enemy.units.length && enemy.units[s[0]] != null) {
				if (u.specialType == 18) {
					enemy.units[s[0]].controlMode = s[1];
				} else {
					enemy.units[s[0]].defense = s[1];
				}
			}
			// Ended specials are undone for every unit, including those off the map, before the
			// placement check below.
			u.savedState = null;
			u.statusEffect = 0;
			if (!u.hasState(2)) {
				continue;
			}
			// Stats are recomputed after the stance restore above, since defense depends on the
			// stance.
			u.updateStats();
			// Decremented before resetTurn, so a unit with 1 turn left already gets its moves this
			// turn.
			if (u.disabledTurns > 0) {
				u.disabledTurns--;
			}
			u.resetTurn();
			for (int k = 0; k < u.weapons.length; k++) {
				if (u.weapons[k] != null && u.weapons[k].cooldown > 0) {
					u.weapons[k].cooldown--;
				}
			}
			BattleCanvas.claimTile(this, u);
			// If a claim ends the play phase, the remaining units and refreshMoves are skipped.
			if (BattleCanvas.phase != 3) {
				return;
			}
		}
		refreshMoves(map, -1);
	}

	/** @return the battle result of this player */
	public final RankingEntry getResults() {
		RankingEntry r = new RankingEntry();
		r.kills = BattleCanvas.getOpponent(this).countLost();
		r.losses = countLost();
		for (int t = 0; t < TileMap.tileCount; t++) {
			if (TileMap.tileOwners[t] == index) {
				r.bonusFields++;
			}
		}
		r.rounds = BattleCanvas.turnNumber;
		// E.g. 3 kills, 1 loss, 4 tiles and 10 rounds: 300 - 50 + 80 - 50 = 280. Never below 0.
		r.score = Math.max(0, 100 * r.kills - 50 * r.losses + 20 * r.bonusFields - 5 * r.rounds);
		r.level = BattleCanvas.gameData.missionId;
		r.name = name;
		return r;
	}

	/** @return number of destroyed units */
	private int countLost() {
		int n = 0;
		for (int i = 0; i < units.length; i++) {
			// Counts units with no hp left; empty slots do not count.
			if (units[i] != null && !units[i].hasState(0)) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Computer turn. Plays through the calls a person's actions use: at most one attack per call, then returns
	 * (the fight calls back through BattleCanvas.resolveUnit); ends the turn when no unit can act.
	 */
	public final void runAi() {
		Player enemy = BattleCanvas.getOpponent(this);
		// Each pass either returns or finishes one unit (acted 1 and no moves), so units.length
		// passes are enough.
		for (int n = 0; n < units.length; n++) {
			// A fight or move started earlier may have ended the turn or the battle.
			if (BattleCanvas.phase != 3 || BattleCanvas.currentPlayer != this) {
				return;
			}
			Unit u = null;
			for (int i = 0; i < units.length; i++) {
				Unit c = units[i];
				// Highest aiPriority first. On a tie the lower slot wins.
				if (c != null && c.hasState(8) && (u == null || c.aiPriority > u.aiPriority)) {
					u = c;
				}
			}
			if (u == null) {
				break;
			}
			// An attack was started, so the next call resumes with the remaining units.
			if (actUnit(u, enemy)) {
				return;
			}
			u.acted = 1;
			u.movesLeft = 0;
		}
		if (BattleCanvas.phase == 3 && BattleCanvas.currentPlayer == this) {
			BattleCanvas.runTurn(index);
		}
	}

	/** @return true when runAi must return (an attack was started or the battle changed) */
	private boolean actUnit(Unit u, Player enemy) {
		// Only this unit's move data is rebuilt, just before its tiles are scored.
		refreshMoves(BattleCanvas.map, indexOf(u));
		// A target counts only for orders 2 and up, and only while it is alive on the map.
		Unit ref = u.target != null && u.target.hasState(2) && u.orderType >= 2 ? u.target : null;
		// An attack order on an enemy target chases that target; any other order picks the nearest
		// enemy.
		Unit foe = u.orderType == 2 && ref != null && ref.owner != this ? ref : nearestEnemy(u, enemy);
		int goal = goalTile(u, ref, foe);
		// Hold (4) and avoid (6) never attack before moving. They may still attack after it.
		boolean retreat = u.orderType == 4 || u.orderType == 6;
		if (!retreat && attack(u, enemy, foe)) {
			return true;
		}
		// Fleeing needs a unit to keep away from.
		boolean flee = u.orderType == 6 && ref != null;
		if (u.movesLeft > 0 && (goal >= 0 || flee)) {
			int dest = bestTile(u, goal, flee ? ref : foe, flee);
			if (dest != u.tileIndex) {
				BattleCanvas.startMove(u, dest, false);
				// Moving may end the turn or the battle, or destroy the unit.
				if (BattleCanvas.phase != 3 || BattleCanvas.currentPlayer != this || !u.hasState(2)) {
					return true;
				}
			}
		}
		// A second chance to attack, now from the new tile.
		return attack(u, enemy, foe);
	}

	/** @return the enemy the unit goes for: the nearest one seen, or any when none is seen; null while its group sleeps */
	private Unit nearestEnemy(Unit u, Player enemy) {
		Unit best = null;
		Unit any = null;
		for (int i = 0; i < enemy.units.length; i++) {
			Unit e = enemy.units[i];
			// Hidden enemies are never chosen.
			if (e == null || !e.hasState(2) || e.hasStatus(8)) {
				continue;
			}
			int d = u.distances[e.tileIndex];
			// best is the nearest enemy this player sees; any is the nearest of all.
			if (marked[e.tileIndex] && (best == null || d < u.distances[best.tileIndex])) {
				best = e;
			}
			if (any == null || d < u.distances[any.tileIndex]) {
				any = e;
			}
		}
		// A unit of a group whose members see no enemy goes for nobody.
		if (u.aiGroup != 0 && !groupAwake(u.aiGroup, enemy)) {
			return null;
		}
		// A guard ignores seen enemies more than maxMoves away from its guard tile.
		if (u.orderType == 3 && best != null && TileMap.distance(u.orderTile, best.tileIndex) > u.maxMoves) {
			return null;
		}
		// Only an ungrouped unit with order 0 goes for an enemy it does not see.
		return best != null || u.orderType != 0 || u.aiGroup != 0 ? best : any;
	}

	/** @return true when a unit of the group sees an enemy */
	private boolean groupAwake(int group, Player enemy) {
		for (int i = 0; i < units.length; i++) {
			Unit c = units[i];
			if (c != null && c.aiGroup == group && c.hasState(2) && c.reachCounts != null) {
				for (int j = 0; j < enemy.units.length; j++) {
					Unit e = enemy.units[j];
					// reachCounts >= 0 counts as seeing the enemy's tile.
					if (e != null && e.hasState(2) && !e.hasStatus(8) && c.reachCounts[e.tileIndex] >= 0) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/** @return tile the unit heads for by its order, -1 = stay */
	private static int goalTile(Unit u, Unit ref, Unit foe) {
		switch (u.orderType) {
			case 1:
			case 4:
				return u.orderTile;
			case 3:
				return foe != null ? foe.tileIndex : u.orderTile;
			case 5:
				return ref != null ? ref.tileIndex : -1;
			case 7: {
				int[] p = u.patrolPath;
				if (p == null || p.length == 0) {
					break;
				}
				// A patrol moves on to the next waypoint once it stands on the current one.
				if (u.pathIndex < p.length && p[u.pathIndex] == u.tileIndex) {
					u.pathIndex++;
				}
				// Past the end the unit stays at the last waypoint.
				if (u.pathIndex >= p.length) {
					u.pathIndex = p.length - 1;
				}
				// A negative waypoint sends it back to the first, so a trailing -1 makes the path
				// a loop.
				if (p[u.pathIndex] < 0) {
					u.pathIndex = 0;
				}
				return p[u.pathIndex];
			}
			default:
				break;
		}
		// No order tile: head for the foe, else stay.
		return foe != null ? foe.tileIndex : -1;
	}

	/**
	 * @param other unit to fire at from the chosen tile, or to keep away from
	 * @return the free reachable tile to move to
	 */
	private static int bestTile(Unit u, int goal, Unit other, boolean flee) {
		int best = u.tileIndex;
		int bestScore = Integer.MIN_VALUE;
		for (int t = 0; t < TileMap.tileCount; t++) {
			// Tiles out of reach, and tiles taken by another unit, are skipped. The unit's own
			// tile stays a choice.
			if (u.remainingMoves[t] < 0 || t != u.tileIndex && TileMap.units[t] != null) {
				continue;
			}
			int score;
			// Fleeing scores distance from the unit to avoid: the farther, the better.
			if (flee) {
				score = 100 * TileMap.distance(t, other.tileIndex);
			} else if (other != null && canFireFrom(u, t, other.tileIndex)) {
				// Any tile to fire from beats every other tile by 100000. Among them, the one
				// farthest from the target wins.
				score = 100000 + 100 * TileMap.distance(t, other.tileIndex);
			} else {
				// Otherwise the tile closest to the goal wins.
				score = -100 * TileMap.distance(t, goal);
			}
			// Moves left break ties; each step of distance weighs 100.
			score += u.remainingMoves[t];
			if (score > bestScore) {
				bestScore = score;
				best = t;
			}
		}
		return best;
	}

	private static boolean canFireFrom(Unit u, int tile, int target) {
		int d = TileMap.distance(tile, target);
		for (int k = 0; k < u.weapons.length; k++) {
			// Range only: the target is treated as seen.
			if (u.weapons[k] != null && u.weapons[k].isFlagSet(3) && u.weapons[k].canHit(d, false)) {
				return true;
			}
		}
		return false;
	}

	/** Attacks the preferred enemy, else the weakest one in reach. @return true if an attack was started */
	private boolean attack(Unit u, Player enemy, Unit preferred) {
		Unit best = null;
		// The preferred enemy first; otherwise the reachable enemy with the least hp.
		if (preferred != null && u.canAttack(preferred.tileIndex)) {
			best = preferred;
		} else {
			for (int i = 0; i < enemy.units.length; i++) {
				Unit e = enemy.units[i];
				if (e != null && e.hasState(2) && u.canAttack(e.tileIndex) && (best == null || e.hp < best.hp)) {
					best = e;
				}
			}
		}
		if (best == null) {
			return false;
		}
		int tile = best.tileIndex;
		for (int k = 0; k < u.weapons.length; k++) {
			Weapon w = u.weapons[k];
			if (w != null) {
				// Selects the weapons that fire. The second canHit argument is true when the
				// target's tile is not seen.
				w.ready = w.isFlagSet(3) && w.canHit(TileMap.distance(u.tileIndex, tile), !u.isVisible(tile));
			}
		}
		// Set before resolveAttack, so runAi never picks this unit again this turn.
		u.acted = 1;
		u.movesLeft = 0;
		BattleCanvas.resolveAttack(u, best);
		return true;
	}

	/** Saved game: reads what write wrote. Units are created from their type and not placed. */
	public final void read(ByteArrayInputStream in) {
		index = (byte) StreamUtil.readInt(in);
		type = (byte) StreamUtil.readInt(in);
		faction = (byte) StreamUtil.readInt(in);
		name = StreamUtil.readString(in);
		credits = StreamUtil.readInt(in);
		ready = StreamUtil.readBoolean(in);
		modified = StreamUtil.readBoolean(in);
		shopWeapons = StreamUtil.readInts(in);
		// A saved id of -1 marks an empty slot.
		units = new Unit[StreamUtil.readInt(in)];
		for (int i = 0; i < units.length; i++) {
			int id = StreamUtil.readInt(in);
			if (id < 0) {
				continue;
			}
			// The type data comes from the spec; the state read below overwrites it. The order of
			// the fields must match write().
			Unit u = units[i] = GameMain.getUnitSpec((byte) id);
			u.hp = StreamUtil.readInt(in);
			u.maxHp = StreamUtil.readInt(in);
			u.experience = (byte) StreamUtil.readInt(in);
			u.tileIndex = StreamUtil.readInt(in);
			u.number = StreamUtil.readInt(in);
			u.movesLeft = StreamUtil.readInt(in);
			u.acted = StreamUtil.readInt(in);
			u.specialUsed = StreamUtil.readInt(in);
			u.statusEffect = StreamUtil.readInt(in);
			u.savedState = StreamUtil.readInts(in);
			u.stance = StreamUtil.readInt(in);
			u.controlMode = StreamUtil.readInt(in);
			u.armor = StreamUtil.readInt(in);
			u.maxMoves = StreamUtil.readInt(in);
			int[] bonus = StreamUtil.readInts(in);
			// bonus keeps its length of 6; a longer saved array would not fit.
			System.arraycopy(bonus, 0, u.bonus, 0, bonus.length);
			u.disabledTurns = StreamUtil.readInt(in);
			u.targetTile = StreamUtil.readInt(in);
			u.orderType = StreamUtil.readInt(in);
			u.orderTile = StreamUtil.readInt(in);
			u.aiGroup = StreamUtil.readInt(in);
			u.aiPriority = StreamUtil.readInt(in);
			u.patrolPath = StreamUtil.readInts(in);
			u.pathIndex = StreamUtil.readInt(in);
			u.available = StreamUtil.readBoolean(in);
			// The weapon array length comes from the save, not from slotCount.
			u.weapons = new Weapon[StreamUtil.readInt(in)];
			for (int k = 0; k < u.weapons.length; k++) {
				int wid = StreamUtil.readInt(in);
				if (wid >= 0) {
					Weapon w = u.weapons[k] = GameMain.getWeaponSpec((byte) wid);
					w.cooldown = (byte) StreamUtil.readInt(in);
					w.ready = StreamUtil.readBoolean(in);
				}
			}
		}
	}

	/** Saved game: the player and the state of its units (by unit type id). */
	public final void write(ByteArrayOutputStream out) throws IOException {
		StreamUtil.writeInt(out, index);
		StreamUtil.writeInt(out, type);
		StreamUtil.writeInt(out, faction);
		StreamUtil.writeString(out, name);
		StreamUtil.writeInt(out, credits);
		StreamUtil.writeBoolean(out, ready);
		StreamUtil.writeBoolean(out, modified);
		StreamUtil.writeInts(out, shopWeapons);
		StreamUtil.writeInt(out, units.length);
		for (int i = 0; i < units.length; i++) {
			Unit u = units[i];
			if (u == null) {
				StreamUtil.writeInt(out, -1);
				continue;
			}
			// The type id, from which read() rebuilds the unit.
			StreamUtil.writeInt(out, u.id);
			StreamUtil.writeInt(out, u.hp);
			StreamUtil.writeInt(out, u.maxHp);
			StreamUtil.writeInt(out, u.experience);
			StreamUtil.writeInt(out, u.tileIndex);
			StreamUtil.writeInt(out, u.number);
			StreamUtil.writeInt(out, u.movesLeft);
			StreamUtil.writeInt(out, u.acted);
			StreamUtil.writeInt(out, u.specialUsed);
			StreamUtil.writeInt(out, u.statusEffect);
			StreamUtil.writeInts(out, u.savedState);
			StreamUtil.writeInt(out, u.stance);
			StreamUtil.writeInt(out, u.controlMode);
			StreamUtil.writeInt(out, u.armor);
			StreamUtil.writeInt(out, u.maxMoves);
			StreamUtil.writeInts(out, u.bonus);
			StreamUtil.writeInt(out, u.disabledTurns);
			StreamUtil.writeInt(out, u.targetTile);
			StreamUtil.writeInt(out, u.orderType);
			StreamUtil.writeInt(out, u.orderTile);
			StreamUtil.writeInt(out, u.aiGroup);
			StreamUtil.writeInt(out, u.aiPriority);
			StreamUtil.writeInts(out, u.patrolPath);
			StreamUtil.writeInt(out, u.pathIndex);
			StreamUtil.writeBoolean(out, u.available);
			StreamUtil.writeInt(out, u.weapons.length);
			for (int k = 0; k < u.weapons.length; k++) {
				Weapon w = u.weapons[k];
				// An empty weapon slot is written as -1 with no further fields.
				StreamUtil.writeInt(out, w == null ? -1 : w.id);
				if (w != null) {
					StreamUtil.writeInt(out, w.cooldown);
					StreamUtil.writeBoolean(out, w.ready);
				}
			}
		}
	}
}
