/*
 * Models the player's creature: which body parts it carries, the stats those parts grant, how it
 * is drawn, and how it reacts to keys, touches and map hotspots. Parts are held in the parts
 * vector and in the partMask bitset. addPart points each part at offset tables from the game's
 * part catalogues and recomputes stats from the frameTable row for its bit and variant.
 * handleInput and handlePointer set heading and speed, checkTriggers scans hotspots and may push
 * the unit back, updateTimers advances animations, timers and movement, and draw paints the parts
 * behind and in front of the torso. Expiry times in timers2, compared with game.time, switch
 * effects and animation pairs on and off across all of these, and a unit built with local false
 * shares or copies the local player's table and limb animations.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The locally controlled creature or a copy of it, assembled from body parts. Each part type is a
 * single bit (1..512) in partMask. The arrays indexed by part type (partOffsets, partFrameBase,
 * partSlot) all assume these ten bit values.
 */
public final class PlayerUnit extends Unit implements GameTables {
    /**
     * Index (0 or 1) into the first dimension of game.partCatalog and game.partTableAlt; addPart
     * and initPart read a part's tables from that row, and reset(false) sets it back to 0.
     */
    int facing;

    /**
     * Maps an angle already passed through alignAngle to one of four indices in quarter-turn
     * bands: 0 and 32 give 0, 64 and 96 give 5, 128 and 160 give 3, 192 and 224 give 6. Every draw
     * call that uses it passes the result as its last argument, the same argument directionSlot
     * feeds for back layers.
     */
    private static int spriteIndexFor(int angle) {
        if (angle <= 32) return 0;
        if (angle <= 96) return 5;
        if (angle <= 160) return 3;
        return 6;
    }

    /** X pixel offset from the base transform to the assembled leg pose. */
    private int spriteOffsetX;
    /** Y pixel offset from the base transform to the assembled leg pose. */
    private int spriteOffsetY;
    /**
     * Last value of handleInput's first key mask that had any bit of 0x1ef1e set; only handleInput
     * writes it.
     */
    private int inputMask;
    /**
     * Index into parts of the part that draw marks with the flashing ring while deadline is above
     * -1; reset sets it to -1.
     */
    int selectedIndex;
    /**
     * Layer of the last part added with a layer above -1; loadPartSprites adds it to the eye's
     * palette number.
     */
    int attachIndex;
    /**
     * Added to the base palette number when torso, ear, mouth, scale, arm, leg and tail images
     * load, so each value gives another colouring of the same images.
     */
    int variant;
    private int frameIndex;
    /**
     * Last nonzero second key mask seen in controlMode 1; a change restarts the one-second hold
     * window in handleInput.
     */
    private int lastTouchState;
    /**
     * Set by applyPose from four part and variant pairs and set to -1 by reset. Pose 1 turns on
     * slow regeneration in updateTimers, and pose 2 turns on the spark effect in controlMode 2.
     */
    int pose;
    /**
     * Step of the hotspot 119 jump run by updateTimers: -1 idle, 0 waiting for the pointer cursor,
     * 1 moving to pendingPos with drawing suppressed, 2 waiting for the cursor again before
     * returning to -1.
     */
    int actionState;
    boolean frozen;
    long alertUntil;
    boolean canMove;
    long deadUntil;

    private int lastInputState;

    /**
     * Random fixed-point bonus drawn in initSprites; resetState adds it to maxHealth, and
     * updateTimers uses its pixel value to choose the regeneration step count.
     */
    int speedLevel;

    /**
     * 30 rows of 4 signed stat deltas, one row per part bit and variant, at row 3 × bit position +
     * variant. Remote units hold the local player's array object instead of their own.
     */
    byte[][] frameTable;
    /**
     * Equipped parts as MapData entries. draw walks them in vector order, so sortParts decides
     * which part of a pass paints over another.
     */
    Vector parts;
    /**
     * Variant per part index (bit position), -1 when that type is absent. recalcStats uses it to
     * pick the frameTable row, and loadPartSprites uses it to skip reloading an unchanged variant.
     */
    int[] partOffsets = new int[10];

    /**
     * -1 keeps the selected-part marker off; any other value turns it on, and once game.time
     * passes it updateTimers moves it 200 ms ahead again.
     */
    long deadline;
    /**
     * While game.time is below this the unit is charging at a target or hotspot: the speed decay
     * in handleInput waits, onAttacked counts chain kills, and a touched level door switches
     * level.
     */
    long cooldownUntil;
    /**
     * End of the window in which kills extend game.chainCount; updateTimers clears the chain once
     * it passes.
     */
    private long nextSpawnTime;
    /**
     * handleInput begins an attack only when the call time is past this.
     */
    long lastMoveTime;

    /**
     * Time after which holding the same input in controlMode 1 ends that mode.
     */
    private long pendingUntil;
    /**
     * Expiry times compared with game.time. Each index switches one effect or lockout on while it
     * lies in the future, and 0 counts as expired.
     */
    long[] timers2 = new long[15];
    /**
     * True while a started attack is being pursued; cleared whenever the attack keys are not held.
     */
    boolean attacking;
    /**
     * Set when the attack keys are released and cleared when an attack starts, so each attack
     * needs a fresh press.
     */
    boolean wasIdle;
    boolean hasDamage;
    /**
     * Set by recalcStats when any stat reaches the cap of 6; enables the special-move handling in
     * handleInput.
     */
    boolean fullyCharged;
    /**
     * While true, legs, arms, mouth, tail, ears and scales are not drawn and handleInput returns
     * at once; updateTimers clears it once timers2[7] passes.
     */
    private boolean skipAnim;
    /**
     * Latches on the first recognised key in controlMode 1, so only one answer is judged.
     */
    boolean hasFired;
    /**
     * A correct answer in controlMode 1 sets chargeReady; it passes to chargeDone when the alt leg
     * charge animation reaches its last frame, and either one selects the leg pair at side + 6.
     */
    private boolean chargeReady;
    private boolean chargeDone;
    Unit lastTarget;
    /**
     * Four stat levels, each clamped to 0..6 by recalcStats; a value of 6 unlocks the special move
     * tied to that stat.
     */
    byte[] stats;
    /**
     * Tail animation, held per unit, unlike most other part sprites, which live on game.
     */
    AnimationInstance tailSprite;
    /**
     * The plus, minus and slash sprites are shared: initSprites creates them once on game and
     * every unit keeps references to the same objects.
     */
    AnimationInstance plusSprite;
    private AnimationInstance minusSprite;

    private AnimationInstance slashSprite;
    /**
     * Three leg slots, each drawn as a front sprite (legSprites) and a back sprite
     * (legSpritesAlt); arms use the same layout, and MapData.slot picks the index.
     */
    AnimationInstance[] legSprites = new AnimationInstance[3];
    AnimationInstance[] legSpritesAlt = new AnimationInstance[3];
    AnimationInstance[] armSprites = new AnimationInstance[3];
    AnimationInstance[] armSpritesAlt = new AnimationInstance[3];

    /**
     * True when the last checkTriggers scan touched a kind 30 spot; it lets the plus sprite heal
     * and makes attack do nothing.
     */
    private boolean wasHit;
    /**
     * Destination of the hotspot 119 jump, copied into position by updateTimers.
     */
    private Tween pendingPos;
    /**
     * Whether this unit loads its own images and attribute table; if not, it copies or shares them
     * from game.player.
     */
    private boolean isLocal;
    /**
     * Set by a press in controlMode 1 so that a later event of type 2 outside that mode is
     * consumed without further action.
     */
    private boolean dragging;
    /**
     * Grows the marker ring in draw through 0, 2, 4, 6 and back to 0.
     */
    private int flashPhase;

    /**
     * Calls reset(true), so the unit starts with no parts; parts and timers have to exist first
     * because reset walks parts. deadline and actionState start at -1 to keep the marker and the
     * jump sequence off.
     */
    PlayerUnit(Codec codec, int i1, int i2, boolean local) {
        super(codec, i1, i2, 0, 4);
        isLocal = local;
        stats = new byte[4];
        for (int i3 = 0; i3 < 4; i3++) {
            stats[i3] = 0;
        }
        parts = new Vector();
        timers = new long[4];
        firstFrame = false;
        reset(true);
        deadline = -1L;
        actionState = -1;
        flashPhase = 0;
    }

    /**
     * Order matters: recalcStats sets baseSpeed from the part stats before resetState derives
     * maxSpeed from it, and speedLevel is drawn before resetState(true) adds it to maxHealth. The
     * shared plus, minus and slash sprites are built only by the first unit that finds
     * game.plusSprite null.
     */
    final void initSprites() {
        collisionRadius = 6;
        recalcStats();
        game.tickLoader();
        if (game.plusSprite == null) {
            game.plusSprite = new AnimationInstance(new SpriteSheet("plus", 97), 66);
            game.minusSprite = new AnimationInstance(new SpriteSheet("minus", 40), 23);
            game.tickLoader();
            game.slashSprite = new AnimationInstance(new SpriteSheet("slash", 105), 74);
        }
        slashSprite = game.slashSprite;
        plusSprite = game.plusSprite;
        minusSprite = game.minusSprite;
        slashSprite.current.stop();
        speedLevel = Codec.toFixed(game.nextRandom() * 10);
        resetState(true);
    }

    /**
     * Reloads or shares the attribute table, frees every offset table and drops all parts. With
     * flag false it also builds a default body: the variant-0 torso and a variant-0 eye in slot 0
     * on layer 1, then starts the eye animation.
     */
    final void reset(boolean flag) {
        pose = -1;
        if (isLocal) {
            // Rows are allocated up front, so if reading fails partway the exception is swallowed
            // and the rows not yet read stay all-zero deltas.
            frameTable = new byte[30][4];
            game.tickLoader();
            try {
                InputStream inputstream = MenuCanvas.openResource(Spore2.canvas.screen.getClass(), "/attributes.bin");
                DataInputStream datainput = new DataInputStream(inputstream);
                try {
                    for (int i1 = 0; i1 < 30; i1++) {
                        frameTable[i1] = new byte[4];
                        for (int i2 = 0; i2 < 4; i2++) {
                            frameTable[i1][i2] = datainput.readByte();
                        }
                    }
                } finally {
                    datainput.close();
                }
            } catch (Exception exception) {
            }
        } else {
            // A remote unit uses the same array object as the local player.
            frameTable = game.player.frameTable;
        }
        game.tickLoader();
        // -1 marks every part type as absent before the parts are dropped.
        for (int i3 = 0; i3 < 10; i3++) {
            partOffsets[i3] = -1;
        }

        // Index 1 of each offset array is an in-use marker: initPart writes 0 into the arrays a
        // part takes and 1 into those it drops. Here every held array and every catalogue entry
        // for both facings is marked free again.
        for (int j3 = 0; j3 < parts.size(); j3++) {
            MapData part;
            (part = (MapData) parts.elementAt(j3)).cells[1] = 1;
            part.rowTable[1] = 1;
        }

        for (int k3 = 0; k3 < 2; k3++) {
            for (int l3 = 0; l3 < 10; l3++) {
                Vector vector = game.partCatalog[k3][l3];
                Vector vector1 = game.partTableAlt[k3][l3];
                for (int i4 = 0; i4 < vector.size(); i4++) {
                    byte offsets[] = (byte[]) vector.elementAt(i4);
                    byte offsetsAlt[] = (byte[]) vector1.elementAt(i4);
                    offsets[1] = 1;
                    offsetsAlt[1] = 1;
                }
            }
        }

        game.tickLoader();
        parts.removeAllElements();
        partMask = 0;
        selectedIndex = -1;
        // The eye is exempt from loadPartSprites' unchanged-variant skip, so the call after
        // addPart still reloads it. addPart's layer 1 also sets attachIndex to 1, which feeds the
        // eye palette.
        if (!flag) {
            facing = 0;
            variant = 0;
            loadPartSprites(-1, facing);
            addPart(2, 0, 0, 1);
            loadPartSprites(2, 0);
            partOffsets[1] = 0;
            Animation animation;
            (animation = game.eyeSprite.current).playing = true;
        }
    }

    /**
     * Returns the sprite's current pixel position when part is the selected part, else (-1, -1).
     * draw stores the result only while its marker slot still reads -1, so the first matching
     * sprite in draw order wins.
     */
    private Tween hitPosition(MapData part, AnimationInstance sprite) {
        if (MenuCanvas.integrityOk1()) {
            return null;
        }
        if (part.equals(parts.elementAt(selectedIndex))) {
            return new Tween(Codec.toPixel(sprite.position.x), Codec.toPixel(sprite.position.y));
        } else {
            return new Tween(-1, -1);
        }
    }

