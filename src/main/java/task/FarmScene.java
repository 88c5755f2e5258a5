/*
 * Runs the farm scene: a tile map pre-rendered once into plotMap, a character moved tile by tile,
 * and a grid of plots whose soil, seed and growth arrays live in game.gameState. update() renders
 * a frame and then, when game.transitionMode is 0, reads keys through handleInput, whose byte
 * result is 1 to stay or another code from handleZoneHit or the pause menu. The mode field ties
 * the parts together: setMode loads a mode's images, handleInput picks modes from keys and plot
 * state, and drawCharacter plays the walk or action animation, returns to mode 0 and, after an
 * action, calls updatePlot. Plot arrays are indexed by map row minus 3 and map column minus 5,
 * matching the 7 by 11 area drawn by drawPlots.
 */
package task;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FarmScene {
   public GameCanvas game;
   /**
    * Character position in screen tiles; drawCharacter multiplies these by GameData.blockSize and
    * gridSize. The map tile under the character is tileRow - mapOffsetY, tileCol - mapOffsetX.
    */
   public int tileRow;
   public int tileCol;
   /**
    * Map scroll in tiles: plotMap is drawn at mapOffsetX * blockSize, mapOffsetY * gridSize.
    * moveCharacter scrolls back only while an offset is below 0 and forward only while the map
    * still extends past the screen, so from a start at 0 the offsets stay at 0 or below.
    */
   public int mapOffsetY = 0;
   public int mapOffsetX = 0;
   /**
    * Map tile last stored by a successful targetInRect; updatePlot and the confirm handling index
    * the plot arrays with targetRow - 3 and targetCol - 5. It keeps its value while the seed panel
    * is open, so the panel's confirm acts on the plot that opened it.
    */
   public int targetRow = 0;
   public int targetCol = 0;
   /**
    * Scene mode: 0 idle, 1 walking, 2 to 6 a tool or harvest animation with an effect overlay, 7
    * the seed panel. Every change goes through setMode so the matching images are loaded.
    */
   private byte mode;
   public Image tileSheet;
   public Image charSheet;
   public Image plotMap;
   public Image[] plantImages = new Image[6];
   public Image[] seedImages = new Image[6];
   public Image actionOverlay;
   public Image seedHighlight;
   public Image pieceImage;
   /**
    * Passed to moveCharacter as boundsX and boundsY: when the character stands on row startX or
    * column startY and the map can still scroll that way, the map moves instead of the character.
    */
   public int startX = 3;
   public int startY = 3;
   public byte facing = 0;
   /**
    * The idle frame index is (tickCount % 12) / animDivisor / animStep. Walking sheet: divisor 4
    * and step 1 give 0, 1, 2 over 12 ticks for its three columns; action sheet: divisor 3 and step
    * 2 give 0 or 1 for its two columns.
    */
   public int animStep;
   public int animDivisor;
   public int charScreenX;
   public int charScreenY;
   public int animTick = 0;
   public int effectX;
   public int effectY;
   /**
    * Pixel shift for the walk animation. The tile position changes at once, so the sprite is drawn
    * moveOffset back toward the old tile and closes in by moveStep every two ticks: moving up, the
    * vertical shift is 16, 16, 11, 11, 6, 6 over the six walk ticks.
    */
   public int moveOffset = 0;
   public int moveStep = 0;
   /**
    * Exit zones as {row, column, row span, column span} in map tiles. handleZoneHit treats zones 0
    * and 3 as vertical strips at one column and zones 1 and 2 as horizontal strips at one row.
    */
   public int[][] navRects = new int[][]{{0, 0, 3, 1}, {0, 16, 1, 3}, {12, 15, 1, 4}, {10, 0, 3, 1}};
   public int charFrameHeight;
   public int charFrameWidth;
   public int effectFrameHeight;
   public int effectFrameWidth;
   public String[] plantNames = new String[]{"破碎的羽毛", "草籽", "米饭", "火苗", "蟠桃核", "葡萄籽"};
   public int selectedIndex = 0;
   /**
    * Seed panel layout, each row {x, y, width}: rows 0 to 2 are the image, name and count columns,
    * row 3 the scroll bar.
    */
   public int[][] panelLayout = new int[][]{{16, 28, 34}, {58, 28, 40}, {104, 28, 44}, {152, 28, 12}};
   /**
    * Number of seeds the panel lists; the scroll bar gives each 60 / seedCount pixels, 10 for six.
    */
   public int seedCount = 6;
   public Image background;
   public Graphics backBufferGraphics;
   public Graphics mapGraphics;

   /**
    * Restores position, scroll and facing from game.stepCount, stepSize, gridY, gridX and
    * sceneChangeCode, the same kind of fields handleZoneHit writes before leaving. It then renders
    * every tile of GameData.tileMap once into plotMap, so each frame draws the terrain with a
    * single drawImage.
    */
   public FarmScene(GameCanvas game) {
      this.game = game;
      this.tileRow = this.game.stepCount;
      this.tileCol = this.game.stepSize;
      this.mapOffsetY = this.game.gridY;
      this.mapOffsetX = this.game.gridX;
      this.facing = this.game.sceneChangeCode;

      try {
         this.tileSheet = Image.createImage("/res/map.png");
         // plotMap covers the whole tile map: columns times blockSize wide, rows times gridSize
         // tall.
         this.plotMap = Image.createImage(GameData.tileMap[0].length * GameData.blockSize, GameData.tileMap.length * GameData.gridSize);
         this.setMode((byte)0);
         this.pieceImage = Image.createImage("/res/piece.png");
         this.mapGraphics = this.plotMap.getGraphics();

         // Tile ids must be 1 or more, since positions[id - 1] gives the source corner in
         // tileSheet; an exception here is caught and leaves the rest of the map undrawn.
         for(int r = 0; r < GameData.tileMap.length; ++r) {
            for(int c = 0; c < GameData.tileMap[r].length; ++c) {
               GraphicsUtil.drawClippedImage(this.mapGraphics, this.tileSheet, GameData.positions[GameData.tileMap[r][c] - 1][0], GameData.positions[GameData.tileMap[r][c] - 1][1], GameData.blockSize * c, GameData.gridSize * r, GameData.blockSize, GameData.gridSize);
            }
         }
      }
      catch (Exception e) {
         e.printStackTrace();
      }

      // Outside the try block, so plant images load even when the map setup above failed.
      this.loadPlantImages();
   }

   // Applies the selected tool (tool[0]) to the plot at the given tile once the action animation ends.
   private void updatePlot(int r, int c) {
      // soil holds the soil state, seeds the seed id (0 = none, 1 to 6), and growth the growth
      // counter. The tool branches need distinct tool[0] values, so at most one fires. The ripe
      // check below then sees the updated cell.
      if (this.game.gameState.soil[r - 3][c - 5] == 0 && this.game.gameState.tool[0] == 1) {
         this.game.gameState.soil[r - 3][c - 5] = 2;
      }
      if ((this.game.gameState.soil[r - 3][c - 5] == 1 || this.game.gameState.soil[r - 3][c - 5] == 4) && this.game.gameState.tool[0] == 0) {
         this.game.gameState.soil[r - 3][c - 5] = 0;
      }
      if (this.game.gameState.soil[r - 3][c - 5] == 2 && this.game.gameState.tool[0] == 2) {
         this.game.gameState.soil[r - 3][c - 5] = 3;
      }
      // Planting needs soil 2, an empty cell and a positive count for the seed selected in the
      // panel. Rows of seedCounts hold {seed id, count}: the id goes into seeds and the count
      // drops by one.
      if (this.game.gameState.soil[r - 3][c - 5] == 2 && this.game.gameState.tool[0] == 3 && this.game.gameState.seeds[r - 3][c - 5] == 0 && this.game.gameState.seedCounts[this.selectedIndex][1] > 0) {
         this.game.gameState.seeds[r - 3][c - 5] = this.game.gameState.seedCounts[this.selectedIndex][0];
         if (this.game.gameState.seedCounts[this.selectedIndex][1] > 0) {
            --this.game.gameState.seedCounts[this.selectedIndex][1];
         }
      }
      // growth equal to layouts[seed][2] means ripe. Harvesting counts the crop, moves growth one
      // past ripe, and returns the soil to 2.
      if (this.game.gameState.seeds[this.targetRow - 3][this.targetCol - 5] != 0 && this.game.gameState.growth[this.targetRow - 3][this.targetCol - 5] == GameData.layouts[this.game.gameState.seeds[this.targetRow - 3][this.targetCol - 5]][2]) {
         // foodCounts is indexed by seed id - 1. Example: if layouts[s][2] is 5, a harvest at
         // growth 5 leaves growth 6, which drawPlots shows with the last plant frame until growth
         // passes 6 and, unless usedCells marks it, the cell is cleared.
         ++this.game.gameState.foodCounts[this.game.gameState.seeds[r - 3][c - 5] - 1][0];
         ++this.game.gameState.growth[r - 3][c - 5];
         this.game.gameState.soil[r - 3][c - 5] = 2;
      }
   }

   // Turns toward the requested direction first; only when already facing it does the character step or the map scroll.
   private void moveCharacter(byte currentFacing, byte desiredDir, int boundsX, int boundsY, int row, int col, int mapY, int mapX, int cols, int rows) {
      // Parameters are copies of the fields and are written back only at the end. Direction 0
      // decreases the row, 2 increases it, 1 increases the column and 3 decreases it; cols and
      // rows are the column and row limits from game.cellWidth and cellHeight.
      this.facing = currentFacing;
      if (this.facing != desiredDir) {
         this.facing = desiredDir;
         return;
      }

      // Mode 1 is set even when the step below is blocked or the map scrolls, so the walk
      // animation still plays its six ticks in place.
      this.setMode((byte)1);

      // Walking is allowed onto a tile outside the plot area, or onto a plot whose soil is neither
      // 1 nor 4 and whose growth is 0. Each targetInRect call also stores the adjacent tile in
      // targetRow and targetCol.
      if (this.mode == 1 && (!this.targetInRect(this.facing, row, col, new IntQuad(5, 3, 11, 7)) || this.targetInRect(this.facing, row, col, new IntQuad(5, 3, 11, 7)) && this.game.gameState.soil[this.targetRow - 3][this.targetCol - 5] != 1 && this.game.gameState.soil[this.targetRow - 3][this.targetCol - 5] != 4 && this.game.gameState.growth[this.targetRow - 3][this.targetCol - 5] == 0)) {
         switch(this.facing) {
         case 0:
            if (row > 0) {
               // On the scroll row, with the map not yet back at offset 0, the map moves instead
               // of the character; moveOffset stays 0 so the sprite does not slide.
               if (row == boundsX && 0 > mapY) {
                  ++mapY;
               } else {
                  this.moveOffset = 16;
                  this.moveStep = -5;
                  --row;
               }
            }
            break;
         case 1:
            if (col < cols - 1) {
               // Example: cols 11, a map 20 columns wide and mapX 0 on the scroll column: 11 < 20,
               // so mapX becomes -1, and so on until at -9 the test 11 < 11 fails and the
               // character walks on toward column cols - 1.
               if (col == boundsY && cols < mapX + GameData.tileMap[0].length) {
                  --mapX;
               } else {
                  this.moveOffset = -16;
                  this.moveStep = 5;
                  ++col;
               }
            }
            break;
         case 2:
            if (row < rows - 1) {
               if (row == boundsX && rows < mapY + GameData.tileMap.length) {
                  --mapY;
               } else {
                  this.moveOffset = -16;
                  this.moveStep = 5;
                  ++row;
               }
            }
            break;
         case 3:
            if (col > 0) {
               if (col == boundsY && 0 > mapX) {
                  ++mapX;
               } else {
                  this.moveOffset = 16;
                  this.moveStep =  -5;
                  --col;
               }
            }
         }
      }

      this.tileRow = row;
      this.tileCol = col;
      this.mapOffsetY = mapY;
      this.mapOffsetX = mapX;
   }

   /**
    * Every mode change reloads images through loadModeImages, even to the same mode, dropping the
    * previous character sheet, overlay and panel background.
    */
   private void setMode(byte b) {
      this.mode = b;
      this.loadModeImages(this.mode);
   }

   /**
    * Checks whether the character's map tile lies in an exit zone and, if so, prepares
    * game.stepCount, stepSize and sceneChangeCode and returns 7, 8, 9 or 10; otherwise returns 1.
    * Example: tileRow 1, tileCol 0 with both offsets 0 is map tile (1, 0), inside zone 0's rows 0
    * to 2 at column 0, so it returns 7.
    */
   private byte handleZoneHit(int tileRow, int tileCol, int[][] zones, int mapOffsetY, int mapOffsetX) {
      for(int i = 0; i < zones.length; ++i) {
         // Vertical test: row within the zone's row span and column equal to its column; only
         // zones 0 and 3 act on it.
         if (tileRow - mapOffsetY >= zones[i][0] && tileRow - mapOffsetY < zones[i][0] + zones[i][2] && tileCol - mapOffsetX == zones[i][1]) {
            if (i == 0) {
               this.game.stepCount = 81;
               this.game.stepSize = GameData.screenHeight - 18 - 32;
               this.game.sceneChangeCode = 0;
               return 7;
            }
            // Depending on facing, the scene's own tileRow or tileCol steps one tile back against
            // the move that entered the zone.
            if (i == 3) {
               if (this.facing == 3) {
                  this.tileCol = tileCol + 1;
               }

               if (this.facing == 2) {
                  this.tileRow = tileRow - 1;
               }

               // setMode(0) comes first so charFrameWidth and charFrameHeight are the walking
               // sheet's when the entry position is computed.
               this.setMode((byte)0);
               this.game.sceneChangeCode = 3;
               this.game.stepCount = GameData.screenWidth - this.charFrameWidth - 20;
               this.game.stepSize = GameData.screenHeight - this.charFrameHeight >> 1;
               return 9;
            }
         }

         // Horizontal test: column within the zone's column span and row equal to its row; only
         // zones 1 and 2 act on it.
         if (tileCol - mapOffsetX >= zones[i][1] && tileCol - mapOffsetX < zones[i][1] + zones[i][3] && tileRow - mapOffsetY == zones[i][0]) {
            if (i == 1) {
               if (this.facing == 1) {
                  this.tileCol = tileCol - 1;
               }

               if (this.facing == 0) {
                  this.tileRow = tileRow + 1;
               }

               this.setMode((byte)0);
               this.game.stepCount = 26;
               this.game.stepSize = GameData.screenHeight - 5 - 32;
               this.game.sceneChangeCode = 0;
               return 8;
            }

            if (i == 2) {
               if (this.facing == 1) {
                  this.tileCol = tileCol - 1;
               }

               if (this.facing == 2) {
                  this.tileRow = tileRow - 1;
               }

               this.setMode((byte)0);
               this.game.stepCount = 35;
               this.game.stepSize = GameData.screenHeight - 32 - 32;
               this.game.sceneChangeCode = 0;
               return 10;
            }
         }
      }

      return 1;
   }

   /**
    * Tests the tile adjacent in direction dir, converted to map coordinates, against bounds. Rows
    * are compared with y and height, columns with x and width. On a hit it stores that tile in
    * targetRow and targetCol.
    */
   private boolean targetInRect(byte dir, int tileRow, int tileCol, IntQuad bounds) {
      // Example: dir 0, tileRow 5, tileCol 8, mapOffsetY -2, mapOffsetX 0 checks map tile (6, 8).
      if (dir == 0 && tileRow - this.mapOffsetY - 1 >= bounds.y && tileRow - this.mapOffsetY - 1 < bounds.y + bounds.height && tileCol - this.mapOffsetX >= bounds.x && tileCol - this.mapOffsetX < bounds.x + bounds.width) {
         this.targetRow = tileRow - this.mapOffsetY - 1;
         this.targetCol = tileCol - this.mapOffsetX;
         return true;
      } else if (dir == 2 && tileRow - this.mapOffsetY + 1 >= bounds.y && tileRow - this.mapOffsetY + 1 < bounds.y + bounds.height && tileCol - this.mapOffsetX >= bounds.x && tileCol - this.mapOffsetX < bounds.x + bounds.width) {
         this.targetRow = tileRow - this.mapOffsetY + 1;
         this.targetCol = tileCol - this.mapOffsetX;
         return true;
      } else if (dir == 3 && tileRow - this.mapOffsetY >= bounds.y && tileRow - this.mapOffsetY < bounds.y + bounds.height && tileCol - this.mapOffsetX - 1 >= bounds.x && tileCol - this.mapOffsetX - 1 < bounds.x + bounds.width) {
         this.targetRow = tileRow - this.mapOffsetY;
         this.targetCol = tileCol - this.mapOffsetX - 1;
         return true;
      } else if (dir == 1 && tileRow - this.mapOffsetY >= bounds.y && tileRow - this.mapOffsetY < bounds.y + bounds.height && tileCol - this.mapOffsetX + 1 >= bounds.x && tileCol - this.mapOffsetX + 1 < bounds.x + bounds.width) {
         this.targetRow = tileRow - this.mapOffsetY;
         this.targetCol = tileCol - this.mapOffsetX + 1;
         return true;
      } else {
         return false;
      }
   }

   public final void releaseImages() {  // Scene teardown: terrain, overlays and seed images are cleared, followed by a GC hint.
      this.plotMap = null;
      this.tileSheet = null;
      this.charSheet = null;
      this.actionOverlay = null;
      this.pieceImage = null;
      this.seedHighlight = null;

      int i;
      for(i = 0; i < this.plantImages.length; ++i) {
         this.plantImages[i] = null;
      }

      for(i = 0; i < this.seedImages.length; ++i) {
         this.seedImages[i] = null;
      }

      // System.gc is only a request; the images are reclaimed once nothing else references them.
      System.gc();
   }

   /**
    * Processes one frame of keys and returns the scene code: 1 to stay, a zone code after a step,
    * or 2 from the pause menu.
    */
   private byte handleInput() {
      if (this.game.showingText) {
         // While a text box shows, only these three key flags are handled; any of them closes the
         // text and clears both captions.
         if (this.game.takeKeyFlag(131072, true) || this.game.takeKeyFlag(4096, true) || this.game.takeKeyFlag(32, true)) {
            this.game.showingText = false;
            this.game.setCaptions("", "");
            return 1;
         }
         else return 1;
      } else {
         // Movement only in idle mode with no pause menu. Each direction is tested with two key
         // flags, in the order direction 0, 2, 3, then 1, and the first match wins.
         if (this.mode == 0 && !this.game.resumedFromPause) {
            if (!this.game.takeKeyFlag(1024, false) && !this.game.takeKeyFlag(4, false)) {
               if (!this.game.takeKeyFlag(16384, false) && !this.game.takeKeyFlag(256, false)) {
                  if (!this.game.takeKeyFlag(2048, false) && !this.game.takeKeyFlag(16, false)) {
                     if (this.game.takeKeyFlag(8192, false) || this.game.takeKeyFlag(64, false)) {
                           // Returning straight after the move means the confirm and menu keys
                           // below wait for a later frame.
                           this.moveCharacter(this.facing, (byte)1, this.startX, this.startY, this.tileRow, this.tileCol, this.mapOffsetY, this.mapOffsetX, this.game.cellWidth, this.game.cellHeight);
                           return this.handleZoneHit(this.tileRow, this.tileCol, this.navRects, this.mapOffsetY, this.mapOffsetX);
                     }
                     else if (this.game.takeKeyFlag(32768, true)) {  // Cycle the selected tool.
                        // Tools cycle 0, 1, 2, 3, then back to 0.
                        this.game.gameState.tool[0] = (this.game.gameState.tool[0] + 1) % 4;
                     }
                  } else {
                        this.moveCharacter(this.facing, (byte)3, this.startX, this.startY, this.tileRow, this.tileCol, this.mapOffsetY, this.mapOffsetX, this.game.cellWidth, this.game.cellHeight);
                        return this.handleZoneHit(this.tileRow, this.tileCol, this.navRects, this.mapOffsetY, this.mapOffsetX);
                  }
               } else {
                  this.moveCharacter(this.facing, (byte)2, this.startX, this.startY, this.tileRow, this.tileCol, this.mapOffsetY, this.mapOffsetX, this.game.cellWidth, this.game.cellHeight);
                  return this.handleZoneHit(this.tileRow, this.tileCol, this.navRects, this.mapOffsetY, this.mapOffsetX);
               }
            } else {
                  this.moveCharacter(this.facing, (byte)0, this.startX, this.startY, this.tileRow, this.tileCol, this.mapOffsetY, this.mapOffsetX, this.game.cellWidth, this.game.cellHeight);
                  return this.handleZoneHit(this.tileRow, this.tileCol, this.navRects, this.mapOffsetY, this.mapOffsetX);
            }

         } else if (this.game.resumedFromPause || this.mode == 7) {
            // In the pause menu or seed panel the two vertical key pairs cycle the list with
            // wrap-around; both lists move if both are open. Adding length - 1 keeps the remainder
            // non-negative: with three items, index 0 goes to 2.
            if (this.game.takeKeyFlag(1024, true) || this.game.takeKeyFlag(4, true)) {
                  if (this.game.resumedFromPause) {
                     this.game.menuIndex = (this.game.menuIndex + (this.game.menuItems.length - 1)) % this.game.menuItems.length;
                  }

                  if (this.mode == 7) {
                     // Adding 5 steps back through the six seeds, so 0 wraps to 5.
                     this.selectedIndex = (this.selectedIndex + 5) % 6;
                  }
            }

            if (this.game.takeKeyFlag(16384, true) || this.game.takeKeyFlag(256, true)) {
                  if (this.game.resumedFromPause) {
                     this.game.menuIndex = (this.game.menuIndex + 1) % this.game.menuItems.length;
                  }

                  if (this.mode == 7) {
                     this.selectedIndex = (this.selectedIndex + 1) % 6;
                  }
            }
         }

         // Outside the menu, confirm either closes the seed panel or starts an action on the faced
         // plot; inside it runs the selected menu entry.
         if (this.game.takeKeyFlag(131072, true) || this.game.takeKeyFlag(4096, true) || this.game.takeKeyFlag(32, true)) {
            if (!this.game.resumedFromPause) {
               if (this.mode == 7) {
                  // Closing the panel plays the planting animation (mode 4) only if the stored
                  // target has soil 2 and no seed; otherwise it goes back to idle.
                  this.setMode((byte)(this.game.gameState.soil[this.targetRow - 3][this.targetCol - 5] == 2 && this.game.gameState.seeds[this.targetRow - 3][this.targetCol - 5] == 0 ? 4 : 0));
               } else if (this.mode != 7 && this.targetInRect(this.facing, this.tileRow, this.tileCol, new IntQuad(5, 3, 11, 7))) {
                  // A ripe plot is harvested (mode 6) whatever tool is selected; a faced tile
                  // outside the plot area starts nothing.
                  if (this.game.gameState.seeds[this.targetRow - 3][this.targetCol - 5] != 0 && this.game.gameState.growth[this.targetRow - 3][this.targetCol - 5] == GameData.layouts[this.game.gameState.seeds[this.targetRow - 3][this.targetCol - 5]][2]) {
                        this.setMode((byte)6);
                  } else {
                     if (this.game.gameState.tool[0] == 0) {
                        this.setMode((byte)2);
                     }

                           if (this.game.gameState.tool[0] == 1) {
                              this.setMode((byte)3);
                           }

                           if (this.game.gameState.tool[0] == 2) {
                              this.setMode((byte)5);
                           }

                           if (this.game.gameState.tool[0] == 3) {
                              // Tool 3 opens the seed panel on an empty plot with soil 2;
                              // elsewhere it plays mode 4, whose later updatePlot call changes
                              // nothing for tool 3.
                              this.setMode((byte)(this.game.gameState.soil[this.targetRow - 3][this.targetCol - 5] == 2 && this.game.gameState.seeds[this.targetRow - 3][this.targetCol - 5] == 0 ? 7 : 4));
                           }
                  }
               }
            } else {
               // Entry 0 closes the menu, 1 toggles music, 2 closes the menu, resets its index and
               // returns 2.
               switch(this.game.menuIndex) {
               case 0:
                  this.game.resumedFromPause = false;
                  break;
               case 1:
                  this.game.gameState.musicOn = !this.game.gameState.musicOn;
                  break;
               case 2:
                  this.game.resumedFromPause = false;
                  this.game.menuIndex = 0;
                  return 2;
               }
            }
         }

         // This key toggles the pause menu, except in the seed panel, where it closes the panel
         // instead.
         if (this.game.takeKeyFlag(262144, true)) {
            if (this.mode != 7) {
               this.game.resumedFromPause = !this.game.resumedFromPause;
            } else {
               this.setMode((byte)0);
            }
         }

         return 1;
      }
   }

   /**
    * Draws the seed panel over the scene: the prebuilt background, a scroll bar with a band at the
    * selection, a header, and a three-row window onto the seeds with images, names and counts.
    * Rows are 18 pixels high, starting 18 below each column's y.
    */
   private void drawSeedPanel() {
      this.game.frameGraphics.drawImage(this.background, 0, 0, 0);
      GraphicsUtil.drawClippedImage(this.game.frameGraphics, this.game.arrowImage, 0, 3, this.panelLayout[3][0], this.panelLayout[3][1], 14, 8);
      this.game.frameGraphics.setColor(10252601);
      this.game.frameGraphics.drawRect(this.panelLayout[3][0], this.panelLayout[3][1] + 9, this.panelLayout[3][2], 62);
      this.game.frameGraphics.setColor(16766909);
      // The band moves 60 / seedCount pixels per seed: with six seeds, selection 4 sits 50 pixels
      // below the bar's top plus 10.
      this.game.frameGraphics.fillRect(this.panelLayout[3][0] + 2, this.panelLayout[3][1] + 10 + 60 / this.seedCount * this.selectedIndex, this.panelLayout[3][2] - 2, 60 / this.seedCount);
      GraphicsUtil.drawClippedImage(this.game.frameGraphics, this.game.arrowImage, 14, 3, this.panelLayout[3][0], this.panelLayout[3][1] + 72, 14, 8);
      int showCount = 3 < this.seedCount ? 3 : this.seedCount;
      GraphicsUtil.drawOutlinedString(this.game.frameGraphics, 0, 16777164, "选 择 种 子", GameData.screenWidth >> 1, GameData.borderSizes[0], 17);
      this.game.frameGraphics.setColor(16777215);
      // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so each x is a column's centre.
      this.game.frameGraphics.drawString("种子名称", this.panelLayout[1][0] + this.panelLayout[1][2] / 2, this.panelLayout[1][1], 17);
      this.game.frameGraphics.drawString("数量", this.panelLayout[2][0] + this.panelLayout[2][2] / 2, this.panelLayout[2][1], 17);
      this.game.frameGraphics.setColor(16766909);
      // Three seeds are shown at a time; once the selection passes the third row the list scrolls.
      if (this.selectedIndex < 3) {
         // The highlight follows the selection in rows 0 to 2; past that it stays in the third row
         // (36 = 2 * 18) and the list scrolls under it.
         this.game.frameGraphics.fillRect(this.panelLayout[0][0] + (this.panelLayout[0][2] - 20) / 2, 18 * this.selectedIndex + this.panelLayout[0][1] + 18, 20, 18);
      } else {
         this.game.frameGraphics.fillRect(this.panelLayout[0][0] + (this.panelLayout[0][2] - 20) / 2, 36 + this.panelLayout[0][1] + 18, 20, 18);
      }

      // From selection 3 on, the window shows seeds selectedIndex - 2 to selectedIndex; at
      // selection 5 that is 3, 4 and 5.
      for(int i = 0; i < showCount; ++i) {
         if (this.selectedIndex < 3) {
            this.game.frameGraphics.drawImage(this.seedImages[i], this.panelLayout[0][0] + this.panelLayout[0][2] / 2, 18 * i + this.panelLayout[0][1] + (18 - this.seedImages[i].getHeight()) / 2 + 18, 17);
            this.game.frameGraphics.drawString(this.plantNames[i], this.panelLayout[1][0] + this.panelLayout[1][2] / 2, 18 * i + this.panelLayout[1][1] + (18 - GameData.fontHeight) / 2 + 18, 17);
            this.game.frameGraphics.drawString("" + this.game.gameState.seedCounts[i][1], this.panelLayout[2][0] + this.panelLayout[2][2] / 2, 18 * i + this.panelLayout[2][1] + (18 - GameData.fontHeight) / 2 + 18, 17);
         } else {
            this.game.frameGraphics.drawImage(this.seedImages[this.selectedIndex - 2 + i], this.panelLayout[0][0] + this.panelLayout[0][2] / 2, 18 * i + this.panelLayout[0][1] + (18 - this.seedImages[this.selectedIndex - 2 + i].getHeight()) / 2 + 18, 17);
            this.game.frameGraphics.drawString(this.plantNames[this.selectedIndex - 2 + i], this.panelLayout[1][0] + this.panelLayout[1][2] / 2, 18 * i + this.panelLayout[1][1] + (18 - GameData.fontHeight) / 2 + 18, 17);
            this.game.frameGraphics.drawString("" + this.game.gameState.seedCounts[this.selectedIndex - 2 + i][1], this.panelLayout[2][0] + this.panelLayout[2][2] / 2, 18 * i + this.panelLayout[2][1] + (18 - GameData.fontHeight) / 2 + 18, 17);
         }
      }

      // Corner icons cut from backOkImage, placed 14 pixels above the bottom border at the left
      // and right edges.
      GraphicsUtil.drawClippedImage(this.game.frameGraphics, this.game.backOkImage, 14, 0, GameData.borderSizes[2], this.background.getHeight() - GameData.borderSizes[1] - 14, 12, 14);
      GraphicsUtil.drawClippedImage(this.game.frameGraphics, this.game.backOkImage, 0, 0, GameData.screenWidth - GameData.borderSizes[2] - 13, this.background.getHeight() - GameData.borderSizes[1] - 14, 14, 14);
   }

   /**
    * Draws the scrolled terrain, then each of the 7 by 11 plot cells at screen tile (r + 3 +
    * mapOffsetY, c + 5 + mapOffsetX). It also writes game state: a crop grown past its last shown
    * stage is cleared here.
    */
   private void drawPlots() {
      this.game.frameGraphics.drawImage(this.plotMap, this.mapOffsetX * GameData.blockSize, this.mapOffsetY * GameData.gridSize, 0);

      for(int r = 0; r < 7; ++r) {
         for(int c = 0; c < 11; ++c) {
            if (this.game.gameState.soil[r][c] != 0) {
               // Soil 4 uses pieceImage; other nonzero soil states pick column soil * blockSize in
               // the first row of tileSheet.
               if (this.game.gameState.soil[r][c] == 4) {
                  this.game.frameGraphics.drawImage(this.pieceImage, (c + 5 + this.mapOffsetX) * GameData.blockSize, (r + 3 + this.mapOffsetY) * GameData.gridSize, 0);
               } else {
                  GraphicsUtil.drawClippedImage(this.game.frameGraphics, this.tileSheet, this.game.gameState.soil[r][c] * GameData.blockSize, 0, (c + 5 + this.mapOffsetX) * GameData.blockSize, (r + 3 + this.mapOffsetY) * GameData.gridSize, GameData.blockSize, GameData.gridSize);
               }
            }

            if (this.game.gameState.seeds[r][c] != 0) {
               // Stages come from layouts[seed]: below [0] the seed sprite, from [0] up to [2]
               // plant frame x 0, at [2] the ripe frame x 16, at [2] + 1 the frame x 32. With [0]
               // 2 and [2] 5, growth 1 shows the seed, 3 the young plant, 5 ripe and 6 the last
               // frame.
               if (this.game.gameState.growth[r][c] < GameData.layouts[this.game.gameState.seeds[r][c]][0]) {
                  this.game.frameGraphics.drawImage(this.seedHighlight, (c + 5 + this.mapOffsetX) * GameData.blockSize + (GameData.blockSize - this.seedHighlight.getWidth()) / 2, (r + 3 + this.mapOffsetY) * GameData.gridSize + (GameData.gridSize - this.seedHighlight.getHeight()) / 2, 0);
               } else if (this.game.gameState.growth[r][c] >= GameData.layouts[this.game.gameState.seeds[r][c]][0] && this.game.gameState.growth[r][c] < GameData.layouts[this.game.gameState.seeds[r][c]][2]) {
                  GraphicsUtil.drawClippedImage(this.game.frameGraphics, this.plantImages[this.game.gameState.seeds[r][c] - 1], 0, 0, (c + 5 + this.mapOffsetX) * GameData.blockSize, (r + 3 + this.mapOffsetY) * GameData.gridSize, GameData.blockSize, GameData.gridSize);
               } else if (this.game.gameState.growth[r][c] == GameData.layouts[this.game.gameState.seeds[r][c]][2]) {
                  GraphicsUtil.drawClippedImage(this.game.frameGraphics, this.plantImages[this.game.gameState.seeds[r][c] - 1], 16, 0, (c + 5 + this.mapOffsetX) * GameData.blockSize, (r + 3 + this.mapOffsetY) * GameData.gridSize, GameData.blockSize, GameData.gridSize);
               } else if (this.game.gameState.growth[r][c] == GameData.layouts[this.game.gameState.seeds[r][c]][2] + 1 || this.game.usedCells[r][c]) {
                  GraphicsUtil.drawClippedImage(this.game.frameGraphics, this.plantImages[this.game.gameState.seeds[r][c] - 1], 32, 0, (c + 5 + this.mapOffsetX) * GameData.blockSize, (r + 3 + this.mapOffsetY) * GameData.gridSize, GameData.blockSize, GameData.gridSize);
               } else if (this.game.gameState.growth[r][c] > GameData.layouts[this.game.gameState.seeds[r][c]][2] + 1) {
                  this.game.gameState.seeds[r][c] = 0;
                  this.game.gameState.growth[r][c] = 0;
                  this.game.gameState.soil[r][c] = 0;
               }
            }
         }
      }

   }

   /**
    * Draws the action effect and the character and advances both animations, so each render call
    * is one animation tick. Actions finish after 12 ticks, walking after 6.
    */
   private void drawCharacter() {
      // Only modes 2 to 6 load an overlay, so this branch runs during tool and harvest actions.
      // The effect sits on the tile next to the character in the facing direction.
      if (this.actionOverlay != null) {
         ++this.animTick;
         if (this.facing == 0) {
            this.effectX = this.tileCol * GameData.blockSize + (GameData.blockSize - this.effectFrameWidth) / 2;
            this.effectY = (this.tileRow - 1) * GameData.gridSize + (GameData.gridSize - this.effectFrameHeight);
         }

         if (this.facing == 2) {
            this.effectX = this.tileCol * GameData.blockSize + (GameData.blockSize - this.effectFrameWidth) / 2;
            this.effectY = (this.tileRow + 1) * GameData.gridSize + (GameData.gridSize - this.effectFrameHeight);
         }

         if (this.facing == 3) {
            this.effectX = (this.tileCol - 1) * GameData.blockSize + (GameData.blockSize - this.effectFrameWidth) / 2;
            this.effectY = this.tileRow * GameData.gridSize + (GameData.gridSize - this.effectFrameHeight);
         }

         if (this.facing == 1) {
            this.effectX = (this.tileCol + 1) * GameData.blockSize + (GameData.blockSize - this.effectFrameWidth) / 2;
            this.effectY = this.tileRow * GameData.gridSize + (GameData.gridSize - this.effectFrameHeight);
         }

         // (tickCount % 12) / 4 picks one of the three effect frames stacked vertically.
         GraphicsUtil.drawClippedImage(this.game.frameGraphics, this.actionOverlay, 0, (int)(this.game.tickCount % 12L) / 4 * this.effectFrameHeight, this.effectX, this.effectY, this.effectFrameWidth, this.effectFrameHeight);
         // setMode(0) clears the overlay and restores the walking sheet before the character is
         // drawn below; only then does updatePlot change the plot, using the stored target and the
         // current tool.
         if (this.animTick == 12) {
            this.setMode((byte)0);
            this.animTick = 0;
            this.updatePlot(this.targetRow, this.targetCol);
         }
      }

      // The sprite is centred across the tile and bottom-aligned to it, so taller frames rise
      // above the tile.
      this.charScreenX = this.tileCol * GameData.blockSize + (GameData.blockSize - this.charFrameWidth) / 2;
      this.charScreenY = this.tileRow * GameData.gridSize + (GameData.gridSize - this.charFrameHeight);
      if (this.mode == 1) {  // The walk animation advances with animTick rather than the global tick count.
         if (this.facing == 0) {
            GraphicsUtil.drawClippedImage(this.game.frameGraphics, this.charSheet, GameData.animFrames[this.facing][0][this.animTick % 6 / 2] * this.charFrameWidth, this.facing * this.charFrameHeight, this.charScreenX, this.charScreenY + this.moveOffset + this.moveStep * (this.animTick % 6 / 2), this.charFrameWidth, this.charFrameHeight);
         }

         if (this.facing == 2) {
            GraphicsUtil.drawClippedImage(this.game.frameGraphics, this.charSheet, GameData.animFrames[this.facing][0][this.animTick % 6 / 2] * this.charFrameWidth, this.facing * this.charFrameHeight, this.charScreenX, this.charScreenY + this.moveOffset + this.moveStep * (this.animTick % 6 / 2), this.charFrameWidth, this.charFrameHeight);
         }

         if (this.facing == 3) {
            GraphicsUtil.drawClippedImage(this.game.frameGraphics, this.charSheet, GameData.animFrames[this.facing][0][this.animTick % 6 / 2] * this.charFrameWidth, this.facing * this.charFrameHeight, this.charScreenX + this.moveOffset + this.moveStep * (this.animTick % 6 / 2), this.charScreenY, this.charFrameWidth, this.charFrameHeight);
         }

         if (this.facing == 1) {
            GraphicsUtil.drawClippedImage(this.game.frameGraphics, this.charSheet, GameData.animFrames[this.facing][0][this.animTick % 6 / 2] * this.charFrameWidth, this.facing * this.charFrameHeight, this.charScreenX + this.moveOffset + this.moveStep * (this.animTick % 6 / 2), this.charScreenY, this.charFrameWidth, this.charFrameHeight);
         }

         ++this.animTick;
         // After six ticks the walk ends: back to idle with the slide offsets cleared.
         if (this.animTick == 6) {
            this.setMode((byte)0);
            this.animTick = 0;
            this.moveStep = 0;
            this.moveOffset = 0;
         }
      } else if (this.mode != 7) {
         // Idle and action poses use the global tick with the mode's divisor and step, and the
         // sheet row is the facing; the seed panel (mode 7) hides the character.
         GraphicsUtil.drawClippedImage(this.game.frameGraphics, this.charSheet, GameData.animFrames[this.facing][0][(int)(this.game.tickCount % 12L) / this.animDivisor / this.animStep] * this.charFrameWidth, this.facing * this.charFrameHeight, this.charScreenX, this.charScreenY, this.charFrameWidth, this.charFrameHeight);
      }

   }

   /**
    * Loads the images for mode b. Walking modes use charMove.png as 3 columns by 4 rows, one row
    * per facing; modes 2 to 6 use act.png as 2 columns by 4 rows plus a one-column overlay of
    * three frames; mode 7 builds the seed panel.
    */
   private void loadModeImages(byte b) {
      // Clearing first drops the old images before new ones load; modes that skip a field leave it
      // null, which drawCharacter relies on to tell action modes from the rest.
      this.charSheet = null;
      this.actionOverlay = null;
      this.background = null;

      try {
         switch(b) {
         case 0:
         case 1:
            this.charSheet = Image.createImage("/res/charMove.png");
            this.charFrameWidth = this.charSheet.getWidth() / 3;
            this.charFrameHeight = this.charSheet.getHeight() / 4;
            this.animDivisor = 4;
            this.animStep = 1;
            break;
         case 2:
            this.charSheet = Image.createImage("/res/act.png");
            this.actionOverlay = Image.createImage("/res/weed.png");
            this.charFrameWidth = this.charSheet.getWidth() / 2;
            this.charFrameHeight = this.charSheet.getHeight() / 4;
            this.animDivisor = 3;
            this.animStep = 2;
            this.effectFrameWidth = this.actionOverlay.getWidth();
            this.effectFrameHeight = this.actionOverlay.getHeight() / 3;
            break;
         case 3:
            this.charSheet = Image.createImage("/res/act.png");
            this.actionOverlay = Image.createImage("/res/infield.png");
            this.charFrameWidth = this.charSheet.getWidth() / 2;
            this.charFrameHeight = this.charSheet.getHeight() / 4;
            this.animDivisor = 3;
            this.animStep = 2;
            this.effectFrameWidth = this.actionOverlay.getWidth();
            this.effectFrameHeight = this.actionOverlay.getHeight() / 3;
            break;
         case 4:
            this.charSheet = Image.createImage("/res/act.png");
            this.actionOverlay = Image.createImage("/res/seedact.png");
            this.charFrameWidth = this.charSheet.getWidth() / 2;
            this.charFrameHeight = this.charSheet.getHeight() / 4;
            this.animDivisor = 3;
            this.animStep = 2;
            this.effectFrameWidth = this.actionOverlay.getWidth();
            this.effectFrameHeight = this.actionOverlay.getHeight() / 3;
            break;
         case 5:
            this.charSheet = Image.createImage("/res/act.png");
            this.actionOverlay = Image.createImage("/res/warter.png");
            this.charFrameWidth = this.charSheet.getWidth() / 2;
            this.charFrameHeight = this.charSheet.getHeight() / 4;
            this.animDivisor = 3;
            this.animStep = 2;
            this.effectFrameWidth = this.actionOverlay.getWidth();
            this.effectFrameHeight = this.actionOverlay.getHeight() / 3;
            break;
         case 6:
            this.charSheet = Image.createImage("/res/act.png");
            this.actionOverlay = Image.createImage("/res/seedact.png");
            this.charFrameWidth = this.charSheet.getWidth() / 2;
            this.charFrameHeight = this.charSheet.getHeight() / 4;
            this.animDivisor = 3;
            this.animStep = 2;
            this.effectFrameWidth = this.actionOverlay.getWidth();
            this.effectFrameHeight = this.actionOverlay.getHeight() / 3;
            break;
         case 7:
            // The backdrop fills the screen above GameData.panelHeight and is drawn once here,
            // then copied by drawSeedPanel every frame.
            this.background = Image.createImage(GameData.screenWidth, GameData.screenHeight - GameData.panelHeight);
            this.backBufferGraphics = this.background.getGraphics();
            this.game.drawPanel(this.backBufferGraphics, 0, 0, GameData.screenWidth, GameData.screenHeight - GameData.panelHeight, GameData.colors[0]);

            for(int i = 0; i < this.seedImages.length; ++i) {
               // Seed images load once and stay across mode changes until releaseImages clears
               // them.
               if (this.seedImages[i] == null) {
                  this.seedImages[i] = Image.createImage("/res/seed" + i + ".png");
               }
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * plantN.png serves seed id N + 1, since drawPlots indexes plantImages with seed - 1; each is a
    * strip whose frames sit at x 0, 16 and 32.
    */
   private void loadPlantImages() {
      try {
         this.seedHighlight = Image.createImage("/res/seed.png");

         for(int i = 0; i < this.plantImages.length; ++i) {
            this.plantImages[i] = Image.createImage("/res/plant" + i + ".png");
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   /**
    * Clears to black and draws back to front: plots, character, day HUD with the current tool,
    * then the seed panel and pause menu on top.
    */
   private void render() {
      this.game.frameGraphics.setColor(0);
      this.game.frameGraphics.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
      this.drawPlots();
      this.drawCharacter();
      this.game.drawDayHud(this.game.frameGraphics, this.game.toolsImage, this.game.gameState.tool[0]);
      if (this.mode == 7) {
         this.drawSeedPanel();
      }

      if (this.game.resumedFromPause) {
         this.game.showMenu();
      }

   }

   /**
    * One frame: render first, which also advances animations and may finish an action, then keys
    * unless game.transitionMode is nonzero, in which case 1 keeps the scene.
    */
   public final byte update() {
      this.render();
      return this.game.transitionMode == 0 ? this.handleInput() : 1;
   }
}
