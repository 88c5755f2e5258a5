/*
 * Runs the farm screen: a character walks a tile map, works a four-by-four field of cells with the
 * current tool, plants seeds from a pick list and leaves through corner exits. update is the
 * per-frame entry; it renders first (garden, character, header, then menus) and then, when no
 * transition is running, reads keys through handleInput. Field data lives in game.gameState arrays
 * indexed from map cell 2, so map row r, column c is element [r - 2][c - 2]. After construction
 * the mode changes only through setState, which also reloads the images that mode needs, and tool
 * effects reach the field only when their 12-tick animation in drawCharacter ends. The returned
 * byte is 1 to stay here, or an exit code chosen by checkZone or the pause menu.
 */
package firm.lay;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FarmScreen {
   
/**
 * Current mode: one of the STATE_ constants or the unnamed value 5 used for tool 2. After the
 * constructor it is written only by setState, so every change also reloads that mode's images.
 */
private byte state;
   
/**
 * Owning canvas; it supplies the shared game state, key checks and frame buffer, and receives the
 * entry position and facing that checkZone writes on an exit.
 */
public GameCanvas game;
private static final byte STATE_IDLE = 0;
   
private static final byte STATE_WALK = 1;
   
private static final byte STATE_HOE = 2;
   
private static final byte STATE_WATER = 3;
   
private static final byte STATE_MANURE = 4;
   
/**
 * Value 5 has no constant here; handleInput and loadImages use the literal 5 for the tool-2
 * action.
 */
private static final byte STATE_PICK = 6;
   
private static final byte STATE_OPEN_SEED_MENU = 7;
   
/**
 * Direction values also pick the sprite sheet row (facing * charFrameHeight) and the slotTable
 * entry.
 */
private static final byte DIR_UP = 0;
   
private static final byte DIR_RIGHT = 1;
   
private static final byte DIR_DOWN = 2;
   
private static final byte DIR_LEFT = 3;
   
/**
 * Direction 0 to 3 as in the DIR_ constants; moveCharacter turns it before walking, and canMove
 * uses it to find the cell in front.
 */
public byte facing;
   
// exit cells: {row, column, row span, column span}
public int[][] hitBoxes;
   
/**
 * Tick counter shared by two animations: a walk ends when it reaches 6, a tool action when it
 * reaches 12, and both reset it to 0. They do not overlap because walk mode loads no action image.
 */
public int animTick;
   
/**
 * Pixel offset of the walk sprite from its new cell at the first walk phase; slideStep is added
 * once per phase so the sprite slides toward the cell. Moving up sets 16 and -5, giving offsets
 * 16, 11 and 6 over phases 0, 1 and 2.
 */
public int slideOffset;
   
public int slideStep;
   
/**
 * Character column in map cells; cellY holds the row.
 */
public int cellX;
   
public int cellY;
   
/**
 * Both are 3 and are passed to moveCharacter as pushAhead and pushAside.
 */
public int homeCol;
   
public int homeRow;
   
/**
 * The idle and tool frame index is (frameCount % 12) / phaseDivisor / phaseStep: idle uses 4 and
 * 1, giving 0, 1, 2 every four frames; tool modes use 3 and 2, giving 0 or 1, switching every six
 * frames.
 */
public int phaseDivisor;
   
public int phaseStep;
/**
 * charMove.png is cut into 3 columns and 4 rows, so a frame is a third of the sheet width and a
 * quarter of its height.
 */
public int charFrameWidth;
   
public int charDrawX;
   
public int charFrameHeight;
   
public int charDrawY;
   
/**
 * The action sheet has one column of three frames stacked vertically.
 */
public int actionFrameHeight;
   
public int actionFrameWidth;
   
public int actionDrawX;
   
public int actionDrawY;
   
/**
 * The whole tile map, painted once in the constructor; drawGarden copies it each frame instead of
 * redrawing the tiles.
 */
public Image gardenImage;
   
/**
 * Panel built when the seed list opens; bufferGraphics below draws into it, not into the screen
 * buffer.
 */
public Image backgroundImage;
   
public Graphics bufferGraphics;
   
public Image actionImage;
   
/**
 * map.png serves both to paint the map and as the source of soil tiles: cell state n is read from
 * x = n * cellWidth.
 */
public Image tileSheet;
   
public Image seedImage;
   
public Image charSprite;
   
/**
 * Six growth sheets indexed by seed value minus 1; drawGarden reads frames at x 0, 16 and 32.
 */
public Image[] plantImages = new Image[6];
   
/**
 * Icons for the seed list, filled only when the list first opens.
 */
public Image[] seedImages = new Image[6];
/**
 * Index 0 to 5 into seedNames and seedCounts; the menu keys wrap it modulo 6.
 */
public int selectedSeed;
   
public String[] seedNames;
   
/**
 * Map row of the cell in front of the character, set by canMove only when that cell lies in the
 * field; targetY is its column. Field arrays are read at [targetX - 2][targetY - 2].
 */
public int targetX = 0;
   
public int targetY;
/**
 * Rows 0 to 2 hold {x, y, width} of the icon, name and count columns; row 3 places the scroll
 * track and its arrows.
 */
public int[][] menuLayout;
   
/**
 * Entry count for the scroll thumb: the 60-pixel track gives each entry 60 / 6 = 10 pixels.
 */
public int menuSlots;
   
/**
 * Starts at the row held in game.cursorX and the column in game.cursorY, facing
 * game.initialScreen, then loads sprites through setState and paints the static map once. A failed
 * image load is printed and construction goes on with whatever fields were already set.
 */
public FarmScreen(GameCanvas gameCanvas) {
      targetY = 0;
      homeCol = 3;
      homeRow = 3;
      facing = 0;
      animTick = 0;
      slideOffset = 0;
      slideStep = 0;
      hitBoxes = new int[][]{
         {0, 0, 1, 1},
         {0, 7, 1, 1},
         {6, 7, 1, 1},
         {6, 0, 1, 1}
      };
      seedNames = new String[]{
         ("\u7fbd\u6bdb"), ("\u8349\u7c7d"), ("\u7c73\u996d"),
         ("\u706b\u82d7"), ("\u87e0\u6843\u6838"), ("\u8461\u8404\u7c7d")
      };
      state = 0;
      selectedSeed = 0;
      menuLayout = new int[][]{
         {0, 28, 34},
         {38, 28, 40},
         {84, 28, 44},
         {132, 28, 12}
      };
      menuSlots = 6;
      this.game = gameCanvas;
      this.cellY = this.game.cursorX;
      this.cellX = this.game.cursorY;
      this.facing = this.game.initialScreen;
      try {
         tileSheet = Image.createImage("/res/map.png");
         // Sized to the whole bitmapRows grid: column count times cellWidth by row count times
         // cellHeight.
         gardenImage = Image.createImage(GameConfig.bitmapRows[0].length
                            * GameConfig.cellWidth, GameConfig.bitmapRows.length
                        * GameConfig.cellHeight);
         // Loads the walk sheet so the first render has a character to draw.
         setState(STATE_IDLE);
         this.game.drawTileMap(gardenImage.getGraphics(),
            tileSheet, GameConfig.bitmapRows);
      }
      catch (Exception error) {
         error.printStackTrace();
      }
      // Called outside the try so the plant images still load when the map fails.
      loadSeedImages();
   }
/**
 * Applies the current tool to field cell [x - 2][y - 2] when an action animation ends: tool 1
 * turns state 0 into 2, tool 0 turns 1 or 4 into 0, tool 2 turns 2 into 3, and tool 3 plants the
 * selected seed on a state-2 cell with no seed while stock remains. Each rule needs a different
 * tool value, so at most one fires per call. Example: x 3, y 4 with tool 1 changes cellState[1][2]
 * from 0 to 2.
 */
private void updateCell(int x, int y) {
      if (game.gameState.cellState[x - 2][y - 2] == 0
         && game.gameState.tool[0] == 1) {
         game.gameState.cellState[x - 2][y - 2] = 2;
      }
      if (((game.gameState.cellState[x - 2][y - 2] == 1) || (game.gameState.cellState[x - 2][y - 2] == 4))
         && game.gameState.tool[0] == 0) {
         game.gameState.cellState[x - 2][y - 2] = 0;
      }
      if (game.gameState.cellState[x - 2][y - 2] == 2
         && game.gameState.tool[0] == 2) {
         game.gameState.cellState[x - 2][y - 2] = 3;
      }
      if (game.gameState.cellState[x - 2][y - 2] == 2
         && game.gameState.tool[0] == 3) {
         if ((game.gameState.cellSeed[x - 2][y - 2] == 0)
              && game.gameState.seedCounts[selectedSeed][1] > 0) {
            // Stores seedCounts[selectedSeed][0] as the cell's seed value and takes one from the
            // stock count in [1].
            game.gameState.cellSeed[x - 2][y - 2] = game.gameState.seedCounts[selectedSeed][0];
            if (game.gameState.seedCounts[selectedSeed][1] > 0) {
               game.gameState.seedCounts[selectedSeed][1]--;
            }
         }
      }
      // a ripe plant is picked
      if (game.gameState.cellSeed[targetX - 2][targetY - 2] != 0
         && game.gameState.cellTimer[targetX - 2][targetY - 2] == GameConfig.chapterSpans[game.gameState.cellSeed[targetX - 2][targetY - 2]][2]) {
         // Adds one to the food count for this seed and moves the timer one past ripe, so
         // drawGarden shows the third frame and later clears the cell; the soil goes back to state
         // 2.
         game.gameState.foodCounts[game.gameState.cellSeed[x - 2][y - 2] - 1][0]++;
         game.gameState.cellTimer[x - 2][y - 2]++;
         game.gameState.cellState[x - 2][y - 2] = 2;
      }
   }
/**
 * Handles one direction key: requestedDir is the current facing and desiredDir the key's
 * direction. A key that differs from the facing only turns the character. Otherwise walk mode
 * starts and the row or column changes by one when the cell in front is outside the field box, or
 * is a field cell whose state is neither 1 nor 4 and whose timer is 0, and the map edge allows it.
 * The results go to cellY and cellX.
 */
private void moveCharacter(byte requestedDir, byte desiredDir, int pushAhead, int pushAside, int nextRow,
      int nextCol, int sample1, int sample2, int maxCol,
      int maxRow) {
      facing = requestedDir;
      // the first press only turns the character around
      if (facing != desiredDir) {
         facing = desiredDir;
         return;
      }
      // Walk mode is entered even when the step is then refused, so the walk cycle still plays for
      // six ticks on the same cell with no slide.
      setState(STATE_WALK);
      // canMove must run before the cellState and cellTimer reads: it stores the cell in front in
      // targetX and targetY, and && keeps the reads from running when that cell lies outside rows
      // and columns 2 to 5. Example: at row 6, column 3 facing up, the target is row 5, column 3,
      // which is field cell [3][1].
      if ((state == STATE_WALK)
         && (!canMove(facing,
            nextRow,
            nextCol,
            new Rect(2, 2, 4, 4))
                  || canMove(facing,
                              nextRow,
                  nextCol,
                  new Rect(2, 2, 4, 4))
               && (game.gameState.cellState[targetX - 2][targetY - 2] != 1)
               && (game.gameState.cellState[targetX - 2][targetY - 2] != 4)
               && (game.gameState.cellTimer[targetX - 2][targetY - 2] == 0))) {
         // Each case also needs the map edge to allow the step; handleInput passes 0 for sample1
         // and sample2, so the up and left tests reduce to nextRow > 0 and nextCol > 0.
         switch (facing) {
         case 0:
            if ((nextRow > 0)
               && (nextRow != pushAhead || 0 <= sample1)) {
               // The sprite starts 16 pixels below the new cell and rises 5 pixels per phase; see
               // drawCharacter.
               slideOffset = 16;
               slideStep = -5;
               nextRow--;
            }
            break;
         case 1:
            // Right and down also need maxCol or maxRow to reach the map's column or row count
            // when the current column equals pushAside or the current row equals pushAhead.
            if ((nextCol < maxCol - 1)
               && (nextCol != pushAside
                  || maxCol >= sample2
                     + GameConfig.bitmapRows[sample1].length)) {
               slideOffset = -16;
               slideStep = 5;
               nextCol++;
            }
            break;
         case 2:
            if ((nextRow < maxRow - 1)
               && (nextRow != pushAhead
                  || maxRow >= sample1
                     + GameConfig.bitmapRows.length)) {
               slideOffset = -16;
               slideStep = 5;
               nextRow++;
            }
            break;
         case 3:
            if ((nextCol > 0)
               && (nextCol != pushAside || 0 <= sample2)) {
               slideOffset = 16;
               slideStep = -5;
               nextCol--;
            }
            break;
         default:
            break;
         }
      }
      cellY = nextRow;
      this.cellX = nextCol;
   }
/**
 * Sets the mode and reloads its images; every call, even to the same mode, decodes the image files
 * again.
 */
private void setState(byte mode) {
      state = mode;
      loadImages(state);
   }
/**
 * Tests the character's cell against each exit area and returns the screen code of the first
 * match, or 1 when none matches. The first test matches a cell in an area's row span at its start
 * column, the second a cell in its column span at its start row; with every span 1 both match only
 * the corner cell. Areas 0 and 3 are answered by the first test, areas 1 and 2 by the second, and
 * each match writes an entry position and facing into game.
 */
private byte checkZone(int row, int col, int[][] areas, int offsetX,
      int offsetY) {
      int areaIndex;
      for (areaIndex = 0; areaIndex < areas.length; areaIndex++) {
         if (row - offsetX >= areas[areaIndex][0]
            && row - offsetX < areas[areaIndex][0]
               + areas[areaIndex][2]
            && col - offsetY == areas[areaIndex][1]) {
            // Top-left exit: returns 7 without moving the character.
            if (areaIndex == 0) {
               game.cursorX = 56;
               game.cursorY = GameConfig.screenHeight - 18 - 32;
               game.initialScreen = DIR_UP;
               return 7;
            }
            // Bottom-left exit: moves the stored cell one step back against the move that reached
            // it; arriving at row 6, column 0 facing left sets cellX to 1. Returns 9.
            if (areaIndex == 3) {
               if (facing == DIR_LEFT) {
            	   cellX = col + 1;
               }
               if (facing == DIR_DOWN) {
            	   cellY = row - 1;
               }
               setState(STATE_IDLE);
               game.initialScreen = DIR_LEFT;
               game.cursorX = GameConfig.screenWidth - charFrameWidth - 20;
               // Subtraction binds tighter than >>, so this is (screenHeight - charFrameHeight) /
               // 2, centring the sprite vertically.
               game.cursorY = GameConfig.screenHeight - charFrameHeight >> 1;
            	return 9;
            }
         }
         if (col - offsetY >= areas[areaIndex][1]
            && col - offsetY < areas[areaIndex][1]
               + areas[areaIndex][3]
            && row - offsetX == areas[areaIndex][0]) {
            // Top-right exit: steps back a column when facing right or a row when facing up, then
            // returns 8.
            if (areaIndex == 1) {
               if (facing == DIR_RIGHT) {
                  cellX = col - 1;
               }
               if (facing == DIR_UP) {
                  cellY = row + 1;
               }
               setState(STATE_IDLE);
               game.cursorX = 26;
               game.cursorY = GameConfig.screenHeight - 5 - 32;
               game.initialScreen = DIR_UP;
               return 8;
            }
            // Bottom-right exit: steps back the same way and returns 10.
            if (areaIndex == 2) {
               if (facing == DIR_RIGHT) {
                  cellX = col - 1;
               }
               if (facing == DIR_DOWN) {
                  cellY = row - 1;
               }
               setState(STATE_IDLE);
               game.cursorX = 35;
               game.cursorY = GameConfig.screenHeight - 32 - 32;
               game.initialScreen = DIR_UP;
               return 10;
            }
         }
      }
      return 1;
   }
/**
 * Finds the cell next to (row, col) in direction dir and returns true only when it lies inside
 * box, whose x and width bound rows and whose y and height bound columns; on true that cell is
 * stored in targetX and targetY, on false the target keeps its old value. With Rect(2, 2, 4, 4)
 * the box is rows and columns 2 to 5, the field arrays shifted by 2. Example: dir 1 at row 3,
 * column 5 gives column 6, outside, so false.
 */
private boolean canMove(byte dir, int row, int col, Rect box) {
      if (dir == 0 && (row - 1 >= box.x)
         && (row - 1 < box.x + box.width) && col >= box.y
         && col < box.y + box.height) {
         targetX = row - 1;
         targetY = col;
         return true;
      }
      if (dir == 2 && (row + 1 >= box.x)
         && (row + 1 < box.x + box.width) && col >= box.y
         && col < box.y + box.height) {
         targetX = row + 1;
         targetY = col;
         return true;
      }
      if (dir == 3 && (row >= box.x) && (row < box.x + box.width)
         && col - 1 >= box.y && col - 1 < box.y + box.height) {
         targetX = row;
         targetY = col - 1;
         return true;
      }
      if (dir == 1 && (row >= box.x) && (row < box.x + box.width)
         && (col + 1 >= box.y) && col + 1 < box.y + box.height) {
         targetX = row;
         targetY = col + 1;
         return true;
      }
      return false;
   }
/**
 * Drops the screen's image references and asks for garbage collection. Drawing afterwards needs
 * them loaded again; gardenImage and tileSheet are built only in the constructor.
 */
public final void releaseImages() {
      gardenImage = null;
      tileSheet = null;
      charSprite = null;
      actionImage = null;
      seedImage = null;
      for (int i = 0; i < plantImages.length; i++) {
         plantImages[i] = null;
      }
      for (int i = 0; i < seedImages.length; i++) {
         seedImages[i] = null;
      }
      java.lang.System.gc();
   }
/**
 * Reads keys for one frame and returns 1 to stay, 2 from the pause menu's third entry, or an exit
 * code from checkZone. A shown message swallows all input until a confirm code clears it.
 * Otherwise, in idle mode without the pause menu, a direction code moves or turns the character
 * and returns at once, so the other keys are not read that frame.
 */
private byte handleInput() {
      if (game.hasMessage) {
         if (game.checkKey(131072, true)
            || game.checkKey(4096, true)
            || game.checkKey(32, true)) {
            game.hasMessage = false;
            game.setSoftKeys("", "");
            return 1;
         }
      }
      else {
         if (state == STATE_IDLE && !game.dayFrozen) {
            if (game.checkKey(1024, false)
               || game.checkKey(4, false)) {
               moveCharacter(facing, DIR_UP, homeCol, homeRow,
                  cellY, cellX,
                  0, 0,
                  game.tileW, game.tileH);
               return checkZone(cellY, cellX, hitBoxes,
                  0, 0);
            }
            if (game.checkKey(16384, false)
               || game.checkKey(256, false)) {
               moveCharacter(facing, DIR_DOWN, homeCol, homeRow,
                  cellY, cellX,
                  0, 0,
                  game.tileW, game.tileH);
               return checkZone(cellY, cellX, hitBoxes,
                  0, 0);
            }
            if (game.checkKey(2048, false)
               || game.checkKey(16, false)) {
               moveCharacter(facing, DIR_LEFT, homeCol, homeRow,
                  cellY, cellX,
                  0, 0,
                  game.tileW, game.tileH);
               return checkZone(cellY, cellX, hitBoxes,
                  0, 0);
            }
            if (game.checkKey(8192, false)
               || game.checkKey(64, false)) {
               moveCharacter(facing, DIR_RIGHT, homeCol, homeRow,
                  cellY, cellX,
                  0, 0,
                  game.tileW, game.tileH);
               return checkZone(cellY, cellX, hitBoxes,
                  0, 0);
            }
            if (game.checkKey(32768,
               true)) {
               // Cycles the tool through 0, 1, 2, 3 and back to 0; it is read only in idle mode.
               game.gameState.tool[0] = (game.gameState.tool[0] + 1) % 4;
            }
         }
         else if (game.dayFrozen || state == STATE_OPEN_SEED_MENU) {
            if (game.checkKey(1024, true)
               || game.checkKey(4,
                  true)) {
               if (game.dayFrozen) {
                  // Adding length - 1 steps back one place without a negative remainder: with 3
                  // items, index 0 becomes 2.
                  game.menuIndex =
                     (game.menuIndex + (game.menuItems.length - 1))
                        % game.menuItems.length;
               }
               if (state == STATE_OPEN_SEED_MENU) {
                  // Adding 5 modulo 6 steps back one: 0 becomes 5.
                  selectedSeed =
                     (selectedSeed + 5)
                        % 6;
               }
            }
            if (game.checkKey(16384,
               true)
               || game.checkKey(256,
                  true)) {
               if (game.dayFrozen) {
                  game.menuIndex =
                     (game.menuIndex + 1) % game.menuItems.length;
               }
               if (state == STATE_OPEN_SEED_MENU) {
                  selectedSeed =
                     (selectedSeed + 1) % 6;
               }
            }
         }
         // Confirm keys are read in every mode the message branch does not stop, including walk
         // and tool modes.
         if (game.checkKey(131072, true)
            || game.checkKey(4096, true)
            || game.checkKey(32, true)) {
            if (!game.dayFrozen) {
               if (state == STATE_OPEN_SEED_MENU) {
                  byte opcode;
                  // Closing the list on a tilled, empty cell starts mode 4; its animation ends in
                  // updateCell, which plants the selected seed because tool[0] is still 3. targetX
                  // and targetY were set by canMove when the list opened.
                  if ((game.gameState.cellState[targetX - 2][targetY - 2] == 2)
                     && (game.gameState.cellSeed[targetX - 2][targetY - 2] == 0)) {
                     opcode = STATE_MANURE;
                  }
                  else {
                     opcode = STATE_IDLE;
                  }
                  setState(opcode);
               }
               else if (state != STATE_OPEN_SEED_MENU && canMove(facing,
                  cellY, cellX, new Rect(2, 2, 4, 4))) {
                  byte opcode;
                  // A plant whose timer equals index 2 of its chapterSpans entry is picked
                  // whatever tool is chosen.
                  if (game.gameState.cellSeed[targetX - 2][targetY - 2] != 0
                     && game.gameState.cellTimer[targetX - 2][targetY - 2] == GameConfig.chapterSpans[game.gameState.cellSeed[targetX - 2][targetY - 2]][2]) {
                     opcode = STATE_PICK;
                     setState(opcode);
                  }
                  else {
                     // Modes 2 to 6 load the same images and differ only in value; what the action
                     // does is decided by tool[0] when updateCell runs.
                     if (game.gameState.tool[0] == 0) {
                        setState(STATE_HOE);
                     }
                     if (game.gameState.tool[0] == 1) {
                        setState(STATE_WATER);
                     }
                     if (game.gameState.tool[0] == 2) {
                        setState((byte) 5);
                     }
                     if (game.gameState.tool[0] == 3) {
                        // Tool 3 on a tilled, empty cell opens the seed list instead of acting at
                        // once.
                        if (game.gameState.cellState[targetX - 2][targetY - 2] == 2
                           && game.gameState.cellSeed[targetX - 2][targetY - 2] == 0) {
                           opcode = STATE_OPEN_SEED_MENU;
                        }
                        else {
                           opcode = STATE_MANURE;
                        }
                        setState(opcode);
                     }
                  }
               }
            }
            else {
               // Pause menu entries: 0 resumes, 1 toggles music, 2 resumes, resets the index and
               // returns 2 to the caller.
               switch (game.menuIndex) {
               case 0:
                  game.dayFrozen = false;
                  break;
               case 1:
                  game.gameState.playMusic = !game.gameState.playMusic;
                  break;
               case 2:
                  game.dayFrozen = false;
                  game.menuIndex = 0;
                  return 2;
               default:
                  break;
               }
            }
         }
         // This key opens or closes the pause menu, but inside the seed list it only closes the
         // list.
         if (game.checkKey(262144, true)) {
            if (state != STATE_OPEN_SEED_MENU) {
               game.dayFrozen = !game.dayFrozen;
            }
            else {
               setState(STATE_IDLE);
            }
         }
      }
      return 1;
   }
/**
 * Draws the seed list: a scroll track with a 10-pixel thumb per entry, a title, column headers and
 * three visible rows of icon, name and count. Rows are 18 pixels high and start 18 pixels below
 * the y in menuLayout. While selectedSeed is under 3, the rows show entries 0 to 2; after that the
 * window ends at the selection.
 */
private void drawSeedMenu() {
      game.bufferGraphics.drawImage(backgroundImage, 0, 0,
         0);
      // Anchor 20 is Graphics.TOP | Graphics.LEFT; 17, used below, is Graphics.TOP |
      // Graphics.HCENTER.
      game.bufferGraphics.drawString(("\u25BC"),
         menuLayout[3][0],
         menuLayout[3][1], 20);
      game.bufferGraphics.setColor(0x009C7139);
      game.bufferGraphics.drawRect(menuLayout[3][0],
         menuLayout[3][1] + 9,
         menuLayout[3][2],
         62);
      game.bufferGraphics.setColor(0x00FFD7BD);
      // The thumb top is track top + 10 + 10 * selectedSeed, for example 28 + 10 + 40 = 78 for
      // entry 4.
      game.bufferGraphics.fillRect(menuLayout[3][0]
                        + 2,
         menuLayout[3][1]
            + 10
            + (60
                        / menuSlots)
               * selectedSeed,
         menuLayout[3][2] - 2,
                  60
                        / menuSlots);
      game.bufferGraphics.drawString(("\u25BC"),
         menuLayout[3][0],
         menuLayout[3][1]
            + 72,
         20);
      // The smaller of 3 and menuSlots, which is 3 here.
      int visibleRows =
         3 < menuSlots ? 3 : menuSlots;
      game.bufferGraphics.setColor(0x00000000);
      game.bufferGraphics.fillRect(0, 0, 128,
         144);
      DrawUtil.drawText(game.bufferGraphics, 0, 0x00FFFFCC, ("\u9009\u62e9\u79cd\u5b50"), GameConfig.screenWidth >> 1,
         GameConfig.margins[0],
         17);
      game.bufferGraphics.setColor(0x00FFFFFF);
      game.bufferGraphics.drawString(("\u79cd\u5b50\u540d\u79f0"),
         menuLayout[1][0]
            + (menuLayout[1][2] / 2),
         menuLayout[1][1],
         17);
      game.bufferGraphics.drawString(("\u6570\u91cf"),
         menuLayout[2][0]
            + (menuLayout[2][2] / 2),
         menuLayout[2][1],
         17);
      game.bufferGraphics.setColor(0x00FFD7BD);
      // The highlight follows the selection in rows 0 to 2 and stays on row 2 after that; entry 4
      // lights y = 36 + 28 + 18 = 82.
      if (selectedSeed < 3) {
         game.bufferGraphics.fillRect(menuLayout[0][0]
                           + ((menuLayout[0][2] - 20) / 2),
            18 * selectedSeed
               + menuLayout[0][1] + 18,
                        20, 18);
      }
      else {
         game.bufferGraphics.fillRect(menuLayout[0][0]
                           + ((menuLayout[0][2] - 20) / 2),
            36
               + menuLayout[0][1] + 18,
                        20, 18);
      }
      for (int i = 0; i < visibleRows; i++) {
         if (selectedSeed < 3) {
            game.bufferGraphics.drawImage(seedImages[i],
               menuLayout[0][0]
                  + (menuLayout[0][2] / 2),
                        18 * i
                  + menuLayout[0][1]
                  + ((18 - seedImages[i].getHeight()) / 2)
                  + 18,
               17);
            game.bufferGraphics.drawString(seedNames[i],
               menuLayout[1][0]
                  + (menuLayout[1][2] / 2),
                        18 * i
                  + menuLayout[1][1]
                  + ((18 - GameConfig.fontHeight) / 2)
                  + 18,
               17);
            game.bufferGraphics.drawString(("" + game.gameState.seedCounts[i][1]),
               menuLayout[2][0]
                  + (menuLayout[2][2] / 2),
                        18 * i
                  + menuLayout[2][1]
                  + ((18 - GameConfig.fontHeight) / 2)
                  + 18,
               17);
         }
         else {
            // Shows entries selectedSeed - 2 to selectedSeed, for example 3, 4 and 5 when entry 5
            // is selected, so the index never passes 5.
            game.bufferGraphics.drawImage(seedImages[(selectedSeed - 2) + i],
               menuLayout[0][0]
                  + (menuLayout[0][2] / 2),
                        18 * i
                  + menuLayout[0][1]
                  + ((18 - seedImages[i].getHeight()) / 2)
                  + 18,
               17);
            game.bufferGraphics.drawString(seedNames[(selectedSeed - 2)
               + i],
               menuLayout[1][0]
                  + (menuLayout[1][2] / 2),
                        18 * i
                  + menuLayout[1][1]
                  + ((18 - GameConfig.fontHeight) / 2)
                  + 18,
               17);
            game.bufferGraphics.drawString(("" + game.gameState.seedCounts[(selectedSeed - 2)
               + i][1]),
               menuLayout[2][0]
                  + (menuLayout[2][2] / 2),
                        18 * i
                  + menuLayout[2][1]
                  + ((18 - GameConfig.fontHeight) / 2)
                  + 18,
               17);
         }
      }
   }
/**
 * Copies the prerendered map, then draws each of the 16 field cells at map cell (column + 2, row +
 * 2): its soil tile, then its plant by timer against the seed's chapterSpans entry. Below index 0
 * the seed icon is centred; from index 0 to before index 2 the first plant frame shows; at index
 * 2, the ripe point handleInput picks, the frame at x 16; one tick later, or while game.grid marks
 * the cell, the frame at x 32.
 */
private void drawGarden() {
      game.bufferGraphics.drawImage(gardenImage, 0, 0,
         0);
      for (int row = 0; row < 4; row++) {
         for (
            int column = 0; column < 4;
            column++) {
            if (game.gameState.cellState[row][column] != 0) {
               if (game.gameState.cellState[row][column] != 4) {
                  DrawUtil.drawRegion(game.bufferGraphics,
                        tileSheet,
                     game.gameState.cellState[row][column]
                        * GameConfig.cellWidth,
                     0,
                     (column + 2)
                        * GameConfig.cellWidth,
                     (row + 2)
                        * GameConfig.cellHeight,
                     GameConfig.cellWidth,
                     GameConfig.cellHeight);
               }
               else {
                  // State 4 is taken from a 16 by 16 window: the clip limits the draw to the cell,
                  // and shifting the sheet left by 112 puts its x = 112 region there.
                  game.bufferGraphics.setClip((column + 2)
                     * GameConfig.cellWidth,
                     (row + 2)
                        * GameConfig.cellHeight,
                     16,
                     16);
                  game.bufferGraphics.drawImage(tileSheet,
                     (column + 2)
                        * GameConfig.cellWidth
                        - 112,
                     (row + 2) * GameConfig.cellHeight,
                     0);
               }
            }
            if (game.gameState.cellSeed[row][column] != 0) {
		    if(game.gameState.cellTimer[row][column] < GameConfig.chapterSpans[game.gameState.cellSeed[row][column]][0]) {
		        game.bufferGraphics.drawImage(seedImage,
		               (column + 2) * GameConfig.cellWidth + (GameConfig.cellWidth - seedImage.getWidth()) / 2,
		               (row + 2) * GameConfig.cellHeight + (GameConfig.cellHeight - seedImage.getHeight()) / 2,
		               0);
		        } else if(game.gameState.cellTimer[row][column] >= GameConfig.chapterSpans[game.gameState.cellSeed[row][column]][0]
		               && game.gameState.cellTimer[row][column] < GameConfig.chapterSpans[game.gameState.cellSeed[row][column]][2]) {
		        DrawUtil.drawRegion(game.bufferGraphics,
		        		plantImages[game.gameState.cellSeed[row][column] - 1],
		               0, 0,
		               (column + 2) * GameConfig.cellWidth,
		               (row + 2) * GameConfig.cellHeight,
		               GameConfig.cellWidth,
		               GameConfig.cellHeight);
               }
               else if (game.gameState.cellTimer[row][column] == GameConfig.chapterSpans[game.gameState.cellSeed[row][column]][2]) {
                  DrawUtil.drawRegion(game.bufferGraphics,
                     plantImages[game.gameState.cellSeed[row][column]
                        - 1],
                     16,
                     0,
                     (column + 2)
                        * GameConfig.cellWidth,
                     (row + 2)
                        * GameConfig.cellHeight,
                     GameConfig.cellWidth,
                     GameConfig.cellHeight);
               }
               else if (game.gameState.cellTimer[row][column] == GameConfig.chapterSpans[game.gameState.cellSeed[row][column]][2]
                        + 1
                  || game.grid[row][column]) {

                  DrawUtil.drawRegion(game.bufferGraphics,
                     plantImages[game.gameState.cellSeed[row][column]
                        - 1],
                     32,
                     0,
                     (column + 2)
                        * GameConfig.cellWidth,
                     (row + 2)
                        * GameConfig.cellHeight,
                     GameConfig.cellWidth,
                     GameConfig.cellHeight);
               }
               else if (game.gameState.cellTimer[row][column] > GameConfig.chapterSpans[game.gameState.cellSeed[row][column]][2] + 1) {
                  // Reached only when the timer is past ripe + 1 and game.grid is not set for the
                  // cell; seed, timer and soil are all reset to 0 here, during drawing.
                  game.gameState.cellSeed[row][column] = 0;
                  game.gameState.cellTimer[row][column] = 0;
                  game.gameState.cellState[row][column] = 0;
               }
            }
         }
      }
   }
/**
 * Draws the character and advances its animations, so it also ends walks and tool actions. In a
 * tool mode the action sheet is drawn over the cell in front, centred across and bottom-aligned,
 * with its frame row from (frameCount % 12) / 4, 0 to 2. The character is centred in its cell and
 * bottom-aligned, so a taller sprite reaches into the cell above.
 */
private void drawCharacter() {
      if (actionImage != null) {
         animTick++;
         if (facing == DIR_UP) {
            actionDrawX = cellX * GameConfig.cellWidth
               + ((GameConfig.cellWidth - actionFrameWidth) / 2);
            actionDrawY = (cellY - 1) * GameConfig.cellHeight
               + (GameConfig.cellHeight - actionFrameHeight);
         }
         if (facing == DIR_DOWN) {
            actionDrawX = cellX * GameConfig.cellWidth
               + ((GameConfig.cellWidth - actionFrameWidth) / 2);
            actionDrawY = (cellY + 1) * GameConfig.cellHeight
               + (GameConfig.cellHeight - actionFrameHeight);
         }
         if (facing == DIR_LEFT) {
            actionDrawX = (cellX - 1) * GameConfig.cellWidth
               + ((GameConfig.cellWidth - actionFrameWidth) / 2);
            actionDrawY = cellY * GameConfig.cellHeight
               + (GameConfig.cellHeight - actionFrameHeight);
         }
         if (facing == DIR_RIGHT) {
            actionDrawX = (cellX + 1) * GameConfig.cellWidth
               + ((GameConfig.cellWidth - actionFrameWidth) / 2);
            actionDrawY = cellY * GameConfig.cellHeight
               + (GameConfig.cellHeight - actionFrameHeight);
         }
         DrawUtil.drawRegion(game.bufferGraphics,
            actionImage,
            0,
            (int) (game.frameCount % 12L) / 4 * actionFrameHeight,
            actionDrawX,
            actionDrawY,
            actionFrameWidth,
            actionFrameHeight);
         // the tool action ends after 12 frames and then changes the cell
         if (animTick == 12) {
            // Going back to idle unloads the action sheet, then the tool effect is applied to the
            // stored target cell.
            setState(STATE_IDLE);
            animTick = 0;
            updateCell(targetX, targetY);
         }
      }
      charDrawX = cellX * GameConfig.cellWidth
         + ((GameConfig.cellWidth - charFrameWidth) / 2);
      charDrawY = cellY * GameConfig.cellHeight
         + (GameConfig.cellHeight - charFrameHeight);
      // The walk phase is (animTick % 6) / 2, giving 0, 0, 1, 1, 2, 2 over six ticks; it picks the
      // slotTable column and the slide step. Up and down shift y, left and right shift x.
      if (state == STATE_WALK) {
         if (facing == DIR_UP) {
            DrawUtil.drawRegion(game.bufferGraphics,
               charSprite,
               GameConfig.slotTable[facing][0][(animTick % 6) / 2]
                  * charFrameWidth,
               facing * charFrameHeight,
               charDrawX,
               charDrawY + slideOffset
                  + slideStep * ((animTick % 6) / 2),
               charFrameWidth,
               charFrameHeight);
         }
         if (facing == DIR_DOWN) {
            DrawUtil.drawRegion(game.bufferGraphics,
               charSprite,
               GameConfig.slotTable[facing][0][(animTick % 6) / 2]
                  * charFrameWidth,
               facing * charFrameHeight,
               charDrawX,
               charDrawY + slideOffset
                  + slideStep * ((animTick % 6) / 2),
               charFrameWidth,
               charFrameHeight);
         }
         if (facing == DIR_LEFT) {
            DrawUtil.drawRegion(game.bufferGraphics,
               charSprite,
               GameConfig.slotTable[facing][0][(animTick % 6) / 2]
                  * charFrameWidth,
               facing * charFrameHeight,
               charDrawX + slideOffset
                  + slideStep * ((animTick % 6) / 2),
               charDrawY,
               charFrameWidth,
               charFrameHeight);
         }
         if (facing == DIR_RIGHT) {
            DrawUtil.drawRegion(game.bufferGraphics,
               charSprite,
               GameConfig.slotTable[facing][0][(animTick % 6) / 2]
                  * charFrameWidth,
               facing * charFrameHeight,
               charDrawX + slideOffset
                  + slideStep * ((animTick % 6) / 2),
               charDrawY,
               charFrameWidth,
               charFrameHeight);
         }
         animTick++;
         // The slide is cleared with the mode, so the next idle frame draws exactly on the new
         // cell.
         if (animTick == 6) {
            setState(STATE_IDLE);
            animTick = 0;
            slideStep = 0;
            slideOffset = 0;
         }
      }
      else {
         // While the seed list is open the character is not drawn.
         if (state != STATE_OPEN_SEED_MENU) {
            DrawUtil.drawRegion(game.bufferGraphics,
               charSprite,
               GameConfig.slotTable[facing][0][(int) (game.frameCount % 12L)
                  / phaseDivisor / phaseStep]
                  * charFrameWidth,
               facing * charFrameHeight,
               charDrawX,
               charDrawY,
               charFrameWidth,
               charFrameHeight);
         }
      }
   }
/**
 * Loads the images a mode needs after clearing charSprite, actionImage and backgroundImage, so any
 * the mode leaves out stay null; drawCharacter relies on a null actionImage to skip the overlay.
 * Modes 0 and 1 load the walk sheet only, modes 2 to 6 add the action sheet with identical sizes
 * and phase values, and mode 7 builds the list panel. A failed load is printed and the rest of
 * that case is skipped.
 */
private void loadImages(byte mode) {
      charSprite = null;
      actionImage = null;
      backgroundImage = null;
      try {
         switch (mode) {
         case STATE_IDLE:
         case STATE_WALK:
            charSprite = Image.createImage("/res/charMove.png");
            charFrameWidth = charSprite.getWidth() / 3;
            charFrameHeight = charSprite.getHeight() / 4;
            phaseDivisor = 4;
            phaseStep = 1;
            break;
         case STATE_HOE:
            charSprite = Image.createImage("/res/charMove.png");
            actionImage = Image.createImage("/res/seedact.png");
            charFrameWidth = charSprite.getWidth() / 3;
            charFrameHeight = charSprite.getHeight() / 4;
            phaseDivisor = 3;
            phaseStep = 2;
            actionFrameWidth = actionImage.getWidth();
            actionFrameHeight = actionImage.getHeight()
               / 3;
            break;
         case STATE_WATER:
            charSprite = Image.createImage("/res/charMove.png");
            actionImage = Image.createImage("/res/seedact.png");
            charFrameWidth = charSprite.getWidth() / 3;
            charFrameHeight = charSprite.getHeight() / 4;
            phaseDivisor = 3;
            phaseStep = 2;
            actionFrameWidth = actionImage.getWidth();
            actionFrameHeight = actionImage.getHeight()
               / 3;
            break;
         case STATE_MANURE:
            charSprite = Image.createImage("/res/charMove.png");
            actionImage = Image.createImage("/res/seedact.png");
            charFrameWidth = charSprite.getWidth() / 3;
            charFrameHeight = charSprite.getHeight() / 4;
            phaseDivisor = 3;
            phaseStep = 2;
            actionFrameWidth = actionImage.getWidth();
            actionFrameHeight = actionImage.getHeight()
               / 3;
            break;
         case 5:
            charSprite = Image.createImage("/res/charMove.png");
            actionImage = Image.createImage("/res/seedact.png");
            charFrameWidth = charSprite.getWidth() / 3;
            charFrameHeight = charSprite.getHeight() / 4;
            phaseDivisor = 3;
            phaseStep = 2;
            actionFrameWidth = actionImage.getWidth();
            actionFrameHeight = actionImage.getHeight()
               / 3;
            break;
         case STATE_PICK:
            charSprite = Image.createImage("/res/charMove.png");
            actionImage = Image.createImage("/res/seedact.png");
            charFrameWidth = charSprite.getWidth() / 3;
            charFrameHeight = charSprite.getHeight() / 4;
            phaseDivisor = 3;
            phaseStep = 2;
            actionFrameWidth = actionImage.getWidth();
            actionFrameHeight = actionImage.getHeight()
               / 3;
            break;
         case STATE_OPEN_SEED_MENU:
            backgroundImage = Image.createImage(GameConfig.screenWidth, GameConfig.screenHeight
               - GameConfig.barHeight);
            bufferGraphics = backgroundImage.getGraphics();
            // Fills the panel with colors[0] over the screen height minus the bar height.
            game.fillPanel(bufferGraphics, 0, 0, GameConfig.screenWidth,
               GameConfig.screenHeight - GameConfig.barHeight,
               GameConfig.colors[0]);
            // Icons load once; later openings reuse them until releaseImages clears them.
            for (int i = 0; i < seedImages.length; i++) {
               if (seedImages[i] == null) {
                  seedImages[i] =
                     Image.createImage("/res/seed.png");
               }
            }
            break;
         default:
            break;
         }
      }
      catch (Exception error) {
         error.printStackTrace();
      }
   }
/**
 * Loads the seed icon and fills all six plant slots from the same file; only IOException is
 * caught.
 */
private void loadSeedImages() {
      try {
         seedImage = Image.createImage("/res/seed.png");
         for (int i = 0; i < plantImages.length; i++) {
             plantImages[i] =
                           Image.createImage("/res/plant0.png");
         }
      }
      catch (IOException error) {
         error.printStackTrace();
      }
   }
/**
 * Draws one frame back to front: clear, garden, character, tool header, then the seed list and
 * pause menu on top. The garden and character steps also clear spent plants and end animations, so
 * game state changes during rendering.
 */
private void render() {
      game.bufferGraphics.setColor(0x00000000);
      game.bufferGraphics.fillRect(0, 0, GameConfig.screenWidth,
         GameConfig.screenHeight);
      drawGarden();
      drawCharacter();
      game.drawHeader(game.bufferGraphics, game.toolsImage, game.gameState.tool[0]);
      if (state == STATE_OPEN_SEED_MENU) {
         drawSeedMenu();
      }
      if (game.dayFrozen) {
         game.drawPauseMenu();
      }
   }
/**
 * Always renders, and reads input only while game.transitionState is 0; during a transition it
 * returns 1 so the screen stays.
 */
public final byte update() {
      render();
      if (game.transitionState == 0) {
         return handleInput();
      }
      return 1;
   }
}
