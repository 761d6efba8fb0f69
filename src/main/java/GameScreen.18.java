import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas that draws the menu, text and battle screens on a fixed 208x208 area (centre x is 104),
 * with 32-px map tiles. World pixels become screen pixels by subtracting cameraX and cameraY.
 */
public final class GameScreen extends BaseCanvas implements Runnable {
	private static byte[][] map = null;
	private static byte[][] enemyMap = null;
	private static byte[][] moveMap = null;
	private static short[] moveCosts = null;
	private static byte mapWidth = (byte)0;
	private static byte mapHeight = (byte)0;
	private static byte selectedLevel = (byte)1;
	private static int unlockedLevels = (int)0;
	private static short statusX = (short)45;
	private static short statusY = (short)45;
	private static byte tileSize = (byte)1;
	private static long statusScrollPos = (long)-1;
	private ByteList animQueue = null;
	private boolean animating = false;
	private Unit[] enemies = null;
	private static byte menuSel = (byte)0;
	private static boolean isMusicEnabled = true;
	private static byte phase = 0;
	// --- Camera offset (world px) ---
	public static int cameraX = (int)0;
	public static int cameraY = (int)0;
	private static byte vpTileX = (byte)0;
	private static int moveEndX = (int)0;
	private static byte focusTileX = (byte)0;
	private static byte focusTileY = (byte)0;
	private static int cursorX = (int)0;
	private static int cursorY = (int)0;
	private static int battleResult = (int)0;
	// --- Shot position (world px) and target tile ---
	private static int shotX = (int)0;
	private static int shotY = (int)0;
	private static byte targetX = (byte)0;
	private static byte targetY = (byte)0;
	private static boolean isSelecting = true;
	private static byte outcome = (byte)1;
	private static short stepCounter = (short)0;
	private static int threshold = (int)500000;
	private static boolean moveFinished = true;
	// --- Text panel contents and scrolling ---
	private static String statusMessage = null;
	private static byte scrollOffset = (byte)0;
	private static int textHeight = (int)0;
	private static int scrollLimit = (int)0;
	private Image[] tileImage32 = null;
	private Image explosionImage = null;
	private Image arrowImage = null;
	private static int menuIndex = (int)0;
	private static int screenReturn = (int)0;
	private static int lastTick = (int)0;
	private static int spawnY = (int)0;
	private static int spawnX = (int)0;

