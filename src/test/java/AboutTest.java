import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/** The front menu's About entry, chosen as the user does, shows the values of xjoys.txt. */
public class AboutTest extends Emulator {

    /** The texts the menu draws on its screen now, one a line. */
    static String screen() {
        StringBuffer drawn = new StringBuffer();
        // This Graphics keeps only the strings, in draw order, so screen() compares text alone and
        // ignores colours, fonts and fills.
        menu.paint(new Graphics() {
            public void setColor(int rgb) {
            }

            public void setFont(Font font) {
            }

            public void fillRect(int x, int y, int w, int h) {
            }

            public void drawString(String s, int x, int y, int anchor) {
                drawn.append(s).append('\n');
            }
        });
        return drawn.toString();
    }

    @Test
    public void aboutShowsTheVersionBuildVendorWebsiteAndContactOfTheConfig() throws Exception {
        waitFor("the menu's entries", () -> screen().equals("Play\nAbout\nExit\n"));
        // a pause at the menu, before the game canvas exists
        Spore2.instance.pauseApp();
        // DOWN moves from Play to About, and KEY_NUM5 chooses the entry, as the user does.
        menu.keyPressed(menu.getKeyCode(Canvas.DOWN));
        menu.keyPressed(Canvas.KEY_NUM5);
        waitFor("the about screen", () -> screen().startsWith("Version"));
        // One config value a line, then the Back entry, compared as one string.
        assertEquals("Version 1.0\nBuild 1\nSpore2 project\nhttp://localhost/\nnone\nBack\n", screen());
    }
}
