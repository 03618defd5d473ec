import javax.microedition.lcdui.Graphics;

/**
 * Per-unit player of a sprite strip: clips of frames drawn from a SpriteSheet2, one block of
 * cells per heading row.
 *
 * The clips are an /anm.bin record (Animation.readAll's layout): clip k's frame f shows cell
 * frameIndexes[f] of the first row block, and its duration fills table[k][f]. The sheet's cells
 * are split into rows equal blocks (8, or the last argument of drawWithFlags), so row r draws
 * cell r * (frameCount / rows) + frameIndexes[f]. SpriteSheet2's per-cell values mean:
 * frameData[4c] and [4c+1] the cell's source x and y in the image, [4c+2] and [4c+3] an x and y
 * offset added to the drawing point; every cell is frameWidth x frameHeight; frameDelays are not
 * used here.
 */
final class Animation2 {
    SpriteSheet2 sheet;
    Animation[] clips;
    int frame;
    int endFrame;
    int loopStart;
    int loops;
    int loopMode;
    int state;
    int interval = 100;
    int direction = 1;
    int length;
    int height;
    int[][] table;
    private long lastStep;
    private boolean restamp = true;

    private Animation2() {
    }

    Animation2(SpriteSheet2 sheet, int record) {
        this.sheet = sheet;
        // openData leaves Codec.dataIn at the record's first byte for readAll, and the stream is
        // closed again once the clips are read.
        Codec.openData("/anm.bin", record);
        this.clips = Animation.readAll();
        Codec.closeData();
        this.height = sheet.frameHeight;
        this.table = new int[this.clips.length][];
        for (int k = 0; k < this.clips.length; ++k) {
            Animation clip = this.clips[k];
            this.table[k] = new int[clip.frameIndexes.length];
            for (int f = 0; f < this.table[k].length; ++f) {
                // A nonzero fixedDuration gives every frame of the clip the same delay; otherwise
                // each frame keeps its own duration.
                this.table[k][f] = clip.fixedDuration != 0 ? clip.fixedDuration : clip.frameDurations[f];
            }
        }
        // play reads clips[clip], so a record with no clips starts nothing.
        if (this.clips.length > 0) {
            this.play(0);
        }
    }

    Animation2(String image, int packRecord, int clipRecord) {
        this(new SpriteSheet2(image, packRecord), clipRecord);
    }

    /** A copy for one unit: the same sheet and clips, its own table rows and playback. */
    final Animation2 copy() {
        Animation2 a = new Animation2();
        a.sheet = this.sheet;
        a.clips = this.clips;
        a.height = this.height;
        a.interval = this.interval;
        a.table = new int[this.table.length][];
        for (int k = 0; k < this.table.length; ++k) {
            a.table[k] = new int[this.table[k].length];
            System.arraycopy(this.table[k], 0, a.table[k], 0, this.table[k].length);
        }
        if (a.clips.length > 0) {
            // The copy keeps the clip and loop kind, but it starts again from frame 0 with a fresh
            // time stamp.
            a.play(this.state, this.loopMode);
        }
        return a;
    }

    /** Plays a clip forever. */
    final void play(int clip) {
        this.play(clip, 2);
    }

    /** Plays a clip once (loopKind 1) or forever (2) from its first frame. */
    final void play(int clip, int loopKind) {
        this.state = clip;
        this.loopMode = loopKind;
        this.loops = 1;
        this.length = this.clips[clip].frameIndexes.length;
        this.frame = this.loopStart = 0;
        this.direction = 1;
        this.endFrame = this.length - 1;
        // The next update only takes the time, so the first frame shows for a full delay counted
        // from then.
        this.restamp = true;
    }

    /** As play(clip, loopKind), with ms per frame for update(t, false). */
    final void play(int clip, int loopKind, int ms) {
        this.play(clip, loopKind);
        this.interval = ms;
    }

    /**
     * Steps one frame once the delay has passed: table[state][frame] when useTable, else interval.
     * At endFrame a looping clip restarts at loopStart, a once clip spends its passes and holds.
     */
    final void update(long time, boolean useTable) {
        if (this.restamp) {
            this.restamp = false;
            this.lastStep = time;
            return;
        }
        int delay = useTable ? this.table[this.state][this.frame] : this.interval;
        if (time - this.lastStep < delay) {
            return;
        }
        this.lastStep = time;
        if (this.frame != this.endFrame) {
            this.frame += this.direction;
        } else if (this.loopMode == 2) {
            this.frame = this.loopStart;
        } else if (this.loops > 0 && --this.loops > 0) {
            this.frame = this.loopStart;
        }
    }

    final void draw(Graphics g, int x, int y, int frame, int row, int anchor) {
        this.drawWithFlags(g, x, y, frame, row, anchor, 8);
    }

    /** Draws the given frame of the current clip in the given heading row of rows. */
    final void drawWithFlags(Graphics g, int x, int y, int frame, int row, int anchor, int rows) {
        if (this.sheet.image == null || frame < 0 || frame >= this.clips[this.state].frameIndexes.length) {
            return;
        }
        // The index is taken as 0..255.
        int cell = this.clips[this.state].frameIndexes[frame] & 0xFF;
        int block = this.sheet.frameCount / rows;
        // The row wraps into 0..rows-1, so -1 is the last row. For example, with 64 cells and 8
        // rows the block is 8, and row 2 with index 3 draws cell 19.
        cell += (row % rows + rows) % rows * block;
        // Each cell has four values in frameData.
        int base = cell << 2;
        // The source x and y are read as unsigned 16-bit; the offsets are added as they are.
        PlayerCanvas.drawImageRegion(g, this.sheet.image, this.sheet.frameData[base] & 0xFFFF,
                this.sheet.frameData[base + 1] & 0xFFFF, this.sheet.frameWidth, this.sheet.frameHeight, 0,
                x + this.sheet.frameData[base + 2], y + this.sheet.frameData[base + 3], anchor);
    }
}
