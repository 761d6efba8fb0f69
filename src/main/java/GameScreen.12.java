import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Renders the battle board, overlays and panels. */
public final class GameScreen extends BaseCanvas implements Runnable {
      // Level maps

      /** Primary tile map. */
      private static byte[][] tileTypes = (byte[][]) null;
      private static byte[][] tileFlags = (byte[][]) null;
      private static byte[][] unitGrid = (byte[][]) null;
      private static boolean[] visited = null;
      private static byte mapHeight = 0;

      private static byte cellSpacing = 1;

      // Camera

      /** Camera offset X. */
      public static int offsetX = 0;
      /** Camera offset Y. */
      public static int offsetY = 0;

      // Game settings

      private static byte gameMode = 1;
      /** Selects the palette of the background gradient. */
      private static byte biomeIndex = 0;
      private static byte difficulty = 0;
      /** Delay value, set from the difficulty. */
      private static int delay = 500000;

      // Graphics layers

      private Image cardBack = null;
      /** Icon strip for markers, badges and counters. */
      private Image iconImage = null;
      /** Tiled backdrop image. */
      private Image backgroundImage2 = null;
      /** Frame border tiles. */
      private Image borderImage = null;

      /**
       * Draws the direction icon in the lower right corner of a cell.
       */
      private void drawDirection(Graphics g, byte unitId, int offsetX, int offsetY, boolean showMarker) {
      // The clip is the 12x12 lower right corner of a 32-pixel cell. Shifting the strip places its
      // column 177, 189 or 201 (rows 0..11) in that box. Values -1 and 0 take column 177 one
      // 12-pixel row lower.
      g.setClip(offsetX + 32 - 12, offsetY + 32 - 12, 12, 12);

      byte dirIndex;
      if (showMarker) {
         dirIndex = unitId;
      } else {
         // Without the marker the index moves up by one, so -1 is reached only when showMarker is
         // set. Values below -1 draw nothing.
         dirIndex = (byte)(unitId + 1);
      }

      // Clamp to the last icon
      if (dirIndex >= 4) {
         dirIndex = 3;
      }

      switch (dirIndex) {
         case -1:
            g.setClip(offsetX + 32 - 12, offsetY + 32 - 12, 12, 12);
            g.drawImage(
               iconImage, offsetX + 32 - 12 - 177, offsetY + 32 - 12 - 12, 20
            );
            return;

         case 0:
            g.setClip(offsetX + 32 - 12, offsetY + 32 - 12, 12, 12);
            g.drawImage(
               iconImage, offsetX + 32 - 12 - 177, offsetY + 32 - 12 - 12, 20
            );
            return;

         case 1:
            offsetX -= 157;
            break;

         case 2:
            offsetX -= 169;
            break;

         case 3:
            offsetX -= 181;
            break;

         default:
            return;
      }

      g.drawImage(iconImage, offsetX, offsetY + 32 - 12, 20);
   }

      /**
       * Draws an icon at the specified coordinates.
       */
      private void drawIcon(Graphics g, int x, int y) {
      // The square is one icon height wide and centred in the 32-pixel row. For example, with
      // height 12 it starts at y + 10 and shows strip column 111.
      g.setClip(x, y + (32 - iconImage.getHeight()) / 2, iconImage.getHeight(),
         iconImage.getHeight()
      );
      g.drawImage(iconImage, x - 111, y + (32 - iconImage.getHeight()) / 2, 20);
   }

      /**
       * Fills the rows from startY to endY with a vertical gradient.
       */
      private static void drawSkyGradient(Graphics g, int startY, int endY) {
      g.setClip(0, 0, 208, 208);
      int skyR = 0;
      int skyG = 0;
      int skyB = 0;
      int groundR = 0;
      int groundG = 0;
      int groundB = 0;

      switch (biomeIndex) {
         case 0:
            skyR = 139;
            skyG = 85;
            skyB = 17;
            groundR = 232;
            groundG = 180;
            groundB = 106;
            break;

         case 1:
            skyR = 81;
            skyG = 75;
            skyB = 42;
            groundR = 151;
            groundG = 151;
            groundB = 85;
            break;

         case 2:
            skyR = 62;
            skyG = 100;
            skyB = 172;
            groundR = 143;
            groundG = 204;
            groundB = 253;
            break;
      }

      // Each channel climbs by 1 per row until it reaches its ground value, then holds, so
      // channels stop at different rows. A biomeIndex outside 0..2 leaves all zero and fills
      // black.
      for (int y = startY; y < endY; y++) {
         g.setColor(skyR, skyG, skyB);
         if (groundR > skyR) {
            skyR++;
         }

         if (groundG > skyG) {
            skyG++;
         }

         if (groundB > skyB) {
            skyB++;
         }

         g.fillRect(0, y, 208, 1);
      }
   }

