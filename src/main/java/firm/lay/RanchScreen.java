/*
 * Runs the ranch screen of a MIDP game. It paints a tiled background once into an off-screen
 * image, moves a player rectangle with keys, animates up to six pets that patrol fixed rectangles
 * and stop to eat at filled troughs, and shows two list dialogs: the egg summoning list and the
 * food box. Each frame, update() calls render() and then, only when game.transState is 0,
 * checkKeyEvent(), whose byte result goes back to the caller (1 to stay, 2 from the pause menu, 6
 * on touching the hatching area). Every mode change goes through setMode, which frees the run-mode
 * images and loads the ones the new mode draws. Game progress lives in the shared game.gs arrays
 * (val, hasEgg, water, window, growth).
 */
package firm.lay;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RanchScreen {

    /**
     * Holds MODE_RUN, MODE_EGGS or MODE_FOOD. Change it through setMode so the matching images get
     * loaded.
     */
    public byte mode;
    public GameCanvas game;

    /**
     * Drawn once at every feedZone position as a trough.
     */
    public Image slotImg;
    public Image eggImg;
    public Image hatchImg;
    public Image toolboxImg;
    public Image mapImg;
    /**
     * Source tiles, held only while the background is painted and set to null right after.
     */
    public Image tileSet;
    public Image charImg;

    /**
     * One image strip per pet index, replaced by loadSprite whenever that pet's level changes. An
     * entry stays null while game.gs.val is false for that index.
     */
    public Image[] sprite;
    public Image[] foodImg;

    /**
     * Graphics of mapImg, used only to paint the background tiles into it.
     */
    public Graphics mapG;

    /**
     * Collision box for the player. Its size is charWidth by charHeight, so it matches one frame
     * of charImg.
     */
    public Rect player;
    public Rect hatchingRect;   // 孵蛋仓区域
    public Rect summoningRect;  // 召唤仓区域
    public Rect toolboxRect;    // 饲料仓区域

    /**
     * Set in checkKeyEvent to 0 for up, 1 for right, 2 for down and 3 for left. It also picks the
     * row of charImg in drawPlayer.
     */
    public byte facing;
    public int charWidth=19,charHeight=31;

    public int moveStep=3;      // 每帧移动距离（像素）
    public int cursorX,cursorY; // 初始站位

    /**
     * Ceiling of the screen size divided by the 16-pixel tile size, so a partial last row or
     * column still gets a tile.
     */
    public int mapCols,mapRows; // 地图行列数

    // 各精灵的活动范围 {x, y, w, h}
    public int[][] mapS=new int[][]{
            {2,30,50,44},
            {30,30,50,44},
            {80,30,50,44},

            {2,GameConfig.screenHeight-44,50,44},
            {30,GameConfig.screenHeight-44,50,44},
            {80,GameConfig.screenHeight-44,50,44},
    };

    /**
     * Trough positions, in the same index order as mapS and the pets. Width and height are 0, so
     * only x and y count. x + 8 is the point where a passing pet stops to eat.
     */
    public int[][] feedZone=new int[][]{
            {23,33,0,0},
            {58,33,0,0},
            {93,33,0,0},

            {23,GameConfig.screenHeight-30,0,0},
            {58,GameConfig.screenHeight-30,0,0},
            {93,GameConfig.screenHeight-30,0,0},
    };

    /**
     * Selected row in either dialog, kept between 0 and itemCount - 1 by the up and down handling.
     */
    public int slotsCursor=0;//列表光标位置

    // 列表各列 {x, y, 宽}
    public int[][] eggZone=new int[][]{
            {0,28,34},{38,28,40},{84,28,44},
            {132,28,12}
    };

    /**
     * Number of rows in the open dialog, set to 6 before either dialog opens. It bounds
     * slotsCursor, and drawMenu shows at most three of these rows.
     */
    public int itemCount=0;

    /**
     * Per-pet state: count is x, total is y, kind is the current patrol leg and also the sprite
     * row, status is the animation status, and eatTicks counts eating frames.
     */
    public PlayerState[] ens;

    /**
     * Source of the random growth increment given after each meal.
     */
    public Random random=new Random();

    public boolean imageInit=false;

    /**
     * Display names indexed by pet slot, shown in the egg dialog.
     */
    public String[] petNames;
    /**
     * Per food slot, [0] is the name shown in the food dialog.
     */
    public String[][] foodDesc;

    public RanchScreen(GameCanvas game){
        petNames=new String[]{
                "小天使",
                "拇指精灵",
                "桃太郎",
                "恶龙",
                "孙悟空",
                "恶魔骑士"
        };

        String[] petDesc={
                "带给人类幸福，专长是驱散邪恶。",
                "黑暗的地下生长的出的小妖。",
                "召唤邪恶生物的妖怪，身份神秘。",
                "最邪恶的生物。",
                "斗战胜佛，齐天大圣，神界第一勇士。",
                "堕落的神圣守卫者，非常凶狠。"
        };

        foodDesc=new String[][]{
                {"幸福之翼","可以召唤幸福的天使，天使成长的必需品"},
                {"露水草","吸引露水的神草，拇指妖精的乐园。"},
                {"饭团","提高控制力的食品，桃太郎随身携带"},
                {"龙焰","邪恶之火，恶龙修炼的必要条件。"},
                {"蟠桃","仙界的至宝，孙悟空最爱的鲜果"},
                {"黑葡萄","地狱的产物，伴随恶魔长大。"}
        };

        // Starts in run mode by plain assignment, not setMode, so the run images are loaded inline
        // below instead of through switchLayer.
        mode=MODE_RUN;

        sprite = new Image[6];
        foodImg = new Image[6];

        this.game=game;

        // Facing and start position come from the GameCanvas. selectItemOrEvent writes them back
        // before leaving through the hatching area.
        this.facing =this.game.initialScreen;
        this.cursorX =this.game.cursorX;
        this.cursorY =this.game.cursorY;

        // Worked example: a screen height of 130 gives 130 % 16 = 2, so 130 / 16 + 1 = 9 rows.
        mapRows = (GameConfig.screenHeight %16 == 0) ?GameConfig.screenHeight /16 :GameConfig.screenHeight /16 +1 ;
        mapCols = (GameConfig.screenWidth %16 == 0) ?GameConfig.screenWidth /16 :GameConfig.screenWidth /16 +1 ;

        try{

            // Every food slot loads the same resource path here.
            for(int i=0;i<foodImg.length;i++)
                foodImg[i] = Image.createImage("/res/food0.png");

            tileSet = Image.createImage("/res/map.png");

            slotImg = Image.createImage("/res/toolbox.png");

            hatchImg = Image.createImage("/res/hatch.png");

            toolboxImg = Image.createImage("/res/toolbox.png");

            // A mutable screen-sized image. The tiles are painted into it once, so render draws a
            // single image per frame instead of every tile.
            mapImg = Image.createImage(GameConfig.screenWidth, GameConfig.screenHeight);

            mapG = mapImg.getGraphics();

            for (int i = 0; i < mapRows; i++) {
                for (int j = 0; j < mapCols; j++) {

                    // 孵化区（最右列第6~8行）换用另一块地砖
                    if((i==6 || i==7 || i==8 )
                            && j==mapCols-1
                            )
                    {
                        // Tile source x 0 is used for rows 6 to 8 of the last column, that is y 96
                        // to 143, which is exactly the area of hatchingRect.
                        DrawUtil.drawRegion(mapG,tileSet, 0,0, j * 16, i * 16, 16, 16);
                    }else{
                        // Every other cell uses the tile at source x 64.
                        DrawUtil.drawRegion(mapG,tileSet, 64,0, j * 16, i * 16, 16, 16);
                    }
                }
            }

            // The tile sheet is released once the background exists. loadImgs loads it again when
            // the background has to be rebuilt.
            tileSet=null;
            charImg = Image.createImage("/res/charMove.png");

        }catch (Exception e) {
            // Any load failure is only printed, and later loads in this block are skipped, so
            // those images stay null.
            e.printStackTrace();
        }

        // One state object per sprite slot, six in all.
        ens=new PlayerState[sprite.length];

        for(int i=0;i<ens.length;i++){
            ens[i]=new PlayerState();
            // Pets 1 and 5 start 20 px right of their patrol area's left edge; the others start on
            // that edge. All of them start on the top edge.
            if(i==1)ens[i].count =mapS[i][0]+20;
            if(i==5)ens[i].count =mapS[i][0]+20;
            if(i!=1 && i!=5)ens[i].count =mapS[i][0];
            ens[i].total =mapS[i][1];
            // Loads the strip for whatever level a new PlayerState has. Nothing is loaded for a
            // pet whose game.gs.val is false.
            loadSprite(ens[i].status,i);
        }

        // Sets each pet's first patrol leg. In updateSprite, kind 0 moves up, 1 right, 2 down and
        // 3 left.
        ens[0].kind=2;
        ens[1].kind=3;
        ens[2].kind=1;
        ens[3].kind=1;
        ens[4].kind=1;
        ens[5].kind=3;

        player = new Rect(this.cursorX, this.cursorY, charWidth, charHeight);

        // The last tile column from y 96 with height 48, covering the three cells painted with the
        // other tile.
        hatchingRect = new Rect( ((mapCols-1)*16),96,16,48);
        // One pixel high, at the point where render draws hatchImg.
        summoningRect = new Rect(58,50,16,1);
        // Sits 40 px plus the toolbox image height above the screen bottom, so it reads
        // toolboxImg, which must have loaded above.
        toolboxRect = new Rect(5,GameConfig.screenHeight -40-toolboxImg.getHeight(),16,16);
    }

    /**
     * The only place the mode changes together with the images. The new mode is stored before
     * switchLayer reloads.
     */
    private void setMode(byte mode){
        this.mode = mode;
        switchLayer(this.mode);
    }

    /**
     * Returns true as soon as any game.gs.water flag is set; those flags are set when an egg is
     * picked in the egg dialog. An empty array gives false.
     */
    private boolean sameWithSelectedEggs(){

        boolean isHatching = false;

        for(int i=0;i<game.gameState.hatching.length;i++){
            if(game.gameState.hatching[i]){
                isHatching = true;
                break;
            }
        }
        return isHatching;
    }

    /**
     * Checked before each player step; a true result cancels that step. Each trough is passed as a
     * zero-size Rect together with the current facing.
     */
    private boolean blocked(){
        int j;
        for(int i=0;i< feedZone.length;i++){

            j=i;

            if(DrawUtil.overlaps(player,
                    new Rect(feedZone[j][0],
                            feedZone[j][1],
                            feedZone[j][2],
                            feedZone[j][3]),
                    facing
            ))
                return true;
        }
        return false;
    }

    /**
     * Called after every movement key, even when the step itself was refused. It tests the player
     * against the hotspots in order, and only the hatching area ends the screen early. If two
     * message hotspots overlap at once, the later one sets the final text.
     */
    private byte selectItemOrEvent(){

        if(DrawUtil.intersects(player, hatchingRect)){

            // Stores where and how the player reappears before returning 6. The constructor reads
            // these values on the next entry.
            game.cursorX = 7;
            game.cursorY = 1;
            game.initialScreen = 1;
            return 6;
        }

        // 弹出对话
        if(DrawUtil.overlaps(player,summoningRect,this.facing)){

            // While isMesg is set, checkKeyEvent handles only the message keys instead of
            // movement.
            game.hasMessage = true;

            boolean enableSummon = false;
            // Summoning is refused while any egg is in water, and then only the leave label is
            // offered.
            if(sameWithSelectedEggs()){
                game.message = "召唤空间中正有精灵在成长，现在不可使用";
            }else{
                game.message = "您做好召唤神怪的准备了吗？";
                enableSummon = true;
            }

            if(enableSummon){
                game.setSoftKeys("是","否");
            }else{
                game.setSoftKeys("","离开");
            }

            // needLoad with loadFlag equal to the current facing blocks further steps in that
            // direction. The movement branches clear it only when the new facing differs, so the
            // player stays against the hotspot until turning.
            game.loading=true;game.spareFlag =this.facing;
        }

        // Same pattern as the summoning hotspot: touching the toolbox raises a prompt and blocks
        // steps in the current direction.
        if(DrawUtil.overlaps(player,toolboxRect,this.facing)){

            game.hasMessage = true;

            game.message = "选择合适的饲料很重要，现在打开饲料箱吗？";

            game.setSoftKeys("打开","离开");

            game.loading=true;game.spareFlag =this.facing;
        }

        int i,j;
        // Touching a visible pet also blocks steps in the current direction. The frame size
        // width/3 by height/4 matches one frame of the move strip.
        for(i=0;i<sprite.length;i++){
            j=i;
            if(game.gameState.captured[i]){
                if(DrawUtil.overlaps(player,
                        new Rect(ens[j].count,
                                ens[j].total,
                                sprite[j].getWidth()/3,
                                sprite[j].getHeight()/4
                        ),
                        facing
                )) {
                    game.loading=true;game.spareFlag =this.facing;
                }
            }
        }

        // Every path except the hatching area returns 1.
        return 1;
    }

    /**
     * Releases every image, including the food images that freeImgs keeps, then asks the VM to
     * collect.
     */
    public final void freeze(){

        for(int i=0;i<foodImg.length;i++){
            foodImg[i]=null;
        }

        tileSet=null;
        slotImg =null;
        hatchImg =null;
        toolboxImg =null;
        mapImg =null;
        charImg =null;
        System.gc();
    }

    /**
     * Drops the egg strip and the GameCanvas dialog images fImg and foodImg. It runs at the start
     * of loadImgs when returning to run mode.
     */
    private void freeEgg(){
        eggImg =null;

        game.bottomImage=null;
        game.topImage =null;
        System.gc();
    }

    /**
     * Has two branches: answering an open message, or movement and menu keys. In the second, the
     * first movement key found returns at once, so only one direction acts per frame.
     */
    private byte checkKeyEvent(){

        if(game.hasMessage){

            // Any of these three keys accepts the open message; what happens depends on which
            // hotspot the player is touching.
            if(game.checkKey(131072,true)
                    || game.checkKey(4096,true)
                    || game.checkKey(32,true)
            ){
                // Accepting at the summoning point opens the egg dialog only when no egg is in
                // water. Otherwise the screen just reloads its run images.
                if(DrawUtil.overlaps(player, summoningRect,this.facing)){

                    if(sameWithSelectedEggs()){
                        setMode(MODE_RUN);
                    }else{
                        // Six rows, one per pet slot. game.hitting is cleared while a dialog is
                        // open and set true when it closes.
                        itemCount=6;
                        setMode(MODE_EGGS);
                        game.visible=false;
                    }
                }

                if(DrawUtil.overlaps(player,toolboxRect,this.facing)){
                    itemCount=6;
                    setMode(MODE_FOOD);
                    game.visible=false;
                }

                // The message closes whichever hotspot raised it. Movement in the current facing
                // stays blocked so the player does not walk straight back into it.
                game.hasMessage=false;
                game.setSoftKeys("","");
                game.loading=true;game.spareFlag =this.facing;
            }

            // Declining closes the message and forces run mode, which reloads the run images even
            // when already in run mode.
            if(game.checkKey(262144,true)){
                game.hasMessage=false;
                game.setSoftKeys("","");
                setMode(MODE_RUN);
                game.loading=true;game.spareFlag =this.facing;
            }

        }else // run layout
        {
            // Movement runs only with the pause menu closed and in run mode. The keys are checked
            // with false here and with true in the menu branch below.
            if(!game.dayFrozen && mode==MODE_RUN){//player moving...
                // up
                if(game.checkKey(1024, false)
                        || game.checkKey(4, false)){

                    // Facing is set before the needLoad test, so turning releases a block.
                    // Example: with loadFlag 0, pressing down sets facing 2, needLoad clears, and
                    // the step is taken.
                    this.facing =0;
                    if(game.loading && this.facing!=game.spareFlag ){
                        game.loading=false;
                    }

                    // The y < moveStep guard keeps y from going negative. With moveStep 3, a
                    // player at y 2 cannot move up.
                    if(mode==MODE_RUN &&
                            !(player.y <moveStep) && !game.loading && !blocked()
                            ){
                        player.y -= moveStep;
                    }

                    return selectItemOrEvent();
                }

                // down
                if(game.checkKey(16384, false)
                        || game.checkKey(256, false)){

                    this.facing =2;
                    if(game.loading && this.facing !=game.spareFlag ){
                        game.loading=false;
                    }

                    // The bottom edge must be under screenHeight - 3 before the step. Example:
                    // height 31 on a 160-high screen allows the step while y < 126, so y 125
                    // becomes 128 with its bottom at 159.
                    if(mode==MODE_RUN &&
                            player.y +player.height<GameConfig.screenHeight-3 && !game.loading && !blocked()
                            )
                    {
                        player.y += moveStep;
                    }

                    return selectItemOrEvent();
                }

                // left
                if(game.checkKey(2048, false)
                        || game.checkKey(16, false)){

                    this.facing =3;
                    if(game.loading && this.facing !=game.spareFlag ){
                        game.loading=false;
                    }

                    // Mirrors the up case on x, so x never goes below 0.
                    if(mode==MODE_RUN &&
                            !(player.x <moveStep) && !game.loading && !blocked()
                            )
                    {
                        player.x -= moveStep;
                    }

                    return selectItemOrEvent();
                }

                // right
                if(game.checkKey(8192, false)
                        || game.checkKey(64, false)){

                    this.facing =1;
                    if(game.loading && this.facing !=game.spareFlag ){
                        game.loading = false;
                    }

                    // Mirrors the down case on the right screen edge.
                    if(mode == MODE_RUN &&
                            player.x + player.width <GameConfig.screenWidth-3 && !game.loading && !blocked()
                            )
                    {
                        player.x += moveStep;
                    }

                    return selectItemOrEvent();
                }
            }else if(game.dayFrozen || mode!=MODE_RUN){

                if(game.checkKey(1024, true)
                        || game.checkKey(4, true)){
                    if(game.dayFrozen){
                        // Adding length - 1 before the modulo wraps upward without a negative
                        // value. Example: 3 entries with hitT 0 give (0 + 2) % 3 = 2.
                        game.menuIndex = (game.menuIndex +(game.menuItems.length -1))%game.menuItems.length;
                    }

                    // The dialog cursor stops at 0 and does not wrap, unlike the pause menu.
                    if((mode==MODE_EGGS ||
                            mode==MODE_FOOD) && slotsCursor >0){
                        slotsCursor --;
                    }
                }

                if(game.checkKey(16384, true)
                        || game.checkKey(256, true)){
                    if(game.dayFrozen){
                        // Wraps downward, so with 3 entries hitT 2 becomes 0.
                        game.menuIndex = (game.menuIndex + 1)%game.menuItems.length;
                    }

                    if((mode==MODE_EGGS ||
                            mode==MODE_FOOD)
                            && slotsCursor <itemCount-1){
                        slotsCursor ++;
                    }
                }

                if(game.checkKey(131072,true)
                        || game.checkKey(4096,true)
                        || game.checkKey(32,true)
                ){

                    // Picking a slot that hasEgg moves that egg into water. Either way the screen
                    // returns to run mode, so the food branch below does not fire in the same
                    // frame.
                    if(mode==MODE_EGGS){
                        // check eggs array
                        if(game.gameState.eggHeld[slotsCursor]){

                            game.gameState.eggHeld[slotsCursor]=false;
                            game.gameState.hatching[slotsCursor]=true;
                        }
                        // A row without an egg closes the list as well, so the clock runs again.
                        game.visible=true;
                        setMode(MODE_RUN);
                    }

                    // One unit of stock window[c][0] moves into the trough window[c][1] only when
                    // stock is above 0 and the trough is empty. Example: stock 2 and trough 0
                    // become 1 and 1; a full trough uses no stock.
                    if(mode==MODE_FOOD){
                        // take one food from the box if its trough is empty
                        if(game.gameState.foodCounts[slotsCursor][0] >0){
                            if(game.gameState.foodCounts[slotsCursor][1] ==0){
                                game.gameState.foodCounts[slotsCursor][0] --;
                                game.gameState.foodCounts[slotsCursor][1] =1;
                            }
                        }

                        game.visible=true;

                        setMode(MODE_RUN);
                    }

                    // Pause entry 0 closes the menu, 1 flips game.gs.saSign and leaves the menu
                    // open, and 2 closes the menu, resets hitT to 0 and returns 2 to the caller.
                    if(game.dayFrozen){
                        switch (game.menuIndex){
                            case 0:

                                game.dayFrozen=false;
                                break;
                            case 1:

                                game.gameState.playMusic =!game.gameState.playMusic;
                                break;
                            case 2:

                                game.dayFrozen=false;
                                game.menuIndex =0;
                                return 2;
                        }
                    }
                }
            }

            // In a dialog this key leaves without touching the game.gs arrays. In run mode it
            // opens or closes the pause menu.
            if(game.checkKey(262144,true)){
                if(mode==MODE_EGGS || mode==MODE_FOOD){

                    loadImgs();

                    game.visible=true;
                    setMode(MODE_RUN);
                }else if(mode==MODE_RUN){
                    game.dayFrozen = !game.dayFrozen;
                }
            }
        }

        return 1;
    }

    /**
     * Draws the dialog backdrop from the GameCanvas images, blacks out a 128 by 120 panel over its
     * top, then draws the title, column headers, highlight and up to three rows.
     */
    private void drawMenu(){

        game.bufferGraphics.drawImage(game.topImage,0,0,0);
        game.bufferGraphics.drawImage(game.bottomImage,
                0,
                GameConfig.screenHeight
                        - GameConfig.barHeight
                        ,0);

        game.bufferGraphics.setColor(0);
        game.bufferGraphics.fillRect(0,0,128,120);

        // The smaller of 3 and itemCount, so at most three rows are shown.
        int min = 3;

        if(min < itemCount){}else{
            min = itemCount;
        }

        if(mode==MODE_EGGS) {

            DrawUtil.drawText(game.bufferGraphics,
                    0,
                    0xffffcc,"召 唤 空 间",
                    ( GameConfig.screenWidth>>1),
                    GameConfig.margins[0],Graphics.TOP | Graphics.HCENTER);

            game.bufferGraphics.setColor(0xffffff);

            game.bufferGraphics.drawString("名字",
                    eggZone[1][0]+eggZone[1][2]/2,
                    eggZone[1][1],
                    Graphics.TOP|Graphics.HCENTER);
            game.bufferGraphics.drawString("持有",
                    eggZone[2][0]+eggZone[2][2]/2,
                    eggZone[2][1],
                    Graphics.TOP|Graphics.HCENTER);

            game.bufferGraphics.setColor(0xffd7bd);
            int offsetY=18;
            // Scroll window: while the cursor is below 3, rows 0 to 2 show with the highlight on
            // the cursor row. After that, the highlight stays on the third visible row and rows
            // cursor-2 to cursor show. Example: cursor 4 shows rows 2, 3 and 4.
            if(slotsCursor <3){
                // Example for cursor 1: x = 0 + (34 - 20) / 2 = 7 and y = 1*18 + 28 + 18 = 64.
                // Rows start one 18-pixel step below the header line.
                game.bufferGraphics.fillRect(eggZone[0][0] + (eggZone[0][2] - 20)/2,slotsCursor*offsetY+eggZone[0][1]+offsetY,20,18);
            }else{
                game.bufferGraphics.fillRect(eggZone[0][0] + (eggZone[0][2] - 20)/2,2*18+eggZone[0][1]+offsetY,20,18);
            }

            for(int i=0;i<min;i++){
                if(slotsCursor <3){
                    // The egg strip is split into six equal frames, and frame i belongs to pet i.
                    // Each frame is centred in column 0 and vertically within its 18-pixel row.
                    DrawUtil.drawRegion(game.bufferGraphics, eggImg,
                            i*eggImg.getWidth()/6,0,
                            eggZone[0][0] + (eggZone[0][2] - eggImg.getWidth()/6)/2,
                            i*offsetY+ eggZone[0][1] + ((offsetY-eggImg.getHeight())/2)+offsetY,
                            eggImg.getWidth()/6, eggImg.getHeight()
                    );

                    game.bufferGraphics.drawString(petNames[i],
                            eggZone[1][0]+eggZone[1][2]/2,
                            i*offsetY+ eggZone[1][1] + ((offsetY-GameConfig.fontHeight)/2)+offsetY,
                            Graphics.TOP | Graphics.HCENTER);

                    game.bufferGraphics.drawString(game.gameState.eggHeld[i]?"有":"无",
                            eggZone[2][0]+eggZone[2][2]/2,
                            i*offsetY+ eggZone[2][1] + ((offsetY-GameConfig.fontHeight)/2)+offsetY,
                            Graphics.TOP | Graphics.HCENTER);

                }else{
                    // Same layout as above, but row i shows pet slotsCursor - 2 + i, so the egg
                    // frame, name and count scroll together.
                    DrawUtil.drawRegion(game.bufferGraphics, eggImg,
                            (slotsCursor -2+i)*eggImg.getWidth()/6,0,
                            eggZone[0][0] + (eggZone[0][2] - eggImg.getWidth()/6)/2,
                            i*offsetY+ eggZone[0][1] + ((offsetY-eggImg.getHeight())/2)+offsetY,
                            eggImg.getWidth()/6, eggImg.getHeight()
                    );

                    game.bufferGraphics.drawString(petNames[slotsCursor -2+i],
                            eggZone[1][0]+eggZone[1][2]/2,
                            i*offsetY+ eggZone[1][1] + ((offsetY-GameConfig.fontHeight)/2)+offsetY,
                            Graphics.TOP | Graphics.HCENTER);

                    game.bufferGraphics.drawString(game.gameState.eggHeld[slotsCursor -2+i]?"有":"无",
                            eggZone[2][0]+eggZone[2][2]/2,
                            i*offsetY+ eggZone[2][1] + ((offsetY-GameConfig.fontHeight)/2)+offsetY,
                            Graphics.TOP | Graphics.HCENTER);
                }
            }

            GameConfig.font.stringWidth("一");

        }

        if(mode==MODE_FOOD) {

            DrawUtil.drawText(game.bufferGraphics,
                    0,
                    0xffffcc,"食 物 箱",
                    ( GameConfig.screenWidth>>1),
                    GameConfig.margins[0],Graphics.TOP | Graphics.HCENTER);

            game.bufferGraphics.setColor(0xffffff);

            game.bufferGraphics.drawString("食物名称",
                    eggZone[1][0]+eggZone[1][2]/2,
                    eggZone[1][1],
                    Graphics.TOP|Graphics.HCENTER);
            game.bufferGraphics.drawString("数量",
                    eggZone[2][0]+eggZone[2][2]/2,
                    eggZone[2][1],
                    Graphics.TOP|Graphics.HCENTER);

            game.bufferGraphics.setColor(0xffd7bd);
            int offsetY=18;
            if(slotsCursor <3){
                game.bufferGraphics.fillRect(eggZone[0][0] + (eggZone[0][2] - 20)/2,slotsCursor*offsetY+eggZone[0][1]+offsetY,20,18);
            }else{
                game.bufferGraphics.fillRect(eggZone[0][0] + (eggZone[0][2] - 20)/2,2*18+eggZone[0][1]+offsetY,20,18);
            }

            for(int i=0;i<min;i++){

                if(slotsCursor <3){
                    // Anchored at the centre of column 0, so the image is centred regardless of
                    // its width.
                    game.bufferGraphics.drawImage(
                            foodImg[i],
                            eggZone[0][0]+eggZone[0][2]/2,
                            i*offsetY+ eggZone[0][1] + ((offsetY-foodImg[i].getHeight())/2)+offsetY,
                            Graphics.TOP | Graphics.HCENTER
                    );

                    game.bufferGraphics.drawString(foodDesc[i][0],
                            eggZone[1][0]+eggZone[1][2]/2,
                            i*offsetY+ eggZone[1][1] + ((offsetY-GameConfig.fontHeight)/2)+offsetY,
                            Graphics.TOP | Graphics.HCENTER);

                    // The count column shows the stock window[i][0], not the trough flag.
                    game.bufferGraphics.drawString(""+game.gameState.foodCounts[i][0],
                            eggZone[2][0]+eggZone[2][2]/2,
                            i*offsetY+ eggZone[2][1] + ((offsetY-GameConfig.fontHeight)/2)+offsetY,
                            Graphics.TOP | Graphics.HCENTER);
                }else{
                    game.bufferGraphics.drawImage(
                            foodImg[slotsCursor -2+i],
                            eggZone[0][0]+eggZone[0][2]/2,
                            i*offsetY+ eggZone[0][1] + ((offsetY-foodImg[i].getHeight())/2)+offsetY,
                            Graphics.TOP | Graphics.HCENTER
                    );

                    game.bufferGraphics.drawString(foodDesc[slotsCursor -2+i][0],
                            eggZone[1][0]+eggZone[1][2]/2,
                            i*offsetY+ eggZone[1][1] + ((offsetY-GameConfig.fontHeight)/2)+offsetY,
                            Graphics.TOP | Graphics.HCENTER);

                    game.bufferGraphics.drawString(""+game.gameState.foodCounts[slotsCursor -2+i][0],
                            eggZone[2][0]+eggZone[2][2]/2,
                            i*offsetY+ eggZone[2][1] + ((offsetY-GameConfig.fontHeight)/2)+offsetY,
                            Graphics.TOP | Graphics.HCENTER);
                }
            }

            GameConfig.font.stringWidth("一");

        }
    }

    /**
     * Draws and advances every visible pet once per frame. It is called only from render in run
     * mode, so pets are frozen while a dialog is open.
     */
    private void updateSprite(){

        for(int i=0;i<game.gameState.captured.length;i++){

            if(game.gameState.captured[i]==false) continue;

            if(ens[i].status==ens[i].STATUS_MOVE){
                // The move strip has 3 columns and 4 rows. myCount % 6 / 2 steps through columns
                // 0, 1 and 2, changing every two frames, and kind picks the row, so the walking
                // direction picks the picture.
                DrawUtil.drawRegion(game.bufferGraphics,
                        sprite[i],
                        (((int)game.frameCount %6)/2) * (sprite[i].getWidth()/3),
                        ens[i].kind*(sprite[i].getHeight()/4),
                        ens[i].count, ens[i].total,
                        sprite[i].getWidth()/3, sprite[i].getHeight()/4
                );
            }

            // Number of frames in the eat strip, which sets how long a meal lasts.
            int u=0;
            if(ens[i].status==ens[i].STATUS_EAT){

                // Pets 0, 1 and 3 use a two-frame eat strip, cycled by myCount % 4 / 2. Pets 2, 4
                // and 5 use three frames.
                if(i<2){
                    u = 4;
                    DrawUtil.drawRegion(
                            game.bufferGraphics,
                            sprite[i],
                            (((int)game.frameCount %4)/2) * (sprite[i].getWidth()/2),
                            0,
                            ens[i].count,
                            ens[i].total,
                            sprite[i].getWidth()/2,
                            sprite[i].getHeight()
                    );
                }

                if(i==3){
                    u = 4;
                    DrawUtil.drawRegion(
                            game.bufferGraphics,
                            sprite[i],
                            (((int)game.frameCount %4)/2) * (sprite[i].getWidth()/2),
                            0,
                            ens[i].count,
                            ens[i].total,
                            sprite[i].getWidth()/2,
                            sprite[i].getHeight()
                    );
                }

                if(i>=2 && i!=3){
                    u = 6;
                    DrawUtil.drawRegion(
                            game.bufferGraphics,
                            sprite[i],
                            (((int)game.frameCount %6)/2) * (sprite[i].getWidth()/3),
                            0,
                            ens[i].count,
                            ens[i].total,
                            sprite[i].getWidth()/3,
                            sprite[i].getHeight()
                    );
                }

                // A meal ends after u * 2 frames, for example 8 frames when u is 4. It then
                // empties the trough, adds 0 to 2 to growth[i][1], and switches back to the move
                // strip.
                ens[i].eatTicks++ ;
                if(ens[i].eatTicks ==u*2){
                    ens[i].eatTicks =0;
                    game.gameState.foodCounts[i][1] =0;
                    game.gameState.bondLevels[i][1]+=Math.abs(random.nextInt()%3);
                    ens[i].status =ens[i].STATUS_MOVE;
                    loadSprite(ens[i].status,i);
                }
            }

            // Pets walk only while they do not overlap the player, so standing on a pet stops it.
            if(!DrawUtil.overlaps(player,
                    new Rect(ens[i].count,
                            ens[i].total,
                            sprite[i].getWidth()/3,
                            sprite[i].getHeight()/4
                    ),
                    this.facing)
            ){
                // Pets 0, 1 and 5 loop down, right, up, left: kind 2, then 1, then 0, then 3. Each
                // leg ends at an edge of that pet's mapS rectangle.
                if(i==0 || i==1 || i==5){
                    if(ens[i].kind==0){
                        if(ens[i].total > mapS[i][1]){
                            ens[i].total --;
                            if(ens[i].total <=mapS[i][1]){
                                ens[i].kind =3;
                            }
                        }
                    }

                    if(ens[i].kind==1){
                        // The right leg runs until the frame's right edge reaches mapS x + w. For
                        // pet 0 that is 2 + 50 minus the frame width.
                        if(ens[i].count < (mapS[i][0] + mapS[i][2]) - sprite[i].getWidth()/3){
                            // The pet stops to eat when its centre x equals trough x + 8 and the
                            // trough is full. Since count steps by 1, that exact point is always
                            // passed. Example: pet 0's trough at x 23 gives a centre of 31.
                            if(
                                            ens[i].count +sprite[i].getWidth()/3/2
                                                    == (feedZone[i][0]+ 8) //横行中间
                                    &&
                                            game.gameState.foodCounts[i][1] == 1
                            )
                            {
                                if(ens[i].status != ens[i].STATUS_EAT){ loadSprite(ens[i].STATUS_EAT, i); }
                                ens[i].status = ens[i].STATUS_EAT;
                            }else{
                                ens[i].count ++;
                            }
                            if(ens[i].count >=(mapS[i][0] + mapS[i][2]) - sprite[i].getWidth()/3){
                                ens[i].kind = 0;
                            }
                        }
                    }

                    if(ens[i].kind==2){
                        if(ens[i].total  < (mapS[i][1] + mapS[i][3]) -sprite[i].getHeight()/4 ){
                            ens[i].total ++;
                            if(ens[i].total >= (mapS[i][1] + mapS[i][3])  -sprite[i].getHeight()/4 ){
                                ens[i].kind = 1;
                            }
                        }
                    }

                    if(ens[i].kind==3){
                        if(ens[i].count > mapS[i][0]){
                            ens[i].count --;
                            if(ens[i].count <=mapS[i][0]){
                                ens[i].kind =2;
                            }
                        }
                    }
                }

                // Pets 2, 3 and 4 loop up, right, down, left: kind 0, then 1, then 2, then 3.
                if(i==2 || i==3 || i==4){
                    if(ens[i].kind==0){
                        if(ens[i].total > mapS[i][1]){
                            ens[i].total --;
                            if(ens[i].total <=(mapS[i][1])){
                                ens[i].kind =1;
                            }
                        }
                    }

                    if(ens[i].kind==1){
                        if(ens[i].count < (mapS[i][0] + mapS[i][2]) - sprite[i].getWidth()/3){
                            if(
                                            ens[i].count +sprite[i].getWidth()/3/2
                                                    == (feedZone[i][0]+ 8) //横行中间
                                    &&
                                            game.gameState.foodCounts[i][1] == 1
                            )
                            {
                                if(ens[i].status != ens[i].STATUS_EAT){ loadSprite(ens[i].STATUS_EAT, i); }
                                ens[i].status= ens[i].STATUS_EAT;
                            }else{
                                ens[i].count ++;
                            }
                            if(ens[i].count >=(mapS[i][0] + mapS[i][2]) - sprite[i].getWidth()/3){
                                ens[i].kind = 2;
                            }
                        }
                    }

                    if(ens[i].kind==2){
                        if(ens[i].total  < (mapS[i][1] + mapS[i][3])-sprite[i].getHeight()/4 ){
                            ens[i].total ++;
                            if(ens[i].total >= (mapS[i][1] + mapS[i][3])  -sprite[i].getHeight()/4 ){
                                ens[i].kind = 3;
                            }
                        }
                    }

                    if(ens[i].kind==3){
                        if(ens[i].count > mapS[i][0]){
                            ens[i].count --;
                            if(ens[i].count <=mapS[i][0]){
                                ens[i].kind =0;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * (myCount % 12) / 4 gives frames 0, 1 and 2, changing every four ticks. GameConfig.slotTable
     * maps facing and frame to a column, and facing picks the row.
     */
    private void drawPlayer(){

        final byte frame =  (byte)(( game.frameCount %12)/4);

        DrawUtil.drawRegion(game.bufferGraphics, charImg,
                GameConfig.slotTable [this.facing][0][frame] * charWidth,
                this.facing * charHeight,
                player.x, player.y,
                charWidth, charHeight);

    }

    //-----------------------------------------------------

    static final byte MODE_EGGS = 1;
    static final byte MODE_RUN = 0;
    static final byte MODE_FOOD = 2;

    /**
     * Always frees the run images first, then loads what the new mode draws: the background for
     * run mode, or the egg strip plus game.createG() for the egg dialog, and game.createG() alone
     * for the food dialog.
     */
    private void switchLayer(byte nextMode){
        freeImgs();

        try{
            if(nextMode ==MODE_RUN){
                loadImgs();
            }

            if(nextMode ==MODE_EGGS ){

                //-- eggs dialog
                eggImg =Image.createImage("/res/egg.png");
                game.createBuffers();
            }

            if(nextMode ==MODE_FOOD){

                //--  food dialog
                game.createBuffers();
            }

        }catch (IOException e){
            e.printStackTrace();
        }

    }

    /**
     * The resource name is built from the pet index and level, for example sprite_2_eat.png for
     * pet 2 eating. Pets whose game.gs.val is false get nothing.
     */
    private void loadSprite(byte level,int index){
        try{
            if(game.gameState.captured[index]){
                if(level ==ens[index].STATUS_MOVE){
                    sprite[index] = Image.createImage("/res/sprite_" + index + "_move.png");
                }

                if(level ==ens[index].STATUS_EAT){
                    sprite[index] = Image.createImage("/res/sprite_" + index + "_eat.png");
                }

                if(level ==ens[index].STATUS_SIT){
                    sprite[index] = Image.createImage("/res/sprite_" + index + "_sleep.png");
                    Image.createImage("/res/popo.png");
                }
            }
        }catch (IOException e){
            e.printStackTrace();
        }
    }

    /**
     * Clears the screen to black, then draws either the dialog or the ranch. The ranch is layered
     * in draw order: background, hatch, toolbox, troughs, food, pets, player, header, then the
     * pause menu on top.
     */
    private void render(){

        game.bufferGraphics.setColor(0x000000); // 黑色
        game.bufferGraphics.fillRect(0,0, GameConfig.screenWidth, GameConfig.screenHeight);

        if(mode==MODE_EGGS){
            drawMenu();
        }

        if(mode==MODE_FOOD){
            drawMenu();
        }

        if(mode==MODE_RUN){

            //-- draw ranch
            game.bufferGraphics.drawImage(mapImg,0,0,0);

            game.bufferGraphics.drawImage(
                    hatchImg,summoningRect.x,summoningRect.y,
                    0);

            game.bufferGraphics.drawImage(
                    toolboxImg,toolboxRect.x,toolboxRect.y,
                    0);

            for(int i=0;i<mapS.length;i++){
                game.bufferGraphics.drawImage(
                        slotImg,feedZone[i][0],feedZone[i][1],
                        0);
            }

            for(int i=0;i<foodImg.length;i++){
                if(game.gameState.foodCounts[i][1] ==1){
                    // Food is drawn only on a full trough, at trough x + 6. Because the zone
                    // height is 0, the vertical offset is -height/2, which centres the image on
                    // the trough y.
                    game.bufferGraphics.drawImage(foodImg[i],
                            feedZone[i][0]+feedZone[i][2]/2+6,
                            feedZone[i][1]+((feedZone[i][3] - foodImg[i].getHeight())/2),
                            Graphics.TOP| Graphics.HCENTER
                    );
                }
            }

            //-- -- draw pets
            updateSprite();
            drawPlayer();
            game.drawHeader(game.bufferGraphics, game.toolsImage, -1);

            if(game.dayFrozen){
                game.drawPauseMenu();
            }
        }
    }

    /**
     * Rebuilds the run-mode images the same way the constructor does, after releasing the dialog
     * images.
     */
    private void loadImgs(){
        freeEgg();

        try{
            tileSet=Image.createImage("/res/map.png");

            slotImg =Image.createImage("/res/toolbox.png");

            hatchImg =Image.createImage("/res/hatch.png");

            toolboxImg =Image.createImage("/res/toolbox.png");

            mapImg = Image.createImage(GameConfig.screenWidth, GameConfig.screenHeight);

            mapG = mapImg.getGraphics();

            for (int i = 0; i < mapRows; i++) {
                for (int j = 0; j < mapCols; j++) {
                    // 孵化区（最右列第6~8行）换用另一块地砖
                    if((i==6 || i==7 || i==8 )
                            && j==mapCols-1 )
                    {
                        DrawUtil.drawRegion(mapG,tileSet, 0,0, j * 16, i * 16, 16, 16);
                    }else{
                        DrawUtil.drawRegion(mapG,tileSet, 64,0, j * 16, i * 16, 16, 16);
                    }
                }
            }

            tileSet=null;
            charImg = Image.createImage("/res/charMove.png");
        }catch (IOException e){
            e.printStackTrace();
        }
    }

    /**
     * Draws before reading keys, so the effect of a key shows on the next frame. During a
     * transition it returns 1 without reading any input.
     */
    public final byte update(){

        render();

        if(game.transitionState==0)
            return checkKeyEvent();
        else return 1;
    }

    /**
     * Releases only the run-mode images. The food images and pet sprites stay loaded.
     */
    private void freeImgs(){
        tileSet=null;
        slotImg =null;
        hatchImg =null;
        toolboxImg =null;
        mapImg =null;
        charImg =null;
        System.gc();
    }
}
