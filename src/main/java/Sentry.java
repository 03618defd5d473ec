import javax.microedition.lcdui.Graphics;

/**
 * Short-lived unit that follows its summoner, then chases the player and explodes; state 3 is the
 * explosion.
 */
public final class Sentry extends Unit implements GameTables {
    private int radius;
    int state;
    private long attackEnd;
    private long giveUpTime;
    private Tween target2;
    private int offset;
    /** 角色精灵动画 */
    private Animation2 anim;

    Sentry(Codec game, int row, int col, Tween target2, int offset) {
        super(game, row, col, 20, 3);
        this.target2 = target2;
        this.offset = offset;
        this.collisionRadius = 15;
        this.anim = game.sentrySheet.copy();
        this.anim.interval = 140;
        // Faces one of two set headings depending on which side of the player it starts.
        this.heading = game.player.position.x > this.position.x ? 32 : 96;
        this.desiredHeading = this.heading;
        this.radius = this.collisionRadius >> 1;
        // After 12 seconds of chasing it detonates even when the player is out of reach.
        this.giveUpTime = game.time + 12000;
        this.canAttack = true;
    }

    final void draw(Graphics g, Tween camera) {
        int dx = this.position.x - camera.x;
        int dy = this.position.y - camera.y;
        switch (this.state) {
            default:
                int dirIndex = (0xff & (this.desiredHeading + 16)) >> 5;
                this.anim.draw(g, Codec.toScreen(dx), Codec.toScreen(dy),
                        this.anim.frame, dirIndex, 3);
                break;
            case 3:
                // Unlike other draws, the explosion gets raw world offsets without toScreen.
                Game.sentryAnim.position.x = dx;
                Game.sentryAnim.position.y = dy;
                AnimationInstance explosion = Game.sentryAnim;
                explosion.draw(g, 3, -1);
                break;
        }
    }

    final void reset() {
        int reach;
        boolean inRange;
        switch (this.state) {
            case 0:
                this.speed = Math.max(GameTables.ratioV, this.speed);
                this.updateTurn();
                reach = this.collisionRadius + this.summoner.collisionRadius;
                inRange = Codec.distanceBetween(this.position,
                        this.summoner.position) < (this.radius << 1) + reach;

                // Leaving the summoner's range switches it to chasing and clears canAttack.
                if (!inRange) {
                    this.state = 1;
                    this.canAttack = false;
                }
                break;
            case 1:
                if (Game.player != null && Game.time > this.hitCooldownUntil) {
                    this.speed = Math.max(GameTables.ratioV, this.speed);
                    this.updateTurn();
                    if (Game.time > this.hitCooldownUntil) {
                        reach = this.collisionRadius + Game.player.collisionRadius;
                        inRange = Codec.distanceBetween(this.position,
                                Game.player.position) < this.radius + reach;
                        if (this.turning == 0) {
                            if (Game.random(5) == 0) {
                                this.turning = 1;
                                this.turnTarget = 0xff
                                        & Codec.angleTo(this.position, Game.player.position);
                            }
                        }
                        if ((!inRange) && (Game.time <= this.giveUpTime)) {
                            break;
                        }
                        // Reached when the player is in range or the give-up time has passed; it
                        // stops for a 600 ms fuse.
                        this.state = 2;
                        this.anim.setState(2);
                        this.attackEnd = Game.time + 600;
                        this.speed = 0;
                        return;
                    }
                    break;
                }
                this.speed = Math.max(GameTables.ratioV, this.speed);
                this.updateTurn();
                return;
            case 2:
                if (Game.time > this.attackEnd) {
                    this.state = 3;
                    Game.sentryAnim.currentFrame.start();
                    reach = this.collisionRadius + Game.player.collisionRadius;

                    inRange = Codec.distanceBetween(this.position,
                            Game.player.position) < this.radius + reach;

                    // The blast can hit both the player and the summoner when target2 lies within
                    // range.
                    int targetReach = this.collisionRadius + this.offset;

                    boolean targetInRange = Codec.distanceBetween(this.position, this.target2) < this.radius + targetReach;

                    if (inRange) {
                        Game.player.attack(this);
                    }
                    if (targetInRange) {
                        this.summoner.attack(this);
                    }
                }
                break;
            case 3:
                Game.sentryAnim.advance(Game.frameDelta);
                if (!Game.sentryAnim.currentFrame.playing) {
                    this.triggered = true;
                    // Counts down the live sentries once the explosion finishes.
                    Game.remainingSentries -= 1;
                }
                break;
        }
    }

    final void updateTimers(int delta) {
        super.updateTimers(delta);
        if (this.state == 1) {
            this.checkTriggers(1);
        }
        this.reset();
        this.move(delta);
        Animation2 current = this.anim;
        long l = Game.time;
        current.update(l, false);
    }

    final void onAttacked(Unit other) {
        if (other.type != 5) {
            this.tryAttack(other);
        }
    }

    final void attack(Unit source) {
        if (this.state == 3) {
            super.attack(source);
            return;
        }
        this.tryAttack(source);
    }

    /**
     * Touch by the player or type 5 sets it off, but only on difficulty 3; type 5 is ignored while
     * still following.
     */
    private void tryAttack(Unit other) {
        if (other.type != 20) {
            if (this.state != 3) {
                if (other.type == 0 || other.type == 5) {
                    if (other.type != 0) {
                        if (this.state == 0) {
                            return;
                        }
                    }
                    if (Game.difficulty == 3) {
                        this.state = 3;
                        Game.sentryAnim.currentFrame.start();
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
