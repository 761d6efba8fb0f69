import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
public final class GameScreen extends BaseCanvas implements Runnable {
    /* RESOURCES --------------------------------------------------------- */
    // --- Map state ---
    // Tile values [x][y]
    /**
     * The grids are indexed [column][row], as in unitGrid[col][row]. removeUnit writes 127 into
     * fogGrid and unitGrid to mark an empty cell.
     */
    // Level maps
    /** Primary tile map. */
    //--------------------------- Map data ---------------------------//
    private static byte[][] tileTypes = null;
    /**
     * 127 marks a cell with no unit. Placement only uses cells still at 127, and any value other
     * than 127 or 17 becomes a Unit.
     */
    // Cell values [x][y]; 127 = free
    /**
     * tileTypes, unitTypeGrid and unitGrid are indexed [x][y] in tiles, as the blast code reads them.
     */
    private static byte[][] unitTypeGrid = null;
    // Unit IDs [x][y]; 127 = no unit
    private static byte[][] unitGrid = null; // owner index of each placed unit
    private static byte[][] fogGrid = null;
    /**
     * Scratch arrays for findPath, indexed by cell x + y * mapWidth, so each must hold at least
     * mapWidth * mapHeight entries. pathPriority is the search priority (32767 means not reached yet),
     * and costs holds the parent cell (-32768 means none).
     */
    private static short[] pathPriority = null;
    private static boolean[] visited = null;
    private static short[] pathParents = null;
    private static byte firstLaunch = 1;
    /**
     * pos is the read index into actionQueue. A phase 0 handler either rewinds it to the start of
     * a removed block, leaves it just past a waiting command, or sets it to actionQueue.size to
     * end the pass.
     */
    private static int frameCounter = 0;
    // --- Variaveis comumente usadas
    // Map dimensions
    private static byte mapWidth = 0;
    private static byte mapHeight = 0;
    private static byte level = 0;
    private static byte unlockedLevel = 1;
    private static byte stage = 1;
    private static byte[] medalsAwarded = { 0, 0, 0, 0, 0, 0, 0, 0 };
    private static int highestStage = 0;
    private static int funds = 0;
    //------------------------- Game state ---------------------------//
    private static byte strikeSide = 0;
    /* VARS: GAME PLAY -------------------------------------------------- */
    // Limites de unidades do lado direito e do lado esquerdo em placeTilesLimited
    private static short enemyReserve = 45;
    /**
     * playerReserve caps the left side and enemyReserve the right side in placeTilesLimited. Both are above
     * the largest count restartGame passes (15), so they only take effect with larger counts.
     */
    private static short playerReserve = 45;
    private static short savedEnemyReserve = 0;
    private static short savedPlayerReserve = 0;
    private static boolean timerActive = false;
    private static byte supportEnabled = 1;
    private static long playerId = -1L;
    private static long opponentId = -1L;
    private static int cursorIndex = 0;
    private static int nameCount = 0;
    private static int mapNumber = 1;
    private static String opponentName = null;
    private static int[] scores = null;
    private static ByteList commandBuffer = new ByteList();
    private static byte networkSide = 0;
    /**
     * The seven letters of the player's name. The list screens compare each entry with this as a
     * String to pick the highlight colour.
     */
    private char[] nameChars = { 'a', 'a', 'a', 'a', 'a', 'a', 'a' };
    /* Byte */
    private static byte turnNumber = 0;
    /* INSTANCIA DE LISTAS ------------------ */
    // Commands queued by the AI planning
    private ByteList actionQueue = null;
    private boolean setupDone = false;
    private Unit[] units = null;
    private boolean gameOver = false;
    private static byte killRewardBlocked = 0;
    /* ESTADOS */
    private byte selectedUnit = -1;
    private boolean unitSelected = false;
    private static boolean hasLandingZone = false;
    private static boolean scriptedTurns = false;
    private static int languageIndex = 0;
    private static boolean soundEnabled = true;
    private static boolean vibrationEnabled = true;
    private static boolean animationsEnabled = true;
    private static boolean weatherEnabled = false;
    private static byte weatherDensity = 0;
    // Unit ID lists
    private ByteList enemyList = null;
    private static String[] nameList = null;
    private ByteList allyList = null;
    private ByteList dropList = null;
    // Camera
    /** Camera offset X. */
    // --- Camera offset (world px) ---
    //------------------------ View offsets --------------------------//
    /* scroll offset of the visible map area in pixels */
    public static int offsetX = 0;
    /** Camera offset Y. */
    /**
     * View scroll in pixels. The shake keeps the 208-pixel view within mapPixelWidth by
     * mapPixelHeight.
     */
    public static int offsetY = 0;
    private static byte viewColumns = 0;
    private static byte viewRows = 0;
    /* INT -------------------------- */
    private static int mapPixelWidth = 0;
    private static int mapPixelHeight = 0;
    private static byte loadStep = 0;
    //---------------------- Animation state -------------------------//
    private static byte tileX = 0;
    /**
     * Tile the blast pattern is centred on in a horizontal run.
     */
    private static byte tileY = 0;
    private static int cursorScreenX = 0;
    private static int cursorScreenY = 0;
    private static int messageX = 0;
    private static int messageY = 0;
    private static int animX = 0;
    private static int animY = 0;
    private static int actorType = 0;
    private static int targetUnitType = 0;
    private static byte actorIndex = 0;
    private static byte targetIndex = 0;
    private static String message = null;
    private static int pathStep = 0;
    private static byte movingUnit = 0;
    private static byte moveStartX = 0;
    private static byte moveStartY = 0;
    // --- Shot position (world px) and target tile ---
    /**
     * Sprite position in pixels: movingSpriteX is x, movingSpriteY is y.
     */
    private static int movingSpriteX = 0;
    private static int movingSpriteY = 0;
    //------------------------- Center pos ---------------------------//
    private static byte centerX = 0;
    /**
     * Target tile of a run. The shake and blasts begin when the sprite reaches it.
     */
    private static byte centerY = 0;
    private static boolean purchasedArrival = true;
    // controla a quantidade de turnos
    // Game settings
    private static byte gameMode = 1;
    private static short firstSideFunds = 0;
    private static short secondSideFunds = 0;
    private static boolean playerTurn = true;
    /** Selects the palette of the background gradient. */
    private static byte biomeIndex = 0;
    private static byte mapSizeClass = 0;
    /**
     * This is the default delay until command 45 replaces it from Unit.levelDelays.
     */
    /** Delay value, set from the difficulty. */
    private static int timeLimit = 500000;
    /**
     * One star count per index, 17 entries. The star screens read buffer[super.selectedIndex], so
     * that index must stay in 0..16.
     */
    private static byte[] levelStars = new byte[17];
    /**
     * One entry per blast frame, 16 in all. Entries 6 to 9 shift the strip left by 0, 32, 64 and
     * 128 pixels, so the 32-pixel clip shows that part of it. The 800 entries move the image 800
     * pixels left of the clip.
     */
    private static short[] frameOffsets = { 800, 800, 800, 800, 800, 800, 0, 32, 64, 128, 800, 800, 800, 800, 800, 800 };
    /**
     * These are frame offsets into the blow strip. The length, 4, is the number of frames in each
     * blow pass.
     */
    private static short[] hitFrameOffsets = { 0, 32, 64, 128 };
    /**
     * Rows differ in length, from 20 to 24 entries, so each must be indexed within its own row's
     * length.
     */
    private static short[][] vehicleFireFrames = { { 800, 800, 800, 800, 800, 800, 800, 800, 800, 0, 800, 32, 800, 0, 800, 32, 800,
            32, 800, 800, 800, 800, 800, 800 },
            { 800, 800, 800, 800, 800, 800, 800, 800, 800, 0, 800, 32, 800, 32, 800, 0, 800, 800, 800, 800, 800, 800 },
            { 800, 800, 800, 800, 800, 800, 800, 800, 800, 32, 800, 32, 800, 0, 800, 32, 800, 800, 800, 800, 800, 800 },
            { 800, 800, 800, 800, 800, 800, 800, 800, 800, 0, 800, 0, 800, 32, 800, 0, 800, 32, 800, 800, 800, 800, 800,
                    800 },
            { 800, 800, 800, 800, 800, 800, 800, 800, 800, 32, 800, 32, 800, 32, 800, 800, 800, 800, 800, 800 } };
    private static short[][] infantryFireFrames = { { 800, 800, 800, 800, 800, 800, 800, 800, 800, 0, 800, 32, 800, 0, 800, 32, 800,
            800, 800, 800, 800, 800 },
            { 800, 800, 800, 800, 800, 800, 800, 800, 800, 0, 800, 0, 800, 0, 800, 32, 800, 800, 800, 800, 800, 800 },
            { 800, 800, 800, 800, 800, 800, 800, 800, 800, 0, 800, 32, 800, 32, 800, 32, 800, 800, 800, 800, 800, 800 },
            { 800, 800, 800, 800, 800, 800, 800, 800, 800, 32, 800, 32, 800, 0, 800, 0, 800, 32, 800, 800, 800, 800, 800,
                    800 },
            { 800, 800, 800, 800, 800, 800, 800, 800, 800, 0, 800, 32, 800, 0, 800, 32, 800, 0, 800, 800, 800, 800, 800,
                    800 } };
    private static byte animFrame = 0;
    private static boolean hitPhase = false;
    private static boolean shotPhase = false;
    //---------------------- Misc flags/state ------------------------//
    private static boolean idle = true;
    private static String messageText = null;
    // --- Text panel contents and scrolling ---
    private static String noticeText = null;
    /* STRING =========================== */
    private static String[] dialogPages = null;
    private static byte firstVisibleLine = 0;
    /**
     * Result of the last text draw in drawInstructions. A negative value means the text did not
     * fit the box.
     */
    private static int textHeight = 0;
    private static boolean missionWon = false;
    /**
     * In a horizontal run, 0 selects offsetsA and 1 offsetsB. In a vertical run, a pixel shift for
     * the blast.
     */
    private static int animVariant = 0;
    /* ## Instancia da Classe SOUND PLAYER ## */
    private static SoundPlayer soundPlayer = null;
    private static SoundPlayer failedMusic = null;
    private static SoundPlayer successMusic = null;
    //------------------------- Resources ----------------------------//
    private Image[] unitImages = null;
    // Graphics layers
    private Image crosshairImage = null;
    /** Icon strip for markers, badges and counters. */
    private Image iconImage = null;
    private Image fireImage = null;
    // Trail sprite of a moving unit and the area effect sprite.
    private Image dustImage = null;
    private Image blowImage = null;
    /* IMAGENS --------------------------- */
    private Image terrainImage = null;
    /** Tiled backdrop image. */
    private Image backdropImage = null;
    private Image firstLogoImage = null;
    private Image secondLogoImage = null;
    private Image bannerImage = null;
    private Image characterImage = null;
    /** Frame border tiles. */
    private Image borderImage = null;
    private Image artilleryImage = null;
    private Image fogImage = null;
    private Image shadowImage = null;
    // Path found by findPath, as alternating x,y pairs
    public static ByteList foundPath = null;
    /**
     * Per-step dx and dy written by findPath in target-to-start order. With 1000 entries, a stored
     * path can have at most 1000 steps.
     */
    public static byte[] pathStepX = new byte[1000];
    public static byte[] pathStepY = new byte[1000];
    // Alternating x,y pairs
    public static ByteList reachableCells = null;
    // Variavel para a barrinha de loading
    public static int barWidth = 0;
    //--------------------- Saved view offsets -----------------------//
    public static int savedOffsetX = 0;
    /**
     * View position restored after each shaken frame.
     */
    public static int savedOffsetY = 0;
    private static byte savedRiflemanRank = -1;
    private static byte savedLightTankRank = -1;
    private static byte savedHummerRank = -1;
    private static byte riflemanStartRank = -1;
    private static byte lightTankStartRank = -1;
    private static byte hummerStartRank = -1;
    private static boolean endTurnDeclined = false;
    private static int speakerIndex = 0;
    private static int stepLimit = 0;
    private static int turnCount = 0;
    private static int moveCount = 0;
    private static ByteList blastCells = null;
    private static int totalScore = 0;
    // {dx, dy} offset patterns
    private static byte[][] rightBulgeOffsets = { { 0, -2 }, { 1, -1 }, { -2, 0 }, { 0, 0 }, { 1, 1 }, { 0, 2 } };
    private static byte[][] leftBulgeOffsets = { { 0, -2 }, { -1, -1 }, { 0, 0 }, { -1, 1 }, { 0, 2 }, { -2, 0 } };
    private static byte[][] skewedOffsets = { { -1, -1 }, { 0, -1 }, { -2, 0 }, { 0, 0 }, { 1, 1 }, { 0, 2 } };
    private static byte[][] crossOffsets = { { 0, -2 }, { 1, -1 }, { -1, 0 }, { 2, 0 }, { 0, 1 }, { 0, 2 } };
    private static byte[][] spreadOffsets = { { 0, -1 }, { -2, 0 }, { 2, 0 }, { 1, 0 }, { -1, 1 }, { 1, 1 } };
    /**
     * Each table holds five pairs. The first columns match, and the second columns swap 0 and 1
     * between the two tables.
     */
    /**
     * There are five {x, y} pairs. In both tables x runs from -2 to 2. y alternates 1, 0 in
     * offsetsA and 0, 1 in offsetsB.
     */
    /**
     * Five x,y offsets each, with x from -2 to 2. The two patterns alternate y between 0 and 1 in
     * opposite phase.
     */
    //------------------------- Blast offsets ------------------------//
    /**
     * The two zigzag patterns have five entries and the others six.
     */
    private static byte[][] zigzagOffsets = { { -2, 1 }, { -1, 0 }, { 0, 1 }, { 1, 0 }, { 2, 1 } };
    /**
     * Blast patterns as {dx, dy} from tileX, tileY. They span five columns from -2 to +2, with
     * rows alternating 1,0,1,0,1 in offsetsA and 0,1,0,1,0 in offsetsB.
     */
    private static byte[][] reverseZigzagOffsets = { { -2, 0 }, { -1, 1 }, { 0, 0 }, { 1, 1 }, { 2, 0 } };
    private static byte brushTile = 0;
    private static byte[] slotUsed = { 0, 0, 0, 0, 0 };
    public GameMidlet midlet;
    // Modos de jogo
    private static final byte GAME_MODE_HUMAN = 1;
    /**
     * Screens reveal parts once tick reaches lastTick plus a per-part delay.
     */
    private static int lastTick = 0;
    //------------------------- Counters -----------------------------//
    /**
     * Frame count for the current animPhase row, reset to 0 each time animPhase advances.
     */
    private static int animStep;
    /**
     * animStep counts frames within the current blast. animPhase is the pattern entry in a horizontal
     * run and the blast count in a vertical one.
     */
    /**
     * Which row of drawStarAwards is animating, 1 to 3; 4 means all three have played.
     */
    private static int animPhase;
    private static int attackStartTick = 0;
    private static int displayValue = 0;
    public ConnectionManager connection;
	private static int flashStartTick = 0;

    // Level file: width, height, then tile types, tile flags and owners (width * height each), then the biome byte.
    private void loadLevel(byte levelNumber) {
        int writeIndex = 0;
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
                data[writeIndex++] = (byte) value;
            }
            advanceLoadingBar();
            tileTypes = new byte[width][height];
            unitTypeGrid = new byte[width][height];
            unitGrid = new byte[width][height];
            advanceLoadingBar();
            mapWidth = width;
            mapHeight = height;
            advanceLoadingBar();
            pathPriority = new short[width * height];
            advanceLoadingBar();
            pathParents = new short[width * height];
            advanceLoadingBar();
            visited = new boolean[width * height];
            advanceLoadingBar();
            fogGrid = new byte[(int) width][(int) height];
            byte rowIdx = 0;
            while (rowIdx < mapWidth) {
                byte colIdx = 0;
                while (colIdx < mapHeight) {
                    fogGrid[rowIdx][colIdx] = 0;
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
            advanceLoadingBar();
            byte flagCol = 0;
            byte flagRow = 0;
            int flagEnd = width * height + width * height;
            for (int flagIdx = width * height; flagIdx < flagEnd; flagIdx++) {
                if (flagCol < mapWidth) {
                    unitTypeGrid[flagCol][flagRow] = data[flagIdx];
                    flagCol++;
                } else {
                    flagRow++;
                    unitTypeGrid[0][flagRow] = data[flagIdx];
                    flagCol = 1;
                }
            }
            advanceLoadingBar();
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
            advanceLoadingBar();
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
                    if (unitTypeGrid[rowIdx][colIdx] != 127 && unitTypeGrid[rowIdx][colIdx] != 17) {
                        this.units[unitCount++] = Unit.create(unitTypeGrid[rowIdx][colIdx], unitGrid[rowIdx][colIdx], rowIdx, colIdx);
                        // Only mode 1 carries upgrades between levels. A stored value of -1 means
                        // none. If the upgrade brings the owner's rank to 1 or more, the cell's
                        // flag is rewritten and the unit promoted before its rank is recorded.
                        if (gameMode == 1) {
                            if (unitGrid[rowIdx][colIdx] == 1) {
                                if (savedRiflemanRank != -1) {
                                    getUnit((byte) 1).promote(savedRiflemanRank);
                                    if (getUnit((byte) 1).rank >= 1) {
                                        unitTypeGrid[rowIdx][colIdx] = 13;
                                        getUnit((byte) 1).applyRankStats();
                                    }
                                }
                                riflemanStartRank = getUnit((byte) 1).rank;
                            } else if (unitGrid[rowIdx][colIdx] == 2) {
                                if (savedLightTankRank != -1) {
                                    getUnit((byte) 2).promote(savedLightTankRank);
                                    if (getUnit((byte) 2).rank >= 1) {
                                        unitTypeGrid[rowIdx][colIdx] = 20;
                                        getUnit((byte) 2).applyRankStats();
                                    }
                                }
                                lightTankStartRank = getUnit((byte) 2).rank;
                            } else if (unitGrid[rowIdx][colIdx] == 3) {
                                if (savedHummerRank != -1) {
                                    getUnit((byte) 3).promote(savedHummerRank);
                                    if (getUnit((byte) 3).rank >= 1) {
                                        unitTypeGrid[rowIdx][colIdx] = 29;
                                        getUnit((byte) 3).applyRankStats();
                                    }
                                }
                                hummerStartRank = getUnit((byte) 3).rank;
                            }
                        }
                    } else if (unitTypeGrid[rowIdx][colIdx] == 17) {
                        // The last argument depends only on the tile type; every type not listed
                        // with its own value, including the ones grouped above the default, gets
                        // 1.
                        switch (tileTypes[rowIdx][colIdx]) {
                            case 54:
                                this.units[unitCount++] = Unit.createFixed(unitGrid[rowIdx][colIdx], rowIdx, colIdx, (byte) 25);
                                break;
                            case 55:
                                this.units[unitCount++] = Unit.createFixed(unitGrid[rowIdx][colIdx], rowIdx, colIdx, (byte) 35);
                                break;
                            case 56:
                                this.units[unitCount++] = Unit.createFixed(unitGrid[rowIdx][colIdx], rowIdx, colIdx, (byte) 30);
                                break;
                            case 57:
                                this.units[unitCount++] = Unit.createFixed(unitGrid[rowIdx][colIdx], rowIdx, colIdx, (byte) 30);
                                break;
                            case 58:
                                this.units[unitCount++] = Unit.createFixed(unitGrid[rowIdx][colIdx], rowIdx, colIdx, (byte) 30);
                                break;
                            case 59:
                                this.units[unitCount++] = Unit.createFixed(unitGrid[rowIdx][colIdx], rowIdx, colIdx, (byte) 30);
                                break;
                            case 60:
                                this.units[unitCount++] = Unit.createFixed(unitGrid[rowIdx][colIdx], rowIdx, colIdx, (byte) 45);
                                break;
                            case 40:
                            case 41:
                            case 48:
                            case 49:
                            case 61:
                            case 62:
                            case 63:
                            default:
                                this.units[unitCount++] = Unit.createFixed(unitGrid[rowIdx][colIdx], rowIdx, colIdx, (byte) 1);
                                break;
                        }
                    }
                    colIdx++;
                }
                rowIdx++;
            }
            advanceLoadingBar();
        } catch (Exception ex) {
        }
    }

    private void buildSaveArray() {
        int soundFlag = soundEnabled ? 1 : 0;
        int soundOnFlag = vibrationEnabled ? 1 : 0;
        int animFlag = animationsEnabled ? 1 : 0;
        // first entry marks the save format
        int[] header = {
            20070213, unlockedLevel, level, soundFlag, soundOnFlag, animFlag,
            languageIndex, savedRiflemanRank, savedLightTankRank, savedHummerRank, highestStage,
            (int) enemyReserve, (int) playerReserve, stage, firstLaunch
        };

        int[] nameValues = new int[nameChars.length];
        for (int idx = 0; idx < nameChars.length; idx++) {
            nameValues[idx] = nameChars[idx];
        }

        int[] pendingValues = new int[medalsAwarded.length];
        for (int idx = 0; idx < medalsAwarded.length; idx++) {
            pendingValues[idx] = (int) medalsAwarded[idx];
        }

        int[] bufferValues = new int[levelStars.length];
        // Copying starts at index 1, so the buffer's slot 0 is always saved as 0.
        for (int idx = 1; idx < levelStars.length; idx++) {
            bufferValues[idx] = (int) levelStars[idx];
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
        super.saveProgress(combined);
    }

    private void resetGameState() {
        supportEnabled = 1;
        frameCounter = 0;
        networkSide = 0;
        timerActive = false;
        scriptedTurns = false;
        endTurnDeclined = false;
        killRewardBlocked = 0;
        firstSideFunds = 0;
        secondSideFunds = 0;
        barWidth = 0;
        firstVisibleLine = 0;
        funds = 0;
        turnNumber = 1;
        weatherDensity = 0;
        weatherEnabled = false;
        gameOver = false;
        missionWon = false;
        tileX = 0;
        tileY = 0;
        cursorScreenX = 0;
        cursorScreenY = 0;
        offsetX = 0;
        offsetY = 0;
        selectedUnit = -1;
        unitSelected = false;
        setupDone = false;
        messageText = null;
        message = null;
        hitPhase = false;
        shotPhase = false;
        // The queues are replaced with fresh lists, not cleared, so any other holder of the old
        // lists keeps its old contents.
        reachableCells = new ByteList();
        foundPath = new ByteList();
    }

    private static void updateHighestStage() {
        // Progress is recorded only when missionWon is set.
        if (level > highestStage && missionWon) {
            highestStage = (int) level;
        }
    }

    private void updateStageStats() {
        if (missionWon) {
            byte stars = 1;
            if (!hasEnemyUnitsLeft()) {
                stars++;
            }
            if (hasBasicUnits()) {
                stars++;
            }
            // Stars range from 1 to 3, and the stored value for a level only ever grows, so a
            // worse replay keeps the earlier best.
            if (stars > levelStars[(int) level]) {
                levelStars[(int) level] = stars;
            }
            if (level + 1 > unlockedLevel && level <= 16) {
                unlockedLevel = level;
            }
        }
    }

    private void loadBackgroundImage() {
        try {
            switch (biomeIndex) {
                case 0:
                    terrainImage = Image.createImage("/sys/n6230i/desert.png");
                    return;
                case 1:
                    terrainImage = Image.createImage("/sys/n6230i/jungle.png");
                    return;
                case 2:
                    terrainImage = Image.createImage("/sys/n6230i/winter.png");
                    return;
                // Any biome other than 0, 1 or 2 uses the jungle background. If loading fails, the
                // previous image is kept.
                default:
                    terrainImage = Image.createImage("/sys/n6230i/jungle.png");
                    break;
            }
        } catch (Exception ex) {
        }
    }

    // Runs one loading step and returns the progress bar width.
    private int runLoadingStep(byte levelIndex, byte step) {
        try {
            switch (step) {
                // resetGameState sets barWidth back to 0, so the bar restarts at this step.
                case 0:
                    animX = super.randomInt(10) + 208;
                    super.stateCode = 6;
                    advanceLoadingBar();
                    resetGameState();
                    playerTurn = true;
                    loadStep = 1;
                    return barWidth;

                // This step only advances the timer; each case moves loadStep to the next step
                // so repeated calls walk the load in order.
                case 1:
                    advanceLoadingBar();
                    loadStep = 2;
                    return barWidth;

                case 2:
                    loadLevel(levelIndex);
                    loadBackgroundImage();
                    advanceLoadingBar();
                    loadStep = 3;
                    return barWidth;

                case 3:
                    loadLevelScript(levelIndex);
                    advanceLoadingBar();
                    loadStep = 4;
                    return barWidth;

                case 4:
                    String path = "/dialogs_" + Unit.LANGUAGES[languageIndex][1] + ".txt";
                    // Modes -3, 0 and 3 read the time-attack dialog file. Mode 2 loads network
                    // levels but still reads the general dialogs.
                    switch (gameMode) {
                        case -3:
                            path = "/timeattack_" + Unit.LANGUAGES[languageIndex][1] + ".txt";
                            break;
                        case 0:
                            path = "/timeattack_" + Unit.LANGUAGES[languageIndex][1] + ".txt";
                            break;
                        case 3:
                            path = "/timeattack_" + Unit.LANGUAGES[languageIndex][1] + ".txt";
                            break;
                        default:
                            break;
                    }
                    String[] lines = GameMidlet.loadText(path);
                    dialogPages = pageDialogLines(lines, levelIndex);
                    advanceLoadingBar();
                    loadStep = 5;
                    return barWidth;

                // Tiles are 32 pixels square, so a 10x8 map is 320x256 pixels.
                case 5:
                    mapPixelWidth = mapWidth * 32;
                    mapPixelHeight = mapHeight * 32;
                    advanceLoadingBar();
                    enemyList = new ByteList(1);
                    allyList = new ByteList(1);
                    dropList = new ByteList(1);
                    hasLandingZone = hasStartTile();
                    advanceLoadingBar();
                    buildSaveArray();
                    advanceLoadingBar();
                    loadStep = 6;
                    return barWidth;

                case 6:
                    // Level numbers start at 1, so level n reads bonus entry n-1. Only modes 1 and
                    // -2 get a bonus; every other mode gets 0.
                    if (((int) levelIndex - 1 < Unit.START_FUNDS.length && (gameMode == 1 || gameMode == -2))) {
                        funds = (int) Unit.START_FUNDS[(int) levelIndex - 1];
                    } else {
                        funds = 0;
                    }
                    runScript((byte) 2);
                    advanceLoadingBar();
                    loadStep = 7;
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
            dialogPages = new String[] { super.labels[142] };
            mapPixelWidth = mapWidth * 32;
            mapPixelHeight = mapHeight * 32;
            enemyList = new ByteList(1);
            allyList = new ByteList(1);
            dropList = new ByteList(1);
            // Unlike the staged loader, this path forces hasLandingZone to false instead of checking for
            // a start marker.
            hasLandingZone = false;
            actionQueue = new ByteList(1);
            actionQueue.add((byte) 28);
            actionQueue.add((byte) 14);
            actionQueue.add((byte) 127);
            actionQueue.add((byte) 10);
            if (soundEnabled && soundPlayer != null) {
                soundPlayer.play();
            }
            super.stateCode = 2;
        } catch (Exception ex) {
        }
    }

    /**
     * Returns true for 32 and a fixed set of codes below 32. Line feed (10) is not in the set, nor
     * are 0, 1, 3, 5, 7, 18, 21, 24, 27 and 30.
     */
    private static boolean isNonPlayerType(byte ch) {
        if (ch != 32 && ch != 9 && ch != 29 && ch != 13 && ch != 15 && ch != 14 && ch != 26
                && ch != 20 && ch != 23 && ch != 12 && ch != 2 && ch != 4 && ch != 6 && ch != 8
                && ch != 11 && ch != 16 && ch != 17 && ch != 19 && ch != 22 && ch != 25 && ch != 28 && ch != 31) {
            return false;
        }
        return true;
    }

    /**
     * Game canvas plus its loop thread. Map, unit and script state is static, so only one game exists
     * at a time.
     */

// ----------------------------------------------------------------------------------

    /**
     * Posiciona as unidades no mapa: sorteia os tipos do lado esquerdo e coloca no lado direito os mesmos tipos somados de 1.
     *
     * @param headline
     *             Numero de unidades a serem posicionadas de cada lado.
     */
    private void placeTiles(int unitsPerSide) {
        // Iniciando Array de Units
        int unitIndex = 0;
        random = new Random(System.currentTimeMillis());
        int leftOrdinal = 1;
        short nextUnitId = 1;
        byte drawnType = 1;

        ByteList leftTypes = new ByteList(unitsPerSide);

        short medicCount = 0, technicianCount = 0;

        // Each free cell is taken on a 2 in 50 draw, so whole sweeps repeat until unitsPerSide units
        // are placed. The j check stops placement partway through a sweep once the count is
        // reached. With size 10 the left band is columns 0..2, 30 cells for 5 units.
        do {
            for (int m = 0; m < mapWidth; m++) {
                // Colunas do lado esquerdo
                for (int n = 0; n < mapHeight / 2 - 2; n++) {
                    drawnType = (byte) (randomInt(30) + 1);
                    // Tipos 7 e 10 so entram enquanto nenhum deles foi colocado
                    if (randomInt(50) < 2 && leftOrdinal <= unitsPerSide && unitTypeGrid[m][n] == 127 && isNonPlayerType(drawnType) != true
                            && isRange((int) tileTypes[m][n], 0, 39)
                            && (medicCount < 1 && technicianCount < 1 || drawnType != 7 && drawnType != 10)) {
                        // Once either 7 or 10 is placed, the condition above refuses both, so the
                        // left side holds at most one of them.
                        if (drawnType == 7) {
                            medicCount++;
                        }
                        if (drawnType == 10) {
                            technicianCount++;
                        }
                        unitTypeGrid[m][n] = drawnType;
                        // Ids count up from 1 across both sides, so right-side ids continue after
                        // the last left id.
                        unitGrid[m][n] = (byte) (nextUnitId++);
                        leftTypes.add(drawnType);
                        leftOrdinal++;
                    }
                } // for n
            } // for
        } while (leftOrdinal <= unitsPerSide);

        //Preenchendo o Outro lado
        int rightPlaced = 0;
        do {
            for (int m = 0; m < mapWidth; m++) {
                // Colunas do lado direito
                for (int n = mapHeight / 2 + 2; n < mapHeight; n++) {

                    // The right band starts at mapHeight / 2 + 2, leaving empty columns between
                    // the sides. For size 10 it is columns 7..9.
                    if (unitTypeGrid[m][n] == 127 && rightPlaced < leftTypes.size && isRange((int) tileTypes[m][n], 0, 39) && randomInt(50) < 2) {

                        // The right side mirrors the left: the k-th right unit gets the k-th left
                        // type plus 1, so both sides end with the same count and order.
                        unitTypeGrid[m][n] = (byte) (leftTypes.get(rightPlaced) + 1);
                        unitGrid[m][n] = (byte) (nextUnitId++);
                        rightPlaced++;
                    }
                }// Fim do segundo for
            }// Fim do primeiro for
        } while (rightPlaced < leftTypes.size);
        // Criando as Units a partir da grade
        units = new Unit[countUnitTiles()];
        // units was sized by countUnitTiles(), so this scan must pick exactly the cells that
        // method counts, those not at 127 and not 17. A mismatch overruns the array or leaves null
        // slots. Units are stored in column scan order, not in id order.
        for (byte i = 0; i < mapWidth; i++) {
            for (byte gridY = 0; gridY < mapHeight; gridY++) {
                if (unitTypeGrid[i][gridY] != 127 && unitTypeGrid[i][gridY] != 17) {
                    units[unitIndex++] = Unit.create(unitTypeGrid[i][gridY], unitGrid[i][gridY], i, gridY);
                }
            }
        }
    }

    /**
     * Posiciona um número limitado de unidades em cada lado do mapa, sorteando os tipos separadamente para cada lado.
     *
     * @param limitLHS
     *             Quantidade pedida de unidades para cada lado.
     */
    private void placeTilesLimited(byte unitsPerSide) {
        int leftOrdinal = 1;
        short nextUnitId = 1;
        byte drawnType = 1;
        byte headspre = unitsPerSide;
        ByteList copy = new ByteList(headspre);
        // Limitando a quantidade do lado esquerdo
        byte leftLimit = unitsPerSide;
        if (leftLimit > playerReserve) {
            leftLimit = (byte) playerReserve;
        }
        short medicCount = 0, technicianCount = 0;
        do {
            for (int m = 0; m < mapWidth; m++) {
                // Colunas do lado esquerdo
                for (int n = 0; n < mapHeight / 2 - 2; n++) {
                    drawnType = (byte) (randomInt(31) + 1);
                    // Tipos 7 e 10 so entram enquanto nenhum deles foi colocado
                    if (randomInt(50) < 2 && leftOrdinal <= leftLimit && unitTypeGrid[m][n] == 127 && isNonPlayerType(drawnType) != true
                            && isRange((int) tileTypes[m][n], 0, 39)
                            && (medicCount < 1 && technicianCount < 1 || drawnType != 7 && drawnType != 10)) {
                        if (drawnType == 7) {
                            medicCount++;
                        }
                        if (drawnType == 10) {
                            technicianCount++;
                        }
                        unitTypeGrid[m][n] = drawnType;
                        unitGrid[m][n] = (byte) (nextUnitId++);
                        copy.add(drawnType);
                        leftOrdinal++;
                    }
                } // for n
            } // for m
        } while (leftOrdinal <= leftLimit);

        //Preenchendo o Outro lado
        int rightOrdinal = 1;
        short enemyMedicCount = 0, enemyTechnicianCount = 0;
        // Limitando a quantidade do lado direito
        byte rightLimit = unitsPerSide;
        if (unitsPerSide > enemyReserve) {
            rightLimit = (byte) enemyReserve;
        }
        // Unlike placeTiles, the right side draws its own types, filtered by isEnemyType and
        // excluding 17. Types 8 and 11 exclude each other the way 7 and 10 do on the left. k
        // starts at 1, so exactly rightLimit units are placed.
        do {
            for (int m = 0; m < mapWidth; m++) {
                // Colunas do lado direito
                for (int n = mapHeight / 2 + 2; n < mapHeight; n++) {
                    drawnType = (byte) (randomInt(31) + 1);
                    // Tipos 8 e 11 so entram enquanto nenhum deles foi colocado
                    if (randomInt(50) < 2 && rightOrdinal <= rightLimit && unitTypeGrid[m][n] == 127 && isEnemyType(drawnType) && drawnType != 17
                            && isRange((int) tileTypes[m][n], 0, 39)
                            && (enemyMedicCount < 1 && enemyTechnicianCount < 1 || drawnType != 8 && drawnType != 11)) {
                        if (drawnType == 8) {
                            enemyMedicCount++;
                        }
                        if (drawnType == 11) {
                            enemyTechnicianCount++;
                        }
                        unitTypeGrid[m][n] = drawnType;
                        unitGrid[m][n] = (byte) (nextUnitId++);
                        copy.add(drawnType);
                        rightOrdinal++;
                    }
                }// Fim do segundo for
            }// Fim do primeiro for
        } while (rightOrdinal <= rightLimit);
        // Criando as Units a partir da grade
        units = new Unit[countUnitTiles()];
        int unitSlot = 0;

        for (int m = 0; m < mapWidth; m++) {
            for (int n = 0; n < mapHeight; n++) {
                if (unitTypeGrid[m][n] != 127 && unitTypeGrid[m][n] != 17) {
                    units[unitSlot++] = Unit.create(unitTypeGrid[m][n], unitGrid[m][n], (byte) m, (byte) n);
                }
            }// Fim do segundo for
        }// Fim do primeiro for
    }

    /**
     * Inicia um novo jogo, configurando todos os parâmetros necessários.
     */
    private void startRandomGame() {
        // Criando Random baseado em tempo para todas as etapas logo adiante
        random = new Random(System.currentTimeMillis());
        //Criando aleatoriedade do Bioma do mapa
        biomeIndex = (byte) randomInt(3);

        // Sorteando o tamanho do mapa
        int mapSize = randomInt(3);
        // Map side and units per side are paired: 10 gives 5, 15 gives 10, 20 gives 15.
        int tStart = 0;
        switch (mapSize) {
            case 0:
                mapSize = 10;
                tStart = 5;
                break;
            case 1:
                mapSize = 15;
                tStart = 10;
                break;
            case 2:
                mapSize = 20;
                tStart = 15;
                break;
        }
        gameMode = -1;
        //Criando mapa com o tamanho sorteado
        initMap((byte) mapSize, (byte) 0);
        // Posicionando as unidades
        placeTiles(tStart);

        setupDone = false;

        queueEnemiesAsMovers();
        queueEnemiesAsTargets();
        //Script inicial
        runScript((byte) 2);
        if (soundEnabled) soundPlayer.play();
        // Mudando o estado do Jogo.
        stateCode = 2;
    }
    // fim do método startRandomGame

// ----------------------------------------------------------------------------------

    // Limpeza de RAM
    private void releaseResources() {
        // Drops the references so the next map can be allocated. initMap calls this before
        // creating new arrays.
        actionQueue = null;
        enemyList = null;
        allyList = null;
        terrainImage = null;

        tileTypes = null;
        unitTypeGrid = null;
        unitGrid = null;

        visited = null;
        pathParents = null;
        pathPriority = null;

        dropList = null;
        foundPath = null;
        reachableCells = null;
    } // Fim do releaseResources

    /**
     * Reinicia o jogo com um novo mapa, limitando a quantidade de unidades de cada lado.
     */
    private void restartGame() {
        releaseResources();

        // Modo da Aleatoriedade ----------------------------------
        random = new Random(System.currentTimeMillis());

        //Criando aleatoriedade do Bioma do mapa
        biomeIndex = (byte) randomInt(3);

        // Sorteando o tamanho do mapa
        int mapSize = randomInt(3);
        int tStart = 0;
        switch (mapSize) {
            case 0:
                mapSize = 10;
                tStart = 5;
                break;
            case 1:
                mapSize = 15;
                tStart = 10;
                break;
            case 2:
                mapSize = 20;
                tStart = 15;
                break;
        }
        gameMode = -4;
        int restarLimit = funds;

        //Criando mapa com o tamanho sorteado
        initMap((byte) mapSize, (byte) 0);

        // Posicionando as unidades
        placeTilesLimited((byte) tStart);
        // Restored after initMap and placement, so the value held before the restart survives the
        // reset that initMap runs.
        funds = restarLimit;

        setupDone = false;
        queueEnemiesAsMovers();
        queueEnemiesAsTargets();

        //Script inicial
        runScript((byte) 2);
        if (soundEnabled && soundPlayer != null) soundPlayer.play();
        // Mudando o estado do Jogo.
        stateCode = 2;
    }
    // fim do método restartGame

// ----------------------------------------------------------------------------------

    /**
     * Inicializa o mapa, definindo o tamanho dele. Cria as listas necessárias, o script inicial, os tiles e os obstáculos.
     *
     * @param size
     *             Tamanho do mapa.
     * @param density
     *             Valor guardado em mapSizeClass.
     */
    private void initMap(byte size, byte sizeClass) {
        try {
            resetGameState();

            releaseResources();
            mapSizeClass = sizeClass;

            loadBackgroundImage();
            // Definindo o mapa com o Size
            tileTypes = new byte[size][size];
            unitTypeGrid = new byte[size][size];
            unitGrid = new byte[size][size];

            // Afetando as variaveis com o tamanho dos eixos.
            mapWidth = size;
            mapHeight = size;

            // The path buffers hold one slot per cell, 400 for a size 20 map.
            pathParents = new short[size * size];
            pathPriority = new short[size * size];
            visited = new boolean[size * size];
            fogGrid = new byte[size][size];

            // Zerando a grade de terreno
            for (byte m = 0; m < mapWidth; m++) {
                for (byte n = 0; n < mapHeight; n++) {
                    fogGrid[m][n] = 0;
                }
            }
            dialogPages = new String[]{labels[142]};
            // Tamanho do mapa em pixels
            mapPixelWidth = mapWidth * 32;
            // Each tile is 32 pixels, so size 15 gives 480.
            mapPixelHeight = mapHeight * 32;

            //Começando Lista de Ações
            actionQueue = new ByteList(1);
            actionQueue.add((byte) 28);
            actionQueue.add((byte) 14);
            actionQueue.add((byte) 127);
            actionQueue.add((byte) 10);

            // Inicialização das Listas
            enemyList = new ByteList(1);
            allyList = new ByteList(1);
            dropList = new ByteList(1);

            hasLandingZone = false;
            // Fora do bioma 0, com 50% de chance, acrescenta comandos ao script
            if ((biomeIndex != 0) && (randomInt(100) <= 50)) {
                actionQueue.add((byte) 14);
                actionQueue.add((byte) randomInt(10));
                actionQueue.add((byte) 37);
                actionQueue.add((byte) (randomInt(100) + 20));
                actionQueue.add((byte) 1);
            }

            // Criando a grid de Tiles do mapa
            for (int m = 0; m < mapWidth; m++) {
                for (int n = 0; n < mapHeight; n++) {
                    // sorteando o tipo do tile
                    byte drawnTile = (byte) randomInt(63);
                    // Only types 4..6, 50..52 and 56..63 are kept. Any other draw leaves the cell
                    // at 0 from the new array.
                    if (isRange((int) drawnTile, 4, 6)
                            || isRange((int) drawnTile, 50, 52)
                            || isRange((int) drawnTile, 56, 63)) {
                        tileTypes[m][n] = drawnTile;
                    }
                }
            }
            // Colocando blocos 2x2 em posições aleatórias
            for (int i = 0, m = 0, n = 0; i < 5; i++) {
                // Coordenadas
                m = randomInt(mapWidth);
                n = randomInt(mapHeight);
                // Caso positivo (Deu certo)
                if (!isRange((int) tileTypes[m][n], 40, 47)
                        && m + 1 < mapWidth
                        && !isRange((int) tileTypes[m + 1][n], 40, 47)
                        && n + 1 < mapHeight
                        && !isRange((int) tileTypes[m][n + 1], 40, 47)
                        && m + 1 < mapWidth && n + 1 < mapHeight
                        && !isRange((int) tileTypes[m + 1][n + 1], 40, 47)) {
                    // The short-circuit order above checks m + 1 and n + 1 before those cells are
                    // indexed, so a corner drawn on the last row or column is skipped instead of
                    // going out of bounds.
                    tileTypes[m][n] = 7;
                    tileTypes[m + 1][n] = 8;
                    tileTypes[m][n + 1] = 9;
                    tileTypes[m + 1][n + 1] = 10;
                }
            }
            // Criando um muro com duas passagens (50% de chance)
            if (randomInt(10) < 5) {
                // Coluna do muro, perto do meio do mapa
                int wallColumn = mapHeight / 2 + randomInt(2) - 1;
                // A wall of type 44 runs along column wallColumn. At each gap the cells at wallColumn - 1
                // and wallColumn + 1 are set to 0, so the passage is open on both sides.
                for (int m = 0; m < mapWidth; m++) {
                    tileTypes[m][wallColumn] = 44;
                }
                // Primeira passagem
                int firstGapRow = randomInt(mapWidth / 2 - 2);
                tileTypes[firstGapRow][wallColumn] = 40;
                tileTypes[firstGapRow][wallColumn - 1] = 0;
                tileTypes[firstGapRow][wallColumn + 1] = 0;
                // Segunda passagem
                int secondGapRow = randomInt(mapWidth / 2 - 2) + mapWidth / 2 + 2;
                // The second gap is offset by mapWidth / 2 + 2 so it falls in the other half. For
                // width 10 that is row 7 plus the draw.
                tileTypes[secondGapRow][wallColumn] = 40;
                tileTypes[secondGapRow][wallColumn - 1] = 0;
                tileTypes[secondGapRow][wallColumn + 1] = 0;


            } else if (biomeIndex == 2 && (randomInt(10) < 5)) {
                if (randomInt(10) <= 5) {
                    // Ira criar uma coluna de obstaculos
                    int w = randomInt(mapHeight);
                    for (int m = 0; m < mapWidth; m++) {
                        tileTypes[m][w] = 2;
                    }
                } else {
                    // Ira criar uma linha de obstaculos
                    int w = randomInt(mapWidth);
                    for (int n = 0; n < mapHeight; n++) {
                        tileTypes[w][n] = 3;
                    }
                }

            }
            // Limpando as grades de unidades
            for (int m = 0; m < mapWidth; m++) {
                // The grids are set to 127 only after the terrain is built. Placement puts units
                // only on cells still at 127, so this must run before placeTiles or
                // placeTilesLimited.
                for (int n = 0; n < mapHeight; n++) {
                    unitTypeGrid[m][n] = 127;
                    unitGrid[m][n] = 127;
                }
            }

            runScript((byte) 2);

            resetTurnTimer();

        } catch (Exception e) {

        }
    } // Fim do método initMap

// ----------------------------------------------------------------------------------

    /**
     * Verifica as condições necessárias e passa para o próximo turno no jogo.
     */
    private void nextTurn() {
        // Passa o turno pra frente (Senão estiver ocupado)
        if (!gameOver) {
            turnNumber++;
            // No modo 2 o contador so avanca quando volta ao primeiro jogador
            if (gameMode == 2 && !playerTurn) {
                turnNumber--;
            }

            selectedUnit = -1;
            unitSelected = false;
            endTurnDeclined = false;

            // Resetando as unidades
            Unit turnUnit = null;
            // Every unit has its turn flags reset, not only those of the side that just moved.
            for (byte i = 0; i < units.length; i++) {
                turnUnit = units[i];
                if (turnUnit != null) {
                    turnUnit.resetMoves();
                    turnUnit.setActed(false);
                }
            }
            if (gameMode == 2) {
                toggleUnitSides();
            }
            // Script fim de turno
            runScript((byte) 1);

            // Timer
            lastTick = tick;

            // Mudando o PLAYER
            if (gameMode <= GAME_MODE_HUMAN) {

                // In modes up to 1 the turn always leaves the player. State 32 is used when
                // scriptedTurns is false.
                playerTurn = false;

                if (!scriptedTurns) {
                    stateCode = 32;
                } else {
                    stateCode = 2;
                }
            }// fim do if
            else {
                // Alternando o jogador
                playerTurn = !playerTurn;
                stateCode = 2;
            }// fim do else

        }// fim do if !gameOver

    }// fim do método

// ----------------------------------------------------------------------------------

    /**
     * Carrega o script do nível a partir dos recursos do jar.
     *
     * @param idx
     *             Índice do nível a ser carregado.
     *
     * @return Falso se a leitura falhar, caso contrário, verdadeiro.
     */
    private boolean loadLevelScript(byte idx) {

        // Only modes 1, -3 and -2 read a file. Other modes return true without touching
        // actionQueue.
        if (gameMode == 1
                || gameMode == -3
                || gameMode == -2) {
            try {
                // Definição do caminho
                String path = "/campaign/level" + idx + ".scr";
                if (gameMode == -3) {
                    path = "/timeattack/level" + idx + ".scr";
                }// fim do else-if
                else if (gameMode == 0 || gameMode == 2 || gameMode == 3) {
                    path = "/net/level" + idx + ".scr";
                }
                // Each load advances the loading bar three times, 27 in all.
                advanceLoadingBar();

                // Leitura do Arquivo
                Class clazz = Runtime.getRuntime().getClass();
                InputStream input = clazz.getResourceAsStream(path);
                // Iniciando ActionList
                actionQueue = new ByteList();
                // 25 is put ahead of the file bytes, so a loaded script always begins with it.
                actionQueue.add((byte) 25);
                advanceLoadingBar();
                int nextByte = 0;
                // Lê o script
                while ((nextByte = input.read()) != -1) {
                    actionQueue.add(nextByte);
                }
                advanceLoadingBar();
                // Fecha o arquivo
                input.close();

            } catch (IOException e) {
                return false;
            }
            // Retorna se deu certo.
            return true;
        } // fim do if
        else {
            return true;
        }
    }// fim do método

// ----------------------------------------------------------------------------------

    /**
     * Define a posição do cursor.
     *
     * @param newX
     *             Nova coordenada X do cursor.
     * @param newY
     *             Nova coordenada Y do cursor.
     */
    private void setCursor(byte newX, byte newY) {
        // Moving the cursor drops any selection and switches to state 33.
        selectedUnit = -1;
        unitSelected = false;
        stateCode = 33;
        // atualiza as coordenadas do cursor
        tileX = newX;
        tileY = newY;
    }

// ----------------------------------------------------------------------------------

    /**
     * <pre>
     * Loop principal: atualiza, redesenha e espera o restante do quadro
     * </pre>
     */
    public final void run() {

        long loopStart = 0, loopTime = 0;

        System.gc();

        while (true) {
            // tick advances outside the try, so frames are counted even when a pass throws.
            tick++;
            try {
                // tempo inicial
                loopStart = System.currentTimeMillis();
                updateState();

                repaint();
                serviceRepaints();
                // Ajustando tempo para manter a taxa de quadros
                loopTime = System.currentTimeMillis() - loopStart;
                // The loop sleeps only for the rest of the frame. With frameMillis 50 and a 30 ms
                // pass it sleeps 20. A slower pass starts the next frame at once.
                if (loopTime < frameMillis) {
                    try {
                        Thread.sleep(frameMillis - loopTime);
                    } catch (Exception e) {
                    }
                }

            } catch (Exception e) {
                // Errors are printed and the loop keeps going. It has no exit.
                e.printStackTrace();
            }

        } // fim do while
    }

// ----------------------------------------------------------------------------------

    /**
     * <pre>
     * Load and change the images according the given type.
     * </pre>
     */
    private void loadLogoImage(int type) {
        // Collecting before and after loading keeps the old and new images from sharing the heap
        // longer than needed.
        System.gc();
        try {
            switch (type) {
                case 0:
                    firstLogoImage = Image.createImage("/sys/n6230i/logo_mw.png");
                    break;
                case 1:
                    secondLogoImage = Image.createImage("/sys/n6230i/logo_jtf.png");
                    break;
                case 2:
                    // Case 2 points both fields at blankImage. A failed load in case 0 or 1
                    // leaves the field as it was.
                    firstLogoImage = blankImage;
                    secondLogoImage = blankImage;
                    break;
            }
        } catch (Exception e) {
        }
        System.gc();

    }


    /**
     * <pre>
     * Atualiza a barrinha de loading
     * </pre>
     */
    private static void advanceLoadingBar() {
        barWidth += 9;
    }

    private void loadImages() {
        try {
            strikeSide = (byte)1;
            turnNumber = (byte)1;
            // Sprites sit at fixed indices, and every slot not assigned below stays null.
            this.unitImages = new Image[128];
            this.backdropImage = Image.createImage("/sys/n6230i/bground.png");
            this.crosshairImage = Image.createImage("/sys/n6230i/crosshair.png");
            this.iconImage = Image.createImage("/sys/n6230i/gui.png");
            this.fireImage = Image.createImage("/sys/n6230i/fire.png");
            this.dustImage = Image.createImage("/sys/n6230i/dust.png");
            this.blowImage = Image.createImage("/sys/n6230i/blow.png");
            this.bannerImage = Image.createImage("/sys/n6230i/film.png");
            this.borderImage = Image.createImage("/sys/n6230i/border.png");
            this.fogImage = Image.createImage("/sys/n6230i/fog.png");
            this.unitImages[5] = Image.createImage("/sys/n6230i/rocketman_fr.png");
            this.unitImages[6] = Image.createImage("/sys/n6230i/rocketman_en.png");
            this.unitImages[1] = Image.createImage("/sys/n6230i/rifleman_fr.png");
            this.unitImages[2] = Image.createImage("/sys/n6230i/rifleman_en.png");
            this.unitImages[24] = Image.createImage("/sys/n6230i/tankheavy_fr.png");
            this.unitImages[25] = Image.createImage("/sys/n6230i/tankheavy_en.png");
            this.unitImages[27] = Image.createImage("/sys/n6230i/hummer_fr.png");
            this.unitImages[28] = Image.createImage("/sys/n6230i/hummer_en.png");
            this.unitImages[3] = Image.createImage("/sys/n6230i/sniper_fr.png");
            this.unitImages[4] = Image.createImage("/sys/n6230i/sniper_en.png");
            this.unitImages[7] = Image.createImage("/sys/n6230i/medic_fr.png");
            this.unitImages[8] = Image.createImage("/sys/n6230i/medic_en.png");
            this.unitImages[10] = Image.createImage("/sys/n6230i/technician_fr.png");
            this.unitImages[11] = Image.createImage("/sys/n6230i/technician_en.png");
            this.unitImages[18] = Image.createImage("/sys/n6230i/tanklight_fr.png");
            this.unitImages[19] = Image.createImage("/sys/n6230i/tanklight_en.png");
            this.unitImages[21] = Image.createImage("/sys/n6230i/tankmedium_fr.png");
            this.unitImages[22] = Image.createImage("/sys/n6230i/tankmedium_en.png");
            this.unitImages[30] = Image.createImage("/sys/n6230i/chopper_fr.png");
            this.unitImages[31] = Image.createImage("/sys/n6230i/chopper_en.png");
            this.characterImage = Image.createImage("/sys/n6230i/characters.png");
            this.unitImages[35] = Image.createImage("/sys/n6230i/bomber_fr.png");
            this.unitImages[36] = Image.createImage("/sys/n6230i/bomber_en.png");
            this.unitImages[33] = Image.createImage("/sys/n6230i/jet_fr.png");
            this.unitImages[34] = Image.createImage("/sys/n6230i/jet_en.png");
            this.shadowImage = Image.createImage("/sys/n6230i/shadow.png");
            this.artilleryImage = Image.createImage("/sys/n6230i/artillery.png");
            soundPlayer = new SoundPlayer();
            soundPlayer.setup("/sys/n6230i/ingame.mid");
            
            failedMusic = new SoundPlayer();
            failedMusic.setup("/sys/n6230i/failed.mid");
            successMusic = new SoundPlayer();
            successMusic.setup("/sys/n6230i/success.mid");
            // Only the in-game track loops; the failure and success tracks play once.
            soundPlayer.looping = true;
           
            try {                
                int[] data = new int[50];
                
                int m;
                for(int i = 0; i < data.length; ++i) {
                    data[i] = -1;
                }
                
                // Every slot starts at -1 so a slot the save does not fill reads as "absent"; the
                // loads below map -1 to a default.
                super.loadProgress(data);
               
                // saved data is only trusted when it starts with the expected marker
                if (20070213 == data[0]) {
                	
                	unlockedLevel = data[1] == -1 ? (byte)1 : (byte)data[1];
                	// The level is stored one higher than it is held in memory.
                	level = (byte)(data[2] - 1);
                	soundEnabled = data[3] == 0 ? false : true;
                	vibrationEnabled = data[4] == 0 ? false : true;
                	animationsEnabled = data[5] == 0 ? false : true;
                	languageIndex = data[6] == -1 ? 0 : data[6];
                	savedRiflemanRank = (byte)data[7];
                	savedLightTankRank = (byte)data[8];
                	savedHummerRank = (byte)data[9];
                	
                	// The byte cast keeps only -128..127, so a stored 200 comes back as -56. The
                	// same holds for enemyReserve and playerReserve.
                	highestStage = data[10] == -1 ? 0 : (int)(byte)data[10];
                	enemyReserve = data[11] == -1 ? (short)45 : (short)(byte)data[11];
                	playerReserve = data[12] == -1 ? (short)45 : (short)(byte)data[12];
                	stage = data[13] == -1 ? (byte)1 : (byte)data[13];
                	firstLaunch = data[14] == -1 ? (byte)1 : (byte)data[14];
                	m = 0;
                	
                	for(int i = 15; i < 15 + this.nameChars.length; ++i) {
                		this.nameChars[m++] = (char)(data[i] == -1 ? 97 : data[i]);
                	}
                	
                	m = 0;
                	
                    for(int i = 15 + this.nameChars.length; i < 15 + this.nameChars.length + medalsAwarded.length; ++i) {
                        medalsAwarded[m++] = (byte)(data[i] == -1 ? 0 : data[i]);
                    }
                    
                    m = 0;
                    
                    // Save layout: [0] marker, [1..14] settings, [15..21] the seven name chars,
                    // [22..29] medalsAwarded, [30..46] levelStars. That is 47 of the 50 slots: all 17
                    // buffer entries that buildSaveArray writes, mission 16's stars included.
                    for(int i = 15 + this.nameChars.length + medalsAwarded.length; i < 15 + this.nameChars.length + medalsAwarded.length + levelStars.length; ++i) {
                        levelStars[m++] = (byte)(data[i] == -1 ? 0 : data[i]);
                    }
                } else {
                    unlockedLevel = 1;
                    level = (byte)1;
                    soundEnabled = true;
                    vibrationEnabled = true;
                    animationsEnabled = true;
                    languageIndex = 0;
                    savedRiflemanRank = -1;
                    savedLightTankRank = -1;
                    savedHummerRank = -1;
                    highestStage = 0;
                    enemyReserve = 45;
                    playerReserve = 45;
                    stage = (byte)1;
                    firstLaunch = (byte)1;
                    
                    for(int i = 14; i < 14 + this.nameChars.length; ++i) {
                    	this.nameChars[frameCounter++] = (char)(data[i] == -1 ? 97 : data[i]);
                    }
                    
                    // The name always ends up as the seven-'a' default when no valid save is
                    // present.
                    this.nameChars = new char[]{'a', 'a', 'a', 'a', 'a', 'a', 'a'};
                    
                    for(m = 0; m < medalsAwarded.length; ++m) {
                        medalsAwarded[m] = (byte)0;
                    }

                    for(m = 0; m < levelStars.length; ++m) {
                        levelStars[m] = (byte)0;
                    }
                }
                
                
            } catch (Exception e) {
                // If the save read throws, only these settings are reset. unlockedLevel, level, stage,
                // firstLaunch, highestStage and the arrays keep whatever they held before.
                soundEnabled = true;
                vibrationEnabled = true;
                animationsEnabled = true;
                savedRiflemanRank = -1;
                savedLightTankRank = -1;
                savedHummerRank = -1;
                languageIndex = 0;
                enemyReserve = 45;
                playerReserve = 45;
            }
        } catch (Exception e) {
        }

    }


    // Picks a formation pattern (random unless one is given), collects the cells of that
    // pattern around the current tile and shuffles them.
    private int pickFormation(boolean useGiven, int givenPattern) {
       // Keeps the view offset from before the formation is placed.
       savedOffsetX = offsetX;
       savedOffsetY = offsetY;
       
       blastCells = new ByteList(10);
       // Pattern indices 0-4 select dirOffsetsA..E. A givenPattern outside that range matches no
       // case and leaves blastCells empty.
       int patternIndex = useGiven ? givenPattern : super.randomInt(5);
       boolean pastCenterRow = false;
       byte spread = 0;
       
       // Walks a diamond of Manhattan radius 2 around (tileX, tileY). Rows are tileY-2..tileY+2
       // and the half-width goes 0,1,2,1,0, which covers 13 cells. A cell is kept only if it
       // equals the tile plus one offset of the chosen table.
       byte y = (byte)(tileY - 2);
            
       while (y <= (byte)(tileY + 2)) {
            byte x = (byte)(tileX - spread);
                
            while (x <= (byte)(tileX + spread)) {
               	// x is checked against mapHeight and y against mapWidth, because x is the first
               	// grid index everywhere.
               	if (x < mapWidth && x >= 0 && y < mapHeight && y >= 0) {
               		int i;
                    switch(patternIndex) {
	                    case 0:
	                        for(i = 0; i < rightBulgeOffsets.length; ++i) {
	                        	if (tileX + rightBulgeOffsets[i][0] == x && tileY + rightBulgeOffsets[i][1] == y
	                        	    && tileX + rightBulgeOffsets[i][0] < mapWidth && tileY + rightBulgeOffsets[i][1] < mapHeight) {
	                             	blastCells.add(x);
	                             	blastCells.add(y);
	                            }
	                        }
	                        break;
	                    case 1:
	                       	for(i = 0; i < leftBulgeOffsets.length; ++i) {
	                        	if (tileX + leftBulgeOffsets[i][0] == x && tileY + leftBulgeOffsets[i][1] == y
	                        	    && tileX + leftBulgeOffsets[i][0] < mapWidth && tileY + leftBulgeOffsets[i][1] < mapHeight) {
		                            blastCells.add(x);
		                            blastCells.add(y);
		                        }
	                        }
	                        break;
	                    case 2:
	                        for(i = 0; i < skewedOffsets.length; ++i) {
	                        	if (tileX + skewedOffsets[i][0] == x && tileY + skewedOffsets[i][1] == y
	                        		&& tileX + skewedOffsets[i][0] < mapWidth && tileY + skewedOffsets[i][1] < mapHeight) {
	                        	    blastCells.add(x);
	                        	    blastCells.add(y);
	                        	 }
	                        }
	                        break;
	                    case 3:
	                        for(i = 0; i < crossOffsets.length; ++i) {
	                        	if (tileX + crossOffsets[i][0] == x && tileY + crossOffsets[i][1] == y
	                        	    && tileX + crossOffsets[i][0] < mapWidth && tileY + crossOffsets[i][1] < mapHeight) {
	                         		blastCells.add(x);
	                         		blastCells.add(y);
	                        	}
	                        }
	                        break;
	                    case 4:
	                        for(i = 0; i < spreadOffsets.length; ++i) {
	                        	if (tileX + spreadOffsets[i][0] == x && tileY + spreadOffsets[i][1] == y
	                        	    && tileX + spreadOffsets[i][0] < mapWidth && tileY + spreadOffsets[i][1] < mapHeight) {
	                             	blastCells.add(x);
	                             	blastCells.add(y);
	                         	}
	                    	}
	                    }

	                    // Once the centre row is reached, the half-width starts shrinking after
	                    // that row.
	                    if (y == tileY) {
	                         pastCenterRow = true;
	                    }
               	}
               		
                x = (byte)(x + 1);
               	}
                
                if (!pastCenterRow) {
                    ++spread;
                }else {
                	--spread;
                }
            
            y = (byte)(y + 1);
        }
       
	   shuffleCells();
	   return patternIndex;
    }
    
    
    private void shuffleCells() {
        byte[] xs = new byte[blastCells.size / 2];
        byte[] ys = new byte[blastCells.size / 2];
        byte count = 0;
        
        // blastCells holds flat (x, y) pairs. Stopping at size-1 means a trailing unpaired byte is
        // ignored.
        for(int i = 0; i < blastCells.size - 1; ++i) {
            if (i % 2 == 0) {
                xs[count] = blastCells.get(i);
                ys[count] = blastCells.get(i + 1);
                ++count;
            }
        }
        
        int swapIndex;
        
        // Ten passes, each swapping every slot with a random one. x and y move together, so each
        // pair stays intact. An empty list skips the random calls entirely.
        for(int i = 0; i < 10; ++i) {
            for(int j = 0; j < xs.length; ++j) {
                byte savedX = xs[j];
                byte savedY = ys[j];
                swapIndex = super.randomInt(xs.length);
                xs[j] = xs[swapIndex];
                ys[j] = ys[swapIndex];
                xs[swapIndex] = savedX;
                ys[swapIndex] = savedY;
            }
        }

        blastCells.clear();
        for(int i = 0; i < xs.length; ++i) {
        	blastCells.add(xs[i]);
        	blastCells.add(ys[i]);
        }
    }

    /**
     * Types 1-16 use canInfantryEnter, 17-29 use canVehicleEnter, 30-36 use canAircraftEnter. Any other type can never move.
     */
    private boolean canMove(byte unitId, byte x, byte y) {
        byte unitType = this.getUnit(unitId).type;
        if (isRange((int)unitType, 1, 16)) {
            return canInfantryEnter(x, y);
        } else if (isRange((int)unitType, 17, 29)) {
            return canVehicleEnter(x, y);
        } else {
            return isRange((int)unitType, 30, 36) ? canAircraftEnter(x, y) : false;
        }
    }

    /**
     * Same split as canMove, except that the second band ends at 28, so type 29 is rejected here.
     */
    private boolean canTravelToTile(byte unitType, byte x, byte y) {
        if (isRange((int)unitType, 1, 16)) {
            return canInfantryEnter(x, y);
        } else if (isRange((int)unitType, 17, 28)) {
            return canVehicleEnter(x, y);
        } else {
            return isRange((int)unitType, 30, 36) ? canAircraftEnter(x, y) : false;
        }
    }

    private static void resetCounters() {
        animStep = 0;
        animPhase = 0;
        animFrame = 0;
    }

    private boolean isStartTileFree() {
        // Precondition: hasStartTile() must be true. Otherwise both finders return -1 and the
        // index throws.
        return unitTypeGrid[findStartRow()][findStartCol()] == 127;
    }

    private boolean canVehicleEnter(byte x, byte y) {
        try {
            // Enterable only when the flag is 127 and the tile type is outside 42-47 and is not
            // 53. Any index error returns false instead of throwing.
            return x >= mapWidth ? false : (x != -1 && y < mapHeight ? (y != -1 && unitTypeGrid[x][y] == 127 ? (!isRange((int)tileTypes[x][y], 42, 47) && tileTypes[x][y] != 53 ? true : false) : false) : false);
        } catch (Exception e) {
            return false;
        }
    }

    private boolean canInfantryEnter(byte x, byte y) {
        try {
	        // Stricter than canVehicleEnter: it excludes all of 53-63 as well as 42-47.
	        if (x >= mapWidth || x == -1 || y >= mapHeight || y == -1 || unitTypeGrid[x][y] != 127 || isRange((int)tileTypes[x][y], 53, 63) || isRange((int)tileTypes[x][y], 42, 47)) {
	            return false;
	        }
        } catch (Exception e) {
        	return false;
	    }
        
        return true;
    }

    private static boolean canAircraftEnter(byte x, byte y) {
        try {
            // Only the flag matters here; the tile type is not checked.
            return x >= mapWidth ? false : (x != -1 && y < mapHeight ? (y != -1 ? unitTypeGrid[x][y] == 127 : false) : false);
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean isRange(int value, int min, int max) {
        return value >= min && value <= max;
    }

    // The first coordinate may lie between the bounds in either order.
    private static boolean isInArea(byte x, byte y, byte x1, byte y1, byte x2, byte y2) {
        // y must still lie between y1 and y2 in ascending order.
        if (x >= x1 && x <= x2 && y >= y1 && y <= y2) {
            return true;
        } else {
            return x <= x1 && x >= x2 && y >= y1 && y <= y2;
        }
    }

    private static boolean hasStartTile() {
        for(int i = 0; i < mapWidth; ++i) {
            for(int j = 0; j < mapHeight; ++j) {
            	if (tileTypes[i][j] == 1) {
               		return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the first cell of type 1 in row-major order, or -1 if there is none. findStartCol
     * scans the same way, so the two results name the same cell.
     */
    private static byte findStartRow() {
        for(int i = 0; i < mapWidth; ++i) {
            for(int j = 0; j < mapHeight; ++j) {
           		if (tileTypes[i][j] == (byte)1) {
               		return (byte)i;
           		}
            }
        }
        return -1;
    }

    private static byte findStartCol() {
        for(int i = 0; i < mapWidth; ++i) {
            for(int j = 0; j < mapHeight; ++j) {
        	if (tileTypes[i][j] == (byte)1) {
               		return (byte)j;
        	}
            }
        }
        return -1;
    }
    
    /**
     * Queues one four-byte command for the first unit that is present, alive and has not acted. At
     * most one unit per call; nothing is queued if every unit is done.
     */
    private void sendNextUnitCommand() {
        for(int i = 0; i < this.units.length; ++i) {
            if (this.units[i] != null && !this.units[i].acted && !this.units[i].hostile) {
                this.actionQueue.add((byte)14);
                this.actionQueue.add((byte)1);
                this.actionQueue.add((byte)19);
                this.actionQueue.add(this.units[i].id);
                return;
            }
        }
    }
    
    // Horizontal pixel offset of a 32px tile inside the tile sheet.
    private int getTileOffsetX(int tileIndex) {
        int tileColumn = 0;
    	
        byte sheetColumns = (byte)(this.terrainImage.getWidth() / 32);
        
        // Equivalent to (tileIndex % columns) * 32. With a 256px sheet there are 8 columns, and
        // tile 11 gives i=2, j=16, k=5, 8-5=3, so 96px.
        if (tileIndex % (this.terrainImage.getWidth() / 32) != 0) {
            int i = tileIndex / sheetColumns + 1;
            int j = i * sheetColumns;
            int k = j - tileIndex;
            tileColumn = sheetColumns - k;
            return tileColumn * 32;
        } else {
            return 0;
        }
    }
    
    // Vertical pixel offset of a 32px tile inside the tile sheet.
    private int getTileRowOffset(int tileIndex) {
        // Row offset, e.g. tile 11 on an 8-column sheet: 11/8 = 1, so 32px. A sheet narrower than
        // 32px makes the divisor 0 and throws ArithmeticException.
        return tileIndex / (this.terrainImage.getWidth() / 32) * 32;
    }
    
    private void buildStatusMessages() {
    	// Only runs when gameMode is -2 or 1.
    	if ((gameMode == -2) || (gameMode == 1)) {
    		updateStageStats();
    		
    		// frameCounter is reused here as the number of messages written into nameList.
    		frameCounter = 0;        
        	// Sized for every threshold; slots past frameCounter stay null.
        	nameList = new String[Unit.STAR_THRESHOLDS.length];
        	
        	for(int i = 0; i < Unit.STAR_THRESHOLDS.length; ++i) {
            	// medalsAwarded[i] == 1 marks an award as already reported, so each one is
            	// announced at most once. medalsAwarded has 8 entries, which caps awardThresholds
            	// at 8.
            	if (Unit.STAR_THRESHOLDS[i] <= totalStars() && medalsAwarded[i] != 1) {
                	medalsAwarded[i] = 1;
                
                	switch(i) {
                    case 0:
                        nameList[frameCounter] = super.labels[195];
                        break;
                    case 1:
                        nameList[frameCounter] = super.labels[194];
                        break;
                    case 2:
                        nameList[frameCounter] = super.labels[196];
                        break;
                    case 3:
                        nameList[frameCounter] = super.labels[197];
                        break;
                    case 4:
                        nameList[frameCounter] = super.labels[199];
                        break;
                    case 5:
                        nameList[frameCounter] = super.labels[198];
                        break;
                    case 6:
                        nameList[frameCounter] = super.labels[200];
                        break;
                    case 7:
                        nameList[frameCounter] = super.labels[201];
                    }
                
                	++frameCounter;
           		}
        	}
        }
    }
    
    private byte countPlayerUnits() {
        byte count = 0;
        
        for(int i = 0; i < this.units.length; ++i) {
            // Counts living units, leaving out type 16.
            if (this.units[i] != null && this.units[i].type != 16 && this.units[i].hostile == false) {
                ++count;
            }
        }
        return count;
    }
    
    private byte countEnemyUnits() {
        byte count = 0;
        
        for(int i = 0; i < this.units.length; ++i) {
            // Counts dead units, leaving out types 16 and 17.
            if (this.units[i] != null && this.units[i].type != 16 && this.units[i].type != 17 && this.units[i].hostile == true) {
                ++count;
            }
        }
        return count;
    }
    
    private boolean isTargetInRange(byte attackerId, byte targetId) {
        byte startX = this.getUnit(attackerId).tileX;
        byte startY = this.getUnit(attackerId).tileY;
        boolean pastCenterRow = false;
        byte halfWidth = 0;
        byte range = this.getUnit(attackerId).attackRange;
        byte scanY = (byte)(startY - range);
        // scans a diamond-shaped area of the unit's range
        while(scanY <= (byte)(startY + range)) {
            byte scanX = (byte)(startX - halfWidth);
            while(scanX <= (byte)(startX + halfWidth)) {
                if (scanX < mapWidth && scanX >= 0 && scanY < mapHeight && scanY >= 0) {
                    if (scanY == startY) {
                        pastCenterRow = true;
                    }
                    // Matches only if the cell holds targetId and isPlayerUnit accepts it.
                    if (isPlayerUnit(unitGrid[scanX][scanY]) && unitGrid[scanX][scanY] == targetId) {
                        return true;
                    }
                }
                scanX++;
            }
            if (!pastCenterRow) {
                halfWidth++;
            }else{
                halfWidth--;
            }
            scanY++;
        }
        return false;
    }

    private byte findNearestEnemy(byte attackerId) {
        byte startX = this.getUnit(attackerId).tileX;
        byte startY = this.getUnit(attackerId).tileY;
        // 500 is larger than the widest distance in the radius-10 diamond (20), so the first enemy
        // found always replaces it.
        int minDist = 500;
        boolean pastCenterRow = false;
        int halfWidth = 0;
        byte resultId = -1;
        int scanY = startY - 10;
        while(scanY <= startY + 10) {
            int scanX = startX - halfWidth;
            while(scanX <= startX + halfWidth) {
                if (scanX < mapWidth && scanX >= 0 && scanY < mapHeight && scanY >= 0) {
                    if (scanY == startY) {
                        pastCenterRow = true;
                    }
                    if (isPlayerUnit(unitGrid[scanX][scanY]) && !this.getUnit(unitGrid[scanX][scanY]).hostile) {
                        int dx = Math.abs(startX - scanX);
                        int dy = Math.abs(startY - scanY);
                        // The strict comparison keeps the first enemy found on a tie, scanning
                        // rows from low y to high and x from low to high within each row.
                        if (minDist > dx + dy) {
                            minDist = dx + dy;
                            resultId = unitGrid[scanX][scanY];
                        }
                    }
                }
                scanX++;
            }
            if (!pastCenterRow) {
                halfWidth++;
            }else{
                halfWidth--;
            }
            scanY++;
        }
        // Returns -1 when no living enemy lies within distance 10.
        return resultId;
    }

    // An existing unit of the player's side; id is a grid value, 127 for an empty cell.
    private boolean isPlayerUnit(byte id) {
        return hasUnit(id) && !getUnit(id).hostile;
    }


	/**
     * Finds where a unit should move on its way to another unit.
     * Computes the path toward the target and returns the last position
     * the unit can reach with its type's move allowance.
     * @return byte[2] {x, y} of the move target, -1 entries if there is none
     */
    private byte[] findMoveTarget(byte unitIdx, byte targetIdx) {
        byte moveX = -1;
        byte moveY = -1;
        byte[] target = nextPosition(getUnit(targetIdx).type, getUnit(targetIdx).tileX, getUnit(targetIdx).tileY);
        // findPath overwrites the shared foundPath, so any path a caller computed earlier is
        // lost here.
        findPath(unitIdx, target[0], target[1]);
        int idx = 0;
        // Walks the path two bytes at a time and stops after typeStats[type][1] steps or at the
        // path's end. With an allowance of 3 and a path of 5 pairs, this returns the third pair.
        // An empty path leaves {-1, -1}.
        for (int i = 0; idx < Unit.BASE_STATS[getUnit(unitIdx).type][1] && i < foundPath.size - 1; i += 2, idx++) {
            moveX = foundPath.get(i);
            moveY = foundPath.get(i + 1);
        }
        byte[] result = {moveX, moveY};
        return result;
    }

    /**
     * Finds the non-enemy unit with the lowest hp within the unit's attack range.
     * Scans tiles in a diamond pattern around the unit.
     * @return unit ID, or -1 if none found
     */
    private byte findWeakestTargetInRange(byte unitIdx) {
        byte tx = getUnit(unitIdx).tileX;
        byte ty = getUnit(unitIdx).tileY;
        byte bestIdx = -1;
        byte lowestEnergy = Byte.MAX_VALUE;
        int halfWidth = 0;
        byte range = getUnit(unitIdx).attackRange;
        boolean pastCenterRow = false;
        // Rows run from range above to range below the unit. The half-width grows by one per row
        // until the unit's own row, then shrinks, so the scan covers a diamond of Manhattan
        // distance up to range. For range 2 the rows hold 1, 3, 5, 3 and 1 cells. The width
        // changes outside the bounds check, so off-map rows still keep the diamond's shape.
        for (byte y = (byte)(ty - range); y <= (byte)(ty + range); y++) {
            for (byte x = (byte)(tx - halfWidth); x <= (byte)(tx + halfWidth); x++) {
                if (x >= mapWidth || x < 0 || y >= mapHeight || y < 0) continue;
                if (y == ty) {
                    pastCenterRow = true;
                }
                // Only units whose isEnemy is false are picked, and the strict comparison keeps
                // the first one found when hp ties. bestCost starts at 127, so a unit with hp of
                // 127 or more is never chosen.
                if (!hasUnit(unitGrid[x][y]) || getUnit(unitGrid[x][y]).hostile || getUnit(unitGrid[x][y]).energy >= lowestEnergy) continue;
                bestIdx = unitGrid[x][y];
                lowestEnergy = getUnit(unitGrid[x][y]).energy;
            }
            if (!pastCenterRow) {
                halfWidth++;
            } else
                halfWidth--;
        }
        return bestIdx;
    }

    /**
     * Finds a free tile with a tile value of 48-49 within the unit's move range
     * that the unit has a path to. Only for unit types up to 16 that are not
     * already standing on such a tile.
     * @return byte[2] {x, y} of the tile, or null if none found
     */
    private byte[] findAttackTile(byte unitIdx) {
        if (getUnit(unitIdx).type <= 16 && !isRange(tileTypes[getUnit(unitIdx).tileX][getUnit(unitIdx).tileY], 48, 49)) {
            byte tx = getUnit(unitIdx).tileX;
            byte ty = getUnit(unitIdx).tileY;
            byte x;
            int spread = 0;
            boolean pastCenterRow = false;
            byte range = getUnit(unitIdx).moves;
            for (byte y = (byte)(ty - range); y <= (byte)(ty + range); y++) {
                for (x = (byte)(tx - spread); x <= (byte)(tx + spread); x++) {
                    if (x >= mapWidth || x < 0 || y >= mapHeight || y < 0) continue;
                    if (y == ty) {
                        pastCenterRow = true;
                    }
                    if (!isRange(tileTypes[x][y], 48, 49) || unitTypeGrid[x][y] != Byte.MAX_VALUE) continue;
                    // Returns the first reachable free tile in scan order, topmost row first,
                    // which is not necessarily the closest. Each candidate tried runs findPath
                    // again and replaces foundPath.
                    findPath(unitIdx, x, y);
                    if (foundPath.size > 0) {
                        byte[] result = {x, y};
                        return result;
                    }
                }
                if (!pastCenterRow) ++spread;
                else
                    --spread;
            }
        }
        return null;
    }

    /**
     * Finds the non-enemy unit with the lowest hp within range of a given position.
     * Used after moving to find an attackable unit.
     * @return target unit ID, or -1 if none found
     */
    private byte findTargetUnit(byte x, byte y, byte range) {
        byte bestIdx = -1;
        byte lowestEnergy = Byte.MAX_VALUE;
        boolean pastCenterRow = false;
        int halfWidth = 0;
        for (byte scanY = (byte)(y - range); scanY <= (byte)(y + range); scanY++) {
            for (byte scanX = (byte)(x - halfWidth); scanX <= (byte)(x + halfWidth); scanX++) {
                if (scanX >= mapWidth || scanX < 0 || scanY >= mapHeight || scanY < 0) continue;
                if (scanY == y) {
                    pastCenterRow = true;
                }
                if (!hasUnit(unitGrid[scanX][scanY]) || getUnit(unitGrid[scanX][scanY]).hostile || getUnit(unitGrid[scanX][scanY]).energy >= lowestEnergy) continue;
                bestIdx = unitGrid[scanX][scanY];
                lowestEnergy = getUnit(unitGrid[scanX][scanY]).energy;
            }
            if (!pastCenterRow) halfWidth++;
            else
                halfWidth--;
        }
        return bestIdx;
    }

    /**
     * Issues a move order toward a unit within 10 tiles for which sameSide holds,
     * then an attack on a target in range of the new position.
     * If there is no such unit, the unit is removed from dropList.
     */
    private void issueMoveOrder(byte unitIdx) {
        byte nearbyIdx;
        // With no such unit within 10 tiles, the unit leaves dropList and nothing is queued, so
        // later planning no longer treats it as a dropList unit.
        if ((nearbyIdx = findNearbyUnit(unitIdx, false)) != -1) {
            byte targetIdx;
            byte[] moveTarget = findMoveTarget(unitIdx, nearbyIdx);
            if (moveTarget[0] != -1 && moveTarget[1] != -1) {
                // A move command takes six bytes: 14, 0, 0, unit ID, x, y. An attack command that
                // follows takes three: 7, unit ID, target ID.
                actionQueue.add((byte) 14);
                actionQueue.add((byte) 0);
                actionQueue.add((byte) 0);
                actionQueue.add(unitIdx);
                actionQueue.add(moveTarget[0]);
                actionQueue.add(moveTarget[1]);
                // The target is searched around the planned cell while unitGrid still shows the
                // mover at its old spot. The mover is an enemy unit, so it is never picked as its
                // own target.
                if ((targetIdx = findTargetUnit(moveTarget[0], moveTarget[1], getUnit(unitIdx).attackRange)) != -1) {
                    actionQueue.add((byte) 7);
                    actionQueue.add(unitIdx);
                    actionQueue.add(targetIdx);
                }
            }
        } else
            dropList.remove(unitIdx);
    }

    /**
     * Issues an attack order for a unit not standing on a 48-49 tile.
     * Tries to move onto a 48-49 tile first, otherwise toward the unit
     * found by findNearestEnemy, and queues an attack on a target in range
     * of the new position.
     */
    private void issueAttackOrder(byte unitIdx) {
        // A unit already on a 48-49 tile gets no order here.
        if (!isRange(tileTypes[getUnit(unitIdx).tileX][getUnit(unitIdx).tileY], 48, 49)) {
            byte targetIdx;
            byte[] moveTarget;
            byte[] target = findAttackTile(unitIdx);
            if (target != null) {
                actionQueue.add((byte) 14);
                actionQueue.add((byte) 0);
                actionQueue.add((byte) 0);
                actionQueue.add(unitIdx);
                actionQueue.add(target[0]);
                actionQueue.add(target[1]);
                if ((targetIdx = findTargetUnit(target[0], target[1], getUnit(unitIdx).attackRange)) != -1) {
                    actionQueue.add((byte) 7);
                    actionQueue.add(unitIdx);
                    actionQueue.add(targetIdx);
                }
                // Returning here keeps the fallback path below from queuing a second move.
                return;
            }
            if ((targetIdx = findNearestEnemy(unitIdx)) != -1 && (moveTarget = findMoveTarget(unitIdx, targetIdx))[0] != -1 && moveTarget[1] != -1) {
                actionQueue.add((byte) 14);
                actionQueue.add((byte) 0);
                actionQueue.add((byte) 0);
                actionQueue.add(unitIdx);
                actionQueue.add(moveTarget[0]);
                actionQueue.add(moveTarget[1]);
                if ((targetIdx = findTargetUnit(moveTarget[0], moveTarget[1], getUnit(unitIdx).attackRange)) != -1) {
                    actionQueue.add((byte) 7);
                    actionQueue.add(unitIdx);
                    actionQueue.add(targetIdx);
                }
            }
        }
    }

    /**
     * Finds a damaged unit within range to heal/support.
     * Looks for another unit for which sameSide holds, that is not on a
     * cell with unitTypeGrid value 17 and has less than full hp.
     * @return unit ID, or -1 if none found
     */
    private byte findHealTarget(byte unitIdx) {
        byte tx = getUnit(unitIdx).tileX;
        byte ty = getUnit(unitIdx).tileY;
        boolean pastCenterRow = false;
        int halfWidth = 0;
        byte range = getUnit(unitIdx).attackRange;
        byte y, x;
        for (y = (byte)(ty - range); y <= (byte)(ty + range); y++) {
            for (x = (byte)(tx - halfWidth); x <= (byte)(tx + halfWidth); x++) {
                if (x >= mapWidth || x < 0 || y >= mapHeight || y < 0) continue;
                if (y == ty) {
                    pastCenterRow = true;
                }
                // Returns the first match in scan order, not the most damaged unit. The unit
                // itself and units on cells with unitTypeGrid 17 are skipped.
                if (!hasUnit(unitGrid[x][y]) || !sameSide(unitIdx, getUnit(unitGrid[x][y]).id) || unitGrid[x][y] == unitIdx || unitTypeGrid[x][y] == 17 || getUnit(unitGrid[x][y]).energy >= getUnit(unitGrid[x][y]).getEnergyCap()) continue;
                return unitGrid[x][y];
            }
            if (!pastCenterRow) ++halfWidth;
            else
                --halfWidth;
        }
        return -1;
    }

    /**
     * Finds another unit for which sameSide holds.
     * If 'unit' is true, searches within 5 tiles; otherwise within 10 tiles.
     * @return unit ID, or -1 if none found
     */
    private byte findNearbyUnit(byte unitIdx, boolean closeRange) {
        byte tx = getUnit(unitIdx).tileX;
        byte ty = getUnit(unitIdx).tileY;
        boolean pastCenterRow = false;
        int halfWidth = 0;
        int range = closeRange ? 5 : 10;
        byte x;
        for (byte y = (byte)(ty - range); y <= (byte)(ty + range); y++) {
            for (x = (byte)(tx - halfWidth); x <= (byte)(tx + halfWidth); x++) {
                if (x >= mapWidth || x < 0 || y >= mapHeight || y < 0) continue;
                if (y == ty) {
                    pastCenterRow = true;
                }
                if (!hasUnit(unitGrid[x][y]) || unitGrid[x][y] == unitIdx || !sameSide(unitIdx, getUnit(unitGrid[x][y]).id)) continue;
                return unitGrid[x][y];
            }
            if (!pastCenterRow) ++halfWidth;
            else
                --halfWidth;
        }
        return -1;
    }

    /**
     * Checks whether any enemy unit within range has hp no greater than this
     * unit's damage against its type (types 1-16 or the others).
     * @return true if such a unit exists
     */
    private boolean hasLethalTarget(byte unitIdx) {
        byte tx = getUnit(unitIdx).tileX;
        byte ty = getUnit(unitIdx).tileY;
        boolean pastCenterRow = false;
        int halfWidth = 0;
        byte range = getUnit(unitIdx).attackRange;
        byte x;
        for (byte y = (byte)(ty - range); y <= (byte)(ty + range); y++) {
            for (x = (byte)(tx - halfWidth); x <= (byte)(tx + halfWidth); x++) {
                if (x >= mapWidth || x < 0 || y >= mapHeight || y < 0) continue;
                if (y == ty) {
                    pastCenterRow = true;
                }
                if (!hasUnit(unitGrid[x][y]) || getUnit(unitGrid[x][y]).hostile) continue;
                byte enemyType = getUnit(unitGrid[x][y]).type;
                // The hp and damage values are subtracted as ints. For example, hp 4 against
                // damage 5 gives -1, which counts as lethal.
                if (isRange(enemyType, 1, 16) ? (getUnit(unitGrid[x][y]).energy - (int) getUnit(unitIdx).infantryDamage <= 0) : (getUnit(unitGrid[x][y]).energy - (int) getUnit(unitIdx).vehicleDamage <= 0)) {
                    return true;
                }
            }
            if (!pastCenterRow) ++halfWidth;
            else
                --halfWidth;
        }
        return false;
    }

    /**
     * Gets a Unit by its ID (searches all units in the array).
     */
    private Unit getUnit(byte id) {
        // Returns null when no unit has this ID. Callers dereference the result directly.
        for (byte i = 0; i < units.length; i++) {
            if (units[i] != null && units[i].id == id) {
                return units[i];
            }
        }
        return null;
    }

    /**
     * Checks if a (x, y) pair exists in the reachableCells.
     */
    private static boolean isInMoveRange(byte x, byte y) {
        // reachableCells holds x,y pairs, so only even indexes start a pair.
        for (int i = 0; i < reachableCells.size; i += 2) {
            if (reachableCells.get(i) == x && reachableCells.get(i + 1) == y) {
                return true;
            }
        }
        return false;
    }

    /**
     * Calls update() on every unit.
     */
    private void toggleUnitSides() {
        for (int i = 0; i < units.length; i++) {
            if (units[i] == null) continue;
            units[i].switchSide();
        }
    }

    /**
     * Queues an attack (or a move) for a unit that has not attacked yet
     * and has a target in range.
     * Returns true if an action was queued.
     */
    private boolean tryActUnit(Unit unit) {
        byte unitIdx = unit.id;
        if (!unit.acted && this.findWeakestTargetInRange(unitIdx) != -1) {
            // Only dropList units weigh tile seeking and retreat. Other units attack in place or
            // do nothing.
            if (dropList.contains(unit.id)) {
                byte[] target = this.findAttackTile(unitIdx);
                if (target != null && this.findTargetUnit(target[0], target[1], getUnit(unitIdx).attackRange) != -1) {
                    this.issueAttackOrder(unitIdx);
                    return true;
                }
                // The unit retreats toward an ally only when its hp is below a third of
                // typeStats[type][3], no ally is within 5 tiles and no enemy in range can be
                // killed this turn. The `|| hp >= third` parts can never be true once the first
                // test holds. Example: typeStats value 10 gives a threshold of 10 / 3 = 3.
                if (unit.energy < Unit.BASE_STATS[unit.type][3] / 3 && (this.findNearbyUnit(unit.id, true) == -1 || unit.energy >= Unit.BASE_STATS[unit.type][3] / 3) && (unit.energy >= Unit.BASE_STATS[unit.type][3] / 3 || !this.hasLethalTarget(unit.id))) {
                    this.issueMoveOrder(unit.id);
                    return true;
                }
                this.actionQueue.add((byte) 7);
                this.actionQueue.add(unit.id);
                // This recomputes the same target found in the test above, because nothing has
                // changed unitGrid in between.
                this.actionQueue.add(this.findWeakestTargetInRange(unit.id));
                return true;
            }
            byte weakestTarget;
            if ((weakestTarget = this.findWeakestTargetInRange(unitIdx)) != -1) {
                this.actionQueue.add((byte) 7);
                this.actionQueue.add(unitIdx);
                this.actionQueue.add(weakestTarget);
                return true;
            }
        }
        return false;
    }

    /**
     * Tries to set an assist (heal/repair) action for a unit of type 8 or 11.
     * Returns true if an assist target was found and set.
     */
    private boolean tryAssistUnit(Unit unit) {
        // findHealTarget scans before the type test, so every unit pays for one scan even when it
        // cannot assist. Type 8 queues command 30 and type 11 queues 31.
        if (!unit.acted && this.findHealTarget(unit.id) != -1 && (unit.type == 8 || unit.type == 11)) {
            if (unit.type == 8) {
                this.actionQueue.add((byte) 30);
                this.actionQueue.add(unit.id);
                this.actionQueue.add(this.findHealTarget(unit.id));
                return true;
            }
            this.actionQueue.add((byte) 31);
            this.actionQueue.add(unit.id);
            this.actionQueue.add(this.findHealTarget(unit.id));
            return true;
        }
        return false;
    }

    /**
     * Tries to set a move action for a unit.
     * Returns true if a move order was issued.
     */
    private boolean tryMoveUnit(Unit unit) {
        if (!unit.moved && dropList.contains(unit.id)) {
            // A healer with a damaged ally in range walks toward that ally and gets no attack
            // queued.
            if ((unit.type != 11 && unit.type != 8) || this.findHealTarget(unit.id) == -1) {
                // At or above a third of BASE_STATS[type][3] the unit advances. Below that it falls
                // back toward an ally. The method still returns true when either order queues
                // nothing.
                if (unit.energy >= Unit.BASE_STATS[unit.type][3] / 3) {
                    this.issueAttackOrder(unit.id);
                    return true;
                }
                this.issueMoveOrder(unit.id);
                return true;
            }
            byte healIdx = this.findHealTarget(unit.id);
            byte[] moveTarget = this.findMoveTarget(unit.id, healIdx);
            if (moveTarget[0] != -1 && moveTarget[1] != -1) {
                this.actionQueue.add((byte) 14);
                this.actionQueue.add((byte) 0);
                this.actionQueue.add((byte) 0);
                this.actionQueue.add(unit.id);
                this.actionQueue.add(moveTarget[0]);
                this.actionQueue.add(moveTarget[1]);
                return true;
            }
        }
        return false;
    }

    /**
     * Ends the turn. When gameMode is at most 1, plans an action for every
     * enemy unit and queues the closing commands before sending the next one;
     * otherwise only queues command 28.
     */
    private void sendEndTurn() {
        if (gameMode <= GAME_MODE_HUMAN) {
            // Units are planned in array order, each taking the first of act, assist or move that
            // succeeds, so earlier units' commands come first in the queue.
            for (byte i = 0; i < units.length; i++) {
                if (units[i] != null && units[i].hostile
                    && !this.tryActUnit(units[i])
                    && !this.tryAssistUnit(units[i])) {
                    this.tryMoveUnit(units[i]);
                }
            }
            if (!scriptedTurns) {
                actionQueue.add((byte) 25);
            }
            // 36 always closes the planned turn, after 25 when scriptedTurns is false.
            // sendNextUnitCommand then starts consuming the queue.
            actionQueue.add((byte) 36);
            sendNextUnitCommand();
        } else {
            actionQueue.add((byte) 28);
        }
    }

    /**
     * Returns true for the codes 2, 4, 6, 8, 11, 17, 19, 22, 25, 28, 31, 34 and 36.
     */
    private static boolean isEnemyType(byte code) {
        return code == 2
            || code == 4
            || code == 6
            || code == 8
            || code == 11
            || code == 17
            || code == 19
            || code == 22
            || code == 25
            || code == 28
            || code == 31
            || code == 34
            || code == 36;
    }

    /**
     * Checks if any non-enemy unit that is not of type 16 has not finished its turn.
     */
    private boolean hasPlayerUnitsLeft() {
        for (byte i = 0; i < units.length; i++) {
            if (units[i] != null && !units[i].hostile && !units[i].turnDone && units[i].type != 16) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if the units with IDs 1, 2 and 3 all exist.
     */
    private boolean hasBasicUnits() {
        return this.hasUnit((byte) 1) && this.hasUnit((byte) 2) && this.hasUnit((byte) 3);
    }

    /**
     * Checks whether the player's turn can end by itself: every player unit
     * is done, none has a target left in range and enemy units remain.
     */
    private boolean shouldAutoEndTurn() {
        if (scriptedTurns) {
            return false;
        }
        if (units == null) {
            return false;
        }
        boolean allDone = true;
        for (byte i = 0; i < units.length; i++) {
            // A unit counts as pending only while turnDone, hasMoved and hasAttacked are all
            // false, so one that has moved but not attacked does not block the auto end.
            if (units[i] != null && !units[i].hostile && units[i].type != 16 && !units[i].turnDone && !units[i].moved && !units[i].acted && units[i].type != 16) {
                allDone = false;
            }
        }
        // Modes 2 and 3 skip the playerTurn and remaining-enemyList checks.
        if (gameMode == 2 || gameMode == 3) {
            // hasPlayerUnitsLeft adds the requirement that some player unit is not yet turnDone even
            // though every one has acted.
            if (allDone && !endTurnDeclined && !this.hasEnemyInRange() && !this.hasAssistTargetNear() && this.hasPlayerUnitsLeft() && this.hasEnemyUnitsLeft()) {
                return true;
            }
            return false;
        }
        if (allDone && !endTurnDeclined && playerTurn && !this.hasEnemyInRange() && !this.hasAssistTargetNear() && this.hasPlayerUnitsLeft() && this.hasEnemyUnitsLeft() && !this.allTargetsDestroyed()) {
            return true;
        }
        return false;
    }

    /**
     * Checks if any player unit that has not attacked has an enemy unit within its range.
     */
    private boolean hasEnemyInRange() {
        for (int i = 0; i < units.length; i++) {
            if (units[i] == null || units[i].hostile || units[i].acted) {
                continue;
            }
            byte tx = units[i].tileX;
            byte ty = units[i].tileY;
            boolean pastCenterRow = false;
            int halfWidth = 0;
            byte range = units[i].attackRange;
            for (byte y = (byte)(ty - range); y <= (byte)(ty + range); y++) {
                for (byte x = (byte)(tx - halfWidth); x <= (byte)(tx + halfWidth); x++) {
                    if (x >= mapWidth || x < 0 || y >= mapHeight || y < 0) continue;
                    if (y == ty) {
                        pastCenterRow = true;
                    }
                    // The scanning unit's own cell is inside the diamond, but it is never an
                    // enemy, so it never matches.
                    if (unitGrid[x][y] != Byte.MAX_VALUE && getUnit(unitGrid[x][y]).hostile) {
                        return true;
                    }
                }
                if (!pastCenterRow) ++halfWidth;
                else
                    --halfWidth;
            }
        }
        return false;
    }

    /**
     * Checks if a player unit of type 7-12 that has not attacked has another
     * damaged player unit within range: types 7-9 look at units of type up
     * to 16, types 10-12 at units of type 18 and above.
     */
    private boolean hasAssistTargetNear() {
        for (int i = 0; i < units.length; i++) {
            if (units[i] == null || units[i].hostile || units[i].acted || units[i].type != 7 && units[i].type != 8 && units[i].type != 9 && units[i].type != 12 && units[i].type != 10 && units[i].type != 11) {
                continue;
            }
            byte unitId = units[i].id;
            byte tx = units[i].tileX;
            byte ty = units[i].tileY;
            boolean pastCenterRow = false;
            int halfWidth = 0;
            byte range = units[i].attackRange;
            for (byte y = (byte)(ty - range); y <= (byte)(ty + range); y++) {
                for (byte x = (byte)(tx - halfWidth); x <= (byte)(tx + halfWidth); x++) {
                    if (x >= mapWidth || x < 0 || y >= mapHeight || y < 0) continue;
                    if (y == ty) {
                        pastCenterRow = true;
                    }
                    // unitId keeps a supporter from counting itself. A unit of type 17 matches
                    // neither group.
                    if ((units[i].type == 7 || units[i].type == 8 || units[i].type == 9) && unitGrid[x][y] != Byte.MAX_VALUE && getUnit(unitGrid[x][y]).type <= 16 && !getUnit(unitGrid[x][y]).hostile && getUnit(unitGrid[x][y]).isDamaged() && unitGrid[x][y] != unitId) {
                        return true;
                    }
                    if ((units[i].type == 10 || units[i].type == 11 || units[i].type == 12) && unitGrid[x][y] != Byte.MAX_VALUE && getUnit(unitGrid[x][y]).type >= 18 && !getUnit(unitGrid[x][y]).hostile && getUnit(unitGrid[x][y]).isDamaged() && unitGrid[x][y] != unitId) {
                        return true;
                    }
                }
                if (!pastCenterRow) ++halfWidth;
                else
                    --halfWidth;
            }
        }
        return false;
    }

    /**
     * Checks if any enemy unit is left.
     */
    private boolean hasEnemyUnitsLeft() {
        for (byte i = 0; i < units.length; i++) {
            if (units[i] != null && units[i].hostile) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts the map cells whose unitTypeGrid value lies between 1 and 36.
     */
    private static byte countUnitTiles() {
        byte count = 0;
        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                // Free cells hold 127 and fall outside 1-36, so they are not counted.
                if (unitTypeGrid[x][y] >= 1 && unitTypeGrid[x][y] <= 36) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Returns true if none of the unit IDs in enemyList still exists.
     */
    private boolean allTargetsDestroyed() {
        boolean none = true;
        // An empty enemyList yields true.
        for (byte i = 0; i < enemyList.size; i++) {
            if (this.hasUnit(enemyList.get(i))) {
                none = false;
            }
        }
        return none;
    }

    /**
     * Returns true if every unit ID in allyList still exists.
     */
    private boolean allProtectedUnitsAlive() {
        boolean all = true;
        // An empty allyList yields true.
        for (byte i = 0; i < allyList.size; i++) {
            if (!this.hasUnit(allyList.get(i))) {
                all = false;
            }
        }
        return all;
    }

    /**
     * Returns the array index of a unit with the given ID, or -1 if not found.
     */
    private byte indexOfUnit(byte id) {
        for (byte i = 0; i < units.length; i++) {
            if (units[i] != null && units[i].id == id) {
                return i;
            }
        }
        return -1;
    }

    // Shows the text with the given index in screen state 28
    private void showMessage(int index) {
        // In mode 3, pending actions are sent before the message takes over the screen.
        if (gameMode == 3) {
            this.sendPendingActions();
        }

        // The text is shown from its start. lastTick records super.tick when the message opens.
        firstVisibleLine = 0;
        gameOver = true;
        messageText = super.labels[index];
        lastTick = super.tick;
        super.stateCode = 28;
        message = null;
    }

    // Runs one queued script command: commandCode is the command id, runPhase the stage it is run in.
    private void handleCommand(byte runPhase,byte commandCode,byte unitArg,byte targetUnitArg, byte firstX, byte firstY, byte secondX, byte secondY, byte minTurn, byte extraArg,byte extraY)
	  {
        // Stage 0 removes a command's record only once its condition holds, by truncating the
        // bytes that end at queueEnd. Until then the record stays queued and is tried again on a
        // later pass. Stage 2 commands here leave their bytes alone, except 24.
        if(commandCode==1)
        {
            if(runPhase==0)
            {
                if(turnNumber > 1)
                {
                    // Both checks can pass, which queues two six-byte command 14 records. Each
                    // holds turnNumber + 1, 0, the unit, and a target pair.
                    if(hasUnit(unitArg) && canMove(unitArg, firstX, firstY) && !getUnit(unitArg).moved)
                    {
                        actionQueue.add((byte)14);
                        actionQueue.add((byte)(turnNumber + 1));
                        actionQueue.add((byte)0);
                        actionQueue.add(unitArg);
                        actionQueue.add(secondX);
                        actionQueue.add(secondY);
                    }
                    if(hasUnit(unitArg) && canMove(unitArg, secondX, secondY) && !getUnit(unitArg).moved)
                    {
                        actionQueue.add((byte)14);
                        actionQueue.add((byte)(turnNumber + 1));
                        actionQueue.add((byte)0);
                        actionQueue.add(unitArg);
                        actionQueue.add(firstX);
                        actionQueue.add(firstY);
                    }
                }
            }
        }
        else if(commandCode==2)
        {
            if(runPhase==2) {
                allyList.add(unitArg);
            }
        }
        else if(commandCode==4)
        {
            if(runPhase==0) {
                if(minTurn <= turnNumber && playerTurn) {
                    // firstX counts pages from 1. A value of 0, or one past dialogPages.length,
                    // throws.
                    messageText=dialogPages[firstX-1];
                    speakerIndex=firstY;
                    stateCode=4;
                    firstVisibleLine=0;
                    // queueEnd ends equal to the queue size after the four-byte record is removed.
                    actionQueue.remove(frameCounter-4,4);
                    frameCounter-=4;
                    frameCounter=actionQueue.size;
                }
            }
        }
        else if(commandCode==5)
        {
            if(runPhase==0) {
                // Units whose code passes isEnemyType act only off the player's turn. All other
                // units act only on it.
                if(minTurn <= turnNumber&&canTravelToTile(unitArg,secondX,secondY)&&((isEnemyType(unitArg)&&!playerTurn)||(!isEnemyType(unitArg)&&playerTurn))) {
                    centerX=secondX;
                    centerY=secondY;
                    // -32 is one 32-pixel tile before the left edge.
                    movingSpriteX=-32;
                    purchasedArrival=false;
                    idle=false;
                    super.selectedIndex=unitArg;
                    actorType=extraArg;
                    stateCode=36;
                    // Command 5 owns six bytes of the queue.
                    actionQueue.remove(frameCounter-6,6);
                    frameCounter-=6;
                    frameCounter=actionQueue.size;
                }
            }
        }
        else if(commandCode==6)
        {
            if(runPhase==2) {
                enemyList.add(unitArg);
            }
        }
        else if(commandCode==7)
        {
            if(runPhase==0)
            {
                if(hasUnit(targetUnitArg) && hasUnit(unitArg))
                {
                    if(hasUnit(targetUnitArg) && !getUnit(unitArg).acted && hitPhase == false)
                    {
                        setCursor(getUnit(targetUnitArg).tileX, getUnit(targetUnitArg).tileY);
                        // This waits for the camera to finish scrolling. The view sits on the
                        // target only when scroll plus offset equals tile times 32, so tile 5
                        // needs 160 pixels. Until then the three-byte record stays queued.
                        if(cursorScreenX + offsetX == tileX*32 && cursorScreenY + offsetY == tileY*32)
                        {
                            actionQueue.remove(frameCounter-3,3);
                            frameCounter=actionQueue.size;
                            attackUnit(unitArg,targetUnitArg);
                        }
                        else  frameCounter=actionQueue.size;
                    }
                    else  frameCounter=actionQueue.size;
                }
                else
                {
                    actionQueue.remove(frameCounter-3,3);
                    frameCounter-=3;
                }
            }
        }
        else if(commandCode==24)
        {
            if(runPhase==2)
            {
                if(hasUnit(unitArg))
                    (getUnit(unitArg)).hostile = (secondX==1) ? (true) : (false);
                actionQueue.remove(frameCounter-3,3);
                frameCounter-=3;
            }
        }
        else if(commandCode==25)
        {
            if(runPhase==0)
            {
                // The record waits until stateCode is 2. It then records the tick at which state
                // 28 began.
                if(stateCode==2)
                {
                    actionQueue.remove(frameCounter-1,1);
                    lastTick=tick;
                    stateCode=28;
                    frameCounter=actionQueue.size;
                }
            }
        }
        else if(commandCode==27)
        {
        }
        else if(commandCode==28)
        {
            if(runPhase==0)
            {
                if(stateCode==2)
                {
                    actionQueue.remove(frameCounter-1,1);
                    lastTick=tick;
                    stateCode=28;
                    frameCounter=actionQueue.size;
                }
            }
        }
        else if(commandCode==29)
        {
            if(runPhase==2)
            {
                // Each run replaces mapData with a new mapWidth by mapHeight grid. unitArg of 0 fills
                // it with 0, and any other value fills it with 1.
                if(unitArg==0)
                {
                    fogGrid=new byte[(mapWidth)][(mapHeight)];
                    for(byte i=0; i<mapWidth; i++)
                    {
                        for(byte c=0; c<mapHeight; c++)
                            fogGrid[i][c]=(byte)0;
                    }
                }
                else
                {
                    fogGrid=new byte[(mapWidth)][(mapHeight)];
                    for(byte i=0; i<mapWidth; i++)
                    {
                        for(byte c=0; c<mapHeight; c++)
                            fogGrid[i][c]=(byte)1;
                    }
                }
            }
        }
        else if(commandCode==30)
        {
            if(runPhase==0)
            {
                if(hasUnit(targetUnitArg) && hasUnit(unitArg)) {
                    if(hasUnit(targetUnitArg) && !getUnit(unitArg).acted && hitPhase == false)
                    {
                        setCursor(getUnit(targetUnitArg).tileX, getUnit(targetUnitArg).tileY);
                        if(cursorScreenX + offsetX == tileX*32 && cursorScreenY + offsetY == tileY*32)
                        {
                            actionQueue.remove(frameCounter-3,3);
                            frameCounter=actionQueue.size;
                            repairUnit(unitArg,targetUnitArg);
                        }
                        else  frameCounter=actionQueue.size;
                    }
                    else  frameCounter=actionQueue.size;
                }
                else
                {
                    actionQueue.remove(frameCounter-3,3);
                    frameCounter-=3;
                }
            }
        }
        else if(commandCode==31)
        {
            if(runPhase==0)
            {
                if(hasUnit(targetUnitArg) && hasUnit(unitArg)) {
                    if(hasUnit(targetUnitArg) && !getUnit(unitArg).acted && hitPhase == false)
                    {
                        setCursor(getUnit(targetUnitArg).tileX, getUnit(targetUnitArg).tileY);
                        if(cursorScreenX + offsetX == tileX*32 && cursorScreenY + offsetY == tileY*32)
                        {
                            actionQueue.remove(frameCounter-3,3);
                            frameCounter=actionQueue.size;
                            reinforceUnit(unitArg,targetUnitArg);
                        }
                        else  frameCounter=actionQueue.size;
                    }
                    else  frameCounter=actionQueue.size;
                }
                else
                {
                    actionQueue.remove(frameCounter-3,3);
                    frameCounter-=3;
                }
            }
        }
        else if(commandCode==32)
        {
            if(runPhase==0)
            {
                resetCounters();
                savedOffsetX=offsetX;
                savedOffsetY=offsetY;
                actionQueue.remove(frameCounter-1,1);
                stateCode=30;
                frameCounter=actionQueue.size;
                killRewardBlocked=(byte)1;
            }
        }
        else if(commandCode==33)
        {
            if(runPhase==0)
            {
                resetCounters();
                setCursor(secondX, secondY);
                if(cursorScreenX + offsetX == tileX*32 && cursorScreenY + offsetY == tileY*32)
                {
                    // otherPlayer toggles between 0 and 1 from currentPlayer.
                    strikeSide = (networkSide==0) ? (byte)1 : (byte)0;
                    actionQueue.remove(frameCounter-3,3);
                    savedOffsetX=offsetX;
                    savedOffsetY=offsetY;
                    movingSpriteX=tileX*32;
                    // The animation starts either at 0 or at the full map height in pixels, for
                    // example 10 rows gives 320.
                    movingSpriteY= (approachSide==0) ? 0 : mapHeight*32;
                    idle=false;
                    centerX=tileX;
                    centerY=tileY;
                    stateCode=38;
                    frameCounter=actionQueue.size;
                }
                else  frameCounter=actionQueue.size;
            }
        }
        else if(commandCode==34)
        {
            if(runPhase==0)
            {
                resetCounters();
                setCursor(secondX, secondY);
                if(cursorScreenX + offsetX == tileX*32 && cursorScreenY + offsetY == tileY*32)
                {
                    strikeSide =(networkSide==0) ? (byte)1 : (byte)0;
                    approachSide=firstX;
                    savedOffsetX=offsetX;
                    savedOffsetY=offsetY;
                    // animPhase is set to the last index of the chosen offset table, 4 for five
                    // entries. A unitArg other than 0 or 1 leaves animPhase as it was.
                    switch(unitArg)
                    {
                        case 0:
                            animPhase=zigzagOffsets.length - 1;
                            break;
                        case 1:
                            animPhase=reverseZigzagOffsets.length - 1;
                            break;
                    }
                    // The start is just past one side of the map: -32 on the left, or mapWidth*32
                    // on the right, for example 12 columns gives 384.
                    movingSpriteX=(approachSide==0) ? -32 : mapWidth*32;
                    idle=false;
                    centerX=tileX;
                    centerY=tileY;
                    stateCode=37;
                    // Command 34 owns five bytes of the queue.
                    actionQueue.remove(frameCounter-5,5);
                    frameCounter=actionQueue.size;
                }
                else frameCounter=actionQueue.size;
            }
        }
        else if(commandCode==35)
        {
            if(runPhase==2)
            {
                dropList.add(unitArg);
            }
        }
        else if(commandCode==36)
        {
            if(runPhase==0)
            {
                // The record stays queued until the screen is in state 2 and gameMode is at most
                // 1.
                if(stateCode==2 && gameMode <= GAME_MODE_HUMAN)
                {
                    actionQueue.remove(frameCounter-1,1);
                    frameCounter=actionQueue.size;
                    playerTurn=true;
                }
            }
        }
        else if(commandCode==38)
        {
            if(runPhase==0)
            {
                setCursor( extraArg, extraY);
                if(cursorScreenX + offsetX == tileX*32 && cursorScreenY + offsetY == tileY*32)
                {
                    actionQueue.remove(frameCounter-4,4);
                    frameCounter-=4;
                    frameCounter=actionQueue.size;
                    killRewardBlocked=(byte)1;
                    animVariant=unitArg;
                    if(gameMode==3)
                        pickFormation( true, animVariant );
                    else pickFormation( false, animVariant );
                    // Command 32 is appended after the targets are collected, so it runs on a
                    // later pass. It then resets the counters and moves to screen state 30.
                    actionQueue.add((byte)32);
                }
                else frameCounter=actionQueue.size;
            }
        }
        else if(commandCode==44)
        {
            if(runPhase==2)
            {
                playerTurn=true;
                scriptedTurns=true;
            }
        }
        else if(commandCode==45)
        {
            if(runPhase==2)
            {
                timerActive=true;
                // A unitArg at or past the table length keeps the current turnDelay.
                if(unitArg<Unit.TIME_LIMITS.length)
                    timeLimit=Unit.TIME_LIMITS[unitArg];
            }
        }
        else if(commandCode==46)
        {
            if(runPhase==0)
            {
                // The one-byte record is removed before nextTurn runs.
                actionQueue.remove(frameCounter-1,1);
                frameCounter=actionQueue.size;
                nextTurn();
            }
        }
        else if(commandCode==47)
        {
            if(runPhase==2)
                supportEnabled=unitArg;
        }
	  }

    /**
     * Runs a queue of byte commands, each an opcode plus a fixed number of argument bytes. Most
     * commands wait until the scroll position reaches the cursor tile before they act.
     */

    // Фаза 0 выполняет команду, фазы 1 и 2 только пропускают её байты
    private void executeOpcode(byte phase, byte headerLength) {
        byte opcode;
        // Byte layout rule: the command at pos is preceded by a block of size bytes whose first
        // byte, at pos - size, is a header. When phase 0 removes a command it always removes that
        // header block too, so a command of N bytes takes size + N bytes out of the queue.
        // Example: with size 2 and opcode 0 (4 bytes) at index 10, bytes 8 to 13 are removed and
        // pos goes back to 8.
        opcodeSwitch: switch (opcode = actionQueue.get(frameCounter)) {
            case 0:
                {
                    int startPos;
                    int nextPos;
                    // Phase 0 executes the command. Phases 1 and 2 only advance pos by its length,
                    // and any other phase does nothing.
                    switch (phase) {
                        case 0:
                            {
                                // ОПКОД 0
                                byte arg1 = actionQueue.get(++frameCounter);
                                byte arg2 = actionQueue.get(++frameCounter);
                                byte arg3 = actionQueue.get(++frameCounter);
                                frameCounter++;
                                // The header at the start of the block decides this. For headers
                                // 15, 16, 21 and 23 opcode 0 does not run here. The block is
                                // dropped and six bytes are appended at the tail: 14, turnNumber + 1,
                                // 0 and the three arguments. pos stays at the start of the removed
                                // block, so the bytes that followed it shift into place.
                                switch (actionQueue.get(frameCounter - (headerLength + 4))) {
                                    case 15:
                                    case 16:
                                    case 21:
                                    case 23:
                                        actionQueue.remove(frameCounter - (headerLength + 4), headerLength + 4);
                                        frameCounter -= headerLength + 4;
                                        actionQueue.add((byte) 14);
                                        actionQueue.add((byte) (turnNumber + 1));
                                        actionQueue.add((byte) 0);
                                        actionQueue.add(arg1);
                                        actionQueue.add(arg2);
                                        actionQueue.add(arg3);
                                        break opcodeSwitch;
                                    default:
                                        {
                                            int endPos;
                                            // This branch runs only for an existing, enabled unit
                                            // that is not yet at (arg2, arg3). The command is not
                                            // removed after moveUnit. It is removed when it is met
                                            // again with the unit already at the target, in the
                                            // next branch. A disabled unit that is not at its
                                            // target leaves the command in place, with pos just
                                            // past it.
                                            if (hasUnit(arg1) && !isUnitAt(arg1, arg2, arg3) && !getUnit(arg1).moved) {
                                                setCursor(getUnit(arg1).tileX, getUnit(arg1).tileY);
                                                // The view has arrived only when both scroll sums
                                                // reach the cursor tile in pixels, at 32 per tile.
                                                // With tileX 3, cursorScreenX + offsetX must equal 96.
                                                // Until then the command is kept and pos jumps to
                                                // the queue end, so nothing after it runs in this
                                                // pass.
                                                if (cursorScreenX + offsetX != tileX * 32 || cursorScreenY + offsetY != tileY * 32) {
                                                    frameCounter = actionQueue.size;
                                                    return;
                                                }
                                                movingUnit = arg1;
                                                moveUnit(arg1, arg2, arg3, true);
                                                super.stateCode = 31;
                                                endPos = actionQueue.size;
                                                frameCounter = endPos;
                                            } else if (hasUnit(arg1) && isUnitAt(arg1, arg2, arg3)) {
                                                actionQueue.remove(frameCounter - (headerLength + 4), headerLength + 4);
                                                endPos = frameCounter - (headerLength + 4);
                                                frameCounter = endPos;
                                            }
                                            // A missing unit always discards the command and
                                            // rewinds pos to the block start.
                                            if (!hasUnit(arg1)) {
                                                actionQueue.remove(frameCounter - (headerLength + 4), headerLength + 4);
                                                nextPos = frameCounter - (headerLength + 4);
                                                frameCounter = nextPos;
                                                return;
                                            }
                                            return;
                                        }
                                }
                            }
                        case 1:
                            startPos = frameCounter;
                            // Phases 1 and 2 only step over the command's 4 bytes. Every stride in
                            // these phases must match the lengths in skipInstruction.
                            nextPos = startPos + 4;
                            break;
                        case 2:
                            startPos = frameCounter;
                            nextPos = startPos + 4;
                            break;
                        default:
                            return;
                    }
                    frameCounter = nextPos;
                    return;
                }
            case 1:
                {
                    int startPos;
                    int nextPos;
                    switch (phase) {
                        case 0:
                            {
                                // ОПКОД 1
                                byte arg1 = actionQueue.get(++frameCounter);
                                byte arg2 = actionQueue.get(++frameCounter);
                                byte arg3 = actionQueue.get(++frameCounter);
                                byte arg4 = actionQueue.get(++frameCounter);
                                byte arg5 = actionQueue.get(++frameCounter);
                                frameCounter++;
                                // This runs only when the enabled unit stands at (arg2, arg3). The
                                // same six bytes are appended at the tail without a header, and
                                // then the original is removed along with its header block.
                                // Appending first does not shift the removed range, because that
                                // range lies before the old tail. Otherwise the command stays and
                                // pos is left just past it.
                                if (hasUnit(arg1) && isUnitAt(arg1, arg2, arg3) && !getUnit(arg1).moved) {
                                    actionQueue.add((byte) 1);
                                    actionQueue.add(arg1);
                                    actionQueue.add(arg2);
                                    actionQueue.add(arg3);
                                    actionQueue.add(arg4);
                                    actionQueue.add(arg5);
                                    actionQueue.remove(frameCounter - (headerLength + 6), headerLength + 6);
                                    nextPos = frameCounter - (headerLength + 6);
                                    break;
                                }

                                return;
                            }
                        case 1:
                            startPos = frameCounter;
                            nextPos = startPos + 6;
                            break;
                        case 2:
                            startPos = frameCounter;
                            nextPos = startPos + 6;
                            break;
                        default:
                            return;
                    }
                    frameCounter = nextPos;
                    return;
                }
            case 10:
                {
                    int startPos;
                    switch (phase) {
                        case 0:
                            {
                                // ОПКОД 10
                                GameScreen screen;
                                int nextPos;
                                // pos is still at the opcode, so pos - size is the header byte
                                // itself. The header picks the message id and whether missionWon is
                                // set. Any other header does nothing. In phase 0 this command
                                // never advances pos and is never removed here.
                                switch (actionQueue.get(frameCounter - headerLength)) {
                                    case 14:
                                        missionWon = false;
                                        screen = this;
                                        nextPos = 36;
                                        break;
                                    case 15:
                                        missionWon = false;
                                        screen = this;
                                        nextPos = 31;
                                        break;
                                    case 16:
                                        missionWon = true;
                                        screen = this;
                                        nextPos = 35;
                                        break;
                                    case 21:
                                        missionWon = true;
                                        screen = this;
                                        nextPos = 35;
                                        break;
                                    case 23:
                                        missionWon = false;
                                        screen = this;
                                        nextPos = 34;
                                        break;
                                    default:
                                        return;
                                }
                                screen.showMessage(nextPos);
                                return;
                            }
                        case 1:
                            startPos = frameCounter;
                            frameCounter = startPos + 1;
                            break;
                        case 2:
                            startPos = frameCounter;
                            frameCounter = startPos + 1;
                            break;
                        default:
                            return;
                    }
                    return;
                }
            case 11:
                {
                    int startPos;
                    int nextPos;
                    switch (phase) {
                        case 0:
                            {
                                // ОПКОД 11
                                byte arg1 = actionQueue.get(++frameCounter);
                                frameCounter++;
                                // When the unit exists and the view has arrived, its pixel
                                // position becomes the animation point and the pass ends. A
                                // missing unit drops the command at once.
                                if (hasUnit(arg1)) {
                                    setCursor(getUnit(arg1).tileX, getUnit(arg1).tileY);
                                    if (cursorScreenX + offsetX == tileX * 32 && cursorScreenY + offsetY == tileY * 32) {
                                        animX = getUnit(arg1).pixelX;
                                        animY = getUnit(arg1).pixelY;
                                        super.stateCode = 43;
                                        actionQueue.remove(frameCounter - (headerLength + 2), headerLength + 2);
                                        frameCounter -= headerLength + 2;
                                        nextPos = actionQueue.size;
                                        break;
                                    } else {
                                        frameCounter = actionQueue.size;
                                        return;
                                    }
                                } else {
                                    actionQueue.remove(frameCounter - (headerLength + 2), headerLength + 2);
                                    nextPos = frameCounter - (headerLength + 2);
                                    break;
                                }
                            }
                        case 1:
                            startPos = frameCounter;
                            nextPos = startPos + 2;
                            break;
                        case 2:
                            startPos = frameCounter;
                            nextPos = startPos + 2;
                            break;
                        default:
                            return;
                    }
                    frameCounter = nextPos;
                    return;
                }
            case 12:
                {
                    int startPos;
                    int nextPos;
                    switch (phase) {
                        case 0:
                            {
                                // ОПКОД 12
                                byte arg1 = actionQueue.get(++frameCounter);
                                byte arg2 = actionQueue.get(++frameCounter);
                                byte arg3 = actionQueue.get(++frameCounter);
                                byte arg4 = actionQueue.get(++frameCounter);
                                frameCounter++;
                                // The four arguments are always re-queued at the tail as the bytes
                                // 5, turnNumber, arg1 to arg4. The original is then removed, and pos
                                // returns to the block start.
                                actionQueue.add((byte) 5);
                                actionQueue.add(turnNumber);
                                actionQueue.add(arg1);
                                actionQueue.add(arg2);
                                actionQueue.add(arg3);
                                actionQueue.add(arg4);
                                actionQueue.remove(frameCounter - (headerLength + 5), headerLength + 5);
                                nextPos = frameCounter - (headerLength + 5);
                                break;
                            }
                        case 1:
                            startPos = frameCounter;
                            nextPos = startPos + 5;
                            break;
                        case 2:
                            startPos = frameCounter;
                            nextPos = startPos + 5;
                            break;
                        default:
                            return;
                    }
                    frameCounter = nextPos;
                    return;
                }
            case 13:
                {
                    int startPos;
                    int nextPos;
                    switch (phase) {
                        case 0:
                            {
                                // ОПКОД 13
                                byte arg2 = actionQueue.get(++frameCounter);
                                byte arg3 = actionQueue.get(++frameCounter);
                                frameCounter++;
                                // arg2 is 1-based: the value 1 selects dialogPages[0]. It must be
                                // at least 1 and no greater than the number of pages.
                                messageText = dialogPages[arg2 - 1];
                                speakerIndex = arg3;
                                super.stateCode = 4;
                                firstVisibleLine = 0;
                                // The command is removed and the pass ends at once. The dialog
                                // state set above takes over from here.
                                actionQueue.remove(frameCounter - (headerLength + 3), headerLength + 3);
                                frameCounter -= headerLength + 3;
                                nextPos = actionQueue.size;
                                break;
                            }
                        case 1:
                            startPos = frameCounter;
                            nextPos = startPos + 3;
                            break;
                        case 2:
                            startPos = frameCounter;
                            nextPos = startPos + 3;
                            break;
                        default:
                            return;
                    }
                    frameCounter = nextPos;
                    return;
                }

            case 17:
                {
                    int startPos;
                    int nextPos;
                    switch (phase) {
                        case 0:
                            {
                                // ОПКОД 17
                                byte arg1 = actionQueue.get(++frameCounter);
                                byte arg2 = actionQueue.get(++frameCounter);
                                byte arg3 = actionQueue.get(++frameCounter);
                                frameCounter++;
                                // arg1 is the first index and arg2 the second. Both must be within
                                // tileTypes.
                                tileTypes[arg1][arg2] = arg3;
                                actionQueue.remove(frameCounter - (headerLength + 4), headerLength + 4);
                                nextPos = frameCounter - (headerLength + 4);
                                break;
                            }
                        case 1:
                            startPos = frameCounter;
                            nextPos = startPos + 4;
                            break;
                        case 2:
                            startPos = frameCounter;
                            nextPos = startPos + 4;
                            break;
                        default:
                            return;
                    }
                    frameCounter = nextPos;
                    return;
                }
            case 18:
                {
                    int startPos;
                    int nextPos;
                    switch (phase) {
                        case 0:
                            {
                                // ОПКОД 18
                                byte arg1 = actionQueue.get(++frameCounter);
                                byte arg2 = actionQueue.get(++frameCounter);
                                frameCounter++;
                                // In gameMode 3 or on the player's turn, the view is moved to
                                // (arg1, arg2). The command is dropped once the view arrives. In
                                // any other case it stays and pos is left just past it.
                                if (gameMode == 3) {
                                    setCursor(arg1, arg2);
                                    if (cursorScreenX + offsetX == tileX * 32 && cursorScreenY + offsetY == tileY * 32) {
                                        actionQueue.remove(frameCounter - (headerLength + 3), headerLength + 3);
                                        nextPos = frameCounter - (headerLength + 3);
                                        break;
                                    } else {
                                        frameCounter = actionQueue.size;
                                        return;
                                    }
                                } else if (playerTurn) {
                                    setCursor(arg1, arg2);
                                    if (cursorScreenX + offsetX == tileX * 32 && cursorScreenY + offsetY == tileY * 32) {
                                        actionQueue.remove(frameCounter - (headerLength + 3), headerLength + 3);
                                        nextPos = frameCounter - (headerLength + 3);
                                        break;
                                    } else {
                                        frameCounter = actionQueue.size;
                                        return;
                                    }
                                } else {
                                    return;
                                }
                            }
                        case 1:
                            startPos = frameCounter;
                            nextPos = startPos + 3;
                            break;
                        case 2:
                            startPos = frameCounter;
                            nextPos = startPos + 3;
                            break;
                        default:
                            return;
                    }
                    frameCounter = nextPos;
                    return;
                }
            case 19:
                {
                    int startPos;
                    int nextPos;
                    switch (phase) {
                        case 0:
                            {
                                // ОПКОД 19
                                byte arg1 = actionQueue.get(++frameCounter);
                                frameCounter++;
                                // Off the player's turn the command waits. A missing unit drops it
                                // without moving the view.
                                if (playerTurn) {
                                    if (hasUnit(arg1)) {
                                        setCursor(getUnit(arg1).tileX, getUnit(arg1).tileY);
                                        if (cursorScreenX + offsetX == tileX * 32 && cursorScreenY + offsetY == tileY * 32) {
                                            actionQueue.remove(frameCounter - (headerLength + 2), headerLength + 2);
                                            nextPos = frameCounter - (headerLength + 2);
                                            break;
                                        } else {
                                            frameCounter = actionQueue.size;
                                            return;
                                        }
                                    } else {
                                        actionQueue.remove(frameCounter - (headerLength + 2), headerLength + 2);
                                        nextPos = frameCounter - (headerLength + 2);
                                        break;
                                    }
                                } else {
                                    return;
                                }
                            }
                        case 1:
                            startPos = frameCounter;
                            nextPos = startPos + 2;
                            break;
                        case 2:
                            startPos = frameCounter;
                            nextPos = startPos + 2;
                            break;
                        default:
                            return;
                    }
                    frameCounter = nextPos;
                    return;
                }
            case 24:
                {
                    int startPos;
                    int nextPos;
                    switch (phase) {
                        case 0:
                            {
                                // ОПКОД 24
                                byte arg1 = actionQueue.get(++frameCounter);
                                byte arg2 = actionQueue.get(++frameCounter);
                                frameCounter++;
                                if (hasUnit(arg1)) {
                                    // Only an arg2 of 1 or 0 acts, and only when it changes the
                                    // flag. The command is removed only in that case. If the flag
                                    // already matches, or arg2 is any other value, the command
                                    // stays and pos is left just past it.
                                    if (arg2 == 1 && !getUnit(arg1).hostile) {
                                        getUnit(arg1).hostile = true;
                                        actionQueue.remove(frameCounter - (headerLength + 3), headerLength + 3);
                                        frameCounter -= headerLength + 3;
                                    }
                                    if (arg2 == 0 && getUnit(arg1).hostile) {
                                        getUnit(arg1).hostile = false;
                                        actionQueue.remove(frameCounter - (headerLength + 3), headerLength + 3);
                                        frameCounter -= headerLength + 3;
                                    }
                                }
                                // A missing unit discards the command whatever arg2 holds.
                                if (!hasUnit(arg1)) {
                                    actionQueue.remove(frameCounter - (headerLength + 3), headerLength + 3);
                                    nextPos = frameCounter - (headerLength + 3);
                                    break;
                                } else {
                                    return;
                                }
                            }
                        case 1:
                            startPos = frameCounter;
                            nextPos = startPos + 3;
                            break;
                        case 2:
                            startPos = frameCounter;
                            nextPos = startPos + 3;
                            break;
                        default:
                            return;
                    }
                    frameCounter = nextPos;
                    return;
                }


            case 26:
                {
                    int startPos;
                    int nextPos;
                    switch (phase) {
                        case 0:
                            {
                                // ОПКОД 26
                                byte arg1 = actionQueue.get(++frameCounter);
                                frameCounter++;
                                // An index at or past the end of the table grants nothing and
                                // shows no message.
                                if (arg1 < Unit.FUND_BONUSES.length) {
                                    funds += Unit.FUND_BONUSES[arg1];
                                    // The message y is offsetY + 104, so with offsetY 64 it is
                                    // 168. animY shares the same value.
                                    messageY = offsetY + 104;
                                    animY = messageY;
                                    // The shown text is "+ ", the bonus, a space and then
                                    // texts[105].
                                    message = new StringBuffer().append("+ ").append(Integer.toString(Unit.FUND_BONUSES[arg1])).append(" ").append(super.labels[105]).toString();
                                    super.stateCode = 40;
                                }
                                // The command is removed whether or not a bonus was granted, and
                                // the pass ends at the queue end. pos is not rewound first because
                                // it is overwritten right away.
                                actionQueue.remove(frameCounter - (headerLength + 2), headerLength + 2);
                                nextPos = actionQueue.size;
                                break;
                            }
                        case 1:
                            startPos = frameCounter;
                            nextPos = startPos + 2;
                            break;
                        case 2:
                            startPos = frameCounter;
                            nextPos = startPos + 2;
                            break;
                        default:
                            return;
                    }
                    frameCounter = nextPos;
                    return;
                }


            case 35:
                {
                    int startPos;
                    int nextPos;
                    switch (phase) {
                        case 0:
                            {
                                // ОПКОД 35
                                byte arg1 = actionQueue.get(++frameCounter);
                                frameCounter++;
                                // The byte is collected only while playerTurn is false. On the
                                // player's turn the command waits.
                                if (!playerTurn) {
                                    dropList.add(arg1);
                                    actionQueue.remove(frameCounter - (headerLength + 2), headerLength + 2);
                                    nextPos = frameCounter - (headerLength + 2);
                                    break;
                                } else {
                                    return;
                                }
                            }
                        case 1:
                            startPos = frameCounter;
                            nextPos = startPos + 2;
                            break;
                        case 2:
                            startPos = frameCounter;
                            nextPos = startPos + 2;
                            break;
                        default:
                            return;
                    }
                    frameCounter = nextPos;
                    return;
                }

            case 37:
                {
                    int startPos;
                    switch (phase) {
                        case 0:
                            {
                                // ОПКОД 37
                                byte arg1 = actionQueue.get(++frameCounter);
                                byte arg2 = actionQueue.get(++frameCounter);
                                frameCounter++;
                                // The command is removed before the flags are applied. The
                                // labelled break leaves pos at the block start, where the next
                                // command now sits.
                                actionQueue.remove(frameCounter - (headerLength + 3), headerLength + 3);
                                frameCounter -= headerLength + 3;
                                // Any nonzero arg1 pauses.
                                weatherEnabled = arg1 != 0;
                                weatherDensity = arg2;
                                break opcodeSwitch;
                            }
                        case 1:
                            startPos = frameCounter;
                            break;
                        case 2:
                            startPos = frameCounter;
                            break;
                        default:
                            return;
                    }
                    frameCounter = startPos + 3;
                    return;
                }

            case 38:
                {
                    int startPos;
                    switch (phase) {
                        case 0:
                            {
                                // ОПКОД 38
                                byte arg1 = actionQueue.get(++frameCounter);
                                byte arg2 = actionQueue.get(++frameCounter);
                                byte arg3 = actionQueue.get(++frameCounter);
                                frameCounter++;
                                setCursor(arg2, arg3);
                                if (cursorScreenX + offsetX == tileX * 32 && cursorScreenY + offsetY == tileY * 32) {
                                    actionQueue.remove(frameCounter - (headerLength + 4), headerLength + 4);
                                    frameCounter -= headerLength + 4;
                                    // pos is rewound and then sent to the end, so this pass stops
                                    // after the targets are collected. collectTargets receives
                                    // true only in gameMode 3.
                                    frameCounter = actionQueue.size;
                                    killRewardBlocked = 1;
                                    if (gameMode == 3) {
                                        pickFormation(true, arg1);
                                    } else {
                                        pickFormation(false, arg1);
                                    }
                                    // The single byte 32 becomes the new tail entry.
                                    // skipInstruction does not step over 32.
                                    actionQueue.add((byte) 32);
                                    break opcodeSwitch;
                                } else {
                                    frameCounter = actionQueue.size;
                                    return;
                                }
                            }
                        case 1:
                            startPos = frameCounter;
                            break;
                        case 2:
                            startPos = frameCounter;
                            break;
                        default:
                            return;
                    }
                    frameCounter = startPos + 4;
                    return;
                }

            case 39:
                {
                    int startPos;
                    int nextPos;
                    switch (phase) {
                        case 0:
                            {
                                // ОПКОД 39
                                byte arg1 = actionQueue.get(++frameCounter);
                                byte arg2 = actionQueue.get(++frameCounter);
                                frameCounter++;
                                if (hasUnit(arg2)) {
                                    setCursor(getUnit(arg2).tileX, getUnit(arg2).tileY);
                                    if (cursorScreenX + offsetX == tileX * 32 && cursorScreenY + offsetY == tileY * 32) {
                                        actionQueue.remove(frameCounter - (headerLength + 3), headerLength + 3);
                                        frameCounter -= headerLength + 3;
                                        // The offsets are saved before the animation moves the
                                        // view, so they can be restored afterwards.
                                        savedOffsetX = offsetX;
                                        savedOffsetY = offsetY;
                                        // The animation runs toward the target tile's column in
                                        // pixels.
                                        movingSpriteX = tileX * 32;
                                        BaseCanvas.approachSide = this.randomInt(2);
                                        // When direction is not 0, the animation starts at the
                                        // bottom edge, at mapHeight * 32. With mapHeight 12 that
                                        // is 384.
                                        movingSpriteY = BaseCanvas.approachSide == 0 ? 0 : mapHeight * 32;
                                        strikeSide = arg1;
                                        // killRewardBlocked is 0 only when arg1 is 0. Any other value gives 1.
                                        killRewardBlocked = strikeSide == 0 ? (byte) 0 : (byte) 1;
                                        idle = false;
                                        centerX = tileX;
                                        centerY = tileY;
                                        super.stateCode = 38;
                                        nextPos = actionQueue.size;
                                        break;
                                    } else {
                                        frameCounter = actionQueue.size;
                                        return;
                                    }
                                } else {
                                    actionQueue.remove(frameCounter - (headerLength + 3), headerLength + 3);
                                    nextPos = frameCounter - (headerLength + 3);
                                    break;
                                }
                            }
                        case 1:
                            startPos = frameCounter;
                            nextPos = startPos + 3;
                            break;
                        case 2:
                            startPos = frameCounter;
                            nextPos = startPos + 3;
                            break;
                        default:
                            return;
                    }
                    frameCounter = nextPos;
                    return;
                }


            case 40:
                {
                    int startPos;
                    int nextPos;
                    switch (phase) {
                        case 0:
                            {
                                // ОПКОД 40
                                byte arg1 = actionQueue.get(++frameCounter);
                                byte arg2 = actionQueue.get(++frameCounter);
                                frameCounter++;
                                if (hasUnit(arg2)) {
                                    setCursor(getUnit(arg2).tileX, getUnit(arg2).tileY);
                                    if (cursorScreenX + offsetX == tileX * 32 && cursorScreenY + offsetY == tileY * 32) {
                                        actionQueue.remove(frameCounter - (headerLength + 3), headerLength + 3);
                                        frameCounter -= headerLength + 3;
                                        frameCounter = actionQueue.size;
                                        animVariant = this.randomInt(2);
                                        savedOffsetX = offsetX;
                                        savedOffsetY = offsetY;
                                        // Results of 0 or 1 start one tile left of column 0, at
                                        // -32. Other results start one tile past the right edge,
                                        // at mapWidth * 32. With mapWidth 15 that is 480.
                                        if (this.randomInt(3) <= 1) {
                                            BaseCanvas.approachSide = 0;
                                            movingSpriteX = -32;
                                        } else {
                                            BaseCanvas.approachSide = 1;
                                            movingSpriteX = mapWidth * 32;
                                            byte[][] offsets;
                                            switch (animVariant) {
                                                case 0:
                                                    offsets = zigzagOffsets;
                                                    // Both offset tables have five rows, so animPhase is 4
                                                    // here. If direction is 0, or animVariant is neither 0
                                                    // nor 1, animPhase keeps its previous value.
                                                    animPhase = offsets.length - 1;
                                                    break;
                                                case 1:
                                                    offsets = reverseZigzagOffsets;
                                                    animPhase = offsets.length - 1;
                                                    break;
                                            }
                                        }
                                        idle = false;
                                        centerX = tileX;
                                        centerY = tileY;
                                        strikeSide = arg1;
                                        killRewardBlocked = strikeSide == 0 ? (byte) 0 : (byte) 1;
                                        super.stateCode = 37;
                                        break opcodeSwitch;
                                    } else {
                                        frameCounter = actionQueue.size;
                                        return;
                                    }
                                } else {
                                    actionQueue.remove(frameCounter - (headerLength + 3), headerLength + 3);
                                    nextPos = frameCounter - (headerLength + 3);
                                    break;
                                }
                            }
                        case 1:
                            startPos = frameCounter;
                            nextPos = startPos + 3;
                            break;
                        case 2:
                            startPos = frameCounter;
                            nextPos = startPos + 3;
                            break;
                        default:
                            return;
                    }
                    frameCounter = nextPos;
                    return;
                }

            case 41:
                {
                    int startPos;
                    switch (phase) {
                        case 0:
                            {
                                // This is the same sequence as opcode 40, but the target is the
                                // tile (arg2, arg3) rather than a unit's tile. It also takes one
                                // more byte: 4 in all.
                                byte arg1 = actionQueue.get(++frameCounter);
                                byte arg2 = actionQueue.get(++frameCounter);
                                byte arg3 = actionQueue.get(++frameCounter);
                                frameCounter++;
                                setCursor(arg2, arg3);
                                if (cursorScreenX + offsetX == tileX * 32 && cursorScreenY + offsetY == tileY * 32) {
                                    actionQueue.remove(frameCounter - (headerLength + 4), headerLength + 4);
                                    frameCounter -= headerLength + 4;
                                    frameCounter = actionQueue.size;
                                    animVariant = this.randomInt(2);
                                    savedOffsetX = offsetX;
                                    savedOffsetY = offsetY;
                                    if (this.randomInt(3) <= 1) {
                                        BaseCanvas.approachSide = 0;
                                        movingSpriteX = -32;
                                    } else {
                                        BaseCanvas.approachSide = 1;
                                        movingSpriteX = mapWidth * 32;
                                        byte[][] offsets;
                                        switch (animVariant) {
                                            case 0:
                                                offsets = zigzagOffsets;
                                                animPhase = offsets.length - 1;
                                                break;
                                            case 1:
                                                offsets = reverseZigzagOffsets;
                                                animPhase = offsets.length - 1;
                                                break;
                                        }
                                    }
                                    idle = false;
                                    centerX = tileX;
                                    centerY = tileY;
                                    strikeSide = arg1;
                                    killRewardBlocked = strikeSide == 0 ? (byte) 0 : (byte) 1;
                                    super.stateCode = 37;
                                    break opcodeSwitch;
                                } else {
                                    frameCounter = actionQueue.size;
                                    return;
                                }
                            }
                        case 1:
                            startPos = frameCounter;
                            break;
                        case 2:
                            startPos = frameCounter;
                            break;
                        default:
                            return;
                    }
                    frameCounter = startPos + 4;
                    return;
                }

            case 42:
                {
                    int startPos;
                    int nextPos;
                    switch (phase) {
                        case 0:
                            {
                                // ОПКОД 42
                                byte arg2 = actionQueue.get(++frameCounter);
                                byte arg3 = actionQueue.get(++frameCounter);
                                frameCounter++;
                                // This runs only on the player's turn. Otherwise the command waits
                                // with pos left just past it.
                                if (playerTurn) {
                                    setCursor(arg2, arg3);
                                    if (cursorScreenX + offsetX == tileX * 32 && cursorScreenY + offsetY == tileY * 32) {
                                        // The animation point is the tile's top-left pixel. Tile
                                        // (2, 5) gives (64, 160).
                                        animX = arg2 * 32;
                                        animY = arg3 * 32;
                                        super.stateCode = 43;
                                        actionQueue.remove(frameCounter - (headerLength + 3), headerLength + 3);
                                        nextPos = actionQueue.size;
                                        break;
                                    } else {
                                        frameCounter = actionQueue.size;
                                        return;
                                    }
                                } else {
                                    return;
                                }
                            }
                        case 1:
                            startPos = frameCounter;
                            nextPos = startPos + 3;
                            break;
                        case 2:
                            startPos = frameCounter;
                            nextPos = startPos + 3;
                            break;
                        default:
                            return;
                    }
                    frameCounter = nextPos;
                    return;
                }

            case 43:
                {
                    int startPos;
                    switch (phase) {
                        case 0:
                            // ОПКОД 43
                            frameCounter++;
                            // On the player's turn the command is dropped, pos goes to the end and
                            // nextTurn runs. Otherwise the command waits.
                            if (playerTurn) {
                                actionQueue.remove(frameCounter - (headerLength + 1), headerLength + 1);
                                frameCounter -= headerLength + 1;
                                frameCounter = actionQueue.size;
                                nextTurn();
                                break opcodeSwitch;
                            } else {
                                return;
                            }
                        case 1:
                            startPos = frameCounter;
                            break;
                        case 2:
                            startPos = frameCounter;
                            break;
                        default:
                            return;
                    }
                    frameCounter = startPos + 1;
                    return;
                }

            // An unknown opcode leaves pos unchanged in every phase.
            default:
                break;
        }
    }

    // Пропускает текущую команду вместе с её аргументами
    private void skipInstruction() {
        // The lengths here must equal the phase 1 and 2 strides in executeOpcode. For example,
        // opcode 12 at pos 20 moves pos to 25. The header codes listed and any unknown code return
        // with pos unchanged, so a loop that relies on this method to advance must handle them
        // itself.
        int startPos;
        int instructionLength;
        switch (actionQueue.get(frameCounter)) {
            case 0:
            case 17:
            case 38:
            case 41:
                startPos = frameCounter;
                instructionLength = 4;
                break;
            case 1:
                startPos = frameCounter;
                instructionLength = 6;
                break;
            case 10:
            case 43:
                startPos = frameCounter;
                instructionLength = 1;
                break;
            case 11:
            case 19:
            case 26:
            case 35:
                startPos = frameCounter;
                instructionLength = 2;
                break;
            case 12:
                startPos = frameCounter;
                instructionLength = 5;
                break;
            case 13:
            case 18:
            case 24:
            case 37:
            case 39:
            case 40:
            case 42:
                startPos = frameCounter;
                instructionLength = 3;
                break;
            case 14:
            case 15:
            case 16:
            case 20:
            case 21:
            case 22:
            case 23:
            case 25:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 36:
            default:
                return;
        }
        frameCounter = startPos + instructionLength;
    }

    /**
     * This screen interprets unit action scripts and resolves attacks, repairs, reinforcements and
     * unit removal on a column-major map grid.
     */

    private void runScript(byte phase) {
        // Every run interprets the queue from its first byte.
        frameCounter = 0;

        // Any exception thrown in here ends the run silently. The steps after the loop, end-turn
        // and the screen-27 switch, are then skipped.
        try {
            // The order of these checks matters because several of them write missionWon and the
            // last write wins. For example, true from the first submit check is cleared by the
            // alert or level check and set again if hasEnemyUnitsLeft is false. Several messages can be
            // shown in one run.
            if (this.setupDone && gameMode <= GAME_MODE_HUMAN) {
                hasLandingZone = this.hasStartTile();
                if (!this.hasPlayerUnitsLeft()) {
                    this.showMessage(29);
                }

                if (this.allTargetsDestroyed() && this.allProtectedUnitsAlive()) {
                    missionWon = true;
                    this.showMessage(33);
                }

                // This uses integer division, so it is true for any delay below 22, e.g. 21 / 22
                // is 0. With the starting value 500000 it is false.
                if (timerActive && timeLimit / 22 <= 0) {
                    missionWon = false;
                    this.showMessage(36);
                }

                // level is a byte, so this holds only when level is exactly 127.
                if (turnNumber >= 127) {
                    missionWon = false;
                    this.showMessage(36);
                }

                if (!this.allProtectedUnitsAlive()) {
                    this.showMessage(31);
                }

                if (!this.hasEnemyUnitsLeft()) {
                    missionWon = true;
                    this.showMessage(32);
                }
            } else if (this.setupDone) {
                if (!this.hasPlayerUnitsLeft()) {
                    this.showMessage(29);
                }

                if (!this.hasEnemyUnitsLeft()) {
                    missionWon = true;
                    this.showMessage(32);
                }
            }

            // Interpret the action script: each opcode is followed by its byte arguments.
            while (frameCounter < this.actionQueue.size && !this.gameOver) {
                byte firstArg;
                byte secondArg;
                byte thirdArg;
                byte fourthArg;
                byte fifthArg;
                // Each case advances frameCounter past the opcode and exactly the bytes it reads.
                // The slot each byte takes in handleCommand differs per opcode: for example,
                // opcode 4 reads firstArg, secondArg, thirdArg but passes the last two ahead of firstArg.
                switch(this.actionQueue.get(frameCounter)) {
                    case 1:
                        ++frameCounter;
                        firstArg = this.actionQueue.get(frameCounter);
                        ++frameCounter;
                        secondArg = this.actionQueue.get(frameCounter);
                        ++frameCounter;
                        thirdArg = this.actionQueue.get(frameCounter);
                        ++frameCounter;
                        fourthArg = this.actionQueue.get(frameCounter);
                        ++frameCounter;
                        fifthArg = this.actionQueue.get(frameCounter);
                        ++frameCounter;
                        this.handleCommand(phase, (byte)1, firstArg, (byte)0, secondArg, thirdArg, fourthArg, fifthArg, (byte)0, (byte)0, (byte)0);
                        break;

                    case 2:
                        ++frameCounter;
                        fifthArg = this.actionQueue.get(frameCounter);
                        ++frameCounter;
                        this.handleCommand(phase, (byte)2, fifthArg, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0);
                        break;

                    case 4:
                        ++frameCounter;
                        firstArg = this.actionQueue.get(frameCounter);
                        ++frameCounter;
                        secondArg = this.actionQueue.get(frameCounter);
                        ++frameCounter;
                        thirdArg = this.actionQueue.get(frameCounter);
                        ++frameCounter;
                        this.handleCommand(phase, (byte)4, (byte)0, (byte)0, secondArg, thirdArg, (byte)0, (byte)0, firstArg, (byte)0, (byte)0);
                        break;

                    case 5:
                        ++frameCounter;
                        firstArg = this.actionQueue.get(frameCounter);
                        ++frameCounter;
                        secondArg = this.actionQueue.get(frameCounter);
                        ++frameCounter;
                        thirdArg = this.actionQueue.get(frameCounter);
                        ++frameCounter;
                        fourthArg = this.actionQueue.get(frameCounter);
                        ++frameCounter;
                        fifthArg = this.actionQueue.get(frameCounter);
                        ++frameCounter;
                        this.handleCommand(phase, (byte)5, secondArg, (byte)0, (byte)0, (byte)0, thirdArg, fourthArg, firstArg, fifthArg, (byte)0);
                        break;

                    case 6:
                        ++frameCounter;
                        fifthArg = this.actionQueue.get(frameCounter);
                        ++frameCounter;
                        this.handleCommand(phase, (byte)6, fifthArg, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0);
                        break;

                    case 7:
                        ++frameCounter;
                        firstArg = this.actionQueue.get(frameCounter);
                        ++frameCounter;
                        secondArg = this.actionQueue.get(frameCounter);
                        ++frameCounter;
                        this.handleCommand(phase, (byte)7, firstArg, secondArg, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0);
                        break;

                    case 14:
                        ++frameCounter;
                        firstArg = this.actionQueue.get(frameCounter);
                        ++frameCounter;
                        // The conditional opcodes (14, 15, 16, 21, 23) pass control to
                        // executeOpcode when the test holds and to skipInstruction otherwise. This
                        // comparison is signed, so an argument byte of -128 always passes.
                        if (turnNumber >= firstArg) {
                            this.executeOpcode(phase, (byte)2);
                        } else {
                            this.skipInstruction();
                        }
                        break;

                    case 15:
                        ++frameCounter;
                        firstArg = this.actionQueue.get(frameCounter);
                        ++frameCounter;
                        if (!this.hasUnit(firstArg)) {
                            this.executeOpcode(phase, (byte)2);
                        } else {
                            this.skipInstruction();
                        }
                        break;

                    case 16:
                        ++frameCounter;
                        firstArg = this.actionQueue.get(frameCounter);
                        ++frameCounter;
                        secondArg = this.actionQueue.get(frameCounter);
                        ++frameCounter;
                        thirdArg = this.actionQueue.get(frameCounter);
                        ++frameCounter;
                        fourthArg = this.actionQueue.get(frameCounter);
                        ++frameCounter;
                        fifthArg = this.actionQueue.get(frameCounter);
                        ++frameCounter;
                        // hasUnit is tested first, so isUnitInArea is only reached for an id that
                        // is present.
                        if (this.hasUnit(firstArg) && this.isUnitInArea(firstArg, secondArg, thirdArg, fourthArg, fifthArg)) {
                            this.executeOpcode(phase, (byte)6);
                        } else {
                            this.skipInstruction();
                        }
                        break;

                    case 21:
                        ++frameCounter;
                        firstArg = this.actionQueue.get(frameCounter);
                        ++frameCounter;
                        secondArg = this.actionQueue.get(frameCounter);
                        ++frameCounter;
                        thirdArg = this.actionQueue.get(frameCounter);
                        ++frameCounter;
                        fourthArg = this.actionQueue.get(frameCounter);
                        ++frameCounter;
                        if (this.hasPlayerUnitInArea(firstArg, secondArg, thirdArg, fourthArg)) {
                            this.executeOpcode(phase, (byte)5);
                        } else {
                            this.skipInstruction();
                        }
                        break;

                    case 23:
                        ++frameCounter;
                        firstArg = this.actionQueue.get(frameCounter);
                        ++frameCounter;
                        secondArg = this.actionQueue.get(frameCounter);
                        ++frameCounter;
                        thirdArg = this.actionQueue.get(frameCounter);
                        ++frameCounter;
                        fourthArg = this.actionQueue.get(frameCounter);
                        ++frameCounter;
                        if (this.hasEnemyUnitInArea(firstArg, secondArg, thirdArg, fourthArg)) {
                            this.executeOpcode(phase, (byte)5);
                        } else {
                            this.skipInstruction();
                        }
                        break;

                    case 24:
                        ++frameCounter;
                        firstArg = this.actionQueue.get(frameCounter);
                        ++frameCounter;
                        secondArg = this.actionQueue.get(frameCounter);
                        ++frameCounter;
                        this.handleCommand(phase, (byte)24, firstArg, (byte)0, (byte)0, (byte)0, secondArg, (byte)0, (byte)0, (byte)0, (byte)0);
                        break;

                    case 25:
                        ++frameCounter;
                        this.handleCommand(phase, (byte)25, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0);
                        break;

                    case 27:
                        ++frameCounter;
                        firstArg = this.actionQueue.get(frameCounter);
                        ++frameCounter;
                        this.handleCommand(phase, (byte)27, firstArg, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0);
                        break;

                    case 28:
                        ++frameCounter;
                        this.handleCommand(phase, (byte)28, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0);
                        break;

                    case 29:
                        ++frameCounter;
                        firstArg = this.actionQueue.get(frameCounter);
                        ++frameCounter;
                        // This rewrites the opcode byte to 2 and steps back onto it, so the entry
                        // is read again as opcode 2 with the same one-byte argument. Only the
                        // first pass sees 29; nothing here writes 29 back.
                        this.actionQueue.set(frameCounter - 2, 2);
                        frameCounter -= 2;
                        this.handleCommand(phase, (byte)29, firstArg, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0);
                        break;

                    case 30:
                        ++frameCounter;
                        firstArg = this.actionQueue.get(frameCounter);
                        ++frameCounter;
                        secondArg = this.actionQueue.get(frameCounter);
                        ++frameCounter;
                        this.handleCommand(phase, (byte)30, firstArg, secondArg, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0);
                        break;

                    case 31:
                        ++frameCounter;
                        firstArg = this.actionQueue.get(frameCounter);
                        ++frameCounter;
                        secondArg = this.actionQueue.get(frameCounter);
                        ++frameCounter;
                        this.handleCommand(phase, (byte)31, firstArg, secondArg, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0);
                        break;

                    case 32:
                        ++frameCounter;
                        this.handleCommand(phase, (byte)32, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0);
                        break;

                    case 33:
                        ++frameCounter;
                        firstArg = this.actionQueue.get(frameCounter);
                        ++frameCounter;
                        secondArg = this.actionQueue.get(frameCounter);
                        ++frameCounter;
                        this.handleCommand(phase, (byte)33, (byte)0, (byte)0, (byte)0, (byte)0, firstArg, secondArg, (byte)0, (byte)0, (byte)0);
                        break;

                    case 34:
                        ++frameCounter;
                        firstArg = this.actionQueue.get(frameCounter);
                        ++frameCounter;
                        secondArg = this.actionQueue.get(frameCounter);
                        ++frameCounter;
                        thirdArg = this.actionQueue.get(frameCounter);
                        ++frameCounter;
                        fourthArg = this.actionQueue.get(frameCounter);
                        ++frameCounter;
                        this.handleCommand(phase, (byte)34, secondArg, (byte)0, firstArg, (byte)0, thirdArg, fourthArg, (byte)0, (byte)0, (byte)0);
                        break;

                    case 35:
                        ++frameCounter;
                        firstArg = this.actionQueue.get(frameCounter);
                        ++frameCounter;
                        this.handleCommand(phase, (byte)35, firstArg, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0);
                        break;

                    case 36:
                        ++frameCounter;
                        this.handleCommand(phase, (byte)36, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0);
                        break;

                    case 38:
                        ++frameCounter;
                        firstArg = this.actionQueue.get(frameCounter);
                        ++frameCounter;
                        secondArg = this.actionQueue.get(frameCounter);
                        ++frameCounter;
                        thirdArg = this.actionQueue.get(frameCounter);
                        ++frameCounter;
                        this.handleCommand(phase, (byte)38, firstArg, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, secondArg, thirdArg);
                        break;

                    case 44:
                        ++frameCounter;
                        this.handleCommand(phase, (byte)44, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0);
                        break;

                    case 45:
                        ++frameCounter;
                        firstArg = this.actionQueue.get(frameCounter);
                        ++frameCounter;
                        // This is the same one-time rewrite as opcode 29. From now on the entry is
                        // opcode 2 with the same argument, read again from its start.
                        this.actionQueue.set(frameCounter - 2, 2);
                        frameCounter -= 2;
                        this.handleCommand(phase, (byte)45, firstArg, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0);
                        break;

                    case 46:
                        ++frameCounter;
                        this.handleCommand(phase, (byte)46, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0);
                        break;

                    case 47:
                        ++frameCounter;
                        firstArg = this.actionQueue.get(frameCounter);
                        ++frameCounter;
                        this.handleCommand(phase, (byte)47, firstArg, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0);
                }
            }

            // The turn is ended only by a phase-1 run, and only when level is above 1.
            if (turnNumber > 1 && phase == 1) {
                this.sendEndTurn();
            }

            // animating is set only after the script has run, so the status checks at the top
            // first run on the call after a phase-2 run.
            if (phase == 2) {
                this.setupDone = true;
            }

            if (this.shouldAutoEndTurn()) {
                // The screen that was pending is saved first so that screen 27 has one to return
                // to. Overwriting pendingScreen first would lose it.
                BaseCanvas.returnStates[27] = super.stateCode;
                super.stateCode = 27;
            }
        } catch (Exception ex) {
        }

    }

    private boolean isInfantryUnit(byte unitId) {
        // Type 17 falls in none of the three groups.
        return isRange(this.getUnit(unitId).type, 1, 16);
    }

    private boolean isVehicleUnit(byte unitId) {
        return isRange(this.getUnit(unitId).type, 18, 29);
    }

    private boolean isAircraftUnit(byte unitId) {
        return isRange(this.getUnit(unitId).type, 30, 36);
    }

    private String getUnitName(byte typeId) {
        // The name is chosen by id, not by unit type, and several ids share one text entry. Any id
        // outside 1 to 32 gives null.
        switch(typeId) {
            case 1:
            case 2:
            case 13:
                return super.labels[106];

            case 3:
            case 4:
            case 14:
                return super.labels[107];

            case 5:
            case 6:
            case 15:
                return super.labels[108];

            case 7:
            case 8:
            case 9:
                return super.labels[109];

            case 10:
            case 11:
            case 12:
                return super.labels[110];

            case 16:
                return super.labels[17];

            case 17:
                return super.labels[16];

            case 18:
            case 19:
            case 20:
                return super.labels[111];

            case 21:
            case 22:
            case 23:
                return super.labels[112];

            case 24:
            case 25:
            case 26:
                return super.labels[113];

            case 27:
            case 28:
            case 29:
                return super.labels[114];

            case 30:
            case 31:
            case 32:
                return super.labels[115];

            default:
                return null;
        }
    }

    private void attackUnit(byte attacker, byte target) {
        if (this.hasUnit(attacker) && this.hasUnit(target)) {
            byte ax = this.getUnit(attacker).tileX;
            byte ay = this.getUnit(attacker).tileY;
            byte tx = this.getUnit(target).tileX;
            byte ty = this.getUnit(target).tileY;
            boolean pastCenterRow = false;
            byte range = this.getUnit(attacker).attackRange;
            int halfWidth = 0;

            // Scan a diamond around the attacker: it widens up to the attacker's row and narrows after it.
            for (byte row = (byte)(ay - range); row <= (byte)(ay + range); ++row) {
                // Rows run from ay - range to ay + range, and each row spans ax - step to ax +
                // step. With range 2 the widths are 1, 3, 5, 3, 1, which is the 13 cells within
                // Manhattan distance 2. Off-map cells fail the bounds test and are skipped.
                for (byte col = (byte)(ax - halfWidth); col <= (byte)(ax + halfWidth); ++col) {
                    if (col < mapWidth && col >= 0 && row < mapHeight && row >= 0 && this.hasUnit(unitGrid[col][row])) {
                        // The narrowing starts only when an occupied cell is found in the
                        // attacker's row. If none is found there, step keeps growing past that
                        // row.
                        if (row == ay) {
                            pastCenterRow = true;
                        }

                        // At most one hit happens here. An attacker of type 16, or one that has
                        // already acted, never fires, and a target outside the diamond is ignored
                        // without any message.
                        if (tx == col && ty == row && this.getUnit(attacker).type != 16 && !this.getUnit(attacker).acted) {
                            this.setDirection(attacker, this.getUnit(target).tileX, this.getUnit(target).tileY);
                            actorType = this.getUnit(attacker).type;
                            actorIndex = attacker;
                            targetUnitType = this.getUnit(target).type;
                            targetIndex = target;
                            // A target on tile type 48 or 49 takes no damage and gets an empty
                            // message, unless isAircraftUnit holds for it.
                            if ((tileTypes[tx][ty] == 48 || tileTypes[tx][ty] == 49) && !this.isAircraftUnit(target)) {
                                message = "";
                            } else if (isRange(targetUnitType, 1, 16)) {
                                this.getUnit(target).reduceEnergy(this.getUnit(attacker).infantryDamage);
                                message = "-" + Integer.toString(this.getUnit(attacker).infantryDamage);
                            } else {
                                this.getUnit(target).reduceEnergy(this.getUnit(attacker).vehicleDamage);
                                message = "-" + Integer.toString(this.getUnit(attacker).vehicleDamage);
                            }

                            // This is the column times 32, e.g. column 3 gives 96. The y value is
                            // always 104, whatever the target row is.
                            messageX = tx * 32;
                            messageY = 104;
                            animX = messageX;
                            animY = messageY;
                            shotPhase = true;
                            this.resetCounters();
                            this.getUnit(attacker).setActed(true);
                            // The frame tick is kept in attackStartTick and screen 7 is queued. The
                            // return below ends the scan so that one call resolves at most one
                            // attack.
                            attackStartTick = super.tick;
                            super.stateCode = 7;
                            return;
                        }
                    }
                }

                if (!pastCenterRow) {
                    ++halfWidth;
                } else {
                    --halfWidth;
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
                    if (this.getUnit(unitId).hostile && killRewardBlocked == 0) {
                        // Modes -4 through 1 award points only while killRewardBlocked is 0. killRewardBlocked is reset to 0
                        // afterwards either way.
                        funds += Unit.COSTS_AND_REWARDS[unitType][1];
                        text = new StringBuffer();
                        message = text.append("+").append(Unit.COSTS_AND_REWARDS[unitType][1]).append(super.labels[105]).toString();
                    }

                    killRewardBlocked = 0;
                    // In mode -4 each removal lowers one of two counters, both starting at 45.
                    // isEnemyType on the unit type picks which counter.
                    if (gameMode == -4) {
                        if (isEnemyType(unitType)) {
                            --enemyReserve;
                        } else {
                            --playerReserve;
                        }
                    }
                    break;
                case 2:
                    // Mode 2 credits the side whose turn it is: firstSideFunds on the player's turn,
                    // secondSideFunds otherwise.
                    if (this.getUnit(unitId).hostile) {
                        if (playerTurn) {
                            firstSideFunds += Unit.COSTS_AND_REWARDS[unitType][1];
                        } else {
                            secondSideFunds += Unit.COSTS_AND_REWARDS[unitType][1];
                        }

                        text = new StringBuffer();
                        message = text.append("+").append(Unit.COSTS_AND_REWARDS[unitType][1]).append(super.labels[105]).toString();
                    }
                    break;
                case 3:
                    // Mode 3 ignores bonusReady and always builds the message, but adds to
                    // firstSideFunds only on the player's turn.
                    if (playerTurn) {
                        firstSideFunds += Unit.COSTS_AND_REWARDS[unitType][1];
                    }

                    text = new StringBuffer();
                    message = text.append("+").append(Unit.COSTS_AND_REWARDS[unitType][1]).append(super.labels[105]).toString();
            }

            // A type-17 unit changes its tile through convertTile while its position can still be
            // read.
            if (unitType == 17) {
                this.changeTile(this.getUnit(unitId).tileX, this.getUnit(unitId).tileY);
            }

            // Matching entries are overwritten with 127, not removed, so enemyList keeps its size
            // and the positions of the other entries.
            for(int i = 0; i < this.enemyList.size; ++i) {
                if (this.enemyList.get(i) == unitId) {
                    this.enemyList.set(i, 127);
                }
            }

            // The position is read through getUnit, so both grid cells must be cleared before the
            // slot is nulled below. 127 marks an empty cell, so hasUnit on it finds nothing unless
            // some unit has id 127.
            unitTypeGrid[this.getUnit(unitId).tileX][this.getUnit(unitId).tileY] = 127;
            unitGrid[this.getUnit(unitId).tileX][this.getUnit(unitId).tileY] = 127;
            this.units[this.indexOfUnit(unitId)] = null;
            if (vibrationEnabled) {
                SoundPlayer.vibrate(500);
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
        byte ux = this.getUnit(unitId).tileX;
        byte uy = this.getUnit(unitId).tileY;
        if (ux == targetX && uy < targetY || ux < targetX && uy < targetY) {
            this.getUnit(unitId).facing = 2;
        } else if (ux < targetX && uy == targetY) {
            this.getUnit(unitId).facing = 1;
        } else if (ux < targetX && uy > targetY) {
            this.getUnit(unitId).facing = 0;
        } else if (ux == targetX && uy > targetY) {
            this.getUnit(unitId).facing = 0;
        } else if (ux > targetX && uy > targetY) {
            this.getUnit(unitId).facing = 0;
        } else if (ux > targetX && uy == targetY) {
            this.getUnit(unitId).facing = 3;
        } else if (ux > targetX && uy > targetY) {
            this.getUnit(unitId).facing = 0;
        } else if (ux > targetX && uy < targetY) {
            this.getUnit(unitId).facing = 2;
        }

    }

    private void repairUnit(byte repairer, byte target) {
        // Repair applies only to targetable units of type 1 to 16, and only if the repairer has
        // not yet acted. No side check is made here.
        if (this.hasUnit(repairer) && this.hasUnit(target) && !this.getUnit(repairer).acted && this.getUnit(target).type >= 1 && this.getUnit(target).type <= 16 && this.getUnit(target).isDamaged()) {
            byte targetType = this.getUnit(target).type;
            this.setDirection(repairer, this.getUnit(target).tileX, this.getUnit(target).tileY);
            byte repair;
            // A type-13 unit above upgrade level 1 heals by half of its RANK_STATS entry, row 0
            // at level 2 and row 1 at higher levels. Every other unit heals half of BASE_STATS
            // column 3. The halving rounds down, e.g. 15 gives 7.
            if (this.getUnit(target).type == 13 && this.getUnit(target).rank > 1) {
                repair = 0;
                switch(this.getUnit(target).type) {
                    case 13:
                        if (this.getUnit(target).rank == 2) {
                            repair = Unit.RANK_STATS[0][2];
                        } else {
                            repair = Unit.RANK_STATS[1][2];
                        }
                }

                this.getUnit(target).addEnergy((byte)(repair / 2));
                message = "+" + Integer.toString((byte)(repair / 2));
            } else {
                this.getUnit(target).addEnergy((byte)(Unit.BASE_STATS[targetType][3] / 2));
                message = "+" + Integer.toString((byte)(Unit.BASE_STATS[targetType][3] / 2));
            }

            // The repairer is marked as having acted, its frame tick is kept in lastTick, and
            // screen 42 is queued.
            this.getUnit(repairer).setActed(true);
            messageY = 104;
            actorIndex = repairer;
            actorType = this.getUnit(repairer).type;
            targetIndex = target;
            targetUnitType = this.getUnit(target).type;
            lastTick = super.tick;
            super.stateCode = 42;
        }
    }

    private void reinforceUnit(byte reinforcer, byte target) {
        // Reinforcing needs a targetable unit of type 18 to 36 on the same side, and a reinforcer
        // that has not acted.
        if (this.hasUnit(reinforcer) && this.hasUnit(target) && !this.getUnit(reinforcer).acted && this.getUnit(target).isDamaged() && this.getUnit(target).type >= 18 && this.getUnit(target).type <= 36 && this.sameSide(reinforcer, target)) {
            byte targetType = this.getUnit(target).type;
            this.setDirection(reinforcer, this.getUnit(target).tileX, this.getUnit(target).tileY);
            byte repair;
            // Types 20 and 29 above upgrade level 1 use RANK_STATS rows 4/5 and 2/3 (level 2 /
            // higher). Every other unit heals half of BASE_STATS column 3, rounded down.
            if ((this.getUnit(target).type != 20 && this.getUnit(target).type != 29 || this.getUnit(target).rank <= 1)) {
                this.getUnit(target).addEnergy((byte)(Unit.BASE_STATS[targetType][3] / 2));
                message = "+" + Integer.toString((byte)(Unit.BASE_STATS[targetType][3] / 2));
            } else {
                repair = 0;
                switch(this.getUnit(target).type) {
                    case 20:
                        if (this.getUnit(target).rank == 2) {
                            repair = Unit.RANK_STATS[4][2];
                        } else {
                            repair = Unit.RANK_STATS[5][2];
                        }
                        break;
                    case 29:
                        if (this.getUnit(target).rank == 2) {
                            repair = Unit.RANK_STATS[2][2];
                        } else {
                            repair = Unit.RANK_STATS[3][2];
                        }
                }

                this.getUnit(target).addEnergy((byte)(repair / 2));
                message = "+" + Integer.toString((byte)(repair / 2));
            }

            // The same bookkeeping as in repairUnit applies here: the reinforcer is spent,
            // lastTick takes the frame tick, and screen 42 is queued.
            this.getUnit(reinforcer).setActed(true);
            messageY = 104;
            actorIndex = reinforcer;
            actorType = this.getUnit(reinforcer).type;
            targetIndex = target;
            targetUnitType = this.getUnit(target).type;
            lastTick = super.tick;
            super.stateCode = 42;
        }
    }

    /**
     * Canvas whose static fields hold the shared game state; updateState moves between screens by the
     * number in screen, and each screen has its own handler.
     */

    /**
     * Queues two bytes per friendly unit: the code 6, then the unit id. Null slots are skipped.
     */
    private void queueEnemiesAsTargets() {
        for (int index = 0; index < this.units.length; ++index) {
            if (this.units[index] != null && this.units[index].hostile) {
                this.actionQueue.add((byte) 6);
                this.actionQueue.add(this.units[index].id);
            }
        }
    }

    /**
     * Same layout as queueEnemiesAsTargets, but with the code 35. addUnit queues the same pair for a
     * new friendly unit.
     */
    private void queueEnemiesAsMovers() {
        for (int index = 0; index < this.units.length; ++index) {
            if (this.units[index] != null && this.units[index].hostile) {
                this.actionQueue.add((byte) 35);
                this.actionQueue.add(this.units[index].id);
            }
        }
    }

    private boolean isMissionTarget(byte unitId) {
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
    private static int totalStars() {
        int sum = 0;

        for (int index = 0; index < levelStars.length; ++index) {
            sum += levelStars[index];
        }

        return sum;
    }

    // Moves the target cell to the first usable neighbour when the cell itself is not usable for this unit type
    private byte[] nextPosition(byte unitType, byte x, byte y) {
        if (isRange(unitType, 1, 16)) {
            if (!canInfantryEnter(x, y)) {
                if (canInfantryEnter((byte) (x - 1), (byte) (y - 1))) {
                    x -= 1;
                    y -= 1;
                } else if (canInfantryEnter(x, (byte) (y - 1))) {
                    y -= 1;
                } else if (canInfantryEnter((byte) (x + 1), (byte) (y - 1))) {
                    x += 1;
                    y -= 1;
                } else if (canInfantryEnter((byte) (x - 1), y)) {
                    x -= 1;
                } else if (canInfantryEnter((byte) (x + 1), y)) {
                    x += 1;
                } else if (canInfantryEnter((byte) (x - 1), (byte) (y + 1))) {
                    x -= 1;
                    y += 1;
                } else if (canInfantryEnter(x, (byte) (y + 1))) {
                    y += 1;
                } else if (canInfantryEnter((byte) (x + 1), (byte) (y + 1))) {
                    x += 1;
                    y += 1;
                }
            }
        } else if (isRange(unitType, 18, 28)) {
            if (!canVehicleEnter(x, y)) {
                if (canVehicleEnter((byte) (x - 1), (byte) (y - 1))) {
                    x -= 1;
                    y -= 1;
                } else if (canVehicleEnter(x, (byte) (y - 1))) {
                    y -= 1;
                } else if (canVehicleEnter((byte) (x + 1), (byte) (y - 1))) {
                    x += 1;
                    y -= 1;
                } else if (canVehicleEnter((byte) (x - 1), y)) {
                    x -= 1;
                } else if (canVehicleEnter((byte) (x + 1), y)) {
                    x += 1;
                } else if (canVehicleEnter((byte) (x - 1), (byte) (y + 1))) {
                    x -= 1;
                    y += 1;
                } else if (canVehicleEnter(x, (byte) (y + 1))) {
                    y += 1;
                } else if (canVehicleEnter((byte) (x + 1), (byte) (y + 1))) {
                    x += 1;
                    y += 1;
                }
            }
        } else if (isRange(unitType, 30, 32) && !canAircraftEnter(x, y)) {
            if (canAircraftEnter((byte) (x - 1), (byte) (y - 1))) {
                x -= 1;
                y -= 1;
            } else if (canAircraftEnter(x, (byte) (y - 1))) {
                y -= 1;
            } else if (canAircraftEnter((byte) (x + 1), (byte) (y - 1))) {
                x += 1;
                y -= 1;
            } else if (canAircraftEnter((byte) (x - 1), y)) {
                x -= 1;
            } else if (canAircraftEnter((byte) (x + 1), y)) {
                x += 1;
            } else if (canAircraftEnter((byte) (x - 1), (byte) (y + 1))) {
                x -= 1;
                y += 1;
            } else if (canAircraftEnter(x, (byte) (y + 1))) {
                y += 1;
            } else if (canAircraftEnter((byte) (x + 1), (byte) (y + 1))) {
                x += 1;
                y += 1;
            }
        }

        return new byte[]{x, y};
    }

    private void moveUnit(byte unitId, byte targetX, byte targetY, boolean adjustTarget) {
        // Without adjustTarget the path runs to the exact cell given. An unknown id returns early
        // and leaves moveStartX and moveStartY as they were.
        if (!adjustTarget && this.hasUnit(unitId)) {
            this.findPath(unitId, targetX, targetY);
        } else if (adjustTarget && this.hasUnit(unitId)) {
            byte[] position = this.nextPosition(this.getUnit(unitId).type, targetX, targetY);
            this.findPath(unitId, position[0], position[1]);
            // findPath only fills foundPath, so this tests the tile the unit stands on now, not
            // the target tile. Types 30 and 31 never get terrainState 1.
            if (isRange(tileTypes[this.getUnit(unitId).tileX][this.getUnit(unitId).tileY], 24, 39) && this.getUnit(unitId).type != 31 && this.getUnit(unitId).type != 30) {
                this.getUnit(unitId).moves = 1;
            }
        } else {
            return;
        }

        // Records the unit's current tile after the path has been computed.
        moveStartX = this.getUnit(unitId).tileX;
        moveStartY = this.getUnit(unitId).tileY;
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

    // Greedy best-first search from the unit's cell towards the target cell; the resulting steps end up in foundPath
    private void findPath(byte unitId, int targetX, int targetY) {
        for (int cell = 0; cell < mapWidth * mapHeight; ++cell) {
            pathPriority[cell] = 32767;
            visited[cell] = false;
            pathParents[cell] = -32768;
        }

        short start = (short) (this.getUnit(unitId).tileX + this.getUnit(unitId).tileY * mapWidth);
        short target = (short) (targetY * mapWidth + targetX);
        // The start keeps costs -32768, which is what stops the walk back from the target.
        pathPriority[start] = distanceSquared(start, target);
        boolean found = false;

        while (!found) {
            short current = -1;
            short best = 32767;

            for (int cell = 0; cell < mapWidth * mapHeight; ++cell) {
                if (pathPriority[cell] < best && !visited[cell]) {
                    current = (short) cell;
                    best = pathPriority[cell];
                }
            }

            // No unvisited cell has been reached, so the target is unreachable. foundPath ends
            // up empty, because the walk back below finds no parent on the target and records no
            // steps.
            if (current == -1) {
                foundPath = new ByteList();
                break;
            }

            visited[current] = true;
            if (current == target) {
                found = true;
            } else {
                // canMoveTo is tested before visited is read, so the array is only indexed for
                // cells canMoveTo accepted. A cell reached again gets its priority and parent
                // overwritten by the later neighbour.
                if (this.canMove(unitId, (byte) (current % mapWidth), (byte) (current / mapWidth + 1)) && !visited[current + mapWidth]) {
                    pathPriority[current + mapWidth] = distanceSquared(target, (short) (current + mapWidth));
                    pathParents[current + mapWidth] = current;
                }

                if (this.canMove(unitId, (byte) (current % mapWidth), (byte) (current / mapWidth - 1)) && !visited[current - mapWidth]) {
                    pathPriority[current - mapWidth] = distanceSquared(target, (short) (current - mapWidth));
                    pathParents[current - mapWidth] = current;
                }

                if (this.canMove(unitId, (byte) (current % mapWidth - 1), (byte) (current / mapWidth)) && !visited[current - 1]) {
                    pathPriority[current - 1] = distanceSquared(target, (short) (current - 1));
                    pathParents[current - 1] = current;
                }

                if (this.canMove(unitId, (byte) (current % mapWidth + 1), (byte) (current / mapWidth)) && !visited[current + 1]) {
                    pathPriority[current + 1] = distanceSquared(target, (short) (current + 1));
                    pathParents[current + 1] = current;
                }
            }
        }

        // Walk back from the target and record each step as a dx/dy pair
        int steps = 0;

        for (short cell = target; pathParents[cell] != -32768; cell = pathParents[cell]) {
            byte dx = 0;
            byte dy = 0;
            // The difference between a cell and its parent gives the step. Example with mapWidth
            // 10: cell 24 with parent 23 is dx 1, and cell 33 with parent 23 is dy 1.
            if (cell - pathParents[cell] == 1) {
                dx = 1;
            }

            if (cell - pathParents[cell] == -1) {
                dx = -1;
            }

            if (cell - pathParents[cell] == mapWidth) {
                dy = 1;
            }

            if (cell - pathParents[cell] == -mapWidth) {
                dy = -1;
            }

            pathStepX[steps] = dx;
            pathStepY[steps] = dy;
            ++steps;
        }

        // Steps are replayed from the last stored, which is the first move from the start.
        // foundPath becomes flat x,y pairs that leave out the start cell and end at the target.
        // Example: a unit at (2,3) moving right then down gives 3,3,3,4.
        foundPath = new ByteList();
        byte pathX = this.getUnit(unitId).tileX;
        byte pathY = this.getUnit(unitId).tileY;

        for (int step = steps - 1; step > -1; --step) {
            pathX += pathStepX[step];
            pathY += pathStepY[step];
            foundPath.add(pathX);
            foundPath.add(pathY);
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
        this.units[this.units.length - 1].facing = 1;
        unitGrid[x][y] = newId;
        // unitGrid and unitTypeGrid are indexed [x][y], unlike the flat cell index used by findPath.
        unitTypeGrid[x][y] = this.units[this.units.length - 1].type;
        if (this.units[this.units.length - 1].hostile) {
            this.actionQueue.add((byte) 35);
            this.actionQueue.add(newId);
        }

        // In gameMode -4, enemyReserve counts friendly units added and playerReserve counts the others.
        if (gameMode == -4 && this.units[this.units.length - 1].hostile) {
            ++enemyReserve;
        } else if (gameMode == -4) {
            ++playerReserve;
        }

        return true;
    }

    private boolean hasEnemyUnitInArea(byte left, byte top, byte right, byte bottom) {
        for (int index = 0; index < this.units.length; ++index) {
            if (this.units[index] != null && this.units[index].hostile && this.isUnitInArea(this.units[index].id, left, top, right, bottom)) {
                return true;
            }
        }

        return false;
    }

    private boolean hasPlayerUnitInArea(byte left, byte top, byte right, byte bottom) {
        for (int index = 0; index < this.units.length; ++index) {
            if (this.units[index] != null && !this.units[index].hostile && this.isUnitInArea(this.units[index].id, left, top, right, bottom)) {
                return true;
            }
        }

        return false;
    }

    private boolean isUnitInArea(byte unitId, byte left, byte top, byte right, byte bottom) {
        // Pixels become tiles by dividing by 32. A unit at pixelX 70 counts as tile 2.
        if (this.isInArea((byte) (this.getUnit(unitId).pixelX / 32), (byte) (this.getUnit(unitId).pixelY / 32), left, top, right, bottom)) {
            return true;
        }
        return false;
    }

    private boolean isUnitAt(byte unitId, byte x, byte y) {
        // Needs exact tile alignment. A unit at pixelX 70 matches no x, while isUnitInArea would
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
        boolean firstFriendly = this.getUnit(firstId).hostile;
        boolean secondFriendly = this.getUnit(secondId).hostile;
        if (!firstFriendly && !secondFriendly) {
            return true;
        } else if (firstFriendly && secondFriendly) {
            return true;
        }
        return false;
    }

    private void updateState() {
        int keyIndex;
        if (super.stateCode == 0) {
            if (super.splashStep == 1) {
                this.loadLogoImage(1);
                ++super.splashStep;
                super.tick = 1;
            }

            if (super.splashStep == 4) {
                this.loadLogoImage(2);
                ++super.splashStep;
                super.tick = 1;
            }

            // splashStep advances each time tick is a multiple of 32. Resetting
            // tick to 1 after beginPhase delays that advance.
            if ((super.tick & 31) == 0) {
                ++super.splashStep;
            }

            // Step 6 leaves the intro. In phase 1 the target screen depends on whether more than
            // one variant exists.
            if (super.splashStep == 6) {
                if (firstLaunch == 1) {
                    if (Unit.LANGUAGES.length > 1) {
                        super.stateCode = 77;
                    } else {
                        super.stateCode = 76;
                    }
                } else {
                    super.stateCode = 8;
                }
            }

            return;
        } else {
            // Bit 0 of a key state is turned into bit 2 for this frame
            for (keyIndex = 0; keyIndex < 11; ++keyIndex) {
                // Adding 4 makes a key whose bit 0 was set exceed pressThreshold 3 during this
                // frame. Example: state 1 becomes 5, and state 3 becomes 7.
                super.keyState[keyIndex] = (byte) (super.keyState[keyIndex] + ((super.keyState[keyIndex] & 1) << 2));
            }

            // Both thresholds are reset every frame, so a handler that changes them affects only
            // the current frame.
            super.pressThreshold = 3;
            super.repeatThreshold = 1;
            switch (super.stateCode) {
                case 1:
                    this.updateStartMenu();
                    break;
                case 2:
                    this.handleBattleInput();
                    break;
                case 3:
                    this.updateResultScreen();
                    break;
                case 4:
                    this.updateScriptDialog();
                    break;
                case 5:
                    this.updateStatusPages();
                    break;
                case 6:
                    this.updateLoadingScreen();
                    break;
                case 7:
                    this.updateCombatAnimation();
                    break;
                case 8:
                    this.updateTitleScreen();
                    break;
                case 9:
                    this.updateSettingsMenu();
                    break;
                case 10:
                    this.handleQuitInput();
                    break;
                case 11:
                    this.updateInfoMenu();
                    break;
                case 12:
                    this.handleScrollInput();
                    break;
                case 13:
                    this.updateExtrasMenu();
                    break;
                case 14:
                    this.updateAboutScreen();
                    break;
                case 15:
                    this.updateStarRecords();
                    break;
                case 16:
                    this.updateTimeAttackMenu();
                    break;
                case 17:
                    this.updateReplayMenu();
                    break;
                case 18:
                    this.updateDatabaseMenu();
                    break;
                case 19:
                    this.updateCampaignMenu();
                    break;
                case 20:
                    this.handleNewGameInput();
                    break;
                case 21:
                    this.updateMultiplayerMenu();
                    break;
                case 22:
                    this.updateCpuRandomMapSetup();
                    break;
                case 23:
                    this.updateTwoPlayerRandomMapSetup();
                    break;
                case 24:
                    this.updateMapOverview();
                    break;
                case 25:
                    this.updateGameMenu();
                    break;
                case 26:
                    this.updateQuitBattlePrompt();
                    break;
                case 27:
                    this.updateEndTurnPrompt();
                    break;
                case 29:
                    this.updateSupportMenu();
                    break;
                case 34:
                    this.updateRecruitMenu();
                    break;
                case 35:
                    this.updateMessageBox();
                    break;
                case 39:
                    this.updateBattleSettings();
                    break;
                case 40:
                    this.updateFloatingMessage();
                    break;
                case 41:
                    this.handleAttackResolve();
                    break;
                case 42:
                    this.updateHealAnimation();
                    break;
                case 44:
                    this.updateGameEndScreen();
                    break;
                case 45:
                    this.updateOnlineMenu();
                    break;
                case 46:
                    this.updateStarAwards();
                    break;
                case 47:
                    this.updateHeroRanks();
                    break;
                case 48:
                    this.updateTwoPlayerMapChoice();
                    break;
                case 49:
                    this.updateCpuMapChoice();
                    break;
                case 50:
                    this.updateStarsRequired();
                    break;
                case 51:
                    this.updateEndlessIntro();
                    break;
                case 52:
                    this.updateSurvivalRound();
                    break;
                case 53:
                case 56:
                    this.updateUnitGallery();
                    break;
                case 54:
                    this.updateTacticsPages();
                    break;
                case 55:
                    this.updateGalleryScreen();
                    break;
                case 57:
                    this.updateLanguageMenu();
                    break;
                case 58:
                    this.updateSurvivalMenu();
                    break;
                case 59:
                    this.updateSurvivalNewGamePrompt();
                    break;
                case 60:
                    this.updateArtilleryAim();
                    break;
                case 61:
                    this.updateBomberAim();
                    break;
                case 62:
                    this.updateJetStrikeAim();
                    break;
                case 63:
                    this.updateEditorSetup();
                    break;
                case 64:
                    this.updateMapEditor();
                    break;
                case 65:
                    this.updateEditorMenu();
                    break;
                case 66:
                    this.updateTilePicker();
                    break;
                case 67:
                    this.updateEditorSlots();
                    break;
                case 68:
                    this.updateNameEditor();
                    break;
                case 69:
                    this.updateMessagePanel();
                    break;
                case 70:
                    this.updateLobbyList();
                    break;
                case 71:
                    this.updateChallengeReceived();
                    break;
                case 72:
                    this.updateChallengeSetup();
                    break;
                case 73:
                    this.updateOnlineRecords();
                    break;
                case 74:
                    this.updateMedalAward();
                    break;
                case 75:
                    this.updateEndingScreen();
                    break;
                case 76:
                    this.updateMusicPrompt();
                    break;
                case 77:
                    this.updateLanguagePrompt();
                    break;
                default:
                    break;
            }

            // Afterwards, states above 3 keep only bit 1, and the rest keep bits 0 and 1. Example:
            // 7 becomes 2 (held, no new press), and 5 becomes 0.
            for (keyIndex = 0; keyIndex < 11; ++keyIndex) {
                if (super.keyState[keyIndex] > 3) {
                    super.keyState[keyIndex] = (byte) (super.keyState[keyIndex] & 2);
                } else {
                    super.keyState[keyIndex] = (byte) (super.keyState[keyIndex] & 3);
                }
            }

        }
    }

    // Moves the selection of the current screen up or down, wrapping at both ends
    private void moveMenuSelection() {
        if (super.stateCode == 9 && Unit.LANGUAGES.length <= 1) {
            if (super.keyState[0] > super.pressThreshold && --optionCursors[super.stateCode] < 0) {
                optionCursors[super.stateCode] = BaseCanvas.optionCounts[super.stateCode] - 1;
            }

            if (super.keyState[1] > super.pressThreshold && ++optionCursors[super.stateCode] > BaseCanvas.optionCounts[super.stateCode] - 1) {
                optionCursors[super.stateCode] = 0;
            }

        } else {
            if (super.keyState[0] > super.pressThreshold && --optionCursors[super.stateCode] < 0) {
                optionCursors[super.stateCode] = BaseCanvas.optionCounts[super.stateCode] - 1;
            }

            if (super.keyState[1] > super.pressThreshold && ++optionCursors[super.stateCode] > BaseCanvas.optionCounts[super.stateCode] - 1) {
                optionCursors[super.stateCode] = 0;
            }

        }
    }

    private void updateStartMenu() {
        this.moveMenuSelection();
        // Keys 4 and 5 both confirm. Each target screen is stored in returnStates under its own
        // number so that it can return to this screen.
        if (super.keyState[4] > super.pressThreshold || super.keyState[5] > super.pressThreshold) {
            switch (optionCursors[super.stateCode]) {
                case 0:
                    playerTurn = true;
                    returnStates[19] = super.stateCode;
                    super.stateCode = 19;
                    break;
                case 1:
                    this.probeSlots();
                    super.selectedIndex = 0;
                    firstVisibleLine = 0;
                    returnStates[21] = super.stateCode;
                    super.stateCode = 21;
                    break;
                case 2:
                    returnStates[9] = super.stateCode;
                    super.stateCode = 9;
                    break;
                case 3:
                    returnStates[11] = super.stateCode;
                    super.stateCode = 11;
                    break;
                case 4:
                    returnStates[13] = super.stateCode;
                    super.stateCode = 13;
            }
        } else if (super.keyState[6] > super.pressThreshold) {
            // The back key leads to screen 10 without recording a previous screen.
            super.stateCode = 10;
        }

    }

    private void updateSettingsMenu() {
        this.moveMenuSelection();
        // The back key changes screen before the confirm keys are checked. A confirm in the same
        // frame is therefore looked up in optionCursors of the screen just restored.
        if (super.keyState[6] > super.pressThreshold) {
            this.buildSaveArray();
            super.stateCode = returnStates[9];
        }

        if (super.keyState[4] <= super.pressThreshold && super.keyState[5] <= super.pressThreshold) {
            return;
        } else {
            switch (optionCursors[super.stateCode]) {
                case 0:
                    soundEnabled = !soundEnabled;
                    break;
                case 1:
                    vibrationEnabled = !vibrationEnabled;
                    if (vibrationEnabled) {
                        // A short tone confirms that sound is now on.
                        SoundPlayer.vibrate(500);
                    }
                    break;
                case 2:
                    animationsEnabled = !animationsEnabled;
                    break;
                case 3:
                    // Screen 57 only opens when more than one variant exists. Otherwise this
                    // option does nothing.
                    if (Unit.LANGUAGES.length > 1) {
                        returnStates[57] = super.stateCode;
                        super.stateCode = 57;
                    }
            }

        }
    }

    private void updateBattleSettings() {
        this.moveMenuSelection();
        if (super.keyState[6] > super.pressThreshold) {
            this.buildSaveArray();
            super.stateCode = returnStates[39];
        }

        if (super.keyState[4] <= super.pressThreshold && super.keyState[5] <= super.pressThreshold) {
            return;
        } else {
            switch (optionCursors[super.stateCode]) {
                case 0:
                    soundEnabled = !soundEnabled;
                    // Unlike updateSettingsMenu, this also starts or stops the running player, if one
                    // exists.
                    if (soundPlayer != null) {
                        if (soundEnabled) {
                            soundPlayer.play();
                        } else {
                            soundPlayer.stop();
                        }
                    }
                    break;
                case 1:
                    vibrationEnabled = !vibrationEnabled;
                    if (vibrationEnabled) {
                        SoundPlayer.vibrate(500);
                    }
                    break;
                case 2:
                    animationsEnabled = !animationsEnabled;
            }

        }
    }

    private void updateGameMenu() {
        this.moveMenuSelection();
        if (super.keyState[4] > super.pressThreshold || super.keyState[5] > super.pressThreshold) {
            switch (optionCursors[super.stateCode]) {
                case 0:
                    super.selectedIndex = 0;
                    returnStates[5] = super.stateCode;
                    super.stateCode = 5;
                    break;
                case 1:
                    String[] source;
                    int textIndex;
                    // Screen 34 needs both hasLandingZone and isStartTileFree. Otherwise message 135 is
                    // shown when not hasLandingZone, and 133 when hasLandingZone but not covered.
                    if (hasLandingZone && this.isStartTileFree()) {
                        super.selectedIndex = 0;
                        returnStates[34] = super.stateCode;
                        super.stateCode = 34;
                        break;
                    }

                    if (!hasLandingZone) {
                        source = super.labels;
                        textIndex = 135;
                    } else {
                        source = super.labels;
                        textIndex = 133;
                    }

                    noticeText = source[textIndex];
                    returnStates[35] = super.stateCode;
                    super.stateCode = 35;
                    break;
                case 2:
                    // Blocked when supportEnabled is 0, or in gameMode 3 while it is not the player's
                    // turn.
                    if ((gameMode != 3 || playerTurn) && supportEnabled != 0) {
                        super.selectedIndex = 0;
                        returnStates[29] = super.stateCode;
                        super.stateCode = 29;
                    }

                    break;
                case 3:
                    if (gameMode != 3 || playerTurn) {
                        returnStates[27] = super.stateCode;
                        super.stateCode = 27;
                    }

                    break;
                case 4:
                    returnStates[39] = super.stateCode;
                    super.stateCode = 39;
                    break;
                case 5:
                    returnStates[26] = super.stateCode;
                    super.stateCode = 26;
            }
        }

        // Checked after the confirm keys, so when both are pressed the back key decides the
        // screen.
        if (super.keyState[6] > super.pressThreshold) {
            super.stateCode = 2;
        }

    }

    /**
     * Each update method handles input for one stateCode. A key counts as pressed when its keyStates
     * entry exceeds pressThreshold. Before opening screen n, a screen stores itself in returnStates[n],
     * and the back key (index 6) returns through that slot.
     */

    private void updateTimeAttackMenu() {
        moveMenuSelection();
        // selectedIndex wraps over 1..10. Stepping below 1 goes to 10, and stepping past 10 goes to 1.
        if (super.keyState[2] > super.pressThreshold && --selectedIndex <= 0)
            selectedIndex = 10;
        if (super.keyState[3] > super.pressThreshold && ++selectedIndex > 10)
            selectedIndex = 1;
        if (super.keyState[6] > super.pressThreshold)
            super.stateCode = returnStates[16];
        if (super.keyState[5] > super.pressThreshold) {
            // Confirm plays the selected row as the level in mode -3, with barWidth restarted from
            // 0.
            gameMode = -3;
            barWidth = 0;
            level = (byte) selectedIndex;
            runLoadingStep(level, (byte) 0);
        }
    }

    private void updateReplayMenu() {
        moveMenuSelection();
        // The list has unlockedLevel rows, counted from 1. Confirm starts that level in mode -2.
        if (super.keyState[2] > super.pressThreshold && --selectedIndex <= 0)
            selectedIndex = unlockedLevel;
        if (super.keyState[3] > super.pressThreshold && ++selectedIndex > unlockedLevel)
            selectedIndex = 1;
        if (super.keyState[5] > super.pressThreshold) {
            gameMode = -2;
            level = (byte) selectedIndex;
            barWidth = 0;
            runLoadingStep(level, (byte) 0);
        }
        if (super.keyState[6] > super.pressThreshold)
            super.stateCode = returnStates[17];
    }

    private void updateAboutScreen() {
        if (super.keyState[0] > super.pressThreshold && firstVisibleLine > 0)
            firstVisibleLine--;
        if (super.keyState[1] > super.pressThreshold && textHeight < 0)
            firstVisibleLine++;
        if (super.keyState[6] > super.pressThreshold)
            super.stateCode = returnStates[14];
    }

    private void updateEndingScreen() {
        if (super.keyState[0] > super.pressThreshold && firstVisibleLine > 0)
            firstVisibleLine--;
        if (super.keyState[1] > super.pressThreshold && textHeight < 0)
            firstVisibleLine++;
        if (super.keyState[6] > super.pressThreshold)
            super.stateCode = 8;
    }

    private void updateMessagePanel() {
        if (super.keyState[0] > super.pressThreshold && firstVisibleLine > 0)
            firstVisibleLine--;
        if (super.keyState[1] > super.pressThreshold && textHeight < 0)
            firstVisibleLine++;
        if (super.keyState[6] > super.pressThreshold) {
            // firstVisibleLine is cleared before leaving so the next page opens at its first line.
            firstVisibleLine = 0;
            super.stateCode = returnStates[69];
        }
    }

    private void updateLoadingScreen() {
        if (super.keyState[0] > super.pressThreshold && firstVisibleLine > 0)
            firstVisibleLine--;
        if (super.keyState[1] > super.pressThreshold && textHeight < 0)
            firstVisibleLine++;
        // Continue works only once dialogStep has reached 7. Sound starts only when it is enabled
        // and a player exists.
        if (super.keyState[4] > super.pressThreshold && loadStep == 7) {
            super.stateCode = 2;
            if (soundEnabled && soundPlayer != null)
                soundPlayer.play();
        }
    }

    private void updateMessageBox() {
        if (super.keyState[0] > super.pressThreshold && firstVisibleLine > 0)
            firstVisibleLine--;
        if (super.keyState[1] > super.pressThreshold && textHeight < 0)
            firstVisibleLine++;
        if (super.keyState[6] > super.pressThreshold) {
            firstVisibleLine = 0;
            super.stateCode = returnStates[35];
        }
    }

    private void updateCampaignMenu() {
        moveMenuSelection();
        if (super.keyState[4] > super.pressThreshold || super.keyState[5] > super.pressThreshold)
            switch (optionCursors[super.stateCode]) {
            case 0:
                funds = 0;
                // The current screen is stored as screen 20's return target before switching.
                returnStates[20] = super.stateCode;
                super.stateCode = 20;
                break;
            case 1:
                // This resumes savedLevel in mode 1 with the bonus points cleared.
                firstVisibleLine = 0;
                gameMode = 1;
                funds = 0;
                level = stage;
                runLoadingStep(level, (byte) 0);
                break;
            default:
                break;
            }
        if (super.keyState[6] > super.pressThreshold)
            super.stateCode = returnStates[19];
    }

    private void updateRecruitMenu() {
        if (super.keyState[2] > super.pressThreshold && --selectedIndex < 0)
            selectedIndex = 9;
        if (super.keyState[3] > super.pressThreshold && ++selectedIndex > 9)
            selectedIndex = 0;
        if (super.keyState[6] > super.pressThreshold)
            super.stateCode = returnStates[34];
        if (super.keyState[5] > super.pressThreshold) {
            if (isStartTileFree()) {
                // Map the menu slot to its unit row
                int costRow = 0;
                switch (selectedIndex) {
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
                // Column 0 of the cost row is the price. It is taken off funds before the
                // switch to screen 36, and selectedIndex is replaced by the unit row, so screen 36
                // sees the row and not the menu slot.
                if (funds >= Unit.COSTS_AND_REWARDS[costRow][0]) {
                    actorType = 0;
                    funds -= Unit.COSTS_AND_REWARDS[costRow][0];
                    movingSpriteX = -32;
                    selectedIndex = costRow;
                    idle = false;
                    purchasedArrival = true;
                    super.stateCode = 36;
                } else {
                    noticeText = super.labels[136];
                    returnStates[35] = super.stateCode;
                    super.stateCode = 35;
                }
                return;
            }
            // canRecruit() failing shows message 133, and too few points shows message 136. Either
            // way screen 35 returns here through returnStates[35].
            noticeText = super.labels[133];
            returnStates[35] = super.stateCode;
            super.stateCode = 35;
        }
    }

    private void updateDatabaseMenu() {
        moveMenuSelection();
        if (super.keyState[4] > super.pressThreshold || super.keyState[5] > super.pressThreshold) {
            // Each entry checks totalStars() against its own STAR_THRESHOLDS index: 0→5, 1→4, 2→6, 3→7.
            // On a shortfall, displayValue carries the required amount to screen 50.
            switch (optionCursors[super.stateCode]) {
            case 0:
                if (totalStars() >= Unit.STAR_THRESHOLDS[5]) {
                    selectedIndex = 0;
                    returnStates[53] = super.stateCode;
                    super.stateCode = 53;
                } else {
                    displayValue = Unit.STAR_THRESHOLDS[5];
                    returnStates[50] = super.stateCode;
                    super.stateCode = 50;
                }
                break;
            case 1:
                if (totalStars() >= Unit.STAR_THRESHOLDS[4]) {
                    selectedIndex = 0;
                    returnStates[56] = super.stateCode;
                    super.stateCode = 56;
                } else {
                    displayValue = Unit.STAR_THRESHOLDS[4];
                    returnStates[50] = super.stateCode;
                    super.stateCode = 50;
                }
                break;
            case 2:
                if (totalStars() >= Unit.STAR_THRESHOLDS[6]) {
                    displayValue = 0;
                    firstVisibleLine = 0;
                    returnStates[54] = super.stateCode;
                    super.stateCode = 54;
                } else {
                    displayValue = Unit.STAR_THRESHOLDS[6];
                    returnStates[50] = super.stateCode;
                    super.stateCode = 50;
                }
                break;
            case 3:
                if (totalStars() >= Unit.STAR_THRESHOLDS[7]) {
                    returnStates[55] = super.stateCode;
                    super.stateCode = 55;
                } else {
                    displayValue = Unit.STAR_THRESHOLDS[7];
                    returnStates[50] = super.stateCode;
                    super.stateCode = 50;
                }
                break;
            default:
                break;
            }
        }
        if (super.keyState[6] > super.pressThreshold)
            super.stateCode = returnStates[18];
    }

    private void updateGameEndScreen() {
        if (super.keyState[5] > super.pressThreshold) {
            if (soundPlayer != null)
                soundPlayer.stop();
            // In mode 3, ending a game rejoins the lobby on screen 70 instead of going back to
            // screen 8.
            if (gameMode == 3) {
                sendJoin();
                super.stateCode = 70;
                sendStatus((byte) 4);
                return;
            }
            super.stateCode = 8;
        }
    }

    private void updateMapOverview() {
        if (super.keyState[10] > super.pressThreshold)
            super.stateCode = returnStates[24];
    }

    private void updateStarRecords() {
        // selectedIndex wraps over 1..16.
        if (super.keyState[2] > super.pressThreshold && --selectedIndex <= 0)
            selectedIndex = 16;
        if (super.keyState[3] > super.pressThreshold && ++selectedIndex > 16)
            selectedIndex = 1;
        if (super.keyState[6] > super.pressThreshold)
            super.stateCode = returnStates[15];
    }

    private void updateLanguageMenu() {
        // selectedIndex wraps over 0..length-1 of Unit.levelList.
        if (super.keyState[2] > super.pressThreshold && --selectedIndex < 0)
            selectedIndex = Unit.LANGUAGES.length - 1;
        if (super.keyState[3] > super.pressThreshold && ++selectedIndex >= Unit.LANGUAGES.length)
            selectedIndex = 0;
        if (super.keyState[5] > super.pressThreshold) {
            languageIndex = selectedIndex;
            // The text file name is built from column 1 of the selected entry, as in "/text_" +
            // code + ".txt". The save array is rebuilt after super.labels is replaced.
            super.labels = GameMidlet.loadText("/text_" + Unit.LANGUAGES[languageIndex][1] + ".txt");
            buildSaveArray();
        }
        if (super.keyState[6] > super.pressThreshold)
            super.stateCode = returnStates[57];
    }

    private void updateStarsRequired() {
        moveMenuSelection();
        if (super.keyState[6] > super.pressThreshold)
            super.stateCode = returnStates[50];
    }

    private void updateInfoMenu() {
        moveMenuSelection();
        if (super.keyState[4] > super.pressThreshold || super.keyState[5] > super.pressThreshold) {
            switch (optionCursors[super.stateCode]) {
            case 0:
                firstVisibleLine = 0;
                returnStates[14] = super.stateCode;
                super.stateCode = 14;
                break;
            case 1:
                firstVisibleLine = 0;
                returnStates[12] = super.stateCode;
                super.stateCode = 12;
                break;
            case 2:
                selectedIndex = 1;
                returnStates[15] = super.stateCode;
                super.stateCode = 15;
                break;
            default:
                break;
            }
        }
        if (super.keyState[6] > super.pressThreshold)
            super.stateCode = returnStates[11];
    }

    private void updateSupportMenu() {
        moveMenuSelection();
        if (super.keyState[2] > super.pressThreshold && --selectedIndex < 0)
            selectedIndex = 2;
        // selectedIndex wraps over 0..2.
        if (super.keyState[3] > super.pressThreshold && ++selectedIndex > 2)
            selectedIndex = 0;
        if (super.keyState[4] > super.pressThreshold || super.keyState[5] > super.pressThreshold) {
            switch (selectedIndex) {
            case 0:
                // In modes up to 1, column 0 of the limit row is checked against funds. In
                // higher modes, column 1 is checked against firstSideFunds on the player's turn and
                // against secondSideFunds otherwise.
                if (gameMode <= GAME_MODE_HUMAN && Unit.SUPPORT_PRICES[0][0] <= funds || playerTurn && gameMode > GAME_MODE_HUMAN && Unit.SUPPORT_PRICES[0][1] <= firstSideFunds
                        || !playerTurn && gameMode > GAME_MODE_HUMAN && Unit.SUPPORT_PRICES[0][1] <= secondSideFunds) {
                    super.stateCode = 60;
                } else {
                    noticeText = super.labels[136];
                    returnStates[35] = super.stateCode;
                    super.stateCode = 35;
                }
                break;
            case 1:
                if (gameMode <= GAME_MODE_HUMAN && Unit.SUPPORT_PRICES[1][0] <= funds || playerTurn && gameMode > GAME_MODE_HUMAN && Unit.SUPPORT_PRICES[1][1] <= firstSideFunds
                        || !playerTurn && gameMode > GAME_MODE_HUMAN && Unit.SUPPORT_PRICES[1][1] <= secondSideFunds) {
                    // In modes above 1 other than 2 (3 is the network mode), the side comes from
                    // networkRole. Otherwise it comes from whose turn it is.
                    if (gameMode > GAME_MODE_HUMAN && gameMode != 2)
                        strikeSide = networkSide == 0 ? (byte) 0 : (byte) 1;
                    else
                        strikeSide = playerTurn ? (byte) 0 : (byte) 1;
                    super.stateCode = 61;
                } else {
                    noticeText = super.labels[136];
                    returnStates[35] = super.stateCode;
                    super.stateCode = 35;
                }
                break;
            case 2:
                if (gameMode <= GAME_MODE_HUMAN && Unit.SUPPORT_PRICES[2][0] <= funds || playerTurn && gameMode > GAME_MODE_HUMAN && Unit.SUPPORT_PRICES[2][1] <= firstSideFunds
                        || !playerTurn && gameMode > GAME_MODE_HUMAN && Unit.SUPPORT_PRICES[2][1] <= secondSideFunds) {
                    if (gameMode > GAME_MODE_HUMAN && gameMode != 2)
                        strikeSide = networkSide == 0 ? (byte) 0 : (byte) 1;
                    else
                        strikeSide = playerTurn ? (byte) 0 : (byte) 1;
                    super.stateCode = 62;
                } else {
                    noticeText = super.labels[136];
                    returnStates[35] = super.stateCode;
                    super.stateCode = 35;
                }
                break;
            case 3:
                super.stateCode = 25;
                break;
            default:
                break;
            }
            // This reset runs on every confirm, even when the limit check fails.
            killRewardBlocked = 0;
        }
        if (super.keyState[6] > super.pressThreshold)
            super.stateCode = returnStates[29];
    }

    private void updateMultiplayerMenu() {
        moveMenuSelection();
        if (super.keyState[4] > super.pressThreshold || super.keyState[5] > super.pressThreshold) {
            switch (optionCursors[super.stateCode]) {
            case 0:
                playerTurn = true;
                BaseCanvas.subSelection = 0;
                returnStates[49] = super.stateCode;
                super.stateCode = 49;
                break;
            case 1:
                playerTurn = true;
                returnStates[48] = super.stateCode;
                super.stateCode = 48;
                break;
            case 2: {
                String host = "127.0.0.1";
                int port = 9876;
                try {
                    // Any failure reading the descriptor falls back to the defaults. A missing
                    // serverPort makes Integer.valueOf(null) throw, so the port stays 9876, but a
                    // serverHost read before the throw is still kept.
                    String hostProperty = GameMidlet.instance.getAppProperty("serverHost");
                    if (hostProperty != null)
                        host = hostProperty;
                    port = Integer.valueOf(GameMidlet.instance.getAppProperty("serverPort")).intValue();
                } catch (Exception e) {
                } // Use defaults if not set
                connect(host, port);
                connection.start();
                // Mode 3 marks a network game, and the local side does not start with the turn.
                gameMode = 3;
                playerTurn = false;
                break;
            }
            case 3:
                // Mode 1 is set and the campaign restarts from step 0.
                gameMode = 1;
                selectedIndex = 0;
                biomeIndex = 0;
                returnStates[63] = super.stateCode;
                super.stateCode = 63;
                break;
            default:
                break;
            }
        }
        if (super.keyState[6] > super.pressThreshold)
            super.stateCode = returnStates[21];
    }

    private void updateOnlineMenu() {
        moveMenuSelection();
        if (super.keyState[5] > super.pressThreshold || super.keyState[4] > super.pressThreshold) {
            switch (optionCursors[super.stateCode]) {
            case 0:
                // "aaaaaaa" is the untouched initial value of nameChars. An unedited name sends
                // the player to the editor on screen 68 instead of registering.
                if (!new String(nameChars).equals("aaaaaaa")) {
                    // The same seven characters are passed as both arguments.
                    sendRegister(new String(nameChars), new String(nameChars));
                    cursorIndex = 0;
                    sendJoin();
                    returnStates[70] = super.stateCode;
                    super.stateCode = 70;
                    // The join request goes out before status 4, and screen 70 is set in between.
                    sendStatus((byte) 4);
                } else {
                    clearNameChars();
                    selectedIndex = 0;
                    BaseCanvas.subSelection = 0;
                    returnStates[68] = super.stateCode;
                    super.stateCode = 68;
                }
                break;
            case 1:
                if (!new String(nameChars).equals("aaaaaaa")) {
                    sendRegister(new String(nameChars), new String(nameChars));
                    cursorIndex = 0;
                    sendQuit();
                    returnStates[73] = super.stateCode;
                    super.stateCode = 73;
                    sendStatus((byte) 5);
                } else {
                    clearNameChars();
                    selectedIndex = 0;
                    BaseCanvas.subSelection = 0;
                    returnStates[68] = super.stateCode;
                    super.stateCode = 68;
                }
                break;
            default:
                break;
            }
        }
        // The leave message is sent before the connection is closed, while it can still be
        // delivered.
        if (super.keyState[6] > super.pressThreshold) {
            if (connection != null) {
                sendLeave();
                connection.stop();
            }
            super.stateCode = returnStates[45];
        }
    }

    private void updateNameEditor() {
        if (super.keyState[0] > super.pressThreshold) {
            // Each character steps through Unit.charSet by its current index and wraps at both
            // ends.
            selectedIndex = Unit.indexOfChar(nameChars[BaseCanvas.subSelection]);
            if (--selectedIndex < 0)
                selectedIndex = Unit.charSet.length - 1;
            nameChars[BaseCanvas.subSelection] = Unit.charSet[selectedIndex];
        }
        if (super.keyState[1] > super.pressThreshold) {
            selectedIndex = Unit.indexOfChar(nameChars[BaseCanvas.subSelection]);
            if (++selectedIndex >= Unit.charSet.length)
                selectedIndex = 0;
            nameChars[BaseCanvas.subSelection] = Unit.charSet[selectedIndex];
        }
        // nameIndex wraps over 0..6 to match the seven entries of nameChars.
        if (super.keyState[2] > super.pressThreshold && --BaseCanvas.subSelection < 0)
            BaseCanvas.subSelection = 6;
        if (super.keyState[3] > super.pressThreshold && ++BaseCanvas.subSelection > 6)
            BaseCanvas.subSelection = 0;
        if (super.keyState[5] > super.pressThreshold) {
            // Login needs both a changed name and hasNameInput(). Otherwise message 182 is shown
            // on screen 69.
            if (!new String(nameChars).equals("aaaaaaa") && hasNameInput()) {
                sendLogin(new String(nameChars), new String(nameChars));
            } else {
                firstVisibleLine = 0;
                noticeText = super.labels[182];
                returnStates[69] = super.stateCode;
                super.stateCode = 69;
            }
        }
        if (super.keyState[6] > super.pressThreshold)
            super.stateCode = returnStates[68];
    }

    private void updateLobbyList() {
        // The index wraps over 0..playerCount-1, so at least one entry is expected.
        if (super.keyState[0] > super.pressThreshold && --cursorIndex < 0)
            cursorIndex = nameCount - 1;
        if (super.keyState[1] > super.pressThreshold && ++cursorIndex > nameCount - 1)
            cursorIndex = 0;
        if (super.keyState[5] > super.pressThreshold)
            sendJoin();
        // An entry can only be opened when its name differs from the player's own name.
        if (super.keyState[4] > super.pressThreshold && !nameList[cursorIndex].equals(new String(nameChars))) {
            // Back on 72 cancels towards this name (sendSessionToken), even before a challenge.
            opponentName = nameList[cursorIndex];
            returnStates[72] = super.stateCode;
            super.stateCode = 72;
        }
        if (super.keyState[6] > super.pressThreshold)
            super.stateCode = returnStates[70];
    }

    private void updateOnlineRecords() {
        if (super.keyState[0] > super.pressThreshold && --cursorIndex < 0)
            cursorIndex = nameCount - 1;
        if (super.keyState[1] > super.pressThreshold && ++cursorIndex > nameCount - 1)
            cursorIndex = 0;
        if (super.keyState[5] > super.pressThreshold) {
            // The submit is sent before the quit.
            sendSubmit();
            sendQuit();
        }
        if (super.keyState[6] > super.pressThreshold)
            super.stateCode = returnStates[73];
    }

    private void updateChallengeReceived() {
        if (super.keyState[5] > super.pressThreshold) {
            playerTurn = true;
            // Both stored values go out with the same mapNumber, followed by one acknowledgement.
            sendRequest(playerId, mapNumber);
            sendRequest(opponentId, mapNumber);
            sendAck();
        }
        if (super.keyState[6] > super.pressThreshold) {
            // The state is synced before the join request is sent.
            sendSync();
            sendJoin();
            super.stateCode = 70;
        }
    }

    private void updateChallengeSetup() {
        // mapNumber wraps over 1..19.
        if (super.keyState[2] > super.pressThreshold && --mapNumber <= 0)
            mapNumber = 19;
        if (super.keyState[3] > super.pressThreshold && ++mapNumber > 19)
            mapNumber = 1;
        if (super.keyState[5] > super.pressThreshold) {
            opponentName = nameList[cursorIndex];
            sendChallenge(mapNumber, opponentName);
        }
        if (super.keyState[6] > super.pressThreshold) {
            sendSessionToken();
            // Back uses the return slot stored under the current screen's own index.
            super.stateCode = returnStates[super.stateCode];
        }
    }

    private void updateUnitGallery() {
        // Screen 53 cycles through Unit.slotNames and the other screen cycles through
        // Unit.choices. Both wrap over 0..length-1.
        if (super.stateCode == 53) {
            if (super.keyState[2] > super.pressThreshold && --selectedIndex < 0)
                selectedIndex = Unit.playerTypes.length - 1;
            if (super.keyState[3] > super.pressThreshold && ++selectedIndex > Unit.playerTypes.length - 1)
                selectedIndex = 0;
            if (super.keyState[6] > super.pressThreshold)
                super.stateCode = returnStates[53];
        } else {
            if (super.keyState[2] > super.pressThreshold && --selectedIndex < 0)
                selectedIndex = Unit.enemyTypes.length - 1;
            if (super.keyState[3] > super.pressThreshold && ++selectedIndex > Unit.enemyTypes.length - 1)
                selectedIndex = 0;
            if (super.keyState[6] > super.pressThreshold)
                super.stateCode = returnStates[56];
        }
    }

    private void updateTacticsPages() {
        if (super.keyState[0] > super.pressThreshold && firstVisibleLine > 0)
            firstVisibleLine--;
        if (super.keyState[1] > super.pressThreshold && textHeight < 0)
            firstVisibleLine++;
        // displayValue wraps over 0..4. Changing it also resets firstVisibleLine to 0 so the text starts
        // from the top.
        if (super.keyState[2] > super.pressThreshold) {
            firstVisibleLine = 0;
            if (--displayValue < 0)
                displayValue = 4;
        }
        if (super.keyState[3] > super.pressThreshold) {
            firstVisibleLine = 0;
            if (++displayValue > 4)
                displayValue = 0;
        }
        if (super.keyState[6] > super.pressThreshold)
            super.stateCode = returnStates[54];
    }

    private void updateGalleryScreen() {
        if (super.keyState[6] > super.pressThreshold)
            super.stateCode = returnStates[55];
    }

    private void updateExtrasMenu() {
        moveMenuSelection();
        if (super.keyState[4] > super.pressThreshold || super.keyState[5] > super.pressThreshold) {
            switch (optionCursors[super.stateCode]) {
            case 0:
                // The break sits inside the if, so a shortfall continues into the screen-50 path
                // below. The entries use rewardCosts indices 0, 3, 2, 1 in that order.
                if (totalStars() >= Unit.STAR_THRESHOLDS[0]) {
                    returnStates[51] = super.stateCode;
                    super.stateCode = 51;
                    break;
                }
                displayValue = Unit.STAR_THRESHOLDS[0];
                returnStates[50] = super.stateCode;
                super.stateCode = 50;
                break;
            case 1:
                if (totalStars() >= Unit.STAR_THRESHOLDS[3]) {
                    returnStates[58] = super.stateCode;
                    super.stateCode = 58;
                    break;
                }
                displayValue = Unit.STAR_THRESHOLDS[3];
                returnStates[50] = super.stateCode;
                super.stateCode = 50;
                break;
            case 2:
                if (totalStars() >= Unit.STAR_THRESHOLDS[2]) {
                    // selectedIndex starts at 1 because the lists opened from here wrap over 1..n and
                    // treat 0 as out of range.
                    selectedIndex = 1;
                    returnStates[16] = super.stateCode;
                    super.stateCode = 16;
                    break;
                }
                displayValue = Unit.STAR_THRESHOLDS[2];
                returnStates[50] = super.stateCode;
                super.stateCode = 50;
                break;
            case 3:
                if (totalStars() >= Unit.STAR_THRESHOLDS[1]) {
                    selectedIndex = 1;
                    returnStates[17] = super.stateCode;
                    super.stateCode = 17;
                    break;
                }
                displayValue = Unit.STAR_THRESHOLDS[1];
                returnStates[50] = super.stateCode;
                super.stateCode = 50;
                break;
            case 4:
                returnStates[18] = super.stateCode;
                super.stateCode = 18;
                selectedIndex = 0;
                break;
            default:
                break;
            }
        }
        if (super.keyState[6] > super.pressThreshold)
            super.stateCode = returnStates[13];
    }

    private void updateQuitBattlePrompt() {
        moveMenuSelection();
        if (super.keyState[4] > super.pressThreshold || super.keyState[5] > super.pressThreshold) {
            switch (optionCursors[super.stateCode]) {
            case 0:
                // A network session is left before the sound stops and resources are released.
                if (gameMode == 3 && connection != null) {
                    sendLeave();
                }
                if (soundPlayer != null) {
                    soundPlayer.stop();
                }
                super.stateCode = 1;
                releaseResources();
                terrainImage = null;
                // Only mode -4 restores the pools saved at the round's start and rebuilds the
                // save array on exit.
                if (gameMode == -4) {
                    enemyReserve = savedEnemyReserve;
                    playerReserve = savedPlayerReserve;
                    buildSaveArray();
                }
                break;
            case 1:
                super.stateCode = returnStates[super.stateCode];
                break;
            default:
                break;
            }
        }
        if (super.keyState[6] > super.pressThreshold)
            super.stateCode = returnStates[super.stateCode];
    }

    /**
     * Canvas whose handlers read keyStates each frame and move between numbered screens held in stateCode.
     * Before entering a screen, a handler stores the current stateCode in returnStates at that screen's
     * index, so that screen's back key can return. Most game settings are static and outlive the
     * instance.
     */

    /**
     * Option 0 builds the save array before nextTurn. Option 1 sets menuFlag and leaves for the
     * screen held in returnStates[27].
     */
    private void updateEndTurnPrompt() {
        this.moveMenuSelection();

        // A key counts as pressed once its keyState counter passes pressThreshold. The handlers
        // here use this test except for cursor movement.
        if (this.keyState[4] > super.pressThreshold || this.keyState[5] > super.pressThreshold) {
            switch (optionCursors[stateCode]) {
                case 0:
                    this.buildSaveArray();
                    // Online, the turn's moves go out and the clock restarts, as when it runs out:
                    // the other phone's turn starts only with them.
                    if (gameMode == 3) {
                        this.sendPendingActions();
                        resetTurnTimer();
                    }
                    this.nextTurn();
                    break;
                case 1:
                    endTurnDeclined = true;
                    stateCode = returnStates[27];
                    break;
            }
        }

        if (this.keyState[6] > super.pressThreshold) {
            stateCode = returnStates[27];
        }
    }

    private void updateCpuRandomMapSetup() {
        this.moveMenuSelection();

        if (this.keyState[2] > super.pressThreshold && optionCursors[stateCode] == 0) {
            if (--selectedIndex < 0) {
                selectedIndex = 2;
            }
        }

        if (this.keyState[3] > super.pressThreshold && optionCursors[stateCode] == 0) {
            if (++selectedIndex > 2) {
                selectedIndex = 0;
            }
        }

        if (this.keyState[2] > super.pressThreshold && optionCursors[stateCode] == 1) {
            if (--subSelection < 0) {
                subSelection = 2;
            }
        }

        if (this.keyState[3] > super.pressThreshold && optionCursors[stateCode] == 1) {
            if (++subSelection > 2) {
                subSelection = 0;
            }
        }

        if (this.keyState[5] > super.pressThreshold) {
            level = 1;
            // Reseeding from the clock gives each new game a different random sequence.
            this.random = new Random(System.currentTimeMillis());
            biomeIndex = (byte) subSelection;
            gameMode = 0;

            switch (selectedIndex) {
                case 0:
                    // Sizes 10, 15 and 20 give areas 100, 225 and 400, which line up with 5, 10
                    // and 15 tiles. The second argument equals the mapSizeClass those thresholds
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

            this.setupDone = false;
            this.queueEnemiesAsMovers();
            this.queueEnemiesAsTargets();
            this.runScript((byte) 2);
            // stage is set again after setup so that play begins at 1, whatever the setup calls
            // left in it.
            level = 1;

            if (soundEnabled && soundPlayer != null) {
                soundPlayer.play();
            }

            stateCode = 2;
        }

        if (this.keyState[6] > super.pressThreshold) {
            stateCode = returnStates[22];
        }
    }

    private void updateTwoPlayerMapChoice() {
        this.moveMenuSelection();

        // In this menu, menuIndex 0 cycles levels over 0 to 18 and menuIndex 2 cycles save slots
        // over 0 to 4.
        if (this.keyState[2] > super.pressThreshold && optionCursors[stateCode] == 0) {
            if (--subSelection < 0) {
                subSelection = 18;
            }
        }

        if (this.keyState[3] > super.pressThreshold && optionCursors[stateCode] == 0) {
            if (++subSelection > 18) {
                subSelection = 0;
            }
        }

        if (this.keyState[2] > super.pressThreshold && optionCursors[stateCode] == 2) {
            if (--selectedIndex < 0) {
                selectedIndex = 4;
            }
        }

        if (this.keyState[3] > super.pressThreshold && optionCursors[stateCode] == 2) {
            if (++selectedIndex > 4) {
                selectedIndex = 0;
            }
        }

        if ((this.keyState[5] > super.pressThreshold || this.keyState[4] > super.pressThreshold) && optionCursors[stateCode] == 1) {
            subSelection = 0;
            selectedIndex = 0;
            // The current stateCode is recorded so the back key on stateCode 23 returns here.
            returnStates[23] = stateCode;
            stateCode = 23;
        } else if ((this.keyState[5] > super.pressThreshold || this.keyState[4] > super.pressThreshold) && optionCursors[stateCode] == 2) {
            // Save slots are named "slot0" to "slot4" after selectedIndex.
            if (this.openStore("slot" + selectedIndex)) {
                gameMode = 2;
                level = 1;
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
                // hasLandingZone is false while loadMap runs, and afterwards it is taken from
                // hasStartMarker for the loaded map.
                hasLandingZone = false;
                this.loadMap("slot" + selectedIndex);
                hasLandingZone = hasStartTile();

                int tileCount = 0;

                // Tile count and mapSizeClass follow the map area. 10x10 = 100 gives 5 and 0, 15x15
                // = 225 gives 10 and 1, and 20x20 = 400 gives 15 and 2. An area above 400 leaves
                // tileCount at 0 and mapSizeClass unchanged.
                if (mapWidth * mapHeight <= 100) {
                    tileCount = 5;
                    mapSizeClass = 0;
                } else if (mapWidth * mapHeight <= 225) {
                    tileCount = 10;
                    mapSizeClass = 1;
                } else if (mapWidth * mapHeight <= 400) {
                    tileCount = 15;
                    mapSizeClass = 2;
                }

                this.placeTiles(tileCount);
                this.setupDone = false;
                this.queueEnemiesAsTargets();
                this.runScript((byte) 2);

                if (soundEnabled && soundPlayer != null) {
                    soundPlayer.play();
                }

                stateCode = 2;
            } else {
                // When the store cannot be opened, text 183 is shown from its top in stateCode 69,
                // which then returns here.
                firstVisibleLine = 0;
                noticeText = this.labels[183];
                returnStates[69] = stateCode;
                stateCode = 69;
            }
        } else if ((this.keyState[5] > super.pressThreshold || this.keyState[4] > super.pressThreshold) && optionCursors[stateCode] == 0) {
            // Levels are numbered from 1, so subSelection 0 to 18 maps to levels 1 to 19.
            level = (byte) (subSelection + 1);
            this.startLevel((byte) (subSelection + 1), (byte) 2);

            int tileCount = 0;

            // The same area thresholds as the slot load above apply here.
            if (mapWidth * mapHeight <= 100) {
                tileCount = 5;
                mapSizeClass = 0;
            } else if (mapWidth * mapHeight <= 225) {
                tileCount = 10;
                mapSizeClass = 1;
            } else if (mapWidth * mapHeight <= 400) {
                tileCount = 15;
                mapSizeClass = 2;
            }

            this.placeTiles(tileCount);
            this.runScript((byte) 2);
            this.resetTurnTimer();

            if (soundEnabled && soundPlayer != null) {
                soundPlayer.play();
            }

            stateCode = 2;
        } else if (this.keyState[6] > super.pressThreshold) {
            stateCode = returnStates[48];
        }
    }

    private void updateEndlessIntro() {
        if (this.keyState[5] > super.pressThreshold) {
            level = 1;
            this.startRandomGame();
            return;
        }

        if (this.keyState[6] > super.pressThreshold) {
            stateCode = returnStates[51];
        }
    }

    private void updateSurvivalMenu() {
        this.moveMenuSelection();

        if (this.keyState[5] > super.pressThreshold || this.keyState[4] > super.pressThreshold) {
            switch (optionCursors[stateCode]) {
                case 0:
                    returnStates[59] = stateCode;
                    stateCode = 59;
                    break;
                case 1:
                    level = 0;
                    funds = 0;
                    // Only zero values fall back to 45. A value set earlier is kept.
                    enemyReserve = enemyReserve == 0 ? 45 : enemyReserve;
                    playerReserve = playerReserve == 0 ? 45 : playerReserve;
                    returnStates[52] = stateCode;
                    stateCode = 52;
                    break;
            }
        }

        if (this.keyState[6] > super.pressThreshold) {
            stateCode = returnStates[58];
        }
    }

    private void updateSurvivalNewGamePrompt() {
        this.moveMenuSelection();

        if (this.keyState[5] > super.pressThreshold) {
            level = 0;
            funds = 0;
            enemyReserve = 45;
            playerReserve = 45;
            // savedPlayerReserve takes playerReserve and savedEnemyReserve takes areaRadius, after both are reset to
            // 45.
            savedPlayerReserve = playerReserve;
            savedEnemyReserve = enemyReserve;
            // stage goes from 0 to 1 before restartGame runs.
            ++level;
            this.restartGame();
        }

        if (this.keyState[6] > super.pressThreshold) {
            stateCode = 58;
        }
    }

    /**
     * The keys act differently depending on where this screen was entered from. From 13, key 5
     * starts the next stage and key 6 goes back. From 3, key 5 returns there. Otherwise key 5
     * leaves to 58 and key 6 starts the next stage.
     */
    private void updateSurvivalRound() {
        if (returnStates[stateCode] == 13) {
            if (this.keyState[5] > super.pressThreshold) {
                this.random = new Random(System.currentTimeMillis());
                ++level;
                savedPlayerReserve = playerReserve;
                savedEnemyReserve = enemyReserve;
                this.restartGame();
            }

            if (this.keyState[6] > super.pressThreshold) {
                stateCode = 13;
            }
        } else if (this.keyState[5] > super.pressThreshold && returnStates[stateCode] == 3) {
            stateCode = 3;
        } else {
            if (this.keyState[5] > super.pressThreshold) {
                stateCode = 58;
            }

            if (this.keyState[6] > super.pressThreshold) {
                this.random = new Random(System.currentTimeMillis());
                ++level;
                savedPlayerReserve = playerReserve;
                savedEnemyReserve = enemyReserve;
                this.restartGame();
            }
        }
    }

    private void updateCpuMapChoice() {
        this.moveMenuSelection();

        if (this.keyState[2] > super.pressThreshold && optionCursors[stateCode] == 0) {
            if (--subSelection < 0) {
                subSelection = 18;
            }
        }

        if (this.keyState[3] > super.pressThreshold && optionCursors[stateCode] == 0) {
            if (++subSelection > 18) {
                subSelection = 0;
            }
        }

        if ((this.keyState[5] > super.pressThreshold || this.keyState[4] > super.pressThreshold) && optionCursors[stateCode] == 1) {
            subSelection = 0;
            selectedIndex = 0;
            returnStates[22] = stateCode;
            stateCode = 22;
        } else {
            if (this.keyState[2] > super.pressThreshold && optionCursors[stateCode] == 2) {
                if (--selectedIndex < 0) {
                    selectedIndex = 4;
                }
            }

            if (this.keyState[3] > super.pressThreshold && optionCursors[stateCode] == 2) {
                if (++selectedIndex > 4) {
                    selectedIndex = 0;
                }
            }

            if ((this.keyState[5] > super.pressThreshold || this.keyState[4] > super.pressThreshold) && optionCursors[stateCode] == 2) {
                if (this.openStore("slot" + selectedIndex)) {
                    gameMode = 0;
                    level = 1;
                    this.resetGameState();
                    this.enemyList = new ByteList(1);
                    this.allyList = new ByteList(1);
                    this.dropList = new ByteList(1);
                    this.actionQueue = new ByteList(1);
                    this.actionQueue.add((byte) 28);
                    this.actionQueue.add((byte) 14);
                    this.actionQueue.add((byte) 127);
                    this.actionQueue.add((byte) 10);
                    hasLandingZone = false;
                    this.loadMap("slot" + selectedIndex);
                    hasLandingZone = hasStartTile();

                    int tileCount = 0;

                    // The same area thresholds as in updateTwoPlayerMapChoice apply here.
                    if (mapWidth * mapHeight <= 100) {
                        tileCount = 5;
                        mapSizeClass = 0;
                    } else if (mapWidth * mapHeight <= 225) {
                        tileCount = 10;
                        mapSizeClass = 1;
                    } else if (mapWidth * mapHeight <= 400) {
                        tileCount = 15;
                        mapSizeClass = 2;
                    }

                    this.placeTiles(tileCount);
                    this.setupDone = false;
                    this.queueEnemiesAsMovers();
                    this.queueEnemiesAsTargets();
                    this.runScript((byte) 2);

                    if (soundEnabled && soundPlayer != null) {
                        soundPlayer.play();
                    }

                    stateCode = 2;
                } else {
                    firstVisibleLine = 0;
                    noticeText = this.labels[183];
                    returnStates[69] = stateCode;
                    stateCode = 69;
                }
            } else if ((this.keyState[5] > super.pressThreshold || this.keyState[4] > super.pressThreshold) && optionCursors[stateCode] == 0) {
                level = (byte) (subSelection + 1);
                this.startLevel((byte) (subSelection + 1), (byte) 0);

                int tileCount = 0;

                // The same area thresholds apply here.
                if (mapWidth * mapHeight <= 100) {
                    tileCount = 5;
                    mapSizeClass = 0;
                } else if (mapWidth * mapHeight <= 225) {
                    tileCount = 10;
                    mapSizeClass = 1;
                } else if (mapWidth * mapHeight <= 400) {
                    tileCount = 15;
                    mapSizeClass = 2;
                }

                this.placeTiles(tileCount);
                this.setupDone = false;
                this.queueEnemiesAsMovers();
                this.queueEnemiesAsTargets();
                this.runScript((byte) 2);

                if (soundEnabled && soundPlayer != null) {
                    soundPlayer.play();
                }

                stateCode = 2;
            } else if (this.keyState[6] > super.pressThreshold) {
                stateCode = returnStates[49];
            }
        }
    }

    private void updateTwoPlayerRandomMapSetup() {
        this.moveMenuSelection();

        if (this.keyState[2] > super.pressThreshold && optionCursors[stateCode] == 0) {
            if (--selectedIndex < 0) {
                selectedIndex = 2;
            }
        }

        if (this.keyState[3] > super.pressThreshold && optionCursors[stateCode] == 0) {
            if (++selectedIndex > 2) {
                selectedIndex = 0;
            }
        }

        if (this.keyState[2] > super.pressThreshold && optionCursors[stateCode] == 1) {
            if (--subSelection < 0) {
                subSelection = 2;
            }
        }

        if (this.keyState[3] > super.pressThreshold && optionCursors[stateCode] == 1) {
            if (++subSelection > 2) {
                subSelection = 0;
            }
        }

        if (this.keyState[5] > super.pressThreshold) {
            level = 1;
            this.random = new Random(System.currentTimeMillis());
            biomeIndex = (byte) subSelection;
            // This path sets mode 2, where updateCpuRandomMapSetup sets 0. It calls neither
            // queueEnemiesAsMovers nor queueEnemiesAsTargets.
            gameMode = 2;

            switch (selectedIndex) {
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

            this.setupDone = false;
            this.runScript((byte) 2);
            level = 1;

            if (soundEnabled && soundPlayer != null) {
                soundPlayer.play();
            }

            stateCode = 2;
        }

        if (this.keyState[6] > super.pressThreshold) {
            stateCode = returnStates[23];
        }
    }

    private void handleScrollInput() {
        if (this.keyState[0] > super.pressThreshold && firstVisibleLine > 0) {
            --firstVisibleLine;
        }

        // Scrolling down is allowed only while textHeight is negative. Scrolling up stops at
        // offset 0.
        if (this.keyState[1] > super.pressThreshold && textHeight < 0) {
            ++firstVisibleLine;
        }

        if (this.keyState[6] > super.pressThreshold) {
            stateCode = returnStates[12];
        }
    }

    private void updateStatusPages() {
        if (this.keyState[2] > super.pressThreshold) {
            // Changing page resets the scroll so the new page starts at its top.
            firstVisibleLine = 0;

            if (--selectedIndex < 0) {
                selectedIndex = 2;
            }
        }

        if (this.keyState[3] > super.pressThreshold) {
            firstVisibleLine = 0;

            if (++selectedIndex > 2) {
                selectedIndex = 0;
            }
        }

        if (this.keyState[0] > super.pressThreshold && firstVisibleLine > 0 && selectedIndex == 2) {
            --firstVisibleLine;
        }

        if (this.keyState[1] > super.pressThreshold && textHeight < 0 && selectedIndex == 2) {
            ++firstVisibleLine;
        }

        if (this.keyState[6] > super.pressThreshold) {
            stateCode = 25;
        }

        if (this.keyState[5] > super.pressThreshold) {
            stateCode = 2;
        }

        if (this.keyState[0] > super.pressThreshold && firstVisibleLine > 0 && (selectedIndex == 1 || selectedIndex == 2)) {
            --firstVisibleLine;
        }

        if (this.keyState[1] > super.pressThreshold && textHeight < 0 && (selectedIndex == 1 || selectedIndex == 2)) {
            ++firstVisibleLine;
        }
    }

    private void handleQuitInput() {
        if (this.keyState[5] > super.pressThreshold) {
            // Settings are saved and the connection closed before the MIDlet is torn down.
            // destroyApp runs its cleanup first because the application manager does not call it
            // after notifyDestroyed.
            this.buildSaveArray();

            if (connection != null) {
                connection.stop();
            }

            GameMidlet.instance.destroyApp(false);
            GameMidlet.instance.notifyDestroyed();
        }

        if (this.keyState[6] > super.pressThreshold) {
            if (soundPlayer != null) {
                soundPlayer.stop();
            }

            // Dropping the image reference lets it be reclaimed while the menu is shown.
            terrainImage = null;
            stateCode = 1;
        }
    }

    private void updateMusicPrompt() {
        if (this.keyState[5] > super.pressThreshold || this.keyState[4] > super.pressThreshold) {
            soundEnabled = true;
            // Both answers reset firstLaunch and save the choice before moving on to stateCode 8.
            firstLaunch = 0;
            this.buildSaveArray();
            stateCode = 8;
        }

        if (this.keyState[6] > super.pressThreshold) {
            soundEnabled = false;
            firstLaunch = 0;
            this.buildSaveArray();
            stateCode = 8;
        }
    }

    private void updateLanguagePrompt() {
        if (this.keyState[2] > super.pressThreshold && --selectedIndex < 0) {
            // selectedIndex wraps over the entries of Unit.languages.
            selectedIndex = Unit.LANGUAGES.length - 1;
        }

        if (this.keyState[3] > super.pressThreshold && ++selectedIndex >= Unit.LANGUAGES.length) {
            selectedIndex = 0;
        }

        if (this.keyState[5] > super.pressThreshold) {
            // languageIndex keeps the chosen language index, and column 1 of that row names the text
            // file. The texts are loaded before stateCode 76 so the next screen already uses them.
            languageIndex = selectedIndex;
            this.labels = GameMidlet.loadText("/text_" + Unit.LANGUAGES[languageIndex][1] + ".txt");
            stateCode = 76;
        }
    }

    private void handleNewGameInput() {
        if (this.keyState[5] > super.pressThreshold) {
            firstVisibleLine = 0;
            gameMode = 1;
            level = 0;
            stage = 1;
            // A value of -1 in savedRiflemanRank, savedLightTankRank and savedHummerRank means no previous pick.
            savedRiflemanRank = -1;
            savedLightTankRank = -1;
            savedHummerRank = -1;
            // advanceLoadingBar runs while stage is still 0. stage becomes 1 only afterwards.
            this.advanceLoadingBar();
            level = 1;
            this.runLoadingStep(level, (byte) 0);
        }

        if (this.keyState[6] > super.pressThreshold) {
            stateCode = returnStates[20];
        }
    }

    private void updateTitleScreen() {
        if (this.keyState[5] > super.pressThreshold || this.keyState[6] > super.pressThreshold || this.keyState[4] > super.pressThreshold) {
            // The current tick is kept in lastTick when leaving for the menu.
            lastTick = this.tick;
            terrainImage = null;
            stateCode = 1;
        }
    }

    private void updateCombatAnimation() {
        if (this.keyState[10] > super.pressThreshold) {
            resetCounters();
            hitPhase = true;
            shotPhase = false;
            stateCode = 41;

            // A tile of type 48 or 49 under the unit at cursorX is cleared to 0, unless
            // isAircraftUnit holds for that unit.
            if ((tileTypes[this.getUnit(targetIndex).tileX][this.getUnit(targetIndex).tileY] == 48
                    || tileTypes[this.getUnit(targetIndex).tileX][this.getUnit(targetIndex).tileY] == 49) && !this.isAircraftUnit(targetIndex)) {
                tileTypes[this.getUnit(targetIndex).tileX][this.getUnit(targetIndex).tileY] = 0;
            }
        }
    }

    private void updateHealAnimation() {
        if (this.keyState[10] > super.pressThreshold) {
            resetCounters();
            idle = true;
            stateCode = 2;
        }
    }

    private void updateFloatingMessage() {
        if (this.keyState[10] > super.pressThreshold) {
            resetCounters();
            message = null;
            idle = true;
            stateCode = 2;
        }
    }

    private void updateEditorSetup() {
        this.moveMenuSelection();

        if (this.keyState[2] > super.pressThreshold && optionCursors[stateCode] == 0) {
            if (--selectedIndex < 0) {
                selectedIndex = Unit.MAP_SIZES.length - 1;
            }
        }

        if (this.keyState[3] > super.pressThreshold && optionCursors[stateCode] == 0) {
            if (++selectedIndex > Unit.MAP_SIZES.length - 1) {
                selectedIndex = 0;
            }
        }

        if (this.keyState[2] > super.pressThreshold && optionCursors[stateCode] == 1) {
            if (--biomeIndex < 0) {
                biomeIndex = 2;
            }
        }

        if (this.keyState[3] > super.pressThreshold && optionCursors[stateCode] == 1) {
            if (++biomeIndex > 2) {
                biomeIndex = 0;
            }
        }

        if (this.keyState[6] > super.pressThreshold) {
            stateCode = returnStates[63];
        }

        if (this.keyState[5] > super.pressThreshold) {
            this.resetGameState();
            this.resizeGrid(Unit.MAP_SIZES[selectedIndex], Unit.MAP_SIZES[selectedIndex]);
            selectedIndex = 0;
            returnStates[64] = stateCode;
            stateCode = 64;
        }
    }

    private void updateMapEditor() {
        // The cursor keys are tested against repeatThreshold, a separate limit from the one used
        // for the confirm and back keys.
        if (this.keyState[0] > this.repeatThreshold) {
            moveCursorUp();
        }

        if (this.keyState[1] > this.repeatThreshold) {
            moveCursorDown();
        }

        if (this.keyState[3] > this.repeatThreshold) {
            moveCursorRight();
        }

        if (this.keyState[2] > this.repeatThreshold) {
            moveCursorLeft();
        }

        if (this.keyState[5] > super.pressThreshold) {
            returnStates[66] = stateCode;
            stateCode = 66;
        }

        if (this.keyState[4] > super.pressThreshold) {
            // Key 4 paints the current fillValue into the cursor cell.
            tileTypes[tileX][tileY] = brushTile;
        }

        if (this.keyState[6] > super.pressThreshold) {
            // probeSlots runs before slot screen 65 is entered.
            this.probeSlots();
            returnStates[65] = stateCode;
            stateCode = 65;
        }
    }

    private void updateEditorMenu() {
        this.moveMenuSelection();

        if (this.keyState[4] > super.pressThreshold) {
            switch (optionCursors[stateCode]) {
                case 1:
                    returnStates[67] = stateCode;
                    stateCode = 67;
                    break;
                case 2:
                    if (hasValidLayout()) {
                        // Text 0 is shown for a valid layout and text 188 otherwise, both in
                        // message stateCode 35.
                        noticeText = this.labels[0];
                    } else {
                        noticeText = this.labels[188];
                    }

                    returnStates[35] = stateCode;
                    stateCode = 35;
                    break;
                case 3:
                    // Every cell is cleared, with the first index over mapWidth and the second
                    // over mapHeight, the same order hasValidLayout reads.
                    for (int i = 0; i < mapWidth; ++i) {
                        for (int j = 0; j < mapHeight; ++j) {
                            tileTypes[i][j] = 0;
                        }
                    }

                    stateCode = 64;
                    break;
                case 4:
                    returnStates[26] = stateCode;
                    stateCode = 26;
                    break;
                // Options 0 and 1 both open stateCode 67.
                case 0:
                    returnStates[67] = stateCode;
                    stateCode = 67;
                    break;
            }
        }

        if (this.keyState[6] > super.pressThreshold) {
            stateCode = 64;
        }
    }

    /**
     * The board counts as valid only when each side holds at least minFreeCellsPerSide pieces. Rows near
     * the middle count for neither side.
     */
    private boolean hasValidLayout() {
        int freeCells = 0;

        for (int j = 0; j < mapWidth; ++j) {
            // Side one covers k below mapHeight/2 - 2. With mapHeight 10 that is k 0 to 2, and
            // side two starts at 7, so k 3 to 6 are ignored.
            for (int k = 0; k < mapHeight / 2 - 2; ++k) {
                if (isRange(tileTypes[j][k], 0, 39)) {
                    ++freeCells;
                }
            }
        }

        // Returning here means the second side is counted only when the first already passes.
        if (freeCells < minFreeCellsPerSide()) {
            return false;
        } else {
            freeCells = 0;

            for (int j = 0; j < mapWidth; ++j) {
                // Side two runs from mapHeight/2 + 2 to the end, for example 7 to 9 when mapHeight
                // is 10.
                for (int k = mapHeight / 2 + 2; k < mapHeight; ++k) {
                    if (isRange(tileTypes[j][k], 0, 39)) {
                        ++freeCells;
                    }
                }
            }

            if (freeCells < minFreeCellsPerSide()) {
                return false;
            } else {
                return true;
            }
        }
    }

    // Required pieces per side, scaled with the map area like the tile placement.
    private static byte minFreeCellsPerSide() {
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

    private void updateTilePicker() {
        if (this.keyState[0] > super.pressThreshold) {
            --selectedIndex;

            if (selectedIndex < 0) {
                // selectedIndex wraps over 64 values, 0 to 63.
                selectedIndex = 63;
            }
        }

        if (this.keyState[1] > super.pressThreshold) {
            ++selectedIndex;

            if (selectedIndex > 63) {
                selectedIndex = 0;
            }
        }

        if (this.keyState[5] > super.pressThreshold || this.keyState[4] > super.pressThreshold) {
            // Value 1 cannot become fillValue. Text 179 is shown instead and fillValue stays as it
            // was.
            if (selectedIndex == 1) {
                noticeText = this.labels[179];
                returnStates[35] = stateCode;
                stateCode = 35;
                return;
            }

            brushTile = (byte) selectedIndex;
            // Control returns to the screen that opened this picker.
            stateCode = returnStates[66];
        }

        if (this.keyState[6] > super.pressThreshold) {
            stateCode = returnStates[66];
        }
    }

    // GameScreen is the in-match canvas: it drives turns, cursor input, map scrolling
    // and the queue of packed single-byte commands.

    private void updateEditorSlots() {
        moveMenuSelection();
        if (this.keyState[5] > super.pressThreshold || this.keyState[4] > super.pressThreshold) {
            // optionCursors[65] picks the action: 0 saves, 1 loads. A save needs hasValidLayout.
            // Otherwise message 188 is shown in state 35.
            if (optionCursors[65] == (byte) 0 && hasValidLayout()) {
                byte[] mapData = packMap();
                writeRecord(new StringBuffer().append("slot").append(optionCursors[this.stateCode]).toString(), mapData);
                probeSlots();
                this.stateCode = 64;
                return;
            }
            noticeText = this.labels[188];
            // returnStates[N] holds the state to go back to from state N. Key 6 below reads it the
            // same way.
            returnStates[35] = this.stateCode;
            this.stateCode = 35;
            if (optionCursors[65] == (byte) 1) {
                // Game state is reset before the slot is opened. A missing slot shows message 180
                // in state 35.
                resetGameState();
                if (openStore(new StringBuffer().append("slot").append(optionCursors[67]).toString())) {
                    loadMap(new StringBuffer().append("slot").append(optionCursors[67]).toString());
                    this.stateCode = 64;
                } else {
                    noticeText = this.labels[180];
                    returnStates[35] = 67;
                    this.stateCode = 35;
                }
                return;
            }
        }
        if (this.keyState[6] > super.pressThreshold) {
            this.stateCode = returnStates[this.stateCode];
        }
    }

    private void handleAttackResolve() {
        if (this.keyState[10] > super.pressThreshold) {
            // hasUnit is tested first, so getUnit is never called for a target that is gone. A
            // target at 0 health or less is removed, and event 104 is raised in state 40.
            if (hasUnit(targetIndex) && getUnit(targetIndex).energy <= (byte) 0) {
                removeUnit(targetIndex);
                resetCounters();
                hitPhase = false;
                messageY = 104;
                this.stateCode = 40;
                idle = true;
            } else {
                resetCounters();
                message = null;
                hitPhase = false;
                this.stateCode = 2;
                idle = true;
            }
        }
    }

    private void updateScriptDialog() {
        // Any of keys 4, 5 or 6 closes the text view back to state 2. Keys 0 and 1 scroll it.
        if (this.keyState[4] > super.pressThreshold) {
            this.stateCode = 2;
        }
        if (this.keyState[5] > super.pressThreshold) {
            this.stateCode = 2;
        }
        if (this.keyState[6] > super.pressThreshold) {
            this.stateCode = 2;
        }
        if (this.keyState[0] > super.pressThreshold && firstVisibleLine > (byte) 0) {
            firstVisibleLine--;
        }
        if (this.keyState[1] > super.pressThreshold && textHeight < 0) {
            firstVisibleLine++;
        }
    }

    private void updateHeroRanks() {
        // Key 6 while an animation runs (animStart nonzero) stops it. The next press starts a new
        // one at the current tick and opens state 46.
        if (this.keyState[6] > super.pressThreshold && lastTick != 0) {
            lastTick = 0;
        } else if (this.keyState[6] > super.pressThreshold && lastTick == 0) {
            lastTick = this.tick;
            animStep = 0;
            animPhase = 1;
            this.stateCode = 46;
        } else if (this.keyState[5] > super.pressThreshold) {
            this.stateCode = 3;
        }
    }

    private void updateStarAwards() {
        if (gameMode == (byte) 1) {
            if (this.keyState[6] > super.pressThreshold && lastTick == 0) {
                // stage stays at most 16 while level keeps counting. Once level passes 16, the run
                // ends in state 75.
                if (stage + 1 <= 16) {
                    stage++;
                }
                level++;
                if (level <= 16) {
                    runLoadingStep(level, (byte) 0);
                    return;
                }
                firstVisibleLine = 0;
                this.stateCode = 75;
            } else if (this.keyState[6] > super.pressThreshold && lastTick != 0) {
                lastTick = 0;
                animStep = 100;
                animPhase = 100;
            } else if (this.keyState[5] > super.pressThreshold) {
                lastTick = 0;
                animStep = 0;
                animPhase = 1;
                this.stateCode = 47;
            }
        } else if (gameMode == (byte) -2) {
            if (this.keyState[6] > super.pressThreshold && lastTick == 0) {
                updateStageStats();
                buildSaveArray();
                if (soundPlayer != null) {
                    soundPlayer.stop();
                }
                this.stateCode = 8;
            } else if (this.keyState[6] > super.pressThreshold && lastTick != 0) {
                lastTick = 0;
                animStep = 100;
                animPhase = 100;
            } else if (this.keyState[5] > super.pressThreshold) {
                this.stateCode = 3;
            }
        }
    }

    private void updateMedalAward() {
        // countdown is decremented only when key 6 is pressed, since && short-circuits. Starting
        // from 2, the first press goes to state 74 with 1 left, and the second reaches 0 and goes
        // to state 3.
        if (this.keyState[6] > super.pressThreshold && --frameCounter > 0) {
            this.stateCode = 74;
        } else if (this.keyState[6] > super.pressThreshold) {
            this.stateCode = 3;
        }
    }

    private void updateResultScreen() {
        // scrollLine moves up while above 0, and moves down only while textOverflow is below zero.
        if (this.keyState[0] > super.pressThreshold && firstVisibleLine > (byte) 0) {
            firstVisibleLine--;
        }
        if (this.keyState[1] > super.pressThreshold && textHeight < 0) {
            firstVisibleLine++;
        }
        switch (gameMode) {
            case (byte) -4:
                if (this.keyState[6] > super.pressThreshold) {
                    // Key 6 continues only while both sides have points. If either is out it
                    // goes to state 75, whose text tells which reserve ran out.
                    if (playerReserve > (short) 0 && enemyReserve > (short) 0) {
                        returnStates[52] = this.stateCode;
                        this.stateCode = 52;
                    } else {
                        if (soundPlayer != null) {
                            soundPlayer.stop();
                        }
                        this.stateCode = 75;
                    }
                }
                if (this.keyState[5] > super.pressThreshold) {
                    // Restores initialPlayerPoints and initialRivalPoints before saving and
                    // leaving.
                    enemyReserve = savedEnemyReserve;
                    playerReserve = savedPlayerReserve;
                    if (gameMode == (byte) -4) {
                        buildSaveArray();
                    }
                    if (soundPlayer != null) {
                        soundPlayer.stop();
                    }
                    this.stateCode = 8;
                }
                break;
            case (byte) -2:
                if (this.keyState[5] > super.pressThreshold) {
                    updateStageStats();
                    buildSaveArray();
                    if (soundPlayer != null) {
                        soundPlayer.stop();
                    }
                }
                if (this.keyState[6] > super.pressThreshold) {
                    lastTick = this.tick;
                    animStep = 0;
                    animPhase = 1;
                    this.stateCode = 46;
                }
                break;
            case (byte) -1:
                if (this.keyState[6] > super.pressThreshold) {
                    if (missionWon) {
                        updateHighestStage();
                        buildSaveArray();
                        level++;
                        startRandomGame();
                    } else {
                        updateHighestStage();
                        buildSaveArray();
                        if (soundPlayer != null) {
                            soundPlayer.stop();
                        }
                        this.stateCode = 8;
                    }
                }
                if (this.keyState[5] > super.pressThreshold) {
                    updateHighestStage();
                    buildSaveArray();
                    if (soundPlayer != null) {
                        soundPlayer.stop();
                    }
                    this.stateCode = 8;
                }
                break;
            case (byte) 1:
                if (!missionWon) {
                    if (this.keyState[6] > super.pressThreshold) {
                        updateStageStats();
                        buildSaveArray();
                        barWidth = 0;
                        runLoadingStep(level, (byte) 0);
                    } else if (this.keyState[5] > super.pressThreshold) {
                        updateStageStats();
                        buildSaveArray();
                        if (soundPlayer != null) {
                            soundPlayer.stop();
                        }
                        this.stateCode = 8;
                    }
                } else if (this.keyState[6] > super.pressThreshold) {
                    updateStageStats();
                    // Ranks of units 1 to 3 (-1 if absent) are recorded before buildSaveArray
                    // runs.
                    savedRiflemanRank = hasUnit((byte) 1) ? getUnit((byte) 1).rank : (byte) -1;
                    savedLightTankRank = hasUnit((byte) 2) ? getUnit((byte) 2).rank : (byte) -1;
                    savedHummerRank = hasUnit((byte) 3) ? getUnit((byte) 3).rank : (byte) -1;
                    buildSaveArray();
                    lastTick = this.tick;
                    animStep = 0;
                    animPhase = 1;
                    this.stateCode = 47;
                } else if (this.keyState[5] > super.pressThreshold) {
                    // This path advances stage (capped at 16), saves, and then resets the game
                    // state.
                    if (stage + 1 <= 16) {
                        stage++;
                    }
                    updateStageStats();
                    savedRiflemanRank = hasUnit((byte) 1) ? getUnit((byte) 1).rank : (byte) -1;
                    savedLightTankRank = hasUnit((byte) 2) ? getUnit((byte) 2).rank : (byte) -1;
                    savedHummerRank = hasUnit((byte) 3) ? getUnit((byte) 3).rank : (byte) -1;
                    buildSaveArray();
                    resetGameState();
                    if (soundPlayer != null) {
                        soundPlayer.stop();
                    }
                    this.stateCode = 8;
                }
                break;
            default:
                break;
        }
        // This check runs after the switch for every mode. Key 5 therefore always ends in state 8
        // with sound stopped, even where a case already handled it.
        if (this.keyState[5] > super.pressThreshold) {
            if (soundPlayer != null) {
                soundPlayer.stop();
            }
            this.stateCode = 8;
        }
    }

    private void updateBomberAim() {
        if (this.keyState[0] > this.repeatThreshold) {
            moveCursorUp();
        }
        if (this.keyState[1] > this.repeatThreshold) {
            moveCursorDown();
        }
        if (this.keyState[3] > this.repeatThreshold) {
            moveCursorRight();
        }
        if (this.keyState[2] > this.repeatThreshold) {
            moveCursorLeft();
        }
        // Keys 4 and 5 both confirm. Modes up to 1 pay from playerFunds. In other modes the side
        // whose turn it is pays (online that is always the local side).
        if (this.keyState[4] > super.pressThreshold || this.keyState[5] > super.pressThreshold) {
            if (gameMode <= GAME_MODE_HUMAN) {
                funds -= Unit.SUPPORT_PRICES[1][0];
            } else if (playerTurn) {
                firstSideFunds -= Unit.SUPPORT_PRICES[1][1];
            } else {
                secondSideFunds -= Unit.SUPPORT_PRICES[1][1];
            }
            animVariant = randomInt(2);
            animStep = 0;
            animPhase = 0;
            savedOffsetX = offsetX;
            savedOffsetY = offsetY;
            // The animation starts in the cursor column, either at the top edge (y 0) or just
            // below the map (mapHeight * 32, e.g. 320 for 10 rows). approachSide records which.
            movingSpriteX = tileX * 32;
            int startY;
            if (randomInt(3) > 1) {
                BaseCanvas.approachSide = 1;
                startY = mapHeight * 32;
            } else {
                BaseCanvas.approachSide = 0;
                startY = 0;
            }
            movingSpriteY = startY;
            idle = false;
            centerX = tileX;
            centerY = tileY;
            // Queued as code 33, x, y.
            commandBuffer.add((byte) 33);
            commandBuffer.add(tileX);
            commandBuffer.add(tileY);
            this.stateCode = 38;
        } else if (this.keyState[6] > super.pressThreshold) {
            animPhase = 0;
            animStep = 0;
            this.stateCode = 2;
        }
    }

    private void updateJetStrikeAim() {
        if (this.keyState[0] > this.repeatThreshold) {
            moveCursorUp();
        }
        if (this.keyState[1] > this.repeatThreshold) {
            moveCursorDown();
        }
        if (this.keyState[3] > this.repeatThreshold) {
            moveCursorRight();
        }
        if (this.keyState[2] > this.repeatThreshold) {
            moveCursorLeft();
        }
        if (this.keyState[4] > super.pressThreshold || this.keyState[5] > super.pressThreshold) {
            if (gameMode <= GAME_MODE_HUMAN) {
                funds -= Unit.SUPPORT_PRICES[2][0];
            } else if (playerTurn) {
                firstSideFunds -= Unit.SUPPORT_PRICES[2][1];
            } else {
                secondSideFunds -= Unit.SUPPORT_PRICES[2][1];
            }
            animVariant = randomInt(2);
            savedOffsetX = offsetX;
            savedOffsetY = offsetY;
            // The approach starts one tile left of the map (-32) or just past its right edge
            // (mapWidth * 32). Only the right-hand start preloads animFrames with the last index
            // of the chosen wave pattern, 4 for the five-step patterns.
            if (randomInt(3) <= 1) {
                BaseCanvas.approachSide = 0;
                movingSpriteX = -32;
            } else {
                BaseCanvas.approachSide = 1;
                movingSpriteX = mapWidth * 32;
                switch (animVariant) {
                    case 0:
                        animPhase = zigzagOffsets.length - 1;
                        break;
                    case 1:
                        animPhase = reverseZigzagOffsets.length - 1;
                        break;
                    default:
                        break;
                }
            }
            idle = false;
            centerX = tileX;
            centerY = tileY;
            // Entry layout is code 34, approach side, attack variant, x, y. Side and variant are
            // the same random draws used for the local animation.
            commandBuffer.add((byte) 34);
            commandBuffer.add((byte) BaseCanvas.approachSide);
            commandBuffer.add((byte) animVariant);
            commandBuffer.add(tileX);
            commandBuffer.add(tileY);
            this.stateCode = 37;
        } else if (this.keyState[6] > super.pressThreshold) {
            this.stateCode = 2;
        }
    }

    private void updateArtilleryAim() {
        if (this.keyState[0] > this.repeatThreshold) {
            moveCursorUp();
        }
        if (this.keyState[1] > this.repeatThreshold) {
            moveCursorDown();
        }
        if (this.keyState[3] > this.repeatThreshold) {
            moveCursorRight();
        }
        if (this.keyState[2] > this.repeatThreshold) {
            moveCursorLeft();
        }
        if (this.keyState[4] > super.pressThreshold || this.keyState[5] > super.pressThreshold) {
            if (gameMode <= GAME_MODE_HUMAN) {
                funds -= Unit.SUPPORT_PRICES[0][0];
            } else if (playerTurn) {
                firstSideFunds -= Unit.SUPPORT_PRICES[0][1];
            } else {
                secondSideFunds -= Unit.SUPPORT_PRICES[0][1];
            }
            // Uses cost row 0 of actionCosts. Code 38 carries the target count cast to one byte,
            // followed by x and y.
            int targets = pickFormation(false, 0);
            commandBuffer.add((byte) 38);
            commandBuffer.add((byte) targets);
            commandBuffer.add(tileX);
            commandBuffer.add(tileY);
            animPhase = 0;
            animStep = 0;
            this.stateCode = 30;
        } else if (this.keyState[6] > super.pressThreshold) {
            animPhase = 0;
            animStep = 0;
            this.stateCode = 2;
        }
    }

    private void handleBattleInput() {
        if (this.keyState[6] > super.pressThreshold) {
            returnStates[25] = this.stateCode;
            this.stateCode = 25;
        }
        if (this.keyState[7] > super.pressThreshold) {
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
            } while (!hasUnit(selectedUnit) || getUnit(selectedUnit).hostile || this.units[index] == null
                    || getUnit(selectedUnit).acted || getUnit(selectedUnit).type == (byte) 16);
            // The unit is marked selected and its range built only on the local turn. Otherwise
            // the cursor just jumps to it.
            if (playerTurn) {
                unitSelected = true;
                if (!getUnit(selectedUnit).moved) {
                    buildMoveRange();
                } else {
                    reachableCells.clear();
                }
            }
            tileX = getUnit(selectedUnit).tileX;
            tileY = getUnit(selectedUnit).tileY;
        }
        if (this.keyState[8] > super.pressThreshold) {
            // cycle forwards to the next selectable own unit
            int nextIndex = -1;
            if (selectedUnit != (byte) -1) {
                nextIndex = indexOfUnit(selectedUnit);
            }
            // Same rule as the backward cycle, but moving forwards and wrapping to slot 0.
            do {
                nextIndex++;
                if (nextIndex < this.units.length) {
                    selectedUnit = (byte) -1;
                    if (this.units[nextIndex] == null) {
                        continue;
                    }
                } else {
                    nextIndex = 0;
                    if (this.units[0] == null) {
                        continue;
                    }
                }
                selectedUnit = this.units[nextIndex].id;
            } while (!hasUnit(selectedUnit) || getUnit(selectedUnit).hostile || this.units[nextIndex] == null
                    || getUnit(selectedUnit).acted || getUnit(selectedUnit).type == (byte) 16);
            if (playerTurn) {
                unitSelected = true;
                if (!getUnit(selectedUnit).moved) {
                    buildMoveRange();
                } else {
                    reachableCells.clear();
                }
            }
            tileX = getUnit(selectedUnit).tileX;
            tileY = getUnit(selectedUnit).tileY;
        }
        // Key 9 opens state 27 in modes below 3, and in mode 3 only on the local turn.
        if ((this.keyState[9] > super.pressThreshold && gameMode < (byte) 3) || (this.keyState[9] > super.pressThreshold && gameMode == (byte) 3 && playerTurn)) {
            returnStates[27] = this.stateCode;
            this.stateCode = 27;
        }
        if (this.keyState[5] > super.pressThreshold) {
            firstVisibleLine = 0;
            returnStates[24] = this.stateCode;
            this.stateCode = 24;
        }
        if (this.keyState[0] > this.repeatThreshold) {
            moveCursorUp();
        }
        if (this.keyState[1] > this.repeatThreshold) {
            moveCursorDown();
        }
        if (this.keyState[3] > this.repeatThreshold) {
            moveCursorRight();
        }
        if (this.keyState[2] > this.repeatThreshold) {
            moveCursorLeft();
        }
        // Key 4 acts on the cursor tile. A unit is picked only when the view has settled on that
        // tile, the same rule the cursor movement uses.
        if (this.keyState[4] > super.pressThreshold) {
            // 127 in the grids marks a tile without a unit
            if (!unitSelected && unitGrid[tileX][tileY] != (byte) 127 && hasUnit(unitGrid[tileX][tileY])
                    && !getUnit(unitGrid[tileX][tileY]).hostile && !getUnit(unitGrid[tileX][tileY]).acted
                    && cursorScreenX + offsetX == tileX * 32 && cursorScreenY + offsetY == tileY * 32) {
                // In mode 3, picking is blocked while it is not the local turn.
                if (gameMode == (byte) 3 && !playerTurn) {
                    return;
                }
                selectedUnit = unitGrid[tileX][tileY];
                unitSelected = true;
                // A type 16 unit can be tapped but never stays selected.
                if (unitTypeGrid[tileX][tileY] == (byte) 16) {
                    selectedUnit = (byte) -1;
                    return;
                }
                if (!getUnit(selectedUnit).moved && getUnit(unitGrid[tileX][tileY]).type != (byte) 16) {
                    buildMoveRange();
                    return;
                }
                reachableCells.clear();
                return;
            }
            if (!unitSelected && unitGrid[tileX][tileY] != (byte) 127 && hasUnit(unitGrid[tileX][tileY])
                    && getUnit(unitGrid[tileX][tileY]).hostile
                    && cursorScreenX + offsetX == tileX * 32 && cursorScreenY + offsetY == tileY * 32) {
                if (reachableCells != null) {
                    reachableCells.clear();
                    return;
                }
            } else if (unitSelected && hasUnit(selectedUnit) && unitTypeGrid[tileX][tileY] == (byte) 127
                    && selectedUnit != (byte) -1 && getUnit(selectedUnit).type != (byte) 16) {
                if (hasUnit(selectedUnit) && !getUnit(selectedUnit).moved && isInMoveRange(tileX, tileY)) {
                    endTurnDeclined = false;
                    movingUnit = selectedUnit;
                    // The move is applied locally before it is queued. The entry is code 14, two
                    // zero bytes, unit id, x, y: six bytes in that order.
                    moveUnit(selectedUnit, tileX, tileY, false);
                    reachableCells.clear();
                    this.stateCode = 31;
                    commandBuffer.add((byte) 14);
                    commandBuffer.add((byte) 0);
                    commandBuffer.add((byte) 0);
                    commandBuffer.add(selectedUnit);
                    commandBuffer.add(tileX);
                    commandBuffer.add(tileY);
                    return;
                }
            } else {
                // The checks run in order: repair by types 7 to 9, reinforce by types 10 to 12,
                // attack on an enemy, then reselect another own unit. Anything else drops the
                // selection.
                if (unitSelected && hasUnit(selectedUnit) && hasUnit(unitGrid[tileX][tileY])
                        && !getUnit(unitGrid[tileX][tileY]).hostile && !getUnit(unitGrid[tileX][tileY]).acted
                        && getUnit(unitGrid[tileX][tileY]).isDamaged()
                        && isTargetInRange(selectedUnit, unitGrid[tileX][tileY]) && selectedUnit != (byte) -1
                        && selectedUnit != unitGrid[tileX][tileY]
                        && (getUnit(selectedUnit).type == (byte) 7 || getUnit(selectedUnit).type == (byte) 8
                        || getUnit(selectedUnit).type == (byte) 9)) {
                    // Queued as code 30, actor, target before the repair is applied, and the
                    // selection is then cleared.
                    commandBuffer.add((byte) 30);
                    commandBuffer.add(selectedUnit);
                    commandBuffer.add(unitGrid[tileX][tileY]);
                    repairUnit(selectedUnit, unitGrid[tileX][tileY]);
                    endTurnDeclined = false;
                    selectedUnit = (byte) -1;
                    unitSelected = false;
                    return;
                }
                if (unitSelected && hasUnit(selectedUnit) && hasUnit(unitGrid[tileX][tileY])
                        && !getUnit(unitGrid[tileX][tileY]).hostile && !getUnit(unitGrid[tileX][tileY]).acted
                        && getUnit(unitGrid[tileX][tileY]).isDamaged()
                        && isTargetInRange(selectedUnit, unitGrid[tileX][tileY]) && selectedUnit != (byte) -1
                        && selectedUnit != unitGrid[tileX][tileY]
                        && (getUnit(selectedUnit).type == (byte) 10 || getUnit(selectedUnit).type == (byte) 11
                        || getUnit(selectedUnit).type == (byte) 12)) {
                    // Queued as code 31, actor, target before the reinforce is applied, and the
                    // selection is then cleared.
                    commandBuffer.add((byte) 31);
                    commandBuffer.add(selectedUnit);
                    commandBuffer.add(unitGrid[tileX][tileY]);
                    reinforceUnit(selectedUnit, unitGrid[tileX][tileY]);
                    endTurnDeclined = false;
                    selectedUnit = (byte) -1;
                    unitSelected = false;
                    return;
                }
                if (unitSelected && hasUnit(selectedUnit) && hasUnit(unitGrid[tileX][tileY])
                        && getUnit(unitGrid[tileX][tileY]).hostile && selectedUnit != (byte) -1) {
                    // Queued as code 7, actor, target. Unlike repair and reinforce, the selection
                    // is left as it is after an attack.
                    commandBuffer.add((byte) 7);
                    commandBuffer.add(selectedUnit);
                    commandBuffer.add(unitGrid[tileX][tileY]);
                    attackUnit(selectedUnit, unitGrid[tileX][tileY]);
                    endTurnDeclined = false;
                } else if (unitSelected && hasUnit(unitGrid[tileX][tileY])
                        && !getUnit(unitGrid[tileX][tileY]).acted && !getUnit(unitGrid[tileX][tileY]).hostile) {
                    if (selectedUnit == unitGrid[tileX][tileY]) {
                        selectedUnit = (byte) -1;
                        unitSelected = false;
                        return;
                    }
                    selectedUnit = unitGrid[tileX][tileY];
                    unitSelected = true;
                    if (unitTypeGrid[tileX][tileY] == (byte) 16) {
                        selectedUnit = (byte) -1;
                        return;
                    }
                    if (!getUnit(selectedUnit).moved && getUnit(unitGrid[tileX][tileY]).type != (byte) 16) {
                        buildMoveRange();
                        return;
                    }
                    reachableCells.clear();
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
        byte moveRange;
        reachableCells = new ByteList();
        int foundCurrentRow = 0;
        // Terrain matched by isInRange(..., 24, 39) cuts movement to a single step for every unit
        // type except 30 and 31.
        if (isRange((int) tileTypes[getUnit(selectedUnit).tileX][getUnit(selectedUnit).tileY], 24, 39) && getUnit(selectedUnit).type != (byte) 31 && getUnit(selectedUnit).type != (byte) 30) {
            moveRange = (byte) 1;
        } else {
            moveRange = getUnit(selectedUnit).moves;
        }

        byte cx = getUnit(selectedUnit).tileX;
        byte cy = getUnit(selectedUnit).tileY;
        int xRadius = 0;
        byte row = (byte) (cy - moveRange);
        // The row loop runs from cy - moveRange to cy + moveRange. The half-width grows by one per
        // row until the unit's own row and then shrinks, which traces a diamond. For moveRange 2 at
        // (5,5), rows 3 to 7 get half-widths 0, 1, 2, 1, 0.
        while (row <= (byte) (cy + moveRange)) {
            byte col = (byte) (cx - xRadius);
            while (col <= (byte) (cx + xRadius)) {
                // Row and column are bytes and can fall below zero or past the map edge near
                // borders, so only tiles inside the map are tried.
                if (col < mapWidth && col >= (byte) 0 && row < mapHeight && row >= (byte) 0) {
                    findPath(selectedUnit, (int) col, (int) row);
                    // the path holds x,y pairs, so half its size is the number of steps
                    if (foundPath.size > 0 && foundPath.size / 2 <= moveRange) {
                        reachableCells.add(col);
                        reachableCells.add(row);
                    }

                    // The unit's own tile indexes fogGrid above, so it is on the map and this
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
        for (int keySlot = 0; keySlot < 11; keySlot++) {
            this.keyState[keySlot] = (byte) 0;
        }
    }

    // Called by GameMidlet.destroyApp: no track plays on after the game has ended.
    public final void stopSounds() {
        if (soundPlayer != null) {
            soundPlayer.stop();
        }
        if (failedMusic != null) {
            failedMusic.stop();
        }
        if (successMusic != null) {
            successMusic.stop();
        }
    }

    public GameScreen() {
        loadImages();
        viewColumns = (byte) 8;
        viewRows = (byte) 8;
        // The text resource name is built from the language table as "/text_" + entry + ".txt".
        this.labels = GameMidlet.loadText(new StringBuffer().append("/text_").append(Unit.LANGUAGES[languageIndex][1]).append(".txt").toString());
        this.keyState = new byte[11];
        for (int keySlot = 0; keySlot < 11; keySlot++) {
            this.keyState[keySlot] = (byte) 0;
        }
        // Seeded from the clock, so random draws differ between runs.
        this.random = new Random(System.currentTimeMillis());
        this.blankImage = Image.createImage(1, 1);
        loadLogoImage(0);
    }

    private static void moveCursorLeft() {
        if (tileX > 0) {
            // The cursor steps only once the view has settled exactly on its current tile. Tiles
            // are 32 pixels, so tileX 3 needs cursorScreenX + offsetX == 96. A held key cannot run ahead
            // of the scroll.
            if (cursorScreenX + offsetX == tileX * 32) {
                tileX--;
            }
        }
    }

    private static void moveCursorRight() {
        if (tileX < mapWidth - 1) {
            // Same settle rule as moveCursorLeft.
            if (cursorScreenX + offsetX == tileX * 32) {
                tileX++;
            }
        }
    }

    private static void moveCursorUp() {
        if (tileY > 0) {
            // Same settle rule on the vertical axis.
            if (cursorScreenY + offsetY == tileY * 32) {
                tileY--;
            }
        }
    }

    private static void moveCursorDown() {
        if (tileY < mapHeight - 1) {
            // Same settle rule on the vertical axis.
            if (cursorScreenY + offsetY == tileY * 32) {
                tileY++;
            }
        }
    }

    public final void paint(Graphics graphics) {
        paintState(graphics);
    }

    /** Renders the battle board, overlays and panels. */

      /**
       * Draws the direction icon in the lower right corner of a cell.
       */
      private void drawRankIcon(Graphics g, byte heroStage, int screenX, int screenY, boolean showMarker) {
      // The clip is the 12x12 lower right corner of a 32-pixel cell. Shifting the strip places its
      // column 177, 189 or 201 (rows 0..11) in that box. Values -1 and 0 take column 177 one
      // 12-pixel row lower.
      g.setClip(screenX + 32 - 12, screenY + 32 - 12, 12, 12);

      byte iconIndex;
      if (showMarker) {
         iconIndex = heroStage;
      } else {
         // Without the marker the index moves up by one, so -1 is reached only when showMarker is
         // set. Values below -1 draw nothing.
         iconIndex = (byte)(heroStage + 1);
      }

      // Clamp to the last icon
      if (iconIndex >= 4) {
         iconIndex = 3;
      }

      switch (iconIndex) {
         case -1:
            g.setClip(screenX + 32 - 12, screenY + 32 - 12, 12, 12);
            g.drawImage(
               iconImage, screenX + 32 - 12 - 177, screenY + 32 - 12 - 12, 20
            );
            return;

         case 0:
            g.setClip(screenX + 32 - 12, screenY + 32 - 12, 12, 12);
            g.drawImage(
               iconImage, screenX + 32 - 12 - 177, screenY + 32 - 12 - 12, 20
            );
            return;

         case 1:
            screenX -= 157;
            break;

         case 2:
            screenX -= 169;
            break;

         case 3:
            screenX -= 181;
            break;

         default:
            return;
      }

      g.drawImage(iconImage, screenX, screenY + 32 - 12, 20);
   }

      /**
       * Draws an icon at the specified coordinates.
       */
      private void drawIcon(Graphics g, int x, int y) {
      // The square is one icon height wide and centred in the 32-pixel row. For example, with
      // height 12 it starts at y + 10 and shows strip column 111.
      g.setClip(x, y + (32 - iconImage.getHeight()) / 2, iconImage.getHeight(),
         iconImage.getHeight()
      );
      g.drawImage(iconImage, x - 111, y + (32 - iconImage.getHeight()) / 2, 20);
   }

      /**
       * Fills the rows from startY to endY with a vertical gradient.
       */
      private static void drawSkyGradient(Graphics g, int startY, int endY) {
      g.setClip(0, 0, 208, 208);
      int skyR = 0;
      int skyG = 0;
      int skyB = 0;
      int groundR = 0;
      int groundG = 0;
      int groundB = 0;

      switch (biomeIndex) {
         case 0:
            skyR = 139;
            skyG = 85;
            skyB = 17;
            groundR = 232;
            groundG = 180;
            groundB = 106;
            break;

         case 1:
            skyR = 81;
            skyG = 75;
            skyB = 42;
            groundR = 151;
            groundG = 151;
            groundB = 85;
            break;

         case 2:
            skyR = 62;
            skyG = 100;
            skyB = 172;
            groundR = 143;
            groundG = 204;
            groundB = 253;
            break;
      }

      // Each channel climbs by 1 per row until it reaches its ground value, then holds, so
      // channels stop at different rows. A biomeIndex outside 0..2 leaves all zero and fills
      // black.
      for (int y = startY; y < endY; y++) {
         g.setColor(skyR, skyG, skyB);
         if (groundR > skyR) {
            skyR++;
         }

         if (groundG > skyG) {
            skyG++;
         }

         if (groundB > skyB) {
            skyB++;
         }

         g.fillRect(0, y, 208, 1);
      }
   }

      /**
       * Draws the image of the cell.
       */
      private void drawCellImage(Graphics g, byte x, byte y, int stripX) {
      // The stripX picks the source x in the strip, and the cell position is converted to screen
      // space by subtracting the camera.
      g.setClip(x * 32 - offsetX, y * 32 - offsetY, 32, 32);
      g.drawImage(crosshairImage, x * 32 - offsetX - stripX, y * 32 - offsetY, 20);
   }

      /**
       * Draws the bottom messages.
       */
      private void drawSoftKeys(String leftText, String rightText) {
      // The anchors 36 and 40 equal Graphics BOTTOM|LEFT and BOTTOM|RIGHT. A null text is skipped.
      if (leftText != null) {
         this.drawWrappedText(leftText, 3, 205, 208, 208, 0, false, 36);
      }

      if (rightText != null) {
         this.drawWrappedText(rightText, 205, 205, 208, 208, 0, false, 40);
      }
   }

      /**
       * Tiles the backdrop image over the whole screen.
       */
      private void drawBackdrop(Graphics g) {
      g.setClip(0, 0, 208, 208);

      // The last tile in each direction may run past 208, and the full-screen clip cuts it.
      for (int x = 0; x < 208; x += backdropImage.getWidth()) {
         for (int y = 0; y < 208; y += backdropImage.getHeight()) {
            g.drawImage(backdropImage, x, y, 20);
         }
      }
   }

      /**
       * Draws the borders.
       */
      private void drawBorders(Graphics g, boolean fullView, int visibleRows) {
      // The non-full view centres a band of visibleRows. For example, 160 gives a top of 24, and
      // the gradient runs from row 24 up to, but not including, row 196.
      int yOffset = fullView ? 0 : (208 - visibleRows) / 2;
      int y;
      if (fullView) {
         y = 0;
      } else {
         y = (208 - visibleRows) / 2;
      }

      int height;
      if (fullView) {
         height = 208;
      } else {
         height = 208 - (208 - visibleRows) / 2 + 12;
      }
      drawSkyGradient(g, y, height);

      g.setClip(0, yOffset, 12, 12);
      g.drawImage(borderImage, 0, yOffset, 20);

      // The middle tiles show strip column 12. The corner at 196 is drawn after the loop so it
      // covers the last middle tile.
      for (int x = 12; x <= 196; x += 12) {
         g.setClip(x, yOffset, 12, 12);
         g.drawImage(borderImage, x - 12, yOffset, 20);
      }

      g.setClip(196, yOffset, 12, 12);
      g.drawImage(borderImage, 172, yOffset, 20);
      int sideEnd;
      if (fullView) {
         sideEnd = 208;
      } else {
         sideEnd = 208 - (208 - visibleRows) / 2;
      }

      int sideStart;
      if (fullView) {
         sideStart = 12;
      } else {
         sideStart = (208 - visibleRows) / 2 + 12;
      }

      // The side strips are 7 pixels wide and show strip column 79 on the left and 36 on the
      // right.
      for (int sideY = sideStart; sideY <= sideEnd; sideY += 12) {
         g.setClip(0, sideY, 7, 12);
         g.drawImage(borderImage, -79, sideY, 20);
         g.setClip(201, sideY, 7, 12);
         g.drawImage(borderImage, 165, sideY, 20);
      }

      int bottomOffset;
      if (fullView) {
         bottomOffset = 12;
      } else {
         bottomOffset = (208 - visibleRows) / 2;
      }

      // The bottom row shows strip columns 67, 55 and 43 for left, middle and right. With
      // visibleRows 160 it sits at y 184.
      g.setClip(0, 208 - bottomOffset, 12, 12);
      g.drawImage(borderImage, -67, 208 - bottomOffset, 20);

      for (int x = 12; x <= 196; x += 12) {
         g.setClip(x, 208 - bottomOffset, 12, 12);
         g.drawImage(borderImage, x - 55, 208 - bottomOffset, 20);
      }

      g.setClip(196, 208 - bottomOffset, 12, 12);
      g.drawImage(borderImage, 153, 208 - bottomOffset, 20);
   }

      /**
       * Draws a unit's rank marker.
       */
      private void drawUnitMarker(Graphics g, byte unitId, int screenX, int screenY) {
      // The && binds first. The marker shows for revealed units, or for ids 1..3 in modes 1 and
      // -2.
      if (getUnit(unitId).upgraded
         || (unitId == 1 || unitId == 2 || unitId == 3)
            && (gameMode == 1 || gameMode == -2)) {
         g.setClip(screenX + 32 - 12, screenY + 32 - 12, 12, 12);
         byte rankIndex;

         rankIndex = getUnit(unitId).rank;

         if (rankIndex > 3) {
            rankIndex = 3;
         }

      switch (rankIndex) {
         case -1:
            g.setClip(screenX + 32 - 12, screenY + 32 - 12, 12, 12);
            // Drawing at offsetY + 8 puts strip row 12 into the clip at offsetY + 20.
            g.drawImage(
               iconImage, screenX + 32 - 12 - 177, screenY + 32 - 24, 20
            );
            return;

         case 0:
            g.setClip(screenX + 32 - 12, screenY + 32 - 12, 12, 12);
            g.drawImage(
               iconImage, screenX + 32 - 12 - 177, screenY + 32 - 24, 20
            );
            return;

         case 1:
            screenX -= 157;
            break;

         case 2:
            screenX -= 169;
            break;

         case 3:
            screenX -= 181;
            break;

         default:
            return;
      }

      g.drawImage(iconImage, screenX, screenY + 32 - 12, 20);
      }
   }

      /**
       * Draw the health bar, scaled to 32 pixels from current against maximum health.
       */
      private void drawHealthBar(Graphics g, int screenX, int screenY, byte unitId) {
      g.setClip(screenX, screenY, 32, 2);
      int color = 6078729;
      if (getUnit(unitId).hostile) {
         color = 16646657;
      }

      g.setColor(color);
      int hp = getUnit(unitId).energy;
      if (getUnit(unitId).type != 17 && getUnit(unitId).rank <= 1) {
         // Integer maths multiplies by 100 before dividing so the percentage keeps its precision.
         // For example, 15 of 20 gives 1500 / 20 = 75, then 75 * 32 / 100 = 24 pixels.
         hp = hp * 100 / Unit.BASE_STATS[getUnit(unitId).type][3] * 32 / 100;
      } else if ((getUnit(unitId).type != 13
               || getUnit(unitId).type != 29
               || getUnit(unitId).type != 20)
            && getUnit(unitId).rank > 1) {
         switch (getUnit(unitId).type) {
            case 13:
               if (getUnit(unitId).rank == 2) {
                  hp = hp * 100 / Unit.RANK_STATS[0][2] * 32 / 100;
               } else {
                  hp = hp * 100 / Unit.RANK_STATS[1][2] * 32 / 100;
               }
               break;

            case 20:
               if (getUnit(unitId).rank == 2) {
                  hp = hp * 100 / Unit.RANK_STATS[4][2] * 32 / 100;
               } else {
                  hp = hp * 100 / Unit.RANK_STATS[5][2] * 32 / 100;
               }
               break;

            case 29:
               if (getUnit(unitId).rank == 2) {
                  hp = hp * 100 / Unit.RANK_STATS[2][2] * 32 / 100;
               } else {
                  hp = hp * 100 / Unit.RANK_STATS[3][2] * 32 / 100;
               }
         }
      } else {
         byte maxHp;
         // The map is indexed by row first, then column.
         switch (tileTypes[getUnit(unitId).tileX][getUnit(unitId).tileY]) {
            case 40:
            case 41:
            case 48:
            case 49:
               maxHp = 1;
               break;

            case 54:
               maxHp = 25;
               break;

            case 55:
               maxHp = 35;
               break;

            case 56:
            case 57:
            case 58:
            case 59:
               maxHp = 30;
               break;

            case 60:
               maxHp = 45;
               break;

            case 61:
            case 62:
            case 63:
               maxHp = 1;
               break;

            default:
               maxHp = 1;
         }

         // When maxHp is 1 the width becomes hp * 32. The 32x2 clip set at the top caps the fill
         // at 32 pixels.
         hp = hp * 100 / maxHp * 32 / 100;
      }

      g.fillRect(screenX, screenY, hp, 2);
   }

      /**
       * Draw the unit selection square and mark arrow.
       */
      private void drawLinkedSelection(Graphics g, byte fromId, byte toId) {
      // The 34-pixel rectangles sit 2 pixels outside the 32-pixel cell, and the inner and outer
      // pair make a 2-pixel border.
      int fromX = getUnit(fromId).pixelX - 2 - offsetX;
      int fromY = getUnit(fromId).pixelY - 2 - offsetY;
      g.setClip(0, 0, 208, 208);
      setTintColor(g);
      g.drawRect(fromX, fromY, 34, 34);
      g.drawRect(fromX - 1, fromY - 1, 36, 36);
      int toX = getUnit(toId).pixelX - 2 - offsetX;
      int toY = getUnit(toId).pixelY - 2 - offsetY;
      g.setClip(0, 0, 208, 208);
      setTintColor(g);
      g.drawRect(toX, toY, 34, 34);
      g.drawRect(toX - 1, toY - 1, 36, 36);
      // Each tick is drawn twice, one pixel apart, so it is 2 pixels thick. There is one per side
      // of the target.
      g.drawLine(toX - 6, toY + 18, toX + 2, toY + 18);
      g.drawLine(toX - 6, toY + 18 + 1, toX + 2, toY + 18 + 1);
      g.drawLine(toX + 32 + 2 + 6, toY + 18, toX + 32, toY + 18);
      g.drawLine(
         toX + 32 + 2 + 6, toY + 18 + 1, toX + 32, toY + 18 + 1
      );
      g.drawLine(toX + 18, toY - 6, toX + 18, toY + 2);
      g.drawLine(toX + 18 - 1, toY - 6, toX + 18 - 1, toY + 2);
      g.drawLine(toX + 18, toY + 32, toX + 18, toY + 36 + 6);
      g.drawLine(
         toX + 18 - 1, toY + 32, toX + 18 - 1, toY + 36 + 6
      );
   }

      /**
       * Draws a centered frame with a line leading in from each side.
       */
      private void drawFrame(Graphics g, int offsetY, int width, int height, int lineInset) {
      setTintColor(g);
      // The frame is centred horizontally. For example, width 100 puts its left edge at 54, and
      // the lines meet it at mid-height.
      g.drawLine(lineInset, offsetY - 2 + height / 2, (208 - width) / 2, offsetY - 2 + height / 2);
      g.drawRect((208 - width) / 2, offsetY - 2, width, height);
      g.drawLine(
         (208 - width) / 2 + width,
         offsetY - 2 + height / 2,
         208 - lineInset,
         offsetY - 2 + height / 2
      );
   }

      /**
       * Draws three icons with their counters in a centered row.
       */
      private void drawCounters(Graphics g, int countersY, byte firstCount, byte secondCount, byte thirdCount) {
      // The row spans six icon heights, with an icon and its number in each pair of slots. For
      // example, height 12 gives a start of (208 - 72) / 2 = 68.
      int rowStartX = (208 - 6 * iconImage.getHeight()) / 2;
      g.setClip(rowStartX, countersY, iconImage.getHeight(), iconImage.getHeight());
      g.drawImage(
         iconImage, rowStartX, countersY, 20
      );
      g.setClip(0, 0, 208, 208);
      ((BaseCanvas)this)
         .drawWrappedText(
            Integer.toString(firstCount), rowStartX + iconImage.getHeight() + 2, countersY + 3, 208, 208, 0, true, 20
         );
      // The icon drawn one height left of its clip shows strip column h. The third icon shows
      // column 2h.
      g.setClip(rowStartX + 2 * iconImage.getHeight(), countersY, iconImage.getHeight(), iconImage.getHeight());
      g.drawImage(
         iconImage,
         rowStartX + 2 * iconImage.getHeight() - iconImage.getHeight(),
         countersY,
         20
      );
      g.setClip(0, 0, 208, 208);
      ((BaseCanvas)this)
         .drawWrappedText(
            Integer.toString(secondCount), rowStartX + 3 * iconImage.getHeight() + 2, countersY + 3, 208, 208, 0, true, 20
         );
      g.setClip(rowStartX + 4 * iconImage.getHeight(), countersY, iconImage.getHeight(), iconImage.getHeight());
      g.drawImage(
         iconImage,
         rowStartX + 4 * iconImage.getHeight() - 2 * iconImage.getHeight(),
         countersY,
         20
      );
      g.setClip(0, 0, 208, 208);
      ((BaseCanvas)this)
         .drawWrappedText(
            Integer.toString(thirdCount),
            rowStartX + 4 * iconImage.getHeight() + iconImage.getHeight() + 2,
            countersY + 3,
            208,
            208,
            0,
            true,
            20
         );
   }

      /**
       * Sets the pulse color based on the frame tick.
       */
      private void setTintColor(Graphics graphics) {
      // frameTick & 15 runs 0..15, so the factor swings 8..0..7 over 16 ticks. 2039583 is
      // 0x1F1F1F, which puts the factor times 31 into every channel without carry (at most 248),
      // giving a grey pulse. For example, tick 3 gives 5 * 31 = 155 per channel.
      graphics.setColor(Math.abs((super.tick & 15) - 8) * 2039583);
   }

      /**
       * Sets the delay value from the mapSizeClass.
       */
      private static void resetTurnTimer() {
         // Any other mapSizeClass keeps the previous delay, and the initial 500000 lasts until this
         // runs.
         switch (mapSizeClass) {
            case 0:
               timeLimit = 2640;
               break;
            case 1:
               timeLimit = 6600;
               break;
            case 2:
               timeLimit = 10560;
         }
   }

      /**
       * Draws a blinking tile image.
       */
      private void drawTargetMarker(Graphics g, int screenX, int screenY, byte markedUnit) {
      if (isMissionTarget(markedUnit)
         && (gameMode == 1 || gameMode == -3 || gameMode == -2)) {
         g.setClip(screenX, screenY, 32, 32);
         // frameTick % 20 / 10 is 0 for ten ticks and 1 for the next ten, so the clip flips
         // between the 32-pixel frames at strip x 256 and 288.
         g.drawImage(crosshairImage, screenX - 256 - super.tick % 20 / 10 * 32, screenY, 20);
      }
   }

      /**
       * Draws the icon for own units that can move or attack.
       */
      private void drawStatusBadge(Graphics g, int screenX, int screenY, byte unitId) {
      // Only own units that still have an attack or a move get the badge, which is strip column
      // 99.
      if (!getUnit(unitId).hostile
         && (!getUnit(unitId).acted || !getUnit(unitId).moved)) {
         g.setClip(screenX, screenY + 32 - 12, 12, 12);
         g.drawImage(
            iconImage, screenX - 99, screenY + 32 - 12, 20
         );
      }
   }

      /**
       * Draws selection markers if the marker index matches.
       */
      private void drawSelectionMarks(Graphics g, int y, int rowIndex) {
      // Marks are drawn only on the row whose index matches the current screen state's entry.
      if (BaseCanvas.optionCursors[super.stateCode] == rowIndex) {
         setTintColor(g);
         drawArcMarker(
            g, BaseCanvas.markerInset, y, BaseCanvas.markerSize, BaseCanvas.markerSize, 2
         );
         // Sides 2 and 3 put the pieces at the left and right margins. Sides 0 and 1 put them
         // above and below the bar.
         drawArcMarker(
            g, 208 - BaseCanvas.markerInset - BaseCanvas.markerSize, y, BaseCanvas.markerSize, BaseCanvas.markerSize, 3
         );
      }
   }

      /**
       * Draws markers above and below the bar.
       */
      private void drawSideMarkers(Graphics g, int x) {
      setTintColor(g);
      drawArcMarker(
         g, x, BaseCanvas.menuTop - BaseCanvas.verticalMargin / 2, BaseCanvas.markerSize, BaseCanvas.markerSize, 0
      );
      drawArcMarker(g, x, BaseCanvas.menuTop + BaseCanvas.verticalMargin, BaseCanvas.markerSize, BaseCanvas.markerSize, 1);
   }

      /**
       * Draws a tapered arc marker piece.
       */
      private static void drawArcMarker(Graphics g, int markerX, int markerY, int markerWidth, int markerHeight, int markerSide) {
      // Callers set the tint first, so the colour is saved here and restored before the second
      // arc.
      int color = g.getColor();
      g.setColor(0);
      g.setClip(markerX, markerY, markerWidth, markerHeight);
      int arcX = markerX;
      int arcY = markerY;
      // The start angles are 225 for markerSide 0, 45 for 1, 315 for 2 and 135 for 3. Each fillArc then
      // sweeps a 90-degree wedge.
      int startAngle = 225 - (markerSide & 1) * 180;
      if (markerSide < 2) {
         arcX += markerWidth >> 1;
         if (markerSide == 1) {
            arcY += markerHeight - 1;
         }

         // The size is doubled only after setClip, so the clip keeps the caller's marker size
         // while the arc is twice as large and mostly clipped.
         markerHeight <<= 1;
      } else {
         startAngle += 90;
         arcY += markerHeight >> 1;
         if (markerSide == 3) {
            arcX += markerWidth - 1;
         }

         markerWidth <<= 1;
      }

      g.fillArc(
         arcX - markerWidth, arcY - markerHeight, markerWidth << 1, markerHeight << 1, startAngle, 90
      );
      g.setColor(color);
      // The clip moves up and left by one pixel with the same size, so the coloured arc sits one
      // pixel off the black one and leaves a dark edge.
      g.setClip(markerX - 1, markerY - 1, g.getClipWidth(), g.getClipHeight());
      g.fillArc(
         arcX - markerWidth - 1,
         arcY - markerHeight - 1,
         markerWidth << 1,
         markerHeight << 1,
         startAngle,
         90
      );
      // Leaves a full-screen clip for the next drawer.
      g.setClip(0, 0, 208, 208);
   }

   // Paints the screen that belongs to the canvas' current state.
   private void paintState(Graphics g) {
      // canvasGraphics is pointed at the context passed in, so helpers that draw through it use
      // the current one.
      if (super.graphics != g) {
         super.graphics = g;
      }

      // States without a case paint nothing.
      switch(super.stateCode) {
         case 0:
            this.paintSplash(super.graphics);
            return;
         case 1:
            this.drawMenuItems(super.graphics);
            return;
         case 2:
            // runScript runs each frame before the board layers. The layers then draw back to
            // front in this order, with the timer last so it sits on top.
            this.runScript((byte)0);
            this.drawScene(super.graphics);
            this.drawRange(super.graphics);
            this.scrollView(super.graphics);
            this.drawBottomBar(super.graphics);
            this.paintTimer(super.graphics);
            return;
         case 3:
            this.drawSummary(super.graphics);
            return;
         case 4:
            this.drawCharacterDialog(super.graphics);
            return;
         case 5:
            this.drawBattleStatus(super.graphics);
            return;
         case 6:
            this.drawLoadingScreen(super.graphics);
            return;
         case 7:
            this.drawCombatAnimation(super.graphics);
            return;
         case 8:
            // State 8 resets the selection and draws nothing.
            this.enterMainMenu();
            return;
         case 9:
            this.showSettings(super.graphics);
            return;
         case 10:
            this.drawExitGamePrompt(super.graphics);
            return;
         case 11:
            this.drawInfoMenu(super.graphics);
            return;
         case 12:
            this.drawInstructions(super.graphics);
            return;
         case 13:
            this.drawExtrasMenu(super.graphics);
            return;
         case 14:
            this.drawAbout(super.graphics);
            return;
         case 15:
            this.drawStarRecords(super.graphics);
            return;
         case 16:
            this.drawTimeAttackMenu(super.graphics);
            return;
         case 17:
            this.drawReplayMenu(super.graphics);
            return;
         case 18:
            this.drawDatabaseMenu(super.graphics);
            return;
         case 19:
            this.drawCampaignMenu(super.graphics);
            return;
         case 20:
            this.drawNewGamePrompt(super.graphics);
            return;
         case 21:
            this.drawMultiplayerMenu(super.graphics);
            return;
         case 22:
            this.drawCpuRandomMapSetup(super.graphics);
            return;
         case 23:
            this.drawTwoPlayerRandomMapSetup(super.graphics);
            return;
         case 24:
            this.drawMapOverview(super.graphics);
            return;
         case 25:
            this.showGameMenu(super.graphics);
            return;
         case 26:
            this.showConfirm(super.graphics);
            return;
         case 27:
            this.drawEndTurnConfirm(super.graphics);
            return;
         case 28:
            this.drawMissionBanner(super.graphics);
            return;
         case 29:
            this.drawSupportMenu(super.graphics);
            return;
         case 30:
            this.drawArtilleryStrike(super.graphics);
            return;
         case 31:
            this.animateUnitMove(super.graphics);
            return;
         case 32:
            this.drawEnemyTurnBanner(super.graphics);
            return;
         case 33:
            this.drawCursorMove(super.graphics);
            return;
         case 34:
            this.drawRecruitMenu(super.graphics);
            return;
         case 35:
            this.drawMessageBox(super.graphics);
            return;
         case 36:
            this.drawAirdrop(super.graphics);
            return;
         case 37:
            this.drawJetStrike(super.graphics);
            return;
         case 38:
            this.drawBomberRun(super.graphics);
            return;
         case 39:
            this.drawBattleOptions(super.graphics);
            return;
         case 40:
            this.drawFloatingMessage(super.graphics);
            return;
         case 41:
            this.drawUnitDestruction(super.graphics);
            return;
         case 42:
            this.drawHealAnimation(super.graphics);
            return;
         case 43:
            this.drawScriptedExplosion(super.graphics);
            return;
         case 44:
            this.drawMessageScreen(super.graphics);
            return;
         case 45:
            this.drawOnlineMenu(super.graphics);
            return;
         case 46:
            this.drawStarAwards(super.graphics);
            return;
         case 47:
            this.drawHeroRanks(super.graphics);
            return;
         case 48:
            this.drawTwoPlayerMapChoice(super.graphics);
            return;
         case 49:
            this.drawCpuMapChoice(super.graphics);
            return;
         case 50:
            this.drawStarsRequired(super.graphics);
            return;
         case 51:
            this.drawEndlessBattleIntro(super.graphics);
            return;
         case 52:
            this.drawSurvivalStatus(super.graphics);
            return;
         case 53:
         // States 53 and 56 share the same screen.
         case 56:
            this.drawUnitPanel(super.graphics);
            return;
         case 54:
            this.drawTacticsScreen(super.graphics);
            return;
         case 55:
            this.drawBlank(super.graphics);
            return;
         case 57:
            this.drawLanguageMenu(super.graphics);
            return;
         case 58:
            this.drawSurvivalMenu(super.graphics);
            return;
         case 59:
            this.drawSurvivalNewGamePrompt(super.graphics);
            return;
         case 60:
            this.drawArtilleryAim(super.graphics);
            return;
         case 61:
            this.drawBomberAim(super.graphics);
            return;
         case 62:
            this.drawJetStrikeAim(super.graphics);
            return;
         case 63:
            this.drawEditorSetup(super.graphics);
            return;
         case 64:
            this.drawEditorView(super.graphics);
            return;
         case 65:
            this.drawEditorMenu(super.graphics);
            return;
         case 66:
            this.drawTilePalette(super.graphics);
            return;
         case 67:
            this.drawEditorSlots(super.graphics);
            return;
         case 68:
            this.drawNameEntry(super.graphics);
            return;
         case 69:
            this.drawTextPanel(super.graphics);
            return;
         case 70:
            this.drawNameList(super.graphics);
            return;
         case 71:
            this.drawChallengeReceived(super.graphics);
            return;
         case 72:
            this.drawChallengeSetup(super.graphics);
            return;
         case 73:
            this.drawRecordList(super.graphics);
            return;
         case 74:
            this.drawMedalAward(super.graphics);
            return;
         case 75:
            this.drawEndingMessage(super.graphics);
            return;
         case 76:
            this.drawMusicPrompt(super.graphics);
            return;
         case 77:
            this.drawLanguagePrompt(super.graphics);
      }

   }

   // Draws the countdown as m:ss; delay counts frames, 22 of them make one second.
   private void paintTimer(Graphics g) {
      if (gameMode == 3) {
         if (playerTurn) {
            this.applyFont(super.currentFont, false);
            // Each paint of this branch takes one frame off delay, so the clock only runs while
            // this branch is painted.
            --timeLimit;
            // The clip is reset to the full 208×208 screen, since the layers painted before this
            // may have left a smaller one.
            g.setClip(0, 0, 208, 208);
            g.setColor(0);
            // The tint switches on once 20 or fewer whole seconds remain, that is delay below 462.
            if (timeLimit / 22 <= 20) {
               this.setTintColor(super.graphics);
            }

            // viewRows holds 16777215 while the timer text is drawn and is set back to 0 at the
            // end of every branch that changes it.
            super.shadowColor = 16777215;
            // Only on screen state 2 with tileY at 0 does the text go to the bottom row at y 188.
            // Every other case puts it on the top row at y 0.
            if (tileY == 0 && super.stateCode == 2) {
               // Seconds come from delay / 22 and are split into a tens and a units digit so they
               // always show two places. For example, delay 1500 gives 68 seconds, drawn as
               // "1:08".
               this.drawWrappedText("" + timeLimit / 22 / 60 + ":" + timeLimit / 22 % 60 / 10 + timeLimit / 22 % 60 % 10, 205, 188, 208, 208, 0, true, 40);
               String label = null;
               int index;
               String[] table;
               if (networkSide == 0) {
                  table = super.labels;
                  index = 147;
               } else {
                  table = super.labels;
                  index = 148;
               }

               label = table[index];
               this.drawWrappedText(label, 3, 188, 208, 208, 0, true, 36);
            } else {
               this.drawWrappedText("" + timeLimit / 22 / 60 + ":" + timeLimit / 22 % 60 / 10 + timeLimit / 22 % 60 % 10, 205, 0, 208, 208, 0, true, 24);
               String label = null;
               int index;
               String[] table;
               if (networkSide == 0) {
                  table = super.labels;
                  index = 147;
               } else {
                  table = super.labels;
                  index = 148;
               }

               label = table[index];
               this.drawWrappedText(label, 3, 0, 208, 208, 0, true, 20);
            }

            // Integer division makes this fire once fewer than 22 frames remain, on the same frame
            // the clock first reads 0:00, not at delay 0. Here pending actions are sent before the
            // interval is updated and the turn advances.
            if (timeLimit / 22 <= 0) {
               this.sendPendingActions();
               this.resetTurnTimer();
               this.nextTurn();
            }

            super.shadowColor = 0;
         } else {
            this.applyFont(super.currentFont, false);
            g.setClip(0, 0, 208, 208);
            g.setColor(0);
            super.shadowColor = 16777215;
            if (tileY == 0 && super.stateCode == 2) {
               this.drawWrappedText(super.labels[221], 205, 188, 208, 208, 0, true, 40);
               int index;
               String[] table;
               if (networkSide == 0) {
                  table = super.labels;
                  index = 147;
               } else {
                  table = super.labels;
                  index = 148;
               }

               String label = table[index];
               this.drawWrappedText(label, 3, 188, 208, 208, 0, true, 36);
            } else {
               this.drawWrappedText(super.labels[221], 205, 0, 208, 208, 0, true, 24);
               String label = null;
               if (gameMode == 2) {
                  int index;
                  String[] table;
                  if (playerTurn) {
                     table = super.labels;
                     index = 147;
                  } else {
                     table = super.labels;
                     index = 148;
                  }

                  label = table[index];
               } else {
                  int index;
                  String[] table;
                  if (networkSide == 0) {
                     table = super.labels;
                     index = 147;
                  } else {
                     table = super.labels;
                     index = 148;
                  }

                  label = table[index];
               }

               this.drawWrappedText(label, 3, 0, 208, 208, 0, true, 20);
            }

            super.shadowColor = 0;
         }
      } else if (gameMode == 2) {
         this.applyFont(super.currentFont, false);
         --timeLimit;
         g.setClip(0, 0, 208, 208);
         g.setColor(0);
         if (timeLimit / 22 <= 20) {
            this.setTintColor(super.graphics);
         }

         super.shadowColor = 16777215;
         if (tileY == 0 && super.stateCode == 2) {
            this.drawWrappedText("" + timeLimit / 22 / 60 + ":" + timeLimit / 22 % 60 / 10 + timeLimit / 22 % 60 % 10, 205, 188, 208, 208, 0, true, 40);
            String label = null;
            int index;
            String[] table;
            if (playerTurn) {
               table = super.labels;
               index = 147;
            } else {
               table = super.labels;
               index = 148;
            }

            label = table[index];
            this.drawWrappedText(label, 3, 188, 208, 208, 0, true, 36);
         } else {
            this.drawWrappedText("" + timeLimit / 22 / 60 + ":" + timeLimit / 22 % 60 / 10 + timeLimit / 22 % 60 % 10, 205, 0, 208, 208, 0, true, 24);
            String label = null;
            int index;
            String[] table;
            if (playerTurn) {
               table = super.labels;
               index = 147;
            } else {
               table = super.labels;
               index = 148;
            }

            label = table[index];
            this.drawWrappedText(label, 3, 0, 208, 208, 0, true, 20);
         }

         // Same expiry rule as in mode 3, but the turn advances without sending pending actions.
         if (timeLimit / 22 <= 0) {
            this.resetTurnTimer();
            this.nextTurn();
         }

         super.shadowColor = 0;
      } else if (gameMode <= GAME_MODE_HUMAN && timerActive) {
         this.applyFont(super.currentFont, false);
         --timeLimit;
         g.setClip(0, 0, 208, 208);
         g.setColor(0);
         if (timeLimit / 22 <= 20) {
            this.setTintColor(super.graphics);
         }

         super.shadowColor = 16777215;
         if (tileY == 0 && super.stateCode == 2) {
            this.drawWrappedText("" + timeLimit / 22 / 60 + ":" + timeLimit / 22 % 60 / 10 + timeLimit / 22 % 60 % 10, 205, 188, 208, 208, 0, true, 40);
         } else {
            this.drawWrappedText("" + timeLimit / 22 / 60 + ":" + timeLimit / 22 % 60 / 10 + timeLimit / 22 % 60 % 10, 205, 0, 208, 208, 0, true, 24);
         }

         // Fires once fewer than 22 frames remain. missionWon is cleared before message 36 is
         // shown.
         if (timeLimit / 22 <= 0) {
            missionWon = false;
            this.showMessage(36);
         }

         super.shadowColor = 0;
      }

   }

   /**
    * Each splash image is painted once. State 0 draws the intro image on white and moves to 1;
    * state 3 draws the second image on black and moves to 4. Any other viewColumns value draws
    * nothing.
    */
   private void paintSplash(Graphics g) {
      if (super.splashStep == 0) {
         g.setColor(16777215);
         g.fillRect(0, 0, 208, 208);
         // Anchor 3 centres the image on the screen midpoint (104, 104).
         g.drawImage(this.firstLogoImage, 104, 104, 3);
         super.splashStep = 1;
      }

      if (super.splashStep == 3) {
         g.setColor(0);
         g.fillRect(0, 0, 208, 208);
         g.drawImage(this.secondLogoImage, 104, 104, 3);
         super.splashStep = 4;
      }

   }

   /**
    * Animates actorIndex against targetIndex, using tileX as the tick counter. stateCode stays as
    * it is while the animation runs and is set to 2 when it ends.
    */
   private void drawHealAnimation(Graphics g) {
      if (animationsEnabled) {
         this.idle = false;
         this.drawScene(g);
         this.drawBottomBar(g);
         if (this.getUnit(this.targetIndex).hostile) {
            this.drawLinkedSelection(g, this.actorIndex, this.targetIndex);
            this.drawBottomBar(g);
            // While the active unit is present, only the scene and linked selection are drawn for
            // the first 44 ticks after lastTick. This early return leaves stateCode unchanged.
            if (this.lastTick + 44 > BaseCanvas.tick) {
               return;
            }
         }

         g.setClip(0, 0, 208, 208);
         int spriteY = 72;

         // Five banner copies are laid 76 pixels apart, from x -25 to 279. The whole row shifts 38
         // pixels on odd ticks.
         for(int bannerX = -25; bannerX <= 284; bannerX += 76) {
            g.drawImage(this.bannerImage, bannerX - BaseCanvas.tick % 2 / 1 * 38, 72, 20);
         }

         // map the unit kind to its sprite index
         if (this.getUnit(this.actorIndex).upgraded) {
            switch(this.getUnit(this.actorIndex).type) {
               case 9:
                  this.actorType = 7;
                  break;
               case 12:
                  this.actorType = 10;
                  break;
               case 13:
                  this.actorType = 1;
                  break;
               case 14:
                  this.actorType = 3;
                  break;
               case 15:
                  this.actorType = 5;
                  break;
               case 20:
                  this.actorType = 18;
                  break;
               case 23:
                  this.actorType = 21;
                  break;
               case 26:
                  this.actorType = 24;
                  break;
               case 29:
                  this.actorType = 27;
                  break;
               case 32:
                  this.actorType = 30;
            }
         }

         // Kinds missing from these tables, and unmarked units, keep the previous sprite index,
         // because these fields are static and are not reset here.
         if (this.getUnit(this.targetIndex).upgraded) {
            switch(this.getUnit(this.targetIndex).type) {
               case 9:
                  this.targetUnitType = 7;
                  break;
               case 12:
                  this.targetUnitType = 10;
                  break;
               case 13:
                  this.targetUnitType = 1;
                  break;
               case 14:
                  this.targetUnitType = 3;
                  break;
               case 15:
                  this.targetUnitType = 5;
                  break;
               case 20:
                  this.targetUnitType = 18;
                  break;
               case 23:
                  this.targetUnitType = 21;
                  break;
               case 26:
                  this.targetUnitType = 24;
                  break;
               case 29:
                  this.targetUnitType = 27;
                  break;
               case 32:
                  this.targetUnitType = 30;
            }
         }

         // Sprite indexes 7, 8 and 9 sit 3 pixels lower, at y 91 instead of 88.
         if (this.actorType != 9 && this.actorType != 7 && this.actorType != 8) {
            spriteY += 16;
         } else {
            spriteY += 19;
         }

         // The 32×32 clip exposes one frame of the sprite strip, which is shifted left by that
         // frame's offset.
         g.setClip(69, spriteY, 32, 32);
         // Unit.frameDelays entries are used as a modulus, so a zero entry would throw
         // ArithmeticException. On ticks divisible by the entry the sprite advances a frame;
         // otherwise the current frame offset is reused.
         if (BaseCanvas.tick % Unit.FRAME_DELAYS[this.actorType] == 0) {
            g.drawImage(this.unitImages[this.actorType], 69 - Unit.nextSideFrameOffset((byte)this.actorType, true), spriteY, 20);
         } else {
            g.drawImage(this.unitImages[this.actorType], 69 - Unit.sideFrameOffset(true), spriteY, 20);
         }

         if (this.getUnit(this.actorIndex).upgraded) {
            // The marker goes at y 88 whatever spriteY turned out to be.
            this.drawUnitMarker(g, this.actorIndex, 69, 88);
         }

         g.setClip(107, 88, 32, 32);
         if (BaseCanvas.tick % Unit.FRAME_DELAYS[this.targetUnitType] == 0) {
            g.drawImage(this.unitImages[this.targetUnitType], 107 - Unit.nextSideFrameOffset((byte)this.targetUnitType, false), 88, 20);
         } else {
            g.drawImage(this.unitImages[this.targetUnitType], 107 - Unit.sideFrameOffset(false), 88, 20);
         }

         if (this.getUnit(this.targetIndex).upgraded) {
            this.drawUnitMarker(g, this.targetIndex, 107, 88);
         }

         // Card frames are clipped to the same 32×32 box as the right-hand sprite.
         g.setClip(107, 88, 32, 32);
         int cardOffset;
         if (this.actorType == 7 || this.actorType == 8 || this.actorType == 9) {
            cardOffset = 99;
         } else {
            cardOffset = 131;
         }

         // The card strip flips between two frames 128 pixels apart every 10 ticks. With
         // cardOffset 131 and tileX 15 it is drawn at x 107 - 131 - 128 = -152.
         g.drawImage(this.crosshairImage, 107 - cardOffset - BaseCanvas.tick % 20 / 10 * 128, 88, 20);
         this.animY = 66;
         // The message climbs one pixel per frame from messageY up to y 66. Once it gets there,
         // or when there is no message, control returns to screen state 2.
         if (this.message != null && this.messageY > this.animY) {
            g.setClip(0, 0, 208, 208);
            g.setFont(super.currentFont);
            int color;
            // The colour alternates every tick, so the text blinks.
            if (BaseCanvas.tick % 2 == 0) {
               color = 12357140;
            } else {
               color = 7932171;
            }

            g.setColor(color);
            this.drawWrappedText(this.message, 145, this.messageY--, 208, 208, 0, true, 20);
         } else {
            this.idle = true;
            super.stateCode = 2;
         }

         // Hard cap: 88 ticks after lastTick the animation ends even if the message is still
         // scrolling.
         if (this.lastTick + 88 < BaseCanvas.tick) {
            this.idle = true;
            super.stateCode = 2;
         }

      } else {
         // With animationsEnabled off, the animation is skipped and the board screen comes straight back.
         super.stateCode = 2;
         this.idle = true;
      }
   }

    /**
     * Draws one combat exchange between actorIndex and targetIndex: sprites on the two slots, then
     * the coin phase, then the blow phase with a floating message. After that it switches to state
     * 41. Call it once per frame; the progress lives in animFrame, animStep and lastTick.
     */
    private void drawCombatAnimation(Graphics graphics) {
        if (animationsEnabled) {
            idle = false;
            this.drawScene(graphics);
            this.drawBottomBar(graphics);

            if (!this.getUnit(targetIndex).hostile) {
                this.drawLinkedSelection(graphics, actorIndex, targetIndex);
                this.drawBottomBar(graphics);
                // When targetIndex is not hostile, the linked selection is shown first. The
                // exchange then waits until 44 ticks after attackStartTick.
                if (attackStartTick + 44 > super.tick) {
                    return;
                }
            }

            for (int x = -25; x <= 284; x += 76) {
                // ticks % 2 / 1 * 38 is 0 on even ticks and 38 on odd ones, so the banner shifts
                // by half its 76 px step each frame. x runs -25, 51, 127, 203, 279, which gives
                // five copies across the 208 px width.
                graphics.drawImage(this.bannerImage, x - super.tick % 2 / 1 * 38, 72, 20);
            }

            // animY is the line at which the floating message below stops rising.
            animY = 0;

            byte leftType;
            byte rightType;
            byte leftUnit;
            byte rightUnit;
            // A hostile actor is drawn on the right, so the left and right roles swap. targetUnit
            // then follows whichever unit holds the right slot.
            if (!this.getUnit(actorIndex).hostile) {
                leftType = (byte) actorType;
                rightType = (byte) targetUnitType;
                leftUnit = actorIndex;
                rightUnit = targetIndex;
            } else {
                leftType = (byte) targetUnitType;
                rightType = (byte) actorType;
                leftUnit = targetIndex;
                rightUnit = actorIndex;
            }

            byte targetUnit = rightUnit;
            // A transformed unit's type is mapped to the sprite index drawn for it
            if (this.getUnit(actorIndex).upgraded) {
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
            } else if (this.getUnit(targetIndex).upgraded) {
                // This branch is reached only when the actor is not transformed, so if both units
                // are transformed, only the actor's type is remapped. This branch writes
                // targetUnitType and the type of the slot that holds targetIndex.
                switch (this.getUnit(targetIndex).type) {
                    case 9:
                        targetUnitType = leftType = 7;
                        break;
                    case 12:
                        targetUnitType = leftType = 10;
                        break;
                    case 13:
                        targetUnitType = leftType = 1;
                        break;
                    case 14:
                        targetUnitType = leftType = 3;
                        break;
                    case 15:
                        targetUnitType = leftType = 5;
                        break;
                    case 20:
                        targetUnitType = leftType = 18;
                        break;
                    case 23:
                        targetUnitType = leftType = 21;
                        break;
                    case 26:
                        targetUnitType = leftType = 24;
                        break;
                    case 29:
                        targetUnitType = leftType = 27;
                        break;
                    case 32:
                        targetUnitType = leftType = 30;
                }
                // targetIndex holds the left slot only when the actor is hostile.
                if (!this.getUnit(actorIndex).hostile) {
                    leftType = (byte) actorType;
                    rightType = (byte) targetUnitType;
                }
            }

            // A 48 or 49 tile is drawn behind the left unit, except when isAircraftUnit holds for
            // it.
            if ((tileTypes[this.getUnit(leftUnit).tileX][this.getUnit(leftUnit).tileY] == 48 || tileTypes[this.getUnit(leftUnit).tileX][this.getUnit(leftUnit).tileY] == 49) && !this.isAircraftUnit(leftUnit)) {
                graphics.setClip(31, 88, 32, 32);
                graphics.drawImage(this.terrainImage, 31 - this.getTileOffsetX(tileTypes[this.getUnit(leftUnit).tileX][this.getUnit(leftUnit).tileY]), 88 - this.getTileRowOffset((int) tileTypes[this.getUnit(leftUnit).tileX][this.getUnit(leftUnit).tileY]), 20);
            }

            if (!this.getUnit(actorIndex).upgraded && !this.getUnit(targetIndex).upgraded) {
                graphics.setClip(31, 88, 32, 32);
                // The animation frame is shown on ticks that are multiples of the type's frame
                // delay, and the base frame otherwise. A zero delay would throw
                // ArithmeticException.
                if (super.tick % Unit.FRAME_DELAYS[leftType] == 0) {
                    graphics.drawImage(this.unitImages[leftType], 31 - Unit.nextSideFrameOffset(leftType, true), 88, 20);
                } else {
                    graphics.drawImage(this.unitImages[leftType], 31 - Unit.sideFrameOffset(true), 88, 20);
                }
            } else {
                graphics.setClip(31, 88, 32, 32);
                if (super.tick % Unit.FRAME_DELAYS[leftType] == 0) {
                    graphics.drawImage(this.unitImages[leftType], 31 - Unit.nextSideFrameOffset(leftType, true), 88, 20);
                } else {
                    graphics.drawImage(this.unitImages[leftType], 31 - Unit.sideFrameOffset(true), 88, 20);
                }

                this.drawUnitMarker(graphics, actorIndex, 31, 88);
            }

            graphics.setClip(145, 88, 32, 32);
            if ((tileTypes[this.getUnit(targetUnit).tileX][this.getUnit(targetUnit).tileY] == 48 || tileTypes[this.getUnit(targetUnit).tileX][this.getUnit(targetUnit).tileY] == 49) && !this.isAircraftUnit(targetUnit)) {
                graphics.drawImage(this.terrainImage, 145 - this.getTileOffsetX(tileTypes[this.getUnit(targetUnit).tileX][this.getUnit(targetUnit).tileY]), 88 - this.getTileRowOffset((int) tileTypes[this.getUnit(targetUnit).tileX][this.getUnit(targetUnit).tileY]), 20);
            }

            graphics.setClip(145, 88, 32, 32);
            // Type 17 shows the tile under targetIndex instead of a sprite.
            if (rightType == 17) {
                graphics.drawImage(this.terrainImage, 145 - this.getTileOffsetX(tileTypes[this.getUnit(targetIndex).tileX][this.getUnit(targetIndex).tileY]), 88 - this.getTileRowOffset((int) tileTypes[this.getUnit(targetIndex).tileX][this.getUnit(targetIndex).tileY]), 20);
            } else if (super.tick % Unit.FRAME_DELAYS[rightType] == 0) {
                graphics.drawImage(this.unitImages[rightType], 145 - Unit.nextSideFrameOffset(rightType, false), 88, 20);
            } else {
                graphics.drawImage(this.unitImages[rightType], 145 - Unit.sideFrameOffset(false), 88, 20);
            }

            // Coin phase: one column offset from the animVariant row is used per frame. When the row
            // runs out, the blow phase starts through hitPhase. animVariant comes from randomInt(5),
            // so both offset tables need a row for every value that can return.
            if (leftType == actorType && shotPhase) {
                if (isRange(actorType, 1, 16) && animFrame < infantryFireFrames[animVariant].length) {
                    graphics.setClip(69, 88, 32, 32);
                    graphics.drawImage(this.fireImage, 69 - infantryFireFrames[animVariant][animFrame++], 88, 20);
                    if (animFrame >= infantryFireFrames[animVariant].length) {
                        shotPhase = false;
                        animFrame = 0;
                        hitPhase = true;
                    }
                } else if (isRange(actorType, 17, 36) && animFrame < vehicleFireFrames[animVariant].length) {
                    graphics.setClip(69, 88, 32, 32);
                    // This set is read 128 px further along the coin strip than the other set.
                    graphics.drawImage(this.fireImage, 69 - vehicleFireFrames[animVariant][animFrame++] - 128, 88, 20);
                    if (animFrame >= vehicleFireFrames[animVariant].length) {
                        shotPhase = false;
                        animFrame = 0;
                        hitPhase = true;
                    }
                }
            } else if (rightType == actorType && shotPhase) {
                if (isRange(actorType, 1, 16) && animFrame < infantryFireFrames[animVariant].length) {
                    graphics.setClip(107, 88, 32, 32);
                    // On the right side both offset sets are read 64 px further along the coin
                    // strip.
                    graphics.drawImage(this.fireImage, 107 - infantryFireFrames[animVariant][animFrame++] - 64, 88, 20);
                    if (animFrame >= infantryFireFrames[animVariant].length) {
                        shotPhase = false;
                        animFrame = 0;
                        hitPhase = true;
                    }
                } else if (isRange(actorType, 17, 36) && animFrame < vehicleFireFrames[animVariant].length) {
                    graphics.setClip(107, 88, 32, 32);
                    graphics.drawImage(this.fireImage, 107 - vehicleFireFrames[animVariant][animFrame++] - 64, 88, 20);
                    if (animFrame >= vehicleFireFrames[animVariant].length) {
                        shotPhase = false;
                        animFrame = 0;
                        hitPhase = true;
                    }
                }
            }

            // The hit effect plays in three passes chosen by animStep: on the right slot (x 145),
            // 16 px left of it (129) and 16 px right of it (161). Each pass steps through all four
            // hitFrameOffsets frames, so a full effect takes 3 × 4 = 12 frames before animStep reaches 3.
            if (leftType == actorType && hitPhase) {
                // This is the text x for the floating message. It is 107 when the left unit acts
                // and 69 when the right one does.
                messageX = 107;
                if (hitFrameOffsets.length > animFrame && animStep == 0) {
                    graphics.setClip(145, 88, 32, 32);
                    graphics.drawImage(this.blowImage, 145 - hitFrameOffsets[animFrame++], 88, 20);
                } else if (hitFrameOffsets.length > animFrame && animStep == 1) {
                    graphics.setClip(129, 88, 32, 32);
                    graphics.drawImage(this.blowImage, 129 - hitFrameOffsets[animFrame++], 88, 20);
                } else if (hitFrameOffsets.length > animFrame && animStep == 2) {
                    graphics.setClip(161, 88, 32, 32);
                    graphics.drawImage(this.blowImage, 161 - hitFrameOffsets[animFrame++], 88, 20);
                    // Refreshed on every frame of the last pass, so the 22-tick hold below counts
                    // from the final blow frame, not from the start of the effect.
                    lastTick = super.tick;
                }

                // The message rises one pixel per frame from messageY until it reaches animY. Its
                // colour alternates on every tick.
                if (message != null && messageY > animY) {
                    graphics.setClip(0, 0, 208, 208);
                    graphics.setFont(super.currentFont);
                    if (super.tick % 2 == 0) {
                        graphics.setColor(12357140);
                    } else {
                        graphics.setColor(7932171);
                    }

                    this.drawWrappedText(message, messageX, messageY--, 208, 208, 0, true, 20);
                }

                if (hitFrameOffsets.length <= animFrame) {
                    animFrame = 0;
                    ++animStep;
                }

                if (animStep != 3) {
                    return;
                }

                // Re-rolled on every frame of the hold, so the value kept is the one from the
                // frame the state changes. It picks the coin offset row for the next exchange.
                animVariant = this.randomInt(5);
                // Keeps the finished exchange on screen until more than 22 ticks have passed since
                // the last blow frame.
                if (super.tick <= lastTick + 22) {
                    return;
                }

                // Only animStep and animFrame are reset here. The hostile branch calls
                // resetCounters() instead.
                animStep = 0;
                animFrame = 0;
                super.stateCode = 41;
                // Once the exchange ends, a 48 or 49 tile under targetIndex reverts to 0, unless
                // isAircraftUnit holds for it, as in the hostile branch.
                if ((tileTypes[this.getUnit(targetIndex).tileX][this.getUnit(targetIndex).tileY] == 48 || tileTypes[this.getUnit(targetIndex).tileX][this.getUnit(targetIndex).tileY] == 49) && !this.isAircraftUnit(targetIndex)) {
                    tileTypes[this.getUnit(targetIndex).tileX][this.getUnit(targetIndex).tileY] = 0;
                }
            } else {
                if (rightType != actorType || !hitPhase) {
                    return;
                }

                messageX = 69;
                if (hitFrameOffsets.length > animFrame && animStep == 0) {
                    graphics.setClip(31, 88, 32, 32);
                    graphics.drawImage(this.blowImage, 31 - hitFrameOffsets[animFrame++], 88, 20);
                } else if (hitFrameOffsets.length > animFrame && animStep == 1) {
                    graphics.setClip(15, 88, 32, 32);
                    graphics.drawImage(this.blowImage, 15 - hitFrameOffsets[animFrame++], 88, 20);
                } else if (hitFrameOffsets.length > animFrame && animStep == 2) {
                    graphics.setClip(47, 88, 32, 32);
                    graphics.drawImage(this.blowImage, 47 - hitFrameOffsets[animFrame++], 88, 20);
                    lastTick = super.tick;
                }

                if (message != null && messageY > animY) {
                    graphics.setClip(0, 0, 208, 208);
                    graphics.setFont(super.currentFont);
                    if (super.tick % 2 == 0) {
                        graphics.setColor(12357140);
                    } else {
                        graphics.setColor(7932171);
                    }

                    this.drawWrappedText(message, messageX, messageY--, 208, 208, 0, true, 20);
                }

                if (hitFrameOffsets.length <= animFrame) {
                    animFrame = 0;
                    ++animStep;
                }

                if (animStep != 3) {
                    return;
                }

                animVariant = this.randomInt(5);
                if (super.tick <= lastTick + 22) {
                    return;
                }

                resetCounters();
                super.stateCode = 41;
                if ((tileTypes[this.getUnit(targetIndex).tileX][this.getUnit(targetIndex).tileY] == 48 || tileTypes[this.getUnit(targetIndex).tileX][this.getUnit(targetIndex).tileY] == 49) && !this.isAircraftUnit(targetIndex)) {
                    tileTypes[this.getUnit(targetIndex).tileX][this.getUnit(targetIndex).tileY] = 0;
                }
            }

        } else {
            // With animation off, the exchange is skipped: the tile reset and the move to state 41
            // happen on the first call.
            if ((tileTypes[this.getUnit(targetIndex).tileX][this.getUnit(targetIndex).tileY] == 48 || tileTypes[this.getUnit(targetIndex).tileX][this.getUnit(targetIndex).tileY] == 49) && !this.isAircraftUnit(targetIndex)) {
                tileTypes[this.getUnit(targetIndex).tileX][this.getUnit(targetIndex).tileY] = 0;
            }

            idle = false;
            resetCounters();
            super.stateCode = 41;
        }
    }

    /**
     * Draws the scrolling text page over a tiled background. Below it comes either the progress
     * bar or the stage 7 caption, and then the stage-specific runLoadingStep call.
     */
    private void drawLoadingScreen(Graphics graphics) {
        graphics.setClip(0, 0, 208, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 208, 208);

        this.applyFont(super.currentFont, false);
        this.applyFont(super.smallFont, false);
        graphics.setColor(16777215);
        graphics.setClip(0, 0, 208, 208);

        // Tiles backdropImage over the 208 × 208 screen. A zero-width or zero-height image
        // would never advance these loops.
        for (int x = 0; x < 208; x += this.backdropImage.getWidth()) {
            for (int y = 0; y < 208; y += this.backdropImage.getHeight()) {
                graphics.drawImage(this.backdropImage, x, y, 20);
            }
        }

        graphics.setClip(0, 0, 208, 208);
        this.applyFont(super.smallFont, true);
        graphics.setColor(16777215);

        super.shadowColor = 0;

        // The text area leaves a bar and two text lines free at the bottom. A negative return
        // means more text lies below the visible part.
        textHeight = this.drawWrappedText(super.labels[animX], 104, BaseCanvas.verticalMargin, 208, 208 - 2 * BaseCanvas.verticalMargin - 2 * super.lineHeight, firstVisibleLine, false, 17);

        setTintColor(graphics);

        // The down marker appears while text remains below, and the up marker appears once
        // scrollOffset is above 0.
        if (textHeight < 0) {
            drawArcMarker(graphics, 104 - super.lineHeight, 208 - BaseCanvas.verticalMargin - 2 * super.lineHeight, super.lineHeight, super.lineHeight, 1);
        }

        if (firstVisibleLine > 0) {
            drawArcMarker(graphics, 104, 208 - BaseCanvas.verticalMargin - 2 * super.lineHeight, super.lineHeight, super.lineHeight, 0);
        }

        // Stage 7 replaces the progress bar with texts[158].
        if (loadStep != 7) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 208 - BaseCanvas.verticalMargin, 208, super.lineHeight + 2);
            graphics.setColor(0);
            // The black fill is barWidth px wide, laid over the white strip.
            graphics.fillRect(0, 208 - BaseCanvas.verticalMargin - 1, barWidth, super.lineHeight);
        } else {
            setTintColor(graphics);
            this.drawWrappedText(super.labels[158], 104, 208, 208, 208, 0, true, 33);
        }

        super.shadowColor = 0;

        // Stages 1 to 6 each pass their own number. Stage 0, stage 7 and any other value call
        // nothing.
        switch (loadStep) {
            case 1:
                runLoadingStep(level, (byte) 1);
                break;
            case 2:
                runLoadingStep(level, (byte) 2);
                break;
            case 3:
                runLoadingStep(level, (byte) 3);
                break;
            case 4:
                runLoadingStep(level, (byte) 4);
                break;
            case 5:
                runLoadingStep(level, (byte) 5);
                break;
            case 6:
                runLoadingStep(level, (byte) 6);
        }
    }

    /**
     * Shows the end-of-level captions over the banner, timed from lastTick. After 66 ticks it
     * picks the next state, the submit path and the music.
     */
    private void drawMissionBanner(Graphics graphics) {
        this.drawScene(graphics);
        this.drawBottomBar(graphics);
        graphics.setClip(0, 0, 208, 208);

        for (int x = -25; x <= 284; x += 76) {
            graphics.drawImage(this.bannerImage, x - super.tick % 2 / 1 * 38, 72, 20);
        }

        String title = null;
        String levelText = null;
        String resultText = null;
        // Only gameMode values up to 3 assign these strings. gameOver later overrides levelText and
        // resultText.
        if (gameMode <= GAME_MODE_HUMAN) {
            title = super.labels[44];
            levelText = super.labels[21] + " " + turnNumber;
            resultText = super.labels[99];
        } else if (gameMode == 2) {
            // In gameMode 2 the level shown drops by one when it is not the player's turn.
            int shownTurn = playerTurn ? turnNumber : turnNumber - 1;
            title = super.labels[44];
            levelText = super.labels[21] + " " + shownTurn;
            if (playerTurn) {
                resultText = super.labels[143];
            } else {
                resultText = super.labels[144];
            }

            resultText = resultText + " " + super.labels[145];
        } else if (gameMode == 3) {
            title = super.labels[44];
            levelText = super.labels[21] + " " + turnNumber;
            // The text depends on playerTurn and networkSide together. Row 0 with playerTurn, or row
            // 1 without it, gives texts[143]; the other two cases give texts[144].
            if (playerTurn && networkSide == 0) {
                resultText = super.labels[143];
            } else if (!playerTurn && networkSide == 0) {
                resultText = super.labels[144];
            } else if (playerTurn && networkSide == 1) {
                resultText = super.labels[144];
            } else if (!playerTurn && networkSide == 1) {
                resultText = super.labels[143];
            }

            resultText = resultText + " " + super.labels[145];
        }

        if (gameOver) {
            levelText = super.labels[44] + " " + level;
            if (missionWon) {
                resultText = super.labels[27];
            } else {
                resultText = super.labels[141];
            }
        }

        graphics.setColor(0);
        // turnNumber == 1 shows three 22-tick captions: title, level, then result. Other values show
        // two. The comparisons are strict, so no caption is drawn on the exact boundary ticks.
        if (turnNumber == 1) {
            if (super.tick < lastTick + 22) {
                String suffix = null;
                if (gameMode <= GAME_MODE_HUMAN) {
                    suffix = Integer.toString(level);
                } else {
                    // Modes other than the classic ones replace the title with texts[146] and show
                    // no level suffix.
                    title = super.labels[146];
                    suffix = "";
                }

                this.applyFont(super.currentFont, false);
                graphics.setClip(0, 0, 208, 208);
                this.drawWrappedText(title.toUpperCase() + " " + suffix.toUpperCase(), 104, 91, 208, 208, 0, false, 17);
            }

            if (super.tick > lastTick + 22 && super.tick < lastTick + 44) {
                this.applyFont(super.currentFont, false);
                graphics.setClip(0, 0, 208, 208);
                this.drawWrappedText(levelText.toUpperCase(), 104, 91, 208, 208, 0, false, 17);
            }

            if (super.tick > lastTick + 44 && super.tick < lastTick + 66) {
                this.applyFont(super.currentFont, false);
                graphics.setClip(0, 0, 208, 208);
                this.drawWrappedText(resultText.toUpperCase(), 104, 91, 208, 208, 0, false, 17);
            }

            if (super.tick > lastTick + 66) {
                if (gameMode <= GAME_MODE_HUMAN) {
                    if (gameOver) {
                        if (missionWon) {
                            buildStatusMessages();
                        }

                        // Only gameMode -2 and 1 can reach state 74, and only with frameCounter
                        // above 0 and missionWon. Every other case releases resources and goes to
                        // state 3.
                        if (frameCounter > 0 && (gameMode == -2 || gameMode == 1) && missionWon) {
                            super.stateCode = 74;
                        } else {
                            releaseResources();
                            super.stateCode = 3;
                        }

                        // The running music is stopped before the success or failure track starts.
                        // Players that are null are skipped.
                        if (soundEnabled) {
                            if (soundPlayer != null) {
                                soundPlayer.stop();
                            }

                            if (missionWon) {
                                if (successMusic != null) {
                                    successMusic.play();
                                }
                            } else if (failedMusic != null) {
                                failedMusic.play();
                            }
                        }
                    } else {
                        super.stateCode = 2;
                    }
                } else {
                    // resetTurnTimer runs before the branch in every non-classic mode. When gameOver,
                    // sendSubmit comes before releaseResources.
                    resetTurnTimer();
                    if (gameOver) {
                        sendSubmit();
                        super.stateCode = 44;
                        releaseResources();
                    } else {
                        super.stateCode = 2;
                    }
                }
            }
        } else {
            if (super.tick < lastTick + 22) {
                this.applyFont(super.currentFont, false);
                graphics.setClip(0, 0, 208, 208);
                this.drawWrappedText(levelText.toUpperCase(), 104, 91, 208, 208, 0, false, 17);
            }

            if (super.tick > lastTick + 22) {
                this.applyFont(super.currentFont, false);
                graphics.setClip(0, 0, 208, 208);
                this.drawWrappedText(resultText.toUpperCase(), 104, 91, 208, 208, 0, false, 17);
            }

            if (super.tick > lastTick + 66) {
                if (gameMode <= GAME_MODE_HUMAN) {
                    if (gameOver) {
                        // Here status messages are built, and state 74 is chosen, without
                        // requiring missionWon.
                        buildStatusMessages();
                        if (frameCounter > 0 && (gameMode == -2 || gameMode == 1)) {
                            super.stateCode = 74;
                        } else {
                            releaseResources();
                            super.stateCode = 3;
                        }

                        if (soundEnabled) {
                            if (soundPlayer != null) {
                                soundPlayer.stop();
                            }

                            if (missionWon) {
                                if (successMusic != null) {
                                    successMusic.play();
                                }
                            } else if (failedMusic != null) {
                                failedMusic.play();
                            }
                        }
                    } else {
                        super.stateCode = 2;
                    }
                } else {
                    resetTurnTimer();
                    if (gameOver) {
                        sendSubmit();
                        super.stateCode = 44;
                        releaseResources();
                    } else {
                        super.stateCode = 2;
                    }
                }
            }
        }

    }

    /**
     * Shows texts[98] over the banner until 22 ticks past lastTick, then switches to state 2.
     * lastTick must be set on entry, or the caption is skipped.
     */
    private void drawEnemyTurnBanner(Graphics graphics) {
        this.drawScene(graphics);
        this.drawBottomBar(graphics);
        graphics.setClip(0, 0, 208, 208);

        for (int x = -25; x <= 284; x += 76) {
            graphics.drawImage(this.bannerImage, x - super.tick % 2 / 1 * 38, 72, 20);
        }

        graphics.setColor(0);
        if (super.tick < lastTick + 22) {
            this.applyFont(super.currentFont, false);
            graphics.setClip(0, 0, 208, 208);
            this.drawWrappedText(super.labels[98].toUpperCase(), 104, 91, 208, 208, 0, false, 17);
        }

        if (super.tick > lastTick + 22) {
            super.stateCode = 2;
        }
    }

    /**
     * Canvas for the game screens; the methods shown here paint the map overview and the info and
     * option panels onto a 208x208 area. Most state is static, so every instance shares it.
     */


    private void drawMapOverview(Graphics g) {
        g.setClip(0, 0, 208, 208);
        g.setColor(0x000000);
        g.fillRect(0, 0, 208, 208);
        // Draw background
        for (int x = 0; x < 208; x += 32) {
            for (int y = 0; y < 208; y += 32) {
                g.setClip(x, y, 32, 32);
                // Each 32x32 block is clipped before drawing, so the shifted background image can
                // never paint outside its own block.
                g.drawImage(terrainImage, x - getTileOffsetX(0), y - getTileRowOffset(0), 20);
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
                // where fogGrid is 0.
                if (((unitGrid[col][row] != 127 && unitTypeGrid[col][row] == 17) || (unitGrid[col][row] != 127 && isMissionTarget(unitGrid[col][row]) && gameMode == 1))
                        && fogGrid[col][row] == 0) {
                    g.setColor(0x069C99);
                    // The fill is one pixel smaller than the cell. drawRect with w-2 covers w-1
                    // pixels, so the outer outline lines up with the fill. The second rectangle
                    // sits one pixel further in.
                    g.fillRect(cellX, cellY, 194 / mapWidth - 1, (208 - 3 * lineHeight) / mapHeight - 1);
                    setTintColor(g);
                    g.drawRect(cellX, cellY, 194 / mapWidth - 2, (208 - 3 * lineHeight) / mapHeight - 2);
                    g.drawRect(cellX + 1, cellY + 1, 194 / mapWidth - 4, (208 - 3 * lineHeight) / mapHeight - 4);
                } else if (unitGrid[col][row] != 127 && !getUnit(unitGrid[col][row]).hostile) {
                    g.setColor(0x5CC109);
                    g.fillRect(cellX, cellY, 194 / mapWidth, (208 - 3 * lineHeight) / mapHeight);
                    g.setColor(0x000000);
                    // The outline starts at -1 and covers w+1 pixels. Its top and left edges
                    // therefore land on the neighbouring cell's last pixel, so adjacent cells
                    // share a single border line.
                    g.drawRect(cellX - 1, cellY - 1, 194 / mapWidth, (208 - 3 * lineHeight) / mapHeight);
                } else if (unitGrid[col][row] != 127 && getUnit(unitGrid[col][row]).hostile && fogGrid[col][row] == 0) {
                    g.setColor(0xFE0201);
                    g.fillRect(cellX, cellY, 194 / mapWidth, (208 - 3 * lineHeight) / mapHeight);
                    g.setColor(0x000000);
                    g.drawRect(cellX - 1, cellY - 1, 194 / mapWidth, (208 - 3 * lineHeight) / mapHeight);
                } else {
                    if (fogGrid[col][row] == 1) {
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
        applyFont(smallFont, false);
        g.setColor(0xFE0201);
        drawWrappedText(labels[83], 12, 208 - 2 * lineHeight, 208, 208, 0, true, 20);
        g.setColor(0x5CC109);
        drawWrappedText(labels[84], 196, 208 - 2 * lineHeight, 208, 208, 0, true, 24);
        g.setColor(0x069C99);
        drawWrappedText(labels[16], 104, 198, 208, 208, 0, true, 33);
        paintTimer(g);
    }

    private void drawMedalAward(Graphics g) {
        g.setClip(0, 0, 208, 208);
        g.setColor(0x000000);
        g.fillRect(0, 0, 208, 208);
        drawBorders(g, true, 0);
        applyFont(smallFont, false);
        g.setClip(0, 0, 208, 208);
        g.setColor(0x910B10);
        drawWrappedText(labels[192], 104, 7, 208, 208, 0, true, 17);
        g.setColor(0xFFFFFF);
        drawWrappedText(labels[193] + ":", 104, menuTop, 208, 208, 0, true, 17);
        setTintColor(g);
        // frameCounter is used as a 1-based index. It must be at least 1 and no more than
        // nameList.length, or this throws.
        drawWrappedText(nameList[frameCounter - 1], 104, menuTop + 1 * lineHeight, 208, 208, 0, true, 17);
        g.setColor(0xFFFFFF);
        drawWrappedText(labels[202], 104, menuTop + 3 * lineHeight, 208, 208, 0, false, 17);
        drawWrappedText(labels[23], 201, 201, 208, 208, 0, true, 40);
    }

    private void drawRecruitMenu(Graphics g) {
        drawScene(g);
        drawBottomBar(g);
        g.setClip(0, 0, 208, 208);
        drawBorders(g, false, 150);
        applyFont(smallFont, false);
        g.setClip(0, 0, 208, 208);
        g.setColor(0x95160D);
        drawWrappedText(labels[88], 104, 6 + 30, 208, 208, 0, true, 17);
        g.setColor(0xFFFFFF);
        drawWrappedText(labels[104] + " " + funds + " " + labels[105],
                104, 6 + 30 + 1 * lineHeight, 208, 208, 0, true, 17);
        drawSelectionMarks(g, 6 + 30 + 2 * lineHeight + 16, 0);

        int tileIndex = 0;
        String unitName = null;
        // The selections 0..9 map onto unitImages, Unit.BASE_STATS and Unit.COSTS_AND_REWARDS rows. Any other
        // value leaves tileIndex at 0 and unitName null.
        switch (selectedIndex) {
            case 0:
                tileIndex = 1;
                unitName = labels[106];
                break;
            case 1:
                tileIndex = 3;
                unitName = labels[107];
                break;
            case 2:
                tileIndex = 5;
                unitName = labels[108];
                break;
            case 3:
                tileIndex = 7;
                unitName = labels[109];
                break;
            case 4:
                tileIndex = 10;
                unitName = labels[110];
                break;
            case 5:
                tileIndex = 18;
                unitName = labels[111];
                break;
            case 6:
                tileIndex = 21;
                unitName = labels[112];
                break;
            case 7:
                tileIndex = 24;
                unitName = labels[113];
                break;
            case 8:
                tileIndex = 27;
                unitName = labels[114];
                break;
            case 9:
                tileIndex = 30;
                unitName = labels[115];
                break;
        }
        g.setColor(0xFFFFFF);
        g.setClip(88, 6 + 30 + 2 * lineHeight, 32, 32);
        g.drawImage(unitImages[tileIndex], 24, 6 + 30 + 2 * lineHeight, 20);
        g.setClip(0, 0, 208, 208);
        drawWrappedText(unitName, 104, 6 + 30 + 4 * lineHeight, 208, 208, 0, true, 33);
        drawCounters(g, 6 + 30 + 5 * lineHeight, Unit.BASE_STATS[tileIndex][3], Unit.BASE_STATS[tileIndex][4], Unit.BASE_STATS[tileIndex][5]);
        // The price turns dark red when funds cannot cover it.
        g.setColor(funds >= Unit.COSTS_AND_REWARDS[tileIndex][0] ? 0xFFFFFF : 0x910B10);
        drawWrappedText(labels[116] + " " + Unit.COSTS_AND_REWARDS[tileIndex][0] + " " + labels[105],
                104, 6 + 30 + 6 * lineHeight, 208, 208, 0, true, 17);
        g.setColor(0xFFFFFF);
        drawWrappedText(labels[88], 7, 186, 208, 208, 0, false, 36);
        drawWrappedText(labels[58], 201, 186, 208, 208, 0, false, 40);
    }

    private void drawSupportMenu(Graphics g) {
        drawScene(g);
        drawBottomBar(g);
        g.setClip(0, 0, 208, 208);
        drawBorders(g, false, 150);
        applyFont(smallFont, false);
        int availableFunds = 0;
        // This picks the balance that is shown and checked against the cost. In gameMode 2 the
        // balance depends on playerTurn, in gameMode 3 it is always firstSideFunds, and otherwise it is
        // funds.
        if (gameMode == 2) {
            availableFunds = playerTurn ? (int) firstSideFunds : (int) secondSideFunds;
        } else if (gameMode == 3) {
            availableFunds = firstSideFunds;
        } else {
            availableFunds = funds;
        }
        g.setClip(0, 0, 208, 208);
        g.setColor(0x95160D);
        drawWrappedText(labels[89], 104, 6 + 30, 208, 208, 0, true, 17);
        g.setColor(0xFFFFFF);
        drawWrappedText(labels[104] + " " + availableFunds + " " + labels[105],
                104, 6 + 30 + 1 * lineHeight, 208, 208, 0, true, 17);
        drawSelectionMarks(g, 104, 0);
        int costValue = 0;
        // gameMode 0 or 1 reads column 0 of Unit.SUPPORT_PRICES, and any higher mode reads column
        // 1. A selectedIndex outside 0..2 leaves the cost at 0.
        if (gameMode <= GAME_MODE_HUMAN) {
            switch (selectedIndex) {
                case 0:
                    costValue = Unit.SUPPORT_PRICES[0][0];
                    break;
                case 1:
                    costValue = Unit.SUPPORT_PRICES[1][0];
                    break;
                case 2:
                    costValue = Unit.SUPPORT_PRICES[2][0];
                    break;
            }
        } else {
            switch (selectedIndex) {
                case 0:
                    costValue = Unit.SUPPORT_PRICES[0][1];
                    break;
                case 1:
                    costValue = Unit.SUPPORT_PRICES[1][1];
                    break;
                case 2:
                    costValue = Unit.SUPPORT_PRICES[2][1];
                    break;
            }
        }
        int tileIndex = 0;
        switch (selectedIndex) {
            case 0:
                g.setClip(88, 6 + 30 + 2 * lineHeight, 32, 32);
                g.drawImage(artilleryImage, 88, 6 + 30 + 2 * lineHeight, 20);
                g.setColor(0xFFFFFF);
                g.setClip(0, 0, 208, 208);
                drawWrappedText(labels[100], 104, 6 + 30 + 4 * lineHeight, 208, 208, 0, true, 17);
                g.setColor(availableFunds >= costValue ? 0xFFFFFF : 0x910B10);
                drawWrappedText(labels[116] + " " + costValue + " " + labels[105],
                        104, 6 + 30 + 5 * lineHeight, 208, 208, 0, true, 17);
                break;
            case 1:
                tileIndex = 35;
                if (gameMode == 3) {
                    // In gameMode 3 the image variant follows networkSide, while in modes 2 and up
                    // it follows playerTurn. In mode 0 or 1 the ternary falls back to tileIndex,
                    // so the first variant stays.
                    tileIndex = networkSide == 0 ? 35 : 36;
                } else {
                    tileIndex = (gameMode > GAME_MODE_HUMAN && playerTurn) ? 35 : ((gameMode > GAME_MODE_HUMAN && !playerTurn) ? 36 : tileIndex);
                }
                g.setColor(0xFFFFFF);
                g.setClip(88, 6 + 30 + 2 * lineHeight, 32, 32);
                g.drawImage(unitImages[tileIndex], 88, 6 + 30 + 2 * lineHeight, 20);
                g.setClip(0, 0, 208, 208);
                drawWrappedText(labels[101], 104, 6 + 30 + 4 * lineHeight, 208, 208, 0, true, 17);
                g.setColor(availableFunds >= costValue ? 0xFFFFFF : 0x910B10);
                drawWrappedText(labels[116] + " " + costValue + " " + labels[105],
                        104, 6 + 30 + 5 * lineHeight, 208, 208, 0, true, 17);
                break;
            case 2:
                tileIndex = 33;
                if (gameMode == 3) {
                    tileIndex = networkSide == 0 ? 33 : 34;
                } else {
                    tileIndex = (gameMode > GAME_MODE_HUMAN && playerTurn) ? 33 : ((gameMode > GAME_MODE_HUMAN && !playerTurn) ? 34 : tileIndex);
                }
                g.setColor(0xFFFFFF);
                g.setClip(88, 6 + 30 + 2 * lineHeight, 32, 32);
                g.drawImage(unitImages[tileIndex], 88, 6 + 30 + 2 * lineHeight, 20);
                g.setClip(0, 0, 208, 208);
                drawWrappedText(labels[102], 104, 6 + 30 + 4 * lineHeight, 208, 208, 0, true, 17);
                g.setColor(availableFunds >= costValue ? 0xFFFFFF : 0x910B10);
                drawWrappedText(labels[116] + " " + costValue + " " + labels[105],
                        104, 6 + 30 + 5 * lineHeight, 208, 208, 0, true, 17);
                break;
        }
        g.setColor(0xFFFFFF);
        drawWrappedText(labels[42], 7, 186, 208, 208, 0, false, 36);
        drawWrappedText(labels[58], 201, 186, 208, 208, 0, false, 40);
        paintTimer(g);
    }

    private void drawBattleOptions(Graphics g) {
        drawScene(g);
        drawBottomBar(g);
        drawBorders(g, false, 150);
        g.setClip(0, 0, 208, 208);
        applyFont(smallFont, false);
        g.setColor(0x95160D);
        drawWrappedText(labels[49], 104, 6 + 30, 208, 208, 0, true, 17);
        g.setColor(0xFFFFFF);
        // Each option line shows one of two labels, depending on its flag.
        drawWrappedText(soundEnabled ? labels[55] : labels[118], 104, 29 + 2 * lineHeight, 208, 208, 0, true, 17);
        g.setColor(0xFFFFFF);
        drawWrappedText(vibrationEnabled ? labels[56] : labels[119], 104, 29 + 3 * lineHeight, 208, 208, 0, true, 17);
        g.setColor(0xFFFFFF);
        drawWrappedText(animationsEnabled ? labels[57] : labels[120], 104, 29 + 4 * lineHeight, 208, 208, 0, true, 17);
        g.setColor(0xFFFFFF);
        drawWrappedText(labels[40], 7, 179, 208, 208, 0, true, 36);
        drawWrappedText(labels[58], 201, 179, 208, 208, 0, true, 40);
        // Frame the option under the menu cursor
        switch (optionCursors[stateCode]) {
            case 0:
                drawFrame(g, 29 + 2 * lineHeight, (soundEnabled ? labels[55] : labels[118]).length() * frameCharWidth, frameHeight, 7);
                break;
            case 1:
                drawFrame(g, 29 + 3 * lineHeight, (vibrationEnabled ? labels[56] : labels[119]).length() * frameCharWidth, frameHeight, 7);
                break;
            case 2:
                drawFrame(g, 29 + 4 * lineHeight, (animationsEnabled ? labels[57] : labels[120]).length() * frameCharWidth, frameHeight, 7);
                break;
        }
        paintTimer(g);
    }

    /**
     * Game screen: map grids, viewport, in-game menus and the effect and unit
     * move animations.
     */

    private void drawBattleStatus(Graphics g) {
        g.setClip(0, 0, 208, 208);
        drawBorders(g, true, 0);
        g.setClip(0, 0, 208, 208);
        applyFont(smallFont, false);

        g.setColor(9770509);
        shadowColor = 0;
        drawWrappedText(labels[19], 104, 7, 208, 208, 0, true, 17);

        g.setColor(16777215);
        drawWrappedText(labels[58], 201, 201, 208, 208, 0, true, 40);

        drawWrappedText(labels[86], 7, 201, 208, 208, 0, true, 36);

    switch (selectedIndex) {
        case 0:
            g.setColor(16777215);
            drawWrappedText(labels[122], 104, 7 + 1 * lineHeight, 208, 208, 0, true, 17);
            drawSelectionMarks(g, 7 + 1 * lineHeight, 0);

            g.setColor(16777215);
      int roundShown = turnNumber;
            // In two-player mode the round only advances after the second player's turn.
            if (gameMode == 2) roundShown = playerTurn ? (int) turnNumber : (turnNumber - 1);

            drawWrappedText(labels[21] + " " + roundShown, 104, 7 + 2 * lineHeight, 208, 208, 0, true, 17);

            if (gameMode <= GAME_MODE_HUMAN) {
                drawWrappedText(labels[26] + " : " + funds, 104, 7 + 3 * lineHeight, 208, 208, 0, true, 17);
          } else if (gameMode == 2) {
        // In two-player mode the score of the player whose phase it is is shown. Modes above 2
        // always show the first player's score.
        short shownScore = playerTurn ? firstSideFunds : secondSideFunds;
        drawWrappedText(labels[26] + " : " + shownScore, 104, 7 + 3 * lineHeight, 208, 208, 0, true, 17);
      } else {
        drawWrappedText(labels[26] + " : " + firstSideFunds, 104, 7 + 3 * lineHeight, 208, 208, 0, true, 17);
            }

            drawWrappedText(labels[124] + " " + countPlayerUnits(), 104, 7 + 4 * lineHeight, 208, 208, 0, true, 17);

            drawWrappedText(labels[125] + " " + countEnemyUnits(), 104, 7 + 5 * lineHeight, 208, 208, 0, true, 17);
            if (biomeIndex == 0) {
        drawWrappedText(labels[127] + " " + labels[80], 104, 7 + 6 * lineHeight, 208, 208, 0, true, 17);
            } else if (biomeIndex == 1) {
        drawWrappedText(labels[127] + " " + labels[82], 104, 7 + 6 * lineHeight, 208, 208, 0, true, 17);
            } else if (biomeIndex == 2) {
        drawWrappedText(labels[127] + " " + labels[81], 104, 7 + 6 * lineHeight, 208, 208, 0, true, 17);
            }
            break;

        case 1:
            g.setColor(16777215);
            drawWrappedText(labels[123], 104, 7 + 1 * lineHeight, 208, 208, 0, true, 17);
            drawSelectionMarks(g, 7 + 1 * lineHeight, 0);

            g.setColor(16777215);
            // The box height with lineHeight 16 is 208 - 32 - 7 - 48 = 121 pixels. textRemaining
            // keeps drawText's result for the scroll markers.
            textHeight = drawWrappedText(dialogPages[0], 10, 7 + 2 * lineHeight, 208 - lineHeight, 208 - 2 * lineHeight - 7 - 3 * lineHeight, firstVisibleLine, false, 20);
            setTintColor(g);

            // drawText's result and textScroll each decide one marker, so both can appear at once.
            if (textHeight < 0) {
        drawArcMarker(g, 104 - markerSize, 208 - 2 * lineHeight, markerSize, markerSize, 1);
            }
            if (firstVisibleLine > 0) {
        drawArcMarker(g, 104, 208 - 2 * lineHeight, markerSize, markerSize, 0);
            }
            break;

        case 2:
            g.setColor(16777215);
            drawWrappedText(labels[132], 104, 7 + 1 * lineHeight, 208, 208, 0, true, 17);
            drawSelectionMarks(g, 7 + 1 * lineHeight, 0);

            g.setColor(16777215);
            if (messageText != null) {
                textHeight = drawWrappedText(messageText, 7, 7 + 2 * lineHeight, 208 - lineHeight, 208 - 2 * lineHeight - 7 - 3 * lineHeight, firstVisibleLine, false, 20);
                setTintColor(g);

                if (textHeight < 0) {
          drawArcMarker(g, 104 - markerSize, 208 - 2 * lineHeight, markerSize, markerSize, 1);
                }
                if (firstVisibleLine > 0) {
          drawArcMarker(g, 104, 208 - 2 * lineHeight, markerSize, markerSize, 0);
                }
            } else {
                // With no record text, labels[131] is shown centred in the same scrolling box.
                textHeight = drawWrappedText(labels[131], 104, 7 + 2 * lineHeight, 208 - lineHeight, 208 - 2 * lineHeight - 7 - 3 * lineHeight, firstVisibleLine, false, 17);
                setTintColor(g);

                if (textHeight < 0) {
          drawArcMarker(g, 104 - markerSize, 208 - 2 * lineHeight, markerSize, markerSize, 1);
                }
                if (firstVisibleLine > 0) {
          drawArcMarker(g, 104, 208 - 2 * lineHeight, markerSize, markerSize, 0);
                }
            }
            break;

        default:
            break;
    }

        shadowColor = 0;
        paintTimer(g);
    }

    private void showSettings(Graphics g) {
        g.setClip(0, 0, 208, 208);
        drawBackdrop(g);
        applyFont(smallFont, false);

        g.setColor(16777215);

        shadowColor = 0;

        g.setClip(0, 0, 208, 208);

        g.setColor(16777215);
        if (soundEnabled) {
      drawWrappedText(labels[55], 104, menuTop, 208, 208, 0, true, 17);
        } else {
      drawWrappedText(labels[118], 104, menuTop, 208, 208, 0, true, 17);
        }

        g.setColor(16777215);
        if (vibrationEnabled) {
      drawWrappedText(labels[56], 104, menuTop + lineHeight, 208, 208, 0, true, 17);
        } else {
      drawWrappedText(labels[119], 104, menuTop + lineHeight, 208, 208, 0, true, 17);
        }

        g.setColor(16777215);
        if (animationsEnabled) {
      drawWrappedText(labels[57], 104, menuTop + 2 * lineHeight, 208, 208, 0, true, 17);
        } else {
      drawWrappedText(labels[120], 104, menuTop + 2 * lineHeight, 208, 208, 0, true, 17);
        }

        // Greyed out when there is no more than one unit.
        g.setColor(Unit.LANGUAGES.length > 1 ? 16777215 : 9608092);
        drawWrappedText(labels[117], 104, menuTop + 3 * lineHeight, 208, 208, 0, true, 17);

        g.setColor(16777215);

        drawSoftKeys(labels[40], labels[58]);

        shadowColor = 0;
        // The frame width comes from the label actually shown, the on or the off variant, times
        // frameCharWidth, so it matches that text's length.
        switch (optionCursors[stateCode]) {
            case 0:
                if (soundEnabled) {
          drawFrame(g, menuTop, labels[55].length() * frameCharWidth, frameHeight, 0);
                } else {
          drawFrame(g, menuTop, labels[118].length() * frameCharWidth, frameHeight, 0);
                }
                break;
            case 1:
                if (vibrationEnabled) {
          drawFrame(g, menuTop + lineHeight, labels[56].length() * frameCharWidth, frameHeight, 0);
                } else {
          drawFrame(g, menuTop + lineHeight, labels[119].length() * frameCharWidth, frameHeight, 0);
                }
                break;
            case 2:
                if (animationsEnabled) {
          drawFrame(g, menuTop + 2 * lineHeight, labels[57].length() * frameCharWidth, frameHeight, 0);
                } else {
          drawFrame(g, menuTop + 2 * lineHeight, labels[120].length() * frameCharWidth, frameHeight, 0);
                }
                break;
            case 3:
                drawFrame(g, menuTop + 3 * lineHeight, labels[117].length() * frameCharWidth, frameHeight, 0);
                break;
            default:
                return;
        }
    }

    private void showGameMenu(Graphics g) {
        drawFloor(g);
        drawUnits(g);
        drawBorders(g, false, 190);
        g.setClip(0, 0, 208, 208);
        applyFont(smallFont, false);

        // Menu rows start at 9 + frameHeight, one lineHeight apart, and optionCursors picks which row
        // gets the frame.
        int top = 9 + frameHeight;
        g.setColor(16777215);
        drawWrappedText(labels[87], 104, top, 208, 208, 0, true, 17);
        drawWrappedText(labels[88], 104, top + 1 * lineHeight, 208, 208, 0, true, 17);
        drawWrappedText(labels[89], 104, top + 2 * lineHeight, 208, 208, 0, true, 17);
        drawWrappedText(labels[90], 104, top + 3 * lineHeight, 208, 208, 0, true, 17);
        drawWrappedText(labels[49], 104, top + 4 * lineHeight, 208, 208, 0, true, 17);
        drawWrappedText(labels[24], 104, top + 5 * lineHeight, 208, 208, 0, true, 17);
        drawWrappedText(labels[58], 201, 199, 208, 208, 0, true, 40);

        switch (optionCursors[stateCode]) {
            case 0:
                drawFrame(g, top, labels[87].length() * frameCharWidth, frameHeight, 7);
                break;
            case 1:
                drawFrame(g, top + 1 * lineHeight, labels[88].length() * frameCharWidth, frameHeight, 7);
                break;
            case 2:
                drawFrame(g, top + 2 * lineHeight, labels[89].length() * frameCharWidth, frameHeight, 7);
                break;
            case 3:
                drawFrame(g, top + 3 * lineHeight, labels[90].length() * frameCharWidth, frameHeight, 7);
                break;
            case 4:
                drawFrame(g, top + 4 * lineHeight, labels[49].length() * frameCharWidth, frameHeight, 7);
                break;
            case 5:
                drawFrame(g, top + 5 * lineHeight, labels[24].length() * frameCharWidth, frameHeight, 7);
                break;
            default:
                break;
        }
        paintTimer(g);
    }

    private void drawMessageBox(Graphics g) {
        drawFloor(g);
        drawUnits(g);
        drawBorders(g, false, 150);
        g.setClip(0, 0, 208, 208);
        applyFont(smallFont, false);

        g.setColor(9770509);
        drawWrappedText(labels[134], 104, 36, 208, 208, 0, true, 17);

        g.setColor(16777215);
        // The message box is 104 wide, centred on x 104, and ends above the markers drawn at 179 -
        // markerSize.
        textHeight = drawWrappedText(noticeText, 104, 36 + lineHeight, 104, 143 - lineHeight - markerSize, firstVisibleLine, false, 17);
        drawWrappedText(labels[58], 201, 179, 208, 208, 0, true, 40);
        setTintColor(g);

        if (firstVisibleLine > 0) {
      drawArcMarker(g, 104 - markerSize, 179 - markerSize, markerSize, markerSize, 1);
        }
        if (textHeight < 0) {
      drawArcMarker(g, 104, 179 - markerSize, markerSize, markerSize, 0);
        }
        paintTimer(g);
    }

    private void showConfirm(Graphics g) {
        drawFloor(g);
        drawUnits(g);
        drawBorders(g, false, 110);
        g.setClip(0, 0, 208, 208);
        applyFont(smallFont, false);

        g.setColor(9770509);
        drawWrappedText(labels[92], 104, 54, 208, 208, 0, true, 17);
        drawWrappedText(labels[93], 104, 54 + lineHeight, 208, 208, 0, true, 17);

        g.setColor(16777215);
        drawWrappedText(labels[53], 104, 54 + 3 * lineHeight, 208, 208, 0, true, 17);
        drawWrappedText(labels[54], 104, 54 + 4 * lineHeight, 208, 208, 0, true, 17);

        switch (optionCursors[stateCode]) {
            case 0:
                drawFrame(g, 54 + 3 * lineHeight, labels[53].length() * frameCharWidth, frameHeight, 7);
                break;
            case 1:
                drawFrame(g, 54 + 4 * lineHeight, labels[54].length() * frameCharWidth, frameHeight, 7);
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
    private void drawArtilleryStrike(Graphics g) {
        // The shake adds randomInt(32) - 16 on each axis. The clamps below keep the 208-pixel
        // view inside the world.
        offsetX += randomInt(32) - 16;
        offsetY += randomInt(32) - 16;
        if (offsetX < 0) {
            offsetX = 0;
        }
        if (offsetY < 0) {
            offsetY = 0;
        }
        if (offsetX + 208 > mapPixelWidth) {
            offsetX = mapPixelWidth - 208;
        }
        if (offsetY + 208 > mapPixelHeight) {
            offsetY = mapPixelHeight - 208;
        }
        drawFloor(g);

        // While animStep is 0..3 the effect is drawn on the current cell. At 4 the frame only
        // resets the step and moves to the next x,y pair, so each cell takes four drawn frames
        // plus one advancing frame.
        if (animStep < 4) {
            g.setClip(blastCells.get(animPhase) * 32 - offsetX, blastCells.get(animPhase + 1) * 32 - offsetY, 32, 32);
            // The effect sheet has four 32-pixel frames side by side, and tick % 8 / 2 holds
            // each for two ticks. For example, tick 5 gives frame 2, drawn 64 pixels left so
            // the clip shows it.
            g.drawImage(blowImage, blastCells.get(animPhase) * 32 - tick % 8 / 2 * 32 - offsetX, blastCells.get(animPhase + 1) * 32 - offsetY, 0);

            // && binds tighter than ||, so the unitTypeGrid check against 17 limits only the 54..63
            // test. Tiles matching 0, 2..12 or 48..52 become tile 52 whatever their flags.
            if (tileTypes[blastCells.get(animPhase)][blastCells.get(animPhase + 1)] == 0
                    || isRange(tileTypes[blastCells.get(animPhase)][blastCells.get(animPhase + 1)], 2, 12)
                    || isRange(tileTypes[blastCells.get(animPhase)][blastCells.get(animPhase + 1)], 48, 52)
                    || isRange(tileTypes[blastCells.get(animPhase)][blastCells.get(animPhase + 1)], 54, 63)
                    && unitTypeGrid[blastCells.get(animPhase)][blastCells.get(animPhase + 1)] != 17) {
                tileTypes[blastCells.get(animPhase)][blastCells.get(animPhase + 1)] = 52;
                if (vibrationEnabled) {
                    SoundPlayer.vibrate(500);
                }
            }
            // Checking animStep == 1 applies the 20 damage once per cell, though the cell is drawn
            // four times.
            if (hasUnit(unitGrid[blastCells.get(animPhase)][blastCells.get(animPhase + 1)]) && animStep == 1) {
                getUnit(unitGrid[blastCells.get(animPhase)][blastCells.get(animPhase + 1)]).reduceEnergy((byte) 20);
                if (getUnit(unitGrid[blastCells.get(animPhase)][blastCells.get(animPhase + 1)]).energy <= 0) {
                    removeUnit(unitGrid[blastCells.get(animPhase)][blastCells.get(animPhase + 1)]);
                }
            }
            animStep++;
        } else {
            animStep = 0;
            animPhase += 2;
        }

        drawUnits(g);

        // Restoring the saved view each frame keeps the shake from drifting, since every frame's
        // random offset is applied to the same base position.
        offsetX = savedOffsetX;
        offsetY = savedOffsetY;

        // effectPath holds x,y pairs, so count is twice the number of cells. The effect ends once
        // brushTile passes the last pair.
        if (animPhase >= blastCells.size) {
            animPhase = 0;
            animStep = 0;
            stateCode = 2;
        }
    }

    /**
     * Moves the selected unit one animation step along moveBuffer, turning it
     * towards the next cell and drawing its trail. When the path or the
     * unit's moves run out, the unit is written into the grids at its end cell.
     */
    private void animateUnitMove(Graphics g) {
        // moveFinished stays false from here until the unit is written into the grids below.
        idle = false;
        drawFloor(g);
        drawUnits(g);
        drawFog(g);

        boolean noStep = true;
        // This block runs only while a full x,y pair remains at pathIndex and the unit has moves
        // left. Otherwise noStep stays true and the move is finished below.
        if (getUnit(movingUnit) != null && pathStep <= foundPath.size - 2 && getUnit(movingUnit).moves >= 1) {
            Unit mover = getUnit(movingUnit);
            byte prevX = mover.tileX;
            byte prevY = mover.tileY;
            // The tile coordinates jump to the target cell while the pixel position has not yet
            // reached it, and facing is set from that jump.
            if (foundPath.get(pathStep) * 32 != mover.pixelX) {
                mover.tileX = foundPath.get(pathStep);
            }
            if (foundPath.get(pathStep + 1) * 32 != mover.pixelY) {
                mover.tileY = foundPath.get(pathStep + 1);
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
            if (isRange(tileTypes[prevX][prevY], 24, 39) && mover.type != 31 && mover.type != 30) {
                mover.moves = 0;
            }

            // Once the pixel position reaches the current pair, the unit steps to the next pair
            // and its old cell is emptied.
            if (foundPath.get(pathStep) * 32 == mover.pixelX && foundPath.get(pathStep + 1) * 32 == mover.pixelY) {
                pathStep += 2;
                mover.spendMove();
                byte fromX = mover.tileX;
                byte fromY = mover.tileY;
                mover.tileX = foundPath.get(pathStep);
                mover.tileY = foundPath.get(pathStep + 1);
                // A vacated cell gets 127 in both grids, the same value the start cell gets when
                // the move ends.
                unitTypeGrid[fromX][fromY] = 127;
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
            g.setClip(trailX - offsetX, trailY - offsetY, 32, 32);
            // The trail sheet has three frames, each held four ticks. For example, tick 9
            // gives 9 % 12 / 4 = 2, shifting the strip 64 pixels left. Anchor 20 is Graphics.TOP |
            // Graphics.LEFT.
            g.drawImage(dustImage, trailX - offsetX - tick % 12 / 4 * 32, trailY - offsetY, 20);
            tileX = mover.tileX;
            tileY = mover.tileY;
            noStep = false;
        }

        // The move ends when nothing moved this frame, when moves are used up, or when the last
        // pair is reached. The end cell then gets the unit's kind in unitTypeGrid and its id in
        // unitGrid.
        if (noStep || getUnit(movingUnit).moves <= 0 || pathStep >= foundPath.size - 2) {
            // The start cell is cleared before the end cell is written, so a unit that never left
            // its start cell keeps its entry there.
            unitTypeGrid[moveStartX][moveStartY] = 127;
            unitGrid[moveStartX][moveStartY] = 127;
            unitTypeGrid[getUnit(movingUnit).tileX][getUnit(movingUnit).tileY] = getUnit(movingUnit).type;
            unitGrid[getUnit(movingUnit).tileX][getUnit(movingUnit).tileY] = getUnit(movingUnit).id;
            getUnit(movingUnit).moved = true;
            pathStep = 0;
            // Clearing the mover and pathIndex lets the next move start from the first pair.
            movingUnit = 0;
            stateCode = 2;
            idle = true;
        }
    }

    /**
     * Map game screen and its menus. Most fields are static, so every instance shares them. Each draw
     * method paints one menu state, and some of them set menuState to move on.
     */

   /**
    * Called once per frame while the view scrolls, and idle stays false until the view lands on
    * the target. For example, tileX 3 with offsetX 10 lands when cursorScreenX reaches 86.
    */
   private void drawCursorMove(Graphics graphics) {
      idle = false;
      drawScene(graphics);
      drawBottomBar(graphics);
      scrollView(graphics);
      // back to the map state once the view has reached the target tile
      if(tileX * 32 - offsetX == cursorScreenX && tileY * 32 - offsetY == cursorScreenY) {
         super.stateCode = 2;
         idle = true;
      }

   }

   private void drawUnitDestruction(Graphics graphics) {
      if(animationsEnabled) {
         drawScene(graphics);
         drawBottomBar(graphics);
         scrollView(graphics);
         // Draws one blast frame per call while the hit unit is dead and frames remain. hasUnit is
         // checked before every getUnit because the unit may already be removed.
         if(hitPhase && animFrame < frameOffsets.length && this.hasUnit(targetIndex) && this.getUnit(targetIndex).energy <= 0) {
            // blast frames slide through a 32x32 clip over the hit unit
            graphics.setClip(this.getUnit(targetIndex).pixelX - offsetX, this.getUnit(targetIndex).pixelY - offsetY, 32, 32);
            graphics.drawImage(this.blowImage, this.getUnit(targetIndex).pixelX - offsetX - frameOffsets[animFrame++], this.getUnit(targetIndex).pixelY - offsetY, 20);
            return;
         }

         // Reached when no blast frame was drawn this call, and this is where the dead unit is
         // removed. messageY 104 is the starting y of the rising message in drawFloatingMessage, which
         // is half of the 208-pixel screen.
         if(this.hasUnit(targetIndex) && this.getUnit(targetIndex).energy <= 0) {
            // The message survives the removal only for units flagged keepMessage.
            if(!this.getUnit(targetIndex).hostile) {
               message = null;
            }

            this.removeUnit(targetIndex);
            resetCounters();
            hitPhase = false;
            messageY = 104;
            super.stateCode = 40;
            idle = true;
            return;
         }

         resetCounters();
      } else {
         // Without animation the dead unit is removed at once, with the same state changes as
         // after the blast.
         if(this.hasUnit(targetIndex) && this.getUnit(targetIndex).energy <= 0) {
            if(!this.getUnit(targetIndex).hostile) {
               message = null;
            }

            this.removeUnit(targetIndex);
            resetCounters();
            hitPhase = false;
            messageY = 104;
            super.stateCode = 40;
            idle = true;
            return;
         }

         resetCounters();
      }

      // No unit died, so the message is dropped and play returns to state 2.
      message = null;
      hitPhase = false;
      super.stateCode = 2;
      idle = true;
   }

   private void drawScriptedExplosion(Graphics graphics) {
      idle = false;
      if(animationsEnabled) {
         drawScene(graphics);
         drawBottomBar(graphics);
         scrollView(graphics);
         if(animFrame < frameOffsets.length) {
            graphics.setClip(animX - offsetX, animY - offsetY, 32, 32);
            graphics.drawImage(this.blowImage, animX - offsetX - frameOffsets[animFrame++], animY - offsetY, 20);
            // animX and animY are pixel positions, and dividing by 32 gives the cell. For example,
            // animX 70 is column 2.
            byte hitUnit = unitGrid[animX / 32][animY / 32];
            // on the second to last frame the unit under the blast is removed from the map
            if(this.hasUnit(hitUnit) && animFrame == frameOffsets.length - 1) {
               // Every enemyList entry that refers to this unit is overwritten with 127, including
               // duplicates.
               for(int index = 0; index < this.enemyList.size; ++index) {
                  if(this.enemyList.get(index) == hitUnit) {
                     this.enemyList.set(index, 127);
                  }
               }

               // && binds before ||, so the unitTypeGrid test applies only to the 54 to 63 range.
               // Types 0, 2 to 12 and 48 to 52 become 52 whatever the flag is.
               if(tileTypes[animX / 32][animY / 32] == 0 || isRange((int)tileTypes[animX / 32][animY / 32], 2, 12) || isRange((int)tileTypes[animX / 32][animY / 32], 48, 52) || isRange((int)tileTypes[animX / 32][animY / 32], 54, 63) && unitTypeGrid[animX / 32][animY / 32] != 17) {
                  tileTypes[animX / 32][animY / 32] = 52;
                  if(vibrationEnabled) {
                     SoundPlayer.vibrate(500);
                  }
               }

               // These cell writes read the unit's tileX and tileY, and indexOfUnit needs the unit to
               // be present. So all of them must come before its slot in units is nulled.
               this.changeTile(this.getUnit(hitUnit).tileX, this.getUnit(hitUnit).tileY);
               unitTypeGrid[this.getUnit(hitUnit).tileX][this.getUnit(hitUnit).tileY] = 127;
               unitGrid[this.getUnit(hitUnit).tileX][this.getUnit(hitUnit).tileY] = 127;
               this.units[this.indexOfUnit(hitUnit)] = null;
            }

            return;
         }

         resetCounters();
      } else {
         resetCounters();
      }

      hitPhase = false;
      super.stateCode = 2;
      idle = true;
   }

   private void drawFloatingMessage(Graphics graphics) {
      if(animationsEnabled) {
         drawScene(graphics);
         drawBottomBar(graphics);
         scrollView(graphics);
         // the message floats upwards while the counter runs down
         if(message != null && messageY > 0) {
            graphics.setClip(0, 0, 208, 208);
            graphics.setFont(super.currentFont);
            setTintColor(graphics);
            this.drawWrappedText(message, 104, messageY--, 208, 208, 0, true, 17);
            return;
         }

         idle = true;
         message = null;
         resetCounters();
      } else {
         idle = true;
         resetCounters();
         message = null;
      }

      super.stateCode = 2;
   }

   private void drawEndTurnConfirm(Graphics graphics) {
      drawScene(graphics);
      drawBottomBar(graphics);
      drawBorders(graphics, false, 110);
      graphics.setClip(0, 0, 208, 208);
      this.applyFont(super.smallFont, false);
      graphics.setColor(9770509);
      this.drawWrappedText(super.labels[94], 104, 54, 208, 208, 0, true, 17);
      this.drawWrappedText(super.labels[93], 104, 54 + super.lineHeight, 208, 208, 0, true, 17);
      graphics.setColor(16777215);
      this.drawWrappedText(super.labels[53], 104, 54 + 3 * super.lineHeight, 208, 208, 0, true, 17);
      this.drawWrappedText(super.labels[54], 104, 54 + 4 * super.lineHeight, 208, 208, 0, true, 17);
      // menuRowMap turns the menu state into the highlighted row. The frame width is estimated as
      // label length times charWidth.
      switch(BaseCanvas.optionCursors[super.stateCode]) {
      case 0:
         this.drawFrame(graphics, 54 + 3 * super.lineHeight, super.labels[53].length() * BaseCanvas.frameCharWidth, BaseCanvas.frameHeight, 7);
         break;
      case 1:
         this.drawFrame(graphics, 54 + 4 * super.lineHeight, super.labels[54].length() * BaseCanvas.frameCharWidth, BaseCanvas.frameHeight, 7);
      }

      this.paintTimer(graphics);
   }

   private void drawInfoMenu(Graphics graphics) {
      graphics.setClip(0, 0, 208, 208);
      drawBackdrop(graphics);
      this.applyFont(super.smallFont, false);
      graphics.setColor(16777215);
      super.shadowColor = 0;
      this.drawWrappedText(super.labels[63], 104, BaseCanvas.menuTop, 208, 208, 0, true, 17);
      this.drawWrappedText(super.labels[62], 104, BaseCanvas.menuTop + 1 * super.lineHeight, 208, 208, 0, true, 17);
      this.drawWrappedText(super.labels[64], 104, BaseCanvas.menuTop + 2 * super.lineHeight, 208, 208, 0, true, 17);
      this.drawSoftKeys(super.labels[0], super.labels[58]);
      super.shadowColor = 0;
      switch(BaseCanvas.optionCursors[super.stateCode]) {
      case 0:
         this.drawFrame(graphics, BaseCanvas.menuTop, super.labels[63].length() * BaseCanvas.frameCharWidth, BaseCanvas.frameHeight, 0);
         break;
      case 1:
         this.drawFrame(graphics, BaseCanvas.menuTop + 1 * super.lineHeight, super.labels[62].length() * BaseCanvas.frameCharWidth, BaseCanvas.frameHeight, 0);
         break;
      case 2:
         this.drawFrame(graphics, BaseCanvas.menuTop + 2 * super.lineHeight, super.labels[64].length() * BaseCanvas.frameCharWidth, BaseCanvas.frameHeight, 0);
      }

   }

   private void drawMultiplayerMenu(Graphics graphics) {
      graphics.setClip(0, 0, 208, 208);
      drawBackdrop(graphics);
      this.applyFont(super.smallFont, false);
      graphics.setColor(16777215);
      super.shadowColor = 0;
      this.drawWrappedText(super.labels[73], 104, BaseCanvas.menuTop, 208, 208, 0, true, 17);
      this.drawWrappedText(super.labels[74], 104, BaseCanvas.menuTop + super.lineHeight, 208, 208, 0, true, 17);
      this.drawWrappedText(super.labels[149], 104, BaseCanvas.menuTop + 2 * super.lineHeight, 208, 208, 0, true, 17);
      this.drawWrappedText(super.labels[177], 104, BaseCanvas.menuTop + 3 * super.lineHeight, 208, 208, 0, true, 17);
      this.drawSoftKeys(super.labels[0], super.labels[58]);
      String serverHost = null;
      int serverPort = 0;

      // reads the application properties; the values are not used on this screen
      try {
         serverHost = GameMidlet.instance.getAppProperty("serverHost");
         // Integer.valueOf throws if serverPort is missing or not a number. The empty catch then
         // leaves serverPort at 0, although serverHost may already be set.
         serverPort = Integer.valueOf(GameMidlet.instance.getAppProperty("serverPort")).intValue();
      } catch (Exception exception) {
      }

      super.shadowColor = 0;
      switch(BaseCanvas.optionCursors[super.stateCode]) {
      case 0:
         this.drawFrame(graphics, BaseCanvas.menuTop, super.labels[73].length() * BaseCanvas.frameCharWidth, BaseCanvas.frameHeight, 0);
         break;
      case 1:
         this.drawFrame(graphics, BaseCanvas.menuTop + super.lineHeight, super.labels[74].length() * BaseCanvas.frameCharWidth, BaseCanvas.frameHeight, 0);
         break;
      case 2:
         this.drawFrame(graphics, BaseCanvas.menuTop + 2 * super.lineHeight, super.labels[149].length() * BaseCanvas.frameCharWidth, BaseCanvas.frameHeight, 0);
         break;
      case 3:
         this.drawFrame(graphics, BaseCanvas.menuTop + 3 * super.lineHeight, super.labels[177].length() * BaseCanvas.frameCharWidth, BaseCanvas.frameHeight, 0);
      }

   }

   private void drawOnlineMenu(Graphics graphics) {
      graphics.setClip(0, 0, 208, 208);
      drawBackdrop(graphics);
      this.applyFont(super.smallFont, false);
      graphics.setColor(16777215);
      super.shadowColor = 0;
      this.drawWrappedText(super.labels[157], 104, BaseCanvas.menuTop, 208, 208, 0, true, 17);
      this.drawWrappedText(super.labels[64], 104, BaseCanvas.menuTop + 1 * super.lineHeight, 208, 208, 0, true, 17);
      this.drawSoftKeys(super.labels[0], super.labels[58]);
      super.shadowColor = 0;
      switch(BaseCanvas.optionCursors[super.stateCode]) {
      case 0:
         this.drawFrame(graphics, BaseCanvas.menuTop, super.labels[157].length() * BaseCanvas.frameCharWidth, BaseCanvas.frameHeight, 0);
         break;
      case 1:
         this.drawFrame(graphics, BaseCanvas.menuTop + super.lineHeight, super.labels[64].length() * BaseCanvas.frameCharWidth, BaseCanvas.frameHeight, 0);
      }

   }

   private void drawNameEntry(Graphics graphics) {
      graphics.setClip(0, 0, 208, 208);
      drawBackdrop(graphics);
      this.applyFont(super.smallFont, false);
      graphics.setColor(16777215);
      super.shadowColor = 0;
      graphics.setColor(16777215);
      this.drawWrappedText(String.valueOf(this.nameChars[0]), 26, BaseCanvas.menuTop, 208, 208, 0, true, 20);
      this.drawWrappedText(String.valueOf(this.nameChars[1]), 52, BaseCanvas.menuTop, 208, 208, 0, true, 20);
      this.drawWrappedText(String.valueOf(this.nameChars[2]), 78, BaseCanvas.menuTop, 208, 208, 0, true, 20);
      this.drawWrappedText(String.valueOf(this.nameChars[3]), 104, BaseCanvas.menuTop, 208, 208, 0, true, 20);
      this.drawWrappedText(String.valueOf(this.nameChars[4]), 130, BaseCanvas.menuTop, 208, 208, 0, true, 20);
      this.drawWrappedText(String.valueOf(this.nameChars[5]), 156, BaseCanvas.menuTop, 208, 208, 0, true, 20);
      this.drawWrappedText(String.valueOf(this.nameChars[6]), 182, BaseCanvas.menuTop, 208, 208, 0, true, 20);
      // The side markers use the same 26-pixel step, so sideRows 0 lines up with the first letter
      // at x 26.
      this.drawSideMarkers(graphics, (BaseCanvas.subSelection + 1) * 26);
      graphics.setColor(16777215);
      this.drawSoftKeys(super.labels[0], super.labels[58]);
      super.shadowColor = 0;
   }

   private void drawNameList(Graphics graphics) {
      graphics.setClip(0, 0, 208, 208);
      drawBackdrop(graphics);
      this.applyFont(super.smallFont, false);
      graphics.setColor(16777215);
      super.shadowColor = 0;
      // cursorIndex falls back to 0 when there is no list or it points past the end.
      if(nameList == null || cursorIndex >= nameList.length) {
         cursorIndex = 0;
      }

      if(nameList != null) {
         // the player's own name is highlighted
         if(nameList[cursorIndex].equals(new String(this.nameChars))) {
            graphics.setColor(9505552);
         } else {
            graphics.setColor(16777215);
         }

         this.drawListItem(nameList[cursorIndex], BaseCanvas.menuTop, false, 0);
         int rowOffset = 1;

         int rowY;
         // Entries below the cursor are drawn until index reaches nameCount, which acts as the entry
         // count. Drawing also stops where a row would come within one line of the bottom edge.
         for(int index = cursorIndex + 1; index < nameCount && (rowY = BaseCanvas.menuTop + rowOffset++ * super.lineHeight) < 208 - super.lineHeight; ++index) {
            if(nameList[index].equals(new String(this.nameChars))) {
               graphics.setColor(9505552);
            } else {
               graphics.setColor(16777215);
            }

            this.drawListItem(nameList[index], rowY, false, 0);
         }

         rowOffset = 1;

         // Entries above the cursor go upward until a row's y would be negative.
         for(int index = cursorIndex - 1; index >= 0 && (rowY = BaseCanvas.menuTop - rowOffset++ * super.lineHeight) >= 0; --index) {
            if(nameList[index].equals(new String(this.nameChars))) {
               graphics.setColor(9505552);
            } else {
               graphics.setColor(16777215);
            }

            this.drawListItem(nameList[index], rowY, false, 0);
         }
      }

      graphics.setColor(16777215);
      this.drawSoftKeys(super.labels[0], super.labels[58]);
      super.shadowColor = 0;
      this.drawFrame(graphics, BaseCanvas.menuTop, 207, BaseCanvas.frameHeight, 0);
   }

   private void drawRecordList(Graphics graphics) {
      graphics.setClip(0, 0, 208, 208);
      drawBackdrop(graphics);
      this.applyFont(super.smallFont, false);
      graphics.setColor(16777215);
      super.shadowColor = 0;
      graphics.setColor(9505552);
      this.drawWrappedText(super.labels[189].toUpperCase(), 52, 0, 208, 208, 0, false, 17);
      this.drawWrappedText(super.labels[190].toUpperCase(), 156, 0, 208, 208, 0, false, 17);
      graphics.setColor(16777215);
      if(nameList != null && scores != null) {
         if(cursorIndex >= nameList.length) {
            cursorIndex = 0;
         }

         if(nameList[cursorIndex].equals(new String(this.nameChars))) {
            graphics.setColor(9505552);
         } else {
            graphics.setColor(16777215);
         }

         // Ranks are shown 1-based, and scores is indexed in step with nameList.
         this.drawListItem("<" + (cursorIndex + 1) + ">  " + nameList[cursorIndex], BaseCanvas.menuTop, true, scores[cursorIndex]);
         int rowOffset = 1;

         int rowY;
         for(int index = cursorIndex + 1; index < nameCount && (rowY = BaseCanvas.menuTop + rowOffset++ * super.lineHeight) < 208 - super.lineHeight; ++index) {
            if(nameList[index].equals(new String(this.nameChars))) {
               graphics.setColor(9505552);
            } else {
               graphics.setColor(16777215);
            }

            this.drawListItem("<" + (index + 1) + ">  " + nameList[index], rowY, true, scores[index]);
         }

         rowOffset = 1;

         // Upward rows stop two lines below the top so the column headings at y 0 stay clear.
         for(int index = cursorIndex - 1; index >= 0 && (rowY = BaseCanvas.menuTop - rowOffset++ * super.lineHeight) >= 0 + super.lineHeight * 2; --index) {
            if(nameList[index].equals(new String(this.nameChars))) {
               graphics.setColor(9505552);
            } else {
               graphics.setColor(16777215);
            }

            this.drawListItem("<" + (index + 1) + ">  " + nameList[index], rowY, true, scores[index]);
         }
      }

      graphics.setColor(16777215);
      this.drawWrappedText(super.labels[58], 208, 208, 208, 208, 0, false, 40);
      setTintColor(graphics);
      this.drawArcMarker(graphics, 104 - BaseCanvas.markerSize, 208 - super.lineHeight, BaseCanvas.markerSize, BaseCanvas.markerSize, 1);
      this.drawArcMarker(graphics, 104, 208 - super.lineHeight, BaseCanvas.markerSize, BaseCanvas.markerSize, 0);
      super.shadowColor = 0;
      this.drawFrame(graphics, BaseCanvas.menuTop, 207, BaseCanvas.frameHeight, 0);
   }

   private void drawChallengeReceived(Graphics graphics) {
      graphics.setClip(0, 0, 208, 208);
      drawBackdrop(graphics);
      this.applyFont(super.smallFont, false);
      graphics.setColor(16777215);
      super.shadowColor = 0;
      this.drawWrappedText(super.labels[184] + ": " + opponentName, 104, BaseCanvas.menuTop, 208, 208, 0, false, 17);
      this.drawWrappedText(super.labels[69] + ": " + mapNumber, 104, BaseCanvas.menuTop + 1 * super.lineHeight, 208, 208, 0, false, 17);
      graphics.setColor(16777215);
      this.drawSoftKeys(super.labels[0], super.labels[58]);
      super.shadowColor = 0;
   }

   private void drawChallengeSetup(Graphics graphics) {
      graphics.setClip(0, 0, 208, 208);
      drawBackdrop(graphics);
      this.applyFont(super.smallFont, false);
      graphics.setColor(16777215);
      super.shadowColor = 0;
      this.drawWrappedText(super.labels[191] + ": " + nameList[cursorIndex], 104, BaseCanvas.menuTop, 208, 208, 0, false, 17);
      this.drawWrappedText(super.labels[69], 104, BaseCanvas.menuTop + 1 * super.lineHeight, 208, 208, 0, false, 17);
      this.drawSelectionMarks(graphics, BaseCanvas.menuTop + 2 * super.lineHeight, 0);
      graphics.setColor(16777215);
      this.drawWrappedText(super.labels[69] + ": " + mapNumber, 104, BaseCanvas.menuTop + 2 * super.lineHeight, 208, 208, 0, false, 17);
      graphics.setColor(16777215);
      this.drawSoftKeys(super.labels[0], super.labels[58]);
      super.shadowColor = 0;
   }

   // draws a centered entry, or the entry and its value in two columns
   private void drawListItem(String text, int y, boolean withValue, int value) {
      // A null text draws nothing, with or without a value.
      if(text != null && !withValue) {
         this.drawWrappedText(text, 104, y, 208, 208, 0, true, 17);
      } else if(text != null && withValue) {
         this.drawWrappedText(text, 52, y, 208, 208, 0, true, 17);
         this.drawWrappedText("" + value, 156, y, 208, 208, 0, true, 17);
      }

   }

   private void drawStarsRequired(Graphics graphics) {
      graphics.setClip(0, 0, 208, 208);
      drawBackdrop(graphics);
      this.applyFont(super.smallFont, false);
      graphics.setColor(16777215);
      super.shadowColor = 0;
      // The icon sits at the right edge, 2 pixels in, in a square as wide as the image is tall. A
      // 16-pixel-tall image gives iconX 190. The text uses anchor 24 (TOP | RIGHT), so it ends
      // where the icon starts.
      int iconX = 208 - this.iconImage.getHeight() - 2;
      this.drawWrappedText(super.labels[163] + " " + displayValue + "x", iconX, BaseCanvas.menuTop + 1 * super.lineHeight, 208, 208, 0, true, 24);
      graphics.setClip(iconX, BaseCanvas.menuTop + 1 * super.lineHeight, this.iconImage.getHeight(), this.iconImage.getHeight());
      // The image is shifted 157 pixels left, so the clip shows it from column 157 onward.
      graphics.drawImage(this.iconImage, iconX - 157, BaseCanvas.menuTop + 1 * super.lineHeight, 20);
      // The clip must be restored here, or the next text would be cut to the icon square.
      graphics.setClip(0, 0, 208, 208);
      this.drawWrappedText(super.labels[164] + " " + totalStars() + "x", iconX, BaseCanvas.menuTop + 2 * super.lineHeight, 208, 208, 0, true, 24);
      graphics.setClip(iconX, BaseCanvas.menuTop + 2 * super.lineHeight, this.iconImage.getHeight(), this.iconImage.getHeight());
      graphics.drawImage(this.iconImage, iconX - 157, BaseCanvas.menuTop + 2 * super.lineHeight, 20);
      graphics.setClip(0, 0, 208, 208);
      this.drawWrappedText(super.labels[58], 208, 208, 208, 208, 0, false, 40);
      super.shadowColor = 0;
   }

   private void drawSurvivalStatus(Graphics graphics) {
      graphics.setClip(0, 0, 208, 208);
      drawBackdrop(graphics);
      this.applyFont(super.smallFont, false);
      graphics.setColor(16777215);
      super.shadowColor = 0;
      this.drawWrappedText(super.labels[167], 104, BaseCanvas.menuTop, 208, 208, 0, false, 17);
      this.drawWrappedText(super.labels[168] + ": " + enemyReserve, 104, BaseCanvas.menuTop + 2 * super.lineHeight, 208, 208, 0, false, 17);
      this.drawWrappedText(super.labels[169] + ": " + playerReserve, 104, BaseCanvas.menuTop + 3 * super.lineHeight, 208, 208, 0, false, 17);
      graphics.setClip(0, 0, 208, 208);
      // Menu kinds 13 and 19 swap the two softkey labels between the bottom-left (anchor 36) and
      // bottom-right (anchor 40) corners.
      if(BaseCanvas.returnStates[super.stateCode] == 13 || BaseCanvas.returnStates[super.stateCode] == 19) {
         this.drawWrappedText(super.labels[157], 0, 208, 208, 208, 0, false, 36);
         this.drawWrappedText(super.labels[58], 208, 208, 208, 208, 0, false, 40);
      } else {
         this.drawWrappedText(super.labels[58], 0, 208, 208, 208, 0, false, 36);
         this.drawWrappedText(super.labels[157], 208, 208, 208, 208, 0, false, 40);
      }

      super.shadowColor = 0;
   }

   private void drawSurvivalMenu(Graphics graphics) {
      graphics.setClip(0, 0, 208, 208);
      drawBackdrop(graphics);
      this.applyFont(super.smallFont, false);
      graphics.setColor(16777215);
      super.shadowColor = 0;
      this.drawWrappedText(super.labels[70], 104, BaseCanvas.menuTop, 208, 208, 0, true, 17);
      this.drawWrappedText(super.labels[71], 104, BaseCanvas.menuTop + super.lineHeight, 208, 208, 0, true, 17);
      this.drawSoftKeys(super.labels[0], super.labels[58]);
      super.shadowColor = 0;
      switch(BaseCanvas.optionCursors[super.stateCode]) {
      case 0:
         this.drawFrame(graphics, BaseCanvas.menuTop, super.labels[70].length() * BaseCanvas.frameCharWidth, BaseCanvas.frameHeight, 0);
         break;
      case 1:
         this.drawFrame(graphics, BaseCanvas.menuTop + super.lineHeight, super.labels[71].length() * BaseCanvas.frameCharWidth, BaseCanvas.frameHeight, 0);
      }

   }

    /**
     * Canvas that draws the menu, text and battle screens on a fixed 208x208 area (centre x is 104),
     * with 32-px map tiles. World pixels become screen pixels by subtracting cameraX and cameraY.
     */

	private void drawSurvivalNewGamePrompt(Graphics g) {
		g.setClip(0, 0, 208, 208);
		this.drawBackdrop(g);
		this.applyFont(super.largeFont, false);
		g.setColor(16777215);
		super.shadowColor = 0;
		// Anchor 17 is HCENTER|TOP, centring the text on x 104.
		this.drawWrappedText(super.labels[72], 104, 104, 208, 208, 0, false, 17);
		this.applyFont(super.smallFont, false);
		this.drawSoftKeys(super.labels[53], super.labels[54]);
		// Style is reset to 0 so the next routine starts from the default.
		super.shadowColor = 0;
	}
	private void drawEndlessBattleIntro(Graphics g) {
		g.setClip(0, 0, 208, 208);
		this.drawBackdrop(g);
		this.applyFont(super.smallFont, false);
		g.setColor(16777215);
		super.shadowColor = 0;
		this.drawWrappedText(super.labels[165], 104, BaseCanvas.menuTop, 208, 208, 0, false, 17);
		this.drawWrappedText(super.labels[166], 104, BaseCanvas.menuTop + 2 * super.lineHeight, 208, 208, 0, false, 17);
		// Appending to "" turns the int into its decimal string.
		this.drawWrappedText(new StringBuffer().append("").append(highestStage).toString(), 104, BaseCanvas.menuTop + 3 * super.lineHeight, 208, 208, 0, false, 17);
		g.setClip(0, 0, 208, 208);
		// Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, pinning these labels to the bottom
		// corners.
		this.drawWrappedText(super.labels[157], 0, 208, 208, 208, 0, false, 36);
		this.drawWrappedText(super.labels[58], 208, 208, 208, 208, 0, false, 40);
		super.shadowColor = 0;
	}
	private void drawAbout(Graphics g) {
		g.setClip(0, 0, 208, 208);
		this.drawBackdrop(g);
		this.applyFont(super.smallFont, false);
		g.setColor(16777215);
		super.shadowColor = 0;
		// getAppProperty reads MIDlet-Version from the descriptor. If it is absent, StringBuffer
		// appends the word "null".
		String title = new StringBuffer().append("Joint Task Force Strategy ").append(GameMidlet.instance.getAppProperty("MIDlet-Version")).append("\n-\n").append(super.labels[68]).toString();
		// The width of 184 leaves a 12-px margin each side. The height stops one line above the
		// bottom, where the soft-key label goes.
		textHeight = this.drawWrappedText(title, 104, BaseCanvas.menuTop, 184, 208 - BaseCanvas.menuTop - super.lineHeight, firstVisibleLine, false, 17);
		this.setTintColor(g);
		// Scroll indicators
		if (textHeight < 0) {
			this.drawArcMarker(g, 104 - BaseCanvas.markerSize, 208 - super.lineHeight, BaseCanvas.markerSize, BaseCanvas.markerSize, 1);
		}
		if (firstVisibleLine > 0) {
			this.drawArcMarker(g, 104, 208 - super.lineHeight, BaseCanvas.markerSize, BaseCanvas.markerSize, 0);
		}
		g.setClip(0, 0, 208, 208);
		g.setColor(16777215);
		this.drawWrappedText(super.labels[58], 208, 208, 208, 208, 0, false, 40);
		super.shadowColor = 0;
	}
	private void drawEndingMessage(Graphics g) {
		g.setClip(0, 0, 208, 208);
		this.drawBackdrop(g);
		this.applyFont(super.smallFont, false);
		super.shadowColor = 0;
		// Only outcome 1 and -4 draw a body. Any other value keeps the old textHeight for the
		// markers.
		if (gameMode == (byte)1) {
			g.setColor(16646657);
			this.drawWrappedText(super.labels[192], 104, 7, 208, 208, 0, false, 17);
			g.setColor(16777215);
			textHeight = this.drawWrappedText(super.labels[206], 104, BaseCanvas.menuTop + super.lineHeight, 184, 208 - BaseCanvas.menuTop - super.lineHeight, firstVisibleLine, false, 17);
		}
		if (gameMode == -4) {
			// With outcome -4, a statusX of 0 or less uses the same title as outcome 1 with body
			// 207. Otherwise title 141 and body 38 are shown.
			if (enemyReserve <= 0) {
				g.setColor(16646657);
				this.drawWrappedText(super.labels[192], 104, 7, 208, 208, 0, false, 17);
				g.setColor(16777215);
				textHeight = this.drawWrappedText(super.labels[207], 104, BaseCanvas.menuTop + super.lineHeight, 184, 208 - BaseCanvas.menuTop - super.lineHeight, firstVisibleLine, false, 17);
			} else {
				g.setColor(16646657);
				this.drawWrappedText(super.labels[141], 104, 7, 208, 208, 0, false, 17);
				g.setColor(16777215);
				textHeight = this.drawWrappedText(super.labels[38], 104, BaseCanvas.menuTop + super.lineHeight, 184, 208 - BaseCanvas.menuTop - super.lineHeight, firstVisibleLine, false, 17);
			}
		}
		this.setTintColor(g);
		// Scroll indicators
		if (textHeight < 0) {
			this.drawArcMarker(g, 104 - BaseCanvas.markerSize, 208 - super.lineHeight, BaseCanvas.markerSize, BaseCanvas.markerSize, 1);
		}
		if (firstVisibleLine > 0) {
			this.drawArcMarker(g, 104, 208 - super.lineHeight, BaseCanvas.markerSize, BaseCanvas.markerSize, 0);
		}
		g.setClip(0, 0, 208, 208);
		g.setColor(16777215);
		this.drawWrappedText(super.labels[58], 208, 208, 208, 208, 0, false, 40);
		super.shadowColor = 0;
	}
	private void drawTextPanel(Graphics g) {
		g.setClip(0, 0, 208, 208);
		this.drawBackdrop(g);
		this.applyFont(super.smallFont, false);
		g.setColor(16777215);
		super.shadowColor = 0;
		textHeight = this.drawWrappedText(noticeText, 104, BaseCanvas.menuTop, 184, 208 - BaseCanvas.menuTop - super.lineHeight, firstVisibleLine, false, 17);
		this.setTintColor(g);
		// Scroll indicators
		if (textHeight < 0) {
			this.drawArcMarker(g, 104 - BaseCanvas.markerSize, 208 - super.lineHeight, BaseCanvas.markerSize, BaseCanvas.markerSize, 1);
		}
		if (firstVisibleLine > 0) {
			this.drawArcMarker(g, 104, 208 - super.lineHeight, BaseCanvas.markerSize, BaseCanvas.markerSize, 0);
		}
		g.setClip(0, 0, 208, 208);
		g.setColor(16777215);
		this.drawWrappedText(super.labels[58], 208, 208, 208, 208, 0, false, 40);
		super.shadowColor = 0;
	}
	private void drawAirdrop(Graphics g) {
		this.drawScene(g);
		this.drawBottomBar(g);
		this.scrollView(g);
		int spriteIndex;
		switch (super.selectedIndex) {
		case 1 :
		case 3 :
		case 5 :
		case 7 :
		case 9 :
		case 10 :
		case 12 :
		case 13 :
		case 14 :
		case 15 :
		case 18 :
		case 20 :
		case 21 :
		case 23 :
		case 24 :
		case 26 :
		case 27 :
		case 29 :
		case 30 :
		case 32 :
			spriteIndex = 30;
			break;
		default :
			spriteIndex = 31;
			break;
		}
		if (purchasedArrival) {
			movingSpriteY = findStartCol() * 32;
			centerX = findStartRow();
			centerY = findStartCol();
			// Focus on the tile two ahead of the shot, or on the shot's own tile when two ahead
			// would pass mapWidth. For example, shotX 64 is tile 2, so the focus is tile 4 if
			// mapWidth is above 4.
			tileX = (byte) (movingSpriteX / 32 + 2 < mapWidth ? movingSpriteX / 32 + 2 : movingSpriteX / 32);
			tileY = centerY;
			// Until the cursor sits on the target row, park the shot one tile left of column 0 and
			// skip this frame.
			if (cursorScreenX != 0 && tileY * 32 != cursorScreenY + offsetY) {
				movingSpriteX = -32;
				return;
			}
		} else {
			movingSpriteY = centerY * 32;
			tileX = (byte) (movingSpriteX / 32 + 2 < mapWidth ? movingSpriteX / 32 + 2 : movingSpriteX / 32);
			tileY = centerY;
			if (cursorScreenX != 0 && tileY * 32 != cursorScreenY + offsetY) {
				movingSpriteX = -32;
				return;
			}
		}
		// Advance the shot toward the target tile, 8 px per frame
		if (movingSpriteX != centerX * 32 && movingSpriteX < centerX * 32) {
			movingSpriteX += 8;
			g.setClip(movingSpriteX - offsetX, movingSpriteY - offsetY, 32, 32);
			if (super.tick % 2 == 0) {
				g.drawImage(unitImages[spriteIndex], movingSpriteX - offsetX - 64, movingSpriteY - offsetY, 20);
			} else {
				g.drawImage(unitImages[spriteIndex], movingSpriteX - offsetX - 96, movingSpriteY - offsetY, 20);
			}
			// lastTick holds the last flight frame, so the impact window below lasts 45 frames
			// from arrival.
			lastTick = super.tick;
			return;
		}
		// Impact: flash the explosion on the four neighbouring tiles
		if (movingSpriteX == centerX * 32 && lastTick + 45 > super.tick) {
			g.setClip(movingSpriteX - offsetX, movingSpriteY - offsetY, 32, 32);
			if (super.tick % 2 == 0) {
				g.drawImage(unitImages[spriteIndex], movingSpriteX - offsetX - 64, movingSpriteY - offsetY, 20);
			} else {
				g.drawImage(unitImages[spriteIndex], movingSpriteX - offsetX - 96, movingSpriteY - offsetY, 20);
			}
			if (vibrationEnabled) {
				SoundPlayer.vibrate(200);
			}
			g.setClip(movingSpriteX - offsetX - 32, movingSpriteY - offsetY, 32, 32);
			// frameCount % 6 / 2 steps 0,0,1,1,2,2, so each of three explosion frames shows for
			// two ticks. The frame is picked by shifting the image left 32 px per index inside the
			// 32x32 clip.
			g.drawImage(dustImage, movingSpriteX - offsetX - super.tick % 6 / 2 * 32 - 32, movingSpriteY - offsetY, 20);
			g.setClip(movingSpriteX - offsetX + 32, movingSpriteY - offsetY, 32, 32);
			g.drawImage(dustImage, movingSpriteX - offsetX - super.tick % 6 / 2 * 32 + 32, movingSpriteY - offsetY, 20);
			g.setClip(movingSpriteX - offsetX, movingSpriteY - offsetY - 32, 32, 32);
			g.drawImage(dustImage, movingSpriteX - offsetX - super.tick % 6 / 2 * 32, movingSpriteY - offsetY - 32, 20);
			g.setClip(movingSpriteX - offsetX, movingSpriteY - offsetY + 32, 32, 32);
			g.drawImage(dustImage, movingSpriteX - offsetX - super.tick % 6 / 2 * 32, movingSpriteY - offsetY + 32, 20);
			if (vibrationEnabled) {
				SoundPlayer.vibrate(500);
			}
			this.drawBottomBar(g);
			if (purchasedArrival && isStartTileFree() || this.canTravelToTile((byte) super.selectedIndex, centerX, centerY)) {
				this.addUnit((byte) super.selectedIndex, centerX, centerY);
				if (actorType == 1) {
					setupDone = false;
					// The queue takes pairs: a code (6 after result 1, 2 after result 2), then the
					// id of the last entry in enemies. Callers reading animQueue depend on this
					// pair order.
					actionQueue.add((byte) 6);
					actionQueue.add(units[units.length - 1].id);
				} else if (actorType == 2) {
					setupDone = false;
					actionQueue.add((byte) 2);
					actionQueue.add(units[units.length - 1].id);
				}
				this.runScript((byte) 2);
			}
			return;
		}
		if (movingSpriteX != centerX * 32 && (movingSpriteX <= centerX * 32 || lastTick + 45 > super.tick || super.selectedIndex == 30 || super.selectedIndex == 31 || super.selectedIndex == 32)) {
			if (movingSpriteX != centerX * 32 && (movingSpriteX <= centerX * 32 || lastTick + 45 > super.tick || super.selectedIndex == 30 && super.selectedIndex == 31 && super.selectedIndex == 32)) {
				return;
			}
			// The move does not end until the cursor reaches the focus tile. setCursor moves it
			// there and this frame stops.
			if (tileX * 32 != cursorScreenX + offsetX || tileY * 32 != cursorScreenY + offsetY) {
				this.setCursor(centerX, centerY);
				return;
			}
		} else {
			// Once the impact window is over with the shot on the target, it flies on 8 px per
			// frame. It must pass moveEndX before the move can finish.
			movingSpriteX += 8;
			g.setClip(movingSpriteX - offsetX, movingSpriteY - offsetY, 32, 32);
			if (super.tick % 2 == 0) {
				g.drawImage(unitImages[spriteIndex], movingSpriteX - offsetX - 64, movingSpriteY - offsetY, 20);
			} else {
				g.drawImage(unitImages[spriteIndex], movingSpriteX - offsetX - 96, movingSpriteY - offsetY, 20);
			}
			if (movingSpriteX <= mapPixelWidth) {
				return;
			}
			if (tileX * 32 != cursorScreenX + offsetX || tileY * 32 != cursorScreenY + offsetY) {
				this.setCursor(centerX, centerY);
				return;
			}
		}
		// Sets state directly rather than through changeState.
		idle = true;
		super.stateCode = 2;
	}
	private void drawDatabaseMenu(Graphics g) {
		g.setClip(0, 0, 208, 208);
		this.drawBackdrop(g);
		this.applyFont(super.smallFont, false);
		g.setColor(16777215);
		super.shadowColor = 0;
		// Summary menu rows (4 lines)
		this.drawWrappedText(super.labels[170], 104, BaseCanvas.menuTop, 208, 208, 0, false, 17);
		this.drawWrappedText(super.labels[171], 104, BaseCanvas.menuTop + 1 * super.lineHeight, 208, 208, 0, false, 17);
		this.drawWrappedText(super.labels[130], 104, BaseCanvas.menuTop + 2 * super.lineHeight, 208, 208, 0, false, 17);
		this.drawWrappedText(super.labels[129], 104, BaseCanvas.menuTop + 3 * super.lineHeight, 208, 208, 0, false, 17);
		this.drawSoftKeys(super.labels[0], super.labels[58]);
		super.shadowColor = 0;
		// Values outside 0..3 draw no frame. The frame width is character count times charWidth,
		// which only fits the text if every glyph is charWidth wide.
		switch(BaseCanvas.optionCursors[super.stateCode]) {
		case 0 :
			this.drawFrame(g, BaseCanvas.menuTop, super.labels[170].length() * BaseCanvas.frameCharWidth, BaseCanvas.frameHeight, 0);
			break;
		case 1 :
			this.drawFrame(g, BaseCanvas.menuTop + 1 * super.lineHeight, super.labels[171].length() * BaseCanvas.frameCharWidth, BaseCanvas.frameHeight, 0);
			break;
		case 2 :
			this.drawFrame(g, BaseCanvas.menuTop + 2 * super.lineHeight, super.labels[130].length() * BaseCanvas.frameCharWidth, BaseCanvas.frameHeight, 0);
			break;
		case 3 :
			this.drawFrame(g, BaseCanvas.menuTop + 3 * super.lineHeight, super.labels[129].length() * BaseCanvas.frameCharWidth, BaseCanvas.frameHeight, 0);
			break;
		}
	}
	private void drawUnitPanel(Graphics g) {
		g.setClip(0, 0, 208, 208);
		this.drawBackdrop(g);
		this.applyFont(super.smallFont, false);
		g.setColor(16777215);
		super.shadowColor = 0;
		this.drawSelectionMarks(g, BaseCanvas.menuTop / 2, 0);
		g.setColor(13286056);
		g.setClip(0, 0, 208, 208);
		g.fillRect(86, (BaseCanvas.menuTop - 32 - 3) / 2, 38, 38);
		g.setClip(89, (BaseCanvas.menuTop - 32) / 2 + 3, 32, 32);
		if (super.stateCode == 53) {
			// The clip starts 64 px right of the draw x, so the panel shows the 32-px strip frame
			// at offset 64. The 38x38 box leaves a 3-px border around it.
			g.drawImage(unitImages[Unit.playerTypes[super.selectedIndex]], 25, (BaseCanvas.menuTop - 32) / 2 + 3, 20);
		} else {
			g.drawImage(unitImages[Unit.enemyTypes[super.selectedIndex]], 25, (BaseCanvas.menuTop - 32) / 2 + 3, 20);
		}
		g.setClip(0, 0, 208, 208);
		g.setColor(2368280);
		g.drawRect(86, (BaseCanvas.menuTop - 32 - 3) / 2, 38, 38);
		g.setClip(0, 0, 208, 208);
		g.setColor(16777215);
		// The name and the second line always read playerTypes, while the picture and counters
		// switch on state 53.
		this.drawWrappedText(this.getUnitName(Unit.playerTypes[super.selectedIndex]), 104, BaseCanvas.menuTop, 208, 208, 0, false, 17);
		// Types up to 16 get text 203 and higher types get text 204.
		if (Unit.playerTypes[super.selectedIndex] <= 16) {
			this.drawWrappedText(super.labels[203], 104, BaseCanvas.menuTop + 1 * super.lineHeight, 208, 208, 0, false, 17);
		} else {
			this.drawWrappedText(super.labels[204], 104, BaseCanvas.menuTop + 1 * super.lineHeight, 208, 208, 0, false, 17);
		}
		if (super.stateCode == 53) {
			this.drawCounters(g, BaseCanvas.menuTop + 2 * super.lineHeight, Unit.BASE_STATS[Unit.playerTypes[super.selectedIndex]][3], Unit.BASE_STATS[Unit.playerTypes[super.selectedIndex]][4], Unit.BASE_STATS[Unit.playerTypes[super.selectedIndex]][5]);
		} else {
			this.drawCounters(g, BaseCanvas.menuTop + 2 * super.lineHeight, Unit.BASE_STATS[Unit.enemyTypes[super.selectedIndex]][3], Unit.BASE_STATS[Unit.enemyTypes[super.selectedIndex]][4], Unit.BASE_STATS[Unit.enemyTypes[super.selectedIndex]][5]);
		}
		g.setClip(0, 0, 208, 208);
		g.setColor(16777215);
		this.drawWrappedText(super.labels[58], 208, 208, 208, 208, 0, false, 40);
		super.shadowColor = 0;
	}
	private void drawTacticsScreen(Graphics g) {
		g.setClip(0, 0, 208, 208);
		this.drawBackdrop(g);
		this.applyFont(super.smallFont, false);
		g.setColor(16777215);
		super.shadowColor = 0;
		this.drawSelectionMarks(g, 7 + characterImage.getHeight() / 2, 0);
		g.setClip(0, 0, 208, 208);
		g.setColor(13286056);
		// Only the strip slice for menuIndex is shown: levelFrames[menuIndex][0] is its x offset
		// and [1] its width, centred at x 104.
		g.fillRect((208 - BaseCanvas.sectionBounds[displayValue][1]) / 2, 7, BaseCanvas.sectionBounds[displayValue][1], characterImage.getHeight());
		g.setClip((208 - BaseCanvas.sectionBounds[displayValue][1]) / 2, 7, BaseCanvas.sectionBounds[displayValue][1], characterImage.getHeight());
		g.drawImage(characterImage, (208 - BaseCanvas.sectionBounds[displayValue][1]) / 2 - BaseCanvas.sectionBounds[displayValue][0], 7, 20);
		g.setClip(0, 0, 208, 208);
		g.setColor(2368280);
		g.drawRect((208 - BaseCanvas.sectionBounds[displayValue][1]) / 2, 7, BaseCanvas.sectionBounds[displayValue][1], characterImage.getHeight());
		g.setClip(0, 0, 208, 208);
		g.setColor(16777215);
		// menuIndex outside 0..4 draws no body and leaves textHeight from the previous screen.
		// That value still drives the scroll marker below.
		switch(displayValue) {
		case 0 : {
			this.drawWrappedText(super.labels[37], 104, BaseCanvas.menuTop + 1 * super.lineHeight + 4, 208, 208, 0, false, 17);
			// The body height leaves room for the header, three text lines and the arrow row.
			textHeight = this.drawWrappedText(super.labels[128], 104, BaseCanvas.menuTop + 2 * super.lineHeight, 184, 208 - BaseCanvas.menuTop - 3 * super.lineHeight - BaseCanvas.markerSize, firstVisibleLine, false, 17);
			break;
		}
		case 1 : {
			this.drawWrappedText(super.labels[39], 104, BaseCanvas.menuTop + 1 * super.lineHeight + 4, 208, 208, 0, false, 17);
			textHeight = this.drawWrappedText(super.labels[126], 104, BaseCanvas.menuTop + 2 * super.lineHeight, 184, 208 - BaseCanvas.menuTop - 3 * super.lineHeight - BaseCanvas.markerSize, firstVisibleLine, false, 17);
			break;
		}
		case 2 : {
			this.drawWrappedText(super.labels[41], 104, BaseCanvas.menuTop + 1 * super.lineHeight + 4, 208, 208, 0, false, 17);
			textHeight = this.drawWrappedText(super.labels[121], 104, BaseCanvas.menuTop + 2 * super.lineHeight, 184, 208 - BaseCanvas.menuTop - 3 * super.lineHeight - BaseCanvas.markerSize, firstVisibleLine, false, 17);
			break;
		}
		case 3 : {
			this.drawWrappedText(super.labels[43], 104, BaseCanvas.menuTop + 1 * super.lineHeight + 4, 208, 208, 0, false, 17);
			textHeight = this.drawWrappedText(super.labels[85], 104, BaseCanvas.menuTop + 2 * super.lineHeight, 184, 208 - BaseCanvas.menuTop - 3 * super.lineHeight - BaseCanvas.markerSize, firstVisibleLine, false, 17);
			break;
		}
		case 4 : {
			this.drawWrappedText(super.labels[45], 104, BaseCanvas.menuTop + 1 * super.lineHeight + 4, 208, 208, 0, false, 17);
			textHeight = this.drawWrappedText(super.labels[59], 104, BaseCanvas.menuTop + 2 * super.lineHeight, 184, 208 - BaseCanvas.menuTop - 3 * super.lineHeight - BaseCanvas.markerSize, firstVisibleLine, false, 17);
			break;
		}
		}
		this.setTintColor(g);
		// Scroll indicators
		if (textHeight < 0) {
			this.drawArcMarker(g, 104 - BaseCanvas.markerSize, 208 - super.lineHeight, BaseCanvas.markerSize, BaseCanvas.markerSize, 1);
		}
		if (firstVisibleLine > 0) {
			this.drawArcMarker(g, 104, 208 - super.lineHeight, BaseCanvas.markerSize, BaseCanvas.markerSize, 0);
		}
		g.setClip(0, 0, 208, 208);
		g.setColor(16777215);
		this.drawWrappedText(super.labels[58], 208, 208, 208, 208, 0, false, 40);
		super.shadowColor = 0;
	}
	private void drawBlank(Graphics g) {
		g.setClip(0, 0, 208, 208);
		this.drawBackdrop(g);
		this.applyFont(super.smallFont, false);
		g.setColor(16777215);
		super.shadowColor = 0;
		this.drawWrappedText(super.labels[58], 208, 208, 208, 208, 0, false, 40);
		super.shadowColor = 0;
	}

    /**
     * Game canvas for the map view. Map, view and animation state are static, so all instances share
     * them. The paint methods below advance one animation frame per call, assuming 32-pixel tiles and
     * a 208-pixel view.
     */

    //=====================================================================//
    // Horizontal run
    //=====================================================================//
    private void drawJetStrike(Graphics g) {
        // Draws one frame of a horizontal run: the sprite slides along the centre row, then blast
        // cells play around tileX, tileY while the view shakes.
        int tileType;

        // tileType picks both the tile image and the shadow frame below.
        if(strikeSide == 0) {
            tileType = 33;
        } else {
            tileType = 34;
        }

        if(approachSide == 0) // moving left to right
        {
            //--------------------- Shake view ----------------------//
            if(movingSpriteX >= centerX * 32) {
                // Once the sprite reaches the centre column, the view shakes by randomInt(32) - 16
                // pixels on each axis. It is then clamped so the 208-pixel view stays within the
                // map. The shake lasts only this frame: every path that shook the view reaches the
                // restore of savedOffsetX and savedOffsetY at the end.
                offsetX += randomInt(32) - 16;
                offsetY += randomInt(32) - 16;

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
            movingSpriteY = centerY * 32;

            if(movingSpriteX < centerX * 32) {
                // While left of the centre column, tileX leads the sprite by two columns and is
                // never set to mapWidth or more. With movingSpriteX 96 it becomes 96 / 32 + 2 = 5.
                // Once the centre is reached, tileX returns to centerX for the blasts.
                if(movingSpriteX / 32 + 2 < mapWidth)
                    tileX = (byte)(movingSpriteX / 32 + 2);

                tileY = centerY;
            }

            // The sprite advances only when cursorScreenX is 0, when tileY * 32 equals cursorScreenY +
            // offsetY, or when it has already reached the centre. Otherwise it is parked at x -32,
            // one tile left of the map, and nothing more is drawn this frame.
            if(cursorScreenX == 0 || tileY * 32 == cursorScreenY + offsetY || movingSpriteX >= centerX * 32) {
                //--------------------- Slide-in ------------------//
                if(movingSpriteX < centerX * 32) {
                    // At 8 pixels per frame, one tile takes four frames.
                    movingSpriteX += 8;

                    // The shadow clip sits 16 pixels left of and below the sprite. Drawing the
                    // strip 160 pixels left of the clip shows frame 5 (160 / 32); 224 shows frame
                    // 7.
                    g.setClip(
                        movingSpriteX - offsetX - 16,
                        movingSpriteY - offsetY + 16,
                        32,
                        32
                    );

                    if(tileType == 33) {
                        // Anchor 20 is TOP | LEFT.
                        g.drawImage(
                            shadowImage,
                            movingSpriteX - offsetX - 160 - 16,
                            movingSpriteY - offsetY + 16,
                            20
                        );
                    } else {
                        g.drawImage(
                            shadowImage,
                            movingSpriteX - offsetX - 224 - 16,
                            movingSpriteY - offsetY + 16,
                            20
                        );
                    }

                    // The tile image is drawn 32 pixels left of its 32-pixel clip, so only its
                    // second frame shows.
                    g.setClip(
                        movingSpriteX - offsetX,
                        movingSpriteY - offsetY,
                        32,
                        32
                    );

                    g.drawImage(
                        unitImages[tileType],
                        movingSpriteX - offsetX - 32,
                        movingSpriteY - offsetY,
                        20
                    );

                    drawBottomBar(g);
                    // Returning here skips the offset restore, and this path never shook the view.
                    return;
                }
                //--------------------- Normal --------------------//
                else if(movingSpriteX >= centerX * 32) {
                    // Past the centre the sprite keeps moving 8 pixels per frame while the blast
                    // cells play.
                    movingSpriteX += 8;
                    tileX = centerX;
                    g.setClip(
                        movingSpriteX - offsetX - 16,
                        movingSpriteY - offsetY + 16,
                        32,
                        32
                    );

                    if(tileType == 33) {
                        g.drawImage(
                            shadowImage,
                            movingSpriteX - offsetX - 160 - 16,
                            movingSpriteY - offsetY + 16,
                            20
                        );
                    } else {
                        g.drawImage(
                            shadowImage,
                            movingSpriteX - offsetX - 224 - 16,
                            movingSpriteY - offsetY + 16,
                            20
                        );
                    }

                    g.setClip(
                        movingSpriteX - offsetX,
                        movingSpriteY - offsetY,
                        32,
                        32
                    );

                    g.drawImage(
                        unitImages[tileType],
                        movingSpriteX - offsetX - 32,
                        movingSpriteY - offsetY,
                        20
                    );

                    //------------------- Action ----------------//
                    switch(animVariant) {
                        case 0:
                            // Each blast cell shows for four frames (animStep 0 to 3). A finished
                            // cell, or one off the map, moves animPhase to the next entry
                            // and draws nothing this frame. animPhase is tested before it indexes
                            // offsetsA, so stepping past the table never reads it.
                            if(!((animStep < 4) && (animPhase < zigzagOffsets.length) &&
                                (tileX + zigzagOffsets[animPhase][0] < mapWidth) &&
                                (tileX + zigzagOffsets[animPhase][0] >= 0) &&
                                (tileY + zigzagOffsets[animPhase][1] < mapHeight))) {
                                animPhase += 1;
                                animStep = 0;
                            } else {
                                g.setClip(
                                    (tileX + zigzagOffsets[animPhase][0]) * 32 - offsetX,
                                    (tileY + zigzagOffsets[animPhase][1]) * 32 - offsetY,
                                    32,
                                    32
                                );

                                // Anchor 0 is taken as top-left. The strip is shifted left by
                                // tick % 8 / 2 frames inside the 32-pixel clip, stepping
                                // through frames 0 to 3 with each held for two ticks. With
                                // tick 13, 13 % 8 = 5 and 5 / 2 = 2, so frame 2 shows.
                                g.drawImage(
                                    blowImage,
                                    (tileX + zigzagOffsets[animPhase][0]) * 32 - tick % 8 / 2 * 32 - offsetX,
                                    (tileY + zigzagOffsets[animPhase][1]) * 32 - offsetY,
                                    0
                                );

                                if(vibrationEnabled) SoundPlayer.vibrate(500);

                                // A cell of type 0, or in the ranges 2-12, 48-52 or 54-63, becomes
                                // type 52 unless its flag is 17. 52 lies in 48-52 itself, so
                                // redrawing the cell on later frames leaves it unchanged.
                                if((tileTypes[tileX + zigzagOffsets[animPhase][0]][tileY + zigzagOffsets[animPhase][1]] == 0) ||
                                    isRange(tileTypes[tileX + zigzagOffsets[animPhase][0]][tileY + zigzagOffsets[animPhase][1]], 2, 12) ||
                                    isRange(tileTypes[tileX + zigzagOffsets[animPhase][0]][tileY + zigzagOffsets[animPhase][1]], 48, 52) ||
                                    isRange(tileTypes[tileX + zigzagOffsets[animPhase][0]][tileY + zigzagOffsets[animPhase][1]], 54, 63)) {

                                    if(unitTypeGrid[tileX + zigzagOffsets[animPhase][0]][tileY + zigzagOffsets[animPhase][1]] != 17) {
                                        tileTypes[tileX + zigzagOffsets[animPhase][0]][tileY + zigzagOffsets[animPhase][1]] = 52;
                                    }
                                }

                                // Damage is applied only on animStep 1. A unit therefore takes 30
                                // once per cell, although the cell is drawn for four frames.
                                // Health is read again after the damage to decide removal.
                                if(hasUnit(unitGrid[tileX + zigzagOffsets[animPhase][0]][tileY + zigzagOffsets[animPhase][1]]) && animStep == 1) {
                                    getUnit(unitGrid[tileX + zigzagOffsets[animPhase][0]][tileY + zigzagOffsets[animPhase][1]]).reduceEnergy((byte) 30);

                                    if(getUnit(unitGrid[tileX + zigzagOffsets[animPhase][0]][tileY + zigzagOffsets[animPhase][1]]).energy <= 0) // remove destroyed unit
                                        removeUnit(unitGrid[tileX + zigzagOffsets[animPhase][0]][tileY + zigzagOffsets[animPhase][1]]);
                                }

                                animStep += 1;
                            }

                            // After the last pattern entry the counters return to zero, so the
                            // next run starts at the first cell with animVariant 0.
                            if(animPhase >= zigzagOffsets.length) { // end of animation
                                animStep = 0;
                                animPhase = 0;
                                animVariant = 0;

                                idle = true;
                                stateCode = 2;
                            }

                            drawBottomBar(g);
                            break;
                        case 1:
                            // Same walk over offsetsB, whose rows alternate 0,1 where offsetsA's
                            // alternate 1,0.
                            if(!(animStep < 4 && animPhase < reverseZigzagOffsets.length &&
                                tileX + reverseZigzagOffsets[animPhase][0] < mapWidth &&
                                tileX + reverseZigzagOffsets[animPhase][0] >= 0 &&
                                tileY + reverseZigzagOffsets[animPhase][1] < mapHeight)) {
                                animPhase += 1;
                                animStep = 0;
                            } else {
                                g.setClip(
                                    (tileX + reverseZigzagOffsets[animPhase][0]) * 32 - offsetX,
                                    (tileY + reverseZigzagOffsets[animPhase][1]) * 32 - offsetY,
                                    32,
                                    32
                                );

                                g.drawImage(
                                    blowImage,
                                    (tileX + reverseZigzagOffsets[animPhase][0]) * 32 - tick % 8 / 2 * 32 - offsetX,
                                    (tileY + reverseZigzagOffsets[animPhase][1]) * 32 - offsetY,
                                    0
                                );

                                if(vibrationEnabled) SoundPlayer.vibrate(500);

                                if((tileTypes[tileX + reverseZigzagOffsets[animPhase][0]][tileY + reverseZigzagOffsets[animPhase][1]] == 0) ||
                                    isRange(tileTypes[tileX + reverseZigzagOffsets[animPhase][0]][tileY + reverseZigzagOffsets[animPhase][1]], 2, 12) ||
                                    isRange(tileTypes[tileX + reverseZigzagOffsets[animPhase][0]][tileY + reverseZigzagOffsets[animPhase][1]], 48, 52) ||
                                    isRange(tileTypes[tileX + reverseZigzagOffsets[animPhase][0]][tileY + reverseZigzagOffsets[animPhase][1]], 54, 63)) {

                                    if(unitTypeGrid[tileX + reverseZigzagOffsets[animPhase][0]][tileY + reverseZigzagOffsets[animPhase][1]] != 17) {
                                        tileTypes[tileX + reverseZigzagOffsets[animPhase][0]][tileY + reverseZigzagOffsets[animPhase][1]] = 52;
                                    }
                                }

                                if(hasUnit(unitGrid[tileX + reverseZigzagOffsets[animPhase][0]][tileY + reverseZigzagOffsets[animPhase][1]]) && animStep == 1) {
                                    getUnit(unitGrid[tileX + reverseZigzagOffsets[animPhase][0]][tileY + reverseZigzagOffsets[animPhase][1]]).reduceEnergy((byte) 30);

                                    if(getUnit(unitGrid[tileX + reverseZigzagOffsets[animPhase][0]][tileY + reverseZigzagOffsets[animPhase][1]]).energy <= 0) // remove destroyed unit
                                        removeUnit(unitGrid[tileX + reverseZigzagOffsets[animPhase][0]][tileY + reverseZigzagOffsets[animPhase][1]]);
                                }

                                animStep += 1;
                            }

                            if(animPhase >= reverseZigzagOffsets.length) { // end of animation
                                animStep = 0;
                                animPhase = 0;
                                animVariant = 0;

                                idle = true;
                                stateCode = 2;
                            }

                            drawBottomBar(g);
                            break;
                        default:
                            drawBottomBar(g);
                            break;
                    }
                }
            } else {
                movingSpriteX = -32;
                return;
            }

            // Undo this frame's shake so the next frame starts from the saved view.
            offsetX = savedOffsetX;
            offsetY = savedOffsetY;
        }
        else // moving right to left
        {
            //--------------------- Shake view ----------------------//
            if(movingSpriteX <= centerX * 32) {
                offsetX += randomInt(32) - 16;
                offsetY += randomInt(32) - 16;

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
            movingSpriteY = centerY * 32;

            if(movingSpriteX > centerX * 32) {
                // Moving right to left, tileX follows the sprite's own column with no lead.
                if(movingSpriteX / 32 - 2 < mapWidth)
                    tileX = (byte)(movingSpriteX / 32);

                tileY = centerY;
            }

            if(cursorScreenX == 0 || tileY * 32 == cursorScreenY + offsetY || movingSpriteX <= centerX * 32) {
                //--------------------- Slide-in ------------------//
                if(movingSpriteX > centerX * 32) {
                    movingSpriteX -= 8;

                    // Here the shadow sits 16 pixels right of and below the sprite. A strip offset
                    // of 128 shows frame 4; 192 shows frame 6.
                    g.setClip(
                        movingSpriteX - offsetX + 16,
                        movingSpriteY - offsetY + 16,
                        32,
                        32
                    );

                    if(tileType == 33) {
                        g.drawImage(
                            shadowImage,
                            movingSpriteX - offsetX - 128 + 16,
                            movingSpriteY - offsetY + 16,
                            20
                        );
                    } else {
                        g.drawImage(
                            shadowImage,
                            movingSpriteX - offsetX - 192 + 16,
                            movingSpriteY - offsetY + 16,
                            20
                        );
                    }

                    g.setClip(
                        movingSpriteX - offsetX,
                        movingSpriteY - offsetY,
                        32,
                        32
                    );

                    // Drawn at the clip's x, so the tile image's first frame shows.
                    g.drawImage(
                        unitImages[tileType],
                        movingSpriteX - offsetX,
                        movingSpriteY - offsetY,
                        20
                    );

                    drawBottomBar(g);
                    return;
                }
                //--------------------- Normal --------------------//
                else if(movingSpriteX <= centerX * 32) {
                    movingSpriteX -= 8;
                    g.setClip(
                        movingSpriteX - offsetX + 16,
                        movingSpriteY - offsetY + 16,
                        32,
                        32
                    );

                    if(tileType == 33) {
                        g.drawImage(
                            shadowImage,
                            movingSpriteX - offsetX - 128 + 16,
                            movingSpriteY - offsetY + 16,
                            20
                        );
                    } else {
                        g.drawImage(
                            shadowImage,
                            movingSpriteX - offsetX - 192 + 16,
                            movingSpriteY - offsetY + 16,
                            20
                        );
                    }

                    g.setClip(
                        movingSpriteX - offsetX,
                        movingSpriteY - offsetY,
                        32,
                        32
                    );

                    g.drawImage(
                        unitImages[tileType],
                        movingSpriteX - offsetX,
                        movingSpriteY - offsetY,
                        20
                    );

                    drawBottomBar(g);

                    //------------------- Action ----------------//
                    switch(animVariant) {
                        case 0:
                            // Walks the pattern with animPhase counting down. Both bounds of the cell
                            // are checked, and animPhase >= 0 is tested before it indexes offsetsA.
                            if(!((animStep < 4) && (animPhase >= 0) &&
                                (tileX + zigzagOffsets[animPhase][0] < mapWidth) &&
                                (tileX + zigzagOffsets[animPhase][0] >= 0) &&
                                (tileY + zigzagOffsets[animPhase][1] < mapHeight) &&
                                (tileY + zigzagOffsets[animPhase][1] >= 0))) {
                                animPhase -= 1;
                                animStep = 0;
                            } else {
                                g.setClip(
                                    (tileX + zigzagOffsets[animPhase][0]) * 32 - offsetX,
                                    (tileY + zigzagOffsets[animPhase][1]) * 32 - offsetY,
                                    32,
                                    32
                                );

                                g.drawImage(
                                    blowImage,
                                    (tileX + zigzagOffsets[animPhase][0]) * 32 - tick % 8 / 2 * 32 - offsetX,
                                    (tileY + zigzagOffsets[animPhase][1]) * 32 - offsetY,
                                    0
                                );

                                if(vibrationEnabled) SoundPlayer.vibrate(500);

                                // Same conversion rule: listed types become 52 unless the flag is
                                // 17.
                                if(((tileTypes[tileX + zigzagOffsets[animPhase][0]][tileY + zigzagOffsets[animPhase][1]] == 0) ||
                                    isRange(tileTypes[tileX + zigzagOffsets[animPhase][0]][tileY + zigzagOffsets[animPhase][1]], 2, 12) ||
                                    isRange(tileTypes[tileX + zigzagOffsets[animPhase][0]][tileY + zigzagOffsets[animPhase][1]], 48, 52) ||
                                    isRange(tileTypes[tileX + zigzagOffsets[animPhase][0]][tileY + zigzagOffsets[animPhase][1]], 54, 63)) &&
                                    unitTypeGrid[tileX + zigzagOffsets[animPhase][0]][tileY + zigzagOffsets[animPhase][1]] != 17) {
                                    tileTypes[tileX + zigzagOffsets[animPhase][0]][tileY + zigzagOffsets[animPhase][1]] = 52;
                                }

                                if(hasUnit(unitGrid[tileX + zigzagOffsets[animPhase][0]][tileY + zigzagOffsets[animPhase][1]]) && animStep == 1) {
                                    getUnit(unitGrid[tileX + zigzagOffsets[animPhase][0]][tileY + zigzagOffsets[animPhase][1]]).reduceEnergy((byte) 30);

                                    if(getUnit(unitGrid[tileX + zigzagOffsets[animPhase][0]][tileY + zigzagOffsets[animPhase][1]]).energy <= 0) // remove destroyed unit
                                        removeUnit(unitGrid[tileX + zigzagOffsets[animPhase][0]][tileY + zigzagOffsets[animPhase][1]]);
                                }

                                animStep += 1;
                            }

                            // The run ends only when the pattern is used up and the sprite is at x
                            // 0 or less. Until then animPhase keeps counting down, and the animPhase >= 0
                            // test keeps it from indexing the table.
                            if(animPhase < 0 && movingSpriteX <= 0) { // end of animation
                                animStep = 0;
                                animPhase = 0;
                                animVariant = 0;

                                idle = true;
                                stateCode = 2;
                            }

                            drawBottomBar(g);
                            break;
                        case 1:
                            // Same downward walk over offsetsB.
                            if(!((animStep < 4) && (animPhase >= 0) &&
                                (tileX + reverseZigzagOffsets[animPhase][0] < mapWidth) &&
                                (tileX + reverseZigzagOffsets[animPhase][0] >= 0) &&
                                (tileY + reverseZigzagOffsets[animPhase][1] < mapHeight) &&
                                (tileY + reverseZigzagOffsets[animPhase][1] >= 0))) {
                                animPhase -= 1;
                                animStep = 0;
                            } else {
                                g.setClip(
                                    (tileX + reverseZigzagOffsets[animPhase][0]) * 32 - offsetX,
                                    (tileY + reverseZigzagOffsets[animPhase][1]) * 32 - offsetY,
                                    32,
                                    32
                                );

                                g.drawImage(
                                    blowImage,
                                    (tileX + reverseZigzagOffsets[animPhase][0]) * 32 - tick % 8 / 2 * 32 - offsetX,
                                    (tileY + reverseZigzagOffsets[animPhase][1]) * 32 - offsetY,
                                    0
                                );

                                if(vibrationEnabled) SoundPlayer.vibrate(500);

                                if((tileTypes[tileX + reverseZigzagOffsets[animPhase][0]][tileY + reverseZigzagOffsets[animPhase][1]] == 0 ||
                                    isRange(tileTypes[tileX + reverseZigzagOffsets[animPhase][0]][tileY + reverseZigzagOffsets[animPhase][1]], 2, 12) ||
                                    isRange(tileTypes[tileX + reverseZigzagOffsets[animPhase][0]][tileY + reverseZigzagOffsets[animPhase][1]], 48, 52) ||
                                    isRange(tileTypes[tileX + reverseZigzagOffsets[animPhase][0]][tileY + reverseZigzagOffsets[animPhase][1]], 54, 63)) &&
                                    unitTypeGrid[tileX + reverseZigzagOffsets[animPhase][0]][tileY + reverseZigzagOffsets[animPhase][1]] != 17) {

                                    tileTypes[tileX + reverseZigzagOffsets[animPhase][0]][tileY + reverseZigzagOffsets[animPhase][1]] = 52;
                                }

                                if(hasUnit(unitGrid[tileX + reverseZigzagOffsets[animPhase][0]][tileY + reverseZigzagOffsets[animPhase][1]]) && animStep == 1) {
                                    getUnit(unitGrid[tileX + reverseZigzagOffsets[animPhase][0]][tileY + reverseZigzagOffsets[animPhase][1]]).reduceEnergy((byte) 30);

                                    if(getUnit(unitGrid[tileX + reverseZigzagOffsets[animPhase][0]][tileY + reverseZigzagOffsets[animPhase][1]]).energy <= 0) // remove destroyed unit
                                        removeUnit(unitGrid[tileX + reverseZigzagOffsets[animPhase][0]][tileY + reverseZigzagOffsets[animPhase][1]]);
                                }

                                animStep += 1;
                            }

                            if(animPhase < 0 && movingSpriteX <= 0) { // end of animation
                                animStep = 0;
                                animPhase = 0;
                                animVariant = 0;

                                idle = true;
                                stateCode = 2;
                            }

                            drawBottomBar(g);
                            break;
                        default:
                            drawBottomBar(g);
                            break;
                    }
                }
            } else {
                movingSpriteX = -32;
                return;
            }

            offsetX = savedOffsetX;
            offsetY = savedOffsetY;
        }
    }

    //=====================================================================//
    // Vertical run
    //=====================================================================//
    private void drawBomberRun(Graphics g) {
        // Draws one frame of a vertical run: the sprite moves along the centre column, then six
        // blasts strike the centre tile itself.
        int tileType;

        if(strikeSide == 0)
            tileType = 35;
        else
            tileType = 36;

        if(approachSide == 0) // moving top to bottom
        {
            //--------------------- Shake view ----------------------//
            if(movingSpriteY >= centerY * 32) {
                offsetX += randomInt(32) - 16;
                offsetY += randomInt(32) - 16;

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
            if(movingSpriteY < centerY * 32) { // before the target row
                // Moving down, tileY leads the sprite by two rows and is kept below mapHeight.
                // tileX is the centre column.
                if(movingSpriteY / 32 + 2 < mapHeight)
                    tileY = (byte)(movingSpriteY / 32 + 2);

                tileX = centerX;
            }

            // horizontal check
            if(cursorScreenY == 0 || tileX * 32 == cursorScreenX + offsetX || movingSpriteY >= centerY * 32) {
                if(movingSpriteY < centerY * 32) // before the target row
                {
                    movingSpriteY += 8;
                    // The shadow sits 16 pixels right of and above the sprite. A strip offset of
                    // 32 shows frame 1; 96 shows frame 3.
                    g.setClip(
                        movingSpriteX - offsetX + 16,
                        movingSpriteY - offsetY - 16,
                        32,
                        32
                    );

                    if(tileType == 35) {
                        g.drawImage(
                            shadowImage,
                            movingSpriteX - offsetX + 16 - 32,
                            movingSpriteY - offsetY - 16,
                            20
                        );
                    } else {
                        g.drawImage(
                            shadowImage,
                            movingSpriteX - offsetX + 16 - 96,
                            movingSpriteY - offsetY - 16,
                            20
                        );
                    }

                    g.setClip(
                        movingSpriteX - offsetX,
                        movingSpriteY - offsetY,
                        32,
                        32
                    );

                    g.drawImage(
                        unitImages[tileType],
                        movingSpriteX - offsetX - 32,
                        movingSpriteY - offsetY,
                        20
                    );
                    return;
                }
                else { // at or past the target row
                    // The sprite keeps moving 8 pixels per frame while the blasts play at the
                    // fixed centre tile.
                    movingSpriteY += 8;

                    // Six blasts play in turn at the centre tile (animPhase 0 to 5), each for six
                    // frames (animStep 0 to 5), 36 frames in all. Here animVariant is a pixel shift
                    // applied to both blast clip and image.
                    if(animStep < 6) {
                        g.setClip(
                            centerX * 32 - offsetX - animVariant,
                            centerY * 32 - offsetY - animVariant,
                            32,
                            32
                        );

                        g.drawImage(
                            blowImage,
                            centerX * 32 - tick % 8 / 2 * 32 - offsetX - animVariant,
                            centerY * 32 - offsetY - animVariant,
                            0
                        );

                        if(vibrationEnabled) SoundPlayer.vibrate(500);

                        // Here the conversion does not consult unitTypeGrid.
                        if((tileTypes[centerX][centerY] == 0) ||
                            isRange(tileTypes[centerX][centerY], 2, 12) ||
                            isRange(tileTypes[centerX][centerY], 48, 52) ||
                            isRange(tileTypes[centerX][centerY], 54, 63)) {

                            tileTypes[centerX][centerY] = 52;
                        }

                        // Damage 127, the largest byte value, is applied once per run: only on the
                        // second frame of the second blast.
                        if(hasUnit(unitGrid[centerX][centerY]) && animStep == 1 && animPhase == 1) {
                            getUnit(unitGrid[centerX][centerY]).reduceEnergy((byte) 127);

                            if(getUnit(unitGrid[centerX][centerY]).energy <= 0) // remove destroyed unit
                                removeUnit(unitGrid[centerX][centerY]);
                        }

                        animStep += 1;
                    }

                    g.setClip(
                        movingSpriteX - offsetX + 16,
                        movingSpriteY - offsetY - 16,
                        32,
                        32
                    );

                    if(tileType == 35) {
                        g.drawImage(
                            shadowImage,
                            movingSpriteX - offsetX + 16 - 32,
                            movingSpriteY - offsetY - 16,
                            20
                        );
                    } else {
                        g.drawImage(
                            shadowImage,
                            movingSpriteX - offsetX + 16 - 96,
                            movingSpriteY - offsetY - 16,
                            20
                        );
                    }

                    g.setClip(
                        movingSpriteX - offsetX,
                        movingSpriteY - offsetY,
                        32,
                        32
                    );

                    g.drawImage(
                        unitImages[tileType],
                        movingSpriteX - offsetX - 32,
                        movingSpriteY - offsetY,
                        20
                    );

                    drawBottomBar(g);

                    // Each new blast gets a fresh shift of randomInt(20) - 10 pixels.
                    if(animStep == 6) { // next blast with a new random shift
                        animStep = 0;
                        animPhase += 1;
                        animVariant = randomInt(20) - 10;
                    }

                    // After six blasts the counters reset, so animVariant no longer shifts the next
                    // run.
                    if(animPhase == 6) {
                        animStep = 0;
                        animVariant = 0;
                        animPhase = 0;

                        idle = true;
                        stateCode = 2;
                    }
                }
            } else {
                movingSpriteY = -64;
                return;
            }

            offsetX = savedOffsetX;
            offsetY = savedOffsetY;
        }
        else // moving bottom to top
        {
            //--------------------- Shake view ----------------------//
            if(movingSpriteY <= centerY * 32) { // at or past the target row
                offsetX += randomInt(32) - 16;
                offsetY += randomInt(32) - 16;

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
            if(movingSpriteY > centerY * 32) { // before the target row
                // Moving up, tileY is set two rows above the sprite, only while that value is
                // positive.
                if(movingSpriteY / 32 - 2 > 0)
                    tileY = (byte)(movingSpriteY / 32 - 2);

                tileX = centerX;
            }

            // horizontal check
            if(cursorScreenY == 0 || tileX * 32 == cursorScreenX + offsetX || movingSpriteY <= centerY * 32) {
                if(movingSpriteY > centerY * 32) // before the target row
                {
                    movingSpriteY -= 8;
                    // The shadow sits 16 pixels right of and below the sprite. Offset 0 shows
                    // frame 0; 64 shows frame 2.
                    g.setClip(
                        movingSpriteX - offsetX + 16,
                        movingSpriteY - offsetY + 16,
                        32,
                        32
                    );

                    if(tileType == 35) {
                        g.drawImage(
                            shadowImage,
                            movingSpriteX - offsetX + 16,
                            movingSpriteY - offsetY + 16,
                            20
                        );
                    } else {
                        g.drawImage(
                            shadowImage,
                            movingSpriteX - offsetX + 16 - 64,
                            movingSpriteY - offsetY + 16,
                            20
                        );
                    }

                    g.setClip(
                        movingSpriteX - offsetX,
                        movingSpriteY - offsetY,
                        32,
                        32
                    );

                    // Drawn at the clip's x, so the first frame shows.
                    g.drawImage(
                        unitImages[tileType],
                        movingSpriteX - offsetX,
                        movingSpriteY - offsetY,
                        20
                    );

                    drawBottomBar(g);
                    return;
                }
            } else {
                movingSpriteY = -64;
                return;
            }

            if(movingSpriteY <= centerY * 32) { // at or past the target row
                movingSpriteY -= 8;

                if(animStep < 6) {
                    g.setClip(
                        centerX * 32 - offsetX - animVariant,
                        centerY * 32 - offsetY - animVariant,
                        32,
                        32
                    );

                    g.drawImage(
                        blowImage,
                        centerX * 32 - tick % 8 / 2 * 32 - offsetX - animVariant,
                        centerY * 32 - offsetY - animVariant,
                        0
                    );

                    if(vibrationEnabled) SoundPlayer.vibrate(500);

                    if((tileTypes[centerX][centerY] == 0) ||
                        isRange(tileTypes[centerX][centerY], 2, 12) ||
                        isRange(tileTypes[centerX][centerY], 48, 52) ||
                        isRange(tileTypes[centerX][centerY], 54, 63)) {

                        tileTypes[centerX][centerY] = 52;
                    }

                    if(hasUnit(unitGrid[centerX][centerY]) && animStep == 1 && animPhase == 1) {
                        getUnit(unitGrid[centerX][centerY]).reduceEnergy((byte) 127);

                        if(getUnit(unitGrid[centerX][centerY]).energy <= 0) // remove destroyed unit
                            removeUnit(unitGrid[centerX][centerY]);
                    }

                    animStep += 1;
                }

                g.setClip(
                    movingSpriteX - offsetX + 16,
                    movingSpriteY - offsetY + 16,
                    32,
                    32
                );

                if(tileType == 35) {
                    g.drawImage(
                        shadowImage,
                        movingSpriteX - offsetX + 16,
                        movingSpriteY - offsetY + 16,
                        20
                    );
                } else {
                    g.drawImage(
                        shadowImage,
                        movingSpriteX - offsetX + 16 - 64,
                        movingSpriteY - offsetY + 16,
                        20
                    );
                }

                g.setClip(
                    movingSpriteX - offsetX,
                    movingSpriteY - offsetY,
                    32,
                    32
                );

                g.drawImage(
                    unitImages[tileType],
                    movingSpriteX - offsetX,
                    movingSpriteY - offsetY,
                    20
                );

                drawBottomBar(g);

                if(animStep == 6) { // next blast with a new random shift
                    animStep = 0;
                    animPhase += 1;
                    animVariant = randomInt(20) - 10;
                }

                if(animPhase == 6) {
                    animStep = 0;
                    animVariant = 0;
                    animPhase = 0;

                    idle = true;
                    stateCode = 2;
                }
            }

            // Undo this frame's shake.
            offsetX = savedOffsetX;
            offsetY = savedOffsetY;
        }
    }

    /**
     * Draws the menu, prompt and in-game screens onto a fixed 208×208 area. Every screen first sets a
     * full 208×208 clip, because earlier drawing may have left a smaller clip in place. 104 is the
     * horizontal centre of that area.
     */

    /**
     * Score screen with a title, the index line, a row of three star cells, the total from
     * totalStars() and one soft-key label.
     */
    private void drawStarRecords(Graphics graphics) {
        int starCellX;
        graphics.setClip(0, 0, 208, 208);
        drawBackdrop(graphics);
        applyFont(super.smallFont, false);
        graphics.setColor(0xffffff);
        super.shadowColor = 0;
        drawWrappedText(super.labels[161], 104,
          BaseCanvas.menuTop, 208, 208, 0, true, 17);
        drawWrappedText((new StringBuffer()).append(super.labels[44]).append(" ").append(super.selectedIndex).toString(),
          104, BaseCanvas.menuTop + super.lineHeight * 1, 208, 208, 0, true, 17);
        drawSelectionMarks(graphics,
          BaseCanvas.menuTop + super.lineHeight * 1, 0);
        graphics.setColor(0xffffff);
        // Left edge of three icon-sized cells centred across 208 pixels. For example, a height of
        // 18 gives (208 - 54) / 2 = 77, so the cells start at 77, 95 and 113. The cells are
        // square, so the icon height also serves as the cell width.
        starCellX = (208 - iconImage.getHeight() * 3) / 2;
        // three star slots: filled ones up to the stored count, empty ones after
        for(int star = 1; star <= 3; star++) {
            // The clip limits drawing to one square cell. The image is then shifted left so that
            // only the part at offset 157 (filled) or 139 (empty) shows inside it.
            graphics.setClip(starCellX, BaseCanvas.menuTop + 2 * super.lineHeight, iconImage.getHeight(),
              iconImage.getHeight());
            // A stored count of 0 or less leaves all three cells empty. A count of 3 or more fills
            // all three.
            if(star <= levelStars[super.selectedIndex])
                graphics.drawImage(iconImage, starCellX - 157, BaseCanvas.menuTop + 2 *
                  super.lineHeight, 20);
            else
                graphics.drawImage(iconImage, starCellX - 139, BaseCanvas.menuTop + 2 *
                  super.lineHeight, 20);
            starCellX += iconImage.getHeight();
        }

        // The clip must be widened again, or the text below would be cut to the last star cell.
        graphics.setClip(0, 0, 208, 208);
        drawWrappedText((new StringBuffer()).append(super.labels[154]).append(": ")
          .append(totalStars()).toString(), 104, BaseCanvas.menuTop + super.lineHeight * 3 + super.lineHeight / 2, 208, 208, 0,
           true, 17);
        graphics.setClip(0, 0, 208, 208);
        // x = 208 and y = 208 put this label at the bottom-right corner. The other menus pair it
        // with a label at the bottom-left (x = 0).
        drawWrappedText(super.labels[58], 208,
          208, 208, 208, 0, false,
          40);
        super.shadowColor = 0;
        // Only the listed alignment values draw a frame. Any other value leaves the screen
        // unframed.
        switch(optionCursors[super.stateCode]) {
        case 0: // '\0'
            drawFrame(graphics, BaseCanvas.menuTop,
              super.labels[161].length() * frameCharWidth,
              BaseCanvas.frameHeight, 0);
            break;
        }
    }

    /**
     * The title screen clears to solid black instead of drawing the backdrop.
     */
    private void drawMusicPrompt(Graphics graphics) {
        graphics.setClip(0, 0, 208, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 208, 208);
        applyFont(super.smallFont, false);
        graphics.setColor(0xffffff);
        super.shadowColor = 0;
        drawWrappedText(super.labels[222], 104,
          BaseCanvas.menuTop, 208, 208, 0, true, 17);
        drawSoftKeys(super.labels[53], super.labels[54]);
    }

    private void drawLanguagePrompt(Graphics graphics) {
        graphics.setClip(0, 0, 208, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 208, 208);
        applyFont(super.smallFont, false);
        graphics.setColor(0xffffff);
        super.shadowColor = 0;
        drawWrappedText(Unit.LANGUAGES[super.selectedIndex][0], 104,
          BaseCanvas.menuTop + super.lineHeight * 1, 208, 208, 0, true,
          17);
        drawSelectionMarks(graphics,
          BaseCanvas.menuTop + super.lineHeight * 1, 0);
        graphics.setColor(0xffffff);
        // Passing null as the second message shows only the first one.
        drawSoftKeys(super.labels[0].toUpperCase(), null);
        // lineIndex is reset after drawing so the next screen starts from row zero.
        super.shadowColor = 0;
    }

    private void drawLanguageMenu(Graphics graphics) {
        graphics.setClip(0, 0, 208, 208);
        drawBackdrop(graphics);
        applyFont(super.smallFont, false);
        graphics.setColor(0xffffff);
        super.shadowColor = 0;
        drawWrappedText(super.labels[117], 104,
          BaseCanvas.menuTop, 208, 208, 0, true, 17);
        drawWrappedText(Unit.LANGUAGES[super.selectedIndex][0], 104,
          BaseCanvas.menuTop + super.lineHeight * 1, 208, 208, 0, true,
          17);
        drawSelectionMarks(graphics,
          BaseCanvas.menuTop + super.lineHeight * 1, 0);
        graphics.setClip(0, 0, 208, 208);
        graphics.setColor(0xffffff);
        drawSoftKeys(super.labels[40], super.labels[58]);
        super.shadowColor = 0;
        switch(optionCursors[super.stateCode]) {
        case 0: // '\0'
            drawFrame(graphics, BaseCanvas.menuTop,
              super.labels[161].length() * frameCharWidth,
              BaseCanvas.frameHeight, 0);
            break;
        }
    }

    /**
     * The option rows sit one rowHeight apart, and each alignment value from 0 to 4 frames the row
     * at the matching height.
     */
    private void drawExtrasMenu(Graphics graphics) {
        graphics.setClip(0, 0, 208, 208);
        drawBackdrop(graphics);
        applyFont(super.smallFont, false);
        graphics.setColor(0xffffff);
        super.shadowColor = 0;
        drawWrappedText(super.labels[160], 104,
          BaseCanvas.menuTop, 208, 208, 0, true, 17);
        drawWrappedText(super.labels[167], 104,
          BaseCanvas.menuTop + super.lineHeight, 208, 208, 0, true, 17);
        drawWrappedText(super.labels[65], 104,
          BaseCanvas.menuTop + 2 * super.lineHeight, 208, 208, 0, true, 17);
        drawWrappedText(super.labels[66], 104,
          BaseCanvas.menuTop + 3 * super.lineHeight, 208, 208, 0, true, 17);
        drawWrappedText(super.labels[66], 104,
          BaseCanvas.menuTop + 3 * super.lineHeight, 208, 208, 0, true, 17);
        drawWrappedText(super.labels[67], 104,
          BaseCanvas.menuTop + 4 * super.lineHeight, 208, 208, 0, true, 17);
        graphics.setColor(0xffffff);
        drawSoftKeys(super.labels[0], super.labels[58]);
        super.shadowColor = 0;
        switch(optionCursors[super.stateCode]) {
        case 0: // '\0'
            drawFrame(graphics, BaseCanvas.menuTop,
              super.labels[160].length() * frameCharWidth,
              BaseCanvas.frameHeight, 0);
            break;

        case 1: // '\001'
            drawFrame(graphics,
              BaseCanvas.menuTop + super.lineHeight,
              super.labels[167].length() * frameCharWidth,
              BaseCanvas.frameHeight, 0);
            break;

        case 2: // '\002'
            drawFrame(graphics,
              BaseCanvas.menuTop + 2 * super.lineHeight,
              super.labels[65].length() * frameCharWidth,
              BaseCanvas.frameHeight, 0);
            break;

        case 3: // '\003'
            drawFrame(graphics,
              BaseCanvas.menuTop + 3 * super.lineHeight,
              super.labels[66].length() * frameCharWidth,
              BaseCanvas.frameHeight, 0);
            break;

        case 4: // '\004'
            drawFrame(graphics,
              BaseCanvas.menuTop + 4 * super.lineHeight,
              super.labels[67].length() * frameCharWidth,
              BaseCanvas.frameHeight, 0);
            break;
        }
    }

    /**
     * The first selector shows index 0, 1 or 2 as labels 75, 76 and 77. Any other index leaves optionText
     * null when it reaches drawText.
     */
    private void drawCpuRandomMapSetup(Graphics graphics) {
        graphics.setClip(0, 0, 208, 208);
        drawBackdrop(graphics);
        applyFont(super.smallFont, false);
        graphics.setColor(0xffffff);
        super.shadowColor = 0;
        drawWrappedText(super.labels[79], 104,
          BaseCanvas.menuTop, 208, 208, 0, true, 17);
        String optionText = null;
        switch(super.selectedIndex) {
        case 0: // '\0'
            optionText = super.labels[75];
            break;

        case 1: // '\001'
            optionText = super.labels[76];
            break;

        case 2: // '\002'
            optionText = super.labels[77];
            break;
        }
        drawWrappedText(optionText, 104,
          BaseCanvas.menuTop + super.lineHeight * 1, 208, 208, 0, true,
          17);
        drawSelectionMarks(graphics,
          BaseCanvas.menuTop + super.lineHeight * 1, 0);
        graphics.setColor(0xffffff);
        drawWrappedText(super.labels[78], 104,
          BaseCanvas.menuTop + 2 * super.lineHeight, 208, 208, 0, true, 17);
        // subIndex 1 maps to label 82 and subIndex 2 maps to label 81, so the label numbers are
        // not in subIndex order.
        switch(BaseCanvas.subSelection) {
        case 0: // '\0'
            optionText = super.labels[80];
            break;

        case 1: // '\001'
            optionText = super.labels[82];
            break;

        case 2: // '\002'
            optionText = super.labels[81];
            break;
        }
        drawWrappedText(optionText, 104,
          BaseCanvas.menuTop + 3 * super.lineHeight, 208, 208, 0, true, 17);
        // The last argument identifies which selector row gets the marks: 0 for the first
        // selector, 1 for the second.
        drawSelectionMarks(graphics,
          BaseCanvas.menuTop + 3 * super.lineHeight, 1);
        graphics.setColor(0xffffff);
        drawWrappedText(super.labels[157], 0,
          208, 208, 208, 0, false, 36);
        drawWrappedText(super.labels[58], 208,
          208, 208, 208, 0, false,
          40);
        super.shadowColor = 0;
        switch(optionCursors[super.stateCode]) {
        case 0: // '\0'
            drawFrame(graphics, BaseCanvas.menuTop,
              super.labels[79].length() * frameCharWidth,
              BaseCanvas.frameHeight, 0);
            break;

        case 1: // '\001'
            drawFrame(graphics,
              BaseCanvas.menuTop + 2 * super.lineHeight,
              super.labels[78].length() * frameCharWidth,
              BaseCanvas.frameHeight, 0);
            break;
        }
    }

    /**
     * Draws the same layout as drawCpuRandomMapSetup, row for row.
     */
    private void drawTwoPlayerRandomMapSetup(Graphics graphics) {
        graphics.setClip(0, 0, 208, 208);
        drawBackdrop(graphics);
        applyFont(super.smallFont, false);
        graphics.setColor(0xffffff);
        super.shadowColor = 0;
        drawWrappedText(super.labels[79], 104,
          BaseCanvas.menuTop, 208, 208, 0, true, 17);
        String optionText = null;
        switch(super.selectedIndex) {
        case 0: // '\0'
            optionText = super.labels[75];
            break;

        case 1: // '\001'
            optionText = super.labels[76];
            break;

        case 2: // '\002'
            optionText = super.labels[77];
            break;
        }
        drawWrappedText(optionText, 104,
          BaseCanvas.menuTop + super.lineHeight * 1, 208, 208, 0, true,
          17);
        drawSelectionMarks(graphics,
          BaseCanvas.menuTop + super.lineHeight * 1, 0);
        graphics.setColor(0xffffff);
        drawWrappedText(super.labels[78], 104,
          BaseCanvas.menuTop + 2 * super.lineHeight, 208, 208, 0, true, 17);
        switch(BaseCanvas.subSelection) {
        case 0: // '\0'
            optionText = super.labels[80];
            break;

        case 1: // '\001'
            optionText = super.labels[82];
            break;

        case 2: // '\002'
            optionText = super.labels[81];
            break;
        }
        drawWrappedText(optionText, 104,
          BaseCanvas.menuTop + 3 * super.lineHeight, 208, 208, 0, true, 17);
        drawSelectionMarks(graphics,
          BaseCanvas.menuTop + 3 * super.lineHeight, 1);
        graphics.setColor(0xffffff);
        drawWrappedText(super.labels[157], 0,
          208, 208, 208, 0, false, 36);
        drawWrappedText(super.labels[58], 208,
          208, 208, 208, 0, false,
          40);
        super.shadowColor = 0;
        switch(optionCursors[super.stateCode]) {
        case 0: // '\0'
            drawFrame(graphics, BaseCanvas.menuTop,
              super.labels[79].length() * frameCharWidth,
              BaseCanvas.frameHeight, 0);
            break;

        case 1: // '\001'
            drawFrame(graphics,
              BaseCanvas.menuTop + 2 * super.lineHeight,
              super.labels[78].length() * frameCharWidth,
              BaseCanvas.frameHeight, 0);
            break;
        }
    }

    private void drawTwoPlayerMapChoice(Graphics graphics) {
        graphics.setClip(0, 0, 208, 208);
        drawBackdrop(graphics);
        applyFont(super.smallFont, false);
        graphics.setColor(0xffffff);
        super.shadowColor = 0;
        drawWrappedText(super.labels[156], 104,
          BaseCanvas.menuTop, 208, 208, 0, true, 17);
        // subIndex and index are zero-based and are shown to the player from 1. The star screens
        // show index without adding 1.
        drawWrappedText((new StringBuffer()).append(super.labels[69]).append(" ").append(BaseCanvas.subSelection +
          1).toString(), 104, BaseCanvas.menuTop + super.lineHeight * 1, 208, 208, 0, true, 17);
        drawSelectionMarks(graphics,
          BaseCanvas.menuTop + super.lineHeight * 1, 0);
        graphics.setColor(0xffffff);
        drawWrappedText(super.labels[155], 104,
          BaseCanvas.menuTop + 2 * super.lineHeight, 208, 208, 0, true, 17);
        graphics.setColor(0xffffff);
        drawWrappedText(super.labels[181], 104,
          BaseCanvas.menuTop + 3 * super.lineHeight, 208, 208, 0, true, 17);
        drawWrappedText((new StringBuffer()).append(super.labels[69]).append(" ").append(super.selectedIndex +
          1).toString(), 104, BaseCanvas.menuTop + 4 * super.lineHeight, 208, 208, 0, true, 17);
        // Selector row 2 sits on the fifth text line.
        drawSelectionMarks(graphics,
          BaseCanvas.menuTop + 4 * super.lineHeight, 2);
        graphics.setColor(0xffffff);
        drawSoftKeys(super.labels[0], super.labels[58]);
        super.shadowColor = 0;
        switch(optionCursors[super.stateCode]) {
        case 0: // '\0'
            drawFrame(graphics, BaseCanvas.menuTop,
              super.labels[156].length() * frameCharWidth,
              BaseCanvas.frameHeight, 0);
            break;

        case 1: // '\001'
            drawFrame(graphics,
              BaseCanvas.menuTop + 2 * super.lineHeight,
              super.labels[155].length() * frameCharWidth,
              BaseCanvas.frameHeight, 0);
            break;

        case 2: // '\002'
            drawFrame(graphics,
              BaseCanvas.menuTop + 3 * super.lineHeight,
              super.labels[155].length() * frameCharWidth,
              BaseCanvas.frameHeight, 0);
            break;
        }
    }

    /**
     * Draws the same layout as drawTwoPlayerMapChoice.
     */
    private void drawCpuMapChoice(Graphics graphics) {
        graphics.setClip(0, 0, 208, 208);
        drawBackdrop(graphics);
        applyFont(super.smallFont, false);
        graphics.setColor(0xffffff);
        super.shadowColor = 0;
        drawWrappedText(super.labels[156], 104,
          BaseCanvas.menuTop, 208, 208, 0, true, 17);
        drawWrappedText((new StringBuffer()).append(super.labels[69]).append(" ").append(BaseCanvas.subSelection +
          1).toString(), 104, BaseCanvas.menuTop + super.lineHeight * 1, 208, 208, 0, true, 17);
        drawSelectionMarks(graphics,
          BaseCanvas.menuTop + super.lineHeight * 1, 0);
        graphics.setColor(0xffffff);
        drawWrappedText(super.labels[155], 104,
          BaseCanvas.menuTop + 2 * super.lineHeight, 208, 208, 0, true, 17);
        graphics.setColor(0xffffff);
        drawWrappedText(super.labels[181], 104,
          BaseCanvas.menuTop + 3 * super.lineHeight, 208, 208, 0, true, 17);
        drawWrappedText((new StringBuffer()).append(super.labels[69]).append(" ").append(super.selectedIndex +
          1).toString(), 104, BaseCanvas.menuTop + 4 * super.lineHeight, 208, 208, 0, true, 17);
        drawSelectionMarks(graphics,
          BaseCanvas.menuTop + 4 * super.lineHeight, 2);
        graphics.setColor(0xffffff);
        drawSoftKeys(super.labels[0], super.labels[58]);
        super.shadowColor = 0;
        switch(optionCursors[super.stateCode]) {
        case 0: // '\0'
            drawFrame(graphics, BaseCanvas.menuTop,
              super.labels[156].length() * frameCharWidth,
              BaseCanvas.frameHeight, 0);
            break;

        case 1: // '\001'
            drawFrame(graphics,
              BaseCanvas.menuTop + 2 * super.lineHeight,
              super.labels[155].length() * frameCharWidth,
              BaseCanvas.frameHeight, 0);
            break;

        case 2: // '\002'
            drawFrame(graphics,
              BaseCanvas.menuTop + 3 * super.lineHeight,
              super.labels[155].length() * frameCharWidth,
              BaseCanvas.frameHeight, 0);
            break;
        }
    }

    private void drawCampaignMenu(Graphics graphics) {
        graphics.setClip(0, 0, 208, 208);
        drawBackdrop(graphics);
        applyFont(super.smallFont, false);
        graphics.setColor(0xffffff);
        super.shadowColor = 0;
        drawWrappedText(super.labels[70], 104,
          BaseCanvas.menuTop, 208, 208, 0, true, 17);
        drawWrappedText(super.labels[71], 104,
          BaseCanvas.menuTop + super.lineHeight, 208, 208, 0, true, 17);
        drawSoftKeys(super.labels[0], super.labels[58]);
        super.shadowColor = 0;
        switch(optionCursors[super.stateCode]) {
        case 0: // '\0'
            drawFrame(graphics, BaseCanvas.menuTop,
              super.labels[70].length() * frameCharWidth,
              BaseCanvas.frameHeight, 0);
            break;

        case 1: // '\001'
            drawFrame(graphics,
              BaseCanvas.menuTop + super.lineHeight,
              super.labels[71].length() * frameCharWidth,
              BaseCanvas.frameHeight, 0);
            break;
        }
    }

    /**
     * Only the title and the index line are shown here, with no star cells. The frame width still
     * comes from label 161, not from the label 65 drawn on this screen.
     */
    private void drawTimeAttackMenu(Graphics graphics) {
        graphics.setClip(0, 0, 208, 208);
        drawBackdrop(graphics);
        applyFont(super.smallFont, false);
        graphics.setColor(0xffffff);
        super.shadowColor = 0;
        drawWrappedText(super.labels[65], 104,
          BaseCanvas.menuTop, 208, 208, 0, true, 17);
        drawWrappedText((new StringBuffer()).append(super.labels[69]).append(" ").append(super.selectedIndex).toString(),
          104, BaseCanvas.menuTop + super.lineHeight * 1, 208, 208, 0, true, 17);
        drawSelectionMarks(graphics,
          BaseCanvas.menuTop + super.lineHeight * 1, 0);
        graphics.setColor(0xffffff);
        graphics.setClip(0, 0, 208, 208);
        drawWrappedText(super.labels[157], 0,
          208, 208, 208, 0, false, 36);
        drawWrappedText(super.labels[58], 208,
          208, 208, 208, 0, false,
          40);
        super.shadowColor = 0;
        switch(optionCursors[super.stateCode]) {
        case 0: // '\0'
            drawFrame(graphics, BaseCanvas.menuTop,
              super.labels[161].length() * frameCharWidth,
              BaseCanvas.frameHeight, 0);
            break;
        }
    }

    /**
     * Same star-cell row as drawStarRecords, but with two soft-key labels and no total.
     */
    private void drawReplayMenu(Graphics graphics) {
        graphics.setClip(0, 0, 208, 208);
        drawBackdrop(graphics);
        applyFont(super.smallFont, false);
        graphics.setColor(0xffffff);
        super.shadowColor = 0;
        drawWrappedText(super.labels[162], 104,
          BaseCanvas.menuTop, 208, 208, 0, true, 17);
        drawWrappedText((new StringBuffer()).append(super.labels[44]).append(" ").append(super.selectedIndex).toString(),
          104, BaseCanvas.menuTop + super.lineHeight * 1, 208, 208, 0, true, 17);
        drawSelectionMarks(graphics,
          BaseCanvas.menuTop + super.lineHeight * 1, 0);
        graphics.setColor(0xffffff);
        int starCellX = (208 - iconImage.getHeight() * 3) / 2;
        // three star slots: filled ones up to the stored count, empty ones after
        for(int star = 1; star <= 3; star++) {
            graphics.setClip(starCellX, BaseCanvas.menuTop + 2 * super.lineHeight, iconImage.getHeight(),
              iconImage.getHeight());
            if(star <= levelStars[super.selectedIndex])
                graphics.drawImage(iconImage, starCellX - 157, BaseCanvas.menuTop + 2 *
                  super.lineHeight, 20);
            else
                graphics.drawImage(iconImage, starCellX - 139, BaseCanvas.menuTop + 2 *
                  super.lineHeight, 20);
            starCellX += iconImage.getHeight();
        }

        graphics.setClip(0, 0, 208, 208);
        drawWrappedText(super.labels[157], 0,
          208, 208, 208, 0, false, 36);
        drawWrappedText(super.labels[58], 208,
          208, 208, 208, 0, false,
          40);
        super.shadowColor = 0;
        switch(optionCursors[super.stateCode]) {
        case 0: // '\0'
            drawFrame(graphics, BaseCanvas.menuTop,
              super.labels[161].length() * frameCharWidth,
              BaseCanvas.frameHeight, 0);
            break;
        }
    }

    /**
     * The bottom bar is drawn last, after the scene and the scroll step, so it paints over them.
     */
    private void drawArtilleryAim(Graphics graphics) {
        drawScene(graphics);
        scrollView(graphics);
        drawBottomBar(graphics);
    }

    private void drawBomberAim(Graphics graphics) {
        drawScene(graphics);
        scrollView(graphics);
        drawBottomBar(graphics);
    }

    private void drawJetStrikeAim(Graphics graphics) {
        drawScene(graphics);
        scrollView(graphics);
        drawBottomBar(graphics);
    }

    /**
     * Scrollable text in a box 184 wide. The box stops one rowHeight above the bottom edge, which
     * leaves room for the scroll markers and the soft-key label. scrollOffset is passed as the
     * starting position within the text.
     */
    private void drawInstructions(Graphics graphics) {
        graphics.setClip(0, 0, 208, 208);
        drawBackdrop(graphics);
        applyFont(super.smallFont, false);
        graphics.setColor(0xffffff);
        super.shadowColor = 0;
        textHeight = drawWrappedText(super.labels[218], 104,
          BaseCanvas.menuTop, 184, 208 - BaseCanvas.menuTop -
          super.lineHeight, firstVisibleLine, false, 17);
        // The markers use the tint colour, so the colour is set back to white before the soft-key
        // label is drawn.
        setTintColor(graphics);
        // Text overflowing the box shows the type 1 marker just left of the centre line.
        if(textHeight < 0)
            drawArcMarker(graphics,
              104 - markerSize,
              208 - super.lineHeight,
              markerSize, markerSize, 1);
        // Any positive offset shows the type 0 marker just right of the centre line. Both markers
        // can appear at once, side by side.
        if(firstVisibleLine > 0)
            drawArcMarker(graphics, 104,
              208 - super.lineHeight,
              markerSize, markerSize, 0);
        // Reset the full clip before drawing the soft-key label, so a clip left by the text or
        // marker drawing cannot cut it.
        graphics.setClip(0, 0, 208, 208);
        graphics.setColor(0xffffff);
        drawWrappedText(super.labels[58], 208,
          208, 208, 208, 0, false,
          40);
        super.shadowColor = 0;
    }

    /**
     * The question is drawn in the overlay style at the screen centre (104, 104).
     */
    private void drawExitGamePrompt(Graphics graphics) {
        graphics.setClip(0, 0, 208, 208);
        drawBackdrop(graphics);
        applyFont(super.largeFont, false);
        graphics.setColor(0xffffff);
        super.shadowColor = 0;
        drawWrappedText(super.labels[52], 104,
          104, 208, 208, 0, false, 17);
        // The background style is restored before the soft-key messages, so they are drawn like
        // those on the other screens.
        applyFont(super.smallFont, false);
        drawSoftKeys(super.labels[53], super.labels[54]);
        super.shadowColor = 0;
    }

    /**
     * Same layout as drawExitGamePrompt, with label 72 as the question.
     */
    private void drawNewGamePrompt(Graphics graphics) {
        graphics.setClip(0, 0, 208, 208);
        drawBackdrop(graphics);
        applyFont(super.largeFont, false);
        graphics.setColor(0xffffff);
        super.shadowColor = 0;
        drawWrappedText(super.labels[72], 104,
          104, 208, 208, 0, false, 17);
        applyFont(super.smallFont, false);
        drawSoftKeys(super.labels[53], super.labels[54]);
        super.shadowColor = 0;
    }

    private void drawSummary(Graphics g) {
        // The clip is set again after drawBorders so the text below is drawn against the full
        // 208x208 screen whatever clip drawBorders leaves.
        g.setClip(0, 0, 208, 208);
        drawBorders(g, true, 0);
        g.setClip(0, 0, 208, 208);
        applyFont(smallFont, false);
        g.setColor(0x95160D);
        if (missionWon) {
            drawWrappedText(labels[27].toUpperCase(), 104, 7, 208, 208, 0, true, 17);
        } else {
            drawWrappedText(labels[22].toUpperCase(), 104, 7, 208, 208, 0, true, 17);
        }

        g.setColor(0xFFFFFF);
        // The right soft-key label depends on gameMode: 1 shows 23 or 25 by missionWon, -2 and -4
        // always show 23, -1 shows it only when missionWon; other modes show none.
        if (gameMode == 1) {
            if (missionWon) {
                drawWrappedText(labels[23], 201, 201, 208, 208, 0, true, 40);
            } else {
                drawWrappedText(labels[25], 201, 201, 208, 208, 0, true, 40);
            }
        }
        if (gameMode == -2) {
            drawWrappedText(labels[23], 201, 201, 208, 208, 0, true, 40);
        }
        if (gameMode == -4) {
            drawWrappedText(labels[23], 201, 201, 208, 208, 0, true, 40);
        }
        if ((gameMode == -1) && missionWon) {
            drawWrappedText(labels[23], 201, 201, 208, 208, 0, true, 40);
        }
        drawWrappedText(labels[24], 7, 201, 208, 208, 0, true, 36);
        String summaryText = new StringBuffer().append(labels[26]).append(" : ").append(funds).toString();
        String turnLine = new StringBuffer().append(labels[21]).append(" : ").append(turnNumber).toString();
        String ownUnitsLine = new StringBuffer().append(labels[124]).append(" ").append(countPlayerUnits()).toString();
        String enemyUnitsLine = new StringBuffer().append(labels[125]).append(" ").append(countEnemyUnits()).toString();
        summaryText = new StringBuffer().append(summaryText).append("\n").append(turnLine).append("\n").append(ownUnitsLine).append("\n").append(enemyUnitsLine).toString();
        int y = 7 + super.lineHeight;
        // Height 208 - y - 2 * lineHeight keeps the last two lines free for the soft-key labels at
        // y 201.
        textHeight = drawWrappedText(summaryText, 104, y,
                                     208 - super.lineHeight,
                                     208 - y - 2 * super.lineHeight,
                                     firstVisibleLine, false, 17);
        // A negative textHeight from drawWrappedText draws marker 1 left of centre; a positive
        // scrollOffset draws marker 0 at centre.
        if (textHeight < 0) {
            drawArcMarker(g, 104 - BaseCanvas.markerSize,
                          208 - super.lineHeight,
                          BaseCanvas.markerSize, BaseCanvas.markerSize, 1);
        }
        if (firstVisibleLine > 0) {
            drawArcMarker(g, 104,
                          208 - super.lineHeight,
                          BaseCanvas.markerSize, BaseCanvas.markerSize, 0);
        }
    }

    private void drawStarAwards(Graphics g) {
        g.setClip(0, 0, 208, 208);
        drawBorders(g, true, 0);
        g.setClip(0, 0, 208, 208);
        applyFont(smallFont, false);
        int y = 8;
        g.setColor(0x95160D);
        drawWrappedText(labels[27].toUpperCase(), 104, 8, 208, 208, 0, true, 17);
        g.setColor(0xFFFFFF);

        // Rows appear 22, 44 and 66 ticks after lastTick.
        if (lastTick + 22 <= tick) {
            // Once the first row appears, the rows below move down 4 pixels too, since they are
            // placed from y.
            y += 4;
            g.setClip(0, 0, 208, 208);
            drawWrappedText(labels[151], 104, 12 + super.lineHeight, 208, 208, 0, true, 17);
            g.setClip(104 - iconImage.getHeight() / 2, 12 + 2 * super.lineHeight,
                      iconImage.getHeight(), iconImage.getHeight());
            // Anchor 20 is Graphics.TOP | LEFT, so x is the left edge of the whole strip and the
            // clip shows one cell of it.
            g.drawImage(iconImage, 104 - iconImage.getHeight() / 2 - 157, 12 + 2 * super.lineHeight, 20);
            // Only the row named by animPhase animates; after 4 frames it hands over to the next row
            // and animStep restarts at 0.
            if (animStep < 4 && animPhase == 1) {
                g.setClip(104 - blowImage.getHeight() / 2, 12 + 2 * super.lineHeight,
                          blowImage.getHeight(), blowImage.getHeight());
                // The animation frame steps every 2 ticks through four 32-pixel cells: at
                // tick 13, 13 % 8 = 5, 5 / 2 = 2, offset 64.
                g.drawImage(blowImage, 104 - blowImage.getHeight() / 2
                            - tick % 8 / 2 * 32, 12 + 2 * super.lineHeight, 20);
                animStep++;
            } else if (animStep >= 4 && animPhase == 1) {
                animPhase = 2;
                animStep = 0;
            }
        }

        if (lastTick + 44 <= tick) {
            g.setClip(0, 0, 208, 208);
            drawWrappedText(labels[152], 104, y + super.lineHeight * 3, 208, 208, 0, true, 17);
            g.setClip(104 - iconImage.getHeight() / 2, y + super.lineHeight * 4,
                      iconImage.getHeight(), iconImage.getHeight());
            // hasEnemyUnitsLeft picks the cell: false shows the one at offset 157, as the first row
            // does, true the one at 139.
            if (!hasEnemyUnitsLeft()) {
                g.drawImage(iconImage, 104 - iconImage.getHeight() / 2 - 157, y + super.lineHeight * 4, 20);
            } else {
                g.drawImage(iconImage, 104 - iconImage.getHeight() / 2 - 139, y + super.lineHeight * 4, 20);
            }
            if (animStep < 4 && animPhase == 2) {
                g.setClip(104 - blowImage.getHeight() / 2, y + super.lineHeight * 4,
                          blowImage.getHeight(), blowImage.getHeight());
                g.drawImage(blowImage, 104 - blowImage.getHeight() / 2
                            - tick % 8 / 2 * 32, y + super.lineHeight * 4, 20);
                animStep++;
            } else if (animStep >= 4 && animPhase == 2) {
                animPhase = 3;
                animStep = 0;
            }
        }

        if (lastTick + 66 <= tick) {
            g.setClip(0, 0, 208, 208);
            drawWrappedText(labels[153], 104, y + super.lineHeight * 5, 208, 208, 0, true, 17);
            g.setClip(104 - iconImage.getHeight() / 2, y + super.lineHeight * 6,
                      iconImage.getHeight(), iconImage.getHeight());
            // The test is the other way round from the row above: hasBasicUnits true shows offset
            // 157, false shows 139.
            if (hasBasicUnits()) {
                g.drawImage(iconImage, 104 - iconImage.getHeight() / 2 - 157, y + super.lineHeight * 6, 20);
            } else {
                g.drawImage(iconImage, 104 - iconImage.getHeight() / 2 - 139, y + super.lineHeight * 6, 20);
            }
            if (animStep < 4 && animPhase == 3) {
                g.setClip(104 - blowImage.getHeight() / 2, y + super.lineHeight * 6,
                          blowImage.getHeight(), blowImage.getHeight());
                g.drawImage(blowImage, 104 - blowImage.getHeight() / 2
                            - tick % 8 / 2 * 32, y + super.lineHeight * 6, 20);
                animStep++;
            } else if (animStep >= 4 && animPhase == 3) {
                animPhase = 4;
                animStep = 0;
            }
        }

        g.setClip(0, 0, 208, 208);
        g.setColor(0xFFFFFF);
        drawWrappedText(labels[23], 198, 198, 208, 208, 0, true, 40);
        drawWrappedText(labels[58], 10, 198, 208, 208, 0, true, 36);
    }

    private void drawHeroRanks(Graphics g) {
        g.setClip(0, 0, 208, 208);
        drawBorders(g, true, 0);
        g.setClip(0, 0, 208, 208);
        applyFont(smallFont, false);
        // Each slot appears 7 ticks after the one before, left to right and row by row, from
        // lastTick + 7 to lastTick + 105.
        if (lastTick + 7 <= tick) {
            g.setClip(20, 7, 32, 32);
            // Both ends of a row show the same 32-pixel cell at source x 64: 20 - 64 = -44 here,
            // 156 - 64 = 92 at the right end.
            g.drawImage(unitImages[1], -44, 7, 20);
            drawRankIcon(g, riflemanStartRank, 20, 7, true);
        }
        g.setColor(0xFFFFFF);
        if (lastTick + 14 <= tick) {
            drawArcMarker(g, 72, 19, BaseCanvas.markerSize, BaseCanvas.markerSize, 3);
        }
        if (lastTick + 21 <= tick) {
            drawArcMarker(g, 104, 19, BaseCanvas.markerSize, BaseCanvas.markerSize, 3);
        }
        if (lastTick + 28 <= tick) {
            drawArcMarker(g, 136, 19, BaseCanvas.markerSize, BaseCanvas.markerSize, 3);
        }
        if (lastTick + 35 <= tick) {
            if (hasUnit((byte) 1)) {
                g.setClip(156, 7, 32, 32);
                g.drawImage(unitImages[1], 92, 7, 20);
                drawRankIcon(g, riflemanStartRank, 156, 7, false);
            } else {
                drawIcon(g, 156, 7);
            }
        }
        if (lastTick + 42 <= tick) {
            g.setClip(20, 54, 32, 32);
            // Both ends of this row take source x 96: 20 - 96 = -76 here, 156 - 96 = 60 at the
            // right.
            g.drawImage(unitImages[27], -76, 54, 20);
            drawRankIcon(g, hummerStartRank, 20, 54, true);
        }
        g.setColor(0xFFFFFF);
        if (lastTick + 49 <= tick) {
            drawArcMarker(g, 72, 66, BaseCanvas.markerSize, BaseCanvas.markerSize, 3);
        }
        if (lastTick + 56 <= tick) {
            drawArcMarker(g, 104, 66, BaseCanvas.markerSize, BaseCanvas.markerSize, 3);
        }
        if (lastTick + 63 <= tick) {
            drawArcMarker(g, 136, 66, BaseCanvas.markerSize, BaseCanvas.markerSize, 3);
        }
        if (lastTick + 70 <= tick) {
            if (hasUnit((byte) 3)) {
                g.setClip(156, 54, 32, 32);
                g.drawImage(unitImages[27], 60, 54, 20);
                drawRankIcon(g, hummerStartRank, 156, 54, false);
            } else {
                drawIcon(g, 156, 54);
            }
        }
        if (lastTick + 77 <= tick) {
            g.setClip(20, 101, 32, 32);
            // Same source x 96 as the row above: 20 - 96 = -76, 156 - 96 = 60.
            g.drawImage(unitImages[18], -76, 101, 20);
            drawRankIcon(g, lightTankStartRank, 20, 101, true);
        }
        g.setColor(0xFFFFFF);
        if (lastTick + 84 <= tick) {
            drawArcMarker(g, 72, 113, BaseCanvas.markerSize, BaseCanvas.markerSize, 3);
        }
        if (lastTick + 91 <= tick) {
            drawArcMarker(g, 104, 113, BaseCanvas.markerSize, BaseCanvas.markerSize, 3);
        }
        if (lastTick + 98 <= tick) {
            drawArcMarker(g, 136, 113, BaseCanvas.markerSize, BaseCanvas.markerSize, 3);
        }
        if (lastTick + 105 <= tick) {
            // Setting lastTick to 0 after the last step keeps every test above true on later
            // frames, so the finished layout stays up. It comes after all the other tests in this
            // frame, so it does not change what they drew. drawMenuItems and drawStarAwards also
            // time from lastTick.
            lastTick = 0;
            if (hasUnit((byte) 2)) {
                g.setClip(156, 101, 32, 32);
                g.drawImage(unitImages[18], 60, 101, 20);
                drawRankIcon(g, lightTankStartRank, 156, 101, false);
            } else {
                drawIcon(g, 156, 101);
            }
        }
        g.setClip(0, 0, 208, 208);
        g.setColor(0xFFFFFF);
        drawWrappedText(labels[23], 201, 201, 208, 208, 0, true, 40);
        drawWrappedText(labels[58], 7, 201, 208, 208, 0, true, 36);
    }

    private void drawMessageScreen(Graphics g) {
        g.setClip(0, 0, 208, 208);
        drawBorders(g, true, 0);
        g.setClip(0, 0, 208, 208);
        applyFont(smallFont, false);
        g.setColor(0x95160D);
        if (missionWon) {
            drawWrappedText(labels[27], 104, 7, 208, 208, 0, true, 17);
        } else {
            drawWrappedText(labels[22], 104, 7, 208, 208, 0, true, 17);
        }
        g.setColor(0xFFFFFF);
        drawWrappedText(labels[58], 12, 201, 208, 208, 0, true, 36);
        // A null messageText falls back to label 131.
        String text = messageText == null ? labels[131] : messageText;
        text = new StringBuffer().append(text).append("\n\n").append(labels[26]).append(" : ").append(funds).toString();
        String turnLine = new StringBuffer().append(labels[21]).append(" : ").append(turnNumber).toString();
        String ownUnitsLine = new StringBuffer().append(labels[124]).append(" ").append(countPlayerUnits()).toString();
        String enemyUnitsLine = new StringBuffer().append(labels[125]).append(" ").append(countEnemyUnits()).toString();
        text = new StringBuffer().append(text).append("\n").append(turnLine).append("\n").append(ownUnitsLine).append("\n").append(enemyUnitsLine).toString();
        textHeight = drawWrappedText(text, 104, 7 + super.lineHeight,
                                     184,
                                     208 - 3 * super.lineHeight,
                                     firstVisibleLine, false, 17);
        if (textHeight < 0) {
            drawArcMarker(g, 104 - BaseCanvas.markerSize, 208 - super.lineHeight,
                          BaseCanvas.markerSize, BaseCanvas.markerSize, 1);
        }
        if (firstVisibleLine > 0) {
            drawArcMarker(g, 104, 208 - super.lineHeight,
                          BaseCanvas.markerSize, BaseCanvas.markerSize, 0);
        }
    }

    private void drawCharacterDialog(Graphics g) {
        int i;
        drawScene(g);
        g.setClip(0, 0, 208, 208);
        g.setColor(0);
        applyFont(smallFont, false);
        // Views 0 and 1 put the arrow 15 pixels from the left edge, the others 15 pixels from the
        // right. sizeTable[viewIndex][0] is used as the source x of the arrow cell and [1] as its
        // width.
        if (speakerIndex < 2) {
            g.setClip(15, 120 - characterImage.getHeight(),
                      BaseCanvas.sectionBounds[speakerIndex][1], 120);
            g.drawImage(characterImage, 15 - BaseCanvas.sectionBounds[speakerIndex][0],
                        120 - characterImage.getHeight(), 20);
        } else {
            g.setClip(208 - BaseCanvas.sectionBounds[speakerIndex][1] - 15,
                      120 - characterImage.getHeight(),
                      BaseCanvas.sectionBounds[speakerIndex][1], 120);
            g.drawImage(characterImage, 208 - BaseCanvas.sectionBounds[speakerIndex][1] - 15 - BaseCanvas.sectionBounds[speakerIndex][0],
                        120 - characterImage.getHeight(), 20);
        }
        drawSkyGradient(g, 120, 208);
        // frame around the text box, cut from the border image
        g.setClip(0, 120, 12, 12);
        // Corners and edges are 12x12 cells of borderImage, picked by drawing it shifted left
        // under a clip; the top-left corner uses source x 0.
        g.drawImage(borderImage, 0, 120, 20);
        // Every middle piece draws at i - 12, so it always takes the cell at source x 12. The pass
        // at 196 is covered by the corner drawn next, so the corner must stay after the loop.
        for (i = 12; i <= 196; i += 12) {
            g.setClip(i, 120, 12, 12);
            g.drawImage(borderImage, i - 12, 120, 20);
        }
        g.setClip(196, 120, 12, 12);
        g.drawImage(borderImage, 172, 120, 20);
        // Side edges are 7 pixels wide, from source x 79 on the left and 36 on the right. Passes
        // run to 204, and the pieces from 196 down are covered by the bottom row drawn next.
        for (i = 132; i <= 208; i += 12) {
            g.setClip(0, i, 7, 12);
            g.drawImage(borderImage, -79, i, 20);
            g.setClip(201, i, 7, 12);
            g.drawImage(borderImage, 165, i, 20);
        }
        // The bottom row takes source x 67 for its left corner, 55 for the middles and 43 for its
        // right corner.
        g.setClip(0, 196, 12, 12);
        g.drawImage(borderImage, -67, 196, 20);
        for (i = 12; i <= 196; i += 12) {
            g.setClip(i, 196, 12, 12);
            g.drawImage(borderImage, i - 55, 196, 20);
        }
        g.setClip(196, 196, 12, 12);
        g.drawImage(borderImage, 153, 196, 20);
        g.setColor(0xFFFFFF);
        shadowColor = 0;
        g.setClip(0, 0, 208, 208);
        // Text starts inside the frame at 12,127 and is 184 wide, which is 208 less 12 on each
        // side; the height leaves two icon heights for the scroll markers.
        textHeight = drawWrappedText(messageText, 12, 127,
                                     184,
                                     81 - BaseCanvas.markerSize * 2,
                                     firstVisibleLine, false, 20);
        setTintColor(g);
        if (firstVisibleLine > 0) {
            drawArcMarker(g, 104 - BaseCanvas.markerSize,
                          201 - BaseCanvas.markerSize - 2,
                          BaseCanvas.markerSize, BaseCanvas.markerSize, 0);
        }
        if (textHeight < 0) {
            drawArcMarker(g, 104, 201 - BaseCanvas.markerSize,
                          BaseCanvas.markerSize - 2, BaseCanvas.markerSize, 1);
        }
        shadowColor = 0;
    }

    private void enterMainMenu() {
        stateCode = 1;
    }

    private void drawMenuItems(Graphics g) {
        int y;
        g.setColor(0);
        g.fillRect(0, 0, 208, 208);
        g.setClip(0, 0, 208, 208);
        drawBackdrop(g);
        shadowColor = 0;
        g.setColor(0xFFFFFF);
        applyFont(smallFont, false);
        // Rows appear one every 3 ticks after lastTick; the soft-key messages come last at 18.
        if (lastTick + 3 <= tick) {
            drawWrappedText(labels[47], 104, BaseCanvas.menuTop,
                     208, 208, 0, true, 17);
        }
        if (lastTick + 6 <= tick) {
            drawWrappedText(labels[48], 104, BaseCanvas.menuTop + super.lineHeight,
                     208, 208, 0, true, 17);
        }
        if (lastTick + 9 <= tick) {
            drawWrappedText(labels[49], 104,
                     BaseCanvas.menuTop + 2 * super.lineHeight,
                     208, 208, 0, true, 17);
        }
        if (lastTick + 12 <= tick) {
            drawWrappedText(labels[50], 104, BaseCanvas.menuTop + 3 * super.lineHeight,
                     208, 208, 0, true, 17);
        }
        if (lastTick + 15 <= tick) {
            drawWrappedText(labels[51], 104, BaseCanvas.menuTop + 4 * super.lineHeight,
                     208, 208, 0, true, 17);
        }
        if (lastTick + 18 <= tick) {
            drawSoftKeys(labels[0], labels[1]);
        }
        shadowColor = 0;
        // Highlight width is label length times charWidth, one fixed width per character.
        // stateIndex values outside 0 to 4 draw no frame.
        switch (BaseCanvas.optionCursors[stateCode]) {
            case 0:
                y = BaseCanvas.menuTop;
                drawFrame(g, y, labels[47].length() * BaseCanvas.frameCharWidth, BaseCanvas.frameHeight, 0);
                break;
            case 1:
                y = BaseCanvas.menuTop + super.lineHeight;
                drawFrame(g, y, labels[48].length() * BaseCanvas.frameCharWidth, BaseCanvas.frameHeight, 0);
                break;
            case 2:
                y = BaseCanvas.menuTop + 2 * super.lineHeight;
                drawFrame(g, y, labels[49].length() * BaseCanvas.frameCharWidth, BaseCanvas.frameHeight, 0);
                break;
            case 3:
                y = BaseCanvas.menuTop + 3 * super.lineHeight;
                drawFrame(g, y, labels[50].length() * BaseCanvas.frameCharWidth, BaseCanvas.frameHeight, 0);
                break;
            case 4:
                y = BaseCanvas.menuTop + 4 * super.lineHeight;
                drawFrame(g, y, labels[51].length() * BaseCanvas.frameCharWidth, BaseCanvas.frameHeight, 0);
                break;
        }
    }

    private void drawEditorSetup(Graphics g) {
        int y;
        g.setColor(0);
        g.setClip(0, 0, 208, 208);
        g.fillRect(0, 0, 208, 208);
        drawBackdrop(g);
        shadowColor = 0;
        g.setColor(0xFFFFFF);
        applyFont(smallFont, false);
        drawWrappedText(labels[79], 104, BaseCanvas.menuTop, 208, 208, 0, true, 17);
        drawSelectionMarks(g, BaseCanvas.menuTop + 1 * super.lineHeight, 0);
        g.setColor(0xFFFFFF);
        // The board size repeats the same value on both sides, so 8 gives "8x8".
        drawWrappedText(new StringBuffer().append("").append(Unit.MAP_SIZES[super.selectedIndex]).append("x")
                 .append(Unit.MAP_SIZES[super.selectedIndex]).toString(), 104,
                 BaseCanvas.menuTop + 1 * super.lineHeight, 208, 208, 0, true, 17);
        drawWrappedText(labels[78], 104, BaseCanvas.menuTop + 2 * super.lineHeight,
                 208, 208, 0, true, 17);
        String terrainText = "";
        // biomeIndex 1 and 2 map to labels 82 and 81, not in order; any other value leaves the
        // text empty.
        switch (biomeIndex) {
            case 0:
                terrainText = labels[80];
                break;
            case 1:
                terrainText = labels[82];
                break;
            case 2:
                terrainText = labels[81];
                break;
            default:
                break;
        }
        drawSelectionMarks(g, BaseCanvas.menuTop + 3 * super.lineHeight, 1);
        g.setColor(0xFFFFFF);
        drawWrappedText(terrainText, 104, BaseCanvas.menuTop + 3 * super.lineHeight,
                 208, 208, 0, true, 17);
        drawSoftKeys(labels[0], labels[58]);
        shadowColor = 0;
        switch (BaseCanvas.optionCursors[stateCode]) {
            case 0:
                y = BaseCanvas.menuTop;
                drawFrame(g, y, labels[47].length() * BaseCanvas.frameCharWidth, BaseCanvas.frameHeight, 0);
                return;
            case 1:
                y = BaseCanvas.menuTop + 2 * super.lineHeight;
                drawFrame(g, y, labels[49].length() * BaseCanvas.frameCharWidth, BaseCanvas.frameHeight, 0);
                return;
            default:
                return;
        }
    }

    private void drawEditorView(Graphics g) {
        // Order matters: units go over the scene and the bottom bar over both.
        drawScene(g);
        scrollView(g);
        drawBottomBar(g);
    }

    private void drawEditorMenu(Graphics g) {
        int y;
        drawScene(g);
        drawBottomBar(g);
        drawBorders(g, false, 130);
        g.setClip(0, 0, 208, 208);
        applyFont(smallFont, false);
        int startY = 39 + BaseCanvas.frameHeight;
        g.setColor(0xFFFFFF);
        drawWrappedText(labels[173], 104, startY, 208, 208, 0, true, 17);
        drawWrappedText(labels[174], 104, startY + 1 * super.lineHeight, 208,
                 208, 0, true, 17);
        drawWrappedText(labels[175], 104, startY + 2 * super.lineHeight, 208,
                 208, 0, true, 17);
        // The fourth row uses label 185, out of sequence with 173 to 176; the frame below uses the
        // same label for its width.
        drawWrappedText(labels[185], 104, startY + 3 * super.lineHeight, 208,
                 208, 0, true, 17);
        drawWrappedText(labels[176], 104, startY + 4 * super.lineHeight, 208,
                 208, 0, true, 17);
        drawWrappedText(labels[58], 201, 169, 208,
                 208, 0, true, 40);
        switch (BaseCanvas.optionCursors[stateCode]) {
            case 0:
                y = startY;
                drawFrame(g, y, labels[173].length() * BaseCanvas.frameCharWidth, BaseCanvas.frameHeight, 7);
                return;
            case 1:
                y = startY + 1 * super.lineHeight;
                drawFrame(g, y, labels[174].length() * BaseCanvas.frameCharWidth, BaseCanvas.frameHeight, 7);
                return;
            case 2:
                y = startY + 2 * super.lineHeight;
                drawFrame(g, y, labels[175].length() * BaseCanvas.frameCharWidth, BaseCanvas.frameHeight, 7);
                return;
            case 3:
                y = startY + 3 * super.lineHeight;
                drawFrame(g, y, labels[185].length() * BaseCanvas.frameCharWidth, BaseCanvas.frameHeight, 7);
                return;
            case 4:
                y = startY + 4 * super.lineHeight;
                drawFrame(g, y, labels[176].length() * BaseCanvas.frameCharWidth, BaseCanvas.frameHeight, 7);
                return;
            default:
                return;
        }
    }

    private void drawTilePalette(Graphics g) {
        int ringOffset;
        drawScene(g);
        drawBottomBar(g);
        g.setClip(0, 0, 208, 208);
        g.setColor(0);
        g.fillRect(82, 0, 38, 208);
        g.setColor(0x910B10);
        // The red 38x38 square leaves a 3-pixel margin round the selected 32x32 cell drawn at
        // 85,85.
        g.fillRect(82, 82, 38, 38);
        int tx = 85;
        int ty = 85;
        int index = super.selectedIndex;
        g.setClip(85, 85, 32, 32);
        g.drawImage(terrainImage, 85 - getTileOffsetX(index), 85 - getTileRowOffset(index), 20);
        // entries above the selected one
        int ringAbove = 1;
        for (int i = index - 1; i >= 0; i--) {
            // Each step outward moves one 32-pixel cell plus a 3-pixel gap, starting 6 pixels from
            // the selected cell: ring 1 gives 32 + 6 = 38, ring 2 gives 64 + 9 = 73.
            ringOffset = ringAbove * 32 + (ringAbove + 1) * 3;
            ringAbove++;
            g.setClip(tx, ty - ringOffset, 32, 32);
            g.drawImage(terrainImage, tx - getTileOffsetX(i), (ty - getTileRowOffset(i)) - ringOffset, 20);
        }
        // entries below the selected one
        int ringBelow = 1;
        // Entries run up to index 63; cells that land past the 208-pixel screen are drawn but not
        // seen.
        for (int belowIndex = index + 1; belowIndex <= 63; belowIndex++) {
            ringOffset = ringBelow * 32 + (ringBelow + 1) * 3;
            ringBelow++;
            g.setClip(tx, ty + ringOffset, 32, 32);
            g.drawImage(terrainImage, tx - getTileOffsetX(belowIndex), (ty - getTileRowOffset(belowIndex)) + ringOffset, 20);
        }
    }

	private void drawEditorSlots(Graphics g) {
		this.drawScene(g);
		this.drawBottomBar(g);
		this.drawBorders(g, false, 130);
		g.setClip(0, 0, 208, 208);
		this.applyFont(super.smallFont, false);
		int firstRowY = 39 + BaseCanvas.frameHeight;
		g.setColor(0xFFFFFF);

		// Each of the five slots shows labels[69] or labels[178] depending on its flag, and is drawn
		// centred at x 104.
		if(slotUsed[0] == 1)
			this.drawWrappedText(labels[69] + "1", 104, firstRowY, 208, 208, 0, true, 17);
		else
			this.drawWrappedText(labels[178] + "1", 104, firstRowY, 208, 208, 0, true, 17);

		if(slotUsed[1] == 1)
			this.drawWrappedText(labels[69] + "2", 104, firstRowY + 1 * super.lineHeight, 208, 208, 0, true, 17);
		else
			this.drawWrappedText(labels[178] + "2", 104, firstRowY + 1 * super.lineHeight, 208, 208, 0, true, 17);

		if(slotUsed[2] == 1)
			this.drawWrappedText(labels[69] + "3", 104, firstRowY + 2 * super.lineHeight, 208, 208, 0, true, 17);
		else
			this.drawWrappedText(labels[178] + "3", 104, firstRowY + 2 * super.lineHeight, 208, 208, 0, true, 17);

		if(slotUsed[3] == 1)
			this.drawWrappedText(labels[69] + "4", 104, firstRowY + 3 * super.lineHeight, 208, 208, 0, true, 17);
		else
			this.drawWrappedText(labels[178] + "4", 104, firstRowY + 3 * super.lineHeight, 208, 208, 0, true, 17);

		if(slotUsed[4] == 1)
			this.drawWrappedText(labels[69] + "5", 104, firstRowY + 4 * super.lineHeight, 208, 208, 0, true, 17);
		else
			this.drawWrappedText(labels[178] + "5", 104, firstRowY + 4 * super.lineHeight, 208, 208, 0, true, 17);
		this.drawWrappedText(labels[58], 201, 169, 208, 208, 0, true, 40);

		switch(BaseCanvas.optionCursors[super.stateCode])
		{
		case 0:
			if(slotUsed[0] == 1)
				this.drawFrame(g, firstRowY, (labels[69] + "1").length() * BaseCanvas.frameCharWidth, BaseCanvas.frameHeight, 7);
			else
				this.drawFrame(g, firstRowY, (labels[178] + "1").length() * BaseCanvas.frameCharWidth, BaseCanvas.frameHeight, 7);
		break;

		case 1:
			if(slotUsed[1] == 1)
				this.drawFrame(g, firstRowY + 1 * super.lineHeight, (labels[69] + "2").length() * BaseCanvas.frameCharWidth, BaseCanvas.frameHeight, 7);
			else
				this.drawFrame(g, firstRowY + 1 * super.lineHeight, (labels[178] + "2").length() * BaseCanvas.frameCharWidth, BaseCanvas.frameHeight, 7);
		break;

		case 2:
			if(slotUsed[2] == 1)
				this.drawFrame(g, firstRowY + 2 * super.lineHeight, (labels[69] + "3").length() * BaseCanvas.frameCharWidth, BaseCanvas.frameHeight, 7);
			else
				this.drawFrame(g, firstRowY + 2 * super.lineHeight, (labels[178] + "3").length() * BaseCanvas.frameCharWidth, BaseCanvas.frameHeight, 7);
		break;

		case 3:
			if(slotUsed[3] == 1)
				this.drawFrame(g, firstRowY + 3 * super.lineHeight, (labels[69] + "4").length() * BaseCanvas.frameCharWidth, BaseCanvas.frameHeight, 7);
			else
				this.drawFrame(g, firstRowY + 3 * super.lineHeight, (labels[178] + "4").length() * BaseCanvas.frameCharWidth, BaseCanvas.frameHeight, 7);
		break;

		case 4:
			if(slotUsed[4] == 1)
				this.drawFrame(g, firstRowY + 4 * super.lineHeight, (labels[69] + "5").length() * BaseCanvas.frameCharWidth, BaseCanvas.frameHeight, 7);
			else
				this.drawFrame(g, firstRowY + 4 * super.lineHeight, (labels[178] + "5").length() * BaseCanvas.frameCharWidth, BaseCanvas.frameHeight, 7);
		break;

		// No selection box is drawn for a selection outside 0 to 4.
		default:
			return;
		}
	}

	/**
	 * The order sets layering: floor, then units, then weather, then fog cover on top.
	 */
	private void drawScene(Graphics g) {
		this.drawFloor(g);
		this.drawUnits(g);
		this.drawEffects(g);
		this.drawFog(g);
	}

	private void drawEffects(Graphics g){
		// Particles are redrawn only on even frames while weatherEnabled, and warmUp sets their number.
		if( super.tick % 2 == 0 && weatherEnabled ){
			for(int i = 0; i < weatherDensity; i++){
				final int x = this.randomInt(208);
				final int y = this.randomInt(208);
				g.setClip(0, 0, 208, 208);
				switch( biomeIndex ){
					case 1:
						g.setColor(7580415);
						if( flashStartTick + 22 >= super.tick && weatherDensity >= 100)
							setTintColor(g);
						g.drawLine(x, y, x - 4, y - 4);
					break;
					case 2:
						g.setColor(16777215);
						g.fillRect(x, y, 3, 3);
					break;
					default:
					break;
				}
			}
		}
		// This restarts the 22-frame tint window used above, at random, once warmUp reaches 100.
		if( weatherEnabled && biomeIndex == 1 && this.randomInt(1000) <= 10 && weatherDensity >= 100 )
			flashStartTick = super.tick;
	}

	private void drawFloor(Graphics g) {
		g.setClip(0, 0, 208, 208);
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, 208, 208);
		int startX = 0, startY = 0;
		byte columnsDrawn = 0;
		// Drawing starts at the column under the scroll offset and stops after sliceWidth columns
		// or at the map edge.
		for( int x = offsetX / 32; x < mapWidth && columnsDrawn < viewColumns; x++ ){
			columnsDrawn++;
			byte rowsDrawn = 0;
			for( int y = offsetY / 32; y < mapHeight && rowsDrawn < viewRows; y++ ){
				rowsDrawn++;
				startX = (x * 32) - offsetX;
				startY = (y * 32) - offsetY;
				// Clipping to one cell lets a single sheet image serve every tile, since the
				// tileOffset values pick the part that shows.
				g.setClip(startX, startY, 32, 32);
				// Negative tile values draw nothing and leave the black fill from above.
				if( tileTypes[x][y] >= 0)
					g.drawImage(terrainImage, startX - getTileOffsetX(tileTypes[x][y]), startY - getTileRowOffset(tileTypes[x][y]), 0x14);
			}
		}
	}

	private void drawUnits(Graphics g) {
		byte columnsDrawn = 0;
		for( int x = offsetX / 32; x < mapWidth && columnsDrawn < viewColumns; x++ ){
			columnsDrawn++;
			byte rowsDrawn = 0;
			for( int y = offsetY / 32; y < mapHeight && rowsDrawn < viewRows; y++ ){
				rowsDrawn++;
				// 127 marks a cell with no unit.
				if( unitGrid[x][y] == 127)
					continue;
				this.getUnit(unitGrid[x][y]).stepX();
				this.getUnit(unitGrid[x][y]).stepY();
				// A 32x32 clip at the unit's pixel position keeps only one frame of the strip
				// image visible when it is shifted left by the frame offset.
				g.setClip((this.getUnit(unitGrid[x][y])).pixelX - offsetX, (this.getUnit(unitGrid[x][y])).pixelY - offsetY, 32, 32);
				if( this.getUnit(unitGrid[x][y]).upgraded ){
					int imageIndex = 0;
					int spriteFrameOffset = 0;
					// acting units use another image set for some tile types
					switch( unitTypeGrid[x][y] ){
						case 9:
							imageIndex = 7;
						break;
						case 12:
							imageIndex = 10;
						break;
						case 13:
							imageIndex = 1;
						break;
						case 14:
							imageIndex = 3;
						break;
						case 15:
							imageIndex = 5;
						break;
						case 20:
							imageIndex = 18;
						break;
						case 23:
							imageIndex = 21;
						break;
						case 26:
							imageIndex = 24;
						break;
						case 29:
							imageIndex = 27;
						break;
						case 32:
							imageIndex = 30;
						break;
						default:
						break;
					}
					// Animation advances only every frameDelays[tile] frames; in between, the
					// stored frameOffset is redrawn so the sprite holds still.
					if( super.tick % Unit.FRAME_DELAYS[ unitTypeGrid[x][y] ] == 0 )
						spriteFrameOffset = this.getUnit(unitGrid[x][y]).nextFrameOffset();
					else
						spriteFrameOffset = this.getUnit(unitGrid[x][y]).frameOffset;
					g.drawImage(unitImages[imageIndex], this.getUnit(unitGrid[x][y]).pixelX - offsetX - spriteFrameOffset, this.getUnit(unitGrid[x][y]).pixelY - offsetY, 0x14);
				}
				else if( this.getUnit(unitGrid[x][y]).type == 17)
					g.drawImage(crosshairImage, this.getUnit(unitGrid[x][y]).pixelX - offsetX - 256 - super.tick % 20 / 10 * 32, this.getUnit(unitGrid[x][y]).pixelY - offsetY, 0x14);
				else{
					if( super.tick % Unit.FRAME_DELAYS[ unitTypeGrid[x][y] ] == 0 )
						g.drawImage(unitImages[unitTypeGrid[x][y]], this.getUnit(unitGrid[x][y]).pixelX - offsetX - this.getUnit(unitGrid[x][y]).nextFrameOffset(), this.getUnit(unitGrid[x][y]).pixelY - offsetY, 0x14);
					else
						g.drawImage(unitImages[unitTypeGrid[x][y]], this.getUnit(unitGrid[x][y]).pixelX - offsetX - this.getUnit(unitGrid[x][y]).frameOffset, this.getUnit(unitGrid[x][y]).pixelY - offsetY, 0x14);
				}
				this.drawTargetMarker(g, this.getUnit(unitGrid[x][y]).pixelX - offsetX, this.getUnit(unitGrid[x][y]).pixelY - offsetY, unitGrid[x][y]);
				this.drawStatusBadge(g, this.getUnit(unitGrid[x][y]).pixelX - offsetX, this.getUnit(unitGrid[x][y]).pixelY - offsetY, unitGrid[x][y]);
				this.drawHealthBar( g, this.getUnit(unitGrid[x][y]).pixelX - offsetX, this.getUnit(unitGrid[x][y]).pixelY - offsetY, unitGrid[x][y]);
				this.drawUnitMarker(g, unitGrid[x][y], this.getUnit(unitGrid[x][y]).pixelX - offsetX, this.getUnit(unitGrid[x][y]).pixelY - offsetY);
				clearUnitArea( unitGrid[x][y] );
			}
		}
	}

	private void drawFog(Graphics g){
		int startX = 0, startY = 0;
		byte columnsDrawn = 0;
		for( int x = offsetX / 32; x < mapWidth && columnsDrawn < viewColumns; x++ ){
			columnsDrawn++;
			byte rowsDrawn = 0;
			for( int y = offsetY / 32; y < mapHeight && rowsDrawn < viewRows; y++ ){
				rowsDrawn++;
				if( fogGrid[x][y] == 0 )
					continue;
				startX = (x * 32) - offsetX;
				startY = (y * 32) - offsetY;
				g.setClip(0, 0, 208, 208);
				g.drawImage(fogImage, startX - ((fogImage.getWidth() - 32) / 2), startY - ((fogImage.getHeight() - 32) / 2), 0x14);
			}
		}
	}

	// replaces the tile at (x, y) by its changed form
	private void changeTile(byte x, byte y){
		if( isRange(tileTypes[x][y], 55, 60) )
			tileTypes[x][y] = 51;
		else if( tileTypes[x][y] == 54 )
			tileTypes[x][y] = 50;
		else if( tileTypes[x][y] == 41 )
			tileTypes[x][y] = 42;
		else if( tileTypes[x][y] == 40 )
			tileTypes[x][y] = 44;
	}

	// updates the tile under the unit and uncovers the area around the player's units
	private void clearUnitArea(byte unitIndex){
		// The tile is taken from the pixel position, so a unit still moving counts as standing on
		// the cell it is passing over.
		byte tileX = (byte)(this.getUnit(unitIndex).pixelX / 32);
		byte tileY = (byte)(this.getUnit(unitIndex).pixelY / 32);
		byte type = this.getUnit(unitIndex).type;
		// Only unit types 18 to 29 change the ground they stand on.
		if( type >= 18 && type <= 29 && isRange(tileTypes[tileX][tileY], 61, 63) )
			tileTypes[tileX][tileY] = 50;
		else if( type >= 18 && type <= 29 && isRange(tileTypes[tileX][tileY], 54, 55)
				|| type >= 18 && type <= 29 && isRange(tileTypes[tileX][tileY], 56, 60)
				|| type >= 18 && type <= 29 && isRange(tileTypes[tileX][tileY], 48, 49)
				|| type >= 18 && type <= 29 && isRange(tileTypes[tileX][tileY], 11, 12) )
			tileTypes[tileX][tileY] = 51;
		// Fog is recomputed from every non-enemy unit on each call, and this runs once per drawn
		// unit. drawFog must therefore run after drawUnits to see the cleared cover.
		for( int u = 0; u < units.length; u++ ){
			if( units[u] == null || units[u].hostile )
				continue;
			byte centerX = units[u].tileX;
			byte centerY = units[u].tileY;
			boolean reachedCenterRow = false;
			byte range = units[u].attackRange;
			int halfWidth = 0;
			// Cells are walked as a diamond: the row width l grows by one per row until the centre
			// row is reached, then shrinks. For range 2 the rows span 1, 3, 5, 3 and 1 cells, so
			// every cell with |dx| + |dy| <= range is covered.
			for( byte rY = ( byte ) ( centerY - range ); rY <= ( byte ) ( centerY + range ); rY++ ){
				for( byte rX = ( byte ) ( centerX - halfWidth ); rX <= ( byte ) ( centerX + halfWidth ); rX++ ){
					// Edge units produce diamond cells off the map; those are skipped, and reachedCenterRow
					// is only set by a cell that lies on the map.
					if( rX < mapWidth && rX >= 0 && rY < mapHeight && rY >= 0 ){
						if( rY == centerY )
							reachedCenterRow = true;
						fogGrid[rX][rY] = 0;
					}
				}
				if( reachedCenterRow == false )
					halfWidth++;
				else halfWidth--;
			}
		}
	}

	private void drawRange(Graphics g){
		boolean hideArea = false;
		boolean canAct = false;
		boolean canAssist = false;
		boolean canCommand = false;
		// hasUnit guards every getUnit call, so all flags stay false without a valid selection.
		if( hasUnit(selectedUnit) ){
			hideArea = !this.getUnit(selectedUnit).moved;
			canAct = !this.getUnit(selectedUnit).acted;
			canAssist = !this.getUnit(selectedUnit).acted && (this.getUnit(selectedUnit).type == 7 || this.getUnit(selectedUnit).type == 8 || this.getUnit(selectedUnit).type == 9);
			canCommand = !this.getUnit(selectedUnit).acted && (this.getUnit(selectedUnit).type == 10 || this.getUnit(selectedUnit).type == 11 || this.getUnit(selectedUnit).type == 12);
		}
		g.setClip(0, 0, 208, 208);
		if( !unitSelected || gameOver || !hasUnit(selectedUnit) )
			return;
		boolean areaReachedCenter = false;
		byte range = this.getUnit(selectedUnit).attackRange;
		byte centerX = this.getUnit(selectedUnit).tileX;
		byte centerY = this.getUnit(selectedUnit).tileY;
		int areaHalfWidth = 0;
		// pathList holds x,y pairs, so count must be even.
		for( int i = 0; i < reachableCells.size; i += 2 )
			drawCellImage(g, reachableCells.get(i), reachableCells.get(i + 1), 160);
		if( !hideArea ){
			g.setColor(16646657);
			g.setClip(0, 0, 208, 208);
			for( byte rY = ( byte ) ( centerY - range ); rY <= ( byte ) ( centerY + range ); rY++ ){
				for( byte rX = ( byte ) ( centerX - areaHalfWidth ); rX <= ( byte ) ( centerX + areaHalfWidth ); rX++ ){
					if( rX < mapWidth && rX >= 0 && rY < mapHeight && rY >= 0 && unitGrid[rX][rY] != selectedUnit
							&& (unitTypeGrid[rX][rY] == 127 || !this.getUnit(unitGrid[rX][rY]).hostile) ){
						drawCellImage(g, rX, rY, 128);
						if( rY == centerY )
							areaReachedCenter = true;
					}
				}
				if( areaReachedCenter == false )
					areaHalfWidth++;
				else areaHalfWidth--;
			}
		}
		int targetHalfWidth = 0;
		boolean targetReachedCenter = false;
		for( byte rY = ( byte ) ( centerY - range ); rY <= ( byte ) ( centerY + range ); rY++ ){
			for( byte rX = ( byte ) ( centerX - targetHalfWidth ); rX <= ( byte ) ( centerX + targetHalfWidth ); rX++ ){
				if( rX >= mapWidth || rX < 0 || rY >= mapHeight || rY < 0 )
					continue;
				// Targets blink: they are shown for 20 of every 30 frames.
				if( canAct && hasUnit(unitGrid[rX][rY]) && this.getUnit(unitGrid[rX][rY]).hostile && super.tick % 30 < 20 )
					drawCellImage(g, rX, rY, 128);
				if( hasUnit(unitGrid[rX][rY]) && !this.getUnit(unitGrid[rX][rY]).hostile && unitGrid[rX][rY] != selectedUnit ){
					if( canAssist && isInfantryUnit(unitGrid[rX][rY]) && this.getUnit(unitGrid[rX][rY]).isDamaged() ){
						if( super.tick % 30 < 20 )
							drawCellImage(g, rX, rY, 192);
					}
					else if( canCommand && (isVehicleUnit(unitGrid[rX][rY]) || isAircraftUnit(unitGrid[rX][rY]))
							&& this.getUnit(unitGrid[rX][rY]).isDamaged() && super.tick % 30 < 20 )
						drawCellImage(g, rX, rY, 224);
				}
				if( rY == centerY )
					targetReachedCenter = true;
			}
			if( targetReachedCenter == false )
				targetHalfWidth++;
			else targetHalfWidth--;
		}
	}

	private void scrollView(Graphics graphic){
		// The cursor glides 8 px per frame toward the grid cell instead of jumping there.
		if( tileX * 32 - offsetX < cursorScreenX )
			cursorScreenX -= 8;
		else if( tileX * 32 - offsetX > cursorScreenX && cursorScreenX < offsetX + 208 - 64 )
			cursorScreenX += 8;
		this.drawCursor(graphic, 0, 0);
		// The view shifts 8 px while the cursor is within 64 px of the right edge, and sliceX +
		// 208 stays within mapWidth.
		if( offsetX + 208 - 64 <= tileX * 32 && offsetX + 208 + 8 <= mapPixelWidth && offsetX - tileX * 32 < 32 ){
			// cursorScreenX moves opposite to sliceX, so the cursor stays on the same map cell while the
			// view moves under it.
			offsetX += 8;
			cursorScreenX -= 8;
			// Passing -8 draws the selected-unit cursor at its pre-shift screen spot. For example,
			// tileX * 32 - (sliceX + 8) + 8 equals the old position.
			this.drawCursor(graphic, -8, 0);
		}
		else if( tileX * 32 <= offsetX + 32 && offsetX - 8 >= 0 ){
			offsetX -= 8;
			cursorScreenX += 8;
			this.drawCursor(graphic, 8, 0);
		}
		if( tileY * 32 - offsetY < cursorScreenY ){
			cursorScreenY -= 8;
			this.drawCursor(graphic, 0, 0);
		}
		else if( tileY * 32 - offsetY > cursorScreenY ){
			cursorScreenY += 8;
			this.drawCursor(graphic, 0, 0);
		}
		// The bottom margin is 208 - 96 + 20 = 132 px, larger than the right one, which leaves
		// room above the bottom bar.
		if( offsetY + 208 - 96 + 20 <= tileY * 32 && offsetY + 208 + 8 - 20 <= mapPixelHeight ){
			offsetY += 8;
			cursorScreenY -= 8;
			this.drawCursor(graphic, 0, -8);
		}
		else if( tileY * 32 <= offsetY + 32 && offsetY - 8 >= 0 ){
			offsetY -= 8;
			cursorScreenY += 8;
			this.drawCursor(graphic, 0, 8);
		}

		// State 60 marks a radius-2 diamond, 61 a single cell, and 62 a 5x2 block. Any other state
		// draws the plain grid cursor.
		if( super.stateCode == 60 ){
			byte rX = 0, rY = 0, halfWidth = 0;
			boolean reachedCenterRow = false;
			for( rY = ( byte ) ( tileY - 2 ); rY <= ( byte ) ( tileY + 2 ); rY++ ){
				for( rX = ( byte ) ( tileX - halfWidth ); rX <= ( byte ) ( tileX + halfWidth ); rX++ ){
					if( rX >= mapWidth || rX < 0 || rY >= mapHeight || rY < 0)
						continue;
					drawCellImage(graphic, rX, rY, 128);
					if( rY == tileY )
						reachedCenterRow = true;
				}
				if( reachedCenterRow == false)
					halfWidth++;
				else halfWidth--;
			}
		}
		else if( super.stateCode == 61 ){
			drawCellImage(graphic, tileX, tileY, 128);
		}
		else if( super.stateCode == 62 ){
			for( int columnOffset = -2; columnOffset <= 2; columnOffset++ ){
				drawCellImage(graphic, ( byte ) ( tileX + columnOffset ), tileY, 128);
				drawCellImage(graphic, ( byte ) ( tileX + columnOffset ), ( byte ) ( tileY + 1 ), 128 );
			}
		}
		else
		if(idle  && !scriptedTurns){
			graphic.setClip(cursorScreenX, cursorScreenY, 32, 32);
			graphic.drawImage(crosshairImage, cursorScreenX - super.tick % 20 / 10 * 32, cursorScreenY, 0x14);
		}
	}

	private void drawCursor(Graphics g, int originX, int originY){
		if( selectedUnit != -1 && hasUnit(selectedUnit) && idle ){
			g.setClip((this.getUnit(selectedUnit)).tileX * 32 - offsetX - originX, (this.getUnit(selectedUnit)).tileY * 32 - offsetY - originY, 32, 32);
			// The selection marker uses the cursor frames starting 64 px into the sheet, blinking
			// like the grid cursor.
			g.drawImage(crosshairImage, (this.getUnit(selectedUnit)).tileX * 32 - 2 * 32 - super.tick % 20 / 10 * 32 - offsetX - originX, (this.getUnit(selectedUnit)).tileY * 32 - offsetY - originY, 0x14);
		}
	}

    /**
     * Map state lives in static fields, so all instances share one map; the four grids are indexed
     * [column][row].
     */

   /**
    * Draws a colored square and the lower-cased unit name, with the square's color chosen by
    * hasAction; shadowColor is 0 on return.
    */
   private void drawLabel(Graphics graphics, byte unitTypeId, boolean unitIsEnemy) {
      super.shadowColor = 16777215;
      graphics.setClip(0, 0, 208, 208);
      String labelText = this.getUnitName(unitTypeId);
      Graphics gFill = graphics;
      if (unitIsEnemy) {
         gFill.setColor(16646657);
      } else {
         gFill.setColor(6078729);
      }

      // the label goes to the top when the view is scrolled down, else above the bottom bar
      if (cursorScreenY > 32) {
         int labelX = 2;
         int labelY = frameHeight + 2;
         int labelW = markerSize;
         int labelH = markerSize;
         graphics.fillRect(labelX, labelY, labelW, labelH);
         graphics.setColor(0);
         graphics.drawRect(labelX, labelY, labelW, labelH);
         graphics.setClip(0, 0, 208, 208);
         int textX = labelX + labelW + 4;
         int textY = frameHeight;
         // Anchor 20 is TOP|LEFT; the lower branch uses 36, BOTTOM|LEFT.
         this.drawWrappedText(labelText.toLowerCase(), textX, textY, 208, 208, 0, false, 20);
      } else {
         int labelX = 2;
         int labelY = 188 - frameHeight - 13;
         int labelW = markerSize;
         int labelH = markerSize;
         graphics.fillRect(labelX, labelY, labelW, labelH);
         graphics.setColor(0);
         graphics.drawRect(labelX, labelY, labelW, labelH);
         graphics.setClip(0, 0, 208, 208);
         int textX = labelX + labelW + 4;
         int textY = 188 - frameHeight;
         this.drawWrappedText(labelText.toLowerCase(), textX, textY, 208, 208, 0, false, 36);
      }

      super.shadowColor = 0;
   }

   private void drawBottomBar(Graphics graphics) {
      graphics.setClip(0, 0, 208, 208);
      graphics.setClip(0, 0, 208, 208);
      graphics.setColor(0);
      graphics.fillRect(0, 187, 208, 191);

      // Six 32 px tiles cover x 16 to 207; the last one reaches into the right box, which is
      // painted afterwards and covers it.
      for(int x = 16; x < 192; x += 32) {
         graphics.setClip(x, 188, 32, 32);
         // Tile 39 is used unless gameMode is at most 1 with level 11 or higher, or gameMode is
         // above 1 with biome 2; those cases use tile 8.
         if ((gameMode > GAME_MODE_HUMAN || level < 11) && (gameMode <= GAME_MODE_HUMAN || biomeIndex != 2)) {
            graphics.drawImage(this.terrainImage, x - this.getTileOffsetX(39), 188 - this.getTileRowOffset(39), 20);
         } else {
            graphics.drawImage(this.terrainImage, x - this.getTileOffsetX(8), 188 - this.getTileRowOffset(8), 20);
         }
      }

      switch (biomeIndex) {
         case 0 -> graphics.setColor(16034898);
         case 1 -> graphics.setColor(7760182);
         case 2 -> graphics.setColor(14408666);
      }

      graphics.setClip(0, 0, 208, 208);
      graphics.fillRect(0, 188, 16, 20);
      // States 64, 65 and 66 draw two outlined squares in place of the icon.
      if (super.stateCode != 66 && super.stateCode != 64 && super.stateCode != 65) {
         graphics.setClip(0, 188, 16, 32);
         byte index = 0;
         // With x at -61 and the clip from 0 to 15, only image columns 61 to 76 show.
         int destX = index - 64 + 3;
         int destY = 188 - 17 + 17;
         int anchor = 20;
         graphics.drawImage(this.iconImage, destX, destY, anchor);
      } else {
         graphics.setClip(0, 188, 16, 32);
         graphics.setColor(9505552);
         graphics.drawRect(2, 190, 8, 8);
         graphics.setColor(0);
         graphics.drawRect(5, 196, 8, 8);
      }

      graphics.setClip(0, 0, 208, 208);
      graphics.setColor(0);
      graphics.fillRect(16, 188, 1, 20);
      switch (biomeIndex) {
         case 0 -> graphics.setColor(16034898);
         case 1 -> graphics.setColor(7760182);
         case 2 -> graphics.setColor(14408666);
      }

      graphics.setClip(0, 0, 208, 208);
      graphics.fillRect(192, 188, 16, 20);
      graphics.setColor(0);
      graphics.setClip(0, 0, 208, 208);
      graphics.fillRect(192, 188, 1, 20);
      graphics.setClip(196, 188, 10, 32);
      // With the clip from x 196 to 205, image columns 77 to 86 show.
      int destX = 119;
      int destY = 188 - 17 + 17;
      int anchor = 20;
      graphics.drawImage(this.iconImage, destX, destY, anchor);
      graphics.setFont(super.currentFont);
      graphics.setColor(16777215);
      if (biomeIndex == 2) {
         graphics.setColor(0);
         super.shadowColor = 16777215;
      } else {
         graphics.setColor(16777215);
         super.shadowColor = 0;
      }

      // States 7 and 41 replace the tile info with one centered string.
      if (super.stateCode != 7 && super.stateCode != 41) {
         if (super.stateCode == 2 || super.stateCode == 64) {
            // 127 in unitGrid means no unit, and terrain 1 shows a fixed message instead of unit
            // or tile info.
            if (unitGrid[tileX][tileY] == 127 || !this.hasUnit(unitGrid[tileX][tileY]) || fogGrid[tileX][tileY] == 1) {
               if (fogGrid[tileX][tileY] != 1) {
                  this.drawTileHint(graphics);
               } else {
                  graphics.setClip(0, 0, 208, 208);
                  this.drawWrappedText(super.labels[150], 104, 190, 208, 208, 0, true, 17);
               }
            } else if (unitTypeGrid[tileX][tileY] != 17 && unitTypeGrid[tileX][tileY] != 16) {
               this.drawLabel(graphics, unitTypeGrid[tileX][tileY], this.getUnit(unitGrid[tileX][tileY]).hostile);
               // drawLabel leaves shadowColor at 0, so text color and shadow are set again for the
               // biome.
               graphics.setColor(16777215);
               if (biomeIndex == 2) {
                  graphics.setColor(0);
                  super.shadowColor = 16777215;
               } else {
                  graphics.setColor(16777215);
                  super.shadowColor = 0;
               }

               // Centers six icon-sized cells: with 16 px icons, (208-96)/2 = 56.
               int iconX = (208 - this.iconImage.getHeight() * 6) / 2;
               graphics.setClip(iconX, 188, this.iconImage.getHeight(), this.iconImage.getHeight());
               graphics.drawImage(this.iconImage, iconX, 188, 20);
               graphics.setClip(0, 0, 208, 208);
               iconX += this.iconImage.getHeight();
               // Negative health shows as 0.
               this.drawWrappedText(Integer.toString(this.getUnit(unitGrid[tileX][tileY]).energy < 0 ? 0 : this.getUnit(unitGrid[tileX][tileY]).energy), iconX, 190, 208, 208, 0, true, 20);
               iconX += this.iconImage.getHeight();
               graphics.setClip(iconX, 188, this.iconImage.getHeight(), this.iconImage.getHeight());
               // Shifting the image left by one or two icon widths under the clip shows the second
               // or third frame of the strip.
               graphics.drawImage(this.iconImage, iconX - this.iconImage.getHeight(), 188, 20);
               graphics.setClip(0, 0, 208, 208);
               iconX += this.iconImage.getHeight();
               this.drawWrappedText(Integer.toString(this.getUnit(unitGrid[tileX][tileY]).infantryDamage), iconX, 190, 208, 208, 0, true, 20);
               iconX += this.iconImage.getHeight();
               graphics.setClip(iconX, 188, this.iconImage.getHeight(), this.iconImage.getHeight());
               graphics.drawImage(this.iconImage, iconX - this.iconImage.getHeight() * 2, 188, 20);
               iconX += this.iconImage.getHeight();
               graphics.setClip(0, 0, 208, 208);
               this.drawWrappedText(Integer.toString(this.getUnit(unitGrid[tileX][tileY]).vehicleDamage), iconX, 190, 208, 208, 0, true, 20);
            } else if (unitTypeGrid[tileX][tileY] == 17 && fogGrid[tileX][tileY] != 1) {
               this.drawLabel(graphics, unitTypeGrid[tileX][tileY], this.getUnit(unitGrid[tileX][tileY]).hostile);
               graphics.setColor(16777215);
               if (biomeIndex == 2) {
                  graphics.setColor(0);
                  super.shadowColor = 16777215;
               } else {
                  graphics.setColor(16777215);
                  super.shadowColor = 0;
               }

               int iconX = (208 - this.iconImage.getHeight() * 6) / 2;
               graphics.setClip(iconX, 188, this.iconImage.getHeight(), this.iconImage.getHeight());
               graphics.drawImage(this.iconImage, iconX, 188, 20);
               graphics.setClip(0, 0, 208, 208);
               iconX += this.iconImage.getHeight();
               this.drawWrappedText(Integer.toString(this.getUnit(unitGrid[tileX][tileY]).energy), iconX, 190, 208, 208, 0, true, 20);
               iconX += this.iconImage.getHeight();
               graphics.setClip(0, 0, 208, 208);
               this.drawWrappedText(super.labels[16], iconX + 2, 190, 208, 208, 0, true, 20);
            }
         }

         super.shadowColor = 0;
      } else {
         graphics.setClip(0, 0, 208, 208);
         this.drawWrappedText(super.labels[20], 208 / 2, 190, 208, 208, 0, false, 17);
      }
   }

   /**
    * The first matching type range wins; types outside every range, or a biome other than 0 to 2
    * in the biome-dependent cases, draw nothing.
    */
   private void drawTileHint(Graphics graphics) {
      graphics.setClip(0, 0, 208, 208);
      if (isRange(tileTypes[tileX][tileY], 61, 63)) {
         this.drawWrappedText(super.labels[2], 104, 190, 208, 208, 0, true, 17);
      } else if (isRange(tileTypes[tileX][tileY], 56, 59)) {
         this.drawWrappedText(super.labels[3], 104, 190, 208, 208, 0, true, 17);
      } else if (isRange(tileTypes[tileX][tileY], 60, 60)) {
         switch (biomeIndex) {
            case 0 -> this.drawWrappedText(super.labels[15], 104, 190, 208, 208, 0, true, 17);
            case 1 -> this.drawWrappedText(super.labels[138], 104, 190, 208, 208, 0, true, 17);
            case 2 -> this.drawWrappedText(super.labels[17], 104, 190, 208, 208, 0, true, 17);
         }
      } else if (isRange(tileTypes[tileX][tileY], 48, 49)) {
         this.drawWrappedText(super.labels[4], 104, 190, 208, 208, 0, true, 17);
      } else if (isRange(tileTypes[tileX][tileY], 42, 47)) {
         this.drawWrappedText(super.labels[5], 104, 190, 208, 208, 0, true, 17);
      } else if (isRange(tileTypes[tileX][tileY], 53, 53)) {
         this.drawWrappedText(super.labels[6], 104, 190, 208, 208, 0, true, 17);
      } else if (isRange(tileTypes[tileX][tileY], 50, 51)) {
         this.drawWrappedText(super.labels[7], 104, 190, 208, 208, 0, true, 17);
      } else if (isRange(tileTypes[tileX][tileY], 13, 23)) {
         this.drawWrappedText(super.labels[8], 104, 190, 208, 208, 0, true, 17);
      } else if (isRange(tileTypes[tileX][tileY], 0, 0)) {
         this.drawWrappedText(super.labels[11], 104, 190, 208, 208, 0, true, 17);
      } else if (isRange(tileTypes[tileX][tileY], 1, 1)) {
         this.drawWrappedText(super.labels[46], 104, 190, 208, 208, 0, true, 17);
      } else if (isRange(tileTypes[tileX][tileY], 2, 3)) {
         switch (biomeIndex) {
            case 0 -> this.drawWrappedText(super.labels[11], 104, 190, 208, 208, 0, true, 17);
            case 1 -> this.drawWrappedText(super.labels[61], 104, 190, 208, 208, 0, true, 17);
            case 2 -> this.drawWrappedText(super.labels[18], 104, 190, 208, 208, 0, true, 17);
         }
      } else if (isRange(tileTypes[tileX][tileY], 6, 6)) {
         switch (biomeIndex) {
            case 0 -> this.drawWrappedText(super.labels[11], 104, 190, 208, 208, 0, true, 17);
            case 1 -> this.drawWrappedText(super.labels[140], 104, 190, 208, 208, 0, true, 17);
            case 2 -> this.drawWrappedText(super.labels[140], 104, 190, 208, 208, 0, true, 17);
         }
      } else if (isRange(tileTypes[tileX][tileY], 11, 11)) {
         switch (biomeIndex) {
            case 0 -> this.drawWrappedText(super.labels[11], 104, 190, 208, 208, 0, true, 17);
            case 1 -> this.drawWrappedText(super.labels[139], 104, 190, 208, 208, 0, true, 17);
            case 2 -> this.drawWrappedText(super.labels[172], 104, 190, 208, 208, 0, true, 17);
         }
      } else if (isRange(tileTypes[tileX][tileY], 4, 5)) {
         this.drawWrappedText(super.labels[11], 104, 190, 208, 208, 0, true, 17);
      } else if (isRange(tileTypes[tileX][tileY], 7, 10)) {
         this.drawWrappedText(super.labels[11], 104, 190, 208, 208, 0, true, 17);
      } else if (isRange(tileTypes[tileX][tileY], 12, 12)) {
         this.drawWrappedText(super.labels[11], 104, 190, 208, 208, 0, true, 17);
      } else if (isRange(tileTypes[tileX][tileY], 40, 41)) {
         this.drawWrappedText(super.labels[9], 104, 190, 208, 208, 0, true, 17);
      } else if (isRange(tileTypes[tileX][tileY], 24, 39)) {
         this.drawWrappedText(super.labels[10], 104, 190, 208, 208, 0, true, 17);
      } else if (isRange(tileTypes[tileX][tileY], 52, 52)) {
         this.drawWrappedText(super.labels[12], 104, 190, 208, 208, 0, true, 17);
      } else if (isRange(tileTypes[tileX][tileY], 54, 54)) {
         switch (biomeIndex) {
            case 0 -> this.drawWrappedText(super.labels[14], 104, 190, 208, 208, 0, true, 17);
            case 1 -> this.drawWrappedText(super.labels[103], 104, 190, 208, 208, 0, true, 17);
            case 2 -> this.drawWrappedText(super.labels[30], 104, 190, 208, 208, 0, true, 17);
         }
      } else if (isRange(tileTypes[tileX][tileY], 55, 55)) {
         switch (biomeIndex) {
            case 0 -> this.drawWrappedText(super.labels[13], 104, 190, 208, 208, 0, true, 17);
            case 1 -> this.drawWrappedText(super.labels[137], 104, 190, 208, 208, 0, true, 17);
            case 2 -> this.drawWrappedText(super.labels[30], 104, 190, 208, 208, 0, true, 17);
         }
      }
   }

   /**
    * Sizes are bytes, so each side is at most 127. 127 in unitTypeGrid and unitGrid marks an empty
    * cell, while tile types and terrain start at 0.
    */
   private void resizeGrid(byte newWidth, byte newHeight) {
      this.loadBackgroundImage();
      tileTypes = new byte[newWidth][newHeight];
      unitTypeGrid = new byte[newWidth][newHeight];
      unitGrid = new byte[newWidth][newHeight];
      fogGrid = new byte[newWidth][newHeight];
      mapWidth = newWidth;
      mapHeight = newHeight;
      // Tiles are 32 px square, so a 10 by 8 map is 320 by 256 px.
      mapPixelWidth = newWidth * 32;
      mapPixelHeight = newHeight * 32;
      // The flat arrays hold one entry per cell.
      pathPriority = new short[newWidth * newHeight];
      pathParents = new short[newWidth * newHeight];
      visited = new boolean[newWidth * newHeight];
      mapPixelWidth = mapWidth * 32;
      mapPixelHeight = mapHeight * 32;

      for(byte x = 0; x < mapWidth; ++x) {
         for(byte y = 0; y < mapHeight; ++y) {
            tileTypes[x][y] = 0;
         }
      }

      for(byte x = 0; x < mapWidth; ++x) {
         for(byte y = 0; y < mapHeight; ++y) {
            unitTypeGrid[x][y] = 127;
         }
      }

      for(byte x = 0; x < mapWidth; ++x) {
         for(byte y = 0; y < mapHeight; ++y) {
            unitGrid[x][y] = 127;
         }
      }

      for(byte x = 0; x < mapWidth; ++x) {
         for(byte y = 0; y < mapHeight; ++y) {
            fogGrid[x][y] = 0;
         }
      }
   }

   /**
    * Opens without creating, so a missing store, like any other failure, returns false.
    */
   private boolean openStore(String storeName) {
      try {
         super.saveStore = RecordStore.openRecordStore(storeName, false);
         super.saveStore.closeRecordStore();
         return true;
      } catch (Exception ex) {
         return false;
      }
   }

   /**
    * Sets flag i to 1 when the store "slot"+i already exists and to 0 otherwise.
    */
   private void probeSlots() {
      for(int i = 0; i < slotUsed.length; ++i) {
         try {
            super.saveStore = RecordStore.openRecordStore("slot" + i, false);
            slotUsed[i] = 1;
            super.saveStore.closeRecordStore();
         } catch (Exception e) {
            slotUsed[i] = 0;
         }
      }
   }

   /**
    * Reads values.length bytes of record 1 as signed bytes; a missing store leaves values
    * untouched.
    */
   private void readRecord(int[] values, String storeName) {
      try {
         super.saveStore = RecordStore.openRecordStore(storeName, false);

         try {
            byte[] record = super.saveStore.getRecord(1);
            DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(record));

            for(int i = 0; i < values.length; ++i) {
               values[i] = dataInput.readByte();
            }
         } catch (IOException ex) {
            System.out.println(ex);
         } finally {
            super.saveStore.closeRecordStore();
         }
      } catch (RecordStoreNotFoundException ex) {
      } catch (RecordStoreException ex) {
      }
   }

   private void writeRecord(String storeName, byte[] data) {
      try {
         super.saveStore = RecordStore.openRecordStore(storeName, true);
         int num = super.saveStore.getNumRecords();

         try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);

            for(int i = 0; i < data.length; ++i) {
               dataOut.writeByte(data[i]);
            }

            byte[] bytes = byteOut.toByteArray();
            // A new store's first record gets ID 1, so later saves overwrite record 1 instead of
            // appending, and readRecord reads only record 1.
            if (num == 0) {
               super.saveStore.addRecord(bytes, 0, bytes.length);
            } else {
               super.saveStore.setRecord(1, bytes, 0, bytes.length);
            }
         } catch (IOException ex) {
         } finally {
            super.saveStore.closeRecordStore();
         }
      } catch (RecordStoreFullException ex) {
      } catch (RecordStoreNotFoundException ex) {
      } catch (RecordStoreException ex) {
      }
   }

   private void loadMap(String storeName) {
      // 403 entries hold a width byte, a height byte, up to 400 tiles and the biome byte, so width
      // times height must not exceed 400, as 20 by 20 does.
      int[] mapRecord = new int[403];
      // If the store is missing, the buffer stays all zero and the map comes out 0 by 0; if the
      // record is shorter than 403 bytes, reading stops at its end with an EOFException and the
      // rest stays zero.
      this.readRecord(mapRecord, storeName);
      mapWidth = (byte)mapRecord[0];
      mapHeight = (byte)mapRecord[1];
      mapPixelWidth = mapWidth * 32;
      mapPixelHeight = mapHeight * 32;
      tileTypes = new byte[mapWidth][mapHeight];
      unitTypeGrid = new byte[mapWidth][mapHeight];
      unitGrid = new byte[mapWidth][mapHeight];
      pathPriority = new short[mapWidth * mapHeight];
      visited = new boolean[mapWidth * mapHeight];
      pathParents = new short[mapWidth * mapHeight];
      dialogPages = new String[]{super.labels[142]};
      fogGrid = new byte[mapWidth][mapHeight];

      for(byte iX = 0; iX < mapWidth; ++iX) {
         for(byte iY = 0; iY < mapHeight; ++iY) {
            fogGrid[iX][iY] = 0;
            unitTypeGrid[iX][iY] = 127;
            unitGrid[iX][iY] = 127;
         }
      }

      byte col = 0;
      byte row = 0;

      // tiles are stored row by row after the width and height bytes
      for(int i = 2; i <= mapWidth * mapHeight + 1; ++i) {
         if (col < mapWidth) {
            tileTypes[col][row] = (byte)mapRecord[i];
            ++col;
         } else {
            ++row;
            tileTypes[0][row] = (byte)mapRecord[i];
            col = 1;
         }
      }

      // The biome byte sits right after the last tile, at index width*height+2, which is 8 for a 3
      // by 2 map.
      biomeIndex = (byte)mapRecord[mapWidth * mapHeight + 2 + 1 - 1];
      this.loadBackgroundImage();
   }

   // layout: width, height, tiles row by row, biome
   private static byte[] packMap() {
      // Two size bytes, one byte per tile and the biome byte: a 3 by 2 map packs into 9 bytes.
      byte[] packedMap = new byte[mapWidth * mapHeight + 2 + 1];
      int pos = 0;
      packedMap[pos++] = mapWidth;
      packedMap[pos++] = mapHeight;

      // The outer counter runs over rows and the inner one over columns, whatever their names say,
      // which matches the order loadMap reads back.
      for(int mapRow = 0; mapRow < mapHeight; ++mapRow) {
         for(int mapColumn = 0; mapColumn < mapWidth; ++mapColumn) {
            packedMap[pos++] = tileTypes[mapColumn][mapRow];
         }
      }

      packedMap[pos] = biomeIndex;
      return packedMap;
   }

   /**
    * Must list the same codes that dispatchCommand handles.
    */
   public final boolean isSupportedAction(byte actionCode) {
      return actionCode == 1 || actionCode == 0 || actionCode == 120 || actionCode == 3;
   }

   public final void dispatchCommand(byte actionCode, byte eventCode, Command command, Object param) {
      switch (actionCode) {
         case 0:
            this.handleConnectionError(eventCode);
            break;
         case 1:
            this.handleStateChange(eventCode);
            break;
         case 3:
            this.handleResponse(eventCode, command);
            break;
         case 120:
            this.handlePacket(eventCode, command);
      }
   }


	private void handlePacket(byte packetType, Command cmd) {
		switch (packetType) {
		case 0: {
			cmd.readLong();
			startLevel(cmd.readByte(), (byte) 3);
			sendStatus((byte) 3);
			level = 1;
			int placement = 5;
			if (mapWidth * mapHeight <= 100) {
				placement = 5;
				mapSizeClass = 0;
			} else if (mapWidth * mapHeight <= 225) {
				placement = 10;
				mapSizeClass = 1;
			} else if (mapWidth * mapHeight <= 400) {
				placement = 15;
				mapSizeClass = 2;
			}
			networkSide = 0;
			if (playerTurn) {
				networkSide = 1;
				placeTiles(placement);
				sendBoard();
				toggleUnitSides();
				runScript((byte) 2);
				resetTurnTimer();
				super.stateCode = 2;
			}
			break;
		}
		case 1:
			networkSide = 0;
			readBoard(cmd);
			queueEnemiesAsTargets();
			runScript((byte) 2);
			resetTurnTimer();
			super.stateCode = 2;
			break;
		case 2:
			if (super.stateCode == 70) {
				nameCount = (int) cmd.readLong();
				if (nameCount < 0) {
					nameCount = 0;
				}
				nameList = new String[nameCount];
				byte charCount = 0;
				int charPos = 1;
				int i = 0;
				char[] playerName = new char[7];
				int charsRead = 0;
				// names arrive as consecutive blocks of 7 characters
				while (charsRead < nameCount * 7) {
					charPos++;
					playerName[charCount++] = cmd.readChar();
					if (charPos % 8 == 0) {
						nameList[i++] = new String(playerName);
						charCount = 0;
						charPos = 1;
					}
					charsRead++;
				}
				if (cursorIndex >= nameList.length) {
					cursorIndex = 0;
				}
			}
			break;
		case 3: {
			opponentId = cmd.readLong();
			mapNumber = cmd.readInt();
			char[] challengerName = new char[7];
			byte tokenIndex = 0;
			while (tokenIndex < 7) {
				challengerName[tokenIndex++] = cmd.readChar();
			}
			opponentName = new String(challengerName);
			sendStatus((byte) 2);
			super.stateCode = 71;
			break;
		}
		case 4:
			cmd.readLong();
			opponentId = cmd.readLong();
			break;
		case 5:
			sendStatus((byte) 4);
			noticeText = new StringBuffer().append(super.labels[186]).append('\n').append('\n').toString() + opponentName;
			BaseCanvas.returnStates[69] = 70;
			super.stateCode = 69;
			break;
		case 6:
			sendStatus((byte) 4);
			sendJoin();
			super.stateCode = 70;
			break;
		case 7: {
			nameCount = (int) cmd.readLong();
			if (nameCount < 0) {
				nameCount = 0;
			}
			nameList = new String[nameCount];
			char[] playerNameChars = new char[7];
			byte nameCharCount = 0;
			int blockCharPos = 1;
			int nameIndex = 0;
			for (int charsRead = 0; charsRead < nameCount * 7; charsRead++) {
				blockCharPos++;
				playerNameChars[nameCharCount++] = cmd.readChar();
				if (blockCharPos % 8 == 0) {
					nameList[nameIndex++] = new String(playerNameChars);
					nameCharCount = 0;
					blockCharPos = 1;
				}
			}
			scores = new int[nameCount + 1];
			for (int i = 1; i <= nameCount; i++) {
				scores[i - 1] = cmd.readInt();
			}
			break;
		}
		case 10: {
			int loggedOutId = (int) cmd.readLong();
			if (loggedOutId == opponentId && super.stateCode != 73 && super.stateCode != 71 && super.stateCode != 72 && super.stateCode != 70 && super.stateCode != 45) {
				opponentId = -1L;
				missionWon = false;
				showMessage(187);
			}
			if (opponentId == loggedOutId) {
				opponentId = -1L;
			}
			break;
		}
		case 12: {
			cmd.readLong();
			int queueSize = cmd.readInt();
			actionQueue.add((byte) 28);
			for (int i = 0; i < queueSize - 1; i++) {
				actionQueue.add(cmd.readByte());
			}
			actionQueue.add((byte) 46);
			super.stateCode = 2;
			break;
		}
		}
	}


	private void readBoard(Command cmd) {
		cmd.readLong();
		byte unitCount = cmd.readByte();
		Unit[] received = new Unit[unitCount < 0 ? 0 : unitCount];
		int count = 0;
		for (int i = 0; i < received.length; i++) {
			byte receivedType = cmd.readByte();
			byte receivedId = cmd.readByte();
			byte x = cmd.readByte();
			byte y = cmd.readByte();
			if (!isOnBoard(x, y)) {
				continue;
			}
			unitTypeGrid[x][y] = receivedType;
			unitGrid[x][y] = receivedId;
			received[count++] = Unit.create(receivedType, receivedId, x, y);
		}
		if (count < received.length) {
			units = new Unit[count];
			System.arraycopy(received, 0, units, 0, count);
		} else {
			units = received;
		}
	}


	private boolean isOnBoard(byte x, byte y) {
		return unitTypeGrid != null && unitGrid != null && x >= 0 && y >= 0
				&& x < unitTypeGrid.length && x < unitGrid.length
				&& unitTypeGrid[x] != null && unitGrid[x] != null
				&& y < unitTypeGrid[x].length && y < unitGrid[x].length;
	}


	private void handleStateChange(byte connectionState) {
		switch (connectionState) {
		case 1:
			BaseCanvas.returnStates[45] = super.stateCode;
			super.stateCode = 45;
			break;
		case 3:
			noticeText = super.labels[187];
			BaseCanvas.returnStates[69] = 1;
			super.stateCode = 69;
			break;
		}
	}


	private void handleConnectionError(byte errorCode) {
		switch (errorCode) {
		case 0:
		case 1:
			if (!connection.running) {
			}
			noticeText = super.labels[187];
			BaseCanvas.returnStates[69] = 1;
			super.stateCode = 69;
			break;
		}
	}


	private void handleResponse(byte responseCode, Command cmd) {
		byte error;
		switch (responseCode) {
		case 14:
			error = cmd.readByte();
			if (error == 0) {
				playerId = cmd.readLong();
				buildSaveArray();
				if (BaseCanvas.optionCursors[45] == 0) {
					BaseCanvas.returnStates[70] = 45;
					super.stateCode = 70;
					sendJoin();
					sendStatus((byte) 4);
					break;
				}
				if (BaseCanvas.optionCursors[45] == 1) {
					sendStatus((byte) 5);
					BaseCanvas.returnStates[73] = 45;
					super.stateCode = 73;
					sendQuit();
				}
				break;
			}
			firstVisibleLine = 0;
			noticeText = super.labels[182];
			BaseCanvas.returnStates[69] = super.stateCode;
			super.stateCode = 69;
			break;
		case 17:
			error = cmd.readByte();
			if (error == 0) {
				playerId = cmd.readLong();
				sendJoin();
				sendStatus((byte) 4);
				break;
			}
			if (error == 6) {
				break;
			}
			clearNameChars();
			super.selectedIndex = 0;
			BaseCanvas.subSelection = 0;
			BaseCanvas.returnStates[68] = super.stateCode;
			super.stateCode = 68;
			break;
		case 18:
			error = cmd.readByte();
			if (error == 0) {
				playerId = -1L;
				opponentId = -1L;
				sendJoin();
			}
			break;
		}
	}


	private void connect(String host, int port) {
		ServerAddress serverAddress = new ServerAddress(host, port);
		connection = new ConnectionManager(serverAddress, 45000L, 20000L);
		connection.addListener(this);
		new ConnectionThread(this).start();
	}


	private void clearNameChars() {
		for (byte i = 0; i < 7; i++) {
			nameChars[i] = 'a';
		}
	}


	private boolean hasNameInput() {
		for (byte i = 0; i < nameChars.length; i++) {
			if (nameChars[i] != ' ') {
				return true;
			}
		}
		return false;
	}


	private void sendLogin(String name, String password) {
		Command cmd = new Command();
		cmd.writeInt(2);
		cmd.writeString("name");
		cmd.writeString(name);
		cmd.writeString("password");
		cmd.writeString(password);
		connection.sendEvent((byte) 3, (byte) 14, cmd);
	}


	private void sendPendingActions() {
		if (gameMode == 3 && hasPlayerUnitsLeft()) {
			Command cmd = new Command();
			cmd.writeLong(opponentId);
			cmd.writeInt(commandBuffer.size + 1);
			for (int i = 0; i < commandBuffer.size; i++) {
				cmd.writeByte(commandBuffer.get(i));
			}
			commandBuffer = new ByteList();
			connection.sendEvent((byte) 120, (byte) 12, cmd);
		}
	}


	private void sendStatus(byte status) {
		Command cmd = new Command();
		cmd.writeLong(playerId);
		cmd.writeByte(status);
		connection.sendEvent((byte) 120, (byte) 9, cmd);
	}


	private void sendAck() {
		Command cmd = new Command();
		cmd.writeLong(opponentId);
		cmd.writeLong(playerId);
		connection.sendEvent((byte) 120, (byte) 4, cmd);
	}


	private void sendRequest(long id, int map) {
		Command cmd = new Command();
		cmd.writeLong(id);
		cmd.writeByte((byte) map);
		connection.sendEvent((byte) 120, (byte) 0, cmd);
	}


	private void sendRegister(String name, String password) {
		Command cmd = new Command();
		cmd.writeInt(2);
		cmd.writeString("name");
		cmd.writeString(name);
		cmd.writeString("password");
		cmd.writeString(password);
		connection.sendEvent((byte) 3, (byte) 17, cmd);
	}


	private void sendLeave() {
		if (gameMode == 3) {
			connection.sendEvent((byte) 3, (byte) 18, null);
		}
	}


	private void sendBoard() {
		Command cmd = new Command();
		cmd.writeLong(opponentId);
		cmd.writeByte(countUnitTiles());
		for (int i = 0; i < units.length; i++) {
			cmd.writeByte(units[i].type);
			cmd.writeByte(units[i].id);
			cmd.writeByte(units[i].tileX);
			cmd.writeByte(units[i].tileY);
		}
		connection.sendEvent((byte) 120, (byte) 1, cmd);
	}


	private void sendJoin() {
		if (gameMode == 3) {
			Command cmd = new Command();
			cmd.writeLong(playerId);
			connection.sendEvent((byte) 120, (byte) 2, cmd);
		}
	}


	private void sendSessionToken() {
		Command cmd = new Command();
		cmd.writeLong(playerId);
		for (int i = 0; i < opponentName.length(); i++) {
			cmd.writeChar(opponentName.charAt(i));
		}
		connection.sendEvent((byte) 120, (byte) 6, cmd);
	}


	private void sendChallenge(int mapNumber, String opponentName) {
		Command cmd = new Command();
		cmd.writeLong(playerId);
		cmd.writeInt(mapNumber);
		for (int i = 0; i < opponentName.length(); i++) {
			cmd.writeChar(opponentName.charAt(i));
		}
		connection.sendEvent((byte) 120, (byte) 3, cmd);
	}


	private void sendSync() {
		Command cmd = new Command();
		cmd.writeLong(playerId);
		cmd.writeLong(opponentId);
		connection.sendEvent((byte) 120, (byte) 5, cmd);
	}


	private void sendQuit() {
		Command cmd = new Command();
		cmd.writeLong(playerId);
		connection.sendEvent((byte) 120, (byte) 7, cmd);
	}


	private void sendSubmit() {
		if (missionWon && gameMode == 3) {
			Command command = new Command();
			command.writeLong(playerId);
			connection.sendEvent((byte) 120, (byte) 8, command);
		}
	}
}