import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Map game screen and its menus. Most fields are static, so every instance shares them. Each draw
 * method paints one menu state, and some of them set menuState to move on.
 */
public final class GameScreen extends BaseScreen implements Runnable {

   private static byte[][] tileTypes = (byte[][])null;
   private static byte[][] tileFlags = (byte[][])null;
   private static byte[][] unitGrid = (byte[][])null;
   private static byte[][] terrainGrid = (byte[][])null;
   private static boolean[] visited = null;
   private static byte mapHeight = 0;
   private static byte stage = 1;
   private static int bonusPoints2 = 0;
   private static short cursorX = (short)45;
   private static short agility = (short)45;
   private static byte cellSpacing = 1;
   private static long cachedValue = -1L;
   private static int cursorIndex = 0;
   private static int cursorY = 0;
   private static int entryIndex = 1;
   private static String currentTrack = null;
   private static int[] scores = null;
   /**
    * The seven letters of the player's name. The list screens compare each entry with this as a
    * String to pick the highlight colour.
    */
   private char[] nameChars = new char[]{'a', 'a', 'a', 'a', 'a', 'a', 'a'};
   private ItemList actionQueue = null;
   private Unit[] units = null;
   private static byte mode = 0;
   private static int bonusPoints = 0;
   private static boolean soundOn = true;
   private static boolean animating2 = true;
   private static byte screenState = 0;
   private ItemList enemyList = null;
   private static String[] levelNames = null;
   public static int offsetX = 0;
   public static int offsetY = 0;
   private static byte cursorCol = 0;
   private static int mapPixelWidth = 0;
   private static int mapPixelHeight = 0;
   private static byte tileX = 0;
   private static byte tileY = 0;
   private static int scrollX = 0;
   private static int scrollY = 0;
   private static int dragStartX = 0;
   private static int ammoCount = 0;
   private static int animX = 0;
   private static int animY = 0;
   private static int actorType = 0;
   private static int burstCounter = 0;
   private static byte activeUnit = 0;
   private static String message = null;
   private static int bonusCount = 0;
   /**
    * One entry per blast frame, 16 in all. Entries 6 to 9 shift the strip left by 0, 32, 64 and
    * 128 pixels, so the 32-pixel clip shows that part of it. The 800 entries move the image 800
    * pixels left of the clip.
    */
   private static short[] frameOffsets = new short[]{800, 800, 800, 800, 800, 800, (short)0, (short)32, (short)64, (short)128, 800, 800, 800, 800, 800, 800};
   private static byte animFrame = 0;
   private static boolean actionDone = false;
   private static boolean idle = true;
   private Image iconImage = null;
   private Image blowImage = null;
   private static int rewardAmount = 0;

   /**
    * Called once per frame while the view scrolls, and idle stays false until the view lands on
    * the target. For example, tileX 3 with offsetX 10 lands when scrollX reaches 86.
    */
   private void drawMoveState(Graphics graphics) {
      idle = false;
      drawScene(graphics);
      drawBottomBar(graphics);
      scrollView(graphics);
      // back to the map state once the view has reached the target tile
      if(tileX * 32 - offsetX == scrollX && tileY * 32 - offsetY == scrollY) {
         super.menuState = 2;
         idle = true;
      }

   }

