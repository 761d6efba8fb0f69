// Unit state: stats, upgrade level, tile and pixel position, and frameOffset cycling.
public final class Unit {
    //Fields
    public boolean upgraded;

    public byte moves;
    public byte attackRange;
    public byte energy;
    public byte infantryDamage;
    public byte vehicleDamage;
    public boolean hostile;
    public byte id;
    public byte type;
    public byte tileX;
    public byte tileY;

    public boolean moved = false;
    public boolean acted = false;
    public int frameOffset;
    public byte facing;
    public int pixelX;
    public int pixelY;

    public boolean turnDone = false;
    public byte rank;

    public static final byte[] STAR_THRESHOLDS = {16, 1, 40, 25, 9, 6, 31, 3};

    // Shared frameOffset state used by the static nextSideFrameOffset cycling
    private static int rightFrameOffset = 0;
    private static int leftFrameOffset = 0;

    public static final byte[] MAP_SIZES = {10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};

    public static final int[] TIME_LIMITS = {6600, 13200, 19800, 26400, 33000, 39600};

    public static final short[] START_FUNDS = {
        0, 0, 0, 600, 0, 0, 0, 0, 0, 300, 0, 0, 150, 0, 0, 0
    };

    public static final int[][] SUPPORT_PRICES = {{675, 675}, {800, 800}, {725, 725}};

    public static final short[] FUND_BONUSES = {100, 200, 300, 400, 800, 1000};

    // Unit classification per type
    public static final byte[] FRAME_COUNTS = {
        0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        2, 1, 2, 2, 2
    };

    // Unit subcategory classification
    public static final byte[] FRAME_DELAYS = {
        0, 4, 4, 6, 6, 5, 5, 5, 5, 5, 5, 5, 5, 4, 6, 5, 5,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        5, 1, 1, 1, 1
    };

    public static final short[][] COSTS_AND_REWARDS = {
        {0, 0},
        {300, 100},
        {300, 100},
        {425, 135},
        {425, 135},
        {375, 145},
        {375, 145},
        {350, 115},
        {350, 115},
        {0, 50},
        {425, 125},
        {425, 125},
        {0, 70},
        {0, 80},
        {0, 90},
        {0, 100},
        {0, 10},
        {0, 300},
        {525, 185},
        {525, 185},
        {0, 60},
        {600, 200},
        {600, 200},
        {0, 80},
        {675, 250},
        {675, 250},
        {0, 40},
        {450, 160},
        {450, 160},
        {0, 90},
        {475, 175},
        {475, 175},
        {0, 60}
    };

    // Stats of upgraded types by level: index 0 moves, 2 energy, 3 infantryDamage, 4 vehicleDamage
    public static final byte[][] RANK_STATS = {
        {3, 2, 29, 14, 10},
        {3, 2, 31, 16, 12},
        {4, 1, 33, 14, 7},
        {4, 1, 35, 15, 9},
        {3, 2, 47, 10, 20},
        {3, 2, 49, 11, 22}
    };

    // Base stats per type: {upgraded, moves, attackRange, energy, infantryDamage, vehicleDamage, hostile}
    public static final byte[][] BASE_STATS = {
        {0, 0, 0, 0, 0, 0, 0},
        {0, 3, 2, 25, 10, 8, 0},
        {0, 3, 2, 25, 10, 8, 1},
        {0, 1, 3, 15, 15, 5, 0},
        {0, 1, 3, 15, 15, 5, 1},
        {0, 2, 1, 33, 5, 20, 0},
        {0, 2, 1, 33, 5, 20, 1},
        {0, 3, 1, 20, 6, 4, 0},
        {0, 3, 1, 20, 6, 4, 1},
        {1, 3, 1, 22, 8, 6, 0},
        {0, 2, 1, 20, 3, 8, 0},
        {0, 2, 1, 20, 3, 8, 1},
        {1, 2, 1, 24, 6, 11, 0},
        {1, 3, 2, 27, 12, 9, 0},
        {1, 1, 3, 18, 18, 7, 0},
        {1, 2, 1, 38, 8, 23, 0},
        {0, 2, 0, 25, 0, 0, 0},
        {0, 0, 0, 55, 0, 0, 1},
        {0, 3, 2, 41, 8, 17, 0},
        {0, 3, 2, 41, 8, 17, 1},
        {1, 3, 2, 44, 9, 19, 0},
        {0, 2, 2, 53, 7, 20, 0},
        {0, 2, 2, 53, 7, 20, 1},
        {1, 3, 2, 56, 8, 23, 0},
        {0, 1, 3, 65, 6, 28, 0},
        {0, 1, 3, 65, 6, 28, 1},
        {1, 1, 3, 80, 14, 30, 0},
        {0, 4, 1, 25, 12, 5, 0},
        {0, 4, 1, 25, 12, 5, 1},
        {1, 4, 1, 30, 13, 6, 0},
        {0, 4, 2, 30, 8, 16, 0},
        {0, 4, 2, 30, 8, 16, 1},
        {1, 4, 2, 33, 9, 16, 0}
    };

