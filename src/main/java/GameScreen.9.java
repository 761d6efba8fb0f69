import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Each update method handles input for one screenState. A key counts as pressed when its keyStates
 * entry exceeds keyThreshold. Before opening screen n, a screen stores itself in screenTargets[n],
 * and the back key (index 6) returns through that slot.
 */
public final class GameScreen extends BaseCanvas implements Runnable {
    private static byte[][] tileTypes = (byte[][]) null;
    private static byte[][] tileFlags = (byte[][]) null;
    private static byte[][] unitGrid = (byte[][]) null;
    private static byte gameMode = 0;
    private static byte level = 0;
    private static byte gameMode2 = 1;
    private static byte savedLevel = 1;
    private static int currentMoves = 0;
    private static int bonusPoints2 = 0;
    private static byte difficulty2 = 0;
    private static short cursorPosX = 45;
    private static short cursorPosY = 45;
    private static short savedCursorX = 0;
    private static short savedCursorY = 0;
    private static long cachedValue = -1L;
    private static long lastTick2 = -1L;
    private static int cursorIndex = 0;
    private static int playerCount = 0;
    private static int entryIndex = 1;
    private static String currentTrack = null;
    private static byte networkRole = 0;
    private char[] nameChars = {'a', 'a', 'a', 'a', 'a', 'a', 'a'};
    private static byte subMenuStep = 0;
    private byte selectedUnit = -1;
    private static int languageIndex = 0;
    private static boolean soundEnabled = true;
    private static byte phase = 0;
    private static String[] levelNames = null;
    private static int frameCount = 0;
    private static int tickCount = 0;
    private static byte dialogStep = 0;
    private static int scrollX = 0;
    private static int scrollY = 0;
    private static int dragStartX = 0;
    private static int dragY = 0;
    private static int animX = 0;
    private static int animY = 0;
    private static int rewardTime = 0;
    private static int mapPixelWidth = 0;
    private static int mapPixelHeight = 0;
    private static int animTarget = 0;
    private static int barWidth = 0;
    private static boolean canMove2 = true;
    private static byte mode = 1;
    private static short bestScore = 0;
    private static short bestTime2 = 0;
    private static boolean playerTurn = true;
    private static byte campaignStep = 0;
    private static int maxScore = 500000;
    private static boolean idle = true;
    private static String messageText = null;
    private static byte cursorY2 = 0;
    private static int cursorX = 0;
    private static int textHeight = 0;
    private static SoundPlayer soundPlayer = null;
    private Image backgroundImage = null;
    private Image bulletImage = null;
    public static int animStep = 0;
    private static int displayValue = 0;
    private static int burstCounter = 0;
    private static int optionIndex = 0;
    private static int lastTick = 0;
    private static int choice = 0;
    public ConnectionManager connection;

    private void updateMenuCounter() {
        updateCounter();
        // cursorRow wraps over 1..10. Stepping below 1 goes to 10, and stepping past 10 goes to 1.
        if (super.keyStates[2] > super.keyThreshold && --cursorRow <= 0)
            cursorRow = 10;
        if (super.keyStates[3] > super.keyThreshold && ++cursorRow > 10)
            cursorRow = 1;
        if (super.keyStates[6] > super.keyThreshold)
            super.screenState = screenTargets[16];
        if (super.keyStates[5] > super.keyThreshold) {
            // Confirm plays the selected row as the level in mode -3, with animStep restarted from
            // 0.
            mode = -3;
            animStep = 0;
            level = (byte) cursorRow;
            advanceState(level, (byte) 0);
        }
    }

    private void updateMenuCounterAlt() {
        updateCounter();
        // The list has gameMode2 rows, counted from 1. Confirm starts that level in mode -2.
        if (super.keyStates[2] > super.keyThreshold && --cursorRow <= 0)
            cursorRow = gameMode2;
        if (super.keyStates[3] > super.keyThreshold && ++cursorRow > gameMode2)
            cursorRow = 1;
        if (super.keyStates[5] > super.keyThreshold) {
            mode = -2;
            level = (byte) cursorRow;
            animStep = 0;
            advanceState(level, (byte) 0);
        }
        if (super.keyStates[6] > super.keyThreshold)
            super.screenState = screenTargets[17];
    }

