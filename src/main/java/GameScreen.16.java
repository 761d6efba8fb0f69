import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game screen: map grids, viewport, in-game menus and the effect and unit
 * move animations.
 */
public final class GameScreen extends BaseCanvas implements Runnable {
  private static byte[][] terrainGrid = (byte[][]) null;
  private static byte[][] tileFlags = (byte[][]) null;
  private static byte[][] unitGrid = (byte[][]) null;
  private static byte[][] heightGrid = (byte[][]) null;
  private static boolean[] bitSet = null;
  private static int animTick = 0;
  private static byte gridW = 0;
  private static byte gridH = 0;
  private static byte stage = 1;
  private static int bestScore = 0;
  private static int totalScore = 0;
  private static byte turnCount = 1;
  private static int[] saveBuffer = null;
  private static byte gameRound = 0;
  private static boolean musicEnabled = true;
  private static boolean soundEnabled = true;
  private static boolean vibrationEnabled = true;
  private static byte menuState = 0;
  public static int viewOffX = 0;
  public static int viewOffY = 0;
  private static byte cursorGridX = 0;
  private static byte cursorGridY = 0;
  private static int worldPixW = 0;
  private static int worldPixH = 0;
  private static byte selectedUnit = 0;
  private static byte lastMoveX = 0;
  private static byte lastMoveY = 0;
  private static int pathIndex = 0;
  private static byte movingUnitId = 0;
  private static byte moveStartX = 0;
  private static byte moveStartY = 0;
  private static byte gameMode = 1;
  private static short firstPlayerScore = 0;
  private static short secondPlayerScore = 0;
  private static boolean playerPhase = true;
  private static byte difficulty = 0;
  private static boolean moveFinished = true;
  private static String recordText = null;
  private static String messageText = null;
  private static String[] statsCache = null;
  private static byte textScroll = 0;
  private static int textRemaining = 0;
  // Trail sprite of a moving unit and the area effect sprite.
  private Image dustImage = null;
  private Image slashImage = null;
  public static CoordPacket moveBuffer = null;
  public static int savedViewX = 0;
  public static int savedViewY = 0;
  private static int animStep = 0;
  private static CoordPacket effectPath = null;
  private static int effectIndex = 0;

