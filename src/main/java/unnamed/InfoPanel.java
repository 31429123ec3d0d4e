package unnamed;

public final class InfoPanel
extends MenuScreen
{
	
	public InfoPanel(final int cid, final int layoutId, final int headerLayoutId) {
		super(cid);
		setFlag(1, true);
		setFlag(4, true);
		
		header.loadSlotsById(headerLayoutId);
		loadSlotsById(layoutId);
		
		text = "";
	}
	
	
	/**
	 * Paints the panel; pass 1 additionally draws a line below the header.
	 *
	 * @param   viewportX absolute x location of the visible part of the component (in pixels)
	 * @param   viewportY absolute y location of the visible part of the component (in pixels)
	 * @param   rendererId the pass of rendering to process
	 */
	public final boolean drawPart(final int viewportX, final int viewportY, final int rendererId) {
		// Passes other than 1 are painted by the base class unchanged.
		if (rendererId != 1) {
			return super.drawPart(viewportX, viewportY, rendererId);
		}
		
		super.drawPart(viewportX, viewportY, 1);
		
		//underline below the header, across its width
		UiComponent.setDrawColor(getSlotValue(2, 0));
		// The line runs 56 pixels below slot 2's field 2, from field 5 to field 5 plus field 8.
		UiComponent.drawLine(viewportX + getSlotValue(2, 5), viewportY + getSlotValue(2, 2) + 56,
				       viewportX + getSlotValue(2, 5) + getSlotValue(2, 8), viewportY + getSlotValue(2, 2) + 56);
		
		return true;
	}
	
}
