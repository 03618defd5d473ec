import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The front screen and main menu: the first screen the MIDlet shows, and the one the game
 * reopens (game.mainMenu). Its own thread runs the MIDlet's start path: initApp() first, then
 * resumeApp() when the user chooses to play.
 */
class MenuCanvas extends Canvas implements Runnable {
    static final String MORE_GAMES = "更多游戏";
    static final int PLAY = 0;
    static final int ABOUT = 1;
    static final int MORE = 2;
    static final int EXIT = 3;

    private final Spore2 midlet;
    private final int mode;
    /** Entry kinds (PLAY, ABOUT, MORE, EXIT) in menu order. */
    private final Vector entries = new Vector();
    /** Texts 45..49 (play, about, exit, version, build) and 4 (back). */
    private final String[] labels = new String[6];
    private final TextRenderer font = new TextRenderer(new SpriteSheet(), "", "", 0, null);
    int lastSelection;
    private int selection;
    private boolean ready;
    private boolean showAbout;
    private boolean loading;
    private int pending = -1;
    private boolean finished;

    MenuCanvas(Spore2 midlet, int mode) {
        this.midlet = midlet;
        this.mode = mode;
        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }

    void startThread() {
        new Thread(this).start();
    }

    public void run() {
        // initApp runs on this thread, so the constructor returns and the screen shows before the
        // game initialises.
        midlet.initApp();
        InputStream in = openResource(getClass(), "/texts.txt");
        for (int i = 0; in != null && i <= 49; ++i) {
            String line = Spore2.readLine(in);
            if (i >= 45) {
                labels[i - 45] = line;
            } else if (i == 4) {
                labels[5] = line;
            }
        }
        entries.addElement(new Integer(PLAY));
        entries.addElement(new Integer(ABOUT));
        // The MORE entry exists only when Spore2.state is 2, so entry indexes after ABOUT shift
        // with it.
        if (Spore2.state == 2) {
            entries.addElement(new Integer(MORE));
        }
        entries.addElement(new Integer(EXIT));
        ready = true;
        repaint();
        // Key events only set pending. This loop polls every 50 ms and runs the choice, so
        // resumeApp never blocks the event thread.
        while (!finished) {
            if (pending >= 0) {
                int entry = pending;
                pending = -1;
                choose(entry);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
            }
        }
    }

    /** Carries out a menu entry on this thread (the game loads here, not in a key event). */
    private void choose(int entry) {
        if (entry == PLAY) {
            loading = true;
            repaint();
            // The "..." screen is flushed before resumeApp holds this thread.
            serviceRepaints();
            midlet.resumeApp();
            loading = false;
            Spore2.canvas.mainMenu = this;
            if (Spore2.canvas.gameState == 1) {
                Spore2.canvas.gameState = 3;
            }
        } else if (entry == ABOUT) {
            showAbout = true;
            repaint();
        } else if (entry == MORE) {
            try {
                midlet.platformRequest(Spore2.website);
            } catch (Exception ex) {
                System.out.println(ex.toString());
            }
        } else if (entry == EXIT) {
            // Setting finished ends the polling loop once this call returns.
            finished = true;
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
        }
    }

    private String label(int entry) {
        switch (entry) {
            case PLAY:
                return labels[0];
            case ABOUT:
                return labels[1];
            case MORE:
                return MORE_GAMES;
            default:
                return labels[2];
        }
    }

    protected void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        g.setColor(0x102030);
        g.fillRect(0, 0, w, h);
        TextRenderer.colorMode = 0;
        if (loading || !ready) {
            font.drawText(g, "...", w >> 1, h >> 1, Graphics.HCENTER | Graphics.VCENTER);
        } else if (showAbout) {
            String[] lines = {labels[3] + " " + Spore2.version, labels[4] + " " + Spore2.build,
                    Spore2.vendor, Spore2.website, Spore2.contact, labels[5]};
            for (int i = 0; i < lines.length; ++i) {
                // About lines sit 30 pixels apart from y = 60.
                font.drawText(g, lines[i], w >> 1, 60 + i * 30, Graphics.HCENTER | Graphics.TOP);
            }
        } else {
            for (int i = 0; i < entries.size(); ++i) {
                TextRenderer.colorMode = i == selection ? 2 : 0;
                // Entries are 36-pixel rows starting at h/3; pointerPressed uses the same grid.
                font.drawText(g, label(((Integer) entries.elementAt(i)).intValue()), w >> 1,
                        h / 3 + i * 36, Graphics.HCENTER | Graphics.TOP);
            }
            TextRenderer.colorMode = 0;
        }
    }

    protected void keyPressed(int keyCode) {
        // Keys are ignored until the menu is ready, while loading, and while a choice waits to
        // run.
        if (!ready || loading || pending >= 0) {
            return;
        }
        if (showAbout) {
            showAbout = false;
        } else {
            // Soft keys skip getGameAction. Soft left still selects through the keyCode test
            // below, and soft right does nothing.
            int action = keyCode == Codec.SOFT_LEFT || keyCode == Codec.SOFT_RIGHT ? 0 : getGameAction(keyCode);
            if (action == UP) {
                // Adding size - 1 keeps the result non-negative: from 0 with 4 entries it gives 3.
                selection = (selection + entries.size() - 1) % entries.size();
            } else if (action == DOWN) {
                selection = (selection + 1) % entries.size();
            } else if (action == FIRE || keyCode == KEY_NUM5 || keyCode == Codec.SOFT_LEFT) {
                lastSelection = selection;
                pending = ((Integer) entries.elementAt(selection)).intValue();
            }
        }
        repaint();
    }

    protected void pointerPressed(int x, int y) {
        // Integer division rounds toward zero, so taps just above h/3 also give 0. The y >= test
        // excludes them.
        int i = (y - getHeight() / 3) / 36;
        if (ready && !showAbout && y >= getHeight() / 3 && i < entries.size()) {
            selection = i;
            keyPressed(KEY_NUM5);
        } else {
            // Any other tap closes the about screen.
            keyPressed(0);
        }
    }

    void select(int index) {
        selection = index;
    }

    /** Shows the menu again over the game. */
    void open() {
        showAbout = false;
        Display.getDisplay(midlet).setCurrent(this);
        repaint();
    }

    static long currentTime() {
        return System.currentTimeMillis();
    }

    /** The resource at path beside the anchor class, or null when there is none. */
    static InputStream openResource(Class anchor, String path) {
        return anchor.getResourceAsStream(path);
    }

    /**
     * The guard that the game runs inside its own MIDlet: true, and the caller skips its work,
     * while the MIDlet's init() has not run.
     */
    static boolean integrityOk0() {
        return Spore2.instance == null;
    }

    /** The same guard as integrityOk0, for the other callers. */
    static boolean integrityOk1() {
        return Spore2.instance == null;
    }
}