    private void showDialog(Graphics g) {
        g.setClip(0, 0, 208, 208);
        drawBorders(g, true, 0);
        g.setClip(0, 0, 208, 208);
        showPanel(footerText, false);

        g.setColor(9770509);
        flushFlag = 0;
        drawText(labels[19], 104, 7, 208, 208, 0, true, 17);

        g.setColor(16777215);
        drawText(labels[58], 201, 201, 208, 208, 0, true, 40);

        drawText(labels[86], 7, 201, 208, 208, 0, true, 36);

    switch (dialogPage) {
        case 0:
            g.setColor(16777215);
            drawText(labels[122], 104, 7 + 1 * lineHeight, 208, 208, 0, true, 17);
            drawSelectionMarks(g, 7 + 1 * lineHeight, 0);

            g.setColor(16777215);
      int roundShown = gameRound;
            // In two-player mode the round only advances after the second player's turn.
            if (gameMode == 2) roundShown = playerPhase ? (int) gameRound : (gameRound - 1);

            drawText(labels[21] + " " + roundShown, 104, 7 + 2 * lineHeight, 208, 208, 0, true, 17);

            if (gameMode <= 1) {
                drawText(labels[26] + " : " + totalScore, 104, 7 + 3 * lineHeight, 208, 208, 0, true, 17);
          } else if (gameMode == 2) {
        // In two-player mode the score of the player whose phase it is is shown. Modes above 2
        // always show the first player's score.
        short shownScore = playerPhase ? firstPlayerScore : secondPlayerScore;
        drawText(labels[26] + " : " + shownScore, 104, 7 + 3 * lineHeight, 208, 208, 0, true, 17);
      } else {
        drawText(labels[26] + " : " + firstPlayerScore, 104, 7 + 3 * lineHeight, 208, 208, 0, true, 17);
            }

            drawText(labels[124] + " " + countActiveUnits(), 104, 7 + 4 * lineHeight, 208, 208, 0, true, 17);

            drawText(labels[125] + " " + countInactiveUnits(), 104, 7 + 5 * lineHeight, 208, 208, 0, true, 17);
            if (difficulty == 0) {
        drawText(labels[127] + " " + labels[80], 104, 7 + 6 * lineHeight, 208, 208, 0, true, 17);
            } else if (difficulty == 1) {
        drawText(labels[127] + " " + labels[82], 104, 7 + 6 * lineHeight, 208, 208, 0, true, 17);
            } else if (difficulty == 2) {
        drawText(labels[127] + " " + labels[81], 104, 7 + 6 * lineHeight, 208, 208, 0, true, 17);
            }
            break;

        case 1:
            g.setColor(16777215);
            drawText(labels[123], 104, 7 + 1 * lineHeight, 208, 208, 0, true, 17);
            drawSelectionMarks(g, 7 + 1 * lineHeight, 0);

            g.setColor(16777215);
            // The box height with lineHeight 16 is 208 - 32 - 7 - 48 = 121 pixels. textRemaining
            // keeps drawText's result for the scroll markers.
            textRemaining = drawText(statsCache[0], 10, 7 + 2 * lineHeight, 208 - lineHeight, 208 - 2 * lineHeight - 7 - 3 * lineHeight, textScroll, false, 20);
            drawScrollTrack(g);

            // drawText's result and textScroll each decide one marker, so both can appear at once.
            if (textRemaining < 0) {
        drawArcMarker(g, 104 - iconSize, 208 - 2 * lineHeight, iconSize, iconSize, 1);
            }
            if (textScroll > 0) {
        drawArcMarker(g, 104, 208 - 2 * lineHeight, iconSize, iconSize, 0);
            }
            break;

        case 2:
            g.setColor(16777215);
            drawText(labels[132], 104, 7 + 1 * lineHeight, 208, 208, 0, true, 17);
            drawSelectionMarks(g, 7 + 1 * lineHeight, 0);

            g.setColor(16777215);
            if (recordText != null) {
                textRemaining = drawText(recordText, 7, 7 + 2 * lineHeight, 208 - lineHeight, 208 - 2 * lineHeight - 7 - 3 * lineHeight, textScroll, false, 20);
                drawScrollTrack(g);

                if (textRemaining < 0) {
          drawArcMarker(g, 104 - iconSize, 208 - 2 * lineHeight, iconSize, iconSize, 1);
                }
                if (textScroll > 0) {
          drawArcMarker(g, 104, 208 - 2 * lineHeight, iconSize, iconSize, 0);
                }
            } else {
                // With no record text, labels[131] is shown centred in the same scrolling box.
                textRemaining = drawText(labels[131], 104, 7 + 2 * lineHeight, 208 - lineHeight, 208 - 2 * lineHeight - 7 - 3 * lineHeight, textScroll, false, 17);
                drawScrollTrack(g);

                if (textRemaining < 0) {
          drawArcMarker(g, 104 - iconSize, 208 - 2 * lineHeight, iconSize, iconSize, 1);
                }
                if (textScroll > 0) {
          drawArcMarker(g, 104, 208 - 2 * lineHeight, iconSize, iconSize, 0);
                }
            }
            break;

        default:
            break;
    }

        flushFlag = 0;
        paintTimer(g);
    }

