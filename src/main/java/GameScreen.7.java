/**
 * This screen interprets unit action scripts and resolves attacks, repairs, reinforcements and
 * unit removal on a column-major map grid.
 */
public final class GameScreen extends BaseCanvas implements Runnable {
    /**
     * The grids are indexed [column][row], as in unitGrid[col][row]. removeUnit writes 127 into
     * terrainGrid and unitGrid to mark an empty cell.
     */
    private static byte[][] tileTypes = null;
    private static byte[][] terrainGrid = null;
    private static byte[][] unitGrid = null;
    private static byte[][] tileFlags = null;
    private static boolean[] visited = null;
    private static short[] moveCosts = null;
    private static int scriptIndex = 0;
    private static byte mapWidth = 0;
    private static byte mapHeight = 0;
    private static byte stage = 1;
    private static byte subStage = 1;
    private static int bonusPoints = 0;
    private static byte screenState = 0;
    private static short cursorX = 45;
    private static short agility = 45;
    private static boolean alertShown = false;
    private static int[] scores = null;
    private static ByteList commandBuffer = new ByteList();
    private static byte level = 0;
    private ByteList actionQueue = null;
    private boolean animating = false;
    private Unit[] units = null;
    private boolean busy = false;
    private static byte mode = 0;
    private boolean canMove = false;
    private static boolean finished = false;
    private static boolean flagged = false;
    private static boolean soundOn = true;
    private static boolean paused = false;
    private static byte currentLevel = 0;
    private ByteList enemyList = null;
    private static byte tileX = 0;
    private static byte tileY = 0;
    private static byte cursorCol = 0;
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
    private static short bestScore = 0;
    private static short bestTime2 = 0;
    private static boolean playerTurn = true;
    private static int delay = 500000;
    private static byte[] buffer = new byte[17];
    private static boolean attackDone = false;
    private static boolean canSubmit = false;
    private static int lastTick = 0;
    private static int bestTime = 0;

