package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import lieblinx.armoredforces.Browseable;

/**
 * One mission or game setup (kind 1): map, the armies and shops of both players, and the mission script.
 * It is saved with the game, so the state of the triggers persists.
 */
public final class Loadout implements Serializable, Browseable {
	public byte missionId;
	/** 0 two players, 1 against the computer, 2 campaign mission */
	public byte mode;
	public byte mapId;
	public String label;
	public String storyText;
	/** factions (party icons) of the players */
	public byte faction1, faction2;
	/** unit type ids for sale; the length is the number of unit slots */
	public int[] shopUnits1, shopUnits2;
	/** {startCredits, presetUnitTypeId...}, -1 = empty slot */
	public int[] setupPlayer1, setupPlayer2;
	/** weapon ids for sale */
	public int[] shopWeapons1, shopWeapons2;
	public int[] startTiles1, startTiles2;
	/** zones: zone z holds the tiles zoneTiles[zoneOffsets[z] .. zoneOffsets[z+1]) */
	public int[] zoneOffsets, zoneTiles;
	/** per trigger: script number -> trigger slot, enabled, still active */
	public int[] triggerSlots;
	public boolean[] triggerEnabled, triggerActive;
	/** script: triggers {type, arg1..argN, firstAction, actionCount, oneShot}, actions {id, a1..a5}, texts */
	public int[][] triggers, actions;
	public String[] texts;

	public final byte getId() { return missionId; }

	public final byte getKind() { return 1; }

	/** @return unit type ids of the unit shop of p */
	public final int[] getShopUnitIds(Player p) { return p.index == 0 ? shopUnits1 : shopUnits2; }

	/** @return weapon ids of the weapon shop of p */
	public final int[] getShopWeaponIds(Player p) { return p.index == 0 ? shopWeapons1 : shopWeapons2; }

	/**
	 * Player 0 gets the first list, any other number the second.
	 */
	public final int[] getStartTiles(int player) { return player == 0 ? startTiles1 : startTiles2; }

	public final String getInfo(int k) {
		switch (k) {
			case 0: case 1: return label;
			case 2: return storyText;
			default: return null;
		}
	}

	public final int[] getFrameIndices() { return null; }

	/**
	 * Field order must match write() exactly; saved games are read back through this method.
	 */
	public final void read(ByteArrayInputStream in) throws IOException {
		missionId = (byte) StreamUtil.readInt(in);
		mode = (byte) StreamUtil.readInt(in);
		mapId = (byte) StreamUtil.readInt(in);
		label = StreamUtil.readString(in);
		storyText = StreamUtil.readString(in);
		faction1 = (byte) StreamUtil.readInt(in);
		faction2 = (byte) StreamUtil.readInt(in);
		// All arrays of player 1 come first, then the same four of player 2.
		shopUnits1 = StreamUtil.readInts(in);
		setupPlayer1 = StreamUtil.readInts(in);
		shopWeapons1 = StreamUtil.readInts(in);
		startTiles1 = StreamUtil.readInts(in);
		shopUnits2 = StreamUtil.readInts(in);
		setupPlayer2 = StreamUtil.readInts(in);
		shopWeapons2 = StreamUtil.readInts(in);
		startTiles2 = StreamUtil.readInts(in);
		// Zone z spans zoneOffsets[z] up to zoneOffsets[z+1]: offsets {0, 3, 5} give zone 1 the
		// tiles zoneTiles[3] and zoneTiles[4].
		zoneOffsets = StreamUtil.readInts(in);
		zoneTiles = StreamUtil.readInts(in);
		triggerSlots = StreamUtil.readInts(in);
		// Both flag arrays are indexed by trigger row, as in EventScript.fire.
		triggerEnabled = StreamUtil.readBooleans(in);
		triggerActive = StreamUtil.readBooleans(in);
		triggers = StreamUtil.readTable(in);
		// A trigger's firstAction is a row index into this table.
		actions = StreamUtil.readTable(in);
		texts = StreamUtil.readStrings(in);
	}

	public final void write(ByteArrayOutputStream out) throws IOException {
		StreamUtil.writeInt(out, missionId);
		StreamUtil.writeInt(out, mode);
		StreamUtil.writeInt(out, mapId);
		StreamUtil.writeString(out, label);
		StreamUtil.writeString(out, storyText);
		StreamUtil.writeInt(out, faction1);
		StreamUtil.writeInt(out, faction2);
		StreamUtil.writeInts(out, shopUnits1);
		StreamUtil.writeInts(out, setupPlayer1);
		StreamUtil.writeInts(out, shopWeapons1);
		StreamUtil.writeInts(out, startTiles1);
		StreamUtil.writeInts(out, shopUnits2);
		StreamUtil.writeInts(out, setupPlayer2);
		StreamUtil.writeInts(out, shopWeapons2);
		StreamUtil.writeInts(out, startTiles2);
		StreamUtil.writeInts(out, zoneOffsets);
		StreamUtil.writeInts(out, zoneTiles);
		StreamUtil.writeInts(out, triggerSlots);
		StreamUtil.writeBooleans(out, triggerEnabled);
		StreamUtil.writeBooleans(out, triggerActive);
		StreamUtil.write(out, triggers);
		StreamUtil.write(out, actions);
		StreamUtil.write(out, texts);
	}
}
