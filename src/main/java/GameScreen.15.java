import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas for the game screens; the methods shown here paint the map overview and the info and
 * option panels onto a 208x208 area. Most state is static, so every instance shares it.
 */
public final class GameScreen extends BaseCanvas implements Runnable {

    private Image[] tileImages = null;
    private static byte[][] tileTypes = (byte[][]) null;
    private static byte[][] tileFlags = (byte[][]) null;
    private static byte[][] unitGrid = (byte[][]) null;
    private static byte[][] terrainGrid = (byte[][]) null;
    private static boolean[] visited = null;
    private static int frameCounter = 0;
    private static byte mapWidth = 0;
    private static byte mapHeight = 0;
    private static byte stage = 1;
    private static int bonusPoints2 = 0;

    private static byte cellSpacing = 1;
    private static long lastTick2 = -1L;
    private static byte cursorRow = 0;
    private static byte level2 = 0;
    private static byte mode = 0;
    private byte selectedUnit = -1;
    private static boolean soundEnabled = true;
    private static boolean soundOn = true;
    private static boolean animating2 = true;
    private static byte screenState = 0;
    private static String[] levelNames = null;
    private static byte gameMode = 1;
    private static short bestScore = 0;
    private static short bestTime2 = 0;
    private static boolean playerTurn = true;
    private static byte biomeIndex = 0;


    private Image backgroundImage = null;
    private Image artilleryImage = null;


    private void drawBoard2(Graphics g) {
        g.setClip(0, 0, 208, 208);
        g.setColor(0x000000);
        g.fillRect(0, 0, 208, 208);
        // Draw background
        for (int x = 0; x < 208; x += 32) {
            for (int y = 0; y < 208; y += 32) {
                g.setClip(x, y, 32, 32);
                // Each 32x32 block is clipped before drawing, so the shifted background image can
                // never paint outside its own block.
                g.drawImage(backgroundImage, x - getTileOffsetX(0), y - getTileRowOffset(0), 20);
            }
        }
        drawBorders(g, true, 0);

        // Draw map
        int cellX = (208 - (194 / mapWidth) * mapWidth) / 2;
        int cellY = 7;

        g.setClip(0, 0, 208, 208);
        // Columns are 194/mapWidth wide, and cellX centres them in 208 pixels. For example,
        // mapWidth 12 gives a width of 16 and a start of (208-192)/2 = 8. Rows are
        // (208-3*lineHeight)/mapHeight high, which leaves three text lines free at the bottom.
        // Both divisions throw if mapWidth or mapHeight is 0.
        for (int col = 0; col < mapWidth; col++) {
            for (int row = 0; row < mapHeight; row++) {
                // In unitGrid, 127 means the cell has no unit, and getUnit is only called for
                // other values. The branch order sets priority: the highlighted state wins over
                // own and enemy colouring. Own units are drawn on any terrain, but enemies only
                // where terrainGrid is 0.
                if (((unitGrid[col][row] != 127 && tileFlags[col][row] == 17) || (unitGrid[col][row] != 127 && containsPending(unitGrid[col][row]) && gameMode == 1))
                        && terrainGrid[col][row] == 0) {
                    g.setColor(0x069C99);
                    // The fill is one pixel smaller than the cell. drawRect with w-2 covers w-1
                    // pixels, so the outer outline lines up with the fill. The second rectangle
                    // sits one pixel further in.
                    g.fillRect(cellX, cellY, 194 / mapWidth - 1, (208 - 3 * lineHeight) / mapHeight - 1);
                    setTintColor(g);
                    g.drawRect(cellX, cellY, 194 / mapWidth - 2, (208 - 3 * lineHeight) / mapHeight - 2);
                    g.drawRect(cellX + 1, cellY + 1, 194 / mapWidth - 4, (208 - 3 * lineHeight) / mapHeight - 4);
                } else if (unitGrid[col][row] != 127 && !getUnit(unitGrid[col][row]).enemy) {
                    g.setColor(0x5CC109);
                    g.fillRect(cellX, cellY, 194 / mapWidth, (208 - 3 * lineHeight) / mapHeight);
                    g.setColor(0x000000);
                    // The outline starts at -1 and covers w+1 pixels. Its top and left edges
                    // therefore land on the neighbouring cell's last pixel, so adjacent cells
                    // share a single border line.
                    g.drawRect(cellX - 1, cellY - 1, 194 / mapWidth, (208 - 3 * lineHeight) / mapHeight);
                } else if (unitGrid[col][row] != 127 && getUnit(unitGrid[col][row]).enemy && terrainGrid[col][row] == 0) {
                    g.setColor(0xFE0201);
                    g.fillRect(cellX, cellY, 194 / mapWidth, (208 - 3 * lineHeight) / mapHeight);
                    g.setColor(0x000000);
                    g.drawRect(cellX - 1, cellY - 1, 194 / mapWidth, (208 - 3 * lineHeight) / mapHeight);
                } else {
                    if (terrainGrid[col][row] == 1) {
                        g.setColor(0x000000);
                    } else {
                        // A biomeIndex outside 0..2 sets no colour, and the cell is filled with
                        // whatever colour was last set.
                        switch (biomeIndex) {
                            case 0:
                                g.setColor(0xF4AC52);
                                break;
                            case 1:
                                g.setColor(0x766936);
                                break;
                            case 2:
                                g.setColor(0xDBDBDA);
                                break;
                        }
                    }
                    g.fillRect(cellX, cellY, 194 / mapWidth, (208 - 3 * lineHeight) / mapHeight);
                }
                cellY += (208 - 3 * lineHeight) / mapHeight;
            }
            // Columns are the outer loop, so cellY goes back to the top margin for each new
            // column.
            cellY = 7;
            cellX += 194 / mapWidth;
        }

        g.setClip(0, 0, 208, 208);
        g.setColor(0x000000);
        // Separator between the map and the legend, in the space kept free by the row height.
        g.drawLine(12, 208 - 2 * lineHeight - 2, 196, 208 - 2 * lineHeight - 2);
        selectFont(textFont, false);
        g.setColor(0xFE0201);
        drawText(texts[83], 12, 208 - 2 * lineHeight, 208, 208, 0, true, 20);
        g.setColor(0x5CC109);
        drawText(texts[84], 196, 208 - 2 * lineHeight, 208, 208, 0, true, 24);
        g.setColor(0x069C99);
        drawText(texts[16], 104, 198, 208, 208, 0, true, 33);
        paintTimer(g);
    }