      /**
       * Draws the image of the cell.
       */
      private void drawCellImage(Graphics g, byte x, byte y, int letter) {
      // The letter picks the source x in the strip, and the cell position is converted to screen
      // space by subtracting the camera.
      g.setClip(x * 32 - offsetX, y * 32 - offsetY, 32, 32);
      g.drawImage(cardBack, x * 32 - offsetX - letter, y * 32 - offsetY, 20);
   }

      /**
       * Draws the bottom messages.
       */
      private void drawMessages(String leftText, String rightText) {
      // The anchors 36 and 40 equal Graphics BOTTOM|LEFT and BOTTOM|RIGHT. A null text is skipped.
      if (leftText != null) {
         ((BaseCanvas)this).drawText(leftText, 3, 205, 208, 208, 0, false, 36);
      }

      if (rightText != null) {
         ((BaseCanvas)this).drawText(rightText, 205, 205, 208, 208, 0, false, 40);
      }
   }

      /**
       * Tiles the backdrop image over the whole screen.
       */
      private void drawBackdrop(Graphics g) {
      g.setClip(0, 0, 208, 208);

      // The last tile in each direction may run past 208, and the full-screen clip cuts it.
      for (int x = 0; x < 208; x += backgroundImage2.getWidth()) {
         for (int y = 0; y < 208; y += backgroundImage2.getHeight()) {
            g.drawImage(backgroundImage2, x, y, 20);
         }
      }
   }

      /**
       * Draws the borders.
       */
      private void drawBorders(Graphics g, boolean fullView, int visibleRows) {
      // The non-full view centres a band of visibleRows. For example, 160 gives a top of 24, and
      // the gradient runs from row 24 up to, but not including, row 196.
      int yOffset = fullView ? 0 : (208 - visibleRows) / 2;
      int y;
      if (fullView) {
         y = 0;
      } else {
         y = (208 - visibleRows) / 2;
      }

      int height;
      if (fullView) {
         height = 208;
      } else {
         height = 208 - (208 - visibleRows) / 2 + 12;
      }
      drawSkyGradient(g, y, height);

      g.setClip(0, yOffset, 12, 12);
      g.drawImage(borderImage, 0, yOffset, 20);

      // The middle tiles show strip column 12. The corner at 196 is drawn after the loop so it
      // covers the last middle tile.
      for (int x = 12; x <= 196; x += 12) {
         g.setClip(x, yOffset, 12, 12);
         g.drawImage(borderImage, x - 12, yOffset, 20);
      }

      g.setClip(196, yOffset, 12, 12);
      g.drawImage(borderImage, 172, yOffset, 20);
      int sideEnd;
      if (fullView) {
         sideEnd = 208;
      } else {
         sideEnd = 208 - (208 - visibleRows) / 2;
      }

      int sideStart;
      if (fullView) {
         sideStart = 12;
      } else {
         sideStart = (208 - visibleRows) / 2 + 12;
      }

      // The side strips are 7 pixels wide and show strip column 79 on the left and 36 on the
      // right.
      for (int sideY = sideStart; sideY <= sideEnd; sideY += 12) {
         g.setClip(0, sideY, 7, 12);
         g.drawImage(borderImage, -79, sideY, 20);
         g.setClip(201, sideY, 7, 12);
         g.drawImage(borderImage, 165, sideY, 20);
      }

      int bottomOffset;
      if (fullView) {
         bottomOffset = 12;
      } else {
         bottomOffset = (208 - visibleRows) / 2;
      }

      // The bottom row shows strip columns 67, 55 and 43 for left, middle and right. With
      // visibleRows 160 it sits at y 184.
      g.setClip(0, 208 - bottomOffset, 12, 12);
      g.drawImage(borderImage, -67, 208 - bottomOffset, 20);

      for (int x = 12; x <= 196; x += 12) {
         g.setClip(x, 208 - bottomOffset, 12, 12);
         g.drawImage(borderImage, x - 55, 208 - bottomOffset, 20);
      }

      g.setClip(196, 208 - bottomOffset, 12, 12);
      g.drawImage(borderImage, 153, 208 - bottomOffset, 20);
   }

