/*
 * A type 12 turret that aims at its target and fires from a pool of three projectiles.
 * prepareAttack steps through comboCount: 0 aims and starts a 500 ms timer, 1 plays the firing
 * animation, and 2 releases shots on frame index 2 by kind. It then picks the next attackMode and
 * cooldown. updateTimers moves it, calls reset (updateAI, stagger recovery, triggers, turning) and
 * picks an animation from behavior and attackMode. attack staggers it; on death it pays 225 money,
 * resets music and ends the control mode, clearing the level when the save table holds 3.
 */
import javax.microedition.lcdui.Graphics;

public final class Shooter2 extends Unit implements GameTables {
    /**
     * Taken from col. 0 fires one shot, 1 fires two at plus and minus 16, and 2 fires three at 0
     * and plus and minus 21 with speed argument 2.
     */
    private int kind;
    /**
     * game.time at which the aim delay in comboCount 1 ends.
     */
    private long timer;
    /** 本轮攻击是否已发射 */
    private boolean fired;
    /** 角色精灵动画 */
    private Animation2 anim;
    /** 投射物实例引用 */
    private Projectile[] shots;

    Shooter2(Codec game, int level, int row, int col, Animation2 spriteSheet) {
        super(game, 0, 0, 12, 2);
        // The three projectiles are built once here and reused by reset on every volley.
        this.shots = new Projectile[3];
        this.kind = col;
        this.anim = spriteSheet.copy();
        this.anim.interval = 150;
        this.collisionRadius = 14;
        int i3 = 0;
        while (i3 < this.shots.length) {
            Projectile shot = new Projectile(game, 0, 0, 1, 0);
            this.shots[i3] = shot;
            i3++;
        }
    }

    final void draw(Graphics g, Tween camera) {
        int xOffset;
        int yOffset;
        // Animation 12 is the stagger started in attack; a living shooter is drawn jittered while
        // it plays.
        if ((this.anim.state == 12) && (this.deadState == 0)) {
            Tween pos = this.jitterPosition();
            xOffset = Codec.toPixel(pos.x - camera.x);
            yOffset = Codec.toPixel(pos.y - camera.y);
        } else {
            xOffset = Codec.toPixel(this.position.x - camera.x);
            yOffset = Codec.toPixel(this.position.y - camera.y);
        }
        int dirIndex = (0xff & (this.desiredHeading + 16)) >> 5;
        if (this.deadState == 0) {
            this.anim.draw(g, xOffset, yOffset, this.anim.frame, dirIndex, 3);
            // While stunned, stars are drawn with frame stunTimer. Their top sits collisionRadius
            // (14), the star height and 2 more pixels above the sprite's offset.
            if (this.stunTimer > -1) {
                game.stunStars.draw(g, xOffset, yOffset - this.collisionRadius
                                - game.stunStars.heights[0] - 2,
                        this.stunTimer, 20);
            }
        } else {
            // A dead shooter draws only its shadow.
            game.shadowSheet.draw(g, xOffset, yOffset, 0, 3);
        }
        if (game.controlMode == 2) {
            this.drawEffect(g, camera);
        }
    }

    final void reset() {
        this.updateAI(game.time);
        // When the stagger set by attack expires, return to idle animation 10 and choose a new
        // attack mode.
        if ((this.attackMode == 4)
                && (game.time > this.attackReadyTime)) {
            this.anim.play(10);
            this.chooseAttackMode();
        }
        // Triggers are skipped while firing (comboCount 2).
        if (this.comboCount != 2) {
            this.checkTriggers(1);
        }
        if (this.awake) {
            this.updateTurn();
            this.awake = false;
        }
    }

