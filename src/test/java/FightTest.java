/*
 * Drives enemies, battles, the social exchange and boss mode through the running game, one
 * scenario at a time. arena pauses the game, waits out the current frame, and empties the world
 * around a full-health player. spot and addUnit then arrange a hotspot and units, and go or
 * unpausing hands control back to the game loop. Each check waits on game state (controlMode,
 * health, the unit list, gold, save tables) instead of counting frames. Only arena's pause and
 * settle keep the loop from running while the world is rewritten.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Enemies, fights and the three modes, through the running game: units are arranged with the
 * game's own table (addUnit) in an empty arena, the player acts with the keys.
 */
public class FightTest extends Emulator {

    /** Pauses the game and empties the world: no spots, no units, the player at (240, py). */
    static Codec arena(int level, int py) throws Exception {
        // The game is paused and its frame finished before anything is replaced, so the loop never
        // sees a half-built world.
        Codec game = playing();
        game.paused = true;
        settle();
        // Clears keys a previous test left held. controlMode 0 is the free mode that battles and
        // exchanges are later awaited to return to.
        game.keysHeld = 0;
        game.controlMode = 0;
        pastTutorial(game);
        game.hotspots.removeAllElements();
        game.mapObjects = new SpriteState[0];
        game.units.removeAllElements();
        game.events.removeAllElements();
        game.levelWidth = game.levelHeight = 480;
        game.currentLevel = level;
        PlayerUnit p = game.player;
        p.health = p.maxHealth;
        p.target = null;
        p.alertUntil = 0;
        p.reversed = false;
        // Heading 192 of the 256-step circle points toward smaller y, where every test places its
        // enemies (for example y 250 against the player's 300).
        p.speed = GameTables.MIN_SPEED;
        p.desiredHeading = p.heading = 192;
        p.position = new Tween(240, py);
        // prevPosition is made to agree with the new position before the camera follows it.
        p.prevPosition.copyFrom(p.position);
        game.followCamera(true);
        return game;
    }

    /**
     * Writes the kind into values[10] and the rectangle into values[1..4] as shorts. Each call
     * also makes this spot the only map object, replacing any earlier one.
     */
    static SpriteState spot(Codec game, int kind, int x, int y, int w, int h) {
        SpriteState s = new SpriteState();
        s.values[10] = (short) kind;
        s.values[1] = (short) x;
        s.values[2] = (short) y;
        s.values[3] = (short) w;
        s.values[4] = (short) h;
        game.hotspots.addElement(s);
        game.mapObjects = new SpriteState[] {s};
        return s;
    }

    static boolean holds(Codec game, Class kind) {
        for (int i = 0; i < game.units.size(); ++i) {
            if (kind.isInstance(game.units.elementAt(i))) {
                return true;
            }
        }
        return false;
    }

    /** Runs the game again, a few frames with no key held first. */
    static void go(Codec game) throws Exception {
        // Waits 150 ms of game time, not wall time, so the first frames run with no key held.
        game.paused = false;
        play(game, 150);
    }

    /** A banner "New part found!" (kind 3) naming the part is queued or shown. */
    static boolean partBanner(Codec game, short[] part) {
        // A kind-3 banner matches when its text at b[3] equals the two texts named by part[2] and
        // part[3], joined with ": ".
        String hint = game.texts[part[2]] + ": " + game.texts[part[3]];
        for (int i = 0; i < game.banners.size(); ++i) {
            Object[] b = (Object[]) game.banners.elementAt(i);
            if (((Integer) b[0]).intValue() == 3 && hint.equals(b[3])) {
                return true;
            }
        }
        return false;
    }

    static int fire(Codec game) {
        return game.getKeyCode(Canvas.FIRE);
    }

