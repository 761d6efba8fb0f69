import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Map state lives in static fields, so all instances share one map; the four grids are indexed
 * [column][row].
 */
public final class GameScreen extends BaseCanvas implements Runnable {
   private static byte[][] tileTypes = (byte[][])null;
   private static byte[][] tileFlags = (byte[][])null;
   private static byte[][] unitGrid = (byte[][])null;
   private static byte[][] terrainGrid = (byte[][])null;
   private static short[] cellIds = null;
   private static boolean[] visited = null;
   private static short[] costs = null;
   private static byte mapWidth = 0;
   private static byte mapHeight = 0;
   private static byte level = 0;
   private static byte stage = 1;
   private static short cursorX = 45;
   private static long lastTime = -1L;
   private Image iconImage;
   private char[] nameChars = new char[]{'a', 'a', 'a', 'a', 'a', 'a', 'a'};
   private Unit[] units = (Unit[])null;
   private Image backgroundImage;
   private Image backgroundImage2;
   private static boolean animating2 = true;
   private static byte screenState = 0;
   public static int offsetX = 0;
   private static byte cursorCol = 0;
   private static int mapPixelWidth = 0;
   private static int mapPixelHeight = 0;
   private static byte tileX = 0;
   private static byte tileY = 0;
   private static int scrollY = 0;
   private static byte gameMode = 1;
   private static byte biomeIndex = 0;
   private static String[] dialogPages = (String[])null;
   private static byte[] menuFlags;

   /**
    * Draws a colored square and the lower-cased unit name, with the square's color chosen by
    * hasAction; shadowColor is 0 on return.
    */
   private void drawLabel(Graphics graphics, byte unitId, boolean hasAction) {
      super.shadowColor = 16777215;
      graphics.setClip(0, 0, 208, 208);
      String labelText = this.getUnitName(unitId);
      Graphics gFill = graphics;
      if (hasAction) {
         gFill.setColor(16646657);
      } else {
         gFill.setColor(6078729);
      }

      // the label goes to the top when the view is scrolled down, else above the bottom bar
      if (scrollY > 32) {
         int labelX = 2;
         int labelY = fontHeight + 2;
         int labelW = iconSize;
         int labelH = iconSize;
         graphics.fillRect(labelX, labelY, labelW, labelH);
         graphics.setColor(0);
         graphics.drawRect(labelX, labelY, labelW, labelH);
         graphics.setClip(0, 0, 208, 208);
         int textX = labelX + labelW + 4;
         int textY = fontHeight;
         // Anchor 20 is TOP|LEFT; the lower branch uses 36, BOTTOM|LEFT.
         this.drawText(labelText.toLowerCase(), textX, textY, 208, 208, 0, false, 20);
      } else {
         int labelX = 2;
         int labelY = 188 - fontHeight - 13;
         int labelW = iconSize;
         int labelH = iconSize;
         graphics.fillRect(labelX, labelY, labelW, labelH);
         graphics.setColor(0);
         graphics.drawRect(labelX, labelY, labelW, labelH);
         graphics.setClip(0, 0, 208, 208);
         int textX = labelX + labelW + 4;
         int textY = 188 - fontHeight;
         this.drawText(labelText.toLowerCase(), textX, textY, 208, 208, 0, false, 36);
      }

      super.shadowColor = 0;
   }

