/*
 * Shows a detail screen for either a mech unit or a single weapon, chosen by the browsed item's
 * kind. In the mech view, keys cycle a selection through the mech's weapons, and five weapon slots
 * are drawn over a frontal mech image. Opening details swaps the header labels, title and
 * description to the selected weapon, and a second press pushes a separate weapon-view screen. The
 * fields selectedIndex, selectedWeapon and detailsOpen are shared between the key handlers, the
 * refresh events in handleEvent and the part-based drawing in drawPart.
 */
package unnamed;

import javax.microedition.lcdui.Image;

import lieblinx.armoredforces.Browseable;

public final class MechDetailScreen extends UiComponent {
    private final KeyHintBar softKeyBar;
    private final HeaderButton nameLabel;
    private final HeaderButton statusLabel;
    private final ImagePanel experiencePanel;
    /**
     * 1 marks the mech view and 2 the single-weapon view; most behaviour below is gated on this
     * value.
     */
    private final int viewKind;
    private final Unit mech;
    private final Weapon[] weapons;
    private final int weaponCount;
    /**
     * Index into weapons, or -1 when nothing is selected.
     */
    private int selectedIndex;
    /**
     * Stays at its last value when the index becomes -1, because selectIndex only overwrites it
     * for non-negative indices.
     */
    private Weapon selectedWeapon = null;
    private final Image image;
    /**
     * True while the header labels and description show the selected weapon instead of the mech.
     */
    private boolean detailsOpen;
    // Weapon slot offsets relative to the mech image panel
    public static final int[][] slotPositions = {{79, 6}, {129, 6}, {105, 24}, {64, 38}, {145, 38}};

    /**
     * Kind 3 builds the weapon view with no weapon list, so weaponCount is 0 and the selection
     * keys do nothing; any other kind is cast to Unit. A null details label leaves that soft key
     * without text in the weapon view.
     */
    public MechDetailScreen(Listener listener, Browseable item, Image image) {
        super(33, listener, 13);
        this.image = image;
        this.selectedIndex = -1;
        String detailsLabel = null;
        int layoutId;
        int statusId;
        int nameId;
        int panelId;
        Image panelImage;
        switch (item.getKind()) {
            case 3:
                this.viewKind = 2;
                this.mech = null;
                this.weapons = null;
                this.selectedWeapon = (Weapon) item;
                this.text = this.selectedWeapon.label;
                layoutId = 19;
                statusId = 21;
                nameId = 18;
                panelId = 20;
                panelImage = this.selectedWeapon.getImage();
                break;
            default:
                this.viewKind = 1;
                this.mech = (Unit) item;
                this.weapons = this.mech.getWeapons(0);
                layoutId = 14;
                statusId = 16;
                nameId = 17;
                panelId = 15;
                panelImage = ImageLoader.loadImage("/interface/mechFrontal.png");
                this.text = this.mech.label;
                detailsLabel = "DETAILS";
        }

        this.weaponCount = this.weapons == null ? 0 : this.weapons.length;
        this.softKeyBar = new KeyHintBar(1, detailsLabel, "Back");
        // Loads the layout before the child components are built, since they take their own slot
        // ids from the chosen set.
        this.loadSlotsById(layoutId);
        this.nameLabel = new HeaderButton(-1, this, nameId, item.getInfo(2));
        this.statusLabel = new HeaderButton(-1, this, statusId, item.getInfo(5));
        this.experiencePanel = new ImagePanel(-1, panelId, panelImage);
        // Preselects the first weapon; detailsOpen is still false here, so the labels keep showing
        // the mech.
        if (this.weaponCount > 0) {
            this.selectIndex(0);
        }

        this.addChild(this.softKeyBar);
        this.addChild(this.experiencePanel);
        this.addChild(this.nameLabel);
        this.addChild(this.statusLabel);
    }

    /**
     * Wraps from the last weapon back to 0, so with 3 weapons index 2 moves to 0; from -1 it moves
     * to 0.
     */
    private void selectNext() {
        if (this.viewKind == 1) {
            this.selectIndex(this.weaponCount == 0 ? -1 : (this.selectedIndex == this.weaponCount - 1 ? 0 : this.selectedIndex + 1));
        }
    }

    /**
     * Wraps from index 0 or -1 to the last weapon: with a count of 3, index 0 gives (3) - 1 = 2
     * and index 2 gives 1. The count here comes from the mech rather than the cached weaponCount.
     */
    private void selectPrevious() {
        if (this.viewKind == 1) {
            this.selectIndex(this.mech.getWeaponCount() == 0 ? -1 : (this.selectedIndex <= 0 ? this.mech.getWeaponCount() : this.selectedIndex) - 1);
        }
    }

