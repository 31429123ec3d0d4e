package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/** A weapon (kind 3): its type data, and its state on the unit that carries it. */
public final class Weapon extends Item {
	/** shared names by weapon id */
	public static String[] names = new String[16];

	public byte slotCost;
	public int firepower;
	public int minRange;
	public int range;
	/** turns to reload after firing */
	public int reloadTime;
	/** weapon class 1..8: bullet and impact graphics */
	public int kind;
	/** bit value 2: can return fire; 4: can fire blind (indirect) */
	public int modeBits;

	/** selected to fire in the current attack */
	public boolean ready;
	/** turns until loaded */
	public byte cooldown;
	/** on sale in the weapon shop */
	public boolean enabled;

	public final byte getKind() { return 3; }

	/**
	 * @param mode 0 any, 1 can return fire, 2 selected to fire, 3 loaded (can start an attack), 4 loaded
	 */
	public final boolean isFlagSet(int mode) {
		switch (mode) {
			case 0: return true;
			case 1: return (modeBits & 2) != 0;
			case 2: return ready;
			case 3: case 4: return cooldown == 0;
			default: return false;
		}
	}

	/**
	 * @param blind the target is not seen: only indirect weapons
	 */
	public final boolean canHit(int distance, boolean blind) {
		return distance >= minRange && distance <= range && (!blind || (modeBits & 4) != 0);
	}

	public final Image getIcon() { return ImageLoader.loadImage(imagePath("/Weapons/", 0)); }

	/** @return the large picture of the details screen */
	public final Image getImage() { return ImageLoader.loadImage(imagePath("/Weapons/", 1)); }

	public final String getInfo(int k) {
		switch (k) {
			case 4:
				return new StringBuffer("Damage ").append(firepower).append("  Range ").append(minRange).append('-')
						.append(range).append("\nReload ").append(reloadTime).append("  Slots ").append(slotCost).toString();
			case 5:
				return new StringBuffer("D ").append(firepower).append("  R ").append(minRange).append('-').append(range)
						.append("  RL ").append(reloadTime).append((modeBits & 2) != 0 ? "  counter" : "")
						.append((modeBits & 4) != 0 ? "  indirect" : "").toString();
			default:
				return super.getInfo(k);
		}
	}

	public final int[] getFrameIndices() { return new int[] {0, 1}; }

	public final void read(ByteArrayInputStream in) throws IOException {
		readHead(in);
		slotCost = (byte) StreamUtil.readInt(in);
		firepower = StreamUtil.readInt(in);
		minRange = StreamUtil.readInt(in);
		range = StreamUtil.readInt(in);
		reloadTime = StreamUtil.readInt(in);
		kind = StreamUtil.readInt(in);
		modeBits = StreamUtil.readInt(in);
	}

	public final void write(ByteArrayOutputStream out) throws IOException {
		writeHead(out);
		StreamUtil.writeInt(out, slotCost);
		StreamUtil.writeInt(out, firepower);
		StreamUtil.writeInt(out, minRange);
		StreamUtil.writeInt(out, range);
		StreamUtil.writeInt(out, reloadTime);
		StreamUtil.writeInt(out, kind);
		StreamUtil.writeInt(out, modeBits);
	}
}