    /**
     * Paints in layers: the offset head copy of the torso, the parts behind the torso, the torso
     * body, the parts in front, then the selected-part marker and the overlays for health, slash,
     * spark, heal, hurt and the jump cursor. Positions are in screen pixels relative to the tween
     * origin, and aligned is the desired heading snapped to a multiple of 32.
     */
    final void draw(Graphics g, Tween tween) {
        if (actionState == 1) {
            return;
        }
        int px = Codec.toPixel(position.x - tween.x);
        int py = Codec.toPixel(position.y - tween.y);
        int aligned;
        // side is 0 for axis headings (0, 64, 128, 192) and 1 for diagonals, and selects the axis
        // or diagonal member of each animation pair; aligned 96 gives 96 / 32 = 3, which is odd,
        // so side 1.
        int spriteIdx = spriteIndexFor(aligned = alignAngle(desiredHeading));
        int angle = aligned;
        int side = aligned / 32 % 2;
        // While timers2[3] is active only the shield image is drawn (the alternate one on axis
        // headings), and every other layer and overlay is skipped.
        if (timers2[3] > game.time) {
            if (aligned == 0 || aligned == 64 || aligned == 128 || aligned == 192) {
                PlayerCanvas.drawImageRegion(g, game.shieldImageAlt, 0, 0, game.shieldImageAlt.getWidth(), game.shieldImageAlt.getHeight(), spriteIdx, Codec.toPixel(position.x - tween.x), Codec.toPixel(position.y - tween.y), 3);
                return;
            } else {
                PlayerCanvas.drawImageRegion(g, game.shieldImage, 0, 0, game.shieldImage.getWidth(), game.shieldImage.getHeight(), spriteIdx, Codec.toPixel(position.x - tween.x), Codec.toPixel(position.y - tween.y), 3);
                return;
            }
        }
        Tween tween1 = null;
        Tween tween2 = null;
        // Both marker slots start at -1 and take the first selected sprite position found for each
        // layer. They stay null while the marker is off, which is why every later use checks
        // deadline > -1 first.
        if (deadline > -1L) {
            tween1 = new Tween(-1, -1);
            tween2 = new Tween(-1, -1);
        }
        // The head copy uses the body's frame pair but sits 3 pixels right and down of it, and is
        // drawn first so the limbs and body cover it.
        game.torsoHead.current = game.torsoBody.frames[side];
        game.torsoHead.position.x = Codec.toFixed(px + spriteOffsetX - 1 + 3);
        game.torsoHead.position.y = Codec.toFixed(py + spriteOffsetY - 1 + 3);
        AnimationInstance torso = game.torsoHead;
        torso.sheet.drawFrame(g, Codec.toPixel(torso.position.x), Codec.toPixel(torso.position.y), torso.current.currentFrame(), 3, spriteIdx);
        // limbs drawn behind the torso
        for (int index = 0; index < parts.size(); index++) {
            MapData part;
            // This pass draws legs, arms, mouth and tail only, and none of them while skipAnim is
            // set.
            if (!(((part = (MapData) parts.elementAt(index)).type != 256 && part.type != 64 && part.type != 8 && part.type != 512) || skipAnim)) {
                byte offsets[] = offsetsFor(angle, part, 0);
                switch (part.type) {
                    case 64:
                    case 256: {
                        AnimationInstance back = null;
                        AnimationInstance front = null;
                        if (part.type == 256) {
                            back = legSpritesAlt[part.slot];
                            front = legSprites[part.slot];
                        }
                        if (part.type == 64) {
                            back = armSpritesAlt[part.slot];
                            front = armSprites[part.slot];
                        }
                        // Offset arrays hold x offsets at indices 2..9 and y offsets at 11..18,
                        // one per 32-unit angle step, so angle 64 reads index 4 for x and 13 for
                        // y. Limbs do not add the torso bob offset.
                        front.position.x = Codec.toFixed(px + offsets[2 + angle / 32]);
                        front.position.y = Codec.toFixed(py + offsets[11 + angle / 32]);
                        // Frame pair, first match wins: blocked legs use side + 10; in gameState 2
                        // legs play the pair at side + 2 to its last frame before side + 4 takes
                        // over; charging legs use side + 6; hurt legs (timers2[4]) side + 8;
                        // dashing arms or legs at speed 250 or less side + 4; anything else side +
                        // 0.
                        if (part.type == 256 && blocked) {
                            front.current = front.frames[side + 10];
                        } else if (game.gameState == 2) {
                            if (part.type == 256 && front.current.equals(front.frames[side + 2]) && front.current.current == front.current.frameIndexes.length - 1 || !front.current.equals(front.frames[side + 2])) {
                                front.current = front.frames[side + 4];
                            }
                        } else if (part.type == 256 && game.controlMode == 1 && (chargeReady || chargeDone)) {
                            front.current = front.frames[side + 6];
                        } else if (part.type == 256 && game.time < timers2[4]) {
                            front.current = front.frames[side + 8];
                        } else if (part.type == 64 && dashState == 1) {
                            front.current = front.frames[side + 4];
                        } else if (part.type == 256 && speed <= 250) {
                            front.current = front.frames[side + 4];
                        } else {
                            front.current = front.frames[side];
                        }
                        front.draw(g, 3, spriteIndexFor(alignAngle(desiredHeading)));
                        if (deadline > -1L && Codec.toPixel(tween1.x) == -1) {
                            tween1 = hitPosition(part, front);
                        }
                        // The back sprite takes the layer 1 offsets, which initPart fills from the
                        // mirrored catalogue entry, and is drawn with directionSlot instead of
                        // spriteIndexFor. Its arm test uses controlMode >= 2 where the front
                        // sprite tested dashState.
                        byte offsets1[] = offsetsFor(angle, part, 1);
                        back.position.x = Codec.toFixed(px + offsets1[2 + angle / 32]);
                        back.position.y = Codec.toFixed(py + offsets1[11 + angle / 32]);
                        if (part.type == 256 && blocked) {
                            back.current = back.frames[side + 10];
                        } else if (game.gameState == 2) {
                            if (part.type == 256 && back.current.equals(back.frames[side + 2]) && back.current.current == back.current.frameIndexes.length - 1 || !back.current.equals(back.frames[side + 2])) {
                                back.current = back.frames[side + 4];
                            }
                        } else if (part.type == 256 && game.controlMode == 1 && (chargeReady || chargeDone)) {
                            back.current = back.frames[side + 6];
                        } else if (part.type == 256 && game.time < timers2[4]) {
                            back.current = back.frames[side + 8];
                        } else if (part.type == 64 && game.controlMode >= 2) {
                            back.current = back.frames[side + 4];
                        } else if (part.type == 256 && speed <= 250) {
                            back.current = back.frames[side + 4];
                        } else {
                            back.current = back.frames[side];
                        }
                        back.draw(g, 3, directionSlot(angle));
                        if (deadline > -1L && Codec.toPixel(tween2.x) == -1) {
                            tween2 = hitPosition(part, back);
                        }
                        if (part.type == 256) {
                            // Remembers which leg slot last drew. updateTimers uses it to look up
                            // the torso bob offsets.
                            frameIndex = part.slot;
                        }
                        break;
                    }

                    default: {
                        AnimationInstance sprite = null;
                        switch (part.type) {
                            case 8:
                                sprite = game.mouthSprite;
                                break;

                            case 512:
                                sprite = tailSprite;
                                break;

                            default:
                                break;
                        }
                        // Mouth and tail go through paintPart, which applies the turn value in
                        // offsets[0] and the torso bob offset.
                        paintPart(g, sprite, spriteIdx, offsets, angle, px, py, part);
                        if (deadline > -1L && Codec.toPixel(tween1.x) == -1) {
                            tween1 = hitPosition(part, sprite);
                        }
                        break;
                    }
                }
            }
        }

        game.torsoBody.current = game.torsoBody.frames[side];
        game.torsoBody.position.x = Codec.toFixed(px + spriteOffsetX - 1);
        game.torsoBody.position.y = Codec.toFixed(py + spriteOffsetY - 1);
        game.torsoBody.draw(g, 3, spriteIdx);
        // parts drawn in front of the torso
        for (int index = 0; index < parts.size(); index++) {
            MapData part;
            // Complement of the first pass: every type but legs, arms, mouth and tail, with ears
            // and scales also hidden while skipAnim is set.
            if ((part = (MapData) parts.elementAt(index)).type == 256 || part.type == 64 || part.type == 8 || part.type == 512 || (part.type == 4 || part.type == 32) && skipAnim) {
                continue;
            }
            byte offsets[] = offsetsFor(angle, part, 0);
            switch (part.type) {
                case 1:
                case 4:
                case 32: {
                    AnimationInstance sprite = null;
                    AnimationInstance centerSprite = null;
                    switch (part.type) {
                        case 1:
                            sprite = game.hornSprite;
                            break;

                        case 4:
                            sprite = game.earSprite;
                            break;

                        case 32:
                            sprite = game.scaleSprite;
                            centerSprite = game.cScaleSprite;
                            break;

                        default:
                            break;
                    }
                    // Horns, ears and scales sit on the bobbing torso, so spriteOffsetX and
                    // spriteOffsetY are added to the per-angle offsets.
                    sprite.position.x = Codec.toFixed(px + spriteOffsetX + offsets[2 + angle / 32]);
                    sprite.position.y = Codec.toFixed(py + spriteOffsetY + offsets[11 + angle / 32]);
                    sprite.current = sprite.frames[side];
                    int slotIdx = spriteIndexFor(alignAngle(desiredHeading));
                    if (part.type != 32) {
                        // offsets[0] turns the sprite by that many 32-unit steps, one fewer on
                        // diagonals: offsets[0] = 2 at aligned 32 gives turn 1, heading 32 + 32 =
                        // 64 and index 5. Scales keep the body's index.
                        int turn = offsets[0];
                        if (angle == 32 || angle == 96 || angle == 160 || angle == 224) {
                            turn--;
                        }
                        slotIdx = spriteIndexFor(alignAngle(desiredHeading + (turn << 5)));
                    }
                    sprite.draw(g, 3, slotIdx);
                    // Horns and ears fill the marker from their own positions, the front copy into
                    // tween2 and the back copy into tween1.
                    if (deadline > -1L && (part.type == 1 || part.type == 4) && Codec.toPixel(tween2.x) == -1 && part.equals(parts.elementAt(selectedIndex))) {
                        tween2 = new Tween(Codec.toPixel(sprite.position.x), Codec.toPixel(sprite.position.y));
                    }
                    // Second copy from the layer 1 offsets; for scales a third, centre sprite
                    // follows from the layer 2 offsets, which initPart fills only for scale slot
                    // 0.
                    byte offsets1[] = offsetsFor(angle, part, 1);
                    int slot;
                    if (part.type != 32) {
                        int turn = offsets1[0];
                        if (angle == 32 || angle == 96 || angle == 160 || angle == 224) {
                            turn--;
                        }
                        slot = directionSlot(alignAngle(desiredHeading + (turn << 5)));
                    } else {
                        slot = directionSlot(angle);
                    }
                    sprite.position.x = Codec.toFixed(px + spriteOffsetX + offsets1[2 + angle / 32]);
                    sprite.position.y = Codec.toFixed(py + spriteOffsetY + offsets1[11 + angle / 32]);
                    sprite.current = sprite.frames[side];
                    sprite.draw(g, 3, slot);
                    if (deadline > -1L && (part.type == 1 || part.type == 4) && Codec.toPixel(tween1.x) == -1 && part.equals(parts.elementAt(selectedIndex))) {
                        tween1 = new Tween(Codec.toPixel(sprite.position.x), Codec.toPixel(sprite.position.y));
                    }
                    if (part.type == 32) {
                        byte offsets2[] = offsetsFor(angle, part, 2);
                        centerSprite.position.x = Codec.toFixed(px + spriteOffsetX + offsets2[2 + angle / 32]);
                        centerSprite.position.y = Codec.toFixed(py + spriteOffsetY + offsets2[11 + angle / 32]);
                        centerSprite.current = centerSprite.frames[side];
                        centerSprite.draw(g, 3, slot);
                    }
                    break;
                }

                default: {
                    AnimationInstance sprite;
                    switch (part.type) {
                        case 2:
                            sprite = game.eyeSprite;
                            break;

                        case 16:
                            sprite = game.pointySprite;
                            break;

                        case 128:
                            sprite = game.shellSprite;
                            break;

                        default:
                            // An unrecognised part type here returns from draw at once, so later
                            // parts, the marker and the overlays are not painted that call.
                            return;
                    }
                    paintPart(g, sprite, spriteIdx, offsets, angle, px, py, part);
                    if (deadline > -1L && part.type == 16 && Codec.toPixel(tween1.x) == -1 && part.equals(parts.elementAt(selectedIndex))) {
                        tween1 = new Tween(Codec.toPixel(sprite.position.x), Codec.toPixel(sprite.position.y));
                    }
                    break;
                }
            }
        }
        // The marker is a white ring around a red 4-pixel dot. The ring's diameter is 4 +
        // flashPhase and its corner shifts back by half the growth to stay centred: phase 6 gives
        // a 10-pixel ring starting 5 pixels left of and above the point.
        if (deadline > -1L) {
            if (Codec.toPixel(tween1.x) > -1) {
                g.setColor(0xffffff);
                g.drawArc(Codec.toPixel(tween1.x) - 2 - (flashPhase >> 1), Codec.toPixel(tween1.y) - 2 - (flashPhase >> 1), 4 + flashPhase, 4 + flashPhase, 0, 360);
                g.setColor(0xff0000);
                g.fillArc(Codec.toPixel(tween1.x) - 2, Codec.toPixel(tween1.y) - 2, 4, 4, 0, 360);
            }
            if (Codec.toPixel(tween2.x) > -1) {
                g.setColor(0xffffff);
                g.drawArc(Codec.toPixel(tween2.x) - 2 - (flashPhase >> 1), Codec.toPixel(tween2.y) - 2 - (flashPhase >> 1), 4 + flashPhase, 4 + flashPhase, 0, 360);
                g.setColor(0xff0000);
                g.fillArc(Codec.toPixel(tween2.x) - 2, Codec.toPixel(tween2.y) - 2, 4, 4, 0, 360);
            }
            flashPhase = (flashPhase + 2) % 8;
        }
        // The health bar shows while timers2[0] or timers2[13] runs, one collision radius above
        // the unit, unless the HUD is hidden.
        if ((timers2[0] > game.time || timers2[13] > game.time) && !game.hudHidden) {
            game.healthBar.position.x = position.x - tween.x;
            game.healthBar.position.y = position.y - tween.y - Codec.toFixed(collisionRadius);
            game.healthBar.draw(g, 33, -1);
        }
        if (slashSprite.current.playing) {
            slashSprite.position.x = Codec.toFixed(px);
            slashSprite.position.y = Codec.toFixed(py);
            slashSprite.draw(g, 3, -1);
            // With stats[0] at 6 the slash is drawn a second time with last argument 2.
            if (stats[0] == 6) {
                slashSprite.position.x = Codec.toFixed(px);
                slashSprite.position.y = Codec.toFixed(py);
                slashSprite.draw(g, 3, 2);
            }
        }
        if (game.controlMode == 2 && game.player.pose == 2 && game.time < timers2[6] && game.sparkSprite.current.playing) {
            game.sparkSprite.position.x = Codec.toFixed(px);
            game.sparkSprite.position.y = Codec.toFixed(py);
            game.sparkSprite.draw(g, 3, -1);
            game.textMedium.drawText(g, game.texts[37], px, py, 17);
        }
        // The plus sprite shows while timers2[1] runs, or while timers2[14] runs and health is
        // below max, the same test updateTimers uses before advancing it.
        if (game.time < timers2[1] || game.time < timers2[14] && health < maxHealth) {
            plusSprite.position.x = Codec.toFixed(px);
            plusSprite.position.y = Codec.toFixed(py);
            plusSprite.draw(g, 3, -1);
        }
        if (game.time < timers2[4] || game.time < timers2[3]) {
            minusSprite.position.x = Codec.toFixed(px);
            minusSprite.position.y = Codec.toFixed(py);
            // While the shield image is shown, the minus sprite is lifted by half that image's
            // height.
            if (timers2[3] > game.time) {
                if (aligned == 0 || aligned == 64 || aligned == 128 || aligned == 192) {
                    minusSprite.position.y -= Codec.toFixed(game.shieldImageAlt.getHeight() >> 1);
                } else {
                    minusSprite.position.y -= Codec.toFixed(game.shieldImage.getHeight() >> 1);
                }
            }
            minusSprite.draw(g, 3, -1);
        }
        // During the jump sequence the pointer cursor is drawn three times: 10 pixels up and left,
        // at the centre, and 10 pixels up and right.
        if (actionState > -1 && game.pointerCursor.current.playing) {
            game.pointerCursor.position.x = Codec.toFixed(px - 10);
            game.pointerCursor.position.y = Codec.toFixed(py - 10);
            game.pointerCursor.draw(g, 3, -1);
            game.pointerCursor.position.x = Codec.toFixed(px);
            game.pointerCursor.position.y = Codec.toFixed(py);
            game.pointerCursor.draw(g, 3, -1);
            game.pointerCursor.position.x = Codec.toFixed(px + 10);
            game.pointerCursor.position.y = Codec.toFixed(py - 10);
            game.pointerCursor.draw(g, 3, -1);
        }
    }

