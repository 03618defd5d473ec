/*
 * Unit tests of Codec's static math, run without the emulator. They cover 8.8 fixed point (256 is
 * 1) and a 256-step angle circle where 64 points toward +y and 192 toward -y. Distances, key-mask
 * steering and randomRange are checked as well, along with a Tween bounce, Tween2 easing, format's
 * %s substitution and the empty result of a missing data file.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The fixed-point, angle and packed-data rules every moving thing rests on. */
public class FixedPointTest {

    @Test
    public void fixedPointArithmetic() {
        assertEquals(256, Codec.toFixed(1));
        assertEquals(-1, Codec.toPixel(Codec.toFixed(-1)));
        // toPixel(-1) gives -1, not 0, so conversion rounds down instead of toward zero.
        assertEquals(-1, Codec.toPixel(-1));
        // 3 times 128 (0.5) is 1.5, which is 384.
        assertEquals(384, Codec.mulFixed(Codec.toFixed(3), 128));
        // the product is taken in long: 300 * 300 in 8.8 overflows an int
        assertEquals(Codec.toFixed(90000), Codec.mulFixed(Codec.toFixed(300), Codec.toFixed(300)));
        // 75 / 100 is 0.75, which is 192 in 8.8.
        assertEquals(192, Codec.divFixed(Codec.toFixed(75), Codec.toFixed(100)));
        assertEquals(2, GameTables.MIN_SPEED);
        assertEquals(512, GameTables.ACCELERATION);
    }

    @Test
    public void sineAndCosineOnTheAxes() {
        assertEquals(0, Codec.sin(0));
        assertEquals(256, Codec.sin(64));
        assertEquals(-256, Codec.sin(192));
        assertEquals(256, Codec.cos(0));
        assertEquals(-256, Codec.cos(128));
        // The tables repeat every 256 steps: 266 is 10 + 256.
        assertEquals(Codec.cos(10), Codec.cos(266));
    }

    private static int angle(int dx, int dy) {
        return Codec.angleTo(new Tween(100, 100), new Tween(100 + dx, 100 + dy));
    }

    @Test
    public void anglesInAllQuadrantsAndOnTheAxes() {
        assertEquals(0, angle(50, 0));
        assertEquals(64, angle(0, 50));
        assertEquals(128, angle(-50, 0));
        assertEquals(192, angle(0, -50));
        assertEquals(32, angle(40, 40));
        assertEquals(96, angle(-40, 40));
        assertEquals(160, angle(-40, -40));
        assertEquals(224, angle(40, -40));
        // a little above +x wraps to the top of the range, a little below stays near 0
        assertEquals(255, angle(100, -3));
        assertEquals(1, angle(100, 3));
        assertEquals(0, angle(100, -1));
        // the angle agrees with sin/cos: 30 degrees is about 21 steps
        int a = angle(866, 500);
        // 866 against 500 is 30 degrees, 30 * 256 / 360 is about 21.3, and a step either way is
        // allowed.
        assertEquals(21, a, 1);
    }

    @Test
    public void distancesAndSteering() {
        assertEquals(5, Codec.distanceBetween(new Tween(0, 0), new Tween(3, 4)));
        assertEquals(5000, Codec.distanceBetween(new Tween(0, 0), new Tween(3000, 4000)));
        // The offsets are 5 and 12, so the distance is 13.
        assertEquals(13, Codec.distance(1, 1, 6, 13));
        // no direction held keeps the heading; up-right (NUM3) asks for 224, FIRE alone nothing
        assertEquals(77, Codec.turnToward(77, 0x1000));
        // Each direction bit maps to a heading: 0x8 asks for 224, 0x8000 for 128 and 0x400 for 64.
        assertEquals(224, Codec.turnToward(0, 0x8));
        assertEquals(128, Codec.turnToward(0, 0x8000));
        assertEquals(64, Codec.turnToward(0, 0x400));
        for (int i = 0; i < 50; ++i) {
            // The bounds are 768 and 1024, so 896 ± 128 accepts the whole range.
            int r = Codec.randomRange(Codec.toFixed(3), Codec.toFixed(4));
            assertEquals(896, r, 128);
        }
    }

    @Test
    public void aBounceKeepsItsXAndAnEasingPassesThroughItsStages() throws Exception {
        Tween t = new Tween(50, 100);
        // Called through a second of simulated times, the bounce never moves x.
        t.startBounce(0, 100);
        for (long now = 1; now < 1000; now += 20) {
            t.bounce(now);
            assertEquals(Codec.toFixed(50), t.x);
        }
        Tween2 box = new Tween2();
        box.reset();
        boolean between = false;
        while (!box.done) {
            // Tween2 moves on wall-clock time, hence the sleeps. The test needs at least one width
            // strictly between 0 and 200 and an end at 200 by 100.
            box.advance(200, 100);
            between |= box.offX > 0 && box.offX < 200;
            Thread.sleep(5);
        }
        assertTrue("eased sizes on the way", between);
        assertEquals(200, box.offX);
        assertEquals(100, box.offY);
    }

    @Test
    public void formatAndMissingRecords() {
        assertEquals("Legs give speed", Codec.format("%s give speed", "Legs"));
        // A text with no %s comes back unchanged and the argument is ignored.
        assertEquals("no place", Codec.format("no place", "x"));
        // A missing resource leaves dataIn null instead of throwing.
        Codec.openData("/no-such-file.bin", 0);
        assertNull(Codec.dataIn);
    }
}
