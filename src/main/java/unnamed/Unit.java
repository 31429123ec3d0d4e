package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A unit (kind 2): its type data, and its state in the shop and in a battle.
 * Its saved state is written by Player.write.
 */
public final class Unit extends Item {
	/** shared names by unit id */
	public static String[] names = new String[16];
	/** experience a special costs, by specialType (names in TypeNames) */
	public static final int[] specialCosts = {0, 4, 0, 3, 5, 4, 3, 5, 2, 6, 5, 3, 3, 6, 0, 3, 2, 0, 8, 5};
	/** images by unit id: 0 map sprite, 1 inactive map sprite, 2 battle sprite, 3 wrecked battle sprite */
	public static Image[][] unitImages = new Image[128][];
	/** fewest moves a unit keeps after an area special */
	public static final int apMin = 1;

	// type data
	public byte slotCount;
	public int maxHp;
	/** defence of the type; defense adds stance and bonus */
	public int armor;
	public int maxMoves;
	/** movement class, matched against tile stat 1 */
	public byte movementType;
	/** special 0 (none) .. 19 */
	public int specialType;
	/** (x, y) pairs on the battle sprite where shots start and hit */
	public int[] positions;

	// shop and battle state
	public Player owner;
	public int team;
	/** number of the unit in its team (scripts address units by it) */
	public int number;
	public boolean available;
	public Weapon[] weapons;
	public int tileIndex = -1;
	public int hp;
	/** 0..10 */
	public byte experience;
	public int defense;
	public int firepower;
	public int movesLeft;
	public int acted, specialUsed;
	/** running special: 1 no return fire (11, 12), 2 hidden (6, 16, 18), 5 flare (8) */
	public int statusEffect;
	/** what to restore when the special ends (Player.prepareTurn) */
	public int[] savedState;
	/** 2 = dug in */
	public int stance;
	/** 1 = taken over by the enemy */
	public int controlMode;
	public int disabledTurns;
	/** modifyBonus values of stats 3 defense, 4 moves, 5 firepower */
	public final int[] bonus = new int[6];

	// path finding (TileMap, Player)
	public int[] entryCost, remainingMoves, reachCounts, distances;
	public boolean[] seen;
	/** sprites of this unit, by getSprite number */
	public final Sprite[] sprites = new Sprite[4];

	// orders of the computer player
	public Unit target;
	public int targetTile = -1;
	/** 0 free, 1 go to, 2 attack, 3 guard, 4 hold, 5 follow, 6 avoid, 7 patrol */
	public int orderType, orderTile, aiGroup, aiPriority, pathIndex;
	public int[] patrolPath;

	public final byte getKind() { return 2; }

	public static final void clearCache() {
		// Sprites already made keep their images; only later loads read again.
		unitImages = new Image[128][];
	}

	/** Makes label the shared name string; the description defaults to it. */
	public final void refreshName() {
		// Only an empty description is filled.
		if (description == null || description.length() == 0) {
			description = label;
		}
	}

	public final void setOwner(Player p) {
		owner = p;
		team = p.index;
	}

	public final int getHp() { return hp; }

	/**
	 * Kept within 0..maxHp.
	 */
	public final void setHp(int v) { hp = Math.max(0, Math.min(v, maxHp)); }

	public final void setExperience(int v) { experience = (byte) Math.max(0, Math.min(v, 10)); }

	/**
	 * @param kind 1 made an attack, 2 destroyed a unit or took no damage
	 * @return experience actually gained
	 */
	public final byte awardPoints(byte kind) {
		int old = experience;
		// E.g. experience 9 and kind 2 give 10, and 1 is returned.
		setExperience(old + kind);
		return (byte) (experience - old);
	}

	/** Recomputes firepower and defense. */
	public final void updateStats() {
		// Firepower is bonus[5] plus the firepower of every weapon carried. The weapons may not be
		// set yet.
		firepower = bonus[5];
		for (int i = 0; weapons != null && i < weapons.length; i++) {
			if (weapons[i] != null) {
				firepower += weapons[i].firepower;
			}
		}
		// E.g. armor 3, bonus 1 and dug in: 3 + 1 + 2 = 6.
		defense = armor + bonus[3] + (stance == 2 ? 2 : 0);
	}

	public final void resetTurn() {
		acted = 0;
		specialUsed = 0;
		// A disabled unit gets no moves; bonus[4] adds to the type's moves.
		movesLeft = disabledTurns > 0 ? 0 : maxMoves + bonus[4];
		for (int i = 0; i < weapons.length; i++) {
			if (weapons[i] != null) {
				// No weapon stays selected into a new turn.
				weapons[i].ready = false;
			}
		}
	}

