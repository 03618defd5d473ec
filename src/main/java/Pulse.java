/*
 * A short-lived hazard left behind by a Spawner. setTarget places it and gives it 3000 of game
 * time, after which reset marks it triggered. Player contact vibrates and plays a sound on every
 * touch, but the player's attack call is limited to once per 1500 through timers2[0].
 */
import javax.microedition.lcdui.Graphics;

public final class Pulse extends Unit implements GameTables {
	private int frame;
	long expireTime;

	Pulse(Codec game, int x, int y) {
		super(game, 0, 0, 21, 1);
		this.collisionRadius = 16;
		this.health = 0;
		this.frame = game.random(3);
		this.setTarget(this.position.x, this.position.y);
		// Starts out triggered, so the owning Spawner treats it as free and adds it to game.units
		// on first use.
		this.triggered = true;
	}

	final void setTarget(int x, int y) {
		Tween position = this.position;
		this.position.y = 0;
		position.x = 0;
		this.position.x = x;
		this.position.y = y;
		this.triggered = false;
		this.expireTime = game.time + 3000;
	}

	final void draw(Graphics g, Tween camera) {
		int dx = Codec.toPixel(this.position.x - camera.x);
		int dy = Codec.toPixel(this.position.y - camera.y);
		game.pulseSprites.draw(g, dx, dy, this.frame, 3);
	}

	final void updateTimers(int delta) {
		this.reset();
	}

	final void reset() {
		if (game.time > this.expireTime) {
			this.triggered = true;
		}
	}

	final void onAttacked(Unit other) {
		if (other.type == 0 && game.controlMode != 1) {
			PlayerUnit player = (PlayerUnit)other;
			game.vibrate();
			if (player.timers2[0] < game.time) {
				other.attack(this);
				player.timers2[0] = game.time + 1500;
			}
			game.playEffect(155, 0);
		}
	}
}
