/**
 * Canvas whose static fields hold the shared game state; updateState moves between screens by the
 * number in screen, and each screen has its own handler.
 */
public final class GameScreen extends BaseCanvas implements Runnable {
    private static byte stage = 0x01;
    private static boolean gameOver = false;
    private static byte gameMode = 1;
    private static byte gameMode2 = 1;
    private static byte currentPhase = 0x01;
    private static byte mapWidth = 0x00;
    private static byte mapHeight = 0x00;
    private static byte[][] tileTypes = (byte[][]) null;
    private static short agility = 0x002D;
    private static short cursorX = 0x002D;
    private static byte cellSpacing = 0x01;
    private static byte[][] tileFlags;
    public static ByteList attackResult;
    private static byte[][] unitGrid;
    private static byte[][] terrainGrid;
    /**
     * Scratch arrays for findPath, indexed by cell x + y * mapWidth, so each must hold at least
     * mapWidth * mapHeight entries. cellIds is the search priority (32767 means not reached yet),
     * and costs holds the parent cell (-32768 means none).
     */
    private static short[] cellIds;
    private static boolean[] visited;
    private static short[] costs;
    private static boolean finished;
    private static boolean playerTurn = true;
    private Unit[] units;
    private ByteList actionQueue;
    private ByteList enemyList;
    private static byte fadeDirection;
    private static byte fadeTicks;
    private static int mapPixelWidth;
    private static int mapPixelHeight;
    private static byte tileX;
    private static byte tileY;
    private static int scrollX;
    private static int scrollY;
    private static int animX;
    private static int animY;
    private static int actorType;
    private static int animTarget;
    private static int animOffset;
    private static int dragStartX;
    private static int dragY;
    private static int cursorIndex;
    private static int cursorY;
    private static int burstCounter;
    private static int highestStage;
    private static int bonusCount;
    private static int bonusPoints;
    private static int bonusPoints2;
    private static int tickCount;
    private static int animStep = 1;
    private static int delay;
    private static int lastTick;
    private static boolean soundOn = true;
    private static boolean animating2 = true;
    private static boolean soundEnabled = true;
    private static int textHeight;
    private static String messageText2;
    private static int bestTime = 500000;
    private static int pageIndex;
    private static int choice;
    private static String currentTrack;
    private static SoundPlayer soundPlayer;
    private static long cachedValue = -1L;
    private static byte[] buffer = new byte[17];
    /**
     * Per-step dx and dy written by findPath in target-to-start order. With 1000 entries, a stored
     * path can have at most 1000 steps.
     */
    public static byte[] inputBuffer = new byte[1000];
    public static byte[] outputBuffer = new byte[1000];
    private static int frameDelay;
    private static int idleTicks;

    /**
     * Queues two bytes per friendly unit: the code 6, then the unit id. Null slots are skipped.
     */
    private void sendFlaggedUnits() {
        for (int index = 0; index < this.units.length; ++index) {
            if (this.units[index] != null && this.units[index].friendly) {
                this.actionQueue.add((byte) 6);
                this.actionQueue.add(this.units[index].id);
            }
        }
    }

    /**
     * Same layout as sendFlaggedUnits, but with the code 35. addUnit queues the same pair for a
     * new friendly unit.
     */
    private void sendHoverUnits() {
        for (int index = 0; index < this.units.length; ++index) {
            if (this.units[index] != null && this.units[index].friendly) {
                this.actionQueue.add((byte) 35);
                this.actionQueue.add(this.units[index].id);
            }
        }
    }

    private boolean containsPending(byte unitId) {
        for (int index = 0; index < this.enemyList.size; ++index) {
            if (this.enemyList.get(index) == unitId) {
                return true;
            }
        }

        return false;
    }

    /**
     * Adds the 17 signed bytes, so the result lies between -2176 and 2159.
     */
    private static int sumBuffer() {
        int sum = 0;

        for (int index = 0; index < buffer.length; ++index) {
            sum += buffer[index];
        }

        return sum;
    }

