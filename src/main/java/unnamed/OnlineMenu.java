/*
 * Shows the online news screen of the game menu and runs its network work: an optional prompt that
 * loads rankings and news, a form that redeems a booster-pack code, and a detail screen for a
 * chosen news entry. handleKey moves through the header and menu, but sends all input to the
 * shared connection screen while the static connecting flag is set. handleEvent routes by source
 * component id, then by menu mode. Downloads run through ImageLoader with alertScreen showing
 * progress, and fetched objects are checked and committed through ObjectProvider.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Stack;

import lieblinx.armoredforces.Browseable;

public final class OnlineMenu extends GameMenu {
	/**
	 * Shared by all instances and replaced by each constructor call, so the static loadRankings
	 * needs an OnlineMenu to have been built first.
	 */
	private static ConnectionScreen alertScreen;
	public static boolean rankingLoaded = false;
	private Dialog codeForm;
	/**
	 * Set before a download starts and cleared only when alertScreen is removed, on success or on
	 * event 100 from component 20.
	 */
	private static boolean connecting;
	/**
	 * Id of the entry whose code form was opened; redeemCode later reopens menu item packId - 1.
	 */
	public byte packId;
	
	/**
	 * Keys 0 and 2 step the header, 1 and 3 change the selected menu item, 5 goes to the menu, and
	 * 8 sends an event; other keys go to the base class.
	 */
	public final boolean handleKey(int raw, int key) {
		if (dispatchKey(raw, key)) {
			return true;
		}
		// while a download runs, input goes to the connection screen
		if (connecting) {
			System.out.println("DN");
			return alertScreen.handleKey(raw, key);
		}
		invalidate();
		switch (key) {
			default:
				return super.handleKey(raw, key);
			case 0:
				this.header.step(0, 1);
				return true;
			case 2:
				this.header.step(2, 1);
				return true;
			case 1:
				this.menu.decrement(menu.selectedIndex);
				return true;
			case 3:
				this.menu.increment(menu.selectedIndex);
				return true;
			case 5:
				this.menu.handleKey(raw, key);
				return true;
			case 8:
				this.sendEvent(false);
				return true;
		}
	}

	public OnlineMenu(Host host) {
		super(28, host, 38, 39, 45, 40);
		this.text = "Online News";
		this.menu.loadSlotsById(39);
		this.header.loadSlotsById(45);
		this.footer.loadSlotsById(40);
		this.addChild(new KeyHintBar(3, "Selection", "Back"));
		this.updateLayout();
		this.openScreen(28);
		// Resets the shared state, dropping any connection screen left by an earlier instance.
		connecting = false;
		alertScreen = new ConnectionScreen(this);
		// offer going online until the rankings are loaded or the game is offline
		if (!rankingLoaded && !ImageLoader.offline) {
			MenuScreen onlineMenu = GameMain.createMenu(1, 5, this);
			this.addChild(onlineMenu);
			this.focusedChild = onlineMenu;
		} else {
			this.focusedChild = null;
		}
	}
	
	private void closeCodeForm() {
		GameCore.switchPanel(this, this.codeForm, true);
		this.codeForm = null;
		this.invalidate();
	}
	
	/**
	 * The response holds a player name, six per-type counts, then the objects in type order; for
	 * counts {0,2,0,0,1,0} two type-1 objects are read, then one type-4 object.
	 */
	private void redeemCode(String code, int id) {
		connecting = true;
		this.addChild(alertScreen);
		this.focusedChild = alertScreen; // Back cancels the download instead of leaving the menu
		String url = "http://d.downloads.example/s.cgi?p=game_sonyericsson_k800i_0_native_DEU_eng_vendor_studio&cmd=gcp&code=" + code + "&id=" + id + "&cid=" + GameCore.getText(0);
		byte[] response;
		if ((response = ImageLoader.download(url, alertScreen, true)) != null) {
			ByteArrayInputStream stream = new ByteArrayInputStream(response);
			String playerName = StreamUtil.readString(stream);
			GameMain.setPlayerName(playerName);
			// number of objects per object type
			int[] counts = new int[6];
			StreamUtil.readCounts(stream, counts);
			int total = 0;
			int j;
			for (j = 0; j < counts.length; j++) {
				total += counts[j];
			}
			// An invalid code leaves alertScreen shown with connecting still true, so keys keep
			// going to it until it sends event 100.
			if (total == 0) {
				alertScreen.text = "Download error";
				alertScreen.statusText = "The code you entered is not valid.";
				alertScreen.invalidate();
				GameCore.render(false);
				return;
			} else {
				Stack pending = new Stack();
				for (byte type = 0; type < counts.length; type++) {
					
					for (j = 0; j < counts[type]; j++) {
						
						Serializable item = ObjectProvider.factory.createObject(type);
						// A failed read skips only that object; the stream keeps its position, so
						// later objects are read from there.
						try {
							item.read(stream);
						} catch (Exception e) {
							e.printStackTrace();
							continue;
						}
						if (!ObjectProvider.isDuplicate(item)) {
							pending.push(item);
						}
					}
				}
				// Objects are fetched in reverse of reading order; if any fetch fails the method
				// returns, leaving the connection screen up.
				while (!pending.isEmpty()) {
					Browseable browseable = (Browseable) pending.pop();
					String baseUrl = "http://d.downloads.example/s.cgi?p=game_sonyericsson_k800i_0_native_DEU_eng_vendor_studio&cmd=";
					if (!ObjectProvider.fetchInto(baseUrl, alertScreen, browseable)) {
						return;
					}
					ObjectProvider.commit(browseable);
				}
				this.removeChild(alertScreen);
				connecting = false;
				// On success it runs the mode-8 menu, turns the pack entry into a news entry (kind
				// 0), stores it and opens it as news; with packId 3 this is menu item 2.
				GameMain.createMenu(1, 8, this).runModal();
				DataSpec pack;
				(pack = (DataSpec) this.menu.getItem(this.packId - 1)).kind = 0;
				ObjectProvider.store(pack);
				this.handleEvent(this.menu, 201, pack);
			}
		} else {
			return;
		}
	}

	/**
	 * Returns false on any failed download or parse, and the caller then marks the game offline.
	 * rankingLoaded is set as soon as the score list arrives, even if a later step fails.
	 */
	private static final boolean loadRankings() {
		Panel ranking = GameMain.createPanel((byte) 0);
		alertScreen.text = "Ranking lists";
		byte[] scores;
		if ((scores = ImageLoader.download("http://d.downloads.example/s.cgi?p=game_sonyericsson_k800i_0_native_DEU_eng_vendor_studio&cmd=hs&score=" + ranking.getScore(), alertScreen, false)) == null) {
			return false;
		} else {
			rankingLoaded = true;
			(ranking = new Panel()).entries = new RankingEntry[10];
			if (!ranking.init((byte) 2, new String(scores))) {
				return false;
			}
			ranking.save();
			// Sends the newest stored id of type 5 so the server can return only newer news.
			byte lastId = ObjectProvider.latestId(5);
			String clientId = GameCore.getText(0);
			alertScreen.text = "Online News";
			byte[] news;
			if ((news = ImageLoader.download("http://d.downloads.example/s.cgi?p=game_sonyericsson_k800i_0_native_DEU_eng_vendor_studio&cmd=n&lastID=" + lastId + "&cid=" + clientId, alertScreen, false)) == null) {
				return false;
			} else {
				ByteArrayInputStream stream = new ByteArrayInputStream(news);
				String playerName = StreamUtil.readString(stream);
				GameMain.setPlayerName(playerName);
				int count = 0;
				int j;
				// six values follow; only the last one is kept as the entry count
				for (j = 0; j <= 5; j++) {
					
					count = StreamUtil.readInt(stream);
				}
				// Each entry takes at least one byte, so a count above the bytes left is rejected
				// before the array is allocated.
				if (count < 0 || count > stream.available()) {
					return false;
				}
				DataSpec[] entries;
				DataSpec entry;
				// j advances only after a successful read, and an IOException aborts the whole
				// load.
				for (j = 0, entries = new DataSpec[count]; j < count;) {
					entry = new DataSpec();
					try {
						entry.read(stream);
						entries[j++] = entry;
					} catch (IOException e) {
						return false;
					}
				}
				for (j = 0; j < count; j++) {
					
					// A failed fetch skips just that entry instead of ending the load.
					if (entries[j] != null
							&& ObjectProvider.fetchInto("http://d.downloads.example/s.cgi?p=game_sonyericsson_k800i_0_native_DEU_eng_vendor_studio&cmd=", alertScreen, entries[j])) {
						ObjectProvider.commit(entries[j]);
					}
				}
				// connecting stays true until the user dismisses this screen and it sends event
				// 100.
				alertScreen.showPressKey();
				GameCore.render(false);
				return true;
			}
		}
	}

	/**
	 * Opens the text entry with component id 29; its submit, cancel and reset events come back
	 * through handleEvent.
	 */
	private void openCodeForm(byte id) {
		this.packId = id;
		this.codeForm = GameMain.createTextEntry(29, this, 6, 6);
		this.codeForm.addListener(this);
		this.codeForm.text = "Booster pack";
		this.codeForm.button.setText("OK");
		this.codeForm.label.label = "Please enter the code:";
		this.codeForm.caption.label = "CODE";
		GameCore.switchPanel(this.codeForm, null, true);
	}
	
	/**
	 * Component 20 is the connection screen, 30 the news detail screen and 29 the code form. Id
	 * 106 and ids that match nothing above are then handled by menu mode.
	 */
	public final boolean handleEvent(UiComponent source, int event, Object data) {
		switch (source.cid) {
			default:
				if (source.equals(this.menu)) {
					int index = this.menu.indexOf(data);
					switch (event) {
						default:
							break;
						case 201:
							if (index > -1) {
								
								DataSpec entry;
								// Kind 0 shows the entry as news; kinds 1 and 2 ask for a code for
								// that entry's id.
								switch ((entry = (DataSpec) data).kind) {
									default:
										break;
									case 0: {
										GameMenu newsScreen;
										(newsScreen = new GameMenu(30, this, 9, 39, 10, 11) {
										  public final boolean handleKey(
										      int keyCode,
										      int action) {
										  invalidate();
										  switch (action) {
										    default:
										      return super.handleKey(keyCode, action);
										    case 0:
										      this.header.step(0, 1);
										      return true;
										    case 2:
										      this.header.step(2, 1);
										      return true;
										    case 8:
										      this.sendEvent(false);
										      return true;
										    }
										  }
										})
										    .menu
										    .setFlag(0, false);
										newsScreen.addChild(new KeyHintBar(3, null, "Back"));
										newsScreen.text = "Online News";
										newsScreen.header.setText(entry.content);
										newsScreen.header.text = entry.title;
										newsScreen.footer.setText(entry.getDetails());
										newsScreen.updateLayout();
										GameCore.switchPanel(newsScreen, null, false);
										return true;
									}
									case 1:
									case 2:
										this.openCodeForm(entry.id);
										return true;
								}
							}
							break;
					}
				}
				return super.handleEvent(source, event, data);
			case 20:
				switch (event) {
					default:
						break;
					case 100:
						this.removeChild(alertScreen);
						connecting = false;
						super.openScreen(28);
						return true;
				}
				break;
			case 30:
				switch (event) {
					default:
						return super.handleEvent(source, event, data);
					case 100:
						GameCore.switchPanel(this, null, false);
						this.invalidate();
						return true;
				}
			case 106:
				break;
			case 29:
				switch (event) {
					default:
						return super.handleEvent(source, event, data);
					case 100:
						this.removeChild(source);
						return true;
					// The form is closed and the screen drawn before redeemCode, which blocks
					// while the download runs.
					case 14200:
						this.closeCodeForm();
						this.invalidate();
						GameCore.render(false);
						this.redeemCode((String) data, this.packId);
						return true;
					case 14201:
						return true;
					case 14202:
						this.closeCodeForm();
						return true;
					case 14204:
					// Both codes clear the typed code and keep the form open.
					case 142403:
						this.codeForm.input.reset();
						return true;
				}
		}
		// Mode 5 is the online prompt built in the constructor; mode 8 is the menu run after a
		// code is redeemed.
		switch (((MenuScreen) source).mode) {
			default:
				break;
			case 5: {
				switch (event) {
					default:
						return super.handleEvent(source, event, data);
					case 100:
						this.removeChild(source);
						this.openScreen(28);
						return true;
					case 201:
						// Choice 1 leaves rankingLoaded false and offline unchanged, so a new
						// OnlineMenu asks again.
						int choice = ((MenuScreen) source).indexOf(data);
						this.removeChild(source);
						switch (choice) {
							default:
								return true;
							case 0:
								connecting = true;
								this.addChild(alertScreen);
								this.focusedChild = alertScreen;
								// A failed load sets offline, which stops later OnlineMenu
								// instances from offering the prompt.
								ImageLoader.offline = !loadRankings();
								this.openScreen(28);
								return true;
							case 1:
								this.openScreen(28);
								return true;
						}
				}
			}
			// Reopens the news list and then still passes the event to the base class.
			case 8:
				this.openScreen(28);
				break;
		}
		return super.handleEvent(source, event, data);
	}
}
