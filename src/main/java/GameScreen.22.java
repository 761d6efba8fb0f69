import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
	private static byte[][] tileMap = (byte[][]) null;
	private static byte[][] tileInfo = (byte[][]) null;
	private static byte[][] unitMap = (byte[][]) null;
	private static byte[][] cover = (byte[][]) null;
	private static boolean[] cellFlags = null;
	private static byte mapSizeH = 0;
	private static byte mapSizeV = 0;
	private static byte currentMap = 0;
	private static byte gameMode = 1;
	private static byte teamNumber = 1;
	private static byte turnCount = 1;
	private static long frameTimeMillis = -1L;
	private Unit[] unitList = null;
	private boolean isUnitActionDone = false;
	private byte selectedUnit = -1;
	private boolean isRangeVisible = false;
	private static boolean isUnitActionMove = false;
	private static boolean isPause = false;
	private static byte warmUp = 0;
	private ByteList moveQueue = null;
	/* scroll offset of the visible map area in pixels */
	public static int sliceX = 0;
	public static int sliceY = 0;
	private static byte sliceWidth = 0;
	private static byte sliceHeight = 0;
	private static int mapWidth = 0;
	private static int mapHeight = 0;
	private static byte gridX = 0;
	private static byte gridY = 0;
	private static int scrollX = 0;
	private static int scrollY = 0;
	private static byte weatherType = 0;
	private static boolean waitCursor = true;
	private Image[] unitImages = null;
	private Image cursorImage = null;
	private Image tileImage = null;
	private Image coverImage = null;
	public static ByteList pathList = null;
	private static int startCount = 0;
	private static byte[] menuFlags = {0, 0, 0, 0, 0};

	private void drawMenu(Graphics g) {
		this.drawScene(g);
		this.drawBottomBar(g);
		this.drawBorders(g, false, 130);
		g.setClip(0, 0, 208, 208);
		this.selectFont(super.textFont, false);
		int iChoice = 39 + BaseCanvas.fontHeight;
		g.setColor(0xFFFFFF);

		// Each of the five slots shows texts[69] or texts[178] depending on its flag, and is drawn
		// centred at x 104.
		if(menuFlags[0] == 1)
			this.drawText(texts[69] + "1", 104, iChoice, 208, 208, 0, true, 17);
		else
			this.drawText(texts[178] + "1", 104, iChoice, 208, 208, 0, true, 17);

		if(menuFlags[1] == 1)
			this.drawText(texts[69] + "2", 104, iChoice + 1 * BaseCanvas.lineHeight, 208, 208, 0, true, 17);
		else
			this.drawText(texts[178] + "2", 104, iChoice + 1 * BaseCanvas.lineHeight, 208, 208, 0, true, 17);

		if(menuFlags[2] == 1)
			this.drawText(texts[69] + "3", 104, iChoice + 2 * BaseCanvas.lineHeight, 208, 208, 0, true, 17);
		else
			this.drawText(texts[178] + "3", 104, iChoice + 2 * BaseCanvas.lineHeight, 208, 208, 0, true, 17);

		if(menuFlags[3] == 1)
			this.drawText(texts[69] + "4", 104, iChoice + 3 * BaseCanvas.lineHeight, 208, 208, 0, true, 17);
		else
			this.drawText(texts[178] + "4", 104, iChoice + 3 * BaseCanvas.lineHeight, 208, 208, 0, true, 17);

		if(menuFlags[4] == 1)
			this.drawText(texts[69] + "5", 104, iChoice + 4 * BaseCanvas.lineHeight, 208, 208, 0, true, 17);
		else
			this.drawText(texts[178] + "5", 104, iChoice + 4 * BaseCanvas.lineHeight, 208, 208, 0, true, 17);
		this.drawText(texts[58], 201, 169, 208, 208, 0, true, 40);

		switch(BaseCanvas.selection[super.state])
		{
		case 0:
			if(menuFlags[0] == 1)
				this.drawSelectionBox(g, iChoice, (texts[69] + "1").length() * BaseCanvas.charWidth, BaseCanvas.fontHeight, 7);
			else
				this.drawSelectionBox(g, iChoice, (texts[178] + "1").length() * BaseCanvas.charWidth, BaseCanvas.fontHeight, 7);
		break;

		case 1:
			if(menuFlags[1] == 1)
				this.drawSelectionBox(g, iChoice + 1 * BaseCanvas.lineHeight, (texts[69] + "2").length() * BaseCanvas.charWidth, BaseCanvas.fontHeight, 7);
			else
				this.drawSelectionBox(g, iChoice + 1 * BaseCanvas.lineHeight, (texts[178] + "2").length() * BaseCanvas.charWidth, BaseCanvas.fontHeight, 7);
		break;

		case 2:
			if(menuFlags[2] == 1)
				this.drawSelectionBox(g, iChoice + 2 * BaseCanvas.lineHeight, (texts[69] + "3").length() * BaseCanvas.charWidth, BaseCanvas.fontHeight, 7);
			else
				this.drawSelectionBox(g, iChoice + 2 * BaseCanvas.lineHeight, (texts[178] + "3").length() * BaseCanvas.charWidth, BaseCanvas.fontHeight, 7);
		break;

		case 3:
			if(menuFlags[3] == 1)
				this.drawSelectionBox(g, iChoice + 3 * BaseCanvas.lineHeight, (texts[69] + "4").length() * BaseCanvas.charWidth, BaseCanvas.fontHeight, 7);
			else
				this.drawSelectionBox(g, iChoice + 3 * BaseCanvas.lineHeight, (texts[178] + "4").length() * BaseCanvas.charWidth, BaseCanvas.fontHeight, 7);
		break;

		case 4:
			if(menuFlags[4] == 1)
				this.drawSelectionBox(g, iChoice + 4 * BaseCanvas.lineHeight, (texts[69] + "5").length() * BaseCanvas.charWidth, BaseCanvas.fontHeight, 7);
			else
				this.drawSelectionBox(g, iChoice + 4 * BaseCanvas.lineHeight, (texts[178] + "5").length() * BaseCanvas.charWidth, BaseCanvas.fontHeight, 7);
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
		this.drawMarks(g);
	}

	private void drawEffects(Graphics g){
		// Particles are redrawn only on even frames while paused, and warmUp sets their number.
		if( super.frameTime % 2 == 0 && isPause ){
			for(int i = 0; i < warmUp; i++){
				final int x = this.random(208);
				final int y = this.random(208);
				g.setClip(0, 0, 208, 208);
				switch( weatherType ){
					case 1:
						g.setColor(7580415);
						if( startCount + 22 >= super.frameTime && warmUp >= 100)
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
		if( isPause && weatherType == 1 && this.random(1000) <= 10 && warmUp >= 100 )
			startCount = super.frameTime;
	}

	private void drawFloor(Graphics g) {
		g.setClip(0, 0, 208, 208);
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, 208, 208);
		int startX = 0, startY = 0;
		byte dx = 0;
		// Drawing starts at the column under the scroll offset and stops after sliceWidth columns
		// or at the map edge.
		for( int x = sliceX / 32; x < mapSizeH && dx < sliceWidth; x++ ){
			dx++;
			byte dy = 0;
			for( int y = sliceY / 32; y < mapSizeV && dy < sliceHeight; y++ ){
				dy++;
				startX = (x * 32) - sliceX;
				startY = (y * 32) - sliceY;
				// Clipping to one cell lets a single sheet image serve every tile, since the
				// tileOffset values pick the part that shows.
				g.setClip(startX, startY, 32, 32);
				// Negative tile values draw nothing and leave the black fill from above.
				if( tileMap[x][y] >= 0)
					g.drawImage(tileImage, startX - tileOffsetX(tileMap[x][y]), startY - tileOffsetY(tileMap[x][y]), 0x14);
			}
		}
	}

	private void drawUnits(Graphics g) {
		byte dx = 0;
		for( int x = sliceX / 32; x < mapSizeH && dx < sliceWidth; x++ ){
			dx++;
			byte dy = 0;
			for( int y = sliceY / 32; y < mapSizeV && dy < sliceHeight; y++ ){
				dy++;
				// 127 marks a cell with no unit.
				if( unitMap[x][y] == 127)
					continue;
				this.getUnit(unitMap[x][y]).updatePosition();
				this.getUnit(unitMap[x][y]).updateFrame();
				// A 32x32 clip at the unit's pixel position keeps only one frame of the strip
				// image visible when it is shifted left by the frame offset.
				g.setClip((this.getUnit(unitMap[x][y])).pixelX - sliceX, (this.getUnit(unitMap[x][y])).pixelY - sliceY, 32, 32);
				if( this.getUnit(unitMap[x][y]).isActing ){
					int charID = 0;
					int addDeg = 0;
					// acting units use another image set for some tile types
					switch( tileInfo[x][y] ){
						case 9:
							charID = 7;
						break;
						case 12:
							charID = 10;
						break;
						case 13:
							charID = 1;
						break;
						case 14:
							charID = 3;
						break;
						case 15:
							charID = 5;
						break;
						case 20:
							charID = 18;
						break;
						case 23:
							charID = 21;
						break;
						case 26:
							charID = 24;
						break;
						case 29:
							charID = 27;
						break;
						case 32:
							charID = 30;
						break;
						default:
						break;
					}
					// Animation advances only every frameDelays[tile] frames; in between, the
					// stored frameOffset is redrawn so the sprite holds still.
					if( super.frameTime % Unit.frameDelays[ tileInfo[x][y] ] == 0 )
						addDeg = this.getUnit(unitMap[x][y]).nextFrame();
					else
						addDeg = this.getUnit(unitMap[x][y]).frameOffset;
					g.drawImage(unitImages[charID], this.getUnit(unitMap[x][y]).pixelX - sliceX - addDeg, this.getUnit(unitMap[x][y]).pixelY - sliceY, 0x14);
				}
				else if( this.getUnit(unitMap[x][y]).type == 17)
					g.drawImage(cursorImage, this.getUnit(unitMap[x][y]).pixelX - sliceX - 256 - super.frameTime % 20 / 10 * 32, this.getUnit(unitMap[x][y]).pixelY - sliceY, 0x14);
				else{
					if( super.frameTime % Unit.frameDelays[ tileInfo[x][y] ] == 0 )
						g.drawImage(unitImages[tileInfo[x][y]], this.getUnit(unitMap[x][y]).pixelX - sliceX - this.getUnit(unitMap[x][y]).nextFrame(), this.getUnit(unitMap[x][y]).pixelY - sliceY, 0x14);
					else
						g.drawImage(unitImages[tileInfo[x][y]], this.getUnit(unitMap[x][y]).pixelX - sliceX - this.getUnit(unitMap[x][y]).frameOffset, this.getUnit(unitMap[x][y]).pixelY - sliceY, 0x14);
				}
				this.drawScrollTile(g, this.getUnit(unitMap[x][y]).pixelX - sliceX, this.getUnit(unitMap[x][y]).pixelY - sliceY, unitMap[x][y]);
				this.drawStatusBadge(g, this.getUnit(unitMap[x][y]).pixelX - sliceX, this.getUnit(unitMap[x][y]).pixelY - sliceY, unitMap[x][y]);
				this.drawHealthBar( g, this.getUnit(unitMap[x][y]).pixelX - sliceX, this.getUnit(unitMap[x][y]).pixelY - sliceY, unitMap[x][y]);
				this.drawUnitMarker(g, unitMap[x][y], this.getUnit(unitMap[x][y]).pixelX - sliceX, this.getUnit(unitMap[x][y]).pixelY - sliceY);
				clearUnitArea( unitMap[x][y] );
			}
		}
	}

	private void drawMarks(Graphics g){
		int startX = 0, startY = 0;
		byte dx = 0;
		for( int x = sliceX / 32; x < mapSizeH && dx < sliceWidth; x++ ){
			dx++;
			byte dy = 0;
			for( int y = sliceY / 32; y < mapSizeV && dy < sliceHeight; y++ ){
				dy++;
				if( cover[x][y] == 0 )
					continue;
				startX = (x * 32) - sliceX;
				startY = (y * 32) - sliceY;
				g.setClip(0, 0, 208, 208);
				g.drawImage(coverImage, startX - ((coverImage.getWidth() - 32) / 2), startY - ((coverImage.getHeight() - 32) / 2), 0x14);
			}
		}
	}

	// replaces the tile at (x, y) by its changed form
	private void changeTile(byte x, byte y){
		if( inRange(tileMap[x][y], 55, 60) )
			tileMap[x][y] = 51;
		else if( tileMap[x][y] == 54 )
			tileMap[x][y] = 50;
		else if( tileMap[x][y] == 41 )
			tileMap[x][y] = 42;
		else if( tileMap[x][y] == 40 )
			tileMap[x][y] = 44;
	}

	// updates the tile under the unit and uncovers the area around the player's units
	private void clearUnitArea(byte unitIndex){
		// The tile is taken from the pixel position, so a unit still moving counts as standing on
		// the cell it is passing over.
		byte tileX = (byte)(this.getUnit(unitIndex).pixelX / 32);
		byte tileY = (byte)(this.getUnit(unitIndex).pixelY / 32);
		byte type = this.getUnit(unitIndex).type;
		// Only unit types 18 to 29 change the ground they stand on.
		if( type >= 18 && type <= 29 && inRange(tileMap[tileX][tileY], 61, 63) )
			tileMap[tileX][tileY] = 50;
		else if( type >= 18 && type <= 29 && inRange(tileMap[tileX][tileY], 54, 55)
				|| type >= 18 && type <= 29 && inRange(tileMap[tileX][tileY], 56, 60)
				|| type >= 18 && type <= 29 && inRange(tileMap[tileX][tileY], 48, 49)
				|| type >= 18 && type <= 29 && inRange(tileMap[tileX][tileY], 11, 12) )
			tileMap[tileX][tileY] = 51;
		// Fog is recomputed from every non-enemy unit on each call, and this runs once per drawn
		// unit. drawMarks must therefore run after drawUnits to see the cleared cover.
		for( int u = 0; u < unitList.length; u++ ){
			if( unitList[u] == null || unitList[u].isEnemy )
				continue;
			byte centerX = unitList[u].tileX;
			byte centerY = unitList[u].tileY;
			boolean find_0 = false;
			byte range = unitList[u].range;
			int l = 0;
			// Cells are walked as a diamond: the row width l grows by one per row until the centre
			// row is reached, then shrinks. For range 2 the rows span 1, 3, 5, 3 and 1 cells, so
			// every cell with |dx| + |dy| <= range is covered.
			for( byte rY = ( byte ) ( centerY - range ); rY <= ( byte ) ( centerY + range ); rY++ ){
				for( byte rX = ( byte ) ( centerX - l ); rX <= ( byte ) ( centerX + l ); rX++ ){
					// Edge units produce diamond cells off the map; those are skipped, and find_0
					// is only set by a cell that lies on the map.
					if( rX < mapSizeH && rX >= 0 && rY < mapSizeV && rY >= 0 ){
						if( rY == centerY )
							find_0 = true;
						cover[rX][rY] = 0;
					}
				}
				if( find_0 == false )
					l++;
				else l--;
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
			hideArea = !this.getUnit(selectedUnit).rangeVisible;
			canAct = !this.getUnit(selectedUnit).hasActed;
			canAssist = !this.getUnit(selectedUnit).hasActed && (this.getUnit(selectedUnit).type == 7 || this.getUnit(selectedUnit).type == 8 || this.getUnit(selectedUnit).type == 9);
			canCommand = !this.getUnit(selectedUnit).hasActed && (this.getUnit(selectedUnit).type == 10 || this.getUnit(selectedUnit).type == 11 || this.getUnit(selectedUnit).type == 12);
		}
		g.setClip(0, 0, 208, 208);
		if( !isRangeVisible || isUnitActionDone || !hasUnit(selectedUnit) )
			return;
		boolean find_0 = false;
		byte range = this.getUnit(selectedUnit).range;
		byte centerX = this.getUnit(selectedUnit).tileX;
		byte centerY = this.getUnit(selectedUnit).tileY;
		int l = 0;
		// pathList holds x,y pairs, so count must be even.
		for( int i = 0; i < pathList.count; i += 2 )
			drawCellImage(g, pathList.get(i), pathList.get(i + 1), 160);
		if( !hideArea ){
			g.setColor(16646657);
			g.setClip(0, 0, 208, 208);
			for( byte rY = ( byte ) ( centerY - range ); rY <= ( byte ) ( centerY + range ); rY++ ){
				for( byte rX = ( byte ) ( centerX - l ); rX <= ( byte ) ( centerX + l ); rX++ ){
					if( rX < mapSizeH && rX >= 0 && rY < mapSizeV && rY >= 0 && unitMap[rX][rY] != selectedUnit
							&& (tileInfo[rX][rY] == 127 || !this.getUnit(unitMap[rX][rY]).isEnemy) ){
						drawCellImage(g, rX, rY, 128);
						if( rY == centerY )
							find_0 = true;
					}
				}
				if( find_0 == false )
					l++;
				else l--;
			}
		}
		int l2 = 0;
		boolean find_1 = false;
		for( byte rY = ( byte ) ( centerY - range ); rY <= ( byte ) ( centerY + range ); rY++ ){
			for( byte rX = ( byte ) ( centerX - l2 ); rX <= ( byte ) ( centerX + l2 ); rX++ ){
				if( rX >= mapSizeH || rX < 0 || rY >= mapSizeV || rY < 0 )
					continue;
				// Targets blink: they are shown for 20 of every 30 frames.
				if( canAct && hasUnit(unitMap[rX][rY]) && this.getUnit(unitMap[rX][rY]).isEnemy && super.frameTime % 30 < 20 )
					drawCellImage(g, rX, rY, 128);
				if( hasUnit(unitMap[rX][rY]) && !this.getUnit(unitMap[rX][rY]).isEnemy && unitMap[rX][rY] != selectedUnit ){
					if( canAssist && isAssistTarget(unitMap[rX][rY]) && this.getUnit(unitMap[rX][rY]).canReceiveHelp() ){
						if( super.frameTime % 30 < 20 )
							drawCellImage(g, rX, rY, 192);
					}
					else if( canCommand && (isCommandTarget(unitMap[rX][rY]) || isTransportTarget(unitMap[rX][rY]))
							&& this.getUnit(unitMap[rX][rY]).canReceiveHelp() && super.frameTime % 30 < 20 )
						drawCellImage(g, rX, rY, 224);
				}
				if( rY == centerY )
					find_1 = true;
			}
			if( find_1 == false )
				l2++;
			else l2--;
		}
	}

	private void scrollView(Graphics graphic){
		// The cursor glides 8 px per frame toward the grid cell instead of jumping there.
		if( gridX * 32 - sliceX < scrollX )
			scrollX -= 8;
		else if( gridX * 32 - sliceX > scrollX && scrollX < sliceX + 208 - 64 )
			scrollX += 8;
		this.drawCursor(graphic, 0, 0);
		// The view shifts 8 px while the cursor is within 64 px of the right edge, and sliceX +
		// 208 stays within mapWidth.
		if( sliceX + 208 - 64 <= gridX * 32 && sliceX + 208 + 8 <= mapWidth && sliceX - gridX * 32 < 32 ){
			// scrollX moves opposite to sliceX, so the cursor stays on the same map cell while the
			// view moves under it.
			sliceX += 8;
			scrollX -= 8;
			// Passing -8 draws the selected-unit cursor at its pre-shift screen spot. For example,
			// tileX * 32 - (sliceX + 8) + 8 equals the old position.
			this.drawCursor(graphic, -8, 0);
		}
		else if( gridX * 32 <= sliceX + 32 && sliceX - 8 >= 0 ){
			sliceX -= 8;
			scrollX += 8;
			this.drawCursor(graphic, 8, 0);
		}
		if( gridY * 32 - sliceY < scrollY ){
			scrollY -= 8;
			this.drawCursor(graphic, 0, 0);
		}
		else if( gridY * 32 - sliceY > scrollY ){
			scrollY += 8;
			this.drawCursor(graphic, 0, 0);
		}
		// The bottom margin is 208 - 96 + 20 = 132 px, larger than the right one, which leaves
		// room above the bottom bar.
		if( sliceY + 208 - 96 + 20 <= gridY * 32 && sliceY + 208 + 8 - 20 <= mapHeight ){
			sliceY += 8;
			scrollY -= 8;
			this.drawCursor(graphic, 0, -8);
		}
		else if( gridY * 32 <= sliceY + 32 && sliceY - 8 >= 0 ){
			sliceY -= 8;
			scrollY += 8;
			this.drawCursor(graphic, 0, 8);
		}

		// State 60 marks a radius-2 diamond, 61 a single cell, and 62 a 5x2 block. Any other state
		// draws the plain grid cursor.
		if( super.state == 60 ){
			byte rX = 0, rY = 0, l = 0;
			boolean find_0 = false;
			for( rY = ( byte ) ( gridY - 2 ); rY <= ( byte ) ( gridY + 2 ); rY++ ){
				for( rX = ( byte ) ( gridX - l ); rX <= ( byte ) ( gridX + l ); rX++ ){
					if( rX >= mapSizeH || rX < 0 || rY >= mapSizeV || rY < 0)
						continue;
					drawCellImage(graphic, rX, rY, 128);
					if( rY == gridY )
						find_0 = true;
				}
				if( find_0 == false)
					l++;
				else l--;
			}
		}
		else if( super.state == 61 ){
			drawCellImage(graphic, gridX, gridY, 128);
		}
		else if( super.state == 62 ){
			for( int you = -2; you <= 2; you++ ){
				drawCellImage(graphic, ( byte ) ( gridX + you ), gridY, 128);
				drawCellImage(graphic, ( byte ) ( gridX + you ), ( byte ) ( gridY + 1 ), 128 );
			}
		}
		else
		if(waitCursor  && !isUnitActionMove){
			graphic.setClip(scrollX, scrollY, 32, 32);
			graphic.drawImage(cursorImage, scrollX - super.frameTime % 20 / 10 * 32, scrollY, 0x14);
		}
	}

	private void drawCursor(Graphics g, int originX, int originY){
		if( selectedUnit != -1 && hasUnit(selectedUnit) && waitCursor ){
			g.setClip((this.getUnit(selectedUnit)).tileX * 32 - sliceX - originX, (this.getUnit(selectedUnit)).tileY * 32 - sliceY - originY, 32, 32);
			// The selection marker uses the cursor frames starting 64 px into the sheet, blinking
			// like the grid cursor.
			g.drawImage(cursorImage, (this.getUnit(selectedUnit)).tileX * 32 - 2 * 32 - super.frameTime % 20 / 10 * 32 - sliceX - originX, (this.getUnit(selectedUnit)).tileY * 32 - sliceY - originY, 0x14);
		}
	}
}
