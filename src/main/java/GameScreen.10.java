import java.util.Random;
import javax.microedition.lcdui.Image;

/**
 * Canvas whose handlers read keyStates each frame and move between numbered screens held in state.
 * Before entering a screen, a handler stores the current state in returnState at that screen's
 * index, so that screen's back key can return. Most game settings are static and outlive the
 * instance.
 */
public final class GameScreen extends BaseCanvas implements Runnable {
    private static byte[][] tileTypes = (byte[][]) null;
    private static byte[][] tileFlags = (byte[][]) null;
    private static boolean[] sequenceIds = null;
    private static short[] valueTable = null;
    private static byte currentPhase = 1;
    private static byte mapWidth = 0;
    private static byte mapHeight = 0;
    private static byte stage = 0;
    private static byte round = 1;
    private static byte stageResult = 1;
    private static int highestStage = 0;
    private static int attackMode = 0;
    private static short areaRadius = 45;
    private static short agility = 45;
    private static short baseMoves = 0;
    private static short baseActions = 0;
    private static byte roundResult = 1;
    private static byte currentMenuOption = 0;
    private char[] nameChars = new char[] { 'a', 'a', 'a', 'a', 'a', 'a', 'a' };
    private ByteList actionQueue = null;
    private boolean animating = false;
    private static byte currentBackground = 0;
    private byte selectedUnit = -1;
    private static boolean finished = false;
    private static int bonusPoints = 0;
    private static boolean soundEnabled = true;
    private static byte screenState = 0;
    private ByteList enemyList = null;
    private ByteList allyList = null;
    private ByteList dropList = null;
    private static byte cursorRow = 0;
    private static byte cursorCol = 0;
    private static byte cursorX = 0;
    private static String message = null;
    private static byte mode = 1;
    private static short stepValue = 0;
    private static byte unitInit = 0;
    private static byte difficulty = 0;
    private static boolean actionDone = false;
    private static boolean attackDone = false;
    private static boolean idle = true;
    private static String messageText2 = null;
    private static byte scrollOffset = 0;
    private static int textHeight = 0;
    private static SoundPlayer soundPlayer = null;
    private Image backgroundImage = null;
    private static byte lastRow = -1;
    private static byte lastCol = -1;
    private static byte lastPiece = -1;
    private static boolean menuFlag = false;
    private static int lastTick = 0;
    private static byte fillValue = 0;
    public ConnectionManager connection;

    /**
     * Option 0 builds the save array before nextTurn. Option 1 sets menuFlag and leaves for the
     * screen held in returnState[27].
     */
    private void handleTitleInput() {
        this.updateCounter();

        // A key counts as pressed once its keyStates counter passes keyThreshold. The handlers
        // here use this test except for cursor movement.
        if (this.keyStates[4] > this.keyThreshold || this.keyStates[5] > this.keyThreshold) {
            switch (menuIndex[state]) {
                case 0:
                    this.buildSaveArray();
                    this.nextTurn();
                    break;
                case 1:
                    menuFlag = true;
                    state = returnState[27];
                    break;
            }
        }

        if (this.keyStates[6] > this.keyThreshold) {
            state = returnState[27];
        }
    }

