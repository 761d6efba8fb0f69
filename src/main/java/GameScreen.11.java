import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// GameScreen is the in-match canvas: it drives turns, cursor input, map scrolling
// and the queue of packed single-byte commands.
public final class GameScreen extends BaseCanvas implements Runnable {
    private static byte[][] terrainGrid;
    private static byte[][] unitTypeGrid;
    private static byte[][] unitIdGrid;
    private static byte[][] overlayGrid;
    private static boolean[] tileFlags;
    private static int countdown;
    private static byte mapWidth;
    private static byte mapHeight;
    private static byte level;
    private static byte startStage = 1;
    private static byte stage = 1;
    private static int frameCount;
    private static int playerFunds;
    private static short playerPoints = 45;
    private static short rivalPoints = 45;
    private static short initialPlayerPoints;
    private static short initialRivalPoints;
    private static int[] valueTable;
    private static ByteList commandQueue = new ByteList();
    private static byte menuIndex;
    private char[] nameChars = {'a', 'a', 'a', 'a', 'a', 'a', 'a'};
    private ByteList bufferList;
    private Unit[] units;
    private static byte turnPhase;
    private byte selectedUnit = -1;
    private boolean unitSelected;
    private static boolean busy;
    private static int languageIndex;
    private static byte subState;
    public static int offsetX = 0;
    public static int offsetY = 0;
    private static byte viewCols;
    private static byte viewRows;
    private static byte tileX;
    private static byte tileY;
    private static int scrollX;
    private static int scrollY;
    private static int eventCode;
    private static byte targetUnit;
    private static String statusText;
    private static byte movingUnit;
    private static int animStartX;
    private static int animStartY;
    private static byte actionX;
    private static byte actionY;
    private static byte gameMode = 1;
    private static short versusFunds;
    private static boolean localTurn = true;
    private static byte[] stageResults = new byte[17];
    private static boolean attackPending;
    private static boolean awaitingInput = true;
    private static String messageText;
    private static byte scrollLine;
    private static int textOverflow;
    private static boolean won;
    private static int attackVariant;
    private static SoundPlayer soundPlayer = null;
    public static ByteList attackResult = null;
    public static ByteList moveRange = null;
    public static int roundCounter = 0;
    public static int savedOffsetX = 0;
    public static int savedOffsetY = 0;
    private static byte savedUnitRank1 = -1;
    private static byte savedUnitRank2 = -1;
    private static byte savedUnitRank3 = -1;
    private static boolean actionConfirmed = false;
    private static int animStep;
    private static int animStart;
    private static int animFrames;
    /**
     * Five x,y offsets each, with x from -2 to 2. The two patterns alternate y between 0 and 1 in
     * opposite phase.
     */
    private static byte[][] wavePatternA = new byte[][]{{-2, 1}, {-1, 0}, {0, 1}, {1, 0}, {2, 1}};
    private static byte[][] wavePatternB = new byte[][]{{-2, 0}, {-1, 1}, {0, 0}, {1, 1}, {2, 0}};

    private void handleSaveSlot() {
        updateCounter();
        if (this.keyCounters[5] > this.pressThreshold || this.keyCounters[4] > this.pressThreshold) {
            // selections[65] picks the action: 0 saves, 1 loads. A save needs hasValidLayout.
            // Otherwise message 188 is shown in state 35.
            if (selections[65] == (byte) 0 && hasValidLayout()) {
                byte[] mapData = packMap();
                writeRecord(new StringBuffer().append("slot").append(selections[this.state]).toString(), mapData);
                probeSlots();
                this.state = 64;
                return;
            }
            messageText = this.texts[188];
            // returnStates[N] holds the state to go back to from state N. Key 6 below reads it the
            // same way.
            returnStates[35] = this.state;
            this.state = 35;
            if (selections[65] == (byte) 1) {
                // Game state is reset before the slot is opened. A missing slot shows message 180
                // in state 35.
                resetGameState();
                if (openStore(new StringBuffer().append("slot").append(selections[this.state]).toString())) {
                    loadMap(new StringBuffer().append("slot").append(selections[this.state]).toString());
                    this.state = 64;
                } else {
                    messageText = this.texts[180];
                    returnStates[35] = this.state;
                    this.state = 35;
                }
                return;
            }
        }
        if (this.keyCounters[6] > this.pressThreshold) {
            this.state = returnStates[this.state];
        }
    }

