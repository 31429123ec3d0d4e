/*
 * Shows the weapons of an attacking unit against a target and turns row presses into game events.
 * setTargets picks a menu state from the unit pair, builds header rows followed by weapon labels,
 * marks which weapons can fire and sizes the panel, and drawPart and paintSlot then draw those
 * rows. In state 3, event 201 raises 23100 or 23101 for the two header rows or sets a weapon row's
 * ready value; indices at or past headerCount map to weapon slots.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class WeaponMenu extends OptionsBase {

	/**
	 * 0 hidden, 1 a unit against itself without a usable special, 2 special on itself, 3 attack on
	 * another unit.
	 */
	public int menuState = 0;
	public Unit attacker;
	public Unit defender;
	private int headerCount;

	public WeaponMenu(BattleCanvas main) {
		super(8, null, 7);
		addListener(this);
		addListener(main);

		// Stays hidden until setTargets finds a target.
		setFlag(0, false);
	}

	public final boolean handleEvent(UiComponent component, int event, Object data) {
		// Matches by cid, so any component with this cid is handled here.
		if (component.cid == cid) {
			switch (event) {
			case 201:
				if (menuState == 3) {
					int idx = selectedIndex;
					switch (idx) {
					case -1:
						break;
					// Fire!
					case 0:
						// True is returned even when countWeapons(2) is 0, so the press is
						// consumed with no event.
						if (attacker.countWeapons(2) > 0)
							dispatchEvent(23100, null);
						return true;
					// SPECIAL
					case 1:
						dispatchEvent(23101, null);
						return true;
					// weapon rows toggle their selection
					default:
						Weapon weapon = getItem(idx);
						// ready becomes the inverse of weapon flag 2, the flag paintSlot marks
						// with an icon.
						weapon.ready = ! weapon.isFlagSet(2);
					}
				}
				invalidate();
				return true;
			case 200:
				BattleCanvas.overlay.invalidate();
				invalidate();
				return true;
			default:
			}
		}
		return super.handleEvent(component, event, data);
	}

	public final void setTargets(Unit unit, Unit destination) {
		this.attacker = unit;
		this.defender = destination;
		boolean oneVisible = false;
		if (defender == attacker && attacker != null) {
			if (attacker.canUseSpecialOn(destination)) {
				menuState = 2;
				loadSlotsById(7);
				oneVisible = true;
			} else {
				menuState = 1;
				setSlotValue(0, 1, 5 + unit.getWeaponCount() * 17);
			}
		} else {
			if (destination == null) {
				menuState = 0;
			} else {
				oneVisible = true;
				menuState = 3;
				loadSlotsById(7);
			}
		}

		Vector buffer = new Vector();
		switch (menuState) {
		case 0:
			setFlag(0, false);
			return;
		case 3:
			buffer.addElement("Fire!");
			buffer.addElement("SPECIAL");
			oneVisible = true;
			break;
		case 2:
			buffer.addElement("SPECIAL");
			buffer.addElement(TypeNames.names[unit.specialType]);
			break;
		case 1:
		default:
			break;
		}

		setFlag(0, true);
		invalidate();
		this.headerCount = buffer.size();

		for (int i = 0; i < unit.weapons.length; i++) {
			Weapon item = unit.getWeapon(i);
			if (item != null) {
				buffer.addElement(item.label);
				boolean enabled = false;
				if (menuState == 3) {
					// In state 3 a weapon is ready only with flag 3 set and canHit true for the
					// tile distance, told whether the target tile is hidden from the unit; in
					// other states each weapon's ready is cleared.
					enabled = item.isFlagSet(3)
							&& item.canHit(TileMap.distance(
									unit.tileIndex, destination.tileIndex),
									! unit.isVisible(destination.tileIndex));
				} 
				item.ready = enabled;
			}
		}

		String[] arr = new String[buffer.size()];
		buffer.copyInto(arr);
		setItems(arr);

		if (menuState == 3) {
			setItemEnabled(0, unit.countWeapons(2) > 0);
			setItemEnabled(1, unit.canUseSpecialOn(destination));

			int i = this.headerCount;
			while (i < getItemCount()) {
				setItemEnabled(i, attacker.getWeaponSlot(
						i - this.headerCount).ready);

				i++;
			}

		}

		// Rows of 16 pixels with 1-pixel gaps plus 5 of padding, and 4 more when headers show.
		// Example: 2 headers and 3 weapons give 5 + 80 + 4 + 4 = 93.
		int height = 5 + 16 * getItemCount() + 1 * (getItemCount() - 1);
		if (oneVisible) {
			height += 4;
		}
		setSlotValue(0, 1, height);
		updateLayout();
	}

	public final boolean drawPart(int x, int y, int type) {
		if (type == 0) {
			// Rows start at slot 7 offsets and advance by slot 7 entry 5; after the two header
			// rows come a fixed 18-pixel step, a separator across the frame width inset by one
			// pixel, and 2 more pixels.
			x += getSlotValue(7, 2);
			y += getSlotValue(7, 3);

			int adv = getSlotValue(7, 5);
			if (menuState == 3 || menuState == 2) {
				itemState = getItemState(0);
				drawItemAt(x, y, 0);
				y += adv;

				itemState = getItemState(1);
				drawItemAt(x, y, 1);
				y += 18;

				UiComponent.setDrawColor(6776679);
				drawLine(x + getSlotValue(2, 6) + 1, y, x
						+ getSlotValue(2, 6) + getSlotValue(2, 8) - 1, y);

				y += 2;
			}

			int i = this.headerCount;
			while (i < getItemCount()) {
				itemState = getItemState(i);
				drawItemAt(x, y, i);
				y += adv;
				i++;

			}

			return true;
		}

		return super.drawPart(x, y, type);
	}

	private int getItemState(int i) {
		// State 1 gives 1 for weapons with flag 4 and 0 otherwise; state 3 gives 2 for the
		// selected row, 0 for disabled ones, 1 for the rest; states 0 and 2 always give 1.
		switch (menuState) {
		case 1:
			if (attacker.getWeaponSlot(i).isFlagSet(4)) {
				return 1;
			}
			break;
		case 3:
			if (selectedIndex == i) {
				return 2;
			}

			if (disabled[i]) {
				return 0;
			}
			return 1;
		case 0:
		default:
			return 1;
		}

		return 0;
	}

	public final boolean paintSlot(int x, int y, int w, int idx) {
		int state = itemState;
		UiComponent.drawBorder(UiComponent.graphics, 1, getItemColor(
				state, 1), x, y, getSlotValue(7, 0), getSlotValue(7,
				1));
		// Weapon rows in state 3 leave 8 pixels for the selection icon, and state 1 rows indent by
		// 5.
		if (menuState == 3 && idx >= headerCount) {
			Weapon item = getItem(idx);
			if (item.isFlagSet(2)) {
				UiComponent.drawImageAt(
						UiComponent.graphics,
						ImageLoader
								.loadImage(state == 2 ? "/icons/arrowRightActive.png"
										: "/icons/selectedWeapon.png"), x + 1,
						y + 8, Graphics.VCENTER | Graphics.LEFT);

			}

			x += 8;

		} else if (menuState == 1) {
			x += 5;
		}

		drawStringWithColor(UiComponent.graphics, (String) super.getItem(idx), x
				+ getSlotValue(7, 6), y + getSlotValue(7, 7),
				getSlotValue(7, 8), getItemColor(state, 0));

		return false;
	}

	public final Weapon getItem(int i) {
		// Only valid for idx at or past headerCount, since header rows have no weapon.
		return attacker.getWeaponSlot(i - headerCount);
	}

}