    private void runScript(byte phase) {
        // Every run interprets the queue from its first byte.
        scriptIndex = 0;

        // Any exception thrown in here ends the run silently. The steps after the loop, end-turn
        // and the screen-27 switch, are then skipped.
        try {
            // The order of these checks matters because several of them write canSubmit and the
            // last write wins. For example, true from the first submit check is cleared by the
            // alert or level check and set again if hasDoneUnit is false. Several messages can be
            // shown in one run.
            if (this.animating && gameMode <= 1) {
                finished = this.hasStartMarker();
                if (!this.hasUnitsToMove()) {
                    this.showMessage(29);
                }

                if (this.noEnemiesLeft() && this.allAlliesReady()) {
                    canSubmit = true;
                    this.showMessage(33);
                }

                // This uses integer division, so it is true for any delay below 22, e.g. 21 / 22
                // is 0. With the starting value 500000 it is false.
                if (alertShown && delay / 22 <= 0) {
                    canSubmit = false;
                    this.showMessage(36);
                }

                // level is a byte, so this holds only when level is exactly 127.
                if (level >= 127) {
                    canSubmit = false;
                    this.showMessage(36);
                }

                if (!this.allAlliesReady()) {
                    this.showMessage(31);
                }

                if (!this.hasDoneUnit()) {
                    canSubmit = true;
                    this.showMessage(32);
                }
            } else if (this.animating) {
                if (!this.hasUnitsToMove()) {
                    this.showMessage(29);
                }

                if (!this.hasDoneUnit()) {
                    canSubmit = true;
                    this.showMessage(32);
                }
            }

            // Interpret the action script: each opcode is followed by its byte arguments.
            while (scriptIndex < this.actionQueue.size && !this.busy) {
                byte x;
                byte y;
                byte b1;
                byte type2;
                byte rawVal;
                // Each case advances scriptIndex past the opcode and exactly the bytes it reads.
                // The slot each byte takes in handleCommand differs per opcode: for example,
                // opcode 4 reads x, y, b1 but passes y and b1 ahead of x.
                switch(this.actionQueue.get(scriptIndex)) {
                    case 1:
                        ++scriptIndex;
                        x = this.actionQueue.get(scriptIndex);
                        ++scriptIndex;
                        y = this.actionQueue.get(scriptIndex);
                        ++scriptIndex;
                        b1 = this.actionQueue.get(scriptIndex);
                        ++scriptIndex;
                        type2 = this.actionQueue.get(scriptIndex);
                        ++scriptIndex;
                        rawVal = this.actionQueue.get(scriptIndex);
                        ++scriptIndex;
                        this.handleCommand(phase, (byte)1, x, (byte)0, y, b1, type2, rawVal, (byte)0, (byte)0, (byte)0);
                        break;

                    case 2:
                        ++scriptIndex;
                        rawVal = this.actionQueue.get(scriptIndex);
                        ++scriptIndex;
                        this.handleCommand(phase, (byte)2, rawVal, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0);
                        break;

                    case 4:
                        ++scriptIndex;
                        x = this.actionQueue.get(scriptIndex);
                        ++scriptIndex;
                        y = this.actionQueue.get(scriptIndex);
                        ++scriptIndex;
                        b1 = this.actionQueue.get(scriptIndex);
                        ++scriptIndex;
                        this.handleCommand(phase, (byte)4, (byte)0, (byte)0, y, b1, (byte)0, (byte)0, x, (byte)0, (byte)0);
                        break;

                    case 5:
                        ++scriptIndex;
                        x = this.actionQueue.get(scriptIndex);
                        ++scriptIndex;
                        y = this.actionQueue.get(scriptIndex);
                        ++scriptIndex;
                        b1 = this.actionQueue.get(scriptIndex);
                        ++scriptIndex;
                        type2 = this.actionQueue.get(scriptIndex);
                        ++scriptIndex;
                        rawVal = this.actionQueue.get(scriptIndex);
                        ++scriptIndex;
                        this.handleCommand(phase, (byte)5, y, (byte)0, (byte)0, (byte)0, b1, type2, x, rawVal, (byte)0);
                        break;

                    case 6:
                        ++scriptIndex;
                        rawVal = this.actionQueue.get(scriptIndex);
                        ++scriptIndex;
                        this.handleCommand(phase, (byte)6, rawVal, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0);
                        break;

                    case 7:
                        ++scriptIndex;
                        x = this.actionQueue.get(scriptIndex);
                        ++scriptIndex;
                        y = this.actionQueue.get(scriptIndex);
                        ++scriptIndex;
                        this.handleCommand(phase, (byte)7, x, y, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0);
                        break;

                    case 14:
                        ++scriptIndex;
                        x = this.actionQueue.get(scriptIndex);
                        ++scriptIndex;
                        // The conditional opcodes (14, 15, 16, 21, 23) pass control to
                        // executeOpcode when the test holds and to skipInstruction otherwise. This
                        // comparison is signed, so an argument byte of -128 always passes.
                        if (level >= x) {
                            this.executeOpcode(phase, (byte)2);
                        } else {
                            this.skipInstruction();
                        }
                        break;

                    case 15:
                        ++scriptIndex;
                        x = this.actionQueue.get(scriptIndex);
                        ++scriptIndex;
                        if (!this.hasUnit(x)) {
                            this.executeOpcode(phase, (byte)2);
                        } else {
                            this.skipInstruction();
                        }
                        break;

                    case 16:
                        ++scriptIndex;
                        x = this.actionQueue.get(scriptIndex);
                        ++scriptIndex;
                        y = this.actionQueue.get(scriptIndex);
                        ++scriptIndex;
                        b1 = this.actionQueue.get(scriptIndex);
                        ++scriptIndex;
                        type2 = this.actionQueue.get(scriptIndex);
                        ++scriptIndex;
                        rawVal = this.actionQueue.get(scriptIndex);
                        ++scriptIndex;
                        // hasUnit is tested first, so isBlockedAt is only reached for an id that
                        // is present.
                        if (this.hasUnit(x) && this.isBlockedAt(x, y, b1, type2, rawVal)) {
                            this.executeOpcode(phase, (byte)6);
                        } else {
                            this.skipInstruction();
                        }
                        break;

                    case 21:
                        ++scriptIndex;
                        x = this.actionQueue.get(scriptIndex);
                        ++scriptIndex;
                        y = this.actionQueue.get(scriptIndex);
                        ++scriptIndex;
                        b1 = this.actionQueue.get(scriptIndex);
                        ++scriptIndex;
                        type2 = this.actionQueue.get(scriptIndex);
                        ++scriptIndex;
                        if (this.hasEnemyAt(x, y, b1, type2)) {
                            this.executeOpcode(phase, (byte)5);
                        } else {
                            this.skipInstruction();
                        }
                        break;

                    case 23:
                        ++scriptIndex;
                        x = this.actionQueue.get(scriptIndex);
                        ++scriptIndex;
                        y = this.actionQueue.get(scriptIndex);
                        ++scriptIndex;
                        b1 = this.actionQueue.get(scriptIndex);
                        ++scriptIndex;
                        type2 = this.actionQueue.get(scriptIndex);
                        ++scriptIndex;
                        if (this.hasFriendlyAt(x, y, b1, type2)) {
                            this.executeOpcode(phase, (byte)5);
                        } else {
                            this.skipInstruction();
                        }
                        break;

                    case 24:
                        ++scriptIndex;
                        x = this.actionQueue.get(scriptIndex);
                        ++scriptIndex;
                        y = this.actionQueue.get(scriptIndex);
                        ++scriptIndex;
                        this.handleCommand(phase, (byte)24, x, (byte)0, (byte)0, (byte)0, y, (byte)0, (byte)0, (byte)0, (byte)0);
                        break;

                    case 25:
                        ++scriptIndex;
                        this.handleCommand(phase, (byte)25, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0);
                        break;

                    case 27:
                        ++scriptIndex;
                        x = this.actionQueue.get(scriptIndex);
                        ++scriptIndex;
                        this.handleCommand(phase, (byte)27, x, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0);
                        break;

                    case 28:
                        ++scriptIndex;
                        this.handleCommand(phase, (byte)28, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0);
                        break;

                    case 29:
                        ++scriptIndex;
                        x = this.actionQueue.get(scriptIndex);
                        ++scriptIndex;
                        // This rewrites the opcode byte to 2 and steps back onto it, so the entry
                        // is read again as opcode 2 with the same one-byte argument. Only the
                        // first pass sees 29; nothing here writes 29 back.
                        this.actionQueue.set(scriptIndex - 2, 2);
                        scriptIndex -= 2;
                        this.handleCommand(phase, (byte)29, x, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0);
                        break;

                    case 30:
                        ++scriptIndex;
                        x = this.actionQueue.get(scriptIndex);
                        ++scriptIndex;
                        y = this.actionQueue.get(scriptIndex);
                        ++scriptIndex;
                        this.handleCommand(phase, (byte)30, x, y, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0);
                        break;

                    case 31:
                        ++scriptIndex;
                        x = this.actionQueue.get(scriptIndex);
                        ++scriptIndex;
                        y = this.actionQueue.get(scriptIndex);
                        ++scriptIndex;
                        this.handleCommand(phase, (byte)31, x, y, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0);
                        break;

                    case 32:
                        ++scriptIndex;
                        this.handleCommand(phase, (byte)32, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0);
                        break;

                    case 33:
                        ++scriptIndex;
                        x = this.actionQueue.get(scriptIndex);
                        ++scriptIndex;
                        y = this.actionQueue.get(scriptIndex);
                        ++scriptIndex;
                        this.handleCommand(phase, (byte)33, (byte)0, (byte)0, (byte)0, (byte)0, x, y, (byte)0, (byte)0, (byte)0);
                        break;

                    case 34:
                        ++scriptIndex;
                        x = this.actionQueue.get(scriptIndex);
                        ++scriptIndex;
                        y = this.actionQueue.get(scriptIndex);
                        ++scriptIndex;
                        b1 = this.actionQueue.get(scriptIndex);
                        ++scriptIndex;
                        type2 = this.actionQueue.get(scriptIndex);
                        ++scriptIndex;
                        this.handleCommand(phase, (byte)34, y, (byte)0, x, (byte)0, b1, type2, (byte)0, (byte)0, (byte)0);
                        break;

                    case 35:
                        ++scriptIndex;
                        x = this.actionQueue.get(scriptIndex);
                        ++scriptIndex;
                        this.handleCommand(phase, (byte)35, x, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0);
                        break;

                    case 36:
                        ++scriptIndex;
                        this.handleCommand(phase, (byte)36, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0);
                        break;

                    case 38:
                        ++scriptIndex;
                        x = this.actionQueue.get(scriptIndex);
                        ++scriptIndex;
                        y = this.actionQueue.get(scriptIndex);
                        ++scriptIndex;
                        b1 = this.actionQueue.get(scriptIndex);
                        ++scriptIndex;
                        this.handleCommand(phase, (byte)38, x, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, y, b1);
                        break;

                    case 44:
                        ++scriptIndex;
                        this.handleCommand(phase, (byte)44, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0);
                        break;

                    case 45:
                        ++scriptIndex;
                        x = this.actionQueue.get(scriptIndex);
                        ++scriptIndex;
                        // This is the same one-time rewrite as opcode 29. From now on the entry is
                        // opcode 2 with the same argument, read again from its start.
                        this.actionQueue.set(scriptIndex - 2, 2);
                        scriptIndex -= 2;
                        this.handleCommand(phase, (byte)45, x, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0);
                        break;

                    case 46:
                        ++scriptIndex;
                        this.handleCommand(phase, (byte)46, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0);
                        break;

                    case 47:
                        ++scriptIndex;
                        x = this.actionQueue.get(scriptIndex);
                        ++scriptIndex;
                        this.handleCommand(phase, (byte)47, x, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0);
                }
            }

            // The turn is ended only by a phase-1 run, and only when level is above 1.
            if (level > 1 && phase == 1) {
                this.sendEndTurn();
            }

            // animating is set only after the script has run, so the status checks at the top
            // first run on the call after a phase-2 run.
            if (phase == 2) {
                this.animating = true;
            }

            if (this.shouldAutoEndTurn()) {
                // The screen that was pending is saved first so that screen 27 has one to return
                // to. Overwriting pendingScreen first would lose it.
                BaseCanvas.returnScreens[27] = super.pendingScreen;
                super.pendingScreen = 27;
            }
        } catch (Exception ex) {
        }

    }

