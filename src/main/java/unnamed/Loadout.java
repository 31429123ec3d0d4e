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
	public byte profile1, profile2;
	/** unit type ids for sale; the length is the number of unit slots */
	public int[] unitsPlayer1, unitsPlayer2;
	/** {startCredits, presetUnitTypeId...}, -1 = empty slot */
	public int[] setupPlayer1, setupPlayer2;
	/** weapon ids for sale */
	public int[] unitSetup1, unitSetup2;
	public int[] startTiles1, startTiles2;
	/** zones: zone z holds the tiles allyList[allyOffsets[z] .. allyOffsets[z+1]) */
	public int[] allyOffsets, allyList;
	/** per trigger: script number -> trigger slot, enabled, still active */
	public int[] fieldIndex;
	public boolean[] fieldEnabled, fieldActive;
	/** script: triggers {type, arg1..argN, firstAction, actionCount, oneShot}, actions {id, a1..a5}, texts */
	public int[][] triggers, actions;
	public String[] texts;

	public final byte getId() { return missionId; }

	public final byte getKind() { return 1; }

	/** @return unit type ids of the unit shop of p */
	public final int[] getWeaponIds(Player p) { return p.index == 0 ? unitsPlayer1 : unitsPlayer2; }

	/** @return weapon ids of the weapon shop of p */
	public final int[] getLoadout(Player p) { return p.index == 0 ? unitSetup1 : unitSetup2; }

	public final int[] getStartTiles(int player) { return player == 0 ? startTiles1 : startTiles2; }

	public final String getInfo(int k) {
		switch (k) {
			case 0: case 1: return label;
			case 2: return storyText;
			default: return null;
		}
	}

	public final int[] getFrameIndices() { return null; }

	public final void read(ByteArrayInputStream in) throws IOException {
		missionId = (byte) StreamUtil.readInt(in);
		mode = (byte) StreamUtil.readInt(in);
		mapId = (byte) StreamUtil.readInt(in);
		label = StreamUtil.readString(in);
		storyText = StreamUtil.readString(in);
		profile1 = (byte) StreamUtil.readInt(in);
		profile2 = (byte) StreamUtil.readInt(in);
		unitsPlayer1 = StreamUtil.readInts(in);
		setupPlayer1 = StreamUtil.readInts(in);
		unitSetup1 = StreamUtil.readInts(in);
		startTiles1 = StreamUtil.readInts(in);
		unitsPlayer2 = StreamUtil.readInts(in);
		setupPlayer2 = StreamUtil.readInts(in);
		unitSetup2 = StreamUtil.readInts(in);
		startTiles2 = StreamUtil.readInts(in);
		allyOffsets = StreamUtil.readInts(in);
		allyList = StreamUtil.readInts(in);
		fieldIndex = StreamUtil.readInts(in);
		fieldEnabled = StreamUtil.readBooleans(in);
		fieldActive = StreamUtil.readBooleans(in);
		triggers = StreamUtil.readTable(in);
		actions = StreamUtil.readTable(in);
		texts = StreamUtil.readStrings(in);
	}

	public final void write(ByteArrayOutputStream out) throws IOException {
		StreamUtil.writeInt(out, missionId);
		StreamUtil.writeInt(out, mode);
		StreamUtil.writeInt(out, mapId);
		StreamUtil.writeString(out, label);
		StreamUtil.writeString(out, storyText);
		StreamUtil.writeInt(out, profile1);
		StreamUtil.writeInt(out, profile2);
		StreamUtil.writeInts(out, unitsPlayer1);
		StreamUtil.writeInts(out, setupPlayer1);
		StreamUtil.writeInts(out, unitSetup1);
		StreamUtil.writeInts(out, startTiles1);
		StreamUtil.writeInts(out, unitsPlayer2);
		StreamUtil.writeInts(out, setupPlayer2);
		StreamUtil.writeInts(out, unitSetup2);
		StreamUtil.writeInts(out, startTiles2);
		StreamUtil.writeInts(out, allyOffsets);
		StreamUtil.writeInts(out, allyList);
		StreamUtil.writeInts(out, fieldIndex);
		StreamUtil.writeBooleans(out, fieldEnabled);
		StreamUtil.writeBooleans(out, fieldActive);
		StreamUtil.write(out, triggers);
		StreamUtil.write(out, actions);
		StreamUtil.write(out, texts);
	}
}
