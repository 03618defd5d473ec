/*
 * Reads the "fire" record (index 22) through SpriteSheet2 and checks the one-clip, four-frame
 * Animation2 built on it with 15. It then drives update with explicit millisecond times to pin
 * down playback: once-clips hold their last frame, looping clips restart, a reversal stops on
 * frame zero, and per-frame table times run with loopStart. Every playback test starts from
 * fire(), so each owns a fresh copy whose clock it sets itself.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Reading a record of the packed containers, and Animation2's playback rules. */
public class Animation2Test {

    @Test
    public void readsTheFireRecordFromThePackedContainer() {
        SpriteSheet2 sheet = new SpriteSheet2("fire", 22);
        assertEquals(16, sheet.frameWidth);
        assertEquals(24, sheet.frameHeight);
        assertEquals(4, sheet.frameCount);
        // 2 << 2 reads index 8 of the frame data.
        assertEquals(32, sheet.frameData[2 << 2]);
        Animation2 fire = new Animation2(sheet, 15);
        assertEquals(1, fire.clips.length);
        assertEquals(4, fire.length);
        assertEquals(24, fire.height);
        assertEquals(100, fire.table[0][3]);
    }

    private static Animation2 fire() {
        // The update at time 0 primes the copy, so each test's later times count from a clock it
        // controls.
        Animation2 a = new Animation2(new SpriteSheet2("fire", 22), 15).copy();
        a.update(0, false);
        return a;
    }

    @Test
    public void onceClipStopsOnItsLastFrame() {
        Animation2 a = fire();
        // Clip 0 in mode 1 at 50 ms a frame: from 1000, frame i - 1 still shows at +49 ms and
        // frame i at +50, so frame 3 arrives at 1150 with one loop left; two more updates drop
        // loops to 0 and keep frame 3.
        a.play(0, 1, 50);
        a.update(1000, false);
        assertEquals("play re-stamps the clock: no step at once", 0, a.frame);
        long t = 1000;
        for (int i = 1; i <= 3; ++i) {
            a.update(t += 49, false);
            assertEquals(i - 1, a.frame);
            a.update(t += 1, false);
            assertEquals(i, a.frame);
        }
        assertEquals(a.endFrame, a.frame);
        assertEquals(1, a.loops);
        a.update(t += 50, false);
        a.update(t += 50, false);
        assertEquals(3, a.frame);
        assertEquals(0, a.loops);
    }

    @Test
    public void loopingClipRestartsAndReversalEndsOnFrameZero() {
        Animation2 a = fire();
        // Mode 2 at 10 ms: four steps from frame 0 run 1, 2, 3 and back to 0; two more reach 2.
        a.play(0, 2, 10);
        long t = 0;
        a.update(t, false);
        for (int i = 0; i < 4; ++i) {
            a.update(t += 10, false);
        }
        assertEquals(0, a.frame);
        a.update(t += 10, false);
        a.update(t += 10, false);
        assertEquals(2, a.frame);
        // the reversal the enemies write on a shown clip
        a.loopMode = 1;
        a.loops = 1;
        a.direction = -1;
        a.endFrame = 0;
        a.update(t += 10, false);
        a.update(t += 10, false);
        assertEquals(0, a.frame);
        a.update(t += 10, false);
        assertEquals(0, a.frame);
        assertEquals(0, a.loops);
        // play resets what the reversal changed
        a.play(0);
        assertEquals(1, a.direction);
        assertEquals(3, a.endFrame);
        assertEquals(2, a.loopMode);
    }

    @Test
    public void tableTimingAndATailHoldFromLoopStart() {
        Animation2 a = fire();
        // Frame 0 now lasts 500 ms, and the others keep 100 (table[0][3] read 100 above): 499 ms
        // leaves frame 0, 500 shows 1, and three 100 ms steps go 1 to 2 to 3 and back to loopStart
        // 2.
        a.table[0][0] = 500;
        a.play(0, 2);
        a.loopStart = 2;
        long t = 0;
        a.update(t, true);
        a.update(t += 499, true);
        assertEquals(0, a.frame);
        a.update(t += 1, true);
        assertEquals(1, a.frame);
        a.update(t += 100, true);
        a.update(t += 100, true);
        a.update(t += 100, true);
        assertEquals("a loop goes back to loopStart", 2, a.frame);
    }
}