	/**
	 * @param stat 0 hp, 1 maxHp, 2 experience, 3 defense, 4 moves
	 * @param relative add v instead of setting it
	 */
	public final void modifyStat(int stat, int v, boolean relative) {
		switch (stat) {
			case 0: setHp(relative ? hp + v : v); break;
			// maxHp never drops below 1. hp is clamped again, so lowering maxHp can lower hp.
			case 1: maxHp = Math.max(1, relative ? maxHp + v : v); setHp(hp); break;
			case 2: setExperience(relative ? experience + v : v); break;
			case 3: armor = relative ? armor + v : v; break;
			case 4: maxMoves = relative ? maxMoves + v : v; break;
			default: break;
		}
		// Stats are recomputed after every change, since defense derives from armor.
		updateStats();
	}

	/** @param stat 3 defense, 4 moves, 5 firepower */
	public final void modifyBonus(int stat, int v, boolean relative) {
		// Only 3..5. Other stats are ignored and bonus 0..2 stay 0.
		if (stat >= 3 && stat < bonus.length) {
			bonus[stat] = relative ? bonus[stat] + v : v;
			updateStats();
		}
	}

	public final void setActionPoints(int moves, boolean recompute) {
		movesLeft = moves;
		if (recompute) {
			TileMap.computeRemainingMoves(this);
		}
	}

	/** Stops the movement: the unit ran into a hidden enemy. The move's end takes movesLeft from remainingMoves. */
	public final void interrupt() {
		movesLeft = 0;
		for (int t = 0; t < remainingMoves.length; t++) {
			// Tiles in range keep 0, so inRange still holds there; tiles out of range stay
			// negative. No move points are left anywhere.
			remainingMoves[t] = Math.min(remainingMoves[t], 0);
		}
	}

	/** Ends the hiding. */
	public final void reveal() {
		if (statusEffect == 2) {
			statusEffect = 0;
		}
	}

	/**
	 * @param state 0 alive, 1 placed, 2 alive on the map, 3 destroyed on the map, 5 can attack from here,
	 *            8 can still act, 9 seen by the enemy, 11 special available, 12 ready for battle
	 */
	public final boolean hasState(int state) {
		switch (state) {
			case 0: return hp > 0;
			case 1: return tileIndex >= 0;
			case 2: return hp > 0 && tileIndex >= 0;
			case 3: return hp <= 0 && tileIndex >= 0;
			case 5: return getTargetTile() >= 0;
			case 8: return hasState(2) && disabledTurns == 0 && controlMode == 0 && (movesLeft > 0 || acted == 0);
			case 9:
				Player enemy = BattleCanvas.getOpponent(owner);
				// hasState(2) comes first, so tileIndex is not negative when marked is indexed.
				return hasState(2) && !hasStatus(8) && enemy != null && enemy.marked != null && enemy.marked[tileIndex];
			case 11:
				// specialCosts is indexed only once specialType is not 0.
				return hasState(8) && acted == 0 && specialUsed == 0 && specialType != 0
						&& experience >= specialCosts[specialType];
			case 12: return hp > 0 && getWeaponCount() > 0;
			default: return false;
		}
	}

	/** @param status 2 standing, 3 destroyed (in the fight shown), 8 hidden */
	public final boolean hasStatus(int status) {
		switch (status) {
			case 2: case 3: return hasState(status);
			case 8: return statusEffect == 2;
			default: return false;
		}
	}

	public final boolean isEnemy(Unit u) { return u != null && u.team != team; }

	/** @return the owner sees the tile */
	public final boolean isVisible(int tile) { return owner.marked != null && owner.marked[tile]; }

	/** @return no enemy the owner knows of stands on the tile */
	public final boolean canEnter(int tile) {
		Unit u = TileMap.units[tile];
		// Empty or friendly tiles pass, and so do tiles with a hidden enemy or a tile the owner
		// does not see.
		return !isEnemy(u) || u.hasStatus(8) || !isVisible(tile);
	}

	public final boolean inRange(int tile) { return remainingMoves[tile] >= 0; }

	public final int movePointsAt(int tile) { return remainingMoves[tile]; }

	public final boolean canMoveTo(int tile) {
		Unit u = TileMap.units[tile];
		// Unlike canEnter, a friendly unit blocks the tile. remainingMoves is checked for null
		// before it is indexed.
		return hasState(8) && tile != tileIndex && remainingMoves != null && remainingMoves[tile] >= 0
				&& (u == null || isEnemy(u) && (u.hasStatus(8) || !isVisible(tile)));
	}