    /**
     * Draws a one-layer part: turns it by offsets[0] steps (one fewer on diagonals), picks the
     * frame pair from the turned angle's side, and places it at the body angle's offsets plus the
     * torso bob. Mouth and tail use side + 2 in gameState 2 and eyes use it while skipAnim; a
     * mouth while attacking or in controlMode >= 2, and an eye during timers2[2], [4] or [10] or
     * while boosted, use side + 4; the rest use side + 0.
     */
    private void paintPart(Graphics graphics, AnimationInstance sprite, int spriteIdx,
                           byte[] offsets, int angle, int x, int y, MapData part) {
        int slot = offsets[0];
        if (angle == 32 || angle == 96 || angle == 160 || angle == 224) {
            slot--;
        }
        int partAngle;
        int idx = spriteIndexFor(partAngle = alignAngle(desiredHeading + (slot << 5)));
        int side = partAngle / 32 % 2;
        if ((part.type == 512 || part.type == 8) && game.gameState == 2 || part.type == 2 && skipAnim) {
            sprite.current = sprite.frames[side + 2];
        } else if (part.type == 8 && (attacking || game.controlMode >= 2)) {
            sprite.current = sprite.frames[side + 4];
        } else if (part.type == 2 && (game.time < timers2[2] || game.time < timers2[4] || game.time < timers2[10] || boosted)) {
            sprite.current = sprite.frames[side + 4];
        } else {
            sprite.current = sprite.frames[side];
        }
        sprite.position.x = Codec.toFixed(x + spriteOffsetX + offsets[2 + angle / 32]);
        sprite.position.y = Codec.toFixed(y + spriteOffsetY + offsets[11 + angle / 32]);
        sprite.draw(graphics, 3, idx);
    }

    /**
     * Layer 0 returns cells, layer 1 colTable (mirrored entry) and layer 2 attrTable (scale
     * centre); on the four diagonal angles the matching rowTable, tileTable and paletteTable are
     * returned instead.
     */
    private static byte[] offsetsFor(int angle, MapData part, int slot) {
        if (angle == 32 || angle == 96 || angle == 160 || angle == 224) {
            switch (slot) {
                case 1: return part.tileTable;
                case 2: return part.paletteTable;
                default: return part.rowTable;
            }
        }
        switch (slot) {
            case 1:  return part.colTable;
            case 2:  return part.attrTable;
            default: return part.cells;
        }
    }

    /**
     * Advances limb animations and several timers, then, unless the camera is moving or gameState
     * is 2, runs the base Unit update, healing, dash, movement and the jump sequence. i2 is the
     * limb animation rate: toFixed(1) in gameState 2, else speed scaled against maxSpeed by 256,
     * so half of maxSpeed gives 128.
     */
    final void updateTimers(int i1) {
        // The stats[2] special doubles speed while timers2[7] runs, but only when speed was
        // exactly maxSpeed.
        if (stats[2] == 6 && game.time < timers2[7] && speed == maxSpeed) {
            speed = maxSpeed << 1;
        }
        int i2 = game.gameState == 2 ? Codec.toFixed(1) : (speed << 8) / maxSpeed;
        // Blocked units advance their legs at a rate from chargeSpeed and take the torso bob from
        // chargeOffsets, indexed by the current frame of the leg slot draw used last.
        if (blocked) {
            i2 = (GameTables.chargeSpeed << 6) / maxSpeed;
            for (int i3 = 0; i3 < 3; i3++) {
                legSpritesAlt[i3].current.advance(game.frameDelta, i2);
                legSprites[i3].current.advance(game.frameDelta, i2);
            }
            spriteOffsetX = GameTables.chargeOffsets[legSprites[frameIndex].current.current][0];
            spriteOffsetY = GameTables.chargeOffsets[legSprites[frameIndex].current.current][1];
        } else if ((partMask & 0x100) != 0 && (game.gameState == 3 && (speed > GameTables.MIN_SPEED || game.controlMode == 1) || game.gameState == 2)) {
            if (game.controlMode == 1) {
                i2 = (GameTables.chargeSpeed << 8) / maxSpeed;
            }
            for (int i3 = 0; i3 < 3; i3++) {
                legSpritesAlt[i3].current.advance(game.frameDelta, i2);
                legSprites[i3].current.advance(game.frameDelta, i2);
            }
            int e = alignAngle(desiredHeading);
            // Once the alt leg charge pair (frames 6 or 7) reaches its last frame, the front pairs
            // restart and chargeReady passes to chargeDone; from then on the bob follows the alt
            // legs instead of the front legs.
            if (game.controlMode == 1 && chargeReady) {
                if (legSpritesAlt[frameIndex].frames[6].current == legSpritesAlt[frameIndex].frames[6].frameIndexes.length - 1 || legSpritesAlt[frameIndex].frames[7].current == legSpritesAlt[frameIndex].frames[7].frameIndexes.length - 1) {
                    for (int i3 = 0; i3 < 3; i3++) {
                        legSprites[i3].frames[6].start();
                        legSprites[i3].frames[7].start();
                    }
                    chargeReady = false;
                    chargeDone = true;
                }
                spriteOffsetX = GameTables.chargeOffsets[legSprites[frameIndex].current.current][0];
                spriteOffsetY = GameTables.chargeOffsets[legSprites[frameIndex].current.current][1];
                if (chargeDone) {
                    spriteOffsetX = GameTables.chargeOffsets[legSpritesAlt[frameIndex].current.current][0];
                    spriteOffsetY = GameTables.chargeOffsets[legSpritesAlt[frameIndex].current.current][1];
                }
            } else if (game.gameState != 2) {
                // Diagonal headings read walkOffsetsDiagonal and axis headings walkOffsets, both
                // indexed by the current leg frame.
                if (e == 32 || e == 96 || e == 160 || e == 224) {
                    spriteOffsetX = GameTables.walkOffsetsDiagonal[legSprites[frameIndex].current.current][0];
                    spriteOffsetY = GameTables.walkOffsetsDiagonal[legSprites[frameIndex].current.current][1];
                } else {
                    spriteOffsetX = GameTables.walkOffsets[legSprites[frameIndex].current.current][0];
                    spriteOffsetY = GameTables.walkOffsets[legSprites[frameIndex].current.current][1];
                }
            }
        }
        // Arms, tail and mouth advance at the same rate as the legs, including the blocked or
        // controlMode 1 rate when one replaced i2 above.
        if ((partMask & 0x40) != 0) {
            for (int i3 = 0; i3 < 3; i3++) {
                armSpritesAlt[i3].current.advance(game.frameDelta, i2);
                armSprites[i3].current.advance(game.frameDelta, i2);
            }
        }
        if ((partMask & 0x200) != 0) {
            for (int i3 = 0; i3 < tailSprite.frames.length; i3++) {
                tailSprite.frames[i3].advance(game.frameDelta, i2);
            }
        }
        if ((partMask & 8) != 0) {
            for (int i3 = 0; i3 < game.mouthSprite.frames.length; i3++) {
                game.mouthSprite.frames[i3].advance(game.frameDelta, i2);
            }
        }
        // The eye advances twice per call at a fixed rate, whatever the speed.
        if ((partMask & 2) != 0) {
            game.eyeSprite.current.advance(game.frameDelta, Codec.toFixed(1));
            game.eyeSprite.current.advance(game.frameDelta, Codec.toFixed(1));
        }
        // A kill chain ends once game.time passes the window handleInput set.
        if (game.time > nextSpawnTime && game.chainCount > 0) {
            game.chainCount = 0;
        }
        // Pushing deadline 200 ms past the current time keeps the marker on rather than letting it
        // lapse.
        if (deadline > -1L && game.time > deadline) {
            deadline = game.time + 200L;
        }
        // Pending upgrades apply only once health is full or the unit has left the healing spot.
        if (game.clearPending && (health == maxHealth || !wasHit)) {
            if (game.pendingList.size() > 0) {
                game.pendingList.removeAllElements();
            }
            game.clearPending = false;
            game.applyUpgrades();
        }
        // Everything below is skipped while the camera moves or in gameState 2, including the base
        // update and move.
        if (game.camera != null && game.camera.moving || game.gameState == 2) {
            return;
        }
        if (game.alertAnim.current.playing && game.time > game.hintUntil) {
            game.alertAnim.current.stop();
        }
        super.updateTimers(i1);
        if ((timers2[0] > game.time || timers2[13] > game.time) && !game.hudHidden) {
            game.healthBar.advance(game.frameDelta);
        }
        // Shield damage takes 5 health only when game.shakeUntil is -1; this sets it, so the next
        // 5 wait until it reads -1 again.
        if (timers2[3] > game.time && game.shakeUntil == -1L) {
            game.shakeUntil = game.time + 150L;
            health -= Codec.toFixed(5);
        }
        if (timers2[10] > game.time) {
            position.updateSmooth();
        }
        // The plus sprite stops when timers2[1] is over and either timers2[14] is over or health
        // is full. Otherwise, each time it reaches its last frame while the unit stands on a
        // healing spot, 5 health is restored, capped at maxHealth.
        if (game.time >= timers2[1] && (game.time >= timers2[14] || health >= maxHealth)) {
            if (plusSprite != null) {
                plusSprite.current.stop();
            }
        } else {
            plusSprite.advance(game.frameDelta);
            if (plusSprite.current.current == plusSprite.sheet.frameCount - 1 && wasHit) {
                health = Math.min(health + Codec.toFixed(5), maxHealth);
            }
        }
        if (timers2[4] > game.time || timers2[3] > game.time) {
            minusSprite.advance(game.frameDelta);
        }
        if (game.controlMode >= 2 && target != null) {
            // During a dash speed doubles each call up to twice baseSpeed, and the dash ends once
            // attackReadyTime passes.
            if (dashState == 1 && dashState == 1) {
                speed = Math.min(speed << 1, baseSpeed << 1);
                if (game.time > attackReadyTime) {
                    dashState = 0;
                }
            }
            if (game.player.pose == 2 && game.time < timers2[6]) {
                game.sparkSprite.advance(game.frameDelta);
            }
        }
        // Pose 1 regenerates 1 health per call outside timers2[1] and timers2[4]. The new health
        // as a percent of max is cut into 2 × steps levels and rounded down to even: 60 percent
        // with 4 steps gives 60 × 8 / 100 = 4. Above twice game.healThreshold the plus sprite
        // starts and timers2[1] runs 5 s, which also pauses this regeneration.
        if (game.player.pose == 1 && health < maxHealth && game.time > timers2[1] && game.time > timers2[4]) {
            int healed;
            int ratio;
            int percent = Codec.mulFixed(ratio = Codec.divFixed(healed = Math.min(health + Codec.toFixed(1), maxHealth), maxHealth), Codec.toFixed(100));
            int steps = 2;
            if (speedLevel > 0) {
                // steps is 2, or 2 plus a tenth of speedLevel's pixel value when speedLevel is
                // positive; 25 gives 4.
                steps = Codec.toPixel(speedLevel) / 10 + 2;
            }
            int level;
            if ((level = Codec.toPixel(percent) * (steps << 1) / 100) % 2 != 0) {
                level--;
            }
            if (level > game.healThreshold << 1) {
                plusSprite.current.start();
                timers2[1] = game.time + 5000L;
            }
            health = healed;
        }
        if (skipAnim && game.time > timers2[7]) {
            skipAnim = false;
        }
        // move runs only after every speed and heading change above has been applied.
        move(i1);
        if (slashSprite.current.playing) {
            slashSprite.current.advance(game.frameDelta, 256);
        }
        // In steps 0 and 2 the cursor animation plays out and then the step advances. Step 1
        // copies pendingPos into position, then waits for the camera to be within 5 steps before
        // restarting the cursor. Advancing past step 2 ends the sequence at -1.
        if (actionState > -1) {
            switch (actionState) {
                case 0:
                case 2:
                    if (game.pointerCursor.current.playing) {
                        game.pointerCursor.advance(game.frameDelta);
                        return;
                    }
                    if (++actionState > 2) {
                        actionState = -1;
                        return;
                    }
                    break;

                case 1:
                    if (position.x != pendingPos.x) {
                        position.x = pendingPos.x;
                        position.y = pendingPos.y;
                        return;
                    }
                    if (game.camera.steps <= 5) {
                        actionState++;
                        game.pointerCursor.current.start();
                    }
                    break;

                default:
                    break;
            }
        }
    }

