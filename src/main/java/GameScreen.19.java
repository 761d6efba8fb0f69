import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game canvas for the map view. Map, view and animation state are static, so all instances share
 * them. The paint methods below advance one animation frame per call, assuming 32-pixel tiles and
 * a 208-pixel view.
 */
public final class GameScreen extends BaseCanvas implements Runnable {
    //--------------------------- Map data ---------------------------//
    private static byte[][] tileTypes = null;
    /**
     * tileTypes, tileFlags and unitGrid are indexed [x][y] in tiles, as the blast code reads them.
     */
    private static byte[][] tileFlags = null;
    private static byte[][] unitGrid = null;
    private static boolean[] visited = null;
    private static byte mapWidth = 0;
    private static byte mapHeight = 0;

    //------------------------- Game state ---------------------------//
    private static byte difficulty2 = 0;
    private static int[] scores = null;
    private static byte mode = 0;
    private static boolean soundOn = true;
    private static byte screenState = 0;

    //------------------------ View offsets --------------------------//
    public static int offsetX = 0;
    /**
     * View scroll in pixels. The shake keeps the 208-pixel view within mapPixelWidth by
     * mapPixelHeight.
     */
    public static int offsetY = 0;
    private static int mapPixelWidth = 0;
    private static int mapPixelHeight = 0;

    //---------------------- Animation state -------------------------//
    private static byte tileX = 0;
    /**
     * Tile the blast pattern is centred on in a horizontal run.
     */
    private static byte tileY = 0;
    private static int scrollX = 0;
    private static int scrollY = 0;
    /**
     * Sprite position in pixels: animTarget is x, animOffset is y.
     */
    private static int animTarget = 0;
    private static int animOffset = 0;

    //------------------------- Center pos ---------------------------//
    private static byte centerX = 0;
    /**
     * Target tile of a run. The shake and blasts begin when the sprite reaches it.
     */
    private static byte centerY = 0;

    //---------------------- Misc flags/state ------------------------//
    private static boolean idle = true;
    /**
     * In a horizontal run, 0 selects offsetsA and 1 offsetsB. In a vertical run, a pixel shift for
     * the blast.
     */
    private static int choice = 0;

    //------------------------- Resources ----------------------------//
    private Image[] tileImages = null;
    private Image blowImage = null;
    private Image shadowImage = null;

    //--------------------- Saved view offsets -----------------------//
    public static int savedOffsetX = 0;
    /**
     * View position restored after each shaken frame.
     */
    public static int savedOffsetY = 0;

    //------------------------- Counters -----------------------------//
    private static int animStep = 0;
    /**
     * animStep counts frames within the current blast. dragY is the pattern entry in a horizontal
     * run and the blast count in a vertical one.
     */
    private static int dragY = 0;

    //------------------------- Blast offsets ------------------------//
    private static byte[][] offsetsA = {{-2,1},{-1,0},{0,1},{1,0},{2,1}};
    /**
     * Blast patterns as {dx, dy} from tileX, tileY. They span five columns from -2 to +2, with
     * rows alternating 1,0,1,0,1 in offsetsA and 0,1,0,1,0 in offsetsB.
     */
    private static byte[][] offsetsB = {{-2,0},{-1,1},{0,0},{1,1},{2,0}};

