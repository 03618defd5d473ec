/*
 * Runs a moving enemy that drops Pulse hazards from a fixed pool of six. reset either follows the
 * AI in mode 0 or accelerates toward maxSpeed. After a delay of game.random(1000), it re-places
 * the next pulse in the pool at the spawner's position. updateTimers skips reset and movement in
 * control mode 1, or while the player's stat 3 is 6 before timers2[7]. The animation keeps running
 * in both cases.
 */
import javax.microedition.lcdui.Graphics;

public final class Spawner extends Unit implements GameTables {
	private long nextPulseTime;
	int mode;
	private Animation2 animation;
	private Pulse[] pulses;
	private int pulseIndex;

	Spawner(Codec game, int x, int y) {
		super(game, 0, 0, 4, 1);
		this.pulses = new Pulse[6];
		this.collisionRadius = 23;
		this.animation = game.spawnerAnimation.copy();
		this.animation.interval = 140;
		this.nextPulseTime = 0;
		for (int i = 0; i < this.pulses.length; ++i) {
			this.pulses[i] = new Pulse(game, 0, 0);
		}
	}

	final void draw(Graphics g, Tween camera) {
		int dx = Codec.toPixel(this.position.x - camera.x);
		int dy = Codec.toPixel(this.position.y - camera.y);
		// Adds a quarter turn (64 of 256) before picking one of eight 32-step sectors.
		int alpha = (0xFF & this.desiredHeading + 16 + 64) >> 5;
		if (this.deadState == 0) {
			this.animation.draw(g, dx, dy, this.animation.frame, alpha, 3);
		}
	}

	final void reset() {
		if (this.deadState == 0) {
			if (this.mode == 0) {
				this.updateAI(game.time);
				this.checkTriggers(1);
				this.awake = true;
			} else {
				this.behavior = 8;
				if (this.speed < this.maxSpeed) {
					this.speed = Codec.mulFixed(this.speed, GameTables.ACCELERATION);
				}
			}
			// Pulses are reused in turn; a finished one is put back into the unit list.
			if (game.time > this.nextPulseTime) {
				this.nextPulseTime = game.time + game.random(1000);
				// This is read before setTarget because setTarget clears triggered. Only an
				// expired pulse is re-added, so this code does not list an active one twice.
				final boolean expired = this.pulses[this.pulseIndex].triggered;
				this.pulses[this.pulseIndex].setTarget(this.position.x, this.position.y);
				if (expired) {
					game.units.addElement(this.pulses[this.pulseIndex]);
				}
				this.pulseIndex = (this.pulseIndex + 1) % 6;
			}
			if (this.awake) {
				this.updateTurn();
				this.awake = false;
			}
		}
	}

	final void updateTimers(int delta) {
		super.updateTimers(delta);
		if ((game.player.stats[3] != 6 || game.time >= game.player.timers2[7]) && game.controlMode != 1) {
			this.reset();
			this.move(delta);
		}
		long t = game.time;
		this.animation.update(t, false);
	}

	final void onAttacked(Unit other) {
		if (other.type == 0 && game.controlMode != 1) {
			PlayerUnit player = (PlayerUnit) other;
			if (this.deadState == 0 && player.timers2[0] < game.time) {
				game.vibrate();
				player.timers2[0] = game.time + 1500;
				game.playEffect(155, 0);
				other.attack(this);
			}
		}
	}
}
