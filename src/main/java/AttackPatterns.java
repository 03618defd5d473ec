/**
 * Timing tables of the attacks and the names of the sound tracks.
 */
interface AttackPatterns {

    /** ms per frame of each Turret2 clip and frame; copied over the sprite's own table. */
    int[][] patterns = {
        {120, 120, 120, 120, 120, 120, 120, 120},
        {90, 90, 90, 90, 90, 90, 90, 90},
        {150, 150, 150, 150, 150, 150, 150, 150},
        {100, 100, 100, 100, 100, 100, 100, 100}
    };

    /** ms a Chaser2 waits before its dash, by its kind (0..2). */
    int[] delays = {900, 700, 500};

    /** Track file names: "/" + name + ".mid"; 0..4 are the jingles of setMusic. */
    String[] trackNames = {
        "jingle0", "jingle1", "jingle2", "jingle3", "jingle4", "blast", "track6", "track7",
        "track8", "track9", "track10", "track11", "track12", "track13", "track14", "track15",
        "stun", "death", "track18", "heal", "track20", "track21", "track22", "track23", "track24",
        "track25", "track26", "torch"
    };
}
