/**
 * Holds a 2D point in fixed point with a target, plus several independent ways to reach it, each
 * set up by one call and driven by another. moveTo with tick covers 25 ticks, moveToSteps with
 * step eases by a divisor, moveSmooth with updateSmooth moves at a constant speed, and animateTo
 * with seek interpolates over elapsed time. startBounce and bounce build a damped swing from
 * repeated animateTo and seek calls.
 */
final class Tween implements GameTables {
	int x;
	int y;
	int targetX;
	int targetY;
	int frames;
	int steps;
	boolean moving;
	int bounceState;
	int stepX;
	int stepY;
	private long startTime;
	private long endTime;
	private int bounceAmp;
	private long bounceDuration;
	private long nextBounce;
	private int bounceMode;
	private int speed;
	boolean smoothing;

	// Places the point inside a w x h area, mirrored or swapped according to mode.
	static Tween create(int x1, int y1, int w, int h, int mode) {
		// For example, mode 3 with w 100 and h 50 maps (10, 5) to (90, 45). Modes 4 to 7 also swap
		// the axes.
		switch (mode) {
			case 0:
				return new Tween(x1, y1);
			case 1:
				return new Tween(x1, h - y1);
			case 2:
				return new Tween(w - x1, y1);
			case 3:
				return new Tween(w - x1, h - y1);
			case 4:
				return new Tween(y1, x1);
			case 5:
				return new Tween(h - y1, x1);
			case 6:
				return new Tween(y1, w - x1);
			case 7:
				return new Tween(h - y1, w - x1);
			default:
				return new Tween(x1, y1);
		}
	}

	Tween(int px, int py) {
		// Position and target start equal, so no motion is pending. bounceState -1 means no bounce
		// is running.
		this.x = this.targetX = Codec.toFixed(px);
		this.y = this.targetY = Codec.toFixed(py);
		this.bounceState = -1;
	}

	final Tween copy() {
		Tween copy;
		(copy = new Tween(0, 0)).copyFrom(this);
		copy.targetX = this.targetX;
		copy.targetY = this.targetY;
		return copy;
	}

	final void copyFrom(Tween other) {
		this.x = other.x;
		this.y = other.y;
	}

	final void moveTo(int tx, int ty, int ignored) {
		this.targetX = Codec.toFixed(tx);
		this.targetY = Codec.toFixed(ty);
		// The third argument is ignored, and every move takes 25 ticks.
		this.frames = 25;
	}

	final void moveToSteps(int tx, int ty, int count) {
		this.targetX = Codec.toFixed(tx);
		this.targetY = Codec.toFixed(ty);
		this.steps = count;
		if (this.steps == 0) { this.x = this.targetX; this.y = this.targetY; }
	}

	final void step() {
		if (this.steps > 0) {
			// Each call covers 1/steps of what remains, so the motion slows near the target. With
			// steps 4 and 400 remaining, it moves 100, then 75.
			int dx = (this.targetX - this.x) / this.steps;
			int dy = (this.targetY - this.y) / this.steps;
			if (dx == 0 && dy == 0) { this.x = this.targetX; this.y = this.targetY; this.steps = 0; }
			else { this.x += dx; this.y += dy; }
			if (Math.abs(Codec.toPixel(this.targetX) - Codec.toPixel(this.x)) <= 1 &&
				Math.abs(Codec.toPixel(this.targetY) - Codec.toPixel(this.y)) <= 1) {
				// Within one pixel on both axes, steps is halved until it reaches 0. A division
				// that rounds to zero snaps to the target.
				this.steps >>= 1;
			}
		}
	}

	final void tick() {
		if (this.frames > 0) {
			if (--this.frames > 0) {
				// For example, with 2400 to go, frames 24 down to 1 each move 100, and the 25th
				// tick snaps to the target.
				this.x += (this.targetX - this.x) / this.frames;
				this.y += (this.targetY - this.y) / this.frames;
			} else { this.x = this.targetX; this.y = this.targetY; }
		}
	}

