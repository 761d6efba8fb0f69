import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the menu, prompt and in-game screens onto a fixed 208×208 area. Every screen first sets a
 * full 208×208 clip, because earlier drawing may have left a smaller clip in place. 104 is the
 * horizontal centre of that area.
 */
public final class GameScreen extends BaseCanvas implements Runnable {

    private static byte[][] tileTypes = (byte[][])null;
    private static byte[][] tileFlags = (byte[][])null;
    private static byte[][] unitGrid = (byte[][])null;
    private static byte mapHeight = 0;
    private static byte stage = 1;
    private static byte cellSpacing = 1;
    private static long cachedValue = -1L;
    private static byte mode = 0;
    private byte selectedUnit = -1;
    private static byte screenState = 0;
    private static byte cursorCol = 0;
    /**
     * One star count per index, 17 entries. The star screens read buffer[BaseCanvas.index], so
     * that index must stay in 0..16.
     */
    private static byte[] buffer = new byte[17];

    private static byte scrollOffset = 0;
    private Image iconImage = null;

    /**
     * Score screen with a title, the index line, a row of three star cells, the total from
     * sumBuffer() and one soft-key label.
     */
    private void drawScoreScreen(Graphics graphics) {
        int k;
        graphics.setClip(0, 0, 208, 208);
        drawBackdrop(graphics);
        applyStyle(super.background, false);
        graphics.setColor(0xffffff);
        super.lineIndex = 0;
        drawText(super.labels[161], 104,
          BaseCanvas.textTop, 208, 208, 0, true, 17);
        drawText((new StringBuffer()).append(super.labels[44]).append(" ").append(BaseCanvas.index).toString(),
          104, BaseCanvas.textTop + BaseCanvas.rowHeight * 1, 208, 208, 0, true, 17);
        drawSelectionMarks(graphics,
          BaseCanvas.textTop + BaseCanvas.rowHeight * 1, 0);
        graphics.setColor(0xffffff);
        // Left edge of three icon-sized cells centred across 208 pixels. For example, a height of
        // 18 gives (208 - 54) / 2 = 77, so the cells start at 77, 95 and 113. The cells are
        // square, so the icon height also serves as the cell width.
        k = (208 - iconImage.getHeight() * 3) / 2;
        // three star slots: filled ones up to the stored count, empty ones after
        for(int star = 1; star <= 3; star++) {
            // The clip limits drawing to one square cell. The image is then shifted left so that
            // only the part at offset 157 (filled) or 139 (empty) shows inside it.
            graphics.setClip(k, BaseCanvas.textTop + 2 * BaseCanvas.rowHeight, iconImage.getHeight(),
              iconImage.getHeight());
            // A stored count of 0 or less leaves all three cells empty. A count of 3 or more fills
            // all three.
            if(star <= buffer[BaseCanvas.index])
                graphics.drawImage(iconImage, k - 157, BaseCanvas.textTop + 2 *
                  BaseCanvas.rowHeight, 20);
            else
                graphics.drawImage(iconImage, k - 139, BaseCanvas.textTop + 2 *
                  BaseCanvas.rowHeight, 20);
            k += iconImage.getHeight();
        }

        // The clip must be widened again, or the text below would be cut to the last star cell.
        graphics.setClip(0, 0, 208, 208);
        drawText((new StringBuffer()).append(super.labels[154]).append(": ")
          .append(sumBuffer()).toString(), 104, BaseCanvas.textTop + BaseCanvas.rowHeight * 3 + BaseCanvas.rowHeight / 2, 208, 208, 0,
           true, 17);
        graphics.setClip(0, 0, 208, 208);
        // x = 208 and y = 208 put this label at the bottom-right corner. The other menus pair it
        // with a label at the bottom-left (x = 0).
        drawText(super.labels[58], 208,
          208, 208, 208, 0, false,
          40);
        super.lineIndex = 0;
        // Only the listed alignment values draw a frame. Any other value leaves the screen
        // unframed.
        switch(alignments[super.pageIndex]) {
        case 0: // '\0'
            drawFrame(graphics, BaseCanvas.textTop,
              super.labels[161].length() * charWidth,
              BaseCanvas.barY, 0);
            break;
        }
    }

