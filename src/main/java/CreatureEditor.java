/*
 * Runs the creature builder screen. A stack of PartLayer menus (category, part, torso, color and
 * one menu per part type) is navigated through enterMenu, goBack and onMenuResult, and these edit
 * the shared PlayerUnit's part list, partMask, partOffsets and pose. Placing a part adds a copy at
 * a usable attachment slot found by findNextSlot; the player can then fix it and move on, cancel
 * it, or pick placed parts for removal. Longer jobs advance one step per call, with busy marking
 * work in progress: advanceOpening reloads the stored creature, advanceAction assembles a random
 * one and loadPartImages recolors one sprite group at a time. Prompts come from the game's text
 * table through showMessageById, which records the id in pendingAction and swaps the soft key
 * codes until the message is dismissed.
 */
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

//***************************************************************************
//* CreatureEditor manages the creature builder screen. It handles part
//* selection menus, placing body parts onto the player model, building a
//* random creature, and saving the result.
//* 
//* Methods:
//*   CreatureEditor(Codec game) - Constructor; initializes editor state and UI
//*   buildMenus() - Creates the category, part, torso, color and part type menus
//*   handleTouch(int x, int y, int type) - Maps touch input to key presses
//*   advanceOpening() - Advances the sequence that reloads the stored creature
//*   advanceAction() - Processes the next step of building a random creature
//*   updateTooltip() - Starts the tooltip slide for the current menu item
//*   enterMenu(PartLayer menu) - Navigates into a sub-menu, pushing current menu to history
//*   onMenuResult(PartLayer menu, int choice) - Handles the result of a menu selection (place part, change color, etc.)
//*   goBack() - Pops back to the previous menu level
//*   findNextSlot(boolean forward) - Finds the next free attachment slot for the selected part
//*   showMessageById(int id, int n, int n2) - Shows a text from the game's text table
//*   loadPartImages() - Loads the sprite images of one body part group per call
//*   slideTray(boolean open) - Slides the part tray in or out
//***************************************************************************
public final class CreatureEditor implements GameTables {
    /**
     * Owning game, which supplies the clock, random numbers, text table, save data, the part
     * catalog and several shared part sprites.
     */
    Codec game;
    /**
     * The creature being edited; it is the same object as game.player, so every edit applies to
     * the player directly.
     */
    PlayerUnit creature;
    /**
     * Menu shown now; enterMenu pushes the previous one onto history before replacing it.
     */
    PartLayer menu;
    // the category menu leads to the color and part menus; the part menu
    // leads to the torso menu and one menu per part type
    PartLayer categoryMenu;
    PartLayer colorMenu;
    PartLayer torsoMenu;
    private PartLayer partMenu;
    PartLayer legsMenu;
    private PartLayer armsMenu;
    PartLayer eyesMenu;
    private PartLayer tailsMenu;
    PartLayer shellsMenu;
    private PartLayer pointyMenu;
    private PartLayer mouthsMenu;
    PartLayer scalesMenu;
    private PartLayer hornsMenu;
    private PartLayer earsMenu;
    /**
     * Menus left by enterMenu, each holding its saved cursor in baseIndex and rowCount, popped
     * again by goBack.
     */
    Stack history;
    /**
     * Screen positions of up to four menu items, laid on an arc by enterMenu and hit-tested by
     * handleTouch.
     */
    Tween[] slots;
    /**
     * Position of the part tray, moved in and out by slideTray.
     */
    Tween slideTarget;
    Tween offscreenPos;
    /**
     * Sliding position of the tooltip label, rebuilt by updateTooltip each time a menu is entered.
     */
    Tween tooltipPos;
    int selectedPart;  // part type index, its bit in the part mask is 1 << selectedPart
    private int pendingIndex; // chosen variant of the part
    int selectedItem;  // index into the creature's parts
    /**
     * Soft key codes that were in force before showMessage replaced them; they are written back
     * when a message is dismissed.
     */
    private int savedCp;
    private int savedCo;
    int activeMode;
    /**
     * Catalog slot index used for the part being placed, or -1 when findNextSlot found no usable
     * slot.
     */
    int nextSlot;
    /**
     * Tutorial progress: -1 when off, otherwise 0 to 5, and the prompt shown for a step is text
     * 181 plus the step.
     */
    int tutorialStep;
    int textHeight;
    /**
     * Set by showMessage only for text too tall for the box: scrollOffset is the number of lines
     * that fit and scrollRemain the number of lines below them.
     */
    int scrollOffset;
    int scrollRemain;
    int textStart;
    /**
     * Step of the random build in advanceAction, 0 to 11 while running and -1 when idle.
     */
    int introStep;
    /**
     * Step of advanceOpening, 0 to 5 while running and -1 when idle.
     */
    int openingStep;
    /**
     * Image group that loadPartImages loads next, 0 to 6, or -1 once all groups are done.
     */
    int loadStep;
    /**
     * 1 for the category menu, 3 for part-type menus and 2 otherwise; it also sets the height of
     * the side arrow areas in handleTouch and picks the tutorial step when going back.
     */
    int menuLevel;
    int trayX;
    int trayY;
    private int lineCount;
    private int itemWidth;
    private int trayStartY;
    /**
     * Id of the text last shown by showMessageById, or 248 for the pose prompt; it decides what
     * confirming the message does in onMenuResult.
     */
    private int pendingAction;
    /**
     * Variant the bit-2 part had before placePart switched it (savedColor holds the old
     * attachIndex), so that cancelling can restore both; -1 when nothing is saved.
     */
    private int savedSlot;
    private int savedColor;
    /**
     * True while a newly added part is selected and waiting to be fixed or cancelled.
     */
    boolean placing;
    /**
     * True while an existing part is selected through the remove item and waiting to be removed or
     * released.
     */
    boolean pickingItem;
    boolean messageShown;
    private boolean tutorialActive;
    boolean ready;
    boolean busy;
    /**
     * Set for tutorial texts 181 to 186 other than 184; confirming such a message moves
     * tutorialStep on.
     */
    boolean skipToggle;
    boolean closing;
    long holdUntil;
    long secondDeadline;
    MapData selectedComponent;
    SpriteSheet titleLabel;
    Image partFrame;
    Image selectionImage;
    Image platformImage;
    Image lockoutImage;
    Image placedImage;
    Image arrowLeftImage;
    Image partGlowImage;
    Image trayImage;
    Image platformImage2;
    Image traySelectImage;
    Image attrBarB;
    Image attrBarC;
    Tween cursorPos;
    String message;
    Tween2 panelStyle;
    Tween2 textBox;
    Animation2 cloud;
    private Tween2 cursorBox;
    TextRenderer font;
    