    private void showSettings(Graphics g) {
        g.setClip(0, 0, 208, 208);
        drawBackdrop(g);
        showPanel(footerText, false);

        g.setColor(16777215);

        flushFlag = 0;

        g.setClip(0, 0, 208, 208);

        g.setColor(16777215);
        if (musicEnabled) {
      drawText(labels[55], 104, menuTop, 208, 208, 0, true, 17);
        } else {
      drawText(labels[118], 104, menuTop, 208, 208, 0, true, 17);
        }

        g.setColor(16777215);
        if (soundEnabled) {
      drawText(labels[56], 104, menuTop + lineHeight, 208, 208, 0, true, 17);
        } else {
      drawText(labels[119], 104, menuTop + lineHeight, 208, 208, 0, true, 17);
        }

        g.setColor(16777215);
        if (vibrationEnabled) {
      drawText(labels[57], 104, menuTop + 2 * lineHeight, 208, 208, 0, true, 17);
        } else {
      drawText(labels[120], 104, menuTop + 2 * lineHeight, 208, 208, 0, true, 17);
        }

        // Greyed out when there is no more than one unit.
        g.setColor(Unit.units.length > 1 ? 16777215 : 9608092);
        drawText(labels[117], 104, menuTop + 3 * lineHeight, 208, 208, 0, true, 17);

        g.setColor(16777215);

        drawMessages(labels[40], labels[58]);

        flushFlag = 0;
        // The frame width comes from the label actually shown, the on or the off variant, times
        // charPx, so it matches that text's length.
        switch (slotCursor[currentSlot]) {
            case 0:
                if (musicEnabled) {
          drawFrame(g, menuTop, labels[55].length() * charPx, buttonH, 0);
                } else {
          drawFrame(g, menuTop, labels[118].length() * charPx, buttonH, 0);
                }
                break;
            case 1:
                if (soundEnabled) {
          drawFrame(g, menuTop + lineHeight, labels[56].length() * charPx, buttonH, 0);
                } else {
          drawFrame(g, menuTop + lineHeight, labels[119].length() * charPx, buttonH, 0);
                }
                break;
            case 2:
                if (vibrationEnabled) {
          drawFrame(g, menuTop + 2 * lineHeight, labels[57].length() * charPx, buttonH, 0);
                } else {
          drawFrame(g, menuTop + 2 * lineHeight, labels[120].length() * charPx, buttonH, 0);
                }
                break;
            case 3:
                drawFrame(g, menuTop + 3 * lineHeight, labels[117].length() * charPx, buttonH, 0);
                break;
            default:
                return;
        }
    }

    private void showGameMenu(Graphics g) {
        drawTerrain(g);
        drawUnits(g);
        drawBorders(g, false, 190);
        g.setClip(0, 0, 208, 208);
        showPanel(footerText, false);

        // Menu rows start at 9 + buttonH, one lineHeight apart, and slotCursor picks which row
        // gets the frame.
        int top = 9 + buttonH;
        g.setColor(16777215);
        drawText(labels[87], 104, top, 208, 208, 0, true, 17);
        drawText(labels[88], 104, top + 1 * lineHeight, 208, 208, 0, true, 17);
        drawText(labels[89], 104, top + 2 * lineHeight, 208, 208, 0, true, 17);
        drawText(labels[90], 104, top + 3 * lineHeight, 208, 208, 0, true, 17);
        drawText(labels[49], 104, top + 4 * lineHeight, 208, 208, 0, true, 17);
        drawText(labels[24], 104, top + 5 * lineHeight, 208, 208, 0, true, 17);
        drawText(labels[58], 201, 199, 208, 208, 0, true, 40);

        switch (slotCursor[currentSlot]) {
            case 0:
                drawFrame(g, top, labels[87].length() * charPx, buttonH, 7);
                break;
            case 1:
                drawFrame(g, top + 1 * lineHeight, labels[88].length() * charPx, buttonH, 7);
                break;
            case 2:
                drawFrame(g, top + 2 * lineHeight, labels[89].length() * charPx, buttonH, 7);
                break;
            case 3:
                drawFrame(g, top + 3 * lineHeight, labels[90].length() * charPx, buttonH, 7);
                break;
            case 4:
                drawFrame(g, top + 4 * lineHeight, labels[49].length() * charPx, buttonH, 7);
                break;
            case 5:
                drawFrame(g, top + 5 * lineHeight, labels[24].length() * charPx, buttonH, 7);
                break;
            default:
                break;
        }
        paintTimer(g);
    }

