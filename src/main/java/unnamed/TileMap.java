package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import lieblinx.armoredforces.Browseable;

public final class TileMap extends Board implements Browseable {
	public static final int[] neighbourOffsets = new int[4]; // 0-1-2-3 = N-E-S-W
	public static byte[] tileTypes;
	public static byte[] tileOwners;
	// image file suffixes, indexed by neighbour mask (the letters name the connected sides)
	private static final String[] tileSuffixes = {
		"o", // 0: no connected neighbours
		"n", // 1: north
		"e", // 2: east
		"ne", // 3: north and east
		"s", // 4: south
		"ns", // 5: north and south
		"es", // 6: east and south
		"nes", // 7: north, east and south
		"w", // 8: west
		"nw", // 9: north and west
		"ew", // 10: east and west
		"new", // 11: north, east and west
		"sw", // 12: south and west
		"nsw", // 13: north, south and west
		"esw", // 14: east, south and west
		"nesw" // 15: all neighbours
	};
	public static final Image[] tileImages = new Image[15]; // base tile images by type
	public static Image[][] tileSprites; // background and coast sprite of each tile
	public static byte[] fogState;
	public static int tileCount;
	public static int cursorTile;
	public static Unit[] units; // units by tile index (where 0 is top left)
	public static Unit hoveredUnit;
	public static byte cursorType;
	public static Unit selectedUnit;
	public static int selectedIndex;
	public static int[][] alternateTiles; // per tile type: pairs of replacement frame and transform by neighbour mask
	/**
	 * Stats read here: 0 terrain defense, 1 movement bits a tile allows, 2 income, 3 movement
	 * cost, 4 compared in connects to decide which side of a border draws the edge.
	 */
	public static int[][] tileStats; // tile stats, indexed by stat and tile type
	public static int[] tileColors; // minimap colour by tile type
	private static TileMap instance;

	/**
	 * @param requestedStat tile stat to request
	 * @param type the type of tile (index)
	 * @return value of the requested stat for the given tile
	 */
	public static final int tileStat(byte type, int requestedStat) { return tileStats[requestedStat][type]; }

	public final int[] getFrameIndices() { return null; }

	public final String toString() { return "Map"; }

	/**
	 * Loads images for tiles set. If tiles are null they are copied from defaultTiles and all owners are set to -1.
	 * 
	 * @param tileTypes type of each tile
	 * @param owners owning player of each tile, -1 for none
	 */
	public final void init(byte[] tileTypes, byte[] owners) {
		ImageLoader.openGroup(4);
		// rowOf, columnOf, neighbourIndex and direction read the width through instance, so it is
		// set before anything below uses them.
		instance = this;
		if (tileTypes == null) {
			// Copied, so setTile never alters defaultTiles, which renderMinimap still draws.
			TileMap.tileTypes = new byte[defaultTiles.length];
			System.arraycopy(defaultTiles, 0, TileMap.tileTypes, 0, defaultTiles.length);
			TileMap.tileCount = TileMap.tileTypes.length;
			TileMap.tileOwners = new byte[tileCount];
			for (int i=0; i<tileCount; i++)
				tileOwners[i] = -1;
		}else {
			TileMap.tileTypes = tileTypes;
			TileMap.tileCount = TileMap.tileTypes.length;
			// The given arrays are kept as they are, so setTile writes into the caller's array.
			TileMap.tileOwners = owners;
		}

		// setup neighbour look up table
		neighbourOffsets[0] = -width; // north
		neighbourOffsets[1] = 1;      // east
		neighbourOffsets[2] = width;  // south
		neighbourOffsets[3] = -1;     // west
		units = new Unit[tileCount];
		fogState = new byte[tileCount];
		// main tile images (used to create sprites)
		for (byte i=1; i<tileImages.length; i++) {
			// Type 0 is never loaded, because tileTypeAt uses it for off-map indices. Mask 15
			// gives each type's fully connected image, used by setTile and as the coast layer.
			if (tileImages[i] == null)
				tileImages[i] = loadTileImage(i, (byte) 15);
		}
		// the merged sprites
		tileSprites = new Image[tileCount][2];
		// Ascending order matters: computeSprites only reuses images of lower indices, which must
		// already be filled.
		for (int i=0; i<tileCount; i++)
			computeSprites(i);
		ImageLoader.closeGroup(4, true);
	}