    private void handleAttackResolve() {
        if (this.keyCounters[10] > this.pressThreshold) {
            // hasUnit is tested first, so getUnit is never called for a target that is gone. A
            // target at 0 health or less is removed, and event 104 is raised in state 40.
            if (hasUnit(targetUnit) && getUnit(targetUnit).health <= (byte) 0) {
                removeUnit(targetUnit);
                resetCounters();
                attackPending = false;
                eventCode = 104;
                this.state = 40;
                awaitingInput = true;
            } else {
                resetCounters();
                statusText = null;
                attackPending = false;
                this.state = 2;
                awaitingInput = true;
            }
        }
    }

    private void updateCooldowns() {
        // Any of keys 4, 5 or 6 closes the text view back to state 2. Keys 0 and 1 scroll it.
        if (this.keyCounters[4] > this.pressThreshold) {
            this.state = 2;
        }
        if (this.keyCounters[5] > this.pressThreshold) {
            this.state = 2;
        }
        if (this.keyCounters[6] > this.pressThreshold) {
            this.state = 2;
        }
        if (this.keyCounters[0] > this.pressThreshold && scrollLine > (byte) 0) {
            scrollLine--;
        }
        if (this.keyCounters[1] > this.pressThreshold && textOverflow < 0) {
            scrollLine++;
        }
    }

    private void handleMenuAction() {
        // Key 6 while an animation runs (animStart nonzero) stops it. The next press starts a new
        // one at the current tick and opens state 46.
        if (this.keyCounters[6] > this.pressThreshold && animStart != 0) {
            animStart = 0;
        } else if (this.keyCounters[6] > this.pressThreshold && animStart == 0) {
            animStart = this.tick;
            animStep = 0;
            animFrames = 1;
            this.state = 46;
        } else if (this.keyCounters[5] > this.pressThreshold) {
            this.state = 3;
        }
    }

    private void handleTurnInput() {
        if (gameMode == (byte) 1) {
            if (this.keyCounters[6] > this.pressThreshold && animStart == 0) {
                // stage stays at most 16 while level keeps counting. Once level passes 16, the run
                // ends in state 75.
                if (stage + 1 <= 16) {
                    stage++;
                }
                level++;
                if (level <= 16) {
                    advanceState(level, (byte) 0);
                    return;
                }
                scrollLine = 0;
                this.state = 75;
            } else if (this.keyCounters[6] > this.pressThreshold && animStart != 0) {
                animStart = 0;
                animStep = 100;
                animFrames = 100;
            } else if (this.keyCounters[5] > this.pressThreshold) {
                animStart = 0;
                animStep = 0;
                animFrames = 1;
                this.state = 47;
            }
        } else if (gameMode == (byte) -2) {
            if (this.keyCounters[6] > this.pressThreshold && animStart == 0) {
                updateStageStats();
                buildSaveArray();
                if (soundPlayer != null) {
                    soundPlayer.stop();
                }
                this.state = 8;
            } else if (this.keyCounters[6] > this.pressThreshold && animStart != 0) {
                animStart = 0;
                animStep = 100;
                animFrames = 100;
            } else if (this.keyCounters[5] > this.pressThreshold) {
                this.state = 3;
            }
        }
    }

    private void handleCountdown() {
        // countdown is decremented only when key 6 is pressed, since && short-circuits. Starting
        // from 2, the first press goes to state 74 with 1 left, and the second reaches 0 and goes
        // to state 3.
        if (this.keyCounters[6] > this.pressThreshold && --countdown > 0) {
            this.state = 74;
        } else if (this.keyCounters[6] > this.pressThreshold) {
            this.state = 3;
        }
    }

