/*
 * Extends the base canvas as a media PlayerListener with an empty event handler. Also adds a
 * static helper that passes an image region draw straight to Graphics.drawRegion.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

abstract class PlayerCanvas extends BaseCanvas implements GameTables, PlayerListener {

    public void playerUpdate(Player player, String event, Object data) {
    }

    public static void drawImageRegion(Graphics g, Image image, int srcX, int srcY, int width,
            int height, int transform, int x, int y, int anchor) {
        g.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
    }
}
