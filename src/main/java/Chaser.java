/*
 * Runs a timed charge attack against the player through a state machine in prepareAttack, with
 * each timed wait measured against game.time through deadline. updateTimers drives each frame:
 * Unit timers, then reset (stagger, next charge step, triggers, turning), then move, then an
 * animation chosen from speed and state. Type 9 skips the charge and starts in state 6. It waits
 * for attackReadyTime, then blasts the player if close enough and plays the shared heroAnim (state
 * 7) until it ends, which sets triggered. onAttacked and attack handle player contact and a
 * stagger after surviving a hit.
 */
import javax.microedition.lcdui.Graphics;

public final class Chaser extends Unit implements GameTables {
    /**
     * Step of the cycle. States 0 to 5 are the charge loop, 6 is type 9's wait before its blast,
     * and 7 plays the blast.
     */
    private int state;
    /**
     * Absolute game.time in ms at which the current step ends. Both prepareAttack and the stagger
     * set by attack use it.
     */
    private long deadline;
    /** 角色精灵动画 */
    private Animation2 anim;

    Chaser(Codec game, int x, int y, int type, Animation2 template, int faction) {
        super(game, x, y, type, faction);
        // Type 9 gets a much smaller hit radius (28) than every other type (65).
        if (type == 9) {
            this.collisionRadius = 28;
        } else {
            this.collisionRadius = 65;
        }
        // Work on template.copy() rather than the template itself, because interval here and later
        // play calls change the animation.
        this.anim = template.copy();
        this.anim.interval = 150;
        // maxSpeed equals baseSpeed, so the charge in state 4 starts at twice baseSpeed.
        this.maxSpeed = this.baseSpeed;
        // Type 9 never charges: state 6 holds it for 5000 ms after spawn before the blast can
        // fire.
        if (this.type == 9) {
            this.state = 6;
            this.attackReadyTime = game.time + 5000;
            this.speed = this.baseSpeed;
        }
    }

    final void draw(Graphics g, Tween camera) {
        int xOffset;
        int yOffset;
        // Animation 10 is the hit reaction started in attack; while it plays on a living chaser
        // the sprite is drawn at a jittered position.
        if ((this.anim.state == 10) && (this.deadState == 0)) {
            Tween pos = this.jitterPosition();
            xOffset = Codec.toPixel(pos.x - camera.x);
            yOffset = Codec.toPixel(pos.y - camera.y);
        } else {
            xOffset = Codec.toPixel(this.position.x - camera.x);
            yOffset = Codec.toPixel(this.position.y - camera.y);
        }
        // 朝向取整为 8 个方向
        int dirIndex = (0xff & (this.desiredHeading + 16)) >> 5;
        if (this.deadState == 0) {
            // During the blast, the shared heroAnim is moved to this unit's screen offset
            // (converted back to fixed point) instead of drawing the sprite.
            if (this.state == 7) {
                game.heroAnim.position.x = Codec.toFixed(xOffset);
                game.heroAnim.position.y = Codec.toFixed(yOffset);
                AnimationInstance heroAnim = game.heroAnim;
                heroAnim.draw(g, 3, -1);
            } else {
                this.anim.draw(g, xOffset, yOffset, this.anim.frame,
                        dirIndex, 3);
            }
        }
    }

    final void reset() {
        // A unit in movementMode 2 does nothing here unless controlMode is 3.
        if (this.movementMode == 2) {
            if (game.controlMode != 3) {
                return;
            }
        }
        // attackMode 4 is the stagger: the charge cycle is paused until deadline passes, then
        // attackMode 0 lets prepareAttack run again next frame.
        if (this.attackMode == 4) {
            if (game.time > this.deadline) {
                this.attackMode = 0;
            }
        } else {
            this.prepareAttack();
        }
        // Triggers are checked only for a type 14 moving in state 1, or for any type 9.
        if ((((this.type == 14) && (this.speed > GameTables.MIN_SPEED))
                && (this.state == 1)) || (this.type == 9)) {
            this.checkTriggers(1);
        }
        // prepareAttack sets awake when the heading should be steered; updateTurn runs once and
        // the flag is cleared.
        if (this.awake) {
            this.updateTurn();
            this.awake = false;
        }
    }

    final void updateTimers(int delta) {
        if (game.paused) {
            return;
        }
        // Dead chasers neither move nor animate.
        if (this.deadState == 0) {
            super.updateTimers(delta);
            // reset runs before move so speed set by the current step applies in the same frame.
            this.reset();
            this.move(delta);
            // A moving type 9, or type 14 in state 1, loops animation 6. A stopped chaser falls
            // back to idle 2, except during the wind-up (states 3 and 4) or the hit animation 10.
            if (this.speed > GameTables.MIN_SPEED) {
                if ((this.type == 9) || ((this.type == 14) && (this.state == 1))) {
                    if (this.anim.state != 6) {
                        this.anim.play(6, 2, 150);
                    }
                }
            } else {
                if (this.state != 3) {
                    if (this.anim.state != 2) {
                        if (this.state != 4) {
                            if (this.anim.state != 10) {
                                this.anim.play(2, 2, 100);
                            }
                        }
                    }
                }
            }
            Animation2 current = this.anim;
            long l = game.time;
            current.update(l, false);
        }
    }