	/**
	 * @param index
	 * @param newType
	 */
	public static final void setTile(int index, byte newType) {
		// Only this tile is reset to its plain image with no second part. Neighbours keep the
		// sprites computed for the old type.
		tileTypes[index] = newType;
		tileSprites[index][0] = tileImages[newType];
		tileSprites[index][1] = null;
	}

	private static byte tileTypeAt(int index) { 
		// Off-map indices read as type 0, which connects treats as connected.
		return index >=0 && index < tileCount ? tileTypes[index] : 0; 
	}

	/**
	 * @param index index of tile in the tile map
	 * @return map row the given index is located at
	 */
	public static final int rowOf(int index) { return index / instance.width; }

	/**
	 * @param index index of tile in the tile map
	 * @return map column the given index is located at
	 */
	public static final int columnOf(int index) { return index % instance.width; }

	/**
	 * Computes/picks best suitable sprites for the tile with the given index.
	 * The sprites are composed of a (rendered/loaded) background and coast part.
	 * Background can be duplicated in the coast part if exactly the same image is needed.
	 * @param index index of tile in the map
	 */
	private static void computeSprites(int index) {
		// Slot 0 ends up holding either the tile's own image (slot 1 stays null) or the full image
		// of a bordering type, with the tile's own masked image in slot 1.
		byte myType = tileTypeAt(index);
		byte neighbourState = neighbourMask(index);
		byte neighbourLayer = 0;
		// neighbourLayer is the first non-ignored type among unconnected neighbours, checked N, E,
		// S, W. Example: south type 4 and west type 1 give 1, since filterEdge drops 4.
		int spriteFrame = 0;
		// find different neighbours and remember their types
		// some neighbour types are ignored (see filterEdge)
		if ((neighbourState & 1) != 1) // north
			neighbourLayer = filterEdge(neighbourLayer, neighbourTileType(index, 0));
		if ((neighbourState & 2) != 2) // east
			neighbourLayer = filterEdge(neighbourLayer, neighbourTileType(index, 1));
		if ((neighbourState & 4) != 4) // south
			neighbourLayer = filterEdge(neighbourLayer, neighbourTileType(index, 2));
		if ((neighbourState & 8) != 8) // west
			neighbourLayer = filterEdge(neighbourLayer, neighbourTileType(index, 3));
		if (neighbourLayer != 0)
			spriteFrame = 15;
		// background
		if (neighbourLayer == 0) { // check if there is tile with same inner type AND same neighbourState
			// An earlier tile with the same type and mask already holds this image, in slot 0 or,
			// if it has a layer, in slot 1.
			for (int i=0; i<index; i++) {
				if (tileTypeAt(i) == myType && neighbourMask(i) == neighbourState) {
					if (tileSprites[i][1] == null) // copy background
						tileSprites[index][0] = tileSprites[i][0];
					else // share background sets
						tileSprites[index][0] = tileSprites[i][1];
					return;
				}else
					continue;
			}
			tileSprites[index][0] = loadTileImage(myType, neighbourState);
			return;
		}else {
			boolean shared = false;
			// An earlier tile with the same layer type has already loaded the same layer image.
			for (int i=0; i<index; i++) {
				byte otherState = neighbourMask(i);
				byte type = 0;
				int frame = 0;
				if ((otherState & 1) != 1) // north
					type = filterEdge(type, neighbourTileType(i, 0));
				if ((otherState & 2) != 2) // east
					type = filterEdge(type, neighbourTileType(i, 1));
				if ((otherState & 4) != 4) // south
					type = filterEdge(type, neighbourTileType(i, 2));
				if ((otherState & 8) != 8) // west
					type = filterEdge(type, neighbourTileType(i, 3));
				if (type != 0)
					frame = 15;
				if (neighbourLayer == type && frame == spriteFrame) {
					// share sprites - background & coast
					tileSprites[index][0] = tileSprites[i][0];
					shared = true;
					break;
				}else
					continue;
			}
			if (!shared)
				tileSprites[index][0] = loadTileImage(neighbourLayer, (byte) spriteFrame);
		}
		// Slot 1 holds the tile's own type and mask, shared with any earlier tile of that kind
		// that has one.
		for (int i=0; i<index; i++) {
			if (tileTypeAt(i) == myType && neighbourMask(i) == neighbourState) {
				if (tileSprites[i][1] != null) { // share background sets
					tileSprites[index][1] = tileSprites[i][1];
					break;
				}
				continue;
			}else
				continue;
		}
		if (tileSprites[index][1] == null) // load background set
			tileSprites[index][1] = loadTileImage(myType, neighbourState);
	}