    private void showMessage(Graphics g) {
        drawTerrain(g);
        drawUnits(g);
        drawBorders(g, false, 150);
        g.setClip(0, 0, 208, 208);
        showPanel(footerText, false);

        g.setColor(9770509);
        drawText(labels[134], 104, 36, 208, 208, 0, true, 17);

        g.setColor(16777215);
        // The message box is 104 wide, centred on x 104, and ends above the markers drawn at 179 -
        // iconSize.
        textRemaining = drawText(messageText, 104, 36 + lineHeight, 104, 143 - lineHeight - iconSize, textScroll, false, 17);
        drawText(labels[58], 201, 179, 208, 208, 0, true, 40);
        drawScrollTrack(g);

        if (textScroll > 0) {
      drawArcMarker(g, 104 - iconSize, 179 - iconSize, iconSize, iconSize, 1);
        }
        if (textRemaining < 0) {
      drawArcMarker(g, 104, 179 - iconSize, iconSize, iconSize, 0);
        }
        paintTimer(g);
    }

    private void showConfirm(Graphics g) {
        drawTerrain(g);
        drawUnits(g);
        drawBorders(g, false, 110);
        g.setClip(0, 0, 208, 208);
        showPanel(footerText, false);

        g.setColor(9770509);
        drawText(labels[92], 104, 54, 208, 208, 0, true, 17);
        drawText(labels[93], 104, 54 + lineHeight, 208, 208, 0, true, 17);

        g.setColor(16777215);
        drawText(labels[53], 104, 54 + 3 * lineHeight, 208, 208, 0, true, 17);
        drawText(labels[54], 104, 54 + 4 * lineHeight, 208, 208, 0, true, 17);

        switch (slotCursor[currentSlot]) {
            case 0:
                drawFrame(g, 54 + 3 * lineHeight, labels[53].length() * charPx, buttonH, 7);
                break;
            case 1:
                drawFrame(g, 54 + 4 * lineHeight, labels[54].length() * charPx, buttonH, 7);
                break;
            default:
                break;
        }
        paintTimer(g);
    }

