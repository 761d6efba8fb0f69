import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {

    private static byte[][] tileTypes = (byte[][]) null;
    private static byte[][] tileFlags = (byte[][]) null;
    private static byte[][] unitGrid = (byte[][]) null;
    private static boolean[] visited = null;
    private static int frameCounter = 0;
    private static byte mapHeight = 0;
    private static byte level = 0;
    private static byte stage = 1;
    private static byte cellSpacing = 1;
    private static byte columnSpacing = 1;
    private static long lastTick2 = -1L;
    private static byte cursorRow = 0;
    private static byte level2 = 0;
    private boolean busy = false;
    private static byte mode = 0;
    private static boolean soundEnabled = true;
    private static boolean animating2 = true;
    private static byte subState = 0;
    private static byte currentStage = 0;
    private static int dragStartX = 0;
    private static int ammoCount = 0;
    private static int animX = 0;
    private static int animY = 0;
    private static int actorType = 0;
    private static int burstCounter = 0;
    private static byte actorIndex = 0;
    private static byte activeUnit = 0;
    private static String message = null;
    private static byte gameMode = 1;
    private static boolean playerTurn = true;
    /**
     * These are frame offsets into the blow strip. The length, 4, is the number of frames in each
     * blow pass.
     */
    private static short[] dirCosts = new short[] { 0, 32, 64, 128 };
    private static byte animFrame = 0;
    private static boolean actionDone = false;
    private static boolean attackDone = false;
    private static boolean idle = true;
    private static byte scrollOffset = 0;
    private static int textHeight = 0;
    private static boolean canSubmit = false;
    private static int choice = 0;

    private static SoundPlayer soundPlayer = null;
    private static SoundPlayer failedMusic = null;
    private static SoundPlayer ambientPlayer = null;
    private Image[] tileImages = null;
    private Image coinImage = null;
    private Image blowImage = null;
    private Image backgroundImage = null;
    private Image backgroundImage2 = null;
    private Image bannerImage = null;

    public static int barWidth = 0;
    private static int animStep = 0;
    private static int lastTick = 0;
    private static int bestTime = 0;

    /**
     * Draws one combat exchange between actorIndex and activeUnit: sprites on the two slots, then
     * the coin phase, then the blow phase with a floating message. After that it switches to state
     * 41. Call it once per frame; the progress lives in animFrame, animStep and lastTick.
     */
    private void drawTurn(Graphics graphics) {
        if (animating2) {
            idle = false;
            this.drawScene(graphics);
            this.drawBottomBar(graphics);

            if (!this.getUnit(activeUnit).mirrored) {
                this.drawLinkedSelection(graphics, actorIndex, activeUnit);
                this.drawBottomBar(graphics);
                // When activeUnit is not mirrored, the linked selection is shown first. The
                // exchange then waits until 44 ticks after bestTime.
                if (bestTime + 44 > super.ticks) {
                    return;
                }
            }

            for (int x = -25; x <= 284; x += 76) {
                // ticks % 2 / 1 * 38 is 0 on even ticks and 38 on odd ones, so the banner shifts
                // by half its 76 px step each frame. x runs -25, 51, 127, 203, 279, which gives
                // five copies across the 208 px width.
                graphics.drawImage(this.bannerImage, x - super.ticks % 2 / 1 * 38, 72, 20);
            }

            // animY is the line at which the floating message below stops rising.
            animY = 0;

            byte leftType;
            byte rightType;
            byte leftUnit;
            byte rightUnit;
            // A mirrored actor is drawn on the right, so the left and right roles swap. targetUnit
            // then follows whichever unit holds the right slot.
            if (!this.getUnit(actorIndex).mirrored) {
                leftType = (byte) actorType;
                rightType = (byte) burstCounter;
                leftUnit = actorIndex;
                rightUnit = activeUnit;
            } else {
                leftType = (byte) burstCounter;
                rightType = (byte) actorType;
                leftUnit = activeUnit;
                rightUnit = actorIndex;
            }

            byte targetUnit = rightUnit;
            // A transformed unit's type is mapped to the sprite index drawn for it
            if (this.getUnit(actorIndex).transformed) {
                switch (this.getUnit(actorIndex).type) {
                    case 9:
                        actorType = leftType = 7;
                        break;
                    case 12:
                        actorType = leftType = 10;
                        break;
                    case 13:
                        actorType = leftType = 1;
                        break;
                    case 14:
                        actorType = leftType = 3;
                        break;
                    case 15:
                        actorType = leftType = 5;
                        break;
                    case 20:
                        actorType = leftType = 18;
                        break;
                    case 23:
                        actorType = leftType = 21;
                        break;
                    case 26:
                        actorType = leftType = 24;
                        break;
                    case 29:
                        actorType = leftType = 27;
                        break;
                    case 32:
                        actorType = leftType = 30;
                }
            } else if (this.getUnit(activeUnit).transformed) {
                // This branch is reached only when the actor is not transformed, so if both units
                // are transformed, only the actor's type is remapped. This branch writes
                // burstCounter and leftType.
                switch (this.getUnit(activeUnit).type) {
                    case 9:
                        burstCounter = leftType = 7;
                        break;
                    case 12:
                        burstCounter = leftType = 10;
                        break;
                    case 13:
                        burstCounter = leftType = 1;
                        break;
                    case 14:
                        burstCounter = leftType = 3;
                        break;
                    case 15:
                        burstCounter = leftType = 5;
                        break;
                    case 20:
                        burstCounter = leftType = 18;
                        break;
                    case 23:
                        burstCounter = leftType = 21;
                        break;
                    case 26:
                        burstCounter = leftType = 24;
                        break;
                    case 29:
                        burstCounter = leftType = 27;
                        break;
                    case 32:
                        burstCounter = leftType = 30;
                }
            }

            // A 48 or 49 tile is drawn behind the left unit, except when isGroupThree holds for
            // it.
            if ((tileTypes[this.getUnit(leftUnit).tileX][this.getUnit(leftUnit).tileY] == 48 || tileTypes[this.getUnit(leftUnit).tileX][this.getUnit(leftUnit).tileY] == 49) && !this.isGroupThree(leftUnit)) {
                graphics.setClip(31, 88, 32, 32);
                graphics.drawImage(this.backgroundImage, 31 - this.getTileOffsetX(tileTypes[this.getUnit(leftUnit).tileX][this.getUnit(leftUnit).tileY]), 88 - this.getTileRowOffset((int) tileTypes[this.getUnit(leftUnit).tileX][this.getUnit(leftUnit).tileY]), 20);
            }

            if (!this.getUnit(actorIndex).transformed && !this.getUnit(activeUnit).transformed) {
                graphics.setClip(31, 88, 32, 32);
                // The animation frame is shown on ticks that are multiples of the type's frame
                // delay, and the base frame otherwise. A zero delay would throw
                // ArithmeticException.
                if (super.ticks % Unit.frameDelays[leftType] == 0) {
                    graphics.drawImage(this.tileImages[leftType], 31 - Unit.animationOffset(leftType, true), 88, 20);
                } else {
                    graphics.drawImage(this.tileImages[leftType], 31 - Unit.baseOffset(true), 88, 20);
                }
            } else {
                graphics.setClip(31, 88, 32, 32);
                if (super.ticks % Unit.frameDelays[leftType] == 0) {
                    graphics.drawImage(this.tileImages[leftType], 31 - Unit.animationOffset(leftType, true), 88, 20);
                } else {
                    graphics.drawImage(this.tileImages[leftType], 31 - Unit.baseOffset(true), 88, 20);
                }

                this.drawUnitAt(graphics, actorIndex, 31, 88);
            }

            graphics.setClip(145, 88, 32, 32);
            if ((tileTypes[this.getUnit(targetUnit).tileX][this.getUnit(targetUnit).tileY] == 48 || tileTypes[this.getUnit(targetUnit).tileX][this.getUnit(targetUnit).tileY] == 49) && !this.isGroupThree(targetUnit)) {
                graphics.drawImage(this.backgroundImage, 145 - this.getTileOffsetX(tileTypes[this.getUnit(targetUnit).tileX][this.getUnit(targetUnit).tileY]), 88 - this.getTileRowOffset((int) tileTypes[this.getUnit(targetUnit).tileX][this.getUnit(targetUnit).tileY]), 20);
            }

            graphics.setClip(145, 88, 32, 32);
            // Type 17 shows the tile under activeUnit instead of a sprite.
            if (rightType == 17) {
                graphics.drawImage(this.backgroundImage, 145 - this.getTileOffsetX(tileTypes[this.getUnit(activeUnit).tileX][this.getUnit(activeUnit).tileY]), 88 - this.getTileRowOffset((int) tileTypes[this.getUnit(activeUnit).tileX][this.getUnit(activeUnit).tileY]), 20);
            } else if (super.ticks % Unit.frameDelays[rightType] == 0) {
                graphics.drawImage(this.tileImages[rightType], 145 - Unit.animationOffset(rightType, false), 88, 20);
            } else {
                graphics.drawImage(this.tileImages[rightType], 145 - Unit.baseOffset(false), 88, 20);
            }

            // Coin phase: one column offset from the choice row is used per frame. When the row
            // runs out, the blow phase starts through actionDone. choice comes from randomInt(5),
            // so both offset tables need a row for every value that can return.
            if (leftType == actorType && attackDone) {
                if (canMoveTo(actorType, 1, 16) && animFrame < alternateMoveCosts[choice].length) {
                    graphics.setClip(69, 88, 32, 32);
                    graphics.drawImage(this.coinImage, 69 - alternateMoveCosts[choice][animFrame++], 88, 20);
                    if (animFrame >= alternateMoveCosts[choice].length) {
                        attackDone = false;
                        animFrame = 0;
                        actionDone = true;
                    }
                } else if (canMoveTo(actorType, 17, 36) && animFrame < movementCosts[choice].length) {
                    graphics.setClip(69, 88, 32, 32);
                    // This set is read 128 px further along the coin strip than the other set.
                    graphics.drawImage(this.coinImage, 69 - movementCosts[choice][animFrame++] - 128, 88, 20);
                    if (animFrame >= movementCosts[choice].length) {
                        attackDone = false;
                        animFrame = 0;
                        actionDone = true;
                    }
                }
            } else if (rightType == actorType && attackDone) {
                if (canMoveTo(actorType, 1, 16) && animFrame < alternateMoveCosts[choice].length) {
                    graphics.setClip(107, 88, 32, 32);
                    // On the right side both offset sets are read 64 px further along the coin
                    // strip.
                    graphics.drawImage(this.coinImage, 107 - alternateMoveCosts[choice][animFrame++] - 64, 88, 20);
                    if (animFrame >= alternateMoveCosts[choice].length) {
                        attackDone = false;
                        animFrame = 0;
                        actionDone = true;
                    }
                } else if (canMoveTo(actorType, 17, 36) && animFrame < movementCosts[choice].length) {
                    graphics.setClip(107, 88, 32, 32);
                    graphics.drawImage(this.coinImage, 107 - movementCosts[choice][animFrame++] - 64, 88, 20);
                    if (animFrame >= movementCosts[choice].length) {
                        attackDone = false;
                        animFrame = 0;
                        actionDone = true;
                    }
                }
            }

            // The hit effect plays in three passes chosen by animStep: on the right slot (x 145),
            // 16 px left of it (129) and 16 px right of it (161). Each pass steps through all four
            // dirCosts frames, so a full effect takes 3 × 4 = 12 frames before animStep reaches 3.
            if (leftType == actorType && actionDone) {
                // This is the text x for the floating message. It is 107 when the left unit acts
                // and 69 when the right one does.
                dragStartX = 107;
                if (dirCosts.length > animFrame && animStep == 0) {
                    graphics.setClip(145, 88, 32, 32);
                    graphics.drawImage(this.blowImage, 145 - dirCosts[animFrame++], 88, 20);
                } else if (dirCosts.length > animFrame && animStep == 1) {
                    graphics.setClip(129, 88, 32, 32);
                    graphics.drawImage(this.blowImage, 129 - dirCosts[animFrame++], 88, 20);
                } else if (dirCosts.length > animFrame && animStep == 2) {
                    graphics.setClip(161, 88, 32, 32);
                    graphics.drawImage(this.blowImage, 161 - dirCosts[animFrame++], 88, 20);
                    // Refreshed on every frame of the last pass, so the 22-tick hold below counts
                    // from the final blow frame, not from the start of the effect.
                    lastTick = super.ticks;
                }

                // The message rises one pixel per frame from ammoCount until it reaches animY. Its
                // colour alternates on every tick.
                if (message != null && ammoCount > animY) {
                    graphics.setClip(0, 0, 208, 208);
                    graphics.setFont(super.font);
                    if (super.ticks % 2 == 0) {
                        graphics.setColor(12357140);
                    } else {
                        graphics.setColor(7932171);
                    }

                    this.drawText(message, dragStartX, ammoCount--, 208, 208, 0, true, 20);
                }

                if (dirCosts.length <= animFrame) {
                    animFrame = 0;
                    ++animStep;
                }

                if (animStep != 3) {
                    return;
                }

                // Re-rolled on every frame of the hold, so the value kept is the one from the
                // frame the state changes. It picks the coin offset row for the next exchange.
                choice = this.randomInt(5);
                // Keeps the finished exchange on screen until more than 22 ticks have passed since
                // the last blow frame.
                if (super.ticks <= lastTick + 22) {
                    return;
                }

                // Only animStep and animFrame are reset here. The mirrored branch calls
                // resetCounters() instead.
                animStep = 0;
                animFrame = 0;
                super.state = 41;
                // Once the exchange ends, a 48 or 49 tile under activeUnit reverts to 0. This
                // branch does so without the isGroupThree test used in the mirrored branch.
                if (tileTypes[this.getUnit(activeUnit).tileX][this.getUnit(activeUnit).tileY] == 48 || tileTypes[this.getUnit(activeUnit).tileX][this.getUnit(activeUnit).tileY] == 49) {
                    tileTypes[this.getUnit(activeUnit).tileX][this.getUnit(activeUnit).tileY] = 0;
                }
            } else {
                if (rightType != actorType || !actionDone) {
                    return;
                }

                dragStartX = 69;
                if (dirCosts.length > animFrame && animStep == 0) {
                    graphics.setClip(31, 88, 32, 32);
                    graphics.drawImage(this.blowImage, 31 - dirCosts[animFrame++], 88, 20);
                } else if (dirCosts.length > animFrame && animStep == 1) {
                    graphics.setClip(15, 88, 32, 32);
                    graphics.drawImage(this.blowImage, 15 - dirCosts[animFrame++], 88, 20);
                } else if (dirCosts.length > animFrame && animStep == 2) {
                    graphics.setClip(47, 88, 32, 32);
                    graphics.drawImage(this.blowImage, 47 - dirCosts[animFrame++], 88, 20);
                    lastTick = super.ticks;
                }

                if (message != null && ammoCount > animY) {
                    graphics.setClip(0, 0, 208, 208);
                    graphics.setFont(super.font);
                    if (super.ticks % 2 == 0) {
                        graphics.setColor(12357140);
                    } else {
                        graphics.setColor(7932171);
                    }

                    this.drawText(message, dragStartX, ammoCount--, 208, 208, 0, true, 20);
                }

                if (dirCosts.length <= animFrame) {
                    animFrame = 0;
                    ++animStep;
                }

                if (animStep != 3) {
                    return;
                }

                choice = this.randomInt(5);
                if (super.ticks <= lastTick + 22) {
                    return;
                }

                resetCounters();
                super.state = 41;
                if ((tileTypes[this.getUnit(activeUnit).tileX][this.getUnit(activeUnit).tileY] == 48 || tileTypes[this.getUnit(activeUnit).tileX][this.getUnit(activeUnit).tileY] == 49) && !this.isGroupThree(activeUnit)) {
                    tileTypes[this.getUnit(activeUnit).tileX][this.getUnit(activeUnit).tileY] = 0;
                }
            }

        } else {
            // With animation off, the exchange is skipped: the tile reset and the move to state 41
            // happen on the first call.
            if ((tileTypes[this.getUnit(activeUnit).tileX][this.getUnit(activeUnit).tileY] == 48 || tileTypes[this.getUnit(activeUnit).tileX][this.getUnit(activeUnit).tileY] == 49) && !this.isGroupThree(activeUnit)) {
                tileTypes[this.getUnit(activeUnit).tileX][this.getUnit(activeUnit).tileY] = 0;
            }

            idle = false;
            resetCounters();
            super.state = 41;
        }
    }

    /**
     * Draws the scrolling text page over a tiled background. Below it comes either the progress
     * bar or the stage 7 caption, and then the stage-specific advanceState call.
     */
    private void drawBoard(Graphics graphics) {
        graphics.setClip(0, 0, 208, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 208, 208);

        this.useFont(super.font, false);
        this.useFont(super.altFont, false);
        graphics.setColor(16777215);
        graphics.setClip(0, 0, 208, 208);

        // Tiles backgroundImage2 over the 208 × 208 screen. A zero-width or zero-height image
        // would never advance these loops.
        for (int x = 0; x < 208; x += this.backgroundImage2.getWidth()) {
            for (int y = 0; y < 208; y += this.backgroundImage2.getHeight()) {
                graphics.drawImage(this.backgroundImage2, x, y, 20);
            }
        }

        graphics.setClip(0, 0, 208, 208);
        this.useFont(super.altFont, true);
        graphics.setColor(16777215);

        super.textLine = 0;

        // The text area leaves a bar and two text lines free at the bottom. A negative return
        // means more text lies below the visible part.
        textHeight = this.drawText(super.texts[animX], 104, BaseCanvas.barHeight, 208, 208 - 2 * BaseCanvas.barHeight - 2 * BaseCanvas.lineHeight, scrollOffset, false, 17);

        setTintColor(graphics);

        // The down marker appears while text remains below, and the up marker appears once
        // scrollOffset is above 0.
        if (textHeight < 0) {
            drawArcMarker(graphics, 104 - BaseCanvas.lineHeight, 208 - BaseCanvas.barHeight - 2 * BaseCanvas.lineHeight, BaseCanvas.lineHeight, BaseCanvas.lineHeight, 1);
        }

        if (scrollOffset > 0) {
            drawArcMarker(graphics, 104, 208 - BaseCanvas.barHeight - 2 * BaseCanvas.lineHeight, BaseCanvas.lineHeight, BaseCanvas.lineHeight, 0);
        }

        // Stage 7 replaces the progress bar with texts[158].
        if (currentStage != 7) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 208 - BaseCanvas.barHeight, 208, BaseCanvas.lineHeight + 2);
            graphics.setColor(0);
            // The black fill is barWidth px wide, laid over the white strip.
            graphics.fillRect(0, 208 - BaseCanvas.barHeight - 1, barWidth, BaseCanvas.lineHeight);
        } else {
            setTintColor(graphics);
            this.drawText(super.texts[158], 104, 208, 208, 208, 0, true, 33);
        }

        super.textLine = 0;

        // Stages 1 to 6 each pass their own number. Stage 0, stage 7 and any other value call
        // nothing.
        switch (currentStage) {
            case 1:
                advanceState(level, (byte) 1);
                break;
            case 2:
                advanceState(level, (byte) 2);
                break;
            case 3:
                advanceState(level, (byte) 3);
                break;
            case 4:
                advanceState(level, (byte) 4);
                break;
            case 5:
                advanceState(level, (byte) 5);
                break;
            case 6:
                advanceState(level, (byte) 6);
        }
    }

    /**
     * Shows the end-of-level captions over the banner, timed from lastTick. After 66 ticks it
     * picks the next state, the submit path and the music.
     */
    private void drawMessage2(Graphics graphics) {
        this.drawScene(graphics);
        this.drawBottomBar(graphics);
        graphics.setClip(0, 0, 208, 208);

        for (int x = -25; x <= 284; x += 76) {
            graphics.drawImage(this.bannerImage, x - super.ticks % 2 / 1 * 38, 72, 20);
        }

        String title = null;
        String levelText = null;
        String resultText = null;
        // Only gameMode values up to 3 assign these strings. busy later overrides levelText and
        // resultText.
        if (gameMode <= 1) {
            title = super.texts[44];
            levelText = super.texts[21] + " " + level2;
            resultText = super.texts[99];
        } else if (gameMode == 2) {
            // In gameMode 2 the level shown drops by one when it is not the player's turn.
            int shownLevel = playerTurn ? level2 : level2 - 1;
            title = super.texts[44];
            levelText = super.texts[21] + " " + shownLevel;
            if (playerTurn) {
                resultText = super.texts[143];
            } else {
                resultText = super.texts[144];
            }

            resultText = resultText + " " + super.texts[145];
        } else if (gameMode == 3) {
            title = super.texts[44];
            levelText = super.texts[21] + " " + level2;
            // The text depends on playerTurn and cursorRow together. Row 0 with playerTurn, or row
            // 1 without it, gives texts[143]; the other two cases give texts[144].
            if (playerTurn && cursorRow == 0) {
                resultText = super.texts[143];
            } else if (!playerTurn && cursorRow == 0) {
                resultText = super.texts[144];
            } else if (playerTurn && cursorRow == 1) {
                resultText = super.texts[144];
            } else if (!playerTurn && cursorRow == 1) {
                resultText = super.texts[143];
            }

            resultText = resultText + " " + super.texts[145];
        }

        if (busy) {
            levelText = super.texts[44] + " " + level;
            if (canSubmit) {
                resultText = super.texts[27];
            } else {
                resultText = super.texts[141];
            }
        }

        graphics.setColor(0);
        // level2 == 1 shows three 22-tick captions: title, level, then result. Other values show
        // two. The comparisons are strict, so no caption is drawn on the exact boundary ticks.
        if (level2 == 1) {
            if (super.ticks < lastTick + 22) {
                String suffix = null;
                if (gameMode <= 1) {
                    suffix = Integer.toString(level);
                } else {
                    // Modes other than the classic ones replace the title with texts[146] and show
                    // no level suffix.
                    title = super.texts[146];
                    suffix = "";
                }

                this.useFont(super.font, false);
                graphics.setClip(0, 0, 208, 208);
                this.drawText(title.toUpperCase() + " " + suffix.toUpperCase(), 104, 91, 208, 208, 0, false, 17);
            }

            if (super.ticks > lastTick + 22 && super.ticks < lastTick + 44) {
                this.useFont(super.font, false);
                graphics.setClip(0, 0, 208, 208);
                this.drawText(levelText.toUpperCase(), 104, 91, 208, 208, 0, false, 17);
            }

            if (super.ticks > lastTick + 44 && super.ticks < lastTick + 66) {
                this.useFont(super.font, false);
                graphics.setClip(0, 0, 208, 208);
                this.drawText(resultText.toUpperCase(), 104, 91, 208, 208, 0, false, 17);
            }

            if (super.ticks > lastTick + 66) {
                if (gameMode <= 1) {
                    if (busy) {
                        if (canSubmit) {
                            buildStatusMessages();
                        }

                        // Only gameMode -2 and 1 can reach state 74, and only with frameCounter
                        // above 0 and canSubmit. Every other case releases resources and goes to
                        // state 3.
                        if (frameCounter > 0 && (gameMode == -2 || gameMode == 1) && canSubmit) {
                            super.state = 74;
                        } else {
                            releaseResources();
                            super.state = 3;
                        }

                        // The running music is stopped before the success or failure track starts.
                        // Players that are null are skipped.
                        if (soundEnabled) {
                            if (soundPlayer != null) {
                                soundPlayer.stop();
                            }

                            if (canSubmit) {
                                if (ambientPlayer != null) {
                                    ambientPlayer.play();
                                }
                            } else if (failedMusic != null) {
                                failedMusic.play();
                            }
                        }
                    } else {
                        super.state = 2;
                    }
                } else {
                    // updateInterval runs before the branch in every non-classic mode. When busy,
                    // sendSubmit comes before releaseResources.
                    updateInterval();
                    if (busy) {
                        sendSubmit();
                        super.state = 44;
                        releaseResources();
                    } else {
                        super.state = 2;
                    }
                }
            }
        } else {
            if (super.ticks < lastTick + 22) {
                this.useFont(super.font, false);
                graphics.setClip(0, 0, 208, 208);
                this.drawText(levelText.toUpperCase(), 104, 91, 208, 208, 0, false, 17);
            }

            if (super.ticks > lastTick + 22) {
                this.useFont(super.font, false);
                graphics.setClip(0, 0, 208, 208);
                this.drawText(resultText.toUpperCase(), 104, 91, 208, 208, 0, false, 17);
            }

            if (super.ticks > lastTick + 66) {
                if (gameMode <= 1) {
                    if (busy) {
                        // Here status messages are built, and state 74 is chosen, without
                        // requiring canSubmit.
                        buildStatusMessages();
                        if (frameCounter > 0 && (gameMode == -2 || gameMode == 1)) {
                            super.state = 74;
                        } else {
                            releaseResources();
                            super.state = 3;
                        }

                        if (soundEnabled) {
                            if (soundPlayer != null) {
                                soundPlayer.stop();
                            }

                            if (canSubmit) {
                                if (ambientPlayer != null) {
                                    ambientPlayer.play();
                                }
                            } else if (failedMusic != null) {
                                failedMusic.play();
                            }
                        }
                    } else {
                        super.state = 2;
                    }
                } else {
                    updateInterval();
                    if (busy) {
                        sendSubmit();
                        super.state = 44;
                        releaseResources();
                    } else {
                        super.state = 2;
                    }
                }
            }
        }

    }

    /**
     * Shows texts[98] over the banner until 22 ticks past lastTick, then switches to state 2.
     * lastTick must be set on entry, or the caption is skipped.
     */
    private void drawIntro(Graphics graphics) {
        this.drawScene(graphics);
        this.drawBottomBar(graphics);
        graphics.setClip(0, 0, 208, 208);

        for (int x = -25; x <= 284; x += 76) {
            graphics.drawImage(this.bannerImage, x - super.ticks % 2 / 1 * 38, 72, 20);
        }

        graphics.setColor(0);
        if (super.ticks < lastTick + 22) {
            this.useFont(super.font, false);
            graphics.setClip(0, 0, 208, 208);
            this.drawText(super.texts[98].toUpperCase(), 104, 91, 208, 208, 0, false, 17);
        }

        if (super.ticks > lastTick + 22) {
            super.state = 2;
        }
    }
}
