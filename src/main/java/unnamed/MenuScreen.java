package unnamed;

/** A question or information box from /dialogs.dat; mode is the dialog id. */
public class MenuScreen extends OptionsBase {

	private int choice;

	public MenuScreen(int cid) {
		super(cid);
		addChild(new KeyHintBar(1, "Selection", "Back"));
	}

	/** texts = {{title}, {message}, {option...}} */
	public final void setTexts(int dialogId, String[][] texts) {
		mode = dialogId;
		header.setText(texts[1][0]);
		header.setFlag(0, true);
		addChild(header);
		setTitle(texts[0][0]);
		setItems(texts[2]);
	}

	public void setTitle(String title) {
		text = title;
		invalidate();
	}

	public void layoutPanel() {
		header.updateLayout();
		updateLayout();
	}

	/** Appends a line to the message. */
	public final void addText(String line) {
		header.setText(header.body == null ? line : header.body + "\n" + line);
		layoutPanel();
	}

	/** Shows the box until an option is chosen; returns its index, -1 for Back. */
	public Object runModal() {
		// Reset first, so a box closed without a choice, e.g. by Back, reports -1 rather than the
		// choice of an earlier run.
		choice = -1;
		super.runModal();
		return new Integer(choice);
	}

	public boolean handleEvent(UiComponent source, int id, Object data) {
		// Only event 201 sent by this box itself, with flag 3 set, records a choice; all else goes
		// to the base class.
		if (id == 201 && isFlagSet(3) && equals(source)) {
			choice = indexOf(data);
			sendEvent(false);
			return true;
		}
		return super.handleEvent(source, id, data);
	}
}
