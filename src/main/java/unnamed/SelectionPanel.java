/*
 * A menu panel with header layout 31 that centres itself vertically in a 320 px high area.
 * layoutPanel stacks the header, the separator and the item rows, using slot 2 paddings, the font
 * ascent and the row height, then writes the size, the positions and rowOffset. setItems and
 * setTitle rerun the layout because both can change the height. drawPart uses rowOffset to frame
 * the rows in pass 1 and to draw the separator line in pass 5.
 */
package unnamed;

public final class SelectionPanel
extends MenuScreen
{
	
	/**
	 * Y offset of the separator inside the panel, set by layoutPanel; it stays 0 until the first
	 * layout with slot 2 present.
	 */
	public int rowOffset = 0;
	
	
	public SelectionPanel(final int layoutId) {
		super(106);
		header.loadSlotsById(31);
		loadSlotsById(layoutId);
	}
	
	
	public final boolean drawPart(final int viewportX, final int viewportY, final int pass) {
		if (pass == 1) {
			super.drawPart(viewportX, viewportY, pass);
			UiComponent.drawFrame(1, 0x343434,
					viewportX + getSlotValue(2, 5) + 1, viewportY + getSlotValue(2, 2) + this.rowOffset + 1,
					getSlotValue(2, 8) - 1, getSlotValue(2, 9) - this.rowOffset - 1);
			return true;
		} else if (pass == 5) {
			UiComponent.setDrawColor(getSlotValue(2, 0));
			UiComponent.drawLine(viewportX + getSlotValue(2, 5), viewportY + this.rowOffset,
					viewportX + getSlotValue(2, 5) + getSlotValue(2, 8), viewportY + this.rowOffset);
		}
		return super.drawPart(viewportX, viewportY, pass);
	}
	
	
	public final void setItems(final Object[] items) {
		super.setItems(items);
		layoutPanel();
	}
	
	public final void setTitle(final String title) {
		super.setTitle(title);
		layoutPanel();
	}
	
	
	public final void layoutPanel() {
		if (hasSlot(2)) {
			// The header text starts below the top padding plus two font ascents.
			final int headerY = getSlotValue(2, 2) +  //outer padding
					getAscent() +
					getAscent();
			
			final int separatorY = headerY +
					(!this.header.isFlagSet(0) ? 0 : this.header.getSlotValue(0, 1)) + //button
					getSlotValue(2, 4);  //inner padding
			
			final int rowsY = separatorY +
					1 +
					getSlotValue(2, 2);
			
			// Total height is rowsY plus one row height per item plus the bottom padding, so it
			// grows with the item count.
			final int totalHeight = rowsY +
					(getItemCount() * getSlotValue(7, 5)) + //rows
					getSlotValue(2, 4);
			
			// Example: with totalHeight 200, top is (320 - 200) / 2 = 60, which centres the panel;
			// an odd remainder is dropped.
			final int top = (320 - totalHeight) / 2;
			
			final int headerTop = top + headerY;
			
			setSlotValue(0, 1, totalHeight); //size
			this.rowOffset = separatorY;
			setSlotValue(7, 3, rowsY);
			setSlotValue(0, 3, top); //location
			// The header only moves when its flag 0 is set, the same condition that adds its
			// button height above.
			if (this.header.isFlagSet(0)) {
				this.header.setSlotValue(0, 3, headerTop);
			}
		}
		super.layoutPanel();
	}
	
}
