package task;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 * The game's own state. It is kept as one record in the MIDlet's record store: packData writes
 * every field and load reads them back in the same order.
 */
public final class GameSave {
    private static final String STORE_NAME = "GAME_SAVE";

    // Set while a saved game can be continued.
    public boolean hasSaveData;
    // Sound setting; newGame leaves it as it is.
    public boolean musicOn = true;

    // Clock: the day (from 1) and the hour (8 to 18).
    public int day;
    public int hour;
    // Spirit stones, five-colour stones and world karma.
    public int spiritStones;
    public int divineStones;
    public int karma;
    // Egg-shop slots 0 to 4 on sale, from days 1, 60, 60, 100 and 120.
    public boolean[] eggUnlocked;
    // A wild plant waits on the hill.
    public boolean plantWaiting;
    // The first-training hint is still to be shown.
    public boolean trainingHint;
    public boolean firstSeedShopVisit;
    public boolean firstMirrorVisit;
    public boolean firstEggShopVisit;

    // Plot of 7 rows by 11: soil (0 plain, 1 weeds, 2 tilled, 3 watered, 4 stone), seed kind (0
    // none, 1 to 6) and growth days.
    public int[][] soil;
    public int[][] seeds;
    public int[][] growth;
    // tool[0] is the tool, 0 to 3.
    public int[] tool;
    // Seed stock {seed kind i + 1, count}; food stock {count, 1 while food lies on table i}.
    public int[][] seedCounts;
    public int[][] foodCounts;

    // Per spirit 0 to 5: {moral value, intimacy 0 to 100}, summoned (growing), days grown, grown, egg held.
    public int[][] bondLevels;
    public boolean[] summoned;
    public int[] growDays;
    public boolean[] grown;
    public boolean[] owned;
    // Egg-shop slots 0 to 4 already bought.
    public boolean[] eggOwned;

    // Story: blast intro still to play, chapter, scene picture, current entry, the name for
    // %char%, and story pending (set by character creation, cleared when the story is left).
    public boolean introPending;
    public int rank;
    public int difficulty;
    public int entry;
    public String playerName = "";
    public boolean storyPending;

    // Character creation: the three rows of choices, 0 to 4 each (the second is the race).
    public int level;
    public int race;
    public int phase;

    public GameSave(GameCanvas canvas) {
        this.newGame();
        // A stored record replaces these values, so hasSaveData and the sound setting are known
        // from the start.
        this.load();
    }

    public final void newGame() {
        this.hasSaveData = false;
        this.day = 1;
        this.hour = 8;
        this.spiritStones = 0;
        this.divineStones = 0;
        this.karma = 0;
        // Egg slot 0 goes on sale on day 1, the day a game starts on.
        this.eggUnlocked = new boolean[5];
        this.eggUnlocked[0] = true;
        this.plantWaiting = false;
        this.trainingHint = true;
        this.firstSeedShopVisit = true;
        this.firstMirrorVisit = true;
        this.firstEggShopVisit = true;
        this.soil = new int[7][11];
        this.seeds = new int[7][11];
        this.growth = new int[7][11];
        this.tool = new int[1];
        this.seedCounts = new int[6][2];
        for (int i = 0; i < this.seedCounts.length; i++)
            this.seedCounts[i][0] = i + 1;
        this.foodCounts = new int[6][2];
        this.bondLevels = new int[6][2];
        this.summoned = new boolean[6];
        this.growDays = new int[6];
        this.grown = new boolean[6];
        this.owned = new boolean[6];
        this.eggOwned = new boolean[5];
        this.introPending = true;
        // A new game starts chapter 1 at entry 1; entry 0 is the baseline, never shown.
        this.rank = 1;
        this.difficulty = 0;
        this.entry = 1;
        this.storyPending = false;
        this.level = 0;
        this.race = 0;
        this.phase = 0;
    }