    private void startGameFromMenu() {
        this.updateCounter();

        if (this.keyStates[2] > this.keyThreshold && menuIndex[state] == 0) {
            if (--selection < 0) {
                selection = 2;
            }
        }

        if (this.keyStates[3] > this.keyThreshold && menuIndex[state] == 0) {
            if (++selection > 2) {
                selection = 0;
            }
        }

        if (this.keyStates[2] > this.keyThreshold && menuIndex[state] == 1) {
            if (--subSelection < 0) {
                subSelection = 2;
            }
        }

        if (this.keyStates[3] > this.keyThreshold && menuIndex[state] == 1) {
            if (++subSelection > 2) {
                subSelection = 0;
            }
        }

        if (this.keyStates[5] > this.keyThreshold) {
            stage = 1;
            // Reseeding from the clock gives each new game a different random sequence.
            this.random = new Random(System.currentTimeMillis());
            unitInit = (byte) subSelection;
            mode = 0;

            switch (selection) {
                case 0:
                    // Sizes 10, 15 and 20 give areas 100, 225 and 400, which line up with 5, 10
                    // and 15 tiles. The second argument equals the difficulty those thresholds
                    // give.
                    this.initMap((byte) 10, (byte) 0);
                    this.placeTiles(5);
                    break;
                case 1:
                    this.initMap((byte) 15, (byte) 1);
                    this.placeTiles(10);
                    break;
                case 2:
                    this.initMap((byte) 20, (byte) 2);
                    this.placeTiles(15);
                    break;
                default:
                    break;
            }

            this.animating = false;
            this.sendHoverUnits();
            this.sendFlaggedUnits();
            this.runScript((byte) 2);
            // stage is set again after setup so that play begins at 1, whatever the setup calls
            // left in it.
            stage = 1;

            if (soundEnabled && soundPlayer != null) {
                soundPlayer.play();
            }

            state = 2;
        }

        if (this.keyStates[6] > this.keyThreshold) {
            state = returnState[22];
        }
    }

    private void handleSlotSelect() {
        this.updateCounter();

        // In this menu, menuIndex 0 cycles levels over 0 to 18 and menuIndex 2 cycles save slots
        // over 0 to 4.
        if (this.keyStates[2] > this.keyThreshold && menuIndex[state] == 0) {
            if (--subSelection < 0) {
                subSelection = 18;
            }
        }

        if (this.keyStates[3] > this.keyThreshold && menuIndex[state] == 0) {
            if (++subSelection > 18) {
                subSelection = 0;
            }
        }

        if (this.keyStates[2] > this.keyThreshold && menuIndex[state] == 2) {
            if (--selection < 0) {
                selection = 4;
            }
        }

        if (this.keyStates[3] > this.keyThreshold && menuIndex[state] == 2) {
            if (++selection > 4) {
                selection = 0;
            }
        }

        if ((this.keyStates[5] > this.keyThreshold || this.keyStates[4] > this.keyThreshold) && menuIndex[state] == 1) {
            subSelection = 0;
            selection = 0;
            // The current state is recorded so the back key on state 23 returns here.
            returnState[23] = state;
            state = 23;
        } else if ((this.keyStates[5] > this.keyThreshold || this.keyStates[4] > this.keyThreshold) && menuIndex[state] == 2) {
            // Save slots are named "slot0" to "slot4" after selection.
            if (this.openStore("slot" + selection)) {
                mode = 2;
                stage = 1;
                this.resetGameState();
                // Fresh lists replace whatever a previous game left, before the map is loaded.
                this.enemyList = new ByteList(1);
                this.allyList = new ByteList(1);
                this.dropList = new ByteList(1);
                this.actionQueue = new ByteList(1);
                this.actionQueue.add((byte) 28);
                this.actionQueue.add((byte) 14);
                this.actionQueue.add((byte) 127);
                this.actionQueue.add((byte) 10);
                // finished is false while loadMap runs, and afterwards it is taken from
                // hasStartMarker for the loaded map.
                finished = false;
                this.loadMap("slot" + selection);
                finished = hasStartMarker();

                int tileCount = 0;

                // Tile count and difficulty follow the map area. 10x10 = 100 gives 5 and 0, 15x15
                // = 225 gives 10 and 1, and 20x20 = 400 gives 15 and 2. An area above 400 leaves
                // tileCount at 0 and difficulty unchanged.
                if (mapWidth * mapHeight <= 100) {
                    tileCount = 5;
                    difficulty = 0;
                } else if (mapWidth * mapHeight <= 225) {
                    tileCount = 10;
                    difficulty = 1;
                } else if (mapWidth * mapHeight <= 400) {
                    tileCount = 15;
                    difficulty = 2;
                }

                this.placeTiles(tileCount);
                this.animating = false;
                this.sendFlaggedUnits();
                this.runScript((byte) 2);

                if (soundEnabled && soundPlayer != null) {
                    soundPlayer.play();
                }

                state = 2;
            } else {
                // When the store cannot be opened, text 183 is shown from its top in state 69,
                // which then returns here.
                scrollOffset = 0;
                messageText2 = this.texts[183];
                returnState[69] = state;
                state = 69;
            }
        } else if ((this.keyStates[5] > this.keyThreshold || this.keyStates[4] > this.keyThreshold) && menuIndex[state] == 0) {
            // Levels are numbered from 1, so subSelection 0 to 18 maps to levels 1 to 19.
            stage = (byte) (subSelection + 1);
            this.startLevel((byte) (subSelection + 1), (byte) 2);

            int tileCount = 0;

            // The same area thresholds as the slot load above apply here.
            if (mapWidth * mapHeight <= 100) {
                tileCount = 5;
                difficulty = 0;
            } else if (mapWidth * mapHeight <= 225) {
                tileCount = 10;
                difficulty = 1;
            } else if (mapWidth * mapHeight <= 400) {
                tileCount = 15;
                difficulty = 2;
            }

            this.placeTiles(tileCount);
            this.runScript((byte) 2);
            this.updateInterval();

            if (soundEnabled && soundPlayer != null) {
                soundPlayer.play();
            }

            state = 2;
        } else if (this.keyStates[6] > this.keyThreshold) {
            state = returnState[48];
        }
    }

