package firm.lay;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The game's own state and its save. save writes every field to the record store STORE_NAME,
 * loadGame reads them back in the same order, and resetData starts a new game. The constructor
 * starts from a new game and then loads the save, if there is one.
 */
public final class GameState {
    private static final String STORE_NAME = "firmlay-state";

    // Sound setting; kept by resetData.
    public boolean playMusic = true;

    // Day 1..300 and hour 8..18.
    public int turn;
    public int hour;

    // The 4x4 plot. cellState: 0 bare, 1 weeds, 2 tilled, 3 watered, 4 stones; cellSeed: the
    // seed sown (1..6, 0 none); cellTimer: days grown.
    public int[][] cellState = new int[4][4];
    public int[][] cellSeed = new int[4][4];
    public int[][] cellTimer = new int[4][4];
    // tool[0] is the tool in hand, 0..3.
    public int[] tool = new int[1];
    // Per seed: [0] its id (i + 1), [1] the stock.
    public int[][] seedCounts = new int[6][2];
    // Per food: [0] the stock, [1] 1 while the spirit's table holds one.
    public int[][] foodCounts = new int[6][2];

    // Per spirit: [0] moral value, [1] intimacy 0..100.
    public int[][] bondLevels = new int[6][2];
    // Per spirit: grown, hatching, days hatched, egg held.
    public boolean[] captured = new boolean[6];
    public boolean[] hatching = new boolean[6];
    public int[] hatchDays = new int[6];
    public boolean[] eggHeld = new boolean[6];
    // Per egg-shop slot (spirits 1..5): on sale, bought.
    public boolean[] eggOnSale = new boolean[5];
    public boolean[] eggBought = new boolean[5];

    // Spirit stones, five-colour stones and the world's karma.
    public int spiritStones;
    public int crystals;
    public int goodEvil;

    // A wild plant waits on the hill.
    public boolean plantWaiting;
    // First-time prompts still to show: practice, seed shop, egg shop, mirror.
    public boolean practiceHint;
    public boolean firstSeedShopVisit;
    public boolean firstEggShopVisit;
    public boolean firstMirrorVisit;

    // A game exists to continue.
    public boolean hasSave;
    // The story is pending: continue goes to it rather than the farm.
    public boolean storyPending;
    // Story position: chapter, its current row, the last scene item.
    public int chapterId;
    public int chapterIndex;
    public int sceneItem;
    // Put in place of %char% in the story text.
    public String characterName = "";
    // The chapter's opening fade is still to play.
    public boolean introPending;
    // Character creation: the choice 0..4 of each of its three rows; row 1 is the race.
    public int[] traits = new int[3];

    public GameState(GameCanvas game) {
        this.resetData();
        this.loadGame();
    }