    private boolean isGroupOne(byte unitId) {
        // Type 17 falls in none of the three groups.
        return isInRange(this.getUnit(unitId).type, 1, 16);
    }

    private boolean isGroupTwo(byte unitId) {
        return isInRange(this.getUnit(unitId).type, 18, 29);
    }

    private boolean isGroupThree(byte unitId) {
        return isInRange(this.getUnit(unitId).type, 30, 36);
    }

    private String getUnitName(byte unitId) {
        // The name is chosen by id, not by unit type, and several ids share one text entry. Any id
        // outside 1 to 32 gives null.
        switch(unitId) {
            case 1:
            case 2:
            case 13:
                return super.textTable[106];

            case 3:
            case 4:
            case 14:
                return super.textTable[107];

            case 5:
            case 6:
            case 15:
                return super.textTable[108];

            case 7:
            case 8:
            case 9:
                return super.textTable[109];

            case 10:
            case 11:
            case 12:
                return super.textTable[110];

            case 16:
                return super.textTable[17];

            case 17:
                return super.textTable[16];

            case 18:
            case 19:
            case 20:
                return super.textTable[111];

            case 21:
            case 22:
            case 23:
                return super.textTable[112];

            case 24:
            case 25:
            case 26:
                return super.textTable[113];

            case 27:
            case 28:
            case 29:
                return super.textTable[114];

            case 30:
            case 31:
            case 32:
                return super.textTable[115];

            default:
                return null;
        }
    }