    /**
     * Plays the area effect along effectPath, shaking the view while it runs.
     * Each path cell is shown for four frames; on the second frame a unit on
     * the cell takes damage.
     */
    private void drawScene(Graphics g) {
        // The shake adds nextRandom(32) - 16 on each axis. The clamps below keep the 208-pixel
        // view inside the world.
        viewOffX += nextRandom(32) - 16;
        viewOffY += nextRandom(32) - 16;
        if (viewOffX < 0) {
            viewOffX = 0;
        }
        if (viewOffY < 0) {
            viewOffY = 0;
        }
        if (viewOffX + 208 > worldPixW) {
            viewOffX = worldPixW - 208;
        }
        if (viewOffY + 208 > worldPixH) {
            viewOffY = worldPixH - 208;
        }
        drawTerrain(g);

        // While animStep is 0..3 the effect is drawn on the current cell. At 4 the frame only
        // resets the step and moves to the next x,y pair, so each cell takes four drawn frames
        // plus one advancing frame.
        if (animStep < 4) {
            g.setClip(effectPath.get(effectIndex) * 32 - viewOffX, effectPath.get(effectIndex + 1) * 32 - viewOffY, 32, 32);
            // The effect sheet has four 32-pixel frames side by side, and frameCount % 8 / 2 holds
            // each for two ticks. For example, frameCount 5 gives frame 2, drawn 64 pixels left so
            // the clip shows it.
            g.drawImage(slashImage, effectPath.get(effectIndex) * 32 - frameCount % 8 / 2 * 32 - viewOffX, effectPath.get(effectIndex + 1) * 32 - viewOffY, 0);

            // && binds tighter than ||, so the tileFlags check against 17 limits only the 54..63
            // test. Tiles matching 0, 2..12 or 48..52 become tile 52 whatever their flags.
            if (terrainGrid[effectPath.get(effectIndex)][effectPath.get(effectIndex + 1)] == 0
                    || isInRange(terrainGrid[effectPath.get(effectIndex)][effectPath.get(effectIndex + 1)], 2, 12)
                    || isInRange(terrainGrid[effectPath.get(effectIndex)][effectPath.get(effectIndex + 1)], 48, 52)
                    || isInRange(terrainGrid[effectPath.get(effectIndex)][effectPath.get(effectIndex + 1)], 54, 63)
                    && tileFlags[effectPath.get(effectIndex)][effectPath.get(effectIndex + 1)] != 17) {
                terrainGrid[effectPath.get(effectIndex)][effectPath.get(effectIndex + 1)] = 52;
                if (soundEnabled) {
                    SoundPlayer.play(500);
                }
            }
            // Checking animStep == 1 applies the 20 damage once per cell, though the cell is drawn
            // four times.
            if (hasUnit(unitGrid[effectPath.get(effectIndex)][effectPath.get(effectIndex + 1)]) && animStep == 1) {
                getUnit(unitGrid[effectPath.get(effectIndex)][effectPath.get(effectIndex + 1)]).takeDamage((byte) 20);
                if (getUnit(unitGrid[effectPath.get(effectIndex)][effectPath.get(effectIndex + 1)]).hp <= 0) {
                    removeUnit(unitGrid[effectPath.get(effectIndex)][effectPath.get(effectIndex + 1)]);
                }
            }
            animStep++;
        } else {
            animStep = 0;
            effectIndex += 2;
        }

        drawUnits(g);

        // Restoring the saved view each frame keeps the shake from drifting, since every frame's
        // random offset is applied to the same base position.
        viewOffX = savedViewX;
        viewOffY = savedViewY;

        // effectPath holds x,y pairs, so count is twice the number of cells. The effect ends once
        // effectIndex passes the last pair.
        if (effectIndex >= effectPath.count) {
            effectIndex = 0;
            animStep = 0;
            currentSlot = 2;
        }
    }