    /**
     * Starts a new game: day 1 at 8:00 on a bare plot, chapter 1 from its first row, no save yet.
     */
    public final void resetData() {
        this.turn = 1;
        this.hour = 8;
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                this.cellState[row][col] = 0;
                this.cellSeed[row][col] = 0;
                this.cellTimer[row][col] = 0;
            }
        }
        this.tool[0] = 0;
        for (int i = 0; i < 6; i++) {
            this.seedCounts[i][0] = i + 1;
            this.seedCounts[i][1] = 0;
            this.foodCounts[i][0] = 0;
            this.foodCounts[i][1] = 0;
            this.bondLevels[i][0] = 0;
            this.bondLevels[i][1] = 0;
            this.captured[i] = false;
            this.hatching[i] = false;
            this.hatchDays[i] = 0;
            this.eggHeld[i] = false;
        }
        for (int i = 0; i < 5; i++) {
            this.eggOnSale[i] = false;
            this.eggBought[i] = false;
        }
        // Slot 0 is on sale from day 1; the day-end check for day 1 runs only after the day has
        // already advanced past it.
        this.eggOnSale[0] = true;
        this.spiritStones = 0;
        this.crystals = 0;
        this.goodEvil = 0;
        this.plantWaiting = false;
        this.practiceHint = true;
        this.firstSeedShopVisit = true;
        this.firstEggShopVisit = true;
        this.firstMirrorVisit = true;
        this.hasSave = false;
        this.storyPending = false;
        this.chapterId = 1;
        // Row 0 is the chapter's baseline, never shown; the story starts at row 1.
        this.chapterIndex = 1;
        this.sceneItem = 0;
        this.characterName = "";
        this.introPending = true;
        for (int i = 0; i < 3; i++) {
            this.traits[i] = 0;
        }
    }

    /**
     * Saves the game to the record store.
     */
    public final void save() {
        // A game exists from the time character creation starts the story; after that it stays.
        if (this.storyPending) {
            this.hasSave = true;
        }
        RecordStore store = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(this.playMusic);
            out.writeInt(this.turn);
            out.writeInt(this.hour);
            GameState.writeTable(out, this.cellState);
            GameState.writeTable(out, this.cellSeed);
            GameState.writeTable(out, this.cellTimer);
            GameState.writeInts(out, this.tool);
            GameState.writeTable(out, this.seedCounts);
            GameState.writeTable(out, this.foodCounts);
            GameState.writeTable(out, this.bondLevels);
            GameState.writeFlags(out, this.captured);
            GameState.writeFlags(out, this.hatching);
            GameState.writeInts(out, this.hatchDays);
            GameState.writeFlags(out, this.eggHeld);
            GameState.writeFlags(out, this.eggOnSale);
            GameState.writeFlags(out, this.eggBought);
            out.writeInt(this.spiritStones);
            out.writeInt(this.crystals);
            out.writeInt(this.goodEvil);
            out.writeBoolean(this.plantWaiting);
            out.writeBoolean(this.practiceHint);
            out.writeBoolean(this.firstSeedShopVisit);
            out.writeBoolean(this.firstEggShopVisit);
            out.writeBoolean(this.firstMirrorVisit);
            out.writeBoolean(this.hasSave);
            out.writeBoolean(this.storyPending);
            out.writeInt(this.chapterId);
            out.writeInt(this.chapterIndex);
            out.writeInt(this.sceneItem);
            out.writeUTF(this.characterName);
            out.writeBoolean(this.introPending);
            GameState.writeInts(out, this.traits);
            out.flush();
            byte[] data = bytes.toByteArray();

            // The store holds one record, the first added, so its id is 1.
            store = RecordStore.openRecordStore(STORE_NAME, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            GameState.close(store);
        }
    }

    /**
     * Reads the save back in the order save wrote it; with no save nothing changes.
     */
    public final void loadGame() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(STORE_NAME, false);
            if (store.getNumRecords() == 0) {
                return;
            }
            byte[] data = store.getRecord(1);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            this.playMusic = in.readBoolean();
            this.turn = in.readInt();
            this.hour = in.readInt();
            GameState.readTable(in, this.cellState);
            GameState.readTable(in, this.cellSeed);
            GameState.readTable(in, this.cellTimer);
            GameState.readInts(in, this.tool);
            GameState.readTable(in, this.seedCounts);
            GameState.readTable(in, this.foodCounts);
            GameState.readTable(in, this.bondLevels);
            GameState.readFlags(in, this.captured);
            GameState.readFlags(in, this.hatching);
            GameState.readInts(in, this.hatchDays);
            GameState.readFlags(in, this.eggHeld);
            GameState.readFlags(in, this.eggOnSale);
            GameState.readFlags(in, this.eggBought);
            this.spiritStones = in.readInt();
            this.crystals = in.readInt();
            this.goodEvil = in.readInt();
            this.plantWaiting = in.readBoolean();
            this.practiceHint = in.readBoolean();
            this.firstSeedShopVisit = in.readBoolean();
            this.firstEggShopVisit = in.readBoolean();
            this.firstMirrorVisit = in.readBoolean();
            this.hasSave = in.readBoolean();
            this.storyPending = in.readBoolean();
            this.chapterId = in.readInt();
            this.chapterIndex = in.readInt();
            this.sceneItem = in.readInt();
            this.characterName = in.readUTF();
            this.introPending = in.readBoolean();
            GameState.readInts(in, this.traits);
        } catch (RecordStoreNotFoundException e) {
            // No save yet.
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            GameState.close(store);
        }
    }

    private static void writeTable(DataOutputStream out, int[][] table) throws java.io.IOException {
        for (int i = 0; i < table.length; i++) {
            GameState.writeInts(out, table[i]);
        }
    }

    private static void writeInts(DataOutputStream out, int[] values) throws java.io.IOException {
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }

    private static void writeFlags(DataOutputStream out, boolean[] flags) throws java.io.IOException {
        for (int i = 0; i < flags.length; i++) {
            out.writeBoolean(flags[i]);
        }
    }

    private static void readTable(DataInputStream in, int[][] table) throws java.io.IOException {
        for (int i = 0; i < table.length; i++) {
            GameState.readInts(in, table[i]);
        }
    }

    private static void readInts(DataInputStream in, int[] values) throws java.io.IOException {
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
    }

    private static void readFlags(DataInputStream in, boolean[] flags) throws java.io.IOException {
        for (int i = 0; i < flags.length; i++) {
            flags[i] = in.readBoolean();
        }
    }

    private static void close(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
}