    // Moves the target cell to the first usable neighbour when the cell itself is not usable for this unit type
    private byte[] nextPosition(byte unitType, byte x, byte y) {
        if (inRange(unitType, 1, 16)) {
            if (!canFlyOver(x, y)) {
                if (canFlyOver((byte) (x - 1), (byte) (y - 1))) {
                    x -= 1;
                    y -= 1;
                } else if (canFlyOver(x, (byte) (y - 1))) {
                    y -= 1;
                } else if (canFlyOver((byte) (x + 1), (byte) (y - 1))) {
                    x += 1;
                    y -= 1;
                } else if (canFlyOver((byte) (x - 1), y)) {
                    x -= 1;
                } else if (canFlyOver((byte) (x + 1), y)) {
                    x += 1;
                } else if (canFlyOver((byte) (x - 1), (byte) (y + 1))) {
                    x -= 1;
                    y += 1;
                } else if (canFlyOver(x, (byte) (y + 1))) {
                    y += 1;
                } else if (canFlyOver((byte) (x + 1), (byte) (y + 1))) {
                    x += 1;
                    y += 1;
                }
            }
        } else if (inRange(unitType, 18, 28)) {
            if (!canLandOn(x, y)) {
                if (canLandOn((byte) (x - 1), (byte) (y - 1))) {
                    x -= 1;
                    y -= 1;
                } else if (canLandOn(x, (byte) (y - 1))) {
                    y -= 1;
                } else if (canLandOn((byte) (x + 1), (byte) (y - 1))) {
                    x += 1;
                    y -= 1;
                } else if (canLandOn((byte) (x - 1), y)) {
                    x -= 1;
                } else if (canLandOn((byte) (x + 1), y)) {
                    x += 1;
                } else if (canLandOn((byte) (x - 1), (byte) (y + 1))) {
                    x -= 1;
                    y += 1;
                } else if (canLandOn(x, (byte) (y + 1))) {
                    y += 1;
                } else if (canLandOn((byte) (x + 1), (byte) (y + 1))) {
                    x += 1;
                    y += 1;
                }
            }
        } else if (inRange(unitType, 30, 32) && !isFreeCell(x, y)) {
            if (isFreeCell((byte) (x - 1), (byte) (y - 1))) {
                x -= 1;
                y -= 1;
            } else if (isFreeCell(x, (byte) (y - 1))) {
                y -= 1;
            } else if (isFreeCell((byte) (x + 1), (byte) (y - 1))) {
                x += 1;
                y -= 1;
            } else if (isFreeCell((byte) (x - 1), y)) {
                x -= 1;
            } else if (isFreeCell((byte) (x + 1), y)) {
                x += 1;
            } else if (isFreeCell((byte) (x - 1), (byte) (y + 1))) {
                x -= 1;
                y += 1;
            } else if (isFreeCell(x, (byte) (y + 1))) {
                y += 1;
            } else if (isFreeCell((byte) (x + 1), (byte) (y + 1))) {
                x += 1;
                y += 1;
            }
        }

        return new byte[]{x, y};
    }

    private void moveUnit(byte unitId, byte targetX, byte targetY, boolean adjustTarget) {
        // Without adjustTarget the path runs to the exact cell given. An unknown id returns early
        // and leaves fadeDirection and fadeTicks as they were.
        if (!adjustTarget && this.hasUnit(unitId)) {
            this.findPath(unitId, targetX, targetY);
        } else if (adjustTarget && this.hasUnit(unitId)) {
            byte[] position = this.nextPosition(this.getUnit(unitId).type, targetX, targetY);
            this.findPath(unitId, position[0], position[1]);
            // findPath only fills attackResult, so this tests the tile the unit stands on now, not
            // the target tile. Types 30 and 31 never get terrainState 1.
            if (inRange(tileTypes[this.getUnit(unitId).tileX][this.getUnit(unitId).tileY], 24, 39) && this.getUnit(unitId).type != 31 && this.getUnit(unitId).type != 30) {
                this.getUnit(unitId).terrainState = 1;
            }
        } else {
            return;
        }

        // Records the unit's current tile after the path has been computed.
        fadeDirection = this.getUnit(unitId).tileX;
        fadeTicks = this.getUnit(unitId).tileY;
    }

