/*
 * Plays levels through the same key presses a player makes and checks gates, rewards, damage
 * spots, gold-locked gates, death and the HUD. The helpers work together: in switches level the
 * way the game does, and hold faces a direction and keeps its key down until a condition holds.
 * charge presses the action key once the cooldown is over, and spot finds a map object by the kind
 * in values[10].
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Playing the levels: gates, rewards, damage spots, gold-locked gates, death and the HUD. */
public class LevelPlayTest extends Emulator {

    /** Arranges play in level n at its start, through the game's own level change. */
    static Codec in(int n) throws Exception {
        // Setting previousLevel, currentLevel and levelChanged asks the game to change level, and
        // it clears levelChanged when done. play(game, 100) then lets the new level run briefly.
        Codec game = playing();
        game.previousLevel = game.currentLevel;
        game.currentLevel = n;
        game.levelChanged = true;
        waitFor("level " + n, () -> !game.levelChanged);
        play(game, 100);
        return game;
    }

    /** Faces the way of a direction key (arranged, so the walk goes straight), holds it until done. */
    static void hold(Codec game, int action, String what, java.util.concurrent.Callable<Boolean> done) throws Exception {
        // The four directions map to headings 0, 64, 128 and 192, quarter turns of 256. Setting
        // desiredHeading as well keeps the creature from turning during the walk.
        game.player.heading = game.player.desiredHeading = action == Canvas.UP ? 192 : action == Canvas.DOWN ? 64 : action == Canvas.LEFT ? 128 : 0;
        int key = game.getKeyCode(action);
        game.keyPressed(key);
        try {
            waitFor(what, done);
        } finally {
            game.keyReleased(key);
        }
    }

    static SpriteState spot(Codec game, int kind) {
        for (int i = 0; i < game.mapObjects.length; ++i) {
            // Returns the first match, and a missing kind fails the test with the level named.
            if (game.mapObjects[i].values[10] == kind) {
                return game.mapObjects[i];
            }
        }
        throw new AssertionError("no spot " + kind + " in level " + game.currentLevel);
    }

    static int y(Codec game) {
        return Codec.toPixel(game.player.position.y);
    }

    /** Charges (action key) into the gate the player faces, as the player does. */
    static void charge(Codec game) throws Exception {
        // Waits until game.time has passed the previous charge's cooldownUntil, then presses and
        // at once releases 5, the action key.
        waitFor("the last charge over", () -> game.time > game.player.cooldownUntil);
        game.keyPressed(Canvas.KEY_NUM5);
        game.keyReleased(Canvas.KEY_NUM5);
    }

    @Test
    public void aGateChargedIntoLeadsToItsLevelAndGate61InLevel1BackToLevel0() throws Exception {
        Codec game = in(0);
        hold(game, Canvas.UP, "the gate ahead", () -> game.hoverTarget != null && game.hoverTarget.values[10] == 61);
        assertEquals(game.texts[Codec.HOVER_TEXTS + 79], game.hoverText);
        assertTrue(game.tutorialMode);
        charge(game);
        // Arrival means level 1 with the change finished and the creature within 2 pixels of y
        // 560, where that level starts it.
        waitFor("level 1", () -> game.currentLevel == 1 && !game.levelChanged && Math.abs(y(game) - 560) <= 2);
        assertFalse("the first visit of level 1 ends tutorial mode", game.tutorialMode);
        assertEquals(0, game.previousLevel);
        spot(game, 62);
        assertEquals(560, y(game), 2);
        assertEquals(240, Codec.toPixel(game.player.position.x), 2);

        hold(game, Canvas.DOWN, "the way back", () -> game.hoverTarget != null && game.hoverTarget.values[10] == 61);
        charge(game);
        // Back in level 0, the player stands at y 300, the row where level 0 starts.
        waitFor("level 0", () -> game.currentLevel == 0 && !game.levelChanged && Math.abs(y(game) - 300) <= 2);
        assertEquals(1, game.previousLevel);
        assertEquals(300, y(game), 2);
    }

    @Test
    public void aRewardUnlocksItsPartForTheEditorAndStaysTakenWhenTheLevelIsLeft() throws Exception {
        Codec game = playing();
        game.save.attrTable[2][1] = 0;
        // level 2's reward is levelHints[1]: ears (part 2), variant 2
        game.save.unlockedParts[2] = new int[4];
        game.newPartFlags[2] = new int[4];
        in(2);
        SpriteState reward = spot(game, 14);
        hold(game, Canvas.UP, "the reward taken", () -> reward.flags[4]);
        assertEquals(1, game.save.unlockedParts[2][0]);
        assertEquals(1, game.save.unlockedParts[2][3]);
        assertEquals(0, game.save.unlockedParts[2][1]);
        assertEquals(1, game.newPartFlags[2][0]);
        assertEquals(1, game.newPartFlags[2][3]);
        Object[] banner = (Object[]) game.banners.lastElement();
        assertEquals(game.texts[168], banner[1]);
        assertEquals(game.texts[60] + ": " + game.texts[84], banner[3]);

        // Leaving for level 1 and returning loads level 2 again, so the spot is looked up afresh
        // before the check.
        in(1);
        in(2);
        assertTrue("still taken", spot(game, 14).flags[4]);
    }

