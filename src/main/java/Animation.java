/*
 * Reads frame animations from the shared Codec data stream and steps them over time. readAll reads
 * a count byte, then that many records back to back; each record has a frame-time scale, a start
 * frame, a loop mode, and per frame an index, an optional duration and a two-byte command. advance
 * adds elapsed time. Once the current frame's rate-scaled time is used up, it runs that frame's
 * command for the current direction and clamps the result.
 */
import java.io.DataInputStream;

public final class Animation {
	byte[] frameIndexes;
	short[] frameDurations;
	short[] frameCommands;
	int current;
	private int elapsed;
	int direction;
	boolean playing;
	int fixedDuration;
	int startFrame;
	int loopMode;
	private int lastDuration;

	Animation() {
	}

	private Animation(DataInputStream stream) {
		try {
			// Durations are stored as multiples of 25. A zero here means every frame carries its
			// own duration, read inside the loop below.
			this.fixedDuration = stream.readUnsignedByte() * 25;
			this.startFrame = stream.readByte();
			this.loopMode = stream.readByte();
			int count = stream.readUnsignedByte();
			this.frameIndexes = new byte[count];
			this.frameCommands = new short[count];
			if (this.fixedDuration == 0) {
				this.frameDurations = new short[count];
			}
			for (int index = 0; index < count; ++index) {
				this.frameIndexes[index] = stream.readByte();
				if (this.fixedDuration == 0) {
					this.frameDurations[index] = (short)(stream.readUnsignedByte() * 25);
				}
				// The low byte is the command when playing forward and the high byte is the
				// command when playing backward.
				this.frameCommands[index] = stream.readShort();
			}
			this.direction = 1;
			this.playing = true;
		} catch (Exception ex) {
		}
	}

	static Animation[] readAll() {
		try {
			final Animation[] array = new Animation[Codec.dataIn.readUnsignedByte()];
			for (int i = 0; i < array.length; ++i) {
				array[i] = new Animation(Codec.dataIn);
			}
			return array;
		} catch (Exception ex) {
			return new Animation[0];
		}
	}

	final void setFrame(int frame) {
		this.current = frame;
		this.playing = true;
	}

	final void stop() {
		this.current = 0;
		this.elapsed = 0;
		this.playing = false;
	}

	final void start() {
		this.current = 0;
		this.elapsed = 0;
		this.playing = true;
	}

	final boolean advance(final int delta, final int rate) {
		if (this.playing && rate != 0) {
			this.elapsed += delta;
			final int duration = (this.fixedDuration > 0) ? this.fixedDuration : this.frameDurations[this.current];
			int scaled;
			// The duration is scaled by rate in fixed point. If the result is longer than the base
			// duration, the scaled value recorded at the last frame change is used instead, which
			// starts at 0.
			if ((scaled = Codec.toPixel(Codec.mulFixed(Codec.toFixed(duration), rate))) > duration) {
				scaled = this.lastDuration;
			}
			boolean jumped = false;
			if (this.elapsed > scaled) {
				this.lastDuration = Codec.toPixel(Codec.mulFixed(Codec.toFixed(duration), rate));
				byte command = 0;
				if (this.direction > 0) {
					command = (byte)this.frameCommands[this.current];
				} else {
					command = (byte)(this.frameCommands[this.current] >> 8 & 0xFF);
				}
				// -3 turns around and steps, -2 steps, -1 stops, any other value jumps to that frame
				switch (command) {
					case -3: {
						this.direction = -this.direction;
					}
					case -2: {
						this.current += this.direction;
						break;
					}
					case -1: {
						this.playing = false;
						break;
					}
					default: {
						this.current = command;
						jumped = true;
						break;
					}
				}
				// Keeps current within 0..length-1. For example, with four frames a forward step
				// from 3 gives 4, which is clamped back to 3, and a jump command of -5 gives 0.
				this.current = Math.max(0, Math.min(this.current, this.frameIndexes.length - 1));
				this.elapsed = 0;
			}
			return jumped;
		}
		return false;
	}

	final int currentFrame() {
		return this.frameIndexes[this.current] & 0xFF;
	}
}
