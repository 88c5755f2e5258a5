/*
 * Runs the story screen. Each update applies any queued story entry, then either plays a scene
 * transition or paints the scene, portrait, dialogue panel and overlays before reading keys to
 * choose a state code. Story entries are five-int rows in Tables.grid (type, scene, portrait, text
 * index, follow-up). loadChapter fills them from a chapter's resources, and chapter 0 uses a
 * built-in table. Input and scene changes set nextState to a row index, and the next update
 * applies that row. Text is wrapped and revealed one character per frame, three lines per page,
 * and a slide-in menu offers continue, sound, save and exit.
 */
package task;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 剧情屏
 */
public final class StoryScreen {
	/** 选项框是否显示 */
	public boolean statVisible = false;
	/** 声音设置框是否显示 */
	public boolean soundPanelOpen = false;
	/** 选单是否显示 */
	public boolean menuOpen = false;
	/** 选单项 */
	public String[] menuItems = {
		"继续", "设置", "存档", "退出"
	};
	/** 选项框各行 */
	public String[] statLines;
	/** 选项框宽高 */
	public int boxWidth, boxHeight;
	/** 选单背景宽高及水平偏移 */
	public int menuWidth, menuHeight, menuX;
	/** 过场效果类型 */
	public byte effect;
	/**
	 * When true, paintFrame draws the scene and the panel background but returns before the
	 * portrait, text and every overlay.
	 */
	public boolean hideCharacter = false;
	/**
	 * effectStarted stays true while GraphicsUtil.drawTransition keeps returning true, and update
	 * skips painting and input during that time. confirmMode only blanks the captions chosen when
	 * a status text closes.
	 */
	public boolean effectStarted, confirmMode = false;
	/** 对话框背景的屏外图片 */
	public Graphics bufferGraphics;
	/**
	 * Pre-rendered dialogue panel, screenWidth by panelHeight, copied to the bottom of the screen
	 * every frame.
	 */
	public Image buffer;
	/** 当前与待应用的剧情项: 类型, 场景, 人物, 台词, 后续 */
	public int[] entry, pending;
	/** 场景, 立绘, 继续按钮, 过场快照 */
	public Image scene, character, button, snapshot;
	public int lastIndex = -1;
	/** 选单焦点 */
	public byte menuIndex;
	/** 立绘滑入进度, 下一剧情项, 选项框所用表格序号 */
	public int charPhase, nextState, chapter;
	/** 当前行已显示字数, 页内行号, 页起始行 */
	public byte charPos, lineRow, scrollOffset;
	/** 本页是否显示完毕 */
	public boolean lineDone;
	/** 爆炸效果帧 */
	public int blastX;
	/** 当前台词 */
	public String currentText = "";
	/** 章节剧情表 */
	public int[][] chapters;
	/**
	 * lines holds the chapter's text strings, indexed by an entry's fourth field. wrappedLines
	 * holds the current text split to the panel width.
	 */
	public Vector lines, wrappedLines;
	/** 爆炸效果的图片 */
	public Image[] blastImages = new Image[3];
	public GameCanvas canvas;
	/** 选单滑动速度 */
	public int slideSpeed;
	
