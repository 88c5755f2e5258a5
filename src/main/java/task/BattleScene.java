/*
 * Runs the home scene of a day loop, where the player walks an actor sprite, trains at a spot on
 * the stage, may send a grown spirit into one battle, and then ends the day, advancing the
 * calendar, plots, spirit growth and karma held in game.gameState. update is called once per
 * frame: it renders for the current state, then, outside transitions, reads keys through
 * handleInput, which moves the cursor, asks handleCollision about the exit and training spots, or
 * changes state. setState is the one place where entering a state has side effects: entering 6
 * resolves the battle at once, entering 4 settles the day and then moves on to 1 or 7, and every
 * call ends by reloading images. The draw methods also count frames and move the scene on:
 * drawActor goes from training to the roster or to day end, and drawBattle goes from battle to day
 * end. The return value 1 keeps the scene, 6 means the exit box was reached, and 2 means the
 * verdict was confirmed or the pause menu's third item was chosen.
 */
package task;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class BattleScene {
   /**
    * One generator serves every roll here: enemy choice, reward kind, win roll, intimacy changes
    * and plot losses.
    */
   public Random random = new Random();
   /**
    * The actor's rectangle in screen pixels, sized to one walking frame (19 by 31) and moved by
    * moveStep per key frame.
    */
   public IntQuad cursor;
   /**
    * Training spot at 76,102, 31 by 15. Touching its edge offers training, and at day end the
    * actor is placed centred just below it.
    */
   public IntQuad targetBox;
   /**
    * Exit area near the bottom edge; overlapping it makes handleCollision return 6.
    */
   public IntQuad exitBox;
   public byte state = 0;
   /**
    * Set by handleInput: 0 moves up, 1 right, 2 down, 3 left. It also picks the row of the walking
    * sheet and the animFrames entry.
    */
   public byte direction;
   public int frameWidth;
   public int frameHeight;
   public byte moveStep;
   public GameCanvas game;
   /**
    * The cursor starts at the values the game leaves in stepCount and stepSize; handleCollision
    * sets both to 1 on leaving.
    */
   public int startX;
   public int startY;
   /**
    * Frame counter reused by the 24-frame training animation and the 24-frame battle display.
    * Training completion resets it, so each battle starts at 0.
    */
   public int timer;
   public Image homeImage;
   public Image actorImage;
   public Image stageImage;
   public Image lightImage;
   /**
    * Six spirit sheets of 3 columns by 4 rows, loaded for states 5 and 6 and dropped on entering
    * state 1.
    */
   public Image[] spriteImages = new Image[6];
   public Image enemyImage;
   public int roll;
   /**
    * Only gates whether touching the training spot shows the prompt; cursor movement itself
    * depends on state 1, not on this flag.
    */
   public boolean movable = true;
   /**
    * 0..9 after a battle; 9 means the rarer reward.
    */
   public int luckRoll;
   /**
    * setState(6) only ever sets 1 or 3. It picks the column of winChances and the entries of
    * moralShift, guardianNames and the enemy image name.
    */
   public int enemyIndex;
   /**
    * Indices of grown spirits in ascending order, rebuilt by drawActor after each training;
    * selection indexes into it.
    */
   public int[] roster;
   public int[] moralShift;
   /**
    * Win thresholds in percent, indexed [spirit][enemy]. A win roll of 1..100 wins when it is at
    * most the entry, so spirit 2 against enemy 3 (100) always wins and spirit 0 against enemy 1
    * (10) wins on rolls 1 to 10.
    */
   public int[][] winChances;
   /**
    * Rows 0, 1 and 3 are x,y positions of the stage image, the blinking light and the training
    * animation.
    */
   public int[][] panelRects;
   public int selection;
   public int rosterSize;
   /**
    * x, y and width of the roster columns for sprite, name and intimacy, and of the scroll bar in
    * row 3.
    */
   public int[][] layoutRects;
   /**
    * 1..100 after a battle, 0 otherwise; day-end loss handling relies on 0 meaning no battle.
    */
   public int winRoll;
   /**
    * Karma gained by the last win, also shown on the battle screen.
    */
   public int goodness;
   public String[] spiritNames;
   public String[] spiritDescriptions;
   public String[] guardianNames;

   /**
    * Takes the entry position and facing from the game, loads the images that do not depend on
    * state, then enters state 1 or, after a game over, state 2 with the training prompt disabled.
    */
   public BattleScene(GameCanvas game) {
      this.guardianNames = new String[]{"观音", "贝瑟芬尼", "灯神", "吸血鬼", "僵尸王", "青龙王"};
      this.winChances = new int[][]{{1, 10, 30, 65, 20, 5}, {10, 15, 35, 45, 30, 10}, {30, 50, 90, 100, 70, 35}, {40, 50, 70, 80, 50, 30}, {10, 30, 10, 100, 80, 60}, {70, 80, 100, 70, 60, 45}};
      // Indexed by enemy index. A loss adds this value to karma.
      this.moralShift = new int[]{30, 20, 10, -10, -20, -30};
      this.moveStep = 3;
      this.panelRects = new int[][]{{72, 99}, {76, 101}, {154, 170}, {76, 77}, new int[0]};
      this.selection = 0;
      this.layoutRects = new int[][]{{16, 28, 34}, {58, 28, 40}, {104, 28, 44}, {152, 28, 12}};
      this.rosterSize = 0;
      this.spiritNames = new String[]{"小天使", "拇指精灵", "桃太郎", "恶龙", "孙悟空", "恶魔骑士"};
      this.spiritDescriptions = new String[]{"带给人类幸福，专长是驱散邪恶。", "黑暗的地下生长的出的小妖。", "召唤邪恶生物的妖怪，身份神秘。", "最邪恶的生物。", "斗战胜佛，齐天大圣，神界第一勇士。", "堕落的神圣守卫者，非常凶狠。"};
      int[][] unusedRows = {new int[0], new int[0]};
      this.timer = 0;
      this.game = game;
      this.startX = this.game.stepCount;
      this.startY = this.game.stepSize;
      this.direction = this.game.sceneChangeCode;

      // A failed load is printed and leaves later images in this block unassigned.
      try {
         this.homeImage = Image.createImage("/res/home.png");
         Image.createImage("/res/toolbox.png");
         this.lightImage = Image.createImage("/res/light.png");
         this.stageImage = Image.createImage("/res/estrade.png");
      } catch (IOException e) {
         e.printStackTrace();
      }

      // When gameOver is set, the scene opens straight into the training animation, which then
      // leads to the roster or day end; the day-end path clears gameOver again.
      if (!this.game.gameOver) {
         this.setState((byte)1);
      } else {
         this.setState((byte)2);
         this.movable = false;
      }

      this.frameWidth = 19;
      this.frameHeight = 31;
      this.cursor = new IntQuad(this.startX, this.startY, this.frameWidth, this.frameHeight);
      this.targetBox = new IntQuad(76, 102, 31, 15);
      new IntQuad(154, 170, 16, 16);
      // y is screenHeight minus 18, so the 13-pixel box ends 5 pixels above the bottom of the
      // screen.
      this.exitBox = new IntQuad(69, GameData.screenHeight - 13 - 5, 38, 13);
   }

   // States: 1 walking, 2 exercising, 4 end of a day, 5 choosing a spirit, 6 battle, 7 final verdict.
   private void setState(byte state) {
      this.state = state;
      int i;
      if (this.state == 1) {
         // Entering state 1 drops the battle images and resets the rolls, so the day-end loss
         // check sees these defaults, a win roll of 0, unless a battle has run.
         this.luckRoll = 0;
         this.enemyIndex = 0;
         this.winRoll = 0;

         for(i = 0; i < this.spriteImages.length; ++i) {
            this.spriteImages[i] = null;
         }

         this.enemyImage = null;
         System.gc();
      }

      // The roster screen draws from the game's top and bottom buffers, so they are built on
      // entry; the battle screen reuses the top one.
      if (this.state == 5) {
         this.game.initBuffers();
      }

      if (this.state == 6) {
         // nextInt % 6 lies in -5..5, so the absolute value is 0..5; 0 to 2 become enemy 1 and 3
         // to 5 become enemy 3.
         this.enemyIndex = Math.abs(this.random.nextInt() % 6);
         this.enemyIndex = this.enemyIndex < 3 ? 1 : 3;
         this.luckRoll = Math.abs(this.random.nextInt() % 10);
         // The battle is decided here on entry, before anything is drawn; drawBattle only shows
         // this outcome.
         this.winRoll = Math.abs(this.random.nextInt() % 100) + 1;
         if (this.winRoll <= this.winChances[this.roster[this.selection]][this.enemyIndex]) {
            // luckRoll is 0..9: 9 wins in 10 pay spiritStones, 1 in 10 divineStones. The stone
            // reward is |offset - shift|: an offset of 20 against enemy 3 (shift -10) gives 30.
            if (this.luckRoll < 9) {
               this.game.gameState.spiritStones += Math.abs(this.game.gameState.bondLevels[this.roster[this.selection]][0] - this.moralShift[this.enemyIndex]);
            } else {
               ++this.game.gameState.divineStones;
            }

            // A win raises intimacy (column 1) by 1 or 2, capped at 100: 99 plus 2 becomes 100.
            if (this.game.gameState.bondLevels[this.roster[this.selection]][1] < 100) {
               this.game.gameState.bondLevels[this.roster[this.selection]][1] += Math.abs(this.random.nextInt() % 2) + 1;
               if (this.game.gameState.bondLevels[this.roster[this.selection]][1] > 100) {
                  this.game.gameState.bondLevels[this.roster[this.selection]][1] = 100;
               }
            }

            // the shift shown on the battle screen for this spirit
            if (this.game.gameState.bondLevels[this.roster[this.selection]][0] >= 0) {
               // Intimacy adds a tenth of itself to the size of the offset: offset 20 with
               // intimacy 57 gives 25, offset -10 with intimacy 57 gives -15.
               this.goodness = this.game.gameState.bondLevels[this.roster[this.selection]][0] + this.game.gameState.bondLevels[this.roster[this.selection]][1] / 10;
            } else {
               this.goodness = this.game.gameState.bondLevels[this.roster[this.selection]][0] - this.game.gameState.bondLevels[this.roster[this.selection]][1] / 10;
            }

            // Wins change karma at once, while a loss changes it only when the day ends.
            this.game.gameState.karma += this.goodness;
         }
      }

      if (this.state == 4) {
         // With targetBox 76,102,31,15 and cursor width 19 this places the actor at 82,120, facing
         // down.
         this.cursor.x = this.targetBox.x + (this.targetBox.width - this.cursor.width) / 2;
         this.cursor.y = this.targetBox.y + this.targetBox.height + 3;
         this.direction = 2;
         this.game.gameState.hour = 8;
         // day counts finished days. Every third day sets plantWaiting, days 1, 60, 100, 120 raise
         // milestone flags, and day 300 moves to the verdict.
         ++this.game.gameState.day;
         if (this.game.gameState.day % 3 == 0) {
            this.game.gameState.plantWaiting = true;
         }

         if (this.game.gameState.day == 120) {
            this.game.gameState.eggUnlocked[4] = true;
         }

         if (this.game.gameState.day == 100) {
            this.game.gameState.eggUnlocked[3] = true;
         }

         if (this.game.gameState.day == 60) {
            this.game.gameState.eggUnlocked[2] = true;
            this.game.gameState.eggUnlocked[1] = true;
         }

         if (this.game.gameState.day == 1) {
            this.game.gameState.eggUnlocked[0] = true;
         }

         int j;
         for(i = 0; i < this.game.gameState.seeds.length; ++i) {
            for(j = 0; j < this.game.gameState.seeds[i].length; ++j) {
               // An occupied cell advances its counter only while its soil is 3, or once the
               // counter has already reached layouts[kind][2].
               if (this.game.gameState.seeds[i][j] != 0 && (this.game.gameState.soil[i][j] == 3 || this.game.gameState.growth[i][j] >= GameData.layouts[this.game.gameState.seeds[i][j]][2])) {
                  ++this.game.gameState.growth[i][j];
               }

               // Soil 3 counts for growth once and then reverts to 2, so it has to be set to 3
               // again for the next day to count it.
               if (this.game.gameState.soil[i][j] == 3) {
                  this.game.gameState.soil[i][j] = 2;
               }

               // Since soil 3 has just become 2, any occupied plot not at soil 0, 1 or 4 and still
               // below layouts[kind][0] gets a 0..4 roll: 1 clears it to soil 1, 2 clears it to
               // soil 4, and any other roll leaves it.
               if (this.game.gameState.soil[i][j] != 0 && this.game.gameState.soil[i][j] != 1 && this.game.gameState.soil[i][j] != 4 && this.game.gameState.seeds[i][j] != 0 && this.game.gameState.growth[i][j] < GameData.layouts[this.game.gameState.seeds[i][j]][0]) {
                  this.roll = Math.abs(this.random.nextInt() % 5);
                  if (this.roll == 1) {
                     this.game.gameState.soil[i][j] = 1;
                     this.game.gameState.seeds[i][j] = 0;
                     this.game.gameState.growth[i][j] = 0;
                  }

                  if (this.roll == 2) {
                     this.game.gameState.soil[i][j] = 4;
                     this.game.gameState.seeds[i][j] = 0;
                     this.game.gameState.growth[i][j] = 0;
                  }
               }
            }
         }

         // A summoned spirit's growDays rise each day; at dimensions[i][0] it becomes grown,
         // and grown entries make up the spirit roster.
         for(i = 0; i < this.game.gameState.growDays.length; ++i) {
            if (this.game.gameState.summoned[i]) {
               ++this.game.gameState.growDays[i];
               // growDays rises by exactly one per day, so the equality test is met once, on the
               // day it reaches dimensions[i][0].
               if (this.game.gameState.growDays[i] == GameData.dimensions[i][0]) {
                  this.game.gameState.summoned[i] = false;
                  this.game.gameState.grown[i] = true;
               }
            }
         }

         // Every finished day pays 10 spiritStones, battle or not.
         this.game.gameState.spiritStones += 10;
         // State 1 resets winRoll to 0, so a day that ends without a battle skips this branch.
         if (this.winRoll > 0 && this.winRoll > this.winChances[this.roster[this.selection]][this.enemyIndex]) {
            // A loss lowers intimacy by 1 to 3, floored at 0, then adds the enemy's shift: enemy 1
            // adds 20 to karma, enemy 3 adds -10.
            if (this.game.gameState.bondLevels[this.roster[this.selection]][1] > 0) {
               this.game.gameState.bondLevels[this.roster[this.selection]][1] -= Math.abs(this.random.nextInt() % 3) + 1;
               if (this.game.gameState.bondLevels[this.roster[this.selection]][1] < 0) {
                  this.game.gameState.bondLevels[this.roster[this.selection]][1] = 0;
               }
            }

            this.game.gameState.karma += this.moralShift[this.enemyIndex];
         }

         // Below day 300 the nested setState(1) resets the rolls and reloads the walking images;
         // this call then finds state 1, skips the state 7 branch and loads images for state 1
         // again.
         if (this.game.gameState.day < 300) {
            this.setState((byte)1);
            this.timer = 0;
            this.game.gameOver = false;
            this.game.gameState.packData();
         } else {
            this.setState((byte)7);
         }
      }

      if (this.state == 7) {
         this.game.showingText = true;
         // Success needs karma in 90..110 inclusive. Anything outside that range is a failure.
         if (this.game.gameState.karma > 110 || this.game.gameState.karma < 90) {
            this.game.statusText = (new StringBuffer()).append("人间的善恶度：").append(this.game.gameState.karma).append("  天地之气不平衡，守护人间的任务失败").toString();
            this.game.setCaptions("确定", "");
         } else {
            this.game.statusText = (new StringBuffer()).append("人间的善恶度：").append(this.game.gameState.karma).append("  天地之气平衡，守护人间的任务成功").toString();
            this.game.setCaptions("确定", "");
         }
      }

      // Runs for whatever state this call ends in, so chained calls load images for the final
      // state.
      this.loadImages(this.state);
   }

   /**
    * Only the first six grown entries are checked. A true result sends training to the roster
    * screen instead of ending the day.
    */
   private boolean hasCaptured() {
      // Only the first six grown flags are checked; the roster count in drawActor scans the whole
      // array.
      for(int i = 0; i < 6; ++i) {
         if (this.game.gameState.grown[i]) {
            return true;
         }
      }

      return false;
   }

   /**
    * Returns 6 after resetting the game's position fields when the cursor overlaps the exit;
    * otherwise returns 1, after offering training when the cursor touches the edge of the training
    * spot in its facing direction.
    */
   private byte handleCollision() {
      if (GraphicsUtil.rectsOverlap(this.cursor, this.exitBox)) {
         this.movable = false;
         this.game.showingText = false;
         this.game.stepCount = 1;
         this.game.stepSize = 1;
         this.game.gridY = 0;
         this.game.gridX = 0;
         this.game.sceneChangeCode = 1;
         this.game.setCaptions("", "");
         return 6;
      } else if (GraphicsUtil.hitsEdge(this.cursor, this.targetBox, this.direction)) {
         if (this.movable) {
            this.game.showingText = true;
            // The longer text explains training until the first training clears trainingHint.
            if (this.game.gameState.trainingHint) {
               this.game.statusText = "修炼可以帮助您恢复精神，并记录下您的进度。现在开始修炼吗？";
            } else {
               this.game.statusText = "现在开始修炼吗？";
            }

            this.game.setCaptions("修炼", "取消");
         } else if (this.movable) {
            return 1;
         }

         // Whether or not the prompt was shown, the menu is marked open for this facing; moving in
         // any other direction clears it in handleInput.
         this.game.menuOpen = true;
         this.game.pendingSceneCode = this.direction;
         return 1;
      } else {
         return 1;
      }
   }

   /**
    * Drops every image this scene holds and the game's two buffers, then asks for collection;
    * loadImages and the states that build buffers reload them.
    */
   public final void releaseImages() {
      this.homeImage = null;
      this.actorImage = null;
      this.stageImage = null;
      this.lightImage = null;
      this.game.topBuffer = null;
      this.game.bottomBuffer = null;

      for(int i = 0; i < this.spriteImages.length; ++i) {
         this.spriteImages[i] = null;
      }

      this.enemyImage = null;
      System.gc();
   }

   /**
    * Runs in a fixed order each frame: dialog keys, then movement or list navigation, then confirm
    * keys, then key flag 262144. A movement branch returns early, so the later checks wait for a
    * frame with no movement key.
    */
   private byte handleInput() {
      if (this.game.showingText) {
         // With a dialog up, flags 131072, 4096 and 32 confirm and flag 262144 dismisses it back
         // to walking, except in the verdict state.
         if (!this.game.takeKeyFlag(131072, true) && !this.game.takeKeyFlag(4096, true) && !this.game.takeKeyFlag(32, true)) {
            if (this.game.takeKeyFlag(262144, true) && this.state != 7) {
               this.game.showingText = false;
               this.game.setCaptions("", "");
               this.setState((byte)1);
            }
         } else if (this.state != 7) {
            // Training starts only when the cursor overlaps the spot, which turns off the hint,
            // packs the state data and locks movement until the day resets it.
            if (GraphicsUtil.rectsOverlap(this.cursor, this.targetBox)) {
               this.setState((byte)2);
               this.game.gameState.trainingHint = false;
               this.game.gameState.packData();
               this.game.showingText = false;
               this.movable = false;
               this.game.setCaptions("", "");
            }

            if (this.game.takeKeyFlag(262144, true)) {
               this.game.showingText = false;
               this.game.setCaptions("", "");
               this.setState((byte)1);
            }
         } else if (this.state == 7) {
            this.game.showingText = false;
            this.game.setCaptions("", "");
            return 2;
         }
      }

      // Movement is read only while not paused and not training or choosing a spirit; the pairs
      // are tried in a fixed order and the first pressed one wins.
      if (!this.game.resumedFromPause && this.state != 2 && this.state != 5) {
         if (!this.game.takeKeyFlag(1024, false) && !this.game.takeKeyFlag(4, false)) {
            if (!this.game.takeKeyFlag(16384, false) && !this.game.takeKeyFlag(256, false)) {
               if (!this.game.takeKeyFlag(2048, false) && !this.game.takeKeyFlag(16, false)) {
                  if (this.game.takeKeyFlag(8192, false) || this.game.takeKeyFlag(64, false)) {
                     this.direction = 1;
                     if (this.game.menuOpen && this.direction != this.game.pendingSceneCode) {
                        this.game.menuOpen = false;
                     }

                     // The right edge stays 3 pixels inside the screen: the cursor moves only
                     // while x + width < screenWidth - 3.
                     if (this.state == 1 && this.cursor.x + this.cursor.width < GameData.screenWidth - 3 && !this.game.menuOpen && !this.game.showingText) {
                        this.cursor.x += this.moveStep;
                     }

                     return this.handleCollision();
                  }
               } else {
                  this.direction = 3;
                  if (this.game.menuOpen && this.direction != this.game.pendingSceneCode) {
                     this.game.menuOpen = false;
                  }

                  if (this.state == 1 && this.cursor.x >= this.moveStep && !this.game.menuOpen && !this.game.showingText) {
                     this.cursor.x -= this.moveStep;
                  }

                  return this.handleCollision();
               }
            } else {
               this.direction = 2;
               if (this.game.menuOpen && this.direction != this.game.pendingSceneCode) {
                  this.game.menuOpen = false;
               }

               if (this.state == 1 && this.cursor.y + this.cursor.height < GameData.screenHeight - 3 && !this.game.menuOpen && !this.game.showingText) {
                  this.cursor.y += this.moveStep;
               }

               return this.handleCollision();
            }
         } else {
            this.direction = 0;
            if (this.game.menuOpen && this.direction != this.game.pendingSceneCode) {
               this.game.menuOpen = false;
            }

            // The top limit is y 40: at y 43 a step of 3 reaches 40, while at y 42 the cursor
            // stays.
            if (this.state == 1 && this.cursor.y >= 40 + this.moveStep && !this.game.menuOpen && !this.game.showingText) {
               this.cursor.y -= this.moveStep;
            }

            return this.handleCollision();
         }
      } else if (this.game.resumedFromPause || this.state == 5) {
         if (this.game.takeKeyFlag(1024, true) || this.game.takeKeyFlag(4, true)) {
            if (this.game.resumedFromPause) {
               // Adding length - 1 steps back with wrap-around: with three items, index 0 becomes
               // 2.
               this.game.menuIndex = (this.game.menuIndex + (this.game.menuItems.length - 1)) % this.game.menuItems.length;
            }

            // The roster selection stops at both ends instead of wrapping.
            if (this.state == 5 && this.selection > 0) {
               --this.selection;
            }
         }

         if (this.game.takeKeyFlag(16384, true) || this.game.takeKeyFlag(256, true)) {
            if (this.game.resumedFromPause) {
               this.game.menuIndex = (this.game.menuIndex + 1) % this.game.menuItems.length;
            }

            if (this.state == 5 && this.selection < this.rosterSize - 1) {
               ++this.selection;
            }
         }
      }

      // Confirm starts the battle from the roster screen, or acts on the pause menu item: 0
      // resumes, 1 toggles music, 2 leaves the scene.
      if (this.game.takeKeyFlag(131072, true) || this.game.takeKeyFlag(4096, true) || this.game.takeKeyFlag(32, true)) {
         if (!this.game.resumedFromPause) {
            if (this.state == 5) {
               this.setState((byte)6);
            }
         } else {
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
            default:
               break;
            }
         }
      }

      // Flag 262144 skips the battle from the roster screen by ending the day, and in other states
      // toggles the pause menu.
      if (this.game.takeKeyFlag(262144, true)) {
         if (this.state == 3) {
            this.setState((byte)1);
         } else if (this.state == 5) {
            this.setState((byte)4);
         } else {
            this.game.resumedFromPause = !this.game.resumedFromPause;
         }
      }

      return 1;
   }

   /**
    * Draws the battle over the background loaded for state 6, then uses timer to show the fight
    * line, then the result, and finally ends the day.
    */
   private void drawBattle() {
      this.game.frameGraphics.drawImage(this.homeImage, 0, 0, 0);
      this.game.frameGraphics.drawImage(this.game.topBuffer, 0, GameData.screenHeight - GameData.panelHeight, 0);
      this.game.drawPanel(this.game.frameGraphics, GameData.screenWidth - 100 >> 1, 40, 100, 60, GameData.colors[0]);
      // The spirit sheet has 3 columns and 4 rows; tickCount % 12 / 4 cycles columns 0, 1, 2 every
      // four ticks, and row 1 is drawn at the left inside the centred 100 by 60 panel.
      GraphicsUtil.drawClippedImage(this.game.frameGraphics, this.spriteImages[this.roster[this.selection]], (int)(this.game.tickCount % 12L) / 4 * this.spriteImages[this.roster[this.selection]].getWidth() / 3, this.spriteImages[this.roster[this.selection]].getHeight() / 4, (GameData.screenWidth - 100 >> 1) + GameData.borderSizes[2], 40 + (60 - this.spriteImages[this.roster[this.selection]].getHeight() / 4) / 2, this.spriteImages[this.roster[this.selection]].getWidth() / 3, this.spriteImages[this.roster[this.selection]].getHeight() / 4);
      // The enemy image is a single row of 3 frames, drawn right-aligned inside the same panel.
      GraphicsUtil.drawClippedImage(this.game.frameGraphics, this.enemyImage, (int)(this.game.tickCount % 12L) / 4 * this.enemyImage.getWidth() / 3, 0, GameData.screenWidth - (GameData.screenWidth - 100 >> 1) - GameData.borderSizes[2] - this.enemyImage.getWidth() / 3, 40 + (60 - this.enemyImage.getHeight()) / 2, this.enemyImage.getWidth() / 3, this.enemyImage.getHeight());
      this.game.frameGraphics.setColor(16777215);
      if (this.timer < 12) {
         GraphicsUtil.drawWrappedText(this.game.frameGraphics, (new StringBuffer()).append(this.spiritNames[this.roster[this.selection]]).append("和").append(this.guardianNames[this.enemyIndex]).append("战斗中").toString(), GameData.screenWidth >> 1, GameData.screenHeight - GameData.panelHeight + GameData.borderSizes[0] + 9, GameData.font.stringWidth("一") * 8, 17, 16777215);
      }

      // The increment sits between the two checks: calls with timer 0..11 show the fight line,
      // calls with 12..22 show the result, and the call that reaches 24 shows neither and ends the
      // day.
      ++this.timer;
      if (this.timer > 12 && this.timer < 24) {
         // Uses the same comparison as the battle resolution, so the text matches what was
         // applied.
         if (this.winRoll <= this.winChances[this.roster[this.selection]][this.enemyIndex]) {
            this.game.frameGraphics.drawString("战斗胜利", GameData.screenWidth >> 1, GameData.screenHeight - GameData.panelHeight + GameData.borderSizes[0], 17);
            String reward;
            // Recomputes the reward from the same offset and shift as the resolution, giving the
            // stone count that was added.
            if (this.luckRoll < 9) {
               reward = (new StringBuffer()).append("获得 ").append(Math.abs(this.game.gameState.bondLevels[this.roster[this.selection]][0] - this.moralShift[this.enemyIndex])).append(" 灵石").toString();
            } else {
               reward = "获得一块五彩神石";
            }

            this.game.frameGraphics.drawString(reward, GameData.screenWidth >> 1, GameData.screenHeight - GameData.panelHeight + GameData.borderSizes[0] + GameData.fontHeight, 17);
            String prefix;
            // Only a non-negative value gets a written plus sign; a negative value prints its own
            // minus.
            if (this.game.gameState.bondLevels[this.roster[this.selection]][0] >= 0) {
               prefix = "人间善恶度： +";
               this.goodness = this.game.gameState.bondLevels[this.roster[this.selection]][0] + this.game.gameState.bondLevels[this.roster[this.selection]][1] / 10;
            } else {
               prefix = "人间善恶度： ";
               this.goodness = this.game.gameState.bondLevels[this.roster[this.selection]][0] - this.game.gameState.bondLevels[this.roster[this.selection]][1] / 10;
            }

            String msg = (new StringBuffer()).append(prefix).append(this.goodness).toString();
            this.game.frameGraphics.drawString(msg, GameData.screenWidth >> 1, GameData.screenHeight - GameData.panelHeight + GameData.borderSizes[0] + GameData.fontHeight * 2, 17);
         } else {
            String msg;
            // A loss shows the enemy's shift, which is added to karma when the day ends.
            if (this.moralShift[this.enemyIndex] >= 0) {
               msg = "人间善恶度： +";
            } else {
               msg = "人间善恶度： ";
            }

            this.game.frameGraphics.drawString("战斗失败", GameData.screenWidth >> 1, GameData.screenHeight - GameData.panelHeight + GameData.borderSizes[0], 17);
            this.game.frameGraphics.drawString(msg + this.moralShift[this.enemyIndex], GameData.screenWidth >> 1, GameData.screenHeight - GameData.panelHeight + GameData.borderSizes[0] + GameData.fontHeight, 17);
         }
      }

      if (this.timer == 24) {
         this.setState((byte)4);
      }

   }

   /**
    * Draws the spirit list with a scroll bar; the precondition rosterSize >= 1 holds because state
    * 5 is entered only after hasCaptured found a grown entry, which the roster count includes.
    */
   private void drawRoster() {
      this.game.frameGraphics.drawImage(this.game.bottomBuffer, 0, 0, 0);
      this.game.frameGraphics.drawImage(this.game.topBuffer, 0, this.game.bottomBuffer.getHeight(), 0);
      GraphicsUtil.drawClippedImage(this.game.frameGraphics, this.game.arrowImage, 0, 3, this.layoutRects[3][0], this.layoutRects[3][1], 14, 8);
      this.game.frameGraphics.setColor(10252601);
      this.game.frameGraphics.drawRect(this.layoutRects[3][0], this.layoutRects[3][1] + 9, this.layoutRects[3][2], 62);
      this.game.frameGraphics.setColor(16766909);
      // The thumb is 60 / rosterSize pixels tall and moves by that much per entry: with 3 entries
      // it is 20 tall, and selection 2 puts its top at 28 + 10 + 40 = 78.
      this.game.frameGraphics.fillRect(this.layoutRects[3][0] + 2, this.layoutRects[3][1] + 10 + 60 / this.rosterSize * this.selection, this.layoutRects[3][2] - 2, 60 / this.rosterSize);
      GraphicsUtil.drawClippedImage(this.game.frameGraphics, this.game.arrowImage, 14, 3, this.layoutRects[3][0], this.layoutRects[3][1] + 72, 14, 8);
      // At most two rows are drawn.
      int count = 2 < this.rosterSize ? 2 : this.rosterSize;
      if (this.state == 5) {
         GraphicsUtil.drawOutlinedString(this.game.frameGraphics, 0, 16777164, "派 遣 神 使", GameData.screenWidth >> 1, GameData.borderSizes[0], 17);
         this.game.frameGraphics.setColor(16777215);
         this.game.frameGraphics.drawString("名字", this.layoutRects[1][0] + this.layoutRects[1][2] / 2, this.layoutRects[1][1], 17);
         this.game.frameGraphics.drawString("亲密度", this.layoutRects[2][0] + this.layoutRects[2][2] / 2, this.layoutRects[2][1], 17);
         this.game.frameGraphics.setColor(16766909);
         // Rows are 30 pixels tall starting 30 below the header. Selections 0 and 1 highlight
         // their own row; from 2 on the highlight stays on the second row and the list shows
         // roster[selection - 1] and roster[selection].
         if (this.selection < 2) {
            this.game.frameGraphics.fillRect(this.layoutRects[0][0] + (this.layoutRects[0][2] - 20) / 2, this.selection * 30 + this.layoutRects[0][1] + 30, 20, 30);
         } else {
            this.game.frameGraphics.fillRect(this.layoutRects[0][0] + (this.layoutRects[0][2] - 20) / 2, 30 + this.layoutRects[0][1] + 30, 20, 30);
         }

         // at most two rows are visible; past the second entry the list scrolls
         for(int i = 0; i < count; ++i) {
            if (this.game.gameState.grown[this.roster[i]]) {
               if (this.selection < 2) {
                  // The roster preview uses column 0, row 2 of the spirit's sheet.
                  GraphicsUtil.drawClippedImage(this.game.frameGraphics, this.spriteImages[this.roster[i]], 0, 2 * this.spriteImages[this.roster[i]].getHeight() / 4, this.layoutRects[0][0] + (this.layoutRects[0][2] - this.spriteImages[this.roster[i]].getWidth() / 3) / 2, i * 30 + this.layoutRects[0][1] + (30 - this.spriteImages[this.roster[i]].getHeight() / 4) / 2 + 30, this.spriteImages[this.roster[i]].getWidth() / 3, this.spriteImages[this.roster[i]].getHeight() / 4);
                  this.game.frameGraphics.drawString(this.spiritNames[this.roster[i]], this.layoutRects[1][0] + this.layoutRects[1][2] / 2, i * 30 + this.layoutRects[1][1] + (30 - GameData.fontHeight) / 2 + 30, 17);
                  this.game.frameGraphics.drawString((new StringBuffer()).append("").append(this.game.gameState.bondLevels[this.roster[i]][1]).toString(), this.layoutRects[2][0] + this.layoutRects[2][2] / 2, i * 30 + this.layoutRects[2][1] + (30 - GameData.fontHeight) / 2 + 30, 17);
               } else {
                  GraphicsUtil.drawClippedImage(this.game.frameGraphics, this.spriteImages[this.roster[this.selection - 1 + i]], 0, 2 * this.spriteImages[this.roster[this.selection - 1 + i]].getHeight() / 4, this.layoutRects[0][0] + (this.layoutRects[0][2] - this.spriteImages[this.roster[this.selection - 1 + i]].getWidth() / 3) / 2, i * 30 + this.layoutRects[0][1] + (30 - this.spriteImages[this.roster[this.selection - 1 + i]].getHeight() / 4) / 2 + 30, this.spriteImages[this.roster[this.selection - 1 + i]].getWidth() / 3, this.spriteImages[this.roster[this.selection - 1 + i]].getHeight() / 4);
                  this.game.frameGraphics.drawString(this.spiritNames[this.roster[this.selection - 1 + i]], this.layoutRects[1][0] + this.layoutRects[1][2] / 2, i * 30 + this.layoutRects[1][1] + (30 - GameData.fontHeight) / 2 + 30, 17);
                  this.game.frameGraphics.drawString((new StringBuffer()).append("").append(this.game.gameState.bondLevels[this.roster[this.selection - 1 + i]][1]).toString(), this.layoutRects[2][0] + this.layoutRects[2][2] / 2, i * 30 + this.layoutRects[2][1] + (30 - GameData.fontHeight) / 2 + 30, 17);
               }
            }
         }

         int docY = GameData.screenHeight - GameData.panelHeight + GameData.borderSizes[0];
         // The description wraps at nine times the width of the glyph "一".
         int docWidth = GameData.font.stringWidth("一") * 9;
         GraphicsUtil.drawWrappedText(this.game.frameGraphics, this.spiritDescriptions[this.roster[this.selection]], GameData.screenWidth >> 1, docY + GameData.fontHeight / 2, docWidth, 17, GameData.colors[1]);
      }

   }

   private void drawActor() {
      if (this.state == 1) {
         // Walking frames take their column from animFrames for the facing and a phase of 0..2,
         // and their row from the facing itself.
         GraphicsUtil.drawClippedImage(this.game.frameGraphics, this.actorImage, GameData.animFrames[this.direction][0][(int)(this.game.tickCount % 12L) / 4] * this.frameWidth, this.direction * this.frameHeight, this.cursor.x, this.cursor.y, this.frameWidth, this.frameHeight);
      }

      if (this.state == 2) {
         this.movable = false;
         ++this.timer;
         // Training alternates two 32 by 31 frames every three ticks at panelRects[3].
         GraphicsUtil.drawClippedImage(this.game.frameGraphics, this.actorImage, (int)(this.game.tickCount % 6L) / 3 * 32, 0, this.panelRects[3][0], this.panelRects[3][1], 32, 31);
         int count = 0;
         // After 24 training frames the roster is rebuilt from grown indices in ascending order.
         // Sunk 1 and 4 give roster {1, 4} and rosterSize 2.
         if (this.timer == 24) {
            this.timer = 0;
            byte next;
            // With a grown spirit the day continues to the roster screen; otherwise it ends at
            // once.
            if (this.hasCaptured()) {
               for(int i = 0; i < this.game.gameState.grown.length; ++i) {
                  if (this.game.gameState.grown[i]) {
                     ++count;
                  }
               }

               this.rosterSize = count;
               int id = 0;
               this.roster = new int[this.rosterSize];

               for(int i = 0; i < this.game.gameState.grown.length; ++i) {
                  if (this.game.gameState.grown[i]) {
                     this.roster[id] = i;
                     ++id;
                  }
               }

               next = 5;
            } else {
               next = 4;
            }

            this.setState(next);
         }
      }

   }

   /**
    * Clears the actor and background first, so states 3, 4 and 7 leave both null; render draws
    * images only in states 1, 2, 5 and 6.
    */
   private void loadImages(byte scene) {
      this.actorImage = null;
      this.homeImage = null;

      try {
         switch(scene) {
         case 1:
            this.homeImage = Image.createImage("/res/home.png");
            this.actorImage = Image.createImage("/res/charMove.png");
            return;
         case 2:
            this.homeImage = Image.createImage("/res/home.png");
            this.actorImage = Image.createImage("/res/exercise.png");
            Image.createImage("/res/ball.png");
            return;
         case 3:
            return;
         case 5:
            for(int i = 0; i < this.spriteImages.length; ++i) {
               this.spriteImages[i] = Image.createImage((new StringBuffer()).append("/res/sprite_").append(i).append("_move.png").toString());
            }

            return;
         case 6:
            this.homeImage = Image.createImage("/res/renjian.png");

            for(int i = 0; i < this.spriteImages.length; ++i) {
               this.spriteImages[i] = Image.createImage((new StringBuffer()).append("/res/sprite_").append(i).append("_move.png").toString());
            }

            // The enemy file name carries its index, for example enemy3.png when enemyIndex is 3.
            this.enemyImage = Image.createImage((new StringBuffer()).append("/res/enemy").append(this.enemyIndex).append(".png").toString());
            break;
         default:
            break;
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   /**
    * Clears the screen, then draws only the parts of the current state; states without a branch
    * here show a cleared screen under any game overlays.
    */
   private void render() {
      this.game.frameGraphics.setColor(0);
      this.game.frameGraphics.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
      if (this.state == 1 || this.state == 2) {
         this.game.frameGraphics.drawImage(this.homeImage, 0, 0, 0);
         this.game.frameGraphics.drawImage(this.stageImage, this.panelRects[0][0], this.panelRects[0][1], 0);
         // The light is drawn on ticks 3, 4 and 5 of each six, giving a blink.
         if (this.game.tickCount % 6L / 3L == 1L) {
            this.game.frameGraphics.drawImage(this.lightImage, this.panelRects[1][0], this.panelRects[1][1], 0);
         }

         this.drawActor();
         this.game.drawDayHud(this.game.frameGraphics, this.game.toolsImage, -1);
         if (this.game.resumedFromPause) {
            // The pause menu is drawn over the home view only in states 1 and 2.
            this.game.showMenu();
         }
      }

      if (this.state == 5) {
         this.drawRoster();
      }

      if (this.state == 6) {
         this.drawBattle();
      }

   }

   public final byte update() {
      System.out.println(this.game.menuOpen);
      this.render();
      // While the training hint is due, the game re-enables movement every frame.
      if (this.game.gameState.trainingHint) {
         this.movable = true;
      }

      // During a transition input is not read and the scene stays with 1.
      return this.game.transitionMode == 0 ? this.handleInput() : 1;
   }
}
