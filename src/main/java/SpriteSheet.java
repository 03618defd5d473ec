/*
 * Describes frames cut from one image. load reads a size table, named groups and per-frame
 * geometry from an entry of the packed data file. drawFrame draws a frame's clip region with
 * anchor and transform adjustments, and copy makes a second sheet that shares every geometry
 * array.
 */
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**	
 * Sprite sheet whose frame layout is read from the packed data file.
 */
public final class SpriteSheet implements GameTables
{
	Image image;
	int frameCount;
	short[] widths;
	short[] heights;
	private short[] originX;
	private short[] originY;
	short[] clipWidth;
	short[] clipHeight;
	short[] offsetY;
	short[] offsetX;
	private short[] transforms;
	private short[] columns;
	private short[] rows;
	private short[] dataOffsets;
	private Hashtable namedFrames;


	SpriteSheet()
	{
	}


	SpriteSheet(Image _image, int packIndex)
	{

		image = _image;
		load(packIndex);
	}


	SpriteSheet(String imageName, int packIndex)
	{
		try {
		
			image = Image.createImage(("/" + imageName + ".png"));
			load(packIndex);

		}
		catch (Exception localException) {
		}
	}


	final SpriteSheet copy()
	{
		SpriteSheet sheet = new SpriteSheet();
		sheet.frameCount = frameCount;
		sheet.widths = widths;
		sheet.heights = heights;
		sheet.originX = originX;
		sheet.originY = originY;
		sheet.clipWidth = clipWidth;
		sheet.clipHeight = clipHeight;
		sheet.offsetY = offsetY;
		sheet.offsetX = offsetX;
		sheet.transforms = transforms;
		sheet.columns = columns;
		sheet.rows = rows;
		sheet.dataOffsets = dataOffsets;
		sheet.namedFrames = namedFrames;
		return sheet;
	}


	private void load(int i)
	{
		try
		{
			Codec.openData("/pck.bin", i);
			DataInputStream stream = Codec.dataIn;
			// Sizes are stored once in a table, and each frame refers to its size by index.
			int sizeCount = Codec.readValue(stream);
			short[] sizeWidths = new short[sizeCount];
			short[] sizeHeights = new short[sizeCount];
			for (int j = 0; j < sizeCount; j++)
			{
				sizeWidths[j] = (short) Codec.readValue(stream);
				sizeHeights[j] = (short) Codec.readValue(stream);
			}

			int groupCount = Codec.readValue(stream);
			namedFrames = new Hashtable(groupCount);
			columns = new short[groupCount];
			rows = new short[groupCount];
			dataOffsets = new short[groupCount];
			short offset = 0;
			// A group's data offset is the running total of columns times rows over earlier
			// groups, so groups of 2x3 and 4x1 get offsets 0 and 6. Named groups map their name to
			// the group index, and empty names are left out.
			for (int group = 0; group < groupCount; group++) {
				String name = stream.readUTF();
				if (name.length() != 0) {
					namedFrames.put(name, new Integer(group));
				}
				columns[group] = (short) Codec.readValue(stream);
				rows[group] = (short) Codec.readValue(stream);
				if (group > 0) {
					offset += columns[group - 1] * rows[group - 1];
					dataOffsets[group] = offset;
				}
			}

			// The count is an unsigned byte, so a sheet holds at most 255 frames.
			frameCount = stream.readUnsignedByte();
			widths = new short[frameCount];
			heights = new short[frameCount];
			originX = new short[frameCount];
			originY = new short[frameCount];
			clipWidth = new short[frameCount];
			clipHeight = new short[frameCount];
			offsetY = new short[frameCount];
			offsetX = new short[frameCount];
			transforms = new short[frameCount];
			for (int frame = 0; frame < frameCount; frame++)
			{
				int flags = Codec.readValue(stream);
				// A frame with flag bit 7 set keeps the low three flag bits as its transform, and
				// its source index must point at a frame already read. Frames with their own
				// region keep transform 0.
				if ((flags >> 7 & 1) == 0) {
					short sizeIndex = (short) Codec.readValue(stream);
					widths[frame] = sizeWidths[sizeIndex];
					heights[frame] = sizeHeights[sizeIndex];
					originX[frame] = (short) Codec.readValue(stream);
					originY[frame] = (short) Codec.readValue(stream);
					clipWidth[frame] = (short) Codec.readValue(stream);
					clipHeight[frame] = (short) Codec.readValue(stream);
				}
				else {
					// the frame reuses the region of an earlier frame with a transform
					int source = Codec.readValue(stream);
					transforms[frame] = (short) (flags & 7);
					widths[frame] = widths[source];
					heights[frame] = heights[source];
					originX[frame] = originX[source];
					originY[frame] = originY[source];
					clipWidth[frame] = clipWidth[source];
					clipHeight[frame] = clipHeight[source];
				}
				offsetY[frame] = (short) Codec.readValue(stream);
				offsetX[frame] = (short) Codec.readValue(stream);
			}

			Codec.closeData();
		}
		catch (Exception exception) { }
	}


