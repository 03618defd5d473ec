/*
 * Pairs a sprite sheet image with per-frame layout read from a numbered record in /pck.bin. Each
 * constructor gets the image by file name, through Codec.loadImage with a palette, or as given. It
 * then calls readFrames, which reads four header bytes and a fixed-size entry for each frame.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

final class SpriteSheet2 implements GameTables {
	Image image;
	int frameWidth;
	int frameHeight;
	int frameCount;
	int columns;
	short[] frameData;
	byte[] frameDelays;

	SpriteSheet2() {
	}

	SpriteSheet2(final String s, final int index) {
		try {
			this.image = Image.createImage("/" + s + ".png");
		} catch (Exception ex) {
		}
		this.readFrames(index);
	}

	SpriteSheet2(final String s, final int[] palette, final int index) {
		this.image = Codec.loadImage(s, palette);
		this.readFrames(index);
	}

	SpriteSheet2(final Image image, final int index) {
		this.image = image;
		this.readFrames(26);
	}

	private void readFrames(final int index) {
		try {
			Codec.openData("/pck.bin", index);
			final DataInputStream in = Codec.dataIn;
			this.frameWidth = in.readUnsignedByte();
			this.frameHeight = in.readUnsignedByte();
			this.frameCount = in.readUnsignedByte();
			this.columns = in.readUnsignedByte();
			// Holds four values per frame, with entry i starting at i*4: two unsigned 16-bit
			// fields, then two unsigned bytes.
			this.frameData = new short[this.frameCount << 2];
			this.frameDelays = new byte[this.frameCount];
			for (int i = 0; i < this.frameCount; ++i) {
				final int base = i << 2;
				this.frameData[base] = (short)in.readUnsignedShort();
				this.frameData[base + 1] = (short)in.readUnsignedShort();
				this.frameData[base + 2] = (short)in.readUnsignedByte();
				this.frameData[base + 3] = (short)in.readUnsignedByte();
				// Stored as a signed byte, so a delay above 127 reads back as a negative number.
				this.frameDelays[i] = (byte)in.readUnsignedByte();
			}
			Codec.closeData();
		} catch (Exception ex) {
			System.out.println(ex.toString());
		}
	}
}
