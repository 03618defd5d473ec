import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** A new player's first visit to the nest: the editor's tutorial puts legs on, and they are stored. */
public class TutorialTest extends Emulator {

    /** The text of the message the editor shows, or null. */
    static String shown(CreatureEditor e) {
        // The editor's message may hold line breaks; they become spaces before the text is
        // compared with the texts table.
        return e.messageShown ? e.message.replace('\n', ' ') : null;
    }

    @Test
    public void aNewCreatureGetsItsLegsThroughTheHintsAndIsStoredWithThem() throws Exception {
        Codec game = playing();
        String[] texts = game.texts;
        int right = game.getKeyCode(Canvas.RIGHT);
        int fire = game.getKeyCode(Canvas.FIRE);
        game.keyPressed(right);
        waitFor("the nest", () -> game.hoverTarget != null && game.hoverTarget.values[10] == 30);
        // RIGHT is still held when the nest is entered and is released only afterwards.
        CreatureEditor e = enterAtNest();
        game.keyReleased(right);
        assertEquals(texts[181], shown(e));
        assertSame(e.categoryMenu, e.menu);
        // fillCount + maskCount give the cursor index; 1 is the Parts entry.
        assertEquals("the cursor on Parts", 1, e.menu.fillCount + e.menu.maskCount);
        // keys returns the editor after sending the presses.
        assertEquals(texts[182], shown(keys(fire, fire)));
        assertEquals(texts[183], shown(keys(fire, fire)));
        e = keys(fire, fire);
        assertTrue(e.placing);
        assertEquals(texts[184], shown(e));
        // the arrows move the legs while the hint waits; the action key attaches them and answers it
        int slot = e.selectedComponent.slot;
        keys(right);
        // The arrows move the legs to another slot but leave the hint in place.
        assertTrue(slot != e.selectedComponent.slot);
        assertEquals(texts[184], shown(e));
        assertEquals(texts[185], shown(keys(fire)));
        assertEquals(texts[186], shown(keys(fire, fire)));
        // Soft right leaves the editor and shows texts[164]; the next soft right returns to play.
        assertEquals(texts[164], shown(keys(fire, Codec.SOFT_RIGHT)));
        keys(Codec.SOFT_RIGHT);

        assertEquals(3, game.gameState);
        assertFalse((game.player.partMask & 0x100) == 0);
        int[] stored = LevelData.load().creature;
        int legs = 0;
        // The stored creature uses 4 ints per part with the part bit at index 3; 256 is legs.
        for (int i = 3; i < stored.length; i += 4) {
            legs += stored[i] == 256 ? 1 : 0;
        }
        assertEquals("two pairs of legs stored", 2, legs);
    }
}