    private void handleIntroInput() {
        if (this.keyStates[5] > this.keyThreshold) {
            stage = 1;
            this.startNewGame2();
            return;
        }

        if (this.keyStates[6] > this.keyThreshold) {
            state = returnState[51];
        }
    }

    private void handleOptionsInput() {
        this.updateCounter();

        if (this.keyStates[5] > this.keyThreshold || this.keyStates[4] > this.keyThreshold) {
            switch (menuIndex[state]) {
                case 0:
                    returnState[59] = state;
                    state = 59;
                    break;
                case 1:
                    stage = 0;
                    attackMode = 0;
                    // Only zero values fall back to 45. A value set earlier is kept.
                    areaRadius = areaRadius == 0 ? 45 : areaRadius;
                    agility = agility == 0 ? 45 : agility;
                    returnState[52] = state;
                    state = 52;
                    break;
            }
        }

        if (this.keyStates[6] > this.keyThreshold) {
            state = returnState[58];
        }
    }

    private void startNewGame() {
        this.updateCounter();

        if (this.keyStates[5] > this.keyThreshold) {
            stage = 0;
            attackMode = 0;
            areaRadius = 45;
            agility = 45;
            // baseActions takes agility and baseMoves takes areaRadius, after both are reset to
            // 45.
            baseActions = agility;
            baseMoves = areaRadius;
            // stage goes from 0 to 1 before restartGame runs.
            ++stage;
            this.restartGame();
        }

        if (this.keyStates[6] > this.keyThreshold) {
            state = 58;
        }
    }

    /**
     * The keys act differently depending on where this screen was entered from. From 13, key 5
     * starts the next stage and key 6 goes back. From 3, key 5 returns there. Otherwise key 5
     * leaves to 58 and key 6 starts the next stage.
     */
    private void advanceRound() {
        if (returnState[state] == 13) {
            if (this.keyStates[5] > this.keyThreshold) {
                this.random = new Random(System.currentTimeMillis());
                ++stage;
                baseActions = agility;
                baseMoves = areaRadius;
                this.restartGame();
            }

            if (this.keyStates[6] > this.keyThreshold) {
                state = 13;
            }
        } else if (this.keyStates[5] > this.keyThreshold && returnState[state] == 3) {
            state = 3;
        } else {
            if (this.keyStates[5] > this.keyThreshold) {
                state = 58;
            }

            if (this.keyStates[6] > this.keyThreshold) {
                this.random = new Random(System.currentTimeMillis());
                ++stage;
                baseActions = agility;
                baseMoves = areaRadius;
                this.restartGame();
            }
        }
    }

