// Unit state: stats, upgrade level, tile and pixel position, and throttle cycling.
public final class Unit {
    //Fields
    public boolean upgraded;

    public byte counter;
    public byte rest;
    public byte energy;
    public byte reserve;
    public byte cooldown;
    public boolean flipped;
    public byte kind;
    public byte type;
    public byte row;
    public byte column;

    public boolean locked = false;
    public boolean halted = false;
    public int throttle;
    public byte gear;
    public int pixelX;
    public int pixelY;

    public boolean reversed = false;
    public byte stage;

    public static final byte[] PATTERN = {16, 1, 40, 25, 9, 6, 31, 3};

    // Shared throttle state used by the static speed cycling
    private static int rightThrottle = 0;
    private static int leftThrottle = 0;

    public static final byte[] SPEED_IDS = {10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};

    public static final int[] DISTANCES = {6600, 13200, 19800, 26400, 33000, 39600};

    public static final short[] BONUS_SCORES = {
        0, 0, 0, 600, 0, 0, 0, 0, 0, 300, 0, 0, 150, 0, 0, 0
    };

    public static final int[][] SIZES = {{675, 675}, {800, 800}, {725, 725}};

    public static final short[] PRICES = {100, 200, 300, 400, 800, 1000};

    // Unit classification per type
    public static final byte[] CATEGORY = {
        0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        2, 1, 2, 2, 2
    };

    // Unit subcategory classification
    public static final byte[] SUBCATEGORY = {
        0, 4, 4, 6, 6, 5, 5, 5, 5, 5, 5, 5, 5, 4, 6, 5, 5,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        5, 1, 1, 1, 1
    };