    final void onAttacked(Unit other) {
        if (other.type == 0) {
            PlayerUnit player = (PlayerUnit) other;
            // While the chaser is in deadState 1 and the player's cooldownUntil is still ahead,
            // the player hits it. lastMoveTime limits this to once per 500 ms.
            if (this.deadState == 1) {
                if (player.cooldownUntil > game.time) {
                    if (game.time > player.lastMoveTime) {
                        player.lastMoveTime = game.time + 500;
                        this.attack(other);
                        return;
                    }
                }
            }
            if (this.deadState == 0) {
                // Touching the player mid-charge hits the player and restarts the cycle facing
                // them. The cooldown is 750 ms in attackMode 1, otherwise 1500 ms.
                if (this.state == 5) {
                    other.attack(this);
                    this.canUseItem = false;
                    this.state = 0;
                    this.desiredHeading = Codec.angleTo(this.position, game.player.position);
                    this.heading = this.desiredHeading;
                    if (this.attackMode != 1) {
                        this.attackReadyTime = game.time + 1500;
                    } else {
                        this.attackReadyTime = game.time + 750;
                    }
                    return;
                }
                // Contact in state 6 sets off the blast at once unless controlMode is 1. Type 9
                // blasts stay silent.
                if (this.state == 6) {
                    if (game.controlMode != 1) {
                        other.attack(this);
                        this.state = 7;
                        if ((this.type != 9)) {
                            game.playSound(5, false);
                        }
                        game.heroAnim.current.start();
                    }
                }
            }
        }
    }

    /**
     * Advances the charge cycle one step; every wait is timed against game.time through deadline.
     */
    final void prepareAttack() {
        long l = game.time;

        switch (this.state) {
            // Only movementMode 2 picks a random heading and sets a 750 ms wander deadline. Other
            // modes enter state 1 with deadline unchanged.
            case 0:
                this.state = 1;
                if (this.movementMode == 2) {
                    this.turnTarget = game.random(256);
                } else {
                    break;
                }
                this.turning = 1;
                this.deadline = l + 750;
                break;
            // Wander at baseSpeed until the deadline, then stop at MIN_SPEED and idle for 750 ms.
            case 1:
                this.speed = this.baseSpeed;
                if (l > this.deadline) {
                    this.state = 2;
                    this.speed = GameTables.MIN_SPEED;
                    this.anim.play(2, 2, 100);
                    this.deadline = l + 750;
                }
                break;
            case 2:
                // Lock onto the player, stop turning and play animation 0 once as the wind-up.
                if (l > this.deadline) {
                    this.turning = 0;
                    this.deadline = l + 750;
                    this.desiredHeading = Codec.angleTo(this.position, game.player.position);
                    this.heading = this.desiredHeading;
                    this.anim.play(0, 1, 100);
                    this.state = 3;
                }
                break;
            case 3:
                // When the wind-up reaches its last frame, loop its last two frames for 500 ms.
                if (this.anim.frame == this.anim.endFrame) {
                    this.state = 4;
                    this.anim.loops = 2;
                    this.anim.interval = 100;
                    this.anim.loopStart = this.anim.endFrame - 1;
                    this.deadline = l + 500;
                }
                break;
            case 4:
                // Launch: speed doubles maxSpeed, and canUseItem marks the 750 ms charge window.
                if (l > this.deadline) {
                    this.canUseItem = true;
                    this.state = 5;
                    this.anim.play(4, 2, 150);
                    this.speed = this.maxSpeed << 1;
                    this.awake = true;
                    this.deadline = l + 750;
                }
                break;
            case 5:
                // Speed doubles each frame, capped at four times baseSpeed. With baseSpeed 10: 20
                // at launch, then 40, then min(80, 40) = 40.
                if (l <= this.deadline) {
                    this.speed = Math.min(this.speed << 1, this.baseSpeed << 2);
                    this.awake = true;
                    return;
                }
                this.canUseItem = false;
                this.state = 0;
                if (this.attackMode != 1) {
                    this.attackReadyTime = l + 1500;
                } else {
                    this.attackReadyTime = l + 750;
                }
                break;
            case 6:
                // Blast reach is the two collision radii plus half the first frame width of
                // heroAnim's sheet. With radii 28 and 20 and width 80, the player is hit under 88.
                if (game.time > this.attackReadyTime) {
                    int reach = this.collisionRadius + game.player.collisionRadius;

                    boolean hit = Codec.distanceBetween(this.position,
                            game.player.position) < (game.heroAnim.sheet.widths[0] >> 1) + reach;

                    if (hit) {
                        game.player.attack(this);
                    }
                    this.state = 7;
                    if ((this.type != 9)) {
                        game.playSound(5, false);
                    }
                    game.heroAnim.current.start();
                } else {
                    // Until the blast, keep steering. While not turning and canAttack is false,
                    // each frame has a 1-in-5 chance to turn toward the player, or straight away
                    // from them in controlMode 1.
                    this.awake = true;
                    if (!this.canAttack) {
                        if (this.turning == 0) {
                            if (game.random(5) == 0) {
                                this.turning = 1;
                                this.turnTarget = Codec.angleTo(this.position, game.player.position);
                                if (game.controlMode == 1) {
                                    // 反向逃离
                                    this.turnTarget = 0xff & (128 + this.turnTarget);
                                }
                            }
                        }
                    }
                }
                break;
            case 7:
                // When the shared blast animation stops playing, triggered is set.
                game.heroAnim.advance(game.frameDelta);
                if (!game.heroAnim.current.playing) {
                    this.triggered = true;
                }
                break;
        }
    }

    final void attack(Unit source) {
        super.attack(source);
        // A surviving chaser staggers for 1000 ms: attackMode 4 pauses prepareAttack in reset, and
        // animation 10 plays once with the jittered draw.
        if (this.health > 0) {
            this.attackMode = 4;
            this.anim.play(10, 1);
            this.deadline = game.time + 1000;
        }
    }
}