    /**
     * The title screen clears to solid black instead of drawing the backdrop.
     */
    private void drawTitleScreen(Graphics graphics) {
        graphics.setClip(0, 0, 208, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 208, 208);
        applyStyle(super.background, false);
        graphics.setColor(0xffffff);
        super.lineIndex = 0;
        drawText(super.labels[222], 104,
          BaseCanvas.textTop, 208, 208, 0, true, 17);
        drawMessages(super.labels[53], super.labels[54]);
    }

    private void drawLevelIntro(Graphics graphics) {
        graphics.setClip(0, 0, 208, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 208, 208);
        applyStyle(super.background, false);
        graphics.setColor(0xffffff);
        super.lineIndex = 0;
        drawText(Unit.names[BaseCanvas.index][0], 104,
          BaseCanvas.textTop + BaseCanvas.rowHeight * 1, 208, 208, 0, true,
          17);
        drawSelectionMarks(graphics,
          BaseCanvas.textTop + BaseCanvas.rowHeight * 1, 0);
        graphics.setColor(0xffffff);
        // Passing null as the second message shows only the first one.
        drawMessages(super.labels[0].toUpperCase(), null);
        // lineIndex is reset after drawing so the next screen starts from row zero.
        super.lineIndex = 0;
    }

    private void drawStageSummary(Graphics graphics) {
        graphics.setClip(0, 0, 208, 208);
        drawBackdrop(graphics);
        applyStyle(super.background, false);
        graphics.setColor(0xffffff);
        super.lineIndex = 0;
        drawText(super.labels[117], 104,
          BaseCanvas.textTop, 208, 208, 0, true, 17);
        drawText(Unit.names[BaseCanvas.index][0], 104,
          BaseCanvas.textTop + BaseCanvas.rowHeight * 1, 208, 208, 0, true,
          17);
        drawSelectionMarks(graphics,
          BaseCanvas.textTop + BaseCanvas.rowHeight * 1, 0);
        graphics.setClip(0, 0, 208, 208);
        graphics.setColor(0xffffff);
        drawMessages(super.labels[40], super.labels[58]);
        super.lineIndex = 0;
        switch(alignments[super.pageIndex]) {
        case 0: // '\0'
            drawFrame(graphics, BaseCanvas.textTop,
              super.labels[161].length() * charWidth,
              BaseCanvas.barY, 0);
            break;
        }
    }