    private void updateEntryPrompt() {
        if (super.keyStates[0] > super.keyThreshold && cursorY2 > 0)
            cursorY2--;
        if (super.keyStates[1] > super.keyThreshold && cursorX < 0)
            cursorY2++;
        if (super.keyStates[6] > super.keyThreshold)
            super.screenState = screenTargets[14];
    }

    private void updateLimitedOption() {
        if (super.keyStates[0] > super.keyThreshold && cursorY2 > 0)
            cursorY2--;
        if (super.keyStates[1] > super.keyThreshold && cursorX < 0)
            cursorY2++;
        if (super.keyStates[6] > super.keyThreshold)
            super.screenState = 8;
    }

    private void updateFrozenOption() {
        if (super.keyStates[0] > super.keyThreshold && cursorY2 > 0)
            cursorY2--;
        if (super.keyStates[1] > super.keyThreshold && cursorX < 0)
            cursorY2++;
        if (super.keyStates[6] > super.keyThreshold) {
            // cursorY2 is cleared before leaving so the next page opens at its first line.
            cursorY2 = 0;
            super.screenState = screenTargets[69];
        }
    }

    private void updateAmmoOption() {
        if (super.keyStates[0] > super.keyThreshold && cursorY2 > 0)
            cursorY2--;
        if (super.keyStates[1] > super.keyThreshold && cursorX < 0)
            cursorY2++;
        // Continue works only once dialogStep has reached 7. Sound starts only when it is enabled
        // and a player exists.
        if (super.keyStates[4] > super.keyThreshold && dialogStep == 7) {
            super.screenState = 2;
            if (soundEnabled && soundPlayer != null)
                soundPlayer.play();
        }
    }

    private void updateLockedOption() {
        if (super.keyStates[0] > super.keyThreshold && cursorY2 > 0)
            cursorY2--;
        if (super.keyStates[1] > super.keyThreshold && cursorX < 0)
            cursorY2++;
        if (super.keyStates[6] > super.keyThreshold) {
            cursorY2 = 0;
            super.screenState = screenTargets[35];
        }
    }

    private void updateSelectionScreen() {
        updateCounter();
        if (super.keyStates[4] > super.keyThreshold || super.keyStates[5] > super.keyThreshold)
            switch (menuChoice[super.screenState]) {
            case 0:
                bonusPoints2 = 0;
                // The current screen is stored as screen 20's return target before switching.
                screenTargets[20] = super.screenState;
                super.screenState = 20;
                break;
            case 1:
                // This resumes savedLevel in mode 1 with the bonus points cleared.
                cursorY2 = 0;
                mode = 1;
                bonusPoints2 = 0;
                level = savedLevel;
                advanceState(level, (byte) 0);
                break;
            default:
                break;
            }
        if (super.keyStates[6] > super.keyThreshold)
            super.screenState = screenTargets[19];
    }

    private void updateDifficultyScreen() {
        if (super.keyStates[2] > super.keyThreshold && --cursorRow < 0)
            cursorRow = 9;
        if (super.keyStates[3] > super.keyThreshold && ++cursorRow > 9)
            cursorRow = 0;
        if (super.keyStates[6] > super.keyThreshold)
            super.screenState = screenTargets[34];
        if (super.keyStates[5] > super.keyThreshold) {
            if (canRecruit()) {
                // Map the menu slot to its unit row
                int costRow = 0;
                switch (cursorRow) {
                case 0:
                    costRow = 1;
                    break;
                case 1:
                    costRow = 3;
                    break;
                case 2:
                    costRow = 5;
                    break;
                case 3:
                    costRow = 7;
                    break;
                case 4:
                    costRow = 10;
                    break;
                case 5:
                    costRow = 18;
                    break;
                case 6:
                    costRow = 21;
                    break;
                case 7:
                    costRow = 24;
                    break;
                case 8:
                    costRow = 27;
                    break;
                case 9:
                    costRow = 30;
                    break;
                default:
                    break;
                }
                // Column 0 of the cost row is the price. It is taken off bonusPoints2 before the
                // switch to screen 36, and cursorRow is replaced by the unit row, so screen 36
                // sees the row and not the menu slot.
                if (bonusPoints2 >= Unit.moveCosts[costRow][0]) {
                    rewardTime = 0;
                    bonusPoints2 -= Unit.moveCosts[costRow][0];
                    animTarget = -32;
                    cursorRow = costRow;
                    idle = false;
                    canMove2 = true;
                    super.screenState = 36;
                } else {
                    messageText = super.textLines[136];
                    screenTargets[35] = super.screenState;
                    super.screenState = 35;
                }
                return;
            }
            // canRecruit() failing shows message 133, and too few points shows message 136. Either
            // way screen 35 returns here through screenTargets[35].
            messageText = super.textLines[133];
            screenTargets[35] = super.screenState;
            super.screenState = 35;
        }
    }