   private void drawAttack(Graphics graphics) {
      if(animating2) {
         drawScene(graphics);
         drawBottomBar(graphics);
         scrollView(graphics);
         // Draws one blast frame per call while the hit unit is dead and frames remain. hasUnit is
         // checked before every getUnit because the unit may already be removed.
         if(actionDone && animFrame < frameOffsets.length && this.hasUnit(activeUnit) && this.getUnit(activeUnit).hp <= 0) {
            // blast frames slide through a 32x32 clip over the hit unit
            graphics.setClip(this.getUnit(activeUnit).pixelX - offsetX, this.getUnit(activeUnit).pixelY - offsetY, 32, 32);
            graphics.drawImage(this.blowImage, this.getUnit(activeUnit).pixelX - offsetX - frameOffsets[animFrame++], this.getUnit(activeUnit).pixelY - offsetY, 20);
            return;
         }

         // Reached when no blast frame was drawn this call, and this is where the dead unit is
         // removed. ammoCount 104 is the starting y of the rising message in drawMessage3, which
         // is half of the 208-pixel screen.
         if(this.hasUnit(activeUnit) && this.getUnit(activeUnit).hp <= 0) {
            // The message survives the removal only for units flagged keepMessage.
            if(!this.getUnit(activeUnit).keepMessage) {
               message = null;
            }

            this.removeUnit(activeUnit);
            resetCounters();
            actionDone = false;
            ammoCount = 104;
            super.menuState = 40;
            idle = true;
            return;
         }

         resetCounters();
      } else {
         // Without animation the dead unit is removed at once, with the same state changes as
         // after the blast.
         if(this.hasUnit(activeUnit) && this.getUnit(activeUnit).hp <= 0) {
            if(!this.getUnit(activeUnit).keepMessage) {
               message = null;
            }

            this.removeUnit(activeUnit);
            resetCounters();
            actionDone = false;
            ammoCount = 104;
            super.menuState = 40;
            idle = true;
            return;
         }

         resetCounters();
      }

      // No unit died, so the message is dropped and play returns to state 2.
      message = null;
      actionDone = false;
      super.menuState = 2;
      idle = true;
   }

   private void drawPickup(Graphics graphics) {
      idle = false;
      if(animating2) {
         drawScene(graphics);
         drawBottomBar(graphics);
         scrollView(graphics);
         if(animFrame < frameOffsets.length) {
            graphics.setClip(animX - offsetX, animY - offsetY, 32, 32);
            graphics.drawImage(this.blowImage, animX - offsetX - frameOffsets[animFrame++], animY - offsetY, 20);
            // animX and animY are pixel positions, and dividing by 32 gives the cell. For example,
            // animX 70 is column 2.
            byte tile = unitGrid[animX / 32][animY / 32];
            // on the second to last frame the unit under the blast is removed from the map
            if(this.hasUnit(tile) && animFrame == frameOffsets.length - 1) {
               // Every enemyList entry that refers to this unit is overwritten with 1, including
               // duplicates.
               for(int index = 0; index < this.enemyList.size; ++index) {
                  if(this.enemyList.get(index) == tile) {
                     this.enemyList.set(index, 1);
                  }
               }

               // && binds before ||, so the tileFlags test applies only to the 54 to 63 range.
               // Types 0, 2 to 12 and 48 to 52 become 52 whatever the flag is.
               if(tileTypes[animX / 32][animY / 32] == 0 || isInRange((int)tileTypes[animX / 32][animY / 32], 2, 12) || isInRange((int)tileTypes[animX / 32][animY / 32], 48, 52) || isInRange((int)tileTypes[animX / 32][animY / 32], 54, 63) && tileFlags[animX / 32][animY / 32] != 17) {
                  tileTypes[animX / 32][animY / 32] = 52;
                  if(soundOn) {
                     SoundPlayer.play(500);
                  }
               }

               // These cell writes read the unit's row and col, and indexOfUnit needs the unit to
               // be present. So all of them must come before its slot in units is nulled.
               this.convertTile(this.getUnit(tile).row, this.getUnit(tile).col);
               tileFlags[this.getUnit(tile).row][this.getUnit(tile).col] = 127;
               unitGrid[this.getUnit(tile).row][this.getUnit(tile).col] = 127;
               this.units[this.indexOfUnit(tile)] = null;
            }

            return;
         }

         resetCounters();
      } else {
         resetCounters();
      }

      actionDone = false;
      super.menuState = 2;
      idle = true;
   }

   private void drawMessage3(Graphics graphics) {
      if(animating2) {
         drawScene(graphics);
         drawBottomBar(graphics);
         scrollView(graphics);
         // the message floats upwards while the counter runs down
         if(message != null && ammoCount > 0) {
            graphics.setClip(0, 0, 208, 208);
            graphics.setFont(super.font);
            setTintColor(graphics);
            ((BaseScreen)this).drawText(message, 104, ammoCount--, 208, 208, 0, true, 17);
            return;
         }

         idle = true;
         message = null;
         resetCounters();
      } else {
         idle = true;
         resetCounters();
         message = null;
      }

      super.menuState = 2;
   }

