import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Loads the game's resources into the Codec one part per step; done turns true after the last.
 * The record numbers below are the ones the code does not fix itself (/pck.bin and /anm.bin);
 * tools/ResGen.java reads them from this file, so this is the one place they are named.
 */
class Loader {
    // /pck.bin: SpriteSheet records (frames of one size in a grid), unless marked SpriteSheet2
    static final int RING_PACK = 1;      // ring.png, 4 x 32x32, Emitter (clips 11)
    static final int PUFF_PACK = 2;      // puff.png, 4 x 16x16, Projectile kind 0 (clips 81)
    static final int SPARK_PACK = 3;     // spark.png, 4 x 12x12, Projectile kinds 1, 2 (clips 16)
    static final int DUST_PACK = 4;      // dust.png, 4 x 12x12, Projectile kinds 4, 5 (clips 80)
    static final int PULSE_PACK = 5;     // pulse.png, 3 x 16x16
    static final int ICON_PACK = 6;      // icons.png, 4 x 24x24, editor tray
    static final int HUD_PACK = 7;       // stars.png, 8 x 16x8, stun stars by stunTimer
    static final int WRECK_PACK = 8;     // wreck.png, 1 x 40x40
    static final int DEAD_PACK = 9;      // dead.png, 1 x 40x40
    static final int SHADOW_PACK = 10;   // shadow.png, 1 x 40x40
    static final int BLAST_PACK = 11;    // blast.png, 4 x 48x48, heroAnim
    static final int BOOM_PACK = 12;     // explosion.png, 4 x 40x40, sentryAnim
    static final int BURST_PACK = 13;    // burst.png, 4 x 40x40, burstAnim
    static final int COUNTER_PACK = 14;  // counter.png, 4 x 24x24, sparkSprite
    static final int SPARKLE_PACK = 15;  // sparkle.png, 4 x 16x16, pointerCursor
    static final int CURSOR_PACK = 16;   // cursor.png, 4 x 32x32, cursorSprite
    static final int MARKER_PACK = 18;   // marker.png, 4 x 16x16, healthBar
    static final int ALERT_PACK = 19;    // alert.png, 4 x 24x24, alertAnim
    static final int POISON_PACK = 20;   // poison.png, 4 x 24x24, flashAnim
    static final int EVENT_PACK = 21;    // event.png, 4 x 24x24, frameSet
    static final int STUN_PACK = 23;     // stun.png, 4 x 24x24, stunAnim
    static final int GATE_PACK = 24;     // gate.png, 4 x 32x32, for spot owners (LOOP_CLIPS)
    static final int ENEMY_PACK = 27;    // SpriteSheet2 enemy.png, 8 rows x 6 cells of 40x40
    static final int SMALL_PACK = 28;    // SpriteSheet2 enemy_small.png, 8 rows x 6 cells of 24x24
    static final int TURRET_PACK = 29;   // SpriteSheet2 turret.png, 4 rows x 6 cells of 48x48
    // /anm.bin
    static final int ONCE_CLIPS = 1;     // 2 clips of frames 0-3, each ends with a stop
    static final int LOOP_CLIPS = 2;     // 2 clips of frames 0-3, looping
    static final int ENEMY_CLIPS = 3;    // 13 clips of cells 0-5 (Animation2, 8 rows)
    static final int TURRET_CLIPS = 4;   // 4 clips of cells 0-5 (Turret 4 rows; Turret2)

    /** Glyph order of the fonts (record 25 has a 6x8 glyph for each of 138 characters). */
    static final String CHARS = "!\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`"
            + "abcdefghijklmnopqrstuvwxyz{|}~";

    private final Spore2 midlet;
    private final Codec game;
    boolean done;
    private int part;

    Loader(Spore2 midlet, Codec game) {
        this.midlet = midlet;
        this.game = game;
    }

    /** Loads the next part; a part that fails is printed and skipped, so loading always ends. */
    void step() {
        try {
            load(part);
        } catch (Throwable t) {
            System.out.println("Loader part " + part + ": " + t);
        }
        game.tickLoader();
        // Parts run from 0 to 14, one per step, so done turns true after the fifteenth step.
        if (++part > 14) {
            done = true;
        }
    }