    /**
     * Moves the selected unit one animation step along moveBuffer, turning it
     * towards the next cell and drawing its trail. When the path or the
     * unit's moves run out, the unit is written into the grids at its end cell.
     */
    private void animateUnitMove(Graphics g) {
        // moveFinished stays false from here until the unit is written into the grids below.
        moveFinished = false;
        drawTerrain(g);
        drawUnits(g);
        drawMarkers(g);

        boolean idle = true;
        // This block runs only while a full x,y pair remains at pathIndex and the unit has moves
        // left. Otherwise idle stays true and the move is finished below.
        if (getUnit(movingUnitId) != null && pathIndex <= moveBuffer.count - 2 && getUnit(movingUnitId).movesLeft >= 1) {
            Unit mover = getUnit(movingUnitId);
            byte prevX = mover.tileX;
            byte prevY = mover.tileY;
            // The tile coordinates jump to the target cell while the pixel position has not yet
            // reached it, and facing is set from that jump.
            if (moveBuffer.get(pathIndex) * 32 != mover.pixelX) {
                mover.tileX = moveBuffer.get(pathIndex);
            }
            if (moveBuffer.get(pathIndex + 1) * 32 != mover.pixelY) {
                mover.tileY = moveBuffer.get(pathIndex + 1);
            }
            // Facing codes are 0 toward smaller y, 1 toward larger x, 2 toward larger y and 3
            // toward smaller x. A vertical change wins over a horizontal one.
            if (prevY < mover.tileY) {
                mover.facing = 2;
            } else if (prevY > mover.tileY) {
                mover.facing = 0;
            } else if (prevX < mover.tileX) {
                mover.facing = 1;
            } else if (prevX > mover.tileX) {
                mover.facing = 3;
            }

            // Units of kind 30 and 31 are not stopped by tiles 24..39.
            if (isInRange(terrainGrid[prevX][prevY], 24, 39) && mover.kind != 31 && mover.kind != 30) {
                mover.movesLeft = 0;
            }

            // Once the pixel position reaches the current pair, the unit steps to the next pair
            // and its old cell is emptied.
            if (moveBuffer.get(pathIndex) * 32 == mover.pixelX && moveBuffer.get(pathIndex + 1) * 32 == mover.pixelY) {
                pathIndex += 2;
                mover.onStep();
                byte fromX = mover.tileX;
                byte fromY = mover.tileY;
                mover.tileX = moveBuffer.get(pathIndex);
                mover.tileY = moveBuffer.get(pathIndex + 1);
                // A vacated cell gets 127 in both grids, the same value the start cell gets when
                // the move ends.
                tileFlags[fromX][fromY] = 127;
                unitGrid[fromX][fromY] = 127;
                if (fromY < mover.tileY) {
                    mover.facing = 2;
                } else if (fromY > mover.tileY) {
                    mover.facing = 0;
                } else if (fromX < mover.tileX) {
                    mover.facing = 1;
                } else if (fromX > mover.tileX) {
                    mover.facing = 3;
                }
            }

            // The trail is drawn on the cell behind the unit.
            int trailX = 0;
            int trailY = 0;
            // The trail cell is opposite the facing, so facing 0 puts it 32 pixels below the unit.
            switch (mover.facing) {
                case 0:
                    trailX = mover.pixelX;
                    trailY = mover.pixelY + 32;
                    break;
                case 1:
                    trailX = mover.pixelX - 32;
                    trailY = mover.pixelY;
                    break;
                case 2:
                    trailX = mover.pixelX;
                    trailY = mover.pixelY - 32;
                    break;
                case 3:
                    trailX = mover.pixelX + 32;
                    trailY = mover.pixelY;
                    break;
                default:
                    break;
            }
            g.setClip(trailX - viewOffX, trailY - viewOffY, 32, 32);
            // The trail sheet has three frames, each held four ticks. For example, frameCount 9
            // gives 9 % 12 / 4 = 2, shifting the strip 64 pixels left. Anchor 20 is Graphics.TOP |
            // Graphics.LEFT.
            g.drawImage(dustImage, trailX - viewOffX - frameCount % 12 / 4 * 32, trailY - viewOffY, 20);
            lastMoveX = mover.tileX;
            lastMoveY = mover.tileY;
            idle = false;
        }

        // The move ends when nothing moved this frame, when moves are used up, or when the last
        // pair is reached. The end cell then gets the unit's kind in tileFlags and its id in
        // unitGrid.
        if (idle || getUnit(movingUnitId).movesLeft <= 0 || pathIndex >= moveBuffer.count - 2) {
            // The start cell is cleared before the end cell is written, so a unit that never left
            // its start cell keeps its entry there.
            tileFlags[moveStartX][moveStartY] = 127;
            unitGrid[moveStartX][moveStartY] = 127;
            tileFlags[getUnit(movingUnitId).tileX][getUnit(movingUnitId).tileY] = getUnit(movingUnitId).kind;
            unitGrid[getUnit(movingUnitId).tileX][getUnit(movingUnitId).tileY] = getUnit(movingUnitId).id;
            getUnit(movingUnitId).moved = true;
            pathIndex = 0;
            // Clearing the mover and pathIndex lets the next move start from the first pair.
            movingUnitId = 0;
            currentSlot = 2;
            moveFinished = true;
        }
    }
}
