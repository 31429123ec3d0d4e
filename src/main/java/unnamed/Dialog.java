package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Text entry with multi-tap digit keys: 5 sends 14200 (data = the text) or 14201 when
 * it is shorter than input.minLength, Back sends 14202, '*' sends 14204 (clear), left deletes.
 */
public final class Dialog extends UiComponent {

	public int fillColor;
	/** x, y of the input box inside the dialog. */
	public int[] margins;
	/** width, height (0 = down to the margin at the bottom) of the input box. */
	public int[] sizes;
	/** input background, text, accent */
	public int[] colors;
	public final Label label;
	public final Label caption;
	public final Button button;
	public final Input input;

	public Dialog(int cid, Listener listener, int layoutId, Object initialText) {
		super(cid, listener, layoutId);
		addChild(label = new Label());
		addChild(caption = new Label());
		addChild(button = new Button());
		addChild(input = new Input());
		if (initialText != null) {
			input.chars.append(initialText);
		}
	}

	public final boolean drawPart(int x, int y, int pass) {
		boolean done = super.drawPart(x, y, pass);
		if (pass == 1) {
			// With sizes[1] at 0 the box reaches down to a bottom margin equal to the side margin:
			// slot height 100 and margins {4, 20} give 100 - 20 - 4 = 76.
			drawFrame(1, fillColor, x + margins[0], y + margins[1], sizes[0],
					sizes[1] > 0 ? sizes[1] : getSlotValue(0, 1) - margins[1] - margins[0]);
		}
		return done;
	}

	public final boolean handleKey(int raw, int key) {
		// raw is checked before the game key, so a digit key is always typed, even where its game
		// key would be 3, 5 or 8.
		if (hasEntry(raw)) {
			input.type(GameCore.digitValue(raw));
		} else if (raw == Canvas.KEY_STAR) {
			dispatchEvent(14204, null);
		} else {
			switch (key) {
			case 3:
				// Clearing lastKey makes the next press of the same digit append a new character
				// instead of cycling the one before the deleted one.
				input.chars.setLength(Math.max(0, input.chars.length() - 1));
				input.lastKey = -1;
				break;
			case 5:
				// The text is sent with both events, so a listener can still show a too-short
				// entry.
				dispatchEvent(input.chars.length() < input.minLength ? 14201 : 14200,
						input.chars.toString());
				break;
			case 8:
				dispatchEvent(14202, null);
				break;
			default:
				break;
			}
		}
		// Every key is consumed and repaints the dialog, including keys with no action.
		invalidate();
		return true;
	}

	/** A text at its position with anchor style, or without text a frame of type style. */
	public final class Label extends UiComponent {
		public int style;
		public String label;

		Label() {
			super(-1);
			order = new int[] { 0 };
		}

		public final boolean drawPart(int x, int y, int pass) {
			if (label != null) {
				drawStringOnScreen(label, x, y, style, colors[1]);
			} else {
				drawFrame(style, colors[2], x, y, getSlotValue(0, 0), getSlotValue(0, 1));
			}
			return true;
		}
	}

	/** A button: its caption centred inside a frame. */
	public final class Button extends UiComponent {
		public final Label frame;

		Button() {
			super(-1);
			order = new int[] { 0, 5 };
			addChild(frame = new Label());
		}

		public final void setText(String caption) {
			text = caption;
			invalidate();
		}

		public final boolean drawPart(int x, int y, int pass) {
			if (pass == 0) {
				// Anchor 17 is HCENTER|TOP, so the caption is centred on half the slot width; 20
				// below is TOP|LEFT.
				drawStringOnScreen(text, x + getSlotValue(0, 0) / 2, y + 2, 17, colors[2]);
				return true;
			}
			return super.drawPart(x, y, pass);
		}
	}

	/** The typed text; minLength and maxLength bound its length. */
	public final class Input extends UiComponent {
		public int minLength;
		public int maxLength;
		final StringBuffer chars = new StringBuffer();
		int lastKey = -1;
		private int tap;
		private long lastTime;

		Input() {
			super(-1);
			order = new int[] { 0 };
		}

		public final void reset() {
			chars.setLength(0);
			lastKey = -1;
			invalidate();
		}

		/** Multi-tap: the same digit within a second cycles the last character. */
		final void type(int digit) {
			char[] keys = GameCore.multiTapChars[digit];
			long now = System.currentTimeMillis();
			int len = chars.length();
			// Cycling needs a last character; after reset() or a delete, lastKey is -1, so the
			// first press always appends.
			if (digit == lastKey && now - lastTime < 1000 && len > 0) {
				// tap wraps around the letters of the key: with 3 letters, quick presses give
				// letters 0, 1, 2, 0.
				tap = (tap + 1) % keys.length;
				chars.setCharAt(len - 1, keys[tap]);
			} else if (len < maxLength) {
				tap = 0;
				chars.append(keys[0]);
			} else {
				// At maxLength a new letter is dropped without touching lastKey or lastTime, but a
				// quick repeat of the last digit can still cycle the final character.
				return;
			}
			lastKey = digit;
			lastTime = now;
		}

		public final boolean drawPart(int x, int y, int pass) {
			drawFrame(1, colors[0], x, y, getSlotValue(0, 0), getSlotValue(0, 1));
			int w = drawStringOnScreen(chars.toString(), x + 2, y + 2, 20, colors[1]);
			StringBuffer free = new StringBuffer();
			// One underscore per free place: maxLength 8 with 3 typed shows 5.
			for (int i = chars.length(); i < maxLength; i++) {
				free.append('_');
			}
			drawStringOnScreen(free.toString(), x + 2 + w, y + 2, 20, colors[2]);
			return true;
		}
	}
}
