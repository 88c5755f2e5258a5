/*
 * Provides drawing and geometry helpers: step-by-step wipe transitions, clipped image blits,
 * outlined and word-wrapped text, string replacement and rectangle overlap tests. drawTransition
 * keeps its progress in the shared static frame counter. A transition is played by calling it once
 * per repaint until it returns false, which also resets frame for the next transition. Each
 * transition case either fills black rectangles or, given an image, reveals the matching region of
 * that image through drawClippedImage. drawWrappedText splits text with wrapLines and draws one
 * line per font height.
 */
package task;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen transition effects and drawing utilities.
 */
public final class GraphicsUtil {

    /**
     * Shared by every transition type, so only one transition can be in progress at a time. It
     * counts the calls since the last finished transition.
     */
    public static int frame = 0;

    // Draws one frame of a transition; returns false once the transition has finished.
    public static boolean drawTransition(Graphics g, Image transitionImage, int x, int y, int width, int height, byte transitionType) {
        // Holds the thickness of the current strip. Each case computes it fresh for every strip
        // from frame.
        int pixelWidth;

        switch (transitionType) {
            // Eight vertical strips grow from left to right. Strip i starts i frames late and
            // gains 2 pixels per frame until it is capped at width / 8. For a width of 180 the cap
            // is 22, but 22 * 8 = 176 leaves 4 pixels uncovered, so 2 more pixels are added to
            // close the gaps.
            case 0:
                for (int i = 0; i < 8; i++) {
                    pixelWidth = (frame - i) * 2;
                    if (pixelWidth < 0) { pixelWidth = 0; }
                    if (pixelWidth > width / 8) {
                        pixelWidth = width / 8;
                        if ((pixelWidth * 8) < width) { pixelWidth += 2; }
                    }
                    if (transitionImage == null) {
                        g.setColor(0x000000);
                        g.fillRect(x + i * width / 8, y, pixelWidth, height);
                    } else {
                        drawClippedImage(g, transitionImage, i * width / 8, 0, x + i * width / 8, y, pixelWidth, height);
                    }
                }

                // Finishes once (frame - 8) * 16 exceeds width. For a width of 176 that is the
                // call where frame reaches 20. The final frame is still drawn, and frame is reset
                // to 0 instead of being incremented.
                if ((frame - 8) * 2 * 8 > width) {
                    frame = 0;
                    return false;
                }
                break;

            // All eight strips grow together, each widening leftward from its strip's right edge
            // by 2 pixels per frame. The transition ends as soon as frame * 16 exceeds width.
            case 1:
                for (int i = 1; i <= 8; i++) {
                    if (transitionImage == null) {
                        g.setColor(0x000000);
                        g.fillRect(x + i * width / 8 - frame * 2, y, frame * 2, height);
                    } else {
                        drawClippedImage(g, transitionImage, i * width / 8 - frame * 2, 0, x + i * width / 8 - frame * 2, y, frame * 2, height);
                    }
                }

                if (frame * 2 * 8 > width) {
                    frame = 0;
                    return false;
                }
                break;

            // Same staggered growth as case 0, but as eight horizontal bands sized from height.
            // The extra check stops the last band from spilling below height.
            case 2:
                for (int i = 0; i < 8; i++) {
                    pixelWidth = (frame - i) * 2;
                    if (pixelWidth < 0) { pixelWidth = 0; }
                    if (pixelWidth > height / 8) {
                        pixelWidth = height / 8;
                        if ((pixelWidth * 8) < height) { pixelWidth += 2; }
                    }
                    if (i * height / 8 + pixelWidth > height) {
                        pixelWidth = height - i * height / 8;
                    }
                    if (transitionImage == null) {
                        g.setColor(0x000000);
                        g.fillRect(x, y + i * height / 8, width, pixelWidth);
                    } else {
                        drawClippedImage(g, transitionImage, 0, i * height / 8, x, y + i * height / 8, width, pixelWidth);
                    }
                }

                if ((frame - 8) * 2 * 8 > height) {
                    frame = 0;
                    return false;
                }
                break;

            // Ten staggered columns, each cut into blocks spaced width / 10 apart vertically, so
            // every column grows as a stack of squares. The block height is trimmed at the bottom
            // edge, and the end test compares against height.
            case 3:
                for (int i = 0; i < 10; i++) {
                    pixelWidth = (frame - i) * 2;
                    if (pixelWidth < 0) { pixelWidth = 0; }
                    if (pixelWidth > width / 10) {
                        pixelWidth = width / 10;
                        if ((pixelWidth * 10) < width) { pixelWidth += 2; }
                    }
                    for (int j = 0; j <= height; j += width / 10) {
                        int rh = pixelWidth;
                        if (j + rh > height) { rh = height - j; }
                        if (transitionImage == null) {
                            g.setColor(0x000000);
                            g.fillRect(x + i * width / 10, y + j, pixelWidth, rh);
                        } else {
                            drawClippedImage(g, transitionImage, i * width / 10, j, x + i * width / 10, y + j, pixelWidth, rh);
                        }
                    }
                }

                if ((frame - 10) * 2 * 10 > height) {
                    frame = 0;
                    return false;
                }
                break;

            // Seventeen staggered columns spaced width / 16 apart (2 * i units of width / 32),
            // drawn in rows height / 8 tall. Odd rows shift left by width / 32, half a column,
            // which gives a brick pattern.
            case 4:
                int hSpacing = height / 8;
                for (int i = 0; i < 17; i++) {
                    pixelWidth = (frame - i) * 2;
                    if (pixelWidth < 0) { pixelWidth = 0; }
                    if (pixelWidth > width / 16) {
                        pixelWidth = width / 16;
                        if ((pixelWidth * 16) < width) { pixelWidth += 2; }
                    }
                    for (int j = 0; j * hSpacing <= height; j++) {
                        int rh = hSpacing;
                        if ((j + 1) * hSpacing > height) { rh = height - j * hSpacing; }
                        if (transitionImage == null) {
                            g.setColor(0x000000);
                            g.fillRect(x + (2 * i - j % 2) * width / 32, y + j * hSpacing, pixelWidth, rh);
                        } else {
                            drawClippedImage(g, transitionImage, (2 * i - j % 2) * width / 32, j * hSpacing, x + (2 * i - j % 2) * width / 32, y + j * hSpacing, pixelWidth, rh);
                        }
                    }
                }

                if ((frame - 16) * 2 * 16 > height) {
                    frame = 0;
                    return false;
                }
                break;

            // Nine horizontal bands spaced height / 8 apart, in columns width / 16 wide, with odd
            // columns raised by height / 16. Unlike the other cases, pixelWidth here ignores i, so
            // every band thickens at once.
            case 5:
                int wSpacing = width / 16;
                for (int i = 0; i < 9; i++) {
                    pixelWidth = frame * 2;
                    if (pixelWidth < 0) { pixelWidth = 0; }
                    if (pixelWidth > height / 8) {
                        pixelWidth = height / 8;
                        if ((pixelWidth * 8) < height) { pixelWidth += 2; }
                    }
                    for (int j = 0; j * wSpacing <= width; j++) {
                        int rh = pixelWidth;
                        if ((2 * i - j % 2) * height / 16 + rh > height) {
                            rh = height - (2 * i - j % 2) * height / 16;
                        }
                        if (transitionImage == null) {
                            g.setColor(0x000000);
                            g.fillRect(x + j * wSpacing, y + (2 * i - j % 2) * height / 16, wSpacing, rh);
                        } else {
                            drawClippedImage(g, transitionImage, j * wSpacing, (2 * i - j % 2) * height / 16, x + j * wSpacing, y + (2 * i - j % 2) * height / 16, wSpacing, rh);
                        }
                    }
                }

                if ((frame - 8) * 2 * 8 > height) {
                    frame = 0;
                    return false;
                }
                break;
        }

        // Only reached while the transition is unfinished. Returning true tells the caller to keep
        // calling.
        frame++;
        return true;
    }

