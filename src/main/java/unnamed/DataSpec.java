package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import lieblinx.armoredforces.Browseable;

/** An online entry (kind 5): a news article, or a booster pack that needs a code. */
public final class DataSpec implements Serializable, Browseable {
	public byte id;
	/** 0 news article, 1 or 2 booster pack not yet redeemed */
	public byte kind;
	public String title;
	public String content;
	private String details;

	public final byte getId() { return id; }

	public final byte getKind() { return 5; }

	/** @return footer line, such as the date */
	public final String getDetails() { return details; }

	public final String getInfo(int k) {
		switch (k) {
			case 0: case 1: return title;
			case 2: return content;
			default: return null;
		}
	}

	public final int[] getFrameIndices() { return null; }

	public final void read(ByteArrayInputStream in) throws IOException {
		id = (byte) StreamUtil.readInt(in);
		kind = (byte) StreamUtil.readInt(in);
		title = StreamUtil.readString(in);
		content = StreamUtil.readString(in);
		details = StreamUtil.readString(in);
	}

	public final void write(ByteArrayOutputStream out) throws IOException {
		StreamUtil.writeInt(out, id);
		StreamUtil.writeInt(out, kind);
		StreamUtil.writeString(out, title);
		StreamUtil.writeString(out, content);
		StreamUtil.writeString(out, details);
	}
}
