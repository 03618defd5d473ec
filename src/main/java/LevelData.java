/**
 * The saved progress: gold, unlocked parts, one-time flags, per-level counters and the stored
 * creature. Reached as game.save.
 */
class LevelData {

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

    void save() {
    }

    void storeCreature(PlayerUnit p) {
    }

    void restoreCreature(PlayerUnit p) {
    }

    void clear() {
    }
}
