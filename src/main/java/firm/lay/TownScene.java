/*
 * Runs a town screen in which the player walks among three patrolling NPCs and talks to them to
 * open one of two shop lists or a crystal-spending dialog. Each frame, update() calls render(),
 * which draws either the town (sceneState -1) or the open list (sceneState 1). Then, if the canvas
 * has no transition running, updateScene() reads keys and either moves the player, answers a
 * message or edits the list. Most shared state lives on the GameCanvas and its gameState: message
 * text and flags, the pause menu, the frame counter, and the player's stones, crystals and slots.
 * Every state switch goes through setState(), which reloads the images the new state draws, so the
 * arrays and active flags it depends on must be ready before the call.
 */
package firm.lay;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TownScene {
    public GameCanvas game;
    public Image townImage;
    public Image charSheet;
    /**
     * Each NPC reuses PlayerState fields. count is its x position and total its y. kind is its
     * facing and its sprite-sheet row. active marks an NPC that is currently talking or selling.
     * Index 0 runs the seed list, 1 the crystal dialog and 2 the slot list.
     */
    public PlayerState[] npcs = new PlayerState[3];
    public Image[] npcImages = new Image[3];
    public int frameWidth;
    public int frameHeight;
    public Rect playerRect;
    public int startX;
    public int startY;
    public Rect shopRect;
    public Rect closeRect;
    public Rect floorRect;
    /**
     * -1 means walking in town and 1 means a shop list is open. render(), updateScene() and
     * reloadImages() all branch on this value.
     */
    public byte sceneState;
    /**
     * Pixels moved per frame in one direction. Moving up can apply it twice; see the up-key
     * handler in updateScene().
     */
    public byte moveStep = 3;
    /**
     * Player facing and charSheet row: 0 up, 1 right, 2 down, 3 left, as set by the key handlers
     * in updateScene(). NPC kind values use the same encoding, which is how handleInput() turns an
     * NPC to face the player.
     */
    public byte direction;
    /**
     * Working balance shown in the shop. drawShop() recomputes it every frame as the saved stones
     * minus price times amount for every pending row. It is written back to gameState only when a
     * purchase is committed.
     */
    public int spiritStones = 0;
    public Image[] seedImages;
    public Image eggImage;
    /**
     * Number of rows in the open list; the cursor runs from 0 to npcCount - 1.
     */
    public int npcCount;
    /**
     * Facing of the talking NPC from before it turned toward the player. It is restored when the
     * dialog or the list closes.
     */
    public byte savedDirection;
    public int cursor = 0;
    /**
     * Column layout of the list as {x, header y, width}. Headers and cells are centred at x +
     * width / 2. Rows are 18 pixels tall and start one row below the header.
     */
    public int[][] layoutRects = new int[][]{{0, 28, 34}, {38, 28, 40}, {84, 28, 44}, {132, 28, 12}};
    /**
     * One {price, amount to buy} pair per seed. The amount is raised and lowered in the list and
     * moved into gameState.seedCounts on commit.
     */
    public int[][] seedStock = new int[][]{{40, 0}, {50, 0}, {170, 0}, {150, 0}, {500, 0}, {500, 0}};
    /**
     * One {price, chosen flag} pair per slot number, reached through selectedIndices. The flag is
     * only ever set to 0 or 1.
     */
    public int[][] eggCosts = new int[][]{{100, 0}, {500, 0}, {500, 0}, {1500, 0}, {1500, 0}};
    /**
     * Two strings per seed, in seedStock order. drawShop() shows only the first string of the row
     * under the cursor.
     */
    public String[][] seedInfo = new String[][]{{"\u7834\u788e\u7684\u7fbd\u6bdb", "\u5929\u4f7f\u7fbd\u7ffc\u7684\u6b8b\u7247\uff0c\u53ef\u4ee5\u6210\u957f\u4e3a\u5e78\u798f\u4e4b\u7fbd"}, {"\u8349\u7c7d", "\u62c7\u6307\u5996\u7cbe\u7684\u6700\u7231\uff0c\u9732\u6c34\u8349\u7684\u79cd\u5b50"}, {"\u7c73\u996d", "\u53ef\u4ee5\u5236\u4f5c\u51fa\u6843\u592a\u90ce\u4e0b\u7684\u996d\u56e2"}, {"\u706b\u82d7", "\u6089\u5fc3\u57f9\u80b2\uff0c\u53ef\u4ee5\u8fdb\u5316\u4e3a\u9f99\u7130"}, {"\u87e0\u6843\u6838", "\u4ed9\u754c\u7684\u81f3\u5b9d\uff0c\u87e0\u6843\u7684\u79cd\u5b50"}, {"\u8461\u8404\u7c7d", "\u5730\u72f1\u7684\u4ea7\u7269\uff0c\u9ed1\u8461\u8404\u7684\u79cd\u5b50"}};
    /**
     * Slot numbers listed by the NPC 2 shop, built in updateScene() from slots that are on sale
     * but not yet bought. List row i shows slot selectedIndices[i].
     */
    public int[] selectedIndices;
    /**
     * Flipped on each paid confirm in the crystal dialog. true shows the karma message; false
     * closes the dialog.
     */
    public boolean karmaShown;

    /**
     * Takes the starting facing, player position and stone balance from the canvas. sceneState
     * ends at -1, so the scene opens in town with no NPC active.
     */
    public TownScene(GameCanvas game) {
        direction = 0;
        sceneState = 0;
        String[] shopButtonNames = new String[]{"\u8d2d\u4e70", "\u51fa\u552e"};
        karmaShown = false;

        this.game = game;
        this.spiritStones = this.game.gameState.spiritStones;
        this.sceneState = -1;
        this.direction = this.game.initialScreen;
        this.startX = this.game.cursorX;
        this.startY = this.game.cursorY;
        // If either image fails to load, the exception is only printed and the field stays null.
        // The frame size computed from charSheet below would then throw a NullPointerException.
        try {
            townImage = Image.createImage("/res/town.png");
            charSheet = Image.createImage("/res/charMove.png");
        } catch (IOException e) {
            e.printStackTrace();
        }

        // All three NPCs get level 1, so loadNpcImage() gives each one the walking sheet. Their
        // starting facing and (count, total) position follow, and drawNpcs() patrols them from
        // there.
        for (int i = 0; i < 3; i++) {
            npcs[i] = new PlayerState();
            npcs[i].status = PlayerState.STATUS_MOVE;
            loadNpcImage(npcs[i].status, i);
        }

        npcs[0].kind = 1;
        npcs[1].kind = 2;
        npcs[2].kind = 0;

        npcs[0].count = 20;
        npcs[0].total = 26;

        npcs[1].count = 0;
        npcs[1].total = 50;

        npcs[2].count = 50;
        npcs[2].total = 100;

        // charSheet holds 3 animation columns by 4 facing rows. One frame is therefore a third of
        // its width and a quarter of its height.
        this.frameWidth = charSheet.getWidth() / 3;
        this.frameHeight = charSheet.getHeight() / 4;
        this.playerRect = new Rect(this.startX, this.startY, frameWidth, frameHeight);

        // Both rects sit at the top of the screen and block upward walking in the up-key handler.
        // Together they span x 0 to 176.
        this.shopRect = new Rect(0, 0, 130, 29);
        this.closeRect = new Rect(130, 0, 46, 47);

        // A 21 by 5 strip on the bottom edge. Touching it makes handleInput() leave the scene.
        this.floorRect = new Rect(24, GameConfig.screenHeight - 5, 21, 5);
    }

    /**
     * Changes state and immediately reloads the images for the new state. Callers must allocate
     * seedImages and set the NPC active flags before calling, because reloadImages() reads both.
     */
    private void setState(byte state) {
        this.sceneState = state;
        this.reloadImages();
    }

    /**
     * Runs after every movement step. Touching floorRect stores entry position (1, 7) and screen 2
     * on the canvas and returns 6 instead of the usual 1. Otherwise, any NPC whose 10 by 10 box (4
     * right and 10 below its position) collides with the player in the current facing becomes
     * active, turns toward the player and posts its message.
     */
    private byte handleInput() {
        if (DrawUtil.intersects(this.playerRect, this.floorRect)) {
            this.game.cursorX = 1;
            this.game.cursorY = 7;
            this.game.initialScreen = 2;
            return 6;
        } else {
            for (int index = 0; index < 3; index++) {
                if (DrawUtil.overlaps(this.playerRect, new Rect(this.npcs[index].count + 4, this.npcs[index].total + 10, 10, 10), this.direction)) {
                    this.npcs[index].active = true;
                    // The NPC's facing is saved before it is overwritten below, so closing the
                    // dialog can restore the patrol direction.
                    this.savedDirection = this.npcs[index].kind;
                    // turn the NPC towards the player
                    if (this.direction == 0) {
                        this.npcs[index].kind = 2;
                    }

                    if (this.direction == 2) {
                        this.npcs[index].kind = 0;
                    }

                    if (this.direction == 3) {
                        this.npcs[index].kind = 1;
                    }

                    if (this.direction == 1) {
                        this.npcs[index].kind = 3;
                    }

                    // The player is hidden while talking. Every path that closes the dialog or
                    // list sets visible back to true.
                    this.game.visible = false;

                    if (index == 0) {
                        this.game.hasMessage = true;
                        GameCanvas target;
                        String greeting;
                        if (this.game.gameState.firstSeedShopVisit) {
                            target = this.game;
                            greeting = "\u5982\u679c\u60a8\u9700\u8981\u8d2d\u4e70\u79cd\u5b50\uff0c\u5c31\u6765\u627e\u6211\u5427\u3002\u60a8\u9700\u8981\u4e9b\u79cd\u5b50\u5417\uff1f";
                        } else {
                            target = this.game;
                            greeting = "\u60a8\u9700\u8981\u4e9b\u79cd\u5b50\u5417\uff1f";
                        }

                        target.message = greeting;
                        this.game.setSoftKeys("\u8fdb\u5165", "\u79bb\u5f00");
                    }

                    if (index == 1) {
                        this.game.hasMessage = true;
                        // Before day 1, the dialog only reports the remaining days (50 minus days)
                        // and its left status text is empty. From day 1 on, firstMirrorVisit picks one
                        // of two messages, both showing the crystal count.
                        if (this.game.gameState.turn < 1) {
                            this.game.message = "\u4e7e\u5764\u955c\u5c1a\u672a\u94f8\u9020\u5b8c\u6bd5\uff0c\u8fd8\u9700\u8981" + (50 - this.game.gameState.turn) + "\u5929";
                            this.game.setSoftKeys("", "\u79bb\u5f00");
                        } else {
                            this.game.hasMessage = true;
                            this.game.message = this.game.gameState.firstMirrorVisit
                                    ? "\u94f8\u9020\u5b8c\u6bd5\uff0c\u6bcf\u6b21\u4f7f\u7528\u9700\u8981\u6d88\u801710\u5757\u4e94\u5f69\u795e\u77f3\u3002\u795e\u77f3\u7684\u6570\u91cf\uff1a" + this.game.gameState.crystals
                                    : "\u73b0\u5728\u9700\u8981\u4f7f\u7528\u4e7e\u5764\u955c\u5417\uff1f  \u795e\u77f3\u7684\u6570\u91cf\uff1a" + this.game.gameState.crystals;
                            this.game.setSoftKeys("\u4f7f\u7528", "\u79bb\u5f00");
                        }
                    }

                    if (index == 2) {
                        this.game.hasMessage = true;
                        // NPC 2 offers its list only when hasNewSeeds() finds a slot. Otherwise it
                        // shows a single message with an empty left status text.
                        if (!hasNewSeeds()) {
                            this.game.message = "\u76ee\u524d\u6ca1\u8d27\u4e86\uff0c\u8bf7\u8fc7\u4e9b\u65f6\u5019\u518d\u6765\u5427";
                            this.game.setSoftKeys("", "\u79bb\u5f00");
                        } else {
                            this.game.hasMessage = true;
                            this.game.message = this.game.gameState.firstEggShopVisit ? "\u5728\u6211\u8fd9\u91cc\u53ef\u4ee5\u627e\u5230\u4e00\u4e9b\u795e\u5947\u7684\u77f3\u5934\u54e6\uff0c\u600e\u4e48\u6837\uff0c\u60f3\u770b\u770b\u5417\uff1f" : "\u60a8\u60f3\u4e70\u70b9\u4ec0\u4e48\u5417\uff1f";
                            this.game.setSoftKeys("\u8fdb\u5165", "\u79bb\u5f00");
                        }
                    }
                }
            }

            // Returns 1 whether or not an NPC was engaged.
            return 1;
        }
    }

    /**
     * True when any slot is on sale but not yet bought. Example: eggOnSale {true, true, false}
     * with eggBought {true, false, false} returns true at slot 1. The two arrays are indexed
     * together, so eggBought must be at least as long as eggOnSale.
     */
    private boolean hasNewSeeds() {
        for (int slot = 0; slot < this.game.gameState.eggOnSale.length; slot++) {
            if (this.game.gameState.eggOnSale[slot] && !this.game.gameState.eggBought[slot]) {
                return true;
            }
        }

        return false;
    }

    /**
     * Drops every image this scene holds, plus the canvas top and bottom images, then asks the VM
     * to collect. render() and drawNpcs() draw these fields directly, so the scene must not be
     * drawn again until the images are reloaded.
     */
    public final void releaseImages() {
        this.townImage = null;
        this.charSheet = null;
        for (int i = 0; i < npcImages.length; i++) {
            npcImages[i] = null;
        }

        this.game.bottomImage = null;
        this.game.topImage = null;
        this.seedImages = null;
        this.eggImage = null;
        System.gc();
    }

    /**
     * Handles input in three modes. While a message is shown, only the confirm and back keys act.
     * In town with no pause menu, the direction keys walk. Otherwise the direction keys move the
     * pause-menu selection or the list cursor. Returns 1 normally, 2 after the pause menu's third
     * item, or whatever handleInput() returns.
     */
    private byte updateScene() {
        if (this.game.hasMessage) {
            // Any of these three key codes confirms the open message; only the branch of the
            // active NPC does anything.
            if (this.game.checkKey(131072, true) || this.game.checkKey(4096, true) || this.game.checkKey(32, true)) {
                if (this.npcs[0].active) {
                    // more seed kinds become available as the days pass
                    if (this.game.gameState.turn >= 120) {
                        this.npcCount = 6;
                    } else if (this.game.gameState.turn >= 100) {
                        this.npcCount = 5;
                    } else if (this.game.gameState.turn >= 60) {
                        this.npcCount = 4;
                    } else {
                        this.npcCount = 2;
                    }
                    // seedImages is sized before setState(1) because reloadImages() fills one
                    // image per row. For example, day 75 matches only the >= 60 branch, giving 4
                    // rows.
                    this.seedImages = new Image[this.npcCount];
                    this.setState((byte) 1);
                    // Clearing firstSeedShopVisit makes later greetings from NPC 0 use the other
                    // message.
                    this.game.gameState.firstSeedShopVisit = false;
                    this.game.hasMessage = false;
                    this.game.setSoftKeys("", "");
                    // Setting loading with spareFlag equal to the current facing blocks walking
                    // until a key in a different direction is pressed. This keeps the player from
                    // stepping straight back into the NPC.
                    this.game.loading = true;
                    this.game.spareFlag = this.direction;
                }
                if (this.npcs[1].active) {
                    // Every paid confirm costs 10 crystals, including the one that closes the
                    // dialog. With 25 crystals, the first confirm shows the karma message and
                    // leaves 15; the second closes it and leaves 5. Below 10 crystals, confirming
                    // does nothing.
                    if (this.game.gameState.turn >= 1 && this.game.gameState.crystals >= 10) {
                        this.game.gameState.crystals = this.game.gameState.crystals - 10;
                        this.game.gameState.firstMirrorVisit = false;
                        this.game.setSoftKeys("", "");
                        this.karmaShown = !this.karmaShown;
                        if (this.karmaShown) {
                            this.game.message = "\u4eba\u95f4\u5f53\u524d\u7684\u5584\u6076\u5ea6\u4e3a\uff1a" + this.game.gameState.goodEvil;
                        } else {
                            this.game.hasMessage = false;
                            this.game.visible = true;
                            this.game.loading = true;
                            this.npcs[1].kind = this.savedDirection;
                            this.npcs[1].active = false;
                            this.game.spareFlag = this.direction;
                        }
                    }
                }

                if (this.npcs[2].active) {
                    // Slots are counted in one pass to size selectedIndices and collected in a
                    // second pass. Example: eggOnSale {T, T, F, T} with eggBought {T, F, F, F} gives
                    // npcCount 2 and selectedIndices {1, 3}.
                    if (hasNewSeeds()) {
                        int count = 0;

                        for (int slot = 0; slot < this.game.gameState.eggOnSale.length; slot++) {
                            if (this.game.gameState.eggOnSale[slot] && !this.game.gameState.eggBought[slot]) {
                                count++;
                            }
                        }

                        this.npcCount = count;
                        int filled = 0;
                        this.selectedIndices = new int[this.npcCount];

                        for (int slot = 0; slot < this.game.gameState.eggOnSale.length; slot++) {
                            if (this.game.gameState.eggOnSale[slot] && !this.game.gameState.eggBought[slot]) {
                                this.selectedIndices[filled] = slot;
                                filled++;
                            }
                        }

                        this.setState((byte) 1);
                        this.game.gameState.firstEggShopVisit = false;
                        this.game.hasMessage = false;
                        this.game.setSoftKeys("", "");
                        this.game.loading = true;
                        this.game.spareFlag = this.direction;
                    }
                }
            }

            // The back key closes the message without entering. Each active NPC gets its saved
            // facing back, the player becomes visible, and walking waits for a change of
            // direction, as after a confirm.
            if (this.game.checkKey(262144, true)) {
                if (this.npcs[0].active) {
                    this.npcs[0].kind = this.savedDirection;
                    this.npcs[0].active = false;
                }
                if (this.npcs[1].active) {
                    this.npcs[1].kind = this.savedDirection;
                    this.npcs[1].active = false;
                    this.karmaShown = false;
                }
                if (this.npcs[2].active) {
                    this.npcs[2].kind = this.savedDirection;
                    this.npcs[2].active = false;
                }
                this.game.hasMessage = false;
                this.game.setSoftKeys("", "");
                this.game.visible = true;
                this.game.loading = true;
                this.game.spareFlag = this.direction;
            }
        } else {
            // Walking. Each key handler sets the facing, clears loading once the facing differs
            // from spareFlag, and moves within bounds. It then returns handleInput()'s result, so
            // only the first matching direction acts in a frame.
            if (!this.game.dayFrozen && this.sceneState == -1) {
                if (this.game.checkKey(1024, false) || this.game.checkKey(4, false)) {
                    this.direction = 0;
                    if (this.game.loading) {
                        if (this.direction != this.game.spareFlag) {
                            this.game.loading = false;
                        }
                    }
                    if (this.sceneState == -1) {
                        // Each of the two obstacle checks that passes subtracts moveStep. At y 60
                        // both pass (60 to 57, then 57 to 54), so the player climbs 6 pixels. At y
                        // 40 only the first passes (40 to 37), so the player climbs 3.
                        if (this.playerRect.y >= this.moveStep && !this.game.loading) {
                            if (!DrawUtil.intersects(this.playerRect, this.shopRect)) {
                                if (this.playerRect.y > this.shopRect.height) {
                                    this.playerRect.y -= this.moveStep;
                                }
                            }

                            if (!DrawUtil.intersects(this.playerRect, this.closeRect)) {
                                if (this.playerRect.y > this.closeRect.height) {
                                    this.playerRect.y -= this.moveStep;
                                }
                            }
                        }
                    }

                    return this.handleInput();
                }

                if (this.game.checkKey(16384, false) || this.game.checkKey(256, false)) {
                    this.direction = 2;
                    if (this.game.loading) {
                        if (this.direction != this.game.spareFlag) {
                            this.game.loading = false;
                        }
                    }
                    if (this.sceneState == -1) {
                        // Down is allowed only while the sprite's bottom edge is more than 3
                        // pixels above the screen bottom.
                        if (this.playerRect.y + this.playerRect.height < GameConfig.screenHeight - 3 && !this.game.loading) {
                            this.playerRect.y += this.moveStep;
                        }
                    }
                    return this.handleInput();
                }

                if (this.game.checkKey(2048, false) || this.game.checkKey(16, false)) {
                    this.direction = 3;
                    if (this.game.loading) {
                        if (this.direction != this.game.spareFlag) {
                            this.game.loading = false;
                        }
                    }
                    if (this.sceneState == -1) {
                        // Left and right mirror up and down: x stays at least moveStep before
                        // moving left, and the right edge stays more than 3 pixels inside the
                        // screen width.
                        if (this.playerRect.x >= this.moveStep && !this.game.loading) {
                            this.playerRect.x -= this.moveStep;
                        }
                    }
                    return this.handleInput();
                }

                if (this.game.checkKey(8192, false) || this.game.checkKey(64, false)) {
                    this.direction = 1;
                    if (this.game.loading) {
                        if (this.direction != this.game.spareFlag) {
                            this.game.loading = false;
                        }
                    }
                    if (this.sceneState == -1) {
                        if (this.playerRect.x + this.playerRect.width < GameConfig.screenWidth - 3 && !this.game.loading) {
                            this.playerRect.x += this.moveStep;
                        }
                    }
                    return this.handleInput();
                }
            } else if (this.game.dayFrozen || this.sceneState != -1) {
                if (this.game.checkKey(1024, true) || this.game.checkKey(4, true)) {
                    if (this.game.dayFrozen) {
                        // Adding length - 1 instead of subtracting 1 keeps the remainder
                        // non-negative; with 3 items, index 0 goes to 2.
                        this.game.menuIndex = (this.game.menuIndex + (this.game.menuItems.length - 1)) % this.game.menuItems.length;
                    }

                    if (this.sceneState == 1) {
                        if (this.cursor > 0) {
                            this.cursor--;
                        }
                    }
                }

                if (this.game.checkKey(16384, true) || this.game.checkKey(256, true)) {
                    if (this.game.dayFrozen) {
                        this.game.menuIndex = (this.game.menuIndex + 1) % this.game.menuItems.length;
                    }

                    if (this.sceneState == 1) {
                        if (this.cursor < this.npcCount - 1) {
                            this.cursor++;
                        }
                    }
                }

                if (this.sceneState == 1) {
                    // Left lowers the amount of the seed under the cursor, never below 0. In the
                    // NPC 2 list it unchecks the slot under the cursor instead.
                    if (this.game.checkKey(2048, true) || this.game.checkKey(16, true)) {
                        if (this.npcs[0].active) {
                            if (this.seedStock[this.cursor][1] > 0) {
                                this.seedStock[this.cursor][1]--;
                            }
                        }

                        if (this.npcs[2].active) {
                            if (this.eggCosts[this.selectedIndices[this.cursor]][1] == 1) {
                                this.eggCosts[this.selectedIndices[this.cursor]][1] = 0;
                            }
                        }
                    }
                    // Right adds one seed only if the balance drawn this frame covers its price.
                    // With 100 stones and price 40, two presses leave 20 and a third is refused.
                    // In the NPC 2 list it checks the slot if the balance covers that slot's
                    // price.
                    if (this.game.checkKey(8192, true) || this.game.checkKey(64, true)) {
                        if (this.npcs[0].active) {
                            if (this.spiritStones >= this.seedStock[this.cursor][0]) {
                                this.seedStock[this.cursor][1]++;
                            }
                        }

                        if (this.npcs[2].active) {
                            if (this.spiritStones >= this.eggCosts[this.selectedIndices[this.cursor]][0]) {
                                if (this.eggCosts[this.selectedIndices[this.cursor]][1] == 0) {
                                    this.eggCosts[this.selectedIndices[this.cursor]][1] = 1;
                                }
                            }
                        }
                    }
                }
            }

            // Confirm key: inside a list it commits the purchase; in the pause menu it acts on
            // menuIndex.
            if (this.game.checkKey(131072, true) || this.game.checkKey(4096, true) || this.game.checkKey(32, true)) {
                if (this.sceneState == 1) {
                    // commit the purchase
                    this.cursor = 0;
                    // The balance drawShop() computed becomes the saved stone count, then the seed
                    // amounts are added to gameState and cleared.
                    this.game.gameState.spiritStones = this.spiritStones;
                    if (this.npcs[0].active) {
                        for (int i = 0; i < this.npcCount; i++) {
                            this.game.gameState.seedCounts[i][1] += this.seedStock[i][1];
                            this.seedStock[i][1] = 0;
                        }
                    }

                    if (this.npcs[2].active) {
                        for (int i = 0; i < this.npcCount; i++) {
                            // A checked slot is marked bought and the egg of the next slot number is
                            // held. eggHeld therefore needs one more entry than the
                            // highest listed slot.
                            if (this.game.gameState.eggOnSale[this.selectedIndices[i]] && this.eggCosts[this.selectedIndices[i]][1] == 1) {
                                this.game.gameState.eggBought[this.selectedIndices[i]] = true;
                                this.game.gameState.eggHeld[this.selectedIndices[i] + 1] = true;
                                this.eggCosts[this.selectedIndices[i]][1] = 0;
                            }
                        }
                        this.cursor = 0;
                    }

                    // setState(-1) reloads the town images while the NPCs are still flagged
                    // active; they are released just after.
                    this.setState((byte) -1);
                    if (this.npcs[0].active) {
                        this.npcs[0].kind = this.savedDirection;
                        this.npcs[0].active = false;
                    }
                    if (this.npcs[1].active) {
                        this.npcs[1].kind = this.savedDirection;
                        this.npcs[1].active = false;
                    }
                    if (this.npcs[2].active) {
                        this.npcs[2].kind = this.savedDirection;
                        this.npcs[2].active = false;
                    }

                    this.game.visible = true;
                } else if (this.game.dayFrozen) {
                    // Item 0 resumes, item 1 toggles sound, and item 2 resumes, resets the
                    // selection and returns 2 to the caller.
                    switch (this.game.menuIndex) {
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
                    }
                }
            }

            // Back key: in town it opens or closes the pause menu; in a list it leaves without
            // buying.
            if (this.game.checkKey(262144, true)) {
                if (this.sceneState == -1) {
                    this.game.dayFrozen = !this.game.dayFrozen;
                }

                if (this.sceneState == 1) {
                    // leave the shop without buying
                    this.cursor = 0;
                    // Cancelling restores the displayed balance from gameState and zeroes the
                    // first npcCount seed amounts and slot checks. Nothing in gameState changes.
                    this.spiritStones = this.game.gameState.spiritStones;
                    for (int i = 0; i < this.npcCount; i++) {
                        this.seedStock[i][1] = 0;
                        if (this.npcs[2].active) {
                            this.eggCosts[this.selectedIndices[i]][1] = 0;
                        }
                    }

                    this.setState((byte) -1);
                    if (this.npcs[0].active) {
                        this.npcs[0].kind = this.savedDirection;
                        this.npcs[0].active = false;
                    }
                    if (this.npcs[1].active) {
                        this.npcs[1].kind = this.savedDirection;
                        this.npcs[1].active = false;
                    }
                    if (this.npcs[2].active) {
                        this.npcs[2].kind = this.savedDirection;
                        this.npcs[2].active = false;
                    }

                    this.game.visible = true;
                    return 1;
                }
            }
        }
        return 1;
    }

    /**
     * Draws the open list over the canvas top and bottom images: title, headers, a highlight
     * behind the cursor row, up to two rows, the running balance and the current row's
     * description. Anchor 17 is Graphics.HCENTER | Graphics.TOP; 0 draws from the top-left corner.
     */
    private void drawShop() {
        this.game.bufferGraphics.drawImage(this.game.topImage, 0, 0, 0);
        this.game.bufferGraphics.drawImage(this.game.bottomImage, 0, GameConfig.screenHeight - GameConfig.barHeight, 0);
        this.game.bufferGraphics.setColor(0);
        this.game.bufferGraphics.fillRect(0, 0, 128, 120);
        // the list shows at most two rows at a time
        int rows = 2 < this.npcCount ? 2 : this.npcCount;

        if (this.npcs[0].active) {
            DrawUtil.drawText(this.game.bufferGraphics, 0, 16777164, "\u6b22 \u8fce \u5149 \u4e34", GameConfig.screenWidth >> 1, GameConfig.margins[0], 17);

            this.game.bufferGraphics.setColor(16777215);
            this.game.bufferGraphics.drawString("\u4ef7\u683c", this.layoutRects[1][0] + this.layoutRects[1][2] / 2, this.layoutRects[1][1], 17);
            this.game.bufferGraphics.drawString("\u6570\u91cf", this.layoutRects[2][0] + this.layoutRects[2][2] / 2, this.layoutRects[2][1], 17);
            this.game.bufferGraphics.setColor(16766909);

            // While the cursor is in rows 0 or 1, the window shows rows 0 and 1 and the highlight
            // follows the cursor. From row 2 on, the window shows rows cursor - 1 and cursor, and
            // the highlight stays on the second line. For example, cursor 3 shows rows 2 and 3.
            if (this.cursor < 2) {
                this.game.bufferGraphics.fillRect(this.layoutRects[0][0] + (this.layoutRects[0][2] - 20) / 2, this.cursor * 18 + this.layoutRects[0][1] + 18, 20, 18);
            } else {
                this.game.bufferGraphics.fillRect(this.layoutRects[0][0] + (this.layoutRects[0][2] - 20) / 2, 18 + this.layoutRects[0][1] + 18, 20, 18);
            }

            for (int row = 0; row < rows; row++) {
                if (this.cursor < 2) {
                    this.game.bufferGraphics
                            .drawImage(this.seedImages[row], this.layoutRects[0][0] + this.layoutRects[0][2] / 2, 18 * row + this.layoutRects[0][1]
                                    + (18 - this.seedImages[row].getHeight()) / 2 + 18, 17);

                    this.game.bufferGraphics.drawString("" + this.seedStock[row][0], this.layoutRects[1][0] + this.layoutRects[1][2] / 2, 18 * row + this.layoutRects[1][1]
                            + (18 - GameConfig.fontHeight) / 2 + 18, 17);

                    this.game.bufferGraphics.drawString("" + this.seedStock[row][1], this.layoutRects[2][0] + this.layoutRects[2][2] / 2, 18 * row + this.layoutRects[2][1]
                            + (18 - GameConfig.fontHeight) / 2 + 18, 17);
                } else {
                    this.game.bufferGraphics
                            .drawImage(this.seedImages[row + this.cursor - 1], this.layoutRects[0][0] + this.layoutRects[0][2] / 2, 18 * row + this.layoutRects[0][1]
                                    + (18 - this.seedImages[row].getHeight()) / 2 + 18, 17);

                    this.game.bufferGraphics.drawString("" + this.seedStock[row + this.cursor - 1][0], this.layoutRects[1][0] + this.layoutRects[1][2] / 2, 18 * row
                            + this.layoutRects[1][1] + (18 - GameConfig.fontHeight) / 2 + 18, 17);

                    this.game.bufferGraphics.drawString("" + this.seedStock[row + this.cursor - 1][1], this.layoutRects[2][0] + this.layoutRects[2][2] / 2, 18 * row
                            + this.layoutRects[2][1] + (18 - GameConfig.fontHeight) / 2 + 18, 17);
                }
            }

            // Recomputed every frame from all six seed rows. Example: 300 saved stones with 2 of
            // the first seed (40) and 1 of the third (170) gives 300 - 80 - 170 = 50.
            this.spiritStones = this.game.gameState.spiritStones - this.seedStock[0][0] * this.seedStock[0][1] - this.seedStock[1][0] * this.seedStock[1][1]
                    - this.seedStock[2][0]
                    * this.seedStock[2][1] - this.seedStock[3][0] * this.seedStock[3][1] - this.seedStock[4][0] * this.seedStock[4][1]
                    - this.seedStock[5][0]
                    * this.seedStock[5][1];

            this.game.bufferGraphics.drawString("\u6301\u6709\u7075\u77f3\uff1a" + this.spiritStones, this.layoutRects[0][0], this.layoutRects[0][1] + 72, 0);

            int infoY = GameConfig.screenHeight - GameConfig.barHeight + GameConfig.margins[0];
            GameConfig.font.stringWidth("\u4e00");

            // The description is centred 30 pixels below the bottom bar's top plus its margin.
            this.game.bufferGraphics.drawString(this.seedInfo[this.cursor][0], GameConfig.screenWidth >> 1, infoY + 30, 17);
        }

        // The NPC 1 branch draws only the title and the column headers.
        if (this.npcs[1].active) {
            DrawUtil.drawText(this.game.bufferGraphics, 0, 16777164, "\u6b22 \u8fce \u5149 \u4e34", GameConfig.screenWidth >> 1, GameConfig.margins[0], 17);

            this.game.bufferGraphics.setColor(16777215);
            this.game.bufferGraphics.drawString("\u4ef7\u683c", this.layoutRects[1][0] + this.layoutRects[1][2] / 2, this.layoutRects[1][1], 17);
            this.game.bufferGraphics.drawString("\u6570\u91cf", this.layoutRects[2][0] + this.layoutRects[2][2] / 2, this.layoutRects[2][1], 17);
        }

        if (this.npcs[2].active) {
            DrawUtil.drawText(this.game.bufferGraphics, 0, 16777164, "\u6b22 \u8fce \u5149 \u4e34", GameConfig.screenWidth >> 1, GameConfig.margins[0], 17);

            this.game.bufferGraphics.setColor(16777215);
            this.game.bufferGraphics.drawString("\u4ef7\u683c", this.layoutRects[1][0] + this.layoutRects[1][2] / 2, this.layoutRects[1][1], 17);
            this.game.bufferGraphics.drawString("\u8d2d\u4e70", this.layoutRects[2][0] + this.layoutRects[2][2] / 2, this.layoutRects[2][1], 17);
            this.game.bufferGraphics.setColor(16766909);

            if (this.cursor < 2) {
                this.game.bufferGraphics.fillRect(this.layoutRects[0][0] + (this.layoutRects[0][2] - 20) / 2, this.cursor * 18 + this.layoutRects[0][1] + 18, 20, 18);
            } else {
                this.game.bufferGraphics.fillRect(this.layoutRects[0][0] + (this.layoutRects[0][2] - 20) / 2, 18 + this.layoutRects[0][1] + 18, 20, 18);
            }

            for (int row = 0; row < rows; row++) {
                if (this.cursor < 2) {
                    // egg.png holds six equal columns, and slot s uses column s + 1, whose region
                    // starts at (s + 1) * width / 6. For example, slot 1 on a 120-pixel-wide sheet
                    // starts at x 40.
                    DrawUtil.drawRegion(this.game.bufferGraphics, this.eggImage, (this.selectedIndices[row] + 1) * this.eggImage.getWidth() / 6, 0, this.layoutRects[0][0]
                            + (this.layoutRects[0][2] - this.eggImage.getWidth() / 6) / 2, 18 * row + this.layoutRects[0][1]
                            + (18 - this.eggImage.getHeight()) / 2 + 18, this.eggImage.getWidth() / 6, this.eggImage.getHeight());

                    this.game.bufferGraphics.drawString("" + this.eggCosts[this.selectedIndices[row]][0], this.layoutRects[1][0] + this.layoutRects[1][2] / 2, 18 * row
                            + this.layoutRects[1][1] + (18 - GameConfig.fontHeight) / 2 + 18, 17);

                    // The last column shows one of two strings depending on the slot's chosen
                    // flag.
                    this.game.bufferGraphics.drawString(this.eggCosts[this.selectedIndices[row]][1] == 0 ? "\u5426" : "\u662f", this.layoutRects[2][0] + this.layoutRects[2][2] / 2,
                            18 * row + this.layoutRects[2][1] + (18 - GameConfig.fontHeight) / 2 + 18, 17);
                } else {
                    DrawUtil.drawRegion(this.game.bufferGraphics, this.eggImage, (this.selectedIndices[row + this.cursor - 1] + 1) * this.eggImage.getWidth() / 6, 0,
                            this.layoutRects[0][0] + (this.layoutRects[0][2] - this.eggImage.getWidth() / 6) / 2, 18 * row + this.layoutRects[0][1]
                                    + (18 - this.eggImage.getHeight()) / 2 + 18, this.eggImage.getWidth() / 6, this.eggImage.getHeight());

                    this.game.bufferGraphics.drawString("" + this.eggCosts[this.selectedIndices[row + this.cursor - 1]][0], this.layoutRects[1][0] + this.layoutRects[1][2] / 2,
                            18 * row + this.layoutRects[1][1] + (18 - GameConfig.fontHeight) / 2 + 18, 17);

                    this.game.bufferGraphics.drawString(this.eggCosts[this.selectedIndices[row + this.cursor - 1]][1] == 0 ? "\u5426" : "\u662f", this.layoutRects[2][0]
                            + this.layoutRects[2][2] / 2, 18 * row + this.layoutRects[2][1] + (18 - GameConfig.fontHeight) / 2 + 18, 17);
                }
            }
            // Same running balance for the slot list: saved stones minus the price of every
            // checked entry, summed over all five entries.
            this.spiritStones = this.game.gameState.spiritStones - this.eggCosts[0][0] * this.eggCosts[0][1] - this.eggCosts[1][0] * this.eggCosts[1][1] - this.eggCosts[2][0]
                    * this.eggCosts[2][1] - this.eggCosts[3][0] * this.eggCosts[3][1] - this.eggCosts[4][0] * this.eggCosts[4][1];

            this.game.bufferGraphics.drawString("\u6301\u6709\u7075\u77f3\uff1a" + this.spiritStones, this.layoutRects[0][0], this.layoutRects[0][1] + 72, 0);

            int infoY = GameConfig.screenHeight - GameConfig.barHeight + GameConfig.margins[0];
            GameConfig.font.stringWidth("\u4e00");

            // The description comes from GameConfig.chapterInfo at slot + 1, matching the egg
            // column used above.
            this.game.bufferGraphics.drawString(GameConfig.chapterInfo[this.selectedIndices[this.cursor] + 1][0], GameConfig.screenWidth >> 1, infoY + 30, 17);
        }
    }

    /**
     * Draws the player and the three NPCs in depth order: for each NPC, whichever of the two has
     * the larger y is drawn second, so it overlaps the other. Idle NPCs cycle 3 columns
     * (frameCount % 6 / 2, a new column every 2 frames) and patrol; an active NPC is held on
     * column 1 and stays still. The player's column is GameConfig.slotTable at frameCount % 12 /
     * 4, changing every 4 frames.
     */
    private void drawNpcs() {
        // the sprite lower on screen is drawn last so it appears in front
        if (!this.npcs[0].active) {
            if (this.playerRect.y <= this.npcs[0].total) {
                DrawUtil.drawRegion(this.game.bufferGraphics, this.charSheet, GameConfig.slotTable[this.direction][0][(int) (this.game.frameCount % 12L) / 4] * this.frameWidth,
                        this.direction * this.frameHeight, this.playerRect.x, this.playerRect.y, this.frameWidth, this.frameHeight);
                DrawUtil.drawRegion(this.game.bufferGraphics, this.npcImages[0], (int) this.game.frameCount % 6 / 2 * (this.npcImages[0].getWidth() / 3),
                        this.npcs[0].kind * (this.npcImages[0].getHeight() / 4), this.npcs[0].count, this.npcs[0].total,
                        this.npcImages[0].getWidth() / 3, this.npcImages[0].getHeight() / 4);
            }
            if (this.playerRect.y > this.npcs[0].total) {
                DrawUtil.drawRegion(this.game.bufferGraphics, this.npcImages[0], (int) this.game.frameCount % 6 / 2 * (this.npcImages[0].getWidth() / 3),
                        this.npcs[0].kind * (this.npcImages[0].getHeight() / 4), this.npcs[0].count, this.npcs[0].total,
                        this.npcImages[0].getWidth() / 3, this.npcImages[0].getHeight() / 4);
                DrawUtil.drawRegion(this.game.bufferGraphics, this.charSheet, GameConfig.slotTable[this.direction][0][(int) (this.game.frameCount % 12L) / 4] * this.frameWidth,
                        this.direction * this.frameHeight, this.playerRect.x, this.playerRect.y, this.frameWidth, this.frameHeight);
            }
            // walk back and forth unless blocked by the player
            if (!DrawUtil.overlaps(this.playerRect, new Rect(this.npcs[0].count, this.npcs[0].total, 19, 31), this.direction)) {
                // NPC 0 paces 2 pixels per frame between x 20 and 132 minus one frame width, with
                // kind 1 moving right and kind 3 moving left. Reaching an end flips kind, so the
                // next frame heads back.
                if (this.npcs[0].kind == 1 && this.npcs[0].count < 132 - this.npcImages[0].getWidth() / 3) {
                    this.npcs[0].count += 2;
                } else if (this.npcs[0].count >= 132 - this.npcImages[0].getWidth() / 3) {
                    this.npcs[0].kind = 3;
                }

                if (this.npcs[0].kind == 3 && this.npcs[0].count > 20) {
                    this.npcs[0].count -= 2;
                } else if (this.npcs[0].count <= 20) {
                    this.npcs[0].kind = 1;
                }
            }
        } else {
            if (this.npcs[0].active) {
                if (this.playerRect.y <= this.npcs[0].total) {
                    DrawUtil.drawRegion(this.game.bufferGraphics, this.charSheet, GameConfig.slotTable[this.direction][0][(int) (this.game.frameCount % 12L) / 4] * this.frameWidth,
                            this.direction * this.frameHeight, this.playerRect.x, this.playerRect.y, this.frameWidth, this.frameHeight);
                    DrawUtil.drawRegion(this.game.bufferGraphics, this.npcImages[0], 1 * (this.npcImages[0].getWidth() / 3), this.npcs[0].kind * (this.npcImages[0].getHeight() / 4),
                            this.npcs[0].count, this.npcs[0].total, this.npcImages[0].getWidth() / 3, this.npcImages[0].getHeight() / 4);
                }
                if (this.playerRect.y > this.npcs[0].total) {
                    DrawUtil.drawRegion(this.game.bufferGraphics, this.npcImages[0], 1 * (this.npcImages[0].getWidth() / 3), this.npcs[0].kind * (this.npcImages[0].getHeight() / 4),
                            this.npcs[0].count, this.npcs[0].total, this.npcImages[0].getWidth() / 3, this.npcImages[0].getHeight() / 4);
                    DrawUtil.drawRegion(this.game.bufferGraphics, this.charSheet, GameConfig.slotTable[this.direction][0][(int) (this.game.frameCount % 12L) / 4] * this.frameWidth,
                            this.direction * this.frameHeight, this.playerRect.x, this.playerRect.y, this.frameWidth, this.frameHeight);
                }
            }
        }

        if (!this.npcs[1].active) {
            if (this.playerRect.y <= this.npcs[1].total) {
                DrawUtil.drawRegion(this.game.bufferGraphics, this.charSheet, GameConfig.slotTable[this.direction][0][(int) (this.game.frameCount % 12L) / 4] * this.frameWidth,
                        this.direction * this.frameHeight, this.playerRect.x, this.playerRect.y, this.frameWidth, this.frameHeight);
                DrawUtil.drawRegion(this.game.bufferGraphics, this.npcImages[1], (int) this.game.frameCount % 6 / 2 * (this.npcImages[1].getWidth() / 3),
                        this.npcs[1].kind * (this.npcImages[1].getHeight() / 4), this.npcs[1].count, this.npcs[1].total,
                        this.npcImages[1].getWidth() / 3, this.npcImages[1].getHeight() / 4);
            }
            if (this.playerRect.y > this.npcs[1].total) {
                DrawUtil.drawRegion(this.game.bufferGraphics, this.npcImages[1], (int) this.game.frameCount % 6 / 2 * (this.npcImages[1].getWidth() / 3),
                        this.npcs[1].kind * (this.npcImages[1].getHeight() / 4), this.npcs[1].count, this.npcs[1].total,
                        this.npcImages[1].getWidth() / 3, this.npcImages[1].getHeight() / 4);
                DrawUtil.drawRegion(this.game.bufferGraphics, this.charSheet, GameConfig.slotTable[this.direction][0][(int) (this.game.frameCount % 12L) / 4] * this.frameWidth,
                        this.direction * this.frameHeight, this.playerRect.x, this.playerRect.y, this.frameWidth, this.frameHeight);
            }
            // NPC 1 paces vertically between y 50 and 110 minus one frame height, with kind 2
            // moving down and kind 0 moving up.
            if (!DrawUtil.overlaps(this.playerRect, new Rect(this.npcs[1].count, this.npcs[1].total, 19, 31), this.direction)) {
                if (this.npcs[1].kind == 2 && this.npcs[1].total < 110 - this.npcImages[1].getHeight() / 4) {
                    this.npcs[1].total += 2;
                } else if (this.npcs[1].total >= 110 - this.npcImages[1].getHeight() / 4) {
                    this.npcs[1].kind = 0;
                }

                if (this.npcs[1].kind == 0 && this.npcs[1].total > 50) {
                    this.npcs[1].total -= 2;
                } else if (this.npcs[1].total <= 50) {
                    this.npcs[1].kind = 2;
                }
            }
        } else {
            if (this.npcs[1].active) {
                if (this.playerRect.y <= this.npcs[1].total) {
                    DrawUtil.drawRegion(this.game.bufferGraphics, this.charSheet, GameConfig.slotTable[this.direction][0][(int) (this.game.frameCount % 12L) / 4] * this.frameWidth,
                            this.direction * this.frameHeight, this.playerRect.x, this.playerRect.y, this.frameWidth, this.frameHeight);
                    DrawUtil.drawRegion(this.game.bufferGraphics, this.npcImages[1], 1 * (this.npcImages[1].getWidth() / 3), this.npcs[1].kind * (this.npcImages[1].getHeight() / 4),
                            this.npcs[1].count, this.npcs[1].total, this.npcImages[1].getWidth() / 3, this.npcImages[1].getHeight() / 4);
                }
                if (this.playerRect.y > this.npcs[1].total) {
                    DrawUtil.drawRegion(this.game.bufferGraphics, this.npcImages[1], 1 * (this.npcImages[1].getWidth() / 3), this.npcs[1].kind * (this.npcImages[1].getHeight() / 4),
                            this.npcs[1].count, this.npcs[1].total, this.npcImages[1].getWidth() / 3, this.npcImages[1].getHeight() / 4);
                    DrawUtil.drawRegion(this.game.bufferGraphics, this.charSheet, GameConfig.slotTable[this.direction][0][(int) (this.game.frameCount % 12L) / 4] * this.frameWidth,
                            this.direction * this.frameHeight, this.playerRect.x, this.playerRect.y, this.frameWidth, this.frameHeight);
                }
            }
        }

        // Unlike the other two idle blocks, this one draws the player only when the player is
        // below NPC 2.
        if (!this.npcs[2].active) {
            if (this.playerRect.y <= this.npcs[2].total) {
                DrawUtil.drawRegion(this.game.bufferGraphics, this.npcImages[2], (int) this.game.frameCount % 6 / 2 * (this.npcImages[2].getWidth() / 3),
                        this.npcs[2].kind * (this.npcImages[2].getHeight() / 4), this.npcs[2].count, this.npcs[2].total,
                        this.npcImages[2].getWidth() / 3, this.npcImages[2].getHeight() / 4);
            }
            if (this.playerRect.y > this.npcs[2].total) {
                DrawUtil.drawRegion(this.game.bufferGraphics, this.npcImages[2], (int) this.game.frameCount % 6 / 2 * (this.npcImages[2].getWidth() / 3),
                        this.npcs[2].kind * (this.npcImages[2].getHeight() / 4), this.npcs[2].count, this.npcs[2].total,
                        this.npcImages[2].getWidth() / 3, this.npcImages[2].getHeight() / 4);
                DrawUtil.drawRegion(this.game.bufferGraphics, this.charSheet, GameConfig.slotTable[this.direction][0][(int) (this.game.frameCount % 12L) / 4] * this.frameWidth,
                        this.direction * this.frameHeight, this.playerRect.x, this.playerRect.y, this.frameWidth, this.frameHeight);
            }
            // walk around a rectangle unless blocked by the player
            if (!DrawUtil.overlaps(this.playerRect, new Rect(this.npcs[2].count, this.npcs[2].total, 19, 31), this.direction)) {
                // Four checks run in sequence: up to y 51, right to 128 minus a frame width, down
                // to 120 minus a frame height, left to x 50, then up again. NPC 2 therefore
                // circles clockwise, and each check flips kind when its leg ends.
                if (this.npcs[2].kind == 0 && this.npcs[2].total > 51) {
                    this.npcs[2].total -= 2;
                } else if (this.npcs[2].total <= 51) {
                    this.npcs[2].kind = 1;
                }

                if (this.npcs[2].kind == 1 && this.npcs[2].count < 128 - this.npcImages[2].getWidth() / 3) {
                    this.npcs[2].count += 2;
                } else if (this.npcs[2].count >= 128 - this.npcImages[2].getWidth() / 3) {
                    this.npcs[2].kind = 2;
                }

                if (this.npcs[2].kind == 2 && this.npcs[2].total < 120 - this.npcImages[2].getHeight() / 4) {
                    this.npcs[2].total += 2;
                } else if (this.npcs[2].total >= 120 - this.npcImages[2].getHeight() / 4) {
                    this.npcs[2].kind = 3;
                }

                if (this.npcs[2].kind == 3 && this.npcs[2].count > 50) {
                    this.npcs[2].count -= 2;
                } else if (this.npcs[2].count <= 50) {
                    this.npcs[2].kind = 0;
                }
            }
        } else {
            if (this.npcs[2].active) {
                if (this.playerRect.y <= this.npcs[2].total) {
                    DrawUtil.drawRegion(this.game.bufferGraphics, this.charSheet, GameConfig.slotTable[this.direction][0][(int) (this.game.frameCount % 12L) / 4] * this.frameWidth,
                            this.direction * this.frameHeight, this.playerRect.x, this.playerRect.y, this.frameWidth, this.frameHeight);
                    DrawUtil.drawRegion(this.game.bufferGraphics, this.npcImages[2], 1 * (this.npcImages[2].getWidth() / 3), this.npcs[2].kind * (this.npcImages[2].getHeight() / 4),
                            this.npcs[2].count, this.npcs[2].total, this.npcImages[2].getWidth() / 3, this.npcImages[2].getHeight() / 4);
                }
                if (this.playerRect.y > this.npcs[2].total) {
                    DrawUtil.drawRegion(this.game.bufferGraphics, this.npcImages[2], 1 * (this.npcImages[2].getWidth() / 3), this.npcs[2].kind * (this.npcImages[2].getHeight() / 4),
                            this.npcs[2].count, this.npcs[2].total, this.npcImages[2].getWidth() / 3, this.npcImages[2].getHeight() / 4);
                    DrawUtil.drawRegion(this.game.bufferGraphics, this.charSheet, GameConfig.slotTable[this.direction][0][(int) (this.game.frameCount % 12L) / 4] * this.frameWidth,
                            this.direction * this.frameHeight, this.playerRect.x, this.playerRect.y, this.frameWidth, this.frameHeight);
                }
            }
        }
    }

    /**
     * Frees the town image, walking sheet and canvas top and bottom images, then loads only what
     * the current sceneState draws. That is the town and walking sheet for -1, or the canvas
     * buffers plus seed or egg images for 1, depending on which NPC is active. Each seedImages
     * entry gets its own load of seed.png. A failed load is only printed and leaves the field
     * null.
     */
    private void reloadImages() {
        this.townImage = null;
        this.charSheet = null;

        this.game.bottomImage = null;
        this.game.topImage = null;

        try {
            if (this.sceneState == -1) {
                this.townImage = Image.createImage("/res/town.png");
                this.charSheet = Image.createImage("/res/charMove.png");
            }

            if (this.sceneState == 1) {
                this.game.createBuffers();
                if (this.npcs[0].active) {
                    for (int i = 0; i < this.seedImages.length; i++) {
                        this.seedImages[i] = Image.createImage("/res/seed.png");
                    }
                }
                if (this.npcs[2].active) {
                    this.eggImage = Image.createImage("/res/egg.png");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps an animation number to an NPC sheet: 1 is the move sheet, 2 the sleep sheet, 3 the sit
     * sheet. Any other number leaves the slot unchanged.
     */
    private void loadNpcImage(byte animation, int index) {
        try {
            if (animation == 1) {
                this.npcImages[index] = Image.createImage("/res/Npc_0_move.png");
            }

            if (animation == 2) {
                this.npcImages[index] = Image.createImage("/res/Npc_0_sleep.png");
            }

            if (animation == 3) {
                this.npcImages[index] = Image.createImage("/res/Npc_0_sit.png");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the back buffer to black before drawing the current state. In town the pause menu is
     * drawn last, so it covers the scene and header.
     */
    private void render() {
        this.game.bufferGraphics.setColor(0);
        this.game.bufferGraphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);

        if (this.sceneState == -1) {
            this.game.bufferGraphics.drawImage(this.townImage, 0, 0, 0);
            this.drawNpcs();
            this.game.drawHeader(this.game.bufferGraphics, this.game.toolsImage, -1);
            if (this.game.dayFrozen) {
                this.game.drawPauseMenu();
            }
        }

        if (this.sceneState == 1) {
            this.drawShop();
        }
    }

    /**
     * Called once per frame: it draws first, then handles input only when the canvas transState is
     * 0, otherwise returning 1. The result comes from updateScene(): 1 in the ordinary case, 2
     * after the pause menu's third item, or 6 when the player touches the bottom exit strip.
     */
    public final byte update() {
        this.render();

        if (this.game.transitionState == 0) {
            return this.updateScene();
        } else {
            return 1;
        }
    }
}