    final void updateTimers(int delta) {
        super.updateTimers(delta);
        if (this.deadState < 1) {
            // Here move runs before reset, the reverse of Chaser's order.
            this.move(delta);
            this.reset();
            if (this.behavior == 4) {
                // In behavior 4, attackMode 0 idles on animation 10 and attackMode 2 plays
                // animation 4 once.
                if (this.attackMode == 0) {
                    if (this.anim.state != 10) {
                        this.anim.play(10, 2, 100);
                    }
                }
                if (this.attackMode == 2) {
                    if (this.anim.state != 4) {
                        this.anim.play(4, 1, 100);
                    } else if (game.time > this.attackReadyTime && !this.canAttack
                            && this.anim.direction == 1) {
                        // 动画开始倒放
                        this.anim.loops = 1;
                        this.anim.direction = -1;
                        this.anim.endFrame = 0;
                    } else if (this.anim.direction == -1 && this.anim.frame == 0) {
                        this.canAttack = true;
                        this.anim.direction = 1;
                    }
                }
            } else if (this.behavior == 5) {
                // Behavior 5 loops animation 8.
                if (this.anim.state != 8) {
                    this.anim.play(8, 2, 140);
                }
            } else if (this.speed > GameTables.MIN_SPEED) {
                if (this.anim.state != 0) {
                    this.anim.play(0, 2, 150);
                }
            } else {
                if (this.anim.state != 10) {
                    this.anim.play(10, 2, 100);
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

            // Same rule as Chaser: while deadState is 1 and the player's cooldown runs, the player
            // hits it, at most once per 500 ms.
            if (this.deadState == 1) {
                if (player.cooldownUntil > game.time) {
                    if (game.time > player.lastMoveTime) {
                        player.lastMoveTime = game.time + 500;
                        this.attack(other);
                        return;
                    }
                }
            }
            if (this.behavior == 4) {
                // In behavior 4, a dashing player hits the shooter and is knocked back. The dash
                // ends, the player is marked reversed along its current heading, and its speed is
                // halved.
                if (player.dashState == 1) {
                    player.lastMoveTime = game.time + 500;
                    this.attack(other);
                    player.dashState = 0;
                    player.reversed = true;
                    player.reverseHeading = player.desiredHeading;
                    player.speed = player.baseSpeed >> 1;
                    return;
                }
            }
        } else {
            // Other units turn it to face the opposite way, e.g. heading 200 gives (328 & 0xff) =
            // 72.
            this.turnTarget = 0xff & (this.desiredHeading + 128);
        }
    }

    final void prepareAttack() {
        int sx;
        int sy;

        switch (this.comboCount) {
            case 0:
                // 设置目标角度，启动瞄准计时器
                this.desiredHeading = Codec.angleTo(this.position, this.target.position);
                this.heading = this.desiredHeading;
                this.timer = game.time + 500;
                this.comboCount = 1;
                this.anim.play(6, 1);
                return;
            case 1:
                // 等待瞄准计时器到期后开火
                if (game.time > this.timer) {
                    this.comboCount = 2;
                    this.anim.play(2, 1);
                    this.fired = false;
                }
                return;
            case 2:
                // 在第3帧触发投射物发射
                if (this.anim.frame == 2) {
                    if (!this.fired) {
                        this.fired = true;
                        // Shots start collisionRadius ahead along the heading and are converted
                        // with toPixel before reset.
                        sx = Codec.toPixel(this.position.x + this.collisionRadius
                                * Codec.cos(this.desiredHeading));

                        sy = Codec.toPixel(this.position.y + this.collisionRadius
                                * Codec.sin(this.desiredHeading));

                        // With heading 64, kind 1 fires at 80 and 48, and kind 2 at 64, 85 and 43.
                        switch (this.kind) {
                            default:
                                break;
                            case 0:
                                this.shots[0].reset(sx, sy, 1, this.desiredHeading);
                                // The same pooled instances are added to game.units again on every
                                // volley.
                                game.units.addElement(this.shots[0]);
                                break;
                            case 1:
                                this.shots[0].reset(sx, sy, 1, this.desiredHeading + 16);
                                this.shots[1].reset(sx, sy, 1, this.desiredHeading - 16);
                                game.units.addElement(this.shots[0]);
                                game.units.addElement(this.shots[1]);
                                break;
                            case 2:
                                this.shots[0].reset(sx, sy, 2, this.desiredHeading);
                                this.shots[1].reset(sx, sy, 2, this.desiredHeading + 21);
                                this.shots[2].reset(sx, sy, 2, this.desiredHeading - 21);
                                game.units.addElement(this.shots[0]);
                                game.units.addElement(this.shots[1]);
                                game.units.addElement(this.shots[2]);
                                break;
                        }
                    }
                }
                // At the end of the firing animation, stop, face the target, choose the next mode
                // and wait 750 ms in attackMode 1 or 1500 ms otherwise.
                if (this.anim.frame == this.anim.endFrame) {
                    this.comboCount = 0;

                    this.speed = (this.velocity.y = this.velocity.x = 0);
                    this.desiredHeading = Codec.angleTo(this.position, this.target.position);

                    this.heading = this.desiredHeading;
                    this.attackMode = this.chooseAttackMode();
                    if (this.attackMode != 1) {
                        this.attackReadyTime = game.time + 1500;
                    } else {
                        this.attackReadyTime = game.time + 750;
                    }
                }
                return;
        }
    }

    final void attack(Unit source) {
        // The deadState from before the hit lets the death handling below run only when that state
        // was not 1.
        int previousDeadState = this.deadState;
        super.attack(source);

        // A hit staggers for 1000 ms unless the shooter is in attackMode 2 or is already
        // staggered.
        if (this.attackMode != 2) {
            if (this.attackMode != 4) {
                this.attackMode = 4;
                this.anim.play(12, 1);
                this.attackReadyTime = game.time + 1000;

            }
        }
        if (this.health <= 0) {
            if (previousDeadState != 1) {
                game.setMusic(0);
                game.addMoney(225);
                // When the current level's first entry in save.attrTable is 3, the level is
                // cleared and message 168 is shown as well.
                if (game.save.attrTable[game.currentLevel][0] == 3) {
                    this.startAlert();
                    game.clearLevel();
                    game.showMessage(3, 168, Codec.screenHeight * 3 / 4);
                }
                // Message 165 shows on every kill at three quarters of the screen height, and
                // controlMode is reset to 0.
                game.showMessage(0, 165, Codec.screenHeight * 3 / 4);
                game.endMode(game.controlMode);
                game.controlMode = 0;
            }
        }
    }
}