    /**
     * When details are open, re-sends event 0 to itself so the header labels and title follow the
     * new weapon at once.
     */
    private void selectIndex(int index) {
        if (this.viewKind == 1) {
            this.selectedIndex = index;
            if (index > -1) {
                this.selectedWeapon = this.weapons[index];
            }

            if (this.detailsOpen) {
                this.handleEvent(this, 0, null);
            }

        }
    }

    public final boolean handleEvent(UiComponent source, int event, Object data) {
        // Only events whose source carries id 33, the id passed to super in the constructor, are
        // handled here; all others go to the base class.
        switch (source.cid) {
            case 33:
                switch (event) {
                    // Event 0 shows the selected weapon's info and event 1 restores the mech's,
                    // then both mark the screen for redraw.
                    case 0:
                        this.nameLabel.setText(this.selectedWeapon.getInfo(2));
                        this.statusLabel.setText(this.selectedWeapon.getInfo(5));
                        this.text = this.selectedWeapon.label;
                        this.invalidate();
                        return true;
                    case 1:
                        this.nameLabel.setText(this.mech.getInfo(2));
                        this.statusLabel.setText(this.mech.getInfo(5));
                        this.text = this.mech.label;
                        this.invalidate();
                        return true;
                    // Lets a mech screen switch to a weapon-view screen that reports event 100.
                    // When the condition fails, control falls through to the default branch and
                    // the base class.
                    case 100:
                        if (this.viewKind == 1 && ((MechDetailScreen) source).viewKind == 2) {
                            GameCore.switchPanel(this, source, true);
                            return true;
                        }
                    default:
                        return super.handleEvent(source, event, data);
                }
            default:
                return super.handleEvent(source, event, data);
        }
    }

    public final boolean handleKey(int raw, int key) {
        switch (key) {
            case 0:
            case 2:
                // Keys 0 and 2 are handed to the name label.
                if (this.nameLabel != null) {
                    return this.nameLabel.handleKey(raw, key);
                }

                this.selectNext();
                this.invalidate();
                return true;
            case 1:
                this.selectNext();
                this.invalidate();
                return true;
            case 3:
                this.selectPrevious();
                this.invalidate();
                return true;
            case 5:
                switch (this.viewKind) {
                    case 1:
                        // A second press with details already open pushes a new weapon-view screen
                        // for the selected weapon, with this screen as its listener, but only
                        // while no battle canvas instance exists.
                        if (this.detailsOpen && BattleCanvas.getInstance() == null) {
                            GameCore.switchPanel(new MechDetailScreen(this, this.selectedWeapon, this.image), null, false);
                            return super.handleKey(raw, key);
                        }

                        if (this.weaponCount == 0) {
                            return false;
                        }

                        // The first press opens details; re-selecting the same index fires event 0
                        // through selectIndex to refresh the labels.
                        this.detailsOpen = true;
                        this.selectIndex(this.selectedIndex);
                        this.invalidate();
                        return true;
                    case 2:
                        return false;
                    default:
                        return super.handleKey(raw, key);
                }
            case 8:
                // Back first closes the details and restores the mech info and soft key labels;
                // only a back press with details closed calls sendEvent(false).
                if (this.detailsOpen) {
                    this.detailsOpen = false;
                    this.handleEvent(this, 1, null);
                    this.softKeyBar.setLabels("DETAILS", "Back");
                    this.invalidate();
                    return true;
                }

                this.sendEvent(false);
                return true;
            default:
                return super.handleKey(raw, key);
        }
    }