	/**
	 * Builds the panel buffer and menu size, then picks the start point from canvas.nextScene. For
	 * example, nextScene 5 with requestArgument 2 loads chapter 2 and queues row 1. Any other case
	 * reloads the saved rank and resumes from the saved scene or entry.
	 */
	public StoryScreen(GameCanvas owner) {
		canvas = owner;
		// 初始各内容, 背景, 文字内容等
		buffer = Image.createImage(GameData.screenWidth, GameData.panelHeight);
		bufferGraphics = buffer.getGraphics();
		// The menu width comes from a two-character label plus the left and right padding. The
		// height is one font line per item plus top and bottom padding, for example 4*12+5+5 = 58.
		menuWidth = GameData.font.stringWidth("状态") + GameData.cellSizes[2] + GameData.cellSizes[3];
		menuHeight = menuItems.length * GameData.fontHeight + GameData.cellSizes[0] + GameData.cellSizes[1];
		// 屏幕右边外
		menuX = GameData.screenWidth;
		// Load failures are swallowed, and a field that fails to load is left null.
		try {
			button = Image.createImage("/res/button.png");
			// 屏外图片
			snapshot = Image.createImage(GameData.screenWidth, 160);
			// 对话框背景
			canvas.drawPanel(bufferGraphics, 0, 0, GameData.screenWidth, GameData.panelHeight, GameData.colors[0]);
		} catch (Exception x) {
		}
		if (canvas.gameState.introPending)
			loadBlastImages();
		// prepareStatBox takes its row lengths from Tables.cells.
		Tables.cells = Tables.empty;
		// Set only when a chapter was requested explicitly, so that its entry 1 is started instead
		// of the saved position.
		boolean mode = false;
		// Each request code is cleared once handled. Code 5 loads chapter requestArgument and starts
		// at entry 1. Code 4 returns to rank 0 with requestArgument as the scene.
		if (canvas.nextScene == 3) {
			canvas.nextScene = 0;
		} else if (canvas.nextScene == 5) {
			loadChapter(canvas.requestArgument);
			mode = true;
			canvas.nextScene = 0;
		} else if (canvas.nextScene == 4) {
			canvas.gameState.rank = 0;
			canvas.gameState.difficulty = canvas.requestArgument;
			canvas.nextScene = 0;
		}
		if (mode) {
			// Row 0 becomes the current entry, and nextState 1 makes the first update apply row 1.
			entry = Tables.grid[0];
			nextState = 1;
		} else {
			// At rank 0 the saved scene index is reapplied with save=true, and that queues the row
			// for the scene. Scene 1 gives row 5 and scene 2 gives row 14.
			loadChapter(canvas.gameState.rank);
			entry = Tables.grid[0];
			if (canvas.gameState.rank == 0)
				changeScene(canvas.gameState.difficulty, true);
			else
				nextState = canvas.gameState.entry;
		}
	}
	
	/** 读取场景图 */
	private void loadScene(int id) {
		// Id 0 means no scene, and drawBackground then leaves a black screen.
		if (id == 0) {
			scene = null;
			return;
		}
		try {
			// For example, id 3 loads "/res/scene3.png". On failure the previous scene image
			// stays.
			scene = Image.createImage(new StringBuffer().append("/res/scene").append(id).append(".png").toString());
		} catch (Exception x) {
		}
	}
	
	/** 章节人物立绘, 1 开始 */
	private void loadCharacter(int id) {
		if (id == 0) {
			character = null;
			return;
		}
		try {
			// Portrait files are numbered from zero, so id 2 loads "/res/char1.png".
			character = Image.createImage(new StringBuffer().append("/res/char").append(id - 1).append(".png").toString());
			Image.createImage(new StringBuffer().append("/res/charact").append(id).append(".png").toString());
		} catch (Exception x) {
		}
	}
	
	/** 准备选项框内容 */
	private void prepareStatBox() {
		// For a type-2 entry the fifth field selects a Tables.cells row, and its length divided by
		// Tables.size gives the line count. A row of 12 with size 4 gives 3 lines.
		chapter = entry[4];
		int total = Tables.cells[chapter].length / Tables.size;
		statLines = new String[total];
		for (int i = 0; i < total; i++)
			statLines[i] = GameCanvas.emptyLabel();
		statVisible = true;
		// menuIndex is reused as the choice cursor, and paintFrame draws the hand pointer on that
		// row.
		menuIndex = 0;
		// 预先确定框大小
		boxWidth = 0;
		for (int i = 0; i < total; i++) {
			if (boxWidth < GameData.font.stringWidth(statLines[i]))
				boxWidth = GameData.font.stringWidth(statLines[i]);
		}
		// The box is as wide as the widest line plus the horizontal padding.
		boxWidth += GameData.cellSizes[2] + GameData.cellSizes[3];
		// 每项一行的高度
		boxHeight = total * GameData.fontHeight + GameData.cellSizes[0] + GameData.cellSizes[1];
	}
	
