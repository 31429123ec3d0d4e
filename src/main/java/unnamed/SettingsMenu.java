package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Option list with a toggle icon per shown setting and a last item that leaves the menu.
 */
public final class SettingsMenu extends OptionsBase {

    /** Settings that are not shown in the list. */
    private final static boolean[] hiddenSettings = new boolean[8];

    public SettingsMenu(Host listener) {

        super(37);

        this.addChild(new KeyHintBar(3, "Selection", "Back"));

        header.setFlag(0, true);
        header.loadSlotsById(37);
        loadSlotsById(36);
        this.addChild(header);

        // Static, so every instance rewrites it. Settings 2, 5 and 6 are hidden, leaving 0, 1, 3,
        // 4 and 7 in that order.
        hiddenSettings[5] = true;
        hiddenSettings[1] = false;
        hiddenSettings[2] = true;
        hiddenSettings[3] = false;
        hiddenSettings[7] = false;
        hiddenSettings[6] = true;

        // Order matters: index 0 is off and 1 is on, and 2 and 3 are the same states for disabled
        // rows.
        this.icons = new Image[] {
                ImageLoader.loadImage("/icons/selectionOff.png"),
                ImageLoader.loadImage("/icons/selectionOn.png"),
                ImageLoader.loadImage("/icons/selectionOffDisabled.png"),
                ImageLoader.loadImage("/icons/selectionOnDisabled.png") };

        addListener(this);
        addListener(listener);
        this.loadOptions(5);

    }

    public final boolean drawPart(final int x, final int y, int pass) {

        switch (pass) {
            case 1:
            super.drawPart(x, y, 1);

            setDrawColor(getSlotValue(2, 0));

            drawLine(getSlotValue(2, 6), getSlotValue(2, 7) + 162,
                               getSlotValue(2, 6) + getSlotValue(2, 8),
                               getSlotValue(2, 7) + 162);

            return true;

            default:
            return super.drawPart(x, y, pass);

        }
    }

    public final boolean paintSlot(int x, int y, int pass, int i) {

        final boolean handled = super.paintSlot(x, y, pass, i);

        // The last item has no toggle icon
        if (pass == 0 && i < getItemCount() - 1) {
            final int settingIndex = mapToSettingIndex(i);
            Image toggleIcon;

            // Rows with an entry use the disabled variants.
            if (hasEntry(i)) {
                toggleIcon = icons[GameCore.flags[settingIndex] ? 3 : 2];
            }
            else {
                toggleIcon = icons[GameCore.flags[settingIndex] ? 1 : 0];
            }

            drawImageOnScreen(toggleIcon, x + 215, y + 6, 20);

            return true;
        }
        return handled;
    }

    public final boolean handleEvent(UiComponent from, int action, Object data) {
        if (equals(from)) {
            final int index = indexOf(data);
            switch (action) {
                case 201:
                // The last item closes the menu. Other items toggle through GameMain.setOption, so
                // side effects such as music follow.
                if (index == getItemCount() - 1) {

                    sendEvent(true);
                }
                else {
                    final int settingIndex = mapToSettingIndex(index);
                    GameMain.setOption(settingIndex,
                            !GameCore.flags[settingIndex]);
                }

                invalidate();
                return true;

                case 200: {
                    // When the highlight moves, indices 0 to 7 set the header title and text from
                    // item columns 0 and 1. Other indices clear the text but keep the title.
                    if (index < 8 && index > -1) {
                        header.text = ((String[]) getItem(index))[0];
                    }

                    header.setText(index < 8 && index > -1 ?
                                    ((String[]) getItem(index))[1]
                            : null);
                }

                return true;
                default:
                return super.handleEvent(from, action, data);
            }

        }

        return super.handleEvent(from, action, data);
    }

    /** Maps a list position to a setting index, skipping hidden settings. */
    private static int mapToSettingIndex(int number) {

        // Position 2 gives setting 3 and position 4 gives setting 7; positions past the shown
        // settings give -1.
        int index = -1;
        for (int i = 0; i < 8; i++) {
            if (!hiddenSettings[i]) {
                index++;
            }

            if (index == number) {
                return i;
            }
        }
        return -1;
    }
}