	final void draw(Graphics graphics, int x, int y, int frame, int anchor)
	{
		drawFrame(graphics, x, y, frame, anchor, -1);
	}


	final void drawTransformed(Graphics graphics, int x, int y, int frame, int anchor, int transform)
	{
		drawFrame(graphics, x, y, frame, anchor, transform);
	}


	final void drawFrame(Graphics graphics, int x, int y, int frame, int anchor, int forcedTransform)
	{
		int width = widths[frame];
		int height = heights[frame];
		int clipW = clipWidth[frame];
		int clipH = clipHeight[frame];
		// -1 means the frame's stored transform is used. draw passes -1, while drawTransformed
		// passes the caller's value.
		int transform = (forcedTransform == -1) ? transforms[frame] : forcedTransform;
		int offX = offsetX[frame];
		int offY = offsetY[frame];
		int rightGap = width - (clipW + offX);
		int bottomGap = height - (clipH + offY);
		switch (transform) {
			case 4:
			case 5:
			case 6:
			case 7:
				// width and height swap for transforms 4 to 7
				int swap = width;
				width = height;
				height = swap;
		}


		// The anchor bits match Graphics HCENTER (1), RIGHT (8), VCENTER (2) and BOTTOM (0x20),
		// and apply to the possibly swapped size. For width 20 at x 100, a centred anchor gives 90
		// and a right anchor gives 81.
		if ((anchor & 1) != 0) {
			x -= width >> 1;
		} else if ((anchor & 8) != 0) {
			x -= width - 1;
		}
		if ((anchor & 2) != 0) {
			y -= height >> 1;
		} else if ((anchor & 0x20) != 0) {
			y -= height - 1;
		}


		// A forced transform moves the trim offsets to whichever side ends up at the top left.
		// With width 32, clip width 20 and offX 4, the right gap is 8, so cases 2, 3, 6 and 7 add
		// 8 rather than 4. Stored transforms use plain offX and offY.
		if (forcedTransform != -1) {
			switch (transform) {
				case 0:
					x += offX;
					y += offY;
					break;
				case 1:
					x += offX;
					y += bottomGap;
					break;
				case 2:
					x += rightGap;
					y += offY;
					break;
				case 3:
					x += rightGap;
					y += bottomGap;
					break;
				case 4:
					x += offY;
					y += offX;
					break;
				case 5:
					x += bottomGap;
					y += offX;
					break;
				case 6:
					x += offY;
					y += rightGap;
					break;
				case 7:
					x += bottomGap;
					y += rightGap;
					break;
			}
		} else {
			x += offX;
			y += offY;
		}
		// Anchor 20 is Graphics TOP | LEFT, since x and y already mark the top-left corner.
		PlayerCanvas.drawImageRegion(graphics, image, originX[frame],
								 originY[frame], clipW, clipH, transform, x, y, 20);
	}
}