	/**
	 * @param index index of tile in the map
	 * @param direction 0-3 = N-E-S-W
	 * @return type id of the neighbour tile in the given direction
	 */
	private static final byte neighbourTileType(int index, int direction) {
		return tileTypeAt(neighbourIndex(index, direction));
	}

	/**
	 * @param layer first layer to compare
	 * @param neighbourType layer to add or cut
	 * @return layer if already set, otherwise neighbourType unless it is one of the ignored types
	 */
	private static final byte filterEdge(byte layer, byte neighbourType) {
		// Only the first non-ignored type counts: once layer is nonzero, later neighbours change
		// nothing.
		if (layer == 0)
			switch (neighbourType) {
				case 4:
				case 5:
				case 6:
				case 8:
				case 9:
				case 10:
				case 11:
					return 0;
				default:
					return neighbourType;
			}
		return layer;
	}

	/**
	 * Loads the tile image for the given type and neighbourhood, using the alternate frame and transform
	 * defined for it, if any.
	 * @param type type id of the tile
	 * @param neighbourState tile's neighbourhood state value (defines 4 neighbour tiles as binary mask)
	 * @return transformed tile image
	 */
	private static Image loadTileImage(byte type, byte neighbourState) { 
		byte transform = 0;
		// alternate holds pairs per mask: [mask*2] is the replacement frame (-1 for none) and
		// [mask*2+1] the transform. Example: mask 5 reads entries 10 and 11, and a shorter array
		// leaves mask 5 unchanged.
		int[] alternate = alternateTiles[type];
		if (alternate != null && alternate.length > neighbourState*2 && alternate[neighbourState*2] > -1) {
			transform = (byte) alternate[neighbourState*2+1];
			neighbourState = (byte) alternate[neighbourState*2];
		}
		// Example: type 3 with mask 5 loads "/Tiles/3/ns.png".
		Image image = ImageLoader.loadImage(new StringBuffer().append("/Tiles/").append(type)
				.append("/").append(tileSuffixes[neighbourState]).append(".png").toString(), true, true);
		return ImageLoader.transform(image, transform); 
	}

	/**
	 * @param me my type
	 * @param neighbour type of neighbour tile
	 * @return true if both tiles are treated as connected (no edge drawn between them)
	 */
	private static final boolean connects(byte me, byte neighbour) {
		// Off-map (0), the same type, and the pair 4/14 always connect. A passable neighbour (6,
		// 9, 14) connects to any non-water tile. Otherwise only the tile with strictly lower stat
		// 4 connects, and equal values draw the edge on both sides.
		if (neighbour != 0 && neighbour != me 
				&& !(neighbour == 14 && me == 4) && !(neighbour == 4 && me == 14))
			if (isPassable(neighbour) && !isWater(me))
				return true;
			else if (tileStat(me, 4) >= tileStat(neighbour, 4))
				return false;
		return true;
	}

	/**
	 * @return true if the given type can be passed
	 */
	private static final boolean isPassable(int tiletype) {
		switch (tiletype) {
			case 6:
			case 9:
			case 14:
				return true;
			default:
		}
		return false;
	}

	/**
	 * @param tiletype
	 * @return true if tile is watery (like sea, shore etc.)
	 */
	private static final boolean isWater(int tiletype) {
		switch (tiletype) {
			case 4:
			case 14:
				return true;
			default:
		}
		return false;
	}

