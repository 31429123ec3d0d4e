/*
 * Implements a tree of UI panels that draw through one shared static Graphics and route keys and
 * events to listeners. Each component keeps flags, a small value array, coordinate pairs and
 * per-type int segments (slots) parsed from a colon-separated string; the static sizes table sets
 * how many ints each segment reads and how long it is. invalidate marks components dirty up to the
 * root and down to every child, and paintAt then runs drawPart for each state in order and clears
 * the mark. Keys go first to the focused child, then to the key bindings, which raise event 103;
 * binding 0 becomes event 100, which ends a modal wait begun by runModal.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class UiComponent implements Host {

	/**
	 * Source of the label strings that loadSlotsById parses.
	 */
	public static InputListener instance;
	/**
	 * Index 1 holds the direction bit mask read by hasBit; the constructor sizes the array to two
	 * and sets that mask to 0.
	 */
	private int[] values;
	public UiComponent[] children;
	public UiComponent focusedChild;
	/**
	 * Target of all static drawing helpers; paint swaps it in for the length of one render.
	 */
	public static Graphics graphics;
	/**
	 * drawPart states in paint order: background, subclass content (0), text, children, icons, and
	 * the frame last so it sits on top.
	 */
	final private static int[] DRAW_ORDER = { 1, 0, 3, 5, 4, 2 };
	/**
	 * Per slot type, {ints read from the string, length of the segment}; it must be filled by
	 * setSizeEntry before any component is built, since the constructor sizes slots from it.
	 */
	private static int[][] sizes;
	/**
	 * Segments by type: 0 holds width, height, x, y, backdrop color and background color; 1 text
	 * color, anchor and offset; 2 frame color, style, insets and computed rectangle; 4 background
	 * image placement; 5 icon placement.
	 */
	public int[][] slots;
	/**
	 * Flag 0 gates painting and key handling, flag 3 marks a running modal wait, and flag 4 adds a
	 * full-screen backdrop.
	 */
	private boolean[] flagsSet;
	public UiComponent parent = null;
	public int mode = 1;
	/**
	 * Key bindings: entry i lists key codes that raise event 103 with i as data, and a first code
	 * of 666 matches any key.
	 */
	private int[][] events;
	public int cid;
	public int[] order;
	public boolean dirty = false;
	private Font font;
	private BitmapFont bitmapFont;
	public String text;
	public Listener[] listeners;
	public static int[] BACK_KEYS = { 8 };
	public Image[] icons = null;
	public static Image[] EMPTY_ICONS = { null, null, null, null };
	public Image[] images;
	public int maxChildren = 1;
	/**
	 * Two coordinate pairs changed by adjustCoord; step only moves pair 0.
	 */
	public final int[][] coords;
	public Image background;
	/**
	 * Monitor shared by waitUntilClosed and notifyClosed.
	 */
	private static Object lock;

	public final boolean isFlagSet(int idx) {
		// Indices past the array read as false.
		if (flagsSet.length > idx && flagsSet[idx]) {
			return true;
		}

		return false;
	}

	public final void setFlag(int idx, boolean value) {
		// Grows the array to idx + 1 on demand, keeping old flags; new entries start false.
		if (idx >= flagsSet.length) {
			boolean[] buffer;
			System.arraycopy(flagsSet, 0,
					buffer = new boolean[idx + 1], 0, flagsSet.length);
			flagsSet = buffer;
		}
		flagsSet[idx] = value;
	}

	@Override
	public String toString() {
		return super.toString() + "[cid=" + cid;
	}

	public UiComponent(int cid) {
		this.cid = cid;
		children = new UiComponent[0];
		coords = new int[2][2];
		resizeValues(2);
		// Value 1 is the direction mask, and 0 makes every hasBit test fail.
		setValue(1, 0);

		try {
			flagsSet = new boolean[0];
			setFlag(2, true);
			setFlag(1, true);

			setFlag(0, true);
			order = DRAW_ORDER;
			images = EMPTY_ICONS;
			setBitmapFont(GameCore.bitmapFont);
			if (GameCore.bitmapFont == null) {
				setFont(GameCore.font);
			}
			events = new int[0][];
			// If sizes is still null this throws, the catch below prints it, and the remaining
			// setup is skipped.
			slots = new int[sizes.length][];
			// Binding 0 is the back key set, which handleEvent turns into a close request.
			setEvent(0, BACK_KEYS);
			// The component listens to itself first, so its handleEvent sees its own events before
			// any listener added later.
			addListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void setValue(int idx, int value) {
		values[idx] = value;
	}

	public final int getValue(int idx) {
		return values[idx];
	}

	/**
	 * The new length must be at least the current one, because every old entry is copied across.
	 */
	public final void resizeValues(int i) {
		if (values == null) {
			values = new int[i];
		} else {
			int[] buffer = new int[i];
			System.arraycopy(values, 0, buffer, 0, values.length);
			values = buffer;
		}
	}

	public UiComponent(int cid, Listener listener, int slots) {
		this(cid);
		addListener(listener);
		// A stringId of -1 skips loading and layout.
		loadSlotsById(slots);
	}

	/**
	 * Only grows the table: an index already covered is left as it was, and indices skipped over
	 * stay null.
	 */
	public final static void setSizeEntry(int idx, int key, int value) {
		if (sizes == null) {
			sizes = new int[0][];
		}

		if (idx >= sizes.length) {
			int[][] buffer;
			System.arraycopy(sizes, 0, buffer = new int[(idx + 1)][], 0,
					sizes.length);
			buffer[idx] = new int[2];
			sizes = buffer;
			sizes[idx] = new int[] { key, value };
		}
	}

	public final boolean hasSlot(int idx) {
		if (slots.length > idx && slots[idx] != null) {
			return true;
		}

		return false;
	}

	public final void paint(Graphics g) {
		Graphics previous = graphics;
		graphics = g;
		renderSelf();
		graphics = previous;
	}

	final public void renderSelf() {
		// The position comes from slot 0 entries 2 and 3.
		paintAt(getSlotValue(0, 2), getSlotValue(0, 3));
	}

	public final void invalidate() {
		// Upward spreading stops at the first ancestor already dirty, which ends the recursion
		// when a parent invalidates this child again.
		if (dirty == false) {
			dirty = true;
			if (parent != null) {
				parent.invalidate();
			}
		}

		// Dirtiness always spreads to every descendant, so repainting a panel redraws its whole
		// subtree.
		for (int i = 0; i < getChildCount(); i++) {
			children[i].invalidate();
		}
	}

	public final boolean paintAt(int x, int y) {
		if (!isFlagSet(0) || !dirty) {
			return false;
		} else {
			int i;
			for (i = 0; i < order.length; i++) {
				// A drawPart returning false skips the remaining states; the component is marked
				// clean either way.
				if (drawPart(x, y, order[i]) == false) {
					break;
				}
			}
			dirty = false;
			return true;
		}
	}

	public boolean drawPart(int x, int y, int state) {
		switch (state) {
		case 2:
			// Style and color come from slot 2 entries 1 and 0, and the rectangle is the one
			// updateLayout stored in entries 6 to 9.
			if (hasSlot(2)) {
				drawFrame(getSlotValue(2, 1), getSlotValue(2, 0), x
						+ getSlotValue(2, 6), y + getSlotValue(2, 7),
						getSlotValue(2, 8), getSlotValue(2, 9));
			}
			break;
		case 3:
			if (hasSlot(1) && text != null) {
				drawStringWithColor(graphics, text,
						+getSlotValue(1, 2) + x, y + getSlotValue(1, 3),
						getSlotValue(1, 1), getSlotValue(1, 0));
			}
			break;
		case 4:
			// Image i is drawn only when direction bit i is set in value 1; it takes its offset
			// from slot 5 entries 3i and 3i+1, and all four share the anchor in entry 2.
			if (hasSlot(5) && images != null) {
				for (int i = 0; i < 4; i++) {
					if (hasBit(i, 1) && images[i] != null) {
						int j = i * 3;
						drawImageOnScreen(images[i], x
								+ getSlotValue(5, 0 + j), y
								+ getSlotValue(5, 1 + j), getSlotValue(5, 2));
					}
				}

			}
			break;
		case 5:
			for (int i = 0; i < getChildCount(); i++) {
				children[i].renderSelf();
			}
			break;
		case 1:
			// Flag 4 first fills a fixed 240 by 320 area with the slot 0 entry 4 color.
			if (isFlagSet(4)) {
				drawFrame(1, getSlotValue(0, 4), 0, 0, 240, 320);
			}
			// The component's own box is then filled with the entry 5 color, and slot 4 places the
			// background image.
			drawFrame(1, getSlotValue(0, 5), x, y, getSlotValue(0, 0),
					getSlotValue(0, 1));

			if (hasSlot(4)) {
				drawImageOnScreen(background, x + getSlotValue(4, 0), y
						+ getSlotValue(4, 1), getSlotValue(4, 2));
			}
		// Case 1 falls through here; state 0 and unknown states draw nothing in this class and let
		// painting go on.
		default:
			return true;
		}

		return true;
	}

	/**
	 * Draws a frame on the shared graphics.
	 * 
	 * @param id
	 *            1 for filled, 3 for an outline without corners, anything else for a plain outline.
	 * @param color
	 *            Fill or line color
	 */
	public final static void drawFrame(int id, int color, int x, int y, int w, int h) {
		drawBorder(graphics, id, color, x, y, w, h);
	}

	/**
	 * Tests direction i (0 to 3) against bit 1 << i of the mask in value 1; a mask of 0 or any
	 * other i gives false, and the second argument does not change the result.
	 */
	public boolean hasBit(int i, int flags) {
		int j = getValue(1);
		switch (j) {
		case 0:
			return false;
		}

		switch (i) {
		case 0:
			if (0 < (j & 0x1))
				return true;
			else
				return false;
		case 1:
			if (0 < (j & 0x2))
				return true;
			else
				return false;
		case 2:
			if (0 < (j & 0x4))
				return true;
			else
				return false;
		case 3:
			if (0 < (j & 0x8))
				return true;
			else
				return false;
		default:
			return false;
		}
	}

	public final static void drawBorder(Graphics g, int id, int color, int x, int y,
			int w, int h) {
		g.setColor(color);
		switch (id) {
		case 1:
			// Width and height grow by one so the fill covers the same pixels as the drawRect
			// outline of the default case.
			g.fillRect(x, y, w + 1, h + 1);
			return;
		case 3:
			// Each side stops one pixel short at both ends, leaving the four corner pixels
			// unpainted.
			g.drawLine(x + 1, y, x + w - 1, y);
			g.drawLine(x + 1, y + h, x + w - 1, y + h);
			g.drawLine(x, y + 1, x, y + h - 1);
			g.drawLine(x + w, y + 1, x + w, y + h - 1);
			return;
		}
		g.setColor(color);
		g.drawRect(x, y, w, h);
	}

	/**
	 * Draws an image on an arbitrary graphics object.
	 */
	public final static void drawImageAt(Graphics g, Image img, int x, int y, int anchor) {
		g.drawImage(img, x, y, anchor);
	}

	/**
	 * Draws an image to the shared static graphics.
	 */
	public final static void drawImageOnScreen(Image img, int x, int y, int anchor) {
		drawImageAt(graphics, img, x, y, anchor);
	}

	public final int getHeight() {
		// A bitmap font takes precedence over a Font; with neither set, each metric here is 0.
		if (hasBitmapFont()) {
			return bitmapFont.height;
		}

		if (hasFont()) {
			return font.getHeight();
		}

		return 0;
	}

	public final int getStringWidth(String s) {
		return getSubstringWidth(s, 0, s.length());
	}

	public final int getSubstringWidth(String s, int offset, int len) {
		if (hasBitmapFont()) {
			return bitmapFont.stringWidth(s, offset, len);
		}

		if (hasFont()) {
			return font.substringWidth(s, offset, len);
		}

		return 0;
	}

	/**
	 * Splits s into lines no wider than width: at '\n' and between words.
	 * 
	 * @return the lines, none for null
	 */
	public final String[] wrapText(String s, int width) {
		// Each '\n' ends a paragraph, and words join the current line while the joined text fits;
		// a word wider than width alone still gets its own line. Example: if "ab cd" measures 60
		// and width is 50, "ab cd\nef" gives "ab", "cd", "ef".
		Vector lines = new Vector();
		int start = 0;
		// Using <= makes an empty string give one empty line and a trailing '\n' add a final empty
		// line.
		while (s != null && start <= s.length()) {
			int end = s.indexOf('\n', start);
			if (end < 0) {
				end = s.length();
			}
			String line = "";
			int p = start;
			while (p < end) {
				int space = s.indexOf(' ', p);
				// A space past the newline belongs to the next paragraph, so the word ends at the
				// newline.
				if (space < 0 || space > end) {
					space = end;
				}
				String word = s.substring(p, space);
				String longer = line.length() == 0 ? word : line + " " + word;
				if (line.length() > 0 && getStringWidth(longer) > width) {
					lines.addElement(line);
					line = word;
				} else {
					line = longer;
				}
				p = space + 1;
			}
			lines.addElement(line);
			start = end + 1;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	public final int getAscent() {
		if (hasBitmapFont()) {
			return bitmapFont.ascent;
		}
		return 0;
	}

	public final int getCharWidth(char c) {
		if (hasBitmapFont()) {
			return bitmapFont.charWidth(c);
		}

		if (hasFont()) {
			return font.charWidth(c);
		}
		return 0;
	}

	public final void setFont(Font ft) {
		// Setting one kind of font clears the other, so at most one is active.
		font = ft;
		bitmapFont = null;
	}

	public final void setBitmapFont(BitmapFont f) {
		bitmapFont = f;
		font = null;
	}

	public final int drawStringWithColor(Graphics g, String s, int x, int y,
			int anchor, int color) {
		setGraphicsColor(g, color);
		return drawString(g, s, x, y, anchor);
	}

	public final int drawString(Graphics g, String s, int x, int y, int anchor) {
		if (s == null) {
			return 0;
		}

		return drawSubstring(g, s, 0, s.length(), x, y, anchor);
	}

	public final int drawStringOnScreen(String s, int x, int y, int anchor, int color) {
		setGraphicsColor(graphics, color);
		if (s == null) {
			return 0;
		}

		return drawSubstring(graphics, s, 0, s.length(), x, y, anchor);
	}

	public final boolean hasBitmapFont() {
		if (bitmapFont != null) {
			return true;
		}
		return false;
	}

	public final boolean hasFont() {
		if (font != null) {
			return true;
		}
		return false;
	}

	public final int drawSubstring(Graphics g, String s, int offset, int len, int x,
			int y, int anchor) {
		if (hasBitmapFont()) {
			return bitmapFont.drawSubstring(g, s, offset, len, x, y, anchor, false);
		}

		if (hasFont()) {
			g.setFont(font);
			// With a Font, the count drawn and measured is len minus offset; callers in this class
			// pass offset 0, so the whole string is used.
			g.drawSubstring(s, offset, len - offset, x, y, anchor);
			return g.getFont().substringWidth(s, offset, len - offset);
		}

		return 0;
	}

	public final void setGraphicsColor(Graphics g, int color) {
		// A bitmap font keeps its own color, and a Font uses the Graphics color; with no font
		// nothing changes.
		if (hasBitmapFont()) {
			bitmapFont.setColor(color);
		} else if (hasFont()) {
			g.setColor(color);
		}
	}

	public final void sendEvent(boolean local) {
		// Either argument ends in event 100 from this component, which handleEvent uses to end a
		// modal wait or to pass a child's close up to the parent.
		if (!local) {
			sendEvent(true);
		} else {
			dispatchEvent(100, this);
		}
	}

	public void clearChildren() {
		int i = 0;
		while (i < getChildCount()) {
			// Clears the whole subtree depth first.
			children[i].clearChildren();
			children[i] = null;

			i++;
		}
		children = new UiComponent[0];
		// This also drops the component itself as a listener, so its own key and close handling
		// stop until it is added again.
		setListeners(new Listener[0]);
		focusedChild = null;
	}

	public void updateLayout() {
		// Insets in slot 2 entries 5, 2, 3 and 4 are left, top, right and bottom. Example: width
		// 100 with left 2 and right 3 gives frame x 2 and width 95.
		if (hasSlot(2)) {
			setSlotValue(2, 6, getSlotValue(2, 5)); // frame x
			setSlotValue(2, 7, getSlotValue(2, 2)); // frame y
			setSlotValue(2, 8, getSlotValue(0, 0) // frame width
					- getSlotValue(2, 3) - getSlotValue(2, 5));
			setSlotValue(2, 9, getSlotValue(0, 1) // frame height
					- getSlotValue(2, 2) - getSlotValue(2, 4));
		}

		invalidate();
	}

	public final int readSegments(int idx, int[] pv) {
		// pv[idx] names the slot type and its data follows; a null array just moves past one
		// entry.
		if (pv != null) {
			return readSegment(pv[idx], pv, idx + 1);
		} else {
			return idx + 1;
		}
	}

	public final int readSegment(int type, int[] pv, int idx) {
		// A type outside slots gives -1, which makes parseSlots read index -1 next and throw,
		// ending the parse.
		if (type >= slots.length) {
			return -1;
		}

		int[] seg;
		// Copies sizes[type][0] ints into a segment of length sizes[type][1]; the extra entries
		// start at 0 and hold computed values such as the slot 2 frame rectangle.
		System.arraycopy(pv, idx, seg = new int[sizes[type][1]], 0,
				sizes[type][0]);
		slots[type] = seg;
		return idx + sizes[type][0];
	}

	public final void setSlotValue(int segment, int id, int value) {
		slots[segment][id] = value;
	}

	public final int getSlotValue(int slot, int index) {
		// A missing slot or out-of-range index reads as 0 instead of throwing; setSlotValue has no
		// such guard.
		try {
			return slots[slot][index];
		} catch (Exception e) {
			return 0;
		}
	}

	public final void parseSlots(String str) {
		int idx = 0;
		if (str != null) {
			try {
				int i = -1;
				// Example: with sizes[2] = {3, 10}, the string 2:7:8:9 sets slots[2] to a 10-int
				// array starting 7, 8, 9 and moves idx from 0 to 4.
				int[] pv = ArrayUtil.parseInts(ArrayUtil.splitTokens(':', str));

				do {
					// The loop ends once idx stops changing, which happens when idx reaches
					// pv.length; an exception also ends it and keeps the segments already read.
					if (i == idx) {
						break;
					} else {
						i = idx;
					}
					if (pv.length > idx) {
						idx = readSegments(idx, pv);
					}
				} while (true);
			} catch (Exception e) {
			}
		}
		// Layout is recomputed even when str is null or cannot be parsed.
		updateLayout();
	}

	public final void loadSlotsById(int stringId) {
		if (stringId != -1) {
			parseSlots(instance.getLabel(stringId));
		}
	}

	public final static int[] setClipSaved(int[] bak, int[] rect) {
		// Restores the clip held in bak while saving the current clip into rect.
		return setClipRect(bak[0], bak[1], bak[2], bak[3], rect);
	}

	/**
	 * Sets clip on the static graphics item
	 * 
	 * @param x
	 *            Position x of the clipping area
	 * @param y
	 *            Position y of the clipping area
	 * @param w
	 *            Width of the clipping area
	 * @param h
	 *            Height of the clipping area
	 * @param bak
	 *            Optional int[4] to save current clipping to
	 * @return Given clipping int[4] used to store previous clipping values
	 */
	public final static int[] setClipRect(int x, int y, int w, int h, int[] bak) {
		if (bak != null) {
			bak[0] = graphics.getClipX();
			bak[1] = graphics.getClipY();
			bak[2] = graphics.getClipWidth();
			bak[3] = graphics.getClipHeight();
		}

		graphics.setClip(x, y, w, h);
		return bak;
	}

	public boolean handleKey(int raw, int key) {
		// With flag 0 cleared, keys are ignored, including those for the children.
		if (isFlagSet(0) && dispatchKey(raw, key)) {
			return true;
		}
		return false;
	}

	public final boolean dispatchKey(int raw, int key) {
		// The focused child gets the first chance; only a key it leaves unhandled reaches these
		// bindings.
		if (focusedChild != null && focusedChild.handleKey(raw, key)) {
			return true;
		}

		for (int i = 0; i < events.length; i++) {

			// Bindings are tried in index order, and the first match dispatches event 103 with its
			// index and returns the listeners' answer.
			if (ArrayUtil.contains(key, events[i])
					|| events[i][0] == 666) {
				return dispatchEvent(103, new Integer(i));
			}
		}
		return false;
	}

	public final void setEvent(int i, int[] y) {
		if (i >= events.length) {
			int[][] buffer;
			System.arraycopy(this.events, 0, buffer = new int[i + 1][], 0,
					this.events.length);
			this.events = buffer;
		}

		this.events[i] = y;
	}

	public static boolean hasEntry(int idx) {
		if (GameCore.digitValue(idx) > -1) {
			return true;
		}

		return false;
	}

	public final boolean dispatchEvent(int id, Object data) {
		// Listeners are asked in order, and the first to return true stops the dispatch; null
		// entries are skipped.
		for (int i = 0; i < getListenerCount(); i++) {
			if (listeners[i] != null && listeners[i].handleEvent(this, id, data)) {
				return true;
			}
		}
		return false;
	}

	public boolean handleEvent(UiComponent component, int id, Object data) {
		// Back key trace on a modal component: key 8 matches binding 0, event 103 with data 0
		// arrives here, sendEvent raises event 100, and the second pass sees flag 3 and wakes
		// waitUntilClosed.
		if (equals(component)) {
			if (id == 100 && isFlagSet(3)) {
				notifyClosed();
				return true;
			} else if (id == 103) {
				switch (((Integer) data).intValue()) {
				case 0:
					sendEvent(false);
					return true;
				default:
					break;
				}
			}
		} else if (ArrayUtil.contains(component, children)
				&& id == 100) {
			sendEvent(false);
		}

		return false;
	}

	public final void addListener(Listener listener) {
		// Null and duplicate listeners are ignored, so adding the same one twice has no effect.
		if (listener == null || ArrayUtil.contains(listener, listeners)) {
			return;
		}

		int len = getListenerCount();
		Listener[] ls = new Listener[len + 1];
		if (len > 0) {
			System.arraycopy(this.listeners, 0, ls, 0, len);
		}
		ls[len] = listener;
		this.listeners = ls;
	}

	public final int getListenerCount() {
		if (this.listeners == null) {
			return 0;
		}

		return this.listeners.length;
	}

	public boolean onTick(int tick) {
		return false;
	}

	public final static void startAnimation(int k, int v) {
		GameCore.setTimer(k, v);
	}

	public final static void setDrawColor(int color) {
		graphics.setColor(color);
	}

	public final static void drawLine(int x1, int y1, int x2, int y2) {
		graphics.drawLine(x1, y1, x2, y2);
	}

	public final int getChildCount() {
		return children.length;
	}

	public final void addChild(UiComponent e) {
		// A child already present is not added again; the new child gets this as parent and the
		// subtree is invalidated.
		if (ArrayUtil.contains(e, children)) {
			return;
		}

		int len = getChildCount();
		UiComponent[] es;
		System.arraycopy(children, 0, es = new UiComponent[len + 1], 0, len);
		es[len] = e;
		children = es;
		e.parent = this;
		invalidate();
	}

	public final void removeChild(UiComponent e) {
		if (!ArrayUtil.contains(e, children)) {
			return;
		}

		// The new array is one shorter and keeps the other children in order; a removed focused
		// child also loses focus.
		UiComponent[] es = new UiComponent[children.length - 1];
		int i = 0;
		for (int j = 0; j < children.length; j++) {
			if (children[j].equals(e) == false) {
				es[i++] = children[j];
			}
		}

		children = es;
		if (e.equals(focusedChild)) {
			focusedChild = null;
		}

		e.parent = null;
		invalidate();
	}

	/**
	 * Moves the first coordinate pair by 'steps' in direction 'bit', if that
	 * direction's bit is set in value 1.
	 * 
	 * @param bit Direction: 0 and 1 add, 2 and 3 subtract
	 * @param steps How many steps to take in total
	 * @return True if the coordinate changed
	 */
	public boolean step(int bit, int steps) {
		// Because hasBit ignores its second argument, steps either stays as given when the bit is
		// set or counts down to 0. Example: with mask 0x4, step(2, 3) subtracts 3 from
		// coords[0][1], while step(0, 3) changes nothing and returns false.
		while (steps > 0 && ! hasBit(bit, steps)) {
			steps--;
		}
		
		adjustCoord(0, bit, steps);
		
		if (steps > 0) invalidate();
	
		return steps > 0;
	}

	public final void adjustCoord(int dimNr, int bit, int amt) {
		// Bits 0 and 2 change entry 1 of the pair and bits 1 and 3 entry 0; bits 2 and 3 subtract
		// amt, the others add it.
		int d = (bit + 1) % 2;
		setParam(dimNr, d, getParam(dimNr, d) + amt * (bit >= 2 ? -1 : 1));
	}

	public final void setParam(int dimNr, int d, int co) {
		coords[dimNr][d] = co;
	}

	public final int getParam(int dimNr, int d) {
		return coords[dimNr][d];
	}

	public final void drawProgressBar(String label, int x, int y, int w,
			int percent, int color, int bgColor, int textColor, int lineOffset) {
		drawStringOnScreen(label, x, y, Graphics.TOP
				| Graphics.LEFT, textColor);

		graphics.setColor(bgColor);
		graphics.drawLine(x, y + lineOffset, x + w, y + lineOffset);

		// Example: percent 50 of w 40 gives 20 pixels; percent 150 gives 60, capped at 40.
		int val = percent * w / 100;
		if (val > w) {
			val = w;
		}

		graphics.setColor(color);
		graphics.drawLine(x, y + lineOffset, x + val, y + lineOffset);
	}

	public Object runModal() {
		// While modal only this component listens, so its handleEvent alone decides when the wait
		// ends; the old listeners return afterwards.
		Listener[] backup = this.listeners;
		setListeners(new Listener[] { this });

		setFlag(3, true);
		waitUntilClosed(this);
		setFlag(3, false);

		setListeners(backup);
		return null;
	}

	public final void setListeners(Listener[] ls) {
		this.listeners = ls == null ? new Listener[0] : ls;
	}

	public final static void waitUntilClosed(UiComponent e) {
		// Each call replaces the shared lock, so notifyClosed only reaches the most recent wait.
		lock = new Object();
		synchronized (lock) {
			UiComponent old = GameCore.currentPanel;
			// The modal component becomes the current panel under key mode 2, and both are
			// restored with a repaint after the wait.
			int oldMode = GameCore.setKeyMode(2);
			GameCore.setCurrentPanel(e);
			GameCore.render(true);
			try {
				// wait releases the monitor, so notifyClosed can enter it and wake this thread; an
				// exception here also ends the wait.
				lock.wait();
			} catch (Exception ex) {
			}
			GameCore.setKeyMode(oldMode);
			GameCore.setCurrentPanel(old);
			GameCore.render(true);
		}
	}

	public final static void notifyClosed() {
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	public final void resetSlot(int idx) {
		// A binding that contains the key is replaced as a whole, so its other keys stop matching
		// too.
		for (int i = 0; i < events.length; i++) {
			if (ArrayUtil.contains(idx, events[i])) {
				events[i] = new int[]{-2342};
			}
		}
	}
}