    final void cleanup() {
    }

    /**
     * Adds the frameTable rows of each set bit into stats, clamping to 0..6 after every addition,
     * then derives baseSpeed, attackPower and defense. Each type counts once, with the variant in
     * partOffsets; legs at variant 2 read row 3 × 8 + 2 = 26. fullyCharged is set if a stat
     * reaches 6 after any addition, even if a later row lowers it.
     */
    final void recalcStats() {
        for (int i1 = 0; i1 < 4; i1++) {
            stats[i1] = 0;
        }

        fullyCharged = false;
        for (int i2 = 0; i2 < 10; i2++) {
            int i3 = 1 << i2;
            if ((partMask & i3) != 0) {
                int base;
                int row = (base = partFrameBase(i2)) + partOffsets[partIndexOf(i3)];
                for (int i5 = 0; i5 < 4; i5++) {
                    stats[i5] += frameTable[row][i5];
                    stats[i5] = (byte) Math.max(stats[i5], 0);
                    stats[i5] = (byte) Math.min(stats[i5], 6);
                    if (stats[i5] == 6) {
                        fullyCharged = true;
                    }
                }
            }
        }

        // bonus is stats[2] / 10 in fixed point, so stats[2] = 5 raises baseSpeed by half. defense
        // uses integer division: stats[1] = 3 gives 4.
        int bonus = Codec.divFixed(Codec.toFixed(stats[2]), Codec.toFixed(10));
        baseSpeed = game.unitStats[0][0];
        baseSpeed += Codec.mulFixed(baseSpeed, bonus);
        attackPower = game.unitStats[0][2] + (stats[0] << 1);
        defense = 3 * stats[1] / 2;
    }

    /**
     * Returns 3 × i1 for bit positions 0..9, the first frameTable row of that part type, each type
     * owning three variant rows; any other position returns 0.
     */
    static int partFrameBase(int i1) {
        switch (1 << i1) {
            case 1:
                return 0;

            case 2:
                return 3;

            case 4:
                return 6;

            case 8:
                return 9;

            case 16:
                return 12;

            case 32:
                return 15;

            case 64:
                return 18;

            case 128:
                return 21;

            case 256:
                return 24;

            case 512:
                return 27;
        }
        return 0;
    }

    /**
     * Returns the bit position of a single part bit (256 gives 8) and 0 for any other value,
     * including -1.
     */
    private static int partIndexOf(int i1) {
        int i2 = 0;
        switch (i1) {
            case 1:
                i2 = 0;
                break;

            case 2:
                i2 = 1;
                break;

            case 4:
                i2 = 2;
                break;

            case 8:
                i2 = 3;
                break;

            case 16:
                i2 = 4;
                break;

            case 32:
                i2 = 5;
                break;

            case 64:
                i2 = 6;
                break;

            case 128:
                i2 = 7;
                break;

            case 256:
                i2 = 8;
                break;

            case 512:
                i2 = 9;
                break;
        }
        return i2;
    }

    /**
     * Adds a part with no layer, leaving attachIndex unchanged.
     */
    final void addPart(int i1, int i2, int i3) {
        addPart(i1, i2, i3, -1);
    }

    /**
     * Equips part type i1 (a single bit) at variant i2 and slot i3. A layer above -1 also sets
     * attachIndex. Stats and pose update right away.
     */
    final void addPart(int i1, int i2, int i3, int i4) {
        int slot;
        // The mirror index only goes to the MapData constructor; initPart works it out again and
        // fills the tables. With three catalogue entries slot 0 pairs with 2 and slot 1 with
        // itself.
        Vector vector = game.partCatalog[facing][slot = partSlot(i1)];
        int i5 = -1;
        if (i1 == 256 || i1 == 64 || i1 == 4 || i1 == 1) {
            // Legs, arms, ears and horns pair each slot with the mirrored entry from the end of
            // the table.
            i5 = vector.size() - i3 - 1;
        } else if (i1 == 32) {
            // Scales pair only slot 0, with entry 1.
            if (i3 == 0) {
                i5 = 1;
            }
        }
        MapData part = new MapData(i1, i2, i3, i5);
        if (i4 > -1) {
            part.layer = i4;
            attachIndex = i4;
        } else {
            part.layer = -1;
        }
        part = initPart(part, i1, i3);
        parts.addElement(part);
        if ((partMask & i1) == 0) {
            partMask |= i1;
        }
        // Holds the variant of the most recently added part of this type, which is what
        // recalcStats then reads.
        partOffsets[partIndexOf(i1)] = i2;
        recalcStats();
        applyPose(i1, i2);
    }

    /**
     * Sets pose for four part and variant pairs: legs 2 gives 2, scales 0 gives 0, eye 2 gives 3
     * and shell 1 gives 1. Any other pair leaves pose as it was; within this class only reset sets
     * it back to -1.
     */
    final void applyPose(int i1, int i2) {
        if (i1 == 256 && i2 == 2) {
            pose = 2;
        } else if (i1 == 32 && i2 == 0) {
            pose = 0;
        } else if (i1 == 2 && i2 == 2) {
            pose = 3;
        } else if (i1 == 128 && i2 == 1) {
            pose = 1;
        }
    }

    /**
     * Points the part's six offset tables at catalogue entries for its type and slot under the
     * current facing: cells and rowTable from slot i2, colTable and tileTable from the mirrored
     * entry for legs, arms, ears and horns, and attrTable and paletteTable from entry 2 for scale
     * slot 0. Each swap writes 1 into index 1 of the array dropped and 0 into index 1 of the array
     * taken.
     */
    final MapData initPart(MapData part, int i1, int i2) {
        int i3 = partSlot(i1);
        part.slot = i2;
        Vector vector = game.partCatalog[facing][i3];
        int i4 = -1;
        int i5 = -1;
        if (i1 == 256 || i1 == 64 || i1 == 4 || i1 == 1) {
            i4 = vector.size() - i2 - 1;
        } else if (i1 == 32 && i2 == 0) {
            i4 = 1;
            i5 = 2;
        }
        part.cells[1] = 1;
        part.cells = (byte[]) vector.elementAt(i2);
        part.cells[1] = 0;
        Vector vector1 = game.partTableAlt[facing][i3];
        part.rowTable[1] = 1;
        part.rowTable = (byte[]) vector1.elementAt(i2);
        part.rowTable[1] = 0;
        // Scales in slot 0 take row 2 for both the centre layer and its diagonal.
        if (i5 > -1) {
            vector = game.partCatalog[facing][i3];
            part.attrTable[1] = 1;
            part.attrTable = (byte[]) vector.elementAt(2);
            part.attrTable[1] = 0;
            part.paletteTable[1] = 1;
            part.paletteTable = (byte[]) vector.elementAt(2);
            part.paletteTable[1] = 0;
        }
        if (i4 > -1) {
            vector = game.partCatalog[facing][i3];
            part.colTable[1] = 1;
            part.colTable = (byte[]) vector.elementAt(i4);
            part.colTable[1] = 0;
            vector1 = game.partTableAlt[facing][i3];
            part.tileTable[1] = 1;
            part.tileTable = (byte[]) vector1.elementAt(i4);
            part.tileTable[1] = 0;
        }
        return part;
    }

    /**
     * Column of game.partCatalog and game.partTableAlt for a part bit; any other value returns -1.
     */
    static int partSlot(int i1) {
        switch (i1) {
            case 1:
                return 0;

            case 2:
                return 9;

            case 4:
                return 1;

            case 8:
                return 4;

            case 16:
                return 5;

            case 32:
                return 6;

            case 64:
                return 3;

            case 128:
                return 7;

            case 256:
                return 2;

            case 512:
                return 8;
        }
        return -1;
    }