    private void drawLevelInfo(Graphics g) {
        g.setClip(0, 0, 208, 208);
        g.setColor(0x000000);
        g.fillRect(0, 0, 208, 208);
        drawBorders(g, true, 0);
        selectFont(textFont, false);
        g.setClip(0, 0, 208, 208);
        g.setColor(0x910B10);
        drawText(texts[192], 104, 7, 208, 208, 0, true, 17);
        g.setColor(0xFFFFFF);
        drawText(texts[193] + ":", 104, textTop, 208, 208, 0, true, 17);
        setTintColor(g);
        // frameCounter is used as a 1-based index. It must be at least 1 and no more than
        // levelNames.length, or this throws.
        drawText(levelNames[frameCounter - 1], 104, textTop + 1 * lineHeight, 208, 208, 0, true, 17);
        g.setColor(0xFFFFFF);
        drawText(texts[202], 104, textTop + 3 * lineHeight, 208, 208, 0, false, 17);
        drawText(texts[23], 201, 201, 208, 208, 0, true, 40);
    }

    private void drawUnitInfo2(Graphics g) {
        drawScene(g);
        drawBottomBar(g);
        g.setClip(0, 0, 208, 208);
        drawBorders(g, false, 150);
        selectFont(textFont, false);
        g.setClip(0, 0, 208, 208);
        g.setColor(0x95160D);
        drawText(texts[88], 104, 6 + 30, 208, 208, 0, true, 17);
        g.setColor(0xFFFFFF);
        drawText(texts[104] + " " + bonusPoints2 + " " + texts[105],
                104, 6 + 30 + 1 * lineHeight, 208, 208, 0, true, 17);
        drawSelectionMarks(g, 6 + 30 + 2 * lineHeight + 16, 0);

        int tileIndex = 0;
        String unitName = null;
        // The selections 0..9 map onto tileImages, Unit.stats and Unit.prices rows. Any other
        // value leaves tileIndex at 0 and unitName null.
        switch (selection) {
            case 0:
                tileIndex = 1;
                unitName = texts[106];
                break;
            case 1:
                tileIndex = 3;
                unitName = texts[107];
                break;
            case 2:
                tileIndex = 5;
                unitName = texts[108];
                break;
            case 3:
                tileIndex = 7;
                unitName = texts[109];
                break;
            case 4:
                tileIndex = 10;
                unitName = texts[110];
                break;
            case 5:
                tileIndex = 18;
                unitName = texts[111];
                break;
            case 6:
                tileIndex = 21;
                unitName = texts[112];
                break;
            case 7:
                tileIndex = 24;
                unitName = texts[113];
                break;
            case 8:
                tileIndex = 27;
                unitName = texts[114];
                break;
            case 9:
                tileIndex = 30;
                unitName = texts[115];
                break;
        }
        g.setColor(0xFFFFFF);
        g.setClip(88, 6 + 30 + 2 * lineHeight, 32, 32);
        g.drawImage(tileImages[tileIndex], 24, 6 + 30 + 2 * lineHeight, 20);
        g.setClip(0, 0, 208, 208);
        drawText(unitName, 104, 6 + 30 + 4 * lineHeight, 208, 208, 0, true, 33);
        drawFrame(g, 6 + 30 + 5 * lineHeight, Unit.stats[tileIndex][3], Unit.stats[tileIndex][4], Unit.stats[tileIndex][5]);
        // The price turns dark red when bonusPoints2 cannot cover it.
        g.setColor(bonusPoints2 >= Unit.prices[tileIndex][0] ? 0xFFFFFF : 0x910B10);
        drawText(texts[116] + " " + Unit.prices[tileIndex][0] + " " + texts[105],
                104, 6 + 30 + 6 * lineHeight, 208, 208, 0, true, 17);
        g.setColor(0xFFFFFF);
        drawText(texts[88], 7, 186, 208, 208, 0, false, 36);
        drawText(texts[58], 201, 186, 208, 208, 0, false, 40);
    }