    /**
     * The option rows sit one rowHeight apart, and each alignment value from 0 to 4 frames the row
     * at the matching height.
     */
    private void drawOptionsMenu2(Graphics graphics) {
        graphics.setClip(0, 0, 208, 208);
        drawBackdrop(graphics);
        applyStyle(super.background, false);
        graphics.setColor(0xffffff);
        super.lineIndex = 0;
        drawText(super.labels[160], 104,
          BaseCanvas.textTop, 208, 208, 0, true, 17);
        drawText(super.labels[167], 104,
          BaseCanvas.textTop + BaseCanvas.rowHeight, 208, 208, 0, true, 17);
        drawText(super.labels[65], 104,
          BaseCanvas.textTop + 2 * BaseCanvas.rowHeight, 208, 208, 0, true, 17);
        drawText(super.labels[66], 104,
          BaseCanvas.textTop + 3 * BaseCanvas.rowHeight, 208, 208, 0, true, 17);
        drawText(super.labels[66], 104,
          BaseCanvas.textTop + 3 * BaseCanvas.rowHeight, 208, 208, 0, true, 17);
        drawText(super.labels[67], 104,
          BaseCanvas.textTop + 4 * BaseCanvas.rowHeight, 208, 208, 0, true, 17);
        graphics.setColor(0xffffff);
        drawMessages(super.labels[0], super.labels[58]);
        super.lineIndex = 0;
        switch(alignments[super.pageIndex]) {
        case 0: // '\0'
            drawFrame(graphics, BaseCanvas.textTop,
              super.labels[160].length() * charWidth,
              BaseCanvas.barY, 0);
            break;

        case 1: // '\001'
            drawFrame(graphics,
              BaseCanvas.textTop + BaseCanvas.rowHeight,
              super.labels[167].length() * charWidth,
              BaseCanvas.barY, 0);
            break;

        case 2: // '\002'
            drawFrame(graphics,
              BaseCanvas.textTop + 2 * BaseCanvas.rowHeight,
              super.labels[65].length() * charWidth,
              BaseCanvas.barY, 0);
            break;

        case 3: // '\003'
            drawFrame(graphics,
              BaseCanvas.textTop + 3 * BaseCanvas.rowHeight,
              super.labels[66].length() * charWidth,
              BaseCanvas.barY, 0);
            break;

        case 4: // '\004'
            drawFrame(graphics,
              BaseCanvas.textTop + 4 * BaseCanvas.rowHeight,
              super.labels[67].length() * charWidth,
              BaseCanvas.barY, 0);
            break;
        }
    }

    /**
     * The first selector shows index 0, 1 or 2 as labels 75, 76 and 77. Any other index leaves s1
     * null when it reaches drawText.
     */
    private void drawDifficultyMenu(Graphics graphics) {
        graphics.setClip(0, 0, 208, 208);
        drawBackdrop(graphics);
        applyStyle(super.background, false);
        graphics.setColor(0xffffff);
        super.lineIndex = 0;
        drawText(super.labels[79], 104,
          BaseCanvas.textTop, 208, 208, 0, true, 17);
        String s1 = null;
        switch(BaseCanvas.index) {
        case 0: // '\0'
            s1 = super.labels[75];
            break;

        case 1: // '\001'
            s1 = super.labels[76];
            break;

        case 2: // '\002'
            s1 = super.labels[77];
            break;
        }
        drawText(s1, 104,
          BaseCanvas.textTop + BaseCanvas.rowHeight * 1, 208, 208, 0, true,
          17);
        drawSelectionMarks(graphics,
          BaseCanvas.textTop + BaseCanvas.rowHeight * 1, 0);
        graphics.setColor(0xffffff);
        drawText(super.labels[78], 104,
          BaseCanvas.textTop + 2 * BaseCanvas.rowHeight, 208, 208, 0, true, 17);
        // subIndex 1 maps to label 82 and subIndex 2 maps to label 81, so the label numbers are
        // not in subIndex order.
        switch(BaseCanvas.subIndex) {
        case 0: // '\0'
            s1 = super.labels[80];
            break;

        case 1: // '\001'
            s1 = super.labels[82];
            break;

        case 2: // '\002'
            s1 = super.labels[81];
            break;
        }
        drawText(s1, 104,
          BaseCanvas.textTop + 3 * BaseCanvas.rowHeight, 208, 208, 0, true, 17);
        // The last argument identifies which selector row gets the marks: 0 for the first
        // selector, 1 for the second.
        drawSelectionMarks(graphics,
          BaseCanvas.textTop + 3 * BaseCanvas.rowHeight, 1);
        graphics.setColor(0xffffff);
        drawText(super.labels[157], 0,
          208, 208, 208, 0, false, 36);
        drawText(super.labels[58], 208,
          208, 208, 208, 0, false,
          40);
        super.lineIndex = 0;
        switch(alignments[super.pageIndex]) {
        case 0: // '\0'
            drawFrame(graphics, BaseCanvas.textTop,
              super.labels[79].length() * charWidth,
              BaseCanvas.barY, 0);
            break;

        case 1: // '\001'
            drawFrame(graphics,
              BaseCanvas.textTop + 2 * BaseCanvas.rowHeight,
              super.labels[78].length() * charWidth,
              BaseCanvas.barY, 0);
            break;
        }
    }

