import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {

	// --- Map state ---

	// Tile values [x][y]
	private static byte[][] tileTypes = null;

	// Cell values [x][y]; 127 = free
	private static byte[][] tileFlags = null;

	// Unit IDs [x][y]; 127 = no unit
	private static byte[][] unitGrid = null;

	private static byte[][] terrainGrid = null;

	private static short[] cellIds = null;

	private static boolean[] visited = null;

	// --- Game state ---

	private static byte currentPhase = 1;

	private static short baseMoves = 0;

	// Map dimensions
	private static byte mapWidth = 0;
	private static byte mapHeight = 0;

	private static byte level = 0;

	private static byte gameMode2 = 1;

	private static byte stage = 1;

	private static byte[] pendingInput = {
		0, 0, 0, 0, 0, 0, 0, 0
	};

	private static byte difficulty2 = 0;

	private static short baseActions = 0;

	private static String currentTrack = null;

	private static ByteList commandBuffer = new ByteList();

	// Commands queued by the AI planning
	private ByteList actionQueue = null;

	private boolean animating = false;

	private Unit[] units = null;

	private boolean busy = false;

	private byte selectedUnit = -1;

	private static boolean finished = false;

	private static boolean canMove = false;

	private static boolean soundEnabled = true;

	private static boolean soundOn = true;

	private static boolean paused = false;

	// Unit ID lists
	private ByteList enemyList = null;
	private ByteList allyList = null;
	private ByteList dropList = null;

	private static byte cursorRow2 = 0;

	private static byte cursorCol = 0;

	private static String message = null;

	private static byte gameMode = 1;

	private static boolean playerTurn = true;

	private static String messageText = null;

	private static byte scrollOffset = 0;

	private Image[] tileImages = null;

	// Path found by findPath, as alternating x,y pairs
	public static ByteList attackResult = null;

	// Alternating x,y pairs
	public static ByteList moveQueue = null;

	private static boolean dirty = false;

	private static int lastTick = 0;

	/**
     * Finds where a unit should move on its way to another unit.
     * Computes the path toward the target and returns the last position
     * the unit can reach with its type's move allowance.
     * @return byte[2] {x, y} of the move target, -1 entries if there is none
     */
    private byte[] findMoveTarget(byte unitIdx, byte targetIdx) {
        byte moveX = -1;
        byte moveY = -1;
        byte[] target = nextPosition(getUnit(targetIdx).type, getUnit(targetIdx).x, getUnit(targetIdx).y);
        // findPath overwrites the shared attackResult, so any path a caller computed earlier is
        // lost here.
        findPath(unitIdx, target[0], target[1]);
        int idx = 0;
        // Walks the path two bytes at a time and stops after typeStats[type][1] steps or at the
        // path's end. With an allowance of 3 and a path of 5 pairs, this returns the third pair.
        // An empty path leaves {-1, -1}.
        for (int i = 0; idx < Unit.typeStats[getUnit(unitIdx).type][1] && i < attackResult.size - 1; i += 2, idx++) {
            moveX = attackResult.get(i);
            moveY = attackResult.get(i + 1);
        }
        byte[] result = {moveX, moveY};
        return result;
    }

    /**
     * Finds the non-enemy unit with the lowest hp within the unit's attack range.
     * Scans tiles in a diamond pattern around the unit.
     * @return unit ID, or -1 if none found
     */
    private byte findNearestEnemy2(byte unitIdx) {
        byte tx = getUnit(unitIdx).x;
        byte ty = getUnit(unitIdx).y;
        byte bestIdx = -1;
        byte bestCost = Byte.MAX_VALUE;
        int additional = 0;
        byte range = getUnit(unitIdx).attackRange;
        boolean ok = false;
        // Rows run from range above to range below the unit. The half-width grows by one per row
        // until the unit's own row, then shrinks, so the scan covers a diamond of Manhattan
        // distance up to range. For range 2 the rows hold 1, 3, 5, 3 and 1 cells. The width
        // changes outside the bounds check, so off-map rows still keep the diamond's shape.
        for (byte y = (byte)(ty - range); y <= (byte)(ty + range); y++) {
            for (byte x = (byte)(tx - additional); x <= (byte)(tx + additional); x++) {
                if (x >= mapWidth || x < 0 || y >= mapHeight || y < 0) continue;
                if (y == ty) {
                    ok = true;
                }
                // Only units whose isEnemy is false are picked, and the strict comparison keeps
                // the first one found when hp ties. bestCost starts at 127, so a unit with hp of
                // 127 or more is never chosen.
                if (!hasUnit(unitGrid[x][y]) || getUnit(unitGrid[x][y]).isEnemy || getUnit(unitGrid[x][y]).hp >= bestCost) continue;
                bestIdx = unitGrid[x][y];
                bestCost = getUnit(unitGrid[x][y]).hp;
            }
            if (!ok) {
                additional++;
            } else
                additional--;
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
        if (getUnit(unitIdx).type <= 16 && !isInRange(tileTypes[getUnit(unitIdx).x][getUnit(unitIdx).y], 48, 49)) {
            byte tx = getUnit(unitIdx).x;
            byte ty = getUnit(unitIdx).y;
            byte x;
            int spread = 0;
            boolean ok = false;
            byte range = getUnit(unitIdx).moveRange;
            for (byte y = (byte)(ty - range); y <= (byte)(ty + range); y++) {
                for (x = (byte)(tx - spread); x <= (byte)(tx + spread); x++) {
                    if (x >= mapWidth || x < 0 || y >= mapHeight || y < 0) continue;
                    if (y == ty) {
                        ok = true;
                    }
                    if (!isInRange(tileTypes[x][y], 48, 49) || tileFlags[x][y] != Byte.MAX_VALUE) continue;
                    // Returns the first reachable free tile in scan order, topmost row first,
                    // which is not necessarily the closest. Each candidate tried runs findPath
                    // again and replaces attackResult.
                    findPath(unitIdx, x, y);
                    if (attackResult.size > 0) {
                        byte[] result = {x, y};
                        return result;
                    }
                }
                if (!ok) ++spread;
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
        byte bestCost = Byte.MAX_VALUE;
        boolean found = false;
        int additional = 0;
        for (byte dy = (byte)(y - range); dy <= (byte)(y + range); dy++) {
            for (byte dx = (byte)(x - additional); dx <= (byte)(x + additional); dx++) {
                if (dx >= mapWidth || dx < 0 || dy >= mapHeight || dy < 0) continue;
                if (dy == y) {
                    found = true;
                }
                if (!hasUnit(unitGrid[dx][dy]) || getUnit(unitGrid[dx][dy]).isEnemy || getUnit(unitGrid[dx][dy]).hp >= bestCost) continue;
                bestIdx = unitGrid[dx][dy];
                bestCost = getUnit(unitGrid[dx][dy]).hp;
            }
            if (!found) additional++;
            else
                additional--;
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
        if (!isInRange(tileTypes[getUnit(unitIdx).x][getUnit(unitIdx).y], 48, 49)) {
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
     * cell with tileFlags value 17 and has less than full hp.
     * @return unit ID, or -1 if none found
     */
    private byte findHealTarget(byte unitIdx) {
        byte tx = getUnit(unitIdx).x;
        byte ty = getUnit(unitIdx).y;
        boolean ok = false;
        int additional = 0;
        byte range = getUnit(unitIdx).attackRange;
        byte y, x;
        for (y = (byte)(ty - range); y <= (byte)(ty + range); y++) {
            for (x = (byte)(tx - additional); x <= (byte)(tx + additional); x++) {
                if (x >= mapWidth || x < 0 || y >= mapHeight || y < 0) continue;
                if (y == ty) {
                    ok = true;
                }
                // Returns the first match in scan order, not the most damaged unit. The unit
                // itself and units on cells with tileFlags 17 are skipped.
                if (!hasUnit(unitGrid[x][y]) || !sameSide(unitIdx, getUnit(unitGrid[x][y]).id) || unitGrid[x][y] == unitIdx || tileFlags[x][y] == 17 || getUnit(unitGrid[x][y]).hp >= getUnit(unitGrid[x][y]).maxHp()) continue;
                return unitGrid[x][y];
            }
            if (!ok) ++additional;
            else
                --additional;
        }
        return -1;
    }

    /**
     * Finds another unit for which sameSide holds.
     * If 'unit' is true, searches within 5 tiles; otherwise within 10 tiles.
     * @return unit ID, or -1 if none found
     */
    private byte findNearbyUnit(byte unitIdx, boolean unit) {
        byte tx = getUnit(unitIdx).x;
        byte ty = getUnit(unitIdx).y;
        boolean ok = false;
        int additional = 0;
        int range = unit ? 5 : 10;
        byte x;
        for (byte y = (byte)(ty - range); y <= (byte)(ty + range); y++) {
            for (x = (byte)(tx - additional); x <= (byte)(tx + additional); x++) {
                if (x >= mapWidth || x < 0 || y >= mapHeight || y < 0) continue;
                if (y == ty) {
                    ok = true;
                }
                if (!hasUnit(unitGrid[x][y]) || unitGrid[x][y] == unitIdx || !sameSide(unitIdx, getUnit(unitGrid[x][y]).id)) continue;
                return unitGrid[x][y];
            }
            if (!ok) ++additional;
            else
                --additional;
        }
        return -1;
    }

    /**
     * Checks whether any enemy unit within range has hp no greater than this
     * unit's damage against its type (types 1-16 or the others).
     * @return true if such a unit exists
     */
    private boolean hasLethalTarget(byte unitIdx) {
        byte tx = getUnit(unitIdx).x;
        byte ty = getUnit(unitIdx).y;
        boolean ok = false;
        int additional = 0;
        byte range = getUnit(unitIdx).attackRange;
        byte x;
        for (byte y = (byte)(ty - range); y <= (byte)(ty + range); y++) {
            for (x = (byte)(tx - additional); x <= (byte)(tx + additional); x++) {
                if (x >= mapWidth || x < 0 || y >= mapHeight || y < 0) continue;
                if (y == ty) {
                    ok = true;
                }
                if (!hasUnit(unitGrid[x][y]) || !getUnit(unitGrid[x][y]).isEnemy) continue;
                byte enemyType = getUnit(unitGrid[x][y]).type;
                // The hp and damage values are subtracted as ints. For example, hp 4 against
                // damage 5 gives -1, which counts as lethal.
                if (isInRange(enemyType, 1, 16) ? (getUnit(unitGrid[x][y]).hp - (int) getUnit(unitIdx).damageVsLowTypes <= 0) : (getUnit(unitGrid[x][y]).hp - (int) getUnit(unitIdx).damageVsHighTypes <= 0)) {
                    return true;
                }
            }
            if (!ok) ++additional;
            else
                --additional;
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
     * Checks if a (x, y) pair exists in the moveQueue.
     */
    private static boolean containsPair(byte x, byte y) {
        // moveQueue holds x,y pairs, so only even indexes start a pair.
        for (int i = 0; i < moveQueue.size; i += 2) {
            if (moveQueue.get(i) == x && moveQueue.get(i + 1) == y) {
                return true;
            }
        }
        return false;
    }

    /**
     * Calls update() on every unit.
     */
    private void updateUnits() {
        for (int i = 0; i < units.length; i++) {
            if (units[i] == null) continue;
            units[i].update();
        }
    }

    /**
     * Queues an attack (or a move) for a unit that has not attacked yet
     * and has a target in range.
     * Returns true if an action was queued.
     */
    private boolean tryActUnit(Unit unit) {
        byte unitIdx = unit.id;
        if (!unit.hasAttacked && this.findNearestEnemy2(unitIdx) != -1) {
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
                if (unit.hp < Unit.typeStats[unit.type][3] / 3 && (this.findNearbyUnit(unit.id, true) == -1 || unit.hp >= Unit.typeStats[unit.type][3] / 3) && (unit.hp >= Unit.typeStats[unit.type][3] / 3 || !this.hasLethalTarget(unit.id))) {
                    this.issueMoveOrder(unit.id);
                    return true;
                }
                this.actionQueue.add((byte) 7);
                this.actionQueue.add(unit.id);
                // This recomputes the same target found in the test above, because nothing has
                // changed unitGrid in between.
                this.actionQueue.add(this.findNearestEnemy2(unit.id));
                return true;
            }
            byte animatingTarget;
            if ((animatingTarget = this.findNearestEnemy2(unitIdx)) != -1) {
                this.actionQueue.add((byte) 7);
                this.actionQueue.add(unitIdx);
                this.actionQueue.add(animatingTarget);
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
        if (!unit.hasAttacked && this.findHealTarget(unit.id) != -1 && (unit.type == 8 || unit.type == 11)) {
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
        if (!unit.hasMoved && dropList.contains(unit.id)) {
            // A healer with a damaged ally in range walks toward that ally and gets no attack
            // queued.
            if ((unit.type != 11 && unit.type != 8) || this.findHealTarget(unit.id) == -1) {
                // At or above a third of typeStats[type][3] the unit advances. Below that it falls
                // back toward an ally. The method still returns true when either order queues
                // nothing.
                if (unit.hp >= Unit.typeStats[unit.type][3] / 3) {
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
        if (gameMode <= 1) {
            // Units are planned in array order, each taking the first of act, assist or move that
            // succeeds, so earlier units' commands come first in the queue.
            for (byte i = 0; i < units.length; i++) {
                if (units[i] != null && units[i].isEnemy
                    && !this.tryActUnit(units[i])
                    && !this.tryAssistUnit(units[i])) {
                    this.tryMoveUnit(units[i]);
                }
            }
            if (!canMove) {
                actionQueue.add((byte) 25);
            }
            // 36 always closes the planned turn, after 25 when canMove is false.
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
    private static boolean isConfirmCode(byte code) {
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
    private boolean hasUnitsToMove() {
        for (byte i = 0; i < units.length; i++) {
            if (units[i] != null && !units[i].isEnemy && !units[i].turnDone && units[i].type != 16) {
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
        if (canMove) {
            return false;
        }
        if (units == null) {
            return false;
        }
        boolean allDone = true;
        for (byte i = 0; i < units.length; i++) {
            // A unit counts as pending only while turnDone, hasMoved and hasAttacked are all
            // false, so one that has moved but not attacked does not block the auto end.
            if (units[i] != null && !units[i].isEnemy && units[i].type != 16 && !units[i].turnDone && !units[i].hasMoved && !units[i].hasAttacked && units[i].type != 16) {
                allDone = false;
            }
        }
        // Modes 2 and 3 skip the playerTurn and remaining-enemyList checks.
        if (gameMode == 2 || gameMode == 3) {
            // hasUnitsToMove adds the requirement that some player unit is not yet turnDone even
            // though every one has acted.
            if (allDone && !dirty && !this.hasEnemyInRange() && !this.hasAttackTargetNear() && this.hasUnitsToMove() && this.hasDoneUnit()) {
                return true;
            }
            return false;
        }
        if (allDone && !dirty && playerTurn && !this.hasEnemyInRange() && !this.hasAttackTargetNear() && this.hasUnitsToMove() && this.hasDoneUnit() && !this.noEnemiesLeft()) {
            return true;
        }
        return false;
    }

    /**
     * Checks if any player unit that has not attacked has an enemy unit within its range.
     */
    private boolean hasEnemyInRange() {
        for (int i = 0; i < units.length; i++) {
            if (units[i] == null || units[i].isEnemy || units[i].hasAttacked) {
                continue;
            }
            byte tx = units[i].x;
            byte ty = units[i].y;
            boolean ok = false;
            int additional = 0;
            byte range = units[i].attackRange;
            for (byte y = (byte)(ty - range); y <= (byte)(ty + range); y++) {
                for (byte x = (byte)(tx - additional); x <= (byte)(tx + additional); x++) {
                    if (x >= mapWidth || x < 0 || y >= mapHeight || y < 0) continue;
                    if (y == ty) {
                        ok = true;
                    }
                    // The scanning unit's own cell is inside the diamond, but it is never an
                    // enemy, so it never matches.
                    if (unitGrid[x][y] != Byte.MAX_VALUE && getUnit(unitGrid[x][y]).isEnemy) {
                        return true;
                    }
                }
                if (!ok) ++additional;
                else
                    --additional;
            }
        }
        return false;
    }

    /**
     * Checks if a player unit of type 7-12 that has not attacked has another
     * damaged player unit within range: types 7-9 look at units of type up
     * to 16, types 10-12 at units of type 18 and above.
     */
    private boolean hasAttackTargetNear() {
        for (int i = 0; i < units.length; i++) {
            if (units[i] == null || units[i].isEnemy || units[i].hasAttacked || units[i].type != 7 && units[i].type != 8 && units[i].type != 9 && units[i].type != 12 && units[i].type != 10 && units[i].type != 11) {
                continue;
            }
            byte unitId = units[i].id;
            byte tx = units[i].x;
            byte ty = units[i].y;
            boolean ok = false;
            int additional = 0;
            byte range = units[i].attackRange;
            for (byte y = (byte)(ty - range); y <= (byte)(ty + range); y++) {
                for (byte x = (byte)(tx - additional); x <= (byte)(tx + additional); x++) {
                    if (x >= mapWidth || x < 0 || y >= mapHeight || y < 0) continue;
                    if (y == ty) {
                        ok = true;
                    }
                    // unitId keeps a supporter from counting itself. A unit of type 17 matches
                    // neither group.
                    if ((units[i].type == 7 || units[i].type == 8 || units[i].type == 9) && unitGrid[x][y] != Byte.MAX_VALUE && getUnit(unitGrid[x][y]).type <= 16 && !getUnit(unitGrid[x][y]).isEnemy && getUnit(unitGrid[x][y]).isDamaged() && unitGrid[x][y] != unitId) {
                        return true;
                    }
                    if ((units[i].type == 10 || units[i].type == 11 || units[i].type == 12) && unitGrid[x][y] != Byte.MAX_VALUE && getUnit(unitGrid[x][y]).type >= 18 && !getUnit(unitGrid[x][y]).isEnemy && getUnit(unitGrid[x][y]).isDamaged() && unitGrid[x][y] != unitId) {
                        return true;
                    }
                }
                if (!ok) ++additional;
                else
                    --additional;
            }
        }
        return false;
    }

    /**
     * Checks if any enemy unit is left.
     */
    private boolean hasDoneUnit() {
        for (byte i = 0; i < units.length; i++) {
            if (units[i] != null && units[i].isEnemy) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts the map cells whose tileFlags value lies between 1 and 36.
     */
    private static byte countUnitTiles() {
        byte count = 0;
        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                // Free cells hold 127 and fall outside 1-36, so they are not counted.
                if (tileFlags[x][y] >= 1 && tileFlags[x][y] <= 36) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Returns true if none of the unit IDs in enemyList still exists.
     */
    private boolean noEnemiesLeft() {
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
    private boolean allAlliesReady() {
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

        // The text is shown from its start. lastTick records super.tileX when the message opens.
        scrollOffset = 0;
        busy = true;
        messageText = super.texts[index];
        lastTick = super.tileX;
        super.screenState = 28;
        message = null;
    }

}
