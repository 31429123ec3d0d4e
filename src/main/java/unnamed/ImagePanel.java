package unnamed;

import javax.microedition.lcdui.Image;

/** Shows an image (slot 4) in its frame. */
public final class ImagePanel extends UiComponent {

	public ImagePanel(int cid, int layoutId, Image image) {
		super(cid);
		background = image;
		loadSlotsById(layoutId);
	}
}
