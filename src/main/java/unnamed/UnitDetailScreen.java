/*
 * Edits the weapon slots of one unit while a player buys. Left and right keys step the highlighted
 * slot through the shop's weapon id list, refunding the old weapon's price and charging the new
 * one. Empty slots hold one shared placeholder weapon with index -1, so the list never sees null,
 * and weaponIndices keeps each slot's position in weaponIds in step with unit.weapons. Confirming
 * (event 103 with 0) requires non-negative credits, filled slots within slotCount and at least one
 * real weapon; the placeholders are then cleared from the unit. Event 200 updates the details
 * button and event 201 opens a detail screen.
 */
package unnamed;

public final class UnitDetailScreen
extends Menu
{
	
	/**
	 * Scratch array that saves the clip rectangle while icons are drawn; it is static, so every
	 * instance shares it.
	 */
	private static final int[] rect = new int[4];
	
	private final       HeaderButton detailsButton = new HeaderButton(49, this, 53, null);
	/**
	 * One placeholder shared by every empty slot; comparing a weapon to it with equals tells
	 * whether the slot is empty.
	 */
	private static final Weapon         emptyWeapon = new Weapon();
	
	private Weapon        selected;
	private final Player  player;
	private final Unit    unit;
	private final int[]   weaponIds;
	/**
	 * Per slot, the index into weaponIds, or -1 for the placeholder or for a weapon missing from
	 * the shop list.
	 */
	private final int[]   weaponIndices;
	
	
	public UnitDetailScreen(final Host host,
							final Player player,
							final Unit unit,
							final int[] weaponIds) {
		super(48, host, 52);
		
		this.player   = player;
		this.unit     = unit;
		UnitDetailScreen.emptyWeapon.label = "No weapon";
		UnitDetailScreen.emptyWeapon.enabled = true;
		
		addChild(new KeyHintBar(1, null, "Back"));
		addChild(this.detailsButton);
		addListener(this);
		
		final byte slotCount = unit.slotCount;
		this.weaponIds = weaponIds;
		// Sized from slotCount, so unit.weapons must hold at least slotCount entries for the loop
		// below.
		this.weaponIndices = new int[slotCount];
		for (int i = 0; i < slotCount; i++) {
			if (unit.weapons[i] == null) {
				// Nulls are replaced inside the unit itself, so the unit holds placeholders until
				// a confirm clears them.
				unit.weapons[i] = UnitDetailScreen.emptyWeapon;
				this.weaponIndices[i] = -1;
			} else {
				this.weaponIndices[i] = ArrayUtil.indexOf(unit.weapons[i].id, this.weaponIds, 0, this.weaponIds.length);
				if (this.weaponIndices[i] > -1) {
					// Only weapons found in the shop list are enabled, and handleKey steps only
					// enabled weapons.
					unit.weapons[i].enabled = true;
				}
			}
		}
		
		addListener(this);
		addChild(new KeyHintBar(1, "DETAILS", "Back"));
		addChild(this.detailsButton);
		setItems(unit.weapons);
	}
	
	
	public final boolean handleEvent(final UiComponent source, final int eventId, final Object arg) {
		switch (source.cid) {
		case 33:
			if (eventId == 100) {
				GameCore.switchPanel(this, source, true);
				return true;
			}
			return false;
		case 48:
			switch (eventId) {
			case 103:
				if (((Integer) arg).intValue() == 0) {
					boolean allowed = false;
					// When the credit or slot check fails, the confirm is simply swallowed: true
					// is returned and nothing is shown.
					if (this.player.credits >= 0) {
						if (this.unit.filledSlots() <= this.unit.slotCount) {
							for (int i = 0; i < this.unit.weapons.length; i++) {
								// Assignment in the condition: the loop stops at the first slot
								// not holding the placeholder, leaving allowed true.
								if (allowed = !UnitDetailScreen.emptyWeapon.equals(this.unit.weapons[i])) {
									break;
								}
							}
							if (!allowed) {
								// With no real weapon fitted, modal menu 16 is shown instead of
								// confirming.
								GameMain.createMenu(1, 16, this).runModal();
							} else {
								for (int i = 0; i < this.unit.weapons.length; i++) {
									if (UnitDetailScreen.emptyWeapon.equals(this.unit.weapons[i])) {
										// Placeholder slots are cleared before the event is sent,
										// so the unit is left holding no placeholder.
										this.unit.clearSlot(i);
									}
								}
								sendEvent(true);
							}
						}
					}
					return true;
				}
				return super.handleEvent(source, eventId, arg);
			case 200:
				// arg is the newly highlighted weapon; it becomes the target of key stepping and
				// of event 201.
				this.selected = (Weapon) arg;
				this.detailsButton.text = this.selected.label;
				this.detailsButton.setText(this.selected.getInfo(4));
				invalidate();
				return true;
			case 201:
				// The placeholder has no details, so event 201 does nothing for an empty slot.
				if (!UnitDetailScreen.emptyWeapon.equals(this.selected)) {
					final UiComponent detailsScreen = new MechDetailScreen(this, this.selected, GameMain.getIcon(this.player.faction));
					GameCore.switchPanel(detailsScreen, null, true);
				}
				return true;
			}
			// fall through...
		default:
			return super.handleEvent(source, eventId, arg);
		}
	}
	
	
	public final boolean handleKey(final int raw, final int key) {
		// Child components get the key first; if one takes it, only a redraw follows.
		if (dispatchKey(raw, key)) {
			invalidate();
			return true;
		}
		
		// The highlighted slot's position in weaponIds, which the key then moves by one.
		int weaponIndex = this.weaponIndices[super.selectedIndex];
		final int weaponId;
		switch (key) {
		case 1: // left
			if (!this.selected.enabled) { return false; }
			// Example: from -1 (empty), left moves to index 0, the first shop weapon; at the last
			// index the step would pass the end, so nothing changes.
			if (++weaponIndex >= this.weaponIds.length || weaponIndex <= -1) {
				return true;
			}
			weaponId = this.weaponIds[weaponIndex];
			break;
		case 3: // right
			if (!this.selected.enabled) { return false; }
			// An empty slot is already before the first shop weapon, so right does nothing.
			if (weaponIndex < 0 && UnitDetailScreen.emptyWeapon.equals(this.selected)) {
				return true;
			}
			// Example: stepping right from index 0 gives -1, which selects the placeholder.
			if (--weaponIndex < 0) {
				weaponId = -1;
			} else {
				weaponId = this.weaponIds[weaponIndex];
			}
			break;
		default:
			return super.handleKey(raw, key);
		}
		
		
		// The current weapon is refunded before the slot is cleared, and the new one is charged
		// below; credits may go negative, which then blocks confirming.
		this.player.credits += this.unit.getWeapon(super.selectedIndex).price; //adjust for changing weapons
		this.unit.clearSlot(super.selectedIndex);
		// A weaponId of -1 maps to the placeholder; any other id is looked up by its value cast to
		// a byte.
		this.unit.setWeapon(super.selectedIndex, (weaponId == -1 ? UnitDetailScreen.emptyWeapon : GameMain.getWeaponSpec((byte) weaponId)));
		this.unit.getWeapon(super.selectedIndex).enabled = true;
		
		this.player.credits -= this.unit.getWeapon(super.selectedIndex).price;
		this.selected = this.unit.weapons[super.selectedIndex];
		this.weaponIndices[super.selectedIndex] = weaponIndex;
		
		invalidate();
		// Event 200 reaches this screen as a listener, which updates the details button for the
		// new weapon.
		dispatchEvent(200, this.selected);
		return true;
	}
	
	
	public final boolean drawPart(final int viewportX, final int viewportY, final int pass) {
		final boolean done = super.drawPart(viewportX, viewportY, pass);
		if (pass != 1) { return done; }
		
		super.drawPart(viewportX, viewportY, pass);
		// Negative credits turn both the credit icon and the number red.
		final boolean lowFunds = this.player.credits < 0;
		
		UiComponent.drawImageAt(
				UiComponent.graphics, ImageLoader.loadImage(lowFunds ? "/icons/CreditsRed.png" : "/icons/Credits.png"),
				36, 15, 20);
		setGraphicsColor(UiComponent.graphics, (lowFunds ? 0xcc0000 : 0x42b442));
		// The number starts 2 px to the right of the normal credit icon's width.
		drawString(
				UiComponent.graphics, Integer.toString(this.player.credits),
				36 + ImageLoader.loadImage("/icons/Credits.png").getWidth() + 2, 13,
				20);
		
		UiComponent.drawBorder(UiComponent.graphics, 1, 0x2d2d2d, 5, 198, 230, 16);
		UiComponent.drawBorder(UiComponent.graphics, 3, 0x42b442, 4, 197, 232, 18);
		drawHeader();
		return true;
	}
	
	private void drawHeader() {
		//unit selector
		UiComponent.drawBorder(UiComponent.graphics, 1, 0x838383, 23, 3, 9, 26);  //left border
		UiComponent.drawBorder(UiComponent.graphics, 3, 0x42b442, 4, 2, 29, 28);  //button
		// The unit icon is clipped to the 18 by 27 button interior; the old clip is saved in rect
		// and restored after drawing.
		UiComponent.setClipRect(4 + 1, 2 + 1, 18, 27, UnitDetailScreen.rect);
		UiComponent.drawImageOnScreen(this.unit.getIcon(), 14, 18, 3);
		UiComponent.setClipSaved(UnitDetailScreen.rect, null);
		
		//weapon slots remaining label
		UiComponent.drawImageAt(UiComponent.graphics, ImageLoader.loadImage("/icons/weaponSlots.png"), 24 + 1, 25, 20);
		// Slots left is slotCount minus filled slots and turns red when negative; for example, 3
		// slots with 4 filled shows -1 in red.
		final int filledSlots = this.unit.filledSlots();
		setGraphicsColor(UiComponent.graphics, (this.unit.slotCount < filledSlots ? 0xcc0000 : 0xffffff));
		drawString(
				UiComponent.graphics, Integer.toString(this.unit.slotCount - filledSlots),
				24, 14, 20);
		
		//header label
		UiComponent.drawImageAt(
				UiComponent.graphics, ImageLoader.loadImage("/renderedType/weaponsTypeLarge.png"),
				36, 2, 20);
	}
	
	
	/**
	 * Item painter callback: paints one weapon slot row.
	 *
	 * @param   viewportX absolute x location of the visible part of the slot (in pixels)
	 * @param   viewportY absolute y location of the visible part of the slot (in pixels)
	 * @param   slotWidth number of visible pixels across
	 * @param   rowIndex the row index of the item being painted (first row is 0)
	 */
	public final boolean paintSlot(final int viewportX, final int viewportY, final int slotWidth, final int rowIndex) {
		// The row index addresses unit.weapons directly, so rows and slots match one to one.
		final Weapon item = this.unit.weapons[rowIndex];
		final boolean lowFunds = this.player.credits < 0;
		
		UiComponent.drawBorder(UiComponent.graphics, 1, getItemColor(itemState, 1),
				viewportX + 1, viewportY + 1,
				getSlotValue(7, 0) - 2, getSlotValue(7, 1) - 2);
		
		super.paintSlot(viewportX, viewportY, 2, rowIndex);
		if (super.selectedIndex == rowIndex) {
			setGraphicsColor(UiComponent.graphics, getItemColor(itemState, 0));
			drawString(UiComponent.graphics, item.label,
					viewportX + getSlotValue(7, 6), viewportY + getSlotValue(7, 7),
					getSlotValue(7, 8));

			if (item.enabled) {
				// Arrows appear only on the highlighted, enabled row: one when a later weapon
				// exists in weaponIds, the other when stepping back is possible because the index
				// is above -1.
				if (this.weaponIndices[rowIndex] < this.weaponIds.length - 1) {
					UiComponent.drawImageAt(UiComponent.graphics, images[1],
							viewportX + 231 - 5, viewportY + 16 - 3 + getSlotValue(7, 7),
							20);
				}
				if (this.weaponIndices[rowIndex] > -1) {
					UiComponent.drawImageAt(UiComponent.graphics, images[3],
							viewportX + 3 - 1, viewportY + 16 - 3 + getSlotValue(7, 7),
							20);
				}
			}
		} else {
			drawStringWithColor(UiComponent.graphics, item.label,
					viewportX + getSlotValue(7, 6), viewportY + getSlotValue(7, 7),
					getSlotValue(7, 8), getItemColor(itemState, 0));
		}
		
		// A price turns red only when credits are negative and itemState is 2 or more.
		final boolean isRed = lowFunds && itemState >= 2;
		setGraphicsColor(UiComponent.graphics, (isRed ? 0xcc0000 : 0x42b442));
		setGraphicsColor(UiComponent.graphics, (lowFunds && itemState >= 2 ? 0xcc0000 : 0x42b442));
		drawString(UiComponent.graphics, Integer.toString(item.price),
				viewportX + 225 - 1, viewportY + 1 + 1, 24);
		// The icon sits left of the right-aligned price: its x subtracts the price's text width
		// and 2 px more.
		UiComponent.drawImageAt(
				UiComponent.graphics,
				ImageLoader.loadImage(isRed ? "/icons/CreditsRed.png" : "/icons/Credits.png"),
				viewportX + 225 - 1 - getStringWidth(Integer.toString(item.price)) - 2,
				viewportY + 2 + 2,
				24);
		
		setGraphicsColor(UiComponent.graphics, 0x42b442);
		
		UiComponent.setClipRect(viewportX + 8, viewportY + 1, 25 - 2, 37 - 2, UnitDetailScreen.rect);
		UiComponent.drawImageAt(UiComponent.graphics,
				(UnitDetailScreen.emptyWeapon.equals(item)
						? ImageLoader.loadImage("/icons/emptyUnitWeapon.png")
						: item.getIcon()),
				viewportX + 19, viewportY + 20,
				3);
		UiComponent.setClipSaved(UnitDetailScreen.rect, null);
		
		// The placeholder uses no slots, so it shows 0.
		final byte weaponCost = (byte) (UnitDetailScreen.emptyWeapon.equals(item) ? 0 : item.slotCost);
		
		final boolean lowSlots = this.unit.slotCount < this.unit.filledSlots();
		// The slot text turns red only on the highlighted row, and only while filled slots exceed
		// slotCount.
		final boolean slotRed = lowSlots && rowIndex == super.selectedIndex;
		final int slotColor = (slotRed ? 0xff0000 : 0xffffff);
		drawStringOnScreen("WEAPONS SLOTS",
				viewportX + getSlotValue(7, 6), viewportY + getSlotValue(7, 7) + 16,
				20, slotColor);
		drawStringOnScreen(Integer.toString(weaponCost),
				viewportX + 225 - 1, viewportY + getSlotValue(7, 7) + 16,
				24, slotColor);
		
		return true;
	}
	
}