   private void drawMainMenu(Graphics graphics) {
      drawScene(graphics);
      drawBottomBar(graphics);
      drawBorders(graphics, false, 110);
      graphics.setClip(0, 0, 208, 208);
      ((BaseScreen)this).drawTitle(super.title, false);
      graphics.setColor(9770509);
      ((BaseScreen)this).drawText(super.labels[94], 104, 54, 208, 208, 0, true, 17);
      ((BaseScreen)this).drawText(super.labels[93], 104, 54 + BaseScreen.lineHeight, 208, 208, 0, true, 17);
      graphics.setColor(16777215);
      ((BaseScreen)this).drawText(super.labels[53], 104, 54 + 3 * BaseScreen.lineHeight, 208, 208, 0, true, 17);
      ((BaseScreen)this).drawText(super.labels[54], 104, 54 + 4 * BaseScreen.lineHeight, 208, 208, 0, true, 17);
      // menuRowMap turns the menu state into the highlighted row. The frame width is estimated as
      // label length times charWidth.
      switch(BaseScreen.menuRowMap[super.menuState]) {
      case 0:
         this.drawFrame(graphics, 54 + 3 * BaseScreen.lineHeight, super.labels[53].length() * BaseScreen.charWidth, BaseScreen.anchor, 7);
         break;
      case 1:
         this.drawFrame(graphics, 54 + 4 * BaseScreen.lineHeight, super.labels[54].length() * BaseScreen.charWidth, BaseScreen.anchor, 7);
      }

      this.paintTimer(graphics);
   }

   private void drawOptionsMenu(Graphics graphics) {
      graphics.setClip(0, 0, 208, 208);
      drawBackdrop(graphics);
      ((BaseScreen)this).drawTitle(super.title, false);
      graphics.setColor(16777215);
      super.selectedRow = 0;
      ((BaseScreen)this).drawText(super.labels[63], 104, BaseScreen.firstRowY, 208, 208, 0, true, 17);
      ((BaseScreen)this).drawText(super.labels[62], 104, BaseScreen.firstRowY + 1 * BaseScreen.lineHeight, 208, 208, 0, true, 17);
      ((BaseScreen)this).drawText(super.labels[64], 104, BaseScreen.firstRowY + 2 * BaseScreen.lineHeight, 208, 208, 0, true, 17);
      this.drawMessages(super.labels[0], super.labels[58]);
      super.selectedRow = 0;
      switch(BaseScreen.menuRowMap[super.menuState]) {
      case 0:
         this.drawFrame(graphics, BaseScreen.firstRowY, super.labels[63].length() * BaseScreen.charWidth, BaseScreen.anchor, 0);
         break;
      case 1:
         this.drawFrame(graphics, BaseScreen.firstRowY + 1 * BaseScreen.lineHeight, super.labels[62].length() * BaseScreen.charWidth, BaseScreen.anchor, 0);
         break;
      case 2:
         this.drawFrame(graphics, BaseScreen.firstRowY + 2 * BaseScreen.lineHeight, super.labels[64].length() * BaseScreen.charWidth, BaseScreen.anchor, 0);
      }

   }

