package task;

/**
 * Story tables. StoryScreen loads the current chapter into grid and places portraits by signs.
 */
public final class Tables {
	/** Current chapter table, 5 ints an entry: type, scene, character, line index, next. */
	public static int[][] grid;
	/**
	 * Built-in chapter-0 table. Only request codes that nothing sets reach it, and its text is
	 * hidden (GameCanvas.emptyLabel), so it holds just the baseline entry 0.
	 */
	public static int[][] row = { { 0, 0, 0, 0, 0 } };
	/** Option tables, a row per options entry and size cells per option; only a row's length is read. */
	public static int[][] cells;
	public static int[][] empty = {};
	public static int size = 1;
	/** Per character id from 0: -1 puts the portrait on the left, anything else on the right. */
	public static int[] signs = { 0, -1, 1 };
}
