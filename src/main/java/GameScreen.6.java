/**
 * Runs a queue of byte commands, each an opcode plus a fixed number of argument bytes. Most
 * commands wait until the scroll position reaches the cursor tile before they act.
 */
public final class GameScreen extends BaseCanvas implements Runnable {
    private static byte[][] tileTypes = (byte[][]) null;
    private static byte[][] unitGrid = (byte[][]) null;
    private static byte[][] terrainGrid = (byte[][]) null;
    private static boolean[] visited = null;
    /**
     * pos is the read index into actionQueue. A phase 0 handler either rewinds it to the start of
     * a removed block, leaves it just past a waiting command, or sets it to actionQueue.size to
     * end the pass.
     */
    private static int pos = 0;
    private static byte mapWidth = 0;
    private static byte mapHeight = 0;
    private static byte stage = 1;
    private static int bonusPoints2 = 0;
    private static byte difficulty2 = 0;
    private static short agility = 45;
    private static byte level2 = 0;
    private ByteList actionQueue = null;
    private boolean busy = false;
    private static byte mode = 0;
    private boolean flagged = false;
    private static boolean finished = false;
    private static boolean paused = false;
    private static byte screenState = 0;
    private ByteList dropList = null;
    public static int offsetX = 0;
    public static int offsetY = 0;
    private static byte currentStage = 0;
    private static byte tileX = 0;
    private static byte tileY = 0;
    private static int scrollX = 0;
    private static int scrollY = 0;
    private static int ammoCount = 0;
    private static int animX = 0;
    private static int animY = 0;
    private static String message = null;
    private static byte activeUnit2 = 0;
    private static int animTarget = 0;
    private static int animOffset = 0;
    private static byte centerX = 0;
    private static byte centerY = 0;
    private static byte gameMode = 1;
    private static boolean playerTurn = true;
    private static boolean idle = true;
    private static String messageText = null;
    private static String[] dialogPages = null;
    private static byte scrollOffset = 0;
    private static boolean canSubmit = false;
    private static int choice = 0;
    public static int savedOffsetX = 0;
    public static int savedOffsetY = 0;
    private static int pendingValue = 0;
    private static int dragY = 0;
    /**
     * There are five {x, y} pairs. In both tables x runs from -2 to 2. y alternates 1, 0 in
     * offsetsA and 0, 1 in offsetsB.
     */
    private static byte[][] offsetsA = {{-2, 1}, {-1, 0}, {0, 1}, {1, 0}, {2, 1}};
    private static byte[][] offsetsB = {{-2, 0}, {-1, 1}, {0, 0}, {1, 1}, {2, 0}};

