package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Main game class: startup, screens, settings and save data.
 */
public final class GameMain extends GameCore implements Host, Runnable, InputListener {

    /**
     * Dialog string tables read from /dialogs.dat. createMenu uses entry menuIndex, so every menu
     * index passed there needs an entry.
     */
    public static String[][][] dialogTexts;
    private static BitmapFont[] fonts;
    public static UiLayout uiLayout;
    public static String[][][] menuTexts;
    /**
     * Best score per item id and level position. loadAll fills it and recordScore replaces an
     * entry only when it is beaten.
     */
    public static int[][] bestScores;
    /**
     * Progress values per index; updateFlags moves one of them on by exactly one step.
     */
    public static int[] progressFlags;
    /**
     * Unlocked ids, each kept at most once; updateFlags grows it.
     */
    public static byte[] unlockFlags;
    public static Image waitIcon;
    /**
     * 240x320 buffer, created by the first paintScene call that needs it and then reused.
     */
    private static Image backBuffer;

    public static final BitmapFont getFont(int fontID) {
        return fonts[fontID];
    }

    /**
     * The panel title is text entry 1 + id, so id 0 uses text 1.
     */
    public static final Panel createPanel(byte id) {
        Panel panel;
        (panel = new Panel()).init(id, GameCore.getText(1 + id));
        return panel;
    }

    public static final Image getIcon(byte slot) {
        return ImageLoader.loadImage(new StringBuffer().append(
                "/icons/party").append(slot).append(".png").toString());
    }

    private static UiLayout getUiLayout() {
        return uiLayout;
    }

    /**
     * Reads the record named by slotKey, so slot 2 loads "sg2".
     */
    public static final void loadSavedGame(int slot) {
        BattleCanvas.loadGame(SaveStore.read(slotKey(slot)));
    }

    /**
     * Builds a screen by id. Only 1, 21, 25 and 52 to 54 are supported; any other id throws a
     * RuntimeException.
     */
    public static final UiComponent createScreen(int screenID, Host listener) {
        switch (screenID) {
        case 1: {
            ImageLoader.openGroup(2);
            HeaderButton about;
            (about = new HeaderButton(1)).loadSlotsById(32);
            about.setText(ImageLoader.readText("/text/about", false, false));
            about.text = "Credits";
            about.addChild(new KeyHintBar(3, null, "Back"));
            about.addListener(listener);
            return about;
        }
        case 25:
        case 52:
        case 53:
        case 54:
            return createSelectionMenu(screenID, listener);
        case 21:
            ImageLoader.openGroup(2);
            TabBar help;
            (help = new TabBar(21, listener, 57, 3)).setLabel(0,
                    "The game");
            help.addTab(0, new HeaderButton(-1, help, 55, ImageLoader.readText(
                    "/text/gamePlay", false, false)), false);
            help.setLabel(1, "Glossary");
            help.addTab(1, new HeaderButton(-1, help, 55, ImageLoader.readText(
                    "/text/glossary", false, false)), false);
            ImagePanel keys;
            (keys = new ImagePanel(-1, 56, ImageLoader.loadImage(
                    "/interface/controls.png", false, false))).addListener(help);
            help.setLabel(2, "Keys");
            help.addTab(2, keys, false);
            help.addChild(new KeyHintBar(3, null, "Back"));
            help.addListener(help);
            help.selectTab(0);
            return help;
        default:
            throw new RuntimeException(new StringBuffer().append(
                    "invalid componentID ").append(screenID).toString());
        }
    }

    /**
     * Text input dialog. minLength and maxLength are passed unchanged to the input field.
     */
    public static final Dialog createTextEntry(int componentStyle, Host listener,
            int minLength, int maxLength) {
        Dialog dialog;
        (dialog = new Dialog(componentStyle, listener, 61, null)).fillColor = 4342338;
        dialog.margins = new int[] { 4, 42 };
        dialog.sizes = new int[] { 231, 0 };
        dialog.colors = new int[] { 4342338, 16777215, 4371522 };
        dialog.button.loadSlotsById(64);
        dialog.button.frame.loadSlotsById(65);
        dialog.button.frame.style = 3;
        dialog.input.loadSlotsById(66);
        dialog.input.minLength = minLength;
        dialog.input.maxLength = maxLength;
        dialog.label.loadSlotsById(62);
        dialog.label.style = 20;
        dialog.caption.loadSlotsById(63);
        dialog.caption.style = 20;
        return dialog;
    }