    @Test
    public void aDamageSpotLowersHealthOnceInItsCooldownAndBlocks() throws Exception {
        Codec game = in(2);
        int health = game.player.health;
        SpriteState fire = spot(game, 39);
        hold(game, Canvas.LEFT, "the fire's hurt", () -> game.player.health < health);
        // One hit takes exactly 5 in fixed point. The 500 further units of play, with the creature
        // held against the fire, must take nothing more.
        assertEquals(health - Codec.toFixed(5), game.player.health);
        play(game, 500);
        assertEquals(health - Codec.toFixed(5), game.player.health);
        // The creature's left edge (pixel x minus collisionRadius) must stay at or right of the
        // fire's right edge (values[1] + values[3]), give or take 3 pixels.
        assertTrue("kept out of the fire", Codec.toPixel(game.player.position.x) - game.player.collisionRadius >= fire.values[1] + fire.values[3] - 3);
    }

    @Test
    public void deathFadesToTheMenuAndPlayGoesOnAtTheLevelStartWithFullHealth() throws Exception {
        Codec game = in(2);
        // Health 3 is below the fire's 5, so the next hit kills.
        game.player.health = Codec.toFixed(3);
        game.player.timers[0] = 0;
        // gameState 4 is dying, 1 the menu and 3 play, as the waits here and below use them.
        hold(game, Canvas.LEFT, "dying", () -> game.gameState == 4);
        waitFor("the menu", () -> game.gameState == 1 && Display.getDisplay(Spore2.instance).getCurrent() == menu);
        // Back at the menu, the creature already has full health and stands at level 2's start, y
        // 560.
        assertEquals(game.player.maxHealth, game.player.health);
        assertEquals(2, game.currentLevel);
        assertEquals(560, y(game), 1);
        menu.keyPressed(Canvas.KEY_NUM5);
        waitFor("play again", () -> game.gameState == 3 && Display.getDisplay(Spore2.instance).getCurrent() == game);
    }

    @Test
    public void goldLockedGatesOpenOnlyWithEnoughGold() throws Exception {
        // 103: a door that hurts and holds while gold < 3200 and lets the player walk through after
        Codec game = in(9);
        // One short of the door's price of 3200, with the player placed at (88, 200) below the
        // door.
        game.save.gold = 3199;
        game.player.position = new Tween(88, 200);
        game.player.prevPosition.copyFrom(game.player.position);
        int health = game.player.health;
        hold(game, Canvas.UP, "the door's hurt", () -> game.player.health < health);
        assertEquals(155, game.effectId);
        play(game, 300);
        // Held: y stays above 176, short of the door.
        assertTrue("held at the door", y(game) > 176);
        game.save.gold = 3200;
        hold(game, Canvas.UP, "walking through", () -> y(game) < 150);

        // 111: a gate the player grabs open once gold >= 850
        in(4);
        SpriteState gate = spot(game, 111);
        game.save.gold = 849;
        game.player.position = new Tween(88, 200);
        game.player.prevPosition.copyFrom(game.player.position);
        // Walks up to y 190 to face the gate, charges with 849 gold and lets 600 units of play
        // pass.
        hold(game, Canvas.UP, "standing at the gate", () -> y(game) < 190);
        charge(game);
        play(game, 600);
        assertFalse("shut below its price", gate.flags[4]);
        assertTrue("held at the gate", y(game) > 176);
        game.save.gold = 850;
        waitFor("the gate ahead", () -> game.hoverTarget == gate);
        charge(game);
        waitFor("the gate open", () -> gate.flags[4]);
        hold(game, Canvas.UP, "walking through", () -> y(game) < 150);
    }

    @Test
    public void level3sLegsBarrierHoldsACreatureWithoutLegsInTheMiddleAndAtTheSide() throws Exception {
        Codec game = in(3);
        assertEquals("no legs", 0, game.player.partMask & 0x100);
        // Pass 0 meets the barrier from the level start, and pass 1 first walks left to x 160 to
        // try its side.
        for (int side = 0; side < 2; ++side) {
            in(3);
            if (side == 1) {
                hold(game, Canvas.LEFT, "the left side", () -> Codec.toPixel(game.player.position.x) <= 160);
            }
            game.save.flags[4] = false;
            // save.flags[4] is cleared, and the wait ends at y 390 or when the flag becomes set. A
            // creature that gets past therefore ends the wait early and fails the check below.
            hold(game, Canvas.UP, "the barrier or past it", () -> y(game) < 390 || game.save.flags[4]);
            int x = Codec.toPixel(game.player.position.x);
            assertTrue("held below the barrier at x " + x, y(game) > 416);
            // The condition itself plays 500 units before it holds, so UP stays pressed through
            // that span.
            hold(game, Canvas.UP, "pushing on", () -> {
                play(game, 500);
                return true;
            });
            assertTrue("still held at x " + x, y(game) > 416);
            assertEquals(3, game.currentLevel);
        }
    }

    @Test
    public void theHudShowsHealthAgainstMaxHealth() throws Exception {
        Codec game = in(0);
        game.paused = true;
        try {
            Image screen = Image.createImage(Codec.screenWidth, Codec.screenHeight);
            int[] px = new int[1];
            game.player.health = game.player.maxHealth / 2;
            game.paintHud(screen.getGraphics());
            // Reads one pixel at (30, 7) and one at (40, 7). At half health the fill colour
            // 0xE03030 reaches x 30 but not x 40, and the mask drops the alpha byte.
            screen.getRGB(px, 0, 1, 30, 7, 1, 1);
            assertEquals(0xE03030, px[0] & 0xFFFFFF);
            screen.getRGB(px, 0, 1, 40, 7, 1, 1);
            assertEquals(0x000000, px[0] & 0xFFFFFF);
        } finally {
            // Restored in finally, so a failed check still leaves full health and play running.
            game.player.health = game.player.maxHealth;
            game.paused = false;
        }
    }
}