    /**
     * i1 and i2 are key bit masks, i1 for the shield tap and i2 for movement and attack holds, and
     * l1 is the current time. Returns at once during the timers2[2], [4] and [13] lockouts, while
     * a boss-mode pendingPart has a nonzero pendingCount, or while reversed, jumping, skipAnim,
     * game.specialActive or game.frozen hold.
     */
    final void handleInput(int i1, int i2, long l1) {
        if (l1 < timers2[2] || l1 < timers2[4] || l1 < timers2[13] || game.bossMode && game.pendingPart != null && game.pendingPart.pendingCount != 0 || reversed || actionState > -1 || game.specialActive || skipAnim || game.frozen) {
            return;
        }
        // Holding the attack keys on a living faction-2 target in controlMode 0 does nothing more.
        if (target != null && target.faction == 2 && game.controlMode == 0 && (((BaseCanvas) game).keysHeld & 0x1020) != 0 && target.deadState != 1) {
            return;
        }
        // While shielded, each i1 press with a bit of 0x1020 cuts 300 ms from the shield timer,
        // and nothing else is handled.
        if (l1 < timers2[3]) {
            if ((i1 & 0x1020) != 0) {
                timers2[3] -= 300L;
            }
            return;
        }
        if (fullyCharged) {
            // The left soft key starts the first special whose stat is at 6 and whose controlMode
            // fits, tested in stat order 0 to 3, setting timers2[7] to its length (2, 2, 4 or 13
            // s) and timers2[5] to a 6 s cooldown. The stats[0] special aims at the target and
            // dashes with the slash playing.
            if (game.keyCode == Codec.SOFT_LEFT && game.time > timers2[5]) {
                int special = 0;
                if (stats[0] == 6 && game.controlMode == 2) {
                    desiredHeading = heading = Codec.angleTo(position, target.position);
                    dashState = 1;
                    attackReadyTime = l1 + 750L;
                    speed = maxSpeed;
                    Animation animation;
                    (animation = slashSprite.current).playing = true;
                    special = 1;
                    timers2[7] = game.time + 2000L;
                } else if (stats[1] == 6 && game.controlMode >= 2) {
                    skipAnim = true;
                    special = 1;
                    timers2[7] = game.time + 2000L;
                } else if (stats[2] == 6) {
                    special = 1;
                    timers2[7] = game.time + 4000L;
                } else if (stats[3] == 6 && game.controlMode == 0) {
                    special = 1;
                    timers2[7] = game.time + 13000L;
                }
                if (special != 0) {
                    timers2[5] = game.time + 6000L;
                    game.leftKey = 9;
                }
            }
            // The left key label becomes 6 when a fitting special is ready, 7 during its cooldown
            // and 9 when none fits the current mode.
            if (stats[0] == 6 && game.controlMode == 2 || stats[1] == 6 && game.controlMode >= 2 || stats[2] == 6 || (stats[3] == 6 && game.controlMode == 0)) {
                if (l1 > timers2[5] && game.leftKey != 6) {
                    game.leftKey = 6;
                } else if (l1 < timers2[5] && game.leftKey != 7) {
                    game.leftKey = 7;
                }
            } else {
                game.leftKey = 9;
            }
        }
        // controlMode 1 judges the first recognised key against target.sequence, each value 1..5
        // accepting one of two key codes. A match starts the alt leg charge animation and pays
        // levelRewards[(currentLevel - 2) / 3] plus twice stats[3] in gold (level 8 uses entry 2);
        // a miss costs 15 gold.
        if (game.controlMode == 1) {
            if ((game.keyCode == 1 || game.keyCode == 6 || game.keyCode == 2 || game.keyCode == 5 || game.keyCode == 8 || game.keyCode == 50 || game.keyCode == 56 || game.keyCode == 52 || game.keyCode == 54 || game.keyCode == 53) && !hasFired) {
                hasFired = true;
                int matched;
                if ((game.keyCode == 1 || game.keyCode == 50) && target.sequence == 1 || (game.keyCode == 6 || game.keyCode == 56) && target.sequence == 3 || (game.keyCode == 2 || game.keyCode == 52) && target.sequence == 4 || (game.keyCode == 5 || game.keyCode == 54) && target.sequence == 2 || (game.keyCode == 8 || game.keyCode == 53) && target.sequence == 5) {
                    matched = 1;
                } else {
                    matched = 0;
                }
                if (matched != 0) {
                    for (int leg = 0; leg < 3; leg++) {
                        legSpritesAlt[leg].frames[6].start();
                        legSpritesAlt[leg].frames[7].start();
                        legSprites[leg].frames[6].stop();
                        legSprites[leg].frames[7].stop();
                    }

                    chargeReady = true;
                    chargeDone = false;
                    game.turnState = 2;
                    game.save.gold += GameTables.levelRewards[(game.currentLevel - 2) / 3] + (stats[3] << 1);
                    game.playEffect(143, 0);
                } else {
                    game.vibrate();
                    game.playEffect(144, 0);
                    game.turnState = 1;
                    game.save.gold -= 15;
                }
            }
            // Holding the same nonzero i2 for more than a second ends controlMode 1; a change
            // restarts the second, and releasing clears the record.
            if (i2 != 0) {
                if (lastTouchState != i2) {
                    pendingUntil = l1 + 1000L;
                    lastTouchState = i2;
                }
                if (l1 > pendingUntil) {
                    game.endMode(game.controlMode);
                    game.controlMode = 0;
                    return;
                }
            } else {
                lastTouchState = 0;
            }
            return;
        }
        if (game.controlMode == 2) {
            // controlMode 2 starts a 750 ms dash at the target when an attack key is held and no
            // dash is running.
            if (dashState != 0 || reversed) {
                return;
            }
            if ((i2 & 0x1020) != 0 && dashState == 0) {
                dashState = 1;
                desiredHeading = heading = Codec.angleTo(position, target.position);
                attackReadyTime = l1 + 750L;
                speed = maxSpeed;
                return;
            }
        }
        // With a kind 113 hotspot hovered, holding attack steers straight at its anchor at full
        // speed.
        if (game.hoverTarget != null && game.hoverTarget.values[10] == 113 && (i2 & 0x1020) != 0) {
            desiredHeading = heading = Codec.angleTo(position, new Tween(game.hoverTarget.values[5], game.hoverTarget.values[6]));
            speed = maxSpeed;
        }
        if ((i2 & 0x1020) == 0) {
            attacking = false;
            wasIdle = true;
        }
        if ((i1 & 0x1ef1e) != 0 && i1 != inputMask) {
            inputMask = i1;
        }
        // Attacks start only in controlMode 0 with no hovered hotspot, after lastMoveTime, and
        // after the previous press was released; a type 1 target must be dead, and invisible
        // targets are skipped.
        if (l1 > lastMoveTime && (i2 & 0x1020) != 0 && game.controlMode == 0 && game.hoverTarget == null) {
            lastTarget = target;
            if (wasIdle && target != null && (target.type != 1 || target.deadState == 1) && !target.invisible) {
                attacking = true;
            }
        }
        if (game.bossEvent != null && target != null && target.type == 2 && (i2 & 0x1020) != 0) {
            attacking = true;
        }
        if (game.controlMode == 0 && l1 > lastMoveTime && attacking && lastTarget != null && game.hoverTarget == null) {
            if (target == null) {
                target = lastTarget;
            }
            int angleToTarget = Codec.angleTo(position, target.position);
            int offAngle;
            // A target more than a quarter turn (64 units) off the heading makes the unit brake
            // instead, never below MIN_SPEED; otherwise it locks on and runs at twice maxSpeed.
            if ((offAngle = 0xff & desiredHeading - angleToTarget) >= 64 && offAngle <= 192 && game.controlMode < 2) {
                speed = Codec.mulFixed(speed, GameTables.brakeRate);
                if (speed < GameTables.MIN_SPEED) {
                    speed = GameTables.MIN_SPEED;
                }
            } else {
                heading = angleToTarget;
                desiredHeading = angleToTarget;
                speed = maxSpeed << 1;
            }
            // The chain window is renewed only after the old one has ended, so repeated attacks
            // inside one window do not stretch it; cooldownUntil copies it.
            if (nextSpawnTime < l1) {
                nextSpawnTime = l1 + 2000L;
            }
            cooldownUntil = nextSpawnTime;
            wasIdle = false;
            turning = 0;
        }
        // desiredHeading moves toward the key direction by at most turnRate, the shorter way round
        // the 256-unit circle: from 2 toward 254 with turnRate 8, (0xff & -252) = 4 is below 128,
        // so it steps down to -6, masked to 250.
        int wanted = Codec.turnToward(desiredHeading, i2);
        if (desiredHeading != wanted) {
            int delta;
            if (Math.abs(delta = desiredHeading - wanted) <= turnRate) {
                desiredHeading = wanted;
            } else if ((0xff & delta) < 128) {
                desiredHeading -= turnRate;
            } else {
                desiredHeading += turnRate;
            }
            desiredHeading = 0xff & desiredHeading;
        }
        // Without movement keys speed decays only after the charge window ends and when not idle,
        // and the decay returns before any turning.
        if ((i2 & 0x1ef1e) == 0) {
            if (speed > GameTables.MIN_SPEED && cooldownUntil < l1 && !idle) {
                // With no movement key, speed falls by 0.96 per frame down to MIN_SPEED.
                speed = Math.max(Codec.mulFixed(speed, Codec.toFixed(960) / 1000), GameTables.MIN_SPEED);
                return;
            }
        } else {
            cooldownUntil = 0L;
            if (game.controlMode == 0) {
                target = null;
            }
            // While boosted above three quarters of maxSpeed a change of keys is ignored, so the
            // unit cannot steer on a boost pad until it slows.
            if (boosted && speed > 3 * maxSpeed >> 2 && lastInputState != i2) {
                return;
            }
            lastInputState = i2;
            // Three calls allow up to three times turnRate of heading change and three
            // acceleration steps per call of handleInput.
            updateTurn();
            updateTurn();
            updateTurn();
        }
    }

    /**
     * type 0 is the only event type that can press FIRE, types 0 and 1 steer, and other types
     * release FIRE. In controlMode 1 a type 0 event near the target presses Canvas game actions:
     * FIRE (8) within 25 pixels, then UP (1), DOWN (6), LEFT (2) or RIGHT (5) in one cursor-sized
     * cell beyond that band on each side.
     */
    final void handlePointer(int x, int y, int type) {
        if (game.controlMode == 1) {
            if (type == 0) {
                dragging = true;
                int cx = Codec.toPixel(target.position.x - game.camera.x);
                int cy = Codec.toPixel(target.position.y - game.camera.y);
                short tileW = game.cursorSprite.sheet.widths[0];
                short tileH = game.cursorSprite.sheet.heights[0];
                if (x > cx - 25 && x < cx + 25 && y > cy - 25 && y < cy + 25) {
                    game.keyPressed(((Canvas) game).getKeyCode(8));
                    game.keyReleased(((Canvas) game).getKeyCode(8));
                }
                if (x > cx - (tileW >> 1) && x < cx + (tileW >> 1)) {
                    if (y > cy + 25 && y < cy + 25 + tileH) {
                        game.keyPressed(((Canvas) game).getKeyCode(6));
                        game.keyReleased(((Canvas) game).getKeyCode(6));
                        return;
                    }
                    if (y < cy - 25 && y > cy - 25 - tileH) {
                        game.keyPressed(((Canvas) game).getKeyCode(1));
                        game.keyReleased(((Canvas) game).getKeyCode(1));
                        return;
                    }
                } else if (y > cy - (tileH >> 1) && y < cy + (tileH >> 1)) {
                    if (x > cx + 25 && x < cx + 25 + tileW) {
                        game.keyPressed(((Canvas) game).getKeyCode(5));
                        game.keyReleased(((Canvas) game).getKeyCode(5));
                        return;
                    }
                    if (x < cx - 25 && x > cx - 25 - tileW) {
                        game.keyPressed(((Canvas) game).getKeyCode(2));
                        game.keyReleased(((Canvas) game).getKeyCode(2));
                    }
                }
            }
            return;
        }
        if (type == 2 && dragging) {
            dragging = false;
            return;
        }
        // Touches within 10 pixels of the screen edge go to game.pointerReleased instead of
        // steering.
        if (x >= 10 && x <= Codec.screenWidth - 10 && y >= 10 && y <= Codec.screenHeight - 10) {
            // Steering is skipped while shielded, blocked, jumping or reversed.
            if (timers2[3] <= game.time && !blocked && actionState == -1 && !reversed) {
                if (type != 0 && type != 1) {
                    game.keyReleased(((Canvas) game).getKeyCode(8));
                    if (game.controlMode != 2) {
                        new Tween(x + Codec.toPixel(game.camera.x), y + Codec.toPixel(game.camera.y));
                        position.stop();
                    }
                    return;
                }
                // On a boost above a quarter of maxSpeed touches are ignored.
                if (boosted && speed > maxSpeed >> 2) {
                    return;
                }
                int sx = Codec.toPixel(position.x - game.camera.x);
                int sy = Codec.toPixel(position.y - game.camera.y);
                // Heading points from the unit's screen position to the touch, plus 16, half of
                // one 32-unit alignment step.
                heading = desiredHeading = Codec.angleTo(new Tween(sx, sy), new Tween(x, y)) + 16;
                boolean flag = false;
                if (type == 0) {
                    int tx = 0;
                    int ty = 0;
                    int reach = 0;
                    int half;
                    // Reach is a square half-width around the hovered hotspot (1.5 × half its
                    // image width) or the target (3 × radius for type 3, half the radius for type
                    // 19, 1.5 × radius otherwise; radius 10 gives 15). A press inside presses
                    // FIRE, anywhere else releases it.
                    if (game.hoverTarget != null) {
                        half = game.hoverTarget.image.getWidth() >> 1;
                        tx = game.hoverTarget.values[5] - Codec.toPixel(game.camera.x) + half;
                        ty = game.hoverTarget.values[6] - Codec.toPixel(game.camera.y) + half;
                        reach = (half >> 1) * 3;
                    } else if (target != null) {
                        tx = Codec.toPixel(target.position.x - game.camera.x);
                        ty = Codec.toPixel(target.position.y - game.camera.y);
                        half = target.collisionRadius;
                        if (target.type == 3) {
                            reach = half * 3;
                        } else if (target.type == 19) {
                            reach = half / 2;
                        } else {
                            reach = (half >> 1) * 3;
                        }
                    }
                    if ((target != null || game.hoverTarget != null) && x > tx - reach && x < tx + reach && y > ty - reach && y < ty + reach) {
                        flag = true;
                    }
                }
                if (flag) {
                    game.keyPressed(((Canvas) game).getKeyCode(8));
                    return;
                }
                game.keyReleased(((Canvas) game).getKeyCode(8));
                return;
            }
            return;
        }
        game.pointerReleased(x, y);
    }

