/**
 * A type-19 unit that lives until expiry.
 */
final class TimedEvent extends Unit {
    /**
     * Stays 0 until set; the constructor leaves it untouched.
     */
    long expiry;

    TimedEvent(Codec game, int x, int y) {
        super(game, x, y, 19, 0);
    }
}