	/**
	 * 应用新剧情项
	 */
	private void applyPendingEntry() {
		// Only the scene or portrait that differs from the current entry is reloaded, so unchanged
		// images are kept.
		if (entry[1] != pending[1])
			changeScene(pending[1], false);
		if (entry[2] != pending[2]) {
			loadCharacter(pending[2]);
			// The slide-in starts at phase 1. handleInput adds 2 each frame (3, 5 ... 13, then 15
			// resets to 0), so the portrait takes seven frames to arrive and dialogue keys wait
			// until then.
			if (pending[2] != 0)
				charPhase = 1;
		}
		// Above rank 0 the text comes from the chapter's lines. Rank 0 uses the empty label and
		// ignores the text index.
		if (canvas.gameState.rank > 0) {
			currentText = (String) lines.elementAt(pending[3]);
			// 改换台词中的占位符
			currentText = GraphicsUtil.replaceText(currentText, "%char%", canvas.gameState.playerName);
		} else {
			currentText = GameCanvas.emptyLabel();
		}
		// 把"半角"逗号替换成"全角"逗号
		currentText = GraphicsUtil.replaceText(currentText, ",", "，");
		if (canvas.nextScene == 2)
			canvas.nextScene = 0;
		// The wrap width leaves room for the 26-pixel continue button that paintFrame draws at the
		// panel's right edge.
		wrappedLines = GraphicsUtil.wrapLines(currentText, GameData.font, GameData.screenWidth - GameData.borderSizes[2] - GameData.borderSizes[3] - 26, " ,:");
		// 归零, 以免下次使用照样连续下去
		charPos = 0;
		lineRow = 0;
		scrollOffset = 0;
		lineDone = false;
		// 记下当前剧情项并切换过去
		canvas.gameState.entry = nextState;
		// This is the same row that update stored in pending. Clearing nextState makes sure the
		// entry is applied only once.
		entry = Tables.grid[canvas.gameState.entry];
		nextState = 0;
	}
	
	/**
	 * 打开或收起选单, directSet 时直接放到位
	 */
	public final void toggleMenu(boolean directSet) {
		// directSet puts the menu straight at rest. Otherwise, opening sets speed 10, which
		// paintFrame subtracts from menuX each frame. Closing sets -10, but only once the menu is
		// at rest, so a call during a slide is ignored.
		if (directSet) {
			menuOpen = true;
			canvas.setCaptions("确认", "返回");
			// 直接停在屏幕右边内
			menuX = GameData.screenWidth - 2 - menuWidth;
			slideSpeed = 0;
			menuIndex = 0;
		} else if (!menuOpen) {
			menuOpen = true;
			canvas.setCaptions("确认", "返回");
			menuIndex = 0;
			slideSpeed = 10;
		} else if (slideSpeed == 0) {
			slideSpeed = -10;
		}
	}
	
	/** 预先准备过场效果 */
	private void pickRandomEffect() {
		// A time-seeded random value taken modulo 6 picks the effect kind passed to
		// GraphicsUtil.drawTransition.
		effect = (byte) (Math.abs(new Random(System.currentTimeMillis()).nextInt()) % 6);
		// Paints the still-current scene into the frame before the transition starts drawing over
		// it.
		drawBackground();
	}
	
