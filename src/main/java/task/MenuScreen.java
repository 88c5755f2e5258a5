/*
 * Runs the game's front-end screens, each identified by a byte mode: the start menu (5), about
 * (6), a splash screen (7), help (8), settings (9) and a character gallery (11). The owner calls
 * update once per frame. It applies any pending mode held in screenState through setMode, and on
 * the first frame of a mode it loads that mode's resources. It then calls render, which draws the
 * frame and, unless the owner is mid-transition, calls updateInput. updateInput returns 100 when
 * the player acts or leaves and 1 otherwise. update turns a 100 into either a new pending mode or
 * a return code for the caller.
 */
package task;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen
{
	/**
	 * Canvas that supplies the frame graphics, key flags, game state, audio manager and dialog
	 * captions used by every screen.
	 */
	public GameCanvas owner;
	// 游戏开始画面选择索引下标
	public int selectedIndex;
	/**
	 * A screenState of 1 means stay in the current mode. Any other value is a requested mode that
	 * update applies through setMode on its next call. It also briefly holds render's result of
	 * 100. prevMode is the mode before the last switch.
	 */
	public byte screenState, mode, prevMode;
	public Image bgImage;
	public Image startImage;
	public Image menuImage1, menuImage2, menuFrame;
	public Image[] sprites;
	/**
	 * Equals tickCount mod 72, so it ranges from 0 to 71 and fits in a byte. It drives the
	 * scrolling tiled background.
	 */
	public byte animOffset;
	/**
	 * Background fill colour for render. Mode 7 sets it to white and reset sets it back to 0.
	 */
	public int color;
	/**
	 * Frames to ignore input after the start menu loads. Entering mode 5 sets it to 20.
	 */
	public int delayTimer;
	/**
	 * Text rows shown by the about and help screens.
	 */
	public Vector lines;
	/**
	 * Index of the first text row drawn. updateInput keeps it from scrolling past the last full
	 * page.
	 */
	public int scrollOffset;
	/**
	 * Number of text rows that fit between the title and the scroll arrows.
	 */
	public int visibleRows;
	/**
	 * Character page from 0 to sprites.length - 1. It is not reset on entering mode 11, so the
	 * gallery reopens on the last page viewed.
	 */
	public int pageIndex;
	/**
	 * Frames before mode 7 shows its prompt. It does not block input.
	 */
	public int waitTimer;
	private boolean needsLoad;// 是否需要加载资源
	/**
	 * Sets screenState to 7, so the first update switches to the splash screen.
	 */
	public MenuScreen(GameCanvas owner)
	{
		sprites = new Image[6];
		pageIndex = 0;
		this.owner = owner;
		screenState = 7;
	}
	
	/**
	 * Marks the new mode for loading and sets screenState to 1 to show the request is consumed. It
	 * calls resetInput so a key held during the switch does not act on the new screen.
	 */
	public final void setMode(byte newMode)
	{
		needsLoad = true;
		prevMode = mode;
		mode = newMode;
		screenState = 1;
		owner.resetInput();
	}
	
	/**
	 * Drops the per-screen image references so the garbage collector can reclaim them. The sprites
	 * array and lines are left as they are.
	 */
	private void releaseImages()
	{
		bgImage = null;
		startImage = null;
		menuFrame = null;
		menuImage2 = null;
		menuImage1 = null;
		System.gc();
	}
	
	/**
	 * While the start-menu dialog is open, only the dialog keys are read, so menu navigation is
	 * blocked. A confirm returns 100, which update then handles with the current selectedIndex.
	 */
	private byte updateInput()
	{
		// 判断是否正在显示文本
		if (mode == 5 && owner.showingText)
		{
			// 按下确认键
			if (owner.takeKeyFlag(131072, true)
					|| owner.takeKeyFlag(4096, true)
					|| owner.takeKeyFlag(32, true))
			{
				// 开始新游戏并保存
				owner.gameState.newGame();
				owner.gameState.packData();
				owner.showingText = false;
				owner.setCaptions("", "");
				return 100;
			}
			// 按下取消键
			else if (owner.takeKeyFlag(262144, true))
			{
				owner.showingText = false;
				owner.setCaptions("", "");
			}
			return 1;
		}
		switch (mode)
		{
			// 开始画面
			case 5:
				// 短暂延迟
				if (delayTimer > 0)
				{
					delayTimer--;
					if (delayTimer < 0) delayTimer = 0;
					return 1;
				}
				// 按下确认键
				if (owner.takeKeyFlag(131072, true)
						|| owner.takeKeyFlag(4096, true)
						|| owner.takeKeyFlag(32, true))
				{
					// 执行选中菜单项
					return 100;
				}
				// 按下或右或数字键8、6：下一项
				if (owner.takeKeyFlag(16384, true)
						|| owner.takeKeyFlag(256, true)
						|| owner.takeKeyFlag(8192, true)
						|| owner.takeKeyFlag(64, true))
				{
					// Seven menu items wrap around: item 6 plus one gives 0.
					selectedIndex = (selectedIndex + 1) % 7;
				}
				// 按上或左或数字键2、4：上一项
				else if (owner.takeKeyFlag(1024, true)
						|| owner.takeKeyFlag(4, true)
						|| owner.takeKeyFlag(2048, true)
						|| owner.takeKeyFlag(16, true))
				{
					// Adding 6 modulo 7 steps back one item without a negative remainder. For
					// example, 0 becomes 6.
					selectedIndex = (selectedIndex + 6) % 7;
				}
				break;
			// 关于/帮助
			case 6:
			case 8:
				// 按下上或数字键2
				if (owner.takeKeyFlag(1024, true)
						|| owner.takeKeyFlag(4, true))
				{
					// 上一行
					if (scrollOffset > 0) scrollOffset--;
				}
				// 按下下或数字键8
				else if (owner.takeKeyFlag(16384, true)
						|| owner.takeKeyFlag(256, true))
				{
					// Scrolling stops when the last row is visible. With 11 lines and 8 visible
					// rows, the largest offset is 3. If all lines fit, it never scrolls.
					if (scrollOffset + visibleRows < lines.size())
					{
						scrollOffset++;
					}
				}
				// 按下确认键
				else if (owner.takeKeyFlag(131072, true)
						|| owner.takeKeyFlag(4096, true)
						|| owner.takeKeyFlag(32, true))
				{
					// 返回开始画面
					return 100;
				}
				break;
			// 过场画面
			case 7:
				// The countdown only controls when the prompt is drawn, so confirm works even
				// before it reaches 0.
				if (waitTimer > 0) waitTimer--;
				if (owner.takeKeyFlag(131072, true)
						|| owner.takeKeyFlag(4096, true)
						|| owner.takeKeyFlag(32, true))
				{
					// 返回开始画面
					return 100;
				}
				break;
			// 设置
			case 9:
				// 按下上下或数字键2、8：无操作
				if (owner.takeKeyFlag(1024, true)
						|| owner.takeKeyFlag(4, true)
						|| owner.takeKeyFlag(16384, true)
						|| owner.takeKeyFlag(256, true))
				{
				}
				// 按下左右或数字键4、6
				else if (owner.takeKeyFlag(2048, true)
						|| owner.takeKeyFlag(8192, true)
						|| owner.takeKeyFlag(16, true)
						|| owner.takeKeyFlag(64, true))
				{
					// 切换音效开关（打开或关闭）
					owner.gameState.musicOn = !owner.gameState.musicOn;
					// 根据音效开关状态决定是否播放音乐
					if (owner.gameState.musicOn)
					{
						owner.pageManager.playMusic((byte)0);
					}
					else
					{
						owner.pageManager.stopAll();
					}
				}
				else if (owner.takeKeyFlag(131072, true)
						|| owner.takeKeyFlag(4096, true)
						|| owner.takeKeyFlag(32, true))
				{
					// 保存设置并返回开始画面
					owner.gameState.packData();
					// packData persists the music setting just toggled.
					return 100;
				}
				break;
			// 人物介绍
			case 11:
				// 按下左或数字键4
				if (owner.takeKeyFlag(2048, true)
						|| owner.takeKeyFlag(16, true))
				{
					// Adding length - 1 before the modulo avoids a negative result. With 6
					// sprites, page 0 goes to 5. Left and right are checked separately, so
					// pressing both in one frame cancels out.
					pageIndex = (pageIndex + sprites.length - 1) % sprites.length;
				}
				// 按下右或数字键6
				if (owner.takeKeyFlag(8192, true)
						|| owner.takeKeyFlag(64, true))
				{
					pageIndex = (pageIndex + 1) % sprites.length;
				}
				if (owner.takeKeyFlag(131072, true)
						|| owner.takeKeyFlag(4096, true)
						|| owner.takeKeyFlag(32, true))
				{
					return 100;
				}
				break;
		}
		return 1;
	}
	
	/**
	 * Loads only what the given mode draws. For modes 5, 7 and 11 an IOException is caught, and an
	 * image that failed to load stays null. needsLoad is cleared at the end in every case, so a
	 * failed load is not retried.
	 */
	private void loadResources(byte mode)
	{
		switch (mode)
		{
			case 5:
				delayTimer = 20;
				try
				{
					startImage = Image.createImage("/res/start.png");
					menuImage1 = Image.createImage("/res/menu1.png");
					menuImage2 = Image.createImage("/res/menu2.png");
					menuFrame = Image.createImage("/res/menuframe.png");
				}
				catch (IOException ex)
				{}
				break;
			case 6:// 关于
				lines = new Vector();
				lines.addElement("");
				lines.addElement("");
				lines.addElement("");
				lines.addElement("客服电话：");
				lines.addElement("");
				lines.addElement("客服E-mail:");
				lines.addElement("");
				lines.addElement("");
				lines.addElement("游戏开发商:");
				lines.addElement("示例软件公司");
				lines.addElement("www.studio.example");
				// 42 pixels are reserved for the title above the text (rows start at y = 24) and
				// the arrows below it. For example, a 320-pixel screen with 16-pixel rows gives 17
				// rows.
				visibleRows = (GameData.screenHeight - 42) / GameData.fontHeight;
				scrollOffset = 0;
				break;
			case 7:
				color = 0xffffff;
				waitTimer = 15;
				try
				{
					bgImage = Image.createImage("/res/start.png");
				}
				catch (IOException ex)
				{}
				break;
			case 8:
				// Lines are limited to screenWidth - 10 wide, matching the 5-pixel left margin
				// render uses when drawing them.
				lines = GraphicsUtil.wrapLines("游戏简介： 宇宙生死兴亡循环往复，故事发生在宇宙再一次由一个奇点的爆炸产生后。宇宙间存在着统治万千生灵的神界，由混沌之神建造的世界，已经存在了不知道多少年。一日，命运之轮的守护神-蚀日者，预言当命运之轮停止转动，神界的末日就会到来，而人类将住在未来世界。忧心忡忡的混沌之神，在体内善恶两种神格的激烈斗争之下，迷茫中想要毁灭人类。创世神以自己的生命作为代价，与混沌之神定下了决定人类生死的赌约。如果人类在300年的发展后，能够表现出足够的能力与信念，神界就会自动消失。创世神于是开始了教化人类的工作。 游戏说明： 进入游戏后，可以自行设定种族。 完成种族设定后，开始耕耘自己的土地。 通过耕种获得神使喜欢的道具。 土地周围有4个神殿可以进入，有不同的作用。 为了捍卫人界的安宁，需要派遣神使和敌人作战。 作战的结果将影响人界的善恶值。 保持人界善恶的平衡。 道具说明： 碎空铲--清理田地中的杂物。 土龙爪--开垦土地，使土地适合种植作物。 千雨叶--灌溉田地，促进作物成长。 仙果袋--播种道具，将袋中的种子撒入田地中。 操作方法： 界面操作中：数字键2、4、6、8或方向键控制光标上下左右移动，操作数字键5或确定键是确定选择。 游戏进行中：数字键2、4、6、8或方向键控制人物4个方向移动，*键切换使用道具，右软键调出菜单，调出菜单时暂停游戏。 对话中：右软键调出菜单，确认键、继续下一个对话。按*键跳过对话框。 ", GameData.font, GameData.screenWidth - 10, " ");
				visibleRows = (GameData.screenHeight - 42) / GameData.fontHeight;
				scrollOffset = 0;
				break;
			case 11:// 人物介绍
				try
				{
					bgImage = Image.createImage("/res/book.png");
					// Loads one walking sprite sheet per gallery page, numbered from 0 to
					// sprites.length - 1.
					for (int i = 0; i < sprites.length; i++)
					{
						sprites[i] = Image.createImage("/res/sprite_" + i
								+ "_move.png");
					}
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
				break;
		}
		needsLoad = false;
	}
	
	/**
	 * Stops audio only when screenState is not 5, 6, 8 or 9. The return paths in update set
	 * screenState to 5 first, so the music keeps playing. A selected value of 0 or more moves the
	 * start-menu cursor; -1 leaves it where it is.
	 */
	public final void reset(boolean clearImages, int selected)
	{
		if (screenState != 6 && screenState != 8 && screenState != 9
				&& screenState != 5)
		{
			owner.pageManager.stopAll();
		}
		if (clearImages)
		{
			releaseImages();
		}
		if (selected >= 0)
		{
			selectedIndex = selected;
		}
		color = 0;
	}
	
	/**
	 * Returns 1 while the owner's transitionMode is positive, so no keys are consumed during a
	 * transition. Otherwise it returns updateInput's result.
	 */
	private byte render()
	{
		// 背景颜色填充
		owner.frameGraphics.setColor(color);
		owner.frameGraphics.fillRect(0, 0, GameData.screenWidth,
			GameData.screenHeight);
		if (bgImage != null)
		{
			owner.frameGraphics.drawImage(bgImage, GameData.screenWidth >> 1,
				GameData.screenHeight >> 1, 3);
		}
		Graphics g;
		Image img;
		switch (mode)
		{
			// 开始画面
			case 5:
				// 0x14 is TOP|LEFT and 0x11 is TOP|HCENTER in the Graphics anchor constants.
				owner.frameGraphics.drawImage(startImage, 0, 0, 0x14);
				// Three frames are stacked from y = 129, each one frame height plus 1 pixel apart.
				// Labels are 13-pixel strips in menuImage1 at y = item * 13. The top row shows the
				// previous item, and adding 7 keeps the index non-negative. With selectedIndex 0,
				// the rows show items 6, 0 and 1.
				for (int i = 0; i < 3; i++)
				{
					owner.frameGraphics.drawImage(menuFrame,
						GameData.screenWidth >> 1, 129 + i
								* (menuFrame.getHeight() + 1), 0x11);
					GraphicsUtil.drawClippedImage(owner.frameGraphics,
						menuImage1, 0, (selectedIndex + i - 1 + 7) % 7 * 13,
						(GameData.screenWidth >> 1) - 28,
						129 + (menuFrame.getHeight() - 13) / 2
								+ (menuFrame.getHeight() + 1) * i, 57, 13);
				}
				g = owner.frameGraphics;
				img = menuImage2;
				// The middle row is redrawn from menuImage2 to highlight the selected item.
				// (selectedIndex + 7) % 7 equals selectedIndex.
				GraphicsUtil.drawClippedImage(g, img, 0,
					(selectedIndex + 1 + 6) % 7 * 13,
					(GameData.screenWidth >> 1) - 28,
					129 + (menuFrame.getHeight() - 13) / 2
							+ (menuFrame.getHeight() + 1) * 1, 57, 13);
				break;
			// 关于
			case 6:
				animOffset = (byte)(owner.tickCount % 72);
				// The tile origin moves left by animOffset % 36 and up by (72 - animOffset) / 2.
				// The drawn area grows by the same amounts so the tiles still cover the whole
				// screen.
				owner.tileBackground(owner.frameGraphics, -(animOffset % 36),
					-((72 - animOffset) / 2), GameData.screenWidth
							+ (animOffset % 36), GameData.screenHeight
							+ (72 - animOffset) / 2);
				GraphicsUtil.drawOutlinedString(owner.frameGraphics, 0xbecbfd,
					0x0639f9, "关 于", GameData.screenWidth >> 1, 5,
					0x1 | 0x10);
				owner.frameGraphics.setColor(0);
				// Draws at most visibleRows lines starting at scrollOffset. updateInput's scroll
				// limit keeps elementAt within the list.
				int linesToDraw = visibleRows > lines.size() ? lines.size()
						: visibleRows;
				for (int j = 0; j < linesToDraw; j++)
				{
					owner.frameGraphics.drawString((String)lines.elementAt(j
						+ scrollOffset), 5, 24 + j * GameData.fontHeight, 0x14);
				}
				// The up arrow comes from arrowImage x = 0 and the down arrow from x = 14. Each is
				// drawn only when more text lies in that direction.
				if (scrollOffset > 0)
				{
					GraphicsUtil.drawClippedImage(owner.frameGraphics,
						owner.arrowImage, 0, 3,
						GameData.screenWidth / 2 - 7, GameData.screenHeight
								- 20, 14, 8);
				}
				if (visibleRows + scrollOffset < lines.size())
				{
					GraphicsUtil.drawClippedImage(owner.frameGraphics,
						owner.arrowImage, 14, 3,
						GameData.screenWidth / 2 - 7, GameData.screenHeight
								- 10, 14, 8);
				}
				break;
			// Same layout as the about screen, with the help title.
			case 8:
				animOffset = (byte)(owner.tickCount % 72);
				owner.tileBackground(owner.frameGraphics, -(animOffset % 36),
					-((72 - animOffset) / 2), GameData.screenWidth
							+ (animOffset % 36), GameData.screenHeight
							+ (72 - animOffset) / 2);
				GraphicsUtil.drawOutlinedString(owner.frameGraphics, 0xbecbfd,
					0x0639f9, "帮 助", GameData.screenWidth >> 1, 5,
					0x1 | 0x10);
				owner.frameGraphics.setColor(0);
				int linesToDraw2 = visibleRows > lines.size() ? lines.size()
						: visibleRows;
				for (int j = 0; j < linesToDraw2; j++)
				{
					owner.frameGraphics.drawString((String)lines.elementAt(j
						+ scrollOffset), 5, 24 + j * GameData.fontHeight, 0x14);
				}
				if (scrollOffset > 0)
				{
					GraphicsUtil.drawClippedImage(owner.frameGraphics,
						owner.arrowImage, 0, 3, GameData.screenWidth / 2 - 7,
					GameData.screenHeight - 20, 14, 8);
				}
				if (visibleRows + scrollOffset < lines.size())
				{
					GraphicsUtil.drawClippedImage(owner.frameGraphics,
						owner.arrowImage, 14, 3, GameData.screenWidth / 2 - 7,
					GameData.screenHeight - 10, 14, 8);
				}
				break;
			// 过场画面
			case 7:
				// The prompt appears only after waitTimer has counted down to 0.
				if (waitTimer <= 0)
				{
					GraphicsUtil.drawOutlinedString(owner.frameGraphics,
						0x000000, 0xFFFFCC, "按确定键继续...",
						GameData.screenWidth >> 1, GameData.screenHeight - 26,
						0x1 | 0x20);
				}
				break;
			// 设置
			case 9:
				animOffset = (byte)(owner.tickCount % 72);
				owner.tileBackground(owner.frameGraphics, -(animOffset % 36),
					-((72 - animOffset) / 2), GameData.screenWidth
							+ (animOffset % 36), GameData.screenHeight
							+ (72 - animOffset) / 2);
				GraphicsUtil.drawOutlinedString(owner.frameGraphics, 0xbecbfd,
					0x0639f9, "设 置", GameData.screenWidth >> 1, 5,
					0x1 | 0x10);
				owner.frameGraphics.setColor(0);
				// Shows the current music state between arrows that hint left or right toggles it.
				owner.frameGraphics.drawString("声音设置: < "
						+ (owner.gameState.musicOn ? "开" : "关") + " > ",
					GameData.screenWidth >> 1, 80,
					0x1 | 0x20);
				break;
			// 人物介绍
			case 11:
				// Wrapped descriptions are eight CJK glyph widths wide.
				int textWidth = GameData.font.stringWidth("一") * 8;
				owner.frameGraphics.drawImage(bgImage, 0, 0, 0);
				// The sheet has 3 columns and 4 rows, and the third row is drawn. The column
				// (tickCount % 12) / 4 cycles through 0, 1, 2 every 4 frames. The frame is centred
				// in a 42-pixel box at (21, 46). For example, a 96-pixel-wide sheet gives 32-pixel
				// frames placed at x = 26.
				GraphicsUtil.drawClippedImage(owner.frameGraphics,
					sprites[pageIndex], (int)(owner.tickCount % 12) / 4
							* sprites[pageIndex].getWidth() / 3,
					2 * sprites[pageIndex].getHeight() / 4, 21
							+ (42 - sprites[pageIndex].getWidth() / 3) / 2, 46
							+ (42 - sprites[pageIndex].getHeight() / 4) / 2,
					sprites[pageIndex].getWidth() / 3, sprites[pageIndex]
							.getHeight()
							/ 4);
				owner.frameGraphics.setColor(0xffffff);
				// The name is centred at x = 118 and vertically centred in the same 42-pixel band
				// as the sprite.
				owner.frameGraphics
					.drawString(GameData.characterInfo[pageIndex][0], 118, 46
							+ (42 - GameData.fontHeight) / 2,
						0x01 | 0x10);
				GraphicsUtil.drawWrappedText(owner.frameGraphics,
					GameData.characterInfo[pageIndex][1],
					GameData.screenWidth >> 1, 100, textWidth, 0x01 | 0x10,
					0xffffff);
				GraphicsUtil.drawWrappedText(owner.frameGraphics,
					GameData.characterInfo[pageIndex][2],
					GameData.screenWidth >> 1, 140, textWidth, 0x01 | 0x10,
					0xffffff);
				String pageIndicator = "第 " + (pageIndex + 1) + " 页";
				owner.frameGraphics.drawString(pageIndicator,
					GameData.screenWidth >> 1, 196 - GameData.fontHeight, 0x01
							| 0x10);
				// The arrows sit on either side of the width of "第 1 页", not the actual indicator
				// text. (tickCount % 6) / 3 alternates between 0 and 1, which makes the arrows
				// move apart by one pixel and back.
				GraphicsUtil.drawClippedImage(owner.frameGraphics,
					owner.arrowImage, 28, 0,
					(GameData.screenWidth - GameData.font
						.stringWidth("第 1 页"))
							/ 2
							- 16
							- (int)(owner.tickCount % 6) / 3, 196
							- GameData.fontHeight
							+ (GameData.fontHeight - 14) / 2, 14, 14);
				g = owner.frameGraphics;
				img = owner.arrowImage;
				GraphicsUtil.drawClippedImage(g, img, 42, 0,
					(GameData.screenWidth - GameData.font.stringWidth("第 1 页"))
							/ 2 + GameData.font.stringWidth("第 1 页")
							+ 2 + (int)(owner.tickCount % 6) / 3, 196
							- GameData.fontHeight + (GameData.fontHeight - 14)
							/ 2, 14, 14);
				break;
		}
		return owner.transitionMode > 0 ? (byte)1 : updateInput();
	}
	
	/**
	 * Returns 1 to stay in these screens and another code when the caller should leave them: 11,
	 * 3, 6 or 5 from the start menu, and 2 from the splash screen.
	 */
	public final byte update()
	{
		// 根据声音开关的状态，更新音频播放状态
		if (owner.gameState.musicOn && mode != 0
				&& !owner.pageManager.isPlaying((byte)0))
		{
			// 播放开始画面音乐
			owner.pageManager.playMusic((byte)0);
		}
		// 更新开始画面状态
		if (screenState != 1)
		{
			// Applies a mode requested on the previous frame. setMode sets screenState back to 1,
			// so this happens once per request.
			setMode(screenState);
		}
		switch (mode)
		{
			// 显示开始画面
			case 5:
				// 首次进入时加载资源
				if (needsLoad)
				{
					loadResources(mode);
					owner.setCaptions("", "");
					// Returning from about, settings, help or the gallery keeps the cursor.
					// Otherwise it starts on the second item when a save exists and on the first
					// when there is none.
					if (prevMode != 6 && prevMode != 9 && prevMode != 8
							&& prevMode != 11)
					{
						selectedIndex = owner.gameState.hasSaveData ? 1 : 0;
					}
				}
				screenState = render();
				switch (screenState)
				{
				// 执行选中菜单项
					case 100:
						// Set to 1 so the next update does not switch modes. The submenu cases
						// overwrite it with their target mode, so the switch happens on the next
						// frame.
						screenState = 1;
						switch (selectedIndex)
						{
							case 0:
							{
								screenState = 1;
								// 开始游戏
								if (owner.gameState.hasSaveData)
								{
									// 弹框提示 请选
									owner.showingText = true;
									owner.statusText = "已经有游戏记录了，如果开始新游戏原来数据将被清除，您确认要重新开始吗？";
									owner.setCaptions("是", "否");
									// Stays on the menu with the dialog open. updateInput's dialog
									// branch handles the answer on later frames.
									return 1;
								}
								// 开始新游戏
								owner.gameState.newGame();
								// 切换到人物介绍
								return 11;
							}
							case 1:
							{
								screenState = 1;
								// 如果选择继续游戏
								if (owner.gameState.hasSaveData)
								{
									owner.gameState.load();
									if (owner.gameState.storyPending)
									{
										return 3;
									}
									// These owner fields are set only on the path that returns 6,
									// used when a save is loaded and no story is pending.
									owner.stepCount = 3;
									owner.stepSize = 3;
									owner.sceneChangeCode = 2;
									return 6;
								}
								// 继续游戏失败，不能继续
								// 提示框 没有记录
								owner.showingText = true;
								owner.statusText = "没有记录";
								owner.setCaptions("", "退出");
								return 1;
							}
							case 2:// 人物介绍
								// Returning 1 keeps control here, and the next update opens the
								// gallery through setMode.
								screenState = 11;
								return 1;
							case 3:// 关于
								screenState = 6;
								return 1;
							case 4:// 帮助
								screenState = 8;
								return 1;
							case 5:// 设置
								screenState = 9;
								return 1;
							case 6:
								screenState = 1;
								// Leaves screenState at 1 and hands code 5 to the caller.
								return 5;
							default:
								return 1;
						}
					default:
						return 1;
				}
			// 关于
			case 6:
				// 首次进入时加载资源
				if (needsLoad)
				{
					loadResources(mode);
					owner.setCaptions("确认", "");
				}
				screenState = render();
				switch (screenState)
				{
				// 返回开始画面
					case 100:
						// Setting 5 before reset keeps the music playing and reopens the start
						// menu next frame with the cursor on item 3.
						screenState = 5;
						// 重置游戏开始画面（需要卸载在展示的图片资源，以便清理内存）
						reset(true, 3);
						return 1;
					default:
						return 1;
				}
			// 帮助
			case 8:
				// 首次进入时加载资源
				if (needsLoad)
				{
					loadResources(mode);
					owner.setCaptions("确认", "");
				}
				screenState = render();
				switch (screenState)
				{
				// 返回开始画面
					case 100:
						screenState = 5;
						// 重置游戏开始画面（需要卸载在展示的图片资源，以便清理内存）
						reset(true, 4);
						return 1;
					default:
						return 1;
				}
			// 显示游戏过场画面
			case 7:
				// 首次进入时加载资源
				if (needsLoad)
				{
					loadResources(mode);
					owner.setCaptions("", "");
				}
				screenState = render();
				switch (screenState)
				{
				// 返回开始画面
					case 100:
						screenState = 5;
						// 重置游戏开始画面（需要卸载在展示的图片资源，以便清理内存）
						reset(true, -1);
						// Passing -1 keeps selectedIndex, and 2 tells the caller the splash screen
						// was confirmed.
						return 2;
					default:
						return 1;
				}
			// 设置
			case 9:
				// 首次进入时加载资源
				if (needsLoad)
				{
					loadResources(mode);
					owner.setCaptions("确认", "");
					// The settings screen has no cursor of its own. reset puts the cursor back on
					// item 5 when it closes.
					selectedIndex = 0;
				}
				screenState = render();
				switch (screenState)
				{
				// 返回开始画面
					case 100:
						screenState = 5;
						// 重置游戏开始画面（需要卸载在展示的图片资源，以便清理内存）
						reset(true, 5);
						return 1;
					default:
						return 1;
				}
			// 显示人物介绍
			case 11:
				// 首次进入时加载资源
				if (needsLoad)
				{
					loadResources(mode);
					owner.setCaptions("确认", "");
					// When the gallery closes, reset moves the cursor to item 2.
					selectedIndex = 0;
				}
				screenState = render();
				switch (screenState)
				{
				// 返回开始画面
					case 100:
						screenState = 5;
						// 重置游戏开始画面（需要卸载在展示的图片资源，以便清理内存）
						reset(true, 2);
						return 1;
					default:
						return 1;
				}
			default:
				return 1;
		}
	}
}