    /**
     * Draws the same layout as drawDifficultyMenu, row for row.
     */
    private void drawSettingsMenu(Graphics graphics) {
        graphics.setClip(0, 0, 208, 208);
        drawBackdrop(graphics);
        applyStyle(super.background, false);
        graphics.setColor(0xffffff);
        super.lineIndex = 0;
        drawText(super.labels[79], 104,
          BaseCanvas.textTop, 208, 208, 0, true, 17);
        String s1 = null;
        switch(BaseCanvas.index) {
        case 0: // '\0'
            s1 = super.labels[75];
            break;

        case 1: // '\001'
            s1 = super.labels[76];
            break;

        case 2: // '\002'
            s1 = super.labels[77];
            break;
        }
        drawText(s1, 104,
          BaseCanvas.textTop + BaseCanvas.rowHeight * 1, 208, 208, 0, true,
          17);
        drawSelectionMarks(graphics,
          BaseCanvas.textTop + BaseCanvas.rowHeight * 1, 0);
        graphics.setColor(0xffffff);
        drawText(super.labels[78], 104,
          BaseCanvas.textTop + 2 * BaseCanvas.rowHeight, 208, 208, 0, true, 17);
        switch(BaseCanvas.subIndex) {
        case 0: // '\0'
            s1 = super.labels[80];
            break;

        case 1: // '\001'
            s1 = super.labels[82];
            break;

        case 2: // '\002'
            s1 = super.labels[81];
            break;
        }
        drawText(s1, 104,
          BaseCanvas.textTop + 3 * BaseCanvas.rowHeight, 208, 208, 0, true, 17);
        drawSelectionMarks(graphics,
          BaseCanvas.textTop + 3 * BaseCanvas.rowHeight, 1);
        graphics.setColor(0xffffff);
        drawText(super.labels[157], 0,
          208, 208, 208, 0, false, 36);
        drawText(super.labels[58], 208,
          208, 208, 208, 0, false,
          40);
        super.lineIndex = 0;
        switch(alignments[super.pageIndex]) {
        case 0: // '\0'
            drawFrame(graphics, BaseCanvas.textTop,
              super.labels[79].length() * charWidth,
              BaseCanvas.barY, 0);
            break;

        case 1: // '\001'
            drawFrame(graphics,
              BaseCanvas.textTop + 2 * BaseCanvas.rowHeight,
              super.labels[78].length() * charWidth,
              BaseCanvas.barY, 0);
            break;
        }
    }

    private void drawProgressPage(Graphics graphics) {
        graphics.setClip(0, 0, 208, 208);
        drawBackdrop(graphics);
        applyStyle(super.background, false);
        graphics.setColor(0xffffff);
        super.lineIndex = 0;
        drawText(super.labels[156], 104,
          BaseCanvas.textTop, 208, 208, 0, true, 17);
        // subIndex and index are zero-based and are shown to the player from 1. The star screens
        // show index without adding 1.
        drawText((new StringBuffer()).append(super.labels[69]).append(" ").append(BaseCanvas.subIndex +
          1).toString(), 104, BaseCanvas.textTop + BaseCanvas.rowHeight * 1, 208, 208, 0, true, 17);
        drawSelectionMarks(graphics,
          BaseCanvas.textTop + BaseCanvas.rowHeight * 1, 0);
        graphics.setColor(0xffffff);
        drawText(super.labels[155], 104,
          BaseCanvas.textTop + 2 * BaseCanvas.rowHeight, 208, 208, 0, true, 17);
        graphics.setColor(0xffffff);
        drawText(super.labels[181], 104,
          BaseCanvas.textTop + 3 * BaseCanvas.rowHeight, 208, 208, 0, true, 17);
        drawText((new StringBuffer()).append(super.labels[69]).append(" ").append(BaseCanvas.index +
          1).toString(), 104, BaseCanvas.textTop + 4 * BaseCanvas.rowHeight, 208, 208, 0, true, 17);
        // Selector row 2 sits on the fifth text line.
        drawSelectionMarks(graphics,
          BaseCanvas.textTop + 4 * BaseCanvas.rowHeight, 2);
        graphics.setColor(0xffffff);
        drawMessages(super.labels[0], super.labels[58]);
        super.lineIndex = 0;
        switch(alignments[super.pageIndex]) {
        case 0: // '\0'
            drawFrame(graphics, BaseCanvas.textTop,
              super.labels[156].length() * charWidth,
              BaseCanvas.barY, 0);
            break;

        case 1: // '\001'
            drawFrame(graphics,
              BaseCanvas.textTop + 2 * BaseCanvas.rowHeight,
              super.labels[155].length() * charWidth,
              BaseCanvas.barY, 0);
            break;

        case 2: // '\002'
            drawFrame(graphics,
              BaseCanvas.textTop + 3 * BaseCanvas.rowHeight,
              super.labels[155].length() * charWidth,
              BaseCanvas.barY, 0);
            break;
        }
    }