    private void attackUnit(byte attacker, byte target) {
        if (this.hasUnit(attacker) && this.hasUnit(target)) {
            byte ax = this.getUnit(attacker).x;
            byte ay = this.getUnit(attacker).y;
            byte tx = this.getUnit(target).x;
            byte ty = this.getUnit(target).y;
            boolean upward = false;
            byte range = this.getUnit(attacker).range;
            int step = 0;

            // Scan a diamond around the attacker: it widens up to the attacker's row and narrows after it.
            for (byte row = (byte)(ay - range); row <= (byte)(ay + range); ++row) {
                // Rows run from ay - range to ay + range, and each row spans ax - step to ax +
                // step. With range 2 the widths are 1, 3, 5, 3, 1, which is the 13 cells within
                // Manhattan distance 2. Off-map cells fail the bounds test and are skipped.
                for (byte col = (byte)(ax - step); col <= (byte)(ax + step); ++col) {
                    if (col < mapWidth && col >= 0 && row < mapHeight && row >= 0 && this.hasUnit(unitGrid[col][row])) {
                        // The narrowing starts only when an occupied cell is found in the
                        // attacker's row. If none is found there, step keeps growing past that
                        // row.
                        if (row == ay) {
                            upward = true;
                        }

                        // At most one hit happens here. An attacker of type 16, or one that has
                        // already acted, never fires, and a target outside the diamond is ignored
                        // without any message.
                        if (tx == col && ty == row && this.getUnit(attacker).type != 16 && !this.getUnit(attacker).acted) {
                            this.setDirection(attacker, this.getUnit(target).x, this.getUnit(target).y);
                            actorType = this.getUnit(attacker).type;
                            actorIndex = attacker;
                            burstCounter = this.getUnit(target).type;
                            activeUnit = target;
                            // A target on tile type 48 or 49 takes no damage and gets an empty
                            // message, unless isGroupThree holds for it.
                            if ((tileTypes[tx][ty] == 48 || tileTypes[tx][ty] == 49) && !this.isGroupThree(target)) {
                                message = "";
                            } else if (isInRange(burstCounter, 1, 16)) {
                                this.getUnit(target).takeDamage(this.getUnit(attacker).primaryAttack);
                                message = "-" + Integer.toString(this.getUnit(attacker).primaryAttack);
                            } else {
                                this.getUnit(target).takeDamage(this.getUnit(attacker).secondaryAttack);
                                message = "-" + Integer.toString(this.getUnit(attacker).secondaryAttack);
                            }

                            // This is the column times 32, e.g. column 3 gives 96. The y value is
                            // always 104, whatever the target row is.
                            dragStartX = tx * 32;
                            ammoCount = 104;
                            animX = dragStartX;
                            animY = ammoCount;
                            attackDone = true;
                            this.resetCounters();
                            this.getUnit(attacker).markActed(true);
                            // The frame tick is kept in bestTime and screen 7 is queued. The
                            // return below ends the scan so that one call resolves at most one
                            // attack.
                            bestTime = super.frameTick;
                            super.pendingScreen = 7;
                            return;
                        }
                    }
                }

                if (!upward) {
                    ++step;
                } else {
                    --step;
                }
            }

        }
    }