    private void drawModeInfo(Graphics g) {
        drawScene(g);
        drawBottomBar(g);
        g.setClip(0, 0, 208, 208);
        drawBorders(g, false, 150);
        selectFont(textFont, false);
        int bestScoreValue = 0;
        // This picks the balance that is shown and checked against the cost. In gameMode 2 the
        // balance depends on playerTurn, in gameMode 3 it is always bestScore, and otherwise it is
        // bonusPoints2.
        if (gameMode == 2) {
            bestScoreValue = playerTurn ? (int) bestScore : (int) bestTime2;
        } else if (gameMode == 3) {
            bestScoreValue = bestScore;
        } else {
            bestScoreValue = bonusPoints2;
        }
        g.setClip(0, 0, 208, 208);
        g.setColor(0x95160D);
        drawText(texts[89], 104, 6 + 30, 208, 208, 0, true, 17);
        g.setColor(0xFFFFFF);
        drawText(texts[104] + " " + bestScoreValue + " " + texts[105],
                104, 6 + 30 + 1 * lineHeight, 208, 208, 0, true, 17);
        drawSelectionMarks(g, 104, 0);
        int costValue = 0;
        // gameMode 0 or 1 reads column 0 of Unit.specialPrices, and any higher mode reads column
        // 1. A selection outside 0..2 leaves the cost at 0.
        if (gameMode <= 1) {
            switch (selection) {
                case 0:
                    costValue = Unit.specialPrices[0][0];
                    break;
                case 1:
                    costValue = Unit.specialPrices[1][0];
                    break;
                case 2:
                    costValue = Unit.specialPrices[2][0];
                    break;
            }
        } else {
            switch (selection) {
                case 0:
                    costValue = Unit.specialPrices[0][1];
                    break;
                case 1:
                    costValue = Unit.specialPrices[1][1];
                    break;
                case 2:
                    costValue = Unit.specialPrices[2][1];
                    break;
            }
        }
        int tileIndex = 0;
        switch (selection) {
            case 0:
                g.setClip(88, 6 + 30 + 2 * lineHeight, 32, 32);
                g.drawImage(artilleryImage, 88, 6 + 30 + 2 * lineHeight, 20);
                g.setColor(0xFFFFFF);
                g.setClip(0, 0, 208, 208);
                drawText(texts[100], 104, 6 + 30 + 4 * lineHeight, 208, 208, 0, true, 17);
                g.setColor(bestScoreValue >= costValue ? 0xFFFFFF : 0x910B10);
                drawText(texts[116] + " " + costValue + " " + texts[105],
                        104, 6 + 30 + 5 * lineHeight, 208, 208, 0, true, 17);
                break;
            case 1:
                tileIndex = 35;
                if (gameMode == 3) {
                    // In gameMode 3 the image variant follows cursorRow, while in modes 2 and up
                    // it follows playerTurn. In mode 0 or 1 the ternary falls back to tileIndex,
                    // so the first variant stays.
                    tileIndex = cursorRow == 0 ? 35 : 36;
                } else {
                    tileIndex = (gameMode > 1 && playerTurn) ? 35 : ((gameMode > 1 && !playerTurn) ? 36 : tileIndex);
                }
                g.setColor(0xFFFFFF);
                g.setClip(88, 6 + 30 + 2 * lineHeight, 32, 32);
                g.drawImage(tileImages[tileIndex], 88, 6 + 30 + 2 * lineHeight, 20);
                g.setClip(0, 0, 208, 208);
                drawText(texts[101], 104, 6 + 30 + 4 * lineHeight, 208, 208, 0, true, 17);
                g.setColor(bestScoreValue >= costValue ? 0xFFFFFF : 0x910B10);
                drawText(texts[116] + " " + costValue + " " + texts[105],
                        104, 6 + 30 + 5 * lineHeight, 208, 208, 0, true, 17);
                break;
            case 2:
                tileIndex = 33;
                if (gameMode == 3) {
                    tileIndex = cursorRow == 0 ? 33 : 34;
                } else {
                    tileIndex = (gameMode > 1 && playerTurn) ? 33 : ((gameMode > 1 && !playerTurn) ? 34 : tileIndex);
                }
                g.setColor(0xFFFFFF);
                g.setClip(88, 6 + 30 + 2 * lineHeight, 32, 32);
                g.drawImage(tileImages[tileIndex], 88, 6 + 30 + 2 * lineHeight, 20);
                g.setClip(0, 0, 208, 208);
                drawText(texts[102], 104, 6 + 30 + 4 * lineHeight, 208, 208, 0, true, 17);
                g.setColor(bestScoreValue >= costValue ? 0xFFFFFF : 0x910B10);
                drawText(texts[116] + " " + costValue + " " + texts[105],
                        104, 6 + 30 + 5 * lineHeight, 208, 208, 0, true, 17);
                break;
        }
        g.setColor(0xFFFFFF);
        drawText(texts[42], 7, 186, 208, 208, 0, false, 36);
        drawText(texts[58], 201, 186, 208, 208, 0, false, 40);
        paintTimer(g);
    }

