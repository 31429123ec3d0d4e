/*
 * Runs a two-player tile battle. A match is set up either fresh from a Loadout (startMatch) or
 * from a saved byte stream (loadGame), then turns alternate between the players until one side has
 * no units left. Nearly all state is static and shared by every method, and the one canvas
 * instance is created lazily. Script events go out through queueEvent into EventScript, and
 * processEvents polls them back and applies each one through applyEvent. Moves, scrolls and area
 * effects run as animMode codes, which onTick steps and handleEvent finishes. serializeGame and
 * loadGame must write and read the fields in the same order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The constructor is private, and loadGame and startSelectedMode create the single instance only
 * when canvas is null. The instance is UI component id 4, and handleEvent reacts to that id to
 * finish its own animations.
 */
public final class BattleCanvas extends UiComponent {
	private static BattleCanvas canvas;
	/**
	 * Five image rows: 0 holds character portraits, 1 tile highlights, 2 cursor frames, 3 unit
	 * icons, and 4 the three turn-banner images in the order player 1, player 2, computer.
	 * loadBattleAssets fills the rows once and unloadAssets clears them.
	 */
	private static Image[][] battleIcons;

	/**
	 * Stays -1 until a mode is chosen; startSelectedMode does nothing for any value other than 0,
	 * 1 or 2.
	 */
	public static byte gameMode = -1;

	/**
	 * Seven script flags, switched by events 11 and 12. Index 1 enables the zone events 4 and 6 in
	 * applyMoveAction and claimTile, and index 6 enables the per-weapon event 9 in resolveAttack.
	 */
	public static boolean[] flags;
	/**
	 * Set by event 19 when its argument is 1. While it is set, losing every unit fires event 18
	 * instead of ending the battle, and resolveUnit does not call beginBattle.
	 */
	private static boolean blocked;
	/**
	 * Sixteen script counters. Events 3 and 4 change only the slots whose counterEnabled entry is
	 * true, and each change queues event 2 with the new value.
	 */
	private static int[] counters;
	private static boolean[] counterEnabled;
	/**
	 * Holds tile indices, because drawUnit looks them up by tile id. It runs parallel to
	 * markColors, so entry i of each array belongs to the same mark.
	 */
	public static int[] markedUnitIds;
	private static int[] markColors;
	/**
	 * Tile indices filled by event 20 and cleared by event 21. triggerAutoAttack fires event 7
	 * once every placed unit of player 0 stands on one of these tiles.
	 */
	private static int[] bonusFields;

	// Colors for marked tiles, picked by script index
	private static final int[] PLAYER_COLORS = {0, 16711680, 65280, 255};

	/**
	 * Set to 0 at match start, to 3 once the battle runs, to 10 after beginBattle, and to 5, 6 or
	 * 7 by the end screens. Drawing and key handling act only in phase 3, and continueAfterScreen
	 * branches on it.
	 */
	public static byte phase;

	public static TileMap map;

	/**
	 * Only set in mission mode. Its id is the first byte of a save, and 0 there means no mission.
	 */
	public static ItemSpec mission;

	public static Loadout gameData;
	/**
	 * Set by queueEvent on the first successful fire and cleared after each step of the
	 * processEvents loop. While it is set, further fires return false, so only one caller starts a
	 * processing loop.
	 */
	public static boolean actionPending;

	/**
	 * Always exactly two entries. Index 0 is player 1, and index 1 is the second human in mode 0
	 * or the computer otherwise.
	 */
	private static Player[] players;
	/**
	 * The player whose turn it is. activePlayer is the player whose marks and view are drawn, and
	 * in modes other than 0 it stays players[0].
	 */
	public static Player currentPlayer;
	public static int turnNumber;

	public static HeaderButton charMessage = null;
	public static HeaderButton textMessage = null;
	public static AttackScreen overlay = null;
	public static OptionsBase menu = null;
	/**
	 * Slots: 0 attacker and 1 defender of the last attack, 2 the unit currently walking, 3 the
	 * enemy that cut the walk short, and 4 the unit behind the latest move or claim event.
	 */
	public static final Unit[] selectedUnits = new Unit[5];
	/**
	 * Damage dealt to the defender by the last resolveAttack; drawBattleStats shows it.
	 */
	private static int damage = 0;
	/**
	 * Counter damage dealt to the attacker by the last resolveAttack; it stays 0 when no counter
	 * happens.
	 */
	private static int attackBonus = 0;
	/**
	 * Walk animation state: 0 the dust frame (0 to 2), 1 the x offset in pixels, 2 the y offset, 3
	 * the index of the next path step, 4 the current direction (-1 when finished), and 5 the
	 * pixels moved within the current step.
	 */
	private static final int[] animState = new int[6];
	/**
	 * Decides whether drawBattlefield paints the walking unit. advanceAnim sets it for each step
	 * from activePlayer.marked on either tile of that step.
	 */
	private static boolean showHealth;
	/**
	 * Tile indices the walking unit passes; startMove cuts it off before the first enemy.
	 * finishMove uses its last entry as the destination and then nulls it.
	 */
	private static int[] movePath;
	private static int winnerIndex;
	/**
	 * Result entries from beginBattle. Entry 1 is filled only in mode 0.
	 */
	private static RankingEntry[] battleResults;
	/**
	 * True when resolveAttack queued script events. handleEvent processes them only after the
	 * battle screen closes.
	 */
	private static boolean animating;

	public static Sprite[] bulletSprites;
	public static Sprite[] impactSprites;

	/**
	 * Index 0 and 1 hold the radar frames. Index 2 holds the dust sprite and is created only when
	 * flag 3 is on.
	 */
	public static Sprite[] sprites;

	/**
	 * Destination of the animated scroll in animMode 1001, in map pixels.
	 */
	public static int scrollTargetX = 0;
	public static int scrollTargetY = 0;
	/**
	 * Per-tile marks for the targets of an area special, sized to TileMap.tileCount. onTick clears
	 * it when animMode 1002 or 1003 ends.
	 */
	private static boolean[] effectTargets;
	/**
	 * When set, processEvents ends the current turn as soon as the script queue is empty.
	 */
	public static boolean savePending = false;
	/**
	 * 0 is idle, 1000 a unit walk, 1001 a scroll, 1002 and 1003 area-special flashes, and 1005 the
	 * battle screen.
	 */
	private static int animMode = 0;
	public static Player activePlayer;
	/**
	 * Scratch references used while applying script events; startMatch resets them.
	 */
	private static Player tempPlayer;
	private static Unit tempUnit;
	private static Player otherPlayer;
	private static Unit targetUnit;
	private static int tempValue;

	/**
	 * Cuts the image into frames of w by h pixels, as Sprite does.
	 */
	private static void setSprite(int index, Image img, int w, int h) {
		sprites[index] = new Sprite(img, w, h);
	}

	/**
	 * Builds the two message boxes (ids 7 and 9), the unit menu (id 11) and the attack overlay.
	 * Each registers this canvas as a listener, so their events reach handleEvent.
	 */
	private BattleCanvas() {
		super(4);
		loadSlotsById(43);
		addListener(this);
		order = new int[]{1, 5};
		setEvent(0, new int[]{-2342});
		charMessage = new HeaderButton(7);
		charMessage.setFlag(0, false);
		charMessage.loadSlotsById(44);
		charMessage.capacity = charMessage.defaultCapacity;
		charMessage.loadSlotsById(8);
		charMessage.setEvent(1, new int[]{666});
		charMessage.addListener(this);
		textMessage = new HeaderButton(9);
		textMessage.loadSlotsById(22);
		textMessage.capacity = textMessage.defaultCapacity;
		textMessage.setFlag(0, false);
		textMessage.loadSlotsById(8);
		textMessage.setEvent(1, new int[]{666});
		textMessage.addListener(this);
		menu = new OptionsBase(11);
		menu.loadSlotsById(51);
		menu.setFlag(1, false);
		menu.addListener(this);

		overlay = new AttackScreen(this);
		addChild(overlay);
	}

	/**
	 * Resets every piece of match state, loads the map, creates both players and initialises the
	 * script, then hands over to beginTurn. With reload set, unit creation is skipped.
	 */
	private static final void startMatch(boolean reload) {
		phase = 0;
		map = null;
		players = null;
		battleResults = null;
		currentPlayer = null;
		activePlayer = null;
		blocked = false;
		actionPending = false;
		animating = false;
		savePending = false;
		counters = null;
		flags = new boolean[7];
		markedUnitIds = new int[0];
		markColors = new int[0];
		counters = new int[16];
		counterEnabled = new boolean[16];
		winnerIndex = -1;
		tempUnit = null;
		targetUnit = null;
		tempPlayer = null;
		otherPlayer = null;
		tempValue = 0;
		// Parameters (1, 0) and (1, 1) are the horizontal and vertical scroll offsets that screenX
		// and screenY subtract.
		canvas.setParam(1, 1, 0);
		canvas.setParam(1, 0, 0);
		// openGroup and closeGroup bracket each load of a resource group.
		ImageLoader.openGroup(11);
		map = GameMain.loadMap(gameData.mapId);
		ImageLoader.closeGroup(11, true);
		turnNumber = 0;
		GameCore.changeScene("initializing map", 1);
		map.init((byte[]) null, (byte[]) null);
		GameCore.changeScene("player init", 10);
		Player p1 = new Player((byte) 0, (byte) 1, "Player 1");
		int p2Type = 2;
		String p2Name = "Computer";
		// Mode 0 is two humans, so the second player gets type 1. Any other mode gives it type 2,
		// which resolveUnit drives through runAi.
		if (gameData.mode == 0) {
			p2Type = 1;
			p2Name = "Player 2";
		}
		Player p2 = new Player((byte) 1, (byte) p2Type, p2Name);
		p1.faction = gameData.faction1;
		p2.faction = gameData.faction2;
		GameCore.changeScene("p1 units", 20);
		ImageLoader.openGroup(6);
		ImageLoader.openGroup(3);
		if (!reload) {
			// Each player gets as many units as its shop list has entries, built from its setup
			// data.
			p1.createUnits(gameData.shopUnits1.length, gameData.setupPlayer1);
			GameCore.changeScene("p2 units", 30);
			p2.createUnits(gameData.shopUnits2.length, gameData.setupPlayer2);
		}

		p1.shopWeapons = gameData.shopWeapons1;
		p2.shopWeapons = gameData.shopWeapons2;
		players = new Player[2];
		players[0] = p1;
		players[1] = p2;
		GameCore.changeScene("script init", 40);
		// The script must be ready before beginTurn, because beginTurn queues events straight
		// away.
		EventScript.init(gameData, canvas);
		GameCore.showDialog("world initialized");
		beginTurn(reload);
	}

	/**
	 * Reads the stream in the order serializeGame writes it: mission byte, Loadout, map id, tile
	 * types, tile owners, both players, current player, phase, turn, flags, blocked, enabled
	 * counters, counters, marked ids, mark colors and bonus fields.
	 */
	public static final void loadGame(byte[] data) {
		if (canvas == null) {
			canvas = new BattleCanvas();
		}

		canvas.setParam(1, 1, 0);
		canvas.setParam(1, 0, 0);
		GameCore.showMessage(new StringBuffer().append("loading saved game").append(data).toString());
		ByteArrayInputStream stream = new ByteArrayInputStream(data);
		GameCore.changeScene("reading data", 10);

		try {
			// 0 means no mission, because serializeGame writes 0 when mission is null.
			byte missionId = (byte) stream.read();
			ImageLoader.openGroup(6);
			mission = missionId > 0 ? GameMain.loadMission(missionId) : null;
			ImageLoader.closeGroup(6, true);

			gameData = new Loadout();
			gameData.read(stream);
			gameMode = gameData.mode;
			ImageLoader.openGroup(11);
			map = GameMain.loadMap((byte) StreamUtil.readInt(stream));
			ImageLoader.closeGroup(11, true);
			map.init(StreamUtil.readBytes(stream), StreamUtil.readBytes(stream));
			ImageLoader.openGroup(3);
			players = new Player[2];
			GameCore.changeScene("placing units", 20);

			for (int i = 0; i < 2; ++i) {
				players[i] = new Player();
				players[i].read(stream);
				// An empty array is put in place of null, so later loops over units need no null
				// check.
				if (players[i].units == null) {
					players[i].units = new Unit[0];
				}

				for (int j1 = 0; j1 < players[i].units.length; ++j1) {
					Unit unit;
					if ((unit = players[i].units[j1]) != null) {
						unit.setOwner(players[i]);
						unit.setAnimated(GameCore.getFlag(3));
						// Only units with state 2 are put back on the map, at their saved tile.
						if (unit.hasState(2)) {
							assignUnit(unit, unit.tileIndex);
						}
					}
				}
			}

			ImageLoader.closeGroup(3, true);
			GameCore.changeScene("ai init", 20);

			// Computer units get their target unit back from the saved target tile. This must run
			// after all units are placed, because TileMap.unitAt looks the unit up by tile.
			byte pi = 0;
			while (true) {
				byte pid = pi;
				if (pi >= players.length) {
					break;
				}

				if (players[pid].type == 2) {
					for (int i = 0; i < players[pid].units.length; ++i) {
						Unit unit;
						if ((unit = players[pid].units[i]) != null) {
							unit.target = TileMap.unitAt(unit.targetTile);
						}
					}
				}
				pi = (byte) (pid + 1);
			}

			// Restores both currentPlayer and activePlayer from the saved index.
			setActivePlayer(stream.read());
			GameCore.changeScene("init script", 40);
			phase = (byte) stream.read();
			turnNumber = StreamUtil.readInt(stream);
			flags = StreamUtil.readBooleans(stream);
			blocked = StreamUtil.readBoolean(stream);
			counterEnabled = StreamUtil.readBooleans(stream);
			counters = StreamUtil.readInts(stream);
			markedUnitIds = StreamUtil.readInts(stream);
			markColors = StreamUtil.readInts(stream);
			bonusFields = StreamUtil.readInts(stream);
			// The script is initialised only after all saved state is back in place.
			EventScript.init(gameData, canvas);
		} catch (IOException e) {
		}

		GameCore.showDialog(new StringBuffer().append("game loaded").append(data).toString());
		// Passing true skips setup and unit placement and resumes the saved player through
		// endTurnFor.
		beginTurn(true);
	}

