package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import lieblinx.armoredforces.Browseable;

/** What units and weapons have in common: they are sold in the shops. */
public abstract class Item implements Serializable, Browseable {
	public byte id;
	/** display name, shared by all objects of the same id (GameMain.fixStrings) */
	public String label;
	public String description;
	public int price;

	public final byte getId() { return id; }

	/** @return small picture for the shop lists */
	public abstract Image getIcon();

	public String getInfo(int k) {
		switch (k) {
			case 0: case 1: return label;
			case 2: return description;
			default: return null;
		}
	}

	/** Reads id, label, description and price. */
	protected final void readHead(ByteArrayInputStream in) {
		id = (byte) StreamUtil.readInt(in);
		label = StreamUtil.readString(in);
		description = StreamUtil.readString(in);
		price = StreamUtil.readInt(in);
	}

	protected final void writeHead(ByteArrayOutputStream out) throws IOException {
		StreamUtil.writeInt(out, id);
		StreamUtil.writeString(out, label);
		StreamUtil.writeString(out, description);
		StreamUtil.writeInt(out, price);
	}

	/** @return path of image k of the object, e.g. /Units/3_2.png */
	protected final String imagePath(String dir, int k) {
		return new StringBuffer(dir).append(id).append('_').append(k).append(".png").toString();
	}
}
