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
    boolean loading;
    int loadProgress;

    // --- static: screen and packed data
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
    }

    public void run() {
    }

    void stopGame() {
    }

    public void paint(Graphics g) {
    }

    // --- levels and modes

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

    protected void keyPressed(int keyCode) {
    }

    protected void keyReleased(int keyCode) {
    }

    protected void pointerReleased(int x, int y) {
    }

    protected void showNotify() {
    }

    protected void hideNotify() {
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
