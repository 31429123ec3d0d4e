package unnamed;

/** Creates the full-screen option lists; component 0 is the main menu. */
public final class UiLayout {

	private final String spec;

	/** @param spec slots of the lists (layout string) */
	public UiLayout(String spec) {
		this.spec = spec;
	}

	/** A list of the rows of menu id, with cid id, listened to by the game. */
	public final UiComponent getComponent(int id) {
		OptionsBase list = new OptionsBase(id);
		list.parseSlots(spec);
		list.addListener(GameCore.getCore());
		list.loadOptions(id);
		list.addChild(new KeyHintBar(3, "Selection", null));
		return list;
	}
}