    /**
     * Style 1 gives a selection list and any other style an info panel. A null listener attaches
     * none, which suits menus run through runModal.
     */
    public static final MenuScreen createMenu(int menuStyle, int menuIndex,
            Host listener) {
        MenuScreen menu;
        switch (menuStyle) {
        case 1:
            menu = new SelectionPanel(30);
            break;
        default:
            menu = new InfoPanel(107, 59, 60);
            break;
        }
        MenuScreen created = menu;
        menu.setTexts(menuIndex, dialogTexts[menuIndex]);
        if (listener != null)
            created.addListener(listener);
        return created;
    }

    private static final GameMenu createSelectionMenu(int componentStyle,
            Host listener) {
        GameMenu menu;
        (menu = new GameMenu(componentStyle, listener, 38, 39, 41, 40)).addChild(new KeyHintBar(3, "Selection", "Back"));
        menu.openScreen(componentStyle);
        menu.addListener(listener);
        return menu;
    }

    /**
     * Row x takes text entry 4 + x as its name and a null second column, so count 5 uses texts 4
     * to 8.
     */
    public static final String[][] createSlotNames(int count) {
        String[][] names = new String[count][2];
        for (int x = 0; x < count; x++) {
            names[x][0] = GameCore.getText(4 + x);
            names[x][1] = null;
        }

        return names;
    }

    /**
     * Plays song 2 for the switch, then shows layout component id.
     */
    public static void showScreen(int id, UiComponent from) {
        AudioManager.play(2, 0, -1, false);
        GameCore.switchPanel(getUiLayout().getComponent(id), from, true);
    }

    public static final void showMessage(Image viewIcon, String viewText, Host listener, int song) {
        AudioManager.play(song, 0, 1, false);
        GameCore.setCurrentPanel(new MessageScreen(listener, viewIcon, viewText));
        UiComponent.startAnimation(6, 1);
    }

    public static final void showStory(String text, byte storyId, Host listener, int song) {
        // Group 9 is open only while the story image loads; the image is loaded before the group
        // is closed again.
        ImageLoader.openGroup(9);
        GameMain.showMessage(ImageLoader.loadImage(new StringBuffer().append(
                "/interface/story").append(storyId).append(".png").toString(), false, false), text, listener, song);
        ImageLoader.closeGroup(9, false);
    }

    public GameMain(MIDlet midlet) {
        super(midlet);
        // Eight flags and eight text slots. The option loops in checkReady and SettingsMenu assume
        // eight flags, and loadAll later replaces both arrays with the stored ones.
        GameCore.flags = new boolean[8];
        fonts = new BitmapFont[2];
        GameCore.texts = new String[8];
    }