    private void load(int p) throws Exception {
        switch (p) {
            case 0:
                loadTexts();
                break;
            case 1:
                loadPalettes();
                break;
            case 2:
                // Each table gets its own copies, so changing one leaves the other and UNIT_STATS
                // as they are.
                game.unitStats = new int[UNIT_STATS.length][];
                game.savedStats = new int[UNIT_STATS.length][];
                for (int i = 0; i < UNIT_STATS.length; ++i) {
                    game.unitStats[i] = copy(UNIT_STATS[i]);
                    game.savedStats[i] = copy(UNIT_STATS[i]);
                }
                break;
            case 3:
                loadCatalog();
                break;
            case 4:
                // the stored progress, or a fresh one when there is none or it is damaged
                game.save = LevelData.load();
                if (game.save == null) {
                    game.save = new LevelData();
                    // owned from the start: the default body's eyes and the legs the tutorial
                    // places (variant 0)
                    game.save.unlockedParts[1][0] = game.save.unlockedParts[1][1] = 1;
                    game.save.unlockedParts[8][0] = game.save.unlockedParts[8][1] = 1;
                }
                // This assigns the same array, not a copy, so the editor's marks are written with
                // the progress.
                game.newPartFlags = game.save.newPartFlags;
                // the editor's tutorial for a new player, until the first visit of level 1 ends it
                game.tutorialMode = game.save.firstVisit;
                game.pendingPart = new Codec.PendingPart();
                // Only empty slots get a new Vector; lists already there are kept.
                for (int i = 0; i < game.slotLists.length; ++i) {
                    if (game.slotLists[i] == null) {
                        game.slotLists[i] = new Vector();
                    }
                }
                break;
            case 5:
                game.mainFont = new TextRenderer("font_sm", 25, CHARS, 1);
                game.textSmall = font(0xFFFFFF);
                game.textMedium = font(0xFFCC00);
                game.textLarge = font(0xFF6600);
                game.hintFont = font(0x00FF00);
                game.damageFont = font(0xFF3333);
                break;
            case 6:
                game.ringSheet = new SpriteSheet("ring", RING_PACK);
                game.puffSheet = new SpriteSheet("puff", PUFF_PACK);
                game.sparkSheet = new SpriteSheet("spark", SPARK_PACK);
                game.dustSheet = new SpriteSheet("dust", DUST_PACK);
                game.pulseSprites = new SpriteSheet("pulse", PULSE_PACK);
                game.iconSheet = new SpriteSheet("icons", ICON_PACK);
                game.stunStars = new SpriteSheet("stars", HUD_PACK);
                game.wreckSprite = new SpriteSheet("wreck", WRECK_PACK);
                game.deadSheet = new SpriteSheet("dead", DEAD_PACK);
                game.shadowSheet = new SpriteSheet("shadow", SHADOW_PACK);
                break;
            case 7:
                game.heroAnim = anim("blast", BLAST_PACK, ONCE_CLIPS);
                game.sentryAnim = anim("explosion", BOOM_PACK, ONCE_CLIPS);
                game.burstAnim = anim("burst", BURST_PACK, ONCE_CLIPS);
                game.sparkSprite = anim("counter", COUNTER_PACK, ONCE_CLIPS);
                game.pointerCursor = anim("sparkle", SPARKLE_PACK, ONCE_CLIPS);
                game.cursorSprite = anim("cursor", CURSOR_PACK, LOOP_CLIPS);
                game.healthBar = anim("marker", MARKER_PACK, LOOP_CLIPS);
                game.alertAnim = anim("alert", ALERT_PACK, LOOP_CLIPS);
                game.flashAnim = anim("poison", POISON_PACK, LOOP_CLIPS);
                game.frameSet = anim("event", EVENT_PACK, LOOP_CLIPS);
                game.stunAnim = anim("stun", STUN_PACK, LOOP_CLIPS);
                // the one-shot effects wait to be started
                game.heroAnim.current.stop();
                game.sentryAnim.current.stop();
                game.burstAnim.current.stop();
                game.sparkSprite.current.stop();
                game.pointerCursor.current.stop();
                game.alertAnim.current.stop();
                break;
            case 8:
                // The same enemy image and pack, recoloured per type through palette.
                game.builderAnimation = enemy("enemy", ENEMY_PACK, 0xB08040, ENEMY_CLIPS);
                game.chaserAnim = enemy("enemy", ENEMY_PACK, 0xC04040, ENEMY_CLIPS);
                game.spawnerAnimation = enemy("enemy", ENEMY_PACK, 0x8050C0, ENEMY_CLIPS);
                game.wandererAnim = enemy("enemy", ENEMY_PACK, 0x40A0A0, ENEMY_CLIPS);
                game.sentryAnimation = enemy("enemy_small", SMALL_PACK, 0xE08020, ENEMY_CLIPS);
                game.turretAnimation = new Animation2("turret", TURRET_PACK, TURRET_CLIPS);
                break;
            case 9:
                // There is one small-enemy animation per colour, so enemyAnimations has 5 entries.
                int[] colours = {0x50B050, 0x5080D0, 0xD0D040, 0xD070B0, 0x70D0D0};
                game.enemyAnimations = new Animation2[colours.length];
                for (int i = 0; i < colours.length; ++i) {
                    game.enemyAnimations[i] = enemy("enemy_small", SMALL_PACK, colours[i], ENEMY_CLIPS);
                }
                game.attackAnimation = enemy("enemy_small", SMALL_PACK, 0xFF4020, ENEMY_CLIPS);
                break;
            case 10:
                game.healthBarBack = Image.createImage("/healthbar_back.png");
                game.healthBarFill = Image.createImage("/healthbar_fill.png");
                game.bossBarBack = Image.createImage("/bossbar_back.png");
                game.bossBarFill = Image.createImage("/bossbar_fill.png");
                game.bossIcon = Image.createImage("/boss_icon.png");
                game.shieldImage = Image.createImage("/shield.png");
                game.shieldImageAlt = Image.createImage("/shield_alt.png");
                game.projectileImage = Image.createImage("/projectile.png");
                game.softKeyImage = Image.createImage("/softkey.png");
                break;
            case 11:
                game.projectiles = new Projectile[2];
                for (int i = 0; i < game.projectiles.length; ++i) {
                    game.projectiles[i] = new Projectile(game, 0, 0, 4, 0);
                }
                break;
            case 12:
                // The player starts at the screen centre.
                game.player = new PlayerUnit(game, Codec.screenWidth >> 1, Codec.screenHeight >> 1, true);
                game.player.initSprites();
                break;
            case 13:
                // the stored creature; a new player gets the default body, stored as its creature
                if (game.save.creature != null) {
                    game.save.restoreCreature(game.player);
                    game.player.rebuild();
                    game.player.releaseFrames();
                } else {
                    buildDefaultBody(game.player);
                    // Storing the default body writes record 2 and then record 1, so the next
                    // start finds a creature and takes the other branch.
                    game.save.storeCreature(game.player);
                }
                break;
            case 14:
                game.loadLevel(0);
                break;
        }
    }

