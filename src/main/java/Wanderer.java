/*
 * A ground enemy that idles, alerts when the player is near, chases for a while and then wanders
 * off. updateTimers drives mode (0 idle, 1 alert, 2 chase, 3 wander) unless reversed is set, then
 * always moves and advances the sprite. setMode switches mode, behavior, speed and animation, and
 * setPhase picks the sprite animation and timerA, so the idle animations 2 and 5 alternate. The
 * player's stats[3] being 6 while timers2[7] is still ahead, or control mode 1, stops it from
 * alerting or chasing.
 */
import javax.microedition.lcdui.Graphics;

public final class Wanderer extends Unit
	implements GameTables {
	private int mode;
	private int subMode;
	private long timerA;
	private long timerB;
	private long timerC;
	private Animation2 sprite;
	private int startX;
	private int startY;
	private long nextCheck;

	Wanderer(Codec game, int x, int y) {
		super(game, 0, 0, 6, 1);
		this.turning = 0;
		this.collisionRadius = 20;
		this.sprite = game.wandererAnim.copy();
		this.sprite.interval = 140;
		this.setMode(0);
	}

	final void draw(Graphics g, Tween offset) {
		int xx = Codec.toPixel(this.position.x - offset.x);
		int yy = Codec.toPixel(this.position.y - offset.y);
		switch(this.mode) {
		case 0:
		case 1:
			this.sprite.draw(g, xx, yy, this.sprite.frame, 0, 3);
			break;
		case 2:
		case 3:
		case 4:
			// Only the chase and wander modes face their heading, using the same eight-octant
			// rounding as other units.
			int index = (255 & this.desiredHeading + 16) >> 5;
			this.sprite.draw(g, xx, yy, this.sprite.frame, index, 3);
		}

	}

	final void reset() {
	}

	final void updateTimers(int timeDelta) {
		if(!this.reversed) {
			switch(this.mode) {
			case 0: {
				// Nothing runs on the first frame.
				if(this.firstFrame) {
					return;
				}

				Unit player = this.game.player;
				int dist = Codec.distanceBetween(this.position, player.position);
				// Alerts only when the player is within 50 and not under the suppression
				// condition.
				if(this.game.player.stats[3] == 6 && this.game.time < this.game.player.timers2[7] || this.game.controlMode == 1 || dist > 50) {
					break;
				}

				this.setMode(1);
				break;
			}
			case 1:
				if(this.timerC < this.game.time) {
					this.setMode(2);
				}
				break;
			case 2: {
				if(this.game.player.stats[3] == 6 && this.game.time < this.game.player.timers2[7] || this.game.controlMode == 1) {
					this.setMode(0);
					return;
				}

				Unit player = this.game.player;
				// nextCheck is set by contact in onAttacked; until it passes, the wanderer keeps
				// its random bounce heading at base speed instead of steering.
				if(this.game.time > this.nextCheck) {
					// The chase gives up once the player is more than 150 px from where the chase
					// began; positions are in fixed point and are converted to pixels first.
					if(Codec.distance(Codec.toPixel(this.startX), Codec.toPixel(this.startY), Codec.toPixel(player.position.x), Codec.toPixel(player.position.y)) > 150) {
						this.setMode(3);
					} else {
						this.awake = true;
						this.desiredHeading = Codec.angleTo(this.position, this.game.player.position);
					}
				} else {
					this.speed = this.baseSpeed;
				}

				if(this.awake) {
					this.updateTurn();
					this.awake = false;
				}
				break;
			}
			case 3:
				this.updateAI(this.game.time);
				// Wandering uses the generic AI until timerB, which is 3 s after entering the
				// mode, and then returns to idle.
				if(this.timerB < this.game.time) {
					this.setMode(0);
				} else if(this.awake) {
					this.updateTurn();
					this.awake = false;
				}
			}
		}

		this.move(timeDelta);
		this.sprite.update(this.game.time, false);
		switch(this.subMode) {
		// Idle animation 2 lasts 1500 ms and animation 5 lasts 1000 ms, each then switching to the
		// other; other phases leave subMode alone and stop the toggle.
		case 2:
			if(this.timerA < this.game.time) {
				this.setPhase(5);
			}
			break;
		case 5:
			if(this.timerA < this.game.time) {
				this.setPhase(2);
			}
		}

	}

	final void acquireTarget(Unit h, int dp) {
		// Only the player (type 0) is taken as a target.
		if(h.type == 0) {
			super.acquireTarget(h, dp);
		}

	}

	final void onAttacked(Unit h) {
		if(h.type == 0) {
			switch(this.mode) {
			case 0:
				// Touching an idle wanderer hurts the player when timers[0] allows and alerts the
				// wanderer unless it is suppressed.
				if(h.timers[0] < this.game.time) {
					h.attack(this);
				}

				if(this.game.player.stats[3] == 6 && this.game.time < this.game.player.timers2[7] || this.game.controlMode == 1) {
					return;
				}

				this.setMode(1);
				return;
			case 1:
			default:
				return;
			case 2:
				if(h.timers[0] < this.game.time) {
					h.attack(this);
				}

				// Contact during a chase turns it to a random heading for at least 1 s.
				if(this.game.time > this.nextCheck) {
					this.nextCheck = this.game.time + 1000L;
					this.heading = this.desiredHeading = this.game.random(256);
				}
			}
		}

	}

	private void setMode(int newMode) {
		// Mode changes are ignored while reversed is set.
		if(!this.reversed) {
			switch(newMode) {
			case 0:
				this.mode = newMode;
				this.setPhase(2);
				this.behavior = 7;
				break;
			case 1:
				this.mode = newMode;
				this.setPhase(6);
				this.timerC = this.game.time + 1000L;
				this.behavior = 7;
				break;
			case 2:
				// The chase is refused under the suppression condition, leaving the current mode
				// unchanged.
				if(this.game.player.stats[3] == 6 && this.game.time < this.game.player.timers2[7] || this.game.controlMode == 1) {
					return;
				}

				this.mode = newMode;
				this.setPhase(3);
				this.behavior = 7;
				this.awake = true;
				this.heading = this.desiredHeading = Codec.angleTo(this.position, this.game.player.position);
				this.maxSpeed = this.baseSpeed;
				// The chase start point is recorded in fixed point for the 150 px give-up test.
				this.startX = this.position.x;
				this.startY = this.position.y;
				break;
			case 3:
				this.mode = newMode;
				this.setPhase(0);
				this.behavior = 1;
				this.idleUntil = this.game.time + 3000L;
				// Wandering caps speed at half the base; for example, 40 becomes 20.
				this.maxSpeed = 50 * this.baseSpeed / 100;
				this.timerB = this.idleUntil;
			}

		}
	}

	private void setPhase(int phase) {
		switch(phase) {
		case 0:
		case 3:
			this.subMode = phase;
			this.sprite.play(phase, 2);
			break;
		case 1:
		case 4:
		default:
			break;
		case 2:
			this.subMode = phase;
			this.sprite.play(phase, 2);
			this.timerA = this.game.time + 1500L;
			break;
		case 5:
			this.subMode = phase;
			this.sprite.play(phase, 2);
			this.timerA = this.game.time + 1000L;
			break;
		case 6:
			this.subMode = phase;
			// The alert animation plays with mode 1, unlike the others, which use mode 2.
			this.sprite.play(phase, 1);
		}

	}
}
