/*
 * Runs a fixed turret that, in control mode 3, releases Sentry units into the zone of the first
 * map object whose field 10 is 52. reset cycles three states: idle until a spawn is allowed, then
 * the open clip until it ends and the sentry's state leaves 0, then that clip backwards to frame
 * 0. Killing it flags that zone, pays out and ends the level.
 */
import javax.microedition.lcdui.Graphics;

public final class Turret extends Unit implements GameTables {
	private int state;
	private long nextSpawnTime;
	private Animation2 animation;
	private Sentry sentry;
	private Tween zoneCenter;
	private int zoneSize;

	Turret(Codec game, int x, int y) {
		super(game, 0, 0, 5, 3);
		this.collisionRadius = 35;
		this.animation = game.turretAnimation.copy();
		this.animation.interval = 140;
		for (int i = 0; i < game.mapObjects.length; ++i) {
			SpriteState obj;
			// The zone centre is the object's origin (values 1 and 2) plus half its size (values 3
			// and 4). zoneSize is the larger side.
			if ((obj = game.mapObjects[i]).values[10] == 52) {
				this.zoneCenter = new Tween(obj.values[1] + (obj.values[3] >> 1), obj.values[2] + (obj.values[4] >> 1));
				this.zoneSize = Math.max(obj.values[3], obj.values[4]);
				break;
			}
		}
		game.register(this, false);
		this.heading = 64;
		this.desiredHeading = 64;
		game.sentryCount = 0;
		this.hidden = true;
	}

	final void draw(Graphics g, Tween camera) {
		int dx = Codec.toPixel(this.position.x - camera.x);
		int dy = Codec.toPixel(this.position.y - camera.y);
		// Adds 32, then splits the 256-step heading into four 64-step sectors. The start heading
		// 64 gives 96 >> 6 = 1.
		int alpha = (0xFF & this.desiredHeading + 32) >> 6;
		this.animation.drawWithFlags(g, dx, dy, this.animation.frame, alpha, 3, 4);
	}

	final void reset() {
		switch (this.state) {
			case 0:
				// Spawns only at frame 2 of the idle clip, at least 2000 after the last spawn, and
				// while fewer than four sentries are counted.
				if (game.controlMode == 3 && game.time > this.nextSpawnTime && game.sentryCount < 4 && this.animation.frame == 2) {
					this.state = 1;
					this.animation.play(1, 1);
					// The sentry starts below the turret, offset by its collision radius, and goes
					// to the front of game.units.
					Sentry spawned = new Sentry(game, Codec.toPixel(this.position.x), Codec.toPixel(this.position.y) + this.collisionRadius, this.zoneCenter, this.zoneSize);
					this.sentry = spawned;
					this.sentry.target = game.player;
					this.sentry.summoner = this;
					++game.sentryCount;
					game.units.insertElementAt(this.sentry, 0);
					this.nextSpawnTime = game.time + 2000;
				}
				break;
			case 1:
				if (this.animation.frame == this.animation.endFrame && this.sentry.state != 0) {
					this.state = 2;
					this.animation.loops = 1;
					this.animation.direction = -1;
					this.animation.endFrame = 0;
				}
				break;
			case 2:
				if (this.animation.frame == this.animation.endFrame) {
					this.state = 0;
					this.animation.play(0, 2);
				}
				break;
		}
	}

	final void updateTimers(int delta) {
		super.updateTimers(delta);
		this.reset();
		long t = game.time;
		this.animation.update(t ,false);
	}

	final void onAttacked(Unit other) {
	}

	final void attack(Unit unit) {
		if (this.deadState == 0) {
			super.attack(unit);
			this.attackMode = 0;
			if (this.health <= 0) {
				for (int i = 0; i < game.mapObjects.length; ++i) {
					SpriteState obj;
					if ((obj = game.mapObjects[i]).values[10] == 52) {
						obj.flags[4] = true;
					}
				}
				--game.save.counts[this.type][game.currentLevel];
				game.setMusic(4);
				this.deadState = -1;
				game.addMoney(195);
				game.endMode(game.controlMode);
				game.controlMode = 0;
				game.player.reversed = false;
				this.triggered = true;
				game.setMusic(3);
				game.showMessage(3, 168, Codec.screenHeight * 3 / 4);
				game.endLevel(0);
			}
		}
	}
}
