import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 * The saved progress: gold, unlocked parts, one-time flags, per-level counters and the stored
 * creature. Reached as game.save. It lives in the MIDlet's record store STORE: record 1 holds the
 * progress (save), record 2 the creature (storeCreature); each ends with a checksum of its bytes.
 */
class LevelData {

    static final String STORE = "Spore2";

    /** Attack modes per level from level 2 on (Unit.chooseAttackMode); 3 is skipped there. */
    static int[][] attackPatterns = {
        {0, 1}, {1, 0, 2}, {0, 2, 1}, {2, 0, 1, 4}, {0, 1, 2, 4}, {1, 2, 0, 4}, {2, 4, 0, 1},
        {0, 4, 1, 2}, {4, 0, 2, 1}, {1, 4, 2, 0}, {2, 1, 4, 0}, {4, 2, 1, 0}, {0, 2, 4, 1},
        {1, 0, 4, 2}, {2, 4, 1, 0}, {4, 1, 0, 2}, {0, 1, 2, 4}
    };

    int[][] counts = new int[23][19];
    int[][] attrTable = new int[19][4];
    int[][] unlockedParts = new int[10][4];
    boolean[] flags = new boolean[32];
    int gold;
    boolean torchLit;
    boolean firstVisit = true;
    int bestChain;
    int[][] stats = new int[23][8];
    /** The editor's "new" marks (game.newPartFlags is this array). */
    int[][] newPartFlags = new int[10][4];
    /**
     * The stored creature: torso (facing), colour (variant), eye colour (attachIndex), then type,
     * variant, slot and layer of each part; null when none is stored.
     */
    int[] creature;

    /**
     * This order is the record layout that save writes and load reads. Changing the order or any
     * table's size makes older records fail to load: a short record throws, and a long one leaves
     * bytes over.
     */
    private int[][][] tables() {
        return new int[][][] {counts, attrTable, unlockedParts, stats, newPartFlags};
    }