    private void drawOptions2(Graphics g) {
        drawScene(g);
        drawBottomBar(g);
        drawBorders(g, false, 150);
        g.setClip(0, 0, 208, 208);
        selectFont(textFont, false);
        g.setColor(0x95160D);
        drawText(texts[49], 104, 6 + 30, 208, 208, 0, true, 17);
        g.setColor(0xFFFFFF);
        // Each option line shows one of two texts, depending on its flag.
        drawText(soundEnabled ? texts[55] : texts[118], 104, 29 + 2 * lineHeight, 208, 208, 0, true, 17);
        g.setColor(0xFFFFFF);
        drawText(soundOn ? texts[56] : texts[119], 104, 29 + 3 * lineHeight, 208, 208, 0, true, 17);
        g.setColor(0xFFFFFF);
        drawText(animating2 ? texts[57] : texts[120], 104, 29 + 4 * lineHeight, 208, 208, 0, true, 17);
        g.setColor(0xFFFFFF);
        drawText(texts[40], 7, 179, 208, 208, 0, true, 36);
        drawText(texts[58], 201, 179, 208, 208, 0, true, 40);
        // Frame the option under the menu cursor
        switch (menuCursors[menuDepth]) {
            case 0:
                drawFrame(g, 29 + 2 * lineHeight, (soundEnabled ? texts[55] : texts[118]).length() * charWidth, charHeight, 7);
                break;
            case 1:
                drawFrame(g, 29 + 3 * lineHeight, (soundOn ? texts[56] : texts[119]).length() * charWidth, charHeight, 7);
                break;
            case 2:
                drawFrame(g, 29 + 4 * lineHeight, (animating2 ? texts[57] : texts[120]).length() * charWidth, charHeight, 7);
                break;
        }
        paintTimer(g);
    }
}