   private void drawServerMenu(Graphics graphics) {
      graphics.setClip(0, 0, 208, 208);
      drawBackdrop(graphics);
      ((BaseScreen)this).drawTitle(super.title, false);
      graphics.setColor(16777215);
      super.selectedRow = 0;
      ((BaseScreen)this).drawText(super.labels[73], 104, BaseScreen.firstRowY, 208, 208, 0, true, 17);
      ((BaseScreen)this).drawText(super.labels[74], 104, BaseScreen.firstRowY + BaseScreen.lineHeight, 208, 208, 0, true, 17);
      ((BaseScreen)this).drawText(super.labels[149], 104, BaseScreen.firstRowY + 2 * BaseScreen.lineHeight, 208, 208, 0, true, 17);
      ((BaseScreen)this).drawText(super.labels[177], 104, BaseScreen.firstRowY + 3 * BaseScreen.lineHeight, 208, 208, 0, true, 17);
      this.drawMessages(super.labels[0], super.labels[58]);
      String serverHost = null;
      int serverPort = 0;

      // reads the application properties; the values are not used on this screen
      try {
         serverHost = ((MIDlet)JTF.midlet).getAppProperty("serverHost");
         // Integer.valueOf throws if serverPort is missing or not a number. The empty catch then
         // leaves serverPort at 0, although serverHost may already be set.
         serverPort = Integer.valueOf(((MIDlet)JTF.midlet).getAppProperty("serverPort")).intValue();
      } catch (Exception exception) {
      }

      super.selectedRow = 0;
      switch(BaseScreen.menuRowMap[super.menuState]) {
      case 0:
         this.drawFrame(graphics, BaseScreen.firstRowY, super.labels[73].length() * BaseScreen.charWidth, BaseScreen.anchor, 0);
         break;
      case 1:
         this.drawFrame(graphics, BaseScreen.firstRowY + BaseScreen.lineHeight, super.labels[74].length() * BaseScreen.charWidth, BaseScreen.anchor, 0);
         break;
      case 2:
         this.drawFrame(graphics, BaseScreen.firstRowY + 2 * BaseScreen.lineHeight, super.labels[149].length() * BaseScreen.charWidth, BaseScreen.anchor, 0);
         break;
      case 3:
         this.drawFrame(graphics, BaseScreen.firstRowY + 3 * BaseScreen.lineHeight, super.labels[177].length() * BaseScreen.charWidth, BaseScreen.anchor, 0);
      }

   }

   private void drawConfirmMenu(Graphics graphics) {
      graphics.setClip(0, 0, 208, 208);
      drawBackdrop(graphics);
      ((BaseScreen)this).drawTitle(super.title, false);
      graphics.setColor(16777215);
      super.selectedRow = 0;
      ((BaseScreen)this).drawText(super.labels[157], 104, BaseScreen.firstRowY, 208, 208, 0, true, 17);
      ((BaseScreen)this).drawText(super.labels[64], 104, BaseScreen.firstRowY + 1 * BaseScreen.lineHeight, 208, 208, 0, true, 17);
      this.drawMessages(super.labels[0], super.labels[58]);
      super.selectedRow = 0;
      switch(BaseScreen.menuRowMap[super.menuState]) {
      case 0:
         this.drawFrame(graphics, BaseScreen.firstRowY, super.labels[157].length() * BaseScreen.charWidth, BaseScreen.anchor, 0);
         break;
      case 1:
         this.drawFrame(graphics, BaseScreen.firstRowY + BaseScreen.lineHeight, super.labels[64].length() * BaseScreen.charWidth, BaseScreen.anchor, 0);
      }

   }

   private void drawNameEntry(Graphics graphics) {
      graphics.setClip(0, 0, 208, 208);
      drawBackdrop(graphics);
      ((BaseScreen)this).drawTitle(super.title, false);
      graphics.setColor(16777215);
      super.selectedRow = 0;
      graphics.setColor(16777215);
      ((BaseScreen)this).drawText(String.valueOf(this.nameChars[0]), 26, BaseScreen.firstRowY, 208, 208, 0, true, 20);
      ((BaseScreen)this).drawText(String.valueOf(this.nameChars[1]), 52, BaseScreen.firstRowY, 208, 208, 0, true, 20);
      ((BaseScreen)this).drawText(String.valueOf(this.nameChars[2]), 78, BaseScreen.firstRowY, 208, 208, 0, true, 20);
      ((BaseScreen)this).drawText(String.valueOf(this.nameChars[3]), 104, BaseScreen.firstRowY, 208, 208, 0, true, 20);
      ((BaseScreen)this).drawText(String.valueOf(this.nameChars[4]), 130, BaseScreen.firstRowY, 208, 208, 0, true, 20);
      ((BaseScreen)this).drawText(String.valueOf(this.nameChars[5]), 156, BaseScreen.firstRowY, 208, 208, 0, true, 20);
      ((BaseScreen)this).drawText(String.valueOf(this.nameChars[6]), 182, BaseScreen.firstRowY, 208, 208, 0, true, 20);
      // The side markers use the same 26-pixel step, so sideRows 0 lines up with the first letter
      // at x 26.
      this.drawSideMarkers(graphics, (BaseScreen.sideRows + 1) * 26);
      graphics.setColor(16777215);
      this.drawMessages(super.labels[0], super.labels[58]);
      super.selectedRow = 0;
   }

