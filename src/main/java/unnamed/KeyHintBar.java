/*
 * Draws a top logo header and a bottom bar of two soft key labels, each shown only when its bit is
 * set in keyFlags. The constructor stores the flags, clears component flag 2 and then sets both
 * labels, which invalidates the bar so it is redrawn.
 */
package unnamed;

/** Bar with the soft key labels and, optionally, the logo header. */
public final class KeyHintBar extends UiComponent {

    private final String[] labels;
    /** Bit 1: soft key bar at the bottom, bit 2: logo header at the top. */
    private int keyFlags;

    public KeyHintBar(int keyFlags, String leftLabel, String rightLabel) {
        super(102, null, 33);
        this.keyFlags = keyFlags;
        setFlag(2, false);
        labels = new String[2];
        setLabels(leftLabel, rightLabel);
    }

    public final void setLabels(String leftLabel, String rightLabel) {
        labels[0] = leftLabel;
        labels[1] = rightLabel;
        invalidate();
    }

    public final boolean drawPart(int x, int y, int pass) {
        // Bit value 2 selects the header: a 28-high frame across the 240-wide top with the logo
        // centred at x=120.
        if ((keyFlags & 2) > 0) {
            drawFrame(1, 8618883, 0, 0, 240, 28);
            drawImageOnScreen(
              ImageLoader.loadImage("/interface/logo.png"), 120, 2, 17);
        }

        if ((keyFlags & 1) > 0) {
            drawFrame(1, getSlotValue(0, 5 /* backgroundColor */), 0, 303, 240, 17);
            drawFrame(1, 8618883, 0, 303, 240, 0);
            if (this.labels[0] != null) {
                // The left label starts at x=4 and its returned width places the key icon 3 pixels
                // after it, so a 40-pixel label puts the icon at x=47.
                final int hintWidth = drawStringOnScreen(this.labels[0], 4, 303,
                                                20, 16777215);
                drawImageOnScreen(ImageLoader.loadImage("/icons/iconLeftKey.png"), 4 + hintWidth + 3, 308,
                                    20);
            }
            // The right icon and label are anchored at fixed x positions (229 and 224), so their
            // placement does not depend on the label's width.
            if (this.labels[1] != null) {
                drawImageOnScreen(ImageLoader.loadImage(
                    "/icons/iconRightKey.png"), 229, 308, 20);
                drawStringOnScreen(this.labels[1], 224, 303,
                                         24, 16777215);
            }
        }
        // Returns false in every case, whichever bits are set.
        return false;
    }
}