    private void updateRewardScreen() {
        updateCounter();
        if (super.keyStates[4] > super.keyThreshold || super.keyStates[5] > super.keyThreshold) {
            // Each entry checks sumBuffer() against its own rewardCosts index: 0→5, 1→4, 2→6, 3→7.
            // On a shortfall, displayValue carries the required amount to screen 50.
            switch (menuChoice[super.screenState]) {
            case 0:
                if (sumBuffer() >= Unit.rewardCosts[5]) {
                    cursorRow = 0;
                    screenTargets[53] = super.screenState;
                    super.screenState = 53;
                } else {
                    displayValue = Unit.rewardCosts[5];
                    screenTargets[50] = super.screenState;
                    super.screenState = 50;
                }
                break;
            case 1:
                if (sumBuffer() >= Unit.rewardCosts[4]) {
                    cursorRow = 0;
                    screenTargets[56] = super.screenState;
                    super.screenState = 56;
                } else {
                    displayValue = Unit.rewardCosts[4];
                    screenTargets[50] = super.screenState;
                    super.screenState = 50;
                }
                break;
            case 2:
                if (sumBuffer() >= Unit.rewardCosts[6]) {
                    displayValue = 0;
                    cursorY2 = 0;
                    screenTargets[54] = super.screenState;
                    super.screenState = 54;
                } else {
                    displayValue = Unit.rewardCosts[6];
                    screenTargets[50] = super.screenState;
                    super.screenState = 50;
                }
                break;
            case 3:
                if (sumBuffer() >= Unit.rewardCosts[7]) {
                    screenTargets[55] = super.screenState;
                    super.screenState = 55;
                } else {
                    displayValue = Unit.rewardCosts[7];
                    screenTargets[50] = super.screenState;
                    super.screenState = 50;
                }
                break;
            default:
                break;
            }
        }
        if (super.keyStates[6] > super.keyThreshold)
            super.screenState = screenTargets[18];
    }

    private void updateGameEndScreen() {
        if (super.keyStates[5] > super.keyThreshold) {
            if (soundPlayer != null)
                soundPlayer.stop();
            // In mode 3, ending a game rejoins the lobby on screen 70 instead of going back to
            // screen 8.
            if (mode == 3) {
                sendJoin();
                super.screenState = 70;
                sendStatus((byte) 4);
                return;
            }
            super.screenState = 8;
        }
    }

    private void updateIntroScreen() {
        if (super.keyStates[10] > super.keyThreshold)
            super.screenState = screenTargets[24];
    }

    private void updateLevelScreen() {
        // cursorRow wraps over 1..16.
        if (super.keyStates[2] > super.keyThreshold && --cursorRow <= 0)
            cursorRow = 16;
        if (super.keyStates[3] > super.keyThreshold && ++cursorRow > 16)
            cursorRow = 1;
        if (super.keyStates[6] > super.keyThreshold)
            super.screenState = screenTargets[15];
    }

    private void updateLevelSelect() {
        // cursorRow wraps over 0..length-1 of Unit.levelList.
        if (super.keyStates[2] > super.keyThreshold && --cursorRow < 0)
            cursorRow = Unit.levelList.length - 1;
        if (super.keyStates[3] > super.keyThreshold && ++cursorRow >= Unit.levelList.length)
            cursorRow = 0;
        if (super.keyStates[5] > super.keyThreshold) {
            languageIndex = cursorRow;
            // The text file name is built from column 1 of the selected entry, as in "/text_" +
            // code + ".txt". The save array is rebuilt after super.textLines is replaced.
            super.textLines = JTF.loadText("/text_" + Unit.levelList[languageIndex][1] + ".txt");
            buildSaveArray();
        }
        if (super.keyStates[6] > super.keyThreshold)
            super.screenState = screenTargets[57];
    }