   private void drawBottomBar(Graphics graphics) {
      graphics.setClip(0, 0, 208, 208);
      graphics.setClip(0, 0, 208, 208);
      graphics.setColor(0);
      graphics.fillRect(0, 187, 208, 191);

      // Six 32 px tiles cover x 16 to 207; the last one reaches into the right box, which is
      // painted afterwards and covers it.
      for(int x = 16; x < 192; x += 32) {
         graphics.setClip(x, 188, 32, 32);
         // Tile 39 is used unless gameMode is at most 1 with level 11 or higher, or gameMode is
         // above 1 with biome 2; those cases use tile 8.
         if ((gameMode > 1 || level < 11) && (gameMode <= 1 || biomeIndex != 2)) {
            graphics.drawImage(this.backgroundImage, x - this.getTileOffsetX(39), 188 - this.getTileRowOffset(39), 20);
         } else {
            graphics.drawImage(this.backgroundImage, x - this.getTileOffsetX(8), 188 - this.getTileRowOffset(8), 20);
         }
      }

      switch (biomeIndex) {
         case 0 -> graphics.setColor(16034898);
         case 1 -> graphics.setColor(7760182);
         case 2 -> graphics.setColor(14408666);
      }

      graphics.setClip(0, 0, 208, 208);
      graphics.fillRect(0, 188, 16, 20);
      // States 64, 65 and 66 draw two outlined squares in place of the icon.
      if (super.currentState != 66 && super.currentState != 64 && super.currentState != 65) {
         graphics.setClip(0, 188, 16, 32);
         byte index = 0;
         // With x at -61 and the clip from 0 to 15, only image columns 61 to 76 show.
         int destX = index - 64 + 3;
         int destY = 188 - 17 + 17;
         int anchor = 20;
         graphics.drawImage(this.iconImage, destX, destY, anchor);
      } else {
         graphics.setClip(0, 188, 16, 32);
         graphics.setColor(9505552);
         graphics.drawRect(2, 190, 8, 8);
         graphics.setColor(0);
         graphics.drawRect(5, 196, 8, 8);
      }

      graphics.setClip(0, 0, 208, 208);
      graphics.setColor(0);
      graphics.fillRect(16, 188, 1, 20);
      switch (biomeIndex) {
         case 0 -> graphics.setColor(16034898);
         case 1 -> graphics.setColor(7760182);
         case 2 -> graphics.setColor(14408666);
      }

      graphics.setClip(0, 0, 208, 208);
      graphics.fillRect(192, 188, 16, 20);
      graphics.setColor(0);
      graphics.setClip(0, 0, 208, 208);
      graphics.fillRect(192, 188, 1, 20);
      graphics.setClip(196, 188, 10, 32);
      // With the clip from x 196 to 205, image columns 77 to 86 show.
      int destX = 119;
      int destY = 188 - 17 + 17;
      int anchor = 20;
      graphics.drawImage(this.iconImage, destX, destY, anchor);
      graphics.setFont(super.font);
      graphics.setColor(16777215);
      if (biomeIndex == 2) {
         graphics.setColor(0);
         super.shadowColor = 16777215;
      } else {
         graphics.setColor(16777215);
         super.shadowColor = 0;
      }

      // States 7 and 41 replace the tile info with one centered string.
      if (super.currentState != 7 && super.currentState != 41) {
         if (super.currentState == 2 || super.currentState == 64) {
            // 127 in unitGrid means no unit, and terrain 1 shows a fixed message instead of unit
            // or tile info.
            if (unitGrid[tileX][tileY] == 127 || !this.hasUnit(unitGrid[tileX][tileY]) || terrainGrid[tileX][tileY] == 1) {
               if (terrainGrid[tileX][tileY] != 1) {
                  this.drawTileHint(graphics);
               } else {
                  graphics.setClip(0, 0, 208, 208);
                  this.drawText(super.strings[150], 104, 190, 208, 208, 0, true, 17);
               }
            } else if (tileFlags[tileX][tileY] != 17 && tileFlags[tileX][tileY] != 16) {
               this.drawLabel(graphics, tileFlags[tileX][tileY], this.getUnit(unitGrid[tileX][tileY]).hasAction);
               // drawLabel leaves shadowColor at 0, so text color and shadow are set again for the
               // biome.
               graphics.setColor(16777215);
               if (biomeIndex == 2) {
                  graphics.setColor(0);
                  super.shadowColor = 16777215;
               } else {
                  graphics.setColor(16777215);
                  super.shadowColor = 0;
               }

               // Centers six icon-sized cells: with 16 px icons, (208-96)/2 = 56.
               int iconX = (208 - this.iconImage.getHeight() * 6) / 2;
               graphics.setClip(iconX, 188, this.iconImage.getHeight(), this.iconImage.getHeight());
               graphics.drawImage(this.iconImage, iconX, 188, 20);
               graphics.setClip(0, 0, 208, 208);
               iconX += this.iconImage.getHeight();
               // Negative health shows as 0.
               this.drawText(Integer.toString(this.getUnit(unitGrid[tileX][tileY]).health < 0 ? 0 : this.getUnit(unitGrid[tileX][tileY]).health), iconX, 190, 208, 208, 0, true, 20);
               iconX += this.iconImage.getHeight();
               graphics.setClip(iconX, 188, this.iconImage.getHeight(), this.iconImage.getHeight());
               // Shifting the image left by one or two icon widths under the clip shows the second
               // or third frame of the strip.
               graphics.drawImage(this.iconImage, iconX - this.iconImage.getHeight(), 188, 20);
               graphics.setClip(0, 0, 208, 208);
               iconX += this.iconImage.getHeight();
               this.drawText(Integer.toString(this.getUnit(unitGrid[tileX][tileY]).attack), iconX, 190, 208, 208, 0, true, 20);
               iconX += this.iconImage.getHeight();
               graphics.setClip(iconX, 188, this.iconImage.getHeight(), this.iconImage.getHeight());
               graphics.drawImage(this.iconImage, iconX - this.iconImage.getHeight() * 2, 188, 20);
               iconX += this.iconImage.getHeight();
               graphics.setClip(0, 0, 208, 208);
               this.drawText(Integer.toString(this.getUnit(unitGrid[tileX][tileY]).defense), iconX, 190, 208, 208, 0, true, 20);
            } else if (tileFlags[tileX][tileY] == 17 && terrainGrid[tileX][tileY] != 1) {
               this.drawLabel(graphics, tileFlags[tileX][tileY], this.getUnit(unitGrid[tileX][tileY]).hasAction);
               graphics.setColor(16777215);
               if (biomeIndex == 2) {
                  graphics.setColor(0);
                  super.shadowColor = 16777215;
               } else {
                  graphics.setColor(16777215);
                  super.shadowColor = 0;
               }

               int iconX = (208 - this.iconImage.getHeight() * 6) / 2;
               graphics.setClip(iconX, 188, this.iconImage.getHeight(), this.iconImage.getHeight());
               graphics.drawImage(this.iconImage, iconX, 188, 20);
               graphics.setClip(0, 0, 208, 208);
               iconX += this.iconImage.getHeight();
               this.drawText(Integer.toString(this.getUnit(unitGrid[tileX][tileY]).health), iconX, 190, 208, 208, 0, true, 20);
               iconX += this.iconImage.getHeight();
               graphics.setClip(0, 0, 208, 208);
               this.drawText(super.strings[16], iconX + 2, 190, 208, 208, 0, true, 20);
            }
         }

         super.shadowColor = 0;
      } else {
         graphics.setClip(0, 0, 208, 208);
         this.drawText(super.strings[20], 208 / 2, 190, 208, 208, 0, false, 17);
      }
   }