	/** @return a loaded weapon reaches the enemy seen on the tile */
	public final boolean canAttack(int tile) {
		Unit u = TileMap.unitAt(tile);
		// isEnemy is false for null, so u is set past that test.
		if (acted != 0 || !hasState(8) || !isEnemy(u) || !u.hasState(2) || u.hasStatus(8)) {
			return false;
		}
		int d = TileMap.distance(tileIndex, tile);
		for (int i = 0; i < weapons.length; i++) {
			// The second canHit argument is true when the owner does not see the tile.
			if (weapons[i] != null && weapons[i].isFlagSet(3) && weapons[i].canHit(d, !isVisible(tile))) {
				return true;
			}
		}
		return false;
	}

	/** @return tile of the weakest enemy the unit can attack from where it stands, -1 if none */
	public final int getTargetTile() {
		Unit[] enemies = BattleCanvas.getOpponent(owner).units;
		Unit best = null;
		for (int i = 0; i < enemies.length; i++) {
			Unit e = enemies[i];
			// Only placed enemies; canAttack expects a tile of the map.
			if (e != null && e.tileIndex >= 0 && canAttack(e.tileIndex) && (best == null || e.hp < best.hp)) {
				best = e;
			}
		}
		return best == null ? -1 : best.tileIndex;
	}

	public final boolean canUseSpecialOn(Unit t) {
		if (t == null || !hasState(11)) {
			return false;
		}
		switch (specialType) {
			// Specials used on an enemy need a possible attack; 3 takes any friendly unit
			// including itself, and 14 another friendly one.
			case 1: case 5: case 7: case 13: case 18: case 19:
				return canAttack(t.tileIndex);
			case 3:
				return !isEnemy(t);
			case 14:
				return !isEnemy(t) && t != this;
			// 2 and 17 never take a target unit; all other specials take only the unit itself.
			case 2: case 17:
				return false;
			default:
				return t == this;
		}
	}

	/** @return true when the attacked unit cannot return fire */
	public final boolean blocksCounter() { return statusEffect == 1; }

	/**
	 * Fires the selected weapons: they reload, and the unit has acted.
	 * @return damage before the target's defence
	 */
	public final int computeDamage(Unit t) {
		int sum = 0;
		for (int i = 0; i < weapons.length; i++) {
			Weapon w = weapons[i];
			if (w != null && w.ready) {
				sum += w.firepower;
				// A weapon that fires reloads for reloadTime turns and is deselected.
				w.cooldown = (byte) w.reloadTime;
				w.ready = false;
			}
		}
		acted = 1;
		// bonus[5] applies only if some weapon fired and cannot push the result below 0; e.g. 4 +
		// 3 with bonus -2 gives 5.
		return sum > 0 ? Math.max(0, sum + bonus[5]) : 0;
	}

	/** @return damage of the weapons selected to return fire, before the attacker's defence */
	public final int computeCounterDamage(Unit attacker) {
		int sum = 0;
		Weapon[] fire = getWeapons(2);
		for (int i = 0; i < fire.length; i++) {
			sum += fire[i].firepower;
		}
		return sum > 0 ? Math.max(0, sum + bonus[5]) : 0;
	}

	/**
	 * @param useArmor subtract defense and the terrain defence
	 * @return damage actually taken
	 */
	public final int applyDamage(int raw, boolean useArmor, int terrainDefense) {
		// E.g. raw 10, defense 4 and terrain 2 give 4. Damage never exceeds hp, so hp stops at 0.
		int dealt = Math.min(hp, useArmor ? Math.max(0, raw - defense - terrainDefense) : raw);
		hp -= dealt;
		return dealt;
	}

	public final Weapon getWeapon(int slot) { return weapons[slot]; }

	public final void setWeapon(int slot, Weapon w) { weapons[slot] = w; }

	public final void clearSlot(int slot) { weapons[slot] = null; }

	/** Puts the weapon into the first free slot, if there is one. */
	public final void addItem(Weapon w) {
		// A null weapon, or one with no free slot, changes nothing.
		for (int i = 0; w != null && i < weapons.length; i++) {
			if (weapons[i] == null) {
				weapons[i] = w;
				updateStats();
				return;
			}
		}
	}

	public final void reloadWeapon(int slot) {
		if (slot >= 0 && slot < weapons.length && weapons[slot] != null) {
			weapons[slot].cooldown = 0;
		}
	}

	/** @return slots taken by the weapons */
	public final int filledSlots() {
		int n = 0;
		for (int i = 0; i < weapons.length; i++) {
			if (weapons[i] != null) {
				// Counts slotCost, so one weapon may take several slots.
				n += weapons[i].slotCost;
			}
		}
		return n;
	}