	/**
	 * Finds 4 neighbours of the tile with the given index 
	 * and returns a binary number, that represents which neighbours are connected - bit 0-3 = N-E-S-W.
	 * <br><br>
	 * Example: NES has binary 0111, as the western tile (W) is not connected.
	 * @param index index of tile in the map
	 * @return binary mask that represents 4 nearby tile connections. 
	 */
	private static final byte neighbourMask(int index) {
		// Example: connected north and south only gives 1|4 = 5, whose suffix is "ns".
		byte neighbourMask = 0;
		byte type = tileTypeAt(index);
		if (connects(type, tileTypeAt(neighbourIndex(index, 0)))) // north
			neighbourMask = 1;
		if (connects(type, tileTypeAt(neighbourIndex(index, 1)))) // east
			neighbourMask = (byte) (neighbourMask | 2);
		if (connects(type, tileTypeAt(neighbourIndex(index, 2)))) // south
			neighbourMask = (byte) (neighbourMask | 4);
		if (connects(type, tileTypeAt(neighbourIndex(index, 3)))) // west
			neighbourMask = (byte) (neighbourMask | 8);
		return neighbourMask;
	}

	/**
	 * Places the unit at the given tile index and links the tile with the unit.
	 * @param unit unit to link with tile
	 * @param index index of tile in map's tile buffer
	 * @see TileMap#moveUnit(Unit, int, boolean)
	 * @see TileMap#removeUnit(Unit)
	 */
	public static final void placeUnit(Unit unit, int index) {
		// Index -1 only records that the unit is off the map, and no slot is written.
		if (index > -1)
			units[index] = unit;
		unit.tileIndex = index;
	}

	/**
	 * Removes the given unit from the tile set, setting its tileIndex to -1.
	 * 
	 * @param unit unit to unlink from tile
	 */
	public static final void removeUnit(Unit unit) {
		int p = unit.tileIndex;
		// Requires a placed unit; the unit found in that slot is the one reset.
		units[p].tileIndex = -1;
		units[p] = null;
	}

	/**
	 * Removes the unit from the former tile and puts it on the new one. Furthermore this function updates movesLeft value (for the caller unit).
	 * 
	 * @param unit unit to move
	 * @param newIndex 
	 * @param recalcMovements whether to recalculate movements after moving (unit can be spawned instead)
	 */
	public static final void moveUnit(Unit unit, int newIndex, boolean recalcMovements) {
		final int old;
		if ((old = unit.tileIndex) > -1)
			units[old] = null;
		units[newIndex] = unit;
		unit.tileIndex = newIndex;
		// A unit coming from -1 is being spawned and keeps its movesLeft.
		if (recalcMovements && old > -1)
			unit.movesLeft = unit.movePointsAt(newIndex);
	}

	/**
	 * Finds Unit that is located at given tile index. 
	 * 
	 * @param index index of tile on the board
	 * @return an existing Unit if found, otherwise null
	 */
	public final static Unit unitAt(int index) {
		if (index >= 0 && index < tileCount)
			return units[index];
		return null;
	}

	private static void setFogState(int index, byte state) {
		// Marking 1 on a tile already at 2 gives 3, so a tile both in range and attackable keeps
		// both marks.
		if (state == 1 && fogState[index] == 2)
			state = 3;
		fogState[index] = state;
	}

	private static void clearFog() {
		// -1 means no highlight.
		for (int i=0; i<tileCount; i++)
			fogState[i] = -1;
	}

	/**
	 * @param movementType movement type to check whether target tile is accessible with
	 * @param tileIndex index of tile on the board
	 * @return movement cost of the tile (according to its type), -1 if blocked
	 */
	public final static int movementCost(int movementType, int tileIndex) {
		byte type = tileTypeAt(tileIndex);
		// Movement type bit 2 costs a flat 100 on any tile, without the allowsMovement check.
		if ((movementType & 2) == 2)
			return 100;
		if (allowsMovement(movementType, type))
			return tileStat(type, 3);
		return -1;
	}

	/**
	 * @param type movement type to check with
	 * @param tiletype tile to check
	 * @return true if tile is passable for the movement type
	 */
	private static final boolean allowsMovement(int type, byte tiletype) {
		// Every bit of the movement type must be in stat 1: type 3 needs both bits 1 and 2.
		if ((tileStat(tiletype, 1) & type) == type)
			return true;
		return false;
	}

	/**
	 * Fills the unit's reachCounts array with the moves left on each tile (-1 if not reached)
	 * and marks the reached tiles for the player.
	 * @param player player whose tiles get marked
	 * @param unit unit to check reachability for
	 */
	public static final void markReachable(Player player, Unit unit) {
		for (int i=0; i<tileCount; i++)
			unit.reachCounts[i] = -1;
		// The start tile gets the full maxMoves, not movesLeft.
		unit.reachCounts[unit.tileIndex] = unit.maxMoves;
		player.marked[unit.tileIndex] = true;
		markReachableFrom(player, unit, unit.tileIndex, unit.maxMoves);
	}

