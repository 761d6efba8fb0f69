public final class GameScreen extends BaseCanvas implements Runnable {
    private static byte[][] baseMap = (byte[][]) null;
    private static byte[][] terrainMap = (byte[][]) null;
    private static byte[][] unitMap = (byte[][]) null;
    private static byte[][] mapData = (byte[][]) null;
    private static boolean[] cellFlags = null;
    private static int queueEnd = 0;
    private static byte mapWidth = 0;
    private static byte mapHeight = 0;
    private static byte scaleX = 1;
    private static byte scaleY = 1;
    private static byte otherPlayer = 0;
    private static boolean alertShown = false;
    private static byte gameMode2 = 1;
    private static byte currentPlayer = 0;
    private static byte level2 = 0;
    private ByteList actionQueue = null;
    private static byte turnPhase = 0;
    private static boolean waiting = false;
    private static boolean canMove = false;
    private static byte subState = 0;
    private ByteList enemyList = null;
    private ByteList allyList = null;
    private ByteList dropList = null;
    public static int offsetX = 0;
    public static int offsetY = 0;
    private static byte tileX = 0;
    private static byte tileY = 0;
    private static int scrollX = 0;
    private static int scrollY = 0;
    private static int actorType = 0;
    private static int animTarget = 0;
    private static int animOffset = 0;
    private static byte centerX = 0;
    private static byte centerY = 0;
    private static boolean idle = true;
    private static byte gameMode = 1;
    private static boolean playerTurn = true;
    /**
     * This is the default delay until command 45 replaces it from Unit.levelDelays.
     */
    private static int turnDelay = 500000;
    private static byte[] slotValues = new byte[17];
    private static boolean actionDone = false;
    private static boolean inputEnabled = true;
    private static String messageText = null;
    private static String[] dialogPages = null;
    private static byte scrollOffset = 0;
    private static int choice = 0;
    public static int panelX = 0;
    public static int panelY = 0;
    private static int pendingTarget = 0;
    private static int lastTick = 0;
    private static int dragY = 0;
    /**
     * Each table holds five pairs. The first columns match, and the second columns swap 0 and 1
     * between the two tables.
     */
    private static byte[][] offsetsA = {{-2, 1}, {-1, 0}, {0, 1}, {1, 0}, {2, 1}};
    private static byte[][] offsetsB = {{-2, 0}, {-1, 1}, {0, 0}, {1, 1}, {2, 0}};

    // Runs one queued script command: IL is the command id, op the stage it is run in.
    private void handleCommand(byte op,byte IL,byte E2,byte E3, byte A0, byte A1, byte A2, byte A3, byte AL, byte BL,byte CL)
	  {
        // Stage 0 removes a command's record only once its condition holds, by truncating the
        // bytes that end at queueEnd. Until then the record stays queued and is tried again on a
        // later pass. Stage 2 commands here leave their bytes alone, except 24.
        if(IL==1)
        {
            if(op==0)
            {
                if(level2 > 1)
                {
                    // Both checks can pass, which queues two six-byte command 14 records. Each
                    // holds level2 + 1, 0, the unit, and a target pair.
                    if(hasUnit(E2) && canReach(E2, A0, A1) && !getUnit(E2).locked)
                    {
                        actionQueue.add((byte)14);
                        actionQueue.add((byte)(level2 + 1));
                        actionQueue.add((byte)0);
                        actionQueue.add(E2);
                        actionQueue.add(A2);
                        actionQueue.add(A3);
                    }
                    if(hasUnit(E2) && canReach(E2, A2, A3) && !getUnit(E2).locked)
                    {
                        actionQueue.add((byte)14);
                        actionQueue.add((byte)(level2 + 1));
                        actionQueue.add((byte)0);
                        actionQueue.add(E2);
                        actionQueue.add(A0);
                        actionQueue.add(A1);
                    }
                }
            }
        }
        else if(IL==2)
        {
            if(op==2) {
                allyList.add(E2);
            }
        }
        else if(IL==4)
        {
            if(op==0) {
                if(AL <= level2 && playerTurn) {
                    // A0 counts pages from 1. A value of 0, or one past dialogPages.length,
                    // throws.
                    messageText=dialogPages[A0-1];
                    pendingTarget=A1;
                    screenState=4;
                    scrollOffset=0;
                    // queueEnd ends equal to the queue size after the four-byte record is removed.
                    actionQueue.truncate(queueEnd-4,4);
                    queueEnd-=4;
                    queueEnd=actionQueue.size;
                }
            }
        }
        else if(IL==5)
        {
            if(op==0) {
                // Units whose code passes isConfirmCode act only off the player's turn. All other
                // units act only on it.
                if(AL <= level2&&canMoveToByType(E2,A2,A3)&&((isConfirmCode(E2)&&!playerTurn)||(!isConfirmCode(E2)&&playerTurn))) {
                    centerX=A2;
                    centerY=A3;
                    // -32 is one 32-pixel tile before the left edge.
                    animTarget=-32;
                    idle=false;
                    inputEnabled=false;
                    moveDir=E2;
                    actorType=BL;
                    screenState=36;
                    // Command 5 owns six bytes of the queue.
                    actionQueue.truncate(queueEnd-6,6);
                    queueEnd-=6;
                    queueEnd=actionQueue.size;
                }
            }
        }
        else if(IL==6)
        {
            if(op==2) {
                enemyList.add(E2);
            }
        }
        else if(IL==7)
        {
            if(op==0)
            {
                if(hasUnit(E3) && hasUnit(E2))
                {
                    if(hasUnit(E3) && !getUnit(E2).hasActed && actionDone == false)
                    {
                        setCursor(getUnit(E3).tileX, getUnit(E3).tileY);
                        // This waits for the camera to finish scrolling. The view sits on the
                        // target only when scroll plus offset equals tile times 32, so tile 5
                        // needs 160 pixels. Until then the three-byte record stays queued.
                        if(scrollX + offsetX == tileX*32 && scrollY + offsetY == tileY*32)
                        {
                            actionQueue.truncate(queueEnd-3,3);
                            queueEnd=actionQueue.size;
                            attackUnit(E2,E3);
                        }
                        else  queueEnd=actionQueue.size;
                    }
                    else  queueEnd=actionQueue.size;
                }
                else
                {
                    actionQueue.truncate(queueEnd-3,3);
                    queueEnd-=3;
                }
            }
        }
        else if(IL==24)
        {
            if(op==2)
            {
                if(hasUnit(E2))
                    (getUnit(E2)).flipped = (A2==1) ? (true) : (false);
                actionQueue.truncate(queueEnd-3,3);
                queueEnd-=3;
            }
        }
        else if(IL==25)
        {
            if(op==0)
            {
                // The record waits until screenState is 2. It then records the tick at which state
                // 28 began.
                if(screenState==2)
                {
                    actionQueue.truncate(queueEnd-1,1);
                    lastTick=tickCount;
                    screenState=28;
                    queueEnd=actionQueue.size;
                }
            }
        }
        else if(IL==27)
        {
        }
        else if(IL==28)
        {
            if(op==0)
            {
                if(screenState==2)
                {
                    actionQueue.truncate(queueEnd-1,1);
                    lastTick=tickCount;
                    screenState=28;
                    queueEnd=actionQueue.size;
                }
            }
        }
        else if(IL==29)
        {
            if(op==2)
            {
                // Each run replaces mapData with a new mapWidth by mapHeight grid. E2 of 0 fills
                // it with 0, and any other value fills it with 1.
                if(E2==0)
                {
                    mapData=new byte[(mapWidth)][(mapHeight)];
                    for(byte i=0; i<mapWidth; i++)
                    {
                        for(byte c=0; c<mapHeight; c++)
                            mapData[i][c]=(byte)0;
                    }
                }
                else
                {
                    mapData=new byte[(mapWidth)][(mapHeight)];
                    for(byte i=0; i<mapWidth; i++)
                    {
                        for(byte c=0; c<mapHeight; c++)
                            mapData[i][c]=(byte)1;
                    }
                }
            }
        }
        else if(IL==30)
        {
            if(op==0)
            {
                if(hasUnit(E3) && hasUnit(E2)) {
                    if(hasUnit(E3) && !getUnit(E2).hasActed && actionDone == false)
                    {
                        setCursor(getUnit(E3).tileX, getUnit(E3).tileY);
                        if(scrollX + offsetX == tileX*32 && scrollY + offsetY == tileY*32)
                        {
                            actionQueue.truncate(queueEnd-3,3);
                            queueEnd=actionQueue.size;
                            repairUnit(E2,E3);
                        }
                        else  queueEnd=actionQueue.size;
                    }
                    else  queueEnd=actionQueue.size;
                }
                else
                {
                    actionQueue.truncate(queueEnd-3,3);
                    queueEnd-=3;
                }
            }
        }
        else if(IL==31)
        {
            if(op==0)
            {
                if(hasUnit(E3) && hasUnit(E2)) {
                    if(hasUnit(E3) && !getUnit(E2).hasActed && actionDone == false)
                    {
                        setCursor(getUnit(E3).tileX, getUnit(E3).tileY);
                        if(scrollX + offsetX == tileX*32 && scrollY + offsetY == tileY*32)
                        {
                            actionQueue.truncate(queueEnd-3,3);
                            queueEnd=actionQueue.size;
                            reinforceUnit(E2,E3);
                        }
                        else  queueEnd=actionQueue.size;
                    }
                    else  queueEnd=actionQueue.size;
                }
                else
                {
                    actionQueue.truncate(queueEnd-3,3);
                    queueEnd-=3;
                }
            }
        }
        else if(IL==32)
        {
            if(op==0)
            {
                resetCounters();
                panelX=offsetX;
                panelY=offsetY;
                actionQueue.truncate(queueEnd-1,1);
                screenState=30;
                queueEnd=actionQueue.size;
                turnPhase=(byte)1;
            }
        }
        else if(IL==33)
        {
            if(op==0)
            {
                resetCounters();
                setCursor(A2, A3);
                if(scrollX + offsetX == tileX*32 && scrollY + offsetY == tileY*32)
                {
                    // otherPlayer toggles between 0 and 1 from currentPlayer.
                    otherPlayer = (currentPlayer==0) ? (byte)1 : (byte)0;
                    actionQueue.truncate(queueEnd-3,3);
                    panelX=offsetX;
                    panelY=offsetY;
                    animTarget=tileX*32;
                    // The animation starts either at 0 or at the full map height in pixels, for
                    // example 10 rows gives 320.
                    animOffset= (moveDir==0) ? 0 : mapHeight*32;
                    inputEnabled=false;
                    centerX=tileX;
                    centerY=tileY;
                    screenState=38;
                    queueEnd=actionQueue.size;
                }
                else  queueEnd=actionQueue.size;
            }
        }
        else if(IL==34)
        {
            if(op==0)
            {
                resetCounters();
                setCursor(A2, A3);
                if(scrollX + offsetX == tileX*32 && scrollY + offsetY == tileY*32)
                {
                    otherPlayer =(currentPlayer==0) ? (byte)1 : (byte)0;
                    moveDir=A0;
                    panelX=offsetX;
                    panelY=offsetY;
                    // dragY is set to the last index of the chosen offset table, 4 for five
                    // entries. An E2 other than 0 or 1 leaves dragY as it was.
                    switch(E2)
                    {
                        case 0:
                            dragY=offsetsA.length - 1;
                            break;
                        case 1:
                            dragY=offsetsB.length - 1;
                            break;
                    }
                    // The start is just past one side of the map: -32 on the left, or mapWidth*32
                    // on the right, for example 12 columns gives 384.
                    animTarget=(moveDir==0) ? -32 : mapWidth*32;
                    inputEnabled=false;
                    centerX=tileX;
                    centerY=tileY;
                    screenState=37;
                    // Command 34 owns five bytes of the queue.
                    actionQueue.truncate(queueEnd-5,5);
                    queueEnd=actionQueue.size;
                }
                else queueEnd=actionQueue.size;
            }
        }
        else if(IL==35)
        {
            if(op==2)
            {
                dropList.add(E2);
            }
        }
        else if(IL==36)
        {
            if(op==0)
            {
                // The record stays queued until the screen is in state 2 and gameMode is at most
                // 1.
                if(screenState==2 && gameMode<=1)
                {
                    actionQueue.truncate(queueEnd-1,1);
                    queueEnd=actionQueue.size;
                    playerTurn=true;
                }
            }
        }
        else if(IL==38)
        {
            if(op==0)
            {
                setCursor( BL, CL);
                if(scrollX + offsetX == tileX*32 && scrollY + offsetY == tileY*32)
                {
                    actionQueue.truncate(queueEnd-4,4);
                    queueEnd-=4;
                    queueEnd=actionQueue.size;
                    turnPhase=(byte)1;
                    choice=E2;
                    if(gameMode==3)
                        collectTargets( true, choice );
                    else collectTargets( false, choice );
                    // Command 32 is appended after the targets are collected, so it runs on a
                    // later pass. It then resets the counters and moves to screen state 30.
                    actionQueue.add((byte)32);
                }
                else queueEnd=actionQueue.size;
            }
        }
        else if(IL==44)
        {
            if(op==2)
            {
                playerTurn=true;
                canMove=true;
            }
        }
        else if(IL==45)
        {
            if(op==2)
            {
                alertShown=true;
                // An E2 at or past the table length keeps the current turnDelay.
                if(E2<Unit.levelDelays.length)
                    turnDelay=Unit.levelDelays[E2];
            }
        }
        else if(IL==46)
        {
            if(op==0)
            {
                // The one-byte record is removed before nextTurn runs.
                actionQueue.truncate(queueEnd-1,1);
                queueEnd=actionQueue.size;
                nextTurn();
            }
        }
        else if(IL==47)
        {
            if(op==2)
                gameMode2=E2;
        }
	  }
}
