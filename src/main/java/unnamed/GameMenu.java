package unnamed;

import java.util.Vector;

import lieblinx.armoredforces.Browseable;

/**
 * A list with a text box for the selected entry (header) and a details line (footer).
 * As cid 25/54/53/52 it chooses the two-player setup, the mission against the computer,
 * the campaign and the campaign mission, and starts the game.
 */
public class GameMenu extends UiComponent {

	public final OptionsBase menu;
	public final HeaderButton header;
	public final HeaderButton footer;

	/** menuLayout -1: no list. */
	public GameMenu(int cid, Listener listener, int selfLayout, int menuLayout,
			int headerLayout, int footerLayout) {
		super(cid, listener, selfLayout);
		menu = new OptionsBase(-1, this, menuLayout);
		menu.setFlag(0, menuLayout != -1);
		header = new HeaderButton(-1, null, headerLayout, null);
		footer = new HeaderButton(-1, null, footerLayout, null);
		addChild(menu);
		addChild(header);
		addChild(footer);
	}

	/**
	 * Fills the list: 25 two-player setups, 54 setups against the computer (and the
	 * unlocked campaign missions), 53 campaigns, 52 the missions of BattleCanvas.mission,
	 * 28 news and booster packs; 14 shows the briefing of BattleCanvas.gameData.
	 */
	public void openScreen(int kind) {
		if (kind == 14) {
			// Title from text 0, body from text 2; the footer stays empty without a campaign.
			header.text = BattleCanvas.gameData.getInfo(0);
			header.setText(BattleCanvas.gameData.getInfo(2));
			footer.setText(BattleCanvas.mission == null ? null : BattleCanvas.mission.getInfo(0));
			updateLayout();
			return;
		}
		Vector found = new Vector();
		if (kind == 52) {
			// Kind 52 needs BattleCanvas.mission to be set.
			text = BattleCanvas.mission.getInfo(0);
			for (int i = 0; i < BattleCanvas.mission.levels.length; i++) {
				found.addElement(ObjectProvider.get((byte) 1, BattleCanvas.mission.levels[i]));
			}
		} else {
			// 53 lists campaigns (kind 0), 28 news (kind 5), every other kind lists setups (kind
			// 1), and only setups pass through isOffered.
			byte type = (byte) (kind == 53 ? 0 : (kind == 28 ? 5 : 1));
			// Ids run from 0 to latestId inclusive; ids with no object are skipped.
			for (int id = 0; id <= ObjectProvider.latestId(type); id++) {
				Serializable o = ObjectProvider.get(type, id);
				if (o != null && (type != 1 || isOffered((Loadout) o, kind))) {
					found.addElement(o);
				}
			}
		}
		switch (kind) {
		case 25:
			text = "Two players";
			break;
		case 53:
			text = "Campaign";
			break;
		case 54:
			text = "Single mission";
			break;
		default:
			break;
		}
		Object[] items = new Object[found.size()];
		found.copyInto(items);
		menu.setItems(items);
		if (kind == 52) {
			for (int i = 0; i < items.length; i++) {
				// progressFlags holds the number of playable missions per campaign: a value of 2
				// enables rows 0 and 1.
				menu.setItemEnabled(i, i < GameMain.progressFlags[BattleCanvas.mission.id]);
			}
		}
		updateLayout();
	}

	/** 25: two-player setups; 54: setups against the computer and unlocked campaign missions. */
	private static boolean isOffered(Loadout setup, int kind) {
		if (kind == 25) {
			return setup.mode == 0;
		}
		if (setup.mode == 1) {
			return true;
		}
		// Only campaign missions are checked against the unlock list, which holds mission ids.
		for (int i = 0; setup.mode == 2 && i < GameMain.unlockFlags.length; i++) {
			if (GameMain.unlockFlags[i] == setup.missionId) {
				return true;
			}
		}
		return false;
	}

	/** 0/2 move in the list (or scroll the text when there is none), 5 activates. */
	public boolean handleKey(int raw, int key) {
		if (super.handleKey(raw, key)) {
			return true;
		}
		switch (key) {
		case 0:
		case 2:
		case 5:
			// The list gets the key first; without a list (flag 0 off), up and down scroll the
			// text box.
			return menu.handleKey(raw, key) || header.step(key, 1);
		default:
			return false;
		}
	}

	public boolean handleEvent(UiComponent source, int id, Object data) {
		if (source == menu && id == 200) {
			header.text = ((Browseable) data).getInfo(0);
			if (data instanceof DataSpec) {
				header.setText(((DataSpec) data).content);
				footer.setText(((DataSpec) data).getDetails());
			} else {
				header.setText(((Browseable) data).getInfo(2));
			}
			invalidate();
			return true;
		}
		switch (cid) {
		case 25:
		case 52:
		case 53:
		case 54:
			// Event 100 from the screen itself returns to screen 0.
			if (equals(source) && id == 100) {
				GameMain.showScreen(0, this);
				return true;
			}
			if (source == menu && id == 201) {
				if (cid == 53) {
					// A campaign is only stored here; other screens build the game data from the
					// setup's missionId and the current game mode.
					BattleCanvas.mission = (ItemSpec) data;
				} else {
					BattleCanvas.gameData = GameMain.createGameData(((Loadout) data).missionId,
							BattleCanvas.gameMode);
				}
				BattleCanvas.startSelectedMode();
				return true;
			}
			break;
		default:
			break;
		}
		return super.handleEvent(source, id, data);
	}
}