    /**
     * Draws the same layout as drawProgressPage.
     */
    private void drawProgressSummary(Graphics graphics) {
        graphics.setClip(0, 0, 208, 208);
        drawBackdrop(graphics);
        applyStyle(super.background, false);
        graphics.setColor(0xffffff);
        super.lineIndex = 0;
        drawText(super.labels[156], 104,
          BaseCanvas.textTop, 208, 208, 0, true, 17);
        drawText((new StringBuffer()).append(super.labels[69]).append(" ").append(BaseCanvas.subIndex +
          1).toString(), 104, BaseCanvas.textTop + BaseCanvas.rowHeight * 1, 208, 208, 0, true, 17);
        drawSelectionMarks(graphics,
          BaseCanvas.textTop + BaseCanvas.rowHeight * 1, 0);
        graphics.setColor(0xffffff);
        drawText(super.labels[155], 104,
          BaseCanvas.textTop + 2 * BaseCanvas.rowHeight, 208, 208, 0, true, 17);
        graphics.setColor(0xffffff);
        drawText(super.labels[181], 104,
          BaseCanvas.textTop + 3 * BaseCanvas.rowHeight, 208, 208, 0, true, 17);
        drawText((new StringBuffer()).append(super.labels[69]).append(" ").append(BaseCanvas.index +
          1).toString(), 104, BaseCanvas.textTop + 4 * BaseCanvas.rowHeight, 208, 208, 0, true, 17);
        drawSelectionMarks(graphics,
          BaseCanvas.textTop + 4 * BaseCanvas.rowHeight, 2);
        graphics.setColor(0xffffff);
        drawMessages(super.labels[0], super.labels[58]);
        super.lineIndex = 0;
        switch(alignments[super.pageIndex]) {
        case 0: // '\0'
            drawFrame(graphics, BaseCanvas.textTop,
              super.labels[156].length() * charWidth,
              BaseCanvas.barY, 0);
            break;

        case 1: // '\001'
            drawFrame(graphics,
              BaseCanvas.textTop + 2 * BaseCanvas.rowHeight,
              super.labels[155].length() * charWidth,
              BaseCanvas.barY, 0);
            break;

        case 2: // '\002'
            drawFrame(graphics,
              BaseCanvas.textTop + 3 * BaseCanvas.rowHeight,
              super.labels[155].length() * charWidth,
              BaseCanvas.barY, 0);
            break;
        }
    }

