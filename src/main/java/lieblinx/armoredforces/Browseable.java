package lieblinx.armoredforces;

/** An object of the game database that can be listed and shown (see unnamed.Serializable for the kinds). */
public interface Browseable {
	/** @return kind: 0 campaign, 1 mission setup, 2 unit, 3 weapon, 4 map, 5 news entry */
	byte getKind();

	/** @return text k: 0 and 1 name, 2 description, 4 shop details, 5 status line (null if none) */
	String getInfo(int k);

	/** @return numbers k of the object's images (for a unit /Units/id_k.png), null if none */
	int[] getFrameIndices();
}
