/*
 * Runs the character-setup menu, where a cursor picks one of three rows and left/right cycles that
 * row's value (level, race or phase) through 0..4 in the shared game state. render draws the
 * current state and then processes input, returning a code to the caller: 1 keeps the screen, 2
 * comes from the back key, and 3 comes once state has left 0, which happens the frame after
 * confirm.
 */
package task;

import javax.microedition.lcdui.Image;

public final class CharacterCreateScreen {

	public Image backgroundImage;
	public byte state; 
	public Image menuImage;
	public GameCanvas game;
	public int cursor;
	public int[][] cursorPositions = {{62, 47}, {62, 98}, {62, 149}}; 
	public String[] raceNames = {"河德人", "沃尔特人", "阿布鲁人", "根特人", "特里姆人"}; 

	public CharacterCreateScreen(GameCanvas gameCanvas) {
		int[][] altPositions = {{40, 64}, {24, 48}, {0, 0}};
		this.game = gameCanvas;
		// If loading fails, the images stay null and only the stack trace is printed.
		try {
			this.backgroundImage = Image.createImage("/res/creatBG.png"); 
			this.menuImage = Image.createImage("/res/creatmenu.png"); 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void dispose() {
		releaseImages();
	}

	/**
	 * The back key returns 2 without changing state. Confirm switches to state 1 and still returns
	 * 1, so the next call returns 3.
	 */
	private byte handleInput() {
		switch (this.state) {
		case 0:
			if (this.game.takeKeyFlag(262144, true)) {
				return (byte) 2;
			}
			// Confirm: clear captions, lock and pack the chosen settings
			if (this.game.takeKeyFlag(131072, true) || this.game.takeKeyFlag(4096, true) || this.game.takeKeyFlag(32, true)) {
				this.game.setCaptions("", ""); 
				this.game.gameState.storyPending = true;
				this.game.gameState.packData(); 
				this.state = 1; 
				return (byte) 1; 
			}
			if (this.game.takeKeyFlag(1024, true) || this.game.takeKeyFlag(4, true)) {
				// Adding 2 mod 3 steps up with wraparound: 0 becomes 2 and 2 becomes 1.
				this.cursor = (this.cursor + 2) % 3; 
			}
			if (this.game.takeKeyFlag(16384, true) || this.game.takeKeyFlag(256, true)) {
				this.cursor = (this.cursor + 1) % 3; 
			}
			if (this.game.takeKeyFlag(2048, true) || this.game.takeKeyFlag(16, true)) { 
				switch (this.cursor) {
				case 0:
					// Adding 4 mod 5 decrements within 0..4, so 0 wraps to 4.
					this.game.gameState.level = (this.game.gameState.level + 4) % 5;
					break;
				case 1:
					this.game.gameState.race = (this.game.gameState.race + 4) % 5;
					break;
				case 2:
					this.game.gameState.phase = (this.game.gameState.phase + 4) % 5;
					break;
				}
			}
			if (this.game.takeKeyFlag(8192, true) || this.game.takeKeyFlag(64, true)) {
				switch (this.cursor) {
				case 0:
					this.game.gameState.level = (this.game.gameState.level + 1) % 5;
					break;
				case 1:
					this.game.gameState.race = (this.game.gameState.race + 1) % 5;
					break;
				case 2:
					this.game.gameState.phase = (this.game.gameState.phase + 1) % 5;
					break;
				}
			}
			break;
		case 1:
			return (byte) 3; 
		case 2:
			return (byte) 3; 
		}
		return (byte) 1; 
	}

	/**
	 * Input is handled after drawing, so a key press shows on the next frame.
	 */
	public final byte render() {
		switch (this.state) {
		case 0:
			this.game.setCaptions("确定", "返回"); 
			this.game.frameGraphics.drawImage(this.backgroundImage, 0, 0, 0);
			// Takes row cursor*13 of the menu strip, a 56x13 slice, and draws it at that row's
			// entry in cursorPositions.
			GraphicsUtil.drawClippedImage(this.game.frameGraphics, this.menuImage, 0, 13 * this.cursor, this.cursorPositions[this.cursor][0], this.cursorPositions[this.cursor][1], 56, 13);
			this.game.frameGraphics.setColor(16570300);
			// Box x = value*24+32, so value 4 lands at 128, one of five 24-pixel slots.
			this.game.frameGraphics.drawRect((this.game.gameState.level * 24) + 32, 71, 16, 16);
			this.game.frameGraphics.drawRect((this.game.gameState.phase * 24) + 32, 173, 16, 16);
			this.game.frameGraphics.setColor(16777215);
			// Anchor 17 is HCENTER|TOP, so the race name is centred on the screen.
			this.game.frameGraphics.drawString(this.raceNames[this.game.gameState.race], GameData.screenWidth >> 1, (16 - GameData.fontHeight) / 2 + 122, 17);
			// tickCount%6/3 alternates 0 and 1 every three ticks, so the left arrow shifts one
			// pixel right. The right arrow mirrors this from 146.
			GraphicsUtil.drawClippedImage(this.game.frameGraphics, this.game.arrowImage, 28, 0, ((int) (this.game.tickCount % 6)) / 3 + 16, 123, 14, 14);
			GraphicsUtil.drawClippedImage(this.game.frameGraphics, this.game.arrowImage, 42, 0, 146 - (((int) (this.game.tickCount % 6)) / 3), 123, 14, 14);
			break;
		}
		return handleInput();
	}

	private void releaseImages() {
		this.backgroundImage = null;
		this.menuImage = null;
		System.gc();
	}
}
