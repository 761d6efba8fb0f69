import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
	private static byte[][] tileTypes = null;


	private static byte[][] tileFlags = null;


	private static byte[][] unitGrid = null;


	private static byte[][] terrainGrid = null;


	private static byte mapWidth = 0;


	private static byte mapHeight = 0;


	private static byte level = 0;


	private static byte gameMode2 = 1;


	private static byte stage = 1;


	private static long cachedValue = -1L;


	private static long lastTick2 = -1L;


	private static int levelIndex = 0;


	private static int levelCount = 0;


	private static int trackNumber = 1;


	private static String currentTrack = null;


	private static int[] scores = null;


	private static ByteList commandBuffer = new ByteList();


	private static byte cursorRow = 0;


	private char[] nameChars = { 'a', 'a', 'a', 'a', 'a', 'a', 'a' };


	private ByteList actionQueue = null;


	private Unit[] units = null;


	private boolean busy = false;


	private static boolean animating2 = true;


	private static byte screenState = 0;


	private ByteList enemyList = null;


	private static String[] levelNames = null;


	private static byte cursorRow2 = 0;


	private static byte tileX = 0;


	private static byte gameMode = 1;


	private static short bestScore = 0;


	private static boolean playerTurn = true;


	private static byte difficulty = 0;


	private static String messageText2 = null;


	private static byte scrollOffset = 0;


	private static boolean canSubmit = false;


	private Image[] tileImages = null;


	private Image backgroundImage2 = null;


	private Image bulletImage = null;


	public ConnectionManager connection;


	private void handlePacket(byte packetType, Command cmd) {
		switch (packetType) {
		case 0: {
			cmd.readLong();
			generateBoard(cmd.readByte(), (byte) 3);
			sendStatus((byte) 3);
			level = 1;
			int placement = 5;
			if (mapWidth * mapHeight <= 100) {
				placement = 5;
				difficulty = 0;
			} else if (mapWidth * mapHeight <= 225) {
				placement = 10;
				difficulty = 1;
			} else if (mapWidth * mapHeight <= 400) {
				placement = 15;
				difficulty = 2;
			}
			cursorRow = 0;
			if (playerTurn) {
				cursorRow = 1;
				placeTiles(placement);
				sendBoard();
				updateUnits();
				runScript((byte) 2);
				updateInterval();
				super.currentScreen = 2;
			}
			break;
		}
		case 1:
			cursorRow = 0;
			readBoard(cmd);
			sendFlaggedUnits();
			runScript((byte) 2);
			updateInterval();
			super.currentScreen = 2;
			break;
		case 2:
			if (super.currentScreen == 70) {
				levelCount = (int) cmd.readLong();
				if (levelCount < 0) {
					levelCount = 0;
				}
				levelNames = new String[levelCount];
				byte charCount = 0;
				int charPos = 1;
				int i = 0;
				char[] levelName = new char[7];
				int levelNum = 0;
				// names arrive as consecutive blocks of 7 characters
				while (levelNum < levelCount * 7) {
					charPos++;
					levelName[charCount++] = cmd.readChar();
					if (charPos % 8 == 0) {
						levelNames[i++] = new String(levelName);
						charCount = 0;
						charPos = 1;
					}
					levelNum++;
				}
				if (levelIndex >= levelNames.length) {
					levelIndex = 0;
				}
			}
			break;
		case 3: {
			lastTick2 = cmd.readLong();
			trackNumber = cmd.readInt();
			char[] token = new char[7];
			byte tokenIndex = 0;
			while (tokenIndex < 7) {
				token[tokenIndex++] = cmd.readChar();
			}
			currentTrack = new String(token);
			sendStatus((byte) 2);
			super.currentScreen = 71;
			break;
		}
		case 4:
			cmd.readLong();
			lastTick2 = cmd.readLong();
			break;
		case 5:
			sendStatus((byte) 4);
			messageText2 = new StringBuffer().append(super.texts[186]).append('\n').append('\n').toString() + currentTrack;
			BaseCanvas.returnScreens[69] = 70;
			super.currentScreen = 69;
			break;
		case 6:
			sendStatus((byte) 4);
			sendJoin();
			super.currentScreen = 70;
			break;
		case 7: {
			levelCount = (int) cmd.readLong();
			if (levelCount < 0) {
				levelCount = 0;
			}
			levelNames = new String[levelCount];
			char[] levelNameChar = new char[7];
			byte charNum = 0;
			int imageNo = 1;
			int nameIndex = 0;
			for (int levelNum = 0; levelNum < levelCount * 7; levelNum++) {
				imageNo++;
				levelNameChar[charNum++] = cmd.readChar();
				if (imageNo % 8 == 0) {
					levelNames[nameIndex++] = new String(levelNameChar);
					charNum = 0;
					imageNo = 1;
				}
			}
			scores = new int[levelCount + 1];
			for (int i = 1; i <= levelCount; i++) {
				scores[i - 1] = cmd.readInt();
			}
			break;
		}
		case 10: {
			int tick2 = (int) cmd.readLong();
			if (tick2 == lastTick2 && super.currentScreen != 73 && super.currentScreen != 71 && super.currentScreen != 72 && super.currentScreen != 70 && super.currentScreen != 45) {
				lastTick2 = -1L;
				canSubmit = false;
				showMessage(187);
			}
			if (lastTick2 == tick2) {
				lastTick2 = -1L;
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
			super.currentScreen = 2;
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
			byte id = cmd.readByte();
			byte owner = cmd.readByte();
			byte x = cmd.readByte();
			byte y = cmd.readByte();
			if (!isOnBoard(x, y)) {
				continue;
			}
			tileFlags[x][y] = id;
			unitGrid[x][y] = owner;
			received[count++] = Unit.create(id, owner, x, y);
		}
		if (count < received.length) {
			units = new Unit[count];
			System.arraycopy(received, 0, units, 0, count);
		} else {
			units = received;
		}
	}


	private boolean isOnBoard(byte x, byte y) {
		return tileFlags != null && unitGrid != null && x >= 0 && y >= 0
				&& x < tileFlags.length && x < unitGrid.length
				&& tileFlags[x] != null && unitGrid[x] != null
				&& y < tileFlags[x].length && y < unitGrid[x].length;
	}


	private void handleStateChange(byte stateCode) {
		switch (stateCode) {
		case 1:
			BaseCanvas.returnScreens[45] = super.currentScreen;
			super.currentScreen = 45;
			break;
		case 3:
			messageText2 = super.texts[187];
			BaseCanvas.returnScreens[69] = 1;
			super.currentScreen = 69;
			break;
		}
	}


	private void handleRetry(byte retryCode) {
		switch (retryCode) {
		case 0:
		case 1:
			if (!connection.connected) {
			}
			messageText2 = super.texts[187];
			BaseCanvas.returnScreens[69] = 1;
			super.currentScreen = 69;
			break;
		}
	}


	private void handleResponse(byte responseCode, Command cmd) {
		byte error;
		switch (responseCode) {
		case 14:
			error = cmd.readByte();
			if (error == 0) {
				cachedValue = cmd.readLong();
				buildSaveArray();
				if (BaseCanvas.selections[45] == 0) {
					BaseCanvas.returnScreens[70] = 45;
					super.currentScreen = 70;
					sendJoin();
					sendStatus((byte) 4);
					break;
				}
				if (BaseCanvas.selections[45] == 1) {
					sendStatus((byte) 5);
					BaseCanvas.returnScreens[73] = 45;
					super.currentScreen = 73;
					sendQuit();
				}
				break;
			}
			scrollOffset = 0;
			messageText2 = super.texts[182];
			BaseCanvas.returnScreens[69] = super.currentScreen;
			super.currentScreen = 69;
			break;
		case 17:
			error = cmd.readByte();
			if (error == 0) {
				cachedValue = cmd.readLong();
				sendJoin();
				sendStatus((byte) 4);
				break;
			}
			if (error == 6) {
				break;
			}
			clearNameChars();
			BaseCanvas.cursorX = 0;
			BaseCanvas.cursorY = 0;
			BaseCanvas.returnScreens[68] = super.currentScreen;
			super.currentScreen = 68;
			break;
		case 18:
			error = cmd.readByte();
			if (error == 0) {
				cachedValue = -1L;
				lastTick2 = -1L;
				sendJoin();
			}
			break;
		}
	}


	private void connect(String host, int port) {
		ServerAddress serverAddress = new ServerAddress(host, port);
		connection = new ConnectionManager(serverAddress, 45000L, 20000L);
		connection.setListener(this);
		new Thread() {
			private final GameScreen game;


			{
				game = GameScreen.this;
			}


			public final void run() {
				while (true) {
					game.connection.run();
					try {
						Thread.sleep(2L);
					} catch (Exception e) {
					}
				}
			}
		}.start();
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
		connection.send((byte) 3, (byte) 14, cmd);
	}


	private void sendPendingActions() {
		if (gameMode == 3 && hasUnitsToMove()) {
			Command cmd = new Command();
			cmd.writeLong(lastTick2);
			cmd.writeInt(commandBuffer.size + 1);
			for (int i = 0; i < commandBuffer.size; i++) {
				cmd.writeByte(commandBuffer.get(i));
			}
			commandBuffer = new ByteList();
			connection.send((byte) 120, (byte) 12, cmd);
		}
	}


	private void sendStatus(byte status) {
		Command cmd = new Command();
		cmd.writeLong(cachedValue);
		cmd.writeByte(status);
		connection.send((byte) 120, (byte) 9, cmd);
	}


	private void sendAck() {
		Command cmd = new Command();
		cmd.writeLong(lastTick2);
		cmd.writeLong(cachedValue);
		connection.send((byte) 120, (byte) 4, cmd);
	}


	private void sendRequest(long lastTick2, int n) {
		Command cmd = new Command();
		cmd.writeLong(lastTick2);
		cmd.writeByte((byte) n);
		connection.send((byte) 120, (byte) 0, cmd);
	}


	private void sendRegister(String name, String password) {
		Command cmd = new Command();
		cmd.writeInt(2);
		cmd.writeString("name");
		cmd.writeString(name);
		cmd.writeString("password");
		cmd.writeString(password);
		connection.send((byte) 3, (byte) 17, cmd);
	}


	private void sendLeave() {
		if (gameMode == 3) {
			connection.send((byte) 3, (byte) 18, null);
		}
	}


	private void sendBoard() {
		Command cmd = new Command();
		cmd.writeLong(lastTick2);
		cmd.writeByte(countUnitTiles());
		for (int i = 0; i < units.length; i++) {
			cmd.writeByte(units[i].id);
			cmd.writeByte(units[i].owner);
			cmd.writeByte(units[i].x);
			cmd.writeByte(units[i].y);
		}
		connection.send((byte) 120, (byte) 1, cmd);
	}


	private void sendJoin() {
		if (gameMode == 3) {
			Command cmd = new Command();
			cmd.writeLong(cachedValue);
			connection.send((byte) 120, (byte) 2, cmd);
		}
	}


	private void sendSessionToken() {
		Command cmd = new Command();
		cmd.writeLong(cachedValue);
		for (byte i = 0; i < currentTrack.length(); i++) {
			cmd.writeChar(currentTrack.charAt(i));
		}
		connection.send((byte) 120, (byte) 6, cmd);
	}


	private void sendMessage(int recipient, String message) {
		Command cmd = new Command();
		cmd.writeLong(cachedValue);
		cmd.writeInt(recipient);
		for (byte i = 0; i < message.length(); i++) {
			cmd.writeChar(message.charAt(i));
		}
		connection.send((byte) 120, (byte) 3, cmd);
	}


	private void sendSync() {
		Command cmd = new Command();
		cmd.writeLong(cachedValue);
		cmd.writeLong(lastTick2);
		connection.send((byte) 120, (byte) 5, cmd);
	}


	private void sendQuit() {
		Command cmd = new Command();
		cmd.writeLong(cachedValue);
		connection.send((byte) 120, (byte) 7, cmd);
	}


	private void sendSubmit() {
		if (canSubmit && gameMode == 3) {
			Command command = new Command();
			command.writeLong(cachedValue);
			connection.send((byte) 120, (byte) 8, command);
		}
	}
}