    private void updateWaitScreen() {
        updateCounter();
        if (super.keyStates[6] > super.keyThreshold)
            super.screenState = screenTargets[50];
    }

    private void updateOptionsScreen() {
        updateCounter();
        if (super.keyStates[4] > super.keyThreshold || super.keyStates[5] > super.keyThreshold) {
            switch (menuChoice[super.screenState]) {
            case 0:
                cursorY2 = 0;
                screenTargets[14] = super.screenState;
                super.screenState = 14;
                break;
            case 1:
                cursorY2 = 0;
                screenTargets[12] = super.screenState;
                super.screenState = 12;
                break;
            case 2:
                cursorRow = 1;
                screenTargets[15] = super.screenState;
                super.screenState = 15;
                break;
            default:
                break;
            }
        }
        if (super.keyStates[6] > super.keyThreshold)
            super.screenState = screenTargets[11];
    }

    private void updateModeSelect() {
        updateCounter();
        if (super.keyStates[2] > super.keyThreshold && --cursorRow < 0)
            cursorRow = 2;
        // cursorRow wraps over 0..2.
        if (super.keyStates[3] > super.keyThreshold && ++cursorRow > 2)
            cursorRow = 0;
        if (super.keyStates[4] > super.keyThreshold || super.keyStates[5] > super.keyThreshold) {
            switch (cursorRow) {
            case 0:
                // In modes up to 1, column 0 of the limit row is checked against bonusPoints2. In
                // higher modes, column 1 is checked against bestScore on the player's turn and
                // against bestTime2 otherwise.
                if (mode <= 1 && Unit.limits[0][0] <= bonusPoints2 || playerTurn && mode > 1 && Unit.limits[0][1] <= bestScore
                        || !playerTurn && mode > 1 && Unit.limits[0][1] <= bestTime2) {
                    super.screenState = 60;
                } else {
                    messageText = super.textLines[136];
                    screenTargets[35] = super.screenState;
                    super.screenState = 35;
                }
                break;
            case 1:
                if (mode <= 1 && Unit.limits[1][0] <= bonusPoints2 || playerTurn && mode > 1 && Unit.limits[1][1] <= bestScore
                        || !playerTurn && mode > 1 && Unit.limits[1][1] <= bestTime2) {
                    // In modes above 1 other than 2 (3 is the network mode), the side comes from
                    // networkRole. Otherwise it comes from whose turn it is.
                    if (mode > 1 && mode != 2)
                        difficulty2 = networkRole == 0 ? (byte) 0 : (byte) 1;
                    else
                        difficulty2 = playerTurn ? (byte) 0 : (byte) 1;
                    super.screenState = 61;
                } else {
                    messageText = super.textLines[136];
                    screenTargets[35] = super.screenState;
                    super.screenState = 35;
                }
                break;
            case 2:
                if (mode <= 1 && Unit.limits[2][0] <= bonusPoints2 || playerTurn && mode > 1 && Unit.limits[2][1] <= bestScore
                        || !playerTurn && mode > 1 && Unit.limits[2][1] <= bestTime2) {
                    if (mode > 1 && mode != 2)
                        difficulty2 = networkRole == 0 ? (byte) 0 : (byte) 1;
                    else
                        difficulty2 = playerTurn ? (byte) 0 : (byte) 1;
                    super.screenState = 62;
                } else {
                    messageText = super.textLines[136];
                    screenTargets[35] = super.screenState;
                    super.screenState = 35;
                }
                break;
            case 3:
                super.screenState = 25;
                break;
            default:
                break;
            }
            // This reset runs on every confirm, even when the limit check fails.
            subMenuStep = 0;
        }
        if (super.keyStates[6] > super.keyThreshold)
            super.screenState = screenTargets[29];
    }