	/**
	 * Checks that the data the mode needs is present. If it is missing, it shows the alert for
	 * that mode, redraws and returns without starting a match. Mission mode needs both mission and
	 * gameData.
	 */
	public static final void startSelectedMode() {
		if (canvas == null) {
			canvas = new BattleCanvas();
		}

		phase = 0;
		switch (gameMode) {
			case 0:
				if (gameData == null) {
					GameMain.showAlert(25, null);
					GameCore.render(true);
					return;
				}

				BattleCanvas.startMatch(false);
				break;
			case 1:
				if (BattleCanvas.gameData == null) {
					GameMain.showAlert(54, null);
					GameCore.render(true);
					return;
				}

				BattleCanvas.startMatch(false);
				break;
			case 2:
				if (mission == null) {
					GameMain.showAlert(53, null);
					GameCore.render(true);
					return;
				}

				if (BattleCanvas.gameData == null) {
					GameMain.showAlert(52, null);
					GameCore.render(true);
					return;
				}

				startMatch(false);
				return;
			default:
				break;
		}
	}

	/**
	 * Runs in two passes. The first pass lets each player that is not ready finish setup; the
	 * second places the units. A human who is not ready gets the story menu, and the method
	 * returns. Selection option 2 in handleEvent later calls beginTurn(false) again, so the passes
	 * restart from the top.
	 */
	private static void beginTurn(boolean reload) {
		for (int i = 0; i < players.length; i++) {
			Player player = players[i];
			// Mode 0 on a fresh start numbers the units 1, 2, 3 by slot. Script events refer to a
			// unit by this number.
			if (gameMode == 0 && !reload) {
				for (int j1 = 0; j1 < player.units.length; ++j1) {
					if (player.units[j1] != null) {
						player.units[j1].number = j1 + 1;
					}
				}
			}

			if (!player.ready) {
				// Event 14 with argument 1 is queued for each player entering setup.
				processEvents(queueEvent(14, 1, player.index, 0, 0));
				if (player.type != 2) {
					setActivePlayer(player.index);
					openStoryMenu();
					GameCore.render(true);
					return;
				}
				// A computer player never sees the setup menus and is marked ready at once.
				player.ready = true;
			}
		}

		for (int i = 0; i < 2; i++) {
			Player player = players[i];
			if (!reload) {
				setActivePlayer(i);

				// setActivePlayer(i) has just made currentPlayer equal to players[i], so the bound
				// and the indexed array are the same.
				for (int j1 = 0; j1 < currentPlayer.units.length; ++j1) {
					if (player.units[j1] != null) {
						player.units[j1].resetTurn();
						player.units[j1].setAnimated(GameCore.getFlag(3));
					}
				}

				processEvents(queueEvent(14, 4, player.index, 0, 0));
				int[] ids = gameData.getStartTiles(player.index);
				for (int j1 = 0; j1 < player.units.length; ++j1) {
					// Units with state 1 are skipped. Each other unit takes the first start tile
					// that is not negative and has no unit on it; a unit that finds no such tile
					// stays off the map.
					if (player.units[j1] != null && !player.units[j1].hasState(1)) {
						for (int j2 = 0; j2 < ids.length; ++j2) {
							if (ids[j2] >= 0 && TileMap.units[ids[j2]] == null) {
								assignUnit(player.units[j1], ids[j2]);
								break;
							}
						}
					}
				}
			}
		}
		loadBattleAssets();
		ImageLoader.closeGroup(6, true);
		ImageLoader.closeGroup(3, true);
		// Drawing and key handling work from this phase on.
		phase = 3;
		GameCore.setCurrentPanel(canvas);
		// A fresh match starts with player 0's turn through endTurnAI, which fires the turn-start
		// events. A reload resumes the saved player without them.
		if (!reload) {
			endTurnAI(0);
		} else {
			endTurnFor(currentPlayer.index);
		}
	}

	/**
	 * Every resource is loaded only when its field is still null, so later matches reuse the
	 * loaded images until unloadAssets. Flag 3 gates the dust, bullet and impact sprites and the
	 * unit panes.
	 */
	private static void loadBattleAssets() {
		GameCore.changeScene("loading battle pack", 0);
		ImageLoader.openGroup(1);

		if (battleIcons == null) {
			GameCore.changeScene("loading image series", 10);
			battleIcons = new Image[5][];
			battleIcons[1] = ImageLoader.loadSeries(5, "/Highlights/", ".png");
			battleIcons[0] = ImageLoader.loadSeries(9, "/Characters/", ".png");
			battleIcons[2] = ImageLoader.loadSeries(3, "/Cursors/", ".png");
			battleIcons[3] = ImageLoader.loadSeries(2, "/UnitIcons/", ".png");
			battleIcons[4] = new Image[3];
			battleIcons[4][0] = ImageLoader.loadImage("/renderedType/player1.png", false, false);
			battleIcons[4][1] = ImageLoader.loadImage("/renderedType/player2.png", false, false);
			battleIcons[4][2] = ImageLoader.loadImage("/renderedType/computer.png", false, false);
		}

		if (sprites == null) {
			GameCore.changeScene("loading sprites", 30);
			sprites = new Sprite[3];
			Image[] radars = ImageLoader.loadSeries(2, "/Radars/", ".png");
			setSprite(0, radars[0], 65, 38);
			setSprite(1, radars[1], 65, 38);
			if (GameCore.getFlag(3)) {
				setSprite(2, ImageLoader.loadImage("/Sprites/dusties_3_13x12a1.png", true, false), 13, 12);
			}
		}

		if (GameCore.getFlag(3)) {
			GameCore.changeScene("loading bullet sprites", 50);

			if (bulletSprites == null) {
				bulletSprites = new Sprite[7];

				for (int i = 0; i < 7; i++) {
					bulletSprites[i] = new Sprite(ImageLoader.loadImage(new StringBuffer().append("/Bullets/").append(i + 1).append(".png").toString(), true, false), 20, 20);
				}
			}

			GameCore.changeScene("loading impact sprites", 50);
			if (impactSprites == null) {
				impactSprites = new Sprite[4];

				for (int i = 0; i < 4; i++) {
					impactSprites[i] = new Sprite(ImageLoader.loadImage(new StringBuffer().append("/Impacts/").append(i + 1).append(".png").toString(), true, false), 20, 20);
				}
			}

			GameCore.changeScene("init unit panes", 90);
			if (BattleScreen.paneImages[0] == null) {
				Image image = ImageLoader.loadImage("/interface/bgBattle.png", true, false);
				ImageLoader.releaseImage("/interface/bgBattle.png");

				// Builds two 320-pixel-high pane images, the left one 121 wide and the right one
				// 120. Each pane copies a 120 by 240 strip from the left or right edge of the
				// background, drawn at y 80.
				for (int i = 0; i <= 1; i++) {
					int width = 120 + (i == 0 ? 1 : 0);
					int x = i == 0 ? 0 : image.getWidth() - 120;
					BattleScreen.paneImages[i] = ImageLoader.createImage(width, 320);
					// drawFrame paints on the shared static graphics, so it is pointed at the pane
					// image for a moment and then restored.
					Graphics savedGraphics = graphics;
					graphics = BattleScreen.paneImages[i].getGraphics();
					drawFrame(1, 1644825, 0, 0, width, 320);
					graphics.drawRegion(image, x, 0, 120, 240, 0, 0, 80, 20);
					graphics = savedGraphics;
				}
			}
		}

		ImageLoader.closeGroup(1, true);
	}

	/**
	 * Ends the battle with the given winner: collects the results, shows the winner screen (mode
	 * 0) or the result screen, and waits for a key. In modes 1 and 2 a win by player 0 leads to
	 * the results and a loss leads to the retry question; any other mode restarts.
	 */
	private static final void beginBattle(int winner) {
		setActivePlayer(0);
		selectUnit((Unit) null);
		winnerIndex = winner;
		battleResults = new RankingEntry[2];
		// Entry 1 is filled only in mode 0. drawResultScreen and the ranking insert read only
		// entry 0.
		battleResults[0] = players[0].getResults();
		if (gameData.mode == 0) {
			battleResults[1] = players[1].getResults();
		}

		Unit.clearCache();
		ImageLoader.openGroup(1);
		if (gameData.mode == 0) {
			drawWinnerScreen();
		} else {
			drawResultScreen();
		}

		ImageLoader.closeGroup(1, true);
		GameCore.flushCanvas();
		GameCore.pauseUntilResumed();
		phase = 10;
		switch (gameMode) {
			case 1:
				if (winnerIndex == 0) {
					showResults(winnerIndex);
				} else {
					askRetry();
				}
				return;
			case 2:
				if (winnerIndex == 0) {
					showResults(winnerIndex);
				} else {
					askRetry();
				}
				return;
			default:
				restartMission(true);
		}
	}

	/**
	 * When not forced, it asks with dialog 3: choice 0 goes on, 2 restarts the game, and anything
	 * else just redraws. Going on unloads everything and clears gameData, so startSelectedMode
	 * stops at its missing-data alert instead of starting a match.
	 */
	private static void restartMission(boolean force) {
		if (!force) {
			switch (askChoice(3, 1)) {
				case 0:
					break;
				case 2:
					restartGame();
					return;
				default:
					GameCore.render(true);
					return;
			}
		}
		unloadAssets();
		gameData = null;
		startSelectedMode();
	}

	/**
	 * Detaches the script and clears the map and unit cache. It then drops every sprite and icon
	 * reference, so the next loadBattleAssets loads them again. The loop counts 3, 7, 4 and 5
	 * match the array sizes created in loadBattleAssets.
	 */
	private static final void unloadAssets() {
		EventScript.init((Loadout) null, (BattleCanvas) null);
		TileMap.clear();
		Unit.clearCache();

		if (sprites != null) {
			for (int i = 0; i < 3; i++) {
				sprites[i] = null;
			}
		}
		sprites = null;

		if (bulletSprites != null) {
			for (int i = 0; i < 7; i++) {
				bulletSprites[i] = null;
			}
		}
		bulletSprites = null;

		if (impactSprites != null) {
			for (int i = 0; i < 4; i++) {
				impactSprites[i] = null;
			}
		}
		impactSprites = null;

		if (battleIcons != null) {
			for (int i = 0; i < 5; i++) {
				if (battleIcons[i] != null) {
					for (int j = 0; j < battleIcons[i].length; j++) {
						battleIcons[i][j] = null;
					}
					battleIcons[i] = null;
				}
			}
			battleIcons = null;
		}
	}

	/**
	 * Returns null before players exist. Otherwise it returns the other of the two players, picked
	 * by index.
	 */
	public static final Player getOpponent(Player player) {
		if (players == null) {
			return null;
		} else {
			return player.index == 0 ? players[1] : players[0];
		}
	}

	/**
	 * Hides the dialog, detaches it from its parent and from this canvas, then lays the remaining
	 * messages out again.
	 */
	private void closeDialog(UiComponent dialog) {
		dialog.setFlag(0, false);
		if (dialog.parent != null) {
			dialog.parent.removeChild(dialog);
		}

		removeChild(dialog);
		refreshMessages();
	}

	/**
	 * Blocks until the modal menu returns, then unboxes the chosen index.
	 */
	private static final int askChoice(int dialogId, int type) {
		return (Integer) GameMain.createMenu(type, dialogId, null).runModal();
	}

	/**
	 * Option 1 (unit details in handleEvent) is enabled only when the hovered unit belongs to the
	 * current player.
	 */
	private static final boolean openUnitMenu() {
		menu.loadSlotsById(51);
		menu.loadOptions(4);
		menu.updateLayout();
		menu.setItemEnabled(1, TileMap.hoveredUnit != null && TileMap.hoveredUnit.team == currentPlayer.index);
		menu.setFlag(0, true);
		canvas.addChild(menu);
		canvas.focusedChild = menu;
		return true;
	}

	/**
	 * Puts the unit on the tile and replaces null weapons with an empty array before updateStats
	 * reads them.
	 */
	private static final void assignUnit(Unit unit, int id) {
		TileMap.placeUnit(unit, id);
		if (unit.weapons == null) {
			unit.weapons = new Weapon[0];
		}

		unit.updateStats();
	}