	private void drawSplash(Graphics g) {
		g.setClip(0, 0, 208, 208);
		this.drawBackdrop(g);
		this.drawLayer(super.splashLayer, false);
		g.setColor(16777215);
		super.textStyle = 0;
		// Anchor 17 is HCENTER|TOP, centring the text on x 104.
		this.drawText(super.texts[72], 104, 104, 208, 208, 0, false, 17);
		this.drawLayer(super.panelLayer, false);
		this.drawMessages(super.texts[53], super.texts[54]);
		// Style is reset to 0 so the next routine starts from the default.
		super.textStyle = 0;
	}
	private void drawStatus2(Graphics g) {
		g.setClip(0, 0, 208, 208);
		this.drawBackdrop(g);
		this.drawLayer(super.panelLayer, false);
		g.setColor(16777215);
		super.textStyle = 0;
		this.drawText(super.texts[165], 104, BaseCanvas.headerHeight, 208, 208, 0, false, 17);
		this.drawText(super.texts[166], 104, BaseCanvas.headerHeight + 2 * BaseCanvas.lineHeight, 208, 208, 0, false, 17);
		// Appending to "" turns the int into its decimal string.
		this.drawText(new StringBuffer().append("").append(unlockedLevels).toString(), 104, BaseCanvas.headerHeight + 3 * BaseCanvas.lineHeight, 208, 208, 0, false, 17);
		g.setClip(0, 0, 208, 208);
		// Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, pinning these labels to the bottom
		// corners.
		this.drawText(super.texts[157], 0, 208, 208, 208, 0, false, 36);
		this.drawText(super.texts[58], 208, 208, 208, 208, 0, false, 40);
		super.textStyle = 0;
	}
	private void drawAbout(Graphics g) {
		g.setClip(0, 0, 208, 208);
		this.drawBackdrop(g);
		this.drawLayer(super.panelLayer, false);
		g.setColor(16777215);
		super.textStyle = 0;
		// getAppProperty reads MIDlet-Version from the descriptor. If it is absent, StringBuffer
		// appends the word "null".
		String title = new StringBuffer().append("Joint Task Force Strategy ").append(((MIDlet) JTF.instance).getAppProperty("MIDlet-Version")).append("\n-\n").append(super.texts[68]).toString();
		// The width of 184 leaves a 12-px margin each side. The height stops one line above the
		// bottom, where the soft-key label goes.
		textHeight = this.drawText(title, 104, BaseCanvas.headerHeight, 184, 208 - BaseCanvas.headerHeight - BaseCanvas.lineHeight, scrollOffset, false, 17);
		this.setTintColor(g);
		// Scroll indicators
		if (textHeight < 0) {
			this.drawArcMarker(g, 104 - BaseCanvas.arrowSize, 208 - BaseCanvas.lineHeight, BaseCanvas.arrowSize, BaseCanvas.arrowSize, 1);
		}
		if (scrollOffset > 0) {
			this.drawArcMarker(g, 104, 208 - BaseCanvas.lineHeight, BaseCanvas.arrowSize, BaseCanvas.arrowSize, 0);
		}
		g.setClip(0, 0, 208, 208);
		g.setColor(16777215);
		this.drawText(super.texts[58], 208, 208, 208, 208, 0, false, 40);
		super.textStyle = 0;
	}
	private void drawMessage(Graphics g) {
		g.setClip(0, 0, 208, 208);
		this.drawBackdrop(g);
		this.drawLayer(super.panelLayer, false);
		super.textStyle = 0;
		// Only outcome 1 and -4 draw a body. Any other value keeps the old textHeight for the
		// markers.
		if (outcome == (byte)1) {
			g.setColor(16646657);
			this.drawText(super.texts[192], 104, 7, 208, 208, 0, false, 17);
			g.setColor(16777215);
			textHeight = this.drawText(super.texts[206], 104, BaseCanvas.headerHeight + BaseCanvas.lineHeight, 184, 208 - BaseCanvas.headerHeight - BaseCanvas.lineHeight, scrollOffset, false, 17);
		}
		if (outcome == -4) {
			// With outcome -4, a statusX of 0 or less uses the same title as outcome 1 with body
			// 207. Otherwise title 141 and body 38 are shown.
			if (statusX <= 0) {
				g.setColor(16646657);
				this.drawText(super.texts[192], 104, 7, 208, 208, 0, false, 17);
				g.setColor(16777215);
				textHeight = this.drawText(super.texts[207], 104, BaseCanvas.headerHeight + BaseCanvas.lineHeight, 184, 208 - BaseCanvas.headerHeight - BaseCanvas.lineHeight, scrollOffset, false, 17);
			} else {
				g.setColor(16646657);
				this.drawText(super.texts[141], 104, 7, 208, 208, 0, false, 17);
				g.setColor(16777215);
				textHeight = this.drawText(super.texts[38], 104, BaseCanvas.headerHeight + BaseCanvas.lineHeight, 184, 208 - BaseCanvas.headerHeight - BaseCanvas.lineHeight, scrollOffset, false, 17);
			}
		}
		this.setTintColor(g);
		// Scroll indicators
		if (textHeight < 0) {
			this.drawArcMarker(g, 104 - BaseCanvas.arrowSize, 208 - BaseCanvas.lineHeight, BaseCanvas.arrowSize, BaseCanvas.arrowSize, 1);
		}
		if (scrollOffset > 0) {
			this.drawArcMarker(g, 104, 208 - BaseCanvas.lineHeight, BaseCanvas.arrowSize, BaseCanvas.arrowSize, 0);
		}
		g.setClip(0, 0, 208, 208);
		g.setColor(16777215);
		this.drawText(super.texts[58], 208, 208, 208, 208, 0, false, 40);
		super.textStyle = 0;
	}
	private void drawTextPanel(Graphics g) {
		g.setClip(0, 0, 208, 208);
		this.drawBackdrop(g);
		this.drawLayer(super.panelLayer, false);
		g.setColor(16777215);
		super.textStyle = 0;
		textHeight = this.drawText(statusMessage, 104, BaseCanvas.headerHeight, 184, 208 - BaseCanvas.headerHeight - BaseCanvas.lineHeight, scrollOffset, false, 17);
		this.setTintColor(g);
		// Scroll indicators
		if (textHeight < 0) {
			this.drawArcMarker(g, 104 - BaseCanvas.arrowSize, 208 - BaseCanvas.lineHeight, BaseCanvas.arrowSize, BaseCanvas.arrowSize, 1);
		}
		if (scrollOffset > 0) {
			this.drawArcMarker(g, 104, 208 - BaseCanvas.lineHeight, BaseCanvas.arrowSize, BaseCanvas.arrowSize, 0);
		}
		g.setClip(0, 0, 208, 208);
		g.setColor(16777215);
		this.drawText(super.texts[58], 208, 208, 208, 208, 0, false, 40);
		super.textStyle = 0;
	}
	private void drawMoveAnimation(Graphics g) {
		this.drawScene(g);
		this.drawBottomBar(g);
		this.scrollView(g);
		int spriteIndex;
		switch (BaseCanvas.cursorIndex) {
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
		if (isSelecting) {
			shotY = findTargetY() * 32;
			targetX = findTargetX();
			targetY = findTargetY();
			// Focus on the tile two ahead of the shot, or on the shot's own tile when two ahead
			// would pass mapWidth. For example, shotX 64 is tile 2, so the focus is tile 4 if
			// mapWidth is above 4.
			focusTileX = (byte) (shotX / 32 + 2 < mapWidth ? shotX / 32 + 2 : shotX / 32);
			focusTileY = targetY;
			// Until the cursor sits on the target row, park the shot one tile left of column 0 and
			// skip this frame.
			if (cursorX != 0 && focusTileY * 32 != cursorY + cameraY) {
				shotX = -32;
				return;
			}
		} else {
			shotY = targetY * 32;
			focusTileX = (byte) (shotX / 32 + 2 < mapWidth ? shotX / 32 + 2 : shotX / 32);
			focusTileY = targetY;
			if (cursorX != 0 && focusTileY * 32 != cursorY + cameraY) {
				shotX = -32;
				return;
			}
		}
		// Advance the shot toward the target tile, 8 px per frame
		if (shotX != targetX * 32 && shotX < targetX * 32) {
			shotX += 8;
			g.setClip(shotX - cameraX, shotY - cameraY, 32, 32);
			if (super.frameCount % 2 == 0) {
				g.drawImage(tileImage32[spriteIndex], shotX - cameraX - 64, shotY - cameraY, 20);
			} else {
				g.drawImage(tileImage32[spriteIndex], shotX - cameraX - 96, shotY - cameraY, 20);
			}
			// lastTick holds the last flight frame, so the impact window below lasts 45 frames
			// from arrival.
			lastTick = super.frameCount;
			return;
		}
		// Impact: flash the explosion on the four neighbouring tiles
		if (shotX == targetX * 32 && lastTick + 45 > super.frameCount) {
			g.setClip(shotX - cameraX, shotY - cameraY, 32, 32);
			if (super.frameCount % 2 == 0) {
				g.drawImage(tileImage32[spriteIndex], shotX - cameraX - 64, shotY - cameraY, 20);
			} else {
				g.drawImage(tileImage32[spriteIndex], shotX - cameraX - 96, shotY - cameraY, 20);
			}
			if (isMusicEnabled) {
				Effects.play(200);
			}
			g.setClip(shotX - cameraX - 32, shotY - cameraY, 32, 32);
			// frameCount % 6 / 2 steps 0,0,1,1,2,2, so each of three explosion frames shows for
			// two ticks. The frame is picked by shifting the image left 32 px per index inside the
			// 32x32 clip.
			g.drawImage(explosionImage, shotX - cameraX - super.frameCount % 6 / 2 * 32 - 32, shotY - cameraY, 20);
			g.setClip(shotX - cameraX + 32, shotY - cameraY, 32, 32);
			g.drawImage(explosionImage, shotX - cameraX - super.frameCount % 6 / 2 * 32 + 32, shotY - cameraY, 20);
			g.setClip(shotX - cameraX, shotY - cameraY - 32, 32, 32);
			g.drawImage(explosionImage, shotX - cameraX - super.frameCount % 6 / 2 * 32, shotY - cameraY - 32, 20);
			g.setClip(shotX - cameraX, shotY - cameraY + 32, 32, 32);
			g.drawImage(explosionImage, shotX - cameraX - super.frameCount % 6 / 2 * 32, shotY - cameraY + 32, 20);
			if (isMusicEnabled) {
				Effects.play(500);
			}
			this.drawBottomBar(g);
			if (isSelecting && hasTarget() || this.canMoveToByType((byte) BaseCanvas.cursorIndex, targetX, targetY)) {
				this.applyAttack((byte) BaseCanvas.cursorIndex, targetX, targetY);
				if (battleResult == 1) {
					animating = false;
					// The queue takes pairs: a code (6 after result 1, 2 after result 2), then the
					// id of the last entry in enemies. Callers reading animQueue depend on this
					// pair order.
					animQueue.add((byte) 6);
					animQueue.add(enemies[enemies.length - 1].id);
				} else if (battleResult == 2) {
					animating = false;
					animQueue.add((byte) 2);
					animQueue.add(enemies[enemies.length - 1].id);
				}
				this.changeState((byte) 2);
			}
			return;
		}
		if (shotX != targetX * 32 && (shotX <= targetX * 32 || lastTick + 45 > super.frameCount || BaseCanvas.cursorIndex == 30 || BaseCanvas.cursorIndex == 31 || BaseCanvas.cursorIndex == 32)) {
			if (shotX != targetX * 32 && (shotX <= targetX * 32 || lastTick + 45 > super.frameCount || BaseCanvas.cursorIndex == 30 && BaseCanvas.cursorIndex == 31 && BaseCanvas.cursorIndex == 32)) {
				return;
			}
			// The move does not end until the cursor reaches the focus tile. setCursor moves it
			// there and this frame stops.
			if (focusTileX * 32 != cursorX + cameraX || focusTileY * 32 != cursorY + cameraY) {
				this.setCursor(targetX, targetY);
				return;
			}
		} else {
			// Once the impact window is over with the shot on the target, it flies on 8 px per
			// frame. It must pass moveEndX before the move can finish.
			shotX += 8;
			g.setClip(shotX - cameraX, shotY - cameraY, 32, 32);
			if (super.frameCount % 2 == 0) {
				g.drawImage(tileImage32[spriteIndex], shotX - cameraX - 64, shotY - cameraY, 20);
			} else {
				g.drawImage(tileImage32[spriteIndex], shotX - cameraX - 96, shotY - cameraY, 20);
			}
			if (shotX <= moveEndX) {
				return;
			}
			if (focusTileX * 32 != cursorX + cameraX || focusTileY * 32 != cursorY + cameraY) {
				this.setCursor(targetX, targetY);
				return;
			}
		}
		// Sets state directly rather than through changeState.
		moveFinished = true;
		super.state = 2;
	}
	private void drawStatusMenu(Graphics g) {
		g.setClip(0, 0, 208, 208);
		this.drawBackdrop(g);
		this.drawLayer(super.panelLayer, false);
		g.setColor(16777215);
		super.textStyle = 0;
		// Summary menu rows (4 lines)
		this.drawText(super.texts[170], 104, BaseCanvas.headerHeight, 208, 208, 0, false, 17);
		this.drawText(super.texts[171], 104, BaseCanvas.headerHeight + 1 * BaseCanvas.lineHeight, 208, 208, 0, false, 17);
		this.drawText(super.texts[130], 104, BaseCanvas.headerHeight + 2 * BaseCanvas.lineHeight, 208, 208, 0, false, 17);
		this.drawText(super.texts[129], 104, BaseCanvas.headerHeight + 3 * BaseCanvas.lineHeight, 208, 208, 0, false, 17);
		this.drawMessages(super.texts[0], super.texts[58]);
		super.textStyle = 0;
		// Values outside 0..3 draw no frame. The frame width is character count times charWidth,
		// which only fits the text if every glyph is charWidth wide.
		switch(BaseCanvas.selections[super.state]) {
		case 0 :
			this.drawFrame(g, BaseCanvas.headerHeight, super.texts[170].length() * BaseCanvas.charWidth, BaseCanvas.frameHeight, 0);
			break;
		case 1 :
			this.drawFrame(g, BaseCanvas.headerHeight + 1 * BaseCanvas.lineHeight, super.texts[171].length() * BaseCanvas.charWidth, BaseCanvas.frameHeight, 0);
			break;
		case 2 :
			this.drawFrame(g, BaseCanvas.headerHeight + 2 * BaseCanvas.lineHeight, super.texts[130].length() * BaseCanvas.charWidth, BaseCanvas.frameHeight, 0);
			break;
		case 3 :
			this.drawFrame(g, BaseCanvas.headerHeight + 3 * BaseCanvas.lineHeight, super.texts[129].length() * BaseCanvas.charWidth, BaseCanvas.frameHeight, 0);
			break;
		}
	}
	private void drawUnitPanel(Graphics g) {
		g.setClip(0, 0, 208, 208);
		this.drawBackdrop(g);
		this.drawLayer(super.panelLayer, false);
		g.setColor(16777215);
		super.textStyle = 0;
		this.drawSelectionMarks(g, BaseCanvas.headerHeight / 2, 0);
		g.setColor(13286056);
		g.setClip(0, 0, 208, 208);
		g.fillRect(86, (BaseCanvas.headerHeight - 32 - 3) / 2, 38, 38);
		g.setClip(89, (BaseCanvas.headerHeight - 32) / 2 + 3, 32, 32);
		if (super.state == 53) {
			// The clip starts 64 px right of the draw x, so the panel shows the 32-px strip frame
			// at offset 64. The 38x38 box leaves a 3-px border around it.
			g.drawImage(tileImage32[Unit.playerTypes[BaseCanvas.cursorIndex]], 25, (BaseCanvas.headerHeight - 32) / 2 + 3, 20);
		} else {
			g.drawImage(tileImage32[Unit.enemyTypes[BaseCanvas.cursorIndex]], 25, (BaseCanvas.headerHeight - 32) / 2 + 3, 20);
		}
		g.setClip(0, 0, 208, 208);
		g.setColor(2368280);
		g.drawRect(86, (BaseCanvas.headerHeight - 32 - 3) / 2, 38, 38);
		g.setClip(0, 0, 208, 208);
		g.setColor(16777215);
		// The name and the second line always read playerTypes, while the picture and counters
		// switch on state 53.
		this.drawText(this.getUnitName(Unit.playerTypes[BaseCanvas.cursorIndex]), 104, BaseCanvas.headerHeight, 208, 208, 0, false, 17);
		// Types up to 16 get text 203 and higher types get text 204.
		if (Unit.playerTypes[BaseCanvas.cursorIndex] <= 16) {
			this.drawText(super.texts[203], 104, BaseCanvas.headerHeight + 1 * BaseCanvas.lineHeight, 208, 208, 0, false, 17);
		} else {
			this.drawText(super.texts[204], 104, BaseCanvas.headerHeight + 1 * BaseCanvas.lineHeight, 208, 208, 0, false, 17);
		}
		if (super.state == 53) {
			this.drawCounters(g, BaseCanvas.headerHeight + 2 * BaseCanvas.lineHeight, Unit.stats[Unit.playerTypes[BaseCanvas.cursorIndex]][3], Unit.stats[Unit.playerTypes[BaseCanvas.cursorIndex]][4], Unit.stats[Unit.playerTypes[BaseCanvas.cursorIndex]][5]);
		} else {
			this.drawCounters(g, BaseCanvas.headerHeight + 2 * BaseCanvas.lineHeight, Unit.stats[Unit.enemyTypes[BaseCanvas.cursorIndex]][3], Unit.stats[Unit.enemyTypes[BaseCanvas.cursorIndex]][4], Unit.stats[Unit.enemyTypes[BaseCanvas.cursorIndex]][5]);
		}
		g.setClip(0, 0, 208, 208);
		g.setColor(16777215);
		this.drawText(super.texts[58], 208, 208, 208, 208, 0, false, 40);
		super.textStyle = 0;
	}
	private void drawLevelSelect(Graphics g) {
		g.setClip(0, 0, 208, 208);
		this.drawBackdrop(g);
		this.drawLayer(super.panelLayer, false);
		g.setColor(16777215);
		super.textStyle = 0;
		this.drawSelectionMarks(g, 7 + arrowImage.getHeight() / 2, 0);
		g.setClip(0, 0, 208, 208);
		g.setColor(13286056);
		// Only the strip slice for menuIndex is shown: levelFrames[menuIndex][0] is its x offset
		// and [1] its width, centred at x 104.
		g.fillRect((208 - BaseCanvas.levelFrames[menuIndex][1]) / 2, 7, BaseCanvas.levelFrames[menuIndex][1], arrowImage.getHeight());
		g.setClip((208 - BaseCanvas.levelFrames[menuIndex][1]) / 2, 7, BaseCanvas.levelFrames[menuIndex][1], arrowImage.getHeight());
		g.drawImage(arrowImage, (208 - BaseCanvas.levelFrames[menuIndex][1]) / 2 - BaseCanvas.levelFrames[menuIndex][0], 7, 20);
		g.setClip(0, 0, 208, 208);
		g.setColor(2368280);
		g.drawRect((208 - BaseCanvas.levelFrames[menuIndex][1]) / 2, 7, BaseCanvas.levelFrames[menuIndex][1], arrowImage.getHeight());
		g.setClip(0, 0, 208, 208);
		g.setColor(16777215);
		// menuIndex outside 0..4 draws no body and leaves textHeight from the previous screen.
		// That value still drives the scroll marker below.
		switch(menuIndex) {
		case 0 : {
			this.drawText(super.texts[37], 104, BaseCanvas.headerHeight + 1 * BaseCanvas.lineHeight + 4, 208, 208, 0, false, 17);
			// The body height leaves room for the header, three text lines and the arrow row.
			textHeight = this.drawText(super.texts[128], 104, BaseCanvas.headerHeight + 2 * BaseCanvas.lineHeight, 184, 208 - BaseCanvas.headerHeight - 3 * BaseCanvas.lineHeight - BaseCanvas.arrowSize, scrollOffset, false, 17);
			break;
		}
		case 1 : {
			this.drawText(super.texts[39], 104, BaseCanvas.headerHeight + 1 * BaseCanvas.lineHeight + 4, 208, 208, 0, false, 17);
			textHeight = this.drawText(super.texts[126], 104, BaseCanvas.headerHeight + 2 * BaseCanvas.lineHeight, 184, 208 - BaseCanvas.headerHeight - 3 * BaseCanvas.lineHeight - BaseCanvas.arrowSize, scrollOffset, false, 17);
			break;
		}
		case 2 : {
			this.drawText(super.texts[41], 104, BaseCanvas.headerHeight + 1 * BaseCanvas.lineHeight + 4, 208, 208, 0, false, 17);
			textHeight = this.drawText(super.texts[121], 104, BaseCanvas.headerHeight + 2 * BaseCanvas.lineHeight, 184, 208 - BaseCanvas.headerHeight - 3 * BaseCanvas.lineHeight - BaseCanvas.arrowSize, scrollOffset, false, 17);
			break;
		}
		case 3 : {
			this.drawText(super.texts[43], 104, BaseCanvas.headerHeight + 1 * BaseCanvas.lineHeight + 4, 208, 208, 0, false, 17);
			textHeight = this.drawText(super.texts[85], 104, BaseCanvas.headerHeight + 2 * BaseCanvas.lineHeight, 184, 208 - BaseCanvas.headerHeight - 3 * BaseCanvas.lineHeight - BaseCanvas.arrowSize, scrollOffset, false, 17);
			break;
		}
		case 4 : {
			this.drawText(super.texts[45], 104, BaseCanvas.headerHeight + 1 * BaseCanvas.lineHeight + 4, 208, 208, 0, false, 17);
			textHeight = this.drawText(super.texts[59], 104, BaseCanvas.headerHeight + 2 * BaseCanvas.lineHeight, 184, 208 - BaseCanvas.headerHeight - 3 * BaseCanvas.lineHeight - BaseCanvas.arrowSize, scrollOffset, false, 17);
			break;
		}
		}
		this.setTintColor(g);
		// Scroll indicators
		if (textHeight < 0) {
			this.drawArcMarker(g, 104 - BaseCanvas.arrowSize, 208 - BaseCanvas.lineHeight, BaseCanvas.arrowSize, BaseCanvas.arrowSize, 1);
		}
		if (scrollOffset > 0) {
			this.drawArcMarker(g, 104, 208 - BaseCanvas.lineHeight, BaseCanvas.arrowSize, BaseCanvas.arrowSize, 0);
		}
		g.setClip(0, 0, 208, 208);
		g.setColor(16777215);
		this.drawText(super.texts[58], 208, 208, 208, 208, 0, false, 40);
		super.textStyle = 0;
	}
	private void drawBlank(Graphics g) {
		g.setClip(0, 0, 208, 208);
		this.drawBackdrop(g);
		this.drawLayer(super.panelLayer, false);
		g.setColor(16777215);
		super.textStyle = 0;
		this.drawText(super.texts[58], 208, 208, 208, 208, 0, false, 40);
		super.textStyle = 0;
	}
}