    private void updateNetworkMenu() {
        updateCounter();
        if (super.keyStates[4] > super.keyThreshold || super.keyStates[5] > super.keyThreshold) {
            switch (menuChoice[super.screenState]) {
            case 0:
                playerTurn = true;
                BaseCanvas.nameIndex = 0;
                screenTargets[49] = super.screenState;
                super.screenState = 49;
                break;
            case 1:
                playerTurn = true;
                screenTargets[48] = super.screenState;
                super.screenState = 48;
                break;
            case 2: {
                String host = "127.0.0.1";
                int port = 9876;
                try {
                    // Any failure reading the descriptor falls back to the defaults. A missing
                    // serverPort makes Integer.valueOf(null) throw, so the port stays 9876, but a
                    // serverHost read before the throw is still kept.
                    String hostProperty = ((MIDlet) JTF.midlet).getAppProperty("serverHost");
                    if (hostProperty != null)
                        host = hostProperty;
                    port = Integer.valueOf(((MIDlet) JTF.midlet).getAppProperty("serverPort")).intValue();
                } catch (Exception e) {
                } // Use defaults if not set
                connect(host, port);
                connection.connect();
                // Mode 3 marks a network game, and the local side does not start with the turn.
                mode = 3;
                playerTurn = false;
                break;
            }
            case 3:
                // Mode 1 is set and the campaign restarts from step 0.
                mode = 1;
                cursorRow = 0;
                campaignStep = 0;
                screenTargets[63] = super.screenState;
                super.screenState = 63;
                break;
            default:
                break;
            }
        }
        if (super.keyStates[6] > super.keyThreshold)
            super.screenState = screenTargets[21];
    }

    private void updateNameEntry() {
        updateCounter();
        if (super.keyStates[5] > super.keyThreshold || super.keyStates[4] > super.keyThreshold) {
            switch (menuChoice[super.screenState]) {
            case 0:
                // "aaaaaaa" is the untouched initial value of nameChars. An unedited name sends
                // the player to the editor on screen 68 instead of registering.
                if (!new String(nameChars).equals("aaaaaaa")) {
                    // The same seven characters are passed as both arguments.
                    sendRegister(new String(nameChars), new String(nameChars));
                    cursorIndex = 0;
                    sendJoin();
                    screenTargets[70] = super.screenState;
                    super.screenState = 70;
                    // The join request goes out before status 4, and screen 70 is set in between.
                    sendStatus((byte) 4);
                } else {
                    clearNameChars();
                    cursorRow = 0;
                    BaseCanvas.nameIndex = 0;
                    screenTargets[68] = super.screenState;
                    super.screenState = 68;
                }
                break;
            case 1:
                if (!new String(nameChars).equals("aaaaaaa")) {
                    sendRegister(new String(nameChars), new String(nameChars));
                    cursorIndex = 0;
                    sendQuit();
                    screenTargets[73] = super.screenState;
                    super.screenState = 73;
                    sendStatus((byte) 5);
                } else {
                    clearNameChars();
                    cursorRow = 0;
                    BaseCanvas.nameIndex = 0;
                    screenTargets[68] = super.screenState;
                    super.screenState = 68;
                }
                break;
            default:
                break;
            }
        }
        // The leave message is sent before the connection is closed, while it can still be
        // delivered.
        if (super.keyStates[6] > super.keyThreshold) {
            if (connection != null) {
                sendLeave();
                connection.disconnect();
            }
            super.screenState = screenTargets[45];
        }
    }