	/**
	 * Fills distances array of the unit object.
	 * 
	 * @param u unit to calculate distances for
	 */
	public static final void computeDistances(Unit u) {
		if (u.tileIndex > -1) {
			// Both arrays are sized once, on the first call, for the current tileCount. Unplaced
			// units are skipped.
			if (u.distances == null) {
				u.distances = new int[tileCount];
				u.seen = new boolean[tileCount];
			}
			for (int i=0; i<tileCount; i++)
				u.distances[i] = TileMap.distance(u.tileIndex, i);
		}
	}

	/**
	 * @param startIndex
	 * @param endIndex
	 * @return direction from the starting point to the end point (0-11 clockwise, 0 = north), -1 if both are equal
	 */
	public final static int directionBetween(int startIndex, int endIndex) {
		final int endX = endIndex % instance.width, endY = endIndex / instance.width;
		final int startX = startIndex % instance.width, startY = startIndex / instance.width;
		final int dy = Math.abs(endY - startY), dx = Math.abs(endX - startX);
		// The minor axis as a percentage of the major one, with guards against dividing by zero.
		// Example: dx 1 and dy 6 give 16, below 20, so the result snaps to north or south.
		final int ratio = dx <= dy ? (dy > 0? dx * 100 / dy :0) : (dx > 0? dy * 100 / dx :0);
		if (endX == startX && endY == startY)
			return -1;
		// Y grows downwards, so endY <= startY is northward. Cardinal results are 0, 3, 6 and 9,
		// and exact diagonals fall into the dx <= dy branch.
		if (endX >= startX)
			if (endY <= startY)
				if (dx <= dy)
					return ratio < 20? 0: 1;
				else
					return ratio < 20? 3: 2; 
			else
				if (dx <= dy)
					return ratio < 20? 6: 5;
				else
					return ratio < 20? 3: 4;
		else
			if (endY <= startY)
				if (dx <= dy)
					return ratio < 20? 0: 11;
				else
					return ratio < 20? 9: 10;
			else
				if (dx <= dy)
					return ratio < 20? 6: 7;
				else
					return ratio < 20? 9: 8;
	}

	/**
	 * Spreads the moves of the unit from the given tile to its neighbours, one move per tile.
	 * A neighbour is entered only if it is reached with more moves than before.
	 * Tiles that block the unit's movement type are reached and marked, but not passed.
	 * 
	 * @param player player whose tiles get marked
	 * @param unit unit to check movements from
	 * @param startIndex index of tile to start from
	 * @param remainingMoves moves left on the start tile
	 */
	private static final void markReachableFrom(Player player, Unit unit, int startIndex, int remainingMoves) {
		// Each step costs one move whatever the terrain. A tile is re-entered only with strictly
		// more moves, which ends the recursion.
		if (remainingMoves > 0)
			for (int d=0; d<4; d++) { // all directions
				int ni = TileMap.neighbourIndex(startIndex, d);
				if (ni == -1) // not a valid map offset
					continue;
				int nextMoves = remainingMoves - 1;
				if (nextMoves <= unit.reachCounts[ni]) // already reached with at least as many moves
					continue;
				unit.reachCounts[ni] = nextMoves;
				// Blocking tiles count as reached and are marked, but moves do not spread past
				// them.
				if (!blocksMovement(ni, unit.movementType)) // for next run
					markReachableFrom(player, unit, ni, nextMoves); 
				else
					player.marked[ni] = true;
			}
		player.marked[startIndex] = true;
	}

	/**
	 * @param index index of tile on the board
	 * @param marchType movement type of the unit
	 * @return whether this tile stops the movement
	 */
	private static final boolean blocksMovement(int index, byte marchType) {
		switch (marchType) {
			// Only movement type 0 is stopped, by tile types 5, 7 and 8.
			case 0:
				switch (TileMap.tileTypeAt(index)) {
					case 5:
					case 7:
					case 8:
						return true;
					default:
				}
				break;
			default:
		}
		return false;
	}