    /**
     * Cells are split into column (index % mapWidth) and row (index / mapWidth). Example: mapWidth
     * 10, from 23 (3,2) to 47 (7,4) gives dx -4, dy -2, result 20. With both sides at most 127,
     * the largest result is 126*126*2 = 31752. It stays in short range and below the 32767 marker.
     */
    private static short distanceSquared(short from, short to) {
        short dx = (short) (from % mapWidth - to % mapWidth);
        short dy = (short) (from / mapWidth - to / mapWidth);
        return (short) (dx * dx + dy * dy);
    }

    // Greedy best-first search from the unit's cell towards the target cell; the resulting steps end up in attackResult
    private void findPath(byte unitId, int targetX, int targetY) {
        for (int cell = 0; cell < mapWidth * mapHeight; ++cell) {
            cellIds[cell] = 32767;
            visited[cell] = false;
            costs[cell] = -32768;
        }

        short start = (short) (this.getUnit(unitId).tileX + this.getUnit(unitId).tileY * mapWidth);
        short target = (short) (targetY * mapWidth + targetX);
        // The start keeps costs -32768, which is what stops the walk back from the target.
        cellIds[start] = distanceSquared(start, target);
        boolean found = false;

        while (!found) {
            short current = -1;
            short best = 32767;

            for (int cell = 0; cell < mapWidth * mapHeight; ++cell) {
                if (cellIds[cell] < best && !visited[cell]) {
                    current = (short) cell;
                    best = cellIds[cell];
                }
            }

            // No unvisited cell has been reached, so the target is unreachable. attackResult ends
            // up empty, because the walk back below finds no parent on the target and records no
            // steps.
            if (current == -1) {
                attackResult = new ByteList();
                break;
            }

            visited[current] = true;
            if (current == target) {
                found = true;
            } else {
                // canMoveTo is tested before visited is read, so the array is only indexed for
                // cells canMoveTo accepted. A cell reached again gets its priority and parent
                // overwritten by the later neighbour.
                if (this.canMoveTo(unitId, (byte) (current % mapWidth), (byte) (current / mapWidth + 1)) && !visited[current + mapWidth]) {
                    cellIds[current + mapWidth] = distanceSquared(target, (short) (current + mapWidth));
                    costs[current + mapWidth] = current;
                }

                if (this.canMoveTo(unitId, (byte) (current % mapWidth), (byte) (current / mapWidth - 1)) && !visited[current - mapWidth]) {
                    cellIds[current - mapWidth] = distanceSquared(target, (short) (current - mapWidth));
                    costs[current - mapWidth] = current;
                }

                if (this.canMoveTo(unitId, (byte) (current % mapWidth - 1), (byte) (current / mapWidth)) && !visited[current - 1]) {
                    cellIds[current - 1] = distanceSquared(target, (short) (current - 1));
                    costs[current - 1] = current;
                }

                if (this.canMoveTo(unitId, (byte) (current % mapWidth + 1), (byte) (current / mapWidth)) && !visited[current + 1]) {
                    cellIds[current + 1] = distanceSquared(target, (short) (current + 1));
                    costs[current + 1] = current;
                }
            }
        }

        // Walk back from the target and record each step as a dx/dy pair
        int steps = 0;

        for (short cell = target; costs[cell] != -32768; cell = costs[cell]) {
            byte dx = 0;
            byte dy = 0;
            // The difference between a cell and its parent gives the step. Example with mapWidth
            // 10: cell 24 with parent 23 is dx 1, and cell 33 with parent 23 is dy 1.
            if (cell - costs[cell] == 1) {
                dx = 1;
            }

            if (cell - costs[cell] == -1) {
                dx = -1;
            }

            if (cell - costs[cell] == mapWidth) {
                dy = 1;
            }

            if (cell - costs[cell] == -mapWidth) {
                dy = -1;
            }

            inputBuffer[steps] = dx;
            outputBuffer[steps] = dy;
            ++steps;
        }

        // Steps are replayed from the last stored, which is the first move from the start.
        // attackResult becomes flat x,y pairs that leave out the start cell and end at the target.
        // Example: a unit at (2,3) moving right then down gives 3,3,3,4.
        attackResult = new ByteList();
        byte pathX = this.getUnit(unitId).tileX;
        byte pathY = this.getUnit(unitId).tileY;

        for (int step = steps - 1; step > -1; --step) {
            pathX += inputBuffer[step];
            pathY += outputBuffer[step];
            attackResult.add(pathX);
            attackResult.add(pathY);
        }
    }