    private void updateNameEditor() {
        if (super.keyStates[0] > super.keyThreshold) {
            // Each character steps through Unit.charSet by its current index and wraps at both
            // ends.
            cursorRow = Unit.indexOfChar(nameChars[BaseCanvas.nameIndex]);
            if (--cursorRow < 0)
                cursorRow = Unit.charSet.length - 1;
            nameChars[BaseCanvas.nameIndex] = Unit.charSet[cursorRow];
        }
        if (super.keyStates[1] > super.keyThreshold) {
            cursorRow = Unit.indexOfChar(nameChars[BaseCanvas.nameIndex]);
            if (++cursorRow >= Unit.charSet.length)
                cursorRow = 0;
            nameChars[BaseCanvas.nameIndex] = Unit.charSet[cursorRow];
        }
        // nameIndex wraps over 0..6 to match the seven entries of nameChars.
        if (super.keyStates[2] > super.keyThreshold && --BaseCanvas.nameIndex < 0)
            BaseCanvas.nameIndex = 6;
        if (super.keyStates[3] > super.keyThreshold && ++BaseCanvas.nameIndex > 6)
            BaseCanvas.nameIndex = 0;
        if (super.keyStates[5] > super.keyThreshold) {
            // Login needs both a changed name and hasNameInput(). Otherwise message 182 is shown
            // on screen 69.
            if (!new String(nameChars).equals("aaaaaaa") && hasNameInput()) {
                sendLogin(new String(nameChars), new String(nameChars));
            } else {
                cursorY2 = 0;
                messageText = super.textLines[182];
                screenTargets[69] = super.screenState;
                super.screenState = 69;
            }
        }
        if (super.keyStates[6] > super.keyThreshold)
            super.screenState = screenTargets[68];
    }

    private void updateHighScoreList() {
        // The index wraps over 0..playerCount-1, so at least one entry is expected.
        if (super.keyStates[0] > super.keyThreshold && --cursorIndex < 0)
            cursorIndex = playerCount - 1;
        if (super.keyStates[1] > super.keyThreshold && ++cursorIndex > playerCount - 1)
            cursorIndex = 0;
        if (super.keyStates[5] > super.keyThreshold)
            sendJoin();
        // An entry can only be opened when its name differs from the player's own name.
        if (super.keyStates[4] > super.keyThreshold && !levelNames[cursorIndex].equals(new String(nameChars))) {
            screenTargets[72] = super.screenState;
            super.screenState = 72;
        }
        if (super.keyStates[6] > super.keyThreshold)
            super.screenState = screenTargets[70];
    }

    private void updateHighScoreCommit() {
        if (super.keyStates[0] > super.keyThreshold && --cursorIndex < 0)
            cursorIndex = playerCount - 1;
        if (super.keyStates[1] > super.keyThreshold && ++cursorIndex > playerCount - 1)
            cursorIndex = 0;
        if (super.keyStates[5] > super.keyThreshold) {
            // The submit is sent before the quit.
            sendSubmit();
            sendQuit();
        }
        if (super.keyStates[6] > super.keyThreshold)
            super.screenState = screenTargets[73];
    }

    private void updateSaveScreen() {
        if (super.keyStates[5] > super.keyThreshold) {
            playerTurn = true;
            // Both stored values go out with the same entryIndex, followed by one acknowledgement.
            sendRequest(cachedValue, entryIndex);
            sendRequest(lastTick2, entryIndex);
            sendAck();
        }
        if (super.keyStates[6] > super.keyThreshold) {
            // The state is synced before the join request is sent.
            sync();
            sendJoin();
            super.screenState = 70;
        }
    }

    private void updateTextScroll() {
        // entryIndex wraps over 1..19.
        if (super.keyStates[2] > super.keyThreshold && --entryIndex <= 0)
            entryIndex = 19;
        if (super.keyStates[3] > super.keyThreshold && ++entryIndex > 19)
            entryIndex = 1;
        if (super.keyStates[5] > super.keyThreshold) {
            currentTrack = levelNames[cursorIndex];
            sendMessage(entryIndex, currentTrack);
        }
        if (super.keyStates[6] > super.keyThreshold) {
            cancelRequest();
            // Back uses the return slot stored under the current screen's own index.
            super.screenState = screenTargets[super.screenState];
        }
    }

    private void updateDifficultyCycle() {
        // Screen 53 cycles through Unit.slotNames and the other screen cycles through
        // Unit.choices. Both wrap over 0..length-1.
        if (super.screenState == 53) {
            if (super.keyStates[2] > super.keyThreshold && --cursorRow < 0)
                cursorRow = Unit.slotNames.length - 1;
            if (super.keyStates[3] > super.keyThreshold && ++cursorRow > Unit.slotNames.length - 1)
                cursorRow = 0;
            if (super.keyStates[6] > super.keyThreshold)
                super.screenState = screenTargets[53];
        } else {
            if (super.keyStates[2] > super.keyThreshold && --cursorRow < 0)
                cursorRow = Unit.choices.length - 1;
            if (super.keyStates[3] > super.keyThreshold && ++cursorRow > Unit.choices.length - 1)
                cursorRow = 0;
            if (super.keyStates[6] > super.keyThreshold)
                super.screenState = screenTargets[56];
        }
    }

