/*
 * Map data of kind 4. read and write pass the id, name, description, size and per-tile types
 * through StreamUtil in one fixed order, so every field must be read back in the order it was
 * written.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/** The data of a map (kind 4): its size and terrain. */
public abstract class Board implements Serializable {
	public byte mapId;
	public String name;
	public String description;
	public byte width, height;
	/** tile type of every tile, row by row */
	public byte[] defaultTiles;

	public final byte getId() { return mapId; }

	public final byte getKind() { return 4; }

	public final void read(ByteArrayInputStream in) throws IOException {
		mapId = (byte) StreamUtil.readInt(in);
		name = StreamUtil.readString(in);
		description = StreamUtil.readString(in);
		// Width and height are narrowed to byte, so values above 127 come back negative.
		width = (byte) StreamUtil.readInt(in);
		height = (byte) StreamUtil.readInt(in);
		defaultTiles = StreamUtil.readBytes(in);
	}

	public final void write(ByteArrayOutputStream out) throws IOException {
		StreamUtil.writeInt(out, mapId);
		StreamUtil.writeString(out, name);
		StreamUtil.writeString(out, description);
		StreamUtil.writeInt(out, width);
		StreamUtil.writeInt(out, height);
		StreamUtil.writeBytes(out, defaultTiles);
	}
}