    /**
     * The new id is the highest existing id plus one, and at least 2. Example: ids 3 and 7 give 8,
     * and an empty array gives 2. Each call copies the array into one a slot longer. The id is a
     * byte, so it wraps after 127. Always returns true.
     */
    private boolean addUnit(byte unitType, byte x, byte y) {
        byte newId = 1;
        Unit[] grown = new Unit[this.units.length + 1];

        int index;
        for (index = 0; index < this.units.length; ++index) {
            if (this.units[index] != null && newId < this.units[index].id) {
                newId = this.units[index].id;
            }

            grown[index] = this.units[index];
        }

        ++newId;
        this.units = grown;
        this.units[this.units.length - 1] = Unit.create(unitType, newId, x, y);
        this.units[this.units.length - 1].status = 1;
        unitGrid[x][y] = newId;
        // unitGrid and tileFlags are indexed [x][y], unlike the flat cell index used by findPath.
        tileFlags[x][y] = this.units[this.units.length - 1].type;
        if (this.units[this.units.length - 1].friendly) {
            this.actionQueue.add((byte) 35);
            this.actionQueue.add(newId);
        }

        // In gameMode -4, cursorX counts friendly units added and agility counts the others.
        if (gameMode == -4 && this.units[this.units.length - 1].friendly) {
            ++cursorX;
        } else if (gameMode == -4) {
            ++agility;
        }

        return true;
    }

    private boolean hasFriendlyAt(byte left, byte top, byte right, byte bottom) {
        for (int index = 0; index < this.units.length; ++index) {
            if (this.units[index] != null && this.units[index].friendly && this.isBlockedAt(this.units[index].id, left, top, right, bottom)) {
                return true;
            }
        }

        return false;
    }

    private boolean hasEnemyAt(byte left, byte top, byte right, byte bottom) {
        for (int index = 0; index < this.units.length; ++index) {
            if (this.units[index] != null && !this.units[index].friendly && this.isBlockedAt(this.units[index].id, left, top, right, bottom)) {
                return true;
            }
        }

        return false;
    }

    private boolean isBlockedAt(byte unitId, byte left, byte top, byte right, byte bottom) {
        // Pixels become tiles by dividing by 32. A unit at pixelX 70 counts as tile 2.
        if (this.isInRect((byte) (this.getUnit(unitId).pixelX / 32), (byte) (this.getUnit(unitId).pixelY / 32), left, top, right, bottom)) {
            return true;
        }
        return false;
    }

    private boolean isUnitAt(byte unitId, byte x, byte y) {
        // Needs exact tile alignment. A unit at pixelX 70 matches no x, while isBlockedAt would
        // place it on tile 2.
        if (this.hasUnit(unitId) && this.getUnit(unitId).pixelX == x * 32 && this.getUnit(unitId).pixelY == y * 32) {
            return true;
        }
        return false;
    }

    /**
     * True when both units are friendly or both are not.
     */
    private boolean sameSide(byte firstId, byte secondId) {
        boolean firstFriendly = this.getUnit(firstId).friendly;
        boolean secondFriendly = this.getUnit(secondId).friendly;
        if (!firstFriendly && !secondFriendly) {
            return true;
        } else if (firstFriendly && secondFriendly) {
            return true;
        }
        return false;
    }