    @Test
    public void aBattleEndsWhenThePlayerKillsTheEnemyAndPaysItsKillReward() throws Exception {
        // types and rewards are parallel: type 1 pays 70, types 7 and 12 pay 225.
        int[] types = {1, 7, 12};
        int[] rewards = {70, 225, 225};
        for (int k = 0; k < types.length; ++k) {
            Codec game = arena(2, 300);
            // attrTable[2][0] is zeroed so that the 3 written when the goal unit dies can be seen.
            game.save.attrTable[2][0] = 0;
            // the Builder is the level's goal (B = 3): beating it clears the level
            Unit enemy = game.addUnit(types[k], 240, 250, 0, k == 0 ? 3 : 0);
            // 5 in 8.8 fixed point is 1280, so the fight ends within the timeout.
            enemy.health = Codec.toFixed(5);
            int gold = game.save.gold;
            // Zeroed so that the later check for at least 1 can only pass through this fight's
            // corpse bite.
            game.save.bestChain = 0;
            go(game);
            // Fire is held from here to the end of the loop: it starts the battle, keeps the
            // attacks going and finally bites the corpse.
            game.keyPressed(fire(game));
            waitFor("the battle", () -> game.controlMode == 2);
            assertSame(enemy, game.player.target);
            assertEquals(4, enemy.behavior);
            assertSame(game.player, enemy.target);
            waitFor("the kill", () -> enemy.health <= 0);
            waitFor("the end of the battle", () -> game.controlMode == 0);
            assertEquals(gold + rewards[k], game.save.gold);
            if (k == 0) {
                assertEquals(3, game.save.attrTable[2][0]);
                short[] part = GameTables.levelHints[1];
                // unlockedParts is indexed by part[0] and then 1 + part[1]. levelHints[1] is the
                // hint for level 2, matching level - 1 in expectBossDeath.
                assertEquals(1, game.save.unlockedParts[part[0]][1 + part[1]]);
                assertTrue(partBanner(game, part));
            }
            // still holding the action key, the player bites the corpse, which leaves the list
            waitFor("the corpse eaten", () -> !game.units.contains(enemy));
            assertTrue(game.save.bestChain >= 1);
            game.keyReleased(fire(game));
        }
    }

    @Test
    public void aFailedCounterTakesTheAttackersPowerLessDefense() throws Exception {
        Codec game = arena(2, 300);
        Unit enemy = game.addUnit(1, 240, 250, 0, 0);
        PlayerUnit p = game.player;
        // The player's pose, power and defense are saved here and put back at the end.
        int pose = p.pose, power = p.attackPower, defense = p.defense;
        p.pose = 2;
        p.attackPower = 1;
        p.defense = 3;
        enemy.attackPower = 5;
        // the counter roll fails: random(100) gives 50
        game.random = new java.util.Random() {
            // game.random is shared with the running game, which is why a fresh Random replaces it
            // once the attack is done.
            public int nextInt() {
                return 100;
            }
        };
        int health = p.health;
        p.attack(enemy);
        // The loss is the enemy's power 5 less the player's defense 3: 2 units, 512 in fixed
        // point. The player's own power 1 plays no part.
        assertEquals(health - Codec.toFixed(2), p.health);
        game.random = new java.util.Random();
        p.pose = pose;
        p.attackPower = power;
        p.defense = defense;
    }

    @Test
    public void aChaserDashGoesOnTowardATargetOnItsLeft() throws Exception {
        Codec game = arena(2, 400);
        Unit chaser = game.addUnit(7, 300, 100, 0, 0);
        // The chaser starts at (300, 100), up and to the right of the player at (240, 400).
        chaser.target = game.player;
        // the wind-up stores the dash target where the chaser stands
        chaser.comboCount = 1;
        // With attackReadyTime 0, each prepareAttack call acts at once instead of waiting.
        chaser.attackReadyTime = 0;
        chaser.prepareAttack();
        // moved to the right of it, the chaser dashes back to the left
        chaser.position.x += Codec.toFixed(100);
        chaser.attackReadyTime = 0;
        chaser.prepareAttack();
        assertEquals(2, chaser.comboCount);
        // A velocity of 3 pixels toward -x, the side of the target, keeps the dash going:
        // comboCount stays 2.
        chaser.velocity.x = -Codec.toFixed(3);
        chaser.velocity.y = 0;
        chaser.prepareAttack();
        assertEquals("the dash goes on", 2, chaser.comboCount);
    }

