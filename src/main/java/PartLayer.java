/*
 * Builds a per-slot image table for a parts list. One slot can expand into all frames of a sprite
 * sheet, and the other slots load a PNG by name, or the parts_icons_colors image with a palette
 * from the Codec. Text ids become names and a label, and the enabled and visible flags start false
 * for every slot.
 */
import javax.microedition.lcdui.Image;

public final class PartLayer implements GameTables
{
	SpriteSheet sprite;
	int pieceCount;
	int baseIndex;
	int rowCount;
	int spacing;
	int step;
	int fillCount;
	int maskCount;
	int firstIndex;
	int lastIndex;
	int slotCount;
	int activeIndex;
	boolean enabled[];
	boolean visible[];
	String names[];
	Image images[];
	int indices[];
	String label;
	PartLayer()
	{
	}

	PartLayer(Codec codec, int count, String imageNames[], int packIndex, int textIds[], int labelId, int sheetSlot, int pieces)
	{
		slotCount = count;
		if (sheetSlot > -1) {
			sprite = new SpriteSheet(imageNames[sheetSlot], packIndex);
			slotCount += sprite.frameCount - 1;
			firstIndex = sheetSlot;
			lastIndex = sheetSlot + sprite.frameCount - 1;
		} else {
			firstIndex = -1;
			lastIndex = -1;
		}
		images = new Image[slotCount];
		indices = new int[slotCount];
		int nameIndex = 0;
		// Example: count 5, sheetSlot 2 and a 3-frame sheet give 7 slots, with slots 2 to 4 for
		// the sheet. Names 0 and 1 fill slots 0 and 1, and the jump to slot 4 uses up name 2.
		// Names 3 and 4 then fill slots 5 and 6, while slots 2 to 4 keep null images.
		for (int slot = 0; slot < slotCount; slot++) {
			if (slot >= firstIndex && slot <= lastIndex) {
				// these slots are taken by the frames of the sprite sheet
				slot += sprite.frameCount - 1;
			} else {
				String name = imageNames[nameIndex];
				if (name == "parts_icons_colors") {
					// Load failures are swallowed, so that slot's image stays null.
					try {
						images[slot] = Codec.loadImage("parts_icons_colors", codec.paletteFor(slot + 103));
					}
					catch (Exception ex) { }
				} else {
					try {
						images[slot] = Image.createImage((new StringBuffer()).append("/").append(name).append(".png").toString());
					}
					catch (Exception ex) { }
				}
			}
			nameIndex++;
		}

		names = new String[textIds.length];
		for (int i = 0; i < textIds.length; i++) {
			names[i] = codec.texts[textIds[i]];
		}

		label = codec.texts[labelId];
		enabled = new boolean[slotCount];
		visible = new boolean[slotCount];
		for (int i = 0; i < slotCount; i++) {
			enabled[i] = false;
			visible[i] = false;
		}

		pieceCount = pieces;
		spacing = 8;
		step = 4;
		activeIndex = -1;
	}
}