    private void updateState() {
        int keyIndex;
        if (super.screen == 0) {
            if (super.introStep == 1) {
                this.beginPhase(1);
                ++super.introStep;
                super.frameCounter = 1;
            }

            if (super.introStep == 4) {
                this.beginPhase(2);
                ++super.introStep;
                super.frameCounter = 1;
            }

            // introStep advances each time frameCounter is a multiple of 32. Resetting
            // frameCounter to 1 after beginPhase delays that advance.
            if ((super.frameCounter & 31) == 0) {
                ++super.introStep;
            }

            // Step 6 leaves the intro. In phase 1 the target screen depends on whether more than
            // one variant exists.
            if (super.introStep == 6) {
                if (currentPhase == 1) {
                    if (Unit.variants.length > 1) {
                        super.screen = 77;
                    } else {
                        super.screen = 76;
                    }
                } else {
                    super.screen = 8;
                }
            }

            return;
        } else {
            // Bit 0 of a key state is turned into bit 2 for this frame
            for (keyIndex = 0; keyIndex < 11; ++keyIndex) {
                // Adding 4 makes a key whose bit 0 was set exceed pressThreshold 3 during this
                // frame. Example: state 1 becomes 5, and state 3 becomes 7.
                super.keyStates[keyIndex] = (byte) (super.keyStates[keyIndex] + ((super.keyStates[keyIndex] & 1) << 2));
            }

            // Both thresholds are reset every frame, so a handler that changes them affects only
            // the current frame.
            super.pressThreshold = 3;
            super.holdThreshold = 1;
            switch (super.screen) {
                case 1:
                    this.updateMenuOne();
                    break;
                case 2:
                    this.handleCursorInput();
                    break;
                case 3:
                    this.handleModeInput();
                    break;
                case 4:
                    this.updateCooldowns();
                    break;
                case 5:
                    this.handleLevelNavigation();
                    break;
                case 6:
                    this.updateAmmoOption();
                    break;
                case 7:
                    this.handleMoveSelection();
                    break;
                case 8:
                    this.handlePauseInput();
                    break;
                case 9:
                    this.updateMenuTwo();
                    break;
                case 10:
                    this.handleQuitInput();
                    break;
                case 11:
                    this.updateOptionsScreen();
                    break;
                case 12:
                    this.handleScrollInput();
                    break;
                case 13:
                    this.updateShopScreen();
                    break;
                case 14:
                    this.updateEntryPrompt();
                    break;
                case 15:
                    this.updateLevelScreen();
                    break;
                case 16:
                    this.updateMenuCounter();
                    break;
                case 17:
                    this.updateMenuCounterAlt();
                    break;
                case 18:
                    this.updateRewardScreen();
                    break;
                case 19:
                    this.updateSelectionScreen();
                    break;
                case 20:
                    this.handleNewGameInput();
                    break;
                case 21:
                    this.updateRoundStart();
                    break;
                case 22:
                    this.startGameFromMenu();
                    break;
                case 23:
                    this.handleLevelStart();
                    break;
                case 24:
                    this.updateIntroScreen();
                    break;
                case 25:
                    this.updateMenuFour();
                    break;
                case 26:
                    this.updateMainMenu();
                    break;
                case 27:
                    this.handleTitleInput();
                    break;
                case 29:
                    this.updateModeSelect();
                    break;
                case 34:
                    this.updateDifficultyScreen();
                    break;
                case 35:
                    this.updateLockedOption();
                    break;
                case 39:
                    this.updateMenuThree();
                    break;
                case 40:
                    this.handleClearInput();
                    break;
                case 41:
                    this.handleAttackResolve();
                    break;
                case 42:
                    this.handleCancelInput();
                    break;
                case 44:
                    this.updateResultScreen();
                    break;
                case 45:
                    this.updateNameEntry();
                    break;
                case 46:
                    this.handleTurnInput();
                    break;
                case 47:
                    this.handleMenuAction();
                    break;
                case 48:
                    this.handleSlotSelect();
                    break;
                case 49:
                    this.handleDifficultySelect();
                    break;
                case 50:
                    this.updateOptionsPage();
                    break;
                case 51:
                    this.handleIntroInput();
                    break;
                case 52:
                    this.advanceRound();
                    break;
                case 53:
                case 56:
                    this.updateDifficultyCycle();
                    break;
                case 54:
                    this.updateDirectionPad();
                    break;
                case 55:
                    this.updateSimpleScreen();
                    break;
                case 57:
                    this.updateLevelSelect();
                    break;
                case 58:
                    this.handleOptionsInput();
                    break;
                case 59:
                    this.startNewGame();
                    break;
                case 60:
                    this.startWaitAction();
                    break;
                case 61:
                    this.startMove();
                    break;
                case 62:
                    this.startAttackPreview();
                    break;
                case 63:
                    this.handleSettingsInput();
                    break;
                case 64:
                    this.handleCursorInput2();
                    break;
                case 65:
                    this.handleMenuSelection();
                    break;
                case 66:
                    this.handleBoardInput();
                    break;
                case 67:
                    this.handleSaveSlot();
                    break;
                case 68:
                    this.updateNameEditor();
                    break;
                case 69:
                    this.updateFrozenOption();
                    break;
                case 70:
                    this.updateHighScoreList();
                    break;
                case 71:
                    this.updateSaveScreen();
                    break;
                case 72:
                    this.updateTextScroll();
                    break;
                case 73:
                    this.updateHighScoreCommit();
                    break;
                case 74:
                    this.handleCountdown();
                    break;
                case 75:
                    this.updateLimitedOption();
                    break;
                case 76:
                    this.handleSoundToggle();
                    break;
                case 77:
                    this.handleTextSelection();
                    break;
                default:
                    break;
            }

            // Afterwards, states above 3 keep only bit 1, and the rest keep bits 0 and 1. Example:
            // 7 becomes 2 (held, no new press), and 5 becomes 0.
            for (keyIndex = 0; keyIndex < 11; ++keyIndex) {
                if (super.keyStates[keyIndex] > 3) {
                    super.keyStates[keyIndex] = (byte) (super.keyStates[keyIndex] & 2);
                } else {
                    super.keyStates[keyIndex] = (byte) (super.keyStates[keyIndex] & 3);
                }
            }

        }
    }