   /**
    * The first matching type range wins; types outside every range, or a biome other than 0 to 2
    * in the biome-dependent cases, draw nothing.
    */
   private void drawTileHint(Graphics graphics) {
      graphics.setClip(0, 0, 208, 208);
      if (isInRange(tileTypes[tileX][tileY], 61, 63)) {
         this.drawText(super.strings[2], 104, 190, 208, 208, 0, true, 17);
      } else if (isInRange(tileTypes[tileX][tileY], 56, 59)) {
         this.drawText(super.strings[3], 104, 190, 208, 208, 0, true, 17);
      } else if (isInRange(tileTypes[tileX][tileY], 60, 60)) {
         switch (biomeIndex) {
            case 0 -> this.drawText(super.strings[15], 104, 190, 208, 208, 0, true, 17);
            case 1 -> this.drawText(super.strings[138], 104, 190, 208, 208, 0, true, 17);
            case 2 -> this.drawText(super.strings[17], 104, 190, 208, 208, 0, true, 17);
         }
      } else if (isInRange(tileTypes[tileX][tileY], 48, 49)) {
         this.drawText(super.strings[4], 104, 190, 208, 208, 0, true, 17);
      } else if (isInRange(tileTypes[tileX][tileY], 42, 47)) {
         this.drawText(super.strings[5], 104, 190, 208, 208, 0, true, 17);
      } else if (isInRange(tileTypes[tileX][tileY], 53, 53)) {
         this.drawText(super.strings[6], 104, 190, 208, 208, 0, true, 17);
      } else if (isInRange(tileTypes[tileX][tileY], 50, 51)) {
         this.drawText(super.strings[7], 104, 190, 208, 208, 0, true, 17);
      } else if (isInRange(tileTypes[tileX][tileY], 13, 23)) {
         this.drawText(super.strings[8], 104, 190, 208, 208, 0, true, 17);
      } else if (isInRange(tileTypes[tileX][tileY], 0, 0)) {
         this.drawText(super.strings[11], 104, 190, 208, 208, 0, true, 17);
      } else if (isInRange(tileTypes[tileX][tileY], 1, 1)) {
         this.drawText(super.strings[46], 104, 190, 208, 208, 0, true, 17);
      } else if (isInRange(tileTypes[tileX][tileY], 2, 3)) {
         switch (biomeIndex) {
            case 0 -> this.drawText(super.strings[11], 104, 190, 208, 208, 0, true, 17);
            case 1 -> this.drawText(super.strings[61], 104, 190, 208, 208, 0, true, 17);
            case 2 -> this.drawText(super.strings[18], 104, 190, 208, 208, 0, true, 17);
         }
      } else if (isInRange(tileTypes[tileX][tileY], 6, 6)) {
         switch (biomeIndex) {
            case 0 -> this.drawText(super.strings[11], 104, 190, 208, 208, 0, true, 17);
            case 1 -> this.drawText(super.strings[140], 104, 190, 208, 208, 0, true, 17);
            case 2 -> this.drawText(super.strings[140], 104, 190, 208, 208, 0, true, 17);
         }
      } else if (isInRange(tileTypes[tileX][tileY], 11, 11)) {
         switch (biomeIndex) {
            case 0 -> this.drawText(super.strings[11], 104, 190, 208, 208, 0, true, 17);
            case 1 -> this.drawText(super.strings[139], 104, 190, 208, 208, 0, true, 17);
            case 2 -> this.drawText(super.strings[172], 104, 190, 208, 208, 0, true, 17);
         }
      } else if (isInRange(tileTypes[tileX][tileY], 4, 5)) {
         this.drawText(super.strings[11], 104, 190, 208, 208, 0, true, 17);
      } else if (isInRange(tileTypes[tileX][tileY], 7, 10)) {
         this.drawText(super.strings[11], 104, 190, 208, 208, 0, true, 17);
      } else if (isInRange(tileTypes[tileX][tileY], 12, 12)) {
         this.drawText(super.strings[11], 104, 190, 208, 208, 0, true, 17);
      } else if (isInRange(tileTypes[tileX][tileY], 40, 41)) {
         this.drawText(super.strings[9], 104, 190, 208, 208, 0, true, 17);
      } else if (isInRange(tileTypes[tileX][tileY], 24, 39)) {
         this.drawText(super.strings[10], 104, 190, 208, 208, 0, true, 17);
      } else if (isInRange(tileTypes[tileX][tileY], 52, 52)) {
         this.drawText(super.strings[12], 104, 190, 208, 208, 0, true, 17);
      } else if (isInRange(tileTypes[tileX][tileY], 54, 54)) {
         switch (biomeIndex) {
            case 0 -> this.drawText(super.strings[14], 104, 190, 208, 208, 0, true, 17);
            case 1 -> this.drawText(super.strings[103], 104, 190, 208, 208, 0, true, 17);
            case 2 -> this.drawText(super.strings[30], 104, 190, 208, 208, 0, true, 17);
         }
      } else if (isInRange(tileTypes[tileX][tileY], 55, 55)) {
         switch (biomeIndex) {
            case 0 -> this.drawText(super.strings[13], 104, 190, 208, 208, 0, true, 17);
            case 1 -> this.drawText(super.strings[137], 104, 190, 208, 208, 0, true, 17);
            case 2 -> this.drawText(super.strings[30], 104, 190, 208, 208, 0, true, 17);
         }
      }
   }