   private void drawNameList(Graphics graphics) {
      graphics.setClip(0, 0, 208, 208);
      drawBackdrop(graphics);
      ((BaseScreen)this).drawTitle(super.title, false);
      graphics.setColor(16777215);
      super.selectedRow = 0;
      // cursorIndex falls back to 0 when there is no list or it points past the end.
      if(levelNames == null || cursorIndex >= levelNames.length) {
         cursorIndex = 0;
      }

      if(levelNames != null) {
         // the player's own name is highlighted
         if(levelNames[cursorIndex].equals(new String(this.nameChars))) {
            graphics.setColor(9505552);
         } else {
            graphics.setColor(16777215);
         }

         this.drawListItem(levelNames[cursorIndex], BaseScreen.firstRowY, false, 0);
         int rowOffset = 1;

         int rowY;
         // Entries below the cursor are drawn until index reaches cursorY, which acts as the entry
         // count. Drawing also stops where a row would come within one line of the bottom edge.
         for(int index = cursorIndex + 1; index < cursorY && (rowY = BaseScreen.firstRowY + rowOffset++ * BaseScreen.lineHeight) < 208 - BaseScreen.lineHeight; ++index) {
            if(levelNames[index].equals(new String(this.nameChars))) {
               graphics.setColor(9505552);
            } else {
               graphics.setColor(16777215);
            }

            this.drawListItem(levelNames[index], rowY, false, 0);
         }

         rowOffset = 1;

         // Entries above the cursor go upward until a row's y would be negative.
         for(int index = cursorIndex - 1; index >= 0 && (rowY = BaseScreen.firstRowY - rowOffset++ * BaseScreen.lineHeight) >= 0; --index) {
            if(levelNames[index].equals(new String(this.nameChars))) {
               graphics.setColor(9505552);
            } else {
               graphics.setColor(16777215);
            }

            this.drawListItem(levelNames[index], rowY, false, 0);
         }
      }

      graphics.setColor(16777215);
      this.drawMessages(super.labels[0], super.labels[58]);
      super.selectedRow = 0;
      this.drawFrame(graphics, BaseScreen.firstRowY, 207, BaseScreen.anchor, 0);
   }

   private void drawRecordList(Graphics graphics) {
      graphics.setClip(0, 0, 208, 208);
      drawBackdrop(graphics);
      ((BaseScreen)this).drawTitle(super.title, false);
      graphics.setColor(16777215);
      super.selectedRow = 0;
      graphics.setColor(9505552);
      ((BaseScreen)this).drawText(super.labels[189].toUpperCase(), 52, 0, 208, 208, 0, false, 17);
      ((BaseScreen)this).drawText(super.labels[190].toUpperCase(), 156, 0, 208, 208, 0, false, 17);
      graphics.setColor(16777215);
      if(levelNames != null && scores != null) {
         if(cursorIndex >= levelNames.length) {
            cursorIndex = 0;
         }

         if(levelNames[cursorIndex].equals(new String(this.nameChars))) {
            graphics.setColor(9505552);
         } else {
            graphics.setColor(16777215);
         }

         // Ranks are shown 1-based, and scores is indexed in step with levelNames.
         this.drawListItem("<" + (cursorIndex + 1) + ">  " + levelNames[cursorIndex], BaseScreen.firstRowY, true, scores[cursorIndex]);
         int rowOffset = 1;

         int rowY;
         for(int index = cursorIndex + 1; index < cursorY && (rowY = BaseScreen.firstRowY + rowOffset++ * BaseScreen.lineHeight) < 208 - BaseScreen.lineHeight; ++index) {
            if(levelNames[index].equals(new String(this.nameChars))) {
               graphics.setColor(9505552);
            } else {
               graphics.setColor(16777215);
            }

            this.drawListItem("<" + (index + 1) + ">  " + levelNames[index], rowY, true, scores[index]);
         }

         rowOffset = 1;

         // Upward rows stop two lines below the top so the column headings at y 0 stay clear.
         for(int index = cursorIndex - 1; index >= 0 && (rowY = BaseScreen.firstRowY - rowOffset++ * BaseScreen.lineHeight) >= 0 + BaseScreen.lineHeight * 2; --index) {
            if(levelNames[index].equals(new String(this.nameChars))) {
               graphics.setColor(9505552);
            } else {
               graphics.setColor(16777215);
            }

            this.drawListItem("<" + (index + 1) + ">  " + levelNames[index], rowY, true, scores[index]);
         }
      }

      graphics.setColor(16777215);
      ((BaseScreen)this).drawText(super.labels[58], 208, 208, 208, 208, 0, false, 40);
      setTintColor(graphics);
      this.drawArcMarker(graphics, 104 - BaseScreen.arcSize, 208 - BaseScreen.lineHeight, BaseScreen.arcSize, BaseScreen.arcSize, 1);
      this.drawArcMarker(graphics, 104, 208 - BaseScreen.lineHeight, BaseScreen.arcSize, BaseScreen.arcSize, 0);
      super.selectedRow = 0;
      this.drawFrame(graphics, BaseScreen.firstRowY, 207, BaseScreen.anchor, 0);
   }