    //=====================================================================//
    // Horizontal run
    //=====================================================================//
    private void paintHorizontal(Graphics g) {
        // Draws one frame of a horizontal run: the sprite slides along the centre row, then blast
        // cells play around tileX, tileY while the view shakes.
        int tileType;

        // tileType picks both the tile image and the shadow frame below.
        if(difficulty2 == 0) {
            tileType = 33;
        } else {
            tileType = 34;
        }

        if(direction == 0) // moving left to right
        {
            //--------------------- Shake view ----------------------//
            if(animTarget >= centerX * 32) {
                // Once the sprite reaches the centre column, the view shakes by random(32) - 16
                // pixels on each axis. It is then clamped so the 208-pixel view stays within the
                // map. The shake lasts only this frame: every path that shook the view reaches the
                // restore of savedOffsetX and savedOffsetY at the end.
                offsetX += random(32) - 16;
                offsetY += random(32) - 16;

                if(offsetX < 0) offsetX = 0;
                if(offsetY < 0) offsetY = 0;

                if(offsetX + 208 > mapPixelWidth)
                    offsetX = mapPixelWidth - 208;

                if(offsetY + 208 > mapPixelHeight)
                    offsetY = mapPixelHeight - 208;
            }

            //--------------------- Draw map ------------------------//
            drawScene(g);
            drawBottomBar(g);

            scrollView(g);

            //----------------- Slide-in animation ------------------//
            animOffset = centerY * 32;

            if(animTarget < centerX * 32) {
                // While left of the centre column, tileX leads the sprite by two columns and is
                // never set to mapWidth or more. With animTarget 96 it becomes 96 / 32 + 2 = 5.
                // Once the centre is reached, tileX keeps its last value.
                if(animTarget / 32 + 2 < mapWidth)
                    tileX = (byte)(animTarget / 32 + 2);

                tileY = centerY;
            }

            // The sprite advances only when scrollX is 0, when tileY * 32 equals scrollY +
            // offsetY, or when it has already reached the centre. Otherwise it is parked at x -32,
            // one tile left of the map, and nothing more is drawn this frame.
            if(scrollX == 0 || tileY * 32 == scrollY + offsetY || animTarget >= centerX * 32) {
                //--------------------- Slide-in ------------------//
                if(animTarget < centerX * 32) {
                    // At 8 pixels per frame, one tile takes four frames.
                    animTarget += 8;

                    // The shadow clip sits 16 pixels left of and below the sprite. Drawing the
                    // strip 160 pixels left of the clip shows frame 5 (160 / 32); 224 shows frame
                    // 7.
                    g.setClip(
                        animTarget - offsetX - 16,
                        animOffset - offsetY + 16,
                        32,
                        32
                    );

                    if(tileType == 33) {
                        // Anchor 20 is TOP | LEFT.
                        g.drawImage(
                            shadowImage,
                            animTarget - offsetX - 160 - 16,
                            animOffset - offsetY + 16,
                            20
                        );
                    } else {
                        g.drawImage(
                            shadowImage,
                            animTarget - offsetX - 224 - 16,
                            animOffset - offsetY + 16,
                            20
                        );
                    }

                    // The tile image is drawn 32 pixels left of its 32-pixel clip, so only its
                    // second frame shows.
                    g.setClip(
                        animTarget - offsetX,
                        animOffset - offsetY,
                        32,
                        32
                    );

                    g.drawImage(
                        tileImages[tileType],
                        animTarget - offsetX - 32,
                        animOffset - offsetY,
                        20
                    );

                    drawBottomBar(g);
                    // Returning here skips the offset restore, and this path never shook the view.
                    return;
                }
                //--------------------- Normal --------------------//
                else if(animTarget >= centerX * 32) {
                    // Past the centre the sprite keeps moving 8 pixels per frame while the blast
                    // cells play.
                    animTarget += 8;
                    g.setClip(
                        animTarget - offsetX - 16,
                        animOffset - offsetY + 16,
                        32,
                        32
                    );

                    if(tileType == 33) {
                        g.drawImage(
                            shadowImage,
                            animTarget - offsetX - 160 - 16,
                            animOffset - offsetY + 16,
                            20
                        );
                    } else {
                        g.drawImage(
                            shadowImage,
                            animTarget - offsetX - 224 - 16,
                            animOffset - offsetY + 16,
                            20
                        );
                    }

                    g.setClip(
                        animTarget - offsetX,
                        animOffset - offsetY,
                        32,
                        32
                    );

                    g.drawImage(
                        tileImages[tileType],
                        animTarget - offsetX - 32,
                        animOffset - offsetY,
                        20
                    );

                    //------------------- Action ----------------//
                    switch(choice) {
                        case 0:
                            // Each blast cell shows for four frames (animStep 0 to 3). A finished
                            // cell, or one past the map's far edge, moves dragY to the next entry
                            // and draws nothing this frame. dragY is tested before it indexes
                            // offsetsA, so stepping past the table never reads it.
                            if(!((animStep < 4) && (dragY < offsetsA.length) &&
                                (tileX + offsetsA[dragY][0] < mapWidth) &&
                                (tileY + offsetsA[dragY][1] < mapHeight))) {
                                dragY += 1;
                                animStep = 0;
                            } else {
                                g.setClip(
                                    (tileX + offsetsA[dragY][0]) * 32 - offsetX,
                                    (tileY + offsetsA[dragY][1]) * 32 - offsetY,
                                    32,
                                    32
                                );

                                // Anchor 0 is taken as top-left. The strip is shifted left by
                                // frameCounter % 8 / 2 frames inside the 32-pixel clip, stepping
                                // through frames 0 to 3 with each held for two ticks. With
                                // frameCounter 13, 13 % 8 = 5 and 5 / 2 = 2, so frame 2 shows.
                                g.drawImage(
                                    blowImage,
                                    (tileX + offsetsA[dragY][0]) * 32 - frameCounter % 8 / 2 * 32 - offsetX,
                                    (tileY + offsetsA[dragY][1]) * 32 - offsetY,
                                    0
                                );

                                if(soundOn) SoundPlayer.play(500);

                                // A cell of type 0, or in the ranges 2-12, 48-52 or 54-63, becomes
                                // type 52 unless its flag is 17. 52 lies in 48-52 itself, so
                                // redrawing the cell on later frames leaves it unchanged.
                                if((tileTypes[tileX + offsetsA[dragY][0]][tileY + offsetsA[dragY][1]] == 0) ||
                                    isInRange(tileTypes[tileX + offsetsA[dragY][0]][tileY + offsetsA[dragY][1]], 2, 12) ||
                                    isInRange(tileTypes[tileX + offsetsA[dragY][0]][tileY + offsetsA[dragY][1]], 48, 52) ||
                                    isInRange(tileTypes[tileX + offsetsA[dragY][0]][tileY + offsetsA[dragY][1]], 54, 63)) {

                                    if(tileFlags[tileX + offsetsA[dragY][0]][tileY + offsetsA[dragY][1]] != 17) {
                                        tileTypes[tileX + offsetsA[dragY][0]][tileY + offsetsA[dragY][1]] = 52;
                                    }
                                }

                                // Damage is applied only on animStep 1. A unit therefore takes 30
                                // once per cell, although the cell is drawn for four frames.
                                // Health is read again after the damage to decide removal.
                                if(hasUnit(unitGrid[tileX + offsetsA[dragY][0]][tileY + offsetsA[dragY][1]]) && animStep == 1) {
                                    getUnit(unitGrid[tileX + offsetsA[dragY][0]][tileY + offsetsA[dragY][1]]).damage((byte) 30);

                                    if(getUnit(unitGrid[tileX + offsetsA[dragY][0]][tileY + offsetsA[dragY][1]]).health <= 0) // remove destroyed unit
                                        removeUnit(unitGrid[tileX + offsetsA[dragY][0]][tileY + offsetsA[dragY][1]]);
                                }

                                animStep += 1;
                            }

                            // After the last pattern entry the counters return to zero, so the
                            // next run starts at the first cell with choice 0.
                            if(dragY >= offsetsA.length) { // end of animation
                                animStep = 0;
                                dragY = 0;
                                choice = 0;

                                idle = true;
                                gameState = 2;
                            }

                            drawBottomBar(g);
                            break;
                        case 1:
                            // Same walk over offsetsB, whose rows alternate 0,1 where offsetsA's
                            // alternate 1,0.
                            if(!(animStep < 4 && dragY < offsetsB.length &&
                                tileX + offsetsB[dragY][0] < mapWidth &&
                                tileY + offsetsB[dragY][1] < mapHeight)) {
                                dragY += 1;
                                animStep = 0;
                            } else {
                                g.setClip(
                                    (tileX + offsetsB[dragY][0]) * 32 - offsetX,
                                    (tileY + offsetsB[dragY][1]) * 32 - offsetY,
                                    32,
                                    32
                                );

                                g.drawImage(
                                    blowImage,
                                    (tileX + offsetsB[dragY][0]) * 32 - frameCounter % 8 / 2 * 32 - offsetX,
                                    (tileY + offsetsB[dragY][1]) * 32 - offsetY,
                                    0
                                );

                                if(soundOn) SoundPlayer.play(500);

                                if((tileTypes[tileX + offsetsB[dragY][0]][tileY + offsetsB[dragY][1]] == 0) ||
                                    isInRange(tileTypes[tileX + offsetsB[dragY][0]][tileY + offsetsB[dragY][1]], 2, 12) ||
                                    isInRange(tileTypes[tileX + offsetsB[dragY][0]][tileY + offsetsB[dragY][1]], 48, 52) ||
                                    isInRange(tileTypes[tileX + offsetsB[dragY][0]][tileY + offsetsB[dragY][1]], 54, 63)) {

                                    if(tileFlags[tileX + offsetsB[dragY][0]][tileY + offsetsB[dragY][1]] != 17) {
                                        tileTypes[tileX + offsetsB[dragY][0]][tileY + offsetsB[dragY][1]] = 52;
                                    }
                                }

                                if(hasUnit(unitGrid[tileX + offsetsB[dragY][0]][tileY + offsetsB[dragY][1]]) && animStep == 1) {
                                    getUnit(unitGrid[tileX + offsetsB[dragY][0]][tileY + offsetsB[dragY][1]]).damage((byte) 30);

                                    if(getUnit(unitGrid[tileX + offsetsB[dragY][0]][tileY + offsetsB[dragY][1]]).health <= 0) // remove destroyed unit
                                        removeUnit(unitGrid[tileX + offsetsB[dragY][0]][tileY + offsetsB[dragY][1]]);
                                }

                                animStep += 1;
                            }

                            if(dragY >= offsetsB.length) { // end of animation
                                animStep = 0;
                                dragY = 0;
                                choice = 0;

                                idle = true;
                                gameState = 2;
                            }

                            drawBottomBar(g);
                            break;
                        default:
                            drawBottomBar(g);
                            break;
                    }
                }
            } else {
                animTarget = -32;
                return;
            }

            // Undo this frame's shake so the next frame starts from the saved view.
            offsetX = savedOffsetX;
            offsetY = savedOffsetY;
        }
        else // moving right to left
        {
            //--------------------- Shake view ----------------------//
            if(animTarget <= centerX * 32) {
                offsetX += random(32) - 16;
                offsetY += random(32) - 16;

                if(offsetX < 0) offsetX = 0;
                if(offsetY < 0) offsetY = 0;

                if(offsetX + 208 > mapPixelWidth)
                    offsetX = mapPixelWidth - 208;

                if(offsetY + 208 > mapPixelHeight)
                    offsetY = mapPixelHeight - 208;
            }

            //--------------------- Draw map ------------------------//
            drawScene(g);
            drawBottomBar(g);

            scrollView(g);

            //----------------- Slide-in animation ------------------//
            animOffset = centerY * 32;

            if(animTarget > centerX * 32) {
                // Moving right to left, tileX follows the sprite's own column with no lead.
                if(animTarget / 32 - 2 < mapWidth)
                    tileX = (byte)(animTarget / 32);

                tileY = centerY;
            }

            if(scrollX == 0 || tileY * 32 == scrollY + offsetY || animTarget <= centerX * 32) {
                //--------------------- Slide-in ------------------//
                if(animTarget > centerX * 32) {
                    animTarget -= 8;

                    // Here the shadow sits 16 pixels right of and below the sprite. A strip offset
                    // of 128 shows frame 4; 192 shows frame 6.
                    g.setClip(
                        animTarget - offsetX + 16,
                        animOffset - offsetY + 16,
                        32,
                        32
                    );

                    if(tileType == 33) {
                        g.drawImage(
                            shadowImage,
                            animTarget - offsetX - 128 + 16,
                            animOffset - offsetY + 16,
                            20
                        );
                    } else {
                        g.drawImage(
                            shadowImage,
                            animTarget - offsetX - 192 + 16,
                            animOffset - offsetY + 16,
                            20
                        );
                    }

                    g.setClip(
                        animTarget - offsetX,
                        animOffset - offsetY,
                        32,
                        32
                    );

                    // Drawn at the clip's x, so the tile image's first frame shows.
                    g.drawImage(
                        tileImages[tileType],
                        animTarget - offsetX,
                        animOffset - offsetY,
                        20
                    );

                    drawBottomBar(g);
                    return;
                }
                //--------------------- Normal --------------------//
                else if(animTarget <= centerX * 32) {
                    animTarget -= 8;
                    g.setClip(
                        animTarget - offsetX + 16,
                        animOffset - offsetY + 16,
                        32,
                        32
                    );

                    if(tileType == 33) {
                        g.drawImage(
                            shadowImage,
                            animTarget - offsetX - 128 + 16,
                            animOffset - offsetY + 16,
                            20
                        );
                    } else {
                        g.drawImage(
                            shadowImage,
                            animTarget - offsetX - 192 + 16,
                            animOffset - offsetY + 16,
                            20
                        );
                    }

                    g.setClip(
                        animTarget - offsetX,
                        animOffset - offsetY,
                        32,
                        32
                    );

                    g.drawImage(
                        tileImages[tileType],
                        animTarget - offsetX,
                        animOffset - offsetY,
                        20
                    );

                    drawBottomBar(g);

                    //------------------- Action ----------------//
                    switch(choice) {
                        case 0:
                            // Walks the pattern with dragY counting down. Both bounds of the cell
                            // are checked, and dragY >= 0 is tested before it indexes offsetsA.
                            if(!((animStep < 4) && (dragY >= 0) &&
                                (tileX + offsetsA[dragY][0] < mapWidth) &&
                                (tileX + offsetsA[dragY][0] >= 0) &&
                                (tileY + offsetsA[dragY][1] < mapHeight) &&
                                (tileY + offsetsA[dragY][1] >= 0))) {
                                dragY -= 1;
                                animStep = 0;
                            } else {
                                g.setClip(
                                    (tileX + offsetsA[dragY][0]) * 32 - offsetX,
                                    (tileY + offsetsA[dragY][1]) * 32 - offsetY,
                                    32,
                                    32
                                );

                                g.drawImage(
                                    blowImage,
                                    (tileX + offsetsA[dragY][0]) * 32 - frameCounter % 8 / 2 * 32 - offsetX,
                                    (tileY + offsetsA[dragY][1]) * 32 - offsetY,
                                    0
                                );

                                if(soundOn) SoundPlayer.play(500);

                                // Same conversion rule: listed types become 52 unless the flag is
                                // 17.
                                if(((tileTypes[tileX + offsetsA[dragY][0]][tileY + offsetsA[dragY][1]] == 0) ||
                                    isInRange(tileTypes[tileX + offsetsA[dragY][0]][tileY + offsetsA[dragY][1]], 2, 12) ||
                                    isInRange(tileTypes[tileX + offsetsA[dragY][0]][tileY + offsetsA[dragY][1]], 48, 52) ||
                                    isInRange(tileTypes[tileX + offsetsA[dragY][0]][tileY + offsetsA[dragY][1]], 54, 63)) &&
                                    tileFlags[tileX + offsetsA[dragY][0]][tileY + offsetsA[dragY][1]] != 17) {
                                    tileTypes[tileX + offsetsA[dragY][0]][tileY + offsetsA[dragY][1]] = 52;
                                }

                                if(hasUnit(unitGrid[tileX + offsetsA[dragY][0]][tileY + offsetsA[dragY][1]]) && animStep == 1) {
                                    getUnit(unitGrid[tileX + offsetsA[dragY][0]][tileY + offsetsA[dragY][1]]).damage((byte) 30);

                                    if(getUnit(unitGrid[tileX + offsetsA[dragY][0]][tileY + offsetsA[dragY][1]]).health <= 0) // remove destroyed unit
                                        removeUnit(unitGrid[tileX + offsetsA[dragY][0]][tileY + offsetsA[dragY][1]]);
                                }

                                animStep += 1;
                            }

                            // The run ends only when the pattern is used up and the sprite is at x
                            // 0 or less. Until then dragY keeps counting down, and the dragY >= 0
                            // test keeps it from indexing the table.
                            if(dragY < 0 && animTarget <= 0) { // end of animation
                                animStep = 0;
                                dragY = 0;
                                choice = 0;

                                idle = true;
                                gameState = 2;
                            }

                            drawBottomBar(g);
                            break;
                        case 1:
                            // Same downward walk over offsetsB.
                            if(!((animStep < 4) && (dragY >= 0) &&
                                (tileX + offsetsB[dragY][0] < mapWidth) &&
                                (tileX + offsetsB[dragY][0] >= 0) &&
                                (tileY + offsetsB[dragY][1] < mapHeight) &&
                                (tileY + offsetsB[dragY][1] >= 0))) {
                                dragY -= 1;
                                animStep = 0;
                            } else {
                                g.setClip(
                                    (tileX + offsetsB[dragY][0]) * 32 - offsetX,
                                    (tileY + offsetsB[dragY][1]) * 32 - offsetY,
                                    32,
                                    32
                                );

                                g.drawImage(
                                    blowImage,
                                    (tileX + offsetsB[dragY][0]) * 32 - frameCounter % 8 / 2 * 32 - offsetX,
                                    (tileY + offsetsB[dragY][1]) * 32 - offsetY,
                                    0
                                );

                                if(soundOn) SoundPlayer.play(500);

                                if((tileTypes[tileX + offsetsB[dragY][0]][tileY + offsetsB[dragY][1]] == 0 ||
                                    isInRange(tileTypes[tileX + offsetsB[dragY][0]][tileY + offsetsB[dragY][1]], 2, 12) ||
                                    isInRange(tileTypes[tileX + offsetsB[dragY][0]][tileY + offsetsB[dragY][1]], 48, 52) ||
                                    isInRange(tileTypes[tileX + offsetsB[dragY][0]][tileY + offsetsB[dragY][1]], 54, 63)) &&
                                    tileFlags[tileX + offsetsB[dragY][0]][tileY + offsetsB[dragY][1]] != 17) {

                                    tileTypes[tileX + offsetsB[dragY][0]][tileY + offsetsB[dragY][1]] = 52;
                                }

                                if(hasUnit(unitGrid[tileX + offsetsB[dragY][0]][tileY + offsetsB[dragY][1]]) && animStep == 1) {
                                    getUnit(unitGrid[tileX + offsetsB[dragY][0]][tileY + offsetsB[dragY][1]]).damage((byte) 30);

                                    if(getUnit(unitGrid[tileX + offsetsB[dragY][0]][tileY + offsetsB[dragY][1]]).health <= 0) // remove destroyed unit
                                        removeUnit(unitGrid[tileX + offsetsB[dragY][0]][tileY + offsetsB[dragY][1]]);
                                }

                                animStep += 1;
                            }

                            if(dragY < 0 && animTarget <= 0) { // end of animation
                                animStep = 0;
                                dragY = 0;
                                choice = 0;

                                idle = true;
                                gameState = 2;
                            }

                            drawBottomBar(g);
                            break;
                        default:
                            drawBottomBar(g);
                            break;
                    }
                }
            } else {
                animTarget = -32;
                return;
            }

            offsetX = savedOffsetX;
            offsetY = savedOffsetY;
        }
    }