	/**
	 * 切换场景, save 时按场景设定下一幕
	 */
	private void changeScene(int sceneIndex, boolean save) {
		// A transition starts only when the canvas has no transition mode of its own and none is
		// running. A second scene change during an effect only swaps the images.
		if (canvas.transitionMode == 0 && !effectStarted) {
			effectStarted = true;
			pickRandomEffect();
		}
		// Only scenes 1 and 2 queue an entry, and only at rank 0. Other cases leave nextState as
		// it was.
		if (canvas.gameState.rank == 0 && save) {
			switch (sceneIndex) {
			case 1:
				nextState = 5;
				break;
			case 2:
				nextState = 14;
				break;
			}
		}
		loadScene(sceneIndex);
		// Redraws the snapshot with the new scene, which is what the transition reveals.
		if (effectStarted)
			renderTransition();
		// The scene index is kept in the difficulty field, and the constructor restores the scene
		// from it at rank 0.
		canvas.gameState.difficulty = sceneIndex;
	}
	
	/** 释放图片 */
	public final void releaseImages() {
		// paintFrame needs buffer and button, so the screen should not be painted after this call.
		snapshot = null;
		button = null;
		character = null;
		scene = null;
		buffer = null;
		System.gc();
	}
	
	/** 清空爆炸效果的图片 */
	private void clearBlastImages() {
		for (int i = 0; i < blastImages.length; i++)
			blastImages[i] = null;
		System.gc();
	}
	
