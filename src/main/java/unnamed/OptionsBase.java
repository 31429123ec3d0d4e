package unnamed;

/** A list whose rows ({label, description}) come from /menus.dat. */
public class OptionsBase extends Menu {

	/** Description or message box; hidden and not a child until a subclass shows it. */
	public final HeaderButton header;

	public OptionsBase(int cid) {
		super(cid);
		header = new HeaderButton(-1);
		header.setFlag(0, false);
	}

	public OptionsBase(int cid, Listener listener, int layoutId) {
		this(cid);
		addListener(listener);
		loadSlotsById(layoutId);
	}

	/** Fills the rows with menu menuId; mode tells the menus apart. */
	public final void loadOptions(int menuId) {
		mode = menuId;
		setItems(GameMain.menuTexts[menuId]);
	}
}