    private void drawTwoOptionMenu(Graphics graphics) {
        graphics.setClip(0, 0, 208, 208);
        drawBackdrop(graphics);
        applyStyle(super.background, false);
        graphics.setColor(0xffffff);
        super.lineIndex = 0;
        drawText(super.labels[70], 104,
          BaseCanvas.textTop, 208, 208, 0, true, 17);
        drawText(super.labels[71], 104,
          BaseCanvas.textTop + BaseCanvas.rowHeight, 208, 208, 0, true, 17);
        drawMessages(super.labels[0], super.labels[58]);
        super.lineIndex = 0;
        switch(alignments[super.pageIndex]) {
        case 0: // '\0'
            drawFrame(graphics, BaseCanvas.textTop,
              super.labels[70].length() * charWidth,
              BaseCanvas.barY, 0);
            break;

        case 1: // '\001'
            drawFrame(graphics,
              BaseCanvas.textTop + BaseCanvas.rowHeight,
              super.labels[71].length() * charWidth,
              BaseCanvas.barY, 0);
            break;
        }
    }

    /**
     * Only the title and the index line are shown here, with no star cells. The frame width still
     * comes from label 161, not from the label 65 drawn on this screen.
     */
    private void drawStarResult(Graphics graphics) {
        graphics.setClip(0, 0, 208, 208);
        drawBackdrop(graphics);
        applyStyle(super.background, false);
        graphics.setColor(0xffffff);
        super.lineIndex = 0;
        drawText(super.labels[65], 104,
          BaseCanvas.textTop, 208, 208, 0, true, 17);
        drawText((new StringBuffer()).append(super.labels[69]).append(" ").append(BaseCanvas.index).toString(),
          104, BaseCanvas.textTop + BaseCanvas.rowHeight * 1, 208, 208, 0, true, 17);
        drawSelectionMarks(graphics,
          BaseCanvas.textTop + BaseCanvas.rowHeight * 1, 0);
        graphics.setColor(0xffffff);
        graphics.setClip(0, 0, 208, 208);
        drawText(super.labels[157], 0,
          208, 208, 208, 0, false, 36);
        drawText(super.labels[58], 208,
          208, 208, 208, 0, false,
          40);
        super.lineIndex = 0;
        switch(alignments[super.pageIndex]) {
        case 0: // '\0'
            drawFrame(graphics, BaseCanvas.textTop,
              super.labels[161].length() * charWidth,
              BaseCanvas.barY, 0);
            break;
        }
    }

    /**
     * Same star-cell row as drawScoreScreen, but with two soft-key labels and no total.
     */
    private void drawStarCells(Graphics graphics) {
        graphics.setClip(0, 0, 208, 208);
        drawBackdrop(graphics);
        applyStyle(super.background, false);
        graphics.setColor(0xffffff);
        super.lineIndex = 0;
        drawText(super.labels[162], 104,
          BaseCanvas.textTop, 208, 208, 0, true, 17);
        drawText((new StringBuffer()).append(super.labels[44]).append(" ").append(BaseCanvas.index).toString(),
          104, BaseCanvas.textTop + BaseCanvas.rowHeight * 1, 208, 208, 0, true, 17);
        drawSelectionMarks(graphics,
          BaseCanvas.textTop + BaseCanvas.rowHeight * 1, 0);
        graphics.setColor(0xffffff);
        int k = (208 - iconImage.getHeight() * 3) / 2;
        // three star slots: filled ones up to the stored count, empty ones after
        for(int star = 1; star <= 3; star++) {
            graphics.setClip(k, BaseCanvas.textTop + 2 * BaseCanvas.rowHeight, iconImage.getHeight(),
              iconImage.getHeight());
            if(star <= buffer[BaseCanvas.index])
                graphics.drawImage(iconImage, k - 157, BaseCanvas.textTop + 2 *
                  BaseCanvas.rowHeight, 20);
            else
                graphics.drawImage(iconImage, k - 139, BaseCanvas.textTop + 2 *
                  BaseCanvas.rowHeight, 20);
            k += iconImage.getHeight();
        }

        graphics.setClip(0, 0, 208, 208);
        drawText(super.labels[157], 0,
          208, 208, 208, 0, false, 36);
        drawText(super.labels[58], 208,
          208, 208, 208, 0, false,
          40);
        super.lineIndex = 0;
        switch(alignments[super.pageIndex]) {
        case 0: // '\0'
            drawFrame(graphics, BaseCanvas.textTop,
              super.labels[161].length() * charWidth,
              BaseCanvas.barY, 0);
            break;
        }
    }

