import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;

/** Starts the MIDlet in MicroEmulator (headless, in this JVM) and goes from the menu into play. */
public class GameStartTest {

    static MenuCanvas menu;

    static void waitFor(String what, java.util.concurrent.Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    @BeforeClass
    public static void startMidlet() throws Exception {
        new Thread(() -> org.microemu.app.Headless.main(new String[] {
            "--usesystemclassloader", "--resizableDevice", "240", "320", "Spore2"})).start();
        waitFor("the menu", () -> Spore2.instance != null
                && Display.getDisplay(Spore2.instance).getCurrent() instanceof MenuCanvas);
        menu = (MenuCanvas) Display.getDisplay(Spore2.instance).getCurrent();
    }

    @Test
    public void menuLeadsIntoLevelZeroAndTheArrowKeysMoveTheCreature() throws Exception {
        Thread.sleep(300);
        menu.keyPressed(Canvas.KEY_NUM5);
        waitFor("the game", () -> Spore2.canvas != null && Spore2.canvas.running && Spore2.canvas.gameState == 3);
        Codec game = Spore2.canvas;
        assertEquals(0, game.currentLevel);
        assertNotNull(game.player);
        assertTrue(Display.getDisplay(Spore2.instance).getCurrent() == game);
        int x = game.player.position.x;
        int right = game.getKeyCode(Canvas.RIGHT);
        game.keyPressed(right);
        Thread.sleep(600);
        game.keyReleased(right);
        assertTrue("moved right: " + x + " -> " + game.player.position.x, game.player.position.x > x + Codec.toFixed(10));
    }
}
