package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/** An object of the game database; kind = GameMain.createObject type. read() reads what write() writes. */
public interface Serializable {
	byte getId();

	byte getKind();

	void read(ByteArrayInputStream in) throws IOException;

	void write(ByteArrayOutputStream out) throws IOException;
}