    /**
     * Sets up the editor: builds the menus, loads the editor images and the small font (exceptions
     * from loading are caught), centres the creature at half screen width and y 180, enters the
     * category menu and starts every animation frame of the parts the creature already has.
     */
    CreatureEditor(final Codec game) {
        this.game = game;
        this.history = new Stack();
        this.panelStyle = new Tween2();
        this.textBox = new Tween2();
        try {
            this.game.tickLoader();
            // A blank layer, so the first enterMenu call has something to push; it stays at the
            // bottom of history beneath the category menu.
            this.menu = new PartLayer();
            Image.createImage("/editor_remove.png");
            this.buildMenus();
        }
        catch (Exception ex) {}
        this.game.tickLoader();
        this.creature = this.game.player;
        this.creature.position = new Tween(Codec.screenWidth >> 1, 180);
        this.cursorPos = new Tween(0, 0);
        // If any of the ten part types carries a new flag in entry 0, the tutorial highlight is
        // switched on with holdUntil 250 ms ahead; break stops at the first such type.
        for (int i = 0; i < 10; ++i) {
            if (game.newPartFlags[i][0] == 1) {
                this.tutorialActive = true;
                this.holdUntil = game.time + 250L;
                break;
            }
        }
        try {
            this.game.tickLoader();
            this.titleLabel = new SpriteSheet("editor_text_top_left", 17);
            this.attrBarB = Image.createImage("/editor_attribute_bar_b.png");
            this.attrBarC = Image.createImage("/editor_attribute_bar_c.png");
            this.platformImage = Codec.loadImage("editor_platform", game.paletteFor(76));
            this.selectionImage = Image.createImage("/parts_selection.png");
            this.partFrame = Image.createImage("/epic_part_frame.png");
            this.game.tickLoader();
            this.lockoutImage = Image.createImage("/parts_lockout.png");
            this.placedImage = Image.createImage("/editor_part_placed.png");
            this.arrowLeftImage = Image.createImage("/editor_arrow_left.png");
            this.partGlowImage = Image.createImage("/editor_part_glow.png");
            this.game.tickLoader();
            this.trayImage = Image.createImage("/editor_tray.png");
            this.platformImage2 = Codec.loadImage("editor_platform", game.paletteFor(75));
            this.traySelectImage = Image.createImage("/editor_trayselect.png");
            this.font = new TextRenderer(game.mainFont.imageSet,
                                         "/font_sm.png",
                                         "!\"#$%&\'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]\ufffd\ufffd_abcdefghijklmnopqrstuvwxyz\ufffd\ufffd`\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd{}\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd",
                                         1, null);
        }
        catch (Exception ex2) {}
        this.cloud = new Animation2("randomcloud", 101, 70);
        final PlayerUnit creature = this.creature;
        creature.heading = 192;
        creature.desiredHeading = 192;
        this.creature.height = 65;
        // Tray geometry comes from the platform width w: trayX is w + 5 and trayY is screenWidth -
        // w - 12. Example: screenWidth 240 and w 100 give trayX 105 and trayY 128.
        final int w = this.platformImage.getWidth();
        final int a = Codec.screenWidth - w;
        this.trayX = w + 5;
        this.trayY = a - 12;
        // itemWidth is four icon heights plus 12, and trayStartY centres an item of that size on
        // the creature's height. Example: icon height 20 gives 92, and a creature at y 180 gives
        // trayStartY 134.
        this.itemWidth = (game.iconSheet.heights[0] << 2) + 12;
        this.trayStartY = Codec.toPixel(this.creature.position.y) - (this.itemWidth >> 1);
        this.savedSlot = -1;
        this.savedColor = -1;
        this.game.tickLoader();
        // The tutorial starts at step 0 only in tutorial mode while the creature lacks part bit
        // 0x100 (the legs, whose sprites are tied to this bit below); otherwise it stays off at
        // -1.
        if (this.game.tutorialMode && (this.creature.partMask & 0x100) == 0) {
            this.tutorialStep = 0;
        }
        else {
            this.tutorialStep = -1;
        }
        this.enterMenu(this.categoryMenu);
        // Step 0 shows the first tutorial prompt, text 181, with left soft key 9.
        if (this.tutorialStep == 0) {
            this.showMessageById(181, 9, 3);
        }
        this.offscreenPos = new Tween(0, -8);
        this.offscreenPos.startBounce(0, -8);
        this.slideTarget = new Tween(Codec.screenWidth, 0);
        this.panelStyle = new Tween2(15, 3830675, 7777984);
        this.textBox = new Tween2(30, 3830675, 3830675);
        this.panelStyle.reset();
        // For each of the three limb sockets, every frame of the leg (bit 0x100) and arm (bit
        // 0x40) animations is started when the creature has that part; tail (0x200), mouth (0x8)
        // and eye (0x2) frames follow the same way.
        for (int j = 0; j < 3; ++j) {
            if ((this.creature.partMask & 0x100) != 0) {
                for (int k = this.creature.legSpritesAlt[j].frames.length - 1; k >= 0; --k) {
                    this.creature.legSpritesAlt[j].frames[k].start();
                    this.creature.legSprites[j].frames[k].start();
                }
            }
            if ((this.creature.partMask & 0x40) != 0) {
                for (int l = this.creature.armSpritesAlt[j].frames.length - 1; l >= 0; --l) {
                    this.creature.armSpritesAlt[j].frames[l].start();
                    this.creature.armSprites[j].frames[l].start();
                }
            }
        }
        if ((this.creature.partMask & 0x200) != 0) {
            for (int n = this.creature.tailSprite.frames.length - 1; n >= 0; --n) {
                this.creature.tailSprite.frames[n].start();
            }
        }
        if ((this.creature.partMask & 0x8) != 0) {
            for (int n2 = game.mouthSprite.frames.length - 1; n2 >= 0; --n2) {
                game.mouthSprite.frames[n2].start();
            }
        }
        if ((this.creature.partMask & 0x2) != 0) {
            for (int n3 = game.eyeSprite.frames.length - 1; n3 >= 0; --n3) {
                game.eyeSprite.frames[n3].start();
            }
        }
        this.introStep = -1;
        this.openingStep = -1;
        this.loadStep = -1;
        this.cursorBox = new Tween2(15, 3830675, 7777984);
    }
    
