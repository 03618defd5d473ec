import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The main game canvas: owns the clock, the world lists, the saved progress and every shared
 * sprite, and holds the fixed-point and packed-data helpers the other classes call statically.
 * Fixed point is 8 bits (1.0 = 256); headings run 0..255 a turn, 0 = +x and 64 = +y (down).
 */
final class Codec extends PlayerCanvas implements Runnable {

    /** Minimal holder of the part whose pending count blocks input in boss mode. */
    static final class PendingPart {
        int pendingCount;
    }

    // --- state, clock, level
    Spore2 midlet;
    boolean running;
    long time;
    int frameDelta;
    int gameState;
    int controlMode;
    int subState;
    int currentLevel;
    int previousLevel;
    boolean levelChanged;
    boolean paused;
    boolean frozen;
    boolean soundOff;
    boolean tutorialMode;

    // --- random, world lists, units
    Random random = new Random();
    PlayerUnit player;
    Vector units = new Vector();
    Projectile[] projectiles;
    Vector hotspots = new Vector();
    SpriteState[] mapObjects = new SpriteState[0];
    Vector[] slotLists = new Vector[5];
    Vector events = new Vector();
    int eventIndex;
    long nextEventTime;
    Vector effects = new Vector();
    int sentryCount;
    int[][] unitStats;
    int[][] savedStats;
    Tween camera = new Tween(0, 0);
    SpriteState hitObject;
    int pendingCommand;
    Object screen;

    // --- progress, rewards, editor data
    LevelData save;
    int turnState;
    int chainCount;
    int combo;
    Vector pendingList = new Vector();
    boolean clearPending;
    Vector[][] partCatalog;
    Vector[][] partTableAlt;
    int[][] newPartFlags;
    boolean cheatHeal;
    int healThreshold;
    boolean bossMode;
    Object bossEvent;
    PendingPart pendingPart;
    boolean specialActive;
    long specialUntil;

    // --- input, HUD, messages
    int keyCode;
    int leftKey;
    int rightKey;
    SpriteState hoverTarget;
    int hoverId;
    long hoverUntil;
    SpriteState grabbed;
    boolean hudHidden;
    boolean shakeFlag;
    long shakeUntil;
    int flashLevel;
    int fadeState;
    boolean statsChanged;
    MenuCanvas mainMenu;
    String hintText;
    long hintUntil;
    AnimationInstance dragCursor;

    // --- sprites, images, fonts, texts
    AnimationInstance heroAnim;
    AnimationInstance sentryAnim;
    AnimationInstance burstAnim;
    AnimationInstance sparkSprite;
    AnimationInstance flashAnim;
    AnimationInstance stunAnim;
    AnimationInstance frameSet;
    AnimationInstance pointerCursor;
    AnimationInstance cursorSprite;
    AnimationInstance healthBar;
    AnimationInstance plusSprite;
    AnimationInstance minusSprite;
    AnimationInstance slashSprite;
    AnimationInstance eyeSprite;
    AnimationInstance mouthSprite;
    AnimationInstance earSprite;
    AnimationInstance hornSprite;
    AnimationInstance pointySprite;
    AnimationInstance shellSprite;
    AnimationInstance scaleSprite;
    AnimationInstance cScaleSprite;
    AnimationInstance torsoBody;
    AnimationInstance torsoHead;
    Animation2 builderAnimation;
    Animation2 chaserAnim;
    Animation2 sentrySheet;
    Animation2 spawnerAnimation;
    Animation2 turretAnimation;
    Animation2 wandererAnim;
    Animation2[] enemyAnimations;
    Animation2 attackAnimation;
    SpriteSheet ringSheet;
    SpriteSheet puffSheet;
    SpriteSheet sparkSheet;
    SpriteSheet dustSheet;
    SpriteSheet pulseSprites;
    SpriteSheet iconSheet;
    SpriteSheet hudSprites;
    SpriteSheet wreckSprite;
    SpriteSheet deadSheet;
    SpriteSheet shadowAnim;
    Image healthBarBack;
    Image healthBarFill;
    Image bossBarBack;
    Image bossBarFill;
    Image bossIcon;
    Image shieldImage;
    Image shieldImageAlt;
    Image projectileImage;
    Image softKeyImage;
    TextRenderer mainFont;
    TextRenderer textSmall;
    TextRenderer textMedium;
    TextRenderer textLarge;
    TextRenderer textRenderer;
    TextRenderer textColor;
    String[] texts;
    int[][] palettes;
    int levelWidth = 240;
    int levelHeight = 320;
    int startX;
    int startY;
    boolean loading;
    int loadProgress;