    private void handleModeInput() {
        // scrollLine moves up while above 0, and moves down only while textOverflow is below zero.
        if (this.keyCounters[0] > this.pressThreshold && scrollLine > (byte) 0) {
            scrollLine--;
        }
        if (this.keyCounters[1] > this.pressThreshold && textOverflow < 0) {
            scrollLine++;
        }
        switch (gameMode) {
            case (byte) -4:
                if (this.keyCounters[6] > this.pressThreshold) {
                    // Key 6 continues only while both sides have points. If the rival is out it
                    // goes to state 75; if only the player is out, nothing happens.
                    if (rivalPoints > (short) 0 && playerPoints > (short) 0) {
                        returnStates[52] = this.state;
                        this.state = 52;
                    } else if (rivalPoints <= (short) 0) {
                        if (soundPlayer != null) {
                            soundPlayer.stop();
                        }
                        this.state = 75;
                    }
                }
                if (this.keyCounters[5] > this.pressThreshold) {
                    // Restores initialPlayerPoints and initialRivalPoints before saving and
                    // leaving.
                    playerPoints = initialPlayerPoints;
                    rivalPoints = initialRivalPoints;
                    if (gameMode == (byte) -4) {
                        buildSaveArray();
                    }
                    if (soundPlayer != null) {
                        soundPlayer.stop();
                    }
                    this.state = 8;
                }
                break;
            case (byte) -2:
                if (this.keyCounters[5] > this.pressThreshold) {
                    updateStageStats();
                    buildSaveArray();
                    if (soundPlayer != null) {
                        soundPlayer.stop();
                    }
                }
                if (this.keyCounters[6] > this.pressThreshold) {
                    animStart = this.tick;
                    animStep = 0;
                    animFrames = 1;
                    this.state = 46;
                }
                break;
            case (byte) -1:
                if (this.keyCounters[6] > this.pressThreshold) {
                    if (won) {
                        updateHighestStage();
                        buildSaveArray();
                        level++;
                        startNewGame2();
                    } else {
                        updateHighestStage();
                        buildSaveArray();
                        if (soundPlayer != null) {
                            soundPlayer.stop();
                        }
                        this.state = 8;
                    }
                }
                if (this.keyCounters[5] > this.pressThreshold) {
                    updateHighestStage();
                    buildSaveArray();
                    if (soundPlayer != null) {
                        soundPlayer.stop();
                    }
                    this.state = 8;
                }
                break;
            case (byte) 1:
                if (!won) {
                    if (this.keyCounters[6] > this.pressThreshold) {
                        updateStageStats();
                        buildSaveArray();
                        roundCounter = 0;
                        advanceState(level, (byte) 0);
                    } else if (this.keyCounters[5] > this.pressThreshold) {
                        updateStageStats();
                        buildSaveArray();
                        if (soundPlayer != null) {
                            soundPlayer.stop();
                        }
                        this.state = 8;
                    }
                } else if (this.keyCounters[6] > this.pressThreshold) {
                    updateStageStats();
                    // Ranks of units 1 to 3 (-1 if absent) are recorded before buildSaveArray
                    // runs.
                    savedUnitRank1 = hasUnit((byte) 1) ? getUnit((byte) 1).rank : (byte) -1;
                    savedUnitRank2 = hasUnit((byte) 2) ? getUnit((byte) 2).rank : (byte) -1;
                    savedUnitRank3 = hasUnit((byte) 3) ? getUnit((byte) 3).rank : (byte) -1;
                    buildSaveArray();
                    animStart = this.tick;
                    animStep = 0;
                    animFrames = 1;
                    this.state = 47;
                } else if (this.keyCounters[5] > this.pressThreshold) {
                    // This path advances stage (capped at 16), saves, and then resets the game
                    // state.
                    if (stage + 1 <= 16) {
                        stage++;
                    }
                    updateStageStats();
                    savedUnitRank1 = hasUnit((byte) 1) ? getUnit((byte) 1).rank : (byte) -1;
                    savedUnitRank2 = hasUnit((byte) 2) ? getUnit((byte) 2).rank : (byte) -1;
                    savedUnitRank3 = hasUnit((byte) 3) ? getUnit((byte) 3).rank : (byte) -1;
                    buildSaveArray();
                    resetGameState();
                    if (soundPlayer != null) {
                        soundPlayer.stop();
                    }
                    this.state = 8;
                }
                break;
            default:
                break;
        }
        // This check runs after the switch for every mode. Key 5 therefore always ends in state 8
        // with sound stopped, even where a case already handled it.
        if (this.keyCounters[5] > this.pressThreshold) {
            if (soundPlayer != null) {
                soundPlayer.stop();
            }
            this.state = 8;
        }
    }