    /**
     * Creates every PartLayer. Each part-type menu gets five text ids from makeSlotIds and five
     * tooltip ids from makeEmptySlotIds. The second argument to both is the part index, matching
     * the selectedPart set by the part menu (choice - 1): legs 8, arms 6, eyes 1, tails 9, shells
     * 7, pointy 4, mouths 3, scales 5, horns 0, ears 2. Locked variants therefore get their lock
     * text from that part's unlock row.
     */
    final void buildMenus() {
        this.game.tickLoader();
        this.categoryMenu = new PartLayer(this.game, 1, new String[] { "parts_icons_categories" }, 42, new int[] { 40, 41, 42, 43, 177 }, 39, 0, 0);
        this.categoryMenu.step = 1;
        this.partMenu = new PartLayer(this.game, 2, new String[] { "parts_icons_parts", "editor_up_game" }, 48, new int[] { 50, 59, 53, 60, 57, 56, 58, 52, 55, 51, 54, 177 }, 41, 0, 0);
        this.legsMenu = new PartLayer(this.game, 3, new String[] { "editor_remove", "parts_icons_legs", "editor_up_game" }, 46, this.makeSlotIds(61, 8), 51, 1, 1);
        this.legsMenu.indices = this.makeEmptySlotIds(94, 8);
        this.game.tickLoader();
        this.armsMenu = new PartLayer(this.game, 3, new String[] { "editor_remove", "parts_icons_arms", "editor_up_game" }, 41, this.makeSlotIds(64, 6), 52, 1, 1);
        this.armsMenu.indices = this.makeEmptySlotIds(97, 6);
        this.eyesMenu = new PartLayer(this.game, 3, new String[] { "editor_remove", "parts_icons_eyes", "editor_up_game" }, 44, this.makeSlotIds(76, 1), 53, 1, 1);
        this.eyesMenu.indices = this.makeEmptySlotIds(109, 1);
        (this.tailsMenu = new PartLayer(this.game, 3, new String[] { "editor_remove", "parts_icons_tails", "editor_up_game" }, 52, this.makeSlotIds(70, 9), 54, 1, 1)).indices = this.makeEmptySlotIds(103, 9);
        this.game.tickLoader();
        this.shellsMenu = new PartLayer(this.game, 3, new String[] { "editor_remove", "parts_icons_shells", "editor_up_game" }, 51, this.makeSlotIds(79, 7), 55, 1, 1);
        this.shellsMenu.indices = this.makeEmptySlotIds(112, 7);
        (this.pointyMenu = new PartLayer(this.game, 3, new String[] { "editor_remove", "parts_icons_pointy", "editor_up_game" }, 49, this.makeSlotIds(73, 4), 56, 1, 1)).indices = this.makeEmptySlotIds(106, 4);
        (this.mouthsMenu = new PartLayer(this.game, 3, new String[] { "editor_remove", "parts_icons_mouths", "editor_up_game" }, 47, this.makeSlotIds(67, 3), 57, 1, 1)).indices = this.makeEmptySlotIds(100, 3);
        (this.scalesMenu = new PartLayer(this.game, 3, new String[] { "editor_remove", "parts_icons_scales", "editor_up_game" }, 50, this.makeSlotIds(85, 5), 58, 1, 1)).indices = this.makeEmptySlotIds(118, 5);
        this.game.tickLoader();
        (this.hornsMenu = new PartLayer(this.game, 3, new String[] { "editor_remove", "parts_icons_horns", "editor_up_game" }, 45, this.makeSlotIds(88, 0), 59, 1, 1)).indices = this.makeEmptySlotIds(121, 0);
        (this.earsMenu = new PartLayer(this.game, 3, new String[] { "editor_remove", "parts_icons_ears", "editor_up_game" }, 43, this.makeSlotIds(82, 2), 60, 1, 1)).indices = this.makeEmptySlotIds(115, 2);
        this.game.tickLoader();
        // Nine torso items plus the back item (177); onMenuResult takes torso choices 0 to 8,
        // below slotCount - 1.
        this.torsoMenu = new PartLayer(this.game, 2, new String[] { "parts_icons_torsos", "editor_up_game" }, 53, new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 177 }, 50, 0, 0);
        // Five color items plus the back item; a color choice becomes creature.variant, which
        // offsets every palette id in loadPartImages.
        this.colorMenu = new PartLayer(this.game, 6, new String[] { "parts_icons_colors", "parts_icons_colors", "parts_icons_colors", "parts_icons_colors", "parts_icons_colors", "editor_up_game" }, -1, new int[] { 0, 0, 0, 0, 0, 177 }, 44, -1, 0);
    }
    
    /**
     * Turns a touch at (mx, my) into simulated key presses, using the MIDP game action codes LEFT
     * (2), RIGHT (5), DOWN (6) and FIRE (8), so that every decision stays in the key handling.
     * Only when n is 2 does a touch press FIRE or hit the side arrows; other values only move the
     * highlight.
     */
    final void handleTouch(int mx, int my, final int n) {
        int width;
        int height;
        // Items from firstIndex to lastIndex are frames of the menu's shared sprite, so their
        // frame size is used; other items are standalone images with their own size.
        if (this.menu.fillCount >= this.menu.firstIndex && this.menu.fillCount <= this.menu.lastIndex) {
            width = this.menu.sprite.widths[0];
            height = this.menu.sprite.heights[0];
        }
        else {
            width = this.menu.images[this.menu.fillCount].getWidth();
            height = this.menu.images[this.menu.fillCount].getHeight();
        }
        if (!this.placing && !this.pickingItem) {
            // With nothing being placed or picked, each arc slot is hit-tested as a box of item
            // size plus a 10 px margin.
            for (int i = 0; i < this.slots.length; ++i) {
                final int c = Codec.toPixel(this.slots[i].x);
                final int c2 = Codec.toPixel(this.slots[i].y);
                if (mx > c - (width >> 1) - 10 && mx < c + (width >> 1) + 10 && my > c2 - (height >> 1) - 10 && my < c2 + (height >> 1) + 10) {
                    // fillCount is set one step past the tapped slot before LEFT is sent (one
                    // short before RIGHT), so the single move made by the key handler lands on
                    // slot i. Example: fillCount 3 and a tap on slot 1 give fillCount 2, then
                    // LEFT.
                    if (this.menu.fillCount > i) {
                        this.menu.fillCount = i + 1;
                        this.game.keyPressed(((Canvas)this.game).getKeyCode(2));
                        this.game.keyReleased(((Canvas)this.game).getKeyCode(2));
                    }
                    else if (this.menu.fillCount < i) {
                        this.menu.fillCount = i - 1;
                        this.game.keyPressed(((Canvas)this.game).getKeyCode(5));
                        this.game.keyReleased(((Canvas)this.game).getKeyCode(5));
                    }
                    if (n != 2) {
                        continue;
                    }
                    this.game.keyPressed(((Canvas)this.game).getKeyCode(8));
                    this.game.keyReleased(((Canvas)this.game).getKeyCode(8));
                }
            }
            // Side arrows exist only for menus with more than four images. They sit at the left
            // and right screen edges, in a band around y = 100 + 6 * (menuLevel - 1). Example:
            // menuLevel 3 gives a band from 108 to 110 + height + 2.
            if (this.menu.images.length <= 4 || n != 2) {
                return;
            }
            if (mx > 0 && mx < width + 4 && my > 100 + 6 * (this.menuLevel - 1) - 2 && my < 100 + 6 * (this.menuLevel - 1) + height + 2) {
                this.game.keyPressed(((Canvas)this.game).getKeyCode(2));
                this.game.keyReleased(((Canvas)this.game).getKeyCode(2));
            }
            if (mx > Codec.screenWidth - width - 4 && mx < Codec.screenWidth && my > 100 + 6 * (this.menuLevel - 1) - 2 && my < 100 + 6 * (this.menuLevel - 1) + height + 2) {
                mx = ((Canvas)this.game).getKeyCode(5);
                this.game.keyPressed(mx);
                this.game.keyReleased(mx);
            }
        }
        else {
            if (n != 2) {
                return;
            }
            // A tap inside the square of collisionRadius around the creature sends RIGHT, or DOWN
            // when selectedPart is 6 or 8 (arms or legs).
            if (mx > Codec.toPixel(this.creature.position.x) - this.creature.collisionRadius && mx < Codec.toPixel(this.creature.position.x) + this.creature.collisionRadius && my > Codec.toPixel(this.creature.position.y) - this.creature.collisionRadius && my < Codec.toPixel(this.creature.position.y) + this.creature.collisionRadius) {
                if (this.selectedPart != 6 && this.selectedPart != 8) {
                    mx = ((Canvas)this.game).getKeyCode(5);
                    this.game.keyPressed(mx);
                    this.game.keyReleased(mx);
                    return;
                }
                mx = ((Canvas)this.game).getKeyCode(6);
                this.game.keyPressed(mx);
                this.game.keyReleased(mx);
            }
            else {
                if (!this.placing && !this.pickingItem) {
                    return;
                }
                // The confirm button is a sprite-sized box centred horizontally, just above the
                // soft key bar; a tap inside it sends FIRE.
                final short width2 = this.menu.sprite.widths[0];
                final short height2 = this.menu.sprite.heights[0];
                final int n2 = Codec.screenWidth >> 1;
                final int n3 = Codec.screenHeight - this.game.softKeyImage.getHeight() - (height2 >> 1);
                if (mx > n2 - (width2 >> 1) && mx < n2 + (width2 >> 1) && my > n3 - (height2 >> 1) && my < n3 + (height2 >> 1)) {
                    mx = ((Canvas)this.game).getKeyCode(8);
                    this.game.keyPressed(mx);
                    this.game.keyReleased(mx);
                }
            }
        }
    }
    
    /**
     * Reloads the stored creature over six calls: begin loading, reset, restore from the save,
     * rebuild and recentre, load the first image group, then end loading and set openingStep back
     * to -1. loadPartImages is left at loadStep 1 for the remaining groups, and busy is only
     * cleared when that loading finishes.
     */
    final void advanceOpening() {
        switch (this.openingStep) {
            case 0: {
                this.game.beginLoading();
                this.game.loading = true;
                this.busy = true;
                ++this.openingStep;
                break;
            }
            case 1: {
                this.creature.reset(true);
                ++this.openingStep;
                break;
            }
            case 2: {
                this.game.save.restoreCreature(this.creature);
                ++this.openingStep;
                break;
            }
            case 3: {
                this.creature.rebuild();
                this.creature.position = new Tween(Codec.screenWidth >> 1, 180);
                ++this.openingStep;
                break;
            }
            case 4: {
                this.loadStep = 0;
                this.loadPartImages();
                ++this.openingStep;
                break;
            }
            case 5: {
                this.game.endLoading();
                this.game.loading = false;
                this.openingStep = -1;
                break;
            }
        }
    }
    
    /**
     * Builds a random creature one step per call. Step 0 resets the creature and draws a color
     * variant and a torso (facing); steps 1 to 10 may add part index introStep - 1; step 11 sorts
     * the parts, starts image loading and clears busy. introStep then goes back to -1.
     */
    final void advanceAction() {
        if (MenuCanvas.integrityOk0()) {
            return;
        }
        switch (this.introStep) {
            case 0: {
                this.busy = true;
                this.creature.reset(true);
                this.creature.variant = this.game.random(5);
                this.creature.facing = this.game.random(9);
                // Touch tests on the creature use half the larger torso frame side as the radius.
                this.creature.collisionRadius = Math.max(this.game.torsoBody.sheet.widths[0] >> 1, this.game.torsoBody.sheet.heights[0] >> 1);
                this.creature.loadPartSprites(-1, this.creature.facing);
                break;
            }
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10: {
                int roll;
                this.selectedPart = this.introStep - 1;
                // A part is only tried when its type is unlocked (entry 0 above 0) and a roll of
                // game.random(100) comes out above 45; part indices 8 and 1 skip the roll once
                // unlocked.
                if (this.game.save.unlockedParts[this.selectedPart][0] > 0 && ((roll = this.game.random(100)) > 45 || this.selectedPart == 8 || this.selectedPart == 1)) {
                    int n = -1;
                    // When the creature already has a pose, the variant of this part that grants a
                    // pose is excluded as n (part 1 variant 2, part 5 variant 0, part 7 variant 1,
                    // part 8 variant 2). The part is skipped altogether when entry 0 of its unlock
                    // row is 1 and the excluded variant is unlocked.
                    if (this.creature.pose > -1) {
                        switch (this.introStep) {
                            case 2: {
                                n = 2;
                                break;
                            }
                            case 6: {
                                n = 0;
                                break;
                            }
                            case 8: {
                                n = 1;
                                break;
                            }
                            case 9: {
                                n = 2;
                                break;
                            }
                        }
                        if (0 <= n && this.game.save.unlockedParts[this.selectedPart][0] == 1 && this.game.save.unlockedParts[this.selectedPart][1 + n] == 1) {
                            break;
                        }
                    }
                    int i;
                    // Draws variant i from game.random(3) until it is unlocked (row entry i + 1)
                    // and is not the excluded variant.
                    do {
                        i = this.game.random(3);
                    } while (this.game.save.unlockedParts[this.selectedPart][i + 1] == 0 || i == n);
                    // Slot catalog for this torso and part type; a slot whose byte 1 is 0 is never
                    // used, here or in findNextSlot.
                    final Vector elements = (Vector)this.game.partCatalog[this.creature.facing][PlayerUnit.partSlot(1 << this.selectedPart)];
                    int n2 = elements.size();
                    // For part indices 8, 6, 0, 2 and 4 only the first half of the catalog is
                    // drawn from; part 4 gets a mirrored partner in the second half below.
                    if (this.selectedPart == 8 || this.selectedPart == 6 || this.selectedPart == 0 || this.selectedPart == 2 || this.selectedPart == 4) {
                        n2 /= 2;
                    }
                    int n3;
                    do {
                        // Part bits 128, 2 and 32 (indices 7, 1 and 5) get one copy; other types
                        // get 1 + game.random(n2) copies.
                        if (1 << this.selectedPart == 128 || 1 << this.selectedPart == 2 || 1 << this.selectedPart == 32) {
                            n3 = 1;
                        }
                        else {
                            n3 = 1 + this.game.random(n2);
                        }
                    } while (n3 == -1);
                    int n4 = 0;
                    for (int j = 0; j < n3; ++j) {
                        // Indices 1, 7 and 5, and catalogs with a single usable-half entry, put
                        // every copy at slot 0. Indices 3 and 9 fill slots in order: one copy at
                        // 0, two copies at 1 and 2, three or more at 0, 1, 2 and so on. Other
                        // types draw random usable slots, never the slot chosen just before (0 on
                        // the first copy).
                        if (this.selectedPart != 1 && this.selectedPart != 7 && this.selectedPart != 5 && n2 != 1) {
                            if (this.selectedPart == 3 || this.selectedPart == 9) {
                                if (n3 == 1) {
                                    n4 = 0;
                                }
                                else if (n3 == 2) {
                                    n4 = j + 1;
                                }
                                else {
                                    n4 = j;
                                }
                            }
                            else {
                                int n5;
                                byte[] array;
                                do {
                                    n5 = this.game.random(n2);
                                    array = (byte[])elements.elementAt(n5);
                                } while (n5 == n4 || array[1] == 0);
                                n4 = n5;
                            }
                        }
                        else {
                            n4 = 0;
                        }
                        int n6 = -1;
                        // Part index 1 also gets a random attachIndex from game.random(7), stored
                        // on the creature and passed to addPart.
                        if (this.selectedPart == 1) {
                            n6 = this.game.random(7);
                            this.creature.attachIndex = n6;
                        }
                        // Sprites for the type and variant are loaded once, before the first copy
                        // is added.
                        if (j == 0) {
                            this.creature.loadPartSprites(1 << this.selectedPart, i);
                        }
                        this.creature.addPart(1 << this.selectedPart, i, n4, n6);
                        // Part 4 copies are mirrored: slot s in the first half pairs with 2 * n2 -
                        // s, and slot 0 pairs with n2. Example with n2 = 4: slot 1 pairs with 7
                        // and slot 0 with 4.
                        if (this.selectedPart == 4) {
                            final int n7 = (n4 == 0) ? n2 : (n2 * 2 - n4);
                            this.creature.addPart(1 << this.selectedPart, i, n7, n6);
                        }
                    }
                    break;
                }
                break;
            }
            case 11: {
                this.creature.sortParts();
                this.loadStep = 0;
                this.loadPartImages();
                this.busy = false;
                break;
            }
        }
        ++this.introStep;
        if (this.introStep > 11) {
            this.introStep = -1;
        }
    }
    
    /**
     * Starts the tooltip slide only when the highlighted item (fillCount + maskCount) has a
     * non-zero text id in indices. The label starts the soft key image's width from the right edge
     * and moves over 1000 ms, at mainFont.maxWidth + 4 px above the bottom, by an amount taken
     * from the text width.
     */
    final void updateTooltip() {
        if (this.menu.indices[this.menu.fillCount + this.menu.maskCount] != 0) {
            int n = this.game.mainFont.charWidth(this.game.texts[this.menu.indices[this.menu.fillCount + this.menu.maskCount]]);
            if (this.menu.pieceCount == 0 || this.menu.pieceCount == 1) {
                n = this.game.mainFont.charWidth(this.game.texts[this.menu.indices[this.menu.fillCount + this.menu.maskCount]]);
            }
            this.tooltipPos = new Tween(Codec.screenWidth - this.game.softKeyImage.getWidth(), Codec.screenHeight - this.game.mainFont.maxWidth - 4);
            this.tooltipPos.moveSmooth(this.game.softKeyImage.getWidth() - n, Codec.screenHeight - this.game.mainFont.maxWidth - 4, 1000);
        }
    }
    
    /**
     * Makes partLayer the current menu. The old menu's cursor is saved into baseIndex and rowCount
     * before it is pushed, the new cursor is reset, soft key codes come from the new menu's
     * spacing and step, and then the item arc and the new and lock marks are rebuilt.
     */
    final void enterMenu(final PartLayer partLayer) {
        this.menu.equals(this.partMenu);
        if (this.menu != null) {
            this.menu.baseIndex = this.menu.fillCount;
            this.menu.rowCount = this.menu.maskCount;
            this.history.push(this.menu);
        }
        this.menu = partLayer;
        this.menu.fillCount = 0;
        this.menu.maskCount = 0;
        this.game.rightKey = this.menu.spacing;
        this.game.leftKey = this.menu.step;
        // Part-type menus start on item 1, past the remove item at 0.
        if (this.menu.pieceCount == 1) {
            this.menuLevel = 3;
            this.menu.fillCount = 1;
            this.menu.maskCount = 0;
        }
        else if (this.menu.equals(this.categoryMenu)) {
            this.menuLevel = 1;
        }
        else {
            this.menuLevel = 2;
        }
        // At most four items get arc positions. The angle step is 2 * n2, with n2 = 32 / count in
        // fixed point, starting at 160 + n2, so the items are centred on angle 192. Example: four
        // items give angles 168, 184, 200 and 216.
        final int min = Math.min(this.menu.slotCount, 4);
        this.slots = new Tween[min];
        final int n = Codec.screenWidth >> 1;
        final int c = Codec.toPixel(this.creature.position.y);
        final int n2 = Codec.toFixed(32) / min;
        int n3 = Codec.toFixed(160) + n2;
        // slots are spread on an arc of radius 125 around the creature
        for (int i = 0; i < min; ++i) {
            this.slots[i] = new Tween(n + Codec.toPixel(Codec.cos(Codec.toPixel(n3)) * 125), c + Codec.toPixel(Codec.sin(Codec.toPixel(n3)) * 125));
            n3 += n2 << 1;
        }
        // In tutorial mode without legs, item 1 gets the new mark and item 2 (the random build,
        // which onMenuResult refuses in tutorial mode) gets the lock mark, and the cursor starts
        // on item 1.
        if (this.menu.equals(this.categoryMenu)) {
            if (this.game.tutorialMode && (this.creature.partMask & 0x100) == 0) {
                for (int j = 0; j < this.menu.visible.length - 1; ++j) {
                    if (j == 1 && (this.creature.partMask & 0x100) == 0) {
                        this.menu.enabled[j] = true;
                    }
                    else if (j == 2) {
                        this.menu.visible[j] = true;
                    }
                }
                this.tutorialActive = true;
                this.holdUntil = this.game.time + 250L;
                this.menu.fillCount = 1;
            }
            else if (this.tutorialActive) {
                this.menu.enabled[1] = true;
            }
        }
        else if (this.menu.equals(this.partMenu)) {
            this.activeMode = 1;
            // Item k stands for part index k - 1, and item 0 is the torso. visible acts as a lock
            // mark here: it is true while unlockedParts[k - 1][0] is 0. enabled carries the new
            // mark from newPartFlags.
            for (int k = 0; k < 11; ++k) {
                if (k > 0 && this.game.newPartFlags[k - 1][0] == 1) {
                    this.menu.enabled[this.menu.firstIndex + k] = true;
                }
                if (k != 0 && this.game.save.unlockedParts[k - 1][0] != 0) {
                    this.menu.visible[this.menu.firstIndex + k] = false;
                }
                else {
                    this.menu.visible[this.menu.firstIndex + k] = true;
                }
                // In tutorial mode item 2 (eyes) is locked and the cursor goes to combined index
                // 9, the legs. Outside tutorial mode item 0, the torso, is unlocked.
                if (this.game.tutorialMode) {
                    this.menu.visible[2] = true;
                    this.menu.fillCount = 3;
                    this.menu.maskCount = 6;
                }
                if (!this.game.tutorialMode) {
                    this.menu.visible[0] = false;
                }
            }
        }
        else if (this.menu.pieceCount == 1) {
            for (int l = 0; l < this.menu.sprite.frameCount; ++l) {
                if (this.game.newPartFlags[this.selectedPart][l + 1] == 1) {
                    this.menu.enabled[this.menu.firstIndex + l] = true;
                }
                if (this.game.save.unlockedParts[this.selectedPart][l + 1] == 0) {
                    this.menu.visible[this.menu.firstIndex + l] = true;
                }
                else {
                    this.menu.visible[this.menu.firstIndex + l] = false;
                }
            }
            this.syncSelection();
        }
        this.updateTooltip();
    }
    
    /**
     * Reacts to a confirmed item of partLayer or to a negative code from the key handling. In the
     * code below, -2 and -3 act as cancel, and -1 and -4 confirm messages, remove a picked part,
     * or (-4) fix a placed part and go on to the next slot. After the per-menu branches, part-type
     * menus get the remove and variant handling, and a final section answers messages and the back
     * item.
     */
    final void onMenuResult(final PartLayer partLayer, int choice) {
        if (partLayer.equals(this.categoryMenu)) {
            // The random build (item 2) is refused in tutorial mode.
            if (this.game.tutorialMode && choice == 2) {
                return;
            }
            if (choice == 0) {
                this.enterMenu(this.colorMenu);
            }
            else if (choice == 1) {
                this.enterMenu(this.partMenu);
                if (this.tutorialStep > -1) {
                    this.showMessageById(181 + this.tutorialStep, 9, 3);
                }
            }
            else if (choice == 2) {
                this.introStep = 0;
                this.advanceAction();
            }
            else if (choice == 3) {
                this.showMessageById(247, 0, 3);
            }
            else if (choice == 4) {
                // Item 4 becomes the -1 code, which the final section answers with text 173 (no
                // legs yet) or 164 (legs present).
                choice = -1;
            }
        }
        else if (partLayer.equals(this.torsoMenu) && choice >= 0 && choice < this.torsoMenu.slotCount - 1) {
            final int n = this.menu.maskCount + this.menu.fillCount;
            final Vector<MapData> vector = new Vector<MapData>();
            final int facing = this.creature.facing;
            this.creature.facing = n;
            for (int i = 0; i < this.creature.parts.size(); ++i) {
                vector.addElement((MapData)this.creature.parts.elementAt(i));
            }
            this.creature.reset(true);
            // re-add the parts, mapping slot indices onto the new torso's slot list
            for (int j = 0; j < vector.size(); ++j) {
                final MapData mapData = vector.elementAt(j);
                // Only part bits 256, 64 and 16 are remapped; other parts are re-added with their
                // old slot.
                if (mapData.type == 256 || mapData.type == 64 || mapData.type == 16) {
                    final int partSlot = PlayerUnit.partSlot(mapData.type);
                    final Vector<byte[]> vector2 = (Vector<byte[]>)this.game.partCatalog[n][partSlot];
                    // For bit 16 parts, the old slot is kept in the same relative place in the
                    // new catalog. The halfway point and the quarter points map to the new halfway
                    // and quarter points, the end stays the same distance from the end, and values
                    // in between keep their offset. For example, with an old size of 8 (n2 = 4)
                    // and a new size of 12, slot 4 becomes 6 and slot 6 becomes 9.
                    if (mapData.type == 16) {
                        final Vector vector3;
                        final int n2 = (vector3 = (Vector)this.game.partCatalog[facing][partSlot]).size() / 2;
                        if (mapData.slot == n2) {
                            mapData.slot = vector2.size() / 2;
                        }
                        else if (mapData.slot > n2) {
                            if (mapData.slot == n2 + n2 / 2) {
                                mapData.slot = vector2.size() / 2 + vector2.size() / 2 / 2;
                            }
                            else if (mapData.slot > n2 + n2 / 2) {
                                mapData.slot = vector2.size() - 1 - (vector3.size() - 1 - mapData.slot);
                            }
                            else {
                                mapData.slot = vector2.size() / 2 + (mapData.slot - n2);
                            }
                        }
                        else if (mapData.slot == n2 / 2) {
                            mapData.slot = vector2.size() / 2 / 2;
                        }
                        else if (mapData.slot > n2 / 2) {
                            mapData.slot = vector2.size() / 2 - 1 - (vector3.size() / 2 - 1 - mapData.slot);
                        }
                        // A bit-16 part whose remapped slot is unusable on the new torso is
                        // dropped.
                        if (vector2.elementAt(mapData.slot)[1] == 0) {
                            continue;
                        }
                    }
                    // Bit 64 and 256 parts belong in the first half of the catalog. One sitting in
                    // the second half moves to slot 0 while partMask has no bit for its type yet;
                    // otherwise it is dropped.
                    if ((mapData.type == 64 || mapData.type == 256) && mapData.slot >= vector2.size() / 2) {
                        if ((this.creature.partMask & mapData.type) == 0) {
                            mapData.slot = 0;
                        }
                        else {
                            continue;
                        }
                    }
                }
                this.creature.addPart(mapData.type, mapData.variant, mapData.slot, mapData.layer);
            }
            this.creature.loadPartSprites(-1, this.creature.facing);
            this.creature.collisionRadius = Math.max(this.game.torsoBody.sheet.widths[0] >> 1, this.game.torsoBody.sheet.heights[0] >> 1);
        }
        else if (partLayer.equals(this.colorMenu)) {
            // Only real colors (not the back item) change the variant, and image reloading starts
            // with busy set.
            if (choice >= 0 && choice < this.colorMenu.slotCount - 1) {
                this.creature.variant = choice;
                this.loadStep = 0;
                this.loadPartImages();
                this.busy = true;
            }
        }
        else if (partLayer.equals(this.partMenu)) {
            // Choice k maps to part index k - 1, and types whose unlock entry 0 is 0 are ignored.
            // Choice 0 opens the torso menu and choice 2 the eyes menu, and both are blocked in
            // tutorial mode.
            this.selectedPart = choice - 1;
            if (choice > 0 && choice <= 10 && this.game.save.unlockedParts[this.selectedPart][0] == 0) {
                return;
            }
            if (choice == 0) {
                if (!this.game.tutorialMode) {
                    this.enterMenu(this.torsoMenu);
                }
            }
            else if (choice == 9) {
                this.enterMenu(this.legsMenu);
                if (this.tutorialStep > -1) {
                    this.showMessageById(181 + this.tutorialStep, 9, 3);
                }
            }
            else if (choice == 7) {
                this.enterMenu(this.armsMenu);
            }
            else if (choice == 2) {
                if (!this.game.tutorialMode) {
                    this.enterMenu(this.eyesMenu);
                }
            }
            else if (choice == 10) {
                this.enterMenu(this.tailsMenu);
            }
            else if (choice == 8) {
                this.enterMenu(this.shellsMenu);
            }
            else if (choice == 5) {
                this.enterMenu(this.pointyMenu);
            }
            else if (choice == 4) {
                this.enterMenu(this.mouthsMenu);
            }
            else if (choice == 6) {
                this.enterMenu(this.scalesMenu);
            }
            else if (choice == 1) {
                this.enterMenu(this.hornsMenu);
            }
            else if (choice == 3) {
                this.enterMenu(this.earsMenu);
            }
            // Outside the tutorial, entering a part-type menu slides the tray in when item 1 is
            // unlocked; when item 1 is locked, the tray is sent back to the right edge.
            if (choice > 0 && choice <= 10 && this.tutorialStep == -1) {
                if (!this.menu.visible[this.menu.fillCount]) {
                    this.slideTray(true);
                }
                if (this.menu.visible[1]) {
                    this.slideTarget.animateTo(Codec.screenWidth, Codec.toPixel(this.slideTarget.y), 250L, this.game.time);
                }
                return;
            }
            // Negative codes while picking: -1 and -4 remove the picked part, and -2 and -3 just
            // end picking.
            if (this.pickingItem) {
                if (choice == -1 || choice == -4) {
                    this.removeSelectedPart();
                    this.pickingItem = false;
                    this.creature.deadline = -1L;
                    return;
                }
                if (choice == -2 || choice == -3) {
                    this.pickingItem = false;
                    this.creature.deadline = -1L;
                    return;
                }
            }
        }
        if (partLayer.pieceCount == 1) {
            // Item 0 picks the first part of this type for removal: pickingItem is set, the
            // creature's deadline is put 250 ms ahead, and the part is selected. Nothing happens
            // when the creature has no parts or none of this type.
            if (choice == 0) {
                if (this.creature.parts.size() == 0) {
                    return;
                }
                this.selectedItem = this.creature.indexOfPart(1 << this.selectedPart);
                if (this.selectedItem > -1) {
                    this.pickingItem = true;
                    this.creature.deadline = this.game.time + 250L;
                    this.creature.selectedIndex = this.selectedItem;
                    this.selectedComponent = (MapData)this.creature.parts.elementAt(this.selectedItem);
                    this.cursorBox.reset();
                }
            }
            else {
                // An unlocked variant item (1 to slotCount - 2) sets pendingIndex to the
                // zero-based variant. Example: item 2 gives pendingIndex 1. While a placement is
                // already running, the choice is ignored.
                if (choice >= 0 && choice < this.menu.slotCount - 1 && this.game.save.unlockedParts[this.selectedPart][choice] != 0) {
                    this.pendingIndex = choice - 1;
                    if (!this.placing) {
                        // The chosen variant loses its new mark, in the menu and in newPartFlags.
                        this.menu.enabled[this.menu.fillCount + this.menu.maskCount] = false;
                        this.game.newPartFlags[this.selectedPart][choice] = 0;
                        PartLayer partLayer2 = this.menu;
                        // clear the "new" marks up the menu history while no sibling is still marked
                        for (int i = 0; i < this.history.size() - 1; ++i) {
                            if (partLayer2.enabled != null) {
                                boolean b = false;
                                for (int k = 0; k < partLayer2.enabled.length; ++k) {
                                    if (partLayer2.enabled[k]) {
                                        b = true;
                                        break;
                                    }
                                }
                                if (b) {
                                    break;
                                }
                                partLayer2 = (PartLayer)this.history.elementAt(this.history.size() - 1 - i);
                                if (partLayer2.enabled != null) {
                                    this.game.newPartFlags[this.selectedPart][0] = 0;
                                    partLayer2.enabled[partLayer2.fillCount + partLayer2.maskCount] = false;
                                }
                            }
                        }
                        this.tutorialActive = false;
                        // A variant that grants a different pose than the creature already has
                        // needs confirmation first. Text 248, formatted with game.getLabel(), is
                        // shown, and confirming it in the final section removes the old pose's
                        // parts before placing. Pairs: part 8 variant 2 for pose 2, part 5 variant
                        // 0 for pose 0, part 1 variant 2 for pose 3, part 7 variant 1 for pose 1.
                        if (this.creature.pose > -1 && ((this.selectedPart == 8 && this.pendingIndex == 2 && this.creature.pose != 2) || (this.selectedPart == 5 && this.pendingIndex == 0 && this.creature.pose != 0) || (this.selectedPart == 1 && this.pendingIndex == 2 && this.creature.pose != 3) || (this.selectedPart == 7 && this.pendingIndex == 1 && this.creature.pose != 1))) {
                            final String string = this.game.getLabel();
                            this.pendingAction = 248;
                            this.showMessage(Codec.format(this.game.texts[248], string), 0, 3);
                            return;
                        }
                        this.placePart();
                        return;
                    }
                    return;
                }
                else if (this.pickingItem) {
                    // -4 removes the picked part and moves the pick to the next part of the same
                    // type, ending picking when none is left; any other code ends picking, and -2
                    // and -3 stop there.
                    if (choice == -4) {
                        this.removeSelectedPart();
                        if (this.selectedItem > -1) {
                            this.creature.deadline = this.game.time + 250L;
                            this.creature.selectedIndex = this.selectedItem;
                            this.selectedComponent = (MapData)this.creature.parts.elementAt(this.selectedItem);
                            return;
                        }
                        this.pickingItem = false;
                        this.creature.deadline = -1L;
                        return;
                    }
                    else {
                        this.pickingItem = false;
                        this.creature.deadline = -1L;
                        if (choice == -2 || choice == -3) {
                            return;
                        }
                    }
                }
                if (this.placing && choice < 0) {
                    // -1 or -4 on a tutorial message with skipToggle set dismisses it and sets
                    // soft keys 4 and 8. tutorialStep then moves on, and going past 5 turns the
                    // tutorial off at -1.
                    if ((choice == -4 || choice == -1) && this.skipToggle && this.messageShown) {
                        this.messageShown = false;
                        this.game.leftKey = 4;
                        this.game.rightKey = 8;
                        if (this.skipToggle && this.tutorialStep > -1) {
                            this.skipToggle = false;
                            if (++this.tutorialStep > 5) {
                                this.tutorialStep = -1;
                            }
                            return;
                        }
                    }
                    else if (choice == -4 && !this.messageShown) {
                        // -4 without a message fixes the current part: its attach animation starts
                        // (frames 2 and 3 for tail and mouth, frame 2 in the slot's socket for
                        // legs and arms). Then the next usable slot is searched, and a new copy
                        // goes there for every part except index 5. With no slot left, or for
                        // index 5, placing ends.
                        final int selectedPart = this.selectedPart;
                        final int nextSlot = this.nextSlot;
                        if (1 << selectedPart == 512) {
                            this.creature.tailSprite.frames[2].start();
                            this.creature.tailSprite.frames[3].start();
                        }
                        else if (1 << selectedPart == 8) {
                            this.game.mouthSprite.frames[2].start();
                            this.game.mouthSprite.frames[3].start();
                        }
                        else if (1 << selectedPart == 256) {
                            this.creature.legSpritesAlt[nextSlot].current = this.creature.legSpritesAlt[nextSlot].frames[2];
                            this.creature.legSprites[nextSlot].current = this.creature.legSprites[nextSlot].frames[2];
                            this.creature.legSpritesAlt[nextSlot].frames[2].start();
                            this.creature.legSprites[nextSlot].frames[2].start();
                        }
                        else if (1 << selectedPart == 64) {
                            this.creature.armSpritesAlt[nextSlot].frames[2].start();
                            this.creature.armSprites[nextSlot].frames[2].start();
                        }
                        this.nextSlot = this.findNextSlot(true);
                        if (this.nextSlot > -1 && this.selectedPart != 5) {
                            if (this.selectedPart == 8) {
                                // Leg sprites in the new socket switch to frame 4.
                                this.creature.legSpritesAlt[this.nextSlot].current = this.creature.legSpritesAlt[this.nextSlot].frames[4];
                                this.creature.legSprites[this.nextSlot].current = this.creature.legSprites[this.nextSlot].frames[4];
                            }
                            this.creature.addPart(1 << this.selectedPart, this.pendingIndex, this.nextSlot);
                            this.creature.sortParts();
                            // Parts of one type start at indexOfPart and span countPart entries,
                            // so the last one is selected. Example: a start of 3 and a count of 2
                            // select index 4.
                            final int indexOfPart = this.creature.indexOfPart(1 << this.selectedPart);
                            final int n4 = indexOfPart + (this.creature.countPart(1 << this.selectedPart) - 1);
                            this.selectedComponent = (MapData)this.creature.parts.elementAt(n4);
                            this.creature.selectedIndex = n4;
                            if (this.tutorialStep > -1) {
                                this.showMessageById(181 + this.tutorialStep, 9, 3);
                            }
                        }
                        else {
                            this.placing = false;
                            this.creature.deadline = -1L;
                        }
                        this.syncSelection();
                        this.creature.recalcStats();
                        return;
                    }
                    else if (!this.messageShown && (choice == -2 || choice == -3)) {
                        this.selectedItem = this.creature.selectedIndex;
                        if (1 << this.selectedPart != 2 || (1 << this.selectedPart == 2 && this.savedSlot == -1)) {
                            this.removeSelectedPart();
                            this.placing = false;
                            this.creature.deadline = -1L;
                            return;
                        }
                        final MapData mapData2 = (MapData)this.creature.parts.elementAt(this.selectedItem);
                        if (mapData2.variant == 2) {
                            this.creature.pose = -1;
                        }
                        mapData2.variant = this.savedSlot;
                        this.creature.attachIndex = this.savedColor;
                        this.creature.loadPartSprites(mapData2.type, mapData2.variant);
                        this.setPartSlot(mapData2.type, mapData2.variant);
                        this.savedSlot = -1;
                        this.creature.recalcStats();
                        this.syncSelection();
                        this.placing = false;
                        this.creature.deadline = -1L;
                        return;
                    }
                }
            }
        }
        // From here choice is not a cancel code and not the back item; confirm codes while a
        // message is open go to the message handling, and other values only act on -1.
        if (choice != -2 && choice != -3 && choice != this.menu.slotCount - 1) {
            if ((choice != -4 && choice != -1) || !this.messageShown) {
                // -1 cancels a running placement the same way as -2 and -3 above, then prompts
                // with 173 when the creature has no legs and 164 when it does.
                if (choice == -1) {
                    if (this.placing) {
                        this.selectedItem = this.creature.selectedIndex;
                        if (1 << this.selectedPart != 2 || (1 << this.selectedPart == 2 && this.savedSlot == -1)) {
                            this.removeSelectedPart();
                        }
                        else {
                            final MapData mapData3 = (MapData)this.creature.parts.elementAt(this.selectedItem);
                            if (mapData3.variant == 2) {
                                this.creature.pose = -1;
                            }
                            mapData3.variant = this.savedSlot;
                            this.creature.attachIndex = this.savedColor;
                            this.creature.loadPartSprites(mapData3.type, mapData3.variant);
                            this.setPartSlot(mapData3.type, mapData3.variant);
                            this.savedSlot = -1;
                            this.creature.recalcStats();
                            this.syncSelection();
                        }
                        this.placing = false;
                        this.creature.deadline = -1L;
                    }
                    if ((this.creature.partMask & 0x100) == 0) {
                        this.showMessageById(173, 9, 3);
                    }
                    else {
                        this.showMessageById(164, 0, 3);
                    }
                    return;
                }
            }
            else {
                // Confirming a tutorial prompt moves the tutorial on; on reaching step 3 the tray
                // slides in and secondDeadline is set 500 ms ahead.
                if (this.messageShown && this.tutorialStep > -1 && this.skipToggle) {
                    this.skipToggle = false;
                    if (++this.tutorialStep > 5) {
                        this.tutorialStep = -1;
                    }
                    if (this.tutorialStep == 3) {
                        this.slideTray(true);
                        this.secondDeadline = this.game.time + 500L;
                    }
                }
                else if (this.pendingAction == 247) {
                    this.openingStep = 0;
                    this.advanceOpening();
                }
                else if (this.pendingAction == 223) {
                    // The slot search restarts from the selected part's own slot.
                    this.nextSlot = ((MapData)this.creature.parts.elementAt(this.creature.selectedIndex)).slot;
                }
                else if (this.pendingAction == 248) {
                    final int pose = this.creature.pose;
                    final int selectedPart2 = this.selectedPart;
                    switch (pose) {
                        case 0: {
                            this.selectedPart = 5;
                            break;
                        }
                        case 1: {
                            this.selectedPart = 7;
                            break;
                        }
                        case 2: {
                            this.selectedPart = 8;
                            break;
                        }
                        case 3: {
                            this.selectedPart = 1;
                            break;
                        }
                    }
                    this.creature.selectedIndex = -1;
                    this.holdUntil = -1L;
                    do {
                        this.selectedItem = this.creature.indexOfPart(1 << this.selectedPart);
                        if (this.selectedItem <= -1) {
                            break;
                        }
                        this.removeSelectedPart();
                    } while (this.creature.countPart(1 << this.selectedPart) > 0);
                    this.selectedPart = selectedPart2;
                    this.placePart();
                }
                else if (this.messageShown && (this.creature.partMask & 0x100) == 0) {
                    if (this.tutorialStep == -1) {
                        if (this.placing) {
                            this.placing = false;
                            this.creature.deadline = -1L;
                        }
                        this.selectedPart = 8;
                        if (!this.menu.equals(this.categoryMenu)) {
                            this.returnToMenu(this.categoryMenu);
                        }
                        this.enterMenu(this.partMenu);
                        this.enterMenu(this.legsMenu);
                        this.messageShown = false;
                        this.slideTray(true);
                        return;
                    }
                }
                else {
                    // Any other confirmation, such as text 164 with legs present, finishes
                    // editing: stats are recalculated, the save is cleared and the creature stored
                    // into it, and gameState becomes 3.
                    this.game.gameState = 3;
                    this.creature.recalcStats();
                    this.game.save.clear();
                    this.game.save.storeCreature(this.creature);
                    this.creature.resetState(false);
                    this.creature.sortParts();
                }
                if (this.messageShown) {
                    this.messageShown = false;
                    this.game.leftKey = this.savedCp;
                    this.game.rightKey = this.savedCo;
                }
            }
            return;
        }
        // Back or cancel while a message is open closes only the 164, 247 and 248 messages;
        // tutorial prompts stay up.
        if (this.messageShown) {
            if (this.pendingAction == 164 || this.pendingAction == 247 || this.pendingAction == 248) {
                this.messageShown = false;
                this.game.leftKey = this.savedCp;
                this.game.rightKey = this.savedCo;
            }
            return;
        }
        if (this.menu.step == 9) {
            return;
        }
        // Back from the category menu returns to the main menu at its last selection, with
        // gameState 1.
        if (this.menu.equals(this.categoryMenu) && !this.messageShown) {
            this.game.mainMenu.select(this.game.mainMenu.lastSelection);
            this.game.mainMenu.open();
            this.game.gameState = 1;
            return;
        }
        // A part-type menu does not call goBack here: it sets closing, moves the creature back to
        // the centre and slides the tray out.
        if (this.menu.pieceCount == 1) {
            this.closing = true;
            this.creature.position.animateTo(Codec.screenWidth >> 1, 180, 250L, this.game.time);
            this.slideTray(false);
        }
        else {
            this.goBack();
        }
        // The tutorial follows the menu now shown: level 1 gives step 0, level 2 step 1 and level
        // 3 step 2, and that step's prompt is shown again.
        if (this.tutorialStep > -1) {
            final int menuLevel = this.menuLevel;
            switch (menuLevel) {
                case 1: {
                    this.tutorialStep = 0;
                    break;
                }
                case 2: {
                    this.tutorialStep = 1;
                    break;
                }
                case 3: {
                    this.tutorialStep = 2;
                    break;
                }
            }
            this.showMessageById(181 + this.tutorialStep, 9, 3);
        }
    }
    
    /**
     * Calls goBack until partLayer is the current menu; partLayer must be current or somewhere in
     * history, or the loop never ends.
     */
    private void returnToMenu(final PartLayer partLayer) {
        if (this.menu.equals(partLayer)) {
            return;
        }
        while (!this.menu.equals(partLayer)) {
            this.goBack();
        }
    }
    
    final void goBack() {
        // enterMenu re-enters the previous menu (resetting its cursor and rebuilding its arc), the
        // entry it pushed for the menu being left is dropped, and then the cursor saved when
        // leaving is restored.
        if (this.history.size() > 0) {
            this.enterMenu((PartLayer)this.history.pop());
            // enterMenu pushed the menu being left again
            this.history.pop();
            if (this.menu != null) {
                this.menu.fillCount = this.menu.baseIndex;
                this.menu.maskCount = this.menu.rowCount;
            }
        }
        // Back at the category menu with no legs and the tutorial off, prompt 173 is shown.
        if (this.menu.equals(this.categoryMenu) && (this.creature.partMask & 0x100) == 0 && this.tutorialStep == -1) {
            this.showMessageById(173, 9, 3);
        }
    }
    
    /**
     * Takes creature part selectedItem out of the list, marking it with 1 in index 1 of its tables
     * first. Then it moves the selection to another part of the same type, wrapping to the first
     * one. When none are left, it clears the type's bit from partMask and its partOffsets entry.
     * It also ends the pose if the removed part was the pose-giving variant. Does nothing when the
     * creature has no parts.
     */
    private void removeSelectedPart() {
        if (this.creature.parts.size() > 0) {
            final MapData mapData = (MapData)this.creature.parts.elementAt(this.selectedItem);
            mapData.cells[1] = 1;
            mapData.rowTable[1] = 1;
            mapData.colTable[1] = 1;
            mapData.tileTable[1] = 1;
            this.creature.parts.removeElementAt(this.selectedItem);
            final int indexOfPart = this.creature.indexOfPart(1 << this.selectedPart);
            final int n = indexOfPart + this.creature.countPart(1 << this.selectedPart);
            // After removal, selectedItem points at the following part. Past this type's range it
            // wraps to the type's first index, which is -1 when none remain. Example: a type at 2
            // to 4 with index 4 removed leaves 2 to 3, so n is 4 and selection goes to 2.
            if (this.selectedItem >= n) {
                this.selectedItem = indexOfPart;
            }
            if (this.selectedItem > -1) {
                this.creature.selectedIndex = this.selectedItem;
                this.selectedComponent = (MapData)this.creature.parts.elementAt(this.selectedItem);
            }
            else {
                this.creature.partMask &= ~(1 << this.selectedPart);
                this.creature.partOffsets[this.selectedPart] = -1;
                if ((mapData.type == 256 && mapData.variant == 2 && (this.creature.partMask & 0x100) == 0) || (mapData.type == 32 && mapData.variant == 0 && (this.creature.partMask & 0x20) == 0) || (mapData.type == 2 && mapData.variant == 2 && (this.creature.partMask & 0x2) == 0) || (mapData.type == 128 && mapData.variant == 1 && (this.creature.partMask & 0x80) == 0)) {
                    this.creature.pose = -1;
                }
            }
            this.creature.recalcStats();
            this.syncSelection();
        }
    }
    
    /**
     * Returns nextSlot when its catalog entry is usable (byte 1 non-zero). Otherwise it walks
     * forward (b true) or backward, wrapping, to the first usable slot. It returns -1 when
     * nextSlot is -1 or none of the n2 slots is usable. Part bits 256, 64, 1 and 4 search only the
     * first half of their catalog.
     */
    final int findNextSlot(boolean b) {
        int nextSlot = this.nextSlot;
        if (nextSlot == -1) {
            return -1;
        }
        byte[] array = ((Vector<byte[]>)this.game.partCatalog[this.creature.facing][PlayerUnit.partSlot(1 << this.selectedPart)]).elementAt(nextSlot);
        int n = 0;
        final int size = ((Vector<byte[]>)this.game.partCatalog[this.creature.facing][PlayerUnit.partSlot(1 << this.selectedPart)]).size();
        int n2 = size;
        if (1 << this.selectedPart == 256 || 1 << this.selectedPart == 64 || 1 << this.selectedPart == 1 || 1 << this.selectedPart == 4) {
            n2 = size / 2;
        }
        if (b) {
            while (array[1] == 0 && n < n2 - 1) {
                ++n;
                if (++nextSlot >= n2) {
                    nextSlot = 0;
                }
                array = ((Vector<byte[]>)this.game.partCatalog[this.creature.facing][PlayerUnit.partSlot(1 << this.selectedPart)]).elementAt(nextSlot);
            }
            // n counts the steps taken. The extra step makes n reach n2 only when the last slot
            // checked is unusable too, and n == n2 signals -1. Example: n2 = 4 with all slots
            // unusable walks to n = 3, then n = 4 returns -1. With n2 = 1 and an unusable slot, n
            // becomes 1.
            if (array[1] == 0 && n >= n2 - 1) {
                ++n;
            }
        }
        else {
            while (array[1] == 0 && n < n2 - 1) {
                ++n;
                if (--nextSlot < 0) {
                    nextSlot = n2 - 1;
                }
                array = ((Vector<byte[]>)this.game.partCatalog[this.creature.facing][PlayerUnit.partSlot(1 << this.selectedPart)]).elementAt(nextSlot);
            }
            if (array[1] == 0 && n >= n2 - 1) {
                ++n;
            }
        }
        if (n == n2) {
            return -1;
        }
        return nextSlot;
    }
    
    /**
     * Stores variant n2 in partOffsets at the bit position of part bit n (1 to index 0, 2 to 1, up
     * to 512 to 9). loadPartImages builds image names from these entries.
     */
    private void setPartSlot(final int n, final int n2) {
        if (MenuCanvas.integrityOk0()) {
            return;
        }
        int slot = -1;
        switch (n) {
            case 1: {
                slot = 0;
                break;
            }
            case 2: {
                slot = 1;
                break;
            }
            case 4: {
                slot = 2;
                break;
            }
            case 8: {
                slot = 3;
                break;
            }
            case 16: {
                slot = 4;
                break;
            }
            case 32: {
                slot = 5;
                break;
            }
            case 64: {
                slot = 6;
                break;
            }
            case 128: {
                slot = 7;
                break;
            }
            case 256: {
                slot = 8;
                break;
            }
            case 512: {
                slot = 9;
                break;
            }
        }
        this.creature.partOffsets[slot] = n2;
    }
    
    /**
     * Wraps s to the text box width (screen width minus 22 px) and sizes the box as the wrapped
     * text plus two mainFont.maxWidth margins, capped at the screen height less 4 px and two soft
     * key heights. Soft keys n and n2 replace the current ones, which are saved for dismissal.
     */
    private void showMessage(final String s, final int n, final int n2) {
        this.scrollRemain = (this.scrollOffset = (this.lineCount = (this.textStart = 0)));
        this.message = s;
        final char[] wrapChars = this.game.mainFont.wrapChars(this.message, Codec.screenWidth - 8 - 10 - 4);
        this.message = new String(wrapChars);
        this.textHeight = this.game.mainFont.measure(wrapChars) + (this.game.mainFont.maxWidth << 1);
        if (this.textHeight > Codec.screenHeight - 4 - (this.game.softKeyImage.getHeight() << 1)) {
            // too tall: wrap narrower to leave room for a scroll bar
            this.textHeight = Codec.screenHeight - 4 - (this.game.softKeyImage.getHeight() << 1);
            // Example: with a 200 px cap, textBox.level 20 and 10 px lines, scrollOffset is 18,
            // and scrollRemain is the narrower wrap's line count minus 18.
            this.scrollOffset = (this.textHeight - this.textBox.level) / this.game.mainFont.lineHeight;
            final char[] wrapChars2 = this.game.mainFont.wrapChars(s, Codec.screenWidth - 8 - 10 - 4 - 4 - 2);
            this.message = new String(wrapChars2);
            this.lineCount = this.game.mainFont.measure(wrapChars2) / this.game.mainFont.lineHeight;
            this.scrollRemain = this.lineCount - this.scrollOffset;
        }
        this.messageShown = true;
        this.savedCp = this.game.leftKey;
        this.game.leftKey = n;
        this.savedCo = this.game.rightKey;
        this.game.rightKey = n2;
        this.textBox.reset();
    }
    
    /**
     * Records the id in pendingAction, which decides what confirming does, and shows the text with
     * left soft key n and right soft key 3.
     */
    final void showMessageById(final int pendingAction, final int n, final int n2) {
        // Texts 181 to 186 are the tutorial prompts (181 + tutorialStep); all but 184 are moved
        // past on confirmation through skipToggle.
        if (pendingAction >= 181 && pendingAction <= 186) {
            if (pendingAction == 184) {
                this.skipToggle = false;
            }
            else {
                this.skipToggle = true;
            }
        }
        this.pendingAction = pendingAction;
        this.showMessage(this.game.texts[pendingAction], n, 3);
    }
    
    /**
     * Loads one group of part images per call, in the creature's color. The file name comes from
     * the type's partOffsets entry, or from facing for the torso, and the palette id is a base
     * plus creature.variant. Groups: 0 legs, 1 arms, 2 tail, 3 mouth, 4 scales (r and c), 5 ears,
     * 6 torso. Example: partOffsets[8] 1 and variant 2 load "player_1_r_leg" with palette 29.
     * Groups without a sprite are skipped, and load errors keep the old image.
     */
    final void loadPartImages() {
        switch (this.loadStep) {
            case 0: {
                if (this.creature.legSprites[0] != null) {
                    // Each of the three leg sockets, in both its animations, gets the same image.
                    for (int i = 0; i < 3; ++i) {
                        try {
                            final String string = "player_";
                            final String string2 = string + Integer.toString(this.creature.partOffsets[8]) + "_r_leg";
                            final Image a = Codec.loadImage(string2, this.game.paletteFor(27 + this.creature.variant));
                            this.creature.legSprites[i].sheet.image = a;
                            this.creature.legSpritesAlt[i].sheet.image = a;
                        }
                        catch (Exception ex) {}
                    }
                }
                break;
            }
            case 1: {
                if (this.creature.armSprites[0] != null) {
                    for (int j = 0; j < 3; ++j) {
                        try {
                            final String string3 = "player_";
                            final String string4 = string3 + Integer.toString(this.creature.partOffsets[6]) + "_r_arm";
                            final Image a2 = Codec.loadImage(string4, this.game.paletteFor(32 + this.creature.variant));
                            this.creature.armSprites[j].sheet.image = a2;
                            this.creature.armSpritesAlt[j].sheet.image = a2;
                        }
                        catch (Exception ex2) {}
                    }
                }
                break;
            }
            case 2: {
                if (this.creature.tailSprite != null) {
                    try {
                        final String string5 = "player_";
                        final String string6 = string5 + Integer.toString(this.creature.partOffsets[9]) + "_tail";
                        this.creature.tailSprite.sheet.image = Codec.loadImage(string6, this.game.paletteFor(37 + this.creature.variant));
                    }
                    catch (Exception ex3) {}
                }
                break;
            }
            case 3: {
                if (this.game.mouthSprite != null) {
                    try {
                        final String string7 = "player_";
                        final String string8 = string7 + Integer.toString(this.creature.partOffsets[3]) + "_mouth";
                        this.game.mouthSprite.sheet.image = Codec.loadImage(string8, this.game.paletteFor(52 + this.creature.variant));
                    }
                    catch (Exception ex4) {}
                }
                break;
            }
            case 4: {
                if (this.game.scaleSprite != null) {
                    try {
                        final String string9 = "player_";
                        final String string10 = string9 + Integer.toString(this.creature.partOffsets[5]) + "_r_scale";
                        final Image a3 = Codec.loadImage(string10, this.game.paletteFor(42 + this.creature.variant));
                        this.game.scaleSprite.sheet.image = a3;
                        final String string11 = "player_";
                        final String string12 = string11 + Integer.toString(this.creature.partOffsets[5]) + "_c_scale";
                        final Image a4 = Codec.loadImage(string12, this.game.paletteFor(42 + this.creature.variant));
                        this.game.cScaleSprite.sheet.image = a4;
                    }
                    catch (Exception ex5) {}
                }
                break;
            }
            case 5: {
                if (this.game.earSprite != null) {
                    try {
                        final String string13 = "player_";
                        final String string14 = string13 + Integer.toString(this.creature.partOffsets[2]) + "_r_ear";
                        this.game.earSprite.sheet.image = Codec.loadImage(string14, this.game.paletteFor(47 + this.creature.variant));
                    }
                    catch (Exception ex6) {}
                }
                break;
            }
            case 6: {
                try {
                    final String string15 = "player_";
                    final String string16 = string15 + Integer.toString(this.creature.facing) + "_torso";
                    this.game.torsoBody.sheet.image = Codec.loadImage(string16, this.game.paletteFor(57 + this.creature.variant));
                }
                catch (Exception ex7) {}
                break;
            }
        }
        // After group 6 the sequence ends: loadStep becomes -1 and busy is cleared.
        ++this.loadStep;
        if (this.loadStep > 6) {
            this.loadStep = -1;
            this.busy = false;
        }
    }
    
    /**
     * Marks the variant of the first part of type selectedPart as active in the current menu, at
     * item variant + 1 since item 0 is remove; -1 when the creature has no part of this type.
     */
    private void syncSelection() {
        if ((this.creature.partMask & 1 << this.selectedPart) != 0) {
            final MapData mapData = (MapData)this.creature.parts.elementAt(this.creature.indexOfPart(1 << this.selectedPart));
            this.menu.activeIndex = mapData.variant + 1;
        }
        else {
            this.menu.activeIndex = -1;
        }
    }
    
    /**
     * Starts placing variant pendingIndex of selectedPart. Existing parts of the type are all
     * switched to the variant under the cursor first, and a pose they granted is cleared. A new
     * copy is then added at slot 0 or the first usable slot, selected and highlighted for 250 ms.
     * With no usable slot, placing ends, but the sprites still load.
     */
    private void placePart() {
        if (MenuCanvas.integrityOk1()) {
            return;
        }
        this.nextSlot = 0;
        if ((this.creature.partMask & 1 << this.selectedPart) != 0) {
            if ((this.selectedPart == 8 && this.creature.pose == 2) || (this.selectedPart == 5 && this.creature.pose == 0) || (this.selectedPart == 1 && this.creature.pose == 3) || (this.selectedPart == 7 && this.creature.pose == 1)) {
                this.creature.pose = -1;
            }
            for (int i = 0; i < this.creature.parts.size(); ++i) {
                final MapData mapData = (MapData)this.creature.parts.elementAt(i);
                if (mapData.type == 1 << this.selectedPart) {
                    // For the bit-2 part the old variant and attachIndex are saved, so that
                    // cancelling restores them instead of removing the part.
                    if (1 << this.selectedPart == 2) {
                        this.savedSlot = mapData.variant;
                        this.savedColor = this.creature.attachIndex;
                    }
                    // The cursor item minus the remove item at 0 gives the variant.
                    mapData.variant = this.menu.maskCount + this.menu.fillCount - 1;
                    this.creature.loadPartSprites(mapData.type, mapData.variant);
                    this.setPartSlot(mapData.type, mapData.variant);
                    this.creature.applyPose(mapData.type, mapData.variant);
                    this.creature.recalcStats();
                }
            }
        }
        this.placing = true;
        this.cursorBox.reset();
        // The bit-2 part (index 1) is single: when it already exists it was switched above, so it
        // is only selected and no copy is added.
        if (this.selectedPart == 1 && (this.creature.partMask & 0x2) != 0) {
            for (int j = 0; j < this.creature.parts.size(); ++j) {
                final MapData selectedComponent = (MapData)this.creature.parts.elementAt(j);
                if (selectedComponent.type == 2) {
                    this.selectedComponent = selectedComponent;
                    this.creature.deadline = this.game.time + 250L;
                    this.creature.selectedIndex = this.creature.indexOfPart(1 << this.selectedPart);
                    this.syncSelection();
                    return;
                }
            }
        }
        if (this.selectedPart == 1) {
            this.nextSlot = 0;
        }
        else {
            this.nextSlot = this.findNextSlot(true);
            if (this.nextSlot == -1) {
                this.placing = false;
            }
        }
        if (this.nextSlot > -1) {
            if ((this.creature.partMask & 0x100) != 0 && this.selectedPart == 8) {
                this.creature.legSpritesAlt[this.nextSlot].current = this.creature.legSpritesAlt[this.nextSlot].frames[4];
                this.creature.legSprites[this.nextSlot].current = this.creature.legSprites[this.nextSlot].frames[4];
            }
            this.creature.loadPartSprites(1 << this.selectedPart, this.pendingIndex);
            this.creature.addPart(1 << this.selectedPart, this.pendingIndex, this.nextSlot);
            this.creature.sortParts();
            final int indexOfPart = this.creature.indexOfPart(1 << this.selectedPart);
            final int n = indexOfPart + (this.creature.countPart(1 << this.selectedPart) - 1);
            this.selectedComponent = (MapData)this.creature.parts.elementAt(n);
            this.setPartSlot(1 << this.selectedPart, this.pendingIndex);
            this.syncSelection();
            if (this.tutorialStep > -1) {
                this.showMessageById(181 + this.tutorialStep, 9, 3);
            }
            this.creature.deadline = this.game.time + 250L;
            if (n > -1) {
                this.creature.selectedIndex = n;
            }
            else {
                this.creature.selectedIndex = this.creature.parts.size() - 1;
            }
        }
        else {
            this.creature.loadPartSprites(1 << this.selectedPart, this.pendingIndex);
            this.syncSelection();
        }
    }
    
    /**
     * Builds the five text ids of a part-type menu: 178 first, 177 last, and for variants 1 to 3
     * either n + variant - 1 when unlocked or 251 when locked. Example: n 61 with variant 2 locked
     * gives {178, 61, 251, 63, 177}.
     */
    private int[] makeSlotIds(final int n, final int n2) {
        final int[] array = new int[5];
        array[0] = 178;
        array[4] = 177;
        for (int i = 1; i < 4; ++i) {
            if (this.game.save.unlockedParts[n2][i] == 0) {
                array[i] = 251;
            }
            else {
                array[i] = n + (i - 1);
            }
        }
        return array;
    }
    
    /**
     * Same layout for tooltip ids, with 0 at both ends (updateTooltip shows nothing for 0) and 252
     * for locked variants.
     */
    private int[] makeEmptySlotIds(final int n, final int n2) {
        final int[] array = new int[5];
        array[0] = 0;
        array[4] = 0;
        for (int i = 1; i < 4; ++i) {
            if (this.game.save.unlockedParts[n2][i] == 0) {
                array[i] = 252;
            }
            else {
                array[i] = n + (i - 1);
            }
        }
        return array;
    }
    
    /**
     * Opening moves the creature left so its platform sits 6 px from the screen edge, and slides a
     * new tray from the right edge to trayX at trayStartY over 250 ms. Closing slides the current
     * tray back to the right edge at its present height.
     */
    final void slideTray(final boolean b) {
        if (b) {
            this.creature.position.animateTo(6 + (this.platformImage.getWidth() >> 1), 180, 250L, this.game.time);
            this.slideTarget = new Tween(Codec.screenWidth, this.trayStartY);
            this.slideTarget.animateTo(this.trayX, this.trayStartY, 250L, this.game.time);
        }
        else {
            this.slideTarget.animateTo(Codec.screenWidth, Codec.toPixel(this.slideTarget.y), 250L, this.game.time);
        }
    }
}
