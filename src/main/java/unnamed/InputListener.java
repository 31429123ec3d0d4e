package unnamed;

/** Supplies the layout strings of the UI components. */
public interface InputListener {
	String getLabel(int id);
}