	/**
	 * With processing set, a scroll change is animated. The new offsets become the target, the old
	 * ones are put back, and onTick eases toward the target. Example: a jump from X 0 to 60 moves
	 * through 30, 45, 52, 56, 58, 59 and 60.
	 */
	private static final void moveCursorTo(int id, boolean processing) {
		int oldX = canvas.getParam(1, 0);
		int oldY = canvas.getParam(1, 1);
		TileMap.setCursor(id);
		scrollToUnit(id);
		int newX = canvas.getParam(1, 0);
		int newY = canvas.getParam(1, 1);
		if (processing && (newX != oldX || newY != oldY)) {
			animMode = 1001;
			scrollTargetX = newX;
			scrollTargetY = newY;
			canvas.setParam(1, 0, oldX);
			canvas.setParam(1, 1, oldY);
			startAnimation(12, 0);
		}
	}

	/**
	 * Resumes a player's turn without the turn-start events or prepareTurn. beginTurn uses it
	 * after a load.
	 */
	private static void endTurnFor(int id) {
		setActivePlayer(id);
		drawTurnBanner(id);
		overlay.setFlag(0, false);

		if (phase != 3) {
			return;
		}

		refreshPlayers();
		AudioManager.play(activePlayer.getMusicId(), 0, -1, false);
		resolveUnit(currentPlayer);
		GameCore.render(true);
	}

	/**
	 * Starts the turn of player id. Only player 0's turn counts: event 15 fires on the very first
	 * turn, the turn number goes up, and events 16 and 17 fire with the new number.
	 */
	private static void endTurnAI(int id) {
		setActivePlayer(id);
		drawTurnBanner(id);
		overlay.setFlag(0, false);
		boolean changed = false;
		if (id == 0) {
			if (turnNumber == 0) {
				// The non-short-circuit | makes every queueEvent call run even after an earlier
				// one has returned true.
				changed = false | queueEvent(15, 0, 0, 0, 0);
			}

			turnNumber++;
			changed = changed | queueEvent(16, 0, 0, 0, 0) | queueEvent(17, turnNumber, 0, 0, 0);
		}

		// The turn-start events may end the battle. The phase check right after stops the turn if
		// the battle is no longer in phase 3.
		processEvents(changed);

		if (phase != 3) {
			return;
		}

		players[id].prepareTurn(map);
		refreshPlayers();
		AudioManager.play(activePlayer.getMusicId(), 0, -1, false);
		// With flag 7 on, player 0's turn is autosaved to slot 4, which saveSlot writes without
		// prompts.
		if (GameCore.getFlag(7) && id == 0 && turnNumber > 0) {
			saveSlot(4, true);
		}

		resolveUnit(currentPlayer);
		GameCore.render(true);
	}

	/**
	 * Writes the fields in the order loadGame reads them. It returns null if a write throws.
	 */
	private static final byte[] serializeGame() {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();

		try {
			stream.write(mission == null ? (byte) 0 : mission.id);
			gameData.write(stream);
			StreamUtil.writeInt(stream, ((Board) map).mapId);
			StreamUtil.writeBytes(stream, TileMap.tileTypes);
			StreamUtil.writeBytes(stream, TileMap.tileOwners);

			for (byte pi = 0; pi < players.length; ++pi) {
				Player p;
				for (int i = 0; i < (p = players[pi]).units.length; ++i) {
					Unit unit;
					if ((unit = p.units[i]) != null) {
						// A unit's target is stored as its tile index, or -1 when it has none, so
						// loadGame can find the unit again by tile.
						unit.targetTile = unit.target != null ? unit.target.tileIndex : -1;
					}
				}

				p.write(stream);
			}

			stream.write(currentPlayer.index);
			stream.write(phase);
			StreamUtil.writeInt(stream, turnNumber);
			StreamUtil.writeBooleans(stream, flags);
			StreamUtil.writeBoolean(stream, blocked);
			StreamUtil.writeBooleans(stream, counterEnabled);
			StreamUtil.writeInts(stream, counters);
			StreamUtil.writeInts(stream, markedUnitIds);
			StreamUtil.writeInts(stream, markColors);
			StreamUtil.writeInts(stream, bonusFields);
		} catch (IOException e) {
			return null;
		}

		return stream.toByteArray();
	}

	/**
	 * Slot 4 is the autosave: it never asks before overwriting, shows no messages and gets no
	 * label. For a manual slot that already exists, dialog 11 must return 0, or the save menu
	 * opens again.
	 */
	private static final void saveSlot(int slot, boolean force) {
		String slotName = GameMain.slotKey(slot);
		if (!force && SaveStore.exists(slotName)) {
			switch (askChoice(11, 1)) {
				case 0:
					break;
				default:
					canvas.openSaveMenu();
					return;
			}
		}

		if (slot != 4) {
			GameCore.showMessage("saving game");
		}

		boolean saved = SaveStore.save(slotName, serializeGame());
		if (slot != 4) {
			GameCore.showDialog("game saved");
		}

		if (slot != 4) {
			if (saved) {
				// Label example: mode 2 with mission id 3, missionId 5 and turn 7 gives "C 3 M 5
				// Z7". Mode 0 uses "M" as the prefix and other modes use "I".
				String suffix = new StringBuffer().append(" M ").append(gameData.missionId).append(" Z").append(turnNumber).toString();
				StringBuffer buffer;
				switch (gameData.mode) {
					case 0:
						buffer = new StringBuffer().append("M");
						break;
					case 2:
						buffer = new StringBuffer().append("C ").append(mission.id);
						break;
					default:
						buffer = new StringBuffer().append("I");
				}

				// Slot labels are stored 4 places after the slot number.
				GameMain.setSlotName(4 + slot, buffer.append(suffix).toString());
				GameMain.saveAll(null);
				askChoice(12, 1);
			} else {
				askChoice(13, 1);
			}
		}

		canvas.invalidate();
	}

	/**
	 * Starts the turn of the player after id.
	 */
	public static final void runTurn(int id) {
		endTurnAI(nextPlayerIndex(id));
	}

	private static int nextPlayerIndex(int id) {
		// -1 stays -1; otherwise the index alternates between 0 and 1.
		return id == -1 ? -1 : (id + 1) % 2;
	}

	/**
	 * Takes the next tile of movePath. After the last tile the direction becomes -1, which stops
	 * the walk in onTick. Otherwise the direction toward the next tile is stored and the step's
	 * progress is reset.
	 */
	private static final void advanceAnim() {
		int step = animState[3]++;
		int id = movePath[step++];
		if (step >= movePath.length) {
			animState[4] = -1;
		} else {
			scrollToUnit(id);
			int nextId = movePath[step];
			animState[4] = TileMap.direction(id, nextId);
			showHealth = activePlayer.marked[id] || activePlayer.marked[nextId];
			// A visible step starts at 0 and needs four ticks of 5 pixels to reach 20. A hidden
			// step starts at 20, so the first tick already passes 20 and moves on.
			animState[5] = showHealth ? 0 : 20;
		}
	}

	/**
	 * Walks the unit along the found path, stopping before the first tile held by another team. If
	 * that enemy sits on the first path tile, event 101 is sent at once and nothing moves.
	 */
	public static void startMove(Unit unit, int id, boolean processing) {
		selectedUnits[3] = null;
		int[] path = TileMap.findPath(unit, id);

		int i1;
		for (i1 = 0; i1 < path.length; ++i1) {
			Unit object;
			if ((object = TileMap.units[path[i1]]) != null && object.team != unit.team) {
				selectedUnits[3] = TileMap.units[path[i1]];
				if (i1 <= 0) {
					canvas.dispatchEvent(101, null);
					return;
				}

				// Example: path {12, 13, 14} with an enemy on 14 gives i1 = 2, so the walk is cut
				// to {12, 13}.
				movePath = new int[i1];
				System.arraycopy(path, 0, movePath, 0, i1);
				break;
			}
		}

		if (selectedUnits[3] == null) {
			movePath = path;
		} else {
			unit.interrupt();
			// An enemy with status 8 that blocks the path is revealed.
			if (selectedUnits[3].hasStatus(8)) {
				selectedUnits[3].reveal();
			}
		}

		animMode = 1000;
		selectedUnits[2] = unit;
		// Without animation, event 101 goes to handleEvent at once, and with animMode 1000 that
		// calls finishMove.
		if (!processing) {
			canvas.dispatchEvent(101, null);
		} else {
			animState[3] = 0;
			animState[4] = 0;
			animState[0] = 0;
			animState[1] = 0;
			animState[2] = 0;
			scrollToUnit(movePath[0]);
			GameCore.render(false);
			advanceAnim();
			startAnimation(15, 0);
		}
	}

	/**
	 * Moves the unit to the last path tile if it is not there yet, refreshes visibility and fires
	 * the move events. For a human player in phase 3 it then keeps the unit selected while it has
	 * state 8, or moves on to the next unit.
	 */
	private static final void finishMove() {
		int id = movePath[movePath.length - 1];
		if (selectedUnits[2].tileIndex != id) {
			TileMap.moveUnit(selectedUnits[2], id, true);
			refreshPlayers();
			applyMoveAction(id, selectedUnits[2]);
			// Events fired by the move may reset the phase to 0, and the bonus-field check is
			// skipped then.
			if (phase != 0) {
				triggerAutoAttack();
			}
		}

		if (phase == 3 && currentPlayer.type == 1) {
			if (selectedUnits[2].hasState(8)) {
				selectUnit(selectedUnits[2]);
				if (selectedUnits[2].hasState(5)) {
					moveCursorTo(selectedUnits[2].getTargetTile(), false);
				}
			} else {
				tryAutoSelect(currentPlayer);
			}
		}

		// Clearing these ends the walk, so drawBattlefield no longer draws a moving sprite.
		selectedUnits[2] = null;
		movePath = null;
	}

	/**
	 * Both events are queued before either is processed. Events 3 and 4 carry the team, the unit
	 * number and the tile; event 4 is queued only when flag 1 is on.
	 */
	private static final void applyMoveAction(int id, Unit unit) {
		selectedUnits[4] = unit;
		boolean changed = queueEvent(3, unit.team, unit.number, id, 0);
		boolean zoneChanged = false;
		if (flags[1]) {
			zoneChanged = queueEvent(4, unit.team, unit.number, id, 0);
		}
		processEvents(changed || zoneChanged);
	}

	/**
	 * Scripted move used by event 36. Visibility is refreshed before the move events run and again
	 * after them.
	 */
	private static final void moveUnitTo(Unit unit, int id) {
		TileMap.moveUnit(unit, id, false);
		refreshPlayers();
		applyMoveAction(id, unit);
		refreshPlayers();
	}

	/**
	 * Outside mode 0, fires event 7 when every placed unit of player 0 stands on a bonus field.
	 * The first unit off a bonus field ends the check. Example: units on 10 and 22 with
	 * bonusFields {10, 22, 30} give count 2 and fire the event.
	 */
	private static final void triggerAutoAttack() {
		if (gameData.mode != 0 && bonusFields != null) {
			int count = 0;
			for (int i1 = 0; i1 < players[0].units.length; ++i1) {
				Unit unit;
				if ((unit = players[0].units[i1]) != null && unit.hasState(2)) {
					if (!ArrayUtil.contains(unit.tileIndex, bonusFields)) {
						return;
					}

					++count;
				}
			}

			if (count > 0) {
				processEvents(queueEvent(7, 0, 0, 0, 0));
			}
		}
	}

	/**
	 * Computer players act through runAi. For a human, the battle ends in favour of the next
	 * player when no unit is ready, no unit has state 2 and the loss is not blocked.
	 */
	private static final void resolveUnit(Player player) {
		if (player.type == 2) {
			player.runAi();
		} else if (!tryAutoSelect(player) && player.countUnits(2) == 0 && !blocked) {
			beginBattle(nextPlayerIndex(player.index));
		}
		canvas.invalidate();
	}

	/**
	 * Passing null clears the selection and the highlight. A negative tile index skips the cursor
	 * move, and scrollToUnit treats it as tile 0.
	 */
	private static final void selectUnit(Unit unit) {
		if (unit != null && unit.tileIndex > -1) {
			TileMap.setCursor(unit.tileIndex);
		}

		TileMap.highlight(unit);
		TileMap.selectedUnit = unit;
		if (unit != null) {
			scrollToUnit(unit.tileIndex);
		}

		canvas.invalidate();
	}

	/**
	 * hasReadyUnit has already moved the cursor onto the first unit in state 8, and that unit is
	 * then selected through TileMap.hoveredUnit. Otherwise player.findUnit(0) is selected and
	 * false is returned.
	 */
	private static final boolean tryAutoSelect(Player player) {
		if (hasReadyUnit(player)) {
			selectUnit(TileMap.hoveredUnit);
			return true;
		} else {
			selectUnit(player.findUnit(0));
			return false;
		}
	}

	/**
	 * Searches the units in array order, and moving the cursor is a side effect. When no unit
	 * qualifies, the highlight is cleared.
	 */
	private static final boolean hasReadyUnit(Player player) {
		Unit unit;
		for (int i = 0; i < player.units.length; ++i) {
			if ((unit = player.units[i]) != null && unit.hasState(8)) {
				moveCursorTo(unit.tileIndex, false);
				return true;
			}
		}

		TileMap.highlight((Unit) null);
		return false;
	}

