/*
 * Runs the town map and its two shops. tick() draws the frame through render() and then, outside
 * transitions, reads keys in update(), which walks the player, opens NPC dialogs through
 * handleInteraction() and edits the shop basket. state selects the view (-1 town walk, 1 shop
 * list), and setState() reloads the images that view needs, so every view change must go through
 * it. The three NPCs patrol fixed paths in updateNpcs() until one is talking, which freezes it
 * facing the player; the talking flags then decide which dialog or shop the keys act on. Purchases
 * sit in the seedStock/eggStock baskets and reach the game state only on confirm; update returns 1
 * to stay, 6 at the exit and 2 from the pause menu.
 */
package task;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TownScene {

	/**
	 * Town background, held only while state is -1: reloadImages nulls it on entering the shop and
	 * loads it again on return.
	 */
	public Image townImage;
	/* NPC妖精动画精灵 */
	public Sprite[] npcs = new Sprite[3];
	/**
	 * One sprite sheet per NPC, cut into 3 animation columns and 4 direction rows when drawn;
	 * filled by loadNpcImages in the constructor.
	 */
	public Image[] npcImages = new Image[3];
	/* 在节点处停顿时处于的方向 */
	public byte savedDirection;
	/* 移动步长 */
	public byte moveStep = 3;
	/* 方向 */
	public byte direction = 0;
	/* 城镇地图的状态 */
	public byte state = -1;
	/* 蛋店可购买的宠物蛋序号 */
	public int[] seedIndexes;
	/* 乾坤镜是否正在显示善恶度 */
	public boolean goodEvil = false;
	/* 玩家剩余灵石 */
	public int stones = 0;
	/* 人物精灵集 */
	public Image charSheet;
	/* 框大小 */
	public int frameWidth;
	/**
	 * One cell of charSheet, which the constructor treats as 3 columns by 4 rows; e.g. a 72×128
	 * sheet gives 24×32 cells, the size of playerRect.
	 */
	public int frameHeight;
	/* 所属的游戏画面 */
	public GameCanvas gameScreen;
	/* 玩家与物品的碰撞位置信 */
	public IntQuad playerRect;
	/* 玩家坐标 */
	public int playerX;
	/* 玩家坐标 */
	public int playerY;
	/**
	 * Top wall strip (x 0–130, y 0–29); an upward step is skipped while playerRect overlaps it or
	 * its y is 29 or less.
	 */
	public IntQuad topBlock;
	/**
	 * Block to the right of the wall (x 130–176, y 0–47), with the same rule for the second upward
	 * step.
	 */
	public IntQuad sideBlock;
	/**
	 * Exit strip, 21×5 at the bottom edge of the screen; overlapping it in handleInteraction
	 * leaves the town.
	 */
	public IntQuad floorRect;

	/* 玩家选择的商店选项 */
	public int cursor = 0;
	/* 商店各栏排版信息（x，y，w） */
	public int[][] layout = {
			{ 54 - 38, 44 - 16, 34 }, { 116 - 58, 44 - 16, 40 },
			{ 104, 44 - 16, 44 }, { 152, 44 - 16, 12 } };
	/* 种子客商的NPC种子库存（他的价格，他的数量） */
	public int[][] seedStock = { { 40, 0 }, { 50, 0 }, { 170, 0 },
			{ 150, 0 }, { 500, 0 }, { 500, 0 } };

	/* 种子NPC的种子图片 */
	public Image[] seedImages;
	/* 商店列表项数 */
	public int optionCount;
	/* 蛋店NPC的宠物蛋库存（他的价格，他的数量） */
	public int[][] eggStock = { { 100, 0 }, { 500, 0 }, { 500, 0 },
			{ 1500, 0 }, { 1500, 0 }, };
	/* 蛋店NPC的宠物蛋图片 */
	public Image eggImage;

	/* 每种种子的描述，顺序不变 */
	public String[][] itemInfo = { { "破碎的羽毛", "天使羽翼的残片，可以成长为幸福之羽" },
			{ "草籽", "拇指妖精的最爱，露水草的种子" }, { "米饭", "可以制作出桃太郎喜爱的饭团" },
			{ "火苗", "悉心培育，可以进化为龙焰" }, { "蟠桃核", "仙界的至宝，蟠桃的种子" },
			{ "葡萄籽", "地狱的产物，黑葡萄的种子" } };

	/**
	 * Takes the player's facing from sceneChangeCode and the position from stepCount/stepSize, as
	 * the previous scene left them. Loads the town and walking sheets, then places the three NPCs
	 * at the start of their patrols. charSheet must load here because frameWidth and frameHeight
	 * are taken from it below; a failed load only prints the stack trace.
	 */
	public TownScene(GameCanvas screen) {
		/* 商店选项 */
		String[] buttonsText = { "购买", "出售" };
		gameScreen = screen;
		// stones starts as the saved balance; drawShop later recomputes it as that balance minus
		// the basket.
		stones = gameScreen.gameState.spiritStones;

		state = -1;
		direction = gameScreen.sceneChangeCode;
		playerX = gameScreen.stepCount;
		playerY = gameScreen.stepSize;
		try {
			townImage = Image.createImage("/res/town.png");
			charSheet = Image.createImage("/res/charMove.png");
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}

		// Every NPC starts in sprite state 1, which loadNpcImages maps to the "_move" sheet.
		for (int i = 0; i < 3; i++) {
			npcs[i] = new Sprite();
			npcs[i].state = 1;
			loadNpcImages(npcs[i].state, i);// 取得 npcImages[i].width、npcImages[i].height
		}
		// Direction codes used throughout: 0 up, 1 right, 2 down, 3 left. They match the key
		// handling in update and pick the row of each sprite sheet.
		npcs[0].direction = 1;// [0]从左向右
		npcs[1].direction = 2;// [1]从上往下
		npcs[2].direction = 0;// [2]从下往上
		npcs[0].x = 20;
		npcs[0].y = 26;
		npcs[1].x = 0;
		npcs[1].y = 80;
		npcs[2].x = 100;
		npcs[2].y = 174;

		frameWidth = charSheet.getWidth() / 3;
		frameHeight = charSheet.getHeight() / 4;
		// From here on only playerRect holds the player's position; playerX and playerY are not
		// read again.
		playerRect = new IntQuad(playerX, playerY, frameWidth, frameHeight);
		topBlock = new IntQuad(0, 0, 130, 29);
		sideBlock = new IntQuad(130, 0, 46, 47);
		floorRect = new IntQuad(24, GameData.screenHeight - 5, 21, 5);
	}

	/**
	 * 地图呈现状态
	 */
	private void setState(byte newState) {
		// Every view change goes through here so the images for the new state get loaded. Callers
		// must set the talking flags and seedImages first, because reloadImages reads them.
		state = newState;
		reloadImages();
	}

	/**
	 * Called after each movement key in the town view. When playerRect overlaps floorRect it
	 * writes the exit data into gameScreen and returns 6. Otherwise, any NPC for which
	 * GraphicsUtil.hitsEdge reports a hit in the player's direction becomes talking, turns to face
	 * the player and opens its dialog. Returns 1 in that case too.
	 */
	private byte handleInteraction() {
		// 走到出口
		if (GraphicsUtil.rectsOverlap(playerRect, floorRect)) {
			// stepCount, stepSize and sceneChangeCode are the fields the constructor reads on
			// entry; here they are set for the scene being entered.
			gameScreen.stepCount = 1;
			gameScreen.stepSize = 9;
			gameScreen.gridX = -8;
			gameScreen.gridY = 0;
			gameScreen.sceneChangeCode = 2;
			return 6;
		}
		// 与npc之间的游戏逻辑
		for (int i = 0; i < 3; i++) {
			// Body box: a 10×10 square offset (4,10) inside the NPC frame. It is smaller than the
			// 19×31 box that halts the patrol in updateNpcs.
			IntQuad npcRect = new IntQuad(npcs[i].x + 4, npcs[i].y + 10, 10, 10);
			if (GraphicsUtil.hitsEdge(playerRect, npcRect, direction)) {
				npcs[i].talking = true;// 标记这个NPC让他停留在原地
				// savedDirection is one shared field, so it holds the patrol heading of the last
				// NPC touched in this loop; every dialog exit writes it back to the NPC.
				savedDirection = npcs[i].direction;// 记录他的方向
				// The NPC takes the opposite code of the player's facing (0↔2, 1↔3); a player
				// walking up (0) sees the NPC turned down (2).
				if (direction == 0)// 停留，同时使两者正对
					npcs[i].direction = 2;
				if (direction == 2)
					npcs[i].direction = 0;
				if (direction == 3)
					npcs[i].direction = 1;
				if (direction == 1)
					npcs[i].direction = 3;

				// Cleared while a dialog is up; back and leaving the shop set it true again.
				if (gameScreen.active)
					gameScreen.active = false;

				if (i == 0) {
					gameScreen.showingText = true;
					// The long greeting shows only while firstSeedShopVisit is true; update clears
					// that flag on entering the shop.
					gameScreen.statusText = (gameScreen.gameState.firstSeedShopVisit) ? "我是种子商人，"
							+ "负责出售各类神怪所需食物的种子。如果您需要购买种子，就来找我吧。" + "您需要些种子吗？"
							: "您需要些种子吗？";
					gameScreen.setCaptions("进入", "离开");
				}

				if (i == 1) {
					// Before day 1 the mirror cannot be used, and the text shows 50 minus day as
					// the days remaining (day 0 shows 50); only the leave caption is offered.
					if (gameScreen.gameState.day < 1) {
						gameScreen.showingText = true;
						/* 提示乾坤镜还需要铸造的天数 */
						gameScreen.statusText = new StringBuffer()
								.append("乾坤镜尚未铸造完毕，还需要")
								.append(50 - gameScreen.gameState.day).append("天")
								.toString();
						gameScreen.setCaptions("", "离开");
					} else {
						gameScreen.showingText = true;
						gameScreen.statusText = gameScreen.gameState.firstMirrorVisit ? new StringBuffer()
								.append("乾坤镜已经铸造完毕，每次使用需要消耗10块五彩神石。").append("  神石的数量：")
								.append(gameScreen.gameState.divineStones).toString()
								: new StringBuffer().append("现在需要使用乾坤镜吗？")
										.append("  神石的数量：")
										.append(gameScreen.gameState.divineStones)
										.toString();
						gameScreen.setCaptions("使用", "离开");
					}

				}
				/* 蛋店NPC */
				if (i == 2) {
					// The egg NPC offers its shop only while at least one egg is unlocked but not
					// owned; otherwise it offers only the leave caption.
					if (!hasAvailableSeeds()) {
						gameScreen.showingText = true;
						gameScreen.statusText = "目前没货了，请过些时候再来吧";
						gameScreen.setCaptions("", "离开");
					} else {
						gameScreen.showingText = true;
						gameScreen.statusText = gameScreen.gameState.firstEggShopVisit ? "在我这里可以找到一些神奇的石头哦，怎么样，想看看吗？"
								: "您想买点什么吗？";
						gameScreen.setCaptions("进入", "离开");
					}

				}

			}
		}

		return 1;
	}

	/**
	 * 是否还有可购买的宠物蛋
	 */
	private boolean hasAvailableSeeds() {
		// Walks eggUnlocked and eggOwned in parallel, so eggOwned must be at least as long.
		// Returns true on the first unlocked, unowned entry and false for an empty array.
		for (int i = 0; i < gameScreen.gameState.eggUnlocked.length; i++) {
			if (gameScreen.gameState.eggUnlocked[i] && !gameScreen.gameState.eggOwned[i])
				return true;
		}
		return false;
	}

	/**
	 * Releases every image the scene holds, including the gameScreen buffers, and requests a
	 * collection; drawing afterwards would need the images loaded again.
	 */
	public final void unload() {
		townImage = null;
		charSheet = null;
		for (int i = 0; i < npcImages.length; i++)
			npcImages[i] = null;
		gameScreen.topBuffer = null;
		gameScreen.bottomBuffer = null;
		seedImages = null;
		eggImage = null;
		System.gc();
	}

	/**
	 * Key handling for one frame, split by whether a dialog is showing. Confirm is any of 131072,
	 * 4096 or 32, and back is 262144; movement and list keys each use two codes. Returns 1 except
	 * at the exit (6, via handleInteraction) and for the pause menu's third item (2).
	 */
	private byte update() {
		if (gameScreen.showingText) {
			if (gameScreen.takeKeyFlag(131072, true)
					|| gameScreen.takeKeyFlag(4096, true)
					|| gameScreen.takeKeyFlag(32, true)) {
				if (npcs[0].talking) {
					// 当示商店的图标条数,并且通过游戏数据进行计算 客商出售的种子种类
					if (gameScreen.gameState.day >= 120)
						optionCount = 6;
					else if (gameScreen.gameState.day >= 100)
						optionCount = 5;
					else if (gameScreen.gameState.day >= 60)
						optionCount = 4;
					else
						optionCount = 2;
					// optionCount grows with the day: 2 kinds before day 60, 4 from day 60, 5 from
					// day 100, 6 from day 120; e.g. day 75 lists seeds 0–3. The array must exist
					// before setState, since reloadImages loads one image for each slot of
					// seedImages.
					seedImages = new Image[optionCount];
					setState((byte) 1);

					// Closing the dialog sets menuOpen and pendingSceneCode = direction. As the
					// movement branches below show, the same direction key then cannot move the
					// player until another direction is pressed.
					gameScreen.gameState.firstSeedShopVisit = false;
					gameScreen.showingText = false;
					gameScreen.setCaptions("", "");
					gameScreen.menuOpen = true;
					gameScreen.pendingSceneCode = direction;
				}
				if (npcs[1].talking) {
					// Each confirm that finds day ≥ 1 and at least 10 divine stones takes 10
					// stones and flips goodEvil. A flip to true shows the karma value in the
					// dialog; a flip to false closes the dialog and releases the NPC. With fewer
					// than 10 stones the confirm does nothing, and only back leaves.
					if (gameScreen.gameState.day >= 1
							&& gameScreen.gameState.divineStones >= 10) {
						gameScreen.gameState.divineStones -= 10;// 消耗五彩神石
						gameScreen.gameState.firstMirrorVisit = false;
						gameScreen.setCaptions("", "");

						goodEvil = !goodEvil;
						if (goodEvil) {
							gameScreen.statusText = (new StringBuffer().append("人间当前的善恶度为：")
									.append(gameScreen.gameState.karma)).toString();
						} else {
							gameScreen.showingText = false;
							gameScreen.active = true;
							gameScreen.menuOpen = true;
							npcs[1].direction = savedDirection;
							npcs[1].talking = false;// Npc_1恢复移动
							gameScreen.pendingSceneCode = direction;
						}
					}
				}
				if (npcs[2].talking) {
					// hasAvailableSeeds was true when the dialog opened; checking again here
					// guarantees optionCount is at least 1, which drawShop divides by.
					if (hasAvailableSeeds()) {
						// 神奇店的库存
						int N = 0;
						for (int i = 0; i < gameScreen.gameState.eggUnlocked.length; i++) {
							if (gameScreen.gameState.eggUnlocked[i]
									&& !gameScreen.gameState.eggOwned[i]) {
								N++;
							}
						}
						optionCount = N;
						int count = 0;// 用此变量提醒第个i应存入第count个，不然可能发生跳空占位
						// seedIndexes is a packed list of egg numbers. With eggUnlocked
						// {T,F,T,T,F} and eggOwned {F,F,T,F,F} it becomes [0,3] and optionCount is
						// 2, so list row k shows egg seedIndexes[k].
						seedIndexes = new int[optionCount];
						for (int i = 0; i < gameScreen.gameState.eggUnlocked.length; i++) { // 玩家该种蛋时，则放入
							if (gameScreen.gameState.eggUnlocked[i]
									&& !gameScreen.gameState.eggOwned[i]) {
								seedIndexes[count] = i;
								count++;
							}
						}
						// seedIndexes has to be filled before the shop view draws, because
						// drawShop reads it for every row and for the description.
						setState((byte) 1);

						gameScreen.gameState.firstEggShopVisit = false;
						gameScreen.showingText = false;
						gameScreen.setCaptions("", "");
						gameScreen.menuOpen = true;
						gameScreen.pendingSceneCode = direction;
					}
				}

			}

			// Back during a dialog releases whichever NPC is talking, using the shared
			// savedDirection, and hides the karma display. It closes the dialog with the same
			// menuOpen hold on the current direction.
			if (gameScreen.takeKeyFlag(262144, true)) {
				if (npcs[0].talking) {
					npcs[0].direction = savedDirection;
					npcs[0].talking = false;
				}
				if (npcs[1].talking) {
					npcs[1].direction = savedDirection;
					npcs[1].talking = false;
					goodEvil = false;
				}
				if (npcs[2].talking) {
					npcs[2].direction = savedDirection;
					npcs[2].talking = false;
				}

				gameScreen.showingText = false;
				gameScreen.setCaptions("", "");
				gameScreen.active = true;
				gameScreen.menuOpen = true;
				gameScreen.pendingSceneCode = direction;
			}

		} else {// 无对话框时
			// Walking happens only in the town view with the pause menu closed.
			if (!gameScreen.resumedFromPause && state == -1) {
				// 向上走
				if (gameScreen.takeKeyFlag(1024, false)
						|| gameScreen.takeKeyFlag(4, false)) {
					direction = 0;
					// A held menuOpen is released only by a direction other than pendingSceneCode.
					// While it holds, the press only turns the player and still runs
					// handleInteraction.
					if (gameScreen.menuOpen
							&& direction != gameScreen.pendingSceneCode)
						gameScreen.menuOpen = false;
					// Upward motion has two separate checks, one per block, each worth moveStep.
					// Clear of both blocks and below y 47, the player rises 6 pixels per press;
					// between y 30 and 47 it rises at most 3.
					if (state == -1 && playerRect.y >= moveStep
							&& !gameScreen.menuOpen) {
						if (!GraphicsUtil.rectsOverlap(playerRect, topBlock)
								&& playerRect.y > topBlock.height)
							playerRect.y -= moveStep;
						if (!GraphicsUtil.rectsOverlap(playerRect, sideBlock)
								&& playerRect.y > sideBlock.height)
							playerRect.y -= moveStep;
					}
					// handleInteraction runs after every direction press, whether or not the
					// player moved, so pressing toward a facing NPC opens its dialog.
					return handleInteraction();
				}
				// 向下走
				if (gameScreen.takeKeyFlag(16384, false)
						|| gameScreen.takeKeyFlag(256, false)) {
					direction = 2;
					if (gameScreen.menuOpen
							&& direction != gameScreen.pendingSceneCode)
						gameScreen.menuOpen = false;
					// Downward motion stops once the frame's bottom would come within 3 pixels of
					// the screen bottom.
					if (state == -1
							&& playerRect.y + playerRect.height < GameData.screenHeight - 3
							&& !gameScreen.menuOpen)
						playerRect.y += moveStep;
					return handleInteraction();
				}
				// 向左走
				if (gameScreen.takeKeyFlag(2048, false)
						|| gameScreen.takeKeyFlag(16, false)) {
					direction = 3;
					if (gameScreen.menuOpen
							&& direction != gameScreen.pendingSceneCode)
						gameScreen.menuOpen = false;
					// Left motion needs x ≥ moveStep, so x never goes negative (3 becomes 0, 2
					// stays 2).
					if (state == -1 && playerRect.x >= moveStep
							&& !gameScreen.menuOpen)
						playerRect.x -= moveStep;
					return handleInteraction();
				}
				// 向右走
				if (gameScreen.takeKeyFlag(8192, false)
						|| gameScreen.takeKeyFlag(64, false)) {
					direction = 1;
					if (gameScreen.menuOpen
							&& direction != gameScreen.pendingSceneCode)
						gameScreen.menuOpen = false;
					// Right motion stops once the frame's right edge is within 3 pixels of the
					// screen edge.
					if (state == -1
							&& playerRect.x + playerRect.width < GameData.screenWidth - 3
							&& !gameScreen.menuOpen)
						playerRect.x += moveStep;
					return handleInteraction();
				}
			} else if (gameScreen.resumedFromPause || state != -1) {
				// In the pause menu or the shop, up and down step a selection. menuIndex wraps,
				// e.g. index 0 of 3 items goes to (0+3-1)%3 = 2; the shop cursor is clamped to
				// 0…optionCount-1.
				if (gameScreen.takeKeyFlag(1024, true)
						|| gameScreen.takeKeyFlag(4, true)) {
					if (gameScreen.resumedFromPause)// 菜单栏
						gameScreen.menuIndex = (gameScreen.menuIndex + gameScreen.menuItems.length - 1)
								% gameScreen.menuItems.length;
					if (state == 1 && cursor > 0)// 商店栏：商品
						cursor--;
				}
				if (gameScreen.takeKeyFlag(16384, true)
						|| gameScreen.takeKeyFlag(256, true)) {
					if (gameScreen.resumedFromPause)
						gameScreen.menuIndex = (gameScreen.menuIndex + 1)
								% gameScreen.menuItems.length;
					if (state == 1 && cursor < optionCount - 1)
						cursor++;
				}
				// Left and right edit the basket at the row under the cursor. Seed counts go down
				// to 0, or up while stones covers the price once more; eggs (reached through
				// seedIndexes) toggle a 0/1 flag. stones is the balance drawShop computed from the
				// basket this frame, since tick renders before updating.
				if (state == 1) {
					if (gameScreen.takeKeyFlag(2048, true)
							|| gameScreen.takeKeyFlag(16, true)) {
						if (npcs[0].talking)
							if (seedStock[cursor][1] > 0)
								seedStock[cursor][1]--;
						if (npcs[2].talking)
							// 如果有种将其移出列表，直到玩家结账
							if (eggStock[seedIndexes[cursor]][1] == 1)
								eggStock[seedIndexes[cursor]][1] = 0;
					}
					if (gameScreen.takeKeyFlag(8192, true)
							|| gameScreen.takeKeyFlag(64, true)) {
						if (npcs[0].talking)
							if (stones >= seedStock[cursor][0])
								seedStock[cursor][1]++;
						if (npcs[2].talking)
							// 如果没有种将其移至列表，直到玩家结账
							if (stones >= eggStock[seedIndexes[cursor]][0])
								if (eggStock[seedIndexes[cursor]][1] == 0)
									eggStock[seedIndexes[cursor]][1] = 1;
					}
				}
			}

			// 确认键
			if (gameScreen.takeKeyFlag(131072, true)
					|| gameScreen.takeKeyFlag(4096, true)
					|| gameScreen.takeKeyFlag(32, true)) {
				// Confirm in the shop commits the basket. The displayed balance becomes
				// spiritStones, and seed counts are added into seedCounts and zeroed. Each flagged
				// egg becomes owned, with owned[egg+1] set to match the characterInfo[1+egg]
				// offset used in drawShop. The town view is then restored and the NPC released.
				if (state == 1) {
					cursor = 0;
					gameScreen.gameState.spiritStones = stones;// 结账后更新灵石数量
					if (npcs[0].talking)// 结算种子到仓库
						for (int i = 0; i < optionCount; i++) {
							gameScreen.gameState.seedCounts[i][1] += seedStock[i][1];
							seedStock[i][1] = 0;
						}
					if (npcs[2].talking) {
						// 神奇蛋店结款
						for (int i = 0; i < optionCount; i++)
							if (gameScreen.gameState.eggUnlocked[seedIndexes[i]])
								if (eggStock[seedIndexes[i]][1] == 1) {
									gameScreen.gameState.eggOwned[seedIndexes[i]] = true;// 更新玩家拥有宠物蛋状况
									gameScreen.gameState.owned[seedIndexes[i] + 1] = true;// 更新图鉴
									eggStock[seedIndexes[i]][1] = 0;
								}
						cursor = 0;
					}
					// setState(-1) reloads the town sheets that entering the shop discarded.
					setState((byte) -1);

					if (npcs[0].talking) {
						npcs[0].direction = savedDirection;// 回到之前的朝向
						npcs[0].talking = false;// 恢复移动
					}
					if (npcs[1].talking) {
						npcs[1].direction = savedDirection;// 回到之前的朝向
						npcs[1].talking = false;// 恢复移动
					}
					if (npcs[2].talking) {
						npcs[2].direction = savedDirection;// 回到之前的朝向
						npcs[2].talking = false;// 恢复移动
					}
					// Leaving the shop gives movement back; menuOpen is left as it was, so a hold
					// set when the dialog closed still applies.
					gameScreen.active = true;// 返回后还保持菜单呈现
				} else {
					// Outside the shop, confirm acts only on the pause menu: item 0 closes it,
					// item 1 toggles music, item 2 closes it, resets the index and returns 2 to
					// the caller.
					if (gameScreen.resumedFromPause) {
						switch (gameScreen.menuIndex) {
						case 0:
							gameScreen.resumedFromPause = false;
							break;
						case 1:
							gameScreen.gameState.musicOn = !gameScreen.gameState.musicOn;
							break;
						case 2:
							gameScreen.resumedFromPause = false;
							gameScreen.menuIndex = 0;
							return 2;
						default:
							break;
						}
					}
				}
			}

			/*
			 * 返回键
			 */
			if (gameScreen.takeKeyFlag(262144, true)) {
				// In town, back opens or closes the pause menu.
				if (state == -1)
					gameScreen.resumedFromPause = !gameScreen.resumedFromPause;

				if (state == 1) {
					cursor = 0;
					// Cancelling restores the stones from the saved total and empties the seed
					// and egg baskets, so nothing from this visit is kept.
					stones = gameScreen.gameState.spiritStones;
					// Egg entries are reached through seedIndexes, which only the egg shop fills,
					// hence the talking check; seed counts are cleared in either shop.
					for (int i = 0; i < optionCount; i++) {
						seedStock[i][1] = 0;
						if (npcs[2].talking)
							eggStock[seedIndexes[i]][1] = 0;
					}
					setState((byte) -1);// 返回到主界面
					if (npcs[0].talking) {
						npcs[0].direction = savedDirection;// 回到之前的朝向
						npcs[0].talking = false;
					}
					if (npcs[1].talking) {
						npcs[1].direction = savedDirection;// 回到之前的朝向
						npcs[1].talking = false;
					}
					if (npcs[2].talking) {
						npcs[2].direction = savedDirection;// 回到之前的朝向
						npcs[2].talking = false;
					}
					gameScreen.active = true;// 返回后还保持菜单呈现
					return 1;
				}
			}
		}
		return 1;
	}

	// 绘制店面呈现
	private void drawShop() {
		// 背景图
		gameScreen.frameGraphics.drawImage(gameScreen.bottomBuffer, 0, 0, 0);
		/* 背景 */
		gameScreen.frameGraphics.drawImage(gameScreen.topBuffer, 0,
				GameData.screenHeight - GameData.panelHeight, 0);
		/* 滚动条上箭头 */
		GraphicsUtil.drawClippedImage(gameScreen.frameGraphics, gameScreen.arrowImage, 0, 3, layout[3][0],
				layout[3][1], 14, 8);
		/* 渲染选择 */
		gameScreen.frameGraphics.setColor(0x9C7139);
		// The scroll track is 62 pixels tall under the up arrow. The highlight below fills one of
		// optionCount equal slices, (62-2)/optionCount high; e.g. 4 options give 15-pixel slices,
		// and cursor 2 starts 30 pixels down.
		gameScreen.frameGraphics.drawRect(layout[3][0], layout[3][1] + 9, layout[3][2],
				62);
		gameScreen.frameGraphics.setColor(0xFFD7BD);
		gameScreen.frameGraphics.fillRect(layout[3][0] + 2, (layout[3][1] + 10)
				+ ((62 - 2) / optionCount) * cursor, layout[3][2] - 2,
				(62 - 2) / optionCount);
		GraphicsUtil.drawClippedImage(gameScreen.frameGraphics, gameScreen.arrowImage, 14, 3, layout[3][0],
				layout[3][1] + 72, 14, 8);

		/* 至多出售三种，更多为滚动条 */
		int r = (3 < optionCount) ? 3 : optionCount;
		// At most three rows show. With the cursor in 0–2, rows 0…r-1 are drawn and the highlight
		// follows the cursor. Past that the list scrolls so rows cursor-2…cursor show, with the
		// highlight fixed on the third row; e.g. cursor 4 shows seeds 2, 3 and 4.
		if (npcs[0].talking) {

			GraphicsUtil.drawOutlinedString(gameScreen.frameGraphics, 0, 0xFFFFCC, "欢 迎 光 临",
					GameData.screenWidth >> 1, GameData.borderSizes[0],
					Graphics.TOP | Graphics.HCENTER);
			gameScreen.frameGraphics.setColor(0xffffff);
			gameScreen.frameGraphics.drawString("价格", layout[1][0] + layout[1][2] / 2,
					layout[1][1], Graphics.TOP | Graphics.HCENTER);
			gameScreen.frameGraphics.drawString("数量", layout[2][0] + layout[2][2] / 2,
					layout[2][1], Graphics.TOP | Graphics.HCENTER);
			// 光标
			gameScreen.frameGraphics.setColor(0xFFD7BD);
			if (cursor < 3)
				gameScreen.frameGraphics.fillRect(layout[0][0]
						+ (layout[0][2] - 20) / 2, 18 * cursor + layout[0][1]
						+ 18, 20, 18);
			else
				gameScreen.frameGraphics.fillRect(layout[0][0]
						+ (layout[0][2] - 20) / 2, 18 * 2 + layout[0][1] + 18,
						20, 18);
			for (int i = 0; i < r; i++) {
				if (cursor < 3)
					gameScreen.frameGraphics.drawImage(seedImages[i], layout[0][0]
							+ layout[0][2] / 2, 18 * i
							+ layout[0][1]
							+ (18 - seedImages[i].getHeight()) / 2 + 18,
							Graphics.TOP | Graphics.HCENTER);
				else
					gameScreen.frameGraphics.drawImage(seedImages[cursor - 2 + i],
							layout[0][0] + layout[0][2] / 2, 18 * i
									+ layout[0][1]
									+ (18 - seedImages[i].getHeight()) / 2 + 18,
							Graphics.TOP | Graphics.HCENTER);
				if (cursor < 3)
					gameScreen.frameGraphics.drawString(new StringBuffer().append("")
							.append(seedStock[i][0]).toString(), layout[1][0]
							+ layout[1][2] / 2, 18 * i + layout[1][1]
							+ (18 - GameData.fontHeight) / 2 + 18,
							Graphics.TOP | Graphics.HCENTER);
				else
					gameScreen.frameGraphics.drawString(new StringBuffer().append("")
							.append(seedStock[cursor - 2 + i][0]).toString(),
							layout[1][0] + layout[1][2] / 2, 18 * i
									+ layout[1][1] + (18 - GameData.fontHeight) / 2
									+ 18, Graphics.TOP | Graphics.HCENTER);
				if (cursor < 3)
					gameScreen.frameGraphics.drawString(new StringBuffer().append("")
							.append(seedStock[i][1]).toString(), layout[2][0]
							+ layout[2][2] / 2, 18 * i + layout[2][1]
							+ (18 - GameData.fontHeight) / 2 + 18,
							Graphics.TOP | Graphics.HCENTER);
				else
					gameScreen.frameGraphics.drawString(new StringBuffer().append("")
							.append(seedStock[cursor - 2 + i][1]).toString(),
							layout[2][0] + layout[2][2] / 2, 18 * i
									+ layout[2][1] + (18 - GameData.fontHeight) / 2
									+ 18, Graphics.TOP | Graphics.HCENTER);
			}// for(i)
			// 灵石栏
			stones = gameScreen.gameState.spiritStones
					- seedStock[0][0] * seedStock[0][1] - seedStock[1][0]
					* seedStock[1][1] - seedStock[2][0] * seedStock[2][1]
					- seedStock[3][0] * seedStock[3][1] - seedStock[4][0]
					* seedStock[4][1] - seedStock[5][0] * seedStock[5][1];
			// The balance is recomputed every frame as spiritStones minus price × count over all
			// six seeds. For example, 200 with two of seed 0 (40) and one of seed 1 (50) leaves
			// 70; update's affordability check reads this value.
			gameScreen.frameGraphics.drawString(
					new StringBuffer().append("持有灵石：").append(stones)
							.toString(), layout[0][0], layout[0][1] + 72,
					0);
			// 按键栏
			int t_y = GameData.screenHeight - GameData.panelHeight + GameData.borderSizes[0];
			// The description wraps at nine widths of a full-width character; anchor 17 equals TOP
			// | HCENTER.
			int t_w = GameData.font.stringWidth("一") * 9;
			// itemInfo is indexed by the cursor directly, so its row order must match seedStock
			// and the seed images.
			gameScreen.frameGraphics.drawString(itemInfo[cursor][0], GameData.screenWidth >> 1,
					t_y, 17);
			GraphicsUtil.drawWrappedText(gameScreen.frameGraphics, itemInfo[cursor][1], GameData.screenWidth >> 1,
					t_y + GameData.fontHeight, t_w, Graphics.TOP
							| Graphics.HCENTER, GameData.colors[1]);
		}
		// The mirror NPC gets only the headers here, since update opens the shop view only for
		// npcs[0] and npcs[2].
		if (npcs[1].talking) {

			GraphicsUtil.drawOutlinedString(gameScreen.frameGraphics, 0, 0xFFFFCC, "欢 迎 光 临",
					GameData.screenWidth >> 1, GameData.borderSizes[0],
					Graphics.TOP | Graphics.HCENTER);
			gameScreen.frameGraphics.setColor(0xffffff);
			gameScreen.frameGraphics.drawString("价格", layout[1][0] + layout[1][2] / 2,
					layout[1][1], Graphics.TOP | Graphics.HCENTER);
			gameScreen.frameGraphics.drawString("数量", layout[2][0] + layout[2][2] / 2,
					layout[2][1], Graphics.TOP | Graphics.HCENTER);
		}
		// 神奇店
		if (npcs[2].talking) {
			GraphicsUtil.drawOutlinedString(gameScreen.frameGraphics, 0, 0xFFFFCC, "欢 迎 光 临",
					GameData.screenWidth >> 1, GameData.borderSizes[0],
					Graphics.TOP | Graphics.HCENTER);
			gameScreen.frameGraphics.setColor(0xffffff);
			gameScreen.frameGraphics.drawString("价格", layout[1][0] + layout[1][2] / 2,
					layout[1][1], Graphics.TOP | Graphics.HCENTER);
			gameScreen.frameGraphics.drawString("购买", layout[2][0] + layout[2][2] / 2,
					layout[2][1], Graphics.TOP | Graphics.HCENTER);

			gameScreen.frameGraphics.setColor(0xFFD7BD);
			// 光标
			if (cursor < 3)
				gameScreen.frameGraphics.fillRect(layout[0][0]
						+ (layout[0][2] - 20) / 2, 18 * cursor + layout[0][1]
						+ 18, 20, 18);
			else
				gameScreen.frameGraphics.fillRect(layout[0][0]
						+ (layout[0][2] - 20) / 2, 18 * 2 + layout[0][1] + 18,
						20, 18);
			for (int i = 0; i < r; i++) {
				// eggImage is cut into six equal columns, and egg k uses column k+1 (egg 0 takes
				// the second column); the row's egg is seedIndexes[i] or, when scrolled,
				// seedIndexes[cursor-2+i].
				if (cursor < 3)
					GraphicsUtil.drawClippedImage(
							gameScreen.frameGraphics,
							eggImage,
							(1 + seedIndexes[i]) * eggImage.getWidth() / 6,
							0,
							layout[0][0] + (layout[0][2] - eggImage.getWidth() / 6)
									/ 2,
							18 * i + layout[0][1]
									+ (18 - eggImage.getHeight()) / 2 + 18,
							eggImage.getWidth() / 6, eggImage.getHeight());
				else
					GraphicsUtil.drawClippedImage(
							gameScreen.frameGraphics,
							eggImage,
							(1 + seedIndexes[cursor - 2 + i])
									* eggImage.getWidth() / 6,
							0,
							layout[0][0] + (layout[0][2] - eggImage.getWidth() / 6)
									/ 2,
							18 * i + layout[0][1]
									+ (18 - eggImage.getHeight()) / 2 + 18,
							eggImage.getWidth() / 6, eggImage.getHeight());
				if (cursor < 3)
					gameScreen.frameGraphics.drawString(new StringBuffer().append("")
							.append(eggStock[seedIndexes[i]][0]).toString(),
							layout[1][0] + layout[1][2] / 2, 18 * i
									+ layout[1][1] + (18 - GameData.fontHeight) / 2
									+ 18, Graphics.TOP | Graphics.HCENTER);
				else
					gameScreen.frameGraphics.drawString(new StringBuffer().append("")
							.append(eggStock[seedIndexes[cursor - 2 + i]][0])
							.toString(), layout[1][0] + layout[1][2] / 2,
							18 * i + layout[1][1] + (18 - GameData.fontHeight) / 2
									+ 18, Graphics.TOP | Graphics.HCENTER);
				// The purchase column shows the basket's 0/1 flag as 否 or 是.
				if (cursor < 3)
					gameScreen.frameGraphics
							.drawString(eggStock[seedIndexes[i]][1] == 0 ? "否"
									: "是", layout[2][0] + layout[2][2] / 2,
									18 * i + layout[2][1]
											+ (18 - GameData.fontHeight) / 2 + 18,
									Graphics.TOP | Graphics.HCENTER);
				else
					gameScreen.frameGraphics.drawString(
							eggStock[seedIndexes[cursor - 2 + i]][1] == 0 ? "否"
									: "是", layout[2][0] + layout[2][2] / 2,
							18 * i + layout[2][1] + (18 - GameData.fontHeight) / 2 + 18,
							Graphics.TOP | Graphics.HCENTER);
			}// for(i)
			// 灵石栏
			stones = gameScreen.gameState.spiritStones
					- eggStock[0][0] * eggStock[0][1] - eggStock[1][0]
					* eggStock[1][1] - eggStock[2][0] * eggStock[2][1]
					- eggStock[3][0] * eggStock[3][1] - eggStock[4][0]
					* eggStock[4][1];
			// The balance works as for seeds: spiritStones minus the price of every flagged egg.
			// For example, 1600 with eggs 0 and 3 flagged leaves 0.
			gameScreen.frameGraphics.drawString(
					new StringBuffer().append("持有灵石：").append(stones)
							.toString(), layout[0][0], layout[0][1] + 72,
					0);
			// 按键栏
			int t_y = GameData.screenHeight - GameData.panelHeight + GameData.borderSizes[0];
			int t_w = GameData.font.stringWidth("一") * 9;
			// The name and text come from characterInfo at 1+egg, the same offset used for owned
			// on purchase.
			gameScreen.frameGraphics.drawString(GameData.characterInfo[1 + seedIndexes[cursor]][0],
					GameData.screenWidth >> 1, t_y, 17);
			GraphicsUtil.drawWrappedText(gameScreen.frameGraphics,
					GameData.characterInfo[1 + seedIndexes[cursor]][1],
					GameData.screenWidth >> 1, t_y + GameData.fontHeight, t_w,
					Graphics.TOP | Graphics.HCENTER, GameData.colors[1]);
		}
	}

	/**
	 * 绘制玩家与NPC，并移动未在对话的NPC
	 */
	private void updateNpcs() {
		/*--------------- Npc_0的动画 且图片渲染--------------*/

		// ----------------------------未对话且未停止移动-------------------------------------------------
		if (!npcs[0].talking) {
			// Each NPC block draws the player and that NPC, ordered by y so the lower one covers
			// the other; with playerRect.y ≤ the NPC's y, the player goes first. The player's
			// column changes every 4 ticks over a 12-tick cycle, a walking NPC's every 2 ticks
			// over 6.
			if (playerRect.y <= npcs[0].y) {
				GraphicsUtil.drawClippedImage(
						gameScreen.frameGraphics,
						charSheet,
						GameData.animFrames[direction][0][(int) ((gameScreen.tickCount) % 12) / 4]
								* frameWidth, direction * frameHeight,
						playerRect.x, playerRect.y, frameWidth, frameHeight);
				GraphicsUtil.drawClippedImage(gameScreen.frameGraphics, npcImages[0],
						(int) (gameScreen.tickCount) % 6 / 2
								* (npcImages[0].getWidth() / 3), npcs[0].direction
								* (npcImages[0].getHeight() / 4), npcs[0].x,
						npcs[0].y, npcImages[0].getWidth() / 3,
						npcImages[0].getHeight() / 4);
			}// 角色在NPC下面
			if (playerRect.y > npcs[0].y) {
				GraphicsUtil.drawClippedImage(gameScreen.frameGraphics, npcImages[0],
						(int) (gameScreen.tickCount) % 6 / 2
								* (npcImages[0].getWidth() / 3), npcs[0].direction
								* (npcImages[0].getHeight() / 4), npcs[0].x,
						npcs[0].y, npcImages[0].getWidth() / 3,
						npcImages[0].getHeight() / 4);
				GraphicsUtil.drawClippedImage(
						gameScreen.frameGraphics,
						charSheet,
						GameData.animFrames[direction][0][(int) ((gameScreen.tickCount) % 12) / 4]
								* frameWidth, direction * frameHeight,
						playerRect.x, playerRect.y, frameWidth, frameHeight);
			}
			// 停留条件
			if (!GraphicsUtil
					.hitsEdge(playerRect,
							new IntQuad(npcs[0].x, npcs[0].y, 19, 31),
							direction)) {
				// While the player's rect does not hit the NPC's 19×31 box, NPC 0 walks 2 pixels
				// per frame. It goes right until x reaches 132 minus one frame width, then left
				// back to 20; the turn and the first step back happen in the same frame.
				if (npcs[0].direction == 1
						&& npcs[0].x < 132
								- npcImages[0].getWidth() / 3) {
					npcs[0].x += 2;
				} else if (npcs[0].x >= 132
						- npcImages[0].getWidth() / 3)
					npcs[0].direction = 3;
				if (npcs[0].direction == 3 && npcs[0].x > 20) {
					npcs[0].x -= 2;// 向左走
				} else if (npcs[0].x <= 20)
					npcs[0].direction = 1;
			}
		}
		// ----------------------------正在对话，停止移动-------------------------------------------------
		else if (npcs[0].talking) {
			if (playerRect.y <= npcs[0].y) {
				GraphicsUtil.drawClippedImage(
						gameScreen.frameGraphics,
						charSheet,
						GameData.animFrames[direction][0][(int) ((gameScreen.tickCount) % 12) / 4]
								* frameWidth, direction * frameHeight,
						playerRect.x, playerRect.y, frameWidth, frameHeight);
				// A talking NPC is drawn still, in column 1 of the row for the direction it was
				// turned to.
				GraphicsUtil.drawClippedImage(gameScreen.frameGraphics, npcImages[0],
						1 * (npcImages[0].getWidth() / 3),
						npcs[0].direction * (npcImages[0].getHeight() / 4),
						npcs[0].x, npcs[0].y, npcImages[0].getWidth() / 3,
						npcImages[0].getHeight() / 4);
			}// 角色在NPC下面
			if (playerRect.y > npcs[0].y) {
				GraphicsUtil.drawClippedImage(gameScreen.frameGraphics, npcImages[0],
						1 * (npcImages[0].getWidth() / 3),
						npcs[0].direction * (npcImages[0].getHeight() / 4),
						npcs[0].x, npcs[0].y, npcImages[0].getWidth() / 3,
						npcImages[0].getHeight() / 4);
				GraphicsUtil.drawClippedImage(
						gameScreen.frameGraphics,
						charSheet,
						GameData.animFrames[direction][0][(int) ((gameScreen.tickCount) % 12) / 4]
								* frameWidth, direction * frameHeight,
						playerRect.x, playerRect.y, frameWidth, frameHeight);
			}
		}
		/*--------------- Npc_1的动画 且图片渲染--------------*/

		// ----------------------------未对话且未停止移动-------------------------------------------------
		if (!npcs[1].talking) {
			if (playerRect.y <= npcs[1].y) {
				GraphicsUtil.drawClippedImage(
						gameScreen.frameGraphics,
						charSheet,
						GameData.animFrames[direction][0][(int) ((gameScreen.tickCount) % 12) / 4]
								* frameWidth, direction * frameHeight,
						playerRect.x, playerRect.y, frameWidth, frameHeight);
				GraphicsUtil.drawClippedImage(gameScreen.frameGraphics, npcImages[1],
						(int) (gameScreen.tickCount) % 6 / 2
								* (npcImages[1].getWidth() / 3), npcs[1].direction
								* (npcImages[1].getHeight() / 4), npcs[1].x,
						npcs[1].y, npcImages[1].getWidth() / 3,
						npcImages[1].getHeight() / 4);
			}// 角色在NPC下面
			if (playerRect.y > npcs[1].y) {
				GraphicsUtil.drawClippedImage(gameScreen.frameGraphics, npcImages[1],
						(int) (gameScreen.tickCount) % 6 / 2
								* (npcImages[1].getWidth() / 3), npcs[1].direction
								* (npcImages[1].getHeight() / 4), npcs[1].x,
						npcs[1].y, npcImages[1].getWidth() / 3,
						npcImages[1].getHeight() / 4);
				GraphicsUtil.drawClippedImage(
						gameScreen.frameGraphics,
						charSheet,
						GameData.animFrames[direction][0][(int) ((gameScreen.tickCount) % 12) / 4]
								* frameWidth, direction * frameHeight,
						playerRect.x, playerRect.y, frameWidth, frameHeight);
			}
			// 停留条件
			if (!GraphicsUtil
					.hitsEdge(playerRect,
							new IntQuad(npcs[1].x, npcs[1].y, 19, 31),
							direction)) {
				// NPC 1 patrols vertically between y 80 and 160 minus one frame height, 2 pixels
				// per frame, pausing under the same 19×31 rule.
				if (npcs[1].direction == 2
						&& npcs[1].y < 160
								- npcImages[1].getHeight() / 4) {
					npcs[1].y += 2;
				} else if (npcs[1].y >= 160
						- npcImages[1].getHeight() / 4)
					npcs[1].direction = 0;
				if (npcs[1].direction == 0 && npcs[1].y > 80) {
					npcs[1].y -= 2;// 向上走
				} else if (npcs[1].y <= 80)
					npcs[1].direction = 2;
			}
		}
		// ----------------------------正在对话，停止移动-------------------------------------------------
		else if (npcs[1].talking) {
			if (playerRect.y <= npcs[1].y) {
				GraphicsUtil.drawClippedImage(
						gameScreen.frameGraphics,
						charSheet,
						GameData.animFrames[direction][0][(int) ((gameScreen.tickCount) % 12) / 4]
								* frameWidth, direction * frameHeight,
						playerRect.x, playerRect.y, frameWidth, frameHeight);
				GraphicsUtil.drawClippedImage(gameScreen.frameGraphics, npcImages[1],
						1 * (npcImages[1].getWidth() / 3),
						npcs[1].direction * (npcImages[1].getHeight() / 4),
						npcs[1].x, npcs[1].y, npcImages[1].getWidth() / 3,
						npcImages[1].getHeight() / 4);
			}// 角色在NPC下面
			if (playerRect.y > npcs[1].y) {
				GraphicsUtil.drawClippedImage(gameScreen.frameGraphics, npcImages[1],
						1 * (npcImages[1].getWidth() / 3),
						npcs[1].direction * (npcImages[1].getHeight() / 4),
						npcs[1].x, npcs[1].y, npcImages[1].getWidth() / 3,
						npcImages[1].getHeight() / 4);
				GraphicsUtil.drawClippedImage(
						gameScreen.frameGraphics,
						charSheet,
						GameData.animFrames[direction][0][(int) ((gameScreen.tickCount) % 12) / 4]
								* frameWidth, direction * frameHeight,
						playerRect.x, playerRect.y, frameWidth, frameHeight);
			}
		}

		/*--------------- Npc_2的动画 且图片渲染--------------*/

		// ----------------------------未对话且未停止移动-------------------------------------------------
		if (!npcs[2].talking) {
			// With the player above NPC 2 (playerRect.y ≤ its y), only the NPC is drawn in this
			// block.
			if (playerRect.y <= npcs[2].y) {
				GraphicsUtil.drawClippedImage(gameScreen.frameGraphics, npcImages[2],
						(int) (gameScreen.tickCount) % 6 / 2
								* (npcImages[2].getWidth() / 3), npcs[2].direction
								* (npcImages[2].getHeight() / 4), npcs[2].x,
						npcs[2].y, npcImages[2].getWidth() / 3,
						npcImages[2].getHeight() / 4);
			}// 角色在NPC下面
			if (playerRect.y > npcs[2].y) {
				GraphicsUtil.drawClippedImage(gameScreen.frameGraphics, npcImages[2],
						(int) (gameScreen.tickCount) % 6 / 2
								* (npcImages[2].getWidth() / 3), npcs[2].direction
								* (npcImages[2].getHeight() / 4), npcs[2].x,
						npcs[2].y, npcImages[2].getWidth() / 3,
						npcImages[2].getHeight() / 4);
				GraphicsUtil.drawClippedImage(
						gameScreen.frameGraphics,
						charSheet,
						GameData.animFrames[direction][0][(int) ((gameScreen.tickCount) % 12) / 4]
								* frameWidth, direction * frameHeight,
						playerRect.x, playerRect.y, frameWidth, frameHeight);
			}
			// 停留条件
			if (!GraphicsUtil
					.hitsEdge(playerRect,
							new IntQuad(npcs[2].x, npcs[2].y, 19, 31),
							direction)) {
				// NPC 2 loops a rectangle clockwise from its start at (100,174). It goes up to y
				// 81, right to 176 minus a frame width, down to 174 minus a frame height, then
				// left to x 100. The four legs are checked in this order within one frame.
				if (npcs[2].direction == 0 && npcs[2].y > 81) {
					npcs[2].y -= 2;
				} else if (npcs[2].y <= 81)
					npcs[2].direction = 1;
				if (npcs[2].direction == 1
						&& npcs[2].x < 176
								- npcImages[2].getWidth() / 3) {
					npcs[2].x += 2;
				} else if (npcs[2].x >= 176
						- npcImages[2].getWidth() / 3) {
					npcs[2].direction = 2;
				}
				if (npcs[2].direction == 2
						&& npcs[2].y < 174
								- npcImages[2].getHeight() / 4) {
					npcs[2].y += 2;
				} else if (npcs[2].y >= 174
						- npcImages[2].getHeight() / 4)
					npcs[2].direction = 3;
				if (npcs[2].direction == 3 && npcs[2].x > 100) {
					npcs[2].x -= 2;// 向左走
				} else if (npcs[2].x <= 100)
					npcs[2].direction = 0;
			}
		}
		// ----------------------------正在对话，停止移动-------------------------------------------------
		else if (npcs[2].talking) {
			if (playerRect.y <= npcs[2].y) { // 停止动画，固定为第二列
				GraphicsUtil.drawClippedImage(
						gameScreen.frameGraphics,
						charSheet,
						GameData.animFrames[direction][0][(int) ((gameScreen.tickCount) % 12) / 4]
								* frameWidth, direction * frameHeight,
						playerRect.x, playerRect.y, frameWidth, frameHeight);
				GraphicsUtil.drawClippedImage(gameScreen.frameGraphics, npcImages[2],
						1 * (npcImages[2].getWidth() / 3),
						npcs[2].direction * (npcImages[2].getHeight() / 4),
						npcs[2].x, npcs[2].y, npcImages[2].getWidth() / 3,
						npcImages[2].getHeight() / 4);
			}// 角色在NPC下面
			if (playerRect.y > npcs[2].y) {
				GraphicsUtil.drawClippedImage(gameScreen.frameGraphics, npcImages[2],
						1 * (npcImages[2].getWidth() / 3),
						npcs[2].direction * (npcImages[2].getHeight() / 4),
						npcs[2].x, npcs[2].y, npcImages[2].getWidth() / 3,
						npcImages[2].getHeight() / 4);
				GraphicsUtil.drawClippedImage(
						gameScreen.frameGraphics,
						charSheet,
						GameData.animFrames[direction][0][(int) ((gameScreen.tickCount) % 12) / 4]
								* frameWidth, direction * frameHeight,
						playerRect.x, playerRect.y, frameWidth, frameHeight);
			}
		}
	}

	/**
	 * 重新加载图片
	 */
	private void reloadImages() {
		// Drops the town sheets and gameScreen buffers before loading, so only the current view's
		// images are held. For state -1 it loads the town sheets. For state 1 it loads the buffers
		// from initBuffers plus either seed0…seed(n-1), with n = seedImages.length, or the egg
		// sheet. Any IO failure is only printed.
		townImage = null;
		charSheet = null;
		gameScreen.topBuffer = null;
		gameScreen.bottomBuffer = null;
		try {
			if (state == -1) {
				townImage = Image.createImage("/res/town.png");
				charSheet = Image.createImage("/res/charMove.png");
			}
			if (state == 1) {
				gameScreen.initBuffers();
				if (npcs[0].talking) {
					for (int i = 0; i < seedImages.length; i++)
						seedImages[i] = Image.createImage("/res/seed" + i
								+ ".png");
				}
				if (npcs[2].talking) {
					eggImage = Image.createImage("/res/egg.png");

				}
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	private void loadNpcImages(byte npcState, int index) {
		try {
			// Maps npcState 1, 2 and 3 to the _move, _sleep and _sit sheets for that NPC index;
			// other values leave the slot unchanged.
			if (npcState == 1)
				npcImages[index] = Image.createImage("/res/Npc_" + index
						+ "_move.png");
			if (npcState == 2)
				npcImages[index] = Image.createImage("/res/Npc_" + index
						+ "_sleep.png");
			if (npcState == 3)
				npcImages[index] = Image.createImage("/res/Npc_" + index
						+ "_sit.png");
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	private void render() {
		// 背景色
		gameScreen.frameGraphics.setColor(0x000000);
		// Clears to black every frame. The town view then draws the background, the NPCs and
		// player, the day HUD and, when open, the pause menu; the shop view draws only the list.
		gameScreen.frameGraphics.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);

		if (state == -1) {
			gameScreen.frameGraphics.drawImage(townImage, 0, 0, 0);
			/* 绘制玩家和NPC */
			updateNpcs();
			/* 指令栏 */
			gameScreen.drawDayHud(gameScreen.frameGraphics, gameScreen.toolsImage, -1);
			if (gameScreen.resumedFromPause)
				gameScreen.showMenu();
		}

		if (state == 1) {
			drawShop();
		}
	}

	public final byte tick() {
		// Rendering comes first, so update sees the stones balance drawShop just computed. Keys
		// are read only while transitionMode is 0; otherwise 1 is returned.
		render();
		if (gameScreen.transitionMode == 0) {
			return update();
		}
		return 1;
	}
}