    public final boolean handleEvent(UiComponent from, int action, Object arg) {
        // Actions 1 to 3 adjust audio before the base class handles them; 4 and 60 are consumed
        // with no effect.
        switch (action) {
        case 1:
            AudioManager.pause();
            return super.handleEvent(from, action, arg);
        case 2:
            AudioManager.resume();
            return super.handleEvent(from, action, arg);
        case 3:
            AudioManager.stop();
            return super.handleEvent(from, action, arg);
        case 4:
            return true;
        case 60:
            return true;
        // Back actions: these screens return to main screen 0.
        case 100:
            switch (from.cid) {
            case 1:
            case 21:
            case 28:
            case 37:
            case 50:
                GameMain.showScreen(0, from);
                return true;
            case 40: {
                // Leaving screen 40 also closes image group 9, then shows the main screen with no
                // previous panel.
                ImageLoader.closeGroup(9, true);
                GameMain.showScreen(0, null);
                return true;
            }
            default:
                return false;
            }
        case 201:
            // Menu choices are handled only for the main menu, component 0.
            if (from.cid != 0)
                return false;
            switch (((Menu) from).selectedIndex) {
            case 0:
            case 1:
            case 2:
                // Choices 0 to 2 double as the game mode value. Old game data and mission are
                // dropped so that the mode starts fresh.
                BattleCanvas.gameMode = (byte) ((Menu) from).selectedIndex;
                BattleCanvas.gameData = null;
                BattleCanvas.mission = null;
                BattleCanvas.startSelectedMode();
                return true;
            case 3: {
                // Five save slots; a slot can be picked only when its record exists.
                MenuScreen slots = createMenu(1, 9, null);
                slots.setItems(createSlotNames(5));
                for (int i = 0; i < 5; i++)
                    slots.setItemEnabled(i, isSlotSaved(i));
                int slot = ((Integer) slots.runModal()).intValue();
                // Values below 0 mean no slot was picked.
                if (slot > -1)
                    loadSavedGame(slot);
                return true;
            }
            case 4:
                GameCore.switchPanel(new SettingsMenu(this), null, true);
                return true;
            case 5:
                GameCore.switchPanel(new OnlineMenu(this), null, true);
                return true;
            case 6: {
                int kind = ((Integer) createMenu(1, 10, null).runModal()).intValue();
                if (kind > -1)
                    GameCore.switchPanel(new RankingScreen(createPanel((byte) kind), this, null), null, true);
                return true;
            }
            case 7:
                GameCore.switchPanel(createScreen(21, this), null, true);
                return true;
            case 8:
                GameCore.switchPanel(createScreen(1, this), null, true);
                return true;
            case 9:
                saveAll(null);
                // Quit: settings are saved first, then action 3 stops audio and lets the base
                // class finish.
                return handleEvent(null, 3, null);
            default:
                return false;
            }
        default:
            break;
        }
        return false;
    }

