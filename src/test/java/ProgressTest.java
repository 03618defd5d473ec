/*
 * Checks what outlives a restart of the MIDlet: progress and the built creature kept in the record
 * store, and the defaults used when records are damaged or missing. It also checks that pause and
 * resume stop and restart the clock and the music. Each restart goes through nextStart, after the
 * previous game has been stopped or destroyed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;

import org.junit.Test;

/** Progress and creature kept in the record store across starts; pause and resume. */
public class ProgressTest extends Emulator {

    /** The next start of the game, as Spore2.startGame does it: a new canvas filled by the Loader, then run. */
    static Codec nextStart() {
        Codec game = new Codec(Spore2.instance);
        Spore2.canvas = game;
        Loader loader = new Loader(Spore2.instance, game);
        // The Loader is stepped on this thread until done, so the game is filled before its thread
        // runs.
        while (!loader.done) {
            loader.step();
        }
        Display.getDisplay(Spore2.instance).setCurrent(game);
        new Thread(game).start();
        return game;
    }

    @Test
    public void goldPartsAndTheCreatureSurviveExitAndTheNextStart() throws Exception {
        Codec game = playing();
        // Stopped and settled first, so the running game does not change the save while the test
        // sets it below.
        game.stopGame();
        settle();
        game.save.gold = 4321;
        game.save.unlockedParts[3][0] = game.save.unlockedParts[3][2] = 1;
        game.newPartFlags[3][2] = 1;
        game.save.flags[7] = true;
        game.save.bestChain = 9;
        game.save.firstVisit = false;
        // a creature built as the editor builds one: torso 4, colour 2, eyes of colour 5, legs, mouth
        PlayerUnit p = game.player;
        p.reset(true);
        p.facing = 4;
        p.variant = 2;
        // Each part's sprites are loaded before addPart attaches that part, and rebuild is called
        // last.
        p.loadPartSprites(-1, 4);
        p.attachIndex = 5;
        p.loadPartSprites(2, 1);
        p.addPart(2, 1, 0, 5);
        p.loadPartSprites(256, 2);
        p.addPart(256, 2, 0);
        p.loadPartSprites(8, 1);
        p.addPart(8, 1, 0);
        p.rebuild();
        int[] built = parts(p);

        // The next start can see these values only if destroyApp(true) stored them.
        Spore2.instance.destroyApp(true);
        Codec next = nextStart();

        assertEquals(4321, next.save.gold);
        assertArrayEquals(new int[] {1, 0, 1, 0}, next.save.unlockedParts[3]);
        // Part 8 was left untouched, so it keeps the fresh default {1, 1, 0, 0}.
        assertArrayEquals(new int[] {1, 1, 0, 0}, next.save.unlockedParts[8]);
        assertEquals(1, next.newPartFlags[3][2]);
        assertTrue(next.save.flags[7]);
        assertEquals(9, next.save.bestChain);
        assertFalse(next.save.firstVisit);
        PlayerUnit q = next.player;
        assertEquals(4, q.facing);
        assertEquals(2, q.variant);
        assertEquals(5, q.attachIndex);
        assertArrayEquals(built, parts(q));
        assertEquals(p.partMask, q.partMask);
        waitFor("play in the next start", () -> next.time > 200);
    }

    @Test
    public void aDamagedOrMissingRecordLeavesAFreshLevelData() throws Exception {
        Codec game = playing();
        game.stopGame();
        game.save.gold = 777;
        game.save.save();
        assertEquals(777, LevelData.load().gold);

        RecordStore rs = RecordStore.openRecordStore(LevelData.STORE, false);
        byte[] b = rs.getRecord(1);
        // Flipping one bit of byte 2 damages the progress record. The next start must then fall
        // back to a fresh LevelData, with gold 0 and firstVisit true.
        b[2] ^= 1;
        rs.setRecord(1, b, 0, b.length);
        rs.closeRecordStore();
        Codec next = nextStart();
        assertEquals(0, next.save.gold);
        assertArrayEquals(new int[] {1, 1, 0, 0}, next.save.unlockedParts[1]);
        assertArrayEquals(new int[] {0, 0, 0, 0}, next.save.unlockedParts[3]);
        assertTrue(next.save.firstVisit);
        next.stopGame();

        // a damaged creature record keeps the progress and gives the default body
        next.save.gold = 55;
        next.save.save();
        rs = RecordStore.openRecordStore(LevelData.STORE, false);
        b = rs.getRecord(2);
        // The creature record is written back one byte short. Progress in record 1 still loads
        // (gold 55), while the creature falls back to facing 0 and partMask 0x2.
        rs.setRecord(2, b, 0, b.length - 1);
        rs.closeRecordStore();
        Codec again = nextStart();
        assertEquals(55, again.save.gold);
        assertEquals(0, again.player.facing);
        assertEquals(0x2, again.player.partMask);
        again.stopGame();

        RecordStore.deleteRecordStore(LevelData.STORE);
        Codec fresh = nextStart();
        assertEquals(0, fresh.save.gold);
        assertArrayEquals(new int[] {1, 1, 0, 0}, fresh.save.unlockedParts[8]);
    }

    @Test
    public void pauseStopsTheClockAndMusicAndResumeGoesOn() throws Exception {
        Codec game = playing();
        game.paused = true;
        settle();
        // Loading level 0 selects music 20 and starts it.
        game.loadLevel(0);
        game.paused = false;
        assertEquals(20, game.music);
        assertTrue("music plays", game.sound.isPlaying());
        Spore2.instance.pauseApp();
        assertTrue(game.paused);
        assertFalse(game.sound.isPlaying());
        settle();
        // While paused, the clock must stand still over 300 ms of sleep.
        long t = game.time;
        Thread.sleep(300);
        assertEquals(t, game.time);

        Spore2.instance.startApp();
        // After startApp the clock runs again and track 20 plays again.
        waitFor("the clock going on", () -> game.time > t + 100);
        assertTrue("music again", game.sound.isPlaying());
        assertEquals(20, game.sound.currentSound);
    }

    @Test
    public void aTrackPlayedOnceIsOverAtTheEndOfItsMedia() throws Exception {
        Codec game = playing();
        game.paused = true;
        settle();
        game.setMusic(1);
        // the end of the track, as the MIDI sequencer tells MicroEmulator's player of it
        Field player = SoundPlayer.class.getDeclaredField("player");
        player.setAccessible(true);
        ((MetaEventListener) player.get(game.sound)).meta(new MetaMessage(47, new byte[0], 0));
        // A finished track leaves currentSound at -1.
        assertEquals(-1, game.sound.currentSound);
        game.paused = false;
    }
}