   /**
    * Sizes are bytes, so each side is at most 127. 127 in tileFlags and unitGrid marks an empty
    * cell, while tile types and terrain start at 0.
    */
   private void resizeGrid(byte newWidth, byte newHeight) {
      this.loadBackgroundImage();
      tileTypes = new byte[newWidth][newHeight];
      tileFlags = new byte[newWidth][newHeight];
      unitGrid = new byte[newWidth][newHeight];
      terrainGrid = new byte[newWidth][newHeight];
      mapWidth = newWidth;
      mapHeight = newHeight;
      // Tiles are 32 px square, so a 10 by 8 map is 320 by 256 px.
      mapPixelWidth = newWidth * 32;
      mapPixelHeight = newHeight * 32;
      // The flat arrays hold one entry per cell.
      cellIds = new short[newWidth * newHeight];
      costs = new short[newWidth * newHeight];
      visited = new boolean[newWidth * newHeight];
      mapPixelWidth = mapWidth * 32;
      mapPixelHeight = mapHeight * 32;

      for(byte x = 0; x < mapWidth; ++x) {
         for(byte y = 0; y < mapHeight; ++y) {
            tileTypes[x][y] = 0;
         }
      }

      for(byte x = 0; x < mapWidth; ++x) {
         for(byte y = 0; y < mapHeight; ++y) {
            tileFlags[x][y] = 127;
         }
      }

      for(byte x = 0; x < mapWidth; ++x) {
         for(byte y = 0; y < mapHeight; ++y) {
            unitGrid[x][y] = 127;
         }
      }

      for(byte x = 0; x < mapWidth; ++x) {
         for(byte y = 0; y < mapHeight; ++y) {
            terrainGrid[x][y] = 0;
         }
      }
   }

