/*
 * Runs the summon room scene, which has three modes in menuMode: a walkable map, the summon list
 * and the food box list. The canvas calls tick once per frame. tick draws through renderMap and,
 * when no transition is running, reads keys through updateInput; its return value is 1 to stay
 * here, 6 when the player walks through the exit and 2 when the pause menu's third item is chosen.
 * setMode switches modes, dropping the images of the mode being left and loading those of the mode
 * entered. Six grown sprites walk rectangular circuits and stop to eat food placed on their
 * tables; eating shares foodCounts and bondLevels with the game state.
 */
package task;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SummonScene
{
    /**
     * Shared canvas that supplies key flags, the frame Graphics, the tick counter, the prompt and
     * menu flags and gameState; this scene reads and writes all of them.
     */
    public GameCanvas game;
    public int playerX, playerY;
    public Random random=new Random();

    public Image mapTiles,tableImage,hatchImage,foodBoxImage,mapImage,charSheet;
    /**
     * Current sheet for each sprite, replaced by loadSpriteImage whenever a sprite changes phase;
     * entries for sprites that are not grown stay unloaded.
     */
    public Image[] spriteImages=new Image[6];
    public Image[] foodImages=new Image[6];
    /**
     * playerRect is the player's live position, because movement edits it directly; playerX and
     * playerY only seed it.
     */
    public IntQuad playerRect, exitRect, hatchRect, foodBoxRect;
    public int mapRows, mapColumns;
    // 0: 地图, 1: 召唤空间, 2: 食物箱
    public byte menuMode=0;
    /**
     * Pixels moved per key poll along one axis.
     */
    public int moveStep=3;
    /**
     * Wrapped text shown under the summon list (mode 1), indexed by selectedIndex, so it must have
     * one entry per creature row.
     */
    public String[] foodDescriptions;
    /**
     * Each row is a name at [0], shown in the food box list, and a description at [1], shown under
     * it; row i belongs to table i and sprite i.
     */
    public String[][] foodInfo;
    /**
     * In each Creature, lives is used as the x position, coins as the y position, kind as both the
     * walking direction and the row of the move sheet, and phase as the current animation mode.
     */
    public Creature[] sprites;
    // 精灵可活动区域
    public int[][] spriteBounds={{2,30, 50,44}, {57,30, 50,44}, {112,30, 50,44},
                                      {2,GameData.screenHeight-44, 50,44}, {57,GameData.screenHeight-44,50,44}, {112,GameData.screenHeight-44,50,44}};
    // 食物桌子
    public int[][] slotRects={{23, 74, 16,16}, {78, 74, 16,16}, {133, 74, 16,16},
                                   {23,GameData.screenHeight-60, 16,16}, {78,GameData.screenHeight-60,16,16}, {133,GameData.screenHeight-60,16,16}};
    /**
     * Cursor row shared by both list panels; it ranges from 0 to menuCount-1 and also indexes
     * creatureNames, owned and foodCounts.
     */
    public int selectedIndex=0;
    /**
     * Each row is {x, y, width} for one panel column: icon, name, value, then the scroll bar.
     */
    public int[][] panelLayout={{16,28,34}, {58,28,40}, {104,28,44}, {152,28,12}};
    /**
     * Number of list rows; it is set to 6 before either list mode is entered, and drawPanel
     * divides by it.
     */
    public int menuCount=0;
    public Graphics mapGraphics;
    /**
     * Size of one cell of charSheet, which has one row per facing.
     */
    public int frameWidth=19, frameHeight=31;
    /**
     * Walking direction set by updateInput: 0 up, 1 right, 2 down, 3 left. It picks the charSheet
     * row and the side hitsEdge tests.
     */
    public byte facing;
    public boolean locked=false;
    /**
     * Row labels of the summon list, indexed like owned, summoned and the six frames of eggImage.
     */
    public String[] creatureNames={"小天使","拇指精灵","桃太郎","恶龙","孙悟空","恶魔骑士"};
    public Image eggImage;

    // 初始化场景
    public SummonScene(GameCanvas canvas)
    {
        // Shown in the summon list, one per creature row.
        foodDescriptions=new String[]{
                "带给人类幸福，专长是驱散邪恶。",
                "黑暗的地下生长的出的小妖。",
                "召唤邪恶生物的妖怪，身份神秘。",
                "最邪恶的生物。",
                "斗战胜佛，齐天大圣，神界第一勇士。",
                "堕落的神圣守卫者，非常凶狠。"
        };

        foodInfo=new String[][]{
            {"幸福之羽","可以召唤幸福的天使，天使成长的必需品"},
            {"露水草","吸引露水的神草，拇指妖精的乐园。"},
            {"饭团","提高控制力的食品，桃太郎随身携带"},
            {"龙焰","邪恶之火，恶龙修炼的必要条件。"},
            {"蟠桃","仙界的至宝，孙悟空最爱的鲜果"},
            {"黑葡萄","地狱的产物，伴随恶魔长大。"}
        };

        // Position and facing come from fields on the canvas, so the code that switched scenes
        // must fill them before this constructor runs.
        game=canvas;
        // Entry facing and position come from sceneChangeCode, stepCount and stepSize.
        facing=game.sceneChangeCode;
        playerX=game.stepCount;playerY=game.stepSize;
        // Ceiling division, so a partial last row is still covered: a height of 208 gives 13 rows
        // and 210 gives 14.
        mapRows=(GameData.screenHeight%16==0?GameData.screenHeight/16:GameData.screenHeight/16+1);
        mapColumns=(GameData.screenWidth%16==0?GameData.screenWidth/16:GameData.screenWidth/16+1);

        //从res载入所有图片
        try
        {
            // Food images stay loaded across mode changes, because both the map tables and the
            // food box list draw them.
            for (int i = 0; i < foodImages.length; i++)
                foodImages[i] = Image.createImage("/res/food" + i + ".png");
            mapTiles=Image.createImage("/res/map.png");
            tableImage=Image.createImage("/res/table.png");
            hatchImage=Image.createImage("/res/hatch.png");
            foodBoxImage=Image.createImage("/res/foodbox.png");
            mapImage=Image.createImage(GameData.screenWidth, GameData.screenHeight);
            mapGraphics=mapImage.getGraphics();

            //填充地图背景
            for(int y=0; y<mapRows; y++)
                for(int x=0; x<mapColumns; x++)
                {
                    // The last column's rows 6 to 8 take the tile at source x 0 and every other
                    // cell takes the tile at x 64. That three-tile strip is exactly exitRect,
                    // which starts at y 96 = 6*16 and is 48 high.
                    if((y==6||y==7||y==8)&&x==mapColumns-1)
                        GraphicsUtil.drawClippedImage(mapGraphics, mapTiles, 0,0, x*16,y*16, 16,16);
                    else GraphicsUtil.drawClippedImage(mapGraphics, mapTiles, 64,0, x*16,y*16, 16,16);
                }
            // The tiles are baked into mapImage once, so the sheet is dropped right away.
            mapTiles = null;
            charSheet =Image.createImage("/res/charMove.png");
        }
        catch (Exception e){e.printStackTrace();}

        // One Creature per sprite slot; each starts at the top-left corner of its spriteBounds
        // area, and sprites 1 and 5 start 20 px further right.
        sprites =new Creature[spriteImages.length];
        for(int i = 0; i< sprites.length; i++)
        {
            sprites[i]=new Creature();
            if (i==1)
                sprites[i].lives=spriteBounds[i][0]+20;
            if (i==5)
                sprites[i].lives=spriteBounds[i][0]+20;
            if (i!=1 && i!=5)
                sprites[i].lives =spriteBounds[i][0];
            sprites[i].coins =spriteBounds[i][1];
            // Loads the sheet for the creature's starting phase; loadSpriteImage loads nothing for
            // a sprite that is not grown.
            loadSpriteImage(sprites[i].phase, i);
        }
        // Initial kind values are starting directions along each circuit. Sprites 0, 1 and 5 step
        // by one rule and sprites 2, 3 and 4 by another (see updateSprites).
        sprites[0].kind=2;sprites[1].kind=3;sprites[2].kind=1;sprites[3].kind=1;sprites[4].kind=1;sprites[5].kind=3;
        playerRect=new IntQuad(playerX,playerY, frameWidth,frameHeight);
        // The exit covers the last map column from y 96 to 143, where the constructor drew the
        // distinct tiles.
        exitRect=new IntQuad((mapColumns-1)*16, 96, 16,48);
        hatchRect=new IntQuad(80,100, 16,9);
        // foodBoxRect sits 70 px plus the box image's height above the bottom edge, so
        // foodBoxImage must already be loaded here.
        foodBoxRect=new IntQuad(5, GameData.screenHeight-70-foodBoxImage.getHeight(), 16,16);
    }

    /**
     * setMode sets menuMode before loading, because loadMode and the drawing code both branch on
     * the new value.
     */
    private void setMode(byte mode)
    {
        menuMode=mode;
        loadMode(menuMode);
    }

    /**
     * Public release for when the scene is left; unlike releaseMapImages it also drops the six
     * food images.
     */
    public final void releaseImages()
    {
        for (int i = 0; i< foodImages.length; i++)
            foodImages[i]=null;
        mapTiles =null;
        tableImage =null;
        hatchImage=null;
        foodBoxImage=null;
        mapImage=null;
        charSheet=null;
        System.gc();
    }

    /**
     * Drops the list-mode images, including the canvas's two panel buffers, before the map images
     * are rebuilt.
     */
    private void releasePanelImages()
    {
        eggImage =null;
        game.topBuffer=null;
        game.bottomBuffer=null;
        System.gc();
    }

    /**
     * True when any creature has been summoned; a new summon is refused while this holds.
     */
    private boolean hasActiveSpirit()
    {
        for(int i=0;i<game.gameState.summoned.length;i++)
            if(game.gameState.summoned[i])
                return true;
        return false;
    }

    /**
     * Blocks a step when hitsEdge reports the player against any of the six tables on the facing
     * side; tables are the only obstacles checked here.
     */
    private boolean touchesObstacle()
    {
        for(int i=0;i< slotRects.length;i++)
        	if(GraphicsUtil.hitsEdge(playerRect, new IntQuad(slotRects[i][0],slotRects[i][1], slotRects[i][2],slotRects[i][3]), facing))
        		return true;
        return false;
    }

    /**
     * Called after every movement key. It returns 6 once the player overlaps the exit and 1
     * otherwise, and the return value passes out through updateInput and tick.
     */
    private byte handleInteraction()
    {
        // 离开召唤空间
        if(GraphicsUtil.rectsOverlap(playerRect, exitRect))
        {
            // These are the same canvas fields the constructor reads for entry position and
            // facing, so they now hold position 11, 1 and facing 1, with both grid fields zeroed.
            game.stepCount=11;
            game.stepSize=1;
            game.gridY=0;game.gridX=0;
            game.sceneChangeCode=1;
            return 6;
        }

        // 开始召唤
        if(GraphicsUtil.hitsEdge(playerRect, hatchRect, facing))
        {
            game.showingText=true;
            if(!hasActiveSpirit())
            {
                game.statusText="您做好召唤神怪的准备了吗？";
                game.setCaptions("是","否");
            }
            else
            {
                game.statusText="召唤空间中正有精灵在成长，现在不可使用";
                game.setCaptions("","离开");
            }
            // menuOpen stops further movement while the player keeps facing the same way.
            // pendingSceneCode records that facing, and turning in another direction clears
            // menuOpen.
            game.menuOpen=true;
            game.pendingSceneCode=facing;
        }

        // 打开食物箱
        if(GraphicsUtil.hitsEdge(playerRect, foodBoxRect, facing))
        {
            game.showingText=true;
            game.statusText="选择合适的饲料很重要，现在打开饲料箱吗？";
            game.setCaptions("打开","离开");
            game.menuOpen=true;
            game.pendingSceneCode=facing;
        }

        // 面对精灵时停止移动
        for(int i=0;i<spriteImages.length;i++)
        {
            // Uses one cell of the move sheet (a third of its width, a quarter of its height) as
            // the sprite's body. Facing a grown sprite only freezes movement, with no prompt text.
            if(game.gameState.grown[i]
                    &&GraphicsUtil.hitsEdge(playerRect, new IntQuad(sprites[i].lives, sprites[i].coins,
                    spriteImages[i].getWidth()/3, spriteImages[i].getHeight()/4), facing))
            {
                game.menuOpen=true;
                game.pendingSceneCode=facing;
            }
        }
        return 1;
    }

    /**
     * Picks the sheet whose phase value equals mode. For a sprite that is not grown, or a mode
     * that matches none of the three, spriteImages[i] keeps its previous image.
     */
    private void loadSpriteImage(byte mode, int i)
    {
        try
        {
            if(game.gameState.grown[i]&&mode== sprites[i].moving)
                spriteImages[i] = Image.createImage("/res/sprite_"+i+"_move.png");
            if(game.gameState.grown[i]&&mode== sprites[i].eating)
                spriteImages[i] = Image.createImage("/res/sprite_"+i+"_eat.png");
            if(game.gameState.grown[i]&&mode== sprites[i].sleeping)
            {
                spriteImages[i] = Image.createImage("/res/sprite_"+i+"_sleep.png");
                Image.createImage("/res/popo.png");
            }
        }
        catch(IOException e){e.printStackTrace();}

    }

    /**
     * Draws and advances every grown sprite once per frame. The eating phase plays its animation
     * and counts ticks; the moving phase draws a cell from the row picked by kind. A sprite that
     * the player faces stops for that frame.
     */
    private void updateSprites()
    {
        for(int i=0;i< game.gameState.grown.length;i++)
        {
            if(!game.gameState.grown[i])
                continue;
            if(sprites[i].phase==sprites[i].eating)
            {
                int spriteFrameCount = 0;
                // Sprites 0, 1 and 3 have two-frame eat sheets, so tickCount % 4 / 2 gives
                // 0,0,1,1; the others have three frames, and % 6 / 2 gives 0,0,1,1,2,2.
                if (i < 2) {
                    spriteFrameCount = 4;
                    GraphicsUtil.drawClippedImage(game.frameGraphics, spriteImages[i],
                            (int)game.tickCount % 4 / 2*(spriteImages[i].getWidth()/2), 0,
                            sprites[i].lives, sprites[i].coins,
                            spriteImages[i].getWidth() / 2, spriteImages[i].getHeight());
                }
                if (i == 3) {
                    spriteFrameCount = 4;
                    GraphicsUtil.drawClippedImage(game.frameGraphics, spriteImages[i],
                            (int)game.tickCount % 4 / 2*(spriteImages[i].getWidth()/2), 0,
                            sprites[i].lives, sprites[i].coins,
                            spriteImages[i].getWidth() / 2, spriteImages[i].getHeight());
                }
                if (i >= 2&&i!=3) {
                    spriteFrameCount = 6;
                    GraphicsUtil.drawClippedImage(game.frameGraphics, spriteImages[i],
                            (int)game.tickCount % 6 / 2*(spriteImages[i].getWidth()/3), 0,
                            sprites[i].lives, sprites[i].coins,
                            spriteImages[i].getWidth() / 3, spriteImages[i].getHeight());
                }
                // eatTicks counts ticks spent eating. The phase lasts two animation cycles: 8 ticks
                // for two-frame sheets and 12 for three-frame sheets.
                sprites[i].eatTicks++;
                // When eating ends, the table is cleared and the bond value rises by 0, 1 or 2,
                // because the absolute value of a remainder mod 3 is used. The sprite then reloads
                // its move sheet.
                if (sprites[i].eatTicks==(spriteFrameCount*2))
                {
                    sprites[i].eatTicks = 0;
                    game.gameState.foodCounts[i][1]=0;
                    game.gameState.bondLevels[i][1]+=Math.abs(random.nextInt()%3);
                    sprites[i].phase=sprites[i].moving;
                    loadSpriteImage(sprites[i].phase, i);
                }
            }else if(sprites[i].phase==sprites[i].moving)//移动时
                GraphicsUtil.drawClippedImage(game.frameGraphics, spriteImages[i], (int)game.tickCount%6/2*(spriteImages[i].getWidth()/3),
                        sprites[i].kind*(spriteImages[i].getHeight()/4), sprites[i].lives, sprites[i].coins,
                        spriteImages[i].getWidth()/3, spriteImages[i].getHeight()/4);
            // While the player faces this sprite it is drawn but does not move.
            if(GraphicsUtil.hitsEdge(playerRect, new IntQuad(sprites[i].lives, sprites[i].coins,
                    spriteImages[i].getWidth() / 3, spriteImages[i].getHeight() / 4), facing))
                continue;

            // 沿活动区域边缘移动，经过食物桌时进食
            if(i==0||i==1||i==5)
            {
                if(sprites[i].kind==0&&sprites[i].coins>spriteBounds[i][1]) {
                    sprites[i].coins--;
                    if (sprites[i].coins<=spriteBounds[i][1])
                       sprites[i].kind=3;
                }

                if(sprites[i].kind==1&&sprites[i].lives<spriteBounds[i][0]+spriteBounds[i][2]-spriteImages[i].getWidth()/3)
                {
                    // Eating starts only on the rightward leg, when the sprite's centre (x plus
                    // half a frame) equals the table centre (slot x plus 8) and food lies on that
                    // table. For sprite 0 with a 19-px frame, 22 + 9 == 23 + 8. While food remains
                    // the sprite does not advance, so it holds here until the eating phase clears
                    // foodCounts[i][1].
                    if(sprites[i].lives+spriteImages[i].getWidth()/3/2 == slotRects[i][0]+8&&game.gameState.foodCounts[i][1]==1)
                    {
                        if(sprites[i].phase!=sprites[i].eating)loadSpriteImage(sprites[i].eating,i);sprites[i].phase=sprites[i].eating;
                    }
                    else sprites[i].lives++;
                    // The right limit is the area's x plus width minus one cell width. For sprite
                    // 0 with a 19-px cell this is 2 + 50 - 19 = 33.
                    if(sprites[i].lives>=spriteBounds[i][0]+spriteBounds[i][2]-spriteImages[i].getWidth()/3)
                        sprites[i].kind=0;
                }

                if(sprites[i].kind==2&&sprites[i].coins<spriteBounds[i][1]+spriteBounds[i][3]-spriteImages[i].getHeight()/4) {
                    sprites[i].coins++;
                    if (sprites[i].coins >= spriteBounds[i][1] + spriteBounds[i][3] - spriteImages[i].getHeight() / 4)
                        sprites[i].kind = 1;
                }

                if(sprites[i].kind==3&&sprites[i].lives>spriteBounds[i][0]) {
                    sprites[i].lives--;
                    if (sprites[i].lives<=spriteBounds[i][0])
                        sprites[i].kind=2;
                }
            }

            // Sprites 2, 3 and 4 step through kind in the other order: 0 (up) turns to 1, 1
            // (right) to 2, 2 (down) to 3 and 3 (left) back to 0.
            if(i==2||i==3||i==4)
            {
                if(sprites[i].kind==0&&sprites[i].coins>spriteBounds[i][1]) {
                    sprites[i].coins--;
                    if (sprites[i].coins<=spriteBounds[i][1])
                        sprites[i].kind=1;
                }

                if(sprites[i].kind==1&&sprites[i].lives<spriteBounds[i][0]+spriteBounds[i][2]-spriteImages[i].getWidth()/3)
                {
                    // Same eating check as for the other group: the sprite's centre must meet the
                    // table centre while food lies there.
                    if(sprites[i].lives+spriteImages[i].getWidth()/3/2 == slotRects[i][0]+8&&game.gameState.foodCounts[i][1]==1)
                    {
                        if(sprites[i].phase!=sprites[i].eating)loadSpriteImage(sprites[i].eating,i);sprites[i].phase=sprites[i].eating;
                    }
                    else sprites[i].lives++;
                    if(sprites[i].lives>=spriteBounds[i][0]+spriteBounds[i][2]-spriteImages[i].getWidth()/3)
                        sprites[i].kind=2;
                }

                if(sprites[i].kind==2&&sprites[i].coins<spriteBounds[i][1]+spriteBounds[i][3]-spriteImages[i].getHeight()/4) {
                    sprites[i].coins++;
                    if (sprites[i].coins >= spriteBounds[i][1] + spriteBounds[i][3] - spriteImages[i].getHeight() / 4)
                        sprites[i].kind = 3;
                }

                if(sprites[i].kind==3&&sprites[i].lives>spriteBounds[i][0]) {
                    sprites[i].lives--;
                    if (sprites[i].lives<=spriteBounds[i][0])
                        sprites[i].kind=0;
                }
            }
        }
    }

    /**
     * The column comes from GameData.animFrames for the facing, stepping every 4 ticks through
     * three entries (tickCount % 12 / 4 gives 0, 1 or 2), and the row is the facing.
     */
    private void drawPlayer()
    {
        GraphicsUtil.drawClippedImage(game.frameGraphics, charSheet,
                GameData.animFrames[facing][0][(int)(game.tickCount%12)/4]*frameWidth, facing*frameHeight,
                playerRect.x, playerRect.y, frameWidth, frameHeight);
    }

    /**
     * Rebuilds the same background as the constructor, after dropping the panel images; the tile
     * sheet is again released once it has been baked.
     */
    private void loadMapImages()
    {
        releasePanelImages();
        try
        {
            mapTiles=Image.createImage("/res/map.png");
            tableImage=Image.createImage("/res/table.png");hatchImage=Image.createImage("/res/hatch.png");
            foodBoxImage=Image.createImage("/res/foodbox.png");
            mapImage=Image.createImage(GameData.screenWidth, GameData.screenHeight);
            mapGraphics=mapImage.getGraphics();

            for(int y=0; y<mapRows; y++)
                for(int x=0; x<mapColumns; x++)
                {
                    if((y==6||y==7||y==8)&&x==mapColumns-1)
                        GraphicsUtil.drawClippedImage(mapGraphics, mapTiles, 0,0, x*16,y*16, 16,16);
                    else GraphicsUtil.drawClippedImage(mapGraphics, mapTiles, 64,0, x*16,y*16, 16,16);
                }
            mapTiles =null;
            charSheet=Image.createImage("/res/charMove.png");
        }

        catch(IOException e){e.printStackTrace();}
    }

    /**
     * Every mode change first drops the map images. Mode 0 reloads them, while modes 1 and 2 have
     * the canvas build its panel buffers, and mode 1 also loads the egg sheet.
     */
    private void loadMode(byte mode)
    {
        releaseMapImages();
        try
        {
            if (mode==0)
                loadMapImages();
            if (mode==1)
            {
                eggImage=Image.createImage("/res/egg.png");
                game.initBuffers();
            }
            if (mode==2)
            {
                game.initBuffers();
            }
        }
        catch(IOException e){e.printStackTrace();}
    }

    /**
     * Draws a list panel for mode 1 or 2: the two canvas buffers as backdrop, a scroll bar, a
     * three-row window of the list with the cursor highlighted, and the selected row's description
     * at the bottom.
     */
    private void drawPanel()
    {
        game.frameGraphics.drawImage(game.bottomBuffer, 0, 0, 0);
        game.frameGraphics.drawImage(game.topBuffer, 0, GameData.screenHeight-GameData.panelHeight, 0);

        //绘制滚动条
        GraphicsUtil.drawClippedImage(game.frameGraphics, game.arrowImage, 0,3,
                panelLayout[3][0],panelLayout[3][1], 14,8);
        // The scroll bar track starts at x 152 and y 37. Its thumb is 60/menuCount high; with 6
        // rows that is 10, so selectedIndex 4 puts the thumb 40 px down the track.
        game.frameGraphics.setColor(10252601);
        game.frameGraphics.drawRect(panelLayout[3][0],panelLayout[3][1]+9, panelLayout[3][2],62);
        game.frameGraphics.setColor(16766909);
        game.frameGraphics.fillRect(panelLayout[3][0]+2,
                panelLayout[3][1]+10+60/menuCount*selectedIndex, panelLayout[3][2]-2,60/menuCount);
        GraphicsUtil.drawClippedImage(game.frameGraphics, game.arrowImage, 14,3,
                panelLayout[3][0],panelLayout[3][1]+72, 14,8);

        //计算如何绘制左边面板
        int rowsVisible=(3<menuCount?3:menuCount);

        if(menuMode==1)
        {
            GraphicsUtil.drawOutlinedString(game.frameGraphics, 0, 16777164, "召 唤 空 间",
                    GameData.screenWidth>>1, GameData.borderSizes[0], 17);
            game.frameGraphics.setColor(16777215);
            game.frameGraphics.drawString("名字", panelLayout[1][0]+panelLayout[1][2]/2, panelLayout[1][1],
                    17);
            game.frameGraphics.drawString("持有", panelLayout[2][0]+panelLayout[2][2]/2, panelLayout[2][1],
                    17);
            game.frameGraphics.setColor(16766909);
            // The highlight sits on the cursor's row, or on the third visible row (offset 36) once
            // the window scrolls; the extra 18 skips the header line.
            game.frameGraphics.fillRect(panelLayout[0][0]+(panelLayout[0][2]-20)/2,
                    (selectedIndex<3?18*selectedIndex:36)+panelLayout[0][1]+18, 20,18);

            for(int i=0;i<rowsVisible;i++)
            {
                if(selectedIndex<3)                                                 //绘制蛋
                {
                    // The egg sheet holds six frames side by side, and frame i is the egg for
                    // creature row i.
                    GraphicsUtil.drawClippedImage(game.frameGraphics, eggImage,
                            i*eggImage.getWidth()/6, 0,
                            panelLayout[0][0]+(panelLayout[0][2]-eggImage.getWidth()/6)/2,
                            i*18+panelLayout[0][1]+(18-eggImage.getHeight())/2+18,
                            eggImage.getWidth()/6, eggImage.getHeight());          //绘制物品名称
                    game.frameGraphics.drawString(creatureNames[i], panelLayout[1][0]+panelLayout[1][2]/2,
                            i*18+panelLayout[1][1]+(18-GameData.fontHeight)/2+18, 17);
                    game.frameGraphics.drawString(game.gameState.owned[i]?"有":"无",
                            panelLayout[2][0]+panelLayout[2][2]/2, i*18+panelLayout[2][1]+(18-GameData.fontHeight)/2+18,
                            17);

                }
                else
                {
                    // Scrolled window: for selectedIndex 4 the three rows drawn are creatures 2, 3
                    // and 4.
                    GraphicsUtil.drawClippedImage(game.frameGraphics, eggImage,
                            (selectedIndex-2+i)*
                                    eggImage.getWidth()/6, 0,
                            panelLayout[0][0]+(panelLayout[0][2]-eggImage.getWidth()/6)/2,
                            i*18+panelLayout[0][1]+(18-eggImage.getHeight())/2+18,
                            eggImage.getWidth()/6, eggImage.getHeight());          //绘制物品名称
                    game.frameGraphics.drawString(creatureNames[selectedIndex-2+i],
                            panelLayout[1][0]+panelLayout[1][2]/2, i*18+panelLayout[1][1]+(18-GameData.fontHeight)/2+18,
                            17);
                    game.frameGraphics.drawString(game.gameState.owned[selectedIndex-2+i]?"有":"无",
                            panelLayout[2][0]+panelLayout[2][2]/2, i*18+panelLayout[2][1]+(18-GameData.fontHeight)/2+18,
                            17);
                }
            }
            int infoY=GameData.screenHeight-GameData.panelHeight + GameData.borderSizes[0];
            // The description wraps at the width of nine full-width characters.
            int infoWidth=GameData.font.stringWidth("一")*9;
            GraphicsUtil.drawWrappedText(game.frameGraphics, foodDescriptions[selectedIndex], GameData.screenWidth>>1,
                    infoY+GameData.fontHeight/2, infoWidth, 17, GameData.colors[1]);
        }

        if(menuMode==2)
        {
            GraphicsUtil.drawOutlinedString(game.frameGraphics, 0, 16777164, "食 物 箱",
                    GameData.screenWidth>>1, GameData.borderSizes[0], 17);
            game.frameGraphics.setColor(16777215);
            game.frameGraphics.drawString("食物名称", panelLayout[1][0]+panelLayout[1][2]/2, panelLayout[1][1],
                    17);
            game.frameGraphics.drawString("数量", panelLayout[2][0]+panelLayout[2][2]/2, panelLayout[2][1],
                    17);
            game.frameGraphics.setColor(16766909);
            game.frameGraphics.fillRect(panelLayout[0][0]+(panelLayout[0][2]-20)/2,
                    (selectedIndex<3?18*selectedIndex:36)+panelLayout[0][1]+18, 20,18);

            for(int i=0;i<rowsVisible;i++)
            {
                if(selectedIndex<3)                                                 //绘制食物
                {
                    game.frameGraphics.drawImage(foodImages[i],
                            panelLayout[0][0]+panelLayout[0][2]/2,
                            i*18+panelLayout[0][1]+(18-foodImages[i].getHeight())/2+18,
                            17);
                    game.frameGraphics.drawString(foodInfo[i][0], panelLayout[1][0]+panelLayout[1][2]/2,
                            i*18+panelLayout[1][1]+(18-GameData.fontHeight)/2+18, 17);
                    game.frameGraphics.drawString(""+game.gameState.foodCounts[i][0],
                            panelLayout[2][0]+panelLayout[2][2]/2, i*18+panelLayout[2][1]+(18-GameData.fontHeight)/2+18,
                            17);
                }
                else
                {
                    // selectedIndex-(foodImages.length-4) equals selectedIndex-2 for six foods,
                    // the same window as the summon list.
                    game.frameGraphics.drawImage(foodImages[selectedIndex-(foodImages.length-4)+i],
                            panelLayout[0][0]+panelLayout[0][2]/2,
                            i*18+panelLayout[0][1]+(18-foodImages[i].getHeight())/2+18,
                            17);
                    game.frameGraphics.drawString(foodInfo[selectedIndex-(foodImages.length-4)+i][0],
                            panelLayout[1][0]+panelLayout[1][2]/2, i*18+panelLayout[1][1]+(18-GameData.fontHeight)/2+18,
                            17);
                    game.frameGraphics.drawString(""+game.gameState.foodCounts[selectedIndex-(foodImages.length-4)+i][0],
                            panelLayout[2][0]+panelLayout[2][2]/2, i*18+panelLayout[2][1]+(18-GameData.fontHeight)/2+18,
                            17);
                }
            }
            int infoY=GameData.screenHeight-GameData.panelHeight + GameData.borderSizes[0];
            int infoWidth=GameData.font.stringWidth("一")*9;
            GraphicsUtil.drawWrappedText(game.frameGraphics, foodInfo[selectedIndex][1], GameData.screenWidth>>1,
                    infoY+GameData.fontHeight/2, infoWidth, 17, GameData.colors[1]);
        }
    }

    /**
     * Clears to black, then draws either the list panel or the map. In map mode it also advances
     * the sprites and draws the player, so both only move while the map is shown.
     */
    private void renderMap()
    {
        game.frameGraphics.setColor(0);
        game.frameGraphics.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);

        if(menuMode==1)
            drawPanel();

        if(menuMode==2)
            drawPanel();

        if(menuMode==0)
        {
            game.frameGraphics.drawImage(mapImage, 0, 0, 0);
            game.frameGraphics.drawImage(hatchImage, hatchRect.x, hatchRect.y, 0);
            game.frameGraphics.drawImage(foodBoxImage, foodBoxRect.x, foodBoxRect.y, 0);
            for(int i = 0; i< spriteBounds.length; i++)
                game.frameGraphics.drawImage(tableImage, slotRects[i][0], slotRects[i][1], 0);
            for(int i=0;i< foodImages.length;i++)
            {
                // foodCounts[i][1] is 1 while food lies on table i. foodCounts[i][0] is the stock left in
                // the box.
                if(game.gameState.foodCounts[i][1]==1)
                    game.frameGraphics.drawImage(foodImages[i], slotRects[i][0]+slotRects[i][2]/2,
                            slotRects[i][1]+(slotRects[i][3]-foodImages[i].getHeight())/2-5, 17);
            }

            // Sprites are drawn after the tables and food so they appear on top, and the player is
            // drawn after the sprites.
            updateSprites();
            drawPlayer();
            game.drawDayHud(game.frameGraphics, game.toolsImage, -1);
            // While the pause flag is set, the canvas menu is drawn over the map every frame.
            if(game.resumedFromPause)
                game.showMenu();
        }
    }

    /**
     * Map images are dropped, but foodImages are kept because the food box list draws them.
     */
    private void releaseMapImages()
    {
        mapTiles =null;
        tableImage =null;
        hatchImage=null;
        foodBoxImage=null;
        mapImage=null;
        charSheet=null;
        System.gc();
    }

    /**
     * Reads the keys for the current state in priority order: an open prompt, then walking on the
     * map, then list or pause navigation, and finally the back key.
     */
    private byte updateInput()
    {
        if(game.showingText)
        {
            if(game.takeKeyFlag(131072, true)||game.takeKeyFlag(4096, true)
                    ||game.takeKeyFlag(32, true))
            {
                // The prompt's meaning is found again from what the player faces. At the hatch,
                // confirming opens the summon list only if nothing is summoned, and the list hides
                // the canvas by clearing game.active.
                if(GraphicsUtil.hitsEdge(playerRect,hatchRect,facing))
                {
                    if (!hasActiveSpirit())
                    {
                        menuCount=6;
                        this.setMode((byte)1);
                        game.active=false;
                    }
                    else this.setMode((byte)0);
                }
                if(GraphicsUtil.hitsEdge(playerRect,foodBoxRect,facing))
                {
                    menuCount=6;
                    this.setMode((byte)2);
                    game.active=false;
                }
                game.showingText=false;
                game.setCaptions("","");
                game.menuOpen=true;
                game.pendingSceneCode=facing;
            }

            // Back on a prompt dismisses it and rebuilds the map.
            if(game.takeKeyFlag(262144, true))
            {
                game.showingText=false;
                game.setCaptions("","");
                this.setMode((byte)0);
                game.menuOpen=true;
                game.pendingSceneCode=facing;
            }
        }
        else
        {
            // Movement polls keys without consuming them (false), so holding a key keeps moving;
            // each branch also tests for a new interaction after its step.
            if(!game.resumedFromPause&&menuMode==0)// 上下左右移动
            {
                if (game.takeKeyFlag(1024, false) || game.takeKeyFlag(4, false))
                {
                    facing=0;
                    // Turning away from the direction that opened a prompt closes it, which
                    // unfreezes movement.
                    if(game.menuOpen&&facing!=game.pendingSceneCode)
                        game.menuOpen=false;

                    // Requiring y >= moveStep keeps a 3-px step from taking y below 0.
                    if(menuMode==0&&playerRect.y>=moveStep&&!game.menuOpen&&!touchesObstacle())
                        playerRect.y-=moveStep;
                    return handleInteraction();
                }
                else if (game.takeKeyFlag(16384, false)||game.takeKeyFlag(256, false))
                {
                    facing=2;
                    if(game.menuOpen&&facing!=game.pendingSceneCode)
                        game.menuOpen=false;

                    // Moving down stops while the bottom edge is still more than 3 px above the
                    // screen bottom.
                    if(menuMode==0
                            &&playerRect.y+playerRect.height<GameData.screenHeight-3
                            &&!game.menuOpen&&!touchesObstacle())
                        playerRect.y+=moveStep;
                    return handleInteraction();
                }
                else if (game.takeKeyFlag(2048, false)||game.takeKeyFlag(16, false))
                {
                    facing=3;
                    if(game.menuOpen&&facing!=game.pendingSceneCode)
                        game.menuOpen=false;

                    if(menuMode==0&&playerRect.x>=moveStep&&!game.menuOpen&&!touchesObstacle())
                        playerRect.x-=moveStep;
                    return handleInteraction();
                }
                else if (game.takeKeyFlag(8192, false)||game.takeKeyFlag(64, false))
                {
                    facing=1;
                    if(game.menuOpen&&facing!=game.pendingSceneCode)
                        game.menuOpen=false;

                    if(menuMode==0&&playerRect.x+playerRect.width<GameData.screenWidth-3&&!game.menuOpen&&!touchesObstacle())
                        playerRect.x+=moveStep;
                    return handleInteraction();
                }
            }
            else if(game.resumedFromPause||menuMode!=0)
            {
                // 上下移动
                if(game.takeKeyFlag(1024, true)||game.takeKeyFlag(4, true))
                {
                    if(game.resumedFromPause)
                        game.menuIndex=(game.menuIndex+(game.menuItems.length-1))%game.menuItems.length;

                    if((menuMode==1||menuMode==2)&&selectedIndex>0)
                        selectedIndex--;
                }
                if(game.takeKeyFlag(16384, true)||game.takeKeyFlag(256, true))
                {
                    if(game.resumedFromPause)
                        game.menuIndex=(game.menuIndex+1)%game.menuItems.length;

                    if((menuMode==1||menuMode==2)&&selectedIndex<menuCount-1)
                        selectedIndex++;
                }
                // 确定选择
                if(game.takeKeyFlag(131072, true)||game.takeKeyFlag(4096, true)
                        ||game.takeKeyFlag(32, true))
                {
                    if(menuMode==1)
                    {
                        // A creature is moved from owned to summoned only if owned. Either way,
                        // confirming returns to the map.
                        if(game.gameState.owned[selectedIndex])
                        {
                            game.gameState.owned[selectedIndex]=false;
                            game.gameState.summoned[selectedIndex]=true;
                        }

                        game.active=true;
                        this.setMode((byte)0);
                    }

                    if(menuMode==2)
                    {
                        // Food is placed only when the box holds some and the table is empty, so
                        // each table carries at most one portion.
                        if(game.gameState.foodCounts[selectedIndex][0]>0
                                &&game.gameState.foodCounts[selectedIndex][1]==0)
                        {
                            game.gameState.foodCounts[selectedIndex][0]--;
                            game.gameState.foodCounts[selectedIndex][1]=1;
                        }

                        game.active=true;
                        this.setMode((byte)0);
                    }

                    if(game.resumedFromPause)
                    {
                        // Case 0 closes the pause menu and case 1 toggles music. Case 2 closes the
                        // menu, resets its cursor and returns 2 to the caller.
                        switch(game.menuIndex)
                        {
                            case 0:
                                game.resumedFromPause=false;
                                break;
                            case 1:
                                game.gameState.musicOn=!game.gameState.musicOn;
                                break;
                            case 2:
                                game.resumedFromPause=false;
                                game.menuIndex=0;
                                return 2;
                        }
                    }
                }
            }

            // 返回键
            if(game.takeKeyFlag(262144, true))
            {
                // From a list, back reloads the map images and shows the map again; on the map it
                // toggles the pause menu.
                if(menuMode==1||menuMode==2)
                {
                    this.loadMapImages();
                    game.active=true;
                    this.setMode((byte)0);
                }
                else
                if(menuMode==0)
                    game.resumedFromPause=!game.resumedFromPause;
            }
        }

        return 1;
    }

    /**
     * Rendering happens every frame, but input is read only when transitionMode is 0; otherwise
     * the scene reports 1 and stays.
     */
    public final byte tick()
    {
        renderMap();

        if(game.transitionMode==0)
        {
            return updateInput();
        }

        return 1;
    }
}