    // Moves the selection of the current screen up or down, wrapping at both ends
    private void updateCounter() {
        if (super.screen == 9 && Unit.variants.length <= 1) {
            if (super.keyStates[0] > super.pressThreshold && --menuSelection[super.screen] < 0) {
                menuSelection[super.screen] = menuItemCount[super.screen] - 1;
            }

            if (super.keyStates[1] > super.pressThreshold && ++menuSelection[super.screen] > menuItemCount[super.screen] - 1) {
                menuSelection[super.screen] = 0;
            }

        } else {
            if (super.keyStates[0] > super.pressThreshold && --menuSelection[super.screen] < 0) {
                menuSelection[super.screen] = menuItemCount[super.screen] - 1;
            }

            if (super.keyStates[1] > super.pressThreshold && ++menuSelection[super.screen] > menuItemCount[super.screen] - 1) {
                menuSelection[super.screen] = 0;
            }

        }
    }

    private void updateMenuOne() {
        this.updateCounter();
        // Keys 4 and 5 both confirm. Each target screen is stored in previousScreen under its own
        // number so that it can return to this screen.
        if (super.keyStates[4] > super.pressThreshold || super.keyStates[5] > super.pressThreshold) {
            switch (menuSelection[super.screen]) {
                case 0:
                    playerTurn = true;
                    previousScreen[19] = super.screen;
                    super.screen = 19;
                    break;
                case 1:
                    this.probeSlots();
                    super.scrollIndex = 0;
                    super.scrollOffset = 0;
                    previousScreen[21] = super.screen;
                    super.screen = 21;
                    break;
                case 2:
                    previousScreen[9] = super.screen;
                    super.screen = 9;
                    break;
                case 3:
                    previousScreen[11] = super.screen;
                    super.screen = 11;
                    break;
                case 4:
                    previousScreen[13] = super.screen;
                    super.screen = 13;
            }
        } else if (super.keyStates[6] > super.pressThreshold) {
            // The back key leads to screen 10 without recording a previous screen.
            super.screen = 10;
        }

    }