	final void moveSmooth(int tx, int ty, int rate) {
		this.targetX = tx << 8;
		this.targetY = ty << 8;
		this.speed = rate;
		if (this.speed == 0) { this.x = this.targetX; this.y = this.targetY; }
		this.smoothing = true;
	}

	/** Cancels pending motion: the point stays where it is. */
	final void stop() {
		this.targetX = this.x;
		this.targetY = this.y;
		this.frames = this.steps = 0;
		this.moving = this.smoothing = false;
	}

	final void updateSmooth() {
		this.smoothing = false;
		if (this.x == this.targetX && this.y == this.targetY) return;
		this.smoothing = true;
		int absX = Math.abs(this.targetX - this.x);
		int absY = Math.abs(this.targetY - this.y);
		// Splits speed between the axes by each axis's share of the distance. With 300 and 100 to
		// go at speed 64, the steps are 48 and 16.
		int dx = (absX << 8) / (absX + absY) * this.speed >> 8;
		int dy = (absY << 8) / (absX + absY) * this.speed >> 8;
		if (this.targetX - this.x > 0) this.x = Math.min(this.x + dx, this.targetX); else this.x = Math.max(this.x - dx, this.targetX);
		if (this.targetY - this.y > 0) this.y = Math.min(this.y + dy, this.targetY); else this.y = Math.max(this.y - dy, this.targetY);
		if (this.x == this.targetX && this.y == this.targetY) this.smoothing = false;
	}

	final void animateTo(int tx, int ty, long duration, long time) {
		this.targetX = Codec.toFixed(tx);
		this.targetY = Codec.toFixed(ty);
		this.moving = true;
		if (duration > 0) {
			// Integer division drops the remainder, so the point can fall short until seek reaches
			// endTime and snaps.
			this.stepX = (int)((long)(this.targetX - this.x) / duration);
			this.stepY = (int)((long)(this.targetY - this.y) / duration);
		} else { this.x = this.targetX; this.y = this.targetY; this.moving = false; }
		this.startTime = time;
		this.endTime = time + duration;
	}

	final void seek(long now) {
		// Moves by the step times the time since the previous seek, then restarts that interval,
		// so calls are incremental. animateTo must set up the steps first.
		int elapsed = (int)(now - this.startTime);
		if (now < this.endTime) {
			this.x += this.stepX * elapsed;
			this.y += this.stepY * elapsed;
		} else { this.x = this.targetX; this.y = this.targetY; }
		this.startTime = now;
	}

	final void startBounce(int mode, int value) {
		// Snaps both position and target on the bounce axis: y for modes 0 and 1, x otherwise.
		this.bounceState = 2;
		this.bounceAmp = 8;
		this.bounceDuration = 250;
		this.bounceMode = mode;
		if (this.bounceMode == 0 || this.bounceMode == 1) {
			this.y = this.targetY = Codec.toFixed(value);
		} else { this.x = this.targetX = Codec.toFixed(value); }
	}

	// Each pass halves the amplitude and shortens the swing until it reaches zero.
	final void bounce(long now) {
		this.seek(now);
		if (now > this.nextBounce && this.bounceState > -1) {
			// State 1 flips the sign of the amplitude. State 2 halves it, shortens the swing by 50
			// and sets state 0. The increment below then makes the two states alternate.
			switch (this.bounceState) {
				case 1:
					this.bounceAmp = -this.bounceAmp;
					break;
				case 2:
					if (this.bounceAmp == 0) { this.bounceState = -1; return; }
					this.bounceAmp >>= 1;
					this.bounceState = 0;
					this.bounceDuration -= 50;
			}
			++this.bounceState;
			this.nextBounce = now + this.bounceDuration;
			int baseY = Codec.toPixel(this.y);
			if (this.bounceMode == 0) {
				this.animateTo(Codec.toPixel(this.x), baseY + this.bounceAmp, this.bounceDuration, now);
			} else if (this.bounceMode == 1) {
				this.animateTo(Codec.toPixel(this.x), baseY - this.bounceAmp, this.bounceDuration, now);
			}
		}
	}
}