	/**
	 * 处理按键, 返回下一状态码
	 */
	private byte handleInput() {
		// While a status text is shown, only its dismiss keys are handled. This returns 1, except
		// that both answers to the exit prompt return 2.
		if (canvas.showingText) {
			if (menuOpen && menuIndex == menuItems.length - 1) {
				// 退出确认: 是则存档后退出, 否则直接退出
				if (canvas.takeKeyFlag(131072, true) || canvas.takeKeyFlag(4096, true) || canvas.takeKeyFlag(32, true)) {
					// This is the "yes" answer to the save-before-exit prompt: the game is saved
					// and then the screen is left.
					canvas.gameState.packData();
					canvas.showingText = false;
					canvas.setCaptions("", "");
					return 2;
				} else if (canvas.takeKeyFlag(262144, true)) {
					canvas.showingText = false;
					canvas.setCaptions("", "");
					return 2;
				}
			} else if (canvas.takeKeyFlag(131072, true) || canvas.takeKeyFlag(4096, true) || canvas.takeKeyFlag(32, true)) {
				// If the menu is still open, the confirm and back captions come back.
				canvas.setCaptions(menuOpen && !confirmMode ? "确认" : "", menuOpen && !confirmMode ? "返回" : "");
				canvas.showingText = false;
			}
			return 1;
		}
		if (!menuOpen && canvas.takeKeyFlag(262144, true))
			toggleMenu(false);
		// 立绘滑入动画推进
		if (charPhase > 0) {
			charPhase += 2;
			if (charPhase >= 15)
				charPhase = 0;
		}
		// 选单
		if (menuOpen) {
			// 以下为音效设置处理
			if (soundPanelOpen) {
				if (canvas.takeKeyFlag(262144, true))
					soundPanelOpen = false;
				else if (canvas.takeKeyFlag(2048, true) || canvas.takeKeyFlag(16, true) || canvas.takeKeyFlag(8192, true) || canvas.takeKeyFlag(64, true)) {
					canvas.gameState.musicOn = !canvas.gameState.musicOn;
					if (canvas.gameState.musicOn)
						canvas.pageManager.playMusic((byte) 1);
					else
						canvas.pageManager.stopAll();
				}
			}
			if (canvas.takeKeyFlag(131072, true) || canvas.takeKeyFlag(4096, true) || canvas.takeKeyFlag(32, true)) {
				// 已显示文字, 关闭文字
				if (canvas.showingText) {
					canvas.showingText = false;
					canvas.setCaptions(confirmMode ? "" : "确认", confirmMode ? "" : "返回");
				} else if (soundPanelOpen) {
					// 该键也关闭音效设置
					soundPanelOpen = false;
				} else {
					// 执行选中的选单项
					switch (menuIndex) {
					case 0:
						toggleMenu(false);
						return 1;
					case 1:
						soundPanelOpen = true;
						return 1;
					case 2:
						canvas.gameState.packData();
						canvas.statusText = "存档完毕";
						canvas.showingText = true;
						canvas.setCaptions("确认", "");
						return 1;
					case 3:
						canvas.showingText = true;
						canvas.statusText = "退出前是否存档?";
						canvas.setCaptions("是", "否");
						return 1;
					default:
						return 1;
					}
				}
			} else if (canvas.takeKeyFlag(16384, true) || canvas.takeKeyFlag(256, true)) {
				// Wraps around, so moving down from item 3 goes to 0. Moving off item 1 closes the
				// sound panel.
				menuIndex = (byte) ((++menuIndex) % menuItems.length);
				if (menuIndex != 1)
					soundPanelOpen = false;
			} else if (canvas.takeKeyFlag(1024, true) || canvas.takeKeyFlag(4, true)) {
				// Adding the length first keeps the result non-negative: index 0 becomes (4+0-1)%4
				// = 3.
				menuIndex = (byte) ((menuItems.length + menuIndex - 1) % menuItems.length);
				if (menuIndex != 1)
					soundPanelOpen = false;
			} else if (canvas.takeKeyFlag(262144, true)) {
				toggleMenu(false);
			}
		} else if (charPhase == 0) {
			// 立绘滑入结束后才接受对话按键
			if (canvas.takeKeyFlag(32768, true)) {
				canvas.gameState.storyPending = false;
				canvas.gameState.packData();
				return 6;
			} else if (canvas.takeKeyFlag(262144, true) || canvas.takeKeyFlag(4096, true) || canvas.takeKeyFlag(32, true) || canvas.takeKeyFlag(16384, true) || canvas.takeKeyFlag(256, true)) {
				// When the page is fully shown the key advances. Otherwise it reveals the rest of
				// the page at once.
				if (lineDone) {
					lineDone = false;
					// 翻到下一页, 每页 3 行
					if (scrollOffset + lineRow + 1 < wrappedLines.size()) {
						scrollOffset += 3;
						lineRow = charPos = 0;
					} else {
						// 按剧情项类型决定下一步
						if (entry[0] == 1) {
							nextState = entry[4];
							if (nextState == 0 && canvas.gameState.rank == 1) {
								canvas.gameState.storyPending = false;
								canvas.gameState.packData();
								return 6;
							}
						} else if (entry[0] == 5) {
							changeScene(1, true);
						} else if (entry[0] == 2) {
							prepareStatBox();
							lineDone = true;
						}
					}
				} else {
					// 立即显示本页全部文字, 不超出剩余行数
					lineRow = 2;
					// Limits the row to the lines left on the page. With 5 lines and scrollOffset
					// 3, lineRow becomes min(2, 1) = 1.
					lineRow = (byte) (lineRow > wrappedLines.size() - scrollOffset - 1 ? wrappedLines.size() - scrollOffset - 1 : lineRow);
					charPos = 0;
					lineDone = true;
					if (lineRow == wrappedLines.size() - 1 - scrollOffset) {
						// 最后一行时准备选项框
						if (entry[0] == 2)
							prepareStatBox();
					}
				} // end if
			} // end canvas.takeKeyFlag
		} // end if
		return 1;
	}
	
	/**
	 * Loads blast0 to blast2. A failure stops the remaining loads, and those slots stay null.
	 */
	private void loadBlastImages() {
		clearBlastImages();
		try {
			for (int i = 0; i < blastImages.length; i++)
				blastImages[i] = Image.createImage(new StringBuffer().append("/res/blast").append(i).append(".png").toString());
		} catch (Exception x) {
			x.printStackTrace();
		}
	}
	