    //=====================================================================//
    // Vertical run
    //=====================================================================//
    private void paintVertical(Graphics g) {
        // Draws one frame of a vertical run: the sprite moves along the centre column, then six
        // blasts strike the centre tile itself.
        int tileType;

        if(difficulty2 == 0)
            tileType = 35;
        else
            tileType = 36;

        if(direction == 0) // moving top to bottom
        {
            //--------------------- Shake view ----------------------//
            if(animOffset >= centerY * 32) {
                offsetX += random(32) - 16;
                offsetY += random(32) - 16;

                // clamp
                if(offsetX < 0) offsetX = 0;
                if(offsetY < 0) offsetY = 0;

                // clamp
                if(offsetX + 208 > mapPixelWidth)
                    offsetX = mapPixelWidth - 208;

                // clamp
                if(offsetY + 208 > mapPixelHeight)
                    offsetY = mapPixelHeight - 208;
            }

            //--------------------- Draw map ------------------------//
            drawScene(g);
            drawBottomBar(g);

            scrollView(g);

            //----------------- Drop animation ----------------------//
            if(animOffset < centerY * 32) { // before the target row
                // Moving down, tileY leads the sprite by two rows and is kept below mapHeight.
                // tileX is the centre column.
                if(animOffset / 32 + 2 < mapHeight)
                    tileY = (byte)(animOffset / 32 + 2);

                tileX = centerX;
            }

            // horizontal check
            if(scrollY == 0 || tileX * 32 == scrollX + offsetX || animOffset >= centerY * 32) {
                if(animOffset < centerY * 32) // before the target row
                {
                    animOffset += 8;
                    // The shadow sits 16 pixels right of and above the sprite. A strip offset of
                    // 32 shows frame 1; 96 shows frame 3.
                    g.setClip(
                        animTarget - offsetX + 16,
                        animOffset - offsetY - 16,
                        32,
                        32
                    );

                    if(tileType == 35) {
                        g.drawImage(
                            shadowImage,
                            animTarget - offsetX + 16 - 32,
                            animOffset - offsetY - 16,
                            20
                        );
                    } else {
                        g.drawImage(
                            shadowImage,
                            animTarget - offsetX + 16 - 96,
                            animOffset - offsetY - 16,
                            20
                        );
                    }

                    g.setClip(
                        animTarget - offsetX,
                        animOffset - offsetY,
                        32,
                        32
                    );

                    g.drawImage(
                        tileImages[tileType],
                        animTarget - offsetX - 32,
                        animOffset - offsetY,
                        20
                    );
                    return;
                }
                else { // at or past the target row
                    // The sprite keeps moving 8 pixels per frame while the blasts play at the
                    // fixed centre tile.
                    animOffset += 8;

                    // Six blasts play in turn at the centre tile (dragY 0 to 5), each for six
                    // frames (animStep 0 to 5), 36 frames in all. Here choice is a pixel shift
                    // applied to both blast clip and image.
                    if(animStep < 6) {
                        g.setClip(
                            centerX * 32 - offsetX - choice,
                            centerY * 32 - offsetY - choice,
                            32,
                            32
                        );

                        g.drawImage(
                            blowImage,
                            centerX * 32 - frameCounter % 8 / 2 * 32 - offsetX - choice,
                            centerY * 32 - offsetY - choice,
                            0
                        );

                        if(soundOn) SoundPlayer.play(500);

                        // Here the conversion does not consult tileFlags.
                        if((tileTypes[centerX][centerY] == 0) ||
                            isInRange(tileTypes[centerX][centerY], 2, 12) ||
                            isInRange(tileTypes[centerX][centerY], 48, 52) ||
                            isInRange(tileTypes[centerX][centerY], 54, 63)) {

                            tileTypes[centerX][centerY] = 52;
                        }

                        // Damage 127, the largest byte value, is applied once per run: only on the
                        // second frame of the second blast.
                        if(hasUnit(unitGrid[centerX][centerY]) && animStep == 1 && dragY == 1) {
                            getUnit(unitGrid[centerX][centerY]).damage((byte) 127);

                            if(getUnit(unitGrid[centerX][centerY]).health <= 0) // remove destroyed unit
                                removeUnit(unitGrid[centerX][centerY]);
                        }

                        animStep += 1;
                    }

                    g.setClip(
                        animTarget - offsetX + 16,
                        animOffset - offsetY - 16,
                        32,
                        32
                    );

                    if(tileType == 35) {
                        g.drawImage(
                            shadowImage,
                            animTarget - offsetX + 16 - 32,
                            animOffset - offsetY - 16,
                            20
                        );
                    } else {
                        g.drawImage(
                            shadowImage,
                            animTarget - offsetX + 16 - 96,
                            animOffset - offsetY - 16,
                            20
                        );
                    }

                    g.setClip(
                        animTarget - offsetX,
                        animOffset - offsetY,
                        32,
                        32
                    );

                    g.drawImage(
                        tileImages[tileType],
                        animTarget - offsetX - 32,
                        animOffset - offsetY,
                        20
                    );

                    drawBottomBar(g);

                    // Each new blast gets a fresh shift of random(20) - 10 pixels.
                    if(animStep == 6) { // next blast with a new random shift
                        animStep = 0;
                        dragY += 1;
                        choice = random(20) - 10;
                    }

                    // After six blasts the counters reset, so choice no longer shifts the next
                    // run.
                    if(dragY == 6) {
                        animStep = 0;
                        choice = 0;
                        dragY = 0;

                        idle = true;
                        gameState = 2;
                    }
                }
            } else {
                animOffset = -64;
                return;
            }

            offsetX = savedOffsetX;
            offsetY = savedOffsetY;
        }
        else // moving bottom to top
        {
            //--------------------- Shake view ----------------------//
            if(animOffset <= centerY * 32) { // at or past the target row
                offsetX += random(32) - 16;
                offsetY += random(32) - 16;

                // clamp
                if(offsetX < 0) offsetX = 0;
                if(offsetY < 0) offsetY = 0;

                // clamp
                if(offsetX + 208 > mapPixelWidth)
                    offsetX = mapPixelWidth - 208;

                // clamp
                if(offsetY + 208 > mapPixelHeight)
                    offsetY = mapPixelHeight - 208;
            }

            //--------------------- Draw map ------------------------//
            drawScene(g);
            drawBottomBar(g);

            scrollView(g);

            //----------------- Drop animation ----------------------//
            if(animOffset > centerY * 32) { // before the target row
                // Moving up, tileY is set two rows above the sprite, only while that value is
                // positive.
                if(animOffset / 32 - 2 > 0)
                    tileY = (byte)(animOffset / 32 - 2);

                tileX = centerX;
            }

            // horizontal check
            if(scrollY == 0 || tileX * 32 == scrollX + offsetX || animOffset <= centerY * 32) {
                if(animOffset > centerY * 32) // before the target row
                {
                    animOffset -= 8;
                    // The shadow sits 16 pixels right of and below the sprite. Offset 0 shows
                    // frame 0; 64 shows frame 2.
                    g.setClip(
                        animTarget - offsetX + 16,
                        animOffset - offsetY + 16,
                        32,
                        32
                    );

                    if(tileType == 35) {
                        g.drawImage(
                            shadowImage,
                            animTarget - offsetX + 16,
                            animOffset - offsetY + 16,
                            20
                        );
                    } else {
                        g.drawImage(
                            shadowImage,
                            animTarget - offsetX + 16 - 64,
                            animOffset - offsetY + 16,
                            20
                        );
                    }

                    g.setClip(
                        animTarget - offsetX,
                        animOffset - offsetY,
                        32,
                        32
                    );

                    // Drawn at the clip's x, so the first frame shows.
                    g.drawImage(
                        tileImages[tileType],
                        animTarget - offsetX,
                        animOffset - offsetY,
                        20
                    );

                    drawBottomBar(g);
                    return;
                }
            } else {
                animOffset = -64;
                return;
            }

            if(animOffset <= centerY * 32) { // at or past the target row
                animOffset -= 8;

                if(animStep < 6) {
                    g.setClip(
                        centerX * 32 - offsetX - choice,
                        centerY * 32 - offsetY - choice,
                        32,
                        32
                    );

                    g.drawImage(
                        blowImage,
                        centerX * 32 - frameCounter % 8 / 2 * 32 - offsetX - choice,
                        centerY * 32 - offsetY - choice,
                        0
                    );

                    if(soundOn) SoundPlayer.play(500);

                    if((tileTypes[centerX][centerY] == 0) ||
                        isInRange(tileTypes[centerX][centerY], 2, 12) ||
                        isInRange(tileTypes[centerX][centerY], 48, 52) ||
                        isInRange(tileTypes[centerX][centerY], 54, 63)) {

                        tileTypes[centerX][centerY] = 52;
                    }

                    if(hasUnit(unitGrid[centerX][centerY]) && animStep == 1 && dragY == 1) {
                        getUnit(unitGrid[centerX][centerY]).damage((byte) 127);

                        if(getUnit(unitGrid[centerX][centerY]).health <= 0) // remove destroyed unit
                            removeUnit(unitGrid[centerX][centerY]);
                    }

                    animStep += 1;
                }

                g.setClip(
                    animTarget - offsetX + 16,
                    animOffset - offsetY + 16,
                    32,
                    32
                );

                if(tileType == 35) {
                    g.drawImage(
                        shadowImage,
                        animTarget - offsetX + 16,
                        animOffset - offsetY + 16,
                        20
                    );
                } else {
                    g.drawImage(
                        shadowImage,
                        animTarget - offsetX + 16 - 64,
                        animOffset - offsetY + 16,
                        20
                    );
                }

                g.setClip(
                    animTarget - offsetX,
                    animOffset - offsetY,
                    32,
                    32
                );

                g.drawImage(
                    tileImages[tileType],
                    animTarget - offsetX,
                    animOffset - offsetY,
                    20
                );

                drawBottomBar(g);

                if(animStep == 6) { // next blast with a new random shift
                    animStep = 0;
                    dragY += 1;
                    choice = random(20) - 10;
                }

                if(dragY == 6) {
                    animStep = 0;
                    choice = 0;
                    dragY = 0;

                    idle = true;
                    gameState = 2;
                }
            }

            // Undo this frame's shake.
            offsetX = savedOffsetX;
            offsetY = savedOffsetY;
        }
    }
}
