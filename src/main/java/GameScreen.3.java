import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
    private static byte[][] tileTypes;
    private static byte[][] tileFlags;
    private static byte[][] unitGrid;
    private static byte[][] terrainGrid;
    private static boolean[] visited;
    private static short[] costs;
    private static byte currentPhase = (byte)1;
    private static int frameCounter;
    private static byte mapHeight;
    private static byte mapWidth;
    private static byte level;
    private static byte gameMode2 = (byte)1;
    private static byte stage = (byte)1;
    private static byte[] pendingInput = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
    private static int highestStage;
    private static byte difficulty2;
    private static short cursorX = 45;
    private static short agility = 45;
    private static long cachedValue = -1L;
    private static long lastTick = -1L;
    private char[] nameChars = new char[]{'a', 'a', 'a', 'a', 'a', 'a', 'a'};
    private static byte level3;
    private ByteList actionQueue;
    private Unit[] units;
    private static byte diffulity;
    private byte selectedUnit = (byte)-1;
    private static int bonusPoints;
    private static boolean soundEnabled = true;
    private static boolean soundOn = true;
    private static boolean animating2 = true;
    private static byte screenState;
    private static String[] levelNames;
    public static int offsetX;
    public static int offsetY;
    private static byte tileX;
    private static byte tileY;
    private static byte gameMode = (byte)1;
    private static byte[] buffer = new byte[17];
    private static byte animFrame;
    private static SoundPlayer player;
    private static SoundPlayer failedMusic;
    private static SoundPlayer ambientPlayer;
    private Image[] tileImages;
    private Image cardBack;
    private Image iconImage;
    private Image coinImage;
    private Image dustImage;
    private Image blowImage;
    private Image backgroundImage;
    private Image backgroundImage2;
    private Image bannerImage;
    private Image arrowImage;
    private Image borderImage;
    private Image artilleryImage;
    private Image fogImage;
    private Image shadowImage;
    public static int savedOffsetX;
    public static int savedOffsetY;
    private static byte lastRow = (byte)-1;
    private static byte lastCol = (byte)-1;
    private static byte lastType = (byte)-1;
    private static int animStep;
    private static ByteList moveList;
    private static int dragY;
    private static byte[][] dirOffsetsA = new byte[][]{
        {0, -2},
        {1, -1},
        {-2, 0},
        {0, 0},
        {1, 1},
        {0, 2}
    };
    private static byte[][] dirOffsetsB = new byte[][]{
        {0, -2},
        {-1, -1},
        {0, 0},
        {-1, 1},
        {0, 2},
        {-2, 0}
    };
    private static byte[][] dirOffsetsC = new byte[][]{
        {-1, -1},
        {0, -1},
        {-2, 0},
        {0, 0},
        {1, 1},
        {0, 2}
    };
    private static byte[][] dirOffsetsD = new byte[][]{
        {0, -2},
        {1, -1},
        {-1, 0},
        {2, 0},
        {0, 1},
        {0, 2}
    };
    private static byte[][] dirOffsetsE = new byte[][]{
        {0, -1},
        {-2, 0},
        {2, 0},
        {1, 0},
        {-1, 1},
        {1, 1}
    };

    private void loadImages() {
        try {
            difficulty2 = (byte)1;
            level3 = (byte)1;
            // Sprites sit at fixed indices, and every slot not assigned below stays null.
            this.tileImages = new Image[128];
            this.backgroundImage2 = Image.createImage("/sys/n6230i/bground.png");
            this.cardBack = Image.createImage("/sys/n6230i/crosshair.png");
            this.iconImage = Image.createImage("/sys/n6230i/gui.png");
            this.coinImage = Image.createImage("/sys/n6230i/fire.png");
            this.dustImage = Image.createImage("/sys/n6230i/dust.png");
            this.blowImage = Image.createImage("/sys/n6230i/blow.png");
            this.bannerImage = Image.createImage("/sys/n6230i/film.png");
            this.borderImage = Image.createImage("/sys/n6230i/border.png");
            this.fogImage = Image.createImage("/sys/n6230i/fog.png");
            this.tileImages[5] = Image.createImage("/sys/n6230i/rocketman_fr.png");
            this.tileImages[6] = Image.createImage("/sys/n6230i/rocketman_en.png");
            this.tileImages[1] = Image.createImage("/sys/n6230i/rifleman_fr.png");
            this.tileImages[2] = Image.createImage("/sys/n6230i/rifleman_en.png");
            this.tileImages[24] = Image.createImage("/sys/n6230i/tankheavy_fr.png");
            this.tileImages[25] = Image.createImage("/sys/n6230i/tankheavy_en.png");
            this.tileImages[27] = Image.createImage("/sys/n6230i/hummer_fr.png");
            this.tileImages[28] = Image.createImage("/sys/n6230i/hummer_en.png");
            this.tileImages[3] = Image.createImage("/sys/n6230i/sniper_fr.png");
            this.tileImages[4] = Image.createImage("/sys/n6230i/sniper_en.png");
            this.tileImages[7] = Image.createImage("/sys/n6230i/medic_fr.png");
            this.tileImages[8] = Image.createImage("/sys/n6230i/medic_en.png");
            this.tileImages[10] = Image.createImage("/sys/n6230i/technician_fr.png");
            this.tileImages[11] = Image.createImage("/sys/n6230i/technician_en.png");
            this.tileImages[18] = Image.createImage("/sys/n6230i/tanklight_fr.png");
            this.tileImages[19] = Image.createImage("/sys/n6230i/tanklight_en.png");
            this.tileImages[21] = Image.createImage("/sys/n6230i/tankmedium_fr.png");
            this.tileImages[22] = Image.createImage("/sys/n6230i/tankmedium_en.png");
            this.tileImages[30] = Image.createImage("/sys/n6230i/chopper_fr.png");
            this.tileImages[31] = Image.createImage("/sys/n6230i/chopper_en.png");
            this.arrowImage = Image.createImage("/sys/n6230i/characters.png");
            this.tileImages[35] = Image.createImage("/sys/n6230i/bomber_fr.png");
            this.tileImages[36] = Image.createImage("/sys/n6230i/bomber_en.png");
            this.tileImages[33] = Image.createImage("/sys/n6230i/jet_fr.png");
            this.tileImages[34] = Image.createImage("/sys/n6230i/jet_en.png");
            this.shadowImage = Image.createImage("/sys/n6230i/shadow.png");
            this.artilleryImage = Image.createImage("/sys/n6230i/artillery.png");
            player = new SoundPlayer();
            player.load("/sys/n6230i/ingame.mid");
            
            failedMusic = new SoundPlayer();
            failedMusic.load("/sys/n6230i/failed.mid");
            ambientPlayer = new SoundPlayer();
            ambientPlayer.load("/sys/n6230i/success.mid");
            // Only the in-game track loops; the failure and success tracks play once.
            player.looping = true;
           
            try {                
                int[] data = new int[50];
                
                int m;
                for(int i = 0; i < data.length; ++i) {
                    data[i] = -1;
                }
                
                // Every slot starts at -1 so a slot the save does not fill reads as "absent"; the
                // loads below map -1 to a default.
                super.loadSaveData(data);
               
                // saved data is only trusted when it starts with the expected marker
                if (20070213 == data[0]) {
                	
                	gameMode2 = data[1] == -1 ? (byte)1 : (byte)data[1];
                	// The level is stored one higher than it is held in memory.
                	level = (byte)(data[2] - 1);
                	soundEnabled = data[3] == 0 ? false : true;
                	soundOn = data[4] == 0 ? false : true;
                	animating2 = data[5] == 0 ? false : true;
                	bonusPoints = data[6] == -1 ? 0 : data[6];
                	lastRow = (byte)data[7];
                	lastCol = (byte)data[8];
                	lastType = (byte)data[9];
                	
                	// The byte cast keeps only -128..127, so a stored 200 comes back as -56. The
                	// same holds for cursorX and agility.
                	highestStage = data[10] == -1 ? 0 : (int)(byte)data[10];
                	cursorX = data[11] == -1 ? (short)45 : (short)(byte)data[11];
                	agility = data[12] == -1 ? (short)45 : (short)(byte)data[12];
                	stage = data[13] == -1 ? (byte)1 : (byte)data[13];
                	currentPhase = data[14] == -1 ? (byte)1 : (byte)data[14];
                	m = 0;
                	
                	for(int i = 15; i < 15 + this.nameChars.length; ++i) {
                		this.nameChars[m++] = (char)(data[i] == -1 ? 97 : data[i]);
                	}
                	
                	m = 0;
                	
                    for(int i = 15 + this.nameChars.length; i < 15 + this.nameChars.length + pendingInput.length; ++i) {
                        pendingInput[m++] = (byte)(data[i] == -1 ? 0 : data[i]);
                    }
                    
                    m = 0;
                    
                    // Save layout: [0] marker, [1..14] settings, [15..21] the seven name chars,
                    // [22..29] pendingInput, [30..45] buffer. That is 46 of the 50 slots. Only 16
                    // buffer entries are read, so buffer[16] keeps its current value.
                    for(int i = 15 + this.nameChars.length + pendingInput.length; i < 15 + this.nameChars.length + pendingInput.length + 16; ++i) {
                        buffer[m++] = (byte)(data[i] == -1 ? 0 : data[i]);
                    }
                } else {
                    gameMode2 = 1;
                    level = (byte)1;
                    soundEnabled = true;
                    soundOn = true;
                    animating2 = true;
                    bonusPoints = 0;
                    lastRow = -1;
                    lastCol = -1;
                    lastType = -1;
                    highestStage = 0;
                    cursorX = 45;
                    agility = 45;
                    stage = (byte)1;
                    currentPhase = (byte)1;
                    
                    for(int i = 14; i < 14 + this.nameChars.length; ++i) {
                    	this.nameChars[frameCounter++] = (char)(data[i] == -1 ? 97 : data[i]);
                    }
                    
                    // The name always ends up as the seven-'a' default when no valid save is
                    // present.
                    this.nameChars = new char[]{'a', 'a', 'a', 'a', 'a', 'a', 'a'};
                    
                    for(m = 0; m < pendingInput.length; ++m) {
                        pendingInput[m] = (byte)0;
                    }

                    for(m = 0; m < buffer.length; ++m) {
                        buffer[m] = (byte)0;
                    }
                }
                
                
            } catch (Exception e) {
                // If the save read throws, only these settings are reset. gameMode2, level, stage,
                // currentPhase, highestStage and the arrays keep whatever they held before.
                soundEnabled = true;
                soundOn = true;
                animating2 = true;
                lastRow = -1;
                lastCol = -1;
                lastType = -1;
                bonusPoints = 0;
                cursorX = 45;
                agility = 45;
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
       
       moveList = new ByteList(10);
       // Pattern indices 0-4 select dirOffsetsA..E. A givenPattern outside that range matches no
       // case and leaves moveList empty.
       int pos = useGiven ? givenPattern : super.randomInt(5);
       boolean found = false;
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
               	if (x < mapHeight && x >= 0 && y < mapWidth && y >= 0) {
               		int i;
                    switch(pos) {
	                    case 0:
	                        for(i = 0; i < dirOffsetsA.length; ++i) {
	                        	if (tileX + dirOffsetsA[i][0] == x && tileY + dirOffsetsA[i][1] == y
	                        	    && tileX + dirOffsetsA[i][0] < mapHeight && tileY + dirOffsetsA[i][1] < mapWidth) {
	                             	moveList.add(x);
	                             	moveList.add(y);
	                            }
	                        }
	                        break;
	                    case 1:
	                       	for(i = 0; i < dirOffsetsB.length; ++i) {
	                        	if (tileX + dirOffsetsB[i][0] == x && tileY + dirOffsetsB[i][1] == y
	                        	    && tileX + dirOffsetsB[i][0] < mapHeight && tileY + dirOffsetsB[i][1] < mapWidth) {
		                            moveList.add(x);
		                            moveList.add(y);
		                        }
	                        }
	                        break;
	                    case 2:
	                        for(i = 0; i < dirOffsetsC.length; ++i) {
	                        	if (tileX + dirOffsetsC[i][0] == x && tileY + dirOffsetsC[i][1] == y
	                        		&& tileX + dirOffsetsC[i][0] < mapHeight && tileY + dirOffsetsC[i][1] < mapWidth) {
	                        	    moveList.add(x);
	                        	    moveList.add(y);
	                        	 }
	                        }
	                        break;
	                    case 3:
	                        for(i = 0; i < dirOffsetsD.length; ++i) {
	                        	if (tileX + dirOffsetsD[i][0] == x && tileY + dirOffsetsD[i][1] == y
	                        	    && tileX + dirOffsetsD[i][0] < mapHeight && tileY + dirOffsetsD[i][1] < mapWidth) {
	                         		moveList.add(x);
	                         		moveList.add(y);
	                        	}
	                        }
	                        break;
	                    case 4:
	                        for(i = 0; i < dirOffsetsE.length; ++i) {
	                        	if (tileX + dirOffsetsE[i][0] == x && tileY + dirOffsetsE[i][1] == y
	                        	    && tileX + dirOffsetsE[i][0] < mapHeight && tileY + dirOffsetsE[i][1] < mapWidth) {
	                             	moveList.add(x);
	                             	moveList.add(y);
	                         	}
	                    	}
	                    }

	                    // Once the centre row is reached, the half-width starts shrinking after
	                    // that row.
	                    if (y == tileY) {
	                         found = true;
	                    }
               	}
               		
                x = (byte)(x + 1);
               	}
                
                if (!found) {
                    ++spread;
                }else {
                	--spread;
                }
            
            y = (byte)(y + 1);
        }
       
	   shuffleCells();
	   return pos;
    }
    
    
    private void shuffleCells() {
        byte[] xs = new byte[moveList.size / 2];
        byte[] ys = new byte[moveList.size / 2];
        byte count = 0;
        
        // moveList holds flat (x, y) pairs. Stopping at size-1 means a trailing unpaired byte is
        // ignored.
        for(int i = 0; i < moveList.size - 1; ++i) {
            if (i % 2 == 0) {
                xs[count] = moveList.get(i);
                ys[count] = moveList.get(i + 1);
                ++count;
            }
        }
        
        int temp;
        
        // Ten passes, each swapping every slot with a random one. x and y move together, so each
        // pair stays intact. An empty list skips the random calls entirely.
        for(int i = 0; i < 10; ++i) {
            for(int j = 0; j < xs.length; ++j) {
                byte tempB = xs[j];
                byte tempA = ys[j];
                temp = super.randomInt(xs.length);
                xs[j] = xs[temp];
                ys[j] = ys[temp];
                xs[temp] = tempB;
                ys[temp] = tempA;
            }
        }

        moveList.clear();
        for(int i = 0; i < xs.length; ++i) {
        	moveList.add(xs[i]);
        	moveList.add(ys[i]);
        }
    }

    /**
     * Types 1-16 use canFly, 17-29 use canGo, 30-36 use canSeta. Any other type can never move.
     */
    private boolean canMove(byte unitId, byte x, byte y) {
        byte unitType = this.getUnit(unitId).type;
        if (isRange((int)unitType, 1, 16)) {
            return canFly(x, y);
        } else if (isRange((int)unitType, 17, 29)) {
            return canGo(x, y);
        } else {
            return isRange((int)unitType, 30, 36) ? canSeta(x, y) : false;
        }
    }

    /**
     * Same split as canMove, except that the second band ends at 28, so type 29 is rejected here.
     */
    private boolean canTravelToTile(byte unitType, byte x, byte y) {
        if (isRange((int)unitType, 1, 16)) {
            return canFly(x, y);
        } else if (isRange((int)unitType, 17, 28)) {
            return canGo(x, y);
        } else {
            return isRange((int)unitType, 30, 36) ? canSeta(x, y) : false;
        }
    }

    private static void resetCounters() {
        animStep = 0;
        dragY = 0;
        animFrame = 0;
    }

    private boolean isTargetCovered() {
        // Precondition: hasStartTile() must be true. Otherwise both finders return -1 and the
        // index throws.
        return tileFlags[findStartRow()][findStartCol()] == 127;
    }

    private boolean canGo(byte x, byte y) {
        try {
            // Enterable only when the flag is 127 and the tile type is outside 42-47 and is not
            // 53. Any index error returns false instead of throwing.
            return x >= mapHeight ? false : (x != -1 && y < mapWidth ? (y != -1 && tileFlags[x][y] == 127 ? (!isRange((int)tileTypes[x][y], 42, 47) && tileTypes[x][y] != 53 ? true : false) : false) : false);
        } catch (Exception e) {
            return false;
        }
    }

    private boolean canFly(byte x, byte y) {
        try {
	        // Stricter than canGo: it excludes all of 53-63 as well as 42-47.
	        if (x >= mapHeight || x == -1 || y >= mapWidth || y == -1 || tileFlags[x][y] != 127 || isRange((int)tileTypes[x][y], 53, 63) || isRange((int)tileTypes[x][y], 42, 47)) {
	            return false;
	        }
        } catch (Exception e) {
        	return false;
	    }
        
        return true;
    }

    private static boolean canSeta(byte x, byte y) {
        try {
            // Only the flag matters here; the tile type is not checked.
            return x >= mapHeight ? false : (x != -1 && y < mapWidth ? (y != -1 ? tileFlags[x][y] == 127 : false) : false);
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
        for(int i = 0; i < mapHeight; ++i) {
            for(int j = 0; j < mapWidth; ++j) {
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
        for(int i = 0; i < mapHeight; ++i) {
            for(int j = 0; j < mapWidth; ++j) {
           		if (tileTypes[i][j] == (byte)1) {
               		return (byte)i;
           		}
            }
        }
        return -1;
    }

    private static byte findStartCol() {
        for(int i = 0; i < mapHeight; ++i) {
            for(int j = 0; j < mapWidth; ++j) {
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
            if (this.units[i] != null && !this.units[i].hasActed && !this.units[i].dead) {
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
        int tileOffsetX = 0;
    	
        byte x = (byte)(this.backgroundImage.getWidth() / 32);
        
        // Equivalent to (tileIndex % columns) * 32. With a 256px sheet there are 8 columns, and
        // tile 11 gives i=2, j=16, k=5, 8-5=3, so 96px.
        if (tileIndex % (this.backgroundImage.getWidth() / 32) != 0) {
            int i = tileIndex / x + 1;
            int j = i * x;
            int k = j - tileIndex;
            tileOffsetX = x - k;
            return tileOffsetX * 32;
        } else {
            return 0;
        }
    }
    
    // Vertical pixel offset of a 32px tile inside the tile sheet.
    private int getTileRowOffset(int tileIndex) {
        // Row offset, e.g. tile 11 on an 8-column sheet: 11/8 = 1, so 32px. A sheet narrower than
        // 32px makes the divisor 0 and throws ArithmeticException.
        return tileIndex / (this.backgroundImage.getWidth() / 32) * 32;
    }
    
    private void buildStatusMessages() {
    	// Only runs when gameMode is -2 or 1.
    	if ((gameMode == -2) || (gameMode == 1)) {
    		updateStageStats();
    		
    		// frameCounter is reused here as the number of messages written into levelNames.
    		frameCounter = 0;        
        	// Sized for every threshold; slots past frameCounter stay null.
        	levelNames = new String[Unit.awardThresholds.length];
        	
        	for(int i = 0; i < Unit.awardThresholds.length; ++i) {
            	// pendingInput[i] == 1 marks an award as already reported, so each one is
            	// announced at most once. pendingInput has 8 entries, which caps awardThresholds
            	// at 8.
            	if (Unit.awardThresholds[i] <= sumBuffer() && pendingInput[i] != 1) {
                	pendingInput[i] = 1;
                
                	switch(i) {
                    case 0:
                        levelNames[frameCounter] = super.texts[195];
                        break;
                    case 1:
                        levelNames[frameCounter] = super.texts[194];
                        break;
                    case 2:
                        levelNames[frameCounter] = super.texts[196];
                        break;
                    case 3:
                        levelNames[frameCounter] = super.texts[197];
                        break;
                    case 4:
                        levelNames[frameCounter] = super.texts[199];
                        break;
                    case 5:
                        levelNames[frameCounter] = super.texts[198];
                        break;
                    case 6:
                        levelNames[frameCounter] = super.texts[200];
                        break;
                    case 7:
                        levelNames[frameCounter] = super.texts[201];
                    }
                
                	++frameCounter;
           		}
        	}
        }
    }
    
    private byte countActiveUnits() {
        byte count = 0;
        
        for(int i = 0; i < this.units.length; ++i) {
            // Counts living units, leaving out type 16.
            if (this.units[i] != null && this.units[i].type != 16 && this.units[i].dead == false) {
                ++count;
            }
        }
        return count;
    }
    
    private byte countInactiveUnits() {
        byte count = 0;
        
        for(int i = 0; i < this.units.length; ++i) {
            // Counts dead units, leaving out types 16 and 17.
            if (this.units[i] != null && this.units[i].type != 16 && this.units[i].type != 17 && this.units[i].dead == true) {
                ++count;
            }
        }
        return count;
    }
    
    private boolean isTargetInRange(byte attackerId, byte targetId) {
        byte startX = this.getUnit(attackerId).posX;
        byte startY = this.getUnit(attackerId).posY;
        boolean firstRow = false;
        byte xOffset = 0;
        byte range = this.getUnit(attackerId).range;
        byte yOffset = (byte)(startY - range);
        // scans a diamond-shaped area of the unit's range
        while(yOffset <= (byte)(startY + range)) {
            byte xx = (byte)(startX - xOffset);
            while(xx <= (byte)(startX + xOffset)) {
                if (xx < mapHeight && xx >= 0 && yOffset < mapWidth && yOffset >= 0) {
                    if (yOffset == startY) {
                        firstRow = true;
                    }
                    // Matches only if the cell holds targetId and isEnemyUnit accepts it.
                    if (isEnemyUnit(unitGrid[xx][yOffset]) && unitGrid[xx][yOffset] == targetId) {
                        return true;
                    }
                }
                xx++;
            }
            if (!firstRow) {
                xOffset++;
            }else{
                xOffset--;
            }
            yOffset++;
        }
        return false;
    }

    private byte findNearestEnemy(byte attackerId) {
        byte startX = this.getUnit(attackerId).posX;
        byte startY = this.getUnit(attackerId).posY;
        // 500 is larger than the widest distance in the radius-10 diamond (20), so the first enemy
        // found always replaces it.
        int minDist = 500;
        boolean firstRow = false;
        int xOffset = 0;
        byte resultId = -1;
        int yOffset = startY - 10;
        while(yOffset <= startY + 10) {
            int xx = startX - xOffset;
            while(xx <= startX + xOffset) {
                if (xx < mapHeight && xx >= 0 && yOffset < mapWidth && yOffset >= 0) {
                    if (yOffset == startY) {
                        firstRow = true;
                    }
                    if (isEnemyUnit(unitGrid[xx][yOffset]) && !this.getUnit(unitGrid[xx][yOffset]).dead) {
                        int dx = Math.abs(startX - xx);
                        int dy = Math.abs(startY - yOffset);
                        // The strict comparison keeps the first enemy found on a tie, scanning
                        // rows from low y to high and x from low to high within each row.
                        if (minDist > dx + dy) {
                            minDist = dx + dy;
                            resultId = unitGrid[xx][yOffset];
                        }
                    }
                }
                xx++;
            }
            if (!firstRow) {
                xOffset++;
            }else{
                xOffset--;
            }
            yOffset++;
        }
        // Returns -1 when no living enemy lies within distance 10.
        return resultId;
    }

}
