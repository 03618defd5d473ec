/**
 * Moves an offset (offX, offY) through four timed stages (0..3) taken from offsetTable rows, where
 * column 0 is a percentage of the given extent and column 1 is the stage's duration in the
 * MenuCanvas clock. reset must run first to set the first stage deadline, and then advance is
 * called repeatedly until done becomes true.
 */
public final class Tween2
	implements GameTables {
	int level;
	private int originX;
	private int originY;
	int offX;
	int offY;
	private int stage;
	private long stageEnd;
	boolean done;
	Tween2() {
	}

	Tween2(int level, int depth, int zoom) {
		this.level = level;
	}

	final void reset() {
		this.stage = 0;
		this.originX = 0;
		this.originY = 0;
		this.stageEnd = MenuCanvas.currentTime() + offsetTable[this.stage][1];
		this.done = false;
	}

	final void advance(int x, int y) {
		if(this.stage <= 3) {
			// Each stage's target is a percentage of the given extent; for example, 50 % of x =
			// 200 gives 100.
			int targetX = offsetTable[this.stage][0] * x / 100;
			int targetY = offsetTable[this.stage][0] * y / 100;
			if(this.stageEnd > MenuCanvas.currentTime()) {
				// delta is the time elapsed in this stage, and the offset moves linearly from
				// origin to target and is clamped at 0; for example, origin 0, target 100,
				// duration 400 and delta 100 give 0 + 100 * 100 / 400 = 25.
				int delta = offsetTable[this.stage][1] - (int)(this.stageEnd - MenuCanvas.currentTime());
				this.offX = Math.max(0, this.originX + delta * (targetX - this.originX) / offsetTable[this.stage][1]);
				this.offY = Math.max(0, this.originY + delta * (targetY - this.originY) / offsetTable[this.stage][1]);
			} else {
				// When a stage runs out the offset snaps to its target, which becomes the next
				// stage's origin.
				this.offX = this.originX = targetX;
				this.offY = this.originY = targetY;
				++this.stage;
				if(this.stage <= 3) {
					this.stageEnd = MenuCanvas.currentTime() + offsetTable[this.stage][1];
				} else {
					this.done = true;
				}
			}
		}

	}
}
