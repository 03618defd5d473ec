import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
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
    AnimationInstance alertAnim;
    /** The number key held while a touch steers (0 when none): 6, 9, 8, 7, 4, 1, 2, 3 from +x on. */
    private int steerKey;
    /**
     * These are the key bits of keyBit, one per eighth of a turn; for example 0x100 is NUM6 (bit
     * 8) and 0x2 is NUM1 (bit 1).
     */
    private static final int[] STEER_KEYS = {0x100, 0x800, 0x400, 0x200, 0x10, 0x2, 0x4, 0x8};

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
    Animation2 sentryAnimation;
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
    SpriteSheet stunStars;
    SpriteSheet wreckSprite;
    SpriteSheet deadSheet;
    SpriteSheet shadowSheet;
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
    TextRenderer hintFont;
    TextRenderer damageFont;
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
                // Each frame counts 1..100 ms, so a stall advances the clock by at most 100 ms.
                // While paused the clock does not move at all.
                frameDelta = (int) Math.min(Math.max(now - last, 1), 100);
                time += frameDelta;
                update();
            }
            // last moves on while paused too, so the paused time is never counted on resume.
            last = now;
            repaint();
            serviceRepaints();
            // The sleep fills the frame up to FRAME_MS, but it is never shorter than 5 ms, even
            // when the frame ran over.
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
        // Snapshots are taken before the update, so the clearing below only touches what this
        // frame has seen.
        int pressed = keysPressed;
        int code = keyCode;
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
        // only what this frame has seen is cleared; a key that came during the frame waits
        keysPressed &= ~pressed;
        // A keyCode that changed during the frame is kept for the next one.
        if (keyCode == code) {
            keyCode = 0;
        }
    }

    /** Whole frames the last frame took: the speed scale of move(). */
    int frames() {
        // frameDelta is rounded to whole frames, for example 60 ms gives (60 + 20) / 40 = 2. A
        // short frame still counts as 1.
        return Math.max(1, (frameDelta + (FRAME_MS >> 1)) / FRAME_MS);
    }

    /** Moves the camera toward the player, kept inside the level; jump places it at once. */
    void followCamera(boolean jump) {
        // The camera is clamped to 0..level size minus screen size. A level narrower than the
        // screen pins it at 0.
        int x = Math.max(0, Math.min(toPixel(player.position.x) - (screenWidth >> 1), levelWidth - screenWidth));
        int y = Math.max(0, Math.min(toPixel(player.position.y) - (screenHeight >> 1), levelHeight - screenHeight));
        // jump takes 0 steps so the camera lands at once; otherwise it closes in over 4 steps.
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
            // A spot with an image that is switched off (flags[4]) is not drawn. A spot without an
            // image is always drawn as its shape: 0 is a rectangle, anything else is a circle of
            // radius values[3] centred on values[1], values[2].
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
        paintSocial(g);
        player.draw(g, camera);
        paintHud(g);
    }

    // ==== Creature editor screen (gameState 2) ====

    /** The editor while gameState is 2: made when it becomes 2, dropped when it is left. */
    CreatureEditor editor;
    /** The player's place in the level while the editor shows the creature on its platform. */
    private Tween worldPosition;

    /**
     * One frame of the editor screen: makes the editor on the first one, then steps what it
     * spreads over frames (the random creature, the reload, the part images), its tweens, the tray
     * slide that ends a part menu, and the creature's animations.
     */
    synchronized void updateEditor() {
        if (gameState != 2) {
            // a key left the editor while this frame waited for it
            return;
        } else if (editor == null) {
            worldPosition = player.position;
            editor = new CreatureEditor(this);
        }
        CreatureEditor e = editor;
        // A step of -1 means that piece of work is finished.
        if (e.introStep > -1) {
            e.advanceAction();
        }
        if (e.openingStep > -1) {
            e.advanceOpening();
        }
        if (e.loadStep > -1) {
            e.loadPartImages();
        }
        player.position.seek(time);
        e.slideTarget.seek(time);
        e.offscreenPos.bounce(time);
        e.panelStyle.advance(screenWidth, screenHeight);
        e.textBox.advance(screenWidth, e.textHeight);
        e.cloud.update(time, false);
        if (e.tooltipPos != null) {
            e.tooltipPos.updateSmooth();
            if (!e.tooltipPos.smoothing) {
                // the tooltip has run past the left soft key: it starts again
                e.updateTooltip();
            }
        }
        // A closing menu goes back only once the tray has reached its target.
        if (e.closing && e.slideTarget.x == e.slideTarget.targetX) {
            e.closing = false;
            e.goBack();
        }
        player.updateTimers(frames());
    }

    /**
     * The creature on its platform (hidden by the cloud while busy), the menu's slots on their arc
     * with the new (glow), cursor, locked and placed marks and the paging arrows, the title, the
     * tray with the four stats (the ones the variant under the cursor raises highlighted), the
     * part being placed or removed as a button, the tooltip, the soft keys and the message box.
     */
    synchronized void paintEditor(Graphics g) {
        CreatureEditor e = editor;
        if (e == null) {
            return;
        }
        PartLayer m = e.menu;
        int w = screenWidth;
        int h = screenHeight;
        int x = toPixel(player.position.x);
        int y = toPixel(player.position.y);
        g.drawImage(e.platformImage2, x, y + 3, Graphics.HCENTER | Graphics.VCENTER);
        g.drawImage(e.platformImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
        player.draw(g, new Tween(0, 0));
        if (e.busy) {
            e.cloud.drawWithFlags(g, x, y, e.cloud.frame, 0, Graphics.HCENTER | Graphics.VCENTER, 1);
        }
        for (int i = 0; e.panelStyle.done && i < e.slots.length; ++i) {
            // maskCount is the first entry shown and fillCount the cursor's slot among those
            // shown, so the entry under the cursor is fillCount + maskCount.
            int k = m.maskCount + i;
            x = toPixel(e.slots[i].x);
            y = toPixel(e.slots[i].y);
            if (m.enabled[k]) {
                g.drawImage(e.partGlowImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
            }
            g.drawImage(i == m.fillCount ? e.selectionImage : e.partFrame, x, y, Graphics.HCENTER | Graphics.VCENTER);
            if (k >= m.firstIndex && k <= m.lastIndex) {
                m.sprite.draw(g, x, y, k - m.firstIndex, 3);
            } else if (m.images[k] != null) {
                g.drawImage(m.images[k], x, y, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (m.visible[k]) {
                g.drawImage(e.lockoutImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (k == m.activeIndex) {
                g.drawImage(e.placedImage, x + 10, y + 10, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        y = 100 + 6 * (e.menuLevel - 1);
        if (m.maskCount > 0) {
            g.drawImage(e.arrowLeftImage, 2, y, Graphics.TOP | Graphics.LEFT);
        }
        if (m.maskCount + e.slots.length < m.slotCount) {
            // The right arrow is the left arrow drawn with transform 2, a mirror.
            drawImageRegion(g, e.arrowLeftImage, 0, 0, e.arrowLeftImage.getWidth(), e.arrowLeftImage.getHeight(), 2, w - 2, y, Graphics.TOP | Graphics.RIGHT);
        }
        y = toPixel(e.offscreenPos.y) + 8;
        e.titleLabel.draw(g, 0, y, 0, 20);
        editorText(g, m.label, 4, y);
        x = toPixel(e.slideTarget.x);
        y = toPixel(e.slideTarget.y) + 6;
        int size = iconSheet.heights[0];
        // The entry before the cursor's: entries 1..3 are variants 0..2, and only they can
        // highlight a stat.
        int variant = m.fillCount + m.maskCount - 1;
        for (int i = 0; x < w && i < 4; ++i, y += size) {
            if (i == 0) {
                g.drawImage(e.trayImage, x, y - 6, Graphics.TOP | Graphics.LEFT);
            }
            if (m.pieceCount == 1 && variant >= 0 && variant < 3 && player.frameTable[PlayerUnit.partFrameBase(e.selectedPart) + variant][i] > 0) {
                g.drawImage(e.traySelectImage, x + 4 + (size >> 1), y + (size >> 1), Graphics.HCENTER | Graphics.VCENTER);
            }
            iconSheet.draw(g, x + 4, y, i, 20);
            // The bar is centred in the icon's height.
            int bar = y + (size - e.attrBarB.getHeight() >> 1);
            g.drawImage(e.attrBarB, x + size + 8, bar, Graphics.TOP | Graphics.LEFT);
            // The clip shows stats[i] sixths of the bar, so a stat of 3 shows half of it.
            g.setClip(x + size + 8, bar, e.attrBarC.getWidth() * player.stats[i] / 6, size);
            g.drawImage(e.attrBarC, x + size + 8, bar, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, w, h);
        }
        int sw = softKeyImage.getWidth();
        y = h - softKeyImage.getHeight();
        if (e.pickingItem) {
            g.drawImage(m.images[0], w >> 1, y, Graphics.HCENTER | Graphics.BOTTOM);
        } else if (e.placing) {
            // Never below frame 0 of the part sprite.
            m.sprite.draw(g, w >> 1, y - (m.sprite.heights[0] >> 1), Math.max(0, m.activeIndex - 1), 3);
        }
        int id = m.indices[m.fillCount + m.maskCount];
        if (id != 0 && e.tooltipPos != null && !e.messageShown) {
            g.setClip(sw, 0, w - 2 * sw, h);
            editorText(g, texts[id], toPixel(e.tooltipPos.x), toPixel(e.tooltipPos.y) - 4);
            g.setClip(0, 0, w, h);
        }
        softKey(g, leftKey, 0);
        softKey(g, rightKey, w - sw);
        if (e.messageShown) {
            // The box is centred vertically.
            int top = h - e.textHeight >> 1;
            g.setColor(0x3A7393);
            g.fillRect(4, top, w - 8, e.textHeight);
            g.setColor(0x76AEC0);
            g.drawRect(4, top, w - 9, e.textHeight - 1);
            // the lines from textStart that fit, then the scroll bar of a clamped text
            y = top + mainFont.maxWidth;
            // The test from <= length still reads the line after a trailing newline. Nothing is
            // drawn until the text box has finished opening.
            for (int line = 0, from = 0; e.textBox.done && from <= e.message.length(); ++line) {
                int to = e.message.indexOf('\n', from);
                to = to < 0 ? e.message.length() : to;
                if (line >= e.textStart && y + mainFont.lineHeight <= top + e.textHeight) {
                    editorText(g, e.message.substring(from, to), 11, y);
                    y += mainFont.lineHeight + 4;
                }
                from = to + 1;
            }
            // lines counts the lines above, shown and below. For example, with 2 above, 4 shown
            // and 4 below, the bar starts 2/10 down the box and is 4/10 long.
            int lines = e.textStart + e.scrollOffset + e.scrollRemain;
            if (e.scrollOffset > 0) {
                g.fillRect(w - 12, top + 4 + (e.textHeight - 8) * e.textStart / lines, 4, (e.textHeight - 8) * e.scrollOffset / lines);
            }
        }
        TextRenderer.colorMode = 0;
    }

    /** One line of editor text, its top left at x, y. */
    private void editorText(Graphics g, String s, int x, int y) {
        TextRenderer.noWrap = true;
        TextRenderer.colorMode = 2;
        editor.font.drawText(g, s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * A key on the editor screen (not while it is busy or a part menu closes). The editor's
     * choices: the right soft key -1 (done, yes), the left soft key -2 and the clear key (-8) -3
     * (back, no), fire/5 -4 while placing, removing or asked, otherwise the entry under the
     * cursor. Left/right (4/6) move the cursor through the menu; while placing, the directions
     * move the part to the next free slot backward (left/up) or forward (right/down); while a
     * message shows, up/down (2/8) scroll it.
     */
    synchronized void editorKey(int keyCode) {
        CreatureEditor e = editor;
        if (e == null || e.busy || e.closing) {
            return;
        }
        PartLayer m = e.menu;
        int bit = keyBit(keyCode);
        // the tutorial hint shown while placing (184) waits for its action: the arrows move the
        // part, and OK or the action key attaches it, which answers the hint
        boolean waiting = e.placing && e.messageShown && !e.skipToggle && e.tutorialStep > -1;
        // 0x1020 is FIRE or NUM5.
        if (waiting && (keyCode == SOFT_RIGHT || (bit & 0x1020) != 0)) {
            e.messageShown = false;
            e.tutorialStep++;
            e.onMenuResult(m, -4);
        } else if (keyCode == SOFT_RIGHT || keyCode == SOFT_LEFT || keyCode == -8 || (bit & 0x1020) != 0) {
            e.onMenuResult(m, keyCode == SOFT_RIGHT ? -1 : keyCode == SOFT_LEFT ? -2 : keyCode == -8 ? -3
                    : e.placing || e.pickingItem || e.messageShown ? -4 : m.fillCount + m.maskCount);
        } else if (e.messageShown && !waiting) {
            // 0x4400 is DOWN or NUM8, and 0x2004 is UP or NUM2. The text scrolls only while there
            // are lines on that side.
            if ((bit & 0x4400) != 0 && e.scrollRemain > 0) {
                e.textStart++;
                e.scrollRemain--;
            } else if ((bit & 0x2004) != 0 && e.textStart > 0) {
                e.textStart--;
                e.scrollRemain++;
            }
        } else if (e.placing) {
            // 0x1e514 holds the four directions and 2, 4, 6, 8. 0x14500 (right, down, 6, 8)
            // searches forward, and the rest search backward.
            int slot = (bit & 0x1e514) != 0 ? e.findNextSlot((bit & 0x14500) != 0) : -1;
            if (slot > -1) {
                player.initPart(e.selectedComponent, e.selectedComponent.type, slot);
                e.nextSlot = slot;
            }
        } else if (!e.pickingItem && (bit & 0x18110) != 0) {
            if ((bit & 0x8010) != 0) {
                if (m.fillCount > 0) {
                    m.fillCount--;
                } else if (m.maskCount > 0) {
                    m.maskCount--;
                }
            } else if (m.fillCount < e.slots.length - 1) {
                m.fillCount++;
            } else if (m.maskCount + m.fillCount < m.slotCount - 1) {
                m.maskCount++;
            }
            e.updateTooltip();
        }
        // onMenuResult may have left the editor during this key.
        if (gameState != 2) {
            // saved (3) or the main menu (1): the player stands where it was, with play's soft keys
            player.position = worldPosition;
            leftKey = 9;
            rightKey = 0;
            keysPressed = 0;
            editor = null;
        }
    }

    /** A touch on the editor screen: a release on a soft key is that key, the rest goes to the editor. */
    synchronized void editorPointer(int x, int y, int type) {
        int sw = softKeyImage.getWidth();
        if (editor == null || editor.busy || editor.closing) {
            return;
        } else if (y <= screenHeight - softKeyImage.getHeight() || x >= sw && x <= screenWidth - sw) {
            editor.handleTouch(x, y, type);
        } else if (type == 2) {
            int soft = x < sw ? SOFT_LEFT : SOFT_RIGHT;
            keyPressed(soft);
            keyReleased(soft);
        }
    }

    // ==== Level play: hotspots, rewards, HUD, death ====

    /** Hover hint hoverId (79..97) is texts[HOVER_TEXTS + hoverId]. */
    static final int HOVER_TEXTS = 110;
    /** Frames the death fade takes before the main menu opens. */
    static final int FADE_FRAMES = 25;
    /** Banners waiting or shown, the first one until bannerUntil: {kind, text, y, hint line}. */
    Vector banners = new Vector();
    long bannerUntil;
    String hoverText;
    /** The hint triggerEvent shows at a world point, and the one playEffect shows on the player. */
    int eventId;
    int eventX;
    int eventY;
    long eventUntil;
    int effectId;
    long effectUntil;

    /** One frame of the level around the player: level changes, death, spots, shake, texts. */
    void updateLevel() {
        if (levelChanged) {
            saveLevel(previousLevel);
            enterLevel(currentLevel, false);
            levelChanged = false;
        }
        // fadeState counts the frames in state 4, so the menu opens after FADE_FRAMES of them.
        if (gameState == 4 && ++fadeState >= FADE_FRAMES) {
            // dead: back to the main menu, restored to full health in the level's start
            for (int i = 0; i < player.timers2.length; ++i) {
                player.timers2[i] = 0;
            }
            player.reversed = false;
            enterLevel(currentLevel, true);
            gameState = 1;
            if (mainMenu != null) {
                mainMenu.select(mainMenu.lastSelection);
                mainMenu.open();
            }
        }
        for (int i = 0; i < mapObjects.length; ++i) {
            if (mapObjects[i].first != null) {
                mapObjects[i].first.update(time, false);
            }
        }
        // a grabbed gate (111, 122) opens once the grab sparkle has played
        if (grabbed != null && player.actionState == -1) {
            if (pointerCursor.current.playing) {
                pointerCursor.advance(frameDelta);
            } else {
                // A grabbed spot of any other kind is switched back on.
                grabbed.flags[4] = grabbed.values[10] == 111 || grabbed.values[10] == 122;
                grabbed = null;
            }
        }
        if (specialActive && time > specialUntil) {
            specialActive = false;
            for (int i = 0; i < units.size(); ++i) {
                if (((Unit) units.elementAt(i)).type == 0) {
                    ((Unit) units.elementAt(i)).blocked = false;
                }
            }
        }
        if (shakeFlag) {
            shakeFlag = false;
            // The max keeps a running shake from being shortened.
            shakeUntil = Math.max(shakeUntil, time + 150);
        }
        if (time > shakeUntil) {
            shakeUntil = -1;
        } else {
            // The shake adds an offset of -3..3 pixels on each axis every frame.
            camera.x += toFixed(random(7) - 3);
            camera.y += toFixed(random(7) - 3);
        }
        if (flashLevel > 0) {
            flashLevel--;
        }
        if (alertAnim.current.playing) {
            alertAnim.advance(frameDelta);
        }
        // When the first banner's time ends it leaves, and the next one gets its own 2 s.
        if (banners.size() > 0 && time > bannerUntil) {
            banners.removeElementAt(0);
            bannerUntil = time + 2000;
        }
        // The loop runs backward so a removal does not skip the next path.
        for (int i = effects.size() - 1; i >= 0; --i) {
            Tween path = (Tween) ((Object[]) effects.elementAt(i))[1];
            path.tick();
            if (path.frames == 0) {
                effects.removeElementAt(i);
            }
        }
    }

    /** The animations a spot kind needs; once the torch is lit, it burns, its items not. */
    private void prepareSpot(SpriteState spot) {
        int kind = spot.values[10];
        // By precedence this reads kind 39, or kind 113 once the torch is lit.
        if (kind == 39 || kind == 113 && save.torchLit) {
            spot.first = new Animation2("fire", 22, 15);
            spot.first.play(0, 2, kind == 39 ? 100 : 140);
        }
        if (kind == 103 || kind == 111 || kind == 113 || kind == 122) {
            spot.owner = new AnimationInstance(new SpriteSheet("gate", Loader.GATE_PACK), Loader.LOOP_CLIPS);
        }
        spot.flags[4] = kind == 112 && save.torchLit;
    }

    /** Switches off again the spots saveLevel found switched off. */
    private void restoreSpots(int level) {
        // Only the first 31 spots have a bit, so any later ones always come back on. The |= only
        // switches spots off, never on.
        for (int i = 0; i < mapObjects.length && i < 31; ++i) {
            mapObjects[i].flags[4] |= (save.attrTable[level][1] >> i & 1) != 0;
        }
    }

    /** Loads a level with the player standing still at its start; heal restores full health. */
    private void enterLevel(int level, boolean heal) {
        player.resetState(heal);
        player.speed = MIN_SPEED;
        hoverTarget = null;
        grabbed = null;
        specialActive = false;
        loadLevel(level);
    }

    /**
     * Over the world: spot fires, unit health bars, float texts, hints, banners, the player's
     * health and gold, the soft-key labels, the gate flash and the death fade.
     */
    void paintHud(Graphics g) {
        int cx = toPixel(camera.x);
        int cy = toPixel(camera.y);
        for (int i = 0; i < mapObjects.length; ++i) {
            SpriteState spot = mapObjects[i];
            if (spot.first != null && !spot.flags[4]) {
                // The fire of kind 113 is drawn one sprite height higher.
                spot.first.drawWithFlags(g, spot.values[5] - cx, spot.values[6] - cy - (spot.values[10] == 113 ? spot.first.height : 0), spot.first.frame, 0, 0, 1);
            }
        }
        for (int i = 0; i < units.size(); ++i) {
            Unit u = (Unit) units.elementAt(i);
            // the boss's bar (not its sentries'), and the enemies' in a battle
            if (u.deadState == 0 && !u.hidden && (u.faction == 3 && u.type != 20 || u.faction == 2 && controlMode >= 2)) {
                u.drawHealthBar(g, camera);
            }
        }
        for (int i = 0; i < effects.size(); ++i) {
            Object[] f = (Object[]) effects.elementAt(i);
            int[] kind = (int[]) f[3];
            Tween path = (Tween) f[1];
            TextRenderer.colorMode = kind[1];
            // kind 0 rides a world point, kind 1 a screen point
            centre(g, (TextRenderer) f[2], (String) f[0], toPixel(path.x) - (kind[0] == 0 ? cx : 0), toPixel(path.y) - (kind[0] == 0 ? cy : 0) - 12);
        }
        TextRenderer.colorMode = 2;
        if (time < eventUntil) {
            centre(g, textMedium, texts[eventId], eventX - cx, eventY - cy - 36);
        }
        if (time < effectUntil) {
            centre(g, textMedium, texts[effectId], toPixel(player.position.x) - cx, toPixel(player.position.y) - cy - 32);
        }
        TextRenderer.colorMode = 3;
        if (hoverText != null && (time < hoverUntil || hoverTarget != null && hoverTarget.values[10] >= 61 && hoverTarget.values[10] <= 78 && hoverTarget.values[10] != 74)) {
            centre(g, hintFont, hoverText, screenWidth >> 1, 18);
        }
        if (banners.size() > 0) {
            Object[] b = (Object[]) banners.elementAt(0);
            int y = ((Integer) b[2]).intValue();
            g.setColor(0x000000);
            g.fillRect(0, y - 4, screenWidth, b[3] != null ? 48 : 28);
            TextRenderer.colorMode = 2;
            centre(g, textMedium, (String) b[1], screenWidth >> 1, y);
            if (b[3] != null) {
                TextRenderer.colorMode = 3;
                centre(g, hintFont, (String) b[3], screenWidth >> 1, y + 20);
            }
        }
        if (alertAnim.current.playing) {
            alertAnim.position.x = toFixed(16);
            alertAnim.position.y = toFixed(screenHeight * 3 / 4 + 8);
            alertAnim.draw(g, 3, -1);
        }
        // the player's health against maxHealth, and the gold
        g.setColor(0x000000);
        g.fillRect(4, 4, 62, 8);
        g.setColor(0xE03030);
        // The bar is 60 px at full health and empty at or below 0.
        g.fillRect(5, 5, 60 * Math.max(player.health, 0) / player.maxHealth, 6);
        g.setColor(0xFFCC00);
        g.fillArc(screenWidth - 64, 4, 8, 8, 0, 360);
        TextRenderer.colorMode = 2;
        textMedium.drawText(g, Integer.toString(save.gold), screenWidth - 52, 1, Graphics.LEFT | Graphics.TOP);
        softKey(g, leftKey, 0);
        softKey(g, rightKey, screenWidth - softKeyImage.getWidth());
        if (flashLevel > 0) {
            g.setColor(0xFFFFFF);
            for (int i = 0; i < flashLevel; ++i) {
                g.drawRect(i, i, screenWidth - 1 - 2 * i, screenHeight - 1 - 2 * i);
            }
        }
        if (gameState == 4) {
            g.setColor(0x000000);
            for (int y = 0; y < screenHeight; y += 16) {
                // Each 16 px band fills in proportion: for example, fadeState 5 gives 16 * 5 / 25
                // = 3 px.
                g.fillRect(0, y, screenWidth, 16 * Math.min(fadeState, FADE_FRAMES) / FADE_FRAMES);
            }
        }
        TextRenderer.colorMode = 0;
    }

    /** A soft-key label (a text id, 0 or empty = none) on the soft-key bar at x. */
    private void softKey(Graphics g, int textId, int x) {
        if (textId > 0 && textId < texts.length && texts[textId].length() > 0) {
            g.drawImage(softKeyImage, x, screenHeight - softKeyImage.getHeight(), 0);
            TextRenderer.colorMode = 2;
            centre(g, textSmall, texts[textId], x + (softKeyImage.getWidth() >> 1), screenHeight - softKeyImage.getHeight() + 1);
        }
    }

    /** Text centred on x below y (drawText centres by a wide-glyph estimate that misplaces Latin). */
    private static void centre(Graphics g, TextRenderer font, String s, int x, int y) {
        // The width is capped at 200, so a longer text is still placed from its left end.
        int w = Math.min(font.font.stringWidth(s), 200);
        // kept on the screen
        font.drawText(g, s, Math.max(2, Math.min(x - w / 2, screenWidth - 2 - w)), y, Graphics.TOP | Graphics.LEFT);
    }

    // ==== Units, fights and modes ====

    /** The level's boss (register) while it lives; hidden: boss mode waits until it is in view. */
    private Unit bossUnit;
    private boolean bossHidden;
    /** The type-19 unit riding along (linkEffect) and the point it rides on, null = the player. */
    private Unit linked;
    private Tween linkedAt;
    /** The level's unit lines {TYPE, X, Y, A, B}, made into units once the level is read. */
    private Vector unitLines = new Vector();
    /** End of the window in which a second counter-hit is skipped (pendingCommand 148). */
    private long counterUntil;

    /**
     * One frame of every unit in units: its own update (updateTimers runs its AI, move and the
     * probe ahead) and the position pass of checkTriggers; then the player and the units are
     * offered to each other's acquireTarget, touching units (distance below the sum of their
     * collisionRadius) get onAttacked both ways, the modes start and end, and the units whose
     * triggered is set leave the list.
     */
    void updateUnits() {
        // This is a snapshot, so units added or removed during the pass do not disturb it. New
        // units wait for the next frame.
        Unit[] list = new Unit[units.size()];
        units.copyInto(list);
        for (int i = 0; i < list.length; ++i) {
            Unit u = list[i];
            // On a unit's first frame its last free position is its position.
            if (u.firstFrame) {
                u.prevPosition.copyFrom(u.position);
            }
            // frames(), as for the player: move() scales speed by it
            u.updateTimers(frames());
            u.firstFrame = false;
            if (!u.triggered) {
                u.checkTriggers(0);
            }
        }
        if (linked != null) {
            // Only a TimedEvent may be linked; the cast needs its expiry.
            if (linked.triggered || time > ((TimedEvent) linked).expiry) {
                linked = null;
            } else {
                linked.position.copyFrom(linkedAt != null ? linkedAt : player.position);
            }
        }
        // A fresh snapshot, so units added in the first pass take part in the contacts.
        list = new Unit[units.size()];
        units.copyInto(list);
        for (int i = 0; i < list.length; ++i) {
            Unit u = list[i];
            if (u.triggered) {
                continue;
            }
            int d = distanceBetween(player.position, u.position);
            player.acquireTarget(u, d);
            u.acquireTarget(player, d);
            if (d < u.collisionRadius + player.collisionRadius) {
                u.onAttacked(player);
                player.onAttacked(u);
            }
            // Only later units are checked, so each pair touches once per frame. The check stops
            // once u is triggered.
            for (int k = i + 1; k < list.length && !u.triggered; ++k) {
                Unit v = list[k];
                if (v != u && !v.triggered && distanceBetween(u.position, v.position) < u.collisionRadius + v.collisionRadius) {
                    u.onAttacked(v);
                    v.onAttacked(u);
                }
            }
        }
        updateModes();
        if (pendingCommand == 148 && time > counterUntil) {
            pendingCommand = 0;
        }
        // triggered units leave, and so does a second entry of a re-armed shot or pulse
        for (int i = units.size() - 1; i >= 0; --i) {
            Unit u = (Unit) units.elementAt(i);
            // indexOf finds the first entry, so of a unit listed twice the later entry goes.
            if (u.triggered || units.indexOf(u) != i) {
                units.removeElementAt(i);
                if (u.triggered && player.target == u) {
                    player.target = null;
                }
            }
        }
    }

    /**
     * Starts the modes: the action key held at a living faction-2 target in mode 0 (the case
     * handleInput leaves to the game) starts the social exchange (1) on a level with an events
     * script, a battle (2) elsewhere; the level's boss starts boss mode (3) once it is in view
     * (at once when it registered as not hidden). A battle ends when its enemy dies (subState 0).
     */
    private void updateModes() {
        Unit t = player.target;
        // The 0x1020 action key must be held, and a target with deadState 1 is left out.
        if (controlMode == 0 && gameState == 3 && t != null && t.faction == 2 && t.deadState != 1 && (keysHeld & 0x1020) != 0) {
            t.target = player;
            if (events.size() > 0) {
                controlMode = 1;
                t.behavior = 5;
                // rest: no answer is due before the first event
                t.sequence = 6;
                turnState = 0;
                nextEventTime = time;
                player.hasFired = false;
            } else {
                controlMode = 2;
                subState = 1;
                t.behavior = 4;
                t.attackMode = 0;
            }
        } else if (controlMode == 2 && subState == 0) {
            endMode(2);
            controlMode = 0;
        }
        if (bossUnit != null && controlMode == 0 && !bossUnit.triggered
                && (!bossHidden || distanceBetween(player.position, bossUnit.position) < (screenWidth >> 1) + bossUnit.collisionRadius)) {
            bossHidden = false;
            bossUnit.hidden = false;
            controlMode = 3;
        }
    }

    /** The answer the partner asks for in the social exchange, drawn above it. */
    void paintSocial(Graphics g) {
        Unit t = player.target;
        if (controlMode == 1 && t != null && t.behavior == 5 && t.sequence != 6) {
            // 1 up, 2 right, 3 down, 4 left: the arrow turned (TRANS_NONE, ROT90, ROT180, ROT270); 5 fire
            frameSet.advance(frameDelta);
            frameSet.position.x = t.position.x - camera.x;
            frameSet.position.y = t.position.y - camera.y - toFixed(t.collisionRadius + 16);
            frameSet.draw(g, 3, t.sequence == 5 ? -1 : new int[] {0, 5, 3, 6}[(t.sequence - 1) & 3]);
        }
    }

    /**
     * Makes the unit of a level line `unit TYPE X Y A B`, puts it at X Y and adds it to units.
     * TYPE is the type each class passes to Unit's constructor:
     * 1 Builder (A shot type 0..2), 3 Shooter (A its kind, 3 = prey that only flees),
     * 4 Spawner (A the kind of its block in slotLists[4]; 40, 43 turn it straight back),
     * 5 Turret (boss 0), 6 Wanderer, 7 Chaser2 (A its dash delay 0..2),
     * 8 Spawner2 (boss 1), 9 and 14 Chaser (B its faction; 14 is boss 3), 11 Turret2 (boss 2,
     * A its range), 12 Shooter2 (A its volley 0..2), 17 Emitter, 19 TimedEvent. Sentries (20),
     * pulses (21) and projectiles (22) are made by the units that fire them. B = 3 on a battle
     * enemy (faction 2) makes beating it clear the level (save.attrTable[level][0]).
     */
    Unit addUnit(int type, int x, int y, int a, int b) {
        Unit u;
        switch (type) {
            case 1:
                u = new Builder(this, x, y, a);
                break;
            case 3:
                u = new Shooter(this, x, y, a);
                break;
            case 4:
                u = new Spawner(this, x, y);
                SpriteState block = new SpriteState();
                block.values[10] = (short) a;
                u.itemIndex = slotLists[4].size();
                slotLists[4].addElement(block);
                break;
            case 5:
                u = new Turret(this, x, y);
                break;
            case 6:
                u = new Wanderer(this, x, y);
                break;
            case 7:
                u = new Chaser2(this, x, y, a);
                break;
            case 8:
                u = new Spawner2(this, x, y, a, spawnerAnimation);
                break;
            case 9:
            case 14:
                u = new Chaser(this, x, y, type, chaserAnim, b);
                break;
            case 11:
                u = new Turret2(this, x, y, a, turretAnimation);
                break;
            case 12:
                u = new Shooter2(this, x, y, a, chaserAnim);
                break;
            case 17:
                u = new Emitter(this, x, y);
                break;
            default:
                u = new TimedEvent(this, x, y);
        }
        place(u, new Tween(x, y));
        units.addElement(u);
        // attrTable[level][0] = 3 marks the level as cleared by beating this enemy.
        if (b == 3 && u.faction == 2) {
            save.attrTable[currentLevel][0] = 3;
        }
        if (type == 14) {
            // the beast does not die the normal way (Unit.attack) and acts only in boss mode
            u.movementMode = 2;
            register(u, true);
            u.hidden = true;
        }
        return u;
    }

    /**
     * Makes the units of the level just read. On the first visit each line counts into
     * save.counts; later visits make only as many of a type as save.counts still holds
     * (attrTable[level][3] marks the level as counted). Any mode of the level left ends.
     */
    private void createUnits(int level) {
        if (controlMode != 0) {
            endMode(controlMode);
            controlMode = 0;
        }
        bossUnit = null;
        linked = null;
        // attrTable[level][3] is 0 only until the first visit's units are made.
        boolean first = save.attrTable[level][3] == 0;
        save.attrTable[level][3] = 1;
        int[] made = new int[save.counts.length];
        for (int i = 0; i < unitLines.size(); ++i) {
            int[] l = (int[]) unitLines.elementAt(i);
            if (first) {
                // On later visits, for example, three lines of a type with a saved count of 1 make
                // only the first line's unit.
                save.counts[l[0]][level]++;
            } else if (made[l[0]] >= save.counts[l[0]][level]) {
                continue;
            }
            made[l[0]]++;
            addUnit(l[0], l[1], l[2], l[3], l[4]);
        }
        // The lines are used up, so the next loadLevel starts with an empty list.
        unitLines.removeAllElements();
    }

    // ==== Progress, pause and sound ====

    /**
     * Plays the tracks: the level's music loops, jingles and effects play once in its place; the
     * music starts again with the next level or on resume.
     */
    SoundPlayer sound = new SoundPlayer(this);
    /** The looping track of the current level, -1 for none. */
    int music = -1;
    private boolean staleHide;

    /** Level n loops one of the tracks 20..26, which nothing else plays. */
    private void startMusic(int level) {
        // For example, level 8 loops track 20 + 1 = 21.
        music = 20 + level % 7;
        playSound(music, true);
    }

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
        // The file is read from its start. Lines before the wanted level are skipped, and the next
        // level line ends the read, so only the first block with that number is used.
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
                // values[5] and [6] are where the image and fire are drawn, starting at the spot's
                // X Y.
                spot.values[5] = spot.values[1];
                spot.values[6] = spot.values[2];
                // "-" means no image. A failed load also leaves image null, and the spot is then
                // drawn as its shape.
                if (w.size() > 7 && !w.elementAt(7).equals("-")) {
                    try {
                        spot.image = Image.createImage("/" + w.elementAt(7) + ".png");
                    } catch (Exception ex) {
                        System.out.println(ex.toString());
                    }
                }
                hotspots.addElement(spot);
                placed.addElement(spot);
                prepareSpot(spot);
            } else if (key.equals("event")) {
                events.addElement(new int[] {number(w, 1), number(w, 2)});
            } else if (key.equals("unit")) {
                unitLines.addElement(new int[] {number(w, 1), number(w, 2), number(w, 3), number(w, 4), number(w, 5)});
            }
        }
        // mapObjects keeps the file's order; the bits of attrTable[level][1] depend on it.
        mapObjects = new SpriteState[placed.size()];
        placed.copyInto(mapObjects);
        // restoreSpots needs mapObjects, and createUnits needs the unitLines read above.
        restoreSpots(level);
        createUnits(level);
        nextEventTime = time;
        if (player != null) {
            player.position = new Tween(startX, startY);
            player.prevPosition.copyFrom(player.position);
            followCamera(true);
        }
        startMusic(level);
    }

    /** The words of a line, split at white space, up to a # comment. */
    static Vector words(String line) {
        Vector w = new Vector();
        int hash = line.indexOf('#');
        if (hash >= 0) {
            line = line.substring(0, hash);
        }
        int i = 0;
        while (i < line.length()) {
            // Any character up to ' ' separates words, control characters included.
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
        // A missing word reads as 0; a word that is not a number throws NumberFormatException.
        return i < w.size() ? Integer.parseInt((String) w.elementAt(i)) : 0;
    }

    // --- modes

    /**
     * Leaves mode oldMode (every caller then sets controlMode = 0): the units it set fighting
     * (4) or talking (5) go back to their own ways; after a social exchange the player lets
     * rivals be for 1.5 s, so the key held to leave does not start another.
     */
    void endMode(int oldMode) {
        for (int i = 0; i < units.size(); ++i) {
            Unit u = (Unit) units.elementAt(i);
            if ((u.behavior == 4 || u.behavior == 5) && u.deadState == 0) {
                u.behavior = 0;
                u.attackMode = 0;
            }
        }
        if (oldMode == 1) {
            player.target = null;
            player.alertUntil = time + 1500;
            turnState = 0;
        }
        player.dashState = 0;
        subState = 0;
        if (oldMode == 3) {
            bossUnit = null;
        }
    }

    /** Keeps the level's state in the saved progress: its units still alive, per type (save.counts). */
    void saveLevel(int level) {
        // The counts are rebuilt from zero. A unit whose type is outside save.counts is not kept.
        for (int type = 0; type < save.counts.length; ++type) {
            save.counts[type][level] = 0;
        }
        for (int i = 0; i < units.size(); ++i) {
            Unit u = (Unit) units.elementAt(i);
            if (u.deadState == 0 && u.health > 0 && u.type < save.counts.length) {
                save.counts[u.type][level]++;
            }
        }
        // and which of its spots are switched off (reward taken, gate opened, items burnt), one
        // bit per mapObjects index in attrTable[level][1]; loadLevel switches them off again
        int off = 0;
        for (int i = 0; i < mapObjects.length && i < 31; ++i) {
            off |= mapObjects[i].flags[4] ? 1 << i : 0;
        }
        save.attrTable[level][1] = off;
    }

    /**
     * The level is cleared by beating its battle enemy: its part is granted as a pickup would
     * (levelHints[level - 1]), with the hint text of the banner that follows (168).
     */
    void clearLevel() {
        if (currentLevel > 0) {
            // Level n's reward is levelHints[n - 1]; level 0 grants nothing.
            short[] h = levelHints[currentLevel - 1];
            grantReward(h[0], h[1], currentLevel);
            hintText = texts[h[2]] + ": " + texts[h[3]];
        }
    }

    /** A boss died (0 Turret, 1 Spawner2, 2 Turret2, 3 the type-14 Chaser): its level is cleared. */
    void endLevel(int boss) {
        // The boss number is stored plus one, so 0 means no boss beaten.
        save.attrTable[currentLevel][2] = boss + 1;
        bossUnit = null;
        clearLevel();
        // the banner the death has just shown (kind 3, text 168) names the part granted here
        for (int i = banners.size() - 1; i >= 0 && hintText != null; --i) {
            Object[] b = (Object[]) banners.elementAt(i);
            if (((Integer) b[0]).intValue() == 3 && b[3] == null) {
                b[3] = hintText;
                hintText = null;
            }
        }
    }

    int random(int n) {
        // >>> 1 clears the sign bit, so the result is 0..n-1.
        return n <= 0 ? 0 : (random.nextInt() >>> 1) % n;
    }

    int nextRandom() {
        return random(2);
    }

    /** The level's boss; a hidden one starts boss mode when it comes in view (updateUnits). */
    void register(Unit u, boolean hidden) {
        bossUnit = u;
        bossHidden = hidden;
    }

    /** Puts a unit at pos (also its last free position); a null pos takes it out of the world. */
    void place(Unit u, Tween pos) {
        if (pos == null) {
            u.triggered = true;
            return;
        }
        u.position.copyFrom(pos);
        u.prevPosition.copyFrom(pos);
    }

    /** A type-19 unit rides on pos (the player when null) until its expiry passes. */
    void linkEffect(Unit u, Tween pos) {
        linked = u;
        linkedAt = pos;
    }

    // --- progress and rewards

    void addMoney(int gold) {
        save.gold += gold;
        statsChanged = true;
    }

    /** Unlocks part type and variant, marks them new for the editor and queues the upgrade. */
    void grantReward(int part, int variant, int level) {
        if (save.unlockedParts[part][1 + variant] == 0) {
            // Only a variant that was locked until now is marked new: [0] for the type and [1 +
            // variant] for the variant.
            newPartFlags[part][0] = newPartFlags[part][1 + variant] = 1;
        }
        save.unlockedParts[part][0] = save.unlockedParts[part][1 + variant] = 1;
        pendingList.addElement(new int[] {part, variant, level});
        clearPending = true;
    }

    /** The player's stats follow the progress once the pending rewards are cleared. */
    void applyUpgrades() {
        player.recalcStats();
        statsChanged = true;
    }

    /** A one-time hint flag (save.flags[id - 125]); false lets the hint show again. */
    void setFlag(int index, boolean value) {
        save.flags[index] = value;
    }

    /** A counter-hit is done: the next one is skipped for a second (pendingCommand 148). */
    void finishAttack() {
        pendingCommand = 148;
        counterUntil = time + 1000;
    }

    // --- input, HUD, messages, sound

    /**
     * The key bit of a key code: NUM0..NUM4 bits 0..4 (NUM5 bit 5 = action), STAR bit 6,
     * POUND bit 7, NUM6..NUM9 bits 8..11, FIRE bit 12, UP 13, DOWN 14, LEFT 15, RIGHT 16.
     * So 0x1020 is the action and 0x1ef1e the eight directions; 0 for any other key.
     */
    int keyBit(int code) {
        if (code >= KEY_NUM0 && code <= KEY_NUM5) {
            // By precedence this is 1 << (code - KEY_NUM0), so NUM3 gives 0x8.
            return 1 << code - KEY_NUM0;
        }
        if (code > KEY_NUM5 && code <= KEY_NUM9) {
            // By precedence this is 1 << (code - KEY_NUM6 + 8), so NUM9 gives 0x800.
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
        // By precedence, a number key or a key without a game action keeps its raw code; any other
        // key stores its game action.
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
            steer(x, y);
        }
    }

    protected void pointerDragged(int x, int y) {
        if (gameState == 2) {
            editorPointer(x, y, 1);
        } else if (gameState == 3 && player != null && inside(x, y)) {
            player.handlePointer(x, y, 1);
            steer(x, y);
        }
    }

    /**
     * A touch that steers (not a tap on a target, which holds the action key, nor social mode's
     * answer tiles) holds the direction key toward it, as a held key turns and speeds the player.
     */
    private void steer(int x, int y) {
        keysHeld &= ~steerKey;
        steerKey = 0;
        // No steering in social mode, or while the touch holds FIRE (a tap on a target).
        if (controlMode != 1 && (keysHeld & 0x1000) == 0) {
            Tween at = new Tween(toPixel(player.position.x - camera.x), toPixel(player.position.y - camera.y));
            // The heading is shifted by 16 so each key covers 16 either side of its direction. For
            // example, heading 250 gives (266 & 255) >> 5 = 0, which is key 6, and 48 gives 64 >>
            // 5 = 2, which is key 8.
            steerKey = STEER_KEYS[(angleTo(at, new Tween(x, y)) + 16 & 0xff) >> 5];
            keysHeld |= steerKey;
        }
    }

    /**
     * A release inside the play area goes to the player; in the 10-pixel border strip the bottom
     * corners are the soft keys.
     */
    protected void pointerReleased(int x, int y) {
        keysHeld &= ~steerKey;
        steerKey = 0;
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

    /**
     * Shown again: the clock and the level's music go on. A show while this canvas is already
     * the current screen (a resume: setCurrent of the current screen) is followed by a stale hide
     * from MicroEmulator, which hideNotify then skips.
     */
    protected void showNotify() {
        // staleHide is set only for a show that arrives while paused and already shown.
        staleHide |= paused && isShown();
        paused = false;
        if (music != -1 && !sound.isPlaying()) {
            playSound(music, true);
        }
    }

    /** Hidden (pause, another screen): the clock and the sound stop. */
    protected void hideNotify() {
        if (staleHide && isShown()) {
            staleHide = false;
            return;
        }
        paused = true;
        keysHeld = 0;
        sound.saveLoopState();
    }

    void refreshHover() {
        hoverText = HOVER_TEXTS + hoverId < texts.length ? texts[HOVER_TEXTS + hoverId] : null;
    }

    void vibrate() {
        Display.getDisplay(midlet).vibrate(200);
    }

    /** Plays AttackPatterns.trackNames[track], once or looping, in place of the current track. */
    void playSound(int track, boolean loop) {
        sound.playSound(track, loop);
    }

    /** Like playSound, but a track that plays once is not cut off (the music is). */
    void queueAction(int track, boolean loop) {
        // A one-shot track is cut off only when nothing plays or only the music plays.
        if (!sound.isPlaying() || sound.currentSound == music) {
            playSound(track, loop);
        }
    }

    /** Text id shown for a second over the player. */
    void playEffect(int id, int flag) {
        effectId = id;
        effectUntil = time + 1000;
    }

    /** Jingle k (0..4, tracks 0..4), once. */
    void setMusic(int k) {
        playSound(k, false);
    }

    /** Queues banner texts[textId] at y for 2 s; kind 3 also shows hintText (then used up). */
    void showMessage(int kind, int textId, int y) {
        banners.addElement(new Object[] {new Integer(kind), texts[textId], new Integer(y), kind == 3 ? hintText : null});
        // A kind-3 banner takes hintText, so it shows on that banner only.
        hintText = kind == 3 ? null : hintText;
        // Only a banner that becomes the first starts its 2 s; later ones wait in line.
        if (banners.size() == 1) {
            bannerUntil = time + 2000;
        }
    }

    /**
     * Shows hint texts[id] at world pixel (x, y) for 1.5 s (a repeat of a showing hint keeps it)
     * and marks it shown in save.flags[id - 125], which the one-time callers test and reset.
     */
    void triggerEvent(int id, int x, int y, int flag) {
        if (id - 125 >= 0 && id - 125 < save.flags.length) {
            save.flags[id - 125] = true;
        }
        // A repeat of the hint still showing keeps its place and end time.
        if (id != eventId || time > eventUntil) {
            eventId = id;
            eventX = x;
            eventY = y;
            eventUntil = time + 1500;
        }
    }

    /**
     * A text riding path (25 ticks of Tween.moveTo) in font: kind 0 a world point, kind 1 a
     * screen point; a is its TextRenderer.colorMode, 0 = the mode the caller set.
     */
    void addFloatText(int kind, String text, Tween path, TextRenderer font, int a, int b) {
        // The colour mode is fixed now, so a later change of TextRenderer.colorMode does not
        // affect this text.
        effects.addElement(new Object[] {text, path, font, new int[] {kind, a != 0 ? a : TextRenderer.colorMode}});
    }

    // --- loading and resources

    /** The variant and type names of the part that gives the creature's pose 0..3 (text 248). */
    String getLabel() {
        int[] ids = {85, 58, 80, 55, 63, 51, 78, 53};
        // Pose p takes the text pair ids[2p], ids[2p + 1].
        return texts[ids[player.pose << 1]] + " " + texts[ids[(player.pose << 1) + 1]];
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
        // The product is taken in long so it cannot overflow. For example, 1.5 * 2 is 384 * 512 >>
        // 8 = 768.
        return (int) ((long) a * b >> 8);
    }

    static int divFixed(int a, int b) {
        // The shift is done in long. For example, 512 / 256 gives 512 (2.0). A b of 0 throws
        // ArithmeticException.
        return (int) (((long) a << 8) / b);
    }

    static int sin(int a) {
        return sineTable[a & 255];
    }

    static int cos(int a) {
        // cos is sin a quarter turn (64) ahead.
        return sineTable[a + 64 & 255];
    }

    /**
     * Heading from one fixed-point point to another: the first quadrant angle is the step whose
     * tangent (tanTable, 256 = 1) is nearest |dy|/|dx|, then mirrored into its quadrant.
     */
    static int angleTo(Tween from, Tween to) {
        long dx = to.x - from.x;
        long dy = to.y - from.y;
        long ax = Math.abs(dx);
        long ay = Math.abs(dy);
        int a = 64;
        if (ax != 0) {
            // The ratio is in the same 8-bit fixed point as tanTable, which the search takes as
            // ascending.
            long ratio = (ay << 8) / ax;
            a = 0;
            while (a < 63 && tanTable[a + 1] <= ratio) {
                a++;
            }
            // round to the nearer step
            if (a < 63 && tanTable[a + 1] - ratio < ratio - tanTable[a]) {
                a++;
            } else if (a == 63 && ratio > tanTable[63] * 2) {
                a = 64;
            }
        } else if (ay == 0) {
            // Two equal points give heading 0.
            return 0;
        }
        // For example, dx -1 and dy 0 give 128 - 0 = 128, and dx 0 and dy -1 give 256 - 64 = 192,
        // which is up.
        if (dx < 0) {
            a = 128 - a;
        }
        if (dy < 0) {
            a = 256 - a;
        }
        return a & 255;
    }

    static int distanceBetween(Tween a, Tween b) {
        // The root of fixed-point squares is still fixed point; >> 8 makes it pixels. The squares
        // are taken as double.
        return (int) Math.sqrt(sq(b.x - a.x) + sq(b.y - a.y)) >> 8;
    }

    static int distance(int x1, int y1, int x2, int y2) {
        return (int) Math.sqrt(sq(x2 - x1) + sq(y2 - y1));
    }

    private static double sq(long v) {
        return (double) (v * v);
    }

    static int randomRange(int lo, int hi) {
        // Both ends are included.
        return lo + (RANDOM.nextInt() >>> 1) % (hi - lo + 1);
    }

    /**
     * The heading the held direction keys ask for (key bits as keyBit maps them: up 0x200e,
     * down 0x4e00, left 0x8212, right 0x10908), or the given heading when none is held.
     */
    static int turnToward(int heading, int keyBits) {
        // Opposite keys cancel: left and right together give dx 0. Keypad 1, 2, 3 count as up and
        // 7, 8, 9 as down.
        int dx = ((keyBits & 0x10908) != 0 ? 1 : 0) - ((keyBits & 0x8212) != 0 ? 1 : 0);
        int dy = ((keyBits & 0x4e00) != 0 ? 1 : 0) - ((keyBits & 0x200e) != 0 ? 1 : 0);
        if (dx == 0 && dy == 0) {
            return heading;
        }
        // Only the ratio matters, so unit steps are enough. For example, NUM9 gives dx 1 and dy 1,
        // which is heading 32.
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
            // offset counts from the file's start, and 2 + 4 * (record + 1) bytes are already
            // read. For example, record 2 has read 14 bytes.
            long left = offset - 2 - (record + 1) * 4L;
            // An offset of 0 marks a missing record.
            if (offset == 0 || left < 0) {
                in.close();
                return;
            }
            while (left > 0) {
                long n = in.skip(left);
                // skip may move nothing; reading a byte forces progress, and at the end of the
                // file it throws EOFException, which leaves dataIn null.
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
        // Only the first %s is replaced.
        return at < 0 ? template : template.substring(0, at) + arg + template.substring(at + 2);
    }
}