    /**
     * Loads all startup data in order, each step relying on the ones before it, while the loading
     * screen shows progress. Any exception goes to handleError(1, e), and the method still returns
     * true.
     */
    public final boolean checkReady() {
        ImageLoader.open("lbxgamers062", 12);

        UiComponent.setSizeEntry(0, 6, 6);
        UiComponent.setSizeEntry(1, 4, 4);
        UiComponent.setSizeEntry(2, 6, 10);
        UiComponent.setSizeEntry(3, 4, 4);
        UiComponent.setSizeEntry(4, 3, 3);
        UiComponent.setSizeEntry(5, 12, 12);
        UiComponent.setSizeEntry(6, 8, 10);
        UiComponent.setSizeEntry(7, 18, 18);
        UiComponent.setSizeEntry(8, 24, 24);
        UiComponent.setSizeEntry(9, 5, 5);
        UiComponent.setSizeEntry(10, 5, 5);

        try {
            UiComponent.instance = this;

            LoadingScreen loadingScreen;
            GameCore.transitionHandler = loadingScreen = new LoadingScreen();
            GameCore.switchPanel(loadingScreen, null, true);
            SaveStore.setFlag(0, false);

            changeScene("loading splash package", 5);
            ImageLoader.openGroup(8);

            int[] std_palette = new int[] { 16777215, 4371522, 8618883,
                    13369344 };
            changeScene("loading font", 10);
            // Both fonts are built from these bytes, so the stream must be one that reset returns
            // to the start.
            byte[] font = ImageLoader.readBytes("/font.dat", true, false);
            ByteArrayInputStream is = new ByteArrayInputStream(font);
            fonts[1] = new BitmapFont(is, 1, 8, 3, 16, 2,
                    std_palette);

            changeScene("loading small font", 15);
            // Same font data, rendered at the smaller size
            is.reset();
            fonts[0] = new BitmapFont(is, 1, 8, 3, 16, 1,
                    std_palette);
            // The larger font is the default.
            bitmapFont = fonts[1];

            changeScene("loading ui", 20);
            // Labels must be read before getLabel is used below.
            labels = StreamUtil.readStrings(ImageLoader.openStream(
                    "/layouts.dat", true, false));

            // Needs fonts[1] and label 50, so it has to come after both loads. The loading screen
            // switches to its progress bar here.
            loadingScreen.start(getLabel(50), getFont(1), ImageLoader.loadImage(
                    "/interface/logoSplash.png"), ImageLoader.loadImage(
                    "/interface/lbx_games.png"));

            uiLayout = new UiLayout(getLabel(12));
            dialogTexts = StreamUtil.readStringTables(ImageLoader.openStream(
                    "/dialogs.dat", true, false));
            GameMain.menuTexts = StreamUtil.readStringTables(ImageLoader.openStream(
                    "/menus.dat", true, false));
            GameCore.keyMappings = StreamUtil.readTable(ImageLoader.openStream(
                    "/keymap.dat", true, false));
            AudioManager.init("audio/midi", StreamUtil.readTable(new ByteArrayInputStream(
                    ImageLoader.readBytes("/songs.dat", true, false))), 5);

            changeScene("loading icons", 25);
            ImageLoader.preload(0);
            UiComponent.EMPTY_ICONS = new Image[] {
                    ImageLoader.loadImage("/icons/arrowUpActive.png"),
                    ImageLoader.loadImage("/icons/arrowRightActive.png"),
                    ImageLoader.loadImage("/icons/arrowDownActive.png"),
                    ImageLoader.loadImage("/icons/arrowLeftActive.png") };
            waitIcon = ImageLoader.loadImage("/icons/wait.png");

            changeScene("object provider", 30);
            ObjectProvider.load(this, ImageLoader.openStream("/op.conf",
                    true, false));

            changeScene("database", 40);
            // No "af" record means first run; SaveStore flag 6 records that.
            boolean firstRun = !SaveStore.exists("af");
            SaveStore.setFlag(6, firstRun);
            ByteArrayInputStream settingsData;
            if (firstRun) {
                changeScene("loading default settings", 0);
                settingsData = ImageLoader.openStream("/defaults.dat", true, false);
            } else {
                changeScene("loading settings", 2);
                settingsData = new ByteArrayInputStream(SaveStore.read("af"));
            }

            // loadAll reads in the order saveAll writes, so defaults.dat must follow the same
            // layout.
            loadAll(settingsData);
            // Applies every stored option so side effects such as music take hold. GameCore.state
            // is set to 1 only further down, so no song starts here.
            for (int i = 0; i < 8; i++) {
                setOption(i, flags[i]);
            }

            changeScene("loading game spec", 2);

            ByteArrayInputStream docData;
            // The three tile tables are read one after another from the same stream, in this
            // order.
            TileMap.alternateTiles = StreamUtil.readTable((docData = ImageLoader
                    .openStream("/tile.conf", true, false)));

            TileMap.tileStats = StreamUtil.readTable(docData);
            TileMap.tileColors = StreamUtil.readInts(docData);

            // First run asks once. Choice 0 turns options 1 and 2 on and anything else turns them
            // off. saveAll then writes the "af" record, so the next start is not a first run.
            if (firstRun) {
                int result = ((Integer) createMenu(0, 17, null)
                        .runModal()).intValue();
                boolean musicEnabled = result == 0;
                setOption(1, musicEnabled);
                setOption(2, musicEnabled);
                saveAll(null);
            }

            // Closes group 8, opened for the splash and loading images.
            ImageLoader.closeGroup(8, true);

            changeScene("done", 100);
            // Mode 7 shows the PRESS KEY prompt. Startup waits for it before the state is set to
            // 1.
            loadingScreen.mode = 7;
            GameCore.render(true);

            GameCore.pauseUntilResumed();
            GameCore.state = 1;
            GameCore.transitionHandler = null;

            // With flag 4 set, the intro story is shown first; otherwise the main screen.
            if (GameCore.getFlag(4)) {
                ImageLoader.openGroup(9);
                GameMain.showMessage(ImageLoader.loadImage(
                        "/interface/storyBG.png", false, false),
                        new String(ImageLoader.readBytes("/text/afStory",
                                false, false)), this, 1);
                ImageLoader.closeGroup(9, false);
            } else {
                GameMain.showScreen(0, null);
            }
        } catch (Exception e) {
            handleError(1, e);
        }

        return true;
    }

    public static final void setSlotName(int slot, String name) {
        // Only slots below the length of texts are valid.
        texts[slot] = name;
    }