    // Supported languages: {display name, code}
    public static final String[][] LANGUAGES = {
        {"English", "eng"}
    };

    // The unit types shown in the unit encyclopedia, own side and the matching enemy types.
    public static final byte[] playerTypes = {1, 3, 5, 7, 10, 18, 21, 24, 27, 30};
    public static final byte[] enemyTypes = {2, 4, 6, 8, 11, 19, 22, 25, 28, 31};

    // The letters of an online player name.
    public static final char[] charSet = {
        'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm',
        'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z'
    };

    public static byte indexOfChar(char c) {
        for (byte i = 0; i < charSet.length; i++) {
            if (charSet[i] == c) {
                return i;
            }
        }
        return 0;
    }

    // Constructors

    public Unit() {
        // 128 is the low end of the 128/160 cycle that nextFrameOffset uses for category 2 in facing 3.
        frameOffset = 128;
        facing = 3;
        rank = 0;
    }

    public static Unit create(byte type, byte id, byte tileX, byte tileY) {
        Unit unit = new Unit();
        // type indexes BASE_STATS, FRAME_COUNTS and COSTS_AND_REWARDS, which all hold 33 rows, so it must be
        // 0-32.
        unit.upgraded = BASE_STATS[type][0] != 0;
        unit.moves = BASE_STATS[type][1];
        unit.attackRange = BASE_STATS[type][2];
        unit.energy = BASE_STATS[type][3];
        unit.infantryDamage = BASE_STATS[type][4];
        unit.vehicleDamage = BASE_STATS[type][5];
        unit.hostile = BASE_STATS[type][6] != 0;
        unit.id = id;
        unit.type = type;
        unit.tileX = tileX;
        unit.tileY = tileY;
        // tileX drives the x pixel and tileY the y. Both are tile indices times 32, so tile 3
        // starts at pixel 96.
        unit.pixelX = tileX * 32;
        unit.pixelY = tileY * 32;
        return unit;
    }

    public static Unit createFixed(byte id, byte tileX, byte tileY, byte energy) {
        Unit fixed = new Unit();
        fixed.upgraded = false;
        fixed.moves = 0;
        fixed.attackRange = 0;
        fixed.energy = energy;
        fixed.infantryDamage = 0;
        fixed.vehicleDamage = 0;
        fixed.hostile = true;
        fixed.id = id;
        // Type 17 sets the category and energy cap only. getEnergyCap returns 55 whatever energy
        // is passed here.
        fixed.type = 17;
        fixed.tileX = tileX;
        fixed.tileY = tileY;
        fixed.pixelX = tileX * 32;
        fixed.pixelY = tileY * 32;
        return fixed;
    }

    // Move the pixel position 8 pixels toward the assigned tile

    public final void stepX() {
        // Steps of 8 land exactly on a 32-pixel tile, moving one tile in four calls, e.g. 64, 72,
        // 80, 88, 96. A position that is not a multiple of 8 away from the target would step back
        // and forth past it.
        if (pixelX < tileX * 32) {
            pixelX += 8;
        } else if (pixelX > tileX * 32) {
            pixelX -= 8;
        }
    }

    public final void stepY() {
        if (pixelY < tileY * 32) {
            pixelY += 8;
        } else if (pixelY > tileY * 32) {
            pixelY -= 8;
        }
    }

    // Set the upgrade level; base types 1, 18 and 27 of ids 1-3
    // turn into their upgraded types 13, 20 and 29.
    public final void promote(byte previousRank) {
        // rank is one more than previousRank, so promote(0) gives 1 and promote(1) gives 2. A previousRank
        // of 127 wraps rank to -128, which skips both branches below.
        rank = (byte) (previousRank + 1);

        if (rank >= 1 && (id == 1 || id == 2 || id == 3)) {
            switch (type) {
                // A matching base type becomes its upgraded type and returns early, so rank stays
                // at previousRank + 1. For example, promote(1) on type 1 gives type 13 at rank 2.
                case 1 -> {
                    type = 13;
                    upgraded = true;
                    moves = BASE_STATS[type][1];
                    attackRange = BASE_STATS[type][2];
                    energy = BASE_STATS[type][3];
                    infantryDamage = BASE_STATS[type][4];
                    vehicleDamage = BASE_STATS[type][5];
                    return;
                }
                case 18 -> {
                    type = 20;
                    upgraded = true;
                    moves = BASE_STATS[type][1];
                    attackRange = BASE_STATS[type][2];
                    energy = BASE_STATS[type][3];
                    infantryDamage = BASE_STATS[type][4];
                    vehicleDamage = BASE_STATS[type][5];
                    return;
                }
                case 27 -> {
                    type = 29;
                    upgraded = true;
                    moves = BASE_STATS[type][1];
                    attackRange = BASE_STATS[type][2];
                    energy = BASE_STATS[type][3];
                    infantryDamage = BASE_STATS[type][4];
                    vehicleDamage = BASE_STATS[type][5];
                    return;
                }
            }
        }

        // Any other unit of ids 1-3 gains one more level. This step only raises rank up to 3,
        // so promote(1) on type 13 gives rank 3.
        if (rank < 3 && (id == 1 || id == 2 || id == 3)) {
            rank++;
        }
    }

