/*
 * A hidden turret that periodically opens and damages the player within a fixed reach. reset
 * cycles phase: 0 waits for deadline, 1 plays the opening once, 2 hits the player while animation
 * 2 runs and then goes back to 0 with a new 3 s deadline, and 3 is a 500 ms stagger after being
 * hit. updateTimers runs reset before advancing the sprite, and attack handles damage and the
 * level-ending death.
 */
import javax.microedition.lcdui.Graphics;

public final class Turret2 extends Unit
	implements GameTables {
	private long deadline;
	private int phase;
	private int offset;
	private Animation2 sprite;
	Turret2(Codec game, int x, int y, int range, Animation2 type) {
		super(game, 0, 0, 11, 3);
		this.target = game.player;
		this.sprite = type.copy();

		// The sprite table of the copied animation is overwritten entry by entry from
		// AttackPatterns.patterns.
		for(int k = 0; k < this.sprite.table.length; ++k) {
			for(int s = 0; s < this.sprite.table[k].length; ++s) {
				this.sprite.table[k][s] = AttackPatterns.patterns[k][s];
			}
		}

		this.collisionRadius = 27;
		this.deadline = game.time + 3000L;
		game.register(this, true);
		this.hidden = true;
		this.desiredHeading = 64;
		// Reach is the radius plus 15, which is 42; the player's radius is added when testing
		// range.
		this.offset = this.collisionRadius + 15;
	}

	final void draw(Graphics g, Tween offset) {
		int xx = Codec.toPixel(this.position.x - offset.x);
		int yy = Codec.toPixel(this.position.y - offset.y);
		this.sprite.draw(g, xx, yy, this.sprite.frame, 0, 3);
	}

	final void reset() {
		long time = this.game.time;
		switch(this.phase) {
		case 0:
			// Both waits hold while the game is paused, so the cycle does not advance.
			if(time > this.deadline && !this.game.paused) {
				this.phase = 1;
				this.sprite.play(1, 1);
			}
			break;
		case 1:
			if(this.sprite.frame == this.sprite.endFrame) {
				this.phase = 2;
				this.sprite.play(2, 2);
			}
			break;
		case 2:
			int r = this.offset + this.game.player.collisionRadius;
			int dist = Codec.distanceBetween(this.position, this.game.player.position);
			boolean inRange = dist < r;
			// Frames 0 and 1 of the attack do no damage, and the player's timers[0] must have
			// passed.
			if(inRange && this.game.time > this.game.player.timers[0] && this.sprite.frame > 1) {
				this.game.player.attack(this);
			}

			if(this.sprite.frame == this.sprite.endFrame) {
				this.phase = 0;
				this.sprite.play(0, 2);
				this.deadline = this.game.time + 3000L;
			}
			break;
		case 3:
			if(time > this.deadline && !this.game.paused) {
				this.phase = 1;
				this.sprite.play(1, 1);
			}
		}

	}

	final void updateTimers(int i) {
		super.updateTimers(i);
		this.reset();
		this.sprite.update(this.game.time, true);
	}

	final void onAttacked(Unit h) {
	}

	final void attack(Unit h) {
		super.attack(h);
		this.attackMode = 0;
		// Any hit interrupts the cycle: animation 3 plays and the turret reopens 500 ms later
		// through phase 3.
		this.phase = 3;
		this.sprite.play(3, 2);
		this.deadline = this.game.time + 500L;
		if(this.health <= 0) {
			this.game.setMusic(4);
			this.game.addMoney(300);
			this.triggered = true;
			this.game.endMode(this.game.controlMode);
			this.game.controlMode = 0;
			this.game.save.counts[this.type][this.game.currentLevel] = 0;
			this.game.setMusic(3);
			this.game.showMessage(3, 168, Codec.screenHeight * 3 / 4);
			// Death ends the level with code 2 and clears all effects.
			this.game.endLevel(2);
			this.game.effects.removeAllElements();
		}

	}
}