    private void updateDirectionPad() {
        if (super.keyStates[0] > super.keyThreshold && cursorY2 > 0)
            cursorY2--;
        if (super.keyStates[1] > super.keyThreshold && cursorX < 0)
            cursorY2++;
        // displayValue wraps over 0..4. Changing it also resets cursorY2 to 0 so the text starts
        // from the top.
        if (super.keyStates[2] > super.keyThreshold) {
            cursorY2 = 0;
            if (--displayValue < 0)
                displayValue = 4;
        }
        if (super.keyStates[3] > super.keyThreshold) {
            cursorY2 = 0;
            if (++displayValue > 4)
                displayValue = 0;
        }
        if (super.keyStates[6] > super.keyThreshold)
            super.screenState = screenTargets[54];
    }

    private void updateSimpleScreen() {
        if (super.keyStates[6] > super.keyThreshold)
            super.screenState = screenTargets[55];
    }

    private void updateShopScreen() {
        updateCounter();
        if (super.keyStates[4] > super.keyThreshold || super.keyStates[5] > super.keyThreshold) {
            switch (menuChoice[super.screenState]) {
            case 0:
                // The break sits inside the if, so a shortfall continues into the screen-50 path
                // below. The entries use rewardCosts indices 0, 3, 2, 1 in that order.
                if (sumBuffer() >= Unit.rewardCosts[0]) {
                    screenTargets[51] = super.screenState;
                    super.screenState = 51;
                    break;
                }
                displayValue = Unit.rewardCosts[0];
                screenTargets[50] = super.screenState;
                super.screenState = 50;
                break;
            case 1:
                if (sumBuffer() >= Unit.rewardCosts[3]) {
                    screenTargets[58] = super.screenState;
                    super.screenState = 58;
                    break;
                }
                displayValue = Unit.rewardCosts[3];
                screenTargets[50] = super.screenState;
                super.screenState = 50;
                break;
            case 2:
                if (sumBuffer() >= Unit.rewardCosts[2]) {
                    // cursorRow starts at 1 because the lists opened from here wrap over 1..n and
                    // treat 0 as out of range.
                    cursorRow = 1;
                    screenTargets[16] = super.screenState;
                    super.screenState = 16;
                    break;
                }
                displayValue = Unit.rewardCosts[2];
                screenTargets[50] = super.screenState;
                super.screenState = 50;
                break;
            case 3:
                if (sumBuffer() >= Unit.rewardCosts[1]) {
                    cursorRow = 1;
                    screenTargets[17] = super.screenState;
                    super.screenState = 17;
                    break;
                }
                displayValue = Unit.rewardCosts[1];
                screenTargets[50] = super.screenState;
                super.screenState = 50;
                break;
            case 4:
                screenTargets[18] = super.screenState;
                super.screenState = 18;
                cursorRow = 0;
                break;
            default:
                break;
            }
        }
        if (super.keyStates[6] > super.keyThreshold)
            super.screenState = screenTargets[13];
    }

    private void updateMainMenu() {
        updateCounter();
        if (super.keyStates[4] > super.keyThreshold || super.keyStates[5] > super.keyThreshold) {
            switch (menuChoice[super.screenState]) {
            case 0:
                // A network session is left before the sound stops and resources are released.
                if (mode == 3 && connection != null) {
                    sendLeave();
                }
                if (soundPlayer != null) {
                    soundPlayer.stop();
                }
                super.screenState = 1;
                releaseResources();
                backgroundImage = null;
                // The cursor position saved earlier is restored on return to screen 1.
                cursorPosX = savedCursorX;
                cursorPosY = savedCursorY;
                // Only mode -4 rebuilds the save array on exit.
                if (mode == -4) {
                    buildSaveArray();
                }
                break;
            case 1:
                super.screenState = screenTargets[super.screenState];
                break;
            default:
                break;
            }
        }
        if (super.keyStates[6] > super.keyThreshold)
            super.screenState = screenTargets[super.screenState];
    }
}