    /**
     * moves is a byte and wraps from -128 to 127.
     */
    public final void spendMove() { moves--; }
    public final void reduceEnergy(byte by) { energy = (byte) (energy - by); }

    // Cycle the frameOffset within the range of the current facing and unit category
    public final int nextFrameOffset() {
        // Category 1 types get one fixed value per facing. The clamp leaves frameOffset at or above the
        // bound, so the ternary always yields 96, 64, 32 or 0.
        if (FRAME_COUNTS[type] == 1) {
            switch (facing) {
                case 1 -> {
                    if (frameOffset < 96) frameOffset = 96;
                    frameOffset = frameOffset < 96 ? frameOffset + 32 : 96;
                    return frameOffset;
                }
                case 2 -> {
                    if (frameOffset < 64) frameOffset = 64;
                    frameOffset = frameOffset < 64 ? frameOffset + 32 : 64;
                    return frameOffset;
                }
                case 3 -> {
                    if (frameOffset < 32) frameOffset = 32;
                    frameOffset = frameOffset < 32 ? frameOffset + 32 : 32;
                    return frameOffset;
                }
                case 0 -> {
                    if (frameOffset < 0) frameOffset = 0;
                    frameOffset = frameOffset < 0 ? frameOffset + 32 : 0;
                    return frameOffset;
                }
            }
        } else if (FRAME_COUNTS[type] == 2) {
            // Category 2 types alternate between two values 32 apart per facing: 64/96, 192/224,
            // 128/160 or 0/32. A frameOffset above the pair restarts at its low end; the initial 128
            // in facing 1 goes to 64, then 96.
            switch (facing) {
                case 1 -> {
                    if (frameOffset < 64) frameOffset = 64;
                    frameOffset = frameOffset < 96 ? frameOffset + 32 : 64;
                    return frameOffset;
                }
                case 2 -> {
                    if (frameOffset < 192) frameOffset = 192;
                    frameOffset = frameOffset < 224 ? frameOffset + 32 : 192;
                    return frameOffset;
                }
                case 3 -> {
                    if (frameOffset < 128) frameOffset = 128;
                    frameOffset = frameOffset < 160 ? frameOffset + 32 : 128;
                    return frameOffset;
                }
                case 0 -> {
                    if (frameOffset < 0) frameOffset = 0;
                    frameOffset = frameOffset < 32 ? frameOffset + 32 : 0;
                    return frameOffset;
                }
            }
        }
        // Reached for category 0 (type 0) or for a facing outside 0-3, and frameOffset is left
        // unchanged.
        return 0;
    }

    // Cycle the shared frameOffset of the given side within the range of the type's category
    public static int nextSideFrameOffset(byte type, boolean right) {
        // These frameOffsets are static, so every unit shares one right and one left value. Category
        // 1 always gives 96 right and 32 left; category 2 alternates 64/96 right and 128/160 left.
        if (FRAME_COUNTS[type] == 1) {
            if (right) {
                if (rightFrameOffset < 96) rightFrameOffset = 96;
                rightFrameOffset = rightFrameOffset < 96 ? rightFrameOffset + 32 : 96;
                return rightFrameOffset;
            }
            if (leftFrameOffset < 32) leftFrameOffset = 32;
            leftFrameOffset = leftFrameOffset < 32 ? leftFrameOffset + 32 : 32;
            return leftFrameOffset;
        }
        if (FRAME_COUNTS[type] == 2) {
            if (right) {
                if (rightFrameOffset < 64) rightFrameOffset = 64;
                rightFrameOffset = rightFrameOffset < 96 ? rightFrameOffset + 32 : 64;
                return rightFrameOffset;
            }
            if (leftFrameOffset < 128) leftFrameOffset = 128;
            leftFrameOffset = leftFrameOffset < 160 ? leftFrameOffset + 32 : 128;
            return leftFrameOffset;
        }
        // Other categories return 32 without touching the shared state.
        return 32;
    }

    public static int sideFrameOffset(boolean right) {
        return right ? rightFrameOffset : leftFrameOffset;
    }

