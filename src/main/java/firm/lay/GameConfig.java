/*
 * Holds shared static layout and content data: the default font and its height, padding and margin
 * arrays, the dialogue bar height, colours and several lookup tables. screenWidth and screenHeight
 * start at 0 and must be assigned before anything sizes images from them, as ChapterMenu's
 * constructor does, since MIDP rejects zero-sized images.
 */
package firm.lay;

import javax.microedition.lcdui.Font;

public final class GameConfig {
    public static Font font = Font.getDefaultFont();
    public static int fontHeight;
    public static final byte[] padding;
    public static int screenWidth;
    public static int screenHeight;
    public static final int barHeight;
    public static final byte[] margins;
    public static final int[] colors;
    public static byte[][] ruleTable;
    public static byte[][] bitmapRows;
    public static int cellWidth;
    public static int cellHeight;
    public static final String[][] chapterInfo;
    public static byte[][] chapterSpans;
    public static final int[][][] slotTable;

    static {
        // The font field initializer runs before this block, so its height is ready here and
        // barHeight below can use it.
        fontHeight = font.getHeight();
        screenWidth = 0;
        screenHeight = 0;
        // colors[0] fills ChapterMenu's dialogue bar buffer.
        colors = new int[]{6966571, 16777215};
        // [0] top and [1] bottom are added to box heights, [2] and [3] to widths.
        padding = new byte[]{7, 7, 7, 7};
        // [0] top and [1] bottom of the dialogue bar, [2] left where text starts, and [2] plus [3]
        // taken from the wrap width.
        margins = new byte[]{8, 8, 12, 12};
        // Room for three text lines, matching ChapterMenu's three-line pages, plus top and bottom
        // margins: a 16-pixel font gives 48 + 8 + 8 = 64.
        barHeight = 3 * fontHeight + margins[0] + margins[1];
        slotTable = new int[][][]{{{0, 1, 2}, {0, 1}}, {{0, 1, 2}, {0, 1}}, {{0, 1, 2}, {0, 1}}, {{0, 1, 2}, {0, 1}}};
        chapterSpans = new byte[][]{{0, 0, 0}, {1, 1, 2}, {1, 1, 2}, {4, 2, 6}, {4, 2, 6}, {5, 3, 8}, {5, 3, 8}};
        String[] placeNames = {"创世花园", "修炼之地", "神雀山", "混沌之地"};
        chapterInfo = new String[][]{
                {"小天使", "带给人类幸福，专长是驱散邪恶。", "最喜欢的物品：幸福之羽"},
                {"拇指精灵", "黑暗的地下生长的出的小妖。", "最爱的物品：露水草"},
                {"桃太郎", "召唤邪恶生物的妖怪，身份神秘。", "最喜欢的食物：饭团"},
                {"恶龙", "最邪恶的生物。", "最喜爱之物：龙焰"},
                {"孙悟空", "斗战胜佛，齐天大圣，神界第一勇士 ", "最爱之物：蟠桃"},
                {"恶魔骑士", "堕落的神圣守卫者，非常凶狠。", "最喜欢的食物：黑葡萄"}
        };
        String[] itemNames = {"碎空铲", "土龙抓", "千雨叶", "仙果袋"};
        int[][] iconOffsets = new int[][]{{0, 0}, {0, 13}, {0, 26}, {0, 39}, {0, 52}, {0, 65}, {0, 78}};
        int[][] mapPositions = new int[][]{{48, 62}, {115, 60}, {30, 114}, {156, 72}, {68, 124}, {147, 100}, {140, 129}};
        ruleTable = new byte[][]{{2, 2}, {2, 2}, {5, 3}, {5, 3}, {8, 4}, {8, 4}};
        int[][] emptyRows = new int[][]{new int[0], new int[0], new int[0], new int[0]};
        cellWidth = 16;
        cellHeight = 16;
        int[][] tileOffsets = new int[][]{{0, 0}, {16, 0}, {32, 0}, {48, 0}, {64, 0}, {80, 0}, {96, 0}, {0, 16}, {16, 16}, {32, 16}, {48, 16}, {64, 16}, {80, 16}, {96, 16}, {112, 16}};
        bitmapRows = new byte[][]{
                {15, 14, 5, 5, 5, 5, 6, 15},
                {9, 5, 12, 12, 12, 12, 5, 9},
                {5, 6, 0, 0, 0, 0, 14, 5},
                {5, 6, 0, 0, 0, 0, 14, 5},
                {5, 6, 0, 0, 0, 0, 14, 5},
                {5, 6, 0, 0, 0, 0, 14, 5},
                {15, 5, 9, 9, 9, 9, 5, 15},
                {15, 14, 5, 5, 5, 5, 6, 15}
        };
    }
}
