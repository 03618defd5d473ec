/*
 * Runs an enemy that picks an animation clip each tick from its behavior and attack mode, fires
 * one or two projectiles through a three-stage attack, and pays out when killed. updateTimers
 * moves the unit, then runs reset for AI, triggers and turning, then selects a clip and advances
 * it with game.time. attackMode 4 is a timed hit reaction: attack enters it and reset leaves it.
 * prepareAttack walks comboCount through 0, 1 and 2, and on the last stage reuses
 * game.projectiles[0] and [1].
 */
import javax.microedition.lcdui.Graphics;

public final class Builder extends Unit implements GameTables {
	private Animation2 animation;
	private int shotType;

	Builder(Codec game, int x, int y, int type) {
		super(game, 0, 0, 1, 2);
		this.collisionRadius = 4 + 20 * this.height / 65;
		this.desiredHeading = game.random(256);
		this.animation = game.builderAnimation.copy();
		for (int i = 0; i < this.animation.table.length; ++i) {
			for (int k = 0; k < this.animation.table[i].length; ++k) {
				// Each pair of clips takes the same row of frame times.
				this.animation.table[i][k] = GameTables.builderFrameTimes[i >> 1][k];
			}
		}
		this.collisionRadius = 23;
		this.shotType = type;
	}

	final void draw(Graphics g, Tween camera) {
		int dx;
		int dy;
		if (this.animation.state == 0 && this.deadState == 0) {
			Tween offset = this.jitterPosition();
			dx = offset.x - camera.x;
			dy = offset.y - camera.y;
		} else {
			dx = this.position.x - camera.x;
			dy = this.position.y - camera.y;
		}
		if (this.deadState == 0) {
			// Headings use a 256-step circle. Adding 16 centres eight 32-step sectors, so heading
			// 240 gives sector 0 and heading 48 gives sector 2.
			int alpha = (0xFF & this.desiredHeading + 16) >> 5;
			this.animation.draw(g, Codec.toPixel(dx), Codec.toPixel(dy), this.animation.frame, alpha, 3);
			if (this.stunTimer > -1) {
				game.stunStars.draw(g, Codec.toPixel(dx), Codec.toPixel(dy) - this.collisionRadius - game.stunStars.heights[0] - 2, this.stunTimer, 20);
			}
		} else {
			game.wreckSprite.draw(g, Codec.toPixel(dx), Codec.toPixel(dy), 0, 3);
		}
		if (game.controlMode == 2) {
			this.drawEffect(g, camera);
		}
	}

	final void updateTimers(int delta) {
		super.updateTimers(delta);
		if (this.deadState < 1) {
			this.move(delta);
			this.reset();
			if (this.behavior == 4) {
				// Clips restart only when the state differs, so a running clip is not reset every
				// tick.
				if (this.attackMode == 0 && this.animation.state != 12) {
					this.animation.play(12, 2);
				}
				if (this.attackMode == 2) {
					if (this.animation.state != 8) {
						this.animation.play(8, 1);
					} else if (game.time > this.attackReadyTime && !this.canAttack && this.animation.direction == 1) {
						this.animation.loops = 1;
						this.animation.direction = -1;
						this.animation.endFrame = 0;
					} else if (this.animation.direction == -1 && this.animation.frame == 0) {
						this.canAttack = true;
					}
				}
			} else if (this.behavior == 5) {
				if (this.animation.state != 2) {
					this.animation.play(2, 2);
				}
			} else if (this.speed <= GameTables.MIN_SPEED) {
				if (this.animation.state != 12) {
					this.animation.play(12, 2);
				}
			} else if (this.animation.state != 10) {
				this.animation.play(10, 2);
			}
			long t = game.time;
			this.animation.update(t, true);
		}
	}

	final void reset() {
		this.updateAI(game.time);
		if (this.attackMode == 4 && game.time > this.attackReadyTime) {
			this.animation.play(12);
			this.chooseAttackMode();
		}
		if (this.behavior != 4) {
			this.checkTriggers(1);
		}
		if (this.awake) {
			this.updateTurn();
			this.awake = false;
		}
	}

