import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
   private static byte[][] tileTypes = (byte[][])null;
   private static byte[][] tileFlags = (byte[][])null;
   private static byte[][] unitGrid = (byte[][])null;
   private static byte[][] terrainGrid = (byte[][])null;
   private static boolean[] visited = null;
   private static int frameCounter = 0;
   private static byte mapHeight = 0;
   private static byte gameMode2 = 1;
   private static byte stage = 1;
   private static int highestStage = 0;
   private static int bonusPoints2 = 0;
   private static boolean alertShown = false;
   private static byte cellSpacing = 1;
   private static int cursorIndex = 0;
   private static int cursorY = 0;
   private static int entryIndex = 1;
   private static byte cursorRow = 0;
   private static byte level2 = 0;
   private boolean busy = false;
   private static byte mode = 0;
   private byte selectedUnit = -1;
   private static int bonusPoints = 0;
   private static boolean animating2 = true;
   private static byte gameState = 0;
   private static byte selectRow = 0;
   private static byte selectCol = 0;
   private static int pendingValue = 0;
   private static int storedValue = 0;
   private static byte currentStage = 0;
   private static byte tileXPos = 0;
   private static byte tileY = 0;
   private static int scrollX = 0;
   private static int scrollY = 0;
   private static int dragStartX = 0;
   private static int ammoCount = 0;
   private static int animX = 0;
   private static int animY = 0;
   private static int actorType = 0;
   private static int burstCounter = 0;
   private static byte actorIndex = 0;
   private static byte activeUnit = 0;
   private static String message = null;
   private static int bonusCount = 0;
   private static int animTarget = 0;
   private static int animOffset = 0;
   private static byte gameMode = 1;
   private static short bestScore = 0;
   private static boolean playerTurn = true;
   private static int delay = 500000;
   private static boolean idle = true;
   private static int textHeight = 0;
   private static boolean canSubmit = false;
   private static int choice = 0;
   private Image[] tileImages = null;
   private Image cardBack = null;
   private Image introImage = null;
   private Image bulletImage = null;
   private Image bannerImage = null;
   private static int holdTicks = 0;
   private static int animStep = 0;
   private static int lastTick = 0;
   private static int bestTime = 0;
   private static int dragY = 0;

   // Paints the screen that belongs to the canvas' current state.
   private void paintState(Graphics g) {
      // canvasGraphics is pointed at the context passed in, so helpers that draw through it use
      // the current one.
      if (super.canvasGraphics != g) {
         super.canvasGraphics = g;
      }

      // States without a case paint nothing.
      switch(super.screenState) {
         case 0:
            this.paintSplash(super.canvasGraphics);
            return;
         case 1:
            this.drawMenuItems(super.canvasGraphics);
            return;
         case 2:
            // runScript runs each frame before the board layers. The layers then draw back to
            // front in this order, with the timer last so it sits on top.
            this.runScript((byte)0);
            this.drawScene(super.canvasGraphics);
            this.drawSelection(super.canvasGraphics);
            this.scrollView(super.canvasGraphics);
            this.drawBottomBar(super.canvasGraphics);
            this.paintTimer(super.canvasGraphics);
            return;
         case 3:
            this.drawSummary(super.canvasGraphics);
            return;
         case 4:
            this.drawGraph(super.canvasGraphics);
            return;
         case 5:
            this.paintDialog(super.canvasGraphics);
            return;
         case 6:
            this.drawBoard(super.canvasGraphics);
            return;
         case 7:
            this.drawTurn(super.canvasGraphics);
            return;
         case 8:
            // State 8 resets the selection and draws nothing.
            this.resetSelection();
            return;
         case 9:
            this.paintOptionsMenu(super.canvasGraphics);
            return;
         case 10:
            this.drawYesNoPrompt(super.canvasGraphics);
            return;
         case 11:
            this.drawOptionsMenu(super.canvasGraphics);
            return;
         case 12:
            this.drawScrollableList(super.canvasGraphics);
            return;
         case 13:
            this.drawOptionsMenu2(super.canvasGraphics);
            return;
         case 14:
            this.drawAbout(super.canvasGraphics);
            return;
         case 15:
            this.drawScoreScreen(super.canvasGraphics);
            return;
         case 16:
            this.drawStarResult(super.canvasGraphics);
            return;
         case 17:
            this.drawStarCells(super.canvasGraphics);
            return;
         case 18:
            this.drawMenuOptions(super.canvasGraphics);
            return;
         case 19:
            this.drawTwoOptionMenu(super.canvasGraphics);
            return;
         case 20:
            this.drawExitPrompt(super.canvasGraphics);
            return;
         case 21:
            this.drawServerMenu(super.canvasGraphics);
            return;
         case 22:
            this.drawDifficultyMenu(super.canvasGraphics);
            return;
         case 23:
            this.drawSettingsMenu(super.canvasGraphics);
            return;
         case 24:
            this.drawBoard2(super.canvasGraphics);
            return;
         case 25:
            this.paintMainMenu(super.canvasGraphics);
            return;
         case 26:
            this.paintSubMenu(super.canvasGraphics);
            return;
         case 27:
            this.drawMainMenu(super.canvasGraphics);
            return;
         case 28:
            this.drawMessage2(super.canvasGraphics);
            return;
         case 29:
            this.drawModeInfo(super.canvasGraphics);
            return;
         case 30:
            this.updateWalk(super.canvasGraphics);
            return;
         case 31:
            this.updateUnitPath(super.canvasGraphics);
            return;
         case 32:
            this.drawIntro(super.canvasGraphics);
            return;
         case 33:
            this.drawMoveState(super.canvasGraphics);
            return;
         case 34:
            this.drawUnitInfo2(super.canvasGraphics);
            return;
         case 35:
            this.paintMessage(super.canvasGraphics);
            return;
         case 36:
            this.drawHoldPanel(super.canvasGraphics);
            return;
         case 37:
            this.paintHorizontal(super.canvasGraphics);
            return;
         case 38:
            this.paintVertical(super.canvasGraphics);
            return;
         case 39:
            this.drawOptions2(super.canvasGraphics);
            return;
         case 40:
            this.drawMessage3(super.canvasGraphics);
            return;
         case 41:
            this.drawAttack(super.canvasGraphics);
            return;
         case 42:
            this.paintBoard(super.canvasGraphics);
            return;
         case 43:
            this.drawPickup(super.canvasGraphics);
            return;
         case 44:
            this.drawMessageScreen(super.canvasGraphics);
            return;
         case 45:
            this.drawConfirmMenu(super.canvasGraphics);
            return;
         case 46:
            this.drawProgressBars(super.canvasGraphics);
            return;
         case 47:
            this.drawSlots(super.canvasGraphics);
            return;
         case 48:
            this.drawProgressPage(super.canvasGraphics);
            return;
         case 49:
            this.drawProgressSummary(super.canvasGraphics);
            return;
         case 50:
            this.drawScoreInfo(super.canvasGraphics);
            return;
         case 51:
            this.drawStatus2(super.canvasGraphics);
            return;
         case 52:
            this.drawSettings(super.canvasGraphics);
            return;
         case 53:
         // States 53 and 56 share the same screen.
         case 56:
            this.drawUnitInfo(super.canvasGraphics);
            return;
         case 54:
            this.drawLevelSelect(super.canvasGraphics);
            return;
         case 55:
            this.drawBlank(super.canvasGraphics);
            return;
         case 57:
            this.drawStageSummary(super.canvasGraphics);
            return;
         case 58:
            this.drawHelpMenu(super.canvasGraphics);
            return;
         case 59:
            this.drawSplash(super.canvasGraphics);
            return;
         case 60:
            this.drawHudFirst(super.canvasGraphics);
            return;
         case 61:
            this.drawHudSecond(super.canvasGraphics);
            return;
         case 62:
            this.drawHudThird(super.canvasGraphics);
            return;
         case 63:
            this.drawTitleMenu(super.canvasGraphics);
            return;
         case 64:
            this.drawFrame(super.canvasGraphics);
            return;
         case 65:
            this.drawOptions(super.canvasGraphics);
            return;
         case 66:
            this.drawReel(super.canvasGraphics);
            return;
         case 67:
            this.drawMenu(super.canvasGraphics);
            return;
         case 68:
            this.drawNameEntry(super.canvasGraphics);
            return;
         case 69:
            this.drawTextPanel(super.canvasGraphics);
            return;
         case 70:
            this.drawNameList(super.canvasGraphics);
            return;
         case 71:
            this.drawStatus(super.canvasGraphics);
            return;
         case 72:
            this.drawDetail(super.canvasGraphics);
            return;
         case 73:
            this.drawRecordList(super.canvasGraphics);
            return;
         case 74:
            this.drawLevelInfo(super.canvasGraphics);
            return;
         case 75:
            this.drawMessage(super.canvasGraphics);
            return;
         case 76:
            this.drawTitleScreen(super.canvasGraphics);
            return;
         case 77:
            this.drawLevelIntro(super.canvasGraphics);
      }

   }

   // Draws the countdown as m:ss; delay counts frames, 22 of them make one second.
   private void paintTimer(Graphics g) {
      if (gameMode == 3) {
         if (playerTurn) {
            this.prepareScreen(super.font, false);
            // Each paint of this branch takes one frame off delay, so the clock only runs while
            // this branch is painted.
            --delay;
            // The clip is reset to the full 208×208 screen, since the layers painted before this
            // may have left a smaller one.
            g.setClip(0, 0, 208, 208);
            g.setColor(0);
            // The tint switches on once 20 or fewer whole seconds remain, that is delay below 462.
            if (delay / 22 <= 20) {
               this.setTintColor(super.canvasGraphics);
            }

            // cursorCol holds 16777215 while the timer text is drawn and is set back to 0 at the
            // end of every branch that changes it.
            super.cursorCol = 16777215;
            // Only on screen state 2 with tileY at 0 does the text go to the bottom row at y 188.
            // Every other case puts it on the top row at y 0.
            if (tileY == 0 && super.screenState == 2) {
               // Seconds come from delay / 22 and are split into a tens and a units digit so they
               // always show two places. For example, delay 1500 gives 68 seconds, drawn as
               // "1:08".
               this.drawText("" + delay / 22 / 60 + ":" + delay / 22 % 60 / 10 + delay / 22 % 60 % 10, 205, 188, 208, 208, 0, true, 40);
               String label = null;
               int index;
               String[] table;
               if (cursorRow == 0) {
                  table = super.strings;
                  index = 147;
               } else {
                  table = super.strings;
                  index = 148;
               }

               label = table[index];
               this.drawText(label, 3, 188, 208, 208, 0, true, 36);
            } else {
               this.drawText("" + delay / 22 / 60 + ":" + delay / 22 % 60 / 10 + delay / 22 % 60 % 10, 205, 0, 208, 208, 0, true, 24);
               String label = null;
               int index;
               String[] table;
               if (cursorRow == 0) {
                  table = super.strings;
                  index = 147;
               } else {
                  table = super.strings;
                  index = 148;
               }

               label = table[index];
               this.drawText(label, 3, 0, 208, 208, 0, true, 20);
            }

            // Integer division makes this fire once fewer than 22 frames remain, on the same frame
            // the clock first reads 0:00, not at delay 0. Here pending actions are sent before the
            // interval is updated and the turn advances.
            if (delay / 22 <= 0) {
               this.sendPendingActions();
               this.updateInterval();
               this.nextTurn();
            }

            super.cursorCol = 0;
         } else {
            this.prepareScreen(super.font, false);
            g.setClip(0, 0, 208, 208);
            g.setColor(0);
            super.cursorCol = 16777215;
            if (tileY == 0 && super.screenState == 2) {
               this.drawText(super.strings[221], 205, 188, 208, 208, 0, true, 40);
               int index;
               String[] table;
               if (cursorRow == 0) {
                  table = super.strings;
                  index = 147;
               } else {
                  table = super.strings;
                  index = 148;
               }

               String label = table[index];
               this.drawText(label, 3, 188, 208, 208, 0, true, 36);
            } else {
               this.drawText(super.strings[221], 205, 0, 208, 208, 0, true, 24);
               String label = null;
               if (gameMode == 2) {
                  int index;
                  String[] table;
                  if (playerTurn) {
                     table = super.strings;
                     index = 147;
                  } else {
                     table = super.strings;
                     index = 148;
                  }

                  label = table[index];
               } else {
                  int index;
                  String[] table;
                  if (cursorRow == 0) {
                     table = super.strings;
                     index = 147;
                  } else {
                     table = super.strings;
                     index = 148;
                  }

                  label = table[index];
               }

               this.drawText(label, 3, 0, 208, 208, 0, true, 20);
            }

            super.cursorCol = 0;
         }
      } else if (gameMode == 2) {
         this.prepareScreen(super.font, false);
         --delay;
         g.setClip(0, 0, 208, 208);
         g.setColor(0);
         if (delay / 22 <= 20) {
            this.setTintColor(super.canvasGraphics);
         }

         super.cursorCol = 16777215;
         if (tileY == 0 && super.screenState == 2) {
            this.drawText("" + delay / 22 / 60 + ":" + delay / 22 % 60 / 10 + delay / 22 % 60 % 10, 205, 188, 208, 208, 0, true, 40);
            String label = null;
            int index;
            String[] table;
            if (playerTurn) {
               table = super.strings;
               index = 147;
            } else {
               table = super.strings;
               index = 148;
            }

            label = table[index];
            this.drawText(label, 3, 188, 208, 208, 0, true, 36);
         } else {
            this.drawText("" + delay / 22 / 60 + ":" + delay / 22 % 60 / 10 + delay / 22 % 60 % 10, 205, 0, 208, 208, 0, true, 24);
            String label = null;
            int index;
            String[] table;
            if (playerTurn) {
               table = super.strings;
               index = 147;
            } else {
               table = super.strings;
               index = 148;
            }

            label = table[index];
            this.drawText(label, 3, 0, 208, 208, 0, true, 20);
         }

         // Same expiry rule as in mode 3, but the turn advances without sending pending actions.
         if (delay / 22 <= 0) {
            this.updateInterval();
            this.nextTurn();
         }

         super.cursorCol = 0;
      } else if (gameMode <= 1 && alertShown) {
         this.prepareScreen(super.font, false);
         --delay;
         g.setClip(0, 0, 208, 208);
         g.setColor(0);
         if (delay / 22 <= 20) {
            this.setTintColor(super.canvasGraphics);
         }

         super.cursorCol = 16777215;
         if (tileY == 0 && super.screenState == 2) {
            this.drawText("" + delay / 22 / 60 + ":" + delay / 22 % 60 / 10 + delay / 22 % 60 % 10, 205, 188, 208, 208, 0, true, 40);
         } else {
            this.drawText("" + delay / 22 / 60 + ":" + delay / 22 % 60 / 10 + delay / 22 % 60 % 10, 205, 0, 208, 208, 0, true, 24);
         }

         // Fires once fewer than 22 frames remain. canSubmit is cleared before message 36 is
         // shown.
         if (delay / 22 <= 0) {
            canSubmit = false;
            this.showMessage(36);
         }

         super.cursorCol = 0;
      }

   }

   /**
    * Each splash image is painted once. State 0 draws the intro image on white and moves to 1;
    * state 3 draws the second image on black and moves to 4. Any other cursorRow2 value draws
    * nothing.
    */
   private void paintSplash(Graphics g) {
      if (super.cursorRow2 == 0) {
         g.setColor(16777215);
         g.fillRect(0, 0, 208, 208);
         // Anchor 3 centres the image on the screen midpoint (104, 104).
         g.drawImage(this.introImage, 104, 104, 3);
         super.cursorRow2 = 1;
      }

      if (super.cursorRow2 == 3) {
         g.setColor(0);
         g.fillRect(0, 0, 208, 208);
         g.drawImage(this.bulletImage, 104, 104, 3);
         super.cursorRow2 = 4;
      }

   }

   /**
    * Animates actorIndex against activeUnit, using tileX as the tick counter. screenState stays as
    * it is while the animation runs and is set to 2 when it ends.
    */
   private void paintBoard(Graphics g) {
      if (animating2) {
         this.idle = false;
         this.drawScene(g);
         this.drawBottomBar(g);
         if (this.getUnit(this.activeUnit).present) {
            this.drawLinkedSelection(g, this.actorIndex, this.activeUnit);
            this.drawBottomBar(g);
            // While the active unit is present, only the scene and linked selection are drawn for
            // the first 44 ticks after lastTick. This early return leaves screenState unchanged.
            if (this.lastTick + 44 > super.tileX) {
               return;
            }
         }

         g.setClip(0, 0, 208, 208);
         int spriteY = 72;

         // Five banner copies are laid 76 pixels apart, from x -25 to 279. The whole row shifts 38
         // pixels on odd ticks.
         for(int bannerX = -25; bannerX <= 284; bannerX += 76) {
            g.drawImage(this.bannerImage, bannerX - super.tileX % 2 / 1 * 38, 72, 20);
         }

         // map the unit kind to its sprite index
         if (this.getUnit(this.actorIndex).marked) {
            switch(this.getUnit(this.actorIndex).kind) {
               case 9:
                  this.actorType = 7;
                  break;
               case 12:
                  this.actorType = 10;
                  break;
               case 13:
                  this.actorType = 1;
                  break;
               case 14:
                  this.actorType = 3;
                  break;
               case 15:
                  this.actorType = 5;
                  break;
               case 20:
                  this.actorType = 18;
                  break;
               case 23:
                  this.actorType = 21;
                  break;
               case 26:
                  this.actorType = 24;
                  break;
               case 29:
                  this.actorType = 27;
                  break;
               case 32:
                  this.actorType = 30;
            }
         }

         // Kinds missing from these tables, and unmarked units, keep the previous sprite index,
         // because these fields are static and are not reset here.
         if (this.getUnit(this.activeUnit).marked) {
            switch(this.getUnit(this.activeUnit).kind) {
               case 9:
                  this.burstCounter = 7;
                  break;
               case 12:
                  this.burstCounter = 10;
                  break;
               case 13:
                  this.burstCounter = 1;
                  break;
               case 14:
                  this.burstCounter = 3;
                  break;
               case 15:
                  this.burstCounter = 5;
                  break;
               case 20:
                  this.burstCounter = 18;
                  break;
               case 23:
                  this.burstCounter = 21;
                  break;
               case 26:
                  this.burstCounter = 24;
                  break;
               case 29:
                  this.burstCounter = 27;
                  break;
               case 32:
                  this.burstCounter = 30;
            }
         }

         // Sprite indexes 7, 8 and 9 sit 3 pixels lower, at y 91 instead of 88.
         if (this.actorType != 9 && this.actorType != 7 && this.actorType != 8) {
            spriteY += 16;
         } else {
            spriteY += 19;
         }

         // The 32×32 clip exposes one frame of the sprite strip, which is shifted left by that
         // frame's offset.
         g.setClip(69, spriteY, 32, 32);
         // Unit.frameDelays entries are used as a modulus, so a zero entry would throw
         // ArithmeticException. On ticks divisible by the entry the sprite advances a frame;
         // otherwise the current frame offset is reused.
         if (super.tileX % Unit.frameDelays[this.actorType] == 0) {
            g.drawImage(this.tileImages[this.actorType], 69 - Unit.advanceSpriteOffset((byte)this.actorType, true), spriteY, 20);
         } else {
            g.drawImage(this.tileImages[this.actorType], 69 - Unit.spriteOffset(true), spriteY, 20);
         }

         if (this.getUnit(this.actorIndex).marked) {
            // The marker goes at y 88 whatever spriteY turned out to be.
            this.drawUnitMarker(g, this.actorIndex, 69, 88);
         }

         g.setClip(107, 88, 32, 32);
         if (super.tileX % Unit.frameDelays[this.burstCounter] == 0) {
            g.drawImage(this.tileImages[this.burstCounter], 107 - Unit.advanceSpriteOffset((byte)this.burstCounter, false), 88, 20);
         } else {
            g.drawImage(this.tileImages[this.burstCounter], 107 - Unit.spriteOffset(false), 88, 20);
         }

         if (this.getUnit(this.activeUnit).marked) {
            this.drawUnitMarker(g, this.activeUnit, 107, 88);
         }

         // Card frames are clipped to the same 32×32 box as the right-hand sprite.
         g.setClip(107, 88, 32, 32);
         int cardOffset;
         if (this.actorType == 7 || this.actorType == 8 || this.actorType == 9) {
            cardOffset = 99;
         } else {
            cardOffset = 131;
         }

         // The card strip flips between two frames 128 pixels apart every 10 ticks. With
         // cardOffset 131 and tileX 15 it is drawn at x 107 - 131 - 128 = -152.
         g.drawImage(this.cardBack, 107 - cardOffset - super.tileX % 20 / 10 * 128, 88, 20);
         this.animY = 66;
         // The message climbs one pixel per frame from ammoCount up to y 66. Once it gets there,
         // or when there is no message, control returns to screen state 2.
         if (this.message != null && this.ammoCount > this.animY) {
            g.setClip(0, 0, 208, 208);
            g.setFont(super.font);
            int color;
            // The colour alternates every tick, so the text blinks.
            if (super.tileX % 2 == 0) {
               color = 12357140;
            } else {
               color = 7932171;
            }

            g.setColor(color);
            this.drawText(this.message, 145, this.ammoCount--, 208, 208, 0, true, 20);
         } else {
            this.idle = true;
            super.screenState = 2;
         }

         // Hard cap: 88 ticks after lastTick the animation ends even if the message is still
         // scrolling.
         if (this.lastTick + 88 < super.tileX) {
            this.idle = true;
            super.screenState = 2;
         }

      } else {
         // With animating2 off, the animation is skipped and the board screen comes straight back.
         super.screenState = 2;
         this.idle = true;
      }
   }

}