    private void handleDifficultySelect() {
        this.updateCounter();

        if (this.keyStates[2] > this.keyThreshold && menuIndex[state] == 0) {
            if (--subSelection < 0) {
                subSelection = 18;
            }
        }

        if (this.keyStates[3] > this.keyThreshold && menuIndex[state] == 0) {
            if (++subSelection > 18) {
                subSelection = 0;
            }
        }

        if ((this.keyStates[5] > this.keyThreshold || this.keyStates[4] > this.keyThreshold) && menuIndex[state] == 1) {
            subSelection = 0;
            selection = 0;
            returnState[22] = state;
            state = 22;
        } else {
            if (this.keyStates[2] > this.keyThreshold && menuIndex[state] == 2) {
                if (--selection < 0) {
                    selection = 4;
                }
            }

            if (this.keyStates[3] > this.keyThreshold && menuIndex[state] == 2) {
                if (++selection > 4) {
                    selection = 0;
                }
            }

            if ((this.keyStates[5] > this.keyThreshold || this.keyStates[4] > this.keyThreshold) && menuIndex[state] == 2) {
                if (this.openStore("slot" + selection)) {
                    mode = 0;
                    stage = 1;
                    this.resetGameState();
                    this.enemyList = new ByteList(1);
                    this.allyList = new ByteList(1);
                    this.dropList = new ByteList(1);
                    this.actionQueue = new ByteList(1);
                    this.actionQueue.add((byte) 28);
                    this.actionQueue.add((byte) 14);
                    this.actionQueue.add((byte) 127);
                    this.actionQueue.add((byte) 10);
                    finished = false;
                    this.loadMap("slot" + selection);
                    finished = hasStartMarker();

                    int tileCount = 0;

                    // The same area thresholds as in handleSlotSelect apply here.
                    if (mapWidth * mapHeight <= 100) {
                        tileCount = 5;
                        difficulty = 0;
                    } else if (mapWidth * mapHeight <= 225) {
                        tileCount = 10;
                        difficulty = 1;
                    } else if (mapWidth * mapHeight <= 400) {
                        tileCount = 15;
                        difficulty = 2;
                    }

                    this.placeTiles(tileCount);
                    this.animating = false;
                    this.sendHoverUnits();
                    this.sendFlaggedUnits();
                    this.runScript((byte) 2);

                    if (soundEnabled && soundPlayer != null) {
                        soundPlayer.play();
                    }

                    state = 2;
                } else {
                    scrollOffset = 0;
                    messageText2 = this.texts[183];
                    returnState[69] = state;
                    state = 69;
                }
            } else if ((this.keyStates[5] > this.keyThreshold || this.keyStates[4] > this.keyThreshold) && menuIndex[state] == 0) {
                stage = (byte) (subSelection + 1);
                this.startLevel((byte) (subSelection + 1), (byte) 0);

                int tileCount = 0;

                // The same area thresholds apply here.
                if (mapWidth * mapHeight <= 100) {
                    tileCount = 5;
                    difficulty = 0;
                } else if (mapWidth * mapHeight <= 225) {
                    tileCount = 10;
                    difficulty = 1;
                } else if (mapWidth * mapHeight <= 400) {
                    tileCount = 15;
                    difficulty = 2;
                }

                this.placeTiles(tileCount);
                this.animating = false;
                this.sendHoverUnits();
                this.sendFlaggedUnits();
                this.runScript((byte) 2);

                if (soundEnabled && soundPlayer != null) {
                    soundPlayer.play();
                }

                state = 2;
            } else if (this.keyStates[6] > this.keyThreshold) {
                state = returnState[49];
            }
        }
    }

