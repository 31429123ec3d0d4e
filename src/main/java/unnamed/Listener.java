package unnamed;

/** Receives the events of UI components. */
public interface Listener {
	boolean handleEvent(UiComponent source, int id, Object data);
}
