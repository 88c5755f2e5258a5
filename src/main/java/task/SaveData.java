/*
 * Persists a player name and two integers in a single record of an RMS record store, packed into a
 * byte buffer. The constructor loads the record. If the store does not exist, loadRecord writes
 * defaults (savedIndex from game.startIndex, progress 0), and the fields keep those values. Writes
 * and reads share the position cursor, which save and loadRecord reset to 0. The layout is a
 * length-prefixed string followed by savedIndex and progress, each as four little-endian bytes.
 */
package task;

import javax.microedition.rms.RecordStore;

/**
 * Save data management.
 */
public final class SaveData {

    public String playerName = "0";
    public int savedIndex = 1;
    public int progress = 0;

    public StartScreen game;
    private byte[] buffer;
    private RecordStore recordStore;
    private int position;

    public SaveData(StartScreen game) {
        this.game = game;
        buffer = new byte[1000];
        try {
            loadData();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while parsing a stored record removes the whole store, so the next
            // SaveData built falls back to defaults.
            deleteRecord();
        }
    }

    private void loadData() {
        if (loadRecord()) {
            playerName = readString();
            savedIndex = readInt();
            progress = readInt();
        }
    }

    public final void save() {
        position = 0;
        writeString(playerName);
        writeInt(this.savedIndex);
        writeInt(progress);
        writeRecord();
    }

    private void writeByte(byte value) {
        buffer[position] = value;
        position++;
    }

    // Little-endian
    private void writeInt(int value) {
        // 300 is stored as 44, 1, 0, 0. The masks and shifts pick out each byte before it is
        // narrowed to byte.
        writeByte((byte)(value & 255));
        writeByte((byte)((value & 65280) >> 8));
        writeByte((byte)((16711680 & value) >> 16));
        writeByte((byte)((value & -16777216) >> 24));
    }

    private void writeString(String value) {
        byte[] bytes = null;
        try {
            bytes = value.getBytes();
        } catch (Exception ignored) {}
        // The name's encoded bytes, plus 12 bytes for its length and the two integers, must fit in
        // the buffer, or writeByte runs past its end.
        writeInt(bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            writeByte(bytes[i]);
        }
    }

    private void writeRecord() {
        try {
            // The store is deleted and recreated so the new record is the first one, with record
            // ID 1, which loadRecord reads back. A failed delete when no store exists is only
            // logged.
            RecordStore.deleteRecordStore("MET_CHARGE_FEE2");
        } catch (Exception e) {
            System.out.println("DELETE: " + e);
        }
        try {
            recordStore = RecordStore.openRecordStore("MET_CHARGE_FEE2", true);
            // Writes the whole buffer, including the unused bytes past position.
            recordStore.addRecord(buffer, 0, buffer.length);
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (Exception e) {
            System.out.println("SAVE: " + e);
        }
    }

    private byte readByte() {
        return buffer[position++];
    }

    private int readInt() {
        // Masks are needed because bytes are signed: a byte of -1 would otherwise extend to all
        // ones and wipe the higher bytes. The four reads run left to right, lowest byte first.
        return (readByte() & 255) | (readByte() << 8 & 65280) | (readByte() << 16 & 16711680) | (readByte() << 24 & -16777216);
    }

    private String readString() {
        byte[] bytes = new byte[readInt()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = readByte();
        }
        try {
            return new String(bytes);
        } catch (Exception e) {
            return null;
        }
    }

    private boolean loadRecord() {
        try {
            recordStore = RecordStore.openRecordStore("MET_CHARGE_FEE2", false);
            // getRecord replaces the buffer, so later saves write into a buffer the same length as
            // the stored record.
            buffer = recordStore.getRecord(1);
            recordStore.closeRecordStore();
            recordStore = null;
            position = 0;
            return true;
        } catch (Exception e) {
            // Opening fails when no store exists yet, because create is false. Defaults are then
            // saved at once, and returning false tells loadData to keep the field defaults.
            savedIndex = game.startIndex;
            progress = 0;
            save();
            position = 0;
            return false;
        }
    }

    private static void deleteRecord() {
        try {
            RecordStore.deleteRecordStore("MET_CHARGE_FEE2");
        } catch (Exception ignored) {}
        System.out.println("RMS deleted successfully!");
    }
}