	/**
	 * @param index index of tile on the map tiles
	 * @param direction 0-3 = N-E-S-W
	 * @return neighbour index in the given direction of the selected one, -1 if outside the map
	 */
	public final static int neighbourIndex(int index, int direction) {
		final int toIndex = index+neighbourOffsets[direction];
		switch (direction) {
			// A step across a row end wraps to the next row, so east landing in column 0 or west
			// landing in the last column is off the map. Example with width 10: east from 9 gives
			// 10, so -1, and west from 10 gives 9, so -1.
			case 0: return toIndex < 0 ? -1 : toIndex;
			case 1: return toIndex%instance.width == 0 ? -1 : toIndex;
			case 2: return toIndex >= tileCount ? -1 : toIndex;
			case 3: return (toIndex+1)%instance.width == 0 ? -1 : toIndex;
			default: return -1;
		}
	}

	/**
	 * @param i1 index of first tile
	 * @param i2 index of second tile
	 * @return distance in tiles between the two given indices.
	 */
	public final static int distance(int i1, int i2) {
		// Manhattan distance. Example with width 10: tiles 3 and 25 are 2 columns and 2 rows
		// apart, so 4.
		return Math.abs(columnOf(i2) - columnOf(i1)) + Math.abs(rowOf(i2) - rowOf(i1));
	}

	/**
	 * @return a minimap image of the default tiles, 3 pixels per tile
	 */
	 public final Image renderMinimap() {
		byte w = width, h = height;
		Image img = ImageLoader.createImage(w*3, h*3);
		Graphics gr = img.getGraphics();
		for (int x=0, mapX=0; x<w; x++, mapX+=3) {
			for (int y=0, mapY=0; y<h; y++, mapY+=3) {
				// Reads defaultTiles, not tileTypes, so changes made with setTile do not show.
				gr.setColor(tileColors[defaultTiles[y*width+x]]);
				gr.fillRect(mapX, mapY, 3, 3);
			}
		}
		return img;	
	}

	/**
	 * @param type tile type to count
	 * @param version tile tag to count
	 * @return number of tiles with the given type and tag
	 */
	public final static byte countTiles(byte type, byte version) {
		byte i = 0;
		for (int j=0; j<tileCount; j++)
			if (tileTypes[j] == type && tileOwners[j] == version)
				i++;
		return i;
	}

	/**
	 * @param index tile index
	 * @return tile defense value by index
	 */
	public final static int terrainDefense(int index) {
		return tileStat(tileTypeAt(index), 0);
	}

	/**
	 * @return number of cities on the map
	 */
	public final static int countCities() {
		int c = 0;
		for (int i=0; i<tileCount; i++)
			if (tileTypeAt(i) == 12)
				c++;
		return c;
	}
	
	/**
	 * @param index tile index
	 * @return tile income value by index
	 */
	public final static int getTileIncome(int index) {
		if (index >= 0 || index < tileCount)
			return tileStat(tileTypeAt(index), 2);
		return 0;
	}

	public final String getInfo(int item) {
		switch (item) {
			case 0: case 1: return name;
			case 2: return description;
			default: return null;
		}
	}

	/**
	 * Fills the unit's remainingMoves array with the moves left on each reachable tile (-1 if not reachable).
	 * 
	 * @param unit unit to compute remaining moves for
	 */
	public static final void computeRemainingMoves(Unit unit) {
		for (int i=0; i<tileCount; i++)
			unit.remainingMoves[i] = -1;
		unit.remainingMoves[unit.tileIndex] = unit.movesLeft;
		if (unit.movesLeft > 0)
			spreadRemainingMoves(unit, unit.tileIndex, unit.movesLeft);
	}

	/**
	 * Spreads the remaining moves to enterable neighbours, paying each tile's entry cost.
	 * 
	 * @param unit unit to compute remaining moves for
	 * @param index index of tile to start from
	 * @param moves moves left on the start tile
	 */
	private static final void spreadRemainingMoves(Unit unit, int index, int moves) {
		if (moves > 0)
			for (int d=0; d<4; d++) {
				int ni, cost, left;
				// Starting every tile at -1 makes left >= 0 the entry test, so a tile costing more
				// than the moves left is never entered. An entry cost of -1 means the tile cannot
				// be entered.
				if ((ni = neighbourIndex(index, d)) > -1 && unit.canEnter(ni) && (cost = unit.entryCost[ni]) != -1
						&& (left = moves - cost) > unit.remainingMoves[ni]) {
					unit.remainingMoves[ni] = left;
					spreadRemainingMoves(unit, ni, left);
				}
			}
	}

