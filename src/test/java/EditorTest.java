import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The creature editor opened from the nest, driven by keys and touches as the user does it. */
public class EditorTest extends Emulator {

    /**
     * Static, because the whole class shares one MIDlet and its one game canvas.
     */
    static Codec game;
    static int left, right, fire;

    @BeforeClass
    public static void openGame() throws Exception {
        waitFor("the menu's entries", () -> {
            // KEY_NUM5 is pressed again until the canvas exists, since an early press may reach
            // the menu before it is ready.
            if (Spore2.canvas == null) {
                menu.keyPressed(Canvas.KEY_NUM5);
            }
            return Spore2.canvas != null;
        });
        game = Spore2.canvas;
        // gameState 3 is play here, 2 the editor (see ready) and 1 the main menu (see the touch
        // test).
        waitFor("the game", () -> game.running && game.gameState == 3);
        left = game.getKeyCode(Canvas.LEFT);
        right = game.getKeyCode(Canvas.RIGHT);
        fire = game.getKeyCode(Canvas.FIRE);
    }

    @AfterClass
    public static void forgetTheSavedCreature() throws Exception {
        // Removes the store and the creature these tests saved in it.
        RecordStore.deleteRecordStore(LevelData.STORE);
    }

    static void touch(int x, int y) throws Exception {
        game.pointerPressed(x, y);
        game.pointerReleased(x, y);
        // A touch is a press and a release at one point, then a wait for the editor to be ready.
        ready();
    }

    /** Right n times. */
    static int[] rights(int n) {
        int[] r = new int[n];
        java.util.Arrays.fill(r, right);
        return r;
    }

    /** Arranged: a new body (torso 0, eyes) with one pair of legs, past the tutorial, standing in the nest. */
    static CreatureEditor openEditorWithNewBody() throws Exception {
        waitFor("play", () -> game.gameState == 3);
        // The game is paused and settled, so the reset and the level load do not run during a
        // frame.
        game.paused = true;
        settle();
        PlayerUnit p = game.player;
        p.reset(false);
        pastTutorial(game);
        game.loadLevel(0);
        // Stands the player in the nest; the touch test expects x 316 again after the game is
        // reopened.
        p.position = new Tween(316, 300);
        game.paused = false;
        return enterAtNest();
    }

    static void saveAndLeave() throws Exception {
        // Done, then yes: the creature is saved and play resumes.
        keys(Codec.SOFT_RIGHT, Codec.SOFT_RIGHT);
        assertEquals(3, game.gameState);
    }

    @Test
    public void aCreatureIsBuiltAtTheNestSavedAndRestored() throws Exception {
        waitFor("play", () -> game.gameState == 3);
        game.paused = true;
        settle();
        pastTutorial(game);
        game.loadLevel(0);
        game.paused = false;
        // walk right into the nest and press the action key there
        game.keyPressed(right);
        // A hover target of kind 30 is the nest.
        waitFor("the nest", () -> game.hoverTarget != null && game.hoverTarget.values[10] == 30);
        // Kept to check that leaving the editor puts back this same Tween.
        Tween inNest = game.player.position;
        CreatureEditor e = enterAtNest();
        game.keyReleased(right);
        assertEquals(2, game.gameState);
        assertSame(e.categoryMenu, e.menu);

        // Parts, Legs, the first variant: placed on the next free slot, confirmed until none is left
        e = keys(right, fire);
        // Nine steps right from Parts' first entry reach Legs.
        e = keys(rights(9));
        e = keys(fire);
        assertSame(e.legsMenu, e.menu);
        e = keys(fire);
        assertTrue(e.placing);
        // 256 is the legs type (bit 0x100 in partMask): the pastTutorial pair plus the pair being
        // placed.
        assertEquals(2, game.player.countPart(256));
        // Three slots in all; once they are full, placing ends.
        e = keys(fire, fire);
        assertFalse(e.placing);
        assertEquals(3, game.player.countPart(256));

        // back to the categories; Paint, the third colour
        e = keys(Codec.SOFT_LEFT, Codec.SOFT_LEFT, left, fire, right, right, fire);
        assertEquals(2, game.player.variant);
        // Parts, Body, the fourth torso: the legs move onto it
        e = keys(Codec.SOFT_LEFT, right, fire, fire, right, right, right, fire);
        assertEquals(3, game.player.facing);
        assertEquals(3, game.player.countPart(256));
        // a random creature: it gets the unlocked eyes and legs (nothing else is unlocked)
        e = keys(Codec.SOFT_LEFT, Codec.SOFT_LEFT, right, fire);
        assertSame(e.categoryMenu, e.menu);
        // 0x100 is the legs and 0x2 the eyes.
        assertEquals(0x102, game.player.partMask);
        // Parts, Eyes, remove: the eyes go
        e = keys(left, fire, right, right, fire, left, fire, fire);
        assertEquals(0x100, game.player.partMask);
        e = keys(Codec.SOFT_LEFT, Codec.SOFT_LEFT);
        assertSame(e.categoryMenu, e.menu);

        // done, yes: saved, and back in the level where the creature stood
        int[] built = parts(game.player);
        keys(Codec.SOFT_RIGHT);
        assertTrue(game.editor.messageShown);
        keys(Codec.SOFT_RIGHT);
        assertEquals(3, game.gameState);
        assertNull(game.editor);
        assertSame(inNest, game.player.position);

        // again at the nest: another colour, then undo all, yes: the saved creature comes back
        enterAtNest();
        // The last entry of parts() is the colour; adding 1 modulo 5 gives another of the five
        // colours, e.g. 2 gives 3.
        int other = (built[built.length - 1] + 1) % 5;
        keys(fire);
        e = keys(rights(other));
        e = keys(fire);
        assertEquals(other, game.player.variant);
        // Undo all, then yes, brings back the creature as saved, part by part.
        e = keys(Codec.SOFT_LEFT, right, right, right, fire, Codec.SOFT_RIGHT);
        assertArrayEquals(built, parts(game.player));
        saveAndLeave();
    }

