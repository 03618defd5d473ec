/*
 * A hidden boss that surfaces, alternates between bouncing the player away and spitting kind-0
 * Projectiles, then sinks back. reset runs a state machine on state (0 hidden, 1 surfacing, 2
 * emerged, 3 sinking, 4 idle, 5 spit wait, 6 spitting, 7 swallowing), and most moves wait on
 * nextTime or on the sprite reaching endFrame. updateTimers advances the sprite before reset reads
 * its frame. onAttacked and attack handle contact, swallowing a type-19 unit, damage and the
 * level-ending death.
 */
import javax.microedition.lcdui.Graphics;

public final class Spawner2 extends Unit
	implements GameTables {
	private long nextTime;
	int state;
	private int spawnCount;
	private int maxSpawns;
	private int toggle;
	private Animation2 sprite;
	private boolean flagged;
	/**
	 * Unit taken in state 7 and passed to attack when the swallow animation ends.
	 */
	private Unit swallowed;
	/**
	 * One projectile instance is reset and added again for every spit.
	 */
	private Projectile effect;

	Spawner2(Codec game, int x, int y, int z, Animation2 type) {
		super(game, 0, 0, 8, 3);
		this.target = game.player;
		this.sprite = type.copy();
		this.collisionRadius = 62;
		this.sprite.interval = 200;
		game.register(this, true);
		this.hidden = true;
		this.desiredHeading = 64;
		this.effect = new Projectile(game, 0, 0, 0, 0);
	}

	final void draw(Graphics g, Tween offset) {
		int xx = Codec.toPixel(this.position.x - offset.x);
		int yy = Codec.toPixel(this.position.y - offset.y);
		if(this.state != 0) {
			this.sprite.draw(g, xx, yy, this.sprite.frame, 0, 3);
		}

	}

	final void reset() {
		long time = this.game.time;
		int frame = this.sprite.frame;
		switch(this.state) {
		case 0:
			if(time > this.nextTime) {
				this.state = 1;
				this.nextTime = time + 1000L;
				this.sprite.play(0, 2, 200);
			}
			break;
		case 1:
			if(time > this.nextTime) {
				this.state = 2;
				this.sprite.play(1, 1, 200);
			}
			break;
		case 2:
			// toggle alternates emergences: one spits a batch (one more than game.random(3)) after
			// 2 s, the next idles for 2 s and sinks.
			if(frame == this.sprite.endFrame) {
				if(this.toggle != 0) {
					this.maxSpawns = this.game.random(3) + 1;
					this.state = 5;
					this.sprite.play(2, 2, 200);
					this.nextTime = time + 2000L;
					this.spawnCount = 0;
				} else {
					this.state = 4;
					this.nextTime = time + 2000L;
					this.sprite.play(3, 2, 200);
				}
	
				this.toggle = (this.toggle + 1) % 2;
			}
			break;
		case 3:
			if(frame == this.sprite.endFrame) {
				this.state = 0;
				// After sinking, the spawner stays hidden for 2000 ms plus game.random(3000) and
				// registers itself with the game again.
				this.nextTime = time + 2000 + (long)this.game.random(3000);
				this.game.register(this, true);
			}
			break;
		case 4:
			if(time > this.nextTime) {
				this.state = 3;
				this.sprite.play(6, 1, 200);
			}
			break;
		case 5:
			if(time > this.nextTime) {
				this.state = 6;
				this.flagged = false;
				this.sprite.play(5, 1, 100);
			}
	
			return;
		case 6:
			// flagged makes the spit happen once per play of animation 5, on frame 4, from a point
			// half a sprite height below centre, less 20 px.
			if(frame == 4 && !this.flagged) {
				++this.spawnCount;
				this.flagged = true;
				this.effect.reset(Codec.toPixel(this.position.x), Codec.toPixel(this.position.y) + (this.sprite.height >> 1) - 20, 0, this.desiredHeading);
				this.game.units.addElement(this.effect);
			}
	
			// At the end of each spit it sinks once the batch is done, otherwise it waits 2 s and
			// spits again.
			if(frame == this.sprite.endFrame) {
				if(this.spawnCount >= this.maxSpawns) {
					this.state = 3;
					this.sprite.play(6, 1, 200);
				} else {
					this.sprite.play(2, 2, 200);
					this.nextTime = time + 2000L;
					this.state = 5;
				}
			}
			break;
		case 7:
			if(frame == this.sprite.endFrame) {
				this.state = 3;
				this.sprite.play(6, 1, 200);
				// The swallowed unit is passed to this spawner's own attack, which runs
				// super.attack with it and then the death check.
				this.attack(this.swallowed);
			}
		}

	}

	final void updateTimers(int i) {
		super.updateTimers(i);
		this.sprite.update(this.game.time, false);
		this.reset();
	}

	final void onAttacked(Unit h) {
		if(h.type == 0) {
			PlayerUnit p = (PlayerUnit)h;
			// While emerged, contact bounces the player back along its heading at half base speed.
			if(this.state == 2) {
				p.reversed = true;
				p.reverseHeading = p.desiredHeading;
				p.speed = p.baseSpeed >> 1;
			}
		}

		if(this.game.controlMode == 3 && h.type == 19 && (this.state == 2 && this.sprite.frame == 3 || this.state == 2)) {
			// In control mode 3 a type-19 unit touching it while emerged is placed with a null
			// position and swallowed.
			this.game.place(h, null);
			this.state = 7;
			this.sprite.play(4, 1, 200);
			this.swallowed = h;
		}

	}

	final void attack(Unit h) {
		super.attack(h);
		this.attackMode = 0;
		if(this.health <= 0) {
			this.game.setMusic(4);
			this.game.addMoney(300);
			// Death zeroes this type's count for the level, ends the current control mode and ends
			// the level with code 1.
			this.game.save.counts[this.type][this.game.currentLevel] = 0;
			this.triggered = true;
			this.game.endMode(this.game.controlMode);
			this.game.controlMode = 0;
			this.game.setMusic(3);
			this.game.showMessage(3, 168, Codec.screenHeight * 3 / 4);
			this.game.endLevel(1);
		}

	}
}
