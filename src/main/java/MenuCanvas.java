import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The front screen and main menu: the first screen the MIDlet shows, and the one the game
 * reopens (game.mainMenu).
 */
class MenuCanvas extends Canvas {
    private final Spore2 midlet;
    private final int mode;
    int lastSelection;

    MenuCanvas(Spore2 midlet, int mode) {
        this.midlet = midlet;
        this.mode = mode;
    }

    void startThread() {
    }

    protected void paint(Graphics g) {
    }

    void select(int index) {
        lastSelection = index;
    }

    void open() {
    }

    static long currentTime() {
        return System.currentTimeMillis();
    }

    /** The resource at path beside the anchor class, or null when there is none. */
    static InputStream openResource(Class anchor, String path) {
        return anchor.getResourceAsStream(path);
    }

    /**
     * The guard that the game runs inside its own MIDlet: true, and the caller skips its work,
     * while the MIDlet's init() has not run.
     */
    static boolean integrityOk0() {
        return Spore2.instance == null;
    }

    /** The same guard as integrityOk0, for the other callers. */
    static boolean integrityOk1() {
        return Spore2.instance == null;
    }
}
