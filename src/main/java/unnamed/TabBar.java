/*
 * Tab strip that holds one component per tab, but only the selected one is an actual child.
 * selectTab swaps it in and fires event 23000 with the new index. Keys go to the selected tab
 * first; otherwise keys 1 and 3 cycle to the next or previous enabled tab, wrapping around. Part 1
 * is drawn as equal slots across 240 pixels.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class TabBar extends UiComponent {
	/**
	 * 0 = 1st tab, 1 = 2nd tab, ...
	 */
	public int selectedIndex;
	private final String[] labels;
	public final UiComponent[] tabs;
	public final boolean[] disabled;

	public TabBar(int id, Host listener, int layoutId, int tabCount) {
		super(id, listener, layoutId);
		this.labels = new String[tabCount];
		this.tabs = new UiComponent[labels.length];
		this.disabled = new boolean[labels.length];
	}

	/**
	 * A label set earlier by setLabel is kept. The tab gets this bar as parent but becomes a child
	 * only when selected.
	 */
	public final void addTab(int tabIndex, UiComponent tab, boolean disable) {
		tabs[tabIndex] = tab;
		if (labels[tabIndex] == null)
			labels[tabIndex] = tab.text;
		disabled[tabIndex] = disable;
		tab.parent = this;
		invalidate();
	}

	public final void selectTab(int tabIndex) {
		// The event fires before selectedIndex changes, so listeners still see the old index.
		// tabs[selectedIndex] must already be set, starting with index 0.
		removeChild(tabs[selectedIndex]);
		dispatchEvent(23000, new Integer(tabIndex));
		selectedIndex = tabIndex;
		addChild(tabs[tabIndex]);
		focusedChild = tabs[tabIndex];
		invalidate();
		GameCore.render(false);
	}

	public final void setTabEnabled(int tabIndex, boolean enable) {
		disabled[tabIndex] = !enable;
	}

	/**
	 * Past the end, i becomes -1 so the next increment gives 0. With 3 tabs, tab 2 selected and
	 * tab 0 disabled, the checks go 3 (wrap), then 0 (skip), then 1 (selected). If no other tab is
	 * enabled, i returns to selectedIndex and nothing changes.
	 */
	public final void selectNextTab() {
		int i = selectedIndex;
		while (true) {
			++i;
			if (i == selectedIndex)
				break;
			if (i >= tabs.length)
				i = -1;
			else if (!disabled[i]) {
				selectTab(i);
				break;
			}
		}
	}

	/**
	 * Below 0, i becomes tabs.length so the next decrement gives the last index.
	 */
	public final void selectPreviousTab() {
		int i = selectedIndex;
		while (true) {
			--i;
			if (i == selectedIndex)
				break;
			if (i < 0)
				i = tabs.length;
			else if (!disabled[i]) {
				selectTab(i);
				break;
			}
		}
	}

	public final boolean handleKey(int raw, int key) {
		// first dispatch to child
		if (tabs[selectedIndex].handleKey(raw, key))
			return true;
		switch (key) {
			case 1:
				selectNextTab();
				return true;
			case 3:
				selectPreviousTab();
				return true;
		}
		return super.handleKey(raw, key);
	}

	public final boolean drawPart(int width, int height, int part) {
		if (part == 1) {
			super.drawPart(width, height, 1);
			// With 3 tabs, rW is 80, and the last slot is 241 - 160 = 81 wide to absorb the
			// division remainder.
			int rW = 240/tabs.length;
			int bY = height+20;
			int w = rW-2;
			UiComponent.drawFrame(part, 0x424242, width, height, 240, 20);
			for (int i=0; i<tabs.length; i++) {
				final int tx = width+i*rW;
				int cW = rW;
				if (i == tabs.length-1)
					cW = 240+1 - rW*(tabs.length-1);
				final int centerX = tx + rW/2;
				final boolean tabSelected = i == selectedIndex;
				final int top = height+2;
				final int lft = tx, rt = tx + cW-2;
				UiComponent.drawFrame(part, tabSelected ? 0x424242 : 0x5D5D5D, width+i*rW, height,
						cW, 20);
				drawStringOnScreen(labels[i], centerX, top, Graphics.TOP|Graphics.HCENTER,
						this.disabled[i] ? 0x838383 : getSlotValue(0, 4));
				// Unselected tabs get a bottom line plus inner separators; the outer edges of the
				// first and last tab get none.
				if (i != selectedIndex) {
					UiComponent.setDrawColor(0x838383);
					UiComponent.drawLine(lft, bY, rt, bY);
					if (i != 0)
						UiComponent.drawLine(tx-1, height, tx-1, bY-1);
					if (i != tabs.length-1)
						UiComponent.drawLine(tx+w+1, height, tx+w+1, bY-1);
				}
			}
			return true;
		}
		return super.drawPart(width, height, part);
	}

	/**
	 * Unselected tabs are not children, so they must be cleared here explicitly.
	 */
	public final void clearChildren() {
		for (int i=0; i<tabs.length; i++)
			if (tabs[i] != null)
				tabs[i].clearChildren();
		super.clearChildren();
	}

	public final void setLabel(int tabIndex, String label) { labels[tabIndex] = label; }
}
