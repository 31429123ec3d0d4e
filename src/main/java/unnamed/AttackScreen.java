/*
 * Draws a battle info bar whose content follows the cursor: nothing, a unit's stats, a special
 * ability's cost, an attack preview, a weapon's stats, or terrain stats. refreshMode picks the
 * draw mode from TileMap and BattleCanvas state and resizes the bar. layout places the bar and its
 * child WeaponMenu on the side away from the cursor. drawPart then draws the panel, the frame,
 * direction arrows and text rows. The static offsets read while drawing are written only by
 * layout, so layout must run before drawing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class AttackScreen extends UiComponent
{

	private static final int WIDTH = 136;
	private static final int HEIGHT = 41;
	private static final int INFO_PANEL_WIDTH = 68;
	private static final int INFO_ICON_MARGIN = 2;

	private static final int DRAW_MODE_BLANK = 0;
	private static final int DRAW_MODE_CURSOR_UNIT = 1;
	private static final int DRAW_MODE_MENU = 3;
	private static final int DRAW_MODE_STATS = 4;
	private static final int DRAW_MODE_TARGET_UNIT = 5;

	/**
	 * drawMode starts at 0 (blank), so a first refresh that also yields blank leaves the size
	 * loaded from slot set 46 unchanged.
	 */
	private static int drawMode, drawOffX, iconOffX, textOffX, selectorOffX, panelWidth;
	public static WeaponMenu panel = null;
	/**
	 * Scratch region that drawStats uses to save the clip with setClipRect and restore it with
	 * setClipSaved.
	 */
	private static final int[] tempRegion = new int[4];

	public final void refreshMode()
	{
		// Clearing flag 0 makes the menu mode show the hovered unit's summary until the panel sets
		// the flag again.
		panel.setFlag(0, false);

		int newDrawMode;
		// With no unit selected, an enemy under the cursor gives menu mode if activePlayer has
		// marked the cursor tile, otherwise stats. A unit of activePlayer gives cursor-unit mode,
		// and an empty tile gives blank only when cursorType is 0.
		if (TileMap.selectedUnit == null)
		{
			if (TileMap.hoveredUnit == null)
				newDrawMode = TileMap.cursorType == 0 ? DRAW_MODE_BLANK : DRAW_MODE_STATS;
			else
				newDrawMode = BattleCanvas.activePlayer.owns(TileMap.hoveredUnit) ? DRAW_MODE_CURSOR_UNIT : (BattleCanvas.activePlayer.marked[TileMap.cursorTile] ? DRAW_MODE_MENU : DRAW_MODE_STATS);
		}
		else
		{
			if (TileMap.hoveredUnit == null)
				newDrawMode = TileMap.cursorType == 0 ? DRAW_MODE_BLANK : DRAW_MODE_STATS;
			else
			{
				if (BattleCanvas.currentPlayer.owns(TileMap.hoveredUnit))
				{
					// Both branches point the panel at the hovered unit as attacker and defender;
					// only the mode differs, depending on whether the selected unit's special
					// applies to it.
					if (TileMap.selectedUnit.canUseSpecialOn(TileMap.hoveredUnit))
					{
						newDrawMode = DRAW_MODE_TARGET_UNIT;
						panel.setTargets(TileMap.hoveredUnit, TileMap.hoveredUnit);
					}
					else
					{
						newDrawMode = DRAW_MODE_CURSOR_UNIT;
						panel.setTargets(TileMap.hoveredUnit, TileMap.hoveredUnit);
					}
				}
				else
					newDrawMode = (TileMap.hoveredUnit.tileIndex != -1 && BattleCanvas.activePlayer.marked[TileMap.hoveredUnit.tileIndex]) ? DRAW_MODE_MENU : DRAW_MODE_STATS;
			}
		}

		// The stats mode uses 136x41 with a 68-wide info area, and every other mode uses 223x41
		// with 155. panelWidth keeps the info width for drawInfoRows.
		if (drawMode != newDrawMode)
		{
			drawMode = newDrawMode;

			int width, infoWidth;
			if (drawMode == DRAW_MODE_STATS)
			{
				width = WIDTH;
				infoWidth = INFO_PANEL_WIDTH;
			}
			else
			{
				width = 223;
				infoWidth = 155;
			}
			panelWidth = infoWidth;
			setSlotValue(0, 0, width);
			setSlotValue(0, 1, HEIGHT);
		}
	}

	public AttackScreen(BattleCanvas canvas)
	{
		super(-1);
		loadSlotsById(46);
		panel = new WeaponMenu(canvas);
		addChild(panel);
	}

	/**
	 * With the cursor on the left, the bar is right-aligned: width 223 gives x 17 and drawOffX
	 * 156. Otherwise x is -1, with drawOffX 2, selectorOffX 67, iconOffX 68 and textOffX 70.
	 * Returns whether the bar changed side or edge.
	 */
	public final boolean layout(boolean flag)
	{
		final boolean left = BattleCanvas.isCursorLeft(), down = BattleCanvas.isCursorLow();
		final int panelX = getSlotValue(0, 2);
		final int panelY = getSlotValue(0, 3);
		final int width = getSlotValue(0, 0);
		final int height = getSlotValue(0, 1);

		boolean movedX, moved;
		int newX, newY;
		if (left)
		{
			// The side changes only if the bar previously sat at x -1, the left position.
			movedX = panelX == -1;
			newX = 240 - width;

			drawOffX = width - 67;
			selectorOffX = drawOffX;
			iconOffX = 2;
			textOffX = 4;

			panel.setSlotValue(0, 2, 240 - panel.getSlotValue(0, 0));
		}
		else
		{
			movedX = panelX != -1;
			newX = -1;

			drawOffX = 2;
			selectorOffX = 65 + drawOffX;
			iconOffX = selectorOffX + 1;
			textOffX = drawOffX + 65 + 3;

			panel.setSlotValue(0, 2, -1);
		}

		// The bar goes to the bottom when exactly one of cursor-low and flag holds. The panel is
		// stacked just above it there (320 - panel height - bar height), or just below it at the
		// top (height - 1).
		if ((down && !flag) || (!down && flag))
		{
			moved = movedX || panelY == -1;
			newY = 320 - height;

			if (panel != null)
				panel.setSlotValue(0, 3, 320 - panel.getSlotValue(0, 1) - height);
		}
		else
		{
			moved = movedX || panelY != -1;
			newY = -1;

			panel.setSlotValue(0, 3, -1 + height);
		}
		invalidate();
		setSlotValue(0, 2, newX);
		setSlotValue(0, 3, newY);

		return moved;
	}

	/**
	 * Nonzero hints are handled by the superclass alone. Hint 0 draws the panel and then this bar,
	 * returning false only in blank mode.
	 */
	public final boolean drawPart(int x, int y, int renderHint)
	{
		switch (renderHint)
		{
			default:
				return super.drawPart(x, y, renderHint);

			case 0:
				panel.renderSelf();
				break;
		}

		// refreshMode chooses cursor-unit and menu modes only when a unit is hovered, which these
		// branches rely on.
		final Unit activeUnit =
			TileMap.hoveredUnit;
		drawFrame(
			2,
			4371522,
			x + 1,
			y + 1,
			getSlotValue(0, 0) - 2,
			getSlotValue(0, 1) - 2);

		drawSelection(x, y, graphics);

		switch (drawMode)
		{
			case DRAW_MODE_BLANK:
				return false;

			case DRAW_MODE_CURSOR_UNIT:
				drawInfoRows(
					activeUnit.label,
					"F",
					Integer.toString(Math.max(0, activeUnit.firepower)),
					"DEF",
					Integer.toString(activeUnit.defense),
					"EP",
					Integer.toString(activeUnit.experience));
				break;

			case DRAW_MODE_TARGET_UNIT:
				// The value reads cost/experience, e.g. a cost of 3 with 10 experience shows
				// "3/10".
				drawInfoRows(
					TypeNames.names[TileMap.selectedUnit.specialType],
					"EP",
					new StringBuffer().append(Unit.specialCosts[TileMap.selectedUnit.specialType]).append('/').append(TileMap.selectedUnit.experience).toString(),
					null, null, null, null);
				break;

			case DRAW_MODE_MENU:
				if (panel.isFlagSet(0))
				{
					switch (panel.selectedIndex)
					{
						// Sums firepower and range over ready weapons. Example: ready weapons with
						// firepower 5 and 4 against defense 3 on terrain worth 2 give TD 4, never
						// below 0.
						case 0:
							int td = 0;
							int dv = 0;
							Weapon weapon;
							for (int i = 0; i < panel.attacker.weapons.length; i++)
							{
								if ((weapon = panel.attacker.weapons[i]) == null
									|| !weapon.ready)
									continue;
								td += weapon.firepower;
								dv += weapon.range;
							}
							final int defense =
								panel.defender.defense +
								TileMap.terrainDefense(
									panel.defender.tileIndex);

							drawInfoRows(
								"START ATTACK",
								"TD",
								Integer.toString(Math.max(0, td - defense)),
								"DV",
								Integer.toString(dv),
								null, null);
							return true;

						case 1:
							drawInfoRows(
								TypeNames.names[panel.attacker.specialType],
								"EP",
								new StringBuffer().append(Unit.specialCosts[panel.attacker.specialType])
										.append('/').append(panel.attacker.experience).toString(),
								null, null, null, null);
							return true;

						default:
							// Indices from 2 upward map to panel items through getItem.
							final Weapon selectedWeapon =
								panel.getItem(panel.selectedIndex);
							drawInfoRows(
								selectedWeapon.label,
								"D", Integer.toString(selectedWeapon.firepower),
								"RL", Integer.toString(selectedWeapon.reloadTime),
								null, null);
							return true;
					}
				}

				drawInfoRows(
					activeUnit.label,
					"F",
					Integer.toString(Math.max(0, activeUnit.firepower)),
					"DEF",
					Integer.toString(activeUnit.defense),
					null, null);
				break;

			case DRAW_MODE_STATS:
				drawStats(graphics);
				return true;
		}

		return true;
	}

	/**
	 * Paints the arrows sprite's base frame at the bar's draw offset. It then repaints that sprite
	 * once per placed enemy of the selected unit's owner, and the cursor sprite once per
	 * markedUnitIds entry, using frame 1 plus the direction. A vertical divider at selectorOffX
	 * closes the bar.
	 */
	private static final void drawSelection(int offX, int offY, Graphics graphics)
	{
		Sprite cursorSprite;

		// Base frame
		final Sprite arrowsSprite =
			BattleCanvas.sprites[0];
		arrowsSprite.setPosition(
			offX + drawOffX,
			offY + 1 + 1);
		arrowsSprite.setFrame(0);
		arrowsSprite.paint(graphics);

		// Mark neighbouring enemy units
		if (TileMap.selectedUnit != null)
		{
			final Unit[] enemyUnits =
				BattleCanvas.getOpponent(TileMap.selectedUnit.owner).units;
			final int unitTile =
				TileMap.selectedUnit.tileIndex;
			for (int j = 0; j < enemyUnits.length; j++)
			{
				Unit enemy;
				int enemyTile;
				if ((enemy = enemyUnits[j]) == null
					|| (enemyTile = enemy.tileIndex) < 0)
					continue;
				// A direction of -1 becomes frame 0, the base frame; only results below -1 are
				// skipped.
				int direction = 1 + TileMap.directionBetween(unitTile, enemyTile);
				if (direction < 0)
					continue;

				arrowsSprite.setFrame(direction);
				arrowsSprite.paint(graphics);
			}

			// Mark the tiles in the marked list
			cursorSprite =
				BattleCanvas.sprites[1];
			cursorSprite.setPosition(
				offX + drawOffX,
				offY + 1 + 1);

			for (int i = 0; i < BattleCanvas.markedUnitIds.length; i++)
			{
				// Each markedUnitIds entry is passed to directionBetween in place of a tile.
				final int direction = 1 + TileMap.directionBetween(unitTile, BattleCanvas.markedUnitIds[i]);
				if (direction < 0)
					continue;

				cursorSprite.setFrame(direction);
				cursorSprite.paint(graphics);
			}
		}

		setDrawColor(4371522);
		drawLine(
			offX + selectorOffX,
			offY + 1,
			offX + selectorOffX,
			offY + HEIGHT - 1);
	}


	/**
	 * Draws the cursor tile's 20x20 image clipped, with a divider at its right edge. For non-zero
	 * tile types it adds DEF from tileStat column 0 on the top row and F from column 3 sixteen
	 * pixels lower.
	 */
	private final void drawStats(Graphics graphics)
	{
		final int offX = getSlotValue(0, 2),
		offY = getSlotValue(0, 3);

		int arrowX = offX + iconOffX + 20;
		int arrowY = offY + 1 + 1;

		// Divider line right of the tile icon
		graphics.setColor(4371522);
		graphics.drawLine(
			arrowX,
			arrowY,
			arrowX,
			offY + getSlotValue(0, 1));

		int xRef = offX + iconOffX, yRef = arrowY;
		setClipRect(
			xRef,
			yRef,
			20,
			20,
			tempRegion);
		drawImageOnScreen(
			TileMap.tileImages[TileMap.cursorType],
			xRef,
			yRef,
			Graphics.LEFT | Graphics.TOP);
		// Restores the clip saved before drawing the tile image.
		setClipSaved(tempRegion, null);

		if (TileMap.cursorType != 0)
		{
			arrowX += INFO_ICON_MARGIN;
			// The label's drawn width plus the margin places the value just after the label.
			int valueX = arrowX + (INFO_ICON_MARGIN + drawStringWithColor(graphics, "DEF", arrowX, arrowY, 20, 4371522));
			drawStringOnScreen(Integer.toString(TileMap.tileStat(TileMap.cursorType, 0)), valueX, arrowY, 20, 16777215);

			arrowX = offX + iconOffX + 20 + INFO_ICON_MARGIN;
			arrowY = offY + 2 + 16;
			valueX = arrowX + (INFO_ICON_MARGIN + drawStringOnScreen("F", arrowX, arrowY, 20, 4371522));
			drawStringWithColor(graphics, Integer.toString(TileMap.tileStat(TileMap.cursorType, 3)), valueX, arrowY, 20, 16777215);
		}
	}

	/**
	 * Draws the title near the top and one row at offY + 23; each pair appears only when its value
	 * is non-null. Pairs sit at textOffX, centred on textOffX + panelWidth/2 (e.g. +77 for 155),
	 * or ending at textOffX + panelWidth.
	 */
	private final void drawInfoRows(String title, String fName, String fValue, String dName, String dValue, String epName, String epValue)
	{
		final int offX = getSlotValue(0, 2);
		final int offY = getSlotValue(0, 3);
		int y = offY + 1 + 1;
		drawStringWithColor(graphics, title, offX + textOffX, y, 20, 4371522);

		// Body
		y = offY + HEIGHT - 16 - 2;

		int x, stringWidth;
		// Left-aligned values
		if (fValue != null)
		{
			x = offX + textOffX;
			stringWidth = INFO_ICON_MARGIN + drawStringWithColor(graphics, fName, x, y, 20, 4371522);
			drawStringWithColor(graphics, fValue, x + stringWidth, y, 20, 16777215);
		}
		// Center-aligned values
		if (dValue != null)
		{
			x = offX + textOffX + panelWidth / 2 - getStringWidth(
					dName + " " + dValue) / 2;
			stringWidth = INFO_ICON_MARGIN + drawStringWithColor(graphics, dName, x, y, 20, 4371522);
			drawStringWithColor(graphics, dValue, x + stringWidth, y, 20, 16777215);
		}
		// Right-aligned values
		if (epValue != null)
		{
			x = offX + textOffX + panelWidth - getStringWidth(
					epName + " " + epValue);
			// Unlike the other pairs, no margin is added here; the space counted in the measured
			// width sets the right edge.
			stringWidth = drawStringWithColor(graphics, epName, x, y, 20, 4371522);
			drawStringWithColor(graphics, epValue, x + stringWidth, y, 20, 16777215);
		}
	}

}