	/** @return the n-th weapon carried */
	public final Weapon getWeaponSlot(int n) {
		for (int i = 0; i < weapons.length; i++) {
			// n-- counts down over carried weapons only; n = 0 gives the first one.
			if (weapons[i] != null && n-- == 0) {
				return weapons[i];
			}
		}
		return null;
	}

	/** @return the weapons carried with isFlagSet(mode) */
	public final Weapon[] getWeapons(int mode) {
		int n = 0;
		for (int i = 0; i < weapons.length; i++) {
			if (weapons[i] != null && weapons[i].isFlagSet(mode)) {
				n++;
			}
		}
		Weapon[] r = new Weapon[n];
		// Stops once n weapons are found, so i never passes the last match.
		for (int i = 0, j = 0; j < n; i++) {
			if (weapons[i] != null && weapons[i].isFlagSet(mode)) {
				r[j++] = weapons[i];
			}
		}
		return r;
	}

	public final int getWeaponCount() { return getWeapons(0).length; }

	/** @return number of weapons with isFlagSet(mode), e.g. 2: selected to fire */
	public final int countWeapons(int mode) { return getWeapons(mode).length; }

	private Image image(int k) {
		// Images are cached per unit id and shared by all units of that type; id must lie in
		// 0..127.
		Image[] set = unitImages[id];
		if (set == null) {
			set = unitImages[id] = new Image[4];
		}
		if (set[k] == null) {
			set[k] = ImageLoader.loadImage(imagePath("/Units/", k), false, false);
		}
		return set[k];
	}

	public final Image getIcon() { return image(0); }

	/** @param k 0 map sprite, 1 inactive map sprite, 2 battle sprite, 3 wrecked battle sprite */
	public final Sprite getSprite(int k) {
		if (sprites[k] == null) {
			// Each unit keeps its own sprite; the image is shared.
			sprites[k] = new Sprite(image(k));
		}
		return sprites[k];
	}

	/** With animations on, the battle sprites are loaded ahead; off, they are released. */
	public final void setAnimated(boolean on) {
		// Only the battle sprites 2 and 3; the map sprites stay.
		for (int k = 2; k < 4; k++) {
			if (on) {
				getSprite(k);
			} else {
				sprites[k] = null;
			}
		}
	}

	public final String getInfo(int k) {
		switch (k) {
			case 4:
				return new StringBuffer("HP ").append(maxHp).append("  Defence ").append(armor).append("  Moves ")
						.append(maxMoves).append("\nSpecial: ").append(specialType == 0 ? "none" : TypeNames.names[specialType])
						.toString();
			case 5:
				return new StringBuffer("HP ").append(hp).append('/').append(maxHp).append("  DEF ").append(defense)
						.append("  F ").append(firepower).append("  EP ").append(experience).toString();
			default:
				return super.getInfo(k);
		}
	}

	public final int[] getFrameIndices() { return new int[] {0, 1, 2, 3}; }

	/** Reads the type; the preset weapons are fitted, hp is full and the unit is not placed. */
	public final void read(ByteArrayInputStream in) throws IOException {
		readHead(in);
		slotCount = (byte) StreamUtil.readInt(in);
		// A new unit starts with full hp.
		maxHp = hp = StreamUtil.readInt(in);
		armor = StreamUtil.readInt(in);
		maxMoves = StreamUtil.readInt(in);
		movementType = (byte) StreamUtil.readInt(in);
		specialType = StreamUtil.readInt(in);
		positions = StreamUtil.readInts(in);
		int[] preset = StreamUtil.readInts(in);
		// The slot count sets the array size. Presets past it are ignored, and -1 leaves a slot
		// empty.
		weapons = new Weapon[slotCount];
		for (int i = 0; i < preset.length && i < slotCount; i++) {
			if (preset[i] >= 0) {
				weapons[i] = GameMain.getWeaponSpec((byte) preset[i]);
			}
		}
		available = true;
		updateStats();
	}

	public final void write(ByteArrayOutputStream out) throws IOException {
		writeHead(out);
		StreamUtil.writeInt(out, slotCount);
		StreamUtil.writeInt(out, maxHp);
		StreamUtil.writeInt(out, armor);
		StreamUtil.writeInt(out, maxMoves);
		StreamUtil.writeInt(out, movementType);
		StreamUtil.writeInt(out, specialType);
		StreamUtil.writeInts(out, positions);
		int[] preset = new int[slotCount];
		for (int i = 0; i < slotCount; i++) {
			// One id per slot, -1 for an empty one, which read() turns back into the same fitting.
			preset[i] = i < weapons.length && weapons[i] != null ? weapons[i].id : -1;
		}
		StreamUtil.writeInts(out, preset);
	}
}