    public final boolean drawPart(int x, int y, int part) {
        if (part == 2) {
            if (this.viewKind == 1) {
                // Ten experience icons are drawn 9 pixels apart from x 31. Those at positions
                // below the mech's experience use the normal icon and the rest use the disabled
                // one; for example, experience 3 gives three normal icons and seven disabled ones.
                this.drawFrame(1, 1644825, 5, 24, 231, 8);
                Image starImage = ImageLoader.loadImage("/icons/erfahrung.png");
                byte experience = this.mech.experience;

                for (int i = 0; i < 10; ++i) {
                    if (experience <= i) {
                        starImage = ImageLoader.loadImage("/icons/erfahrungDisabled.png");
                    }

                    this.drawImageOnScreen(starImage, 31 + i * 9, 24, 20);
                }

                this.setDrawColor(8618883);
                // Each underline starts at a child's x (slot value 2) one pixel above its y (slot
                // value 3) and spans its width (slot value 0).
                this.drawLine(this.experiencePanel.getSlotValue(0, 2), this.experiencePanel.getSlotValue(0, 3) - 1, this.experiencePanel.getSlotValue(0, 2) + this.experiencePanel.getSlotValue(0, 0), this.experiencePanel.getSlotValue(0, 3) - 1);
            }

            this.setDrawColor(8618883);
            this.drawLine(this.statusLabel.getSlotValue(0, 2), this.statusLabel.getSlotValue(0, 3) - 1, this.statusLabel.getSlotValue(0, 2) + this.statusLabel.getSlotValue(0, 0), this.statusLabel.getSlotValue(0, 3) - 1);
            this.drawLine(this.nameLabel.getSlotValue(0, 2), this.nameLabel.getSlotValue(0, 3) - 1, this.nameLabel.getSlotValue(0, 2) + this.nameLabel.getSlotValue(0, 0), this.nameLabel.getSlotValue(0, 3) - 1);
            // The frame sits one pixel outside the panel on every side. Its four sides are drawn
            // separately and stop one pixel short of each corner, so the corners stay open.
            int frameX = this.experiencePanel.getSlotValue(0, 2) - 1;
            int frameY = this.experiencePanel.getSlotValue(0, 3) - 1;
            int frameWidth = this.experiencePanel.getSlotValue(0, 0) + 2;
            int frameHeight = this.experiencePanel.getSlotValue(0, 1) + 2;
            this.setDrawColor(this.getSlotValue(2, 0));
            this.drawLine(frameX + 1, frameY, frameX + frameWidth - 1, frameY);
            this.drawLine(frameX, frameY + 1, frameX, frameY + frameHeight - 1);
            this.drawLine(frameX + frameWidth, frameY + 1, frameX + frameWidth, frameY + frameHeight - 1);
            this.drawLine(frameX + 1, frameY + frameHeight, frameX + frameWidth - 1, frameY + frameHeight);
            // The mech image is drawn after the base class has painted the children, so it stays
            // on top of them.
            boolean result = super.drawPart(x, y, 2);
            if (this.viewKind == 1) {
                this.drawImageOnScreen(this.image, 3, 10, 20);
            }

            return result;
        } else {
            if (part == 5) {
                super.drawPart(x, y, 5);
                if (this.viewKind == 1) {
                    // Each of the five slots is placed at the panel origin plus its slotPositions
                    // offset. Slots below the mech's slotCount show a white empty frame when no
                    // weapon is in them, the cursor when selected, and a grey crosshair otherwise;
                    // higher slots are filled grey. For example, slotCount 4, two weapons and
                    // selection 1 gives a crosshair, the cursor, two white frames and one filled
                    // block.
                    for (int slot = 0; slot < 5; ++slot) {
                        int slotX = x + this.experiencePanel.getSlotValue(0, 2) + slotPositions[slot][0];
                        int slotY = y + this.experiencePanel.getSlotValue(0, 3) + slotPositions[slot][1];
                        if (slot < this.mech.slotCount) {
                            if (slot >= this.weaponCount) {
                                this.drawFrame(1, 16777215, slotX, slotY, 21, 21);
                            } else if (this.selectedIndex == slot) {
                                this.drawImageOnScreen(ImageLoader.loadImage("/cursor/weapon.png"), slotX + 1, slotY, 20);
                            } else {
                                this.setDrawColor(10066329);
                                this.drawLine(slotX + 1, slotY + 10, slotX + 21 + 1, slotY + 10);
                                this.drawLine(slotX + 10 + 1, slotY, slotX + 10 + 1, slotY + 21);
                                this.graphics.drawRect(slotX, slotY, 22, 21);
                            }
                        } else {
                            this.setDrawColor(10066329);
                            this.graphics.fillRect(slotX, slotY, 21, 21);
                        }
                    }
                }

                return true;
            } else {
                if (part == 3) {
                    int textX = this.getSlotValue(1, 2);
                    int textY = this.getSlotValue(1, 3);
                    // The title's drawn width plus 5 moves x to a short dash, and a further 7
                    // moves it to where the description starts.
                    textX += this.drawStringOnScreen(this.text, textX, textY, 20, 4371522) + 5;
                    this.setDrawColor(10066329);
                    this.drawLine(textX, textY + 8, textX + 2, textY + 8);
                    textX += 7;
                    // Shows the mech's description unless this is the weapon view or details are
                    // open; in those cases the selected weapon's description is shown.
                    this.drawStringOnScreen(this.viewKind == 1 && !this.detailsOpen ? this.mech.description : this.selectedWeapon.description, textX, textY, 20, 16777215);
                }

                return super.drawPart(x, y, part);
            }
        }
    }
}