    // Фаза 0 выполняет команду, фазы 1 и 2 только пропускают её байты
    private void executeOpcode(byte phase, byte size) {
        byte opcode;
        // Byte layout rule: the command at pos is preceded by a block of size bytes whose first
        // byte, at pos - size, is a header. When phase 0 removes a command it always removes that
        // header block too, so a command of N bytes takes size + N bytes out of the queue.
        // Example: with size 2 and opcode 0 (4 bytes) at index 10, bytes 8 to 13 are removed and
        // pos goes back to 8.
        l1: switch (opcode = actionQueue.get(pos)) {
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
                                byte arg1 = actionQueue.get(++pos);
                                byte arg2 = actionQueue.get(++pos);
                                byte arg3 = actionQueue.get(++pos);
                                pos++;
                                // The header at the start of the block decides this. For headers
                                // 15, 16, 21 and 23 opcode 0 does not run here. The block is
                                // dropped and six bytes are appended at the tail: 14, level2 + 1,
                                // 0 and the three arguments. pos stays at the start of the removed
                                // block, so the bytes that followed it shift into place.
                                switch (actionQueue.get(pos - (size + 4))) {
                                    case 15:
                                    case 16:
                                    case 21:
                                    case 23:
                                        actionQueue.remove(pos - (size + 4), size + 4);
                                        pos -= size + 4;
                                        actionQueue.add((byte) 14);
                                        actionQueue.add((byte) (level2 + 1));
                                        actionQueue.add((byte) 0);
                                        actionQueue.add(arg1);
                                        actionQueue.add(arg2);
                                        actionQueue.add(arg3);
                                        break l1;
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
                                            if (hasUnit(arg1) && !isUnitAt(arg1, arg2, arg3) && !getUnit(arg1).disabled) {
                                                setCursor(getUnit(arg1).col, getUnit(arg1).row);
                                                // The view has arrived only when both scroll sums
                                                // reach the cursor tile in pixels, at 32 per tile.
                                                // With tileX 3, scrollX + offsetX must equal 96.
                                                // Until then the command is kept and pos jumps to
                                                // the queue end, so nothing after it runs in this
                                                // pass.
                                                if (scrollX + offsetX != tileX * 32 || scrollY + offsetY != tileY * 32) {
                                                    pos = actionQueue.size;
                                                    return;
                                                }
                                                activeUnit2 = arg1;
                                                moveUnit(arg1, arg2, arg3, true);
                                                super.state = 31;
                                                endPos = actionQueue.size;
                                                pos = endPos;
                                            } else if (hasUnit(arg1) && isUnitAt(arg1, arg2, arg3)) {
                                                actionQueue.remove(pos - (size + 4), size + 4);
                                                endPos = pos - (size + 4);
                                                pos = endPos;
                                            }
                                            // A missing unit always discards the command and
                                            // rewinds pos to the block start.
                                            if (!hasUnit(arg1)) {
                                                actionQueue.remove(pos - (size + 4), size + 4);
                                                nextPos = pos - (size + 4);
                                                pos = nextPos;
                                                return;
                                            }
                                            return;
                                        }
                                }
                            }
                        case 1:
                            startPos = pos;
                            // Phases 1 and 2 only step over the command's 4 bytes. Every stride in
                            // these phases must match the lengths in skipInstruction.
                            nextPos = startPos + 4;
                            break;
                        case 2:
                            startPos = pos;
                            nextPos = startPos + 4;
                            break;
                        default:
                            return;
                    }
                    pos = nextPos;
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
                                byte arg1 = actionQueue.get(++pos);
                                byte arg2 = actionQueue.get(++pos);
                                byte arg3 = actionQueue.get(++pos);
                                byte arg4 = actionQueue.get(++pos);
                                byte arg5 = actionQueue.get(++pos);
                                pos++;
                                // This runs only when the enabled unit stands at (arg2, arg3). The
                                // same six bytes are appended at the tail without a header, and
                                // then the original is removed along with its header block.
                                // Appending first does not shift the removed range, because that
                                // range lies before the old tail. Otherwise the command stays and
                                // pos is left just past it.
                                if (hasUnit(arg1) && isUnitAt(arg1, arg2, arg3) && !getUnit(arg1).disabled) {
                                    actionQueue.add((byte) 1);
                                    actionQueue.add(arg1);
                                    actionQueue.add(arg2);
                                    actionQueue.add(arg3);
                                    actionQueue.add(arg4);
                                    actionQueue.add(arg5);
                                    actionQueue.remove(pos - (size + 6), size + 6);
                                    nextPos = pos - (size + 6);
                                    break;
                                }

                                return;
                            }
                        case 1:
                            startPos = pos;
                            nextPos = startPos + 6;
                            break;
                        case 2:
                            startPos = pos;
                            nextPos = startPos + 6;
                            break;
                        default:
                            return;
                    }
                    pos = nextPos;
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
                                // itself. The header picks the message id and whether canSubmit is
                                // set. Any other header does nothing. In phase 0 this command
                                // never advances pos and is never removed here.
                                switch (actionQueue.get(pos - size)) {
                                    case 14:
                                        canSubmit = false;
                                        screen = this;
                                        nextPos = 36;
                                        break;
                                    case 15:
                                        canSubmit = false;
                                        screen = this;
                                        nextPos = 31;
                                        break;
                                    case 16:
                                        canSubmit = true;
                                        screen = this;
                                        nextPos = 35;
                                        break;
                                    case 21:
                                        canSubmit = true;
                                        screen = this;
                                        nextPos = 35;
                                        break;
                                    case 23:
                                        canSubmit = false;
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
                            startPos = pos;
                            pos = startPos + 1;
                            break;
                        case 2:
                            startPos = pos;
                            pos = startPos + 1;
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
                                byte arg1 = actionQueue.get(++pos);
                                pos++;
                                // When the unit exists and the view has arrived, its pixel
                                // position becomes the animation point and the pass ends. A
                                // missing unit drops the command at once.
                                if (hasUnit(arg1)) {
                                    setCursor(getUnit(arg1).col, getUnit(arg1).row);
                                    if (scrollX + offsetX == tileX * 32 && scrollY + offsetY == tileY * 32) {
                                        animX = getUnit(arg1).pixelX;
                                        animY = getUnit(arg1).pixelY;
                                        super.state = 43;
                                        actionQueue.remove(pos - (size + 2), size + 2);
                                        pos -= size + 2;
                                        nextPos = actionQueue.size;
                                        break;
                                    } else {
                                        pos = actionQueue.size;
                                        return;
                                    }
                                } else {
                                    actionQueue.remove(pos - (size + 2), size + 2);
                                    nextPos = pos - (size + 2);
                                    break;
                                }
                            }
                        case 1:
                            startPos = pos;
                            nextPos = startPos + 2;
                            break;
                        case 2:
                            startPos = pos;
                            nextPos = startPos + 2;
                            break;
                        default:
                            return;
                    }
                    pos = nextPos;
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
                                byte arg1 = actionQueue.get(++pos);
                                byte arg2 = actionQueue.get(++pos);
                                byte arg3 = actionQueue.get(++pos);
                                byte arg4 = actionQueue.get(++pos);
                                pos++;
                                // The four arguments are always re-queued at the tail as the bytes
                                // 5, level2, arg1 to arg4. The original is then removed, and pos
                                // returns to the block start.
                                actionQueue.add((byte) 5);
                                actionQueue.add(level2);
                                actionQueue.add(arg1);
                                actionQueue.add(arg2);
                                actionQueue.add(arg3);
                                actionQueue.add(arg4);
                                actionQueue.remove(pos - (size + 5), size + 5);
                                nextPos = pos - (size + 5);
                                break;
                            }
                        case 1:
                            startPos = pos;
                            nextPos = startPos + 5;
                            break;
                        case 2:
                            startPos = pos;
                            nextPos = startPos + 5;
                            break;
                        default:
                            return;
                    }
                    pos = nextPos;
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
                                byte arg2 = actionQueue.get(++pos);
                                byte arg3 = actionQueue.get(++pos);
                                pos++;
                                // arg2 is 1-based: the value 1 selects dialogPages[0]. It must be
                                // at least 1 and no greater than the number of pages.
                                messageText = dialogPages[arg2 - 1];
                                pendingValue = arg3;
                                super.state = 4;
                                scrollOffset = 0;
                                // The command is removed and the pass ends at once. The dialog
                                // state set above takes over from here.
                                actionQueue.remove(pos - (size + 3), size + 3);
                                pos -= size + 3;
                                nextPos = actionQueue.size;
                                break;
                            }
                        case 1:
                            startPos = pos;
                            nextPos = startPos + 3;
                            break;
                        case 2:
                            startPos = pos;
                            nextPos = startPos + 3;
                            break;
                        default:
                            return;
                    }
                    pos = nextPos;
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
                                byte arg1 = actionQueue.get(++pos);
                                byte arg2 = actionQueue.get(++pos);
                                byte arg3 = actionQueue.get(++pos);
                                pos++;
                                // arg1 is the first index and arg2 the second. Both must be within
                                // tileTypes.
                                tileTypes[arg1][arg2] = arg3;
                                actionQueue.remove(pos - (size + 4), size + 4);
                                nextPos = pos - (size + 4);
                                break;
                            }
                        case 1:
                            startPos = pos;
                            nextPos = startPos + 4;
                            break;
                        case 2:
                            startPos = pos;
                            nextPos = startPos + 4;
                            break;
                        default:
                            return;
                    }
                    pos = nextPos;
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
                                byte arg1 = actionQueue.get(++pos);
                                byte arg2 = actionQueue.get(++pos);
                                pos++;
                                // In gameMode 3 or on the player's turn, the view is moved to
                                // (arg1, arg2). The command is dropped once the view arrives. In
                                // any other case it stays and pos is left just past it.
                                if (gameMode == 3) {
                                    setCursor(arg1, arg2);
                                    if (scrollX + offsetX == tileX * 32 && scrollY + offsetY == tileY * 32) {
                                        actionQueue.remove(pos - (size + 3), size + 3);
                                        nextPos = pos - (size + 3);
                                        break;
                                    } else {
                                        pos = actionQueue.size;
                                        return;
                                    }
                                } else if (playerTurn) {
                                    setCursor(arg1, arg2);
                                    if (scrollX + offsetX == tileX * 32 && scrollY + offsetY == tileY * 32) {
                                        actionQueue.remove(pos - (size + 3), size + 3);
                                        nextPos = pos - (size + 3);
                                        break;
                                    } else {
                                        pos = actionQueue.size;
                                        return;
                                    }
                                } else {
                                    return;
                                }
                            }
                        case 1:
                            startPos = pos;
                            nextPos = startPos + 3;
                            break;
                        case 2:
                            startPos = pos;
                            nextPos = startPos + 3;
                            break;
                        default:
                            return;
                    }
                    pos = nextPos;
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
                                byte arg1 = actionQueue.get(++pos);
                                pos++;
                                // Off the player's turn the command waits. A missing unit drops it
                                // without moving the view.
                                if (playerTurn) {
                                    if (hasUnit(arg1)) {
                                        setCursor(getUnit(arg1).col, getUnit(arg1).row);
                                        if (scrollX + offsetX == tileX * 32 && scrollY + offsetY == tileY * 32) {
                                            actionQueue.remove(pos - (size + 2), size + 2);
                                            nextPos = pos - (size + 2);
                                            break;
                                        } else {
                                            pos = actionQueue.size;
                                            return;
                                        }
                                    } else {
                                        actionQueue.remove(pos - (size + 2), size + 2);
                                        nextPos = pos - (size + 2);
                                        break;
                                    }
                                } else {
                                    return;
                                }
                            }
                        case 1:
                            startPos = pos;
                            nextPos = startPos + 2;
                            break;
                        case 2:
                            startPos = pos;
                            nextPos = startPos + 2;
                            break;
                        default:
                            return;
                    }
                    pos = nextPos;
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
                                byte arg1 = actionQueue.get(++pos);
                                byte arg2 = actionQueue.get(++pos);
                                pos++;
                                if (hasUnit(arg1)) {
                                    // Only an arg2 of 1 or 0 acts, and only when it changes the
                                    // flag. The command is removed only in that case. If the flag
                                    // already matches, or arg2 is any other value, the command
                                    // stays and pos is left just past it.
                                    if (arg2 == 1 && !getUnit(arg1).active) {
                                        getUnit(arg1).active = true;
                                        actionQueue.remove(pos - (size + 3), size + 3);
                                        pos -= size + 3;
                                    }
                                    if (arg2 == 0 && getUnit(arg1).active) {
                                        getUnit(arg1).active = false;
                                        actionQueue.remove(pos - (size + 3), size + 3);
                                        pos -= size + 3;
                                    }
                                }
                                // A missing unit discards the command whatever arg2 holds.
                                if (!hasUnit(arg1)) {
                                    actionQueue.remove(pos - (size + 3), size + 3);
                                    nextPos = pos - (size + 3);
                                    break;
                                } else {
                                    return;
                                }
                            }
                        case 1:
                            startPos = pos;
                            nextPos = startPos + 3;
                            break;
                        case 2:
                            startPos = pos;
                            nextPos = startPos + 3;
                            break;
                        default:
                            return;
                    }
                    pos = nextPos;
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
                                byte arg1 = actionQueue.get(++pos);
                                pos++;
                                // An index at or past the end of the table grants nothing and
                                // shows no message.
                                if (arg1 < Unit.bonusValues.length) {
                                    bonusPoints2 += Unit.bonusValues[arg1];
                                    // The message y is offsetY + 104, so with offsetY 64 it is
                                    // 168. animY shares the same value.
                                    ammoCount = offsetY + 104;
                                    animY = ammoCount;
                                    // The shown text is "+ ", the bonus, a space and then
                                    // texts[105].
                                    message = new StringBuffer().append("+ ").append(Integer.toString(Unit.bonusValues[arg1])).append(" ").append(super.texts[105]).toString();
                                    super.state = 40;
                                }
                                // The command is removed whether or not a bonus was granted, and
                                // the pass ends at the queue end. pos is not rewound first because
                                // it is overwritten right away.
                                actionQueue.remove(pos - (size + 2), size + 2);
                                nextPos = actionQueue.size;
                                break;
                            }
                        case 1:
                            startPos = pos;
                            nextPos = startPos + 2;
                            break;
                        case 2:
                            startPos = pos;
                            nextPos = startPos + 2;
                            break;
                        default:
                            return;
                    }
                    pos = nextPos;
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
                                byte arg1 = actionQueue.get(++pos);
                                pos++;
                                // The byte is collected only while playerTurn is false. On the
                                // player's turn the command waits.
                                if (!playerTurn) {
                                    dropList.add(arg1);
                                    actionQueue.remove(pos - (size + 2), size + 2);
                                    nextPos = pos - (size + 2);
                                    break;
                                } else {
                                    return;
                                }
                            }
                        case 1:
                            startPos = pos;
                            nextPos = startPos + 2;
                            break;
                        case 2:
                            startPos = pos;
                            nextPos = startPos + 2;
                            break;
                        default:
                            return;
                    }
                    pos = nextPos;
                    return;
                }

            case 37:
                {
                    int startPos;
                    switch (phase) {
                        case 0:
                            {
                                // ОПКОД 37
                                byte arg1 = actionQueue.get(++pos);
                                byte arg2 = actionQueue.get(++pos);
                                pos++;
                                // The command is removed before the flags are applied. The
                                // labelled break leaves pos at the block start, where the next
                                // command now sits.
                                actionQueue.remove(pos - (size + 3), size + 3);
                                pos -= size + 3;
                                // Any nonzero arg1 pauses.
                                paused = arg1 != 0;
                                screenState = arg2;
                                break l1;
                            }
                        case 1:
                            startPos = pos;
                            break;
                        case 2:
                            startPos = pos;
                            break;
                        default:
                            return;
                    }
                    pos = startPos + 3;
                    return;
                }

            case 38:
                {
                    int startPos;
                    switch (phase) {
                        case 0:
                            {
                                // ОПКОД 38
                                byte arg1 = actionQueue.get(++pos);
                                byte arg2 = actionQueue.get(++pos);
                                byte arg3 = actionQueue.get(++pos);
                                pos++;
                                setCursor(arg2, arg3);
                                if (scrollX + offsetX == tileX * 32 && scrollY + offsetY == tileY * 32) {
                                    actionQueue.remove(pos - (size + 4), size + 4);
                                    pos -= size + 4;
                                    // pos is rewound and then sent to the end, so this pass stops
                                    // after the targets are collected. collectTargets receives
                                    // true only in gameMode 3.
                                    pos = actionQueue.size;
                                    mode = 1;
                                    if (gameMode == 3) {
                                        collectTargets(true, arg1);
                                    } else {
                                        collectTargets(false, arg1);
                                    }
                                    // The single byte 32 becomes the new tail entry.
                                    // skipInstruction does not step over 32.
                                    actionQueue.add((byte) 32);
                                    break l1;
                                } else {
                                    pos = actionQueue.size;
                                    return;
                                }
                            }
                        case 1:
                            startPos = pos;
                            break;
                        case 2:
                            startPos = pos;
                            break;
                        default:
                            return;
                    }
                    pos = startPos + 4;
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
                                byte arg1 = actionQueue.get(++pos);
                                byte arg2 = actionQueue.get(++pos);
                                pos++;
                                if (hasUnit(arg2)) {
                                    setCursor(getUnit(arg2).col, getUnit(arg2).row);
                                    if (scrollX + offsetX == tileX * 32 && scrollY + offsetY == tileY * 32) {
                                        actionQueue.remove(pos - (size + 3), size + 3);
                                        pos -= size + 3;
                                        // The offsets are saved before the animation moves the
                                        // view, so they can be restored afterwards.
                                        savedOffsetX = offsetX;
                                        savedOffsetY = offsetY;
                                        // The animation runs toward the target tile's column in
                                        // pixels.
                                        animTarget = tileX * 32;
                                        BaseCanvas.direction = ((BaseCanvas) this).random(2);
                                        // When direction is not 0, the animation starts at the
                                        // bottom edge, at mapHeight * 32. With mapHeight 12 that
                                        // is 384.
                                        animOffset = BaseCanvas.direction == 0 ? 0 : mapHeight * 32;
                                        difficulty2 = arg1;
                                        // mode is 0 only when arg1 is 0. Any other value gives 1.
                                        mode = difficulty2 == 0 ? (byte) 0 : (byte) 1;
                                        idle = false;
                                        centerX = tileX;
                                        centerY = tileY;
                                        super.state = 38;
                                        nextPos = actionQueue.size;
                                        break;
                                    } else {
                                        pos = actionQueue.size;
                                        return;
                                    }
                                } else {
                                    actionQueue.remove(pos - (size + 3), size + 3);
                                    nextPos = pos - (size + 3);
                                    break;
                                }
                            }
                        case 1:
                            startPos = pos;
                            nextPos = startPos + 3;
                            break;
                        case 2:
                            startPos = pos;
                            nextPos = startPos + 3;
                            break;
                        default:
                            return;
                    }
                    pos = nextPos;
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
                                byte arg1 = actionQueue.get(++pos);
                                byte arg2 = actionQueue.get(++pos);
                                pos++;
                                if (hasUnit(arg2)) {
                                    setCursor(getUnit(arg2).col, getUnit(arg2).row);
                                    if (scrollX + offsetX == tileX * 32 && scrollY + offsetY == tileY * 32) {
                                        actionQueue.remove(pos - (size + 3), size + 3);
                                        pos -= size + 3;
                                        pos = actionQueue.size;
                                        choice = ((BaseCanvas) this).random(2);
                                        savedOffsetX = offsetX;
                                        savedOffsetY = offsetY;
                                        // Results of 0 or 1 start one tile left of column 0, at
                                        // -32. Other results start one tile past the right edge,
                                        // at mapWidth * 32. With mapWidth 15 that is 480.
                                        if (((BaseCanvas) this).random(3) <= 1) {
                                            BaseCanvas.direction = 0;
                                            animTarget = -32;
                                        } else {
                                            BaseCanvas.direction = 1;
                                            animTarget = mapWidth * 32;
                                            byte[][] offsets;
                                            switch (choice) {
                                                case 0:
                                                    offsets = offsetsA;
                                                    // Both offset tables have five rows, so dragY is 4
                                                    // here. If direction is 0, or choice is neither 0
                                                    // nor 1, dragY keeps its previous value.
                                                    dragY = offsets.length - 1;
                                                    break;
                                                case 1:
                                                    offsets = offsetsB;
                                                    dragY = offsets.length - 1;
                                                    break;
                                            }
                                        }
                                        idle = false;
                                        centerX = tileX;
                                        centerY = tileY;
                                        difficulty2 = arg1;
                                        mode = difficulty2 == 0 ? (byte) 0 : (byte) 1;
                                        super.state = 37;
                                        break l1;
                                    } else {
                                        pos = actionQueue.size;
                                        return;
                                    }
                                } else {
                                    actionQueue.remove(pos - (size + 3), size + 3);
                                    nextPos = pos - (size + 3);
                                    break;
                                }
                            }
                        case 1:
                            startPos = pos;
                            nextPos = startPos + 3;
                            break;
                        case 2:
                            startPos = pos;
                            nextPos = startPos + 3;
                            break;
                        default:
                            return;
                    }
                    pos = nextPos;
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
                                byte arg1 = actionQueue.get(++pos);
                                byte arg2 = actionQueue.get(++pos);
                                byte arg3 = actionQueue.get(++pos);
                                pos++;
                                setCursor(arg2, arg3);
                                if (scrollX + offsetX == tileX * 32 && scrollY + offsetY == tileY * 32) {
                                    actionQueue.remove(pos - (size + 4), size + 4);
                                    pos -= size + 4;
                                    pos = actionQueue.size;
                                    choice = ((BaseCanvas) this).random(2);
                                    savedOffsetX = offsetX;
                                    savedOffsetY = offsetY;
                                    if (((BaseCanvas) this).random(3) <= 1) {
                                        BaseCanvas.direction = 0;
                                        animTarget = -32;
                                    } else {
                                        BaseCanvas.direction = 1;
                                        animTarget = mapWidth * 32;
                                        byte[][] offsets;
                                        switch (choice) {
                                            case 0:
                                                offsets = offsetsA;
                                                dragY = offsets.length - 1;
                                                break;
                                            case 1:
                                                offsets = offsetsB;
                                                dragY = offsets.length - 1;
                                                break;
                                        }
                                    }
                                    idle = false;
                                    centerX = tileX;
                                    centerY = tileY;
                                    difficulty2 = arg1;
                                    mode = difficulty2 == 0 ? (byte) 0 : (byte) 1;
                                    super.state = 37;
                                    break l1;
                                } else {
                                    pos = actionQueue.size;
                                    return;
                                }
                            }
                        case 1:
                            startPos = pos;
                            break;
                        case 2:
                            startPos = pos;
                            break;
                        default:
                            return;
                    }
                    pos = startPos + 4;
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
                                byte arg2 = actionQueue.get(++pos);
                                byte arg3 = actionQueue.get(++pos);
                                pos++;
                                // This runs only on the player's turn. Otherwise the command waits
                                // with pos left just past it.
                                if (playerTurn) {
                                    setCursor(arg2, arg3);
                                    if (scrollX + offsetX == tileX * 32 && scrollY + offsetY == tileY * 32) {
                                        // The animation point is the tile's top-left pixel. Tile
                                        // (2, 5) gives (64, 160).
                                        animX = arg2 * 32;
                                        animY = arg3 * 32;
                                        super.state = 43;
                                        actionQueue.remove(pos - (size + 3), size + 3);
                                        nextPos = actionQueue.size;
                                        break;
                                    } else {
                                        pos = actionQueue.size;
                                        return;
                                    }
                                } else {
                                    return;
                                }
                            }
                        case 1:
                            startPos = pos;
                            nextPos = startPos + 3;
                            break;
                        case 2:
                            startPos = pos;
                            nextPos = startPos + 3;
                            break;
                        default:
                            return;
                    }
                    pos = nextPos;
                    return;
                }

            case 43:
                {
                    int startPos;
                    switch (phase) {
                        case 0:
                            // ОПКОД 43
                            pos++;
                            // On the player's turn the command is dropped, pos goes to the end and
                            // nextTurn runs. Otherwise the command waits.
                            if (playerTurn) {
                                actionQueue.remove(pos - (size + 1), size + 1);
                                pos -= size + 1;
                                pos = actionQueue.size;
                                nextTurn();
                                break l1;
                            } else {
                                return;
                            }
                        case 1:
                            startPos = pos;
                            break;
                        case 2:
                            startPos = pos;
                            break;
                        default:
                            return;
                    }
                    pos = startPos + 1;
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
        int nextPos;
        switch (actionQueue.get(pos)) {
            case 0:
            case 17:
            case 38:
            case 41:
                startPos = pos;
                nextPos = 4;
                break;
            case 1:
                startPos = pos;
                nextPos = 6;
                break;
            case 10:
            case 43:
                startPos = pos;
                nextPos = 1;
                break;
            case 11:
            case 19:
            case 26:
            case 35:
                startPos = pos;
                nextPos = 2;
                break;
            case 12:
                startPos = pos;
                nextPos = 5;
                break;
            case 13:
            case 18:
            case 24:
            case 37:
            case 39:
            case 40:
            case 42:
                startPos = pos;
                nextPos = 3;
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
        pos = startPos + nextPos;
    }
}
