/*
 * Groups per-sprite fields; the constructor sets values[9] to -1, leaving the other ten values 0.
 */
import javax.microedition.lcdui.Image;

public final class SpriteState {
    short[] values = new short[11];
    boolean[] flags = new boolean[5];
    int count;
    Image image;
    AnimationInstance owner;
    Animation2 first;
    Animation2 second;
    long timestamp;
    int index;

    SpriteState() {
        values[9] = -1;
    }
}
