/*
 * A chasing enemy unit whose Codec-driven updates drive a charge-and-dash combo against its
 * target. updateTimers moves it, runs reset for AI, triggers and turning, and then picks which
 * Animation2 state to play from behavior, attackMode and speed. prepareAttack steps through the
 * combo, and onAttacked and attack handle contact with the player, recoil and death.
 * attackReadyTime is the shared deadline for combo steps, recoil and the reversing attack
 * animation, so the order of these calls in one update matters.
 */
import javax.microedition.lcdui.Graphics;

public final class Chaser2 extends Unit
	implements GameTables {
	private int kind;
	private Animation2 sprite;
	/**
	 * Fixed-point spot the dash heads for, recorded at the start of the combo's run phase.
	 */
	private Tween dashTarget;
	Chaser2(Codec game, int x, int y, int type) {
		super(game, 0, 0, 7, 2);
		this.kind = type;
		this.desiredHeading = game.random(256);
		this.sprite = game.chaserAnim.copy();
		this.sprite.interval = 140;
		this.collisionRadius = 25;
		this.dashTarget = new Tween(0, 0);
	}

	final void draw(Graphics g, Tween offset) {
		int xx = 0;
		int yy = 0;
		// While the state-8 recoil animation holds on its last frame and the unit is alive, it is
		// drawn at a jittered position.
		if(this.sprite.state == 8 && this.sprite.frame == this.sprite.endFrame && this.deadState == 0) {
			Tween pos = this.jitterPosition();
			xx = pos.x - offset.x;
			yy = pos.y - offset.y;
		} else {
			xx = this.position.x - offset.x;
			yy = this.position.y - offset.y;
		}

		if(this.deadState == 0) {
			// Adding 16 (half of a 32-unit sector) before the shift rounds the 0..255 heading to
			// the nearest of eight octants; for example, heading 250 gives 266 & 255 = 10, which
			// is octant 0, and heading 48 gives 64 >> 5 = 2.
			int index = (255 & this.desiredHeading + 16) >> 5;
			this.sprite.draw(g, Codec.toPixel(xx), Codec.toPixel(yy), this.sprite.frame, index, 3);
			if(this.stunTimer > -1) {
				// The stun stars are drawn above the sprite, lifted by the radius, the star height
				// and a 2px gap; stunTimer is the frame, anchored top left (20).
				this.game.stunStars.draw(g, Codec.toPixel(xx), Codec.toPixel(yy) - this.collisionRadius - this.game.stunStars.heights[0] - 2, this.stunTimer, 20);
			}
		} else {
			this.game.deadSheet.draw(g, Codec.toPixel(xx), Codec.toPixel(yy), 0, 3);
		}

		if(this.game.controlMode == 2) {
			this.drawEffect(g, offset);
		}

	}

	final void updateTimers(int interval) {
		super.updateTimers(interval);
		if(this.deadState < 1) {
			// Moving comes before reset so that AI and triggers see this frame's position.
			this.move(interval);
			this.reset();
			// Animation choice: attacking uses idle or the wind-up, behavior 5 uses state 12, and
			// otherwise speed at or below MIN_SPEED shows idle and anything faster shows the walk
			// cycle.
			if(this.behavior == 4) {
				if(this.attackMode == 0 && this.sprite.state != 0) {
					this.sprite.play(0, 2, 180);
				}

				if(this.attackMode == 2) {
					// The wind-up plays forward once to its last frame, waits for attackReadyTime,
					// then runs backwards to frame 0, and only then sets canAttack.
					if(this.sprite.state != 6) {
						this.sprite.play(6, 1, 100);
						this.sprite.endFrame = this.sprite.length - 1;
					} else if(this.game.time > this.attackReadyTime && !this.canAttack && this.sprite.direction == 1) {
						// Setting loops to 1 makes the reversed playback step on the next
						// update rather than waiting out a full frame delay.
						this.sprite.loops = 1;
						this.sprite.direction = -1;
						this.sprite.endFrame = 0;
					} else if(this.sprite.direction == -1 && this.sprite.frame == 0) {
						this.canAttack = true;
					}
				}
			} else if(this.behavior == 5) {
				if(this.sprite.state != 12) {
					this.sprite.play(12, 2, 140);
				}
			} else if(this.speed <= MIN_SPEED) {
				if(this.sprite.state != 0) {
					this.sprite.play(0, 2, 180);
				}
			} else if(this.sprite.state != 2) {
				this.sprite.play(2, 2, 140);
			}

			this.sprite.update(this.game.time, false);
		}

	}

	final void reset() {
		this.updateAI(this.game.time);
		// After a recoil, once its deadline passes, the unit returns to idle and re-chooses an
		// attack mode.
		if(this.attackMode == 4 && this.game.time > this.attackReadyTime) {
			this.sprite.play(0);
			this.chooseAttackMode();
		}

		// Triggers are not checked while attacking.
		if(this.behavior != 4) {
			this.checkTriggers(1);
		}

		// awake asks for one heading update, and it is cleared so the turn happens once per
		// request.
		if(this.awake) {
			this.updateTurn();
			this.awake = false;
		}

	}

	final void onAttacked(Unit h) {
		if(h.type == 0) {
			PlayerUnit player = (PlayerUnit)h;
			// A player in cooldown can hit a unit with deadState 1; lastMoveTime throttles this to
			// one hit per 500 ms.
			if(this.deadState == 1 && player.cooldownUntil > this.game.time && this.game.time > player.lastMoveTime) {
				player.lastMoveTime = this.game.time + 500L;
				this.attack(h);
				return;
			}

			if(this.behavior == 4) {
				// Touching the player during the charge step ends it early and goes straight to
				// the dash, the same transition as prepareAttack's case 1; kind 2 also sets the
				// player's timers2[3] to 1.5 s ahead and plays sound 16.
				if(this.comboCount == 1) {
					this.canUseItem = false;
					this.comboCount = 2;
					this.attackReadyTime = this.game.time + 750L;
					this.speed = MIN_SPEED << 4;
					this.heading = this.desiredHeading = Codec.angleTo(this.position, this.dashTarget);
					if(this.kind == 2) {
						player.timers2[3] = this.game.time + 1500L;
						this.game.playSound(16, false);
					}

					h.attack(this);
				}

				// A dashing player wins the clash: the chaser takes the hit, the player's dash is
				// cancelled and the player bounces back along its heading at half base speed.
				if(player.dashState == 1) {
					player.lastMoveTime = this.game.time + 500L;
					this.attack(h);
					player.dashState = 0;
					player.reversed = true;
					player.reverseHeading = player.desiredHeading;
					player.speed = player.baseSpeed >> 1;
				}
			}
		}

	}

	final void attack(Unit h) {
		// deadState is saved before super.attack, which may change it, so the death rewards below
		// run only if the unit was not already in deadState 1.
		int mode = this.deadState;
		super.attack(h);
		// A hit during the wind-up (2) or an existing recoil (4) does not restart the recoil;
		// otherwise recoil lasts 1000 ms.
		if(this.attackMode != 2 && this.attackMode != 4) {
			this.attackMode = 4;
			this.sprite.play(8, 1);
			this.attackReadyTime = this.game.time + 1000L;
		}

		if(this.health <= 0 && mode != 1) {
			this.game.setMusic(0);
			this.game.addMoney(225);
			// On levels whose first attribute is 3, this kill also raises the alert, clears the
			// level and shows message 3.
			if(this.game.save.attrTable[this.game.currentLevel][0] == 3) {
				this.startAlert();
				this.game.clearLevel();
				this.game.showMessage(3, 168, Codec.screenHeight * 3 / 4);
			}

			this.game.showMessage(0, 165, Codec.screenHeight * 3 / 4);
			this.game.subState = 0;
			this.behavior = 7;
		}

	}

	/**
	 * Combo steps: 0 aims and starts the wind-up, 1 charges, 2 dashes toward dashTarget, and then the
	 * combo goes back to 0.
	 */
	final void prepareAttack() {
		long time = this.game.time;
		switch(this.comboCount) {
		case 0:
			this.heading = this.desiredHeading = Codec.angleTo(this.position, this.target.position);
			this.comboCount = 1;
			this.sprite.play(10);
			this.attackReadyTime = time + 750;
			break;
		case 1:
			if(time <= this.attackReadyTime) {
				if(this.canUseItem) {
					// While charging, speed doubles on each call up to four times baseSpeed; for
					// example, with speed 10 and baseSpeed 8 it goes 20, then min(40, 32) = 32.
					this.speed = Math.min(this.speed << 1, this.baseSpeed << 2);
					this.awake = true;
				}
			}
	
			if(time > this.attackReadyTime) {
				if(this.canUseItem) {
					this.canUseItem = false;
					this.comboCount = 2;
					this.attackReadyTime = time + 750;
					this.speed = MIN_SPEED << 4;
					this.heading = this.desiredHeading = Codec.angleTo(this.position, this.dashTarget);
				} else {
					// The current position becomes dashTarget before the run starts, so the later
					// dash steers back to this spot; the run's length comes from the per-kind
					// delay table.
					this.dashTarget.x = this.position.x;
					this.dashTarget.y = this.position.y;
					this.canUseItem = true;
					this.sprite.play(4, 2, 140);
					this.speed = this.maxSpeed << 1;
					this.awake = true;
					this.attackReadyTime = time + AttackPatterns.delays[this.kind];
				}
			}
	
			return;
		case 2:
			this.speed = Math.min(this.speed << 1, this.baseSpeed << 1);
			this.heading = this.desiredHeading = Codec.angleTo(this.position, this.dashTarget);
			if(time <= this.attackReadyTime) {
				if(this.position.x != this.dashTarget.x || this.position.y != this.dashTarget.y) {
					// The dash continues until it reaches dashTarget, the time runs out, or the
					// velocity drops to MIN_SPEED or below on both axes.
					if(Math.abs(this.velocity.x) > MIN_SPEED || Math.abs(this.velocity.y) > MIN_SPEED) {
						return;
					}
				}	
			}

			// When the dash ends, the unit stops dead, faces its target, and waits 750 ms if the
			// new mode is 1, otherwise 1500 ms.
			this.comboCount = 0;
			this.speed = this.velocity.x = this.velocity.y = 0;
			this.heading = this.desiredHeading = Codec.angleTo(this.position, this.target.position);
			this.attackMode = this.chooseAttackMode();
			this.attackReadyTime = this.attackMode == 1 ? time + 750 : time + 1500;
		default:
			return;
		}
	}
}