    /**
     * Stores the flag first, then applies side effects. Only index 1 has any: enabling opens sound
     * group 5 and starts song 2 once the game is running, and disabling stops audio and closes the
     * group.
     */
    public static final void setOption(int index, boolean value) {
        GameMain.flags[index] = value;
        switch (index) {
        case 1:
            AudioManager.musicEnabled = value;
            if (value) {
                changeScene("loading music", 50);
                GameCore.showMessage("loading music");
                ImageLoader.openGroup(5);

                showDialog("music loaded");
                if (GameCore.state == 1) {
                    AudioManager.play(2, 0, -1, false);
                    return;
                }
                break;
            }
            AudioManager.stop();
            ImageLoader.closeGroup(5, true);
            break;
        default:
            break;
        }
    }

    /**
     * Scene 0 draws the current panel as a still image with the wait icon centered on it. The
     * panel is captured only while progress is 0, and later calls reuse that capture.
     */
    public final void paintScene(Graphics screen, int scene) {
        switch (scene) {
        case 0:
            if (GameCore.progressPercent == 0) {
                if (backBuffer == null) {
                    backBuffer = ImageLoader.createImage(240, 320);
                }
                Graphics g;
                (g = backBuffer.getGraphics()).setClip(0, 0, 240, 320);
                try {
                    GameCore.currentPanel.invalidate();
                    GameCore.currentPanel.paint(g);
                    // pixelBuffer must hold at least 240 * 320 = 76800 values.
                    backBuffer.getRGB(GameCore.pixelBuffer, 0, 240, 0, 0, 240, 320);
                } catch (Exception e) {
                    // On failure the buffer is drawn as it is.
                    e.printStackTrace();
                }
            }
            screen.drawRGB(GameCore.pixelBuffer, 0, 240, 0, 0, 240, 320, false);
            UiComponent.drawImageAt(screen, waitIcon, 120, 160, 3);
            flushGraphics();
            return;
        default:
            return;
        }
    }

    /**
     * Type codes for ObjectProvider.get match createObject: 0 ItemSpec, 1 Loadout, 2 Unit, 3
     * Weapon, 4 TileMap.
     */
    public static final ItemSpec loadMission(int itemSpecID) {
        return (ItemSpec) ObjectProvider.get((byte) 0, itemSpecID);
    }

    public static final TileMap loadMap(byte id) {
        return (TileMap) ObjectProvider.get((byte) 4, id);
    }

    public static final Loadout createGameData(int missionId, byte gameMode) {
        boolean loaded;
        // Opens group 10 only if needed and closes it only in that case, so a group the caller
        // already has stays loaded.
        if (!(loaded = ImageLoader.isGroupLoaded(10))) {
            ImageLoader.openGroup(10);
        }
        Loadout loadout;
        (loadout = (Loadout) ObjectProvider.get((byte) 1, missionId)).mode = gameMode;

        if (!loaded) {
            ImageLoader.closeGroup(10, true);
        }
        return loadout;
    }

    public static final Unit getUnitSpec(byte id) {
        return (Unit) ObjectProvider.get((byte) 2, id);
    }

    public static final Weapon getWeaponSpec(byte id) {
        return (Weapon) ObjectProvider.get((byte) 3, id);
    }

    public static void setPlayerName(String name) {
        // Null or empty names fall back to "alien". The name goes to text 0 and is saved at once.
        if ((name == null) || name.equals(""))
            name = "alien";
        setSlotName(0, name);
        saveAll(null);
    }

    /**
     * Keeps the best score per item and level; a null level records nothing. record.level must be
     * one of currentLevel.levels, since its position picks the column.
     */
    public static void recordScore(ItemSpec currentLevel, RankingEntry record) {
        if (currentLevel != null) {
            int ID = currentLevel.id;
            int levelIndex = ArrayUtil.indexOf(record.level,
                    currentLevel.levels);

            if (record.score > GameMain.bestScores[ID][levelIndex]) {
                GameMain.bestScores[ID][levelIndex] = record.score;
                return;
            }
        }
    }

