/*
 * A type 20 unit that first moves with its summoner, then chases the player and explodes. State 0
 * keeps it near the summoner until it drifts out of range. In state 1 it chases until the player
 * is close or 12 s after spawn pass. A 600 ms fuse follows (state 2). The blast (state 3) hits the
 * player and the summoner when each is in range, plays the shared sentryAnim, then sets triggered
 * and lowers game.sentryCount. Contact through onAttacked or attack can skip straight to the blast
 * in controlMode 3.
 */
import javax.microedition.lcdui.Graphics;

public final class Sentry extends Unit implements GameTables {
    private int radius;
    int state;
    private long attackEnd;
    private long giveUpTime;
    private Tween zoneCenter;
    private int zoneSize;
    /** 角色精灵动画 */
    private Animation2 anim;

    Sentry(Codec game, int x, int y, Tween zoneCenter, int zoneSize) {
        // Type 20, faction 3.
        super(game, x, y, 20, 3);
        this.zoneCenter = zoneCenter;
        this.zoneSize = zoneSize;
        this.collisionRadius = 15;
        this.anim = game.sentryAnimation.copy();
        this.anim.interval = 140;
        // Starting heading is 32 when the player's x is greater than this unit's, else 96.
        this.heading = game.player.position.x > this.position.x ? 32 : 96;
        this.desiredHeading = this.heading;
        // Half the collision radius (15 >> 1 = 7) pads every range test below.
        this.radius = this.collisionRadius >> 1;
        this.giveUpTime = game.time + 12000;
        this.canAttack = true;
    }

    final void draw(Graphics g, Tween camera) {
        int dx = this.position.x - camera.x;
        int dy = this.position.y - camera.y;
        switch (this.state) {
            default:
                int dirIndex = (0xff & (this.desiredHeading + 16)) >> 5;
                this.anim.draw(g, Codec.toPixel(dx), Codec.toPixel(dy),
                        this.anim.frame, dirIndex, 3);
                break;
            case 3:
                // Unlike other draws, the explosion gets raw world offsets without toPixel.
                game.sentryAnim.position.x = dx;
                game.sentryAnim.position.y = dy;
                AnimationInstance explosion = game.sentryAnim;
                explosion.draw(g, 3, -1);
                break;
        }
    }

    final void reset() {
        int reach;
        boolean inRange;
        switch (this.state) {
            case 0:
                // Keep at least MIN_SPEED and steer. Chasing begins once the distance to the
                // summoner reaches 2 * radius plus both collision radii; canAttack is then
                // cleared.
                this.speed = Math.max(GameTables.MIN_SPEED, this.speed);
                this.updateTurn();
                reach = this.collisionRadius + this.summoner.collisionRadius;
                inRange = Codec.distanceBetween(this.position,
                        this.summoner.position) < (this.radius << 1) + reach;

                if (!inRange) {
                    this.state = 1;
                    this.canAttack = false;
                }
                break;
            case 1:
                // The chase steers toward the player only once hitCooldownUntil has passed.
                // Otherwise it just keeps moving and turning.
                if (game.player != null && game.time > this.hitCooldownUntil) {
                    this.speed = Math.max(GameTables.MIN_SPEED, this.speed);
                    this.updateTurn();
                    if (game.time > this.hitCooldownUntil) {
                        reach = this.collisionRadius + game.player.collisionRadius;
                        inRange = Codec.distanceBetween(this.position,
                                game.player.position) < this.radius + reach;
                        // Each frame not already turning has a 1-in-5 chance to aim at the player.
                        if (this.turning == 0) {
                            if (game.random(5) == 0) {
                                this.turning = 1;
                                this.turnTarget = 0xff
                                        & Codec.angleTo(this.position, game.player.position);
                            }
                        }
                        // Keep chasing until the player is within radius plus both collision
                        // radii, or giveUpTime passes. Then stop and play animation 2 as a 600 ms
                        // fuse.
                        if ((!inRange) && (game.time <= this.giveUpTime)) {
                            break;
                        }
                        this.state = 2;
                        this.anim.play(2);
                        this.attackEnd = game.time + 600;
                        this.speed = 0;
                        return;
                    }
                    break;
                }
                this.speed = Math.max(GameTables.MIN_SPEED, this.speed);
                this.updateTurn();
                return;
            case 2:
                // With radius 7, collisionRadius 15 and a player radius of 20, the player is hit
                // when closer than 42.
                if (game.time > this.attackEnd) {
                    this.state = 3;
                    game.sentryAnim.current.start();
                    reach = this.collisionRadius + game.player.collisionRadius;

                    inRange = Codec.distanceBetween(this.position,
                            game.player.position) < this.radius + reach;

                    // The blast can hit both the player and the summoner when zoneCenter lies within
                    // range.
                    int targetReach = this.collisionRadius + this.zoneSize;

                    // The summoner's test uses zoneCenter and zoneSize rather than the summoner's
                    // own position.
                    boolean targetInRange = Codec.distanceBetween(this.position, this.zoneCenter) < this.radius + targetReach;

                    if (inRange) {
                        game.player.attack(this);
                    }
                    if (targetInRange) {
                        this.summoner.attack(this);
                    }
                }
                break;
            case 3:
                // Once the blast animation stops playing, triggered is set and sentryCount is
                // lowered.
                game.sentryAnim.advance(game.frameDelta);
                if (!game.sentryAnim.current.playing) {
                    this.triggered = true;
                    game.sentryCount -= 1;
                }
                break;
        }
    }

    final void updateTimers(int delta) {
        // Unlike Chaser, no pause or deadState check gates this update.
        super.updateTimers(delta);
        // Triggers are checked only while chasing.
        if (this.state == 1) {
            this.checkTriggers(1);
        }
        this.reset();
        this.move(delta);
        Animation2 current = this.anim;
        long l = game.time;
        current.update(l, false);
    }

    final void onAttacked(Unit other) {
        // Contact from type 5 units is ignored here; a hit from one still reaches tryAttack
        // through attack.
        if (other.type != 5) {
            this.tryAttack(other);
        }
    }

    final void attack(Unit source) {
        // A sentry already exploding takes damage normally; before that, a hit may instead set it
        // off.
        if (this.state == 3) {
            super.attack(source);
            return;
        }
        this.tryAttack(source);
    }

    private void tryAttack(Unit other) {
        // Other sentries and any hit during the blast are ignored. The player can set it off in
        // any state, a type 5 unit only after state 0, and both only in controlMode 3. The unit
        // that set it off is then hit.
        if (other.type != 20) {
            if (this.state != 3) {
                if (other.type == 0 || other.type == 5) {
                    if (other.type != 0) {
                        if (this.state == 0) {
                            return;
                        }
                    }
                    if (game.controlMode == 3) {
                        this.state = 3;
                        game.sentryAnim.current.start();
                    } else {
                        return;
                    }
                    other.attack(this);
                    return;
                }
            }
        }
    }
}
