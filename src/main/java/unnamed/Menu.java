package unnamed;

import lieblinx.armoredforces.Browseable;

/** A list of rows; 200 when the selection changes, 201 when the selected row is activated. */
public class Menu extends UiComponent {

	public Object[] items = new Object[0];
	public boolean[] disabled = new boolean[0];
	public int selectedIndex;
	/** State of the row being painted: 0 disabled, 1 normal, 2 selected. */
	public int itemState;

	public Menu(int cid) {
		super(cid);
	}

	public Menu(int cid, Listener listener, int layoutId) {
		super(cid, listener, layoutId);
	}

	/** Keeps the array itself (setItem writes into it), selects row 0 and sends 200. */
	public void setItems(Object[] items) {
		// null becomes an empty list.
		this.items = items == null ? new Object[0] : items;
		// A fresh array, so every row starts enabled.
		disabled = new boolean[this.items.length];
		selectedIndex = 0;
		invalidate();
		if (this.items.length > 0) {
			// Row 0 is announced even if it is disabled afterwards.
			dispatchEvent(200, this.items[0]);
		}
	}

	public final void setItem(int idx, Object item) {
		items[idx] = item;
		invalidate();
	}

	public Object getItem(int idx) {
		return items[idx];
	}

	public final int getItemCount() {
		return items.length;
	}

	/** Position of the item itself (not an equal one), -1 if absent. */
	public final int indexOf(Object item) {
		// The selected row is checked first, since that is the usual case.
		if (selectedIndex < items.length && items[selectedIndex] == item) {
			return selectedIndex;
		}
		for (int i = 0; i < items.length; i++) {
			if (items[i] == item) {
				return i;
			}
		}
		return -1;
	}

	public final void setItemEnabled(int idx, boolean enabled) {
		disabled[idx] = !enabled;
		invalidate();
	}

	/** Selects the enabled row before cur (wrapping) and sends 200. */
	public final void decrement(int cur) {
		move(cur, -1);
	}

	/** Selects the enabled row after cur (wrapping) and sends 200. */
	public final void increment(int cur) {
		move(cur, 1);
	}

	/** Selects the first enabled row from cur in direction dir, skipping disabled rows. */
	private void move(int cur, int dir) {
		// At most one full round: when every row is disabled, nothing changes and no 200 is sent.
		for (int n = 0; n < items.length; n++) {
			// Adding the length keeps the index non-negative going up: from row 0 of 4 rows, -1
			// leads to row 3.
			cur = (cur + dir + items.length) % items.length;
			if (!disabled[cur]) {
				select(cur);
				return;
			}
		}
	}

	private void select(int idx) {
		if (idx >= 0 && idx < items.length) {
			selectedIndex = idx;
			invalidate();
			dispatchEvent(200, items[idx]);
		}
	}

	/**
	 * @param state 0 disabled, 1 normal, 2 selected
	 * @param part 0 text colour, 1 row background
	 */
	public final int getItemColor(int state, int part) {
		if (part == 0) {
			return state == 0 ? 0x838383 : (state == 2 ? 0x42b442 : 0xffffff);
		}
		return state == 2 ? 0x424242 : 0x2d2d2d;
	}

	public final void drawItemAt(int x, int y, int row) {
		paintSlot(x, y, 0, row);
	}

	/**
	 * Row painter: pass 0 draws the background and the label (a String, the first
	 * String of a String[], or the name of an object); pass 2 outlines the selected row.
	 */
	public boolean paintSlot(int x, int y, int pass, int row) {
		switch (pass) {
		case 0:
			drawBorder(graphics, 1, getItemColor(itemState, 1), x, y,
					getSlotValue(7, 0), getSlotValue(7, 1));
			Object item = items[row];
			// A String[] shows its first string, a Browseable its text 0, anything else
			// String.valueOf.
			drawStringWithColor(graphics, item instanceof String[] ? ((String[]) item)[0]
					: item instanceof Browseable ? ((Browseable) item).getInfo(0)
					: String.valueOf(item), x + getSlotValue(7, 6), y
					+ getSlotValue(7, 7), getSlotValue(7, 8), getItemColor(itemState, 0));
			break;
		case 2:
			if (itemState == 2) {
				drawBorder(graphics, 3, getItemColor(2, 0), x, y,
						getSlotValue(7, 0), getSlotValue(7, 1));
			}
			break;
		default:
			break;
		}
		return true;
	}

	public boolean drawPart(int x, int y, int pass) {
		if (pass != 0) {
			return super.drawPart(x, y, pass);
		}
		x += getSlotValue(7, 2);
		y += getSlotValue(7, 3);
		for (int i = 0; i < items.length; i++) {
			// The selected row is painted as selected even when it is disabled.
			itemState = i == selectedIndex ? 2 : (disabled[i] ? 0 : 1);
			drawItemAt(x, y + i * getSlotValue(7, 5), i);
		}
		return true;
	}

	/** 0/2 move the selection, 5 activates the selected row (201) unless it is disabled. */
	public boolean handleKey(int raw, int key) {
		if (super.handleKey(raw, key)) {
			return true;
		}
		// With flag 0 off, keys fall through to the owner.
		if (!isFlagSet(0) || items.length == 0) {
			return false;
		}
		switch (key) {
		case 0:
			decrement(selectedIndex);
			return true;
		case 2:
			increment(selectedIndex);
			return true;
		case 5:
			// Pressing 5 on a disabled row still consumes the key, without an event.
			if (!disabled[selectedIndex]) {
				dispatchEvent(201, items[selectedIndex]);
			}
			return true;
		default:
			return false;
		}
	}
}