	public static final void highlight(Unit currentCursorUnit) {
		clearFog();
		if (currentCursorUnit != null)
			for (int j=0; j<tileCount; j++) {
				// Order matters: range (2) first so that attack (1) can combine to 3, then enemy
				// (0) overrides both.
				if (currentCursorUnit.remainingMoves != null && currentCursorUnit.inRange(j) && j != currentCursorUnit.tileIndex)
					setFogState(j, (byte) 2);
				if (units[j] != null) {
					if (currentCursorUnit.canAttack(j))
						setFogState(j, (byte) 1);
					if (currentCursorUnit.isEnemy(units[j]))
						setFogState(j, (byte) 0);
				}
			}
	}

	public final static void setCursor(int tile) {
		cursorTile = tile;
		cursorType = tileTypeAt(tile);
		hoveredUnit = unitAt(tile);
		selectedIndex = tile;
	}

	/**
	 * Searches for the path to the given destination.
	 * As there can be several possible paths to take, only one of them will be returned.
	 * 
	 * @param unit to compute path for
	 * @param destination index of the desired destination tile
	 * @return path tile indices from start to end, otherwise null if the destination is not reachable
	 */
	public static final int[] findPath(Unit unit, int destination) {
		// Needs computeRemainingMoves for this unit first.
		if (unit.remainingMoves[destination] >= 0) {
			Vector path = new Vector();
			path.addElement(new Integer(destination));
			int current = destination;
			// A tile's predecessor is the neighbour whose remaining moves equal this tile's plus
			// its entry cost. Example: 2 left after a cost of 3 means a neighbour with 5.
			int moves = unit.entryCost[current] + unit.remainingMoves[current];
			while (current != unit.tileIndex) { // until starting point is reached
				for (int direction=0; direction<4; direction++) {
					int other = neighbourIndex(current, direction);
					if (other > -1 && unit.remainingMoves[other] == moves) {
						path.addElement(new Integer(other));
						current = other;
						moves = unit.entryCost[current] + unit.remainingMoves[current];
						break;
					}
				}
			}
			int len = path.size();
			final int[] r = new int[len];
			// The path was collected from the destination back to the start, so it is reversed:
			// r[0] is the unit's tile and the last entry is the destination.
			for (int i=0; i<len; i++)
				r[i] = ((Integer) path.elementAt(len-i - 1)).intValue();
			return r;
		}
		return null;
	}

	/**
	 * @param ref reference index on the map
	 * @param target target index on the map
	 * @return the direction reached, when leaving the reference tile and heading for the target tile.
	 */
	public static final int direction(int ref, int target) {
		final byte tableWidth = instance.width;
		final int refX = ref % tableWidth, refY = ref / tableWidth;
		final int targetX = target % tableWidth, targetY = target / tableWidth;
		int dX = refX - targetX, dY = refY - targetY;
		// dX and dY are reference minus target, so a positive dY means the target lies north. Ties
		// resolve east or west, and equal tiles give 1.
		if (Math.abs(dX) < Math.abs(dY)) // more north-southish
			return dY > 0 ? 0 : 2;
		return dX > 0 ? 3 : 1;
	}

	/**
	 * Also drops each unit's sprites; init must run again before the map is used.
	 */
	public final static void clear() {
		if (units != null) {
			for (int i=0; i<units.length; i++) {
				if (units[i] != null) {
					for (int j=0; j<units[i].sprites.length; j++)
						units[i].sprites[j] = null;
					units[i] = null;
				}
			}
			units = null;
		}
		if (tileSprites != null) {
			for (int j=0; j<tileSprites.length; j++) {
				tileSprites[j][0] = null;
				tileSprites[j][0] = null;
				tileSprites[j] = null;
			}
			tileSprites = null;
			fogState = null;
		}
		hoveredUnit = null;
		selectedIndex = 0;
		cursorType = 0;
		cursorTile = 0;
	}
}