    /**
     * Multiplies speed by ACCELERATION while below maxSpeed and caps it at maxSpeed, then turns
     * heading toward desiredHeading by at most turnRate the shorter way round: from 10 toward 250,
     * (0xff & -240) = 16 is below 128, so heading drops to 2 instead of climbing.
     */
    final void updateTurn() {
        if (speed < maxSpeed) {
            speed = Codec.mulFixed(speed, GameTables.ACCELERATION);
        }
        if (speed > maxSpeed) {
            speed = maxSpeed;
        }
        int i1;
        if (Math.abs(i1 = heading - desiredHeading) <= turnRate) {
            heading = desiredHeading;
        } else if ((0xff & i1) < 128) {
            heading -= turnRate;
        } else {
            heading += turnRate;
        }
        heading = 0xff & heading;
    }

    /**
     * Handles contact with another unit: an attacking type 3 Shooter calls attack once timers[0]
     * has passed; a type 19 unit met during a charge is triggered, or on level 16 linked and given
     * 1 s to expire; a dead unit met during a charge extends the kill chain.
     */
    final void onAttacked(Unit other) {
        Shooter shooter;
        if (other.type == 3 && timers[0] < game.time && (shooter = (Shooter) other).attackState == 1) {
            attack(other);
            return;
        }
        if (other.type == 19 && cooldownUntil > game.time) {
            if (game.currentLevel == 16) {
                game.linkEffect(other, null);
                TimedEvent event;
                (event = (TimedEvent) other).expiry = game.time + 1000L;
                return;
            }
            // The save count for type 19 on this level drops by one per trigger.
            game.save.counts[19][game.currentLevel]--;
            other.triggered = true;
            return;
        }
        if (other.deadState == 1 && cooldownUntil > game.time) {
            if (++game.chainCount > game.save.bestChain) {
                game.save.bestChain = game.chainCount;
            }
            // From the second kill on, the chain count floats out from the unit along its heading;
            // the font grows at 5 and at 10, with colour mode 2 only for 5..9.
            if (game.chainCount > 1) {
                Tween point = new Tween(Codec.toPixel(position.x), Codec.toPixel(position.y));
                int i1 = 40 * (Codec.cos(heading) + 128);
                int i2 = 40 * (Codec.sin(heading) + 128);
                point.moveTo(Codec.toPixel(position.x + i1), Codec.toPixel(position.y + i2), 25);
                TextRenderer font;
                if (game.chainCount < 5) {
                    font = game.textSmall;
                    TextRenderer.colorMode = 1;
                } else if (game.chainCount < 10) {
                    font = game.textMedium;
                    TextRenderer.colorMode = 2;
                } else {
                    font = game.textLarge;
                    TextRenderer.colorMode = 1;
                }
                game.addFloatText(0, Integer.toString(game.chainCount), point, font, 0, 0);
            }
            return;
        }
    }

    /**
     * Does nothing in controlMode 1 or while wasHit is set. After the base attack, a shake and 400
     * ms of timers2[4] follow unless timers2[6] runs or game.player has stats[1] at 6 with
     * timers2[7] running; health at or below 0 switches gameState to 4 with sound 17.
     */
    final void attack(Unit other) {
        if (game.controlMode != 1 && !wasHit) {
            game.vibrate();
            if (game.controlMode == 2 && other.damageType != 2) {
                game.triggerEvent(147, Codec.toPixel(position.x), Codec.toPixel(position.y), 0);
            }
            super.attack(other);
            if (game.time > timers2[6] && (game.player.stats[1] != 6 || game.time >= timers2[7])) {
                game.shakeFlag = true;
                game.shakeUntil = game.time + 150L;
                timers2[4] = game.time + 400L;
            }
            if (health <= 0) {
                game.fadeState = 0;
                game.gameState = 4;
                game.playSound(17, false);
            }
            return;
        }
    }

    /**
     * maxSpeed is three quarters of baseSpeed, so 400 gives 300. With flag true health and
     * maxHealth refill from unitStats[type][7] plus speedLevel; position, target, timers and
     * blocked are cleared either way.
     */
    final void resetState(boolean flag) {
        maxSpeed = 3 * baseSpeed / 4;
        if (flag) {
            health = maxHealth = Codec.toFixed(game.unitStats[type][7]) + speedLevel;
        }
        position.targetX = 0;
        position.targetY = 0;
        position.x = 0;
        position.y = 0;
        stunTimer = -1;
        target = null;
        for (int i1 = 0; i1 < timers.length; i1++) {
            timers[i1] = 0L;
        }

        blocked = false;
    }