    @Test
    public void aSocialExchangePaysTheRightKeyFinesAWrongOneAndEndsOnAHeldKey() throws Exception {
        Codec game = arena(2, 300);
        // Two events queued before the exchange: the partner's sequence later shows their first
        // values, 1 and then 3. The test answers the first with UP and the second with LEFT.
        game.events.addElement(new int[] {1, 1500});
        game.events.addElement(new int[] {3, 1500});
        Unit partner = game.addUnit(1, 240, 250, 0, 0);
        go(game);
        game.keyPressed(fire(game));
        waitFor("the social exchange", () -> game.controlMode == 1);
        game.keyReleased(fire(game));
        assertEquals(5, partner.behavior);

        waitFor("the up event", () -> partner.sequence == 1);
        int gold = game.save.gold;
        game.keyPressed(game.getKeyCode(Canvas.UP));
        game.keyReleased(game.getKeyCode(Canvas.UP));
        waitFor("the right answer", () -> game.turnState == 2);
        // The right key pays levelRewards[0] plus twice stats[3] (the shift by 1).
        assertEquals(gold + GameTables.levelRewards[0] + (game.player.stats[3] << 1), game.save.gold);

        waitFor("the down event", () -> partner.sequence == 3);
        gold = game.save.gold;
        game.keyPressed(game.getKeyCode(Canvas.LEFT));
        game.keyReleased(game.getKeyCode(Canvas.LEFT));
        waitFor("the wrong answer", () -> game.turnState == 1);
        // The wrong key costs exactly 15 gold.
        assertEquals(gold - 15, game.save.gold);

        // NUM0 is held until the exchange ends; the partner leaves behavior 5 and turnState
        // returns to 0.
        game.keyPressed(Canvas.KEY_NUM0);
        waitFor("the end of the exchange", () -> game.controlMode == 0);
        game.keyReleased(Canvas.KEY_NUM0);
        assertTrue(partner.behavior != 5);
        assertEquals(0, game.turnState);
    }

    @Test
    public void eachBossDeathEndsItsLevelWithItsBossIndex() throws Exception {
        // Turret (boss 0): a sentry it sends crosses the zone (kind 52) and its blast hits it
        Codec game = arena(5, 330);
        // A kind-52 zone 160 wide and 30 high at (160, 200), lying between the turret at y 100 and
        // the player at y 330.
        spot(game, 52, 160, 200, 160, 30);
        Unit turret = game.addUnit(5, 240, 100, 0, 0);
        turret.health = Codec.toFixed(6);
        // The turret pays 195; the other three bosses pay 300.
        expectBossDeath(game, turret, 0, 195, () -> {
            waitFor("a sentry", () -> holds(game, Sentry.class));
            waitFor("the turret's death", () -> turret.health <= 0);
            waitFor("the sentry gone after its blast", () -> !holds(game, Sentry.class));
            return true;
        });

        // Spawner2 (boss 1): opening, it swallows the type-19 unit at its mouth
        arena(6, 290);
        Unit spawner = game.addUnit(8, 240, 120, 0, 0);
        Unit food = game.addUnit(19, 240, 160, 0, 0);
        spawner.health = Codec.toFixed(30);
        expectBossDeath(game, spawner, 1, 300, () -> {
            waitFor("the swallow", () -> !game.units.contains(food));
            return true;
        });

        // Turret2 (boss 2): a falling shot aimed at the player hits it on the way
        arena(7, 280);
        Unit turret2 = game.addUnit(11, 240, 150, 0, 0);
        turret2.health = Codec.toFixed(13);
        expectBossDeath(game, turret2, 2, 300, () -> {
            // Angle 64 points toward +y, so the shot fired at y 60 falls through turret2 at y 150
            // on its way to the player at y 280.
            game.units.addElement(new Projectile(game, 240, 60, 3, 64));
            return true;
        });

        // the type-14 Chaser (boss 3): charging at the player it runs into the object (kind 120)
        arena(8, 250);
        // A kind-120 object 240 wide at y 200, across the path between the beast at y 75 and the
        // player at y 250.
        spot(game, 120, 120, 200, 240, 20);
        Unit beast = game.addUnit(14, 240, 75, 0, 3);
        beast.health = Codec.toFixed(12);
        // This fight needs no action beyond waiting for the charge.
        expectBossDeath(game, beast, 3, 300, () -> true);
    }