	/** 章节读取一次, 更新的剧情内容 */
	private void loadChapter(int idx) {
		// The rank is set before reading, so it reflects the requested chapter even if reading
		// fails.
		canvas.gameState.rank = idx;
		if (idx == 0) {
			// 第 0 章使用内置表
			Tables.grid = Tables.row;
			return;
		}
		try {
			DataInputStream contentStream, configStream;
			// The text resource is a short count followed by that many UTF strings. The lines
			// vector is reused between chapters.
			configStream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/res/txt").append(idx).append(".config").toString()));
			int size = configStream.readShort();
			if (lines == null)
				lines = new Vector();
			else
				lines.removeAllElements();
			String line;
			for (int i = 0; i < size; i++) {
				line = configStream.readUTF();
				lines.addElement(line);
			}
			configStream.close();
			contentStream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/res/").append(idx).append(".chap").toString()));
			int[] row;
			// The row resource is a short count followed by count*5 ints, one entry per row.
			size = contentStream.readShort();
			chapters = new int[size][5];
			for (int i = 0; i < size; i++) {
				row = chapters[i];
				for (int j = 0; j < 5; j++)
					row[j] = contentStream.readInt();
			}
			contentStream.close();
			// Tables.grid is replaced only after every row has been read. On an IOException the
			// previous table stays.
			Tables.grid = chapters;
		} catch (IOException x) {
		}
	}

	/**
	 * 剧情图面外观的绘制
	 */
	private void drawBackground() {
		canvas.frameGraphics.setColor(0);
		canvas.frameGraphics.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
		// The scene and the panel are drawn only when a scene exists and the intro has finished.
		if (scene != null && !canvas.gameState.introPending) {
			canvas.frameGraphics.drawImage(scene, 0, 0, Graphics.LEFT | Graphics.TOP);
			// 对话框外观
			canvas.frameGraphics.drawImage(buffer, 0, GameData.screenHeight - GameData.panelHeight, 0);
		}
	}
	