    /** Writes the progress (everything but the creature) to record 1. */
    void save() {
        // Record 1 layout: gold, bestChain, two booleans, 32 flag bytes, then each table row by
        // row as ints. That is 42 + 4 × (437 + 76 + 40 + 184 + 40) = 3150 bytes, plus the 4-byte
        // checksum.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(gold);
            out.writeInt(bestChain);
            out.writeBoolean(torchLit);
            out.writeBoolean(firstVisit);
            for (int i = 0; i < flags.length; ++i) {
                out.writeBoolean(flags[i]);
            }
            int[][][] t = tables();
            for (int i = 0; i < t.length; ++i) {
                for (int j = 0; j < t[i].length; ++j) {
                    for (int k = 0; k < t[i][j].length; ++k) {
                        out.writeInt(t[i][j][k]);
                    }
                }
            }
        } catch (IOException ex) {
        }
        write(1, bytes);
    }

    /**
     * The stored progress and creature, or null when the progress record is missing or damaged
     * (a damaged creature record only leaves creature null).
     */
    static LevelData load() {
        DataInputStream in = read(1);
        if (in == null) {
            return null;
        }
        LevelData d = new LevelData();
        try {
            d.gold = in.readInt();
            d.bestChain = in.readInt();
            d.torchLit = in.readBoolean();
            d.firstVisit = in.readBoolean();
            for (int i = 0; i < d.flags.length; ++i) {
                d.flags[i] = in.readBoolean();
            }
            int[][][] t = d.tables();
            for (int i = 0; i < t.length; ++i) {
                for (int j = 0; j < t[i].length; ++j) {
                    for (int k = 0; k < t[i][j].length; ++k) {
                        t[i][j][k] = in.readInt();
                    }
                }
            }
            // Bytes left over mean the record was written with a different layout, so it counts as
            // no save at all.
            if (in.available() != 0) {
                return null;
            }
            in = read(2);
            if (in != null && in.available() > 0) {
                // Each value was written as a 2-byte short, so a 46-byte body holds 23 values.
                // Only values in the short range come back unchanged.
                d.creature = new int[in.available() / 2];
                for (int i = 0; i < d.creature.length; ++i) {
                    d.creature[i] = in.readShort();
                }
            }
        } catch (IOException ex) {
            return null;
        }
        return d;
    }

    /**
     * Keeps p as the stored creature and writes it to record 2, and the progress with it (so the
     * editor's save keeps both even when the emulator's window is closed without destroyApp).
     */
    void storeCreature(PlayerUnit p) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Three header values plus four per part, so 5 parts give 23 ints, written as 46 bytes.
        creature = new int[3 + 4 * p.parts.size()];
        creature[0] = p.facing;
        creature[1] = p.variant;
        creature[2] = p.attachIndex;
        for (int i = 0; i < p.parts.size(); ++i) {
            MapData part = (MapData) p.parts.elementAt(i);
            creature[3 + 4 * i] = part.type;
            creature[4 + 4 * i] = part.variant;
            creature[5 + 4 * i] = part.slot;
            creature[6 + 4 * i] = part.layer;
        }
        try {
            for (int i = 0; i < creature.length; ++i) {
                out.writeShort(creature[i]);
            }
        } catch (IOException ex) {
        }
        write(2, bytes);
        save();
    }

    /**
     * Puts the stored creature on p, which reset(true) has emptied: torso and colours, then each
     * part with its sprites (an eye's colour, its layer, is set before its sprite loads).
     */
    void restoreCreature(PlayerUnit p) {
        if (creature == null) {
            return;
        }
        p.facing = creature[0];
        p.variant = creature[1];
        p.loadPartSprites(-1, p.facing);
        // The test i + 3 < length reads only complete groups of four, so an incomplete group at
        // the end is ignored.
        for (int i = 3; i + 3 < creature.length; i += 4) {
            if (creature[i + 3] > -1) {
                p.attachIndex = creature[i + 3];
            }
            p.loadPartSprites(creature[i], creature[i + 1]);
            p.addPart(creature[i], creature[i + 1], creature[i + 2], creature[i + 3]);
        }
        // The stored eye colour is applied last and replaces whatever the parts' layers set while
        // loading.
        p.attachIndex = creature[2];
        p.collisionRadius = Math.max(p.game.torsoBody.sheet.widths[0] >> 1, p.game.torsoBody.sheet.heights[0] >> 1);
    }

    void clear() {
        creature = null;
    }

    /**
     * Each byte is signed and overflow wraps. An empty array gives 0, and {1, 2} gives (0·31 +
     * 1)·31 + 2 = 33.
     */
    private static int checksum(byte[] b, int n) {
        int sum = 0;
        for (int i = 0; i < n; ++i) {
            sum = sum * 31 + b[i];
        }
        return sum;
    }

    /** Writes the bytes and their checksum as record id, adding the records before it if needed. */
    private static void write(int id, ByteArrayOutputStream bytes) {
        try {
            byte[] b = bytes.toByteArray();
            // The checksum covers only the bytes taken before it. It is appended to the same
            // stream, so b is taken again with the 4 extra bytes.
            new DataOutputStream(bytes).writeInt(checksum(b, b.length));
            b = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            try {
                // setRecord needs the id to exist, and record ids are handed out in order from 1.
                // Writing record 2 into a new store first adds empty records 1 and 2.
                while (rs.getNextRecordID() <= id) {
                    rs.addRecord(b, 0, 0);
                }
                rs.setRecord(id, b, 0, b.length);
            } finally {
                // Closing in finally keeps each open paired with a close even when adding or
                // setting fails.
                rs.closeRecordStore();
            }
        } catch (Exception ex) {
            System.out.println("save: " + ex);
        }
    }

    /** Record id without its checksum, or null when it is missing or the checksum does not match. */
    private static DataInputStream read(int id) {
        try {
            // false: a missing store throws, and read gives null instead of creating an empty
            // store.
            RecordStore rs = RecordStore.openRecordStore(STORE, false);
            try {
                byte[] b = rs.getRecord(id);
                // n is negative for records under 4 bytes, such as the empty ones write adds, so
                // those read as missing.
                int n = b.length - 4;
                if (n >= 0 && new DataInputStream(new ByteArrayInputStream(b, n, 4)).readInt() == checksum(b, n)) {
                    return new DataInputStream(new ByteArrayInputStream(b, 0, n));
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception ex) {
        }
        return null;
    }
}
