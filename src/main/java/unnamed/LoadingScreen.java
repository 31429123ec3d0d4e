/*
 * Shows a loading screen whose drawing depends on mode and pass. It starts in mode 5, with a size
 * of 240 by 320 stored in slot 0. start() installs the logo, background, font and parsed layout,
 * switches to mode 6 and requests a render. Pass 0 draws a progress bar in mode 6 or a "PRESS KEY"
 * box in mode 7. Pass 1 draws the percentage and pending message in mode 5, and the images with a
 * message panel otherwise.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class LoadingScreen extends UiComponent {

    private Image backgroundImage;
    private Image logoImage;

    public LoadingScreen() {
        super(39);
        // Mode 5 holds until start() runs, so pass 1 shows only the centred percentage text and
        // any pending message.
        mode = 5;
        // Slot 0 must be allocated before setSlotValue is called. Entries 0 and 1 hold 240 and
        // 320, which drawPart halves to find the centre point (120, 160).
        slots[0] = new int[6];
        setSlotValue(0, 0, 240);
        setSlotValue(0, 1, 320);
    }

    public final void start(String layout, BitmapFont font, Image logo, Image background) {
        this.logoImage = logo;
        this.backgroundImage = background;
        setBitmapFont(font);
        parseSlots(layout);
        // The mode changes only after the images, font and layout are set, so the render that
        // follows already has everything the mode-6 drawing uses.
        mode = 6;
        GameCore.render(true);
    }

    public final boolean drawPart(int offsetY, int height, int pass) {

        switch (pass) {

            case 0:
                switch (mode) {
                    case 6:
                    // GameCore.progressPercent is read on every draw, so the bar follows the
                    // shared value as it changes.
                    drawProgressBar("Loading...",
                            8,
                            243,
                            223,
                            GameCore.progressPercent,
                            4371522,
                            16777215,
                            4371522,
                            16);

                    return true;

                    case 7:
                    drawBorder(graphics,
                            1,
                            3421236,
                            4,
                            233,
                            231,
                            38);

                    drawStringOnScreen("PRESS KEY",
                            119,
                            244,
                            17,
                            3421236);

                    return true;
                    default:
                    return super.drawPart(offsetY, height, pass);
                }

                case 1:
                super.drawPart(offsetY, height, pass);

                // The text sits above and below the centre. With a getHeight() of 20, the
                // percentage is drawn at y=160-10-10=140 and the message at y=160+10+10=180.
                if (this.mode == 5) {
                    final String percent = GameCore.progressPercent + "%";

                    drawStringOnScreen(percent, getSlotValue(0, 0) / 2,
                            (getSlotValue(0, 1) / 2) - (getHeight() / 2) - 10,
                            17,
                            4371522);

                    if (GameCore.pendingMessage != null) {
                        drawStringOnScreen(GameCore.pendingMessage,
                                getSlotValue(0, 0) / 2,
                                (getSlotValue(0, 1) / 2) + (getHeight() / 2) + 10,
                                33,
                                4371522);
                    }

                    return false;
                }
                else {

                    // In any mode other than 5, the logo and background are drawn first, then the
                    // borders, divider and message, so the panel and text appear over the images.
                    drawImageAt(graphics, logoImage, 120, 2, 17);
                    drawImageAt(graphics, backgroundImage, 120, 160, 3);

                    drawBorder(graphics,
                            1,
                            1644825,
                            0,
                            230,
                            240,
                            90);

                    drawBorder(graphics,
                            3,
                            4371522,
                            3,
                            232,
                            233,
                            85);

                    graphics.setColor(5395026);
                    graphics.drawLine(4, 272, 235, 272);
                    drawStringOnScreen(GameCore.pendingMessage,
                            119,
                            284,
                            17,
                            16777215);

                    return true;
                }

            default:
                break;
        }

        return super.drawPart(offsetY, height, pass);

    }

    public final boolean handleEvent(UiComponent from, int action, Object arg) {
        // Action 5 only invalidates and consumes the event; every other action goes to the
        // superclass.
        if (action == 5) {
            invalidate();
            return true;
        }
        return super.handleEvent(from, action, arg);
    }

}