    @Test
    public void placingWalksOverTakenSlotsAndEndsWhenNoSlotIsFree() throws Exception {
        CreatureEditor e = openEditorWithNewBody();
        // Parts, Legs, remove the only legs, then place new ones: they take the first free slot, 0
        e = keys(right, fire);
        e = keys(rights(9));
        e = keys(fire, left, fire, fire, right, fire);
        assertTrue(e.placing);
        MapData legs = e.selectedComponent;
        assertEquals(0, legs.slot);
        // walking forward and back moves them over the free slots
        keys(right);
        assertEquals(1, legs.slot);
        keys(left);
        assertEquals(0, legs.slot);
        // confirmed: the next pair goes to slot 1; walking back skips the taken 0 and wraps to 2
        e = keys(fire);
        legs = e.selectedComponent;
        assertEquals(1, legs.slot);
        keys(left);
        assertEquals(2, legs.slot);
        keys(right);
        assertEquals(1, legs.slot);
        // the third pair takes slot 2; then no slot is free and placing ends
        e = keys(fire);
        assertEquals(2, e.selectedComponent.slot);
        e = keys(fire);
        assertFalse(e.placing);
        assertEquals(3, game.player.countPart(256));
        e = keys(Codec.SOFT_LEFT, Codec.SOFT_LEFT);
        saveAndLeave();
    }

    @Test
    public void aSecondPoseAsksFirstAndYesRemovesTheOldPoseParts() throws Exception {
        // These unlocks are for this test only; the finally block locks them again, because the
        // first test expects only eyes and legs to be unlocked.
        game.save.unlockedParts[8][3] = 1;
        game.save.unlockedParts[7][0] = game.save.unlockedParts[7][2] = 1;
        try {
            poses();
        } finally {
            game.save.unlockedParts[8][3] = 0;
            game.save.unlockedParts[7][0] = game.save.unlockedParts[7][2] = 0;
        }
    }

    static void poses() throws Exception {
        CreatureEditor e = openEditorWithNewBody();
        // Spring legs (pose 2): the legs there switch to them, the added pair is cancelled
        e = keys(right, fire);
        e = keys(rights(9));
        e = keys(fire, right, right, fire, Codec.SOFT_LEFT);
        assertFalse(e.placing);
        assertEquals(2, game.player.pose);
        // the Healing shell (pose 1) asks first; no keeps the legs
        e = keys(Codec.SOFT_LEFT, left, fire, right, fire);
        assertTrue(e.messageShown);
        assertTrue(e.message, e.message.replace('\n', ' ').indexOf("Remove your Spring Legs?") >= 0);
        e = keys(Codec.SOFT_LEFT);
        assertFalse(e.messageShown);
        assertEquals(2, game.player.pose);
        // No shell bit (0x80) while the legs are kept.
        assertEquals(0, game.player.partMask & 0x80);
        // yes: the legs go and the shell is placed
        e = keys(fire, Codec.SOFT_RIGHT, fire);
        assertEquals(1, game.player.pose);
        // 0x80 shell plus 0x2 eyes; the legs bit 0x100 is gone.
        assertEquals(0x82, game.player.partMask);
        // back at the categories without legs, the editor asks for legs; yes opens the legs menu
        e = keys(Codec.SOFT_LEFT, Codec.SOFT_LEFT);
        assertTrue(e.messageShown);
        e = keys(Codec.SOFT_RIGHT);
        assertSame(e.legsMenu, e.menu);
        e = keys(fire, fire, Codec.SOFT_LEFT, Codec.SOFT_LEFT, Codec.SOFT_LEFT);
        saveAndLeave();
    }

    @Test
    public void touchesWorkLikeKeysAndBackFromTheCategoriesOpensTheMainMenu() throws Exception {
        CreatureEditor e = openEditorWithNewBody();
        Tween slot = e.slots[1];
        // slots hold fixed-point positions, so they are turned into pixels for the touch.
        touch(Codec.toPixel(slot.x), Codec.toPixel(slot.y));
        assertEquals(2, e.menuLevel);
        // The bottom-right corner acts as the right soft key and the bottom-left corner as the
        // left one.
        touch(Codec.screenWidth - 2, Codec.screenHeight - 2);
        assertTrue(e.messageShown);
        touch(2, Codec.screenHeight - 2);
        assertFalse(e.messageShown);
        e = keys(Codec.SOFT_LEFT);
        assertSame(e.categoryMenu, e.menu);
        keys(Codec.SOFT_LEFT);
        assertEquals(1, game.gameState);
        assertNull(game.editor);
        waitFor("the main menu", () -> Display.getDisplay(Spore2.instance).getCurrent() == menu);
        menu.keyPressed(Canvas.KEY_NUM5);
        waitFor("play again", () -> game.gameState == 3);
        // Reopening from the main menu keeps the player where the editor was entered.
        assertEquals(Codec.toFixed(316), game.player.position.x);
    }
}
