/*
 * Reopens the front menu over a running game and chooses exit. It then checks that the MIDlet ends
 * with the gold written to the record store, and deletes the store so later starts begin fresh.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The front menu reopened over a running game: exit saves and ends the MIDlet. */
public class MenuTest extends Emulator {

    @Test
    public void exitFromTheReopenedMenuSavesAndEndsTheMidlet() throws Exception {
        Codec game = playing();
        assertEquals("no '更多游戏' entry for this project's key", 0, Spore2.state);
        game.save.gold = 77;
        game.mainMenu.open();
        waitFor("the menu shown", () -> Display.getDisplay(Spore2.instance).getCurrent() == menu);
        // play, about, exit: up from play wraps to exit
        menu.keyPressed(menu.getKeyCode(Canvas.UP));
        menu.keyPressed(Canvas.KEY_NUM5);
        // Spore2.canvas turning null is the sign here that the MIDlet has ended.
        waitFor("the MIDlet ended", () -> Spore2.canvas == null);
        assertFalse(game.running);
        RecordStore rs = RecordStore.openRecordStore(LevelData.STORE, false);
        assertNotNull(rs.getRecord(1));
        rs.closeRecordStore();
        assertEquals(77, LevelData.load().gold);
        RecordStore.deleteRecordStore(LevelData.STORE);
    }
}