    public final void packData() {
        // A game exists once character creation has started its story; only newGame clears it.
        if (this.storyPending)
            this.hasSaveData = true;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(this.hasSaveData);
            out.writeBoolean(this.musicOn);
            out.writeInt(this.day);
            out.writeInt(this.hour);
            out.writeInt(this.spiritStones);
            out.writeInt(this.divineStones);
            out.writeInt(this.karma);
            writeFlags(out, this.eggUnlocked);
            out.writeBoolean(this.plantWaiting);
            out.writeBoolean(this.trainingHint);
            out.writeBoolean(this.firstSeedShopVisit);
            out.writeBoolean(this.firstMirrorVisit);
            out.writeBoolean(this.firstEggShopVisit);
            writeTable(out, this.soil);
            writeTable(out, this.seeds);
            writeTable(out, this.growth);
            writeInts(out, this.tool);
            writeTable(out, this.seedCounts);
            writeTable(out, this.foodCounts);
            writeTable(out, this.bondLevels);
            writeFlags(out, this.summoned);
            writeInts(out, this.growDays);
            writeFlags(out, this.grown);
            writeFlags(out, this.owned);
            writeFlags(out, this.eggOwned);
            out.writeBoolean(this.introPending);
            out.writeInt(this.rank);
            out.writeInt(this.difficulty);
            out.writeInt(this.entry);
            out.writeUTF(this.playerName);
            out.writeBoolean(this.storyPending);
            out.writeInt(this.level);
            out.writeInt(this.race);
            out.writeInt(this.phase);
            byte[] data = bytes.toByteArray();
            // The store holds one record, id 1.
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            if (store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Without a stored record every field keeps its value.
     */
    public final void load() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            byte[] data = store.getNumRecords() == 0 ? null : store.getRecord(1);
            store.closeRecordStore();
            if (data == null)
                return;
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            this.hasSaveData = in.readBoolean();
            this.musicOn = in.readBoolean();
            this.day = in.readInt();
            this.hour = in.readInt();
            this.spiritStones = in.readInt();
            this.divineStones = in.readInt();
            this.karma = in.readInt();
            readFlags(in, this.eggUnlocked);
            this.plantWaiting = in.readBoolean();
            this.trainingHint = in.readBoolean();
            this.firstSeedShopVisit = in.readBoolean();
            this.firstMirrorVisit = in.readBoolean();
            this.firstEggShopVisit = in.readBoolean();
            readTable(in, this.soil);
            readTable(in, this.seeds);
            readTable(in, this.growth);
            readInts(in, this.tool);
            readTable(in, this.seedCounts);
            readTable(in, this.foodCounts);
            readTable(in, this.bondLevels);
            readFlags(in, this.summoned);
            readInts(in, this.growDays);
            readFlags(in, this.grown);
            readFlags(in, this.owned);
            readFlags(in, this.eggOwned);
            this.introPending = in.readBoolean();
            this.rank = in.readInt();
            this.difficulty = in.readInt();
            this.entry = in.readInt();
            this.playerName = in.readUTF();
            this.storyPending = in.readBoolean();
            this.level = in.readInt();
            this.race = in.readInt();
            this.phase = in.readInt();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void writeFlags(DataOutputStream out, boolean[] values) throws IOException {
        for (int i = 0; i < values.length; i++)
            out.writeBoolean(values[i]);
    }

    private static void readFlags(DataInputStream in, boolean[] values) throws IOException {
        for (int i = 0; i < values.length; i++)
            values[i] = in.readBoolean();
    }

    private static void writeInts(DataOutputStream out, int[] values) throws IOException {
        for (int i = 0; i < values.length; i++)
            out.writeInt(values[i]);
    }

    private static void readInts(DataInputStream in, int[] values) throws IOException {
        for (int i = 0; i < values.length; i++)
            values[i] = in.readInt();
    }

    private static void writeTable(DataOutputStream out, int[][] rows) throws IOException {
        for (int i = 0; i < rows.length; i++)
            writeInts(out, rows[i]);
    }

    private static void readTable(DataInputStream in, int[][] rows) throws IOException {
        for (int i = 0; i < rows.length; i++)
            readInts(in, rows[i]);
    }
}