    private void handleLevelStart() {
        this.updateCounter();

        if (this.keyStates[2] > this.keyThreshold && menuIndex[state] == 0) {
            if (--selection < 0) {
                selection = 2;
            }
        }

        if (this.keyStates[3] > this.keyThreshold && menuIndex[state] == 0) {
            if (++selection > 2) {
                selection = 0;
            }
        }

        if (this.keyStates[2] > this.keyThreshold && menuIndex[state] == 1) {
            if (--subSelection < 0) {
                subSelection = 2;
            }
        }

        if (this.keyStates[3] > this.keyThreshold && menuIndex[state] == 1) {
            if (++subSelection > 2) {
                subSelection = 0;
            }
        }

        if (this.keyStates[5] > this.keyThreshold) {
            stage = 1;
            this.random = new Random(System.currentTimeMillis());
            unitInit = (byte) subSelection;
            // This path sets mode 2, where startGameFromMenu sets 0. It calls neither
            // sendHoverUnits nor sendFlaggedUnits.
            mode = 2;

            switch (selection) {
                case 0:
                    this.initMap((byte) 10, (byte) 0);
                    this.placeTiles(5);
                    break;
                case 1:
                    this.initMap((byte) 15, (byte) 1);
                    this.placeTiles(10);
                    break;
                case 2:
                    this.initMap((byte) 20, (byte) 2);
                    this.placeTiles(15);
                    break;
                default:
                    break;
            }

            this.animating = false;
            this.runScript((byte) 2);
            stage = 1;

            if (soundEnabled && soundPlayer != null) {
                soundPlayer.play();
            }

            state = 2;
        }

        if (this.keyStates[6] > this.keyThreshold) {
            state = returnState[23];
        }
    }

    private void handleScrollInput() {
        if (this.keyStates[0] > this.keyThreshold && scrollOffset > 0) {
            --scrollOffset;
        }

        // Scrolling down is allowed only while textHeight is negative. Scrolling up stops at
        // offset 0.
        if (this.keyStates[1] > this.keyThreshold && textHeight < 0) {
            ++scrollOffset;
        }

        if (this.keyStates[6] > this.keyThreshold) {
            state = returnState[12];
        }
    }

    private void handleLevelNavigation() {
        if (this.keyStates[2] > this.keyThreshold) {
            // Changing page resets the scroll so the new page starts at its top.
            scrollOffset = 0;

            if (--selection < 0) {
                selection = 2;
            }
        }

        if (this.keyStates[3] > this.keyThreshold) {
            scrollOffset = 0;

            if (++selection > 2) {
                selection = 0;
            }
        }

        if (this.keyStates[0] > this.keyThreshold && scrollOffset > 0 && selection == 2) {
            --scrollOffset;
        }

        if (this.keyStates[1] > this.keyThreshold && textHeight < 0 && selection == 2) {
            ++scrollOffset;
        }

        if (this.keyStates[6] > this.keyThreshold) {
            state = 25;
        }

        if (this.keyStates[5] > this.keyThreshold) {
            state = 2;
        }

        if (this.keyStates[0] > this.keyThreshold && scrollOffset > 0 && (selection == 1 || selection == 2)) {
            --scrollOffset;
        }

        if (this.keyStates[1] > this.keyThreshold && textHeight < 0 && (selection == 1 || selection == 2)) {
            ++scrollOffset;
        }
    }

    private void handleQuitInput() {
        if (this.keyStates[5] > this.keyThreshold) {
            // Settings are saved and the connection closed before the MIDlet is torn down.
            // destroyApp runs its cleanup first because the application manager does not call it
            // after notifyDestroyed.
            this.saveSettings();

            if (connection != null) {
                connection.close();
            }

            JTF.instance.destroyApp(false);
            JTF.instance.notifyDestroyed();
        }

        if (this.keyStates[6] > this.keyThreshold) {
            if (soundPlayer != null) {
                soundPlayer.stop();
            }

            // Dropping the image reference lets it be reclaimed while the menu is shown.
            backgroundImage = null;
            state = 1;
        }
    }

    private void handleSoundToggle() {
        if (this.keyStates[5] > this.keyThreshold || this.keyStates[4] > this.keyThreshold) {
            soundEnabled = true;
            // Both answers reset currentPhase and save the choice before moving on to state 8.
            currentPhase = 0;
            this.saveSettings();
            state = 8;
        }

        if (this.keyStates[6] > this.keyThreshold) {
            soundEnabled = false;
            currentPhase = 0;
            this.saveSettings();
            state = 8;
        }
    }

    private void handleTextSelection() {
        if (this.keyStates[2] > this.keyThreshold && --selection < 0) {
            // selection wraps over the entries of Unit.languages.
            selection = Unit.languages.length - 1;
        }

        if (this.keyStates[3] > this.keyThreshold && ++selection >= Unit.languages.length) {
            selection = 0;
        }

        if (this.keyStates[5] > this.keyThreshold) {
            // bonusPoints keeps the chosen language index, and column 1 of that row names the text
            // file. The texts are loaded before state 76 so the next screen already uses them.
            bonusPoints = selection;
            this.texts = JTF.loadText("/text_" + Unit.languages[bonusPoints][1] + ".txt");
            state = 76;
        }
    }

