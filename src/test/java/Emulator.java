import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;

/**
 * Base of the tests that run the game: starts the MIDlet in MicroEmulator's headless mode inside
 * the test's JVM (one MIDlet a test class, each class in its own JVM), with no stored progress.
 */
public abstract class Emulator {

    static MenuCanvas menu;

    static void waitFor(String what, Callable<Boolean> done) throws Exception {
        // The condition is checked first, so one that already holds returns at once; otherwise it
        // is polled every 20 ms for up to 20 s.
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Waits until the game's clock has gone on by ms: that much play, however busy the machine. */
    static void play(Codec game, int ms) throws Exception {
        // Goes by the game's own clock, not the wall clock.
        long t = game.time;
        waitFor(ms + " ms of play", () -> game.time >= t + ms);
    }

    /** Waits until every game loop sleeps between frames: a frame begun before a pause is over. */
    static void settle() throws Exception {
        waitFor("the frame over", () -> {
            for (StackTraceElement[] s : Thread.getAllStackTraces().values()) {
                for (int i = 0; i < s.length; ++i) {
                    // A game loop counts as busy when Codec.run is on its stack and the frame
                    // above it is not sleep; at i 0, run itself is running.
                    if (s[i].getClassName().equals("Codec") && s[i].getMethodName().equals("run")
                            && (i == 0 || !s[i - 1].getMethodName().equals("sleep"))) {
                        return false;
                    }
                }
            }
            return true;
        });
    }

    @BeforeClass
    public static void startMidlet() throws Exception {
        // The emulator runs on its own thread, and the test waits for its menu instead. The 240 by
        // 320 device size sets the screen the touch tests aim at.
        new Thread(() -> org.microemu.app.Headless.main(new String[] {
            "--usesystemclassloader", "--resizableDevice", "240", "320", "Spore2"})).start();
        waitFor("the menu", () -> Spore2.instance != null
                && Display.getDisplay(Spore2.instance).getCurrent() instanceof MenuCanvas);
        menu = (MenuCanvas) Display.getDisplay(Spore2.instance).getCurrent();
        try {
            // a new player: no stored progress or creature
            RecordStore.deleteRecordStore(LevelData.STORE);
        } catch (Exception ex) {
        }
    }

    /** Chooses play in the menu (again until it is ready) and waits for the running game. */
    static Codec playing() throws Exception {
        waitFor("the menu's entries", () -> {
            if (Spore2.canvas == null) {
                menu.keyPressed(Canvas.KEY_NUM5);
            }
            return Spore2.canvas != null;
        });
        waitFor("the game", () -> Spore2.canvas != null && Spore2.canvas.running && Spore2.canvas.gameState == 3);
        return Spore2.canvas;
    }

    /** Arranged: a player past the tutorial, who has put a pair of legs on and seen level 1. */
    static void pastTutorial(Codec game) {
        PlayerUnit p = game.player;
        // Adds legs only when none are on, so a repeat call changes nothing.
        if ((p.partMask & 0x100) == 0) {
            p.loadPartSprites(256, 0);
            p.addPart(256, 0, 0);
            p.sortParts();
        }
        game.tutorialMode = false;
    }

    /** Presses and releases each key, waiting after each for the editor to be ready for the next. */
    static CreatureEditor keys(int... codes) throws Exception {
        Codec game = Spore2.canvas;
        for (int code : codes) {
            game.keyPressed(code);
            game.keyReleased(code);
            // Each key waits for the editor, so the next key never lands mid-step.
            ready();
        }
        return game.editor;
    }

    static void ready() throws Exception {
        Codec game = Spore2.canvas;
        // Also true outside the editor (gameState not 2), so keys() serves in play as well; &&
        // binds before ||.
        waitFor("the editor ready", () -> game.gameState != 2 || game.editor != null && !game.editor.busy
                && !game.editor.closing && game.editor.introStep == -1 && game.editor.openingStep == -1);
    }

    /** The action key in the nest (again while play goes on: a press can fall between frames). */
    static CreatureEditor enterAtNest() throws Exception {
        Codec game = Spore2.canvas;
        int fire = game.getKeyCode(Canvas.FIRE);
        waitFor("the editor", () -> {
            if (game.gameState == 3) {
                game.keyPressed(fire);
                game.keyReleased(fire);
            }
            return game.gameState == 2 && game.editor != null;
        });
        // With no codes, keys() only waits for the editor to be ready.
        return keys();
    }

    /** Type, variant, slot and layer of every part, then the torso and the colour. */
    static int[] parts(PlayerUnit p) {
        // Four ints a part, plus the torso and the colour: two parts make 10.
        int[] a = new int[p.parts.size() * 4 + 2];
        for (int i = 0; i < p.parts.size(); ++i) {
            MapData part = (MapData) p.parts.elementAt(i);
            a[i * 4] = part.type;
            a[i * 4 + 1] = part.variant;
            a[i * 4 + 2] = part.slot;
            a[i * 4 + 3] = part.layer;
        }
        a[a.length - 2] = p.facing;
        a[a.length - 1] = p.variant;
        return a;
    }
}
