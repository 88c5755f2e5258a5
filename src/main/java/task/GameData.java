/*
 * Holds the game's shared tables as static fields: screen size, the font and its height, two
 * colour values, per-index cell and border sizes, animation frame sequences, layout and dimension
 * byte tables, character text, a tile map and tile offsets. Everything is set when the class
 * loads, so fontHeight and panelHeight are fixed from the font chosen at that moment.
 */
package task;

import javax.microedition.lcdui.Font;

/**
 * Static game constants.
 */
public final class GameData {

    /**
     * These start at 0. GraphicsUtil.drawClippedImage restores the clip to screenWidth by
     * screenHeight after every draw, so they need the real screen size before any clipped drawing.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;

    public static Font font = Font.getFont(0, 0, 8);
    public static int fontHeight = font.getHeight();

    public static final int colors[] = new int[] { 6966571, 16777215 };

    public static final byte cellSizes[] = { 7, 7, 7, 7 };
    public static final byte borderSizes[] = { 8, 8, 12, 12 };
    /**
     * Evaluated once at class load. With the two 8-pixel borders and a font 12 pixels high,
     * panelHeight is 8 + 8 + 36 = 52.
     */
    public static final int panelHeight = borderSizes[0] + borderSizes[1] + fontHeight * 3;

    /**
     * Four entries, each holding two frame-index sequences: one of three frames and one of two.
     */
    public static final int[][][] animFrames = {{{0, 1, 2}, {0, 1}}, {{0, 1, 2}, {0, 1}}, {{0, 1, 2}, {0, 1}}, {{0, 1, 2}, {0, 1}}};

    public static byte[][] layouts = { {0, 0, 0}, {1, 1, 2}, {1, 1, 2}, {4, 2, 6}, {4, 2, 6}, {5, 3, 8}, {5, 3, 8} };

    /**
     * Six entries of three display strings each.
     */
    public static final String[][] characterInfo = { 
        {"小天使", "带给人类幸福，专长是驱散邪恶。", "最喜欢的物品：幸福之羽"},
        {"拇指精灵", "黑暗的地下生长的出的小妖。", "最爱的物品：露水草"},
        {"桃太郎", "召唤邪恶生物的妖怪，身份神秘。", "最喜欢的食物：饭团"},
        {"恶龙", "最邪恶的生物。", "最喜爱之物：龙焰"}, 
        {"孙悟空", "斗战胜佛，齐天大圣，神界第一勇士。", "最爱之物：蟠桃"},
        {"恶魔骑士", "堕落的神圣守卫者，非常凶狠。", "最喜欢的食物：黑葡萄"} 
    };

    public static byte dimensions[][] = { {2, 2}, {2, 2}, {5, 3}, {5, 3}, {8, 4}, {8, 4} };

    public static int blockSize = 16;
    public static int gridSize = 16;
    /**
     * Fifteen x/y offsets on a 16-pixel grid: seven along y 0, then eight along y 16.
     */
    public static int[][] positions = { {0, 0}, {16, 0}, {32, 0}, {48, 0}, {64, 0}, {80, 0}, {96, 0}, {0, 16}, {16, 16}, {32, 16}, {48, 16}, {64, 16}, {80, 16}, {96, 16}, {112, 16} };
    /**
     * Thirteen rows of nineteen values each, with values from 1 to 15.
     */
    public static int[][] tileMap = { {15, 15, 14, 5, 5, 6, 5, 5, 5, 5, 5, 5, 5, 5, 5, 7, 15, 15, 15}, {15, 8, 5, 5, 5, 5, 5, 5, 5, 5, 5, 6, 5, 5, 5, 5, 9, 9, 9}, {15, 14, 5, 5, 5, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 5, 5, 5}, {9, 5, 5, 5, 7, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 14, 5, 6}, {5, 6, 5, 5, 7, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 14, 5, 6}, {6, 5, 5, 5, 7, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 14, 6, 6}, {6, 5, 5, 5, 7, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 14, 5, 6}, {5, 5, 5, 5, 7, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 14, 5, 5}, {5, 5, 5, 5, 7, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 14, 5, 5}, {12, 5, 5, 5, 7, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 14, 6, 5}, {15, 14, 5, 5, 5, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 5, 5, 5}, {15, 14, 5, 5, 6, 5, 5, 5, 5, 5, 6, 5, 5, 5, 5, 12, 12, 12, 12}, {15, 14, 5, 6, 6, 5, 5, 5, 5, 5, 5, 6, 5, 5, 7, 15, 15, 15, 15} };

    static {
        String[] areaNames = {"创世花园", "修炼之地", "神雀山", "混沌之地"};
        String[] passwords = {"碎空铲", "土龙抓", "千雨叶", "仙果袋"};
        int[][] fullscreenData = {{0, 0}, {0, 13}, {0, 26}, {0, 39}, {0, 52}, {0, 65}, {0, 78}};
        int[][] spawnPositions = {{48, 62}, {115, 60}, {30, 114}, {156, 72}, {68, 124}, {147, 100}, {140, 129}};
        int[][] particleData = { new int[0], new int[0], new int[0], new int[0] };
    }
}