    private void handleNewGameInput() {
        if (this.keyStates[5] > this.keyThreshold) {
            scrollOffset = 0;
            mode = 1;
            stage = 0;
            stageResult = 1;
            // A value of -1 in lastRow, lastCol and lastPiece means no previous pick.
            lastRow = -1;
            lastCol = -1;
            lastPiece = -1;
            // advanceTimer runs while stage is still 0. stage becomes 1 only afterwards.
            this.advanceTimer();
            stage = 1;
            this.advanceState(stage, (byte) 0);
        }

        if (this.keyStates[6] > this.keyThreshold) {
            state = returnState[20];
        }
    }

    private void handlePauseInput() {
        if (this.keyStates[5] > this.keyThreshold || this.keyStates[6] > this.keyThreshold || this.keyStates[4] > this.keyThreshold) {
            // The current tick is kept in lastTick when leaving for the menu.
            lastTick = this.tick;
            backgroundImage = null;
            state = 1;
        }
    }

    private void handleMoveSelection() {
        if (this.keyStates[10] > this.keyThreshold) {
            resetCounters();
            actionDone = true;
            attackDone = false;
            state = 41;

            // A tile of type 48 or 49 under the unit at cursorX is cleared to 0, unless
            // isGroupThree holds for that unit.
            if ((tileTypes[this.getUnit(cursorX).row][this.getUnit(cursorX).col] == 48
                    || tileTypes[this.getUnit(cursorX).row][this.getUnit(cursorX).col] == 49) && !this.isGroupThree(cursorX)) {
                tileTypes[this.getUnit(cursorX).row][this.getUnit(cursorX).col] = 0;
            }
        }
    }

    private void handleCancelInput() {
        if (this.keyStates[10] > this.keyThreshold) {
            resetCounters();
            idle = true;
            state = 2;
        }
    }

    private void handleClearInput() {
        if (this.keyStates[10] > this.keyThreshold) {
            resetCounters();
            message = null;
            idle = true;
            state = 2;
        }
    }

    private void handleSettingsInput() {
        this.updateCounter();

        if (this.keyStates[2] > this.keyThreshold && menuIndex[state] == 0) {
            if (--selection < 0) {
                selection = Unit.mapSizes.length - 1;
            }
        }

        if (this.keyStates[3] > this.keyThreshold && menuIndex[state] == 0) {
            if (++selection > Unit.mapSizes.length - 1) {
                selection = 0;
            }
        }

        if (this.keyStates[2] > this.keyThreshold && menuIndex[state] == 1) {
            if (--unitInit < 0) {
                unitInit = 2;
            }
        }

        if (this.keyStates[3] > this.keyThreshold && menuIndex[state] == 1) {
            if (++unitInit > 2) {
                unitInit = 0;
            }
        }

        if (this.keyStates[6] > this.keyThreshold) {
            state = returnState[63];
        }

        if (this.keyStates[5] > this.keyThreshold) {
            this.resetGameState();
            selection = 0;
            this.resizeGrid(Unit.mapSizes[selection], Unit.mapSizes[selection]);
            returnState[64] = state;
            state = 64;
        }
    }

    private void handleCursorInput2() {
        // The cursor keys are tested against repeatThreshold, a separate limit from the one used
        // for the confirm and back keys.
        if (this.keyStates[0] > this.repeatThreshold) {
            moveCursorUp();
        }

        if (this.keyStates[1] > this.repeatThreshold) {
            moveCursorDown();
        }

        if (this.keyStates[3] > this.repeatThreshold) {
            moveCursorRight();
        }

        if (this.keyStates[2] > this.repeatThreshold) {
            moveCursorLeft();
        }

        if (this.keyStates[5] > this.keyThreshold) {
            returnState[66] = state;
            state = 66;
        }

        if (this.keyStates[4] > this.keyThreshold) {
            // Key 4 paints the current fillValue into the cursor cell.
            tileTypes[cursorRow][cursorCol] = fillValue;
        }

        if (this.keyStates[6] > this.keyThreshold) {
            // probeSlots runs before slot screen 65 is entered.
            this.probeSlots();
            returnState[65] = state;
            state = 65;
        }
    }

