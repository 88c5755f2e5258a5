/*
 * Runs the story screen: each update may load a queued chapter-table row, play a random-pattern
 * frame transition, or else draw the dialogue bar and read keys. Chapter data comes either from
 * the built-in default table or from a text resource plus a table resource with five ints per row,
 * and each row picks the scene item, background, dialogue line and what follows when its text ends
 * (a jump, a scene action or a choice list). Dialogue is wrapped and shown three lines per page
 * with a per-frame typewriter reveal, and a slide-in side menu offers continue, save and quit.
 * State is shared through the canvas and its gameState, and update() returns 1 normally, 2 once
 * the quit prompt is answered and 6 when the story is skipped or chapter 1 runs out of rows.
 */
package firm.lay;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChapterMenu {
    /**
     * Chapter-table row now shown; columns as used here: [0] row kind (1 jump, 2 choices, 5 scene
     * action), [1] scene item, [2] background index into Chapters.defaultSpans, [3] index into
     * textLines, [4] next row or choice text row.
     */
    public int[] currentRow;
    /**
     * Row about to become current; loadNextRow compares it column by column with currentRow so
     * only a changed scene item or background is acted on.
     */
    public int[] nextRow;
    /**
     * Counts black frames drawn while the intro is pending; after two the intro flag is cleared.
     */
    public int fadeFrames = 0;
    public Image backBuffer;
    /**
     * Pattern index handed to DrawUtil.drawBufferedFrame, rerolled by rollRandom.
     */
    public byte randomIndex;
    /**
     * Background transition counter: 0 is idle, a background change sets 1, and each handleInput
     * call adds 2 until 15 resets it, so 1, 3, ..., 13, then 15 to 0 takes seven calls, during
     * which text is neither drawn nor advanced.
     */
    public int transitionStep = 0;
    /**
     * Index of the last revealed character on the line being typed.
     */
    public byte charIndex;
    public int[][] chapterTable;
    public Graphics backGraphics;
    public Vector textLines;
    /**
     * Row of Chapters.activeText whose entry count, divided by Chapters.entriesPerChoice, gives
     * the number of choices.
     */
    public int choiceRow;
    public boolean choicesVisible = false;
    public Image portrait;
    public Image[] cachedImages = new Image[3];
    public Image frameBuffer;
    public Image background;
    public boolean soundToggleActive = false;
    public boolean pageComplete;
    public boolean textHidden = false;
    /**
     * Order matters: handleInput treats index 0 as continue, 1 as save and the last index as the
     * quit prompt.
     */
    public String[] menuItems = new String[]{"继续", "存档", "退出"};
    /**
     * Pixels subtracted from menuX per drawn frame: 10 slides the menu in, -10 slides it out, 0
     * holds it at rest.
     */
    public int menuSlideSpeed;
    /**
     * Chapter-table row to load on the next update; 0 means nothing is queued, so row 0 is reached
     * only by the constructor assigning it directly.
     */
    public int pendingRow;
    public int choiceBoxHeight;
    public int choiceBoxWidth;
    public GameCanvas canvas;
    public boolean menuOpen = false;
    public int menuWidth;
    public int menuX;
    public int cachedIndex = -1;
    /**
     * Line of the current page (0 to 2) being typed or, once the page is complete, the last line
     * shown.
     */
    public byte lineIndex;
    /**
     * True while DrawUtil.drawBufferedFrame reports the transition is still running; update draws
     * only that until it returns false.
     */
    public boolean frameTransition;
    public byte selection;
    public Vector wrappedLines;
    /**
     * Index in wrappedLines of the page's first line, stepping by 3.
     */
    public byte pageStart;
    public String dialogText = "";
    public String[] choices;
    /**
     * Picks which soft-key labels come back when a message is dismissed while the menu is open.
     */
    public boolean softKeysHidden = false;

    /**
     * Builds the dialogue bar buffer and a 160-pixel-high frame buffer, then picks the starting
     * chapter and row from canvas.requestedScreen, resetting it to 0 so the request is acted on
     * once. Code 5 loads chapter canvas.counter and queues row 1; code 4 switches to chapter 0
     * with counter as the scene item; code 3 and any other value resume the saved chapter.
     */
    public ChapterMenu(GameCanvas canvas) {
        this.canvas = canvas;
        backBuffer = Image.createImage(GameConfig.screenWidth, GameConfig.barHeight);
        backGraphics = backBuffer.getGraphics();
        // Width of a two-character label plus left and right padding (7 + 7), the span each menu
        // entry is centred in.
        menuWidth = GameConfig.font.stringWidth("状态") + GameConfig.padding[2] + GameConfig.padding[3];
        // Starts off the right edge so the first showMenu(false) slides in from outside the
        // screen.
        menuX = GameConfig.screenWidth;
        try {
            frameBuffer = Image.createImage(GameConfig.screenWidth, 160);
            this.canvas.fillPanel(backGraphics, 0, 0, GameConfig.screenWidth, GameConfig.barHeight, GameConfig.colors[0]);
        } catch (Exception e) {
        }
        // Cached images are freed up front when the intro is still to be shown; prepareFrame frees
        // them again when the intro ends.
        if (this.canvas.gameState.introPending) {
            freeImages();
        }
        Chapters.activeText = Chapters.defaultText;

        boolean resumed = false;
        if (this.canvas.requestedScreen == 3) {
            this.canvas.requestedScreen = 0;
        } else if (this.canvas.requestedScreen == 5) {
            loadChapter(this.canvas.counter);
            resumed = true;
            this.canvas.requestedScreen = 0;
        } else if (this.canvas.requestedScreen == 4) {
            this.canvas.gameState.chapterId = 0;
            this.canvas.gameState.sceneItem = this.canvas.counter;
            this.canvas.requestedScreen = 0;
        }

        // A resumed chapter starts at row 0 and advances to row 1 on the first update.
        if (resumed) {
            this.currentRow = Chapters.activeTable[0];
            this.pendingRow = 1;
        } else {
            loadChapter(this.canvas.gameState.chapterId);
            this.currentRow = Chapters.activeTable[0];
            // Chapter 0 keeps no saved row; setAction maps scene items 1 and 2 to rows 5 and 14.
            // Other chapters queue the saved chapterIndex so the first update reloads its text.
            if (this.canvas.gameState.chapterId == 0) {
                setAction(this.canvas.gameState.sceneItem, true);
            } else {
                this.pendingRow = this.canvas.gameState.chapterIndex;
            }
        }

        // update plays track 1 again whenever playMusic is set and it is not playing.
        this.canvas.soundPlayer.stop();
    }

    /**
     * Only item 0 drops the portrait; other items keep it.
     */
    private void releasePortrait(int item) {
        if (item == 0) {
            this.portrait = null;
        }
    }

    /**
     * Background 0 drops the loaded background image; any other index leaves it in place.
     */
    private void releaseBackground(int item) {
        if (item == 0) {
            this.background = null;
        }
    }

    /**
     * Sizes the choice box for the text row named by currentRow[4]: the count is that row's length
     * divided by Chapters.entriesPerChoice, labels come from GameCanvas.noText(), width is the
     * widest label plus 14 and height is count font lines plus 14. Example: 6 entries at 2 per
     * choice give 3 choices and, with a 16-pixel font, a height of 3 * 16 + 14 = 62. selection is
     * reset to 0 and is shared with the side menu cursor.
     */
    private void showChoices() {
        this.choiceRow = this.currentRow[4];
        int count = Chapters.activeText[this.choiceRow].length / Chapters.entriesPerChoice;
        this.choices = new String[count];
        for (int index = 0; index < count; ++index) {
            this.choices[index] = GameCanvas.noText();
        }

        this.choicesVisible = true;
        this.selection = 0;
        this.choiceBoxWidth = 0;

        for (int index = 0; index < count; ++index) {
            if (this.choiceBoxWidth < GameConfig.font.stringWidth(this.choices[index])) {
                this.choiceBoxWidth = GameConfig.font.stringWidth(this.choices[index]);
            }
        }

        this.choiceBoxWidth += GameConfig.padding[2] + GameConfig.padding[3];
        this.choiceBoxHeight = count * GameConfig.fontHeight + GameConfig.padding[0] + GameConfig.padding[1];
    }

    /**
     * Applies nextRow, set by update from pendingRow: a changed scene item runs setAction without
     * the chapter-0 row mapping, and a changed background is released and, if nonzero, starts
     * transitionStep. Text comes from textLines only for chapters above 0, with %char% replaced by
     * the character's name; it is then wrapped and the page state reset before pendingRow becomes
     * the current row and is cleared.
     */
    private void loadNextRow() {
        if (this.currentRow[1] != this.nextRow[1]) {
            setAction(this.nextRow[1], false);
        }
        if (this.currentRow[2] != this.nextRow[2]) {
            releaseBackground(this.nextRow[2]);
            if (this.nextRow[2] != 0) {
                this.transitionStep = 1;
            }
        }

        String text;
        if (this.canvas.gameState.chapterId > 0) {
            this.dialogText = (String) this.textLines.elementAt(this.nextRow[3]);
            text = DrawUtil.replace(this.dialogText, "%char%", this.canvas.gameState.characterName);
        } else {
            text = GameCanvas.noText();
        }
        this.dialogText = text;
        // ASCII commas are widened before wrapping, so none remain for the ',' in the wrap break
        // set.
        this.dialogText = DrawUtil.replace(this.dialogText, ",", "，");
        if (this.canvas.requestedScreen == 2) {
            this.canvas.requestedScreen = 0;
        }

        // Wrap width leaves the left and right margins (12 + 12) and 26 more pixels: a 240-pixel
        // screen gives 190.
        this.wrappedLines = DrawUtil.wrapText(this.dialogText, GameConfig.font,
                GameConfig.screenWidth - GameConfig.margins[2] - GameConfig.margins[3] - 26, " ,:");
        this.charIndex = 0;
        this.lineIndex = 0;
        this.pageStart = 0;
        this.pageComplete = false;
        // The saved chapterIndex follows the shown row so a save resumes here.
        this.canvas.gameState.chapterIndex = this.pendingRow;
        this.currentRow = Chapters.activeTable[this.canvas.gameState.chapterIndex];
        this.pendingRow = 0;
    }

    /**
     * immediate opens the menu at rest with no animation. Otherwise an open menu at rest gets
     * speed -10 so prepareFrame slides it right until it passes screenWidth and closes; a menu
     * already sliding is left alone; a closed one opens with speed 10 and slides left from menuX.
     */
    public final void showMenu(boolean immediate) {
        if (immediate) {
            this.menuOpen = true;
            this.canvas.setSoftKeys("确认", "返回");
            this.menuX = GameConfig.screenWidth - 2 - this.menuWidth;
            this.menuSlideSpeed = 0;
            this.selection = 0;
            return;
        }
        if (this.menuOpen) {
            // slide the open menu back out
            if (this.menuSlideSpeed == 0) {
                this.menuSlideSpeed = -10;
            }
            return;
        }
        this.menuOpen = true;
        this.canvas.setSoftKeys("确认", "返回");
        this.selection = 0;
        this.menuSlideSpeed = 10;
    }

    private void rollRandom() {
        // Abs of a time-seeded random int modulo 6 picks the transition pattern, then the canvas
        // buffer is cleared to black.
        this.randomIndex = (byte) (Math.abs(new Random(System.currentTimeMillis()).nextInt()) % 6);
        clearScreen();
    }

    /**
     * Switches the scene item: unless the canvas is in its own transition or a frame transition
     * already runs, it starts one with a new pattern. Only in chapter 0 and with fromChapter set,
     * items 1 and 2 queue rows 5 and 14. Item 0 drops the portrait, the frame buffer is blanked
     * while a transition runs, and the item is stored in gameState.sceneItem.
     */
    private void setAction(int item, boolean fromChapter) {
        if (this.canvas.transitionState == 0 && !this.frameTransition) {
            this.frameTransition = true;
            rollRandom();
        }

        if (this.canvas.gameState.chapterId == 0 && fromChapter) {
            switch (item) {
                case 1:
                    this.pendingRow = 5;
                    break;
                case 2:
                    this.pendingRow = 14;
                    break;
                default:
                    break;
            }
        }

        releasePortrait(item);
        if (this.frameTransition) {
            clearFrameBuffer();
        }
        this.canvas.gameState.sceneItem = item;
    }

    /**
     * Stops sound and drops every image reference this class holds before asking for garbage
     * collection.
     */
    public final void dispose() {
        this.canvas.soundPlayer.stop();
        this.frameBuffer = null;
        this.background = null;
        this.portrait = null;
        this.backBuffer = null;
        System.gc();
    }

    private void clearCachedImages() {
        for (int index = 0; index < this.cachedImages.length; ++index) {
            this.cachedImages[index] = null;
        }
        System.gc();
    }

    /**
     * Reads keys once per frame after drawing. An open message takes all input: on the quit prompt
     * the confirm masks save and the 262144 mask declines, both returning 2, and any other message
     * is dismissed by confirm. Otherwise the 262144 mask opens the menu, the transition counter
     * steps, and keys go either to the menu or, when no background transition runs, to the
     * dialogue.
     */
    private byte handleInput() {
        if (this.canvas.hasMessage) {
            if (this.menuOpen && this.selection == this.menuItems.length - 1) {
                if (this.canvas.checkKey(131072, true) || this.canvas.checkKey(4096, true) || this.canvas.checkKey(32, true)) {
                    this.canvas.gameState.save();
                    this.canvas.hasMessage = false;
                    this.canvas.setSoftKeys("", "");
                    return 2;
                }

                if (this.canvas.checkKey(262144, true)) {
                    this.canvas.hasMessage = false;
                    this.canvas.setSoftKeys("", "");
                    return 2;
                }
            } else if (this.canvas.checkKey(131072, true) || this.canvas.checkKey(4096, true) || this.canvas.checkKey(32, true)) {
                // Soft keys go back to the menu labels only while the menu stays open and they are
                // not hidden.
                if (this.menuOpen && !this.softKeysHidden) {
                    this.canvas.setSoftKeys("确认", "返回");
                } else {
                    this.canvas.setSoftKeys("", "");
                }

                this.canvas.hasMessage = false;
            }

            return 1;
        }

        if (!this.menuOpen && this.canvas.checkKey(262144, true)) {
            showMenu(false);
        }

        if (this.transitionStep > 0) {
            this.transitionStep += 2;
            if (this.transitionStep >= 15) {
                this.transitionStep = 0;
            }
        }

        if (this.menuOpen) {
            if (this.soundToggleActive) {
                if (this.canvas.checkKey(262144, true)) {
                    this.soundToggleActive = false;
                } else if (this.canvas.checkKey(2048, true) || this.canvas.checkKey(16, true) || this.canvas.checkKey(8192, true) || this.canvas.checkKey(64, true)) {
                    this.canvas.gameState.playMusic = !this.canvas.gameState.playMusic;
                    if (this.canvas.gameState.playMusic) {
                        this.canvas.soundPlayer.play((byte) 1);
                    } else {
                        this.canvas.soundPlayer.stop();
                    }
                }
            }

            // Confirm masks are 131072, 4096 and 32; 16384 or 256 move the cursor forward, 1024 or
            // 4 move it back, and 262144 slides the menu out.
            if (!this.canvas.checkKey(131072, true) && !this.canvas.checkKey(4096, true) && !this.canvas.checkKey(32, true)) {
                if (!this.canvas.checkKey(16384, true) && !this.canvas.checkKey(256, true)) {
                    if (!this.canvas.checkKey(1024, true) && !this.canvas.checkKey(4, true)) {
                        if (this.canvas.checkKey(262144, true)) {
                            showMenu(false);
                        }
                    } else {
                        // Adding the length before subtracting keeps the value non-negative, so
                        // with three items 0 wraps to 2.
                        this.selection = (byte) ((this.menuItems.length + this.selection - 1) % this.menuItems.length);
                        if (this.selection != 1) {
                            this.soundToggleActive = false;
                        }
                    }
                } else {
                    // Moving forward wraps 2 back to 0.
                    this.selection = (byte) (++this.selection % this.menuItems.length);
                    if (this.selection != 1) {
                        this.soundToggleActive = false;
                    }
                }
            } else if (this.canvas.hasMessage) {
                this.canvas.hasMessage = false;
                if (this.softKeysHidden) {
                    this.canvas.setSoftKeys("", "");
                } else {
                    this.canvas.setSoftKeys("确认", "返回");
                }
            } else if (this.soundToggleActive) {
                this.soundToggleActive = false;
            } else {
                // Confirm on an entry: continue slides the menu out, save writes and shows a
                // confirmation message, quit shows a yes/no prompt.
                switch (this.selection) {
                    case 0:
                        showMenu(false);
                        return 1;
                    case 1:
                        this.canvas.gameState.save();
                        this.canvas.message = "存档完毕";
                        this.canvas.hasMessage = true;
                        this.canvas.setSoftKeys("确认", "");
                        break;
                    case 2:
                        this.canvas.hasMessage = true;
                        // The answer is read by the hasMessage branch at the top of a later call.
                        this.canvas.message = "退出前是否存档?";
                        this.canvas.setSoftKeys("是", "否");
                        break;
                    default:
                        return 1;
                }
            }
        } else if (this.transitionStep == 0) {
            // Key mask 32768 clears storyPending, saves and ends the story with 6, the same result
            // as a jump to row 0 in chapter 1.
            if (this.canvas.checkKey(32768, true)) {
                this.canvas.gameState.storyPending = false;
                this.canvas.gameState.save();
                return 6;
            }

            if (this.canvas.checkKey(262144, true) || this.canvas.checkKey(4096, true) || this.canvas.checkKey(32, true) || this.canvas.checkKey(8192, true) || this.canvas.checkKey(64, true)) {
                // A complete page advances to the next three lines if any remain, else by row
                // kind: 1 queues the row in column 4, 5 runs scene item 1 with the chapter-0
                // mapping, 2 opens the choices.
                if (this.pageComplete) {
                    this.pageComplete = false;
                    if (this.pageStart + this.lineIndex + 1 < this.wrappedLines.size()) {
                        this.pageStart += 3;
                        this.lineIndex = 0;
                        this.charIndex = 0;
                    } else if (this.currentRow[0] == 1) {
                        this.pendingRow = this.currentRow[4];
                        // In chapter 1 a jump to 0 ends the story; in other chapters a 0 leaves
                        // nothing queued.
                        if (this.pendingRow == 0 && this.canvas.gameState.chapterId == 1) {
                            this.canvas.gameState.storyPending = false;
                            this.canvas.gameState.save();
                            return 6;
                        }
                    } else if (this.currentRow[0] == 5) {
                        setAction(1, true);
                    } else if (this.currentRow[0] == 2) {
                        showChoices();
                        this.pageComplete = true;
                    }
                } else {
                    // reveal the rest of the current page at once
                    this.lineIndex = 2;
                    // Clamps to the last wrapped line: with 5 lines and pageStart 3, 2 becomes 1.
                    this.lineIndex = this.lineIndex > this.wrappedLines.size() - this.pageStart - 1 ? (byte) (this.wrappedLines.size() - this.pageStart - 1) : this.lineIndex;
                    this.charIndex = 0;
                    this.pageComplete = true;
                    // Choices open as soon as the last line of a kind-2 row is shown, whether
                    // revealed here by key or by the typewriter in prepareFrame.
                    if (this.lineIndex == this.wrappedLines.size() - 1 - this.pageStart && this.currentRow[0] == 2) {
                        showChoices();
                    }
                }
            }
        }

        return 1;
    }

    private void freeImages() {
        clearCachedImages();
    }

    /**
     * Stores chapterId first, so it is set even if a read fails. Chapter 0 uses
     * Chapters.defaultTable. Other chapters read /res/txt<id>.config (a short count, then that
     * many UTF strings) and /res/<id>.chap (a short row count, then five ints per row). On
     * IOException the method returns and Chapters.activeTable keeps its previous table.
     */
    private void loadChapter(int chapterId) {
        this.canvas.gameState.chapterId = chapterId;
        if (chapterId == 0) {
            Chapters.activeTable = Chapters.defaultTable;
            return;
        }
        try {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/res/txt" + chapterId + ".config"));
            short lineCount = stream.readShort();
            // The vector is reused across chapters and emptied first so text indices start at 0.
            if (this.textLines == null) {
                this.textLines = new Vector();
            } else {
                this.textLines.removeAllElements();
            }

            for (int index = 0; index < lineCount; ++index) {
                this.textLines.addElement(stream.readUTF());
            }
            stream.close();

            DataInputStream chapterStream = new DataInputStream(this.getClass().getResourceAsStream("/res/" + chapterId + ".chap"));
            short rowCount = chapterStream.readShort();
            this.chapterTable = new int[rowCount][5];

            for (int row = 0; row < rowCount; ++row) {
                for (int column = 0; column < 5; ++column) {
                    this.chapterTable[row][column] = chapterStream.readInt();
                }
            }
            chapterStream.close();

            Chapters.activeTable = this.chapterTable;
        } catch (IOException e) {
            return;
        }
    }

    /**
     * Blacks out the whole canvas buffer, dialogue bar included.
     */
    private void clearScreen() {
        this.canvas.bufferGraphics.setColor(0);
        this.canvas.bufferGraphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    }

    /**
     * Blanks the frame buffer to black and forgets the cached image index.
     */
    private void clearFrameBuffer() {
        Graphics graphics = this.frameBuffer.getGraphics();
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.frameBuffer.getWidth(), this.frameBuffer.getHeight());
        if (this.cachedIndex != -1) {
            this.cachedIndex = -1;
        }
    }

    /**
     * Draws one frame into canvas.bufferGraphics: black frames while the intro is pending, then,
     * unless text is hidden or a background transition runs, the current page, a typewriter step,
     * the hint text, the choice box or continue marker, and the side menu with its slide. It also
     * advances page state, and update calls it before handleInput so keys act on what was just
     * drawn.
     */
    private void prepareFrame() {
        if (this.canvas.gameState.introPending) {
            // Two black frames (fadeFrames 0 and 1) come first; the third call ends the intro,
            // frees cached images and draws normally in the same call.
            if (this.fadeFrames < 2) {
                this.canvas.bufferGraphics.setColor(0);
                this.canvas.bufferGraphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                ++this.fadeFrames;
            } else if (this.fadeFrames >= 2) {
                this.canvas.gameState.introPending = false;
                clearCachedImages();
            }
        }

        if (!this.canvas.gameState.introPending) {
            clearScreen();
            if (!this.textHidden && this.background != null) {
                int spanOffset = 0;
                if (this.transitionStep == 0) {
                    if (Chapters.defaultSpans[this.currentRow[2]] != -1) {
                        this.background.getWidth();
                    }
                } else if (Chapters.defaultSpans[this.currentRow[2]] != -1) {
                    this.background.getWidth();
                }
            }

            if (this.textHidden) {
                return;
            }

            if (this.transitionStep == 0) {
                this.canvas.bufferGraphics.setColor(16777215);
                Object marker = null;

                for (int line = 0; line < this.lineIndex + 1; ++line) {
                    String text = (String) this.wrappedLines.elementAt(this.pageStart + line);
                    // The line being typed shows characters 0 to charIndex; a substring past its
                    // end throws and the whole line is drawn instead.
                    if (!this.pageComplete && line == this.lineIndex) {
                        try {
                            text = text.substring(0, this.charIndex + 1);
                        } catch (Exception e) {
                        }
                    }

                    this.canvas.bufferGraphics.drawString(text, GameConfig.margins[2], GameConfig.screenHeight - GameConfig.barHeight + GameConfig.margins[0] + line * GameConfig.fontHeight, 20);
                }

                // typewriter effect: reveal one more character per frame
                if (!this.pageComplete && this.transitionStep == 0) {
                    // Any long modulo 1 is 0, so one character is revealed per frame.
                    if (this.canvas.frameCount % 1L == 0L) {
                        ++this.charIndex;
                    }

                    // At the end of a line, typing moves to the next one unless it was the page's
                    // third or the last wrapped line, which completes the page.
                    if (this.charIndex == ((String) this.wrappedLines.elementAt(this.pageStart + this.lineIndex)).length()) {
                        if (this.lineIndex != 2 && this.lineIndex != this.wrappedLines.size() - 1 - this.pageStart) {
                            ++this.lineIndex;
                            this.charIndex = 0;
                        } else {
                            this.pageComplete = true;
                            if (this.lineIndex == this.wrappedLines.size() - 1 - this.pageStart && this.currentRow[0] == 2) {
                                showChoices();
                            }
                        }
                    }
                }

                if (!this.menuOpen) {
                    this.canvas.bufferGraphics.setColor(255, 0, 0);
                    this.canvas.bufferGraphics.drawString("按 * 键跳过", 20, 20, 20);
                }

                if (this.choicesVisible && !this.menuOpen) {
                    // The choice box shifts 25 pixels right when the background's span is -1 and
                    // 25 left otherwise.
                    int offset = Chapters.defaultSpans[this.currentRow[2]] == -1 ? 25 : -25;
                    int boxX = (GameConfig.screenWidth - this.choiceBoxWidth) / 2;
                    int cursorX = boxX + offset;
                    int boxY = (GameConfig.screenHeight - GameConfig.barHeight - this.choiceBoxHeight) / 2;
                    this.canvas.bufferGraphics.setColor(16777215);

                    for (int index = 0; index < this.choices.length; ++index) {
                        this.canvas.bufferGraphics.drawString(this.choices[index], GameConfig.screenWidth / 2 + offset, boxY + GameConfig.padding[0] + GameConfig.fontHeight * index - 20, 17);
                    }

                    this.canvas.bufferGraphics.setColor(255, 0, 0);
                    // Cursor is a 20-pixel square left of the box, moved 2 pixels left on
                    // alternate 3-frame periods to blink; its row follows selection.
                    this.canvas.bufferGraphics.fillRect(cursorX - 20 - (int) (this.canvas.frameCount / 3L) % 2 * 2, boxY + GameConfig.padding[0] + GameConfig.fontHeight * this.selection, 20, 20);
                } else if (this.pageComplete && !this.menuOpen) {
                    this.canvas.bufferGraphics.setColor(255, 0, 0);
                    this.canvas.bufferGraphics.drawString(">>", 100, 92, 20);
                }

                // Speed 10 moves menuX left until it passes the rest position screenWidth - 2 -
                // menuWidth, where it is set one pixel further left and stopped; speed -10 moves
                // it right until it passes screenWidth, which closes the menu and clears the soft
                // keys.
                if (this.menuOpen) {
                    // slide animation of the side menu
                    if (this.menuSlideSpeed == 0) {
                        this.menuX = GameConfig.screenWidth - 2 - this.menuWidth;
                    } else {
                        this.menuX -= this.menuSlideSpeed;
                        if (this.menuX < GameConfig.screenWidth - 2 - this.menuWidth) {
                            this.menuX = GameConfig.screenWidth - 2 - this.menuWidth - 1;
                            this.menuSlideSpeed = 0;
                        } else if (this.menuX > GameConfig.screenWidth) {
                            this.menuSlideSpeed = 0;
                            this.selection = 0;
                            this.menuOpen = false;
                            this.canvas.setSoftKeys("", "");
                        }
                    }

                    this.canvas.bufferGraphics.setColor(16777215);

                    for (int item = 0; item < this.menuItems.length; ++item) {
                        DrawUtil.drawText(this.canvas.bufferGraphics, 16777215, 0, this.menuItems[item], this.menuX + this.menuWidth / 2, 2 + GameConfig.padding[0] + GameConfig.fontHeight * item, 17);
                    }

                    this.canvas.bufferGraphics.setColor(255, 0, 0);
                    // Cursor square sits 10 pixels left of the menu, blinking like the choice
                    // cursor, 3 pixels below each entry's top.
                    this.canvas.bufferGraphics.fillRect(this.menuX - 10 - (int) (this.canvas.frameCount / 3L) % 2 * 2, 2 + GameConfig.padding[0] + GameConfig.fontHeight * this.selection - 8 + 11, 10, 10);
                }
            }
        }
    }

    /**
     * Per-frame entry point: keeps track 1 playing when music is on and loads a queued row, then
     * either steps a running frame transition, or draws and handles input when the canvas has no
     * transition, or else rerolls the pattern and clears the screen.
     */
    public final byte update() {
        if (this.canvas.gameState.playMusic && !this.canvas.soundPlayer.isPlaying((byte) 1)) {
            this.canvas.soundPlayer.play((byte) 1);
        }

        // Row loading comes before drawing so a queued row's text is wrapped before prepareFrame
        // reads wrappedLines.
        if (this.pendingRow != 0) {
            this.nextRow = Chapters.activeTable[this.pendingRow];
            loadNextRow();
        }

        if (this.frameTransition) {
            // The transition continues while drawBufferedFrame returns true; input is ignored
            // meanwhile.
            this.frameTransition = DrawUtil.drawBufferedFrame(this.canvas.bufferGraphics, this.frameBuffer, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight - GameConfig.barHeight, this.randomIndex);
            return 1;
        }
        if (this.canvas.transitionState == 0) {
            prepareFrame();
            return handleInput();
        }
        rollRandom();
        return 1;
    }
}
