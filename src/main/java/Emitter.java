/*
 * A ring-shaped trap that bursts when an active player touches it and then releases three Shooter
 * units. onAttacked starts the burst through attack, draw switches to the game's shared burst
 * animation, and updateTimers waits for that animation to stop playing before spawning. mode and
 * triggered make both the burst and the spawn happen at most once.
 */
import javax.microedition.lcdui.Graphics;

public final class Emitter extends Unit
	implements GameTables {
	private AnimationInstance animation;
	private int mode;
	Emitter(Codec game, int x, int y) {
		super(game, 0, 0, 17, 0);
		this.animation = new AnimationInstance(game.ringSheet, 11);
		// The radius is half of the larger dimension of the first ring frame; for example, a 40x30
		// frame gives 20.
		this.collisionRadius = Math.max(game.ringSheet.widths[0] >> 1, game.ringSheet.heights[0] >> 1);
	}

	final void draw(Graphics g, Tween offset) {
		int xx = this.position.x - offset.x;
		int yy = this.position.y - offset.y;
		AnimationInstance inst = this.animation;
		if(this.mode == 1) {
			inst = this.game.burstAnim;
		}

		// The animation advances inside draw, by the game's frame delta.
		inst.advance(this.game.frameDelta);
		inst.position.x = xx;
		inst.position.y = yy;
		inst.draw(g, 3, -1);
	}

	final void updateTimers(int interval) {
		// triggered makes the spawn happen once, after the shared burst animation has finished.
		if(this.mode == 1 && !this.game.burstAnim.current.playing && !this.triggered) {
			this.triggered = true;

			for(int k = 0; k < 3; ++k) {
				Unit m = new Shooter(this.game, Codec.toPixel(this.position.x), Codec.toPixel(this.position.y), 3);
				this.game.place(m, m.position);
				this.game.units.addElement(m);
			}

			// The level's count in row 3 rises by 3 to match the three Shooters added.
			this.game.save.counts[3][this.game.currentLevel] += 3;
		}

	}

	final void reset() {
	}

	final void onAttacked(Unit h) {
		if(this.mode == 0 && h.type == 0) {
			PlayerUnit player = (PlayerUnit)h;
			// Only a player whose cooldownUntil is still in the future sets off the ring.
			if(player.cooldownUntil > this.game.time) {
				this.attack(h);
			}
		}

	}

	final void attack(Unit h) {
		if(this.mode != 1) {
			this.mode = 1;
			this.game.playSound(5, false);
			this.game.burstAnim.current.start();
			// Setting off the ring ends the player's cooldown at once, clears the canvas flags,
			// and takes this ring off its type's count for the level.
			this.game.player.cooldownUntil = this.game.time;
			((BaseCanvas)this.game).flags = 0;
			this.game.save.counts[this.type][this.game.currentLevel] -= 1;
		}

	}
}