    public static final short[][] TIMINGS = {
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

    // Stats of upgraded types by level: index 0 counter, 2 energy, 3 reserve, 4 cooldown
    public static final byte[][] STAGE_TABLE = {
        {3, 2, 29, 14, 10},
        {3, 2, 31, 16, 12},
        {4, 1, 33, 14, 7},
        {4, 1, 35, 15, 9},
        {3, 2, 47, 10, 20},
        {3, 2, 49, 11, 22}
    };

    // Base stats per type: {upgraded, counter, rest, energy, reserve, cooldown, flipped}
    public static final byte[][] MODEL_TABLE = {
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
        // 128 is the low end of the 128/160 cycle that nextThrottle uses for category 2 in gear 3.
        throttle = 128;
        gear = 3;
        stage = 0;
    }

    public static Unit create(byte type, byte kind, byte row, byte column) {
        Unit commander = new Unit();
        // type indexes MODEL_TABLE, CATEGORY and TIMINGS, which all hold 33 rows, so it must be
        // 0-32.
        commander.upgraded = MODEL_TABLE[type][0] != 0;
        commander.counter = MODEL_TABLE[type][1];
        commander.rest = MODEL_TABLE[type][2];
        commander.energy = MODEL_TABLE[type][3];
        commander.reserve = MODEL_TABLE[type][4];
        commander.cooldown = MODEL_TABLE[type][5];
        commander.flipped = MODEL_TABLE[type][6] != 0;
        commander.kind = kind;
        commander.type = type;
        commander.row = row;
        commander.column = column;
        // row drives the x pixel and column the y. Both are tile indices times 32, so tile 3
        // starts at pixel 96.
        commander.pixelX = row * 32;
        commander.pixelY = column * 32;
        return commander;
    }

    public static Unit createFixed(byte kind, byte row, byte column, byte energy) {
        Unit fixed = new Unit();
        fixed.upgraded = false;
        fixed.counter = 0;
        fixed.rest = 0;
        fixed.energy = energy;
        fixed.reserve = 0;
        fixed.cooldown = 0;
        fixed.flipped = true;
        fixed.kind = kind;
        // Type 17 sets the category and energy cap only. getEnergyCap returns 55 whatever energy
        // is passed here.
        fixed.type = 17;
        fixed.row = row;
        fixed.column = column;
        fixed.pixelX = row * 32;
        fixed.pixelY = column * 32;
        return fixed;
    }

    // Move the pixel position 8 pixels toward the assigned tile

    public final void stepX() {
        // Steps of 8 land exactly on a 32-pixel tile, moving one tile in four calls, e.g. 64, 72,
        // 80, 88, 96. A position that is not a multiple of 8 away from the target would step back
        // and forth past it.
        if (pixelX < row * 32) {
            pixelX += 8;
        } else if (pixelX > row * 32) {
            pixelX -= 8;
        }
    }

    public final void stepY() {
        if (pixelY < column * 32) {
            pixelY += 8;
        } else if (pixelY > column * 32) {
            pixelY -= 8;
        }
    }

    // Set the upgrade level; base types 1, 18 and 27 of kinds 1-3
    // turn into their upgraded types 13, 20 and 29.
    public final void advance(byte elapsed) {
        // stage is one more than elapsed, so advance(0) gives 1 and advance(1) gives 2. An elapsed
        // of 127 wraps stage to -128, which skips both branches below.
        stage = (byte) (elapsed + 1);

        if (stage >= 1 && (kind == 1 || kind == 2 || kind == 3)) {
            switch (type) {
                // A matching base type becomes its upgraded type and returns early, so stage stays
                // at elapsed + 1. For example, advance(1) on type 1 gives type 13 at stage 2.
                case 1 -> {
                    type = 13;
                    upgraded = true;
                    counter = MODEL_TABLE[type][1];
                    rest = MODEL_TABLE[type][2];
                    energy = MODEL_TABLE[type][3];
                    reserve = MODEL_TABLE[type][4];
                    cooldown = MODEL_TABLE[type][5];
                    return;
                }
                case 18 -> {
                    type = 20;
                    upgraded = true;
                    counter = MODEL_TABLE[type][1];
                    rest = MODEL_TABLE[type][2];
                    energy = MODEL_TABLE[type][3];
                    reserve = MODEL_TABLE[type][4];
                    cooldown = MODEL_TABLE[type][5];
                    return;
                }
                case 27 -> {
                    type = 29;
                    upgraded = true;
                    counter = MODEL_TABLE[type][1];
                    rest = MODEL_TABLE[type][2];
                    energy = MODEL_TABLE[type][3];
                    reserve = MODEL_TABLE[type][4];
                    cooldown = MODEL_TABLE[type][5];
                    return;
                }
            }
        }

        // Any other unit of kinds 1-3 gains one more level. This step only raises stage up to 3,
        // so advance(1) on type 13 gives stage 3.
        if (stage < 3 && (kind == 1 || kind == 2 || kind == 3)) {
            stage++;
        }
    }

    /**
     * counter is a byte and wraps from -128 to 127.
     */
    public final void tick() { counter--; }
    public final void reduceEnergy(byte by) { energy = (byte) (energy - by); }

    // Cycle the throttle within the range of the current gear and unit category
    public final int nextThrottle() {
        // Category 1 types get one fixed value per gear. The clamp leaves throttle at or above the
        // bound, so the ternary always yields 96, 64, 32 or 0.
        if (CATEGORY[type] == 1) {
            switch (gear) {
                case 1 -> {
                    if (throttle < 96) throttle = 96;
                    throttle = throttle < 96 ? throttle + 32 : 96;
                    return throttle;
                }
                case 2 -> {
                    if (throttle < 64) throttle = 64;
                    throttle = throttle < 64 ? throttle + 32 : 64;
                    return throttle;
                }
                case 3 -> {
                    if (throttle < 32) throttle = 32;
                    throttle = throttle < 32 ? throttle + 32 : 32;
                    return throttle;
                }
                case 0 -> {
                    if (throttle < 0) throttle = 0;
                    throttle = throttle < 0 ? throttle + 32 : 0;
                    return throttle;
                }
            }
        } else if (CATEGORY[type] == 2) {
            // Category 2 types alternate between two values 32 apart per gear: 64/96, 192/224,
            // 128/160 or 0/32. A throttle above the pair restarts at its low end; the initial 128
            // in gear 1 goes to 64, then 96.
            switch (gear) {
                case 1 -> {
                    if (throttle < 64) throttle = 64;
                    throttle = throttle < 96 ? throttle + 32 : 64;
                    return throttle;
                }
                case 2 -> {
                    if (throttle < 192) throttle = 192;
                    throttle = throttle < 224 ? throttle + 32 : 192;
                    return throttle;
                }
                case 3 -> {
                    if (throttle < 128) throttle = 128;
                    throttle = throttle < 160 ? throttle + 32 : 128;
                    return throttle;
                }
                case 0 -> {
                    if (throttle < 0) throttle = 0;
                    throttle = throttle < 32 ? throttle + 32 : 0;
                    return throttle;
                }
            }
        }
        // Reached for category 0 (type 0) or for a gear outside 0-3, and throttle is left
        // unchanged.
        return 0;
    }

    // Cycle the shared throttle of the given side within the range of the type's category
    public static int nextSpeed(byte type, boolean right) {
        // These throttles are static, so every unit shares one right and one left value. Category
        // 1 always gives 96 right and 32 left; category 2 alternates 64/96 right and 128/160 left.
        if (CATEGORY[type] == 1) {
            if (right) {
                if (rightThrottle < 96) rightThrottle = 96;
                rightThrottle = rightThrottle < 96 ? rightThrottle + 32 : 96;
                return rightThrottle;
            }
            if (leftThrottle < 32) leftThrottle = 32;
            leftThrottle = leftThrottle < 32 ? leftThrottle + 32 : 32;
            return leftThrottle;
        }
        if (CATEGORY[type] == 2) {
            if (right) {
                if (rightThrottle < 64) rightThrottle = 64;
                rightThrottle = rightThrottle < 96 ? rightThrottle + 32 : 64;
                return rightThrottle;
            }
            if (leftThrottle < 128) leftThrottle = 128;
            leftThrottle = leftThrottle < 160 ? leftThrottle + 32 : 128;
            return leftThrottle;
        }
        // Other categories return 32 without touching the shared state.
        return 32;
    }

    public static int throttleOf(boolean right) {
        return right ? rightThrottle : leftThrottle;
    }

    /**
     * Halting also locks and releasing also unlocks.
     */
    public final void setHalted(boolean value) { halted = value; locked = value; }

    // True when energy is below the cap of the current type and upgrade level
    public final boolean needsStop() {
        // Levels 0 and 1 use the base cap of the type. From level 2, types 13, 20 and 29 read
        // STAGE_TABLE rows 0/1, 4/5 and 2/3: level 2 takes the first row and any higher level the
        // second. For example, type 13 has cap 29 at level 2 and 31 at level 3. Other types return
        // false.
        if (stage <= 1) {
            return energy < MODEL_TABLE[type][3];
        }

        byte threshold = 0;
        boolean triggered = false;

        switch (type) {
            case 13 -> {
                threshold = (stage == 2 ? STAGE_TABLE[0] : STAGE_TABLE[1])[2];
                triggered = energy < threshold;
            }
            case 20 -> {
                threshold = (stage == 2 ? STAGE_TABLE[4] : STAGE_TABLE[5])[2];
                triggered = energy < threshold;
            }
            case 29 -> {
                threshold = (stage == 2 ? STAGE_TABLE[2] : STAGE_TABLE[3])[2];
                triggered = energy < threshold;
            }
        }

        return triggered;
    }

    public final byte getEnergyCap() {
        return MODEL_TABLE[type][3];
    }

    public final void addEnergy(byte amount) {
        // The sum wraps in byte range before clamping, so only totals that stay within 127 are
        // capped.
        energy = (byte) (energy + amount);

        if (stage <= 1) {
            if (MODEL_TABLE[type][3] < energy) {
                energy = MODEL_TABLE[type][3];
            }
            return;
        }

        // From level 2, types other than 13, 20 and 29 are not capped at all.
        byte maxCap = 0;
        switch (type) {
            case 13 -> {
                maxCap = (stage == 2 ? STAGE_TABLE[0] : STAGE_TABLE[1])[2];
                if (maxCap < energy) energy = maxCap;
            }
            case 20 -> {
                maxCap = (stage == 2 ? STAGE_TABLE[4] : STAGE_TABLE[5])[2];
                if (maxCap < energy) energy = maxCap;
            }
            case 29 -> {
                maxCap = (stage == 2 ? STAGE_TABLE[2] : STAGE_TABLE[3])[2];
                if (maxCap < energy) energy = maxCap;
            }
        }
    }

    // Apply the stats of the current upgrade level
    public final void updateStage() {
        // rest and flipped keep their values. Cooldown picks the second row only at level 3, while
        // the other stats pick it at any level above 2, so the two differ from level 4 on.
        if (stage <= 1) {
            return;
        }

        switch (type) {
            case 13 -> {
                energy = (byte) ((stage == 2 ? STAGE_TABLE[0] : STAGE_TABLE[1])[2]);
                reserve = (byte) ((stage == 2 ? STAGE_TABLE[0] : STAGE_TABLE[1])[3]);
                cooldown = (byte) ((stage == 3 ? STAGE_TABLE[1] : STAGE_TABLE[0])[4]);
                counter = (byte) ((stage == 2 ? STAGE_TABLE[0] : STAGE_TABLE[1])[0]);
            }
            case 20 -> {
                energy = (byte) ((stage == 2 ? STAGE_TABLE[4] : STAGE_TABLE[5])[2]);
                reserve = (byte) ((stage == 2 ? STAGE_TABLE[4] : STAGE_TABLE[5])[3]);
                cooldown = (byte) ((stage == 3 ? STAGE_TABLE[5] : STAGE_TABLE[4])[4]);
                counter = (byte) ((stage == 2 ? STAGE_TABLE[4] : STAGE_TABLE[5])[0]);
            }
            case 29 -> {
                energy = (byte) ((stage == 2 ? STAGE_TABLE[2] : STAGE_TABLE[3])[2]);
                reserve = (byte) ((stage == 2 ? STAGE_TABLE[2] : STAGE_TABLE[3])[3]);
                cooldown = (byte) ((stage == 3 ? STAGE_TABLE[3] : STAGE_TABLE[2])[4]);
                counter = (byte) ((stage == 2 ? STAGE_TABLE[2] : STAGE_TABLE[3])[0]);
            }
        }
    }

    public final void toggleFlip() { flipped = !flipped; }

    // Reset the counter to the value of the current type and upgrade level
    public final void resetCounter() {
        // Upgraded types take the second row at every level except 2, including 0 and 1. Both rows
        // of each pair hold the same counter, so the result is 3 for types 13 and 20 and 4 for
        // type 29.
        if (type == 13 || type == 29 || type == 20) {
            switch (type) {
                case 13 -> counter = (byte) ((stage == 2 ? STAGE_TABLE[0] : STAGE_TABLE[1])[0]);
                case 20 -> counter = (byte) ((stage == 2 ? STAGE_TABLE[4] : STAGE_TABLE[5])[0]);
                case 29 -> counter = (byte) ((stage == 2 ? STAGE_TABLE[2] : STAGE_TABLE[3])[0]);
            }
        } else {
            counter = MODEL_TABLE[type][1];
        }
    }
}