   private void drawStatus(Graphics graphics) {
      graphics.setClip(0, 0, 208, 208);
      drawBackdrop(graphics);
      ((BaseScreen)this).drawTitle(super.title, false);
      graphics.setColor(16777215);
      super.selectedRow = 0;
      ((BaseScreen)this).drawText(super.labels[184] + ": " + currentTrack, 104, BaseScreen.firstRowY, 208, 208, 0, false, 17);
      ((BaseScreen)this).drawText(super.labels[69] + ": " + entryIndex, 104, BaseScreen.firstRowY + 1 * BaseScreen.lineHeight, 208, 208, 0, false, 17);
      graphics.setColor(16777215);
      this.drawMessages(super.labels[0], super.labels[58]);
      super.selectedRow = 0;
   }

   private void drawDetail(Graphics graphics) {
      graphics.setClip(0, 0, 208, 208);
      drawBackdrop(graphics);
      ((BaseScreen)this).drawTitle(super.title, false);
      graphics.setColor(16777215);
      super.selectedRow = 0;
      ((BaseScreen)this).drawText(super.labels[191] + ": " + levelNames[cursorIndex], 104, BaseScreen.firstRowY, 208, 208, 0, false, 17);
      ((BaseScreen)this).drawText(super.labels[69], 104, BaseScreen.firstRowY + 1 * BaseScreen.lineHeight, 208, 208, 0, false, 17);
      this.drawSelectionMarks(graphics, BaseScreen.firstRowY + 2 * BaseScreen.lineHeight, 0);
      graphics.setColor(16777215);
      ((BaseScreen)this).drawText(super.labels[69] + ": " + entryIndex, 104, BaseScreen.firstRowY + 2 * BaseScreen.lineHeight, 208, 208, 0, false, 17);
      graphics.setColor(16777215);
      this.drawMessages(super.labels[0], super.labels[58]);
      super.selectedRow = 0;
   }

   // draws a centered entry, or the entry and its value in two columns
   private void drawListItem(String text, int y, boolean withValue, int value) {
      // A null text draws nothing, with or without a value.
      if(text != null && !withValue) {
         ((BaseScreen)this).drawText(text, 104, y, 208, 208, 0, true, 17);
      } else if(text != null && withValue) {
         ((BaseScreen)this).drawText(text, 52, y, 208, 208, 0, true, 17);
         ((BaseScreen)this).drawText("" + value, 156, y, 208, 208, 0, true, 17);
      }

   }