	/**
	 * 剧情转换图面的预先绘制(为了配合效果)
	 */
	private void renderTransition() {
		// The snapshot is 160 pixels high. It is cleared to black and the scene is drawn at its
		// top-left.
		Graphics g = snapshot.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, snapshot.getWidth(), snapshot.getHeight());
		if (scene != null) {
			g.drawImage(scene, 0, 0, Graphics.LEFT | Graphics.TOP);
		}
		if (lastIndex != -1)
			lastIndex = -1;
	}
	
	/**
	 * 剧情图面的绘制通常在此
	 */
	private void paintFrame() {
		// blastX counts intro frames: frame 0 is black, frames 1 to 3 show blast image blastX-1
		// centred, and frame 4 fills white. At 5 the intro ends, its images are freed, and normal
		// painting runs in the same frame.
		if (canvas.gameState.introPending) {
			if (blastX < 5) {
				canvas.frameGraphics.setColor(0);
				canvas.frameGraphics.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
				if (blastX > 3) {
					canvas.frameGraphics.setColor(16777215);
					canvas.frameGraphics.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
				} else if (blastX >= 1) {
					canvas.frameGraphics.drawImage(blastImages[blastX - 1], GameData.screenWidth >> 1, (GameData.screenHeight - blastImages[blastX - 1].getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
				}
				blastX++;
			} else if (blastX >= 5) {
				canvas.gameState.introPending = false;
				clearBlastImages();
			}
		}
		if (!canvas.gameState.introPending) {
			drawBackground();
			if (!hideCharacter && character != null) {
				int x = 0;
				if (charPhase == 0) {
					// 立绘已就位
					x = (Tables.signs[entry[2]] == -1 ? 4 : GameData.screenWidth - 4 - character.getWidth());
				} else {
					// The slide moves 4 pixels per phase. On the left side, phase 7 gives x =
					// -56+28 = -28 and phase 13 gives -4. The right side mirrors this.
					x = (Tables.signs[entry[2]] == -1 ? -56 + 4 * charPhase : GameData.screenWidth + 56 - 4 * charPhase - character.getWidth());
				}
				// The portrait's bottom edge sits on the top of the dialogue panel.
				canvas.frameGraphics.drawImage(character, x, GameData.screenHeight - GameData.panelHeight - character.getHeight(), Graphics.LEFT | Graphics.TOP);
			}
			canvas.frameGraphics.drawImage(buffer, 0, GameData.screenHeight - GameData.panelHeight, 0);
			if (hideCharacter) {
				// 只画对话框外观, 不画文字
				return;
			}
			if (charPhase == 0) {
				canvas.frameGraphics.setColor(16777215);
				// scrollOffset + lineRow 为正慢慢浮现的当页文字
				String str = null;
				// Draws page rows 0 to lineRow. While the page is revealing, the last row is cut
				// to charPos+1 characters; if the cut fails, the whole row is drawn.
				for (int i = 0; i < lineRow + 1; i++) {
					str = (String) wrappedLines.elementAt(scrollOffset + i);
					if (!lineDone && i == lineRow) {
						try {
							str = str.substring(0, charPos + 1);
						} catch (Exception x) {
						}
					}
					canvas.frameGraphics.drawString(str, GameData.borderSizes[2], GameData.screenHeight - GameData.panelHeight + GameData.borderSizes[0] + i * GameData.fontHeight, Graphics.TOP | Graphics.LEFT);
				} // end for
				// 滚动字串的停止点, 换行
				if (!lineDone && charPhase == 0) {
					if (canvas.tickCount % 1 == 0)
						charPos++;
					// When the row is fully shown, the page ends at its third row or at the last
					// wrapped line. Otherwise the next row starts revealing.
					if (charPos == ((String) wrappedLines.elementAt(scrollOffset + lineRow)).length()) {
						// 每页最多 3 行
						if (lineRow == 2 || lineRow == wrappedLines.size() - 1 - scrollOffset) {
							lineDone = true;
							if (lineRow == wrappedLines.size() - 1 - scrollOffset) {
								// 最后一行时准备选项框
								if (entry[0] == 2)
									prepareStatBox();
							}
						} else {
							lineRow++;
							charPos = 0;
						}
					}
				} // end if
				// 跳过提示
				if (!menuOpen) {
					canvas.frameGraphics.setColor(255, 0, 0);
					canvas.frameGraphics.drawString("按 * 键跳过", 20, 20, Graphics.TOP | Graphics.LEFT);
				}
				if (statVisible && !menuOpen) {
					// A left-side portrait shifts the box 25 pixels to the right, and a right-side
					// one shifts it 25 pixels to the left.
					int relX = Tables.signs[entry[2]] == -1 ? 25 : -25;
					int x = (GameData.screenWidth - boxWidth) / 2 + relX;
					int y = (GameData.screenHeight - GameData.panelHeight - boxHeight) / 2;
					canvas.drawBox(canvas.frameGraphics, x, y, boxWidth, boxHeight, GameData.colors[1]);
					canvas.frameGraphics.setColor(16777215);
					for (int i = 0; i < statLines.length; i++) {
						canvas.frameGraphics.drawString(statLines[i], GameData.screenWidth / 2 + relX, y + GameData.cellSizes[0] + GameData.fontHeight * i, Graphics.TOP | Graphics.HCENTER);
					}
					// The pointer bobs by 2 pixels, switching every 3 ticks.
					canvas.frameGraphics.drawImage(canvas.handImage, x - canvas.handImage.getWidth() - ((int) (canvas.tickCount / 3) % 2) * 2, y + GameData.cellSizes[0] + GameData.fontHeight * menuIndex, Graphics.LEFT | Graphics.TOP);
				} else if (lineDone && !menuOpen) {
					// 右下角闪烁的继续提示
					GraphicsUtil.drawClippedImage(canvas.frameGraphics, button, 26 * (int) (canvas.tickCount / 2 / 3 % 2), 0, GameData.screenWidth - GameData.borderSizes[3] - 26, GameData.screenHeight - GameData.borderSizes[1] - 15, 26, 15);
				}
				// 选单后绘, 以遮住选项框
				if (menuOpen) {
					// 选单滑入滑出
					if (slideSpeed == 0) {
						menuX = GameData.screenWidth - 2 - menuWidth;
					} else {
						// A positive speed moves the menu left until it rests. A negative speed
						// moves it right until it leaves the screen, and the menu then closes.
						menuX -= slideSpeed;
						if (menuX < GameData.screenWidth - 2 - menuWidth) {
							menuX = GameData.screenWidth - 2 - menuWidth - 1;
							slideSpeed = 0;
						} else if (menuX > GameData.screenWidth) {
							// 滑出屏幕后关闭选单
							slideSpeed = 0;
							menuIndex = 0;
							menuOpen = false;
							canvas.setCaptions("", "");
						}
					}
					canvas.drawBox(canvas.frameGraphics, menuX, 2, menuWidth, menuHeight, GameData.colors[1]);
					canvas.frameGraphics.setColor(16777215);
					for (int i = 0; i < menuItems.length; i++) {
						GraphicsUtil.drawOutlinedString(canvas.frameGraphics, 16777215, 0, menuItems[i], menuX + menuWidth / 2, 2 + GameData.cellSizes[0] + GameData.fontHeight * i, Graphics.TOP | Graphics.HCENTER);
					}
					if (slideSpeed == 0 && menuOpen)
						canvas.frameGraphics.drawImage(canvas.handImage, menuX - canvas.handImage.getWidth() - ((int) (canvas.tickCount / 3) % 2) * 2, 2 + GameData.cellSizes[0] + GameData.fontHeight * menuIndex - 8, Graphics.LEFT | Graphics.TOP);
					if (soundPanelOpen) {
						// 声音设置框
						int w = GameData.font.stringWidth("声音设置: < 关 > ") + GameData.cellSizes[2] + GameData.cellSizes[3];
						int h = GameData.fontHeight + GameData.cellSizes[0] + GameData.cellSizes[1];
						// The sound box is centred on the screen, and its width is measured from
						// the longest label.
						canvas.drawBox(canvas.frameGraphics, (GameData.screenWidth - w) >> 1, (GameData.screenHeight - h) >> 1, w, h, GameData.colors[0]);
						canvas.frameGraphics.setColor(0);
						canvas.frameGraphics.drawString(new StringBuffer().append("声音设置: < ").append(canvas.gameState.musicOn ? "开" : "关").append(" > ").toString(), GameData.screenWidth >> 1, (GameData.screenHeight - GameData.fontHeight) >> 1, Graphics.TOP | Graphics.HCENTER);
					}
				} // end if
			} // end if
		} // end if
	} // end paintFrame

	/**
	 * 每帧调用, 返回下一状态码
	 */
	public final byte update() {
		// While music is on, track 1 is restarted on any frame where it is not playing.
		if (canvas.gameState.musicOn) {
			if (!canvas.pageManager.isPlaying((byte) 1))
				canvas.pageManager.playMusic((byte) 1);
		}
		// A queued entry is applied before anything is drawn, so the new text and images appear in
		// this frame.
		if (nextState != 0) {
			pending = Tables.grid[nextState];
			applyPendingEntry();
		}
		// 过场效果进行中
		if (effectStarted) {
			// When drawTransition returns false the effect ends, and painting and input resume on
			// the next update.
			effectStarted = GraphicsUtil.drawTransition(canvas.frameGraphics, snapshot, 0, 0, GameData.screenWidth, GameData.screenHeight - GameData.panelHeight, effect);
			return 1;
		}
		if (canvas.transitionMode == 0) {
			// 正式绘图, 并收集从键盘接受的命令
			paintFrame();
			return handleInput();
		}
		// While the canvas is in another transition mode, each frame picks a new effect and draws
		// only the background, and no input is read.
		pickRandomEffect();
		return 1;
	}

}
