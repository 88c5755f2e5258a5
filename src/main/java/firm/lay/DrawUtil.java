package firm.lay;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing helpers for the screens: image regions, outlined and wrapped text, text replacement,
 * the story's frame transitions and the two rectangle tests.
 */
public final class DrawUtil {

    /**
     * Frame of the running drawBufferedFrame transition; it goes back to 0 only when a transition
     * reports it has finished, so one transition runs at a time.
     */
    public static int frame = 0;

    /**
     * Draws one frame of transition type 0 to 5, revealing the matching parts of img (or black
     * where img is null) over the area; returns false once the transition has finished.
     */
    public static boolean drawBufferedFrame(Graphics g, Image img, int x, int y, int width, int height, byte type) {
        int size;
        switch (type) {
            case 0:
                // Eight vertical strips grow 2 px a frame, each one frame after the previous.
                for (int i = 0; i < 8; i++) {
                    size = (frame - i) * 2;
                    if (size < 0) {
                        size = 0;
                    }
                    if (size > width / 8) {
                        size = width / 8;
                        if (size * 8 < width) {
                            size += 2;
                        }
                    }
                    DrawUtil.fillPart(g, img, i * width / 8, 0, x, y, size, height);
                }
                if ((frame - 8) * 2 * 8 > width) {
                    frame = 0;
                    return false;
                }
                break;
            case 1:
                // Eight strips grow together, leftwards from each strip's right edge.
                for (int i = 1; i <= 8; i++) {
                    DrawUtil.fillPart(g, img, i * width / 8 - frame * 2, 0, x, y, frame * 2, height);
                }
                if (frame * 2 * 8 > width) {
                    frame = 0;
                    return false;
                }
                break;
            case 2:
                // Eight horizontal bands, staggered like type 0.
                for (int i = 0; i < 8; i++) {
                    size = (frame - i) * 2;
                    if (size < 0) {
                        size = 0;
                    }
                    if (size > height / 8) {
                        size = height / 8;
                        if (size * 8 < height) {
                            size += 2;
                        }
                    }
                    if (i * height / 8 + size > height) {
                        size = height - i * height / 8;
                    }
                    DrawUtil.fillPart(g, img, 0, i * height / 8, x, y, width, size);
                }
                if ((frame - 8) * 2 * 8 > height) {
                    frame = 0;
                    return false;
                }
                break;
            case 3:
                // Ten staggered columns of square cells.
                for (int i = 0; i < 10; i++) {
                    size = (frame - i) * 2;
                    if (size < 0) {
                        size = 0;
                    }
                    if (size > width / 10) {
                        size = width / 10;
                        if (size * 10 < width) {
                            size += 2;
                        }
                    }
                    for (int j = 0; j <= height; j += width / 10) {
                        int cellHeight = j + size > height ? height - j : size;
                        DrawUtil.fillPart(g, img, i * width / 10, j, x, y, size, cellHeight);
                    }
                }
                if ((frame - 10) * 2 * 10 > height) {
                    frame = 0;
                    return false;
                }
                break;
            case 4: {
                // Seventeen staggered columns in rows height / 8 apart, odd rows shifted half a
                // column, like bricks.
                int rowHeight = height / 8;
                for (int i = 0; i < 17; i++) {
                    size = (frame - i) * 2;
                    if (size < 0) {
                        size = 0;
                    }
                    if (size > width / 16) {
                        size = width / 16;
                        if (size * 16 < width) {
                            size += 2;
                        }
                    }
                    for (int j = 0; j * rowHeight <= height; j++) {
                        int cellHeight = (j + 1) * rowHeight > height ? height - j * rowHeight : rowHeight;
                        DrawUtil.fillPart(g, img, (2 * i - j % 2) * width / 32, j * rowHeight, x, y, size, cellHeight);
                    }
                }
                if ((frame - 16) * 2 * 16 > height) {
                    frame = 0;
                    return false;
                }
                break;
            }
            case 5: {
                // Nine bands that open together, in columns width / 16 apart, odd columns half a
                // band higher.
                int columnWidth = width / 16;
                for (int i = 0; i < 9; i++) {
                    size = frame * 2;
                    if (size > height / 8) {
                        size = height / 8;
                        if (size * 8 < height) {
                            size += 2;
                        }
                    }
                    for (int j = 0; j * columnWidth <= width; j++) {
                        int top = (2 * i - j % 2) * height / 16;
                        int cellHeight = top + size > height ? height - top : size;
                        DrawUtil.fillPart(g, img, j * columnWidth, top, x, y, columnWidth, cellHeight);
                    }
                }
                if ((frame - 8) * 2 * 8 > height) {
                    frame = 0;
                    return false;
                }
                break;
            }
            default:
                break;
        }
        frame++;
        return true;
    }

    /**
     * One piece of a transition: the w by h part at (partX, partY) of the area at (x, y), taken from
     * img, or black when img is null.
     */
    private static void fillPart(Graphics g, Image img, int partX, int partY, int x, int y, int w, int h) {
        if (img == null) {
            g.setColor(0);
            g.fillRect(x + partX, y + partY, w, h);
        } else {
            DrawUtil.drawRegion(g, img, partX, partY, x + partX, y + partY, w, h);
        }
    }