    /**
     * The body a new creature starts with: torso 0 and eyes (reset(false)), no legs, variant 0
     * throughout, animations running.
     */
    private void buildDefaultBody(PlayerUnit p) {
        p.reset(false);
        // The radius is half the larger side of torso frame 0: a 40x32 frame gives max(20, 16) =
        // 20.
        p.collisionRadius = Math.max(game.torsoBody.sheet.widths[0] >> 1, game.torsoBody.sheet.heights[0] >> 1);
        p.sortParts();
        p.releaseFrames();
    }

    private void loadTexts() {
        Vector lines = new Vector();
        InputStream in = MenuCanvas.openResource(getClass(), "/texts.txt");
        String line;
        // A missing file reads as no lines.
        while (in != null && (line = Spore2.readLine(in)) != null) {
            lines.addElement(line);
        }
        // Padding to 274 lines makes any text index up to 273 give "" instead of failing. A
        // missing file gives 274 empty texts.
        while (lines.size() < 274) {
            lines.addElement("");
        }
        game.texts = new String[lines.size()];
        lines.copyInto(game.texts);
    }

    /** /palettes.txt: line n = palette n, colours as hex separated by spaces. */
    private void loadPalettes() {
        Vector palettes = new Vector();
        InputStream in = MenuCanvas.openResource(getClass(), "/palettes.txt");
        String line;
        while (in != null && (line = Spore2.readLine(in)) != null) {
            Vector colours = Codec.words(line);
            int[] palette = new int[colours.size()];
            for (int k = 0; k < palette.length; ++k) {
                // Each colour is parsed as base 16. Anything that is not hex throws, and step
                // skips the rest of the file.
                palette[k] = Integer.parseInt((String) colours.elementAt(k), 16);
            }
            palettes.addElement(palette);
        }
        game.palettes = new int[palettes.size()][];
        palettes.copyInto(game.palettes);
    }