    private void removeUnit(byte unitId) {
        if (this.hasUnit(unitId)) {
            byte unitType = this.getUnit(unitId).type;
            StringBuffer text;
            switch(gameMode) {
                case -4:
                case -3:
                case -2:
                case -1:
                case 0:
                case 1:
                    if (this.getUnit(unitId).bonusReady && mode == 0) {
                        // Modes -4 through 1 award points only while mode is 0. mode is reset to 0
                        // afterwards either way.
                        bonusPoints += Unit.stats[unitType][1];
                        text = new StringBuffer();
                        message = text.append("+").append(Unit.stats[unitType][1]).append(super.textTable[105]).toString();
                    }

                    mode = 0;
                    // In mode -4 each removal lowers one of two counters, both starting at 45.
                    // isConfirmCode on the unit type picks which counter.
                    if (gameMode == -4) {
                        if (isConfirmCode(unitType)) {
                            --cursorX;
                        } else {
                            --agility;
                        }
                    }
                    break;
                case 2:
                    // Mode 2 credits the side whose turn it is: bestScore on the player's turn,
                    // bestTime2 otherwise.
                    if (this.getUnit(unitId).bonusReady) {
                        if (playerTurn) {
                            bestScore += Unit.stats[unitType][1];
                        } else {
                            bestTime2 += Unit.stats[unitType][1];
                        }

                        text = new StringBuffer();
                        message = text.append("+").append(Unit.stats[unitType][1]).append(super.textTable[105]).toString();
                    }
                    break;
                case 3:
                    // Mode 3 ignores bonusReady and always builds the message, but adds to
                    // bestScore only on the player's turn.
                    if (playerTurn) {
                        bestScore += Unit.stats[unitType][1];
                    }

                    text = new StringBuffer();
                    message = text.append("+").append(Unit.stats[unitType][1]).append(super.textTable[105]).toString();
            }

            // A type-17 unit changes its tile through convertTile while its position can still be
            // read.
            if (unitType == 17) {
                this.convertTile(this.getUnit(unitId).x, this.getUnit(unitId).y);
            }

            // Matching entries are overwritten with 1, not removed, so enemyList keeps its size
            // and the positions of the other entries.
            for(int i = 0; i < this.enemyList.size; ++i) {
                if (this.enemyList.get(i) == unitId) {
                    this.enemyList.set(i, 1);
                }
            }

            // The position is read through getUnit, so both grid cells must be cleared before the
            // slot is nulled below. 127 marks an empty cell, so hasUnit on it finds nothing unless
            // some unit has id 127.
            terrainGrid[this.getUnit(unitId).x][this.getUnit(unitId).y] = 127;
            unitGrid[this.getUnit(unitId).x][this.getUnit(unitId).y] = 127;
            this.units[this.indexOfUnit(unitId)] = null;
            if (soundOn) {
                SoundPlayer.play(500);
            }

        }
    }

