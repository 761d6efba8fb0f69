import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {

    private static byte[][] _tileTypes = (byte[][]) null;

    private static byte[][] _tileFlags = (byte[][]) null;

    private static byte[][] _unitGrid = (byte[][]) null;

    private static byte mapWidth = 0;

    private static byte mapHeight = 0;

    private static byte _stage = 1;

    private static int bonusPoints2 = 0;

    private static short baseActions = 0;

    private static byte cellSpacing = 1;

    private static long lastTick2 = -1L;

    private static byte level2 = 0;

    private static byte mode = 0;

    private static boolean soundOn = true;

    private static byte screenState = 0;

    private static byte cursorCol = 0;

    private static byte tileX = 0;

    private static byte gameMode = 1;

    private static byte biomeIndex = 0;

    private static String messageText = null;

    private static byte scrollOffset = 0;

    private static int textHeight = 0;

    private static boolean canSubmit = false;

    private Image[] tileImages = null;

    private Image iconImage = null;

    private Image blowImage = null;

    private Image backgroundImage = null;

    private Image arrowImage = null;

    private Image borderImage = null;

    private static byte cursorX = -1;

    private static byte cursorY = -1;

    private static byte selectedIndex = -1;

    private static int viewIndex = 0;

    /**
     * Frame count for the current dragY row, reset to 0 each time dragY advances.
     */
    private static int animStep = 0;

    /**
     * Screens reveal parts once currentTick reaches lastTick plus a per-part delay.
     */
    private static int lastTick = 0;

    /**
     * Which row of drawProgressBars is animating, 1 to 3; 4 means all three have played.
     */
    private static int dragY = 0;

    private void drawSummary(Graphics g) {
        // The clip is set again after drawBorders so the text below is drawn against the full
        // 208x208 screen whatever clip drawBorders leaves.
        g.setClip(0, 0, 208, 208);
        drawBorders(g, true, 0);
        g.setClip(0, 0, 208, 208);
        setBackdrop(backdrop, false);
        g.setColor(0x95160D);
        if (canSubmit) {
            drawText(labels[27].toUpperCase(), 104, 7, 208, 208, 0, true, 17);
        } else {
            drawText(labels[22].toUpperCase(), 104, 7, 208, 208, 0, true, 17);
        }

        g.setColor(0xFFFFFF);
        // The right soft-key label depends on gameMode: 1 shows 23 or 25 by canSubmit, -2 and -4
        // always show 23, -1 shows it only when canSubmit; other modes show none.
        if (gameMode == 1) {
            if (canSubmit) {
                drawText(labels[23], 201, 201, 208, 208, 0, true, 40);
            } else {
                drawText(labels[25], 201, 201, 208, 208, 0, true, 40);
            }
        }
        if (gameMode == -2) {
            drawText(labels[23], 201, 201, 208, 208, 0, true, 40);
        }
        if (gameMode == -4) {
            drawText(labels[23], 201, 201, 208, 208, 0, true, 40);
        }
        if ((gameMode == -1) && canSubmit) {
            drawText(labels[23], 201, 201, 208, 208, 0, true, 40);
        }
        drawText(labels[24], 7, 201, 208, 208, 0, true, 36);
        String msg = new StringBuffer().append(labels[26]).append(" : ").append(bonusPoints2).toString();
        String lvl = new StringBuffer().append(labels[21]).append(" : ").append(level2).toString();
        String scored = new StringBuffer().append(labels[124]).append(" ").append(countActiveUnits()).toString();
        String deaths = new StringBuffer().append(labels[125]).append(" ").append(countInactiveUnits()).toString();
        msg = new StringBuffer().append(msg).append("\n").append(lvl).append("\n").append(scored).append("\n").append(deaths).toString();
        int y = 7 + BaseCanvas.lineHeight;
        // Height 208 - y - 2 * lineHeight keeps the last two lines free for the soft-key labels at
        // y 201.
        textHeight = drawWrappedText(msg, 104, y,
                                     208 - BaseCanvas.lineHeight,
                                     208 - y - 2 * BaseCanvas.lineHeight,
                                     scrollOffset, false, 17);
        // A negative textHeight from drawWrappedText draws marker 1 left of centre; a positive
        // scrollOffset draws marker 0 at centre.
        if (textHeight < 0) {
            drawArcMarker(g, 104 - BaseCanvas.iconSize,
                          208 - BaseCanvas.lineHeight,
                          BaseCanvas.iconSize, BaseCanvas.iconSize, 1);
        }
        if (scrollOffset > 0) {
            drawArcMarker(g, 104,
                          208 - BaseCanvas.lineHeight,
                          BaseCanvas.iconSize, BaseCanvas.iconSize, 0);
        }
    }

    private void drawProgressBars(Graphics g) {
        g.setClip(0, 0, 208, 208);
        drawBorders(g, true, 0);
        g.setClip(0, 0, 208, 208);
        setBackdrop(backdrop, false);
        int y = 8;
        g.setColor(0x95160D);
        drawText(labels[27].toUpperCase(), 104, 8, 208, 208, 0, true, 17);
        g.setColor(0xFFFFFF);

        // Rows appear 22, 44 and 66 ticks after lastTick.
        if (lastTick + 22 <= currentTick) {
            // Once the first row appears, the rows below move down 4 pixels too, since they are
            // placed from y.
            y += 4;
            g.setClip(0, 0, 208, 208);
            drawText(labels[151], 104, 12 + BaseCanvas.lineHeight, 208, 208, 0, true, 17);
            g.setClip(104 - iconImage.getHeight() / 2, 12 + 2 * BaseCanvas.lineHeight,
                      iconImage.getHeight(), iconImage.getHeight());
            // Anchor 20 is Graphics.TOP | LEFT, so x is the left edge of the whole strip and the
            // clip shows one cell of it.
            g.drawImage(iconImage, 104 - iconImage.getHeight() / 2 - 157, 12 + 2 * BaseCanvas.lineHeight, 20);
            // Only the row named by dragY animates; after 4 frames it hands over to the next row
            // and animStep restarts at 0.
            if (animStep < 4 && dragY == 1) {
                g.setClip(104 - blowImage.getHeight() / 2, 12 + 2 * BaseCanvas.lineHeight,
                          blowImage.getHeight(), blowImage.getHeight());
                // The animation frame steps every 2 ticks through four 32-pixel cells: at
                // currentTick 13, 13 % 8 = 5, 5 / 2 = 2, offset 64.
                g.drawImage(blowImage, 104 - blowImage.getHeight() / 2
                            - currentTick % 8 / 2 * 32, 12 + 2 * BaseCanvas.lineHeight, 20);
                animStep++;
            } else if (animStep >= 4 && dragY == 1) {
                dragY = 2;
                animStep = 0;
            }
        }

        if (lastTick + 44 <= currentTick) {
            g.setClip(0, 0, 208, 208);
            drawText(labels[152], 104, y + BaseCanvas.lineHeight * 3, 208, 208, 0, true, 17);
            g.setClip(104 - iconImage.getHeight() / 2, y + BaseCanvas.lineHeight * 4,
                      iconImage.getHeight(), iconImage.getHeight());
            // hasDoneUnit picks the cell: false shows the one at offset 157, as the first row
            // does, true the one at 139.
            if (!hasDoneUnit()) {
                g.drawImage(iconImage, 104 - iconImage.getHeight() / 2 - 157, y + BaseCanvas.lineHeight * 4, 20);
            } else {
                g.drawImage(iconImage, 104 - iconImage.getHeight() / 2 - 139, y + BaseCanvas.lineHeight * 4, 20);
            }
            if (animStep < 4 && dragY == 2) {
                g.setClip(104 - blowImage.getHeight() / 2, y + BaseCanvas.lineHeight * 4,
                          blowImage.getHeight(), blowImage.getHeight());
                g.drawImage(blowImage, 104 - blowImage.getHeight() / 2
                            - currentTick % 8 / 2 * 32, y + BaseCanvas.lineHeight * 4, 20);
                animStep++;
            } else if (animStep >= 4 && dragY == 2) {
                dragY = 3;
                animStep = 0;
            }
        }

        if (lastTick + 66 <= currentTick) {
            g.setClip(0, 0, 208, 208);
            drawText(labels[153], 104, y + BaseCanvas.lineHeight * 5, 208, 208, 0, true, 17);
            g.setClip(104 - iconImage.getHeight() / 2, y + BaseCanvas.lineHeight * 6,
                      iconImage.getHeight(), iconImage.getHeight());
            // The test is the other way round from the row above: hasBasicUnits true shows offset
            // 157, false shows 139.
            if (hasBasicUnits()) {
                g.drawImage(iconImage, 104 - iconImage.getHeight() / 2 - 157, y + BaseCanvas.lineHeight * 6, 20);
            } else {
                g.drawImage(iconImage, 104 - iconImage.getHeight() / 2 - 139, y + BaseCanvas.lineHeight * 6, 20);
            }
            if (animStep < 4 && dragY == 3) {
                g.setClip(104 - blowImage.getHeight() / 2, y + BaseCanvas.lineHeight * 6,
                          blowImage.getHeight(), blowImage.getHeight());
                g.drawImage(blowImage, 104 - blowImage.getHeight() / 2
                            - currentTick % 8 / 2 * 32, y + BaseCanvas.lineHeight * 6, 20);
                animStep++;
            } else if (animStep >= 4 && dragY == 3) {
                dragY = 4;
                animStep = 0;
            }
        }

        g.setClip(0, 0, 208, 208);
        g.setColor(0xFFFFFF);
        drawText(labels[23], 198, 198, 208, 208, 0, true, 40);
        drawText(labels[58], 10, 198, 208, 208, 0, true, 36);
    }

    private void drawSlots(Graphics g) {
        g.setClip(0, 0, 208, 208);
        drawBorders(g, true, 0);
        g.setClip(0, 0, 208, 208);
        setBackdrop(backdrop, false);
        // Each slot appears 7 ticks after the one before, left to right and row by row, from
        // lastTick + 7 to lastTick + 105.
        if (lastTick + 7 <= currentTick) {
            g.setClip(20, 7, 32, 32);
            // Both ends of a row show the same 32-pixel cell at source x 64: 20 - 64 = -44 here,
            // 156 - 64 = 92 at the right end.
            g.drawImage(tileImages[1], -44, 7, 20);
            drawDirection(g, cursorX, 20, 7, true);
        }
        g.setColor(0xFFFFFF);
        if (lastTick + 14 <= currentTick) {
            drawArcMarker(g, 72, 19, BaseCanvas.iconSize, BaseCanvas.iconSize, 3);
        }
        if (lastTick + 21 <= currentTick) {
            drawArcMarker(g, 104, 19, BaseCanvas.iconSize, BaseCanvas.iconSize, 3);
        }
        if (lastTick + 28 <= currentTick) {
            drawArcMarker(g, 136, 19, BaseCanvas.iconSize, BaseCanvas.iconSize, 3);
        }
        if (lastTick + 35 <= currentTick) {
            if (hasUnit((byte) 1)) {
                g.setClip(156, 7, 32, 32);
                g.drawImage(tileImages[1], 92, 7, 20);
                drawDirection(g, cursorX, 156, 7, false);
            } else {
                drawIcon(g, 156, 7);
            }
        }
        if (lastTick + 42 <= currentTick) {
            g.setClip(20, 54, 32, 32);
            // Both ends of this row take source x 96: 20 - 96 = -76 here, 156 - 96 = 60 at the
            // right.
            g.drawImage(tileImages[27], -76, 54, 20);
            drawDirection(g, selectedIndex, 20, 54, true);
        }
        g.setColor(0xFFFFFF);
        if (lastTick + 49 <= currentTick) {
            drawArcMarker(g, 72, 66, BaseCanvas.iconSize, BaseCanvas.iconSize, 3);
        }
        if (lastTick + 56 <= currentTick) {
            drawArcMarker(g, 104, 66, BaseCanvas.iconSize, BaseCanvas.iconSize, 3);
        }
        if (lastTick + 63 <= currentTick) {
            drawArcMarker(g, 136, 66, BaseCanvas.iconSize, BaseCanvas.iconSize, 3);
        }
        if (lastTick + 70 <= currentTick) {
            if (hasUnit((byte) 3)) {
                g.setClip(156, 54, 32, 32);
                g.drawImage(tileImages[27], 60, 54, 20);
                drawDirection(g, selectedIndex, 156, 54, false);
            } else {
                drawIcon(g, 156, 54);
            }
        }
        if (lastTick + 77 <= currentTick) {
            g.setClip(20, 101, 32, 32);
            // Same source x 96 as the row above: 20 - 96 = -76, 156 - 96 = 60.
            g.drawImage(tileImages[18], -76, 101, 20);
            drawDirection(g, cursorY, 20, 101, true);
        }
        g.setColor(0xFFFFFF);
        if (lastTick + 84 <= currentTick) {
            drawArcMarker(g, 72, 113, BaseCanvas.iconSize, BaseCanvas.iconSize, 3);
        }
        if (lastTick + 91 <= currentTick) {
            drawArcMarker(g, 104, 113, BaseCanvas.iconSize, BaseCanvas.iconSize, 3);
        }
        if (lastTick + 98 <= currentTick) {
            drawArcMarker(g, 136, 113, BaseCanvas.iconSize, BaseCanvas.iconSize, 3);
        }
        if (lastTick + 105 <= currentTick) {
            // Setting lastTick to 0 after the last step keeps every test above true on later
            // frames, so the finished layout stays up. It comes after all the other tests in this
            // frame, so it does not change what they drew. drawMenuItems and drawProgressBars also
            // time from lastTick.
            lastTick = 0;
            if (hasUnit((byte) 2)) {
                g.setClip(156, 101, 32, 32);
                g.drawImage(tileImages[18], 60, 101, 20);
                drawDirection(g, cursorY, 156, 101, false);
            } else {
                drawIcon(g, 156, 101);
            }
        }
        g.setClip(0, 0, 208, 208);
        g.setColor(0xFFFFFF);
        drawText(labels[23], 201, 201, 208, 208, 0, true, 40);
        drawText(labels[58], 7, 201, 208, 208, 0, true, 36);
    }

    private void drawMessageScreen(Graphics g) {
        g.setClip(0, 0, 208, 208);
        drawBorders(g, true, 0);
        g.setClip(0, 0, 208, 208);
        setBackdrop(backdrop, false);
        g.setColor(0x95160D);
        if (canSubmit) {
            drawText(labels[27], 104, 7, 208, 208, 0, true, 17);
        } else {
            drawText(labels[22], 104, 7, 208, 208, 0, true, 17);
        }
        g.setColor(0xFFFFFF);
        drawText(labels[58], 12, 201, 208, 208, 0, true, 36);
        // A null messageText falls back to label 131.
        String text = messageText == null ? labels[131] : messageText;
        text = new StringBuffer().append(text).append("\n\n").append(labels[26]).append(" : ").append(bonusPoints2).toString();
        String level_line = new StringBuffer().append(labels[21]).append(" : ").append(level2).toString();
        String unit_line = new StringBuffer().append(labels[124]).append(" ").append(countActiveUnits()).toString();
        String unit2_line = new StringBuffer().append(labels[125]).append(" ").append(countInactiveUnits()).toString();
        text = new StringBuffer().append(text).append("\n").append(level_line).append("\n").append(unit_line).append("\n").append(unit2_line).toString();
        textHeight = drawWrappedText(text, 104, 7 + BaseCanvas.lineHeight,
                                     184,
                                     208 - 3 * BaseCanvas.lineHeight,
                                     scrollOffset, false, 17);
        if (textHeight < 0) {
            drawArcMarker(g, 104 - BaseCanvas.iconSize, 208 - BaseCanvas.lineHeight,
                          BaseCanvas.iconSize, BaseCanvas.iconSize, 1);
        }
        if (scrollOffset > 0) {
            drawArcMarker(g, 104, 208 - BaseCanvas.lineHeight,
                          BaseCanvas.iconSize, BaseCanvas.iconSize, 0);
        }
    }

    private void drawGraph(Graphics g) {
        int i;
        drawScene(g);
        g.setClip(0, 0, 208, 208);
        g.setColor(0);
        setBackdrop(backdrop, false);
        // Views 0 and 1 put the arrow 15 pixels from the left edge, the others 15 pixels from the
        // right. sizeTable[viewIndex][0] is used as the source x of the arrow cell and [1] as its
        // width.
        if (viewIndex < 2) {
            g.setClip(15, 120 - arrowImage.getHeight(),
                      BaseCanvas.sizeTable[viewIndex][1], 120);
            g.drawImage(arrowImage, 15 - BaseCanvas.sizeTable[viewIndex][0],
                        120 - arrowImage.getHeight(), 20);
        } else {
            g.setClip(208 - BaseCanvas.sizeTable[viewIndex][1] - 15,
                      120 - arrowImage.getHeight(),
                      BaseCanvas.sizeTable[viewIndex][1], 120);
            g.drawImage(arrowImage, 208 - BaseCanvas.sizeTable[viewIndex][1] - 15 - BaseCanvas.sizeTable[viewIndex][0],
                        120 - arrowImage.getHeight(), 20);
        }
        drawSkyGradient(g, 120, 208);
        // frame around the text box, cut from the border image
        g.setClip(0, 120, 12, 12);
        // Corners and edges are 12x12 cells of borderImage, picked by drawing it shifted left
        // under a clip; the top-left corner uses source x 0.
        g.drawImage(borderImage, 0, 120, 20);
        // Every middle piece draws at i - 12, so it always takes the cell at source x 12. The pass
        // at 196 is covered by the corner drawn next, so the corner must stay after the loop.
        for (i = 12; i <= 196; i += 12) {
            g.setClip(i, 120, 12, 12);
            g.drawImage(borderImage, i - 12, 120, 20);
        }
        g.setClip(196, 120, 12, 12);
        g.drawImage(borderImage, 172, 120, 20);
        // Side edges are 7 pixels wide, from source x 79 on the left and 36 on the right. Passes
        // run to 204, and the pieces from 196 down are covered by the bottom row drawn next.
        for (i = 132; i <= 208; i += 12) {
            g.setClip(0, i, 7, 12);
            g.drawImage(borderImage, -79, i, 20);
            g.setClip(201, i, 7, 12);
            g.drawImage(borderImage, 165, i, 20);
        }
        // The bottom row takes source x 67 for its left corner, 55 for the middles and 43 for its
        // right corner.
        g.setClip(0, 196, 12, 12);
        g.drawImage(borderImage, -67, 196, 20);
        for (i = 12; i <= 196; i += 12) {
            g.setClip(i, 196, 12, 12);
            g.drawImage(borderImage, i - 55, 196, 20);
        }
        g.setClip(196, 196, 12, 12);
        g.drawImage(borderImage, 153, 196, 20);
        g.setColor(0xFFFFFF);
        textCursor = 0;
        g.setClip(0, 0, 208, 208);
        // Text starts inside the frame at 12,127 and is 184 wide, which is 208 less 12 on each
        // side; the height leaves two icon heights for the scroll markers.
        textHeight = drawWrappedText(messageText, 12, 127,
                                     184,
                                     81 - BaseCanvas.iconSize * 2,
                                     scrollOffset, false, 20);
        setTintColor(g);
        if (scrollOffset > 0) {
            drawArcMarker(g, 104 - BaseCanvas.iconSize,
                          201 - BaseCanvas.iconSize - 2,
                          BaseCanvas.iconSize, BaseCanvas.iconSize, 0);
        }
        if (textHeight < 0) {
            drawArcMarker(g, 104, 201 - BaseCanvas.iconSize,
                          BaseCanvas.iconSize - 2, BaseCanvas.iconSize, 1);
        }
        textCursor = 0;
    }

    private void resetSelection() {
        menuCursor = 1;
    }

    private void drawMenuItems(Graphics g) {
        int y;
        g.setColor(0);
        g.fillRect(0, 0, 208, 208);
        g.setClip(0, 0, 208, 208);
        drawBackdrop(g);
        textCursor = 0;
        g.setColor(0xFFFFFF);
        setBackdrop(backdrop, false);
        // Rows appear one every 3 ticks after lastTick; the soft-key messages come last at 18.
        if (lastTick + 3 <= currentTick) {
            drawText(labels[47], 104, BaseCanvas.firstRowY,
                     208, 208, 0, true, 17);
        }
        if (lastTick + 6 <= currentTick) {
            drawText(labels[48], 104, BaseCanvas.firstRowY + BaseCanvas.lineHeight,
                     208, 208, 0, true, 17);
        }
        if (lastTick + 9 <= currentTick) {
            drawText(labels[49], 104,
                     BaseCanvas.firstRowY + 2 * BaseCanvas.lineHeight,
                     208, 208, 0, true, 17);
        }
        if (lastTick + 12 <= currentTick) {
            drawText(labels[50], 104, BaseCanvas.firstRowY + 3 * BaseCanvas.lineHeight,
                     208, 208, 0, true, 17);
        }
        if (lastTick + 15 <= currentTick) {
            drawText(labels[51], 104, BaseCanvas.firstRowY + 4 * BaseCanvas.lineHeight,
                     208, 208, 0, true, 17);
        }
        if (lastTick + 18 <= currentTick) {
            drawMessages(labels[0], labels[1]);
        }
        textCursor = 0;
        // Highlight width is label length times charWidth, one fixed width per character.
        // stateIndex values outside 0 to 4 draw no frame.
        switch (BaseCanvas.stateIndex[menuCursor]) {
            case 0:
                y = BaseCanvas.firstRowY;
                drawFrame(g, y, labels[47].length() * BaseCanvas.charWidth, BaseCanvas.rowHeight, 0);
                break;
            case 1:
                y = BaseCanvas.firstRowY + BaseCanvas.lineHeight;
                drawFrame(g, y, labels[48].length() * BaseCanvas.charWidth, BaseCanvas.rowHeight, 0);
                break;
            case 2:
                y = BaseCanvas.firstRowY + 2 * BaseCanvas.lineHeight;
                drawFrame(g, y, labels[49].length() * BaseCanvas.charWidth, BaseCanvas.rowHeight, 0);
                break;
            case 3:
                y = BaseCanvas.firstRowY + 3 * BaseCanvas.lineHeight;
                drawFrame(g, y, labels[50].length() * BaseCanvas.charWidth, BaseCanvas.rowHeight, 0);
                break;
            case 4:
                y = BaseCanvas.firstRowY + 4 * BaseCanvas.lineHeight;
                drawFrame(g, y, labels[51].length() * BaseCanvas.charWidth, BaseCanvas.rowHeight, 0);
                break;
        }
    }

    private void drawTitleMenu(Graphics g) {
        int y;
        g.setColor(0);
        g.setClip(0, 0, 208, 208);
        g.fillRect(0, 0, 208, 208);
        drawBackdrop(g);
        textCursor = 0;
        g.setColor(0xFFFFFF);
        setBackdrop(backdrop, false);
        drawText(labels[79], 104, BaseCanvas.firstRowY, 208, 208, 0, true, 17);
        drawMenuLabel(g, BaseCanvas.firstRowY + 1 * BaseCanvas.lineHeight, 0);
        g.setColor(0xFFFFFF);
        // The board size repeats the same value on both sides, so 8 gives "8x8".
        drawText(new StringBuffer().append("").append(Unit.baseActions[BaseCanvas.levelIndex]).append("x")
                 .append(Unit.baseActions[BaseCanvas.levelIndex]).toString(), 104,
                 BaseCanvas.firstRowY + 1 * BaseCanvas.lineHeight, 208, 208, 0, true, 17);
        drawText(labels[78], 104, BaseCanvas.firstRowY + 2 * BaseCanvas.lineHeight,
                 208, 208, 0, true, 17);
        String modText = "";
        // biomeIndex 1 and 2 map to labels 82 and 81, not in order; any other value leaves the
        // text empty.
        switch (biomeIndex) {
            case 0:
                modText = labels[80];
                break;
            case 1:
                modText = labels[82];
                break;
            case 2:
                modText = labels[81];
                break;
            default:
                break;
        }
        drawMenuLabel(g, BaseCanvas.firstRowY + 3 * BaseCanvas.lineHeight, 1);
        g.setColor(0xFFFFFF);
        drawText(modText, 104, BaseCanvas.firstRowY + 3 * BaseCanvas.lineHeight,
                 208, 208, 0, true, 17);
        drawMessages(labels[0], labels[58]);
        textCursor = 0;
        switch (BaseCanvas.stateIndex[menuCursor]) {
            case 0:
                y = BaseCanvas.firstRowY;
                drawFrame(g, y, labels[47].length() * BaseCanvas.charWidth, BaseCanvas.rowHeight, 0);
                return;
            case 1:
                y = BaseCanvas.firstRowY + 2 * BaseCanvas.lineHeight;
                drawFrame(g, y, labels[49].length() * BaseCanvas.charWidth, BaseCanvas.rowHeight, 0);
                return;
            default:
                return;
        }
    }

    private void drawGameView(Graphics g) {
        // Order matters: units go over the scene and the bottom bar over both.
        drawScene(g);
        drawUnits(g);
        drawBottomBar(g);
    }

    private void drawOptions(Graphics g) {
        int y;
        drawScene(g);
        drawBottomBar(g);
        drawBorders(g, false, 130);
        g.setClip(0, 0, 208, 208);
        setBackdrop(backdrop, false);
        int startY = 39 + BaseCanvas.rowHeight;
        g.setColor(0xFFFFFF);
        drawText(labels[173], 104, startY, 208, 208, 0, true, 17);
        drawText(labels[174], 104, startY + 1 * BaseCanvas.lineHeight, 208,
                 208, 0, true, 17);
        drawText(labels[175], 104, startY + 2 * BaseCanvas.lineHeight, 208,
                 208, 0, true, 17);
        // The fourth row uses label 185, out of sequence with 173 to 176; the frame below uses the
        // same label for its width.
        drawText(labels[185], 104, startY + 3 * BaseCanvas.lineHeight, 208,
                 208, 0, true, 17);
        drawText(labels[176], 104, startY + 4 * BaseCanvas.lineHeight, 208,
                 208, 0, true, 17);
        drawText(labels[58], 201, 169, 208,
                 208, 0, true, 40);
        switch (BaseCanvas.stateIndex[menuCursor]) {
            case 0:
                y = startY;
                drawFrame(g, y, labels[173].length() * BaseCanvas.charWidth, BaseCanvas.rowHeight, 7);
                return;
            case 1:
                y = startY + 1 * BaseCanvas.lineHeight;
                drawFrame(g, y, labels[174].length() * BaseCanvas.charWidth, BaseCanvas.rowHeight, 7);
                return;
            case 2:
                y = startY + 2 * BaseCanvas.lineHeight;
                drawFrame(g, y, labels[175].length() * BaseCanvas.charWidth, BaseCanvas.rowHeight, 7);
                return;
            case 3:
                y = startY + 3 * BaseCanvas.lineHeight;
                drawFrame(g, y, labels[185].length() * BaseCanvas.charWidth, BaseCanvas.rowHeight, 7);
                return;
            case 4:
                y = startY + 4 * BaseCanvas.lineHeight;
                drawFrame(g, y, labels[176].length() * BaseCanvas.charWidth, BaseCanvas.rowHeight, 7);
                return;
            default:
                return;
        }
    }

    private void drawReel(Graphics g) {
        int ringOffset;
        drawScene(g);
        drawBottomBar(g);
        g.setClip(0, 0, 208, 208);
        g.setColor(0);
        g.fillRect(82, 0, 38, 208);
        g.setColor(0x910B10);
        // The red 38x38 square leaves a 3-pixel margin round the selected 32x32 cell drawn at
        // 85,85.
        g.fillRect(82, 82, 38, 38);
        int tx = 85;
        int ty = 85;
        int index = BaseCanvas.levelIndex;
        g.setClip(85, 85, 32, 32);
        g.drawImage(backgroundImage, 85 - getTileOffsetX(index), 85 - getTileRowOffset(index), 20);
        // entries above the selected one
        int ring = 1;
        for (int i = index - 1; i >= 0; i--) {
            // Each step outward moves one 32-pixel cell plus a 3-pixel gap, starting 6 pixels from
            // the selected cell: ring 1 gives 32 + 6 = 38, ring 2 gives 64 + 9 = 73.
            ringOffset = ring * 32 + (ring + 1) * 3;
            ring++;
            g.setClip(tx, ty - ringOffset, 32, 32);
            g.drawImage(backgroundImage, tx - getTileOffsetX(i), (ty - getTileRowOffset(i)) - ringOffset, 20);
        }
        // entries below the selected one
        int ring2 = 1;
        // Entries run up to index 63; cells that land past the 208-pixel screen are drawn but not
        // seen.
        for (int i2 = index + 1; i2 <= 63; i2++) {
            ringOffset = ring2 * 32 + (ring2 + 1) * 3;
            ring2++;
            g.setClip(tx, ty + ringOffset, 32, 32);
            g.drawImage(backgroundImage, tx - getTileOffsetX(i2), (ty - getTileRowOffset(i2)) + ringOffset, 20);
        }
    }
}