   /**
    * Opens without creating, so a missing store, like any other failure, returns false.
    */
   private boolean openStore(String storeName) {
      try {
         super.recordStore = RecordStore.openRecordStore(storeName, false);
         return true;
      } catch (Exception ex) {
         return false;
      }
   }

   /**
    * Sets flag i to 1 when the store "slot"+i already exists and to 0 otherwise.
    */
   private void probeSlots() {
      for(int i = 0; i < menuFlags.length; ++i) {
         try {
            super.recordStore = RecordStore.openRecordStore("slot" + i, false);
            menuFlags[i] = 1;
         } catch (Exception e) {
            menuFlags[i] = 0;
         }
      }
   }

   /**
    * Reads values.length bytes of record 1 as signed bytes; a missing store leaves values
    * untouched.
    */
   private void readRecord(int[] values, String storeName) {
      try {
         super.recordStore = RecordStore.openRecordStore(storeName, false);

         try {
            byte[] record = super.recordStore.getRecord(1);
            DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(record));

            for(int i = 0; i < values.length; ++i) {
               values[i] = dataInput.readByte();
            }
         } catch (IOException ex) {
            System.out.println(ex);
         }

         super.recordStore.closeRecordStore();
      } catch (RecordStoreNotFoundException ex) {
      } catch (RecordStoreException ex) {
      }
   }

   private void writeRecord(String storeName, byte[] data) {
      try {
         super.recordStore = RecordStore.openRecordStore(storeName, true);
         int num = super.recordStore.getNumRecords();

         try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);

            for(int i = 0; i < data.length; ++i) {
               dataOut.writeByte(data[i]);
            }

            byte[] bytes = byteOut.toByteArray();
            // A new store's first record gets ID 1, so later saves overwrite record 1 instead of
            // appending, and readRecord reads only record 1.
            if (num == 0) {
               super.recordStore.addRecord(bytes, 0, bytes.length);
            } else {
               super.recordStore.setRecord(1, bytes, 0, bytes.length);
            }
         } catch (IOException ex) {
         }

         super.recordStore.closeRecordStore();
      } catch (RecordStoreFullException ex) {
      } catch (RecordStoreNotFoundException ex) {
      } catch (RecordStoreException ex) {
      }
   }

   private void loadMap(String storeName) {
      // 403 entries hold a width byte, a height byte, up to 400 tiles and the biome byte, so width
      // times height must not exceed 400, as 20 by 20 does.
      int[] buffer = new int[403];
      // If the store is missing, the buffer stays all zero and the map comes out 0 by 0; if the
      // record is shorter than 403 bytes, reading stops at its end with an EOFException and the
      // rest stays zero.
      this.readRecord(buffer, storeName);
      mapWidth = (byte)buffer[0];
      mapHeight = (byte)buffer[1];
      mapPixelWidth = mapWidth * 32;
      mapPixelHeight = mapHeight * 32;
      tileTypes = new byte[mapWidth][mapHeight];
      tileFlags = new byte[mapWidth][mapHeight];
      unitGrid = new byte[mapWidth][mapHeight];
      cellIds = new short[mapWidth * mapHeight];
      visited = new boolean[mapWidth * mapHeight];
      costs = new short[mapWidth * mapHeight];
      dialogPages = new String[]{super.strings[142]};
      terrainGrid = new byte[mapWidth][mapHeight];

      for(byte iX = 0; iX < mapWidth; ++iX) {
         for(byte iY = 0; iY < mapHeight; ++iY) {
            terrainGrid[iX][iY] = 0;
            tileFlags[iX][iY] = 127;
            unitGrid[iX][iY] = 127;
         }
      }

      byte col = 0;
      byte row = 0;

      // tiles are stored row by row after the width and height bytes
      for(int i = 2; i <= mapWidth * mapHeight + 1; ++i) {
         if (col < mapWidth) {
            tileTypes[col][row] = (byte)buffer[i];
            ++col;
         } else {
            ++row;
            tileTypes[0][row] = (byte)buffer[i];
            col = 1;
         }
      }

      // The biome byte sits right after the last tile, at index width*height+2, which is 8 for a 3
      // by 2 map.
      biomeIndex = (byte)buffer[mapWidth * mapHeight + 2 + 1 - 1];
      this.loadBackgroundImage();
   }

   // layout: width, height, tiles row by row, biome
   private static byte[] packMap() {
      // Two size bytes, one byte per tile and the biome byte: a 3 by 2 map packs into 9 bytes.
      byte[] buffer = new byte[mapWidth * mapHeight + 2 + 1];
      int pos = 0;
      buffer[pos++] = mapWidth;
      buffer[pos++] = mapHeight;

      // The outer counter runs over rows and the inner one over columns, whatever their names say,
      // which matches the order loadMap reads back.
      for(int iX = 0; iX < mapHeight; ++iX) {
         for(int iY = 0; iY < mapWidth; ++iY) {
            buffer[pos++] = tileTypes[iY][iX];
         }
      }

      buffer[pos] = biomeIndex;
      return buffer;
   }

   /**
    * Must list the same codes that dispatchCommand handles.
    */
   public final boolean isSupportedAction(byte actionCode) {
      return actionCode == 1 || actionCode == 0 || actionCode == 120 || actionCode == 3;
   }

   public final void dispatchCommand(byte actionCode, byte stateCode, Command command, Object param) {
      switch (actionCode) {
         case 0:
            this.handleRetry(stateCode);
            break;
         case 1:
            this.handleStateChange(stateCode);
            break;
         case 3:
            this.handleResponse(stateCode, command);
            break;
         case 120:
            this.handlePacket(stateCode, command);
      }
   }

   static {
      // Five entries, so probeSlots checks slot0 to slot4.
      menuFlags = new byte[5];
   }
}
