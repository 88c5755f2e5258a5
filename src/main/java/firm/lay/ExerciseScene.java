/*
 * Runs the home and practice scene as a small state machine held in state: 1 is walking, 2 is the
 * practice animation, 5 is choosing a companion, 6 is the battle, 4 ends the day and 7 ends the
 * game. Each frame, update draws the current state and then reads keys. All entry side effects go
 * through enterState, which ends by reloading that state's images. Walking onto the target and
 * confirming starts state 2; after 24 frames this leads to state 5 if any companion is captured,
 * or straight to state 4. State 5 leads to 6, and 6 reaches 4 after 24 frames. State 4 returns to
 * 1, or to 7 on turn 300. The scene shares flags such as hasMessage, dayFrozen, loading and
 * spareFlag with the GameCanvas, and all progress with its gameState.
 */
package firm.lay;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class ExerciseScene {

    public GameCanvas game;
    public Random random = new Random();
    public Image moveImage;//移动时人物精灵
    public Rect playerRect;
    public Rect targetRect;//修炼点
    public Rect exitRect;
    public Image homeImage;//家园背景图
    public Image stageImage;//舞台图
    public int startX;//刚进来时，人物的坐标点x,y
    public int startY;

    public int spriteWidth;//人物精灵宽
    public int spriteHeight;//人物精灵高
    public int selectedIndex;//当前选中目标人物的索引
    public byte state = 0; //当前状态
    public byte facing;//面对的方向
    public boolean fightReady = true;//修炼按钮是否产生，false不产生
    public int enemyIndex;//敌人索引
    /**
     * Each row is {x, y, width} of a column in the selection table, and text is centred at x +
     * width / 2. For example, the name column centres at 38 + 40 / 2 = 58.
     */
    public int[][] layout = new int[][] {{0, 28, 34}, {38, 28, 40}, {84, 28, 44}, {132, 28, 12}};//数据面板：人物头像/姓名/亲密度
    public Image[] heroSprites = new Image[6];//人物精灵图
    public Image enemyImage;//修炼时敌人图像
    public String[] enemyNames = new String[] {//敌人名称
            "观音", "贝瑟芬尼", "灯神", "吸血鬼", "僵尸王", "青龙王"
    };

    /**
     * Percent chance that the hero in a row beats the enemy in a column. A roll of 1..100 wins
     * when it is at most the entry, so 100 always wins and 1 wins only on a roll of 1.
     */
    public int[][] winChance = new int[][] {
//         观音  贝瑟  灯神  吸血  僵尸  青龙
/*小天使*/ {1, 10, 30, 65,   20,   5},
/*拇指*/  {10, 15, 35, 45,   30,   10},
/*桃太郎*/{30, 50, 90, 100,  70,   35},
/*恶龙*/  {40, 50, 70, 80,   50,   30},
/*孙悟空*/{10, 30, 10, 100,  80,   60},
/*魔骑*/  {70, 80, 100, 70,   60,  45}};
    /**
     * Indexed by enemy. On a loss at day end it is added to goodEvil, and on a win it is
     * subtracted from the hero's bond value [0] to give the stone reward.
     */
    public int[] karmaDelta = new int[] {30, 20, 10, -10, -20, -30};//对应敌人变换的善恶值
    public int roll;//随机数
    public int successRoll;//收服成功概率
    public int eventRoll;//额外事件概率
    public int karma;//人间善恶度
    /**
     * Counts frames in states 2 and 6, and both advance when it reaches 24.
     */
    public int frameCounter = 0;//动作计数器
    public byte moveStep = 3;//每帧移动的步长
    /**
     * Only rows 0 and 3 are read: row 0 places the stage image and row 3 places the practising
     * figure.
     */
    public int[][] positions = new int[][] { //图片位置点
    //    x   y
        {46, 49}, //舞台位置
        {50, 51},
        {100, 110},
        {50, 27},//角色修行时所在的坐标
        {}   //最后一行是占位
    };



    /**
     * Built when practice ends. A list row maps to a hero index, which is used for captured,
     * heroSprites, heroNames and bondLevels.
     */
    public int[] availableIndices;//拥有的同伴索引
    public int availableCount = 0;

    public String[] heroNames =new String[] {//人物名称
            "小天使", "拇指精灵", "桃太郎", "恶龙", "孙悟空", "恶魔骑士"
    };

    /**
     * Starts from the canvas cursor position and initial facing, and enters state 2 rather than 1
     * when the canvas reports the day as ended.
     */
    public ExerciseScene(GameCanvas canvas) {
        String[] heroDescriptions = new String[] {//每个人物的描述(未使用)
                "带给人类幸福，专长是驱散邪恶。",
                "黑暗的地下生长的出的小妖。",
                "召唤邪恶生物的妖怪，身份神秘。",
                "最邪恶的生物。",
                "斗战胜佛，齐天大圣，神界第一勇士。",
                "堕落的神圣守卫者，非常凶狠。"
        };
        int[][] emptyRows = {new int[0], new int[0]};
        this.game = canvas;
        startX = game.cursorX;
        startY = game.cursorY;
        facing = game.initialScreen;
        try {
            homeImage = Image.createImage("/res/home.png");//家园背景
            Image.createImage("/res/toolbox.png");//工具图
            stageImage = Image.createImage("/res/estrade.png");//舞台位置
        } catch (IOException e) {
            e.printStackTrace();
        }

        // This runs before spriteWidth and playerRect are set, which works because the entry
        // actions for states 1 and 2 do not touch playerRect.
        this.enterState(game.dayOver ? (byte) 2 : (byte) 1);
        spriteWidth = 19;
        spriteHeight = 31;
        // A rectangle of 19 by 31 matches one frame of the walking sheet, which drawPlayer cuts
        // with the same sizes.
        this.playerRect = new Rect(this.startX, this.startY, spriteWidth, spriteHeight);//人物动态
        this.targetRect = new Rect(50, 52, 31, 15);//修炼点
        new Rect(100, 100, 16, 16);
        // The exit zone is a strip 13 pixels high along the bottom edge; stepping into it makes
        // checkCollisions return 6.
        this.exitRect = new Rect(69, GameConfig.screenHeight - 13, 38, 13);//退出修行返回人间
    }

    /**
     * The blocks test this.state, not newState. When state 4 re-enters 1 or 7 recursively, the
     * later blocks and the final image load see the state it chained to, so the state 7 block runs
     * a second time with the same result.
     */
    private void enterState(byte newState) {
        this.state = newState;
        if(this.state == 1){//家园移动状态，重置战斗数据
            this.eventRoll = 0;//战斗中额外事件概率为0
            this.enemyIndex = 0;//敌人索引为0
            this.successRoll = 0;//战斗收服成功概率0, 未战斗不算失败
            // Returning to walking drops the hero and enemy sheets so that only the home images
            // stay loaded.
            for(int i=0;i<heroSprites.length;i++){
                this.heroSprites[i] = null;
            }
            this.enemyImage = null;
            System.gc();//释放内存
        }
        if (this.state == 5){//选择同伴界面
            this.game.createBuffers();
        }
        if (this.state == 6){//修行战斗状态
            // Math.abs(nextInt() % 6) gives 0..5. Values 0..2 become enemy 1 and values 3..5
            // become enemy 3; for example, a roll of 4 picks enemy 3.
            this.enemyIndex = Math.abs(this.random.nextInt() % 6);
            this.enemyIndex = this.enemyIndex < 3 ? 1 : 3; //敌人只取1或3
            this.eventRoll = Math.abs(this.random.nextInt() % 10);//0-9 == 额外事件概率
            // The rewards are applied here at entry, before drawBattle shows them over the next 24
            // frames.
            this.successRoll = Math.abs(this.random.nextInt() % 100) + 1;//1-100 == 收服成功概率
            // An entry of 30 wins on rolls 1..30, which is a 30% chance.
            if (this.successRoll <= this.winChance[this.availableIndices[this.selectedIndex]][this.enemyIndex]) {//修行成功后
                if (this.eventRoll < 9) {//90%概率获得灵石，否则获得一块五彩神石
                    // The reward is |bond[0] - karmaDelta[enemy]|. For example, bond 5 against
                    // enemy 3 (delta -10) gives |5 + 10| = 15 stones, the same figure drawBattle
                    // prints.
                    this.game.gameState.spiritStones += Math.abs(this.game.gameState.bondLevels[availableIndices[selectedIndex]][0] - karmaDelta[enemyIndex]);
                } else {
                    ++this.game.gameState.crystals;
                }

                // Bond rises by 1 or 2 and is then clamped, so 99 + 2 = 101 is stored as 100.
                if (this.game.gameState.bondLevels[this.availableIndices[this.selectedIndex]][1] < 100) {//同伴修行后亲密度+1~+2，最高100
                    this.game.gameState.bondLevels[this.availableIndices[this.selectedIndex]][1] += Math.abs(this.random.nextInt() % 2) + 1;
                    if (this.game.gameState.bondLevels[this.availableIndices[this.selectedIndex]][1] > 100) {
                        this.game.gameState.bondLevels[this.availableIndices[this.selectedIndex]][1] = 100;
                    }
                }

                // This battle's karma, the figure drawBattle shows: bond[0] moved further from
                // zero by bond[1] / 10.
                if (this.game.gameState.bondLevels[this.availableIndices[this.selectedIndex]][0] >= 0) {
                    this.karma = this.game.gameState.bondLevels[this.availableIndices[this.selectedIndex]][0] + this.game.gameState.bondLevels[this.availableIndices[this.selectedIndex]][1] / 10;
                } else {
                    this.karma = this.game.gameState.bondLevels[this.availableIndices[this.selectedIndex]][0] - this.game.gameState.bondLevels[this.availableIndices[this.selectedIndex]][1] / 10;
                }

                this.game.gameState.goodEvil += this.karma;
            }
        }

        if (this.state == 4) {//一天结束
            // The player is centred just below the target: x = 50 + (31 - 19) / 2 = 56 and y = 52
            // + 15 + 3 = 70, facing down.
            this.playerRect.x = this.targetRect.x + (this.targetRect.width - this.playerRect.width) / 2;
            this.playerRect.y = this.targetRect.y + this.targetRect.height + 3;
            this.facing = 2;
            this.game.gameState.hour = 8;
            ++this.game.gameState.turn;//天数+1
            if (this.game.gameState.turn % 3 == 0) {//每3天
                this.game.gameState.plantWaiting = true;
            }

            // The turn grows by exactly one per day, so each of these equality checks unlocks its
            // entry on a single day only.
            if (this.game.gameState.turn == 120) {
                this.game.gameState.eggOnSale[4] = true;
            }

            if (this.game.gameState.turn == 100) {
                this.game.gameState.eggOnSale[3] = true;
            }

            if (this.game.gameState.turn == 60) {
                this.game.gameState.eggOnSale[2] = true;
                this.game.gameState.eggOnSale[1] = true;
            }

            if (this.game.gameState.turn == 1) {
                this.game.gameState.eggOnSale[0] = true;
            }

            int i;
            for(i = 0; i < this.game.gameState.cellSeed.length; ++i) {//每天需求天数++
                for(int j = 0; j < this.game.gameState.cellSeed[i].length; ++j) {
                    // A cell's timer advances when the cell has a chapter and is either in state 3
                    // or already at or past chapterSpans[chapter][2]. State 3 is then lowered to
                    // 2, so it counts only for this one day.
                    if (this.game.gameState.cellSeed[i][j] != 0 && (this.game.gameState.cellState[i][j] == 3 || this.game.gameState.cellTimer[i][j] >= GameConfig.chapterSpans[this.game.gameState.cellSeed[i][j]][2])) {
                        ++this.game.gameState.cellTimer[i][j];
                    }

                    if (this.game.gameState.cellState[i][j] == 3) {
                        this.game.gameState.cellState[i][j] = 2;
                    }

                    // Cells that have a chapter, are not in states 0, 1 or 4, and have a timer
                    // below chapterSpans[chapter][0] draw a roll of 0..4. A 1 resets the cell to
                    // state 1 and a 2 resets it to state 4, each a 1 in 5 chance; the other rolls
                    // leave it unchanged.
                    if (this.game.gameState.cellState[i][j] != 0 && this.game.gameState.cellState[i][j] != 1 && this.game.gameState.cellState[i][j] != 4 && this.game.gameState.cellSeed[i][j] != 0 && this.game.gameState.cellTimer[i][j] < GameConfig.chapterSpans[this.game.gameState.cellSeed[i][j]][0]) {
                        this.roll = Math.abs(this.random.nextInt() % 5);
                        if (this.roll == 1) {
                            this.game.gameState.cellState[i][j] = 1;
                            this.game.gameState.cellSeed[i][j] = 0;
                            this.game.gameState.cellTimer[i][j] = 0;
                        }

                        if (this.roll == 2) {
                            this.game.gameState.cellState[i][j] = 4;
                            this.game.gameState.cellSeed[i][j] = 0;
                            this.game.gameState.cellTimer[i][j] = 0;
                        }
                    }
                }
            }

            for(i = 0; i < this.game.gameState.hatchDays.length; ++i) {//每天++
                if (this.game.gameState.hatching[i]) {
                    ++this.game.gameState.hatchDays[i];
                    // The match is exact, so a hatching entry turns captured on the day its
                    // timer equals ruleTable[i][0].
                    if (this.game.gameState.hatchDays[i] == GameConfig.ruleTable[i][0]) {
                        this.game.gameState.hatching[i] = false;
                        this.game.gameState.captured[i] = true;
                    }
                }
            }

            this.game.gameState.spiritStones += 10;//每天灵石+10
            // The same rolls from state 6 entry decide the loss; a day without a battle keeps 0.
            // A loss costs 1..3 bond, clamped at 0, and adds the enemy's karmaDelta to goodEvil.
            if (this.successRoll > 0 && this.successRoll > this.winChance[this.availableIndices[this.selectedIndex]][this.enemyIndex]) {//失败减少亲密度与人心善恶度
                if (this.game.gameState.bondLevels[this.availableIndices[this.selectedIndex]][1] > 0) {
                    this.game.gameState.bondLevels[this.availableIndices[this.selectedIndex]][1] -= Math.abs(this.random.nextInt() % 3) + 1;//1-3点
                    if (this.game.gameState.bondLevels[this.availableIndices[this.selectedIndex]][1] < 0) {
                        this.game.gameState.bondLevels[this.availableIndices[this.selectedIndex]][1] = 0;
                    }
                }

                this.game.gameState.goodEvil += this.karmaDelta[this.enemyIndex];//不同敌人，善恶度变化不同
            }

            // Below turn 300 the scene loops back to walking with a fresh frame counter; reaching
            // turn 300 ends the game instead.
            if (this.game.gameState.turn < 300) {//天数小于300
                this.enterState((byte) 1);
                this.frameCounter = 0;//变化帧数清零
                this.game.dayOver = false;//可进
                this.game.gameState.save();
            } else {
                this.enterState((byte) 7);//否则游戏结束
            }
        }

        if (this.state == 7) {//游戏结束分两种结局
            this.game.hasMessage = true;
            // The bounds are inclusive, so 90 and 110 count as balanced and 111 does not.
            if (this.game.gameState.goodEvil <= 110 && this.game.gameState.goodEvil >= 90) {
                this.game.message = "人间的善恶度：" + this.game.gameState.goodEvil + "  天地之气平衡，守护人间的任务成功";
            } else {
                this.game.message = "人间的善恶度：" + this.game.gameState.goodEvil + "  天地之气不平衡，守护人间的任务失败";
            }

            this.game.setSoftKeys("确定", "");//按下确定返回上一界面
        }

        this.loadStateImages(this.state);//获取对应图片
    }

    /**
     * Reports whether any of the first six captured flags is set; drawPlayer uses it to choose
     * between companion selection and ending the day.
     */
    private boolean hasCapturedEnemy() {//true有
        for(int i = 0; i < 6; ++i) {
            if (this.game.gameState.captured[i]) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns 6 when the player touches the exit, and otherwise 1 to stay. Touching the target
     * sets loading and records the facing in spareFlag, and handleInput then blocks walking until
     * the player turns to another direction.
     */
    private byte checkCollisions() {//交互
        if (DrawUtil.intersects(this.playerRect, this.exitRect)) {//人物碰到退出修行点
            this.fightReady = false;//不能修行
            this.game.hasMessage = false;//不存在一般消息,提示语
            // These canvas fields set the cursor and screen for the scene that follows the exit.
            this.game.cursorX = 1;
            this.game.cursorY = 0;
            this.game.initialScreen = 1;
            this.game.setSoftKeys("", "");//右下键位清空
            return 6;
        } else {
            if (DrawUtil.overlaps(this.playerRect, this.targetRect, this.facing)) {//修行
                if (this.fightReady) {//可修行
                    this.game.hasMessage = true;
                    // The longer prompt is shown only while gameState.practiceHint is set;
                    // confirming clears it.
                    if (this.game.gameState.practiceHint) {//修行前的提示语
                        this.game.message = "修炼可以帮助您恢复精神，并记录下您的进度。现在开始修炼吗？";
                    } else {
                        this.game.message = "现在开始修炼吗？";
                    }

                    this.game.setSoftKeys("修炼", "取消");
                } else if (this.fightReady) {
                    return 1;
                }

                this.game.loading = true;
                this.game.spareFlag = this.facing;//记录当前朝向
            }

            return 1;
        }
    }

    /**
     * Clears every image this scene holds, including the canvas top and bottom images, and then
     * asks the VM to collect them.
     */
    public final void releaseImages() {
        this.homeImage = null;
        this.moveImage = null;
        this.stageImage = null;
        this.game.bottomImage = null;
        this.game.topImage = null;

        for(int i = 0; i < this.heroSprites.length; ++i) {
            this.heroSprites[i] = null;
        }

        this.enemyImage = null;
        System.gc();
    }

    /**
     * Returns 1 to stay, 2 to leave after the game ends or through pause menu item 2, or the value
     * from checkCollisions. The message layer is handled first, then walking or menu movement,
     * then the confirm and back keys.
     */
    private byte handleInput() {
		int j;
        if (this.game.hasMessage) {//消息提示层
            if (this.game.checkKey(131072, true) || this.game.checkKey(4096, true) || this.game.checkKey(32, true)) {
                if (this.state != 7) {
                    // Confirming starts practice only while the player stands on the target. On
                    // the end-of-game message, confirming leaves the scene instead.
                    if (DrawUtil.intersects(this.playerRect, this.targetRect)) {
                        this.enterState((byte) 2);
                        this.game.gameState.practiceHint = false;//开始修行前不再提醒记录进度
                        this.game.gameState.save();
                        this.game.hasMessage = false;
                        this.fightReady = false;
                        this.game.setSoftKeys("", "");
                    }
                } else if (this.state == 7) {
                    this.game.hasMessage = false;
                    this.game.setSoftKeys("", "");
                    return 2;
                }
            }

            // Cancelling the prompt re-enters state 1, which also resets the battle data and
            // reloads the home images.
            if (this.game.checkKey(262144, true) && this.state != 7) {
                this.game.hasMessage = false;
                this.game.setSoftKeys("", "");
                this.enterState((byte) 1);
            }
        }

        // Only the first pressed direction is handled, since each branch returns. Facing still
        // changes in states other than 1, but the position moves only in state 1.
        if (!this.game.dayFrozen && this.state != 2 && this.state != 5) {
            if (this.game.checkKey(1024, false) || this.game.checkKey(4, false)) {
                this.facing = 0;
                if (this.game.loading && this.facing != this.game.spareFlag) {
                    this.game.loading = false;
                }

                // The player's y stays at 40 or more: from y = 43 a step reaches 40, while from y
                // = 42 the player does not move.
                if (this.state == 1 && this.playerRect.y >= 40 + this.moveStep && !this.game.loading && !this.game.hasMessage) {
                    this.playerRect.y -= this.moveStep;
                }

                return this.checkCollisions();
            }

            if (this.game.checkKey(16384, false) || this.game.checkKey(256, false)) {
                this.facing = 2;
                if (this.game.loading && this.facing != this.game.spareFlag) {
                    this.game.loading = false;
                }

                // The bottom and right edges stop the player 3 pixels short of the screen edge.
                if (this.state == 1 && this.playerRect.y + this.playerRect.height < GameConfig.screenHeight - 3 && !this.game.loading && !this.game.hasMessage) {
                    this.playerRect.y += this.moveStep;
                }

                return this.checkCollisions();
            }

            if (this.game.checkKey(2048, false) || this.game.checkKey(16, false)) {
                this.facing = 3;
                if (this.game.loading && this.facing != this.game.spareFlag) {
                    this.game.loading = false;
                }

                if (this.state == 1 && this.playerRect.x >= this.moveStep && !this.game.loading && !this.game.hasMessage) {
                    this.playerRect.x -= this.moveStep;
                }

                return this.checkCollisions();
            }

            if (this.game.checkKey(8192, false) || this.game.checkKey(64, false)) {
                this.facing = 1;
                if (this.game.loading && this.facing != this.game.spareFlag) {
                    this.game.loading = false;
                }

                if (this.state == 1 && this.playerRect.x + this.playerRect.width < GameConfig.screenWidth - 3 && !this.game.loading && !this.game.hasMessage) {
                    this.playerRect.x += this.moveStep;
                }

                return this.checkCollisions();
            }
        } else if (this.game.dayFrozen || this.state == 5) {
            // Adding length - 1 modulo length steps backwards with wrap-around; with 3 items,
            // index 0 goes to 2. The selection index is clamped instead, to 0..availableCount - 1.
            if (this.game.checkKey(1024, true) || this.game.checkKey(4, true)) {
                if (this.game.dayFrozen) {
                    j = this.game.menuIndex + (this.game.menuItems.length - 1);
                    this.game.menuIndex = j % this.game.menuItems.length;
                }

                if (this.state == 5 && this.selectedIndex > 0) {
                    --this.selectedIndex;
                }
            }

            if (this.game.checkKey(16384, true) || this.game.checkKey(256, true)) {
                if (this.game.dayFrozen) {
                    j = this.game.menuIndex + 1;
                    this.game.menuIndex = j % this.game.menuItems.length;
                }

                if (this.state == 5 && this.selectedIndex < this.availableCount - 1) {
                    ++this.selectedIndex;
                }
            }
        }

        if (this.game.checkKey(131072, true) || this.game.checkKey(4096, true) || this.game.checkKey(32, true)) {
            if (!this.game.dayFrozen) {
                if (this.state == 5) {
                    this.enterState((byte) 6);
                }
            } else {
                // Item 0 resumes, item 1 toggles autoMode, and item 2 closes the menu, resets its
                // index and leaves the scene.
                switch(this.game.menuIndex) {
                case 0:
                    this.game.dayFrozen = false;
                    break;
                case 1:
                    this.game.gameState.playMusic = !this.game.gameState.playMusic;
                    break;
                case 2:
                    this.game.dayFrozen = false;
                    this.game.menuIndex = 0;
                    return 2;
                default:
                    break;
                }
            }
        }

        // Back leaves selection by going straight to day end without a battle, returns state 3 to
        // walking, and toggles the pause menu in every other state.
        if (this.game.checkKey(262144, true)) {
            if (this.state == 3) {
                this.enterState((byte) 1);
            } else if (this.state == 5) {
                this.enterState((byte) 4);
            } else {
                this.game.dayFrozen = !this.game.dayFrozen;
            }
        }

        return 1;
    }

    /**
     * The fighting text shows on the first 12 calls (counter 0..11) and the result on the next 11
     * calls (counter 13..23 after the increment). The 24th call ends the day.
     */
    private void drawBattle() {//战斗状态
        this.game.bufferGraphics.setColor(0);
        this.game.bufferGraphics.fillRect(0, 0, 128, 144);
        this.game.bufferGraphics.setColor(0, 0, 255); //蓝色字“人间”
        this.game.bufferGraphics.drawString("人间",  43, 10, 20);

        // Hero sheets are 3 columns by 4 rows. The column cycles 0, 1, 2 every 4 frames and row 1
        // is used. The hero is drawn on the left and the enemy on the right, each centred in a
        // 60-pixel band starting at y 10.
        DrawUtil.drawRegion(this.game.bufferGraphics, this.heroSprites[availableIndices[selectedIndex]], (int)(this.game.frameCount % 12L) / 4 * this.heroSprites[availableIndices[selectedIndex]].getWidth() / 3, this.heroSprites[availableIndices[selectedIndex]].getHeight() / 4, (GameConfig.screenWidth - 100 >> 1) + GameConfig.margins[2], 10 + (60 - this.heroSprites[availableIndices[selectedIndex]].getHeight() / 4) / 2, this.heroSprites[availableIndices[selectedIndex]].getWidth() / 3, this.heroSprites[availableIndices[selectedIndex]].getHeight() / 4);
        // Enemy sheets have 3 columns and a single row.
        DrawUtil.drawRegion(this.game.bufferGraphics, this.enemyImage, (int)(this.game.frameCount % 12L) / 4 * this.enemyImage.getWidth() / 3, 0, GameConfig.screenWidth - (GameConfig.screenWidth - 100 >> 1) - GameConfig.margins[2] - this.enemyImage.getWidth() / 3, 10 + (60 - this.enemyImage.getHeight()) / 2, this.enemyImage.getWidth() / 3, this.enemyImage.getHeight());
        this.game.bufferGraphics.setColor(16777215);
        if (this.frameCounter < 12) {

            DrawUtil.drawWrappedText(this.game.bufferGraphics, this.heroNames[availableIndices[selectedIndex]] + "和" + this.enemyNames[this.enemyIndex] + "战斗中", GameConfig.screenWidth >> 1, GameConfig.screenHeight - GameConfig.barHeight + GameConfig.margins[0] + 9, GameConfig.font.stringWidth("一") * 8, 17, 16777215);
        }

        ++this.frameCounter;
        if (this.frameCounter > 12 && this.frameCounter < 24) {
            if (this.successRoll <= this.winChance[this.availableIndices[this.selectedIndex]][this.enemyIndex]) {
                this.game.bufferGraphics.drawString("战斗胜利", GameConfig.screenWidth >> 1, GameConfig.screenHeight - GameConfig.barHeight + GameConfig.margins[0] + 5, 17);
                if (this.eventRoll < 9) {//获得灵石或者五彩神石
                    this.game.bufferGraphics.drawString("获得 " + Math.abs(this.game.gameState.bondLevels[this.availableIndices[this.selectedIndex]][0] - this.karmaDelta[this.enemyIndex]) + " 灵石", GameConfig.screenWidth >> 1, GameConfig.screenHeight - GameConfig.barHeight + GameConfig.margins[0] + GameConfig.fontHeight + 5, 17);
                } else {
                    this.game.bufferGraphics.drawString("获得一块五彩神石", GameConfig.screenWidth >> 1, GameConfig.screenHeight - GameConfig.barHeight + GameConfig.margins[0] + GameConfig.fontHeight + 5, 17);
                }

                String prefix = null;
                // Karma moves bond[0] further from zero by bond[1] / 10. With bond[0] = 8 and
                // bond[1] = 45 it is 8 + 4 = 12; with bond[0] = -8 it is -8 - 4 = -12. A plus sign
                // is added only for non-negative values, since negative numbers print their own
                // minus sign.
                if (this.game.gameState.bondLevels[this.availableIndices[this.selectedIndex]][0] >= 0) {//根据善恶度正负决定加减
                    prefix = "人间善恶度： +";
                    this.karma = this.game.gameState.bondLevels[this.availableIndices[this.selectedIndex]][0] + this.game.gameState.bondLevels[this.availableIndices[this.selectedIndex]][1] / 10;
                } else {
                    prefix = "人间善恶度： ";
                    this.karma = this.game.gameState.bondLevels[this.availableIndices[this.selectedIndex]][0] - this.game.gameState.bondLevels[this.availableIndices[this.selectedIndex]][1] / 10;
                }

                this.game.bufferGraphics.drawString(prefix + this.karma, GameConfig.screenWidth >> 1, GameConfig.screenHeight - GameConfig.barHeight + GameConfig.margins[0] + GameConfig.fontHeight * 2, 17);
            } else {
                String prefix = null;
                if (this.karmaDelta[this.enemyIndex] >= 0) {
                    prefix = "人间善恶度： +";
                } else {
                    prefix = "人间善恶度： ";
                }

                this.game.bufferGraphics.drawString("战斗失败", GameConfig.screenWidth >> 1, GameConfig.screenHeight - GameConfig.barHeight + GameConfig.margins[0] + 10, 17);
                this.game.bufferGraphics.drawString(prefix + this.karmaDelta[this.enemyIndex], GameConfig.screenWidth >> 1, GameConfig.screenHeight - GameConfig.barHeight + GameConfig.margins[0] + GameConfig.fontHeight + 10, 17);
            }
        }

        if (this.frameCounter == 24) {
            this.enterState((byte) 4);
        }

    }

    /**
     * Shows at most two rows, each 30 pixels high and starting 30 pixels below the header. For an
     * index below 2 the highlight follows selectedIndex. Otherwise the highlight stays on the
     * second row and the list scrolls so that entries selectedIndex - 1 and selectedIndex are
     * visible; for example, index 3 shows entries 2 and 3.
     */
    private void drawSelect() {//亲密度界面
        this.game.bufferGraphics.drawImage(this.game.topImage, 0, 0, 0);
        this.game.bufferGraphics.drawImage(this.game.bottomImage, 0, this.game.topImage.getHeight(), 0);


        this.game.bufferGraphics.setColor(0);
        this.game.bufferGraphics.fillRect(0, 0, 128, 120);
        int visibleCount = 2 < this.availableCount ? 2 : this.availableCount;

        if (this.state == 5) {

            DrawUtil.drawText(this.game.bufferGraphics, 0, 16777164, "派 遣 神 使", GameConfig.screenWidth >> 1, GameConfig.margins[0], 17);
            this.game.bufferGraphics.setColor(16777215);
            this.game.bufferGraphics.drawString("名字", this.layout[1][0] + this.layout[1][2] / 2, this.layout[1][1], 17);
            this.game.bufferGraphics.drawString("亲密度", this.layout[2][0] + this.layout[2][2] / 2, this.layout[2][1], 17);
            this.game.bufferGraphics.setColor(16766909);

            //选择行
            if (this.selectedIndex < 2) {
                this.game.bufferGraphics.fillRect(this.layout[0][0] + (this.layout[0][2] - 20) / 2, 30 * this.selectedIndex + this.layout[0][1] + 30, 20, 30);
            } else {
                this.game.bufferGraphics.fillRect(this.layout[0][0] + (this.layout[0][2] - 20) / 2, 30 + this.layout[0][1] + 30, 20, 30);
            }

            for(int i = 0; i < visibleCount; ++i) {
                if (this.game.gameState.captured[this.availableIndices[i]]) {
                    if (this.selectedIndex < 2) {
                        // Draws column 0, row 2 of the sprite sheet, and centres the text
                        // vertically in its 30-pixel row.
                        DrawUtil.drawRegion(this.game.bufferGraphics, this.heroSprites[availableIndices[i]], 0, 2 * this.heroSprites[availableIndices[i]].getHeight() / 4, this.layout[0][0] + (this.layout[0][2] - this.heroSprites[availableIndices[i]].getWidth() / 3) / 2, 30 * i + this.layout[0][1] + (30 - this.heroSprites[availableIndices[i]].getHeight() / 4) / 2 + 30, this.heroSprites[availableIndices[i]].getWidth() / 3, this.heroSprites[availableIndices[i]].getHeight() / 4);//人物精灵
                        this.game.bufferGraphics.drawString(this.heroNames[availableIndices[i]], this.layout[1][0] + this.layout[1][2] / 2, 30 * i + this.layout[1][1] + (30 - GameConfig.fontHeight) / 2 + 30, 17);//名字
                        this.game.bufferGraphics.drawString("" + this.game.gameState.bondLevels[this.availableIndices[i]][1], this.layout[2][0] + this.layout[2][2] / 2, 30 * i + this.layout[2][1] + (30 - GameConfig.fontHeight) / 2 + 30, 17);//亲密度
                    } else {
                        DrawUtil.drawRegion(this.game.bufferGraphics, this.heroSprites[availableIndices[selectedIndex - 1 + i]], 0, 2 * this.heroSprites[availableIndices[selectedIndex - 1 + i]].getHeight() / 4, this.layout[0][0] + (this.layout[0][2] - this.heroSprites[availableIndices[selectedIndex - 1 + i]].getWidth() / 3) / 2, 30 * i + this.layout[0][1] + (30 - this.heroSprites[availableIndices[selectedIndex - 1 + i]].getHeight() / 4) / 2 + 30, this.heroSprites[availableIndices[selectedIndex - 1 + i]].getWidth() / 3, this.heroSprites[availableIndices[selectedIndex - 1 + i]].getHeight() / 4);//人物精灵
                        this.game.bufferGraphics.drawString(this.heroNames[availableIndices[selectedIndex - 1 + i]], this.layout[1][0] + this.layout[1][2] / 2, 30 * i + this.layout[1][1] + (30 - GameConfig.fontHeight) / 2 + 30, 17);//名字
                        this.game.bufferGraphics.drawString("" + this.game.gameState.bondLevels[this.availableIndices[selectedIndex - 1 + i]][1], this.layout[2][0] + this.layout[2][2] / 2, 30 * i + this.layout[2][1] + (30 - GameConfig.fontHeight) / 2 + 30, 17);//亲密度
                    }

                }
            }

            GameConfig.font.stringWidth("一");
        }
    }

    /**
     * In state 1 the sprite-sheet row is the facing and the column comes from GameConfig.slotTable
     * for that facing and the animation phase. In state 2 the figure alternates between two
     * 32-pixel frames every 3 frames.
     */
    private void drawPlayer() {//显示人
        if (this.state == 1) {
            DrawUtil.drawRegion(this.game.bufferGraphics, this.moveImage, GameConfig.slotTable[this.facing][0][(int)(this.game.frameCount % 12L) / 4] * this.spriteWidth, this.facing * this.spriteHeight, this.playerRect.x, this.playerRect.y, this.spriteWidth, this.spriteHeight);
        }


        if (this.state == 2) {
            // frameCounter advances here because render calls this once per frame during state 2.
            this.fightReady = false;
            ++this.frameCounter;
            //修行时的人物图片
            DrawUtil.drawRegion(this.game.bufferGraphics, this.moveImage, (int)(this.game.frameCount % 6L) / 3 * 32, 0, this.positions[3][0], this.positions[3][1], 32, 31);
            int count = 0;
            if (this.frameCounter == 24) {
                this.frameCounter = 0;
                if (this.hasCapturedEnemy()) {//有同伴
                    // Companion indices are collected in ascending order: captured flags {F, T, F,
                    // T, F, F} give availableCount 2 and availableIndices {1, 3}.
                    for(int i = 0; i < this.game.gameState.captured.length; ++i) {
                        if (this.game.gameState.captured[i]) {
                            ++count;
                        }
                    }

                    this.availableCount = count;//同伴数量
                    int next = 0;
                    this.availableIndices = new int[this.availableCount];//同伴代号
                    for(int i = 0; i < this.game.gameState.captured.length; ++i) {
                        if (this.game.gameState.captured[i]) {
                            this.availableIndices[next] = i;
                            ++next;
                        }
                    }

                    this.enterState((byte) 5);//进亲密度页
                } else {
                    this.enterState((byte) 4);//结束这一天
                }
            }
        }

    }

    /**
     * Both home images are cleared first, so states 3, 4 and 7 end with them null. States 5 and 6
     * reload all six hero sheets by index. State 6 also loads the enemy sheet, relying on
     * enterState to set enemyIndex before calling this.
     */
    private void loadStateImages(byte newState) {//每一个状态加载对应图片
        this.moveImage = null;
        this.homeImage = null;
        try {
            switch (newState) {
            case 1:
                this.homeImage = Image.createImage("/res/home.png");//家园背景
                this.moveImage = Image.createImage("/res/charMove.png");//移动时人物精灵
                return;
            case 2:
                this.homeImage = Image.createImage("/res/home.png");
                this.moveImage = Image.createImage("/res/exercise.png");//进入修行状态的人物精灵
                return;
            case 3:
            case 4:
            default:
                return;
            case 5:
                for(int i = 0; i < this.heroSprites.length; ++i) {
					this.heroSprites[i] = Image.createImage("/res/sprite_" + i + "_move.png");
                }

                return;
            case 6:
                for(int i = 0; i < this.heroSprites.length; ++i) {
                    this.heroSprites[i] = Image.createImage("/res/sprite_" + i + "_move.png");//人物精灵

                }

                this.enemyImage = Image.createImage("/res/enemy" + this.enemyIndex + ".png");//敌人精灵
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * The black fill always runs, so any other state shows an empty screen. In states 1 and 2 the
     * layers go background, stage, player, header, then the pause menu on top.
     */
    private void render() {
        this.game.bufferGraphics.setColor(0);
        this.game.bufferGraphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        if (this.state == 1 || this.state == 2) {
            this.game.bufferGraphics.drawImage(this.homeImage, 0, 0, 0);//家园
            this.game.bufferGraphics.drawImage(this.stageImage, this.positions[0][0], this.positions[0][1], 0);//舞台
            this.drawPlayer();//人物在家园出现
            this.game.drawHeader(this.game.bufferGraphics, this.game.toolsImage, -1);
            if (this.game.dayFrozen) {
                this.game.drawPauseMenu();//菜单
            }
        }

        if (this.state == 5) {
            this.drawSelect();
        }

        if (this.state == 6) {
            this.drawBattle();
        }

    }

    /**
     * Drawing happens before input, so a state change made by the keys is first shown on the next
     * frame. While practiceHint is set, fightReady is forced true every frame. While the canvas is
     * in transition, keys are ignored and 1 is returned.
     */
    public final byte update() {
        this.render();
        if (this.game.gameState.practiceHint) {
            this.fightReady = true;
        }

        return this.game.transitionState == 0 ? this.handleInput() : 1;
    }
}
