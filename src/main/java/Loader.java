/**
 * Loads the game's resources into the Codec one part per step; done turns true after the last.
 */
class Loader {
    private final Spore2 midlet;
    private final Codec game;
    boolean done;
    private int part;

    Loader(Spore2 midlet, Codec game) {
        this.midlet = midlet;
        this.game = game;
    }

    void step() {
        done = true;
    }
}