    /**
     * Advances progressFlags[flagIndex] only when it equals expected + 1, so expected 3 turns 4
     * into 5. Adds unlockFlag if it is new. Saves and returns true only if either of these
     * changed.
     */
    public static boolean updateFlags(byte flagIndex, byte unlockFlag,
            int expected) {
        boolean changed = false;

        if (GameMain.progressFlags[flagIndex] == expected + 1) {
            GameMain.progressFlags[flagIndex] = expected + 2;
            changed = true;
        }
        if (!ArrayUtil.contains(unlockFlag, GameMain.unlockFlags)) {
            GameMain.unlockFlags = ArrayUtil.append(unlockFlag, GameMain
                    .unlockFlags);
            changed = true;
        }
        if (changed)
            GameMain.saveAll(null);

        return changed;
    }

    public static boolean isSlotSaved(int slot) {
        return SaveStore.exists(slotKey(slot));
    }

    /** Writes the settings and progress; with a null stream they go to the "af" record. */
    public static void saveAll(ByteArrayOutputStream os) {
        ByteArrayOutputStream dos = os;
        if (os == null) {
            dos = new ByteArrayOutputStream();
        }

        try {
            // Write order must match loadAll.
            StreamUtil.write(dos, bestScores);
            StreamUtil.writeInts(dos, progressFlags);
            StreamUtil.writeBooleans(dos, flags);
            StreamUtil.write(dos, texts);
            StreamUtil.writeBytes(dos, unlockFlags);
            StreamUtil.write(dos, ObjectProvider.downloadedIds);
        } catch (IOException e) {
            handleError(-1, e);
        }
        if (os == null) {
            SaveStore.save("af", dos.toByteArray());
        }
    }

    private final static void loadAll(ByteArrayInputStream dis) {
        bestScores = StreamUtil.readTable(dis);
        progressFlags = StreamUtil.readInts(dis);
        flags = StreamUtil.readBooleans(dis);
        texts = StreamUtil.readStrings(dis);
        unlockFlags = StreamUtil.readBytes(dis);
        ObjectProvider.downloadedIds = StreamUtil.readTable(dis);
    }

    /**
     * Type codes match the ones used with ObjectProvider.get above; unknown codes give null.
     */
    public final Serializable createObject(byte type) {
        switch (type) {
        case 0:
            return new ItemSpec();
        case 1:
            return new Loadout();
        case 2:
            return new Unit();
        case 3:
            return new Weapon();
        case 4:
            return new TileMap();
        case 5:
            return new DataSpec();
        default:
            return null;
        }
    }

    /** Makes all objects with the same id share one name string. */
    public final Serializable fixStrings(Serializable object) {
        if (object == null) {
            return object;
        }

        // Names are pooled per kind by id. The first object with an id supplies a copy of its
        // label, and later ones take the pooled string.
        byte id = object.getId();

        switch (object.getKind()) {
        case 3: {
            Weapon weapon = (Weapon) object;
            if (id >= Weapon.names.length) {
                // Grows to id + 5, so id 12 with 10 entries gives 17 entries.
                String[] temp = new String[id + 5];
                System.arraycopy(Weapon.names, 0, temp, 0,
                        Weapon.names.length);
                Weapon.names = temp;
            }
            if (Weapon.names[id] == null) {
                Weapon.names[id] = new String(weapon.label);
            }
            weapon.label = null;
            weapon.label = Weapon.names[id];
            return weapon;
        }
        case 2: {
            Unit unit = (Unit) object;
            if (id >= Unit.names.length) {
                String[] temp = new String[id + 5];
                System.arraycopy(Unit.names, 0, temp, 0,
                        Unit.names.length);
                Unit.names = temp;
            }
            if (Unit.names[id] == null) {
                Unit.names[id] = new String(unit.label);
            }

            unit.label = null;
            unit.label = Unit.names[id];
            // Units also refresh their derived name after the label swap; weapons return straight
            // away.
            unit.refreshName();
            break;
        }
        default:
            break;
        }
        return object;
    }

    /**
     * Accepts only the ids createScreen supports.
     */
    public static void showAlert(int id, Host listener) {
        GameCore.setCurrentPanel(createScreen(id, listener));
    }

    /**
     * Save slot record names, so slot 3 gives "sg3", kept apart from the "af" settings record.
     */
    public static String slotKey(int slot) {
        return new StringBuffer().append("sg").append(slot).toString();
    }
}
