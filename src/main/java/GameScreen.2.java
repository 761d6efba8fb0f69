import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * Game canvas plus its loop thread. Map, unit and script state is static, so only one game exists
 * at a time.
 */
public final class GameScreen extends BaseCanvas implements Runnable {

    /* RESOURCES --------------------------------------------------------- */
    private static byte[][] tileTypes = null;
    /**
     * 127 marks a cell with no unit. Placement only uses cells still at 127, and any value other
     * than 127 or 17 becomes a Unit.
     */
    private static byte[][] tileFlags = null;
    private static byte[][] unitGrid = null;
    private static byte[][] terrainGrid = null;
    private static short[] costs = null;
    private static boolean[] visited = null;
    private static short[] secondaryCosts = null;
    private static int extraCounter = 0;
    // --- Variaveis comumente usadas
    private static byte mapWidth = 0;
    private static byte mapHeight = 0;
    /* VARS: GAME PLAY -------------------------------------------------- */
    // Limites de unidades do lado direito e do lado esquerdo em placeTilesLimited
    private static short cursorX = 45;
    /**
     * agility caps the left side and cursorX the right side in placeTilesLimited. Both are above
     * the largest count restartGame passes (15), so they only take effect with larger counts.
     */
    private static short agility = 45;
    private static boolean soundEnabled = true;
    private static boolean playerTurn = true;

    // Modos de jogo
    private static final byte GAME_MODE_HUMAN = 1;
    private static byte gameMode2 = 1;
    private static byte stage = 1;
    private static int bonusPoints2 = 0;
    private static byte cellSpacing = 1;

    /* Byte */
    private static byte frameCounter = 0; // controla a quantidade de turnos
    private static byte gameMode = GAME_MODE_HUMAN;
    private static byte biomeIndex = 0;
    private static byte difficulty = 0;
    private static byte cursorRow2 = 0;
    private static byte tileX = 0;
    private static byte tileY = 0;

    /* ESTADOS */
    private byte selectedUnit = -1;
    private static boolean finished = false;
    private static boolean canMove = false;
    private static boolean dirty = false;
    private boolean animating = false;
    private boolean flagged = false;
    private boolean busy = false;

    /* INT -------------------------- */
    private static int mapPixelWidth = 0;
    private static int mapPixelHeight = 0;
    private static int lastTick = 0;

    /* SHORT ------------------------- */
    private static short bestScore = 0;

    /* INSTANCIA DE LISTAS ------------------ */
    private ByteList actionQueue = null;
    private Unit[] units = null;

    private ByteList enemyList = null;
    private ByteList allyList = null;
    private ByteList dropList = null;

    /* IMAGENS --------------------------- */
    private Image backgroundImage = null;
    private Image introImage = null;
    private Image bulletImage = null;

    /* STRING =========================== */
    private static String[] dialogPages = null;

    /* ## Instancia da Classe SOUND PLAYER ## */
    private static SoundPlayer soundPlayer = null;

    public static ByteList attackResult = null;

    public static ByteList moveQueue = null;

    // Variavel para a barrinha de loading
    public static int barWidth = 0;

// ----------------------------------------------------------------------------------