    private void startMove() {
        if (this.keyCounters[0] > this.repeatThreshold) {
            moveCursorUp();
        }
        if (this.keyCounters[1] > this.repeatThreshold) {
            moveCursorDown();
        }
        if (this.keyCounters[3] > this.repeatThreshold) {
            moveCursorRight();
        }
        if (this.keyCounters[2] > this.repeatThreshold) {
            moveCursorLeft();
        }
        // Keys 4 and 5 both confirm. Modes up to 1 pay from playerFunds. In other modes only the
        // local side's versusFunds is charged.
        if (this.keyCounters[4] > this.pressThreshold || this.keyCounters[5] > this.pressThreshold) {
            if (gameMode <= (byte) 1) {
                playerFunds -= Unit.actionCosts[1][0];
            } else if (localTurn) {
                versusFunds -= Unit.actionCosts[1][1];
            }
            attackVariant = randomInt(2);
            animStep = 0;
            animFrames = 0;
            savedOffsetX = offsetX;
            savedOffsetY = offsetY;
            // The animation starts in the cursor column, either at the top edge (y 0) or just
            // below the map (mapHeight * 32, e.g. 320 for 10 rows). approachSide records which.
            animStartX = tileX * 32;
            int startY;
            if (randomInt(3) > 1) {
                BaseCanvas.approachSide = 1;
                startY = mapHeight * 32;
            } else {
                BaseCanvas.approachSide = 0;
                startY = 0;
            }
            animStartY = startY;
            awaitingInput = false;
            actionX = tileX;
            actionY = tileY;
            // Queued as code 33, x, y.
            commandQueue.add((byte) 33);
            commandQueue.add(tileX);
            commandQueue.add(tileY);
            this.state = 38;
        } else if (this.keyCounters[6] > this.pressThreshold) {
            animFrames = 0;
            animStep = 0;
            this.state = 2;
        }
    }

    private void startAttackPreview() {
        if (this.keyCounters[0] > this.repeatThreshold) {
            moveCursorUp();
        }
        if (this.keyCounters[1] > this.repeatThreshold) {
            moveCursorDown();
        }
        if (this.keyCounters[3] > this.repeatThreshold) {
            moveCursorRight();
        }
        if (this.keyCounters[2] > this.repeatThreshold) {
            moveCursorLeft();
        }
        if (this.keyCounters[4] > this.pressThreshold || this.keyCounters[5] > this.pressThreshold) {
            if (gameMode <= (byte) 1) {
                playerFunds -= Unit.actionCosts[2][0];
            } else if (localTurn) {
                versusFunds -= Unit.actionCosts[2][1];
            }
            attackVariant = randomInt(2);
            savedOffsetX = offsetX;
            savedOffsetY = offsetY;
            // The approach starts one tile left of the map (-32) or just past its right edge
            // (mapWidth * 32). Only the right-hand start preloads animFrames with the last index
            // of the chosen wave pattern, 4 for the five-step patterns.
            if (randomInt(3) <= 1) {
                BaseCanvas.approachSide = 0;
                animStartX = -32;
            } else {
                BaseCanvas.approachSide = 1;
                animStartX = mapWidth * 32;
                switch (attackVariant) {
                    case 0:
                        animFrames = wavePatternA.length - 1;
                        break;
                    case 1:
                        animFrames = wavePatternB.length - 1;
                        break;
                    default:
                        break;
                }
            }
            awaitingInput = false;
            actionX = tileX;
            actionY = tileY;
            // Entry layout is code 34, approach side, attack variant, x, y. Side and variant are
            // the same random draws used for the local animation.
            commandQueue.add((byte) 34);
            commandQueue.add((byte) BaseCanvas.approachSide);
            commandQueue.add((byte) attackVariant);
            commandQueue.add(tileX);
            commandQueue.add(tileY);
            this.state = 37;
        } else if (this.keyCounters[6] > this.pressThreshold) {
            this.state = 2;
        }
    }