    private boolean hasUnit(byte unitId) {
        // A null units array counts as holding no units. Null slots left by removeUnit are
        // skipped.
        for(byte i = 0; this.units != null && i < this.units.length; ++i) {
            if (this.units[i] != null && this.units[i].id == unitId) {
                return true;
            }
        }

        return false;
    }

    /**
     * Facing is decided by the row first. A target in a greater row gives 2 and one in a smaller
     * row gives 0. Only on the same row does the column decide: 1 for a greater column, 3 for a
     * smaller one. A target on the same cell leaves direction unchanged.
     */
    private void setDirection(byte unitId, byte targetX, byte targetY) {
        byte ux = this.getUnit(unitId).x;
        byte uy = this.getUnit(unitId).y;
        if (ux == targetX && uy < targetY || ux < targetX && uy < targetY) {
            this.getUnit(unitId).direction = 2;
        } else if (ux < targetX && uy == targetY) {
            this.getUnit(unitId).direction = 1;
        } else if (ux < targetX && uy > targetY) {
            this.getUnit(unitId).direction = 0;
        } else if (ux == targetX && uy > targetY) {
            this.getUnit(unitId).direction = 0;
        } else if (ux > targetX && uy > targetY) {
            this.getUnit(unitId).direction = 0;
        } else if (ux > targetX && uy == targetY) {
            this.getUnit(unitId).direction = 3;
        } else if (ux > targetX && uy > targetY) {
            this.getUnit(unitId).direction = 0;
        } else if (ux > targetX && uy < targetY) {
            this.getUnit(unitId).direction = 2;
        }

    }

