/*
 * A short-lived, reusable hazard unit of six kinds (0..5) that moves along a heading until it
 * expires or hits something. The constructor picks visuals and speed per kind and then calls
 * reset(x, y, kind, heading), which Spawner2 also calls to relaunch one instance. updateTimers
 * moves the projectile until expiry. flag 1 marks it spent, schedule sets a linger deadline in
 * timer, and the no-argument reset sets triggered once the end animation and linger are over.
 * Kinds 3 and above set triggered as soon as they are spent.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Projectile extends Unit
	implements GameTables {
	long expiry;
	private long timer;
	private int flag;
	private int kind;
	private AnimationInstance animation;
	private Image image;
	Projectile(Codec game, int x, int y, int kind, int heading) {
		super(game, x, y, 22, 1);
		this.collisionRadius = 16;
		this.health = 0;
		switch(kind) {
		case 0:
			this.animation = new AnimationInstance(game.puffSheet, 81);
			break;
		case 1:
		case 2:
			this.animation = new AnimationInstance(game.sparkSheet, 16);
			// Kinds 1 to 5 move at two thirds of base speed; for example, 30 becomes 20.
			this.baseSpeed = 2 * this.baseSpeed / 3;
			break;
		case 3:
			// Kind 3 uses a static image and has no AnimationInstance, so code paths for kind 3
			// never touch animation.
			this.image = game.projectileImage;
			this.baseSpeed = 2 * this.baseSpeed / 3;
			this.attackPower = 13;
			break;
		case 4:
		case 5:
			this.animation = new AnimationInstance(game.dustSheet, 80);
			this.baseSpeed = 2 * this.baseSpeed / 3;
		}

		this.reset(x, y, kind, heading);
	}

	final void reset(int x, int y, int kind, int heading) {
		// Arguments are in pixels and are stored as fixed point.
		this.position.x = Codec.toFixed(x);
		this.position.y = Codec.toFixed(y);
		this.triggered = false;
		this.kind = kind;
		this.flag = 0;
		switch(this.kind) {
		case 0:
			this.animation.current = this.animation.frames[0];
			this.animation.current.start();
			this.expiry = this.game.time + 1000L;
			// Kind 0 aims at the player but stays within ±32 heading units of the given heading;
			// for example, with heading 64 and a player angle of 120 it gets min(120, 96) = 96,
			// which is then kept by max(96, 32).
			this.desiredHeading = this.heading = Math.max(Math.min(Codec.angleTo(this.position, this.game.player.position), heading + 32), heading - 32);
			return;
		case 1:
		case 2:
			this.animation.current = this.animation.frames[0];
			this.animation.current.start();
			this.expiry = this.game.time + 750L;
			this.heading = heading;
			this.desiredHeading = heading;
			return;
		case 3:
			this.desiredHeading = this.heading = Codec.angleTo(this.position, this.game.player.position);
			this.expiry = this.game.time + 1500L;
			return;
		case 4:
		case 5:
			this.animation.current = this.animation.frames[0];
			this.animation.current.start();
			this.heading = heading;
			this.desiredHeading = heading;
			this.expiry = this.game.time + 1000L;
		default:
		}
	}

	final void draw(Graphics g, Tween offset) {
		int xx = this.position.x - offset.x;
		int yy = this.position.y - offset.y;
		if(this.kind == 3) {
			g.drawImage(this.image, Codec.toPixel(xx), Codec.toPixel(yy), 3);
		} else {
			this.animation.position.x = xx;
			this.animation.position.y = yy;
			if(this.kind != 4 && this.kind != 5) {
				this.animation.draw(g, 3, -1);
			} else {
				int index = 0;
				// Kinds 4 and 5 use eight octants: the octant's half picks one of four quadrant
				// codes, passed as draw's last argument, and its parity picks frame set 0 or 1.
				// For example, heading 100 gives octant 3, which is quadrant code 5 with set 1.
				int dir = (255 & this.desiredHeading + 16) >> 5;
				int anim = 0;
				switch(dir >> 1) {
				case 0:
					anim = 0;
					break;
				case 1:
					anim = 5;
					break;
				case 2:
					anim = 3;
					break;
				case 3:
					anim = 6;
				}

				index = dir % 2;
				this.animation.current = this.animation.frames[index];
				this.animation.draw(g, 3, anim);
			}
		}

	}

	final void updateTimers(int interval) {
		if(this.kind != 3) {
			this.animation.advance(this.game.frameDelta);
		}

		// Before moving, reset checks whether an already spent projectile has finished lingering.
		this.reset();
		if(this.flag != 1) {
			if(this.game.time > this.expiry) {
				this.flag = 1;
				this.schedule();
				// On expiry, kinds 3 and above finish at once, while the others play their end
				// animation from frame set 1.
				if(this.kind >= 3) {
					this.triggered = true;
				} else {
					this.animation.current = this.animation.frames[1];
					this.animation.current.start();
				}

			} else {
				this.speed = this.baseSpeed;
				this.move(interval);
			}
		}
	}

	final void reset() {
		// Kind 0 finishes as soon as its end animation stops; kinds 1 and 2 also wait for the
		// linger deadline.
		if(this.flag == 1 && this.kind < 3 && !this.animation.current.playing && (this.kind == 0 || this.game.time > this.timer)) {
			this.triggered = true;
		}

	}

	final void onAttacked(Unit h) {
		if(this.flag != 1 && h.type == 0) {
			PlayerUnit player = (PlayerUnit)h;
			this.flag = 1;
			this.schedule();
			// The player takes damage only when its timers[0] has passed.
			if(h.timers[0] < this.game.time) {
				h.attack(this);
			}

			if(this.kind == 5) {
				player.timers2[13] = this.game.time + 2000L;
			}

			if(this.kind >= 3) {
				this.triggered = true;
			} else {
				this.animation.current = this.animation.frames[1];
				this.animation.current.start();
			}
		}

		// A type-11 unit finishes the projectile at once and is hit when its own timers[0] allows.
		if(this.flag != 1 && h.type == 11) {
			this.triggered = true;
			if(h.timers[0] < this.game.time) {
				h.attack(this);
			}
		}

		// While lingering (timer in the future), the spent projectile keeps hurting a player who
		// stays in contact.
		if(h.type == 0 && this.timer > this.game.time && h.timers[0] < this.game.time) {
			h.attack(this);
		}

	}

	final void attack(Unit h) {
		// When struck, an animated kind that is not yet spent stops and plays its end animation;
		// kinds 3 and above ignore hits.
		if(this.kind < 3 && this.flag != 1) {
			this.flag = 1;
			this.schedule();
			this.animation.current = this.animation.frames[1];
			this.animation.current.start();
		}

	}

	private void schedule() {
		if(this.kind == 2) {
			// Kind 2 lingers for 2000 ms and the rest for 1000 ms.
			this.timer = this.game.time + 2000L;
		} else {
			this.timer = this.game.time + 1000L;
		}

	}
}