    private void startWaitAction() {
        if (this.keyCounters[0] > this.repeatThreshold) {
            moveCursorUp();
        }
        if (this.keyCounters[1] > this.repeatThreshold) {
            moveCursorDown();
        }
        if (this.keyCounters[3] > this.repeatThreshold) {
            moveCursorRight();
        }
        if (this.keyCounters[2] > this.repeatThreshold) {
            moveCursorLeft();
        }
        if (this.keyCounters[4] > this.pressThreshold || this.keyCounters[5] > this.pressThreshold) {
            if (gameMode <= (byte) 1) {
                playerFunds -= Unit.actionCosts[0][0];
            } else if (localTurn) {
                versusFunds -= Unit.actionCosts[0][1];
            }
            // Uses cost row 0 of actionCosts. Code 38 carries the target count cast to one byte,
            // followed by x and y.
            int targets = collectTargets(false, 0);
            commandQueue.add((byte) 38);
            commandQueue.add((byte) targets);
            commandQueue.add(tileX);
            commandQueue.add(tileY);
            animFrames = 0;
            animStep = 0;
            this.state = 30;
        } else if (this.keyCounters[6] > this.pressThreshold) {
            animFrames = 0;
            animStep = 0;
            this.state = 2;
        }
    }

    private void handleCursorInput() {
        if (this.keyCounters[6] > this.pressThreshold) {
            returnStates[25] = this.state;
            this.state = 25;
        }
        if (this.keyCounters[7] > this.pressThreshold) {
            // cycle backwards to the previous selectable own unit
            int index = this.units.length - 1;
            if (selectedUnit != (byte) -1) {
                index = indexOfUnit(selectedUnit);
            }
            // The loop ends only on an existing own unit that has not acted and is not type 16.
            // Null slots and other units are skipped, and the search wraps to the last slot.
            do {
                if (--index >= 0) {
                    selectedUnit = (byte) -1;
                    if (this.units[index] == null) {
                        continue;
                    }
                } else {
                    index = this.units.length - 1;
                    if (this.units[index] == null) {
                        continue;
                    }
                }
                selectedUnit = this.units[index].id;
            } while (!hasUnit(selectedUnit) || getUnit(selectedUnit).isEnemy || this.units[index] == null
                    || getUnit(selectedUnit).hasActed || getUnit(selectedUnit).type == (byte) 16);
            // The unit is marked selected and its range built only on the local turn. Otherwise
            // the cursor just jumps to it.
            if (localTurn) {
                unitSelected = true;
                if (!getUnit(selectedUnit).hasMoved) {
                    buildMoveRange();
                } else {
                    moveRange.clear();
                }
            }
            tileX = getUnit(selectedUnit).x;
            tileY = getUnit(selectedUnit).y;
        }
        if (this.keyCounters[8] > this.pressThreshold) {
            // cycle forwards to the next selectable own unit
            int index2 = -1;
            if (selectedUnit != (byte) -1) {
                index2 = indexOfUnit(selectedUnit);
            }
            // Same rule as the backward cycle, but moving forwards and wrapping to slot 0.
            do {
                index2++;
                if (index2 < this.units.length) {
                    selectedUnit = (byte) -1;
                    if (this.units[index2] == null) {
                        continue;
                    }
                } else {
                    index2 = 0;
                    if (this.units[0] == null) {
                        continue;
                    }
                }
                selectedUnit = this.units[index2].id;
            } while (!hasUnit(selectedUnit) || getUnit(selectedUnit).isEnemy || this.units[index2] == null
                    || getUnit(selectedUnit).hasActed || getUnit(selectedUnit).type == (byte) 16);
            if (localTurn) {
                unitSelected = true;
                if (!getUnit(selectedUnit).hasMoved) {
                    buildMoveRange();
                } else {
                    moveRange.clear();
                }
            }
            tileX = getUnit(selectedUnit).x;
            tileY = getUnit(selectedUnit).y;
        }
        // Key 9 opens state 27 in modes below 3, and in mode 3 only on the local turn.
        if ((this.keyCounters[9] > this.pressThreshold && gameMode < (byte) 3) || (this.keyCounters[9] > this.pressThreshold && gameMode == (byte) 3 && localTurn)) {
            returnStates[27] = this.state;
            this.state = 27;
        }
        if (this.keyCounters[5] > this.pressThreshold) {
            scrollLine = 0;
            returnStates[24] = this.state;
            this.state = 24;
        }
        if (this.keyCounters[0] > this.repeatThreshold) {
            moveCursorUp();
        }
        if (this.keyCounters[1] > this.repeatThreshold) {
            moveCursorDown();
        }
        if (this.keyCounters[3] > this.repeatThreshold) {
            moveCursorRight();
        }
        if (this.keyCounters[2] > this.repeatThreshold) {
            moveCursorLeft();
        }
        // Key 4 acts on the cursor tile. A unit is picked only when the view has settled on that
        // tile, the same rule the cursor movement uses.
        if (this.keyCounters[4] > this.pressThreshold) {
            // 127 in the grids marks a tile without a unit
            if (!unitSelected && unitIdGrid[tileX][tileY] != (byte) 127 && hasUnit(unitIdGrid[tileX][tileY])
                    && !getUnit(unitIdGrid[tileX][tileY]).isEnemy && !getUnit(unitIdGrid[tileX][tileY]).hasActed
                    && scrollX + offsetX == tileX * 32 && scrollY + offsetY == tileY * 32) {
                // In mode 3, picking is blocked while it is not the local turn.
                if (gameMode == (byte) 3 && !localTurn) {
                    return;
                }
                selectedUnit = unitIdGrid[tileX][tileY];
                unitSelected = true;
                // A type 16 unit can be tapped but never stays selected.
                if (unitTypeGrid[tileX][tileY] == (byte) 16) {
                    selectedUnit = (byte) -1;
                    return;
                }
                if (!getUnit(selectedUnit).hasMoved && getUnit(unitIdGrid[tileX][tileY]).type != (byte) 16) {
                    buildMoveRange();
                    return;
                }
                moveRange.clear();
                return;
            }
            if (!unitSelected && unitIdGrid[tileX][tileY] != (byte) 127 && hasUnit(unitIdGrid[tileX][tileY])
                    && getUnit(unitIdGrid[tileX][tileY]).isEnemy
                    && scrollX + offsetX == tileX * 32 && scrollY + offsetY == tileY * 32) {
                if (moveRange != null) {
                    moveRange.clear();
                    return;
                }
            } else if (unitSelected && hasUnit(selectedUnit) && unitTypeGrid[tileX][tileY] == (byte) 127
                    && selectedUnit != (byte) -1 && getUnit(selectedUnit).type != (byte) 16) {
                if (hasUnit(selectedUnit) && !getUnit(selectedUnit).hasMoved && containsPair(tileX, tileY)) {
                    actionConfirmed = false;
                    movingUnit = selectedUnit;
                    // The move is applied locally before it is queued. The entry is code 14, two
                    // zero bytes, unit id, x, y: six bytes in that order.
                    moveUnit(selectedUnit, tileX, tileY, false);
                    moveRange.clear();
                    this.state = 31;
                    commandQueue.add((byte) 14);
                    commandQueue.add((byte) 0);
                    commandQueue.add((byte) 0);
                    commandQueue.add(selectedUnit);
                    commandQueue.add(tileX);
                    commandQueue.add(tileY);
                    return;
                }
            } else {
                // The checks run in order: repair by types 7 to 9, reinforce by types 10 to 12,
                // attack on an enemy, then reselect another own unit. Anything else drops the
                // selection.
                if (unitSelected && hasUnit(selectedUnit) && hasUnit(unitIdGrid[tileX][tileY])
                        && !getUnit(unitIdGrid[tileX][tileY]).isEnemy && !getUnit(unitIdGrid[tileX][tileY]).hasActed
                        && getUnit(unitIdGrid[tileX][tileY]).canBeSupported()
                        && isTargetInRange(selectedUnit, unitIdGrid[tileX][tileY]) && selectedUnit != (byte) -1
                        && selectedUnit != unitIdGrid[tileX][tileY]
                        && (getUnit(selectedUnit).type == (byte) 7 || getUnit(selectedUnit).type == (byte) 8
                        || getUnit(selectedUnit).type == (byte) 9)) {
                    // Queued as code 30, actor, target before the repair is applied, and the
                    // selection is then cleared.
                    commandQueue.add((byte) 30);
                    commandQueue.add(selectedUnit);
                    commandQueue.add(unitIdGrid[tileX][tileY]);
                    repairUnit(selectedUnit, unitIdGrid[tileX][tileY]);
                    actionConfirmed = false;
                    selectedUnit = (byte) -1;
                    unitSelected = false;
                    return;
                }
                if (unitSelected && hasUnit(selectedUnit) && hasUnit(unitIdGrid[tileX][tileY])
                        && !getUnit(unitIdGrid[tileX][tileY]).isEnemy && !getUnit(unitIdGrid[tileX][tileY]).hasActed
                        && getUnit(unitIdGrid[tileX][tileY]).canBeSupported()
                        && isTargetInRange(selectedUnit, unitIdGrid[tileX][tileY]) && selectedUnit != (byte) -1
                        && selectedUnit != unitIdGrid[tileX][tileY]
                        && (getUnit(selectedUnit).type == (byte) 10 || getUnit(selectedUnit).type == (byte) 11
                        || getUnit(selectedUnit).type == (byte) 12)) {
                    // Queued as code 31, actor, target before the reinforce is applied, and the
                    // selection is then cleared.
                    commandQueue.add((byte) 31);
                    commandQueue.add(selectedUnit);
                    commandQueue.add(unitIdGrid[tileX][tileY]);
                    reinforceUnit(selectedUnit, unitIdGrid[tileX][tileY]);
                    actionConfirmed = false;
                    selectedUnit = (byte) -1;
                    unitSelected = false;
                    return;
                }
                if (unitSelected && hasUnit(selectedUnit) && hasUnit(unitIdGrid[tileX][tileY])
                        && getUnit(unitIdGrid[tileX][tileY]).isEnemy && selectedUnit != (byte) -1) {
                    // Queued as code 7, actor, target. Unlike repair and reinforce, the selection
                    // is left as it is after an attack.
                    commandQueue.add((byte) 7);
                    commandQueue.add(selectedUnit);
                    commandQueue.add(unitIdGrid[tileX][tileY]);
                    attackUnit(selectedUnit, unitIdGrid[tileX][tileY]);
                    actionConfirmed = false;
                } else if (unitSelected && hasUnit(unitIdGrid[tileX][tileY])
                        && !getUnit(unitIdGrid[tileX][tileY]).hasActed && !getUnit(unitIdGrid[tileX][tileY]).isEnemy) {
                    if (selectedUnit == unitIdGrid[tileX][tileY]) {
                        selectedUnit = (byte) -1;
                        unitSelected = false;
                        return;
                    }
                    selectedUnit = unitIdGrid[tileX][tileY];
                    unitSelected = true;
                    if (unitTypeGrid[tileX][tileY] == (byte) 16) {
                        selectedUnit = (byte) -1;
                        return;
                    }
                    if (!getUnit(selectedUnit).hasMoved && getUnit(unitIdGrid[tileX][tileY]).type != (byte) 16) {
                        buildMoveRange();
                        return;
                    }
                    moveRange.clear();
                    return;
                }
                // Confirming on any other tile clears the selection.
                unitSelected = false;
                selectedUnit = (byte) -1;
            }
        }
    }