    /**
     * Per-frame hotspot scan. It picks the nearest interactable spot in front of the player,
     * applies contact effects, and pushes the player back to prevPosition on a blocking contact.
     * flagsCleared set to true marks such a contact. While it stays false, the current position
     * becomes the new safe position.
     */
    final void checkTriggers(int i1) {
        if (MenuCanvas.integrityOk0()) {
            return;
        }
        int nearest = Integer.MAX_VALUE;
        int px = Codec.toPixel(position.x);
        int py = Codec.toPixel(position.y);
        if (game.hoverTarget != null) {
            game.hoverTarget = null;
        }
        // Per-scan flags start cleared. boosted is rebuilt by kind 114 spots, and its old value is
        // kept so reversed can be cleared after leaving them.
        flagsCleared = false;
        wasHit = false;
        boolean wasBoosted = boosted;
        boosted = false;
        for (int i3 = 0; i3 < game.hotspots.size(); i3++) {
            SpriteState spot;
            // values[0] is the shape (0 rectangle, 1 circle), values[1..4] its x, y and size,
            // values[5..6] the anchor used for aiming and values[10] the kind. Consumed spots
            // (flags[4]) are skipped, and kind 60 is skipped while legs are equipped.
            if (((spot = (SpriteState) game.hotspots.elementAt(i3)).values[10] != 60 || (partMask & 0x100) == 0) && !spot.flags[4]) {
                short s = spot.values[1];
                short s1 = spot.values[2];
                short s2 = spot.values[3];
                short s3 = spot.values[4];
                boolean collides = false;
                // Hover handling runs only outside timers2[3]. locked compares gold with each
                // kind's price, and kind 113 opens on level 14 or when the torch is unlit and gold
                // reaches 7950.
                if (game.time > timers2[3] && (spot.values[10] == 113 || spot.values[10] == 111 || spot.values[10] == 122 || spot.values[10] == 107 || spot.values[10] == 103 || spot.values[10] >= 61 && spot.values[10] <= 78)) {
                    // locked: the gold requirement is not met yet
                    boolean locked = false;
                    switch (spot.values[10]) {
                        case 103:
                            locked = game.save.gold < 3200;
                            break;
                        case 107:
                            locked = game.save.gold < 5575;
                            break;
                        case 111:
                            locked = game.save.gold < 850;
                            break;
                        case 113:
                            locked = !(!game.save.torchLit && game.save.gold >= 7950 || game.currentLevel == 14);
                            break;
                        case 122:
                            locked = game.save.gold < 3200;
                            break;
                        default:
                            break;
                    }
                    // Open kinds other than 107 and 103 become the hover target when faced within
                    // a quarter turn and closer than 1.5 times the larger image side; the nearest
                    // wins, and a tie goes to the later spot.
                    if (spot.values[10] != 107 && spot.values[10] != 103) {
                        if (!locked && game.controlMode == 0) {
                            Tween point = new Tween(spot.values[5], spot.values[6]);
                            int angleTo = Codec.angleTo(position, point);
                            int offAngle = 0xff & desiredHeading - angleTo;
                            int dist = Codec.distanceBetween(position, point);
                            int width = spot.image.getWidth();
                            int height = spot.image.getHeight();
                            int max = Math.max(width + (width >> 1), height + (height >> 1));
                            if (dist <= nearest && dist <= max && (offAngle < 64 || offAngle > 192)) {
                                nearest = dist;
                                game.hoverTarget = spot;
                                flagsCleared = false;
                                if (spot.values[10] >= 61 && spot.values[10] <= 78 && spot.values[10] != 74) {
                                    // Level doors 61..78 except 74 show hint 79 for kind 61 and 81
                                    // + (kind - 62) otherwise, so kind 65 shows 84; the hover
                                    // refreshes only when that id changes.
                                    int hintId = spot.values[10] == 61 ? 79 : 81 + (spot.values[10] - 62);
                                    if (game.hoverId != hintId) {
                                        game.hoverId = hintId;
                                        game.refreshHover();
                                    }
                                }
                            }
                        }
                    } else if (locked && game.time > timers2[9] && game.time > timers2[4]) {
                        // Locked 107 and 103 spots flash a warning when faced within a quarter
                        // turn and within their larger side of their centre; timers2[9] limits
                        // this to once every 3 s.
                        Tween point = new Tween(spot.values[5], spot.values[6]);
                        int angleTo = Codec.angleTo(position, point);
                        int offAngle = 0xff & desiredHeading - angleTo;
                        int width = spot.values[10] == 107 ? spot.image.getWidth() : (int) spot.owner.sheet.widths[0];
                        int height = spot.values[10] == 107 ? spot.image.getHeight() : (int) spot.owner.sheet.heights[0];
                        if (Codec.distanceBetween(position, new Tween(spot.values[5] + (width >> 1), spot.values[6] + (height >> 1))) <= Math.max(width, height) && (offAngle < 64 || offAngle > 192)) {
                            game.triggerEvent(153, Codec.toPixel(position.x), Codec.toPixel(position.y), 0);
                            timers2[8] = game.time + 100L;
                            timers2[9] = game.time + 3000L;
                            game.flashLevel = 4;
                        }
                    }
                }
                // Rectangles are grown by collisionRadius on every side; circles collide when the
                // centres are closer than collisionRadius plus values[3].
                switch (spot.values[0]) {
                    case 0:
                        collides = px + collisionRadius > s && px - collisionRadius < s + s2 && py + collisionRadius > s1 && py - collisionRadius < s1 + s3;
                        break;

                    case 1: {
                        int reach = collisionRadius + s2;
                        int dist;
                        collides = (dist = Codec.distance(px, py, s, s1)) < reach;
                        break;
                    }

                    default:
                        break;
                }
                if (collides) {
                    // Touching any spot after a boost pad earlier in this scan drops speed to
                    // MIN_SPEED, or brakes it gradually when this spot is itself a pad.
                    if (boosted) {
                        if (spot.values[10] != 114) {
                            speed = GameTables.MIN_SPEED;
                        } else {
                            speed = Codec.mulFixed(speed, GameTables.brakeRate);
                            if (speed < GameTables.MIN_SPEED) {
                                speed = GameTables.MIN_SPEED;
                            }
                        }
                    }
                    // Kind 39 hurts for 5 every 3 s through timers[0], unless its one-shot
                    // animation has reached its last frame, in which case the rest of the handling
                    // is skipped.
                    if (spot.values[10] == 39) {
                        spot.flags[2] = true;
                        if (spot.first.loopMode == 1 && spot.first.loops == 0 && spot.first.frame == spot.first.length - 1) {
                            continue;
                        }
                        if (game.time > timers[0]) {
                            timers[0] = game.time + 3000L;
                            timers2[4] = game.time + 400L;
                            Animation animation;
                            (animation = minusSprite.current).playing = true;
                            health -= Codec.toFixed(5);
                            game.shakeFlag = true;
                        }
                    }
                    // Kinds 79..97 are hint areas: they refresh the hover text unless a level door
                    // is hovered, and hold it for 1.5 s after the last contact.
                    if (spot.values[10] >= 79 && spot.values[10] <= 97) {
                        if (game.hoverTarget == null || game.hoverTarget.values[10] < 61 || game.hoverTarget.values[10] > 78) {
                            if (game.time > game.hoverUntil || game.hoverId != spot.values[10]) {
                                game.hoverId = spot.values[10];
                                game.refreshHover();
                            }
                            if (spot.values[10] >= 81 && spot.values[10] <= 83) {
                                game.triggerEvent(134, Codec.toPixel(position.x), Codec.toPixel(position.y), 1);
                            }
                            if (spot.values[10] == 94) {
                                game.triggerEvent(140, spot.values[1] + (spot.values[3] >> 1), spot.values[2] + (spot.values[4] >> 1), 0);
                            }
                        }
                        game.hoverUntil = game.time + 1500L;
                    } else if (spot.values[10] == 30) {
                        // Kind 30 heals: once per second it queues action 19 while health is below
                        // max and plays the plus sprite, and pressing attack in controlMode 0
                        // after the charge window enters gameState 2.
                        game.hoverTarget = spot;
                        if (!game.save.flags[3]) {
                            game.triggerEvent(128, s + (s2 >> 1), s1 + s3, 0);
                        }
                        wasHit = true;
                        if (game.time > timers2[14]) {
                            if (health < maxHealth) {
                                game.queueAction(19, false);
                            }
                            timers2[14] = game.time + 1000L;
                            Animation animation;
                            (animation = plusSprite.current).playing = true;
                        }
                        // With game.cheatHeal set and bit 0x80 pressed in controlMode 0, every
                        // unlockedParts entry is set to 1 and flagged new, and stats column 3 is
                        // copied back from savedStats.
                        if (game.cheatHeal && (((BaseCanvas) game).keysPressed & 0x80) != 0 && game.controlMode == 0) {
                            for (int i5 = 0; i5 < game.save.unlockedParts.length; i5++) {
                                game.newPartFlags[i5][0] = 1;
                                game.save.unlockedParts[i5][0]++;
                                for (int i6 = 0; i6 < game.save.unlockedParts[i5].length; i6++) {
                                    game.newPartFlags[i5][i6] = 1;
                                    game.save.unlockedParts[i5][i6] = 1;
                                }
                            }

                            for (int i5 = 0; i5 < game.save.stats.length; i5++) {
                                game.save.stats[i5][3] = game.savedStats[i5][3];
                            }
                        }
                        if ((((BaseCanvas) game).keysPressed & 0x1020) != 0 && game.controlMode == 0 && game.time > cooldownUntil && !game.frozen) {
                            if (game.bossMode) {
                                game.bossMode = false;
                            }
                            speed = GameTables.MIN_SPEED;
                            game.gameState = 2;
                        }
                    } else {
                        // Any other kind blocks by default: flagsCleared and flags[2] are set, and
                        // unless a case below opens it the unit steps back to prevPosition. Kind
                        // 118 is only marked and does not block.
                        flagsCleared = true;
                        spot.flags[2] = true;
                        if (spot.values[10] == 118) {
                            flagsCleared = false;
                        } else if (spot.values[10] >= 61 && spot.values[10] <= 78 && game.hoverTarget != null && game.hoverTarget.equals(spot) && game.time < cooldownUntil) {
                            // A touched door that is the hover target during a charge sets the
                            // level to kind - 60 (63 gives 3), or to 0 for kind 61 on level 1;
                            // entering level 1 ends the first visit and the tutorial. It does not
                            // push back, but flagsCleared stays set, so prevPosition is not
                            // updated.
                            game.previousLevel = game.currentLevel;
                            if (game.currentLevel == 1 && game.hoverTarget.values[10] == 61) {
                                game.currentLevel = 0;
                            } else {
                                game.currentLevel = game.hoverTarget.values[10] - 61 + 1;
                            }
                            game.levelChanged = true;
                            if (game.currentLevel == 1) {
                                game.save.firstVisit = false;
                                game.tutorialMode = false;
                            }
                        } else {
                            // locked starts true, so kinds in these ranges without a case also
                            // block.
                            if (spot.values[10] >= 101 && spot.values[10] <= 119 || spot.values[10] >= 121) {
                                boolean locked = true;
                                switch (spot.values[10]) {
                                    case 101:
                                        // Kind 101 blocks a unit without legs, stopping it and
                                        // clearing save flag 4.
                                        if (locked = (partMask & 0x100) == 0) {
                                            speed = 0;
                                            game.save.flags[4] = false;
                                            game.triggerEvent(129, Codec.toPixel(position.x), Codec.toPixel(position.y), 0);
                                        }
                                        break;

                                    case 103:
                                        // Kind 103 blocks under 3200 gold and then hurts for 5 at
                                        // most every 1.5 s, showing the health bar through
                                        // timers2[0].
                                        if ((locked = game.save.gold < 3200) && game.time > timers2[0]) {
                                            game.vibrate();
                                            timers2[0] = game.time + 1500L;
                                            game.playEffect(155, 0);
                                            health -= Codec.toFixed(5);
                                            timers2[8] = 0L;
                                        }
                                        break;

                                    case 105:
                                        // Kind 105 always blocks and starts a 3 s timers2[3]
                                        // period, no sooner than a second after the previous one
                                        // ended.
                                        locked = true;
                                        if (game.time > timers2[3] + 1000L) {
                                            timers2[3] = game.time + 3000L;
                                            game.playSound(16, false);
                                            game.shakeUntil = game.time + 150L;
                                            Animation animation;
                                            (animation = minusSprite.current).playing = true;
                                        }
                                        break;

                                    case 107:
                                        // Kind 107 blocks under 5575 gold, hurts for 5 at most
                                        // every 1.4 s and sets reversed; within this class
                                        // reversed is cleared only when a scan without boost
                                        // follows one with it.
                                        if ((locked = game.save.gold < 5575) && game.time > timers2[4] + 1000L) {
                                            game.vibrate();
                                            timers2[4] = game.time + 400L;
                                            health -= Codec.toFixed(5);
                                            reversed = true;
                                            game.shakeFlag = true;
                                            Animation animation;
                                            (animation = minusSprite.current).playing = true;
                                            timers2[8] = 0L;
                                        }
                                        break;

                                    case 109:
                                        // Kind 109 lets the unit through and glides it to the
                                        // spot's image centre over 750 time units, at most every 2
                                        // s; timers2[10] keeps updateSmooth running meanwhile.
                                        locked = false;
                                        if (game.time > timers2[10] + 2000L) {
                                            game.triggerEvent(151, Codec.toPixel(position.x), Codec.toPixel(position.y), 0);
                                            timers2[10] = game.time + 2000L;
                                            position.moveSmooth(spot.values[5] + (spot.image.getWidth() >> 1), spot.values[6] + (spot.image.getHeight() >> 1), 750);
                                        }
                                        break;

                                    case 111:
                                        locked = game.save.gold < 850;
                                        break;

                                    case 113:
                                        // Kind 113 opens on level 14 or at 7950 gold. Holding
                                        // attack with nothing grabbed lights it: the spot is
                                        // grabbed and a fire animation starts, its frame offset by
                                        // the spot's index.
                                        locked = game.currentLevel != 14 && game.save.gold < 7950;
                                        if (!locked && !game.save.torchLit && game.controlMode == 0 && spot.first == null || game.currentLevel == 14 && !game.specialActive) {
                                            game.hoverTarget = spot;
                                            if ((((BaseCanvas) game).keysHeld & 0x1020) != 0 && game.controlMode == 0 && game.grabbed == null) {
                                                game.grabbed = spot;
                                                game.pointerCursor.current.start();
                                                attacking = true;
                                                desiredHeading = heading;
                                                speed = maxSpeed << 1;
                                                cooldownUntil = game.time + 1500L;
                                                wasIdle = false;
                                                SpriteSheet2 fireSheet = new SpriteSheet2("fire", 22);
                                                spot.first = new Animation2(fireSheet, 15);
                                                spot.first.play(0, 2, 140);
                                                spot.first.frame = i3 % spot.first.length;
                                                // On level 14 every type 0 unit is blocked, its legs
                                                // jump to pair side + 10 at a shared start frame,
                                                // and the special runs 7 s; elsewhere the torch is
                                                // saved as lit and every kind 112 map object is
                                                // consumed.
                                                if (game.currentLevel == 14) {
                                                    game.playSound(27, false);
                                                    for (int i6 = 0; i6 < game.units.size(); i6++) {
                                                        Unit unit;
                                                        if ((unit = (Unit) game.units.elementAt(i6)).type == 0) {
                                                            PlayerUnit player = (PlayerUnit) unit;
                                                            unit.blocked = true;
                                                            int aligned;
                                                            int side = (aligned = alignAngle(desiredHeading)) / 32 % 2;
                                                            int startFrame = i3 % player.legSprites[0].frames[side + 10].frameIndexes.length;
                                                            for (int leg = 0; leg < 3; leg++) {
                                                                player.legSprites[leg].current = player.legSprites[leg].frames[side + 10];
                                                                player.legSpritesAlt[leg].current = player.legSpritesAlt[leg].frames[side + 10];
                                                                Animation animation = player.legSprites[leg].current;
                                                                player.legSpritesAlt[leg].current.current = startFrame;
                                                                animation.current = startFrame;
                                                            }
                                                        }
                                                    }

                                                    game.specialActive = true;
                                                    game.specialUntil = game.time + 7000L;
                                                    flagsCleared = false;
                                                } else {
                                                    game.save.torchLit = true;
                                                    for (int i6 = 0; i6 < game.mapObjects.length; i6++) {
                                                        SpriteState item;
                                                        if ((item = game.mapObjects[i6]).values[10] == 112) {
                                                            item.flags[4] = true;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        break;

                                    case 114:
                                        // Kind 114 is a boost pad and never blocks.
                                        locked = false;
                                        boosted = true;
                                        break;

                                    case 115:
                                        locked = false;
                                        // Kind 115 drops a Projectile half a screen above the
                                        // unit, shifted sideways by a random amount within half
                                        // the screen width either way, at most every 2 s.
                                        if (game.time > timers2[11]) {
                                            timers2[11] = game.time + 2000L;
                                            timers2[12] = game.time + 350L;
                                            int spread = game.random.nextInt() % (Codec.screenWidth >> 1);
                                            Projectile projectile = new Projectile(game, Codec.toPixel(position.x) + spread, Codec.toPixel(position.y) - (Codec.screenHeight >> 1), 3, alignAngle(desiredHeading));
                                            game.units.insertElementAt(projectile, 0);
                                        }
                                        break;

                                    case 116:
                                    case 117:
                                        // Kinds 116 and 117 block and hurt for 5 at most every 1.4
                                        // s.
                                        if (game.time > timers2[4] + 1000L) {
                                            timers2[4] = game.time + 400L;
                                            health -= Codec.toFixed(5);
                                            game.shakeFlag = true;
                                            Animation animation;
                                            (animation = minusSprite.current).playing = true;
                                        }
                                        break;

                                    case 119:
                                        // Kind 119 never blocks; pressing attack in controlMode 0
                                        // after the charge window starts the jump toward the first
                                        // other 119 spot whose x and y both differ.
                                        game.hoverTarget = spot;
                                        flagsCleared = false;
                                        if ((((BaseCanvas) game).keysPressed & 0x1020) != 0 && game.controlMode == 0 && game.time > cooldownUntil && actionState == -1) {
                                            for (int i6 = 0; i6 < game.hotspots.size(); i6++) {
                                                SpriteState other;
                                                if ((other = (SpriteState) game.hotspots.elementAt(i6)).values[10] == 119 && s != other.values[1] && s1 != other.values[2]) {
                                                    actionState = 0;
                                                    pendingPos = new Tween(other.values[1], other.values[2]);
                                                    game.pointerCursor.current.start();
                                                    game.playSound(16, false);
                                                    break;
                                                }
                                            }
                                        }
                                        continue;

                                    case 121:
                                        // Kind 121 is open and fires event 130 at its image centre
                                        // on each contact.
                                        locked = false;
                                        game.triggerEvent(130, spot.values[5] + (spot.image.getWidth() >> 1), spot.values[6] + (spot.image.getHeight() >> 1), 0);
                                        break;

                                    default:
                                        break;
                                }
                                // Open kinds move on to the next spot; open 111 and 113 still
                                // block.
                                if (!locked && spot.values[10] != 111 && spot.values[10] != 113) {
                                    flagsCleared = false;
                                    continue;
                                }
                                if (locked && (spot.values[10] == 113 || spot.values[10] == 111) && game.time > timers2[8]) {
                                    game.triggerEvent(153, Codec.toPixel(position.x), Codec.toPixel(position.y), 0);
                                    timers2[8] = game.time + 100L;
                                    game.flashLevel = 4;
                                }
                            }
                            // Kinds 13..25 are pickups: consumed, and outside level 0 they grant
                            // levelHints[currentLevel - 1] and show its texts.
                            if (spot.values[10] >= 13 && spot.values[10] <= 25) {
                                spot.flags[4] = true;
                                if (game.bossMode) {
                                    game.triggerEvent(127, Codec.toPixel(position.x), Codec.toPixel(position.y), 0);
                                }
                                if (game.currentLevel != 0) {
                                    int hint = game.currentLevel - 1;
                                    game.grantReward(GameTables.levelHints[hint][0], GameTables.levelHints[hint][1], game.currentLevel);
                                    game.alertAnim.current.start();
                                    game.hintUntil = game.time + 2000L;
                                    game.hintText = new StringBuffer(String.valueOf(game.texts[GameTables.levelHints[hint][2]])).append(": ").append(game.texts[GameTables.levelHints[hint][3]]).toString();
                                    game.showMessage(3, 168, Codec.screenHeight * 3 / 4);
                                }
                            }
                            // step back to the last free position
                            position.copyFrom(prevPosition);
                        }
                    }
                }
            }
        }

        // Only a scan without a blocking contact stores the current position as the safe point.
        if (!flagsCleared) {
            prevPosition.copyFrom(position);
        }
        // Pressing attack at a hovered 111, 122 or door starts a 1.5 s charge at it; 111 and 122
        // are also grabbed when nothing is held and the unit is off the healing spot. In gameState
        // 5 or during a charge the hover is dropped.
        if (game.hoverTarget != null && (game.hoverTarget.values[10] == 111 || game.hoverTarget.values[10] == 122 || game.hoverTarget.values[10] >= 61 && game.hoverTarget.values[10] <= 78)) {
            if (game.gameState == 5 || cooldownUntil > game.time) {
                game.hoverTarget = null;
                return;
            }
            if ((((BaseCanvas) game).keysPressed & 0x1020) != 0 && game.controlMode == 0 && (game.hoverTarget.values[10] != 111 && game.hoverTarget.values[10] != 122 || game.grabbed == null && !wasHit)) {
                Tween point = new Tween(game.hoverTarget.values[5], game.hoverTarget.values[6]);
                int angleTo = Codec.angleTo(position, point);
                Codec.distanceBetween(position, point);
                Math.max(game.hoverTarget.image.getWidth(), game.hoverTarget.image.getHeight());
                attacking = true;
                speed = maxSpeed << 1;
                cooldownUntil = game.time + 1500L;
                wasIdle = false;
                heading = angleTo;
                desiredHeading = angleTo;
                if (game.hoverTarget.values[10] == 111 || game.hoverTarget.values[10] == 122) {
                    game.vibrate();
                    game.grabbed = game.hoverTarget;
                    game.pointerCursor.current.start();
                    game.playSound(10, false);
                }
            }
        }
        if (health <= 0) {
            game.fadeState = 0;
            game.gameState = 4;
            game.playSound(17, false);
        }
        // Leaving boost pads ends reversed.
        if (wasBoosted && !boosted) {
            reversed = false;
        }
    }

    /**
     * Snaps a 256-unit angle to a multiple of 32 by adding 4, clearing the low five bits and
     * wrapping: 27 gives 0, 28 gives 32 and 252 wraps to 0.
     */
    static int alignAngle(int i1) {
        return 0xff & i1 + 4 >> 5 << 5;
    }

    /**
     * Index of the first part of the given type, or -1.
     */
    final int indexOfPart(int i1) {
        for (int i2 = 0; i2 < parts.size(); i2++) {
            MapData part;
            if ((part = (MapData) parts.elementAt(i2)).type == i1) {
                return i2;
            }
        }

        return -1;
    }

    final int countPart(int i1) {
        int i2 = 0;
        for (int i3 = 0; i3 < parts.size(); i3++) {
            MapData part;
            if ((part = (MapData) parts.elementAt(i3)).type == i1) {
                i2++;
            }
        }

        return i2;
    }

    /** Puts restored parts back in draw order and recomputes the stats they give. */
    final void rebuild() {
        sortParts();
        recalcStats();
    }

    /**
     * Rebuilds parts in GameTables.flagBits order, keeping insertion order within a type; a part
     * whose type is not in flagBits is not carried over.
     */
    final void sortParts() {
        if (MenuCanvas.integrityOk1()) {
            return;
        }
        Vector vector = new Vector();
        for (int i1 = 0; i1 < 10; i1++) {
            for (int i2 = 0; i2 < parts.size(); i2++) {
                MapData part;
                if ((part = (MapData) parts.elementAt(i2)).type == GameTables.flagBits[i1]) {
                    vector.addElement(part);
                }
            }
        }

        parts.removeAllElements();
        for (int i3 = 0; i3 < vector.size(); i3++) {
            MapData part = (MapData) vector.elementAt(i3);
            parts.addElement(part);
        }
    }

    /**
     * Resets limb animations: frames 4 and up play, frames 0..3 park on a fixed frame, 1 for the
     * front sprite of slot 1 and 0 for the others, 7 and 6 for the alt sprites. Tail, mouth and
     * eye frames all play.
     */
    final void releaseFrames() {
        if ((partMask & 0x100) != 0) {
            for (int i1 = 0; i1 < 3; i1++) {
                int i2 = i1 == 1 ? 1 : 0;
                int i3 = i1 != 1 ? 6 : 7;
                for (int i4 = legSprites[i1].frames.length - 1; i4 >= 0; i4--) {
                    if (i4 >= 4) {
                        Animation animation;
                        (animation = legSpritesAlt[i1].frames[i4]).playing = true;
                        Animation animation1;
                        (animation1 = legSprites[i1].frames[i4]).playing = true;
                    } else {
                        legSpritesAlt[i1].frames[i4].setFrame(i3);
                        legSprites[i1].frames[i4].setFrame(i2);
                    }
                }
            }
        }
        if ((partMask & 0x40) != 0) {
            for (int i1 = 0; i1 < 3; i1++) {
                int i2 = i1 == 1 ? 1 : 0;
                int i3 = i1 != 1 ? 6 : 7;
                for (int i4 = armSprites[i1].frames.length - 1; i4 >= 0; i4--) {
                    if (i4 >= 4) {
                        Animation animation;
                        (animation = armSpritesAlt[i1].frames[i4]).playing = true;
                        Animation animation1;
                        (animation1 = armSprites[i1].frames[i4]).playing = true;
                    } else {
                        armSpritesAlt[i1].frames[i4].setFrame(i3);
                        armSprites[i1].frames[i4].setFrame(i2);
                    }
                }
            }
        }
        if ((partMask & 0x200) != 0) {
            for (int i1 = tailSprite.frames.length - 1; i1 >= 0; i1--) {
                Animation animation;
                (animation = tailSprite.frames[i1]).playing = true;
            }
        }
        if ((partMask & 8) != 0) {
            for (int i1 = game.mouthSprite.frames.length - 1; i1 >= 0; i1--) {
                Animation animation;
                (animation = game.mouthSprite.frames[i1]).playing = true;
            }
        }
        if ((partMask & 2) != 0) {
            for (int i1 = game.eyeSprite.frames.length - 1; i1 >= 0; i1--) {
                Animation animation;
                (animation = game.eyeSprite.frames[i1]).playing = true;
            }
            return;
        }
    }

    /**
     * Loads or copies the sprites for part bit i1 at variant j1 (-1 for the torso). It returns
     * early when j1 equals the variant already in partOffsets, except for torso and eye, so a call
     * made after addPart stored the same variant does nothing.
     */
    final void loadPartSprites(int i1, int j1) {
        if (j1 == partOffsets[partIndexOf(i1)] && i1 > -1 && i1 != 2) {
            return;
        }
        game.tickLoader();
        switch (i1) {
            case -1:
                // Body and head load the same image file twice, the body with palette 57 + variant
                // and the head with palette 62.
                if (isLocal) {
                    String s;
                    Image image = Codec.loadImage(s = (new StringBuffer("player_")).append(Integer.toString(j1)).append("_torso").toString(), game.paletteFor(57 + variant));
                    game.torsoBody = new AnimationInstance(new SpriteSheet(image, j1 + 88), j1 + 57);
                    Image image1 = Codec.loadImage(s, game.paletteFor(62));
                    game.torsoHead = new AnimationInstance(new SpriteSheet(image1, j1 + 88), j1 + 57);
                }
                break;

            case 1:
                if (isLocal) {
                    game.hornSprite = new AnimationInstance(new SpriteSheet((new StringBuffer("player_")).append(Integer.toString(j1)).append("_r_horn").toString(), j1 + 73), j1 + 42);
                    return;
                }
                break;

            case 2:
                if (isLocal) {
                    String s = (new StringBuffer("player_")).append(Integer.toString(j1)).append("_eye").toString();
                    // The eye palette number is attachIndex + 7 × j1.
                    Image image = PngCodec.buildImage((new StringBuffer("/")).append(s).append(".png").toString(), game.paletteFor(0 + attachIndex + j1 * 7));
                    game.eyeSprite = new AnimationInstance(new SpriteSheet(image, j1 + 58), j1 + 27);
                    return;
                }
                break;

            case 4:
                // The ear sprite reloads only when this unit equals game.player.
                if (equals(game.player)) {
                    String s;
                    Image image = Codec.loadImage(s = (new StringBuffer("player_")).append(Integer.toString(j1)).append("_r_ear").toString(), game.paletteFor(47 + variant));
                    game.earSprite = new AnimationInstance(new SpriteSheet(image, j1 + 70), j1 + 39);
                    return;
                }
                break;

            case 8:
                if (isLocal) {
                    String s;
                    Image image = Codec.loadImage(s = (new StringBuffer("player_")).append(Integer.toString(j1)).append("_mouth").toString(), game.paletteFor(52 + variant));
                    game.mouthSprite = new AnimationInstance(new SpriteSheet(image, j1 + 61), j1 + 30);
                    for (int i2 = game.mouthSprite.frames.length - 1; i2 >= 0; i2--) {
                        game.mouthSprite.frames[i2].stop();
                    }
                    return;
                }
                break;

            case 16:
                if (isLocal) {
                    game.pointySprite = new AnimationInstance(new SpriteSheet((new StringBuffer("player_")).append(Integer.toString(j1)).append("_pointy").toString(), j1 + 64), j1 + 33);
                    return;
                }
                break;

            case 32:
                if (isLocal) {
                    String s;
                    Image image = Codec.loadImage(s = (new StringBuffer("player_")).append(Integer.toString(j1)).append("_r_scale").toString(), game.paletteFor(42 + variant));
                    game.scaleSprite = new AnimationInstance(new SpriteSheet(image, j1 + 79), j1 + 48);
                    String s1;
                    Image image1 = Codec.loadImage(s1 = (new StringBuffer("player_")).append(Integer.toString(j1)).append("_c_scale").toString(), game.paletteFor(42 + variant));
                    game.cScaleSprite = new AnimationInstance(new SpriteSheet(image1, j1 + 55), j1 + 24);
                    return;
                }
                break;

            case 64: {
                String s = (new StringBuffer("player_")).append(Integer.toString(j1)).append("_r_arm").toString();
                AnimationInstance armTemplate = null;
                if (isLocal) {
                    Image image = Codec.loadImage(s, game.paletteFor(32 + variant));
                    SpriteSheet sheet = new SpriteSheet(image, j1 + 67);
                    armTemplate = new AnimationInstance(sheet, j1 + 36);
                }
                // Each slot gets its own front and back copy, from the fresh template or from
                // game.player's sprites, with every frame stopped until updateTimers or draw sets
                // them going.
                for (int i2 = 0; i2 < 3; i2++) {
                    if (isLocal) {
                        armSprites[i2] = armTemplate.copy();
                        armSpritesAlt[i2] = armTemplate.copy();
                    } else {
                        armSprites[i2] = game.player.armSprites[i2].copy();
                        armSpritesAlt[i2] = game.player.armSpritesAlt[i2].copy();
                    }
                    for (int i5 = armSpritesAlt[i2].frames.length - 1; i5 >= 0; i5--) {
                        armSpritesAlt[i2].frames[i5].stop();
                        armSprites[i2].frames[i5].stop();
                    }
                }
                return;
            }

            case 128:
                if (isLocal) {
                    game.shellSprite = new AnimationInstance(new SpriteSheet((new StringBuffer("player_")).append(Integer.toString(j1)).append("_shell").toString(), j1 + 82), j1 + 51);
                    return;
                }
                break;

            case 256: {
                String s = (new StringBuffer("player_")).append(Integer.toString(j1)).append("_r_leg").toString();
                AnimationInstance legTemplate = null;
                if (isLocal) {
                    Image image = Codec.loadImage(s, game.paletteFor(27 + variant));
                    SpriteSheet sheet = new SpriteSheet(image, j1 + 76);
                    legTemplate = new AnimationInstance(sheet, j1 + 45);
                }
                for (int i2 = 0; i2 < 3; i2++) {
                    if (isLocal) {
                        legSprites[i2] = legTemplate.copy();
                        legSpritesAlt[i2] = legTemplate.copy();
                    } else {
                        legSprites[i2] = game.player.legSprites[i2].copy();
                        legSpritesAlt[i2] = game.player.legSpritesAlt[i2].copy();
                    }
                    for (int i6 = legSpritesAlt[i2].frames.length - 1; i6 >= 0; i6--) {
                        legSpritesAlt[i2].frames[i6].stop();
                        legSprites[i2].frames[i6].stop();
                    }
                }
                return;
            }

            case 512: {
                String s = (new StringBuffer("player_")).append(Integer.toString(j1)).append("_tail").toString();
                if (isLocal) {
                    Image image = Codec.loadImage(s, game.paletteFor(37 + variant));
                    tailSprite = new AnimationInstance(new SpriteSheet(image, j1 + 85), j1 + 54);
                } else {
                    // A remote tail copies the local player's tail.
                    tailSprite = game.player.tailSprite.copy();
                }
                for (int i2 = tailSprite.frames.length - 1; i2 >= 0; i2--) {
                    tailSprite.frames[i2].stop();
                }
                return;
            }

            default:
                break;
        }
    }

    /**
     * Maps an aligned angle to the last draw argument for back layers: 0 and 224 give 1, 32 and 64
     * give 4, 96 and 128 give 2, 160 and 192 give 7, anything else 0. Its bands are shifted one
     * step from spriteIndexFor's.
     */
    private static int directionSlot(int angle) {
        switch (angle) {
            case 0:
            case 224:
                return 1;

            case 32:
            case 64:
                return 4;

            case 96:
            case 128:
                return 2;

            case 160:
            case 192:
                return 7;

            default:
                return 0;
        }
    }
}
