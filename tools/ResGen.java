/*
 * ResGen: the resource generator. Writes every binary resource the game reads into
 * src/main/resources: the placeholder PNGs, /pck.bin, /anm.bin,
 * /catalog.bin, /attributes.bin, one MIDI file per AttackPatterns.trackNames entry, and the text
 * files palettes.txt and xjoys.txt (not texts.txt or levels.txt). Run from the project root with
 * `java tools/ResGen.java`; it is deterministic, and its outputs are committed.
 * Record numbers that the code fixes are written here as the code uses them; the free ones are
 * the `static final int` constants at the top of src/main/java/Loader.java, read from there.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class ResGen {
    static final Path OUT = Paths.get("src/main/resources");
    /**
     * Loader's constants by name; main fills this first so k() can look them up.
     */
    static final Map<String, Integer> K = new HashMap<>();
    /**
     * A TreeMap keeps records in number order, which container needs so the data goes out in the
     * same order as its offsets.
     */
    static final Map<Integer, byte[]> PCK = new TreeMap<>(), ANM = new TreeMap<>();
    /** The five creature colours (variant 0..4): green, blue, red, purple, yellow. */
    static final int[] VARIANT = {0x4CAF50, 0x3F7FD0, 0xD04040, 0x9050C0, 0xD0B030};
    static final int GREY = 0x909090;

    public static void main(String[] args) throws IOException {
        // Only plain decimal constants are picked up; a hex or computed value is not found, and
        // k() throws for it.
        Matcher m = Pattern.compile("static final int (\\w+) = (\\d+);").matcher(source("Loader"));
        while (m.find()) {
            K.put(m.group(1), Integer.parseInt(m.group(2)));
        }
        Files.createDirectories(OUT);
        parts();
        editor();
        effects();
        spots();
        // The containers are written after every step that adds records to PCK and ANM.
        container("pck.bin", PCK);
        container("anm.bin", ANM);
        catalog();
        attributes();
        palettes();
        text("xjoys.txt", "[Spore2]", "key:spore2-local", "version:1.0", "name:Spore2", "build:1",
                "lang:en", "sound:on", "vibra:on", "more:false", "lang=en", "sound=on", "vibra=on",
                "touch=on", "Spore2 project", "http://localhost/", "none");
        midi();
    }

    // ---- the creature parts, their records and the sprites PlayerUnit/CreatureEditor make

    static void parts() throws IOException {
        // PlayerUnit.loadPartSprites: image player_<v>_<name>, pack record +v, clip record +v
        String[] name = {"r_horn", "eye", "r_ear", "mouth", "pointy", "r_scale", "c_scale", "r_arm", "shell", "r_leg", "tail"};
        // Base record numbers. Each part takes three in a row, one per size variant v 0..2.
        int[] pack = {73, 58, 70, 61, 64, 79, 55, 67, 82, 76, 85};
        int[] anm = {42, 27, 39, 30, 33, 48, 24, 36, 51, 45, 54};
        int[] w = {10, 10, 12, 14, 10, 14, 14, 10, 24, 12, 12};
        int[] h = {14, 10, 14, 10, 14, 14, 14, 16, 24, 18, 20};
        // clips the callers index (frames[side + 10] for legs, + 4 for arms, mouth, tail, eyes)
        int[] clips = {2, 6, 2, 6, 2, 2, 2, 6, 2, 12, 6};
        // frames a clip: legs and arms 8 (setFrame(7), walkOffsets has 8 rows), others 4
        int[] len = {4, 4, 4, 4, 4, 4, 4, 8, 4, 8, 4};
        // clips that play once and stop (entry clips 2, 3; leg charge clips 6, 7)
        int[] once = {0, 0, 0, 0xC, 0, 0, 0, 0xC, 0, 0xCC, 0xC};
        // images not recoloured by the code get their own colour
        int[] colour = {0xE0D0B0, GREY, GREY, GREY, 0xC0C0C0, GREY, GREY, GREY, 0xA08060, GREY, GREY};
        for (int i = 0; i < name.length; ++i) {
            for (int v = 0; v < 3; ++v) {
                // Each variant adds 2 pixels to both sides: eye v 2 is 14 x 14.
                int fw = w[i] + 2 * v, fh = h[i] + 2 * v;
                // Four frames side by side, matching the 4-column sheet below.
                png("player_" + v + "_" + name[i], 4 * fw, fh, fw, fh, colour[i]);
                sheet(pack[i] + v, fw, fh, 4, 4);
                // Each frame shows for 75 ms (3 units of 25 ms).
                clips(anm[i] + v, clips[i], len[i], 4, 3, once[i]);
            }
        }
        for (int t = 0; t < 9; ++t) {
            // torso t: frame 0 straight, frame 1 diagonal; clips frames[side]
            int s = 24 + 2 * t;
            png("player_" + t + "_torso", 2 * s, s, s, s, GREY);
            sheet(88 + t, s, s, 2, 2);
            // Two one-frame clips: clip c shows frame (c * 1 + 0) % 2 = c, so clip 0 is straight
            // and clip 1 diagonal.
            clips(57 + t, 2, 1, 2, 4, 0);
        }
        strip("plus", 97, 16, 16, 4, 0x40E040);
        clips(66, 1, 4, 4, 3, 0);
        strip("minus", 40, 16, 16, 4, 0xE04040);
        clips(23, 1, 4, 4, 3, 0);
        strip("slash", 105, 32, 32, 4, 0xF0F0F0);
        // Once bit 0 makes the slash stop at its last frame.
        clips(74, 1, 4, 4, 2, 1);
        // SpriteSheet2 sheets for Animation2: the torch fire and the editor's random cloud
        png("fire", 64, 24, 16, 24, 0xF08020);
        sheet2(22, 16, 24, 4, 4);
        clips(15, 1, 4, 4, 4, 0);
        png("randomcloud", 192, 32, 48, 32, 0xE0E0F0);
        sheet2(101, 48, 32, 4, 4);
        clips(70, 1, 4, 4, 4, 0);
    }

    // ---- the editor screen (CreatureEditor, PartLayer) and the font

    static void editor() throws IOException {
        String[] icons = {"categories", "parts", "legs", "arms", "eyes", "tails", "shells", "pointy", "mouths", "scales", "horns", "ears", "torsos"};
        int[] rec = {42, 48, 46, 41, 44, 52, 51, 49, 47, 50, 45, 43, 53};
        int[] frames = {5, 11, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 9};
        for (int i = 0; i < icons.length; ++i) {
            strip("parts_icons_" + icons[i], rec[i], 24, 24, frames[i], 0x6080A0);
        }
        png("editor_text_top_left", 80, 24, 80, 12, 0x304860);
        sheet(17, 80, 12, 2, 1);
        image("editor_remove", 24, 24, 0xA04040);
        image("editor_up_game", 24, 24, 0x4060A0);
        image("editor_attribute_bar_b", 48, 6, 0x406040);
        image("editor_attribute_bar_c", 48, 6, 0x60C060);
        image("editor_platform", 96, 24, GREY);
        image("parts_selection", 28, 28, 0xF0F080);
        image("epic_part_frame", 28, 28, 0xC0A040);
        image("parts_lockout", 24, 24, 0x404040);
        image("editor_part_placed", 10, 10, 0x60E060);
        image("editor_arrow_left", 10, 16, 0xE0E0E0);
        image("editor_part_glow", 30, 30, 0xF0F0C0);
        image("editor_tray", 132, 108, 0x305070);
        image("editor_trayselect", 32, 32, 0x80C0F0);
        image("parts_icons_colors", 24, 24, GREY);
        // record 25: a 6x8 glyph for each of the 138 characters of CreatureEditor's font string
        png("font_sm", 96, 72, 6, 8, 0xFFFFFF);
        // 138 glyphs in 16 columns need 9 rows: 16 x 6 = 96 wide and 9 x 8 = 72 high.
        sheet(25, 6, 8, 138, 16);
    }

    // ---- effects, HUD and enemies (the free records named in Loader)

    static void effects() throws IOException {
        // Free record numbers come from Loader.java, and k throws if one is missing.
        strip("ring", k("RING_PACK"), 32, 32, 4, 0x60C0F0);
        clips(11, 1, 4, 4, 4, 0);
        strip("puff", k("PUFF_PACK"), 16, 16, 4, 0xC0C0C0);
        // once 2: clip 1 stops and clip 0 loops.
        clips(81, 2, 4, 4, 3, 2);
        strip("spark", k("SPARK_PACK"), 12, 12, 4, 0xF0F060);
        clips(16, 2, 4, 4, 3, 2);
        strip("dust", k("DUST_PACK"), 12, 12, 4, 0xB09070);
        clips(80, 2, 4, 4, 3, 0);
        strip("pulse", k("PULSE_PACK"), 16, 16, 3, 0x80F0F0);
        strip("icons", k("ICON_PACK"), 24, 24, 4, 0x6080A0);
        strip("stars", k("HUD_PACK"), 16, 8, 8, 0xF0E040);
        strip("wreck", k("WRECK_PACK"), 40, 40, 1, 0x605040);
        strip("dead", k("DEAD_PACK"), 40, 40, 1, 0x604040);
        strip("shadow", k("SHADOW_PACK"), 40, 40, 1, 0x303030);
        strip("blast", k("BLAST_PACK"), 48, 48, 4, 0xF0A030);
        strip("explosion", k("BOOM_PACK"), 40, 40, 4, 0xF06020);
        strip("burst", k("BURST_PACK"), 40, 40, 4, 0x60F0F0);
        strip("counter", k("COUNTER_PACK"), 24, 24, 4, 0xF0F0F0);
        strip("sparkle", k("SPARKLE_PACK"), 16, 16, 4, 0xC0F0FF);
        strip("cursor", k("CURSOR_PACK"), 32, 32, 4, 0x8080A0);
        strip("marker", k("MARKER_PACK"), 16, 16, 4, 0xF04040);
        strip("alert", k("ALERT_PACK"), 24, 24, 4, 0xF0C040);
        strip("poison", k("POISON_PACK"), 24, 24, 4, 0x80E040);
        strip("event", k("EVENT_PACK"), 24, 24, 4, 0xF0F0A0);
        strip("stun", k("STUN_PACK"), 24, 24, 4, 0xF0F040);
        strip("gate", k("GATE_PACK"), 32, 32, 4, 0x807060);
        // once 3: both clips stop.
        clips(k("ONCE_CLIPS"), 2, 4, 4, 3, 3);
        clips(k("LOOP_CLIPS"), 2, 4, 4, 3, 0);
        // Animation2 sheets: 8 heading rows of 6 cells (turret 4 rows); enemy PNGs are recoloured
        png("enemy", 240, 320, 40, 40, GREY);
        sheet2(k("ENEMY_PACK"), 40, 40, 48, 6);
        png("enemy_small", 144, 192, 24, 24, GREY);
        sheet2(k("SMALL_PACK"), 24, 24, 48, 6);
        png("turret", 288, 192, 48, 48, 0x707090);
        // 24 cells in 4 rows of 6 at 48 pixels gives 288 x 192.
        sheet2(k("TURRET_PACK"), 48, 48, 24, 6);
        // len equals frames, so frame f of any clip is (c * 6 + f) % 6 = f, and every clip runs
        // 0..5.
        clips(k("ENEMY_CLIPS"), 13, 6, 6, 4, 0);
        clips(k("TURRET_CLIPS"), 4, 6, 6, 4, 0);
        image("healthbar_back", 24, 4, 0x602020);
        image("healthbar_fill", 24, 4, 0xE03030);
        image("bossbar_back", 100, 6, 0x602020);
        image("bossbar_fill", 100, 6, 0xE03030);
        image("boss_icon", 12, 12, 0xE0A030);
        image("shield", 32, 32, 0x80A0C0);
        image("shield_alt", 28, 28, 0x80A0C0);
        image("projectile", 10, 10, 0x806040);
        image("softkey", 48, 16, 0x203040);
    }

    // ---- the level spots (levels.txt IMAGE names): one plain image each, its size the spot's

    static void spots() throws IOException {
        image("spot_gate", 48, 16, 0x8060C0);    // gates 61..78
        image("spot_door", 48, 16, 0xD0B040);    // gold-locked doors 103, 107, 111, 122
        image("spot_torch", 16, 24, 0x806040);   // torch 113
        image("spot_item", 24, 16, 0x306020);    // items 112 the torch burns
        image("spot_reward", 16, 16, 0x40E0E0);  // rewards 13..25
        image("spot_nest", 32, 32, 0xC0A080);    // nest 30
        image("spot_pad", 32, 32, 0x60A0F0);     // teleport pads 119
        image("spot_trap", 32, 32, 0xA04080);    // trap 121
        image("spot_pull", 32, 32, 0x8040C0);    // pull 109
        image("spot_boost", 64, 64, 0x80E080);   // boost 114
        image("spot_shots", 64, 64, 0x907050);   // falling shots 115
        image("spot_thorns", 32, 32, 0x609030);  // damage 116, 117
        image("spot_stun", 24, 24, 0xF0F040);    // stun 105
        image("spot_barrier", 64, 16, 0x705030); // legless barrier 60
        // Seven 64-wide cells, 448 pixels in all.
        png("spot_barrier_wide", 448, 16, 64, 16, 0x705030); // level 3's legless barrier 101, wall to wall
        image("spot_bridge", 48, 48, 0xA09070);  // passable 118
    }

    // ---- /catalog.bin: offsets of every part slot around each torso

    static void catalog() throws IOException {
        // first-half rows of each slot (PlayerUnit.partSlot order) as {forward, lateral} in torso
        // radii; horns, ears, legs, arms and pointy parts get a mirrored second half
        double[][][] base = {
            {{.5, .5}}, {{.2, .9}}, {{.4, .9}, {0, 1}, {-.4, .9}}, {{.6, .9}, {.2, 1.1}, {-.2, 1.1}},
            {{1, 0}}, {{.3, .5}, {-.1, .6}, {-.5, .5}}, {{0, .5}, {0, -.5}, {0, 0}}, {{-.2, 0}},
            {{-1.1, 0}}, {{.5, 0}}};
        // For mirrored slots, the rows repeat in reverse order with the lateral sign flipped. Ears
        // {.4,.9}, {0,1}, {-.4,.9} gain {-.4,-.9}, {0,-1}, {.4,-.9}.
        boolean[] mirrored = {true, true, true, true, false, true, false, false, false, false};
        Out o = new Out();
        for (int t = 0; t < 9; ++t) {
            // Torso radius is half the torso size 24 + 2t: 12 for torso 0, 20 for torso 8.
            int r = 12 + t;
            // Both tables are written the same.
            for (int table = 0; table < 2; ++table) {
                for (int slot = 0; slot < 10; ++slot) {
                    List<double[]> rows = new ArrayList<>(Arrays.asList(base[slot]));
                    for (int i = base[slot].length - 1; mirrored[slot] && i >= 0; --i) {
                        rows.add(new double[] {base[slot][i][0], -base[slot][i][1]});
                    }
                    o.writeByte(rows.size());
                    for (double[] row : rows) {
                        // A 19-byte row: byte 0 stays 0 and byte 1 is 1, x offsets take bytes
                        // 2..9, byte 10 stays 0, and y offsets take bytes 11..18.
                        byte[] b = new byte[19];
                        b[1] = 1;
                        for (int a = 0; a < 8; ++a) {
                            // Eight headings 45 degrees apart. The {forward, lateral} vector is
                            // rotated by heading a and scaled by r. Eyes {1, 0} on torso 0 at a =
                            // 2 give x 0, y 12.
                            double c = Math.cos(a * Math.PI / 4), s = Math.sin(a * Math.PI / 4);
                            // The longest vector, 1.1 at r 20, gives 22, well inside a signed
                            // byte.
                            b[2 + a] = (byte) Math.round(r * (row[0] * c - row[1] * s));
                            b[11 + a] = (byte) Math.round(r * (row[0] * s + row[1] * c));
                        }
                        o.write(b);
                    }
                }
            }
        }
        Files.write(OUT.resolve("catalog.bin"), o.bytes());
    }

    /** 30 rows (3 x part index + variant) of 4 stat deltas: strength, defense, speed, fourth. */
    static void attributes() throws IOException {
        // Row index is 3 * part + variant: row 4 is eyes, variant 1.
        int[][] rows = {
            {2, 0, 0, 0}, {3, 0, -1, 0}, {2, 1, 0, 0},   // horns
            {0, 0, 0, 1}, {0, 0, 0, 2}, {0, 0, 1, 1},   // eyes
            {0, 0, 0, 2}, {0, 0, 1, 1}, {0, 1, 0, 2},   // ears
            {2, 0, 0, 0}, {1, 0, 0, 1}, {3, 0, 0, -1},  // mouths
            {1, 1, 0, 0}, {2, 0, 0, 0}, {0, 2, 0, 0},   // pointy
            {0, 2, 0, 0}, {0, 3, -1, 0}, {0, 2, 0, 1},  // scales
            {1, 0, 0, 1}, {2, 0, 0, 0}, {1, 1, 0, 0},   // arms
            {0, 3, -1, 0}, {0, 2, 0, 0}, {-1, 3, 0, 0}, // shells
            {0, 0, 2, 0}, {0, 0, 3, 0}, {0, 0, 2, 1},   // legs
            {0, 0, 1, 1}, {0, 1, 1, 0}, {0, 0, 2, 0}};  // tails
        Out o = new Out();
        for (int[] row : rows) {
            for (int v : row) {
                // Each delta is one signed byte, so -1 is written as 0xFF.
                o.writeByte(v);
            }
        }
        Files.write(OUT.resolve("attributes.bin"), o.bytes());
    }

    /** Palette ids: 0-20 eyes, 27-61 part colours, 62 torso shadow, 75-76 platform, 103-107 swatches. */
    static void palettes() throws IOException {
        // 108 lines so that ids up to 107 exist; ids not set below stay blank lines.
        String[] line = new String[108];
        Arrays.fill(line, "");
        int[] white = {0xFFFFFF, 0xFFFFC0, 0xE0FFE0};
        int[] iris = {0x000000, 0x2040A0, 0x206020, 0x802020, 0x604020, 0x606060, 0x8020A0};
        for (int j = 0; j < 3; ++j) {
            for (int a = 0; a < 7; ++a) {
                // Eye id = iris + 7 * white, giving 0..20. Each line starts with FF00FF, like PLTE
                // index 0 of the PNGs, then the two colours.
                line[a + 7 * j] = hex(0xFF00FF, white[j], iris[a]);
            }
        }
        // 27 legs, 32 arms, 37 tail, 42 scales, 47 ears, 52 mouth, 57 torso: 5 variants each
        for (int p = 0; p < 7; ++p) {
            for (int v = 0; v < 5; ++v) {
                // Brightness rises by 8% per part, from legs at 80% to torso at 128%, with
                // channels capped at 255.
                int c = shade(VARIANT[v], 80 + 8 * p);
                // The second colour is the first at 60%.
                line[27 + 5 * p + v] = hex(0xFF00FF, c, shade(c, 60));
            }
        }
        line[62] = hex(0xFF00FF, 0x203020, 0x203020);
        line[75] = hex(0xFF00FF, 0x806040, 0x503820);
        line[76] = hex(0xFF00FF, 0xA08060, 0x604830);
        for (int v = 0; v < 5; ++v) {
            line[103 + v] = hex(0xFF00FF, VARIANT[v], shade(VARIANT[v], 60));
        }
        text("palettes.txt", line);
    }

    /** A one-note MIDI file for each track name (AttackPatterns.trackNames). */
    static void midi() throws IOException {
        String s = source("AttackPatterns");
        s = s.substring(s.indexOf("trackNames"));
        // Names are read only up to the array's closing "};". The i-th name gets note 60 + i % 12.
        Matcher m = Pattern.compile("\"(\\w+)\"").matcher(s.substring(0, s.indexOf("};")));
        for (int i = 0; m.find(); ++i) {
            Out o = new Out();
            o.writeBytes("MThd");
            // Header: length 6, format 0, one track, 96 ticks per quarter note.
            o.writeInt(6);
            o.writeShort(0);
            o.writeShort(1);
            o.writeShort(96);
            o.writeBytes("MTrk");
            // 12 is the length of the event bytes below.
            o.writeInt(12);
            // Note on at delta 0, note off 96 ticks (one quarter note) later, then end of track FF
            // 2F 00.
            o.write(new byte[] {0, (byte) 0x90, (byte) (60 + i % 12), 100, 96, (byte) 0x80, (byte) (60 + i % 12), 64, 0, (byte) 0xFF, 0x2F, 0});
            Files.write(OUT.resolve(m.group(1) + ".mid"), o.bytes());
        }
    }

    // ---- record writers

    /** SpriteSheet record: one frame size, no groups, n frames in a grid of cols columns. */
    static void sheet(int rec, int w, int h, int n, int cols) throws IOException {
        Out o = new Out();
        o.writeShort(1);
        o.writeShort(w);
        o.writeShort(h);
        o.writeShort(0);
        o.writeByte(n);
        for (int i = 0; i < n; ++i) {
            // flags, size index, origin x, y, clip width, height, offset y, x
            for (int v : new int[] {0, 0, i % cols * w, i / cols * h, w, h, 0, 0}) {
                o.writeShort(v);
            }
        }
        put(PCK, rec, o.bytes());
    }

    /** SpriteSheet2 record: n cells of w x h in cols columns; per cell x, y, offset 0, 0, delay. */
    static void sheet2(int rec, int w, int h, int n, int cols) throws IOException {
        Out o = new Out();
        // Sizes and counts are single bytes, so values of 256 or more lose their high bits.
        o.write(new byte[] {(byte) w, (byte) h, (byte) n, (byte) cols});
        for (int i = 0; i < n; ++i) {
            o.writeShort(i % cols * w);
            o.writeShort(i / cols * h);
            // Offset 0, 0 and a delay of 4.
            o.write(new byte[] {0, 0, 4});
        }
        put(PCK, rec, o.bytes());
    }

    /**
     * /anm.bin record (Animation.readAll): count clips of len frames, frame f of clip c showing
     * frame (c * len + f) % frames, 25 * units ms each; each frame steps (-2) to the next, the
     * last one stops (-1) for the clips in the once bit mask and jumps back to 0 for the others.
     */
    static void clips(int rec, int count, int len, int frames, int units, int once) throws IOException {
        Out o = new Out();
        o.writeByte(count);
        for (int c = 0; c < count; ++c) {
            // Bit c of once decides whether clip c stops or loops.
            boolean stops = (once >> c & 1) != 0;
            o.write(new byte[] {(byte) units, 0, (byte) (stops ? 1 : 2), (byte) len});
            for (int f = 0; f < len; ++f) {
                o.writeByte((c * len + f) % frames);
                // Two bytes per frame: FE FE (-2 each) steps on, FF FF (-1) stops, and 00 00 loops
                // back to frame 0.
                o.writeShort(f < len - 1 ? 0xFEFE : stops ? -1 : 0);
            }
        }
        put(ANM, rec, o.bytes());
    }

    static void put(Map<Integer, byte[]> map, int rec, byte[] data) {
        byte[] old = map.put(rec, data);
        // Writing the same bytes again is allowed, but different data under one number throws, so
        // two resources cannot share a record.
        if (old != null && !Arrays.equals(old, data)) {
            throw new IllegalStateException("record " + rec + " written twice");
        }
    }

    /** u16 record count, a u32 offset per record (0 = none), then the records. */
    static void container(String name, Map<Integer, byte[]> records) throws IOException {
        // The count is the highest record number + 1, and gaps get offset 0.
        int count = ((TreeMap<Integer, byte[]>) records).lastKey() + 1;
        Out o = new Out();
        o.writeShort(count);
        // The first record follows the 2-byte count and 4 bytes per offset: with 100 records, it
        // starts at 402.
        int offset = 2 + 4 * count;
        for (int i = 0; i < count; ++i) {
            byte[] d = records.get(i);
            o.writeInt(d == null ? 0 : offset);
            offset += d == null ? 0 : d.length;
        }
        // The TreeMap gives values in key order, the same order the offsets were added, so each
        // offset points at its own record.
        for (byte[] d : records.values()) {
            o.write(d);
        }
        Files.write(OUT.resolve(name), o.bytes());
    }

    // ---- PNG placeholders

    static void strip(String name, int rec, int w, int h, int n, int colour) throws IOException {
        png(name, w * n, h, w, h, colour);
        // cols = n makes a strip a single row.
        sheet(rec, w, h, n, n);
    }

    static void image(String name, int w, int h, int colour) throws IOException {
        png(name, w, h, w, h, colour);
    }

    /**
     * An 8-bit indexed PNG with PLTE {FF00FF, colour, darker} and tRNS {0, 255, 255}: every cell
     * of cw x ch is a rectangle of index 1 with a 1-pixel border of index 2.
     */
    static void png(String name, int w, int h, int cw, int ch, int colour) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; ++y) {
            // Each PNG row starts with filter type byte 0 (None).
            raw.write(0);
            for (int x = 0; x < w; ++x) {
                int cx = x % cw, cy = y % ch;
                // Edge pixels of each cell get index 2 and the inside gets index 1.
                raw.write(cx == 0 || cy == 0 || cx == cw - 1 || cy == ch - 1 ? 2 : 1);
            }
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
            d.write(raw.toByteArray());
        }
        Out ihdr = new Out();
        ihdr.writeInt(w);
        ihdr.writeInt(h);
        // Bit depth 8, colour type 3 (indexed), then default compression, filter and no interlace.
        ihdr.write(new byte[] {8, 3, 0, 0, 0});
        Out plte = new Out();
        for (int c : new int[] {0xFF00FF, colour, shade(colour, 60)}) {
            plte.write(new byte[] {(byte) (c >> 16), (byte) (c >> 8), (byte) c});
        }
        Out o = new Out();
        // The PNG signature.
        o.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(o, "IHDR", ihdr.bytes());
        chunk(o, "PLTE", plte.bytes());
        // Alpha per palette entry: index 0 (FF00FF) is fully transparent, 1 and 2 are opaque.
        chunk(o, "tRNS", new byte[] {0, (byte) 255, (byte) 255});
        chunk(o, "IDAT", z.toByteArray());
        chunk(o, "IEND", new byte[0]);
        Files.write(OUT.resolve(name + ".png"), o.bytes());
    }

    static void chunk(Out o, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        // The CRC covers the type and the data, not the length, as PNG defines.
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        o.writeInt(data.length);
        o.writeBytes(type);
        o.write(data);
        o.writeInt((int) crc.getValue());
    }

    // ---- small helpers

    static int k(String name) {
        Integer v = K.get(name);
        if (v == null) {
            throw new IllegalStateException("no constant " + name + " in Loader.java");
        }
        return v;
    }

    /** Each channel times percent / 100, at most 255. */
    static int shade(int c, int percent) {
        int r = 0;
        for (int s = 0; s <= 16; s += 8) {
            // Example: shade(0x4CAF50, 60) = 0x2D6930; at 128%, 0xD0 would reach 266 and is capped
            // at 255.
            r |= Math.min(255, (c >> s & 255) * percent / 100) << s;
        }
        return r;
    }

    static String hex(int... colours) {
        StringBuilder b = new StringBuilder();
        for (int c : colours) {
            // Six upper-case hex digits per colour, separated by single spaces.
            b.append(b.length() > 0 ? " " : "").append(String.format("%06X", c));
        }
        return b.toString();
    }

    static void text(String name, String... lines) throws IOException {
        // Lines are joined by \n, with a trailing newline, in UTF-8.
        Files.write(OUT.resolve(name), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
    }

    static String source(String cls) throws IOException {
        // The path is relative to the working directory, so the tool has to run from the project
        // root.
        return new String(Files.readAllBytes(Paths.get("src/main/java/" + cls + ".java")), StandardCharsets.UTF_8);
    }

    /**
     * DataOutputStream writes big-endian, as PNG and MIDI require; the record layouts here use the
     * same byte order.
     */
    static final class Out extends DataOutputStream {
        Out() {
            super(new ByteArrayOutputStream());
        }

        byte[] bytes() {
            return ((ByteArrayOutputStream) out).toByteArray();
        }
    }
}
