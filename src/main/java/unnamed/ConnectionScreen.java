/*
 * Shows connection and download progress. Event 80 sets a mode and its status text, and event 81
 * sets a progress value shared by every instance; both then redraw through invalidate and
 * GameCore.render. Key presses in the end modes 10, 11 and 13 leave the screen by dispatching
 * event 100. In any other mode, key 8 is passed on as a report of 10 to the static download
 * object.
 */
package unnamed;

public final class ConnectionScreen
extends UiComponent
{
	
	public String statusText  = "";
	static Sound download;
	
	/**
	 * Static, so all instances share one value; event 81 writes it and drawPart reads it.
	 */
	private static int progress;
	
	
	/**
	 * Create a new container.
	 *
	 * @param   host parent container for this object
	 */
	public ConnectionScreen(final Host host) {
		super(6, host, 0x44);
		super.order = new int[] {1, 2, 3, 0};
	}
	
	public final boolean handleEvent(final UiComponent source, final int eventId, final Object arg) {
		switch (eventId) {
		case 80:
			// The mode is kept as well as the text because handleKey chooses its behaviour from
			// it.
			this.mode = ((Integer) arg).intValue();
			switch (this.mode) {
			case 0:
				this.statusText = "";
				break;
			case 1:
				this.statusText = "Connecting...";
				break;
			case 10:
				this.statusText = "Download canceled.";
				break;
			case 11:
				this.statusText = "Connection error.";
				break;
			case 12:
				this.statusText = "Receiving...";
				break;
			case 2:
				this.statusText = "Getting data...";
				break;
			case 13:
				this.statusText = "Done.";
				break;
			default:
				this.statusText = "unknown state!?!?";
				break;
			}
			invalidate();
			// Both invalidate and render are called, so the new status is drawn from this handler
			// without waiting for another event.
			GameCore.render(false);
			return true;
		case 81:
			ConnectionScreen.progress = ((Integer) arg).intValue();
			invalidate();
			GameCore.render(false);
			return true;
		default:
			return super.handleEvent(source, eventId, arg);
		}
	}
	
	
	public final boolean handleKey(final int raw, final int key) {
		switch (this.mode) {
		case 10:
		case 11:
		case 13:
			// In the end modes any key sets cid to 20 before event 100 is dispatched, so listeners
			// see the new id with the event.
			this.cid = 20;
			dispatchEvent(100, null);
			break;
		default:
			switch (key) {
			case 8:
				ConnectionScreen.download.report(10, true);
				break;
			}
		}
		return true;
	}
	
	
	public final boolean drawPart(final int x, final int y, final int pass) {
		super.drawPart(x, y, pass);
		if (pass == 0) {
			// The bar sits 6 px right of and 28 px below the component origin, and it is 220 px
			// wide; the status text is drawn with it.
			drawProgressBar(this.statusText, x + 3 + 3, y + 18 + 10, 240 - 20, ConnectionScreen.progress, 0x42b442, 0xffffff, 0xffffff, 18);
		}
		return true;
	}
	
	
	public final void showPressKey() {
		this.statusText = "Press key.";
		invalidate();
	}
	
}