    // --- static: screen and packed data
    static final int FRAME_MS = 40;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static int leadDistance = 12;
    static int screenWidth = 240;
    static int screenHeight = 320;
    static DataInputStream dataIn;
    private static final Random RANDOM = new Random();

    Codec(Spore2 midlet) {
        this.midlet = midlet;
        screenWidth = getWidth();
        screenHeight = getHeight();
        screen = this;
        for (int i = 0; i < slotLists.length; ++i) {
            slotLists[i] = new Vector();
        }
    }

    /** The main loop: one update of the current screen state and one repaint a frame. */
    public void run() {
        running = true;
        if (gameState == 0) {
            gameState = 3;
        }
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            if (!paused) {
                frameDelta = (int) Math.min(Math.max(now - last, 1), 100);
                time += frameDelta;
                update();
            }
            last = now;
            repaint();
            serviceRepaints();
            long rest = FRAME_MS - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(Math.max(rest, 5));
            } catch (InterruptedException ex) {
            }
        }
    }

    void stopGame() {
        running = false;
    }

    /** One frame of the current screen state. */
    void update() {
        if (gameState == 2) {
            updateEditor();
        } else if (gameState >= 3 && player != null) {
            if (gameState == 3) {
                player.handleInput(keysPressed, keysHeld, time);
                player.updateTimers(frames());
                player.checkTriggers(0);
            }
            updateUnits();
            updateLevel();
            followCamera(false);
        }
        keysPressed = 0;
        keyCode = 0;
    }

    /** Whole frames the last frame took: the speed scale of move(). */
    int frames() {
        return Math.max(1, (frameDelta + (FRAME_MS >> 1)) / FRAME_MS);
    }

    /** Moves the camera toward the player, kept inside the level; jump places it at once. */
    void followCamera(boolean jump) {
        int x = Math.max(0, Math.min(toPixel(player.position.x) - (screenWidth >> 1), levelWidth - screenWidth));
        int y = Math.max(0, Math.min(toPixel(player.position.y) - (screenHeight >> 1), levelHeight - screenHeight));
        camera.moveToSteps(x, y, jump ? 0 : 4);
        camera.step();
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x204020);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (gameState == 2) {
            paintEditor(g);
            return;
        }
        if (gameState < 3 || player == null) {
            return;
        }
        int cx = toPixel(camera.x);
        int cy = toPixel(camera.y);
        g.setColor(0x406030);
        g.fillRect(-cx, -cy, levelWidth, levelHeight);
        for (int i = 0; i < mapObjects.length; ++i) {
            SpriteState spot = mapObjects[i];
            if (spot.image != null && !spot.flags[4]) {
                g.drawImage(spot.image, spot.values[5] - cx, spot.values[6] - cy, 0);
            } else if (spot.image == null) {
                g.setColor(0x203818);
                if (spot.values[0] == 0) {
                    g.fillRect(spot.values[1] - cx, spot.values[2] - cy, spot.values[3], spot.values[4]);
                } else {
                    g.fillArc(spot.values[1] - spot.values[3] - cx, spot.values[2] - spot.values[3] - cy,
                            spot.values[3] << 1, spot.values[3] << 1, 0, 360);
                }
            }
        }
        for (int i = 0; i < units.size(); ++i) {
            ((Unit) units.elementAt(i)).draw(g, camera);
        }
        player.draw(g, camera);
        paintHud(g);
    }

    // ==== Creature editor screen (gameState 2) ====

    /** One frame of the editor screen. */
    void updateEditor() {
    }

    void paintEditor(Graphics g) {
    }

    /** A key pressed on the editor screen (keyCode and the key bits are already set). */
    void editorKey(int keyCode) {
    }

    /** A pointer event on the editor screen: type 0 press, 1 drag, 2 release. */
    void editorPointer(int x, int y, int type) {
    }

    // ==== Level play: hotspots, rewards, HUD, death ====

    /** One frame of the level around the player: level changes, banners, death. */
    void updateLevel() {
    }

    void paintHud(Graphics g) {
    }

    // ==== Units, fights and modes ====

    /** One frame of every unit in units. */
    void updateUnits() {
    }

    // ==== Progress, pause and sound ====

    // --- levels

    /**
     * Reads level n of /levels.txt into the world lists and puts the player at its start. Lines:
     * size W H, start X Y, spot KIND SHAPE X Y W H IMAGE, object KIND SHAPE X Y W H,
     * unit TYPE X Y A B, event SEQUENCE MS; # starts a comment.
     */
    void loadLevel(int level) {
        currentLevel = level;
        hotspots.removeAllElements();
        units.removeAllElements();
        events.removeAllElements();
        effects.removeAllElements();
        for (int i = 0; i < slotLists.length; ++i) {
            slotLists[i].removeAllElements();
        }
        eventIndex = 0;
        Vector placed = new Vector();
        InputStream in = MenuCanvas.openResource(getClass(), "/levels.txt");
        boolean inLevel = false;
        String line;
        while (in != null && (line = Spore2.readLine(in)) != null) {
            Vector w = words(line);
            if (w.size() == 0) {
                continue;
            }
            String key = (String) w.elementAt(0);
            if (key.equals("level")) {
                if (inLevel) {
                    break;
                }
                inLevel = number(w, 1) == level;
            } else if (!inLevel) {
                continue;
            } else if (key.equals("size")) {
                levelWidth = number(w, 1);
                levelHeight = number(w, 2);
            } else if (key.equals("start")) {
                startX = number(w, 1);
                startY = number(w, 2);
            } else if (key.equals("spot") || key.equals("object")) {
                SpriteState spot = new SpriteState();
                spot.values[10] = (short) number(w, 1);
                spot.values[0] = (short) number(w, 2);
                for (int i = 1; i <= 4; ++i) {
                    spot.values[i] = (short) number(w, i + 2);
                }
                spot.values[5] = spot.values[1];
                spot.values[6] = spot.values[2];
                if (w.size() > 7 && !w.elementAt(7).equals("-")) {
                    try {
                        spot.image = Image.createImage("/" + w.elementAt(7) + ".png");
                    } catch (Exception ex) {
                        System.out.println(ex.toString());
                    }
                }
                hotspots.addElement(spot);
                placed.addElement(spot);
            } else if (key.equals("event")) {
                events.addElement(new int[] {number(w, 1), number(w, 2)});
            }
        }
        mapObjects = new SpriteState[placed.size()];
        placed.copyInto(mapObjects);
        nextEventTime = time;
        if (player != null) {
            player.position = new Tween(startX, startY);
            player.prevPosition.copyFrom(player.position);
            followCamera(true);
        }
    }

    private static Vector words(String line) {
        Vector w = new Vector();
        int hash = line.indexOf('#');
        if (hash >= 0) {
            line = line.substring(0, hash);
        }
        int i = 0;
        while (i < line.length()) {
            while (i < line.length() && line.charAt(i) <= ' ') {
                ++i;
            }
            int j = i;
            while (j < line.length() && line.charAt(j) > ' ') {
                ++j;
            }
            if (j > i) {
                w.addElement(line.substring(i, j));
            }
            i = j;
        }
        return w;
    }

    private static int number(Vector w, int i) {
        return i < w.size() ? Integer.parseInt((String) w.elementAt(i)) : 0;
    }

    // --- modes

    void endMode(int oldMode) {
    }

    void saveLevel(int level) {
    }

    void clearLevel() {
    }

    void endLevel(int boss) {
    }

    int random(int n) {
        return n <= 0 ? 0 : (random.nextInt() >>> 1) % n;
    }

    int nextRandom() {
        return random(2);
    }

    void register(Unit u, boolean hidden) {
    }

    void place(Unit u, Tween pos) {
    }

    void linkEffect(Unit u, Tween pos) {
    }

    // --- progress and rewards

    void addMoney(int gold) {
    }

    void grantReward(int part, int variant, int level) {
    }

    void applyUpgrades() {
    }

    void setFlag(int index, boolean value) {
    }

    void finishAttack() {
    }

    // --- input, HUD, messages, sound

    /**
     * The key bit of a key code: NUM0..NUM4 bits 0..4 (NUM5 bit 5 = action), STAR bit 6,
     * POUND bit 7, NUM6..NUM9 bits 8..11, FIRE bit 12, UP 13, DOWN 14, LEFT 15, RIGHT 16.
     * So 0x1020 is the action and 0x1ef1e the eight directions; 0 for any other key.
     */
    int keyBit(int code) {
        if (code >= KEY_NUM0 && code <= KEY_NUM5) {
            return 1 << code - KEY_NUM0;
        }
        if (code > KEY_NUM5 && code <= KEY_NUM9) {
            return 1 << code - KEY_NUM6 + 8;
        }
        if (code == KEY_STAR || code == KEY_POUND) {
            return code == KEY_STAR ? 0x40 : 0x80;
        }
        switch (action(code)) {
            case FIRE:
                return 0x1000;
            case UP:
                return 0x2000;
            case DOWN:
                return 0x4000;
            case LEFT:
                return 0x8000;
            case RIGHT:
                return 0x10000;
        }
        return 0;
    }

    /** The game action of a key code, 0 for the soft keys and keys without one. */
    private int action(int code) {
        try {
            return code == SOFT_LEFT || code == SOFT_RIGHT ? 0 : getGameAction(code);
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Keeps keyCode as the player reads it (game action 1/2/5/6/8 of a direction key, the raw
     * code of a number or soft key) and sets the key bits.
     */
    protected void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        this.keyCode = keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 || action(keyCode) == 0 ? keyCode : action(keyCode);
        keysHeld |= bit;
        keysPressed |= bit;
        if (gameState == 2) {
            editorKey(keyCode);
        }
    }

    protected void keyReleased(int keyCode) {
        keysHeld &= ~keyBit(keyCode);
    }

    protected void pointerPressed(int x, int y) {
        if (gameState == 2) {
            editorPointer(x, y, 0);
        } else if (gameState == 3 && player != null && (controlMode == 1 || inside(x, y))) {
            player.handlePointer(x, y, 0);
        }
    }

    protected void pointerDragged(int x, int y) {
        if (gameState == 2) {
            editorPointer(x, y, 1);
        } else if (gameState == 3 && player != null && inside(x, y)) {
            player.handlePointer(x, y, 1);
        }
    }

    /**
     * A release inside the play area goes to the player; in the 10-pixel border strip the bottom
     * corners are the soft keys.
     */
    protected void pointerReleased(int x, int y) {
        if (gameState == 2) {
            editorPointer(x, y, 2);
        } else if (inside(x, y)) {
            if (gameState == 3 && player != null) {
                player.handlePointer(x, y, 2);
            }
        } else if (y > screenHeight - 10 && (x < screenWidth / 3 || x > screenWidth * 2 / 3)) {
            int soft = x < screenWidth / 3 ? SOFT_LEFT : SOFT_RIGHT;
            keyPressed(soft);
            keyReleased(soft);
        }
    }

    private static boolean inside(int x, int y) {
        return x >= 10 && x <= screenWidth - 10 && y >= 10 && y <= screenHeight - 10;
    }

    /** Shown again: the clock goes on. */
    protected void showNotify() {
        paused = false;
    }

    /** Hidden (pause, another screen): the clock stops. */
    protected void hideNotify() {
        paused = true;
        keysHeld = 0;
    }

    void refreshHover() {
    }

    void vibrate() {
    }

    void playSound(int track, boolean loop) {
    }

    void queueAction(int track, boolean loop) {
    }

    void playEffect(int id, int flag) {
    }

    void setMusic(int k) {
    }

    void showMessage(int kind, int textId, int y) {
    }

    void triggerEvent(int id, int x, int y, int flag) {
    }

    void addFloatText(int kind, String text, Tween path, TextRenderer font, int a, int b) {
    }

    // --- loading and resources

    String getLabel() {
        return null;
    }

    /** The RGB palette of the given id (one line of /palettes.txt); an empty one when unknown. */
    int[] paletteFor(int id) {
        return palettes != null && id >= 0 && id < palettes.length && palettes[id] != null ? palettes[id] : new int[0];
    }

    void tickLoader() {
        loadProgress++;
    }

    void beginLoading() {
        loading = true;
    }

    void endLoading() {
        loading = false;
    }

    // --- static helpers: fixed point and angles

    static int toPixel(int f) {
        return f >> 8;
    }

    static int toFixed(int v) {
        return v << 8;
    }

    static int mulFixed(int a, int b) {
        return (int) ((long) a * b >> 8);
    }

    static int divFixed(int a, int b) {
        return (int) (((long) a << 8) / b);
    }

    static int sin(int a) {
        return sineTable[a & 255];
    }

    static int cos(int a) {
        return sineTable[a + 64 & 255];
    }

    /**
     * Heading from one fixed-point point to another: the first quadrant angle is the largest step
     * whose tangent (expTable, 256 = 1) does not exceed |dy|/|dx|, then mirrored into its quadrant.
     */
    static int angleTo(Tween from, Tween to) {
        long dx = to.x - from.x;
        long dy = to.y - from.y;
        long ax = Math.abs(dx);
        long ay = Math.abs(dy);
        int a = 64;
        if (ax != 0) {
            long ratio = (ay << 8) / ax;
            a = 0;
            while (a < 63 && expTable[a + 1] <= ratio) {
                a++;
            }
            // round to the nearer step
            if (a < 63 && expTable[a + 1] - ratio < ratio - expTable[a]) {
                a++;
            } else if (a == 63 && ratio > expTable[63] * 2) {
                a = 64;
            }
        } else if (ay == 0) {
            return 0;
        }
        if (dx < 0) {
            a = 128 - a;
        }
        if (dy < 0) {
            a = 256 - a;
        }
        return a & 255;
    }

    static int distanceBetween(Tween a, Tween b) {
        return (int) Math.sqrt(sq(b.x - a.x) + sq(b.y - a.y)) >> 8;
    }

    static int distance(int x1, int y1, int x2, int y2) {
        return (int) Math.sqrt(sq(x2 - x1) + sq(y2 - y1));
    }

    private static double sq(long v) {
        return (double) (v * v);
    }

    static int randomRange(int lo, int hi) {
        return lo + (RANDOM.nextInt() >>> 1) % (hi - lo + 1);
    }

    /**
     * The heading the held direction keys ask for (key bits as keyBit maps them: up 0x200e,
     * down 0x4e00, left 0x8212, right 0x10908), or the given heading when none is held.
     */
    static int turnToward(int heading, int keyBits) {
        int dx = ((keyBits & 0x10908) != 0 ? 1 : 0) - ((keyBits & 0x8212) != 0 ? 1 : 0);
        int dy = ((keyBits & 0x4e00) != 0 ? 1 : 0) - ((keyBits & 0x200e) != 0 ? 1 : 0);
        if (dx == 0 && dy == 0) {
            return heading;
        }
        return angleTo(new Tween(0, 0), new Tween(dx, dy));
    }

    // --- static helpers: resources

    static Image loadImage(String name, int[] palette) {
        return PngCodec.buildImage("/" + name + ".png", palette);
    }

    /**
     * Opens a packed file (u16 record count, then a u32 offset per record) and leaves dataIn at
     * the first byte of the record; dataIn is null when the file or record is missing.
     */
    static void openData(String path, int record) {
        closeData();
        try {
            InputStream is = MenuCanvas.openResource(Codec.class, path);
            if (is == null) {
                return;
            }
            DataInputStream in = new DataInputStream(is);
            int count = in.readUnsignedShort();
            if (record < 0 || record >= count) {
                in.close();
                return;
            }
            in.skip(record * 4L);
            long offset = in.readInt() & 0xFFFFFFFFL;
            long left = offset - 2 - (record + 1) * 4L;
            if (offset == 0 || left < 0) {
                in.close();
                return;
            }
            while (left > 0) {
                long n = in.skip(left);
                if (n <= 0) {
                    in.readByte();
                    n = 1;
                }
                left -= n;
            }
            dataIn = in;
        } catch (Exception ex) {
            System.out.println(ex.toString());
        }
    }

    static void closeData() {
        try {
            if (dataIn != null) {
                dataIn.close();
            }
        } catch (IOException ex) {
        }
        dataIn = null;
    }

    static int readValue(DataInputStream in) throws IOException {
        return in.readUnsignedShort();
    }

    static byte[] newBytes(int a, int b, int c) {
        return new byte[] {(byte) a, (byte) b, (byte) c};
    }

    static String format(String template, String arg) {
        int at = template.indexOf("%s");
        return at < 0 ? template : template.substring(0, at) + arg + template.substring(at + 2);
    }
}
