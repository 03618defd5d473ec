/*
 * Checks that a started game reaches play in level 0 and that keys and touches reach the creature.
 * Each test takes the running Codec from playing(), drives it through the canvas's own input
 * handlers and polls its fields with waitFor. Tests that set state directly first pause the game
 * and call settle(), and unpause it at the end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Test;

/** Starts the MIDlet in MicroEmulator (headless, in this JVM) and goes from the menu into play. */
public class GameStartTest extends Emulator {

    @Test
    public void menuLeadsIntoLevelZeroAndTheArrowKeysMoveTheCreature() throws Exception {
        Codec game = playing();
        assertEquals(0, game.currentLevel);
        assertNotNull(game.player);
        waitFor("the game canvas shown", () -> Display.getDisplay(Spore2.instance).getCurrent() == game);
        int x = game.player.position.x;
        // keyPressed takes a device key code, so the RIGHT action is first mapped through
        // getKeyCode.
        int right = game.getKeyCode(Canvas.RIGHT);
        game.keyPressed(right);
        try {
            // Ten pixels converted to the fixed-point units of position, so a slight drift does
            // not count as a move.
            waitFor("moved right from " + x, () -> game.player.position.x > x + Codec.toFixed(10));
        } finally {
            game.keyReleased(right);
        }
    }

    @Test
    public void aTouchHeldBesideTheCreatureSteersItThatWayUntilReleased() throws Exception {
        Codec game = playing();
        waitFor("the game canvas shown", () -> Display.getDisplay(Spore2.instance).getCurrent() == game);
        int x = game.player.position.x;
        // Screen pixels are the world position minus the camera, converted from fixed point.
        // Adding 60 places the touch 60 pixels right of the creature, on its row.
        int sx = Codec.toPixel(x - game.camera.x) + 60;
        int sy = Codec.toPixel(game.player.position.y - game.camera.y);
        game.pointerPressed(sx, sy);
        try {
            waitFor("moved right from " + x, () -> game.player.position.x > x + Codec.toFixed(10));
        } finally {
            game.pointerReleased(sx, sy);
        }
        // Touch steering leaves no bit set in keysHeld.
        assertEquals(0, game.keysHeld);
        waitFor("the speed falling to its least", () -> game.player.speed == GameTables.MIN_SPEED);
    }

    @Test
    public void loaderFillsTheGameAndTheLevelFileIsRead() throws Exception {
        Codec game = playing();
        assertTrue(game.texts.length >= 274);
        assertEquals(23, game.unitStats.length);
        assertEquals(9, game.partCatalog.length);
        assertTrue(game.projectiles.length >= 2);
        assertEquals("a new creature: torso and eyes, no legs", 0x2, game.player.partMask);
        assertTrue("tutorial mode for a new player", game.tutorialMode);
        assertNotNull(game.save);
        game.paused = true;
        settle();
        game.loadLevel(0);
        assertEquals(8, game.hotspots.size());
        assertEquals(8, game.mapObjects.length);
        // values[1] is the spot's left x and values[3] its width, as the fire check in
        // LevelPlayTest reads them, so this spot spans x 120 to 140.
        SpriteState circle = game.mapObjects[4];
        assertEquals(1, circle.values[0]);
        assertEquals(120, circle.values[1]);
        assertEquals(20, circle.values[3]);
        assertEquals(Codec.toFixed(240), game.player.position.x);
        assertEquals(Codec.toFixed(300), game.player.position.y);
        game.paused = false;
    }

    @Test
    public void keysMapToTheBitsAndCodesThePlayerReads() throws Exception {
        Codec game = playing();
        game.paused = true;
        settle();
        // keyBit gives each key its bit in the held mask, for example FIRE 0x1000 and 5 0x20.
        assertEquals(0x1000, game.keyBit(game.getKeyCode(Canvas.FIRE)));
        assertEquals(0x20, game.keyBit(Canvas.KEY_NUM5));
        assertEquals(0x4, game.keyBit(Canvas.KEY_NUM2));
        assertEquals(0x100, game.keyBit(Canvas.KEY_NUM6));
        assertEquals(0x80, game.keyBit(Canvas.KEY_POUND));
        int up = game.getKeyCode(Canvas.UP);
        game.keyPressed(up);
        // A direction key is stored as its game action, while number and soft keys keep their raw
        // code.
        assertEquals(Canvas.UP, game.keyCode);
        assertEquals(0x2000, game.keysHeld & 0x2000);
        game.keyReleased(up);
        assertEquals(0, game.keysHeld & 0x2000);
        game.keyPressed(Canvas.KEY_NUM8);
        assertEquals(Canvas.KEY_NUM8, game.keyCode);
        game.keyReleased(Canvas.KEY_NUM8);
        game.keyPressed(Codec.SOFT_LEFT);
        assertEquals(-6, game.keyCode);
        game.keyReleased(Codec.SOFT_LEFT);
        // Cleared so that presses made while paused are not acted on once play resumes.
        game.keysPressed = 0;
        game.paused = false;
    }
}