    /**
     * The bottom bar is drawn last, after the scene and the scroll step, so it paints over them.
     */
    private void drawHudFirst(Graphics graphics) {
        drawScene(graphics);
        scrollView(graphics);
        drawBottomBar(graphics);
    }

    private void drawHudSecond(Graphics graphics) {
        drawScene(graphics);
        scrollView(graphics);
        drawBottomBar(graphics);
    }

    private void drawHudThird(Graphics graphics) {
        drawScene(graphics);
        scrollView(graphics);
        drawBottomBar(graphics);
    }

    /**
     * Result of the last text draw in drawScrollableList. A negative value means the text did not
     * fit the box.
     */
    private static int textHeight = 0;

    /**
     * Scrollable text in a box 184 wide. The box stops one rowHeight above the bottom edge, which
     * leaves room for the scroll markers and the soft-key label. scrollOffset is passed as the
     * starting position within the text.
     */
    private void drawScrollableList(Graphics graphics) {
        graphics.setClip(0, 0, 208, 208);
        drawBackdrop(graphics);
        applyStyle(super.background, false);
        graphics.setColor(0xffffff);
        super.lineIndex = 0;
        textHeight = drawText(super.labels[218], 104,
          BaseCanvas.textTop, 184, 208 - BaseCanvas.textTop -
          BaseCanvas.rowHeight, scrollOffset, false, 17);
        // The markers use the tint colour, so the colour is set back to white before the soft-key
        // label is drawn.
        setTintColor(graphics);
        // Text overflowing the box shows the type 1 marker just left of the centre line.
        if(textHeight < 0)
            drawArcMarker(graphics,
              104 - markSize,
              208 - BaseCanvas.rowHeight,
              markSize, markSize, 1);
        // Any positive offset shows the type 0 marker just right of the centre line. Both markers
        // can appear at once, side by side.
        if(scrollOffset > 0)
            drawArcMarker(graphics, 104,
              208 - BaseCanvas.rowHeight,
              markSize, markSize, 0);
        // Reset the full clip before drawing the soft-key label, so a clip left by the text or
        // marker drawing cannot cut it.
        graphics.setClip(0, 0, 208, 208);
        graphics.setColor(0xffffff);
        drawText(super.labels[58], 208,
          208, 208, 208, 0, false,
          40);
        super.lineIndex = 0;
    }

    /**
     * The question is drawn in the overlay style at the screen centre (104, 104).
     */
    private void drawYesNoPrompt(Graphics graphics) {
        graphics.setClip(0, 0, 208, 208);
        drawBackdrop(graphics);
        applyStyle(super.overlay, false);
        graphics.setColor(0xffffff);
        super.lineIndex = 0;
        drawText(super.labels[52], 104,
          104, 208, 208, 0, false, 17);
        // The background style is restored before the soft-key messages, so they are drawn like
        // those on the other screens.
        applyStyle(super.background, false);
        drawMessages(super.labels[53], super.labels[54]);
        super.lineIndex = 0;
    }

    /**
     * Same layout as drawYesNoPrompt, with label 72 as the question.
     */
    private void drawExitPrompt(Graphics graphics) {
        graphics.setClip(0, 0, 208, 208);
        drawBackdrop(graphics);
        applyStyle(super.overlay, false);
        graphics.setColor(0xffffff);
        super.lineIndex = 0;
        drawText(super.labels[72], 104,
          104, 208, 208, 0, false, 17);
        applyStyle(super.background, false);
        drawMessages(super.labels[53], super.labels[54]);
        super.lineIndex = 0;
    }

}
