package firm.lay;

/**
 * Story tables read by ChapterMenu. A table holds one row of five ints per entry (see
 * ChapterMenu); chapter 0 has no file and uses the built-in defaultTable.
 */
public final class Chapters {
    // Chapter 0's table: its items 1 and 2 jump to rows 5 and 14.
    public static int[][] defaultTable = new int[15][5];
    // The current chapter's table; loadChapter replaces it.
    public static int[][] activeTable = defaultTable;
    // Option tables: only the length of a row is read, entriesPerChoice entries to a choice.
    public static int[][] defaultText = {new int[0], new int[0], new int[0], new int[0]};
    public static int[][] activeText = defaultText;
    public static int entriesPerChoice = 2;
    // One entry per character id (a row's entry [2]); -1 puts the portrait on the left.
    public static int[] defaultSpans = new int[8];
}