    private void repairUnit(byte repairer, byte target) {
        // Repair applies only to targetable units of type 1 to 16, and only if the repairer has
        // not yet acted. No side check is made here.
        if (this.hasUnit(repairer) && this.hasUnit(target) && !this.getUnit(repairer).acted && this.getUnit(target).type >= 1 && this.getUnit(target).type <= 16 && this.getUnit(target).isTargetable()) {
            byte targetType = this.getUnit(target).type;
            this.setDirection(repairer, this.getUnit(target).x, this.getUnit(target).y);
            byte repair;
            // A type-13 unit above upgrade level 1 heals by half of its upgradeTable entry, row 0
            // at level 2 and row 1 at higher levels. Every other unit heals half of costTable
            // column 3. The halving rounds down, e.g. 15 gives 7.
            if (this.getUnit(target).type == 13 && this.getUnit(target).upgradeLevel > 1) {
                repair = 0;
                switch(this.getUnit(target).type) {
                    case 13:
                        if (this.getUnit(target).upgradeLevel == 2) {
                            repair = Unit.upgradeTable[0][2];
                        } else {
                            repair = Unit.upgradeTable[1][2];
                        }
                }

                this.getUnit(target).heal((byte)(repair / 2));
                message = "+" + Integer.toString((byte)(repair / 2));
            } else {
                this.getUnit(target).heal((byte)(Unit.costTable[targetType][3] / 2));
                message = "+" + Integer.toString((byte)(Unit.costTable[targetType][3] / 2));
            }

            // The repairer is marked as having acted, its frame tick is kept in lastTick, and
            // screen 42 is queued.
            this.getUnit(repairer).markActed(true);
            ammoCount = 104;
            actorIndex = repairer;
            actorType = this.getUnit(repairer).type;
            activeUnit = target;
            burstCounter = this.getUnit(target).type;
            lastTick = super.frameTick;
            super.pendingScreen = 42;
        }
    }

    private void reinforceUnit(byte reinforcer, byte target) {
        // Reinforcing needs a targetable unit of type 18 to 36 on the same side, and a reinforcer
        // that has not acted.
        if (this.hasUnit(reinforcer) && this.hasUnit(target) && !this.getUnit(reinforcer).acted && this.getUnit(target).isTargetable() && this.getUnit(target).type >= 18 && this.getUnit(target).type <= 36 && this.sameSide(reinforcer, target)) {
            byte targetType = this.getUnit(target).type;
            this.setDirection(reinforcer, this.getUnit(target).x, this.getUnit(target).y);
            byte repair;
            // Types 20 and 29 above upgrade level 1 use upgradeTable rows 4/5 and 2/3 (level 2 /
            // higher). Every other unit heals half of costTable column 3, rounded down.
            if ((this.getUnit(target).type != 20 && this.getUnit(target).type != 29 || this.getUnit(target).upgradeLevel <= 1)) {
                this.getUnit(target).heal((byte)(Unit.costTable[targetType][3] / 2));
                message = "+" + Integer.toString((byte)(Unit.costTable[targetType][3] / 2));
            } else {
                repair = 0;
                switch(this.getUnit(target).type) {
                    case 20:
                        if (this.getUnit(target).upgradeLevel == 2) {
                            repair = Unit.upgradeTable[4][2];
                        } else {
                            repair = Unit.upgradeTable[5][2];
                        }
                        break;
                    case 29:
                        if (this.getUnit(target).upgradeLevel == 2) {
                            repair = Unit.upgradeTable[2][2];
                        } else {
                            repair = Unit.upgradeTable[3][2];
                        }
                }

                this.getUnit(target).heal((byte)(repair / 2));
                message = "+" + Integer.toString((byte)(repair / 2));
            }

            // The same bookkeeping as in repairUnit applies here: the reinforcer is spent,
            // lastTick takes the frame tick, and screen 42 is queued.
            this.getUnit(reinforcer).markActed(true);
            ammoCount = 104;
            actorIndex = reinforcer;
            actorType = this.getUnit(reinforcer).type;
            activeUnit = target;
            burstCounter = this.getUnit(target).type;
            lastTick = super.frameTick;
            super.pendingScreen = 42;
        }
    }

}