    /**
     * Draws the width by height region of img at (srcX, srcY) to (destX, destY) by clipping, then
     * sets the clip back to the whole screen. A null image is skipped with a log line.
     */
    public static void drawRegion(Graphics g, Image img, int srcX, int srcY, int destX, int destY, int width, int height) {
        if (img != null) {
            g.setClip(destX, destY, width, height);
            g.drawImage(img, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        } else {
            System.out.println("Image Null");
        }
    }

    /**
     * Replaces every occurrence of from; from must not be empty or occur in to. Any exception
     * returns text unchanged.
     */
    public static String replace(String text, String from, String to) {
        try {
            String result = text;
            while (result.indexOf(from) >= 0) {
                int at = result.indexOf(from);
                result = result.substring(0, at) + to + result.substring(at + from.length());
            }
            return result;
        } catch (Exception e) {
            return text;
        }
    }

    /**
     * Edges are exclusive: rectangles that only touch do not intersect.
     */
    public static boolean intersects(Rect a, Rect b) {
        int left = Math.max(a.x, b.x);
        int top = Math.max(a.y, b.y);
        int right = Math.min(a.x + a.width, b.x + b.width);
        int bottom = Math.min(a.y + a.height, b.y + b.height);
        return left < right && top < bottom;
    }

    /**
     * Tests a thin strip along the side of body that faces direction: 0 up and 2 down are 5 px
     * strips inset 4 px at each end, 3 left and 1 right are 2 px strips inset 2 px. Any other
     * direction gives false.
     */
    public static boolean overlaps(Rect body, Rect block, byte direction) {
        if (direction == 0) {
            return DrawUtil.intersects(new Rect(body.x + 4, body.y + 5, body.width - 8, 5), block);
        } else if (direction == 2) {
            return DrawUtil.intersects(new Rect(body.x + 4, body.y + body.height - 7, body.width - 8, 5), block);
        } else if (direction == 3) {
            return DrawUtil.intersects(new Rect(body.x, body.y + 2, 2, body.height - 4), block);
        } else if (direction == 1) {
            return DrawUtil.intersects(new Rect(body.x + body.width - 2, body.y + 2, 2, body.height - 4), block);
        }
        return false;
    }

    /**
     * Draws text in color over a one-pixel outline in borderColor.
     */
    public static void drawText(Graphics g, int color, int borderColor, String text, int x, int y, int anchor) {
        g.setColor(borderColor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Wraps text to maxWidth and draws the lines one font height apart.
     */
    public static void drawWrappedText(Graphics g, String text, int x, int y, int maxWidth, int anchor, int color) {
        g.setColor(color);
        Vector lines = DrawUtil.wrapText(text, g.getFont(), maxWidth, " ,?!");
        for (int i = 0; i < lines.size(); i++) {
            g.drawString((String) lines.elementAt(i), x, y + g.getFont().getHeight() * i, anchor);
        }
    }

    /**
     * Greedy wrap into lines no wider than maxWidth, breaking after one of breakChars where the
     * line has one; a newline also ends a line. Any exception returns the lines built so far.
     */
    public static Vector wrapText(String text, Font font, int maxWidth, String breakChars) {
        Vector lines = new Vector();
        String rest = text;
        int guess = 1;
        try {
            while (!rest.equals("")) {
                int end = rest.indexOf("\n");
                // A newline is ignored when the text before it is too wide.
                if (end > 0 && font.stringWidth(rest.substring(0, end - 1)) >= maxWidth) {
                    end = -1;
                }
                if (end == -1) {
                    if (guess > rest.length()) {
                        end = rest.length();
                    } else {
                        // Steps from the last line's length to the longest prefix that fits.
                        end = guess;
                        int step = font.stringWidth(rest.substring(0, end)) <= maxWidth ? 1 : -1;
                        if (end < rest.length()) {
                            while (font.stringWidth(rest.substring(0, end)) > maxWidth || font.stringWidth(rest.substring(0, end + 1)) <= maxWidth) {
                                end += step;
                                if (end == rest.length()) {
                                    break;
                                }
                            }
                        }
                    }
                    // Moves the break back to just after the last break character, if any.
                    if (!breakChars.equals("")) {
                        guess = end;
                        if (end < rest.length()) {
                            while (breakChars.indexOf(rest.substring(end - 1, end)) == -1) {
                                if (--end == 0) {
                                    end = guess;
                                    break;
                                }
                            }
                        }
                    }
                }
                guess = end;
                lines.addElement(rest.substring(0, end));
                if (end == rest.length()) {
                    rest = "";
                } else {
                    rest = rest.substring(end);
                    if (rest.substring(0, 1).equals("\n")) {
                        lines.addElement("");
                        rest = rest.substring(1);
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("wrapText: " + e);
        }
        return lines;
    }
}