    private void updateMenuTwo() {
        this.updateCounter();
        // The back key changes screen before the confirm keys are checked. A confirm in the same
        // frame is therefore looked up in menuSelection of the screen just restored.
        if (super.keyStates[6] > super.pressThreshold) {
            this.resetInput();
            super.screen = previousScreen[9];
        }

        if (super.keyStates[4] <= super.pressThreshold && super.keyStates[5] <= super.pressThreshold) {
            return;
        } else {
            switch (menuSelection[super.screen]) {
                case 0:
                    soundEnabled = !soundEnabled;
                    break;
                case 1:
                    soundOn = !soundOn;
                    if (soundOn) {
                        // A short tone confirms that sound is now on.
                        SoundPlayer.playTone(500);
                    }
                    break;
                case 2:
                    animating2 = !animating2;
                    break;
                case 3:
                    // Screen 57 only opens when more than one variant exists. Otherwise this
                    // option does nothing.
                    if (Unit.variants.length > 1) {
                        previousScreen[57] = super.screen;
                        super.screen = 57;
                    }
            }

        }
    }

    private void updateMenuThree() {
        this.updateCounter();
        if (super.keyStates[6] > super.pressThreshold) {
            this.resetInput();
            super.screen = previousScreen[39];
        }

        if (super.keyStates[4] <= super.pressThreshold && super.keyStates[5] <= super.pressThreshold) {
            return;
        } else {
            switch (menuSelection[super.screen]) {
                case 0:
                    soundEnabled = !soundEnabled;
                    // Unlike updateMenuTwo, this also starts or stops the running player, if one
                    // exists.
                    if (soundPlayer != null) {
                        if (soundEnabled) {
                            soundPlayer.start();
                        } else {
                            soundPlayer.stop();
                        }
                    }
                    break;
                case 1:
                    soundOn = !soundOn;
                    if (soundOn) {
                        SoundPlayer.playTone(500);
                    }
                    break;
                case 2:
                    animating2 = !animating2;
            }

        }
    }

    private void updateMenuFour() {
        this.updateCounter();
        if (super.keyStates[4] > super.pressThreshold || super.keyStates[5] > super.pressThreshold) {
            switch (menuSelection[super.screen]) {
                case 0:
                    super.scrollIndex = 0;
                    previousScreen[5] = super.screen;
                    super.screen = 5;
                    break;
                case 1:
                    String[] source;
                    int textIndex;
                    // Screen 34 needs both finished and isTargetCovered. Otherwise message 135 is
                    // shown when not finished, and 133 when finished but not covered.
                    if (finished && this.isTargetCovered()) {
                        super.scrollIndex = 0;
                        previousScreen[34] = super.screen;
                        super.screen = 34;
                        break;
                    }

                    if (!finished) {
                        source = super.messages;
                        textIndex = 135;
                    } else {
                        source = super.messages;
                        textIndex = 133;
                    }

                    messageText2 = source[textIndex];
                    previousScreen[35] = super.screen;
                    super.screen = 35;
                    break;
                case 2:
                    // Blocked when cellSpacing is 0, or in gameMode 3 while it is not the player's
                    // turn.
                    if ((gameMode != 3 || playerTurn) && cellSpacing != 0) {
                        super.scrollIndex = 0;
                        previousScreen[29] = super.screen;
                        super.screen = 29;
                    }

                    break;
                case 3:
                    if (gameMode != 3 || playerTurn) {
                        previousScreen[27] = super.screen;
                        super.screen = 27;
                    }

                    break;
                case 4:
                    previousScreen[39] = super.screen;
                    super.screen = 39;
                    break;
                case 5:
                    previousScreen[26] = super.screen;
                    super.screen = 26;
            }
        }

        // Checked after the confirm keys, so when both are pressed the back key decides the
        // screen.
        if (super.keyStates[6] > super.pressThreshold) {
            super.screen = 2;
        }

    }

}