	final void onAttacked(Unit other) {
		if (other.type == 0) {
			PlayerUnit player = (PlayerUnit)other;
			// Moving lastMoveTime 500 ahead lets this contact land at most once per 500 of game
			// time.
			if (this.deadState == 1 && player.cooldownUntil > game.time && game.time > player.lastMoveTime) {
				player.lastMoveTime = game.time + 500;
				this.attack(other);
			} else if (this.behavior == 4 && player.dashState == 1) {
				player.lastMoveTime = game.time + 500;
				this.attack(other);
				// A dash into the unit while behavior is 4 ends the dash, marks the player
				// reversed with its current heading and halves its speed.
				player.dashState = 0;
				player.reversed = true;
				player.reverseHeading = player.desiredHeading;
				player.speed = player.baseSpeed >> 1;
			}
		}
	}

	final void attack(Unit unit) {
		// This value is captured before super.attack, so the death branch runs only if the unit
		// was not already in dead state 1.
		final int deadState = this.deadState;
		super.attack(unit);
		// Modes 2 and 4 are kept, so a hit neither cancels the wind-up nor restarts a running
		// reaction.
		if (this.attackMode != 2 && this.attackMode != 4) {
			this.attackMode = 4;
			this.animation.play(0, 1);
			this.attackReadyTime = game.time + 1000;
		}
		if (this.health <= 0 && deadState != 1) {
			game.setMusic(0);
			game.addMoney(70);
			if (game.save.attrTable[game.currentLevel][0] == 3) {
				this.startAlert();
				game.clearLevel();
				game.showMessage(3, 168, Codec.screenHeight * 3 / 4);
			}
			game.showMessage(0, 165, Codec.screenHeight * 3 / 4);
			game.subState = 0;
			this.behavior = 7;
		}
	}

	final void prepareAttack() {
		long t = game.time;
		switch (this.comboCount) {
			case 0: {
				this.attackReadyTime = t + 1000;
				this.heading = (this.desiredHeading = Codec.angleTo(this.position, this.target.position));
				this.comboCount = 1;
				this.animation.play(6, 2);
				break;
			}
			case 1: {
				// Pins the loop start at frame 4, so the clip repeats its tail while waiting for
				// attackReadyTime.
				if (this.animation.frame == 4) {
					this.animation.loopStart = 4;
				}
				if (t > this.attackReadyTime) {
					this.comboCount = 2;
					this.animation.play(4, 1);
					break;
				}
				break;
			}
			case 2: {
				if (this.animation.frame == this.animation.endFrame) {
					final int kind = this.shotType == 2 ? 5 : 4;
					game.projectiles[0].reset(Codec.toPixel(this.position.x), Codec.toPixel(this.position.y), kind, this.desiredHeading);
					game.units.insertElementAt(game.projectiles[0], 0);
					if (this.shotType == 1) {
						game.projectiles[1].reset(Codec.toPixel(this.position.x), Codec.toPixel(this.position.y), kind, 0xFF & this.desiredHeading - 16);
						game.units.insertElementAt(game.projectiles[1], 0);
						final Projectile playerProjectile = game.projectiles[0];
						// The two shots leave at the heading minus and plus 16 steps, which is
						// 22.5 degrees either side of the aim on the 256-step circle.
						final int spread = 0xFF & this.desiredHeading + 16;
						playerProjectile.desiredHeading = spread;
						playerProjectile.heading = spread;
					}
					this.comboCount = 0;
					this.speed = 0;
					this.velocity.y = (this.velocity.x = 0);
					this.heading = (this.desiredHeading = Codec.angleTo(this.position, this.target.position));
					this.attackMode = this.chooseAttackMode();
					// The next wind-up lasts 750 when the chosen mode is 1 and 1500 otherwise.
					this.attackReadyTime = ((this.attackMode == 1) ? (t + 750) : (t + 1500));
					break;
				}
				break;
			}
		}
	}
}