    /**
     * Draws only the width by height region of img that starts at srcX, srcY, placed at destX,
     * destY. The clip hides everything else, and the image is shifted so the source point lands on
     * the destination.
     */
    public static void drawClippedImage(Graphics g, Image img, int srcX, int srcY, int destX, int destY, int width, int height) {
        if (img != null) {
            g.setClip(destX, destY, width, height);
            g.drawImage(img, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
            // Restores a full-screen clip, not the caller's previous clip.
            g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        } else {
            System.out.println("Image Null");
        }
    }

    /**
     * Replaces every occurrence by repeatedly splicing at the first one left, so
     * replaceText("a-b-c", "-", "+") gives "a+b+c". Any exception, such as one from a null Title,
     * returns Title unchanged.
     */
    public static String replaceText(String Title, String OldCharacter, String NewCharacter) {
        try {
            String tempTitle = Title;
            while (tempTitle.indexOf(OldCharacter) >= 0) {
                tempTitle = tempTitle.substring(0, tempTitle.indexOf(OldCharacter)) + NewCharacter + tempTitle.substring(tempTitle.indexOf(OldCharacter) + OldCharacter.length());
            }
            return tempTitle;
        } catch (Exception e) {
            return Title;
        }
    }

    /**
     * Intersects the two rectangles and reports overlap only when the intersection has positive
     * width and height, so rectangles that merely touch do not count. A rectangle at x 0, width
     * 10, against one at x 10 gives left 10 and right 10, which is not overlap.
     */
    public static boolean rectsOverlap(IntQuad rectA, IntQuad rectB) {
        int left = Math.max(rectA.x, rectB.x);
        int top = Math.max(rectA.y, rectB.y);
        int right = Math.min(rectA.x + rectA.width, rectB.x + rectB.width);
        int bottom = Math.min(rectA.y + rectA.height, rectB.y + rectB.height);
        if (left < right && top < bottom) { return true; }
        return false;
    }

    /**
     * Tests a thin probe strip along one side of the character against block. Direction 0 uses a
     * 5-pixel strip starting 5 pixels below the top, and 2 uses one ending 2 pixels above the
     * bottom; both are inset 4 pixels on each side. Directions 3 and 1 use 2-pixel strips on the
     * left and right, inset 2 pixels top and bottom. Any other direction returns false.
     */
    public static boolean hitsEdge(IntQuad character, IntQuad block, byte direction) {
        boolean hits = false;
        if (direction == 0) {
            hits = rectsOverlap(new IntQuad(character.x + 4, character.y + 5, character.width - 8, 5), block);
        } else if (direction == 2) {
            hits = rectsOverlap(new IntQuad(character.x + 4, character.y + character.height - 7, character.width - 8, 5), block);
        } else if (direction == 3) {
            hits = rectsOverlap(new IntQuad(character.x, character.y + 2, 2, character.height - 4), block);
        } else if (direction == 1) {
            hits = rectsOverlap(new IntQuad(character.x + character.width - 2, character.y + 2, 2, character.height - 4), block);
        }
        return hits;
    }

    /**
     * Draws the text four times in borderColor, offset one pixel right, left, down and up, then
     * once in Color on top, so the outline shows only around the glyph edges.
     */
    public static void drawOutlinedString(Graphics g, int Color, int borderColor, String text, int x, int y, int anchor) {
        g.setColor(borderColor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.setColor(Color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Wraps using space, comma, question mark and exclamation mark as preferred break points. Each
     * line is drawn one font height below the previous one, all with the same anchor.
     */
    public static void drawWrappedText(Graphics g, String txt, int x, int y, int maxWidth, int anchor, int color) {
        g.setColor(color);
        String breakChars = " ,?!";
        Vector lines = wrapLines(txt, g.getFont(), maxWidth, breakChars);
        for (int i = 0; i < lines.size(); i++) {
            g.drawString((String)lines.elementAt(i), x, y + g.getFont().getHeight() * i, anchor);
        }
    }

    /**
     * Each pass takes the next line from the remaining text. It uses an explicit newline if there
     * is one and the text before it is narrower than maxWidth; otherwise it searches for a break
     * by width, starting from the previous line's length as a guess. Any exception stops wrapping
     * and returns the lines gathered so far.
     */
    public static Vector wrapLines(String text, Font font, int maxWidth, String charsIgnore) {
        Vector lines = new Vector();
        String curLine = text;
        int lineLen = 1;
        try {
            while (!curLine.equals("")) {
                int delimiter = curLine.indexOf("\n");
                // Measures up to delimiter - 1, one character short of the newline. A segment that
                // is too wide is treated as if it had no newline, so it gets width-wrapped.
                if ((delimiter > 0) && (font.stringWidth(curLine.substring(0, delimiter - 1)) >= maxWidth)) {
                    delimiter = -1;
                }
                if (delimiter == -1) {
                    // If the guess already covers the rest of the text, the rest becomes the last
                    // line without measuring.
                    if (lineLen > curLine.length()) {
                        delimiter = curLine.length();
                    } else {
                        delimiter = lineLen;
                        // Walks the break one character at a time until the prefix fits and one
                        // more character would not. It moves up while the next character still
                        // fits, or down while the prefix is too wide. With every character 6
                        // pixels wide and maxWidth 40, the walk from 1 stops at 6 (36 pixels),
                        // since 7 characters take 42.
                        int step = font.stringWidth(curLine.substring(0, delimiter)) <= maxWidth ? 1 : -1;
                        if (delimiter < curLine.length()) {
                            while ((font.stringWidth(curLine.substring(0, delimiter)) > maxWidth) || (font.stringWidth(curLine.substring(0, delimiter + 1)) <= maxWidth)) {
                                delimiter += step;
                                if (delimiter == curLine.length()) {
                                    break;
                                }
                            }
                        }
                    }
                    // Move the break back to the last break character, if there is one
                    if (!charsIgnore.equals("")) {
                        lineLen = delimiter;
                        if (delimiter < curLine.length()) {
                            // Backs up until the character just before the break is a break
                            // character, so that character stays at the end of this line. For "go
                            // to bed" fitted at 6, this keeps "go to " and leaves "bed". If no
                            // break character is found, the width-fitted break is restored.
                            while (charsIgnore.indexOf(curLine.substring(delimiter - 1, delimiter)) == -1) {
                                if (--delimiter == 0) {
                                    delimiter = lineLen;
                                    break;
                                }
                            }
                        }
                    }
                }
                // Kept as the starting guess for the next line.
                lineLen = delimiter;
                lines.addElement(curLine.substring(0, delimiter));
                if (delimiter == curLine.length()) {
                    curLine = "";
                } else {
                    curLine = curLine.substring(delimiter);
                    // A newline left at the front is dropped and recorded as an empty entry.
                    if (curLine.substring(0, 1).equals("\n")) {
                        lines.addElement("");
                        curLine = curLine.substring(1);
                    }
                }
            }
        } catch (Exception ex) {
            System.out.println("getSubsection:" + ex);
        }
        return lines;
    }
}