      /**
       * Draws a unit's rank marker.
       */
      private void drawUnitMarker(Graphics g, byte unitId, int offsetX, int offsetY) {
      // The && binds first. The marker shows for revealed units, or for ids 1..3 in modes 1 and
      // -2.
      if (getUnit(unitId).revealed
         || (unitId == 1 || unitId == 2 || unitId == 3)
            && (gameMode == 1 || gameMode == -2)) {
         g.setClip(offsetX + 32 - 12, offsetY + 32 - 12, 12, 12);
         byte rankIndex;

         rankIndex = getUnit(unitId).rank;

         if (rankIndex > 3) {
            rankIndex = 3;
         }

      switch (rankIndex) {
         case -1:
            g.setClip(offsetX + 32 - 12, offsetY + 32 - 12, 12, 12);
            // Drawing at offsetY + 8 puts strip row 12 into the clip at offsetY + 20.
            g.drawImage(
               iconImage, offsetX + 32 - 12 - 177, offsetY + 32 - 24, 20
            );
            return;

         case 0:
            g.setClip(offsetX + 32 - 12, offsetY + 32 - 12, 12, 12);
            g.drawImage(
               iconImage, offsetX + 32 - 12 - 177, offsetY + 32 - 24, 20
            );
            return;

         case 1:
            offsetX -= 157;
            break;

         case 2:
            offsetX -= 169;
            break;

         case 3:
            offsetX -= 181;
            break;

         default:
            return;
      }

      g.drawImage(iconImage, offsetX, offsetY + 32 - 12, 20);
      }
   }

      /**
       * Draw the health bar, scaled to 32 pixels from current against maximum health.
       */
      private void drawHealthBar(Graphics g, int offsetX, int offsetY, byte unitId) {
      g.setClip(offsetX, offsetY, 32, 2);
      int color = 6078729;
      if (getUnit(unitId).isEnemy) {
         color = 16646657;
      }

      g.setColor(color);
      int hp = getUnit(unitId).health;
      if (getUnit(unitId).type != 17 && getUnit(unitId).rank <= 1) {
         // Integer maths multiplies by 100 before dividing so the percentage keeps its precision.
         // For example, 15 of 20 gives 1500 / 20 = 75, then 75 * 32 / 100 = 24 pixels.
         hp = hp * 100 / Unit.typeStats[getUnit(unitId).type][3] * 32 / 100;
      } else if ((getUnit(unitId).type != 13
               || getUnit(unitId).type != 29
               || getUnit(unitId).type != 20)
            && getUnit(unitId).rank > 1) {
         switch (getUnit(unitId).type) {
            case 13:
               if (getUnit(unitId).rank == 2) {
                  hp = hp * 100 / Unit.unitStats[0][2] * 32 / 100;
               } else {
                  hp = hp * 100 / Unit.unitStats[1][2] * 32 / 100;
               }
               break;

            case 20:
               if (getUnit(unitId).rank == 2) {
                  hp = hp * 100 / Unit.unitStats[4][2] * 32 / 100;
               } else {
                  hp = hp * 100 / Unit.unitStats[5][2] * 32 / 100;
               }
               break;

            case 29:
               if (getUnit(unitId).rank == 2) {
                  hp = hp * 100 / Unit.unitStats[2][2] * 32 / 100;
               } else {
                  hp = hp * 100 / Unit.unitStats[3][2] * 32 / 100;
               }
         }
      } else {
         byte maxHp;
         // The map is indexed by row first, then column.
         switch (tileTypes[getUnit(unitId).row][getUnit(unitId).col]) {
            case 40:
            case 41:
            case 48:
            case 49:
               maxHp = 1;
               break;

            case 54:
               maxHp = 25;
               break;

            case 55:
               maxHp = 35;
               break;

            case 56:
            case 57:
            case 58:
            case 59:
               maxHp = 30;
               break;

            case 60:
               maxHp = 45;
               break;

            case 61:
            case 62:
            case 63:
               maxHp = 1;
               break;

            default:
               maxHp = 1;
         }

         // When maxHp is 1 the width becomes hp * 32. The 32x2 clip set at the top caps the fill
         // at 32 pixels.
         hp = hp * 100 / maxHp * 32 / 100;
      }

      g.fillRect(offsetX, offsetY, hp, 2);
   }