    /** /catalog.bin: torso 0..8, table (catalog, alt), slot 0..9: u8 rows, rows of 19 bytes. */
    private void loadCatalog() throws Exception {
        game.partCatalog = new Vector[9][10];
        game.partTableAlt = new Vector[9][10];
        // A missing file makes the first read fail, and step prints it and skips the part.
        DataInputStream in = new DataInputStream(MenuCanvas.openResource(getClass(), "/catalog.bin"));
        try {
            // The file holds 9 × 2 × 10 = 180 groups, torso outermost and slot innermost, so the
            // loop nesting must match it.
            for (int torso = 0; torso < 9; ++torso) {
                for (int table = 0; table < 2; ++table) {
                    for (int slot = 0; slot < 10; ++slot) {
                        Vector rows = new Vector();
                        // A count of 0 still stores an empty Vector, so every catalog cell is
                        // non-null. A row shorter than 19 bytes throws at readFully.
                        for (int n = in.readUnsignedByte(); n > 0; --n) {
                            byte[] row = new byte[19];
                            in.readFully(row);
                            rows.addElement(row);
                        }
                        (table == 0 ? game.partCatalog : game.partTableAlt)[torso][slot] = rows;
                    }
                }
            }
        } finally {
            in.close();
        }
    }

    /** A recoloured copy of the glyph sheet (record 25) in the given colour. */
    private static TextRenderer font(int colour) {
        return new TextRenderer("font_sm", 25, CHARS, 1, palette(colour));
    }

    private static AnimationInstance anim(String image, int pack, int clips) {
        return new AnimationInstance(new SpriteSheet(image, pack), clips);
    }

    private static Animation2 enemy(String image, int pack, int colour, int clips) {
        return new Animation2(new SpriteSheet2(image, palette(colour), pack), clips);
    }

    /** Transparent, the colour, and a darker border: the three indices of the placeholder art. */
    private static int[] palette(int colour) {
        // Shifting halves each channel, and the mask clears the bit shifted in from the channel
        // above: 0xFF6600 gives 0x7F3300.
        return new int[] {0xFF00FF, colour, (colour >> 1) & 0x7F7F7F};
    }

    private static int[] copy(int[] row) {
        int[] c = new int[row.length];
        System.arraycopy(row, 0, c, 0, row.length);
        return c;
    }

    /**
     * Per unit type: speed (8.8 pixels a frame), turn rate, attack, height, body size, aggro %,
     * unused, max health. Types: 0 player, 1 Builder, 3 Shooter, 4 Spawner, 5 Turret, 6 Wanderer,
     * 7 Chaser2, 8 Spawner2, 9/14 and the other Chaser types, 11 Turret2, 12 Shooter2,
     * 17 Emitter, 19 TimedEvent, 20 Sentry, 21 Pulse, 22 Projectile.
     */
    static final int[][] UNIT_STATS = {
        {768, 8, 3, 65, 12, 100, 0, 100},
        {512, 6, 6, 65, 23, 75, 0, 60},
        {640, 8, 4, 50, 16, 75, 0, 40},
        {768, 10, 2, 30, 7, 60, 0, 10},
        {384, 4, 5, 70, 24, 80, 0, 80},
        {0, 4, 8, 80, 35, 100, 0, 48},
        {512, 6, 4, 50, 20, 70, 0, 40},
        {640, 8, 6, 60, 20, 80, 0, 60},
        {384, 4, 8, 90, 30, 100, 0, 90},
        {896, 10, 6, 60, 28, 90, 0, 50},
        {768, 8, 5, 60, 24, 80, 0, 50},
        {0, 4, 10, 80, 27, 100, 0, 52},
        {640, 8, 6, 60, 20, 80, 0, 60},
        {768, 8, 5, 60, 24, 80, 0, 50},
        {896, 8, 10, 90, 30, 100, 0, 60},
        {768, 8, 5, 60, 24, 80, 0, 50},
        {768, 8, 5, 60, 24, 80, 0, 50},
        {0, 4, 0, 40, 16, 50, 0, 20},
        {768, 8, 6, 60, 24, 80, 0, 60},
        {512, 6, 30, 30, 10, 50, 0, 10},
        {1024, 12, 6, 30, 10, 100, 0, 20},
        {1024, 8, 4, 20, 8, 100, 0, 10},
        {1024, 12, 5, 10, 6, 100, 0, 10}
    };
}
