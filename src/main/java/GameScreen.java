import java.io.InputStream;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {

    private static byte[][] tileTypes = null;
    private static byte[][] tileFlags = null;
    private static byte[][] unitGrid = null; // owner index of each placed unit
    private static byte[][] terrainGrid = null;
    private static short[] cellIds = null;
    private static boolean[] visited = null;
    private static short[] costs = null;
    private static byte currentPhase = 1;
    private static int frameCounter = 0;
    private static byte mapWidth = 0;
    private static byte mapHeight = 0;
    private static byte level = 0;
    private static byte unlockedLevel = 1;
    private static byte stage = 1;
    private static byte[] pendingInput = { 0, 0, 0, 0, 0, 0, 0, 0 };
    private static int highestStage = 0;
    private static int bonusPoints2 = 0;
    private static byte difficulty2 = 0;
    private static short cursorX = 45;
    private static short agility = 45;
    private static short baseMoves = 0;
    private static short baseActions = 0;
    private static boolean alertShown = false;
    private static byte cellSpacing = 1;
    private static long cachedValue = -1L;
    private static long lastTick2 = -1L;
    private static int cursorIndex = 0;
    private static int cursorY = 0;
    private static int entryIndex = 1;
    private static String currentTrack = null;
    private static int[] scores = null;
    private static ByteList commandBuffer = new ByteList();
    private static byte cursorRow = 0;
    private char[] nameChars = { 'a', 'a', 'a', 'a', 'a', 'a', 'a' };
    private static byte level2 = 0;
    private ByteList actionQueue = null;
    private boolean animating = false;
    private Unit[] units = null;
    private boolean busy = false;
    private static byte mode = 0;
    private byte selectedUnit = -1;
    private boolean flagged = false;
    private static boolean finished = false;
    private static boolean canMove = false;
    private static int bonusPoints = 0;
    private static boolean soundEnabled = true;
    private static boolean soundOn = true;
    private static boolean animating2 = true;
    private static boolean paused = false;
    private static byte screenState = 0;
    private ByteList enemyList = null;
    private static String[] levelNames = null;
    private ByteList allyList = null;
    private ByteList dropList = null;
    public static int offsetX = 0;
    public static int offsetY = 0;
    private static byte cursorRow2 = 0;
    private static byte cursorCol = 0;
    private static int mapPixelWidth = 0;
    private static int mapPixelHeight = 0;
    private static byte currentStage = 0;
    private static byte tileX = 0;
    private static byte tileY = 0;
    private static int scrollX = 0;
    private static int scrollY = 0;
    private static int dragStartX = 0;
    private static int ammoCount = 0;
    private static int animX = 0;
    private static int animY = 0;
    private static int actorType = 0;
    private static int burstCounter = 0;
    private static byte actorIndex = 0;
    private static byte activeUnit = 0;
    private static String message = null;
    private static int bonusCount = 0;
    private static byte activeUnit2 = 0;
    private static byte fadeDirection = 0;
    private static byte fadeTicks = 0;
    private static int animTarget = 0;
    private static int animOffset = 0;
    private static byte centerX = 0;
    private static byte centerY = 0;
    private static boolean canMove2 = true;
    private static byte gameMode = 1;
    private static short bestScore = 0;
    private static short bestTime2 = 0;
    private static boolean playerTurn = true;
    private static byte biomeIndex = 0;
    private static byte difficulty = 0;
    private static int timeLimit = 500000;
    private static byte[] buffer = new byte[17];
    private static short[] frameOffsets = { 800, 800, 800, 800, 800, 800, 0, 32, 64, 128, 800, 800, 800, 800, 800, 800 };
    private static short[] dirCosts = { 0, 32, 64, 128 };
    /**
     * Rows differ in length, from 20 to 24 entries, so each must be indexed within its own row's
     * length.
     */
    private static short[][] movementCosts = { { 800, 800, 800, 800, 800, 800, 800, 800, 800, 0, 800, 32, 800, 0, 800, 32, 800,
            32, 800, 800, 800, 800, 800, 800 },
            { 800, 800, 800, 800, 800, 800, 800, 800, 800, 0, 800, 32, 800, 32, 800, 0, 800, 800, 800, 800, 800, 800 },
            { 800, 800, 800, 800, 800, 800, 800, 800, 800, 32, 800, 32, 800, 0, 800, 32, 800, 800, 800, 800, 800, 800 },
            { 800, 800, 800, 800, 800, 800, 800, 800, 800, 0, 800, 0, 800, 32, 800, 0, 800, 32, 800, 800, 800, 800, 800,
                    800 },
            { 800, 800, 800, 800, 800, 800, 800, 800, 800, 32, 800, 32, 800, 32, 800, 800, 800, 800, 800, 800 } };
    private static short[][] alternateMoveCosts = { { 800, 800, 800, 800, 800, 800, 800, 800, 800, 0, 800, 32, 800, 0, 800, 32, 800,
            800, 800, 800, 800, 800 },
            { 800, 800, 800, 800, 800, 800, 800, 800, 800, 0, 800, 0, 800, 0, 800, 32, 800, 800, 800, 800, 800, 800 },
            { 800, 800, 800, 800, 800, 800, 800, 800, 800, 0, 800, 32, 800, 32, 800, 32, 800, 800, 800, 800, 800, 800 },
            { 800, 800, 800, 800, 800, 800, 800, 800, 800, 32, 800, 32, 800, 0, 800, 0, 800, 32, 800, 800, 800, 800, 800,
                    800 },
            { 800, 800, 800, 800, 800, 800, 800, 800, 800, 0, 800, 32, 800, 0, 800, 32, 800, 0, 800, 800, 800, 800, 800,
                    800 } };
    private static byte animFrame = 0;
    private static boolean actionDone = false;
    private static boolean attackDone = false;
    private static boolean idle = true;
    private static String messageText = null;
    private static String messageText2 = null;
    private static String[] dialogPages = null;
    private static byte pageCounter = 0;
    private static int textHeight = 0;
    private static boolean canSubmit = false;
    private static int choice = 0;
    private static SoundPlayer soundPlayer = null;
    private static SoundPlayer failedMusic = null;
    private static SoundPlayer ambientPlayer = null;
    private Image[] tileImages = null;
    private Image cardBack = null;
    private Image iconImage = null;
    private Image coinImage = null;
    private Image dustImage = null;
    private Image blowImage = null;
    private Image backgroundImage = null;
    private Image backgroundImage2 = null;
    private Image introImage = null;
    private Image bulletImage = null;
    private Image bannerImage = null;
    private Image arrowImage = null;
    private Image borderImage = null;
    private Image artilleryImage = null;
    private Image fogImage = null;
    private Image shadowImage = null;
    public static ByteList attackResult = null;
    public static byte[] inputBuffer = new byte[1000];
    public static byte[] outputBuffer = new byte[1000];
    public static ByteList moveQueue = null;
    public static int barWidth = 0;
    public static int savedOffsetX = 0;
    public static int savedOffsetY = 0;
    private static byte lastRow = -1;
    private static byte lastCol = -1;
    private static byte lastPiece = -1;
    private static byte slotA = -1;
    private static byte slotB = -1;
    private static byte slotC = -1;
    private static boolean dirty = false;
    private static int stepCount = 0;
    private static int stepLimit = 0;
    private static int turnCount = 0;
    private static int moveCount = 0;
    private static ByteList moveList = null;
    private static int totalScore = 0;
    // {dx, dy} offset patterns
    private static byte[][] rightBulgeOffsets = { { 0, -2 }, { 1, -1 }, { -2, 0 }, { 0, 0 }, { 1, 1 }, { 0, 2 } };
    private static byte[][] leftBulgeOffsets = { { 0, -2 }, { -1, -1 }, { 0, 0 }, { -1, 1 }, { 0, 2 }, { -2, 0 } };
    private static byte[][] skewedOffsets = { { -1, -1 }, { 0, -1 }, { -2, 0 }, { 0, 0 }, { 1, 1 }, { 0, 2 } };
    private static byte[][] crossOffsets = { { 0, -2 }, { 1, -1 }, { -1, 0 }, { 2, 0 }, { 0, 1 }, { 0, 2 } };
    private static byte[][] spreadOffsets = { { 0, -1 }, { -2, 0 }, { 2, 0 }, { 1, 0 }, { -1, 1 }, { 1, 1 } };
    /**
     * The two zigzag patterns have five entries and the others six.
     */
    private static byte[][] zigzagOffsets = { { -2, 1 }, { -1, 0 }, { 0, 1 }, { 1, 0 }, { 2, 1 } };
    private static byte[][] reverseZigzagOffsets = { { -2, 0 }, { -1, 1 }, { 0, 0 }, { 1, 1 }, { 2, 0 } };
    private static byte effectIndex = 0;
    private static byte[] effectCounters = { 0, 0, 0, 0, 0 };
    public GameMidlet midlet;

    // Level file: width, height, then tile types, tile flags and owners (width * height each), then the biome byte.
    private void loadLevel(byte levelNumber) {
        int index1 = 0;
        int dataSize = 0;
        int index2 = 0;
        try {
            String path = "/campaign/level" + levelNumber + ".dat";
            // Modes 0, 2 and 3 share the network levels, mode -3 uses the time-attack set, and any
            // other mode falls back to the campaign path.
            switch (gameMode) {
                case -3:
                    path = "/timeattack/level" + levelNumber + ".dat";
                    break;
                case 0:
                    path = "/net/level" + levelNumber + ".dat";
                    break;
                case 2:
                    path = "/net/level" + levelNumber + ".dat";
                    break;
                case 3:
                    path = "/net/level" + levelNumber + ".dat";
                    break;
                default:
                    break;
            }
            // Absolute resource paths resolve from the root of the application's resources.
            InputStream stream = Runtime.getRuntime().getClass().getResourceAsStream(path);
            byte width = (byte) stream.read();
            byte height = (byte) stream.read();
            // The buffer holds the three width*height layers plus one trailing biome byte; for a
            // 3x2 map that is 6+6+6+1 = 19 bytes. Width and height are single bytes cast to byte,
            // so a value above 127 comes out negative.
            byte[] data = new byte[width * height + (width * height) * 2 + 1];
            int value;
            while ((value = stream.read()) != -1) {
                data[index2++] = (byte) value;
            }
            advanceTimer();
            tileTypes = new byte[width][height];
            tileFlags = new byte[width][height];
            unitGrid = new byte[width][height];
            advanceTimer();
            mapWidth = width;
            mapHeight = height;
            advanceTimer();
            cellIds = new short[width * height];
            advanceTimer();
            costs = new short[width * height];
            advanceTimer();
            visited = new boolean[width * height];
            advanceTimer();
            terrainGrid = new byte[(int) width][(int) height];
            byte rowIdx = 0;
            while (rowIdx < mapWidth) {
                byte colIdx = 0;
                while (colIdx < mapHeight) {
                    terrainGrid[rowIdx][colIdx] = 0;
                    colIdx++;
                }
                rowIdx++;
            }
            byte tileCol = 0;
            byte tileRow = 0;
            // Each layer is stored row by row, x fastest: with width 3, bytes 0,1,2 go to
            // (0,0),(1,0),(2,0) and byte 3 wraps to (0,1). Every grid is indexed [x][y].
            for (int dataIdx = 0; dataIdx < width * height; dataIdx++) {
                if (tileCol < mapWidth) {
                    tileTypes[tileCol][tileRow] = data[dataIdx];
                    tileCol++;
                } else {
                    tileRow++;
                    tileTypes[0][tileRow] = data[dataIdx];
                    tileCol = 1;
                }
            }
            advanceTimer();
            byte flagCol = 0;
            byte flagRow = 0;
            int flagEnd = width * height + width * height;
            for (int flagIdx = width * height; flagIdx < flagEnd; flagIdx++) {
                if (flagCol < mapWidth) {
                    tileFlags[flagCol][flagRow] = data[flagIdx];
                    flagCol++;
                } else {
                    flagRow++;
                    tileFlags[0][flagRow] = data[flagIdx];
                    flagCol = 1;
                }
            }
            advanceTimer();
            byte gridCol = 0;
            byte gridRow = 0;
            // The owner layer runs up to, but not including, the last byte, which is read
            // separately as the biome.
            for (int gridIdx = flagEnd; gridIdx < data.length - 1; gridIdx++) {
                if (gridCol < mapWidth) {
                    unitGrid[gridCol][gridRow] = data[gridIdx];
                    gridCol++;
                } else {
                    gridRow++;
                    unitGrid[0][gridRow] = data[gridIdx];
                    gridCol = 1;
                }
            }
            biomeIndex = data[data.length - 1];
            advanceTimer();
            stream.close();
            // The array must have at least one slot per cell with a flag other than 127, or the
            // loop below runs past its end.
            this.units = new Unit[countUnitTiles()];
            int unitCount = 0;
            rowIdx = 0;
            while (rowIdx < mapWidth) {
                byte colIdx = 0;
                while (colIdx < mapHeight) {
                    // A flag of 127 means no unit; flag 17 makes an object from the tile type;
                    // every other flag makes a regular unit. So every cell whose flag is not 127
                    // fills one slot of units.
                    if (tileFlags[rowIdx][colIdx] != 127 && tileFlags[rowIdx][colIdx] != 17) {
                        this.units[unitCount++] = Unit.create(tileFlags[rowIdx][colIdx], unitGrid[rowIdx][colIdx], rowIdx, colIdx);
                        // Only mode 1 carries upgrades between levels. A stored value of -1 means
                        // none. If the upgrade brings the owner's rank to 1 or more, the cell's
                        // flag is rewritten and the unit promoted before its rank is recorded.
                        if (gameMode == 1) {
                            if (unitGrid[rowIdx][colIdx] == 1) {
                                if (lastRow != -1) {
                                    getUnit((byte) 1).applyUpgrade(lastRow);
                                    if (getUnit((byte) 1).rank >= 1) {
                                        tileFlags[rowIdx][colIdx] = 13;
                                        getUnit((byte) 1).promote();
                                    }
                                }
                                slotA = getUnit((byte) 1).rank;
                            } else if (unitGrid[rowIdx][colIdx] == 2) {
                                if (lastCol != -1) {
                                    getUnit((byte) 2).applyUpgrade(lastCol);
                                    if (getUnit((byte) 2).rank >= 1) {
                                        tileFlags[rowIdx][colIdx] = 20;
                                        getUnit((byte) 2).promote();
                                    }
                                }
                                slotB = getUnit((byte) 2).rank;
                            } else if (unitGrid[rowIdx][colIdx] == 3) {
                                if (lastPiece != -1) {
                                    getUnit((byte) 3).applyUpgrade(lastPiece);
                                    if (getUnit((byte) 3).rank >= 1) {
                                        tileFlags[rowIdx][colIdx] = 29;
                                        getUnit((byte) 3).promote();
                                    }
                                }
                                slotC = getUnit((byte) 3).rank;
                            }
                        }
                    } else if (tileFlags[rowIdx][colIdx] == 17) {
                        // The last argument depends only on the tile type; every type not listed
                        // with its own value, including the ones grouped above the default, gets
                        // 1.
                        switch (tileTypes[rowIdx][colIdx]) {
                            case 54:
                                this.units[unitCount++] = Unit.createObject(unitGrid[rowIdx][colIdx], rowIdx, colIdx, (byte) 25);
                                break;
                            case 55:
                                this.units[unitCount++] = Unit.createObject(unitGrid[rowIdx][colIdx], rowIdx, colIdx, (byte) 35);
                                break;
                            case 56:
                                this.units[unitCount++] = Unit.createObject(unitGrid[rowIdx][colIdx], rowIdx, colIdx, (byte) 30);
                                break;
                            case 57:
                                this.units[unitCount++] = Unit.createObject(unitGrid[rowIdx][colIdx], rowIdx, colIdx, (byte) 30);
                                break;
                            case 58:
                                this.units[unitCount++] = Unit.createObject(unitGrid[rowIdx][colIdx], rowIdx, colIdx, (byte) 30);
                                break;
                            case 59:
                                this.units[unitCount++] = Unit.createObject(unitGrid[rowIdx][colIdx], rowIdx, colIdx, (byte) 30);
                                break;
                            case 60:
                                this.units[unitCount++] = Unit.createObject(unitGrid[rowIdx][colIdx], rowIdx, colIdx, (byte) 45);
                                break;
                            case 40:
                            case 41:
                            case 48:
                            case 49:
                            case 61:
                            case 62:
                            case 63:
                            default:
                                this.units[unitCount++] = Unit.createObject(unitGrid[rowIdx][colIdx], rowIdx, colIdx, (byte) 1);
                                break;
                        }
                    }
                    colIdx++;
                }
                rowIdx++;
            }
            advanceTimer();
        } catch (Exception ex) {
        }
    }

    private void buildSaveArray() {
        int soundFlag = soundEnabled ? 1 : 0;
        int soundOnFlag = soundOn ? 1 : 0;
        int animFlag = animating2 ? 1 : 0;
        // first entry marks the save format
        int[] header = {
            20070213, unlockedLevel, level, soundFlag, soundOnFlag, animFlag,
            bonusPoints, lastRow, lastCol, lastPiece, highestStage,
            (int) cursorX, (int) agility, stage, currentPhase
        };

        int[] nameValues = new int[nameChars.length];
        for (int idx = 0; idx < nameChars.length; idx++) {
            nameValues[idx] = nameChars[idx];
        }

        int[] pendingValues = new int[pendingInput.length];
        for (int idx = 0; idx < pendingInput.length; idx++) {
            pendingValues[idx] = (int) pendingInput[idx];
        }

        int[] bufferValues = new int[buffer.length];
        // Copying starts at index 1, so the buffer's slot 0 is always saved as 0.
        for (int idx = 1; idx < buffer.length; idx++) {
            bufferValues[idx] = (int) buffer[idx];
        }

        int pos = 0;
        // Layout is header (15), name (7), pending input (8), then per-level buffer (17): 47 ints.
        // Changing the order or a count shifts every later field for whatever reads the record
        // back.
        int[] combined = new int[header.length + nameValues.length + pendingValues.length + bufferValues.length];
        for (int idx = 0; idx < header.length; idx++) combined[pos++] = header[idx];
        for (int idx = 0; idx < nameValues.length; idx++) combined[pos++] = nameValues[idx];
        for (int idx = 0; idx < pendingValues.length; idx++) combined[pos++] = pendingValues[idx];
        for (int idx = 0; idx < bufferValues.length; idx++) combined[pos++] = bufferValues[idx];
        super.saveRecord(combined);
    }

    private void resetGameState() {
        cellSpacing = 1;
        frameCounter = 0;
        cursorRow = 0;
        alertShown = false;
        canMove = false;
        dirty = false;
        mode = 0;
        bestScore = 0;
        bestTime2 = 0;
        barWidth = 0;
        pageCounter = 0;
        bonusPoints2 = 0;
        level2 = 1;
        screenState = 0;
        paused = false;
        busy = false;
        canSubmit = false;
        tileX = 0;
        tileY = 0;
        scrollX = 0;
        scrollY = 0;
        offsetX = 0;
        offsetY = 0;
        selectedUnit = -1;
        flagged = false;
        animating = false;
        messageText = null;
        message = null;
        actionDone = false;
        attackDone = false;
        // The queues are replaced with fresh lists, not cleared, so any other holder of the old
        // lists keeps its old contents.
        moveQueue = new ByteList();
        attackResult = new ByteList();
    }

    private static void updateHighestStage() {
        // Progress is recorded only when canSubmit is set.
        if (level > highestStage && canSubmit) {
            highestStage = (int) level;
        }
    }

    private void updateStageStats() {
        if (canSubmit) {
            byte stars = 1;
            if (!hasDoneUnit()) {
                stars++;
            }
            if (hasBasicUnits()) {
                stars++;
            }
            // Stars range from 1 to 3, and the stored value for a level only ever grows, so a
            // worse replay keeps the earlier best.
            if (stars > buffer[(int) level]) {
                buffer[(int) level] = stars;
            }
            if (level + 1 > unlockedLevel && level + 1 <= 16) {
                unlockedLevel = level;
            }
        }
    }

    private void loadBackgroundImage() {
        try {
            switch (biomeIndex) {
                case 0:
                    backgroundImage = Image.createImage("/sys/n6230i/desert.png");
                    return;
                case 1:
                    backgroundImage = Image.createImage("/sys/n6230i/jungle.png");
                    return;
                case 2:
                    backgroundImage = Image.createImage("/sys/n6230i/winter.png");
                    return;
                // Any biome other than 0, 1 or 2 uses the jungle background. If loading fails, the
                // previous image is kept.
                default:
                    backgroundImage = Image.createImage("/sys/n6230i/jungle.png");
                    break;
            }
        } catch (Exception ex) {
        }
    }

    // Runs one loading step and returns the progress bar width.
    private int advanceState(byte levelIndex, byte state) {
        try {
            switch (state) {
                // resetGameState sets barWidth back to 0, so the bar restarts at this step.
                case 0:
                    animX = super.randomInt(10) + 208;
                    super.screenId = 6;
                    advanceTimer();
                    resetGameState();
                    currentStage = 1;
                    return barWidth;

                // This step only advances the timer; each case moves currentStage to the next step
                // so repeated calls walk the load in order.
                case 1:
                    advanceTimer();
                    currentStage = 2;
                    return barWidth;

                case 2:
                    loadLevel(levelIndex);
                    loadBackgroundImage();
                    advanceTimer();
                    currentStage = 3;
                    return barWidth;

                case 3:
                    loadLevel2(levelIndex);
                    advanceTimer();
                    currentStage = 4;
                    return barWidth;

                case 4:
                    String path = "/dialogs_" + Unit.languageCodes[bonusPoints][1] + ".txt";
                    // Modes -3, 0 and 3 read the time-attack dialog file. Mode 2 loads network
                    // levels but still reads the general dialogs.
                    switch (gameMode) {
                        case -3:
                            path = "/timeattack_" + Unit.languageCodes[bonusPoints][1] + ".txt";
                            break;
                        case 0:
                            path = "/timeattack_" + Unit.languageCodes[bonusPoints][1] + ".txt";
                            break;
                        case 3:
                            path = "/timeattack_" + Unit.languageCodes[bonusPoints][1] + ".txt";
                            break;
                        default:
                            break;
                    }
                    String[] lines = JTF.loadText(path);
                    dialogPages = pageDialogLines(lines, levelIndex);
                    advanceTimer();
                    currentStage = 5;
                    return barWidth;

                // Tiles are 32 pixels square, so a 10x8 map is 320x256 pixels.
                case 5:
                    mapPixelWidth = mapWidth * 32;
                    mapPixelHeight = mapHeight * 32;
                    advanceTimer();
                    enemyList = new ByteList(1);
                    allyList = new ByteList(1);
                    dropList = new ByteList(1);
                    finished = hasStartMarker();
                    advanceTimer();
                    buildSaveArray();
                    advanceTimer();
                    currentStage = 6;
                    return barWidth;

                case 6:
                    // Level numbers start at 1, so level n reads bonus entry n-1. Only modes 1 and
                    // -2 get a bonus; every other mode gets 0.
                    if (((int) levelIndex - 1 < Unit.levelBonuses.length && (gameMode == 1 || gameMode == -2))) {
                        bonusPoints2 = (int) Unit.levelBonuses[(int) levelIndex - 1];
                    } else {
                        bonusPoints2 = 0;
                    }
                    runScript((byte) 2);
                    advanceTimer();
                    currentStage = 7;
                    return barWidth;
                default:
                    break;
            }
        } catch (Exception ex) {
        }
        return barWidth;
    }

    // Each level owns 15 consecutive dialog lines.
    private static String[] pageDialogLines(String[] lines, int page) {
        // Page 1 takes lines 0 to 14 and page 3 takes lines 30 to 44. If the lines run short or
        // are missing, the partial copy is dropped and 15 empty strings are returned instead.
        String[] pageLines = new String[15];
        int start = (page - 1) * 15;
        try {
            int outIdx = 0;
            for (int idx = start; idx < start + 15; idx++) {
                pageLines[outIdx++] = lines[idx];
            }
            return pageLines;
        } catch (Exception ex) {
            return new String[] { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
        }
    }

    private void startLevel(byte levelNumber, byte newMode) {
        try {
            releaseResources();
            resetGameState();
            // Must be set before loadLevel, which picks the level folder from gameMode.
            gameMode = newMode;
            loadLevel(levelNumber);
            loadBackgroundImage();
            dialogPages = new String[] { super.texts[142] };
            mapPixelWidth = mapWidth * 32;
            mapPixelHeight = mapHeight * 32;
            enemyList = new ByteList(1);
            allyList = new ByteList(1);
            dropList = new ByteList(1);
            // Unlike the staged loader, this path forces finished to false instead of checking for
            // a start marker.
            finished = false;
            actionQueue = new ByteList(1);
            actionQueue.add((byte) 28);
            actionQueue.add((byte) 14);
            actionQueue.add((byte) 127);
            actionQueue.add((byte) 10);
            if (soundEnabled && soundPlayer != null) {
                soundPlayer.play();
            }
            super.screenId = 2;
        } catch (Exception ex) {
        }
    }

    /**
     * Returns true for 32 and a fixed set of codes below 32. Line feed (10) is not in the set, nor
     * are 0, 1, 3, 5, 7, 18, 21, 24, 27 and 30.
     */
    private static boolean isWhitespaceChar(byte ch) {
        if (ch != 32 && ch != 9 && ch != 29 && ch != 13 && ch != 15 && ch != 14 && ch != 26
                && ch != 20 && ch != 23 && ch != 12 && ch != 2 && ch != 4 && ch != 6 && ch != 8
                && ch != 11 && ch != 16 && ch != 17 && ch != 19 && ch != 22 && ch != 25 && ch != 28 && ch != 31) {
            return false;
        }
        return true;
    }
}