    /** Boss mode starts with the boss in view; its death ends it and the level with the boss index. */
    static void expectBossDeath(Codec game, Unit boss, int index, int reward, java.util.concurrent.Callable<Boolean> fight) throws Exception {
        int level = game.currentLevel;
        // Cleared so that the index + 1 written at the boss's death is what ends the wait below.
        game.save.attrTable[level][2] = 0;
        int gold = game.save.gold;
        game.paused = false;
        waitFor("boss mode " + index, () -> game.controlMode == 3);
        assertTrue(!boss.hidden);
        fight.call();
        waitFor("the end of boss " + index, () -> game.save.attrTable[level][2] != 0);
        assertEquals(index + 1, game.save.attrTable[level][2]);
        assertEquals(0, game.controlMode);
        assertEquals(gold + reward, game.save.gold);
        // The part unlocked is the hint for level - 1, checked as in the battle test.
        short[] part = GameTables.levelHints[level - 1];
        assertEquals(1, game.save.unlockedParts[part[0]][1 + part[1]]);
        assertTrue(partBanner(game, part));
        waitFor("the boss out of the list", () -> !game.units.contains(boss));
    }

    @Test
    public void spawnerPulsesAndShooter2VolleysJoinTheListAndLeaveIt() throws Exception {
        Codec game = arena(2, 420);
        Unit spawner = game.addUnit(4, 240, 120, 0, 0);
        game.paused = false;
        waitFor("a pulse", () -> holds(game, Pulse.class));
        game.paused = true;
        settle();
        // The spawner is removed under a finished pause, so no new pulses appear and the ones
        // already out must leave on their own.
        game.units.removeElement(spawner);
        game.paused = false;
        waitFor("the pulses gone", () -> !holds(game, Pulse.class));

        arena(2, 300);
        Unit shooter = game.addUnit(12, 240, 200, 2, 0);
        go(game);
        game.keyPressed(fire(game));
        waitFor("the battle", () -> game.controlMode == 2);
        game.keyReleased(fire(game));
        // Counts every Projectile in the list; the wait ends only when exactly three are present
        // at once.
        waitFor("a volley of three", () -> {
            int n = 0;
            for (int i = 0; i < game.units.size(); ++i) {
                n += game.units.elementAt(i) instanceof Projectile ? 1 : 0;
            }
            return n == 3;
        });
        // Lowering health lets the next attacks end the battle within the timeout.
        shooter.health = Codec.toFixed(5);
        game.keyPressed(fire(game));
        waitFor("the end of the battle", () -> game.controlMode == 0);
        game.keyReleased(fire(game));
        waitFor("the volley gone", () -> !holds(game, Projectile.class));
    }

    @Test
    public void aLevelVisitedAgainMakesOnlyTheUnitsItsCountsStillHold() throws Exception {
        Codec game = playing();
        game.paused = true;
        settle();
        int level = -1;
        // Tries levels 2 to 18, clearing attrTable[l][3] before each load, and stops at the first
        // level that creates units.
        for (int l = 2; l <= 18 && level < 0; ++l) {
            // a level not visited yet
            game.save.attrTable[l][3] = 0;
            game.loadLevel(l);
            level = game.units.size() > 0 ? l : -1;
        }
        assertTrue("a level with units", level >= 0);
        Unit first = (Unit) game.units.elementAt(0);
        int made = 0;
        for (int i = 0; i < game.units.size(); ++i) {
            made += ((Unit) game.units.elementAt(i)).type == first.type ? 1 : 0;
        }
        // The count the save keeps for the type and level equals what the first visit made.
        assertEquals(made, game.save.counts[first.type][level]);
        // Lowered by one; the reload then makes made - 1 units of that type.
        game.save.counts[first.type][level] = made - 1;
        game.loadLevel(level);
        int again = 0;
        for (int i = 0; i < game.units.size(); ++i) {
            again += ((Unit) game.units.elementAt(i)).type == first.type ? 1 : 0;
        }
        assertEquals(made - 1, again);
        // Level 0 is loaded again so later tests start from a known place.
        game.loadLevel(0);
        game.paused = false;
    }
}