    /**
     * Acting also sets moved and clearing also clears.
     */
    public final void setActed(boolean value) { acted = value; moved = value; }

    // True when energy is below the cap of the current type and upgrade level
    public final boolean isDamaged() {
        // Levels 0 and 1 use the base cap of the type. From level 2, types 13, 20 and 29 read
        // RANK_STATS rows 0/1, 4/5 and 2/3: level 2 takes the first row and any higher level the
        // second. For example, type 13 has cap 29 at level 2 and 31 at level 3. Other types return
        // false.
        if (rank <= 1) {
            return energy < BASE_STATS[type][3];
        }

        byte threshold = 0;
        boolean triggered = false;

        switch (type) {
            case 13 -> {
                threshold = (rank == 2 ? RANK_STATS[0] : RANK_STATS[1])[2];
                triggered = energy < threshold;
            }
            case 20 -> {
                threshold = (rank == 2 ? RANK_STATS[4] : RANK_STATS[5])[2];
                triggered = energy < threshold;
            }
            case 29 -> {
                threshold = (rank == 2 ? RANK_STATS[2] : RANK_STATS[3])[2];
                triggered = energy < threshold;
            }
        }

        return triggered;
    }

    public final byte getEnergyCap() {
        return BASE_STATS[type][3];
    }

    public final void addEnergy(byte amount) {
        // The sum wraps in byte range before clamping, so only totals that stay within 127 are
        // capped.
        energy = (byte) (energy + amount);

        if (rank <= 1) {
            if (BASE_STATS[type][3] < energy) {
                energy = BASE_STATS[type][3];
            }
            return;
        }

        // From level 2, types other than 13, 20 and 29 are not capped at all.
        byte maxCap = 0;
        switch (type) {
            case 13 -> {
                maxCap = (rank == 2 ? RANK_STATS[0] : RANK_STATS[1])[2];
                if (maxCap < energy) energy = maxCap;
            }
            case 20 -> {
                maxCap = (rank == 2 ? RANK_STATS[4] : RANK_STATS[5])[2];
                if (maxCap < energy) energy = maxCap;
            }
            case 29 -> {
                maxCap = (rank == 2 ? RANK_STATS[2] : RANK_STATS[3])[2];
                if (maxCap < energy) energy = maxCap;
            }
        }
    }

    // Apply the stats of the current upgrade level
    public final void applyRankStats() {
        // attackRange and hostile keep their values. vehicleDamage picks the second row only at level 3, while
        // the other stats pick it at any level above 2, so the two differ from level 4 on.
        if (rank <= 1) {
            return;
        }

        switch (type) {
            case 13 -> {
                energy = (rank == 2 ? RANK_STATS[0] : RANK_STATS[1])[2];
                infantryDamage = (rank == 2 ? RANK_STATS[0] : RANK_STATS[1])[3];
                vehicleDamage = (rank == 3 ? RANK_STATS[1] : RANK_STATS[0])[4];
                moves = (rank == 2 ? RANK_STATS[0] : RANK_STATS[1])[0];
            }
            case 20 -> {
                energy = (rank == 2 ? RANK_STATS[4] : RANK_STATS[5])[2];
                infantryDamage = (rank == 2 ? RANK_STATS[4] : RANK_STATS[5])[3];
                vehicleDamage = (rank == 3 ? RANK_STATS[5] : RANK_STATS[4])[4];
                moves = (rank == 2 ? RANK_STATS[4] : RANK_STATS[5])[0];
            }
            case 29 -> {
                energy = (rank == 2 ? RANK_STATS[2] : RANK_STATS[3])[2];
                infantryDamage = (rank == 2 ? RANK_STATS[2] : RANK_STATS[3])[3];
                vehicleDamage = (rank == 3 ? RANK_STATS[3] : RANK_STATS[2])[4];
                moves = (rank == 2 ? RANK_STATS[2] : RANK_STATS[3])[0];
            }
        }
    }

    public final void switchSide() { hostile = !hostile; }

    // Reset the moves to the value of the current type and upgrade level
    public final void resetMoves() {
        // Upgraded types take the second row at every level except 2, including 0 and 1. Both rows
        // of each pair hold the same moves, so the result is 3 for types 13 and 20 and 4 for
        // type 29.
        if (type == 13 || type == 29 || type == 20) {
            switch (type) {
                case 13 -> moves = (rank == 2 ? RANK_STATS[0] : RANK_STATS[1])[0];
                case 20 -> moves = (rank == 2 ? RANK_STATS[4] : RANK_STATS[5])[0];
                case 29 -> moves = (rank == 2 ? RANK_STATS[2] : RANK_STATS[3])[0];
            }
        } else {
            moves = BASE_STATS[type][1];
        }
    }
}