      /**
       * Draw the unit selection square and mark arrow.
       */
      private void drawLinkedSelection(Graphics g, byte fromId, byte toId) {
      // The 34-pixel rectangles sit 2 pixels outside the 32-pixel cell, and the inner and outer
      // pair make a 2-pixel border.
      int fromX = getUnit(fromId).screenX - 2 - offsetX;
      int fromY = getUnit(fromId).screenY - 2 - offsetY;
      g.setClip(0, 0, 208, 208);
      setTintColor(g);
      g.drawRect(fromX, fromY, 34, 34);
      g.drawRect(fromX - 1, fromY - 1, 36, 36);
      int toX = getUnit(toId).screenX - 2 - offsetX;
      int toY = getUnit(toId).screenY - 2 - offsetY;
      g.setClip(0, 0, 208, 208);
      setTintColor(g);
      g.drawRect(toX, toY, 34, 34);
      g.drawRect(toX - 1, toY - 1, 36, 36);
      // Each tick is drawn twice, one pixel apart, so it is 2 pixels thick. There is one per side
      // of the target.
      g.drawLine(toX - 6, toY + 18, toX + 2, toY + 18);
      g.drawLine(toX - 6, toY + 18 + 1, toX + 2, toY + 18 + 1);
      g.drawLine(toX + 32 + 2 + 6, toY + 18, toX + 32, toY + 18);
      g.drawLine(
         toX + 32 + 2 + 6, toY + 18 + 1, toX + 32, toY + 18 + 1
      );
      g.drawLine(toX + 18, toY - 6, toX + 18, toY + 2);
      g.drawLine(toX + 18 - 1, toY - 6, toX + 18 - 1, toY + 2);
      g.drawLine(toX + 18, toY + 32, toX + 18, toY + 36 + 6);
      g.drawLine(
         toX + 18 - 1, toY + 32, toX + 18 - 1, toY + 36 + 6
      );
   }

      /**
       * Draws a centered frame with a line leading in from each side.
       */
      private void drawFrame(Graphics g, int offsetY, int width, int height, int lineInset) {
      setTintColor(g);
      // The frame is centred horizontally. For example, width 100 puts its left edge at 54, and
      // the lines meet it at mid-height.
      g.drawLine(lineInset, offsetY - 2 + height / 2, (208 - width) / 2, offsetY - 2 + height / 2);
      g.drawRect((208 - width) / 2, offsetY - 2, width, height);
      g.drawLine(
         (208 - width) / 2 + width,
         offsetY - 2 + height / 2,
         208 - lineInset,
         offsetY - 2 + height / 2
      );
   }

      /**
       * Draws three icons with their counters in a centered row.
       */
      private void drawCounters(Graphics g, int offsetY, byte firstCount, byte secondCount, byte thirdCount) {
      // The row spans six icon heights, with an icon and its number in each pair of slots. For
      // example, height 12 gives a start of (208 - 72) / 2 = 68.
      int offsetX = (208 - 6 * iconImage.getHeight()) / 2;
      g.setClip(offsetX, offsetY, iconImage.getHeight(), iconImage.getHeight());
      g.drawImage(
         iconImage, offsetX, offsetY, 20
      );
      g.setClip(0, 0, 208, 208);
      ((BaseCanvas)this)
         .drawText(
            Integer.toString(firstCount), offsetX + iconImage.getHeight() + 2, offsetY + 3, 208, 208, 0, true, 20
         );
      // The icon drawn one height left of its clip shows strip column h. The third icon shows
      // column 2h.
      g.setClip(offsetX + 2 * iconImage.getHeight(), offsetY, iconImage.getHeight(), iconImage.getHeight());
      g.drawImage(
         iconImage,
         offsetX + 2 * iconImage.getHeight() - iconImage.getHeight(),
         offsetY,
         20
      );
      g.setClip(0, 0, 208, 208);
      ((BaseCanvas)this)
         .drawText(
            Integer.toString(secondCount), offsetX + 3 * iconImage.getHeight() + 2, offsetY + 3, 208, 208, 0, true, 20
         );
      g.setClip(offsetX + 4 * iconImage.getHeight(), offsetY, iconImage.getHeight(), iconImage.getHeight());
      g.drawImage(
         iconImage,
         offsetX + 4 * iconImage.getHeight() - 2 * iconImage.getHeight(),
         offsetY,
         20
      );
      g.setClip(0, 0, 208, 208);
      ((BaseCanvas)this)
         .drawText(
            Integer.toString(thirdCount),
            offsetX + 4 * iconImage.getHeight() + iconImage.getHeight() + 2,
            offsetY + 3,
            208,
            208,
            0,
            true,
            20
         );
   }

      /**
       * Sets the pulse color based on the frame tick.
       */
      private void setTintColor(Graphics graphics) {
      // frameTick & 15 runs 0..15, so the factor swings 8..0..7 over 16 ticks. 2039583 is
      // 0x1F1F1F, which puts the factor times 31 into every channel without carry (at most 248),
      // giving a grey pulse. For example, tick 3 gives 5 * 31 = 155 per channel.
      graphics.setColor(Math.abs((super.frameTick & 15) - 8) * 2039583);
   }