    private void handleMenuSelection() {
        this.updateCounter();

        if (this.keyStates[4] > this.keyThreshold) {
            switch (menuIndex[state]) {
                case 1:
                    returnState[67] = state;
                    state = 67;
                    break;
                case 2:
                    if (hasValidLayout()) {
                        // Text 0 is shown for a valid layout and text 188 otherwise, both in
                        // message state 35.
                        messageText2 = this.texts[0];
                    } else {
                        messageText2 = this.texts[188];
                    }

                    returnState[35] = state;
                    state = 35;
                    break;
                case 3:
                    // Every cell is cleared, with the first index over mapWidth and the second
                    // over mapHeight, the same order hasValidLayout reads.
                    for (int i = 0; i < mapWidth; ++i) {
                        for (int j = 0; j < mapHeight; ++j) {
                            tileTypes[i][j] = 0;
                        }
                    }

                    state = 64;
                    break;
                case 4:
                    returnState[26] = state;
                    state = 26;
                    break;
                // Options 0 and 1 both open state 67.
                case 0:
                    returnState[67] = state;
                    state = 67;
                    break;
            }
        }

        if (this.keyStates[6] > this.keyThreshold) {
            state = 64;
        }
    }

    /**
     * The board counts as valid only when each side holds at least minMatchCount pieces. Rows near
     * the middle count for neither side.
     */
    private boolean hasValidLayout() {
        int i = 0;

        for (int j = 0; j < mapWidth; ++j) {
            // Side one covers k below mapHeight/2 - 2. With mapHeight 10 that is k 0 to 2, and
            // side two starts at 7, so k 3 to 6 are ignored.
            for (int k = 0; k < mapHeight / 2 - 2; ++k) {
                if (isInRange(tileTypes[j][k], 0, 39)) {
                    ++i;
                }
            }
        }

        // Returning here means the second side is counted only when the first already passes.
        if (i < minMatchCount()) {
            return false;
        } else {
            i = 0;

            for (int j = 0; j < mapWidth; ++j) {
                // Side two runs from mapHeight/2 + 2 to the end, for example 7 to 9 when mapHeight
                // is 10.
                for (int k = mapHeight / 2 + 2; k < mapHeight; ++k) {
                    if (isInRange(tileTypes[j][k], 0, 39)) {
                        ++i;
                    }
                }
            }

            if (i < minMatchCount()) {
                return false;
            } else {
                return true;
            }
        }
    }

    // Required pieces per side, scaled with the map area like the tile placement.
    private static byte minMatchCount() {
        if (mapWidth * mapHeight <= 100) {
            return 5;
        } else if (mapWidth * mapHeight <= 225) {
            return 10;
        } else if (mapWidth * mapHeight <= 400) {
            return 15;
        } else {
            return 5;
        }
    }

    private void handleBoardInput() {
        if (this.keyStates[0] > this.keyThreshold) {
            --selection;

            if (selection < 0) {
                // selection wraps over 64 values, 0 to 63.
                selection = 63;
            }
        }

        if (this.keyStates[1] > this.keyThreshold) {
            ++selection;

            if (selection > 63) {
                selection = 0;
            }
        }

        if (this.keyStates[5] > this.keyThreshold || this.keyStates[4] > this.keyThreshold) {
            // Value 1 cannot become fillValue. Text 179 is shown instead and fillValue stays as it
            // was.
            if (selection == 1) {
                messageText2 = this.texts[179];
                returnState[35] = state;
                state = 35;
                return;
            }

            fillValue = (byte) selection;
            // Control returns to the screen that opened this picker.
            state = returnState[66];
        }

        if (this.keyStates[6] > this.keyThreshold) {
            state = returnState[66];
        }
    }
}
