package unnamed;

import javax.microedition.lcdui.Image;

/** A story: the text scrolls up over an image; at its end or on a key it sends 100. */
public final class MessageScreen extends UiComponent {

	private final String[] lines;
	private int tick;

	public MessageScreen(Listener listener, Image image, String text) {
		super(40);
		addListener(listener);
		background = image;
		lines = wrapText(text, 220);
	}

	private int top() {
		// The text starts at the bottom edge (320) and rises 4 pixels per tick; at tick 80 its
		// first line is at the top.
		return 320 - tick * 4;
	}

	public final boolean onTick(int tick) {
		this.tick = tick;
		invalidate();
		// True while the last line's bottom is below the top edge; e.g. 10 lines of height 16 keep
		// the story running until tick 120.
		return top() + lines.length * getHeight() > 0;
	}

	public final boolean drawPart(int x, int y, int pass) {
		if (pass == 0) {
			drawFrame(1, 0, 0, 0, 240, 320);
			if (background != null) {
				drawImageOnScreen(background, 120, 160, 3);
			}
			for (int i = 0; i < lines.length; i++) {
				drawStringOnScreen(lines[i], 120, top() + i * getHeight(), 17, 0xffffff);
			}
		}
		return true;
	}

	/** 101 (the text has left the screen) and 102 (a key) end the story. */
	public final boolean handleEvent(UiComponent source, int id, Object data) {
		if (equals(source) && (id == 101 || id == 102)) {
			sendEvent(false);
			return true;
		}
		return super.handleEvent(source, id, data);
	}
}