      /**
       * Sets the delay value from the difficulty.
       */
      private static void updateInterval() {
         // Any other difficulty keeps the previous delay, and the initial 500000 lasts until this
         // runs.
         switch (difficulty) {
            case 0:
               delay = 2640;
               break;
            case 1:
               delay = 6600;
               break;
            case 2:
               delay = 10560;
         }
   }

      /**
       * Draws a blinking tile image.
       */
      private void drawScrollTile(Graphics g, int tileX, int tileY, byte displayStep) {
      if (containsPending(displayStep)
         && (gameMode == 1 || gameMode == -3 || gameMode == -2)) {
         g.setClip(tileX, tileY, 32, 32);
         // frameTick % 20 / 10 is 0 for ten ticks and 1 for the next ten, so the clip flips
         // between the 32-pixel frames at strip x 256 and 288.
         g.drawImage(cardBack, tileX - 256 - super.frameTick % 20 / 10 * 32, tileY, 20);
      }
   }

      /**
       * Draws the icon for own units that can move or attack.
       */
      private void drawStatusBadge(Graphics g, int offsetX, int offsetY, byte unitId) {
      // Only own units that still have an attack or a move get the badge, which is strip column
      // 99.
      if (!getUnit(unitId).isEnemy
         && (getUnit(unitId).canAttack || getUnit(unitId).canMove)) {
         g.setClip(offsetX, offsetY + 32 - 12, 12, 12);
         g.drawImage(
            iconImage, offsetX - 99, offsetY + 32 - 12, 20
         );
      }
   }

      /**
       * Draws selection markers if the marker index matches.
       */
      private void drawSelectionMarks(Graphics g, int y, int rowIndex) {
      // Marks are drawn only on the row whose index matches the current screen state's entry.
      if (BaseCanvas.markerIndices[super.screenState] == rowIndex) {
         setTintColor(g);
         drawArcMarker(
            g, BaseCanvas.edgeMargin, y, BaseCanvas.markerSize, BaseCanvas.markerSize, 2
         );
         // Sides 2 and 3 put the pieces at the left and right margins. Sides 0 and 1 put them
         // above and below the bar.
         drawArcMarker(
            g, 208 - BaseCanvas.edgeMargin - BaseCanvas.markerSize, y, BaseCanvas.markerSize, BaseCanvas.markerSize, 3
         );
      }
   }

      /**
       * Draws markers above and below the bar.
       */
      private void drawSideMarkers(Graphics g, int x) {
      setTintColor(g);
      drawArcMarker(
         g, x, BaseCanvas.centerY - BaseCanvas.barHeight / 2, BaseCanvas.markerSize, BaseCanvas.markerSize, 0
      );
      drawArcMarker(g, x, BaseCanvas.centerY + BaseCanvas.barHeight, BaseCanvas.markerSize, BaseCanvas.markerSize, 1);
   }

      /**
       * Draws a tapered arc marker piece.
       */
      private static void drawArcMarker(Graphics g, int offsetX, int offsetY, int markerWidth, int markerHeight, int sides) {
      // Callers set the tint first, so the colour is saved here and restored before the second
      // arc.
      int color = g.getColor();
      g.setColor(0);
      g.setClip(offsetX, offsetY, markerWidth, markerHeight);
      int arcX = offsetX;
      int arcY = offsetY;
      // The start angles are 225 for sides 0, 45 for 1, 315 for 2 and 135 for 3. Each fillArc then
      // sweeps a 90-degree wedge.
      int startAngle = 225 - (sides & 1) * 180;
      if (sides < 2) {
         arcX += markerWidth >> 1;
         if (sides == 1) {
            arcY += markerHeight - 1;
         }

         // The size is doubled only after setClip, so the clip keeps the caller's marker size
         // while the arc is twice as large and mostly clipped.
         markerHeight <<= 1;
      } else {
         startAngle += 90;
         arcY += markerHeight >> 1;
         if (sides == 3) {
            arcX += markerWidth - 1;
         }

         markerWidth <<= 1;
      }

      g.fillArc(
         arcX - markerWidth, arcY - markerHeight, markerWidth << 1, markerHeight << 1, startAngle, 90
      );
      g.setColor(color);
      // The clip moves up and left by one pixel with the same size, so the coloured arc sits one
      // pixel off the black one and leaves a dark edge.
      g.setClip(offsetX - 1, offsetY - 1, g.getClipWidth(), g.getClipHeight());
      g.fillArc(
         arcX - markerWidth - 1,
         arcY - markerHeight - 1,
         markerWidth << 1,
         markerHeight << 1,
         startAngle,
         90
      );
      // Leaves a full-screen clip for the next drawer.
      g.setClip(0, 0, 208, 208);
   }
}
