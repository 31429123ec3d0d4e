/*
 * Lets a player pick a unit for each slot of their roster from a shop list. Left and right step a
 * slot through unitIds, where -1 means a shared "No unit" placeholder, and change credits by the
 * price difference. Confirming requires non-negative credits and at least one real unit; the
 * placeholders then go back to null, cancelled is cleared and the player is marked modified. Event
 * 201 opens UnitDetailScreen for the highlighted unit's weapons, and that screen's event 100
 * switches back here.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class UnitListScreen
extends Menu
{
	
	private static final int[]        rect = new int[4];
	/**
	 * Stays true unless a confirm succeeds, so callers can tell whether the roster was accepted.
	 */
	public  boolean                  cancelled = true;
	public  HeaderButton     headerButton = null;
	/**
	 * Shared placeholder; a slot holding it is empty.
	 */
	private static final Unit emptyUnit = new Unit();
	
	private final int[]       unitIds;
	private final int[]       unitIndices;
	private       Player            player;
	private       Unit        selectedUnit = null;
	private final int[]           weaponIds;
	
	
	public UnitListScreen(final Host host, final Player player, final Loadout loadoutPreset) {
		super(43, host, 34);
		this.headerButton = new HeaderButton(44, null, 35, null);
		this.player = player;
		this.unitIds = loadoutPreset.getShopUnitIds(player);
		this.weaponIds = loadoutPreset.getShopWeaponIds(player);
		UnitListScreen.emptyUnit.label = "No unit";
		UnitListScreen.emptyUnit.available = true;
		// Entry [0][0] of the shared unit image table is filled with the empty-slot icon, and row
		// 0 is created first if it is missing.
		if (Unit.unitImages[0] == null) {
			Unit.unitImages[0] = new Image[4];
		}
		Unit.unitImages[0][0] = ImageLoader.loadImage("/icons/emptyUnitWeapon.png");
		final int slotCount = player.units.length;
		this.unitIndices = new int[slotCount];
		for (int i = 0; i < slotCount; i++) {
			if (player.units[i] == null) {
				player.units[i] = UnitListScreen.emptyUnit;
				this.unitIndices[i] = -1;
			} else if (player.units[i].available) {
				this.unitIndices[i] = ArrayUtil.indexOf(player.units[i].id, this.unitIds, 0, this.unitIds.length);
			} else {
				this.unitIndices[i] = -1;
			}
		}
		
		super.addListener(this);
		setItems(player.units);
		
		super.addChild(new KeyHintBar(1, "Weapons", "Back"));
		super.addChild(this.headerButton);
	}
	
	
	public final boolean handleKey(final int raw, final int key) {
		if (dispatchKey(raw, key)) {
			invalidate();
			return true;
		}
		int unitIndex = this.unitIndices[super.selectedIndex];
		final int unitId;
		switch (key) {
		case 1: // left
			// selectedUnit is set by event 200, so a highlight must have been reported before keys
			// arrive; keys on unavailable units are consumed without any change.
			if (!this.selectedUnit.available) { return true; }
			if (++unitIndex < this.unitIds.length) {
				unitId = this.unitIds[unitIndex];
			} else {
				return true;
			}
			break;
		case 3: // right
			if (!this.selectedUnit.available) { return true; }
			// From -1 (the placeholder) right does nothing; from 0 it moves to -1.
			if (unitIndex > -1) {
				if (--unitIndex < 0) {
					unitId = -1;
				} else {
					unitId = this.unitIds[unitIndex];
				}
			} else {
				return true;
			}
			break;
		default:
			return super.handleKey(raw, key);
		}
		
		final Unit newItem;
		if (unitId == -1) {
			newItem = UnitListScreen.emptyUnit;
		} else {
			// Each spec from getUnitSpec gets this player as its owner and is marked available.
			newItem = GameMain.getUnitSpec((byte) unitId);
			newItem.setOwner(this.player);
			newItem.available = true;
		}
		// Example: replacing a unit priced 300 with one priced 500 changes credits by 300 - 500 =
		// -200.
		this.player.credits += this.selectedUnit.price - newItem.price; //adjust for changing units
		super.setItem(super.selectedIndex, newItem);
		// Read back from the list, so selectedUnit matches what the list stores.
		this.selectedUnit = (Unit) getItem(super.selectedIndex);
		this.unitIndices[super.selectedIndex] = unitIndex;
		
		invalidate();
		dispatchEvent(200, this.selectedUnit);
		return true;
	}
	
	
	public final boolean handleEvent(final UiComponent source, final int eventId, final Object arg) {
		// indexOf is computed for every event, but only event 200 uses it.
		final int index = indexOf(arg);
		switch (source.cid) {
		case 43:
			switch (eventId) {
			case 103:
				if (((Integer) arg).intValue() == 0) {
					if (this.player.credits >= 0) {
						boolean allowed = false;
						for (int i = 0; i < this.player.units.length; i++) {
							// Stops at the first real unit, leaving allowed true.
							if (allowed = !UnitListScreen.emptyUnit.equals(this.player.units[i])) {
								break;
							}
						}
						if (!allowed) {
							GameMain.createMenu(1, 18, this).runModal();
						} else {
							for (int i = 0; i < this.player.units.length; i++) {
								if (UnitListScreen.emptyUnit.equals(this.player.units[i])) {
									// Placeholders go back to null, so the roster keeps only real
									// units after the confirm.
									this.player.units[i] = null;
								}
							}
							this.cancelled = false;
							this.player.modified = true;
							sendEvent(false);
						}
					}
					return true;
				}
				return super.handleEvent(source, eventId, arg);
			case 200:
				this.selectedUnit = (Unit)
						getItem(index);
				this.headerButton.setText((this.selectedUnit.equals(UnitListScreen.emptyUnit) ? null : this.selectedUnit.getInfo(4)));
				this.headerButton.text = this.selectedUnit.label;
				return true;
			case 201:
				if (!this.selectedUnit.equals(UnitListScreen.emptyUnit)) {
					if (this.player.credits >= 0) {
						// A unit with no weapon slots shows menu 16 instead of opening the slot
						// editor.
						if (this.selectedUnit.slotCount < 1) {
							GameMain.createMenu(1, 16, this).runModal();
						} else {
							final Menu slotMenu = new UnitDetailScreen(this, this.player, this.selectedUnit, this.weaponIds);
							GameCore.setCurrentPanel(slotMenu);
							// After the panel changes, event 14 with value 3 and the player index
							// is queued and processed at once, then a full render follows.
							BattleCanvas.processEvents(BattleCanvas.queueEvent(14, 3, this.player.index, 0, 0));
							GameCore.render(true);
						}
					}
				}
				return true;
			default:
				return super.handleEvent(source, eventId, arg);
			}
		case 48:
			if (eventId == 100) {
				GameCore.switchPanel(this, source, true);
				return true;
			}
			break;
		default:
			break;
		}
		return super.handleEvent(source, eventId, arg);
	}
	
	
	public final boolean drawPart(final int viewportX, final int viewportY, final int pass) {
		final boolean done = super.drawPart(viewportX, viewportY, pass);
		if (pass != 1) { return done; }
		
		final boolean lowFunds = this.player.credits < 0;
		UiComponent.drawImageAt(
				UiComponent.graphics, ImageLoader.loadImage(lowFunds ? "/icons/CreditsRed.png" : "/icons/Credits.png"),
				36, 15, 20);
		// The credit number is placed 16 px to the right of the icon's x.
		drawStringWithColor(
				UiComponent.graphics, Integer.toString(this.player.credits),
				36 + 16, 13,
				20, (lowFunds ? 0xcc0000 : 0x42b442));
		
		UiComponent.drawBorder(UiComponent.graphics, 1, 0x2d2d2d, 5, 198, 232 - 2, 16);
		UiComponent.drawBorder(UiComponent.graphics, 3, 0x42b442, 4, 197, 233 - 1, 17 + 1);
		
		setGraphicsColor(UiComponent.graphics, 0x42b442);
		UiComponent.drawImageAt(UiComponent.graphics, GameMain.getIcon(this.player.faction), 0 + 4, 2, 20);
		UiComponent.drawImageAt(
				UiComponent.graphics,
				ImageLoader.loadImage("/renderedType/unitsTypeLarge.png"),
				36, 2, 20);
		return true;
	}
	
	
	/**
	 * Item painter callback: paints one unit row.
	 */
	public final boolean paintSlot(final int viewportX, final int viewportY, final int slotWidth, final int rowIndex) {
		final Unit item = (Unit) getItem(rowIndex);
		final boolean lowFunds = this.player.credits < 0;
		final boolean isRed = lowFunds && itemState >= 2;
		
		UiComponent.drawBorder(UiComponent.graphics, 1, getItemColor(itemState, 1),
				viewportX + 1, viewportY + 1,
				getSlotValue(7, 0), getSlotValue(7, 1) - 2);
		
		super.paintSlot(viewportX, viewportY, 2, rowIndex);
		// Rows with itemState below 2, and unavailable units, are drawn in the state colour
		// without arrows.
		if (itemState < 2 || !item.available) {
			drawStringWithColor(UiComponent.graphics, item.label,
					viewportX + getSlotValue(7, 6), viewportY + getSlotValue(7, 7),
					getSlotValue(7, 8), getItemColor(itemState, 0));
		} else {
			setGraphicsColor(UiComponent.graphics, 0x42b442);
			drawString(UiComponent.graphics, item.label,
					viewportX + getSlotValue(7, 6), viewportY + getSlotValue(7, 7),
					getSlotValue(7, 8));
			if (this.unitIndices[rowIndex] < this.unitIds.length - 1) {
				UiComponent.drawImageAt(UiComponent.graphics, images[1],
						viewportX + 231 - 5, viewportY + 16 - 3 + getSlotValue(7, 7),
						20);
			}
			if (this.unitIndices[rowIndex] > -1) {
				UiComponent.drawImageAt(UiComponent.graphics, images[3],
						viewportX + 3 - 1, viewportY + 16 - 3 + getSlotValue(7, 7),
						20);
			}
		}
		// A price is shown only for real, available units.
		if (item.available && !item.equals(UnitListScreen.emptyUnit)) {
			setGraphicsColor(UiComponent.graphics, (isRed ? 0xcc0000 : 0x42b442));
			drawString(UiComponent.graphics, Integer.toString(item.price),
					viewportX + 225 - 1, viewportY + 1 + 1, 24);
			UiComponent.drawImageAt(
					UiComponent.graphics,
					ImageLoader.loadImage(isRed ? "/icons/CreditsRed.png" : "/icons/Credits.png"),
					viewportX + 225 - 1 - getStringWidth(Integer.toString(item.price)) - 2, viewportY + 2 + 2, 24);
			setGraphicsColor(UiComponent.graphics, 0x42b442);
		}
		
		UiComponent.setClipRect(viewportX + 8, viewportY + 1, 25 - 2, 37 - 2, UnitListScreen.rect);
		UiComponent.drawImageAt(
				UiComponent.graphics, item.getIcon(),
				viewportX + 21, viewportY + 20,
				3);
		UiComponent.setClipSaved(UnitListScreen.rect, null);
		
		// Used slots sum slotCost over the non-null weapons, and the placeholder shows 0/0; for
		// example, costs of 1 and 2 in a 4-slot unit show 3/4.
		int weaponSlots = 0;
		int totalCost = 0;
		if (item != UnitListScreen.emptyUnit) {
			for (int i = 0; i < item.weapons.length; i++) {
				if (item.weapons[i] != null) {
					totalCost += item.weapons[i].slotCost;
				}
			}
			weaponSlots = item.slotCount;
		}
		
		setGraphicsColor(UiComponent.graphics, 0xffffff);
		drawString(UiComponent.graphics, "WEAPONS SLOTS",
				viewportX + getSlotValue(7, 6), viewportY + getSlotValue(7, 7) + 16,
				20);
		drawString(UiComponent.graphics, Integer.toString(totalCost) + "/" + weaponSlots,
				viewportX + 225 - 1, viewportY + getSlotValue(7, 7) + 16,
				24);
		
		return false;
	}
	
}