    // Collects the reachable tiles of the selected unit in a diamond around it.
    private void buildMoveRange() {
        byte moveCost;
        moveRange = new ByteList();
        int foundCurrentRow = 0;
        // Terrain matched by isInRange(..., 24, 39) cuts movement to a single step for every unit
        // type except 30 and 31.
        if (isInRange((int) terrainGrid[getUnit(selectedUnit).x][getUnit(selectedUnit).y], 24, 39) && getUnit(selectedUnit).type != (byte) 31 && getUnit(selectedUnit).type != (byte) 30) {
            moveCost = (byte) 1;
        } else {
            moveCost = getUnit(selectedUnit).movePoints;
        }

        byte cx = getUnit(selectedUnit).x;
        byte cy = getUnit(selectedUnit).y;
        int xRadius = 0;
        byte row = (byte) (cy - moveCost);
        // The row loop runs from cy - moveCost to cy + moveCost. The half-width grows by one per
        // row until the unit's own row and then shrinks, which traces a diamond. For moveCost 2 at
        // (5,5), rows 3 to 7 get half-widths 0, 1, 2, 1, 0.
        while (row <= (byte) (cy + moveCost)) {
            byte col = (byte) (cx - xRadius);
            while (col <= (byte) (cx + xRadius)) {
                // Row and column are bytes and can fall below zero or past the map edge near
                // borders, so only tiles inside the map are tried.
                if (col < mapWidth && col >= (byte) 0 && row < mapHeight && row >= (byte) 0) {
                    findPath(selectedUnit, (int) col, (int) row);
                    // the path holds x,y pairs, so half its size is the number of steps
                    if (attackResult.size > 0 && attackResult.size / 2 <= moveCost) {
                        moveRange.add(col);
                        moveRange.add(row);
                    }

                    // The unit's own tile indexes terrainGrid above, so it is on the map and this
                    // fires on the centre row. The shrink starts on the row after it.
                    if (row == cy) {
                        foundCurrentRow = 1;
                    }
                }
                col = (byte) (col + 1);
            }

            if (foundCurrentRow == 0) {
                xRadius++;
            } else {
                xRadius--;
            }

            row = (byte) (row + 1);
        }
    }