	/**
	 * Returns false when the player already owns the tile. Otherwise it takes the tile and fires
	 * event 5, and event 6 too when flag 1 is on.
	 */
	public static final boolean claimTile(Player player, Unit unit) {
		int tileId = unit.tileIndex;
		if (TileMap.tileOwners[tileId] != player.index) {
			TileMap.tileOwners[tileId] = player.index;
			selectedUnits[4] = unit;
			boolean changed = queueEvent(5, unit.team, unit.number, tileId, 0);
			boolean zoneChanged = false;
			if (flags[1]) {
				zoneChanged = queueEvent(6, unit.team, unit.number, tileId, 0);
			}
			processEvents(changed || zoneChanged);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns false only when the battle has just ended, so callers must stop. A unit without
	 * state 3 is left alone. A unit with state 3 is taken off the map, and its owner loses if no
	 * unit has state 2 and, for a computer owner, no unit has state 0 either.
	 */
	private static final boolean resolveUnitMove(Unit unit) {
		Player player;
		if (!unit.hasState(3)) {
			return true;
		} else {
			TileMap.removeUnit(unit);
			if ((player = unit.owner).countUnits(2) == 0 && (player.type != 2 || player.countUnits(0) <= 0)) {
				if (!blocked) {
					beginBattle(getOpponent(player).index);
					return false;
				} else {
					// While blocked, the loss fires event 18 with the team instead of ending the
					// battle.
					processEvents(queueEvent(18, unit.team, 0, 0, 0));
					return true;
				}
			} else {
				// A surviving side gets event 10 for the removed unit. The bonus-field check runs
				// afterwards, except in phase 0.
				processEvents(queueEvent(10, unit.team, unit.number, 0, 0));
				if (phase == 0) {
					return true;
				} else {
					triggerAutoAttack();
					return true;
				}
			}
		}
	}

	/**
	 * Each player's visibility is recomputed against the other. Callers run it after any change to
	 * positions, tiles or stats.
	 */
	public static final void refreshPlayers() {
		players[0].updateVisibility(map, players[1]);
		players[1].updateVisibility(map, players[0]);
	}

	/**
	 * Records the pair in slots 0 and 1 and queues events 8 and, with flag 6, one event 9 per
	 * ready weapon. Those events run only after the battle screen closes. Damage goes through
	 * computeDamage and then applyDamage with the terrain defense of the defender's tile.
	 */
	public static final void resolveAttack(Unit attacker, Unit defender) {
		selectedUnits[0] = attacker;
		selectedUnits[1] = defender;
		animating = false;
		AttackScreen.panel.setFlag(0, false);
		animating |= queueEvent(8, defender.team, defender.number, 0, 0);
		if (flags[6]) {
			for (int i = 0; i < attacker.weapons.length; ++i) {
				Weapon weapon;
				if ((weapon = attacker.weapons[i]) != null && weapon.ready) {
					animating |= queueEvent(9, defender.team, defender.number, weapon.kind, 0);
				}
			}
		}

		boolean spOnly = attacker.blocksCounter();
		Weapon[] attackerWeapons = attacker.getWeapons(2);
		Weapon[] defenderWeapons = null;
		damage = attacker.computeDamage(defender);
		if (attacker.owner.type == 1) {
			damage *= 1;
		}

		int attackerBonus = attacker.awardPoints((byte) 1);
		damage = defender.applyDamage(damage, true, TileMap.terrainDefense(defender.tileIndex));
		byte counterDamage = 0;
		// If the defender takes no damage, it earns points of type 2; the amount is passed to the
		// battle screen.
		if (damage == 0) {
			counterDamage = defender.awardPoints((byte) 2);
		}

		BattleCanvas.attackBonus = 0;
		// Only a defender that still has state 2 can strike back, and only when the attacker does
		// not block counters. Each defender weapon is marked ready by its flag 1 and whether it
		// reaches the distance. The counter damage is computed and then applied to the attacker.
		if (defender.hasState(2)) {
			if (!spOnly) {
				int distance = TileMap.distance(defender.tileIndex, attacker.tileIndex);
				for (int i = 0; i < defender.weapons.length; ++i) {
					Weapon weapon;
					if ((weapon = defender.weapons[i]) != null) {
						weapon.ready = weapon.isFlagSet(1) && weapon.canHit(distance, spOnly);
					}
				}

				defenderWeapons = defender.getWeapons(2);
				BattleCanvas.attackBonus = defender.computeCounterDamage(attacker);
				attackBonus = attacker.applyDamage(attackBonus, true, TileMap.terrainDefense(attacker.tileIndex));
			}
		} else {
			// A defender that lost state 2 earns the attacker extra points of type 2.
			attackerBonus += attacker.awardPoints((byte) 2);
		}

		// With flag 3 a BattleScreen animates the fight and reports back as component 5. Without
		// it, event 102 from a new component 5 goes straight into handleEvent, which shows the
		// statistics instead.
		if (GameCore.getFlag(3)) {
			BattleScreen battle = new BattleScreen(canvas, attacker, defender, attackerWeapons, defenderWeapons, damage, attackBonus, attackerBonus, counterDamage);
			animMode = 1005;
			battle.startBattle();
			return;
		}

		canvas.handleEvent(new UiComponent(5), 102, null);
	}

	/**
	 * Fires event 11, takes the special's experience cost and marks the unit as having acted and
	 * used its special, then applies the effect chosen by specialType. Specials that attack go
	 * through resolveAttack.
	 */
	private static final void useSpecial(Unit unit, int id) {
		Unit target = TileMap.unitAt(id);
		new StringBuffer().append("uses special against ").append(target).toString();
		processEvents(queueEvent(11, unit.team, unit.number, target.team, target.number));
		unit.experience -= Unit.specialCosts[unit.specialType];
		unit.acted = 1;
		unit.specialUsed = 1;
		// Reallocated when missing or when the tile count has changed with a different map.
		if (effectTargets == null || effectTargets.length != TileMap.tileCount) {
			effectTargets = new boolean[TileMap.tileCount];
		}

		switch (unit.specialType) {
			case 1: {
				// Special 1 remembers which weapons were ready. If the unit survives the attack,
				// those weapons are ready again with no cooldown.
				boolean[] hadReady = new boolean[unit.weapons.length];
				for (int i1 = 0; i1 < unit.weapons.length; ++i1) {
					hadReady[i1] = unit.weapons[i1] != null && unit.weapons[i1].ready;
				}

				resolveAttack(unit, target);
				if (unit.hasState(2)) {
					for (int i1 = 0; i1 < hadReady.length; ++i1) {
						if (hadReady[i1]) {
							new StringBuffer().append("resetting weapon ").append(i1).toString();
							unit.weapons[i1].ready = true;
							unit.weapons[i1].cooldown = 0;
						}
					}

					refreshPlayers();
				}

				return;
			}
			case 11:
			case 12:
				unit.statusEffect = 1;
				return;
			case 3:
				target.setHp(target.getHp() + 20);
				return;
			case 4:
				// Special 4 hits every enemy within 2 tiles for 25 damage and stops if a death
				// ends the battle. Afterwards the unit keeps max(maxMoves / 2, apMin) action
				// points; for example, maxMoves 7 and apMin 2 give 3.
				effectTargets = markInRange(unit.team, 2, unit.distances, effectTargets);

				for (int i1 = 0; i1 < TileMap.tileCount; ++i1) {
					if (effectTargets[i1]) {
						Unit affected = TileMap.units[i1];
						new StringBuffer().append(" effects unit ").append(affected).toString();
						affected.applyDamage(25, false, 0);
						if (!resolveUnitMove(affected)) {
							return;
						}
					}
				}

				unit.setActionPoints(Math.max(unit.maxMoves / 2, unit.apMin), false);
				refreshPlayers();
				animMode = 1002;
				startAnimation(10, 0);
				return;
			case 5:
				for (int i1 = 0; i1 < target.weapons.length; ++i1) {
					Weapon weapon;
					if ((weapon = target.weapons[i1]) != null) {
						// Special 5 puts the target's weapons on a cooldown of at least 2 before
						// the attack.
						weapon.cooldown = (byte) Math.max(2, weapon.cooldown);
					}
				}
				resolveAttack(unit, target);
				return;
			case 6:
				unit.statusEffect = 2;
				return;
			case 7: {
				int length = unit.weapons.length;
				// Special 7 doubles the firepower of ready weapons for the attack. If the unit
				// survives, their cooldown is doubled.
				boolean[] boosted = new boolean[length];

				for (int i1 = 0; i1 < length; ++i1) {
					Weapon weapon;
					if ((weapon = unit.weapons[i1]) != null && weapon.ready) {
						weapon.firepower *= 2;
						boosted[i1] = true;
					}
				}

				resolveAttack(unit, target);
				if (unit.hasState(2)) {
					for (int i1 = 0; i1 < length; ++i1) {
						if (boosted[i1]) {
							unit.weapons[i1].cooldown = (byte) (2 * unit.weapons[i1].cooldown);
						}
					}
				}
				return;
			}
			case 8:
				target.statusEffect = 5;
				return;
			case 9:
				// Special 9 hits enemies within 5 tiles for 7 damage and disables each one for at
				// least 2 turns.
				effectTargets = markInRange(unit.team, 5, unit.distances, effectTargets);

				for (int i1 = 0; i1 < TileMap.tileCount; ++i1) {
					if (effectTargets[i1]) {
						new StringBuffer().append(" effects unit ").append(TileMap.units[i1]).toString();
						TileMap.units[i1].applyDamage(7, false, 0);
						TileMap.units[i1].disabledTurns = Math.max(TileMap.units[i1].disabledTurns, 2);
						if (!resolveUnitMove(TileMap.units[i1])) {
							return;
						}
					}
				}

				unit.setActionPoints(Math.max(unit.maxMoves / 2, unit.apMin), false);
				refreshPlayers();
				animMode = 1003;
				startAnimation(10, 0);
				return;
			case 10:
				unit.maxHp += 30;
				unit.hp += 30;
				canvas.invalidate();
				return;
			case 13:
				// Special 13 halves the target's hp and puts the user's own weapons on at least
				// their reload time.
				target.setHp(target.hp / 2);

				for (int i1 = 0; i1 < unit.weapons.length; ++i1) {
					Weapon weapon;
					if ((weapon = unit.weapons[i1]) != null) {
						weapon.cooldown = (byte) Math.max(weapon.reloadTime, weapon.cooldown);
					}
				}

				refreshPlayers();
				return;
			case 14: {
				// Adds back the cost taken at the start, so this special is free. It then moves up
				// to 5 experience to the target; for example, 3 experience moves all 3.
				unit.experience += Unit.specialCosts[14];
				int min = Math.min(unit.experience, 5);
				unit.setExperience(unit.experience - min);
				target.setExperience(target.experience + min);
				return;
			}
			case 15:
				for (int i1 = 0; i1 < unit.weapons.length; ++i1) {
					Weapon weapon;
					if ((weapon = unit.weapons[i1]) != null) {
						weapon.cooldown = 0;
					}
				}

				return;
			case 16:
				unit.statusEffect = 2;
				// The old stance is saved in savedState before it is set to 2.
				unit.savedState = new int[]{unit.stance};
				unit.stance = 2;
				unit.updateStats();
				refreshPlayers();
				canvas.invalidate();
				return;
			case 18:
				// The target's slot index and its old control mode are saved before control mode 1
				// is set.
				unit.savedState = new int[]{target.owner.indexOf(target), target.controlMode};
				unit.statusEffect = 2;
				target.controlMode = 1;
				refreshPlayers();
				return;
			case 19:
				// The target's slot index and defense are saved before its defense is zeroed.
				unit.savedState = new int[]{target.owner.indexOf(target), target.defense};
				target.defense = 0;
				unit.computeDamage(target);
				break;
			default:
				break;
		}
	}

	/**
	 * Marks every tile whose distances entry is at most range and that holds a unit of another
	 * team. Existing marks are never cleared, and the same array is returned.
	 */
	private static final boolean[] markInRange(int team, int range, int[] distances, boolean[] result) {
		for (int i = 0; i < TileMap.tileCount; ++i) {
			Unit object;
			if (distances[i] <= range && (object = TileMap.units[i]) != null && object.team != team) {
				result[i] = true;
			}
		}

		return result;
	}

	/**
	 * Builds {type, p1 ... pn}, where n is the argument count of the type. For example, a type
	 * with 2 arguments gives {type, p1, p2}. Returns true only for the fire that sets
	 * actionPending, so exactly one caller starts processEvents.
	 */
	public static final boolean queueEvent(int type, int p1, int p2, int p3, int p4) {
		int[] args;
		// Falling through from the highest case copies the parameters for counts 1 to 4.
		switch ((args = new int[1 + EventScript.argCount(type)]).length - 1) {
			case 4:
				args[4] = p4;
			case 3:
				args[3] = p3;
			case 2:
				args[2] = p2;
			case 1:
				args[1] = p1;
				break;
			default:
				break;
		}
		args[0] = type;
		if (EventScript.fire(args) && !actionPending) {
			actionPending = true;
			return true;
		}
		return false;
	}

	/**
	 * Tests a fired event a against a trigger pattern b. In every case the first argument, the
	 * team, must be equal, and a unit number of -1 in the pattern matches any unit. Types 3 and 5
	 * also compare the tile, types 4 and 6 test the tile against the zone named in the pattern,
	 * and type 9 compares the weapon kind.
	 */
	public final boolean matchesEvent(int[] a, int[] b) {
		switch (a[0]) {
			case 3:
			case 5:
				int x1 = a[1];
				int x2 = b[1];
				int id1 = a[2];
				int id2 = b[2];
				int y1 = a[3];
				int y2 = b[3];
				if (x1 == x2 && y1 == y2) {
					if (id2 == -1) {
						return true;
					} else if (id1 == id2) {
						return true;
					}

					return false;
				} else {
					return false;
				}
			case 4:
			case 6:
				x1 = a[1];
				x2 = b[1];
				id1 = a[2];
				id2 = b[2];
				y1 = a[3];
				y2 = b[3];
				if (x1 == x2 && isInZone(y2, y1)) {
					if (id2 == -1) {
						return true;
					} else if (id1 == id2) {
						return true;
					}

					return false;
				} else {
					return false;
				}
			case 8:
				x1 = a[1];
				x2 = b[1];
				id1 = a[2];
				id2 = b[2];
				if (x1 == x2) {
					if (id2 == -1) {
						return true;
					} else if (id1 == id2) {
						return true;
					}

					return false;
				} else {
					return false;
				}
			case 9:
				x1 = a[1];
				x2 = b[1];
				id1 = a[2];
				id2 = b[2];
				y1 = a[3];
				y2 = b[3];
				if (x1 == x2 && y1 == y2) {
					if (id2 == -1) {
						return true;
					} else if (id1 == id2) {
						return true;
					}

					return false;
				} else {
					return false;
				}
			// A turn event matches only a pattern whose first argument is 0. Any other value falls
			// through to false.
			case 17:
				if (b[1] == 0) {
					return true;
				}
			default:
				return false;
		}
	}

	/**
	 * Tests whether tile b is in zone a. zoneOffsets holds each zone's start in zoneTiles, and a
	 * zone ends at the next offset or at the array end. Example: offsets {0, 3} and tiles {4, 5,
	 * 6, 9, 10} make zone 1 the tiles 9 and 10.
	 */
	private static final boolean isInZone(int a, int b) {
		int[] m = gameData.zoneTiles;
		int[] n = gameData.zoneOffsets;
		if (m == null || n == null) {
			return false;
		}

		int start = n[a];
		int end = n.length > a + 1 ? n[a + 1] : m.length;

		for (int i4 = start; i4 < end; ++i4) {
			if (m[i4] == b) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Copies a zone's tiles the same way as isInZone. It can add -1 as a final entry and returns
	 * null without zone data.
	 */
	private static final int[] getZoneTiles(int index, boolean withSentinel) {
		int[] m = gameData.zoneTiles;
		int[] n = gameData.zoneOffsets;
		if (m != null && n != null) {
			int start = n[index];
			int end = n.length > index + 1 ? n[index + 1] : m.length;
			int[] ids = new int[end - start + (withSentinel ? 1 : 0)];

			for (int i4 = 0; i4 < end - start; ++i4) {
				ids[i4] = m[start + i4];
			}

			if (withSentinel) {
				ids[end - start] = -1;
			}

			return ids;
		} else {
			return null;
		}
	}

	/**
	 * Keeps polling while applyEvent returns true. Message events return false, which pauses the
	 * loop until the dialog's close event calls processEvents(true) again. Any exception silently
	 * ends the loop.
	 */
	public static final void processEvents(boolean loop) {
		try {
			while (loop) {
				int[] ev;
				// When the queue is empty and a save is pending, the turn ends first.
				// applyEvent(null) then returns false and the loop ends.
				if ((ev = EventScript.poll()) == null && savePending) {
					savePending = false;
					runTurn(currentPlayer.index);
				}

				loop = applyEvent(ev);
				actionPending = false;
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Unpacks up to five arguments by falling through from the array length; the missing ones stay
	 * 0. Returns false for null, for empty input and for shown messages, which pauses processing.
	 */
	private static final boolean applyEvent(int[] ev) {
		if (ev == null || ev.length == 0) {
			return false;
		}

		int a1 = 0;
		int a2 = 0;
		int a3 = 0;
		int a4 = 0;
		int a5 = 0;
		switch (ev.length) {
			case 6:
				a5 = ev[5];
			case 5:
				a4 = ev[4];
			case 4:
				a3 = ev[3];
			case 3:
				a2 = ev[2];
			case 2:
				a1 = ev[1];
				break;
			default:
				break;
		}

		switch (ev[0]) {
			case 1:
				counterEnabled[a1] = true;
				return true;
			case 2:
				counterEnabled[a1] = false;
				return true;
			case 3:
				if (counterEnabled[a1]) {
					++counters[a1];
					// The re-queued event 2 is picked up by the running loop, because this branch
					// returns true.
					queueEvent(2, a1, counters[a1], 0, 0);
				}

				return true;
			case 4:
				if (counterEnabled[a1]) {
					--counters[a1];
					queueEvent(2, a1, counters[a1], 0, 0);
				}

				return true;
			case 5:
				counters[a1] = 0;
				return true;
			case 6:
				for (int i5 = 0; i5 < gameData.triggerEnabled.length; ++i5) {
					gameData.triggerEnabled[i5] = true;
				}

				return true;
			case 7:
				for (int i5 = 0; i5 < gameData.triggerEnabled.length; ++i5) {
					gameData.triggerEnabled[i5] = false;
				}

				return true;
			case 8:
				// triggerSlots turns a script index into a trigger slot.
				gameData.triggerEnabled[gameData.triggerSlots[a1]] = true;
				return true;
			case 9:
				gameData.triggerEnabled[gameData.triggerSlots[a1]] = false;
				return true;
			case 10:
				gameData.triggerActive[gameData.triggerSlots[a1]] = false;
				return true;
			case 11:
				flags[a1] = true;
				return true;
			case 12:
				flags[a1] = false;
				return true;
			case 13:
				players[a1].addUnit(GameMain.getUnitSpec((byte) a2), true, a3);
				return true;
			case 14:
				tempPlayer = players[a1];
				tempUnit = tempPlayer.getUnit(a2);
				tempUnit.addItem(GameMain.getWeaponSpec((byte) a3));
				return true;
			case 15:
				tempPlayer = players[a1];
				tempUnit = tempPlayer.getUnit(a2);
				if (tempUnit.weapons != null) {
					for (int i5 = 0; i5 < tempUnit.weapons.length; ++i5) {
						tempUnit.reloadWeapon(i5);
					}
				}

				return true;
			case 16:
				// A battle message is skipped when flag 0 is off, and processing goes on.
				if (!GameCore.getFlag(0)) {
					return true;
				} else {
					showBattleMessage(EventScript.getText(a1));
					return false;
				}
			case 17:
				showCharMessage((byte) a1, EventScript.getText(a2));
				return false;
			case 18:
				beginBattle(a1);
				return true;
			case 19:
				blocked = a1 == 1;
				return true;
			case 20:
				bonusFields = ArrayUtil.append(bonusFields, a1);
				return true;
			case 21:
				bonusFields = new int[0];
				return true;
			case 22:
				markedUnitIds = ArrayUtil.append(markedUnitIds, a1);
				// a2 picks one of the four PLAYER_COLORS.
				markColors = ArrayUtil.append(markColors, PLAYER_COLORS[a2]);
				return true;
			case 23:
				// Removes entries equal to a1 from both parallel arrays, keeping the ids and
				// colors aligned. The new arrays are one entry shorter.
				if (ArrayUtil.contains(a1, markedUnitIds)) {
					int count = 0;
					int[] ids1 = new int[markedUnitIds.length - 1];
					int[] colors1 = new int[markedUnitIds.length - 1];

					for (int i6 = 0; i6 < markedUnitIds.length; ++i6) {
						if (markedUnitIds[i6] != a1) {
							ids1[count] = markedUnitIds[i6];
							colors1[count] = markColors[i6];
							count++;
						}
					}

					markedUnitIds = ids1;
					markColors = colors1;
				}

				return true;
			case 24:
				// After a tile change, both players recompute their moves and visibility.
				TileMap.setTile(a1, (byte) a2);
				players[0].refreshMoves(map, -1);
				players[1].refreshMoves(map, -1);
				refreshPlayers();
				return true;
			case 25:
				tempUnit = players[a1].getUnit(a2);
				// Changing the AI group also clears the unit's order.
				tempUnit.aiGroup = a3;
				tempUnit.orderType = 0;
				tempUnit.orderTile = -1;
				tempUnit.target = null;
				return true;
			case 26:
				players[a1].getUnit(a2).aiPriority = a3;
				return true;
			case 27:
				tempUnit = players[a1].getUnit(a2);
				tempUnit.orderType = 0;
				tempUnit.orderTile = -1;
				tempUnit.target = null;
				return true;
			case 28:
				tempPlayer = players[a1];
				tempUnit = tempPlayer.getUnit(a2);
				tempValue = a3;
				// Types 1, 3 and 4 are orders bound to a tile; types 2, 5 and 6 below are bound to
				// a target unit.
				tempUnit.orderType = 1;
				tempUnit.orderTile = tempValue;
				tempUnit.target = null;
				return true;
			case 29:
				tempPlayer = players[a1];
				tempUnit = tempPlayer.getUnit(a2);
				tempValue = a3;
				tempUnit.orderType = 3;
				tempUnit.orderTile = tempValue;
				tempUnit.target = null;
				return true;
			case 30:
				tempPlayer = players[a1];
				tempUnit = tempPlayer.getUnit(a2);
				tempValue = a3;
				tempUnit.orderType = 4;
				tempUnit.orderTile = tempValue;
				tempUnit.target = null;
				return true;
			case 31:
				tempPlayer = players[a1];
				tempUnit = tempPlayer.getUnit(a2);
				otherPlayer = players[(byte) a3];
				targetUnit = otherPlayer.getUnit(a4);
				tempUnit.orderType = 2;
				tempUnit.orderTile = -1;
				tempUnit.target = targetUnit;
				return true;
			case 32:
				tempPlayer = players[a1];
				tempUnit = tempPlayer.getUnit(a2);
				otherPlayer = players[(byte) a3];
				targetUnit = otherPlayer.getUnit(a4);
				tempUnit.orderType = 5;
				tempUnit.orderTile = -1;
				tempUnit.target = targetUnit;
				return true;
			case 33:
				tempPlayer = players[a1];
				tempUnit = tempPlayer.getUnit(a2);
				otherPlayer = players[(byte) a3];
				targetUnit = otherPlayer.getUnit(a4);
				tempUnit.orderType = 6;
				tempUnit.orderTile = -1;
				tempUnit.target = targetUnit;
				return true;
			case 34: {
				tempPlayer = players[a1];
				tempUnit = tempPlayer.getUnit(a2);
				int[] ids2 = getZoneTiles(a3, a4 == 1);
				tempUnit.orderType = 7;
				tempUnit.orderTile = -1;
				tempUnit.target = null;
				// A patrol follows the zone's tiles from index 0, ending in -1 when a4 is 1.
				tempUnit.patrolPath = ids2;
				tempUnit.pathIndex = 0;
				return true;
			}
			case 35:
				tempPlayer = players[a1];
				tempUnit = tempPlayer.getUnit(a2);
				if (tempUnit.specialType == 8) {
					useSpecial(tempUnit, tempUnit.tileIndex);
				}

				return true;
			case 36:
				// Moves one of player 1's units to tile a2. If a2 is taken, the first free
				// neighbour in directions 0 to 3 is used, and the move is skipped when all are
				// taken.
				tempUnit = players[1].getUnit(a1);
				if (TileMap.unitAt(a2) != null) {
					for (int i5 = 0; i5 < 4; ++i5) {
						int alt;
						if (TileMap.unitAt(alt = TileMap.neighbourIndex(a2, i5)) == null) {
							a2 = alt;
							break;
						}
					}
				}

				if (TileMap.unitAt(a2) == null) {
					tempUnit.updateStats();
					moveUnitTo(tempUnit, a2);
				}

				return true;
			case 37:
				tempUnit = players[a1].getUnit(a2);
				TileMap.removeUnit(tempUnit);
				// With a3 equal to 1, the removed unit also has its hp set to 0.
				if (a3 == 1) {
					tempUnit.hp = 0;
				}

				return true;
			case 38:
				players[a1].getUnit(a2).modifyStat(a3, a4, a5 == 1);
				refreshPlayers();
				return true;
			case 39:
				players[a1].getUnit(a2).modifyBonus(a3, a4, a5 == 1);
				refreshPlayers();
				return true;
			case 40:
				players[a1].applyModifier(a2, a3, a4 == 1);
				refreshPlayers();
				return true;
			case 41:
				tempPlayer = players[a1];

				for (int i5 = 0; i5 < tempPlayer.units.length; ++i5) {
					tempUnit = tempPlayer.units[i5];
					if (tempUnit != null) {
						tempUnit.modifyBonus(a2, a3, a4 == 1);
					}
				}

				refreshPlayers();
				return true;
			case 42:
				tempPlayer = players[a1];
				tempUnit = tempPlayer.getUnit(a2);
				// The unit moves to player a3 and keeps its number, so script references to it
				// stay valid.
				tempPlayer.removeUnit(tempPlayer.indexOf(tempUnit));
				players[a3].addUnit(tempUnit, false, tempUnit.number);
				refreshPlayers();
				return true;
			case 43:
				players[a1].getUnit(a2).number = a3;
				return true;
			default:
				return true;
		}
	}

	private static void showBattleMessage(String text) {
		textMessage.setText(text);
		textMessage.setFlag(0, true);
		GameCore.currentPanel.addChild(textMessage);
		refreshMessages();
	}

	/**
	 * Portraits are numbered from 1, so portrait 1 is battleIcons[0][0].
	 */
	private static final void showCharMessage(byte portrait, String text) {
		charMessage.background = battleIcons[0][portrait - 1];
		charMessage.setText(text);
		charMessage.setFlag(0, true);
		GameCore.currentPanel.addChild(charMessage);
		refreshMessages();
	}

	/**
	 * When the cursor is in the upper half, the text box moves to 320 minus its slot (0, 1) value;
	 * otherwise it goes to 0. The character box moves only when no text box is shown. The overlay
	 * appears only in phase 3 without a character box. Focus goes to the text box first, then the
	 * character box, then nothing.
	 */
	private static void refreshMessages() {
		boolean rightAligned = isCursorLow();
		boolean showText = textMessage.isFlagSet(0);
		boolean showChar = charMessage.isFlagSet(0);
		if (showText) {
			textMessage.setSlotValue(0, 3, rightAligned ? 320 - textMessage.getSlotValue(0, 1) : 0);
		}

		if (showChar) {
			charMessage.setSlotValue(0, 3, !rightAligned || showText ? 0 : 320 - charMessage.getSlotValue(0, 1));
		}

		if (showText && showChar || phase != 3 || showChar) {
			overlay.setFlag(0, false);
		} else {
			overlay.setFlag(0, true);
			overlay.refreshMode();
			overlay.layout(showText);
		}

		UiComponent focus = null;
		HeaderButton hb;
		if (showText) {
			hb = textMessage;
			focus = hb;
		} else if (showChar) {
			hb = charMessage;
			focus = hb;
		}

		GameCore.currentPanel.focusedChild = focus;
		canvas.invalidate();
	}

	/**
	 * Draws an outline in colors[0] and a fill in colors[2] of width fillPercent of w. Inside it,
	 * a part in colors[1] is aligned to the right end of the fill and kept 2 pixels narrower than
	 * the fill. Example: w 135, fill 60 and sub 20 give a fill of 81 and a part 27 wide at x + 53.
	 * Fills under 3 pixels get no inner part.
	 */
	public static final void drawBar(Graphics graphics, int x, int y, int w, int h, int fillPercent, int subPercent, int[] colors) {
		drawBorder(graphics, 1, colors[0], x, y, w, h - 1);
		int fillWidth = fillPercent * w / 100;
		int[] fillRect = new int[]{fillWidth, h - 1};
		if (fillPercent != 0) {
			drawBorder(graphics, 1, colors[2], x, y, fillRect[0], fillRect[1]);
		}

		if (fillRect[0] < 3) {
			return;
		}

		int subWidth;
		if ((subWidth = subPercent * w / 100) > fillRect[0] - 2) {
			subWidth = fillRect[0] - 2;
		}

		int[] barRect = new int[]{subWidth, h - 3};
		int x2 = x + (fillRect[0] - barRect[0] - 1);
		if (subPercent != 0) {
			drawBorder(graphics, 1, colors[1], x2, y + 1, barRect[0], barRect[1]);
		}
	}

	/**
	 * Nothing is drawn outside phase 3. Part 1 is the battlefield, and other parts go to the base
	 * class.
	 */
	public final boolean drawPart(int a, int b, int c) {
		if (phase != 3) {
			return false;
		} else if (c == 1) {
			drawBattlefield();
			return true;
		} else {
			return super.drawPart(a, b, c);
		}
	}

	/**
	 * Returning true keeps the animation going and false ends it. For walks, direction 0 moves up,
	 * 1 right, 2 down and 3 left, by 5 pixels per tick.
	 */
	public final boolean onTick(int i) {
		switch (animMode) {
			case 1000:
				animState[0] = (animState[0] + 1) % 3;
				animState[5] += 5;
				switch (animState[4]) {
					case -1:
						return false;
					case 0:
						animState[2] -= 5;
						if (animState[5] >= 20) {
							advanceAnim();
						}
						break;
					case 1:
						animState[1] += 5;
						if (animState[5] >= 20) {
							advanceAnim();
						}
						break;
					case 2:
						animState[2] += 5;
						if (animState[5] >= 20) {
							advanceAnim();
						}
						break;
					case 3:
						animState[1] -= 5;
						if (animState[5] >= 20) {
							advanceAnim();
						}
						break;
					default:
						break;
				}

				canvas.invalidate();
				return true;
			case 1001: {
				int x = 0;
				int curX = canvas.getParam(1, 0);
				int curY = canvas.getParam(1, 1);
				int dx = scrollTargetX - curX;
				int dy = scrollTargetY - curY;
				int stepX = dx / 2;
				int stepY = dy / 2;
				// Once the distance is under 2, halving gives 0, so a step of 1 is used to reach
				// the target. When the distance is 0, the comparisons below leave the value
				// unchanged.
				if (stepX == 0) {
					stepX = dx > 0 ? 1 : -1;
				}

				if (stepY == 0) {
					stepY = dy > 0 ? 1 : -1;
				}

				int newX = curX;
				int newY = curY;
				if (curX < scrollTargetX) {
					newX = Math.min(scrollTargetX, curX + stepX);
				} else if (curX > scrollTargetX) {
					newX = Math.max(scrollTargetX, curX + stepX);
				}

				if (curY < scrollTargetY) {
					newY = Math.min(scrollTargetY, curY + stepY);
				} else if (curY > scrollTargetY) {
					newY = Math.max(scrollTargetY, curY + stepY);
				}

				canvas.setParam(1, 0, newX);
				canvas.setParam(1, 1, newY);
				canvas.invalidate();
				overlay.invalidate();
				if (scrollTargetX == newX && scrollTargetY == newY) {
					return false;
				} else {
					return true;
				}
			}
			case 1002:
				// Area flashes redraw until the tick count passes 1, then clear the target marks.
				if (i > 1) {
					for (int i1 = 0; i1 < TileMap.tileCount; ++i1) {
						effectTargets[i1] = false;
					}

					return false;
				} else {
					canvas.invalidate();
					return true;
				}
			case 1003:
				if (i > 1) {
					for (int i1 = 0; i1 < TileMap.tileCount; ++i1) {
						effectTargets[i1] = false;
					}

					return false;
				} else {
					canvas.invalidate();
					return true;
				}
			default:
				return false;
		}
	}

	/**
	 * Tiles are 20 pixels, so tiles that are partly visible in the 240 by 320 view also count.
	 */
	private static final boolean isOnScreen(int x, int y) {
		return x > -20 && x <= 240 && y > -20 && y <= 320;
	}

	/**
	 * Draws every visible tile, then the walking unit on top of them at its tile plus the
	 * animation offsets. Overlays are drawn only during a human turn when no walk is running.
	 */
	private static final void drawBattlefield() {
		UiComponent.graphics.setClip(0, 0, 240, 320);
		boolean showInfo = currentPlayer.type == 1 && animMode != 1000;

		for (int i = 0; i < TileMap.tileCount; i++) {
			int sx = screenX(i);
			int sy = screenY(i);
			if (isOnScreen(sx, sy)) {
				drawUnit(sx, sy, i, showInfo);
			}
		}

		if (selectedUnits[2] != null && showHealth) {
			int x = screenX(selectedUnits[2].tileIndex) + animState[1];
			int y = screenY(selectedUnits[2].tileIndex) + animState[2] + 20;
			Sprite sprite = selectedUnits[2].getSprite(0);

			// Moving right keeps the sprite as it is and moving left mirrors it. Vertical steps
			// use the team's default facing, with team 1 mirrored.
			switch (animState[4]) {
				case 1:
					break;
				case 3:
					sprite.setTransform(Sprite.TRANS_MIRROR);
					break;
				default:
					switch (selectedUnits[2].team) {
						case 1:
							sprite.setTransform(Sprite.TRANS_MIRROR);
							break;
						default:
							sprite.setTransform(Sprite.TRANS_NONE);
							break;
					}
					break;
			}

			sprite.setPosition(x, y - sprite.getHeight());
			sprite.paint(UiComponent.graphics);
			if (GameCore.getFlag(3)) {
				Sprite dust;
				(dust = sprites[2]).setFrame(animState[0]);
				dust.setPosition(x, y - 12);
				dust.paint(UiComponent.graphics);
			}

			UiComponent.graphics.setClip(0, 0, 240, 320);
		}
	}

	/**
	 * The frame color comes from the tile type, then the base and overlay tile images are drawn,
	 * then the icons, the mark and the unit. The unit is skipped while it walks, because
	 * drawBattlefield paints it separately.
	 */
	private static final boolean drawUnit(int x, int y, int id, boolean showInfo) {
		Unit unit = TileMap.units[id];
		boolean isActive = activePlayer.marked[id];
		boolean showDetails = showInfo;
		int color = -1;
		switch (TileMap.tileTypes[id]) {
			case 1:
			case 5:
			case 7:
			case 10:
				color = 9216368;
				break;
			case 3:
			case 14:
				color = 7636637;
				break;
			case 4:
			case 6:
			case 8:
			case 9:
			case 12:
				color = 9210508;
				break;
			case 11:
				color = 15193198;
				break;
			default:
				break;
		}

		if (color != -1) {
			UiComponent.drawFrame(1, color, x, y, 20, 20);
		}

		UiComponent.drawImageOnScreen(TileMap.tileSprites[id][0], x, y, 20);
		Image image1;
		if ((image1 = TileMap.tileSprites[id][1]) != null) {
			UiComponent.drawImageOnScreen(image1, x, y, 20);
		}

		if (showDetails) {
			drawUnitIcon(x, y, id, isActive);
		}

		int markIndex;
		if ((markIndex = ArrayUtil.indexOf(id, markedUnitIds, 0, markedUnitIds.length)) != -1) {
			UiComponent.graphics.setColor(markColors[markIndex]);
			UiComponent.graphics.drawRect(x + 3, y + 3, 13, 13);
		}

		if (isActive && unit != null && unit != selectedUnits[2]) {
			drawUnitInfo(x, y, unit, isActive, showInfo);
		}
		return true;
	}

	/**
	 * Draws nothing unless the tile is marked and the unit is owned by the active player or has
	 * state 9. Frame 0 is for the current player's units in state 8 and frame 1 for all others.
	 * Units not owned by the active player are mirrored. The hp label is white for team 0 and
	 * green otherwise.
	 */
	private static final void drawUnitInfo(int x, int y, Unit unit, boolean active, boolean showInfo) {
		if (!active || !activePlayer.owns(unit) && !unit.hasState(9)) {
			return;
		}

		Unit src;
		int spriteIndex;
		if (currentPlayer.owns(unit) && unit.hasState(8)) {
			src = unit;
			spriteIndex = 0;
		} else {
			src = unit;
			spriteIndex = 1;
		}

		Sprite sprite;
		(sprite = src.getSprite(spriteIndex)).setTransform(activePlayer.owns(unit) ? Sprite.TRANS_NONE : Sprite.TRANS_MIRROR);
		sprite.setPosition(x, y + 20 - sprite.getHeight());
		sprite.paint(UiComponent.graphics);
		if (showInfo) {
			BitmapFont font = GameMain.getFont(0);
			String text = Integer.toString(unit.hp);
			font.setColor(unit.team == 0 ? 16777215 : 4371522);
			int textWidth = font.stringWidth(text, 0, text.length()) + 2;
			UiComponent.graphics.setColor(1644825);
			UiComponent.graphics.fillRect(x, y, textWidth + 2, 7);
			font.drawString(UiComponent.graphics, text, x + 1, y - 1, 20);
			if (unit == TileMap.selectedUnit) {
				UiComponent.drawImageOnScreen(battleIcons[3][0], x + 1, y + 11, 20);
			}

			if (unit.hasState(11)) {
				UiComponent.drawImageOnScreen(battleIcons[3][1], x + 11, y + 5, 20);
			}
		}
	}

	/**
	 * The highlight comes from fogState, and -1 means none. Unmarked tiles always use highlight 4.
	 * On the cursor tile, highlights 1 and 3 pick cursor frame 2, highlight 2 picks frame 1, and
	 * the rest pick frame 0.
	 */
	private static final void drawUnitIcon(int x, int y, int id, boolean showInfo) {
		byte iconId = TileMap.fogState[id];
		if (!showInfo) {
			iconId = 4;
		}

		if (iconId != -1) {
			UiComponent.drawImageOnScreen(battleIcons[1][iconId], x, y, 20);
		}

		if (TileMap.cursorTile == id) {
			int frameIndex = 0;
			switch (iconId) {
				case 1:
				case 3:
					frameIndex = 2;
					break;
				case 2:
					frameIndex = 1;
					break;
				default:
					break;
			}

			UiComponent.drawImageOnScreen(battleIcons[2][frameIndex], x, y, 20);
		}
	}

	/**
	 * Resumes after a screen closes, chosen by phase: in phase 3 the turn goes on. In mode 1,
	 * phase 6 restarts. In mode 2, phase 5 shows the mission results, phase 6 tells the story
	 * first when this is the last mission, and phase 7 opens the end menu.
	 */
	private static final void continueAfterScreen() {
		switch (phase) {
			case 0:
				return;
			case 3:
				resolveUnit(currentPlayer);
				refreshMessages();
				return;
			default:
				switch (gameData.mode) {
					case 1:
						switch (phase) {
							case 6:
								restartMission(true);
								return;
							default:
								return;
						}
					case 2:
						switch (phase) {
							case 5:
								showMissionResults();
								return;
							case 6:
								if (mission.isLastMission(gameData)) {
									phase = 5;
									ImageLoader.openGroup(3);
									GameMain.showStory(ObjectProvider.getText(mission, 3), mission.storyId, canvas, 7);
									ImageLoader.closeGroup(3, false);
								} else {
									showMissionEndMenu();
								}

								return;
							case 7:
								showMissionEndMenu();
								return;
							default:
								return;
						}
					default:
						return;
				}
		}
	}

	/**
	 * Dialog 7 adds a note when updateFlags returns true and disables option 1 on the last
	 * mission. Choice 0 restarts the game, 1 loads the next mission, and anything else restarts
	 * the mission.
	 */
	private static final void showMissionEndMenu() {
		MenuScreen menuScreen = GameMain.createMenu(1, 7, canvas);
		if (GameMain.updateFlags(mission.id, gameData.missionId, mission.missionIndex(gameData))) {
			menuScreen.addText("The mission was enabled for single-player mode.");
		}

		if (mission.isLastMission(gameData)) {
			menuScreen.setItemEnabled(1, false);
		}

		switch ((Integer) menuScreen.runModal()) {
			case 0:
				restartGame();
				return;
			case 1:
				unloadAssets();
				gameData = GameMain.createGameData(mission.nextMissionId(gameData.missionId), gameMode);
				startSelectedMode();
				return;
			default:
				restartMission(true);
		}
	}

	private static final void askRetry() {
		switch (askChoice(4, 0)) {
			case 0:
				restartGame();
				return;
			default:
				restartMission(true);
		}
	}

	/**
	 * Only called with winner 0. Mode 2 also records player 0's score before the results screen.
	 */
	private static final void showResults(int winner) {
		phase = 6;
		if (gameData.mode == 2) {
			GameMain.recordScore(mission, battleResults[0]);
		}

		GameCore.switchPanel(new ResultsScreen(canvas, battleResults[winner]), null, false);
	}

	private static final void showMissionResults() {
		phase = 7;
		GameCore.switchPanel(new ResultsScreen(canvas, mission.getResults()), null, true);
	}

	/**
	 * Child components get the key first. During a computer turn keys are ignored. While the
	 * attack panel shows a selected unit facing a hovered enemy, keys go to the panel, and key 8
	 * clears the defender.
	 */
	public final boolean handleKey(int raw, int key) {
		if (!dispatchKey(raw, key) && focusedChild == null) {
			if (currentPlayer.type == 2) {
				return false;
			}

			UiComponent panel;
			if ((panel = AttackScreen.panel) != null && panel.isFlagSet(0) && TileMap.selectedUnit != null && TileMap.hoveredUnit != null && TileMap.hoveredUnit.team != currentPlayer.index) {
				if (key == 8) {
					AttackScreen.panel.setTargets(TileMap.selectedUnit, null);
				} else {
					panel.handleKey(raw, key);
					panel.invalidate();
					overlay.invalidate();
				}

				canvas.invalidate();
				return true;
			}

			int dir = keyToDirection(key);
			Unit selUnit = TileMap.hoveredUnit;
			Unit cursor = TileMap.selectedUnit;
			boolean selIsCurrent = currentPlayer.owns(selUnit);
			switch (BattleCanvas.phase) {
				case 3:
					// Direction keys move the cursor with the scroll animation. When an animation
					// has started, the canvas is not marked dirty, because onTick redraws it.
					if (dir > -1) {
						int next;
						if ((next = TileMap.neighbourIndex(TileMap.cursorTile, dir)) > -1) {
							moveCursorTo(next, true);
							if (animMode == 0) {
								canvas.invalidate();
							} else {
								canvas.dirty = false;
							}
						}

						return true;
					}

					// '#' selects the next unit in state 8 after the current selection. Past the
					// last unit, tryAutoSelect starts again from the first ready one.
					if (raw == Canvas.KEY_POUND) {
						if (cursor == null) {
							tryAutoSelect(currentPlayer);
						} else {
							int i2;
							for (i2 = 0; i2 < currentPlayer.units.length && (currentPlayer.units[i2] == null || cursor != currentPlayer.units[i2]); ++i2) {
							}

							for (++i2; i2 < currentPlayer.units.length; ++i2) {
								if (currentPlayer.units[i2] != null && currentPlayer.units[i2].hasState(8)) {
									selectUnit(currentPlayer.units[i2]);
									canvas.invalidate();
									return true;
								}
							}

							tryAutoSelect(currentPlayer);
						}

						canvas.invalidate();
						return true;
					}

					// With nothing selected, key 5 selects the player's own unit under the cursor,
					// and any other hovered unit or an empty tile opens the menu.
					if (cursor == null) {
						if (selIsCurrent) {
							switch (key) {
								case 5:
									selectUnit(selUnit);
									canvas.invalidate();
									break;
								case 8:
									openUnitMenu();
									break;
								default:
									break;
							}

							canvas.invalidate();
							return true;
						}

						if (selUnit == null) {
							switch (key) {
								case 5:
								case 8:
									openUnitMenu();
									break;
								default:
									break;
							}

							return true;
						}

						switch (key) {
							case 5:
							case 8:
								openUnitMenu();
								break;
							default:
								break;
						}

						return true;
					}

					// On the player's own unit, 5 opens the menu for the selected unit or switches
					// to another, 8 deselects, and '*' uses the special when canUseSpecialOn
					// allows it.
					if (selIsCurrent) {
						switch (key) {
							case 5:
								if (selUnit.equals(cursor)) {
									openUnitMenu();
									break;
								}
								selectUnit(selUnit);
								break;
							case 8:
								selectUnit((Unit) null);
								refreshMessages();
								return true;
							default:
								if (raw == Canvas.KEY_STAR && cursor.canUseSpecialOn(selUnit)) {
									useSpecial(cursor, TileMap.cursorTile);
									refreshMessages();
									overlay.invalidate();
									AttackScreen.panel.invalidate();
								}
								break;
						}

						return true;
					}

					// An enemy without status 8 can be attacked when in range. Any other tile,
					// including one with an enemy of status 8, falls through to the move handling
					// below.
					if (selUnit != null && !selUnit.hasStatus(8)) {
						switch (key) {
							case 5:
								if (cursor.canAttack(TileMap.cursorTile)) {
									AttackScreen.panel.setTargets(cursor, selUnit);
									overlay.layout(textMessage.isFlagSet(0));
									overlay.invalidate();
									canvas.invalidate();
								} else {
									openUnitMenu();
								}

								return true;
							case 8:
								AttackScreen.panel.setTargets(null, null);
								selectUnit((Unit) null);
								return true;
							default:
								canvas.invalidate();
								return true;
						}
					}

					Unit nextSelection;
					switch (key) {
						case 5:
							// A reachable tile starts a walk, animated only with flag 3. Otherwise
							// the selection is dropped.
							if (cursor.canMoveTo(TileMap.cursorTile)) {
								startMove(cursor, TileMap.cursorTile, GameCore.getFlag(3));
								return true;
							}

							nextSelection = null;
							break;
						case 8:
							nextSelection = null;
							break;
						default:
							return true;
					}

					selectUnit(nextSelection);
					scrollToUnit(TileMap.cursorTile);
					return true;
				default:
					break;
			}

			canvas.invalidate();
			return true;
		}

		return true;
	}

	/**
	 * Keys 0 to 3 are taken as the directions used by TileMap.neighbourIndex, up, right, down and
	 * left; every other key gives -1.
	 */
	private static final int keyToDirection(int key) {
		switch (key) {
			case 0:
				return 0;
			case 1:
				return 1;
			case 2:
				return 2;
			case 3:
				return 3;
			default:
				return -1;
		}
	}

	/**
	 * Keeps the mission, the missionId and the mode, unloads everything and builds fresh game
	 * data, then starts again. A mission id above 0 is loaded again.
	 */
	private static final void restartGame() {
		GameCore.showMessage("restarting");
		byte missionId = mission == null ? (byte) -1 : mission.id;
		byte heroId = gameData.missionId;
		byte savedMode = gameMode;
		unloadAssets();
		gameData = GameMain.createGameData(heroId, gameMode);
		gameData.mode = savedMode;
		if (missionId > 0) {
			ImageLoader.openGroup(6);
			mission = GameMain.loadMission(missionId);
		}

		startSelectedMode();
	}

	/**
	 * Shows the attacker row (slot 0) with its counter damage and the defender row with the damage
	 * taken. Each bar fills hp% plus damage%, capped at 100, and marks the damage part, at least
	 * 1% when any damage was done. Example: maxHp 80, hp 30 and 20 damage give 37 + 25 = 62.
	 */
	private final void drawBattleStats() {
		drawPart(0, 0, 1);
		String title = "Battle statistics";
		Player player0 = selectedUnits[0].owner;
		Player player1 = selectedUnits[1].owner;
		drawFrame(1, 1644825, 4, 100, 232, 120);
		drawFrame(3, 4371522, 6, 102, 228, 116);
		drawStringOnScreen(title, 11, 106, 20, 4371522);
		canvas.drawStringOnScreen(player0.name, 11, 126, 20, 16777215);
		canvas.drawStringOnScreen(selectedUnits[0].label, 11, 146, 20, 16777215);
		drawImageOnScreen(ImageLoader.loadImage("/icons/erfahrung.png"), 61, 150, 20);
		canvas.drawStringOnScreen(Integer.toString(selectedUnits[0].experience), 73, 146, 20, 16777215);
		// The fill is green above a quarter of max hp and red otherwise.
		int[] colors = new int[]{4342338, 4342338, selectedUnits[0].getHp() > 25 * selectedUnits[0].maxHp / 100 ? 4371522 : 13369344};
		int pct;
		int min = Math.min((pct = attackBonus * 100 / selectedUnits[0].maxHp) + selectedUnits[0].getHp() * 100 / selectedUnits[0].maxHp, 100);
		if (pct == 0 && attackBonus > 0) {
			pct = 1;
		}

		drawBar(UiComponent.graphics, 95, 150, 135, 10, min, pct, colors);
		graphics.setColor(4342338);
		graphics.drawLine(7, 164, 233, 164);
		canvas.drawStringOnScreen(player1.name, 11, 172, 20, 16777215);
		canvas.drawStringOnScreen(selectedUnits[1].label, 11, 192, 20, 16777215);
		drawImageOnScreen(ImageLoader.loadImage("/icons/erfahrung.png"), 61, 196, 20);
		canvas.drawStringOnScreen(Integer.toString(selectedUnits[1].experience), 73, 192, 20, 16777215);
		int[] colors1 = new int[]{4342338, 4342338, selectedUnits[1].getHp() > 25 * selectedUnits[1].maxHp / 100 ? 4371522 : 13369344};
		int pct1;
		int min1;
		if ((min1 = Math.min((pct1 = damage * 100 / selectedUnits[1].maxHp) + selectedUnits[1].getHp() * 100 / selectedUnits[1].maxHp, 100)) > 100) {
			min1 = 100;
		}

		if (pct1 == 0 && damage > 0) {
			pct1 = 1;
		}

		drawBar(graphics, 95, 196, 135, 10, min1, pct1, colors1);
	}

	/**
	 * Banner image 0 is for player index 0, image 1 for a human second player and image 2 for the
	 * computer. It is flushed to the screen at once.
	 */
	private static final void drawTurnBanner(int i) {
		drawFrame(1, 1644825, 0, 0, 240, 320);
		drawFrame(1, 2434341, 57, 140, 126, 40);
		drawFrame(3, 4371522, 59, 142, 121, 35);
		Image[] images;
		int iconIndex;
		if (i == 0) {
			images = battleIcons[4];
			iconIndex = 0;
		} else if (players[1].type == 1) {
			images = battleIcons[4];
			iconIndex = 1;
		} else {
			images = battleIcons[4];
			iconIndex = 2;
		}

		drawImageOnScreen(images[iconIndex], 120, 160, 3);
		GameCore.flushCanvas();
	}

	private static final void drawWinnerScreen() {
		UiComponent.drawBorder(graphics, 1, 1644825, 0, 0, 240, 320);
		Image image;
		drawImageOnScreen(image = ImageLoader.loadImage("/interface/winnerBG.png", false, false), 0, 0, 20);
		drawFrame(2, 4371522, 2, image.getHeight() + 2, 235, 320 - image.getHeight() - 2 - 2 - 1);
		// winnerIndex 0 or 1 picks the player 1 or player 2 banner image.
		drawImageOnScreen(battleIcons[4][winnerIndex], 120, image.getHeight() + (320 - image.getHeight()) / 2 - 10, 17);
		canvas.drawStringOnScreen(" has won.", 120, image.getHeight() + (320 - image.getHeight()) / 2 + 2, 17, 16777215);
	}

	/**
	 * Shows player 0's statistics, with the background and title picked by whether player 0 won.
	 */
	private static final void drawResultScreen() {
		drawFrame(1, 1644825, 0, 0, 240, 320);
		RankingEntry result = battleResults[0];
		Image image = ImageLoader.loadImage(winnerIndex == 0 ? "/interface/winnerBG.png" : "/interface/loserBG.png", false, false);
		drawImageOnScreen(image, 0, 0, 20);
		drawFrame(1, 1644825, 0, 141, 240, 178);
		drawFrame(3, 4371522, 2, 143, 235, 174);
		Image iconImage = ImageLoader.loadImage(winnerIndex == 0 ? "/renderedType/gewonnen.png" : "/renderedType/verloren.png");
		drawImageOnScreen(iconImage, 120, 161, 3);
		canvas.drawStringOnScreen("UNITS KILLED", 7, 183, 20, 16777215);
		canvas.drawStringOnScreen(Integer.toString(result.kills), 230, 183, 24, 16777215);
		canvas.drawStringOnScreen("UNITS LOST", 7, 201, 20, 16777215);
		canvas.drawStringOnScreen(Integer.toString(result.losses), 230, 201, 24, 16777215);
		canvas.drawStringOnScreen("Bonus fields", 7, 219, 20, 16777215);
		canvas.drawStringOnScreen(Integer.toString(result.bonusFields), 230, 219, 24, 16777215);
		canvas.drawStringOnScreen("Rounds", 7, 237, 20, 16777215);
		canvas.drawStringOnScreen(Integer.toString(result.rounds), 230, 237, 24, 16777215);
		canvas.drawStringOnScreen("Points", 7, 268, 20, 4371522);
		canvas.drawStringOnScreen(Integer.toString(result.score), 230, 268, 24, 4371522);
		UiComponent.graphics.setColor(5395026);
		UiComponent.graphics.drawLine(3, 295, 236, 295);
		UiComponent.drawFrame(1, 3421236, 3, 296, 233, 20);
		canvas.drawStringOnScreen("Press a key!", 119, 299, 17, 16777215);
	}

	/**
	 * Sorts events by the id of the source component. It covers the canvas's own animations (4),
	 * battle results (5), message boxes (7 and 9), the attack panel (8), the unit menu (11), setup
	 * screens (13, 43, 106, 203) and result and ranking screens (24, 50, 40, 33).
	 */
	public final boolean handleEvent(UiComponent source, int eventType, Object data) {
		switch (source.cid) {
			case 4:
				switch (eventType) {
					case 101:
					case 102:
						// An animation finished: a walk ends through finishMove, while a scroll or
						// a flash just returns to idle.
						switch (animMode) {
							case 1000:
								animMode = 0;
								finishMove();
								invalidate();
								GameCore.render(false);
								return true;
							case 1001:
							case 1002:
							case 1003:
								animMode = 0;
								refreshMessages();
								return true;
							default:
								return super.handleEvent(source, eventType, data);
						}
					default:
						return super.handleEvent(source, eventType, data);
				}
			case 5: {
				boolean resultFlag;
				switch (eventType) {
					case 101:
						resultFlag = true;
						break;
					case 102:
						resultFlag = false;
						break;
					default:
						return false;
				}

				UiComponent.graphics.setClip(0, 0, 240, 320);
				AudioManager.play(currentPlayer.getMusicId(), 0, -1, false);
				animMode = 0;
				GameCore.switchPanel(this, (UiComponent) null, false);
				// The defender is checked only when the attacker's removal did not end the battle.
				if (resolveUnitMove(selectedUnits[0]) && resolveUnitMove(selectedUnits[1])) {
					if (phase == 0) {
						return true;
					}

					refreshPlayers();
					TileMap.highlight(selectedUnits[0]);
					// Event 102 means the fight was not animated, so the statistics are shown and
					// the method waits for a key.
					if (!resultFlag) {
						drawBattleStats();
						GameCore.flushCanvas();
						GameCore.pauseUntilResumed();
					}

					resolveUnit(currentPlayer);
					// Runs the events resolveAttack queued, now that the screen is back on the
					// canvas.
					processEvents(animating);
					GameCore.render(true);
					return true;
				}

				GameCore.render(true);
				return true;
			}
			case 7:
			case 9:
				// Event 300 closes a message box and resumes the paused script loop.
				if (eventType == 300) {
					closeDialog(source);
					processEvents(true);
				}

				return true;
			case 8:
				switch (eventType) {
					case 100:
						closeDialog(AttackScreen.panel);
						refreshMessages();
						return true;
					case 23100:
						closeDialog(AttackScreen.panel);
						resolveAttack(TileMap.selectedUnit, TileMap.hoveredUnit);
						return true;
					case 23101:
						closeDialog(AttackScreen.panel);
						useSpecial(TileMap.selectedUnit, TileMap.hoveredUnit.tileIndex);
						return true;
					default:
						return false;
				}
			case 11:
				if (eventType == 100) {
					removeChild(menu);
					refreshMessages();
					return true;
				}
				if (eventType == 201) {
					removeChild(menu);
					int choice = menu.indexOf(data);
					switch (menu.mode) {
						case 4:
							GameCore.switchPanel(this, (UiComponent) null, true);
							switch (choice) {
								case 0:
									runTurn(currentPlayer.index);
									invalidate();
									return true;
								case 1:
									GameCore.switchPanel(new MechDetailScreen(this, TileMap.hoveredUnit, GameMain.getIcon(TileMap.hoveredUnit.owner.faction)), null, false);
									break;
								case 2:
									openSaveMenu();
									return true;
								case 3:
									restartMission(false);
									return true;
								case 4:
									closeDialog(menu);
									return true;
								default:
									break;
							}

							return true;
						case 8:
							saveSlot(choice, false);
							return true;
						default:
							break;
					}
				}

				return super.handleEvent(source, eventType, data);
			case 13:
				if (eventType == 100) {
					source.clearChildren();
					openSelectionMenu();
					processEvents(queueEvent(14, 6, currentPlayer.index, 0, 0));
					return true;
				}
				return false;
			case 24:
				// When the result does not enter the ranking, the case falls through to 50 and
				// continues after the screen.
				if (eventType == 100 && GameMain.createPanel((byte) (phase == 7 ? 0 : 1)).insert(phase == 7 ? mission.getResults() : battleResults[0]) > -1) {
					GameCore.switchPanel(new RankingScreen(GameMain.createPanel((byte) (phase == 7 ? 0 : 1)), this, phase == 7 ? mission.getResults() : battleResults[0]), null, true);
					return true;
				}
			case 50:
				if (eventType == 100) {
					GameCore.switchPanel(this, (UiComponent) null, false);
					continueAfterScreen();
				}

				return true;
			case 33:
				if (eventType == 100) {
					GameCore.switchPanel(this, source, true);
					return true;
				}
				return false;
			case 40:
				continueAfterScreen();
				return true;
			case 43:
				if (((UnitListScreen) source).cancelled) {
					return false;
				}

				if (eventType == 100) {
					source.clearChildren();
					openSelectionMenu();
					processEvents(queueEvent(14, 6, currentPlayer.index, 0, 0));
					return true;
				}
				return false;
			case 106:
				switch (((MenuScreen) source).mode) {
					case 18:
						switch (eventType) {
							case 100:
							case 201:
								source.clearChildren();
								openSelectionMenu();
								return true;
							default:
								return false;
						}
					default:
						break;
				}
				return false;
			case 203:
				switch (eventType) {
					case 100:
						restartMission(true);
						return true;
					case 201:
						switch (((Menu) source).indexOf(data)) {
							case 0:
								openStoryMenu();
								return true;
							case 1:
								GameCore.setCurrentPanel(new UnitListScreen(this, currentPlayer, gameData));
								processEvents(queueEvent(14, 2, currentPlayer.index, 0, 0));
								GameCore.render(true);
								return true;
							case 2:
								// Setup finishes only when the current player has a unit with
								// state 12. Otherwise dialog 18 appears, and closing it returns to
								// this menu.
								activePlayer.ready = currentPlayer.countUnits(12) > 0;
								if (!activePlayer.ready) {
									GameMain.createMenu(1, 18, this).runModal();
									return true;
								}

								activePlayer.ready = true;
								source.clearChildren();
								beginTurn(false);
								return true;
							case 3:
								restartMission(true);
								return true;
							default:
								return false;
						}
					default:
						return false;
				}
			default:
				return super.handleEvent(source, eventType, data);
		}
	}

	/**
	 * Mode 8 lists four save slots. Picking one reaches saveSlot through the unit-menu case of
	 * handleEvent.
	 */
	private void openSaveMenu() {
		menu.mode = 8;
		menu.setItems(GameMain.createSlotNames(4));
		menu.setSlotValue(0, 1, menu.getSlotValue(0, 1) - menu.getSlotValue(7, 5));
		menu.updateLayout();
		menu.setFlag(0, true);
		menu.addListener(this);
		addChild(menu);
		focusedChild = menu;
	}

	/**
	 * Shows a Story tab and a Mission tab. Leaving it sends event 100 from id 13, which opens the
	 * selection menu.
	 */
	private static final void openStoryMenu() {
		TabBar tabs;
		(tabs = new TabBar(13, canvas, 69, 2)).setLabel(0, "Story");
		tabs.addTab(0, new HeaderButton(15, tabs, 29, gameData.storyText), false);
		tabs.setLabel(1, "Mission");
		GameMenu gameMenu;
		(gameMenu = new GameMenu(14, tabs, 54, -1, 28, 24)).loadSlotsById(27);
		gameMenu.loadSlotsById(23);
		gameMenu.openScreen(14);
		tabs.addTab(1, gameMenu, false);
		tabs.addChild(new KeyHintBar(3, (String) null, "SETUP"));
		tabs.addListener(tabs);
		tabs.selectTab(0);
		GameCore.switchPanel(tabs, (UiComponent) null, false);
	}

	/**
	 * Index -1 leaves both players null.
	 */
	private static void setActivePlayer(int index) {
		currentPlayer = index == -1 ? null : players[index];
		// In single-player modes the view always belongs to the first player
		activePlayer = currentPlayer != null && gameData.mode != 0 ? players[0] : currentPlayer;
	}

	/**
	 * Component id 203, whose choices handleEvent handles: story, units, start and quit.
	 */
	private static final void openSelectionMenu() {
		OptionsBase options = new OptionsBase(203, canvas, 12);
		UiComponent panel = options;
		options.loadOptions(6);
		panel.addChild(new KeyHintBar(3, "Selection", "Back"));
		panel.order = new int[]{1, 0, 3, 4, 2, 5};
		AudioManager.play(9, 0, -1, false);
		GameCore.switchPanel(panel, (UiComponent) null, true);
	}

	public static BattleCanvas getInstance() {
		return canvas;
	}

	/**
	 * Scrolls only when the tile comes within 20 pixels of a screen edge, and keeps it one tile
	 * inside the view. Example: with a map 30 tiles wide the limit is 360; a tile at x 240 with
	 * scroll 0 gives 40. Messages are laid out again because their placement depends on the
	 * cursor.
	 */
	private static final void scrollToUnit(int id) {
		if (id < 0) {
			id = 0;
		}

		int maxX = ((Board) map).width * 20 - 240;
		int maxY = map.height * 20 - 320;
		int sx = screenX(id);
		int sy = screenY(id);
		int newX;
		if (sx >= 240 - 20) {
			newX = Math.min(maxX, unitX(id) - 240 + 20 * 2);
		} else if (sx < 20) {
			newX = Math.max(0, unitX(id) - 20);
		} else {
			newX = -1;
		}

		if (newX != -1) {
			canvas.setParam(1, 0, newX);
		}

		int newY;
		if (sy >= 320 - 20) {
			newY = Math.min(maxY, unitY(id) - 320 + 20 * 2);
		} else if (sy < 20) {
			newY = Math.max(0, unitY(id) - 20);
		} else {
			newY = -1;
		}

		if (newY != -1) {
			canvas.setParam(1, 1, newY);
		}

		refreshMessages();
	}

	private static final int unitX(int id) {
		return TileMap.columnOf(id) * 20;
	}

	/**
	 * Map pixel minus the scroll offset; tiles are 20 pixels square.
	 */
	private static final int screenX(int id) {
		return unitX(id) - canvas.getParam(1, 0);
	}

	private static final int unitY(int id) {
		return TileMap.rowOf(id) * 20;
	}

	private static final int screenY(int id) {
		return unitY(id) - canvas.getParam(1, 1);
	}

	/**
	 * Tests whether scrolling by amount in direction i (0 up, 1 right, 2 down, 3 left) stays
	 * strictly inside the map.
	 */
	public final boolean hasBit(int i, int amount) {
		switch (i) {
			case 0:
				if (canvas.getParam(1, 1) - amount > 0) {
					return true;
				}
				return false;
			case 1:
				if (canvas.getParam(1, 0) + amount < 20 * ((Board) map).width - 240) {
					return true;
				}

				return false;
			case 2:
				if (canvas.getParam(1, 1) + amount < 20 * map.height - 320) {
					return true;
				}

				return false;
			case 3:
				if (canvas.getParam(1, 0) - amount > 0) {
					return true;
				}

				return false;
			default:
		}

		return false;
	}

	/**
	 * True when the cursor tile starts in the upper half of the 320-pixel screen.
	 */
	public static final boolean isCursorLow() {
		if (screenY(TileMap.cursorTile) < 160) {
			return true;
		}

		return false;
	}

	/**
	 * True when the cursor tile starts in the left half of the 240-pixel screen.
	 */
	public static final boolean isCursorLeft() {
		if (screenX(TileMap.cursorTile) < 240 / 2) {
			return true;
		}

		return false;
	}
}
