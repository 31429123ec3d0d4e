package unnamed;

/** A text box: title in text (slot 1), a word-wrapped body inside the frame (slot 2), scroll arrows (slot 5). */
public class HeaderButton extends UiComponent {

	public String body;
	private String[] lines;
	/** Lines shown per page; 0 = defaultCapacity. */
	public int capacity;
	/** Lines that fit into the frame. */
	public int defaultCapacity;

	public HeaderButton(int cid) {
		super(cid);
		setText(null);
	}

	public HeaderButton(int cid, Listener listener, int layoutId, String body) {
		this(cid);
		addListener(listener);
		loadSlotsById(layoutId);
		setText(body);
	}

	/** Sets the body, wraps it and scrolls to its top. */
	public final void setText(String body) {
		this.body = body;
		// Parameter (0, 1) is the negated first visible line; 0 scrolls to the top.
		setParam(0, 1, 0);
		updateLayout();
	}

	public void updateLayout() {
		super.updateLayout();
		boolean framed = hasSlot(2);
		// The wrap width leaves 2 pixels of padding on each side.
		lines = wrapText(body, getSlotValue(framed ? 2 : 0, framed ? 8 : 0) - 4);
		defaultCapacity = Math.max(1, (getSlotValue(framed ? 2 : 0, framed ? 9 : 1) - 4)
				/ Math.max(1, getHeight()));
		updateArrows();
	}

	private int pageLines() {
		return capacity > 0 ? capacity : defaultCapacity;
	}

	/** Sets the up/down bits of value 1, which gate step() and the arrows. */
	private void updateArrows() {
		int first = -getParam(0, 1);
		setValue(1, (first > 0 ? 1 : 0) | (first + pageLines() < lines.length ? 4 : 0));
	}

	public boolean step(int bit, int steps) {
		boolean moved = super.step(bit, steps);
		updateArrows();
		return moved;
	}

	public boolean drawPart(int x, int y, int pass) {
		if (pass != 0) {
			return super.drawPart(x, y, pass);
		}
		if (hasSlot(2)) {
			x += getSlotValue(2, 6);
			y += getSlotValue(2, 7);
		}
		int first = -getParam(0, 1);
		for (int i = first; i < lines.length && i < first + pageLines(); i++) {
			drawStringOnScreen(lines[i], x + 2, y + 2 + (i - first) * getHeight(), 20, 0xffffff);
		}
		return true;
	}

	/** 0/2 scroll by a line. */
	public boolean handleKey(int raw, int key) {
		if (super.handleKey(raw, key)) {
			return true;
		}
		return isFlagSet(0) && (key == 0 || key == 2) && step(key, 1);
	}

	/** Key binding 1 (a message box): next page, or 300 after the last one. */
	public boolean handleEvent(UiComponent source, int id, Object data) {
		if (id == 103 && equals(source) && ((Integer) data).intValue() == 1) {
			// When a whole page can no longer be scrolled, the box reports 300 instead.
			if (!step(2, pageLines())) {
				dispatchEvent(300, null);
			}
			return true;
		}
		return super.handleEvent(source, id, data);
	}
}