    /**
     * Posiciona as unidades no mapa: sorteia os tipos do lado esquerdo e coloca no lado direito os mesmos tipos somados de 1.
     *
     * @param headline
     *             Numero de unidades a serem posicionadas de cada lado.
     */
    private void placeTiles(int headline) {
        // Iniciando Array de Units
        int unitIndex = 0;
        random = new Random(System.currentTimeMillis());
        int j = 1;
        short w = 1;
        byte f = 1;

        ByteList copy = new ByteList(headline);

        short contaNo = 0, contaPa = 0;

        // Each free cell is taken on a 2 in 50 draw, so whole sweeps repeat until headline units
        // are placed. The j check stops placement partway through a sweep once the count is
        // reached. With size 10 the left band is columns 0..2, 30 cells for 5 units.
        do {
            for (int m = 0; m < mapWidth; m++) {
                // Colunas do lado esquerdo
                for (int n = 0; n < mapHeight / 2 - 2; n++) {
                    f = (byte) (nextRandom(30) + 1);
                    // Tipos 7 e 10 so entram enquanto nenhum deles foi colocado
                    if (nextRandom(50) < 2 && j <= headline && tileFlags[m][n] == 127 && isWhitespaceChar(f) != true
                            && isInRange((int) tileTypes[m][n], 0, 39)
                            && (contaNo < 1 && contaPa < 1 || f != 7 && f != 10)) {
                        // Once either 7 or 10 is placed, the condition above refuses both, so the
                        // left side holds at most one of them.
                        if (f == 7) {
                            contaNo++;
                        }
                        if (f == 10) {
                            contaPa++;
                        }
                        tileFlags[m][n] = f;
                        // Ids count up from 1 across both sides, so right-side ids continue after
                        // the last left id.
                        unitGrid[m][n] = (byte) (w++);
                        copy.add(f);
                        j++;
                    }
                } // for n
            } // for
        } while (j <= headline);

        //Preenchendo o Outro lado
        int k = 0;
        do {
            for (int m = 0; m < mapWidth; m++) {
                // Colunas do lado direito
                for (int n = mapHeight / 2 + 2; n < mapHeight; n++) {

                    // The right band starts at mapHeight / 2 + 2, leaving empty columns between
                    // the sides. For size 10 it is columns 7..9.
                    if (tileFlags[m][n] == 127 && k < copy.size && isInRange((int) tileTypes[m][n], 0, 39) && nextRandom(50) < 2) {

                        // The right side mirrors the left: the k-th right unit gets the k-th left
                        // type plus 1, so both sides end with the same count and order.
                        tileFlags[m][n] = (byte) (copy.get(k) + 1);
                        unitGrid[m][n] = (byte) (w++);
                        k++;
                    }
                }// Fim do segundo for
            }// Fim do primeiro for
        } while (k < copy.size);
        // Criando as Units a partir da grade
        units = new Unit[countUnitTiles()];
        // units was sized by countUnitTiles(), so this scan must pick exactly the cells that
        // method counts, those not at 127 and not 17. A mismatch overruns the array or leaves null
        // slots. Units are stored in column scan order, not in id order.
        for (byte i = 0; i < mapWidth; i++) {
            for (byte j2 = 0; j2 < mapHeight; j2++) {
                if (tileFlags[i][j2] != 127 && tileFlags[i][j2] != 17) {
                    units[unitIndex++] = Unit.create(tileFlags[i][j2], unitGrid[i][j2], i, j2);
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
    private void placeTilesLimited(byte limitLHS) {
        int i = 1;
        short w = 1;
        byte f = 1;
        byte headspre = limitLHS;
        ByteList copy = new ByteList(headspre);
        // Limitando a quantidade do lado esquerdo
        byte teste = limitLHS;
        if (teste > agility) {
            teste = (byte) agility;
        }
        short ca = 0, no = 0;
        do {
            for (int m = 0; m < mapWidth; m++) {
                // Colunas do lado esquerdo
                for (int n = 0; n < mapHeight / 2 - 2; n++) {
                    f = (byte) (nextRandom(31) + 1);
                    // Tipos 7 e 10 so entram enquanto nenhum deles foi colocado
                    if (nextRandom(50) < 2 && i <= teste && tileFlags[m][n] == 127 && isWhitespaceChar(f) != true
                            && isInRange((int) tileTypes[m][n], 0, 39)
                            && (ca < 1 && no < 1 || f != 7 && f != 10)) {
                        if (f == 7) {
                            ca++;
                        }
                        if (f == 10) {
                            no++;
                        }
                        tileFlags[m][n] = f;
                        unitGrid[m][n] = (byte) (w++);
                        copy.add(f);
                        i++;
                    }
                } // for n
            } // for m
        } while (i <= teste);

        //Preenchendo o Outro lado
        int k = 1;
        short math = 0, quint = 0;
        // Limitando a quantidade do lado direito
        byte teste2 = limitLHS;
        if (limitLHS > cursorX) {
            teste2 = (byte) cursorX;
        }
        // Unlike placeTiles, the right side draws its own types, filtered by isConfirmCode and
        // excluding 17. Types 8 and 11 exclude each other the way 7 and 10 do on the left. k
        // starts at 1, so exactly teste2 units are placed.
        do {
            for (int m = 0; m < mapWidth; m++) {
                // Colunas do lado direito
                for (int n = mapHeight / 2 + 2; n < mapHeight; n++) {
                    f = (byte) (nextRandom(31) + 1);
                    // Tipos 8 e 11 so entram enquanto nenhum deles foi colocado
                    if (nextRandom(50) < 2 && k <= teste2 && tileFlags[m][n] == 127 && isConfirmCode(f) && f != 17
                            && isInRange((int) tileTypes[m][n], 0, 39)
                            && (math < 1 && quint < 1 || f != 8 && f != 11)) {
                        if (f == 8) {
                            math++;
                        }
                        if (f == 11) {
                            quint++;
                        }
                        tileFlags[m][n] = f;
                        unitGrid[m][n] = (byte) (w++);
                        copy.add(f);
                        k++;
                    }
                }// Fim do segundo for
            }// Fim do primeiro for
        } while (k <= teste2);
        // Criando as Units a partir da grade
        units = new Unit[countUnitTiles()];
        int pt = 0;

        for (int m = 0; m < mapWidth; m++) {
            for (int n = 0; n < mapHeight; n++) {
                if (tileFlags[m][n] != 127 && tileFlags[m][n] != 17) {
                    units[pt++] = Unit.create(tileFlags[m][n], unitGrid[m][n], (byte) m, (byte) n);
                }
            }// Fim do segundo for
        }// Fim do primeiro for
    }

    /**
     * Inicia um novo jogo, configurando todos os parâmetros necessários.
     */
    private void startNewGame2() {
        // Criando Random baseado em tempo para todas as etapas logo adiante
        random = new Random(System.currentTimeMillis());
        //Criando aleatoriedade do Bioma do mapa
        biomeIndex = (byte) nextRandom(3);

        // Sorteando o tamanho do mapa
        int mapSize = nextRandom(3);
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

        animating = false;

        sendHoverUnits();
        sendFlaggedUnits();
        //Script inicial
        runScript((byte) 2);
        if (soundEnabled) soundPlayer.play();
        // Mudando o estado do Jogo.
        gameState = 2;
    }
    // fim do método startNewGame2

// ----------------------------------------------------------------------------------

    // Limpeza de RAM
    private void releaseResources() {
        // Drops the references so the next map can be allocated. initMap calls this before
        // creating new arrays.
        actionQueue = null;
        enemyList = null;
        allyList = null;
        backgroundImage = null;

        tileTypes = null;
        tileFlags = null;
        unitGrid = null;

        visited = null;
        costs = null;
        secondaryCosts = null;

        dropList = null;
        attackResult = null;
        moveQueue = null;
    } // Fim do releaseResources

    /**
     * Reinicia o jogo com um novo mapa, limitando a quantidade de unidades de cada lado.
     */
    private void restartGame() {
        releaseResources();

        // Modo da Aleatoriedade ----------------------------------
        random = new Random(System.currentTimeMillis());

        //Criando aleatoriedade do Bioma do mapa
        biomeIndex = (byte) nextRandom(3);

        // Sorteando o tamanho do mapa
        int mapSize = nextRandom(3);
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
        int restarLimit = bonusPoints2;

        //Criando mapa com o tamanho sorteado
        initMap((byte) mapSize, (byte) 0);

        // Posicionando as unidades
        placeTilesLimited((byte) tStart);
        // Restored after initMap and placement, so the value held before the restart survives the
        // reset that initMap runs.
        bonusPoints2 = restarLimit;

        animating = false;
        sendHoverUnits();
        sendFlaggedUnits();

        //Script inicial
        runScript((byte) 2);
        if (soundEnabled && soundPlayer != null) soundPlayer.play();
        // Mudando o estado do Jogo.
        gameState = 2;
    }
    // fim do método restartGame

// ----------------------------------------------------------------------------------

    /**
     * Inicializa o mapa, definindo o tamanho dele. Cria as listas necessárias, o script inicial, os tiles e os obstáculos.
     *
     * @param size
     *             Tamanho do mapa.
     * @param density
     *             Valor guardado em difficulty.
     */
    private void initMap(byte size, byte density) {
        try {
            resetGameState();

            releaseResources();
            difficulty = density;

            loadBackgroundImage();
            // Definindo o mapa com o Size
            tileTypes = new byte[size][size];
            tileFlags = new byte[size][size];
            unitGrid = new byte[size][size];

            // Afetando as variaveis com o tamanho dos eixos.
            mapWidth = size;
            mapHeight = size;

            // The path buffers hold one slot per cell, 400 for a size 20 map.
            costs = new short[size * size];
            secondaryCosts = new short[size * size];
            visited = new boolean[size * size];
            terrainGrid = new byte[size][size];

            // Zerando a grade de terreno
            for (byte m = 0; m < mapWidth; m++) {
                for (byte n = 0; n < mapHeight; n++) {
                    terrainGrid[m][n] = 0;
                }
            }
            dialogPages = new String[]{strings[142]};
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

            finished = false;
            // Fora do bioma 0, com 50% de chance, acrescenta comandos ao script
            if ((biomeIndex != 0) && (nextRandom(100) <= 50)) {
                actionQueue.add((byte) 14);
                actionQueue.add((byte) nextRandom(10));
                actionQueue.add((byte) 37);
                actionQueue.add((byte) (nextRandom(100) + 20));
                actionQueue.add((byte) 1);
            }

            // Criando a grid de Tiles do mapa
            for (int m = 0; m < mapWidth; m++) {
                for (int n = 0; n < mapHeight; n++) {
                    // sorteando o tipo do tile
                    byte f = (byte) nextRandom(63);
                    // Only types 4..6, 50..52 and 56..63 are kept. Any other draw leaves the cell
                    // at 0 from the new array.
                    if (isInRange((int) f, 4, 6)
                            || isInRange((int) f, 50, 52)
                            || isInRange((int) f, 56, 63)) {
                        tileTypes[m][n] = f;
                    }
                }
            }
            // Colocando blocos 2x2 em posições aleatórias
            for (int i = 0, m = 0, n = 0; i < 5; i++) {
                // Coordenadas
                m = nextRandom(mapWidth);
                n = nextRandom(mapHeight);
                // Caso positivo (Deu certo)
                if (!isInRange((int) tileTypes[m][n], 40, 47)
                        && m + 1 < mapWidth
                        && !isInRange((int) tileTypes[m + 1][n], 40, 47)
                        && n + 1 < mapHeight
                        && !isInRange((int) tileTypes[m][n + 1], 40, 47)
                        && m + 1 < mapWidth && n + 1 < mapHeight
                        && !isInRange((int) tileTypes[m + 1][n + 1], 40, 47)) {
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
            if (nextRandom(10) < 5) {
                // Coluna do muro, perto do meio do mapa
                int rand2 = mapHeight / 2 + nextRandom(2) - 1;
                // A wall of type 44 runs along column rand2. At each gap the cells at rand2 - 1
                // and rand2 + 1 are set to 0, so the passage is open on both sides.
                for (int m = 0; m < mapWidth; m++) {
                    tileTypes[m][rand2] = 44;
                }
                // Primeira passagem
                int cl = nextRandom(mapWidth / 2 - 2);
                tileTypes[cl][rand2] = 40;
                tileTypes[cl][rand2 - 1] = 0;
                tileTypes[cl][rand2 + 1] = 0;
                // Segunda passagem
                int cl1 = nextRandom(mapWidth / 2 - 2) + mapWidth / 2 + 2;
                // The second gap is offset by mapWidth / 2 + 2 so it falls in the other half. For
                // width 10 that is row 7 plus the draw.
                tileTypes[cl1][rand2] = 40;
                tileTypes[cl1][rand2 - 1] = 0;
                tileTypes[cl1][rand2 + 1] = 0;


            } else if (biomeIndex == 2 && (nextRandom(10) < 5)) {
                if (nextRandom(10) <= 5) {
                    // Ira criar uma coluna de obstaculos
                    int w = nextRandom(mapHeight) - 1;
                    for (int m = 0; m < mapWidth; m++) {
                        tileTypes[m][w] = 2;
                    }
                } else {
                    // Ira criar uma linha de obstaculos
                    int w = nextRandom(mapWidth) - 1;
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
                    tileFlags[m][n] = 127;
                    unitGrid[m][n] = 127;
                }
            }

            runScript((byte) 2);

            updateInterval();

        } catch (Exception e) {

        }
    } // Fim do método initMap

// ----------------------------------------------------------------------------------

    /**
     * Verifica as condições necessárias e passa para o próximo turno no jogo.
     */
    private void nextTurn() {
        // Passa o turno pra frente (Senão estiver ocupado)
        if (!busy) {
            frameCounter++;
            // No modo 2 o contador so avanca quando volta ao primeiro jogador
            if (gameMode == 2 && !playerTurn) {
                frameCounter--;
            }

            selectedUnit = -1;
            flagged = false;
            dirty = false;

            // Resetando as unidades
            Unit o = null;
            // Every unit has its turn flags reset, not only those of the side that just moved.
            for (byte i = 0; i < units.length; i++) {
                o = units[i];
                if (o != null) {
                    o.resetTurn();
                    o.setActed(false);
                }
            }
            if (gameMode == 2) {
                updateUnits();
            }
            // Script fim de turno
            runScript((byte) 1);

            // Timer
            lastTick = tickCount;

            // Mudando o PLAYER
            if (gameMode <= GAME_MODE_HUMAN) {

                // In modes up to 1 the turn always leaves the player. State 32 is used when
                // canMove is false.
                playerTurn = false;

                if (!canMove) {
                    gameState = 32;
                } else {
                    gameState = 2;
                }
            }// fim do if
            else {
                // Alternando o jogador
                playerTurn = !playerTurn;
                gameState = 2;
            }// fim do else

        }// fim do if !busy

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
    private boolean loadLevel2(byte idx) {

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
                advanceTimer();

                // Leitura do Arquivo
                Class clazz = Runtime.getRuntime().getClass();
                InputStream input = clazz.getResourceAsStream(path);
                // Iniciando ActionList
                actionQueue = new ByteList();
                // 25 is put ahead of the file bytes, so a loaded script always begins with it.
                actionQueue.add((byte) 25);
                advanceTimer();
                byte by = 0;
                // Lê o script
                while ((by = (byte) input.read()) != -1) {
                    actionQueue.add(by);
                }
                advanceTimer();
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
        flagged = false;
        gameState = 33;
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
            // tickCount advances outside the try, so frames are counted even when a pass throws.
            tickCount++;
            try {
                // tempo inicial
                loopStart = System.currentTimeMillis();
                updateState();

                repaint();
                serviceRepaints();
                // Ajustando tempo para manter a taxa de quadros
                loopTime = System.currentTimeMillis() - loopStart;
                // The loop sleeps only for the rest of the frame. With frameDelay 50 and a 30 ms
                // pass it sleeps 20. A slower pass starts the next frame at once.
                if (loopTime < frameDelay) {
                    try {
                        Thread.sleep(frameDelay - loopTime);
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
                    introImage = Image.createImage("/sys/n6230i/logo_mw.png");
                    break;
                case 1:
                    bulletImage = Image.createImage("/sys/n6230i/logo_jtf.png");
                    break;
                case 2:
                    // Case 2 points both fields at fallbackImage. A failed load in case 0 or 1
                    // leaves the field as it was.
                    introImage = fallbackImage;
                    bulletImage = fallbackImage;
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
    private static void advanceTimer() {
        barWidth += 9;
    }
}
