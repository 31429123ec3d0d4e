package unnamed;

/** Something that owns UI components and listens to them. */
public interface Host extends Listener {
}