   private void drawScoreInfo(Graphics graphics) {
      graphics.setClip(0, 0, 208, 208);
      drawBackdrop(graphics);
      ((BaseScreen)this).drawTitle(super.title, false);
      graphics.setColor(16777215);
      super.selectedRow = 0;
      // The icon sits at the right edge, 2 pixels in, in a square as wide as the image is tall. A
      // 16-pixel-tall image gives iconX 190. The text uses anchor 24 (TOP | RIGHT), so it ends
      // where the icon starts.
      int iconX = 208 - this.iconImage.getHeight() - 2;
      ((BaseScreen)this).drawText(super.labels[163] + " " + rewardAmount + "x", iconX, BaseScreen.firstRowY + 1 * BaseScreen.lineHeight, 208, 208, 0, true, 24);
      graphics.setClip(iconX, BaseScreen.firstRowY + 1 * BaseScreen.lineHeight, this.iconImage.getHeight(), this.iconImage.getHeight());
      // The image is shifted 157 pixels left, so the clip shows it from column 157 onward.
      graphics.drawImage(this.iconImage, iconX - 157, BaseScreen.firstRowY + 1 * BaseScreen.lineHeight, 20);
      // The clip must be restored here, or the next text would be cut to the icon square.
      graphics.setClip(0, 0, 208, 208);
      ((BaseScreen)this).drawText(super.labels[164] + " " + sumBuffer() + "x", iconX, BaseScreen.firstRowY + 2 * BaseScreen.lineHeight, 208, 208, 0, true, 24);
      graphics.setClip(iconX, BaseScreen.firstRowY + 2 * BaseScreen.lineHeight, this.iconImage.getHeight(), this.iconImage.getHeight());
      graphics.drawImage(this.iconImage, iconX - 157, BaseScreen.firstRowY + 2 * BaseScreen.lineHeight, 20);
      graphics.setClip(0, 0, 208, 208);
      ((BaseScreen)this).drawText(super.labels[58], 208, 208, 208, 208, 0, false, 40);
      super.selectedRow = 0;
   }

   private void drawSettings(Graphics graphics) {
      graphics.setClip(0, 0, 208, 208);
      drawBackdrop(graphics);
      ((BaseScreen)this).drawTitle(super.title, false);
      graphics.setColor(16777215);
      super.selectedRow = 0;
      ((BaseScreen)this).drawText(super.labels[167], 104, BaseScreen.firstRowY, 208, 208, 0, false, 17);
      ((BaseScreen)this).drawText(super.labels[168] + ": " + cursorX, 104, BaseScreen.firstRowY + 2 * BaseScreen.lineHeight, 208, 208, 0, false, 17);
      ((BaseScreen)this).drawText(super.labels[169] + ": " + agility, 104, BaseScreen.firstRowY + 3 * BaseScreen.lineHeight, 208, 208, 0, false, 17);
      graphics.setClip(0, 0, 208, 208);
      // Menu kinds 13 and 19 swap the two softkey labels between the bottom-left (anchor 36) and
      // bottom-right (anchor 40) corners.
      if(BaseScreen.menuKindMap[super.menuState] == 13 || BaseScreen.menuKindMap[super.menuState] == 19) {
         ((BaseScreen)this).drawText(super.labels[157], 0, 208, 208, 208, 0, false, 36);
         ((BaseScreen)this).drawText(super.labels[58], 208, 208, 208, 208, 0, false, 40);
      } else {
         ((BaseScreen)this).drawText(super.labels[58], 0, 208, 208, 208, 0, false, 36);
         ((BaseScreen)this).drawText(super.labels[157], 208, 208, 208, 208, 0, false, 40);
      }

      super.selectedRow = 0;
   }

   private void drawHelpMenu(Graphics graphics) {
      graphics.setClip(0, 0, 208, 208);
      drawBackdrop(graphics);
      ((BaseScreen)this).drawTitle(super.title, false);
      graphics.setColor(16777215);
      super.selectedRow = 0;
      ((BaseScreen)this).drawText(super.labels[70], 104, BaseScreen.firstRowY, 208, 208, 0, true, 17);
      ((BaseScreen)this).drawText(super.labels[71], 104, BaseScreen.firstRowY + BaseScreen.lineHeight, 208, 208, 0, true, 17);
      this.drawMessages(super.labels[0], super.labels[58]);
      super.selectedRow = 0;
      switch(BaseScreen.menuRowMap[super.menuState]) {
      case 0:
         this.drawFrame(graphics, BaseScreen.firstRowY, super.labels[70].length() * BaseScreen.charWidth, BaseScreen.anchor, 0);
         break;
      case 1:
         this.drawFrame(graphics, BaseScreen.firstRowY + BaseScreen.lineHeight, super.labels[71].length() * BaseScreen.charWidth, BaseScreen.anchor, 0);
      }

   }
}