    public final void hideNotify() {
        // Clears all 11 key counters so a key held when the canvas was hidden does not stay
        // pressed.
        for (int i3 = 0; i3 < 11; i3++) {
            this.keyCounters[i3] = (byte) 0;
        }
    }

    public GameScreen() {
        loadImages();
        viewCols = (byte) 8;
        viewRows = (byte) 8;
        // The text resource name is built from the language table as "/text_" + entry + ".txt".
        this.texts = JTF.loadText(new StringBuffer().append("/text_").append(Unit.languages[languageIndex][1]).append(".txt").toString());
        this.keyCounters = new byte[11];
        for (int i3 = 0; i3 < 11; i3++) {
            this.keyCounters[i3] = (byte) 0;
        }
        // Seeded from the clock, so random draws differ between runs.
        this.random = new Random(System.currentTimeMillis());
        this.blankImage = Image.createImage(1, 1);
        loadLogoImage(0);
    }

    private static void moveCursorLeft() {
        if (tileX > 0) {
            // The cursor steps only once the view has settled exactly on its current tile. Tiles
            // are 32 pixels, so tileX 3 needs scrollX + offsetX == 96. A held key cannot run ahead
            // of the scroll.
            if (scrollX + offsetX == tileX * 32) {
                tileX--;
            }
        }
    }

    private static void moveCursorRight() {
        if (tileX < mapWidth - 1) {
            // Same settle rule as moveCursorLeft.
            if (scrollX + offsetX == tileX * 32) {
                tileX++;
            }
        }
    }

    private static void moveCursorUp() {
        if (tileY > 0) {
            // Same settle rule on the vertical axis.
            if (scrollY + offsetY == tileY * 32) {
                tileY--;
            }
        }
    }

    private static void moveCursorDown() {
        if (tileY < mapHeight - 1) {
            // Same settle rule on the vertical axis.
            if (scrollY + offsetY == tileY * 32) {
                tileY++;
            }
        }
    }

    public final void paint(Graphics graphics) {
        paintState(graphics);
    }
}
